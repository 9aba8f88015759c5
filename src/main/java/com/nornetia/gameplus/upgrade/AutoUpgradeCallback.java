/*
 * Shows the built-in screens of an automatic upgrade: a prompt when the check reports an update, a
 * horizontal progress dialog while the package downloads, and a message dialog when a download,
 * MD5 check or other step fails. The prompt's Update button passes this same object back to
 * UpgradeUtility.startUpdate, so the download and MD5 callbacks that follow arrive on this
 * instance and reuse its single progress dialog. The network state given to the constructor only
 * decides whether the prompt warns about mobile data.
 */
package com.nornetia.gameplus.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * startAutoUpdate使用的内置界面：更新提示、下载进度、出错提示
 */
public class AutoUpgradeCallback implements UpgradeCallback {
	private Context m_context = null;
	private UpgradeUtility m_upgradeUtility = null;
	/**
	 * Read only by onUpgradeInfoResult; it is fixed at construction, so a network change after
	 * that is not reflected in the prompt.
	 */
	private int m_networkState = 0;		//0无网络，1 WIFI，2其他网络
	private ProgressDialog m_progressDlg = null;
	
	public AutoUpgradeCallback(Context context, UpgradeUtility upgradeUtility, int networkState)
	{
		m_context = context;
		m_upgradeUtility = upgradeUtility;
		m_networkState = networkState;
	}
	
	/**
	 * 1强制更新：只能点更新；2可选更新：可取消；其他结果不提示
	 */
	public void onUpgradeInfoResult(int nResult, String sErrMsg)
	{
		if (nResult != 1 && nResult != 2)
		{
			return;
		}
		
		String strMsg = "发现新版本，是否立即更新？";
		// Any state other than 1 adds the mobile-data warning, including 0 (no network).
		if (m_networkState != 1)
		{
			strMsg += "\n当前为移动网络，下载将消耗手机流量";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context).setTitle("版本更新").setMessage(strMsg).setCancelable(false)
			.setPositiveButton("更新",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						m_upgradeUtility.startUpdate(AutoUpgradeCallback.this);
					}
				});
		
		// Only an optional update (2) gets a Cancel button; the dialog is not cancelable, so with
		// a forced update (1) Update is the only way out.
		if (nResult == 2)
		{
			builder.setNegativeButton("取消", null);
		}
		
		builder.show();
	}
	
	public void onDownloadStart()
	{
		// Built once and reused, so a download restarted after a cancel shows the same dialog
		// again.
		if (m_progressDlg == null)
		{
			m_progressDlg = new ProgressDialog(m_context);
			m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_progressDlg.setTitle("正在下载更新");
			m_progressDlg.setCancelable(false);
		}
		
		m_progressDlg.show();
	}
	
	public void onDownloadChange(long progress, long total)
	{
		if (m_progressDlg != null)
		{
			// Both longs are cast to int before they reach the dialog.
			m_progressDlg.setMax((int) total);
			m_progressDlg.setProgress((int) progress);
		}
	}
	
	public void onDownloadFinish(boolean bSuccess, String message)
	{
		dismissProgress();
		
		// A successful download closes the progress dialog without any message.
		if (!bSuccess)
		{
			showMessage(message);
		}
	}
	
	public void onDownloadCancel()
	{
		dismissProgress();
	}
	
	public void onMD5CheckStart()
	{
	}
	
	public void onMD5CheckFinish(boolean bSuccess, String message)
	{
		if (!bSuccess)
		{
			showMessage(message);
		}
	}
	
	public void onError(String sErrMsg)
	{
		showMessage(sErrMsg);
	}
	
	public void onResetDownload(String sErrMsg)
	{
	}
	
	private void dismissProgress()
	{
		if (m_progressDlg != null)
		{
			m_progressDlg.dismiss();
		}
	}
	
	private void showMessage(String strMsg)
	{
		new AlertDialog.Builder(m_context).setTitle("更新提示").setMessage(strMsg).setPositiveButton("确定", null).show();
	}
}
