/*
 * Launches MainActivity the way the launcher does and shares helpers with the other tests: launch
 * keeps the controller in a static field that stopActivity pauses, pick and menu drive the menu
 * dialog, and page reads the WebView's last loaded URL. Its own tests cover the idle screen,
 * restoring a saved page, waiting while offline and resizing for the keyboard.
 */
package com.quariza.app.webplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 1 and 13: MainActivity started from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Static, so other test classes can pause whatever launch started last.
	 */
	static ActivityController<? extends Activity> controller;

	/** Starts the activity that the manifest names as launcher, as Android does. */
	@SuppressWarnings("unchecked")
	static MainActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Going through the package manager means the cast below fails if the manifest's launcher
		// entry stops naming MainActivity.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible in turn.
		controller = Robolectric.buildActivity(type, intent).setup();
		return (MainActivity) controller.get();
	}

	/** Opens the menu with the MENU key and picks an item. */
	static void pick(MainActivity activity, String item) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Items are matched by their displayed text.
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(item));
	}

	/** Picks a menu item, then runs the main looper; returns the dialog shown last. */
	static AlertDialog menu(MainActivity activity, String item) {
		pick(activity, item);
		shadowOf(Looper.getMainLooper()).idle();
		// If the picked item opens no dialog, this returns the menu itself.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void saveLastUrl(String url) {
		// Must run before launch, since it writes the value the new activity reads.
		new DBHelper(RuntimeEnvironment.getApplication()).SaveData("lastUrl", url, SaveType.STRTXT);
	}

	static String page() {
		return shadowOf(MainActivity.myWebView).getLastLoadedUrl();
	}

	@Before
	public void online() {
		// Loopback is what these tests treat as online.
		Helper.PINGIP = "127.0.0.1";
	}

	@After
	public void pause() {
		stopActivity();
	}

	/** Pauses the launched activity, which stops its UDP listener. */
	static void stopActivity() {
		// Tests that launched nothing, or have already paused, pass through; clearing the field
		// keeps a second call from pausing the same activity again.
		if (controller != null) {
			controller.pause();
			controller = null;
		}
	}

	@Test
	public void launcherShowsTheIdleScreen() throws Exception {
		launch();
		System.out.println("MainActivity shows " + page());
		assertEquals("file:///android_asset/show.jpg", page());
	}

	@Test
	public void savedPagesComeBack() throws Exception {
		saveLastUrl("file:///sdcard/mediaWeb/index.html");
		launch();
		assertEquals("file:///sdcard/mediaWeb/index.html", page());
		assertEquals(1, MainActivity.playType);
		// Pausing stops the first activity's UDP listener before the second launch starts another
		// one.
		controller.pause();

		saveLastUrl("http://player.example/users/7/");
		launch();
		assertEquals("http://player.example/users/7/", page());
		assertEquals(2, MainActivity.playType);
		assertEquals("http://player.example/users/7/", MainActivity.nowUrl);
	}

	@Test
	public void offlineWaitsForTheNetwork() throws Exception {
		Helper.PINGIP = "192.0.2.1"; // no route in the test's network namespace
		// nowUrl is static, so a value left by an earlier test is cleared first.
		MainActivity.nowUrl = "";
		saveLastUrl("http://player.example/users/7/");
		launch();
		assertEquals("file:///android_asset/connectwlan.jpg", page());
		assertEquals("设备无法访问外部网络，将无法使用天气服务和互联网服务，如需使用请链接外部网络", ShadowToast.getTextOfLatestToast());

		Helper.PINGIP = "127.0.0.1";
		// The saved page must load within 2 s of looper time once the network is back, so the
		// activity has to check again on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("http://player.example/users/7/", page());
		assertEquals("http://player.example/users/7/", MainActivity.nowUrl);
	}

	@Test
	public void contentFollowsTheKeyboard() throws Exception {
		MainActivity activity = launch();
		Display display = activity.getWindowManager().getDefaultDisplay();
		int fullHeight = display.getHeight();
		ViewGroup.LayoutParams params = MainActivity.myWebView.getLayoutParams();

		// 300 px is more than a quarter of the height while the display is under 1200 px tall, for
		// example a quarter of 800 is 200, so the content takes the shrunken height.
		shadowOf(display).setHeight(fullHeight - 300); // the soft keyboard takes 300 px
		// Runs the tree's global layout listeners at once instead of waiting for a layout pass.
		MainActivity.myWebView.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(fullHeight - 300, params.height);

		shadowOf(display).setHeight(fullHeight);
		MainActivity.myWebView.getViewTreeObserver().dispatchOnGlobalLayout();
		// Back at full height, the hidden part is 0, so params return to MATCH_PARENT.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
	}
}
