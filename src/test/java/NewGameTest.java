/*
 * A new game opens in the study in play state 1, with its description shown and every class
 * filled: the scene's lists in classes 0 to 4 and the held Notebook in 5.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameShowsTheStudy() throws Exception {
        GameCanvas canvas = Phone.newGame();
        assertEquals(1, canvas.gameState);
        assertEquals("Study", GameCanvas.world.title);
        assertEquals("A quiet study. A desk stands by the window, and the butler waits at the door.", Phone.text());
        assertEquals(asList("Desk", "Window"), Phone.items(0));
        assertEquals(asList("Key"), Phone.items(1));
        assertEquals(asList("Desk"), Phone.items(2));
        assertEquals(asList("Street"), Phone.items(3));
        assertEquals(asList("Butler"), Phone.items(4));
        assertEquals(asList("Notebook"), Phone.items(5));
    }
}
