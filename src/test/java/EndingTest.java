import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The last chapter's end: the five talks in the camp, the ending scroll and the clear save.
 */
public class EndingTest {

    static int column(GameState gs) {
        return gs.cursorX + 1 + (gs.playerX + gs.offsetX) / 16;
    }

    /** Holds Left or Right until the hero stands in the column. */
    static void walkTo(GameState gs, int col) {
        int key = column(gs) < col ? Phone.RIGHT : Phone.LEFT;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        for (int i = 0; i < 500 && column(gs) != col; i++) {
            Phone.pause(10);
        }
        display.keyReleased(key);
        Phone.pause(300);
        assertEquals(col, column(gs));
    }

    /** Holds Up until an NPC (codes 10..14) stands in front, then talks to it to the end of the talk. */
    static void talkAbove(GameScreen screen, int npc) {
        GameState gs = screen.gameLogic;
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.UP);
        for (int i = 0; i < 500 && gs.aheadTiles[0] != npc && gs.aheadTiles[1] != npc; i++) {
            Phone.pause(10);
        }
        display.keyReleased(Phone.UP);
        Phone.pause(300);
        Phone.press(Phone.FIRE);
        if (screen.stateId == 14) {
            // A shop NPC greets first; its second button is the talk.
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
        }
        assertEquals(17, screen.stateId);
        for (int i = 0; i < 10 && screen.stateId == 17; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(npc - 10, gs.selected);
        assertEquals(1, gs.cleared[npc - 10]);
    }

    /** From the camp's landing cell: the five NPCs stand in row 8, codes 10..14 in columns 7..23. */
    static void talkToAll(GameScreen screen, int[] order) {
        for (int i = 0; i < order.length; i++) {
            walkTo(screen.gameLogic, 7 + 4 * order[i]);
            talkAbove(screen, 10 + order[i]);
        }
    }

    /** The ending scroll, then the clear save: slot 0, "no" once, then yes; back on the main menu. */
    static void clearSave(GameScreen screen, int count) {
        Phone.waitState(screen, 32);
        Phone.waitState(screen, 33);
        GameState gs = screen.gameLogic;
        assertEquals(0, gs.menuPages[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, gs.menuPages[0]);
        assertEquals(count, gs.clearCount);
        // Right soft does not leave the slot choice.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, gs.menuPages[0]);
        Phone.press(Phone.FIRE);
        assertEquals(2, gs.menuPages[0]);
        assertEquals(1, gs.cursors[1]);
        Phone.press(Phone.FIRE);
        assertEquals(1, gs.menuPages[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(3, gs.menuPages[0]);
        Phone.waitState(screen, 2);
        Phone.pause(300);
    }

    @Test
    public void lastChapterEndsInTheEndingAndTheClearSaveCountsClears() throws Exception {
        GameScreen screen = Phone.newGame(0);
        GameState gs = screen.gameLogic;
        // Chapter 21 as the last foe leaves it: its kill counted, chapter 0's talks long done.
        gs.stage = 21;
        gs.stageProgress[0] = 1;
        gs.achievements[1] = 1;
        // The return scroll (bag slot 4) takes the hero to the camp, as the last foe's death does.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(screen, 13);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 5);
        Phone.waitState(screen, 6);
        assertEquals(38, gs.mapId);
        SaveLoadTest.save(screen, 2);

        // Load that save from the main menu.
        SaveLoadTest.quitToMenu(screen);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 7);
        Phone.pause(300);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 6);
        gs = screen.gameLogic;
        assertEquals(38, gs.mapId);
        assertEquals(21, gs.stage);

        // Four talks leave the ending waiting for the fifth.
        talkToAll(screen, new int[] {2, 1, 0, 3});
        assertEquals(6, screen.stateId);
        talkToAll(screen, new int[] {4});
        clearSave(screen, 1);
        assertEquals(1, SaveLoadTest.slot(0)[46]);
        assertEquals(21, SaveLoadTest.slot(0)[31]);

        // The load screen shows the cleared hero; the slot loads with its clear count.
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 7);
        Phone.pause(300);
        gs = screen.gameLogic;
        assertEquals("英雄 希安 LV.50", gs.lines[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 6);
        assertEquals(1, gs.clearCount);

        // A second clear counts 2, and a slot cleared twice does not load.
        talkToAll(screen, new int[] {4, 3, 2, 1, 0});
        clearSave(screen, 2);
        assertEquals(2, SaveLoadTest.slot(0)[46]);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 7);
        Phone.pause(300);
        gs = screen.gameLogic;
        assertEquals("英雄 希安 LV.50", gs.lines[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, gs.menuPages[0]);
        assertEquals(7, screen.stateId);
        assertTrue(gs.saveExists);
    }
}
