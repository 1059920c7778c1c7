/*
 * Records method names into a MethodRecorder before and after it is attached to a sink, and checks
 * that each name appears once as a type 27 event.
 */
package com.lanviza.session;

import static org.junit.Assert.assertEquals;

import com.lanviza.events.Event;
import com.lanviza.events.EventSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Each traced method name reaches the sink once, whether recorded before or after attach. */
@RunWith(RobolectricTestRunner.class)
public class MethodRecorderTest {

	@Test
	public void eachMethodIsSentOnce() throws Exception {
		MethodRecorder recorder = new MethodRecorder();
		EventSink sink = new EventSink();
		sink.setEnabled(true);

		recorder.record("a");
		recorder.record("a");
		recorder.record("b");
		// Names recorded before attach wait; none reach the sink yet.
		assertEquals(0, sink.getEvents().size());
		recorder.attach(sink);
		recorder.record("a");
		recorder.record("c");
		recorder.record("c");

		List<String> sent = new ArrayList<String>();
		for (Event e : sink.getEvents()) {
			assertEquals(27, e.toJson().getJSONObject("values").getInt("type"));
			sent.add(e.toJson().getJSONObject("values").getString("method"));
		}
		// Sorted because the order of sending is not checked.
		Collections.sort(sent);
		// a, recorded three times across attach, and c, recorded twice, each appear once.
		assertEquals(Arrays.asList("a", "b", "c"), sent);
	}
}
