import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsToTheTitleAndAKeyOpensTheMainMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        assertEquals(11, canvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(3, canvas.gameState);
        assertEquals(asList("New game", "Sound", "Help", "About", "Exit"), Phone.menu("mainMenu"));
    }
}
