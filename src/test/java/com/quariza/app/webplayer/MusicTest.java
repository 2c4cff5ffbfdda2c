/*
 * Covers the JavaScript bridge's audio calls, BackgroundMusicService's looping and player release,
 * and the BackgroundMusic asset player. setUp configures ShadowMediaPlayer so every source loads
 * with the default MediaInfo, which makes a track end after idling the main looper for that
 * default duration.
 */
package com.quariza.app.webplayer;

import static com.quariza.app.webplayer.StartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 10, 11 and 12: the page's music bridge and the two music players. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	Application app = RuntimeEnvironment.getApplication();
	File mediaWeb;

	@Before
	public void setUp() {
		Helper.PINGIP = "127.0.0.1";
		mediaWeb = StandIn.mediaWeb();
		// The media engine is the host's part: Robolectric's plays whatever it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// and, as a device's does, refuses a call that the player's state doesn't allow.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	@After
	public void pause() {
		StartTest.stopActivity();
	}

	/**
	 * Fetches the object MainActivity registered on its WebView under a JavaScript name; these
	 * tests use both "Android" and "contact".
	 */
	static JsInterface bridge(String name) {
		return (JsInterface) shadowOf(MainActivity.myWebView).getJavascriptInterface(name);
	}

	@Test
	public void localPagePlaysFromMediaWeb() throws Exception {
		StartTest.saveLastUrl("file://" + mediaWeb + "/index.html");
		launch();
		bridge("Android").JsLoadAudio("");
		bridge("Android").JsLoadAudio(null);
		// Empty and null lists must start no service.
		assertNull(shadowOf(app).getNextStartedService());

		bridge("Android").JsLoadAudio("a.mp3|b.mp3");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundMusicService.class.getName(), started.getComponent().getClassName());
		assertEquals("a.mp3|b.mp3", started.getStringExtra("playList"));
		// The list is passed through unchanged, and url is mediaWeb as a file URL ending in a
		// slash, so the service can append each name.
		assertEquals("file://" + mediaWeb + "/", started.getStringExtra("url"));

		// Stopping goes through the "contact" bridge, not "Android".
		bridge("contact").JsUnLoadAudio();
		assertEquals(BackgroundMusicService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void internetPageDownloadsTheTracksFirst() throws Exception {
		StandIn server = new StandIn();
		try {
			server.put("a.mp3", "track a");
			server.put("b.mp3", "track b");
			StartTest.saveLastUrl("http://127.0.0.1:" + server.port + "/");
			launch();
			// An http last URL gives playType 2.
			assertEquals(2, MainActivity.playType);
			mediaWeb.mkdirs();
			// "local b" and "track b" are both 7 bytes.
			Files.write(new File(mediaWeb, "b.mp3").toPath(), "local b".getBytes()); // same length: kept

			// gone.mp3 is not on the server, so it must drop out of the list the service gets.
			bridge("Android").JsLoadAudio("gone.mp3|a.mp3|b.mp3");
			// The tracks download asynchronously, so the test waits until a service start is
			// queued.
			assertTrue(StandIn.await(() -> shadowOf(app).peekNextStartedService() != null));
			// The download progress dialog must be the latest dialog shown.
			assertSame(MainActivity.downProgressDialog, ShadowDialog.getLatestDialog());
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals("a.mp3|b.mp3", started.getStringExtra("playList"));
			assertEquals("file://" + mediaWeb + "/", started.getStringExtra("url"));
			assertEquals("track a", StandIn.read(mediaWeb, "a.mp3"));
			assertEquals("local b", StandIn.read(mediaWeb, "b.mp3"));
		} finally {
			server.stop();
		}
	}

	static Intent playList(String tracks) {
		return new Intent(RuntimeEnvironment.getApplication(), BackgroundMusicService.class)
				.putExtra("playList", tracks).putExtra("url", "file:///music/");
	}

	static void assertPlaying(String track, BackgroundMusicService service) {
		assertTrue(service.mediaPlayer.isPlaying());
		// The comparison goes through DataSource because the shadow records the source in that
		// form.
		assertEquals(DataSource.toDataSource("file:///music/" + track), shadowOf(service.mediaPlayer).getDataSource());
	}

	@Test
	public void serviceLoopsOverItsTracks() {
		ServiceController<BackgroundMusicService> controller =
				Robolectric.buildService(BackgroundMusicService.class, playList("a.mp3|b.mp3")).create().startCommand(0, 1);
		BackgroundMusicService service = controller.get();
		// One track lasts the default MediaInfo duration, so idling that long fires its
		// completion.
		Duration track = Duration.ofMillis(new ShadowMediaPlayer.MediaInfo().duration);
		assertPlaying("a.mp3", service);
		shadowOf(Looper.getMainLooper()).idleFor(track);
		// Trace: a.mp3 ends, the index moves 0 to 1, and b.mp3 plays; after b.mp3 the index wraps
		// back to 0.
		assertPlaying("b.mp3", service);
		shadowOf(Looper.getMainLooper()).idleFor(track);
		assertPlaying("a.mp3", service);

		MediaPlayer first = service.mediaPlayer;
		// A new start command must release the old player, whose shadow then reports END, and
		// start the new list at its first track.
		controller.withIntent(playList("c.mp3")).startCommand(0, 2);
		assertPlaying("c.mp3", service);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

		MediaPlayer last = service.mediaPlayer;
		// Destroying the service must release the player it was using.
		controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
	}

	@Test
	public void assetPlayerPlaysPausesAndEnds() {
		// getInstance is called with the application context, which the other calls then reuse.
		BackgroundMusic music = BackgroundMusic.getInstance(app);
		music.playBackgroundMusic("gone.mp3", false); // no such asset: nothing plays
		assertFalse(music.isBackgroundMusicPlaying());
		music.playBackgroundMusic("show.jpg", false); // any asset: the host's media engine plays it
		// Idling runs whatever starting the asset left posted on the looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(music.isBackgroundMusicPlaying());

		music.pauseBackgroundMusic();
		assertFalse(music.isBackgroundMusicPlaying());
		music.resumeBackgroundMusic();
		assertTrue(music.isBackgroundMusicPlaying());
		music.setBackgroundVolume(0.2f);
		assertEquals(0.2f, music.getBackgroundVolume(), 0f);

		// Rewind restarts play; after the default duration the player reports completion and is no
		// longer playing.
		music.rewindBackgroundMusic();
		assertTrue(music.isBackgroundMusicPlaying());
		assertFalse(music.isCompletion());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new ShadowMediaPlayer.MediaInfo().duration));
		assertTrue(music.isCompletion());
		assertFalse(music.isBackgroundMusicPlaying());

		// Stop after a rewind, then end, must both leave nothing playing.
		music.rewindBackgroundMusic();
		music.stopBackgroundMusic();
		assertFalse(music.isBackgroundMusicPlaying());
		music.end();
		assertFalse(music.isBackgroundMusicPlaying());
	}
}
