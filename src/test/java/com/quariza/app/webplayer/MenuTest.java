/*
 * Checks each main-menu item and MainActivity's key handling, reading the results from the
 * WebView's last loaded URL, from toasts and from DBHelper. Every test launches the activity
 * online and pauses it afterwards; menu() picks an item by its text and idles the main looper so
 * posted work runs.
 */
package com.quariza.app.webplayer;

import static com.quariza.app.webplayer.StartTest.launch;
import static com.quariza.app.webplayer.StartTest.menu;
import static com.quariza.app.webplayer.StartTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

/** Jobs 2, 3, 4, 7, 8 and 9: the menu, its screens and the remote's keys. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	MainActivity activity;
	DBHelper prefs = new DBHelper(RuntimeEnvironment.getApplication());

	@Before
	public void start() throws Exception {
		Helper.PINGIP = "127.0.0.1";
		activity = launch();
	}

	@After
	public void pause() {
		StartTest.stopActivity();
	}

	@Test
	public void menuKeyListsTheItemsUnderTheDeviceAddress() {
		// The MENU key opens a dialog titled with the device's address as Robolectric reports it,
		// listing seven items in a fixed order; pick and menu find items by this text.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("菜单 【10.77.0.2】", shadowOf(menu).getTitle().toString());
		assertArrayEquals(new String[] {"演示播放", "自动扫描", "取消扫描", "手动输入", "互联网模式", "清理播放", "使用说明"},
				shadowOf(menu).getItems());
	}

	@Test
	public void demoPlayLoadsTheDemoUserOnlyWhenOnline() {
		menu(activity, "演示播放");
		assertEquals("http://player.example/users/2519497/", page());
		// Online, the demo also saves its user code and the page as the last URL.
		assertEquals("2519497", prefs.GetData("usercode", SaveType.STRTXT));
		assertEquals("http://player.example/users/2519497/", prefs.GetData("lastUrl", SaveType.STRTXT));

		Helper.PINGIP = "192.0.2.1"; // no route in the test's network namespace
		// Loading a blank page first lets the test see that the second demo pick loaded nothing.
		MainActivity.myWebView.loadUrl("about:blank");
		menu(activity, "演示播放");
		assertEquals("无法连接服务器，请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals("about:blank", page());
	}

	@Test
	public void internetModeLoadsTheGivenUser() {
		// The saved user code prefills the dialog's field.
		prefs.SaveData("usercode", "9", SaveType.STRTXT);
		AlertDialog dialog = menu(activity, "互联网模式");
		EditText field = (EditText) shadowOf(dialog).getView();
		assertEquals("9", field.getText().toString());
		field.setText("42");
		// Confirming a new code loads that user's page and saves both the code and the URL.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://player.example/users/42/", page());
		assertEquals("42", prefs.GetData("usercode", SaveType.STRTXT));
		assertEquals("http://player.example/users/42/", prefs.GetData("lastUrl", SaveType.STRTXT));
	}

	@Test
	public void clearForgetsThePlaylistAndItsFiles() throws Exception {
		File mediaWeb = new File(Environment.getExternalStorageDirectory(), "mediaWeb");
		// A subfolder holding a file means clearing must delete recursively for mediaWeb itself to
		// disappear.
		new File(mediaWeb, "css").mkdirs();
		new File(mediaWeb, "css/a.css").createNewFile();
		prefs.SaveData("usercode", "42", SaveType.STRTXT);
		prefs.SaveData("lastUrl", "http://player.example/users/42/", SaveType.STRTXT);
		menu(activity, "清理播放");
		assertEquals("", prefs.GetData("usercode", SaveType.STRTXT));
		assertEquals("", prefs.GetData("lastUrl", SaveType.STRTXT));
		// Clearing also stops BackgroundMusicService and returns the WebView to the idle picture.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(BackgroundMusicService.class.getName(), stopped.getComponent().getClassName());
		assertEquals("file:///android_asset/show.jpg", page());
		assertFalse(mediaWeb.exists());
	}

	@Test
	public void instructionsShowTheirPicture() {
		menu(activity, "使用说明");
		assertEquals("file:///android_asset/desc.jpg", page());
	}

	@Test
	public void keysReachThePage() {
		// Each key must reach the page as a Call_KeyPress call carrying the name at the same
		// index.
		int[] keys = {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_LEFT};
		String[] names = {"7", "del", "enter", "left"};
		for (int i = 0; i < keys.length; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
			assertEquals("javascript:Call_KeyPress('" + names[i] + "');", page());
		}
	}

	void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Idling runs whatever the back handler posted, such as a reset of its count.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backThreeTimesExits() {
		back();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2)); // starts the count again
		back();
		back();
		// Two backs in a row give the warning; a third within the time limit exits.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // too late: count again
		back();
		back();
		SecurityManager before = System.getSecurityManager();
		// This manager allows every check but exit, so System.exit becomes an exception the test
		// can catch while the JVM keeps running; the empty checkPermission also lets the old
		// manager be restored.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back();
			fail("System.exit was not called");
		} catch (SecurityException expected) {
			// The activity must call finish before it exits.
			assertTrue(activity.isFinishing());
		} finally {
			System.setSecurityManager(before);
		}
	}
}
