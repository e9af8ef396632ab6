import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas that GameScreen extends: runs the frame loop at the frame delay and holds the 240x320
 * back buffer that each frame is drawn into before paint copies it to the screen.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable {
    private Image backBuffer = Image.createImage(240, 320);
    private Graphics backGraphics = this.backBuffer.getGraphics();
    private volatile int frameDelay = 100;

    protected GameCanvasBase() {
        setFullScreenMode(true);
    }

    public final void setFrameDelay(int delay) {
        this.frameDelay = delay;
    }

    /**
     * Each frame runs on the display thread through paint, so game logic and key events never race.
     */
    public void run() {
        while (true) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void paint(Graphics g) {
        this.backGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * The graphics of the back buffer, which the frame is drawn into.
     */
    public final Graphics getBackGraphics() {
        return this.backGraphics;
    }

    public final Image getBackBuffer() {
        return this.backBuffer;
    }
}
