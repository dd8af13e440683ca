/*
 * Pausing during play switches to the in-game menu and turns the sound off, and a later startApp
 * shows the same canvas again instead of building a new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pausingDuringPlayShowsTheGameMenuAndStartAppShowsTheSameCanvas() throws Exception {
        GameCanvas canvas = Phone.newGame();
        AdvMain.instance.pauseApp();
        // The state may change only after pauseApp returns, so it is polled.
        Phone.waitFor(() -> canvas.gameState == 2);
        assertFalse((Boolean) Phone.get(GameCanvas.class, "soundEnabled"));
        assertEquals(0, Phone.music());

        AdvMain.instance.startApp();
        assertSame(canvas, AdvMain.canvas);
        assertSame(canvas, Display.getDisplay(AdvMain.instance).getCurrent());
        assertEquals(2, canvas.gameState);
    }
}
