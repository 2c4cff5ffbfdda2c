/*
 * Opens HTTP connections and either reads the whole response as text or saves it as a file through
 * FileUtils. Text reads reuse this instance's line, buffer and reader fields, and the buffer is
 * cleared at the start of each call.
 */
package com.quariza.app.webplayer;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader 
{
	String line = null;
	StringBuffer strBuffer = new StringBuffer();
	BufferedReader bufferedReader = null;
	
	//通过url获得字符串如果乱码需要考虑转码问题，这个地方先不实现转码
	public String downloadFiles(String urlStr) 
	{
		
		// On failure the marker text is appended after whatever was already read, so the result
		// can be partial text followed by the marker.
		strBuffer.setLength(0);
		try 
		{
			InputStream inputStream = getInputStreamFromUrl(urlStr);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			while ((line = bufferedReader.readLine()) != null) {
				strBuffer.append(line + '\n');
			}
		} 
		catch (Exception e) 
		{
			strBuffer.append("something is wrong!!");
			System.out.println("读取数据异常:" + e);
		}
		finally
		{
			try 
			{
				if (bufferedReader != null) bufferedReader.close();
			} 
			catch (Exception e) 
			{
				strBuffer.append("something is wrong!!");
				e.printStackTrace();
			}
		}
		return strBuffer.toString();
			
	}
	/**
	 * Returns 0 when the file is written and -1 otherwise.
	 */
	public int downloadFiles(String urlStr,String path,String fileName) 
	{
		
		int result = -1;
		try 
		{	
			FileUtils fu = new FileUtils();
	    	fu.CreateFolder(path);
	    	// Keeps URL structure characters and existing % escapes, and encodes others such as
	    	// spaces.
	    	String url = Uri.encode(urlStr, ":/?&=%");
			InputStream inputStream = getInputStreamFromUrl(url);
	    	File resultFile = fu.WriteToSDCard(path, fileName, inputStream);
	    	if(resultFile != null){
	    		result = 0;
	    	}
		} 
		catch (Exception ex) 
		{
			System.out.println("读写数据异常:" + ex);
		}
		return result;
			
	}
	/**
	 * Returns the response body stream, which the caller must close; HttpURLConnection throws an
	 * IOException here for error statuses such as 404.
	 */
	public InputStream getInputStreamFromUrl(String urlStr) 
			throws IOException{
		URL url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		InputStream inputStream = urlConn.getInputStream();
		return inputStream;
		
	}

}
