/*
 * Hosts a full-screen WebView that shows one of three kinds of content: files downloaded into the
 * mediaWeb folder on external storage, a per-user internet page, or bundled asset images. Most
 * state lives in static fields (the WebView, dialogs, dbHelper, handlers, flags), so helper
 * classes and the static handlers reach it without a reference to the activity; onCreate must run
 * before any of them is used. Remote-control keys are turned into javascript:Call_KeyPress calls
 * on the page, and the MENU key opens a dialog that switches between modes. Server downloads run
 * in two passes: res.txt is fetched and joined, then every listed file is queued for a second
 * DownLoadHelper, and downloadHandler message 0 finally loads index.html and stores it under
 * "lastUrl" so the next start resumes from local files.
 */
package com.quariza.app.webplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MainActivity extends Activity {
		
	/**
	 * Static so the static handlers and helper classes can load URLs into the single WebView; null
	 * until onCreate assigns it.
	 */
	public static WebView myWebView=null;
	public static WebSettings webSettings=null;
	/**
	 * Shown by ClearCache before each load and dismissed in onProgressChanged once a page reaches
	 * 100%, so every ClearCache call relies on a load following it.
	 */
	public static ProgressDialog myProgressDialog =null;
	/**
	 * Driven only by the message codes of downloadHandler and musicDownHandler: one code shows it
	 * with a maximum, one updates progress, one dismisses it.
	 */
	public static ProgressDialog downProgressDialog=null;
	/**
	 * isExit and exitCount form the back-key exit sequence used by exit(); exitHandler resets both
	 * two seconds after the confirmation toast.
	 */
	private static boolean isExit = false;
	private static int exitCount=0;
	/**
	 * Destination address that every scanTask run sends sendData to.
	 */
	public static String UDPIP="255.255.255.255";
	
	public static UDPReceive udpReceive;
	/**
	 * Set only at the end of onCreate, after the UDP receiver has already started, so it is null
	 * before then.
	 */
	public static byte[] sendData = null;
	public static Context mainContext = null;
	public static DBHelper dbHelper=null;
	/**
	 * Prevents scanTask from being posted twice; cleared by the cancel menu entry or when
	 * receiveHandler accepts a server reply.
	 */
	public static boolean isScanning=false;
	/**
	 * Assigned only on internet-mode loads (startup, menu entries and wlanRunnable); local-file
	 * loads leave it unchanged.
	 */
	public static String nowUrl="";
	/**
	 * Only 1 or 2 are assigned here; nothing resets it back to 0.
	 */
	public static int playType=0; //0,默认资源文件取本地存储,1,扫描,2,互联网
	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled", "ShowToast", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each flag is set separately because setFlags with the same value as its mask turns on
		// just that flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
		
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(R.layout.mainactivity);
		AndroidBug5497Workaround.assistActivity(this);
		
		// Passed to UDPReceive at startup and again when onResume recreates it.
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		myWebView = findViewById(R.id.mywebview);
		
		// Starts on a software layer; onProgressChanged switches to a hardware layer when a page
		// reaches 100%.
		myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 	//滚动条解决右侧突出问题
		myWebView.setBackgroundColor(Color.TRANSPARENT);
		myWebView.getBackground().setAlpha(0); // 设置填充透明度范围：0-255
		
		mainContext=this;
		
		webSettings = myWebView.getSettings();
		// JavaScript is required because key presses reach the page as javascript: URLs and pages
		// call back through the registered JsInterface objects.
		webSettings.setJavaScriptEnabled(true);	
		webSettings.setDomStorageEnabled(true);
									
		webSettings.setBlockNetworkImage(false); // 解决图片不显示
		// 自适应屏幕
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
			
		webSettings.setDatabaseEnabled(true); // 启用或禁用 WebView 访问 Web SQL 数据库；默认禁用。
		webSettings.setGeolocationEnabled(true);// 启用或禁用 WebView 访问地理位置；默认允许访问地理位置。			
		webSettings.setAppCacheEnabled(true);// 设置是否开启APPCACHE缓存机制，默认false
		webSettings.setAllowFileAccess(true);
				
		webSettings.setSupportMultipleWindows(true);
		// Separate private app directories keep the app cache and the Web SQL databases apart.
		String appCacheDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		String dbPath = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setDatabasePath(dbPath);
		
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 设置优先级
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webSettings.setSupportZoom(true); // 设置支持缩放
		webSettings.setBuiltInZoomControls(true);// 设置内置的缩放控件。若为false，则该WebView不可缩放
		webSettings.setDisplayZoomControls(true);// 显示原生的缩放控件
		webSettings.setMediaPlaybackRequiresUserGesture(true);
				
		// Together with clearCache in ClearCache, every load fetches fresh content instead of
		// reusing cached copies.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		myProgressDialog = new ProgressDialog(MainActivity.this);
		myProgressDialog.setTitle("正在加载");
		myProgressDialog.setMessage("正在从服务器获取资源");
		
		downProgressDialog= new ProgressDialog(MainActivity.this);
		downProgressDialog.setTitle("下载进度");
		downProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		
		
		// Created before reading "lastUrl" below, and kept static so the menu and download code
		// can save settings.
		dbHelper = new DBHelper(this);
		
		exitCount=0;							
		// 对WebView进行配置，允许从JavaScript调用Android代码
		myWebView.addJavascriptInterface(new JsInterface(), "contact");
		myWebView.addJavascriptInterface(new JsInterface(), "Android");
		
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public  void onShowCustomView(View view, CustomViewCallback callback) {
		        super.onShowCustomView(view,callback);
		    }
			
			// AppCache 容量不足时扩容
			@Override
			public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants double the requested amount, e.g. a request of 5 MB sets the quota to 10
				// MB, leaving room before the next request.
				quotaUpdater.updateQuota(requiredStorage * 2);
			}
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Page console output is logged at error level under the tag WEB so it shows
				// without lowering the log filter.
				Log.e("WEB",consoleMessage.message()); 	                
				return super.onConsoleMessage(consoleMessage);
			}
			
			@Override
			public void onConsoleMessage(String message, int lineNumber , String sourceID) {
				super.onConsoleMessage(message,lineNumber,sourceID);
			}
			
			public void onProgressChanged(WebView view, int progress) {						
				// A completed load switches to a hardware layer and closes the loading dialog on
				// the UI thread.
				if (progress == 100) {
					Log.e("newprogress", String.valueOf(progress));
					myWebView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run(){
							myProgressDialog.dismiss();
						}
					});					
				}
				super.onProgressChanged(view,progress);				
			}
		});
		
		myWebView.setWebViewClient(new WebViewClient() {			
									
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);								
			}
			
			//网络错误处理							
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e("Error",description);
				Toast.makeText(getApplicationContext(), errorCode+"--"+description,5000).show();
			}
		});		
		String lastUrlString=dbHelper.GetData("lastUrl", SaveType.STRTXT).toString();	
		Log.e("lasturlstring", lastUrlString);
		
		// Only a warning; the startup branches below still run.
		if(!Helper.IsConnectWLAN()){
			
			Toast.makeText(this,"设备无法访问外部网络，将无法使用天气服务和互联网服务，如需使用请链接外部网络",10000).show();			
		}

		if("".equals(lastUrlString.trim()))
		{
			ClearCache();
			myWebView.loadUrl("file:///android_asset/show.jpg");
		}else{			
			ClearCache();
			// Local content needs no network, so it loads even when the WLAN check fails.
			if(lastUrlString.contains("file://")){
				playType=1; //扫描
				myWebView.loadUrl(lastUrlString);
			}else if(Helper.IsConnectWLAN()==true){
				playType=2; //互联网 
				nowUrl=lastUrlString;
				myWebView.loadUrl(lastUrlString);
			}else{	
				myWebView.loadUrl("file:///android_asset/connectwlan.jpg");
				wlanHandler.post(wlanRunnable);
			}			
		}		
		// The first five bytes are given fixed values and the rest left zero; b[4] is changed to 1
		// just before the array is published as sendData, the packet scanTask broadcasts.
		byte[] b=new byte[1472];
		b[0]=87;b[1]=19;b[2]=104;b[3]=36;b[4]=0;
		for(int i=5;i<b.length;i++) b[i]=0x00;
		// The receiver runs from startup, before any scan is requested, so replies can reach
		// receiveHandler whenever a scan starts.
		udpReceive=new UDPReceive(manager);
		udpReceive.start();
		b[4]=1;
		sendData=b;	
	}

	@Override
	protected void onPause() {
		// The listener is stopped in the background; onResume decides whether to create a new one.
		udpReceive.Stops();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 暂停时停止的UDP监听，回到前台时重新开始
		if (udpReceive.socket == null && udpReceive.listenStatus) {
			udpReceive = new UDPReceive((WifiManager) getSystemService(Context.WIFI_SERVICE));
			udpReceive.start();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode(); 
		return onKeyDown(keyCode,event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// "$key" is replaced per key below; if no case replaces it, the check before loadUrl skips
		// running the script.
		String jsString="javascript:Call_KeyPress('$key');";//default jsscript
		if(Helper.Contains(new int[]{ KeyEvent.KEYCODE_MENU,KeyEvent.KEYCODE_BACK,KeyEvent.KEYCODE_DPAD_CENTER,KeyEvent.KEYCODE_DPAD_UP,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_DPAD_RIGHT
				,KeyEvent.KEYCODE_DEL,KeyEvent.KEYCODE_0,KeyEvent.KEYCODE_1,KeyEvent.KEYCODE_2,KeyEvent.KEYCODE_3,KeyEvent.KEYCODE_4,KeyEvent.KEYCODE_5,KeyEvent.KEYCODE_6,KeyEvent.KEYCODE_7,KeyEvent.KEYCODE_8,KeyEvent.KEYCODE_9}, keyCode)) {
			if(event.getAction()==KeyEvent.ACTION_DOWN){  
				// Any other listed key resets exitCount, so the back presses of the exit sequence
				// must come in a row.
				if(keyCode!=KeyEvent.KEYCODE_BACK&&exitCount!=0) exitCount=0;
					switch(keyCode)
				{
					case KeyEvent.KEYCODE_MENU:{											
							// The menu title shows the device IP, or a notice when Helper returns
							// 0.0.0.0.
							String currIP=Helper.GetIP(mainContext);
							String alertTitle="";
							if("0.0.0.0".equals(currIP))
							{
								alertTitle="菜单：【暂未获取到IP】";
							}else{
								alertTitle="菜单 【"+currIP+"】";
							}
							new AlertDialog.Builder(this).setTitle(alertTitle).setItems(menuListStrings, new DialogInterface.OnClickListener() {						
						@SuppressLint("ShowToast") @Override
						public void onClick(DialogInterface dialog, int which) {
							// Entries are matched by label text, so these case strings must stay
							// identical to menuListStrings.
							String menuType=menuListStrings[which];	
							switch(menuType)
							{
							case "演示播放":{													
									if(Helper.IsConnectWLAN())
									{
										myProgressDialog.show();
										
										// A fixed user code is saved as "usercode" and built into
										// the user URL; saving the URL as "lastUrl" makes the next
										// start resume internet mode.
										String  txt="2519497";
										dbHelper.SaveData("usercode", txt, SaveType.STRTXT);													
										final String url="http://player.example/users/"+txt+"/";
										playType=2;
										JsInterface jsInterface=new JsInterface();
										// Background audio is unloaded before switching content;
										// the new URL loads in a post so it runs on the UI thread
										// after the dialog callback returns.
										jsInterface.JsUnLoadAudio();
										myWebView.post(new Runnable(){		
											@Override
											public void run() {
												ClearCache();
												nowUrl=url;
												myWebView.loadUrl(url);
												dbHelper.SaveData("lastUrl", url, SaveType.STRTXT);
											}
										});
									}else{
										Toast.makeText(mainContext,"无法连接服务器，请检查网络连接" , 5000).show();
									}
								}break;
							case "手动输入":{																	
										final EditText inputServer = new EditText(MainActivity.this);
										AlertDialog.Builder ebuilder = new AlertDialog.Builder(MainActivity.this);												
										// Prefills the last address saved under "sip".
										String ip=(String) dbHelper.GetData("sip", SaveType.STRTXT);													
										if(!TextUtils.isEmpty(ip))
										{
											inputServer.setText(ip);
										}
										ebuilder.setTitle("请输入IP地址").setView(inputServer).setNegativeButton("取消",new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});	
										ebuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {												
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String urlString=inputServer.getText().toString();										
												if (TextUtils.isEmpty(urlString)) {
													Toast.makeText(getApplicationContext(), "请输入IP地址",Toast.LENGTH_LONG).show();
												} else {
													dbHelper.SaveData("sip", urlString, SaveType.STRTXT);
													JsInterface jsInterface=new JsInterface();
													jsInterface.JsUnLoadAudio();
													final String serverUrl="http://"+urlString+"/";
													// LoadWebString stays false during the res.txt pass,
													// so that pass's completion message does not load
													// index.html; it is set true only once the file list
													// is queued.
													LoadWebString= false;
													// Drops any files still queued from an earlier
													// server before res.txt is queued.
													Helper.downLoadQueue.clear();
													playType=1;
													new Thread(new Runnable() {
														@Override
														public void run() {	
															try {
																DownModel mm=new DownModel();
																mm.SetDownString("res.txt");
																mm.SetDownUrl(serverUrl);
																mm.SetDownType(0);			
																// The old list is deleted first so the exists()
																// check below reflects only this download.
																new File(Environment.getExternalStorageDirectory() + File.separator + "mediaWeb/res.txt").delete();
																Helper.downLoadQueue.offer(mm);
																DownLoadHelper downLoadHelper=new DownLoadHelper();
																downLoadHelper.start();
																// join blocks this background thread until res.txt
																// has been downloaded, so the list is read only
																// after it arrives.
																downLoadHelper.join();
																String SDCardRoot = Environment.getExternalStorageDirectory() + File.separator +"mediaWeb/";
																File file =new File(SDCardRoot);
											                    if  (!file .exists()  && !file .isDirectory()){                                                             
											                    	file .mkdirs();
											                    }
											                    File f = new File(SDCardRoot+"res.txt"); 
											                    if (f.exists()) { 												                 
											                     InputStream instream = new FileInputStream(f); 
													                 InputStreamReader inputStreamReader = new InputStreamReader(instream);
													                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
											                    	ArrayList<String>txt= new ArrayList<String>();
											                    	String lineString;
											                    	while ((lineString = bufferedReader.readLine()) != null){
											                    	
											                    		txt.add(lineString);
											                    		Log.e("lineString",lineString);
											                    	}
											                    		instream.close();//关闭inputstream流
												                  for(String s :txt){
													                    Log.e("s", s);
													                    // Blank lines and names that resolve outside
													                    // mediaWeb are skipped, e.g. "../x" is not queued.
													                    if(!"".equals(s) && isInsideFolder(SDCardRoot, s)){
													                    	DownModel model=new DownModel();
													                    	model.SetDownString(s);
													                    	model.SetDownUrl(serverUrl);
													                    	model.SetDownType(0);			
													                    	Helper.downLoadQueue.offer(model);
													                    	}												                  
												                  }
												                  	// Set before the second helper starts so its
												                  	// completion message opens index.html.
												                  	LoadWebString=true;	
												        		    downLoadHelper=new DownLoadHelper();

													                downLoadHelper.start();												                  											                  
											                    }else
											                    {
											                    	// ShowToast posts to the UI thread, so it can be
											                    	// called from this background thread.
											                    	ShowToast((Activity) mainContext,"资源文件不存在",3500);
											                    }													
															} catch (Exception e) {
																Log.e("下载出错", String.valueOf(e.getMessage()));
																ShowToast((Activity) mainContext,"下载出错："+e.getMessage(),5000);
															}
														}
													}).start();
												}
											}
										});
										ebuilder.show();
								}break;							
							case "自动扫描":{					
									 // Only one scan loop may run; a second request while scanning
									 // shows a toast.
									 if(isScanning==false){
										 isScanning=true;
										 // scanTask re-posts itself, so this single post starts
										 // broadcasts every five seconds.
										 scanHandler.post(scanTask);
									 }else{
										 ShowToast(MainActivity.this, "扫描正在进行中，请先停止扫描",3000);
									 }
								}break;										
							case "取消扫描":{
								 if(isScanning==true){
									 isScanning=false;									
									 // Removes the pending run, which ends the repeating broadcast
									 // loop.
									 scanHandler.removeCallbacks(scanTask);
								 }else{
									 ShowToast(MainActivity.this, "还未进行扫描操作",3000);
								 }												
								}break;							
							case "使用说明":{
									myWebView.loadUrl("file:///android_asset/desc.jpg");
								}break;							
							case "清理播放":{
									// Clearing both keys makes the next start take the empty-URL
									// branch and show the default image.
									dbHelper.SaveData("usercode","", SaveType.STRTXT);
									dbHelper.SaveData("lastUrl","", SaveType.STRTXT);
									myWebView.post(new Runnable(){
										@Override
										public void run() {
											JsInterface jsInterface=new JsInterface();
											jsInterface.JsUnLoadAudio();
											myProgressDialog.show();	
											ClearCache();
											myWebView.loadUrl("file:///android_asset/show.jpg");
											Helper.DeleteResFiles();
										}
									});								
								}break;								
							case "互联网模式":{
									EditText et = new EditText(MainActivity.this);
									//取上次保存客户编号
									String userCode=dbHelper.GetData("usercode", SaveType.STRTXT).toString();
									if(!"".equals(userCode.trim()))
									{
										et.setText(userCode);
									}
									new AlertDialog.Builder(MainActivity.this).setTitle("请输入用户ID").setView(et).setPositiveButton("播放",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(Helper.IsConnectWLAN())
											{
												myProgressDialog.show();												
												// The typed user code is saved even when empty and
												// becomes part of the user URL.
												final String  txt=et.getText().toString();
												dbHelper.SaveData("usercode", txt, SaveType.STRTXT);													
												final String url="http://player.example/users/"+txt+"/";
												playType=2;
												JsInterface jsInterface=new JsInterface();
												jsInterface.JsUnLoadAudio();
												myWebView.post(new Runnable(){
													@Override
													public void run() {
														ClearCache();
														nowUrl=url;
														myWebView.loadUrl(url);
														dbHelper.SaveData("lastUrl", url, SaveType.STRTXT);
													}
												});												
											}else{
												Toast.makeText(mainContext,"无法连接服务器，请检查网络连接" , 5000).show();
											}										
										}
									}).setNegativeButton("取消", null).show();										
								}break;							
							}																	
							}	
						}).show();
						}return true;
						
					case KeyEvent.KEYCODE_0:jsString=jsString.replace("$key","0");break;
					case KeyEvent.KEYCODE_1:jsString=jsString.replace("$key","1");break;
					case KeyEvent.KEYCODE_2:jsString=jsString.replace("$key","2");break;
					case KeyEvent.KEYCODE_3:jsString=jsString.replace("$key","3");break;
					case KeyEvent.KEYCODE_4:jsString=jsString.replace("$key","4");break;
					case KeyEvent.KEYCODE_5:jsString=jsString.replace("$key","5");break;
					case KeyEvent.KEYCODE_6:jsString=jsString.replace("$key","6");break;
					case KeyEvent.KEYCODE_7:jsString=jsString.replace("$key","7");break;
					case KeyEvent.KEYCODE_8:jsString=jsString.replace("$key","8");break;
					case KeyEvent.KEYCODE_9:jsString=jsString.replace("$key","9");break;
					case KeyEvent.KEYCODE_DEL:jsString=jsString.replace("$key","del");break;
					// Back is sent to the page as "back" and also advances the exit sequence.
					case KeyEvent.KEYCODE_BACK:jsString=jsString.replace("$key","back");exit();break;
					case KeyEvent.KEYCODE_DPAD_CENTER:jsString=jsString.replace("$key","enter");break;//enter 
					case KeyEvent.KEYCODE_DPAD_UP:jsString=jsString.replace("$key","up");break;				
					case KeyEvent.KEYCODE_DPAD_DOWN:jsString=jsString.replace("$key","down");break;				
					case KeyEvent.KEYCODE_DPAD_LEFT:jsString=jsString.replace("$key","left");break;				
					case KeyEvent.KEYCODE_DPAD_RIGHT:jsString=jsString.replace("$key","right");break;
					default:	
			     }
				if(!jsString.contains("$key")){
				myWebView.loadUrl(jsString);}
				}
			handled=true;
		}else{
			// Keys outside the list keep the default Activity handling.
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
		
	}	
	
	/**
	 * Counts back presses: the first sets exitCount to 1, the second shows a toast, sets isExit
	 * and schedules exitHandler in two seconds, and a third before that reset unloads audio,
	 * finishes and ends the process. isExit is cleared only by exitHandler, so once the toast has
	 * shown, a later back press exits even after another key.
	 */
	private void exit() {
		if (!isExit) {
			if(exitCount==1)
			{
				exitCount=2;
				ShowToast(MainActivity.this, "再按一次退出", 500);
				isExit = true;
				exitHandler.sendEmptyMessageDelayed(0, 2000);// 利用handler延迟2秒发送，更改退出变量为false	
			}
			else if(exitCount==0)
			{
				exitCount=1;
			}				
		} else {			
			JsInterface jsInterface=new JsInterface();
			jsInterface.JsUnLoadAudio();
			finish();
			// Ends the whole process after finish, so no static state survives the exit.
			System.exit(0);
		}
	}
	
	/**
	 * Shows a long toast and cancels it after time milliseconds, so time can shorten it (e.g. 500
	 * ms) but not make it longer than a long toast.
	 */
	public static void ShowToast(final Activity activity,final String word,final long time)
	{
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				final Toast toast=Toast.makeText(activity, word, Toast.LENGTH_LONG);
				toast.show();
				// Created inside the UI-thread runnable, so the delayed cancel also runs on the
				// main looper.
				Handler tHandler =new Handler();
				tHandler.postDelayed(new Runnable() {	
					@Override
					public void run() {
						toast.cancel();			
					}
				}, time);
			}
		});
	}
	
	/**
	 * Clears the WebView cache and form data before a new URL is set, and shows the loading dialog
	 * that the next finished load dismisses.
	 */
	public static void ClearCache(){
		myProgressDialog.show();
		myWebView.clearCache(true); // 先清理缓存再设置地址
		myWebView.clearFormData(); // 清理自动完成填充数据
	}	
	
	/**
	 * Canonical paths resolve ".." and links before comparing; requiring the separator after the
	 * base rejects a sibling such as mediaWebX and the base folder itself.
	 */
	private static boolean isInsideFolder(String base, String name) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		String targetPath = new File(base, name).getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Shared with the menu code, which posts and removes scanTask on it.
	 */
	public static Handler scanHandler = new Handler();  
	static Runnable scanTask = new Runnable() {  
	    @Override  
	    public void run() {  
	    	 // Re-posts itself before sending, so broadcasts repeat every five seconds until
	    	 // scanTask is removed from scanHandler.
	    	 scanHandler.postDelayed(this,5000);
	    	//启动线程发送广播，查找服务器
			new UDPClient(UDPIP,sendData).start();			
	    }  
	};	
	/**
	 * Gate read by downloadHandler: only a completed download pass started while it is true loads
	 * index.html.
	 */
	public static boolean LoadWebString=false;
	/**
	 * Message 0 carries a received byte reply; message 1 is only logged.
	 */
	public static Handler receiveHandler = new Handler() {
		@SuppressLint("ShowToast") @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: // 收到服务器的广播应答
				try {								            		        							
					byte[] recByte =(byte[]) msg.obj;						
        			// Helper.AnalyticalProtocol turns the reply into one address or a
        			// comma-separated list of addresses.
        			String retTxt=Helper.AnalyticalProtocol(recByte);
        			String urlString="";
        			// An address is kept only if its first three octets match the device IP; with
        			// several matches the last one wins.
        			if(retTxt.contains(",")){
        				String[] urls=retTxt.split(",");
        				for(int i=0;i<urls.length;i++)
        				{        					
        					String t=urls[i];
        					// An address without a dot makes substring throw; the outer catch logs
        					// it and shows a toast.
        					t=t.substring(0,t.lastIndexOf("."));
        					String currIP=Helper.GetIP(MainActivity.mainContext);
        					currIP=currIP.substring(0,currIP.lastIndexOf("."));
        					if(t.equals(currIP))
        					{
        						urlString= urls[i];
        					}        					
        				}
        			}else{
        				    String t=retTxt;
					    	t=t.substring(0,t.lastIndexOf("."));
					    	String currIP=Helper.GetIP(MainActivity.mainContext);
        					currIP=currIP.substring(0,currIP.lastIndexOf("."));
        					if(t.equals(currIP))
        					{
        						urlString=retTxt;
        					}    					
        			}					  			        			        			
        			if(!urlString.equals("")&&!urlString.equals("0.0.0.0")){        				
        				// Stops the broadcast loop once a server is chosen, then starts the same
        				// two-pass download as manual entry.
        				scanHandler.removeCallbacks(scanTask);
        				isScanning=false;
        				JsInterface jsInterface=new JsInterface();
        				jsInterface.JsUnLoadAudio();
        				final String serverUrl="http://" + urlString + "/";
        				LoadWebString=false;
        				Helper.downLoadQueue.clear();
						playType=1;    
						new Thread(new Runnable() {
							@Override
							public void run() {
										
								try {
									DownModel mm=new DownModel();
									mm.SetDownString("res.txt");
									mm.SetDownUrl(serverUrl);
									mm.SetDownType(0);			
									new File(Environment.getExternalStorageDirectory() + File.separator + "mediaWeb/res.txt").delete();
									Helper.downLoadQueue.offer(mm);
									DownLoadHelper downLoadHelper=new DownLoadHelper();
									downLoadHelper.start();
									downLoadHelper.join();
									String SDCardRoot = Environment.getExternalStorageDirectory() + File.separator +"mediaWeb/";
									File file =new File(SDCardRoot);
				                    if(!file .exists()  && !file .isDirectory()){                                                             
				                    	file .mkdirs();
				                    }
				                    File f = new File(SDCardRoot+"res.txt"); 
				                    if (f.exists()) { 
				                     InputStream instream = new FileInputStream(f); 
						                 InputStreamReader inputStreamReader = new InputStreamReader(instream);
						                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				                    	ArrayList<String>txt= new ArrayList<String>();
				                    	String lineString;
				                    	while ((lineString = bufferedReader.readLine()) != null){
				                    	
				                    		txt.add(lineString);
				                    		Log.e("lineString",lineString);
				                    	}
				                    		instream.close();//关闭inputstream流
					                  for(String s :txt){
						                    Log.e("s", s);
						                    if(!"".equals(s) && isInsideFolder(SDCardRoot, s)){
						                    	DownModel model=new DownModel();
						                    	model.SetDownString(s);
						                    	model.SetDownUrl(serverUrl);
						                    	model.SetDownType(0);			
						                    	Helper.downLoadQueue.offer(model);
						                    	}												                  
					                  }
					                  	LoadWebString=true;	
					        		    downLoadHelper=new DownLoadHelper();
	
					                downLoadHelper.start();												                  											                  
									}else
									{
									ShowToast((Activity) mainContext,"资源文件不存在",3500);
									}													
								} catch (Exception e) {
									Log.e("下载出错", String.valueOf(e.getMessage()));
									ShowToast((Activity) mainContext,"下载出错："+e.getMessage(),5000);
								}
							}
						}).start();												
				}
				} catch (Exception e) {
					Log.e("handlerException",String.valueOf(e.getMessage()));
					Toast.makeText(mainContext,"handlerException："+e.getMessage(),5000).show();
				}				
				break;
			case 1:
				Log.e("handler", String.valueOf(msg.obj));
				break;						
			}
		}
	};	
	
	/**
	 * Message 1 shows the dialog with arg1 as maximum, 2 updates progress with the file name in
	 * obj, and 0 ends a download pass.
	 */
	public static Handler downloadHandler = new Handler() {	
		@SuppressLint("ShowToast") @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				downProgressDialog.dismiss();
				if(LoadWebString)
				{
					myWebView.post(new Runnable(){
						@Override
						public void run() {
							
							String SDCardRoot = Environment.getExternalStorageDirectory() + File.separator +"mediaWeb/";
							String urlString = "file://"+SDCardRoot+"index.html";											
							myProgressDialog.show();					
							ClearCache();
							myWebView.loadUrl(urlString);											
							dbHelper.SaveData("lastUrl", urlString, SaveType.STRTXT);
						}
					});							
				}	
			break;				
			case 1:
				downProgressDialog.setMessage("正在下载");
				downProgressDialog.setMax(msg.arg1);
				downProgressDialog.show();
				break;
			case 2:
				downProgressDialog.setMessage("正在下载："+msg.obj);
				downProgressDialog.setProgress(msg.arg1);
				break;					
			}
		}
	};
		
	/**
	 * Message 0 shows the dialog with arg1 as maximum, 1 updates progress, and 2 starts
	 * BackgroundMusicService with the playlist from obj and the mediaWeb folder as a file URL.
	 */
	public static  Handler musicDownHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				downProgressDialog.setMessage("正在下载背景音乐");
				downProgressDialog.setMax(msg.arg1);
				downProgressDialog.show();
				break;
			case 1:
				downProgressDialog.setProgress(msg.arg1);
				break;		
			case 2:
			    downProgressDialog.dismiss();
			    Intent intent=new Intent(mainContext,BackgroundMusicService.class);
			    String playlist=(String)msg.obj;
			    intent.putExtra("playList", playlist);
			    String SDCardRoot = Environment.getExternalStorageDirectory() + File.separator +"mediaWeb/";
			    String urlString = "file://"+SDCardRoot;
			    intent.putExtra("url",urlString);
			    mainContext.startService(intent);
			    break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Serves both as the menu items shown and as the keys the click handler switches on.
	 */
	public String[] menuListStrings = {"演示播放", "自动扫描", "取消扫描", "手动输入", "互联网模式", "清理播放","使用说明"};
	
	private Handler wlanHandler=new Handler();
	/**
	 * Polls every two seconds until WLAN is up, then loads the saved URL in internet mode and
	 * stops reposting.
	 */
	private Runnable wlanRunnable=new Runnable(){
		public void run(){
			if(Helper.IsConnectWLAN()==true){
				String lastUrlString=dbHelper.GetData("lastUrl", SaveType.STRTXT).toString();
				playType=2;
				nowUrl=lastUrlString;
				myWebView.loadUrl(lastUrlString);
				wlanHandler.removeCallbacks(wlanRunnable);
			}else{
				wlanHandler.postDelayed(wlanRunnable, 2000);
			}
		}
	};

	/**
	 * Any message resets the exit sequence; exit() sends one two seconds after the confirmation
	 * toast.
	 */
	@SuppressLint("HandlerLeak")
	Handler exitHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			isExit = false;
			exitCount = 0;
		}
	
	};
	
	
}
