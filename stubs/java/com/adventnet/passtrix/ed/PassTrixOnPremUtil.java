/*
 * Stand-in for the integrated host's server keystore helpers: checks that conf/server.keystore opens with the
 * server.conf password. encryptServerKeystorePassword has no effect (the password stays plain in server.conf).
 */
package com.adventnet.passtrix.ed;

import com.adventnet.persistence.PersistenceInitializer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class PassTrixOnPremUtil {
	public static void validateServerKeyStore() throws Exception {
		File file = new File(System.getProperty("server.home", "server"), "conf" + File.separator + "server.keystore");
		try (InputStream in = new FileInputStream(file)) {
			KeyStore.getInstance("PKCS12").load(in, PersistenceInitializer.getConfigurationValue("keystore.password").toCharArray());
		} catch (Exception ex) {
			throw new Exception("Invalid server keystore " + file + ": " + ex.getMessage(), ex);
		}
	}

	/** No effect in this stand-in. */
	public static void encryptServerKeystorePassword() {
	}
}
