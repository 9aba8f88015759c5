/*
 * Lets the code writing a download report its progress and learn whether to continue.
 */
package com.nornetia.gameplus.upgradeutil.http.callback;

public interface RequestCallBackHandler {

	/**
	 * 下载进度，返回false时停止下载
	 */
	boolean updateProgress(long total, long current, boolean forceUpdateUI);
}
