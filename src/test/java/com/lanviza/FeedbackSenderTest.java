/*
 * Saves two feedbacks into the app's files directory, one with a session token and a three-byte
 * screenshot and one with neither, then sends them to the test server. It checks the counts before
 * sending, that the directory is emptied afterwards, and that each feedback arrived with only its
 * own screenshot.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.h.feedback.FeedbackSender;
import com.lanviza.network.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Saved feedback: one data file per feedback, its own screenshot beside it, sent and then deleted. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSenderTest {

	@Test
	public void savedFeedbackIsCountedOnceAndSentWithItsOwnScreenshot() throws Exception {
		String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		String token = "saved-" + System.nanoTime();
		Map<String, String> first = new HashMap<>();
		first.put("sessionToken", token);
		first.put("text", "first");
		FeedbackSender.saveFeedback(first, new byte[] {1, 2, 3}, dir);
		long saved = System.currentTimeMillis();
		// Waits for the clock to tick so the second save gets its own time and thus its own file
		// names.
		while (System.currentTimeMillis() == saved)
			Thread.sleep(1); // the save time names the files
		Map<String, String> second = new HashMap<>();
		second.put("text", "second " + token);
		FeedbackSender.saveFeedback(second, null, dir);
		// Three files: two data files and one screenshot, of which countFeedback counts only the
		// two data files.
		assertEquals(3, new File(dir).list().length);
		assertEquals(2, FeedbackSender.countFeedback(dir));

		FeedbackSender.sendFeedback(dir, new ApiClient(Host.server().url()));

		// Sending deletes every saved file.
		assertTrue(Host.waitFor(() -> new File(dir).list().length == 0, 10000));
		File withToken = new File(Host.sessionDir(token), "feedback/1");
		assertEquals("first", FeedbackTest.load(new File(withToken, "fields.txt")).getProperty("text"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(withToken, "screenshot").toPath()));
		File anonymous = null;
		// The tokenless feedback lands among anonymous ones and is found by its unique text.
		for (File f : new File(Host.server().dataDir(), "anonymous/feedback").listFiles())
			if (second.get("text").equals(FeedbackTest.load(new File(f, "fields.txt")).getProperty("text")))
				anonymous = f;
		// The second feedback was saved without a screenshot and must not pick up the first one's.
		assertFalse(new File(anonymous, "screenshot").exists());
	}
}
