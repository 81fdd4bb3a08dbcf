/* Stand-in for the host framework's message lookup: the product's message bundle (pki_messages.properties). */
package com.adventnet.i18n;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class I18N {
	private static Properties messages = null;

	/** The key's text formatted with the arguments; the key itself when the bundle lacks it. */
	public static synchronized String getMsg(String key, Object[] args) throws Exception {
		if (messages == null) {
			Properties props = new Properties();
			try (InputStream in = I18N.class.getResourceAsStream("/pki_messages.properties")) {
				props.load(in);
			}
			messages = props;
		}
		String text = messages.getProperty(key);
		return text == null ? key : MessageFormat.format(text, args);
	}
}
