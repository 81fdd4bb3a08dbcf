package com.calvodex.pki.license;

import com.calvodex.pki.util.PKIServerUtil;

import java.util.HashMap;

public class PKILicenseMgmt {
	private static PKILicenseMgmt inst = null;

	public static PKILicenseMgmt getInstance() {
		if (inst == null) {
			inst = new PKILicenseMgmt();
		}
		return inst;
	}

	/**
	 * The version and build of product.conf; a value that is absent is left out.
	 */
	public HashMap getLicenseInfo() {
		HashMap map = new HashMap();
		for (String key : new String[] { "version", "build" }) { //NO I18N
			String value = PKIServerUtil.getProductProperty(key);
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}

	public static String getLicenseTo() {
		return PKIServerUtil.getProductProperty("licenseTo"); //NO I18N
	}

	public static String getLicenseExpireDate() {
		return PKIServerUtil.getProductProperty("licenseExpireDate"); //NO I18N
	}

	public static String getLicenseType() {
		return PKIServerUtil.getProductProperty("licenseType"); //NO I18N
	}
}
