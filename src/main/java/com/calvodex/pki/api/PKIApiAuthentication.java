package com.calvodex.pki.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;

public class PKIApiAuthentication {
	private static PKIApiAuthentication inst = null;

	public static PKIApiAuthentication getInstance() {
		if (inst == null) {
			inst = new PKIApiAuthentication();
		}
		return inst;
	}

	/**
	 * The login name of the thread's credential; null when no login is set.
	 */
	public String getLoginName() {
		AuthUtil.Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getLoginName();
	}

	/**
	 * The account role of the logged-in login; null when it has none.
	 */
	public String getUserRole() throws Exception {
		Row row = UserManagementUtil.getLoginRow(getLoginName());
		return row == null ? null : (String) row.get("ACCOUNT_ROLE"); //NO I18N
	}
}
