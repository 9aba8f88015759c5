/*
 * Starts each HTTP request on a new thread of its own: send issues a GET or a form POST and hands
 * back the body as a string, while download streams the body into a file and can resume it. Both
 * build the request and pass it to start, which creates a fresh client with the current timeout,
 * wraps it in an HttpHandler and starts that handler. The handler is returned so the caller can
 * cancel it.
 */
package com.nornetia.gameplus.upgradeutil;

import com.nornetia.gameplus.upgradeutil.http.HttpHandler;
import com.nornetia.gameplus.upgradeutil.http.RequestParams;
import com.nornetia.gameplus.upgradeutil.http.callback.RequestCallBack;
import com.nornetia.gameplus.upgradeutil.http.client.HttpRequest;

import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpUtils {
	/**
	 * Used as both the connect and the read timeout; a change applies only to requests started
	 * later, since start reads it for each new client.
	 */
	private int timeout = 15000;	//连接和读取超时（ms）

	public void configTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 发送请求，任何HTTP应答都回调onSuccess（由调用方判断状态码）
	 */
	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack) {
		HttpRequestBase request;
		// params is used only for POST and must not be null there; a GET ignores it.
		if (method == HttpRequest.HttpMethod.POST) {
			HttpPost post = new HttpPost(url);
			post.setEntity(params.getEntity());
			request = post;
		} else {
			request = new HttpGet(url);
		}
		return start(request, null, callBack);
	}

	/**
	 * 下载到target，autoResume时从已有文件末尾续传
	 */
	public HttpHandler<File> download(String url, String target, boolean autoResume,
			RequestCallBack<File> callBack) {
		HttpGet request = new HttpGet(url);
		long length = new File(target).length();
		// For example, an existing 12000-byte file sends Range: bytes=12000-; a missing or empty
		// file has length 0 and downloads from the start.
		if (autoResume && length > 0) {
			request.setHeader("Range", "bytes=" + length + "-");
		}
		return start(request, target, callBack);
	}

	private <T> HttpHandler<T> start(HttpRequestBase request, String target, RequestCallBack<T> callBack) {
		// A new client per request, closed by the handler when it finishes, so requests share no
		// connection state.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
		HttpHandler<T> handler = new HttpHandler<T>(client, request, target, callBack);
		new Thread(handler).start();
		return handler;
	}
}
