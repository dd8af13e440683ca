/*
 * Exit from the main menu asks first: the first answer returns to the menu, and the second saves,
 * stops the music and lets the MIDlet and its canvas go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenSavesStopsTheMusicAndDestroysTheMidlet() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, canvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(3, canvas.gameState);

        // Four DOWN presses reach Exit, the fifth of the main menu's entries.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, canvas.gameState);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertNull(AdvMain.canvas);
        assertNull(AdvMain.instance);
        assertEquals(0, Phone.music());
        String store = (String) Phone.get(GameCanvas.class, "saveStoreName");
        // One record is in the store even though no game was started.
        assertEquals(1, RecordStore.openRecordStore(store, false).getNumRecords());
    }
}
