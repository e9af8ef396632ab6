import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: creates the one GameScreen and shows it. GameScreen.destroyGame
 * ends it through notifyDestroyed.
 */
public final class TCA extends MIDlet {
    private GameScreen screen = null;

    protected void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
