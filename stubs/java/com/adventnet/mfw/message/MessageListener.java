/* Stand-in for the host framework's message listener. */
package com.adventnet.mfw.message;

public interface MessageListener {
	void onMessage(Object message);
}
