/*
 * Drives the ARP check service under Robolectric against a staged device: each test sets Wi-Fi
 * state, preferences and the ARP table through Device, creates the service, then polls with await
 * until the service's static status and the tag of the last log.dat entry match. The service's
 * static fields (status, attackCounter, SPMac, SPIp and the parsed settings) are shared with the
 * tests, so setUp resets attackCounter and tearDown destroys whatever service a test started.
 * Attacks are staged by rewriting the table the arp script prints while the service keeps running
 * its checks.
 */
package com.fennenor.arprotect;

import static com.fennenor.arprotect.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * RootTools can be shadowed only because its package is listed as instrumented; the shadow lets
 * each test decide whether root access is granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRootTools.class, instrumentedPackages = "com.stericson.RootTools")
public class ArpCheckServiceTest {
	/**
	 * Set by start; stays null in a test that never starts the service, which tearDown checks for.
	 */
	ServiceController<ArpCheckService> service;

	@Before
	public void setUp() throws Exception {
		// attackCounter is static and keeps its value from an earlier test, so it is zeroed here;
		// the protected test expects exactly 3.
		ArpCheckService.attackCounter = 0;
		// A small interval keeps checks frequent enough to finish within await's ten-second limit;
		// the preference is a string that the service parses into delay, as the last test shows.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("update_interval", "20").commit();
		wifi(true);
		// Each test begins with a table holding only the gateway and its own MAC.
		arp(GATEWAY, GATEWAY_MAC);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	void start() {
		service = Robolectric.buildService(ArpCheckService.class).create();
	}

	void attack() throws Exception {
		// The gateway IP now answers with the attacker MAC, and a second entry maps the attacker's
		// own IP to that MAC, which is where the service finds SPIp.
		arp(GATEWAY, ATTACKER_MAC, ATTACKER, ATTACKER_MAC);
	}

	Notification notification() {
		// Id 1 is the notification the tests read; its icon and defaults change with the reported
		// state.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void protectedAfterFourMatchingChecks() throws Exception {
		start();
		await(1, "[Protected]");
		// The test name counts four matching checks; the counter the service leaves when it
		// reaches Protected is 3.
		assertEquals(3, ArpCheckService.attackCounter);
		assertTrue(file("log.dat").contains("[Protected] Protection enabled;"));
		assertEquals(R.drawable.arprotect_mini, notification().icon);
	}

	@Test
	public void attackIsShownLoggedAndRecovered() throws Exception {
		// Main is built before the service so its views can be checked; idling the main looper
		// delivers the service's updates to them.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		start();
		await(1, "[Protected]");
		attack();
		await(2, "[Attack]");
		assertEquals(ATTACKER_MAC, ArpCheckService.SPMac);
		assertEquals(ATTACKER, ArpCheckService.SPIp);
		String log = file("log.dat");
		// Checks the whole multi-line entry, including the vendor looked up from the attacker
		// MAC's prefix and the closing ';'.
		assertTrue(log, log.contains("[Attack] Attack detected!\n- Original MAC: " + GATEWAY_MAC + "\n- Attacker MAC: " + ATTACKER_MAC
				+ "\n- Original IP: " + GATEWAY + "\n- Attacker IP: " + ATTACKER + "\n- Attacker vendor: MICROSOFT CORP.;"));
		assertEquals(R.drawable.unprotected_mini, notification().icon);
		// Only the attack notification adds sound and vibration.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification().defaults);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Under attack!", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
		assertEquals("Attacker MAC:\n" + ATTACKER_MAC + " (MICROSOFT CORP.)\nAttacker IP:\n" + ATTACKER,
				((TextView) main.findViewById(R.id.attackerData)).getText().toString());

		// Restoring the gateway's MAC must bring status back to 1, clear SPMac to empty and turn
		// the screen back to Protected.
		arp(GATEWAY, GATEWAY_MAC);
		await(1, "[Protected]");
		assertEquals("", ArpCheckService.SPMac);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Protected", ((TextView) main.findViewById(R.id.statusText)).getText().toString());
	}

	@Test
	public void attackWithNoOtherEntryIsAFalsePositive() throws Exception {
		start();
		await(1, "[Protected]");
		// The gateway has the attacker MAC but no other entry shares it, so no attacker IP can be
		// found and SPIp holds the false-positive text.
		arp(GATEWAY, ATTACKER_MAC);
		await(2, "[Attack]");
		assertEquals("Not found (possible false positive)", ArpCheckService.SPIp);
	}

	@Test
	public void noConnection() throws Exception {
		// With Wi-Fi disconnected the service reports status 3 and logs the No connected entry.
		wifi(false);
		start();
		await(3, "[No connected]");
		assertTrue(file("log.dat").contains("[No connected] No connection established;"));
		assertEquals(R.drawable.disconnected_mini, notification().icon);
	}

	@Test
	public void noGatewayEntryIsNoConnectionUntilItAppears() throws Exception {
		// The table has an entry, but none for the gateway IP, which counts as no connection until
		// the gateway row appears.
		arp(ATTACKER, ATTACKER_MAC);
		start();
		await(3, "[No connected]");
		arp(GATEWAY, GATEWAY_MAC);
		await(1, "[Protected]");
	}

	@Test
	public void bssidModeComparesTheFirstCharactersWithTheBssid() throws Exception {
		// With useBSSID and a depth of 8, the first 8 characters of the gateway MAC are compared
		// with the BSSID. BSSID 00:1a:11:aa:bb:99 and 00:1a:11:ee:ee:ee share "00:1a:11", so
		// status stays 1; 00:1a:12:aa:bb:01 differs at the eighth character, so an attack is
		// reported.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useBSSID", true).putString("scan_deep", "8").commit();
		start();
		await(1, "[Protected]");
		arp(GATEWAY, "00:1a:11:ee:ee:ee");
		// Nothing new appears to await here, so a fixed wait lets some checks run before status is
		// asserted still at 1.
		Thread.sleep(200);
		assertEquals(1, ArpCheckService.status);
		arp(GATEWAY, "00:1a:12:aa:bb:01");
		await(2, "[Attack]");
	}

	@Test
	public void counterWithRootPinsTheGateway() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("counter", true).commit();
		// With root granted, countering runs arp -s, and the arp script appends its arguments to
		// files/set.
		ShadowRootTools.accessGiven = true;
		start();
		await(1, "[Protected]");
		attack();
		await(4, "[Counter]");
		// Exactly one -s line: the gateway was pinned once, with its original MAC.
		assertEquals("-s " + GATEWAY + " " + GATEWAY_MAC + "\n", file("set"));
		assertTrue(file("log.dat").contains("[Counter] Attack countered! (ROOT)"));
		assertEquals(R.drawable.counter_attack_mini, notification().icon);
	}

	@Test
	public void aFailedPinStaysUnderAttack() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("counter", true).commit();
		ShadowRootTools.accessGiven = true;
		// arp -s fails: it can't write the file that records it.
		new File(app().getFilesDir(), "set").mkdir();
		start();
		await(1, "[Protected]");
		attack();
		await(2, "[Attack]");
		Thread.sleep(200);
		// After the failed pin, status must remain 2 and no Counter entry may be logged.
		assertEquals(2, ArpCheckService.status);
		assertFalse(file("log.dat").contains("[Counter]"));
	}

	@Test
	public void counterWithoutRootLeavesTheNetwork() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("counter", true).commit();
		ShadowRootTools.accessGiven = false;
		start();
		await(1, "[Protected]");
		attack();
		// Countering without root turns Wi-Fi off, so the loop polls isWifiEnabled for up to ten
		// seconds instead of using await.
		long end = System.currentTimeMillis() + 10000;
		while (wifi().isWifiEnabled() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(wifi().isWifiEnabled());
		assertTrue(file("log.dat").contains("[Counter] Attack countered! (Non ROOT)"));
		// No arp -s ran, so files/set was never written and file returns empty.
		assertEquals("", file("set"));
	}

	@Test
	public void changedSettingsReachTheRunningService() throws Exception {
		start();
		// The settings are changed after start, and the assertions run right after commit with no
		// polling, the strings already parsed to ints.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("useBSSID", true).putString("scan_deep", "5")
				.putBoolean("counter", true).putString("update_interval", "1000").commit();
		assertTrue(ArpCheckService.use_bssid);
		assertEquals(5, ArpCheckService.deep);
		assertTrue(ArpCheckService.counter);
		assertEquals(1000, ArpCheckService.delay);
	}
}
