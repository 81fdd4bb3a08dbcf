package com.calvodex.pki.api.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pki.util.PKIServerUtil;

import org.json.JSONObject;

public class AdminSettings {
	private static AdminSettings inst = null;

	public static AdminSettings getInstance() {
		if (inst == null) {
			inst = new AdminSettings();
		}
		return inst;
	}

	/**
	 * The METracker setting of PKI_PropertyList; false when no row holds it.
	 */
	public boolean isMeTrackerEnabled() throws Exception {
		Criteria cri = new Criteria(new Column("PKI_PropertyList", "PROPERTY_NAME"), "MeTrackerEnabled", QueryConstants.EQUAL); //NO I18N
		DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_PropertyList", cri); //NO I18N
		return !dobj.isEmpty() && Boolean.parseBoolean((String) dobj.getFirstValue("PKI_PropertyList", "PROPERTY_VALUE")); //NO I18N
	}

	/**
	 * The stored proxy: DIRECT_CONNECTION, PROXY_HOST, PROXY_PORT, PROXY_USERNAME, PROXY_PASSWORD (a missing
	 * value leaves its key out); DIRECT_CONNECTION 1 alone when none is stored.
	 */
	public JSONObject getProxyServer() throws Exception {
		JSONObject proxy = new JSONObject();
		DataObject dobj = PKIServerUtil.getInstance().getDataObjectWithoutOrgCriteria("PKI_ProxySettings", null); //NO I18N
		if (dobj.isEmpty()) {
			return proxy.put("DIRECT_CONNECTION", 1); //NO I18N
		}
		Row row = dobj.getFirstRow("PKI_ProxySettings"); //NO I18N
		for (String col : new String[] { "DIRECT_CONNECTION", "PROXY_HOST", "PROXY_PORT", "PROXY_USERNAME", "PROXY_PASSWORD" }) { //NO I18N
			proxy.put(col, row.get(col));
		}
		return proxy;
	}
}
