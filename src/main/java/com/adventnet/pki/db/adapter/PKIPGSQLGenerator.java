/*
 * Wraps a column value in a PostgreSQL pgcrypto symmetric-encryption call when the column is
 * marked encrypted, and returns it unchanged otherwise; supported data types without a base type
 * build their own expression instead.
 */
package com.adventnet.pki.db.adapter;

import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.ds.query.Column;
import com.adventnet.passtrix.db.adapter.PMPPGSQLGenerator;
import com.adventnet.passtrix.ed.PassTrixDBOnPremUtil;

public class PKIPGSQLGenerator extends PMPPGSQLGenerator {
	public String getDBSpecificEncryptionString(Column column, String value) {
		if(column.isEncrypted()) {

			String dt = column.getDefinition().getDataType();
			if(DataTypeManager.isDataTypeSupported(column.getDataType()) && DataTypeManager.getDataTypeDefinition(column.getDataType()).getBaseType() == null) {
				// A supported type with no base type supplies its own encryption SQL through the
				// generator registered for this database type.
				return DataTypeManager.getDataTypeDefinition(column.getDataType()).getDTSQLGenerator(this.dbType).getDTSpecificEncryptionString(column, value);
			}

			else if(DataTypeManager.isDataTypeSupported(column.getDataType()) && DataTypeManager.getDataTypeDefinition(column.getDataType()).getBaseType() != null) {
				// Derived types are encrypted according to their base type, so an SBLOB-based type
				// still gets the bytea form below.
				dt = DataTypeManager.getDataTypeDefinition(dt).getBaseType();
			}

			// For SBLOB the result has the shape pgp_sym_encrypt_bytea(value::BYTEA,'<key
			// SQL>','s2k-mode=1, cipher-algo=aes256'); any other type uses pgp_sym_encrypt without
			// the cast.
			String funcname = "SBLOB".equals(dt)? "pgp_sym_encrypt_bytea": "pgp_sym_encrypt";

			return new StringBuilder().append(funcname)
					.append("(").append(value)

					.append("SBLOB".equals(dt)?"::BYTEA":"")
					.append(",'")
					.append(PassTrixDBOnPremUtil.getDatabaseCryptographySQL(value,3))
					.append("','").append("s2k-mode=1")
					.append(", cipher-algo=aes256")
					.append("')")
					.toString();
		}


		return value;
	}
}
