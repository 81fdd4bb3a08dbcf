/* Stand-in for the host framework's bean lookup: the persistence and scheduler beans by name. */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.taskengine.Scheduler;

public class BeanUtil {
	public static Object lookup(String beanName) throws Exception {
		if ("Persistence".equals(beanName)) {
			return PersistenceImpl.getInstance();
		}
		if ("Scheduler".equals(beanName)) {
			return Scheduler.getInstance();
		}
		throw new Exception("No bean named " + beanName);
	}
}
