/*
 * Holds the game's running state as public fields that the rest of the game reads and writes
 * directly, and routes every sound call through the ScenePlayer reached as game.font. Because
 * those sound helpers dereference game, it must be assigned before any of them runs. clearState
 * wipes the short-lived menu, timer and scroll data, and reset restores the map position and
 * progress counters for a new game. saveGame flattens most fields into a fixed layout of 300 ints
 * and hands the bytes to ScenePlayer.writeFile.
 */
import java.util.Calendar;
import java.util.Random;

public final class GameState {

    public GameScreen  game   = null;
    private Random     random = new Random();

    // --- sound ---

    private void loadSound(String name) {
        ScenePlayer player = game.font;
        String path = "/sound/" + name;
        // The old reference is dropped before loading, so the previous sound is not held while the
        // new one is read.
        player.mainScene = null;
        player.mainScene = SoundManager.loadSound(path);
    }

    private void playSound(String name, int loops) {
        game.font.playSound("/sound/" + name, (byte) loops);
    }

    public final void setSoundOn(boolean on) {
        stopSound();
        game.font.setSoundOn(on);
    }

    private void playTimedSound(boolean sfx, int loops) {
        // The sound field is set to 20 before stopping and playing, so code reading it sees that
        // value as soon as a timed sound starts.
        sound = 20;
        stopSound();
        game.font.playTimedSound(sfx, (byte) loops);
    }

    public final void stopSound() {
        game.font.stop();
    }

    // --- tiny helpers ---

    public final int randomInt(int max) {
        // Shifting right by one without sign clears the sign bit, so the remainder falls in
        // 0..max-1 for a positive max. For example, a max of 6 always gives 0 to 5. A max of 0
        // throws ArithmeticException.
        return (random.nextInt() >>> 1) % max;
    }

    /**
     * Only menu, timer and scroll data are cleared here; stats, map position and items are left as
     * they are.
     */
    public final void clearState() {
        timers[2] = 0;
        timers[1] = 0;
        timers[0] = 0;
        itemCount = 0;
        temp[1] = 0;
        temp[0] = 0;
        startTime = 0;
        for (int i = 0; i < 8; i++) scrollPos[i] = 0;
        menuTitle = null;
        menuBody  = null;
        menuTexts = null;
        statLines = null;
    }

    // --- fields ---

    public  byte[]   temp       = new byte[2];
    public  byte[]   timers     = new byte[3];

    public  long     startTime  = 0;
    public  int      itemCount  = 0;
    public  int[]    scrollPos  = new int[8];

    public  String    menuTitle = null;
    public  String    menuBody  = null;
    public  String[]  menuTexts = null;
    public  String[]  statLines = null;

    public  byte      gameMode    = 0;
    public  byte      difficulty  = 50;
    public  byte      currentAction = 0;
    public  byte      substate    = 0;
    public  int       gold        = 0;
    public  int       agility     = 0;
    public  int       coins       = 0;
    public  int       agility2    = 0;
    public  int       charm       = 0;
    public  int       attackPower = 0;
    public  int       collected   = 0;
    public  int       playerHP    = 0;
    public  int       playerBomb  = 0;
    public  int       atk         = 0;
    public  int       def         = 0;
    public  int       _hp         = 0;
    public  int       _def        = 0;
    public  int       scoreTotal  = 0;
    private int       score       = 0;
    public  int       timer       = 0;
    public  byte      sound       = 0;
    public  byte      saveSlot    = 0;
    public  byte[][]  tarr        = new byte[61][60];
    public  byte[][]  farr        = new byte[61][60];
    public  int       camX        = 0;
    public  int       camY        = 0;
    public  int[]     targetTile  = {-1, -1, -1, -1, -1, -1};
    private int       guideX      = 0;
    private int       guideY      = 0;
    public  Monster[] enemies     = null;
    private Monster   _monster    = null;

    public  Item[]  items    = new Item[28];
    public  int[]   stats    = {0, 0, 0, 0, 0, 0, 0, 0};

    public  byte[]  killCount2  = new byte[38];
    public  byte    killCount   = 0;
    public  byte    modState    = 0;
    public  int[]   modState2   = new int[4];
    public  byte    slot        = 0;
    public  byte    scene       = 0;
    public  int[]   scene2      = new int[4];
    public  byte[]  sound2      = {0, 0, 0, 0, 0};
    public  byte    refCount    = 0;

    // --- helpers ---

    // Returns false when the first box touches the second one (second box is 8 high).
    private static boolean inRange(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The first box is tested at four sample points along each axis: its start, one third, two
        // thirds and its end. A single point inside the second box's span on both axes counts as
        // touching, so a point lying exactly on an edge also counts.
        if ((x1 >= x2 && x1 <= x2 + w2)
            || (x1 + w1 >= x2 && x1 + w1 <= x2 + w2)
            || (x1 + w1 / 3 >= x2 && x1 + w1 / 3 <= x2 + w2)
            || (x1 + (w1 / 3 << 1) >= x2 && x1 + (w1 / 3 << 1) <= x2 + w2)) {
            if ((y1 >= y2 && y1 <= y2 + 8)
                || (y1 + h1 >= y2 && y1 + h1 <= y2 + 8)
                || (y1 + h1 / 3 >= y2 && y1 + h1 / 3 <= y2 + 8)
                || (y1 + (h1 / 3 << 1) >= y2 && y1 + (h1 / 3 << 1) <= y2 + 8)) {
                return false;
            }
        }
        return true;
    }

    private byte tileAt(int col, int row, int dx, int dy) {
        // Pixel offsets are turned into tiles by dividing by 16, then shifted by the camera origin
        // and dx and dy. The result must stay within 61 rows by 60 columns or the lookup throws.
        return farr[camY + row / 16 + dy][camX + col / 16 + dx];
    }

    // Packs the state into 300 ints (1200 bytes) and writes them out.
    public final void saveGame(String path) {
        Calendar cal = Calendar.getInstance();
        int[] data = new int[300];
        // Calendar fields 1, 2, 5, 10 and 12 are year, month, day, hour and minute. The month is
        // zero-based, so one is added, and the hour uses a 12-hour clock.
        data[0]  = cal.get(1);
        data[1]  = cal.get(2) + 1;
        data[2]  = cal.get(5);
        data[3]  = cal.get(10);
        data[4]  = cal.get(12);
        data[5]  = saveSlot;
        data[6]  = gameMode;
        data[7]  = difficulty;
        data[8]  = currentAction;
        data[9]  = substate;
        data[10] = gold;
        data[11] = agility;
        data[12] = coins;
        data[13] = agility2;
        data[14] = charm;
        data[15] = playerHP;
        data[16] = playerBomb;
        data[17] = atk;
        data[18] = def;
        data[19] = _hp;
        data[20] = _def;
        data[21] = camX;
        data[22] = camY;
        data[23] = guideX;
        data[24] = guideY;
        data[25] = targetTile[0];
        data[26] = targetTile[1];
        data[27] = targetTile[2];
        data[28] = targetTile[3];
        data[29] = targetTile[4];
        data[30] = targetTile[5];
        data[31] = killCount;
        data[32] = modState;
        for (int i = 0; i < 4; i++) data[i + 33] = modState2[i];
        data[37] = slot;
        data[38] = scene;
        for (int i = 0; i < 4; i++) data[i + 39] = scene2[i];
        data[43] = refCount;
        data[44] = scoreTotal;
        // With difficulty 50 and scoreTotal 3000, this gives 5*10000 + 250000 + 100 = 300100. The
        // result is capped at 9999999 just below.
        score = difficulty / 10 * 10000 + difficulty * 5000 + scoreTotal / 30;
        if (score > 9999999) score = 9999999;
        data[45] = score;
        data[46] = timer;
        // Each of the 28 items takes 7 consecutive ints starting at 50, so the last item ends at
        // 245. Every items entry must be non-null here. Only stats[1] to stats[4] are stored;
        // stats[0] is not saved.
        for (int i = 0; i < 28; i++) {
            data[50 + i * 7]     = items[i].id;
            data[50 + i * 7 + 1] = items[i].type;
            data[50 + i * 7 + 2] = items[i].value;
            for (int j = 0; j < 4; j++) data[50 + i * 7 + 3 + j] = items[i].stats[j + 1];
        }
        for (int i = 0; i < 5; i++) data[247 + i] = sound2[i];
        for (int i = 0; i < 8; i++) data[290 + i] = stats[i];
        for (int i = 0; i < 38; i++) data[252 + i] = killCount2[i];
        byte[] out = new byte[1200];
        // Each int takes 4 bytes at offset i*4, which fills the 1200-byte buffer exactly.
        for (int i = 0; i < 300; i++) {
            ScenePlayer.writeInt(data[i], out, i << 2);
        }
        ScenePlayer.writeFile(path, out);
    }

    public final void reset() {
        saveSlot   = 0;
        // A new game starts with the camera at column 5, row 18 of the tile grid. Gold, stats and
        // items are not reset here.
        camX       = 5;
        camY       = 18;
        guideX     = 0;
        guideY     = 0;
        killCount  = 0;
        modState   = 0;
        for (int i = 0; i < 4; i++) modState2[i] = 0;
        slot       = 0;
        scene      = 0;
        for (int i = 0; i < 4; i++) scene2[i] = 0;
        refCount   = 0;
        for (int i = 0; i < 5; i++) sound2[i] = 0;
        for (int i = 0; i < 38; i++) killCount2[i] = 0;
    }
}
