/* Stand-in for the integrated host's high-availability helpers. No effect: there is no HA setup here. */
package com.adventnet.passtrix.utils;

public class HAUtils {
	public static void updatePMPArchitecture() {
	}
}
