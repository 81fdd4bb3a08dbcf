/*
 * Requests are routed by the path after the servlet mount and then by HTTP method. The module map
 * is filled once in the static block and only read afterwards. Exceptions from a module are logged
 * and surface as a ServletException.
 */
package com.calvodex.pki.api;

import com.calvodex.pki.api.impl.PkiExportUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /api/pki/restapi/&lt;apiName&gt; by the module registered for apiName: POST processRequest, GET processGet,
 * PUT processPut, DELETE processDelete; 404 for an unknown name.
 */
public class RESTApiServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(RESTApiServlet.class.getName());
	private static HashMap<String, RESTApiModule> modules = new HashMap<>();

	static {
		PkiExportUtil exportUtil = new PkiExportUtil();
		modules.put("export", exportUtil); //NO I18N
		// The same object serves both names, and params.apiName tells it which name was called.
		modules.put("nonReportExports", exportUtil); //NO I18N
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Path info starts with a slash, so "/export" becomes "export". Absent path info gives "",
		// which matches no module and returns 404. "/export/x" gives "export/x", which also
		// matches nothing.
		String apiName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		RESTApiModule module = modules.get(apiName);
		if (module == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ApiRequestParams params = new ApiRequestParams(request, response, apiName);
		try {
			// Method names are matched case-sensitively, and any other method, such as HEAD or
			// OPTIONS, gets 405.
			switch (request.getMethod()) {
			case "POST": //NO I18N
				module.processRequest(params);
				break;
			case "GET": //NO I18N
				module.processGet(params);
				break;
			case "PUT": //NO I18N
				module.processPut(params);
				break;
			case "DELETE": //NO I18N
				module.processDelete(params);
				break;
			default:
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception in REST API " + apiName, ex);
			// service may only throw ServletException or IOException, so checked module exceptions
			// are wrapped.
			throw new ServletException(ex);
		}
	}
}
