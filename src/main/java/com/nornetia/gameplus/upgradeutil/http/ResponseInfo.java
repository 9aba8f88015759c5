/*
 * Immutable pair of the HTTP status code and the result produced for that response.
 */
package com.nornetia.gameplus.upgradeutil.http;

public class ResponseInfo<T> {
	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
