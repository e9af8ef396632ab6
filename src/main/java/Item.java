import java.io.InputStream;

/**
 * One bag or shop item (GameState items[28], shopItems[21]); id 0 is an empty slot. Item(id)
 * takes type, name, description, price and values[0] from /text/item.txt; the caller sets
 * values[1..4] (quantity or bonus stats), equipped and level.
 */
public final class Item {
	// The whole of /text/item.txt, read on first use.
	private static String table = null;

	public int id = 0;
	public byte type = 0; // 0 weapon, 1-4 armour, 5-6 accessory, 7 potion, 8 scroll, 9 stone, 10 quest
	public String name = "";
	public String description = "/"; // description, ending in '/' as wrapText expects
	public int price = 0;
	public int[] values = new int[5];
	public byte equipped = 0; // 1 while equipped
	public byte level = 0; // upgrade level 0..5

	public Item(int id) {
		this.id = id;
		if (id == 0)
			return;

		if (table == null) {
			try {
				InputStream is = this.getClass().getResourceAsStream("/text/item.txt");
				byte[] b = new byte[is.available()];
				is.read(b);
				is.close();
				table = new String(b, 0, b.length, "UTF-8");
			} catch (Exception e) {
				return;
			}
		}

		// One line per item: #NNN/type/price/values[0]/name/description/ with NNN the id in three
		// digits.
		String key = "#" + (id < 10 ? "00" : (id < 100 ? "0" : "")) + id + "/";
		int start = table.indexOf(key);
		if (start < 0)
			return;
		start += key.length();
		String[] f = new String[5];
		for (int i = 0; i < 5; i++) {
			int end = table.indexOf('/', start);
			f[i] = table.substring(start, end);
			start = end + 1;
		}
		this.type = (byte) Integer.parseInt(f[0]);
		this.price = Integer.parseInt(f[1]);
		this.values[0] = Integer.parseInt(f[2]);
		this.name = f[3];
		this.description = f[4] + "/";
	}
}
