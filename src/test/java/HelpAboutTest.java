/*
 * Help opens from the main menu's third entry and scrolls with UP and DOWN; About opens from the
 * fourth; RIGHT_SOFT leaves either one for the main menu's state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpScrollsToItsLastLineAndAboutOpensEachWithBackToTheMenu() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(7, canvas.gameState);
        ChoiceScreen help = (ChoiceScreen) Phone.get(GameCanvas.class, "helpPage");
        int lines = ((StringBuffer[]) Phone.get(help, "pageLines")).length;
        assertTrue(lines > 20);
        // One DOWN per line is more than enough, since the offset stops once the last line shows.
        for (int i = 0; i < lines; i++) {
            Phone.press(Phone.DOWN);
        }
        // 20 lines fit between the page's top margin and the footer: the last one is the page's last.
        assertEquals(lines - 20, help.pageOffset);
        Phone.press(Phone.UP);
        // With 30 lines, say, the offset is 10 at the end and 9 after one UP.
        assertEquals(lines - 21, help.pageOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, canvas.gameState);

        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, canvas.gameState);
        StringBuffer[] about = (StringBuffer[]) Phone.get(Phone.get(GameCanvas.class, "aboutPage"), "pageLines");
        assertEquals("ABOUT", about[0].toString().trim());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, canvas.gameState);
    }
}
