/*
 * Holds the image arrays and small byte tables for the game's drawing code, plus a link back to
 * the owning GameScreen. The constructor allocates every image array at a fixed length with all
 * slots empty and sets the counters. releaseResources later empties the slots again and also clears
 * font images held in the player data it reaches through that same GameScreen. The parent must
 * therefore be set before any release.
 */
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer{

    /**
     * Every array starts full of nulls, so images must be loaded into these slots before anything
     * draws them. bodySheet, effectSheet and haloImage start null and are loaded separately.
     */
    public UiRenderer(GameScreen parent) {
        game = parent;
    }

    /**
     * The loop bounds 21, 9 and 17 equal the lengths of effectImages, headFrames and gaugeImages set in the
     * constructor. If one of those lengths changes, the matching bound here must change with it.
     */
    public final void releaseResources() {
        clearMap();
        bodySheet = null;
        effectSheet = null;
        haloImage = null;
        for (int i = 0; i < 21; i++)
            effectImages[i] = null;

        for (int i = 0; i < 9; i++)
            headFrames[i] = null;
        clearMonsterImages();
        for (int i = 0; i < 17; i++)
            gaugeImages[i] = null;
        // This follows game.gameLogic back to game.scenePlayer, so both links must be non-null.
        // scenes needs at least 15 entries, or the loop throws ArrayIndexOutOfBoundsException.
        GameState logic = game.gameLogic;
        for (int j = 0; j < 15; j++)
            logic.game.scenePlayer.scenes[j] = null;
        logic.game.scenePlayer.mainScene = null;
    }

    /**
     * Owning screen; its painter, gameLogic, stateId and text tables feed every method, so it must
     * be set before any load or draw call.
     */
    public GameScreen game = null;
    /**
     * Shared slot array reused by every screen: slot 0 is usually the panel backdrop, and the
     * other slots mean different pieces depending on which loader filled them last, so the same
     * slot number is drawn as a different element in different cases. loadMenuImages clears all 20
     * slots and refills them; loadShopImages clears and reloads indices 0 to 17; releaseShopImages
     * clears all 20. reloadTeleport puts the teleport frames in slot 0.
     */
    public Image[] frameImages = new Image[20];
    /**
     * Page-specific images whose slot meanings depend on which menuPages[0] case loadTab
     * ran last, e.g. slot 9 holds the item-level strip only after case 2.
     */
    private Image[] tabImages = new Image[15];
    /**
     * Target of every draw and clip call in this class. Replaced at the start of every render so
     * that all draw calls made during that frame share one context; drawAligned narrows its clip
     * for each cell and then resets it to the full 240x320 area.
     */
    private Graphics graphics;
    /**
     * Top-left corner shared by all panel layouts; every offset below is added to it, so a stale
     * value shifts a whole panel. It is written by centerOn, and directly by state 4 and some
     * panels, and the value persists into later frames until something rewrites it.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Extra vertical offset added to the two bottom labels on page 0 of state 3.
     */
    private int labelOffsetY = 5;
    /**
     * Map cell images, filled from the tile-set named in the map header and indexed by the tile id
     * read from tileMap, so tile ids must stay below 60; clearMap nulls all 60 slots.
     */
    private Image[] cellImages = new Image[60];
    /**
     * Object images chosen by objectIndex: 0 for flag 2, 1 to 5 for flags 10 to 14. Slot 0
     * receives the map's object sheet ("ob_"); the slots from 1 on receive NPC images on
     * maps 0 and 38.
     */
    private Image[] objectImages = new Image[6];
    /**
     * Rows have different lengths: the first four have four entries and the other eight have
     * three. Any index into a row must stay within that row's own length.
     * Body frame numbers looked up as frameTable[row][sub]. Rows 0-3 have four columns and rows
     * 4-11 have three. Example: row 1 with sub 2 gives frame 5.
     */
    private byte[][] frameTable = {
        {
            1, 0, 2, 0
        }, {
            4, 3, 5, 3
        }, {
            7, 6, 8, 6
        }, {
            10, 9, 11, 9
        }, {
            12, 13, 13
        }, {
            14, 15, 15
        }, {
            16, 17, 17
        }, {
            18, 19, 19
        }, {
            20, 21, 21
        }, {
            22, 23, 23
        }, {
            24, 25, 25
        }, {
            26, 27, 27
        }
    };
    /**
     * jobTableA, jobTableB and jobTableC each hold eight rows of exactly two signed values, so a row index must stay
     * within 0 to 7.
     * Effect offsets (dx, dy) for part 0, looked up at row index + variant*4, so rows 0-3 serve
     * variant 0 and rows 4-7 serve variant 1. Example: index 2 with variant 1 uses row 6, which is
     * (-16, -48).
     */
    private byte[][] jobTableA = {
        {
            6, -50
        }, {
            -15, -41
        }, {
            -22, -35
        }, {
            -7, -44
        }, {

			-17, -47
        }, {
            -9, -44
        }, {
            -16, -48
        }, {
            -7, -43
        }
    };
    /**
     * Same layout as jobTableA, used for part 1.
     */
    private byte[][] jobTableB = {
        {
            -17, -33
        }, {
            -18, -29
        }, {
            -16, -33
        }, {
            -19, -28
        }, {
            -13, -43
        }, {
            -11, -44
        }, {
            -14, -41
        }, {
            -10, -42
        }
    };
    /**
     * Same layout as jobTableA, used for part 2.
     */
    private byte[][] jobTableC = {
        {
            1, -45
        }, {
            -11, -37
        }, {
            -13, -36
        }, {
            0, -37
        }, {
            1, -35
        }, {
            -15, -30
        }, {
            -14, -32
        }, {
            -2, -30
        }
    };
    /**
     * Effect layers: slots 4-8 hold tier images (tier+3), slots 10-12 aura images (kind+9), slot
     * 13 the timed effect and slot 14 the flash.
     */
    public Image[] effectImages = new Image[21];
    /**
     * Head effect sheets: slot 5 for mode 0, slot 7 for mode 1, slot 8 for mode 2.
     */
    public Image[] headFrames = new Image[9];
    /**
     * Damage number shown by drawUnit. It is latched from a unit's pendingDamage when that unit's
     * timer is 2 and is shared by all units, so it keeps the last latched value.
     */
    private int shownDamage = 0;
    /**
     * Slots 0 and 1 hold monster sprites, slot 2 the death frames and slot 3 the boss skill sheet.
     */
    private Image[] monsterImages = new Image[4];
    /**
     * "monlong" sheets: slot 0 belongs to the first monster id and slot 1 to the second.
     */
    private Image[] shotImages = new Image[2];
    /**
     * Twelve rows of six entries each, with every value between 0 and 11.
     */
    private byte[][] monsterFrameTable = {
        {
            0, 1, 0, 1, 0, 1
        }, {
            2, 3, 2, 3, 2, 3
        }, {
            4, 5, 4, 5, 4, 5
        }, {
            6, 7, 6, 7, 6, 7
        }, {
            8, 8, 0, 0, 8, 8
        }, {
            9, 9, 2, 2, 9, 9
        }, {
            10, 10, 4, 4, 10, 10
        }, {
            11, 11, 6, 6, 11, 11
        }, {
            1, 1, 0, 0, 8, 8
        }, {
            3, 3, 2, 2, 9, 9
        }, {
            5, 5, 4, 4, 10, 10
        }, {
            7, 7, 6, 6, 11, 11
        }
    };
    /**
     * Status-bar images: slot 0 is the bar background, slots 1 to 3 are the gauge fills, and slots
     * 10 to 12 are the defense icon strip and the empty-slot icon.
     */
    public Image[] gaugeImages = new Image[17];
    /**
     * Toggles 0, 1, 0, 1 while health is low, so the red warning overlay is drawn on every other
     * frame only.
     */
    private int blinkFrame = 0;
    /**
     * One image per inventory cell (4 columns by 7 rows = 28), indexed like gameLogic.items; a
     * cell whose item id is 0 keeps whatever reference it had.
     */
    public Image[] itemImages = new Image[28];
    /**
     * Parallel to gameLogic.shopItems (21 slots) by index. An entry
     * is loaded only where the item id is non-zero.
     */
    public Image[] shopItemImages = new Image[21];
    /**
     * Toggles between 0 and 1 on each `blinkPlayerMarker` call, so the marker alternates between
     * drawn and erased.
     */
    private int blinkPhase = 0;
    public Image[] bannerImages = new Image[1];
    /**
     * drawX is added to every x and drawY to every y that is derived from player or monster
     * coordinates.
     */
    public int drawX = 0;
    /**
     * Vertical counterpart of drawX; added to every field y and to scrollY, and reset with it when
     * the shake ends.
     */
    public int drawY = 0;
    /**
     * Job sprite sheet that supplies the body frames for most panel modes; releaseJobImages keeps
     * it on maps 0 and 38.
     */
    private Image bodySheet = null;
    /**
     * Job effect sheet drawn by drawJobEffect.
     */
    private Image effectSheet = null;
    /**
     * Halo image; loadJobImages loads it only for mode 1 and 2.
     */
    private Image haloImage = null;

    /**
     * Draws one frame of the game by switching on the game's state id and painting the matching
     * screen. It covers plain animations, menus, a paged text reader, a scrolling text page, a
     * progress bar, a settings panel, a tabbed status dialog with its own sub-pages, and a text
     * prompt. Panel layouts first call centerOn to set originX/originY, and every later offset in that
     * case is measured from that point, so the call order matters. Clips are narrowed for partial
     * images and always reset to the full 240x320 area afterwards. Each render ends by clearing the
     * key handler's menuJustClosed flag.
     */
    public final void render(Graphics graphics) {
        // Must come first, because fillRectColor and the other draw helpers below are called
        // without a Graphics argument.
        this.graphics = graphics;
        // States with no case here, such as 11, 12 or 25, draw nothing. They still reach the
        // menuJustClosed reset at the end.
        switch (this.game.stateId) {
            case 0:
                // White full-screen fill, then one of three images chosen by counters[0]. Values
                // below 15 use slot 0, 15–29 use slot 1, 30–44 use slot 2, and from 45 on only the
                // white fill remains. For example, a counter of 20 shows frameImages[1], and a
                // negative counter shows slot 0.
                fillRectColor(0xFFFFFF, 0, 0, this.game.getWidth(), this.game.getHeight());
                if (this.game.gameLogic.counters[0] < 15) {
                    this.game.painter.drawImage(this.graphics, frameImages[0], 0x78, 0xa0, 3);
                } else if (this.game.gameLogic.counters[0] < 30) {
                    this.game.painter.drawImage(this.graphics, frameImages[1], 0x78, 0xa0, 3);
                } else if (this.game.gameLogic.counters[0] < 45) {
                    this.game.painter.drawImage(this.graphics, frameImages[2], 0x78, 0xa0, 3);
                }
                break;
            case 1:
                fillRectColor(0, 0, 0, this.game.getWidth(), this.game.getHeight());
                this.game.painter.drawImage(this.graphics, frameImages[0], 0x78, 0, 1);
                // The second image is drawn on every frame except those where counters[0] is
                // exactly 2.
                if (this.game.gameLogic.counters[0] != 2) {
                    this.game.painter.drawImage(this.graphics, frameImages[1], 0x78, 280, 3);
                }
                break;
            case 2:
                // Selected row index. Rows are 15 px apart, so index 2 puts the marker at originY
                // + 70.
                byte row = this.game.gameLogic.cursors[0];
                fillRectColor(0, 0, 0, 240, this.game.getHeight());
                this.game.painter.drawImage(this.graphics, frameImages[0], 0x78, 0xa0, 3);
                centerOn(frameImages[1]);
                this.game.painter.drawImage(this.graphics, frameImages[1], originX, originY, 4);
                drawAligned(frameImages[5], 4, originX + 57, originY + 6, 53, 14, 0);
                this.game.painter.drawImage(this.graphics, frameImages[3], originX + 63, originY + 40, 4);
                this.game.painter.drawImage(this.graphics, frameImages[2], originX + 37, originY + 40 + row * 15, 4);
                // Clips to a 54x13 band at the selected row, then draws frameImages[4] with its
                // top fixed at the row-0 position (originY + 41). Only the band of that image
                // lying under the selected row shows. For example, row = 1 gives a clip starting at
                // originY + 55, which reveals image rows 14 to 26.
                this.graphics.setClip(originX + 62, originY + 40 + row * 15, 54, 13);
                this.game.painter.drawImage(this.graphics, frameImages[4], originX + 62, originY + 41, 4);
                // Restores the full screen clip. Without it, every later draw in this frame would
                // stay confined to the row band.
                this.graphics.setClip(0, 0, 240, 320);
                break;
            case 3:
                // cursors[0] holds the current choice index on these pages.
                byte[] newGameCursors = this.game.gameLogic.cursors;
                // menuPages[0] picks the page of this state. Values other than 0 to 3 draw nothing
                // here.
                switch (game.gameLogic.menuPages[0]) {
                    case 0:
                        centerOn(frameImages[0]);
                        this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                        drawAligned(frameImages[1], 4, originX + 57, originY + 6, 53, 14, 10);
                        drawCenteredText(this.game.choiceNames[newGameCursors[0]], 0x5e2703, originX + 65, originY + 33, 4);
                        // The picture slot is the choice index plus 2, so choice 1 draws
                        // frameImages[3].
                        this.game.painter.drawImage(this.graphics, frameImages[newGameCursors[0] + 2], originX + 55, originY + 50, 0);
                        drawTextLines(0x5e2703, 0, originX + 25, originY + 114, 1);
                        drawLineColor(0xcfb888, originX + 25, originY + 110, originX + 25 + 0x72, originY + 110);
                        drawLineColor(0xcfb888, originX + 25, originY + 150, originX + 122, originY + 150);
                        // The two calls differ only in their last argument, 0 and 1, and are
                        // placed on the left and right of the picture row.
                        drawAligned(frameImages[5], 4, originX + 38, originY + 76, 5, 7, 0);
                        drawAligned(frameImages[5], 4, originX + 98 + 25, originY + 76, 5, 7, 1);
                        // Both bottom labels sit at originY + 148 shifted down by labelOffsetY.
                        drawAligned(frameImages[6], 4, originX + 25, originY + 148 + labelOffsetY, 36, 10, 2);
                        drawAligned(frameImages[6], 4, originX + 36 + 70, originY + 148 + labelOffsetY, 36, 10, 3);
                        break;
                    case 1:
                        drawCharacterPanel(0, newGameCursors, 0);
                        break;
                    case 2:
                        drawStatRow(23, 56, newGameCursors, 0);
                        break;
                    case 3:
                        drawCharacterPanel(1, newGameCursors, 0);
                        break;
                }
                break;
            case 4:
                // Scrolling text page drawn over two stacked background images.
                fillRectColor(0, 0, 0, 240, 320);
                this.game.painter.drawImage(this.graphics, frameImages[0], 0x78, 0xa0, 3);
                this.game.painter.drawImage(this.graphics, frameImages[2], 0x78, 0xa0, 3);
                // Places frameImages[1] so that originY is 10 px plus the image height above the
                // bottom. A 40 px image gives 270. This overwrites the shared originY until the
                // next centerOn.
                originY = 320 - frameImages[1].getHeight() - 10;
                this.game.painter.drawImage(this.graphics, frameImages[1], 0x78, originY, 1);
                // The clip top is twice (fontHeight + 8), and gridMode is used here as the
                // clip height in pixels. With fontHeight 12 the text window starts at y = 40.
                this.graphics.setClip(20, (this.game.gameLogic.fontHeight + 8) << 1, 240, this.game.gameLogic.gridMode);
                // The text starts at four times (fontHeight + 8) minus counters[0], so raising the
                // counter scrolls it upward. With fontHeight 12 and a counter of 50, the first
                // line sits at y = 30 and is clipped away. The helper's return value is stored in
                // baseTime.
                this.game.gameLogic.baseTime = this.game.scenePlayer.drawLines(this.graphics, 0xffffff, this.game.gameLogic.lines, 20, ((this.game.gameLogic.fontHeight + 8) << 2) - this.game.gameLogic.counters[0], this.game.gameLogic.lines.length, 8);
                this.graphics.setClip(0, 0, 240, 320);
                break;
            case 5:
                fillRectColor(0, 0, 0, 240, this.game.getHeight());
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                // A negative counter skips the bar entirely, leaving only the frame and the label.
                if (this.game.gameLogic.counters[0] >= 0) {
                    // The bar is revealed in fifths: the clip width is (image width / 5) ×
                    // counters[0]. A 100 px bar at counter 3 shows 60 px. Because the division
                    // happens first, a 103 px bar shows at most 100 px at counter 5.
                    this.graphics.setClip(originX + 5, originY + 9, frameImages[1].getWidth() / 5 * this.game.gameLogic.counters[0], frameImages[1].getHeight());
                    this.game.painter.drawImage(this.graphics, frameImages[1], originX + 5, originY + 9, 0);
                    this.graphics.setClip(0, 0, 240, 320);
                }
                this.game.painter.drawImage(this.graphics, frameImages[2], originX + 20, originY + 25, 0);
                break;
            case 6:
                drawField();
                break;
            case 7:
                // cursors is passed whole to whichever page menuPages[0] selects. Any value
                // other than 0 or 1 leaves only the frame and the title.
                byte[] loadCursors = this.game.gameLogic.cursors;
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX + 57, originY + 6, 53, 14, 2);
                switch (this.game.gameLogic.menuPages[0]) {
                    case 0:
                        drawSlotSummary(loadCursors);
                        break;
                    case 1:
                        drawSlotConfirm(loadCursors);
                        break;
                }
                break;
            case 8:
            case 22:
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[6], 4, originX + 57, originY + 6, 53, 14, 3);
                // All three option labels are first drawn in the lighter colour. The loop further
                // down repaints only the selected one in the darker colour on top.
                this.graphics.setColor(0xB2946B);
                for (int l = 0; l < 3; l++) {
                    AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[l], originX + 34, originY + 54 + l * 23, 0);
                }
                drawLineColor(0xcfb888, originX + 25, originY + 72, originX + 25 + 0x72, originY + 72);
                drawLineColor(0xcfb888, originX + 25, originY + 95, originX + 25 + 0x72, originY + 95);
                drawLineColor(0xcfb888, originX + 25, originY + 118, originX + 25 + 0x72, originY + 118);
                drawLineColor(0xcfb888, originX + 25, originY + 146, originX + 25 + 0x72, originY + 146);
                // A zero gauge draws cell 4 of the frameImages[3] strip instead of a bar.
                // Otherwise the empty bar is drawn, the clip is narrowed to clipWidth(4,
                // level, bar width), and the full bar is drawn over it, so only the filled
                // part shows.
                if (this.game.scenePlayer.level == 0) {
                    drawAligned(frameImages[3], 4, originX + 83, originY + 56, 36, 7, 4);
                } else {
                    this.game.painter.drawImage(this.graphics, frameImages[1], originX + 85, originY + 52, 0);
                    this.graphics.setClip(originX + 85, originY + 52, clipWidth(4, this.game.scenePlayer.level, frameImages[1].getWidth()), frameImages[1].getHeight());
                    this.game.painter.drawImage(this.graphics, frameImages[2], originX + 85, originY + 52, 0);
                    this.graphics.setClip(0, 0, 240, 320);
                }
                // The difficulty value is used directly as the cell of the frameImages[3] strip.
                drawAligned(frameImages[3], 4, originX + 83, originY + 80, 36, 7, this.game.difficulty);
                // Music on uses cell 3 and off uses cell 4, the same cell the zero gauge shows.
                if (this.game.musicOn) {
                    drawAligned(frameImages[3], 4, originX + 83, originY + 104, 36, 7, 3);
                } else {
                    drawAligned(frameImages[3], 4, originX + 83, originY + 104, 36, 7, 4);
                }
                this.graphics.setColor(0x5e2703);
                for (int l = 0; l < 3; l++) {
                    // Only the row equal to cursors[0] gets the dark repaint and the side
                    // arrows. The arrows step 24 px per row while the text steps 23, so row 2's
                    // arrows sit at +104 against text at +100.
                    if (this.game.gameLogic.cursors[0] == l) {
                        AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[l], originX + 34, originY + 54 + l * 23, 0);
                        drawAligned(frameImages[4], 4, originX + 75, originY + 56 + l * 24, 5, 7, 0);
                        drawAligned(frameImages[4], 4, originX + 98 + 24, originY + 56 + l * 24, 5, 7, 1);
                    }
                }
                drawAligned(frameImages[5], 4, originX + 25, originY + 148, 36, 10, 2);
                break;
            case 9:
            case 24:
                // Paged message reader. cursors[0] is the zero-based page and counters[0] is
                // the number of pages.
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX + 57, originY + 6, 53, 14, 4);
                drawLineColor(0xcfb888, originX + 25, originY + 55, originX + 25 + 0x71, originY + 55);
                drawLineColor(0xcfb888, originX + 25, originY + 142, originX + 25 + 0x71, originY + 142);
                drawAligned(frameImages[3], 4, originX + 39, originY + 32, 5, 7, 0);
                drawAligned(frameImages[3], 4, originX + 98 + 24, originY + 32, 5, 7, 1);
                // The upper marker is hidden on the first page.
                if (this.game.gameLogic.cursors[0] != 0) {
                    drawAligned(frameImages[5], 4, originX + 80, originY + 49, 7, 5, 0);
                }
                // The lower marker is hidden when the page index equals counters[0] - 1, the last
                // page.
                if (this.game.gameLogic.cursors[0] != this.game.gameLogic.counters[0] - 1) {
                    drawAligned(frameImages[5], 4, originX + 80, originY + 144, 7, 5, 1);
                }
                // The page indicator draws the strip cell for page + 1, then cell 10, then the
                // cell for the page count. Page 0 of 3 draws cells 1, 10, 3.
                drawAligned(frameImages[6], 4, originX + 125, originY + 147, 6, 7, this.game.gameLogic.cursors[0] + 1);
                drawAligned(frameImages[6], 4, originX + 130, originY + 147, 6, 7, 10);
                drawAligned(frameImages[6], 4, originX + 135, originY + 147, 6, 7, this.game.gameLogic.counters[0]);
                this.graphics.setColor(0x5e2703);
                AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[0], 0x78, originY + 30, 1);
                // Draws up to gridMode messages starting at page × gridMode, and stops
                // early at the end of the array. With 5 per page, page 2 and 12 messages, it draws
                // indices 10 and 11 only. Rows are fontHeight + 2 apart.
                for (int l = 0; l < this.game.gameLogic.gridMode && l + (this.game.gameLogic.cursors[0] * this.game.gameLogic.gridMode) <= this.game.gameLogic.messages.length - 1; l++) {
                    AlphaPainter.drawText(this.graphics, this.game.gameLogic.messages[l + this.game.gameLogic.cursors[0] * this.game.gameLogic.gridMode], originX + 32, originY + 59 + l * (this.game.gameLogic.fontHeight + 2), 4);
                }
                drawAligned(frameImages[4], 4, originX + 25, originY + 148, 36, 10, 2);
                break;
            case 10:
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX + 59, originY + 6, 53, 14, 6);
                drawTextLines(0x5e2703, 0, originX + 32, originY + 45, 1);
                drawLineColor(0xcfb888, originX + 25, originY + 142, originX + 115 + 24, originY + 142);
                drawAligned(frameImages[3], 4, originX + 33, originY + 150, 5, 7, 0);
                drawAligned(frameImages[3], 4, originX + 129, originY + 150, 5, 7, 1);
                // Two-choice footer. The highlight cell 4 goes behind the left label when
                // cursors[0] is 0 and behind the right one otherwise. The labels (cells 0 and
                // 1) are drawn after it so they stay on top.
                if (this.game.gameLogic.cursors[0] == 0) {
                    drawAligned(frameImages[4], 4, originX + 44, originY + 148, 36, 10, 4);
                } else {
                    drawAligned(frameImages[4], 4, originX + 85, originY + 148, 36, 10, 4);
                }
                drawAligned(frameImages[4], 4, originX + 52, originY + 149, 36, 10, 0);
                drawAligned(frameImages[4], 4, originX + 92, originY + 149, 36, 10, 1);
                break;
            case 13:
                // The status panel is drawn under the tabbed dialog. On tab 4 the field is also
                // drawn, but only when mapId is 0 or 38.
                drawStatusPanel();
                if (game.gameLogic.menuPages[0] == 4 && (this.game.gameLogic.mapId == 0 || this.game.gameLogic.mapId == 38)) {
                    drawField();
                }
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX, originY, 0xa7, 16, 0);
                // Tabs are 33 px wide, so tab index n (menuPages[0]) places the highlight at
                // originX + 33n. Tab 2 starts at +66.
                drawAligned(frameImages[3], 4, originX + game.gameLogic.menuPages[0] * 33, originY, 82, 16, 0);
                // Repaints the tab label strip through a clip of just the active tab's 33x11 cell,
                // so only that tab's label appears in the highlighted version.
                this.graphics.setClip(originX + game.gameLogic.menuPages[0] * 33, originY + 5, 33, 11);
                this.game.painter.drawImage(this.graphics, frameImages[2], originX + 7, originY + 5, 0);
                this.graphics.setClip(0, 0, 240, 320);
                drawLineColor(0x67220f, originX + 5, originY + 20, originX + 0xa0, originY + 20);
                drawLineColor(0x67220f, originX + 5, originY + 144, originX + 0xa0, originY + 144);
                // menuPages[0] picks the tab's content and menuPages[1] picks the sub-page within
                // it.
                switch (game.gameLogic.menuPages[0]) {
                    case 0:
                        this.game.painter.drawImage(this.graphics, tabImages[0], originX + 9, originY + 25, 0);
                        drawCenteredText(this.game.choiceNames[this.game.gameLogic.mode], 0x67220f, originX + 116, originY + 25, 1);
                        this.game.painter.drawImage(this.graphics, tabImages[1], originX + 73, originY + 46, 0);
                        this.game.painter.drawImage(this.graphics, tabImages[2], originX + 73, originY + 63, 0);
                        drawAligned(tabImages[3], 4, originX + 9, originY + 91, 47,45, 0);
                        drawAligned(tabImages[3], 4, originX + 97, originY + 91, 47,45, 1);
                        this.game.painter.drawImage(this.graphics, tabImages[5], originX + 88, originY + 130, 0);
                        drawAligned(tabImages[4], 4, originX+150, originY+10+37, 28, 7, 1);
                        drawAligned(tabImages[4], 4, originX+150, originY+111-5, 28, 7, 1);
                        drawAligned(tabImages[4], 4, originX+150, originY+119, 28, 7, 1);
                        drawAligned(tabImages[4], 4, originX+134, originY+63, 28, 7, 2);
                        drawAligned(tabImages[4], 4, originX+134, originY+16+60, 28, 7, 2);
                        drawLineColor(0xa3957a, originX + 70, originY + 54, originX + 159, originY + 54);
                        drawLineColor(0xa3957a, originX+70, originY+5+68, originX+159, originY+68+5);
                        drawLineColor(0x67220f, originX + 5, originY + 85, originX + 159, originY + 85);
                        // Stat numbers are drawn with the digit image in frameImages[8]. The first
                        // value drawn is the level.
                        drawNumber(this.frameImages[8], this.game.gameLogic.level, originX + 42 * 2, originY + 46, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.expPercent, originX + 66 * 2, originY + 46, 6, 8, 7, 0);
                        // The money count is drawn as plain text centred on its x position, unlike
                        // the image-digit values around it.
                        AlphaPainter.drawText(this.graphics, "" + this.game.gameLogic.money, originX+65*2, originY+128, Graphics.HCENTER);
                        drawNumber(this.frameImages[8], this.game.gameLogic.health, originX + 57 * 2, originY + 63, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.mana, originX + 57 * 2, originY + 38 + 2 * 19, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.healthMax, originX + 70 * 2, originY + 63, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.manaMax, originX + 70 * 2, originY + 76, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.attackPower, originX + 63, originY + 92, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.skillPower, originX + 63, originY + 104, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.bonusDamage, originX + 63, originY + 116, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.defensePower, originX + 63, originY + 128, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.accuracy, originX + 69 * 2, originY + 10 + 82, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.critRate, originX + 65 * 2 + 1, originY + 105, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.critChance, originX + 65 * 2 + 1, originY + 118, 6, 8, 7, 0);
                        drawAligned(frameImages[5], 4, originX + 11, originY + 147, 36, 10, 2);
                        break;
                    case 1:
                        byte[] statCursors = this.game.gameLogic.cursors;
                        switch (game.gameLogic.menuPages[1]) {
                            case 0:
                                drawStats();
                                // The extra right-hand footer label and the text lines appear
                                // only while points is above zero.
                                if (game.gameLogic.points > 0) {
                                    drawAligned(frameImages[5], 4, originX + 119, originY + 147, 36, 10, 3);
                                    drawTextLines(0x5b3710, 0, originX + 12, originY + 112, 1);
                                }
                                drawAligned(frameImages[5], 4, originX + 11, originY + 147, 36, 10, 2);
                                break;
                            case 1:
                                drawItemMenu(statCursors);
                                break;
                            case 2:
                                drawItemMenu(statCursors);
                                drawStatRow(23, 48, statCursors, 1);
                                break;
                            case 3:
                                drawStats();
                                drawTextLines(0x5b3710, 0, originX + 12, originY + 112, 1);
                                drawAligned(frameImages[4], 4, originX + 33, originY + 149, 5, 7, 0);
                                drawAligned(frameImages[4], 4, originX + 129, originY + 149, 5, 7, 1);
                                // Same two-choice footer as state 10, with the choice taken from
                                // cursors[2].
                                if (game.gameLogic.cursors[2] == 0) {
                                    drawAligned(frameImages[5], 4, originX + 44, originY + 147, 36, 10, 4);
                                } else {
                                    drawAligned(frameImages[5], 4, originX + 85, originY + 147, 36, 10, 4);
                                }
                                drawAligned(frameImages[5], 4, originX + 52, originY + 148, 36, 10, 0);
                                drawAligned(frameImages[5], 4, originX + 92, originY + 148, 36, 10, 1);
                                break;
                        }
                        break;
                    case 2:
                        switch (this.game.gameLogic.menuPages[1]) {
                            case 0:
                                // Sub-pages 0, 1 and 5 share the skill grid and defence panel.
                                // They differ in the marker image and in whether the cursor and
                                // slot are drawn.
                                drawSkillGrid();
                                this.game.painter.drawImage(this.graphics, tabImages[1], originX + 17, originY + 30, 0);
                                drawItemGrid();
                                drawEquipSlots(this.game.gameLogic.items, this.game.gameLogic.activeCards);
                                drawAligned(frameImages[5], 4, originX + 11, originY + 147, 36, 10, 2);
                                drawAligned(frameImages[5], 4, originX + 119, originY + 147, 36, 10, 3);
                                break;
                            case 1:
                                drawSkillGrid();
                                this.game.painter.drawImage(this.graphics, tabImages[1], originX + 17, originY + 30, 0);
                                // The grid cursor steps 18 px per column and per row from (77,
                                // 26). Column 2, row 1 lands at (113, 44).
                                this.game.painter.drawImage(this.graphics, tabImages[3], originX + 77 + this.game.gameLogic.gridW * 18, originY + 26 + this.game.gameLogic.gridH * 18, 0);
                                drawEquipSlots(this.game.gameLogic.items, this.game.gameLogic.activeCards);
                                drawItemGrid();
                                drawItemSlot(0, this.game.gameLogic.items, this.game.gameLogic.gridX, this.game.gameLogic.gridY, 114);
                                drawAligned(frameImages[5], 4, originX + 11, originY + 147, 36, 10, 2);
                                drawAligned(frameImages[5], 4, originX + 119, originY + 147, 36, 10, 3);
                                break;
                            case 2:
                                // This detail view alone takes fontHeight as the second argument,
                                // where the other calls pass activeCards.
                                drawItemDetail(this.game.gameLogic.items, this.game.gameLogic.fontHeight);
                                break;
                            case 3:
                            case 4:
                                Item[] items = this.game.gameLogic.items;
                                int[] slotCards = this.game.gameLogic.slotCards;
                                // Slot index for a four-column grid: column + row × 4. Column 1,
                                // row 2 gives 9. The index must stay within both items and
                                // itemImages (28 entries).
                                int slot = this.game.gameLogic.gridX + (this.game.gameLogic.gridY << 2);
                                centerOn(tabImages[0]);
                                this.game.painter.drawImage(this.graphics, tabImages[0], originX, originY, 0);
                                this.game.painter.drawImage(this.graphics, tabImages[3], originX + 8, originY + 11, 0);
                                this.game.painter.drawImage(this.graphics, itemImages[slot], originX + 9, originY + 12, 0);
                                // Zero or lower levels draw no badge. Otherwise cell level − 1
                                // is shown, so level 1 uses cell 0.
                                if (items[slot].level > 0) {
                                    drawAligned(tabImages[9], 4, originX + 8, originY + 31, 13, 11, items[slot].level - 1);
                                }
                                // Items at id 100 or more use the fixed brown. Lower
                                // ids let setStatusColor pick the colour from the item.
                                if (items[slot].id >= 100) {
                                    this.graphics.setColor(0x5b3710);
                                } else {
                                    setStatusColor(items, slot);
                                }
                                AlphaPainter.drawText(this.graphics, items[slot].name, originX + 32, originY + 5, 0);
                                drawTextLines(0xe6e3d0, 0, originX + 32, originY + 25, 1);
                                drawTextLines(0xe6e3d0, 1, originX + 10, originY + 55, 1);
                                drawLineColor(0xa3957a, originX + 4, originY + 52, originX + 4 + 124, originY + 52);
                                // Sub-page 3 shows three card slots 32 px apart at x = 25, 57 and
                                // 89. A negative slotCards entry leaves that slot's image undrawn.
                                if (this.game.gameLogic.menuPages[1] == 3) {
                                    drawAligned(frameImages[6], 4, originX + 50, originY + 140 + 25, 30, 10, 3);
                                    drawAligned(frameImages[4], 4, originX + 14, originY + 108 + 25, 5, 7, 0);
                                    drawAligned(frameImages[4], 4, originX + 113, originY + 108 + 25, 5, 7, 1);
                                    this.game.painter.drawImage(this.graphics, tabImages[3], originX + 25, originY + 102, 0);
                                    this.game.painter.drawImage(this.graphics, tabImages[3], originX + 57, originY + 102, 0);
                                    this.game.painter.drawImage(this.graphics, tabImages[3], originX + 89, originY + 102, 0);
                                    if (slotCards[0] >= 0) {
                                        this.game.painter.drawImage(this.graphics, gaugeImages[7], originX + 26, originY + 103, 0);
                                    }
                                    if (slotCards[1] >= 0) {
                                        this.game.painter.drawImage(this.graphics, gaugeImages[8], originX + 58, originY + 103, 0);
                                    }
                                    if (slotCards[2] >= 0) {
                                        this.game.painter.drawImage(this.graphics, gaugeImages[9], originX + 90, originY + 103, 0);
                                    }
                                    this.graphics.setColor(0xe6e3d0);
                                    AlphaPainter.drawText(this.graphics, "1", originX + 31, originY + 122, 0);
                                    AlphaPainter.drawText(this.graphics, "7", originX + 63, originY + 122, 0);
                                    AlphaPainter.drawText(this.graphics, "*", originX + 95, originY + 122, 0);
                                    // The selector moves by cursors[2] × 32 (shift by 5),
                                    // matching the slot spacing. Index 2 lands on x = 89.
                                    this.game.painter.drawImage(this.graphics, tabImages[4], originX + 25 + (this.game.gameLogic.cursors[2] << 5)
                                            , originY + 102, 0);
                                } else {
                                    // Sub-page 4 instead shows the two-choice footer, with the
                                    // highlight side taken from cursors[2].
                                    drawAligned(frameImages[4], 4, originX + 18, originY + 143 + 25, 5, 7, 0);
                                    drawAligned(frameImages[4], 4, originX + 114, originY + 143 + 25, 5, 7, 1);
                                    if (this.game.gameLogic.cursors[2] == 0) {
                                        drawAligned(frameImages[5], 4, originX + 29, originY + 141 + 25, 36, 10, 4);
                                    } else {
                                        drawAligned(frameImages[5], 4, originX + 70, originY + 141 + 25, 36, 10, 4);
                                    }
                                    drawAligned(frameImages[5], 4, originX + 37, originY + 142 + 25, 36, 10, 0);
                                    drawAligned(frameImages[5], 4, originX + 77, originY + 143 + 25, 36, 10, 1);
                                }
                                break;
                            case 5:
                                drawSkillGrid();
                                // Unlike sub-pages 0 and 1, this page places its soft-key labels
                                // 25 px lower, at originY + 172.
                                this.game.painter.drawImage(this.graphics, tabImages[8], originX + 9, originY + 48, 0);
                                drawItemGrid();
                                drawItemSlot(0, this.game.gameLogic.items, this.game.gameLogic.gridX, this.game.gameLogic.gridY, 114);
                                this.game.painter.drawImage(this.graphics, tabImages[4], originX + 77 + this.game.gameLogic.gridW * 18, originY + 26 + this.game.gameLogic.gridH * 18, 0);
                                drawAligned(frameImages[5], 4, originX + 11, originY + 147 + 25, 36, 10, 2);
                                drawAligned(frameImages[5], 4, originX + 119, originY + 147 + 25, 36, 10, 3);
                                break;
                        }
                        break;
                    case 3:
                        switch (this.game.gameLogic.menuPages[1]) {
                            case 0:
                                drawDefensePanel();
                                break;
                            case 1:
                                // The detail pages receive a single selection index: cursors[0]
                                // for one view and cursors[1] for the other.
                                drawDefenseDetail(this.game.gameLogic.cursors[0]);
                                break;
                            case 2:
                                drawWeaponDetail(this.game.gameLogic.cursors[1]);
                                break;
                        }
                        break;
                    case 4:
                        switch (this.game.gameLogic.menuPages[1]) {
                            case 0:
                                drawQuestPanel();
                                break;
                            case 1:
                                // Hero card and item list both take their index from
                                // cursors[0].
                                drawHeroCard(this.game.gameLogic.cursors[0]);
                                break;
                            case 2:
                                drawItemList(this.game.gameLogic.cursors[0]);
                                break;
                        }
                        break;
                }
                break;
            case 14:
                drawField();
                // The frame is drawn after the field so that it sits on top.
                drawFrame();
                break;
            case 15:
                drawStatusPanel();
                drawPanel();
                break;
            case 16:
                drawCraftPanel();
                break;
            case 17:
                drawField();
                // The overlay is positioned from the logic's cursorX and cursorY, on top of the
                // field.
                drawDialogue(this.game.gameLogic.dirLocked, this.game.gameLogic.textOffset);
                break;
            case 18:
                blinkPlayerMarker();
                break;
            case 19:
                drawWarpList();
                break;
            case 20:
                drawPauseMenu(game.gameLogic.cursors[0]);
                break;
            case 21:
                drawSavePanel(this.game.gameLogic.cursors);
                break;
            case 23:
                drawQuitConfirm(1);
                break;
            case 30:
                drawMessageBanner();
                break;
            case 31:
                drawGameOver();
                break;
            case 32:
                drawEnding();
                break;
            case 33:
                drawClearSavePanel(this.game.gameLogic.cursors);
                break;
            case 34:
                drawInfoPage();
                break;
            case 36:
                // Only sub-modes 1 and 2 draw anything in this state.
                switch (this.game.gameLogic.menuPages[0]) {
                    case 1:
                        drawConnecting(14);
                        break;
                    case 2:
                        drawWaiting(1);
                        break;
                }
                break;
            case 99:
                // A text prompt on black. The question is centred on (120, 160), and the two
                // answer labels sit in the bottom corners, one fontHeight above the bottom edge.
                // The left label is at x = 0 and the right one at x = 240.
                fillRectColor(0, 0, 0, this.game.getWidth(), this.game.getHeight());
                this.graphics.setColor(0xffffff);
                AlphaPainter.drawText(this.graphics, "\u662f\u5426\u5f00\u542f\u97f3\u6548", 0x78, 0xa0, 1);
                AlphaPainter.drawText(this.graphics, "\u662f", 0, 320 - this.game.gameLogic.fontHeight, 4);
                AlphaPainter.drawText(this.graphics, "\u5426", 240, 320 - this.game.gameLogic.fontHeight, 8);
                break;
        }
        // Reset at the end of every render, including states that draw nothing, so the flag stays
        // true only until the next frame is drawn.
        this.game.keyHandler.menuJustClosed = false;
    }

    /*
     * Renders the game's field view and a character status panel through the game's painter, reading
     * nearly all of its state from game.gameLogic. drawField draws the tile map, blackout frames and
     * drop particles. It then draws objects and units band by band, with the player placed among them
     * by screen y, followed by the sight window, monster HP boxes and the bottom status text; it calls
     * drawUnit for each unit in a band. Drawing also changes state: drop timers, the shake timer, the
     * action timer and unit damage timers are counted down here, pending damage is applied and
     * sub-states are switched, so each call advances the game by one frame. drawX and drawY are public
     * offsets added to every field position while a shake runs.
     */

    /**
     * pd[0] indexes choiceNames, pd[1] is the selected stat row and pd[2] picks a footer marker
     * position. Style 0 adds row arrows and the two-label footer, while other styles draw the
     * alternate footer. Equip 0 adds the text under the second divider.
     */
    private void drawCharacterPanel(int style, byte[] pd, int equip) {
        // status panel: frame, title, lines, highlighted row and stat numbers
        centerOn(this.frameImages[0]);
        this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);
        drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 11);
        drawCenteredText(this.game.choiceNames[pd[0]], 6170371, this.originX + 65, this.originY + 33, 4);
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
        // drawStatRow passes 1 here, so the panel drawn behind a stat card skips this text.
        if (equip == 0) {
            drawTextLines(6170371, 0, this.originX + 25, this.originY + 114, 1);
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
        drawNumber(this.frameImages[12], this.game.gameLogic.strength, this.originX + 55, this.originY + 56, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.agility, this.originX + 55, this.originY + 67, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.intelligence, this.originX + 55, this.originY + 78, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.vitality, this.originX + 55, this.originY + 89, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.wisdom, this.originX + 55, this.originY + 100, 7, 8, 7, 0);
        drawNumber(this.frameImages[12], this.game.gameLogic.points, this.originX + 114, this.originY + 78, 7, 8, 7, 0);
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
        drawTextLines(15656649, 0, this.originX + 33, this.originY + idx + 26, 1);
    }

    /**
     * Layers are drawn in a fixed order: tiles, blackout, drops, objects and units by row, shake
     * effect, sight window, status panel, HP boxes and status text. Because the method also
     * advances the counters these layers use, it should run once per frame.
     */
    private void drawField() {
        // main field rendering: tiles, items, units, player, effects, overlays
        int scrollX = this.game.gameLogic.playerX + this.drawX;
        int scrollY = this.game.gameLogic.playerY + this.drawY;
        Monster[] monsters = this.game.gameLogic.monsters;
        int monCount = this.game.gameLogic.enemyCount;
        int xOffset = this.game.gameLogic.offsetX;
        int yOffset = this.game.gameLogic.offsetY;
        int xStart = this.game.gameLogic.cursorX;
        int yStart = this.game.gameLogic.cursorY;
        int facing = this.game.gameLogic.playerDir;
        int animStep = this.game.gameLogic.actionFrame;
        int teleportStep = this.game.gameLogic.teleportStep;
        byte[][] attrs = this.game.gameLogic.tileAttrs;
        // bandTop is the bottom of the last row band already drawn, and firstUnit is the first
        // unit index still to test; together they let a unit drawn in one band be passed over in
        // later bands.
        int bandTop = 0;
        int firstUnit = 0;
        // main tile loop: draw all tiles
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 17; col++) {
                int tx = ((col - 1) << 4) - xOffset + this.drawX;
                int ty = ((row - 1) << 4) - yOffset + this.drawY;
                byte tileType = this.game.gameLogic.tileMap[row + yStart][col + xStart];
                this.game.painter.drawImage(this.graphics, this.cellImages[tileType], tx, ty, 4);
            }
        }
        this.graphics.setClip(0, 0, 240, 320);
        // blackout frames during scene 4
        if (this.game.gameLogic.sceneState == 4) {
            if (this.game.gameLogic.stage == 14 && (teleportStep == 4 || teleportStep == 6)) {
                fillRectColor(0, 0, 0, 240, 288);
            } else if (this.game.gameLogic.stage == 9 && (teleportStep == 1 || teleportStep == 3)) {
                fillRectColor(0, 0, 0, 240, 288);
            } else if (this.game.gameLogic.stage == 4 && teleportStep % 2 == 0) {
                fillRectColor(0, 0, 0, 240, 288);
            } else if (this.game.gameLogic.stage == 6 && teleportStep == 1) {
                fillRectColor(0, 0, 0, 240, 288);
            }
        }
        // drop particle effects
        Drop[] drops = this.game.gameLogic.drops;
        // Slots with a timer above zero are live. Even timers from 2 to 12 are not drawn, and slots
        // 0 to 13 count down once per frame, so such a drop blinks: timer 5 draws, 4 hides, 3 draws.
        // Slots 14 to 17 are not counted down here. A slot that reaches 0 is cleared in the same
        // frame.
        for (int i = 0; i < 18; i++) {
            if (drops[i].timer > 0) {
                if (drops[i].timer != 2 && drops[i].timer != 4 && drops[i].timer != 6 && drops[i].timer != 8 && drops[i].timer != 10 && drops[i].timer != 12) {
                    drawAligned(this.effectImages[3], 33, drops[i].x + this.drawX, drops[i].y + this.drawY, 16, 16, drops[i].type - 1);
                }
                if (i < 14) {
                    drops[i].timer--;
                }

                if (drops[i].timer == 0) {
                    drops[i].collect();
                }
            }
        }
        // items and units, sorted by row
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 17; col++) {
                // Cells flagged 2 or 10 to 14 hold objects. Each such cell closes a band of screen
                // y running from the previous object row down to this cell's bottom; tx is the
                // tile centre and ty its bottom edge.
                if (attrs[row + yStart][col + xStart] == 2 || (attrs[row + yStart][col + xStart] >= 10 && attrs[row + yStart][col + xStart] < 15)) {
                    int tx = ((col - 1) << 4) + 8 - xOffset + this.drawX;
                    int ty = ((row - 1) << 4) + 16 - yOffset + this.drawY;

                    // units behind the player first, then the player, then the rest
                    for (int k = firstUnit; k < monCount; k++) {
                        // drawUnit returns true when it drew unit k, and the next search starts
                        // there, so units before firstUnit are not tested again. The unit just
                        // drawn is rejected in later bands because its y is no longer above
                        // bandTop.
                        if (drawUnit(bandTop, ty, scrollY, monsters[k], k, 0)) {
                            firstUnit = k;
                        }
                    }
                    // render player character
                    if (bandTop < scrollY && ty >= scrollY) {
                        // The player is drawn once, in the band that contains its screen y,
                        // between the units behind it and the units in front of it.
                        drawCharacter(this.game.gameLogic.inputState, facing, animStep, scrollX, scrollY);
                    }
                    for (int k = firstUnit; k < monCount; k++) {
                        if (drawUnit(bandTop, ty, scrollY, monsters[k], k, 1)) {
                            firstUnit = k;
                        }
                    }

                    // Maps the object flag to an image index: 2 becomes 0 and 10 to 14 become 1 to
                    // 5. For example, flag 12 gives objectIndex 3, whose ownership slot is
                    // cleared[2].
                    byte objectFlag = attrs[row + yStart][col + xStart];
                    byte objectIndex;
                    if (objectFlag == 2) {
                        objectIndex = 0;
                    } else {
                        objectIndex = (byte) (objectFlag - 9);
                    }
                    this.game.painter.drawImage(this.graphics, this.objectImages[objectIndex], tx, ty, 33);
                    this.game.painter.setAlpha(255);
                    // The marker effectImages[0] is placed on top of the object image in three
                    // cases: the object matches menuChoice; in menu 21 sub 1, the object is
                    // unowned; or while flags[1] is 0, the object is unowned and its index is 2 or
                    // above.
                    if (this.game.gameLogic.menuChoice >= 0 && this.game.gameLogic.menuChoice == objectIndex - 1) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[0], tx, ty - this.objectImages[objectIndex].getHeight(), 33);
                    } else if (this.game.gameLogic.stage == 21 && this.game.gameLogic.bossMode == 1 && this.game.gameLogic.mapId == 0 && objectIndex != 0) {
                        if (this.game.gameLogic.cleared[objectIndex - 1] == 0) {
                            this.game.painter.drawImage(this.graphics, this.effectImages[0], tx, ty - this.objectImages[objectIndex].getHeight(), 33);
                        }
                    } else if (this.game.gameLogic.achievements[1] == 0 && this.game.gameLogic.mapId == 0 && objectIndex != 0 && objectIndex != 1 && this.game.gameLogic.cleared[objectIndex - 1] == 0) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[0], tx, ty - this.objectImages[objectIndex].getHeight(), 33);
                    }

                    // This cell's bottom becomes the top of the next band.
                    bandTop = ty;
                } else if (row == 19 && col == 16) {
                    // last cell: draw whatever units and player are still left
                    int ty = ((row - 1) << 4) + 16 - yOffset + this.drawY;
                    // Closes the last band at the bottom of row 19, so units and a player below
                    // the last object are still drawn; if that cell holds an object, the branch
                    // above has already done this.
                    for (int k = firstUnit; k < monCount; k++) {
                        if (drawUnit(bandTop, ty, scrollY, monsters[k], k, 0)) {
                            firstUnit = k;
                        }
                    }
                    if (bandTop < scrollY && ty >= scrollY) {
                        drawCharacter(this.game.gameLogic.inputState, facing, animStep, scrollX, scrollY);
                    }
                    for (int k = firstUnit; k < monCount; k++) {
                        if (drawUnit(bandTop, ty, scrollY, monsters[k], k, 1)) {
                            firstUnit = k;
                        }
                    }
                    bandTop = ty;
                }
            }
        }
        // shake effect
        if (this.game.gameLogic.shakeTimer > 0) {
            // The frame shakeTimer - 1 is shown before the decrement, so a timer of N plays frames
            // N-1 down to 0; once it reaches zero, drawX and drawY go back to 0.
            drawAligned(this.headFrames[6], 3, this.game.gameLogic.effectX, this.game.gameLogic.effectY, 70, 64, this.game.gameLogic.shakeTimer - 1);
            this.game.gameLogic.shakeTimer--;
            this.game.gameLogic.updateShake(this.game.gameLogic.shakeTimer);
            if (this.game.gameLogic.shakeTimer == 0) {
                this.drawX = 0;
                this.drawY = 0;
            }
        }
        // outside town: black out everything around the sight window
        if (!this.game.gameLogic.mapLit) {
            // gaugeImages[16] is the sight window, with its top-left at (scrollX - 69, scrollY -
            // 74); four black rectangles fill the areas to its left, right, above and below. For
            // example, scrollX 120 and a 140-wide window give a left strip 51 wide and a right
            // strip starting at x 191 that is 49 wide.
            fillRectColor(0, 0, 0, scrollX - 69, 320);
            int rightEdge = scrollX - 69 + this.gaugeImages[16].getWidth();
            fillRectColor(0, rightEdge, 0, 240 - rightEdge, 320);
            fillRectColor(0, scrollX - 69, 0, this.gaugeImages[16].getWidth(), scrollY - 74);
            int bottomEdge = scrollY - 74 + this.gaugeImages[16].getHeight();
            fillRectColor(0, scrollX - 69, bottomEdge, this.gaugeImages[16].getWidth(), 320 - bottomEdge);
            this.game.painter.drawImage(this.graphics, this.gaugeImages[16], scrollX - 69, scrollY - 74, 4);
        }

        drawStatusPanel();
        // draw remaining hp bars
        for (int i = 0; i < monCount; i++) {
            Monster mon = monsters[i];
            // Every labelled monster gets the same 80 by 33 box at the top-left corner, so when
            // there are several, the last one in the array is the one seen.
            if (mon.targeted) {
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
                // hpMax, hpCurrent and the image width; a negative width draws no bar.
                if (clipWidth(mon.hpMax, mon.hpCurrent, this.gaugeImages[5].getWidth()) >= 0) {
                    this.graphics.setClip(26, 26, clipWidth(mon.hpMax, mon.hpCurrent, this.gaugeImages[5].getWidth()), this.gaugeImages[5].getHeight());
                    this.game.painter.drawImage(this.graphics, this.gaugeImages[5], 26, 26, 0);
                    this.graphics.setClip(0, 0, 240, 320);
                }
                // clearCount 1 shows level + 10, placed higher in the box at y 14 instead of y
                // 24.
                if (this.game.gameLogic.clearCount == 1) {
                    drawNumber(this.gaugeImages[6], mon.level + 10, 11, 14, 4, 6, 7, 0);
                } else {
                    drawNumber(this.gaugeImages[6], mon.level, 11, 24, 4, 6, 7, 0);
                }
                this.graphics.setColor(4929823);
                AlphaPainter.drawText(this.graphics, mon.name, 40, 2, 1);
            }
        }
        // follow-up actions when the action timer reaches 7
        if (this.game.gameLogic.mapTitleTimer == 7) {
            // Runs when mapTitleTimer is exactly 7. Sub-states 23, 29 and 37 move to 5, 7 and 9, and
            // sub-state 38 in menu 13 sub 0 leaves for game state 17. Otherwise, in town or
            // outside the listed sub-states, a scene may start based on flags; outside town,
            // sub-states 11, 12, 13, 15, 31 and 36 go to 11.
            if (this.game.gameLogic.mapId == 23) {
                this.game.gameLogic.startAction(5);
            } else if (this.game.gameLogic.mapId == 29) {
                this.game.gameLogic.startAction(7);
            } else if (this.game.gameLogic.mapId == 37) {
                this.game.gameLogic.startAction(9);
            } else if (this.game.gameLogic.mapId == 38 && this.game.gameLogic.stage == 13 && this.game.gameLogic.bossMode == 0) {
                // Before switching the game state, marks the quest counter stageProgress[0], resets the scene state and
                // the talk kind, and releases the job images.
                this.game.gameLogic.selected = 2;
                this.game.gameLogic.stageProgress[0] = 1;
                this.game.gameLogic.sceneState = 0;
                releaseJobImages(0);
                this.game.gameLogic.dirty = 0;
                this.game.setState((byte) 17);
            } else if (this.game.gameLogic.mapLit || (this.game.gameLogic.mapId != 11 && this.game.gameLogic.mapId != 12 && this.game.gameLogic.mapId != 13 && this.game.gameLogic.mapId != 15 && this.game.gameLogic.mapId != 31 && this.game.gameLogic.mapId != 36)) {
                // Checks the flags in order and starts at most one scene; the flags[5] scene
                // starts only when any of items 4, 6, 8, 10 or 26 is held, looked up at index item
                // - 1.
                if (this.game.gameLogic.achievements[0] == 0) {
                    this.game.gameLogic.unlockAchievement(0, 13);
                } else if (this.game.gameLogic.achievements[2] == 0 && this.game.gameLogic.mapId == 0 && this.game.gameLogic.stage == 1 && this.game.gameLogic.bossMode == 1) {
                    this.game.gameLogic.unlockAchievement(2, 15);
                } else if (this.game.gameLogic.achievements[5] == 0) {
                    int[] itemIds = new int[]{4, 6, 8, 10, 26};
                    for (int k = 0; k < itemIds.length; k++) {
                        if (this.game.gameLogic.clearedStages[itemIds[k] - 1] == 1) {
                            this.game.gameLogic.unlockAchievement(5, 18);
                            break;
                        }
                    }
                }
            } else {
                this.game.gameLogic.startAction(11);
            }
            // Dropping the timer to 6 keeps this block from running again on the next frame.
            this.game.gameLogic.mapTitleTimer--;
        }
        // status text at the bottom while the game is in state 6
        if (this.game.gameLogic.mapTitleTimer >= 0 && this.game.stateId == 6) {
            // While mapTitleTimer is 0 or more in game state 6, a 240 by 24 bar at y 144 shows
            // mapTitle centred on x 120 and raised by half of fontHeight. This decrement
            // follows the one above, so a timer at 7 reaches 5 in one frame, and the bar stays
            // until the timer drops below 0.
            fillRectColor(0, 0, 144, 240, 24);
            this.graphics.setColor(14207423);
            this.graphics.drawRect(0, 144, 239, 24);
            // Face, style and size 0, 0 and 8 are the MIDP system face, plain style and small
            // size; setFont below returns the Graphics to the default font.
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.graphics.setFont(font);
            this.graphics.setColor(16777215);
            AlphaPainter.drawText(this.graphics, this.game.gameLogic.mapTitle, 120, 155 - (this.game.gameLogic.fontHeight / 2), 1);
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.graphics.setFont(Font.getDefaultFont());
            this.game.gameLogic.mapTitleTimer--;
        }
    }

    /**
     * bandTop and bandBottom bound the current band, and py is the player's screen y. A unit is drawn
     * when bandTop < y <= bandBottom; layer 0 takes units with y - 8 above py, and layer 1 takes the
     * rest. For example, with a unit at y 100, a player at 95 makes it a back unit and a player at
     * 90 a front unit. Drawing also advances the unit's damage timer.
     */
    private boolean drawUnit(int bandTop, int bandBottom, int py, Monster mon, int index, int layer) {
        // draws the unit if its y lies in this row band: behind the player for layer 0, in front for layer 1
        if (bandTop < mon.y && bandBottom >= mon.y && (layer == 0 && py > mon.y - 8 || layer == 1 && py <= mon.y - 8)) {
            byte[] widths = this.game.gameLogic.kindWidths;
            byte[] heights = this.game.gameLogic.hitboxes;

            // Aura drawn 4 pixels below the unit's feet, animated by the shared aniFrame.
            if (mon.elite) {
                drawAligned(this.effectImages[9], 33, mon.x + this.drawX, mon.y + this.drawY + 4, 33, 13, this.game.gameLogic.aniFrame);
            }
            // The icon is placed at its own coordinates, without the shake offset.
            if (mon.shotActive) {
                drawAligned(this.shotImages[mon.kind], 3, mon.shotX, mon.shotY, 18, 18, mon.shotDir);
            }
            // The unit state selects how the body is drawn: most states share monsterFrameTable at column
            // offsets 0, 4 or 8, while states 8 and 10 to 13 pass their own frame tables.
            switch (mon.state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 9:
                    drawMonsterPart(mon, widths, heights, this.monsterFrameTable, 0);
                    break;
                case 4:
                    drawMonsterPart(mon, widths, heights, this.monsterFrameTable, 4);
                    break;
                case 5:
                    drawMonsterPart(mon, widths, heights, this.monsterFrameTable, 8);
                    break;
                case 7:
                    drawAligned(this.monsterImages[2], 33, mon.x + this.drawX, mon.y + this.drawY, 37, 26, mon.frame);
                    break;
                case 8:
                    // State 8 draws the body while frame < 2 and the overlay from frame 1 onwards,
                    // so frame 1 shows both, with overlay frame = frame - 1.
                    byte[][] tab = {{0, 12}, {2, 14}, {4, 16}, {6, 18}};
                    if (mon.frame < 2) {
                        drawMonsterPart(mon, widths, heights, tab, 0);
                    }
                    if (mon.frame > 0) {
                        drawAligned(this.monsterImages[1], 3, mon.x + this.drawX, mon.y + this.drawY - 21, 28, 34, mon.frame - 1);
                    }
                    break;
                case 10:
                case 12:
                case 13:
                    byte[][] tab10 = {{0, 12, 12, 13, 13, 13, 13, 13, 13, 13}, {2, 14, 14, 15, 15, 15, 15, 15, 15, 15}, {4, 16, 16, 17, 17, 17, 17, 17, 17, 17}, {6, 18, 18, 19, 19, 19, 19, 19, 19, 19}};
                    byte frame = mon.frame;
                    // From frame 4 onwards, state 12 adds one ring of effects per frame, each ring
                    // starting at its own frame 0; e.g. frame 5 shows the first ring at frame 1
                    // and the second at frame 0. Parts above the unit are drawn before the body so
                    // the body covers them, while parts below and beside it come after.
                    if (mon.state == 12) {
                        if (frame > 3) {
                            drawSkillEffect(0, -30, frame - 4);
                        }
                        if (frame > 4) {
                            drawSkillEffect(0, -50, frame - 5);
                        }
                        if (frame > 5) {
                            drawSkillEffect(0, -70, frame - 6);
                        }
                    }
                    drawMonsterPart(mon, widths, heights, tab10, 0);
                    if (mon.state == 12) {
                        if (mon.frame > 3) {
                            drawSkillEffect(0, 20, frame - 4);
                            drawSkillEffect(30, 0, frame - 4);
                            drawSkillEffect(-30, 0, frame - 4);
                        }
                        if (frame > 4) {
                            drawSkillEffect(0, 40, frame - 5);
                            drawSkillEffect(50, 0, frame - 5);
                            drawSkillEffect(-50, 0, frame - 5);
                        }
                        if (frame > 5) {
                            drawSkillEffect(0, 60, frame - 6);
                            drawSkillEffect(70, 0, frame - 6);
                            drawSkillEffect(-70, 0, frame - 6);
                        }
                    }
                    break;
                case 11:
                    drawMonsterPart(mon, widths, heights, new byte[][]{{0, 8, 8, 8, 8, 8, 8, 8, 8, 8}, {2, 9, 9, 9, 9, 9, 9, 9, 9, 9}, {4, 10, 10, 10, 10, 10, 10, 10, 10, 10}, {6, 11, 11, 11, 11, 11, 11, 11, 11, 11}}, 0);
                    break;
            }

            // In chapter 6 of scene 4, the headFrames[3] animation plays frames 0 to 2 over the
            // unit for teleport steps 3 to 5 and again for steps 6 to 8. After step 8, tagged
            // units in state 0 or 1 get the marker. Heights are taken from heights at type.
            if (this.game.gameLogic.inputState == 1 && this.game.gameLogic.sceneState == 4) {
                if (this.game.gameLogic.stage == 6) {
                    if (this.game.gameLogic.teleportStep > 2 && this.game.gameLogic.teleportStep < 6) {
                        drawAligned(this.headFrames[3], 1, mon.x, mon.y - heights[mon.kind] - 28, 37, 54, this.game.gameLogic.teleportStep - 3);
                    } else if (this.game.gameLogic.teleportStep > 5 && this.game.gameLogic.teleportStep < 9) {
                        drawAligned(this.headFrames[3], 1, mon.x, mon.y - heights[mon.kind] - 28, 37, 54, this.game.gameLogic.teleportStep - 6);
                    }
                    if ((mon.state == 0 || mon.state == 1) && mon.hasTag && this.game.gameLogic.teleportStep > 8) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[0], mon.x, mon.y - heights[mon.kind], 33);
                    }
                }
            }

            // State 6 cycles through three frames of effectImages[11], placed just above its
            // height, using mon.stunTimer % 3.
            if (mon.state == 6) {
                drawAligned(this.effectImages[11], 33, mon.x + this.drawX, (mon.y + this.drawY) - heights[mon.kind] + 5, 20, 10, mon.stunTimer % 3);
            }

            // Damage popup while timer >= 0. Example with timer 2 and pendingDamage 15: the first
            // frame latches 15 and shows it at topY - 5. The next frame shows it at topY - 12, and
            // the timer hits 0, so hpCurrent drop by 15 once and pendingDamage clears. The last
            // frame shows it at topY - 19, the timer becomes -1 and criticalHit is reset.
            if (mon.state != 7 && mon.timer >= 0) {
                if (mon.timer == 2) {
                    this.shownDamage = mon.pendingDamage;
                }
                int topY = mon.y - heights[mon.kind];
                // A shownDamage of 0 shows the no-damage image instead of a number, at topY - 3 on
                // timer 1 and at topY - 10 otherwise.
                if (this.shownDamage > 0) {
                    if (mon.timer > 0) {
                        drawAligned(this.effectImages[this.game.gameLogic.effectRadius], 3, mon.x, topY + (heights[mon.kind] / 3), 25, 25, mon.timer - 1);
                    }
                    if (this.game.gameLogic.criticalHit) {
                        this.game.painter.drawImage(this.graphics, this.effectImages[19], mon.x, (topY - 28) + (mon.timer * 7), 1);
                    }
                    drawNumber(this.effectImages[2], this.shownDamage, mon.x, (topY - 19) + (mon.timer * 7), 0, 8, 9, 1);
                } else if (mon.timer == 1) {
                    this.game.painter.drawImage(this.graphics, this.effectImages[20], mon.x, topY - 3, 1);
                } else {
                    this.game.painter.drawImage(this.graphics, this.effectImages[20], mon.x, topY - 10, 1);
                }

                // monsters[index] is the same unit as mon when called from drawField, so the
                // checks below see the decremented timer.
                this.game.gameLogic.monsters[index].timer--;
                if (mon.timer == 0) {
                    this.game.gameLogic.monsters[index].hpCurrent -= this.game.gameLogic.monsters[index].pendingDamage;
                    this.game.gameLogic.monsters[index].pendingDamage = 0;
                } else if (mon.timer == -1) {
                    this.game.gameLogic.criticalHit = false;
                }
            }

            // Returning true tells drawField to resume its later searches from this index.
            return true;
        }
        return false;
    }

    /*
     * Loads and releases the image sets for maps, the player's job and monsters, and draws the player
     * sprite with its stacked effect layers. loadMap reads a map resource into the shared tile arrays
     * on game.gameLogic, patches some tiles depending on story progress, then loads cell and object
     * images and starts the map music; clearMap empties all of it again.
     * loadJobImages/releaseJobImages and loadMonsterImages/loadBossImages/clearMonsterImages fill and
     * empty the image arrays that drawCharacter and its helpers read, so a load must come before the
     * matching draws. Positions taken from playerX/playerY or monster offsets always have drawX and
     * drawY added.
     */
    public final void loadMap() {
        // Header byte 0 is the tile-set id, reused in the image, object and music names; byte 1 is
        // the cell image count; bytes 2 and 3 are the width and height.
        byte[] mapData = game.scenePlayer.readBytes(new StringBuffer().append("/text/map_").append(game.gameLogic.mapId).append(".dat").toString());
        game.gameLogic.mapCols = mapData[2];
        game.gameLogic.mapRows = mapData[3];
        // Tile pairs (type, attribute) start after a 10-byte header.
        int offset = 10;
        // Tiles are stored row-major. With width 40, row 1 col 0 starts at 10 + 1*40*2 = 90.
        for (int row = 0; row < game.gameLogic.mapRows; row++) {
            for (int col = 0; col < game.gameLogic.mapCols; col++) {
                game.gameLogic.tileMap[row][col] = mapData[offset];
                game.gameLogic.tileAttrs[row][col] = mapData[offset + 1];
                offset += 2;
            }
        }
        // Story patches run only while bossMode is 0. Each one overwrites three attribute columns
        // on two rows. For example, fillTiles(33, 33, 17, 18, 8) sets columns 33-35 of rows 17 and
        // 18 to 8.
        if (game.gameLogic.bossMode == 0) {
            if (game.gameLogic.mapId == 22 && game.gameLogic.stage == 11) {
                fillTiles(33, 33, 17, 18, 8);
            } else if (game.gameLogic.mapId == 22 && game.gameLogic.stage == 14) {
                fillTiles(33, 33, 17, 18, 96);
            } else if (game.gameLogic.mapId == 28 && game.gameLogic.stage == 21) {
                fillTiles(12, 12, 15, 16, 108);
            } else if (game.gameLogic.mapId == 27 && game.gameLogic.stage == 20) {
                fillTiles(26, 26, 17, 18, 118);
            }
        }
        // On map 0, four attribute cells are cleared for chapters 13-20, and for chapter 21 while
        // bossMode is still 0.
        if (game.gameLogic.mapId == 0 && (game.gameLogic.stage >= 13 && game.gameLogic.stage < 21
                || game.gameLogic.stage == 21 && game.gameLogic.bossMode == 0)) {
            game.gameLogic.tileAttrs[17][9] = 0;
            game.gameLogic.tileAttrs[22][22] = 0;
            game.gameLogic.tileAttrs[8][22] = 0;
            game.gameLogic.tileAttrs[19][39] = 0;
        }
        // Map 29 ignores the header and always loads 17 images of tile-set 7.
        if (game.gameLogic.mapId == 29) {
            loadImageSeries(cellImages, 0, 17, "map7_", 0);
        } else {
            loadImageSeries(cellImages, 0, mapData[1], new StringBuffer().append("map").append(mapData[0]).append("_").toString(), 0);
        }
        // Maps 29, 23 and 37 skip the object sheet; these are the same maps on which drawCharacter
        // draws boss skill effects.
        if (game.gameLogic.mapId != 29 && game.gameLogic.mapId != 23 && game.gameLogic.mapId != 37) {
            loadImageSeries(objectImages, 0, 1, "ob_", mapData[0]);
        }
        if (game.gameLogic.mapId == 0 || game.gameLogic.mapId == 38) {
            loadImageSeries(objectImages, 1, 6, "npc_", 0);
        }
        // The music name is taken from the tile-set id, so maps that share a tile-set share a
        // track.
        game.scenePlayer.setScene(new StringBuffer().append("/sound/bg_").append(mapData[0]).toString(), (byte) 5);
    }

    /**
     * Writes three consecutive columns, from xA on rowA and from xB on rowB. Callers must keep
     * column + 2 and both rows inside the 60x60 tile arrays.
     */
    public final void fillTiles(int xA, int xB, int rowA, int rowB, int value) {
        for (int k = 0; k < 3; k++) {
            game.gameLogic.tileAttrs[rowA][k + xA] = (byte) value;
            game.gameLogic.tileAttrs[rowB][k + xB] = (byte) value;
        }
    }

    /**
     * Zeros the whole 60x60 grid whatever the current map size is, so no tiles from a larger
     * previous map are left behind.
     */
    public final void clearMap() {
        for (int index = 0; index < 60; index++) {
            cellImages[index] = null;
        }
        for (int index = 0; index < 6; index++) {
            objectImages[index] = null;
        }
        for (int row = 0; row < 60; row++) {
            for (int col = 0; col < 60; col++) {
                game.gameLogic.tileMap[row][col] = 0;
                game.gameLogic.tileAttrs[row][col] = 0;
            }
        }
    }

    /**
     * Layers are drawn in a fixed order, each over the last: halo, items, body chosen by
     * inputState, tier, aura, flash, timed effect, then boss skills. In mode 2, part picks the
     * offset table; sub picks the frameTable column, and -1 is treated as 0. The flash and effect
     * timers are decremented here, so each call advances them by one frame.
     */
    private void drawCharacter(int part, int index, int sub, int x, int y) {
        if (game.gameLogic.attacking) {
            drawAligned(haloImage, 3, game.gameLogic.attackX, game.gameLogic.attackY, 18, 18, game.gameLogic.attackDir);
        }
        if (game.gameLogic.attackFlag) {
            drawShot(0);
        }
        if (game.gameLogic.counterFlag) {
            drawShot(1);
        }
        // Mode 0 draws frame index+32 and mode 3 draws index+28. Mode 1 looks the frame up in
        // frameTable. Mode 2 adds job effects, and mode 4 delegates to drawSpecialMove.
        switch (game.gameLogic.inputState) {
            case 0:
                drawAligned(bodySheet, 33, x, y, 30, 36, index + 32);
                break;
            case 1:
                if (sub == -1) {
                    sub = 0;
                }
                drawAligned(bodySheet, 33, x, y, 30, 36, frameTable[index][sub]);
                break;
            case 2:
                if (sub == -1) {
                    sub = 0;
                }
                // Part 0 with variant 2 or higher uses its own inline offsets and overlay frame
                // index+8. Example: index 1 with sub 1 draws overlay frame 9 at (-10, -43).
                if (part == 0) {
                    if (game.gameLogic.variant < 2) {
                        drawJobPart(game.gameLogic.kind, index, sub, x, y, jobTableA, game.gameLogic.variant);
                        break;
                    }
                    byte kind = game.gameLogic.kind;
                    byte[][] offsets = {{-11, -45}, {-10, -43}, {-31, -28}, {-6, -28}};
                    drawAligned(bodySheet, 33, x, y, 30, 36, frameTable[index + kind][sub]);
                    if (sub == 1) {
                        drawJobEffect(offsets[index][0], offsets[index][1], 33, 42, index + 8);
                    }
                    break;
                }
                if (part == 1) {
                    drawJobPart(game.gameLogic.kind, index, sub, x, y, jobTableB, game.gameLogic.variant);
                    break;
                }
                if (part == 2) {
                    drawJobPart(game.gameLogic.kind, index, sub, x, y, jobTableC, game.gameLogic.variant);
                }
                break;
            case 3:
                drawAligned(bodySheet, 33, x, y, 30, 36, index + 28);
                break;
            case 4:
                drawSpecialMove(index, game.gameLogic.moveFrame, x, y);
                break;
            case 5:
                // For index 1-3, two copies are drawn at alpha 120. Their positions come from
                // offsets[index-1] as (x+[0], y+[2]) and (x+[1], y+[3]). Example: index 1 gives
                // copies at (x, y-20) and (x, y-10). Alpha returns to 255 so that later layers are
                // opaque.
                if (index > 0) {
                    game.painter.setAlpha(120);
                    int[][] offsets = {{0, 0, -20, -10}, {20, 10, 0, 0}, {-20, -10, 0, 0}};
                    drawAligned(bodySheet, 33, x + offsets[index - 1][0], y + offsets[index - 1][2], 30, 36, index + 28);
                    drawAligned(bodySheet, 33, x + offsets[index - 1][1], y + offsets[index - 1][3], 30, 36, index + 28);
                    game.painter.setAlpha(255);
                }
                // With showHero off, a plain frame is drawn. With sub 2, column 0 of frameTable
                // row index+4 is used for jobs 0 and 1, and row index+8 for other jobs. Otherwise
                // the head sheet is drawn before the body for index 0 (and index 2 of job 2), and
                // after the body for indices 1-3, so in those cases it covers the body.
                if (!game.gameLogic.showHero) {
                    drawAligned(bodySheet, 33, x, y, 30, 36, index + 28);
                } else if (sub == 2) {
                    if (game.gameLogic.mode != 0 && game.gameLogic.mode != 1) {
                        drawAligned(bodySheet, 33, x, y, 30, 36, frameTable[index + 8][0]);
                    } else {
                        drawAligned(bodySheet, 33, x, y, 30, 36, frameTable[index + 4][0]);
                    }
                } else {
                    if (index == 0) {
                        if (game.gameLogic.mode == 0) {
                            drawAligned(headFrames[5], 4, x + 6, y - 45, 29, 49, 0);
                        } else if (game.gameLogic.mode == 1) {
                            drawAligned(headFrames[7], 4, x - 20, y - 36, 38, 35, 0);
                        } else {
                            drawAligned(headFrames[8], 4, x - 18, y - 35, 42, 30, 0);
                        }
                    } else if (index == 2 && game.gameLogic.mode == 2) {
                        drawAligned(headFrames[8], 4, x - 19, y - 34, 42, 30, 0);
                    }
                    if (game.gameLogic.mode != 0 && game.gameLogic.mode != 1) {
                        drawAligned(bodySheet, 33, x, y, 30, 36, frameTable[index + 8][1]);
                    } else {
                        drawAligned(bodySheet, 33, x, y, 30, 36, frameTable[index + 4][1]);
                    }
                    if (index == 1) {
                        if (game.gameLogic.mode == 0) {
                            drawAligned(headFrames[5], 4, x - 14, y - 34, 29, 49, 1);
                        } else if (game.gameLogic.mode == 1) {
                            drawAligned(headFrames[7], 4, x - 14, y - 39, 38, 35, 1);
                        } else {
                            drawAligned(headFrames[8], 4, x - 20, y - 32, 42, 30, 0);
                        }
                    } else if (index == 2) {
                        if (game.gameLogic.mode == 0) {
                            drawAligned(headFrames[5], 4, x - 21, y - 32, 29, 49, 1);
                        } else if (game.gameLogic.mode == 1) {
                            drawAligned(headFrames[7], 4, x - 13, y - 37, 38, 35, 0);
                        }
                    } else if (index == 3) {
                        if (game.gameLogic.mode == 0) {
                            drawAligned(headFrames[5], 4, x - 9, y - 39, 29, 49, 2);
                        } else if (game.gameLogic.mode == 1) {
                            drawAligned(headFrames[7], 4, x - 21, y - 35, 38, 35, 2);
                        } else {
                            drawAligned(headFrames[8], 4, x - 23, y - 30, 42, 30, 2);
                        }
                    }
                }
                // Index 0 gets two translucent copies 10 and 20 pixels lower.
                if (index == 0) {
                    game.painter.setAlpha(120);
                    drawAligned(bodySheet, 33, x, y + 10, 30, 36, index + 28);
                    drawAligned(bodySheet, 33, x, y + 20, 30, 36, index + 28);
                    game.painter.setAlpha(255);
                }
                break;
            case 6:
                // A sub of 0 or less draws the plain body. Otherwise teleport frame sub-1 is drawn
                // from frameImages[0].
                if (sub <= 0) {
                    drawAligned(bodySheet, 33, x, y, 30, 36, index + 32);
                    break;
                }
                drawAligned(frameImages[0], 4, x - 16, y - 63, 26, 81, sub - 1);
                break;
            default:
                break;
        }
        // Tier 1-5 selects effectImages[tier+3], with width and height read from column tier-1 of
        // the two rows. Example: tier 2 draws image 5 at 24x35.
        if (game.gameLogic.bonusType != 0) {
            byte tier = game.gameLogic.bonusType;
            byte[][] offsets = {{22, 24, 28, 26, 28}, {17, 35, 31, 24, 13}};
            drawAligned(effectImages[tier + 3], 33, x, y + 2, offsets[0][tier - 1], offsets[1][tier - 1], game.gameLogic.buffStep);
        }
        // Aura kind 1-3 selects effectImages[kind+9], drawn 31 pixels above the player, with
        // auraLevel as the frame.
        if (game.gameLogic.statusEffect != 0) {
            byte auraKind = game.gameLogic.statusEffect;
            byte auraLevel = game.gameLogic.effectFrame;
            byte[][] offsets = {{12, 12}, {20, 10}, {12, 11}};
            drawAligned(effectImages[auraKind + 9], 33, x, y - 31, offsets[auraKind - 1][0], offsets[auraKind - 1][1], auraLevel);
        }
        // Draws frame monsterAttacked and then counts it down. At 0 it draws frame 0 and then becomes
        // -1, which stops the flash.
        if (game.gameLogic.monsterAttacked >= 0) {
            drawAligned(effectImages[14], 3, x, y - 21, 21, 23, game.gameLogic.monsterAttacked);
            game.gameLogic.monsterAttacked--;
        }
        // levelUpTimer must be 1-6 and reads the frames table from the end. Example: 6 gives frame
        // 0 and 1 gives frame 2. When the timer hits 0 the image is released, so it must be
        // reloaded before it is used again.
        if (game.gameLogic.levelUpTimer > 0) {
            int[] frames = {2, 2, 2, 1, 1, 0, 0};
            drawAligned(effectImages[13], 33, x, y, 30, 40, frames[game.gameLogic.levelUpTimer]);
            game.gameLogic.levelUpTimer--;
            if (game.gameLogic.levelUpTimer == 0) {
                effectImages[13] = null;
            }
        }
        // The kind of monsters[0] picks the skill pattern drawn at the player. Kind 10 maps frames
        // 3-5 and 6 onward to sheet frames 0-2 and up.
        if (game.gameLogic.mapId == 23 || game.gameLogic.mapId == 29 || game.gameLogic.mapId == 37) {
            Monster[] monsters = game.gameLogic.monsters;
            byte frame = monsters[0].frame;
            if (monsters[0].state == 10) {
                if (frame >= 3 && frame < 6) {
                    drawAligned(monsterImages[3], 33, game.gameLogic.playerX + drawX, game.gameLogic.playerY + drawY, 40, 30, frame - 3);
                    return;
                }
                if (frame >= 6) {
                    drawAligned(monsterImages[3], 33, game.gameLogic.playerX + drawX, game.gameLogic.playerY + drawY, 40, 30, frame - 6);
                    return;
                }
            } else if (monsters[0].state == 11) {
                // Waves start one frame apart and drawSkillWave ignores frames above 2. Example:
                // at frame 6 the first wave shows frame 2, the side pair frame 1 and the centre
                // pair frame 0.
                if (frame > 3) {
                    drawSkillWave(0, 20, frame - 4);
                }
                if (frame > 4) {
                    drawSkillWave(15, 20, frame - 5);
                    drawSkillWave(-15, 20, frame - 5);
                }
                if (frame > 5) {
                    drawSkillWave(0, 0, frame - 6);
                    drawSkillWave(0, 10, frame - 6);
                }
                if (frame > 6) {
                    drawSkillWave(10, 20, frame - 7);
                    drawSkillWave(-10, 20, frame - 7);
                    drawSkillWave(0, 30, frame - 7);
                    return;
                }
            } else if (monsters[0].state == 13) {
                // Three single effects start at frames 4, 6 and 8. Each lasts two frames, because
                // drawSkillEffectSingle drops frames above 1.
                if (frame > 3) {
                    drawSkillEffectSingle(frame - 4);
                }
                if (frame > 5) {
                    drawSkillEffectSingle(frame - 6);
                }
                if (frame > 7) {
                    drawSkillEffectSingle(frame - 8);
                }
            }
        }
    }

    /**
     * Only frames 0 and 1 are drawn, from the boss skill sheet at the player position.
     */
    private void drawSkillEffectSingle(int frame) {
        if (frame > 1) {
            return;
        }
        drawAligned(monsterImages[3], 33, game.gameLogic.playerX + drawX, game.gameLogic.playerY + drawY, 34, 84, frame);
    }

    /**
     * Draws body frame frameTable[index+kind][sub]. Only when sub is 1 does it add an overlay
     * effect, with offsets from row index+variant*4 and size from spots at mode*2. Example:
     * mode 1 gives 36x38. The effect is skipped for variant 2, and for kind 8 unless mode is
     * 0. mode must be 0-2 to stay inside spots.
     */
    private void drawJobPart(int kind, int index, int sub, int x, int y, byte[][] offsets, int variant) {
        drawAligned(bodySheet, 33, x, y, 30, 36, frameTable[index + kind][sub]);
        if (sub != 1) {
            return;
        }
        int[] spots = {33, 42, 36, 38, 22, 33};
        if (variant != 2 && (kind != 8 || game.gameLogic.mode == 0)) {
            if (sub == 1) {
                drawJobEffect(offsets[index + (variant << 2)][0], offsets[index + (variant << 2)][1],
                        spots[game.gameLogic.mode << 1], spots[(game.gameLogic.mode << 1) + 1],
                        index + (variant << 2));
            }
            return;
        }
    }

    /**
     * Places the overlay relative to the player position, with the drawX/drawY offsets added.
     */
    private void drawJobEffect(int dx, int dy, int w, int h, int frame) {
        drawAligned(effectSheet, 4, game.gameLogic.playerX + dx + drawX, game.gameLogic.playerY + dy + drawY, w, h, frame);
    }

    /**
     * Only images that are still null are loaded, so repeated calls cost little. An IOException
     * silently skips the remaining loads and leaves those fields null. The halo for jobs 1 and 2
     * reuses the jobEffect naming at mode+2.
     */
    public final void loadJobImages() {
        try {
            if (game.gameLogic.mode == 0 && headFrames[5] == null) {
                loadImageSeries(headFrames, 5, 6, "sEffect0_", 5);
            } else if (game.gameLogic.mode == 1 && headFrames[7] == null) {
                loadImageSeries(headFrames, 7, 8, "sEffect1_", 7);
            } else if (game.gameLogic.mode == 2 && headFrames[8] == null) {
                loadImageSeries(headFrames, 8, 9, "sEffect2_", 8);
            }
            if (bodySheet == null) {
                bodySheet = Image.createImage(new StringBuffer().append("/image/job_").append(game.gameLogic.mode).append(".png").toString());
            }
            if (effectSheet == null) {
                effectSheet = Image.createImage(new StringBuffer().append("/image/jobEffect_").append(game.gameLogic.mode).append(".png").toString());
            }
            if (game.gameLogic.mode != 0 && haloImage == null) {
                haloImage = Image.createImage(new StringBuffer().append("/image/jobEffect_").append(game.gameLogic.mode + 2).append(".png").toString());
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Nulls slot 1 and loads the tel_ series starting at slot 0.
     */
    public final void reloadTeleport() {
        frameImages[1] = null;
        loadImageSeries(frameImages, 0, 1, "tel_", 0);
    }

    /**
     * The body sheet is kept on maps 0 and 38, or when keep is 1. The head, overlay and halo
     * images are always dropped, so loadJobImages must run again before job effects are drawn.
     */
    public final void releaseJobImages(int keep) {
        if (game.gameLogic.mapId != 0 && game.gameLogic.mapId != 38 && keep != 1) {
            bodySheet = null;
        }
        if (game.gameLogic.mode == 0) {
            headFrames[5] = null;
        } else if (game.gameLogic.mode == 1) {
            headFrames[7] = null;
        } else if (game.gameLogic.mode == 2) {
            headFrames[8] = null;
        }
        effectSheet = null;
        haloImage = null;
    }

    /**
     * Each id (0-30) indexes three parallel tables: sprite number, frame width and frame height.
     * Example: id 9 gives mon_7 with 30x34 frames.
     */
    public final void loadMonsterImages(byte[] ids) {
        byte[] monsterImage = {
            0, 1, 2, 3, 4, 5, 6, 0, 5, 7,
            4, 8, 9, 7, 15, 10, 11, 12, 20, 7,
            16, 12, 10, 19, 17, 18, 11, 0, 0, 0, 5
        };
        byte[] frameWidths = {
            28, 33, 28, 36, 28, 28, 28, 28, 28, 30,
            28, 33, 27, 30, 36, 39, 28, 29, 27, 30,
            33, 29, 39, 28, 28, 33, 28, 0, 0, 0, 28
        };
        byte[] frameHeights = {
            28, 28, 40, 39, 29, 38, 37, 28, 38, 34,
            29, 34, 45, 34, 38, 36, 28, 34, 45, 34,
            27, 34, 36, 40, 37, 34, 28, 0, 0, 0, 38
        };
        game.gameLogic.kindWidths[0] = frameWidths[ids[0]];
        game.gameLogic.kindWidths[1] = frameWidths[ids[1]];
        game.gameLogic.hitboxes[0] = frameHeights[ids[0]];
        game.gameLogic.hitboxes[1] = frameHeights[ids[1]];
        try {
            monsterImages[0] = Image.createImage(new StringBuffer().append("/image/mon_").append(monsterImage[ids[0]]).append(".png").toString());
            monsterImages[1] = Image.createImage(new StringBuffer().append("/image/mon_").append(monsterImage[ids[1]]).append(".png").toString());
        } catch (IOException ex) {
        }
        loadImageSeries(monsterImages, 2, 3, "monDie_", 0);
        // Pairs of ids share a monlong sheet: if the first id is in pair i, sheet i goes to slot
        // 0; if only the second id is, it goes to slot 1. Later matches overwrite earlier ones.
        // Example: ids {6, 18} load monlong1_ into slot 0 and monlong3_ into slot 1.
        byte[][] longPairs = {{4, 10}, {6, 24}, {11, 25}, {12, 18}, {15, 22}};
        for (int i = 0; i < 5; i++) {
            if (ids[0] != longPairs[i][0] && ids[0] != longPairs[i][1]) {
                if (ids[1] == longPairs[i][0] || ids[1] == longPairs[i][1]) {
                    loadImageSeries(shotImages, 1, 2, new StringBuffer().append("monlong").append(i).append("_").toString(), 0);
                }
            } else {
                loadImageSeries(shotImages, 0, 1, new StringBuffer().append("monlong").append(i).append("_").toString(), 0);
            }
        }
    }

    /**
     * Mode 0 loads the monster 13 sprite and its effect, with a skill sheet that depends on
     * whether the map is 23. Any other mode loads mon_14 and puts the sEffect2_ series into slot
     * 1. A failed image load skips the rest of that branch, frame size values included.
     */
    public final void loadBossImages(int mode) {
        if (mode == 0) {
            try {
                if (game.gameLogic.mapId == 23) {
                    monsterImages[3] = Image.createImage("/image/sEffect1_4.png");
                } else {
                    monsterImages[3] = Image.createImage("/image/sEffect2_2.png");
                }
                monsterImages[0] = Image.createImage("/image/mon_13.png");
                monsterImages[1] = Image.createImage("/image/mon13Effect_0.png");
                loadImageSeries(monsterImages, 2, 3, "monDie_", 0);
                game.gameLogic.kindWidths[0] = 39;
                game.gameLogic.hitboxes[0] = 42;
            } catch (IOException ex) {
            }
        } else {
            try {
                monsterImages[0] = Image.createImage("/image/mon_14.png");
                loadImageSeries(monsterImages, 1, 2, "sEffect2_", 5);
                loadImageSeries(monsterImages, 2, 3, "monDie_", 0);
                game.gameLogic.kindWidths[0] = 60;
                game.gameLogic.hitboxes[0] = 60;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Nulls every monster image slot, so the next fight must call a load method first.
     */
    public final void clearMonsterImages() {
        for (int i = 0; i < 4; i++) {
            monsterImages[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            shotImages[i] = null;
        }
    }

    /**
     * Same two-frame limit as drawSkillEffectSingle, but anchored at monster 0's offsets instead
     * of the player.
     */
    private void drawSkillEffect(int dx, int dy, int frame) {
        if (frame > 1) {
            return;
        }
        drawAligned(monsterImages[3], 33, game.gameLogic.monsters[0].x + dx + drawX, game.gameLogic.monsters[0].y + dy + drawY, 34, 84, frame);
    }

    /**
     * mon.slot selects both the image and its size, and the frame is frames[group +
     * offset][frame].
     */
    private void drawMonsterPart(Monster mon, byte[] widths, byte[] heights, byte[][] frames, int offset) {
        drawAligned(monsterImages[mon.kind], 33, mon.x + drawX, mon.y + drawY, widths[mon.kind], heights[mon.kind], frames[mon.facing + offset][mon.frame]);
    }

    /**
     * Frames 0-2 are drawn with y shifts of 3, -25 and -42, so each wave rises as it advances;
     * later frames draw nothing.
     */
    private void drawSkillWave(int dx, int dy, int frame) {
        if (frame > 2) {
            return;
        }
        int[] offsets = {3, -25, -42};
        drawAligned(monsterImages[1], 33, game.gameLogic.playerX + dx + drawX, game.gameLogic.playerY + dy + drawY + offsets[frame], 25, 47, frame);
    }

    /**
     * Draws a body frame from the job sheet at the player position, with the drawX/drawY offsets
     * added.
     */
    private void drawBody(int frame) {
        drawAligned(bodySheet, 33, game.gameLogic.playerX + drawX, game.gameLogic.playerY + drawY, 30, 36, frame);
    }

    // Draws one animation frame of the current effect; dir is the facing (0-3) and frame the step.
    private void drawSpecialMove(int dir, int frame, int x, int y) {
        if (frame == -1) {
            frame = 0;
        }
        move: switch (game.gameLogic.currentMove) {
            case 0:
                drawBody((new byte[][]{{12, 13, 20, 21}, {14, 15, 22, 23}, {16, 17, 24, 25}, {18, 19, 26, 27}})[dir][frame]);
                if (frame == 1) {
                    drawJobEffect(jobTableA[dir][0], jobTableA[dir][1], 33, 42, dir);
                    return;
                }
                if (frame == 3) {
                    drawJobEffect(jobTableA[dir + 4][0], jobTableA[dir + 4][1], 33, 42, dir + 4);
                    return;
                }
                break;
            case 1:
                {
                    drawBody((new byte[][]{{12, 13, 13, 20, 21}, {14, 15, 15, 22, 23}, {16, 17, 17, 24, 25}, {18, 19, 19, 26, 27}})[dir][frame]);
                    int[] shift = {4, 4, 4, 4};
                    if (frame == 4) {
                        drawJobEffect(jobTableA[dir + shift[dir]][0], jobTableA[dir + shift[dir]][1], 33, 42,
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
                        int[][] offsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
                        drawPartAt(1, 33, offsets[dir][0], offsets[dir][1], 38, 39, dir);
                    }
                    drawBody(bodyFrames[dir][frame]);
                    if (frame < 3) {
                        int[][] offsets = {{18, 34}, {18, 34}, {18, 34}, {18, 34}};
                        drawPartAt(0, 4, offsets[dir][0], offsets[dir][1], 36, 33, frame);
                        return;
                    }
                    break;
                }
            case 3:
                {
                    byte[][] bodyFrames = {{12, 12, 13, 13, 20, 21}, {14, 14, 15, 15, 22, 23},
                            {16, 16, 17, 17, 24, 25}, {18, 18, 19, 19, 26, 27}};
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
                                    break move;
                                }
                                drawPartAt(3, 4, 19, 23, 40, 32, 3);
                                break move;
                            case 2:
                                if (frame == 4) {
                                    drawPartAt(3, 4, 33, 21, 40, 32, 4);
                                    break move;
                                }
                                break;
                            case 3:
                                if (frame == 4) {
                                    drawPartAt(3, 4, 5, 42, 40, 32, 6);
                                    break move;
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
                    byte[][] bodyFrames = {{13, 12, 13, 12, 13, 12, 13, 12, 13, 12, 13, 12, 13, 12, 13, 12, 21},
                            {15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 15, 14, 23},
                            {17, 16, 17, 16, 17, 16, 17, 16, 17, 16, 17, 16, 17, 16, 17, 16, 25},
                            {19, 18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 18, 27}};
                    byte[][] cells = {{0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5},
                            {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5}};
                    byte[][] partX = {{23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23}, {23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23},
                            {23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23}, {23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23}};
                    byte[][] partY = {{38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38}, {38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38},
                            {38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38}, {38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38, 38}};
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
                                    drawAligned(bodySheet, 33, x, y - 10, 30, 36, bodyFrames[dir][frame]);
                                } else if (dir == 2) {
                                    drawAligned(bodySheet, 33, x + 10, y, 30, 36, bodyFrames[dir][frame]);
                                } else if (dir == 3) {
                                    drawAligned(bodySheet, 33, x - 10, y, 30, 36, bodyFrames[dir][frame]);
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
                                drawAligned(bodySheet, 33, x, y + 10, 30, 36, bodyFrames[dir][frame]);
                                game.painter.setAlpha(255);
                                break move;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            if (frame < 12) {
                                drawPartAt(4, 4, partX[dir][frame], partY[dir][frame], 47, 40, cells[dir][frame]);
                                break move;
                            }
                            if (frame == 16) {
                                if (dir == 1) {
                                    drawPartAt(4, 4, 22, 30, 47, 40, 9);
                                    break move;
                                }
                                if (dir == 2) {
                                    drawPartAt(4, 4, 32, 27, 47, 40, 6);
                                    break move;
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
                drawBody((new byte[][]{{20, 20, 20, 20, 20, 20, 20, 20, 21, 21, 21}, {22, 22, 22, 22, 22, 22, 22, 22, 23, 23, 23},
                        {24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25}, {26, 26, 26, 26, 26, 26, 26, 26, 27, 27, 27}})[dir][frame]);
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
                    byte[][] bodyFrames = {{20, 20, 20, 20, 21, 21, 21, 21, 21, 21, 21}, {22, 22, 22, 22, 23, 23, 23, 23, 23, 23, 23},
                            {24, 24, 24, 24, 25, 25, 25, 25, 25, 25, 25}, {26, 26, 26, 26, 27, 27, 27, 27, 27, 27, 27}};
                    int[] cells = {0, 1, 2, 0, 1, 2, 3};
                    int[][] offsets = {{48, 33}, {-8, 33}, {20, 3}};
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
                    byte[][] partX = {{30, 30, 30, 30, 30, 30}, {30, 30, 30, 30, 30, 30}, {41, 41, 41, 41, 41, 41}, {18, 18, 18, 18, 18, 18}};
                    byte[][] partY = {{61, 61, 61, 61, 61, 61}, {34, 34, 34, 34, 34, 34}, {46, 46, 46, 46, 46, 46}, {49, 49, 49, 49, 49, 49}};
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
                drawBody((new byte[][]{{12, 12, 12, 12, 20, 21, 21, 21}, {14, 14, 14, 14, 22, 23, 23, 23},
                        {16, 16, 16, 16, 24, 25, 25, 25}, {18, 18, 18, 18, 26, 27, 27, 27}})[dir][frame]);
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
                                break move;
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
                                break move;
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
                    int[][] offsets = {{18, 36}, {18, 36}, {18, 36}, {18, 36}};
                    drawPartAt(0, 4, offsets[dir][0], offsets[dir][1], 37, 37, cells[frame - 2]);
                }
                if (frame > 1) {
                    byte[] stages = {0, 1, 2, 0, 1, 2, 0, 1, 2};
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
                        game.painter.drawImage(graphics, headFrames[4], x - 28, y - 26, 4);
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
                    int[][] offsets = {{18, 36}, {18, 36}, {18, 36}, {18, 36}};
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
        drawAligned(headFrames[sheet], anchor, game.gameLogic.targetX - dx + drawX,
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
        int[][] offsets = {{18, 36}, {18, 36}, {18, 36}, {18, 36}};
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
        int[][] offsets = {{23, 35}, {23, 35}, {23, 35}};
        if (frame > 1) {
            drawPartAt(7, 33, dx, dy, 46, 35, frame - 2);
        }
        if (frame < 3) {
            game.painter.drawImage(graphics, headFrames[6],
                    game.gameLogic.targetX - dx + drawX - offsets[frame][0],
                    game.gameLogic.targetY - dy + drawY - offsets[frame][1], 4);
        }
    }

    // Draws the projectile sprite for the current effect at the given effect slot.
    private void drawShot(int index) {
        int sheet = 0;
        int size = 0;
        switch (game.gameLogic.currentMove) {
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
        drawAligned(headFrames[sheet], 3, game.gameLogic.shotX[index], game.gameLogic.shotY[index], size, size,
                game.gameLogic.effectFrame);
    }

    // Loads the icons of the three equipped items into slots 7-9.
    public final void loadItemIcons() {
        for (int i = 0; i < 3; i++) {
            gaugeImages[i + 7] = null;
        }
        try {
            for (int i = 0; i < 3; i++) {
                if (game.gameLogic.slotCards[i] >= 0
                        && game.gameLogic.items[game.gameLogic.slotCards[i]].id != 0) {
                    gaugeImages[i + 7] = Image.createImage(new StringBuffer().append("/image/item_")
                            .append(game.gameLogic.items[game.gameLogic.slotCards[i]].id).append(".png")
                            .toString());
                }
            }
            return;
        } catch (IOException ignored) {
            return;
        }
    }

    /*
     * Renders the bottom status bar and the inventory, stat, skill and defense menus on a 240-by-320
     * canvas, from the images held here and the state in game.gameLogic. The load methods fill the
     * image arrays: frameImages for shared menu chrome, tabImages for the menu page chosen by
     * menuPages[0], and itemImages from each item's id. The unload methods drop those references.
     * Every draw method places things relative to originX/originY, which drawStatusPanel recomputes
     * and the detail views set through centerOn, so the origin must be current before dependent
     * drawing. Some draw calls also change game state, because the message, bonus and combo timers
     * count down once per drawn frame.
     */

    /**
     * Draws the bottom bar each frame: background lines, the centered gauge plate, three gauges
     * clipped to their fill width, the low-health blink, the equipment and defense slots, then the
     * timed banners, whose timers it decrements.
     */
    private void drawStatusPanel() {
        // 重置裁剪区域
        graphics.setClip(0, 0, 240, game.getHeight());        
        // 绘制底部栏
        fillRectColor(0xe6e3d0, 0, 298, 240, 32);        
        // 底部栏上边线
        drawLineColor(0x4b391f, 0, 298, 240, 298);
        drawLineColor(0xffffff, 0, 300, 240, 300);        
        // Frames 0 and 1 of the same 17-by-13 strip are drawn side by side at x 99 and 123.
        drawAligned(gaugeImages[13], 4, 99, 0, 17, 13, 0);        
        drawAligned(gaugeImages[13], 4, 123, 0, 17, 13, 1);        
        game.painter.drawImage(graphics, gaugeImages[14], 113, 0, 0);        
        // Centers the plate horizontally and rests it on the bottom edge; e.g. a 200-by-40 image
        // gives originX 20 and originY 280, and every later panel offset builds on these.
        this.originX = (120 - gaugeImages[0].getWidth() / 2);
        this.originY = (320 - gaugeImages[0].getHeight());        
        // 绘制状态栏底图
        game.painter.drawImage(graphics, gaugeImages[0], originX, originY, 0);        
        drawAligned(gaugeImages[15], 4, originX - 28, originY - 3, 28, 28, 0);
        drawAligned(gaugeImages[15], 4, originX + 176, originY - 3, 28, 28, 1);        
        // 裁剪并绘制各种条形图
        graphics.setClip(originX + 14, originY + 4,
            clipWidth(game.gameLogic.healthMax, game.gameLogic.health, gaugeImages[1].getWidth()), gaugeImages[1].getHeight());
        game.painter.drawImage(graphics, gaugeImages[1], originX + 14, originY + 4, 0);
        // The clip is reset after each gauge; otherwise the next gauge, and everything after it,
        // would be cut to the previous gauge's rectangle.
        graphics.setClip(0, 0, 240, 320);        

        graphics.setClip(originX + 14, originY + 13,
            clipWidth(game.gameLogic.manaMax, game.gameLogic.mana, gaugeImages[2].getWidth()), gaugeImages[2].getHeight());
        game.painter.drawImage(graphics, gaugeImages[2], originX + 14, originY + 13, 0);
        graphics.setClip(0, 0, 240, 320);        

        graphics.setClip(originX + 37, originY + 22,
            clipWidth(game.gameLogic.expNeeded, game.gameLogic.expPoints, gaugeImages[3].getWidth()), gaugeImages[3].getHeight());
        game.painter.drawImage(graphics, gaugeImages[3], originX + 37, originY + 22, 0);
        graphics.setClip(0, 0, 240, 320);        
        // health 低于 healthMax 的四分之一时闪烁
        if(game.gameLogic.healthMax / 4 > game.gameLogic.health){
            // Blinks only while health is below healthMax/4 with integer division; e.g. healthMax 100 gives
            // 25, so health 24 blinks and health 25 does not. When the condition is false,
            // blinkFrame keeps its last value.
            if(blinkFrame == 0){
                game.painter.setAlpha(100);
                graphics.setColor(0xff0000);
                graphics.fillRect(originX, originY, 60, 11);
                game.painter.setAlpha(255);
            }
            // Counting to 2 and wrapping back to 0 makes the overlay appear on every second call.
            blinkFrame++;            
            if(blinkFrame == 2){
                blinkFrame = 0;
            }
        }
        // 等级
        drawNumber(gaugeImages[6], game.gameLogic.level, originX + 9, originY + 21, 4, 6, 7, 0);        
        // 装备洞
        for (int i = 0; i < 3; i++) {
            // The first three slotCards entries are item indices, and a negative value means an
            // empty slot; a filled slot shows its icon and that item's values[1] as a number.
            if (game.gameLogic.slotCards[i] >= 0) {
                game.painter.drawImage(graphics, gaugeImages[i + 7], originX + 66 + i * 17, originY + 3, 0);                
                drawNumber(gaugeImages[6], game.gameLogic.items[game.gameLogic.slotCards[i]].values[1],
                            originX + 69 + i * 17, originY + 12, 4, 6, 7, 0);
            }
            // The last three entries hold a defense code: 15 draws the plain icon, and any other
            // value picks a frame of the 5-frame strip by value % 5, e.g. 7 gives frame 2.
            if (game.gameLogic.slotCards[i + 3] == 15) {
                game.painter.drawImage(graphics, gaugeImages[12], originX + 124 + i * 17, originY + 3, 4);
            } else {
                drawAligned(gaugeImages[10], 4, originX + 124 + i * 17, originY + 3, 16, 16, game.gameLogic.slotCards[i + 3] % 5);
            }
        }        
        // 提示信息
        if (game.gameLogic.messageTimer > 0) {
            // The banner color is chosen by exact text match on messageText; any other text is drawn
            // in white.
            if (game.gameLogic.messageText.equals("时空门开启!")) {
                graphics.setColor(0x33ff33);
            } else if (game.gameLogic.messageText.equals("魔法不足!!")) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0xffffff);
            }            
            // For the first special message, the banner is skipped on the frame where messageTimer
            // equals 10, which briefly hides it at that tick.
            if (!game.gameLogic.messageText.equals("时空门开启!") || game.gameLogic.messageTimer != 10) {
                game.painter.drawImage(graphics, gaugeImages[11], 120, originY - 24, 1);
                AlphaPainter.drawText(graphics, game.gameLogic.messageText, 120, originY - 22, 1);
            }            
            // The countdown runs only in state 6, so in any other state the message stays on
            // screen with its timer frozen.
            if (game.stateId == 6) {
                game.gameLogic.messageTimer--;
            }
        }        
        // 任务条件提示
        if ((game.stateId == 6 && game.gameLogic.bonusTimer > 0) || game.gameLogic.comboTimer > 0) {
            // This block is entered in state 6 with bonusTimer set, or in any state with
            // comboTimer set. bonusTimer takes priority and is decremented whenever it is
            // positive, even outside state 6, and only one timer ticks per call.
            graphics.setColor(0x33ff33);
            game.painter.drawImage(graphics, gaugeImages[11], 120, originY - 45, 1);            
            if (game.gameLogic.bonusTimer > 0) {
                AlphaPainter.drawText(graphics, "满足任务条件", 120, originY - 43, 1);
                game.gameLogic.bonusTimer--;
            } else if (game.gameLogic.comboTimer > 0) {
                AlphaPainter.drawText(graphics, "满足任务条件", 120, originY - 43, 1);
                game.gameLogic.comboTimer--;
            }
        }
    }
	/**
	 * Reloads the shared menu images, then loads one image per occupied inventory cell from the
	 * path "/image/item_" plus the item's id plus ".png", e.g. id 151 gives
	 * "/image/item_151.png".
	 */
	public final void loadMenuImages() {
		// Clearing first leaves slots that no series fills (9 to 19 here) as null rather than
		// holding older images.
		for (int i = 0; i < 20; i++) {
			frameImages[i] = null;
		}
		loadImageSeries(frameImages, 0, 1, "box_", 1);
		loadImageSeries(frameImages, 1, 4, "statusMenu_", 0);
		loadImageSeries(frameImages, 4, 5, "tap_", 0);
		loadImageSeries(frameImages, 5, 8, "info_", 0);
		loadImageSeries(frameImages, 8, 9, "Num_", 0);		
		try {
			for (int j = 0; j < 28; j++) {
				// Cells with id 0 are skipped and are not nulled, so their old references
				// survive until releaseMenuImages runs.
				if (game.gameLogic.items[j].id != 0) {
					this.itemImages[j] = Image
							.createImage(new StringBuffer().append("/image/item_").append(game.gameLogic.items[j].id).append(".png")
									.toString());
				}
			}
		} catch (IOException ex) {
			// The first image that fails to load ends the loop; the cells after it keep their
			// previous images.
			return;
		}
	}

	/**
	 * Picks the tabImages set for the menu page in menuPages[0], cases 0 to 4, with each case's
	 * index pairs chaining end to start. Any other value loads nothing. Slots are not cleared
	 * first, so slots that a case does not fill keep the images from an earlier page unless
	 * unloadTab ran.
	 */
	public final void loadTab() {
		// In case 0 the character image series depends on gameLogic.mode.
		switch (game.gameLogic.menuPages[0]) {
			case 0 : {
				loadImageSeries(this.tabImages, 0, 1, "heroCh_", game.gameLogic.mode);
				loadImageSeries(this.tabImages, 1, 6, "heroInfo_", 2);
				break;
			}
			case 1 : {
				loadImageSeries(this.tabImages, 0, 2, "heroInfo_", 0);
				loadImageSeries(this.tabImages, 2, 3, "heroInfo_", 5);
				break;
			}
			case 2 : {
				loadImageSeries(this.tabImages, 0, 1, "box_", 2);
				loadImageSeries(this.tabImages, 1, 9, "inven_", 0);
				loadImageSeries(this.tabImages, 9, 10, "itemLevel_", 0);
				loadImageSeries(this.tabImages, 10, 11, "box_", 4);
				break;
			}
			case 3 : {
				loadImageSeries(this.tabImages, 0, 1, "box_", 2);
				loadImageSeries(this.tabImages, 1, 3, "inven_", 2);
				break;
			}
			case 4 : {
				loadImageSeries(this.tabImages, 0, 1, "box_", 2);
				loadImageSeries(this.tabImages, 1, 2, "questTap_", 0);
				break;
			}
		}
	}
    /**
     * Drops every frame, hero and item image reference so they can be garbage collected, then has
     * gameLogic clear its own buffers. Any draw call after this needs a reload first.
     */
    public final void releaseMenuImages() 
    {        
        for (int i = 0; i < 20; i++) {
            frameImages[i] = null;
        }        
        for (int i = 0; i < 15; i++) {
            tabImages[i] = null;
        }        
        for (int i = 0; i < 28; i++) {
            itemImages[i] = null;
        }        
        // Called last, after the image references here have been released.
        game.gameLogic.clearBuffers();
    }	
    public final void unloadTab() 
    {        
        for (int i = 0; i < 15; i++) {
            tabImages[i] = null;
        }
    }
    /**
     * Draws the character sheet: the stat numbers sit in rows 11 px apart starting at originY + 46
     * (46, 57, 68, 79, 90), with divider lines between them at 54, 65, 76 and 87.
     */
    private void drawStats() 
    {
        game.painter.drawImage(graphics, tabImages[0], originX + 19, originY + 46, 0);        
        drawCenteredText(game.choiceNames[game.gameLogic.mode], 0x67220f, originX + 116, originY + 25, 1);        
        // All five stat numbers use the same digit image, 7-by-8 cells, at a fixed x of originX +
        // 47.
        drawNumber(frameImages[8], game.gameLogic.strength, originX + 47, originY + 46, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.agility, originX + 47, originY + 57, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.intelligence, originX + 47, originY + 68, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.vitality, originX + 47, originY + 79, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.wisdom, originX + 47, originY + 90, 7, 8, 7, 0);
        drawAligned(tabImages[2], 4, originX + 114, originY + 56, 28, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.points, originX + 118, originY + 66, 7, 8, 7, 0);        
        // 绘制分隔线
        drawLineColor(0xa3957a, originX + 12, originY + 54, originX + 72, originY + 54);
        drawLineColor(0xa3957a, originX + 12, originY + 65, originX + 72, originY + 65);
        drawLineColor(0xa3957a, originX + 12, originY + 76, originX + 72, originY + 76);
        drawLineColor(0xa3957a, originX + 12, originY + 87, originX + 72, originY + 87);
        drawLineColor(0xa3957a, originX + 102, originY + 76, originX + 144, originY + 76);
        drawLineColor(0x67220f, originX + 5, originY + 105, originX + 159, originY + 105);
    }
	/**
	 * Draws the stat sheet and then marks the row picked by selection[0], which must range from 0
	 * to 4 to match the five stat rows.
	 */
	private void drawItemMenu(byte[] selection) {
		this.drawStats();
		// Clipping to a 17-by-7 window at row selection[0] * 11 shows only that row's slice of
		// tabImages[1], which is drawn at the sheet's top, e.g. selection 2 reveals y 68 to 74.
		this.graphics.setClip(this.originX + 19, this.originY + 46 + selection[0] * 11, 17, 7);
		this.game.painter.drawImage(this.graphics, this.tabImages[1], this.originX + 19, this.originY + 46, 0);
		this.graphics.setClip(0, 0, 240, 320);
		// Left and right arrows, frames 0 and 1, flank the selected row at the same y as the clip
		// window.
		this.drawAligned(this.frameImages[4], 4, this.originX + 42, this.originY + 46 + selection[0] * 11, 5, 7, 0);
		this.drawAligned(this.frameImages[4], 4, this.originX + 68, this.originY + 46 + selection[0] * 11, 5, 7, 1);
		this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 104, this.originY + 92, 0);
		// The text below the sheet is hidden when menuPages[1] equals 2.
		if (this.game.gameLogic.menuPages[1] != 2) {
			this.drawTextLines(0x5b3710, 0, this.originX + 12, this.originY + 112, 1);
		}
		this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
		this.drawAligned(this.frameImages[5], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
	}
	/**
	 * Draws the two-pane item view: a 4-by-4 grid of empty cell frames at an 18 px pitch, plus a
	 * scrollbar whose thumb moves down by one thumb height per gameLogic.padY.
	 */
	private void drawSkillGrid() 
	{
		
		this.fillRectColor(0x4b391f, this.originX + 5, this.originY + 22, 67, 83);
		this.fillRectColor(0xa3957a, this.originX + 75, this.originY + 22, 85, 83);
		this.drawLineColor(0xa3957a, this.originX + 5, this.originY + 107, this.originX + 159, this.originY + 107);
		// Cells start at (78, 27) and step 18 px, which matches where drawItemGrid places the item
		// icons one pixel inside.
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				this.game.painter.drawImage(this.graphics, this.tabImages[2], this.originX + 78 + col * 18, this.originY + 27 + row * 18, 0);
			}
		}
		this.game.painter.drawImage(this.graphics, this.tabImages[6], this.originX + 152, this.originY + 26, 0);
		// Thumb y = originY + 32 + thumbHeight * padY; e.g. a 10 px thumb at padY 3
		// sits at originY + 62.
		this.game.painter.drawImage(this.graphics, this.tabImages[7], this.originX + 152, this.originY + 32 + this.tabImages[7].getHeight() * game.gameLogic.padY,
				0);
	}

	/**
	 * Draws all 28 item icons in 7 rows of 4, shifted by scrollY, inside a 73-by-73 clip window,
	 * so only about four rows show and the rest are cut off. The clip is reset at the end.
	 */
	private void drawItemGrid() 
	{
		this.graphics.setClip(this.originX + 77, this.originY + 26, 73, 73);
		for (int row = 0; row < 7; ++row) {
			for (int col = 0; col < 4; ++col) {
				// The cell index is row * 4 + col, the same layout as items and itemImages; e.g.
				// row 2, col 1 gives index 9.
				if (this.game.gameLogic.items[col + (row << 2)].id != 0) {
					this.game.painter.drawImage(this.graphics, this.itemImages[col + (row << 2)], this.originX + 78 + col * 18, this.originY + 27 + row * 18 + game.gameLogic.padX, 
                            0);
				}
			}
		}
        this.graphics.setClip(0, 0, 240, 320);
	}
    /**
     * Draws one line of an item list at originY + yOffset. modeIndex 0 uses the 4-wide inventory
     * layout; any other value uses a 3-wide layout, e.g. col 1, row 2 gives index 9 or index 7.
     */
    private void drawItemSlot(int modeIndex, Item[] items, int col, int row, int yOffset) 
    {
        int index;
        // Both layouts index the same items array, so the caller must pass a col/row that fits the
        // chosen width.
        if (modeIndex == 0) 
        {
            index = col + (row << 2);
        } 
        else
        {
            index = col + row * 3;
        }
        if (items[index].id != 0) 
        {
            String itemName = items[index].name;
            // Only the inventory layout adds the equipped suffix and, for counts of 100 or more,
            // the quantity from values[1].
            if (modeIndex == 0) 
            {
                if (items[index].equipped == 1) 
                {
                    itemName = new StringBuffer().append(itemName).append("(装备)").toString();
                }
                if (items[index].id >= 100) 
                {
                    itemName = new StringBuffer().append(itemName).append("(").append(items[index].values[1]).append("个)").toString();
                }
            }
            // Items with id 100 or more get a fixed text color; others take the color chosen by
            // setStatusColor.
            if (items[index].id >= 100) 
            {
                this.graphics.setColor(0x5b3710);
            } 
            else 
            {
                this.setStatusColor(items, index);
            }
            if (items[index].level > 0) 
            {
                // Leveled items get a level badge frame of level - 1 and their name moves right to
                // x + 24 to make room; unleveled names start at x + 11.
                if (game.stateId == 15) 
                {
                    this.drawAligned(this.frameImages[14], 4, this.originX + 8, this.originY + yOffset + 1, 13, 11, items[index].level - 1);
                } 
                else 
                {
                    this.drawAligned(this.tabImages[9], 4, this.originX + 8, this.originY + yOffset + 1, 13, 11, items[index].level - 1);
                }                
                AlphaPainter.drawText(this.graphics, itemName, this.originX + 24, this.originY + yOffset, 0);
            } 
            else 
            {
                AlphaPainter.drawText(this.graphics, itemName, this.originX + 11, this.originY + yOffset, 0);
            }
        }
    }	
    /**
     * Draws the seven equipment slots. If the cursor item is equipped and menuPages[1] is not 0,
     * it frames the slot matching that item's slot value, then draws each worn item's icon.
     */
    private void drawEquipSlots(Item[] items, byte[] slotItems) 
    {
        // The cursor index uses the 4-wide inventory layout: cursorX + cursorY * 4.
        int index = game.gameLogic.gridX + (game.gameLogic.gridY << 2);        
        // Slot values map to fixed positions: 2 to (28,27), 5 to (47,27), 6 to (47,46), 0 to
        // (9,65), 3 to (28,46), 1 to (47,65) and 4 to (28,84).
        if (items[index].equipped == 1 && game.gameLogic.menuPages[1] != 0) 
        {
            if (items[index].type == 2) 
            {
                this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 28, this.originY + 27,
                        0);
            }            
            if (items[index].type == 5) 
            {
                this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 47, this.originY + 27,
                        0);
            }            
            if (items[index].type == 6) 
            {
                this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 47, this.originY + 46,
                        0);
            }            
            if (items[index].type == 0) 
            {
                this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 9, this.originY + 65,
                        0);
            }            
            if (items[index].type == 3) 
            {
                this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 28, this.originY + 46,
                        0);
            }            
            if (items[index].type == 1) 
            {
                this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 47, this.originY + 65,
                        0);
            }            
            if (items[index].type == 4) 
            {
                this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 28, this.originY + 84,
                        0);
            }
        }        
        // slotItems stores the item index plus one, with 0 meaning empty; e.g. slotItems[2] = 5
        // draws itemImages[4]. Each icon sits 1 px inside its frame position.
        if (slotItems[2] != 0) 
        {
            this.game.painter.drawImage(this.graphics, this.itemImages[slotItems[2] - 1], this.originX + 29, this.originY + 28,
                    0);
        }        
        if (slotItems[5] != 0) 
        {
            this.game.painter.drawImage(this.graphics, this.itemImages[slotItems[5] - 1], this.originX + 48, this.originY + 28,
                    0);
        }        
        if (slotItems[6] != 0) 
        {
            this.game.painter.drawImage(this.graphics, this.itemImages[slotItems[6] - 1], this.originX + 48, this.originY + 47,
                    0);
        }        
        if (slotItems[0] != 0) 
        {
            this.game.painter.drawImage(this.graphics, this.itemImages[slotItems[0] - 1], this.originX + 10, this.originY + 66,
                    0);
        }        
        if (slotItems[3] != 0) 
        {
            this.game.painter.drawImage(this.graphics, this.itemImages[slotItems[3] - 1], this.originX + 29, this.originY + 47,
                    0);
        }        
        if (slotItems[1] != 0) 
        {
            this.game.painter.drawImage(this.graphics, this.itemImages[slotItems[1] - 1], this.originX + 48, this.originY + 66,
                    0);
        }        
        if (slotItems[4] != 0) 
        {
            this.game.painter.drawImage(this.graphics, this.itemImages[slotItems[4] - 1], this.originX + 29, this.originY + 85,
                    0);
        }
    }
    /**
     * Draws the popup for the cursor item: icon, level badge, name, a description text, nonzero
     * stats with labels, fixed extra lines for some counts, and the browsing arrows. lineHeight
     * is used only as line spacing, with a row pitch of 1 + lineHeight.
     */
    private void drawItemDetail(Item[] items, int lineHeight) 
    {
        // 两行分别是 slot 为 0 与 slot 为 1~4 时的属性标签下标
        byte[][] statMapping = new byte[][] {{0, 2, 4, 7, 8}, {1, 3, 9, 5, 6}};
        // Uses the same 4-wide cursor index as drawEquipSlots.
        int index = game.gameLogic.gridX + (game.gameLogic.gridY << 2);        
        this.centerOn(this.tabImages[0]);
        this.game.painter.drawImage(this.graphics, this.tabImages[0], this.originX, this.originY, 0);
        this.game.painter.drawImage(this.graphics, this.tabImages[3], this.originX + 8, this.originY + 11, 0);
        this.game.painter.drawImage(this.graphics, this.itemImages[index], this.originX + 9, this.originY + 12, 0);        
        if (items[index].level > 0) 
        {
            this.drawAligned(this.tabImages[9], 4, this.originX + 8, this.originY + 31, 13, 11, items[index].level - 1);
        }        
        if (items[index].id >= 100) 
        {
            this.graphics.setColor(0x5b3710);
        } 
        else 
        {
            this.setStatusColor(items, index);
        }                
        AlphaPainter.drawText(this.graphics, items[index].name, this.originX + 32, this.originY + 5, 0);
        this.drawTextLines(0xe6e3d0, 0, this.originX + 32, this.originY + 25, 1);        
        this.drawLineColor(0xa3957a, this.originX + 4, this.originY + 50, this.originX + 128, this.originY + 50);
        this.graphics.setColor(0xe6e3d0);        
        // printedRows counts printed stat rows, so zero stats leave no gap; e.g. with a pitch of 13 the
        // rows fall at originY + 54, 67 and 80.
        int i = 0;
        int printedRows = 0;
        for (; i < 5; ++i) 
        {
            if (items[index].values[i] != 0) 
            {
                // Slot 0 takes its labels from row 0 of statMapping; stat 0 also adds
                // GameState.sumGrowth(stat, level) to show the leveled value.
                if (items[index].type == 0) 
                {
                    if (i == 0) 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[0][i]]).append(items[index].values[i] + GameState.sumGrowth(items[index].values[i], items[index].level)).toString(), this.originX + 10, this.originY + 54 + printedRows * (1 + lineHeight), 0);
                    } 
                    else 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[0][i]]).append(items[index].values[i]).toString(), this.originX + 10, this.originY + 54 + printedRows * (1 + lineHeight), 0);
                    }
                } 
                else 
                {
                    // Slots outside 1 to 4 print nothing but still advance printedRows, which leaves a
                    // blank row for each nonzero stat.
                    if (items[index].type <= 0 || items[index].type >= 5) 
                    {
                        ++printedRows;
                        continue;
                    }                    
                    // Slots 1 to 4 use row 1 labels, with the same growth bonus on stat 0.
                    if (i == 0) 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[1][i]]).append(items[index].values[i] + GameState.sumGrowth(items[index].values[i], items[index].level)).toString(), this.originX + 10, this.originY + 54 + printedRows * (1 + lineHeight), 0);
                    } 
                    else 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[1][i]]).append(items[index].values[i]).toString(), this.originX + 10, this.originY + 54 + printedRows * (1 + lineHeight), 0);
                    }
                }                
                ++printedRows;
            }
        } 
        // These counts get two fixed extra lines of centered text at x 120.
        if (items[index].id == 159 || items[index].id == 160 ||
            items[index].id == 151) 
        {
            AlphaPainter.drawText(this.graphics, "服务器任务", 120, this.originY + 80, 1);
            AlphaPainter.drawText(this.graphics, "关键物品", 120, this.originY + 100, 1);
        } 
        else if (items[index].id == 7 || items[index].id == 15 || items[index].id == 23) 
        {
            AlphaPainter.drawText(this.graphics, "攻击龙时", 120, this.originY + 103, 1);
            AlphaPainter.drawText(this.graphics, "攻击力上升", 120, this.originY + 120, 1);
        }        
        // The arrows are hidden in menu modes 1, 2 and 5; the frameImages[6] button below always
        // shows, using cursors[0] as its frame.
        if (game.gameLogic.nextScene != 1 && game.gameLogic.nextScene != 2 && game.gameLogic.nextScene != 5) 
        {
            this.drawAligned(this.frameImages[4], 4, this.originX + 38, this.originY + 142 + 25, 5, 7, 0);
            this.drawAligned(this.frameImages[4], 4, this.originX + 90, this.originY + 142 + 25, 5, 7, 1);
        }
        this.drawAligned(this.frameImages[6], 4, this.originX + 50, this.originY + 140 + 25, 30, 10,
                game.gameLogic.cursors[0]);
    }
    /**
     * Lists the plain defense row plus five defense types in rows 19 px apart. A type is unlocked
     * once level reaches (i + 1) * 8, and a locked row is drawn in red with its required level.
     */
    private void drawDefensePanel() 
    {
        this.game.painter.drawImage(this.graphics, this.gaugeImages[12], this.originX + 14, this.originY + 27,
                0);
        AlphaPainter.drawText(this.graphics, "防守", this.originX + 37, this.originY + 28, 0);        
        int i = 0;
        while (i < 5) 
        {
            this.drawAligned(this.gaugeImages[10], 4, this.originX + 14, this.originY + 46 + i * 19, 16, 16, i);
            // Shift binds after addition, so this reads level >= (i + 1) << 3: thresholds of 8,
            // 16, 24, 32 and 40; e.g. level 20 unlocks the first two types.
            if (game.gameLogic.level >= i + 1 << 3) 
            {
                this.graphics.setColor(0x5b3710);
            } 
            else 
            {
                this.graphics.setColor(0xff0000);
                // The label shows the same threshold, e.g. "Lv.24" for i = 2.
                AlphaPainter.drawText(this.graphics, new StringBuffer().append("Lv.").append(i + 1 << 3).toString(), this.originX + 125, this.originY + 47 + i * 19, 0);
            }
            AlphaPainter.drawText(this.graphics, game.gameLogic.lines[i], this.originX + 37, this.originY + 47 + i * 19, 0);            
            ++i;
        }
        this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[5], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
    }	
	/**
	 * Shows the defense list with a detail box. selected 0 is the plain defense with fixed text; 1
	 * to 5 show lines[selected - 1] and its text.
	 */
	private void drawDefenseDetail(int selected) {
		// The highlight box follows cursors[0] in 19 px steps, the same pitch as the icon rows.
		this.drawRoundBox(0, 0xa3957a, this.originX + 9, this.originY + 25 + game.gameLogic.cursors[0] * 19, 37, 20, 5);
		this.drawRoundBox(0, 0xa3957a, this.originX + 40, this.originY + 25, 120, 115, 5);
		this.game.painter.drawImage(this.graphics, this.gaugeImages[12], this.originX + 14, this.originY + 27, 0);
		int i = 0;
		while (i < 5) {
			this.drawAligned(this.gaugeImages[10], 4, this.originX + 14, this.originY + 46 + i * 19, 16, 16, i);
			++i;
		}
		// The confirm button (frame 3) is drawn only when level >= selected * 8, so selected 0
		// always shows it; a locked choice turns the text red and gets no button.
		if (game.gameLogic.level >= selected << 3) {
			this.graphics.setColor(0x5b3710);
			this.drawAligned(this.frameImages[5], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
		}
		else {
			this.graphics.setColor(0xff0000);
		}
		// selected must not exceed 5, because lines is indexed at selected - 1.
		if (selected > 0) {
			AlphaPainter.drawText(this.graphics, game.gameLogic.lines[selected - 1], this.originX + 51, this.originY + 32, 0);
			this.drawTextLines(0x4b391f, 1, this.originX + 51, this.originY + 54, 1);
		}
		else {
			AlphaPainter.drawText(this.graphics, "防守", this.originX + 51, this.originY + 32, 0);
			AlphaPainter.drawText(this.graphics, "防御前方敌", this.originX + 51, this.originY + 54, 0);
			AlphaPainter.drawText(this.graphics, "人的攻击", this.originX + 51,this.originY + 54 +  game.gameLogic.fontHeight + 2, 0);
		}

		this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
	}
    /**
     * Shows the popup for the current defense (cursors[0], where 0 means plain and n means type
     * n - 1) above three hotkey slots spaced 32 px apart, with the slot at index highlighted.
     */
    private void drawWeaponDetail(int index) 
    {
        this.centerOn(this.tabImages[0]);
        this.game.painter.drawImage(this.graphics, this.tabImages[0], this.originX, this.originY, 0);
        this.game.painter.drawImage(this.graphics, this.tabImages[1], this.originX + 8, this.originY + 11,
                0);        
        // A positive cursors[0] selects icon frame and text line cursors[0] - 1; 0 falls
        // back to the plain icon and fixed text.
        if (game.gameLogic.cursors[0] > 0) 
        {
            this.drawAligned(this.gaugeImages[10], 4, this.originX + 9, this.originY + 12, 16, 16,
                    game.gameLogic.cursors[0] - 1);
            this.graphics.setColor(0x4b391f);
            AlphaPainter.drawText(this.graphics, game.gameLogic.lines[game.gameLogic.cursors[0] - 1], this.originX + 32, this.originY + 13, 0);
        } 
        else 
        {
            this.game.painter.drawImage(this.graphics, this.gaugeImages[12], this.originX + 9, this.originY + 12,
                    0);
            this.graphics.setColor(0x4b391f);
            AlphaPainter.drawText(this.graphics, "防守", this.originX + 32, this.originY + 13, 0);
        }
        this.drawTextLines(0xe6e3d0, 1, this.originX + 10, this.originY + 55, 1);
        this.drawAligned(this.frameImages[6], 4, this.originX + 50, this.originY + 140 + 25, 30, 10, 3);
        this.drawAligned(this.frameImages[4], 4, this.originX + 14, this.originY + 108 + 25, 5, 7, 0);
        this.drawAligned(this.frameImages[4], 4, this.originX + 113, this.originY + 108 + 25, 5, 7, 1);
        this.game.painter.drawImage(this.graphics, this.tabImages[1], this.originX + 25, this.originY + 102,
                0);
        this.game.painter.drawImage(this.graphics, this.tabImages[1], this.originX + 57, this.originY + 102,
                0);
        this.game.painter.drawImage(this.graphics, this.tabImages[1], this.originX + 89, this.originY + 102,
                0);
        // The slots come from slotCards[3..5] and use the same 15-or-mod-5 icon rule as the status
        // bar, at x 26, 58 and 90.
        int i = 0;
        while (i < 3) 
        {
            // The key labels "3", "9" and "#" drawn below match these slot positions left to
            // right.
            if (game.gameLogic.slotCards[i + 3] == 15) 
            {
                this.game.painter.drawImage(this.graphics, this.gaugeImages[12], this.originX + 26 + (i << 5),
                        this.originY + 103, 0);
            } 
            else 
            {
                this.drawAligned(this.gaugeImages[10], 4, this.originX + 26 + (i << 5), this.originY + 103, 16, 16, game.gameLogic.slotCards[i + 3] % 5);
            }            
            ++i;
        }
        this.graphics.setColor(0xe6e3d0);
        AlphaPainter.drawText(this.graphics, "3", this.originX + 31, this.originY + 122, 0);
        AlphaPainter.drawText(this.graphics, "9", this.originX + 63, this.originY + 122, 0);
        AlphaPainter.drawText(this.graphics, "#", this.originX + 95, this.originY + 122, 0);        
        // Highlight x = 25 + index * 32, 1 px left of the slot icon, so index must range from 0 to
        // 2.
        this.game.painter.drawImage(this.graphics, this.tabImages[2], this.originX + 25 + (index << 5), this.originY + 102,
                0);
        this.graphics.setColor(0xa3957a);
        this.graphics.drawLine(this.originX + 4, this.originY + 52, this.originX + 128, this.originY + 52);
    }

    /*
     * Draws a 240-pixel-wide game's quest, status-frame and shop/inventory panels onto a shared
     * Graphics, reading all live state from game.gameLogic and drawing images through game.painter and
     * text through AlphaPainter. loadShopImages fills the image arrays and gives each of the 21 slots
     * its type, and releaseShopImages drops them again, so drawing is only meaningful between those two
     * calls. Every panel is laid out relative to originX/originY: drawFrame sets them directly, and
     * the other backgrounds draw at them after centerOn, so helpers such as drawBagItems use whatever
     * origin the last background call left. drawPanel chooses the shop view from menuPages[0] and
     * layers detail popups over the grids.
     */

    private void drawQuestPanel() {
        // Main quest
        this.drawAligned(this.tabImages[1], 4, this.originX + 14, this.originY + 43, 16, 16, 0);
        this.drawAligned(this.tabImages[1], 4, this.originX + 14, this.originY + 105, 16, 16, 1);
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
        if (this.game.gameLogic.sideQuest == 0 || this.game.gameLogic.sideQuestState == 2 || this.game.gameLogic.sideQuestState == 3) {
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
        this.drawAligned(this.tabImages[1], 4, this.originX + 14, this.originY + 43, 16, 16, 0);
        this.drawAligned(this.tabImages[1], 4, this.originX + 14, this.originY + 105, 16, 16, 1);
        this.drawRoundBox(0, 0xA3957A, this.originX + 37, this.originY + 24, 119, 116, 5);
        this.graphics.setColor(0xFFFF00);
        AlphaPainter.drawText(this.graphics, this.game.gameLogic.questTitles[questIndex], this.originX + 96, this.originY + 30, 1);
        // The text table follows questIndex: 0 for the main quest, 1 for the side quest.
        if (questIndex == 0) {
            this.drawTextLines(0x4B391F, 0, this.originX + 49, this.originY + 50, 2);
        } else {
            this.drawTextLines(0x4B391F, 1, this.originX + 49, this.originY + 50, 2);
        }
        this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[5], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
    }

    private void drawItemList(int questIndex) {
        this.centerOn(this.tabImages[0]);
        this.game.painter.drawImage(this.graphics, this.tabImages[0], this.originX, this.originY, 0);
        // Here x is the absolute 120, half of the 240-pixel width, and does not use originX. The
        // title below is placed the same way.
        this.drawAligned(this.frameImages[5], 1, 120, this.originY + 141 + 25, 36, 10, 2);
        this.graphics.setColor(0xFFFF00);
        AlphaPainter.drawText(this.graphics, this.game.gameLogic.questTitles[questIndex], 120, this.originY + 15, 1);
        int index;
        if (questIndex == 0) {
            // Both tables are indexed by stage - 1. objectiveCounts gives how many objectives to list
            // (1 to 3), and objectiveTargets gives each objective's target count. For example, stage 2
            // lists two rows, 40 pixels apart, with targets 20 and 5.
            int[] objectiveCounts = { 1, 2, 1, 2, 1, 2, 2, 2, 2, 1, 1, 2, 1, 1, 1, 2, 1, 2, 3, 1, 1 };
            int[][] objectiveTargets = { { 5, 0, 0 }, { 20, 5, 0 }, { 10, 0, 0 }, { 20, 15, 0 }, { 1, 0, 0 },
                    { 5, 25, 0 }, { 30, 30, 0 }, { 35, 35, 0 }, { 10, 10, 0 }, { 10, 0, 0 }, { 1, 0, 0 },
                    { 15, 10, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 30, 30, 0 }, { 40, 0, 0 },
                    { 30, 30, 0 }, { 30, 30, 30 }, { 1, 0, 0 }, { 1, 0, 0 } };
            this.graphics.setColor(0xEEE6C9);
            for (index = 0; index < objectiveCounts[this.game.gameLogic.stage - 1]; ++index) {
                AlphaPainter.drawText(this.graphics, this.game.gameLogic.subQuestTitles[index], this.originX + 15, this.originY + 37 + index * 40, 4);
                // Draws "progress / target", where progress comes from stageProgress at the same row
                // index. The leading "" append turns the int into text.
                AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.stageProgress[index]).append(" / ").append(objectiveTargets[this.game.gameLogic.stage - 1][index]).toString(), this.originX + 120, this.originY + 57 + index * 40, 8);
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
        this.drawTextLines(0xFFFFFF, 0, this.originX + 10, this.originY + 9, 2);
        // The selector moves 35 pixels per cursors[0] step. At 0 it lands at x + 126 and at 1
        // at x + 161, each 10 pixels left of the buttons at x + 136 and x + 171.
        this.game.painter.drawImage(this.graphics, this.frameImages[2], this.originX + 126 + this.game.gameLogic.cursors[0] * 35, this.originY + 56, 0);
        // When selected is 4, the left button uses variant 2 instead of 0.
        if (this.game.gameLogic.selected != 4) {
            this.drawAligned(this.frameImages[3], 4, this.originX + 136, this.originY + 56, 18, 10, 0);
        } else {
            this.drawAligned(this.frameImages[3], 4, this.originX + 136, this.originY + 56, 18, 10, 2);
        }
        this.drawAligned(this.frameImages[3], 4, this.originX + 171, this.originY + 56, 18, 10, 1);
        this.drawAligned(this.frameImages[4], 4, this.originX + 119, this.originY + 58, 5, 7, 0);
        this.drawAligned(this.frameImages[4], 4, this.originX + 199, this.originY + 58, 5, 7, 1);
    }

    public final void loadShopImages(Item[] items) {
        // Each row is a 21-entry slot-type list, chosen later by selected - 1. Row 0 is rebuilt
        // from weaponSlot, and row 1 may be patched depending on mode and stage.
        byte[][] slotMap = new byte[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 31, 32, 33, 37, 38, 39, 43, 44, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 100, 101, 0, 102, 103, 0, 104, 105, 106, 107, 108, 109, 110, 120, 121, 0, 0, 0, 0, 0, 0 } };
        byte[][] weaponSlot = new byte[][] { { 1, 2, 3, 4, 5 }, { 9, 10, 11, 12, 13 }, { 17, 18, 19, 20, 21 } };
        int copyCount;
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
            copyCount = 9;
            if (this.game.gameLogic.mode == 0) {
                copyCount = 12;
            }
            for (int index = 0; index < copyCount; ++index) {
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
            // selected must be 1 to 3 to select a slotMap row. Every one of the 21 slots is
            // assigned, including the zero entries.
            this.game.gameLogic.setShopItem(index, slotMap[this.game.gameLogic.selected - 1][index]);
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
                    this.shopItemImages[index] = Image.createImage(new StringBuffer().append("/image/item_").append(this.game.gameLogic.shopItems[index].id).append(".png").toString());
                }
            }
        } catch (IOException e) {
        }
    }

    public final void releaseShopImages() {
        int i;
        // Clearing the references lets the images be garbage collected.
        for (i = 0; i < 20; ++i) {
            this.frameImages[i] = null;
        }
        for (i = 0; i < 21; ++i) {
            this.shopItemImages[i] = null;
        }
        for (i = 0; i < 28; ++i) {
            this.itemImages[i] = null;
        }
        // This also nulls the shopItems entries themselves. Any draw that reads shopItems[i].id,
        // such as drawBagItems, must wait until they are repopulated.
        for (i = 0; i < 21; ++i) {
            this.game.gameLogic.shopItems[i] = null;
        }
    }

    private void drawPanel() {
        // menuPages[0] selects the view. 0 is the overview, 1 and 3 use drawSellPanel, and 2, 4
        // and 5 use drawBuyPanel. Views 3 to 5 add a popup on top, so the popup is drawn last.
        switch (this.game.gameLogic.menuPages[0]) {
        case 0:
            this.drawField();
            this.drawShopBackground();
            // cursors[0] decides which tab half is highlighted: 0 gives the left half at
            // originX, and any other value gives the right half, 83 pixels further right.
            if (this.game.gameLogic.cursors[0] == 0) {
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
            int index = this.game.gameLogic.shopGridX + this.game.gameLogic.shopGridY * 3;
            this.drawItemDetail(this.game.gameLogic.shopItems, index, this.shopItemImages, this.game.gameLogic.fontHeight);
            // The total is price times tradeCount and turns red when it exceeds money. For
            // example, price 40 with tradeCount 3 gives 120, which is red when money is 100.
            if (this.game.gameLogic.shopItems[index].price * this.game.gameLogic.tradeCount > this.game.gameLogic.money) {
                this.graphics.setColor(0xFF0000);
            } else {
                this.graphics.setColor(0xE6E3D0);
            }
            AlphaPainter.drawText(this.graphics, new StringBuffer().append("$: ").append(this.game.gameLogic.shopItems[index].price * this.game.gameLogic.tradeCount).toString(), this.originX + 10, this.originY + 70, 0);
            this.drawTextLines(0xE6E3D0, 1, this.originX + 10, this.originY + 92, 2);
            // Kinds 7 and above get quantity arrows. The count is shown only while gridMode is at
            // least tradeCount.
            if (this.game.gameLogic.shopItems[index].type >= 7) {
                this.drawAligned(this.frameImages[16], 4, this.originX + 16, this.originY + 142, 5, 7, 0);
                this.drawAligned(this.frameImages[16], 4, this.originX + 42, this.originY + 142, 5, 7, 1);
                this.graphics.setColor(5977872);
                if (this.game.gameLogic.gridMode >= this.game.gameLogic.tradeCount) {
                    AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.tradeCount).toString(), this.originX + 32, this.originY + 137, 1);
                }
            }
            this.drawAligned(this.frameImages[17], 4, this.originX + 88, this.originY + 141, 36, 10, 3);
            break;
        case 4:
            this.drawBuyPanel();
            // The items grid is 4 columns wide (28 slots), so the index is x + y * 4; the shift by
            // 2 is the multiply by 4.
            index = this.game.gameLogic.gridX + (this.game.gameLogic.gridY << 2);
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
        // Each scroll marker moves down by its own image height per step of shopPadY or
        // padY.
        this.game.painter.drawImage(this.graphics, this.frameImages[12], this.originX + 63, this.originY + 32 + this.frameImages[12].getHeight() * this.game.gameLogic.shopPadY, 0);

        for (int row = 0; row < 4; ++row) {
            for (col = 0; col < 4; ++col) {
                this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 78 + col * 18, this.originY + 27 + row * 18, 0);
            }
        }

        this.game.painter.drawImage(this.graphics, this.frameImages[11], this.originX + 152, this.originY + 26, 0);
        this.game.painter.drawImage(this.graphics, this.frameImages[12], this.originX + 152, this.originY + 32 + this.frameImages[12].getHeight() * this.game.gameLogic.padY, 0);
        this.game.painter.drawImage(this.graphics, this.frameImages[15], this.originX + 97, this.originY + 107, 0);
        this.graphics.setColor(5977872);
        // money is printed beside frameImages[15]. The price checks in the sell views compare
        // against this same value.
        AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.money).toString(), this.originX + 135, this.originY + 105, 1);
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
                    this.game.painter.drawImage(this.graphics, this.shopItemImages[col + row * 3], this.originX + 8 + col * 18, this.originY + 27 + row * 18 + this.game.gameLogic.shopPadX, 0);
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
        this.game.painter.drawImage(this.graphics, this.frameImages[8], this.originX + 7 + this.game.gameLogic.shopGridW * 18, this.originY + 26 + this.game.gameLogic.shopGridH * 18, 0);
        this.drawBagItems();
        this.drawItemGrid();
        this.drawItemSlot(1, this.game.gameLogic.shopItems, this.game.gameLogic.shopGridX, this.game.gameLogic.shopGridY, 124);
        this.drawAligned(this.frameImages[17], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[17], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
        int index = this.game.gameLogic.shopGridX + this.game.gameLogic.shopGridY * 3;
        if (this.game.gameLogic.shopItems[index].id != 0) {
            // Red marks a price above money. Otherwise no color is set here, so the text keeps the
            // current color.
            if (this.game.gameLogic.shopItems[index].price > this.game.gameLogic.money) {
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
        this.game.painter.drawImage(this.graphics, this.frameImages[8], this.originX + 77 + this.game.gameLogic.gridW * 18, this.originY + 26 + this.game.gameLogic.gridH * 18, 0);
        this.drawBagItems();
        this.drawItemGrid();
        this.drawItemSlot(0, this.game.gameLogic.items, this.game.gameLogic.gridX, this.game.gameLogic.gridY, 124);
        this.drawAligned(this.frameImages[17], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
        this.drawAligned(this.frameImages[17], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
        int index = this.game.gameLogic.gridX + (this.game.gameLogic.gridY << 2);
        if (this.game.gameLogic.items[index].id != 0) {
            // Resale value: 15 percent, plus 2 for each extra bonus stat
            int percent = 15;
            // Only kinds below 7 earn the bonus. Each positive entry in values[1..4] adds 2, and
            // values[0] is never counted.
            if (this.game.gameLogic.items[index].type < 7) {
                for (int bonus = 0; bonus < 4; ++bonus) {
                    if (this.game.gameLogic.items[index].values[bonus + 1] > 0) {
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
        int index = this.game.gameLogic.gridX + (this.game.gameLogic.gridY << 2);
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
        AlphaPainter.drawText(this.graphics, this.game.gameLogic.items[index].name, this.originX + 32, this.originY + 8, 0);
        this.drawTextLines(0xE6E3D0, 0, this.originX + 33, this.originY + 22, 1);
        int percent = 15;
        if (this.game.gameLogic.items[index].type < 7) {
            for (int bonus = 0; bonus < 4; ++bonus) {
                if (this.game.gameLogic.items[index].values[bonus + 1] > 0) {
                    percent += 2;
                }
            }
        }
        // Per-unit value is truncated before being multiplied by tradeCount. With price 200, 19
        // percent and tradeCount 3, that gives 38 * 3 = 114.
        AlphaPainter.drawText(this.graphics, new StringBuffer().append("$: ").append(this.game.gameLogic.items[index].price * percent / 100 * this.game.gameLogic.tradeCount).toString(), this.originX + 10, this.originY + 65, 0);
        this.drawTextLines(0xE6E3D0, 1, this.originX + 10, this.originY + 92, 2);
        if (this.game.gameLogic.items[index].type >= 7) {
            this.drawAligned(this.frameImages[16], 4, this.originX + 16, this.originY + 142, 5, 7, 0);
            this.drawAligned(this.frameImages[16], 4, this.originX + 42, this.originY + 142, 5, 7, 1);
            this.graphics.setColor(5977872);
            // The quantity appears only while tradeCount does not exceed values[1].
            if (this.game.gameLogic.tradeCount <= this.game.gameLogic.items[index].values[1]) {
                AlphaPainter.drawText(this.graphics, new StringBuffer().append("").append(this.game.gameLogic.tradeCount).toString(), this.originX + 32, this.originY + 139, 1);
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
        AlphaPainter.drawText(this.graphics, items[slot].name, this.originX + 32, this.originY + 5, 0);
        this.drawTextLines(0xE6E3D0, 0, this.originX + 33, this.originY + 25, 1);
        this.drawLineColor(0xA3957A, this.originX + 4, this.originY + 50, this.originX + 128, this.originY + 50);
        this.graphics.setColor(0xE6E3D0);
        int row;
        // Kinds 7 and above list no stats. Kinds 5 and 6 still advance row for each non-zero bonus
        // but draw no text.
        if (items[slot].type < 7) {
            row = 0;
            for (int col = 0; col < 5; ++col) {
                // Zero bonuses are skipped so lines pack together. Each drawn line moves down
                // lineHeight + 1; with lineHeight 12, the third drawn stat lands at y + 80.
                if (items[slot].values[col] != 0) {
                    if (items[slot].type == 0) {
                        if (col == 0) {
                            // Only bonus 0 grows with item level: it is shown as values[0] plus
                            // GameState.sumGrowth(values[0], level). The other bonuses print as
                            // stored.
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[0][col]]).append(items[slot].values[col] + GameState.sumGrowth(items[slot].values[col], items[slot].level)).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
                        } else {
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[0][col]]).append(items[slot].values[col]).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
                        }
                    } else if (items[slot].type > 0 && items[slot].type < 5) {
                        if (col == 0) {
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[1][col]]).append(items[slot].values[col] + GameState.sumGrowth(items[slot].values[col], items[slot].level)).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
                        } else {
                            AlphaPainter.drawText(this.graphics, new StringBuffer().append(this.game.statLabels[statColumns[1][col]]).append(items[slot].values[col]).toString(), this.originX + 10, this.originY + 54 + row * (lineHeight + 1), 0);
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

    /*
     * Draws the game's menu, dialogue, map, trade and status panels with MIDP `Graphics`, using images
     * loaded from `/image/` into shared arrays. Each panel first fixes `originX`/`originY`, usually by
     * centring its backdrop image with `centerOn`, then places everything else at fixed offsets from
     * that origin. The meaning of each `frameImages` slot depends on which screen loaded it, so a draw
     * method must run only after the matching image series is in place. Selection and page state are
     * read from `game.gameLogic` (`cursors`, `menuPages`, `lines`), and a few methods write flags
     * back to it.
     */
	
	/**
	 * Order matters: slots 0..11 are cleared before reloading so nothing from a previous screen
	 * survives, then 21 shop item ids are written, then item icons are loaded.
	 */
	public final void loadCraftImages()
	{
		byte[] productIds = { 111,112,113,114,115,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		for (int i = 0; i < 12; i++)
		{
			this.frameImages[i] = null;
		}
		// `loadImageSeries` numbers files from the last argument, so slots 6..9 get
		// `inven_1`..`inven_4`, and the two `statusMenu_` calls pick files 0 and 2.
		loadImageSeries(this.frameImages, 0, 2, "box_", 1);
		loadImageSeries(this.frameImages, 2, 3, "box_", 4);
		loadImageSeries(this.frameImages, 3, 4, "statusMenu_", 0);
		loadImageSeries(this.frameImages, 4, 5, "statusMenu_", 2);
		loadImageSeries(this.frameImages, 5, 6, "trade_", 0);
		loadImageSeries(this.frameImages, 6, 10, "inven_", 1);
		loadImageSeries(this.frameImages, 10, 11, "tap_", 0);
		loadImageSeries(this.frameImages, 11, 12, "info_", 0);

		for (int i = 0; i < 21; i++)
		{
			this.game.gameLogic.setShopItem(i, productIds[i]);
		}

		try
		{
			// Only the first five shop items get icons, and an item with id 0 keeps whatever its
			// slot held; the first missing file ends the loop, leaving later icons unloaded.
			for (int i = 0; i < 5; i++)
			{
				if (this.game.gameLogic.shopItems[i].id != 0)
				{
					this.shopItemImages[i] = Image.createImage(new StringBuffer().append("/image/item_").append(this.game.gameLogic.shopItems[i].id).append(".png").toString());
				}
			}
		}
		catch (IOException e)
		{

		}
	}

	/**
	 * Drops this renderer's references to all frame and item images and clears the 21 shop item
	 * entries, so later draws of these panels need a reload first.
	 */
	public final void releaseCraftImages()
	{
		for (int i = 0; i < 20; i++)
		{
			this.frameImages[i] = null;
		}
		for (int i = 0; i < 21; i++)
		{
			this.shopItemImages[i] = null;
		}
		for (int i = 0; i < 21; i++)
		{
			this.game.gameLogic.shopItems[i] = null;
		}
	}

	/**
	 * `menuPages[0]` selects the layer: 0 draws the field under the main list; 1 draws the list
	 * with a centred detail card on top for the selected row `cursors[0]`. Any other value
	 * draws nothing.
	 */
	private void drawCraftPanel()
	{
		switch (this.game.gameLogic.menuPages[0])
		{
			case 0:
				drawField();
				drawCraftList();
				break;
			case 1:
			{
				drawCraftList();
				centerOn(this.frameImages[1]);
				this.game.painter.drawImage(this.graphics, this.frameImages[1], this.originX, this.originY, 0);
				this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 8, this.originY + 11, 0);
				// The selected index is used directly as a slot in `shopItemImages` and
				// `shopItems`, so it must lie in 0..4 for the icon and name to match the list.
				this.game.painter.drawImage(this.graphics, this.shopItemImages[this.game.gameLogic.cursors[0]], this.originX + 9, this.originY + 12, 0);
				this.graphics.setColor(5977872);
				AlphaPainter.drawText(this.graphics, this.game.gameLogic.shopItems[this.game.gameLogic.cursors[0]].name, this.originX + 32, this.originY + 8, 0);
				this.drawTextLines(15131600, 0, this.originX + 33, this.originY + 30, 1);
				this.graphics.setColor(10720634);
				this.graphics.drawLine(this.originX + 4, this.originY + 52, this.originX + 128, this.originY + 52);
				this.graphics.setColor(15131600);
				this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 8, this.originY + 61, 0);
				this.game.painter.drawImage(this.graphics, this.shopItemImages[5], this.originX + 9, this.originY + 62, 0);
				AlphaPainter.drawText(this.graphics, "远古符文", this.originX + 35, this.originY + 63, 0);
				this.game.painter.drawImage(this.graphics, this.frameImages[9], this.originX + 15, this.originY + 85, 0);
				this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 8, this.originY + 96, 0);
				this.game.painter.drawImage(this.graphics, this.shopItemImages[6], this.originX + 9, this.originY + 97, 0);
				// Picks the fragment label for the selected row; an index outside 0..4 leaves that
				// line blank.
				switch (this.game.gameLogic.cursors[0])
				{
					case 0:
						AlphaPainter.drawText(this.graphics, "凯塞碎片", this.originX + 35, this.originY + 98, 0);
						break;
					case 1:
						AlphaPainter.drawText(this.graphics, "米歇尔碎片", this.originX + 35, this.originY + 98, 0);
						break;
					case 2:
						AlphaPainter.drawText(this.graphics, "皮雷碎片", this.originX + 35, this.originY + 98, 0);
						break;
					case 3:
						AlphaPainter.drawText(this.graphics, "纳尔塞碎片", this.originX + 35, this.originY + 98, 0);
						break;
					case 4:
						AlphaPainter.drawText(this.graphics, "斯特尔碎片", this.originX + 35, this.originY + 98, 0);
				}
				AlphaPainter.drawText(this.graphics, "组合", 120, this.originY + 121, 1);
				this.drawAligned(this.frameImages[11], 4, this.originX + 88, this.originY + 141, 36, 10, 3);
				break;
			}
		}
	}

	/**
	 * Rows are 22 pixels apart starting at `originY + 28`. The highlight bar is painted before the
	 * icon squares and names so it stays behind them, and the selected row's name uses the
	 * highlight colour instead of the normal one.
	 */
	private void drawCraftList()
	{
		centerOn(this.frameImages[0]);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[3], 4, this.originX, this.originY, 167, 16, 1);
		fillRectColor(6758927, this.originX + 10, this.originY + 2, 140, 12);
		this.graphics.setColor(6758927);
		this.graphics.drawLine(this.originX + 5, this.originY + 20, this.originX + 160, this.originY + 20);
		this.graphics.drawLine(this.originX + 5, this.originY + 144, this.originX + 142, this.originY + 144);

		drawAligned(this.frameImages[4], 4, this.originX + 41, this.originY, 82, 16, 1);
		drawAligned(this.frameImages[5], 4, this.originX + 67, this.originY + 5, 43, 10, 2);

		this.graphics.setColor(10720634);
		this.graphics.fillRoundRect(this.originX + 11, this.originY + 25, 143, 114, 3, 3);
		this.graphics.setColor(4929823);
		// Example: with selection 2 the bar's top is `originY + 28 + 44`, lining up with the third
		// row.
		this.graphics.fillRoundRect(this.originX + 38, this.originY + 28 + this.game.gameLogic.cursors[0] * 22, 104, 20, 3, 3);
		for (int i = 0; i < 5; i++)
		{
			this.graphics.fillRoundRect(this.originX + 19, this.originY + 28 + i * 22, 25, 20, 3, 3);
		}
		for (int i = 0; i < 5; i++)
		{
			this.game.painter.drawImage(this.graphics, this.shopItemImages[i], this.originX + 24, this.originY + 30 + i * 22, 0);

			if (i == this.game.gameLogic.cursors[0])
			{
				this.graphics.setColor(16776960);
			}
			else
			{
				this.graphics.setColor(4929823);
			}
			AlphaPainter.drawText(this.graphics, this.game.gameLogic.shopItems[i].name, this.originX + 54, this.originY + 29 + i * 22, 0);
		}

		drawAligned(this.frameImages[11], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
		drawAligned(this.frameImages[11], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
	}

	/**
	 * `originX` is centred horizontally while `originY` is fixed at 229, pinning the box near the
	 * bottom. Up to three lines from `firstIndex` are drawn, each `fontHeight + 4` apart; the last
	 * entry of `lines` is never shown.
	 */
	private void drawDialogue(byte selected, int firstIndex)
	{
		this.originX = (240 - this.frameImages[0].getWidth()) / 2;
		this.originY = 229;

		// Selection 0 places `frameImages[1]` on the left above the box; otherwise
		// `frameImages[2]` goes on the right, except in stages 23, 29 and 37, where it is left
		// out.
		if (selected == 0)
		{
			this.game.painter.drawImage(this.graphics, this.frameImages[1], this.originX + 11, this.originY - 60, 0);
		}
		else if ((this.game.gameLogic.stage != 23) && (this.game.gameLogic.stage != 29) && (this.game.gameLogic.stage != 37))
		{
			this.game.painter.drawImage(this.graphics, this.frameImages[2], this.originX + 153, this.originY - 60, 0);
		}

		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		this.graphics.setColor(16777215);

		for (int row = 0; row < 3; row++)
		{
			if (firstIndex + row < this.game.gameLogic.lines.length - 1)
			{
				AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[(firstIndex + row)], this.originX + 10, this.originY + 7 + row * (this.game.gameLogic.fontHeight + 4), 0);
			}

			// The last shown line has been reached
			if (firstIndex + row == this.game.gameLogic.lines.length - 2)
			{
				this.game.gameLogic.pageShown = true;
			}
		}

		// Cleared every call, so the caller's redraw request is consumed once this page has been
		// painted.
		this.game.gameLogic.interactionDone = false;
	}

	/**
	 * Like `drawCraftList`, but without icons: each of the five rows shows its `lines` text only
	 * when its linked stage is cleared, and `?` otherwise.
	 */
	private void drawWarpList()
	{
		centerOn(this.frameImages[0]);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX, this.originY, 167, 16, 1);

		fillRectColor(6758927, this.originX + 10, this.originY + 2, 140, 12);
		this.graphics.setColor(6758927);
		this.graphics.drawLine(this.originX + 5, this.originY + 20, this.originX + 160, this.originY + 20);
		this.graphics.drawLine(this.originX + 5, this.originY + 144, this.originX + 142, this.originY + 144);
		drawAligned(this.frameImages[2], 4, this.originX + 41, this.originY, 82, 16, 1);

		drawAligned(this.frameImages[3], 4, this.originX + 62, this.originY + 5, 43, 10, 3);

		this.graphics.setColor(10720634);
		this.graphics.fillRoundRect(this.originX + 11, this.originY + 25, 143, 114, 3, 3);

		this.graphics.setColor(4929823);
		this.graphics.fillRoundRect(this.originX + 18, this.originY + 28 + this.game.gameLogic.cursors[0] * 22, 129, 20, 3, 3);

		for (int i = 0; i < 5; i++)
		{
			if (i == this.game.gameLogic.cursors[0])
			{
				this.graphics.setColor(16776960);
			}
			else
			{
				this.graphics.setColor(4929823);
			}

			// Row i is checked against `clearedStages[clearIds[i]]`; for example, row 4 depends on
			// stage 25.
			byte[] clearIds = {3, 5, 7, 9, 25};
			if (this.game.gameLogic.clearedStages[clearIds[i]] == 1)
			{
				AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[i], 120, this.originY + 31 + i * 22, 1);
			}
			else
			{
				AlphaPainter.drawText(this.graphics, "?", 120, this.originY + 31 + i * 22, 1);
			}
		}

		drawAligned(this.frameImages[4], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
		drawAligned(this.frameImages[4], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
	}

	/**
	 * Fixed 140x168 panel at (50, 76): a title strip, a progress gauge with its number, and below
	 * them either a minimap or a notice when the current stage has no map view.
	 */
	public final void drawMapPanel()
	{
		this.originX = 50;
		this.originY = 76;

		fillRectColor(14273960, this.originX, this.originY, 140, 168);
		this.graphics.setColor(5977872);
		this.graphics.drawRect(this.originX, this.originY, 139, 167);
		this.graphics.setColor(16777215);
		this.graphics.drawRect(this.originX + 1, this.originY + 1, 137, 165);

		this.graphics.drawRect(this.originX + 5, this.originY + 5, 129, 21);
		fillRectColor(15656649, this.originX + 6, this.originY + 6, 128, 20);
		this.graphics.setColor(5977936);
		AlphaPainter.drawText(this.graphics, this.game.gameLogic.mapTitle, this.originX + 70, this.originY + 6, 1);

		fillRectColor(8543540, this.originX + 5, this.originY + 147, 130, 18);
		this.graphics.setColor(15656649);
		this.graphics.drawRect(this.originX + 5, this.originY + 147, 129, 17);
		this.graphics.setColor(16777215);

		fillRectColor(14273960, this.originX + 45, this.originY + 149, 88, 14);
		fillRectColor(0, this.originX + 47, this.originY + 153, 61, 6);
		drawLineColor(4210495, this.originX + 48, this.originY + 154, this.originX + 106, this.originY + 154);
		drawLineColor(12433849, this.originX + 48, this.originY + 155, this.originX + 106, this.originY + 155);
		drawLineColor(4210495, this.originX + 48, this.originY + 156, this.originX + 106, this.originY + 156);

		drawAligned(this.frameImages[0], 4, this.originX + 124, this.originY + 152, 28, 7, 1);

		// Completion total: cleared stages, chapter progress and collected items
		int total = 0;

		for (int j = 0; j < 38; j++)
		{
			if (this.game.gameLogic.clearedStages[j] == 1)
				total++;
		}

		if (this.game.gameLogic.stage != 0)
		{
			if (this.game.gameLogic.bossMode > 1)
				total += (this.game.gameLogic.stage << 1);
			else
				total += (this.game.gameLogic.stage - 1 << 1);
		}

		for (int j = 0; j < 4; j++)
		{
			if (this.game.gameLogic.collected[j] == 2)
				total += 5;
		}

		// The gauge image is clipped to a width taken from `clipWidth(100, total, width)`, so only
		// part of it shows; the clip is reset to the full 240x320 screen straight after.
		this.graphics.setClip(this.originX + 48, this.originY + 154, clipWidth(100, total, this.frameImages[1].getWidth()), this.frameImages[1].getHeight());
		this.game.painter.drawImage(this.graphics, this.frameImages[1], this.originX + 48, this.originY + 154, 4);
		this.graphics.setClip(0, 0, 240, 320);

		drawNumber(this.gaugeImages[6], total, this.originX + 110, this.originY + 152, 4, 6, 7, 0);

		// Stages 11..37, other than 30, show the notice instead of the map; `blinkPlayerMarker`
		// uses the opposite test.
		if ((this.game.gameLogic.mapId != 30) && (this.game.gameLogic.mapId > 10) && (this.game.gameLogic.mapId < 38))
		{
			this.graphics.setColor(16711680);
			AlphaPainter.drawText(this.graphics, "地下无法显示", 120, this.originY + 80, 1);
		}
		else
		{
			// Each tile is 2 pixels and the outer ring of `tileAttrs` is skipped, so the map is
			// `(mapCols-2)*2` wide. Its midpoint works out to `originX + 70`, the panel's centre;
			// for example, 30 columns give `mapLeft = 92` and a frame 57 wide.
			int mapLeft = this.originX + 74 - this.game.gameLogic.mapCols - 2;
			int mapTop  = this.originY + 90 - this.game.gameLogic.mapRows - 2;

			this.graphics.setColor(255);
			this.graphics.drawRect(mapLeft - 1, mapTop - 1, (this.game.gameLogic.mapCols - 2 << 1) + 1, (this.game.gameLogic.mapRows - 2 << 1) + 1);

			for (int row = 0; row < this.game.gameLogic.mapRows - 2; row++)
			{
				for (int col = 0; col < this.game.gameLogic.mapCols - 2; col++)
				{
					// Tile values 1-2, 10-14 and 50 or more each get their own dot colour; every
					// other value leaves the background showing.
					if ((this.game.gameLogic.tileAttrs[(row + 1)][(col + 1)] == 1) || (this.game.gameLogic.tileAttrs[(row + 1)][(col + 1)] == 2))
					{
						fillDot(6697728, mapLeft + (col << 1), mapTop + (row << 1));
					}
					else if ((this.game.gameLogic.tileAttrs[(row + 1)][(col + 1)] >= 10) && (this.game.gameLogic.tileAttrs[(row + 1)][(col + 1)] <= 14))
					{
						fillDot(16763904, mapLeft + (col << 1), mapTop + (row << 1));
					}
					else if (this.game.gameLogic.tileAttrs[(row + 1)][(col + 1)] >= 50)
					{
						fillDot(65331, mapLeft + (col << 1), mapTop + (row << 1));
					}
				}
			}
		}
	}

	/**
	 * Relies on `originX`/`originY` still holding the values from `drawMapPanel`. It draws the
	 * player's cell in the marker colour on one call and repaints it in the panel fill on the
	 * next. Example: `cursorX` 3, `playerX` 40, `offsetX` 8 gives cell 3 + 48/16 = 6, drawn at
	 * `mapLeft + 12`.
	 */
	private void blinkPlayerMarker()
	{
		if ((this.game.gameLogic.mapId == 30) || (this.game.gameLogic.mapId <= 10) || (this.game.gameLogic.mapId >= 38))
		{
			int mapLeft = this.originX + 74 - this.game.gameLogic.mapCols - 2;
			int mapTop  = this.originY + 90 - this.game.gameLogic.mapRows - 2;

			int cellX = this.game.gameLogic.cursorX + (this.game.gameLogic.playerX + this.game.gameLogic.offsetX) / 16;
			int cellY = this.game.gameLogic.cursorY + (this.game.gameLogic.playerY + this.game.gameLogic.offsetY) / 16;

			if (this.blinkPhase == 0)
			{
				this.graphics.setColor(16711680);
				this.graphics.fillRect(mapLeft + (cellX << 1), mapTop + (cellY << 1), 2, 2);
			}
			else
			{
				this.graphics.setColor(14273960);
				this.graphics.fillRect(mapLeft + (cellX << 1), mapTop + (cellY << 1), 2, 2);
			}

			this.blinkPhase += 1;

			if (this.blinkPhase == 2)
				this.blinkPhase = 0;
		}
	}

	private void fillDot(int color, int x, int y)
	{
		this.graphics.setColor(color);
		this.graphics.fillRect(x, y, 2, 2);
	}

	/**
	 * The selected tab's 59x12 band is clipped before `frameImages[3]` is drawn at the tab 0
	 * position, so only the matching row of that image shows. For example, tab 2 reveals rows
	 * 40..51.
	 */
	private void drawPauseMenu(byte tab)
	{
		centerOn(this.frameImages[0]);

		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[4], 4, this.originX + 57, this.originY + 6, 53, 14, 1);

		this.game.painter.drawImage(this.graphics, this.frameImages[2], this.originX + 63, this.originY + 47, 0);
		this.game.painter.drawImage(this.graphics, this.frameImages[1], this.originX + 36, this.originY + 47 + tab * 20, 0);

		this.graphics.setClip(this.originX + 62, this.originY + 47 + tab * 20, 59, 12);
		this.game.painter.drawImage(this.graphics, this.frameImages[3], this.originX + 62, this.originY + 47, 0);
		this.graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Dispatches on `menuPages[0]` (0..2) to the three mode bodies after drawing the shared frame
	 * and title; other values draw only the frame.
	 */
	private void drawSavePanel(byte[] data)
	{
		centerOn(this.frameImages[0]);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 8);
		switch (this.game.gameLogic.menuPages[0])
		{
			case 0:
				drawSlotSummary(data);
				break;
			case 1:
				drawSlotConfirm(data);
				break;
			case 2:
				drawSlotMessage(data);
		}
	}

	private void drawSlotSummary(byte[] data)
	{
		drawAligned(this.frameImages[3], 4, this.originX + 40, this.originY + 42, 5, 7, 0);
		drawAligned(this.frameImages[3], 4, this.originX + 120, this.originY + 42, 5, 7, 1);

		drawAligned(this.frameImages[2], 4, this.originX + 58, this.originY + 39, 52, 10, data[0]);
		drawLineColor(13613192, this.originX + 25, this.originY + 55, this.originX + 138, this.originY + 55);
		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);

		this.graphics.setColor(6170371);

		// With a saved record its first four `lines` are drawn 19 pixels apart; otherwise one
		// placeholder is centred in the panel.
		if (this.game.gameLogic.saveExists)
		{
			for (int i = 0; i < 4; i++)
			{
				AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[i], this.originX + this.frameImages[0].getWidth() / 2, this.originY + 64 + i * 19, 1);
			}
		}
		else
		{
			AlphaPainter.drawText(this.graphics, "空白", this.originX + this.frameImages[0].getWidth() / 2, this.originY + 90, 1);
		}

		// In state 33 the left button is omitted and only the right one is drawn.
		if (this.game.stateId != 33)
			drawAligned(this.frameImages[4], 4, this.originX + 25, this.originY + 148, 36, 10, 2);
		drawAligned(this.frameImages[4], 4, this.originX + 106, this.originY + 148, 36, 10, 3);
	}

	private void drawSlotConfirm(byte[] data)
	{
		drawAligned(this.frameImages[2], 4, this.originX + 58, this.originY + 39, 52, 10, data[0]);

		drawLineColor(13613192, this.originX + 25, this.originY + 55, this.originX + 138, this.originY + 55);
		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);

		drawTextLines(6170371, 0, this.originX + 35, this.originY + 70, 5);

		drawAligned(this.frameImages[3], 4, this.originX + 33, this.originY + 150, 5, 7, 0);
		drawAligned(this.frameImages[3], 4, this.originX + 129, this.originY + 150, 5, 7, 1);

		// The highlight slot sits under the left or right button depending on whether
		// `cursors[1]` is 0. It is drawn before the two button labels so they appear on top of
		// it.
		if (this.game.gameLogic.cursors[1] == 0)
			drawAligned(this.frameImages[4], 4, this.originX + 44, this.originY + 148, 36, 10, 4);
		else
			drawAligned(this.frameImages[4], 4, this.originX + 85, this.originY + 148, 36, 10, 4);
		drawAligned(this.frameImages[4], 4, this.originX + 52, this.originY + 149, 36, 10, 0);
		drawAligned(this.frameImages[4], 4, this.originX + 92, this.originY + 149, 36, 10, 1);
	}

	private void drawSlotMessage(byte[] data)
	{
		drawAligned(this.frameImages[2], 4, this.originX + 58, this.originY + 39, 52, 10, data[0]);

		drawLineColor(13613192, this.originX + 25, this.originY + 55, this.originX + 138, this.originY + 55);
		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);

		drawTextLines(6170371, 0, this.originX + 35, this.originY + 70, 5);
	}

	private void drawQuitConfirm(int index)
	{
		centerOn(this.frameImages[0]);

		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 4);

		drawAligned(this.frameImages[3], 4, this.originX + 57, this.originY + 6, 53, 14, 9);
		this.graphics.setColor(13613192);
		this.graphics.drawLine(this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);
		drawTextLines(6170371, 0, this.originX + 35, this.originY + 60, 5);
		drawAligned(this.frameImages[1], 4, this.originX + 33, this.originY + 150, 5, 7, 0);
		drawAligned(this.frameImages[1], 4, this.originX + 129, this.originY + 150, 5, 7, 1);

		// Same choice as in `drawSlotConfirm`, but keyed on `cursors[0]`.
		if (this.game.gameLogic.cursors[0] == 0)
			drawAligned(this.frameImages[2], 4, this.originX + 44, this.originY + 148, 36, 10, 4);
		else
			drawAligned(this.frameImages[2], 4, this.originX + 85, this.originY + 148, 36, 10, 4);

		drawAligned(this.frameImages[2], 4, this.originX + 52, this.originY + 149, 36, 10, 0);
		drawAligned(this.frameImages[2], 4, this.originX + 92, this.originY + 149, 36, 10, 1);
	}

	/**
	 * Clears the full screen height to black, then draws three centred images; `frameImages[0]`
	 * goes last so it lies over the other two.
	 */
	private void drawGameOver()
	{
		fillRectColor(0, 0, 0, 240, this.game.getHeight());
		this.game.painter.drawImage(this.graphics, this.frameImages[2], 120, 135, 3);
		this.game.painter.drawImage(this.graphics, this.frameImages[1], 120, 170, 3);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], 120, 130, 3);
	}

	/**
	 * The title image sits 10 pixels from the top. `frameImages[1]` is drawn inside a 170x100 clip
	 * at a position picked by `mode` 0..2; any other mode skips it.
	 */
	private void drawEnding()
	{
		fillRectColor(0, 0, 0, 240, 320);

		int titleX = 120 - this.frameImages[0].getWidth() / 2;

		this.game.painter.drawImage(this.graphics, this.frameImages[0], titleX, 10, 4);

		this.graphics.setClip(titleX, 10, 170, 100);
		if (this.game.gameLogic.mode == 0)
		{
			this.game.painter.drawImage(this.graphics, this.frameImages[1], titleX + 19, -4, 4);
		}
		else if (this.game.gameLogic.mode == 1)
		{
			this.game.painter.drawImage(this.graphics, this.frameImages[1], titleX + 102, 35, 4);
		}
		else if (this.game.gameLogic.mode == 2)
		{
			this.game.painter.drawImage(this.graphics, this.frameImages[1], titleX + 19, 34, 4);
		}

		// The text band starts just under the title and is `gridMode` pixels tall. Lines start
		// three rows of `fontHeight + 8` below it and move up as `counters[0]` grows, and the
		// value `drawLines` returns is stored in `baseTime`.
		this.graphics.setClip(0, 20 + this.frameImages[0].getHeight(), 240, this.game.gameLogic.gridMode);

		this.game.gameLogic.baseTime = this.game.scenePlayer.drawLines(this.graphics, 16777215, this.game.gameLogic.lines, 20, 20 + this.frameImages[0].getHeight() + (this.game.gameLogic.fontHeight + 8) * 3 - this.game.gameLogic.counters[0], this.game.gameLogic.lines.length, 8);
		this.graphics.setClip(0, 0, 240, 320);
	}

	private void drawClearSavePanel(byte[] data)
	{
		centerOn(this.frameImages[0]);

		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 8);
		// Offset by one from `drawSavePanel`: case 0 is its own page with a single button, and
		// cases 1..3 reuse mode bodies zero, one and two.
		switch (this.game.gameLogic.menuPages[0])
		{
			case 0:
				drawTextLines(6170371, 0, this.originX + 35, this.originY + 40, 5);
				drawAligned(this.frameImages[4], 4, this.originX + 106, this.originY + 148, 36, 10, 3);
				break;
			case 1:
				drawSlotSummary(data);
				break;
			case 2:
				drawSlotConfirm(data);
				break;
			case 3:
				drawSlotMessage(data);
		}
	}

	public final void prepareMessage()
	{
		loadImageSeries(this.bannerImages, 0, 1, "box_", 4);
	}

	/**
	 * Error codes 12 and 13 repaint the field under the banner first. Codes fall into two colour
	 * groups for the message, and a code in neither group keeps whatever colour was last set.
	 */
	private void drawMessageBanner()
	{
		if ((this.game.gameLogic.resultCode == 12) || (this.game.gameLogic.resultCode == 13))
		{
			drawField();
		}
		this.game.painter.drawImage(this.graphics, this.bannerImages[0], 120, 192, 3);

		switch (this.game.gameLogic.resultCode)
		{
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
				this.graphics.setColor(16711680);
				break;
			case 3:
			case 10:
			case 13:
				this.graphics.setColor(3407667);
		}

		AlphaPainter.drawText(this.graphics, this.game.gameLogic.messageText, 120, 182, 1);
	}

	private void drawInfoPage()
	{
		centerOn(this.frameImages[0]);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 12);
		drawTextLines(6170371, 0, this.originX + 25, this.originY + 30, 5);

		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 139, this.originY + 142);
		drawAligned(this.frameImages[4], 4, this.originX + 106, this.originY + 148, 36, 10, 3);
	}

	private void drawConnecting(int index)
	{
		centerOn(this.frameImages[0]);

		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 14);
		this.graphics.setColor(6170371);
		AlphaPainter.drawText(this.graphics, "连接中", 120, this.originY + 100, 33);
	}

	private void drawWaiting(int index)
	{
		centerOn(this.frameImages[0]);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 14);
		drawTextLines(6170371, 0, this.originX + 35, this.originY + 55, 5);

		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 139, this.originY + 142);
		drawAligned(this.frameImages[4], 4, this.originX + 25, this.originY + 148, 36, 10, 2);
		drawAligned(this.frameImages[4], 4, this.originX + 106, this.originY + 148, 36, 10, 3);
	}

	/**
	 * Loads the slots from `from` up to but not including `to` from `/image/<prefix><index>.png`,
	 * with `index` rising per slot. The first failed load stops the loop silently, leaving later
	 * slots as they were.
	 */
	public static void loadImageSeries(Image[] images, int from, int to, String prefix, int index)
	{
		try
		{
			for (int i = from; i < to; i++)
			{
				images[i] = Image.createImage(new StringBuffer().append("/image/").append(prefix).append(index).append(".png").toString());
				index++;
			}
		}
		catch (IOException e)
		{
		}
	}

	private void fillRectColor(int color, int x, int y, int w, int h)
	{
		this.graphics.setColor(color);
		this.graphics.fillRect(x, y, w, h);
	}

	/**
	 * A `fill` of 0 paints a filled rounded box; any other value draws only the outline.
	 */
	private void drawRoundBox(int fill, int color, int x, int y, int w, int h, int arc)
	{
		this.graphics.setColor(color);

		if (fill == 0)
			this.graphics.fillRoundRect(x, y, w, h, arc, arc);
		else
			this.graphics.drawRoundRect(x, y, w, h, arc, arc);
	}

	private void drawLineColor(int color, int x1, int y1, int x2, int y2)
	{
		this.graphics.setColor(color);
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Example: a 168x160 image gives an origin of (36, 80), centring it on the 240x320 screen.
	 */
	private void centerOn(Image image)
	{
		this.originX = (240 - image.getWidth()) / 2;
		this.originY = (320 - image.getHeight()) / 2;
	}

	/**
	 * Sets the system plain small font before drawing and again afterwards, so later text drawn
	 * through this `Graphics` uses that font too.
	 */
	private void drawCenteredText(String text, int color, int x, int y, int anchor)
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.graphics.setFont(font);
		this.graphics.setColor(color);
		AlphaPainter.drawText(this.graphics, text, x, y, anchor);
		Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.graphics.setFont(font1);
	}

    /*
     * Draws onto the Graphics held in a field: texts are handed to game.scenePlayer, and single cells
     * of a grid-shaped image strip are drawn clipped to a 240x320 area. Numbers of up to three digits
     * are built from those cells, a width is scaled by a whole-number percentage, and a colour is
     * picked from an item's bonus count. drawAligned does the core work, and drawNumber calls it once
     * per digit with anchor 4. Every draw method uses the graphics field and reaches through game, so
     * both must be set before any of them runs.
     */

    /** Draws the lines or the messages text table through scenePlayer.drawLines. */
    private void drawTextLines(int color, int table, int x, int y, int lineGap) {
        // A table of 0 selects lines and any other value selects messages; the chosen
        // table's length is passed along with it.
        if (table == 0) {
            this.game.scenePlayer.drawLines(this.graphics, color, this.game.gameLogic.lines, x, y, this.game.gameLogic.lines.length, lineGap);
            return;
        }
        this.game.scenePlayer.drawLines(this.graphics, color, this.game.gameLogic.messages, x, y, this.game.gameLogic.messages.length, lineGap);
    }

    /** Draw one cell of an image strip at an anchored position, clipped to the screen. */
    private void drawAligned(Image img, int anchor, int x, int y, int cellW, int cellH, int cell) {
        // The strip is a grid of cellW by cellH cells, cellsPerRow to a row, and cell counts row by
        // row: with a 100-wide strip and cellW 10, cell 13 gives mX 30 and mY equal to one cellH.
        int cellsPerRow = img.getWidth() / cellW;
        int mX = cell % cellsPerRow * cellW;
        int mY = cell / cellsPerRow * cellH;
        int lX = 0;
        int lY = 0;
        int sizX = cellW;
        int sizY = cellH;
        int posX = x;
        int posY = y;
        // Each branch places the clip rectangle (lX, lY, sizX, sizY) around the cell from the
        // anchor point. It also shifts the whole image by the cell's offset so that only that cell
        // shows through the clip: 4 takes the point as the cell's top-left, 33 as its
        // bottom-centre and 3 as its centre.
        if (anchor == 4) {
            posX = x;
            lX = x;
            // If the cell starts left of the screen, the clip width shrinks by the overhang and
            // its x becomes 0: x of -3 with cellW 10 gives a clip of x 0, width 7.
            if (x < 0) {
                sizX = cellW + x;
                lX = 0;
            }
            posY = y;
            lY = y;
            if (y < 0) {
                sizY = cellH + y;
                lY = 0;
            }
            posX -= mX;
            posY -= mY;
        } else if (anchor == 33) {
            lX = x - (cellW / 2);
            if (lX < 0) {
                sizX = cellW + lX;
                lX = 0;
            }
            lY = y - cellH;
            if (lY < 0) {
                sizY = cellH + lY;
                lY = 0;
            }
            posX -= mX;
            posX -= cellW / 2;
            posY -= mY;
            posY -= cellH;
        } else if (anchor == 1) {
            lX = x - (cellW / 2);
            if (lX < 0) {
                sizX = cellW + lX;
                lX = 0;
            }
            lY = y;
            if (y < 0) {
                sizY = cellH + y;
                lY = 0;
            }
            posX -= mX;
            posX -= cellW / 2;
            posY -= mY;
        } else if (anchor == 8) {
            lX = x - cellW;
            if (lX < 0) {
                sizX = cellW + lX;
                lX = 0;
            }
            lY = y;
            if (y < 0) {
                sizY = cellH + y;
                lY = 0;
            }
            posX -= mX;
            posX -= cellW;
            posY -= mY;
        } else if (anchor == 36) {
            lX = x;
            if (x < 0) {
                sizX = cellW + x;
                lX = 0;
            }
            lY = y - cellH;
            if (lY < 0) {
                sizY = cellH + lY;
                lY = 0;
            }
            posX -= mX;
            posY -= mY;
            posY -= cellH;
        } else if (anchor == 6) {
            lX = x;
            if (x < 0) {
                sizX = cellW + x;
                lX = 0;
            }
            lY = y - (cellH / 2);
            if (lY < 0) {
                sizY = cellH + lY;
                lY = 0;
            }
            posX -= mX;
            posY -= mY;
            posY -= cellH / 2;
        } else if (anchor == 10) {
            lX = x - cellW;
            if (lX < 0) {
                sizX = cellW + lX;
                lX = 0;
            }
            lY = y - (cellH / 2);
            if (lY < 0) {
                sizY = cellH + lY;
                lY = 0;
            }
            posX -= mX;
            posX -= cellW;
            posY -= mY;
            posY -= cellH / 2;
        } else if (anchor == 3) {
            lX = x - (cellW / 2);
            if (lX < 0) {
                sizX = cellW + lX;
                lX = 0;
            }
            lY = y - (cellH / 2);
            if (lY < 0) {
                sizY = cellH + lY;
                lY = 0;
            }
            posX -= mX;
            posX -= cellW / 2;
            posY -= mY;
            posY -= cellH / 2;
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
    private void drawNumber(Image img, int value, int x, int y, int spacing, int digitWidth, int digitHeight, int mode) {
        // A mode of 0 right-aligns the digits in slots at x, x + spacing and x + 2*spacing:
        // value = 42 puts 4 in the middle slot and 2 in the last one. value is expected in 0..999, since value
        // / 100 is used directly as a cell index.
        if (mode == 0) {
            if (value >= 100) {
                drawAligned(img, 4, x, y, digitWidth, digitHeight, value / 100);
                drawAligned(img, 4, x + spacing, y, digitWidth, digitHeight, value / 10 % 10);
                drawAligned(img, 4, x + (spacing * 2), y, digitWidth, digitHeight, value % 10);
            } else if (value < 10 || value >= 100) {
                drawAligned(img, 4, x + (spacing * 2), y, digitWidth, digitHeight, value);
            } else {
                drawAligned(img, 4, x + spacing, y, digitWidth, digitHeight, value / 10);
                drawAligned(img, 4, x + (spacing * 2), y, digitWidth, digitHeight, value % 10);
            }
        } else if (value >= 100) {
            drawAligned(img, 4, x - ((digitWidth * 3) / 2), y, digitWidth, digitHeight, value / 100);
            drawAligned(img, 4, x - (digitWidth / 2), y, digitWidth, digitHeight, value / 10 % 10);
            drawAligned(img, 4, x + (digitWidth / 2), y, digitWidth, digitHeight, value % 10);
        } else if (value < 10 || value >= 100) {
            drawAligned(img, 4, x - (digitWidth / 2), y, digitWidth, digitHeight, value);
        } else {
            drawAligned(img, 4, x - digitWidth, y, digitWidth, digitHeight, value / 10);
            drawAligned(img, 4, x, y, digitWidth, digitHeight, value % 10);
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
    private void setStatusColor(Item[] items, int index) {
        // Counts the positive values in values[0..4], so each item's values needs at least five
        // entries.
        int filled = 0;
        for (int slot = 0; slot < 5; slot++) {
            if (items[index].values[slot] > 0) {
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
