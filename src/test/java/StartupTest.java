/*
 * Starts the MIDlet once for the whole class. It reaches the title screen in state 11, and a key
 * opens the main menu with its five entries. A text whose offset lies past 64 KiB is read from
 * that offset.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startsToTheTitleAndAKeyOpensTheMainMenu() throws Exception {
        assertEquals(11, Phone.canvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.canvas.gameState);
        assertEquals(asList("New game", "Sound", "Help", "About", "Exit"), Phone.menu("mainMenu"));
    }

    @Test
    public void aTextPastTheFirst64KiBIsReadFromItsOffset() throws Exception {
        Field index = GameCanvas.class.getDeclaredField("indexData");
        Field text = GameCanvas.class.getDeclaredField("textData");
        index.setAccessible(true);
        text.setAccessible(true);
        Object shippedIndex = index.get(null);
        Object shippedText = text.get(null);
        // "Near" at offset 2 and "Far" at 0x10002 share their low 16 bits, so only a reader that
        // also uses the index's highest byte finds "Far".
        byte[] texts = new byte[0x10000 + 8];
        System.arraycopy("Near\n".getBytes("US-ASCII"), 0, texts, 2, 5);
        System.arraycopy("Far\n".getBytes("US-ASCII"), 0, texts, 0x10002, 4);
        try {
            index.set(null, new byte[] {1, 0, 2});
            text.set(null, texts);
            Method readText = GameCanvas.class.getDeclaredMethod("readText", int.class);
            readText.setAccessible(true);
            assertEquals("Far", readText.invoke(Phone.canvas, 0));
        } finally {
            // The shipped index and text are put back even if the check fails, because both tests
            // share these statics.
            index.set(null, shippedIndex);
            text.set(null, shippedText);
        }
    }
}
