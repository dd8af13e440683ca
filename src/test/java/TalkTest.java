import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Talking to the butler, the only entry of class 4, shows his words as the play screen's text.
 */
public class TalkTest {
    @Test
    public void talkingToTheButlerShowsHisWords() throws Exception {
        Phone.newGame();
        Phone.choose(4, 0);
        assertEquals("The butler says: The master left in a hurry tonight, and he locked his desk first.",
                Phone.text());
    }
}
