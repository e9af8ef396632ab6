/*
 * Draws strings and images at a position picked by a small anchor code, which a switch maps to a
 * MIDP anchor value; codes it does not map draw nothing. Images draw directly while alpha is 255.
 * Otherwise drawImage copies the pixels into an array from IntArrayPool, rewrites each pixel's
 * alpha byte from the value given to setAlpha, builds a new RGB image and draws that. Pixels
 * matching the static key colour come out fully transparent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlphaPainter {
    /**
     * Shared by all instances and 0 until the first constructor runs, which sets it to red 255,
     * green 0, blue 255 (0xFF00FF).
     */
    private static int transparentColor = 0;
    private int alpha = 255;

    public AlphaPainter() {
        transparentColor = 255 << 16 | 0 << 8 | 255;
    }

    /**
     * Clamps into 0 to 255, so 300 gives 255 and -5 gives 0, and the shift into the top byte in
     * drawImage stays within that byte.
     */
    public final void setAlpha(int value) {
        if (value > 255) {
            this.alpha = 255;
        } else if (value < 0) {
            this.alpha = 0;
        } else {
            this.alpha = value;
        }
    }

    /**
     * Codes 0 and 4 both use 20, 1 uses 17, 8 uses 24 and 33 passes through unchanged; 2, 5, 6, 7
     * and any other code draw nothing.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        switch (anchor) {
            case 0:
                g.drawString(text, x, y, 20);
                return;
            case 1:
                g.drawString(text, x, y, 17);
                return;
            case 3:
                g.drawString(text, x, y, 3);
                return;
            case 4:
                g.drawString(text, x, y, 20);
            case 2:
            case 5:
            case 6:
            case 7:
            default:
                return;
            case 8:
                g.drawString(text, x, y, 24);
                return;
            case 33:
                g.drawString(text, x, y, 33);
                return;
        }
    }

    public final void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        // Opaque drawing skips the pixel copy and the pool entirely.
        if (this.alpha == 255) {
            switch (anchor) {
                case 0:
                    g.drawImage(image, x, y, 20);
                    return;
                case 1:
                    g.drawImage(image, x, y, 17);
                    return;
                case 3:
                    g.drawImage(image, x, y, 3);
                    return;
                case 4:
                    g.drawImage(image, x, y, 20);
                case 2:
                case 5:
                case 6:
                case 7:
                default:
                    return;
                case 8:
                    g.drawImage(image, x, y, 24);
                    return;
                case 33:
                    g.drawImage(image, x, y, 33);
                    return;
            }
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The pixel buffer comes from the pool and must be released after the blended copy is made.
        int[] pixels = IntArrayPool.obtain(width * height);
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Fully transparent and key-colored pixels are cleared, the rest get the alpha value
        for (int i = 0; i < pixels.length; i++) {
            // The shift is signed, so it gives 0 only when the alpha byte is exactly 0; a pixel of
            // 0x80FFFFFF gives a negative value and is kept.
            if (pixels[i] >> 24 == 0) {
                pixels[i] = 0;
            } else if ((pixels[i] & 16777215) == transparentColor) {
                pixels[i] = 0;
            } else {
                // The source alpha is replaced, not scaled: with alpha 128, both 0xFF123456 and
                // 0x40123456 become 0x80123456.
                pixels[i] = this.alpha << 24 | (pixels[i] & 16777215);
            }
        }
        image = Image.createRGBImage(pixels, width, height, true);
        IntArrayPool.release(pixels);
        // The blended copy is drawn with the anchor, again with 20, 17, 3, 24 or 33.
        switch (anchor) {
            case 0:
                g.drawImage(image, x, y, 20);
                return;
            case 1:
                g.drawImage(image, x, y, 17);
                return;
            case 3:
                g.drawImage(image, x, y, 3);
                return;
            case 4:
                g.drawImage(image, x, y, 20);
                return;
            case 8:
                g.drawImage(image, x, y, 24);
                return;
            case 33:
                g.drawImage(image, x, y, 33);
                return;
        }
    }
}
