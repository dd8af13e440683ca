/*
 * The 0 key opens the in-game menu. Its first entry resumes, its second opens help, which returns
 * to it, and its fourth asks a question: the first answer stays in the menu, the second goes to
 * the main menu and starts the music.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
    /**
     * The key code of the character 0, which is 48.
     */
    private static final int ZERO = '0';

    @Test
    public void resumeHelpAndMainMenuWithItsQuestion() throws Exception {
        GameCanvas canvas = Phone.newGame();
        Phone.press(ZERO);
        assertEquals(2, canvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(1, canvas.gameState);

        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(7, canvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, canvas.gameState);

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(9, canvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.gameState);
        assertEquals(0, Phone.music());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(3, canvas.gameState);
        assertEquals(400, Phone.music());
    }
}
