/* Stand-in for the integrated host's encryption API. No effect: it has nothing to initialize here. */
package com.adventnet.passtrix.ed;

public class PMPAPI {
	public static void initializePMPED() {
	}
}
