/*
 * Renders the bottom status bar and the inventory, stat, skill and defense menus on a 240-by-320
 * canvas, from the images held here and the state in game.gameLogic. The load methods fill the
 * image arrays: frameImages for shared menu chrome, heroImages for the menu page chosen by
 * flagBytes[0], and itemImages from each item's count. The unload methods drop those references.
 * Every draw method places things relative to originX/originY, which drawStatusPanel recomputes
 * and the detail views set through centerOn, so the origin must be current before dependent
 * drawing. Some draw calls also change game state, because the message, bonus and combo timers
 * count down once per drawn frame.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {

    /**
     * Owning screen; its painter, gameLogic, stateId and text tables feed every method, so it must
     * be set before any load or draw call.
     */
    public GameScreen game = null;
    /**
     * Shared menu images; loadImages clears all 20 slots and refills them, and drawItemSlot reads
     * slot 14 while stateId is 15.
     */
    public Image[] frameImages = new Image[20];
    /**
     * Page-specific images whose slot meanings depend on which flagBytes[0] case loadHeroImages
     * ran last, e.g. slot 9 holds the item-level strip only after case 2.
     */
    private Image[] heroImages = new Image[15];
    /**
     * Target of every draw and clip call in this class.
     */
    private Graphics graphics;
    /**
     * Top-left corner shared by all panel layouts; every offset below is added to it, so a stale
     * value shifts a whole panel.
     */
    private int originX = 0;
    private int originY = 0;  
    private int animPhase = 5;  
    private Image[] cellImages = new Image[60];
    private Image[] buttonImages = new Image[6];
    public int drawX = 0;
    public int count = 0;    
    private Image overlay = null;  
    private Image highlight = null;
    private int frameIndex = 0;
    private Image[] arrowImages = new Image[4];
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
     * cell whose item count is 0 keeps whatever reference it had.
     */
    public Image[] itemImages = new Image[28];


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
            clipWidth(game.gameLogic.atk, game.gameLogic.health, gaugeImages[1].getWidth()), gaugeImages[1].getHeight());
        game.painter.drawImage(graphics, gaugeImages[1], originX + 14, originY + 4, 0);
        // The clip is reset after each gauge; otherwise the next gauge, and everything after it,
        // would be cut to the previous gauge's rectangle.
        graphics.setClip(0, 0, 240, 320);        

        graphics.setClip(originX + 14, originY + 13,
            clipWidth(game.gameLogic.def, game.gameLogic.defenseCurrent, gaugeImages[2].getWidth()), gaugeImages[2].getHeight());
        game.painter.drawImage(graphics, gaugeImages[2], originX + 14, originY + 13, 0);
        graphics.setClip(0, 0, 240, 320);        

        graphics.setClip(originX + 37, originY + 22,
            clipWidth(game.gameLogic.expNeeded, game.gameLogic.cooldown, gaugeImages[3].getWidth()), gaugeImages[3].getHeight());
        game.painter.drawImage(graphics, gaugeImages[3], originX + 37, originY + 22, 0);
        graphics.setClip(0, 0, 240, 320);        
        // health 低于 atk 的四分之一时闪烁
        if(game.gameLogic.atk / 4 > game.gameLogic.health){
            // Blinks only while health is below atk/4 with integer division; e.g. atk 100 gives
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
        drawNumber(gaugeImages[6], game.gameLogic.level - 49, originX + 9, originY + 21, 4, 6, 7, 0);        
        // 装备洞
        for (int i = 0; i < 3; i++) {
            // The first three slotCards entries are item indices, and a negative value means an
            // empty slot; a filled slot shows its icon and that item's stats[1] as a number.
            if (game.gameLogic.slotCards[i] >= 0) {
                game.painter.drawImage(graphics, gaugeImages[i + 7], originX + 66 + i * 17, originY + 3, 0);                
                drawNumber(gaugeImages[6], game.gameLogic.items[game.gameLogic.slotCards[i]].stats[1],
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
            // The banner color is chosen by exact text match on message2; any other text is drawn
            // in white.
            if (game.gameLogic.message2.equals("时空门开启!")) {
                graphics.setColor(0x33ff33);
            } else if (game.gameLogic.message2.equals("魔法不足!!")) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0xffffff);
            }            
            // For the first special message, the banner is skipped on the frame where messageTimer
            // equals 10, which briefly hides it at that tick.
            if (!game.gameLogic.message2.equals("时空门开启!") || game.gameLogic.messageTimer != 10) {
                game.painter.drawImage(graphics, gaugeImages[11], 120, originY - 24, 1);
                AlphaPainter.drawText(graphics, game.gameLogic.message2, 120, originY - 22, 1);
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
	 * path "/image/item_" plus the item's count plus ".png", e.g. count 151 gives
	 * "/image/item_151.png".
	 */
	public final void loadImages() {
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
				// Cells with count 0 are skipped and are not nulled, so their old references
				// survive until unloadAll runs.
				if (game.gameLogic.items[j].count != 0) {
					this.itemImages[j] = Image
							.createImage(new StringBuffer().append("/image/item_").append(game.gameLogic.items[j].count).append(".png")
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
	 * Picks the heroImages set for the menu page in flagBytes[0], cases 0 to 4, with each case's
	 * index pairs chaining end to start. Any other value loads nothing. Slots are not cleared
	 * first, so slots that a case does not fill keep the images from an earlier page unless
	 * unloadHeroImages ran.
	 */
	public final void loadHeroImages() {
		// In case 0 the character image series depends on gameLogic.mode.
		switch (game.gameLogic.flagBytes[0]) {
			case 0 : {
				loadImageSeries(this.heroImages, 0, 1, "heroCh_", game.gameLogic.mode);
				loadImageSeries(this.heroImages, 1, 6, "heroInfo_", 2);
				break;
			}
			case 1 : {
				loadImageSeries(this.heroImages, 0, 2, "heroInfo_", 0);
				loadImageSeries(this.heroImages, 2, 3, "heroInfo_", 5);
				break;
			}
			case 2 : {
				loadImageSeries(this.heroImages, 0, 1, "box_", 2);
				loadImageSeries(this.heroImages, 1, 9, "inven_", 0);
				loadImageSeries(this.heroImages, 9, 10, "itemLevel_", 0);
				loadImageSeries(this.heroImages, 10, 11, "box_", 4);
				break;
			}
			case 3 : {
				loadImageSeries(this.heroImages, 0, 1, "box_", 2);
				loadImageSeries(this.heroImages, 1, 3, "inven_", 2);
				break;
			}
			case 4 : {
				loadImageSeries(this.heroImages, 0, 1, "box_", 2);
				loadImageSeries(this.heroImages, 1, 2, "questTap_", 0);
				break;
			}
		}
	}
    /**
     * Drops every frame, hero and item image reference so they can be garbage collected, then has
     * gameLogic clear its own buffers. Any draw call after this needs a reload first.
     */
    public final void unloadAll() 
    {        
        for (int i = 0; i < 20; i++) {
            frameImages[i] = null;
        }        
        for (int i = 0; i < 15; i++) {
            heroImages[i] = null;
        }        
        for (int i = 0; i < 28; i++) {
            itemImages[i] = null;
        }        
        // Called last, after the image references here have been released.
        game.gameLogic.clearBuffers();
    }	
    public final void unloadHeroImages() 
    {        
        for (int i = 0; i < 15; i++) {
            heroImages[i] = null;
        }
    }
    /**
     * Draws the character sheet: the stat numbers sit in rows 11 px apart starting at originY + 46
     * (46, 57, 68, 79, 90), with divider lines between them at 54, 65, 76 and 87.
     */
    private void drawStats() 
    {
        game.painter.drawImage(graphics, heroImages[0], originX + 19, originY + 46, 0);        
        drawCenteredText(game.choiceNames[game.gameLogic.mode], 0x67220f, originX + 116, originY + 25, 1);        
        // All five stat numbers use the same digit image, 7-by-8 cells, at a fixed x of originX +
        // 47.
        drawNumber(frameImages[8], game.gameLogic.gold, originX + 47, originY + 46, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.eAgility, originX + 47, originY + 57, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.coins, originX + 47, originY + 68, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.agility2, originX + 47, originY + 79, 7, 8, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.charm, originX + 47, originY + 90, 7, 8, 7, 0);
        drawAligned(heroImages[2], 4, originX + 114, originY + 56, 28, 7, 0);
        drawNumber(frameImages[8], game.gameLogic.combo, originX + 118, originY + 66, 7, 8, 7, 0);        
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
	private void drawAttributePanel(byte[] selection) {
		this.drawStats();
		// Clipping to a 17-by-7 window at row selection[0] * 11 shows only that row's slice of
		// heroImages[1], which is drawn at the sheet's top, e.g. selection 2 reveals y 68 to 74.
		this.graphics.setClip(this.originX + 19, this.originY + 46 + selection[0] * 11, 17, 7);
		this.game.painter.drawImage(this.graphics, this.heroImages[1], this.originX + 19, this.originY + 46, 0);
		this.graphics.setClip(0, 0, 240, 320);
		// Left and right arrows, frames 0 and 1, flank the selected row at the same y as the clip
		// window.
		this.drawAligned(this.frameImages[4], 4, this.originX + 42, this.originY + 46 + selection[0] * 11, 5, 7, 0);
		this.drawAligned(this.frameImages[4], 4, this.originX + 68, this.originY + 46 + selection[0] * 11, 5, 7, 1);
		this.game.painter.drawImage(this.graphics, this.frameImages[7], this.originX + 104, this.originY + 92, 0);
		// The sprite below the sheet is hidden when flagBytes[1] equals 2.
		if (this.game.gameLogic.flagBytes[1] != 2) {
			this.drawSprite(0x5b3710, 0, this.originX + 12, this.originY + 112, 1);
		}
		this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
		this.drawAligned(this.frameImages[5], 4, this.originX + 119, this.originY + 147, 36, 10, 3);
	}
	/**
	 * Draws the two-pane item view: a 4-by-4 grid of empty cell frames at an 18 px pitch, plus a
	 * scrollbar whose thumb moves down by one thumb height per gameLogic.scrollRows.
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
				this.game.painter.drawImage(this.graphics, this.heroImages[2], this.originX + 78 + col * 18, this.originY + 27 + row * 18, 0);
			}
		}
		this.game.painter.drawImage(this.graphics, this.heroImages[6], this.originX + 152, this.originY + 26, 0);
		// Thumb y = originY + 32 + thumbHeight * scrollRows; e.g. a 10 px thumb at scrollRows 3
		// sits at originY + 62.
		this.game.painter.drawImage(this.graphics, this.heroImages[7], this.originX + 152, this.originY + 32 + this.heroImages[7].getHeight() * game.gameLogic.scrollRows,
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
				if (this.game.gameLogic.items[col + (row << 2)].count != 0) {
					this.game.painter.drawImage(this.graphics, this.itemImages[col + (row << 2)], this.originX + 78 + col * 18, this.originY + 27 + row * 18 + game.gameLogic.scrollY, 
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
        if (items[index].count != 0) 
        {
            String itemName = items[index].name;
            // Only the inventory layout adds the equipped suffix and, for counts of 100 or more,
            // the quantity from stats[1].
            if (modeIndex == 0) 
            {
                if (items[index].equipped == 1) 
                {
                    itemName = new StringBuffer().append(itemName).append("(装备)").toString();
                }
                if (items[index].count >= 100) 
                {
                    itemName = new StringBuffer().append(itemName).append("(").append(items[index].stats[1]).append("个)").toString();
                }
            }
            // Items with count 100 or more get a fixed text color; others take the color chosen by
            // setStatusColor.
            if (items[index].count >= 100) 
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
                    this.drawAligned(this.heroImages[9], 4, this.originX + 8, this.originY + yOffset + 1, 13, 11, items[index].level - 1);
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
     * Draws the seven equipment slots. If the cursor item is equipped and flagBytes[1] is not 0,
     * it frames the slot matching that item's slot value, then draws each worn item's icon.
     */
    private void drawEquipSlots(Item[] items, byte[] slotItems) 
    {
        // The cursor index uses the 4-wide inventory layout: cursorX + cursorY * 4.
        int index = game.gameLogic.cursorX + (game.gameLogic.cursorY << 2);        
        // Slot values map to fixed positions: 2 to (28,27), 5 to (47,27), 6 to (47,46), 0 to
        // (9,65), 3 to (28,46), 1 to (47,65) and 4 to (28,84).
        if (items[index].equipped == 1 && game.gameLogic.flagBytes[1] != 0) 
        {
            if (items[index].slot == 2) 
            {
                this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 28, this.originY + 27,
                        0);
            }            
            if (items[index].slot == 5) 
            {
                this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 47, this.originY + 27,
                        0);
            }            
            if (items[index].slot == 6) 
            {
                this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 47, this.originY + 46,
                        0);
            }            
            if (items[index].slot == 0) 
            {
                this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 9, this.originY + 65,
                        0);
            }            
            if (items[index].slot == 3) 
            {
                this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 28, this.originY + 46,
                        0);
            }            
            if (items[index].slot == 1) 
            {
                this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 47, this.originY + 65,
                        0);
            }            
            if (items[index].slot == 4) 
            {
                this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 28, this.originY + 84,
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
     * Draws the popup for the cursor item: icon, level badge, name, a description sprite, nonzero
     * stats with labels, fixed extra lines for some counts, and the browsing arrows. itemsPerPage
     * is used only as line spacing, with a row pitch of 1 + itemsPerPage.
     */
    private void drawItemDetail(Item[] items, int itemsPerPage) 
    {
        // 两行分别是 slot 为 0 与 slot 为 1~4 时的属性标签下标
        byte[][] statMapping = new byte[][] {{0, 2, 4, 7, 8}, {1, 3, 9, 5, 6}};
        // Uses the same 4-wide cursor index as drawEquipSlots.
        int index = game.gameLogic.cursorX + (game.gameLogic.cursorY << 2);        
        this.centerOn(this.heroImages[0]);
        this.game.painter.drawImage(this.graphics, this.heroImages[0], this.originX, this.originY, 0);
        this.game.painter.drawImage(this.graphics, this.heroImages[3], this.originX + 8, this.originY + 11, 0);
        this.game.painter.drawImage(this.graphics, this.itemImages[index], this.originX + 9, this.originY + 12, 0);        
        if (items[index].level > 0) 
        {
            this.drawAligned(this.heroImages[9], 4, this.originX + 8, this.originY + 31, 13, 11, items[index].level - 1);
        }        
        if (items[index].count >= 100) 
        {
            this.graphics.setColor(0x5b3710);
        } 
        else 
        {
            this.setStatusColor(items, index);
        }                
        AlphaPainter.drawText(this.graphics, items[index].name, this.originX + 32, this.originY + 5, 0);
        this.drawSprite(0xe6e3d0, 0, this.originX + 32, this.originY + 25, 1);        
        this.drawLineColor(0xa3957a, this.originX + 4, this.originY + 50, this.originX + 128, this.originY + 50);
        this.graphics.setColor(0xe6e3d0);        
        // index1 counts printed stat rows, so zero stats leave no gap; e.g. with a pitch of 13 the
        // rows fall at originY + 54, 67 and 80.
        int i = 0;
        int index1 = 0;
        for (; i < 5; ++i) 
        {
            if (items[index].stats[i] != 0) 
            {
                // Slot 0 takes its labels from row 0 of statMapping; stat 0 also adds
                // GameState.sumGrowth(stat, level) to show the leveled value.
                if (items[index].slot == 0) 
                {
                    if (i == 0) 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[0][i]]).append(items[index].stats[i] + GameState.sumGrowth(items[index].stats[i], items[index].level)).toString(), this.originX + 10, this.originY + 54 + index1 * (1 + itemsPerPage), 0);
                    } 
                    else 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[0][i]]).append(items[index].stats[i]).toString(), this.originX + 10, this.originY + 54 + index1 * (1 + itemsPerPage), 0);
                    }
                } 
                else 
                {
                    // Slots outside 1 to 4 print nothing but still advance index1, which leaves a
                    // blank row for each nonzero stat.
                    if (items[index].slot <= 0 || items[index].slot >= 5) 
                    {
                        ++index1;
                        continue;
                    }                    
                    // Slots 1 to 4 use row 1 labels, with the same growth bonus on stat 0.
                    if (i == 0) 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[1][i]]).append(items[index].stats[i] + GameState.sumGrowth(items[index].stats[i], items[index].level)).toString(), this.originX + 10, this.originY + 54 + index1 * (1 + itemsPerPage), 0);
                    } 
                    else 
                    {
                        AlphaPainter.drawText(this.graphics,
                                new StringBuffer().append(this.game.statLabels[statMapping[1][i]]).append(items[index].stats[i]).toString(), this.originX + 10, this.originY + 54 + index1 * (1 + itemsPerPage), 0);
                    }
                }                
                ++index1;
            }
        } 
        // These counts get two fixed extra lines of centered text at x 120.
        if (items[index].count == 159 || items[index].count == 160 ||
            items[index].count == 151) 
        {
            AlphaPainter.drawText(this.graphics, "服务器任务", 120, this.originY + 80, 1);
            AlphaPainter.drawText(this.graphics, "关键物品", 120, this.originY + 100, 1);
        } 
        else if (items[index].count == 7 || items[index].count == 15 || items[index].count == 23) 
        {
            AlphaPainter.drawText(this.graphics, "攻击龙时", 120, this.originY + 103, 1);
            AlphaPainter.drawText(this.graphics, "攻击力上升", 120, this.originY + 120, 1);
        }        
        // The arrows are hidden in menu modes 1, 2 and 5; the frameImages[6] button below always
        // shows, using buffTimers[0] as its frame.
        if (game.gameLogic.menuMode != 1 && game.gameLogic.menuMode != 2 && game.gameLogic.menuMode != 5) 
        {
            this.drawAligned(this.frameImages[4], 4, this.originX + 38, this.originY + 142 + 25, 5, 7, 0);
            this.drawAligned(this.frameImages[4], 4, this.originX + 90, this.originY + 142 + 25, 5, 7, 1);
        }
        this.drawAligned(this.frameImages[6], 4, this.originX + 50, this.originY + 140 + 25, 30, 10,
                game.gameLogic.buffTimers[0]);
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
	 * to 5 show lines[selected - 1] and its sprite.
	 */
	private void drawDefenseDetail(int selected) {
		// The highlight box follows buffTimers[0] in 19 px steps, the same pitch as the icon rows.
		this.drawRoundBox(0, 0xa3957a, this.originX + 9, this.originY + 25 + game.gameLogic.buffTimers[0] * 19, 37, 20, 5);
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
			this.drawSprite(0x4b391f, 1, this.originX + 51, this.originY + 54, 1);
		}
		else {
			AlphaPainter.drawText(this.graphics, "防守", this.originX + 51, this.originY + 32, 0);
			AlphaPainter.drawText(this.graphics, "防御前方敌", this.originX + 51, this.originY + 54, 0);
			AlphaPainter.drawText(this.graphics, "人的攻击", this.originX + 51,this.originY + 54 +  game.gameLogic.fontHeight + 2, 0);
		}

		this.drawAligned(this.frameImages[5], 4, this.originX + 11, this.originY + 147, 36, 10, 2);
	}
    /**
     * Shows the popup for the current defense (buffTimers[0], where 0 means plain and n means type
     * n - 1) above three hotkey slots spaced 32 px apart, with the slot at index highlighted.
     */
    private void drawWeaponDetail(int index) 
    {
        this.centerOn(this.heroImages[0]);
        this.game.painter.drawImage(this.graphics, this.heroImages[0], this.originX, this.originY, 0);
        this.game.painter.drawImage(this.graphics, this.heroImages[1], this.originX + 8, this.originY + 11,
                0);        
        // A positive buffTimers[0] selects icon frame and text line buffTimers[0] - 1; 0 falls
        // back to the plain icon and fixed text.
        if (game.gameLogic.buffTimers[0] > 0) 
        {
            this.drawAligned(this.gaugeImages[10], 4, this.originX + 9, this.originY + 12, 16, 16,
                    game.gameLogic.buffTimers[0] - 1);
            this.graphics.setColor(0x4b391f);
            AlphaPainter.drawText(this.graphics, game.gameLogic.lines[game.gameLogic.buffTimers[0] - 1], this.originX + 32, this.originY + 13, 0);
        } 
        else 
        {
            this.game.painter.drawImage(this.graphics, this.gaugeImages[12], this.originX + 9, this.originY + 12,
                    0);
            this.graphics.setColor(0x4b391f);
            AlphaPainter.drawText(this.graphics, "防守", this.originX + 32, this.originY + 13, 0);
        }
        this.drawSprite(0xe6e3d0, 1, this.originX + 10, this.originY + 55, 1);
        this.drawAligned(this.frameImages[6], 4, this.originX + 50, this.originY + 140 + 25, 30, 10, 3);
        this.drawAligned(this.frameImages[4], 4, this.originX + 14, this.originY + 108 + 25, 5, 7, 0);
        this.drawAligned(this.frameImages[4], 4, this.originX + 113, this.originY + 108 + 25, 5, 7, 1);
        this.game.painter.drawImage(this.graphics, this.heroImages[1], this.originX + 25, this.originY + 102,
                0);
        this.game.painter.drawImage(this.graphics, this.heroImages[1], this.originX + 57, this.originY + 102,
                0);
        this.game.painter.drawImage(this.graphics, this.heroImages[1], this.originX + 89, this.originY + 102,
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
        this.game.painter.drawImage(this.graphics, this.heroImages[2], this.originX + 25 + (index << 5), this.originY + 102,
                0);
        this.graphics.setColor(0xa3957a);
        this.graphics.drawLine(this.originX + 4, this.originY + 52, this.originX + 128, this.originY + 52);
    }
}
