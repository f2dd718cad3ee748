/*
 * Tests the main screen: status text and buttons, starting and stopping WifiStatusListener,
 * restoring the attack view on reopen, vendor lookup from the bundled database and the about
 * dialog. Whether a service counts as running comes from the ActivityManager shadow's list, which
 * setUp empties and running fills; stopRequests delists the service from another thread after a
 * second, as a host would, then counts the stop intents Robolectric recorded. ArpCheckService's
 * static status, SPMac and SPIp are set directly to stage a screen reopened during an attack.
 */
package com.fennenor.arprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test begins with no service listed as running, so Main opens disabled unless a test
		// lists one.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
	}

	/** The host's part: lists a service as running, as Android does once it is started. */
	static void running(Class<?> service) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Replaces the whole list, so this service is the only one listed.
		shadowOf(manager).setServices(Collections.singletonList(info));
	}

	/** Runs the action with the service listed as running, which the host ends a second later; returns how often the app asked to stop it. */
	static int stopRequests(Class<?> service, Runnable action) throws InterruptedException {
		running(service);
		// The host thread delists the service only after a second, so any check the app makes
		// after asking to stop still sees it running until then.
		Thread host = new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		});
		host.start();
		action.run();
		// After join, every stop intent recorded is drained; each must name the service, and the
		// count shows whether the app asked more than once.
		host.join();
		int stops = 0;
		for (Intent stopped; (stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; stops++)
			assertEquals(service.getName(), stopped.getComponent().getClassName());
		return stops;
	}

	@Test
	public void opensDisabled() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView status = main.findViewById(R.id.statusText);
		assertEquals("Disabled", status.getText().toString());
		// A fresh screen with nothing running shows Disabled in yellow, rgb(255, 225, 0), with
		// only enable usable.
		assertEquals(Color.rgb(255, 225, 0), status.getCurrentTextColor());
		assertTrue(main.findViewById(R.id.enableButton).isEnabled());
		assertFalse(main.findViewById(R.id.disableButton).isEnabled());
	}

	@Test
	public void enableStartsListenerAndDisableStopsIt() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TextView status = main.findViewById(R.id.statusText);
		main.findViewById(R.id.enableButton).performClick();
		assertEquals("Enabled", status.getText().toString());
		assertEquals(Color.GREEN, status.getCurrentTextColor());
		assertFalse(main.findViewById(R.id.enableButton).isEnabled());
		// Enable starts the listener service rather than the check itself.
		assertEquals(WifiStatusListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Disable must ask exactly once, although the listener stays listed for a second after the
		// request.
		assertEquals(1, stopRequests(WifiStatusListener.class, () -> main.findViewById(R.id.disableButton).performClick()));
		assertEquals("Disabled", status.getText().toString());
		assertTrue(main.findViewById(R.id.enableButton).isEnabled());
	}

	@Test
	public void autoinitEnablesProtectionAtStart() {
		// With autoinit set, setup enables protection and starts the listener with no click.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoinit", true).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Enabled", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
		assertEquals(WifiStatusListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void reopenedUnderAttackShowsTheAttacker() {
		// Status 2 and the attacker fields are set as a service leaves them after reporting an
		// attack, before the screen opens.
		ArpCheckService.status = 2;
		ArpCheckService.SPMac = Device.ATTACKER_MAC;
		ArpCheckService.SPIp = Device.ATTACKER;
		running(WifiStatusListener.class);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Reset after the screen has read it, so status 2 does not carry into later tests.
		ArpCheckService.status = -1;
		// The listener is listed as running, so enable is off on reopen.
		assertFalse(main.findViewById(R.id.enableButton).isEnabled());
		assertEquals("Under attack!", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
		assertEquals("Attacker MAC:\n" + Device.ATTACKER_MAC + " (MICROSOFT CORP.)\nAttacker IP:\n" + Device.ATTACKER,
				((TextView) main.findViewById(R.id.attackerData)).getText().toString());
	}

	@Test
	public void vendorLookup() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("MICROSOFT CORP.", main.getVendor(Device.ATTACKER_MAC));
		// A prefix missing from the database gives null, and so does a bare three-byte prefix with
		// no full MAC.
		assertNull(main.getVendor("02:00:00:00:00:01"));
		assertNull(main.getVendor("00:50:f2"));
		// A broken local copy is deleted and copied again from the raw resource.
		Files.write(main.getDatabasePath("nic.db").toPath(), "not a database".getBytes());
		assertEquals("Google, Inc.", main.getVendor(Device.GATEWAY_MAC));
		// A copy that can't be made, here with a file where the databases folder goes, gives no vendor.
		File databases = main.getDatabasePath("nic.db").getParentFile();
		// File.delete removes only an empty folder, so its files go first.
		for (File f : databases.listFiles())
			f.delete();
		databases.delete();
		Files.write(databases.toPath(), "not a folder".getBytes());
		// With a file where the databases folder goes, the copy fails and getVendor returns null
		// rather than throwing.
		assertNull(main.getVendor(Device.ATTACKER_MAC));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Menu item 3 is About; its title joins the app name and version.
		shadowOf(main).clickMenuItem(3);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ARProtect 1.0", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("ARP spoofing"));
	}
}
