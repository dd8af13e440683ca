/*
 * Looks at the desk, which always gives the same text, and at the window, which gives one of three
 * remarks at random.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LookTest {
    @Test
    public void lookShowsTheThingsTextAndTheWindowARandomRemark() throws Exception {
        Phone.newGame();
        Phone.choose(0, 0);
        assertEquals("An oak desk. Its drawer is locked.", Phone.text());
        Phone.choose(0, 1);
        // The text is also the failure message, so a miss shows which remark came.
        assertTrue(Phone.text(), asList("Fog presses against the glass.", "A cab rattles past below.",
                "Somewhere a clock strikes nine.").contains(Phone.text()));
    }
}
