/*
 * Plays background sounds on one worker thread and bundles text, drawing and record-store helpers.
 * The constructor starts the worker, which blocks on playLock until playMain or playScene set
 * playing and notify it. It then plays mainScene or scenes[sceneIndex] according to playMode, and
 * clears playing afterwards unless repeat is set. setScene fills scene slots, and applyVolume
 * turns level into a volume given to every loaded player. The remaining helpers read resources,
 * wrap and draw text, and store big-endian ints in RecordFile-backed byte arrays.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScenePlayer implements Runnable {
	/**
	 * The worker runs this object's run method and is started by the constructor.
	 */
	private Thread bgmThread = new Thread(this);

	public SoundPlayer mainScene = null;
	/**
	 * Slots are indexed by the byte passed to setScene and playScene, so valid indexes are 0 to
	 * 14.
	 */
	public SoundPlayer[] scenes = new SoundPlayer[15]; // SoundPlayer の配列
	/** スレッド同期用 (wait/Notify) を行う為のダミーObject */
	private Object playLock = new Object();

	public boolean playing = false;
	private boolean repeat = false;
	private int sceneIndex = 0;
	/** 再生モードを示す変数 (0=MAIN , 1=Scene) */
	private int playMode = 0;

	// 音量設定の変数
	private int baseVolume = 0;

	/**
	 * In applyVolume, level chooses the volume divisor; at 0, playMain and playScene return at
	 * once.
	 */
	public int level = 3; // 音の規定レベルの初期値。設定値変更でここも変化。
	public boolean enabled = true;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int lineHeight = font.getHeight();

	public ScenePlayer() {
		try {
			baseVolume = 100;
		} catch (Exception e) {
		}

		// 起動後は再生要求があるまで待機状態となる。
		bgmThread.start();
	}

	/**
	 * When repeat is true, playing stays true after play returns, so the loop plays again without
	 * waiting. Exceptions are swallowed so the worker keeps running.
	 */
	public final void run() {
		while (true) {
			try {
				// Threadの待機実装
				synchronized (playLock) {
					// wakeした直後にも条件を再評価して待機を続ける
					while (!playing)
						playLock.wait();
				}

				// サウンド処理
				if (playMode == 0) {
					// playing is checked again because stop may have cleared it between the
					// wake-up and this point.
					if (playing && (mainScene != null))
						mainScene.play();
				} else if (playMode == 1) {
					if (playing && (scenes[sceneIndex] != null))
						scenes[sceneIndex].play();
				}

				// 再生終了後
				if (!repeat)
					playing = false;
			} catch (Exception e) {
			}
		}

	}

	// Sound読み込み付き
	public final void setScene(String filename, byte index) {
		// the player loaded before at this index is closed, so its audio resources are released
		if (this.scenes[index] != null && this.scenes[index].player != null)
			this.scenes[index].player.close();
		this.scenes[index] = null;
		// The slot is nulled first, so if loadSound throws, the slot stays empty rather than
		// holding a closed player.
		this.scenes[index] = SoundManager.loadSound(filename);
	}

	public final void playMain(boolean repeat) {
		if (this.level == 0)
			return; // 必須
		if (this.playing)
			return; // 多重防止

		this.repeat = repeat;

		// With repeat set, mainScene must already be loaded, because loopForever is called on it
		// before the worker wakes.
		if (this.repeat)
			mainScene.loopForever();

		// 再生モード指定(0=Main,1=Scenes)
		playMode = 0;

		// スレッド同期 (wake)
		// playing is set under the lock before notify, so the worker's wait loop sees it on waking.
		synchronized (playLock) {
			playing = true;
			playLock.notify();
		}

	}

	public final void playScene(boolean repeat, byte sceneNumber) {
		if (this.level == 0)
			return; // 必須
		if (this.playing)
			return; // 多重防止

		this.repeat = repeat;
		// With repeat set, sceneNumber must name a loaded slot, because loopForever is called on
		// it before the worker wakes.
		sceneIndex = sceneNumber;

		if (this.repeat)
			scenes[sceneIndex].loopForever();

		// 再生モード指定(0=Main,1=Scenes)
		playMode = 1;

		// スレッド同期 (wake)
		synchronized (playLock) {
			playing = true;
			playLock.notify();
		}

	}

	public final void stop() {
		// playing is cleared first, so the worker does not loop again once the current play
		// returns.
		playing = false;
		try {
			if (mainScene != null) {
				mainScene.stop();
			}
			if (scenes[sceneIndex] != null) {
				scenes[sceneIndex].stop();
			}

			System.out.println(mainScene.player.getState());
		} catch (Exception e) {
		}
	}

	public final void applyVolume() {
		int newVolume = 0;

		// Example with baseVolume 100: level 1 gives 16, level 2 gives 25, level 3 gives 50, level
		// 4 gives 100, and anything else gives 0.
		if (this.level == 1) {
			newVolume = this.baseVolume / 6;
		} else if (this.level == 2) {
			newVolume = this.baseVolume / 4;
		} else if (this.level == 3) {
			newVolume = this.baseVolume / 2;
		} else if (this.level == 4) {
			newVolume = this.baseVolume;
		} else {
			newVolume = 0; // level 0 およびその他
		}

		try {
			SoundManager.setVolume(newVolume);
		} catch (Exception e) {
		}

		// Players receive SoundManager.getVolume() rather than newVolume, so they follow the value
		// SoundManager holds.
		if (this.mainScene != null)
			mainScene.setVolume(SoundManager.getVolume());

		for (int i = 0; i < this.scenes.length; i++) {
			if (this.scenes[i] != null)
				scenes[i].setVolume(SoundManager.getVolume());
		}
	}

	public final String readTextResource(String fileName) {
		String data = null;

		try {
			InputStream is = this.getClass().getResourceAsStream(fileName);
			// The buffer size comes from available() and is filled by one read call; any exception
			// makes the method return null.
			byte[] b = new byte[is.available()];
			is.read(b);
			is.close();
			data = new String(b, 0, b.length, "UTF-8").trim(); // 前後の空白を除去
		} catch (Exception e) {
		}

		return data;
	}

	/**
	 * バイト配列リソースの読み込み
	 *
	 * @param fileName 読み込むファイルの名前
	 * @return バイト配列データ
	 */
	public final byte[] readBytes(String fileName) {
		byte[] b = null;

		try {
			InputStream is = this.getClass().getResourceAsStream(fileName);
			b = new byte[is.available()];
			is.read(b);
			is.close();
		} catch (Exception e) {
		}

		return b;
	}

	// 3文字のキーの5文字後から最初の '/' までの文章を取得するメソッド
	public static String sliceBetween(String text, String search) {
		int start = 0;
		int end = 0;

		// Example: for text "abc: hello/x" and search "abc", the match at 0 gives start 5, the '/'
		// sits at 10, and the result is "hello/", slash included.
		for (int i = 0; i < text.length(); i++) {
			// substring(i, i + 3) throws near the end of text if no earlier match is found.
			if (text.substring(i, (i + 3)).equals(search)) {
				start = i + 5;
				break;
			}
		}

		for (int i = start; i < text.length(); i++) {
			if (text.charAt(i) == '/') {
				end = i;
				break;
			}
		}

		return text.substring(start, end + 1);

	}

	/**
	 * Splits text into lines no wider than maxWidth in font pixels, stopping at the first '/'. At
	 * most 127 lines are kept.
	 */
	public final String[] wrapText(String text, int maxWidth) {
		int width = 0;
		int start = 0;
		int cnt = 0;
		String[] lines = new String[127];

		// width adds up font pixels since the last break; a break comes when the next character
		// would push it past maxWidth.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			width += font.charWidth(c);

			if (c == '/') {
				lines[cnt] = text.substring(start, i).trim();
				cnt++;
				break;
			}

			// 取り敢えず改行をサポート (現在スペースは切り落とします)
			if (c == '\n') {
				lines[cnt] = text.substring(start, i).trim();
				cnt++;
				width = 0;
				start = i + 1;
			} else if ((width + font.charWidth(text.charAt(i + 1))) > maxWidth) {
				// When the line begins with a space, that space is dropped, character i+1 joins
				// the line, and the loop skips past it.
				if (text.substring(start, i + 1).charAt(0) == ' ') {
					lines[cnt] = text.substring(start + 1, i + 2).trim();
					cnt++;
					width = 0;
					start = i + 2;
					i++;

					if (text.charAt(start) == '\n') {
						i++;
						start++;
					} else if (text.charAt(start) == '\r') {
						i += 2;
						start += 2;
					}
					continue;
				}

				lines[cnt] = text.substring(start, i + 1).trim();
				cnt++;
				width = 0;
				start = i + 1;

				// A newline right after a break is skipped; a '\r' skips two characters, taking it
				// as "\r\n".
				if (text.charAt(start) == '\n') {
					i++;
					start++;
				} else if (text.charAt(start) == '\r') {
					i += 2;
					start += 2;
				}
			}
		}

		// The lines are copied into an array sized to the number of lines found.
		String r[] = new String[cnt]; // * cnt=列の長さ
		for (int i = 0; i < cnt; i++) {
			r[i] = lines[i];
		}

		return r;
	}

	public final int drawLines(Graphics g, int color, String[] text, int startX, int startY, int len, int interl) {
		g.setColor(color);
		for (int i = 0; i < len; i++) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawString(text[i], startX, startY, 20);
			startY += this.lineHeight + interl;
		}
		// The returned y lies below the last line, so callers can keep drawing from there.
		return startY;

	}

	/**
	 * RMSにデータを格納する
	 *
	 * @param data データ本体
	 * @return none
	 */
	public static void writeFile(String file, byte[] data) {
		RecordFile recordStore = new RecordFile();

		// Data is written only when open succeeds.
		if (recordStore.open(file, true)) {
			recordStore.write(data);
			recordStore.close();
		}
	}

	/**
	 * RMSからデータを読み込む
	 *
	 * @return データ本体
	 */
	public static byte[] readFile(String file) {

		RecordFile recordStore = new RecordFile();
		byte[] r = null;

		// Returns null when the record file cannot be opened.
		if (recordStore.open(file, false)) {
			r = new byte[recordStore.getSize()];
			recordStore.read(r);
			recordStore.close();
		}

		return r;
	}

	/**
	 * Big-endian: 0x01020304 is stored as bytes 1, 2, 3, 4.
	 */
	public static void writeInt(int val, byte[] data, int offset) {
		data[offset] = (byte) (val >> 24);
		data[offset + 1] = (byte) (val >> 16);
		data[offset + 2] = (byte) (val >> 8);
		data[offset + 3] = (byte) val;
	}

	public static int readInt(byte[] data, int offset) {
		// Masking with 0xff stops sign extension; without it, byte 0xFF would add -1.
		int i = (data[offset] & 0xff) << 24;
		i += ((data[offset + 1] & 0xff) << 16);
		i += ((data[offset + 2] & 0xff) << 8);
		i += (data[offset + 3] & 0xff);
		return i;
	}

	public final int[] loadIntTable(String fileName) {
		// 300 ints need at least 1200 bytes; i << 2 turns the int index into a byte offset.
		int[] r = new int[300];
		byte[] data = readFile(fileName);

		for (int i = 0; i < 300; i++) {
			r[i] = readInt(data, (i << 2));
		}

		return r;

	}

	public final int[] loadSlotSummary(String fileName) throws IOException {

		int[] r = new int[10];
		byte[] data = ScenePlayer.readFile(fileName);

		// Ints 0 to 7 come from byte offsets 0 to 28; the last two come from fixed offsets 180 and
		// 184.
		for (int i = 0; i < 8; i++) {
			r[i] = ScenePlayer.readInt(data, (i << 2));
		}

		// r[8] is the score and r[9] the number of clears
		r[8] = ScenePlayer.readInt(data, 180);
		r[9] = ScenePlayer.readInt(data, 184);

		return r;
	}

	public final int[] loadOptions() throws IOException {

		int[] r = new int[4];
		byte[] data = ScenePlayer.readFile("option.dat");

		// Four options are read from byte offsets 0, 4, 8 and 12.
		for (int i = 0; i < 4; i++) {
			r[i] = ScenePlayer.readInt(data, (i << 2));
		}

		return r;
	}
}
