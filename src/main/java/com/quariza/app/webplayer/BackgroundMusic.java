/*
 * Plays one background track from the app's asset files through a single shared MediaPlayer.
 * getInstance creates the only instance; playBackgroundMusic builds a player for a new asset path
 * or keeps the current one when the path repeats, prepares it asynchronously and starts it from
 * the beginning once it is ready. The pause, resume, stop, rewind and volume calls all act on that
 * same player and on the mIsPaused flag. end releases the player and resets every field, so the
 * next play call builds a fresh player.
 */
package com.quariza.app.webplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

public class BackgroundMusic {
	
	private final static String TAG = "BG_Music";

	/**
	 * Held statically, so the Context from the first getInstance call is kept for the life of the
	 * process and later contexts are ignored.
	 */
	private static BackgroundMusic backgroundMusic = null;

	/**
	 * Set true only by the completion listener and cleared when a prepared track starts; read
	 * through isCompletion.
	 */
	private boolean isPlayCompletion;//是否播放完毕

	private Context mContext;

	/**
	 * Kept here so that players created later start at the same level; both start at 0.5 and
	 * setBackgroundVolume keeps them equal.
	 */
	private float mLeftVolume;

	private float mRightVolume;

	private MediaPlayer mBackgroundMediaPlayer;

	private boolean mIsPaused;

	/**
	 * Asset path of the current player, compared with the requested path to decide whether a new
	 * player must be built.
	 */
	private String mCurrentPath;

	private BackgroundMusic(Context app) {
		super();
		this.mContext = app;
		init();
	}

	public static BackgroundMusic getInstance(Context activity) {
		if (backgroundMusic == null) {
			backgroundMusic = new BackgroundMusic(activity);
		}
		return backgroundMusic;
	}

	/**
	 * Used by the constructor and by end; it releases nothing, so the player must be released
	 * before this runs.
	 */
	private void init() {
		mLeftVolume = 0.5f;
		mRightVolume = 0.5f;
		mBackgroundMediaPlayer = null;
		mIsPaused = false;
		mCurrentPath = null;
		isPlayCompletion = false;
	}

	public void playBackgroundMusic(String path, boolean isLoop) {
		Log.e("start",path);
		// Three cases: with no earlier path a player is built; with a different path the old
		// player is released and a new one built; with the same path the existing player is kept.
		if (mCurrentPath == null) {
			
			mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
			Log.e("start","1");
			mCurrentPath = path;
		} else {
			Log.e("start","2");
			if (!mCurrentPath.equals(path)) {
				Log.e("start","3");
				if (mBackgroundMediaPlayer != null) {
					mBackgroundMediaPlayer.release();
					Log.e("start","4");
				}
				
				mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
				mCurrentPath = path;
			}

		}

		// Retries creation when a path is recorded but the player is null, for example after an
		// earlier attempt on the same path failed to open the asset.
		if (mBackgroundMediaPlayer == null) {
			mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
			mCurrentPath = path;
			Log.e("start","5");
		}
		if (mBackgroundMediaPlayer == null) {
			return;
		}
		Log.e("start","6");
		mBackgroundMediaPlayer.setLooping(isLoop);
		try {
			// Returns at once; sound starts only in onPrepared, which seeks to 0 and starts the
			// player.
			mBackgroundMediaPlayer.prepareAsync();
			mBackgroundMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.e("playMusic", "播放音乐");
					mBackgroundMediaPlayer.seekTo(0);
					mBackgroundMediaPlayer.start();
					mIsPaused = false;
					isPlayCompletion = false;
					
				}
				
			});
			mBackgroundMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					isPlayCompletion = true;
				}
			});
			
			
			

		} catch (Exception e) {
			Log.e("backgroundmusic", String.valueOf(e.getMessage()));
		}
	}

	public void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			mIsPaused = false;
		}
	}
	
	public boolean isCompletion()
	{
		return isPlayCompletion;
	}
	
	
	
	public void pauseBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			if (mBackgroundMediaPlayer.isPlaying()) {
				mBackgroundMediaPlayer.pause();
				mIsPaused = true;
			}
		}
	}

	public void resumeBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			if (mIsPaused) {
				mBackgroundMediaPlayer.start();
				mIsPaused = false;
			}
		}
	}

	/**
	 * A stopped MediaPlayer must be prepared again before it can start, so prepare runs
	 * synchronously here before seeking to 0.
	 */
	public void rewindBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			try {
				mBackgroundMediaPlayer.prepare();
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
				mIsPaused = false;
			} catch (Exception ex) {

			}
		}
	}

	public boolean isBackgroundMusicPlaying() {
		boolean ret = false;

		if (mBackgroundMediaPlayer == null) {
			ret = false;
		} else {
			ret = mBackgroundMediaPlayer.isPlaying();
		}

		return ret;
	}

	public void end() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.release();
		}
		init();
	}

	/**
	 * Reports 0 whenever no player exists, even after a volume was set; for example,
	 * setBackgroundVolume(0.8f) with no player still gives 0 here.
	 */
	public float getBackgroundVolume() {
		return mBackgroundMediaPlayer != null ? (mLeftVolume + mRightVolume)
				/ 2 : 0;
	}

	public void setBackgroundVolume(float volume) {
		this.mLeftVolume = this.mRightVolume = volume;
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(this.mLeftVolume,
					this.mRightVolume);
		}
	}

	/**
	 * Reads the asset as an offset and length inside a file descriptor, so setDataSource gets that
	 * exact region. Any failure, such as a missing asset, returns null, which playBackgroundMusic
	 * checks.
	 */
	private MediaPlayer createMediaplayerFromAssets(String path) {
		MediaPlayer mediaPlayer;
		try {
			AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(path);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
					assetFileDescriptor.getStartOffset(),
					assetFileDescriptor.getLength());
			assetFileDescriptor.close();

			mediaPlayer.setVolume(mLeftVolume, mRightVolume);
		} catch (Exception e) {
			mediaPlayer = null;
		}
		return mediaPlayer;
	}

}
