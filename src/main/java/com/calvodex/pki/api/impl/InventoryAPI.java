/*
 * Decides whether the logged-in login owns a certificate by comparing the certificate's
 * PKI_SSLCoreCertData OWNER_ID with that login's id from UserManagementUtil.
 */
package com.calvodex.pki.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.pki.admin.usermgmt.UserManagementUtil;
import com.calvodex.pki.api.PKIApiAuthentication;
import com.calvodex.pki.util.PKILookupUtil;

public class InventoryAPI {
	private static InventoryAPI inst = null;

	public static InventoryAPI getInstance() {
		if (inst == null) {
			inst = new InventoryAPI();
		}
		return inst;
	}

	/**
	 * True when the certificate's owner is the logged-in login.
	 */
	public boolean checkIfTheUserCanAccessCertificate(String certId) throws Exception {
		DataObject dobj = PKILookupUtil.getPersistence().get("PKI_SSLCoreCertData", new Criteria(new Column("PKI_SSLCoreCertData", "SSL_RESOURCEID"), certId, QueryConstants.EQUAL)); //NO I18N
		// An unknown certificate id denies access without looking up the login.
		if (dobj.isEmpty()) {
			return false;
		}
		Object ownerId = dobj.getFirstValue("PKI_SSLCoreCertData", "OWNER_ID"); //NO I18N
		// OWNER_ID is read as a Number so it compares whatever integer type it holds. A
		// certificate with no owner denies access. getLoginID throws when the login has no
		// AaaLogin row, so an unknown login ends in an exception rather than false.
		return ownerId != null && ((Number) ownerId).longValue() == UserManagementUtil.getInstance().getLoginID(PKIApiAuthentication.getInstance().getLoginName());
	}
}
