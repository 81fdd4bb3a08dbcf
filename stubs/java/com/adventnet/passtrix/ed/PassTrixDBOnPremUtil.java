/* Stand-in for the integrated host's database cryptography helpers: the database encryption key. */
package com.adventnet.passtrix.ed;

import com.adventnet.persistence.PersistenceInitializer;

public class PassTrixDBOnPremUtil {
	/** The database encryption key of server.conf, for SQL that encrypts value. */
	public static String getDatabaseCryptographySQL(String value, int mode) {
		return PersistenceInitializer.getConfigurationValue("db.encryption.key");
	}

	/** No effect: the database password stays as server.conf holds it. */
	public static void encryptDatabaseUserPassword() {
	}
}
