import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The town's NPCs on map 0: the Elder's talks and the quest chain, the four service NPCs'
 * greeting, shops, healing and the rune workshop.
 */
public class NpcTest {

    // Cells (column, row) to stand on, one below each NPC, facing up: Elder (13,25), weapon shop
    // (22,8), armour shop (9,17), potion shop + healer (22,22), rune workshop (39,19).
    private static final int[] ELDER = {9, 28, 13, 28, 13, 27};
    private static final int[] WEAPONS = {30, 21, 30, 10, 22, 10};
    private static final int[] ARMOUR = {15, 10, 15, 21, 9, 21, 9, 19};
    private static final int[] POTIONS = {22, 26, 22, 24};
    private static final int[] RUNES = {39, 24, 39, 21};

    private static GameScreen screen;

    private static int offset(String name) {
        try {
            Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(screen.gameLogic);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int col() {
        return screen.gameLogic.cursorX + 8 + offset("moveOffX") / 16;
    }

    private static int row() {
        return screen.gameLogic.cursorY + 11 + offset("moveOffY") / 16;
    }

    /** Holds a direction until the column (or row) is reached. */
    private static void walk(int key, boolean horizontal, int target) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        for (int i = 0; i < 500 && (horizontal ? col() : row()) != target; i++) {
            Phone.pause(10);
        }
        display.keyReleased(key);
        Phone.pause(300);
    }

    /** Walks through the cells (horizontal leg first), then taps up until an NPC is in front. */
    private static void walkTo(int[] cells) {
        for (int i = 0; i < cells.length; i += 2) {
            if (col() != cells[i]) {
                walk(col() < cells[i] ? Phone.RIGHT : Phone.LEFT, true, cells[i]);
            }
            if (row() != cells[i + 1]) {
                walk(row() < cells[i + 1] ? Phone.DOWN : Phone.UP, false, cells[i + 1]);
            }
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 6 && screen.gameLogic.aheadTiles[0] == 0; i++) {
            display.keyPressed(Phone.UP);
            Phone.pause(60);
            display.keyReleased(Phone.UP);
            Phone.pause(300);
        }
        assertTrue(screen.gameLogic.aheadTiles[0] >= 10);
    }

    /** Fire at the NPC, then fire through the dialogue while it lasts. */
    private static void talk() {
        Phone.press(Phone.FIRE);
        assertEquals(17, screen.stateId);
        for (int i = 0; i < 12 && screen.stateId == 17; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Waits out the message banner (state 30). */
    private static void message(String text) {
        assertEquals(30, screen.stateId);
        assertEquals(text, screen.gameLogic.messageText);
        for (int i = 0; i < 50 && screen.stateId == 30; i++) {
            Phone.pause(100);
        }
    }

    private static int count(int id) {
        for (int i = 0; i < 28; i++) {
            if (screen.gameLogic.items[i].id == id) {
                return screen.gameLogic.items[i].values[1];
            }
        }
        return -1;
    }

    /** Chapter 0: each townsfolk once (their talk opens directly), then the Elder starts ch. 1. */
    private static void meetEveryone() {
        screen = Phone.newGame(0);
        walkTo(POTIONS);
        talk();
        walkTo(RUNES);
        talk();
        walkTo(WEAPONS);
        talk();
        walkTo(ARMOUR);
        talk();
        assertEquals(1, screen.gameLogic.achievements[1]);
        walkTo(ELDER);
        talk();
        assertEquals(13, screen.stateId);
        assertEquals(1, screen.gameLogic.stage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, screen.stateId);
    }

    @Test
    public void questIsTakenCompletedAndRewardedAndTheChapterMovesOn() {
        meetEveryone();
        GameState g = screen.gameLogic;
        // In progress: the Elder only talks.
        talk();
        assertEquals(6, screen.stateId);
        assertEquals(0, g.bossMode);

        // Stand-in for the combat job: five drops of item 130 picked up (counted as pickups do).
        g.addItem(130, 5, 0);
        g.stageProgress[0] = 5;
        // A full bag keeps the reward back and says so.
        while (g.items[27].id == 0) {
            g.addItem(31, 0, 0);
        }
        talk();
        message("Bag is full.");
        assertEquals(5, count(130));
        assertEquals(1, g.stage);
        for (int i = 0; i < 28; i++) {
            g.removeItem(31, 0);
        }

        int potions = count(100);
        talk();
        message("Reward received!");
        assertEquals(-1, count(130));
        assertEquals(potions + 10, count(100));
        assertEquals(1, g.stage);
        talk();
        assertEquals(13, screen.stateId);
        assertEquals(4, g.menuPages[0]);
        assertEquals(2, g.stage);
        assertEquals(0, g.bossMode);
        Phone.press(Phone.RIGHT_SOFT);

        // The potion shop also heals: HP and MP are full again before the greeting opens.
        g.health = 10;
        g.mana = 5;
        walkTo(new int[] {22, 28, 22, 24});
        Phone.press(Phone.FIRE);
        assertEquals(14, screen.stateId);
        assertEquals(g.healthMax, g.health);
        assertEquals(g.manaMax, g.mana);
        // Right picks "talk"; the right soft key leaves.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(17, screen.stateId);
    }

    @Test
    public void shopBuysSellsAndRefusesAndTheWorkshopCrafts() {
        meetEveryone();
        GameState g = screen.gameLogic;
        walkTo(POTIONS);
        Phone.press(Phone.FIRE);
        assertEquals(14, screen.stateId);
        Phone.press(Phone.FIRE);
        assertEquals(15, screen.stateId);
        Phone.press(Phone.FIRE);

        // Buy two of the first potion (100): the money goes, the stack grows.
        int money = g.money;
        int potions = count(100);
        Phone.press(Phone.FIRE);
        assertEquals(3, g.menuPages[0]);
        int price = g.shopItems[0].price;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(money - 2 * price, g.money);
        assertEquals(potions + 2, count(100));

        // The most the stack can take costs more than the money: refused, nothing changes.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertTrue(g.tradeCount * price > g.money);
        Phone.press(Phone.FIRE);
        message("Not enough money.");
        assertEquals(money - 2 * price, g.money);
        assertEquals(potions + 2, count(100));

        // Sell: the equipped sword (slot 0) is refused.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, g.menuPages[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        message("Item is equipped.");
        assertEquals(1, g.items[0].id);

        // Two of the potions (slot 2) at 15 %.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        money = g.money;
        Phone.press(Phone.FIRE);
        assertEquals(money + 2 * (price * 15 / 100), g.money);
        assertEquals(potions, count(100));

        // The whole stack of return scrolls (slot 4, on quick key 1): the slot is emptied, the bag
        // closes up and the quick key is cleared.
        assertEquals(110, g.items[4].id);
        g.slotCards[0] = 4;
        int scrollPrice = g.items[4].price;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        money = g.money;
        Phone.press(Phone.FIRE);
        // Clearing a slot pays 15 % plus 2 % per nonzero value 1..4, and a stack's count is value 1.
        assertEquals(money + 2 * (scrollPrice * 17 / 100), g.money);
        assertEquals(-1, count(110));
        assertEquals(0, g.items[4].id);
        assertEquals(-1, g.slotCards[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, screen.stateId);

        // Rune workshop: scroll 1 (111) from rune 135 and fragment 137.
        walkTo(RUNES);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(16, screen.stateId);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        message("Material missing.");
        assertEquals(-1, count(111));
        g.addItem(135, 1, 0);
        g.addItem(137, 1, 0);
        // The rune set on quick key 1 is used up: the key is cleared, not left naming the card
        // that moves into the rune's slot.
        for (int i = 0; i < 28; i++) {
            if (g.items[i].id == 135) {
                g.slotCards[0] = i;
            }
        }
        Phone.press(Phone.FIRE);
        message("Scroll made!");
        assertEquals(1, count(111));
        assertEquals(-1, count(135));
        assertEquals(-1, count(137));
        assertEquals(-1, g.slotCards[0]);
        // A full bag: nothing is used up.
        g.addItem(135, 1, 0);
        g.addItem(137, 1, 0);
        while (g.items[27].id == 0) {
            g.addItem(31, 0, 0);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        message("Bag is full.");
        assertEquals(1, count(135));
        assertEquals(1, count(111));
    }
}
