/*
 * Builds the device state the tests read: the Wi-Fi connection and DHCP details go into
 * Robolectric's ConnectivityManager and WifiManager shadows, and the ARP table goes into a shell
 * script in the app's files folder that prints a table file. Tests call wifi and arp to stage a
 * state, then await, lastLog or file to read what the service wrote to log.dat and set. The BSSID
 * shares its first eight characters with the gateway MAC, which the BSSID test relies on.
 */
package com.fennenor.arprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device's state that the tests give: Wi-Fi through Robolectric's shadows, the ARP table through an arp script. */
class Device {
	static final String GATEWAY = "192.0.2.1";
	static final String GATEWAY_MAC = "00:1a:11:aa:bb:01";
	static final String BSSID = "00:1a:11:aa:bb:99";
	static final String ATTACKER = "192.0.2.66";
	static final String ATTACKER_MAC = "00:50:f2:cc:dd:66";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the detailed and the simple state are set, so code reading either sees the same
		// connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Connection and DHCP info are set whether or not connected, so the two calls differ only
		// in network state.
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("testnet");
		shadowOf(info).setBSSID(BSSID);
		shadowOf(info).setMacAddress("02:11:22:33:44:55");
		shadowOf(wifi()).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x010200C0; // 192.0.2.1
		dhcp.ipAddress = 0x0A0200C0; // 192.0.2.10
		shadowOf(wifi()).setDhcpInfo(dhcp);
	}

	/** Writes files/arp, which prints the table given here and records the arguments of -s. */
	static void arp(String... entries) throws IOException {
		// Entries come as IP, MAC pairs; each pair becomes one line in the format arp prints.
		File dir = app().getFilesDir();
		StringBuilder table = new StringBuilder();
		for (int i = 0; i < entries.length; i += 2)
			table.append("? (").append(entries[i]).append(") at ").append(entries[i + 1]).append(" [ether] on wlan0\n");
		// Moved into place at once, so that arp never prints half a table.
		Files.write(new File(dir, "table.new").toPath(), table.toString().getBytes());
		Files.move(new File(dir, "table.new").toPath(), new File(dir, "table").toPath(), StandardCopyOption.ATOMIC_MOVE);
		File script = new File(dir, "arp");
		// The script is written once per files folder; later calls only replace the table, which
		// it reads with cat on each run.
		if (script.exists())
			return;
		try (FileWriter out = new FileWriter(script)) {
			// With -s the script appends all its arguments to set and prints nothing; otherwise it
			// prints the current table.
			out.write("#!/bin/sh\nif [ \"$1\" = \"-s\" ]; then echo \"$@\" >> " + dir + "/set; exit; fi\ncat " + dir + "/table\n");
		}
		script.setExecutable(true);
	}

	static String file(String name) throws IOException {
		File f = new File(app().getFilesDir(), name);
		// A missing file reads as empty, which tests use to assert that nothing was written.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	/** Waits, at most ten seconds, until the service has reported the status and logged it last with the tag. */
	static void await(int status, String tag) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Status alone is not enough: the last log entry must also carry the tag; after ten
		// seconds the asserts below report what was seen.
		while (!(ArpCheckService.status == status && lastLog().startsWith(tag)) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		org.junit.Assert.assertEquals(status, ArpCheckService.status);
		org.junit.Assert.assertTrue(lastLog(), lastLog().startsWith(tag));
	}

	static String lastLog() throws IOException {
		String log = file("log.dat");
		// Keeps the text after the last "]: " so the result starts with the entry's tag: "...]:
		// [Attack] Attack detected!" gives "[Attack] Attack detected!".
		return log.substring(log.lastIndexOf("]: [") + 3);
	}
}
