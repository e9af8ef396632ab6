/*
 * Holds the player's run state as public fields that GameScreen and its helpers read and write,
 * and runs per-mode screen setup and a staged level load. enterState is keyed on game.stateId: it
 * calls clearBuffers unless the mode is 5, then loads the text, sounds and wrapped lines that mode
 * needs. For mode 5 it also primes counters[0] for processStage. Each processStage call runs the
 * one step selected by counters[0] and then advances it: reset or restore stats, load images, pick
 * and load a map, build map objects, then place sprites. The last step sets game.stateId to 6.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 游戏状态管理类，负责游戏各阶段的逻辑处理
 */
public final class GameState {
    // ========== 核心引用 ==========
    /**
     * Starts null; every method that touches scenePlayer, uiRenderer or gameLogic needs it assigned
     * first.
     */
    public GameScreen game = null;
    /**
     * Asks MIDP for the system face, plain style and small size. This field
     * must stay declared above fontHeight, because field initializers run in textual order and
     * fontHeight reads it.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line height of that font. fitRows and enterState use fontHeight + 8 as the height of one
     * text row.
     * Read once when the object is built; loadHelpPage uses it plus 2 as the row pitch when it counts
     * rows per page.
     */
    public int fontHeight = this.font.getHeight();
    // ========== 随机数生成器 ==========
    private Random random = new Random();

    // ========== 标志位与状态 ==========
    public byte[] menuPages = new byte[2];
    /**
     * Element 0 is set to 1 in enterState mode 2 when one of the three slot files opens, and reset
     * to 0 in mode 15. processStage builds the slot file name from it when restoring with
     * nextScene 1.
     */
    public byte[] cursors = new byte[3];
    public long baseTime = 0L;
    public int gridMode = 0;
    /**
     * Element 0 is the step index for processStage. A value of -1 makes the next call match no
     * step and only advance to 0, so loading starts on the call after.
     * counters[0] holds the page count that loadHelpPage computes; clearBuffers resets it to zero.
     */
    public int[] counters = new int[8];

    // ========== 文本内容 ==========
    public String currentText = null;
    public String statusText = null;
    public String[] lines = null;
    public String[] messages = null;

    // ========== 游戏模式 ==========
    public byte mode = 0;
    /**
     * Starts at 50; move 6 compares each monster's level with this value to pick that monster's reset
     * chance. The experience code never lets it go above 80.
     */
    public byte level = 50;

    // ========== 攻击/战斗状态 ==========
    /**
     * Active status effect from a picked-up drop: 0 for none, otherwise 1 to 3, which also index
     * the duration table in update() (180, 20 and 100 ticks).
     */
    public byte statusEffect = 0;
    /**
     * Holds the experience progress as a whole percentage of expNeeded, truncated; at level 80 a
     * value of 99 stops experience from being added at all.
     */
    public byte expPercent = 0;
    /**
     * Accumulates each killed monster's exp field as experience and is compared against
     * expNeeded to trigger a level-up.
     */
    public int expPoints = 0;
    public int strength = 0;
    public int agility = 0;
    public int intelligence = 0;
    public int vitality = 0;
    public int wisdom = 0;
    public int attackPower = 0;
    public int skillPower = 0;

    // ========== 加成与属性 ==========
    public int bonusDamage = 0;
    public int defensePower = 0;
    public int accuracy = 0;
    public int critRate = 0;
    public int critChance = 0;
    public int healthMax = 0;
    public int manaMax = 0;
    public int health = 0;
    public int mana = 0;

    // ========== 计数器 ==========
    public int money = 0;
    public int points = 0;
    public int coinsGained = 0;
    private int score = 0;
    public int clearCount = 0;
    public int kills = 0;

    // ========== 存档与场景 ==========
    public boolean hasSave = false;
    public byte counterDamage = 0;
    public byte nextScene = 0;
    /**
     * Counts down once per tick, and the idle sound in update() can play only while it is zero;
     * finishing a move or dying sets it back to 20.
     */
    public byte actionTimer = 0;
    public byte mapId = 0;
    public String mapTitle = null;
    public byte mapTitleTimer = 0;

    // ========== 地图数据 ==========
    /**
     * Dimensions are only given here; the map is read through tileAt.
     */
    public byte[][] tileMap = new byte[61][60];
    public byte[][] tileAttrs = new byte[61][60];
    public int mapCols = 0;
    public int mapRows = 0;

    // ========== 游戏状态 ==========
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * Sub-tile scroll offset in pixels; stepMove changes it by 8 and folds ±16 into the cursor, so
     * within these methods it stays at -8, 0 or 8.
     * Pixel offsets that resetEnemy adds to spawn coordinates and that canMoveTo adds to every
     * tile probe.
     */
    public byte offsetX = 0;
    public byte offsetY = 0;
    public boolean mapLit = true;
    /**
     * Selects the branch of update(): 0 idle, 1 walking, 2 turning to a target, 4 special move, 5
     * basic attack, 6 job change; any other value does nothing in the switch.
     */
    public byte inputState = 0;
    /**
     * Current facing, 0 to 3; the hit boxes in update() treat 0 as up (smaller y), 1 as down, 2 as
     * left and 3 as right.
     * Facing and movement direction: in stepMove 0 scrolls up (cursorY falls), 1 down, 2 left and
     * 3 right.
     */
    public byte playerDir = 1;
    /**
     * Receives the previous playerDir when tryMove turns the player sideways.
     */
    private byte defaultFacing = 1;
    public byte actionDuration = 0;
    /**
     * Wraps from 239 back to 0, so it runs 0 to 238 and sets the timing of health and mana
     * regeneration.
     */
    private int ticks = 0;

    // ========== 战斗属性 ==========
    /**
     * Health added at each regeneration tick; manaRegen does the same for mana.
     */
    private int healthRegen = 0;
    private int manaRegen = 0;
    public boolean confirmed = false;
    public byte bonusType = 0;
    public byte buffStep = 0;
    private int buffCounter = 0;
    private int effectTicks = 0;
    public byte effectFrame = 0;

    // ========== 卡片与位置 ==========
    /**
     * One entry per equipment slot 0 to 6, holding the item index plus one, so 0 means the slot is
     * empty. Slot 0 feeds applyWeaponBonus, slots 1 to 4 add to defensePower and critRate, and slots 5 and
     * 6 select bonusFlags.
     */
    public byte[] activeCards = new byte[7];
    /**
     * Instance initializer below marks all six entries -1. A new game in processStage overwrites
     * only indices 3 to 5, so 0 to 2 stay -1.
     * Card-slot references, with -1 meaning empty; tickCard and removeCard keep only the first
     * three entries in step with the inventory.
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
    /**
     * Recomputed every tick from 120 and 164 plus moveOffX/moveOffY, after the action switch, so
     * hit boxes built inside the switch use the previous tick's position.
     */
    public int playerX = 0;
    public int playerY = 0;
    /**
     * Player displacement accumulated in steps of 8 while the view cannot scroll; canStep checks
     * whether it is a multiple of 16 to judge tile alignment.
     */
    private int moveOffX = 0;
    private int moveOffY = 0;

    // ========== 计时器 ==========
    private int pendingTimer = 0;
    /**
     * Frame counter shared by action states 1, 2, 5 and 6; -1 means the state has not run its first
     * tick yet, and each state cycles it or sets it back to -1 when done.
     * -1 is the idle value written back when monster 0 of boss variant 1 finishes dying.
     */
    public byte actionFrame = -1;
    public int expNeeded = 0;
    /**
     * Holds the two tile codes canStep last probed ahead of the player.
     */
    public byte[] aheadTiles = new byte[2];
    /**
     * Index into monsters of the monster being resolved, used by every single-target hit and by the
     * state 7 checks in update(); rollAttackDamage reads it, and
     * damageMonstersInRect sets it before each hit.
     */
    private byte activeMonster = 0;
    /**
     * When this counts down to zero in state 1, the facing snaps back to defaultFacing.
     * Set by tryMove to 1 or 2, the sideways distance class of the slide it accepted.
     */
    public byte resetTimer = 0;
    /**
     * Starts at -1; picking up a status-effect drop sets it to 1.
     * Set to 1 by every special-attack hit in runBossAi; it is never cleared here.
     */
    public byte monsterAttacked = -1;
    public byte levelUpTimer = 0;
    /**
     * Must be 0 to 2 whenever state 2 runs, because it indexes the three-column duration table
     * there.
     */
    public byte powerBonusLevel = 0;
    public long lastActionTime = 0L;
    public boolean canAct = false;
    public Monster[] monsters = null;
    /**
     * Only the temporary holder for the swap in the y-sort.
     */
    private Monster swapTemp = null;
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
     * Width for each monster kind, indexed by Monster.kind; used to build each monster's collision
     * strip. The collision boxes in isPathClear are derived from these widths.
     * Indexed by monster type, so type must be 0 or 1. Widths size a monster's overlap box in
     * isBlockedByMonster, and half a hitbox raises a monster's aim point and shot line above its y.
     */
    public byte[] kindWidths = new byte[2];
    public byte[] hitboxes = new byte[2];
    /**
     * Each row needs at least 13 entries, laid out as loadEnemyTemplate reads them.
     */
    private int[][] enemyTemplates = null;
    private String[] enemyNames = null;

    // ========== 攻击相关 ==========
    public byte aniFrame = 0;
    public boolean criticalHit = false;
    public byte attackDir = 0;
    /**
     * Counts the player's projectile steps from 1 to 7 and wraps to 0; it keeps counting after the
     * projectile stops, so the counter always completes its seven-step cycle.
     */
    public byte attackTimer = 0;
    public boolean attacking = false;
    public int attackX = 0;
    public int attackY = 0;
    /**
     * Six on/off values rebuilt by recalcStats: entries 0 to 2 come from the slot 5 item's stats[0]
     * value 1 to 3, and entries 3 to 5 come the same way from slot 6.
     * Bonus switches read by index. Entries 0, 2 and 1 block monster debuffs 1, 2 and 3. Entry 4
     * equal to 1 adds a fifth to card restores, and a nonzero entry 5 cuts spell costs by a fifth.
     */
    private int[] bonusFlags = new int[6];
    /**
     * Which special move state 4 plays (0 to 14); moveFrame is that move's frame and starts from
     * -1, so the first tick is frame 0.
     */
    public byte currentMove = -1;
    public byte moveFrame = -1;
    public byte attackStyle = 0;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * When set, a monster hit in checkMonsterHits switches to state 6. Only hits from sources 1 and
     * 2 clear it again.
     */
    private boolean stunOnHit = false;
    /**
     * When set, checkMonsterHits turns a hit into area damage around the target instead of a single
     * rolled hit.
     */
    private boolean castingSpecial = false;
    /**
     * Shot direction, copied from playerDir at the moment a shot move fires.
     */
    public byte direction = 0;
    /**
     * Step counters for the two advanceShot sources; each is wrapped back to 0 when it reaches 7
     * while its flag is off, and a shot ends when its counter reaches 7.
     */
    private byte[] shotSteps = new byte[2];
    public boolean attackFlag = false;
    public boolean counterFlag = false;
    /**
     * Two shot positions: index 0 is live while attackFlag is set and index 1 while counterFlag is
     * set.
     */
    public int[] shotX = new int[2];
    public int[] shotY = new int[2];
    /**
     * Set to 15 to 18 on each hit, with the value chosen per move.
     */
    public byte effectRadius = 0;

    // ========== 道具/商店数据 ==========
    /**
     * 28 inventory slots; id 0 marks an empty slot, and values[1] holds the stack count, which
     * pickups keep at 99 or below.
     * Inventory kept packed toward index 0; every slot must hold an Item, because isCardActive and
     * removeCard dereference all 28.
     */
    public Item[] items = new Item[28];
    /**
     * 18 floor drops; a drop counts as present while its timer is above 0. Every element must be
     * non-null, since the pickup loop reads all 18 each tick.
     * Slots 14 and up are written by spawnItems; monster drops only search slots 0 to 13.
     */
    public Drop[] drops = new Drop[18];
    public byte gridX = 0;
    public byte messageTimer = 0;
    public byte gridY = 0;
    public byte gridW = 0;
    public byte gridH = 0;
    public byte padX = 0;
    public byte padY = 0;
    public byte lastSlot = 0;
    public byte selected = 0;
    /**
     * Shop grid read three columns wide by buyShopItem; setShopItem fills it.
     */
    public Item[] shopItems = new Item[21];
    public byte shopGridW = 0;
    public byte shopGridH = 0;
    public byte shopPadX = 0;
    public byte shopPadY = 0;
    public byte shopGridX = 0;
    public byte shopGridY = 0;
    /**
     * Smallest remaining use count (values[1]) at which isCardActive reports a card as active.
     */
    public byte tradeCount = 1;
    /**
     * An entry of 0 means the achievement has not been unlocked yet; the level checks call
     * unlockAchievement only while it is 0.
     */
    public int[] achievements = new int[8];

    // ========== 剧情状态 ==========
    public boolean pageShown = false;
    public boolean interactionDone = false;
    public byte dirLocked = 1;
    public byte pageIndex = 0;
    public byte messageCount = 0;
    public byte textOffset = 0;
    public byte dialogIndex = 0;
    /**
     * Indexed by map id minus 1, so ids 1 to 38 fit.
     */
    public byte[] clearedStages = new byte[38];
    public boolean saveExists = false;
    public byte[] cleared = new byte[5];

    // ========== 动画状态 ==========
    /**
     * stage indexes the per-stage tables at stage - 1, so the table code only runs when stage is 1
     * or more. bossMode 0 or 1 means progress is still being counted; 2 or 3 is the result of the
     * level check.
     */
    public byte stage = 0;
    public byte bossMode = 0;

    // ========== UI状态 ==========
    public boolean questComplete = false;
    public boolean chapterStart = false;
    public byte menuChoice = -1;
    /**
     * Per-stage progress counters that updateBossMode compares against its thresholds and that
     * onItemRemoved and applyChoice set or clear. checkObjective counts kills in the first three
     * entries, and indices 0 and 1 also decide whether a quest item may still drop.
     */
    public int[] stageProgress = new int[4];
    public byte sideQuest = 0;
    public byte sideQuestState = 0;
    public boolean sideQuestComplete = false;
    public boolean sideQuestAccepted = false;
    public byte choice = 0;
    public int[] charges = new int[4];
    /**
     * Read by canCollect with a one-based slot, so slot 1 reads entry 0.
     */
    public byte[] collected = new byte[5];
    public String[] questTitles = new String[2];
    public String[] subQuestTitles = new String[4];
    /**
     * dirty picks both the text source in loadMessageText and the branch taken in
     * updateMenuChoice.
     */
    public byte dirty = 0;
    public byte bonusTimer = 0;
    public byte comboTimer = 0;
    public byte resultCode = 0;
    public String messageText = null;

    // ========== 调用方使用的其他状态 ==========
    public byte pendingAction = 0;
    public byte quickTarget = -1;
    public byte potionKind = 0;
    public byte repeatCount = 0;
    public int effectX = 0;
    public int effectY = 0;
    public boolean showHero = false;
    public byte kind = 0;
    public int sceneState = 0;
    public int shakeTimer = 0;
    public int teleportStep = 0;
    public int treeKind = 0;
    public int variant = 0;

    /**
     * Only stores the GameScreen back-reference. Nearly every method here reaches renderer, player
     * data and mode through it, so it must not be null.
     */
    public GameState(GameScreen game) {
        this.game = game;
    }


    /**
     * Setup run when the screen enters game.stateId. Fields set here, such as counters[0],
     * gridMode and lines, are read later by processStage and the rest of the program.
     */
    public final void enterState() {
        // Mode 5 keeps its buffers so the staged load can reuse them. Every other mode clears them
        // before its own setup.
        if (this.game.stateId != 5) {
            clearBuffers();
        }
        switch (this.game.stateId) {
            case 0:
                this.counters[0] = -1;
                // Start time recorded for mode 0. counters[0] = -1 is set in the same step.
                this.baseTime = System.currentTimeMillis();
                break;
            case 1:
                loadSound("title");
                // The sound switch is turned on only when game.musicOn is true. Either way the
                // break leaves mode 1 with the title sound loaded.
                if (this.game.musicOn) {
                    playMusic(true);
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
                    // none opens, cursors[0] keeps its old value.
                    for (int i = 0; i < 3; i++) {
                        if (OptionStore.tryOpen("ehslot_" + i + ".dat")) {
                            this.cursors[0] = 1;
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
                String introText = ScenePlayer.sliceBetween(this.currentText, "#05");
                // Joins the "#05" slice, minus its last character, with the slice for "#0" + (mode
                // + 6), then wraps the result at width 180. For example, mode 1 selects "#07".
                this.lines = this.game.scenePlayer.wrapText((introText.substring(0, introText.length() - 1).concat(ScenePlayer.sliceBetween(this.currentText, "#0" + (this.mode + 6)))), 180);
                // Start is twice the row height, so the usable span is 290 - 2*(fontHeight + 8).
                // gridMode gets the largest whole number of rows below that span, measured in
                // pixels.
                this.gridMode = fitRows(((fontHeight + 8) << 1), 290);
                break;
            case 5:
                this.game.frameDelayOffset = 50;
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
                this.game.scenePlayer.setScene("/sound/bg_" + randomInt(6), (byte) 0);
                this.lines = new String[3];
                this.lines[0] = "声效";
                this.lines[1] = "速度";
                this.lines[2] = "音乐";
                break;
            case 9:
            case 24:
                this.currentText = loadText("gameTxt_8");
                loadHelpPage();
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
                this.game.frameDelayOffset = 50;
                this.currentText = loadText("gameTxt_2");
                this.statusText = loadText("gameTxt_0");
                break;
            case 14:
                this.game.frameDelayOffset = 50;
                this.currentText = loadText("gameTxt_3");
                // Text index is selected*3 - 2 plus randomInt(3). For example, selected 2 gives 4
                // plus the random part. Wrap width is the first frame image's width minus 32.
                this.lines = wrapLines(this.currentText, ((this.selected * 3) - 2) + randomInt(3), this.game.uiRenderer.frameImages[0].getWidth() - 32);
                break;
            case 15:
                this.game.frameDelayOffset = 50;
                this.menuPages[0] = 0;
                this.cursors[0] = 0;
                this.gridMode = 99;
                this.currentText = loadText("gameTxt_3");
                break;
            case 16:
                this.game.frameDelayOffset = 50;
                this.gridMode = 99;
                this.currentText = loadText("gameTxt_3");
                break;
            case 17:
                this.game.frameDelayOffset = 50;
                this.interactionDone = true;
                // Any dirty code above 2 sends the dialog back to tab 0 before the branches below
                // pick an index.
                if (this.dirty > 2) {
                    this.selected = 0;
                }
                if (this.dirty == 0) {
                    updateBossMode();
                    // dirty 0: stats are reset, and index 10 is used only while achievements[1] is
                    // 0 on tab 0. Otherwise the index is bossMode*20 + 1; for example, bossMode 2
                    // gives 41.
                    if (this.achievements[1] == 0 && this.selected == 0) {
                        this.dialogIndex = 10;
                    } else {
                        this.dialogIndex = (byte) (this.bossMode * 20 + 1);
                    }
                    loadMessageText(this.selected, this.stage, this.dialogIndex);
                } else if (this.dirty == 1) {
                    // dirty 1: uses sideQuest instead of stage for loadMessageText. If neither
                    // condition holds, dialogIndex keeps its previous value. This branch does not
                    // reset dirty.
                    updateMenuChoice();
                    if (this.sideQuest == 0 && this.sideQuestState == 3) {
                        // Example: choice 3 gives (3 - 1)*20 + 1 = 41.
                        this.dialogIndex = (byte) (((this.choice - 1) * 20) + 1);
                    } else if (this.sideQuestState == 1) {
                        this.dialogIndex = 1;
                    }
                    loadMessageText(this.selected, this.sideQuest, this.dialogIndex);
                } else {
                    if (this.dirty == 3) {
                        this.dialogIndex = 1;
                        this.dirLocked = 0;
                        this.game.uiRenderer.fillTiles(33, 33, 17, 18, 0);
                        // The tile fill runs every time dirty is 3. stageProgress[0] goes from 0 to 1,
                        // with bonusTimer set to 10, only the first time, because later visits see
                        // a nonzero count.
                        if (this.stageProgress[0] == 0) {
                            ++this.stageProgress[0];
                            this.bonusTimer = 10;
                        }
                    } else if (this.dirty == 4) {
                        this.dialogIndex = 2;
                        this.dirLocked = 0;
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
                        this.dialogIndex = 3;
                        this.dirLocked = 0;
                    } else if (this.dirty == 12) {
                        this.dialogIndex = 4;
                        this.dirLocked = 0;
                    } else if (this.dirty == 13) {
                        // dirty 13 and 14 scale by 30. For mode 2 that gives 60 and 65, both
                        // within byte range.
                        this.dialogIndex = (byte) (this.mode * 30);
                        this.dirLocked = 0;
                    } else if (this.dirty == 14) {
                        this.dialogIndex = (byte) ((this.mode * 30) + 5);
                        this.dirLocked = 1;
                    } else if (this.dirty == 15) {
                        this.dialogIndex = 8;
                        this.dirLocked = 1;
                    } else if (this.dirty == 16) {
                        this.dialogIndex = 9;
                        this.dirLocked = 1;
                    } else if (this.dirty == 17) {
                        this.dialogIndex = 10;
                        this.dirLocked = 1;
                    } else if (this.dirty == 18) {
                        this.dialogIndex = 11;
                        this.dirLocked = 1;
                    } else if (this.dirty == 19) {
                        this.dialogIndex = 12;
                        this.dirLocked = 1;
                    } else if (this.dirty == 20) {
                        this.dialogIndex = 13;
                        this.dirLocked = 1;
                    }
                    // dirty 2, or any code above 20, matches none of the branches above and reuses
                    // the existing dialogIndex. Only this branch clears dirty back to 0 afterward.
                    loadMessageText(this.selected, this.stage, this.dialogIndex);
                    this.dirty = 0;
                }
                // Every mode 17 path ends here with whatever dialogIndex was chosen or kept.
                loadPage(this.dialogIndex);
                break;
            case 19:
                this.game.frameDelayOffset = 50;
                this.currentText = loadText("gameTxt_4");
                loadStatLines();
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
                this.lines = this.game.scenePlayer.wrapText(ScenePlayer.sliceBetween(this.currentText, "#6" + (this.mode + 1)), 140);
                // Same row-fitting rule as mode 4, with start 20 plus the first frame image's
                // height and end 300.
                this.gridMode = fitRows((20 + this.game.uiRenderer.frameImages[0].getHeight()), 300);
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
    private int fitRows(int start, int end) {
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
            // branches call fillEmptySlots first.
            if (this.nextScene == 0) {
                fillEmptySlots();
                this.clearCount = 0;
                this.score = 0;
                this.mapId = 0;
                this.level = 50;
                this.statusEffect = 0;
                switch (this.mode) {
                case 0:
                    // The per-mode base values are added to healthMax and manaMax, not assigned. health and
                    // mana then start equal to those totals.
                    this.healthMax += 245;
                    this.manaMax += 147;
                    break;
                case 1:
                    this.healthMax += 196;
                    this.manaMax += 196;
                    break;
                case 2:
                    this.healthMax += 147;
                    this.manaMax += 245;
                    break;
                }
                this.health = this.healthMax;
                this.mana = this.manaMax;
                this.cursorX = 5;
                this.cursorY = 18;
                this.moveOffX = 0;
                this.moveOffY = 0;
                this.playerDir = 1;
                this.money = 500;
                // Example: mode 1 fills slots 5, 4, 3 with 9, 8, 7. Slots 0 to 2 keep their
                // values, -1 in a fresh object.
                this.slotCards[5] = 4 + (this.mode * 5);
                this.slotCards[4] = 3 + (this.mode * 5);
                this.slotCards[3] = 2 + (this.mode * 5);
                for (int i = 0; i < 38; i++) {
                    this.clearedStages[i] = 0;
                }
                switch (this.mode) {
                case 0:
                    setCard(0, 1, 0, 0, 0, 0);
                    setCard(1, 25, 0, 0, 0, 0);
                    setCard(2, 100, 5, 0, 0, 0);
                    setCard(3, 101, 3, 0, 0, 0);
                    setCard(4, 110, 2, 0, 0, 0);
                    this.items[1].equipped = 1;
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
                this.items[0].equipped = 1;
                for (int i = 0; i < 8; i++) {
                    this.achievements[i] = 0;
                }
            } else if (this.nextScene == 1) {
                // 存档加载方式
                fillEmptySlots();

                // Int table layout: scalars at 5 to 46, then 28 item records of 7 ints starting at
                // 50, so item 27 ends at 245. After that come collected at 247 to 251, clearedStages
                // at 252 to 289 and achievements at 290 to 297.
                int[] saved = this.game.scenePlayer.loadIntTable("ehslot_" + this.cursors[0] + ".dat");

                this.mapId = (byte) saved[5];      // 装备物品
                this.mode = (byte) saved[6];              // 游戏模式
                this.level = (byte) saved[7];             // 等级
                // Must run after level is restored and before expPoints is derived from expNeeded.
                // Example: expPercent 50 with expNeeded 200 gives expPoints (50 * 200) / 100 = 100.
                initExpTable();
                this.statusEffect = (byte) saved[8];
                this.expPercent = (byte) saved[9];
                this.expPoints = (this.expPercent * this.expNeeded) / 100;
                this.strength = saved[10];
                this.agility = saved[11];
                this.intelligence = saved[12];
                this.vitality = saved[13];
                this.wisdom = saved[14];
                this.healthMax = saved[15];
                this.manaMax = saved[16];
                this.health = saved[17];
                this.mana = saved[18];
                this.money = saved[19];
                this.points = saved[20];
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
                    this.stageProgress[index] = (byte) saved[33 + index];
                }
                this.sideQuest = (byte) saved[37];
                this.sideQuestState = (byte) saved[38];
                for (int index = 0; index < 4; index++) {
                    this.charges[index] = (byte) saved[39 + index];
                }
                this.dirty = (byte) saved[43];
                this.coinsGained = saved[44];
                this.score = saved[45];
                this.clearCount = saved[46];
                for (int index = 0; index < 28; index++) {
                    // setCard receives record offsets 0, 3, 4, 5 and 6. The item's id, count and
                    // level are then copied directly from offsets 0, 1 and 2.
                    setCard(index, saved[50 + (7 * index)], saved[53 + (7 * index)], saved[54 + (7 * index)], saved[55 + (7 * index)], saved[56 + (7 * index)]);
                    this.items[index].id = saved[50 + (7 * index)];
                    this.items[index].equipped = (byte) saved[50 + (7 * index) + 1];
                    this.items[index].level = (byte) saved[50 + (7 * index) + 2];
                }
                for (int index = 0; index < 5; index++) {
                    this.collected[index] = (byte) saved[247 + index];
                }
                for (int index = 0; index < 8; index++) {
                    this.achievements[index] = saved[290 + index];
                }
                for (int index = 0; index < 38; index++) {
                    this.clearedStages[index] = (byte) saved[252 + index];
                }
            }
            break;
        case 1:
            // Interface, number, item and skill images load only for a new or restored game. Other
            // nextScene values skip this step.
            if (this.nextScene == 0 || this.nextScene == 1) {
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 0, 6, "interface_", 0);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 6, 7, "iNum_", 0);
                this.game.uiRenderer.loadItemIcons();
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 10, 11, "skillIcon_", this.game.uiRenderer.game.gameLogic.mode);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 11, 12, "box_", 4);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 12, 13, "skillIcon_", 3);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 13, 14, "interface_", 6);
                this.game.uiRenderer.loadImageSeries(this.game.uiRenderer.gaugeImages, 15, 16, "interface_", 9);
                loadActionSounds();
            }
            break;
        case 2:
            if (this.nextScene == 2) {
                // nextScene 2 uses aheadTiles[0] when it is 50 or more, and otherwise falls back
                // to aheadTiles[1].
                if (this.aheadTiles[0] >= 50) {
                    loadMapTransition(this.aheadTiles[0]);
                } else {
                    loadMapTransition(this.aheadTiles[1]);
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
            // Runs after loadMap, so the map title comes from mapId, which the earlier
            // steps set or restored.
            this.mapTitle = loadMapTitle(this.mapId);
            break;
        case 4:
            UiRenderer uiRef = this.game.uiRenderer;
            Calendar cal = Calendar.getInstance();
            // Calendar field 11 is HOUR_OF_DAY, 0 to 23. The test is true from 22:00 to 0:59.
            boolean isNight = (cal.get(Calendar.HOUR_OF_DAY) > 21 || cal.get(Calendar.HOUR_OF_DAY) == 0);

            // 黑夜模式
            this.mapLit = true;
            if (isNight && (
                    (this.mapId > 10 && this.mapId < 18) ||
                            (this.mapId > 30 && this.mapId < 37))) {
                // mapLit is cleared only when the night test holds and mapId is in 11 to
                // 17 or 31 to 36. In every other case it stays true.
                this.mapLit = false;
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
                if (!uiRef.game.gameLogic.mapLit) {
                    uiRef.loadImageSeries(uiRef.gaugeImages, 16, 17, "nightNday_", 0);
                }
                uiRef.loadImageSeries(uiRef.gaugeImages, 14, 15, "interface_", 8);
            }

            // Parts are read before templates. Enemy parts and images are loaded only when that
            // read leaves enemyCount nonzero.
            loadEnemyParts();
            loadEnemyTemplates();

            if (this.enemyCount != 0) {
                loadParts();
                // Maps 23 and 37 use boss image set 0, map 29 uses set 1, and all others load
                // monster images by partIds.
                if (this.mapId == 23 || this.mapId == 37) {
                    this.game.uiRenderer.loadBossImages(0);
                } else if (this.mapId == 29) {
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
            initEnemiesIfAny();
            break;
        case 6:
            this.actionTimer = 3;
            // All 18 drops are ticked before spawnItems runs.
            for (int i = 0; i < 18; i++) {
                this.drops[i].collect();
            }
            spawnItems();
            switch (this.mapId) {
            case 12:
                if (this.sideQuest == 3 && this.charges[0] == 0) {
                    placeDrop(166, 16, 7, 41);
                    break;
                }
                break;
            case 14:
                if (this.sideQuest == 1 && this.charges[0] == 0) {
                    placeDrop(155, 16, 44, 14);
                    break;
                }
                break;
            case 19:
                if (this.stage == 5 && this.bossMode == 0 && this.stageProgress[0] == 0) {
                    placeDrop(158, 16, 26, 56);
                    break;
                }
                break;
            case 24:
                if (!allSlotsFilled(1, 0)) {
                    placeDrop(163, 16, 47, 26);
                    break;
                }
                break;
            case 25:
                // Map 25 can place both sprites: each allSlotsFilled test is checked on its own.
                if (!allSlotsFilled(1, 1)) {
                    placeDrop(164, 16, 18, 11);
                }
                if (!allSlotsFilled(1, 2)) {
                    placeDrop(165, 17, 3, 38);
                    break;
                }
                break;
            }
            this.mapTitleTimer = 7;
            // Frame images 0 to 19 are released just before the mode switch.
            for (int i = 0; i < 20; i++) {
                this.game.uiRenderer.frameImages[i] = null;
            }
            // Switching to mode 6 and calling update finishes the load. counters[0] still advances
            // to 7 afterward, so further calls to processStage do nothing.
            this.game.stateId = 6;
            update();
            this.game.frameDelayOffset = 0;
            break;
        }
        this.counters[0]++;
    }


   /**
    * Advances one frame and should be called once per game tick. The order matters: the action
    * state runs first, then position, timers and pickups, then monsters and sprites.
    */
   public final void update() {
      if (this.actionTimer > 0) {
         --this.actionTimer;
      } else if (!this.game.scenePlayer.playing && this.game.musicOn && !this.hasSave && this.game.stateId == 6) {
         this.playTimedSound(true, 5);
      }

      // Labeled so that state 2 can abort with break tick. That skips position, buffs,
      // regeneration, death and pickups for this frame, but not the monster and combat updates
      // after the block.
      tick: {
         switch (this.inputState) {
            case 0:
               // Idle holds the shared counter at -1, so the next state starts from its first
               // frame.
               this.actionFrame = -1;
               break;
            case 1:
               if (this.resetTimer > 0) {
                  --this.resetTimer;
                  if (this.resetTimer == 0) {
                     this.playerDir = this.defaultFacing;
                  }
               }

               // canStep decides whether stepMove advances the position on this tick.
               if (this.canStep()) {
                  this.stepMove();
               }

               // Walk animation counter: -1 on entry becomes 0, then it cycles 0, 1, 2, 3, 0.
               ++this.actionFrame;
               if (this.actionFrame == 4) {
                  this.actionFrame = 0;
               }
               break;
            case 2:
               if (this.actionFrame == -1) {
                  // try the four facings, starting from the current one
                  byte facing = this.playerDir;
                  // A facing of 0 to 3 plus a step of 0 to 3 gives 0 to 6, and 4, 5 and 6 wrap to
                  // 0, 1 and 2. For example, facing 2 at step 3 gives 5, which becomes 1.
                  for (int step = 0; step < 4; step++) {
                     int dir = facing + step;
                     if (dir == 4) {
                        dir = 0;
                     } else if (dir == 5) {
                        dir = 1;
                     } else if (dir == 6) {
                        dir = 2;
                     }

                     // Probe box just in front of the player: 8 wide and 16 tall, starting 24
                     // above or at the player's y, for up and down; 16 wide and 8 tall, starting
                     // 24 to the left or 8 to the right, for left and right.
                     int boxX = 0;
                     int boxY = 0;
                     int boxH = 16;
                     int boxW = 16;
                     switch (dir) {
                        case 0:
                           boxX = this.playerX - 4;
                           boxW = 8;
                           boxY = this.playerY - 24;
                           break;
                        case 1:
                           boxX = this.playerX - 4;
                           boxW = 8;
                           boxY = this.playerY;
                           break;
                        case 2:
                           boxX = this.playerX - 24;
                           boxY = this.playerY - 8;
                           boxH = 8;
                           break;
                        case 3:
                           boxX = this.playerX + 8;
                           boxY = this.playerY - 8;
                           boxH = 8;
                           break;
                        default:
                           break;
                     }

                     boolean clear = true;
                     for (int m = 0; m < this.enemyCount; m++) {
                        // Each monster's box is a strip 8 high at y-8, centred on x and 16
                        // narrower than its kind's width: width 48 at x 100 gives a strip from 84
                        // that is 32 wide. A monster counts as in the way when isClearOfRect
                        // returns false.
                        if (!this.isClearOfRect(boxX, boxY, boxW, boxH,
                              this.monsters[m].x - this.kindWidths[this.monsters[m].kind] / 2 + 8,
                              this.monsters[m].y - 8, this.kindWidths[this.monsters[m].kind] - 16, 8)) {
                           clear = false;
                           break;
                        }
                     }

                     // The player turns toward the first direction whose box meets a monster; if
                     // none do, the facing is left unchanged.
                     if (!clear) {
                        this.playerDir = (byte) dir;
                        break;
                     }
                  }

                  // Duration table indexed by powerBonusLevel: row 0 is used in mode 0, and row 1
                  // in other modes when canPlace() is false.
                  byte[][] durationTable = new byte[][]{{4, 8, 4}, {4, 4, 8}};
                  if (this.mode != 0) {
                     if (!this.canPlace()) {
                        this.actionDuration = durationTable[1][this.powerBonusLevel];
                     } else {
                        // In a non-zero mode with canPlace() true, a running attack or a non-zero
                        // attackTimer cancels the turn: the state goes back to idle, the counter
                        // resets, and break tick skips the rest of this frame's per-tick updates.
                        if (this.attacking || this.attackTimer != 0) {
                           this.actionFrame = -1;
                           this.inputState = 0;
                           break tick;
                        }

                        this.actionDuration = 8;
                     }
                  } else {
                     this.actionDuration = durationTable[0][this.powerBonusLevel];
                  }
               }

               // The turn lasts four ticks: the counter goes from -1 to 0 on the setup tick, then
               // 1, 2 and 3, and at 3 the turn finishes and records the time.
               ++this.actionFrame;
               if (this.actionFrame == 3) {
                  this.actionFrame = -1;
                  this.inputState = 0;
                  this.lastActionTime = System.currentTimeMillis();
                  this.canAct = true;
                  // canAct is set, except in non-zero modes when the duration is 8 (the canPlace()
                  // path).
                  if (this.mode != 0 && this.actionDuration == 8) {
                     this.canAct = false;
                  }
               }
               break;
            case 4: {
               // moveFrame starts at -1, so the first tick in this state is frame 0.
               ++this.moveFrame;
               int endFrame = 0;
               switch (this.currentMove) {
                  case 0:
                     // Hits on odd frames 1 and 3 at 110% power with integer division; for
                     // example, attackPower 25 gives 275/10 = 27. When the hit is blocked, only a
                     // different sound plays.
                     if (this.moveFrame % 2 == 1) {
                        if (!this.isBlockedByMonster()) {
                           this.playTimedSound(false, 2);
                           this.computeDamageTo(this.attackPower * 11 / 10, this.activeMonster);
                           this.effectRadius = 15;
                        } else {
                           this.playTimedSound(false, 1);
                        }
                     }

                     endFrame = 4;
                     break;
                  case 1:
                     // Frame 0 hits at full power and, when randomInt(10) < 4, also stuns the
                     // target (state 6) for 10 plus randomInt(10) ticks; frame 3 adds a hit at
                     // 150% power.
                     if (this.moveFrame == 0 && !this.isBlockedByMonster()) {
                        if (this.randomInt(10) < 4) {
                           this.monsters[this.activeMonster].state = 6;
                           this.monsters[this.activeMonster].frame = 0;
                           this.monsters[this.activeMonster].stunTimer = (byte) (this.randomInt(10) + 10);
                        }

                        this.computeDamageTo(this.attackPower, this.activeMonster);
                        this.effectRadius = 18;
                        this.playTimedSound(false, 2);
                     } else if (this.moveFrame == 3 && !this.isBlockedByMonster()) {
                        this.computeDamageTo(this.attackPower * 15 / 10, this.activeMonster);
                        this.effectRadius = 15;
                     }

                     if (this.moveFrame == 3) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 5;
                     break;
                  case 2:
                     // At frame 5 every monster in a 32 by 80 strip ahead of the player is
                     // damaged. Facing up with the player at (120,164), the strip is left 104,
                     // right 136, top 76, bottom 156. The call takes its edges in left, right,
                     // top, bottom order.
                     if (this.moveFrame == 5) {
                        int left = 0;
                        int right = 0;
                        int top = 0;
                        int bottom = 0;
                        switch (this.playerDir) {
                           case 0:
                              left = this.playerX - 16;
                              top = this.playerY - 88;
                              right = left + 32;
                              bottom = top + 80;
                              break;
                           case 1:
                              left = this.playerX - 16;
                              top = this.playerY;
                              right = left + 32;
                              bottom = top + 80;
                              break;
                           case 2:
                              left = this.playerX - 88;
                              top = this.playerY - 16;
                              right = left + 80;
                              bottom = top + 32;
                              break;
                           case 3:
                              left = this.playerX + 8;
                              top = this.playerY - 16;
                              right = left + 80;
                              bottom = top + 32;
                              break;
                           default:
                              break;
                        }

                        this.effectRadius = 16;
                        this.damageMonstersInRect(this.currentMove, left, right, top, bottom);
                     }

                     if (this.moveFrame == 3) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 6;
                     break;
                  case 3:
                     // applyDirection is called on every frame of this move, with the frame
                     // number.
                     this.applyDirection(this.moveFrame);
                     if (this.moveFrame == 2) {
                        // Frame 2 hits an area 64 wide, from 24 above to 32 below the player;
                        // frame 4 adds a single-target hit at 180% power.
                        int left = this.playerX - 32;
                        int top = this.playerY - 16 - 8;
                        int right = this.playerX + 32;
                        int bottom = this.playerY + 32;
                        this.effectRadius = 17;
                        this.damageMonstersInRect(this.currentMove, left, right, top, bottom);
                     }

                     if (this.moveFrame == 4 && !this.isBlockedByMonster()) {
                        this.computeDamageTo(this.attackPower * 18 / 10, this.activeMonster);
                        this.effectRadius = 17;
                     }

                     if (this.moveFrame == 0) {
                        this.playTimedSound(false, 7);
                     }

                     endFrame = 6;
                     break;
                  case 4:
                     // A 17-frame rush: even frames 0 to 16 hit the target, with frame 16 at
                     // double power (attackPower << 1), while the player keeps stepping on every
                     // frame except 17.
                     if (this.moveFrame % 2 == 0) {
                        if (!this.isBlockedByMonster()) {
                           if (this.moveFrame == 16) {
                              this.computeDamageTo(this.attackPower << 1, this.activeMonster);
                           } else {
                              this.computeDamageTo(this.attackPower, this.activeMonster);
                           }

                           this.effectRadius = 17;
                           if (this.moveFrame < 11) {
                              this.playTimedSound(false, 2);
                           }
                        } else if (this.moveFrame < 11) {
                           this.playTimedSound(false, 1);
                        }

                        if (this.moveFrame == 16) {
                           this.playTimedSound(false, 6);
                        }
                     }

                     if (this.moveFrame != 17 && this.canStep()) {
                        this.stepMove();
                     }

                     endFrame = 17;
                     break;
                  case 5:
                     // Moves 5, 7 and 9 launch a shot by setting actionDuration to 8, a flag, the
                     // shot direction and its origin. Move 5 also sets stunOnHit when
                     // randomInt(100) < 35.
                     if (this.moveFrame == 4) {
                        this.actionDuration = 8;
                        this.attackFlag = true;
                        this.direction = this.playerDir;
                        this.setShotOrigin(0);
                        if (this.randomInt(100) < 35) {
                           this.stunOnHit = true;
                        }

                        this.effectRadius = 18;
                     }

                     if (this.moveFrame == 2) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 5;
                     break;
                  case 6:
                     // At frame 8, unless mapId is 23, 29, 31, 37 or 39, every monster
                     // loses its alert and may be reset. The reset threshold out of randomInt(100)
                     // depends on hp against level: with level 50, hp 50 uses 80, hp 55 (within 10
                     // above) uses 40, and hp 70 uses 20.
                     if (this.moveFrame == 8 && this.mapId != 23 && this.mapId != 31 && this.mapId != 37 && this.mapId != 29 && this.mapId != 39) {
                        for (int m = 0; m < this.enemyCount; m++) {
                           this.monsters[m].alerted = false;
                           if (this.monsters[m].level <= this.level) {
                              if (this.randomInt(100) < 80) {
                                 this.resetMonster(m);
                              }
                           } else if (this.monsters[m].level - this.level < 10) {
                              if (this.randomInt(100) < 40) {
                                 this.resetMonster(m);
                              }
                           } else if (this.randomInt(100) < 20) {
                              this.resetMonster(m);
                           }
                        }
                     }

                     if (this.moveFrame == 4) {
                        this.playTimedSound(false, 9);
                     }

                     endFrame = 11;
                     break;
                  case 7:
                     if (this.moveFrame == 3) {
                        this.actionDuration = 8;
                        this.attackFlag = true;
                        this.direction = this.playerDir;
                        this.setShotOrigin(0);
                        this.effectRadius = 17;
                     }

                     // Move 7 fires a second shot two frames after the first, using counterFlag
                     // and origin 1.
                     if (this.moveFrame == 5) {
                        this.actionDuration = 8;
                        this.counterFlag = true;
                        this.direction = this.playerDir;
                        this.setShotOrigin(1);
                        this.effectRadius = 17;
                     }

                     if (this.moveFrame == 2 || this.moveFrame == 5) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 6;
                     break;
                  case 8:
                     // From frame 4 on, applyDirection receives the frame minus 4; frames 6 and 10
                     // each hit a 96 by 88 area around the player.
                     if (this.moveFrame > 3) {
                        this.applyDirection(this.moveFrame - 4);
                     }

                     if (this.moveFrame == 6 || this.moveFrame == 10) {
                        this.effectRadius = 15;
                        int left = this.playerX - 48;
                        int top = this.playerY - 32 - 8;
                        int right = this.playerX + 48;
                        int bottom = this.playerY + 48;
                        this.damageMonstersInRect(this.currentMove, left, right, top, bottom);
                     }

                     if (this.moveFrame == 4) {
                        this.playTimedSound(false, 7);
                     }

                     endFrame = 11;
                     break;
                  case 9:
                     if (this.moveFrame == 7) {
                        this.actionDuration = 8;
                        this.attackFlag = true;
                        this.direction = this.playerDir;
                        this.setShotOrigin(0);
                        this.castingSpecial = true;
                     }

                     if (this.moveFrame == 4) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 8;
                     break;
                  case 10:
                     if (this.moveFrame == 6) {
                        // At frame 6, half of skillPower is added to health, and clampStats runs
                        // straight after.
                        this.health += this.skillPower / 2;
                        this.clampStats();
                     }

                     if (this.moveFrame == 4) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 8;
                     break;
                  case 11:
                     // Frames 6 and 8 hit an area 64 wide and 80 deep ahead of the player, placed
                     // by playerDir in the same way as move 2's strip.
                     if (this.moveFrame == 6 || this.moveFrame == 8) {
                        int left = 0;
                        int right = 0;
                        int top = 0;
                        int bottom = 0;
                        switch (this.playerDir) {
                           case 0:
                              left = this.playerX - 32;
                              top = this.playerY - 88;
                              right = left + 64;
                              bottom = top + 80;
                              break;
                           case 1:
                              left = this.playerX - 32;
                              top = this.playerY;
                              right = left + 64;
                              bottom = top + 80;
                              break;
                           case 2:
                              left = this.playerX - 88;
                              top = this.playerY - 32;
                              right = left + 80;
                              bottom = top + 64;
                              break;
                           case 3:
                              left = this.playerX + 8;
                              top = this.playerY - 32;
                              right = left + 80;
                              bottom = top + 64;
                              break;
                           default:
                              break;
                        }

                        this.effectRadius = 16;
                        this.damageMonstersInRect(this.currentMove, left, right, top, bottom);
                     }

                     if (this.moveFrame == 4) {
                        this.playTimedSound(false, 7);
                     }

                     endFrame = 10;
                     break;
                  case 12:
                     // Odd frames below 10 (1, 3, 5, 7, 9) hit the target using skillPower as the attack
                     // power. Health is added only when the target is not in state 7 and the hit
                     // dealt damage, and the amount depends on the frame.
                     if (this.moveFrame < 10 && this.moveFrame % 2 == 1 && !this.isBlockedByMonster()) {
                        int dealt = this.computeDamageTo(this.skillPower, this.activeMonster);
                        if (this.monsters[this.activeMonster].state != 7 && dealt > 0) {
                           if (this.moveFrame == 3) {
                              this.health += this.skillPower / 8;
                           } else if (this.moveFrame == 6) {
                              this.health += this.skillPower / 6;
                           } else if (this.moveFrame == 9) {
                              this.health += this.skillPower / 4;
                           }
                        }

                        this.effectRadius = 15;
                        if (this.moveFrame == 3 || this.moveFrame == 7) {
                           this.playTimedSound(false, 8);
                        }
                     }

                     // Runs on every frame of this move, not only on hit frames.
                     this.clampStats();
                     endFrame = 11;
                     break;
                  case 13:
                     // Frames 10 and 13 hit a 128 by 112 area around the player.
                     if (this.moveFrame > 5) {
                        this.applyDirection(this.moveFrame - 6);
                     }

                     if (this.moveFrame == 10 || this.moveFrame == 13) {
                        int left = this.playerX - 64;
                        int top = this.playerY - 48;
                        int right = this.playerX + 64;
                        int bottom = this.playerY + 64;
                        this.effectRadius = 17;
                        this.damageMonstersInRect(this.currentMove, left, right, top, bottom);
                     }

                     if (this.moveFrame == 7 || this.moveFrame == 11) {
                        this.playTimedSound(false, 9);
                     }

                     endFrame = 16;
                     break;
                  case 14:
                     if (this.moveFrame > 5) {
                        this.applyDirection(this.moveFrame - 6);
                     }

                     if (this.moveFrame == 10) {
                        this.effectRadius = 17;
                        // The hit area is the fixed rectangle 0 to 240 by 0 to 288 and does not
                        // depend on the player's position.
                        this.damageMonstersInRect(this.currentMove, 0, 240, 0, 288);
                     }

                     if (this.moveFrame == 7) {
                        this.playTimedSound(false, 10);
                     }

                     endFrame = 14;
                     break;
                  default:
                     break;
               }

               // Every move ends when moveFrame reaches its endFrame: the frame resets to -1, the
               // state goes idle, and actionTimer holds off the idle sound for 20 ticks. A
               // currentMove outside 0 to 14 leaves endFrame at 0, so it ends at frame 0.
               if (this.moveFrame == endFrame) {
                  this.moveFrame = -1;
                  this.inputState = 0;
                  this.actionTimer = 20;
                  // release the frames of the finished move
                  UiRenderer renderer = this.game.uiRenderer;
                  // Frees headFrames slots by move group: 5 for moves 2 to 4, only slot 0 for the
                  // shot moves and move 6, 7 for move 8, and 8 for moves 10 to 14; moves 0 and 1
                  // free none.
                  switch (this.currentMove) {
                     case 2:
                     case 3:
                     case 4:
                        for (int k = 0; k < 5; k++) {
                           renderer.headFrames[k] = null;
                        }
                        break;
                     case 5:
                     case 6:
                     case 7:
                     case 9:
                        renderer.headFrames[0] = null;
                        break;
                     case 8:
                        for (int k = 0; k < 7; k++) {
                           renderer.headFrames[k] = null;
                        }
                        break;
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                        for (int k = 0; k < 8; k++) {
                           renderer.headFrames[k] = null;
                        }
                        break;
                     default:
                        break;
                  }
               }
               break;
            }
            case 5:
               if (this.canStep()) {
                  this.stepMove();
               }

               // Basic attack, on counter 3 with an attack queued: for mapId 31 or 39 only
               // sound 12 plays. Otherwise, if the target is not in state 7 and not blocked,
               // damage is rolled and applied through setHitResult, and actionDuration becomes 4;
               // a zero roll or a block also plays sound 12.
               ++this.actionFrame;
               if (this.confirmed) {
                  if (this.actionFrame == 3 && (this.mapId == 39 || this.mapId == 31)) {
                     this.playTimedSound(false, 12);
                  } else if (this.actionFrame == 3 && this.monsters[this.activeMonster].state != 7) {
                     if (!this.isBlockedByMonster()) {
                        this.actionDuration = 4;
                        int damage = this.rollAttackDamage();
                        if (damage == 0) {
                           this.playTimedSound(false, 12);
                        } else {
                           this.playTimedSound(false, 2);
                        }

                        this.setHitResult(damage);
                        this.effectRadius = 15;
                     } else {
                        this.playTimedSound(false, 12);
                     }
                  }
               }

               // Counter 4 ends the attack and clears the queued flag.
               if (this.actionFrame == 4) {
                  this.confirmed = false;
                  this.actionFrame = -1;
                  this.inputState = 0;
               }
               break;
            case 6:
               // Job change sequence: frame 0 loads job images, frame 1 plays a sound, and frame 6
               // frees frameImages 0 to 19, switches the game to state 5 and restarts the level.
               // Each early break ends only this tick's switch.
               ++this.actionFrame;
               if (this.actionFrame == 0) {
                  this.game.uiRenderer.loadJobImages();
                  break;
               }

               if (this.actionFrame == 1) {
                  this.playTimedSound(false, 3);
                  break;
               }

               if (this.actionFrame == 6) {
                  for (int k = 0; k < 20; k++) {
                     this.game.uiRenderer.frameImages[k] = null;
                  }

                  this.game.setState((byte) 5);
                  this.setIdle();
               }
               break;
            default:
               break;
         }

         // The player's position is a fixed anchor of (120,164) plus the movement offsets.
         this.playerX = 120 + this.moveOffX;
         this.playerY = 164 + this.moveOffY;
         // While a bonus is active, buffStep cycles 0 to 2 each tick. Once buffCounter reaches
         // 1000, the bonus is cleared, stats are recalculated and bonusImages 4 to 8 are released.
         if (this.bonusType != 0) {
            ++this.buffStep;
            ++this.buffCounter;
            if (this.buffStep == 3) {
               this.buffStep = 0;
            }

            if (this.buffCounter >= 1000) {
               this.buffStep = 0;
               this.bonusType = 0;
               this.recalcStats();

               for (int k = 4; k < 9; k++) {
                  this.game.uiRenderer.effectImages[k] = null;
               }
            }
         }

         if (this.statusEffect != 0) {
            // Status effect lengths in ticks for statusEffect 1, 2 and 3.
            int[] durations = new int[]{180, 20, 100};
            ++this.effectFrame;
            if (this.effectFrame == 3) {
               this.effectFrame = 0;
            }

            ++this.effectTicks;
            // Effect 1 drains 2 health every fifth tick and ends early once health drops below 3;
            // over its full 180 ticks that is 36 drains, or 72 health.
            if (this.statusEffect == 1 && this.effectTicks % 5 == 0) {
               this.health -= 2;
            }

            if (this.effectTicks >= durations[this.statusEffect - 1] || this.statusEffect == 1 && this.health < 3) {
               // Ending effect 3 while walking calls reverseDirection again, matching the call made
               // when effect 3 was picked up.
               if (this.inputState == 1 && this.statusEffect == 3) {
                  this.reverseDirection();
               }

               this.effectTicks = 0;
               this.statusEffect = 0;
            }
         }

         ++this.ticks;
         if (this.ticks == 239) {
            this.ticks = 0;
         }

         // With ticks running 0 to 238, health regenerates at ticks 0, 60, 120 and 180 while below
         // healthMax, and mana at 0, 40, ..., 200 while below manaMax; neither is clamped to its cap.
         if (this.ticks % 60 == 0 && this.health < this.healthMax) {
            this.health += this.healthRegen;
            this.clampStats();
         }

         if (this.ticks % 40 == 0 && this.mana < this.manaMax) {
            this.mana += this.manaRegen;
            this.clampStats();
         }

         // Death switches the game to state 31, but the rest of this tick, including pickups and
         // monster updates, still runs.
         if (this.health <= 0) {
            this.stopSound();
            this.actionTimer = 20;
            this.game.setState((byte) 31);
         }

         // pick up a drop lying under the player
         pickup:
         for (int dropIdx = 0; dropIdx < 18; ++dropIdx) {
            // A drop is under the player when its x is within 8 of playerX and the point 8 above
            // the player lies between the drop's y minus 16 and its y.
            if (this.drops[dropIdx].timer > 0 && this.drops[dropIdx].x - 8 <= this.playerX && this.drops[dropIdx].x + 8 >= this.playerX && this.drops[dropIdx].y - 16 <= this.playerY - 8 && this.drops[dropIdx].y >= this.playerY - 8) {
               // Coins add to money, which is capped at 9,999,999, and to coinsGained, which has no
               // cap.
               if (this.drops[dropIdx].type == 1) {
                  this.money += this.drops[dropIdx].value;
                  if (this.money > 9999999) {
                     this.money = 9999999;
                  }

                  this.coinsGained += this.drops[dropIdx].value;
                  this.showMessage("" + this.drops[dropIdx].value + " 钱币");
                  this.playTimedSound(false, 13);
                  this.drops[dropIdx].collect();
               } else {
                  if (this.drops[dropIdx].type == 2 || this.drops[dropIdx].type == 5) {
                     // Values 170 to 172 are status effects rather than items: they start
                     // statusEffect 1 to 3, where 171 also cancels the current action and 172
                     // calls reverseDirection. Any value above 169 sets monsterAttacked and is
                     // collected, and the break ends the whole pickup loop.
                     if (this.drops[dropIdx].value > 169) {
                        if (this.drops[dropIdx].value == 170) {
                           this.statusEffect = 1;
                        } else if (this.drops[dropIdx].value == 171) {
                           this.statusEffect = 2;
                           this.inputState = 0;
                        } else if (this.drops[dropIdx].value == 172) {
                           this.statusEffect = 3;
                           this.reverseDirection();
                        }

                        this.monsterAttacked = 1;
                        this.drops[dropIdx].collect();
                        break;
                     }

                     // Slots are scanned in order, and the first slot that either holds this id or
                     // is empty wins. A matching stack grows by one up to 99; otherwise a message
                     // shows and the drop stays. An empty slot gets a new card with count 1, and
                     // reaching slot 27 with neither shows a message.
                     int slot = 0;
                     while (true) {
                        if (slot >= 28) {
                           continue pickup;
                        }

                        if (this.items[slot].id == this.drops[dropIdx].value) {
                           if (this.items[slot].values[1] < 99) {
                              ++this.items[slot].values[1];
                              this.showMessage("" + this.items[slot].name);
                              this.checkAchievement(this.drops[dropIdx].value);
                              this.playTimedSound(false, 13);
                              this.drops[dropIdx].collect();
                              break;
                           }

                           this.showMessage("超过最大值!!");
                           break;
                        }

                        if (this.items[slot].id == 0) {
                           this.setCard(slot, this.drops[dropIdx].value, 1, 0, 0, 0);
                           this.showMessage("" + this.items[slot].name);
                           this.checkAchievement(this.drops[dropIdx].value);
                           this.playTimedSound(false, 13);
                           this.drops[dropIdx].collect();
                           break;
                        }

                        if (slot == 27) {
                           this.showMessage("库存不足!!");
                           break;
                        }

                        slot++;
                     }
                     // This break ends the pickup loop, so at most one item drop of type 2 or 5 is
                     // handled per tick; coins collected earlier in the same tick still count.
                     break;
                  }

                  // Types 3 and 4 never stack: they take the first empty slot along with the
                  // drop's four stats, and either outcome ends the pickup loop.
                  if (this.drops[dropIdx].type == 3 || this.drops[dropIdx].type == 4) {
                     for (int slot = 0; slot < 28; ++slot) {
                        if (this.items[slot].id == 0) {
                           this.setCard(slot, this.drops[dropIdx].value, this.drops[dropIdx].stats[0], this.drops[dropIdx].stats[1], this.drops[dropIdx].stats[2], this.drops[dropIdx].stats[3]);
                           this.showMessage("" + this.items[slot].name);
                           this.playTimedSound(false, 13);
                           this.drops[dropIdx].collect();
                           break pickup;
                        }

                        if (slot == 27) {
                           this.showMessage("库存不足!!");
                           break pickup;
                        }
                     }
                  }
               }
            }
         }
      }

      // For mapId 23, 29 and 37, a boss routine (0, 1 or 2) replaces the normal monster
      // update; this runs even when state 2 broke out of the tick block.
      switch (this.mapId) {
         case 23:
            this.runBossAi(0);
            break;
         case 29:
            this.runBossAi(1);
            break;
         case 37:
            this.runBossAi(2);
            break;
         default:
            this.updateMonsters();
            break;
      }

      // Combat updates last, after all of this tick's position and monster changes.
      this.updateCombat();
   }


    private void fillEmptySlots() {
        // Creates an object only in slots that are still null, so existing items and drops
        // survive. Callers that dereference items[i] or drops[i] without a null check, such as
        // stepMove and allSlotsFilled, depend on this having run first.
        this.actionFrame = -1;
        for (int i = 0; i < 28; i++) {
            if (this.items[i] == null) {
                this.items[i] = new Item(0);
            }
            if (i < 18 && this.drops[i] == null) {
                this.drops[i] = new Drop();
            }
        }
    }

    private void loadActionSounds() {
        // partCounts is indexed by mode, so mode must be 0, 1 or 2. For mode 1 this loads "atk_1"
        // into slot 1 and "j1_1" to "j1_4" into slots 6 to 9. Mode 2 reaches slot 10, just below
        // the fixed "guard" slot 11.
        int[] partCounts = {3, 5, 6};
        loadResource(new StringBuffer().append("atk_").append(this.mode).toString(), 1);
        for (int i = 1; i < partCounts[this.mode]; i++) {
            loadResource(new StringBuffer().append("j").append(this.mode).append("_").append(i).toString(), i + 5);
        }
        loadResource("shortAtk_ok", 2);
        loadResource("buff", 3);
        loadResource("potion", 4);
        loadResource("guard", 11);
        loadResource("atk_0", 12);
        loadResource("getItem", 13);
        if (this.mode == 1) {
            loadResource("longAtk_ok1", 14);
        }
    }

    private void stepMove() {
        // Each call advances one 8-pixel step in playerDir, so two calls cover one 16-pixel tile.
        switch (this.playerDir) {
            case 0:
                // At the top edge, or once the player is already displaced vertically, the view
                // stops scrolling. moveOffY then shrinks instead, but only while playerY is above
                // 0.
                if (this.cursorY <= 0 || this.moveOffY != 0) {
                    if (this.playerY > 0) {
                        this.moveOffY -= 8;
                        return;
                    }
                    return;
                }
                // Scrolling the view up moves everything on the map down on screen. Only live
                // drops (timer above 0) and the first enemyCount monsters shift, so monsters must
                // hold at least enemyCount entries.
                for (int i = 0; i < 18; i++) {
                    if (this.drops[i].timer > 0) {
                        this.drops[i].y += 8;
                    }
                    if (i < this.enemyCount) {
                        this.monsters[i].y += 8;
                    }
                }
                if (this.attacking) {
                    this.attackY += 8;
                }
                // Example: offsetY 0 becomes -8, and the next call reaches -16, which decrements
                // cursorY and resets offsetY to 0.
                int i2 = this.offsetY - 8;
                this.offsetY = (byte) i2;
                if (i2 == -16) {
                    this.cursorY--;
                    this.offsetY = 0;
                    return;
                }
                return;
            case 1:
                // Scrolling down stops 20 rows short of mapRows; with mapRows 40 the cursor stops
                // at row 20. The player displacement is then bounded by playerY 288.
                if (this.cursorY >= (this.mapRows - 18) - 2 || this.moveOffY != 0) {
                    if (this.playerY < 288) {
                        this.moveOffY += 8;
                        return;
                    }
                    return;
                }
                for (int i = 0; i < 18; i++) {
                    if (this.drops[i].timer > 0) {
                        this.drops[i].y -= 8;
                    }
                    if (i < this.enemyCount) {
                        this.monsters[i].y -= 8;
                    }
                }
                if (this.attacking) {
                    this.attackY -= 8;
                }
                int i4 = this.offsetY + 8;
                this.offsetY = (byte) i4;
                if (i4 == 16) {
                    this.cursorY++;
                    this.offsetY = 0;
                    return;
                }
                return;
            case 2:
                // Same scheme as up, but horizontal, using offsetX, attackX and the monsters'
                // offsetX.
                if (this.cursorX <= 0 || this.moveOffX != 0) {
                    if (this.playerX > 0) {
                        this.moveOffX -= 8;
                        return;
                    }
                    return;
                }
                for (int i = 0; i < 18; i++) {
                    if (this.drops[i].timer > 0) {
                        this.drops[i].x += 8;
                    }
                    if (i < this.enemyCount) {
                        this.monsters[i].x += 8;
                    }
                }
                if (this.attacking) {
                    this.attackX += 8;
                }
                int i6 = this.offsetX - 8;
                this.offsetX = (byte) i6;
                if (i6 == -16) {
                    this.cursorX--;
                    this.offsetX = 0;
                    return;
                }
                return;
            case 3:
                // Scrolling right stops 17 columns short of mapCols; with mapCols 30 the cursor
                // stops at column 13, and the player displacement is bounded by playerX 240.
                if (this.cursorX >= (this.mapCols - 15) - 2 || this.moveOffX != 0) {
                    if (this.playerX < 240) {
                        this.moveOffX += 8;
                        return;
                    }
                    return;
                }
                for (int i = 0; i < 18; i++) {
                    if (this.drops[i].timer > 0) {
                        this.drops[i].x -= 8;
                    }
                    if (i < this.enemyCount) {
                        this.monsters[i].x -= 8;
                    }
                }
                if (this.attacking) {
                    this.attackX -= 8;
                }
                int i8 = this.offsetX + 8;
                this.offsetX = (byte) i8;
                if (i8 == 16) {
                    this.cursorX++;
                    this.offsetX = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void loadMapTransition(int transitionId) {
        // Resets the view offsets and player position before applying the new record, so nothing
        // from the previous map carries over.
        this.game.uiRenderer.clearMap();
        this.offsetY = 0;
        this.offsetX = 0;
        this.playerY = 0;
        this.playerX = 0;
        this.inputState = 0;
        byte[] move = this.game.scenePlayer.readBytes("/text/mapMove_1.dat");
        byte[] targetMove = new byte[6];
        // Each transition owns a 6-byte record and ids start at 48. Transition 50 reads bytes 12
        // to 17, which give the map id, cursor, player displacement and facing.
        for (int i = 0; i < 6; i++) {
            targetMove[i] = move[((transitionId - 48) * 6) + i];
        }
        this.mapId = targetMove[0];
        this.cursorX = targetMove[1];
        this.cursorY = targetMove[2];
        this.moveOffX = targetMove[3];
        this.moveOffY = targetMove[4];
        this.playerDir = targetMove[5];
        // Map ids 0 and 39 skip all bookkeeping below.
        if (this.mapId != 0 && this.mapId != 39) {
            int[] waterIds = {4, 6, 8, 10, 26};
            for (int i2 = 0; i2 < 5; i2++) {
                // This test must come before the cleared marker is set on the next lines, or the
                // message could never show.
                if (this.mapId == waterIds[i2] && this.clearedStages[waterIds[i2] - 1] == 0) {
                    showMessage("\ufffd\ufffd\ufffdp\ufffd\ufffd\ufffd\u01ae \ufffd\ufffd\ufffd!");
                }
            }
            // The map id must be 1 to 38 to index clearedStages.
            this.clearedStages[this.mapId - 1] = 1;
            // A one-time grant on map 8: collected[2] records that it happened, and dirty flags
            // the change.
            if (this.mapId != 8 || this.sideQuest != 0 || this.sideQuestState == 3 || this.collected[2] != 0) {
                return;
            }
            this.collected[2] = 1;
            this.sideQuestState = 3;
            this.dirty = 1;
        }
    }

    private void spawnItems() {
        // Only map ids 1 to 27 have rows in H_Item.dat.
        if (this.mapId == 0 || this.mapId > 27) {
            return;
        }
        byte[] dropData = this.game.scenePlayer.readBytes("/text/H_Item.dat");
        // Each map's row is 10 bytes holding five (x, y) tile pairs; map 3 reads bytes 20 to 29.
        byte[][] dropPositions = new byte[5][2];
        for (int i = 0; i < 5; i++) {
            dropPositions[i][0] = dropData[((this.mapId - 1) * 10) + (i << 1)];
            dropPositions[i][1] = dropData[((this.mapId - 1) * 10) + (i << 1) + 1];
        }
        // randomInt(2) + 1 pickups are placed, into drop slots 14 and onward.
        int dropCount = randomInt(2) + 1;
        int lastSlot = -1;
        for (int i2 = 0; i2 < dropCount; i2++) {
            int slot = randomInt(5);
            // Keeps two consecutive pickups off the same spot. Because of short-circuiting, the
            // increment happens only on a repeat, and slot 4 wraps to 0: lastSlot 4 and roll 4
            // give 5, then 0.
            if (lastSlot != -1 && lastSlot == slot && (slot = slot + 1) == 5) {
                slot = 0;
            }
            Drop drop = this.drops[i2 + 14];
            int spawnItemId = 0;
            // A roll below 60 draws from the map group's weighted table. Map 23 is in no group, so
            // it gets id 0 here.
            if (randomInt(100) < 60) {
                if (this.mapId == 1 || this.mapId == 2 || this.mapId == 11) {
                    spawnItemId = pickWeighted(20, 50, 70, 75, 100, 115, 100, 101, 121, 110);
                } else if (this.mapId == 3 || this.mapId == 4 || this.mapId == 13 || this.mapId == 14) {
                    spawnItemId = pickWeighted(20, 50, 70, 75, 100, 114, 100, 101, 120, 110);
                } else if (this.mapId == 5 || this.mapId == 6) {
                    spawnItemId = pickWeighted(20, 50, 70, 75, 100, 113, 102, 103, 120, 110);
                } else if (this.mapId == 18 || this.mapId == 19 || this.mapId == 7) {
                    spawnItemId = pickWeighted(20, 40, 60, 75, 100, 113, 102, 103, 121, 110);
                } else if (this.mapId == 15 || this.mapId == 16 || this.mapId == 17) {
                    spawnItemId = pickWeighted(20, 40, 60, 75, 100, 114, 102, 103, 121, 110);
                } else if (this.mapId == 8 || this.mapId == 9 || this.mapId == 12 || this.mapId == 20 || this.mapId == 21 || this.mapId == 22) {
                    spawnItemId = pickWeighted(20, 40, 60, 70, 100, 111, 102, 103, 120, 110);
                } else if (this.mapId == 10 || this.mapId == 24 || this.mapId == 25) {
                    spawnItemId = pickWeighted(20, 40, 60, 70, 100, 112, 104, 105, 120, 110);
                } else if (this.mapId == 26 || this.mapId == 27) {
                    spawnItemId = pickWeighted(20, 40, 60, 70, 80, 111, 104, 105, 120, 121);
                }
            } else {
                // Otherwise one of ids 170 to 172 is chosen, with bonusFlags 0, 2 and 1 each
                // switching a roll to its alternative.
                int roll = randomInt(3);
                if (roll == 0) {
                    spawnItemId = this.bonusFlags[0] == 0 ? 170 : 171;
                } else if (roll == 1) {
                    spawnItemId = this.bonusFlags[2] == 0 ? 171 : 172;
                } else if (roll == 2) {
                    spawnItemId = this.bonusFlags[1] == 0 ? 172 : 170;
                }
            }
            drop.value = spawnItemId;
            this.drops[i2 + 14].type = 5;
            // Tile coordinates are made relative to the cursor, scaled by 16, and shifted 8 pixels
            // left. Tile (10, 5) with cursor (4, 2) gives screen (88, 48). A timer of 130 makes
            // the drop live for stepMove.
            this.drops[i2 + 14].x = ((dropPositions[slot][0] - this.cursorX) << 4) - 8;
            this.drops[i2 + 14].y = (dropPositions[slot][1] - this.cursorY) << 4;
            this.drops[i2 + 14].timer = 130;
            lastSlot = slot;
        }
    }

    // The first threshold is always 20; limit1 is not read.
    private int pickWeighted(int limit1, int limit2, int limit3, int limit4, int limit5, int item1, int item2, int item3, int item4, int item5) {
        // Thresholds are cumulative. With 20, 50, 70, 75, 100, a roll of 65 returns item3. Rolls
        // at or above limit5 return 110, so for maps 26 and 27 (limit5 80) rolls 80 to 99 give
        // 110.
        int choice = randomInt(100);
        if (choice < 20) {
            return item1;
        }
        if (choice < limit2) {
            return item2;
        }
        if (choice < limit3) {
            return item3;
        }
        if (choice < limit4) {
            return item4;
        }
        return choice < limit5 ? item5 : 110;
    }

    private void placeDrop(int itemId, int dropIndex, int tileX, int tileY) {
        // Uses the same tile-to-screen formula as spawnItems but marks kind 2. The caller chooses
        // the slot, which must be below 18.
        this.drops[dropIndex].value = itemId;
        this.drops[dropIndex].type = 2;
        this.drops[dropIndex].x = ((tileX - this.cursorX) << 4) - 8;
        this.drops[dropIndex].y = (tileY - this.cursorY) << 4;
        this.drops[dropIndex].timer = 130;
    }

    private void reverseDirection() {
        // Maps each direction to its opposite: 0 and 1 swap, and 2 and 3 swap. Values outside 0 to
        // 3 are left unchanged.
        byte[] next = {1, 0, 3, 2};
        for (int i = 0; i < 4; i++) {
            if (this.playerDir == i) {
                this.playerDir = next[i];
                return;
            }
        }
    }

    private boolean canStep() {
        // Probes two points just beyond the player's edge in the facing direction. For up, these
        // sit 4 pixels either side of playerX and 20 pixels above playerY, each shifted by the
        // sub-tile scroll.
        switch (this.playerDir) {
            case 0:
                this.aheadTiles[0] = tileAt(this.playerX + 4 + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1);
                this.aheadTiles[1] = tileAt((this.playerX - 4) + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1);
                break;
            case 1:
                this.aheadTiles[0] = tileAt(this.playerX + 4 + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1);
                this.aheadTiles[1] = tileAt((this.playerX - 4) + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1);
                break;
            case 2:
                this.aheadTiles[0] = tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1);
                this.aheadTiles[1] = tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1);
                break;
            case 3:
                this.aheadTiles[0] = tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1);
                this.aheadTiles[1] = tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1);
                break;
        }
        // Codes 0 and 3 count as open. The first probe that is not open decides the outcome, with
        // probe 0 checked before probe 1.
        byte tile = 0;
        if (this.aheadTiles[0] != 0 && this.aheadTiles[0] != 3) {
            tile = this.aheadTiles[0];
        } else if (this.aheadTiles[1] != 0 && this.aheadTiles[1] != 3) {
            tile = this.aheadTiles[1];
        }
        // Both probes are open, so the move depends only on canPlace.
        if (tile == 0 || tile == 3) {
            if (!canPlace()) {
                return false;
            }
            return true;
        }
        // Codes 1 and 2 fall through to corner sliding below, and codes 10 to 14 always block.
        if (tile != 1 && tile != 2) {
            if (tile > 14 || tile < 10) {
                if (tile >= 50) {
                    // Tile 102 needs all three of items 163 to 165, or clearedStages[25]. Once
                    // passed, each of the three is reduced by one.
                    if (tile == 102) {
                        if (allSlotsFilled(0, 0) || this.clearedStages[25] != 0) {
                            for (int i = 0; i < 3; i++) {
                                removeItem(i + 163, 1);
                            }
                        } else {
                            startAction(4);
                            return false;
                        }
                    } else if (tile == 122) {
                        // Tile 122 is refused with hint 12 when stage is below 13 or equals 21.
                        if (this.stage < 13 || (this.stage == 21 && this.stage != 0)) {
                            startAction(12);
                            return false;
                        }
                    } else if (tile == 120 && this.bossMode != 0) {
                        return false;
                    }
                    // Any tile code 50 or above that was not refused switches scenes. It returns
                    // false, so the player does not step this turn.
                    this.nextScene = 2;
                    this.game.setState((byte) 5);
                    setIdle();
                    return false;
                }
                // Code 8 shows hint 3 and blocks; remaining codes between 4 and 49 are passable if
                // canPlace allows.
                if (tile == 8) {
                    startAction(3);
                    return false;
                }
                if (canPlace()) {
                    return true;
                }
                return false;
            }
            return false;
        }
        // No sliding during inputState 4 or 5, or while statusEffect is 3.
        if (this.inputState == 4 || this.inputState == 5 || this.statusEffect == 3) {
            return false;
        }
        // Try to slide around the corner of a blocking tile.
        boolean canSlide = false;
        // When the player is off the horizontal tile grid (sub-tile offset set, or moveOffX not a
        // multiple of 16), the half-tile corners are tested with n 1. When aligned, the check
        // looks one tile further sideways with n 2. Example: moveOffX 0 and offsetX 0 counts as
        // aligned, so points 20 pixels left and right are probed. Left is always tried before
        // right.
        switch (this.playerDir) {
            case 0:
                if ((this.moveOffX != 0 || this.offsetX != 0) && (this.moveOffX == 0 || this.moveOffX % 16 != 0)) {
                    if ((this.moveOffX == 0 && this.offsetX != 0) || (this.moveOffX != 0 && this.moveOffX % 16 != 0)) {
                        if (tryMove(tileAt((this.playerX - 4) + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1), tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1), 1, (byte) 2)) {
                            canSlide = true;
                            break;
                        } else if (tryMove(tileAt(this.playerX + 4 + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1), tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1), 1, (byte) 3)) {
                            canSlide = true;
                            break;
                        }
                    }
                } else if (tryMove(tileAt(((this.playerX - 16) - 4) + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1), tileAt(((this.playerX - 8) - 12) + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1), 2, (byte) 2)) {
                    canSlide = true;
                    break;
                } else if (tryMove(tileAt((this.playerX + 16 + 4) + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1), tileAt((this.playerX + 8 + 12) + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1), 2, (byte) 3)) {
                    canSlide = true;
                    break;
                }
                break;
            case 1:
                if ((this.moveOffX != 0 || this.offsetX != 0) && (this.moveOffX == 0 || this.moveOffX % 16 != 0)) {
                    if ((this.moveOffX == 0 && this.offsetX != 0) || (this.moveOffX != 0 && this.moveOffX % 16 != 0)) {
                        if (tryMove(tileAt((this.playerX - 4) + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1), tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1), 1, (byte) 2)) {
                            canSlide = true;
                            break;
                        } else if (tryMove(tileAt(this.playerX + 4 + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1), tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1), 1, (byte) 3)) {
                            canSlide = true;
                            break;
                        }
                    }
                } else if (tryMove(tileAt(((this.playerX - 16) - 4) + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1), tileAt(((this.playerX - 8) - 12) + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1), 2, (byte) 2)) {
                    canSlide = true;
                    break;
                } else if (tryMove(tileAt((this.playerX + 16 + 4) + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1), tileAt((this.playerX + 8 + 12) + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1), 2, (byte) 3)) {
                    canSlide = true;
                    break;
                }
                break;
            case 2:
                // The horizontal directions mirror this using moveOffY and offsetY, trying up
                // before down.
                if ((this.moveOffY != 0 || this.offsetY != 0) && (this.moveOffY == 0 || this.moveOffY % 16 != 0)) {
                    if ((this.moveOffY == 0 && this.offsetY != 0) || (this.moveOffY != 0 && this.moveOffY % 16 != 0)) {
                        if (tryMove(tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1), 1, (byte) 0)) {
                            canSlide = true;
                            break;
                        } else if (tryMove(tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1), 1, (byte) 1)) {
                            canSlide = true;
                            break;
                        }
                    }
                } else if (tryMove(tileAt((this.playerX - 12) + this.offsetX, ((this.playerY - 16) - 12) + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, ((this.playerY - 8) - 20) + this.offsetY, 1, 1), 2, (byte) 0)) {
                    canSlide = true;
                    break;
                } else if (tryMove(tileAt((this.playerX - 12) + this.offsetX, (this.playerY + 16) - 4 + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, (this.playerY + 8) - 4 + this.offsetY, 1, 1), 2, (byte) 1)) {
                    canSlide = true;
                    break;
                }
                break;
            case 3:
                if ((this.moveOffY != 0 || this.offsetY != 0) && (this.moveOffY == 0 || this.moveOffY % 16 != 0)) {
                    if ((this.moveOffY == 0 && this.offsetY != 0) || (this.moveOffY != 0 && this.moveOffY % 16 != 0)) {
                        if (tryMove(tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1), 1, (byte) 0)) {
                            canSlide = true;
                            break;
                        } else if (tryMove(tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1), 1, (byte) 1)) {
                            canSlide = true;
                            break;
                        }
                    }
                } else if (tryMove(tileAt(this.playerX + 12 + this.offsetX, ((this.playerY - 16) - 12) + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, ((this.playerY - 8) - 20) + this.offsetY, 1, 1), 2, (byte) 0)) {
                    canSlide = true;
                    break;
                } else if (tryMove(tileAt(this.playerX + 12 + this.offsetX, (this.playerY + 16) - 4 + this.offsetY, 1, 1), tileAt(this.playerX + 4 + this.offsetX, (this.playerY + 8) - 4 + this.offsetY, 1, 1), 2, (byte) 1)) {
                    canSlide = true;
                    break;
                }
                break;
        }
        if (!canSlide) {
            return false;
        }
        if (!canPlace()) {
            return false;
        }
        return true;
    }

    private boolean tryMove(byte tileA, byte tileB, int n, byte dir) {
        // Accepts only when both tiles are open (0 or 3): (0, 3) passes and (1, 0) fails.
        if ((tileA != 0 || tileB != 0) && ((tileA != 3 || tileB != 3) && ((tileA != 0 || tileB != 3) && (tileA != 3 || tileB != 0)))) {
            return false;
        }
        // On success the player is turned sideways immediately, before canStep's canPlace check,
        // and that turn stays even if canPlace then fails.
        this.defaultFacing = this.playerDir;
        this.resetTimer = (byte) n;
        this.playerDir = dir;
        return true;
    }

    // Checks the items with ids 163 to 165.
    private boolean allSlotsFilled(int mode, int type) {
        // Every items slot must be non-null here, which fillEmptySlots ensures.
        int[] found = {0, 0, 0};
        for (int i = 0; i < 28; i++) {
            for (int k = 0; k < 3; k++) {
                if (this.items[i].id == k + 163) {
                    found[k] = 1;
                }
            }
        }
        // Mode 0 requires all three ids to be present.
        if (mode == 0) {
            if (found[0] == 1 && found[1] == 1 && found[2] == 1) {
                return true;
            }
            return false;
        }
        // In any other mode, clearedStages[25] being 1 is enough. Otherwise the one id selected by
        // type must be present, so a type outside 0 to 2 returns false.
        if (this.clearedStages[25] == 1) {
            return true;
        }
        for (int i2 = 0; i2 < 3; i2++) {
            if (type == i2 && found[i2] == 1) {
                return true;
            }
        }
        return false;
    }

	// True when the area in front of the player overlaps no active monster.
	private boolean canPlace() {
		boolean clear = true;
		int weaponX = 0;
		int weaponY = 0;
		int weaponW = 0;
		// Facings 0 and 1 give a 14-wide strip starting 7 left of playerX, above or at playerY.
		// Facings 2 and 3 give an 8-wide strip to the left or right. Any other value leaves a zero
		// rectangle at the origin.
		byte facing = this.playerDir;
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
			int monsterX = this.monsters[index].x - this.kindWidths[this.monsters[index].kind] / 2 + 8;
			int monsterY = this.monsters[index].y - 8;
			int monsterW = this.kindWidths[this.monsters[index].kind] - 16;
			if(this.monsters[index].state != 7 && !this.isClearOfRect(weaponX, weaponY, weaponW, 8, monsterX, monsterY, monsterW, 8)) {
				clear = false;
				break;
			}
		}

		return clear;
	}

	private void loadParts() {
		this.monsters = null;
		this.game.uiRenderer.clearMonsterImages();
		byte[] setData = this.game.scenePlayer.readBytes("/text/setMon.dat");
		byte[] entry = new byte[3];

		for(int index = 0; index < 3; ++index) {
			// Each item owns three bytes (count, then two part ids), so item 2 reads bytes 6 to 8.
			entry[index] = setData[this.mapId * 3 + index];
		}

		this.enemyCount = entry[0];
		this.partIds[0] = entry[1];
		this.partIds[1] = entry[2];
		// Items 1 and 11 on stage 8 outside boss mode always use parts 12 and 13, whatever the
		// table says.
		if((this.mapId == 1 || this.mapId == 11) && this.stage == 8 && this.bossMode == 0) {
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
		byte[] monsterData = this.game.scenePlayer.readBytes("/text/monster.dat");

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

		// The boosts stack. A stat of 100 becomes 150 with clearCount 1, then 180 outside easy mode.
		if(this.clearCount == 1) {
			this.boostStats(2);
		}

		if(!this.mapLit) {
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

	/**
	 * Runs one frame of monster logic for indices 0 to enemyCount-1 and then sorts the array by y,
	 * so callers must not cache monster indices across calls.
	 */
	private void updateMonsters() {
		int monsterX;
		int monsterY;
		
		for(int monsterIdx = 0; monsterIdx < this.enemyCount; ++monsterIdx) {
		      monsterX = this.monsters[monsterIdx].x;
		      monsterY = this.monsters[monsterIdx].y;
		      // Only monsters inside this box are updated; a non-elite monster outside it is reset
		      // immediately, while an elite one is left frozen where it is.
		      if (monsterX >= -152 && monsterX <= 392 && monsterY >= -176 && monsterY <= 464) {
		         // The state machine runs only when tickCount reaches tickInterval, and tickCount
		         // is then set to -1, so an interval of N runs it every N+1 frames; with interval
		         // 2 the count goes -1, 0, 1, 2 and fires on the third frame.
		         ++this.monsters[monsterIdx].tickCount;
		         // State 7 is the dying state; it skips both this machine and checkHealth and is
		         // handled by the switch further down.
		         if (this.monsters[monsterIdx].tickCount == this.monsters[monsterIdx].tickInterval && this.monsters[monsterIdx].state != 7) {
		            switch(this.monsters[monsterIdx].state) {
		            case 0:
		               ++this.monsters[monsterIdx].idleCount;
		               // Entering wander sets idleCount to -1 so the next idle round starts
		               // counting from 0 after one increment; walkLimit is drawn here for the walk
		               // that follows.
		               if (this.monsters[monsterIdx].idleCount == this.monsters[monsterIdx].idleLimit) {
		                  this.monsters[monsterIdx].state = 1;
		                  this.monsters[monsterIdx].facing = (byte)this.randomInt(4);
		                  this.monsters[monsterIdx].idleCount = -1;
		                  this.monsters[monsterIdx].walkLimit = (byte)this.randomInt(8);
		               }

		               // Proximity overrides the idle-to-wander change made just above, so a
		               // nearby player always wins on the same tick.
		               if (this.isPlayerNear(monsterIdx, monsterX, monsterY)) {
		                  this.monsters[monsterIdx].state = 2;
		               }
		               break;
		            case 1:
		               this.advanceAnimation(monsterIdx, 2);
		               if (this.canMoveTo(monsterIdx, monsterX, monsterY)) {
		                  this.moveForward(monsterIdx);
		               }

		               ++this.monsters[monsterIdx].walkCount;
		               // Leaving wander draws a new idleLimit and sets walkCount to -1, mirroring
		               // the idle case so the two states alternate.
		               if (this.monsters[monsterIdx].walkCount == this.monsters[monsterIdx].walkLimit) {
		                  this.monsters[monsterIdx].state = 0;
		                  this.monsters[monsterIdx].walkCount = -1;
		                  this.monsters[monsterIdx].idleLimit = (byte)this.randomInt(6);
		               }

		               if (this.isPlayerNear(monsterIdx, monsterX, monsterY)) {
		                  this.monsters[monsterIdx].state = 2;
		               }
		               break;
		            case 2:
		               this.advanceAnimation(monsterIdx, 2);
		               // Steering picks the facing before the move test, so canMoveTo checks the
		               // new direction; a blocked step sends the monster into detour state 3 with
		               // walkCount -1.
		               this.steerEnemy(monsterIdx, monsterX, monsterY);
		               if (this.canMoveTo(monsterIdx, monsterX, monsterY)) {
		                  this.moveForward(monsterIdx);
		               } else if (this.monsters[monsterIdx].state == 2) {
		                  this.monsters[monsterIdx].state = 3;
		                  this.monsters[monsterIdx].walkCount = -1;
		               }

		               // Melee monsters switch to attack state 4 when isPathClear reports false
		               // for argument 0 while the player is aligned; ranged monsters instead need
		               // alignment plus being inside the arena.
		               if (!this.monsters[monsterIdx].grounded) {
		                  if (!this.isPathClear(monsterIdx, 0, monsterX, monsterY) && this.isAlignedWithPlayer(monsterX, monsterY)) {
		                     this.monsters[monsterIdx].wait = 0;
		                     this.monsters[monsterIdx].state = 4;
		                  }
		               } else if (this.isAlignedWithPlayer(monsterX, monsterY) && isInsideArena(monsterX, monsterY)) {
		                  // Faces the player along the shared axis: same x gives up (0) if the
		                  // player's y is smaller, else down (1); otherwise left (2) or right (3)
		                  // by comparing x.
		                  this.setDirection(monsterIdx, (byte)(this.playerX == monsterX ? (this.playerY < monsterY ? 0 : 1) : (this.playerX < monsterX ? 2 : 3)));
		                  // scan along the facing direction until a wall stops it or the scan passes the player
		                  int entityX = this.monsters[monsterIdx].x;
		                  int entityY = this.monsters[monsterIdx].y;
		                  boolean collisionDetected = false;

		                  do {
		                     // The scan position is shifted by offsetX and offsetY before the
		                     // lookup; tile values 1 and 2 end the scan with no shot.
		                     byte mapTile = this.tileAt(entityX + this.offsetX, entityY + this.offsetY, 1, 1);
		                     if (mapTile == 1 || mapTile == 2) {
		                        break;
		                     }

		                     switch(this.monsters[monsterIdx].facing) {
		                     case 0:
		                        // The flag is set only once the scan has moved past the player's
		                        // coordinate; with the monster at y 80, the player at y 56 and
		                        // facing 0, tiles at 80, 72, 64, 56 and 48 are checked and the
		                        // flag is set at 48.
		                        if (this.playerY > entityY) {
		                           collisionDetected = true;
		                        }

		                        entityY -= 8;
		                        break;
		                     case 1:
		                        if (this.playerY < entityY) {
		                           collisionDetected = true;
		                        }

		                        entityY += 8;
		                        break;
		                     case 2:
		                        if (this.playerX > entityX) {
		                           collisionDetected = true;
		                        }

		                        entityX -= 8;
		                        break;
		                     case 3:
		                        if (this.playerX < entityX) {
		                           collisionDetected = true;
		                        }

		                        entityX += 8;
		                        break;
		                     default:
		                        break;
		                     }
		                  } while(!collisionDetected);

		                  // A clear line puts the monster in ranged attack state 5; a blocked line
		                  // falls back to detour, unless the failed move above already changed the
		                  // state.
		                  if (collisionDetected) {
		                     this.monsters[monsterIdx].wait = 0;
		                     this.monsters[monsterIdx].state = 5;
		                  } else if (this.monsters[monsterIdx].state == 2) {
		                     this.monsters[monsterIdx].state = 3;
		                     this.monsters[monsterIdx].walkCount = -1;
		                  }
		               }
		               break;
		            case 3:
		               this.advanceAnimation(monsterIdx, 2);
		               // In detour, walkCount 0 turns the monster perpendicular to its current
		               // facing at random and walkCount 7 turns it back toward the player on the
		               // original axis; if the player is level on that axis the facing is kept.
		               ++this.monsters[monsterIdx].walkCount;
		               if (this.monsters[monsterIdx].walkCount == 0) {
		                  switch(this.monsters[monsterIdx].facing) {
		                  case 0:
		                  case 1:
		                     this.setDirection(monsterIdx, (byte)(this.randomInt(2) + 2));
		                     break;
		                  case 2:
		                  case 3:
		                     this.setDirection(monsterIdx, (byte)this.randomInt(2));
		                     break;
		                  default:
		                     break;
		                  }
		               }

		               if (this.monsters[monsterIdx].walkCount == 7) {
		                  switch(this.monsters[monsterIdx].facing) {
		                  case 0:
		                  case 1:
		                     if (this.playerX > monsterX) {
		                        this.setDirection(monsterIdx, (byte)3);
		                     } else if (this.playerX < monsterX) {
		                        this.setDirection(monsterIdx, (byte)2);
		                     }
		                     break;
		                  case 2:
		                  case 3:
		                     if (this.playerY > monsterY) {
		                        this.setDirection(monsterIdx, (byte)1);
		                     } else if (this.playerY < monsterY) {
		                        this.setDirection(monsterIdx, (byte)0);
		                     }
		                     break;
		                  default:
		                     break;
		                  }
		               }

		               // A blocked step resets walkCount to -1 so the next tick starts a fresh
		               // perpendicular turn; a successful step on count 7 returns the monster to
		               // chase.
		               if (this.canMoveTo(monsterIdx, monsterX, monsterY)) {
		                  this.moveForward(monsterIdx);
		                  if (this.monsters[monsterIdx].walkCount == 7) {
		                     this.monsters[monsterIdx].state = 2;
		                  }
		               } else {
		                  this.monsters[monsterIdx].walkCount = -1;
		               }
		               break;
		            case 4:
		               this.advanceAnimation(monsterIdx, 4);
		               // The melee attack continues only while the path test still fails and the
		               // player stays aligned; otherwise idleState takes over.
		               if (this.isPathClear(monsterIdx, 0, monsterX, monsterY) || !this.isAlignedWithPlayer(monsterX, monsterY)) {
		                  this.idleState(monsterIdx);
		               }
		               break;
		            case 5:
		               this.advanceAnimation(monsterIdx, 6);
		               if (!this.isAlignedWithPlayer(monsterX, monsterY) || !isInsideArena(monsterX, monsterY)) {
		                  this.idleState(monsterIdx);
		               }
		               break;
		            case 6:
		               // Delay state counts down once per machine tick and hands over to idleState
		               // when the counter hits exactly 0.
		               --this.monsters[monsterIdx].stunTimer;
		               if (this.monsters[monsterIdx].stunTimer == 0) {
		                  this.idleState(monsterIdx);
		               }
		               break;
		            default:
		               break;
		            }

		            this.monsters[monsterIdx].tickCount = -1;
		         }

		         if (this.monsters[monsterIdx].state != 7) {
		            // Runs every frame for living in-window monsters, not only on machine ticks,
		            // so damage is noticed between ticks.
		            this.checkHealth(monsterIdx);
		         }

		         switch(this.monsters[monsterIdx].state) {
		         case 7:
		            // A dying monster advances wait once per frame: at 2 it drops loot, gains
		            // experience and calls checkObjective, and at 3 it is reset, so each happens
		            // once.
		            ++this.monsters[monsterIdx].wait;
		            if (this.monsters[monsterIdx].wait == 2) {
		               // find a free drop slot; 20 means none is free
		               int slot = 0;

		               while(true) {
		                  // Slots 14 to 17 are never chosen here; if 0 to 13 are all in use the
		                  // sentinel 20 skips the drop entirely, but experience is still granted.
		                  if (slot >= 14) {
		                     slot = 20;
		                     break;
		                  }

		                  if (this.drops[slot].type == 0) {
		                     break;
		                  }

		                  ++slot;
		               }

		               dropBlock:
		               if (slot != 20) {
		                  int dropType;
		                  // Elite monsters always roll type 3. Otherwise a roll of 0 to 99 maps in
		                  // easy mode to 50% type 1, 10% type 2, 3% type 3 and 37% type 0, and in
		                  // normal mode to 50%, 20%, 6% and 24%.
		                  if (this.monsters[monsterIdx].elite) {
		                     dropType = 3;
		                  } else {
		                     dropType = this.randomInt(100);
		                     if (this.mapLit) {
		                        if (dropType < 50) {
		                           dropType = 1;
		                        } else if (dropType >= 50 && dropType < 60) {
		                           dropType = 2;
		                        } else if (dropType >= 60 && dropType < 63) {
		                           dropType = 3;
		                        } else {
		                           dropType = 0;
		                        }
		                     } else if (dropType < 50) {
		                        dropType = 1;
		                     } else if (dropType >= 50 && dropType < 70) {
		                        dropType = 2;
		                     } else if (dropType >= 70 && dropType < 76) {
		                        dropType = 3;
		                     } else {
		                        dropType = 0;
		                     }
		                  }

		                  if (dropType == 0) {
		                     // only quest items can drop here; otherwise nothing drops
		                     if (this.randomInt(3) != 2) {
		                        byte monsterType = this.monsters[monsterIdx].part;
		                        boolean questDrop;
		                        // Stage quest drops require questFlag to be 0 and the matching
		                        // counter to be below its limit, for example fewer than 5 in
		                        // stageProgress[0] on stage 1 for monster types 0 or 1.
		                        if (this.bossMode == 0) {
		                           if (this.stage == 1 && this.stageProgress[0] < 5 && (monsterType == 0 || monsterType == 1)) {
		                              questDrop = true;
		                           } else if (this.stage == 3 && this.stageProgress[0] < 10 && monsterType == 3) {
		                              questDrop = true;
		                           } else if (this.stage == 6 && this.stageProgress[0] < 5 && monsterType == 6) {
		                              questDrop = true;
		                           } else if (this.stage == 9) {
		                              if (this.stageProgress[0] < 10 && monsterType == 11) {
		                                 questDrop = true;
		                              } else if (this.stageProgress[1] < 10 && monsterType == 12) {
		                                 questDrop = true;
		                              } else {
		                                 questDrop = false;
		                              }
		                           } else if (this.stage == 10 && this.stageProgress[0] < 10 && monsterType == 14) {
		                              questDrop = true;
		                           } else if (this.stage == 12) {
		                              if (this.stageProgress[0] < 15 && (monsterType == 15 || monsterType == 16)) {
		                                 questDrop = true;
		                              } else if (this.stageProgress[1] < 10 && monsterType == 17) {
		                                 questDrop = true;
		                              } else {
		                                 questDrop = false;
		                              }
		                           } else {
		                              questDrop = false;
		                           }
		                        } else {
		                           questDrop = false;
		                        }

		                        if (!questDrop) {
		                           break dropBlock;
		                        }

		                        int item = 0;
		                        // The item id follows the same stage and monster-type split as the
		                        // test above, so it is never left at 0 once questDrop is true.
		                        switch(this.stage) {
		                        case 1:
		                           item = 130;
		                           break;
		                        case 3:
		                           item = 150;
		                           break;
		                        case 6:
		                           item = 161;
		                           break;
		                        case 9:
		                           if (monsterType == 11) {
		                              item = 156;
		                           } else if (monsterType == 12) {
		                              item = 157;
		                           }
		                           break;
		                        case 10:
		                           item = 162;
		                           break;
		                        case 12:
		                           if (monsterType == 15 || monsterType == 16) {
		                              item = 132;
		                           } else if (monsterType == 17) {
		                              item = 133;
		                           }
		                           break;
		                        default:
		                           break;
		                        }

		                        this.drops[slot].value = item;
		                     } else {
		                        byte monsterType = this.monsters[monsterIdx].part;
		                        boolean questDrop;
		                        if (monsterType == 4 && this.canCollect(1)) {
		                           this.drops[slot].value = 159;
		                           questDrop = true;
		                        } else if ((monsterType == 10 || monsterType == 12) && this.canCollect(2)) {
		                           this.drops[slot].value = 160;
		                           questDrop = true;
		                        } else if ((monsterType == 22 || monsterType == 26) && this.canCollect(4)) {
		                           this.drops[slot].value = 151;
		                           questDrop = true;
		                        } else if (this.sideQuest == 2 && this.sideQuestState == 0 && this.charges[0] <= 0 && monsterType == 13) {
		                           this.drops[slot].value = 154;
		                           questDrop = true;
		                        } else {
		                           questDrop = false;
		                        }

		                        if (!questDrop) {
		                           break dropBlock;
		                        }
		                     }
		                  } else if (dropType == 1) {
		                     // Subtracts a random amount bounded by the monster's level from its
		                     // coinBase; with coinBase 40 and a roll of 6 the value is 34, and
		                     // with bonusFlags[3] set it becomes 34 + 34*10/100 = 37.
		                     this.drops[slot].value = this.monsters[monsterIdx].coinBase - this.randomInt(this.monsters[monsterIdx].level);
		                     if (this.bonusFlags[3] == 1) {
		                        this.drops[slot].value += this.drops[slot].value * 10 / 100;
		                     }
		                  } else if (dropType == 2) {
		                     int roll = this.randomInt(100);
		                     int item = 0;
		                     byte monsterLevel = this.monsters[monsterIdx].level;
		                     // Half the rolls give a level-tiered item where levels up to 13, up
		                     // to 45 and above pick different ids; subRoll 0, 1 to 6, 7 and 8 and
		                     // up split that half further.
		                     if (roll < 50) {
		                        int subRoll;
		                        if ((subRoll = this.randomInt(10)) <= 0) {
		                           if (monsterLevel <= 13) {
		                              item = 107;
		                           } else if (monsterLevel <= 45) {
		                              item = 108;
		                           } else {
		                              item = 109;
		                           }
		                        } else if (subRoll < 7) {
		                           if (monsterLevel <= 13) {
		                              item = 100;
		                           } else if (monsterLevel <= 45) {
		                              item = 102;
		                           } else {
		                              item = 104;
		                           }
		                        } else if (subRoll == 7) {
		                           item = 106;
		                        } else if (monsterLevel <= 13) {
		                           item = 101;
		                        } else if (monsterLevel <= 45) {
		                           item = 103;
		                        } else {
		                           item = 105;
		                        }
		                     } else if (roll < 65) {
		                        // Rolls 50 to 64 pick by rank, 65 to 76 give 110, 77 to 89 give
		                        // 135, 90 to 96 and 97 to 98 add a random offset to a base id, and
		                        // 99 gives 120 or 121.
		                        if (this.monsters[monsterIdx].rank < 2) {
		                           item = 130;
		                        } else if (this.monsters[monsterIdx].rank == 2) {
		                           item = 132;
		                        } else {
		                           item = 133;
		                        }
		                     } else if (roll < 77) {
		                        item = 110;
		                     } else if (roll < 90) {
		                        item = 135;
		                     } else if (roll < 97) {
		                        item = this.randomInt(5) + 137;
		                     } else if (roll < 99) {
		                        item = this.randomInt(5) + 111;
		                     } else if (roll == 99) {
		                        if (this.randomInt(10) < 3) {
		                           item = 120;
		                        } else {
		                           item = 121;
		                        }
		                     }

		                     this.drops[slot].value = item;
		                  } else if (dropType == 3) {
		                     byte monsterLevel = this.monsters[monsterIdx].level;
		                     int roll = this.randomInt(100);
		                     int item = 0;
		                     byte[] bonuses = new byte[4];
		                     // Bonuses stay all zero unless the roll is below 10 or the monster is
		                     // elite; each of the four entries is then 3, 2, 1 or 0 for bonus
		                     // rolls below 10, 30, 60 and the rest.
		                     if (roll < 10 || this.monsters[monsterIdx].elite) {
		                        for(int k = 0; k < 4; ++k) {
		                           int bonusRoll;
		                           if ((bonusRoll = this.randomInt(100)) < 10) {
		                              bonuses[k] = 3;
		                           } else if (bonusRoll < 30) {
		                              bonuses[k] = 2;
		                           } else if (bonusRoll < 60) {
		                              bonuses[k] = 1;
		                           } else {
		                              bonuses[k] = 0;
		                           }
		                        }
		                     }

		                     // Each branch scales the bonuses before picking an item: shifts
		                     // multiply entries 0, 2 and 3 by 4, 2 and 2, or by 2, 5 and 5, so
		                     // {3,1,2,0} becomes {12,1,4,0} or {6,1,10,0}; entry 1 is never
		                     // scaled.
		                     switch(this.randomInt(5)) {
		                     case 0:
		                     case 4:
		                        if (this.mode == 0) {
		                           if (this.randomInt(2) == 0) {
		                              bonuses[0] <<= 2;
		                              bonuses[2] <<= 1;
		                              bonuses[3] <<= 1;
		                              // tierValue tables hold ids 1 to 24, while tierValueWithRoll
		                              // tables and the rare ids hold 25 and above, which decides
		                              // drop state 3 or 4 below.
		                              item = this.tierValue(monsterLevel, new int[]{1, 2, 3, 4, 5, 6, 8});
		                           } else {
		                              bonuses[0] <<= 1;
		                              bonuses[2] *= 5;
		                              bonuses[3] *= 5;
		                              item = this.tierValueWithRoll(monsterLevel, new int[]{25, 26, 27, 28, 29, 30});
		                           }
		                        } else if (this.mode == 1) {
		                           bonuses[0] <<= 2;
		                           bonuses[2] <<= 1;
		                           bonuses[3] <<= 1;
		                           item = this.tierValue(monsterLevel, new int[]{9, 10, 11, 12, 13, 14, 16});
		                        } else {
		                           bonuses[0] <<= 2;
		                           bonuses[2] <<= 1;
		                           bonuses[3] <<= 1;
		                           item = this.tierValue(monsterLevel, new int[]{17, 18, 19, 20, 21, 22, 24});
		                        }
		                        break;
		                     case 1:
		                        bonuses[0] <<= 1;
		                        bonuses[2] *= 5;
		                        bonuses[3] *= 5;
		                        item = this.tierValueWithRoll(monsterLevel, new int[]{31, 32, 33, 34, 35, 36});
		                        break;
		                     case 2:
		                        bonuses[0] <<= 1;
		                        bonuses[2] *= 5;
		                        bonuses[3] *= 5;
		                        item = this.tierValueWithRoll(monsterLevel, new int[]{37, 38, 39, 40, 41, 42});
		                        break;
		                     case 3:
		                        bonuses[0] <<= 1;
		                        bonuses[2] *= 5;
		                        bonuses[3] *= 5;
		                        item = this.tierValueWithRoll(monsterLevel, new int[]{43, 44, 45, 46, 47, 48});
		                        break;
		                     default:
		                        break;
		                     }

		                     int rareRoll;
		                     // Elites use a 50-sided roll and others a 300-sided one; only a roll
		                     // of exactly 1 replaces the item with a rare id 49 to 54 and clears
		                     // all bonuses.
		                     if (this.monsters[monsterIdx].elite) {
		                        rareRoll = this.randomInt(50);
		                     } else {
		                        rareRoll = this.randomInt(300);
		                     }

		                     if (rareRoll == 1) {
		                        bonuses[0] = 0;
		                        bonuses[1] = 0;
		                        bonuses[2] = 0;
		                        bonuses[3] = 0;
		                        item = this.randomInt(6) + 49;
		                     }

		                     // This case overrides any earlier choice and also changes dropType to
		                     // 2, so the drop takes state 2 rather than 3 or 4 while keeping
		                     // bonuses {1,0,0,0}.
		                     if (this.mapId == 34 && this.sideQuest == 4 && this.sideQuestState == 0 && this.charges[0] <= 0
		                           && this.monsters[monsterIdx].part == 23 && this.monsters[monsterIdx].elite) {
		                        bonuses[0] = 1;
		                        bonuses[1] = 0;
		                        bonuses[2] = 0;
		                        bonuses[3] = 0;
		                        item = 153;
		                        dropType = 2;
		                     }

		                     this.drops[slot].value = item;

		                     for(int k = 0; k < 4; ++k) {
		                        this.drops[slot].stats[k] = bonuses[k];
		                     }
		                  }

		                  // Quest items from type 0 share state 2 with type-2 items; type 3
		                  // becomes state 3 for values below 25 and state 4 otherwise, for example
		                  // 30 gives 4.
		                  if (dropType == 0) {
		                     this.drops[slot].type = 2;
		                  } else if (dropType != 1 && dropType != 2) {
		                     if (this.drops[slot].value < 25) {
		                        this.drops[slot].type = 3;
		                     } else {
		                        this.drops[slot].type = 4;
		                     }
		                  } else {
		                     this.drops[slot].type = (byte)dropType;
		                  }

		                  this.drops[slot].x = this.monsters[monsterIdx].x;
		                  this.drops[slot].y = this.monsters[monsterIdx].y;
		                  // A drop is placed only when it reaches this point, at the monster's
		                  // current position.
		                  this.drops[slot].timer = 130;
		               }

		               expBlock:
		               if (this.level != 80 || this.expPercent != 99) {
		                  this.expPoints += this.monsters[monsterIdx].exp;
		                  if (this.expPoints >= this.expNeeded) {
		                     ++this.level;
		                     // At the cap the level and the added experience are both undone and
		                     // the block is left before mode2 is recomputed, so progress at level
		                     // 80 stays below 100%.
		                     if (this.level > 80) {
		                        --this.level;
		                        this.expPoints -= this.monsters[monsterIdx].exp;
		                        break expBlock;
		                     }

		                     this.expPoints -= this.expNeeded;
		                     // mode2 below divides by expNeeded as it stands after this call, so
		                     // it must run after the level change and before the percentage.
		                     this.initExpTable();
		                     this.levelUpTimer = 6;
		                     UiRenderer renderer = this.game.uiRenderer;
		                     if (renderer.effectImages[13] != null) {
		                        renderer.effectImages[13] = null;
		                     }

		                     UiRenderer.loadImageSeries(renderer.effectImages, 13, 14, "lvup_", 0);
		                     // Mode decides how healthMax and manaMax grow per level, always 8 in total;
		                     // health and mana are then copied from them before
		                     // recalcStats.
		                     switch(this.mode) {
		                     case 0:
		                        this.healthMax += 5;
		                        this.manaMax += 3;
		                        break;
		                     case 1:
		                        this.healthMax += 4;
		                        this.manaMax += 4;
		                        break;
		                     case 2:
		                        this.healthMax += 3;
		                        this.manaMax += 5;
		                        break;
		                     default:
		                        break;
		                     }

		                     this.points += 3;
		                     this.health = this.healthMax;
		                     this.mana = this.manaMax;
		                     this.recalcStats();
		                  }

		                  // For example expPoints 45 with expNeeded 120 gives 37.5, stored as 37.
		                  this.expPercent = (byte)((int)((float)this.expPoints / (float)this.expNeeded * 100.0F));
		                  // These checks run after every experience gain, not only on a level-up,
		                  // and the else-if allows at most one unlock per kill.
		                  if (this.achievements[6] == 0 && this.level == 2) {
		                     this.unlockAchievement(6, 19);
		                  } else if (this.achievements[7] == 0 && this.level == 8) {
		                     this.unlockAchievement(7, 20);
		                  }
		               }

		               this.checkObjective(monsterIdx);
		            }

		            // Reached on the frame after the loot frame, returning the monster to its
		            // unused state through resetEnemy.
		            if (this.monsters[monsterIdx].wait == 3) {
		               this.resetEnemy(monsterIdx);
		            }
		            break;
		         default:
		            break;
		         }
		      } else if (!this.monsters[monsterIdx].elite) {
		         this.resetEnemy(monsterIdx);
		      }

		      // Advanced once per monster processed, not once per call, cycling 0, 1, 2.
		      ++this.aniFrame;
		      if (this.aniFrame == 3) {
		         this.aniFrame = 0;
		      }
		   }

		   // order monsters by y
		   for(int monsterIdx = 0; monsterIdx < this.enemyCount - 1; ++monsterIdx) {
		      for(int otherIdx = monsterIdx + 1; otherIdx < this.enemyCount; ++otherIdx) {
		         if (this.monsters[otherIdx].y < this.monsters[monsterIdx].y) {
		            this.swapTemp = this.monsters[otherIdx];
		            this.monsters[otherIdx] = this.monsters[monsterIdx];
		            this.monsters[monsterIdx] = this.swapTemp;
		         }
		      }
		   }
	}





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
			// point, for example (256, 160) for map 23.
			if (mapId == 23 || mapId == 29 || mapId == 37)
			{
				monsters[i].part = partIds[0];
				loadEnemyTemplate(i, 0);
				monsters[i].state = 2;
				if (mapId == 23)
				{
					final int p[][] = {{224, 88}, {256, 160}, {288, 120}, {230, 88}};
					monsters[i].x = p[1][0];
					monsters[i].y = p[1][1];
				}
				else
				if (mapId == 29)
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
				// mapId is 32 to 35.
				if (i == 0)
				{
					if (randomInt(100) < 50 || (mapId >= 32 && mapId <= 35))
					{
						monsters[0].elite = true;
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
		monsters[monsterIndex].facing = 0;
		monsters[monsterIndex].reach = 0;
		monsters[monsterIndex].elite = false;
		monsters[monsterIndex].visible = false;
		monsters[monsterIndex].grounded = false;
		monsters[monsterIndex].alerted = false;
		monsters[monsterIndex].lastDir = -1;
		monsters[monsterIndex].stepCount = 0;
		monsters[monsterIndex].lastTarget = -1;
		monsters[monsterIndex].moveTimer = 0;
		monsters[monsterIndex].target = -1;
		monsters[monsterIndex].frame = 0;
		monsters[monsterIndex].timer = 0;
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
		monsters[monsterIndex].coinBase = enemyTemplates[templateIndex][2]; // speed of monster
		monsters[monsterIndex].attack = enemyTemplates[templateIndex][3]; // attack points of a monster
		monsters[monsterIndex].hpMax = enemyTemplates[templateIndex][4]; // hit points of a monster
		monsters[monsterIndex].hpCurrent = monsters[monsterIndex].hpMax; // current hit points of a monster
		monsters[monsterIndex].armor = enemyTemplates[templateIndex][5]; // armor points of a monster
		monsters[monsterIndex].exp = enemyTemplates[templateIndex][6]; // experience for killing the monster
		monsters[monsterIndex].level = (byte)enemyTemplates[templateIndex][7]; // defense value of a monster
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
		monsters[monsterIndex].facing = dir;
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
		switch (monsters[monsterIndex].facing)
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
		switch (monsters[monsterIndex].facing)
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
		switch (monsters[monsterIndex].facing)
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
			if (!isClearOfRect(left, top, width, 8, playerX - 15 + 8, playerY - 8, 14, 8))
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
					if (monsters[other].state != 7 && !isClearOfRect(left, top, width, 8, otherLeft, otherTop, otherWidth, 8))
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
	private void stepAlongFacing(int monsterIndex)
	{
		switch (monsters[monsterIndex].facing)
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
		if (monsters[monsterIndex].timer > 0 && (monsters[monsterIndex].state == 0 || monsters[monsterIndex].state == 1))
		{
			monsters[monsterIndex].state = 2;
		}
		else if (monsters[monsterIndex].hpCurrent <= 0)
		{
			if (mapId == 23 || mapId == 29 || mapId == 37)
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
	 * stageProgress[1] up to 5, and bonusTimer becomes 10 once the counters read 20, 5, 0.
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
				if (monsters[monsterIndex].part == monsterCode[stage - 1][cnt] && stageProgress[cnt] < fl[stage - 1][cnt])
				{
					stageProgress[cnt]++;
					// Stage 6 tests the fixed values 5 and 25 in place of its row quotas.
					if (stage == 6)
					{
						if (stageProgress[0] == 5 && stageProgress[1] == 25)
						{
							bonusTimer = 10;
						}
					}
					else
					if (stageProgress[0] == fl[stage - 1][0] && stageProgress[1] == fl[stage - 1][1] && stageProgress[2] == fl[stage - 1][2])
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
		final int bossX = monsters[0].x;
		final int bossY = monsters[0].y;
		// the boss is always the first monster
		final int ind = 0;

		switch (monsters[ind].state)
		{
		case 2: // walks
			advanceAnimation(ind, 2);
			steerEnemy(ind, bossX, bossY);
			if (canMoveTo(ind, bossX, bossY))
			{
				stepAlongFacing(ind);
			}
			// The boss switches to its attack state only when the box ahead touches the player and
			// the player is on the same row or column. Otherwise it may start a variant's special
			// attack, but only while mapTitleTimer is negative.
			if (isPathClear(ind, 0, bossX, bossY) || !isAlignedWithPlayer(bossX, bossY))
			{
				if ((monsterIndex == 0 || monsterIndex == 1) && mapTitleTimer < 0)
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
				if (monsterIndex == 2 && mapTitleTimer < 0)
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
			if (isPathClear(ind, 0, bossX, bossY) || !isAlignedWithPlayer(bossX, bossY))
			{
				idleState(ind);
			}
			// monsterHitsPlayer fires once per 4-frame cycle, at frame 2. A new special attack is
			// chosen only when statusEffect is 0 and the matching bonusFlags entry is 0.
			if (monsters[ind].frame == 2)
			{ // hit the player on frame 2
				monsterHitsPlayer(ind);
				final int rndNo = randomInt(100);
				if (statusEffect == 0)
				{
					// possibly start a special attack against the player
					if (monsterIndex == 0 && rndNo < 10)
					{
						if (bonusFlags[2] == 0)
						{
							statusEffect = 2;
						}
					}
					else
					if (monsterIndex == 2 && rndNo < 30)
					{
						if (bonusFlags[1] == 0)
						{
							statusEffect = 3;
							reverseDirection();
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
								statusEffect = (byte)rndNo2;
							}
							break;
						case 2:
							if (bonusFlags[2] == 0)
							{
								statusEffect = (byte)rndNo2;
							}
							break;
						case 3:
							if (bonusFlags[1] == 0)
							{
								statusEffect = (byte)rndNo2;
								reverseDirection();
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
			monsters[ind].stunTimer--;
			if (monsters[ind].stunTimer == 0)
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
					inputState = 6;
					actionFrame = -1;
					nextScene = 3;
				}
				else
				{
					drops[0].type = 2;
					drops[0].value = 152;
					drops[0].x = monsters[ind].x;
					drops[0].y = monsters[ind].y;
					drops[0].timer = 130;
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

   /**
    * Computes the damage monster 0 deals to the player. Each level the monster has above the
    * player adds one point, defensePower acts as defence, and the raw value never drops below 1. Example:
    * attack 30, gap 5 and defensePower 20 give 15; type 13 adds a quarter for 18, and any other type adds
    * a third for 20.
    */
   private int calcDamage(int attackType) {
      int levelGap;
      if ((levelGap = this.monsters[0].level - this.level) <= 0) {
         levelGap = 0;
      }

      int defense = this.defensePower;
      // In mode 0 with mapId 24 to 29 or 31 to 37, defence is cut to eight tenths, rounded
      // down; defensePower 50 gives 400 / 10 = 40.
      if (this.mode == 0 && (this.mapId > 23 && this.mapId < 30 || this.mapId > 30 && this.mapId < 38)) {
         defense = (defense << 3) / 10;
      }

      int damage;
      if (this.monsters[0].attack + levelGap - defense > 0) {
         damage = this.monsters[0].attack + levelGap - defense;
      } else {
         damage = 1;
      }

      int result;
      // Only attackType 13 takes the quarter bonus; 10, 11 and every other value take the third.
      // Integer division keeps damage 1 at 1 either way.
      if (attackType != 10 && attackType != 11 && attackType == 13) {
         result = damage + damage / 4;
      } else {
         result = damage + damage / 3;
      }

      return result;
   }

   /**
    * Advances one combat step in a fixed order: the player's pending action, monster strikes and
    * shot launches, monster shot movement, the player's projectile, then the two advanceShot
    * sources. A shot launched in the first loop already moves in the second loop of the same call.
    */
   private void updateCombat() {
      // Action state 2 with actionFrame 2 is resolved here. Outside mode 0, with actionDuration
      // 8, it launches a projectile; otherwise it strikes the monster directly in front.
      if (this.inputState == 2 && this.actionFrame == 2) {
         if (this.mode != 0 && this.actionDuration == 8) {
            this.attacking = true;
            this.attackDir = this.playerDir;
            this.attackX = this.playerX;
            switch(this.attackDir) {
               case 0:
               case 1:
                  // Upward and downward projectiles start 12 pixels above the player and sideways
                  // ones 18 above. The side hit box later adds 18 back, so it centres on playerY.
                  this.attackY = this.playerY - 16 + 4;
                  break;
               case 2:
               case 3:
                  this.attackY = this.playerY - 18;
            }

            if (this.mode == 1) {
               this.effectRadius = 16;
            } else {
               this.effectRadius = 17;
            }

            this.playTimedSound(false, 1);
         } else if (!this.isBlockedByMonster() && this.monsters[this.activeMonster].state != 7) {
            int damage;
            if ((damage = this.rollAttackDamage()) == 0) {
               this.playTimedSound(false, 12);
            } else {
               this.playTimedSound(false, 2);
            }

            this.setHitResult(damage);
            this.effectRadius = 15;
         } else if (this.mode == 0) {
            this.playTimedSound(false, 1);
         } else {
            this.playTimedSound(false, 12);
         }
      }

      // mapId 23 suspends every monster strike, shot launch, shot movement and shot timer
      // for this step.
      if (this.mapId != 23) {
         for(int i = 0; i < this.enemyCount; ++i) {
            // Cooldown -1 marks a monster ready to act: state 4 strikes on frame 1 and state 5
            // fires on frame 4, so each lands only on that one frame.
            if (this.monsters[i].state == 4 && this.monsters[i].tickCount == -1) {
               if (this.monsters[i].frame == 1) {
                  // Outside action state 3 the hit always lands. In state 3 it is stopped, with
                  // sound 11, only when areComplementary accepts the player's direction and the
                  // monster's facing; a hit that gets through resets the action state to 0.
                  if (this.inputState != 3) {
                     this.monsterHitsPlayer(i);
                  } else if (!areComplementary(this.playerDir, this.monsters[i].facing)) {
                     this.monsterHitsPlayer(i);
                     this.inputState = 0;
                  } else {
                     this.playTimedSound(false, 11);
                  }
               }
            } else if (this.monsters[i].tickCount == -1 && this.monsters[i].state == 5 && this.monsters[i].frame == 4) {
               // the monster launches a shot in the direction it faces
               this.monsters[i].shotActive = true;
               this.monsters[i].shotDir = this.monsters[i].facing;
               this.monsters[i].shotX = this.monsters[i].x;
               switch(this.monsters[i].shotDir) {
                  case 0:
                     this.monsters[i].shotY = this.monsters[i].y;
                     break;
                  case 1:
                  case 2:
                  case 3:
                     // Shots not going up start half the type's hitbox above y, the same line the
                     // side hit boxes below are centred on.
                     this.monsters[i].shotY = this.monsters[i].y - this.hitboxes[this.monsters[i].kind] / 2;
               }
            }
         }

         for(int i = 0; i < this.enemyCount; ++i) {
            // The labelled block lets an out-of-bounds shot skip the wall, player and timer checks
            // for this step.
            monsterStep: {
               if (this.monsters[i].shotActive) {
                  int left = 0;
                  int right = 0;
                  int top = 0;
                  int bottom = 0;
                  byte tile1 = 0;
                  byte tile2 = 0;
                  int posX = this.monsters[i].shotX;
                  int posY = this.monsters[i].shotY;
                  switch(this.monsters[i].shotDir) {
                     case 0:
                        // An upward shot moves 32 pixels, and its box is the 16 by 48 strip from
                        // the new front edge down. Tiles are sampled at the front and 16 pixels
                        // behind it.
                        posY -= 32;
                        this.monsters[i].shotY = posY;
                        if (isOutOfBounds(this.monsters[i].shotX, this.monsters[i].shotY)) {
                           this.monsters[i].shotActive = false;
                           break monsterStep;
                        }

                        left = posX - 8;
                        right = posX + 8;
                        top = posY;
                        bottom = posY + 48;
                        tile1 = this.tileAt(posX + this.offsetX, top + this.offsetY, 1, 1);
                        tile2 = this.tileAt(posX + this.offsetX, top + 16 + this.offsetY, 1, 1);
                        break;
                     case 1:
                        // Downward shots mirror this, with the strip extending 48 pixels back up
                        // from the front edge.
                        posY += 32;
                        this.monsters[i].shotY = posY;
                        if (isOutOfBounds(this.monsters[i].shotX, this.monsters[i].shotY)) {
                           this.monsters[i].shotActive = false;
                           break monsterStep;
                        }

                        left = posX - 8;
                        right = posX + 8;
                        top = posY - 48;
                        bottom = posY;
                        tile1 = this.tileAt(posX + this.offsetX, bottom + this.offsetY, 1, 1);
                        tile2 = this.tileAt(posX + this.offsetX, bottom - 16 + this.offsetY, 1, 1);
                        break;
                     case 2:
                        // Sideways shots use a 32 by 16 box centred half a hitbox below the shot's
                        // y, and sample tiles along that centre line.
                        posX -= 32;
                        this.monsters[i].shotX = posX;
                        if (isOutOfBounds(this.monsters[i].shotX, this.monsters[i].shotY)) {
                           this.monsters[i].shotActive = false;
                           break monsterStep;
                        }

                        left = posX;
                        right = posX + 32;
                        top = posY - 8 + this.hitboxes[this.monsters[i].kind] / 2;
                        bottom = posY + 8 + this.hitboxes[this.monsters[i].kind] / 2;
                        tile1 = this.tileAt(left + this.offsetX, posY + this.hitboxes[this.monsters[i].kind] / 2 + this.offsetY, 1, 1);
                        tile2 = this.tileAt(left + 16 + this.offsetX, posY + this.hitboxes[this.monsters[i].kind] / 2 + this.offsetY, 1, 1);
                        break;
                     case 3:
                        posX += 32;
                        this.monsters[i].shotX = posX;
                        if (isOutOfBounds(this.monsters[i].shotX, this.monsters[i].shotY)) {
                           this.monsters[i].shotActive = false;
                           break monsterStep;
                        }

                        left = posX - 32;
                        right = posX;
                        top = posY - 8 + this.hitboxes[this.monsters[i].kind] / 2;
                        bottom = posY + 8 + this.hitboxes[this.monsters[i].kind] / 2;
                        tile1 = this.tileAt(right + this.offsetX, posY + this.hitboxes[this.monsters[i].kind] / 2 + this.offsetY, 1, 1);
                        tile2 = this.tileAt(right - 16 + this.offsetX, posY + this.hitboxes[this.monsters[i].kind] / 2 + this.offsetY, 1, 1);
                  }

                  // A blocking tile ends the shot, but the player overlap test below still runs in
                  // the same step.
                  if (!isPassable(tile1, tile2)) {
                     this.monsters[i].shotActive = false;
                  }

                  // The player is treated as a point, so only playerX and playerY must fall inside
                  // the box, edges included.
                  if (left <= this.playerX && right >= this.playerX && top <= this.playerY && bottom >= this.playerY) {
                     this.monsters[i].shotActive = false;
                     if (this.inputState != 3) {
                        this.monsterHitsPlayer(i);
                     } else if (!areComplementary(this.playerDir, this.monsters[i].shotDir)) {
                        this.monsterHitsPlayer(i);
                        this.inputState = 0;
                     } else {
                        this.playTimedSound(false, 11);
                     }
                  }

                  // A shot lives at most seven steps, 224 pixels, before shotTimer wraps to 0 and
                  // ends it.
                  ++this.monsters[i].shotTimer;
                  if (this.monsters[i].shotTimer == 7) {
                     this.monsters[i].shotTimer = 0;
                     this.monsters[i].shotActive = false;
                  }
               }
            }

            // A shot stopped early keeps counting here until its timer reaches 7 and wraps to 0.
            if (this.monsters[i].shotTimer != 0 && !this.monsters[i].shotActive) {
               ++this.monsters[i].shotTimer;
               if (this.monsters[i].shotTimer == 7) {
                  this.monsters[i].shotTimer = 0;
               }
            }
         }
      }

      // The player's projectile follows the same movement rules as monster shots, but uses a 16 by
      // 32 vertical box and a side box centred 18 pixels below attackY.
      attackCheck: {
         if (this.attacking) {
            int left = 0;
            int right = 0;
            int top = 0;
            int bottom = 0;
            byte tile1 = 0;
            byte tile2 = 0;
            switch(this.attackDir) {
               case 0:
                  this.attackY -= 32;
                  if (isOutOfBounds(this.attackX, this.attackY)) {
                     this.attacking = false;
                     break attackCheck;
                  }

                  left = this.attackX - 8;
                  right = this.attackX + 8;
                  top = this.attackY;
                  bottom = this.attackY + 32;
                  tile1 = this.tileAt(this.attackX + this.offsetX, this.attackY + this.offsetY, 1, 1);
                  tile2 = this.tileAt(this.attackX + this.offsetX, this.attackY + 16 + this.offsetY, 1, 1);
                  break;
               case 1:
                  this.attackY += 32;
                  if (isOutOfBounds(this.attackX, this.attackY)) {
                     this.attacking = false;
                     break attackCheck;
                  }

                  left = this.attackX - 8;
                  right = this.attackX + 8;
                  top = this.attackY - 32;
                  bottom = this.attackY;
                  tile1 = this.tileAt(this.attackX + this.offsetX, this.attackY + this.offsetY, 1, 1);
                  tile2 = this.tileAt(this.attackX + this.offsetX, this.attackY - 16 + this.offsetY, 1, 1);
                  break;
               case 2:
                  this.attackX -= 32;
                  if (isOutOfBounds(this.attackX, this.attackY)) {
                     this.attacking = false;
                     break attackCheck;
                  }

                  left = this.attackX;
                  right = this.attackX + 32;
                  top = this.attackY - 8 + 18;
                  bottom = this.attackY + 8 + 18;
                  tile1 = this.tileAt(this.attackX + this.offsetX, this.attackY + 18 + this.offsetY, 1, 1);
                  tile2 = this.tileAt(this.attackX + 16 + this.offsetX, this.attackY + 18 + this.offsetY, 1, 1);
                  break;
               case 3:
                  this.attackX += 32;
                  if (isOutOfBounds(this.attackX, this.attackY)) {
                     this.attacking = false;
                     break attackCheck;
                  }

                  left = this.attackX - 32;
                  right = this.attackX;
                  top = this.attackY - 8 + 18;
                  bottom = this.attackY + 8 + 18;
                  tile1 = this.tileAt(this.attackX + this.offsetX, this.attackY + 18 + this.offsetY, 1, 1);
                  tile2 = this.tileAt(this.attackX - 16 + this.offsetX, this.attackY + 18 + this.offsetY, 1, 1);
            }

            // A blocking tile stops the projectile after this step, yet checkMonsterHits still
            // tests the current box.
            if (!isPassable(tile1, tile2)) {
               this.attacking = false;
            }

            // Source 0 tells checkMonsterHits to clear attacking on the first hit.
            this.checkMonsterHits(left, right, top, bottom, 0);
            ++this.attackTimer;
            if (this.attackTimer == 7) {
               this.attackTimer = 0;
               this.attacking = false;
            }
         }
      }

      // Like the monster shot timer, this counter finishes its seven-step cycle after the
      // projectile stops.
      if (this.attackTimer != 0 && !this.attacking) {
         ++this.attackTimer;
         if (this.attackTimer == 7) {
            this.attackTimer = 0;
         }
      }

      // The two advanceShot sources run after the projectile, each with its own step counter in
      // shotSteps.
      if (this.attackFlag) {
         this.advanceShot(0);
      }

      if (this.shotSteps[0] != 0 && !this.attackFlag) {
         ++this.shotSteps[0];
         if (this.shotSteps[0] == 7) {
            this.shotSteps[0] = 0;
         }
      }

      if (this.counterFlag) {
         this.advanceShot(1);
      }

      if (this.shotSteps[1] != 0 && !this.counterFlag) {
         ++this.shotSteps[1];
         if (this.shotSteps[1] == 7) {
            this.shotSteps[1] = 0;
         }
      }

   }

   /**
    * Positive damage is stored as is, negative becomes 1, and zero leaves the previous pendingDamage
    * untouched. timer is set to 2 in every case, including a zero roll.
    */
   private void setHitResult(int damage) {
      if (damage > 0) {
         this.monsters[this.activeMonster].pendingDamage = damage;
      } else if (damage < 0) {
         this.monsters[this.activeMonster].pendingDamage = 1;
      }

      this.monsters[this.activeMonster].timer = 2;
   }

   // Returns false and marks the monster as the target when one stands in front of the player.
   private boolean isBlockedByMonster() {
      // Builds a probe box next to the player in the facing direction. Above or below, it is 8
      // wide and 16 tall; to the left or right, it is 16 wide and 8 tall. Upward it starts 24
      // above playerY, and to the right it starts 8 past playerX.
      int x = 0;
      int y = 0;
      int height = 16;
      int width = 16;
      switch(this.playerDir) {
         case 0:
            x = this.playerX - 4;
            width = 8;
            y = this.playerY - 24;
            break;
         case 1:
            x = this.playerX - 4;
            width = 8;
            y = this.playerY;
            break;
         case 2:
            x = this.playerX - 24;
            y = this.playerY - 8;
            height = 8;
            break;
         case 3:
            x = this.playerX + 8;
            y = this.playerY - 8;
            height = 8;
      }

      // Every targeted flag is cleared first, so at most one monster ends up targeted.
      for(int i = 0; i < this.enemyCount; ++i) {
         this.monsters[i].targeted = false;
      }

      for(int i = 0; i < this.enemyCount; ++i) {
         // Each monster's box is 8 tall, ending at its y, centred on x, and 16 narrower than its
         // sprite width; a width of 32 gives x - 8 to x + 8. The lowest-index monster that
         // isClearOfRect reports as overlapping wins.
         if (!this.isClearOfRect(x, y, width, height, this.monsters[i].x - this.kindWidths[this.monsters[i].kind] / 2 + 8, this.monsters[i].y - 8, this.kindWidths[this.monsters[i].kind] - 16, 8)) {
            this.monsters[i].targeted = true;
            this.activeMonster = (byte)i;
            return false;
         }
      }

      return true;
   }

   private static boolean isOutOfBounds(int x, int y) {
      // Bounds are exclusive: x from -15 to 255 and y from -15 to 303 count as inside.
      return x <= -16 || x >= 256 || y <= -16 || y >= 304;
   }

   private static boolean isPassable(byte tile1, byte tile2) {
      // Tile values 1 and 2 block; any other value in both sampled tiles passes.
      return tile1 != 1 && tile1 != 2 && tile2 != 1 && tile2 != 2;
   }

   /**
    * Tests each monster's aim point against the given box and resolves only the first monster
    * found. Source 0 clears attacking, source 1 clears attackFlag, and source 2 clears
    * counterFlag.
    */
   private void checkMonsterHits(int left, int right, int top, int bottom, int source) {
      int n = 0;

      while(n < this.enemyCount) {
         int index = n;
         // When attackDir or direction is 0, the scan runs from the last monster down, so the
         // highest index found wins.
         if (this.attackDir == 0 || this.direction == 0) {
            index = this.enemyCount - index - 1;
         }

         int monsterY;
         // For downward attacks (attackDir for source 0, direction for other sources), the aim
         // point rises half a hitbox above y.
         if (this.attackDir == 1 && source == 0 || this.direction == 1 && source != 0) {
            monsterY = this.monsters[index].y - this.hitboxes[this.monsters[index].kind] / 2;
         } else {
            monsterY = this.monsters[index].y;
         }

         // Monsters in state 7 are never hit.
         if (left > this.monsters[index].x || right < this.monsters[index].x || top > monsterY || bottom < monsterY || this.monsters[index].state == 7) {
            ++n;
            continue;
         }

         for(int i = 0; i < this.enemyCount; ++i) {
            this.monsters[i].targeted = false;
         }

         this.monsters[index].targeted = true;
         this.activeMonster = (byte)index;
         // A special cast turns the hit into a 96 by 96 area centred on the target's aim point,
         // which is passed to damageMonstersInRect with value 9.
         if (this.castingSpecial) {
            this.targetX = this.monsters[this.activeMonster].x;
            this.targetY = this.monsters[this.activeMonster].y - this.hitboxes[this.monsters[this.activeMonster].kind] / 2;
            int areaLeft = this.targetX - 48;
            int areaTop = this.targetY - 48;
            int areaRight = this.targetX + 48;
            int areaBottom = this.targetY + 48;
            this.effectRadius = 16;
            this.attackStyle = 3;
            this.damageMonstersInRect((byte)9, areaLeft, areaRight, areaTop, areaBottom);
            this.playTimedSound(false, 8);
         } else {
            int damage = this.rollAttackDamage();
            if (this.mode == 1 && damage != 0) {
               this.playTimedSound(false, 14);
            }

            this.setHitResult(damage);
         }

         // stunOnHit puts the hit monster into state 6 at frame 0 with delay set to
         // randomInt(10) + 10; source 0 leaves the flag set.
         if (this.stunOnHit) {
            this.monsters[this.activeMonster].state = 6;
            this.monsters[this.activeMonster].frame = 0;
            this.monsters[this.activeMonster].stunTimer = (byte)(this.randomInt(10) + 10);
         }

         if (source == 0) {
            this.attacking = false;
            return;
         }

         if (source == 1) {
            this.attackFlag = false;
            this.stunOnHit = false;
            this.castingSpecial = false;
            return;
         }

         if (source == 2) {
            this.counterFlag = false;
            this.stunOnHit = false;
            this.castingSpecial = false;
            return;
         }
         // Any other source value stops after the first hit without clearing a flag.
         break;
      }

   }

   /**
    * Looks up expNeeded for the current level from an 81-entry table at index level - 1, so level
    * must be 1 to 81; the default level 50 reads 68000.
    */
   private void initExpTable() {
      this.expNeeded = (new int[]{10, 12, 20, 30, 40, 65, 80, 140, 190, 240, 320, 400, 480, 600, 800, 1000, 1300, 1750, 2200, 2600, 3000, 3400, 3800, 4300, 4800, 5200, 5800, 6500, 7200, 8000, 10000, 12000, 14000, 16000, 18000, 20000, 23000, 26000, 29000, 33000, 36000, 39000, 42000, 45000, 48000, 52000, 56000, 60000, 64000, 68000, 73000, 78000, 83000, 89000, 95000, 105000, 120000, 150000, 200000, 250000, 300000, 350000, 400000, 460000, 520000, 580000, 640000, 710000, 780000, 850000, 920000, 990000, 1070000, 1150000, 1240000, 1300000, 1380000, 1460000, 1550000, 1650000, 2650000})[this.level - 1];
   }

   /**
    * Rebuilds activeCards from items: each item with equipped 1 writes its index plus one into its
    * slot. Slot must therefore be 0 to 6, and a later item in the same slot replaces an earlier
    * one.
    */
   public final void updateEquipSlots() {
      for(int i = 0; i < 7; ++i) {
         this.activeCards[i] = 0;
      }

      for(byte i = 0; i < 28; ++i) {
         if (this.items[i].equipped == 1) {
            this.activeCards[this.items[i].type] = (byte)(i + 1);
         }
      }

   }

   /**
    * Requires activeCards[0] to be non-zero. Adds the slot 0 item's stats[0], its upgrade growth
    * and its stats[1] to base; base 20, stats[0] 40, upgrade 3 and stats[1] 5 give 20 + 40 + 9 + 5
    * = 74.
    */
   private int applyWeaponBonus(int base) {
      return base + (this.items[this.activeCards[0] - 1].values[0] + sumGrowth(this.items[this.activeCards[0] - 1].values[0], this.items[this.activeCards[0] - 1].level) + this.items[this.activeCards[0] - 1].values[1]);
   }

   /**
    * Compounds value over steps: each step adds value / 20 + 1 and raises value by that amount.
    * Value 40 over 3 steps adds 3, 3 and 3 for 9; steps of 0 or less give 0.
    */
   public static int sumGrowth(int value, int steps) {
      int total = 0;

      for(int i = 0; i < steps; ++i) {
         int gain = value / 20 + 1;
         total += gain;
         value += gain;
      }

      return total;
   }

   /**
    * Recomputes derived stats from base attributes, equipped items and bonusType, then caps them.
    * It reads activeCards, so it reflects equipment changes only after updateEquipSlots has run.
    */
   public final void recalcStats() {
      switch(this.mode) {
         case 0:
            if (this.activeCards[0] != 0) {
               this.attackPower = this.applyWeaponBonus(this.strength);
               // In mode 0, skillPower stays 0 even with an item in slot 0.
               this.skillPower = 0;
            } else {
               this.attackPower = 0;
               this.skillPower = 0;
            }

            // Mode 0 example: strength 40, intelligence 16 and agility 20 give defensePower 5 + 2 = 7, accuracy 100
            // + 30 = 130, critRate 5 and critChance 4.
            this.defensePower = this.strength / 8;
            this.accuracy = 100 + this.agility * 150 / 100;
            this.critRate = this.agility / 4;
            this.critChance = this.agility / 5;
            this.bonusDamage = this.wisdom << 1;
            this.healthRegen = this.intelligence / 5 + 3;
            this.manaRegen = this.vitality / 5 + 2;
            this.defensePower += this.intelligence / 8;
            break;
         case 1:
            if (this.activeCards[0] != 0) {
               this.attackPower = this.applyWeaponBonus(this.strength);
               // Mode 1 scales this second value from agility through the same slot 0 bonus; mode
               // 2 scales it from wisdom times 1.5.
               this.skillPower = this.applyWeaponBonus(this.agility);
            } else {
               this.attackPower = 0;
               this.skillPower = 0;
            }

            this.defensePower = this.strength / 8;
            this.accuracy = 100 + this.agility * 150 / 100;
            this.critRate = this.agility / 3;
            this.critChance = this.agility / 3;
            this.bonusDamage = this.wisdom << 1;
            this.healthRegen = this.intelligence / 5 + 2;
            this.manaRegen = this.vitality / 5 + 2;
            // Modes 1 and 2 add a third of intelligence to defensePower instead of an eighth.
            this.defensePower += this.intelligence / 3;
            break;
         case 2:
            if (this.activeCards[0] != 0) {
               this.attackPower = this.applyWeaponBonus(this.strength);
               this.skillPower = this.applyWeaponBonus(this.wisdom * 15 / 10);
            } else {
               this.attackPower = 0;
               this.skillPower = 0;
            }

            this.defensePower = this.strength / 8;
            this.accuracy = 100 + (this.agility << 1);
            this.critRate = this.agility / 4;
            this.critChance = this.agility / 3;
            this.bonusDamage = this.wisdom;
            this.healthRegen = this.intelligence / 5 + 2;
            this.manaRegen = this.vitality / 5 + 3;
            this.defensePower += this.intelligence / 3;
      }

      // The slot 0 item's stats[3] and stats[4] add to accuracy and critChance before the caps.
      if (this.activeCards[0] != 0) {
         this.accuracy += this.items[this.activeCards[0] - 1].values[3];
      }

      if (this.activeCards[0] != 0) {
         this.critChance += this.items[this.activeCards[0] - 1].values[4];
      }

      // Slots 1 to 4 each add base, growth and flat stats to defensePower, and stats[2] to critRate.
      for(int i = 1; i < 5; ++i) {
         if (this.activeCards[i] != 0) {
            this.defensePower += this.items[this.activeCards[i] - 1].values[0] + this.items[this.activeCards[i] - 1].values[1] + sumGrowth(this.items[this.activeCards[i] - 1].values[0], this.items[this.activeCards[i] - 1].level);
            this.critRate += this.items[this.activeCards[i] - 1].values[2];
         }
      }

      // bonusFlags are cleared before being set, so an empty slot 5 or 6 leaves its entries at 0;
      // stats[0] values outside 1 to 3 set nothing.
      for(int i = 0; i < 6; ++i) {
         this.bonusFlags[i] = 0;
      }

      if (this.activeCards[5] != 0) {
         switch(this.items[this.activeCards[5] - 1].values[0]) {
            case 1:
               this.bonusFlags[0] = 1;
               break;
            case 2:
               this.bonusFlags[1] = 1;
               break;
            case 3:
               this.bonusFlags[2] = 1;
         }
      }

      if (this.activeCards[6] != 0) {
         switch(this.items[this.activeCards[6] - 1].values[0]) {
            case 1:
               this.bonusFlags[3] = 1;
               break;
            case 2:
               this.bonusFlags[4] = 1;
               break;
            case 3:
               this.bonusFlags[5] = 1;
         }
      }

      // bonusType applies one boost after all items: type 1 raises attackPower and skillPower by half (100
      // becomes 150), type 2 raises defensePower by half, and types 3 to 5 add flat points.
      if (this.bonusType == 1) {
         this.attackPower += this.attackPower / 2;
         this.skillPower += this.skillPower / 2;
      } else if (this.bonusType == 2) {
         this.defensePower += this.defensePower / 2;
      } else if (this.bonusType == 3) {
         this.accuracy += 25;
      } else if (this.bonusType == 4) {
         this.critChance += 30;
      } else if (this.bonusType == 5) {
         this.critRate += 25;
      }

      // Caps are 999 for the point values and 99 for the two rates; healthMax and manaMax are only capped
      // here, not computed.
      if (this.attackPower > 999) {
         this.attackPower = 999;
      }

      if (this.skillPower > 999) {
         this.skillPower = 999;
      }

      if (this.defensePower > 999) {
         this.defensePower = 999;
      }

      if (this.critChance > 99) {
         this.critChance = 99;
      }

      if (this.critRate > 99) {
         this.critRate = 99;
      }

      if (this.healthMax > 999) {
         this.healthMax = 999;
      }

      if (this.manaMax > 999) {
         this.manaMax = 999;
      }

   }

    /**
     * Rolls one hit against monsters[activeMonster] and returns 0 on a miss. Level offsets monster
     * defense: defense 60 at level 50 adds a reduction of 10, and defense at or below level adds
     * none. Example hit: attackPower 100 with powerBonusLevel 2 gives base 120; against armor 30
     * and a roll of 1 that is 89, and the half bonus raises it to 133. The result can be zero or
     * negative and is capped at 999.
     */
    private int rollAttackDamage() {
        int dmg = 0;
        criticalHit = false;
        int reduce;
        if ((reduce = this.monsters[this.activeMonster].level - this.level) <= 0 || this.activeMonster == 27 || this.activeMonster == 28 || this.activeMonster == 29) {
            reduce = 0;
        }
        // Hit chance in percent is accuracy minus the monster's dodge, so a difference of 0 or
        // less can never hit.
        if (this.randomInt(100) < this.accuracy - this.monsters[this.activeMonster].dodge) {
            int base = this.attackPower;
            if (this.powerBonusLevel == 1) {
                base += this.attackPower / 10;
            }
            else if (this.powerBonusLevel == 2) {
                base += this.attackPower / 5;
            }
            dmg = base - (this.monsters[this.activeMonster].armor + reduce) - this.randomInt(3);
            // In modes 1 and 2 with actionDuration 8, the skillPower stat replaces the bonused attack
            // power entirely, so powerBonusLevel has no effect on this path.
            if ((this.mode == 1 || this.mode == 2) && this.actionDuration == 8) {
                dmg = this.skillPower - (this.monsters[this.activeMonster].armor + reduce) - this.randomInt(3);
            }
            // inputState 5 always grants the half bonus without setting criticalHit; the crit
            // roll is made only in other states.
            if (this.inputState == 5) {
                dmg += dmg / 2;
            }
            else if (this.randomInt(100) < this.critChance) {
                dmg += dmg / 2;
                this.criticalHit = true;
            }
        }
        // Applied on hit or miss alike, though a miss stays 0. activeCards[0] is a one-based slot
        // into items and must be at least 1 here.
        if (this.monsters[this.activeMonster].part == 28 && (this.items[this.activeCards[0] - 1].id == 7 || this.items[this.activeCards[0] - 1].id == 15 || this.items[this.activeCards[0] - 1].id == 23)) {
            dmg += dmg / 2;
        }
        if (dmg > 999) {
            dmg = 999;
        }
        return dmg;
    }

    /**
     * Resolves one attack from monsters[idx]. It lands only when the randomInt(100) roll exceeds
     * critRate, so a higher critRate makes landed hits rarer. When it does not land, nothing
     * changes, including monsterAttacked.
     */
    private void monsterHitsPlayer(final int idx) {
        if (this.randomInt(100) > this.critRate) {
            int bombDamage = this.defensePower;
            // In mode 0 with mapId 24 to 29 or 31 to 37, defensePower counts at 80%: defensePower 20
            // becomes (20 << 3) / 10 = 16.
            if (this.mode == 0 && ((this.mapId > 23 && this.mapId < 30) || (this.mapId > 30 && this.mapId < 38))) {
                bombDamage = (bombDamage << 3) / 10;
            }
            // Monster damage 30 against a reduction of 16 costs 14 health. A reduction that
            // cancels the damage still costs 1, so a landed hit always lowers health.
            if (this.monsters[idx].attack - bombDamage > 0) {
                this.health -= this.monsters[idx].attack - bombDamage;
            }
            else {
                --this.health;
            }
            // A debuff is tried only while none is active, with chances of 5%, 3% and 5% for types
            // 1 to 3. debuffType must be 0 to 3 to index the chance table.
            if (this.statusEffect == 0 && this.monsters[idx].debuffType != 0) {
                final int[] chances = { 5, 3, 5 };
                if (this.randomInt(100) < chances[this.monsters[idx].debuffType - 1]) {
                    switch (this.monsters[idx].debuffType) {
                        case 1: {
                            if (this.bonusFlags[0] == 0) {
                                this.statusEffect = this.monsters[idx].debuffType;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.bonusFlags[2] == 0) {
                                this.statusEffect = this.monsters[idx].debuffType;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.bonusFlags[1] == 0) {
                                this.statusEffect = this.monsters[idx].debuffType;
                                break;
                            }
                            break;
                        }
                    }
                    // statusEffect can equal 3 here only if this call just applied debuff 3,
                    // because it was 0 on entry.
                    if (this.statusEffect == 3) {
                        this.reverseDirection();
                    }
                }
            }
            this.monsterAttacked = 1;
        }
    }

    // True when the two directions face each other (up/down or left/right).
    private static boolean areComplementary(final byte first, final byte second) {
        if (first == 0 && second == 1 || first == 1 && second == 0 || first == 2 && second == 3 || first == 3 && second == 2) {
            return true;
        }
        return false;
    }

    /**
     * Charges the spell's cost from mana, indexing costs by spell 0 to 14. It shows a
     * message and returns false when spell is negative or the pool is short. With bonusFlags[5]
     * set, the cost drops by a fifth in integer math: 30 becomes 30 - 6 = 24. On success it stops
     * sound, sets actionTimer to 100 and loads frames chosen by currentMove and mode, not by the
     * spell argument.
     */
    public final boolean canUseSkill(final byte spell) {
        final int[] costs = { 5, 15, 20, 30, 40, 5, 20, 20, 30, 35, 10, 30, 45, 80, 120 };
        if (spell >= 0 && this.mana >= costs[spell]) {
            this.stunOnHit = false;
            this.castingSpecial = false;
            if (this.bonusFlags[5] == 0) {
                this.mana -= costs[spell];
            }
            else {
                this.mana -= costs[spell] - costs[spell] * 20 / 100;
            }
            this.stopSound();
            this.actionTimer = 100;
            final UiRenderer renderer = this.game.uiRenderer;
            final byte move = this.currentMove;
            final UiRenderer ui = renderer;
            // Moves 5, 6, 7 and 9 release all seven head frames before loading, so no frame from
            // an earlier move remains in those slots.
            if (move == 5 || move == 6 || move == 7 || move == 9) {
                for (int idx = 0; idx < 7; ++idx) {
                    ui.headFrames[idx] = null;
                }
            }
            // The mode-based series loads before the move-specific one; moves missing from the
            // switch below get only this series.
            if (ui.game.gameLogic.mode == 1) {
                UiRenderer.loadImageSeries(ui.headFrames, 0, 1, "sEffect1_", 0);
            }
            else if (ui.game.gameLogic.mode == 2) {
                UiRenderer.loadImageSeries(ui.headFrames, 0, 1, "sEffect2_", 0);
            }
            switch (move) {
                case 2: {
                    UiRenderer.loadImageSeries(ui.headFrames, 0, 2, "sEffect0_", 0);
                    break;
                }
                case 3: {
                    UiRenderer.loadImageSeries(ui.headFrames, 2, 4, "sEffect0_", 2);
                    break;
                }
                case 4: {
                    UiRenderer.loadImageSeries(ui.headFrames, 4, 5, "sEffect0_", 4);
                    break;
                }
                case 5: {
                    UiRenderer.loadImageSeries(ui.headFrames, 1, 2, "sEffect1_", 1);
                    break;
                }
                case 6: {
                    UiRenderer.loadImageSeries(ui.headFrames, 3, 4, "sEffect1_", 3);
                    break;
                }
                case 7: {
                    UiRenderer.loadImageSeries(ui.headFrames, 2, 3, "sEffect1_", 2);
                    break;
                }
                case 8: {
                    UiRenderer.loadImageSeries(ui.headFrames, 4, 5, "sEffect1_", 4);
                    break;
                }
                case 9: {
                    UiRenderer.loadImageSeries(ui.headFrames, 5, 7, "sEffect1_", 5);
                    break;
                }
                case 10: {
                    UiRenderer.loadImageSeries(ui.headFrames, 1, 2, "sEffect2_", 1);
                    break;
                }
                case 11: {
                    UiRenderer.loadImageSeries(ui.headFrames, 2, 3, "sEffect2_", 2);
                    break;
                }
                case 12: {
                    UiRenderer.loadImageSeries(ui.headFrames, 3, 4, "sEffect2_", 3);
                    break;
                }
                case 13: {
                    UiRenderer.loadImageSeries(ui.headFrames, 4, 6, "sEffect2_", 4);
                    break;
                }
                case 14: {
                    UiRenderer.loadImageSeries(ui.headFrames, 6, 8, "sEffect2_", 6);
                    break;
                }
            }
            return true;
        }
        this.showMessage("\u9b54\u6cd5\u4e0d\u8db3!!");
        return false;
    }

    /**
     * Places shot idx at the player's x. Vertical shots start at playerY - 12 and horizontal ones
     * at playerY - 18; advanceShot adds 18 back for horizontal hit boxes and tile probes, so those
     * line up with playerY.
     */
    private void setShotOrigin(final int idx) {
        this.shotX[idx] = this.playerX;
        switch (this.direction) {
            case 0: {
                this.shotY[idx] = this.playerY - 16 + 4;
                return;
            }
            case 1: {
                this.shotY[idx] = this.playerY - 16 + 4;
                return;
            }
            case 2:
            case 3: {
                this.shotY[idx] = this.playerY - 18;
                break;
            }
        }
    }

    /**
     * Tests only the map bounds, through isOutOfBounds. An out-of-bounds shot is ended by clearing
     * its live flag (attackFlag for slot 0, counterFlag otherwise) and both special flags, and
     * true tells the caller to stop processing it.
     */
    private boolean checkShotCollision(final int idx) {
        if (isOutOfBounds(this.shotX[idx], this.shotY[idx])) {
            if (idx == 0) {
                this.attackFlag = false;
            }
            else {
                this.counterFlag = false;
            }
            this.stunOnHit = false;
            this.castingSpecial = false;
            return true;
        }
        return false;
    }

    /**
     * Returns monsters[idx] to state 0 with target (-1, -1), visible, with its timer cleared and
     * flagged as needing a reset.
     */
    private void resetMonster(final int idx) {
        this.monsters[idx].targetX = -1;
        this.monsters[idx].targetY = -1;
        this.monsters[idx].state = 0;
        this.monsters[idx].hidden = false;
        this.monsters[idx].timer = 0;
        this.monsters[idx].needsReset = true;
    }

    /**
     * Moves shot idx 32 pixels along the shared direction, builds a hit box around the new
     * position, probes two tiles on the path and passes the box to checkMonsterHits. Example for
     * direction 0: shotY 100 becomes 68, the box spans x - 8 to x + 8 and y 68 to 116, and tiles
     * at y 68 and 84 are probed, both shifted by the map offsets.
     */
    private void advanceShot(final int idx) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        byte hitA = 0;
        byte hitB = 0;
        switch (this.direction) {
            case 0: {
                this.shotY[idx] -= 32;
                // Leaving the map ends the shot before any hit box or tile probe is computed, and
                // the step counter is not advanced.
                if (this.checkShotCollision(idx)) {
                    return;
                }
                left = this.shotX[idx] - 8;
                right = this.shotX[idx] + 8;
                top = this.shotY[idx];
                bottom = this.shotY[idx] + 48;
                hitA = this.tileAt(this.shotX[idx] + this.offsetX, this.shotY[idx] + this.offsetY, 1, 1);
                hitB = this.tileAt(this.shotX[idx] + this.offsetX, this.shotY[idx] + 16 + this.offsetY, 1, 1);
                break;
            }
            case 1: {
                this.shotY[idx] += 32;
                if (this.checkShotCollision(idx)) {
                    return;
                }
                left = this.shotX[idx] - 8;
                right = this.shotX[idx] + 8;
                top = this.shotY[idx] - 32;
                bottom = this.shotY[idx];
                hitA = this.tileAt(this.shotX[idx] + this.offsetX, this.shotY[idx] + this.offsetY, 1, 1);
                hitB = this.tileAt(this.shotX[idx] + this.offsetX, this.shotY[idx] - 16 + this.offsetY, 1, 1);
                break;
            }
            case 2: {
                this.shotX[idx] -= 32;
                if (this.checkShotCollision(idx)) {
                    return;
                }
                left = this.shotX[idx];
                right = this.shotX[idx] + 32;
                top = this.shotY[idx] - 8 + 18;
                bottom = this.shotY[idx] + 8 + 18;
                hitA = this.tileAt(this.shotX[idx] + this.offsetX, this.shotY[idx] + 18 + this.offsetY, 1, 1);
                hitB = this.tileAt(this.shotX[idx] + 16 + this.offsetX, this.shotY[idx] + 18 + this.offsetY, 1, 1);
                break;
            }
            case 3: {
                this.shotX[idx] += 32;
                if (this.checkShotCollision(idx)) {
                    return;
                }
                left = this.shotX[idx] - 32;
                right = this.shotX[idx];
                top = this.shotY[idx] - 8 + 18;
                bottom = this.shotY[idx] + 8 + 18;
                hitA = this.tileAt(this.shotX[idx] + this.offsetX, this.shotY[idx] + 18 + this.offsetY, 1, 1);
                hitB = this.tileAt(this.shotX[idx] - 16 + this.offsetX, this.shotY[idx] + 18 + this.offsetY, 1, 1);
                break;
            }
        }
        final int slot = idx;
        final byte secondHit = hitB;
        final byte firstHit = hitA;
        final GameState self = this;
        // The shot stops when it reaches a blocking tile.
        if (firstHit == 1 || firstHit == 2 || secondHit == 1 || secondHit == 2) {
            if (slot == 0) {
                self.attackFlag = false;
                self.stunOnHit = false;
                self.castingSpecial = false;
            }
            else if (slot == 1) {
                self.counterFlag = false;
                self.stunOnHit = false;
                self.castingSpecial = false;
            }
        }
        // Monsters are still checked on the step that meets a blocking tile. The slot is passed
        // one-based, so shot 0 reports as 1.
        this.checkMonsterHits(left, right, top, bottom, idx + 1);
        final byte[] shotSteps = this.shotSteps;
        final int n5 = idx;
        ++shotSteps[n5];
        // A shot lives at most seven steps (224 pixels) even without hitting anything; the counter
        // is reset so the slot starts fresh next time.
        if (this.shotSteps[idx] == 7) {
            this.shotSteps[idx] = 0;
            if (idx == 0) {
                this.attackFlag = false;
                this.stunOnHit = false;
                this.castingSpecial = false;
            }
            if (idx == 1) {
                this.counterFlag = false;
                this.stunOnHit = false;
                this.castingSpecial = false;
            }
        }
    }

    /**
     * Resets the renderer's drawX and drawY, then nudges one of them by 5. Directions 0/4 and 1/5
     * move drawX by -5 and +5, and 2/6 and 3/7 move drawY by -5 and +5. Any other value leaves
     * both at 0.
     */
    public final void applyDirection(final int dir) {
        this.game.uiRenderer.drawX = 0;
        this.game.uiRenderer.drawY = 0;
        switch (dir) {
            case 0:
            case 4: {
                this.game.uiRenderer.drawX -= 5;
                return;
            }
            case 1:
            case 5: {
                this.game.uiRenderer.drawX += 5;
                return;
            }
            case 2:
            case 6: {
                this.game.uiRenderer.drawY -= 5;
                return;
            }
            case 3:
            case 7: {
                this.game.uiRenderer.drawY += 5;
                break;
            }
        }
    }

    /**
     * Damage for a spell or shot hit on monsters[idx]: base plus bonusDamage, minus the monster's
     * armor and level-adjusted defense. Unlike rollAttackDamage, the randomInt(3) roll is added
     * back here. Example: base 200, bonusDamage 10, armor 50, no reduction and a roll of 2 give
     * 210 - 48 = 162, capped at 999.
     */
    private int computeDamageTo(final int base, final int idx) {
        this.criticalHit = false;
        int reduce;
        if ((reduce = this.monsters[idx].level - this.level) <= 0 || idx == 27 || idx == 28 || idx == 29) {
            reduce = 0;
        }
        int damage = base + this.bonusDamage - (this.monsters[idx].armor + reduce - this.randomInt(3));
        if (this.monsters[idx].part == 28 && (this.items[this.activeCards[0] - 1].id == 7 || this.items[this.activeCards[0] - 1].id == 15 || this.items[this.activeCards[0] - 1].id == 23)) {
            damage += damage / 2;
        }
        if (damage > 999) {
            damage = 999;
        }
        // The stored pendingDamage is at least 1: a non-positive result, or a monster in state 7,
        // records 1, while the raw value is still returned.
        if (damage > 0 && this.monsters[idx].state != 7) {
            this.monsters[idx].pendingDamage = damage;
        }
        else {
            this.monsters[idx].pendingDamage = 1;
        }
        // timer 2 is set on every call, whatever the damage.
        this.monsters[idx].timer = 2;
        return damage;
    }

    /**
     * Applies an area spell to every monster whose position lies inside the inclusive rectangle.
     * targeted is cleared for all monsters first, so afterward it marks exactly the monsters
     * this pass hit.
     */
    private void damageMonstersInRect(final byte spell, final int left, final int right, final int top, final int bottom) {
        for (int idx = 0; idx < this.enemyCount; ++idx) {
            this.monsters[idx].targeted = false;
        }
        for (int idx = 0; idx < this.enemyCount; ++idx) {
            if (left <= this.monsters[idx].x && right >= this.monsters[idx].x && top <= this.monsters[idx].y && bottom >= this.monsters[idx].y) {
                this.monsters[idx].targeted = true;
                this.activeMonster = (byte)idx;
                byte kind = spell;
                final GameState self = this;
                int dmg = 0;
                // Base damage per spell uses integer math: spell 9 with skillPower 40 gives 40 * 25 / 10 =
                // 100, and spell 3 with attackPower 15 gives 22. Spells not listed get base 0,
                // which leaves only bonusDamage against the monster's reduction.
                switch (kind) {
                    case 2: {
                        dmg = self.attackPower << 1;
                        break;
                    }
                    case 3: {
                        dmg = self.attackPower * 15 / 10;
                        break;
                    }
                    case 8: {
                        dmg = self.skillPower * 18 / 10;
                        break;
                    }
                    case 9: {
                        dmg = self.skillPower * 25 / 10;
                        break;
                    }
                    case 11: {
                        dmg = self.skillPower;
                        break;
                    }
                    case 13: {
                        dmg = self.skillPower * 15 / 10;
                        break;
                    }
                    case 14: {
                        dmg = self.skillPower * 22 / 10;
                        break;
                    }
                }
                // After the loop, activeMonster is left at the last monster hit.
                this.computeDamageTo(dmg, this.activeMonster);
            }
        }
    }

    /**
     * Replaces the slot with a new Item for id and overwrites values 1 to 4, leaving values[0] as
     * the constructor sets it. setCard(slot, 0, 0, 0, 0, 0) is the empty-slot form used
     * throughout.
     */
    public final void setCard(final int slot, final int id, final int v1, final int v2, final int v3, final int v4) {
        final Item card = new Item(id);
        this.items[slot] = card;
        this.items[slot].values[1] = v1;
        this.items[slot].values[2] = v2;
        this.items[slot].values[3] = v3;
        this.items[slot].values[4] = v4;
    }

    /**
     * Takes a one-based slot. Returns true only while sideQuest is 0, sideQuestState is not 3 and
     * that entry is not collected. checkAchievement sets sideQuestState to 3 when it records a
     * collection, which makes this false for every slot.
     */
    private boolean canCollect(final int slot) {
        if (this.sideQuest == 0 && this.sideQuestState != 3 && this.collected[slot - 1] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Picks one of seven tiers by value band: up to 5, 6-13, 14-22, 23-28, 29-35, 36-48 and 49-59.
     * Example: 20 selects tiers[2]. Values above 59 return 0, and any value at or below 5,
     * negatives included, selects tiers[0].
     */
    private static int tierValue(final int value, final int[] tiers) {
        int result = 0;
        if (value <= 5) {
            result = tiers[0];
        }
        else if (value <= 13) {
            result = tiers[1];
        }
        else if (value <= 22) {
            result = tiers[2];
        }
        else if (value <= 28) {
            result = tiers[3];
        }
        else if (value <= 35) {
            result = tiers[4];
        }
        else if (value <= 48) {
            result = tiers[5];
        }
        else if (value <= 59) {
            result = tiers[6];
        }
        return result;
    }

    /**
     * Six-tier variant with random borders. Below 8 gives tiers[0]. Exactly 8 gives tiers[1] when
     * randomInt(10) is below 2, else tiers[0]. 9-19 gives tiers[1] and 20-23 tiers[2]. 24-28 gives
     * tiers[3] on a roll below 3, else tiers[2]. 29-35, 36-48 and 49-59 give tiers 3, 4 and 5, and
     * above 59 the result is 0.
     */
    private int tierValueWithRoll(final int value, final int[] tiers) {
        int result = 0;
        if (value < 8) {
            result = tiers[0];
        }
        else if (value == 8) {
            if (this.randomInt(10) < 2) {
                result = tiers[1];
            }
            else {
                result = tiers[0];
            }
        }
        else if (value <= 19) {
            result = tiers[1];
        }
        else if (value <= 23) {
            result = tiers[2];
        }
        else if (value <= 28) {
            if (this.randomInt(10) < 3) {
                result = tiers[3];
            }
            else {
                result = tiers[2];
            }
        }
        else if (value <= 35) {
            result = tiers[3];
        }
        else if (value <= 48) {
            result = tiers[4];
        }
        else if (value <= 59) {
            result = tiers[5];
        }
        return result;
    }

    /**
     * Replaces any message still showing and restarts messageTimer at 10.
     */
    private void showMessage(final String text) {
        this.messageText = null;
        this.messageText = text;
        this.messageTimer = 10;
    }

    /**
     * Counts ids toward the current stage's goals in stageProgress and starts bonusTimer at 10 on the
     * increment that completes a goal. Each guard caps its counter, so matches after a goal change
     * nothing; stages 5 and 20 accept a single match.
     */
    private void checkAchievement(final int id) {
        switch (this.stage) {
            case 1: {
                if (id == 130 && this.stageProgress[0] < 5) {
                    ++this.stageProgress[0];
                    if (this.stageProgress[0] == 5) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 3: {
                if (id == 150 && this.stageProgress[0] < 10) {
                    ++this.stageProgress[0];
                    if (this.stageProgress[0] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 5: {
                if (id == 158 && this.stageProgress[0] <= 0) {
                    ++this.stageProgress[0];
                    if (this.stageProgress[0] == 1) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 6: {
                if (id == 161 && this.stageProgress[0] < 5) {
                    ++this.stageProgress[0];
                    // Stage 6 also needs stageProgress[1] at 25, a value this method never changes.
                    if (this.stageProgress[0] == 5 && this.stageProgress[1] == 25) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 9: {
                if (id == 156 && this.stageProgress[0] < 10) {
                    ++this.stageProgress[0];
                    // Stage 9 has two goals of ten each; whichever increment completes the pair
                    // starts bonusTimer, so the order of the two ids does not matter.
                    if (this.stageProgress[0] == 10 && this.stageProgress[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                if (id == 157 && this.stageProgress[1] < 10) {
                    ++this.stageProgress[1];
                    if (this.stageProgress[0] == 10 && this.stageProgress[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 10: {
                if (id == 162 && this.stageProgress[0] < 10) {
                    ++this.stageProgress[0];
                    if (this.stageProgress[0] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 12: {
                if (id == 132 && this.stageProgress[0] < 15) {
                    ++this.stageProgress[0];
                    if (this.stageProgress[0] == 15 && this.stageProgress[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                if (id == 133 && this.stageProgress[1] < 10) {
                    ++this.stageProgress[1];
                    if (this.stageProgress[0] == 15 && this.stageProgress[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 20: {
                if (id == 152 && this.stageProgress[0] <= 0) {
                    ++this.stageProgress[0];
                    if (this.stageProgress[0] == 1) {
                        this.bonusTimer = 10;
                    }
                    break;
                }
                break;
            }
        }
        // With sideQuest 1 to 4, the id at that one-based position adds a charge and starts
        // comboTimer at 10. sideQuest 0 skips the table.
        final int[] ids = { 155, 154, 166, 153 };
        if (this.sideQuest > 0 && id == ids[this.sideQuest - 1]) {
            ++this.charges[0];
            this.comboTimer = 10;
        }
        // These ids mark collected entries 0, 1 and 3, set sideQuestState to 3 and set dirty. The tip
        // shows only while achievements[4] is 0.
        if (id == 159 || id == 160 || id == 151) {
            if (id == 159) {
                this.collected[0] = 1;
            }
            if (id == 160) {
                this.collected[1] = 1;
            }
            if (id == 151) {
                this.collected[3] = 1;
            }
            this.sideQuestState = 3;
            this.dirty = 1;
            if (this.achievements[4] == 0) {
                this.unlockAchievement(4, 17);
            }
        }
    }

    /**
     * Type 7 cards restore health, mana or both by values[0], or clear statusEffect (id
     * 106). With bonusFlags[4] equal to 1 a restore gains a fifth, so values[0] of 50 adds 60.
     * Type 8 cards either switch to state 6 (id 110) or start buff 1 to 5 (ids 111 to 115). Both
     * types then spend one use through tickCard, but only type 7 calls reloadItemIcons; other types
     * do nothing.
     */
    public final void useCard(final int slot) {
        if (this.items[slot].type == 7) {
            this.actionTimer = 20;
            this.stopSound();
            this.playTimedSound(false, 4);
            switch (this.items[slot].id) {
                case 100:
                case 102:
                case 104: {
                    this.health += this.items[slot].values[0];
                    if (this.bonusFlags[4] == 1) {
                        this.health += this.items[slot].values[0] * 20 / 100;
                    }
                    break;
                }
                case 101:
                case 103:
                case 105: {
                    this.mana += this.items[slot].values[0];
                    if (this.bonusFlags[4] == 1) {
                        this.mana += this.items[slot].values[0] * 20 / 100;
                    }
                    break;
                }
                case 106: {
                    this.statusEffect = 0;
                    break;
                }
                case 107:
                case 108:
                case 109: {
                    this.health += this.items[slot].values[0];
                    if (this.bonusFlags[4] == 1) {
                        this.health += this.items[slot].values[0] * 20 / 100;
                    }
                    this.mana += this.items[slot].values[0];
                    if (this.bonusFlags[4] == 1) {
                        this.mana += this.items[slot].values[0] * 20 / 100;
                        break;
                    }
                    break;
                }
            }
            this.tickCard(slot);
            this.reloadItemIcons();
            return;
        }
        if (this.items[slot].type == 8) {
            if (this.items[slot].id != 110) {
                this.actionTimer = 20;
                this.stopSound();
                this.playTimedSound(false, 3);
            }
            switch (this.items[slot].id) {
                case 110: {
                    // Id 110 plays no sound: it unloads the renderer's assets, sets stateId and
                    // inputState to 6, clears actionFrame and sets nextScene to 3.
                    this.game.gameLogic.actionTimer = 20;
                    this.game.uiRenderer.releaseMenuImages();
                    this.game.uiRenderer.reloadTeleport();
                    this.game.stateId = 6;
                    this.inputState = 6;
                    this.actionFrame = -1;
                    this.nextScene = 3;
                    break;
                }
                case 111:
                case 112:
                case 113:
                case 114:
                case 115: {
                    // bonusType is id - 110, so id 113 gives 3. The buff counters are zeroed
                    // before recalcStats runs.
                    this.bonusType = (byte)(this.items[slot].id - 110);
                    this.buffCounter = 0;
                    this.buffStep = 0;
                    this.recalcStats();
                    final UiRenderer renderer = this.game.uiRenderer;
                    final byte bonus = this.bonusType;
                    final UiRenderer ui = renderer;
                    // Effect image slots 4 to 8 are released before the new buff's series loads.
                    for (int idx = 4; idx < 9; ++idx) {
                        ui.effectImages[idx] = null;
                    }
                    UiRenderer.loadImageSeries(ui.effectImages, bonus + 3, bonus + 4, "buff_", bonus);
                    break;
                }
            }
            this.tickCard(slot);
        }
    }

    /**
     * Spends one use from values[1]. When the count reaches exactly 0, the slot is emptied, any of
     * the first three slotCards naming it become -1, and removeCard closes the gap. The references
     * are cleared first because removeCard never renumbers a reference to the removed slot itself;
     * left in place, it would end up naming the card that shifts in.
     */
    public final void tickCard(final int slot) {
        final Item[] items = this.items;
        final int n = slot;
        --items[n].values[1];
        if (this.items[slot].values[1] == 0) {
            this.setCard(slot, 0, 0, 0, 0, 0);
            for (int idx = 0; idx < 3; ++idx) {
                if (this.slotCards[idx] == slot) {
                    this.slotCards[idx] = -1;
                }
            }
            this.removeCard(slot);
        }
    }

    // Shifts the following cards down by one slot and clears the last slot.
    public final void removeCard(final int slot) {
        // As the card at idx + 1 moves down to idx, each reference to it is decremented, so
        // slotCards keep naming the same cards: removing slot 2 turns a reference of 5 into 4.
        // itemImages shifts in parallel when loaded, and slot 27 ends as an empty card with no
        // image.
        for (int idx = slot; idx < 27; ++idx) {
            for (int slotIdx = 0; slotIdx < 3; ++slotIdx) {
                if (this.slotCards[slotIdx] == idx + 1) {
                    --this.slotCards[slotIdx];
                }
            }
            this.items[idx] = this.items[idx + 1];
            if (this.game.uiRenderer.itemImages != null) {
                this.game.uiRenderer.itemImages[idx] = this.game.uiRenderer.itemImages[idx + 1];
            }
        }
        this.setCard(27, 0, 0, 0, 0, 0);
        if (this.game.uiRenderer.itemImages != null) {
            this.game.uiRenderer.itemImages[27] = null;
        }
        this.updateEquipSlots();
    }

    /**
     * Looks only at the first slot holding id, which is active when its remaining uses reach
     * tradeCount. Later duplicates are never consulted, and an absent id gives false.
     */
    public final boolean isCardActive(final int id) {
        for (int idx = 0; idx < 28; ++idx) {
            if (this.items[idx].id == id) {
                if (this.items[idx].values[1] >= this.tradeCount) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Subtracts amount from values[1] of every slot holding id. A slot is emptied and removed only
     * when its count lands exactly on 0, so an amount larger than the remaining uses leaves a
     * negative count in place.
     */
    public final void removeItem(final int id, final int amount) {
        for (int slotIdx = 0; slotIdx < 28; ++slotIdx) {
            if (this.items[slotIdx].id == id) {
                final Item[] items = this.items;
                final int n = slotIdx;
                items[n].values[1] -= amount;
                if (this.items[slotIdx].values[1] == 0) {
                    this.setCard(slotIdx, 0, 0, 0, 0, 0);
                    // As in tickCard, quick keys naming the slot are cleared; the card that
                    // shifts into the slot is checked next.
                    for (int idx = 0; idx < 3; ++idx) {
                        if (this.slotCards[idx] == slotIdx) {
                            this.slotCards[idx] = -1;
                        }
                    }
                    this.removeCard(slotIdx);
                    --slotIdx;
                }
            }
        }
    }

    /**
     * Ids above 99 stack onto an existing slot with the same a, capped at 99. Ids of 99 or less
     * never stack, so they fall through to i == 27 and take the first empty slot. When no slot is
     * empty, nothing is added.
     */
    public final void addItem( int itemId, int count, int accentColor ) {
        for( int i = 0; i < 28; i++ ) {
            // The stack check has to run on all 28 slots before the empty-slot search at i == 27;
            // searching earlier could place a duplicate ahead of an existing stack.
            if( itemId > 99 && items[ i ].id == itemId ) {
                // 99 초과 아이템은 같은 아이템끼리 갯수 쌓기 (최대 99).
                items[ i ].values[ 1 ] += count;
                if( items[ i ].values[ 1 ] > 99 ) items[ i ].values[ 1 ] = 99;
                return;
            } else if( i == 27 ) {
                // 쌓을 아이템이 없으면 빈 칸을 찾음.
                for( int k = 0; k < 28; k++ ) {
                    if( items[ k ].id == 0 ) {
                        setCard( k, itemId, count,accentColor, 0, 0 );
                        break;
                    }
                }
            }
        }
    }
    /**
     * Undoes tierValue for one slot. An type of 0 reverts the type 0 bonus, 1 to 4 reverts the type
     * 1 bonus, and any other value changes nothing.
     */
    public final void unequip( int i ) {
        if( items[ i ].type == 0 ) {
            revertTierValue( 0, items[ i ].values );
        } else if( items[ i ].type > 0 && items[ i ].type < 5 ) {
            revertTierValue( 1, items[ i ].values );
        }
    }

    /**
     * Type 0 adds stats[2] to five stats and a mode-scaled amount to healthMax and manaMax. Type 1 adds
     * stats[3] to healthMax and stats[4] to manaMax. mode must be 0, 1 or 2, or the rates row lookup throws.
     */
    public final void addStat( int equipType, int stats[] ) {
        if( equipType == 0 ) {
            // 기본 능력치를 stats[2]만큼 증가
            strength += stats[ 2 ];
            agility += stats[ 2 ];
            intelligence += stats[ 2 ];
            vitality += stats[ 2 ];
            wisdom += stats[ 2 ];
            // mode별 healthMax/manaMax 배율
            int rates[][] = {{5, 3}, {4, 4}, {4, 5}};
            // Example: mode 0 with stats[2] = 3 adds 15 to healthMax and 9 to manaMax.
            healthMax += stats[ 2 ] * rates[ mode ][ 0 ];
            manaMax += stats[ 2 ] * rates[ mode ][ 1 ];
        } else if( equipType == 1 ) {
            healthMax += stats[ 3 ];
            manaMax += stats[ 4 ];
        }
    }

    /**
     * Mirrors tierValue line for line. It only cancels exactly when mode is the same as when the
     * bonus was added, because the healthMax and manaMax amounts depend on mode.
     */
    private void revertTierValue( int equipType, int stats[] ) {
        if( equipType == 0 ) {
            // 기본 능력치를 stats[2]만큼 감소
            strength -= stats[ 2 ];
            agility -= stats[ 2 ];
            intelligence -= stats[ 2 ];
            vitality -= stats[ 2 ];
            wisdom -= stats[ 2 ];
            // mode별 healthMax/manaMax 배율
            int rates[][] = {{5, 3}, {4, 4}, {4, 5}};
            healthMax -= stats[ 2 ] * rates[ mode ][ 0 ];
            manaMax -= stats[ 2 ] * rates[ mode ][ 1 ];
        } else if( equipType == 1 ) {
            healthMax -= stats[ 3 ];
            manaMax -= stats[ 4 ];
        }
    }

    /**
     * The caps run first, so health and mana are then held to at most the capped healthMax and
     * manaMax, never above 999.
     */
    public final void clampStats() {
        if( healthMax > 999 ) healthMax = 999;
        if( manaMax > 999 ) manaMax = 999;
        // Example: healthMax 1200 becomes 999, so a health of 1100 drops to 999.
        if( healthMax < health ) health = healthMax;
        if( manaMax < mana ) mana = manaMax;
    }

    /**
     * i is an item id. Ids 0x9f and 0xa0 clear collected[0] or collected[1]; the four ids in the
     * second test clear charges[0]. Both paths zero sideQuestState and dirty before the stage table
     * runs.
     */
    public final void onItemRemoved(int i) {
        if( i==0x9f||i==0xa0 ){
        	if(i==0x9f) {
            collected[0]= 0;
        } else if(i==0xa0) {
            collected[1]= 0;
        }
        sideQuestState = 0;
        dirty=0;
        } else if( i==0x9b||i==0x9a||i==0xa6||i==0x99 ){
        	charges[0]= 0;
            sideQuestState = 0;
            dirty=0;
        }
        // Each stage watches one or two ids. A match clears that progress counter only while
        // bossMode is 0 or 1. In stage 0x0d, id 0xa7 instead moves to stage 0x0c with bossMode 3.
        switch( this.stage ) {
            case 0x01:
            	resetCounter(0x82,i,0);
                break;
            case 0x03:
            	resetCounter(0x96,i,0);
                break;
            case 0x05:
            	resetCounter(0x9e,i,0);
                break;
            case 0x06:
            	resetCounter(0xa1,i,0);
                break;
            case 0x09:
            	resetCounter(0x9c,i,0);
            	resetCounter(0x9d,i,1);
                break;
            case 0x0a:
            	resetCounter(0xa2,i,0);
                break;
            case 0x0c:
            	resetCounter(0x84,i,0);
            	resetCounter(0x85,i,1);
                break;
            case 0x0d:
                if( i== 0xa7 ) {
                        this.stage= 0xc;
                        this.bossMode= 0x3;
                }
                break;
            case 0x0f:
            	resetCounter(0xa8,i,0);
                break;
            case 0x14:
            	resetCounter(0x98,i,0);
                break;
        }
        // Must come last so menuChoice reflects the counters and flags changed above.
        updateMenuChoice();
    }

    /**
     * Same stage table as onItemRemoved, but the id comes from items[itemIndex].a and a match sets
     * the counter to i rather than clearing it.
     */
    public final void applyChoice( int itemIndex,int i ) {
        switch( this.stage ) {
            case 0x01:
            	setCounterIfReady(0x82,itemIndex,i, 0 );
                break;
            case 0x03:
            	setCounterIfReady(0x96,itemIndex,i, 0 );
                break;
            case 0x05:
            	setCounterIfReady(0x9e,itemIndex,i, 0 );
                break;
            case 0x06:
            	setCounterIfReady(0xa1,itemIndex,i, 0 );
                break;
            case 0x09:
            	setCounterIfReady(0x9c,itemIndex,i, 0 );
            	setCounterIfReady(0x9d,itemIndex,i, 1 );
                break;
            case 0x0a:
            	setCounterIfReady(0xa2,itemIndex,i, 0 );
                break;
            case 0x0c:
            	setCounterIfReady(0x84,itemIndex,i, 0 );
            	setCounterIfReady(0x85,itemIndex,i, 1 );
                break;
            case 0x0d:
                if( items[itemIndex].id == 0xa7 ) {
                        this.stage= 0xc;
                        this.bossMode= 0x3;
                }
                break;
            case 0x0f:
            	setCounterIfReady(0xa8,itemIndex,i, 0 );
                break;
            case 0x14:
            	setCounterIfReady(0x98, itemIndex, i, 0 );
                break;
        }
        updateMenuChoice();
    }

    /**
     * Per-stage limits indexed by stage - 1, with one column per progress counter.
     */
    private void setCounterIfReady( 
        int equipmentId,int itemIndex, int amount, int counterIndex ) {
        int bossEnabled[][] = {{0x5,0x0,0x0},
                {0x14,0x5,0x0},{0xa,0x0,0x0},{0x14,0xf,0x0},{0x1,0x0,0x0},
                {0x5,0x19,0x0},{0x1e,0x1e,0x0},{0x23,0x23,0x0},{0xa,0xa,0x0},{0xa,0x0,0x0},
                {0x1,0x0,0x0},{0xf,0xa,0x0},{0x1,0x0,0x0},{0x1,0x0,0x0},{0x1,0x0,0x0},{0x28,0x14,0x0},
                {0x28,0x0,0x0},{0x1e,0x1e,0x0},{0x1e,0x1e,0x1e},{0x1,0x0,0x0},{0x1,0x0,0x0}};
        // The limit is always compared against stageProgress[0], even when counterIndex is 1. Example:
        // in stage 3, row {0xa,0,0} lets item 0x96 set stageProgress[0] only while stageProgress[0] is 10
        // or less.
        if( items[ itemIndex ].id == equipmentId &&
            stageProgress[ 0 ] <= bossEnabled[ this.stage - 0x01 ][ counterIndex ] &&
            (this.bossMode == 0 || this.bossMode == 0x1 ) ) {
                    // Writing the counter also drops bossMode from 1 back to 0; the next
                    // updateBossMode recounts it.
                    stageProgress[ counterIndex ] = amount;
                        this.bossMode= 0;
        }
    }

    /**
     * i is the watched id, j is the acted id and k is the counter to clear. Nothing happens once
     * bossMode has reached 2 or 3.
     */
    private void resetCounter( int i, int j, int k ) {
        if( j == i && (this.bossMode == 0|| this.bossMode == 0x1) ) {
                    stageProgress[ k ] = 0;
                        this.bossMode= 0;
        }
    }

    /**
     * lines come from section menuPages[0] and messages from section menuPages[0] + 20, both
     * wrapped at width 240.
     */
    public final void loadHelpPage() {
        lines = wrapLines( currentText, menuPages[ 0 ], 240 );

        messages = wrapLines( currentText, menuPages[ 0 ]+20, 240 );

        if( menuPages[ 0 ] == 0 ) { // 특수기호 치환.
            // The last element of messages is skipped here and in the page count below.
            for( int i = 0; i < messages.length - 1; i++ ) {
                messages[ i ]= messages[ i ].replace('}', '/');
                messages[ i ]= messages[ i ].replace('{', '*');

                messages[ i ]= messages[ i ].replace('>', '#');

            }
        }
        cursors[ 0 ] = 0;
        counters[ 0 ] = 0;

        gridMode = 0;
        // Counts how many rows of fontHeight + 2 fit below 80. Example: fontHeight 14 gives steps
        // 16, 32, 48, 64, so gridMode = 4. fontHeight must be under 78, or this stays 0 and
        // the next division fails.
        for( int count = 0; (count += fontHeight + 2) < 80; )  gridMode++;
        // Ceiling division. Example: 9 messages leave 8 counted lines; 8 / 4 = 2 with no
        // remainder, so 2 pages.
        counters[ 0 ]= (messages.length - 1) / gridMode;
        if( (messages.length - 1) % gridMode > 0 ) counters[ 0 ]++;
    }

    /**
     * Also zeroes gridMode, which loadHelpPage and prepareTrade use for different counts.
     */
    public final void clearSelection() {
        gridX = 0;
        gridY = 0;
        gridW = 0;
        gridH = 0;
        padX = 0;
        padY = 0;
        gridMode = 0;
    }

    /**
     * Wraps the description text of arr[i] at width 92 into lines.
     */
    public final void loadItemDescription( int i, Item[] arr ) {
        lines = game.scenePlayer.wrapText( arr[ i ].description, 92 );
    }
    /**
     * Takes five keyed slices whose key block depends on mode: #05 to #09 for mode 0, #10 to #14
     * for mode 1, #15 to #19 otherwise.
     */
    public final void loadModeLines() {
        lines= null;
        lines = new String[5];

        for( int i = 0; i < 5; i++ ) {
            if(mode==0) {
                lines[ i ]= ScenePlayer.sliceBetween(currentText,"#0"+(i+5));} else if(mode==1) {
                    lines[ i ]= ScenePlayer.sliceBetween(currentText,"#"+(i+10));} else {
                        lines[ i ]= ScenePlayer.sliceBetween(currentText,"#"+(i+15));}
            // Drops the slice's last character; an empty slice makes substring throw.
            lines[ i ] = lines[ i ].substring( 0, lines[ i ].length() - 1);
        }
    }

    /**
     * Reads one title per sideQuest because every subQuestNum entry is 1. sideQuest must be 1 to
     * 4.
     */
    public final void loadSubQuestTitles() {
    String s = loadText("subQuestShow");
                    // Four keys per level. Example: sideQuest 3 gives subState 8 and key #08;
                    // sideQuest 4 gives 12 and key #12, without the zero pad.
                    int subState = (sideQuest<<2) - 0x04;
                    int subQuestNum[] = {1,1,1,1};

                    for( int d = 0; d < subQuestNum[ sideQuest- 0x01 ]; d++ ) {
                        if(subState<10) {
                            subQuestTitles[ d ]= ScenePlayer.sliceBetween(s,"#0"+(subState+d));
                        } else {
                            subQuestTitles[ d ]= ScenePlayer.sliceBetween(s,"#"+(subState+d));
                        }

                        // Three trailing characters are cut, not one as in the other loaders.
                        subQuestTitles[ d ]
                        			= subQuestTitles[ d ].substring( 0,
                        					subQuestTitles[ d ].length() - 3);
                    }
    }

    /**
     * Resets the reward selection and the grid cursor that buyShopItem reads.
     */
    public final void resetShopCursor() {
        shopGridW = 0x0;
        shopGridH = 0x0;
        shopPadX = 0x0;
        shopPadY = 0x0;
        shopGridX= 0;
        shopGridY = 0;
    }

    /**
     * Each call stores a new Item built from d; i must be below 21.
     */
    public final void setShopItem( int i, int d ) {
    	Item item = new Item( d );
    	shopItems[ i ] = item;
    }

    /**
     * Reuses gridMode as the room left under the 99 stack cap for shop item i. Example:
     * holding 40 of it leaves 59. Nothing held leaves 99.
     */
    public final void prepareTrade( int i ) {
        gridMode = 99;
        for( int s = 0; s < 28; s++ ) {
            // Stops at the first match, since addItem keeps one slot per stackable id.
            if( shopItems[ i ].id == items[ s ].id ) {
                gridMode -= items[ s ].values[ 1 ];
                break;
            }
        }
        tradeCount = 0x1;
    }

    /**
     * Returns false with resultCode 4 when money cannot pay, or with resultCode 5 when no slot is
     * free. Payment is taken only after a slot or stack is found.
     */
    public final boolean buyShopItem() {
        // Three-column grid. Example: column 2, row 1 is index 5.
        int shopIndex = this.shopGridX + this.shopGridY * 3;
        int slotIndex = 0;
        // Total cost is the unit price times tradeCount.
        if( this.money < shopItems[ shopIndex ].price * this.tradeCount ) {
            this.resultCode= 0x4;
            return false;
        }
        // Items with type of 7 or more stack. A held one gets the count added here, without the 99
        // clamp addItem uses, and resultCode is left untouched.
        if( shopItems[ shopIndex ].type >= 0x7 ) {
            for( int i = 0; i < 28; i++ ) {
                if( shopItems[ shopIndex ].id == items[ i ].id ) {
                    items[ i ].values[ 1 ] += this.tradeCount;
                    this.money -= shopItems[ shopIndex ].price * this.tradeCount;
                    return true;
                }
            }
        }
        // find a free slot
        for( int i = 0; i < 28; i++ ) {
            // Takes the first empty slot. Slot 27 is checked as empty before the i == 27 test, so
            // a free last slot still counts.
            if( items[ i ].id == 0 ) {
                slotIndex = i;
                break;
            }
            if( i == 27 ) {
                this.resultCode= 0x5;
                return false;
            }
        }
        // Only stackable purchases keep tradeCount in the new slot; other items get a count of
        // 0.
        this.money -= shopItems[ shopIndex ].price * this.tradeCount;
        if( shopItems[ shopIndex ].type >= 0x7 )
            setCard( slotIndex, shopItems[ shopIndex ].id, tradeCount, 0, 0, 0 );else
                setCard( slotIndex, shopItems[ shopIndex ].id, 0, 0, 0, 0 );
        // The slot image is keyed by the item id. A failed load is ignored and leaves the old
        // image in place.
        try {
            game.uiRenderer.itemImages[ slotIndex ] = Image.createImage( "/image/item_" + Integer.toString(items[ slotIndex ].id) + ".png" );
        } catch( IOException e ) {}
        this.resultCode= 0;
        return true;
    }

    /**
     * Clears the move state, stores dirt as the new dirty value, shows panel 1 and switches the
     * screen to state 17.
     */
    public final void startAction( int dirt ) {
        stopSound();
        this.inputState= 0;
        this.currentMove= -1;
        this.moveFrame= -1;
        this.dirty = (byte) dirt;
        game.uiRenderer.releaseJobImages(1);
        game.setState( (byte) 17 );
    }
    /**
     * Marks achievement c, then ends the action with d as the dirty value.
     */
    public final void unlockAchievement( int c, int d ) {
        achievements[ c ] = 0x01;
        // Derives selected from the gameLogic mode plus 15. Example: mode 2 gives 17.
        selected = (byte) (game.gameLogic.mode+0xf);
        startAction( d );
    }

    /**
     * Clears quest progress and paging. messageCount must be cleared here because loadMessageText
     * only adds to it.
     */
    public final void clearDialog() {
        pageShown = false;
        interactionDone =false;
        dirLocked = 0x01;
        pageIndex=0;
        messageCount = 0;
        textOffset = 0;
        dialogIndex = 0;
    }

    /**
     * dirty 0 picks a per-mode quest file and dirty 1 a shared one; the other ranges map to fixed
     * game text files. dirty 2 matches no branch and leaves currentText unchanged.
     */
    private void loadMessageText( byte stepNum,byte questType,byte questId ) {
            if(dirty==0) {
        currentText = loadText( "J"+mode+"_N" + stepNum + "_Q" + questType );} else if(dirty==1) {
            currentText = loadText( "S_N" + stepNum + "_Q" + questType );}
        else if((dirty>=3&&dirty<=6)
       	 ||dirty==0xb||dirty==0xc) {
        currentText =   loadText("gameTxt_5");
    } else if(dirty==7||dirty==8) {
        currentText =   loadText("gameTxt_6");
    } else if(dirty==9||dirty==0xa) {
        currentText =   loadText("gameTxt_7");
    } else if(dirty>=0xd&&dirty<=20) {
        currentText =   loadText("gameTxt_9"); }
        String s;
        // Keys are # followed by two digits, zero-padded below 10, so they always span three
        // characters.
        if( questId < 10 ) s= "#0" + questId;else s= "#"+questId;
        int seventh = 0;
        // Finds where the key starts; the key must be in the text for this three-character window
        // to stay in range.
        for( int t = 0; t < currentText.length(); t++ ) {
            if( currentText.substring( t, t+3).equals(s )) {
                seventh = t;
                break;
            }
        }

        // '#' 개수를 세고 '$', '%' 표시를 기록하며 '*'에서 멈춤
        for( int t = seventh; t < currentText.length(); t++ ) {
            // From the key onward, counts # marks and records $ and % until the first *. With
            // dirty 0 the plain flags are set, otherwise the Alt pair.
            if( currentText.charAt( t ) == '#' ) messageCount++;else
                if( currentText.charAt( t ) == '$' ) {
            if(dirty==0) {
               questComplete= true;} else {
            	   sideQuestComplete=true;
               };
            } else
                if( currentText.charAt( t ) == '%' ) {
            		if(dirty==0) {
                    chapterStart= true;} else {
                    	sideQuestAccepted=true;
                   };
                } else
                    if( currentText.charAt( t ) == '*' ) break;
        }
    }

    /**
     * Wraps the keyed slice to the width of panel image 0 minus 40.
     */
    public final void loadPage( byte i ) {
        if( i < 10 ) {
            lines
            = game.scenePlayer.wrapText( ScenePlayer.sliceBetween(currentText,"#0"+i),
                            game.uiRenderer.frameImages[ 0 ].getWidth()
                            - 0x28 );
        } else {
            lines
            = game.scenePlayer.wrapText( ScenePlayer.sliceBetween(currentText,"#"+i),
                            game.uiRenderer.frameImages[ 0 ].getWidth()
                            - 0x28 );
        }
    }

    /**
     * Reads the fixed keys #04, #06, #08, #10 and #26 and drops one trailing character from each.
     */
    private void loadStatLines() {
        lines = new String[5];
        int[] itemCodes = {4,6,8,10,0x1a};
        for( int i = 0; i < 5; i++ ) {
            if( itemCodes[ i ] < 10 ) {
            lines[ i ]= ScenePlayer.sliceBetween(currentText,"#0"+itemCodes[ i ]);} else {
                    lines[ i ]= ScenePlayer.sliceBetween(currentText,"#"+itemCodes[ i ]);
            }
            System.out.println(lines[i].length());
            lines[ i ] = lines[ i ].substring( 0, lines[ i ].length() - 1);
        }
    }

    /**
     * An index of 0 leaves the title and lines unchanged.
     */
    public final void setChapter( int questIndex ) {
        if( questIndex == 0 ) return;
        String s = loadText("quest");
        String n;
        if( questIndex < 10 ) {
           n= ScenePlayer.sliceBetween(s,"#0"+questIndex);} else {
                n= ScenePlayer.sliceBetween(s,"#"+questIndex);}
        questTitles[ 0 ] = n.substring( 0, n.length() - 0x01 );

        // The description key is the index plus 30 and is never padded, since the sum is always at
        // least 31. Example: quest 4 uses #04 for its title and #34 for its description, wrapped
        // at 97.
        n= ScenePlayer.sliceBetween(s,"#"+(questIndex + 0x1e));
        lines = game.scenePlayer.wrapText( n, 0x61 );// 퀘스트 설명
    }

    /**
     * Same layout as setChapter, but it fills questTitles[1] and messages.
     */
    public final void setSideQuest( int questIndex) {
        if( questIndex == 0 ) return;
        String s = loadText("subquest");
        String n;
        if( questIndex < 10 ) {
            n = ScenePlayer.sliceBetween(s,"#0"+questIndex);} else {
              n = ScenePlayer.sliceBetween(s,"#"+questIndex);}
        questTitles[ 0x01 ]= n.substring( 0, n.length() - 0x01);

              n = ScenePlayer.sliceBetween(s,"#"+(questIndex + 0x1e));

            messages = game.scenePlayer.wrapText( n, 0x61 );
    }
    /**
     * Starts from -1, and a labeled break leaves as soon as a case picks a value. If no case
     * matches, the result stays -1.
     */
    public final void updateMenuChoice() {
        menuChoice= -1;
    Loop: 
        {	updateBossMode();
            updateSideQuestState();
            // With dirty 0 the value depends on stage and bossMode. Example: stage 3 with bossMode
            // 1 gives 4, and with bossMode 3 it gives 0.
            if( this.dirty == 0) {
                switch( this.stage ) {
                case 0:
                 if( this.achievements[1] == 1 ) {
                    menuChoice= 0x0;
                    break Loop;
                 }
                break;
                case 0x01:
                case 0x02:
                case 0x04:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0a:
                case 0x10:
                case 0x11:
                case 0x12:
                case 0x14:
                if( this.bossMode == 0x1 ||bossMode== 0x3) {
                menuChoice= 0x0;
                break Loop;
                }
                break;
                case 0x03:
                case 0x06:
                case 0x0f:
                if( this.bossMode == 0x1) {
                menuChoice= 0x4;
                break Loop;
                } else if( this.bossMode == 0x3) {
                menuChoice= 0x0;
                break Loop;
                }
                break;
                case 0x05:
                case 0x0e:
                if( this.bossMode == 0x1 ||bossMode== 0x3) {
                menuChoice= 0x4;
                break Loop;
                }
                break;
                case 0x0b:
                if( this.bossMode == 0x01 ) {
                menuChoice= 0x0;
                break Loop;
                } else
                    if( this.bossMode == 0x03 ) {
                menuChoice= 0x04;
                break Loop;
                }
                break;
                case 0x0c:
                if( this.bossMode == 0x01 ) {
                menuChoice= 0x04;
                break Loop;
                } else
                    if( this.bossMode == 0x03 ) {
                menuChoice= 0x02;
                break Loop;
                }
                break;
                case 0x0d:
                if( this.bossMode == 0x01 ) {
                menuChoice= 0x02;
                break Loop;
                } else
                    if( this.bossMode == 0x03 ) {
                menuChoice= 0x04;
                break Loop;
                }
                break;
                case 0x13:
                if( this.bossMode == 0x01 ) {
                menuChoice= 0x02;
                break Loop;
                } else
                    if( this.bossMode == 0x03 ) {
                menuChoice= 0x0;
                break Loop;
                }
                break;
                }
            }

            else if(this.dirty==1) {
            	// choice is 1 plus the first set collected index, but only when sideQuestState is 3.
            	// updateSideQuestState resets 3 to 0 whenever sideQuest is above 0, so this only fires at
            	// sideQuest 0.
            	choice=0;
            	for(int i=0;i<5;i++) {
                if(collected[i]==1&&this.sideQuestState == 0x3) {
                	choice= (byte) (i+1);
                	break;
                }
                }
                if(choice == 1||choice == 3) {
                	menuChoice= 0x3;
            } else if(choice==2||choice == 4) {
                	menuChoice= 0x0;
                }
            // With sideQuestState 1, sideQuest overrides any value picked from choice above.
            switch(this.sideQuest) {
            case 0x01:
            case 0x3:
            	 {
                if(this.sideQuestState == 1) {
            	menuChoice= 0x3;
                }
                }
                break;
            case 0x02:
           	 {
                   if(this.sideQuestState == 1) {
               	menuChoice= 0x0;
                   }
                   }
                break;
            case 0x04:
          	 {
            	if(this.sideQuestState == 1) {
            	menuChoice= 0x1;
          	 }
                   }
                break;
            }
            
            }
        }
    }
    /**
     * Stage 0 always resets to 0. In states 0 and 1 it recounts progress; in states 2 and 3 it
     * reruns the level check.
     */
    public final void updateBossMode() {
    	int bossTrigger[][] = {{0x5,0x0,0x0},
    			         	{0x14,0x5,0x0},
                         	{0xa,0x0,0x0},
                         	{0x14,0xf,0x0},
                         	{0x1,0x0,0x0},
                         	{0x5,0x19,0x0},
                         	{0x1e,0x1e,0x0},
                              {0x23,0x23,0x0},
                         	{0xa,0xa,0x0},
                         	{0xa,0x0,0x0},
                         	{0x1,0x0,0x0},
                                 {0xf,0xa,0x0},
                         	{0x1,0x0,0x0},
                         	{0x1,0x0,0x0},
                                     {0x1,0x0,0x0},

                                     {0x1e,0x1e,0x0},
                                     {0x28,0x0,0x0},
                                     {0x1e,0x1e,0x0},
                                     {0x1e,0x1e,0x1e},
                                     {0x1,0x0,0x0},

                                     {0x1,0x0,0x0}
                                 };
    	// Has 20 entries, so the level check runs for stages 1 to 20. An entry of 0 always gives
    	// 3.
    	final int bossHP[] = {0x5,0x8,0xd,0x11,0x14,0x16,
                             	0x19,0x1a,0x1c,0x1e,0x0,
                             	0x0,0x0,0x0,0x21,
                             	0x24,0x26,0x29,
                             	0x0,0x0};
        if( this.stage == 0 ) {
            this.bossMode= 0;
            return;
        }
        // 0/1: 수집 진행 중, 2/3: level 비교 결과
        if( this.bossMode == 0 || this.bossMode == 0x1 ) {
            // Every counter has to reach its threshold; zero thresholds always pass. Example:
            // stage 2 needs stageProgress of at least {20, 5, 0}.
            int s = 0;
            for( int i = 0; i < 3; i++ ) {
                if( stageProgress[ i ] >= bossTrigger[ this.stage - 0x01 ][ i ] ) {
                    s++;
                }
            }
            if( s == 0x3 ) {
                this.bossMode=1;
            } else {
                this.bossMode= 0;
            }
            return;
        }
        // Example: stage 1 needs level 5; the starting level of 50 gives 3.
        if( this.level < bossHP[ this.stage - 0x01 ] )
            this.bossMode= 0x2;
        else
            this.bossMode= 0x3;
    }

    /**
     * With sideQuest above 0, any sideQuestState other than 0 or 1 is reset to 0; otherwise a
     * positive charges[0] sets sideQuestState 1 and dirty 1.
     */
    private void updateSideQuestState() {
            if(this.sideQuest > 0 ) {
            	if(this.sideQuestState!=0&&this.sideQuestState!=1) {
                	this.sideQuestState=0;
                	return;
                }
                if(this.charges[0]>0) {
            	this.sideQuestState=1;
            	this.dirty=1;
            	return;}
            	}
        else {
        	 // At sideQuest 0, any of the first four collected flags sets dirty to 1;
        	 // collected[4] is not checked.
        	 for(int i=0;i<4;i++) {
             if(collected[i]==1)
                 this.dirty=1;
         }
        }
    }

    /**
     * A full inventory also resets bossMode to 0 and sets resultCode 12.
     */
    public final boolean hasFreeSlot() {
        for( int i = 0; i < 28; i++ ) {
            if( items[ i ].id == 0 ) break;
            if( i == 27 ) {
                    this.bossMode= 0;
                    resultCode= 0xc;
                    return false;
            }
        }
        return true;
    }

    public final void showHint( int i ) {
        counters[ 0 ] = 0;
        // The key here is never zero-padded, unlike the other loaders.
        messageText = ScenePlayer.sliceBetween(loadText("gameTxt_4"),"#"+i);
        messageText = messageText.substring( 0, messageText.length() - 1 );
    }

    /**
     * Reads the same file as clearBuffers, but with a padded key and three trailing characters
     * cut.
     */
    private String loadMapTitle( int key ) {
        String titleText = game.scenePlayer.readTextResource("/text/gameTxt_4.txt" );
        String title;
        if( key < 10 ) {
            title = ScenePlayer.sliceBetween(titleText,"#0"+key);} else {
                title = ScenePlayer.sliceBetween(titleText,"#"+key);}
        return title.substring( 0, title.length() - 0x03 );
    }

    /**
     * The slot file is named after cursors[0]. Returns saveData[9], or 0 when there is no save
     * or the read fails.
     */
    public final int loadSlotInfo() {
        int slotClears=0;
        try {
            // An IOException skips the rest and leaves saveExists at its previous value.
            boolean state = OptionStore.tryOpen("ehslot_"+ this.cursors[ 0 ]+".dat");
            int saveData[];
            if(state) {
                saveExists = true;
                saveData = game.scenePlayer.loadSlotSummary( "ehslot_" +this.cursors[0] + ".dat" );
                lines = new String[4];
                // A nonzero saveData[9] adds a prefix to the name label built from choiceNames and
                // the stored level.
                if( saveData[ 0x09 ]==0 )
                lines[ 0 ] = "" +game.choiceNames[saveData[0x06]]+" LV."+saveData[0x07]+""; else
                lines[ 0 ] ="英雄 "+game.choiceNames[saveData[0x06]]+" LV."+saveData[0x07]+"";
                lines[ 1 ]
                      = loadMapTitle( saveData[ 0x05 ] );
                lines[ 0x02 ] = "分数. " +
                            saveData[ 0x08 ];
                // Builds the timestamp line from saveData[0] through saveData[4] in the pattern
                // a/b/c  d:e.
                lines[ 0x03 ]
                      = "" + saveData[ 0 ] + "/" + saveData[ 0x01 ] + "/" +
                                saveData[ 2 ] + "  " + saveData[ 0x03 ] + ":" +
                                saveData[ 4 ];

                slotClears=saveData[0x09];
            } else {
                saveExists = false;
            }
        } catch( IOException x ) {}
  	return slotClears;
  }
    /**
     * Resolves the name to /text/<name>.txt.
     */
    public final String loadText(String filename) {
        return  game.scenePlayer.readTextResource( "/text/"+filename+".txt" );
    }
    /**
     * Takes the zero-padded key for lineNum and wraps its slice to width.
     */
    public final String[] wrapLines( String sceneText, int lineNum, int width) {
        String line = null;
        if( lineNum < 10 ) {
                    line = ScenePlayer.sliceBetween(sceneText,"#0"+lineNum);} else {
                        line = ScenePlayer.sliceBetween(sceneText,"#"+lineNum);}
        return game.scenePlayer.wrapText( line, width );
    }


    private void loadSound(String name) {
        ScenePlayer player = game.scenePlayer;
        String path = "/sound/" + name;
        // As in setScene, the player being replaced is closed, so it is not left playing.
        if (player.mainScene != null && player.mainScene.player != null)
            player.mainScene.player.close();
        // The old reference is dropped before loading, so the previous sound is not held while the
        // new one is read.
        player.mainScene = null;
        player.mainScene = SoundManager.loadSound(path);
    }

    private void loadResource(String name, int loops) {
        game.scenePlayer.setScene("/sound/" + name, (byte) loops);
    }

    public final void playMusic(boolean on) {
        stopSound();
        game.scenePlayer.playMain(on);
    }

    private void playTimedSound(boolean sfx, int loops) {
        // The sound field is set to 20 before stopping and playing, so code reading it sees that
        // value as soon as a timed sound starts.
        actionTimer = 20;
        stopSound();
        game.scenePlayer.playScene(sfx, (byte) loops);
    }

    public final void stopSound() {
        game.scenePlayer.stop();
    }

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
    public final void clearBuffers() {
        cursors[2] = 0;
        cursors[1] = 0;
        cursors[0] = 0;
        gridMode = 0;
        menuPages[1] = 0;
        menuPages[0] = 0;
        baseTime = 0;
        for (int i = 0; i < 8; i++) counters[i] = 0;
        currentText = null;
        statusText  = null;
        lines = null;
        messages = null;
    }

    // Returns false when the first box touches the second one (second box is 8 high).
    private static boolean isClearOfRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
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
        return tileAttrs[cursorY + row / 16 + dy][cursorX + col / 16 + dx];
    }

    // Packs the state into 300 ints (1200 bytes) and writes them out.
    public final void writeSlot(String path) {
        Calendar cal = Calendar.getInstance();
        int[] data = new int[300];
        // Calendar fields 1, 2, 5, 10 and 12 are year, month, day, hour and minute. The month is
        // zero-based, so one is added, and the hour uses a 12-hour dial.
        data[0]  = cal.get(Calendar.YEAR);
        data[1]  = cal.get(Calendar.MONTH) + 1;
        data[2]  = cal.get(Calendar.DAY_OF_MONTH);
        data[3]  = cal.get(Calendar.HOUR);
        data[4]  = cal.get(Calendar.MINUTE);
        data[5]  = mapId;
        data[6]  = mode;
        data[7]  = level;
        data[8]  = statusEffect;
        data[9]  = expPercent;
        data[10] = strength;
        data[11] = agility;
        data[12] = intelligence;
        data[13] = vitality;
        data[14] = wisdom;
        data[15] = healthMax;
        data[16] = manaMax;
        data[17] = health;
        data[18] = mana;
        data[19] = money;
        data[20] = points;
        data[21] = cursorX;
        data[22] = cursorY;
        data[23] = moveOffX;
        data[24] = moveOffY;
        data[25] = slotCards[0];
        data[26] = slotCards[1];
        data[27] = slotCards[2];
        data[28] = slotCards[3];
        data[29] = slotCards[4];
        data[30] = slotCards[5];
        data[31] = stage;
        data[32] = bossMode;
        for (int i = 0; i < 4; i++) data[i + 33] = stageProgress[i];
        data[37] = sideQuest;
        data[38] = sideQuestState;
        for (int i = 0; i < 4; i++) data[i + 39] = charges[i];
        data[43] = dirty;
        data[44] = coinsGained;
        // With level 50 and coinsGained 3000, this gives 5*10000 + 250000 + 100 = 300100. The
        // result is capped at 9999999 just below.
        score = level / 10 * 10000 + level * 5000 + coinsGained / 30;
        if (score > 9999999) score = 9999999;
        data[45] = score;
        data[46] = clearCount;
        // Each of the 28 items takes 7 consecutive ints starting at 50, so the last item ends at
        // 245. Every items entry must be non-null here. Only stats[1] to stats[4] are stored;
        // stats[0] is not saved.
        for (int i = 0; i < 28; i++) {
            data[50 + i * 7]     = items[i].id;
            data[50 + i * 7 + 1] = items[i].equipped;
            data[50 + i * 7 + 2] = items[i].level;
            for (int j = 0; j < 4; j++) data[50 + i * 7 + 3 + j] = items[i].values[j + 1];
        }
        for (int i = 0; i < 5; i++) data[247 + i] = collected[i];
        for (int i = 0; i < 8; i++) data[290 + i] = achievements[i];
        for (int i = 0; i < 38; i++) data[252 + i] = clearedStages[i];
        byte[] out = new byte[1200];
        // Each int takes 4 bytes at offset i*4, which fills the 1200-byte buffer exactly.
        for (int i = 0; i < 300; i++) {
            ScenePlayer.writeInt(data[i], out, i << 2);
        }
        ScenePlayer.writeFile(path, out);
    }

    public final void reset() {
        mapId   = 0;
        // A new game starts with the camera at column 5, row 18 of the tile grid. Gold, stats and
        // items are not reset here.
        cursorX       = 5;
        cursorY       = 18;
        moveOffX     = 0;
        moveOffY     = 0;
        stage  = 0;
        bossMode   = 0;
        for (int i = 0; i < 4; i++) stageProgress[i] = 0;
        sideQuest       = 0;
        sideQuestState      = 0;
        for (int i = 0; i < 4; i++) charges[i] = 0;
        dirty   = 0;
        for (int i = 0; i < 5; i++) collected[i] = 0;
        for (int i = 0; i < 38; i++) clearedStages[i] = 0;
    }

    /** Reads the map's monster count and part ids; towns read a count of 0. */
    private void loadEnemyParts() {
        loadParts();
    }

    /** Monster templates are read once the part ids are known. */
    private void loadEnemyTemplates() {
        if (this.enemyCount != 0) {
            loadMonsterData();
        }
    }

    /** Runs after loadParts has sized monsters: each slot gets its monster. */
    private void initEnemiesIfAny() {
        if (this.enemyCount != 0) {
            initEnemies();
        }
    }

    /** The map change (exit tile, warp, return scroll) runs in the loading state; the move state goes idle here. */
    private void setIdle() {
        this.inputState = 0;
    }

    /** Moves the monster 4 pixels along its facing: 0 up, 1 down, 2 left, 3 right. */
    private void moveForward(int monsterIndex) {
        switch (this.monsters[monsterIndex].facing) {
            case 0:
                this.monsters[monsterIndex].y -= 4;
                break;
            case 1:
                this.monsters[monsterIndex].y += 4;
                break;
            case 2:
                this.monsters[monsterIndex].x -= 4;
                break;
            case 3:
                this.monsters[monsterIndex].x += 4;
                break;
        }
    }

    /** A boss fight ends with the boss music stopped. */
    private void endEncounter() {
        stopSound();
    }

    /** Item icons are reloaded after an item is used up. */
    private void reloadItemIcons() {
        this.game.uiRenderer.loadItemIcons();
    }

    /** Ends the dialogue: the player stands idle again. */
    public final void endDialog() {
        this.inputState = 0;
    }

    /** Clear data: writeSlot reads every field itself, the clear count included (int 46). */
    public final void collectSaveData() {
    }

    /** The shake offset follows the remaining shake time. */
    public final void updateShake(int time) {
        this.effectY = time % 2;
    }
}
