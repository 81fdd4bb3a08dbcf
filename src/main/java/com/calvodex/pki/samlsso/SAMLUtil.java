package com.calvodex.pki.samlsso;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.pki.api.impl.PKIServerCertificate;
import com.calvodex.pki.util.PKIClientUtil;

import java.util.Base64;

public class SAMLUtil {

	/**
	 * SAML 2.0 service provider metadata: entity id and assertion consumer service at the server URL, the server
	 * certificate in a KeyDescriptor.
	 */
	public static String createSPMetaData() throws Exception {
		String url = "https://" + ClientUtil.getServerName() + ":" + PKIClientUtil.getServerPort() + "/"; //NO I18N
		String cert = Base64.getEncoder().encodeToString(PKIServerCertificate.getInstance().getServerCertificate().getEncoded());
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
		return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(PKIServerCertificate.getInstance().getServerCertificate().getEncoded()) + "\n-----END CERTIFICATE-----\n"; //NO I18N
	}
}
