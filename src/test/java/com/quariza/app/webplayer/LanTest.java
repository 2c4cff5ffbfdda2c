/*
 * Drives the local-network menu paths against one ContentServer process shared by the whole class,
 * which serves a resource list with CRLF line ends and backslash paths, plus the files it names.
 * Each test empties mediaWeb, clears the static scanning flag and launches MainActivity;
 * assertPlaylistLoaded then waits for the WebView to load the downloaded index.html and checks the
 * files, the saved last URL and playType 1.
 */
package com.quariza.app.webplayer;

import static com.quariza.app.webplayer.StartTest.launch;
import static com.quariza.app.webplayer.StartTest.menu;
import static com.quariza.app.webplayer.StartTest.page;
import static com.quariza.app.webplayer.StartTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: the playlist downloaded from the content server, by address or by scan. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {

	static StandIn server;
	File mediaWeb;
	MainActivity activity;
	/**
	 * Reads back what the activity saved through its own DBHelper.
	 */
	DBHelper prefs = new DBHelper(RuntimeEnvironment.getApplication());

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandIn();
		// The files below sit at the slash paths that ContentServer maps the backslash names to.
		server.put("res.txt", "index.html\r\ncss\\a.css\r\ncss\\img\\b.css\r\n");
		server.put("index.html", "<html>playlist</html>");
		server.put("css/a.css", "body{}");
		server.put("css/img/b.css", "img{}");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void start() throws Exception {
		// PINGIP at loopback is what these tests treat as online; offline tests use an unrouted
		// address instead.
		Helper.PINGIP = "127.0.0.1";
		mediaWeb = StandIn.mediaWeb();
		// isScanning is static, so a scan left running by an earlier test would otherwise block
		// this test's scan.
		MainActivity.isScanning = false;
		activity = launch();
	}

	@After
	public void pause() {
		StartTest.stopActivity();
	}

	AlertDialog manualInput(String address) {
		// Opens the manual input dialog, types the address and confirms; idling runs what the
		// click posted.
		AlertDialog dialog = menu(activity, "手动输入");
		((EditText) shadowOf(dialog).getView()).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	void assertPlaylistLoaded() throws Exception {
		String index = "file://" + mediaWeb + "/index.html";
		// The download finishes off the main looper, so await keeps idling until the page
		// switches.
		assertTrue(StandIn.await(() -> index.equals(page())));
		assertEquals("<html>playlist</html>", StandIn.read(mediaWeb, "index.html"));
		assertEquals("body{}", StandIn.read(mediaWeb, "css/a.css"));
		assertEquals("img{}", StandIn.read(mediaWeb, "css/img/b.css"));
		assertEquals(index, prefs.GetData("lastUrl", SaveType.STRTXT));
		assertEquals(1, MainActivity.playType);
	}

	@Test
	public void manualInputDownloadsThePlaylist() throws Exception {
		manualInput("127.0.0.1:" + server.port);
		assertPlaylistLoaded();
		// The typed address is saved under sip.
		assertEquals("127.0.0.1:" + server.port, prefs.GetData("sip", SaveType.STRTXT));
	}

	@Test
	public void manualInputNeedsAnAddressAndAResourceList() throws Exception {
		// An empty address must be refused with a toast.
		manualInput("");
		assertEquals("请输入IP地址", ShadowToast.getTextOfLatestToast());

		File list = new File(server.folder, "res.txt");
		File hidden = new File(server.folder, "res.hidden");
		// With res.txt renamed, the server answers 404 for the list.
		list.renameTo(hidden);
		try {
			mediaWeb.mkdirs();
			Helper.stringTxt("index.html"); // a list left from an earlier server
			manualInput("127.0.0.1:" + server.port);
			// The old list in mediaWeb must not be used in place of the missing one.
			assertTrue(StandIn.await(() -> "资源文件不存在".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			// Restoring in finally keeps the shared server usable by later tests.
			hidden.renameTo(list);
		}
	}

	@Test
	public void autoScanFindsTheServerAndDownloads() throws Exception {
		// Cancelling before any scan has run only shows a toast.
		menu(activity, "取消扫描");
		assertEquals("还未进行扫描操作", ShadowToast.getTextOfLatestToast());

		MainActivity.UDPIP = "127.0.0.1";
		pick(activity, "自动扫描");
		pick(activity, "自动扫描"); // before the first scan's datagram goes out
		assertEquals("扫描正在进行中，请先停止扫描", ShadowToast.getTextOfLatestToast());
		assertPlaylistLoaded();
		// A scan that found the server must clear isScanning.
		assertFalse(MainActivity.isScanning);
	}

	@Test
	public void scanWorksAgainAfterThePlayerComesBack() throws Exception {
		// udpReceive is the listener that launch started; the test first waits until it reports
		// listening.
		UDPReceive first = MainActivity.udpReceive;
		assertTrue(StandIn.await(() -> first.listenStatus));
		StartTest.controller.pause();
		// Pausing must end that thread within 5 s, and its lock must no longer be held.
		first.join(5000);
		assertFalse(first.lock.isHeld());

		// Resuming must start listening again, which a successful scan then shows.
		StartTest.controller.resume();
		MainActivity.UDPIP = "127.0.0.1";
		pick(activity, "自动扫描");
		assertPlaylistLoaded();
	}
}
