/*
 * Main screen that turns protection on and off by starting and stopping the WifiStatusListener
 * service. It shows the current state with an image, a colored status text and the attacker's MAC,
 * vendor and IP. Each state has a button whose click handler draws it, and setLayoutData picks the
 * state by number and clicks those buttons on the UI thread. At start-up it checks whether the
 * service is running, then either offers activation (starting it at once if autoinit is set) or
 * restores the display from ArpCheckService's static status, MAC and IP. Vendor names come from a
 * bundled SQLite file copied into the databases folder on first use and recopied after a failed
 * query.
 */
package com.fennenor.arprotect;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Main extends Activity {
	/**
	 * The views and the intent are static, so they refer to whichever Main instance last ran
	 * onCreate, and they are null before any has.
	 */
	static Intent wifiStatusListener;
	static LayoutInflater inflater;

	static TextView textField;
	static TextView attackerData;

	static Button activated;
	static Button disconnected;
	static Button unprotected;
	static Button counter_attack;
	static Button attacker_data;

	static Button activateButton;
	static Button deactivateButton;
	static ImageView image;
	/** True while getVendor retries after a database error. */
	boolean vendorRetry;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main);

		activateButton = (Button) findViewById(R.id.enableButton);
		deactivateButton = (Button) findViewById(R.id.disableButton);
		activated = (Button) findViewById(R.id.activated);
		unprotected = (Button) findViewById(R.id.unprotected);
		disconnected = (Button) findViewById(R.id.disconnected);
		counter_attack = (Button) findViewById(R.id.counter_attack);
		attacker_data = (Button) findViewById(R.id.attacker_data);
		image = (ImageView) findViewById(R.id.image);

		image.setImageDrawable(getResources().getDrawable(R.drawable.unactive));
		
		textField = (TextView) findViewById(R.id.statusText);
		textField.setText(getString(R.string.disabled));
		textField.setTextColor(Color.rgb(255, 225, 0));

		attackerData = (TextView) findViewById(R.id.attackerData);

		// The intent is built here, so startService and stopService must not run before onCreate.
		wifiStatusListener = new Intent(this, WifiStatusListener.class);
	}
	
	/**
	 * Shows the enabled state, leaves only the deactivate button usable, and starts the listener
	 * service; deactivate below does the reverse and stops it.
	 */
	public void activate(){
		image.setImageDrawable(getResources().getDrawable(R.drawable.arprotect));
		textField.setText(getString(R.string.enabled));
		textField.setTextColor(Color.GREEN);
		deactivateButton.setEnabled(true);
		deactivateButton.setBackgroundResource(R.drawable.shape);
		activateButton.setEnabled(false);
		activateButton.setBackgroundResource(R.drawable.lightshape);
		startService();
	}
	
	public void deactivate(){
		image.setImageDrawable(getResources().getDrawable(R.drawable.unactive));
		textField.setText(getString(R.string.disabled));
		textField.setTextColor(Color.rgb(255, 225, 0));
		deactivateButton.setEnabled(false);
		deactivateButton.setBackgroundResource(R.drawable.lightshape);
		activateButton.setEnabled(true);
		activateButton.setBackgroundResource(R.drawable.shape);
		stopService();
	}

	@Override
	public void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		activateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				activate();
			}
		});
		deactivateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				deactivate();
			}
		});

		// These five buttons only change the status display, and setLayoutData drives them with
		// performClick.
		activated.setHapticFeedbackEnabled(false);
		activated.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textField.setText(getString(R.string.protectd));
				image.setImageDrawable(getResources().getDrawable(
						R.drawable.arprotect));
				textField.setTextColor(Color.GREEN);
			}
		});

		unprotected.setHapticFeedbackEnabled(false);
		unprotected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textField.setText(getString(R.string.under_attack));
				image.setImageDrawable(getResources().getDrawable(
						R.drawable.unprotected));
				textField.setTextColor(Color.RED);
			}
		});

		disconnected.setHapticFeedbackEnabled(false);
		disconnected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textField.setText(getString(R.string.no_connection));
				image.setImageDrawable(getResources().getDrawable(
						R.drawable.disconnected));
				textField.setTextColor(Color.GRAY);
			}
		});

		counter_attack.setHapticFeedbackEnabled(false);
		counter_attack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textField.setText(getString(R.string.counter_attacking));
				image.setImageDrawable(getResources().getDrawable(
						R.drawable.counter_attack));
				textField.setTextColor(Color.rgb(30, 144, 255));
			}
		});

		attacker_data.setHapticFeedbackEnabled(false);
		attacker_data.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Text is set only when both the MAC and the IP from ArpCheckService are non-blank
				// after trimming. The vendor appears in parentheses only when getVendor finds one;
				// otherwise the line holds just the MAC.
				String SPMac = ArpCheckService.SPMac;
				String SPIp = ArpCheckService.SPIp;
				if (SPMac.trim().length() > 0 && SPIp.trim().length() > 0) {
					String vendor = "";
					if(SPMac != null) vendor = getVendor(SPMac);
					if(vendor != null)
					attackerData.setText(getString(R.string.attacker_mac) + "\n"
							+ ArpCheckService.SPMac + " (" + vendor + ")" + "\n" + getString(R.string.attacker_ip) + "\n"
							+ ArpCheckService.SPIp);
					else
						attackerData.setText(getString(R.string.attacker_mac) + "\n"
							+ ArpCheckService.SPMac + "\n" + getString(R.string.attacker_ip) + "\n"
							+ ArpCheckService.SPIp);
				}
			}
		});

		// When the service is not running, both buttons are reset to the off state. The autoinit
		// preference, false by default, decides whether activate runs at once.
		if (wifiStatusListenerRunning() == false)
			{
			deactivateButton.setEnabled(false);
			deactivateButton.setBackgroundResource(R.drawable.lightshape);
			activateButton.setEnabled(true);
			activateButton.setBackgroundResource(R.drawable.shape);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    	boolean init = sharedPref.getBoolean("autoinit", false);
	    	if(init)
	    		activate();
			}
		else if (wifiStatusListenerRunning()) {
			deactivateButton.setEnabled(true);
			deactivateButton.setBackgroundResource(R.drawable.shape);
			activateButton.setEnabled(false);
			activateButton.setBackgroundResource(R.drawable.lightshape);
			// Status -1 is shown as disconnected (3), and 1 and 3 map to themselves. For 2 and 4
			// the attacker text is filled in first, then the state is shown. Any other value, such
			// as 0, leaves the text and image as onCreate set them.
			switch (ArpCheckService.status) {
			case -1:
				setLayoutData(3);
				break;
			case 1:
			case 3:
				setLayoutData(ArpCheckService.status);
				break;
			case 2:
			case 4:
				String SPMac = ArpCheckService.SPMac;
				String SPIp = ArpCheckService.SPIp;
				if (SPMac.trim().length() > 0 && SPIp.trim().length() > 0) {
					String vendor = "";
					if(SPMac != null) vendor = getVendor(SPMac);
					if(vendor != null)
					attackerData.setText(getString(R.string.attacker_mac) + "\n"
							+ ArpCheckService.SPMac + " (" + vendor + ")" + "\n" + getString(R.string.attacker_ip) + "\n"
							+ ArpCheckService.SPIp);
					else
						attackerData.setText(getString(R.string.attacker_mac) + "\n"
							+ ArpCheckService.SPMac + "\n" + getString(R.string.attacker_ip) + "\n"
							+ ArpCheckService.SPIp);
				}
				setLayoutData(ArpCheckService.status);
				break;
			}
		}
	}

	/**
	 * Starting a service that is already running does not create a second one; the system delivers
	 * another start command to the running instance.
	 */
	public void startService() {
		startService(wifiStatusListener);
	}

	public void stopService() {
		// Calls stopService while WifiStatusListener still appears among the running services. It
		// is not waited for, since the listener's onDestroy runs on this same main thread.
		if (wifiStatusListenerRunning())
			stopService(wifiStatusListener);
	}

	/**
	 * Maps a status number to the state buttons to click: 0 and 1 show protected, 2 shows attack
	 * plus attacker data, 3 shows disconnected, and 4 shows counter attack plus attacker data;
	 * other numbers do nothing. Each click goes through runOnUiThread, so this may be called from
	 * other threads, and a null static view is caught and ignored.
	 */
	public void setLayoutData(int id) {
		switch (id) {
		case 0:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						activated.performClick();
					} catch (NullPointerException e) {
					}
				}
			});
			break;
		case 1:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						activated.performClick();
					} catch (NullPointerException e) {
					}
				}
			});
			break;
		case 2:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						unprotected.performClick();
						attacker_data.performClick();
					} catch (NullPointerException e) {
					}
				}
			});
			break;
		case 3:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						disconnected.performClick();
					} catch (NullPointerException e) {
					}
				}
			});
			break;
		case 4:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						counter_attack.performClick();
						attacker_data.performClick();
					} catch (NullPointerException e) {
					}
				}
			});
			break;
		}
	}

	/**
	 * Scans every running service the system reports and matches by fully qualified class name, so
	 * the answer reflects the system list rather than any flag kept here.
	 */
	private boolean wifiStatusListenerRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (WifiStatusListener.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the activity, and the key is still passed on to the superclass.
			onBackPress();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackPress() {
		this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getString(R.string.configuration)).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 0, R.string.wifi_info).setIcon(
				android.R.drawable.ic_menu_view);
		menu.add(0, 2, 0, "Log").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, 3, 0, R.string.about).setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items 0 to 3 match the ids added in onCreateOptionsMenu; unknown ids return false.
		switch (item.getItemId()) {
		case 0:
			startActivity((new Intent(this, Preferences.class)));
			return super.onOptionsItemSelected(item);
		case 1:
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			try {
				// The Wi-Fi details screen opens only while Wi-Fi is connected. Any exception from
				// the check, such as a null network info, goes to the superclass result with no
				// dialog.
				if (wifiInfo.isConnected()) {
					startActivity(new Intent(this, WifiInfo.class));
				} else {
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.error_disconnected))
							.setCancelable(true)
							.setPositiveButton(getString(R.string.close),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									}).show();
				}
			} catch (Exception e) {
				return super.onOptionsItemSelected(item);
			}
			return super.onOptionsItemSelected(item);

		case 2:
			startActivity((new Intent(this, LogReader.class)));
			return super.onOptionsItemSelected(item);
			
		case 3:
			// The title joins the app name and version strings with a space.
			new AlertDialog.Builder(this)
					.setTitle(
							new StringBuilder().append(
									getString(R.string.app_name)).append(" ")
									.append(getString(R.string.app_version))
									.toString())
					.setMessage(getString(R.string.about_text))
					.setCancelable(true).setIcon(R.drawable.arprotect_mini)
					.setPositiveButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							}).show();
			return super.onOptionsItemSelected(item);
		default:
			return false;
		}
	}
	
	/**
	 * Returns the vendor for a MAC written as six colon-separated byte pairs. It returns null if
	 * the length is not 17, no row matches, or the query fails twice. checkDatabase runs first so
	 * the file is in place before it is opened.
	 */
	public String getVendor(String mac){
		String nic = null;
		SQLiteDatabase db = null;
		checkDatabase();
		if(mac.length() == 17){
			try{
			// Example: "00:1a:2b:3c:4d:5e" loses its colons and keeps the first six characters,
			// giving "001A2B", which is matched against the mac column.
			nic = mac.replaceAll(":", "").substring(0, 6).toUpperCase();
			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			db = databaseHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT \"vendor\" FROM \"data\" WHERE mac=?", new String[] { nic });
			// The cursor is moved before the count is checked; with no rows the else branch closes
			// both the cursor and the database and returns null.
			cursor.moveToNext();
			if (cursor.getCount() != 0){
				nic = cursor.getString(0);
				cursor.close();
				db.close();
				}
			else{
				cursor.close();
				db.close();
				nic = null;
			}
			}
			catch(SQLiteException e){
				//The database has not been built correctly, so it is deleted
				if (db != null) db.close();
				deleteDatabase();
				// The file is gone now, so the retry's checkDatabase copies a new one from the raw
				// resource. It is retried once, so a copy that keeps failing gives null.
				nic = null;
				if (!vendorRetry) {
					vendorRetry = true;
					nic = getVendor(mac);
					vendorRetry = false;
				}
			}
			}
		return nic;
	}
	
	/**
	 * Copies the bundled nic resource into the databases folder only when nic.db is missing there,
	 * in 1 KB chunks until read reports no more bytes. An existing file is never replaced here;
	 * deleteDatabase must remove it first.
	 */
	public void checkDatabase(){
		ContextWrapper ctwp = new ContextWrapper(this);
		File dataFolder = ctwp.getFilesDir();
		// The path is built beside the files folder: "<app dir>/files" loses its last segment and
		// becomes "<app dir>/databases/nic.db".
		File db = new File(dataFolder.toString().substring(0, dataFolder.toString().lastIndexOf("/")) + "/databases/" + "nic.db");
		boolean exist = db.exists();
		try {
			if(!exist){
				// Copy the bundled vendor database into the app's databases folder
				InputStream in = getResources().openRawResource(R.raw.nic);
				// If the databases folder does not exist, this throws FileNotFoundException, which
				// is caught below, so no copy is made.
				OutputStream out = new FileOutputStream(db);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
				 out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Removes nic.db at the same derived path as checkDatabase, so the next checkDatabase call
	 * copies it again.
	 */
	public void deleteDatabase(){
		ContextWrapper ctwp = new ContextWrapper(this);
		File dataFolder = ctwp.getFilesDir();
		File db = new File(dataFolder.toString().substring(0, dataFolder.toString().lastIndexOf("/")) + "/databases/" + "nic.db");
		boolean exist = db.exists();
		if(exist)
			db.delete();
	}
}
