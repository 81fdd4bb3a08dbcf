/* Stand-in for the host framework's console output. */
package com.adventnet.mfw;

public class ConsoleOut {
	public static void println(String message) {
		System.out.println(message);
	}
}
