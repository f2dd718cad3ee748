/*
 * Runs as a foreground service that watches the Wi-Fi gateway's ARP entry for a change of MAC
 * address. onCreate reads the preferences, finds or extracts an arp binary and posts the
 * notification, then checkAPR records the gateway IP, BSSID and MAC as a baseline. A Timer then
 * re-reads the ARP table every delay milliseconds and compares the gateway's current MAC with that
 * baseline, or with the BSSID prefix. On a mismatch it records the new MAC and its owner's IP.
 * Depending on the counter preference and root access it then pins the old MAC with arp -s, turns
 * Wi-Fi off, or only raises an alert. protection() switches between states 1 to 4, updating the
 * notification, the Main layout and an append-only log; the state lives in static fields shared by
 * the timer thread, the preference listener and onDestroy.
 */
package com.fennenor.arprotect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.RootToolsException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class ArpCheckService extends Service implements OnSharedPreferenceChangeListener {
	
	static Runtime systemShell;
	/**
	 * Baseline gateway MAC, read from the ARP table when checking starts; it only counts as valid
	 * at 17 characters.
	 */
	static String APMac;
	static String APIp;
	static String APBssid;
	/**
	 * MAC last seen in place of the gateway's; an empty string means no suspect is recorded.
	 */
	static String SPMac;
	/**
	 * Static so that onDestroy can cancel the schedule that checkAPR created.
	 */
	static Timer timer = null;
	Intent notificationIntent;
	NotificationManager notificationManager;
	static Notification notification;
	/**
	 * When true, a detected change triggers a counter-measure (arp -s with root, otherwise turning
	 * Wi-Fi off) instead of only an alert.
	 */
	static boolean counter;
	static String SPIp;
	/**
	 * Timer period in milliseconds; it is read only when checkAPR schedules the task, so a later
	 * change does not alter a schedule that is already running.
	 */
	static int delay;
	static WifiManager wifi;
	/**
	 * Path of the arp executable chosen by checkArpCommand; getAPMac, getSPIp and the root
	 * counter-measure all run it.
	 */
	static String arpCommand;
	static File configFile = new File("config.dat");
	/**
	 * Receives setLayoutData with the new status code on every state change made by protection().
	 */
	static Main main = new Main();
	/**
	 * -1 means no state yet, 1 protected, 2 attack alert, 3 no connection, 4 counter-attacking;
	 * callers compare against it so that each state is posted only once in a row.
	 */
	static int status = -1;
	/**
	 * protection() acts only while this is 1; it is set to 1 in onCreate and to 0 by stopWifi and
	 * onDestroy.
	 */
	static int updateUI;
	/**
	 * Number of matching ticks since the last detection, capped at 3; a return to state 1 needs it
	 * above 2.
	 */
	static int attackCounter = 0;
	/**
	 * Number of leading characters compared in BSSID mode; 8 covers "aa:bb:cc", the first three
	 * octets with their colons.
	 */
	static int deep = 8;
	/**
	 * Selects comparing the current gateway MAC with the access point's BSSID prefix instead of
	 * with the stored baseline MAC.
	 */
	static boolean use_bssid = false;
	static int InterfaceLoaded;
	/**
	 * True while getVendor retries after a database error.
	 */
	boolean vendorRetry;

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * The order matters: arpCommand must be set before checkAPR reads the ARP table, and updateUI
	 * and notificationIcon must be ready before the first tick, which fires at once, calls
	 * protection().
	 */
	public void onCreate() {						
		systemShell = Runtime.getRuntime();
		status = -1;
		notification = new Notification();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences store numbers as strings, so a non-numeric value makes parseInt throw here;
		// the interval defaults to 5000 ms.
		delay = Integer.parseInt(settings.getString("update_interval", "5000"));
		counter = settings.getBoolean("counter", false);
		use_bssid = settings.getBoolean("useBSSID", false);
		deep = Integer.parseInt(settings.getString("scan_deep", "8"));
		checkArpCommand();
		settings.registerOnSharedPreferenceChangeListener(this);
		updateUI = 1;
		notificationIcon();
		checkAPR();
	}
	/**
	 * Uses the system arp in /system/xbin, else in /system/bin, else a copy in the app's private
	 * files directory, extracted from raw resources only when that copy does not exist yet.
	 */
	public void checkArpCommand() {
		if(new File("/system/xbin/arp").exists() && new File("/system/xbin/arp").canRead()) {
			arpCommand = "/system/xbin/arp";
		}
		else if(new File("/system/bin/arp").exists() && new File("/system/bin/arp").canRead()) {
			arpCommand = "/system/bin/arp";
		}
		else {
			// getFilesDir gives the app's private files directory, where the extracted binary is
			// kept between starts.
			ContextWrapper ctwp = new ContextWrapper(this);	
			File dataFolder = ctwp.getFilesDir();
			File arpFile = new File(dataFolder+"/arp");
			if(!arpFile.exists()) {
				try {
					// The bundled arp binary is stored in two raw parts
					InputStream in = getResources().openRawResource(R.raw.arpone);
					OutputStream outputStream = new FileOutputStream(arpFile);
					// read returns -1 at the end of the stream, so the loop stops there; it also
					// stops on a zero-length read.
					byte buf[] = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						outputStream.write(buf, 0, len);
					}
					in.close();
					// The second part goes to the same open stream, so the file ends up as arpone
					// followed directly by arptwo.
					buf = new byte[1024];
					in = getResources().openRawResource(R.raw.arptwo);
					while ((len = in.read(buf)) > 0) {
						outputStream.write(buf, 0, len);
					}
					in.close();
					outputStream.close();
					ProcessBuilder pb = new ProcessBuilder();
					// Marks the copy executable, and waits for chmod so that the first arp call can run it.
					pb.command("chmod", "777", arpFile.toString());
					pb.redirectErrorStream(true);
					pb.start().waitFor();
				}
				// A copy that failed part way is removed, so that the next start extracts it again.
				catch (FileNotFoundException e) {} catch (IOException e) {arpFile.delete();} catch (InterruptedException e) {}
			}
			// Set to the copy's path whether or not extraction succeeded in this call.
			arpCommand = arpFile.toString();
		}
	}
	public void onDestroy() {								
		// Cleared first, under the lock that protection() holds, so a tick still inside protection()
		// ends before this and a later one cannot repost the notification.
		synchronized (this) {
			updateUI = 0;
			status = -1;
		}
		// Cancelling stops any further ticks; the static reference is cleared as well, since it
		// outlives this instance.
		if (timer != null) {					
			timer.cancel();
		}		
		timer = null;		
		// Normally already set by onCreate; it is fetched again only if it is missing, so that
		// cancelAll below has a manager.
		if (notificationManager == null) {		
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		// Unregistering stops preference changes from reaching a destroyed service.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// Removes the foreground notification with id 1 that notificationIcon started; cancelAll
		// then clears anything else this app posted.
		stopForeground(true);
		notificationManager.cancelAll();
		super.onDestroy();		
	}
	/**
	 * Counter-measure used without root. It sets updateUI to 0, so every later protection() call
	 * does nothing until onCreate runs again. It then logs the suspect and disconnects and
	 * disables Wi-Fi.
	 */
	public void stopWifi() {
		updateUI = 0;	
		String textToLog = "Attack countered! (Non ROOT)\n";
		// Details are added only when both a suspect MAC and its IP are non-blank; otherwise just
		// the header line is logged.
		if(SPMac.trim().length() > 0 && SPIp.trim().length() > 0) {
			String vendor = "";
			if(SPMac != null) {
				vendor = getVendor(SPMac);
			}
			// getVendor returns null for an unknown prefix or a MAC that is not 17 characters;
			// that branch logs the addresses without a vendor line.
			if(vendor != null) {				
				textToLog += "- " + getString(R.string.original_mac) + " " + APMac + "\n- " + getString(R.string.attacker_mac_fixed) + " " + SPMac + "\n" +
				"- " + getString(R.string.original_ip) + " " + APIp + "\n- " + getString(R.string.attacker_ip_fixed) + " " + SPIp + "\n" +
				"- " + getString(R.string.attacker_vendor) + " " + vendor;				
			}
			else {
				textToLog += "- " + getString(R.string.original_mac) + APMac + "\n- " + getString(R.string.attacker_mac_fixed) + "\n" + SPMac + "\n" +
				"- " + getString(R.string.original_ip) + APIp + "\n- " + getString(R.string.attacker_ip_fixed) + "\n" + SPIp;				
			}		
		}
		log(textToLog,"Counter");					
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiManager.disconnect();
        wifiManager.setWifiEnabled(false);				
	}
	/**
	 * Takes the baseline from the current connection and clears the suspect, then schedules the
	 * check at fixed rate with no initial delay, so the first tick runs immediately on the timer's
	 * own thread.
	 */
	public void checkAPR() {		
		APIp = getAPIp();
		APBssid = getBSSID();
		APMac = getAPMac();			
		SPMac ="";
		SPIp = "";						
		timer = new Timer();		
		timer.scheduleAtFixedRate(new TimerTask() {		
			@Override
			public void run() {								
				// This local "wifi" is a NetworkInfo and hides the static WifiManager field inside
				// the task.
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifi.isConnected()) {
					// A complete baseline is needed before any comparison; a 17-character MAC has
					// the form aa:bb:cc:dd:ee:ff. Until then each tick reports state 3 and reads
					// the baseline again.
					if (APIp != null && APBssid != null && APMac != null && APMac.length() == 17) {																					
						String tempAPIp = getAPIp();
						String tempAPMac =  getAPMac();
						boolean comparison;
						// A null MAC means the gateway's IP was not found in the ARP table, which
						// is reported as no connection.
						if ( tempAPIp != null && tempAPMac != null) {
							if(use_bssid) {
								// BSSID mode compares only the first deep characters, e.g. with
								// deep 8 "aa:bb:cc" of the ARP MAC against "aa:bb:cc" of the
								// BSSID, so any MAC with the same leading octets passes.
								String MAC = tempAPMac.trim().substring(0, deep);
								String BSSID = APBssid.trim().substring(0, deep);
								comparison = MAC.equals(BSSID);					
							}
							else {
								comparison = tempAPMac.trim().equals(APMac.trim());
							}
							// A mismatch is handled only when the MAC differs from the suspect
							// already recorded, so a spoof that persists is acted on once, not on
							// every tick.
							if (!comparison) {
								if (!tempAPMac.equals(SPMac)) {		
									SPMac = tempAPMac;
									// Looks for another ARP entry with the same MAC, whose IP
									// identifies the host that really owns that address.
									SPIp = getSPIp();
									// Falls back to the false_positive string when no other entry
									// shares the MAC, so the later log code has a non-null value.
									if (SPIp == null) {
										SPIp = getString(R.string.false_positive); 
									}
									if (counter) {
										// Root access is checked again for each new suspect;
										// without it the service falls back to stopWifi.
										boolean root = RootTools.isAccessGiven();
										if (root) {
											try {
												// Pin the gateway's original MAC as a static ARP entry
												String command = arpCommand+" -s "+APIp+" "+APMac;
												RootTools.sendShell(command);				
												// Resetting the counter means a return to state 1
												// needs matching ticks counted afresh from zero.
												attackCounter = 0;
												if (status != 4) {
													protection(4);
												}
											}
											catch (IOException e) {
												if (status != 2) {		
													protection(2);
													attackCounter = 0;
												}								
											}
											catch (InterruptedException e) {
												if (status != 2) {		
													protection(2);
													attackCounter = 0;
												}
											}
											catch (RootToolsException e) {
												if (status != 2) {		
													protection(2);
													attackCounter = 0;
												}
											}
										}
										else {												
											stopWifi();												
										}
									}
									else {
										if (status != 2) {
											protection(2);
											attackCounter = 0;
										}
									}									
								}									
							}
							else if (comparison) {		
								if (status != 1 && attackCounter > 2) {
									SPMac = "";
									SPIp = "";
									protection(1);								
								}
								else if (status == 3) {
									// Coming back from no connection goes straight to protected
									// without waiting for the counter.
									protection(1);
								}
								if (attackCounter < 3) {
									attackCounter++;
								}
							}
						}
						else {
							if (status != 3) {
								protection(3);
							}
						}
					}
					else {
						if (status != 3) {
							protection(3);
						}
						// Retries the baseline on each tick, so checking starts once the gateway
						// shows up in the ARP table with a full MAC.
						APIp = getAPIp();
						APBssid = getBSSID();						
						APMac = getAPMac();
					}
				}
				else {
					if (status != 3) {
						protection(3);
					}
				}
			}
		},0,delay);									
	}	
	/**
	 * Reads the BSSID through the static WifiManager set in onCreate; a null result keeps checkAPR
	 * from leaving state 3.
	 */
	public static String getBSSID() {		
		WifiInfo wifiInfo = wifi.getConnectionInfo();		
		String BSSID = wifiInfo.getBSSID();
		return BSSID ;
	}
	/**
	 * Runs "arp -n" and returns the MAC on the line whose IP in parentheses equals APIp. It
	 * returns null when no line matches or the process cannot start.
	 */
	public String getAPMac() {
		String APRMac = null;
		String tempMac = "";	
		String ip = "";	
		Process sh = null;
		try {
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(arpCommand, "-n");			
			pb.redirectErrorStream(true);
			sh = pb.start();																							
			Scanner scanner = new Scanner(new BufferedReader(new InputStreamReader(sh.getInputStream())));
			scanner.useDelimiter("\n");			
			while(scanner.hasNext()) {
				// Cleared for each line, so a line that fails to parse cannot match using the IP
				// of an earlier line.
				ip = "";
				String s = scanner.next();				
				if (s.trim().length() > 0) {										
					if (s.contains("(")&&s.contains(":")) {
						ip = s.substring(s.indexOf("(")+1, s.indexOf(")")).trim();
						tempMac = s.substring(s.indexOf(":")-2, s.lastIndexOf(":")+3).trim();					
					}					
				}
				if (ip.equals(APIp)) {
					APRMac = tempMac;
					break;
				}				
			}			
			// The process is destroyed once the loop ends, including after an early break that
			// leaves the rest of its output unread.
			sh.destroy();
		}
		catch (IOException e) {}
		return APRMac;	
	}	
	/**
	 * Parses the same "arp -n" output as getAPMac, but matches on MAC: it returns the IP of the
	 * first entry that carries SPMac and is not the gateway's IP, or null.
	 */
	public String getSPIp() {
		String attackerIp = null;
		String tempMac = "";
		String ip = "";		
		Process sh = null;
		try {
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(arpCommand, "-n");			
			pb.redirectErrorStream(true);
			sh = pb.start();															
			Scanner scanner = new Scanner(new BufferedReader(new InputStreamReader(sh.getInputStream())));
			scanner.useDelimiter("\n");			
			while(scanner.hasNext()) {
				ip = "";
				// The MAC is cleared for each line as well, since it is the value matched here.
				tempMac = "";
				String s = scanner.next();				
				if (s.trim().length() > 0) {										
					if (s.contains("(")&&s.contains(":")) {
						ip = s.substring(s.indexOf("(")+1, s.indexOf(")")).trim();
						tempMac = s.substring(s.indexOf(":")-2, s.lastIndexOf(":")+3).trim();					
					}					
				}
				if (tempMac.equals(SPMac)&&(!ip.equals(APIp))) {
					attackerIp = ip;
					break;
				}				
			}			
			sh.destroy();
		}
		catch (IOException e) {}
		return attackerIp;
	}
	public static String getAPIp() {		
		DhcpInfo d = wifi.getDhcpInfo();
	    String gateway = Formatter.formatIpAddress(d.gateway);	  
	    return gateway;
	}	
	/**
	 * Sets up the shared notification with a green "enabled" status and a tap intent that opens
	 * Main, then starts the foreground state with id 1. protection() later reposts the same object
	 * under id 1 to replace it.
	 */
	void notificationIcon() {        		
		int icon = R.drawable.arprotect_mini;
		CharSequence tickerText = getString(R.string.service_started);
		notificationIntent = new Intent(this, Main.class);                		
		notification.icon = icon;						
		notification.tickerText = tickerText;		
		notification.flags = Notification.FLAG_ONGOING_EVENT;		
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification);
		contentView.setImageViewResource(R.id.image, R.drawable.arprotect_mini);
		contentView.setTextViewText(R.id.title, getString(R.string.app_name));
		contentView.setTextViewText(R.id.text, (getString(R.string.status)+": "));
		contentView.setTextColor(R.id.status, Color.GREEN);
		contentView.setTextViewText(R.id.status, getString(R.string.enabled));		
		notification.contentView = contentView;
		// FLAG_IMMUTABLE keeps the pending intent from being changed by whoever receives it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);								
		startForeground(1, notification);
		log("Service started","Service");				
	}
	/**
	 * Synchronized on the service, the same lock onDestroy takes, so a state change cannot
	 * interleave with shutdown. Each case changes status, the layout and the notification only
	 * while updateUI is 1.
	 */
	synchronized void protection(int n) {
		// Rebuilt on every call from the intent that notificationIcon stored, so notificationIcon
		// must have run first.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		switch (n) {
			case 1:			
				if (updateUI == 1) {
					status = 1;
					main.setLayoutData(1);
					int icon = R.drawable.arprotect_mini;					      
					notification.icon = icon;					
					notification.defaults = 0;					
					RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification);
					contentView.setImageViewResource(R.id.image, icon);
					contentView.setTextViewText(R.id.title, getString(R.string.app_name));
					contentView.setTextViewText(R.id.text, (getString(R.string.status)+": "));
					contentView.setTextColor(R.id.status, Color.GREEN);
					contentView.setTextViewText(R.id.status, getString(R.string.protectd));					
					notification.contentView = contentView;
					notification.contentIntent = contentIntent;   					
					notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);							   			
					notificationManager.notify(1, notification);
					log("Protection enabled","Protected");
				}
				break;
			case 2:				
				if (updateUI == 1) {
					status = 2;
					main.setLayoutData(2);
					int icon = R.drawable.unprotected_mini;					      
					CharSequence text = (getString(R.string.app_name))+" - "+getString(R.string.under_attack_alert);
	   	    		notification.tickerText = text;
	   	    		notification.flags = Notification.FLAG_ONGOING_EVENT;
					notification.icon = icon;	   	    		
	   	    		// Only the attack alert plays sound and vibrates; the other states set
	   	    		// defaults to 0, so their updates are silent.
	   	    		notification.defaults = (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);	   	    			 	    		
	   	    		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification);
	   	    		contentView.setImageViewResource(R.id.image, icon);
	   	    		contentView.setTextViewText(R.id.title, getString(R.string.app_name));
	   	    		contentView.setTextViewText(R.id.text, (getString(R.string.status)+": "));
	   	    		contentView.setTextColor(R.id.status, Color.RED);
	   	    		contentView.setTextViewText(R.id.status, getString(R.string.under_attack_alert));	   	    			   	    		
	   	    		notification.contentView = contentView;
					notification.contentIntent = contentIntent;
	   	    		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	   	    			 
	   	    		notificationManager.notify(1, notification);
	   	    		String textToLog = "Attack detected!\n";
	   	    		// Same log layout as stopWifi: addresses and vendor only when both suspect
	   	    		// fields are non-blank.
	   	    		if(SPMac.trim().length() > 0 && SPIp.trim().length() > 0) {
	   	    			String vendor = "";
	   	    			if(SPMac != null) {
	   	    				vendor = getVendor(SPMac);
	   	    			}
	   	    			if(vendor != null) {
	   	    				textToLog += "- " + getString(R.string.original_mac) + " " + APMac + "\n- " + getString(R.string.attacker_mac_fixed) + " " + SPMac + "\n" +
	   	    				"- " + getString(R.string.original_ip) + " " + APIp + "\n- " + getString(R.string.attacker_ip_fixed) + " " + SPIp + "\n" +
	   	    				"- " + getString(R.string.attacker_vendor) + " " + vendor;
	   	    			}
	   	    			else {
	   	    				textToLog += "- " + getString(R.string.original_mac) + APMac + "\n- " + getString(R.string.attacker_mac_fixed) + "\n" + SPMac + "\n" +
	   	    				"- " + getString(R.string.original_ip) + APIp + "\n- " + getString(R.string.attacker_ip_fixed) + "\n" + SPIp;	
	   	    			}
	   	    		}
	   	    		log(textToLog,"Attack");
	   	    		
				}
				break;
			case 3:
				if (updateUI == 1) {
					status = 3;
					main.setLayoutData(3);
					int icon = R.drawable.disconnected_mini;
					notification.icon = icon;					
					notification.defaults = 0;	   			
					RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification);
					contentView.setImageViewResource(R.id.image, icon);
					contentView.setTextViewText(R.id.title, getString(R.string.app_name));
					contentView.setTextViewText(R.id.text, (getString(R.string.status)+": "));
					contentView.setTextColor(R.id.status, Color.GRAY);
					contentView.setTextViewText(R.id.status, getString(R.string.no_connection));	   				
					notification.contentView = contentView;
					notification.contentIntent = contentIntent;
					notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);							   			
					notificationManager.notify(1, notification);
					log("No connection established","No connected");
				}
				break;
			case 4:
				if (updateUI == 1) {
					status = 4;
					main.setLayoutData(4);
					int icon = R.drawable.counter_attack_mini;					      
					CharSequence text = (getString(R.string.app_name))+" - "+getString(R.string.counter_attacking);
					notification.tickerText = text;
					notification.icon = icon;
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					notification.defaults = 0;
					RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.notification);
					contentView.setImageViewResource(R.id.image, icon);
					contentView.setTextViewText(R.id.title, getString(R.string.app_name));
					contentView.setTextViewText(R.id.text, (getString(R.string.status)+": "));
					// Shows the counter-attacking status in blue, unlike the green, red and gray
					// of the other states.
					contentView.setTextColor(R.id.status, Color.rgb(30, 144, 255));
					contentView.setTextViewText(R.id.status, getString(R.string.counter_attacking));		
					notification.contentView = contentView;
					notification.contentIntent = contentIntent;
					notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	   	    			 
					notificationManager.notify(1, notification);	
					String textToLog = "Attack countered! (ROOT)\n";
	   	    		if(SPMac.trim().length() > 0 && SPIp.trim().length() > 0) {
	   	    			String vendor = "";
	   	    			if(SPMac != null) {
	   	    				vendor = getVendor(SPMac);
	   	    			}
	   	    			if(vendor != null) {
	   	    				textToLog += "- " + getString(R.string.original_mac) + " " + APMac + "\n- " + getString(R.string.attacker_mac_fixed) + " " + SPMac + "\n" +
	   	    				"- " + getString(R.string.original_ip) + " " + APIp + "\n- " + getString(R.string.attacker_ip_fixed) + " " + SPIp + "\n" +
	   	    				"- " + getString(R.string.attacker_vendor) + " " + vendor;
	   	    			}
	   	    			else {
	   	    				textToLog += "- " + getString(R.string.original_mac) + APMac + "\n- " + getString(R.string.attacker_mac_fixed) + "\n" + SPMac + "\n" +
	   	    				"- " + getString(R.string.original_ip) + APIp + "\n- " + getString(R.string.attacker_ip_fixed) + "\n" + SPIp;	
	   	    			}
	   	    		}
	   	    		log(textToLog,"Counter");
				}
				break;
		}
	}
	/**
	 * Copies a changed preference into its static field, which the timer thread reads on its next
	 * tick; a new interval is not applied to the running timer.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if("update_interval".equals(key)) {
			delay = Integer.parseInt(sharedPreferences.getString(key, "3000"));		
		}
		if("useBSSID".equals(key)) {
			use_bssid = sharedPreferences.getBoolean(key, false);		
		}
		if("scan_deep".equals(key)) {
			deep = Integer.parseInt(sharedPreferences.getString(key, "8"));		
		}
		if("counter".equals(key)) {
			counter = sharedPreferences.getBoolean(key, false);
		}
	}
	/**
	 * Appends one entry per call to log.dat in the private files directory, as "[dd/MM/yyyy -
	 * HH:mm:ss]: [tag] text;". Text with several lines is kept as it is and the ";" marks the end
	 * of the entry. Write errors are ignored, so that entry is lost.
	 */
	public void log(String toLog, String tag) {		
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("[dd/MM/yyyy - HH:mm:ss]: ");
		String formattedDate = dateFormat.format(date);
		ContextWrapper ctwp = new ContextWrapper(this);	
		File dataFolder = ctwp.getFilesDir();
		File logFile = new File(dataFolder+"/log.dat");
		BufferedWriter writter = null;
		try {			
			// Opening with append true keeps earlier entries across calls and restarts.
			writter = new BufferedWriter(new FileWriter(logFile, true));
			writter.write(formattedDate+"["+tag+"] "+toLog+";");
			writter.newLine();
			writter.flush();
		}
		catch (IOException e) {			
		}
		finally {			
			if(writter != null) {
				try {writter.close();} catch (IOException e) {}
				}
			}
	}	
	/**
	 * Looks up the vendor by the MAC's first three octets. The nic database is first copied from
	 * resources if it is absent, and the result is null when the MAC is not 17 characters or no
	 * row matches.
	 */
	public String getVendor(String mac) {
		String Vendor = null;
		SQLiteDatabase db = null;
		checkDatabase();
		if (mac.length() == 17) {
			try {
				// E.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCC", the key in the data table.
				String scanMac = mac.replaceAll(":", "").substring(0, 6).toUpperCase();		
				DatabaseHelper databaseHelper = new DatabaseHelper(this);
				db = databaseHelper.getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT \"vendor\" FROM \"data\" WHERE mac=?", new String[] { scanMac });
				// The cursor is moved before the count is checked; when the count is non-zero it
				// sits on the first row, which getString reads.
				cursor.moveToNext();
				if (cursor.getCount() != 0) {
					Vendor = cursor.getString(0);
					cursor.close();
					db.close();
				}
				else {
					cursor.close();
					db.close();
				}
			}
			catch (SQLiteException e) {
				// Deletes the local copy so that checkDatabase copies it again from the raw
				// resource before the retry. It is retried once, so a copy that keeps failing gives null.
				if (db != null) db.close();
				deleteDatabase();
				if (!vendorRetry) {
					vendorRetry = true;
					Vendor = getVendor(mac);
					vendorRetry = false;
				}
			}
		}								
		return Vendor;
	}
	/**
	 * Copies the raw nic resource to the databases folder beside the files directory only when no
	 * copy exists there. Errors are ignored, so a failed copy leaves the lookup to fail.
	 */
	public void checkDatabase() {
		ContextWrapper ctwp = new ContextWrapper(this);	
		File filesDir = ctwp.getFilesDir();				
		// Strips the last path element of the files directory, e.g. ".../files" becomes
		// ".../databases/nic.db".
		File databaseFile = new File(filesDir.toString().substring(0, filesDir.toString().lastIndexOf("/")) + "/databases/nic.db");
		boolean exists = databaseFile.exists();
		try {		
			if (!exists) {
				InputStream in = getResources().openRawResource(R.raw.nic);
				OutputStream outputStream = new FileOutputStream(databaseFile);
				byte buf[] = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}
				in.close();
				outputStream.close();					
			}
		}
		catch (FileNotFoundException e) {} catch (IOException e) {}
	}
	/**
	 * Uses the same path as checkDatabase, so the next checkDatabase call copies the database
	 * again.
	 */
	public void deleteDatabase() {
		ContextWrapper ctwp = new ContextWrapper(this);	
		File filesDir = ctwp.getFilesDir();				
		File databaseFile = new File(filesDir.toString().substring(0, filesDir.toString().lastIndexOf("/")) + "/databases/nic.db");	
		if(databaseFile.exists()) {
			databaseFile.delete();
		}	
	}
}
