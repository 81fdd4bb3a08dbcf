/* Stand-in for the integrated host's request thread-locals (client call, organization filter, MSP flags). */
package com.adventnet.passtrix;

public class PMPThreadLocal {
	private static final ThreadLocal<String> isClientCall = new ThreadLocal<>();
	private static final ThreadLocal<String> skipOrganizationFilter = new ThreadLocal<>();
	private static final ThreadLocal<String> organization = new ThreadLocal<>();
	private static final ThreadLocal<String> isMSPUser = new ThreadLocal<>();
	private static final ThreadLocal<String> isMSPAdmin = new ThreadLocal<>();

	public static void setIsClientCall(String value) {
		isClientCall.set(value);
	}

	public static String getSkipOrganizationFilter() {
		return skipOrganizationFilter.get();
	}

	public static void setSkipOrganizationFilter(String value) {
		skipOrganizationFilter.set(value);
	}

	public static String getOrganization() {
		return organization.get();
	}

	public static void setOrganization(String value) {
		organization.set(value);
	}

	public static String getIsMSPUser() {
		return isMSPUser.get();
	}

	public static void setIsMSPUser(String value) {
		isMSPUser.set(value);
	}

	public static String getIsMSPAdmin() {
		return isMSPAdmin.get();
	}

	public static void setIsMSPAdmin(String value) {
		isMSPAdmin.set(value);
	}

	public static void clearClientThreadSettings() {
		isClientCall.remove();
		skipOrganizationFilter.remove();
		organization.remove();
		isMSPUser.remove();
		isMSPAdmin.remove();
	}
}
