/*
 * Tests server startup, either through Starter.main on fresh server homes under target or by
 * calling StartupService directly. A Handler on the StartupService logger records message
 * templates, and a tee on System.out copies console output into a buffer. setUp saves server.home,
 * the PKIServerUtil path and product fields, isKMP and isMSPEnabled, and tearDown stops the web
 * server and restores them all, so a test that switches home or mode does not leak into the next.
 * Database effects are checked with raw SQL through TestServer.sql.
 */
package com.calvodex.pki;

import static com.calvodex.pki.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockConstruction;

import com.adventnet.mfw.Starter;
import com.adventnet.mfw.WebServer;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKIServerUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

/** The server start: Starter.main on a new server home under target/, StartupService in both modes. */
class StartupServiceTest {
	/**
	 * The static field keeps a strong reference to the logger, and with it the added handler,
	 * because LogManager holds loggers only weakly.
	 */
	static final Logger startupLogger = Logger.getLogger(StartupService.class.getName());
	/**
	 * Only getMessage is stored, which is the unformatted template, so logged() matches these raw
	 * strings by prefix.
	 */
	final List<String> logs = new ArrayList<>();
	final Handler handler = new Handler() {
		public void publish(LogRecord r) {
			logs.add(r.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};
	final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * This is the real console, used as the first branch of the tee and restored in tearDown.
	 */
	final PrintStream out = System.out;
	/**
	 * Indices 0 to 9 follow the order of the array built in setUp, and tearDown relies on that
	 * same order.
	 */
	String[] saved;
	boolean kmp, msp;

	@BeforeEach
	void setUp() throws Exception {
		// Runs first so that server.home points at a prepared test home before its value is saved.
		TestServer.home();
		saved = new String[] { System.getProperty("server.home"), PKIServerUtil.server_home, PKIServerUtil.serverBin, PKIServerUtil.webappsPath, PKIServerUtil.productName,
				PKIServerUtil.productFullName, PKIServerUtil.brandPlusProductName, PKIServerUtil.productKey, PKIServerUtil.productEmail, PKIServerUtil.logolocation };
		// These fields are cleared so startup must fill them again, which lets the tests assert
		// values such as logolocation.
		PKIServerUtil.productName = PKIServerUtil.productFullName = PKIServerUtil.brandPlusProductName = PKIServerUtil.productKey = PKIServerUtil.productEmail = PKIServerUtil.logolocation = null;
		kmp = PKIClientUtil.isKMP;
		msp = MSPUtil.isMSPEnabled;
		startupLogger.addHandler(handler);
		// Autoflush pushes each println into the buffer before the assertions read it.
		System.setOut(new PrintStream(new TeeOutputStream(out, console), true));
	}

	@AfterEach
	void tearDown() throws Exception {
		// Stops the server that Starter.main started, so the next test can start its own.
		WebServer.stop();
		System.setOut(out);
		startupLogger.removeHandler(handler);
		System.setProperty("server.home", saved[0]);
		PKIServerUtil.server_home = saved[1];
		PKIServerUtil.serverBin = saved[2];
		PKIServerUtil.webappsPath = saved[3];
		PKIServerUtil.productName = saved[4];
		PKIServerUtil.productFullName = saved[5];
		PKIServerUtil.brandPlusProductName = saved[6];
		PKIServerUtil.productKey = saved[7];
		PKIServerUtil.productEmail = saved[8];
		PKIServerUtil.logolocation = saved[9];
		PKIClientUtil.isKMP = kmp;
		MSPUtil.isMSPEnabled = msp;
	}

	/** A new server home (no database, no keystore) with server/conf, product and msp as given; made current. */
	static File newHome(String product, boolean msp) throws Exception {
		// Each call makes a uniquely named, absolute directory under target. The directory holds
		// no database or keystore, so startup has to create both.
		File home = Files.createTempDirectory(Path.of("target"), "startup").toFile().getCanonicalFile();
		FileUtils.copyDirectory(new File("server/webapps/WEB-INF"), new File(home, "webapps/WEB-INF"));
		for (String name : new String[] { "product.conf", "server.conf" }) {
			String conf = FileUtils.readFileToString(new File("server/conf/" + name), StandardCharsets.UTF_8);
			// Only the literal texts "product=KMP" and "msp=false" are rewritten. For example,
			// newHome("PMP", true) turns them into "product=PMP" and "msp=true".
			conf = conf.replace("product=KMP", "product=" + product).replace("msp=false", "msp=" + msp);
			FileUtils.writeStringToFile(new File(home, "conf/" + name), conf, StandardCharsets.UTF_8);
		}
		System.setProperty("server.home", home.getPath());
		PKIServerUtil.server_home = home.getPath();
		// The value ends with a separator, for example "/abs/target/startup123/bin/".
		PKIServerUtil.serverBin = home.getPath() + File.separator + "bin" + File.separator;
		return home;
	}

	boolean logged(String start) {
		// Matches by prefix, so a message that carries trailing text after the expected start
		// still counts.
		return logs.stream().anyMatch(m -> m.startsWith(start));
	}

	@Test
	void standaloneStartsTwice() throws Exception {
		File home = newHome("KMP", false);
		// Set to true before the start so the final assertion can show that startup itself resets
		// it to false on this machine.
		PKIClientUtil.isDotNetAvailable = true;
		File kmpFile = new File(home, "webapps/kmp/left.tmp");
		// This stray file must be gone after the first, cold start.
		FileUtils.touch(kmpFile);
		CompletableFuture<Thread> arnThread = new CompletableFuture<>();
		// Within the try, every PKIAWSArnPopulationTask that gets constructed is a mock whose run
		// completes the future with the thread it runs on. The second start, outside the try,
		// builds real tasks, and those fill in the ARN checked further down.
		try (MockedConstruction<PKIAWSArnPopulationTask> task = mockConstruction(PKIAWSArnPopulationTask.class, (mock, context) -> doAnswer(call -> arnThread.complete(Thread.currentThread())).when(mock).run())) {
			Starter.main(new String[0]);
		}
		// get waits up to 10 seconds, and comparing with the test thread shows that run happened
		// on another thread.
		assertNotSame(Thread.currentThread(), arnThread.get(10, TimeUnit.SECONDS), "the ARN task runs on its own thread");
		assertFalse(kmpFile.exists(), "the kmp folder is emptied on a cold start");
		File keystore = new File(home, "conf/server.keystore");
		assertTrue(keystore.exists());
		// Three schedules are left InProgress. The second start is expected to turn the
		// KeyRotation and Discovery ones into Failed (2 rows) and leave Other untouched.
		sql("INSERT INTO PKI_ScheduleAudit (SCHEDULE_TYPE, STATUS) VALUES ('KeyRotation', 'InProgress'), ('Discovery', 'InProgress'), ('Other', 'InProgress')");
		// This row has no ARN, which the real task is expected to fill as
		// arn:aws:acm:eu-west-1:123456789012:certificate/c1.
		sql("INSERT INTO PKI_AWSCertificates (REGION, ACCOUNT_ID, AWS_CERTIFICATE_ID) VALUES ('eu-west-1', '123456789012', 'c1')");
		sql("INSERT INTO PKI_PropertyList (PROPERTY_NAME, PROPERTY_VALUE) VALUES ('MeTrackerEnabled', 'true')");
		// Stray files are placed in these folders, and the second start must empty them (checked
		// at the end).
		for (String dir : new String[] { "rec", "newCert", "bin/certs" }) {
			FileUtils.touch(new File(home, dir + "/left.tmp"));
		}
		// The second start runs against the database and keystore that the first start created.
		Starter.main(new String[0]);

		String url = "https://" + ClientUtil.getServerName().toLowerCase() + ":8273/";
		assertTrue(console.toString().contains("Connect to : " + url));
		assertTrue(console.toString().contains("Security Key Manager 1.0.0 (Build 10000)"));
		assertEquals(url, FileUtils.readFileToString(new File(home, "conf/webclient.conf"), StandardCharsets.UTF_8));
		assertTrue(logged("Security Key ManagerBuild version : 1.0.0-- Build Number : 10000"));
		assertTrue(logged("LicenseTo : Unlicensed -- LicenseExpireDate :  -- LicenseType : Free"));
		assertTrue(logged("METracker disabled") && logged("Starting METracker"));
		assertTrue(logged("isNewCertIfNewSerialNo::true") && logged("getting the fingerprint sha type") && logged("isToSendExpiryNotificationForPrevVersion:::"));
		assertEquals("images/logo.svg", PKIServerUtil.logolocation);
		assertEquals("10000", PKIServerUtil.kmpBuildNumber);
		assertEquals(4, sql("SELECT COUNT(*) FROM PKI_PIIHIDEREPORTSCHEDULE"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			// The keystore written by the first start opens with "pkistore". The fingerprint is
			// the SHA-1 hex of the "tomcat" certificate's DER encoding, and exactly one stored
			// certificate version must carry it.
			ks.load(in, "pkistore".toCharArray());
		}
		String fingerprint = DigestUtils.sha1Hex(ks.getCertificate("tomcat").getEncoded());
		assertEquals(1, sql("SELECT COUNT(*) FROM PKI_SSLCertificateDetails"));
		assertEquals(1, sql("SELECT COUNT(*) FROM PKI_SSLCertificateDetails d JOIN PKI_ResourceToVersionMapping m ON m.SSL_RESOURCEID = d.SSL_RESOURCEID WHERE FINGERPRINT = ?", fingerprint));
		assertEquals(2, sql("SELECT COUNT(*) FROM PKI_ScheduleAudit WHERE STATUS = 'Failed'"));
		assertEquals(1, sql("SELECT COUNT(*) FROM PKI_ScheduleAudit WHERE SCHEDULE_TYPE = 'Other' AND STATUS = 'InProgress'"));
		// Polls at most 100 times, 100 ms apart (about 10 seconds), because the ARN task runs on
		// another thread.
		for (int i = 0; i < 100 && sql("SELECT COUNT(*) FROM PKI_AWSCertificates WHERE ARN IS NULL") > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, sql("SELECT COUNT(*) FROM PKI_AWSCertificates WHERE ARN = 'arn:aws:acm:eu-west-1:123456789012:certificate/c1'"));
		assertEquals(12, sql("SELECT COUNT(*) FROM AaaLoginRole"));
		assertEquals(4, sql("SELECT COUNT(*) FROM AuthConfig"));
		assertEquals(1, sql("SELECT COUNT(*) FROM TaskInstance WHERE TASK_NAME = 'FWBackupSchedule' AND ADMIN_STATUS = 3"));
		for (String dir : new String[] { "rec", "newCert", "bin/certs" }) {
			// Passing dir as the message names the folder that still holds files.
			assertEquals(0, new File(home, dir).list().length, dir);
		}
		// No .NET on this machine
		assertFalse(PKIClientUtil.isDotNetAvailable);
	}

	@Test
	void integratedStartSkipsStandaloneSteps() throws Exception {
		// Selects integrated mode: the product is not KMP and MSP is on.
		File home = newHome("PMP", true);
		Starter.main(new String[0]);
		assertFalse(PKIClientUtil.isKMP);
		assertTrue(MSPUtil.isMSPEnabled);
		assertFalse(console.toString().contains("Connect to"));
		assertFalse(new File(home, "conf/webclient.conf").exists());
		String fs = File.separator;
		// Built with File.separator, so on Unix the value is "/webapps/images/default-logo.svg",
		// unlike "images/logo.svg" in the standalone test.
		assertEquals(fs + "webapps" + fs + "images" + fs + "default-logo.svg", PKIServerUtil.logolocation);
		assertEquals("Security Key Manager", PKIServerUtil.productFullName);
		// The three counts are summed, so one assertion shows that none of these tables was
		// filled.
		assertEquals(0, sql("SELECT COUNT(*) FROM PKI_PIIHIDEREPORTSCHEDULE") + sql("SELECT COUNT(*) FROM PKI_SSLCertificateDetails") + sql("SELECT COUNT(*) FROM AaaLoginRole"));
	}

	@Test
	void meTrackProxyProperties() throws Exception {
		// With an empty table, getMETrackProxyProp finds no row and returns null.
		TestServer.clear("PKI_ProxySettings");
		StartupService service = new StartupService();
		assertNull(service.getMETrackProxyProp());
		// DIRECT_CONNECTION 0 selects the proxy. The port is stored as the text '3128' and comes
		// back as the property "3128".
		sql("INSERT INTO PKI_ProxySettings (DIRECT_CONNECTION, PROXY_HOST, PROXY_PORT) VALUES (0, 'proxy.test', '3128')");
		Properties props = service.getMETrackProxyProp();
		assertEquals("proxy.test", props.getProperty("host"));
		assertEquals("3128", props.getProperty("port"));
		assertNull(props.getProperty("username"));
		sql("UPDATE PKI_ProxySettings SET PROXY_USERNAME = 'user', PROXY_PASSWORD = 'secret'");
		props = service.getMETrackProxyProp();
		assertEquals("user", props.getProperty("username"));
		assertEquals("secret", props.getProperty("password"));
		// Cleared again so that later tests see no proxy.
		TestServer.clear("PKI_ProxySettings");
	}

	@Test
	void keystoreWithoutCertificateOrMissing() throws Exception {
		File home = newHome("KMP", false);
		File keystore = new File(home, "conf/server.keystore");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty keystore. It is stored under the configured password,
		// so start can open it but finds no certificate to record.
		ks.load(null, null);
		try (FileOutputStream fos = new FileOutputStream(keystore)) {
			ks.store(fos, PersistenceInitializer.getConfigurationValue("keystore.password").toCharArray());
		}
		new StartupService().start();
		// With no certificate, no details row is written, yet webclient.conf is still created.
		assertEquals(0, sql("SELECT COUNT(*) FROM PKI_SSLCertificateDetails"));
		assertTrue(new File(home, "conf/webclient.conf").exists());

		keystore.delete();
		// Once the keystore is gone, start must fail with a message that names server.keystore.
		// Publishing startupNotification by hand afterwards must still print the connect line.
		Messenger.clear();
		Exception ex = assertThrows(Exception.class, () -> new StartupService().start());
		assertTrue(ex.getMessage().contains("server.keystore"), ex.getMessage());
		Messenger.publish("startupNotification", "started");
		assertTrue(console.toString().contains("Connect to : https://"));
	}
}
