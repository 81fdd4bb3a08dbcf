/* Stand-in for the host framework's authentication helper: the credential of the request's thread. */
package com.adventnet.authentication.util;

import java.util.List;

public class AuthUtil {
	private static final ThreadLocal<Credential> credential = new ThreadLocal<>();

	public static Credential getUserCredential() {
		return credential.get();
	}

	/** Set by the host's login filter for the thread that serves the request; null clears it. */
	public static void setUserCredential(Credential value) {
		credential.set(value);
	}

	/** A logged-in login: its name and role names. */
	public static class Credential {
		private final String loginName;
		private final List<String> roles;

		public Credential(String loginName, List<String> roles) {
			this.loginName = loginName;
			this.roles = roles;
		}

		public String getLoginName() {
			return loginName;
		}

		public List getRoles() {
			return roles;
		}
	}
}
