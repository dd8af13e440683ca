/*
 * Toggles sound from the main menu, where both the label and the menu music follow, and from the
 * in-game menu, where only the label is checked. RIGHT_SOFT leaves the sound menu for whichever
 * menu opened it.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundTogglesTheLabelAndTheMenuMusicAndInGameTheLabel() throws Exception {
        GameCanvas canvas = Phone.mainMenu();
        assertEquals(400, Phone.music());
        // Kept so its own state can be checked once Sound has turned the music off.
        Player playing = (Player) Phone.get(MidiPlayer.class, "player");
        // Loading again while the music plays keeps the player that Sound stops.
        MidiPlayer.play();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(6, canvas.gameState);
        assertEquals(asList("Sound: On"), Phone.menu("soundMenu"));
        Phone.press(Phone.FIRE);
        assertEquals(asList("Sound: Off"), Phone.menu("soundMenu"));
        assertEquals(0, Phone.music());
        assertEquals(Player.CLOSED, playing.getState());
        Phone.press(Phone.FIRE);
        assertEquals(asList("Sound: On"), Phone.menu("soundMenu"));
        assertEquals(400, Phone.music());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, canvas.gameState);

        // Two FIREs on the main menu start a new game; then RIGHT_SOFT and the in-game menu's
        // third entry open the sound menu.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, canvas.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(asList("Sound: Off"), Phone.menu("soundMenu"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, canvas.gameState);
    }
}
