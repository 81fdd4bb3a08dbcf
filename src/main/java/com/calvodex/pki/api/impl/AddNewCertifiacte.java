/*
 * Collects the upload streams of a multipart request, one for each part that carries a file.
 */
package com.calvodex.pki.api.impl;

import com.calvodex.pki.api.ApiRequestParams;

import java.util.ArrayList;

import javax.servlet.http.Part;

public class AddNewCertifiacte {
	private static AddNewCertifiacte inst = null;

	public static AddNewCertifiacte getInstance() {
		if (inst == null) {
			inst = new AddNewCertifiacte();
		}
		return inst;
	}

	/**
	 * Input streams of the request's file parts.
	 */
	public ArrayList getFileInputStreamsForImageUpload(ApiRequestParams params) throws Exception {
		ArrayList list = new ArrayList();
		for (Part part : params.request.getParts()) {
			// Parts with no submitted file name, such as plain form fields, are skipped. The
			// streams are returned open, so the caller must close them.
			if (part.getSubmittedFileName() != null) {
				list.add(part.getInputStream());
			}
		}
		return list;
	}
}
