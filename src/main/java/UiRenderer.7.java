/*
 * Draws a 240-pixel-wide game's quest, status-frame and shop/inventory panels onto a shared
 * Graphics, reading all live state from game.gameLogic and drawing images through game.painter and
 * text through AlphaPainter. loadItemImages fills the image arrays and gives each of the 21 slots
 * its type, and releaseImages2 drops them again, so drawing is only meaningful between those two
 * calls. Every panel is laid out relative to originX/originY: drawFrame sets them directly, and
 * the other backgrounds draw at them after centerOn, so helpers such as drawBagItems use whatever
 * origin the last background call left. drawPanel chooses the shop view from flagBytes[0] and
 * layers detail popups over the grids.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {

    /**
     * Every value drawn here is read through this reference, so it must be assigned before any
     * draw or load method runs.
     */
    public GameScreen game = null;

    /**
     * Draw methods read frame and menu pieces from this array by fixed index. loadItemImages
     * clears and reloads indices 0 to 17; releaseImages2 clears all 20.
     */
    public Image[] frameImages = new Image[20];
    private Image[]  heroImages   = new Image[15];
    private Image[]  cellImages   = new Image[60];
    private Image    background    = null;
    private Image    overlay       = null;
    /**
     * Parallel to gameLogic.items (28 slots) and gameLogic.shopItems (21 slots) by index. An entry
     * is loaded only where the item id is non-zero.
     */
    public Image[]  itemImages    = new Image[28];
    public Image[]  bagItemImages = new Image[21];

    /**
     * Target of every draw call in this class; it must be set before drawing.
     */
    private Graphics graphics;
    /**
     * Shared top-left corner of the panel being drawn. Each background call overwrites it, and
     * later offsets are added to it.
     */
    private int originX = 0;
    private int originY = 0;
    private int animPhase = 5;
    public int drawX = 0;
    public int count = 0;

    private byte[][] costTable = { { 6, -50 }, { -15, -41 }, { -22, -35 }, { -7, -44 }, { -17, -47 }, { -9, -44 },
            { -16, -48 }, { -7, -43 } };

    private int nextSpawnX  = 0;

    /* =============== Quest panel =============== */

    private void drawQuestPanel() {
        // Main quest
        this.drawAligned(this.heroImages[1], 4, this.originX + 14, this.originY + 43, 16, 16, 0);
        this.drawAligned(this.heroImages[1], 4, this.originX + 14, this.originY + 105, 16, 16, 1);
        graphics.setColor(0x4B391F);
        // The main-quest row shows the placeholder text when stage is 0 or bossMode is 2 or 3. In
        // bossMode 2 or 3 it also shows the next level requirement in red.
        if (this.game.gameLogic.stage == 0 || this.game.gameLogic.bossMode == 2 || this.game.gameLogic.bossMode == 3) {
            AlphaPainter.drawText(this.graphics, "没有任务", this.originX + 43, this.originY + 43, 4);
            if (this.game.gameLogic.bossMode == 2 || this.game.gameLogic.bossMode == 3) {
                // Indexed by stage - 1. For example, stage 3 reads stageSize[2] = 13 and draws
                // "NEXT LV.13". A 0 entry draws the alternate text instead of a number.
                int[] stageSize = { 5, 8, 13, 17, 20, 22, 25, 26, 28, 30, 0, 0, 0, 0, 33, 36, 38, 41, 0, 0 };
                this.graphics.setColor(0xFF0000);
                int s = stageSize[this.game.gameLogic.stage - 1];
                if (s != 0) {
                    AlphaPainter.drawText(this.graphics, "NEXT LV." + s, this.originX + 90, this.originY + 60, 4);
                } else {
                    AlphaPainter.drawText(this.graphics, "NEXT.无限制", this.originX + 70, this.originY + 60, 4);
                }
            }
        } else {
            this.graphics.setColor(0x4B391F);
            AlphaPainter.drawText(this.graphics, this.game.gameLogic.questTitles[0], this.originX + 43, this.originY + 43, 4);
        }
        // Side quest
        if (this.game.gameLogic.armorLevel == 0 || this.game.gameLogic.debuffCount == 2 || this.game.gameLogic.debuffCount == 3) {
            this.graphics.setColor(0x4B391F);
            AlphaPainter.drawText(this.graphics, "没有任务", this.originX + 43, this.originY + 96, 4);
            this.graphics.setColor(0xFF0000);
            switch (this.game.gameLogic.treeKind) {
            case 1:
                AlphaPainter.drawText(this.graphics, "树人: 艾瑟琳", this.originX + 43, this.originY + 123, 4);
                break;
            case 3:
                AlphaPainter.drawText(this.graphics, "树人: 艾瑟琳", this.originX + 43, this.originY + 123, 4);
                break;
            case 2:
                AlphaPainter.drawText(this.graphics, "树人: 皮里斯", this.originX + 43, this.originY + 123, 4);
                break;
            case 4:
                AlphaPainter.drawText(this.graphics, "树人: 皮里斯", this.originX + 43, this.originY + 123, 4);
                break;
            }
        } else {
            this.graphics.setColor(0x4B391F);
            AlphaPainter.drawText(this.graphics, this.game.gameLogic.questTitles[1], this.originX + 43, this.originY + 106, 4);
        }
        // Draw separator line
        this.drawLineColor(0xA3957A, this.originX + 5, this.originY + 82, this.originX + 160, this.originY + 82);
        // Draw bottom buttons
        this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[5], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
    }

    private void drawHeroCard(int questIndex) {
        // The highlight box moves 62 pixels per quest. questIndex 0 gives y + 24 and 1 gives y +
        // 86, which puts each box 19 pixels above its icon at y + 43 or y + 105.
        this.drawRoundBox(0, 0xA3957A, this.originX + 9, this.originY + 24 + questIndex * 62, 33, 54, 5);
        this.drawAligned(this.heroImages[1], 4, this.originX + 14, this.originY + 43, 16, 16, 0);
        this.drawAligned(this.heroImages[1], 4, this.originX + 14, this.originY + 105, 16, 16, 1);
        this.drawRoundBox(0, 0xA3957A, this.originX + 37, this.originY + 24, 119, 116, 5);
        this.graphics.setColor(0xFFFF00);
        AlphaPainter.drawText(this.graphics, this.game.gameLogic.questTitles[questIndex], this.originX + 96, this.originY + 30, 1);
        // The sprite variant follows questIndex: 0 for the main quest, 1 for the side quest.
        if (questIndex == 0) {
            this.drawSprite(0x4B391F, 0, this.originX + 49, this.originY + 50, 2);
        } else {
            this.drawSprite(0x4B391F, 1, this.originX + 49, this.originY + 50, 2);
        }
        this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[5], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
    }

    private void drawItemList(int questIndex) {
        this.centerOn(this.heroImages[0]);
        this.game.painter.drawImage(this.graphics, this.heroImages[0], this.originX, this.originY, 0);
        // Here x is the absolute 120, half of the 240-pixel width, and does not use originX. The
        // title below is placed the same way.
        this.drawAligned(this.frameImages[5], 1, 120, this.originY + 141 + 25, 36, 10, 2);
        this.graphics.setColor(0xFFFF00);
        AlphaPainter.drawText(this.graphics, this.game.gameLogic.questTitles[questIndex], 120, this.originY + 15, 1);
        int index;
        if (questIndex == 0) {
            // Both tables are indexed by stage - 1. stageParity gives how many objectives to list
            // (1 to 3), and stageLayout gives each objective's target count. For example, stage 2
            // lists two rows, 40 pixels apart, with targets 20 and 5.
            int[] stageParity = { 1, 2, 1, 2, 1, 2, 2, 2, 2, 1, 1, 2, 1, 1, 1, 2, 1, 2, 3, 1, 1 };
            int[][] stageLayout = { { 5, 0, 0 }, { 20, 5, 0 }, { 10, 0, 0 }, { 20, 15, 0 }, { 1, 0, 0 },
                    { 5, 25, 0 }, { 30, 30, 0 }, { 35, 35, 0 }, { 10, 10, 0 }, { 10, 0, 0 }, { 1, 0, 0 },
                    { 15, 10, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 30, 30, 0 }, { 40, 0, 0 },
                    { 30, 30, 0 }, { 30, 30, 30 }, { 1, 0, 0 }, { 1, 0, 0 } };
            this.graphics.setColor(0xEEE6C9);
            for (index = 0; index < stageParity[this.game.gameLogic.stage - 1]; ++index) {
                AlphaPainter.drawText(this.graphics, this.game.gameLogic.subQuestTitles[index], this.originX + 15, this.originY + 37 + index * 40, 4);
                // Draws "progress / target", where progress comes from counters2 at the same row
                // index. The leading "" append turns the int into text.
                AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.counters2[index]).append(" / ").append(stageLayout[this.game.gameLogic.stage - 1][index]).toString(), this.originX + 120, this.originY + 57 + index * 40, 8);
            }
        } else {
            // The side quest always lists one objective, using charges[0] as progress against a
            // fixed target of 1.
            this.graphics.setColor(0xEEE6C9);
            AlphaPainter.drawText(this.graphics, this.game.gameLogic.subQuestTitles[0], this.originX + 15, this.originY + 37, 4);
            AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.charges[0]).append(" / ").append(1).toString(), this.originX + 120, this.originY + 53, 8);
        }
    }

    private void drawFrame() {
        // Centers frameImages[0] horizontally in the 240-pixel width and fixes its top at y = 229.
        this.originX = (240 - this.frameImages[0].getWidth()) / 2;
        this.originY = 229;
        // This piece sits 60 pixels above the frame and is painted first, so the frame covers it
        // wherever the two overlap.
        this.game.painter.drawImage(this.graphics, this.frameImages[1], this.originX + 153, this.originY - 60, 0);
        this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);
        this.drawSprite(0xFFFFFF, 0, this.originX + 10, this.originY + 9, 2);
        // The selector moves 35 pixels per buffTimers[0] step. At 0 it lands at x + 126 and at 1
        // at x + 161, each 10 pixels left of the buttons at x + 136 and x + 171.
        this.game.painter.drawImage(this.graphics, this.frameImages[2], this.originX + 126 + this.game.gameLogic.buffTimers[0] * 35, this.originY + 56, 0);
        // When menuType is 4, the left button uses variant 2 instead of 0.
        if (this.game.gameLogic.menuType != 4) {
            this.drawAligned(this.frameImages[3], 4, this.originX + 136, this.originY + 56, 18, 10, 0);
        } else {
            this.drawAligned(this.frameImages[3], 4, this.originX + 136, this.originY + 56, 18, 10, 2);
        }
        this.drawAligned(this.frameImages[3], 4, this.originX + 171, this.originY + 56, 18, 10, 1);
        this.drawAligned(this.frameImages[4], 4, this.originX + 119, this.originY + 58, 5, 7, 0);
        this.drawAligned(this.frameImages[4], 4, this.originX + 199, this.originY + 58, 5, 7, 1);
    }

    public final void loadItemImages(Item[] items) {
        // Each row is a 21-entry slot-type list, chosen later by menuType - 1. Row 0 is rebuilt
        // from weaponSlot, and row 1 may be patched depending on mode and stage.
        byte[][] slotMap = new byte[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 31, 32, 33, 37, 38, 39, 43, 44, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 100, 101, 0, 102, 103, 0, 104, 105, 106, 107, 108, 109, 110, 120, 121, 0, 0, 0, 0, 0, 0 } };
        byte[][] weaponSlot = new byte[][] { { 1, 2, 3, 4, 5 }, { 9, 10, 11, 12, 13 }, { 17, 18, 19, 20, 21 } };
        int defenseLimit;
        // In mode 0, row 1 gains three more entries (25, 26, 27) at positions 9 to 11.
        if (this.game.gameLogic.mode == 0) {
            slotMap[1][9] = 25;
            slotMap[1][10] = 26;
            slotMap[1][11] = 27;
        }
        // Applies past stage 13, or at stage 13 when bossMode is non-zero. It swaps in the later
        // weaponSlot rows and overwrites the first 9 entries of row 1 (12 in mode 0) from
        // magicIds. In mode 0, positions 9 to 11 therefore become 28, 29, 30.
        if (this.game.gameLogic.stage > 13 || this.game.gameLogic.stage == 13 && this.game.gameLogic.bossMode != 0) {
            weaponSlot = new byte[][] { { 3, 4, 5, 6, 8 }, { 11, 12, 13, 14, 16 }, { 19, 20, 21, 22, 24 } };
            byte[] magicIds = new byte[] { 34, 35, 36, 40, 41, 42, 46, 47, 48, 28, 29, 30 };
            defenseLimit = 9;
            if (this.game.gameLogic.mode == 0) {
                defenseLimit = 12;
            }
            for (int index = 0; index < defenseLimit; ++index) {
                slotMap[1][index] = magicIds[index];
            }
        }
        // mode selects a weaponSlot row, so it must be 0, 1 or 2. Only the first 5 entries of row
        // 0 are non-zero.
        for (int index = 0; index < 5; ++index) {
            slotMap[0][index] = weaponSlot[this.game.gameLogic.mode][index];
        }
        // Indices 0 to 17 are cleared before the series below reload them.
        for (int index = 0; index < 18; ++index) {
            this.frameImages[index] = null;
        }
        // Later draw methods read these by fixed index (for example 8 for the cursor, 14 for the
        // level badge, 17 for the bottom buttons). Changing the order or ranges here changes what
        // every panel shows.
        this.loadImageSeries(this.frameImages, 0, 2, "box_", 1);
        this.loadImageSeries(this.frameImages, 2, 3, "box_", 4);
        this.loadImageSeries(this.frameImages, 3, 4, "statusMenu_", 0);
        this.loadImageSeries(this.frameImages, 4, 5, "statusMenu_", 2);
        this.loadImageSeries(this.frameImages, 5, 6, "trade_", 0);
        this.loadImageSeries(this.frameImages, 7, 14, "inven_", 1);
        this.loadImageSeries(this.frameImages, 14, 15, "itemLevel_", 0);
        this.loadImageSeries(this.frameImages, 15, 16, "heroInfo_", 6);
        this.loadImageSeries(this.frameImages, 16, 17, "tap_", 0);
        this.loadImageSeries(this.frameImages, 17, 18, "info_", 0);
        for (int index = 0; index < 21; ++index) {
            // menuType must be 1 to 3 to select a slotMap row. Every one of the 21 slots is
            // assigned, including the zero entries.
            this.game.gameLogic.setSlotType(index, slotMap[this.game.gameLogic.menuType - 1][index]);
        }
        // A single missing resource throws IOException. That exception ends both loops at once, so
        // every later entry keeps its previous image or null.
        try {
            for (int index = 0; index < 28; ++index) {
                // Slots with id 0 are skipped rather than cleared. Items are expected to hold 28
                // non-null entries.
                if (items[index].id != 0) {
                    // The path comes from the numeric id: an id of 12 loads "/image/item_12.png".
                    this.itemImages[index] = Image.createImage(new StringBuffer().append("/image/item_").append(items[index].id).append(".png").toString());
                }
            }
            for (int index = 0; index < 21; ++index) {
                if (this.game.gameLogic.shopItems[index].id != 0) {
                    this.bagItemImages[index] = Image.createImage(new StringBuffer().append("/image/item_").append(this.game.gameLogic.shopItems[index].id).append(".png").toString());
                }
            }
        } catch (IOException e) {
        }
    }

    public final void releaseImages2() {
        int defenseLimit;
        // Clearing the references lets the images be garbage collected.
        for (defenseLimit = 0; defenseLimit < 20; ++defenseLimit) {
            this.frameImages[defenseLimit] = null;
        }
        for (defenseLimit = 0; defenseLimit < 21; ++defenseLimit) {
            this.bagItemImages[defenseLimit] = null;
        }
        for (defenseLimit = 0; defenseLimit < 28; ++defenseLimit) {
            this.itemImages[defenseLimit] = null;
        }
        // This also nulls the shopItems entries themselves. Any draw that reads shopItems[i].id,
        // such as drawBagItems, must wait until they are repopulated.
        for (defenseLimit = 0; defenseLimit < 21; ++defenseLimit) {
            this.game.gameLogic.shopItems[defenseLimit] = null;
        }
    }

    private void drawPanel() {
        // flagBytes[0] selects the view. 0 is the overview, 1 and 3 use drawSellPanel, and 2, 4
        // and 5 use drawBuyPanel. Views 3 to 5 add a popup on top, so the popup is drawn last.
        switch (this.game.gameLogic.flagBytes[0]) {
        case 0:
            this.drawField();
            this.drawShopBackground();
            // buffTimers[0] decides which tab half is highlighted: 0 gives the left half at
            // originX, and any other value gives the right half, 83 pixels further right.
            if (this.game.gameLogic.buffTimers[0] == 0) {
                this.drawAligned(this.frameImages[4], 4, this.originX, this.originY, 82, 16, 1);
                this.drawAligned(this.frameImages[5], 4, this.originX + 27, this.originY + 5, 43, 10, 0);
            } else {
                this.drawAligned(this.frameImages[4], 4, this.originX + 83, this.originY, 82, 16, 1);
                this.drawAligned(this.frameImages[5], 4, this.originX + 110, this.originY + 5, 43, 10, 1);
            }
            this.drawBagItems();
            this.drawItemGrid();
            this.drawAligned(this.frameImages[17], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
            this.drawAligned(this.frameImages[17], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
            break;
        case 1:
            this.drawSellPanel();
            break;
        case 2:
            this.drawBuyPanel();
            break;
        case 3:
            this.drawSellPanel();
            // The shopItems grid is 3 columns wide (21 slots, 7 rows), so its index is x + y * 3.
            int index = this.game.gameLogic.shopCursorX + this.game.gameLogic.shopCursorY * 3;
            this.drawItemDetail(this.game.gameLogic.shopItems, index, this.bagItemImages, this.game.gameLogic.fontHeight);
            // The total is price times minDuration and turns red when it exceeds turn. For
            // example, price 40 with minDuration 3 gives 120, which is red when turn is 100.
            if (this.game.gameLogic.shopItems[index].price * this.game.gameLogic.minDuration > this.game.gameLogic.turn) {
                this.graphics.setColor(0xFF0000);
            } else {
                this.graphics.setColor(0xE6E3D0);
            }
            AlphaPainter.drawText(this.graphics, new StringBuffer().append("$: ").append(this.game.gameLogic.shopItems[index].price * this.game.gameLogic.minDuration).toString(), this.originX + 10, this.originY + 70, 0);
            this.drawSprite(0xE6E3D0, 1, this.originX + 10, this.originY + 92, 2);
            // Kinds 7 and above get quantity arrows. The count is shown only while overlay is at
            // least minDuration.
            if (this.game.gameLogic.shopItems[index].kind >= 7) {
                this.drawAligned(this.frameImages[16], 4, this.originX + 16, this.originY + 142, 5, 7, 0);
                this.drawAligned(this.frameImages[16], 4, this.originX + 42, this.originY + 142, 5, 7, 1);
                this.graphics.setColor(5977872);
                if (this.game.gameLogic.overlay >= this.game.gameLogic.minDuration) {
                    AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.minDuration).toString(), this.originX + 32, this.originY + 137, 1);
                }
            }
            this.drawAligned(this.frameImages[17], 4, this.originX + 88, this.originY + 141, 36, 10, 3);
            break;
        case 4:
            this.drawBuyPanel();
            // The items grid is 4 columns wide (28 slots), so the index is x + y * 4; the shift by
            // 2 is the multiply by 4.
            index = this.game.gameLogic.itemCursorX + (this.game.gameLogic.itemCursorY << 2);
            this.drawItemDetail(this.game.gameLogic.items, index, this.itemImages, this.game.gameLogic.fontHeight);
            this.drawAligned(this.frameImages[17], 4, this.originX + 88, this.originY + 141, 36, 10, 3);
            break;
        case 5:
            this.drawBuyPanel();
            this.drawEquipDetail();
        }
    }

    private void drawShopBackground() {
        // Both grids, the separators and the counter below are placed relative to the origin used
        // with frameImages[0].
        this.centerOn(this.frameImages[0]);
        this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);
        this.drawAligned(this.frameImages[3], 4, this.originX, this.originY, 167, 16, 1);
        this.drawLineColor(0x67220F, this.originX + 5, this.originY + 20, this.originX + 160, this.originY + 20);
        this.drawLineColor(0x67220F, this.originX + 5, this.originY + 144, this.originX + 142, this.originY + 144);
        this.drawLineColor(0x67220F, this.originX + 5, this.originY + 121, this.originX + 159, this.originY + 121);
        this.fillRectColor(0xA3957A, this.originX + 5, this.originY + 22, 67, 83);
        this.fillRectColor(0xA3957A, this.originX + 75, this.originY + 22, 85, 83);

        int col;
        // The left grid shows 3 columns by 4 rows of 18-pixel cells; the right grid below shows 4
        // by 4.
        for (int row = 0; row < 4; ++row) {
            for (col = 0; col < 3; ++col) {
                this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 8 + col * 18, this.originY + 27 + row * 18, 0);
            }
        }

        this.game.painter.drawImage(this.graphics, this.frameImages[11], this.originX + 63, this.originY + 26, 0);
        // Each scroll marker moves down by its own image height per step of leftMarkerRow or
        // rightMarkerRow.
        this.game.painter.drawImage(this.graphics, this.frameImages[12], this.originX + 63, this.originY + 32 + this.frameImages[12].getHeight() * this.game.gameLogic.leftMarkerRow, 0);

        for (int row = 0; row < 4; ++row) {
            for (col = 0; col < 4; ++col) {
                this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 78 + col * 18, this.originY + 27 + row * 18, 0);
            }
        }

        this.game.painter.drawImage(this.graphics, this.frameImages[11], this.originX + 152, this.originY + 26, 0);
        this.game.painter.drawImage(this.graphics, this.frameImages[12], this.originX + 152, this.originY + 32 + this.frameImages[12].getHeight() * this.game.gameLogic.rightMarkerRow, 0);
        this.game.painter.drawImage(this.graphics, this.frameImages[15], this.originX + 97, this.originY + 107, 0);
        this.graphics.setColor(5977872);
        // turn is printed beside frameImages[15]. The price checks in the sell views compare
        // against this same value.
        AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.turn).toString(), this.originX + 135, this.originY + 105, 1);
    }

    private void drawBagItems() {
        // The clip is limited to the left grid's visible 4 rows, so rows moved by scrollY outside
        // it are cut off.
        this.graphics.setClip(this.originX + 6, this.originY + 25, 55, 73);
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 3; ++col) {
                // All 7 rows are drawn every time, shifted by scrollY, and slots with id 0 are
                // skipped.
                if (this.game.gameLogic.shopItems[col + row * 3].id != 0) {
                    this.game.painter.drawImage(this.graphics, this.bagItemImages[col + row * 3], this.originX + 8 + col * 18, this.originY + 27 + row * 18 + this.game.gameLogic.scrollY, 0);
                }
            }
        }
        // The clip resets to the full 240x320 area rather than any earlier clip, so callers must
        // not depend on a clip they set before.
        this.graphics.setClip(0, 0, 240, 320);
    }

    private void drawSellPanel() {
        this.drawShopBackground();
        this.drawAligned(this.frameImages[4], 4, this.originX, this.originY, 82, 16, 1);
        this.drawAligned(this.frameImages[5], 4, this.originX + 27, this.originY + 5, 43, 10, 0);
        // The cursor sits 1 pixel up and left of its cell (7 against 8, 26 against 27) and moves
        // 18 pixels per step.
        this.game.painter.drawImage(this.graphics, this.frameImages[8], this.originX + 7 + this.game.gameLogic.bagCursorX * 18, this.originY + 26 + this.game.gameLogic.bagCursorY * 18, 0);
        this.drawBagItems();
        this.drawItemGrid();
        this.drawItemSlot(1, this.game.gameLogic.shopItems, this.game.gameLogic.shopCursorX, this.game.gameLogic.shopCursorY, 124);
        this.drawAligned(this.frameImages[17], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[17], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
        int index = this.game.gameLogic.shopCursorX + this.game.gameLogic.shopCursorY * 3;
        if (this.game.gameLogic.shopItems[index].id != 0) {
            // Red marks a price above turn. Otherwise no color is set here, so the text keeps the
            // current color.
            if (this.game.gameLogic.shopItems[index].price > this.game.gameLogic.turn) {
                this.graphics.setColor(0xFF0000);
            }
            AlphaPainter.drawText(this.graphics, new StringBuffer().append("$: ").append(this.game.gameLogic.shopItems[index].price).toString(), this.originX + 11, this.originY + 105, 4);
        }
    }

    private void drawBuyPanel() {
        this.drawShopBackground();
        this.drawAligned(this.frameImages[4], 4, this.originX + 83, this.originY, 82, 16, 1);
        this.drawAligned(this.frameImages[5], 4, this.originX + 110, this.originY + 5, 43, 10, 1);
        // Same cursor scheme as drawSellPanel, but on the right grid starting at x + 77.
        this.game.painter.drawImage(this.graphics, this.frameImages[8], this.originX + 77 + this.game.gameLogic.equipCursorX * 18, this.originY + 26 + this.game.gameLogic.equipCursorY * 18, 0);
        this.drawBagItems();
        this.drawItemGrid();
        this.drawItemSlot(0, this.game.gameLogic.items, this.game.gameLogic.itemCursorX, this.game.gameLogic.itemCursorY, 124);
        this.drawAligned(this.frameImages[17], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[17], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
        int index = this.game.gameLogic.itemCursorX + (this.game.gameLogic.itemCursorY << 2);
        if (this.game.gameLogic.items[index].id != 0) {
            // Resale value: 15 percent, plus 2 for each extra bonus stat
            int percent = 15;
            // Only kinds below 7 earn the bonus. Each positive entry in bonuses[1..4] adds 2, and
            // bonuses[0] is never counted.
            if (this.game.gameLogic.items[index].kind < 7) {
                for (int bonus = 0; bonus < 4; ++bonus) {
                    if (this.game.gameLogic.items[index].bonuses[bonus + 1] > 0) {
                        percent += 2;
                    }
                }
            }
            // Integer division truncates. For example, price 200 with two bonuses gives 19
            // percent, and 200 * 19 / 100 = 38.
            AlphaPainter.drawText(this.graphics, new StringBuffer().append("$: ").append(this.game.gameLogic.items[index].price * percent / 100).toString(), this.originX + 11, this.originY + 105, 4);
        }
    }

    private void drawEquipDetail() {
        // Uses the same 4-column index as case 4 of drawPanel.
        int index = this.game.gameLogic.itemCursorX + (this.game.gameLogic.itemCursorY << 2);
        this.centerOn(this.frameImages[1]);
        this.game.painter.drawImage(this.graphics, this.frameImages[1], this.originX, this.originY, 0);
        this.drawLineColor(0xA3957A, this.originX + 4, this.originY + 52, this.originX + 128, this.originY + 52);
        this.game.painter.drawImage(this.graphics, this.frameImages[8], this.originX + 8, this.originY + 11, 0);
        this.game.painter.drawImage(this.graphics, this.game.uiRenderer.itemImages[index], this.originX + 9, this.originY + 12, 0);
        if (this.game.gameLogic.items[index].level > 0) {
            this.drawAligned(this.frameImages[14], 4, this.originX + 8, this.originY + 31, 13, 11, this.game.gameLogic.items[index].level - 1);
        }
        // Items with id 100 or above use a fixed color; other items take their color from
        // setStatusColor.
        if (this.game.gameLogic.items[index].id >= 100) {
            this.graphics.setColor(5977872);
        } else {
            this.setStatusColor(this.game.gameLogic.items, index);
        }
        AlphaPainter.drawText(this.graphics, this.game.gameLogic.items[index].displayName, this.originX + 32, this.originY + 8, 0);
        this.drawSprite(0xE6E3D0, 0, this.originX + 33, this.originY + 22, 1);
        int percent = 15;
        if (this.game.gameLogic.items[index].kind < 7) {
            for (int bonus = 0; bonus < 4; ++bonus) {
                if (this.game.gameLogic.items[index].bonuses[bonus + 1] > 0) {
                    percent += 2;
                }
            }
        }
        // Per-unit value is truncated before being multiplied by minDuration. With price 200, 19
        // percent and minDuration 3, that gives 38 * 3 = 114.
        AlphaPainter.drawText(this.graphics, new StringBuffer().append("$: ").append(this.game.gameLogic.items[index].price * percent / 100 * this.game.gameLogic.minDuration).toString(), this.originX + 10, this.originY + 65, 0);
        this.drawSprite(0xE6E3D0, 1, this.originX + 10, this.originY + 92, 2);
        if (this.game.gameLogic.items[index].kind >= 7) {
            this.drawAligned(this.frameImages[16], 4, this.originX + 16, this.originY + 142, 5, 7, 0);
            this.drawAligned(this.frameImages[16], 4, this.originX + 42, this.originY + 142, 5, 7, 1);
            this.graphics.setColor(5977872);
            // The quantity appears only while minDuration does not exceed bonuses[1].
            if (this.game.gameLogic.minDuration <= this.game.gameLogic.items[index].bonuses[1]) {
                AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.minDuration).toString(), this.originX + 32, this.originY + 139, 1);
            }
        }
        this.drawAligned(this.frameImages[17], 4, this.originX + 88, this.originY + 141, 36, 10, 3);
    }

    private void drawItemDetail(Item[] items, int slot, Image[] images, int lineHeight) {
        // Maps each bonus position to a statLabels index: row 0 for kind 0, row 1 for kinds 1 to
        // 4.
        byte[][] statColumns = new byte[][] { { 0, 2, 4, 7, 8 }, { 1, 3, 9, 5, 6 } };
        this.centerOn(this.frameImages[1]);
        this.game.painter.drawImage(this.graphics, this.frameImages[1], this.originX, this.originY, 0);
        this.game.painter.drawImage(this.graphics, this.frameImages[8], this.originX + 8, this.originY + 11, 0);
        this.game.painter.drawImage(this.graphics, images[slot], this.originX + 9, this.originY + 12, 0);
        if (items[slot].level > 0) {
            this.drawAligned(this.frameImages[14], 4, this.originX + 8, this.originY + 31, 13, 11, items[slot].level - 1);
        }
        if (items[slot].id >= 100) {
            this.graphics.setColor(5977872);
        } else {
            this.setStatusColor(items, slot);
        }
        AlphaPainter.drawText(this.graphics, items[slot].displayName, this.originX + 32, this.originY + 5, 0);
        this.drawSprite(0xE6E3D0, 0, this.originX + 33, this.originY + 25, 1);
        this.drawLineColor(0xA3957A, this.originX + 4, this.originY + 50, this.originX + 128, this.originY + 50);
        this.graphics.setColor(0xE6E3D0);
        int row;
        // Kinds 7 and above list no stats. Kinds 5 and 6 still advance row for each non-zero bonus
        // but draw no text.
        if (items[slot].kind < 7) {
            row = 0;
            for (int col = 0; col < 5; ++col) {
                // Zero bonuses are skipped so lines pack together. Each drawn line moves down
                // lineHeight + 1; with lineHeight 12, the third drawn stat lands at y + 80.
                if (items[slot].bonuses[col] != 0) {
                    if (items[slot].kind == 0) {
                        if (col == 0) {
                            // Only bonus 0 grows with item level: it is shown as bonuses[0] plus
                            // GameState.sumGrowth(bonuses[0], level). The other bonuses print as
                            // stored.
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[0][col]]).append(items[slot].bonuses[col] + GameState.sumGrowth(items[slot].bonuses[col], items[slot].level)).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
                        } else {
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[0][col]]).append(items[slot].bonuses[col]).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
                        }
                    } else if (items[slot].kind > 0 && items[slot].kind < 5) {
                        if (col == 0) {
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[1][col]]).append(items[slot].bonuses[col] + GameState.sumGrowth(items[slot].bonuses[col], items[slot].level)).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
                        } else {
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[1][col]]).append(items[slot].bonuses[col]).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
                        }
                    }
                    ++row;
                }
            }
        }
        // These specific ids get two fixed text lines, centered on the absolute x of 120 rather
        // than on originX.
        if (items[slot].id == 159 || items[slot].id == 160 || items[slot].id == 151) {
            AlphaPainter.drawText(this.graphics, "服务器任务", 120, this.originY + 80, 1);
            AlphaPainter.drawText(this.graphics, "关键物品", 120, this.originY + 100, 1);
        } else if (items[slot].id == 7 || items[slot].id == 15 || items[slot].id == 23) {
            AlphaPainter.drawText(this.graphics, "攻击龙时", 120, this.originY + 95, 1);
            AlphaPainter.drawText(this.graphics, "攻击力上升", 120, this.originY + 112, 1);
        }
    }

}
