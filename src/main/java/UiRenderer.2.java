/*
 * Draws one frame of the game by switching on the game's state id and painting the matching
 * screen. It covers plain animations, menus, a paged text reader, a scrolling text page, a
 * progress bar, a settings panel, a tabbed status dialog with its own sub-pages, and a text
 * prompt. Panel layouts first call centerOn to set originX/originY, and every later offset in that
 * case is measured from that point, so the call order matters. Clips are narrowed for partial
 * images and always reset to the full 240x320 area afterwards. Each render ends by clearing the
 * key handler's keyDown flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the game's screens, menus and panels according to the current game state.
 */
public final class UiRenderer {

    /**
     * Must be set before the first render, because render reads game.stateId before anything else
     * and would throw while this is still null.
     */
    public GameScreen game = null; // Reference to the main game object for state and resources
    /**
     * Shared image slots that every state case indexes by its own layout, so the same slot number
     * is drawn as a different element in different cases.
     */
    public Image[] frameImages = new Image[20];
    private Image[] heroImages = new Image[15];
    /**
     * Replaced at the start of every render so that all draw calls made during that frame share
     * one context.
     */
    private Graphics graphics; // Current graphics context for drawing operations
    /**
     * Base point for panel layouts. It is written by centerOn, and directly by state 4, and the
     * value persists into later frames until something rewrites it.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Extra vertical offset added to the two bottom labels on page 0 of state 3.
     */
    private int animPhase = 5;
    private Image[] cellImages = new Image[60];
    private Image[] buttonImages = new Image[6];
    public int slotX = 0;
    public int slotY = 0;
    private Image background = null;
    private Image overlay = null;
    private byte[][] frameTable = {{1, 0, 2, 0}, {4, 3, 5, 3}, {7, 6, 8, 6}, {10, 9, 11, 9}, {12, 13, 13}, {14, 15, 15},
            {16, 17, 17}, {18, 19, 19}, {20, 21, 21}, {22, 23, 23}, {24, 25, 25}, {26, 27, 27}};
    public Image[] effectImages = new Image[21];
    private int blinkFrame = 0;
    private Image[] arrowImages = new Image[4];
    public Image[] gaugeImages = new Image[17];
    private int frameCounter = 0;
    public Image[] itemImages = new Image[28];
    private int stateCounter = 0;

    /**
     * Draws the screen that belongs to the game's current state.
     *
     * @param graphics the graphics context to draw on
     */
    public final void render(Graphics graphics) {
        // Must come first, because fillRectColor and the other draw helpers below are called
        // without a Graphics argument.
        this.graphics = graphics;
        // States with no case here, such as 11, 12 or 25, draw nothing. They still reach the
        // keyDown reset at the end.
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
                byte i = this.game.gameLogic.buffTimers[0];
                fillRectColor(0, 0, 0, 240, this.game.getHeight());
                this.game.painter.drawImage(this.graphics, frameImages[0], 0x78, 0xa0, 3);
                centerOn(frameImages[1]);
                this.game.painter.drawImage(this.graphics, frameImages[1], originX, originY, 4);
                drawAligned(frameImages[5], 4, originX + 57, originY + 6, 53, 14, 0);
                this.game.painter.drawImage(this.graphics, frameImages[3], originX + 63, originY + 40, 4);
                this.game.painter.drawImage(this.graphics, frameImages[2], originX + 37, originY + 40 + i * 15, 4);
                // Clips to a 54x13 band at the selected row, then draws frameImages[4] with its
                // top fixed at the row-0 position (originY + 41). Only the band of that image
                // lying under the selected row shows. For example, i = 1 gives a clip starting at
                // originY + 55, which reveals image rows 14 to 26.
                this.graphics.setClip(originX + 62, originY + 40 + i * 15, 54, 13);
                this.game.painter.drawImage(this.graphics, frameImages[4], originX + 62, originY + 41, 4);
                // Restores the full screen clip. Without it, every later draw in this frame would
                // stay confined to the row band.
                this.graphics.setClip(0, 0, 240, 320);
                break;
            case 3:
                // buffTimers[0] holds the current choice index on these pages.
                byte[] braveActivesUsage = this.game.gameLogic.buffTimers;
                // flagBytes[0] picks the page of this state. Values other than 0 to 3 draw nothing
                // here.
                switch (game.gameLogic.flagBytes[0]) {
                    case 0:
                        centerOn(frameImages[0]);
                        this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                        drawAligned(frameImages[1], 4, originX + 57, originY + 6, 53, 14, 10);
                        drawCenteredText(this.game.choiceNames[braveActivesUsage[0]], 0x5e2703, originX + 65, originY + 33, 4);
                        // The picture slot is the choice index plus 2, so choice 1 draws
                        // frameImages[3].
                        this.game.painter.drawImage(this.graphics, frameImages[braveActivesUsage[0] + 2], originX + 55, originY + 50, 0);
                        drawSprite(0x5e2703, 0, originX + 25, originY + 114, 1);
                        drawLineColor(0xcfb888, originX + 25, originY + 110, originX + 25 + 0x72, originY + 110);
                        drawLineColor(0xcfb888, originX + 25, originY + 150, originX + 122, originY + 150);
                        // The two calls differ only in their last argument, 0 and 1, and are
                        // placed on the left and right of the picture row.
                        drawAligned(frameImages[5], 4, originX + 38, originY + 76, 5, 7, 0);
                        drawAligned(frameImages[5], 4, originX + 98 + 25, originY + 76, 5, 7, 1);
                        // Both bottom labels sit at originY + 148 shifted down by animPhase.
                        drawAligned(frameImages[6], 4, originX + 25, originY + 148 + animPhase, 36, 10, 2);
                        drawAligned(frameImages[6], 4, originX + 36 + 70, originY + 148 + animPhase, 36, 10, 3);
                        break;
                    case 1:
                        drawCharacterPanel(0, braveActivesUsage, 0);
                        break;
                    case 2:
                        drawStatRow(23, 56, braveActivesUsage, 0);
                        break;
                    case 3:
                        drawCharacterPanel(1, braveActivesUsage, 0);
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
                // The clip top is twice (fontHeight + 8), and itemsPerPage is used here as the
                // clip height in pixels. With fontHeight 12 the text window starts at y = 40.
                this.graphics.setClip(20, (this.game.gameLogic.fontHeight + 8) << 1, 240, this.game.gameLogic.itemsPerPage);
                // The text starts at four times (fontHeight + 8) minus counters[0], so raising the
                // counter scrolls it upward. With fontHeight 12 and a counter of 50, the first
                // line sits at y = 30 and is clipped away. The helper's return value is stored in
                // baseTime.
                this.game.gameLogic.baseTime = this.game.playerData.drawTextLines(this.graphics, 0xffffff, this.game.gameLogic.lines, 20, ((this.game.gameLogic.fontHeight + 8) << 2) - this.game.gameLogic.counters[0], this.game.gameLogic.lines.length, 8);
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
                // buffTimers is passed whole to whichever page flagBytes[0] selects. Any value
                // other than 0 or 1 leaves only the frame and the title.
                byte[] braveActivesUsage1 = this.game.gameLogic.buffTimers;
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX + 57, originY + 6, 53, 14, 2);
                switch (this.game.gameLogic.flagBytes[0]) {
                    case 0:
                        drawModeZero(braveActivesUsage1);
                        break;
                    case 1:
                        drawModeOne(braveActivesUsage1);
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
                // gaugeValue, bar width), and the full bar is drawn over it, so only the filled
                // part shows.
                if (this.game.playerData.gaugeValue == 0) {
                    drawAligned(frameImages[3], 4, originX + 83, originY + 56, 36, 7, 4);
                } else {
                    this.game.painter.drawImage(this.graphics, frameImages[1], originX + 85, originY + 52, 0);
                    this.graphics.setClip(originX + 85, originY + 52, clipWidth(4, this.game.playerData.gaugeValue, frameImages[1].getWidth()), frameImages[1].getHeight());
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
                    // Only the row equal to buffTimers[0] gets the dark repaint and the side
                    // arrows. The arrows step 24 px per row while the text steps 23, so row 2's
                    // arrows sit at +104 against text at +100.
                    if (this.game.gameLogic.buffTimers[0] == l) {
                        AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[l], originX + 34, originY + 54 + l * 23, 0);
                        drawAligned(frameImages[4], 4, originX + 75, originY + 56 + l * 24, 5, 7, 0);
                        drawAligned(frameImages[4], 4, originX + 98 + 24, originY + 56 + l * 24, 5, 7, 1);
                    }
                }
                drawAligned(frameImages[5], 4, originX + 25, originY + 148, 36, 10, 2);
                break;
            case 9:
            case 24:
                // Paged message reader. buffTimers[0] is the zero-based page and counters[0] is
                // the number of pages.
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX + 57, originY + 6, 53, 14, 4);
                drawLineColor(0xcfb888, originX + 25, originY + 55, originX + 25 + 0x71, originY + 55);
                drawLineColor(0xcfb888, originX + 25, originY + 142, originX + 25 + 0x71, originY + 142);
                drawAligned(frameImages[3], 4, originX + 39, originY + 32, 5, 7, 0);
                drawAligned(frameImages[3], 4, originX + 98 + 24, originY + 32, 5, 7, 1);
                // The upper marker is hidden on the first page.
                if (this.game.gameLogic.buffTimers[0] != 0) {
                    drawAligned(frameImages[5], 4, originX + 80, originY + 49, 7, 5, 0);
                }
                // The lower marker is hidden when the page index equals counters[0] - 1, the last
                // page.
                if (this.game.gameLogic.buffTimers[0] != this.game.gameLogic.counters[0] - 1) {
                    drawAligned(frameImages[5], 4, originX + 80, originY + 144, 7, 5, 1);
                }
                // The page indicator draws the strip cell for page + 1, then cell 10, then the
                // cell for the page count. Page 0 of 3 draws cells 1, 10, 3.
                drawAligned(frameImages[6], 4, originX + 125, originY + 147, 6, 7, this.game.gameLogic.buffTimers[0] + 1);
                drawAligned(frameImages[6], 4, originX + 130, originY + 147, 6, 7, 10);
                drawAligned(frameImages[6], 4, originX + 135, originY + 147, 6, 7, this.game.gameLogic.counters[0]);
                this.graphics.setColor(0x5e2703);
                AlphaPainter.drawText(this.graphics, this.game.gameLogic.lines[0], 0x78, originY + 30, 1);
                // Draws up to itemsPerPage messages starting at page × itemsPerPage, and stops
                // early at the end of the array. With 5 per page, page 2 and 12 messages, it draws
                // indices 10 and 11 only. Rows are fontHeight + 2 apart.
                for (int l = 0; l < this.game.gameLogic.itemsPerPage && l + (this.game.gameLogic.buffTimers[0] * this.game.gameLogic.itemsPerPage) <= this.game.gameLogic.messages.length - 1; l++) {
                    AlphaPainter.drawText(this.graphics, this.game.gameLogic.messages[l + this.game.gameLogic.buffTimers[0] * this.game.gameLogic.itemsPerPage], originX + 32, originY + 59 + l * (this.game.gameLogic.fontHeight + 2), 4);
                }
                drawAligned(frameImages[4], 4, originX + 25, originY + 148, 36, 10, 2);
                break;
            case 10:
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX + 59, originY + 6, 53, 14, 6);
                drawSprite(0x5e2703, 0, originX + 32, originY + 45, 1);
                drawLineColor(0xcfb888, originX + 25, originY + 142, originX + 115 + 24, originY + 142);
                drawAligned(frameImages[3], 4, originX + 33, originY + 150, 5, 7, 0);
                drawAligned(frameImages[3], 4, originX + 129, originY + 150, 5, 7, 1);
                // Two-choice footer. The highlight cell 4 goes behind the left label when
                // buffTimers[0] is 0 and behind the right one otherwise. The labels (cells 0 and
                // 1) are drawn after it so they stay on top.
                if (this.game.gameLogic.buffTimers[0] == 0) {
                    drawAligned(frameImages[4], 4, originX + 44, originY + 148, 36, 10, 4);
                } else {
                    drawAligned(frameImages[4], 4, originX + 85, originY + 148, 36, 10, 4);
                }
                drawAligned(frameImages[4], 4, originX + 52, originY + 149, 36, 10, 0);
                drawAligned(frameImages[4], 4, originX + 92, originY + 149, 36, 10, 1);
                break;
            case 13:
                // The status panel is drawn under the tabbed dialog. On tab 4 the field is also
                // drawn, but only when equippedItem is 0 or 38.
                drawStatusPanel();
                if (game.gameLogic.flagBytes[0] == 4 && (this.game.gameLogic.equippedItem == 0 || this.game.gameLogic.equippedItem == 38)) {
                    drawField();
                }
                centerOn(frameImages[0]);
                this.game.painter.drawImage(this.graphics, frameImages[0], originX, originY, 0);
                drawAligned(frameImages[1], 4, originX, originY, 0xa7, 16, 0);
                // Tabs are 33 px wide, so tab index n (flagBytes[0]) places the highlight at
                // originX + 33n. Tab 2 starts at +66.
                drawAligned(frameImages[3], 4, originX + game.gameLogic.flagBytes[0] * 33, originY, 82, 16, 0);
                // Repaints the tab label strip through a clip of just the active tab's 33x11 cell,
                // so only that tab's label appears in the highlighted version.
                this.graphics.setClip(originX + game.gameLogic.flagBytes[0] * 33, originY + 5, 33, 11);
                this.game.painter.drawImage(this.graphics, frameImages[2], originX + 7, originY + 5, 0);
                this.graphics.setClip(0, 0, 240, 320);
                drawLineColor(0x67220f, originX + 5, originY + 20, originX + 0xa0, originY + 20);
                drawLineColor(0x67220f, originX + 5, originY + 144, originX + 0xa0, originY + 144);
                // flagBytes[0] picks the tab's content and flagBytes[1] picks the sub-page within
                // it.
                switch (game.gameLogic.flagBytes[0]) {
                    case 0:
                        this.game.painter.drawImage(this.graphics, heroImages[0], originX + 9, originY + 25, 0);
                        drawCenteredText(this.game.choiceNames[this.game.gameLogic.mode], 0x67220f, originX + 116, originY + 25, 1);
                        this.game.painter.drawImage(this.graphics, heroImages[1], originX + 73, originY + 46, 0);
                        this.game.painter.drawImage(this.graphics, heroImages[2], originX + 73, originY + 63, 0);
                        drawAligned(heroImages[3], 4, originX + 9, originY + 91, 47,45, 0);
                        drawAligned(heroImages[3], 4, originX + 97, originY + 91, 47,45, 1);
                        this.game.painter.drawImage(this.graphics, heroImages[5], originX + 88, originY + 130, 0);
                        drawAligned(heroImages[4], 4, originX+150, originY+10+37, 28, 7, 1);
                        drawAligned(heroImages[4], 4, originX+150, originY+111-5, 28, 7, 1);
                        drawAligned(heroImages[4], 4, originX+150, originY+119, 28, 7, 1);
                        drawAligned(heroImages[4], 4, originX+134, originY+63, 28, 7, 2);
                        drawAligned(heroImages[4], 4, originX+134, originY+16+60, 28, 7, 2);
                        drawLineColor(0xa3957a, originX + 70, originY + 54, originX + 159, originY + 54);
                        drawLineColor(0xa3957a, originX+70, originY+5+68, originX+159, originY+68+5);
                        drawLineColor(0x67220f, originX + 5, originY + 85, originX + 159, originY + 85);
                        // Stat numbers are drawn with the digit image in frameImages[8]. The first
                        // value drawn is level minus 49.
                        drawNumber(this.frameImages[8], this.game.gameLogic.level-49, originX + 42 * 2, originY + 46, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.phase, originX + 66 * 2, originY + 46, 6, 8, 7, 0);
                        // The turn count is drawn as plain text centred on its x position, unlike
                        // the image-digit values around it.
                        AlphaPainter.drawText(this.graphics, "" + this.game.gameLogic.turn, originX+65*2, originY+128, Graphics.HCENTER);
                        drawNumber(this.frameImages[8], this.game.gameLogic.health, originX + 57 * 2, originY + 63, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.defenseCurrent, originX + 57 * 2, originY + 38 + 2 * 19, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.atk, originX + 70 * 2, originY + 63, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.def, originX + 70 * 2, originY + 76, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.attackPower, originX + 63, originY + 92, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.hp, originX + 63, originY + 104, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.bonusDamage, originX + 63, originY + 116, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.bombs, originX + 63, originY + 128, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.accuracy, originX + 69 * 2, originY + 10 + 82, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.critRate, originX + 65 * 2 + 1, originY + 105, 6, 8, 7, 0);
                        drawNumber(this.frameImages[8], this.game.gameLogic.critChance, originX + 65 * 2 + 1, originY + 118, 6, 8, 7, 0);
                        drawAligned(frameImages[5], 4, originX + 11, originY + 147, 36, 10, 2);
                        break;
                    case 1:
                        byte[] byte0 = this.game.gameLogic.buffTimers;
                        switch (game.gameLogic.flagBytes[1]) {
                            case 0:
                                drawItemGrid();
                                // The extra right-hand footer label and the sprite text appear
                                // only while combo is above zero.
                                if (game.gameLogic.combo > 0) {
                                    drawAligned(frameImages[5], 4, originX + 119, originY + 147, 36, 10, 3);
                                    drawSprite(0x5b3710, 0, originX + 12, originY + 112, 1);
                                }
                                drawAligned(frameImages[5], 4, originX + 11, originY + 147, 36, 10, 2);
                                break;
                            case 1:
                                drawItemMenu(byte0);
                                break;
                            case 2:
                                drawItemMenu(byte0);
                                drawStatRow(23, 48, byte0, 1);
                                break;
                            case 3:
                                drawItemGrid();
                                drawSprite(0x5b3710, 0, originX + 12, originY + 112, 1);
                                drawAligned(frameImages[4], 4, originX + 33, originY + 149, 5, 7, 0);
                                drawAligned(frameImages[4], 4, originX + 129, originY + 149, 5, 7, 1);
                                // Same two-choice footer as state 10, with the choice taken from
                                // buffTimers[2].
                                if (game.gameLogic.buffTimers[2] == 0) {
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
                        switch (this.game.gameLogic.flagBytes[1]) {
                            case 0:
                                // Sub-pages 0, 1 and 5 share the skill grid and defence panel.
                                // They differ in the marker image and in whether the cursor and
                                // slot are drawn.
                                drawSkillGrid();
                                this.game.painter.drawImage(this.graphics, heroImages[1], originX + 17, originY + 30, 0);
                                drawDefensePanel();
                                drawItemDetail(this.game.gameLogic.items, this.game.gameLogic.activeCards);
                                drawAligned(frameImages[5], 4, originX + 11, originY + 147, 36, 10, 2);
                                drawAligned(frameImages[5], 4, originX + 119, originY + 147, 36, 10, 3);
                                break;
                            case 1:
                                drawSkillGrid();
                                this.game.painter.drawImage(this.graphics, heroImages[1], originX + 17, originY + 30, 0);
                                // The grid cursor steps 18 px per column and per row from (77,
                                // 26). Column 2, row 1 lands at (113, 44).
                                this.game.painter.drawImage(this.graphics, heroImages[3], originX + 77 + this.game.gameLogic.cursorCol * 18, originY + 26 + this.game.gameLogic.cursorRow * 18, 0);
                                drawItemDetail(this.game.gameLogic.items, this.game.gameLogic.activeCards);
                                drawDefensePanel();
                                drawItemSlot(0, this.game.gameLogic.items, this.game.gameLogic.slotCol, this.game.gameLogic.slotRow, 114);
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
                                Item[] byte1 = this.game.gameLogic.items;
                                int[] byte2 = this.game.gameLogic.slotCards;
                                // Slot index for a four-column grid: column + row × 4. Column 1,
                                // row 2 gives 9. The index must stay within both items and
                                // itemImages (28 entries).
                                int l = this.game.gameLogic.slotCol + (this.game.gameLogic.slotRow << 2);
                                centerOn(heroImages[0]);
                                this.game.painter.drawImage(this.graphics, heroImages[0], originX, originY, 0);
                                this.game.painter.drawImage(this.graphics, heroImages[3], originX + 8, originY + 11, 0);
                                this.game.painter.drawImage(this.graphics, itemImages[l], originX + 9, originY + 12, 0);
                                // Zero or fewer charges draw no badge. Otherwise cell charges − 1
                                // is shown, so 1 charge uses cell 0.
                                if (byte1[l].charges > 0) {
                                    drawAligned(heroImages[9], 4, originX + 8, originY + 31, 13, 11, byte1[l].charges - 1);
                                }
                                // Items at durability 100 or more use the fixed brown. Lower
                                // durability lets setStatusColor pick the colour from the item.
                                if (byte1[l].durability >= 100) {
                                    this.graphics.setColor(0x5b3710);
                                } else {
                                    setStatusColor(byte1, l);
                                }
                                AlphaPainter.drawText(this.graphics, byte1[l].label, originX + 32, originY + 5, 0);
                                drawSprite(0xe6e3d0, 0, originX + 32, originY + 25, 1);
                                drawSprite(0xe6e3d0, 1, originX + 10, originY + 55, 1);
                                drawLineColor(0xa3957a, originX + 4, originY + 52, originX + 4 + 124, originY + 52);
                                // Sub-page 3 shows three card slots 32 px apart at x = 25, 57 and
                                // 89. A negative slotCards entry leaves that slot's image undrawn.
                                if (this.game.gameLogic.flagBytes[1] == 3) {
                                    drawAligned(frameImages[6], 4, originX + 50, originY + 140 + 25, 30, 10, 3);
                                    drawAligned(frameImages[4], 4, originX + 14, originY + 108 + 25, 5, 7, 0);
                                    drawAligned(frameImages[4], 4, originX + 113, originY + 108 + 25, 5, 7, 1);
                                    this.game.painter.drawImage(this.graphics, heroImages[3], originX + 25, originY + 102, 0);
                                    this.game.painter.drawImage(this.graphics, heroImages[3], originX + 57, originY + 102, 0);
                                    this.game.painter.drawImage(this.graphics, heroImages[3], originX + 89, originY + 102, 0);
                                    if (byte2[0] >= 0) {
                                        this.game.painter.drawImage(this.graphics, gaugeImages[7], originX + 26, originY + 103, 0);
                                    }
                                    if (byte2[1] >= 0) {
                                        this.game.painter.drawImage(this.graphics, gaugeImages[8], originX + 58, originY + 103, 0);
                                    }
                                    if (byte2[2] >= 0) {
                                        this.game.painter.drawImage(this.graphics, gaugeImages[9], originX + 90, originY + 103, 0);
                                    }
                                    this.graphics.setColor(0xe6e3d0);
                                    AlphaPainter.drawText(this.graphics, "1", originX + 31, originY + 122, 0);
                                    AlphaPainter.drawText(this.graphics, "7", originX + 63, originY + 122, 0);
                                    AlphaPainter.drawText(this.graphics, "*", originX + 95, originY + 122, 0);
                                    // The selector moves by buffTimers[2] × 32 (shift by 5),
                                    // matching the slot spacing. Index 2 lands on x = 89.
                                    this.game.painter.drawImage(this.graphics, heroImages[4], originX + 25 + (this.game.gameLogic.buffTimers[2] << 5)
                                            , originY + 102, 0);
                                } else {
                                    // Sub-page 4 instead shows the two-choice footer, with the
                                    // highlight side taken from buffTimers[2].
                                    drawAligned(frameImages[4], 4, originX + 18, originY + 143 + 25, 5, 7, 0);
                                    drawAligned(frameImages[4], 4, originX + 114, originY + 143 + 25, 5, 7, 1);
                                    if (this.game.gameLogic.buffTimers[2] == 0) {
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
                                this.game.painter.drawImage(this.graphics, heroImages[8], originX + 9, originY + 48, 0);
                                drawDefensePanel();
                                drawItemSlot(0, this.game.gameLogic.items, this.game.gameLogic.slotCol, this.game.gameLogic.slotRow, 114);
                                this.game.painter.drawImage(this.graphics, heroImages[4], originX + 77 + this.game.gameLogic.cursorCol * 18, originY + 26 + this.game.gameLogic.cursorRow * 18, 0);
                                drawAligned(frameImages[5], 4, originX + 11, originY + 147 + 25, 36, 10, 2);
                                drawAligned(frameImages[5], 4, originX + 119, originY + 147 + 25, 36, 10, 3);
                                break;
                        }
                        break;
                    case 3:
                        switch (this.game.gameLogic.flagBytes[1]) {
                            case 0:
                                drawQuestPanel();
                                break;
                            case 1:
                                // The detail pages receive a single selection index: buffTimers[0]
                                // for one view and buffTimers[1] for the other.
                                drawDefenseDetail(this.game.gameLogic.buffTimers[0]);
                                break;
                            case 2:
                                drawWeaponDetail(this.game.gameLogic.buffTimers[1]);
                                break;
                        }
                        break;
                    case 4:
                        switch (this.game.gameLogic.flagBytes[1]) {
                            case 0:
                                drawHeroList();
                                break;
                            case 1:
                                // Hero card and item list both take their index from
                                // buffTimers[0].
                                drawHeroCard(this.game.gameLogic.buffTimers[0]);
                                break;
                            case 2:
                                drawItemList(this.game.gameLogic.buffTimers[0]);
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
                drawDetailPanel();
                break;
            case 17:
                drawField();
                // The overlay is positioned from the logic's cursorX and cursorY, on top of the
                // field.
                drawOverlay(this.game.gameLogic.cursorX, this.game.gameLogic.cursorY);
                break;
            case 18:
                blinkPlayerMarker();
                break;
            case 19:
                drawSelectPanel();
                break;
            case 20:
                drawTabs(game.gameLogic.buffTimers[0]);
                break;
            case 21:
                drawPanelByMode(this.game.gameLogic.buffTimers);
                break;
            case 23:
                drawTradePanel(1);
                break;
            case 30:
                drawStatus();
                break;
            case 31:
                drawBackdrop();
                break;
            case 32:
                drawTitle();
                break;
            case 33:
                drawModePanel(this.game.gameLogic.buffTimers);
                break;
            case 34:
                drawSideInfo();
                break;
            case 36:
                // Only sub-modes 1 and 2 draw anything in this state.
                switch (this.game.gameLogic.flagBytes[0]) {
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
        this.game.keyHandler.keyDown = false;
    }
}
