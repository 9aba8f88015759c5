package com.nornetia.gameplus.upgrade;

/**
 * 升级流程回调
 */
public interface UpgradeCallback {
	/**
	 * 下载开始
	 */
	void onDownloadStart();
	
	/**
	 * 下载进度，progress已下载大小，total总大小
	 */
	void onDownloadChange(long progress, long total);
	
	/**
	 * 下载完成，bSuccess是否成功
	 */
	void onDownloadFinish(boolean bSuccess, String message);
	
	/**
	 * 下载被取消
	 */
	void onDownloadCancel();
	
	/**
	 * MD5校验开始
	 */
	void onMD5CheckStart();
	
	/**
	 * MD5校验完成，bSuccess校验结果
	 */
	void onMD5CheckFinish(boolean bSuccess, String message);
	
	/**
	 * 发生错误
	 */
	void onError(String sErrMsg);
	
	/**
	 * 更新信息查询结果，代码见UpgradeUtility.InitUpgradeAsync
	 */
	void onUpgradeInfoResult(int nResult, String sErrMsg);
	
	/**
	 * 下载停滞后重新开始下载
	 */
	void onResetDownload(String sErrMsg);
}
