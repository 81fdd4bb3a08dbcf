/* Stand-in for the integrated host's request filter: the SSO session id of the request's thread. */
package com.adventnet.passtrix.client;

public class PassTrixFilter {
	public static final ThreadLocal sessionIDSSOFromCookie = new ThreadLocal();
}
