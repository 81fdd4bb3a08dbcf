/*
 * Starts the whole server in-process once for the class via Starter.main on the shared TestServer
 * home. It then sends POST requests over HTTPS with Basic credentials to /api/pki/restapi/ and
 * checks status codes, CSV text and first-page PDF text. Before each test it empties the
 * certificate, schedule, audit and ACME tables, removes every login except admin, deletes the
 * reports folder and forces isKMP true, restoring the previous value afterwards. Test data is
 * written with raw SQL through TestServer.sql, whose return value is the generated key.
 */
package com.calvodex.pki.api;

import static com.calvodex.pki.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mfw.Starter;
import com.adventnet.mfw.WebServer;
import com.calvodex.pki.TestServer;
import com.calvodex.pki.api.impl.AuditAPI;
import com.calvodex.pki.util.PKIClientUtil;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Report export over HTTPS against the server started in-process. */
class ReportExportApiTest {
	static File home;
	/**
	 * Read before Starter.main runs and restored when the class finishes; wasKMP does the same for
	 * each test.
	 */
	static boolean startKMP;
	boolean wasKMP;

	@BeforeAll
	static void startServer() throws Exception {
		home = TestServer.home();
		startKMP = PKIClientUtil.isKMP;
		Starter.main(new String[0]);
	}

	@AfterAll
	static void stopServer() throws Exception {
		WebServer.stop();
		PKIClientUtil.isKMP = startKMP;
	}

	@BeforeEach
	void setUp() throws Exception {
		wasKMP = PKIClientUtil.isKMP;
		PKIClientUtil.isKMP = true;
		TestServer.clear("Resources", "PKI_SSLCoreCertData", "PKI_SSLCertificateDetails", "PKI_SSLIssuerDetails", "PKI_ResourceToVersionMapping", "PKI_ScheduleAudit", "PKI_Audit", "PKI_ACME_SERVER_CERTIFICATE_MAPPPING",
				"PKI_LetsEncryptRequests", "PKI_ACME_SERVER_REQUEST_MAPPPING");
		// Keeps only admin's roles, then only the admin login, so logins from earlier tests cannot
		// authenticate.
		sql("DELETE FROM AaaLoginRole WHERE LOGIN_ID NOT IN (SELECT LOGIN_ID FROM AaaLogin WHERE NAME = 'admin')");
		sql("DELETE FROM AaaLogin WHERE NAME <> 'admin'");
		// With the folder deleted, reportFiles counts only the files written by the current test.
		FileUtils.deleteDirectory(new File(home, "reports"));
	}

	@AfterEach
	void tearDown() {
		PKIClientUtil.isKMP = wasKMP;
	}

	/** A login whose password is its name. */
	static long addLogin(String name, String... roles) throws Exception {
		// The hash is the SHA-256 hex of the name, and open sends "name:name", so each login
		// authenticates with its own name as password. The generated LOGIN_ID is returned.
		long id = sql("INSERT INTO AaaLogin (NAME, PASSWORD_HASH, ACCOUNT_ROLE) VALUES (?, ?, 'User')", name, DigestUtils.sha256Hex(name));
		for (String role : roles) {
			sql("INSERT INTO AaaLoginRole (LOGIN_ID, ROLE_NAME) VALUES (?, ?)", id, role);
		}
		return id;
	}

	/** A stored certificate with one version; returns its SSL_RESOURCEID. */
	static long addCert(String cn, Long owner, long versionId) throws Exception {
		// Builds the chain Resources → PKI_SSLCoreCertData (via RESOURCEID) → details, issuer and
		// version rows keyed by the new SSL_RESOURCEID. A null owner leaves the certificate
		// without an owner.
		long res = sql("INSERT INTO Resources (RESOURCENAME, IPADDRESS) VALUES (?, '10.0.0.9')", cn);
		long id = sql("INSERT INTO PKI_SSLCoreCertData (RESOURCEID, COMMON_NAME, OWNER_ID) VALUES (?, ?, ?)", res, cn, owner);
		sql("INSERT INTO PKI_SSLCertificateDetails (SSL_RESOURCEID, KEY_STRENGTH, SIGNATURE_ALGORITHM, EXPIRY_DATE) VALUES (?, 2048, 'SHA256withRSA', ?)", id, new Timestamp(System.currentTimeMillis()));
		sql("INSERT INTO PKI_SSLIssuerDetails (SSL_RESOURCEID, ISSUER_NAME) VALUES (?, 'CN=Test CA')", id);
		sql("INSERT INTO PKI_ResourceToVersionMapping (SSL_RESOURCEID, VERSION_ID) VALUES (?, ?)", id, versionId);
		return id;
	}

	static HttpsURLConnection open(String login, String path) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// This trust manager and the host-name verifier below accept any certificate and host, so
		// the client connects to the certificate the server generated for itself at 127.0.0.1.
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {
			}

			public void checkServerTrusted(X509Certificate[] c, String a) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection con = (HttpsURLConnection) new URL("https://127.0.0.1:" + PKIClientUtil.getServerPort() + "/api/pki/restapi/" + path).openConnection();
		con.setSSLSocketFactory(ctx.getSocketFactory());
		con.setHostnameVerifier((h, s) -> true);
		con.setRequestMethod("POST");
		if (login != null) {
			// The header value is the Base64 of "login:login" in UTF-8, for example "admin:admin".
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + login).getBytes(StandardCharsets.UTF_8)));
		}
		return con;
	}

	static byte[] post(String login, String path) throws Exception {
		HttpsURLConnection con = open(login, path);
		// The status is checked first, so a non-200 answer fails the assertion instead of
		// surfacing as an IOException from getInputStream.
		assertEquals(200, con.getResponseCode());
		return con.getInputStream().readAllBytes();
	}

	static String text(String login, String path) throws Exception {
		return new String(post(login, path), StandardCharsets.UTF_8);
	}

	static String[] reportFiles() {
		String[] names = new File(home, "reports").list();
		// File.list returns null when the folder is missing, which it is after setUp; that case
		// becomes an empty array.
		return names == null ? new String[0] : names;
	}

	static String pdfText(byte[] pdf) throws Exception {
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
	}

	/** The ACME server id of a built-in server, from the initial data. */
	static long acmeServerId(String name) throws Exception {
		long id = sql("SELECT ACME_SERVER_ID FROM PKI_ACME_SERVER WHERE SERVER_NAME = ?", name);
		// sql returns 0 when no row matches, so a missing built-in server fails here with its
		// name.
		assertNotEquals(0, id, name);
		return id;
	}

	@Test
	void administratorExportsSslReportAsCsvAndPdf() throws Exception {
		assertTrue(pdfText(post("admin", "export?type=SSL&ReportType=SSL_Report&RequestType=exportPdf")).contains("COMMON_NAME"), "header of an empty report");
		long alpha = addCert("www.alpha.test", null, 11);
		addCert("www.beta.test", null, 12);
		// alpha gains a second version, 13, alongside 11.
		sql("INSERT INTO PKI_ResourceToVersionMapping (SSL_RESOURCEID, VERSION_ID) VALUES (?, 13)", alpha);
		String csv = text("admin", "export?type=SSL&ReportType=SSL_Report&RequestType=exportCsv");
		assertTrue(csv.startsWith("\"COMMON_NAME\""), csv);
		assertTrue(csv.contains("\"www.alpha.test\"") && csv.contains("\"www.beta.test\"") && csv.contains("CN=Test CA"), csv);
		// Splitting with limit -1 gives occurrences + 1 parts, so the expected 1 means 3 parts,
		// that is exactly two occurrences of the quoted name. The message counts that as a single
		// listing.
		assertEquals(1, csv.split("www.alpha.test\"", -1).length - 2, "a renewed certificate is listed once: " + csv);
		// Each row ends with CRLF, so the newest version id must end a line: 13 does, and 11 must
		// not.
		assertTrue(csv.contains("\"13\"\r\n") && !csv.contains("\"11\"\r\n"), "with its newest version: " + csv);
		String pdfText = pdfText(post("admin", "export?type=SSL&ReportType=SSL_Report&RequestType=exportPdf"));
		assertTrue(pdfText.contains("www.alpha.test") && pdfText.contains("www.beta.test"), pdfText);
		// Exports are answered directly, and no file is left in the reports folder.
		assertEquals(0, reportFiles().length);
	}

	@Test
	void acmeReportsListOnlyTheirServersCertificatesAndRequests() throws Exception {
		long letsEncrypt = acmeServerId("Let's Encrypt");
		// alpha is mapped to Let's Encrypt and beta to ZeroSSL; gamma, added next, has no ACME
		// server.
		sql("INSERT INTO PKI_ACME_SERVER_CERTIFICATE_MAPPPING (SSL_RESOURCEID, ACME_SERVER_ID) VALUES (?, ?)", addCert("www.alpha.test", null, 11), letsEncrypt);
		sql("INSERT INTO PKI_ACME_SERVER_CERTIFICATE_MAPPPING (SSL_RESOURCEID, ACME_SERVER_ID) VALUES (?, ?)", addCert("www.beta.test", null, 12), acmeServerId("ZeroSSL"));
		addCert("www.gamma.test", null, 13);
		String csv = text("admin", "export?type=SSL&ReportType=SSL_Report&RequestType=exportCsv&letsEncrypt=yes&acmeServerId=" + letsEncrypt);
		assertTrue(csv.contains("www.alpha.test") && !csv.contains("www.beta.test") && !csv.contains("www.gamma.test"), csv);
		// acmeServerId=0 lists the certificates of every ACME server but not the unmapped gamma.
		csv = text("admin", "export?type=SSL&ReportType=SSL_Report&RequestType=exportCsv&letsEncrypt=yes&acmeServerId=0");
		assertTrue(csv.contains("www.alpha.test") && csv.contains("www.beta.test") && !csv.contains("www.gamma.test"), csv);
		assertEquals(404, open("admin", "export?type=SSL&ReportType=SSL_Report&RequestType=exportCsv&MSCA=true").getResponseCode());

		long request = sql("INSERT INTO PKI_LetsEncryptRequests (COMMON_NAME, STATUS) VALUES ('le.test', 'Issued')");
		sql("INSERT INTO PKI_ACME_SERVER_REQUEST_MAPPPING (REQUEST_ID, ACME_SERVER_ID) VALUES (?, ?)", request, letsEncrypt);
		assertTrue(text("admin", "export?type=SSL&ReportType=LetsEncrypt_Report&RequestType=exportCsv").contains("le.test"));
		assertFalse(text("admin", "export?type=SSL&ReportType=ZeroSSL_Report&RequestType=exportCsv").contains("le.test"));
	}

	@Test
	void loginNeedsTheSslReportRole() throws Exception {
		addCert("www.alpha.test", null, 11);
		addLogin("viewer", "SSL_Report");
		addLogin("stranger", "Key_Report");
		// The SSL_Report role is enough to export; Key_Report alone gets 403.
		assertTrue(text("viewer", "export?type=SSL&ReportType=SSL_Report&RequestType=exportCsv").contains("www.alpha.test"));
		assertEquals(403, open("stranger", "export?type=SSL&ReportType=SSL_Report&RequestType=exportCsv").getResponseCode());
	}

	@Test
	void otherExportsForTheAdministratorOnly() throws Exception {
		// The fileContent parameter is sent back as the body, with %20 decoded to a space.
		assertEquals("kept secret", text("admin", "export?type=OTHER&ReportType=usercredential&RequestType=exportCsv&fileContent=kept%20secret"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(home, "conf/server.keystore"))) {
			ks.load(in, "pkistore".toCharArray());
		}
		X509Certificate serverCert = (X509Certificate) ks.getCertificate("tomcat");
		String metadata = text("admin", "export?type=OTHER&ReportType=downloadSSOMetadata&fileName=sp.xml");
		// The metadata must carry an https entityID with the server port and the Base64 DER of the
		// "tomcat" certificate.
		assertTrue(metadata.contains("entityID=\"https://") && metadata.contains(":" + PKIClientUtil.getServerPort() + "/\""), metadata);
		assertTrue(metadata.contains(Base64.getEncoder().encodeToString(serverCert.getEncoded())), metadata);
		byte[] pem = post("admin", "export?type=OTHER&ReportType=downloadSSOCert&fileName=sp.pem");
		assertEquals(serverCert, CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(pem)));

		addLogin("viewer", "SSL_Report");
		for (String type : new String[] { "usercredential&fileContent=x", "downloadSSOMetadata" }) {
			// For a non-administrator, post still asserts 200, but the body is empty.
			assertEquals("", text("viewer", "export?type=OTHER&RequestType=exportCsv&ReportType=" + type));
		}
	}

	@Test
	void multiserverExportOnlyForTheCertificateOwner() throws Exception {
		long owner = addLogin("owner");
		long own = addCert("www.own.test", owner, 21);
		long other = addCert("www.other.test", null, 22);
		String csv = text("owner", "nonReportExports?ReportType=SSLMultiserverReport&cName=own&cert_id=" + own);
		assertTrue(csv.contains("www.own.test") && !csv.contains("www.other.test"), csv);
		assertTrue(text("owner", "nonReportExports?ReportType=SSLMultiserverForCertificateVersionReport&cName=own&certVersionId=21").contains("www.own.test"));
		// The owner gets 403 for the certificate without an owner, both by cert_id and by version
		// id.
		assertEquals(403, open("owner", "nonReportExports?ReportType=SSLMultiserverReport&cName=other&cert_id=" + other).getResponseCode());
		assertEquals(403, open("owner", "nonReportExports?ReportType=SSLMultiserverForCertificateVersionReport&cName=other&certVersionId=22").getResponseCode());
	}

	@Test
	void scheduleAuditPdfIsKept() throws Exception {
		// Only schedule 7 is requested; row 8 must stay out of the PDF.
		sql("INSERT INTO PKI_ScheduleAudit (SCHEDULE_ID, SCHEDULE_TYPE, STATUS, START_TIME, MESSAGE) VALUES (7, 'KeyRotation', 'Failed', ?, 'host unreachable')", new Timestamp(System.currentTimeMillis()));
		sql("INSERT INTO PKI_ScheduleAudit (SCHEDULE_ID, SCHEDULE_TYPE, STATUS, MESSAGE) VALUES (8, 'Discovery', 'Success', 'other schedule')");
		byte[] pdf = post("admin", "export?type=COMMON&ReportType=scheduleAudit&ID=7");
		String pdfText = pdfText(pdf);
		assertTrue(pdfText.contains("host unreachable") && !pdfText.contains("other schedule"), pdfText);
		// Unlike the exports, this PDF is saved in the reports folder, as ScheduleAudit_7.pdf.
		assertArrayEquals(new String[] { "ScheduleAudit_7.pdf" }, reportFiles());
	}

	@Test
	void requestsWithoutCredentialsAreRefused() throws Exception {
		HttpsURLConnection con = open(null, "export?type=SSL&ReportType=SSL_Report&RequestType=exportCsv");
		assertEquals(401, con.getResponseCode());
		// A request without credentials gets 401 with a Basic challenge; an unknown API path gets
		// 404.
		assertTrue(con.getHeaderField("WWW-Authenticate").startsWith("Basic"));
		assertEquals(404, open("admin", "unknownApi").getResponseCode());
	}

	@Test
	void reportTypeWithoutDataSourceIsNotFound() throws Exception {
		assertEquals(404, open("admin", "export?type=SSL&ReportType=Godaddy_Report&RequestType=exportCsv").getResponseCode());
		assertEquals(0, reportFiles().length);
	}

	@Test
	void auditReportInIntegratedModeNeedsTheAuditRole() throws Exception {
		// Switches to integrated mode, where the Audit_Report role alone gets 403 and adding the
		// Audit role grants the export.
		PKIClientUtil.isKMP = false;
		AuditAPI.getInstance().addPKIAudit("admin", "Certificate Deleted", "cleanup", "");
		long id = addLogin("auditor", "Audit_Report");
		assertEquals(403, open("auditor", "export?type=COMMON&ReportType=Audit_Report&RequestType=exportCsv").getResponseCode());
		sql("INSERT INTO AaaLoginRole (LOGIN_ID, ROLE_NAME) VALUES (?, 'Audit')", id);
		assertTrue(text("auditor", "export?type=COMMON&ReportType=Audit_Report&RequestType=exportCsv").contains("Certificate Deleted"));
	}
}
