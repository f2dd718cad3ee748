package com.fennenor.arprotect;

import com.stericson.RootTools.RootTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Answers whether root is given as the test says; sendShell stays the real one. */
@Implements(RootTools.class)
public class ShadowRootTools {
	static boolean accessGiven;

	@Implementation
	protected static boolean isAccessGiven() {
		return accessGiven;
	}
}
