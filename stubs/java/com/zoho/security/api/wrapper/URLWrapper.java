/* Stand-in for the host's URL guard: refuses a URL that isn't http(s) or whose host is on this machine or a local network. */
package com.zoho.security.api.wrapper;

import java.net.InetAddress;
import java.net.URL;

public class URLWrapper {
	private final String url;

	public URLWrapper(String url) throws Exception {
		URL parsed = new URL(url);
		if (!"http".equalsIgnoreCase(parsed.getProtocol()) && !"https".equalsIgnoreCase(parsed.getProtocol())) {
			throw new SecurityException("Protocol not allowed: " + parsed.getProtocol());
		}
		for (InetAddress address : InetAddress.getAllByName(parsed.getHost())) {
			if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isAnyLocalAddress()) {
				throw new SecurityException("Local address not allowed: " + address);
			}
		}
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
