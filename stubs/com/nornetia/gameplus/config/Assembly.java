/*
 * Stand-in for the GamePlus sign-in and billing SDK, which is not part of this project and is not
 * rebuilt: only the members GHome calls, doing plain local work with no server.
 */
package com.nornetia.gameplus.config;

public class Assembly {
	public static String agreementVersion = "1.0.0";
	public static int smsLogin_enable = 0;
	public static int showGAPPEnable = 0;
	public static int accountAppLogin_enable = 0;
	public static String accountAppPackageName = "";
	public static String accountAppDownloadUrl = "";
	public static boolean adBannerEnable = false;
}
