/*
 * Stand-in for the GamePlus sign-in and billing SDK, which is not part of this project and is not
 * rebuilt: only the members GHome calls, doing plain local work with no server.
 */
package com.nornetia.gameplus.util;

import android.content.Context;

public class AgreementUtil {
	/** True while the given version is not the one last accepted. */
	public static boolean isAgreementNeedUpdate(Context context, String version) {
		String accepted = context.getSharedPreferences("gameplus_agreement", 0).getString("accepted", null);
		return !version.equals(accepted);
	}
}
