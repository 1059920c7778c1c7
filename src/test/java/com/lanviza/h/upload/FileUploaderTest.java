/*
 * Attaches files through LanviZa.attachFile and checks what the test server stores under the
 * session's files folder. The first test follows one file from upload to the event that carries
 * its download URL. The second attaches files before a session exists, then checks which are kept,
 * how same-named files are renamed, and that c3 and c4 are not among them.
 */
package com.lanviza.h.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanviza.Host;
import com.lanviza.LanviZa;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** Files attached through LanviZa, uploaded to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

	@After
	public void tearDown() {
		LanviZa.stop();
	}

	@Test
	public void attachedFileIsStoredAndItsUrlComesBackInTheEvent() throws Exception {
		File dir = beginSession(Host.freshSdk());
		File file = write(Files.createTempDirectory("attach").toFile(), "notes.txt", "hello stand-in");
		LanviZa.attachFile(file);
		File stored = new File(dir, "files/notes.txt");
		assertTrue(Host.waitFor(stored::isFile, 10000));

		LanviZa.stop();
		String[] url = new String[1];
		assertTrue(Host.waitFor(() -> {
			for (JSONObject e : Host.events(dir)) {
				JSONObject values = e.optJSONObject("values");
				// Type 16 events wrap a values object with its own type; type 23 with the name
				// notes.txt marks this attachment, and its url is taken.
				if (e.getInt("type") == 16 && values.getInt("type") == 23 && values.getString("name").equals("notes.txt"))
					url[0] = values.getString("url");
			}
			return url[0] != null;
		}, 10000));
		// Downloading from the returned URL must give back exactly the bytes that were attached.
		try (InputStream in = new URL(url[0]).openStream()) {
			assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void uploadsWaitForTheTokenWithinTheLimitsAndWithUniqueNames() throws Exception {
		Application app = Host.freshSdk();
		File tmp = Files.createTempDirectory("attach").toFile();
		// One byte over 15 MiB is not stored, while max.bin at exactly 15 MiB is.
		LanviZa.attachFile(sized(tmp, "big.bin", 15L * 1024 * 1024 + 1));
		// A file that does not exist is attached too, and leaves nothing on the server.
		LanviZa.attachFile(new File(tmp, "missing.txt"));
		new File(tmp, "a").mkdir();
		new File(tmp, "b").mkdir();
		LanviZa.attachFile(write(new File(tmp, "a"), "log.txt", "first"));
		// Same name from two folders: the first keeps log.txt and the second is stored as
		// log-0.txt, as checked below.
		LanviZa.attachFile(write(new File(tmp, "b"), "log.txt", "second"));
		LanviZa.attachFile(sized(tmp, "max.bin", 15L * 1024 * 1024));
		// c1 to c4 are attached last; only c1 and c2 end up stored, five files in all.
		for (int i = 1; i <= 4; i++)
			LanviZa.attachFile(write(tmp, "c" + i + ".txt", "c" + i));

		// attached before the session: held until the token is known, then sent under it
		File files = new File(beginSession(app), "files");
		assertTrue(Host.waitFor(() -> new File(files, "c2.txt").isFile(), 60000));
		assertEquals(new HashSet<>(Arrays.asList("log.txt", "log-0.txt", "max.bin", "c1.txt", "c2.txt")),
				new HashSet<>(Arrays.asList(files.list())));
		assertEquals("second", new String(Files.readAllBytes(new File(files, "log-0.txt").toPath()), StandardCharsets.UTF_8));
		// Deletes the 15 MiB copy from the server's folder once it has been checked.
		new File(files, "max.bin").delete();
	}

	private static File beginSession(Application app) throws Exception {
		LanviZa.begin(app, "stub-normal");
		return Host.sessionDir(Host.sessionToken(10000));
	}

	private static File sized(File dir, String name, long length) throws Exception {
		File file = new File(dir, name);
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(length);
		}
		return file;
	}

	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
