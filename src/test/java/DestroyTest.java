/*
 * Ends the MIDlet from the main menu as the phone would, by calling destroyApp, and expects the
 * music player released and AdvMain's canvas cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DestroyTest {
    @Test
    public void thePhoneEndingTheMidletReleasesTheMusic() throws Exception {
        Phone.mainMenu();
        assertEquals(400, Phone.music());
        AdvMain.instance.destroyApp(true);
        assertEquals(0, Phone.music());
        assertNull(AdvMain.canvas);
    }
}
