/*
 * Every test goes through boot. The first call starts MicroEmulator headless with record stores in
 * memory. Later calls destroy the running MIDlet, delete the named stores and have the emulator
 * start the MIDlet again. boot then polls until a new Mid exposes its game Canvas. title and round
 * press keys on top of it, and the static midlet and game fields are shared by every helper, so
 * tests must run one at a time.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs Mid in MicroEmulator's headless mode, as the host starts it, and reaches into
 * the game by reflection, since its classes come from the emulator's MIDlet class loader.
 */
public class Phone {
    public static MIDlet midlet;
    public static Canvas game;

    /** Starts Mid afresh, once the named record stores are deleted, and waits for the game. */
    public static void boot(String... forget) throws Exception {
        MIDlet old = midlet;
        midlet = null;
        game = null;
        if (old == null) {
            Headless.main(new String[] {"--rms", "memory", "Mid"});
        } else {
            // The old instance may already have ended itself, as through the title's exit row, so
            // only a still-current one is destroyed.
            if (MIDletBridge.getCurrentMIDlet() == old) {
                MIDletBridge.getMIDletAccess(old).destroyApp(true);
            }
            // The stores are deleted after the old instance ends and before the new one starts, so
            // the new game finds them absent. Stores not named keep their content across the
            // restart.
            for (String store : forget) {
                try {
                    RecordStore.deleteRecordStore(store);
                } catch (RecordStoreNotFoundException e) {
                }
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 10000;
        while (game == null) {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            // Comparing with old skips the destroyed instance. Mid comes from the emulator's class
            // loader, so it is matched by name, not by instanceof.
            if (current != null && current != old && current.getClass().getName().equals("Mid")) {
                // While Mid is still starting, the field can be null, which only keeps the loop
                // polling.
                game = (Canvas) get(current, "game");
                midlet = current;
            }
            if (System.currentTimeMillis() > end) {
                fail("Mid did not start");
            }
            Thread.sleep(5);
        }
    }

    /** Starts Mid afresh, skips the splash with a key and waits for the title menu. */
    public static void title(String... forget) throws Exception {
        boot(forget);
        waitFor("screenState", 1, 10000);
        key(Canvas.FIRE);
        waitFor("screenState", 2, 5000);
    }

    /** Starts a new game or continues the saved one, and waits for the round. */
    public static void round(String... forget) throws Exception {
        title(forget);
        // The first FIRE opens the briefing, and the second starts play, subState 1.
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        waitFor("subState", 1, 5000);
    }

    public static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields of the object's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    public static int num(Object owner, String name) throws Exception {
        // Suits any numeric field, but a boolean field throws ClassCastException.
        return ((Number) get(owner, name)).intValue();
    }

    public static int num(String name) throws Exception {
        return num(game, name);
    }

    public static Object fish(int slot) throws Exception {
        return ((Object[]) get(game, "fishes"))[slot];
    }

    /** Releases the keys of the given game actions, as the phone does. */
    public static void key(int... actions) throws Exception {
        for (int action : actions) {
            // getKeyCode turns each game action into this canvas's key code.
            keyCode(game.getKeyCode(action));
        }
    }

    public static void keyCode(int code) throws Exception {
        // The call runs on the calling thread, so whatever keyReleased changes is in place when
        // key returns.
        game.getClass().getMethod("keyReleased", int.class).invoke(game, code);
    }

    /** Waits for a field of the game to hold a value, and returns the milliseconds it took. */
    public static long waitFor(String name, Object value, long ms) throws Exception {
        long start = System.currentTimeMillis();
        Object now = get(game, name);
        // equals compares boxed values, so value must box to the field's type: Integer 1 never
        // equals a Short or Byte 1. A null value waits for the field to become null.
        while (value == null ? now != null : !value.equals(now)) {
            if (System.currentTimeMillis() - start > ms) {
                fail(name + " is " + now + ", not " + value);
            }
            Thread.sleep(2);
            now = get(game, name);
        }
        return System.currentTimeMillis() - start;
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    public static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // Record ids start at 1, so this is the first record the store ever got.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    public static void save(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // addRecord appends, so record reads this data back only from a store that was just
        // deleted.
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }
}
