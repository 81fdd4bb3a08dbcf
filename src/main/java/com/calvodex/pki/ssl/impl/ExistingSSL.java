/*
 * Builds one certificate's snapshot from a DataObject that already holds the joined rows: the core
 * row links the certificate to its resource, the detail and issuer rows are found by the
 * certificate id, and the version mapping rows supply the newest version. Nothing is queried here,
 * so the caller's query decides which tables are present.
 */
package com.calvodex.pki.ssl.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Date;
import java.util.Iterator;

/**
 * The values of one stored certificate, taken out of the renewal query's DataObject
 * (SSLUtil.getSQForCertRenewal).
 */
public class ExistingSSL {
	public Long certId;
	public String resourceName;
	public String ipAddress;
	public Object keyStrength;
	public String keyAlgorithm;
	public String signatureAlgorithm;
	public Date fromDate;
	public Date expiryDate;
	public String keystoreType;
	public String keystorePass;
	public Object keystoreContent;
	public Object currentCertificate;
	public String email;
	public String issuerName;
	public Long versionId;

	/**
	 * Throws when the DataObject has no RESOURCEID for certId in the core table, since every
	 * resource lookup below needs it.
	 */
	public ExistingSSL(DataObject dobj, Long certId) throws Exception {
		this.certId = certId;
		Criteria certCriteria = new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL);
		Object resourceId = dobj.getValue("PKI_SSLCoreCertData", "RESOURCEID", certCriteria);
		if (resourceId == null) {
			throw new Exception("Certificate " + certId + " is not in the data object");
		}
		// Resource name and address are found through RESOURCEID, not through the certificate id.
		Criteria resCriteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		resourceName = (String) dobj.getValue("Resources", "RESOURCENAME", resCriteria);
		ipAddress = (String) dobj.getValue("Resources", "IPADDRESS", resCriteria);

		Criteria detailCriteria = new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL);
		keyStrength = dobj.getValue("PKI_SSLCertificateDetails", "KEY_STRENGTH", detailCriteria);
		keyAlgorithm = (String) dobj.getValue("PKI_SSLCertificateDetails", "KEYALGORITHM", detailCriteria);
		signatureAlgorithm = (String) dobj.getValue("PKI_SSLCertificateDetails", "SIGNATURE_ALGORITHM", detailCriteria);
		fromDate = (Date) dobj.getValue("PKI_SSLCertificateDetails", "FROM_DATE", detailCriteria);
		expiryDate = (Date) dobj.getValue("PKI_SSLCertificateDetails", "EXPIRY_DATE", detailCriteria);
		keystoreType = (String) dobj.getValue("PKI_SSLCertificateDetails", "KEYSTORE_TYPE", detailCriteria);
		keystorePass = (String) dobj.getValue("PKI_SSLCertificateDetails", "KEYSTORE_PASS", detailCriteria);
		// The keystore content and current certificate are kept as returned, without a cast.
		keystoreContent = dobj.getValue("PKI_SSLCertificateDetails", "KEYSTORE_CONTENT", detailCriteria);
		currentCertificate = dobj.getValue("PKI_SSLCertificateDetails", "CURRENT_CERTIFICATE", detailCriteria);
		email = (String) dobj.getValue("PKI_SSLCertificateDetails", "EMAIL", detailCriteria);
		issuerName = (String) dobj.getValue("PKI_SSLIssuerDetails", "ISSUER_NAME", new Criteria(new Column("PKI_SSLIssuerDetails", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL));

		// The newest version is the highest VERSION_ID mapped to this certificate.
		Iterator iter = dobj.getRows("PKI_ResourceToVersionMapping");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			Long rowVersion = (Long) row.get("VERSION_ID");
			// versionId starts null, so the first matching row always sets it; with mapped
			// versions 3, 7 and 5 it ends at 7. Rows of other certificates are skipped, and with
			// no mapping row it stays null.
			if (certId.equals(row.get("SSL_RESOURCEID")) && (versionId == null || rowVersion > versionId)) {
				versionId = rowVersion;
			}
		}
	}
}
