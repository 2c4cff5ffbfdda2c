/*
 * Connects page JavaScript to audio playback. JsLoadAudio gets a play list string and reads the
 * static MainActivity state (mainContext, playType, nowUrl) to choose what to do. When playType is
 * 1 it starts BackgroundMusicService with the list and a local media folder URL. When playType is
 * 2 it queues the entries for download. Any other playType does nothing. JsUnLoadAudio stops the
 * service.
 */
package com.quariza.app.webplayer;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;

public class JsInterface {
	
	public static String ressString= "";
	
	@JavascriptInterface
	public void JsLoadAudio(String resString) {
		// A null or empty list is ignored.
		if (resString != null&&!resString.isEmpty()) {
			Log.e("jsLoadAudio", resString+" "+MainActivity.playType);
			if (MainActivity.playType == 1) {
				String SDCardRoot = Environment.getExternalStorageDirectory() + File.separator
						+ "mediaWeb/";
				Intent intent = new Intent(MainActivity.mainContext, BackgroundMusicService.class);
				intent.putExtra("playList", resString);
				intent.putExtra("url", "file://"+SDCardRoot);
				MainActivity.mainContext.startService(intent);
			} else if (MainActivity.playType == 2) {

				// For example, "a.mp3|b.mp3" gives two entries, and both share nowUrl as their
				// DownUrl.
				String[] playStrings = resString.split("\\|");
				String downurl = MainActivity.nowUrl;
				for (int i = 0; i < playStrings.length; i++) {
					MusicHelper.MusicModel model = new MusicHelper.MusicModel();
					model.DownUrl = downurl;
					model.MusicName = playStrings[i];
					MusicHelper.bgMusicQueue.offer(model);
				}
				new DownLoadMusicHelper().start();
			}
		}
	}
	@JavascriptInterface
	public void JsUnLoadAudio() {
		
			Intent intent = new Intent(MainActivity.mainContext,
					BackgroundMusicService.class);
			MainActivity.mainContext.stopService(intent);
	
	}
}
