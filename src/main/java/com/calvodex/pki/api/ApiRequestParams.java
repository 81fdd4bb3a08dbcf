package com.calvodex.pki.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One REST API call: its request, response and API name.
 */
public class ApiRequestParams {
	public HttpServletRequest request;
	public HttpServletResponse response;
	public String apiName;

	public ApiRequestParams(HttpServletRequest request, HttpServletResponse response, String apiName) {
		this.request = request;
		this.response = response;
		this.apiName = apiName;
	}
}
