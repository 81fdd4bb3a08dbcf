/* Stand-in for the host framework's service: created with its data, then started at server start. */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
	void create(DataObject dataObject) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
