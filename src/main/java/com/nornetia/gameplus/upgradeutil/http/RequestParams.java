/*
 * Collects form fields and encodes them as a UTF-8 URL-encoded body. Pairs accumulate across calls
 * with duplicates kept, and each getEntity call builds a new entity from the list as it stands.
 */
package com.nornetia.gameplus.upgradeutil.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class RequestParams {
	private List<NameValuePair> bodyParams = new ArrayList<NameValuePair>();

	public void addBodyParameter(List<NameValuePair> nameValuePairs) {
		bodyParams.addAll(nameValuePairs);
	}

	/**
	 * 表单请求体（UTF-8）
	 */
	public HttpEntity getEntity() {
		return new UrlEncodedFormEntity(bodyParams, StandardCharsets.UTF_8);
	}
}
