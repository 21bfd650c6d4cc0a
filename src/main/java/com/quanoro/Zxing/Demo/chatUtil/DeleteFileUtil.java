/*
 * Deletes a file or a whole directory tree. It removes each directory's contents, depth first,
 * before removing the directory itself.
 */
package com.quanoro.Zxing.Demo.chatUtil;

import java.io.File;

//删除文件夹及其内容
public class DeleteFileUtil {

	public void deleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();
	}
}
