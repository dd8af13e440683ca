/*
 * Runs the MIDlet inside MicroEmulator's headless host in this JVM and drives it by calling
 * keyPressed on its canvas, waiting after each key until the game clears its pending flag. Tests
 * read the game's state through the canvas recorded here and through get, which reaches private
 * fields by reflection. start must run first, because press uses the canvas it records.
 */
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's in-process host and drives it through the canvas, as
 * the phone's keys would. The game keeps its state in statics, so each test class gets a JVM.
 */
final class Phone {
    /**
     * Negative key codes passed straight to keyPressed; tests may also pass a character code, such
     * as '0'.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the title screen, once its start sequence has ended. */
    static GameCanvas start() throws Exception {
        System.setProperty("microedition.platform", "MicroEmulator-2.0");
        // Record stores live in memory, and the system class loader loads the MIDlet, so the
        // statics the tests read are the game's own.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AdvMain"});
        waitFor(() -> AdvMain.canvas != null && (Integer) get(GameCanvas.class, "phase") == 5);
        canvas = AdvMain.canvas;
        return canvas;
    }

    /** Starts the MIDlet and presses a key on the title screen. */
    static GameCanvas mainMenu() throws Exception {
        start();
        press(FIRE);
        return canvas;
    }

    /** Starts a new game from the main menu and waits for the first scene. */
    static GameCanvas newGame() throws Exception {
        mainMenu();
        press(FIRE, FIRE);
        return canvas;
    }

    /** Picks verb cls on the play screen's bar, opens its list and chooses entry index. */
    static void choose(int cls, int index) throws Exception {
        // RIGHT is pressed until the bar's static selection equals cls; this loop has no time
        // limit of its own.
        while (OptionMenu.selectedIndex != cls) {
            press(RIGHT);
        }
        press(FIRE);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The state of the music player (Player.STARTED is 400), or 0 when there is none. */
    static int music() throws Exception {
        javax.microedition.media.Player player = (javax.microedition.media.Player) get(MidiPlayer.class, "player");
        return player == null ? 0 : player.getState();
    }

    /** The labels of a menu that GameCanvas keeps in the named field. */
    static List<String> menu(String name) throws Exception {
        Object menu = get(GameCanvas.class, name);
        String[] labels = (String[]) get(menu, "labels");
        // The labels array can be longer than the menu, so only the first itemCount entries are
        // returned.
        return Arrays.asList(labels).subList(0, (Integer) get(menu, "itemCount"));
    }

    /** The play screen's text, its wrapped lines joined again. */
    static String text() {
        StringBuilder text = new StringBuilder();
        for (StringBuffer line : OptionMenu.textLines) {
            text.append(line);
        }
        return text.toString().trim();
    }

    /** The labels of a class's list on the play screen (6 is the list a verb opened itself). */
    static List<String> items(int cls) throws Exception {
        String[][] labels = (String[][]) get(OptionMenu.class, "itemLabels");
        // The count comes from the world's itemCounts, not from the label array, which can hold
        // more slots.
        int count = ((int[]) get(GameCanvas.world, "itemCounts"))[cls];
        return Arrays.asList(labels[cls]).subList(0, count);
    }

    /** Presses the keys in turn, each once the game has handled the one before. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // keyPending is read by reflection on each poll until the game clears it.
            waitFor(() -> !(Boolean) get(canvas, "keyPending"));
        }
        // A further 100 ms passes after the last key before the caller checks anything.
        Thread.sleep(100);
    }

    static void waitFor(Condition condition) throws Exception {
        // Polls every 20 ms and fails with an AssertionError after 30 seconds; an exception thrown
        // by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Reads a field the game keeps to itself; target is an object or, for a static, its class. */
    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // getDeclaredField searches only the class itself, not its superclasses, so the field must
        // be declared on the target's exact class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }
}
