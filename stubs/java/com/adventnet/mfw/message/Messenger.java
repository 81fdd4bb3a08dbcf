/* Stand-in for the host framework's in-process messenger: publish hands the message to each listener of the topic. */
package com.adventnet.mfw.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Messenger {
	private static final HashMap<String, List<MessageListener>> listeners = new HashMap<>();

	/** The flag and the filter object are not used by this stand-in. */
	public static synchronized void subscribe(String topic, MessageListener listener, boolean flag, Object filter) {
		listeners.computeIfAbsent(topic, k -> new ArrayList<>()).add(listener);
	}

	public static void publish(String topic, Object message) {
		List<MessageListener> list;
		synchronized (Messenger.class) {
			list = new ArrayList<>(listeners.getOrDefault(topic, new ArrayList<>()));
		}
		for (MessageListener listener : list) {
			listener.onMessage(message);
		}
	}

	/** Drops every subscription (a new start of the host). */
	public static synchronized void clear() {
		listeners.clear();
	}
}
