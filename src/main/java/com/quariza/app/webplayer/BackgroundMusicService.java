/*
 * Plays a '|' separated list of track names one after another, each from url plus its name, with a
 * fresh MediaPlayer per track; every completion advances the index and starts the next, so the
 * list loops forever. Each start command replaces the list and restarts at track 0, and onDestroy
 * releases the current player.
 */
package com.quariza.app.webplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * 背景音乐服务：依次循环播放 url + playList 中以 '|' 分隔的每首曲目。
 */
public class BackgroundMusicService extends Service {

	MediaPlayer mediaPlayer;
	private String[] playList;
	private String url;
	private int index;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing playList extra throws here; an empty string splits into one empty name, so url
		// alone is played.
		playList = intent.getStringExtra("playList").split("\\|");
		url = intent.getStringExtra("url");
		index = 0;
		play();
		return START_NOT_STICKY;
	}

	private void play() {
		// Releasing first means a new start command or a completion never leaves two players
		// alive.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// With two tracks the index runs 0, 1, 0, 1.
				index = (index + 1) % playList.length;
				play();
			}
		});
		try {
			mediaPlayer.setDataSource(url + playList[index]);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.e("BackgroundMusicService", url + playList[index] + " " + e.getMessage());
		}
	}

	// release() 在任何状态下都会停止播放并释放播放器
	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}
