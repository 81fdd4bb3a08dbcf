package com.calvodex.pki.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.pki.util.PKILookupUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIRoles {
	private static Logger logger = Logger.getLogger(PKIRoles.class.getName());
	/** The role names that PkiExportUtil.checkRoleValid maps the reports to. */
	private static final String[] ROLES = { "SSHResource_Report", "Key_Report", "ServerAccess_Report", "SSL_Report", "AWS", "Azure", //NO I18N
			"AllKeys_Report", "Audit_Report", "KEYSTORE_Report", "PGP", "View_schedule_Audit", "Discovered_Key_Import" }; //NO I18N

	/**
	 * Grants each Administrator login every role it lacks.
	 */
	public static void roleOperations() throws Exception {
		Persistence persistence = PKILookupUtil.getPersistence();
		DataObject admins = persistence.get("AaaLogin", new Criteria(new Column("AaaLogin", "ACCOUNT_ROLE"), "Administrator", QueryConstants.EQUAL)); //NO I18N
		WritableDataObject added = new WritableDataObject();
		Iterator iter = admins.getRows("AaaLogin"); //NO I18N
		while (iter.hasNext()) {
			Object loginId = ((Row) iter.next()).get("LOGIN_ID"); //NO I18N
			DataObject granted = persistence.get("AaaLoginRole", new Criteria(new Column("AaaLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL)); //NO I18N
			for (String role : ROLES) {
				if (granted.getValue("AaaLoginRole", "ROLE_NAME", new Criteria(new Column("AaaLoginRole", "ROLE_NAME"), role, QueryConstants.EQUAL)) == null) { //NO I18N
					Row row = new Row("AaaLoginRole"); //NO I18N
					row.set("LOGIN_ID", loginId); //NO I18N
					row.set("ROLE_NAME", role); //NO I18N
					added.addRow(row);
				}
			}
		}
		persistence.add(added);
		logger.log(Level.INFO, "Roles granted to the administrators"); //NO I18N
	}
}
