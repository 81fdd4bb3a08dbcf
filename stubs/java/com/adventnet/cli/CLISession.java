/* Stand-in for the host's command line session. No effect: its debug mode is never set here. */
package com.adventnet.cli;

public class CLISession {
	public static boolean isSetDebug() {
		return false;
	}
}
