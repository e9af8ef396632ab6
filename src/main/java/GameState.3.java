/*
 * Holds the mutable state of a tile-based map screen on a MIDP (javax.microedition) device, plus
 * the logic that scrolls the map, moves the player, changes maps and spawns pickups. The visible
 * window into the map sits at cursorX/cursorY in 16-pixel tiles, plus an 8-pixel sub-tile offset.
 * stepMove either scrolls that window, shifting every active drop, monster and the attack point
 * the opposite way, or displaces the player once the window reaches a map edge. canStep probes the
 * tiles ahead of the player, starts scene changes for high tile codes, and uses tryMove to turn
 * the player around a blocking corner. loadMapTransition and spawnItems read fixed-width records
 * from data files through game.playerData, and spawnItems writes its pickups into drop slots 14
 * and up.
 */
import javax.microedition.lcdui.Font;

public final class GameState {
    /**
     * Owning screen; loadMapTransition, spawnItems and canStep all call through it, so it must be
     * set before any of them run.
     */
    public GameScreen game = null;
    private Font font = Font.getFont(0, 0, 8);
    public byte[] flagBytes = new byte[2];
    public byte[] buffTimers = new byte[3];
    public long baseTime = 0L;
    public int[] counters = new int[8];
    public byte mode = 0;
    public byte activeAttack = 0;
    public byte phase = 0;
    public int cooldown = 0;
    public int charm = 0;
    public int attackPower = 0;
    public int bombs = 0;
    public int health = 0;
    public int defenseCurrent = 0;
    public int turn = 0;
    public int combo = 0;
    public int coinsGained = 0;
    public byte nextScene = 0;
    public byte equippedItem = 0;
    public byte[][] tileMap = new byte[61][60];
    public int mapCols = 0;
    public int mapRows = 0;
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * Sub-tile scroll offset in pixels; stepMove changes it by 8 and folds ±16 into the cursor, so
     * within these methods it stays at -8, 0 or 8.
     */
    public byte offsetX = 0;
    public byte offsetY = 0;
    public byte actionState = 0;
    /**
     * Facing and movement direction: in stepMove 0 scrolls up (cursorY falls), 1 down, 2 left and
     * 3 right.
     */
    public byte direction2 = 1;
    /**
     * Receives the previous direction2 when tryMove turns the player sideways.
     */
    private byte defaultFacing = 1;
    public int playerX = 0;
    public int playerY = 0;
    /**
     * Player displacement accumulated in steps of 8 while the view cannot scroll; canStep checks
     * whether it is a multiple of 16 to judge tile alignment.
     */
    private int moveOffX = 0;
    private int moveOffY = 0;
    public byte pendingSpell = -1;
    /**
     * Holds the two tile codes canStep last probed ahead of the player.
     */
    public byte[] animFrames = new byte[2];
    /**
     * Set by tryMove to 1 or 2, the sideways distance class of the slide it accepted.
     */
    public byte resetTimer = 0;
    public Monster[] monsters = null;
    public byte enemyCount = 0;
    public boolean attacking = false;
    public int attackX = 0;
    public int attackY = 0;
    /**
     * Entries 0 to 2 pick which of ids 170, 171 and 172 spawnItems produces in its non-table
     * branch.
     */
    private int[] bonusFlags = new int[6];
    public Item[] items = new Item[28];
    /**
     * Slots 14 and up are written by spawnItems; stepMove treats a slot as live while its timer is
     * above 0.
     */
    public Drop[] drops = new Drop[18];
    /**
     * Indexed by map id minus 1, so ids 1 to 38 fit.
     */
    public byte[] clearedStages = new byte[38];
    public byte stage = 0;
    public byte bossMode = 0;
    public byte armorLevel = 0;
    public byte debuffCount = 0;
    public byte[] collected = new byte[5];
    public byte dirty = 0;

    private void resetSprites() {
        // Creates an object only in slots that are still null, so existing items and drops
        // survive. Callers that dereference items[i] or drops[i] without a null check, such as
        // stepMove and allSlotsFilled, depend on this having run first.
        this.pendingSpell = (byte) -1;
        for (int i = 0; i < 28; i++) {
            if (this.items[i] == null) {
                this.items[i] = new Item(0);
            }
            if (i < 18 && this.drops[i] == null) {
                this.drops[i] = new Drop();
            }
        }
    }

    private void loadCharacterResources() {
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
        // Each call advances one 8-pixel step in direction2, so two calls cover one 16-pixel tile.
        switch (this.direction2) {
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
                        Drop drop = this.drops[i];
                        drop.screenY += 8;
                    }
                    if (i < this.enemyCount) {
                        Monster monster = this.monsters[i];
                        monster.offsetY += 8;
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
                    this.offsetY = (byte) 0;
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
                for (int i3 = 0; i3 < 18; i3++) {
                    if (this.drops[i3].timer > 0) {
                        Drop drop2 = this.drops[i3];
                        drop2.screenY -= 8;
                    }
                    if (i3 < this.enemyCount) {
                        Monster monster2 = this.monsters[i3];
                        monster2.offsetY -= 8;
                    }
                }
                if (this.attacking) {
                    this.attackY -= 8;
                }
                int i4 = this.offsetY + 8;
                this.offsetY = (byte) i4;
                if (i4 == 16) {
                    this.cursorY++;
                    this.offsetY = (byte) 0;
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
                for (int i5 = 0; i5 < 18; i5++) {
                    if (this.drops[i5].timer > 0) {
                        Drop drop3 = this.drops[i5];
                        drop3.screenX += 8;
                    }
                    if (i5 < this.enemyCount) {
                        Monster monster3 = this.monsters[i5];
                        monster3.offsetX += 8;
                    }
                }
                if (this.attacking) {
                    this.attackX += 8;
                }
                int i6 = this.offsetX - 8;
                this.offsetX = (byte) i6;
                if (i6 == -16) {
                    this.cursorX--;
                    this.offsetX = (byte) 0;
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
                for (int i7 = 0; i7 < 18; i7++) {
                    if (this.drops[i7].timer > 0) {
                        Drop drop4 = this.drops[i7];
                        drop4.screenX -= 8;
                    }
                    if (i7 < this.enemyCount) {
                        Monster monster4 = this.monsters[i7];
                        monster4.offsetX -= 8;
                    }
                }
                if (this.attacking) {
                    this.attackX -= 8;
                }
                int i8 = this.offsetX + 8;
                this.offsetX = (byte) i8;
                if (i8 == 16) {
                    this.cursorX++;
                    this.offsetX = (byte) 0;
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
        this.game.uiRenderer.reset();
        this.offsetY = (byte) 0;
        this.offsetX = (byte) 0;
        this.playerY = 0;
        this.playerX = 0;
        this.actionState = (byte) 0;
        byte[] move = this.game.playerData.readBytes("/text/mapMove_1.dat");
        byte[] targetMove = new byte[6];
        // Each transition owns a 6-byte record and ids start at 48. Transition 50 reads bytes 12
        // to 17, which give the map id, cursor, player displacement and facing.
        for (int i = 0; i < 6; i++) {
            targetMove[i] = move[((transitionId - 48) * 6) + i];
        }
        this.equippedItem = targetMove[0];
        this.cursorX = targetMove[1];
        this.cursorY = targetMove[2];
        this.moveOffX = targetMove[3];
        this.moveOffY = targetMove[4];
        this.direction2 = targetMove[5];
        // Map ids 0 and 39 skip all bookkeeping below.
        if (this.equippedItem != 0 && this.equippedItem != 39) {
            int[] waterIds = {4, 6, 8, 10, 26};
            for (int i2 = 0; i2 < 5; i2++) {
                // This test must come before the cleared marker is set on the next lines, or the
                // message could never show.
                if (this.equippedItem == waterIds[i2] && this.clearedStages[waterIds[i2] - 1] == 0) {
                    showMessage("\ufffd\ufffd\ufffdp\ufffd\ufffd\ufffd\u01ae \ufffd\ufffd\ufffd!");
                }
            }
            // The map id must be 1 to 38 to index clearedStages.
            this.clearedStages[this.equippedItem - 1] = 1;
            // A one-time grant on map 8: collected[2] records that it happened, and dirty flags
            // the change.
            if (this.equippedItem != 8 || this.armorLevel != 0 || this.debuffCount == 3 || this.collected[2] != 0) {
                return;
            }
            this.collected[2] = 1;
            this.debuffCount = (byte) 3;
            this.dirty = (byte) 1;
        }
    }

    private void spawnItems() {
        // Only map ids 1 to 27 have rows in H_Item.dat.
        if (this.equippedItem == 0 || this.equippedItem > 27) {
            return;
        }
        byte[] dropData = this.game.playerData.readBytes("/text/H_Item.dat");
        // Each map's row is 10 bytes holding five (x, y) tile pairs; map 3 reads bytes 20 to 29.
        byte[][] dropPositions = new byte[5][2];
        for (int i = 0; i < 5; i++) {
            dropPositions[i][0] = dropData[((this.equippedItem - 1) * 10) + (i << 1)];
            dropPositions[i][1] = dropData[((this.equippedItem - 1) * 10) + (i << 1) + 1];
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
                if (this.equippedItem == 1 || this.equippedItem == 2 || this.equippedItem == 11) {
                    spawnItemId = pickWeighted(20, 50, 70, 75, 100, 115, 100, 101, 121, 110);
                } else if (this.equippedItem == 3 || this.equippedItem == 4 || this.equippedItem == 13 || this.equippedItem == 14) {
                    spawnItemId = pickWeighted(20, 50, 70, 75, 100, 114, 100, 101, 120, 110);
                } else if (this.equippedItem == 5 || this.equippedItem == 6) {
                    spawnItemId = pickWeighted(20, 50, 70, 75, 100, 113, 102, 103, 120, 110);
                } else if (this.equippedItem == 18 || this.equippedItem == 19 || this.equippedItem == 7) {
                    spawnItemId = pickWeighted(20, 40, 60, 75, 100, 113, 102, 103, 121, 110);
                } else if (this.equippedItem == 15 || this.equippedItem == 16 || this.equippedItem == 17) {
                    spawnItemId = pickWeighted(20, 40, 60, 75, 100, 114, 102, 103, 121, 110);
                } else if (this.equippedItem == 8 || this.equippedItem == 9 || this.equippedItem == 12 || this.equippedItem == 20 || this.equippedItem == 21 || this.equippedItem == 22) {
                    spawnItemId = pickWeighted(20, 40, 60, 70, 100, 111, 102, 103, 120, 110);
                } else if (this.equippedItem == 10 || this.equippedItem == 24 || this.equippedItem == 25) {
                    spawnItemId = pickWeighted(20, 40, 60, 70, 100, 112, 104, 105, 120, 110);
                } else if (this.equippedItem == 26 || this.equippedItem == 27) {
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
            drop.itemId = spawnItemId;
            this.drops[i2 + 14].kind = 5;
            // Tile coordinates are made relative to the cursor, scaled by 16, and shifted 8 pixels
            // left. Tile (10, 5) with cursor (4, 2) gives screen (88, 48). A timer of 130 makes
            // the drop live for stepMove.
            this.drops[i2 + 14].screenX = ((dropPositions[slot][0] - this.cursorX) << 4) - 8;
            this.drops[i2 + 14].screenY = (dropPositions[slot][1] - this.cursorY) << 4;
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

    private void placeSprite(int itemId, int dropIndex, int tileX, int tileY) {
        // Uses the same tile-to-screen formula as spawnItems but marks kind 2. The caller chooses
        // the slot, which must be below 18.
        this.drops[dropIndex].itemId = itemId;
        this.drops[dropIndex].kind = 2;
        this.drops[dropIndex].screenX = ((tileX - this.cursorX) << 4) - 8;
        this.drops[dropIndex].screenY = (tileY - this.cursorY) << 4;
        this.drops[dropIndex].timer = 130;
    }

    private void cycleDirection() {
        // Maps each direction to its opposite: 0 and 1 swap, and 2 and 3 swap. Values outside 0 to
        // 3 are left unchanged.
        byte[] next = {1, 0, 3, 2};
        for (int i = 0; i < 4; i++) {
            if (this.direction2 == i) {
                this.direction2 = next[i];
                return;
            }
        }
    }

    private boolean canStep() {
        // Probes two points just beyond the player's edge in the facing direction. For up, these
        // sit 4 pixels either side of playerX and 20 pixels above playerY, each shifted by the
        // sub-tile scroll.
        switch (this.direction2) {
            case 0:
                this.animFrames[0] = tileAt(this.playerX + 4 + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1);
                this.animFrames[1] = tileAt((this.playerX - 4) + this.offsetX, (this.playerY - 20) + this.offsetY, 1, 1);
                break;
            case 1:
                this.animFrames[0] = tileAt(this.playerX + 4 + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1);
                this.animFrames[1] = tileAt((this.playerX - 4) + this.offsetX, this.playerY + 4 + this.offsetY, 1, 1);
                break;
            case 2:
                this.animFrames[0] = tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1);
                this.animFrames[1] = tileAt((this.playerX - 12) + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1);
                break;
            case 3:
                this.animFrames[0] = tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 12) + this.offsetY, 1, 1);
                this.animFrames[1] = tileAt(this.playerX + 12 + this.offsetX, (this.playerY - 4) + this.offsetY, 1, 1);
                break;
        }
        // Codes 0 and 3 count as open. The first probe that is not open decides the outcome, with
        // probe 0 checked before probe 1.
        byte tile = 0;
        if (this.animFrames[0] != 0 && this.animFrames[0] != 3) {
            tile = this.animFrames[0];
        } else if (this.animFrames[1] != 0 && this.animFrames[1] != 3) {
            tile = this.animFrames[1];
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
                                reduceCard(i + 163, 1);
                            }
                        } else {
                            showHint(4);
                            return false;
                        }
                    } else if (tile == 122) {
                        // Tile 122 is refused with hint 12 when stage is below 13 or equals 21.
                        if (this.stage < 13 || (this.stage == 21 && this.stage != 0)) {
                            showHint(12);
                            return false;
                        }
                    } else if (tile == 120 && this.bossMode != 0) {
                        return false;
                    }
                    // Any tile code 50 or above that was not refused switches scenes. It returns
                    // false, so the player does not step this turn.
                    this.nextScene = (byte) 2;
                    this.game.setState((byte) 5);
                    finishStage();
                    return false;
                }
                // Code 8 shows hint 3 and blocks; remaining codes between 4 and 49 are passable if
                // canPlace allows.
                if (tile == 8) {
                    showHint(3);
                    return false;
                }
                if (canPlace()) {
                    return true;
                }
                return false;
            }
            return false;
        }
        // No sliding during actionState 4 or 5, or while activeAttack is 3.
        if (this.actionState == 4 || this.actionState == 5 || this.activeAttack == 3) {
            return false;
        }
        // Try to slide around the corner of a blocking tile.
        boolean canSlide = false;
        // When the player is off the horizontal tile grid (sub-tile offset set, or moveOffX not a
        // multiple of 16), the half-tile corners are tested with n 1. When aligned, the check
        // looks one tile further sideways with n 2. Example: moveOffX 0 and offsetX 0 counts as
        // aligned, so points 20 pixels left and right are probed. Left is always tried before
        // right.
        switch (this.direction2) {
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
        this.defaultFacing = this.direction2;
        this.resetTimer = (byte) n;
        this.direction2 = dir;
        return true;
    }

    // Checks the items with ids 163 to 165.
    private boolean allSlotsFilled(int mode, int type) {
        // Every items slot must be non-null here, which resetSprites ensures.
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
}
