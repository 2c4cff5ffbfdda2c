/*
 * A background thread that drains Helper.downLoadQueue, downloading each entry into the mediaWeb
 * folder and reporting progress to MainActivity.downloadHandler. It posts what=1 with the queue
 * size at the start, then what=2 with the file name and 1-based index before each file, and what=0
 * after the last entry's download. Entries added after the size is read are left in the queue.
 */
package com.quariza.app.webplayer;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

public class DownLoadHelper extends Thread{
	
	@Override
	public void run() {
		//遍历下载队列进行下载
		if(Helper.downLoadQueue.size() > 0 && Helper.downLoadQueue != null){
			int downQueueSize = Helper.downLoadQueue.size();
			Message m = new Message();
			m.what = 1;
			m.obj = "开始下载资源";
			m.arg1 = downQueueSize;
			MainActivity.downloadHandler.sendMessage(m);
			// The count is fixed at the start, and each poll removes one entry from the head.
			for(int i=0;i<downQueueSize;i++){
				//获取并删除
				DownModel dm = Helper.downLoadQueue.poll();
				String dUrl = dm.GetDownString();
		    	HttpDownloader hd = new HttpDownloader();
		    	try{
		    		String path = "";
		    		String filename = "";
		    		// Download strings use backslashes as separators: "img\\a\\b.png" gives path
		    		// "img/a" and filename "b.png", while a string with no backslash becomes the
		    		// filename in the root folder.
		    		if(dUrl.contains("\\") == false){
		    			filename = dUrl;
		    		}else{
		    			path = dUrl.substring(0, dUrl.lastIndexOf("\\")).replace("\\", "/");
		    			filename = dUrl.substring(dUrl.lastIndexOf("\\") + 1);
		    		}
		    		//创建文件目录
		    		
		    		String url = dm.GetDownUrl() + "\\" + dUrl;
			    	FileUtils fu = new FileUtils();
			    	Log.e("getpath",path);
			    	fu.CreateFolder(path);
			    	//URL转码
			    	String  allowedChars =":._-$,;~()/\\";
			    	// Uri.encode percent-escapes everything except letters, digits and the listed
			    	// characters, so spaces and non-ASCII text are encoded while separators stay.
			    	url = Uri.encode(url, allowedChars);
			    	Message m1 = new Message();
		    		m1.what = 2;
		    		m1.obj = filename;
		    		m1.arg1 =i+1;
		    		MainActivity.downloadHandler.sendMessage(m1);
		    		InputStream inputStream = hd.getInputStreamFromUrl(url);
		    		File resultFile = fu.WriteToSDCard(path, filename, inputStream);
		    		inputStream.close();
			    	if(resultFile != null){
			    		Log.e("DownSuccess",filename+"下载成功");
			    	}
		    		
			    	// Sent only when the last entry reaches this point without an exception.
			    	if(i == downQueueSize - 1){
			    		Message m2 = new Message();
			    		m2.what = 0;
			    		m2.obj = "所有资源下载成功";
			    		MainActivity.downloadHandler.sendMessage(m2);
			    	}
		    		
		    	}catch(Exception ex){
		    		Log.e("DownError", String.valueOf(ex.getMessage()));
		    	}
			}
		}
		
		
	}
}
