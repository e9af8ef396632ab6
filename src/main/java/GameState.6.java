/*
 * Keeps the play state of a tile-based game and runs its enemies. initEnemies fills monsters from
 * enemyTemplates and enemyNames through loadEnemyTemplate. Ordinary enemies get a random free spot
 * through resetEnemy and isFreeSpot, while equippedItem 23, 29 or 37 sets up a boss at a fixed
 * spot. Each call of runBossAi advances a state machine on monsters[0]: steerEnemy, canMoveTo and
 * isPathClear chase the player, and attack states lower health and may set activeAttack.
 * checkHealth moves dying monsters into states 7 or 9, and checkObjective counts kills per stage
 * until bonusTimer is set. monsters, enemyCount, partIds, kindWidths and the template tables must
 * be filled before any of this runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class GameState
{
	public GameScreen game = null;
	/**
	 * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; fontHeight
	 * is read once from it.
	 */
	private Font font = Font.getFont(0, 0, 8);
	public int fontHeight = font.getHeight();
	private Random random = new Random();
	public byte[] flagBytes = new byte[3];
	public int totalCount = 0;
	public String messageText = null;
	public byte activeAttack = 0;
	public byte modeFlag = 0;
	public int timerValue = 0;
	public int stepValue = 0;
	public int levelValue = 0;
	public int indexValue = 0;
	public int limitValue = 0;
	public int health = 0;
	public int scoreValue = 0;
	public int tickValue = 0;
	public int lastValue = 0;
	public byte modeState = 0;
	public byte nextScene = 0;
	public byte equippedItem = 0;
	public String titleText = null;
	public byte cooldown2 = 0;
	/**
	 * Dimensions are only given here; the map is read through tileAt.
	 */
	public byte[][] tileMap = new byte[61][60];
	public int mapCols = 0;
	public int mapRows = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	/**
	 * Pixel offsets that resetEnemy adds to spawn coordinates and that canMoveTo adds to every
	 * tile probe.
	 */
	public byte offsetX = 0;
	public byte offsetY = 0;
	public byte actionState = 0;
	public int playerX = 0;
	public int playerY = 0;
	/**
	 * -1 is the idle value written back when monster 0 of boss variant 1 finishes dying.
	 */
	public byte pendingSpell = -1;
	/**
	 * Set to 1 by every special-attack hit in runBossAi; it is never cleared here.
	 */
	public byte monsterAttacked = -1;
	public Monster[] monsters = null;
	public byte enemyCount = 0;
	/**
	 * Indexed by the monster kind (0 or 1) to give the part code that checkObjective matches
	 * against its tables.
	 */
	private byte[] partIds = new byte[2];
	/**
	 * Scratch array shared by every canMoveTo call; it holds the two tiles probed in the facing
	 * direction.
	 */
	private byte[] probeTiles = new byte[2];
	/**
	 * Indexed by monster kind; the collision boxes in isPathClear are derived from these widths.
	 */
	public byte[] kindWidths = new byte[2];
	/**
	 * Each row needs at least 13 entries, laid out as loadEnemyTemplate reads them.
	 */
	private int[][] enemyTemplates = null;
	private String[] enemyNames = null;
	/**
	 * Entries 0, 1 and 2 must be zero for attacks 1, 3 and 2 respectively to be started in
	 * runBossAi.
	 */
	private int[] bonusFlags = new int[6];
	public Drop[] drops = new Drop[18];
	public byte stage = 0;
	public byte bossMode = 0;
	/**
	 * Only the first three entries are used here, as per-stage kill counters in checkObjective.
	 */
	public int[] counters2 = new int[4];
	public byte bonusTimer = 0;

	/**
	 * monsters must already hold at least enemyCount slots. Each slot gets a new Monster. In boss
	 * arenas every slot gets template 0, state 2 (walking) and the same spot p[1]. Otherwise
	 * resetEnemy places the monster randomly.
	 */
	private void initEnemies()
	{
		for (int i = 0; i < enemyCount; i++)
		{
			monsters[i] = new Monster();

			// Only row 1 of each table below is ever read, so the boss always starts at that
			// point, for example (256, 160) for item 23.
			if (equippedItem == 23 || equippedItem == 29 || equippedItem == 37)
			{
				monsters[i].part = partIds[0];
				loadEnemyTemplate(i, 0);
				monsters[i].state = 2;
				if (equippedItem == 23)
				{
					final int p[][] = {{224, 88}, {256, 160}, {288, 120}, {230, 88}};
					monsters[i].x = p[1][0];
					monsters[i].y = p[1][1];
				}
				else
				if (equippedItem == 29)
				{
					final int p[][] = {{88, 16}, {120, 64}, {160, 16}, {110, -40}};
					monsters[i].x = p[1][0];
					monsters[i].y = p[1][1];
				}
				else
				{
					final int p[][] = {{88, 232}, {120, 256}, {160, 216}, {110, 232}};
					monsters[i].x = p[1][0];
					monsters[i].y = p[1][1];
				}
			}
			else
			{
				resetEnemy(i);

				// Only monster 0 can be shielded. This happens half the time, and always when
				// equippedItem is 32 to 35.
				if (i == 0)
				{
					final byte actAtt = equippedItem;
					if (randomInt(100) < 50 || (actAtt >= 32 && actAtt <= 35))
					{
						monsters[0].shielded = true;
						// Hit points go up fourfold and armor twofold. Exp is scaled by 1.8 with
						// integer division, so 25 becomes 450 / 10 = 45.
						monsters[0].hpCurrent <<= 2;
						monsters[0].hpMax <<= 2;
						monsters[0].armor <<= 1;
						monsters[0].exp = (monsters[0].exp * 18) / 10;
						monsters[0].group = 0;
						monsters[0].active = false;
					}
				}
			}
		}
	}

	/**
	 * The kind is drawn at random and picks both the part code and the template row. The fields a
	 * template does not set are cleared first, and reach and grounded are then overwritten by
	 * loadEnemyTemplate.
	 */
	private void resetEnemy(int monsterIndex)
	{
		final byte rnd = (byte)randomInt(2);
		monsters[monsterIndex].kind = rnd;
		monsters[monsterIndex].part = partIds[rnd];

		monsters[monsterIndex].state = 0;
		monsters[monsterIndex].dir = 0;
		monsters[monsterIndex].reach = 0;
		monsters[monsterIndex].shielded = false;
		monsters[monsterIndex].visible = false;
		monsters[monsterIndex].grounded = false;
		monsters[monsterIndex].alerted = false;
		monsters[monsterIndex].lastDir = -1;
		monsters[monsterIndex].stepCount = 0;
		monsters[monsterIndex].lastTarget = -1;
		monsters[monsterIndex].moveTimer = 0;
		monsters[monsterIndex].target = -1;
		monsters[monsterIndex].frame = 0;
		monsters[monsterIndex].stun = 0;
		monsters[monsterIndex].phaseTarget = -1;
		monsters[monsterIndex].x = 0;
		monsters[monsterIndex].y = 0;

		loadEnemyTemplate(monsterIndex, rnd);

		// There is no limit on attempts, so the loop ends only once isFreeSpot accepts a spot. If
		// the draw gives column 3 with cursorX 0 and offsetX 0, x = (3 << 4) + 8 = 56, which is
		// the centre of a 16-pixel tile.
		do
		{
			// pick random tile positions until a free one is found
			monsters[monsterIndex].x = ((randomInt(mapCols - 6) + 3 - cursorX) << 4) + 8 + offsetX;
			monsters[monsterIndex].y = ((randomInt(mapRows - 6) + 3 - cursorY) << 4) + 8 + offsetY;
		} while (!isFreeSpot(monsterIndex, monsters[monsterIndex].x, monsters[monsterIndex].y, 0));
	}

	/**
	 * Copies one template row into the monster. Flags 11 and 12 are inverted, so a zero stored
	 * there means active or grounded. hpCurrent starts equal to hpMax.
	 */
	private void loadEnemyTemplate(int monsterIndex, int templateIndex)
	{
		monsters[monsterIndex].name = enemyNames[templateIndex]; // monster name
		monsters[monsterIndex].width = (byte)enemyTemplates[templateIndex][0]; // width of monster
		monsters[monsterIndex].height = (byte)enemyTemplates[templateIndex][1]; // height of monster
		monsters[monsterIndex].speed = enemyTemplates[templateIndex][2]; // speed of monster
		monsters[monsterIndex].attack = enemyTemplates[templateIndex][3]; // attack points of a monster
		monsters[monsterIndex].hpMax = enemyTemplates[templateIndex][4]; // hit points of a monster
		monsters[monsterIndex].hpCurrent = monsters[monsterIndex].hpMax; // current hit points of a monster
		monsters[monsterIndex].armor = enemyTemplates[templateIndex][5]; // armor points of a monster
		monsters[monsterIndex].exp = enemyTemplates[templateIndex][6]; // experience for killing the monster
		monsters[monsterIndex].defense = (byte)enemyTemplates[templateIndex][7]; // defense value of a monster
		monsters[monsterIndex].rank = (byte)enemyTemplates[templateIndex][8];
		monsters[monsterIndex].group = (byte)enemyTemplates[templateIndex][9];
		monsters[monsterIndex].reach = (byte)enemyTemplates[templateIndex][10]; // alerting range
		if (enemyTemplates[templateIndex][11] == 0)
		{ // is monster always active?
			monsters[monsterIndex].active = true;
		}
		else
		{
			monsters[monsterIndex].active = false;
		}
		if (enemyTemplates[templateIndex][12] == 0)
		{ // is monster a ground being?
			monsters[monsterIndex].grounded = true;
		}
		else
		{
			monsters[monsterIndex].grounded = false;
		}
	}

	/**
	 * The signs of x and y pick the two selector values passed to tileAt: a positive x gives
	 * mapMode 1, and a positive y gives row 1. The four probes cover an 8 by 8 box around the
	 * centre. When check is non-zero, only the tiles are tested.
	 */
	private boolean isFreeSpot(int monsterIndex, int x, int y, int check)
	{
		int mapMode = 0;
		int row = 0;
		if(y > 0 && x > 0)
		{
			mapMode = 1;
			row = 1;
		}
		else if(y <= 0 && x <= 0)
		{
			mapMode = 0;
			row = 0;
		}
		else if(y <= 0 && x > 0)
		{
			mapMode = 1;
			row = 0;
		}
		else if(y > 0 && x <= 0)
		{
			mapMode = 0;
			row = 1;
		}

		// all four corners of the monster must be on empty tiles
		if (tileAt(x - 4, y - 4, mapMode, row) != 0 || tileAt(x + 4, y - 4, mapMode, row) != 0 || tileAt(x - 4, y + 4, mapMode, row) != 0 || tileAt(x + 4, y + 4, mapMode, row) != 0)
		{
			return false;
		}
		else
		{
			if (check == 0)
			{ // keep away from the player and from other monsters
				// All bounds are exclusive. With the player at x 100, x 219 is rejected and x 220
				// is accepted.
				if (x > playerX - 120 && x < playerX + 120 && y > playerY - 144 && y < playerY + 144)
				{ // too close to the player
					return false;
				}
				else
				{ // too close to another monster
					for (int mo = 0; mo < enemyCount; mo++)
					{
						// The null test lets a spot be checked while later slots are not yet
						// filled during initEnemies.
						if (mo != monsterIndex && monsters[mo] != null)
						{
							if (x > monsters[mo].x - 15 && x < monsters[mo].x + 15 && y > monsters[mo].y - 15 && y < monsters[mo].y + 15)
							{
								return false;
							}
						}
					}
				}
			}
			return true;
		}
	}

	private void setDirection(int monsterIndex, byte dir)
	{
		monsters[monsterIndex].dir = dir;
	}

	// steps the animation frame, wrapping around after frameCount frames
	private void advanceAnimation(int monsterIndex, int frameCount)
	{
		monsters[monsterIndex].frame++;
		if (monsters[monsterIndex].frame == frameCount)
		{
			monsters[monsterIndex].frame = 0;
		}
	}

	// turns the monster towards the player, keeping its axis while it can still move on it
	private void steerEnemy(int monsterIndex, int x, int y)
	{
		switch (monsters[monsterIndex].dir)
		{
		case 0:
		case 1:
			if (playerY != y && canMoveTo(monsterIndex, x, y))
			{
				if (playerY > y)
				{
					setDirection(monsterIndex, (byte)1);
					return;
				}
				if (playerY < y)
				{
					setDirection(monsterIndex, (byte)0);
					return;
				}
				break;
			}
			if (playerX > x)
			{
				setDirection(monsterIndex, (byte)3);
				return;
			}
			if (playerX < x)
			{
				setDirection(monsterIndex, (byte)2);
				return;
			}
			break;
		case 2:
		case 3:
			if (playerX != x && canMoveTo(monsterIndex, x, y))
			{
				if (playerX > x)
				{
					setDirection(monsterIndex, (byte)3);
					return;
				}
				if (playerX < x)
				{
					setDirection(monsterIndex, (byte)2);
					return;
				}
				break;
			}
			if (playerY > y)
			{
				setDirection(monsterIndex, (byte)1);
				return;
			}
			if (playerY < y)
			{
				setDirection(monsterIndex, (byte)0);
			}
			break;
		default:
			break;
		}
	}

	// checks the two tiles ahead of the monster and the room towards the player and other monsters
	private boolean canMoveTo(int monsterIndex, int x, int y)
	{
		int quadX = 0;
		int quadY = 0;
		switch (monsters[monsterIndex].dir)
		{
		case 0:
			if (y - 20 + offsetY > 0 && x + offsetX > 0)
			{
				quadX = 1;
				quadY = 1;
			}
			else if (y - 20 + offsetY <= 0 && x + offsetX <= 0)
			{
				quadX = 0;
				quadY = 0;
			}
			else if (y - 20 + offsetY <= 0 && x + offsetX > 0)
			{
				quadX = 1;
				quadY = 0;
			}
			else if (y - 20 + offsetY > 0 && x + offsetX <= 0)
			{
				quadX = 0;
				quadY = 1;
			}
			probeTiles[0] = tileAt(x + 4 + offsetX, y - 16 + offsetY, quadX, quadY);
			probeTiles[1] = tileAt(x - 4 + offsetX, y - 16 + offsetY, quadX, quadY);
			break;
		case 1:
			if (y + 4 + offsetY > 0 && x + offsetX > 0)
			{
				quadX = 1;
				quadY = 1;
			}
			else if (y + 4 + offsetY <= 0 && x + offsetX <= 0)
			{
				quadX = 0;
				quadY = 0;
			}
			else if (y + 4 + offsetY <= 0 && x + offsetX > 0)
			{
				quadX = 1;
				quadY = 0;
			}
			else if (y + 4 + offsetY > 0 && x + offsetX <= 0)
			{
				quadX = 0;
				quadY = 1;
			}
			probeTiles[0] = tileAt(x + 4 + offsetX, y + 4 + offsetY + 1, quadX, quadY);
			probeTiles[1] = tileAt(x - 4 + offsetX, y + 4 + offsetY + 1, quadX, quadY);
			break;
		case 2:
			if (y + offsetY > 0 && x - 12 + offsetX > 0)
			{
				quadX = 1;
				quadY = 1;
			}
			else if (y + offsetY <= 0 && x - 12 + offsetX <= 0)
			{
				quadX = 0;
				quadY = 0;
			}
			else if (y + offsetY <= 0 && x - 12 + offsetX > 0)
			{
				quadX = 1;
				quadY = 0;
			}
			else if (y + offsetY > 0 && x - 12 + offsetX <= 0)
			{
				quadX = 0;
				quadY = 1;
			}
			probeTiles[0] = tileAt(x - 12 + offsetX, y - 12 + offsetY, quadX, quadY);
			probeTiles[1] = tileAt(x - 12 + offsetX, y - 4 + offsetY, quadX, quadY);
			break;
		case 3:
			if (y + offsetY > 0 && x + 12 + offsetX > 0)
			{
				quadX = 1;
				quadY = 1;
			}
			else if (y + offsetY <= 0 && x + 12 + offsetX <= 0)
			{
				quadX = 0;
				quadY = 0;
			}
			else if (y + offsetY <= 0 && x + 12 + offsetX > 0)
			{
				quadX = 1;
				quadY = 0;
			}
			else if (y + offsetY > 0 && x + 12 + offsetX <= 0)
			{
				quadX = 0;
				quadY = 1;
			}
			probeTiles[0] = tileAt(x + 8 + offsetX + 1, y - 12 + offsetY, quadX, quadY);
			probeTiles[1] = tileAt(x + 8 + offsetX + 1, y - 4 + offsetY, quadX, quadY);
			break;
		default:
			break;
		}
		// only tiles 0 and 3 can be walked on
		if (!((probeTiles[0] == 0 && probeTiles[1] == 0) || (probeTiles[0] == 3 && probeTiles[1] == 3)
				|| (probeTiles[0] == 0 && probeTiles[1] == 3) || (probeTiles[0] == 3 && probeTiles[1] == 0)))
		{
			return false;
		}
		if (!isPathClear(monsterIndex, 0, x, y))
		{
			return false;
		}
		if (!isPathClear(monsterIndex, 1, x, y))
		{
			return false;
		}
		return true;
	}

	// mode 0 checks the box ahead of the monster against the player, else against the other living monsters
	private boolean isPathClear(int monsterIndex, int mode, int x, int y)
	{
		int left = 0;
		int top = 0;
		int width = 0;
		final byte kind = monsters[monsterIndex].kind;
		switch (monsters[monsterIndex].dir)
		{
		case 0:
			left = x - kindWidths[kind] / 2 + 8;
			top = y - 16;
			width = kindWidths[kind] - 16;
			break;
		case 1:
			left = x - kindWidths[kind] / 2 + 8;
			top = y;
			width = kindWidths[kind] - 16;
			break;
		case 2:
			left = x - kindWidths[kind] / 2;
			top = y - 8;
			width = 8;
			break;
		case 3:
			left = x + kindWidths[kind] / 2 - 8;
			top = y - 8;
			width = 8;
			break;
		default:
			break;
		}
		if (mode == 0)
		{
			if (!rectsApart(left, top, width, 8, playerX - 15 + 8, playerY - 8, 14, 8))
			{
				return false;
			}
		}
		else
		{
			// Every index below enemyCount must hold a Monster. Monsters in state 7 never block.
			for (int other = 0; other < enemyCount; other++)
			{
				if (other != monsterIndex)
				{
					int otherLeft = monsters[other].x - kindWidths[monsters[other].kind] / 2 + 8;
					int otherTop = monsters[other].y - 8;
					int otherWidth = kindWidths[monsters[other].kind] - 16;
					if (monsters[other].state != 7 && !rectsApart(left, top, width, 8, otherLeft, otherTop, otherWidth, 8))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Moves 4 pixels in the facing direction; any other dir value leaves the monster where it is.
	 */
	private void purseAttack(int monsterIndex)
	{
		switch (monsters[monsterIndex].dir)
		{
		case 0: monsters[monsterIndex].y -= 4; break;
		case 1: monsters[monsterIndex].y += 4; break;
		case 2: monsters[monsterIndex].x -= 4; break;
		case 3: monsters[monsterIndex].x += 4; break;
		}
	}

	/**
	 * Inactive monsters never notice the player. Otherwise the test is an inclusive square of
	 * reach tiles: reach 3 gives 48 pixels each way.
	 */
	private boolean isPlayerNear(int monsterIndex, int x, int y)
	{
		if (!monsters[monsterIndex].active)
		{
			return false;
		}
		final int factor = 16 * monsters[monsterIndex].reach;
		if (playerX <= x + factor && playerX >= x - factor && playerY <= y + factor && playerY >= y - factor)
		{
			return true;
		}
		return false;
	}

	/**
	 * True only on exactly the same column or row.
	 */
	private boolean isAlignedWithPlayer(int x, int y)
	{
		if (playerX == x || playerY == y)
		{
			return true;
		}
		return false;
	}

	/**
	 * All bounds are strict, so x 16 or 224 counts as outside.
	 */
	private static boolean isInsideArena(int x, int y)
	{
		if (x > 16 && x < 224 && y > 16 && y < 288)
		{
			return true;
		}
		return false;
	}

	private void checkHealth(int monsterIndex)
	{
		// a stunned idle monster starts walking; a monster without hit points dies
		if (monsters[monsterIndex].stun > 0 && (monsters[monsterIndex].state == 0 || monsters[monsterIndex].state == 1))
		{
			monsters[monsterIndex].state = 2;
		}
		else if (monsters[monsterIndex].hpCurrent <= 0)
		{
			if (equippedItem == 23 || equippedItem == 29 || equippedItem == 37)
			{
				monsters[monsterIndex].state = 9;
				monsters[monsterIndex].frame = 0;
			}
			else
			{
				// Frame -1 makes the first frame++ of the death animation land on 0.
				monsters[monsterIndex].state = 7;
				monsters[monsterIndex].frame = -1;
			}
		}
	}

	/**
	 * Row stage - 1 of both tables holds three slots of quota and part code. A kill counts in a
	 * slot when the part matches and the counter is below quota. A zero quota shuts a slot, so
	 * code 0 never counts. stage must stay within the 21 rows. For stage 2, part-3 kills raise
	 * counters2[1] up to 5, and bonusTimer becomes 10 once the counters read 20, 5, 0.
	 */
	private void checkObjective(int monsterIndex)
	{
		if (bossMode != 0)
		{
			return;
		}
		final int fl[][] = {{0,0,0}, {20,5,0}, {0,0,0}, {20,15,0}, {0,0,0}, {0,25,0}, {30,30,0}, {35,35,0},
					{0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {1,0,0}, {0,0,0}, {30,30,0}, {40,0,0},
					{30,30,0}, {30,30,30}, {0,0,0}, {1,0,0}};
		final int monsterCode[][] = {{0,0,0}, {2,3,0}, {0,0,0}, {6,7,0}, {0,0,0}, {0,9,0}, {11,10,0}, {12,13,0},
					     {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {27,0,0}, {0,0,0}, {17,18,0}, {19,0,0},
					     {20,21,0}, {24,25,26}, {0,0,0}, {28,0,0}};
		if (stage > 0)
		{
			for (int cnt = 0; cnt < 3; cnt++)
			{
				if (monsters[monsterIndex].part == monsterCode[stage - 1][cnt] && counters2[cnt] < fl[stage - 1][cnt])
				{
					counters2[cnt]++;
					// Stage 6 tests the fixed values 5 and 25 in place of its row quotas.
					if (stage == 6)
					{
						if (counters2[0] == 5 && counters2[1] == 25)
						{
							bonusTimer = 10;
						}
					}
					else
					if (counters2[0] == fl[stage - 1][0] && counters2[1] == fl[stage - 1][1] && counters2[2] == fl[stage - 1][2])
					{
						bonusTimer = 10;
					}
				}
			}
		}
	}

	/**
	 * monsterIndex selects the boss variant (0, 1 or 2), while the monster acted on is always
	 * monsters[0]. The position is read once at the start, so moves made in this call do not
	 * change the later checks.
	 */
	private void runBossAi(int monsterIndex)
	{
		final int chkVal = monsters[0].x;
		final int chkVal2 = monsters[0].y;
		// the boss is always the first monster
		final int ind = 0;

		switch (monsters[ind].state)
		{
		case 2: // walks
			advanceAnimation(ind, 2);
			steerEnemy(ind, chkVal, chkVal2);
			if (canMoveTo(ind, chkVal, chkVal2))
			{
				purseAttack(ind);
			}
			// The boss switches to its attack state only when the box ahead touches the player and
			// the player is on the same row or column. Otherwise it may start a variant's special
			// attack, but only while cooldown2 is negative.
			if (isPathClear(ind, 0, chkVal, chkVal2) || !isAlignedWithPlayer(chkVal, chkVal2))
			{
				if ((monsterIndex == 0 || monsterIndex == 1) && cooldown2 < 0)
				{
					if (randomInt(20) == 0 && monsterIndex == 0)
					{
						monsters[ind].frame = 0;
						monsters[ind].state = 10;
					}
					if (randomInt(30) == 0 && monsterIndex == 1)
					{
						monsters[ind].frame = 0;
						monsters[ind].state = 11;
					}
				}
				else
				if (monsterIndex == 2 && cooldown2 < 0)
				{
					if (randomInt(30) == 0)
					{
						monsters[ind].frame = 0;
						monsters[ind].state = 13;
					}
				}
			}
			else
			{
				monsters[ind].frame = 0;
				monsters[ind].state = 4; // attacks
			}
			checkHealth(ind);
			break;
		case 4: // attacks
			advanceAnimation(ind, 4);
			// Losing the player resets frame to 0, so the hit below is skipped and the random
			// teleport or special-attack rolls run instead.
			if (isPathClear(ind, 0, chkVal, chkVal2) || !isAlignedWithPlayer(chkVal, chkVal2))
			{
				idleState(ind);
			}
			// monsterHitsPlayer fires once per 4-frame cycle, at frame 2. A new special attack is
			// chosen only when activeAttack is 0 and the matching bonusFlags entry is 0.
			if (monsters[ind].frame == 2)
			{ // hit the player on frame 2
				monsterHitsPlayer(ind);
				final int rndNo = randomInt(100);
				if (activeAttack == 0)
				{
					// possibly start a special attack against the player
					if (monsterIndex == 0 && rndNo < 10)
					{
						if (bonusFlags[2] == 0)
						{
							activeAttack = 2;
						}
					}
					else
					if (monsterIndex == 2 && rndNo < 30)
					{
						if (bonusFlags[1] == 0)
						{
							activeAttack = 3;
							cycleDirection();
						}
					}
					else
					if (monsterIndex == 1 && rndNo < 30)
					{
						final int rndNo2 = randomInt(3) + 1;
						switch (rndNo2)
						{
						case 1:
							if (bonusFlags[0] == 0)
							{
								activeAttack = (byte)rndNo2;
							}
							break;
						case 2:
							if (bonusFlags[2] == 0)
							{
								activeAttack = (byte)rndNo2;
							}
							break;
						case 3:
							if (bonusFlags[1] == 0)
							{
								activeAttack = (byte)rndNo2;
								cycleDirection();
							}
							break;
						}
					}
				}
			}
			else
			{
				if (monsterIndex == 0 || monsterIndex == 2)
				{
					if (randomInt(15) == 0)
					{
						monsters[ind].frame = 0;
						monsters[ind].state = 8;
					}
					if (monsterIndex == 2)
					{
						// If both rolls succeed, state 12 replaces the teleport chosen just above.
						if (randomInt(5) == 0)
						{
							monsters[ind].frame = 0;
							monsters[ind].state = 12;
						}
					}
				}
				else
				if (randomInt(10) == 0)
				{
					monsters[ind].frame = 0;
					monsters[ind].state = 11;
				}
			}
			checkHealth(ind);
			break;
		case 13:
		case 12:
		case 10:
			monsters[ind].frame++;
			// Three hits land, at frames 4, 6 and 8. State 10 uses calcDamage(10) and states 12
			// and 13 use calcDamage(12). At frame 10 the boss returns to walking.
			if (monsters[ind].frame == 4 || monsters[ind].frame == 6 || monsters[ind].frame == 8)
			{
				if (monsters[ind].state == 10)
				{
					health -= calcDamage(10);
				}
				else
				{
					health -= calcDamage(12);
				}
				monsterAttacked = 1;
			}
			if (monsters[ind].frame == 10)
			{
				idleState(ind);
			}
			checkHealth(ind);
			break;
		case 11:
			monsters[ind].frame++;
			if (monsters[ind].frame == 4 || monsters[ind].frame == 7)
			{
				health -= calcDamage(11);
				monsterAttacked = 1;
			}
			if (monsters[ind].frame == 10)
			{
				idleState(ind);
			}
			checkHealth(ind);
			break;
		// timer must be positive on entry, because the equality test never fires once it has
		// passed zero.
		case 6: // waits until its timer runs out
			monsters[ind].timer--;
			if (monsters[ind].timer == 0)
			{
				idleState(ind);
			}
			checkHealth(ind);
			break;
		// checkHealth is not called here, so the boss stays in state 9 until startAction changes
		// something.
		case 9: // hands over to the follow-up action
			if (monsterIndex == 0)
			{
				startAction(6);
			}
			else
			if (monsterIndex == 1)
			{
				startAction(8);
			}
			else
			if (monsterIndex == 2)
			{
				startAction(10);
			}
			break;
		case 8: // teleports
			monsters[ind].frame++;
			if (monsters[ind].frame == 4)
			{
				// Unlike resetEnemy, no offsets are added, and check 1 skips the distance tests,
				// so the boss may land next to the player.
				do
				{
					monsters[ind].x = ((randomInt(mapCols - 6) + 3 - cursorX) << 4) + 8;
					monsters[ind].y = ((randomInt(mapRows - 6) + 3 - cursorY) << 4) + 8;
				}
				while (!isFreeSpot(ind, monsters[ind].x, monsters[ind].y, 1));
				idleState(ind);
			}
			checkHealth(ind);
			break;
		case 7: // dies
			monsters[ind].visible = false;
			monsters[ind].frame++;
			// Frame 2 counts the kill and ends the encounter. Frame 3 runs the variant's aftermath
			// once. Frames 4 and 5 then alternate forever, so the corpse stays invisible.
			if (monsters[ind].frame == 2)
			{
				checkObjective(ind);
				endEncounter();
			}
			else
			if (monsters[ind].frame == 3)
			{
				if (monsterIndex == 0)
				{
					enemyCount = 0;
					game.uiRenderer.fillTiles(3, 3, 10, 11, 97);
				}
				else
				if (monsterIndex == 1)
				{
					game.gameLogic.actionTimer = 20;
					game.uiRenderer.reloadTeleport();
					actionState = 6;
					pendingSpell = -1;
					nextScene = 3;
				}
				else
				{
					drops[0].state = 2;
					drops[0].imageId = 152;
					drops[0].x = monsters[ind].x;
					drops[0].y = monsters[ind].y;
					drops[0].timeLeft = 130;
				}
			}
			else
			if (monsters[ind].frame == 5)
			{
				monsters[ind].frame = 4;
			}
			break;
		}
	}

	/**
	 * Returns a monster to walking (state 2) at frame 0; every attack and teleport state in
	 * runBossAi ends here.
	 */
	private void idleState(int monsterIndex)
	{
		monsters[monsterIndex].frame = 0;
		monsters[monsterIndex].state = 2;
	}
}
