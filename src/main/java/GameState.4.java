/**
 * Holds the battle state shared with GameScreen: the player's position and facing, the difficulty
 * flags and the monsters in play. loadParts must run before loadMonsterData. It reads the equipped
 * item's entry to set the monster count and two part ids, which loadMonsterData then uses to fill
 * two stat templates and names. canPlace checks the strip in front of the player against every
 * monster not in state 7.
 */
public final class GameState {
	public GameScreen game = null;
	public String currentText = null;
	public byte phase = (byte) 0;
	public int attackPower = 0;
	public int bombs = 0;
	public int accuracy = 0;
	public int clock = 0;
	public int kills = 0;
	public byte equippedItem = (byte) 0;
	public boolean easyMode = true;
	public byte direction2 = (byte) 1;
	public int playerX = 0;
	public int playerY = 0;
	public Monster[] monsters = null;
	public byte enemyCount = 0;
	private byte[] partIds = new byte[2];
	public byte[] spriteWidths = new byte[2];
	private int[][] enemyTemplates = null;
	private String[] enemyNames = null;
	public byte stage = (byte) 0;
	public byte bossMode = (byte) 0;

	// True when the area in front of the player overlaps no active monster.
	private boolean canPlace() {
		boolean clear = true;
		int weaponX = 0;
		int weaponY = 0;
		int weaponW = 0;
		// Facings 0 and 1 give a 14-wide strip starting 7 left of playerX, above or at playerY.
		// Facings 2 and 3 give an 8-wide strip to the left or right. Any other value leaves a zero
		// rectangle at the origin.
		byte facing = this.direction2;
		switch(facing) {
		case 0:
			weaponX = this.playerX - 15 + 8;
			weaponY = this.playerY - 16;
			weaponW = 14;
			break;
		case 1:
			weaponX = this.playerX - 15 + 8;
			weaponY = this.playerY;
			weaponW = 14;
			break;
		case 2:
			weaponX = this.playerX - 15;
			weaponY = this.playerY - 8;
			weaponW = 8;
			break;
		case 3:
			weaponX = this.playerX + 15 - 8;
			weaponY = this.playerY - 8;
			weaponW = 8;
			break;
		default:
			break;
		}

		for(int index = 0; index < this.enemyCount; ++index) {
			// The hit box is centred on offsetX with 8 trimmed from each side, so a sprite width
			// of 32 gives x = offsetX - 8 and width 16.
			int monsterX = this.monsters[index].offsetX - this.spriteWidths[this.monsters[index].kind] / 2 + 8;
			int monsterY = this.monsters[index].offsetY - 8;
			int monsterW = this.spriteWidths[this.monsters[index].kind] - 16;
			if(this.monsters[index].state != 7 && !this.isClearOfRect(weaponX, weaponY, weaponW, 8, monsterX, monsterY, monsterW, 8)) {
				clear = false;
				break;
			}
		}

		return clear;
	}

	private void loadParts() {
		this.monsters = null;
		this.game.uiRenderer.clear();
		byte[] setData = this.game.playerData.loadResource("/text/setMon.dat");
		byte[] entry = new byte[3];

		for(int index = 0; index < 3; ++index) {
			// Each item owns three bytes (count, then two part ids), so item 2 reads bytes 6 to 8.
			entry[index] = setData[this.equippedItem * 3 + index];
		}

		this.enemyCount = entry[0];
		this.partIds[0] = entry[1];
		this.partIds[1] = entry[2];
		// Items 1 and 11 on stage 8 outside boss mode always use parts 12 and 13, whatever the
		// table says.
		if((this.equippedItem == 1 || this.equippedItem == 11) && this.stage == 8 && this.bossMode == 0) {
			this.partIds[0] = 12;
			this.partIds[1] = 13;
		}

		// Only the array is sized here; its slots stay null.
		this.monsters = new Monster[this.enemyCount];
	}

	private void loadMonsterData() {
		if(this.enemyTemplates == null) {
			this.enemyTemplates = new int[2][13];
		}

		if(this.enemyNames == null) {
			this.enemyNames = new String[2];
		}

		byte fieldsPerMonster = 13;
		byte templateCount = 2;
		int[] allValues = new int[403];
		byte[] monsterData = this.game.playerData.loadResource("/text/monster.dat");

		for(int index = 0; index < 403; ++index) {
			// Each value is four bytes wide, so value i starts at byte i*4.
			allValues[index] = ScenePlayer.readInt(monsterData, index << 2);
		}

		int[] row = new int[fieldsPerMonster];
		this.currentText = this.loadText("monName");

		for(int part = 0; part < templateCount; ++part) {
			for(int field = 0; field < fieldsPerMonster; ++field) {
				// The row for part id p starts at p*13, so id 12 reads values 156 to 168.
				row[field] = allValues[this.partIds[part] * fieldsPerMonster + field];
				this.enemyTemplates[part][field] = row[field];
			}

			if(this.partIds[part] < 10) {
				// Ids below 10 are zero-padded so the tag is always # and two digits, for example
				// #07.
				this.enemyNames[part] = ScenePlayer.sliceBetween(this.currentText, new StringBuffer().append("#0").append(this.partIds[part]).toString());
			} else {
				this.enemyNames[part] = ScenePlayer.sliceBetween(this.currentText, new StringBuffer().append("#").append(this.partIds[part]).toString());
			}

			// Drops the last character of the slice.
			this.enemyNames[part] = this.enemyNames[part].substring(0, this.enemyNames[part].length() - 1);
		}

		// The boosts stack. A stat of 100 becomes 150 with clock 1, then 180 outside easy mode.
		if(this.clock == 1) {
			this.boostStats(2);
		}

		if(!this.easyMode) {
			this.boostStats(5);
		}

		this.currentText = null;
	}

	// Raises stat fields 2..6 and 8 of both templates by 1/divisor.
	private void boostStats(int divisor) {
		for(int part = 0; part < 2; ++part) {
			for(int field = 2; field < 8; ++field) {
				// Field 7 is redirected to field 8, so field 7 never changes. Integer division
				// leaves any stat smaller than the divisor unchanged.
				if(field == 7) {
					this.enemyTemplates[part][field + 1] += this.enemyTemplates[part][field + 1] / divisor;
				} else {
					this.enemyTemplates[part][field] += this.enemyTemplates[part][field] / divisor;
				}
			}
		}

	}
}
