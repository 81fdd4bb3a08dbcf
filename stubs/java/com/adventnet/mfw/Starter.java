/*
 * Stand-in for the host framework's starter: opens the database of server.home, creates conf/server.keystore with
 * the JDK's keytool when missing (self-signed, CN = host name), creates and starts each service named in
 * services.conf (shipped with the main code), starts the web container (WebServer), then publishes
 * "startupNotification". openWebClient prints the URL a real one opens in a browser.
 */
package com.adventnet.mfw;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKIServerUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class Starter {
	private static final Logger logger = Logger.getLogger(Starter.class.getName());

	public static void main(String[] args) throws Exception {
		if (System.getProperty("server.home") == null) {
			System.setProperty("server.home", "server");
		}
		File home = new File(System.getProperty("server.home")).getCanonicalFile();
		PKIServerUtil.server_home = home.getPath();
		PKIServerUtil.serverBin = home.getPath() + File.separator + "bin" + File.separator;
		Messenger.clear();
		PersistenceInitializer.initialize();
		MSPUtil.isMSPEnabled = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("msp"));
		createKeystore(new File(home, "conf" + File.separator + "server.keystore"));
		try (BufferedReader in = new BufferedReader(new InputStreamReader(Starter.class.getResourceAsStream("/services.conf"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isBlank() && !line.trim().startsWith("#")) {
					Service service = (Service) Class.forName(line.trim()).getDeclaredConstructor().newInstance();
					service.create(new WritableDataObject());
					service.start();
				}
			}
		}
		WebServer.start();
		Messenger.publish("startupNotification", "Server started");
	}

	private static void createKeystore(File keystore) throws Exception {
		if (keystore.exists()) {
			return;
		}
		String password = PersistenceInitializer.getConfigurationValue("keystore.password");
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-noprompt", "-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + ClientUtil.getServerName(), "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", password, "-keypass", password).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new Exception("keytool failed: " + output);
		}
		logger.info("Server keystore created: " + keystore);
	}

	public static void openWebClient() {
		ConsoleOut.println("Web client: " + System.getProperty("clientURL"));
	}
}
