package com.calvodex.pki.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A grid's REST API call: the page asked for and the rows per page, from the page and rows
 * parameters.
 */
public class JQGridRequestParams extends ApiRequestParams {
	public GridContext ctx = new GridContext();

	public JQGridRequestParams(HttpServletRequest request, HttpServletResponse response, String apiName) {
		super(request, response, apiName);
		String page = request.getParameter("page"); //NO I18N
		String rows = request.getParameter("rows"); //NO I18N
		ctx.pageNumber = page != null ? Integer.parseInt(page) : 1;
		ctx.rowsPerPage = rows != null ? Integer.parseInt(rows) : 10;
	}

	public static class GridContext {
		public int pageNumber;
		public int rowsPerPage;
	}
}
