/*
 * Checks BitmapText's static helpers: formatInt's fixed-width digits and terminator,
 * measureWidth's pixel count up to a line end, and wrappedHeight over a string table swapped in by
 * reflection.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class BitmapTextTest {

    private static String format(int n, int places) {
        // Two slots past the digits: formatInt must write 0 at index places, and the 'x' after it
        // is never read back.
        char[] s = new char[places + 2];
        s[places + 1] = 'x';
        BitmapText.formatInt(n, s, places);
        assertEquals("terminated", 0, s[places]);
        return new String(s, 0, places);
    }

    @Test
    public void formatIntWritesTheLowestDigitsWithLeadingZeros() {
        assertEquals("123", format(123, 3));
        assertEquals("07", format(7, 2));
        assertEquals("10", format(10, 2));
        // 1234 in two places keeps only its low digits, 34.
        assertEquals("34", format(1234, 2));
        assertEquals("430", format(430, 3));
        assertEquals("2147483647", format(Integer.MAX_VALUE, 10));
    }

    @Test
    public void measureWidthCountsSevenAGlyphEightASpaceToTheLineEnd() {
        // A and B count 7 each and the space 8: 7 + 7 + 8 + 7 = 29.
        assertEquals(29, BitmapText.measureWidth("AB C".toCharArray(), 0));
        assertEquals(14, BitmapText.measureWidth("AB^CDE".toCharArray(), 0));
        assertEquals(21, BitmapText.measureWidth("AB^CDE".toCharArray(), 3));
        // A 0 char ends the line as ^ does, so only A counts.
        assertEquals(7, BitmapText.measureWidth(new char[] {'A', 0, 'B'}, 0));
    }

    @Test
    public void wrappedHeightAddsALineForEachBreakAndEachWrap() throws Exception {
        Field strings = BitmapText.class.getDeclaredField("strings");
        strings.setAccessible(true);
        strings.set(null, new char[][] {"AB^CD^".toCharArray(), "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".toCharArray()});
        assertEquals("the last break is not examined", 9, BitmapText.wrappedHeight((short) 0, 8, 161));
        assertEquals("22 glyphs reach x 161", 9, BitmapText.wrappedHeight((short) 1, 8, 161));
        BitmapText.reset();
    }
}
