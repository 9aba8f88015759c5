/*
 * Stand-in for the GamePlus sign-in and billing SDK, which is not part of this project and is not
 * rebuilt: only the members GHome calls, doing plain local work with no server.
 */
package com.nornetia.gameplus.callback;

import java.util.Map;

public interface GlobalCallback {
	void callback(Map<?, ?> oData);
}
