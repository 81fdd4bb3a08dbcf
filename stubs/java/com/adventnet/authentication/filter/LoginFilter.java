/*
 * Stand-in for the host framework's login filter: HTTP Basic against the host's AaaLogin table (SHA-256 hex
 * password hash) with the role names of AaaLoginRole; sets the thread's credential for the request and answers
 * request.isUserInRole from those role names and the account role. 401 otherwise.
 */
package com.adventnet.authentication.filter;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.codec.binary.Hex;

public class LoginFilter implements Filter {

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String name = null;
		List<String> roles = null;
		String accountRole = null;
		try {
			String header = request.getHeader("Authorization");
			if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
				String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
				Row login = persistence.get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), pair[0], QueryConstants.EQUAL)).getFirstRow("AaaLogin");
				String hash = Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(pair[1].getBytes(StandardCharsets.UTF_8)));
				if (hash.equalsIgnoreCase((String) login.get("PASSWORD_HASH"))) {
					name = pair[0];
					accountRole = (String) login.get("ACCOUNT_ROLE");
					roles = PMPUserUtil.getFeatureRolesOfUser((Long) login.get("LOGIN_ID"));
				}
			}
		} catch (Exception ex) {
			name = null;
		}
		if (name == null) {
			HttpServletResponse response = (HttpServletResponse) res;
			response.setHeader("WWW-Authenticate", "Basic realm=\"pki\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final List<String> userRoles = roles;
		final String role = accountRole;
		AuthUtil.setUserCredential(new AuthUtil.Credential(name, roles));
		try {
			chain.doFilter(new HttpServletRequestWrapper(request) {
				public boolean isUserInRole(String r) {
					return userRoles.contains(r) || (r != null && r.equals(role));
				}
			}, res);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}
}
