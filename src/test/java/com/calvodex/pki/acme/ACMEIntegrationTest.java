/*
 * Tests ACMEIntegration against the real persistence and a local HttpServer that serves an ACME
 * directory document on a random port. Before each test the ACME tables and the audit table are
 * emptied and the AuthUtil credential is set to admin; after each test the tables are emptied
 * again and the credential is cleared. Tests insert rows directly through TestServer.insert and
 * then call getInstance(true) before using the instance. Audit rows are read back as pipe-joined
 * strings to check which operations and reasons were logged.
 */
package com.calvodex.pki.acme;

import static com.calvodex.pki.TestServer.insert;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.TestServer;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.JQGridRequestParams;
import com.calvodex.pki.letsencrypt.LetsEncryptImpl;
import com.calvodex.pki.util.PKILookupUtil;
import com.calvodex.pki.util.PKIServerUtil;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ACME servers: directory add/update/delete, grid, accounts, CA URLs, issuer names, requests per login. */
class ACMEIntegrationTest {
	/**
	 * PKI_Audit is included so the audits() assertions see only entries made by the current test.
	 */
	static final String[] TABLES = { "PKI_ACME_SERVER", "PKI_LetsEncryptAccount", "PKI_ACME_SERVER_ACCOUNT_MAPPPING", "PKI_LetsEncryptRequests", "PKI_ACME_SERVER_REQUEST_MAPPPING", "PKI_ACME_SERVER_CERTIFICATE_MAPPPING", "PKI_Audit" };
	static HttpServer server;
	static String base;

	@BeforeAll
	static void startDirectory() throws Exception {
		TestServer.home();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Every endpoint lies under base + "/acme/", which becomes the expected PRODUCTION_URL,
		// with "new-order" stored as NewOrder. termsOfService and externalAccountRequired come
		// back as AGREEMENT_URL and IS_EAB_REQUIRED.
		String dir = "{\"newAccount\":\"" + base + "/acme/new-acct\",\"newNonce\":\"" + base + "/acme/new-nonce\",\"newOrder\":\"" + base + "/acme/new-order\",\"revokeCert\":\""
				+ base + "/acme/revoke-cert\",\"meta\":{\"termsOfService\":\"https://ca.test/tos\",\"externalAccountRequired\":true}}";
		serve("/directory", dir);
		server.start();
	}

	static void serve(String path, String body) {
		server.createContext(path, ex -> {
			// Content-Length is the byte count of the body, which here is plain ASCII.
			byte[] bytes = body.getBytes();
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
	}

	@AfterAll
	static void stopDirectory() {
		server.stop(0);
	}

	@BeforeEach
	void login() throws Exception {
		TestServer.clear(TABLES);
		// An admin credential with no roles; the user stored as Created_BY is resolved from it.
		AuthUtil.setUserCredential(new AuthUtil.Credential("admin", List.of()));
	}

	@AfterEach
	void reset() throws Exception {
		TestServer.clear(TABLES);
		ACMEIntegration.getInstance(true);
		AuthUtil.setUserCredential(null);
	}

	static JQGridRequestParams params(Map<String, String> values, Part... parts) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Parameters are answered from the map, so an absent name yields null. getParts returns
		// the given parts, or an empty list when none are passed.
		when(req.getParameter(anyString())).thenAnswer(i -> values.get(i.getArgument(0)));
		when(req.getParts()).thenReturn(Arrays.asList(parts));
		return new JQGridRequestParams(req, mock(HttpServletResponse.class), "acme");
	}

	static Map<String, String> server(String name, String url, boolean noWrapper) {
		// The map is copied into a HashMap so updateWithLogo can add keys. An empty fileName means
		// no logo is uploaded.
		return new HashMap<>(Map.of("acmeServerName", name, "acmeDirectoryUrl", url, "doNotUseURLWrapper", "" + noWrapper, "fileName", ""));
	}

	static long acme(String name, String by) throws Exception {
		return (Long) insert("PKI_ACME_SERVER", "SERVER_NAME", name, "Created_BY_USERNAME", by, "PRODUCTION_URL", "https://ca.test/" + name + "/", "STAGING_URL",
				"https://staging.ca.test/" + name + "/", "DIRECTORY_URL", "https://ca.test/" + name + "/directory", "NewOrder", "new-order", "CREATED_ON",
				new Timestamp(System.currentTimeMillis())).get("ACME_SERVER_ID");
	}

	static DataObject acmeDO(long id) throws Exception {
		return PKILookupUtil.getPersistence().get("PKI_ACME_SERVER", new Criteria(new Column("PKI_ACME_SERVER", "ACME_SERVER_ID"), id, QueryConstants.EQUAL));
	}

	static Row acmeRow(long id) throws Exception {
		return acmeDO(id).getFirstRow("PKI_ACME_SERVER");
	}

	static List<String> audits() throws Exception {
		List<String> list = new ArrayList<>();
		// A null criteria reads all audit rows. Each row becomes
		// USER_NAME|OPERATION|REASON|KEY_PARAMS, for example "admin|Add ACME
		// Server|pki.acme.add.success|Test CA".
		PKILookupUtil.getPersistence().get("PKI_Audit", null).getRows("PKI_Audit").forEachRemaining(r -> {
			Row row = (Row) r;
			list.add(row.get("USER_NAME") + "|" + row.get("OPERATION") + "|" + row.get("REASON") + "|" + row.get("KEY_PARAMS"));
		});
		return list;
	}

	@Test
	void addFromDirectoryUrl() throws Exception {
		ACMEIntegration acme = ACMEIntegration.getInstance(true);
		// With doNotUseURLWrapper true, the directory URL of the local server is fetched as given.
		HashMap res = acme.addACMEServer(params(server("Test CA", base + "/directory", true)));
		assertEquals("Success", res.get("Status"));
		assertEquals("The ACME server has been added.", res.get("Message"));
		long id = acme.getACMEServerIdFromServerName("Test CA");
		Row row = acmeRow(id);
		assertEquals(base + "/acme/", row.get("PRODUCTION_URL"));
		assertEquals("new-order", row.get("NewOrder"));
		assertEquals("https://ca.test/tos", row.get("AGREEMENT_URL"));
		assertEquals(true, row.get("IS_EAB_REQUIRED"));
		assertEquals(UserManagementUtil.getUserId("admin"), row.get("Created_BY"));
		assertEquals(Map.of(id, "Test CA"), ACMEIntegration.getInstance().getListOfAllACMEServersName());

		// Adding the same name a second time is refused.
		res = acme.addACMEServer(params(server("Test CA", base + "/directory", true)));
		assertEquals("An ACME server with this name already exists.", res.get("Message"));
		// The same reachable URL with doNotUseURLWrapper false is reported as unreachable, and
		// "Local CA" is not added.
		res = acme.addACMEServer(params(server("Local CA", base + "/directory", false)));
		assertEquals("Failure", res.get("Status"));
		assertEquals("The ACME directory URL could not be reached or did not answer with a directory.", res.get("Message"));
		assertEquals(1, ACMEIntegration.getInstance().getListOfAllACMEServersName().size());
		// Every attempt is audited, including both failures, each with its own reason key.
		assertEquals(List.of("admin|Add ACME Server|pki.acme.add.success|Test CA", "admin|Add ACME Server|pki.acme.add.failed.alreadyexists|Test CA",
				"admin|Add ACME Server|pki.acme.add.failed.directoryurlAccessFailure|Local CA"), audits());
	}

	@Test
	void updateWithLogo() throws Exception {
		long id = acme("Old CA", "admin");
		ACMEIntegration acme = ACMEIntegration.getInstance(true);
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
		Map<String, String> values = server("New CA", base + "/directory", true);
		values.put("acmeServerId", "" + id);
		// The submitted name "my logo!.png" is saved as "my_logo.png", with the space turned into
		// "_" and the "!" dropped, as the path below expects.
		values.put("fileName", "my logo!.png");
		Part part = mock(Part.class);
		when(part.getSubmittedFileName()).thenReturn("my logo!.png");
		when(part.getInputStream()).thenReturn(new ByteArrayInputStream(png));
		HashMap res = acme.updateACMEServer(params(values, part));
		assertEquals("The ACME server has been updated.", res.get("Message"));
		File logo = new File(PKIServerUtil.server_home + PKIServerUtil.webappsPath + "/images/ACME/my_logo.png");
		assertArrayEquals(png, Files.readAllBytes(logo.toPath()));
		assertEquals("New CA", acmeRow(id).get("SERVER_NAME"));
		// Both sides go through File.getPath so that separators compare alike.
		assertEquals(logo.getPath(), new File(acme.getACMEServerLOGOPathFromServerId(id)).getPath());

		values.put("fileName", "logo.gif");
		// The stub is re-armed because the first stream was read to its end.
		when(part.getInputStream()).thenReturn(new ByteArrayInputStream(png));
		acme.updateACMEServer(params(values, part));
		// The second update, with fileName "logo.gif", writes no new file, keeps the first logo
		// and leaves LOGO_NAME unchanged.
		assertFalse(new File(logo.getParentFile(), "logo.gif").exists());
		assertTrue(logo.exists());
		assertEquals("my_logo.png", acmeRow(id).get("LOGO_NAME"));
		assertEquals("admin|Edit ACME Server|pki.acme.update.success|New CA", audits().get(0));
	}

	@Test
	void deleteKeepsDefaultServers() throws Exception {
		// The servers Let's Encrypt, Buypass Go SSL and ZeroSSL, created by "system", are the
		// defaults that deletion must skip.
		long le = acme("Let's Encrypt", "system");
		long bp = acme("Buypass Go SSL", "system");
		long zs = acme("ZeroSSL", "system");
		long own = acme("Own CA", "admin");
		DataObject dobj = acmeDO(own);
		// LOGO_NAME is set and the file written, so the test can check that deleting the server
		// removes its logo.
		dobj.set("PKI_ACME_SERVER", "LOGO_NAME", "own.png");
		PKILookupUtil.getPersistence().update(dobj);
		File logo = new File(ACMEIntegration.getACMELogoPath(), "own.png");
		Files.write(logo.toPath(), new byte[] { 1 });
		ACMEIntegration acme = ACMEIntegration.getInstance(true);
		// All four ids go in one comma-separated value. The call still reports Success, but only
		// Own CA is removed.
		HashMap res = acme.deleteACMEServers(params(Map.of("acmeServerIds", le + "," + bp + "," + zs + "," + own)));
		assertEquals("Success", res.get("Status"));
		assertEquals(Map.of(le, "Let's Encrypt", bp, "Buypass Go SSL", zs, "ZeroSSL"), ACMEIntegration.getInstance().getListOfAllACMEServersName());
		assertFalse(logo.exists());

		// A list that holds only default servers yields Failure, removes nothing and adds no audit
		// entry.
		res = acme.deleteACMEServers(params(Map.of("acmeServerIds", le + "," + bp)));
		assertEquals("Failure", res.get("Status"));
		assertEquals(3, ACMEIntegration.getInstance().getListOfAllACMEServersName().size());
		assertEquals(List.of("admin|Delete ACME Server|delete.acmeServers.success|Own CA"), audits());
	}

	@Test
	void pagedGridList() throws Exception {
		// The default server is left out of the grid, so records counts 3.
		acme("Let's Encrypt", "system");
		long first = acme("CA One", "admin");
		acme("CA Two", "admin");
		acme("CA Three", "admin");
		// At 2 rows per page, 3 records give 2 pages, and page 2 holds the single remaining row,
		// which must be "CA One".
		HashMap map = ACMEIntegration.getInstance(true).getACMEServersList(params(Map.of("page", "2", "rows", "2")));
		assertEquals(3, map.get("records"));
		assertEquals(2, map.get("total"));
		List rows = (List) map.get("rows");
		assertEquals(1, rows.size());
		List cell = (List) ((Map) rows.get(0)).get("cell");
		// The first cells are id, name and directory URL; the fourth is CREATED_ON formatted with
		// getDateFormatWithTime.
		assertEquals(Arrays.asList(first, "CA One", "https://ca.test/CA One/directory"), cell.subList(0, 3));
		assertEquals(PKIServerUtil.getDateFormatWithTime().format(acmeRow(first).get("CREATED_ON")), cell.get(3));
	}

	@Test
	void accountsAndCAUrls() throws Exception {
		long id = acme("Staging CA", "admin");
		// The account is not production and is mapped to the server; the getCAUrl call with it
		// below depends on that.
		long acc = (Long) insert("PKI_LetsEncryptAccount", "ACCOUNT_NAME", "ops", "EMAIL", "ops@ca.test", "IS_PRODUCTION", false).get("ACCOUNT_ID");
		insert("PKI_ACME_SERVER_ACCOUNT_MAPPPING", "ACCOUNT_ID", acc, "ACME_SERVER_ID", id);
		long req = (Long) insert("PKI_LetsEncryptRequests", "REQUESTER_ID", UserManagementUtil.getUserId("admin")).get("REQUEST_ID");
		insert("PKI_ACME_SERVER_REQUEST_MAPPPING", "REQUEST_ID", req, "ACME_SERVER_ID", id);
		ACMEIntegration acme = ACMEIntegration.getInstance(true);

		List accounts = (List) acme.getAccounts(id).get("AccountList");
		assertEquals(1, accounts.size());
		assertEquals("Staging CA", ((JSONObject) accounts.get(0)).get("CA_SERVER_NAME"));
		assertEquals(id, acme.getServerIdfromAccountId("" + acc));
		// In the comma-separated ids, the second one (req + 100) does not exist, yet the server id
		// is still resolved.
		assertEquals(id, acme.getServerIdfromRequestId(req + "," + (req + 100)));

		// With no account and true, the call returns the production URL and also puts the server's
		// NewOrder value into LetsEncryptImpl.
		assertEquals("https://ca.test/Staging CA/", acme.getCAUrl(id, 0L, true));
		assertEquals("new-order", LetsEncryptImpl.getInstance().newOrder);
		assertEquals("https://staging.ca.test/Staging CA/", acme.getCAUrl(id, 0L, false));
		// With the non-production account, the staging URL comes back even though true is passed.
		assertEquals("https://staging.ca.test/Staging CA/", acme.getCAUrl(id, acc, true));
	}

	static X509Certificate cert(String issuer) throws Exception {
		// Each call makes a new 2048-bit RSA key and a self-signed v1 certificate: issuer and
		// subject are "CN=<issuer>, O=Test, C=US", valid for 86400000 ms (one day).
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
		X500Principal name = new X500Principal("CN=" + issuer + ", O=Test, C=US");
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(new Date());
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSA");
		return gen.generate(kp.getPrivate());
	}

	@Test
	void issuerNamesCertMappingAndDefaults() throws Exception {
		long le = acme("Let's Encrypt", "system");
		long own = acme("R&D CA", "admin");
		ACMEIntegration acme = ACMEIntegration.getInstance(true);
		X509Certificate r3 = cert("R3");
		acme.saveIssuerCANameToACMEServer(r3, own);
		acme.saveIssuerCANameToACMEServer(cert("E1"), own);
		acme.saveIssuerCANameToACMEServer(r3, own);
		// The sequence R3, E1, R3 is stored as "R3,E1": names are appended in order and a repeated
		// name is skipped.
		assertEquals("R3,E1", acmeRow(own).get("ISSUER_CA_NAME"));

		acme.saveCertificateServerMapping(le, 10L);
		acme.saveCertificateServerMapping(own, 11L);
		// The repeated mapping leaves a single row for 11. The default server's mapping for 10 is
		// excluded by the criteria, so only 11L comes back.
		acme.saveCertificateServerMapping(own, 11L);
		DataObject dobj = PKILookupUtil.getPersistence().get("PKI_ACME_SERVER_CERTIFICATE_MAPPPING", acme.iterateAndAddAllACMECriteriaExceptDefault());
		List<Object> certs = new ArrayList<>();
		dobj.getRows("PKI_ACME_SERVER_CERTIFICATE_MAPPPING").forEachRemaining(r -> certs.add(((Row) r).get("SSL_RESOURCEID")));
		assertEquals(List.of(11L), certs);
		assertEquals(Map.of(own, "R&D CA"), acme.iterateAllACMEExceptDefault());
		assertTrue(acme.getACMEServerLOGOPathFromServerId(le).endsWith("/images/lets-encrypt-logo.svg"));

		HashMap data = acme.getACMEServerData(own);
		// The name is HTML-escaped ("&" becomes "&amp;"), while the directory URL is returned as
		// stored.
		assertEquals("R&amp;D CA", data.get("acmeServerName"));
		assertEquals("https://ca.test/R&D CA/directory", data.get("acmeDirectoryUrl"));
		assertEquals(false, data.get("doNotUseURLWrapper"));
	}

	static Set<Object> requests(DataObject dobj) throws Exception {
		// A set, because the order of rows does not matter here.
		Set<Object> list = new java.util.HashSet<>();
		dobj.getRows("PKI_LetsEncryptRequests").forEachRemaining(r -> list.add(((Row) r).get("REQUEST_ID")));
		return list;
	}

	@Test
	void requestsSeenByLogin() throws Exception {
		long id = acme("Req CA", "admin");
		// AaaLogin is not in TABLES, so this login is deleted in the finally block.
		long other = (Long) insert("AaaLogin", "NAME", "acme_operator", "ACCOUNT_ROLE", "Operator").get("LOGIN_ID");
		try {
			long mine = (Long) insert("PKI_LetsEncryptRequests", "REQUESTER_ID", UserManagementUtil.getUserId("admin")).get("REQUEST_ID");
			long theirs = (Long) insert("PKI_LetsEncryptRequests", "REQUESTER_ID", other).get("REQUEST_ID");
			insert("PKI_ACME_SERVER_REQUEST_MAPPPING", "REQUEST_ID", mine, "ACME_SERVER_ID", id);
			insert("PKI_ACME_SERVER_REQUEST_MAPPPING", "REQUEST_ID", theirs, "ACME_SERVER_ID", id);
			ACMEIntegration acme = ACMEIntegration.getInstance(true);
			// Admin sees both requests. After switching to the operator, only the operator's own
			// request is returned, both for this server and for server id 0.
			assertEquals(Set.of(mine, theirs), requests(acme.getRequestsDO(id)));
			AuthUtil.setUserCredential(new AuthUtil.Credential("acme_operator", List.of()));
			assertEquals(Set.of(theirs), requests(acme.getRequestsDO(id)));
			assertEquals(Set.of(theirs), requests(acme.getRequestsDO(0L)));
		} finally {
			PKILookupUtil.getPersistence().delete(new Criteria(new Column("AaaLogin", "LOGIN_ID"), other, QueryConstants.EQUAL));
		}
	}

	@Test
	void retryAfter() throws Exception {
		BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 503, "Busy");
		ACMEIntegration acme = ACMEIntegration.getInstance();
		// A 503 without Retry-After yields 2.
		assertEquals(2, acme.retryAfter(response));
		response.addHeader("Retry-After", " 7");
		// " 7" is read as 7 despite the leading space. The HTTP-date form of the header falls back
		// to 2.
		assertEquals(7, acme.retryAfter(response));
		response.setHeader("Retry-After", "Wed, 21 Oct 2015 07:28:00 GMT");
		assertEquals(2, acme.retryAfter(response));
	}
}
