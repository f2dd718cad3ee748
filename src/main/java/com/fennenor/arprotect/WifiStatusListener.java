package com.fennenor.arprotect;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

public class WifiStatusListener extends Service {
	Intent arpCheckService;
	BroadcastReceiver WifiListener; 
	/**
	 * Set to 1 while this service exists and 0 after onDestroy. It is static, so other classes can
	 * read it.
	 */
	static int activated = 0;

	@Override
	public void onCreate() {
		activated = 1;
		// Set the check service in the not connected state and then check if you are connected to any wifi network
		//(for when your service is started via start boot or manually when not updating)
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// When wifi is neither connected nor connecting, the check service is not started here.
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if ( (wifi != NetworkInfo.State.CONNECTED) && (wifi != NetworkInfo.State.CONNECTING)){
			Main main = new Main();
			main.setLayoutData(3);
		} else {
			// If arpCheckService is not already running, start it
			if( !arpCheckServiceRunning() ) {
				Intent serviceIntent = new Intent( this, ArpCheckService.class );
			    startService( serviceIntent );
			}
		}
		
		// Reused by the receiver and by onDestroy to start and stop the same service.
		arpCheckService = new Intent( this, ArpCheckService.class );
		
		// Start listener for Wifi State changes
		WifiListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				switch (extraWifiState) {
					case WifiManager.WIFI_STATE_DISABLED:
						// Wifi has been disabled
						// If ArpCheckService is not already stopped, stop it.
						if (arpCheckServiceRunning() ) {
							stopService(arpCheckService);
							Main main = new Main();
							main.setLayoutData(3);
						}
						break;
					// Nothing happens until ENABLED arrives. Unknown states fall through with no
					// action.
					case WifiManager.WIFI_STATE_ENABLING:
						// Wifi is being enabled.
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						// Wifi has been enabled.
						// If ArpCheckService is not already running, start it.
						if( !arpCheckServiceRunning() ) {
							startService(arpCheckService);
						}
						break;
				}
			}
		};
		registerReceiver(WifiListener, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}
	
	@Override
	public void onDestroy() {
		activated = 0;
		// Unregistering first stops a late ENABLED broadcast from restarting the check service
		// during shutdown.
		unregisterReceiver(WifiListener);
		stopService(arpCheckService);
		// Asks once more if the check service still appears among the running services. It is not
		// waited for, since its onDestroy runs on this same main thread.
		if(arpCheckServiceRunning()){
			stopService(arpCheckService);
		}
		this.stopSelf();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported
		return null;
	}

	// Check if arpCheckService is running
	private boolean arpCheckServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service. The match is made by class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ( ArpCheckService.class.getName().equals(service.service.getClassName()) ) {
				return true;
			}
		}
		return false;
	}
}
