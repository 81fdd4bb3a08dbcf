package com.calvodex.pki;

import com.adventnet.mfw.ConsoleOut;
import com.calvodex.pki.util.PKIServerUtil;

public class PKIDetails {

	/**
	 * Prints the product, its version and build, and the database on the console.
	 */
	public static void printPKIDetails(String dbType, String build, String version) {
		ConsoleOut.println(PKIServerUtil.productFullName + " " + version + " (Build " + build + ")"); //NO I18N
		ConsoleOut.println("Database : " + dbType); //NO I18N
	}
}
