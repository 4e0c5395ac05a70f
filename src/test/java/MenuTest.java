/*
 * Drives Mid's splash and title menu with Phone's key releases and reads the game's private
 * fields. screenState 1 is the splash and 2 the title, where subState 0 is the menu, 1 options, 2
 * help and 3 the delete box. cursor holds the row, or the scroll offset in help. A store named to
 * Phone.title is deleted before the boot, and a plain Phone.title keeps what the previous boot
 * stored, which is how settings and saves are read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void startShowsSplashThenTitleMenuWithoutAKey() throws Exception {
        Phone.boot();
        Phone.waitFor("screenState", 1, 10000);
        Object[] images = (Object[]) Phone.get(Phone.game, "images");
        assertNotNull("splash image", images[0]);
        long splash = Phone.waitFor("screenState", 2, 10000);
        // No key is pressed, so the splash must end on its own after more than 1 s.
        assertTrue("splash lasted " + splash + " ms", splash > 1000 && splash < 8000);
        assertEquals(0, Phone.num("subState"));
        assertNotNull("title image", images[0]);
    }

    @Test
    public void menuCursorStopsAtFirstAndLastRowAndFireOpensOptions() throws Exception {
        Phone.title();
        // Five DOWNs on the four-row menu stop at row 3, and four UPs stop at row 0.
        Phone.key(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
        assertEquals(3, Phone.num("cursor"));
        Phone.key(Canvas.UP, Canvas.UP, Canvas.UP, Canvas.UP);
        assertEquals(0, Phone.num("cursor"));
        Phone.key(Canvas.DOWN, Canvas.FIRE);
        assertEquals(1, Phone.num("subState"));
        // Row 1 opened options, and their row 3 leads back to the menu with the cursor at 0.
        Phone.key(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        assertEquals(0, Phone.num("subState"));
        assertEquals(0, Phone.num("cursor"));
    }

    @Test
    public void soundAndVibrationOptionsAreStoredAndReadBack() throws Exception {
        Phone.title("FNCP6");
        // The Nokia sound and vibration calls went through, so both are on by default and stored.
        assertEquals(Boolean.TRUE, Phone.get(Phone.game, "soundSupported"));
        assertEquals(Boolean.TRUE, Phone.get(Phone.game, "vibraSupported"));
        assertArrayEquals(new byte[] {1, 1}, Phone.record("FNCP6"));
        // The options store holds sound, then vibration, one byte each. DOWN, FIRE opens options
        // at row 0, and DOWN, FIRE toggles sound on row 1, writing the record at once.
        Phone.key(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
        assertArrayEquals(new byte[] {0, 1}, Phone.record("FNCP6"));
        Phone.key(Canvas.DOWN, Canvas.FIRE);
        assertArrayEquals(new byte[] {0, 0}, Phone.record("FNCP6"));
        // Row 1 again turns sound back on, leaving the record as 1, 0, which the next boot reads.
        Phone.key(Canvas.UP, Canvas.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(Phone.game, "soundOn"));

        Phone.title();
        assertEquals(Boolean.TRUE, Phone.get(Phone.game, "soundOn"));
        assertEquals(Boolean.FALSE, Phone.get(Phone.game, "vibraOn"));
    }

    @Test
    public void deleteSaveAsksFirstAndOnlyYesDeletes() throws Exception {
        Phone.title("FNCSG6");
        Phone.save("FNCSG6", new byte[16]);
        Phone.title();
        assertEquals(Boolean.TRUE, Phone.get(Phone.game, "hasSavedGame"));
        // Options row 0 opens the delete box, whose row 0 is its title, so UP stops at 1, NO.
        Phone.key(Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
        assertEquals(3, Phone.num("subState"));
        Phone.key(Canvas.UP);
        assertEquals("the box title is not a choice", 1, Phone.num("cursor"));
        Phone.key(Canvas.FIRE);
        assertEquals(1, Phone.num("subState"));
        assertNotNull("NO keeps the save", Phone.record("FNCSG6"));

        // FIRE reopens the box, and two DOWNs reach YES.
        Phone.key(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        assertNull("YES deletes the save", Phone.record("FNCSG6"));
        assertEquals(Boolean.FALSE, Phone.get(Phone.game, "hasSavedGame"));
        assertEquals(1, Phone.num("subState"));
    }

    @Test
    public void helpScrollsEightPixelsAPressWithinTheText() throws Exception {
        Phone.title();
        Phone.key(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        assertEquals(2, Phone.num("subState"));
        Phone.key(Canvas.UP);
        assertEquals(0, Phone.num("cursor"));
        Phone.key(Canvas.DOWN);
        // Each DOWN adds 8 to the scroll, and UP stops it at 0.
        assertEquals(8, Phone.num("cursor"));
        for (int i = 0; i < 60; i++) {
            Phone.key(Canvas.DOWN);
        }
        // BitmapText is loaded through the game's class loader, since the test's own BitmapText
        // would be a distinct class with its own state.
        Method height = Phone.game.getClass().getClassLoader().loadClass("BitmapText")
                .getMethod("wrappedHeight", short.class, int.class, int.class);
        int textHeight = (Integer) height.invoke(null, (short) 15, 8, 161);
        assertTrue("help text of " + textHeight + " px scrolls", textHeight > 192);
        // Scrolling stops at textHeight − 193. A 300 px text would stop at 107, well inside the
        // 480 px that 60 presses could reach.
        assertEquals(textHeight - 193, Phone.num("cursor"));
        Phone.key(Canvas.FIRE);
        assertEquals(0, Phone.num("subState"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.title();
        Phone.key(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
