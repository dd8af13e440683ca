/*
 * Use on the desk opens a list of two entries: Examine shows the scratches, and Use reports the
 * lock. The world's state is 1 while that list is open and 0 after the locked drawer.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UseTest {
    @Test
    public void useOpensTheInfoListWhoseEntriesExamineOrUse() throws Exception {
        Phone.newGame();
        Phone.choose(2, 0);
        assertEquals(1, GameCanvas.world.state);
        assertEquals(asList("Examine", "Use"), Phone.items(6));
        Phone.press(Phone.FIRE);
        assertEquals("Fresh scratches around the lock. Someone opened it lately.", Phone.text());
        Phone.choose(2, 0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("The drawer does not open: it is locked.", Phone.text());
        assertEquals(0, GameCanvas.world.state);
    }
}
