/* Stand-in for the integrated host's PostgreSQL functions. No effect: the H2 database needs none. */
package com.adventnet.passtrix.utils;

public class PGSQLServerFunctions {
	public static void createSQLFunctions() {
	}
}
