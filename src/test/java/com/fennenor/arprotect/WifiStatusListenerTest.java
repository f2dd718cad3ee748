/*
 * Tests the listener service that controls ArpCheckService: on create it starts a check only when
 * Wi-Fi is connected, a disabled broadcast stops the check and shows No connection, an enabled
 * broadcast starts it again, and destroy asks it to stop. MainTest.running sets which service the
 * ActivityManager shadow lists as running, and StartAtBoot is checked to start the listener after
 * boot.
 */
package com.fennenor.arprotect;

import static com.fennenor.arprotect.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WifiStatusListenerTest {

	static void broadcast(int state) {
		// The broadcast carries only the state extra; idling the main looper delivers it before
		// the asserts.
		app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsTheCheckWhenConnectedAndFollowsWifiState() {
		wifi(true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Robolectric.buildService(WifiStatusListener.class).create();
		assertEquals(ArpCheckService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// The check is listed as running before the disabled broadcast, which must stop it and set
		// Main's status text.
		MainTest.running(ArpCheckService.class);
		broadcast(WifiManager.WIFI_STATE_DISABLED);
		assertEquals(ArpCheckService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals("No connection", ((TextView) main.findViewById(R.id.statusText)).getText().toString());

		// Now only the listener is listed; the enabled broadcast must start the check again.
		MainTest.running(WifiStatusListener.class);
		broadcast(WifiManager.WIFI_STATE_ENABLED);
		assertEquals(ArpCheckService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void destroyAsksTheCheckToStopWithoutWaitingForIt() throws Exception {
		wifi(true);
		ServiceController<WifiStatusListener> listener = Robolectric.buildService(WifiStatusListener.class).create();
		// Destroy returns without waiting for the check to go; while it stays listed for a second,
		// two stop requests are recorded.
		assertEquals(2, MainTest.stopRequests(ArpCheckService.class, () -> listener.destroy()));
	}

	@Test
	public void startsNoCheckWhenDisconnected() {
		wifi(false);
		Robolectric.buildService(WifiStatusListener.class).create();
		// Disconnected, create starts no service at all.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void bootStartsTheListener() {
		new StartAtBoot().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(WifiStatusListener.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
}
