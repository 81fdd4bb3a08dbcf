/*
 * Flattens a servlet request's parameters into a map from parameter name to a single string value.
 */
package com.calvodex.pki.mail;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class EmailScheduleReportUtil {
	private static EmailScheduleReportUtil inst = null;

	public static EmailScheduleReportUtil getInstance() {
		if (inst == null) {
			inst = new EmailScheduleReportUtil();
		}
		return inst;
	}

	/**
	 * The request's parameters, the first value of each.
	 */
	public HashMap<String, String> getMapFromRequestParameters(HttpServletRequest request) {
		HashMap<String, String> map = new HashMap<>();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			// getParameter returns only the first of several values, so for a=1&a=2 the map holds
			// a=1 and the second value is lost.
			map.put(name, request.getParameter(name));
		}
		return map;
	}
}
