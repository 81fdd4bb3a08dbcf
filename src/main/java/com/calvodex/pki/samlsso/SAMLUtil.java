package com.calvodex.pki.samlsso;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.pki.util.PKIClientUtil;
import com.calvodex.pki.util.PKIServerUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

public class SAMLUtil {

	/**
	 * The certificate of conf/server.keystore (the alias tomcat, else the first).
	 */
	private static Certificate getServerCertificate() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12"); //NO I18N
		try (InputStream in = new FileInputStream(PKIServerUtil.server_home + PKIServerUtil.FS + "conf" + PKIServerUtil.FS + "server.keystore")) { //NO I18N
			keyStore.load(in, PersistenceInitializer.getConfigurationValue("keystore.password").toCharArray()); //NO I18N
		}
		String alias = keyStore.containsAlias("tomcat") ? "tomcat" : keyStore.aliases().nextElement(); //NO I18N
		return keyStore.getCertificate(alias);
	}

	/**
	 * SAML 2.0 service provider metadata: entity id and assertion consumer service at the server URL, the server
	 * certificate in a KeyDescriptor.
	 */
	public static String createSPMetaData() throws Exception {
		String url = "https://" + ClientUtil.getServerName() + ":" + PKIClientUtil.getServerPort() + "/"; //NO I18N
		String cert = Base64.getEncoder().encodeToString(getServerCertificate().getEncoded());
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //NO I18N
				+ "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + url + "\">\n" //NO I18N
				+ "  <md:SPSSODescriptor AuthnRequestsSigned=\"false\" WantAssertionsSigned=\"true\" protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n" //NO I18N
				+ "    <md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>" + cert //NO I18N
				+ "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>\n" //NO I18N
				+ "    <md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>\n" //NO I18N
				+ "    <md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"" + url + "\" index=\"0\" isDefault=\"true\"/>\n" //NO I18N
				+ "  </md:SPSSODescriptor>\n</md:EntityDescriptor>\n"; //NO I18N
	}

	/**
	 * PEM of the server certificate.
	 */
	public static String getCertAsString() throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(getServerCertificate().getEncoded()) + "\n-----END CERTIFICATE-----\n"; //NO I18N
	}
}
