/*
 * Tests the log viewer: one test fills log.dat by running the real service through a protected
 * state and an attack, then checks that LogReader lists entries newest first with a colored tag,
 * refreshes from its menu and deletes the log after confirmation. The others cover the dialog
 * shown when there is no log, and ReverseFileReader, which returns a file's lines from last to
 * first and then null.
 */
package com.fennenor.arprotect;

import static com.fennenor.arprotect.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogReaderTest {

	/**
	 * Checks one row: the tag view ends with the tag and has its color, and the event view starts
	 * with the event text; getView gets no recycled view and no parent.
	 */
	static void assertRow(ListAdapter adapter, int position, String tag, int color, String event) {
		View row = adapter.getView(position, null, null);
		TextView tagView = row.findViewById(R.id.event_tag);
		assertTrue(tagView.getText().toString(), tagView.getText().toString().endsWith(tag));
		assertEquals(color, tagView.getCurrentTextColor());
		assertTrue(((TextView) row.findViewById(R.id.event)).getText().toString().startsWith(event));
	}

	@Test
	public void listsTheServiceLogNewestFirstRefreshesAndDeletes() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main's menu item 2 opens the log screen.
		shadowOf(main).clickMenuItem(2);
		assertEquals(LogReader.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ArpCheckService.attackCounter = 0;
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("update_interval", "20").commit();
		wifi(true);
		arp(GATEWAY, GATEWAY_MAC);
		// get returns the service itself so the test can call log and onDestroy on it; the staging
		// matches ArpCheckServiceTest's setUp.
		ArpCheckService service = Robolectric.buildService(ArpCheckService.class).create().get();
		await(1, "[Protected]");
		arp(GATEWAY, ATTACKER_MAC, ATTACKER, ATTACKER_MAC);
		await(2, "[Attack]");
		service.onDestroy();

		LogReader reader = Robolectric.buildActivity(LogReader.class).setup().get();
		ListAdapter adapter = reader.getListAdapter();
		// Three entries, newest first: attack, protection, service start; the start entry is plain
		// text with no tag row to check.
		assertEquals(3, adapter.getCount());
		assertRow(adapter, 0, "[Attack]", Color.RED, "Attack detected!\n- Original MAC: " + GATEWAY_MAC + "\n");
		// getItem holds the whole event; the logged "CORP.;" ends here as "CORP.", so the ';' is
		// not part of the event text.
		assertTrue(adapter.getItem(0).toString().endsWith("- Attacker vendor: MICROSOFT CORP."));
		assertRow(adapter, 1, "[Protected]", Color.GREEN, "Protection enabled");
		assertEquals("Service started", adapter.getItem(2));

		// An entry written after the screen opened shows only after the refresh item, menu item 0.
		service.log("No connection established", "No connected");
		shadowOf(reader).clickMenuItem(0);
		assertEquals(4, reader.getListAdapter().getCount());
		assertRow(reader.getListAdapter(), 0, "[No connected]", Color.GRAY, "No connection established");

		// Item 1 asks for confirmation; the positive button deletes log.dat and, once the looper
		// runs, empties the list.
		shadowOf(reader).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(app().getFilesDir(), "log.dat").exists());
		assertEquals(0, reader.getListAdapter().getCount());
	}

	@Test
	public void deleteWithNoLogSaysSo() {
		LogReader reader = Robolectric.buildActivity(LogReader.class).setup().get();
		assertEquals(0, reader.getListAdapter().getCount());
		shadowOf(reader).clickMenuItem(1);
		// With no log.dat, the delete dialog only says there is no log.
		assertEquals("There is no log", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	static void assertReadsBackwards(String content, String... lines) throws Exception {
		File file = File.createTempFile("log", ".dat");
		Files.write(file.toPath(), content.getBytes());
		ReverseFileReader reader = new ReverseFileReader(file.toString());
		for (String line : lines)
			assertEquals(line, reader.readLine());
		assertNull(reader.readLine());
		file.delete();
	}

	@Test
	public void reverseFileReaderLineEnds() throws Exception {
		// CRLF and LF both end lines, and text after the last ending comes first; a blank line
		// between two endings reads as "". Example: "a\nb\n" gives "", "b", "a", because the empty
		// tail after the final newline counts as a line, while text with no newline is one line.
		assertReadsBackwards("a\r\nb\r\n\r\nc", "c", "", "b", "a");
		assertReadsBackwards("a\nb\n", "", "b", "a");
		assertReadsBackwards("one line", "one line");
	}
}
