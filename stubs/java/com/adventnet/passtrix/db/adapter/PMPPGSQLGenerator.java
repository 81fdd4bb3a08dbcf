/* Stand-in for the integrated host's PostgreSQL SQL generator: the base that holds the database type. */
package com.adventnet.passtrix.db.adapter;

public class PMPPGSQLGenerator {
	protected String dbType = "postgres";
}
