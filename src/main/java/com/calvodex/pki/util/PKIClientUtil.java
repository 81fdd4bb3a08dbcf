package com.calvodex.pki.util;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIClientUtil {
	private static PKIClientUtil inst = null;
	private static Logger logger = Logger.getLogger(PKIClientUtil.class.getName());
	/** True when the product runs standalone (KMP), false inside the integrated host. */
	public static boolean isKMP = false;
	public static boolean isDotNetAvailable = false;
	public static boolean isSchDiscThreadRunning = false;

	public static PKIClientUtil getInstance() {
		if (inst == null) {
			inst = new PKIClientUtil();
		}
		return inst;
	}

	/**
	 * Standalone when product.conf names the product KMP.
	 */
	public void setIsKMP() {
		isKMP = "KMP".equalsIgnoreCase(PKIServerUtil.getProductProperty("product")); //NO I18N
		logger.log(Level.INFO, "isKMP:" + isKMP);
	}

	/**
	 * Reads the certificates of a PEM or DER stream.
	 */
	public X509Certificate[] getCertificate(InputStream in) throws Exception {
		Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in); //NO I18N
		if (certs.isEmpty()) {
			throw new Exception("No certificate in the given content");
		}
		return certs.toArray(new X509Certificate[0]);
	}

	public void setSchDiscThread() {
		isSchDiscThreadRunning = true;
	}

	/**
	 * The web server port of server.conf.
	 */
	public static String getServerPort() {
		return PersistenceInitializer.getConfigurationValue("port"); //NO I18N
	}

	public static String parseURLToFindHashCharacter(String url) {
		return url == null ? null : url.replace("#", "%23");
	}
}
