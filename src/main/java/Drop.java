/**
 * One field drop (GameState drops[18]): coins, an item or a status pickup lying on the map.
 * Slots 0-13 come from monsters and expire with timer; slots 14-17 are placed by spawnItems.
 */
public final class Drop {
	public byte type = 0; // 0 empty, 1 coins, 2/5 stackable item, 3/4 equipment
	public int value = 0; // coin amount or item id (170-172 are status pickups)
	public int x = 0;
	public int y = 0;
	public int timer = 0; // > 0 while present
	public int[] stats = new int[4]; // equipment bonus rolls, passed to setCard

	public Drop() {
	}

	/** Empties the slot. */
	public final void collect() {
		this.type = 0;
		this.value = 0;
		this.x = 0;
		this.y = 0;
		this.timer = 0;
		for (int i = 0; i < 4; i++)
			this.stats[i] = 0;
	}
}
