/*
 * Base for request callbacks: only success and failure must be written, while onStart, onLoading
 * and onStopped do nothing unless a subclass overrides them.
 */
package com.nornetia.gameplus.upgradeutil.http.callback;

import com.nornetia.gameplus.upgradeutil.exception.HttpException;
import com.nornetia.gameplus.upgradeutil.http.ResponseInfo;

/**
 * 请求回调，都在主线程调用：onStart，onLoading，然后onSuccess、onFailure或onStopped之一
 */
public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	/**
	 * 取消后调用
	 */
	public void onStopped() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
