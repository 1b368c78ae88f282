/*
 * Checks that UpdateParser.parseAll turns comma-separated key=value text into entries, in order.
 */
package com.fenmevia.update;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class UpdateParserTest {

	@Test
	public void commaSeparatedPairsAreRead() {
		List<UpdateEntry> entries = UpdateParser.parseAll(" code=0,link=http://updates.example/f.apk\n");
		assertEquals(2, entries.size());
		assertEquals("code", entries.get(0).getKey());
		assertEquals("0", entries.get(0).getValue());
		assertEquals("http://updates.example/f.apk", entries.get(1).getValue());

		// The value holds '=' in v=2, so a token is split only at its first '='.
		UpdateEntry link = UpdateParser.parseAll("code=0,link=https://updates.example/f.apk?v=2").get(1);
		assertEquals("link", link.getKey());
		assertEquals("https://updates.example/f.apk?v=2", link.getValue());
	}

	@Test
	public void tokensWithoutAValueAreSkipped() {
		// latest has no '=' and the third token is empty, so only code and note remain, and note
		// keeps an empty value.
		List<UpdateEntry> entries = UpdateParser.parseAll("code=1,latest,,note=");
		assertEquals(2, entries.size());
		assertEquals("note", entries.get(1).getKey());
		assertEquals("", entries.get(1).getValue());
	}
}
