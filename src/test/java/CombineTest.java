/*
 * Combines the held key with the study's things: on the window nothing happens and the key stays
 * held, on the desk the ticket joins the items, and a long item list still fits in the combine
 * list after the scene's things.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CombineTest {
    @Test
    public void theKeyWithTheDeskFindsTheTicketAndAWrongPairDoesNot() throws Exception {
        Phone.newGame();
        Phone.choose(1, 0);
        Phone.choose(5, 1);
        assertEquals(asList("Desk", "Window", "Notebook"), Phone.items(6));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Nothing happens.", Phone.text());
        assertEquals(asList("Notebook", "Key"), Phone.items(5));

        Phone.choose(5, 1);
        Phone.press(Phone.FIRE);
        assertEquals("The key fits the drawer. Inside lies a ticket for the night train!", Phone.text());
        assertEquals("Study", GameCanvas.world.title);
        assertEquals(asList("Notebook", "Key", "Ticket"), Phone.items(5));

        // The list to combine with holds a full class and the items together.
        for (int i = 0; i < 29; i++) {
            GameCanvas.world.addItem(5, "Item " + i, 100 + i);
        }
        GameCanvas.world.filterItems(0, -1);
        // The 3 items held plus the 29 added make 32, and the study's Desk and Window come first:
        // 2 + 32 = 34 entries.
        assertEquals(2 + 32, Phone.items(6).size());
    }
}
