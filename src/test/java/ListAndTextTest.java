/*
 * Builds List objects directly, without the emulator, and calls keyPressed with the game's
 * direction codes (1 up, 3 left, 4 right), checking the focus and the scroll line; the last test
 * calls XCanvas.toUTF on UTF-8 bytes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Wrapping focus in lists of several columns or of more rows than lines, and text decoding. */
public class ListAndTextTest {
	@Test
	public void leftAtTheFirstItemOfAShortListWrapsToTheLastItem() {
		List list = new List(null, new String[] { "a", "b" }, 0, 0, 3, 2, 35);
		list.keyPressed(3);
		assertEquals(1, list.getIndex());
		assertEquals(0, list.lineIndex);
	}

	@Test
	public void upAtTheTopRowWrapsToTheLastItem() {
		List list = new List(null, new String[] { "a", "b", "c", "d", "e", "f" }, 0, 0, 3, 3, 35);
		list.keyPressed(4);
		list.keyPressed(1);
		assertEquals(5, list.getIndex());
		assertEquals(0, list.lineIndex);
		List icons = new List(new Image[3], 0, 0, 4, 1);
		icons.init();
		icons.keyPressed(1);
		assertEquals(2, icons.getIndex());
		assertEquals(0, icons.lineIndex);
	}

	@Test(timeout = 5000)
	public void utfDecodingKeepsEveryCharacterAndStopsAtACutSequence() {
		// 0xE4 0xB8 0xAD is one three-byte character, U+4E2D, while the final 0xE4 opens a
		// sequence the array cuts off, so six bytes must decode like five, and the timeout catches
		// a hang.
		byte[] b = { 'a', (byte) 0xE4, (byte) 0xB8, (byte) 0xAD, 'b', (byte) 0xE4 };
		assertEquals("a\u4E2Db", XCanvas.toUTF(b, 0, 5));
		assertEquals("a\u4E2Db", XCanvas.toUTF(b, 0, 6));
	}
}
