/*
 * Checks the settings screen: Main's menu item 0 opens Preferences, which holds the six keys the
 * service and Main read, and toggling autostart enables or disables the StartAtBoot receiver in
 * the package manager.
 */
package com.fennenor.arprotect;

import static com.fennenor.arprotect.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void configurationOpensTheSixSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(0);
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		// Each key must exist as a preference; a renamed key fails with that key as the message.
		for (String key : new String[] { "update_interval", "counter", "autostart", "autoinit", "useBSSID", "scan_deep" })
			assertNotNull(key, preferences.findPreference(key));
	}

	@Test
	public void autostartEnablesAndDisablesStartAtBoot() {
		// The activity is created before the commits below, which change the component state with
		// no other call from the test.
		Robolectric.buildActivity(Preferences.class).setup();
		ComponentName boot = new ComponentName(app(), StartAtBoot.class);
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("autostart", true).commit();
		// Turning autostart on sets the receiver explicitly enabled, and turning it off sets it
		// explicitly disabled, not back to the default.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager().getComponentEnabledSetting(boot));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("autostart", false).commit();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(boot));
	}
}
