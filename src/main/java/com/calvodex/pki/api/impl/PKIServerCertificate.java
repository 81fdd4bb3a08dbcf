package com.calvodex.pki.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.discovery.SSLDiscovery;
import com.calvodex.pki.ssl.SSLUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIPropertyProductSpecificVariables;
import com.calvodex.pki.util.PKIServerUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

public class PKIServerCertificate {
	private static PKIServerCertificate inst = null;
	private static Logger logger = Logger.getLogger(PKIServerCertificate.class.getName());

	public static PKIServerCertificate getInstance() {
		if (inst == null) {
			inst = new PKIServerCertificate();
		}
		return inst;
	}

	/**
	 * The certificate of conf/server.keystore; throws when the keystore can't be read or holds no certificate.
	 */
	public X509Certificate getServerCertificate() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12"); //NO I18N
		try (InputStream in = new FileInputStream(PKIServerUtil.server_home + PKIServerUtil.FS + "conf" + PKIServerUtil.FS + "server.keystore")) { //NO I18N
			ks.load(in, PersistenceInitializer.getConfigurationValue("keystore.password").toCharArray()); //NO I18N
		}
		X509Certificate cert = null;
		for (String alias : Collections.list(ks.aliases())) {
			Certificate c = ks.getCertificate(alias);
			if (cert == null && c instanceof X509Certificate) {
				cert = (X509Certificate) c;
			}
		}
		if (cert == null) {
			throw new Exception("No certificate in the server keystore");
		}
		return cert;
	}

	/**
	 * Adds the certificate of conf/server.keystore to the inventory unless a stored certificate has its
	 * fingerprint.
	 */
	public void addServerCertificateFromKeystore() throws Exception {
		X509Certificate cert = getServerCertificate();
		byte[] der = cert.getEncoded();
		String fingerprint = PKIPropertyProductSpecificVariables.getInstance().getisFingerPrintSha1() ? DigestUtils.sha1Hex(der) : DigestUtils.sha256Hex(der);
		Persistence persistence = PKILookupUtil.getPersistence();
		if (!persistence.get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "FINGERPRINT"), fingerprint, QueryConstants.EQUAL)).isEmpty()) { //NO I18N
			logger.log(Level.INFO, "Server certificate already in the inventory"); //NO I18N
			return;
		}
		String host = ClientUtil.getServerName();
		Row resource = SSLUtil.getInstance().getResourceRow(host);
		if (resource == null) {
			resource = new Row("Resources"); //NO I18N
			resource.set("RESOURCENAME", host); //NO I18N
			resource.set("IPADDRESS", SSLUtil.getHostAddress(host)); //NO I18N
			add(persistence, resource);
		}
		Row core = new Row("PKI_SSLCoreCertData"); //NO I18N
		core.set("RESOURCEID", resource.get("RESOURCEID")); //NO I18N
		core.set("COMMON_NAME", SSLDiscovery.getInstance().getCommonName(cert.getSubjectX500Principal().getName())); //NO I18N
		add(persistence, core);
		Object certId = core.get("SSL_RESOURCEID"); //NO I18N
		PublicKey key = cert.getPublicKey();
		Row details = new Row("PKI_SSLCertificateDetails"); //NO I18N
		details.set("SSL_RESOURCEID", certId); //NO I18N
		details.set("KEY_STRENGTH", key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus().bitLength() : key instanceof ECPublicKey ? ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() : null); //NO I18N
		details.set("KEYALGORITHM", key.getAlgorithm()); //NO I18N
		details.set("FROM_DATE", new Timestamp(cert.getNotBefore().getTime())); //NO I18N
		details.set("EXPIRY_DATE", new Timestamp(cert.getNotAfter().getTime())); //NO I18N
		details.set("SIGNATURE_ALGORITHM", cert.getSigAlgName()); //NO I18N
		details.set("SERIALNUMBER", cert.getSerialNumber().toString(16)); //NO I18N
		details.set("FINGERPRINT", fingerprint); //NO I18N
		details.set("CURRENT_CERTIFICATE", PKIServerUtil.encryptBytes(der)); //NO I18N
		String issuer = cert.getIssuerX500Principal().getName();
		Row issuerRow = new Row("PKI_SSLIssuerDetails"); //NO I18N
		issuerRow.set("SSL_RESOURCEID", certId); //NO I18N
		issuerRow.set("ISSUER_NAME", issuer); //NO I18N
		Row version = new Row("PKI_SSLCertVersion"); //NO I18N
		version.set("SERIALNUMBER", details.get("SERIALNUMBER")); //NO I18N
		version.set("ISSUER_NAME", issuer); //NO I18N
		add(persistence, details, issuerRow, version);
		Row mapping = new Row("PKI_ResourceToVersionMapping"); //NO I18N
		mapping.set("SSL_RESOURCEID", certId); //NO I18N
		mapping.set("VERSION_ID", version.get("VERSION_ID")); //NO I18N
		add(persistence, mapping);
		logger.log(Level.INFO, "Server certificate added to the inventory: " + certId); //NO I18N
	}

	/** Inserts the rows; each gets its generated key. */
	private void add(Persistence persistence, Row... rows) throws Exception {
		WritableDataObject dobj = new WritableDataObject();
		for (Row row : rows) {
			dobj.addRow(row);
		}
		persistence.add(dobj);
	}
}
