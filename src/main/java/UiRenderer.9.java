/*
 * Draws onto the Graphics held in a field: sprites are handed to game.playerData, and single cells
 * of a grid-shaped image strip are drawn clipped to a 240x320 area. Numbers of up to three digits
 * are built from those cells, a width is scaled by a whole-number percentage, and a colour is
 * picked from an item's bonus count. drawAligned does the core work, and drawNumber calls it once
 * per digit with anchor 4. Every draw method uses the graphics field and reaches through game, so
 * both must be set before any of them runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Rendering helpers for sprites, clipped image cells, numbers and status colours.
public final class UiRenderer {
    public GameScreen game = null;
    public Image[] frameImages = new Image[20];
    /**
     * Target of all drawing here; drawAligned narrows its clip for each cell and then resets it to
     * the full 240x320 area.
     */
    private Graphics graphics;
    private int originX = 0;
    public int count = 0;
    private int frameIndex = 0;

    /** Draw a sprite from the normal or the alternate sprite table. */
    private void drawSprite(int i, int j, int oi, int oj, int Angle) {
        // A j of 0 selects normalSprites and any other value selects altSprites; the chosen
        // table's length is passed along with it.
        if (j == 0) {
            this.game.playerData.drawFrames(this.graphics, i, this.game.gameLogic.normalSprites, oi, oj, this.game.gameLogic.normalSprites.length, Angle);
            return;
        }
        this.game.playerData.drawFrames(this.graphics, i, this.game.gameLogic.altSprites, oi, oj, this.game.gameLogic.altSprites.length, Angle);
    }

    /** Draw one cell of an image strip at an anchored position, clipped to the screen. */
    private void drawAligned(Image img, int Ang, int pos_x1, int pos_x2, int wid_a, int hei_b, int num) {
        // The strip is a grid of wid_a by hei_b cells, numWidth to a row, and num counts row by
        // row: with a 100-wide strip and wid_a 10, num 13 gives mX 30 and mY equal to one hei_b.
        int numWidth = img.getWidth() / wid_a;
        int mX = num % numWidth * wid_a;
        int mY = num / numWidth * hei_b;
        int lX = 0;
        int lY = 0;
        int sizX = wid_a;
        int sizY = hei_b;
        int posX = pos_x1;
        int posY = pos_x2;
        // Each branch places the clip rectangle (lX, lY, sizX, sizY) around the cell from the
        // anchor point. It also shifts the whole image by the cell's offset so that only that cell
        // shows through the clip: 4 takes the point as the cell's top-left, 33 as its
        // bottom-centre and 3 as its centre.
        if (Ang == 4) {
            posX = pos_x1;
            lX = pos_x1;
            // If the cell starts left of the screen, the clip width shrinks by the overhang and
            // its x becomes 0: pos_x1 of -3 with wid_a 10 gives a clip of x 0, width 7.
            if (pos_x1 < 0) {
                sizX = wid_a + pos_x1;
                lX = 0;
            }
            posY = pos_x2;
            lY = pos_x2;
            if (pos_x2 < 0) {
                sizY = hei_b + pos_x2;
                lY = 0;
            }
            posX -= mX;
            posY -= mY;
        } else if (Ang == 33) {
            lX = pos_x1 - (wid_a / 2);
            if (lX < 0) {
                sizX = wid_a + lX;
                lX = 0;
            }
            lY = pos_x2 - hei_b;
            if (lY < 0) {
                sizY = hei_b + lY;
                lY = 0;
            }
            posX -= mX;
            posX -= wid_a / 2;
            posY -= mY;
            posY -= hei_b;
        } else if (Ang == 1) {
            lX = pos_x1 - (wid_a / 2);
            if (lX < 0) {
                sizX = wid_a + lX;
                lX = 0;
            }
            lY = pos_x2;
            if (pos_x2 < 0) {
                sizY = hei_b + pos_x2;
                lY = 0;
            }
            posX -= mX;
            posX -= wid_a / 2;
            posY -= mY;
        } else if (Ang == 8) {
            lX = pos_x1 - wid_a;
            if (lX < 0) {
                sizX = wid_a + lX;
                lX = 0;
            }
            lY = pos_x2;
            if (pos_x2 < 0) {
                sizY = hei_b + pos_x2;
                lY = 0;
            }
            posX -= mX;
            posX -= wid_a;
            posY -= mY;
        } else if (Ang == 36) {
            lX = pos_x1;
            if (pos_x1 < 0) {
                sizX = wid_a + pos_x1;
                lX = 0;
            }
            lY = pos_x2 - hei_b;
            if (lY < 0) {
                sizY = hei_b + lY;
                lY = 0;
            }
            posX -= mX;
            posY -= mY;
            posY -= hei_b;
        } else if (Ang == 6) {
            lX = pos_x1;
            if (pos_x1 < 0) {
                sizX = wid_a + pos_x1;
                lX = 0;
            }
            lY = pos_x2 - (hei_b / 2);
            if (lY < 0) {
                sizY = hei_b + lY;
                lY = 0;
            }
            posX -= mX;
            posY -= mY;
            posY -= hei_b / 2;
        } else if (Ang == 10) {
            lX = pos_x1 - wid_a;
            if (lX < 0) {
                sizX = wid_a + lX;
                lX = 0;
            }
            lY = pos_x2 - (hei_b / 2);
            if (lY < 0) {
                sizY = hei_b + lY;
                lY = 0;
            }
            posX -= mX;
            posX -= wid_a;
            posY -= mY;
            posY -= hei_b / 2;
        } else if (Ang == 3) {
            lX = pos_x1 - (wid_a / 2);
            if (lX < 0) {
                sizX = wid_a + lX;
                lX = 0;
            }
            lY = pos_x2 - (hei_b / 2);
            if (lY < 0) {
                sizY = hei_b + lY;
                lY = 0;
            }
            posX -= mX;
            posX -= wid_a / 2;
            posY -= mY;
            posY -= hei_b / 2;
        }
        // Nothing is drawn when the clip starts beyond 240 or 320, or when a cell lies so far off
        // the top or left that its size is negative.
        if (lX > 240 || lY > 320 || sizX < 0 || sizY < 0) {
            return;
        }
        // The clip keeps the rest of the strip hidden, and resetting it afterwards stops it from
        // limiting later draws.
        this.graphics.setClip(lX, lY, sizX, sizY);
        this.game.painter.drawImage(this.graphics, img, posX, posY, 4);
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draw a number of up to three digits from a digit strip. With mode 0 the
     * digits are right-aligned in three slots of the given spacing; otherwise
     * they are centred on the x position.
     */
    private void drawNumber(Image img, int i, int t, int n, int wid_sub1, int wid_sub2, int hei_sub1, int hei_sub2) {
        // A hei_sub2 of 0 right-aligns the digits in slots at t, t + wid_sub1 and t + 2*wid_sub1:
        // i = 42 puts 4 in the middle slot and 2 in the last one. i is expected in 0..999, since i
        // / 100 is used directly as a cell index.
        if (hei_sub2 == 0) {
            if (i >= 100) {
                drawAligned(img, 4, t, n, wid_sub2, hei_sub1, i / 100);
                drawAligned(img, 4, t + wid_sub1, n, wid_sub2, hei_sub1, i / 10 % 10);
                drawAligned(img, 4, t + (wid_sub1 * 2), n, wid_sub2, hei_sub1, i % 10);
            } else if (i < 10 || i >= 100) {
                drawAligned(img, 4, t + (wid_sub1 * 2), n, wid_sub2, hei_sub1, i);
            } else {
                drawAligned(img, 4, t + wid_sub1, n, wid_sub2, hei_sub1, i / 10);
                drawAligned(img, 4, t + (wid_sub1 * 2), n, wid_sub2, hei_sub1, i % 10);
            }
        } else if (i >= 100) {
            drawAligned(img, 4, t - ((wid_sub2 * 3) / 2), n, wid_sub2, hei_sub1, i / 100);
            drawAligned(img, 4, t - (wid_sub2 / 2), n, wid_sub2, hei_sub1, i / 10 % 10);
            drawAligned(img, 4, t + (wid_sub2 / 2), n, wid_sub2, hei_sub1, i % 10);
        } else if (i < 10 || i >= 100) {
            drawAligned(img, 4, t - (wid_sub2 / 2), n, wid_sub2, hei_sub1, i);
        } else {
            drawAligned(img, 4, t - wid_sub2, n, wid_sub2, hei_sub1, i / 10);
            drawAligned(img, 4, t, n, wid_sub2, hei_sub1, i % 10);
        }
    }

    /** Scale a full width by the share stage/total, in whole percent. */
    private static int clipWidth(int total, int stage, int full) {
        // The share is cut to a whole percent before it is scaled: total 3, stage 1 and full 90
        // give 33 percent, so the result is 29. total must not be 0.
        int progress = ((stage * 100) / total) * 100;
        return ((progress / 100) * full) / 100;
    }

    /** Pick a colour by how many of the item's five bonus slots are set. */
    private void setStatusColor(Item[] tokens, int index) {
        // Counts the positive values in bonuses[0..4], so each item's bonuses needs at least five
        // entries.
        int filled = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (tokens[index].bonuses[slot] > 0) {
                filled++;
            }
        }
        switch (filled) {
            case 1:
                this.graphics.setColor(0x5B3710);
                return;
            case 2:
                this.graphics.setColor(255 << 8);
                return;
            case 3:
                this.graphics.setColor(255 | (51 << 8));
                return;
            case 4:
                this.graphics.setColor(255 << 16);
                return;
            case 5:
                this.graphics.setColor(0xC78600);
                return;
            // With no bonus set, the Graphics keeps whatever colour it already had.
            default:
                return;
        }
    }
}
