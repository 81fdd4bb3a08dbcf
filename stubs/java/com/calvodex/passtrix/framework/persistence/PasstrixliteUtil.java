/* Stand-in for the host's HTML encoder. */
package com.calvodex.passtrix.framework.persistence;

public class PasstrixliteUtil {
	/** Escapes & < > " and '; null stays null. */
	public static String encodeHTML(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
