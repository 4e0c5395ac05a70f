/*
 * Checks how Mid answers the host: destroyApp clears the running flag, drops the images and ends
 * the MIDlet, and hiding the canvas mid-round pauses play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifecycleTest {

    @Test
    public void destroyAppShutsTheGameDown() throws Exception {
        Phone.title();
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        assertEquals(Boolean.FALSE, Phone.get(Phone.game, "running"));
        assertNull(Phone.get(Phone.game, "images"));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostHidingTheCanvasPausesTheRound() throws Exception {
        Phone.round("FNCSG6");
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        // The game must reach screenState 4 by itself within 2 s, with no key. Once the canvas is
        // back, -6 resumes at screenState 3 with subState still 1.
        Phone.waitFor("screenState", 4, 2000);
        Display.getDisplay(Phone.midlet).setCurrent(Phone.game);
        Phone.keyCode(-6);
        assertEquals(3, Phone.num("screenState"));
        assertEquals(1, Phone.num("subState"));
    }
}
