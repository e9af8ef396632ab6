/*
 * Draws the game's menu, dialogue, map, trade and status panels with MIDP `Graphics`, using images
 * loaded from `/image/` into shared arrays. Each panel first fixes `originX`/`originY`, usually by
 * centring its backdrop image with `centerOn`, then places everything else at fixed offsets from
 * that origin. The meaning of each `frameImages` slot depends on which screen loaded it, so a draw
 * method must run only after the matching image series is in place. Selection and page state are
 * read from `game.gameLogic` (`buffTimers`, `flagBytes`, `lines`), and a few methods write flags
 * back to it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer 
{
	public GameScreen game = null;
	/**
	 * Shared slot array reused by every screen: slot 0 is usually the panel backdrop, and the
	 * other slots mean different pieces depending on which loader filled them last.
	 */
	public Image[] frameImages = new Image[20];

	/**
	 * Target for every draw helper here; all of them assume it is already set before a panel is
	 * painted.
	 */
	private Graphics graphics;

	/**
	 * Panel origin shared between methods: set by `centerOn` or a panel's own assignment, then
	 * read by every later offset, so it must be set before the elements are drawn.
	 */
	private int originX = 0;
	private int originY = 0;

	private int animPhase = 5;

	private Image[] cellImages = new Image[60];
	private Image[] buttonImages = new Image[6];

	public int drawX = 0;

	public int count = 0;

	private Image background = null;
	private int frameIndex = 0;

	private Image[] arrowImages = new Image[4];
	public Image[] gaugeImages = new Image[17];

	/**
	 * Toggles between 0 and 1 on each `blinkPlayerMarker` call, so the marker alternates between
	 * drawn and erased.
	 */
	private int blinkFrame = 0;

	public Image[] bagItemImages = new Image[21];

	private int blinkPhase = 0;
	
	public Image[] bannerImages = new Image[1];
	
	/**
	 * Order matters: slots 0..11 are cleared before reloading so nothing from a previous screen
	 * survives, then 21 flag values are written, then item icons are loaded.
	 */
	public final void loadImages2()
	{
		byte[] flagValues = { 111,112,113,114,115,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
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
			this.game.gameLogic.setFlag(i, flagValues[i]);
		}

		try
		{
			// Only the first five shop items get icons, and an item with id 0 keeps whatever its
			// slot held; the first missing file ends the loop, leaving later icons unloaded.
			for (int i = 0; i < 5; i++)
			{
				if (this.game.gameLogic.shopItems[i].id != 0)
				{
					this.bagItemImages[i] = Image.createImage(new StringBuffer().append("/image/item_").append(this.game.gameLogic.shopItems[i].id).append(".png").toString());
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
	public final void releaseImages3()
	{
		for (int i = 0; i < 20; i++)
		{
			this.frameImages[i] = null;
		}
		for (int i = 0; i < 21; i++)
		{
			this.bagItemImages[i] = null;
		}
		for (int i = 0; i < 21; i++)
		{
			this.game.gameLogic.shopItems[i] = null;
		}
	}

	/**
	 * `flagBytes[0]` selects the layer: 0 draws the field under the main list; 1 draws the list
	 * with a centred detail card on top for the selected row `buffTimers[0]`. Any other value
	 * draws nothing.
	 */
	private void drawDetailPanel()
	{
		switch (this.game.gameLogic.flagBytes[0])
		{
			case 0:
				drawField();
				drawMainPanel();
				break;
			case 1:
			{
				drawMainPanel();
				UiRenderer lq = this;
				centerOn(lq.frameImages[1]);
				lq.game.painter.drawImage(lq.graphics, lq.frameImages[1], lq.originX, lq.originY, 0);
				lq.game.painter.drawImage(lq.graphics, lq.frameImages[7], lq.originX + 8, lq.originY + 11, 0);
				// The selected index is used directly as a slot in `bagItemImages` and
				// `shopItems`, so it must lie in 0..4 for the icon and name to match the list.
				lq.game.painter.drawImage(lq.graphics, lq.bagItemImages[lq.game.gameLogic.buffTimers[0]], lq.originX + 9, lq.originY + 12, 0);
				lq.graphics.setColor(5977872);
				AlphaPainter.drawText(lq.graphics, lq.game.gameLogic.shopItems[lq.game.gameLogic.buffTimers[0]].name, lq.originX + 32, lq.originY + 8, 0);
				lq.drawSprite(15131600, 0, lq.originX + 33, lq.originY + 30, 1);
				lq.graphics.setColor(10720634);
				lq.graphics.drawLine(lq.originX + 4, lq.originY + 52, lq.originX + 128, lq.originY + 52);
				lq.graphics.setColor(15131600);
				lq.game.painter.drawImage(lq.graphics, lq.frameImages[7], lq.originX + 8, lq.originY + 61, 0);
				lq.game.painter.drawImage(lq.graphics, lq.bagItemImages[5], lq.originX + 9, lq.originY + 62, 0);
				AlphaPainter.drawText(lq.graphics, "远古符文", lq.originX + 35, lq.originY + 63, 0);
				lq.game.painter.drawImage(lq.graphics, lq.frameImages[9], lq.originX + 15, lq.originY + 85, 0);
				lq.game.painter.drawImage(lq.graphics, lq.frameImages[7], lq.originX + 8, lq.originY + 96, 0);
				lq.game.painter.drawImage(lq.graphics, lq.bagItemImages[6], lq.originX + 9, lq.originY + 97, 0);
				// Picks the fragment label for the selected row; an index outside 0..4 leaves that
				// line blank.
				switch (lq.game.gameLogic.buffTimers[0])
				{
					case 0:
						AlphaPainter.drawText(lq.graphics, "凯塞碎片", lq.originX + 35, lq.originY + 98, 0);
						break;
					case 1:
						AlphaPainter.drawText(lq.graphics, "米歇尔碎片", lq.originX + 35, lq.originY + 98, 0);
						break;
					case 2:
						AlphaPainter.drawText(lq.graphics, "皮雷碎片", lq.originX + 35, lq.originY + 98, 0);
						break;
					case 3:
						AlphaPainter.drawText(lq.graphics, "纳尔塞碎片", lq.originX + 35, lq.originY + 98, 0);
						break;
					case 4:
						AlphaPainter.drawText(lq.graphics, "斯特尔碎片", lq.originX + 35, lq.originY + 98, 0);
				}
				AlphaPainter.drawText(lq.graphics, "组合", 120, lq.originY + 121, 1);
				lq.drawAligned(lq.frameImages[11], 4, lq.originX + 88, lq.originY + 141, 36, 10, 3);
				break;
			}
		}
	}

	/**
	 * Rows are 22 pixels apart starting at `originY + 28`. The highlight bar is painted before the
	 * icon squares and names so it stays behind them, and the selected row's name uses the
	 * highlight colour instead of the normal one.
	 */
	private void drawMainPanel()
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
		this.graphics.fillRoundRect(this.originX + 38, this.originY + 28 + this.game.gameLogic.buffTimers[0] * 22, 104, 20, 3, 3);
		for (int i = 0; i < 5; i++)
		{
			this.graphics.fillRoundRect(this.originX + 19, this.originY + 28 + i * 22, 25, 20, 3, 3);
		}
		for (int i = 0; i < 5; i++)
		{
			this.game.painter.drawImage(this.graphics, this.bagItemImages[i], this.originX + 24, this.originY + 30 + i * 22, 0);

			if (i == this.game.gameLogic.buffTimers[0])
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
	private void drawListItems(byte selected, int firstIndex)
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
				this.game.gameLogic.dialogueEnded = true;
			}
		}

		// Cleared every call, so the caller's redraw request is consumed once this page has been
		// painted.
		this.game.gameLogic.dialogueRedraw = false;
	}

	/**
	 * Like `drawMainPanel`, but without icons: each of the five rows shows its `lines` text only
	 * when its linked stage is cleared, and `?` otherwise.
	 */
	private void drawSelectPanel()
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
		this.graphics.fillRoundRect(this.originX + 18, this.originY + 28 + this.game.gameLogic.buffTimers[0] * 22, 129, 20, 3, 3);

		for (int i = 0; i < 5; i++)
		{
			if (i == this.game.gameLogic.buffTimers[0])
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
		AlphaPainter.drawText(this.graphics, this.game.gameLogic.currentSound, this.originX + 70, this.originY + 6, 1);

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

		if (this.game.gameLogic.chapter != 0)
		{
			if (this.game.gameLogic.bossMode > 1)
				total += (this.game.gameLogic.chapter << 1);
			else
				total += (this.game.gameLogic.chapter - 1 << 1);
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
		if ((this.game.gameLogic.stage != 30) && (this.game.gameLogic.stage > 10) && (this.game.gameLogic.stage < 38))
		{
			this.graphics.setColor(16711680);
			AlphaPainter.drawText(this.graphics, "地下无法显示", 120, this.originY + 80, 1);
		}
		else
		{
			// Each tile is 2 pixels and the outer ring of `tileFlags` is skipped, so the map is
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
					if ((this.game.gameLogic.tileFlags[(row + 1)][(col + 1)] == 1) || (this.game.gameLogic.tileFlags[(row + 1)][(col + 1)] == 2))
					{
						fillDot(6697728, mapLeft + (col << 1), mapTop + (row << 1));
					}
					else if ((this.game.gameLogic.tileFlags[(row + 1)][(col + 1)] >= 10) && (this.game.gameLogic.tileFlags[(row + 1)][(col + 1)] <= 14))
					{
						fillDot(16763904, mapLeft + (col << 1), mapTop + (row << 1));
					}
					else if (this.game.gameLogic.tileFlags[(row + 1)][(col + 1)] >= 50)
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
		if ((this.game.gameLogic.stage == 30) || (this.game.gameLogic.stage <= 10) || (this.game.gameLogic.stage >= 38))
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
	private void drawTabs(byte tab)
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
	 * Dispatches on `flagBytes[0]` (0..2) to the three mode bodies after drawing the shared frame
	 * and title; other values draw only the frame.
	 */
	private void drawPanelByMode(byte[] data)
	{
		centerOn(this.frameImages[0]);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 8);
		switch (this.game.gameLogic.flagBytes[0])
		{
			case 0:
				drawModeZero(data);
				break;
			case 1:
				drawModeOne(data);
				break;
			case 2:
				drawModeTwo(data);
		}
	}

	private void drawModeZero(byte[] data)
	{
		drawAligned(this.frameImages[3], 4, this.originX + 40, this.originY + 42, 5, 7, 0);
		drawAligned(this.frameImages[3], 4, this.originX + 120, this.originY + 42, 5, 7, 1);

		drawAligned(this.frameImages[2], 4, this.originX + 58, this.originY + 39, 52, 10, data[0]);
		drawLineColor(13613192, this.originX + 25, this.originY + 55, this.originX + 138, this.originY + 55);
		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);

		this.graphics.setColor(6170371);

		// With a saved record its first four `lines` are drawn 19 pixels apart; otherwise one
		// placeholder is centred in the panel.
		if (this.game.gameLogic.hasRecord)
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

	private void drawModeOne(byte[] data)
	{
		drawAligned(this.frameImages[2], 4, this.originX + 58, this.originY + 39, 52, 10, data[0]);

		drawLineColor(13613192, this.originX + 25, this.originY + 55, this.originX + 138, this.originY + 55);
		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);

		drawSprite(6170371, 0, this.originX + 35, this.originY + 70, 5);

		drawAligned(this.frameImages[3], 4, this.originX + 33, this.originY + 150, 5, 7, 0);
		drawAligned(this.frameImages[3], 4, this.originX + 129, this.originY + 150, 5, 7, 1);

		// The highlight slot sits under the left or right button depending on whether
		// `buffTimers[1]` is 0. It is drawn before the two button labels so they appear on top of
		// it.
		if (this.game.gameLogic.buffTimers[1] == 0)
			drawAligned(this.frameImages[4], 4, this.originX + 44, this.originY + 148, 36, 10, 4);
		else
			drawAligned(this.frameImages[4], 4, this.originX + 85, this.originY + 148, 36, 10, 4);
		drawAligned(this.frameImages[4], 4, this.originX + 52, this.originY + 149, 36, 10, 0);
		drawAligned(this.frameImages[4], 4, this.originX + 92, this.originY + 149, 36, 10, 1);
	}

	private void drawModeTwo(byte[] data)
	{
		drawAligned(this.frameImages[2], 4, this.originX + 58, this.originY + 39, 52, 10, data[0]);

		drawLineColor(13613192, this.originX + 25, this.originY + 55, this.originX + 138, this.originY + 55);
		drawLineColor(13613192, this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);

		drawSprite(6170371, 0, this.originX + 35, this.originY + 70, 5);
	}

	private void drawTradePanel(int index)
	{
		centerOn(this.frameImages[0]);

		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 4);

		drawAligned(this.frameImages[3], 4, this.originX + 57, this.originY + 6, 53, 14, 9);
		this.graphics.setColor(13613192);
		this.graphics.drawLine(this.originX + 25, this.originY + 142, this.originX + 138, this.originY + 142);
		drawSprite(6170371, 0, this.originX + 35, this.originY + 60, 5);
		drawAligned(this.frameImages[1], 4, this.originX + 33, this.originY + 150, 5, 7, 0);
		drawAligned(this.frameImages[1], 4, this.originX + 129, this.originY + 150, 5, 7, 1);

		// Same choice as in `drawModeOne`, but keyed on `buffTimers[0]`.
		if (this.game.gameLogic.buffTimers[0] == 0)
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
	private void drawBackdrop()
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
	private void drawTitle()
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

		// The text band starts just under the title and is `itemsPerPage` pixels tall. Lines start
		// three rows of `fontHeight + 8` below it and move up as `counters[0]` grows, and the
		// value `drawLines` returns is stored in `baseTime`.
		this.graphics.setClip(0, 20 + this.frameImages[0].getHeight(), 240, this.game.gameLogic.itemsPerPage);

		this.game.gameLogic.baseTime = this.game.playerData.drawLines(this.graphics, 16777215, this.game.gameLogic.lines, 20, 20 + this.frameImages[0].getHeight() + (this.game.gameLogic.fontHeight + 8) * 3 - this.game.gameLogic.counters[0], this.game.gameLogic.lines.length, 8);
		this.graphics.setClip(0, 0, 240, 320);
	}

	private void drawModePanel(byte[] data)
	{
		centerOn(this.frameImages[0]);

		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 8);
		// Offset by one from `drawPanelByMode`: case 0 is its own page with a single button, and
		// cases 1..3 reuse mode bodies zero, one and two.
		switch (this.game.gameLogic.flagBytes[0])
		{
			case 0:
				drawSprite(6170371, 0, this.originX + 35, this.originY + 40, 5);
				drawAligned(this.frameImages[4], 4, this.originX + 106, this.originY + 148, 36, 10, 3);
				break;
			case 1:
				drawModeZero(data);
				break;
			case 2:
				drawModeOne(data);
				break;
			case 3:
				drawModeTwo(data);
		}
	}

	public final void loadBoxImage()
	{
		loadImageSeries(this.bannerImages, 0, 1, "box_", 4);
	}

	/**
	 * Error codes 12 and 13 repaint the field under the banner first. Codes fall into two colour
	 * groups for the message, and a code in neither group keeps whatever colour was last set.
	 */
	private void drawStatus()
	{
		if ((this.game.gameLogic.errorCode == 12) || (this.game.gameLogic.errorCode == 13))
		{
			drawField();
		}
		this.game.painter.drawImage(this.graphics, this.bannerImages[0], 120, 192, 3);

		switch (this.game.gameLogic.errorCode)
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

		AlphaPainter.drawText(this.graphics, this.game.gameLogic.message2, 120, 182, 1);
	}

	private void drawSideInfo()
	{
		centerOn(this.frameImages[0]);
		this.game.painter.drawImage(this.graphics, this.frameImages[0], this.originX, this.originY, 0);

		drawAligned(this.frameImages[1], 4, this.originX + 57, this.originY + 6, 53, 14, 12);
		drawSprite(6170371, 0, this.originX + 25, this.originY + 30, 5);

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
		drawSprite(6170371, 0, this.originX + 35, this.originY + 55, 5);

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
		Font font = Font.getFont(0, 0, 8);
		this.graphics.setFont(font);
		this.graphics.setColor(color);
		AlphaPainter.drawText(this.graphics, text, x, y, anchor);
		Font font1 = Font.getFont(0, 0, 8);
		this.graphics.setFont(font1);
	}
}
