/*
 * Stand-in for the RootTools library, which no registry here serves: thrown when a command sent
 * through su fails.
 */
package com.stericson.RootTools;

public class RootToolsException extends Exception {

	public RootToolsException(String message) {
		super(message);
	}
}
