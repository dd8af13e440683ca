import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsToTheTitleAndAKeyOpensTheMainMenu() throws Exception {
        GameCanvas canvas = Phone.start();
        assertEquals(11, canvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(3, canvas.gameState);
        Object menu = Phone.get(GameCanvas.class, "mainMenu");
        String[] labels = (String[]) Phone.get(menu, "labels");
        assertArrayEquals(new String[] {"New game", "Sound", "Help", "About", "Exit"},
                Arrays.copyOf(labels, (Integer) Phone.get(menu, "itemCount")));
    }
}
