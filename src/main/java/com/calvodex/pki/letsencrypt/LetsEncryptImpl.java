/*
 * Holds, in one shared instance, the ACME endpoint values and LAN access flag from the last
 * setUrlChanges call. They stay null and false until the first call.
 */
package com.calvodex.pki.letsencrypt;

public class LetsEncryptImpl {
	private static LetsEncryptImpl inst = null;
	public String newAccount = null;
	public String newNonce = null;
	public String newOrder = null;
	public String revokeCert = null;
	public boolean allowLanAccess = false;

	public static LetsEncryptImpl getInstance() {
		if (inst == null) {
			inst = new LetsEncryptImpl();
		}
		return inst;
	}

	/**
	 * Keeps the endpoint names of the ACME server in use for the ACME client.
	 */
	public void setUrlChanges(String newAccount, String newNonce, String newOrder, String revokeCert, boolean allowLanAccess) {
		// Each call overwrites all five values, so a null argument clears an endpoint that was set
		// earlier.
		this.newAccount = newAccount;
		this.newNonce = newNonce;
		this.newOrder = newOrder;
		this.revokeCert = revokeCert;
		this.allowLanAccess = allowLanAccess;
	}
}
