/*
 * Turns each upgrade event into a JSON message for a Unity scene object. Init stores the name of
 * the target object. After that, every callback builds an object with "code" and "msg", plus a
 * nested "data" object for progress. It passes the string form to UnityPlayer.UnitySendMessage,
 * using the callback's own name as the Unity method name. Init must run before any event, since
 * every send reads myUnityObj. A JSONException is only printed, so the message is still sent with
 * whatever fields were added before the failure.
 */
package com.nornetia.gameplus.upgrade;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class sdgUpgradeU3dCallback implements UpgradeCallback{
	private static String TAG = "U3DWRAP";
	private static Logger logger=Logger.getLogger(sdgUpgradeU3dCallback.class);
	/**
	 * Name of the Unity GameObject that every send targets; stays null until Init is called.
	 */
	private String myUnityObj = null;
	
	/**
	 * Calling this again replaces the target for all later callbacks.
	 */
	public void Init(String _initUnityObj){
		Log.v(TAG,"call Init,in["+_initUnityObj+"]");
		myUnityObj = _initUnityObj;
		Log.v(TAG,"end call Init");
	}
	/**
	 * 下载开始回调
	 */
	public void onDownloadStart() {
		Log.v(TAG,"call onDownloadStart");
		JSONObject jsonResult = new JSONObject();
		try {
			// Start, cancel and MD5-start events carry no outcome, so they always send code 0 with
			// an empty msg.
			jsonResult.put("code", 0);
			jsonResult.put("msg", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onDownloadStart,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onDownloadStart", strRetCode);
	}

	/**
	 * 下载过程进度回调
	 * 
	 * @param progress
	 *            当前已下载的大小
	 * @param total
	 *            需要下载的总大小
	 */
	public void onDownloadChange(long progress, long total) {
		// Sent for every progress step without logging, unlike the other events. For 2048 of 8192
		// bytes, Unity gets code 0, an empty msg and data {progress:2048,total:8192}, so it must
		// read the nested object.
		JSONObject jsonResult = new JSONObject();
		JSONObject jsonData = new JSONObject();
		try {
			jsonResult.put("code", 0);
			jsonResult.put("msg", "");
			jsonData.put("progress", progress);
			jsonData.put("total", total);
			jsonResult.put("data", jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		UnityPlayer.UnitySendMessage(myUnityObj, "onDownloadChange", strRetCode);
	}

	/**
	 * 完成下载回调
	 * 
	 * @param bSuccess
	 *            是否下载成功
	 */
	public void onDownloadFinish(boolean bSuccess , String message) {
		Log.v(TAG,"call onDownloadFinish");
		JSONObject jsonResult = new JSONObject();
		try {
			// Code 1 means the download succeeded and 0 means it failed. Because a plain start
			// also sends 0, Unity must tell these events apart by method name.
			if(bSuccess) {
				jsonResult.put("code", 1);
			}
			else {
				jsonResult.put("code", 0);
			}
			jsonResult.put("msg", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onDownloadFinish,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onDownloadFinish", strRetCode);
	}

	/**
	 * 取消下载回调
	 */
	public void onDownloadCancel() {
		Log.v(TAG,"call onDownloadCancel");
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("code", 0);
			jsonResult.put("msg", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onDownloadCancel,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onDownloadCancel", strRetCode);
	}

	/**
	 * MD5校验开始
	 */
	public void onMD5CheckStart() {
		Log.v(TAG,"call onMD5CheckStart");
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("code", 0);
			jsonResult.put("msg", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onMD5CheckStart,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onMD5CheckStart", strRetCode);
	}

	/**
	 * 完成MD5校验回调
	 * 
	 * @param bSuccess
	 *            校验结果
	 */
	public void onMD5CheckFinish(boolean bSuccess,String message) {
		Log.v(TAG,"call onMD5CheckFinish");
		JSONObject jsonResult = new JSONObject();
		try {
			// Same mapping as onDownloadFinish: a passed check sends 1 and a failed one sends 0,
			// each with the given message.
			if(bSuccess) {
				jsonResult.put("code", 1);
			}
			else {
				jsonResult.put("code", 0);
			}
			jsonResult.put("msg", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onMD5CheckFinish,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onMD5CheckFinish", strRetCode);
	}


	/**
	 * 发生异常时的回调
	 * 
	 * @param sErrMsg
	 *            错误信息
	 */
	public void onError(String sErrMsg) {
		Log.v(TAG,"call onError");
		JSONObject jsonResult = new JSONObject();
		try {
			// Errors always send code 0, with the error text as msg.
			jsonResult.put("code", 0);
			jsonResult.put("msg", sErrMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onError,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onError", strRetCode);
	}

	public void onUpgradeInfoResult(int nResult,String sErrMsg) {
		Log.v(TAG,"call onUpgradeInfoResult");
		logger.debug("u3dcallback: onUpgradeInfoResult: " + nResult);
		JSONObject jsonResult = new JSONObject();
		try {
			// The code is passed through unchanged rather than mapped to 0 or 1, so its meaning
			// comes from the caller. It is also logged through log4j.
			jsonResult.put("code", nResult);
			jsonResult.put("msg", sErrMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onUpgradeInfoResult,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onUpgradeInfoResult", strRetCode);
	}
	
	public void onResetDownload(String sErrMsg) {
		Log.v(TAG,"call onResetDownloads");
		JSONObject jsonResult = new JSONObject();
		try {
			// A reset is reported like an error: code 0 and the given text in msg.
			jsonResult.put("code", 0);
			jsonResult.put("msg", sErrMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strRetCode = jsonResult.toString();
		Log.v(TAG,"end call onResetDownload,Result["+strRetCode+"]");
		UnityPlayer.UnitySendMessage(myUnityObj, "onResetDownload", strRetCode);
	}


}
