/* Stand-in for the integrated host's multi-organization (MSP) helpers. */
package com.adventnet.passtrix;

public class MSPUtil {
	/** Multi-organization mode of the integrated host; the host's Starter sets it from server.conf (msp). */
	public static boolean isMSPEnabled = false;

	public static Long getOrgIdLongFromThreadLocal() {
		return Long.valueOf(PMPThreadLocal.getOrganization());
	}

	public static String getOrgIdFromThreadLocal() {
		return PMPThreadLocal.getOrganization();
	}

	/** {first id, last id} of the current organization, or null when it has none. */
	public static Long[] getOrgIdRange() {
		return AuditUtils.getOrganizationDetails().get(getOrgIdLongFromThreadLocal());
	}
}
