/*
 * Taking the key in the study moves it from the Take list to the held items and clears the world's
 * overlayVisible flag, which a new game sets.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TakeTest {
    @Test
    public void takingTheKeyMovesItFromTheSceneToItems() throws Exception {
        Phone.newGame();
        assertTrue((Boolean) Phone.get(GameCanvas.world, "overlayVisible"));
        Phone.choose(1, 0);
        assertEquals("You take the small brass key.", Phone.text());
        assertEquals(asList(), Phone.items(1));
        assertFalse((Boolean) Phone.get(GameCanvas.world, "overlayVisible"));
        assertEquals(asList("Notebook", "Key"), Phone.items(5));
    }
}
