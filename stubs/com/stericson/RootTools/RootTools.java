/*
 * Stand-in for the RootTools library, which no registry here serves: the members the app calls,
 * done through the su binary on the PATH.
 */
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RootTools {

	// Whether an su binary is on the PATH.
	public static boolean isRootAvailable() {
		String path = System.getenv("PATH");
		if (path == null)
			return false;
		for (String dir : path.split(File.pathSeparator)) {
			if (new File(dir, "su").canExecute())
				return true;
		}
		return false;
	}

	// Whether su runs a command as uid 0.
	public static boolean isAccessGiven() {
		try {
			for (String line : sendShell("id")) {
				if (line.contains("uid=0("))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	// Runs the command through su, waits for it and returns its output lines.
	public static List<String> sendShell(String command) throws IOException, InterruptedException, RootToolsException {
		Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null)
			lines.add(line);
		int exit = process.waitFor();
		if (exit != 0)
			throw new RootToolsException("su -c " + command + " exited with " + exit + ": " + lines);
		return lines;
	}
}
