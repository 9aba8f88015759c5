/*
 * Stand-in for the GamePlus sign-in and billing SDK, which is not part of this project and is not
 * rebuilt: only the members GHome calls, doing plain local work with no server.
 */
package com.nornetia.gameplus.log;

import android.util.Log;

import com.nornetia.gameplus.GamePlus;

public class LogDebugger {
	public static void println(String line) {
		if (GamePlus.logEnabled) {
			Log.d("GamePlus", line);
		}
	}

	public static void print(String line) {
		println(line);
	}
}
