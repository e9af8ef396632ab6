import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The status menu (state 13): inventory, attribute points, skills, quests and item use.
 */
public class StatusMenuTest {

    /** Holds a direction key until the view cursor reaches (cx, cy). */
    private static void walkTo(GameScreen screen, int key, int cx, int cy) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        for (int i = 0; i < 300 && (screen.gameLogic.cursorX != cx || screen.gameLogic.cursorY != cy); i++) {
            Phone.pause(20);
        }
        display.keyReleased(key);
        Phone.pause(300);
    }

    @Test
    public void boughtStoneUpgradesWeaponAndGearPotionsAndQuickKeyWork() {
        GameScreen screen = Phone.newGame(0);
        GameState g = screen.gameLogic;
        // The stone is bought as a player would: walk to the potion shop, meet its keeper, buy
        // stone 120 (row 4, column 1) with the 500 a new game starts with.
        walkTo(screen, Phone.RIGHT, 14, 18);
        walkTo(screen, Phone.UP, 14, 12);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 10 && screen.stateId == 17; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 14);
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 2);
        assertEquals(0, g.money);
        assertEquals(120, g.items[5].id);
        Phone.press(Phone.RIGHT_SOFT, 2);
        Phone.waitState(screen, 6);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(screen, 13);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        int attack = g.attackPower;
        int defense = g.defensePower;
        assertTrue(attack > 0);
        // Unequip and equip the sword (slot 0), then the shield (slot 1): the stats follow.
        Phone.press(Phone.FIRE, 2);
        assertEquals(0, g.items[0].equipped);
        assertEquals(0, g.attackPower);
        Phone.press(Phone.FIRE, 2);
        assertEquals(1, g.items[0].equipped);
        assertEquals(attack, g.attackPower);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 2);
        assertEquals(defense - g.items[1].values[0], g.defensePower);
        Phone.press(Phone.FIRE, 2);
        assertEquals(defense, g.defensePower);

        // Stone 120 on the shield is refused and kept; on the sword it gives +1 and is used up.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 13);
        assertEquals(0, g.items[1].level);
        assertEquals(120, g.items[5].id);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 13);
        assertEquals(1, g.items[0].level);
        assertEquals(0, g.items[5].id);

        // Discard potion 101 (slot 3) after yes: the bag closes up.
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE, 2);
        int[] bag = {1, 25, 100, 110, 0};
        for (int i = 0; i < bag.length; i++) {
            assertEquals(bag[i], g.items[i].id);
        }

        // Register potion 100 on key 1 and drink it from the field.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 2);
        assertEquals(2, g.slotCards[0]);
        Phone.press(Phone.RIGHT_SOFT, 2);
        Phone.waitState(screen, 6);
        g.health = 10;
        Phone.press('1');
        assertTrue(g.health > 10);
        assertEquals(4, g.items[2].values[1]);
    }

    @Test
    public void pointsSkillsQuestsAndScrolls() {
        GameScreen screen = Phone.newGame(2);
        GameState g = screen.gameLogic;
        // Points come from levelling up, and a new game starts at level 50 (68000 exp to the
        // next level); buff scrolls only come from the rune workshop. Both are given here.
        g.points = 3;
        g.setCard(4, 111, 1, 0, 0, 0);
        int str = g.strength;
        int intel = g.intelligence;
        int maxHp = g.healthMax;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(screen, 13);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, 2);
        assertEquals(str + 2, g.strength);
        assertEquals(1, g.points);
        Phone.press(Phone.LEFT, 3);
        assertEquals(str, g.strength);
        assertEquals(3, g.points);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(str, g.strength);
        assertEquals(3, g.points);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE, 2);
        assertEquals(0, g.menuPages[1]);
        assertEquals(intel + 1, g.intelligence);
        assertEquals(maxHp + 4, g.healthMax);
        assertEquals(2, g.points);

        // Skills: row 1 (the hero's first skill, 2 * 5 + 0) onto key 9.
        Phone.press(Phone.RIGHT, 2);
        assertEquals(3, g.menuPages[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(10, g.slotCards[4]);

        // Quests: chapter 0 has no quest to open.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        assertEquals(4, g.menuPages[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, g.menuPages[1]);

        // Scrolls: the buff scroll starts its buff, the town scroll reloads the town.
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 2);
        assertEquals(1, g.bonusType);
        assertEquals(0, g.items[4].id);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE, 2);
        Phone.waitState(screen, 5);
        Phone.waitState(screen, 6);
        assertEquals(1, g.items[3].values[1]);
        assertEquals(0, g.mapId);
    }
}
