/*
 * Calls helper classes directly: HttpDownloader against a ContentServer child process, FileUtils
 * with a stream that fails partway, Helper's URL encoding and resource list writer, DBHelper
 * persistence, and UDPClient sending one datagram. setUp points external storage at the shared
 * temp folder and empties mediaWeb before each test.
 */
package com.quariza.app.webplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/** Job 14: the helper calls that nothing else in the app makes. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	File mediaWeb;

	@Before
	public void setUp() {
		mediaWeb = StandIn.mediaWeb();
	}

	@Test
	public void httpDownloaderReadsAndSavesFromTheServer() throws Exception {
		StandIn server = new StandIn();
		try {
			server.put("notes/to day.txt", "line 1\nline 2");
			// The space is percent-encoded and a query is added; ContentServer decodes the path
			// and drops the query.
			String url = "http://127.0.0.1:" + server.port + "/notes/to%20day.txt?v=1";
			HttpDownloader downloader = new HttpDownloader();
			// The expected text ends in a newline that the served file lacks.
			assertEquals("line 1\nline 2\n", downloader.downloadFiles(url));
			// A second call on the same downloader must give the same text.
			assertEquals("line 1\nline 2\n", downloader.downloadFiles(url));
			// The saved copy goes under mediaWeb/notes, with a file name chosen by the caller
			// rather than the URL.
			assertEquals(0, downloader.downloadFiles(url, "notes", "today.txt"));
			// A raw, unencoded space in the URL must also give 0.
			assertEquals(0, downloader.downloadFiles(url.replace("%20", " "), "notes", "today.txt"));
			// The saved copy keeps the served bytes exactly, without the newline the text download
			// adds.
			assertEquals("line 1\nline 2", StandIn.read(mediaWeb, "notes/today.txt"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aCutDownloadLeavesNoFile() {
		// Yields the four bytes of "part", then fails as a dropped connection would.
		InputStream cut = new SequenceInputStream(new ByteArrayInputStream("part".getBytes()), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		});
		// A failed copy must return null and leave no partial file behind.
		assertNull(new FileUtils().WriteToSDCard("notes", "cut.txt", cut));
		assertFalse(new File(mediaWeb, "notes/cut.txt").exists());
	}

	@Test
	public void formatEncodeEncodesWhatItCanParse() {
		// Spaces in both path and query are encoded; text that is not a URL comes back unchanged,
		// and null gives an empty string.
		assertEquals("http://host/my%20page.html?a=b%20c", Helper.formatEncode("http://host/my page.html?a=b c"));
		assertEquals("not a url", Helper.formatEncode("not a url"));
		assertEquals("", Helper.formatEncode(null));
	}

	@Test
	public void stringTxtWritesTheResourceList() throws Exception {
		mediaWeb.mkdirs();
		Helper.stringTxt("index.html\ncss\\a.css");
		assertEquals("index.html\ncss\\a.css", StandIn.read(mediaWeb, "res.txt"));
	}

	@Test
	public void dbHelperKeepsEachType() {
		Context context = RuntimeEnvironment.getApplication();
		DBHelper db = new DBHelper(context);
		// Keys never saved read as an empty string or -1.
		assertEquals("", db.GetData("s", SaveType.STRTXT));
		assertEquals(-1, db.GetData("i", SaveType.INTTXT));
		db.SaveData("s", "text", SaveType.STRTXT);
		db.SaveData("i", 7, SaveType.INTTXT);
		db.SaveData("b", true, SaveType.BOOLTXT);
		db.SaveData("f", 1.5f, SaveType.FLOATTXT);
		// 1L << 40 is beyond int range, so a long kept as an int would not read back equal.
		db.SaveData("l", 1L << 40, SaveType.LONGTXT);
		// A second DBHelper shows the values outlive the instance that wrote them.
		DBHelper again = new DBHelper(context);
		assertEquals("text", again.GetData("s", SaveType.STRTXT));
		assertEquals(7, again.GetData("i", SaveType.INTTXT));
		assertEquals(true, again.GetData("b", SaveType.BOOLTXT));
		assertEquals(1.5f, again.GetData("f", SaveType.FLOATTXT));
		assertEquals(1L << 40, again.GetData("l", SaveType.LONGTXT));
	}

	@Test
	public void udpClientSendsTextToPort10011() throws Exception {
		// Binding port 10011 first lets the test receive what UDPClient sends; the 5 s timeout
		// fails the test instead of hanging it.
		try (DatagramSocket socket = new DatagramSocket(10011)) {
			socket.setSoTimeout(5000);
			new UDPClient("127.0.0.1", "hello").start();
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			socket.receive(packet);
			assertEquals("hello", new String(packet.getData(), 0, packet.getLength()));
		}
	}
}
