package com.calvodex.pki.api.impl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.sql.Timestamp;
import java.util.HashMap;

public class AuditAPI {
	private static AuditAPI inst = null;

	public static AuditAPI getInstance() {
		if (inst == null) {
			inst = new AuditAPI();
		}
		return inst;
	}

	/**
	 * Adds one row to the PKI audit table.
	 */
	public void addPKIAudit(String userName, String operation, String reason, String keyParams) throws Exception {
		Row row = new Row("PKI_Audit");
		row.set("AUDIT_TIME", new Timestamp(System.currentTimeMillis()));
		row.set("USER_NAME", userName);
		row.set("OPERATION", operation);
		row.set("REASON", reason);
		row.set("KEY_PARAMS", keyParams);
		DataObject dobj = new WritableDataObject();
		dobj.addRow(row);
		PKILookupUtil.getPersistence().add(dobj);
	}

	/**
	 * Audits a map holding userName, operation, reason and key_params.
	 */
	public void populatePKIAudit(HashMap auditMap) throws Exception {
		addPKIAudit((String) auditMap.get("userName"), (String) auditMap.get("operation"), (String) auditMap.get("reason"), (String) auditMap.get("key_params"));
	}
}
