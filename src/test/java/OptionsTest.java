/*
 * Drives the running MIDlet through Phone's keys to check the options screen (state 8), the help
 * screen (state 9) and the field's pause menu (state 20) with its options (22), quit (23) and help
 * (24) screens. The first test changes options, reads option.dat back as ints, then starts the
 * MIDlet again on the same emulator and checks the values are loaded. The tests follow state ids
 * and the cursor and page fields on GameState. They read the frame delay by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Options, help and the pause menu, from the main menu and from the field.
 */
public class OptionsTest {

    /** Starts the MIDlet again on the same emulator (same record stores) after the first one ended. */
    static GameScreen restart(GameScreen old) {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits up to 10 s for a GameScreen other than the old one; without the identity check, a
        // stale old screen would pass at once.
        for (int i = 0; i < 100 && (!(Phone.current() instanceof GameScreen) || Phone.current() == old); i++) {
            Phone.pause(100);
        }
        return (GameScreen) Phone.current();
    }

    /** option.dat as the four big-endian ints the game writes: volume, speed, 0/1 sound, 0/1 music. */
    static int[] options() throws Exception {
        return Phone.record("option.dat");
    }

    /**
     * getDeclaredField only searches GameCanvasBase itself, so frameDelay has to be declared
     * there, not on GameScreen.
     */
    static int frameDelay(GameScreen screen) throws Exception {
        Field f = GameCanvasBase.class.getDeclaredField("frameDelay");
        f.setAccessible(true);
        return f.getInt(screen);
    }

    @Test
    public void changedOptionsAreWrittenAndComeBackOnTheNextStart() throws Exception {
        // Answering the sound prompt with the left soft key starts with sound on; level 3 and a
        // 110 ms frame are the values before any change.
        GameScreen screen = Phone.toMenu(true);
        assertEquals(3, screen.scenePlayer.level);
        assertEquals(110, frameDelay(screen));
        // With sound on, the sound thread takes every one-shot sound asked for and ends it.
        screen.scenePlayer.stop();
        for (int i = 0; i < 200; i++) {
            screen.scenePlayer.playScene(false, (byte) 0);
            // Gives each sound up to 500 ms to be taken before asserting it is no longer playing.
            for (int w = 0; w < 100 && screen.scenePlayer.playing; w++) {
                Phone.pause(5);
            }
            assertFalse("sound " + i + " was not taken", screen.scenePlayer.playing);
        }
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 8);
        assertEquals(0, screen.gameLogic.cursors[0]);

        // Volume and speed wrap both ways, music toggles, the rows wrap.
        Phone.press(Phone.LEFT, 4);
        // Four Left from level 3 pass 2, 1, 0 and wrap to 4; two Right then wrap 4 to 0 and stop
        // on 1.
        assertEquals(4, screen.scenePlayer.level);
        Phone.press(Phone.RIGHT, 2);
        assertEquals(1, screen.scenePlayer.level);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 2);
        // Two Right land the speed on 0, and one Left from there wraps it to 2.
        assertEquals(0, screen.difficulty);
        Phone.press(Phone.LEFT);
        assertEquals(2, screen.difficulty);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertFalse(screen.musicOn);
        Phone.press(Phone.DOWN);
        // Down from the music row wraps back to row 0.
        assertEquals(0, screen.gameLogic.cursors[0]);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 2);
        // Leaving options returns to the main menu with its cursor still on the options row.
        assertEquals(2, screen.gameLogic.cursors[0]);
        int[] saved = options();
        assertEquals(4, saved.length);
        assertEquals(1, saved[0]);
        assertEquals(2, saved[1]);
        assertEquals(0, saved[2]);
        assertEquals(1, saved[3]);

        // Exit from the menu, start again: the options are read back, speed 2 is a 70 ms frame.
        Phone.press(Phone.DOWN, 3);
        // Three Down from row 2 reach the exit row; firing it ends the MIDlet, and restart opens a
        // new one.
        Phone.press(Phone.FIRE);
        GameScreen again = restart(screen);
        assertNotSame(screen, again);
        assertEquals(1, again.scenePlayer.level);
        assertEquals(2, again.difficulty);
        assertFalse(again.musicOn);
        // A 70 ms frame for speed 2, against 110 ms at the start.
        assertEquals(70, frameDelay(again));
    }

    @Test
    public void helpTopicsWrapAndPagesStopAtTheirEnds() {
        GameScreen screen = Phone.toMenu(false);
        // Row 3 of the main menu opens help.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 9);
        GameState g = screen.gameLogic;
        assertEquals(0, g.menuPages[0]);
        // counters[0] holds the page count of the current topic; moving Down one more time than
        // that stops on the last page, and Up stops on page 0.
        int pages = g.counters[0];
        assertTrue(pages > 1);
        String first = g.messages[0];
        Phone.press(Phone.DOWN, pages + 1);
        assertEquals(pages - 1, g.cursors[0]);
        Phone.press(Phone.UP, pages + 1);
        assertEquals(0, g.cursors[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, g.menuPages[0]);
        assertFalse(first.equals(g.messages[0]));
        // Two Left from topic 1 pass 0 and wrap to 11; one Right then wraps 11 back to topic 0 and
        // its first text.
        Phone.press(Phone.LEFT, 2);
        assertEquals(11, g.menuPages[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(0, g.menuPages[0]);
        assertEquals(first, g.messages[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 2);
        assertEquals(3, g.cursors[0]);
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpAndQuitsToTheTitleWithoutSaving() throws Exception {
        GameScreen screen = Phone.newGame(0);
        GameState g = screen.gameLogic;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 20);
        assertEquals(0, g.cursors[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 20);
        // Up from row 0 wraps to row 4, the quit row.
        Phone.press(Phone.UP);
        assertEquals(4, g.cursors[0]);

        // Row 3 is help; its Right pages the topic, and the soft key returns with the cursor kept.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 24);
        Phone.press(Phone.RIGHT);
        assertEquals(1, g.menuPages[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 20);
        assertEquals(3, g.cursors[0]);

        // Row 2 is options; one Right on the speed row, and the left soft key writes option.dat
        // before returning.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 22);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(screen, 20);
        assertEquals(2, g.cursors[0]);
        assertEquals(2, options()[1]);

        // Quit: the soft key and "no" come back to the pause menu, "yes" to the title menu.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 23);
        // The soft key on the quit prompt cancels to the pause menu with the cursor still on the
        // quit row.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 20);
        assertEquals(4, g.cursors[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 23);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 20);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 23);
        // "Yes" builds a fresh GameState for the title menu.
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 2);
        assertNotSame(g, screen.gameLogic);
        assertEquals(0, screen.gameLogic.cursors[0]);
        // The only record store is option.dat, so quitting wrote no save slot.
        String[] stores = RecordStore.listRecordStores();
        assertEquals(1, stores.length);
        assertEquals("option.dat", stores[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 3);
    }
}
