/*
 * Exposes static entry points that Unity code calls to configure and drive one shared
 * UpgradeUtility, whose events go through one shared sdgUpgradeU3dCallback. The setters pass game,
 * channel and URL values straight through. The blocking InitUpgrade variants run on the caller's
 * thread. The async init, startUpdate and stopUpdate post their work to the current activity's UI
 * thread instead. The first async init or startUpdate fixes which Unity object receives events.
 */
package com.nornetia.gameplus.upgrade;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class sdgUpgradeU3dWrap extends UnityPlayerActivity
{
	private static String TAG = "U3DWRAP";
	/**
	 * These statics live as long as the class is loaded, so settings and the callback target
	 * persist across calls.
	 */
	private static UpgradeUtility s_updateUtil = new UpgradeUtility();
	private static sdgUpgradeU3dCallback s_callback = new sdgUpgradeU3dCallback();  //upgrade的回调
	/**
	 * Guards the one-time Init: after the first caller, any different _unityObj passed in is
	 * ignored.
	 */
	private static boolean bCallbackInit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	
	public static void SetGameId(String strGameId){
		Log.v(TAG,"call SetGameId");
		s_updateUtil.SetGameId(strGameId);
	}
	
	public static void SetChannelId(String strChannelId){
		Log.v(TAG,"call SetChannelId");
		s_updateUtil.SetChannelId(strChannelId);
	}
	
	public static void SetDataSubmitUrl(String strDataSubmitUrl){
		Log.v(TAG,"call SetDataSubmitUrl");
		s_updateUtil.SetDataSubmitUrl(strDataSubmitUrl);
	}
	
	public static void SetVerCtrlUrl(String strVerCtrlUrl){
		Log.v(TAG,"call SetVerCtrlUrl");
		s_updateUtil.SetVerCtrlUrl(strVerCtrlUrl);
	}

	
	public static int checkNetworkStatus(){
		Log.v(TAG,"call checkNetworkStatus,in["+UnityPlayer.currentActivity+"]");
		int networkState = s_updateUtil.checkNetworkStatus(UnityPlayer.currentActivity,false);
		Log.v(TAG,"end call checkNetworkStatus,Result["+networkState+"]");
		return networkState;
	}
	

	
	/**
	 * Uses a fixed timeout of 3000. The v2 variants take an area id and the v1 variants do not.
	 */
	public static int InitUpgrade(String strAreaId){
		return InitUpgradeEx(3000, strAreaId);
	}

	/**
	 * Runs synchronously on the calling thread and returns UpgradeUtility's result code unchanged.
	 */
	public static int InitUpgradeEx(int nTimeout, String strAreaId){
			Log.v(TAG,"call v2 InitUpgrade");
			int iResult = s_updateUtil.InitUpgrade(UnityPlayer.currentActivity,nTimeout,strAreaId);
			Log.v(TAG,"end call v2 InitUpgrade,Result["+iResult+"]");
			return iResult;
	}
	
	
	public static int InitUpgrade() {
		return InitUpgradeEx(3000);
	}
	public static int InitUpgradeEx(int nTimeout) {
			Log.v(TAG,"call v1 InitUpgrade");
			int iResult = s_updateUtil.InitUpgrade(UnityPlayer.currentActivity,nTimeout);
			Log.v(TAG,"end call v1 InitUpgrade,Result["+iResult+"]");
			return iResult;
   }
	

	
	public static void InitUpgradeAsync(final String _unityObj) {
		Log.v(TAG,"call v1 InitUpgradeAsync");
		if(!bCallbackInit){
			s_callback.Init(_unityObj);
			bCallbackInit = true;
		}
		
		// Because the work is posted to the UI thread, its result reaches Unity through
		// s_callback, not as a return value.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
			public void run() {
				s_updateUtil.InitUpgradeAsync(UnityPlayer.currentActivity,s_callback);
		}});
		Log.v(TAG,"end call v1 InitUpgradeAsync");
	}
	
	public static void InitUpgradeAsync(final String _unityObj,final int nTimeout,final String strAreaId) {
		Log.v(TAG,"call v2 InitUpgradeAsync");
		if(!bCallbackInit){
			s_callback.Init(_unityObj);
			bCallbackInit = true;
		}
		UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
			public void run() {
				s_updateUtil.InitUpgradeAsync(UnityPlayer.currentActivity,nTimeout,strAreaId,s_callback);
		}});
		Log.v(TAG,"end call v2 InitUpgradeAsync");
	}
	
	
	/**
	 * Initializes the callback if no async init has done so, so an update started without
	 * InitUpgradeAsync still reports to Unity.
	 */
	public static void startUpdate(final String _unityObj) {
		Log.v(TAG,"call startUpdate,in["+_unityObj+"]");
		if(!bCallbackInit){
			Log.v(TAG,"call startUpdate,not init,start init["+_unityObj+"]");
			s_callback.Init(_unityObj);
			bCallbackInit = true;
			Log.v(TAG,"init["+_unityObj+"] OK");
		}
		UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
			public void run() {
				Log.v(TAG,"call s_updateUtil.startUpdate");
				s_updateUtil.startUpdate(s_callback);
				Log.v(TAG,"end call s_updateUtil.startUpdate");
		}});
		Log.v(TAG,"end call startUpdate");
	}
	
	/**
	 * Leaves the callback untouched. When called off the UI thread, the stop is queued and may run
	 * after this method returns.
	 */
	public static void stopUpdate() {
		Log.v(TAG,"call stopUpdate");
		UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
			public void run() {
				s_updateUtil.stopUpdate();
		}});
		Log.v(TAG,"end call stopUpdate");
	}

}
