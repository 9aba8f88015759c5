/*
 * Names the two request methods; HttpUtils.send sends anything other than POST as a GET.
 */
package com.nornetia.gameplus.upgradeutil.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
