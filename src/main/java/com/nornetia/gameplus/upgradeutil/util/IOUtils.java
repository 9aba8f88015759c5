/*
 * Closes a Closeable without letting any failure escape, so it can be called from finally blocks.
 */
package com.nornetia.gameplus.upgradeutil.util;

import java.io.Closeable;

public class IOUtils {

	/**
	 * 关闭流，忽略null和关闭时的异常
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable e) {
			}
		}
	}
}
