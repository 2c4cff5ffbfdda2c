/*
 * A background thread that drains MusicHelper.bgMusicQueue, fetching each track into the mediaWeb
 * folder only when the local file size differs from the server's Content-Length. It posts what=0
 * with the queue size, then what=1 with the 1-based index before each track, and finally what=2
 * with the names of all tracks that finished, joined by "|". A track that throws is left out of
 * that list.
 */
package com.quariza.app.webplayer;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadMusicHelper extends Thread{

	@Override
	public void run() {
		//遍历下载队列进行下载
		if(MusicHelper.bgMusicQueue != null && MusicHelper.bgMusicQueue.size() > 0){
			Message m = new Message();
			m.what = 0;
			m.arg1 = MusicHelper.bgMusicQueue.size(); // 队列元素
			String musicfiles = "";
			MainActivity.musicDownHandler.sendMessage(m);
		    int downQueueSize = MusicHelper.bgMusicQueue.size();
			for(int i=0;i<downQueueSize;i++){
				//获取并删除
				MusicHelper.MusicModel dm = MusicHelper.bgMusicQueue.poll();
				String dUrl = dm.MusicName;
				Log.e("url",dUrl);
				try{
					//HttpURLConnection连接URL处理
					HttpURLConnection conn;
					URL dURL;
					String path = "";
					String filename = "";
					// Names use forward slashes: "music/a.mp3" gives path "music" and filename
					// "a.mp3".
					if(dUrl.contains("/") == false){
			    		filename = dUrl;
			    	}
					else{
			    		path =dUrl.substring(0, dUrl.lastIndexOf("/"));
			    		filename = dUrl.substring(dUrl.lastIndexOf("/") + 1);
			    	}
		    		
		    		String url = dm.DownUrl + dUrl;
		    		//URL转码
			    	String  allowedChars =":.\\/_-$,;~()";
					url = Uri.encode(url, allowedChars);
					//HttpURLConnection连接URL处理
					dURL = new URL(url);
					Log.e("downloadurl", url);
					conn = (HttpURLConnection) dURL.openConnection();
					// Asking for identity encoding makes Content-Length the file's byte count
					// rather than a compressed size, so the size check below compares like with
					// like.
					conn.setRequestProperty("Accept-Encoding", "identity");	
			    	FileUtils fu = new FileUtils();
			    	
			    	long localLength = fu.GetFileLength(dm.MusicName);  //本地已有文件的长度
			    	
			    	fu.CreateFolder(path);
		    		
			    	// A missing file gives a local length of 0, so remote 350000 against local 0
			    	// triggers a download. A server that sends no length gives -1, so that track
			    	// is always fetched.
			    	int remoteLength = conn.getContentLength();
			    	Message m1 = new Message();
		    		m1.what = 1;
		    		m1.arg1 =i+1;
		    		MainActivity.musicDownHandler.sendMessage(m1);
		    		Log.e("download",localLength +" "+remoteLength + " "+url);
			    	if(localLength != remoteLength)
			    	{
			    		InputStream inputStream =conn.getInputStream();
				    	// A null result means the write failed, and throwing keeps the track out
				    	// of musicfiles.
				    	if(fu.WriteToSDCard(path, filename,inputStream) == null){
				    		throw new IOException(filename);
				    	}
			    	}
			    	conn.disconnect();
			    	if(!musicfiles.isEmpty()){
			    		musicfiles += "|";
			    	}
			    	musicfiles += dUrl;
			    	
		    	}catch(Exception ex){
		    	}
			}
			
			Message m2 = new Message();
    		m2.what = 2;
    		m2.obj = musicfiles;
    		MainActivity.musicDownHandler.sendMessage(m2);
		}
	}
	
}
