/*
 * Builds upgrade event reports and posts them as forms to the submit URL held by UpgradeUtility.
 * One lazily created instance keeps the context of the current upgrade, namely device id, app,
 * channel, package, both versions, HTTP code, server IP and downloaded bytes, which Init and the
 * setters fill in any order. Each sendReport call copies the current values into a new form and
 * queues it on the client shared from UpgradeUtility, so the caller never waits. Nothing is sent
 * while the submit URL is null or empty, and a failed post is only logged.
 */
package com.nornetia.gameplus.upgrade;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.log4j.Logger;

/**
 * 升级流程事件上报，提交到UpgradeUtility.m_dataSubmitUrl
 */
public class EventSubmit {
	private static EventSubmit m_instance = null;
	
	private Logger myLog = null;
	private String m_strDeviceID = null;
	private String m_strAppID = null;
	private String m_strChannelID = null;
	private String m_packageName = null;
	private String m_apkCurrentVersion = null;
	private String m_apkTargetVersion = null;
	private String m_strHttpResCode = null;
	private String m_serverIP = null;
	private long m_downloadBytes = 0;
	
	public static EventSubmit getInstance()
	{
		if (m_instance == null)
		{
			// Checked again under the lock so two threads that both pass the first check still
			// create a single instance.
			synchronized (EventSubmit.class)
			{
				if (m_instance == null)
				{
					m_instance = new EventSubmit();
				}
			}
		}
		
		return m_instance;
	}
	
	public void Init(Context context)
	{
		// Needs a Context, so it is the one field filled by Init rather than a setter.
		m_strDeviceID = CommonUtility.getDeviceId(context);
	}
	
	public void setStrAppID(String strAppID)
	{
		m_strAppID = strAppID;
	}
	
	public void setStrChannelID(String strChannelID)
	{
		m_strChannelID = strChannelID;
	}
	
	public void setPackageName(String packageName)
	{
		m_packageName = packageName;
	}
	
	public void setAPKCurrentVersion(String apkCurrentVersion)
	{
		m_apkCurrentVersion = apkCurrentVersion;
	}
	
	public void setAPKTargetVersion(String apkTargetVersion)
	{
		m_apkTargetVersion = apkTargetVersion;
	}
	
	public void setStrHttpResCode(String strHttpResCode)
	{
		m_strHttpResCode = strHttpResCode;
	}
	
	public void setServerIP(String serverIP)
	{
		m_serverIP = serverIP;
	}
	
	public void setDownloadBytes(long downloadBytes)
	{
		m_downloadBytes = downloadBytes;
	}
	
	public void sendReport(String strType, String strStep, String strErrType, String strErrCode)
	{
		// The short form sends an empty msg.
		sendReport(strType, strStep, strErrType, strErrCode, "");
	}
	
	/**
	 * 后台提交一条事件，失败只记录日志
	 *@param	strType		业务类型
	 *@param	strStep		流程阶段（01初始化，02更新流程，99出错）
	 *@param	strErrType	错误类型
	 *@param	strErrCode	事件代码
	 *@param	strMsg		附加信息
	 */
	public void sendReport(String strType, String strStep, String strErrType, String strErrCode, String strMsg)
	{
		// Read on every call, so a URL set after Init still takes effect and clearing it stops
		// reports.
		final String strUrl = UpgradeUtility.m_dataSubmitUrl;
		if (strUrl == null || strUrl.length() == 0)
		{
			return;
		}
		
		FormBody.Builder builder = new FormBody.Builder();
		// Fields keep this fixed order; the tests match the body by prefix, so type, step,
		// errType, errCode, msg, appId and channelId must stay first and in this order.
		add(builder, "type", strType);
		add(builder, "step", strStep);
		add(builder, "errType", strErrType);
		add(builder, "errCode", strErrCode);
		add(builder, "msg", strMsg);
		add(builder, "appId", m_strAppID);
		add(builder, "channelId", m_strChannelID);
		add(builder, "packageName", m_packageName);
		add(builder, "currentVersion", m_apkCurrentVersion);
		add(builder, "targetVersion", m_apkTargetVersion);
		add(builder, "httpCode", m_strHttpResCode);
		add(builder, "serverIp", m_serverIP);
		// Always sent; it is 0 until setDownloadBytes is called.
		add(builder, "downloadBytes", String.valueOf(m_downloadBytes));
		add(builder, "deviceId", m_strDeviceID);
		
		Request request = new Request.Builder()
				.url(strUrl)
				.post(builder.build())
				.build();
		
		// enqueue returns at once and the callbacks run on the client's threads; nothing is
		// retried.
		UpgradeUtility.getClientInstance().newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				getLogger().error("sendReport failed: " + strUrl + " [" + e.getMessage() + "]");
			}
			
			@Override
			public void onResponse(Call call, Response response)
			{
				if (!response.isSuccessful())
				{
					getLogger().error("sendReport bad code: " + response.code());
				}
				// Closed on every response, successful or not, so the connection is released.
				response.close();
			}
		});
	}
	
	//未设置的值按空串提交
	private void add(FormBody.Builder builder, String strName, String strValue)
	{
		builder.add(strName, strValue == null ? "" : strValue);
	}
	
	public Logger getLogger()
	{
		// Created on first use.
		if (myLog == null)
		{
			myLog = Logger.getLogger(EventSubmit.class);
		}
		
		return myLog;
	}
}
