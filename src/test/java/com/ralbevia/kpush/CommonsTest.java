/*
 * Checks how Commons reads a reply: getDocument parses the bytes into a DOM, neo() takes the first
 * neo element, and getValue returns a child tag's text. A missing tag reads as an empty string,
 * and so does every tag of a body with no neo element.
 */
package com.ralbevia.kpush;

import static org.junit.Assert.assertEquals;

import com.ralbevia.kpush.activity.Commons;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The reply reading every screen rests on: the code, a missing tag, a body that is no XML. */
@RunWith(RobolectricTestRunner.class)
public class CommonsTest {
	private final Commons cm = new Commons();

	@Test
	public void readsReplies() {
		Element neo = neo("<?xml version=\"1.0\" encoding=\"UTF-8\"?><neo><code>00</code><usr_name>홍길동</usr_name></neo>");
		// Tag text is returned as is, so "00" and a Hangul name come back unchanged from UTF-8
		// bytes.
		assertEquals("00", cm.getValue(neo, "code"));
		assertEquals("홍길동", cm.getValue(neo, "usr_name"));
		assertEquals("", cm.getValue(neo, "return_key"));
		// an HTML error page has no <neo>: its code reads "" instead of crashing
		assertEquals("", cm.getValue(neo("<html><body>502 Bad Gateway</body>"), "code"));
	}

	/**
	 * item(0) is null when the body has no neo element, and that null goes on to getValue as it
	 * is.
	 */
	private Element neo(String body) {
		Document doc = cm.getDocument(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		return (Element) doc.getElementsByTagName("neo").item(0);
	}
}
