/*
 * Writes an HTTP entity's body to a local file, reporting progress to a RequestCallBackHandler,
 * then optionally renames the file. handleEntity creates the file and its directories when needed,
 * appends when resuming, and copies in 4096-byte chunks. It stops early whenever updateProgress
 * returns false. A rename stays in the target's directory, and a clashing name gets a time prefix.
 */
package com.nornetia.gameplus.upgradeutil.http.callback;

import android.text.TextUtils;

import com.nornetia.gameplus.upgradeutil.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;

public class FileDownloadHandler {

	/**
	 * 获取下载文件，储存到本地
	 * 
	 * @param entity
	 *            下载http的Entity
	 * @param callBackHandler
	 *            回调
	 * @param target
	 *            下载到对应目录
	 * @param isResume
	 *            是否续传
	 * @param responseFileName
	 *            下载完成后重命名的文件名(可选，如果没设置则不重命名，如果重名，则在文件名前面加上时间戳)
	 */
	public File handleEntity(HttpEntity entity,
			RequestCallBackHandler callBackHandler, String target,
			boolean isResume, String responseFileName) throws IOException {
		// A null entity or empty target yields null instead of a file.
		if (entity == null || TextUtils.isEmpty(target))
			return null;
		File targetFile = new File(target);
		if (!targetFile.exists()) {
			File dir = targetFile.getParentFile();
			if (dir.exists() || dir.mkdirs()) {
				targetFile.createNewFile();
			}
		}

		long current = 0;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			FileOutputStream fileOutputStream = null;
			if (isResume) {
				// On resume, the existing length is the starting offset. For example, 1000 bytes
				// on disk plus a 500-byte body gives a total of 1500, with progress starting at
				// 1000.
				current = targetFile.length();
				fileOutputStream = new FileOutputStream(target, true);// 续传下载
			} else {
				fileOutputStream = new FileOutputStream(target);
			}
			long total = entity.getContentLength() + current;
			bis = new BufferedInputStream(entity.getContent());
			bos = new BufferedOutputStream(fileOutputStream);

			// A false return cancels the download: the file is returned as it stands and the
			// rename is skipped.
			if (callBackHandler != null) {
				if (!callBackHandler.updateProgress(total, current, true)) {
					return targetFile;
				}
			}

			byte[] tmp = new byte[4096];
			int len;
			while ((len = bis.read(tmp)) != -1) {
				bos.write(tmp, 0, len);
				current += len;
				if (callBackHandler != null) {
					if (!callBackHandler.updateProgress(total, current, false)) {
						return targetFile;
					}
				}
			}

			bos.flush();

			// The return value of this final report is ignored, since the copy has already
			// finished.
			if (callBackHandler != null) {
				callBackHandler.updateProgress(total, current, true);
			}
		} finally {
			// This also runs on early return and on IOException, so both streams are closed before
			// an error propagates.
			IOUtils.closeQuietly(bis);
			IOUtils.closeQuietly(bos);
		}

		//重命名，如果存在有重复的文件名，则在前面加上时间戳
		if(targetFile.exists() && !TextUtils.isEmpty(responseFileName)){
			File newFile = new File(targetFile.getParent(), responseFileName);
			// Each clash retries with the current milliseconds prefixed to the name until a free
			// name is found.
			while(newFile.exists()){
				newFile = new File(targetFile.getParent(), System.currentTimeMillis() + responseFileName);
			}
			// The rename only happens if the new path resolves inside the original directory.
			// Otherwise, or if renameTo fails, the original file is returned.
			if(isWithinDirectory(targetFile.getAbsoluteFile().getParentFile(), newFile)
					&& targetFile.renameTo(newFile)){
				targetFile = newFile;
			}
		}
		
		return targetFile;
	}

	private static boolean isWithinDirectory(File dir, File file) throws IOException {
		if (dir == null) {
			return false;
		}
		String base = dir.getCanonicalPath();
		// The trailing separator keeps /data/dl from matching /data/dl2/file.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
