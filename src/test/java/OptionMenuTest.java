/*
 * Builds a tab bar and an icon bar apart from the game, checks where key 4 leaves the shared
 * static selection, and checks that each bar still paints there.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The play screen's bar on its own, with fewer tabs or icons than the game gives it. */
public class OptionMenuTest {
    @Test
    public void theSelectionAndTheBarKeepToTheTabsAndIconsThatWereAdded() throws Exception {
        Phone.start();
        Graphics graphics = Image.createImage(176, 208).getGraphics();
        OptionMenu tabs = new OptionMenu(176, 208, 0, 60, false);
        tabs.addClass("Look");
        tabs.addClass("Take");
        // selectedIndex is static and shared by every bar, so it is reset before the presses are
        // counted.
        OptionMenu.selectedIndex = 0;
        for (int i = 0; i < 4; i++) {
            tabs.handleKey(4);
        }
        // Four presses over two tabs stop at the last one, index 1.
        assertEquals(1, OptionMenu.selectedIndex);
        tabs.paint(graphics);

        OptionMenu icons = new OptionMenu(176, 208, 0, 60, true);
        icons.addImage(Image.createImage(20, 20));
        icons.handleKey(4);
        icons.paint(graphics);
        // The icon bar starts from the 1 that the tab bar left in the shared static.
        assertEquals(2, OptionMenu.selectedIndex);
    }
}
