/*
 * Checks that parse2 turns a gateway's XML reply into nested maps keyed by tag name, and gives
 * null for a document that does not close.
 */
package com.garsadex.vpn.client.service.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
	@Test
	public void gatewayReplyBecomesNestedMap() {
		// A leaf tag maps to its text; a tag with attributes maps to a map of them, with its text
		// under "text"; a repeated tag maps to a list.
		Map reply = XmlParser.parse2("<Auth><Result>1</Result><Note>ok</Note><Id a=\"x\">v</Id>"
				+ "<R>1</R><R>2</R></Auth>");
		Map auth = (Map) reply.get("Auth");
		assertEquals("1", auth.get("Result"));
		assertEquals("ok", auth.get("Note"));
		Map id = (Map) auth.get("Id");
		assertEquals("x", id.get("a"));
		assertEquals("v", id.get("text"));
		assertEquals(2, ((List) auth.get("R")).size());
	}

	@Test
	public void brokenReplyGivesNull() {
		assertNull(XmlParser.parse2("<Auth><Result>"));
	}
}
