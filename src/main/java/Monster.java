/**
 * One field monster (GameState monsters[enemyCount]). resetEnemy and loadEnemyTemplate fill it
 * from the map's two monster kinds; GameState runs its state machine and UiRenderer draws it.
 */
public final class Monster {
	// position and identity
	public int x = 0;
	public int y = 0;
	public byte kind = 0; // which of the map's two kinds, 0 or 1
	public byte part = 0; // global monster id
	public String name = null;

	// AI: state 0 idle, 1 wander, 2 chase, 3 detour, 4 melee, 5 ranged, 6 stunned, 7 dying,
	// 8 teleport, 9 boss dead, 10-13 boss specials
	public byte state = 0;
	public byte frame = 0;
	public byte facing = 0; // 0 up, 1 down, 2 left, 3 right
	public byte tickCount = -1;
	public byte tickInterval = 0;
	public byte idleCount = -1;
	public byte idleLimit = 0;
	public byte walkCount = -1;
	public byte walkLimit = 0;
	public byte wait = 0;
	public byte stunTimer = 0; // stun countdown in state 6
	public boolean active = false;
	public boolean alerted = false;
	public boolean visible = false;
	public boolean hidden = false;
	public boolean hasTag = false;
	public boolean needsReset = false;
	public byte reach = 0;
	public boolean grounded = false;
	public boolean elite = false;
	public int lastDir = -1;
	public int stepCount = 0;
	public int lastTarget = -1;
	public int moveTimer = 0;
	public int target = -1;
	public int phaseTarget = -1;
	public int targetX = -1;
	public int targetY = -1;

	// template values
	public byte width = 0;
	public byte height = 0;
	public byte group = 0;
	public byte rank = 0;
	public byte level = 0;
	public byte debuffType = 0;
	public int hpCurrent = 0;
	public int hpMax = 0;
	public int attack = 0;
	public int armor = 0; // armour
	public int dodge = 0;
	public int exp = 0;
	public int coinBase = 0; // coin base

	// hit popup: timer 2 on a hit, counted down by the renderer, -1 when idle
	public int pendingDamage = 0;
	public byte timer = -1;
	public boolean targeted = false;

	// projectile
	public boolean shotActive = false;
	public int shotX = 0;
	public int shotY = 0;
	public byte shotDir = 0;
	public byte shotTimer = 0;

	public Monster() {
	}
}
