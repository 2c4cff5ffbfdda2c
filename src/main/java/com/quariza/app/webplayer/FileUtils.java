/*
 * Creates folders, measures files and writes streams under a mediaWeb folder on external storage.
 * Every path is joined to that root and passed through checkInRoot before use, so a name with ".."
 * that resolves outside the root raises IllegalArgumentException and the file system is not
 * touched.
 */
package com.quariza.app.webplayer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private static String SDCardRoot = Environment.getExternalStorageDirectory()
			+ File.separator + "mediaWeb/";

	public FileUtils() {
		super();
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The root itself, or
	 * anything under root plus a separator, passes, so a sibling such as mediaWeb2 is rejected.
	 */
	private static File checkInRoot(File file) {
		try {
			String root = new File(SDCardRoot).getCanonicalPath();
			String target = file.getCanonicalPath();
			if (!target.equals(root) && !target.startsWith(root + File.separator)) {
				throw new IllegalArgumentException("Path outside of " + root + ": " + file.getPath());
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return file;
	}

	// 创建目录
	public String CreateFolder(String folderPath) {
		File file = checkInRoot(new File(SDCardRoot + folderPath + File.separator));
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getPath();
	}
	
	/**
	 * Returns 0 both for a missing file and for an empty one.
	 */
	public long GetFileLength(String filePath){
		File file = checkInRoot(new File(SDCardRoot + filePath));
		if(file.exists()){
			Log.e("getFileLength",file.getAbsolutePath());
			Log.e("feileleng",String.valueOf(file.length()));
			return file.length();
		}
		else
		{
			return 0;
		}
			
	}

	// 将流写入文件夹
	public File WriteToSDCard(String folderName,String fileName,InputStream is) {
		String filePath = CreateFolder(folderName)+File.separator+fileName;
		File f = checkInRoot(new File(filePath)) ;
		OutputStream os = null;
		
		// An existing file is renamed to a time-suffixed name and deleted before the new copy is
		// written.
		if(f.exists()){
				File newFile = new File(f.getAbsolutePath() + System.currentTimeMillis());
				f.renameTo(newFile);
				newFile.delete();
		}
		try{
			f.createNewFile();
			os = new FileOutputStream(f);
			byte[] b = new byte[4096];
			int temp ;
			// Copies in 4096-byte chunks until read returns -1; the input stream is not closed
			// here, so the caller has to close it.
			while((temp = is.read(b)) != -1){
				os.write(b, 0, temp);
			}
			os.close();
		}catch(Exception ex){
			try{
				os.close();
			}catch(Exception iex){
				
			}
			f.delete();
			f = null;
		}finally{
			try{
				os.close();
			}catch(Exception iex){
				
			}
		}
		
		
		return f;
	}
}
