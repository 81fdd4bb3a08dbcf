package com.calvodex.pki.api;

/**
 * A module of the REST API, called by RESTApiServlet for its API name.
 */
public interface RESTApiModule {
	void processRequest(ApiRequestParams params) throws Exception;

	void processGet(ApiRequestParams params) throws Exception;

	void processPut(ApiRequestParams params) throws Exception;

	void processDelete(ApiRequestParams params) throws Exception;
}
