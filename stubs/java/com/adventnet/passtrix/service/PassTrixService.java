/* Stand-in for the integrated host's service. No effect: it has nothing to create here. */
package com.adventnet.passtrix.service;

import com.adventnet.persistence.DataObject;

public class PassTrixService {
	public void create(DataObject dataObject) {
	}
}
