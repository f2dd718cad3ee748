package com.fennenor.arprotect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the boot broadcast and starts only the listener service, not the check service.
 */
public class StartAtBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
	
		// Start WifiStatusListener which will take care of starting the arpCheckService if wifi connected
		Intent serviceIntent = new Intent( context, WifiStatusListener.class );
	    context.startService( serviceIntent );
		
	}
	
}
