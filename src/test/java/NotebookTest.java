/*
 * Looks at the desk and talks to the butler, then opens the notebook: its list holds two notes,
 * and choosing the second shows its text.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotebookTest {
    @Test
    public void theNotebookListsTheNotesAndShowsTheChosenOne() throws Exception {
        Phone.newGame();
        Phone.choose(0, 0);
        Phone.choose(4, 0);
        Phone.choose(5, 0);
        assertEquals(asList("Note 0", "Note 1"), Phone.items(6));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("The master left on the night train.", Phone.text());
    }
}
