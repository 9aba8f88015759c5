/*
 * Runs one request on a background thread and reports every stage on the main looper through the
 * RequestCallBack: onStart, onLoading from the file writer via updateProgress, then one of
 * onSuccess, onFailure or onStopped. Every report is posted through the same Handler, so they
 * arrive in the order they were posted and onStart always comes first. cancel sets a flag and
 * aborts the request; the flag turns a later success or I/O error into onStopped and makes
 * updateProgress return false.
 */
package com.nornetia.gameplus.upgradeutil.http;

import android.os.Handler;
import android.os.Looper;

import com.nornetia.gameplus.upgradeutil.exception.HttpException;
import com.nornetia.gameplus.upgradeutil.http.callback.FileDownloadHandler;
import com.nornetia.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.nornetia.gameplus.upgradeutil.http.callback.RequestCallBackHandler;
import com.nornetia.gameplus.upgradeutil.util.IOUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 在后台线程执行一次请求，回调都转到主线程
 */
public class HttpHandler<T> implements RequestCallBackHandler, Runnable {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final DefaultHttpClient client;
	private final HttpRequestBase request;
	private final String target;	//下载目标文件，为null时按字符串返回
	private final RequestCallBack<T> callBack;
	/**
	 * volatile because cancel runs on a different thread from run.
	 */
	private volatile boolean cancelled = false;

	public HttpHandler(DefaultHttpClient client, HttpRequestBase request, String target, RequestCallBack<T> callBack) {
		this.client = client;
		this.request = request;
		this.target = target;
		this.callBack = callBack;
	}

	/**
	 * 取消请求，停止下载，回调onStopped
	 */
	public void cancel() {
		cancelled = true;
		request.abort();
	}

	@Override
	public boolean updateProgress(final long total, final long current, boolean forceUpdateUI) {
		if (cancelled) {
			// false tells the file writer to stop.
			return false;
		}
		mainHandler.post(() -> callBack.onLoading(total, current, false));
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		mainHandler.post(() -> callBack.onStart());
		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			Object result;
			// Without a target every status ends in onSuccess, 404 included, so the caller must
			// check statusCode.
			if (target == null) {
				result = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
			} else if (statusCode >= 300) {
				String msg = response.getStatusLine().getReasonPhrase();
				HttpException error = new HttpException(statusCode, msg);
				mainHandler.post(() -> callBack.onFailure(error, msg));
				return;
			} else {
				// 206为续传，追加到已有文件；200重写文件
				result = new FileDownloadHandler().handleEntity(response.getEntity(), this, target, statusCode == 206, null);
			}
			// The unchecked cast holds because a target-less request yields a String and a
			// download yields what FileDownloadHandler returns.
			ResponseInfo<T> responseInfo = new ResponseInfo<T>(statusCode, (T) result);
			mainHandler.post(() -> {
				if (cancelled) {
					callBack.onStopped();
				} else {
					callBack.onSuccess(responseInfo);
				}
			});
		} catch (IOException e) {
			mainHandler.post(() -> {
				if (cancelled) {
					callBack.onStopped();
				} else {
					callBack.onFailure(new HttpException(e), e.getMessage());
				}
			});
		} finally {
			// Closed on every path; each handler owns its client.
			IOUtils.closeQuietly(client);
		}
	}
}
