package com.fennenor.arprotect;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Scanner;

public class WifiInfo extends Activity {
	
	String arpCommand;
	WifiManager wifi;
	String APIp;
	// True while getVendor retries after a database error
	boolean vendorRetry;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifinfo);
        
        // Get WifiManager
    	wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        
    	// Must be set before getAPMac, which looks for this IP in the ARP output.
    	APIp = getAPIp();

    	// Check if there is ARP command and if not, save it to app data files directory
    	checkArpCommand();

    	// Get MAC address of Access point
    	String APMac = getAPMac();
        
        TextView SSID = (TextView)findViewById(R.id.SSID_Text);
        TextView BSSID = (TextView)findViewById(R.id.BSSID_Text);
        TextView APMAC = (TextView)findViewById(R.id.APMAC_Text);
        TextView APIP = (TextView)findViewById(R.id.APIP_Text);
        TextView BSSID_Vendor = (TextView)findViewById(R.id.BSSID_Vendor_Text);
        TextView Gateway_Vendor = (TextView)findViewById(R.id.Gateway_Vendor_Text);
        TextView MEMAC = (TextView)findViewById(R.id.ME_MAC_Text);
        TextView MEIP = (TextView)findViewById(R.id.ME_IP_Text);
        
        // SSID
        SSID.setText(wifi.getConnectionInfo().getSSID());
        // BSSID
        BSSID.setText(wifi.getConnectionInfo().getBSSID());
        // Access Point MAC        
        APMAC.setText(APMac);
        // Access Point IP
        APIP.setText(getAPIp());
        
        // BSSID Vendor
        BSSID_Vendor.setText(getVendor(BSSID.getText().toString()));
        // getVendor returns null when there is no match. setText(null) leaves the text empty, so
        // this check covers both null and blank results.
        if (BSSID_Vendor.getText().toString().trim().equals("")){ 
        	BSSID_Vendor.setText(R.string.unavaliable); 
        }
        
        // Gateway Vendor		
        Gateway_Vendor.setText(getVendor(APMac));
        if (Gateway_Vendor.getText().toString().trim().equals("")){
        	Gateway_Vendor.setText(R.string.unavaliable);
        }
        
        // My MAC
        MEMAC.setText(getMyMac());
        // My IP
        MEIP.setText(getMyIP());

        // ARP Table
        getArpTable();
    }
    
    // Checks if Arp command is in /system/xbin or /system/bin, and saves it to application data directory if not
    public void checkArpCommand(){
    	// The /system/xbin binary is preferred over /system/bin. The bundled copy is used only
    	// when neither is readable.
    	if ((new File("/system/xbin/arp").exists()) && (new File("/system/xbin/arp").canRead())) {
    		arpCommand="/system/xbin/arp";
        } else if ((new File("/system/bin/arp").exists()) && (new File("/system/bin/arp").canRead())) {
        	arpCommand="/system/bin/arp";
        } else {
        	ContextWrapper ctwp = new ContextWrapper(this);
        	File dataFolder = ctwp.getFilesDir();
        	// The two raw resources are joined in order into one file. An existing file is reused
        	// as is and not rewritten.
        	File arpFile = new File(dataFolder + "/arp");
        	FileOutputStream outputStream;
        	if (!arpFile.exists()) {
        		try {
        			InputStream in = getResources().openRawResource(R.raw.arpone);
        			outputStream = new FileOutputStream (arpFile);
        			
        			int len;
        			byte[] buf = new byte[1024];
        			while((len = in.read(buf)) > 0) {
        				outputStream.write(buf, 0, len);
        			}
        			in.close();
        			
        			buf = new byte[1024];
        			in = getResources().openRawResource(R.raw.arptwo);
        			while((len = in.read(buf)) > 0) {
        				outputStream.write(buf, 0, len);
        			}
        			in.close();
        			
        			outputStream.close();
        			
        			// Give permision to arp file
        			ProcessBuilder pb;
        			Process process;
        			// Marks the file executable, and waits for chmod so that getAPMac can run it.
        			pb = new ProcessBuilder().command("chmod", "755", arpFile.toString()).redirectErrorStream(true);
        	        process = pb.start();
        	        process.waitFor();
        	        
        		} catch (FileNotFoundException e) {
        		} catch (IOException e) {
        			// A copy that failed part way is removed, so that the next start extracts it again
        			arpFile.delete();
        		} catch (InterruptedException e) {
        		}
        	}
        	// Set to the bundled path even when the copy above threw.
        	arpCommand = arpFile.toString();
        }
    }
    
    // Getting Access Point MAC
    public String getAPMac() {
        try {
	        ProcessBuilder pb;
	        Process process;
    		pb = new ProcessBuilder().command(arpCommand, "-n").redirectErrorStream(true);
	        process = pb.start();

	        BufferedReader br=new BufferedReader(new InputStreamReader(process.getInputStream()));
	        Scanner s = new Scanner(br);
	        String ip;
	        String mac = "";
	        s.useDelimiter("\n");
	        while (s.hasNext()) {
	        	// Get the current line
	        	String r = s.next();
	        	// If line is not blank
	        	if (r.trim().length()>0) {
	            	ip="";
	            	// If an IP pattern or MAC pattern was found
	            	if (r.contains("(") && r.contains(":")) {
	            		// Save its IP
	            		ip = r.substring(r.indexOf("(")+1, r.indexOf(")")).trim();
	            		// Save its MAC
	            		mac = r.substring(r.indexOf(":")-2, r.lastIndexOf(":")+3).trim();
	            	}
	        		// If its IP is your access point IP return MAC
		            if (ip.equals(APIp)) {
		            	process.destroy();
		            	return mac;
		            }
	        	}
	        }
	        process.destroy();
    	} catch (IOException e) {
    		return null;
    	}
		// Gateway not found
    	return null;
    }

    @SuppressWarnings("deprecation")
    public String getAPIp(){
    	return Formatter.formatIpAddress(wifi.getDhcpInfo().gateway);
    }
    
    /**
     * Adds one row per matching line. Rows from an earlier call are not removed, so calling this
     * twice duplicates them. Errors leave the table empty.
     */
    public void getArpTable(){
        try {
        	ProcessBuilder pb;
        	Process process;
    		pb = new ProcessBuilder().command(arpCommand, "-n").redirectErrorStream(true);
	        process = pb.start();

	        BufferedReader br=new BufferedReader(new InputStreamReader(process.getInputStream()));
	        Scanner s = new Scanner(br);
	        String ip;
	        String mac;
	        s.useDelimiter("\n");
	        while (s.hasNext()) {
	        	// Get the current line
	        	String line = s.next();
	        	// If line is not blank
	        	if (line.trim().length()>0) {
	            	// If an IP pattern or MAC pattern was found
	        		if (line.contains("(") && line.contains(":")){
	            		// Save its IP
	            		ip = line.substring(line.indexOf("(")+1, line.indexOf(")")).trim();
	            		// Save its MAC
	            		mac = line.substring(line.indexOf(":")-2, line.lastIndexOf(":")+3).trim();
	            		// Add ARP Entry to View
	            		addArpEntry(ip, mac);
	        		}
	        	}
	        }
    		process.destroy();
    	} catch (IOException e) {
    	}
    }
    
    @SuppressWarnings("deprecation")
    public String getMyIP() {
    	return Formatter.formatIpAddress(wifi.getDhcpInfo().ipAddress);
    }

    public String getMyMac() {
    	return wifi.getConnectionInfo().getMacAddress();
    }
    
    // Get MAC Vendor. Expected MAC with : symbols
    public String getVendor (String mac) {
    	checkDatabase();
    	String vendor = null;
    	SQLiteDatabase db = null;
    	// Only a colon-separated MAC of 17 chars is looked up, for example "aa:bb:cc:dd:ee:ff"
    	// gives "AABBCC". Anything else returns null.
    	if (mac != null && mac.length()==17) {
    		try {
    			// Remove : and get only first 3 bytes for the query
    			String scanMac = mac.replaceAll(":", "").substring(0,6).toUpperCase();
    			DatabaseHelper databaseHelper = new DatabaseHelper(WifiInfo.this);
    			db = databaseHelper.getReadableDatabase();
    			Cursor cursor = db.rawQuery("SELECT \"vendor\" FROM \"data\" WHERE mac=?", new String[] { scanMac });
    			// Only the first row is read.
    			cursor.moveToNext();
    			if (cursor.getCount() != 0 ) {
    				vendor = cursor.getString(0);
    				cursor.close();
    				db.close();
    			} else {
    				cursor.close();
    				db.close();
    			}
    		} catch (SQLiteException e) {
    			if (db != null) db.close();
    			deleteDatabase();
    			// Database error, delete corrupt database and extract it again, once
    			if (!vendorRetry) {
    				vendorRetry = true;
    				vendor = getVendor(mac);
    				vendorRetry = false;
    			}
    		}
    	}
    	return vendor;
    }

    // Checks if database exists in application data folder and does not, gets if from package
    public void checkDatabase() {
    	ContextWrapper ctwp = new ContextWrapper(this);
    	File filesDir = ctwp.getFilesDir();
    	// The path is built from the parent of the files directory. For example,
    	// "/data/data/pkg/files" becomes "/data/data/pkg/databases/nic.db". If the copy fails, the
    	// error is ignored.
    	File databaseFile = new File (filesDir.toString().substring(0, filesDir.toString().lastIndexOf("/")) + "/databases/nic.db");
    	FileOutputStream outputStream;
    	if (!databaseFile.exists()) {
    		try {
    			InputStream in = getResources().openRawResource(R.raw.nic);
    			outputStream = new FileOutputStream (databaseFile);
    			
    			int len;
    			byte[] buf = new byte[1024];
    			while((len = in.read(buf)) > 0) {
    				outputStream.write(buf, 0, len);
    			}
    			in.close();
    			
    			outputStream.close();
    			
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
    	}
    }

    // Delete database from data folder
    public void deleteDatabase() {
    	ContextWrapper ctwp = new ContextWrapper(this);
    	File filesDir = ctwp.getFilesDir();
    	// Must build the same path as checkDatabase.
    	File databaseFile = new File (filesDir.toString().substring(0, filesDir.toString().lastIndexOf("/")) + "/databases/nic.db");
    	if (databaseFile.exists()){
    		databaseFile.delete();
    	}
    }
    
    // Add entry to arpEntries View
    @SuppressWarnings("deprecation")
    public void addArpEntry(String IP, String MAC) {
    	LinearLayout arpEntries = (LinearLayout)findViewById(R.id.arpEntries);
        LinearLayout linear = new LinearLayout(this);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setMinimumHeight(25);
        ViewGroup.LayoutParams LLParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(LLParams);
        
	    TextView IP_Text = new TextView(this);
	    IP_Text.setBackgroundColor(Color.WHITE);
	    // The style is applied first so that the explicit size and the black color set later
	    // override it.
	    IP_Text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	    IP_Text.setTextSize(14);
	    IP_Text.setPadding(10, 0, 0, 0);
	    IP_Text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	    // Both columns have weight 1.0, so IP and MAC split the row equally.
	    LinearLayout.LayoutParams IP_TextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
	    IP_Text.setLayoutParams(IP_TextParams); 
	    IP_Text.setText(IP);
	    linear.addView(IP_Text);
	    
	    TextView MAC_Text = new TextView(this);
	    MAC_Text.setBackgroundColor(Color.WHITE);
	    MAC_Text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
	    MAC_Text.setTextSize(14);
	    MAC_Text.setPadding(0, 0, 10, 0);
	    MAC_Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	    LinearLayout.LayoutParams MAC_TextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
	    MAC_Text.setLayoutParams(MAC_TextParams); 
	    MAC_Text.setText(MAC);
	    linear.addView(MAC_Text);
	    
	    IP_Text.setTextColor(Color.BLACK);
	    MAC_Text.setTextColor(Color.BLACK);
	    
	    arpEntries.addView(linear);
    }
    
}
