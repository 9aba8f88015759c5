/*
 * Static helpers the upgrade flow calls around a download: checking that external storage is
 * mounted and how much room it has, building the download directory, classifying a local file as
 * missing, partial or complete, reading the network type, computing a file's MD5 and handing a
 * finished APK to the system installer. None of them keeps state; each reads the device or the
 * file system again on every call.
 */
package com.nornetia.gameplus.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 升级模块公共函数：系统版本、SD卡、文件、网络、设备ID、MD5、安装
 */
public class CommonUtility {
	private static final String STORAGE_DIR = "sdgUpgrade";	//SD卡上的下载目录
	
	public static Integer getAndroidVersion()
	{
		return Integer.valueOf(Build.VERSION.SDK_INT);
	}
	
	/**
	 * SD卡是否已挂载可写
	 */
	public static boolean getSdcardWriteAuthority()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * SD卡剩余空间（字节）
	 */
	public static long getSDCardInfo()
	{
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
		// 4,096,000 bytes.
		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
	}
	
	/**
	 * 下载目录，不存在时创建，以分隔符结尾
	 */
	public static String getStorageDir()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), STORAGE_DIR);
		// The mkdirs result is ignored; it is false whenever the directory already exists, the
		// usual case after the first call.
		dir.mkdirs();
		// The trailing separator lets callers append a file name directly.
		return dir.getPath() + File.separator;
	}
	
	/**
	 * 检查本地文件
	 *@return	0文件不存在，1文件不完整（可续传），2文件完整
	 */
	public static int checkFileExists(String strPath, long lSize)
	{
		File file = new File(strPath);
		if (!file.exists())
		{
			return 0;
		}
		
		// Only a shorter file counts as partial; a file at least lSize long is complete, e.g. with
		// lSize 40000 a 12000-byte file gives 1 and a 40000-byte or longer one gives 2.
		if (file.length() < lSize)
		{
			return 1;
		}
		
		return 2;
	}
	
	/**
	 * 文件长度，文件不存在时为0
	 */
	public static long getFileLen(String strPath)
	{
		return new File(strPath).length();
	}
	
	/**
	 * 网络状态
	 *@return	0无网络，1 WIFI，2其他网络
	 */
	public static int isNetworkAvailable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		
		// No active network and a network that is not yet connected both give 0.
		if (info == null || !info.isConnected())
		{
			return 0;
		}
		
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return 1;
		}
		
		return 2;
	}
	
	public static String getDeviceId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * 计算文件MD5，返回小写十六进制字符串
	 */
	public static String fileMD5(String strPath) throws IOException
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Wrapped so callers only have to handle IOException.
			throw new IOException(e);
		}
		
		InputStream in = new FileInputStream(strPath);
		try
		{
			byte[] buffer = new byte[8192];
			int nLen;
			// Read in 8 KiB blocks, so a large package is never held in memory at once.
			while ((nLen = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, nLen);
			}
		}
		finally
		{
			in.close();
		}
		
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest())
		{
			// b & 0xff maps the signed byte to 0..255, so byte -1 prints as ff and every byte
			// gives exactly two digits.
			builder.append(String.format("%02x", b & 0xff));
		}
		
		return builder.toString();
	}
	
	/**
	 * 调用系统安装程序安装APK
	 */
	public static void install(Context context, String strPath)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(strPath)), "application/vnd.android.package-archive");
		// NEW_TASK is required when the context passed in is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
