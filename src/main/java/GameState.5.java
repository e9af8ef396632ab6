/*
 * Holds the game's shared state in public fields and advances every monster once per call of
 * updateMonsters. Each in-window monster runs a tick-gated state machine (idle, wander, chase,
 * detour, melee, ranged, delay), then health is checked, and a monster in state 7 spawns a drop,
 * grants experience and is reset over the next frames. Drop selection reads stage, quest counters,
 * flags and the equipped accessory, and level-ups write gold, coins, attack and the level-up
 * images through game.uiRenderer. After all updates the monsters array is reordered by y, so
 * indices stay stable only within one call.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class GameState {

	/**
	 * Must be set before a monster dies, since the drop and level-up code reads
	 * game.settings.questFlag and game.uiRenderer through it.
	 */
	public GameScreen game = null;

	/**
	 * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
	 * size; fontHeight below is read from this font once, at construction.
	 */
	private Font font = Font.getFont(0, 0, 8);
	public int fontHeight = font.getHeight();
	private Random random = new Random();
	public byte[] flags = new byte[3];
	public long baseTime = 0L;
	public int itemCursor = 0;
	public String message = null;
	public String[] messages = null;
	public byte mode = 0;
	/**
	 * Starts at 50; the experience code never lets it go above 80.
	 */
	public byte level = 50;
	public byte difficulty = 0;
	/**
	 * Holds the experience progress as a whole percentage of expNeeded, truncated; at level 80 a
	 * value of 99 stops experience from being added at all.
	 */
	public byte mode2 = 0;
	/**
	 * Accumulates each killed monster's speed field as experience and is compared against
	 * expNeeded to trigger a level-up.
	 */
	public int cooldown = 0;
	public int agility = 0;
	public int bombs = 0;
	public int accuracy = 0;
	public int baseAttack = 0;
	public int baseDefense = 0;
	public int magicAttack = 0;
	public int gold = 0;
	public int coins = 0;
	public int maxHealth = 0;
	public int maxDefense = 0;
	public int attackPower = 0;
	public byte equippedAccessory = 0;
	public String currentSound = null;
	public byte[][] tileMap = new byte[61][60];
	public int mapCols = 0;
	public int cursorY = 0;
	public byte offsetX = 0;
	public byte offsetY = 0;
	public boolean easyMode = true;
	public boolean actionDone = false;
	public int playerX = 0;
	public int playerY = 0;
	public int expNeeded = 0;
	public byte[] extraFlags = new byte[2];
	public byte messageTimer2 = 0;
	public Monster[] monsters = null;
	/**
	 * In the shown code this is only the temporary holder for the swap in the y-sort.
	 */
	private Monster activeSprite = null;
	public byte enemyCount = 0;
	public byte aniFrame = 0;
	/**
	 * Only index 3 is read here: a value of 1 adds 10% to drop-type-1 values.
	 */
	private int[] bonusFlags = new int[6];
	/**
	 * Holds 18 slots, but monster drops only search slots 0 to 13.
	 */
	public Drop[] drops = new Drop[18];
	/**
	 * An entry of 0 means the achievement has not been unlocked yet; the level checks call
	 * unlockAchievement only while it is 0.
	 */
	public int[] achievements = { 0, 0, 0, 0, 0, 0, 0, 0 };
	public byte stage = 0;
	public byte bossDefeated = 0;
	/**
	 * Indices 0 and 1 are compared against per-stage limits to decide whether a quest item may
	 * still drop.
	 */
	public int[] counters2 = new int[4];
	public byte unlockCounter = 0;
	public byte debuffCount = 0;
	public int[] charges = new int[4];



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
		               // Entering wander sets idleCount to -1 so the next idle phase starts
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
		               if (!this.monsters[monsterIdx].ranged) {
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
		               --this.monsters[monsterIdx].delay;
		               if (this.monsters[monsterIdx].delay == 0) {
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
		            // experience and calls onMonsterKilled, and at 3 it is reset, so each happens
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

		                  if (this.drops[slot].state == 0) {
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
		                     if (this.easyMode) {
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
		                        byte monsterType = this.monsters[monsterIdx].type;
		                        boolean questDrop;
		                        // Stage quest drops require questFlag to be 0 and the matching
		                        // counter to be below its limit, for example fewer than 5 in
		                        // counters2[0] on stage 1 for monster types 0 or 1.
		                        if (this.game.settings.questFlag == 0) {
		                           if (this.stage == 1 && this.counters2[0] < 5 && (monsterType == 0 || monsterType == 1)) {
		                              questDrop = true;
		                           } else if (this.stage == 3 && this.counters2[0] < 10 && monsterType == 3) {
		                              questDrop = true;
		                           } else if (this.stage == 6 && this.counters2[0] < 5 && monsterType == 6) {
		                              questDrop = true;
		                           } else if (this.stage == 9) {
		                              if (this.counters2[0] < 10 && monsterType == 11) {
		                                 questDrop = true;
		                              } else if (this.counters2[1] < 10 && monsterType == 12) {
		                                 questDrop = true;
		                              } else {
		                                 questDrop = false;
		                              }
		                           } else if (this.stage == 10 && this.counters2[0] < 10 && monsterType == 14) {
		                              questDrop = true;
		                           } else if (this.stage == 12) {
		                              if (this.counters2[0] < 15 && (monsterType == 15 || monsterType == 16)) {
		                                 questDrop = true;
		                              } else if (this.counters2[1] < 10 && monsterType == 17) {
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
		                        byte monsterType = this.monsters[monsterIdx].type;
		                        boolean questDrop;
		                        if (monsterType == 4 && this.isFlagSet(1)) {
		                           this.drops[slot].value = 159;
		                           questDrop = true;
		                        } else if ((monsterType == 10 || monsterType == 12) && this.isFlagSet(2)) {
		                           this.drops[slot].value = 160;
		                           questDrop = true;
		                        } else if ((monsterType == 22 || monsterType == 26) && this.isFlagSet(4)) {
		                           this.drops[slot].value = 151;
		                           questDrop = true;
		                        } else if (this.unlockCounter == 2 && this.debuffCount == 0 && this.charges[0] <= 0 && monsterType == 13) {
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
		                     // baseAttack; with baseAttack 40 and a roll of 6 the value is 34, and
		                     // with bonusFlags[3] set it becomes 34 + 34*10/100 = 37.
		                     this.drops[slot].value = this.monsters[monsterIdx].baseAttack - this.randomInt(this.monsters[monsterIdx].level);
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
		                     if (this.equippedAccessory == 34 && this.unlockCounter == 4 && this.debuffCount == 0 && this.charges[0] <= 0
		                           && this.monsters[monsterIdx].type == 23 && this.monsters[monsterIdx].elite) {
		                        bonuses[0] = 1;
		                        bonuses[1] = 0;
		                        bonuses[2] = 0;
		                        bonuses[3] = 0;
		                        item = 153;
		                        dropType = 2;
		                     }

		                     this.drops[slot].value = item;

		                     for(int k = 0; k < 4; ++k) {
		                        this.drops[slot].bonuses[k] = bonuses[k];
		                     }
		                  }

		                  // Quest items from type 0 share state 2 with type-2 items; type 3
		                  // becomes state 3 for values below 25 and state 4 otherwise, for example
		                  // 30 gives 4.
		                  if (dropType == 0) {
		                     this.drops[slot].state = 2;
		                  } else if (dropType != 1 && dropType != 2) {
		                     if (this.drops[slot].value < 25) {
		                        this.drops[slot].state = 3;
		                     } else {
		                        this.drops[slot].state = 4;
		                     }
		                  } else {
		                     this.drops[slot].state = (byte)dropType;
		                  }

		                  this.drops[slot].x = this.monsters[monsterIdx].x;
		                  this.drops[slot].y = this.monsters[monsterIdx].y;
		                  // A drop is placed only when it reaches this point, at the monster's
		                  // current position.
		                  this.drops[slot].sprite = 130;
		               }

		               expBlock:
		               if (this.level != 80 || this.mode2 != 99) {
		                  this.cooldown += this.monsters[monsterIdx].speed;
		                  if (this.cooldown >= this.expNeeded) {
		                     ++this.level;
		                     // At the cap the level and the added experience are both undone and
		                     // the block is left before mode2 is recomputed, so progress at level
		                     // 80 stays below 100%.
		                     if (this.level > 80) {
		                        --this.level;
		                        this.cooldown -= this.monsters[monsterIdx].speed;
		                        break expBlock;
		                     }

		                     this.cooldown -= this.expNeeded;
		                     // mode2 below divides by expNeeded as it stands after this call, so
		                     // it must run after the level change and before the percentage.
		                     this.initExpTable();
		                     this.messageTimer2 = 6;
		                     UiRenderer renderer = this.game.uiRenderer;
		                     if (renderer.effectImages[13] != null) {
		                        renderer.effectImages[13] = null;
		                     }

		                     UiRenderer.loadImageSeries(renderer.effectImages, 13, 14, "lvup_", 0);
		                     // Mode decides how gold and coins grow per level, always 8 in total;
		                     // maxHealth and maxDefense are then copied from them before
		                     // recalcStats.
		                     switch(this.mode) {
		                     case 0:
		                        this.gold += 5;
		                        this.coins += 3;
		                        break;
		                     case 1:
		                        this.gold += 4;
		                        this.coins += 4;
		                        break;
		                     case 2:
		                        this.gold += 3;
		                        this.coins += 5;
		                        break;
		                     default:
		                        break;
		                     }

		                     this.attackPower += 3;
		                     this.maxHealth = this.gold;
		                     this.maxDefense = this.coins;
		                     this.recalcStats();
		                  }

		                  // For example cooldown 45 with expNeeded 120 gives 37.5, stored as 37.
		                  this.mode2 = (byte)((int)((float)this.cooldown / (float)this.expNeeded * 100.0F));
		                  // These checks run after every experience gain, not only on a level-up,
		                  // and the else-if allows at most one unlock per kill.
		                  if (this.achievements[6] == 0 && this.level == 2) {
		                     this.unlockAchievement(6, 19);
		                  } else if (this.achievements[7] == 0 && this.level == 8) {
		                     this.unlockAchievement(7, 20);
		                  }
		               }

		               this.onMonsterKilled(monsterIdx);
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
		            this.activeSprite = this.monsters[otherIdx];
		            this.monsters[otherIdx] = this.monsters[monsterIdx];
		            this.monsters[monsterIdx] = this.activeSprite;
		         }
		      }
		   }
	}




}// End of class
