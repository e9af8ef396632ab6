/*
 * Holds the mutable state of a play session and the combat rules that act on it: player stats, a
 * 28-slot card inventory, the monster array and two projectile slots. Damage flows through three
 * paths, all reading the same level, bonus flags and first active card. rollAttackDamage handles
 * direct hits on the active monster, computeDamageTo handles spell and shot hits, and
 * monsterHitsPlayer handles hits on the player. Shots are placed by setShotOrigin and stepped by
 * advanceShot until they leave the map, meet a blocking tile or run seven steps. Cards are spent
 * through useCard and tickCard, which hand emptied slots to removeCard so the inventory stays
 * packed from the front and the references in slotCards follow their cards.
 */
import java.util.Random;

public final class GameState {
    public GameScreen game = null;
    private Random random = new Random();
    public byte[] flagBytes = new byte[2];
    public byte[] buffTimers = new byte[3];
    public long baseTime = 0L;
    public String[] messages = null;
    public byte mode = 0;
    public byte level = 50;
    public byte activeAttack = 0;
    public byte phase = 0;
    public int gold = 0;
    public int coins = 0;
    public int agility2 = 0;
    public int attackPower = 0;
    public int hp = 0;
    public int bonusDamage = 0;
    public int bombs = 0;
    public int accuracy = 0;
    public int critRate = 0;
    public int critChance = 0;
    public int health = 0;
    public int defenseCurrent = 0;
    public int combo = 0;
    public int coinsGained = 0;
    public int clock = 0;
    public int kills = 0;
    public byte counterDamage = 0;
    public byte nextScene = 0;
    public byte actionTimer = 0;
    public byte equippedItem = 0;
    public String infoText = null;
    public byte[][] tileMap = new byte[61][60];
    public byte[][] tileFlags = new byte[61][60];
    public int mapCols = 0;
    public byte offsetX = 0;
    public byte offsetY = 0;
    public byte actionState = 0;
    public byte actionDuration = 0;
    public boolean actionDone = false;
    public byte bonusType = 0;
    public byte buffStep = 0;
    private int buffCounter = 0;
    public byte[] activeCards = new byte[7];
    /**
     * Card-slot references, with -1 meaning empty; tickCard and removeCard keep only the first
     * three entries in step with the inventory.
     */
    public int[] slotCards = {-1, -1, -1, -1, -1, -1};
    public int playerX = 0;
    public int playerY = 0;
    public byte pendingSpell = -1;
    public byte[] animFrames = new byte[2];
    /**
     * Index into monsters of the monster being resolved; rollAttackDamage reads it, and
     * damageMonstersInRect sets it before each hit.
     */
    private byte activeMonster = 0;
    public byte monsterAttacked = -1;
    public byte powerBonusLevel = 0;
    public Monster[] monsters = null;
    public byte enemyCount = 0;
    public byte[] spriteWidths = new byte[2];
    public boolean criticalHit = false;
    /**
     * Bonus switches read by index. Entries 0, 2 and 1 block monster debuffs 1, 2 and 3. Entry 4
     * equal to 1 adds a fifth to card restores, and a nonzero entry 5 cuts spell costs by a fifth.
     */
    private int[] bonusFlags = new int[6];
    public byte currentMove = -1;
    private boolean criticalHit2 = false;
    private boolean castingSpecial = false;
    public byte direction = 0;
    /**
     * Per-shot step counters; advanceShot ends a shot when its counter reaches 7.
     */
    private byte[] animTimers = new byte[2];
    public boolean attackFlag = false;
    public boolean counterFlag = false;
    /**
     * Two shot positions: index 0 is live while attackFlag is set and index 1 while counterFlag is
     * set.
     */
    public int[] shotX = new int[2];
    public int[] shotY = new int[2];
    /**
     * Inventory kept packed toward index 0; every slot must hold an Item, because isCardActive and
     * reduceCard dereference all 28.
     */
    public Item[] items = new Item[28];
    public byte messageTimer = 0;
    /**
     * Smallest remaining use count (values[1]) at which isCardActive reports a card as active.
     */
    public byte minDuration = 1;
    public int[] achievements = {0, 0, 0, 0, 0, 0, 0, 0};
    public byte stage = 0;
    /**
     * Per-stage progress counters advanced by checkAchievement, which uses only indices 0 and 1.
     */
    public int[] counters2 = new int[4];
    public byte armorLevel = 0;
    public byte debuffCount = 0;
    public int[] charges = new int[4];
    /**
     * Read by isUnlocked with a one-based slot, so slot 1 reads entry 0.
     */
    public byte[] collected = {0, 0, 0, 0, 0};
    public byte dirty = 0;
    public byte bonusTimer = 0;
    public byte comboTimer = 0;
    public String message2 = null;

    /**
     * Rolls one hit against monsters[activeMonster] and returns 0 on a miss. Level offsets monster
     * defense: defense 60 at level 50 adds a reduction of 10, and defense at or below level adds
     * none. Example hit: attackPower 100 with powerBonusLevel 2 gives base 120; against power 30
     * and a roll of 1 that is 89, and the half bonus raises it to 133. The result can be zero or
     * negative and is capped at 999.
     */
    private int rollAttackDamage() {
        int dmg = 0;
        criticalHit = false;
        int reduce;
        if ((reduce = this.monsters[this.activeMonster].defense - (int)this.level) <= 0 || this.activeMonster == 27 || this.activeMonster == 28 || this.activeMonster == 29) {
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
            dmg = base - (this.monsters[this.activeMonster].power + reduce) - this.randomInt(3);
            // In modes 1 and 2 with actionDuration 8, the hp stat replaces the bonused attack
            // power entirely, so powerBonusLevel has no effect on this path.
            if ((this.mode == 1 || this.mode == 2) && this.actionDuration == 8) {
                dmg = this.hp - (this.monsters[this.activeMonster].power + reduce) - this.randomInt(3);
            }
            // actionState 5 always grants the half bonus without setting criticalHit; the crit
            // roll is made only in other states.
            if (this.actionState == 5) {
                dmg += dmg / 2;
            }
            else if (this.randomInt(100) < this.critChance) {
                dmg += dmg / 2;
                this.criticalHit = true;
            }
        }
        // Applied on hit or miss alike, though a miss stays 0. activeCards[0] is a one-based slot
        // into items and must be at least 1 here.
        if (this.monsters[this.activeMonster].kind == 28 && (this.items[this.activeCards[0] - 1].id == 7 || this.items[this.activeCards[0] - 1].id == 15 || this.items[this.activeCards[0] - 1].id == 23)) {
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
            int bombDamage = this.bombs;
            // In mode 0 with equippedItem 24 to 29 or 31 to 37, bombs counts at 80%: bombs 20
            // becomes (20 << 3) / 10 = 16.
            if (this.mode == 0 && ((this.equippedItem > 23 && this.equippedItem < 30) || (this.equippedItem > 30 && this.equippedItem < 38))) {
                bombDamage = (bombDamage << 3) / 10;
            }
            // Monster damage 30 against a reduction of 16 costs 14 health. A reduction that
            // cancels the damage still costs 1, so a landed hit always lowers health.
            if (this.monsters[idx].damage - bombDamage > 0) {
                this.health -= this.monsters[idx].damage - bombDamage;
            }
            else {
                --this.health;
            }
            // A debuff is tried only while none is active, with chances of 5%, 3% and 5% for types
            // 1 to 3. debuffType must be 0 to 3 to index the chance table.
            if (this.activeAttack == 0 && this.monsters[idx].debuffType != 0) {
                final int[] chances = { 5, 3, 5 };
                if (this.randomInt(100) < chances[this.monsters[idx].debuffType - 1]) {
                    switch (this.monsters[idx].debuffType) {
                        case 1: {
                            if (this.bonusFlags[0] == 0) {
                                this.activeAttack = this.monsters[idx].debuffType;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.bonusFlags[2] == 0) {
                                this.activeAttack = this.monsters[idx].debuffType;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.bonusFlags[1] == 0) {
                                this.activeAttack = this.monsters[idx].debuffType;
                                break;
                            }
                            break;
                        }
                    }
                    // activeAttack can equal 3 here only if this call just applied debuff 3,
                    // because it was 0 on entry.
                    if (this.activeAttack == 3) {
                        this.cycleDirection();
                    }
                }
            }
            this.monsterAttacked = 1;
        }
    }

    // True when the two directions face each other (up/down or left/right).
    private static boolean isOpposite(final byte first, final byte second) {
        if (first == 0 && second == 1 || first == 1 && second == 0 || first == 2 && second == 3 || first == 3 && second == 2) {
            return true;
        }
        return false;
    }

    /**
     * Charges the spell's cost from defenseCurrent, indexing costs by spell 0 to 14. It shows a
     * message and returns false when spell is negative or the pool is short. With bonusFlags[5]
     * set, the cost drops by a fifth in integer math: 30 becomes 30 - 6 = 24. On success it stops
     * sound, sets actionTimer to 100 and loads frames chosen by currentMove and mode, not by the
     * spell argument.
     */
    public final boolean castSpell(final byte spell) {
        final int[] costs = { 5, 15, 20, 30, 40, 5, 20, 20, 30, 35, 10, 30, 45, 80, 120 };
        if (spell >= 0 && this.defenseCurrent >= costs[spell]) {
            this.criticalHit2 = false;
            this.castingSpecial = false;
            if (this.bonusFlags[5] == 0) {
                this.defenseCurrent -= costs[spell];
            }
            else {
                this.defenseCurrent -= costs[spell] - costs[spell] * 20 / 100;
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
            this.criticalHit2 = false;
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
                final int[] shotY = this.shotY;
                final int n = idx;
                shotY[n] -= 32;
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
                final int[] shotY2 = this.shotY;
                final int n2 = idx;
                shotY2[n2] += 32;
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
                final int[] shotX = this.shotX;
                final int n3 = idx;
                shotX[n3] -= 32;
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
                final int[] shotX2 = this.shotX;
                final int n4 = idx;
                shotX2[n4] += 32;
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
                self.criticalHit2 = false;
                self.castingSpecial = false;
            }
            else if (slot == 1) {
                self.counterFlag = false;
                self.criticalHit2 = false;
                self.castingSpecial = false;
            }
        }
        // Monsters are still checked on the step that meets a blocking tile. The slot is passed
        // one-based, so shot 0 reports as 1.
        this.checkMonsterHits(left, right, top, bottom, idx + 1);
        final byte[] animTimers = this.animTimers;
        final int n5 = idx;
        ++animTimers[n5];
        // A shot lives at most seven steps (224 pixels) even without hitting anything; the counter
        // is reset so the slot starts fresh next time.
        if (this.animTimers[idx] == 7) {
            this.animTimers[idx] = 0;
            if (idx == 0) {
                this.attackFlag = false;
                this.criticalHit2 = false;
                this.castingSpecial = false;
            }
            if (idx == 1) {
                this.counterFlag = false;
                this.criticalHit2 = false;
                this.castingSpecial = false;
            }
        }
    }

    /**
     * Resets the renderer's drawX and count, then nudges one of them by 5. Directions 0/4 and 1/5
     * move drawX by -5 and +5, and 2/6 and 3/7 move count by -5 and +5. Any other value leaves
     * both at 0.
     */
    public final void applyDirection(final int dir) {
        this.game.uiRenderer.drawX = 0;
        this.game.uiRenderer.count = 0;
        switch (dir) {
            case 0:
            case 4: {
                final UiRenderer game = this.game.uiRenderer;
                game.drawX -= 5;
                return;
            }
            case 1:
            case 5: {
                final UiRenderer game2 = this.game.uiRenderer;
                game2.drawX += 5;
                return;
            }
            case 2:
            case 6: {
                final UiRenderer game3 = this.game.uiRenderer;
                game3.count -= 5;
                return;
            }
            case 3:
            case 7: {
                final UiRenderer game4 = this.game.uiRenderer;
                game4.count += 5;
                break;
            }
        }
    }

    /**
     * Damage for a spell or shot hit on monsters[idx]: base plus bonusDamage, minus the monster's
     * power and level-adjusted defense. Unlike rollAttackDamage, the randomInt(3) roll is added
     * back here. Example: base 200, bonusDamage 10, power 50, no reduction and a roll of 2 give
     * 210 - 48 = 162, capped at 999.
     */
    private int computeDamageTo(final int base, final int idx) {
        this.criticalHit = false;
        int reduce;
        if ((reduce = this.monsters[idx].defense - (int)this.level) <= 0 || idx == 27 || idx == 28 || idx == 29) {
            reduce = 0;
        }
        int damage = base + this.bonusDamage - (this.monsters[idx].power + reduce - this.randomInt(3));
        if (this.monsters[idx].kind == 28 && (this.items[this.activeCards[0] - 1].id == 7 || this.items[this.activeCards[0] - 1].id == 15 || this.items[this.activeCards[0] - 1].id == 23)) {
            damage += damage / 2;
        }
        if (damage > 999) {
            damage = 999;
        }
        // The stored hitDamage is at least 1: a non-positive result, or a monster in state 7,
        // records 1, while the raw value is still returned.
        if (damage > 0 && this.monsters[idx].state != 7) {
            this.monsters[idx].hitDamage = damage;
        }
        else {
            this.monsters[idx].hitDamage = 1;
        }
        // aiMode 2 is set on every call, whatever the damage.
        this.monsters[idx].aiMode = 2;
        return damage;
    }

    /**
     * Applies an area spell to every monster whose position lies inside the inclusive rectangle.
     * hitThisPass is cleared for all monsters first, so afterward it marks exactly the monsters
     * this pass hit.
     */
    private void damageMonstersInRect(final byte spell, final int left, final int right, final int top, final int bottom) {
        for (int idx = 0; idx < this.enemyCount; ++idx) {
            this.monsters[idx].hitThisPass = false;
        }
        for (int idx = 0; idx < this.enemyCount; ++idx) {
            if (left <= this.monsters[idx].posX && right >= this.monsters[idx].posX && top <= this.monsters[idx].posY && bottom >= this.monsters[idx].posY) {
                this.monsters[idx].hitThisPass = true;
                this.activeMonster = (byte)idx;
                byte kind = spell;
                final GameState self = this;
                int dmg = 0;
                // Base damage per spell uses integer math: spell 9 with hp 40 gives 40 * 25 / 10 =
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
                        dmg = self.hp * 18 / 10;
                        break;
                    }
                    case 9: {
                        dmg = self.hp * 25 / 10;
                        break;
                    }
                    case 11: {
                        dmg = self.hp;
                        break;
                    }
                    case 13: {
                        dmg = self.hp * 15 / 10;
                        break;
                    }
                    case 14: {
                        dmg = self.hp * 22 / 10;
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
     * Takes a one-based slot. Returns true only while armorLevel is 0, debuffCount is not 3 and
     * that entry is not collected. checkAchievement sets debuffCount to 3 when it records a
     * collection, which makes this false for every slot.
     */
    private boolean isUnlocked(final int slot) {
        if (this.armorLevel == 0 && this.debuffCount != 3 && this.collected[slot - 1] == 0) {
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
        this.message2 = null;
        this.message2 = text;
        this.messageTimer = 10;
    }

    /**
     * Counts ids toward the current stage's goals in counters2 and starts bonusTimer at 10 on the
     * increment that completes a goal. Each guard caps its counter, so matches after a goal change
     * nothing; stages 5 and 20 accept a single match.
     */
    private void checkAchievement(final int id) {
        switch (this.stage) {
            case 1: {
                if (id == 130 && this.counters2[0] < 5) {
                    final int[] counters2 = this.counters2;
                    final int n = 0;
                    ++counters2[n];
                    if (this.counters2[0] == 5) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 3: {
                if (id == 150 && this.counters2[0] < 10) {
                    final int[] counters3 = this.counters2;
                    final int n2 = 0;
                    ++counters3[n2];
                    if (this.counters2[0] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 5: {
                if (id == 158 && this.counters2[0] <= 0) {
                    final int[] counters4 = this.counters2;
                    final int n3 = 0;
                    ++counters4[n3];
                    if (this.counters2[0] == 1) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 6: {
                if (id == 161 && this.counters2[0] < 5) {
                    final int[] counters5 = this.counters2;
                    final int n4 = 0;
                    ++counters5[n4];
                    // Stage 6 also needs counters2[1] at 25, a value this method never changes.
                    if (this.counters2[0] == 5 && this.counters2[1] == 25) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 9: {
                if (id == 156 && this.counters2[0] < 10) {
                    final int[] counters6 = this.counters2;
                    final int n5 = 0;
                    ++counters6[n5];
                    // Stage 9 has two goals of ten each; whichever increment completes the pair
                    // starts bonusTimer, so the order of the two ids does not matter.
                    if (this.counters2[0] == 10 && this.counters2[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                if (id == 157 && this.counters2[1] < 10) {
                    final int[] counters7 = this.counters2;
                    final int n6 = 1;
                    ++counters7[n6];
                    if (this.counters2[0] == 10 && this.counters2[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 10: {
                if (id == 162 && this.counters2[0] < 10) {
                    final int[] counters8 = this.counters2;
                    final int n7 = 0;
                    ++counters8[n7];
                    if (this.counters2[0] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 12: {
                if (id == 132 && this.counters2[0] < 15) {
                    final int[] counters9 = this.counters2;
                    final int n8 = 0;
                    ++counters9[n8];
                    if (this.counters2[0] == 15 && this.counters2[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                if (id == 133 && this.counters2[1] < 10) {
                    final int[] counters10 = this.counters2;
                    final int n9 = 1;
                    ++counters10[n9];
                    if (this.counters2[0] == 15 && this.counters2[1] == 10) {
                        this.bonusTimer = 10;
                    }
                }
                break;
            }
            case 20: {
                if (id == 152 && this.counters2[0] <= 0) {
                    final int[] counters11 = this.counters2;
                    final int n10 = 0;
                    ++counters11[n10];
                    if (this.counters2[0] == 1) {
                        this.bonusTimer = 10;
                    }
                    break;
                }
                break;
            }
        }
        // With armorLevel 1 to 4, the id at that one-based position adds a charge and starts
        // comboTimer at 10. armorLevel 0 skips the table.
        final int[] ids = { 155, 154, 166, 153 };
        if (this.armorLevel > 0 && id == ids[this.armorLevel - 1]) {
            final int[] charges = this.charges;
            final int n11 = 0;
            ++charges[n11];
            this.comboTimer = 10;
        }
        // These ids mark collected entries 0, 1 and 3, set debuffCount to 3 and set dirty. The tip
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
            this.debuffCount = 3;
            this.dirty = 1;
            if (this.achievements[4] == 0) {
                this.showTip(4, 17);
            }
        }
    }

    /**
     * Type 7 cards restore health, defenseCurrent or both by values[0], or clear activeAttack (id
     * 106). With bonusFlags[4] equal to 1 a restore gains a fifth, so values[0] of 50 adds 60.
     * Type 8 cards either switch to state 6 (id 110) or start buff 1 to 5 (ids 111 to 115). Both
     * types then spend one use through tickCard, but only type 7 calls refreshVisuals; other types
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
                    this.defenseCurrent += this.items[slot].values[0];
                    if (this.bonusFlags[4] == 1) {
                        this.defenseCurrent += this.items[slot].values[0] * 20 / 100;
                    }
                    break;
                }
                case 106: {
                    this.activeAttack = 0;
                    break;
                }
                case 107:
                case 108:
                case 109: {
                    this.health += this.items[slot].values[0];
                    if (this.bonusFlags[4] == 1) {
                        this.health += this.items[slot].values[0] * 20 / 100;
                    }
                    this.defenseCurrent += this.items[slot].values[0];
                    if (this.bonusFlags[4] == 1) {
                        this.defenseCurrent += this.items[slot].values[0] * 20 / 100;
                        break;
                    }
                    break;
                }
            }
            this.tickCard(slot);
            this.refreshVisuals();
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
                    // actionState to 6, clears pendingSpell and sets nextScene to 3.
                    this.game.gameLogic.actionTimer = 20;
                    this.game.uiRenderer.unloadAll();
                    this.game.uiRenderer.reloadTeleport();
                    this.game.stateId = 6;
                    this.actionState = 6;
                    this.pendingSpell = -1;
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
                    final int[] slotCards = this.slotCards;
                    final int n = slotIdx;
                    --slotCards[n];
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
     * minDuration. Later duplicates are never consulted, and an absent id gives false.
     */
    public final boolean isCardActive(final int id) {
        for (int idx = 0; idx < 28; ++idx) {
            if (this.items[idx].id == id) {
                if (this.items[idx].values[1] >= this.minDuration) {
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
    public final void reduceCard(final int id, final int amount) {
        for (int slotIdx = 0; slotIdx < 28; ++slotIdx) {
            if (this.items[slotIdx].id == id) {
                final Item[] items = this.items;
                final int n = slotIdx;
                items[n].values[1] -= amount;
                if (this.items[slotIdx].values[1] == 0) {
                    this.setCard(slotIdx, 0, 0, 0, 0, 0);
                    this.removeCard(slotIdx);
                }
            }
        }
    }
}
