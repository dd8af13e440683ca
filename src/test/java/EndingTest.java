/*
 * Tries the station's second Go entry twice: without the ticket it only refuses, and once the key
 * has opened the desk it shows the ending page, which RIGHT_SOFT leaves for state 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    @Test
    public void theStationNeedsTheTicketThenEndsTheGame() throws Exception {
        GameCanvas canvas = Phone.newGame();
        Phone.choose(3, 0);
        Phone.choose(3, 1);
        assertEquals("You need a ticket to board the train.", Phone.text());
        // Refused, the game stays in play state 1.
        assertEquals(1, canvas.gameState);

        // Back to the study to take the key and use it on the desk, then back to the station.
        Phone.choose(3, 0);
        Phone.choose(1, 0);
        Phone.choose(5, 1);
        Phone.press(Phone.FIRE);
        Phone.choose(3, 0);
        Phone.choose(3, 1);
        assertEquals(12, canvas.gameState);
        StringBuffer[] page = (StringBuffer[]) Phone.get(Phone.get(GameCanvas.class, "endingPage"), "pageLines");
        assertEquals("THE END", page[0].toString().trim());
        // The ending starts the script again, and its remarks are recorded afresh.
        assertEquals(3, Phone.get(canvas, "choiceCount"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, canvas.gameState);
    }
}
