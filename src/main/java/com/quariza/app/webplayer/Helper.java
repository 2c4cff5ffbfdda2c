/*
 * Static utilities shared by the app. They hold the download queue that DownLoadHelper drains,
 * decode framed network packets, find the local IPv4 address, re-encode URLs, check connectivity
 * with ping, and recursively delete the mediaWeb resource folder. The only state is the queue and
 * the ping address.
 */
package com.quariza.app.webplayer;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Queue;

public class Helper {
	//下载队列
	public static Queue<DownModel> downLoadQueue = new LinkedList<DownModel>();
	//判断网络时ping的地址
	public static String PINGIP="114.114.114.114";
	//这个是解析网络数据
	public static String AnalyticalProtocol(byte[] data) {
		String msg = "";
		Log.e("analy",data.toString());
		byte[] content = new byte[1462];
		int i = 0;
		int j = 0;
		if(data[0] == 0x57 && data[1] == 0x13 ){
			//跳过前10个字节的包头，其余为内容
			for(i=10;i<data.length;i++){
				content[j] = data[i];
				j++;
			}
			
			msg = new String(content);
		}
		else
		{
			msg = "未解析";
		}
        return msg.trim();
        
	}
	//获取本地ip
	public static String GetIP(Context _context) {
		String ipaddress = "0.0.0.0";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						ipaddress = inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			ipaddress = "0.0.0.0";
		}
		return ipaddress;
	}
	
	/**
	 * Sorts the caller's array in place so that the binary search is valid, which changes the
	 * caller's order.
	 */
	public static boolean Contains(int[] list, int _key) {
		boolean rs = false;
		Arrays.sort(list);
		int index = Arrays.binarySearch(list, _key);
		if (index >= 0)
			rs = true;
		return rs;
	}
		
	//格式化url，失败时返回原url
	public static String formatEncode(String originUrl) {
		String url = "";
		if (!TextUtils.isEmpty(originUrl)) {
			try {
				URL url4Code = new URL(originUrl);
				URI uri = new URI(url4Code.getProtocol(),
						url4Code.getUserInfo(), url4Code.getHost(),
						url4Code.getPort(), url4Code.getPath(),
						url4Code.getQuery(), url4Code.getRef());
				url = uri.toURL().toString();
			} catch (Exception e) {
				url = originUrl;
			}
		}
		return url;
	}
	
	//写入txt文档
	public static void stringTxt(String str) {
		try {
			FileWriter fw;
			String SDCardRoot = Environment.getExternalStorageDirectory()
					+ File.separator + "mediaWeb/";
			
			fw = new FileWriter(SDCardRoot + "res.txt");
			fw.flush();
			fw.write(str);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//判断是否连接上局域网
	public static boolean IsConnectWLAN(){
		Runtime runtime = Runtime.getRuntime();         //获取当前运行的runtime对象
		try {
	    Process ipProcess = runtime.exec("ping -c 2 "+PINGIP);
	    int exitValue = ipProcess.waitFor();
	    return (exitValue == 0);
	} catch (Exception e) {
	 
	}
		return false;
		
	}
	
	//删除所有资源文件夹
	public static void DeleteResFiles(){
		String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mediaWeb/";
		deleteDir(SDCardRoot);
	}
	
	public static void deleteDir(String pPath) {
		File dir = new File(pPath);
		deleteDirWithFile(dir);
	}

	/**
	 * Null, missing or non-directory arguments return at once. Files are renamed to a
	 * time-suffixed name before deletion, as in WriteToSDCard, and subdirectories are emptied
	 * recursively before this directory is removed.
	 */
	public static void deleteDirWithFile(File dir) {
		if (dir == null || !dir.exists() || !dir.isDirectory())
			return;
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				File newFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(newFile);
				newFile.delete();
			} else if (file.isDirectory())
				deleteDirWithFile(file);
		}
		dir.delete();
	}
}
