/*
 * Runs a fishing game on a fixed 176x208 canvas: a dedicated thread ticks the current screen's
 * logic, forces a blocking repaint, then measures the frame time as an 8.8 fixed-point delta that
 * scales all movement and timers. Screen changes go through setScreen, which shows a loading bar
 * while images are read from a packed resource file, and applyScreen, which then runs the new
 * screen's entry code. Keys are acted on when released and, like painting, are routed by
 * screenState to one handler per screen. During a round, nine fish, a shark and the hook move in
 * 8.8 pixel units, and cursor serves as a menu index, timer or scroll offset depending on the
 * screen. Game progress and sound/vibration preferences are kept in two separate record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main canvas class for the fishing game. Manages a large state machine
 * for menu navigation, underwater gameplay, shop, overlays, and loading
 * screens. Handles rendering, input, sound/vibration, and RMS persistence.
 */
public class FishingCanvas extends FullCanvas implements Runnable, CommandListener {
   /**
    * Set by startGame; used to show this canvas and to quit from the main menu or from shutdown.
    */
   private Mid midlet = null;
   /**
    * Runs run(); startGame gives it maximum priority so the frame loop competes well with other
    * threads.
    */
   private Thread gameThread = null;
   /**
    * Loop condition of run(); loadAssets clears it and run sets it only after loading, and
    * shutdown clears it to end the loop after the current frame.
    */
   private boolean running = false;
   /**
    * Wall-clock millisecond stamp taken at the top of each frame, used for both the sleep time and
    * the measured frame length.
    */
   private long frameStart = -1;
   private long frameDelta = -1; // Time since last frame in seconds, 8.8 fixed-point
   /**
    * Slot 0 holds whichever full-screen picture the current screen needs (splash, title, briefing
    * or underwater background); slot 1 is the shark, slots 2 to 4 the three fish types, 5 the rod
    * sheet and 6 the bait sheet.
    */
   private Image[] images = null;
   private Vector list = null;
   private Random random = null;
   /**
    * Filled by BitmapText.formatInt for the two-digit numbers on the briefing screen, then drawn
    * with drawAligned.
    */
   private char[] digitBuffer = null; // Scratch buffer for formatting ints to chars
   // Rod/reel upgrade levels (shop items)
   private int rodLevel = 1; // Fishing rod level (1-3), affects hook speed
   /**
    * Takes the values 256, 352, 448 or 544, that is 1.0x, 1.375x, 1.75x or 2.125x; the shop sets
    * the higher ones and loadGame restores whatever was saved.
    */
   private int reelSpeed = 256; // Speed factor for fish near the hook in 8.8 fixed-point (256 = 1.0x)
   /**
    * Written by drawShop as it paints the highlighted item and read by handleShopKey, so it
    * reflects the last frame drawn.
    */
   private boolean canBuy = false; // Whether current shop item is purchasable
   private boolean soundOn = false;
   private boolean vibraOn = false;
   private boolean vibraSupported = false;
   private boolean soundSupported = false;
   private boolean hasSavedGame = false;
   /**
    * enterMenu sets it, which makes the next enterBriefing clear every image slot and the next
    * startLevel reload all sprites and rebuild the fish; startLevel clears it so later rounds
    * reuse them.
    */
   private boolean firstRun = true; // True until the round images are loaded after entering the menu
   // Loading progress bar and state machine
   private int barWidth = -1; // Total pixel width of the loading progress bar
   /**
    * drawLoadingBar shifts it right by 8, so 256 here equals one pixel of bar.
    */
   private int loadProgress = 0; // Loading progress accumulator (8.8 fixed-point)
   private int screenState = -1; // Current top-level screen (see State)
   private int subState = -1; // Sub-state within a screen
   private int pauseFlags = -1; // Status bits, cleared when the game thread starts
   // Gameplay timing
   private int timeLeft = 27392; // Time remaining in current level (seconds, 8.8 fixed-point)
   /**
    * Grows by 8 px per second and wraps after 16 px, one tile of the checkerboard.
    */
   private int waterOffset = 0; // Animated water ripple offset for background wave scrolling
   // Gameplay progression
   private int level = 1;
   /**
    * Decreases by 1, 2 or 3 per landed fish depending on fish type; the round is won when it
    * reaches 0.
    */
   private int fishLeft = 9; // Fish remaining to catch in current level
   private int fishCaught = 0;
   private int money = 0;
   // UI state
   private int cursor = -1; // Current cursor/menu item index (which entry is highlighted)
   /**
    * handleCatch sets it to 256 (one second) after a landing; updateFishing counts it down and
    * handleGameKey ignores fishing input while it is positive.
    */
   private int delayTimer = 0; // Cooldown timer between fishing actions
   private boolean blinkOn = false;
   private boolean showingMessage = false;
   /**
    * Advanced by drawGame, not by the game thread; the message hides once it passes 256, about one
    * second.
    */
   private int messageTimer = 0;
   private short messageId = 0;
   // Fish in the water, three of each type
   private FieldAccessor[] fishes;
   // Hook position
   private int hookX = 0; // Hook X position (fixed-point)
   private int hookY = 0; // Hook Y position / depth (fixed-point)
   /**
    * At most one fish is hooked; tryCatch refuses every fish while this is non-null, and
    * isInHookRange reports false for all fish.
    */
   private FieldAccessor hookedFish = null;
   // Shark
   private int sharkX = 0;
   /**
    * Only resetSharkY assigns it, always to 2048 (8 px), so the shark patrols at a fixed height
    * near the surface.
    */
   private int sharkY = 0;
   private boolean sharkMovingRight = true; // Shark direction (true = patrolling right)
   /**
    * Set in resetHook to 8 px plus the shark width off the left edge and to 184 px on the right,
    * so the shark turns only after it has left the screen.
    */
   private int sharkMinX = 0;
   private int sharkMaxX = 0;
   /**
    * tryCatch is only called for fish in states 0 and 1, so this holds 0 (swimming left) or 1
    * (swimming right).
    */
   private int catchState = -1; // Swimming state the hooked fish had when it was caught
   // Sound effect indices
   public Sound[] sounds = null;
   private int soundMenu = 0;
   private int soundHook = 1;
   private int soundFail = 2;
   /**
    * Releases image data and prompts GC after level completion.
    */
   private void clearImages() {
      // All seven slots are dropped; callers that want to keep the gameplay sprites drop only slot
      // 0 instead.
      if (images != null) {
         for (int index = 0; index < 7; index++) {
            images[index] = null;
         }
      }

      System.gc();
   }

   /**
    * Returns a random non-negative integer less than {@code bound}.
    *
    * @param bound upper limit (exclusive)
    * @return pseudo-random integer in [0, bound)
    */
   private int randomInt(int bound) {
      // The remainder keeps the sign of nextInt, hence the negation: -7 % 5 is -2, returned as 2.
      int v = random.nextInt() % bound;
      return v < 0 ? -v : v;
   }

   /**
    * Sets a short message to display on screen during fishing.
    *
    * @param id message resource string ID
    */
   private void setMessage(short id) {
      // Restarting the timer gives a replacement message its own full second on screen.
      messageId = id;
      messageTimer = 0;
      showingMessage = true;
   }

   /** Clears the entire screen with black background. */
   private void clearScreen(Graphics g) {
      g.setColor(0);
      // The clip is reset first because earlier drawing, such as a fish sprite, may have left a
      // small clip rectangle.
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 208);
   }

   /**
    * Initializes level-specific data (fish count, timer) from level number.
    *
    * @param level current gameplay level (1-20)
    */
   private void setLevel(int level) {
      showingMessage = false;
      blinkOn = false;
      this.level = level;
      fishCaught = 0;
      // Level 1 asks for 10 fish in 105 s (26880), level 20 for 29 fish in 67 s (17152), since
      // each level takes 512 units, two seconds, off the base time.
      fishLeft = 9 + this.level;
      // Base time shortens by two seconds per level
      timeLeft = 27392 - ((this.level << 8) * 512 >> 8);
   }

   /**
    * Animated water ripple checkerboard background. Tiles alternate between
    * two blue shades and scroll diagonally.
    *
    * @param g graphics context
    */
   private void drawWater(Graphics g) {
      // Both loops start one tile before the screen edge so that, with the grid shifted right and
      // down by up to 16 px, no strip at the top or left is left unpainted.
      g.setClip(0, 0, 176, 208);

      boolean rowLight = true;
      for (int row = -16; row < 224; row += 16) {
         // Flipping the starting colour on every row, and the colour on every column, produces the
         // checkerboard.
         rowLight = !rowLight;
         boolean light = rowLight;

         for (int col = -16; col < 208; col += 16) {
            if (light) {
               g.setColor(39679);
            } else {
               g.setColor(542147);
            }

            g.fillRect((waterOffset >> 8) + col, (waterOffset >> 8) + row, 16, 16);

            light = !light;
         }
      }

      // At 8 px per second a 16 ms frame (delta 4) adds 32 units; after 16 px the offset returns
      // to 0, and because a one-tile diagonal shift lands each tile on a same-coloured neighbour,
      // the wrap is invisible.
      waterOffset = (int) (waterOffset + (2048L * frameDelta >> 8));
      if (waterOffset > 4096) {
         waterOffset = 0;
      }
   }

   /**
    * Computes level completion earnings and optionally adds to money.
    *
    * @param finalize true to award money and save; false to just preview
    * @return earnings for this level (10 per fish)
    */
   private int collectEarnings(boolean finalize) {
      // The results screens call this with false after the round was already finalized; fishCaught
      // is only reset by setLevel, so the preview shows the amount just added.
      int r = fishCaught * 10;
      if (finalize) {
         money += r;
         // Level 20 wraps to 1; the save that follows stores the level already advanced, which the
         // shop path later undoes in memory.
         level++;
         if (level > 20) {
            level = 1;
         }
         saveGame();
      }

      return r;
   }

   /**
    * Loads the initial assets: font, splash screen, sounds, vibration.
    * Shows a progress bar during loading. Called once at startup.
    *
    * @return always true (errors are caught internally)
    */
   private boolean loadAssets() {
      running = false;

      // The bar is drawn from x 16, so 144 px plus its 2 px frame ends at 162 and stays centred on
      // the 176 px screen.
      barWidth = 144;
      // (144 << 16) / 1024 is 9216, which drawLoadingBar turns into 36 px; the four advanceLoading
      // calls below fill exactly 144 px. Other loaders use 512, 768 and 2304 for two, three and
      // nine steps.
      int progressPerStep = (barWidth << 16) / 1024;
      images = new Image[7];

      try {
         // The font and strings are loaded before anything else because the loading bar itself
         // draws a text label.
         BitmapText.init(this, loadImage("font.png"));
         BitmapText.loadStrings(this);
         // Switches to the loading bar with the splash as the pending screen; applyScreen at the
         // end makes it current.
         setScreen(State.SPLASH, 0);
         advanceLoading(progressPerStep);
         images[0] = loadImage("splash.png");
         advanceLoading(progressPerStep);

         try {
            // Any exception while building the three melodies marks sound as unsupported, after
            // which playSound and stopSound do nothing.
            sounds = new Sound[3];
            sounds[soundMenu] = new Sound(melodyA, 1);
            sounds[soundHook] = new Sound(melodyB, 1);
            sounds[soundFail] = new Sound(melodyC, 1);
            soundSupported = true;
         } catch (Exception e) {
            soundSupported = false;
         }

         try {
            // A 1 ms vibration at minimal intensity serves as a probe; a device without vibration
            // signals it with IllegalStateException.
            DeviceControl.startVibra(1, 1L);
            vibraSupported = true;
         } catch (IllegalStateException e) {
            vibraSupported = false;
         }

         // A failure in any earlier step jumps to the empty catch, skipping the remaining steps,
         // but settings, random numbers and the splash are still set up below.
         advanceLoading(progressPerStep);
      } catch (Exception e) {
      }

      // Runs after the sound and vibration probes so that first-run defaults can follow the
      // support flags.
      loadSettings();
      random = new Random(System.currentTimeMillis());
      digitBuffer = new char[128];
      advanceLoading(progressPerStep);
      // Enters the splash screen with cursor reset to 0, starting its two-second timer.
      applyScreen();
      return true;
   }

   public void shutdown() {
      // Sounds are stopped before release, and the loop flag is cleared so run() exits after its
      // current frame; quitting the midlet comes last, after all resources are dropped.
      stopAllSounds();
      gameThread = null;
      running = false;

      if (sounds != null) {
         for (int index = 0; index < sounds.length; index++) {
            if (sounds[index] != null) {
               sounds[index].release();
            }
            sounds[index] = null;
         }

         sounds = null;
      }

      BitmapText.reset();
      clearImages();
      images = null;
      random = null;
      digitBuffer = null;
      System.gc();
      midlet.quit();
   }

   /**
    * The canvas is made current before the thread starts so the first repaints from loadAssets
    * reach it.
    */
   public boolean startGame(Mid midlet) {
      this.midlet = midlet;
      Display.getDisplay(this.midlet).setCurrent(this);
      gameThread = new Thread(this);
      gameThread.setPriority(Thread.MAX_PRIORITY);
      gameThread.start();
      return true;
   }

   public void run() {
      // Only this bit of the flags is ever changed.
      pauseFlags &= ~0x10;
      // Loading runs on the game thread, which can block on repaintNow to show each step of the
      // bar.
      if (loadAssets()) {
         running = true;
         // Internal counters are advanced by the frame delta to stay in step with real time.
         while (running) {
            frameStart = System.currentTimeMillis();

            // LOADING has no tick: loading always happens synchronously inside setScreen callers,
            // which return only after applyScreen.
            switch (screenState) {
               case State.SPLASH:
                  updateSplash();
                  break;
               case State.MENU:
                  tickMenu();
                  break;
               case State.GAME:
                  updateFishing();
                  break;
               case State.PAUSED:
                  tickPause();
                  break;
               case State.SHOP:
                  tickShop();
            }

            // Give the paint thread a chance to update the screen
            Thread.yield();
            // Blocks until paint has run, so the frame is on screen before the wait time is
            // measured.
            repaintNow();
            // A frame lasts at least the 16 ms the figures below work from, so none reads as 0 ms.
            long wait = 16L - (System.currentTimeMillis() - frameStart);
            if (wait > 0L) {
               try {
                  Thread.sleep(wait);
               } catch (InterruptedException e) {
               }
            }

            long elapsed = System.currentTimeMillis() - frameStart;
            // Cap the frame time at half a second
            if (elapsed > 500L) {
               elapsed = 500L;
            }

            // 8.8 seconds equal ms * 256 / 1000. A 16 ms frame gives 4, and the 500 ms cap gives
            // 128 (0.5 s).
            if (elapsed != 0L) {
               frameDelta = (elapsed << 16) / 256000L; // Convert ms to seconds in 8.8 fixed-point
            } else {
               frameDelta = 0L;
            }
         }
      }
   }

   /** Blocking repaint + service ensures the frame is displayed before returning. */
   private void repaintNow() {
      repaint();
      serviceRepaints();
   }

   public void paint(Graphics g) {
      // On displays taller than 208 px, the rows below the game area are painted black, since
      // every drawer works in a 176x208 area.
      if (getHeight() > 208) {
         g.setClip(0, 0, 176, getHeight());
         g.setColor(0);
         g.fillRect(0, 208, 176, getHeight() - 208);
      }

      switch (screenState) {
         case State.LOADING: {
            drawLoadingBar(g);
            break;
         }
         case State.SPLASH:
            drawSplash(g);
            break;
         case State.MENU:
            drawMenu(g);
            break;
         case State.GAME:
            drawGame(g);
            break;
         case State.PAUSED:
            drawPause(g);
            break;
         case State.SHOP:
            drawShop(g);
      }
   }

   private int nextScreen = 0;
   private int nextSubScreen = 0;

   /**
    * Begins transition to a new screen by deferring the state change
    * until loading completes (applied in applyScreen()).
    */
   private void setScreen(int screenId, int subId) {
      // Only the target is remembered here; applyScreen later copies it into screenState and
      // subState.
      nextScreen = screenId;
      nextSubScreen = subId;
      screenState = State.LOADING;
      loadProgress = 0;
      // Shows the empty bar immediately, before the caller starts loading.
      repaintNow();
   }

   private void applyScreen() {
      // subState must be in place before the entry code runs, because entering GAME calls
      // resetHook, which reads the current state.
      subState = nextSubScreen;
      screenState = nextScreen;

      switch (nextScreen) {
         case State.SPLASH:
            enterSplash();
            break;
         case State.MENU:
            enterMenu();
            break;
         case State.GAME:
            resetHook();
      }
   }

   private void advanceLoading(int amount) {
      loadProgress += amount;
      repaintNow();
   }

   private void drawLoadingBar(Graphics g) {
      // Progress is clamped to the bar width; the filled part is 2 px wider than the progress so
      // it meets the frame drawn around it.
      int w = loadProgress >> 8;
      clearScreen(g);
      if (w > barWidth) {
         w = barWidth;
      }

      g.setClip(0, 0, 176, 208);
      g.setColor(136);
      g.fillRect(16, 98, w + 2, 12);
      g.setColor(255);
      g.drawRect(16, 98, barWidth + 2, 12);
      BitmapText.drawStringById(g, (short) 0, 88, 121, (byte) 2);
   }

   private void enterSplash() {
      screenState = State.SPLASH;
      cursor = 0;
   }

   private void reload() {
      clearImages();
      loadTitle();
   }

   private void updateSplash() {
      // cursor counts elapsed 8.8 seconds here; passing 512 takes two seconds, about 129 frames of
      // 16 ms with delta 4.
      cursor = (int) (cursor + frameDelta);
      if (cursor > 512) {
         reload();
      }
   }

   private void drawSplash(Graphics g) {
      clearScreen(g);
      drawCenteredImage(g);
   }

   /**
    * Any key skips the remaining splash time.
    */
   private void onSplashKey(int key) {
      reload();
   }

   private void drawCursor(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(65280);
      // Rows are 11 px apart from y 82, matching the menu text lines at 84, 95, 106 and 117:
      // cursor 0 highlights y 82, cursor 3 highlights y 115.
      g.fillRect(46, 82 + cursor * 11, 83, 11);
      g.setColor(34816);
      g.drawRect(46, 82 + cursor * 11, 83, 11);
   }

   private void loadTitle() {
      stopAllSounds();
      // Two steps of 72 px each fill the bar.
      int progressPerStep = (barWidth << 16) / 512;
      setScreen(State.MENU, 0);
      advanceLoading(progressPerStep);
      images[0] = loadImage("title.png");
      advanceLoading(progressPerStep);
      applyScreen();
   }

   private void enterMenu() {
      // Returning to the menu forces the next round to reload all gameplay sprites, since
      // beginPlay and enterBriefing clear every image slot.
      firstRun = true;
      hasSavedGame = recordExists();
      playSound(soundMenu);
      cursor = 0;
   }

   private void beginPlay() {
      // Set the necessary data before loading the game
      clearImages();

      // Without a save the current level, money and upgrades are kept, either the field defaults
      // or what an earlier round in this session left.
      if (hasSavedGame) {
         loadGame();
      }

      enterBriefing();
   }

   private void tickMenu() {}

   private void drawMenu(Graphics g) {
      drawCenteredImage(g);
      // The text page in subState 2 scrolls instead of using a highlighted row.
      if (subState != 2) {
         drawCursor(g);
      }

      switch (subState) {
         case 0:
            if (hasSavedGame) {
               BitmapText.drawStringById(g, (short) 13, 88, 84, (byte) 2);
            } else {
               BitmapText.drawStringById(g, (short) 2, 88, 84, (byte) 2);
            }

            BitmapText.drawStringById(g, (short) 3, 88, 95, (byte) 2);
            BitmapText.drawStringById(g, (short) 4, 88, 106, (byte) 2);
            BitmapText.drawStringById(g, (short) 1, 88, 117, (byte) 2);
            break;
         case 1:
            BitmapText.drawStringById(g, (short) 5, 88, 84, (byte) 2);
            if (!soundSupported) {
               BitmapText.drawStringById(g, (short) 10, 88, 95, (byte) 2);
               int textW = BitmapText.widthById((short) 10, 0);
               g.setClip(0, 0, 176, 208);
               g.setColor(0);
               // Four black lines, 2 px apart, cross out the label of an option the device cannot
               // support.
               g.drawLine(88 - (textW >> 1), 95, 88 + (textW >> 1), 95);
               g.drawLine(88 - (textW >> 1), 97, 88 + (textW >> 1), 97);
               g.drawLine(88 - (textW >> 1), 99, 88 + (textW >> 1), 99);
               g.drawLine(88 - (textW >> 1), 101, 88 + (textW >> 1), 101);
            } else if (soundOn) {
               BitmapText.drawStringById(g, (short) 9, 88, 95, (byte) 2);
            } else {
               BitmapText.drawStringById(g, (short) 10, 88, 95, (byte) 2);
            }

            if (!vibraSupported) {
               BitmapText.drawStringById(g, (short) 12, 88, 106, (byte) 2);
               int textW = BitmapText.widthById((short) 12, 0);
               g.setClip(0, 0, 176, 208);
               g.setColor(0);
               g.drawLine(88 - (textW >> 1), 106, 88 + (textW >> 1), 106);
               g.drawLine(88 - (textW >> 1), 108, 88 + (textW >> 1), 108);
               g.drawLine(88 - (textW >> 1), 110, 88 + (textW >> 1), 110);
               g.drawLine(88 - (textW >> 1), 112, 88 + (textW >> 1), 112);
            } else if (vibraOn) {
               BitmapText.drawStringById(g, (short) 11, 88, 106, (byte) 2);
            } else {
               BitmapText.drawStringById(g, (short) 12, 88, 106, (byte) 2);
            }

            BitmapText.drawStringById(g, (short) 8, 88, 117, (byte) 2);
            break;
         case 2:
            // cursor is the scroll offset in pixels, so raising it moves the text upwards.
            BitmapText.drawClippedById(g, (short) 15, 22, 70 - cursor, 70, 144, 148);
            BitmapText.drawChar(g, '<', 161, 63, (byte) 0);
            BitmapText.drawChar(g, '>', 161, 149, (byte) 0);
            BitmapText.drawStringById(g, (short) 45, 88, getHeight() - 8, (byte) 2);
            break;
         case 3:
            BitmapText.drawStringById(g, (short) 14, 88, 84, (byte) 2);
            BitmapText.drawStringById(g, (short) 7, 88, 95, (byte) 2);
            BitmapText.drawStringById(g, (short) 6, 88, 106, (byte) 2);
      }
   }

   private void handleMenuKey(int keyAction) {
      if (keyAction == UP) {
         // In the confirmation dialog row 0 is the heading, so the cursor stops at row 1.
         if (subState == 3) {
            cursor--;
            if (cursor < 1) {
               cursor = 1;
            }
         } else {
            if (subState == 2) {
               // Together with the decrement below, each press scrolls the text page by 8 px.
               cursor -= 7;
            }

            cursor--;
            if (cursor < 0) {
               cursor = 0;
            }
         }
      }

      if (keyAction == DOWN) {
         int max = 0;
         cursor++;
         switch (subState) {
            case 0:
               max = 4;
               break;
            case 1:
               max = 4;
               break;
            case 2:
               cursor += 7;
               // The scroll stops at one pixel less than the text height minus 192; with a height
               // of 400, max is 208 and cursor stops at 207, reached after 26 presses.
               int height = BitmapText.wrappedHeight((short) 15, 8, 161);
               max = height - 192;
               break;
            case 3:
               max = 3;
         }

         // Max 4 allows rows 0 to 3; max 3 combined with the floor of 1 on UP limits the
         // confirmation dialog to rows 1 and 2.
         if (cursor >= max) {
            cursor = max - 1;
         }
      }

      if (keyAction == FIRE) {
         switch (subState) {
            case 0:
               // Row 0 starts or continues a game, row 1 opens the options, row 2 the text page
               // and row 3 quits.
               if (cursor == 0) {
                  beginPlay();
               } else if (cursor == 1) {
                  subState = 1;
               } else if (cursor == 2) {
                  subState = 2;
               } else if (cursor == 3) {
                  midlet.quit();
                  return;
               }

               // Also runs after beginPlay has returned from loading a round.
               cursor = 0;
               break;
            case 1:
               if (cursor == 0) {
                  // Opens the confirmation on row 1; only row 2 then deletes the save.
                  subState = 3;
                  cursor = 1;
               } else if (cursor == 1) {
                  if (soundOn && soundSupported) {
                     soundOn = false;
                     // Unlike the pause screen, the options toggle starts or stops the menu melody
                     // immediately.
                     stopSound(soundMenu);
                  } else if (soundSupported) {
                     soundOn = true;
                     playSound(soundMenu);
                  }

                  // Reloading right after saving keeps the fields equal to what the store now
                  // holds.
                  saveSettings();
                  loadSettings();
               } else if (cursor == 2) {
                  if (vibraOn && vibraSupported) {
                     vibraOn = false;
                  } else if (vibraSupported) {
                     vibraOn = true;
                     vibrate(10, 300);
                  }

                  saveSettings();
                  loadSettings();
               } else if (cursor == 3) {
                  subState = 0;
                  cursor = 0;
               }
               break;
            case 2:
               subState = 0;
               cursor = 0;
               break;
            case 3:
               // Row 1, or any row other than 2, goes back to the options without deleting.
               if (cursor == 2) {
                  deleteRecord();
                  hasSavedGame = false;
               }

               subState = 1;
               cursor = 0;
               break;
         }
      }
   }

   // Pause screen
   private void enterPause() {
      // The round's subState is kept, so resuming by setting screenState back to GAME continues
      // where play stopped.
      screenState = State.PAUSED;
      cursor = 0;
      stopAllSounds();
   }

   private void tickPause() {}

   private void drawPause(Graphics g) {
      // Drawn over the animated water, so the round's scene is not visible while paused.
      drawWater(g);
      BitmapText.drawStringById(g, (short) 16, 88, 0, (byte) 2);
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(40, 79, 96, 42);
      drawCursor(g);
      if (!soundSupported) {
         BitmapText.drawStringById(g, (short) 10, 88, 84, (byte) 2);
         int textW = BitmapText.widthById((short) 10, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(0);
         g.drawLine(88 - (textW >> 1), 84, 88 + (textW >> 1), 84);
         g.drawLine(88 - (textW >> 1), 86, 88 + (textW >> 1), 86);
         g.drawLine(88 - (textW >> 1), 88, 88 + (textW >> 1), 88);
         g.drawLine(88 - (textW >> 1), 90, 88 + (textW >> 1), 90);
      } else if (soundOn) {
         BitmapText.drawStringById(g, (short) 9, 88, 84, (byte) 2);
      } else {
         BitmapText.drawStringById(g, (short) 10, 88, 84, (byte) 2);
      }

      if (!vibraSupported) {
         BitmapText.drawStringById(g, (short) 12, 88, 95, (byte) 2);
         int textW = BitmapText.widthById((short) 12, 0);
         g.setClip(0, 0, 176, 208);
         g.setColor(0);
         g.drawLine(88 - (textW >> 1), 95, 88 + (textW >> 1), 95);
         g.drawLine(88 - (textW >> 1), 97, 88 + (textW >> 1), 97);
         g.drawLine(88 - (textW >> 1), 99, 88 + (textW >> 1), 99);
         g.drawLine(88 - (textW >> 1), 101, 88 + (textW >> 1), 101);
      } else if (vibraOn) {
         BitmapText.drawStringById(g, (short) 11, 88, 95, (byte) 2);
      } else {
         BitmapText.drawStringById(g, (short) 12, 88, 95, (byte) 2);
      }

      BitmapText.drawStringById(g, (short) 25, 88, 106, (byte) 2);
      BitmapText.drawStringById(g, (short) 40, 176, getHeight() - 8, (byte) 1);
   }

   private void handlePauseKey(int keyAction) {
      if (keyAction == UP) {
         // Rows 0 to 2 are sound, vibration and the exit to the title.
         cursor--;
         if (cursor < 0) {
            cursor = 0;
         }
      }

      if (keyAction == DOWN) {
         cursor++;
         if (cursor >= 3) {
            cursor = 2;
         }
      }

      if (keyAction == FIRE) {
         if (cursor == 0) {
            // Here the toggle only changes the flag; the melody changes on the next playSound, for
            // example when resuming.
            if (soundOn && soundSupported) {
               soundOn = false;
            } else if (soundSupported) {
               soundOn = true;
            }

            saveSettings();
            loadSettings();
         } else if (cursor == 1) {
            if (vibraOn && vibraSupported) {
               vibraOn = false;
            } else if (vibraSupported) {
               vibraOn = true;
               vibrate(10, 300);
            }

            saveSettings();
            loadSettings();
         } else if (cursor == 2) {
            // Leaves the round without saving; the store keeps what enterBriefing or the last
            // collectEarnings wrote.
            clearImages();
            loadTitle();
         }
      }
   }

   // Shop screen
   private void enterShop() {
      screenState = State.SHOP;
      cursor = 0;
   }

   private void tickShop() {}

   private void drawShop(Graphics g) {
      drawWater(g);
      BitmapText.drawStringById(g, (short) 31, 88, 0, (byte) 2);
      // The 32 px box at (72, 56) shows one item at a time, with arrows either side; cursor 5 is
      // the leave tile instead of an item.
      int x = 72;
      int y = 56;
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(x, y, 32, 32);
      g.setColor(65280);
      g.drawRect(x, y, 32, 32);
      BitmapText.drawChar(g, 'Z', x + 40, y + 14, (byte) 0);
      BitmapText.drawChar(g, 'J', x - 16, y + 14, (byte) 0);
      Image img = null;
      int price = 0;
      int areaX = 0;
      boolean purchased = false;
      // canBuy is set as a side effect of painting. handleShopKey reads it, so a purchase follows
      // the state of the item last drawn.
      switch (cursor) {
         // The three bait items are 16 px frames at x 0, 16 and 32 of bait.png, moved 8 px in so
         // they sit centred in the box.
         case 0:
            price = 200;
            img = images[6];
            x += 8;
            y += 8;
            g.setClip(x, y, 16, 16);
            areaX = 0;
            // An item counts as owned only when the current reel or rod value equals its own
            // value.
            if (reelSpeed == 352) {
               purchased = true;
            }
            break;
         case 1:
            price = 300;
            img = images[6];
            x += 8;
            y += 8;
            g.setClip(x, y, 16, 16);
            areaX = 16;
            if (reelSpeed == 448) {
               purchased = true;
            }
            break;
         case 2:
            price = 500;
            img = images[6];
            x += 8;
            y += 8;
            g.setClip(x, y, 16, 16);
            areaX = 32;
            if (reelSpeed == 544) {
               purchased = true;
            }
            break;
         // The two rods are 32 px frames at x 0 and 32 of rods.png, filling the box.
         case 3:
            price = 1500;
            img = images[5];
            g.setClip(x, y, 32, 32);
            areaX = 0;
            if (rodLevel == 2) {
               purchased = true;
            }
            break;
         case 4:
            price = 3000;
            img = images[5];
            g.setClip(x, y, 32, 32);
            areaX = 32;
            if (rodLevel == 3) {
               purchased = true;
            }
            break;
         case 5:
            x += 16;
            y += 16;
      }
      if (cursor < 5) {
         // Shifting the sheet left by the frame's x puts the chosen frame under the clip set
         // above.
         g.drawImage(img, x - areaX, y, 0);

         // Owned items get a red circle with a diagonal stroke and a different label, and cannot
         // be bought.
         if (purchased) {
            g.setClip(0, 0, 176, 208);
            g.setColor(16711680);
            g.drawArc(73, 57, 30, 30, 0, 360);
            g.drawLine(99, 61, 77, 83);
            BitmapText.drawStringById(g, (short) 39, 88, 94, (byte) 2);
            this.canBuy = false;
         } else {
            BitmapText.drawStringById(g, (short) (34 + cursor), 88, 94, (byte) 2);
            BitmapText.drawStringById(g, (short) 32, 96, 103, (byte) 1);
            BitmapText.drawAligned(g, Integer.toString(price).toCharArray(), 96, 103, (byte) 0);
            // Affordability is judged against the price shown in this frame.
            if (money >= price) {
               this.canBuy = true;
            } else {
               this.canBuy = false;
            }
         }

         BitmapText.drawStringById(g, (short) 30, 112, 188, (byte) 1);
         BitmapText.drawAligned(g, Integer.toString(money).toCharArray(), 112, 188, (byte) 0);
      } else {
         // The leave tile is a filled green box with a label centred in it.
         x = 72;
         y = 56;
         g.setClip(0, 0, 176, 208);
         g.setColor(65280);
         g.fillRect(x, y, 32, 32);
         BitmapText.drawStringById(g, (short) 1, x + 16, y + 12, (byte) 2);
         this.canBuy = false;
         BitmapText.drawStringById(g, (short) 45, 88, getHeight() - 8, (byte) 2);
      }

      // The bottom hint depends on canBuy as just computed; the leave tile has its own hint drawn
      // above.
      if (this.canBuy) {
         BitmapText.drawStringById(g, (short) 46, 88, getHeight() - 8, (byte) 2);
      } else if (cursor != 5) {
         BitmapText.drawStringById(g, (short) 47, 88, getHeight() - 8, (byte) 2);
      }
   }

   private void handleShopKey(int keyAction) {
      // Left and right wrap around the six positions, 0 to 5.
      if (keyAction == LEFT) {
         cursor--;
         if (cursor < 0) {
            cursor = 5;
         }
      }

      if (keyAction == RIGHT) {
         cursor++;
         if (cursor > 5) {
            cursor = 0;
         }
      }

      if (keyAction == FIRE) {
         if (cursor < 5) {
            // canBuy was set only when money covered the price at the last paint, so money does
            // not go below zero here.
            if (canBuy) {
               switch (cursor) {
                  case 0:
                     money = money - 200;
                     reelSpeed = 352;
                     break;
                  case 1:
                     money = money - 300;
                     reelSpeed = 448;
                     break;
                  case 2:
                     money = money - 500;
                     reelSpeed = 544;
                     break;
                  case 3:
                     money = money - 1500;
                     rodLevel = 2;
                     break;
                  case 4:
                     money = money - 3000;
                     rodLevel = 3;
               }
            }
         } else {
            // Leaving the shop loads the briefing for the level now in the level field.
            enterBriefing();
         }
      }
   }

   // Shark and fishing hook logic
   private void resetSharkY() {
      // 2048 is 8 px, just below the 8 px black strip at the top of the game screen.
      sharkY = 2048;
   }

   /**
    * Tries to hook a swimming fish. Only one fish can be hooked at a
    * time. On success, attaches the fish to the hook position.
    *
    * @param fish fish to check
    * @return true if caught
    */
   private boolean tryCatch(FieldAccessor fish) {
      // Only one fish can be on the hook, so every other fish passes by while one is hooked.
      if (hookedFish != null) {
         return false;
      } else if (FieldAccessor.getX(fish) >= hookX - 12288
            && FieldAccessor.getX(fish) <= hookX + 4096) {
         // Reached only when the fish's x lies between 48 px left and 16 px right of the hook, a
         // cheap test before the exact box.
         int xOffset = 0;
         int fishTop = 0;
         int fishRight = 0;
         int fishBottom = 0;

         // Fish swimming right are drawn mirrored, so their mouth box moves 11, 17 or 23 px to the
         // right for types 0, 1 and 2.
         if (FieldAccessor.getState(fish) == 1) {
            switch (FieldAccessor.getType(fish)) {
               case 0:
                  xOffset = 2816;
                  break;
               case 1:
                  xOffset = 4352;
                  break;
               case 2:
                  xOffset = 5888;
            }
         }

         // Mouth boxes are 4, 6 and 8 px wide and 5, 7 and 7 px tall, starting 2, 5 and 5 px below
         // the fish's y.
         int left = FieldAccessor.getX(fish) + xOffset;
         switch (FieldAccessor.getType(fish)) {
            case 0:
               fishRight = left + 1024;
               fishTop = FieldAccessor.getY(fish) + 512;
               fishBottom = fishTop + 1280;
               break;
            case 1:
               fishRight = left + 1536;
               fishTop = FieldAccessor.getY(fish) + 1280;
               fishBottom = fishTop + 1792;
               break;
            case 2:
               fishRight = left + 2048;
               fishTop = FieldAccessor.getY(fish) + 1280;
               fishBottom = fishTop + 1792;
         }

         // The hook counts as a 2 px square around its point. A type 0 fish swimming left at (80,
         // 40) px has the box x 80 to 84, y 42 to 47; a hook at (82, 44) px overlaps it, one at
         // (88, 36) px does not.
         if (hookX - 256 > fishRight || left > hookX + 256 || hookY - 256 > fishBottom || fishTop > hookY + 256) {
            return false;
         } else {
            vibrate(100, 1000);
            hookedFish = fish;
            catchState = FieldAccessor.getState(fish);
            // The fish is moved so its mouth sits on the hook: left swimmers 1 px left of the
            // hook, mirrored ones 14, 22 or 29 px left, and 4, 8 or 9 px above it by type.
            if (FieldAccessor.getState(fish) == 0) {
               switch (FieldAccessor.getType(fish)) {
                  case 0:
                     FieldAccessor.setX(fish, hookX - 256);
                     FieldAccessor.setY(fish, hookY - 1024);
                     break;
                  case 1:
                     FieldAccessor.setX(fish, hookX - 256);
                     FieldAccessor.setY(fish, hookY - 2048);
                     break;
                  case 2:
                     FieldAccessor.setX(fish, hookX - 256);
                     FieldAccessor.setY(fish, hookY - 2304);
               }
            } else {
               switch (FieldAccessor.getType(fish)) {
                  case 0:
                     FieldAccessor.setX(fish, hookX - 3584);
                     FieldAccessor.setY(fish, hookY - 1024);
                     break;
                  case 1:
                     FieldAccessor.setX(fish, hookX - 5632);
                     FieldAccessor.setY(fish, hookY - 2048);
                     break;
                  case 2:
                     FieldAccessor.setX(fish, hookX - 7424);
                     FieldAccessor.setY(fish, hookY - 2304);
               }
            }

            // State 4 is a short bite window. cursor is reused as its timer, and catchState keeps
            // the swimming direction so the fish can resume or be reeled from it.
            FieldAccessor.setState(fish, 4);
            cursor = 0;
            setMessage((short) 20);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Checks whether the shark reaches the hooked fish. If it does, the fish
    * is lost and the hook is reset.
    *
    * @return true if the shark took the fish
    */
   private boolean trySharkCatch() {
      // While dragging right (state 3) the hooked fish is drawn mirrored, so its box uses the same
      // shift as a right-swimming fish.
      int xOffset = 0;
      int fishTop = 0;
      int fishRight = 0;
      int fishBottom = 0;
      if (FieldAccessor.getState(hookedFish) == 3) {
         switch (FieldAccessor.getType(hookedFish)) {
            case 0:
               xOffset = 2816;
               break;
            case 1:
               xOffset = 4352;
               break;
            case 2:
               xOffset = 5888;
         }
      }

      int left = FieldAccessor.getX(hookedFish) + xOffset;
      switch (FieldAccessor.getType(hookedFish)) {
         case 0:
            fishRight = left + 1024;
            fishTop = FieldAccessor.getY(hookedFish) + 512;
            fishBottom = fishTop + 1280;
            break;
         case 1:
            fishRight = left + 1536;
            fishTop = FieldAccessor.getY(hookedFish) + 1280;
            fishBottom = fishTop + 1792;
            break;
         case 2:
            fishRight = left + 2048;
            fishTop = FieldAccessor.getY(hookedFish) + 1280;
            fishBottom = fishTop + 1792;
      }

      // The shark's bite area starts 8 px into its sprite, 10 px further when it faces right, and
      // is 30 px wide and 13 px tall from 2 px below its y. With the shark at 8 px, a fish reaches
      // it only while its box top is at most 23 px down.
      int extra = sharkMovingRight ? 2560 : 0;
      if (sharkX + 2048 + extra <= fishRight && left <= sharkX + 2048 + extra + 7680 && sharkY + 512 <= fishBottom
            && fishTop <= sharkY + 512 + 3328) {
         playSound(soundHook);
         // The lost fish is respawned right away rather than removed, so the nine fish slots
         // always stay in use.
         spawnFish(hookedFish);
         hookedFish = null;
         hookX = 22528;
         hookY = 9216;
         setMessage((short) 24);
         return true;
      }

      return false;
   }

   private void spawnFish(FieldAccessor fish) {
      switch (FieldAccessor.getType(fish)) {
         case 0:
            // Speeds in 8.8 px per second: type 0 from 12 up to 24, type 1 from 10 up to 20, type
            // 2 from 8 up to 16.
            FieldAccessor.setSpeed(fish, randomInt(3072) + 3072);
            break;
         case 1:
            FieldAccessor.setSpeed(fish, randomInt(2560) + 2560);
            break;
         case 2:
            FieldAccessor.setSpeed(fish, randomInt(2048) + 2048);
      }

      // Depth starts as a whole number of pixels between the minimum and the minimum plus the
      // range less one.
      FieldAccessor.setY(fish, randomInt(FieldAccessor.getDepthRange(fish)));
      FieldAccessor.addY(fish, FieldAccessor.getMinDepth(fish));
      // Shift binds looser than arithmetic, so the depth is rounded down to a multiple of 10 px
      // before it becomes 8.8. With depth range 50 and depth 30, the result ranges from 30 to 70 px.
      FieldAccessor.setY(fish, FieldAccessor.getY(fish) / 10 * 10 << 8);
      // An offset larger than the swim range is not kept. On the next update x is
      // clamped to the far edge (getMinX or getMaxX) and the fish turns round.
      int spawnOffset = randomInt(8192) << 8; // random 0-8191 in 8.8 fixed
      // The sign of a fresh random int picks the direction with even odds.
      if (random.nextInt() < 0) {
         // Start swimming right
         FieldAccessor.setX(fish, FieldAccessor.getMinX(fish) + spawnOffset);
         FieldAccessor.setState(fish, 1);
      } else {
         // Start swimming left
         FieldAccessor.setX(fish, FieldAccessor.getMaxX(fish) - spawnOffset);
         FieldAccessor.setState(fish, 0);
      }
   }

   /**
    * Lands the hooked fish once the hook is pulled up near the surface.
    *
    * @return true if the fish was landed
    */
   private boolean handleCatch() {
      // 3072 is 12 px from the top. Types 0, 1 and 2 count 1, 2 and 3 towards the quota. spawnFish
      // leaves the type untouched, so reading it afterwards is still valid.
      if (hookY <= 3072) {
         // The fish is respawned first, then counted by its type.
         spawnFish(hookedFish);
         switch (FieldAccessor.getType(hookedFish)) {
            case 0:
               fishLeft--;
               fishCaught++;
               break;
            case 1:
               fishLeft = fishLeft - 2;
               fishCaught = fishCaught + 2;
               break;
            case 2:
               fishLeft = fishLeft - 3;
               fishCaught = fishCaught + 3;
         }

         hookX = 22528;
         hookY = 9216;
         // The one-second delay blocks fishing input so the next key press is not spent on a hook
         // that has just been reset.
         delayTimer = 256;
         // Clamping avoids a negative count when a type 2 fish lands with only one or two fish
         // left; subState 3 is the cleared-round screen.
         if (fishLeft <= 0) {
            fishLeft = 0;
            subState = 3;
            collectEarnings(true);
            playSound(soundMenu);
         } else {
            playSound(soundHook);
            setMessage((short) (21 + FieldAccessor.getType(hookedFish)));
         }

         hookedFish = null;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks whether a fish is heading towards the hook at about the hook's
    * depth while nothing is hooked. Such fish move at the adjusted speed.
    *
    * @param fish fish to check
    * @return true if the fish is in range of the hook
    */
   public boolean isInHookRange(FieldAccessor fish) {
      // While a fish is hooked, every fish swims at its normal speed.
      if (hookedFish != null) {
         return false;
      } else {
         // The fish's depth is measured 4 px (type 0) or 8 px (types 1 and 2) below its sprite
         // top.
         int fishY = FieldAccessor.getY(fish);
         switch (FieldAccessor.getType(fish)) {
            case 0:
               fishY += 1024;
               break;
            case 1:
               fishY += 2048;
               break;
            case 2:
               fishY += 2048;
         }

         switch (FieldAccessor.getState(fish)) {
            case 0: // Swimming left -- fish is ahead of hook only if x >= hookX
               if (FieldAccessor.getX(fish) < hookX) {
                  return false;
               }
               break;
            case 1: // Swimming right -- fish is ahead of hook only if x <= hookX
               if (FieldAccessor.getX(fish) > hookX) {
                  return false;
               }
         }

         // Check if fishY is within 2048 units of the hook depth
         if (fishY < hookY + 2048 && fishY > hookY - 2048) {
            return true;
         } else {
            return false;
         }
      }
   }

   // Level state
   private void enterBriefing() {
      // Three loading steps of 48 px each; the round screen opens on subState 0, the briefing.
      stopAllSounds();
      int progressPerStep = (barWidth << 16) / 768;
      setScreen(State.GAME, 0);
      showingMessage = false;
      // After a menu visit everything is dropped; between rounds only slot 0 is replaced, so the
      // gameplay sprites survive.
      if (firstRun) {
         clearImages();
      } else {
         images[0] = null;
         System.gc();
      }

      advanceLoading(progressPerStep);
      images[0] = loadImage("getorders.png");
      advanceLoading(progressPerStep);
      // setLevel resets the counts and timer before saving, so the store holds the level about to
      // be played with the current money and upgrades.
      setLevel(level);
      saveGame();
      advanceLoading(progressPerStep);
      applyScreen();
      playSound(soundMenu);
   }

   private void initFish() {

      // Runs over the nine slots, each with the depth band and swim range of its type.
      for (int fishSlot = 0; fishSlot < 9; fishSlot++) {
         FieldAccessor fish = fishes[fishSlot];
         switch (FieldAccessor.getType(fish)) {
            case 0:
               // With a 50 px range, depths after rounding to tens are 30 to 70 px for type 0, 80
               // to 120 px for type 1 and 130 to 180 px for type 2.
               FieldAccessor.setDepthRange(fish, 50);
               FieldAccessor.setMinDepth(fish, 30);
               // Fish turn 32 px plus their own width beyond the left edge and at 208 px on the
               // right, 32 px beyond the 176 px screen, so turns happen out of view.
               FieldAccessor.setMinX(fish, -(8192 + (images[2].getWidth() << 8)));
               FieldAccessor.setMaxX(fish, 53248);
               break;
            case 1:
               FieldAccessor.setDepthRange(fish, 50);
               FieldAccessor.setMinDepth(fish, 80);
               FieldAccessor.setMinX(fish, -(8192 + (images[3].getWidth() << 8)));
               FieldAccessor.setMaxX(fish, 53248);
               break;
            case 2:
               FieldAccessor.setDepthRange(fish, 50);
               FieldAccessor.setMinDepth(fish, 138);
               FieldAccessor.setMinX(fish, -(8192 + (images[4].getWidth() << 8)));
               FieldAccessor.setMaxX(fish, 53248);
         }

         spawnFish(fish);
      }
   }

   private void startLevel() {
      stopAllSounds();
      int progressPerStep = 0;
      // The first round loads nine steps of 16 px each and builds the fish; later rounds reload
      // only the background in three steps of 48 px.
      if (firstRun) {
         progressPerStep = (barWidth << 16) / 2304;
         setScreen(State.GAME, 1);
         clearImages();
         advanceLoading(progressPerStep);
         images[0] = loadImage("uwater.png");
         advanceLoading(progressPerStep);
         images[1] = loadImage("shark.png");
         advanceLoading(progressPerStep);
         images[2] = loadImage("fish1.png");
         advanceLoading(progressPerStep);
         images[3] = loadImage("fish2.png");
         advanceLoading(progressPerStep);
         images[4] = loadImage("fish3.png");
         advanceLoading(progressPerStep);
         images[5] = loadImage("rods.png");
         advanceLoading(progressPerStep);
         images[6] = loadImage("bait.png");
         advanceLoading(progressPerStep);
         // Each slot gets a new FieldAccessor and a fixed type; initFish below fills in depth
         // band, swim range, speed and position.
         fishes = new FieldAccessor[9];

         for (int f = 0; f < 9; f++) {
            fishes[f] = new FieldAccessor(this, null);
            FieldAccessor.setType(fishes[f], (byte) (f % 3));
         }
      } else {
         progressPerStep = (barWidth << 16) / 768;
         setScreen(State.GAME, 1);
         images[0] = null;
         System.gc();
         advanceLoading(progressPerStep);
         images[0] = loadImage("uwater.png");
         advanceLoading(progressPerStep);
      }

      // On the first round resetHook returns early because firstRun is still set; the resetHook
      // run by applyScreen, after firstRun is cleared, then places the shark and hook.
      initFish();
      resetHook();
      firstRun = false;
      advanceLoading(progressPerStep);
      applyScreen();
      playSound(soundHook);
   }

   private void resetHook() {
      // cursor is cleared first because the round reuses it as the bite timer.
      cursor = 0;
      if (firstRun) {
         // On the first round the shark image and fish array are not loaded yet when applyScreen
         // calls this from enterBriefing.
         return;
      } else {
         resetSharkY();
         // The shark starts fully off-screen on the left and patrols to 184 px.
         sharkMinX = -(2048 + (images[1].getWidth() << 8));
         sharkMaxX = 47104;
         sharkX = sharkMinX;
         hookX = 22528;
         hookY = 9216;
         hookedFish = null;
         // Every fish is respawned, so a reset also scatters the fish again.
         initFish();
      }
   }

   private void updateFishing() {
      switch (subState) {
         case 1: {
            // The timer drops by the frame's 8.8 delta, so 256 units go per real second.
            timeLeft = (int) (timeLeft - frameDelta);
            if (timeLeft < 0) {
               // Time running out still pays for the fish caught and moves to the next level
               // before showing the results.
               collectEarnings(true);
               cursor = 0;
               subState = 2;
               playSound(soundMenu);
               break;
            }

            if (delayTimer > 0) {
               delayTimer = (int) (delayTimer - frameDelta);
            }

            if (sharkMovingRight) {
               // 8192 * delta >> 8 is 32 px per second: a 16 ms frame (delta 4) moves the shark
               // 128 units, half a pixel.
               sharkX = (int) (sharkX + (8192L * frameDelta >> 8));
               if (sharkX > sharkMaxX) {
                  sharkMovingRight = false;
                  resetSharkY();
               }
            } else {
               sharkX = (int) (sharkX - (8192L * frameDelta >> 8));
               if (sharkX < sharkMinX) {
                  sharkMovingRight = true;
                  resetSharkY();
               }
            }

            FieldAccessor fish = null;

            // Each of the nine fish is moved or handled by its state: 0 and 1 swim, 2 and 3 are
            // hooked and dragging, 4 is biting.
            for (int fishNum = 0; fishNum < 9; fishNum++) {
               fish = fishes[fishNum];
               int state = FieldAccessor.getState(fish);
               switch (state) {
                  case 0:
                     if (isInHookRange(fish)) {
                        // Speed times reelSpeed in 8.8, then times the frame time. For example,
                        // speed 4096 (16 px/s) with reelSpeed 352 gives 5632 (22 px/s), and a 16
                        // ms frame (delta 4) moves the fish 88 units, about a third of a pixel.
                        FieldAccessor.subtractX(fish, (FieldAccessor.getSpeed(fish) * reelSpeed >> 8) * frameDelta >> 8);
                     } else {
                        FieldAccessor.subtractX(fish, FieldAccessor.getSpeed(fish) * frameDelta >> 8);
                     }

                     // A fish that passes its bound is put back on it and turned round, so x stays
                     // within the swim range.
                     if (FieldAccessor.getX(fish) < FieldAccessor.getMinX(fish)) {
                        FieldAccessor.setX(fish, FieldAccessor.getMinX(fish));
                        FieldAccessor.setState(fish, 1);
                     } else {
                        // Moving first and then testing lets a fish swim into the hook.
                        tryCatch(fish);
                     }
                     break;
                  case 1:
                     // A fish close to the hook moves at the adjusted speed
                     if (isInHookRange(fish)) {
                        FieldAccessor.addX(fish, (FieldAccessor.getSpeed(fish) * reelSpeed >> 8) * frameDelta >> 8);
                     } else {
                        FieldAccessor.addX(fish, FieldAccessor.getSpeed(fish) * frameDelta >> 8);
                     }

                     if (FieldAccessor.getX(fish) > FieldAccessor.getMaxX(fish)) {
                        FieldAccessor.setX(fish, FieldAccessor.getMaxX(fish));
                        FieldAccessor.setState(fish, 0);
                     } else {
                        tryCatch(fish);
                     }
                     break;
                  case 2:
                     if (!handleCatch()) {
                        // The hooked fish drags the hook sideways.
                        hookX = (int) (hookX - ((FieldAccessor.getSpeed(fish) << 1) * frameDelta >> 8));
                        // The side swing widens with depth: with the hook at 100 px the drag turns
                        // at 38 px, 50 px left of the centre, and jumps back 8 px.
                        if (hookX < 22528 - (hookY >> 1)) {
                           hookX = hookX + 2048;
                           FieldAccessor.setState(fish, 3); // Start going right
                        }

                        switch (FieldAccessor.getType(fish)) {
                           case 0:
                              FieldAccessor.setX(fish, hookX - 256);
                              FieldAccessor.setY(fish, hookY - 1024);
                              break;
                           case 1:
                              FieldAccessor.setX(fish, hookX - 256);
                              FieldAccessor.setY(fish, hookY - 2048);
                              break;
                           case 2:
                              FieldAccessor.setX(fish, hookX - 256);
                              FieldAccessor.setY(fish, hookY - 2304);
                        }

                        // The shark is checked every frame of the drag, so a fish pulled up near
                        // the surface while the shark passes is lost.
                        trySharkCatch();
                     } else if (subState == 3) {
                        // The round was just won, so the remaining fish are left as they are for
                        // the cleared screen.
                        return;
                     }
                     break;
                  case 3:
                     if (!handleCatch()) {
                        hookX = (int) (hookX + ((FieldAccessor.getSpeed(fish) << 1) * frameDelta >> 8));
                        if (hookX > 22528 + (hookY >> 1)) {
                           hookX = hookX - 2048;
                           FieldAccessor.setState(fish, 2); // Start going left
                        }

                        switch (FieldAccessor.getType(fish)) {
                           case 0:
                              FieldAccessor.setX(fish, hookX - 3584);
                              FieldAccessor.setY(fish, hookY - 1024);
                              break;
                           case 1:
                              FieldAccessor.setX(fish, hookX - 5632);
                              FieldAccessor.setY(fish, hookY - 2048);
                              break;
                           case 2:
                              FieldAccessor.setX(fish, hookX - 7424);
                              FieldAccessor.setY(fish, hookY - 2304);
                        }

                        trySharkCatch();
                     } else if (subState == 3) {
                        return;
                     }
                     break;
                  case 4:
                     // The bite lasts one second (256); unanswered, the fish slips off and swims
                     // away opposite to the direction it came from.
                     cursor = (int) (cursor + frameDelta);
                     if (cursor > 256) {
                        hookedFish = null;
                        FieldAccessor.setState(fish, catchState);
                        if (catchState == 0) {
                           FieldAccessor.setState(fish, 1);
                        } else {
                           FieldAccessor.setState(fish, 0);
                        }

                        playSound(soundHook);
                     }
               }
            }
         }
      }
   }

   private void drawGame(Graphics g) {
      // DirectGraphics is used for drawing mirrored sprites, which plain Graphics does not offer.
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      switch (subState) {
         case 0: {
            // Briefing: level, target count and time are shown over the briefing picture.
            g.drawImage(images[0], 0, 0, 20);
            BitmapText.drawStringById(g, (short) 41, 88, 85, (byte) 1);
            BitmapText.formatInt(level, digitBuffer, 2);
            BitmapText.drawAligned(g, digitBuffer, 96, 85, (byte) 0);
            BitmapText.drawStringById(g, (short) 43, 88, 96, (byte) 1);
            BitmapText.formatInt(fishLeft, digitBuffer, 2);
            BitmapText.drawAligned(g, digitBuffer, 96, 96, (byte) 0);
            BitmapText.drawChar(g, 'K', 111, 96, (byte) 0);
            BitmapText.drawChar(g, 'G', 117, 96, (byte) 0);
            BitmapText.drawStringById(g, (short) 42, 88, 107, (byte) 1);
            // 26880 units is 105 s, shown as 01:45.
            int minutes = (timeLeft >> 8) / 60;
            int seconds = (timeLeft >> 8) % 60;
            BitmapText.formatInt(minutes, digitBuffer, 2);
            BitmapText.drawAligned(g, digitBuffer, 96, 107, (byte) 0);
            BitmapText.drawChar(g, ':', 110, 107, (byte) 0);
            BitmapText.formatInt(seconds, digitBuffer, 2);
            BitmapText.drawAligned(g, digitBuffer, 116, 107, (byte) 0);
            BitmapText.drawStringById(g, (short) 45, 88, getHeight() - 8, (byte) 2);
            break;
         }
         case 1: {
            int flipH = 0;

            // Draw the top strip, the water and the underwater image
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            // An 8 px black strip for the status line, a solid colour from 8 to 104 px, then the
            // underwater picture from 104 px.
            g.fillRect(0, 0, 176, 8);
            g.setColor(131785);
            g.fillRect(0, 8, 176, 96);
            g.drawImage(images[0], 0, 104, 20);
            FieldAccessor fishRef = null;
            Image fishImg = null;

            // Draw all active fish with directional horizontal flipping
            for (int fishNum = 0; fishNum < 9; fishNum++) {
               flipH = 0;
               fishRef = fishes[fishNum];
               int fx = FieldAccessor.getX(fishRef) >> 8;
               int fy = FieldAccessor.getY(fishRef) >> 8;
               switch (FieldAccessor.getType(fishRef)) {
                  case 0:
                     fishImg = images[2];
                     break;
                  case 1:
                     fishImg = images[3];
                     break;
                  case 2:
                     fishImg = images[4];
               }

               // Fish entirely off the left edge are skipped; the bound uses the sprite width so a
               // partly visible fish is still drawn.
               if (fx >= -fishImg.getWidth()) {
                  // Fish in states 1 and 3 (or hooked from state 1) are drawn mirrored
                  if (FieldAccessor.getState(fishRef) == 4) {
                     if (catchState == 1 || catchState == 3) {
                        // The art faces left, so rightward movers are mirrored.
                        flipH = DirectGraphics.FLIP_HORIZONTAL;
                     }
                  } else if (FieldAccessor.getState(fishRef) == 1 || FieldAccessor.getState(fishRef) == 3) {
                     flipH = DirectGraphics.FLIP_HORIZONTAL;
                  }

                  // Clipping to the sprite rectangle keeps earlier clip settings from cutting it.
                  g.setClip(fx, fy, fishImg.getWidth(), fishImg.getHeight());
                  dg.drawImage(fishImg, fx, fy, 20, flipH);
               }
            }

            // Draw shark with directional horizontal flipping
            int sx = sharkX >> 8;
            int sy = sharkY >> 8;
            if (sx >= -images[1].getWidth()) {
               flipH = 0;
               g.setClip(sx, sy, images[1].getWidth(), images[1].getHeight());
               if (sharkMovingRight) {
                  flipH = DirectGraphics.FLIP_HORIZONTAL;
               }

               dg.drawImage(images[1], sx, sy, 20, flipH);
            }

            // Draw fishing line from above the screen to the hook position
            int hx = hookX >> 8;
            int hy = hookY >> 8;
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            // The line starts 32 px above the screen centre, so it appears to come from above.
            g.drawLine(88, -32, hx, hy);

            // Draw transient level messages and overlay text
            if (showingMessage) {
               // The message timer advances during painting, so it depends on repaints happening
               // once per frame.
               messageTimer = (int) (messageTimer + frameDelta);
               if (messageTimer > 256) {
                  showingMessage = false;
               } else {
                  BitmapText.drawStringById(g, messageId, 88, 104, (byte) 2);
               }
            }

            BitmapText.drawStringById(g, (short) 19, 0, 0, (byte) 0);
            // 2816 is 11 s; under that the timer flips on every paint, so it flashes every other
            // frame.
            if (timeLeft <= 2816) {
               // Blink the timer when low on time
               blinkOn = !blinkOn;
            } else {
               blinkOn = true;
            }

            if (blinkOn) {
               // The seconds are padded to three digits, 7 px per digit: 45 s draws one '0' at 30
               // and '45' from 37.
               int secondsLeft = timeLeft >> 8;
               int timerX = 30;
               // Format timer with leading zeros for alignment
               if (secondsLeft < 10) {
                  BitmapText.drawChar(g, '0', 30, 0, (byte) 0);
                  BitmapText.drawChar(g, '0', 37, 0, (byte) 0);
                  timerX = 44;
               } else if (secondsLeft < 100) {
                  BitmapText.drawChar(g, '0', 30, 0, (byte) 0);
                  timerX = 37;
               }

               BitmapText.drawAligned(g, Integer.toString(secondsLeft).toCharArray(), timerX, 0, (byte) 0);
            }

            BitmapText.drawStringById(g, (short) 18, 110, 0, (byte) 0);
            BitmapText.drawAligned(g, Integer.toString(fishLeft).toCharArray(), 148, 0, (byte) 0);
            BitmapText.drawStringById(g, (short) 17, 162, 0, (byte) 0);
            BitmapText.drawStringById(g, (short) 16, 176, getHeight() - 8, (byte) 1);
            break;
         }
         case 2:
            // Time-up results: two choices at rows 84 and 95, which cursor 0 and 1 highlight,
            // above the earnings and money panel.
            drawWater(g);
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(38, 68, 100, 40);
            drawCursor(g);
            BitmapText.drawStringById(g, (short) 26, 88, 0, (byte) 2);
            BitmapText.drawStringById(g, (short) 27, 88, 73, (byte) 2);
            BitmapText.drawStringById(g, (short) 6, 88, 84, (byte) 2);
            BitmapText.drawStringById(g, (short) 7, 88, 95, (byte) 2);
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(38, 113, 100, 27);
            BitmapText.drawAligned(g, Integer.toString(collectEarnings(false)).toCharArray(), 104, 117, (byte) 0);
            BitmapText.drawStringById(g, (short) 29, 104, 117, (byte) 1);
            BitmapText.drawStringById(g, (short) 30, 104, 128, (byte) 1);
            BitmapText.drawAligned(g, Integer.toString(money).toCharArray(), 104, 128, (byte) 0);
            break;
         case 3:
            // Cleared results with no choices; FIRE goes to the shop.
            drawWater(g);
            BitmapText.drawStringById(g, (short) 28, 88, 0, (byte) 2);
            g.setColor(0);
            g.setClip(0, 0, 176, 208);
            g.fillRect(38, 88, 100, 30);
            BitmapText.drawAligned(g, Integer.toString(collectEarnings(false)).toCharArray(), 104, 93, (byte) 0);
            BitmapText.drawStringById(g, (short) 29, 104, 93, (byte) 1);
            BitmapText.drawStringById(g, (short) 30, 104, 104, (byte) 1);
            BitmapText.drawAligned(g, Integer.toString(money).toCharArray(), 104, 104, (byte) 0);
            BitmapText.drawStringById(g, (short) 45, 88, getHeight() - 8, (byte) 2);
      }
   }

   private void handleGameKey(int keyAction) {
      switch (subState) {
         case 0:
            if (keyAction == FIRE) {
               startLevel();
            }
            break;
         case 1:
            // Input is ignored during the delay after a landing.
            if (delayTimer > 0) {
               return;
            }

            // During a bite only UP does anything; other keys are consumed so the hook cannot
            // move.
            if (hookedFish != null && FieldAccessor.getState(hookedFish) == 4) {
               if (keyAction == UP) {
                  if (cursor <= 256 * reelSpeed) {
                     // catchState + 2 maps a left-swimming bite (0) to drag state 2 and a
                     // right-swimming bite (1) to drag state 3.
                     FieldAccessor.setState(hookedFish, catchState + 2);
                     playSound(soundFail);
                  }
               }
               break;
            }

            // Each press moves the hook by 768 * rodLevel units. A free hook stops at 16 px, below
            // the 12 px landing line, so only a hooked fish can be pulled up to be landed.
            if (keyAction == UP) {
               // Without a hooked fish the hook stays below the upper limit
               hookY -= 768 * (rodLevel << 8) >> 8;

               if (hookedFish == null) {
                  if (hookY < 4096) {
                     hookY = 4096;
                  }
               } else if (hookY < 0) {
                  hookY = 0;
               }
            } else if (keyAction == DOWN) {
               // The hook stops at 200 px, near the bottom of the 208 px screen; keyRepeated sends
               // only DOWN here, so the hook can be held down to sink.
               hookY += 768 * (rodLevel << 8) >> 8;
               if (hookY > 51200) {
                  hookY = 51200;
               }
            }
            break;
         case 2:
            // Rows 0 and 1 of the time-up results.
            if (keyAction == UP) {
               cursor--;
               if (cursor < 0) {
                  cursor = 0;
               }
            }

            if (keyAction == DOWN) {
               cursor++;
               if (cursor >= 2) {
                  cursor = 1;
               }
            }

            if (keyAction == FIRE) {
               // Row 0 goes to the shop, row 1 returns to the title.
               if (cursor == 0) {
                  enterShop();
                  // Negate the level increase performed when level is saved (20 wrapped to 1)
                  level = level > 1 ? level - 1 : 20;
               } else {
                  clearImages();
                  loadTitle();
               }
            }
            break;
         case 3:
            // A won round always goes to the shop, which then leads on to the next briefing.
            if (keyAction == FIRE) {
               enterShop();
               playSound(soundMenu);
            }
      }
   }

   // Input / Audio / Vibration / Persistence
   /**
    * Handles the two soft keys: pauses a running round or resumes a
    * paused one.
    *
    * @param keyCode raw key code
    * @return true if the soft key was consumed
    */
   private boolean handleSoftKey(int keyCode) {
      // -6 and -7 are the two soft-key codes.
      if (keyCode != -7 && keyCode != -6) {
         return false;
      }

      // In GAME, soft keys only pause during active fishing (subState 1) but are consumed in every
      // subState.
      switch (screenState) {
         case State.GAME:
            switch (subState) {
               case 1:
                  enterPause();
                  break;
            }
            return true;
         // Resuming falls through to the shared return.
         case State.PAUSED:
            screenState = State.GAME;
            if (hookedFish == null) {
               playSound(soundHook);
            } else {
               playSound(soundFail);
            }
         default:
            return true;
      }
   }

   /**
    * All key handling is done on release.
    */
   public void keyPressed(int keyCode) {}

   public void keyRepeated(int keyCode) {
      // Only DOWN during fishing repeats, so the hook sinks while held but must be raised with
      // single presses.
      int gameAction = getGameAction(keyCode);
      switch (screenState) {
         case State.GAME:
            if (subState == 1 && gameAction == DOWN) {
               handleGameKey(gameAction);
            }
            break;
      }
   }

   public void keyReleased(int keyCode) {
      // Soft keys are handled before game actions
      if (handleSoftKey(keyCode)) {
         return;
      } else if (keyCode == KEY_POUND) {
         // The pound key pauses a running round or resumes a paused one
         switch (screenState) {
            case State.GAME:
               switch (subState) {
                  case 1:
                     enterPause();
               }
               break;
            case State.PAUSED:
               screenState = State.GAME;
               if (hookedFish == null) {
                  playSound(soundHook);
               } else {
                  playSound(soundFail);
               }
         }
      }

      // Soft keys returned above; the pound key does not return, so after pausing or resuming it
      // also reaches the handler of the now-current screen with its game action.
      int keyAction = getGameAction(keyCode);
      switch (screenState) {
         case State.SPLASH:
            onSplashKey(keyAction);
            break;
         case State.MENU:
            handleMenuKey(keyAction);
            break;
         case State.GAME:
            handleGameKey(keyAction);
            break;
         case State.PAUSED:
            handlePauseKey(keyAction);
            break;
         case State.SHOP:
            handleShopKey(keyAction);
      }
   }

   /**
    * Checks if a game save record store exists.
    *
    * @return true if the save file was found
    */
   private boolean recordExists() {
      try {
         // Opening without create succeeds only if the store exists; the exception of a missing
         // store is the false answer.
         RecordStore openRecordStore = RecordStore.openRecordStore("FNCSG6", false);
         openRecordStore.closeRecordStore();
         return true;
      } catch (Exception exc) {
         return false;
      }
   }

   /** Deletes the game save record store if it exists. */
   private void deleteRecord() {
      if (!recordExists()) {
         return;
      } else {
         try {
            // A failed delete is ignored.
            RecordStore.deleteRecordStore("FNCSG6");
         } catch (RecordStoreException exc) {
         }
      }
   }

   /** Writes level, money, reelSpeed, and rodLevel to the RMS record store. */
   private void saveGame() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(stream);
         byte[] recBytes = null;

         // Four ints are written, level, money, reelSpeed and rodLevel, 16 bytes in that order;
         // loadGame reads them back in the same order.
         RecordStore store = RecordStore.openRecordStore("FNCSG6", true);

         try {
            dataStream.writeInt(level);
            dataStream.writeInt(money);
            dataStream.writeInt(reelSpeed);
            dataStream.writeInt(rodLevel);
            recBytes = stream.toByteArray();
            dataStream.close();
            stream.close();
            dataStream = null;
            stream = null;
            System.gc();
         } catch (IOException ioExc) {
         }

         if (recBytes != null) {
            // A new store gets one added record, which has ID 1; later saves overwrite that
            // record.
            if (store.getNumRecords() <= 0) {
               store.addRecord(recBytes, 0, recBytes.length);
            } else {
               store.setRecord(1, recBytes, 0, recBytes.length);
            }
         }

         store.closeRecordStore();
         recBytes = null;
         store = null;
         System.gc();
      } catch (RecordStoreException rsExc) {
      }
   }

   /** Loads saved game data from the RMS record store. */
   private void loadGame() {
      try {
         // Opened with create, so a missing store is made empty; any read failure leaves the
         // fields as they were.
         RecordStore store = RecordStore.openRecordStore("FNCSG6", true);

         try {
            byte[] recBytes = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(recBytes);
            DataInputStream dataStream = new DataInputStream(stream);
            level = dataStream.readInt();
            money = dataStream.readInt();
            reelSpeed = dataStream.readInt();
            rodLevel = dataStream.readInt();
            stream.close();
            dataStream.close();
            stream = null;
            dataStream = null;
            recBytes = null;
            System.gc();
         } catch (IOException e) {
         }

         store.closeRecordStore();
         store = null;
      } catch (RecordStoreException e) {
      }
   }

   /** Writes sound and vibration preferences to the RMS record store. */
   private void saveSettings() {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(stream);
         byte[] recBytes = null;

         RecordStore store = RecordStore.openRecordStore("FNCP6", true);

         try {
            dataStream.writeBoolean(soundOn);
            dataStream.writeBoolean(vibraOn);

            recBytes = stream.toByteArray();
            dataStream.close();
            stream.close();
            dataStream = null;
            stream = null;
            System.gc();
         } catch (IOException ioExc) {
         }

         if (recBytes != null) {
            if (store.getNumRecords() <= 0) {
               store.addRecord(recBytes, 0, recBytes.length);
            } else {
               store.setRecord(1, recBytes, 0, recBytes.length);
            }
         }

         store.closeRecordStore();
         recBytes = null;
         store = null;
         System.gc();
      } catch (RecordStoreException rsExc) {
      }
   }

   /** Reads sound and vibration preferences from the RMS record store. */
   private void loadSettings() {
      try {
         // An empty store is filled with defaults that depend on the support flags, and the method
         // returns without reading.
         RecordStore record = RecordStore.openRecordStore("FNCP6", true);
         if (record.getNumRecords() <= 0) {
            // Enable sound by default only if the melodies are supported
            if (soundSupported) {
               soundOn = true;
            } else {
               soundOn = false;
            }

            if (vibraSupported) {
               vibraOn = true;
            } else {
               vibraOn = false;
            }

            // saveSettings opens the same store again while it is still open here, then the store
            // is closed once the defaults are written.
            saveSettings();
            record.closeRecordStore();
            return;
         }

         try {
            byte[] recBytes = record.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(recBytes);
            DataInputStream dataStream = new DataInputStream(stream);
            soundOn = dataStream.readBoolean();
            vibraOn = dataStream.readBoolean();
            stream.close();
            dataStream.close();
            stream = null;
            dataStream = null;
            recBytes = null;
            System.gc();
         } catch (IOException ioExc) {
         }

         record.closeRecordStore();
         record = null;
      } catch (RecordStoreException rsExc) {
      }
   }

   /** Draws the splash/title screen image centered on the display. */
   private void drawCenteredImage(Graphics g) {
      if (images[0] != null) {
         // The subtraction binds tighter than the shift, so a 120 px wide image is placed at (176
         // - 120) / 2 = 28.
         int x = 176 - images[0].getWidth() >> 1; // Center horizontally
         int y = 208 - images[0].getHeight() >> 1; // Center vertically
         g.drawImage(images[0], x, y, 20);
      }
   }

   private Image loadImage(String filename) {
      Image image = null;
      // Two streams are opened over the pack: one reads the name list and then the image data, the
      // other is used only to reach the offset and size that follow a name. The pack begins with
      // an int giving the length of the name list.
      InputStream imagesIS = filename.getClass().getResourceAsStream("/res/data.pak");
      DataInputStream headerStream = new DataInputStream(imagesIS);
      InputStream resIS = filename.getClass().getResourceAsStream("/res/data.pak");
      DataInputStream dataStream = new DataInputStream(resIS);
      String filesList = "";

      try {
         // Read file list into a string
         int list_val = headerStream.readInt();
         byte[] list_b = new byte[list_val];
         headerStream.read(list_b, 0, list_val);
         filesList = new String(list_b);
         list_val = 0;
         list_b = null;
         // Find the file name in the list
         int filename_pos = filesList.indexOf(filename);
         filesList = null;
         // If image was found, read the fragment in
         if (filename_pos != -1) {
            // Skip the list length and the name to reach the entry's offset and size
            dataStream.skip(filename_pos + (filename.length() + 4));
            // Data index (position)
            int img_pos = dataStream.readInt();
            // The second stream skips the 4-byte length int and the text before and including the
            // name, landing on two ints: offset and size. The first stream already stands after
            // the list, so the offset counts from the end of the list.
            int img_size = dataStream.readInt();
            // Skip to the beginning of the image in the data stream
            headerStream.skip(img_pos);
            // Load image
            byte[] im_b = new byte[img_size];
            headerStream.read(im_b, 0, img_size);
            // create image
            image = Image.createImage(im_b, 0, img_size);
            // The raw bytes are decoded as an image; on any failure the method returns null.
            im_b = null;
         }

      } catch (Exception ex) {
         // A failure at any point leaves image null; the streams are still closed below.
         filesList = null;
      }

      // Close streams
      try {
         headerStream.close();
         headerStream = null;
         dataStream.close();
         dataStream = null;
      } catch (Exception ex) {
      }

      System.gc();
      return image;
   }

   /**
    * Plays a sound effect. Stops all active sounds before playing the
    * new sound.
    *
    * @param no sound index (soundMenu, soundHook, soundFail)
    */
   private void playSound(int no) {
      // Stopping every sound first means at most one melody plays at a time, even when sound is
      // off.
      stopAllSounds();
      if (soundOn && soundSupported) {
         if (sounds == null) {
            return;
         }
         sounds[no].play(0);
      }
   }

   private void stopSound(int no) {
      if (sounds != null && soundSupported) {
         // Called for each index by stopAllSounds; the flag check keeps it from touching the array
         // on devices without sound.
         sounds[no].stop();
      } else {
         return;
      }
   }

   /** Stops all active sounds. */
   private void stopAllSounds() {
      if (sounds != null && soundSupported) {
         for (int s = 0; s < sounds.length; s++) {
            stopSound(s);
         }
      } else {
         return;
      }
   }

   /**
    * Triggers device vibration. Does nothing if vibration is disabled
    * or not supported.
    *
    * @param intensity 0-100 intensity level
    * @param duration vibration duration in ms
    */
   private void vibrate(int intensity, int duration) {
      // Both the user setting and the support probe must allow it; a failure at play time is
      // ignored.
      if (vibraOn && vibraSupported) {
         try {
            DeviceControl.startVibra(intensity, duration);
         } catch (IllegalStateException exc) {
         }
      }
   }

   public void hideNotify() {
      // When the app is hidden during any round screen, play pauses; the sound flags are
      // unaffected.
      if (screenState == State.GAME) {
         enterPause();
      }
   }

   public void showNotify() {}

   public void commandAction(Command command, Displayable displayable) {}

   // Tone data for the three sound effects
   private byte[] melodyA = new byte[]{2, 74, 58, 64, 4, 0, -121, 24, -125, 76, 48, -61, 76, 42, -62, 12, 42, -61, 12,
         52, -61, -116, 52, -61, -116, 73, 22, 16, 97, 22, 16, 66, 13, 48, -61, 13, 48, -85, 8, 48, -85, 12, 48, -45, 9,
         -80, -61, 11, -80, -61, 10, -112, -45, 12, 48, -45, 10, -80, -125, 10, -80, -61, 13, 48, -29, 13, 48, -29, 18,
         69, -120, 42, 67, 76, 48, -61, 76, 42, -62, 12, 42, -61, 12, 52, -60, -109, 97, 22, 32, -29, 13, 49, 36, 88,
         -125, -116, 52, -62, -84, 0};
   /**
    * Passed to the second Sound built in loadAssets, stored at index soundHook.
    */
   private byte[] melodyB = new byte[]{2, 74, 58, 64, 4, 0, -1, 26, 86, 4, 32, 97, -90, -96, 98, 5, 96, 64, -123, 96,
         66, 6, 26, 106, 6, 32, 85, -124, 8, 78, 4, 32, 77, -91, 96, 78, 4, 88, 64, -120, 57, 2, 16, 56, -44, -111, -126,
         14, 64, -45, 8, 17, 37, 96, 66, 6, 26, 106, 6, 32, 86, 4, 8, 86, 4, 32, 97, -90, -96, 98, 5, 88, 64, -124, -32,
         66, 4, -38, 86, 4, -32, 69, -124, 8, -125, -112, 33, 3, -115, 73, 24, 32, -28, 13, 48, -127, 20, 86, 4, 32, 97,
         -90, -96, 98, 5, 96, 64, -123, 96, 66, 6, 26, 106, 6, 32, 85, -124, 8, 78, 4, 32, 77, -91, 96, 78, 4, 88, 64,
         -119, 57, 2, 16, 56, -43, 17, -126, 78, 64, -45, 8, 17, 69, 96, 66, 6, 26, 106, 6, 32, 86, 4, 8, 86, 4, 32, 97,
         -90, -96, 98, 5, 88, 64, -124, -32, 66, 4, -38, 86, 4, -32, 69, -124, 8, -109, -112, 33, 3, -115, 81, 24, 36,
         -28, 13, 48, 0};
   /**
    * Passed to the third Sound built in loadAssets, stored at index soundFail.
    */
   private byte[] melodyC = new byte[]{2, 74, 58, 64, 4, 0, 69, 28, -126, -52, 46, -62, -84, 44, -62, -52, 46, -62,
         -84, 44, -62, -52, 46, -62, -84, 44, -62, -52, 46, -62, -84, 44, -62, -52, 46, -62, -84, 44, -62, -52, 46, -62,
         -84, 44, -62, -52, 46, -62, -84, 44, -62, -52, 46, -62, -84, 44, -62, -52, 46, -62, -84, 44, -64, 0};

   // Top-level screen states
   private interface State {
      /**
       * Only painted; the game thread never ticks it, since loading runs inside the code that
       * switched to it.
       */
      public static final int LOADING = 0; // Loading bar
      public static final int SPLASH = 1; // Splash screen
      public static final int MENU = 2; // Main menu
      /**
       * subState 0 is the briefing, 1 active fishing, 2 the time-up results and 3 the cleared
       * results.
       */
      public static final int GAME = 3; // Briefing, fishing and round results
      public static final int PAUSED = 4; // Pause menu
      public static final int SHOP = 5; // Shop
   }
}
