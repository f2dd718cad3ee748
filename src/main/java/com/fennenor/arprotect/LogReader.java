/*
 * Lists the saved event log and lets the user reload or delete it from the options menu. loadLog
 * rebuilds the two parallel tag and event lists from log.dat in the app's files folder and hands
 * them to LogAdapter. The menu actions and dialog callbacks call it again after each change.
 */
package com.fennenor.arprotect;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogReader extends ListActivity {

	List<String> event_tags = new ArrayList<String>();
	List<String> events = new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLog();
	}

	public void loadLog() {
		ContextWrapper ctwp = new ContextWrapper(this);
		File dataFolder = ctwp.getFilesDir();
		File logFile = new File(dataFolder + "/log.dat");
		String entry = "";
		event_tags = new ArrayList<String>();
		events = new ArrayList<String>();
		try {
			// The log is read backwards, so lines are prepended until a full entry is collected
			ReverseFileReader reverseReader=new ReverseFileReader(logFile.toString());
			String line;
			while((line = reverseReader.readLine())!= null) {
				if(!line.equals("")){
				entry = line + "\n" + entry;
				// An entry is complete once the collected lines hold both ';' and '['. Example:
				// the line "[Attack] x;" makes the entry "[Attack] x;\n". The last ']' is at 7, so
				// the tag is "[Attack]". The event runs from 9 to length minus 2, giving "x"
				// without the ';' and newline.
				if (entry.contains(";") && entry.contains("["))
					{
					event_tags.add(entry.substring(0, entry.lastIndexOf("]") + 1));
					events.add(entry.substring(
							entry.lastIndexOf("]") + 2,
							entry.length() - 2));
					entry = "";
					}
				}
				}
			} 
		catch (Exception e) {
			// Any exception stops parsing and keeps the entries collected so far, so a missing or
			// unreadable file gives a shorter or empty list.
			e.printStackTrace();
			}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setListAdapter(new LogAdapter(LogReader.this, R.layout.event_log, event_tags, events));
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.refresh)).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(0, 1, 0, getString(R.string.delete_log)).setIcon(
				android.R.drawable.ic_delete);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// After the reload, this case runs on into default and returns false.
		case 0:
			loadLog();
		default:
			return false;

		case 1: {
			ContextWrapper ctwp = new ContextWrapper(this);
			File dataFolder = ctwp.getFilesDir();
			final File logFile = new File(dataFolder + "/log.dat");
			// With no log file, OK only reloads. Otherwise deletion waits for the user to confirm,
			// and the list is then reloaded from the now absent file.
			if(!logFile.exists()){
				new AlertDialog.Builder(this).setMessage(getString(R.string.no_log))
				.setCancelable(true).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
		        {
										public void onClick(DialogInterface dialog, final int id)
										{
											loadLog();
										}
		        }).show();
			}
			else{
			new AlertDialog.Builder(this).setMessage(getString(R.string.delete_log_warn))
					.setCancelable(true).setPositiveButton(getString(android.R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										final int id) {
									logFile.delete();
									loadLog();
								}
							}).setNegativeButton(getString(android.R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

								}
							}).show();
			}
			return super.onOptionsItemSelected(item);
		}
		}
	}
}
