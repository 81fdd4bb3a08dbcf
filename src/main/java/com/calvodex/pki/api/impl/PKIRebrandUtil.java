package com.calvodex.pki.api.impl;

import com.calvodex.pki.util.PKIServerUtil;

import java.util.HashMap;

public class PKIRebrandUtil {

	/**
	 * The brand values of product.conf: productName, productFullName, brandPlusProductName, productKey and
	 * fileName (the logo).
	 */
	public static HashMap<String, String> getNewBrandName() {
		HashMap<String, String> brand = new HashMap<String, String>();
		for (String key : new String[] { "productName", "productFullName", "brandPlusProductName", "productKey" }) { //NO I18N
			brand.put(key, PKIServerUtil.getProductProperty(key));
		}
		brand.put("fileName", PKIServerUtil.getProductProperty("logoFileName")); //NO I18N
		return brand;
	}
}
