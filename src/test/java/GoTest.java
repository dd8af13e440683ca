/*
 * Going from the study to the street changes the scene, its lists and the saved record, and
 * restores the play state and icon that the scene change passes through.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GoTest {
    @Test
    public void goChangesTheSceneWhileBusyAndSavesIt() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // Zeroing both first means the values checked after the go can only come from it.
        canvas.iconState = 0;
        canvas.savedState = 0;
        Phone.choose(3, 0);
        // The scene's Init ran in the busy state 13, with the icon, and the play state came back.
        assertEquals(1, canvas.savedState);
        assertEquals(2, canvas.iconState);
        assertEquals(1, canvas.gameState);
        assertEquals("Street", GameCanvas.world.title);
        assertEquals(asList("Carriage"), Phone.items(0));
        assertEquals(asList("Study", "Station"), Phone.items(3));

        RecordStore store = RecordStore.openRecordStore((String) Phone.get(GameCanvas.class, "saveStoreName"), false);
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The first two ints of the first record are skipped; the third must be 1 after the go.
        save.readInt();
        save.readInt();
        assertEquals(1, save.readInt());
    }
}
