/*
 * Drives start-up only through Phone key presses, checking GameScreen's stateId, volume level,
 * music flag and menu cursor after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start-up: logo, sound prompt, title and the main menu's rows.
 */
public class StartTest {

    @Test
    public void startsThroughPromptAndTitleToMenuAndEachRowOpensItsScreen() {
        GameScreen screen = Phone.start();
        assertEquals(0, screen.stateId);
        Phone.waitState(screen, 99);
        // Answering the prompt (state 99) with the right soft key leaves volume at 0 and music
        // off.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 1);
        assertEquals(0, screen.scenePlayer.level);
        assertFalse(screen.musicOn);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 2);
        assertEquals(0, screen.gameLogic.cursors[0]);

        // These are the states opened by rows 0 to 4. After each one, the right soft key returns
        // to state 2 and DOWN advances, so row 5 ends selected.
        int[] opens = {3, 7, 8, 9, 34};
        for (int row = 0; row < opens.length; row++) {
            assertEquals(row, screen.gameLogic.cursors[0]);
            Phone.press(Phone.FIRE);
            Phone.waitState(screen, opens[row]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitState(screen, 2);
            Phone.press(Phone.DOWN);
        }
        // FIRE on row 5 changes the current MIDlet, compared by reference.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.FIRE);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundOnAnswerKeepsVolumeAndCursorWraps() {
        GameScreen screen = Phone.toMenu(true);
        assertTrue(screen.scenePlayer.level > 0);
        assertTrue(screen.musicOn);
        // With rows 0 to 5, UP from 0 wraps to 5 and DOWN wraps back.
        Phone.press(Phone.UP);
        assertEquals(5, screen.gameLogic.cursors[0]);
        Phone.press(Phone.DOWN);
        assertEquals(0, screen.gameLogic.cursors[0]);
    }
}
