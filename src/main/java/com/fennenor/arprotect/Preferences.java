/*
 * Settings screen built from the config_defaults XML that also reacts to two preference changes
 * while it is registered as a listener. Turning on "counter" calls RootTools.isRootAvailable.
 * Toggling "autostart" enables or disables the StartAtBoot component.
 */
package com.fennenor.arprotect;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.stericson.RootTools.RootTools;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	Context context;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.config_defaults);
		context = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the screen, and the key is then passed on to the superclass as well.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPress();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onBackPress()
	{
		this.finish();
	}
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key)
	{
		if("counter".equals(key)){
			boolean counter = sharedPreferences.getBoolean(key, false);
			
			if(counter){
				RootTools.isRootAvailable();
			}
		}
		if("autostart".equals(key)){
			boolean autostart = sharedPreferences.getBoolean(key, false);
			// The component state persists across restarts, so a disabled StartAtBoot receiver
			// stays off until autostart is turned on again. DONT_KILL_APP keeps the running
			// process alive through the change.
			int n = autostart ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			ComponentName receiver = new ComponentName(this, StartAtBoot.class);
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(receiver, n, PackageManager.DONT_KILL_APP);
			}
	}
	}
