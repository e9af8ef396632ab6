import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {
    public GameScreen game = null;
    private Graphics graphics;
    private int originX = 0;
    private int originY = 0;
    private int step = 5;
    private Image[] cellImages = new Image[60];
    public int drawX = 0;
    public int drawY = 0;
    private Image background = null;
    // Per-figure (x, y) anchor positions for the overlay parts.
    private byte[][] costTable = {};
    public Image[] spriteSheets = new Image[9];
    private int timer = 0;
    public Image[] iconImages = new Image[17];
    private int counter = 0;

    // Draws one animation frame of the current effect; dir is the facing (0-3) and frame the step.
    private void drawFrame(int dir, int frame, int x, int y) {
        if (frame == -1) {
            frame = 0;
        }
        render: switch (game.gameLogic.effectId) {
            case 0:
                drawBody((new byte[][]{})[dir][frame]);
                if (frame == 1) {
                    drawOverlay(costTable[dir][0], costTable[dir][1], 33, 42, dir);
                    return;
                }
                if (frame == 3) {
                    drawOverlay(costTable[dir + 4][0], costTable[dir + 4][1], 33, 42, dir + 4);
                    return;
                }
                break;
            case 1:
                {
                    drawBody((new byte[][]{})[dir][frame]);
                    int[] shift = {};
                    if (frame == 4) {
                        drawOverlay(costTable[dir + shift[dir]][0], costTable[dir + shift[dir]][1], 33, 42,
                                dir + shift[dir]);
                        return;
                    }
                    break;
                }
            case 2:
                {
                    byte[][] bodyFrames = {{12, 12, 12, 13, 13, 13}, {22, 22, 22, 23, 23, 23},
                            {16, 16, 16, 17, 17, 17}, {18, 18, 18, 19, 19, 19}};
                    if (frame > 2) {
                        int[][] offsets = {};
                        drawPartAt(1, 33, offsets[dir][0], offsets[dir][1], 38, 39, dir);
                    }
                    drawBody(bodyFrames[dir][frame]);
                    if (frame < 3) {
                        int[][] offsets = {};
                        drawPartAt(0, 4, offsets[dir][0], offsets[dir][1], 36, 33, frame);
                        return;
                    }
                    break;
                }
            case 3:
                {
                    byte[][] bodyFrames = {};
                    // parts drawn behind the body
                    if (frame > 3) {
                        switch (dir) {
                            case 0:
                                if (frame == 4) {
                                    drawPartAt(3, 4, 24, 36, 40, 32, 0);
                                    break;
                                }
                                drawPartAt(3, 4, -3, 31, 40, 32, 1);
                                break;
                            case 2:
                                if (frame == 5) {
                                    drawPartAt(3, 4, 32, 28, 40, 32, 5);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    drawBody(bodyFrames[dir][frame]);
                    if (frame < 4) {
                        drawPartAt(2, 33, 0, 0, 60, 34, frame);
                    }
                    // parts drawn in front of the body
                    if (frame > 3) {
                        switch (dir) {
                            case 1:
                                if (frame == 4) {
                                    drawPartAt(3, 4, 0, 45, 40, 32, 2);
                                    break render;
                                }
                                drawPartAt(3, 4, 19, 23, 40, 32, 3);
                                break render;
                            case 2:
                                if (frame == 4) {
                                    drawPartAt(3, 4, 33, 21, 40, 32, 4);
                                    break render;
                                }
                                break;
                            case 3:
                                if (frame == 4) {
                                    drawPartAt(3, 4, 5, 42, 40, 32, 6);
                                    break render;
                                }
                                drawPartAt(3, 4, 14, 33, 40, 32, 7);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
            case 4:
                {
                    byte[][] bodyFrames = {};
                    byte[][] cells = {};
                    byte[][] partX = {};
                    byte[][] partY = {};
                    switch (dir) {
                        case 0:
                            if (frame < 12) {
                                drawPartAt(4, 4, partX[dir][frame], partY[dir][frame], 47, 40, cells[dir][frame]);
                                break;
                            }
                            if (frame == 16) {
                                drawPartAt(4, 4, 14, 35, 47, 40, 7);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            if (frame >= 12) {
                                // semi-transparent trail behind the body
                                game.painter.setAlpha(120);
                                if (dir == 1) {
                                    drawAligned(background, 33, x, y - 10, 30, 36, bodyFrames[dir][frame]);
                                } else if (dir == 2) {
                                    drawAligned(background, 33, x + 10, y, 30, 36, bodyFrames[dir][frame]);
                                } else if (dir == 3) {
                                    drawAligned(background, 33, x - 10, y, 30, 36, bodyFrames[dir][frame]);
                                }
                                game.painter.setAlpha(255);
                            }
                            break;
                        default:
                            break;
                    }
                    drawBody(bodyFrames[dir][frame]);
                    switch (dir) {
                        case 0:
                            if (frame >= 12) {
                                game.painter.setAlpha(120);
                                drawAligned(background, 33, x, y + 10, 30, 36, bodyFrames[dir][frame]);
                                game.painter.setAlpha(255);
                                break render;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            if (frame < 12) {
                                drawPartAt(4, 4, partX[dir][frame], partY[dir][frame], 47, 40, cells[dir][frame]);
                                break render;
                            }
                            if (frame == 16) {
                                if (dir == 1) {
                                    drawPartAt(4, 4, 22, 30, 47, 40, 9);
                                    break render;
                                }
                                if (dir == 2) {
                                    drawPartAt(4, 4, 32, 27, 47, 40, 6);
                                    break render;
                                }
                                if (dir == 3) {
                                    drawPartAt(4, 4, 15, 27, 47, 40, 9);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 5:
                drawCastFrame(frame, dir, (new byte[][]{{20, 20, 20, 21, 21}, {22, 22, 22, 23, 23},
                        {24, 24, 24, 25, 25}, {26, 26, 26, 27, 27}})[dir][frame]);
                return;
            case 6:
                drawBody((new byte[][]{})[dir][frame]);
                if (frame < 3) {
                    drawPartAt(0, 3, 0, 18, 59, 49, frame);
                    return;
                }
                if (frame < 6) {
                    drawPartAt(0, 3, 0, 18, 59, 49, frame - 3);
                    return;
                }
                if (frame < 9) {
                    drawPartAt(0, 3, 0, 18, 59, 49, frame - 6);
                    return;
                }
                break;
            case 7:
                drawCastFrame(frame, dir, (new byte[][]{{20, 20, 20, 20, 21, 20, 21}, {22, 22, 22, 22, 23, 22, 23},
                        {24, 24, 24, 24, 25, 24, 25}, {26, 26, 26, 26, 27, 26, 27}})[dir][frame]);
                return;
            case 8:
                {
                    byte[][] bodyFrames = {};
                    int[] cells = {0, 1, 2, 0, 1, 2, 3};
                    int[][] offsets = {};
                    if (frame >= 4 && frame < 11) {
                        drawPartAt(4, 4, 18, 49, 40, 30, cells[frame - 4]);
                    }
                    drawBody(bodyFrames[dir][frame]);
                    if (frame < 3) {
                        drawPartAt(0, 3, 0, 18, 59, 49, frame);
                        return;
                    }
                    if (frame >= 4 && frame < 11) {
                        for (int k = 0; k < 3; k++) {
                            drawPartAt(4, 4, offsets[k][0], offsets[k][1], 40, 30, cells[frame - 4]);
                        }
                        return;
                    }
                    break;
                }
            case 9:
                {
                    byte[][] bodyFrames = {{20, 20, 20, 20, 20, 20, 21, 21}, {22, 22, 22, 22, 22, 22, 23, 23},
                            {25, 25, 25, 25, 25, 25, 25, 25}, {26, 26, 26, 26, 26, 26, 27, 27}};
                    byte[] cells = {0, 1, 2, 0, 1, 2};
                    byte[][] partX = {};
                    byte[][] partY = {};
                    switch (dir) {
                        case 0:
                            if (frame < 6) {
                                drawPartAt(0, 4, partX[dir][frame], partY[dir][frame], 59, 49, cells[frame]);
                            }
                            break;
                        default:
                            break;
                    }
                    drawBody(bodyFrames[dir][frame]);
                    switch (dir) {
                        case 1:
                        case 2:
                        case 3:
                            if (frame < 6) {
                                drawPartAt(0, 4, partX[dir][frame], partY[dir][frame], 59, 49, cells[frame]);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 10:
                drawBody((new byte[][]{})[dir][frame]);
                drawAura(frame, dir);
                if (frame > 3) {
                    drawPartAt(1, 33, 0, 4, 22, 40, frame - 4);
                    return;
                }
                break;
            case 11:
                {
                    byte[][] bodyFrames = {{12, 12, 12, 12, 20, 21, 21, 21, 21, 21},
                            {14, 14, 14, 14, 22, 23, 23, 23, 23, 23},
                            {16, 16, 16, 16, 24, 25, 25, 25, 25, 25},
                            {18, 18, 18, 18, 26, 27, 27, 27, 27, 27}};
                    switch (dir) {
                        case 0:
                            if (frame > 3) {
                                drawSmallBurst(15, 15, frame - 4);
                            }
                            if (frame > 4) {
                                drawSmallBurst(8, 25, frame - 5);
                                drawSmallBurst(-12, 20, frame - 5);
                            }
                            if (frame > 5) {
                                drawSmallBurst(13, 40, frame - 6);
                            }
                            if (frame > 6) {
                                drawSmallBurst(0, 55, frame - 7);
                                drawSmallBurst(-18, 38, frame - 7);
                            }
                            if (frame > 7) {
                                drawSmallBurst(10, 30, frame - 8);
                                drawSmallBurst(-8, 10, frame - 8);
                            }
                            break;
                        default:
                            break;
                    }
                    drawBody(bodyFrames[dir][frame]);
                    drawAura(frame, dir);
                    switch (dir) {
                        case 1:
                            if (frame > 3) {
                                drawSmallBurst(15, -15, frame - 4);
                            }
                            if (frame > 4) {
                                drawSmallBurst(8, -25, frame - 5);
                                drawSmallBurst(-12, -20, frame - 5);
                            }
                            if (frame > 5) {
                                drawSmallBurst(13, -40, frame - 6);
                            }
                            if (frame > 6) {
                                drawSmallBurst(0, -55, frame - 7);
                                drawSmallBurst(-18, -38, frame - 7);
                            }
                            if (frame > 7) {
                                drawSmallBurst(10, -30, frame - 8);
                                drawSmallBurst(-8, -10, frame - 8);
                                break render;
                            }
                            break;
                        case 2:
                            if (frame > 3) {
                                drawSmallBurst(20, 5, frame - 4);
                            }
                            if (frame > 4) {
                                drawSmallBurst(29, 12, frame - 5);
                                drawSmallBurst(38, -13, frame - 5);
                            }
                            if (frame > 5) {
                                drawSmallBurst(30, -15, frame - 6);
                            }
                            if (frame > 6) {
                                drawSmallBurst(48, -12, frame - 7);
                                drawSmallBurst(22, 5, frame - 7);
                            }
                            if (frame > 7) {
                                drawSmallBurst(65, 13, frame - 8);
                                drawSmallBurst(55, -10, frame - 8);
                                break render;
                            }
                            break;
                        case 3:
                            if (frame > 3) {
                                drawSmallBurst(-20, 5, frame - 4);
                            }
                            if (frame > 4) {
                                drawSmallBurst(-29, 12, frame - 5);
                                drawSmallBurst(-38, -13, frame - 5);
                            }
                            if (frame > 5) {
                                drawSmallBurst(-30, -15, frame - 6);
                            }
                            if (frame > 6) {
                                drawSmallBurst(-48, -12, frame - 7);
                                drawSmallBurst(-22, 5, frame - 7);
                            }
                            if (frame > 7) {
                                drawSmallBurst(-65, 13, frame - 8);
                                drawSmallBurst(-55, -10, frame - 8);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 12:
                drawBody((new byte[][]{{12, 13, 28, 28, 28, 28, 28, 28, 28, 28, 28},
                        {14, 15, 29, 29, 29, 29, 29, 29, 29, 29, 29}, {16, 17, 30, 30, 30, 30, 30, 30, 30, 30, 30},
                        {18, 19, 31, 31, 31, 31, 31, 31, 31, 31, 31}})[dir][frame]);
                if (frame > 1 && frame <= 10) {
                    int[] cells = {0, 1, 2, 3, 0, 1, 2, 3, 3};
                    int[][] offsets = {};
                    drawPartAt(0, 4, offsets[dir][0], offsets[dir][1], 37, 37, cells[frame - 2]);
                }
                if (frame > 1) {
                    byte[] stages = {};
                    drawPartAt(3, 33, 0, (new int[]{13, 5, 3})[stages[frame - 2]], 22, 35, stages[frame - 2]);
                    return;
                }
                break;
            case 13:
                {
                    byte[][] bodyFrames = {{12, 12, 12, 12, 20, 21, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13},
                            {14, 14, 14, 14, 22, 23, 14, 15, 15, 15, 15, 15, 15, 15, 15, 15},
                            {16, 16, 16, 16, 24, 25, 16, 17, 17, 17, 17, 17, 17, 17, 17, 17},
                            {18, 18, 18, 18, 26, 27, 18, 19, 19, 19, 19, 19, 19, 19, 19, 19}};
                    if (frame > 5) {
                        game.painter.drawImage(graphics, spriteSheets[4], x - 28, y - 26, 4);
                    }
                    if (frame > 9) {
                        drawRisingBurst(0, 25, frame - 10);
                    }
                    if (frame > 10) {
                        drawRisingBurst(30, 8, frame - 11);
                    }
                    if (frame > 12) {
                        drawRisingBurst(0, 25, frame - 13);
                    }
                    if (frame > 13) {
                        drawRisingBurst(30, 8, frame - 14);
                    }
                    drawBody(bodyFrames[dir][frame]);
                    drawAura(frame, dir);
                    if (frame > 7) {
                        drawRisingBurst(30, 8, frame - 8);
                        drawRisingBurst(-29, 8, frame - 8);
                    }
                    if (frame > 8) {
                        drawRisingBurst(16, -21, frame - 9);
                    }
                    if (frame > 9) {
                        drawRisingBurst(-15, -21, frame - 9);
                    }
                    if (frame > 10) {
                        drawRisingBurst(-29, -8, frame - 11);
                    }
                    if (frame > 11) {
                        drawRisingBurst(16, -21, frame - 12);
                    }
                    if (frame > 12) {
                        drawRisingBurst(-15, -21, frame - 13);
                    }
                    if (frame > 13) {
                        drawRisingBurst(16, -21, frame - 14);
                        drawRisingBurst(-29, -8, frame - 14);
                        return;
                    }
                    break;
                }
            case 14:
                {
                    byte[][] bodyFrames = {{12, 12, 12, 12, 20, 21, 12, 13, 13, 13, 13, 13, 13, 13},
                            {14, 14, 14, 14, 22, 23, 14, 15, 15, 15, 15, 15, 15, 15},
                            {16, 16, 16, 16, 24, 25, 16, 17, 17, 17, 17, 17, 17, 17},
                            {18, 18, 18, 18, 26, 27, 18, 19, 19, 19, 19, 19, 19, 19}};
                    int[][] offsets = {};
                    if (frame > 5) {
                        drawFlame(65, 55, frame - 6);
                    }
                    if (frame > 6) {
                        drawFlame(53, 0, frame - 7);
                        drawFlame(-58, 75, frame - 7);
                    }
                    if (frame > 7) {
                        drawFlame(-24, 40, frame - 8);
                    }
                    if (frame > 8) {
                        drawFlame(89, 110, frame - 9);
                        drawFlame(-55, 30, frame - 9);
                    }
                    if (frame > 9) {
                        drawFlame(-19, 80, frame - 10);
                        drawFlame(53, 76, frame - 10);
                        drawFlame(-75, -105, frame - 10);
                    }
                    drawBody(bodyFrames[dir][frame]);
                    drawAura(frame, dir);
                    if (frame > 7 && frame < 12) {
                        drawPartAt(0, 4, offsets[dir][0], offsets[dir][1], 37, 37, frame - 8);
                    }
                    if (frame > 5) {
                        drawFlame(-94, -115, frame - 6);
                        drawFlame(69, -98, frame - 6);
                    }
                    if (frame > 6) {
                        drawFlame(-42, -20, frame - 7);
                        drawFlame(35, -47, frame - 7);
                    }
                    if (frame > 7) {
                        drawFlame(-94, -28, frame - 8);
                    }
                    if (frame > 8) {
                        drawFlame(-92, -110, frame - 9);
                        drawFlame(75, -98, frame - 9);
                    }
                    if (frame > 9) {
                        drawFlame(-42, -20, frame - 10);
                        drawFlame(30, 0, frame - 10);
                        drawFlame(-69, -95, frame - 10);
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Draws one cell of a sprite sheet relative to the target position.
    private void drawPartAt(int sheet, int anchor, int dx, int dy, int width, int height, int cell) {
        drawAligned(spriteSheets[sheet], anchor, game.gameLogic.targetX - dx + drawX,
                game.gameLogic.targetY - dy + drawY, width, height, cell);
    }

    private void drawCastFrame(int frame, int dir, int bodyFrame) {
        if (frame < 3) {
            switch (dir) {
                case 0:
                    drawPartAt(0, 4, 30, 61, 59, 49, frame);
                    break;
                default:
                    break;
            }
        }
        drawBody(bodyFrame);
        if (frame < 3) {
            switch (dir) {
                case 1:
                    drawPartAt(0, 4, 30, 34, 59, 49, frame);
                    return;
                case 2:
                    drawPartAt(0, 4, 41, 46, 59, 49, frame);
                    return;
                case 3:
                    drawPartAt(0, 4, 18, 49, 59, 49, frame);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawAura(int frame, int dir) {
        int[][] offsets = {};
        if (frame < 4) {
            drawPartAt(0, 4, offsets[dir][0], offsets[dir][1], 37, 37, frame);
        }
    }

    private void drawSmallBurst(int dx, int dy, int frame) {
        if (frame > 1) {
            return;
        }
        drawPartAt(2, 33, dx, dy, 34, 84, frame);
    }

    private void drawRisingBurst(int dx, int dy, int frame) {
        if (frame > 2) {
            return;
        }
        drawPartAt(5, 33, dx, dy - (new int[]{3, -25, -42})[frame], 25, 47, frame);
    }

    private void drawFlame(int dx, int dy, int frame) {
        if (frame > 5) {
            return;
        }
        int[][] offsets = {};
        if (frame > 1) {
            drawPartAt(7, 33, dx, dy, 46, 35, frame - 2);
        }
        if (frame < 3) {
            game.painter.drawImage(graphics, spriteSheets[6],
                    game.gameLogic.targetX - dx + drawX - offsets[frame][0],
                    game.gameLogic.targetY - dy + drawY - offsets[frame][1], 4);
        }
    }

    // Draws the projectile sprite for the current effect at the given effect slot.
    private void drawProjectile(int index) {
        int sheet = 0;
        int size = 0;
        switch (game.gameLogic.effectId) {
            case 5:
                sheet = 1;
                size = 27;
                break;
            case 7:
                sheet = 2;
                size = 31;
                break;
            case 9:
                sheet = 5;
                size = 39;
                break;
            default:
                break;
        }
        drawAligned(spriteSheets[sheet], 3, game.gameLogic.effectX[index], game.gameLogic.effectY[index], size, size,
                game.gameLogic.effectFrame);
    }

    // Loads the icons of the three equipped items into slots 7-9.
    public final void loadItemIcons() {
        for (int i = 0; i < 3; i++) {
            iconImages[i + 7] = null;
        }
        try {
            for (int i = 0; i < 3; i++) {
                if (game.gameLogic.equippedSlots[i] >= 0
                        && game.gameLogic.items[game.gameLogic.equippedSlots[i]].iconId != 0) {
                    iconImages[i + 7] = Image.createImage(new StringBuffer().append("/image/item_")
                            .append(game.gameLogic.items[game.gameLogic.equippedSlots[i]].iconId).append(".png")
                            .toString());
                }
            }
            return;
        } catch (IOException ignored) {
            return;
        }
    }
}
