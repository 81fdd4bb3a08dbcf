package com.calvodex.pki.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PKILookupUtil {
	private static Logger logger = Logger.getLogger(PKILookupUtil.class.getName());

	/**
	 * The host's persistence bean; null when the lookup fails.
	 */
	public static Persistence getPersistence() {
		try {
			return (Persistence) BeanUtil.lookup("Persistence"); //NO I18N
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in looking up persistence:", ex);
		}
		return null;
	}
}
