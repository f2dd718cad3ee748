/*
 * Tests the Wi-Fi details screen: Main opens it only when Wi-Fi is connected, and it shows the
 * connection, vendor names for the BSSID and the gateway MAC, the device's own addresses and one
 * row per ARP entry. With Device's arp script in place the table is the staged one; without it,
 * the screen writes its bundled arp from two raw parts and lists the host machine's own table.
 */
package com.fennenor.arprotect;

import static com.fennenor.arprotect.Device.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiInfoTest {

	static String text(WifiInfo screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void menuOpensTheScreenOnlyWhenConnected() {
		wifi(false);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(1);
		// Disconnected, the menu starts no activity and shows a dialog instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Wi-Fi is not connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		wifi(true);
		shadowOf(main).clickMenuItem(1);
		assertEquals(WifiInfo.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsTheConnectionVendorsAndTable() throws Exception {
		wifi(true);
		// The attacker entry comes first, and the gateway IP maps to a MAC whose prefix the
		// database lacks.
		arp(ATTACKER, ATTACKER_MAC, GATEWAY, "02:00:5e:00:00:01");
		WifiInfo screen = Robolectric.buildActivity(WifiInfo.class).setup().get();
		assertTrue(text(screen, R.id.SSID_Text).contains("testnet"));
		assertEquals(BSSID, text(screen, R.id.BSSID_Text));
		// The access point MAC is read from the table row for the DHCP gateway IP, not from the
		// BSSID.
		assertEquals("02:00:5e:00:00:01", text(screen, R.id.APMAC_Text));
		assertEquals(GATEWAY, text(screen, R.id.APIP_Text));
		assertEquals("Google, Inc.", text(screen, R.id.BSSID_Vendor_Text));
		// The BSSID prefix is found in the database; the gateway MAC's is not and shows as
		// Unavailable.
		assertEquals("Unavailable", text(screen, R.id.Gateway_Vendor_Text));
		assertEquals("02:11:22:33:44:55", text(screen, R.id.ME_MAC_Text));
		// The device IP comes from the DHCP info Device sets.
		assertEquals("192.0.2.10", text(screen, R.id.ME_IP_Text));
		ViewGroup rows = screen.findViewById(R.id.arpEntries);
		assertEquals(2, rows.getChildCount());
		ViewGroup first = (ViewGroup) rows.getChildAt(0);
		// Rows follow the table's order, IP in the first column and MAC in the second.
		assertEquals(ATTACKER, ((TextView) first.getChildAt(0)).getText().toString());
		assertEquals(ATTACKER_MAC, ((TextView) first.getChildAt(1)).getText().toString());
	}

	@Test
	public void bundledArpIsExtractedAndListsTheDeviceTable() throws Exception {
		wifi(true);
		WifiInfo screen = Robolectric.buildActivity(WifiInfo.class).setup().get();
		File arp = new File(app().getFilesDir(), "arp");
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		// The extracted file must equal arpone followed by arptwo and be executable.
		parts.write(screen.getResources().openRawResource(R.raw.arpone).readAllBytes());
		parts.write(screen.getResources().openRawResource(R.raw.arptwo).readAllBytes());
		assertArrayEquals(parts.toByteArray(), Files.readAllBytes(arp.toPath()));
		assertTrue(arp.canExecute());
		// One row for each complete entry of the machine's own table.
		long entries = Files.readAllLines(Paths.get("/proc/net/arp")).stream().skip(1).filter(l -> !l.contains("00:00:00:00:00:00")).count();
		assertEquals(entries, ((ViewGroup) screen.findViewById(R.id.arpEntries)).getChildCount());
	}
}
