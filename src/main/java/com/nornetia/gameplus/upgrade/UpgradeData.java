/*
 * Holds one update check result: the server's return code and description, whether an update is
 * needed or forced, the newest version with its download URL, MD5 and size, and the bytes
 * downloaded so far. The Integer fields stay null until set; the two long sizes start at 0.
 */
package com.nornetia.gameplus.upgrade;

/**
 * 服务器返回的更新信息及下载状态
 */
public class UpgradeData {
	private Integer retCode = null;			//接口返回码
	private String retDesc = null;			//接口返回描述
	private Integer needUpdate = null;		//是否需要更新
	private Integer forceUpdate = null;		//是否强制更新
	private String lastVersion = null;		//最新版本号
	private String downloadUrl = null;		//下载地址
	private String md5String = null;		//安装包MD5
	private long fileSize = 0;				//安装包大小
	private long downloadSize = 0;			//已下载大小
	
	public Integer getRetCode() {
		return retCode;
	}
	
	public void setRetCode(Integer retCode) {
		this.retCode = retCode;
	}
	
	public void setRetDesc(String retDesc) {
		this.retDesc = retDesc;
	}
	
	/**
	 * Returned boxed; unboxing a value that was never set throws NullPointerException.
	 */
	public Integer getNeedUpdate() {
		return needUpdate;
	}
	
	public void setNeedUpdate(Integer needUpdate) {
		this.needUpdate = needUpdate;
	}
	
	public Integer getForceUpdate() {
		return forceUpdate;
	}
	
	public void setForceUpdate(Integer forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	
	public String getLastVersion() {
		return lastVersion;
	}
	
	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getMd5String() {
		return md5String;
	}
	
	public void setMd5String(String md5String) {
		this.md5String = md5String;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public long getDownloadSize() {
		return downloadSize;
	}
	
	/**
	 * Kept apart from fileSize, so the two can be compared to tell a partial download from a
	 * complete one.
	 */
	public void setDownloadSize(long downloadSize) {
		this.downloadSize = downloadSize;
	}
}
