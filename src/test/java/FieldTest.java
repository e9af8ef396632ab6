import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The field: walking, walls and NPCs, exits between maps, the warp list, the dash and the map view.
 * Cells are (column, row) of the hero's feet as the map files count them (res.md's town layout).
 */
public class FieldTest {

    @Test
    public void walksIntoNpcAndWallsTakesAnExitAndBackAndShowsTheMap() {
        GameScreen screen = Phone.newGame(0);
        GameState g = screen.gameLogic;
        assertEquals(0, g.equippedItem);
        assertEquals(13, col(g));
        assertEquals(29, row(g));

        // The Elder stands at (13,25): the hero stops in front of him.
        assertEquals(40, walk(Phone.UP, 160));
        assertEquals(10, g.animFrames[0]);
        // Left: the view scrolls to the map's edge, then the hero walks on up to the wall ring.
        walk(Phone.LEFT, 400);
        assertEquals(0, g.cursorX);
        assertTrue(g.playerX < 120);
        assertEquals(2, col(g));
        assertEquals(1, g.animFrames[0]);

        // Key 0 shows the town's map (its blue frame); any key goes back.
        Phone.press('0');
        Phone.waitState(screen, 18);
        assertTrue(mapFramePixels(screen) > 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(screen, 6);

        // The west gate (column 0, rows 19..21) leads through the loading screen to map 19, two
        // cells inside its east gate; walking back east returns beside the town's west gate.
        walk(Phone.UP, (row(g) - 20) * 16);
        assertEquals(20, row(g));
        walk(Phone.LEFT, 16);
        Phone.waitState(screen, 6);
        assertEquals(19, g.equippedItem);
        assertEquals(27, col(g));
        assertEquals(30, row(g));
        assertEquals(1, g.clearedStages[18]);
        // Map 19 is below ground: the map view shows the notice, not the map.
        Phone.press('0');
        Phone.waitState(screen, 18);
        assertEquals(0, mapFramePixels(screen));
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 6);
        walk(Phone.RIGHT, 16);
        Phone.waitState(screen, 6);
        assertEquals(0, g.equippedItem);
        assertEquals(2, col(g));
        assertEquals(20, row(g));
    }

    @Test
    public void warpListRefusesLockedDestinationsAndWarpsToAnUnlockedOneWhereTheHeroDashes() {
        GameScreen screen = Phone.newGame(0);
        GameState g = screen.gameLogic;
        // The warp stone lies at (13,33), four rows below the start; the hero walks up to it (a
        // stone can be stepped on).
        walk(Phone.DOWN, 64);
        assertEquals(5, g.animFrames[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 19);
        // Nothing is unlocked yet: every row is refused.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.FIRE);
            assertEquals(19, screen.stateId);
            Phone.press(Phone.DOWN);
        }
        // Row 0 (map 4) unlocks once map 4 has been visited; row 1 (map 6) stays locked.
        g.clearedStages[3] = 1;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(19, screen.stateId);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 5);
        for (int i = 0; i < 100 && (screen.stateId == 5 || screen.stateId == 6); i++) {
            Phone.pause(100);
        }
        // The arrival talk on map 4 is paged through.
        for (int i = 0; i < 20 && screen.stateId == 17; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(screen, 6);
        assertEquals(4, g.equippedItem);
        assertEquals(15, col(g));
        assertEquals(3, row(g));

        // A quick double tap dashes on a field map (not in town).
        int x = worldX(g);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 2; i++) {
            display.keyPressed(Phone.LEFT);
            Phone.pause(40);
            display.keyReleased(Phone.LEFT);
            Phone.pause(40);
        }
        assertEquals(5, g.inputState);
        Phone.pause(1500);
        assertEquals(0, g.inputState);
        assertTrue(x - worldX(g) >= 24);
    }

    static int worldX(GameState g) {
        return g.cursorX * 16 + g.offsetX + g.playerX;
    }

    static int worldY(GameState g) {
        return g.cursorY * 16 + g.offsetY + g.playerY;
    }

    static int col(GameState g) {
        return worldX(g) / 16 + 1;
    }

    static int row(GameState g) {
        return worldY(g) / 16 + 1;
    }

    /** Holds a direction until the hero has moved px pixels or stands still; returns the distance. */
    static int walk(int key, int px) {
        GameState g = ((GameScreen) Phone.current()).gameLogic;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int x = worldX(g), y = worldY(g), moved = 0;
        long still = System.currentTimeMillis();
        display.keyPressed(key);
        while (moved < px && System.currentTimeMillis() - still < 600) {
            Phone.pause(2);
            int m = Math.abs(worldX(g) - x) + Math.abs(worldY(g) - y);
            if (m != moved) {
                moved = m;
                still = System.currentTimeMillis();
            }
        }
        display.keyReleased(key);
        Phone.pause(300);
        return Math.abs(worldX(g) - x) + Math.abs(worldY(g) - y);
    }

    /** Pure blue pixels (the minimap's frame) inside the map panel of the back buffer. */
    static int mapFramePixels(GameScreen screen) {
        int[] rgb = new int[140 * 168];
        screen.getBackBuffer().getRGB(rgb, 0, 140, 50, 76, 140, 168);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFF) {
                n++;
            }
        }
        return n;
    }
}
