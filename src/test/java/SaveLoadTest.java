import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Saving to a slot from the pause menu and loading it from the main menu.
 */
public class SaveLoadTest {

    /** ehslot_N.dat as the 300 big-endian ints the game writes. */
    static int[] slot(int n) throws Exception {
        return Phone.record("ehslot_" + n + ".dat");
    }

    /** From the field through the pause menu's quit row (yes) to the main menu. */
    static void quitToMenu(GameScreen screen) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 23);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 2);
        Phone.pause(300);
    }

    /** A direction key held down for a while, as a player walks. */
    static void hold(int key, int ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Phone.pause(ms);
        display.keyReleased(key);
        Phone.pause(400);
    }

    /** Field -> pause menu -> save row -> slot (Right times) -> yes -> back on the pause menu -> field. */
    static void save(GameScreen screen, int right) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 20);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 21);
        Phone.press(Phone.RIGHT, right);
        Phone.press(Phone.FIRE);
        assertEquals(1, screen.gameLogic.menuPages[0]);
        assertEquals(1, screen.gameLogic.cursors[1]);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 20);
        Phone.pause(300);
        assertEquals(1, screen.gameLogic.cursors[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 6);
    }

    @Test
    public void savedGameComesBackTheSameAndASecondSaveOverwrites() throws Exception {
        GameScreen screen = Phone.newGame(1);
        GameState gs = screen.gameLogic;

        // The save row is refused on a boss map.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        gs.mapId = 29;
        Phone.press(Phone.FIRE);
        assertEquals(20, screen.stateId);
        gs.mapId = 0;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 6);

        // Some progress, as later play leaves it.
        gs.money = 4321;
        gs.stage = 3;
        gs.stageProgress[0] = 7;
        gs.sideQuest = 2;
        gs.collected[1] = 1;
        gs.clearedStages[4] = 1;
        gs.achievements[1] = 1;
        gs.items[2].values[1] = 4;
        save(screen, 0);
        assertEquals(4321, slot(0)[19]);

        // Walk, spend, and save again to the same slot: it asks to overwrite, and overwrites.
        hold(Phone.RIGHT, 700);
        hold(Phone.DOWN, 500);
        gs.money = 1234;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 21);
        assertTrue(gs.saveExists);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(screen, 6);
        save(screen, 0);
        int[] saved = slot(0);
        assertEquals(1234, saved[19]);
        int x = gs.cursorX, y = gs.cursorY, playerX = gs.playerX, playerY = gs.playerY;
        assertTrue(x != 5 || y != 18 || playerX != 120 || playerY != 164);

        // Quit to the title: the menu cursor starts on the load row.
        quitToMenu(screen);
        assertEquals(1, screen.gameLogic.cursors[0]);
        gs = screen.gameLogic;
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 7);
        Phone.pause(300);
        assertTrue(gs.saveExists);
        assertEquals("塞伊纳 LV.50", gs.lines[0]);
        assertEquals(saved[0] + "/" + saved[1] + "/" + saved[2] + "  " + saved[3] + ":" + saved[4], gs.lines[3]);

        // An empty slot shows no summary and cannot be loaded.
        Phone.press(Phone.RIGHT);
        assertFalse(gs.saveExists);
        Phone.press(Phone.FIRE);
        assertEquals(0, gs.menuPages[0]);
        assertEquals(7, screen.stateId);

        // Slot 0, yes: the game goes on where it was saved.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(1, gs.menuPages[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 6);
        assertEquals(1, gs.mode);
        assertEquals(0, gs.mapId);
        assertEquals(x, gs.cursorX);
        assertEquals(y, gs.cursorY);
        assertEquals(playerX, gs.playerX);
        assertEquals(playerY, gs.playerY);
        assertEquals(1234, gs.money);
        assertEquals(3, gs.stage);
        assertEquals(7, gs.stageProgress[0]);
        assertEquals(2, gs.sideQuest);
        assertEquals(4, gs.items[2].values[1]);
        assertEquals(9, gs.items[0].id);
        assertEquals(1, gs.items[0].equipped);

        // Saved again from the loaded game, every field but the date is what was saved.
        save(screen, 2);
        int[] again = slot(2);
        for (int i = 5; i < 300; i++) {
            assertEquals("int " + i, saved[i], again[i]);
        }
    }
}
