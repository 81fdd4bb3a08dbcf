package com.calvodex.pki.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.PKIApiAuthentication;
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

	/**
	 * For a login that is not an Administrator, the criteria AND column = its login id; unchanged for one that is.
	 */
	public Criteria getLoggedInUserCriteriaForPMP_KMPExceptAdmin(Criteria criteria, Column column) throws Exception {
		PKIApiAuthentication auth = PKIApiAuthentication.getInstance();
		if ("Administrator".equalsIgnoreCase(auth.getUserRole())) { //NO I18N
			return criteria;
		}
		Criteria own = new Criteria(column, UserManagementUtil.getInstance().getLoginID(auth.getLoginName()), QueryConstants.EQUAL);
		return criteria == null ? own : criteria.and(own);
	}
}
