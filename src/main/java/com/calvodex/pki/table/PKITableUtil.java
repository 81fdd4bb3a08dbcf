package com.calvodex.pki.table;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class PKITableUtil {
	/**
	 * The columns of a view (TABLE__COLUMN names, and "Edit") from pki-views.properties; every login sees the
	 * view's columns.
	 */
	public static ArrayList getTableDetails(String viewName, long loginId) throws Exception {
		Properties views = new Properties();
		try (InputStream in = PKITableUtil.class.getResourceAsStream("/pki-views.properties")) { //NO I18N
			views.load(in);
		}
		String columns = views.getProperty(viewName);
		if (columns == null) {
			throw new Exception("No view " + viewName);
		}
		return new ArrayList(Arrays.asList(columns.split(","))); //NO I18N
	}

	/**
	 * "TABLE__COLUMN" -> "COLUMN".
	 */
	public static String getColumnName(String tableColumn) {
		return tableColumn.substring(tableColumn.indexOf("__") + 2); //NO I18N
	}
}
