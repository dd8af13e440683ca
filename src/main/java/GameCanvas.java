/*
 * Drives a MIDP adventure game from one thread that, every 50 ms, steps a loading state machine,
 * handles the last stored key, counts inactivity and decides when paint() runs. Keys are mapped
 * per phone layout to menu actions and dispatched by gameState to ChoiceScreen menus or, in play,
 * to OptionMenu, whose picks call script procedures named from a verb and the scene id. The script
 * VM calls back through runScriptCommand to fill the world, load images and change scenes. Texts
 * come from an offset index into a newline-separated file and are drawn with two bitmap fonts.
 * Script variables, scene and sound flag are saved to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
    implements Runnable {
    // Global game state (menu, scene, etc.)
    public int gameState = 0; // 0:init, 1:game, 2:options, 3:menu, 4:exit, 5:save, 6:sound, 7:help, 8:about, 9:confirm, 10:splash, 11:title, 12:ending, 13:script running
    /**
     * The run loop thread is started at the end of the constructor; its loop has no exit
     * condition, and exceptions are caught inside each pass.
     */
    private static Thread gameThread;

    private int chosenItem; // Item picked by the last Use or Inv action
    /**
     * Also written to and restored from the save data, and used as the suffix of every scene
     * procedure name: scene 3 gives Init3, Look3, Take3 and so on.
     */
    private int sceneId = 0; // Current scene id for scripting/Goto/Talk/etc

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Fixed panel size of 209 by 94, handed to the OptionMenu constructor in loading phase 3
     * together with the screen size.
     */
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Also copied into saveMenu.selectedIndex, so it decides which of the save menu's two entries
     * starts highlighted.
     */
    private static int hasSave; // 1 if save slot has data
    /**
     * Raw script argument of the last overlay command 17; the image itself lives at cache index
     * overlaySlot + 15, and 0 is treated as no overlay to release.
     */
    private static int overlaySlot; // Overlay image slot currently loaded
    /**
     * Colour paint() uses for the full-screen clear when needsClear is set: white while starting
     * up, black once play or the save menu begins.
     */
    private static int fillColor;

    private static boolean iconMode = true; // Shows the verbs as icons on the play screen
    private static boolean loading = false; // Loading flag (used by splash routines)
    private static boolean needsClear; // When true => we clear the whole screen next paint
    private static int frameCounter; // Incremented by paint(), reset on key press
    public static boolean needsRepaint; // Request to repaint (consumed by paint())
    public static OptionMenu world; // Game world/menu object (OptionMenu)

    private int choiceCount = 0; // Current number of recorded choices for ChoiceRandomText
    private static int[] choiceTextIds = new int[10]; // Up to 10 text IDs used by random-choice helper
    private static ScriptVm script; // Script VM instance running game logic
    private static AdvMain midlet; // Main MIDlet instance used for Display operations

    public boolean ready = false;
    private static MidiPlayer musicPlayer; // MIDI player instance
    private static boolean soundEnabled; // Audio on/off

    /**
     * Shared by the splash timing in advanceLoading and the 300 ms rotation step in
     * drawAnimatedIcon, so both reset it when they act.
     */
    private static long lastTick; // Timestamp for splash and icon timing
    /**
     * Runs from 0 to 5; each advanceLoading call performs one step, and 5 makes it return at once.
     */
    private static int phase = 0; // Loader phase state machine
    private static int frameTimer = 0; // Ticks counter
    // Focus/inactivity incremented by run loop
    private static int idleCounter = 0;
    /**
     * Set to 200 in the constructor; at 50 ms of sleep per pass that is at least ten seconds
     * between forced repaints when nothing sets needsRepaint.
     */
    private static int frameLimit; // Ticks until repaint (set at startup)
    // Run-loop ticks tolerated before pauseSession()
    private static int idleLimit;
    // When true, inactivity timer is active
    private static boolean idleActive = false;
    // Internal codes for the soft keys
    private static int leftSoftKey = 90;
    /**
     * keyPressed remaps the device soft keys -6 and -7 to these codes, so every later key test
     * compares against 90 and 91.
     */
    private static int rightSoftKey = 91;
    /**
     * Guards initImageCache so the cache array is allocated only once per run, even when the
     * script is reset and GlobalInit runs again.
     */
    private static boolean imagesAllocated;
    /**
     * Written by keyPressed on the UI thread and read by run(); only the most recent key before
     * the next loop pass is handled.
     */
    private boolean keyPending = false; // When true, run loop handles key input
    private int pendingKey; // Key stored for later handling
    // Animation frame for the small animated icon (0..3)
    private static int animFrame;
    public int iconState; // State of animated icon (1=running, 2=hidden)
    public int savedState;
    // Splash image currently shown
    private int currentImage;
    // Ensure splash is drawn once per show
    private boolean splashDrawn = false;
    private int backgroundColor = 0; // Splash background color
    // Title screen background color
    private int titleColor = 0;
    // Cache index of the scene image (kept so it can be unloaded later)
    private int sceneImage;
    private boolean suppressText = false; // Suppresses title/text updates while a scene reloads

    // Cached script texts and their ids
    private static String cachedPromptText;
    private static String cachedSlotText;
    private static String cachedItemText;
    private static String cachedTalkText;
    private static String cachedUseText;
    /**
     * Ids paired with the cached texts above; a text is read again only when its command arrives
     * with a different id or restartScene has cleared the cache.
     */
    private static int cachedPromptId;
    private static int cachedSlotId;
    private static int cachedItemId;
    private static int cachedTalkId;
    private static int cachedUseId;

    /**
     * Menu screens are built on demand by the build methods; clearMenus drops all of them except
     * soundMenu, which is created once and then refreshed.
     */
    private static ChoiceScreen yesNoMenu;
    private static ChoiceScreen exitMenu;
    private static ChoiceScreen endingPage;
    private static ChoiceScreen helpPage;
    private static ChoiceScreen aboutPage;
    private static ChoiceScreen mainMenu;
    private static ChoiceScreen optionsMenu;
    private static ChoiceScreen saveMenu;
    private static ChoiceScreen soundMenu;
    /**
     * Decides where Back leaves the sound menu and whether toggling sound starts or stops the
     * music at once.
     */
    private static boolean soundFromMainMenu;
    /**
     * True when help was opened from the in-game options, so Back returns to the options menu
     * instead of the main menu.
     */
    private static boolean helpFromGame = false;

    // Character tables mapping character codes to font image rows (two fonts)
    private static int[][] normalGlyphCodes = {
        {33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64},
        {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96},
        {97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126},
    };
    /**
     * Row 0 holds the row count and the line height in pixels; rows 1 to 3 hold advance widths
     * matching the code rows of normalGlyphCodes glyph by glyph.
     */
    private static final char[][] normalGlyphWidths = {
        {3, 18},
        {5, 5, 12, 9, 13, 12, 3, 5, 5, 7, 12, 4, 5, 4, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 12, 12, 12, 7, 14},
        {9, 10, 10, 11, 9, 8, 11, 10, 3, 3, 9, 7, 12, 10, 11, 9, 11, 10, 9, 9, 10, 9, 13, 9, 9, 10, 5, 5, 5, 12, 7, 7},
        {8, 9, 8, 9, 9, 4, 9, 9, 3, 3, 8, 3, 13, 9, 9, 9, 9, 5, 8, 5, 9, 7, 11, 7, 7, 8, 9, 5, 9, 12},
    };
    /**
     * Same layout as normalGlyphCodes, except the first row lists 34 before 33; initFontTables
     * then overrides the metrics of code 34.
     */
    private static int[][] wideGlyphCodes = {
        {34, 33, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64},
        {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96},
        {97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126},
    };
    /**
     * Row 0 gives three rows and a 13-pixel line height; the remaining rows are the wide font's
     * advances per glyph.
     */
    private static final char[][] wideGlyphWidths = {
        {3, 13},
        {6, 3, 9, 7, 10, 10, 3, 4, 4, 6, 9, 4, 4, 4, 4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 9, 9, 9, 6, 12},
        {7, 8, 8, 8, 7, 6, 9, 8, 3, 3, 7, 6, 9, 8, 9, 7, 9, 7, 8, 7, 8, 7, 9, 7, 7, 9, 4, 4, 4, 9, 6, 6},
        {7, 7, 6, 7, 7, 4, 7, 7, 3, 3, 6, 3, 11, 7, 7, 7, 7, 5, 7, 4, 7, 6, 9, 6, 6, 5, 7, 4, 7, 9},
    };
    /**
     * Indexed by character code 0 to 255; codes with no entry, including space and 0, stay null
     * and both measure and draw as nothing.
     */
    private static CharMetrics[] normalGlyphs;
    private static CharMetrics[] wideGlyphs;
    /**
     * Three bytes per text id, big-endian, each giving the byte offset of that text inside the
     * text file.
     */
    private static byte[] indexData;
    // Byte buffer containing text data (loaded for main text file or other resources)
    private static byte[] textData;
    // Name of main text resource file (used to open InputStream)
    private static String textResource;
    // If textData is null we fall back to streaming from this input stream
    private static InputStream resourceStream;
    /**
     * Result of the latest wrapLine call; each call replaces it, and callers receive this same
     * array.
     */
    private static StringBuffer[] wrappedLines;
    /**
     * Record store name; the whole save occupies record 1.
     */
    private static String saveStoreName = "SHERLOCK";
    // Cached bytes of savegame (loaded from RecordStore)
    private static byte[] saveBytes;

    // Runtime platform identity
    private static String platformName;
    // 0=unknown,1=3650 series,2=3660 series,3=7650,4=other
    private static int platformType;
    // Image cache (used by loadImage/drawImageAt)
    private static Image[] imageCache;

    /**
     * Requests garbage collection and yields the thread; called after images, menus or buffers are
     * dropped so their memory can be reclaimed before the next allocation.
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    // Game constructor - called once in MIDlet.
    public GameCanvas(final AdvMain main_object) {
        // Passing false keeps all key events delivered to keyPressed rather than suppressing game
        // keys.
        super(false);
        setFullScreenMode(true);
        try {
            gameState = 0;
            midlet = main_object;
            Display.getDisplay(midlet).setCurrent(this);

            // The measured canvas size is replaced below by a fixed 352 by 416 layout, which every
            // drawing routine and menu then uses.
            screenWidth = getWidth();
            screenHeight = getHeight();
            idleActive = false;
            // Resource loading & image allocation at start
            imagesAllocated = false;
            loading = true;
            idleCounter = 0;
            gameState = 0;
            // 200 run-loop passes between forced repaints, and the inactivity pause fires after
            // more than 5 passes.
            frameLimit = 4 * 50;
            idleLimit = 5;
            try {
                platformName = System.getProperty("microedition.platform");
            } catch (Exception e) {
            }
            // Detect platform to configure key layout
            platformType = detectPhoneModel();
            screenWidth = 352;
            screenHeight = 416;
            ready = true;
            panelWidth = 209;
            panelHeight = 94;
            // Glyph metrics must exist before any text is measured or drawn, including the splash
            // text.
            initFontTables();

            // Gives OptionMenu a static reference to this canvas before the world is created in
            // loading phase 3.
            OptionMenu.renderer = this;
            // Load initial text resources (Text resources) before showing main menu
            loadResources("/Data/Text.dat", "/Data/Text.idx", ready);

            // State 10 makes paint draw splash screens; the thread started next drives the loading
            // phases.
            gameState = 10;
            backgroundColor = 0x00FFFFFF;
            fillColor = 0x00FFFFFF;

            (gameThread = new Thread(this)).start();
        } catch (Exception e) {
            // On failure the stack trace is printed, AdvMain.exit is called, the image cache is
            // dropped and an error form shows the exception and memory figures.
            e.printStackTrace();
            AdvMain.exit();
            imageCache = null;
            collectGarbage();
            showErrorForm(e, "StartGame failed");
        }
    }

    /**
     * Performs one loading step per run-loop pass so paint can show each splash between steps;
     * every step sets needsRepaint and advances phase. An exception ends the step silently and
     * leaves phase unchanged, so the same step is retried on the next pass.
     */
    private void advanceLoading() {
        // Phase 5 = running
        if (phase == 5) {
            return;
        }
        try {
            // Phase 0: clear and prepare
            if (phase == 0) {
                // The first pass only requests a paint; currentImage is still 0 and loading is
                // true, so drawSplashScreen shows text 34 before the script load takes the thread.
                splashDrawn = false;
                needsRepaint = true;
                phase = 1;
                return;
            }

            // Phase 1: load script and start splash sequence
            if (phase == 1) {
                // GlobalInit has to issue script command 11 here, because loadImage writes into
                // imageCache and the next lines read it; without the cache these lines throw and
                // the phase is retried, reloading the script.
                loadScript();
                lastTick = System.currentTimeMillis();
                // Splash images 8, 9 and 10 follow one another; a missing one falls back to index
                // 0, which drawSplashScreen replaces with text 34 while loading.
                currentImage = 8;
                loadImage(currentImage);
                if (imageCache[currentImage] == null) {
                    currentImage = 0;
                }
                splashDrawn = false;
                needsRepaint = true;
                phase = 2;
                return;
            }

            // Phase 2: load game state, wait and continue splash sequence
            if (phase == 2) {
                // Texts 5, 6 and 32 are stored in OptionMenu's static fields before the world is
                // constructed in phase 3.
                OptionMenu.leftLabel = readText(5);
                OptionMenu.rightLabel = readText(6);
                OptionMenu.emptyMessage = readText(32);

                // Try to load saved game (returns true when a save is available);
                // without a save, sound starts enabled
                if (!loadGame(true)) {
                    soundEnabled = true;
                    hasSave = 0;
                } else {
                    // A save was read: script memory, sceneId and soundEnabled now hold the saved
                    // values.
                    hasSave = 1;
                }

                // Pre-load images 0 and 1
                loadImage(0);
                // Images 0 and 1 are the font sheets for font 0 and the wide font used by
                // drawTextAligned; the code here never unloads them.
                loadImage(1);

                // Wait for splash display time
                while (lastTick + 2800L > System.currentTimeMillis()) {
                }

                // The loop above spins until 2800 ms have passed since phase 1 set lastTick,
                // keeping the first splash on screen; the new timestamp then times the second
                // splash.
                lastTick = System.currentTimeMillis();
                currentImage = 9;
                loadImage(currentImage);
                if (imageCache[currentImage] == null) {
                    currentImage = 0;
                }
                splashDrawn = false;
                backgroundColor = 0x00FFFFFF;
                needsRepaint = true;

                // Image 8 is dropped only after image 9 has been loaded and queued for painting.
                unloadImage(8);
                phase = 3;
                return;
            }

            // Phase 3: show second splash and then create the world view
            if (phase == 3) {
                // Spins out the rest of the second splash's 2800 ms before moving on.
                while (lastTick + 2800L > System.currentTimeMillis()) {
                }

                lastTick = System.currentTimeMillis();
                currentImage = 10;
                loadImage(currentImage);
                if (imageCache[currentImage] == null) {
                    currentImage = 0;
                }
                splashDrawn = false;
                needsRepaint = true;

                unloadImage(9);
                // The single world instance is created here with the fixed screen and panel sizes
                // and the icon-mode flag; gameplay and pauseSession both use it.
                world = new OptionMenu(screenWidth, screenHeight, panelWidth, panelHeight, iconMode);

                phase = 4;
                return;
            }

            // Phase 4: prepare menu imagery and resume music, finalize
            if (phase == 4) {
                // Pre-load menu assets
                loadImage(2);
                loadImage(3);
                loadImage(4);
                loadImage(5);
                loadImage(6);
                loadImage(7);

                // Hand off images to world
                world.addImage(imageCache[2]);
                // Hands over the cache images in the sequence 2, 3, 4, 6, 5, 7, with 6 before 5;
                // the world receives them in call order.
                world.addImage(imageCache[3]);
                world.addImage(imageCache[4]);
                world.addImage(imageCache[6]);
                world.addImage(imageCache[5]);
                world.addImage(imageCache[7]);

                // Final sequence loads
                loadImage(12);
                // Image 12, drawn by drawTitleScreen, loads before the third wait so the title can
                // appear once the splash time ends; 14 is the rotating icon drawn in state 13.
                while (lastTick + 2800L > System.currentTimeMillis()) {
                }
                loadImage(13);
                loadImage(14);

                // Clear menus and set state to title (state 11)
                clearMenus();
                // With loading false, drawSplashScreen draws low indices as images again; state 11
                // then waits for any key before showing the main menu.
                loading = false;
                gameState = 11;
                splashDrawn = true;
                needsRepaint = true;

                unloadImage(10);
                keyPending = false;
                // resumeMusic plays only when soundEnabled is set, which a missing save forces on
                // in phase 2, and only after script command 13 has created the player.
                resumeMusic();
                // The inactivity pause stays off until the next hide or show notification arms it.
                idleActive = false;
                idleCounter = 0;
                phase = 5;
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loops forever on its own thread: one loading step, at most one stored key, the inactivity
     * count, then a repaint when requested or when frameTimer passes frameLimit, a 50 ms sleep and
     * serviceRepaints. An exception in a pass shows the error form and the loop continues.
     */
    public final void run() {
        while (true) {
            try {
                advanceLoading();
                try {
                    // Keys are handled on this thread; keyPressed only stores the code, so menu
                    // changes and script calls run here rather than in the event callback.
                    if (keyPending) {
                        handleStateInput(pendingKey);
                        keyPending = false;
                    }
                } catch (Exception e) {
                }
                if (idleActive) {
                    idleCounter++;
                    // With idleLimit 5 the pause fires on the sixth pass after a notification,
                    // roughly 300 ms later.
                    if (idleCounter > idleLimit) {
                        pauseSession();
                    }
                }
                if (needsRepaint) {
                    // Pushing frameTimer past the limit makes the check below fire in this same
                    // pass.
                    frameTimer = frameLimit + 1; // force paint
                }
                frameTimer++;

                if (frameTimer > frameLimit) {
                    frameTimer = 0;
                    needsRepaint = true; // set flag for paint()
                    repaint(); // schedule a paint() call
                }

                // 50 ms sleep (thread yields a bit to avoid starving UI)
                sleepMs(50);
                // Blocks until the requested paint has been done before the next pass starts.
                serviceRepaints();
            } catch (Exception e) {
                showErrorForm(e, "RUN Failed");
            }
        }
    }

    // Called by GameCanvas by user pressing a key
    protected final void keyPressed(final int keyCode) {
        final int key;
        // Soft keys arrive as -6 (left) and -7 (right) and are remapped to leftSoftKey 90 and
        // rightSoftKey 91; all other codes pass through unchanged.
        if (keyCode == -7) {
            key = rightSoftKey;
        } else if (keyCode == -6) {
            key = leftSoftKey;
        } else {
            key = keyCode;
        }
        // Only the latest key is kept; run() consumes it on its next pass and clears keyPending.
        pendingKey = key;
        keyPending = true;
        frameCounter = 0;
    }

    protected final void keyReleased(final int k) {
        // Not used for now
    }

    protected final void keyRepeated(final int k) {
        // Not used for now
    }

    // ----- Platform-specific key helpers (numeric and game actions) -----
    private boolean isLeftKey(final int k) {
        // Soft keys and code 0 never count as a direction on any layout.
        if (k == rightSoftKey || k == leftSoftKey || k == 0) {
            return false;
        }

        // Layout 2 accepts only keypad digits, layout 1 only the joystick game action, layouts 0
        // and 3 either, and layout 4 the game action plus a shifted digit: 2 for left, 7 for
        // right, 3 for up and 4 for down.
        if (platformType == 2) {
            return k == Canvas.KEY_NUM4;
        }
        if (platformType == 1) {
            return getGameAction(k) == Canvas.LEFT;
        }
        if (platformType == 0 || platformType == 3) {
            return getGameAction(k) == Canvas.LEFT || k == Canvas.KEY_NUM4;
        }
        if (platformType == 4) {
            return getGameAction(k) == Canvas.LEFT || k == Canvas.KEY_NUM2;
        }
        return false;
    }

    /**
     * Mirrors isLeftKey for RIGHT, using digit 6, or digit 7 on layout 4.
     */
    private boolean isRightKey(final int k) {
        if (k == rightSoftKey || k == leftSoftKey || k == 0) {
            return false;
        }

        if (platformType == 2) {
            return k == Canvas.KEY_NUM6;
        }
        if (platformType == 1) {
            return getGameAction(k) == Canvas.RIGHT;
        }
        if (platformType == 0 || platformType == 3) {
            return getGameAction(k) == Canvas.RIGHT || k == Canvas.KEY_NUM6;
        }
        if (platformType == 4) {
            return getGameAction(k) == Canvas.RIGHT || k == Canvas.KEY_NUM7;
        }
        return false;
    }

    /**
     * Mirrors isLeftKey for UP, using digit 2, or digit 3 on layout 4.
     */
    private boolean isUpKey(final int k) {
        if (k == rightSoftKey || k == leftSoftKey || k == 0) {
            return false;
        }

        if (platformType == 2) {
            return k == Canvas.KEY_NUM2;
        }
        if (platformType == 1) {
            return getGameAction(k) == Canvas.UP;
        }
        if (platformType == 0 || platformType == 3) {
            return getGameAction(k) == Canvas.UP || k == Canvas.KEY_NUM2;
        }
        if (platformType == 4) {
            return getGameAction(k) == Canvas.UP || k == Canvas.KEY_NUM3;
        }
        return false;
    }

    /**
     * Mirrors isLeftKey for DOWN, using digit 8, or digit 4 on layout 4.
     */
    private boolean isDownKey(final int k) {
        if (k == rightSoftKey || k == leftSoftKey || k == 0) {
            return false;
        }

        if (platformType == 2) {
            return k == Canvas.KEY_NUM8;
        }
        if (platformType == 1) {
            return getGameAction(k) == Canvas.DOWN;
        }
        if (platformType == 0 || platformType == 3) {
            return getGameAction(k) == Canvas.DOWN || k == Canvas.KEY_NUM8;
        }
        if (platformType == 4) {
            return getGameAction(k) == Canvas.DOWN || k == Canvas.KEY_NUM4;
        }
        return false;
    }

    /**
     * Fire also accepts the left soft key on layouts 0 to 3 and digit 5 on layouts 1, 2 and 4;
     * unlike the direction tests it does not exclude soft keys or code 0.
     */
    private boolean isFireKey(final int k) {
        if (platformType == 2) {
            // && binds tighter than ||, so the pound-key exclusion applies only to the FIRE
            // game-action test.
            return getGameAction(k) == Canvas.FIRE && k != Canvas.KEY_POUND || k == Canvas.KEY_NUM5 || k == leftSoftKey;
        }
        if (platformType == 1) {
            return getGameAction(k) == Canvas.FIRE || k == leftSoftKey || k == Canvas.KEY_NUM5;
        }
        if (platformType == 0 || platformType == 3) {
            return getGameAction(k) == Canvas.FIRE || k == leftSoftKey;
        }
        if (platformType == 4) {
            return getGameAction(k) == Canvas.FIRE || k == Canvas.KEY_NUM5;
        }
        return false;
    }

    /**
     * The right soft key and digit 0 both map to action 6, which gameplay treats as opening the
     * options menu.
     */
    private static boolean isSoftKey(final int k) {
        return k == rightSoftKey || k == Canvas.KEY_NUM0;
    }

    // ----- Image cache helpers -----
    private static void initImageCache(final int nText) {
        // Room for the 15 fixed images, the script's images and one spare slot
        if (!imagesAllocated) {
            // Slots 0 to 14 hold fixed images, script image n lives at 15 + n, and one slot is
            // spare; nText 20 gives 36 slots, with script images at 15 to 34. Later calls are
            // ignored, so the first count wins.
            imageCache = new Image[nText + 15 + 1];
            imagesAllocated = true;
        }
    }

    /**
     * Image 11 is the shared menu background; it is loaded lazily because entering play and the
     * options Back path unload it.
     */
    private Image getMenuBackground() {
        // Loads image 11 on first use
        if (imageCache[11] == null) {
            loadImage(11);
        }
        return imageCache[11];
    }

    // Map key code to a menu action index (0..6)
    private int mapKeyToAction(final int k) {
        // Tests run in this order, so a key matching several gets the first: 6 soft, 1 up, 2 down,
        // 3 left, 4 right, 0 fire, and -1 when none match.
        if (isSoftKey(k)) {
            return 6;
        }
        if (isUpKey(k)) {
            return 1;
        }
        if (isDownKey(k)) {
            return 2;
        }
        if (isLeftKey(k)) {
            return 3;
        }
        if (isRightKey(k)) {
            return 4;
        }
        if (isFireKey(k)) {
            return 0;
        }
        return -1;
    }

    // Dispatch input to the current state handler
    private void handleStateInput(final int keyCode) {
        // Any state change a handler makes is painted because needsRepaint is set after the
        // switch.
        switch (gameState) {
            case 1: // main gameplay
                handleGameplayInput(keyCode);
                break;
            case 2: // options menu
                handleOptionsInput(keyCode);
                break;
            case 3: // main menu
                handleMainMenuInput(keyCode);
                break;
            case 4: // exit confirmation
                handleExitInput(keyCode);
                break;
            case 5: // save menu
                handleSaveMenuInput(keyCode);
                break;
            case 6: // sound settings
                handleSoundInput(keyCode);
                break;
            case 7: // text page
                handleHelpInput(keyCode);
                break;
            case 8: // second text page
                handleAboutInput(keyCode);
                break;
            case 9: // yes/no / confirm
                handleYesNoInput(keyCode);
                break;
            case 10: // splash, no input
                break;
            case 11: // startScreen
                // Any key, mapped or not, leaves the title screen for the main menu.
                showMainMenu();
                break;
            case 12: // ending page
                handleEndingInput(keyCode);
                break;
            default:
                break;
        }
        needsRepaint = true;
    }

    // Requests an immediate repaint
    public final void requestRepaint() {
        // Besides setting the flag, it paints right away through serviceRepaints, so script
        // commands and menu handlers can show progress in the middle of their work.
        try {
            needsRepaint = true;
            repaint();
            serviceRepaints();
        } catch (Exception e) {
        }
    }

    /**
     * Switches to play: frees the menu background, queues a black full-screen clear, blanks the
     * text and scene image and sets the title to text 34 before state 1 is painted. Callers then
     * load the script and restart a scene.
     */
    private void enterGameplay() {
        unloadImage(11);
        fillColor = 0x00000000;
        needsClear = true;
        OptionMenu.textLines = null;
        world.title = readText(34);
        world.setSceneImage(null);
        world.clearBar = true;
        world.dirtyFooter = true;
        gameState = 1;
        world.requestFullRedraw();
        needsRepaint = true;
    }

    // Main paint() routine called by the system.
    public final void paint(final Graphics g) {
        try {
            // The full clear runs even when no state repaint was requested, and before the state
            // drawing so that drawing lands on top of it.
            if (needsClear) {
                g.setColor(fillColor);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                needsClear = false;
            }

            // Nothing is drawn for the current state unless a repaint was requested; a
            // system-triggered paint without the flag leaves the screen as it is.
            if (needsRepaint) {
                g.setClip(0, 0, screenWidth, screenHeight);
                switch (gameState) {
                    case 1:
                        drawGameplay(g);
                        break;
                    case 2:
                        drawOptionsMenu(g);
                        break;
                    case 3:
                        drawMainMenu(g);
                        break;
                    case 4:
                        drawExitMenu(g);
                        break;
                    case 5:
                        drawSaveMenu(g);
                        break;
                    case 6:
                        drawSoundMenu(g);
                        break;
                    case 7:
                        drawHelpPage(g);
                        break;
                    case 8:
                        drawAboutPage(g);
                        break;
                    case 9:
                        drawYesNoMenu(g);
                        break;
                    case 10:
                        drawSplashScreen(g);
                        break;
                    case 11:
                        drawTitleScreen(g);
                        break;
                    case 12:
                        drawEnding(g);
                        break;
                    case 13:
                        drawAnimatedIcon(g);
                        break;
                    default:
                        break;
                }
                needsRepaint = false;
            }

            frameCounter++;
        } catch (Exception e) {
        }
    }

    /**
     * In iconState 1 the icon turns a quarter step at most every 300 ms, each step first clearing
     * its band through world.fillBand; iconState 2 clears a wider band to erase it.
     */
    private void drawAnimatedIcon(final Graphics g) {
        try {
            if (imageCache[14] == null) {
                return;
            }

            // Centred horizontally, 4 pixels above the bottom edge; a 32 by 32 icon on the 352 by
            // 416 screen lands at x 159, y 380.
            final int startX = (screenWidth - getImageWidth(14) - 1) / 2;
            int startY = screenHeight - getImageHeight(14) - 2;
            startY -= 2;
            final int w = imageCache[14].getWidth();
            final int h = imageCache[14].getHeight();

            switch (iconState) {
                case 1: // animated icon
                    if (System.currentTimeMillis() > lastTick + 300L) {
                        lastTick = System.currentTimeMillis();
                        // animFrame values 0 to 3 select no rotation, 90, 180 and 270 degrees.
                        final int[] table = new int[] {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
                        world.fillBand(g, startX - 2, w + 4, h + 5);
                        g.drawRegion(imageCache[14], 0, 0, w, h, table[animFrame], startX, startY, 0);
                        animFrame++;
                        if (animFrame > 3) {
                            animFrame = 0;
                        }
                    }
                    break;
                case 2: // animation finished / hidden
                    world.fillBand(g, startX - 5, w + 10, h + 5);
            }
        } catch (Exception e) {
        }
    }

    // Draw splash image. Called when needsRepaint is set in paint().
    private void drawSplashScreen(final Graphics g) {
        // Each splash is painted once; the loading steps reset splashDrawn whenever they change
        // currentImage.
        if (splashDrawn) {
            return;
        }

        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // While loading, an index below 8 means the fallback image 0, so text 34 is written near
        // the bottom instead of drawing an image.
        if (!(loading && currentImage < 8)) {
            drawImageAt(g, currentImage, (screenWidth - getImageWidth(currentImage)) / 2, (screenHeight - getImageHeight(currentImage)) / 2);
        } else {
            g.setColor(0);
            g.drawString(readText(34), 10, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
        }

        splashDrawn = true;
    }

    /**
     * Draws image 12 centred and text 33 centred in the wide font; baseY uses the normal font's
     * height, 416 - 18 = 398.
     */
    private void drawTitleScreen(final Graphics g) {
        g.setColor(titleColor);
        final int x = screenWidth / 2;
        final int baseY = screenHeight - normalGlyphWidths[0][1];
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawImageAt(g, 12, (screenWidth - getImageWidth(12)) / 2, (screenHeight - getImageHeight(12)) / 2);
        drawTextAligned(g, readText(33), x, baseY, 1, 1);
    }

    // Show main menu (creates menus if missing)
    private void showMainMenu() {
        // The main menu replaces the title, so the title image 12 is freed.
        buildMainMenu(true);
        unloadImage(12);
    }

    // Starts the inactivity countdown
    private void markActive() {
        // Runs on both hide and show notifications; before startup is done and during the splash
        // the inactivity pause is not armed.
        if (gameState == 0) {
            return; // not initialized yet
        }
        if (gameState == 10) {
            return; // splash screen
        }
        idleActive = true;
        idleCounter = 0;
    }

    public final void hideNotify() {
        markActive();
    }

    protected final void showNotify() {
        markActive();
    }

    // Pause the session after the canvas lost or regained focus
    private void pauseSession() {
        try {
            // Only in play or while a script runs does the pause switch to the options menu,
            // hiding the busy icon; in menus the current state is kept.
            if (gameState == 1 || gameState == 13) {
                iconState = 2;
                buildOptionsMenu(true);
            }

            // Every pause stops music and turns sound off, then rewrites the sound menu label to
            // match; the inner catch covers a soundMenu that has not been built yet.
            stopMusic();
            soundEnabled = false;
            try {
                soundMenu.setItemLabel(readText(23) + (soundEnabled ? readText(25) : readText(26)), 1);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        world.invalidate();
        needsRepaint = true;
        idleActive = false;
    }

    /**
     * Dispatches one callback from the script VM by command number and always returns 0; any
     * exception, such as an image index outside the cache, is swallowed so the script carries on.
     * Commands 4, 12 and unknown numbers do nothing.
     */
    public final int runScriptCommand(final int command, final int arg0, final int arg1) {
        try {
            // While a script runs behind the busy icon, each command also forces a paint, which
            // advances the icon animation.
            if (gameState == 13) {
                requestRepaint();
            }

            switch (command) {
                case 0: // add object text (first class)
                    // Repeated commands with the same id reuse the cached text rather than reading
                    // it again.
                    if (cachedPromptId != arg0 || cachedPromptText == null) {
                        cachedPromptId = arg0;
                        cachedPromptText = readText(arg0);
                    }
                    world.addClass(cachedPromptText);
                    break;
                case 1: // add item (with text)
                    if (cachedSlotId != arg1 || cachedSlotText == null) {
                        cachedSlotId = arg1;
                        cachedSlotText = readText(arg1);
                    }
                    world.addItem(arg0, cachedSlotText, arg1);
                    break;
                case 2: // set title
                    // While commands 22 or 24 have set suppressText, title and text updates are
                    // ignored.
                    if (!suppressText) {
                        world.setTitle(readText(arg0));
                    }
                    break;
                case 3: // set info text (overlay text area)
                    if (!suppressText) {
                        world.setText(readText(arg0));
                    }
                    break;
                case 5: // remove item
                    world.removeItem(arg0, arg1);
                    break;
                case 6: // filter item (valid/invalid toggle)
                    world.filterItems(arg0, arg1);
                    break;
                case 7: // set info (two texts)
                    if (cachedItemId != arg1 || cachedItemText == null) {
                        cachedItemId = arg1;
                        cachedItemText = readText(arg1);
                    }
                    world.setInfo(arg0, cachedItemText, arg1);
                    break;
                case 8: // show info overlay
                    world.showInfo();
                    break;
                case 9: // restart scene (Goto function)
                    // Garbage is collected first, then restartScene reruns Init for the new id and
                    // saves.
                    collectGarbage();
                    restartScene(arg0);
                    break;
                case 10: // set scene image (load)
                    // sceneImage starts at 0, so the first scene image has nothing to free; later
                    // ones free the previous image before loading 15 + arg0.
                    if (sceneImage >= 15) {
                        unloadImage(sceneImage);
                    }
                    loadImage(15 + arg0);
                    world.setSceneImage(imageCache[arg0 + 15]);
                    sceneImage = arg0 + 15;
                    break;
                case 11: // allocate image cache count
                    // Only the first allocation takes effect; later sizes are ignored.
                    initImageCache(arg0);
                    break;
                case 13: // start music
                    startMusic();
                    break;
                case 14: // talk seq entry
                    if (cachedTalkId != arg0 || cachedTalkText == null) {
                        cachedTalkId = arg0;
                        cachedTalkText = readText(arg0);
                    }
                    OptionMenu.queueEntry(cachedTalkText, arg0);
                    break;
                case 15: // pending message text
                    if (cachedUseId != arg0 || cachedUseText == null) {
                        cachedUseId = arg0;
                        cachedUseText = readText(arg0);
                    }
                    OptionMenu.setPendingTitle(cachedUseText);
                    break;
                case 16: // flush pending message
                    world.showPending();
                    break;
                case 17: // discard previous overlay + show overlay image
                    // Slot 0 doubles as none, so only overlays loaded with a nonzero argument are
                    // freed before the next one loads.
                    if (overlaySlot != 0) {
                        unloadImage(overlaySlot + 15);
                    }
                    loadImage(15 + arg0);
                    overlaySlot = arg0;
                    world.setOverlayImage(imageCache[arg0 + 15]);
                    break;
                case 18: // set overlay coordinates
                    world.setOverlayOffset(arg0, arg1);
                    break;
                case 19: // hide overlay and clear texts
                    world.hideOverlay();
                    break;
                case 20: // record choice text id for ChoiceRandomText
                    // More than ten recorded ids overflow choiceTextIds; the exception is
                    // swallowed here and that id is dropped.
                    recordChoice(arg0);
                    break;
                case 21: // show random text from recorded choices
                    showRandomText();
                    break;
                case 22: // reload scene but keep text suppressed
                    // Reruns the current scene's Init procedure on a reset world without letting
                    // it change title or text, then re-enables text updates.
                    suppressText = true;
                    world.reset();
                    script.runProcedure("Init" + sceneId);
                    suppressText = false;
                    break;
                case 23: // ending: resets the game and shows its page
                    showEnding(arg0);
                    break;
                case 24: // reset world with text suppressed
                    // Unlike command 22, suppressText stays set afterwards until a later command
                    // 22 finishes.
                    suppressText = true;
                    world.reset();
                    requestRepaint();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    // Runs the main script file and its GlobalInit vector.
    private void loadScript() {
        // The VM is created once and reset on later calls, and GlobalInit runs either way; owner
        // and callback point here first because GlobalInit issues callbacks such as the image
        // cache allocation.
        try {
            // Initialize and run script
            ScriptVm.owner = this;
            if (script == null) {
                script = new ScriptVm("/Data/Script.sqc");
                ScriptVm.setCallback(this);
            } else {
                script.reset();
            }
            script.runProcedure("GlobalInit");
        } catch (Exception e) {
        }
    }

    /**
     * Clears the five text caches, switches sceneId, hides the overlay, resets the world, runs
     * Init for the scene and autosaves; an exception from the script is swallowed so the redraw
     * and save still happen.
     */
    private void restartScene(final int scene) {
        world.invalidate();
        cachedUseText = null;
        cachedTalkText = null;
        cachedItemText = null;
        cachedSlotText = null;
        cachedPromptText = null;
        cachedUseId = 0;
        cachedTalkId = 0;
        cachedItemId = 0;
        cachedSlotId = 0;
        cachedPromptId = 0;

        // Change scene id and run Init<scene> procedure
        sceneId = scene;
        world.hideOverlay();
        world.reset();
        try {
            script.runProcedure("Init" + scene);
        } catch (Exception e) {
        }

        world.invalidate();
        world.state = 0;
        needsRepaint = true;
        // Every scene change is written to the record store, including the Goto command issued by
        // scripts.
        saveGame();
    }

    // Generate a debug form for errors
    private void showErrorForm(final Exception e, final String msg) {
        final String newline = "\n";
        final String platform = System.getProperty("microedition.platform");
        // Free and total heap in kilobytes; shifting right by 10 divides by 1024.
        final long free = Runtime.getRuntime().freeMemory() >> 10;
        final long total = Runtime.getRuntime().totalMemory() >> 10;

        e.printStackTrace();

        final Form error = new Form("Error!");
        final Display disp = Display.getDisplay(midlet);

        error.append(msg + newline);
        error.append("Exeption:" + newline);
        error.append("\"" + e.toString() + "\"" + newline);
        error.append("Thrown from:" + newline);
        error.append("\"" + e.getClass() + "\"" + newline);
        error.append("Reason:" + newline);
        error.append("\"" + e.getMessage() + "\"" + newline);
        error.append("MIDlet Info:" + newline);
        error.append(midlet.appVersion + newline);
        error.append("State: " + gameState + newline);
        error.append("Memory info:" + newline);
        error.append(free + newline);
        error.append(total + newline);
        error.append(platform + newline);
        disp.setCurrent(error);
    }

    // Load image by index from resources into imageCache[index]
    private static void loadImage(final int index) {
        try {
            // Indices below 10 get a leading zero: 7 gives /Resource/Res07 and 23 gives
            // /Resource/Res23. A failed load leaves the slot as it was.
            final String resourcePath = (index < 10 ? "/Resource/Res0" : "/Resource/Res") + index;
            imageCache[index] = Image.createImage(resourcePath);
        } catch (Exception ignore) {
        }
    }

    // Free image and call GC to reclaim memory
    private void unloadImage(final int index) {
        // Dropping the reference before collecting lets the image memory be reclaimed; the slot
        // reads as missing until loaded again.
        imageCache[index] = null;
        collectGarbage();
    }

    // Draw a preloaded image to Graphics at x,y
    public static void drawImageAt(final Graphics g, final int index, final int x, final int y) {
        // Missing images are skipped and measure as 0 wide and high, so layouts centred on them
        // collapse to the screen centre.
        if (imageCache[index] != null) {
            g.drawImage(imageCache[index], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Return width of imageCache[index] or 0
    public static int getImageWidth(final int index) {
        return imageCache[index] != null ? imageCache[index].getWidth() : 0;
    }

    public static int getImageHeight(final int index) {
        return imageCache[index] != null ? imageCache[index].getHeight() : 0;
    }

    // ----- Menus build/draw/handle functions -----
    private void clearMenus() {
        // soundMenu is not cleared, so the sound settings screen survives menu changes.
        mainMenu = null;
        saveMenu = null;
        exitMenu = null;
        optionsMenu = null;
        yesNoMenu = null;
        helpPage = null;
        endingPage = null;
        aboutPage = null;
        collectGarbage();
    }

    /**
     * clearMenus runs first, so mainMenu is always null here and the menu is rebuilt, rereading
     * texts 0 to 5, on every call; the flag decides whether the state switches to 3.
     */
    private void buildMainMenu(final boolean flag) {
        try {
            clearMenus();
            if (mainMenu == null) {
                mainMenu = new ChoiceScreen(this, screenWidth, screenHeight);
                mainMenu.addItem(readText(0), 1, 2, 0);
                mainMenu.addItem(readText(1), 2, 2, 0);
                mainMenu.addItem(readText(2), 3, 2, 0);
                mainMenu.addItem(readText(3), 4, 2, 0);
                mainMenu.addItem(readText(4), 5, 2, 0);
                mainMenu.setHeader(readText(5), 10);
                mainMenu.setFooter(readText(4), 11);
            }
            ChoiceScreen.setBackground(getMenuBackground());
            if (flag) {
                gameState = 3;
            }
        } catch (Exception e) {
        }
    }

    private static void drawMainMenu(final Graphics g) {
        mainMenu.paint(g);
    }

    private void handleMainMenuInput(final int keyCode) {
        // The result is matched against the codes passed to addItem and setFooter; footer code 11
        // leads to exit confirmation like item 5.
        final int choice = mainMenu.handleKey(mapKeyToAction(keyCode));
        switch (choice) {
            case 1: // new game or continue
                buildSaveMenu(true);
                break;
            case 2: // sound settings
                // soundFromMainMenu is set after building, so Back from the sound menu returns
                // here and toggling affects music at once.
                buildSoundMenu(false);
                soundFromMainMenu = true;
                return;
            case 3: // text page
                buildHelpPage(false, true);
                break;
            case 4: // second text page
                buildAboutPage(true);
                break;
            case 5:
            case 11: // exit confirmation
                buildExitMenu(true);
        }
    }

    /**
     * Preselects entry hasSave, so when a save exists the second entry starts highlighted.
     */
    private void buildSaveMenu(final boolean flag) {
        try {
            clearMenus();

            if (saveMenu == null) {
                saveMenu = new ChoiceScreen(this, screenWidth, screenHeight);
                saveMenu.addItem(readText(18), 1, 2, 0);
                saveMenu.addItem(readText(19), 2, 2, 0);
                saveMenu.setMessage(readText(20));
                saveMenu.setHeader(readText(5), 10);
                saveMenu.setFooter(readText(21), 11);
            }

            ChoiceScreen.setBackground(getMenuBackground());
            saveMenu.selectedIndex = hasSave;

            if (flag) {
                gameState = 5;
            }
        } catch (Exception e) {
        }
    }

    private static void drawSaveMenu(final Graphics g) {
        saveMenu.paint(g);
    }

    /**
     * Before the choice is known, every key here queues a black full-screen clear and paints
     * synchronously; choiceCount is reset for the coming game.
     */
    private void handleSaveMenuInput(final int keyCode) {
        choiceCount = 0;
        fillColor = 0x00000000;
        needsClear = true;
        requestRepaint();

        final int choice = saveMenu.handleKey(mapKeyToAction(keyCode));
        switch (choice) {
            // New game: stops the menu music, enters play, resets the VM through GlobalInit, then
            // restarts scene 0, whose autosave overwrites any previous save.
            case 1: // start from the first scene
                stopMusic();
                enterGameplay();
                loadScript();
                restartScene(0);
                break;
            case 2: { // continue from the save
                stopMusic();
                enterGameplay();
                // loadGame overwrites soundEnabled, so the current menu setting is kept around it;
                // the saved sceneId then drives restartScene.
                loadScript();
                final boolean savedSound = soundEnabled;
                loadGame(true);
                soundEnabled = savedSound;
                restartScene(sceneId);
                break;
            }
            case 11: // back
                buildMainMenu(true);
                break;
        }
    }

    private void buildExitMenu(final boolean flag) {
        try {
            clearMenus();

            if (exitMenu == null) {
                exitMenu = new ChoiceScreen(this, screenWidth, screenHeight);
                exitMenu.addItem(readText(17), 1, 2, 0);
                exitMenu.addItem(readText(16), 2, 2, 0);
                exitMenu.setMessage(readText(22));
                exitMenu.setHeader(readText(5), 10);
                exitMenu.setFooter(readText(21), 11);
            }

            ChoiceScreen.setBackground(getMenuBackground());

            if (flag) {
                gameState = 4;
            }
        } catch (Exception e) {
        }
    }

    private static void drawExitMenu(final Graphics g) {
        exitMenu.paint(g);
    }

    private void handleExitInput(final int keyCode) {
        final int choice = exitMenu.handleKey(mapKeyToAction(keyCode));

        switch (choice) {
            case 1:
            case 11: // back
                buildMainMenu(true);
                break;
            case 2: // Exit
                // Saves the current script state first, so the next launch restores it.
                saveGame();
                gameState = 0;
                stopMusic();
                AdvMain.exit();
                break;
        }
    }

    /**
     * soundMenu survives clearMenus, so it is created once; with flag set its selection is reset
     * and an item added with the current label. The label of item 1 is then rewritten either way,
     * and the state becomes 6 regardless of flag.
     */
    private void buildSoundMenu(final boolean flag) {
        try {
            if (soundMenu == null || flag) {
                clearMenus();
                if (soundMenu == null) {
                    soundMenu = new ChoiceScreen(this, screenWidth, screenHeight);
                    soundMenu.setMessage(readText(27));
                    soundMenu.setHeader(readText(5), 10);
                    soundMenu.setFooter(readText(21), 11);
                } else {
                    soundMenu.resetSelection();
                }

                soundMenu.addItem(readText(23) + (soundEnabled ? readText(25) : readText(26)), 1, 2, 0);
            }

            soundMenu.setItemLabel(readText(23) + (soundEnabled ? readText(25) : readText(26)), 1);
            ChoiceScreen.setBackground(getMenuBackground());
            gameState = 6;
        } catch (Exception e) {
        }
    }

    private static void drawSoundMenu(final Graphics g) {
        soundMenu.paint(g);
    }

    private void handleSoundInput(final int keyCode) {
        final int choice = soundMenu.handleKey(mapKeyToAction(keyCode));

        switch (choice) {
            case 1: // Sound toggle
                // From the main menu music follows the toggle at once; from the in-game options
                // only the flag changes, and the break leaves music as it is.
                soundEnabled = !soundEnabled;
                buildSoundMenu(true);
                if (soundFromMainMenu) {
                    if (soundEnabled) {
                        resumeMusic();
                    } else {
                        stopMusic();
                    }
                } else {
                    break;
                }
                return;
            case 11: // back
                if (soundFromMainMenu) {
                    buildMainMenu(true);
                } else {
                    buildOptionsMenu(true);
                }
                return;
        }
    }

    /**
     * Rebuilt on every call like the other menus; requestRepaint paints it at once, so a pause
     * from play shows it immediately.
     */
    private void buildOptionsMenu(final boolean flag) {
        try {
            clearMenus();
            if (optionsMenu == null) {
                optionsMenu = new ChoiceScreen(this, screenWidth, screenHeight);
                optionsMenu.addItem(readText(28), 1, 2, 0);
                optionsMenu.addItem(readText(2), 2, 2, 0);
                optionsMenu.addItem(readText(1), 3, 2, 0);
                optionsMenu.addItem(readText(29), 4, 2, 0);
                optionsMenu.setMessage(readText(30));
                optionsMenu.setHeader(readText(5), 10);
                optionsMenu.setFooter(readText(28), 11);
            }

            ChoiceScreen.setBackground(getMenuBackground());

            if (flag) {
                gameState = 2;
            }

            requestRepaint();
        } catch (Exception e) {
        }
    }

    private static void drawOptionsMenu(final Graphics g) {
        optionsMenu.paint(g);
    }

    private void handleOptionsInput(final int keyCode) {
        final int choice = optionsMenu.handleKey(mapKeyToAction(keyCode));

        switch (choice) {
            case 1:
            // Back to play: the world is invalidated and its state reset to 0, and the menu
            // background is freed before state 1 is painted.
            case 11: // back to the game
                world.invalidate();
                world.state = 0;
                gameState = 1;
                unloadImage(11);
                needsRepaint = true;
                clearMenus();
                break;
            case 2: // text page
                buildHelpPage(true, true);
                // buildHelpPage has stored fromGame true, so help returns to the options menu;
                // soundFromMainMenu is cleared as well.
                soundFromMainMenu = false;
                return;
            case 3: // Sound settings
                buildSoundMenu(false);
                soundFromMainMenu = false;
                return;
            case 4: // confirmation
                buildYesNoMenu(true);
                break;
        }
    }

    /**
     * Confirmation before leaving play for the main menu; text 31 is the question, with the same
     * two choice texts as the exit menu.
     */
    private void buildYesNoMenu(final boolean flag) {
        try {
            clearMenus();
            if (yesNoMenu == null) {
                yesNoMenu = new ChoiceScreen(this, screenWidth, screenHeight);
                yesNoMenu.addItem(readText(17), 1, 2, 0);
                yesNoMenu.addItem(readText(16), 2, 2, 0);
                yesNoMenu.setMessage(readText(31));
                yesNoMenu.setHeader(readText(5), 10);
                yesNoMenu.setFooter(readText(21), 11);
            }

            ChoiceScreen.setBackground(getMenuBackground());
            // hasSave 1 makes the next save menu start on its second, continue entry.
            hasSave = 1;
            if (saveMenu != null) {
                saveMenu.selectedIndex = 1;
            }

            if (flag) {
                gameState = 9;
            }
        } catch (Exception e) {
        }
    }

    private static void drawYesNoMenu(final Graphics g) {
        yesNoMenu.paint(g);
    }

    private void handleYesNoInput(final int keyCode) {
        final int choice = yesNoMenu.handleKey(mapKeyToAction(keyCode));

        switch (choice) {
            case 1:
            case 11: // back
                buildOptionsMenu(true);
                return;
            case 2: // save and leave to the main menu
                // Saves, returns to the main menu and resumes music if sound is on.
                saveGame();
                buildMainMenu(true);
                resumeMusic();
                break;
        }
    }

    /**
     * fromGame is stored in helpFromGame for handleHelpInput; text 14 becomes a paged text screen
     * with Back as footer code 11.
     */
    private void buildHelpPage(final boolean fromGame, final boolean enter) {
        try {
            clearMenus();
            if (helpPage == null) {
                helpPage = new ChoiceScreen(this, screenWidth, screenHeight);
                helpPage.setTextPage(readText(14), 1, 4);
                helpPage.setFooter(readText(21), 11);
                helpPage.pageOffset = 0;
            }

            ChoiceScreen.setBackground(getMenuBackground());
            helpFromGame = fromGame;
            if (enter) {
                gameState = 7;
            }
        } catch (Exception e) {
        }
    }

    private static void drawHelpPage(final Graphics g) {
        helpPage.paint(g);
    }

    private void handleHelpInput(final int keyCode) {
        final int choice = helpPage.handleKey(mapKeyToAction(keyCode));

        switch (choice) {
            case 11: // back
                if (!helpFromGame) {
                    buildMainMenu(true);
                } else {
                    buildOptionsMenu(true);
                }
                return;
        }
    }

    /**
     * Resets the VM to its GlobalInit state, sets scene 0, clears hasSave and saves, so the record
     * store no longer holds the finished game; the text textId is then shown in state 12. The
     * inner catch lets the page appear even if the reset fails.
     */
    private void showEnding(final int textId) {
        try {
            clearMenus();

            try {
                choiceCount = 0;
                script.reset();
                script.runProcedure("GlobalInit");
                sceneId = 0;
                hasSave = 0;
                saveGame();
            } catch (Exception e) {
            }

            // clearMenus has just nulled endingPage, so the page is built with the given text each
            // time.
            if (endingPage == null) {
                endingPage = new ChoiceScreen(this, screenWidth, screenHeight);
                endingPage.setTextPage(readText(textId), 1, 4);
                endingPage.setFooter(readText(21), 11);
            }

            ChoiceScreen.setBackground(getMenuBackground());
            gameState = 12;
        } catch (Exception e) {
        }
    }

    private static void drawEnding(final Graphics g) {
        endingPage.paint(g);
    }

    private void handleEndingInput(final int keyCode) {
        final int choice = endingPage.handleKey(mapKeyToAction(keyCode));

        switch (choice) {
            case 11: // back
                buildMainMenu(true);
                resumeMusic();
                break;
        }
    }

    private void buildAboutPage(final boolean flag) {
        try {
            clearMenus();
            if (aboutPage == null) {
                aboutPage = new ChoiceScreen(this, screenWidth, screenHeight);
                aboutPage.setTextPage(readText(15), 1, 4);
                aboutPage.pageOffset = 0;
                aboutPage.setFooter(readText(21), 11);
            }

            ChoiceScreen.setBackground(getMenuBackground());
            if (flag) {
                gameState = 8;
            }
        } catch (Exception e) {
        }
    }

    private static void drawAboutPage(final Graphics g) {
        aboutPage.paint(g);
    }

    private void handleAboutInput(final int keyCode) {
        final int choice = aboutPage.handleKey(mapKeyToAction(keyCode));

        switch (choice) {
            case 11: // back
                buildMainMenu(true);
                break;
            default:
                break;
        }
    }

    // Record choice argument for ChoiceRandomText
    private void recordChoice(final int textId) {
        // choiceTextIds holds ten ids; choiceCount is reset for new or loaded games and at the
        // ending, not between scenes.
        choiceTextIds[choiceCount] = textId;
        ++choiceCount;
    }

    // Pick a random recorded text and send it to OptionMenu.setText
    private void showRandomText() {
        // The clock modulo the count picks an index: at 1237 ms with three ids, 1237 % 3 = 1
        // selects the second. With no ids recorded, the modulo by zero throws and runScriptCommand
        // swallows it.
        final String text = readText(choiceTextIds[(int) (System.currentTimeMillis() % choiceCount)]);
        world.setText(text);
    }

    private static void drawGameplay(final Graphics g) {
        world.paint(g);
    }

    /**
     * Action 6 opens the options menu; other actions go to world.handleKey, which returns a verb
     * and a value or null. The verb picks a script procedure named after it plus the scene id:
     * Look in scene 3 calls Look3 with both values.
     */
    private void handleGameplayInput(final int keyCode) {
        int[] sel = null;
        int action;
        if ((action = mapKeyToAction(keyCode)) == 6) {
            buildOptionsMenu(true);
            return;
        }

        if (action != -1) {
            sel = world.handleKey(action);
        }

        if (sel != null) {
            try {
                switch (sel[0]) {
                    case 0: // Look
                        script.callProcedure("Look" + sceneId, sel[0], sel[1]);
                        break;
                    case 1: // Take
                        script.callProcedure("Take" + sceneId, sel[0], sel[1]);
                        world.invalidate();
                        needsRepaint = true;
                        return;
                    case 2: // Use
                        script.callProcedure("Use" + sceneId, sel[0], sel[1]);
                        // Use and Inv remember the item so that a following verb 6 selection can
                        // combine it with another.
                        chosenItem = sel[1];
                        break;
                    case 3: // Goto
                        script.callProcedure("Goto" + sceneId, sel[0], sel[1]);
                        break;
                    case 5: // inventory
                        script.callProcedure("Inv" + sceneId, sel[0], sel[1]);
                        chosenItem = sel[1];
                        break;
                    case 4: // Talk
                        script.callProcedure("Talk" + sceneId, sel[0], sel[1]);
                        break;
                    case 6:
                        // Verb 6 completes a two-step action: after showInfo, the two offered
                        // values choose LookGlobal or the scene's Use with the remembered item;
                        // otherwise the pair goes to Book or UseWith.
                        if (world.infoShown) {
                            if (sel[1] == world.firstValue) {
                                script.callProcedure("LookGlobal", sel[0], chosenItem);
                                world.invalidate();
                                needsRepaint = true;
                            } else if (sel[1] == world.secondValue) {
                                script.callProcedure("Use" + sceneId, sel[0], chosenItem);
                                world.invalidate();
                                needsRepaint = true;
                            }

                            world.infoShown = false;
                        } else {
                            if (world.pendingShown) {
                                script.callProcedure("Book", chosenItem, sel[1]);
                            } else if (chosenItem < sel[1]) {
                                script.callProcedure("UseWith", chosenItem, sel[1]);
                            } else {
                                script.callProcedure("UseWith", sel[1], chosenItem);
                            }

                            world.invalidate();
                            needsRepaint = true;
                            world.pendingShown = false;
                        }
                        break;
                }
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the player only once; later calls do nothing, so a repeated script command 13 does
     * not restart playback.
     */
    private static void startMusic() {
        try {
            if (musicPlayer != null) {
                return;
            }

            musicPlayer = new MidiPlayer();
            MidiPlayer.enable();
            // Playback goes through MidiPlayer's static methods; the code here uses the instance
            // only for its non-null state.
            MidiPlayer.setResource("/Data/midi0.dat", 0);
            MidiPlayer.play();
        } catch (Exception e) {
        }
    }

    // Releases the music player before the MIDlet is destroyed
    public static void cleanup() {
        stopMusic();
    }

    private static void stopMusic() {
        try {
            // Stopping is skipped until startMusic has created the player.
            if (musicPlayer != null) {
                MidiPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    private static void resumeMusic() {
        try {
            // Needs both sound switched on and a player created by startMusic.
            if (!soundEnabled) {
                return;
            }

            if (musicPlayer != null) {
                MidiPlayer.playLooped(-2);
            }
        } catch (Exception e) {
        }
    }

    // Read main resource and index (resources for strings/whatever)
    private void loadResources(final String textResource, final String indexResource, final boolean loadText) {
        // Remember resource name for later streaming reads
        GameCanvas.textResource = textResource;
        // Read index and optionally the text bytes (if loadText true)
        indexData = readResource(indexResource);
        // With loadText false, textData stays null and readText reopens the resource and skips to
        // the offset for every text.
        if (loadText) {
            textData = readResource(textResource);
        }
    }

    // Read a single text entry (by id) from either textData (preloaded) or via
    // streaming the resource file
    private String readText(final int id) {
        final StringBuffer buffer = new StringBuffer();
        try {
            // Each index entry is three big-endian bytes; 0x00, 0x01, 0x2C give offset 300. The
            // masks undo the sign extension of Java's signed bytes.
            int ptr = (indexData[3 * id] << 16 & 0xFF0000 | indexData[3 * id + 1] << 8 & 0xFF00
                    | indexData[3 * id + 2] & 0xFF) & 0xFFFFFF;

            if (textData != null) {
                char ch;
                // Bytes are cast straight to char, so values above 127 become chars 0xFF80 to
                // 0xFFFF; the font code masks them back to 0 to 255. A text ends at its first
                // newline.
                while ((ch = (char) textData[ptr]) != '\n') {
                    buffer.append(ch);
                    ++ptr;
                }
            } else {
                try {
                    resourceStream = getClass().getResourceAsStream(textResource);
                    resourceStream.skip(ptr);
                    char ch;
                    while ((ch = (char) resourceStream.read()) != '\n') {
                        buffer.append(ch);
                    }

                    resourceStream.close();
                } catch (IOException e) {
                }
            }
        } catch (Exception e) {
        }

        // Any failure returns the characters gathered so far, possibly an empty string.
        return buffer.toString();
    }

    /**
     * Public wrapper; fontId comes first here but last in drawTextAligned, and alignment follows
     * drawTextAligned's rules.
     */
    public final void drawString(final int fontId, final Graphics g, final String text, final int x, final int y,
            final int align) {
        drawTextAligned(g, text, x, y, align, fontId);
    }

    /**
     * Line height: 18 for font 0, 13 for any other id.
     */
    public static int fontHeight(final int fontId) {
        if (fontId == 0) {
            return normalGlyphWidths[0][1];
        }

        return wideGlyphWidths[0][1];
    }

    public final int stringWidth(final String text, final int fontId) {
        return measureString(text, fontId);
    }

    public final StringBuffer[] wrapText(final StringBuffer text, final int fontId, final int width) {
        return splitLines(text, fontId, width);
    }

    // Compute width of a string (fontId 0 = normal font, else wide font)
    private static int measureString(final String text, final int fontId) {
        try {
            final int length = text.length();
            int index = 0;
            int width = 0;
            // Spaces add 8 pixels in font 0 and 5 otherwise, chars without a glyph add nothing,
            // and codes are masked to 0 to 255. In font 0, H (10) plus i (3) gives 13.
            if (fontId == 0) {
                while (index < length) {
                    width += text.charAt(index) != 32
                            ? (normalGlyphs[text.charAt(index) & 255] != null
                                    ? normalGlyphs[text.charAt(index) & 255].advance
                                    : 0)
                            : 8;
                    ++index;
                }
            } else {
                while (index < length) {
                    width += text.charAt(index) != 32 ? (wideGlyphs[text.charAt(index) & 255] != null
                            ? wideGlyphs[text.charAt(index) & 255].advance
                            : 0) : 5;
                    ++index;
                }
            }

            return width;
        } catch (Exception e) {
            // A null text or any other failure measures as 0.
            return 0;
        }
    }

    // Compute width of a buffer (fontId 0 = normal font, else wide font)
    private static int measureBuffer(final StringBuffer text, final int fontId) {
        // Same rules as measureString for a StringBuffer; wrapLine measures its words with it.
        try {
            final int length = text.length();
            int index = 0;
            int width = 0;
            if (fontId == 0) {
                while (index < length) {
                    width += text.charAt(index) != 32 ? (normalGlyphs[text.charAt(index) & 255] != null
                            ? normalGlyphs[text.charAt(index) & 255].advance
                            : 0) : 8;
                    ++index;
                }
            } else {
                while (index < length) {
                    width += text.charAt(index) != 32 ? (wideGlyphs[text.charAt(index) & 255] != null
                            ? wideGlyphs[text.charAt(index) & 255].advance
                            : 0) : 5;
                    ++index;
                }
            }

            return width;
        } catch (Exception e) {
            return 0;
        }
    }

    // Row 0 of a width table holds the row count and the line height
    private void initFontTables() {
        // Each glyph's column is the sum of the widths before it in its row, and its top is row
        // times line height. Normal row 0 puts ! at column 0, the double quote at 5, # at 10 and $
        // at 22, while A sits at y 18.
        try {
            normalGlyphs = new CharMetrics[256];
            for (int row = 0; row < normalGlyphWidths[0][0]; ++row) {
                int column = 0;
                // The inner loop follows the width row's length, so each code row must be at least
                // as long as its width row.
                for (int glyph = 0; glyph < normalGlyphWidths[row + 1].length; ++glyph) {
                    normalGlyphs[normalGlyphCodes[row][glyph]] = new CharMetrics();
                    normalGlyphs[normalGlyphCodes[row][glyph]].columnOffset = (short) column;
                    normalGlyphs[normalGlyphCodes[row][glyph]].rowOffset = (short) (row * normalGlyphWidths[0][1]);
                    normalGlyphs[normalGlyphCodes[row][glyph]].advance = (byte) normalGlyphWidths[row + 1][glyph];
                    column += normalGlyphWidths[row + 1][glyph];
                }
            }
        } catch (Exception e) {
        }

        try {
            wideGlyphs = new CharMetrics[256];
            for (int row = 0; row < wideGlyphWidths[0][0]; ++row) {
                int column = 0;
                for (int glyph = 0; glyph < wideGlyphWidths[row + 1].length; ++glyph) {
                    wideGlyphs[wideGlyphCodes[row][glyph]] = new CharMetrics();
                    wideGlyphs[wideGlyphCodes[row][glyph]].columnOffset = (short) column;
                    wideGlyphs[wideGlyphCodes[row][glyph]].rowOffset = (short) (row * wideGlyphWidths[0][1]);
                    wideGlyphs[wideGlyphCodes[row][glyph]].advance = (byte) wideGlyphWidths[row + 1][glyph];
                    column += wideGlyphWidths[row + 1][glyph];
                }
            }

            // Code 34 is then drawn from column 2 of its 6-pixel cell with a 4-pixel advance,
            // while 33 keeps column 6 after it.
            wideGlyphs[34].columnOffset = 2;
            wideGlyphs[34].rowOffset = 0;
            wideGlyphs[34].advance = 4;
        } catch (Exception e) {
        }

    }

    // Render string text at (x,y) using the selected font table and font image
    private void drawGlyphs(final Graphics g, final String text, final int x, final int y,
            final CharMetrics[] glyphs, final int imageIndex, final int charRowHeight, final int spaceSize) {
        try {
            // offset accumulates advances: spaces add spaceSize, skipped glyphs add nothing. Each
            // glyph is cut from the font sheet by drawClippedImage using its column, row, advance
            // and the line height.
            int offset = 0;
            final int size = text.length();

            for (int index = 0; index < size; index++) {
                final char charIndex;
                if ((charIndex = (char) (text.charAt(index) & 255)) != 32) {
                    if (glyphs[charIndex] == null) {
                        continue;
                    }

                    drawClippedImage(g, imageIndex, x + offset, y, glyphs[charIndex].columnOffset, glyphs[charIndex].rowOffset,
                            glyphs[charIndex].advance + glyphs[charIndex].columnOffset,
                            charRowHeight + glyphs[charIndex].rowOffset);
                    offset += glyphs[charIndex].advance;
                } else {
                    offset += spaceSize;
                }
            }
        } catch (Exception e) {
        }
    }

    // alignment 1 = centered on x, 3 = right-aligned to x
    private void drawTextAligned(final Graphics g, final String text, int x, final int y, final int alignment,
            final int fontId) {
        try {
            // Centring subtracts half the measured width and right alignment all of it; any other
            // value draws from x. Centring Hi (13 pixels) at 176 starts at 170.
            if (alignment == 1) {
                x -= measureString(text, fontId) / 2;
            } else if (alignment == 3) {
                x -= measureString(text, fontId);
            }

            // Font 0 draws from cache image 0 with 18-pixel lines and 8-pixel spaces; any other id
            // draws from image 1 with 13 and 5.
            if (fontId == 0) {
                drawGlyphs(g, text, x, y, normalGlyphs, 0, normalGlyphWidths[0][1], 8);
            } else {
                drawGlyphs(g, text, x, y, wideGlyphs, 1, wideGlyphWidths[0][1], 5);
            }
        } catch (Exception e) {
        }
    }

    // Split at '\\' markers, then wrap each part to the given width
    private StringBuffer[] splitLines(final StringBuffer text, final int fontId, final int maxWidth) {
        int breakCount = 0;

        // Each backslash in the text marks a forced break, so Ab\Cd gives the parts Ab and Cd,
        // which are wrapped separately and their lines joined in order.
        for (int index = 0; index < text.length(); ++index) {
            if (text.charAt(index) == '\\') {
                ++breakCount;
            }
        }

        if (breakCount == 0) {
            // Without markers the text is wrapped directly as one part.
            return wrapLine(text, fontId, maxWidth);
        }

        final StringBuffer[] parts = new StringBuffer[breakCount + 1];
        int position = 0;

        for (int part = 0; part < breakCount + 1; ++part) {
            int length = 0;

            // Each part is copied into a fresh 512-char array and the whole array is appended, so
            // the part carries trailing zero chars; these have no glyph, so they add no width and
            // draw nothing. A part must stay below 512 chars.
            final char[] chars = new char[512];

            try {
                // charAt runs before the bounds test, so the last part ends when charAt throws
                // StringIndexOutOfBoundsException, caught below.
                while (text.charAt(position) != '\\' && position < text.length()) {
                    chars[length] = text.charAt(position);
                    ++position;
                    ++length;
                }

                chars[length] = 0;
                // Steps past the backslash so the next part starts after it.
                ++position;
            } catch (StringIndexOutOfBoundsException e) {
                chars[length] = 0;
            }

            parts[part] = new StringBuffer();
            parts[part].append(chars);
        }

        final StringBuffer[][] wrappedParts = new StringBuffer[breakCount + 1][];
        int total = 0;

        for (int part = 0; part < breakCount + 1; ++part) {
            wrappedParts[part] = wrapLine(parts[part], fontId, maxWidth);
            total += wrappedParts[part].length;
        }

        final StringBuffer[] result = new StringBuffer[total];
        int next = 0;

        for (int part = 0; part < breakCount + 1; ++part) {
            for (int line = 0; line < wrappedParts[part].length; ++line) {
                result[next] = wrappedParts[part][line];
                ++next;
            }
        }

        return result;
    }

    /**
     * Splits on every space, so two spaces in a row give an empty word; each word gets one
     * trailing space so its width includes the gap. A first pass counts lines and a second fills
     * them using the same rule.
     */
    private StringBuffer[] wrapLine(final StringBuffer word, final int fontId, final int maxWidth) {
        try {
            int spaceCount = 0;
            for (int index = 0; index < word.length(); ++index) {
                if (word.charAt(index) == 32) {
                    ++spaceCount;
                }
            }

            final StringBuffer[] words = new StringBuffer[spaceCount + 1];

            for (int index = 0; index < spaceCount + 1; ++index) {
                words[index] = new StringBuffer();
            }

            int wordIndex = 0;
            for (int index = 0; index < word.length(); ++index) {
                if (word.charAt(index) == 32) {
                    ++wordIndex;
                } else {
                    words[wordIndex].append(word.charAt(index));
                }
            }

            for (int index = 0; index < words.length; ++index) {
                words[index].append(" ");
            }

            // Count the lines first; a word that overflows starts a new line
            int lineWidth = 0;
            int lineCount = 0;
            int current = 0;
            while (current < spaceCount + 1) {
                final int width = measureBuffer(words[current], fontId);
                // Breaks before a word that would overflow, unless the word alone is at least
                // maxWidth wide, which then stays on the current line and keeps the loop moving.
                // With maxWidth 30 in font 0, Hi plus a space measures 21: the first fits, the
                // second (21 + 21 = 42) starts line two.
                if (lineWidth + width > maxWidth && width < maxWidth) {
                    ++lineCount;
                    lineWidth = 0;
                } else {
                    lineWidth += width;
                    ++current;
                }
            }

            // Lines keep the trailing space of their last word.
            wrappedLines = new StringBuffer[lineCount + 1];

            for (int index = 0; index < lineCount + 1; ++index) {
                wrappedLines[index] = new StringBuffer();
            }

            lineWidth = 0;
            int line = 0;
            current = 0;

            while (current < spaceCount + 1) {
                final int width = measureBuffer(words[current], fontId);
                if (lineWidth + width > maxWidth && width < maxWidth) {
                    ++line;
                    lineWidth = 0;
                } else {
                    wrappedLines[line].append(words[current]);
                    lineWidth += width;
                    ++current;
                }
            }
        } catch (Exception ignore) {
        }

        // On an exception the array from the previous call, or null, is returned.
        return wrappedLines;
    }

    // Draws the region (sx, sy)-(sx2, sy2) of an image at (x, y)
    private static void drawClippedImage(final Graphics g, final int index, final int x, final int y, final int sx,
            final int sy, final int sx2, final int sy2) {
        // The caller's clip is saved and restored so the glyph clipping does not affect later
        // drawing.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // The region size is end minus start: with column 40, row 18, advance 9 and line height 18
        // it is 9 by 18, and the sheet is drawn at x - 40, y - 18 so that cell lands at (x, y).
        int endX = sx2 - sx;
        int endY = sy2 - sy;
        // Glyphs starting at or beyond the right edge are skipped.
        if (x < screenWidth) {
            if (endX > screenWidth) {
                endX = screenWidth;
            }

            g.setClip(x, y, endX, endY);
            g.drawImage(imageCache[index], x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Simple sleep wrapper
    public static void sleepMs(final int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    // Write save data (binary) to RecordStore
    public final void saveGame() {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream writer = new DataOutputStream(bos);

        try {
            // Layout: one int per script variable, then sceneId as an int and the sound flag as a
            // boolean; with varCount 3 that is 12 + 4 + 1 = 17 bytes. loadGame reads the same
            // order, so a script with a different variable count misreads older saves.
            for (int i = 0; i < script.varCount; i++) {
                writer.writeInt(script.memory[i]);
            }
            writer.writeInt(sceneId);
            writer.writeBoolean(soundEnabled);
            // saveBytes is static, so it also serves loadGame when the store yields nothing.
            saveBytes = bos.toByteArray();
        } catch (IOException e1) {
        } finally {
            try {
                writer.close();
            } catch (IOException e2) {
            }
        }

        // Create or open save store
        RecordStore store = null;
        try {
            // The first save adds record 1; later saves overwrite record 1.
            if ((store = RecordStore.openRecordStore(saveStoreName, true)).getNumRecords() == 0) {
                store.addRecord(saveBytes, 0, saveBytes.length);
            } else {
                store.setRecord(1, saveBytes, 0, saveBytes.length);
            }
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        collectGarbage();
    }

    // Read savedata from RecordStore and restore engine state
    private boolean loadGame(final boolean restoreVars) {
        // Load byte array from record store (record 1)
        try {
            RecordStore store = null;
            // Opening with create set to true makes an empty store on first run, in which case
            // nothing is read.
            if ((store = RecordStore.openRecordStore(saveStoreName, true)).getNumRecords() != 0) {
                saveBytes = store.getRecord(1); // read single record
            }

            store.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // If no data was loaded, return false
        if (saveBytes == null) {
            // saveBytes is static, so bytes written by saveGame earlier in this run count as a
            // save even when the store yields nothing.
            return false;
        }

        final ByteArrayInputStream bis = new ByteArrayInputStream(saveBytes);
        final DataInputStream reader = new DataInputStream(bis);

        // Read saves into script memory
        try {
            for (int i = 0; i < script.varCount; i++) {
                // With restoreVars false, the variables are read and discarded so that sceneId and
                // the sound flag are still found.
                if (restoreVars) {
                    script.memory[i] = reader.readInt();
                } else {
                    reader.readInt();
                }
            }

            sceneId = reader.readInt();
            soundEnabled = reader.readBoolean();
            reader.close();
        } catch (IOException e1) {
            // A truncated record stops reading with false, leaving any variables already read in
            // script memory.
            return false;
        }

        collectGarbage();
        return true;
    }

    // Read resource bytes from path into byte array
    public final byte[] readResource(final String path) {
        final InputStream input = getClass().getResourceAsStream(path);
        // A missing resource yields null: a missing index makes every readText empty, and a
        // missing text file switches readText to streaming.
        if (input == null) {
            return null;
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            int b;
            // Copies one byte per read call until the end of the stream.
            while ((b = input.read()) != -1) {
                bos.write(b);
            }
        } catch (IOException e1) {
            e1.printStackTrace();

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final byte[] bytes = bos.toByteArray();

        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        collectGarbage();
        return bytes;
    }

    // Maps the platform name to a key layout
    private static int detectPhoneModel() {
        // Tested in the order 3660, 3650, 7650; indexOf of the empty string is 0, so every other
        // name gives 4 and this method never returns 0.
        int platform = 0;

        if (platformName.indexOf("3660") != -1) {
            platform = 2;
        } else if (platformName.indexOf("3650") != -1) {
            platform = 1;
        } else if (platformName.indexOf("7650") != -1) {
            platform = 3;
        } else if (platformName.indexOf("") != -1) {
            platform = 4;
        }

        return platform;
    }

}
