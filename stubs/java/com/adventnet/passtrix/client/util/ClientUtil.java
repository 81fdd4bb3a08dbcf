/* Stand-in for the integrated host's client helpers: this machine's host name. checkSSLConfigured has no effect. */
package com.adventnet.passtrix.client.util;

import java.net.InetAddress;

public class ClientUtil {
	public static String getServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			return "localhost";
		}
	}

	/** No effect: no SQL Server connection to check here. */
	public static void checkSSLConfigured() {
	}
}
