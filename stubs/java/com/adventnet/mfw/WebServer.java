/*
 * Stand-in for the host framework's web container: Tomcat 9 embedded on HTTPS at the server.conf port with
 * conf/server.keystore, deploying the web application folder (server home + webappsPath) by its WEB-INF/web.xml.
 */
package com.adventnet.mfw;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKIServerUtil;
import java.io.File;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class WebServer {
	private static Tomcat tomcat = null;

	/** Starts the container once; its non-daemon thread keeps the JVM running until stop(). */
	public static synchronized void start() throws Exception {
		if (tomcat != null) {
			return;
		}
		int port = Integer.parseInt(PKIClientUtil.getServerPort());
		Tomcat server = new Tomcat();
		server.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "pki-tomcat." + port).getAbsolutePath());
		Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
		connector.setPort(port);
		connector.setSecure(true);
		connector.setScheme("https");
		connector.setProperty("SSLEnabled", "true");
		SSLHostConfig sslConfig = new SSLHostConfig();
		SSLHostConfigCertificate cert = new SSLHostConfigCertificate(sslConfig, SSLHostConfigCertificate.Type.UNDEFINED);
		cert.setCertificateKeystoreFile(new File(PKIServerUtil.server_home, "conf/server.keystore").getAbsolutePath());
		cert.setCertificateKeystorePassword(PersistenceInitializer.getConfigurationValue("keystore.password"));
		cert.setCertificateKeystoreType("PKCS12");
		cert.setCertificateKeyAlias("tomcat");
		sslConfig.addCertificate(cert);
		connector.addSslHostConfig(sslConfig);
		server.setConnector(connector);
		server.setAddDefaultWebXmlToWebapp(false);
		ContextConfig config = new ContextConfig();
		config.setDefaultWebXml(server.noDefaultWebXmlPath());
		Context context = server.addWebapp(server.getHost(), "", new File(PKIServerUtil.server_home + PKIServerUtil.webappsPath).getAbsolutePath(), config);
		context.setParentClassLoader(WebServer.class.getClassLoader());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		try {
			server.start();
			if (connector.getState() != LifecycleState.STARTED) {
				throw new Exception("HTTPS connector not started on port " + port);
			}
		} catch (Exception ex) {
			server.stop();
			server.destroy();
			throw ex;
		}
		tomcat = server;
	}

	public static synchronized void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
			tomcat = null;
		}
	}
}
