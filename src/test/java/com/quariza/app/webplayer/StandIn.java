/*
 * Runs the ContentServer program as a child JVM on a free port, serving a temp folder that put
 * fills, and collects static helpers the tests share: reading files, pointing external storage at
 * one temp folder and emptying mediaWeb there, and waiting on background work by running the main
 * looper.
 */
package com.quariza.app.webplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** The content-server stand-in, started as README starts it, serving a folder of its own. */
final class StandIn {

	/** FileUtils keeps the first external storage folder it sees, so every test uses this one. */
	static final Path SDCARD = newFolder("sdcard");

	/**
	 * Each instance gets a new temp folder, so files put by one server never reach another.
	 */
	final File folder = newFolder("content").toFile();
	final Process process;
	final int port;

	StandIn() throws IOException {
		// Port 0 lets the server pick a free port; stderr is merged so one reader drains both
		// streams.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServer.java",
				folder.getPath(), "0").redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String first = output.readLine(); // serving FOLDER on port N
		// The first line ends with the port after its last space, for example "on port 51234"
		// gives 51234; if the child exits first, readLine gives null and this throws.
		port = Integer.parseInt(first.substring(first.lastIndexOf(' ') + 1));
		// Draining the rest keeps the child from blocking on a full pipe and echoes its log into
		// the test output.
		new Thread(() -> output.lines().forEach(System.out::println)).start();
	}

	void put(String name, String text) throws IOException {
		File file = new File(folder, name);
		// Makes parent folders for nested names such as css/img/b.css.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	void stop() throws InterruptedException {
		process.destroy();
		// Waiting for exit frees the fixed UDP port 10011, which the next ContentServer must bind.
		process.waitFor();
	}

	/** The text of the file name under folder. */
	static String read(File folder, String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Points external storage at SDCARD and returns its mediaWeb/, emptied. */
	static File mediaWeb() {
		ShadowEnvironment.setExternalStorageDirectory(SDCARD);
		File mediaWeb = new File(SDCARD.toFile(), "mediaWeb");
		Helper.deleteDir(mediaWeb.getPath());
		return mediaWeb;
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of a 50 ms sleep bound the wait at about 10 s, plus the time spent idling.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The final check also catches a condition met during the last round.
		return done.getAsBoolean();
	}

	private static Path newFolder(String prefix) {
		try {
			return Files.createTempDirectory(prefix);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
