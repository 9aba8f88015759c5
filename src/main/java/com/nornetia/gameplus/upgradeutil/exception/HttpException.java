/*
 * Carries the HTTP status code of a failed request, or 0 when it wraps an I/O error through the
 * cause constructor.
 */
package com.nornetia.gameplus.upgradeutil.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * HTTP状态码，IO出错时为0
	 */
	private int exceptionCode;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
