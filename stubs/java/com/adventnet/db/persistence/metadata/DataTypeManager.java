/*
 * Stand-in for the host framework's registry of custom data types. This project registers none,
 * so every type, SCHAR and SBLOB included, is answered as not supported.
 */
package com.adventnet.db.persistence.metadata;

import java.util.HashMap;

public class DataTypeManager {
	private static final HashMap<String, DataTypeDefinition> definitions = new HashMap<>();

	public static boolean isDataTypeSupported(String type) {
		return definitions.containsKey(type);
	}

	public static DataTypeDefinition getDataTypeDefinition(String type) {
		return definitions.get(type);
	}

	/** A registered custom type: its base type and its per-database SQL generator. */
	public interface DataTypeDefinition {
		String getBaseType();

		DTSQLGenerator getDTSQLGenerator(String dbType);
	}

	public interface DTSQLGenerator {
		String getDTSpecificEncryptionString(com.adventnet.ds.query.Column column, String value);
	}
}
