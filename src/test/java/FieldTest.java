import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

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
        assertEquals(0, g.mapId);
        assertEquals(13, col(g));
        assertEquals(29, row(g));

        // The status bar shows the level (50 at the start) with its digit strip: given a strip
        // whose cells have colours of their own, the tens slot shows cell 5 and the units slot 0.
        int[] cells = new int[60 * 7];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = 0xFF000000 | digitColour(i % 60 / 6);
        }
        screen.uiRenderer.gaugeImages[6] = Image.createRGBImage(cells, 60, 7, false);
        int x = 120 - screen.uiRenderer.gaugeImages[0].getWidth() / 2 + 9;
        int y = 320 - screen.uiRenderer.gaugeImages[0].getHeight() + 24;
        int[] rgb = new int[12];
        for (int i = 0; i < 50 && (rgb[5] != digitColour(5) || rgb[11] != digitColour(0)); i++) {
            Phone.pause(100);
            screen.getBackBuffer().getRGB(rgb, 0, 12, x, y, 12, 1);
            rgb[5] &= 0xFFFFFF;
            rgb[11] &= 0xFFFFFF;
        }
        assertEquals(digitColour(5), rgb[5]);
        assertEquals(digitColour(0), rgb[11]);

        // The Elder stands at (13,25): the hero stops in front of him.
        assertEquals(40, walk(Phone.UP, 160));
        assertEquals(10, g.aheadTiles[0]);
        // Left: the view scrolls to the map's edge, then the hero walks on up to the wall ring.
        walk(Phone.LEFT, 400);
        assertEquals(0, g.cursorX);
        assertTrue(g.playerX < 120);
        assertEquals(2, col(g));
        assertEquals(1, g.aheadTiles[0]);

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
        assertEquals(19, g.mapId);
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
        assertEquals(0, g.mapId);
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
        assertEquals(5, g.aheadTiles[0]);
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
        assertEquals(4, g.mapId);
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

        // The dash trail is drawn at alpha 120: the painter blends the sprite over what lies
        // under it, placed by its anchor (3 centres it), and leaves no opaque copy on top.
        Image under = Image.createImage(40, 40);
        int[] red = new int[100];
        for (int i = 0; i < red.length; i++) {
            red[i] = 0xFFFF0000;
        }
        AlphaPainter painter = new AlphaPainter();
        painter.setAlpha(120);
        painter.drawImage(under.getGraphics(), Image.createRGBImage(red, 10, 10, true), 20, 20, 3);
        int[] rgb = new int[40];
        under.getRGB(rgb, 0, 40, 0, 20, 40, 1);
        assertEquals(0xFF, rgb[20] >> 16 & 0xFF);
        assertTrue(Math.abs((rgb[20] >> 8 & 0xFF) - 135) < 10);
        assertEquals(0xFFFFFF, rgb[26] & 0xFFFFFF);

        // Maps 11..17 and 31..36 take their night look (mapLit off) from 22:00 to 0:59 only:
        // map 12 through exit 67, at 11:30 and at 23:30 local time.
        TimeZone zone = TimeZone.getDefault();
        assertFalse(nightOnMap12At(screen, 11));
        assertTrue(nightOnMap12At(screen, 23));
        TimeZone.setDefault(zone);
    }

    private static int digitColour(int digit) {
        return 0xFF0000 | (digit * 20 + 30) << 8;
    }

    private static boolean nightOnMap12At(GameScreen screen, int hour) {
        int day = 24 * 3600000;
        int offset = (int) (((hour * 60 + 30) * 60000L - System.currentTimeMillis() % day) % day);
        if (offset > day / 2) {
            offset -= day;
        } else if (offset < -day / 2) {
            offset += day;
        }
        TimeZone.setDefault(new SimpleTimeZone(offset, "local"));
        screen.gameLogic.aheadTiles[0] = 67;
        screen.gameLogic.nextScene = 2;
        screen.setState((byte) 5);
        for (int i = 0; i < 100 && screen.stateId == 5; i++) {
            Phone.pause(100);
        }
        for (int i = 0; i < 20 && screen.stateId == 17; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(screen, 6);
        assertEquals(12, screen.gameLogic.mapId);
        return !screen.gameLogic.mapLit;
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
