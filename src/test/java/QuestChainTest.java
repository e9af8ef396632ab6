import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The quest chain's fixed talks: the chapter-11 door, the town's east gate refused too early,
 * the camp arrival of chapter 13 and an arena's intro talk.
 */
public class QuestChainTest {

    /** Holds Right until the screen leaves state 6 (a talk or a map change). */
    static void walkEast(GameScreen screen) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 1000 && screen.stateId == 6; i++) {
            Phone.pause(10);
            // A turn, a hit or the map's first frames can leave the hero idle with the key held:
            // press it again, as a player would.
            if (i % 50 == 49 && screen.gameLogic.inputState == 0) {
                display.keyPressed(Phone.RIGHT);
            }
        }
        display.keyReleased(Phone.RIGHT);
        Phone.pause(300);
    }

    static void endTalk(GameScreen screen) {
        for (int i = 0; i < 10 && screen.stateId == 17; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(screen, 6);
    }

    @Test
    public void doorGateCampAndArenaOpenTheirTalks() throws Exception {
        GameScreen screen = Phone.newGame(0);
        GameState gs = screen.gameLogic;
        gs.achievements[1] = 1;
        // Chapter 11: back out of arena 23 (its gate 92) onto map 22 and bump the door to the east:
        // the gameTxt_5 #01 talk opens and counts the step.
        gs.stage = 11;
        gs.aheadTiles[0] = 92;
        gs.nextScene = 2;
        screen.setState((byte) 5);
        Phone.waitState(screen, 6);
        assertEquals(22, gs.mapId);
        walkEast(screen);
        assertEquals(17, screen.stateId);
        assertEquals(1, gs.dialogIndex);
        assertEquals(1, gs.stageProgress[0]);
        endTalk(screen);
        gs.stageProgress[0] = 0;
        // Back to town (the start cell) as a return scroll does.
        gs.nextScene = 3;
        screen.setState((byte) 5);
        Phone.waitState(screen, 6);
        assertEquals(0, gs.mapId);

        // Chapter 12: the east gate opens the gameTxt_5 #04 talk and keeps the hero in town.
        gs.stage = 12;
        walkEast(screen);
        assertEquals(17, screen.stateId);
        assertEquals(4, gs.dialogIndex);
        assertTrue(gs.lines.length > 0);
        endTalk(screen);
        assertEquals(0, gs.mapId);

        // Chapter 13: the gate leads to the camp, whose arrival talk (the Tailor) completes the step.
        gs.stage = 13;
        walkEast(screen);
        Phone.waitState(screen, 17);
        // setState sets stateId before the talk's enterState works out bossMode: let it finish.
        for (int i = 0; i < 30 && gs.bossMode != 1; i++) {
            Phone.pause(100);
        }
        assertEquals(38, gs.mapId);
        assertEquals(2, gs.selected);
        assertEquals(1, gs.stageProgress[0]);
        assertEquals(1, gs.bossMode);
        endTalk(screen);

        // Chapter 14: the map-22 door's exit 96 leads to arena 23, whose arrival opens its intro
        // talk from gameTxt_5 (the exit is taken directly, as canStep does).
        gs.stage = 14;
        gs.aheadTiles[0] = 96;
        gs.nextScene = 2;
        screen.setState((byte) 5);
        Phone.waitState(screen, 17);
        assertEquals(23, gs.mapId);
        assertEquals(10 + gs.mode * 10, gs.dialogIndex);
        assertTrue(gs.lines.length > 0);
    }
}
