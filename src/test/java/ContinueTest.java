/*
 * Takes the key, goes to the street, leaves for the main menu through the in-game menu and its
 * question, then continues from the save, where the street and the held key must come back.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresTheSavedSceneAndGlobals() throws Exception {
        GameCanvas canvas = Phone.newGame();
        Phone.choose(1, 0);
        Phone.choose(3, 0);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(3, canvas.gameState);

        Phone.press(Phone.FIRE);
        // That FIRE opens the save menu with its second entry already selected, so the next FIRE
        // picks it.
        assertEquals(1, ((ChoiceScreen) Phone.get(GameCanvas.class, "saveMenu")).selectedIndex);
        Phone.press(Phone.FIRE);
        assertEquals(1, canvas.gameState);
        assertEquals("Street", GameCanvas.world.title);
        assertEquals(asList("Notebook", "Key"), Phone.items(5));
    }
}
