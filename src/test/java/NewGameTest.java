import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * New game: hero pick, point allocation, confirm, intro, loading, and the hero's starting state on
 * the field.
 */
public class NewGameTest {

    /** Base strength..wisdom, max HP and max MP after fixing the hero, with the points left. */
    private static void assertStats(GameState g, int str, int dex, int intel, int vit, int wis, int hp, int mp, int points) {
        assertEquals(str, g.strength);
        assertEquals(dex, g.agility);
        assertEquals(intel, g.intelligence);
        assertEquals(vit, g.vitality);
        assertEquals(wis, g.wisdom);
        assertEquals(hp, g.healthMax);
        assertEquals(mp, g.manaMax);
        assertEquals(points, g.points);
    }

    /** Field state right after loading: map 0, start tile, money 500, the bag and the skill keys. */
    private static void assertStart(GameState g, int hero, int hp, int mp, int[][] bag) {
        assertEquals(hero, g.mode);
        assertEquals(0, g.mapId);
        assertEquals(5, g.cursorX);
        assertEquals(18, g.cursorY);
        assertEquals(500, g.money);
        assertEquals(hp, g.health);
        assertEquals(hp, g.healthMax);
        assertEquals(mp, g.mana);
        assertEquals(mp, g.manaMax);
        for (int i = 0; i < bag.length; i++) {
            assertEquals("item " + i, bag[i][0], g.items[i].id);
            assertEquals("count " + i, bag[i][1], g.items[i].values[1]);
            assertEquals("equipped " + i, bag[i][2], g.items[i].equipped);
        }
        assertEquals(0, g.items[bag.length].id);
        for (int k = 0; k < 3; k++) {
            assertEquals(2 + k + hero * 5, g.slotCards[3 + k]);
        }
    }

    @Test
    public void archerSpendsAndRefundsPointsThenOpensOnTheFieldWithHerStart() {
        GameScreen screen = Phone.toMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 3);
        Phone.press(Phone.RIGHT);
        assertEquals(1, screen.gameLogic.cursors[0]);
        Phone.press(Phone.FIRE);
        GameState g = screen.gameLogic;
        assertEquals(1, g.menuPages[0]);
        assertStats(g, 40, 80, 40, 20, 20, 320, 160, 10);

        // Confirming with points left is refused; nothing comes back below the base.
        Phone.press(Phone.FIRE);
        assertEquals(1, g.menuPages[0]);
        Phone.press(Phone.LEFT);
        assertStats(g, 40, 80, 40, 20, 20, 320, 160, 10);

        // Intelligence adds 4 max HP for her, vitality 4 max MP; a refund takes them back.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 2);
        assertStats(g, 40, 80, 42, 22, 20, 328, 168, 6);
        Phone.press(Phone.STAR);
        assertEquals(2, g.menuPages[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, g.menuPages[0]);
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.RIGHT, 7);
        assertStats(g, 46, 80, 42, 22, 20, 328, 168, 0);

        // "No" goes back to the points, "yes" starts the intro.
        Phone.press(Phone.FIRE);
        assertEquals(3, g.menuPages[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, g.menuPages[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 4);
        Phone.press(Phone.POUND);
        Phone.waitState(screen, 17);
        assertStart(g, 1, 328 + 196, 168 + 196, new int[][] {{9, 0, 1}, {100, 5, 0}, {101, 3, 0}, {110, 2, 0}});
        for (int i = 0; i < 20 && screen.stateId == 17; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(screen, 6);
    }

    @Test
    public void warriorChosenAfterBackingOutOfTheMageAndIntroRunsToItsEnd() {
        GameScreen screen = Phone.toMenu(false);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 3);
        Phone.press(Phone.LEFT);
        assertEquals(2, screen.gameLogic.cursors[0]);
        Phone.press(Phone.FIRE);
        GameState g = screen.gameLogic;
        assertStats(g, 20, 20, 40, 60, 60, 240, 600, 10);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, g.menuPages[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertStats(g, 60, 40, 60, 20, 20, 600, 120, 10);

        // His intelligence gives 5 max HP a point, vitality 3 max MP.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT, 8);
        assertStats(g, 60, 40, 61, 21, 28, 605, 123, 0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 4);
        Phone.waitState(screen, 17);
        assertStart(g, 0, 605 + 245, 123 + 147, new int[][] {{1, 0, 1}, {25, 0, 1}, {100, 5, 0}, {101, 3, 0}, {110, 2, 0}});
    }
}
