/*
 * Stand-in for the GamePlus sign-in and billing SDK, which is not part of this project and is not
 * rebuilt: only the members GHome calls, doing plain local work with no server.
 */
package com.nornetia.gameplus.util;

public class ErrorCodeUtil {
	/** The service's error-code table is not here: every code keeps its default message. */
	public static String getMessageByErrorCode(String code, String defaultMessage) {
		return defaultMessage;
	}
}
