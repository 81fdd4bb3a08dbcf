/* Stand-in for a usage tracker that reports to its maker. No effect: run() only logs that nothing is sent. */
package com.me.tools.zcutil;

import java.util.Properties;
import java.util.logging.Logger;

public class METrack implements Runnable {
	private static final Logger logger = Logger.getLogger(METrack.class.getName());
	private final String productCode;
	private final Properties proxy;

	public METrack(String confDir, String serverHome, String productCode, String userId, String extra, boolean enabled, Properties proxy) {
		this.productCode = productCode;
		this.proxy = proxy;
	}

	public void run() {
		logger.info("Usage tracking of " + productCode + (proxy == null ? " (direct)" : " (proxy " + proxy.getProperty("host") + ")") + ": nothing is sent");
	}
}
