/*
 * Renders the game's field view and a character status panel through the game's painter, reading
 * nearly all of its state from game.gameLogic. drawField draws the tile map, blackout frames and
 * drop particles. It then draws objects and units band by band, with the player placed among them
 * by screen y, followed by the sight window, monster HP boxes and the bottom status text; it calls
 * drawUnit for each unit in a band. Drawing also changes state: drop kinds, the shake timer, the
 * action timer and unit damage timers are counted down here, pending damage is applied and
 * sub-states are switched, so each call advances the game by one frame. drawX and count are public
 * offsets added to every field position while a shake runs.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds image sets indexed by id or animation frame, the current Graphics target and the panel
 * origin used by the panel methods.
 */
public final class UiRenderer {

    // draw offsets, cleared when the shake effect ends
    public int drawX = 0;
    /**
     * Vertical counterpart of drawX; added to every field y and to scrollY, and reset with it when
     * the shake ends.
     */
    public int count = 0;
    /**
     * Tile images indexed by the tile id read from tileIds, so tile ids must stay below 60.
     */
    private Image[] cellImages = new Image[60];
    /**
     * Object images chosen by buttonIndex: 0 for flag 2, 1 to 5 for flags 10 to 14.
     */
    private Image[] buttonImages = new Image[6];
    private Image overlay = null;
    private byte[][] jobTableB = {{-17, -33}, {-18, -29}, {-16, -33}, {-19, -28}, {-13, -43}, {-11, -44}, {-14, -41}, {-10, -42}};
    public Image[] effectImages = new Image[21];
    public Image[] headFrames = new Image[9];
    private Image[] arrowImages = new Image[4];
    private Image[] arrows = new Image[2];
    public Image[] gaugeImages = new Image[17];
    public Image[] itemImages = new Image[28];
    public Image[] bannerImages = new Image[1];
    public GameScreen game = null;
    public Image[] frameImages = new Image[20];
    private Image[] extraImages = new Image[15];
    private Graphics graphics;
    /**
     * Top-left corner of the current panel; drawCharacterPanel and drawStatRow place every element
     * as an offset from it, so the panel moves as a unit.
     */
    private int originX = 0;
    private int originY = 0;
    private int animPhase = 5;
    /**
     * Damage number shown by drawUnit. It is latched from a unit's pendingDamage when that unit's
     * timer is 2 and is shared by all units, so it keeps the last latched value.
     */
    private int frameIndex = 0;
    private int blinkPhase = 0;

    /**
     * pd[0] indexes choiceNames, pd[1] is the selected stat row and pd[2] picks a footer marker
     * position. Style 0 adds row arrows and the two-label footer, while other styles draw the
     * alternate footer. Equip 0 adds the sprite under the second divider.
     */
    private void drawCharacterPanel(int style, byte[] pd, int equip) {
        // status panel: frame, title, lines, highlighted row and stat numbers
        centerOn(this.frameImages[0]);
        this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);
        drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 11);
        drawLabel(this.game.choiceNames[pd[0]], 6170371, this.originX + 65, this.originY + 33, 4);
        // lines
        drawLineColor(13613192, this.originX + 25, this.originY + 50, this.originX + 139, this.originY + 50);
        drawLineColor(13613192, this.originX + 25, this.originY + 113, this.originX + 139, this.originY + 113);
        drawLineColor(13613192, this.originX + 25, this.originY + 145, this.originX + 139, this.originY + 145);
        // Four short dividers at y 64, 75, 86 and 97, between the five stat number rows.
        for (int i = 0; i < 4; i++){
            drawLineColor(13613192, this.originX + 25, this.originY + 64 + i * 11, this.originX + 85, this.originY + 64 + i * 11);
        }
        drawLineColor(13613192, this.originX + 103, this.originY + 86, this.originX + 139, this.originY + 86);
        // highlighted row
        this.game.painter.drawImage(this.graphics, this.frameImages[9], this.originX + 32, this.originY + 56, 0);
        this.graphics.setClip(this.originX + 32, this.originY + 56 + pd[1] * 11, 17, 7);
        this.game.painter.drawImage(this.graphics, this.frameImages[10], this.originX + 32, this.originY + 56, 0);
        // Resets the clip to the full 240 by 320 screen so that later draws are not cut to the
        // row.
        this.graphics.setClip(0, 0, 240, 320);
        if (style == 0) {
            // Frames 0 and 1 of frameImages[5] flank the selected row at x 56 and 77, using the
            // same 11-pixel step as the highlight.
            drawAligned(this.frameImages[5], 4, this.originX + 56, this.originY + 56 + pd[1] * 11, 5, 7, 0);
            drawAligned(this.frameImages[5], 4, this.originX + 77, this.originY + 56 + pd[1] * 11, 5, 7, 1);
            this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 91, this.originY + 101, 0);
        }
        drawAligned(this.frameImages[11], 4, this.originX + 107, this.originY + 69, 28, 7, 0);
        // drawStatRow passes 1 here, so the panel drawn behind a stat card skips this sprite.
        if (equip == 0) {
            drawSprite(6170371, 0, this.originX + 25, this.originY + 114, 1);
        }
        if (style == 0) {
            drawAligned(this.frameImages[6], 4, this.originX + 25, this.originY + 148, 36, 10, 2);
            drawAligned(this.frameImages[6], 4, this.originX + 106, this.originY + 148, 36, 10, 3);
        } else {
            drawAligned(this.frameImages[5], 4, this.originX + 33, this.originY + 150, 5, 7, 0);
            drawAligned(this.frameImages[5], 4, this.originX + 129, this.originY + 150, 5, 7, 1);
            // pd[2] chooses which of two positions, x 44 or x 85, gets frame 4.
            if (pd[2] == 0) {
                drawAligned(this.frameImages[6], 4, this.originX + 44, this.originY + 148, 36, 10, 4);
            } else {
                drawAligned(this.frameImages[6], 4, this.originX + 85, this.originY + 148, 36, 10, 4);
            }
            drawAligned(this.frameImages[6], 4, this.originX + 52, this.originY + 149, 36, 10, 0);
            drawAligned(this.frameImages[6], 4, this.originX + 92, this.originY + 149, 36, 10, 1);
        }
        // stat numbers
        drawNumber(this.frameImages[12], this.game.gameLogic.gatherScoreB, this.originX + 55, this.originY + 56, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.mysRemainTimer, this.originX + 55, this.originY + 67, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.subState5Timer, this.originX + 55, this.originY + 78, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.ruinMax, this.originX + 55, this.originY + 89, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.altarCount, this.originX + 55, this.originY + 100, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.snakeScaleB, this.originX + 114, this.originY + 78, 7, 8, 7, 0);
    }

    /**
     * Card for the stat selected by pd[1]; idx is the card's vertical offset from originY. With
     * equip 0, the character panel is drawn first as the background, with its own equip set to 1.
     */
    private void drawStatRow(int xOffset, int idx, byte[] pd, int equip) {
        // stat box: card with the name of the selected stat
        if (equip == 0) {
            drawCharacterPanel(0, pd, 1);
        }
        // Two round boxes, the second one pixel smaller, are layered in two colours to give the
        // card an edge.
        drawRoundBox(0, 5645831, this.originX + 23, this.originY + idx, 120, 89, 10);
        drawRoundBox(1, 10584150, this.originX + 23, this.originY + idx, 119, 88, 10);
        this.graphics.setColor(16777215);
        // stat label
        switch (pd[1]) {
            case 0:
                AlphaPainter.drawText(this.graphics, "力量", this.originX + 33, this.originY + idx + 7, 0);
                break;
            case 1:
                AlphaPainter.drawText(this.graphics, "敏捷", this.originX + 33, this.originY + idx + 7, 0);
                break;
            case 2:
                AlphaPainter.drawText(this.graphics, "耐力", this.originX + 33, this.originY + idx + 7, 0);
                break;
            case 3:
                AlphaPainter.drawText(this.graphics, "智力", this.originX + 33, this.originY + idx + 7, 0);
                break;
            case 4:
                AlphaPainter.drawText(this.graphics, "技巧", this.originX + 33, this.originY + idx + 7, 0);
                break;
        }
        drawSprite(15656649, 0, this.originX + 33, this.originY + idx + 26, 1);
    }

    /**
     * Layers are drawn in a fixed order: tiles, blackout, drops, objects and units by row, shake
     * effect, sight window, status panel, HP boxes and status text. Because the method also
     * advances the counters these layers use, it should run once per frame.
     */
    private void drawField() {
        // main field rendering: tiles, items, units, player, effects, overlays
        int scrollX = this.game.gameLogic.scrollX + this.drawX;
        int scrollY = this.game.gameLogic.scrollY + this.count;
        Monster[] mazeFloor = this.game.gameLogic.monsters;
        int monCount = this.game.gameLogic.monsterCount;
        int subY = this.game.gameLogic.cameraX;
        int yOffset = this.game.gameLogic.cameraY;
        int xStart = this.game.gameLogic.tileCol;
        int yStart = this.game.gameLogic.tileRow;
        int px = this.game.gameLogic.heroX;
        int py = this.game.gameLogic.heroY;
        int teleportStep = this.game.gameLogic.teleportStep;
        byte[][] npcYList = this.game.gameLogic.tileFlags;
        // lastAnimY is the bottom of the last row band already drawn, and lastAnimX is the first
        // unit index still to test; together they let a unit drawn in one band be passed over in
        // later bands.
        int lastAnimY = 0;
        int lastAnimX = 0;
        // main tile loop: draw all tiles
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 17; col++) {
                int tx = ((col - 1) << 4) - subY + this.drawX;
                int ty = ((row - 1) << 4) - yOffset + this.count;
                byte tileType = this.game.gameLogic.tileIds[row + yStart][col + xStart];
                this.game.painter.drawImage(this.graphics, this.cellImages[tileType], tx, ty, 4);
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
        // blackout frames during scene 4
        if (this.game.gameLogic.sceneState == 4) {
            if (this.game.gameLogic.chapter == 14 && (teleportStep == 4 || teleportStep == 6)) {
                fillRectColor(0, 0, 0, 240, 288);
            } else if (this.game.gameLogic.chapter == 9 && (teleportStep == 1 || teleportStep == 3)) {
                fillRectColor(0, 0, 0, 240, 288);
            } else if (this.game.gameLogic.chapter == 4 && teleportStep % 2 == 0) {
                fillRectColor(0, 0, 0, 240, 288);
            } else if (this.game.gameLogic.chapter == 6 && teleportStep == 1) {
                fillRectColor(0, 0, 0, 240, 288);
            }
        }
        // drop particle effects
        Drop[] drops = this.game.gameLogic.drops;
        // Slots with a kind above zero are live. Even kinds from 2 to 12 are not drawn, and slots
        // 0 to 13 lose one kind per frame, so such a drop blinks: kind 5 draws, 4 hides, 3 draws.
        // Slots 14 to 17 are not counted down here. A slot that reaches 0 is cleared in the same
        // frame.
        for (int i = 0; i < 18; i++) {
            if (drops[i].kind > 0) {
                if (drops[i].kind != 2 && drops[i].kind != 4 && drops[i].kind != 6 && drops[i].kind != 8 && drops[i].kind != 10 && drops[i].kind != 12) {
                    drawAligned(this.effectImages[3], 33, drops[i].x + this.drawX, drops[i].y + this.count, 16, 16, drops[i].ttl - 1);
                }
                if (i < 14) {
                    drops[i].kind--;
                }

                if (drops[i].kind == 0) {
                    drops[i].clear();
                }
            }
        }
        // items and units, sorted by row
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 17; col++) {
                // Cells flagged 2 or 10 to 14 hold objects. Each such cell closes a band of screen
                // y running from the previous object row down to this cell's bottom; tx is the
                // tile centre and ty its bottom edge.
                if (npcYList[row + yStart][col + xStart] == 2 || (npcYList[row + yStart][col + xStart] >= 10 && npcYList[row + yStart][col + xStart] < 15)) {
                    int tx = ((col - 1) << 4) + 8 - subY + this.drawX;
                    int ty = ((row - 1) << 4) + 16 - yOffset + this.count;

                    // units behind the player first, then the player, then the rest
                    for (int k = lastAnimX; k < monCount; k++) {
                        // drawUnit returns true when it drew unit k, and the next search starts
                        // there, so units before lastAnimX are not tested again. The unit just
                        // drawn is rejected in later bands because its y is no longer above
                        // lastAnimY.
                        if (drawUnit(lastAnimY, ty, scrollY, mazeFloor[k], k, 0)) {
                            lastAnimX = k;
                        }
                    }
                    // render player character
                    if (lastAnimY < scrollY && ty >= scrollY) {
                        // The player is drawn once, in the band that contains its screen y,
                        // between the units behind it and the units in front of it.
                        drawCharacter(this.game.gameLogic.stateId, px, py, scrollX, scrollY);
                    }
                    for (int k = lastAnimX; k < monCount; k++) {
                        if (drawUnit(lastAnimY, ty, scrollY, mazeFloor[k], k, 1)) {
                            lastAnimX = k;
                        }
                    }

                    // Maps the object flag to an image index: 2 becomes 0 and 10 to 14 become 1 to
                    // 5. For example, flag 12 gives buttonIndex 3, whose ownership slot is
                    // itemOwned[2].
                    byte itemY = npcYList[row + yStart][col + xStart];
                    byte buttonIndex;
                    if (itemY == 2) {
                        buttonIndex = 0;
                    } else {
                        buttonIndex = (byte) (itemY - 9);
                    }
                    this.game.painter.drawImage(this.graphics, this.buttonImages[buttonIndex], tx, ty, 33);
                    this.game.painter.setAlpha(255);
                    // The marker effectImages[0] is placed on top of the object image in three
                    // cases: the object matches selectedIndex; in menu 21 sub 1, the object is
                    // unowned; or while flags[1] is 0, the object is unowned and its index is 2 or
                    // above.
                    if (this.game.gameLogic.selectedIndex >= 0 && this.game.gameLogic.selectedIndex == buttonIndex - 1) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[0], tx, ty - this.buttonImages[buttonIndex].getHeight(), 33);
                    } else if (this.game.gameLogic.menuId == 21 && this.game.gameLogic.menuSub == 1 && this.game.gameLogic.subState == 0 && buttonIndex != 0) {
                        if (this.game.gameLogic.itemOwned[buttonIndex - 1] == 0) {
                            this.game.painter.drawImage(this.graphics, this.effectImages[0], tx, ty - this.buttonImages[buttonIndex].getHeight(), 33);
                        }
                    } else if (this.game.gameLogic.flags[1] == 0 && this.game.gameLogic.subState == 0 && buttonIndex != 0 && buttonIndex != 1 && this.game.gameLogic.itemOwned[buttonIndex - 1] == 0) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[0], tx, ty - this.buttonImages[buttonIndex].getHeight(), 33);
                    }

                    // This cell's bottom becomes the top of the next band.
                    lastAnimY = ty;
                } else if (row == 19 && col == 16) {
                    // last cell: draw whatever units and player are still left
                    int ty = ((row - 1) << 4) + 16 - yOffset + this.count;
                    // Closes the last band at the bottom of row 19, so units and a player below
                    // the last object are still drawn; if that cell holds an object, the branch
                    // above has already done this.
                    for (int k = lastAnimX; k < monCount; k++) {
                        if (drawUnit(lastAnimY, ty, scrollY, mazeFloor[k], k, 0)) {
                            lastAnimX = k;
                        }
                    }
                    if (lastAnimY < scrollY && ty >= scrollY) {
                        drawCharacter(this.game.gameLogic.stateId, px, py, scrollX, scrollY);
                    }
                    for (int k = lastAnimX; k < monCount; k++) {
                        if (drawUnit(lastAnimY, ty, scrollY, mazeFloor[k], k, 1)) {
                            lastAnimX = k;
                        }
                    }
                    lastAnimY = ty;
                }
            }
        }
        // shake effect
        if (this.game.gameLogic.shakeTimer > 0) {
            // The frame shakeTimer - 1 is shown before the decrement, so a timer of N plays frames
            // N-1 down to 0; once it reaches zero, drawX and count go back to 0.
            drawAligned(this.headFrames[6], 3, this.game.gameLogic.effectX, this.game.gameLogic.effectY, 70, 64, this.game.gameLogic.shakeTimer - 1);
            this.game.gameLogic.shakeTimer--;
            this.game.gameLogic.updateShake(this.game.gameLogic.shakeTimer);
            if (this.game.gameLogic.shakeTimer == 0) {
                this.drawX = 0;
                this.count = 0;
            }
        }
        // outside town: black out everything around the sight window
        if (!this.game.gameLogic.inTown) {
            // gaugeImages[16] is the sight window, with its top-left at (scrollX - 69, scrollY -
            // 74); four black rectangles fill the areas to its left, right, above and below. For
            // example, scrollX 120 and a 140-wide window give a left strip 51 wide and a right
            // strip starting at x 191 that is 49 wide.
            int screenY = scrollY;
            int screenX = scrollX;
            fillRectColor(0, 0, 0, screenX - 69, 320);
            int rightEdge = screenX - 69 + this.gaugeImages[16].getWidth();
            fillRectColor(0, rightEdge, 0, 240 - rightEdge, 320);
            fillRectColor(0, screenX - 69, 0, this.gaugeImages[16].getWidth(), screenY - 74);
            int bottomEdge = screenY - 74 + this.gaugeImages[16].getHeight();
            fillRectColor(0, screenX - 69, bottomEdge, this.gaugeImages[16].getWidth(), 320 - bottomEdge);
            this.game.painter.drawImage(this.graphics, this.gaugeImages[16], screenX - 69, screenY - 74, 4);
        }

        drawStatusPanel();
        // draw remaining hp bars
        for (int i = 0; i < monCount; i++) {
            Monster mon = mazeFloor[i];
            // Every labelled monster gets the same 80 by 33 box at the top-left corner, so when
            // there are several, the last one in the array is the one seen.
            if (mon.hasLabel) {
                fillRectColor(15131600, 0, 0, 80, 33);
                this.graphics.setColor(4929823);
                this.graphics.drawRect(0, 0, 79, 32);
                drawLineColor(16777215, 1, 1, 78, 1);
                drawLineColor(16777215, 1, 1, 1, 21);
                drawLineColor(10720634, 78, 2, 78, 21);
                this.game.painter.drawImage(this.graphics, this.gaugeImages[4], 5, 24, 0);
                fillRectColor(0, 26, 26, 46, 4);
                drawLineColor(8683648, 26, 27, 71, 27);
                drawLineColor(10720634, 26, 30, 71, 30);
                // The bar image is drawn through a clip whose width comes from clipWidth of
                // maxValue, hitPoints and the image width; a negative width draws no bar.
                if (clipWidth(mon.maxValue, mon.hitPoints, this.gaugeImages[5].getWidth()) >= 0) {
                    this.graphics.setClip(26, 26, clipWidth(mon.maxValue, mon.hitPoints, this.gaugeImages[5].getWidth()), this.gaugeImages[5].getHeight());
                    this.game.painter.drawImage(this.graphics, this.gaugeImages[5], 26, 26, 0);
                    this.graphics.setClip(0, 0, 240, 320);
                }
                // layoutMode 1 shows barValue + 10, placed higher in the box at y 14 instead of y
                // 24.
                if (this.game.gameLogic.layoutMode == 1) {
                    drawNumber(this.gaugeImages[6], mon.barValue + 10, 11, 14, 4, 6, 7, 0);
                } else {
                    drawNumber(this.gaugeImages[6], mon.barValue, 11, 24, 4, 6, 7, 0);
                }
                this.graphics.setColor(4929823);
                AlphaPainter.drawText(this.graphics, mon.label, 40, 2, 1);
            }
        }
        // follow-up actions when the action timer reaches 7
        if (this.game.gameLogic.actionTimer == 7) {
            // Runs when actionTimer is exactly 7. Sub-states 23, 29 and 37 move to 5, 7 and 9, and
            // sub-state 38 in menu 13 sub 0 leaves for game state 17. Otherwise, in town or
            // outside the listed sub-states, a scene may start based on flags; outside town,
            // sub-states 11, 12, 13, 15, 31 and 36 go to 11.
            if (this.game.gameLogic.subState == 23) {
                this.game.gameLogic.setSubState(5);
            } else if (this.game.gameLogic.subState == 29) {
                this.game.gameLogic.setSubState(7);
            } else if (this.game.gameLogic.subState == 37) {
                this.game.gameLogic.setSubState(9);
            } else if (this.game.gameLogic.subState == 38 && this.game.gameLogic.menuId == 13 && this.game.gameLogic.menuSub == 0) {
                // Before switching the game state, marks unlocked[0], resets the scene state and
                // timer, and releases the job images.
                this.game.gameLogic.nextState = 2;
                this.game.gameLogic.unlocked[0] = 1;
                this.game.gameLogic.sceneState = 0;
                releaseJobImages(0);
                this.game.gameLogic.timer = 0;
                this.game.setState((byte) 17);
            } else if (this.game.gameLogic.inTown || (this.game.gameLogic.subState != 11 && this.game.gameLogic.subState != 12 && this.game.gameLogic.subState != 13 && this.game.gameLogic.subState != 15 && this.game.gameLogic.subState != 31 && this.game.gameLogic.subState != 36)) {
                // Checks the flags in order and starts at most one scene; the flags[5] scene
                // starts only when any of items 4, 6, 8, 10 or 26 is held, looked up at index item
                // - 1.
                if (this.game.gameLogic.flags[0] == 0) {
                    this.game.gameLogic.startScene(0, 13);
                } else if (this.game.gameLogic.flags[2] == 0 && this.game.gameLogic.subState == 0 && this.game.gameLogic.menuId == 1 && this.game.gameLogic.menuSub == 1) {
                    this.game.gameLogic.startScene(2, 15);
                } else if (this.game.gameLogic.flags[5] == 0) {
                    int[] jobItemCheck;
                    jobItemCheck = new int[]{4, 6, 8, 10, 26};
                    for (int k = 0; k < jobItemCheck.length; k++) {
                        if (this.game.gameLogic.gotItem[jobItemCheck[k] - 1] == 1) {
                            this.game.gameLogic.startScene(5, 18);
                            break;
                        }
                    }
                }
            } else {
                this.game.gameLogic.setSubState(11);
            }
            // Dropping the timer to 6 keeps this block from running again on the next frame.
            this.game.gameLogic.actionTimer--;
        }
        // status text at the bottom while the game is in state 6
        if (this.game.gameLogic.actionTimer >= 0 && this.game.stateId == 6) {
            // While actionTimer is 0 or more in game state 6, a 240 by 24 bar at y 144 shows
            // statusText centred on x 120 and raised by half of statusTextY. This decrement
            // follows the one above, so a timer at 7 reaches 5 in one frame, and the bar stays
            // until the timer drops below 0.
            fillRectColor(0, 0, 144, 240, 24);
            this.graphics.setColor(14207423);
            this.graphics.drawRect(0, 144, 239, 24);
            // Face, style and size 0, 0 and 8 are the MIDP system face, plain style and small
            // size; setFont(null) below returns the Graphics to the default font.
            Font font = Font.getFont(0, 0, 8);
            this.graphics.setFont(font);
            this.graphics.setColor(16777215);
            AlphaPainter.drawText(this.graphics, this.game.gameLogic.statusText, 120, 155 - (this.game.gameLogic.statusTextY / 2), 1);
            Font.getFont(0, 0, 8);
            this.graphics.setFont(null);
            this.game.gameLogic.actionTimer--;
        }
    }

    /**
     * lastAnimY and ty bound the current band, and py is the player's screen y. A unit is drawn
     * when lastAnimY < y <= ty; param 0 takes units with y - 8 above py, and param 1 takes the
     * rest. For example, with a unit at y 100, a player at 95 makes it a back unit and a player at
     * 90 a front unit. Drawing also advances the unit's damage timer.
     */
    private boolean drawUnit(int lastAnimY, int ty, int py, Monster mon, int index, int param) {
        // draws the unit if its y lies in this row band: behind the player for param 0, in front for param 1
        if (lastAnimY < mon.y && ty >= mon.y && (param == 0 && py > mon.y - 8 || param == 1 && py <= mon.y - 8)) {
            byte[] sizesA = this.game.gameLogic.sizesA;
            byte[] sizesB = this.game.gameLogic.sizesB;

            // Aura drawn 4 pixels below the unit's feet, animated by the shared auraFrame.
            if (mon.hasBuff) {
                drawAligned(this.effectImages[9], 33, mon.x + this.drawX, mon.y + this.count + 4, 33, 13, this.game.gameLogic.auraFrame);
            }
            // The icon is placed at its own coordinates, without the shake offset.
            if (mon.hasIcon) {
                drawAligned(this.arrows[mon.iconIndex], 3, mon.iconX, mon.iconY, 18, 18, mon.iconFrame);
            }
            // The unit type selects how the body is drawn: most types share indexTable at column
            // offsets 0, 4 or 8, while types 8 and 10 to 13 pass their own frame tables.
            switch (mon.type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 9:
                    drawMonsterPart(mon, sizesA, sizesB, this.indexTable, 0);
                    break;
                case 4:
                    drawMonsterPart(mon, sizesA, sizesB, this.indexTable, 4);
                    break;
                case 5:
                    drawMonsterPart(mon, sizesA, sizesB, this.indexTable, 8);
                    break;
                case 7:
                    drawAligned(this.arrowImages[2], 33, mon.x + this.drawX, mon.y + this.count, 37, 26, mon.frame);
                    break;
                case 8:
                    // Type 8 draws the body while frame < 2 and the overlay from frame 1 onwards,
                    // so frame 1 shows both, with overlay frame = frame - 1.
                    byte[][] tab = {{0, 12}, {2, 14}, {4, 16}, {6, 18}};
                    if (mon.frame < 2) {
                        drawMonsterPart(mon, sizesA, sizesB, tab, 0);
                    }
                    if (mon.frame > 0) {
                        drawAligned(this.arrowImages[1], 3, mon.x + this.drawX, mon.y + this.count - 21, 28, 34, mon.frame - 1);
                    }
                    break;
                case 10:
                case 12:
                case 13:
                    byte[][] tab10 = {{0, 12, 12, 13, 13, 13, 13, 13, 13, 13}, {2, 14, 14, 15, 15, 15, 15, 15, 15, 15}, {4, 16, 16, 17, 17, 17, 17, 17, 17, 17}, {6, 18, 18, 19, 19, 19, 19, 19, 19, 19}};
                    byte boss3State = mon.frame;
                    // From frame 4 onwards, type 12 adds one ring of effects per frame, each ring
                    // starting at its own frame 0; e.g. frame 5 shows the first ring at frame 1
                    // and the second at frame 0. Parts above the unit are drawn before the body so
                    // the body covers them, while parts below and beside it come after.
                    if (mon.type == 12) {
                        if (boss3State > 3) {
                            drawSkillEffect(0, -30, boss3State - 4);
                        }
                        if (boss3State > 4) {
                            drawSkillEffect(0, -50, boss3State - 5);
                        }
                        if (boss3State > 5) {
                            drawSkillEffect(0, -70, boss3State - 6);
                        }
                    }
                    drawMonsterPart(mon, sizesA, sizesB, tab10, 0);
                    if (mon.type == 12) {
                        if (mon.frame > 3) {
                            drawSkillEffect(0, 20, boss3State - 4);
                            drawSkillEffect(30, 0, boss3State - 4);
                            drawSkillEffect(-30, 0, boss3State - 4);
                        }
                        if (boss3State > 4) {
                            drawSkillEffect(0, 40, boss3State - 5);
                            drawSkillEffect(50, 0, boss3State - 5);
                            drawSkillEffect(-50, 0, boss3State - 5);
                        }
                        if (boss3State > 5) {
                            drawSkillEffect(0, 60, boss3State - 6);
                            drawSkillEffect(70, 0, boss3State - 6);
                            drawSkillEffect(-70, 0, boss3State - 6);
                        }
                    }
                    break;
                case 11:
                    drawMonsterPart(mon, sizesA, sizesB, new byte[][]{{0, 8, 8, 8, 8, 8, 8, 8, 8, 8}, {2, 9, 9, 9, 9, 9, 9, 9, 9, 9}, {4, 10, 10, 10, 10, 10, 10, 10, 10, 10}, {6, 11, 11, 11, 11, 11, 11, 11, 11, 11}}, 0);
                    break;
            }

            // In chapter 6 of scene 4, the headFrames[3] animation plays frames 0 to 2 over the
            // unit for teleport steps 3 to 5 and again for steps 6 to 8. After step 8, tagged
            // units of type 0 or 1 get the marker. Heights are taken from sizesB at iconIndex.
            if (this.game.gameLogic.stateId == 1 && this.game.gameLogic.sceneState == 4) {
                if (this.game.gameLogic.chapter == 6) {
                    if (this.game.gameLogic.teleportStep > 2 && this.game.gameLogic.teleportStep < 6) {
                        drawAligned(this.headFrames[3], 1, mon.x, mon.y - sizesB[mon.iconIndex] - 28, 37, 54, this.game.gameLogic.teleportStep - 3);
                    } else if (this.game.gameLogic.teleportStep > 5 && this.game.gameLogic.teleportStep < 9) {
                        drawAligned(this.headFrames[3], 1, mon.x, mon.y - sizesB[mon.iconIndex] - 28, 37, 54, this.game.gameLogic.teleportStep - 6);
                    }
                    if ((mon.type == 0 || mon.type == 1) && mon.hasTag && this.game.gameLogic.teleportStep > 8) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[0], mon.x, mon.y - sizesB[mon.iconIndex], 33);
                    }
                }
            }

            // Type 6 cycles through three frames of effectImages[11], placed just above its
            // height, using phase % 3.
            if (mon.type == 6) {
                drawAligned(this.effectImages[11], 33, mon.x + this.drawX, (mon.y + this.count) - sizesB[mon.iconIndex] + 5, 20, 10, mon.phase % 3);
            }

            // Damage popup while timer >= 0. Example with timer 2 and pendingDamage 15: the first
            // frame latches 15 and shows it at topY - 5. The next frame shows it at topY - 12, and
            // the timer hits 0, so hitPoints drop by 15 once and pendingDamage clears. The last
            // frame shows it at topY - 19, the timer becomes -1 and hasShield is reset.
            if (mon.type != 7 && mon.timer >= 0) {
                if (mon.timer == 2) {
                    this.frameIndex = mon.pendingDamage;
                }
                int topY = mon.y - sizesB[mon.iconIndex];
                // A frameIndex of 0 shows the no-damage image instead of a number, at topY - 3 on
                // timer 1 and at topY - 10 otherwise.
                if (this.frameIndex > 0) {
                    if (mon.timer > 0) {
                        drawAligned(this.effectImages[this.game.gameLogic.choiceIndex], 3, mon.x, topY + (sizesB[mon.iconIndex] / 3), 25, 25, mon.timer - 1);
                    }
                    if (this.game.gameLogic.hasShield) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[19], mon.x, (topY - 28) + (mon.timer * 7), 1);
                    }
                    drawNumber(this.effectImages[2], this.frameIndex, mon.x, (topY - 19) + (mon.timer * 7), 0, 8, 9, 1);
                } else if (mon.timer == 1) {
                    this.game.painter.drawImage(this.graphics, this.effectImages[20], mon.x, topY - 3, 1);
                } else {
                    this.game.painter.drawImage(this.graphics, this.effectImages[20], mon.x, topY - 10, 1);
                }

                // monsters[index] is the same unit as mon when called from drawField, so the
                // checks below see the decremented timer.
                this.game.gameLogic.monsters[index].timer--;
                if (mon.timer == 0) {
                    this.game.gameLogic.monsters[index].hitPoints -= this.game.gameLogic.monsters[index].pendingDamage;
                    this.game.gameLogic.monsters[index].pendingDamage = 0;
                } else if (mon.timer == -1) {
                    this.game.gameLogic.hasShield = false;
                }
            }

            // Returning true tells drawField to resume its later searches from this index.
            return true;
        }
        return false;
    }
}
