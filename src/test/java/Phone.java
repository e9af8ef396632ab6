import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet the way the phone does (MicroEmulator headless, record stores in memory)
 * and plays its GameScreen through the phone's keys; each test class runs in a JVM of its own.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    static GameScreen start() {
        Headless.main(new String[] {"--appclassloader", "system", "TCA"});
        for (int i = 0; i < 100 && !(current() instanceof GameScreen); i++) {
            pause(100);
        }
        return (GameScreen) current();
    }

    static Object current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** A key pressed and released through the phone's event queue, then a few frames. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        pause(400);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits up to 30 s for the screen to reach a state. */
    static void waitState(GameScreen screen, int state) {
        for (int i = 0; i < 300 && screen.stateId != state; i++) {
            pause(100);
        }
        if (screen.stateId != state) {
            fail("state " + screen.stateId + " instead of " + state);
        }
    }

    /** From the start to the main menu, turning sound on or off at the prompt. */
    static GameScreen toMenu(boolean sound) {
        GameScreen screen = start();
        waitState(screen, 99);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(screen, 1);
        press(FIRE);
        waitState(screen, 2);
        return screen;
    }

    /** A new game with the hero (0, 1 or 2): all ten points on the first stat, intro skipped, the
     * hero's first dialogue paged through, on the field. */
    static GameScreen newGame(int hero) {
        GameScreen screen = toMenu(false);
        press(FIRE);
        waitState(screen, 3);
        press(RIGHT, hero);
        press(FIRE);
        press(RIGHT, 10);
        press(FIRE);
        press(FIRE);
        waitState(screen, 4);
        press(POUND);
        waitState(screen, 17);
        for (int i = 0; i < 20 && screen.stateId == 17; i++) {
            press(FIRE);
        }
        waitState(screen, 6);
        return screen;
    }

    /** A record store's first record as the big-endian ints the game writes into it. */
    static int[] record(String name) {
        byte[] data = ScenePlayer.readFile(name);
        int[] ints = new int[data.length / 4];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = ScenePlayer.readInt(data, 4 * i);
        }
        return ints;
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
