import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Combat on the first field map (south of the town): attacks, kills, drops, level-up, skills,
 * potions and game over.
 */
public class CombatTest {

    /** A new game with hero 0, walked out of the town's south gate onto field map 1. */
    private static GameScreen toField() {
        GameScreen screen = Phone.newGame(0);
        // the gate is at column 22, nine cells east of the start, eight rows down
        FieldTest.walk(Phone.RIGHT, 144);
        FieldTest.walk(Phone.DOWN, 128);
        for (int i = 0; i < 100 && (screen.stateId != 6 || screen.gameLogic.mapId != 1); i++) {
            if (screen.stateId == 6 && screen.gameLogic.mapId == 0) {
                hold(Phone.DOWN, 100);
            }
            Phone.pause(100);
        }
        assertEquals(1, screen.gameLogic.mapId);
        assertEquals(6, screen.stateId);
        return screen;
    }

    private static void hold(int key, int ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Phone.pause(ms);
        display.keyReleased(key);
        Phone.pause(150);
    }

    /** One key toward (x, y), or fire when already within reach; true once there. */
    private static boolean stepToward(GameState g, int x, int y, int reachX, int reachY, boolean fire) {
        int dx = x - g.playerX;
        int dy = y - g.playerY;
        if (Math.abs(dx) <= reachX && Math.abs(dy) <= reachY) {
            if (fire) {
                hold(Phone.FIRE, 0);
            }
            return true;
        }
        int worldX = FieldTest.worldX(g), worldY = FieldTest.worldY(g);
        if (Math.abs(dx) > reachX) {
            hold(dx > 0 ? Phone.RIGHT : Phone.LEFT, 150);
        } else {
            hold(dy > 0 ? Phone.DOWN : Phone.UP, 150);
        }
        if (fire && worldX == FieldTest.worldX(g) && worldY == FieldTest.worldY(g)) {
            // blocked, as by the monster itself: attack the way the hero now faces
            hold(Phone.FIRE, 0);
        }
        return false;
    }

    /**
     * Attacks the nearest monster until one dies (experience or level changes; a dead monster
     * respawns elsewhere at once). Returns whether the level-up effect was seen playing.
     */
    private static boolean fightUntilKill(GameState g) {
        int exp = g.expPoints;
        int level = g.level;
        boolean hurt = false;
        for (int i = 0; i < 200; i++) {
            for (int m = 0; m < g.enemyCount; m++) {
                hurt |= g.monsters[m].hpCurrent < g.monsters[m].hpMax || g.monsters[m].pendingDamage > 0;
            }
            Monster best = nearest(g, false);
            stepToward(g, best.x, best.y, 8, 16, true);
            for (int t = 0; t < 15; t++) {
                if (g.expPoints != exp || g.level != level) {
                    assertTrue("a monster was hit before it died", hurt);
                    boolean effect = g.levelUpTimer > 0;
                    Phone.pause(1000);
                    return effect;
                }
                Phone.pause(20);
            }
        }
        throw new AssertionError("no monster killed");
    }

    /** The living monster nearest to the hero (with active, one that attacks on sight). */
    private static Monster nearest(GameState g, boolean active) {
        Monster best = null;
        for (int m = 0; m < g.enemyCount; m++) {
            Monster mon = g.monsters[m];
            if (mon.hpCurrent > 0 && (mon.active || !active) && (best == null || Math.abs(mon.x - g.playerX) + Math.abs(mon.y - g.playerY)
                    < Math.abs(best.x - g.playerX) + Math.abs(best.y - g.playerY))) {
                best = mon;
            }
        }
        return best;
    }

    @Test
    public void killsGiveExperienceDropsAndALevelUp() {
        GameScreen screen = toField();
        GameState g = screen.gameLogic;
        int level = g.level;
        int maxHp = g.healthMax;
        g.expPoints = g.expNeeded - 1;
        g.health = 100;

        assertTrue("level-up effect", fightUntilKill(g));
        // one more point of experience was enough: next level, 3 stat points, more and full HP
        assertEquals(level + 1, g.level);
        assertEquals(3, g.points);
        assertEquals(maxHp + 5, g.healthMax);
        assertTrue(g.health > g.healthMax - 20);
        // the kill's experience beyond the old need is kept
        assertTrue(g.expPoints > 0 && g.expPoints < g.expNeeded);

        // a double tap dashes; fire during the dash attacks (the dash's see-through trail must not
        // stop the field from being drawn, which is also where hits take effect)
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 2; i++) {
            display.keyPressed(Phone.DOWN);
            Phone.pause(30);
            display.keyReleased(Phone.DOWN);
            Phone.pause(30);
        }
        display.keyPressed(Phone.FIRE);
        display.keyReleased(Phone.FIRE);
        Phone.pause(50);
        assertEquals(5, g.inputState);
        assertTrue(g.confirmed);
        Phone.pause(1000);
        assertEquals(0, g.inputState);

        // kill until a monster leaves a drop, then walk onto it and pick it up (coins add to the
        // money, items go into the bag); a drop that a crowd of monsters keeps out of reach until
        // it fades is passed over for the next kill
        boolean picked = false;
        for (int kills = 0; kills < 8 && !picked; kills++) {
            fightUntilKill(g);
            Drop drop = null;
            for (int d = 0; d < 14; d++) {
                if (g.drops[d].timer > 100) {
                    drop = g.drops[d];
                }
            }
            if (drop == null) {
                continue;
            }
            int state = drop.type;
            int value = drop.value;
            int money = g.money;
            int held = held(g, value);
            for (int i = 0; i < 40 && drop.timer > 0; i++) {
                stepToward(g, drop.x, drop.y, 6, 6, false);
            }
            picked = state == 1 ? g.money >= money + value : held(g, value) > held;
        }
        assertTrue("no drop picked up after 8 kills", picked);
    }

    @Test
    public void skillsSpendOrLackMpPotionsHealAndDeathLeadsToGameOver() {
        GameScreen screen = toField();
        GameState g = screen.gameLogic;

        // key 3 holds skill 2 (cost 20): cast, MP spent
        int mp = g.mana;
        g.statusEffect = 0; // no stun from a hit on the way, which would block the keys
        hold(51, 0);
        waitFor(g, mp);
        assertEquals(mp - 20, g.mana);
        assertEquals(2, g.currentMove);
        for (int i = 0; i < 50 && g.inputState == 4; i++) {
            Phone.pause(100);
        }
        // key 9 holds skill 3 (cost 30): without the MP nothing is cast and the message shows
        g.mana = 5;
        g.statusEffect = 0;
        hold(57, 0);
        assertTrue(g.inputState != 4);
        assertTrue(g.mana >= 5);
        assertEquals("\u9b54\u6cd5\u4e0d\u8db3!!", g.messageText);

        // potion 100 (slot 2) put on key 1 in the bag, then used: +50 HP, one fewer
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(screen, 13);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, g.slotCards[0]);
        for (int i = 0; i < 3 && screen.stateId != 6; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(6, screen.stateId);
        assertEquals(100, g.items[2].id);
        assertEquals(5, g.items[2].values[1]);
        // potion 100 gives 50, one fewer (a regeneration tick may land in the same frame); a try
        // that a monster's hit spoils is made again, each without the poison or stun a hit may leave
        boolean healed = false;
        for (int i = 0; i < 4 && !healed; i++) {
            int count = g.items[2].values[1];
            int hp = g.healthMax - 200;
            g.statusEffect = 0;
            g.health = hp;
            hold(49, 0);
            for (int t = 0; t < 100 && g.items[2].values[1] == count; t++) {
                Phone.pause(10);
            }
            healed = g.items[2].values[1] == count - 1 && g.health >= hp + 50 && g.health < hp + 80;
        }
        assertTrue("potion heals 50 and is used", healed);

        // at 0 HP the game-over screen; a key is taken only after its 16 frames, then the menu
        g.health = 1;
        for (int i = 0; i < 400 && screen.stateId == 6; i++) {
            g.health = 1;
            Monster near = nearest(g, true);
            stepToward(g, near.x, near.y, 4, 4, false);
        }
        assertEquals(31, screen.stateId);
        Phone.press(Phone.FIRE);
        assertEquals(31, screen.stateId);
        Phone.pause(2000);
        assertEquals(16, g.counters[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(screen, 2);
        assertTrue(screen.gameLogic != g);
    }

    /** Up to 1 s for MP to leave mp. */
    private static void waitFor(GameState g, int mp) {
        for (int i = 0; i < 100 && g.mana == mp; i++) {
            Phone.pause(10);
        }
    }

    /** Slots holding the item plus their counts, so a new slot or a larger stack both raise it. */
    private static int held(GameState g, int id) {
        int n = 0;
        for (int i = 0; i < 28; i++) {
            if (g.items[i].id == id) {
                n += 1 + g.items[i].values[1];
            }
        }
        return n;
    }
}
