/*
 * Reads the certificate id that a version id is mapped to in PKI_ResourceToVersionMapping, through
 * one shared instance built on first use.
 */
package com.calvodex.pki.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.pki.util.PKILookupUtil;

public class SSLCertificatesApi {
	private static SSLCertificatesApi inst = null;

	public static SSLCertificatesApi getInstance() {
		if (inst == null) {
			inst = new SSLCertificatesApi();
		}
		return inst;
	}

	/**
	 * The certificate (SSL_RESOURCEID) that the version is mapped to.
	 */
	public long getCertificateIdVersionNumber(String versionId) throws Exception {
		Criteria criteria = new Criteria(new Column("PKI_ResourceToVersionMapping", "VERSION_ID"), versionId, QueryConstants.EQUAL); //NO I18N
		// Takes the first matching row's SSL_RESOURCEID and widens it to long through Number; if
		// that value comes back null, the unboxing throws.
		return ((Number) PKILookupUtil.getPersistence().get("PKI_ResourceToVersionMapping", criteria).getFirstValue("PKI_ResourceToVersionMapping", "SSL_RESOURCEID")).longValue(); //NO I18N
	}
}
