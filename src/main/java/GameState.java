/*
 * Holds the player's run state as public fields that GameScreen and its helpers read and write,
 * and runs per-mode screen setup and a staged level load. enterState is keyed on game.mode: it
 * calls clearBuffers unless the mode is 5, then loads the text, sounds and wrapped lines that mode
 * needs. For mode 5 it also primes counters[0] for processStage. Each processStage call runs the
 * one step selected by counters[0] and then advances it: reset or restore stats, load images, pick
 * and load a map, build map objects, then place sprites. The last step sets game.mode to 6.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;

/**
 * 游戏状态管理类，负责游戏各阶段的逻辑处理
 */
public final class GameState {
    // ========== 核心引用 ==========
    public GameScreen game = null;
    /**
     * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style, small size. This field
     * must stay declared above fontHeight, because field initializers run in textual order and
     * fontHeight reads it.
     */
    private Font font = Font.getFont(0, 0, 8);
    /**
     * Line height of that font. calcCenterX and enterState use fontHeight + 8 as the height of one
     * text row.
     */
    public int fontHeight = this.font.getHeight();
    // ========== 随机数生成器 ==========
    private Random random = new Random();

    // ========== 标志位与状态 ==========
    public byte[] flagBytes = new byte[2];
    /**
     * Element 0 is set to 1 in enterState mode 2 when one of the three slot files opens, and reset
     * to 0 in mode 15. processStage builds the slot file name from it when restoring with
     * nextScene 1.
     */
    public byte[] buffTimers = new byte[3];
    public long baseTime = 0L;
    public int itemsPerPage = 0;
    /**
     * Element 0 is the step index for processStage. A value of -1 makes the next call match no
     * step and only advance to 0, so loading starts on the call after.
     */
    public int[] counters = new int[8];

    // ========== 文本内容 ==========
    public String currentText = null;
    public String message = null;
    public String[] lines = null;
    public String[] messages = null;

    // ========== 游戏模式 ==========
    public byte mode = 0;
    public byte level = 50;

    // ========== 攻击/战斗状态 ==========
    public byte activeAttack = 0;
    public byte phase = 0;
    public int cooldown = 0;
    public int gold = 0;
    public int agility = 0;
    public int coins = 0;
    public int agility2 = 0;
    public int charm = 0;
    public int attackPower = 0;
    public int hp = 0;

    // ========== 加成与属性 ==========
    public int bonusDamage = 0;
    public int bombs = 0;
    public int accuracy = 0;
    public int critRate = 0;
    public int critChance = 0;
    public int atk = 0;
    public int def = 0;
    public int health = 0;
    public int defenseCurrent = 0;

    // ========== 计数器 ==========
    public int turn = 0;
    public int combo = 0;
    public int coinsGained = 0;
    private int scoreCache = 0;
    public int clock = 0;
    public int kills = 0;

    // ========== 存档与场景 ==========
    public boolean hasSave = false;
    public byte counterDamage = 0;
    public byte nextScene = 0;
    public byte actionTimer = 0;
    public byte equippedItem = 0;
    public String currentSound = null;
    public byte cooldown2 = 0;

    // ========== 地图数据 ==========
    public byte[][] tileMap = new byte[61][60];
    public byte[][] tileFlags = new byte[61][60];
    public int mapCols = 0;
    public int mapRows = 0;

    // ========== 游戏状态 ==========
    public int cursorX = 0;
    public int cursorY = 0;
    public byte offsetX = 0;
    public byte offsetY = 0;
    public boolean easyMode = true;
    public byte actionState = 0;
    public byte direction2 = 1;
    private byte defaultFacing = 1;
    public byte actionDuration = 0;
    private int ticks = 0;

    // ========== 战斗属性 ==========
    private int baseAgility = 0;
    private int baseDefense = 0;
    public boolean actionDone = false;
    public byte bonusType = 0;
    public byte buffStep = 0;
    private int buffCounter = 0;
    private int effectTicks = 0;
    public byte effectFrame = 0;

    // ========== 卡片与位置 ==========
    public byte[] activeCards = new byte[7];
    /**
     * Instance initializer below marks all six entries -1. A new game in processStage overwrites
     * only indices 3 to 5, so 0 to 2 stay -1.
     */
    public int[] slotCards = new int[6];
    {
        this.slotCards[0] = -1;
        this.slotCards[1] = -1;
        this.slotCards[2] = -1;
        this.slotCards[3] = -1;
        this.slotCards[4] = -1;
        this.slotCards[5] = -1;
    }
    public int playerX = 0;
    public int playerY = 0;
    private int moveOffX = 0;
    private int moveOffY = 0;

    // ========== 计时器 ==========
    private int pendingTimer = 0;
    public byte pendingSpell = -1;
    public int expNeeded = 0;
    public byte[] animFrames = new byte[2];
    private byte activeMonster = 0;
    public byte resetTimer = 0;
    public byte monsterAttacked = -1;
    public byte messageTimer2 = 0;
    public byte powerBonusLevel = 0;
    public long lastActionTime = 0L;
    public boolean canAct = false;
    public Monster[] monsters = null;
    private Monster activeSprite = null;
    public byte enemyCount = 0;
    private byte[] partIds = new byte[2];
    private byte[] wallHits = new byte[2];
    public byte[] spriteWidths = new byte[2];
    public byte[] hitboxes = new byte[2];
    private int[][] enemyTemplates = null;
    private String[] enemyNames = null;

    // ========== 攻击相关 ==========
    public byte frameIndex = 0;
    public boolean criticalHit = false;
    public byte attackDir = 0;
    private byte attackTimer = 0;
    public boolean attacking = false;
    public int attackX = 0;
    public int attackY = 0;
    private int[] bonusFlags = new int[6];
    public byte currentMove = -1;
    public byte moveFrame = -1;
    public byte attackStyle = 0;
    public int targetX = 0;
    public int targetY = 0;
    private boolean criticalHit2 = false;
    private boolean castingSpecial = false;
    public byte direction = 0;
    private byte[] animTimers = new byte[2];
    public boolean attackFlag = false;
    public boolean counterFlag = false;
    public int[] shotX = new int[2];
    public int[] shotY = new int[2];
    public byte effectRadius = 0;

    // ========== 道具/商店数据 ==========
    public Item[] items = new Item[28];
    public Drop[] drops = new Drop[18];
    public byte shopLevel = 0;
    public byte messageTimer = 0;
    public byte lastStage = 0;
    public byte lastHint = 0;
    public byte lastMenu = 0;
    public byte lastPage = 0;
    public byte lastTab = 0;
    public byte lastSlot = 0;
    public byte tabIndex = 0;
    public Item[] shopItems = new Item[21];
    public byte pageIndex = 0;
    public byte hintState = 0;
    public byte hintTimer = 0;
    public byte hintStep = 0;
    public byte critLevel = 0;
    public byte spawnPhase = 0;
    public byte spawnDelay = 1;
    public int[] achievements = new int[8];

    // ========== 剧情状态 ==========
    public boolean introDone = false;
    public boolean interactionDone = false;
    public byte dirLocked = 1;
    public byte fadeLevel = 0;
    public byte fadeStep = 0;
    public byte itemLevel = 0;
    public byte dialogIndex = 0;
    public byte[] stateFlags = new byte[38];
    public boolean soundDirty = false;
    public byte[] cardLevels = new byte[5];

    // ========== 动画状态 ==========
    public byte stage = 0;
    public byte bossMode = 0;

    // ========== UI状态 ==========
    public boolean shopOpen = false;
    public boolean dialogOpen = false;
    public byte menuChoice = -1;
    public int[] counters2 = new int[4];
    public byte armorLevel = 0;
    public byte debuffCount = 0;
    public boolean tutorialDone = false;
    public boolean saveDone = false;
    public byte weaponLevel = 0;
    public int[] charges = new int[4];
    public byte[] collected = new byte[5];
    public String[] questTitles = new String[2];
    public String[] subQuestTitles = new String[4];
    public byte dirty = 0;
    public byte bonusTimer = 0;
    public byte comboTimer = 0;
    public byte errorCode = 0;
    public String message2 = null;

    /**
     * Only stores the GameScreen back-reference. Nearly every method here reaches renderer, player
     * data and mode through it, so it must not be null.
     */
    public GameState(GameScreen game) {
        this.game = game;
    }


    /**
     * Setup run when the screen enters game.mode. Fields set here, such as counters[0],
     * itemsPerPage and lines, are read later by processStage and the rest of the program.
     */
    public final void enterState() {
        // Mode 5 keeps its buffers so the staged load can reuse them. Every other mode clears them
        // before its own setup.
        if (this.game.mode != 5) {
            clearBuffers();
        }
        switch (this.game.mode) {
            case 0:
                this.counters[0] = -1;
                // Start time recorded for mode 0. counters[0] = -1 is set in the same step.
                this.baseTime = System.currentTimeMillis();
                break;
            case 1:
                loadSound("title");
                // The sound switch is turned on only when game.hasSave is true. Either way the
                // break leaves mode 1 with the title sound loaded.
                if (this.game.hasSave) {
                    setSoundOn(true);
                    break;
                }
                break;
            case 2:
                try {
                    // 使下方对 IOException 的捕获可以编译
                    if (false) {
                        throw new IOException();
                    }
                    // Stops at the first of ehslot_0, ehslot_1, ehslot_2 that tryOpen accepts. If
                    // none opens, buffTimers[0] keeps its old value.
                    for (int i = 0; i < 3; i++) {
                        if (OptionStore.tryOpen("ehslot_" + i + ".dat")) {
                            this.buffTimers[0] = 1;
                            break;
                        }
                    }
                } catch (IOException ioe) {
                }
                loadSound("menucursor");
                break;
            case 3:
                this.currentText = loadText("gameTxt_0");
                this.lines = wrapLines(this.currentText, 1, 116);
                break;
            case 4:
                this.counters[1] = 1;
                loadSound("intro");
                this.currentText = loadText("gameTxt_0");
                String temp1 = ScenePlayer.sliceBetween(this.currentText, "#05");
                // Joins the "#05" slice, minus its last character, with the slice for "#0" + (mode
                // + 6), then wraps the result at width 180. For example, mode 1 selects "#07".
                this.lines = this.game.playerData.wrapText((temp1.substring(0, temp1.length() - 1).concat(ScenePlayer.sliceBetween(this.currentText, "#0" + (this.mode + 6)))), 180);
                // Start is twice the row height, so the usable span is 290 - 2*(fontHeight + 8).
                // itemsPerPage gets the largest whole number of rows below that span, measured in
                // pixels.
                this.itemsPerPage = calcCenterX(((fontHeight + 8) << 1), 290);
                break;
            case 5:
                this.game.levelOffset = 50;
                // Primes the processStage step counter. With -1, the first processStage call only
                // advances it to 0.
                this.counters[0] = -1;
                break;
            case 7:
                this.currentText = loadText("gameTxt_1");
                break;
            case 8:
            case 22:
                loadSound("j1_4");
                this.game.playerData.setScene("/sound/bg_" + randomInt(6), (byte) 0);
                this.lines = new String[3];
                this.lines[0] = "声效";
                this.lines[1] = "速度";
                this.lines[2] = "音乐";
                break;
            case 9:
            case 24:
                this.currentText = loadText("gameTxt_8");
                prepareScene();
                break;
            case 10:
                this.currentText = loadText("gameTxt_1");
                this.lines = wrapLines(this.currentText, 7, 100);
                break;
            case 11:
                this.currentText = loadText("gameTxt_1");
                this.lines = wrapLines(this.currentText, 8, 100);
                break;
            case 13:
                this.game.levelOffset = 50;
                this.currentText = loadText("gameTxt_2");
                this.message = loadText("gameTxt_0");
                break;
            case 14:
                this.game.levelOffset = 50;
                this.currentText = loadText("gameTxt_3");
                // Text index is tabIndex*3 - 2 plus randomInt(3). For example, tabIndex 2 gives 4
                // plus the random part. Wrap width is the first frame image's width minus 32.
                this.lines = wrapLines(this.currentText, ((this.tabIndex * 3) - 2) + randomInt(3), this.game.uiRenderer.frameImages[0].getWidth() - 32);
                break;
            case 15:
                this.game.levelOffset = 50;
                this.flagBytes[0] = 0;
                this.buffTimers[0] = 0;
                this.itemsPerPage = 99;
                this.currentText = loadText("gameTxt_3");
                break;
            case 16:
                this.game.levelOffset = 50;
                this.itemsPerPage = 99;
                this.currentText = loadText("gameTxt_3");
                break;
            case 17:
                this.game.levelOffset = 50;
                this.interactionDone = true;
                // Any dirty code above 2 sends the dialog back to tab 0 before the branches below
                // pick an index.
                if (this.dirty > 2) {
                    this.tabIndex = 0;
                }
                if (this.dirty == 0) {
                    resetCombat();
                    // dirty 0: stats are reset, and index 10 is used only while achievements[1] is
                    // 0 on tab 0. Otherwise the index is bossMode*20 + 1; for example, bossMode 2
                    // gives 41.
                    if (this.achievements[1] == 0 && this.tabIndex == 0) {
                        this.dialogIndex = (byte) 10;
                    } else {
                        this.dialogIndex = (byte) (this.bossMode * 20 + 1);
                    }
                    canMoveTo(this.tabIndex, this.stage, this.dialogIndex);
                } else if (this.dirty == 1) {
                    // dirty 1: uses armorLevel instead of stage for canMoveTo. If neither
                    // condition holds, dialogIndex keeps its previous value. This branch does not
                    // reset dirty.
                    refreshEquipped();
                    if (this.armorLevel == 0 && this.debuffCount == 3) {
                        // Example: weaponLevel 3 gives (3 - 1)*20 + 1 = 41.
                        this.dialogIndex = (byte) (((this.weaponLevel - 1) * 20) + 1);
                    } else if (this.debuffCount == 1) {
                        this.dialogIndex = (byte) 1;
                    }
                    canMoveTo(this.tabIndex, this.armorLevel, this.dialogIndex);
                } else {
                    if (this.dirty == 3) {
                        this.dialogIndex = (byte) 1;
                        this.dirLocked = (byte) 0;
                        this.game.uiRenderer.fillTiles(33, 33, 17, 18, 0);
                        // The tile fill runs every time dirty is 3. counters2[0] goes from 0 to 1,
                        // with bonusTimer set to 10, only the first time, because later visits see
                        // a nonzero count.
                        if (this.counters2[0] == 0) {
                            int[] iArr = this.counters2;
                            iArr[0] = iArr[0] + 1;
                            this.bonusTimer = (byte) 10;
                        }
                    } else if (this.dirty == 4) {
                        this.dialogIndex = (byte) 2;
                        this.dirLocked = (byte) 0;
                    } else if (this.dirty == 5) {
                        // Mode-scaled indices: for mode 2, dirty 5 gives 30, dirty 6 gives 35,
                        // dirty 7 or 9 give 40, and dirty 8 or 10 give 50.
                        this.dialogIndex = (byte) (10 + (this.mode * 10));
                    } else if (this.dirty == 6) {
                        this.dialogIndex = (byte) (15 + (this.mode * 10));
                    } else if (this.dirty == 7 || this.dirty == 9) {
                        this.dialogIndex = (byte) (this.mode * 20);
                    } else if (this.dirty == 8 || this.dirty == 10) {
                        this.dialogIndex = (byte) (10 + (this.mode * 20));
                    } else if (this.dirty == 11) {
                        this.dialogIndex = (byte) 3;
                        this.dirLocked = (byte) 0;
                    } else if (this.dirty == 12) {
                        this.dialogIndex = (byte) 4;
                        this.dirLocked = (byte) 0;
                    } else if (this.dirty == 13) {
                        // dirty 13 and 14 scale by 30. For mode 2 that gives 60 and 65, both
                        // within byte range.
                        this.dialogIndex = (byte) (this.mode * 30);
                        this.dirLocked = (byte) 0;
                    } else if (this.dirty == 14) {
                        this.dialogIndex = (byte) ((this.mode * 30) + 5);
                        this.dirLocked = (byte) 1;
                    } else if (this.dirty == 15) {
                        this.dialogIndex = (byte) 8;
                        this.dirLocked = (byte) 1;
                    } else if (this.dirty == 16) {
                        this.dialogIndex = (byte) 9;
                        this.dirLocked = (byte) 1;
                    } else if (this.dirty == 17) {
                        this.dialogIndex = (byte) 10;
                        this.dirLocked = (byte) 1;
                    } else if (this.dirty == 18) {
                        this.dialogIndex = (byte) 11;
                        this.dirLocked = (byte) 1;
                    } else if (this.dirty == 19) {
                        this.dialogIndex = (byte) 12;
                        this.dirLocked = (byte) 1;
                    } else if (this.dirty == 20) {
                        this.dialogIndex = (byte) 13;
                        this.dirLocked = (byte) 1;
                    }
                    // dirty 2, or any code above 20, matches none of the branches above and reuses
                    // the existing dialogIndex. Only this branch clears dirty back to 0 afterward.
                    canMoveTo(this.tabIndex, this.stage, this.dialogIndex);
                    this.dirty = 0;
                }
                // Every mode 17 path ends here with whatever dialogIndex was chosen or kept.
                setDialogIndex(this.dialogIndex);
                break;
            case 19:
                this.game.levelOffset = 50;
                this.currentText = loadText("gameTxt_4");
                resetStatus();
                break;
            case 20:
                loadSound("menucursor");
                break;
            case 21:
            case 33:
                this.currentText = loadText("gameTxt_1");
                break;
            case 23:
                this.currentText = loadText("gameTxt_1");
                this.lines = wrapLines(this.currentText, 6, 96);
                break;
            case 31:
                // The current sound is stopped before the game-over sound is loaded, so the two
                // never overlap.
                stopSound();
                loadSound("gameOver");
                break;
            case 32:
                this.counters[1] = 1;
                loadSound("ending");
                this.currentText = loadText("gameTxt_6");
                // Selects the "#6" + (mode + 1) slice, so mode 0 uses "#61", and wraps it at width
                // 140.
                this.lines = this.game.playerData.wrapText(ScenePlayer.sliceBetween(this.currentText, "#6" + (this.mode + 1)), 140);
                // Same row-fitting rule as mode 4, with start 20 plus the first frame image's
                // height and end 300.
                this.itemsPerPage = calcCenterX((20 + this.game.uiRenderer.frameImages[0].getHeight()), 300);
                break;
            case 34:
                this.currentText = loadText("gameTxt_1");
                this.lines = wrapLines(this.currentText, 15, 100);
                break;
        }
    }

    /**
     * The two expressions reduce to span = end - start. Example: fontHeight 12 gives a step of 20;
     * with start 40 and end 290 the span is 250. The loop stops at pos 260, and the method returns
     * 240, the largest multiple of the step below the span. If span is 0 or less, the loop never
     * runs and the result is -(fontHeight + 8).
     */
    private int calcCenterX(int start, int end) {
        int span = 320 - (start + (320 - end));
        int pos;
        // Empty body. The loop only walks pos up in row steps until pos reaches or passes span.
        for (pos = 0; pos < span; pos += this.fontHeight + 8) {
        }
        return pos - (this.fontHeight + 8);
    }

    /**
     * 分步载入关卡：每次调用执行当前步骤并推进步骤计数
     */
    public final void processStage() {
        // Called once per step. counters[0] selects the step and is incremented at the end of
        // every call. Values outside 0 to 6, such as the -1 primer or the 7 left after the last
        // step, do nothing except advance the counter.
        switch (this.counters[0]) {
        case 0:
            System.gc();
            stopSound();
            // nextScene 0 builds a new character; nextScene 1 restores one from a slot file. Both
            // branches call resetSprites first.
            if (this.nextScene == 0) {
                resetSprites();
                this.clock = 0;
                this.scoreCache = 0;
                this.equippedItem = (byte) 0;
                this.level = (byte) 50;
                this.activeAttack = (byte) 0;
                switch (this.mode) {
                case 0:
                    // The per-mode base values are added to atk and def, not assigned. health and
                    // defenseCurrent then start equal to those totals.
                    this.atk += 245;
                    this.def += 147;
                    break;
                case 1:
                    this.atk += 196;
                    this.def += 196;
                    break;
                case 2:
                    this.atk += 147;
                    this.def += 245;
                    break;
                }
                this.health = this.atk;
                this.defenseCurrent = this.def;
                this.cursorX = 5;
                this.cursorY = 18;
                this.moveOffX = 0;
                this.moveOffY = 0;
                this.direction2 = (byte) 1;
                this.turn = 500;
                // Example: mode 1 fills slots 5, 4, 3 with 9, 8, 7. Slots 0 to 2 keep their
                // values, -1 in a fresh object.
                this.slotCards[5] = 4 + (this.mode * 5);
                this.slotCards[4] = 3 + (this.mode * 5);
                this.slotCards[3] = 2 + (this.mode * 5);
                for (int i = 0; i < 38; i++) {
                    this.stateFlags[i] = (byte) 0;
                }
                switch (this.mode) {
                case 0:
                    setCard(0, 1, 0, 0, 0, 0);
                    setCard(1, 25, 0, 0, 0, 0);
                    setCard(2, 100, 5, 0, 0, 0);
                    setCard(3, 101, 3, 0, 0, 0);
                    setCard(4, 110, 2, 0, 0, 0);
                    this.items[1].count = (byte) 1;
                    break;
                case 1:
                    setCard(0, 9, 0, 0, 0, 0);
                    setCard(1, 100, 5, 0, 0, 0);
                    setCard(2, 101, 3, 0, 0, 0);
                    setCard(3, 110, 2, 0, 0, 0);
                    break;
                case 2:
                    setCard(0, 17, 0, 0, 0, 0);
                    setCard(1, 100, 5, 0, 0, 0);
                    setCard(2, 101, 3, 0, 0, 0);
                    setCard(3, 110, 2, 0, 0, 0);
                    break;
                }
                // Called after the starting cards are set and before items[0] is given its single
                // count.
                initExpTable();
                this.items[0].count = (byte) 1;
                for (int i = 0; i < 8; i++) {
                    this.achievements[i] = 0;
                }
            } else if (this.nextScene == 1) {
                // 存档加载方式
                resetSprites();

                // Int table layout: scalars at 5 to 46, then 28 item records of 7 ints starting at
                // 50, so item 27 ends at 245. After that come collected at 247 to 251, stateFlags
                // at 252 to 289 and achievements at 290 to 297.
                int[] saved = this.game.playerData.loadIntTable("ehslot_" + (int) this.buffTimers[0] + ".dat");

                this.equippedItem = (byte) saved[5];      // 装备物品
                this.mode = (byte) saved[6];              // 游戏模式
                this.level = (byte) saved[7];             // 等级
                // Must run after level is restored and before cooldown is derived from expNeeded.
                // Example: phase 50 with expNeeded 200 gives cooldown (50 * 200) / 100 = 100.
                initExpTable();
                this.activeAttack = (byte) saved[8];
                this.phase = (byte) saved[9];
                this.cooldown = (this.phase * this.expNeeded) / 100;
                this.gold = saved[10];
                this.agility = saved[11];
                this.coins = saved[12];
                this.agility2 = saved[13];
                this.charm = saved[14];
                this.atk = saved[15];
                this.def = saved[16];
                this.health = saved[17];
                this.defenseCurrent = saved[18];
                this.turn = saved[19];
                this.combo = saved[20];
                this.cursorX = saved[21];
                this.cursorY = saved[22];
                this.moveOffX = saved[23];
                this.moveOffY = saved[24];
                // Restored values pass through a byte cast, so any stored number outside -128 to
                // 127 wraps when it is loaded into these int fields.
                this.slotCards[0] = (byte) saved[25];
                this.slotCards[1] = (byte) saved[26];
                this.slotCards[2] = (byte) saved[27];
                this.slotCards[3] = (byte) saved[28];
                this.slotCards[4] = (byte) saved[29];
                this.slotCards[5] = (byte) saved[30];
                this.stage = (byte) saved[31];
                this.bossMode = (byte) saved[32];
                for (int index = 0; index < 4; index++) {
                    this.counters2[index] = (byte) saved[33 + index];
                }
                this.armorLevel = (byte) saved[37];
                this.debuffCount = (byte) saved[38];
                for (int index = 0; index < 4; index++) {
                    this.charges[index] = (byte) saved[39 + index];
                }
                this.dirty = (byte) saved[43];
                this.coinsGained = saved[44];
                this.scoreCache = saved[45];
                this.clock = saved[46];
                for (int index = 0; index < 28; index++) {
                    // setCard receives record offsets 0, 3, 4, 5 and 6. The item's id, count and
                    // level are then copied directly from offsets 0, 1 and 2.
                    setCard(index, saved[50 + (7 * index)], saved[53 + (7 * index)], saved[54 + (7 * index)], saved[55 + (7 * index)], saved[56 + (7 * index)]);
                    this.items[index].id = saved[50 + (7 * index)];
                    this.items[index].count = (byte) saved[50 + (7 * index) + 1];
                    this.items[index].level = (byte) saved[50 + (7 * index) + 2];
                }
                for (int index = 0; index < 5; index++) {
                    this.collected[index] = (byte) saved[247 + index];
                }
                for (int index = 0; index < 8; index++) {
                    this.achievements[index] = saved[290 + index];
                }
                for (int index = 0; index < 38; index++) {
                    this.stateFlags[index] = (byte) saved[252 + index];
                }
            }
            break;
        case 1:
            // Interface, number, item and skill images load only for a new or restored game. Other
            // nextScene values skip this step.
            if (this.nextScene == 0 || this.nextScene == 1) {
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 0, 6, "interface_", 0);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 6, 7, "iNum_", 0);
                this.game.uiRenderer.loadItemImages();
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 10, 11, "skillIcon_", this.game.uiRenderer.game.gameLogic.mode);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 11, 12, "box_", 4);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 12, 13, "skillIcon_", 3);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 13, 14, "interface_", 6);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 15, 16, "interface_", 9);
                registerAnimNames();
            }
            break;
        case 2:
            if (this.nextScene == 2) {
                // nextScene 2 uses animFrames[0] when it is 50 or more, and otherwise falls back
                // to animFrames[1].
                if (this.animFrames[0] >= 50) {
                    loadMapTransition(this.animFrames[0]);
                } else {
                    loadMapTransition(this.animFrames[1]);
                }
            } else if (this.nextScene == 3) {
                // Stage 21 with a nonzero bossMode gives 49 before the range tests run. Otherwise
                // stages below 13 give 49 and stages above 13 give 48. Stage 13 depends on
                // bossMode: below 2 gives 49, else 48.
                if (this.stage == 21 && this.bossMode != 0) {
                    loadMapTransition(49);
                } else if (this.stage < 13) {
                    loadMapTransition(49);
                } else if (this.stage > 13) {
                    loadMapTransition(48);
                } else if (this.bossMode < 2) {
                    loadMapTransition(49);
                } else {
                    loadMapTransition(48);
                }
            }
            break;
        case 3:
            this.game.uiRenderer.loadMap();
            // Runs after loadMap, so the sound name comes from equippedItem, which the earlier
            // steps set or restored.
            this.currentSound = soundName(this.equippedItem);
            break;
        case 4:
            UiRenderer uiRef = this.game.uiRenderer;
            Calendar cal = Calendar.getInstance();
            // Calendar field 10 is HOUR, which counts 0 to 11 within each half-day. The test is
            // therefore true at hours 0, 10 and 11 of each half.
            boolean isNight = (cal.get(10) > 9 || cal.get(10) == 0);

            // 黑夜模式
            this.easyMode = true;
            if (isNight && (
                    (this.equippedItem > 10 && this.equippedItem < 18) ||
                            (this.equippedItem > 30 && this.equippedItem < 37))) {
                // easyMode is cleared only when the night test holds and equippedItem is in 11 to
                // 17 or 31 to 36. In every other case it stays true.
                this.easyMode = false;
            }

            // 先释放原有的UI图片，再重新加载

            // 1. 释放索引14的图片
            if (uiRef.gaugeImages[14] != null) {
                uiRef.gaugeImages[14] = null;
            }

            // 2. 释放索引16的图片
            if (uiRef.gaugeImages[16] != null) {
                uiRef.gaugeImages[16] = null;
            }

            // 3. 加载新图片
            if (!isNight) {  // 白天
                // In daytime slot 16 stays null after the release above, and only slot 14 is
                // reloaded.
                uiRef.loadImageSeries(uiRef.gaugeImages, 14, 15, "interface_", 7);
            } else {  // 夜晚
                if (!uiRef.game.gameLogic.easyMode) {
                    uiRef.loadImageSeries(uiRef.gaugeImages, 16, 17, "nightNday_", 0);
                }
                uiRef.loadImageSeries(uiRef.gaugeImages, 14, 15, "interface_", 8);
            }

            // Layout is set up before objects. Enemy parts and images are loaded only when that
            // setup leaves enemyCount nonzero.
            setupMapLayout();
            setupMapObjects();

            if (this.enemyCount != 0) {
                loadParts();
                // Items 23 and 37 use boss image set 0, item 29 uses set 1, and all others load
                // monster images by partIds.
                if (this.equippedItem == 23 || this.equippedItem == 37) {
                    this.game.uiRenderer.loadBossImages(0);
                } else if (this.equippedItem == 29) {
                    this.game.uiRenderer.loadBossImages(1);
                } else {
                    this.game.uiRenderer.loadMonsterImages(this.partIds);
                }
            }
            break;
        case 5:
            if (this.nextScene == 0 || this.nextScene == 1) {
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.effectImages, 0, 1, "etc_", 0);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.effectImages, 2, 3, "dNum_", 1);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.effectImages, 3, 4, "Ditem_", 0);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.effectImages, 9, 10, "buff_", 6);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.effectImages, 10, 13, "heroState_", 0);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.effectImages, 14, 21, "Deffect_", 0);
                this.game.uiRenderer.loadJobImages();
            }
            // Unlike the image loads above, these three updates run for every nextScene value.
            updateEquipSlots();
            recalcStats();
            updateTimers();
            break;
        case 6:
            this.actionTimer = (byte) 3;
            // All 18 drops are ticked before spawnItems runs.
            for (int i = 0; i < 18; i++) {
                this.drops[i].tick();
            }
            spawnItems();
            switch (this.equippedItem) {
            case 12:
                if (this.armorLevel == 3 && this.charges[0] == 0) {
                    placeSprite(166, 16, 7, 41);
                    break;
                }
                break;
            case 14:
                if (this.armorLevel == 1 && this.charges[0] == 0) {
                    placeSprite(155, 16, 44, 14);
                    break;
                }
                break;
            case 19:
                if (this.stage == 5 && this.bossMode == 0 && this.counters2[0] == 0) {
                    placeSprite(158, 16, 26, 56);
                    break;
                }
                break;
            case 24:
                if (!allSlotsFilled(1, 0)) {
                    placeSprite(163, 16, 47, 26);
                    break;
                }
                break;
            case 25:
                // Item 25 can place both sprites: each allSlotsFilled test is checked on its own.
                if (!allSlotsFilled(1, 1)) {
                    placeSprite(164, 16, 18, 11);
                }
                if (!allSlotsFilled(1, 2)) {
                    placeSprite(165, 17, 3, 38);
                    break;
                }
                break;
            }
            this.cooldown2 = (byte) 7;
            // Frame images 0 to 19 are released just before the mode switch.
            for (int i2 = 0; i2 < 20; i2++) {
                this.game.uiRenderer.frameImages[i2] = null;
            }
            // Switching to mode 6 and calling update finishes the load. counters[0] still advances
            // to 7 afterward, so further calls to processStage do nothing.
            this.game.mode = (byte) 6;
            update();
            this.game.levelOffset = 0;
            break;
        }
        this.counters[0]++;
    }

}
