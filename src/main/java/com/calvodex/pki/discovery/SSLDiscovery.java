package com.calvodex.pki.discovery;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class SSLDiscovery {
	private static SSLDiscovery inst = null;

	public static SSLDiscovery getInstance() {
		if (inst == null) {
			inst = new SSLDiscovery();
		}
		return inst;
	}

	/**
	 * The CN of an X.500 name (the leftmost when several); null when it has none.
	 */
	public String getCommonName(String dn) throws Exception {
		String cn = null;
		for (Rdn rdn : new LdapName(dn).getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) { //NO I18N
				cn = rdn.getValue().toString();
			}
		}
		return cn;
	}
}
