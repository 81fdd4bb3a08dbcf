/* Stand-in for the integrated host's SQL Server procedures. No effect: the H2 database needs none. */
package com.adventnet.passtrix.utils;

public class SQLServerProcedure {
	public static void createSQLFunctions() {
	}
}
