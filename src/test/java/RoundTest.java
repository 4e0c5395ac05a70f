/*
 * Plays rounds of Mid by pressing keys and by writing positions, timers and stock straight into
 * the game's private fields. Positions use 256 units to a pixel and timeLeft 256 units to a
 * second, so 768 is 3 px and 26880 is 105 s. Each test starts with the save store deleted, and the
 * helpers below clear the water, hook a fish, reel it in, end the clock or pass the shop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest {

    /** Sends every fish to the right edge and the shark off the left one, seconds from the hook. */
    private static void clearWater() throws Exception {
        for (int slot = 0; slot < 9; slot++) {
            Object fish = Phone.fish(slot);
            Phone.set(fish, "x", Phone.num(fish, "maxX"));
            Phone.set(fish, "state", 0);
        }
        Phone.set(Phone.game, "sharkMovingRight", true);
        Phone.set(Phone.game, "sharkX", Phone.num("sharkMinX"));
    }

    /** Puts a left-swimming fish on the hook and waits for it to bite. */
    private static Object bite(int slot) throws Exception {
        clearWater();
        Object fish = Phone.fish(slot);
        // The fish is set 512 units (2 px) above the hook for type 0, and 1280 (5 px) above for
        // other types, a height at which it bites.
        int top = Phone.num(fish, "type") == 0 ? 512 : 1280;
        // A write can be lost to the game thread's own update of the fish, so it is repeated.
        for (int i = 0; i < 50 && Phone.get(Phone.game, "hookedFish") != fish; i++) {
            Phone.set(fish, "y", Phone.num("hookY") - top);
            Phone.set(fish, "x", Phone.num("hookX"));
            Thread.sleep(40);
        }
        assertSame(fish, Phone.get(Phone.game, "hookedFish"));
        // A bite shows as fish state 4 and message 20.
        assertEquals(4, Phone.num(fish, "state"));
        assertEquals(20, Phone.num("messageId"));
        return fish;
    }

    /** Strikes with UP and reels the fish up to the surface. */
    private static void land() throws Exception {
        Phone.key(Canvas.UP);
        for (int i = 0; i < 20 && Phone.get(Phone.game, "hookedFish") != null; i++) {
            Phone.key(Canvas.UP);
            Thread.sleep(20);
        }
        Phone.waitFor("hookedFish", null, 1000);
    }

    /** Lets the clock run out. */
    private static void timeUp() throws Exception {
        // One unit is 1/256 s, so the clock runs out almost at once, and subState 2 is the time-up
        // screen.
        Phone.set(Phone.game, "timeLeft", 1);
        Phone.waitFor("subState", 2, 1000);
    }

    /** FIRE on an end screen opens the shop; its exit tile, left of the first item, opens the briefing. */
    private static void throughShop() throws Exception {
        Phone.key(Canvas.FIRE);
        assertEquals(5, Phone.num("screenState"));
        Phone.key(Canvas.LEFT, Canvas.FIRE);
        assertEquals(3, Phone.num("screenState"));
    }

    private static byte[] save(int level, int money, int reelSpeed, int rodLevel) {
        // Four big-endian ints, for level, money, reelSpeed and rodLevel, with only their low
        // bytes filled. save(1, 0, 256, 1) gives 0,0,0,1, 0,0,0,0, 0,0,1,0, 0,0,0,1, so money and
        // reelSpeed must stay below 65536 and level and rodLevel below 256.
        return new byte[] {0, 0, 0, (byte) level, 0, 0, (byte) (money >> 8), (byte) money,
                0, 0, (byte) (reelSpeed >> 8), (byte) reelSpeed, 0, 0, 0, (byte) rodLevel};
    }

    @Test
    public void newGameBriefingSavesTheLevelAndTheRoundRunsOnTheClock() throws Exception {
        Phone.title("FNCSG6");
        Phone.key(Canvas.FIRE);
        assertEquals(3, Phone.num("screenState"));
        assertEquals(0, Phone.num("subState"));
        assertEquals(1, Phone.num("level"));
        assertEquals(10, Phone.num("fishLeft"));
        // Level 1 asks for 10 fish in 105 s, and the save is already written at the briefing.
        assertEquals(26880, Phone.num("timeLeft"));
        assertArrayEquals(save(1, 0, 256, 1), Phone.record("FNCSG6"));

        Phone.key(Canvas.FIRE);
        assertEquals(1, Phone.num("subState"));
        clearWater();
        int hookY = Phone.num("hookY");
        Phone.key(Canvas.DOWN);
        assertEquals("3 px with the first rod", hookY + 768, Phone.num("hookY"));
        for (int i = 0; i < 10; i++) {
            Phone.key(Canvas.UP);
        }
        assertEquals("no higher than 16 px without a fish", 4096, Phone.num("hookY"));

        int fishX = Phone.num(Phone.fish(0), "x");
        int sharkX = Phone.num("sharkX");
        int time = Phone.num("timeLeft");
        long start = System.currentTimeMillis();
        Thread.sleep(1000);
        // The timeLeft drop times 1000/256 gives game ms: 256 units gone is 1000 ms. The game
        // clock may run at 60 % to 120 % of real time.
        long gameMs = (time - Phone.num("timeLeft")) * 1000L / 256;
        long realMs = System.currentTimeMillis() - start;
        assertTrue(realMs + " ms took " + gameMs + " ms of game time", gameMs > realMs * 0.6 && gameMs < realMs * 1.2);
        assertNotEquals(fishX, Phone.num(Phone.fish(0), "x"));
        assertNotEquals(sharkX, Phone.num("sharkX"));
    }

    @Test
    public void landedFishTakesItsWeightOffTheQuota() throws Exception {
        Phone.round("FNCSG6");
        Object fish = bite(1);
        land();
        // Slot 1's fish counts 2: the quota goes from 10 to 8, and fishCaught rises by the same 2.
        assertEquals(8, Phone.num("fishLeft"));
        assertEquals(2, Phone.num("fishCaught"));
        assertEquals(22, Phone.num("messageId"));
        assertTrue(Phone.num(fish, "state") < 2);
        // Message 22 shows, and the hook returns to 9216, 36 px.
        assertEquals(9216, Phone.num("hookY"));
    }

    @Test
    public void unansweredBiteLetsTheFishSwimOffTheOtherWay() throws Exception {
        Phone.round("FNCSG6");
        Object fish = bite(0);
        long escape = Phone.waitFor("hookedFish", null, 4000);
        // Without a strike, the fish lets go after 0.6 to 4 s and ends in state 1.
        assertTrue("escaped after " + escape + " ms", escape > 600 && escape < 4000);
        assertEquals(1, Phone.num(fish, "state"));
    }

    @Test
    public void sharkTakesTheHookedFish() throws Exception {
        Phone.round("FNCSG6");
        Object fish = bite(2);
        Phone.key(Canvas.UP);
        assertEquals(2, Phone.num(fish, "state"));
        Phone.set(Phone.game, "sharkMovingRight", false);
        for (int i = 0; i < 50 && Phone.get(Phone.game, "hookedFish") != null; i++) {
            // The shark is put 2048 units (8 px) left of the fish at its height every 40 ms, since
            // the game thread moves both between writes.
            Phone.set(Phone.game, "sharkY", Phone.num(fish, "y"));
            Phone.set(Phone.game, "sharkX", Phone.num(fish, "x") - 2048);
            Thread.sleep(40);
        }
        assertNull(Phone.get(Phone.game, "hookedFish"));
        assertEquals(24, Phone.num("messageId"));
        // The lost fish leaves the quota at 10 and frees the hook, which returns to 9216.
        assertEquals(10, Phone.num("fishLeft"));
        assertEquals(9216, Phone.num("hookY"));
    }

    @Test
    public void pauseAndResumeBySoftKeysAndPound() throws Exception {
        Phone.round("FNCSG6");
        // Key code -6 pauses at screenState 4 and -7 resumes, and the pound key toggles both ways.
        // None of these leaves subState 1.
        Phone.keyCode(-6);
        assertEquals(4, Phone.num("screenState"));
        int time = Phone.num("timeLeft");
        Thread.sleep(200);
        assertEquals("the clock stops", time, Phone.num("timeLeft"));
        Phone.keyCode(-7);
        assertEquals(3, Phone.num("screenState"));
        Phone.keyCode(Canvas.KEY_POUND);
        assertEquals(4, Phone.num("screenState"));
        Phone.keyCode(Canvas.KEY_POUND);
        assertEquals(3, Phone.num("screenState"));
        assertEquals(1, Phone.num("subState"));

        Phone.keyCode(-7);
        Phone.key(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
        assertEquals("back to the title", 2, Phone.num("screenState"));
    }

    @Test
    public void quotaMetPaysAndLeadsThroughTheShopToTheNextLevel() throws Exception {
        Phone.round("FNCSG6");
        // With one unit left, landing fish 0 meets the quota, and subState 3 is the level-done
        // screen.
        Phone.set(Phone.game, "fishLeft", 1);
        bite(0);
        land();
        assertEquals(3, Phone.num("subState"));
        assertEquals(10, Phone.num("money"));
        assertArrayEquals(save(2, 10, 256, 1), Phone.record("FNCSG6"));
        throughShop();
        assertEquals(0, Phone.num("subState"));
        assertEquals(11, Phone.num("fishLeft"));
        // Level 2 asks for 11 fish in 26368 units, 103 s: one fish more and 2 s less than level 1.
        assertEquals(26368, Phone.num("timeLeft"));
    }

    @Test
    public void timeUpAtLevelTwentyWrapsAndYesRetriesTheLevel() throws Exception {
        Phone.round("FNCSG6");
        Phone.set(Phone.game, "level", 20);
        Phone.set(Phone.game, "fishCaught", 3);
        timeUp();
        // Money grows by 10 per fish caught: 3 gives 30 here, and 700 with 2 gives 720 in the next
        // test.
        assertEquals(30, Phone.num("money"));
        // At time-up the record already holds the level after 20, which wraps to 1. YES and the
        // shop rewrite it with 20, the level retried.
        assertArrayEquals(save(1, 30, 256, 1), Phone.record("FNCSG6"));
        throughShop();
        assertEquals(20, Phone.num("level"));
        assertArrayEquals(save(20, 30, 256, 1), Phone.record("FNCSG6"));
    }

    @Test
    public void timeUpNoGoesToTheTitleAndContinueNextRunLoadsTheSave() throws Exception {
        Phone.round("FNCSG6");
        Phone.set(Phone.game, "money", 700);
        Phone.set(Phone.game, "fishCaught", 2);
        Phone.set(Phone.game, "reelSpeed", 448);
        Phone.set(Phone.game, "rodLevel", 3);
        timeUp();
        // DOWN, FIRE picks NO on the time-up screen, which returns to the title and keeps the
        // save.
        Phone.key(Canvas.DOWN, Canvas.FIRE);
        assertEquals(2, Phone.num("screenState"));

        Phone.title();
        assertEquals(Boolean.TRUE, Phone.get(Phone.game, "hasSavedGame"));
        Phone.key(Canvas.FIRE);
        // The time-up save holds level 2, the one after 1, with the money, reel speed and rod
        // level set before.
        assertEquals(2, Phone.num("level"));
        assertEquals(720, Phone.num("money"));
        assertEquals(448, Phone.num("reelSpeed"));
        assertEquals(3, Phone.num("rodLevel"));
    }

    @Test
    public void shopSellsWhatMoneyCoversOnce() throws Exception {
        Phone.round("FNCSG6");
        timeUp();
        Phone.key(Canvas.FIRE);
        Phone.set(Phone.game, "money", 1750);
        // canBuy follows money only after a while, so it is polled rather than read.
        Phone.waitFor("canBuy", true, 1000);
        Phone.key(Canvas.FIRE);
        // The first item costs 200 and raises reelSpeed from 256 to 352.
        assertEquals(1550, Phone.num("money"));
        assertEquals(352, Phone.num("reelSpeed"));
        Phone.waitFor("canBuy", false, 1000);
        Phone.key(Canvas.FIRE);
        assertEquals("bought already", 1550, Phone.num("money"));

        Phone.key(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
        Phone.waitFor("canBuy", true, 1000);
        // The fourth item, rod level 2, costs 1500 of the 1550.
        Phone.key(Canvas.FIRE);
        assertEquals(50, Phone.num("money"));
        assertEquals(2, Phone.num("rodLevel"));
        Phone.key(Canvas.RIGHT);
        Phone.waitFor("canBuy", false, 1000);
        Phone.key(Canvas.FIRE);
        assertEquals("too little money", 50, Phone.num("money"));
        assertEquals(2, Phone.num("rodLevel"));

        // RIGHT past the last item reaches the exit tile. FIRE then opens the briefing, and the
        // next FIRE starts play.
        Phone.key(Canvas.RIGHT, Canvas.FIRE, Canvas.FIRE);
        int hookY = Phone.num("hookY");
        Phone.key(Canvas.DOWN);
        assertEquals("6 px with the second rod", hookY + 1536, Phone.num("hookY"));
    }
}
