/*
 * Tests SSLUtil against a database cleared before each test, in three groups. The first group
 * covers the settings SSLUtil keeps as named rows in PKI_PropertyList: the new-serial rule, the
 * fingerprint hash type, expiry notification for previous versions and auto-renewal exclusion,
 * checked globally and per organization in MSP mode. The second covers the thread that recomputes
 * fingerprints and writes an audit row. The third covers lookups of existing certificates,
 * wildcard mappings, resource rows and host addresses. Certificates come from addCert, which
 * builds one from the test-cert.pem resource. Every test starts in KMP mode with no organization
 * set, because tearDown resets the static flags and the thread's client settings.
 */
package com.calvodex.pki.ssl;

import static com.calvodex.pki.TestServer.insert;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.pki.db.adapter.PKIPGSQLGenerator;
import com.calvodex.pki.TestServer;
import com.calvodex.pki.ssl.impl.ExistingSSL;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIPropertyProductSpecificVariables;
import com.calvodex.pki.util.PKIServerUtil;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SSLUtilTest {
	/**
	 * Every table a test writes to must be listed here, or rows carry over between tests and the
	 * single-row counts in countRows break.
	 */
	static final String[] TABLES = { "PKI_PropertyList", "Organization", "Resources", "PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", "PKI_SSLIssuerDetails", "PKI_SSLCertVersion", "PKI_ResourceToVersionMapping", "PKI_SSLWildcardMapping", "PKI_Audit", "PKI_JenkinsOperations" };
	Persistence persistence;

	@BeforeEach
	void setUp() throws Exception {
		TestServer.clear(TABLES);
		persistence = PKILookupUtil.getPersistence();
		// The flags are static, so each test sets them from scratch; twoOrganizationsInMSP turns
		// KMP off again.
		PKIClientUtil.isKMP = true;
	}

	@AfterEach
	void tearDown() {
		// Undoes the static mode flags and the thread-bound organization, so MSP mode does not
		// leak into a later test on the same JVM.
		PKIClientUtil.isKMP = false;
		MSPUtil.isMSPEnabled = false;
		PMPThreadLocal.clearClientThreadSettings();
	}

	static byte[] certDer() throws Exception {
		// The DER bytes are stored encrypted by addCert and also fed to sha1Hex and sha256Hex in
		// assertions, so both sides hash the same certificate.
		X509Certificate[] certs = PKIClientUtil.getInstance().getCertificate(SSLUtilTest.class.getResourceAsStream("/test-cert.pem"));
		return certs[0].getEncoded();
	}

	/** Stores a certificate as the inventory does: resource, core, details, issuer and one version. */
	Long addCert(String host, String fingerprint) throws Exception {
		// The ids chain: RESOURCEID goes into the core row, and its SSL_RESOURCEID keys the
		// details, issuer and version-mapping rows.
		Object resourceId = insert("Resources", "RESOURCENAME", host, "IPADDRESS", "127.0.0.1").get("RESOURCEID");
		Long certId = (Long) insert("PKI_SSLCoreCertData", "RESOURCEID", resourceId, "COMMON_NAME", host).get("SSL_RESOURCEID");
		Object versionId = insert("PKI_SSLCertVersion", "SERIALNUMBER", "01").get("VERSION_ID");
		// The fingerprint is stored as given, so a test can tell a stored value such as "old" from
		// one computed from CURRENT_CERTIFICATE.
		insert("PKI_SSLCertificateDetails", "SSL_RESOURCEID", certId, "KEY_STRENGTH", 1024, "FINGERPRINT", fingerprint, "EMAIL", "ops@" + host, "CURRENT_CERTIFICATE", PKIServerUtil.encryptBytes(certDer()));
		insert("PKI_SSLIssuerDetails", "SSL_RESOURCEID", certId, "ISSUER_NAME", "CN=test.local");
		insert("PKI_ResourceToVersionMapping", "SSL_RESOURCEID", certId, "VERSION_ID", versionId);
		return certId;
	}

	/** MSP mode with organization 1 owning ids 1-1000 and organization 2 ids 1001-2000. */
	void twoOrganizationsInMSP() throws Exception {
		PKIClientUtil.isKMP = false;
		MSPUtil.isMSPEnabled = true;
		// The per-organization reads in the MSP test rely on these ranges: a row written while
		// organization 1 is set is not seen by organization 2.
		insert("Organization", "ORG_ID", 1L, "FIRST_ID", 1L, "LAST_ID", 1000L);
		insert("Organization", "ORG_ID", 2L, "FIRST_ID", 1001L, "LAST_ID", 2000L);
	}

	@Test
	void encryptionStringWrapsOnlyEncryptedColumns() throws Exception {
		TestServer.home();
		PKIPGSQLGenerator generator = new PKIPGSQLGenerator();
		// The expected strings embed the same configured key that the generator reads.
		String key = com.adventnet.persistence.PersistenceInitializer.getConfigurationValue("db.encryption.key");
		// KEYSTORE_PASS is wrapped as text, CURRENT_CERTIFICATE uses the bytea variant with the
		// placeholder cast to BYTEA, and EMAIL comes back unchanged.
		assertEquals("pgp_sym_encrypt('x','" + key + "','s2k-mode=1, cipher-algo=aes256')", generator.getDBSpecificEncryptionString(new Column("PKI_SSLCertificateDetails", "KEYSTORE_PASS"), "'x'"));
		assertEquals("pgp_sym_encrypt_bytea(?::BYTEA,'" + key + "','s2k-mode=1, cipher-algo=aes256')", generator.getDBSpecificEncryptionString(new Column("PKI_SSLCertificateDetails", "CURRENT_CERTIFICATE"), "?"));
		assertEquals("'plain'", generator.getDBSpecificEncryptionString(new Column("PKI_SSLCertificateDetails", "EMAIL"), "'plain'"));
	}

	/** First, so that the static setters run before any SSLUtil instance exists. */
	@Test
	@Order(1)
	void newCertIfNewSerialIsStoredAndReadBackGlobally() throws Exception {
		// The setter returns true on success and also updates the shared product-variables
		// instance. Setting false and then true still leaves one row, so a second set updates the
		// row rather than adding one.
		assertTrue(SSLUtil.getIsNewCertIfNewSerialNo(), "no stored row means true");
		assertTrue(SSLUtil.setIsNewCertIfNewSerialNo(false));
		assertFalse(SSLUtil.getIsNewCertIfNewSerialNo());
		assertFalse(PKIPropertyProductSpecificVariables.getInstance().getIsNewCertIfNewSerialNo());
		assertTrue(SSLUtil.setIsNewCertIfNewSerialNo(true));
		assertTrue(SSLUtil.getIsNewCertIfNewSerialNo());
		assertEquals(1, countRows("NewCertificateIfNewSerialNo"));
	}

	@Test
	void fingerprintShaTypeIsStoredAndReadBack() throws Exception {
		HashMap value = SSLUtil.getFingerprintShaType();
		assertEquals(true, value.get("isSha1"));
		assertEquals(false, value.get("isFingerprintUpdatedGlobally"));
		// The value has the form type::flag: "sha256::true" reads back as isSha1 false and
		// isFingerprintUpdatedGlobally true.
		assertTrue(SSLUtil.setFingerprintShaType("sha256::true", false));
		value = SSLUtil.getFingerprintShaType();
		assertEquals(false, value.get("isSha1"));
		assertEquals(true, value.get("isFingerprintUpdatedGlobally"));
		assertFalse(PKIPropertyProductSpecificVariables.getInstance().getisFingerPrintSha1());
		// A stored value without "::" gives the defaults.
		assertTrue(SSLUtil.setFingerprintShaType("sha256", false));
		value = SSLUtil.getFingerprintShaType();
		assertEquals(true, value.get("isSha1"));
		assertEquals(false, value.get("isFingerprintUpdatedGlobally"));
		assertEquals(1, countRows("Finerprint_Sha_Type"));
		// Puts sha1 back in the stored row and in the product-variables instance checked above,
		// for the tests that follow.
		SSLUtil.setFingerprintShaType("sha1::false", true);
	}

	@Test
	void eachOrganizationSetsAndReadsItsOwnSettingsInMSP() throws Exception {
		twoOrganizationsInMSP();
		PMPThreadLocal.setOrganization("1");
		assertTrue(SSLUtil.setIsNewCertIfNewSerialNo(false));
		assertTrue(SSLUtil.setFingerprintShaType("sha256::true", false));
		SSLUtil.setExpiryNotifyForPrevVersion(false);
		SSLUtil.setExcludeAutoRenewalCertForNotification(true);
		PMPThreadLocal.setOrganization("2");
		// Organization 2 gets an empty map here, not the defaults that a fully empty table gives,
		// because a row exists outside its range.
		assertTrue(SSLUtil.getFingerprintShaType().isEmpty(), "no row in this organization's range yet");
		assertTrue(SSLUtil.setIsNewCertIfNewSerialNo(true));
		assertTrue(SSLUtil.setFingerprintShaType("sha1::false", true));
		SSLUtil.setExpiryNotifyForPrevVersion(true);
		SSLUtil.setExcludeAutoRenewalCertForNotification(false);
		assertTrue(SSLUtil.getIsNewCertIfNewSerialNo());
		assertEquals(true, SSLUtil.getFingerprintShaType().get("isSha1"));
		assertTrue(SSLUtil.getExpiryNotifyForPrevVersion());
		assertFalse(excludeAutoRenewal());
		PMPThreadLocal.setOrganization("1");
		assertFalse(SSLUtil.getIsNewCertIfNewSerialNo());
		assertEquals(false, SSLUtil.getFingerprintShaType().get("isSha1"));
		assertFalse(PKIPropertyProductSpecificVariables.getInstance().getisFingerPrintSha1());
		assertFalse(SSLUtil.getExpiryNotifyForPrevVersion());
		assertTrue(excludeAutoRenewal());
		// An organization with no id range falls back to the default.
		PMPThreadLocal.setOrganization("3");
		assertTrue(SSLUtil.getIsNewCertIfNewSerialNo());
	}

	boolean excludeAutoRenewal() throws Exception {
		// Reads the stored row directly, because the test uses no getter for this setting.
		DataObject dobj = persistence.get("PKI_PropertyList", new Criteria(new Column("PKI_PropertyList", "PROPERTY_NAME"), "Exclude_Auto_Renewal", 0));
		return Boolean.parseBoolean((String) dobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE"));
	}

	@Test
	void expiryNotificationAndExcludeAutoRenewalAreStored() throws Exception {
		assertTrue(SSLUtil.getExpiryNotifyForPrevVersion(), "no stored row means true");
		SSLUtil.setExpiryNotifyForPrevVersion(false);
		assertFalse(SSLUtil.getExpiryNotifyForPrevVersion());
		assertFalse(PKIPropertyProductSpecificVariables.getInstance().getisToSendExpiryNotificationForPrevVersionType());
		SSLUtil.setExpiryNotifyForPrevVersion(true);
		assertTrue(SSLUtil.getExpiryNotifyForPrevVersion());

		// Two sets of one setting leave a single row that holds the last value.
		SSLUtil.setExcludeAutoRenewalCertForNotification(true);
		SSLUtil.setExcludeAutoRenewalCertForNotification(false);
		assertEquals(1, countRows("Exclude_Auto_Renewal"));
		assertFalse(excludeAutoRenewal());
	}

	@Test
	void fingerprintThreadRecomputesEveryCertificateAndAudits() throws Exception {
		// run() is called directly, so the work and its audit row finish on the test thread before
		// the assertion. With no certificate stored, the thread audits the noCertificate failure.
		new SSLUtil.UpdateShaFingerprintOfTheCertificateThread("admin", "sha256").run();
		assertEquals("pki.audit.thumprint.updated.globally.failure.noCertificate", lastAuditReason());

		Long first = addCert("one.local", "old");
		Long second = addCert("two.local", "old");
		new SSLUtil.UpdateShaFingerprintOfTheCertificateThread("admin", "sha256").run();
		// Both certificates share one DER, so each "old" value must be replaced by the same
		// lowercase sha256 hex.
		String sha256 = DigestUtils.sha256Hex(certDer());
		for (Long id : new Long[] { first, second }) {
			assertEquals(sha256, persistence.get("PKI_SSLCertificateDetails", new Criteria(new Column("PKI_SSLCertificateDetails", "SSL_RESOURCEID"), id, 0)).getFirstValue("PKI_SSLCertificateDetails", "FINGERPRINT"));
		}
		assertEquals("pki.audit.thumnbprint.updated.globally.success", lastAuditReason());
	}

	@Test
	void sha1FingerprintInBothModes() throws Exception {
		Long certId = addCert("one.local", "stored-sha1");
		SSLUtil.setFingerprintShaType("sha1::false", true);
		// In sha1 mode the stored fingerprint is returned as it is; in sha256 mode the SHA-1 is
		// computed from the stored certificate.
		assertEquals("stored-sha1", SSLUtil.getInstance().getSha1FingerPrint(certId));
		SSLUtil.setFingerprintShaType("sha256::false", false);
		assertEquals(DigestUtils.sha1Hex(certDer()), SSLUtil.getInstance().getSha1FingerPrint(certId));
		// An id with no stored certificate gives null rather than an exception.
		assertNull(SSLUtil.getInstance().getSha1FingerPrint(-1L));
		// Restores the sha1 setting for later tests.
		SSLUtil.setFingerprintShaType("sha1::false", true);
	}

	@Test
	void existingSSLsAreTakenFromTheRenewalQuery() throws Exception {
		Long first = addCert("one.local", "f1");
		Long second = addCert("two.local", "f2");
		// The result is keyed by certificate id, and each entry joins resource, details and issuer
		// fields.
		HashMap<Long, ExistingSSL> map = SSLUtil.getInstance().getExistingSSLs(new String[] { first.toString(), second.toString() });
		assertEquals(2, map.size());
		assertEquals("one.local", map.get(first).resourceName);
		assertEquals("ops@two.local", map.get(second).email);
		assertEquals("CN=test.local", map.get(second).issuerName);
		Object renewed = insert("PKI_SSLCertVersion", "SERIALNUMBER", "02").get("VERSION_ID");
		// Maps a second version with serial "02" to the same certificate; the lookup must then
		// report this newer VERSION_ID.
		insert("PKI_ResourceToVersionMapping", "SSL_RESOURCEID", second, "VERSION_ID", renewed);
		assertEquals(renewed, SSLUtil.getInstance().getExistingSSLs(new String[] { second.toString() }).get(second).versionId, "the newest version");
		// An id that is not stored stops the collection there.
		assertEquals(1, SSLUtil.getInstance().getExistingSSLs(new String[] { first.toString(), "999999" }).size());
	}

	@Test
	void wildcardQueryResourceRowAndHostAddress() throws Exception {
		Long certId = addCert("wild.local", "f");
		insert("PKI_SSLWildcardMapping", "SSL_RESOURCEID", certId, "WILDCARD_DOMAIN", "*.wild.local");
		// The wildcard query joins the mapping to the certificate's version, so one fetch gives
		// both the domain and the serial "01".
		DataObject dobj = persistence.get(SSLUtil.getInstance().getAddWildCardSQ());
		assertEquals("*.wild.local", dobj.getFirstValue("PKI_SSLWildcardMapping", "WILDCARD_DOMAIN"));
		assertEquals("01", dobj.getFirstValue("PKI_SSLCertVersion", "SERIALNUMBER"));

		assertEquals("127.0.0.1", SSLUtil.getInstance().getResourceRow("wild.local").get("IPADDRESS"));
		// An unknown resource name gives null.
		assertNull(SSLUtil.getInstance().getResourceRow("missing.local"));
		// localhost resolves through the machine's resolver; the unresolvable "[bad" is returned
		// unchanged.
		assertEquals("127.0.0.1", SSLUtil.getHostAddress("localhost"));
		assertEquals("[bad", SSLUtil.getHostAddress("[bad"));
	}

	@Test
	void jenkinsFlagFollowsStoredOperations() throws Exception {
		// Two fresh instances, one before the insert and one after: false while the operations
		// table is empty, true once one row exists.
		assertFalse(new PKIPropertyProductSpecificVariables().getisJenkinsPluginFeatureAdded());
		insert("PKI_JenkinsOperations", "USER_NAME", "admin", "OPERATION", "deploy");
		assertTrue(new PKIPropertyProductSpecificVariables().getisJenkinsPluginFeatureAdded());
	}

	/**
	 * Counts the rows of one property name; the tests use it to prove that repeated setters update
	 * in place.
	 */
	int countRows(String propertyName) throws Exception {
		DataObject dobj = persistence.get("PKI_PropertyList", new Criteria(new Column("PKI_PropertyList", "PROPERTY_NAME"), propertyName, 0));
		int count = 0;
		for (java.util.Iterator it = dobj.getRows("PKI_PropertyList"); it.hasNext(); it.next()) {
			count++;
		}
		return count;
	}

	/**
	 * Returns the REASON of the row the iterator yields last, or null when there is no audit row.
	 */
	String lastAuditReason() throws Exception {
		DataObject dobj = persistence.get("PKI_Audit", null);
		String reason = null;
		for (java.util.Iterator it = dobj.getRows("PKI_Audit"); it.hasNext();) {
			reason = (String) ((Row) it.next()).get("REASON");
		}
		return reason;
	}
}
