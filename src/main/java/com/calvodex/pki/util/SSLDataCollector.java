/*
 * Builds Apache HttpClient instances from a single shared SSLDataCollector, created on the first
 * getInstance call. When a proxy is requested, the proxy host, port and optional login come from
 * the JSON that AdminSettings returns. When certificate checks are switched off, any server
 * certificate chain and host name are accepted.
 */
package com.calvodex.pki.util;

import com.calvodex.pki.api.impl.AdminSettings;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONObject;

public class SSLDataCollector {
	private static SSLDataCollector inst = null;

	public static SSLDataCollector getInstance() {
		if (inst == null) {
			inst = new SSLDataCollector();
		}
		return inst;
	}

	/**
	 * An HTTP client through the configured proxy when useProxy (unless the settings say direct connection),
	 * trusting every certificate and host name when ignoreSSLValidation.
	 */
	public HttpClient getHttpClient(boolean useProxy, boolean ignoreSSLValidation) throws Exception {
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (useProxy) {
			JSONObject proxy = AdminSettings.getInstance().getProxyServer();
			// optInt defaults to 1, so settings without DIRECT_CONNECTION count as a direct
			// connection and no proxy is set. Any other value, such as 0, routes requests through
			// PROXY_HOST:PROXY_PORT, and getString or getInt throw a JSONException when either key
			// is absent.
			if (proxy.optInt("DIRECT_CONNECTION", 1) != 1) { //NO I18N
				HttpHost host = new HttpHost(proxy.getString("PROXY_HOST"), proxy.getInt("PROXY_PORT")); //NO I18N
				builder.setProxy(host);
				String user = proxy.optString("PROXY_USERNAME", ""); //NO I18N
				// Credentials are registered only for a non-empty username, and the password falls
				// back to an empty string. AuthScope(host) limits them to the proxy's host and
				// port.
				if (!user.isEmpty()) {
					BasicCredentialsProvider credentials = new BasicCredentialsProvider();
					credentials.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(user, proxy.optString("PROXY_PASSWORD", ""))); //NO I18N
					builder.setDefaultCredentialsProvider(credentials);
				}
			}
		}
		if (ignoreSSLValidation) {
			// A null keystore adds no trust material of its own, and the strategy returning true
			// accepts every chain. The no-op verifier skips host-name matching as well.
			builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build());
			builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		}
		return builder.build();
	}
}
