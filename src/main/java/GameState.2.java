/*
 * Holds the player's stats, position, inventory, floor drops and monsters for a play session, and
 * advances them one frame per update() call. update() first counts down the idle-sound timer, then
 * steps the state machine chosen by actionState (idle, walk, turn to target, special move, basic
 * attack, job change). Each state has its own frame counter and returns to idle when it is done.
 * It then derives the player's screen position, ages buffs and status effects, regenerates health
 * and defense, checks for death and collects drops under the player. Last it runs the boss or
 * monster update and then the sprite update.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;

public final class GameState {
   public GameScreen game = null;
   /**
    * MIDP font with face 0, style 0 and size 8 (system, plain, small); fontHeight is read from it
    * once, when the object is built.
    */
   private Font font = Font.getFont(0, 0, 8);
   public int fontHeight = font.getHeight();
   private Random random = new Random();
   public byte[] pairValues = new byte[2];
   public byte[] tripleValues = new byte[3];
   public long savedTime = 0L;
   public int[] counters = new int[8];
   public String[] texts = null;
   public byte mode = 0;
   /**
    * Starts at 50; move 6 compares each monster's hp with this value to pick that monster's reset
    * chance.
    */
   public byte level = 50;
   /**
    * Active status effect from a picked-up drop: 0 for none, otherwise 1 to 3, which also index
    * the duration table in update() (180, 20 and 100 ticks).
    */
   public byte activeAttack = 0;
   public byte subState = 0;
   public int exp = 0;
   public int expNext = 0;
   public int magic = 0;
   public int attackPower = 0;
   public int hp = 0;
   public int speed = 0;
   public int atk = 0;
   public int def = 0;
   public int health = 0;
   public int defenseCurrent = 0;
   public int turn = 0;
   public int coinsGained = 0;
   public int kills = 0;
   public boolean hasSave = false;
   public byte jobType = 0;
   /**
    * Counts down once per tick, and the idle sound in update() can play only while it is zero;
    * finishing a move or dying sets it back to 20.
    */
   public byte actionTimer = 0;
   public byte equippedItem = 0;
   public String playerName = null;
   public byte[][] mapTiles = new byte[61][60];
   public int mapX = 0;
   public int mapY = 0;
   public byte tileX = 0;
   public byte tileY = 0;
   /**
    * Selects the branch of update(): 0 idle, 1 walking, 2 turning to a target, 4 special move, 5
    * basic attack, 6 job change; any other value does nothing in the switch.
    */
   public byte actionState = 0;
   /**
    * Current facing, 0 to 3; the hit boxes in update() treat 0 as up (smaller y), 1 as down, 2 as
    * left and 3 as right.
    */
   public byte direction2 = 1;
   private byte defaultFacing = 1;
   public byte actionDuration = 0;
   /**
    * Wraps from 239 back to 0, so it runs 0 to 238 and sets the timing of health and defense
    * regeneration.
    */
   private int ticks = 0;
   /**
    * Health added at each regeneration tick; baseDefense does the same for defenseCurrent.
    */
   private int baseAgility = 0;
   private int baseDefense = 0;
   public boolean attackQueued = false;
   public byte bonusType = 0;
   public byte buffStep = 0;
   private int buffCounter = 0;
   private int effectTicks = 0;
   public byte effectFrame = 0;
   /**
    * Recomputed every tick from 120 and 164 plus moveOffX/moveOffY, after the action switch, so
    * hit boxes built inside the switch use the previous tick's position.
    */
   public int playerX = 0;
   public int playerY = 0;
   private int moveOffX = 0;
   private int moveOffY = 0;
   /**
    * Frame counter shared by action states 1, 2, 5 and 6; -1 means the state has not run its first
    * tick yet, and each state cycles it or sets it back to -1 when done.
    */
   public byte pendingSpell = -1;
   public byte[] moveSteps = new byte[2];
   /**
    * Index into monsters of the current target, used by every single-target hit and by the state 7
    * checks in update().
    */
   private byte activeMonster = 0;
   /**
    * When this counts down to zero in state 1, the facing snaps back to defaultFacing.
    */
   public byte resetTimer = 0;
   /**
    * Starts at -1; picking up a status-effect drop sets it to 1.
    */
   public byte monsterAttacked = -1;
   /**
    * Must be 0 to 2 whenever state 2 runs, because it indexes the three-column duration table
    * there.
    */
   public byte powerBonusLevel = 0;
   public long lastActionTime = 0L;
   public boolean canAct = false;
   public Monster[] monsters = null;
   public byte enemyCount = 0;
   /**
    * Width for each monster kind, indexed by Monster.kind; used to build each monster's collision
    * strip.
    */
   public byte[] monsterWidths = new byte[2];
   private byte attackTimer = 0;
   public boolean attacking = false;
   /**
    * Which special move state 4 plays (0 to 14); moveFrame is that move's frame and starts from
    * -1, so the first tick is frame 0.
    */
   public byte currentMove = -1;
   public byte moveFrame = -1;
   private boolean criticalHit2 = false;
   private boolean castingSpecial = false;
   /**
    * Shot direction, copied from direction2 at the moment a shot move fires.
    */
   public byte direction = 0;
   public boolean attackFlag = false;
   public boolean counterFlag = false;
   /**
    * Set to 15 to 18 on each hit, with the value chosen per move.
    */
   public byte effectRadius = 0;
   /**
    * 28 inventory slots; id 0 marks an empty slot, and values[1] holds the stack count, which
    * pickups keep at 99 or below.
    */
   public Item[] items = new Item[28];
   /**
    * 18 floor drops; a drop counts as present while its timer is above 0. Every element must be
    * non-null, since the pickup loop reads all 18 each tick.
    */
   public Drop[] drops = new Drop[18];

   /**
    * Advances one frame and should be called once per game tick. The order matters: the action
    * state runs first, then position, timers and pickups, then monsters and sprites.
    */
   public final void update() {
      if (this.actionTimer > 0) {
         --this.actionTimer;
      } else if (!this.game.playerData.locked && this.game.musicOn && !this.hasSave && this.game.stateId == 6) {
         this.playTimedSound(true, 5);
      }

      // Labeled so that state 2 can abort with break tick. That skips position, buffs,
      // regeneration, death and pickups for this frame, but not the monster and sprite updates
      // after the block.
      tick: {
         switch (this.actionState) {
            case 0:
               // Idle holds the shared counter at -1, so the next state starts from its first
               // frame.
               this.pendingSpell = -1;
               break;
            case 1:
               if (this.resetTimer > 0) {
                  --this.resetTimer;
                  if (this.resetTimer == 0) {
                     this.direction2 = this.defaultFacing;
                  }
               }

               // canStep decides whether stepMove advances the position on this tick.
               if (this.canStep()) {
                  this.stepMove();
               }

               // Walk animation counter: -1 on entry becomes 0, then it cycles 0, 1, 2, 3, 0.
               ++this.pendingSpell;
               if (this.pendingSpell == 4) {
                  this.pendingSpell = 0;
               }
               break;
            case 2:
               if (this.pendingSpell == -1) {
                  // try the four facings, starting from the current one
                  byte facing = this.direction2;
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
                        // that is 32 wide. A monster counts as in the way when rectsDisjoint
                        // returns false.
                        if (!this.rectsDisjoint(boxX, boxY, boxW, boxH,
                              this.monsters[m].x - this.monsterWidths[this.monsters[m].kind] / 2 + 8,
                              this.monsters[m].y - 8, this.monsterWidths[this.monsters[m].kind] - 16, 8)) {
                           clear = false;
                           break;
                        }
                     }

                     // The player turns toward the first direction whose box meets a monster; if
                     // none do, the facing is left unchanged.
                     if (!clear) {
                        this.direction2 = (byte) dir;
                        break;
                     }
                  }

                  // Duration table indexed by powerBonusLevel: row 0 is used in mode 0, and row 1
                  // in other modes when canPlace() is false.
                  byte[][] b3 = new byte[][]{{4, 8, 4}, {4, 4, 8}};
                  if (this.mode != 0) {
                     if (!this.canPlace()) {
                        this.actionDuration = b3[1][this.powerBonusLevel];
                     } else {
                        // In a non-zero mode with canPlace() true, a running attack or a non-zero
                        // attackTimer cancels the turn: the state goes back to idle, the counter
                        // resets, and break tick skips the rest of this frame's per-tick updates.
                        if (this.attacking || this.attackTimer != 0) {
                           this.pendingSpell = -1;
                           this.actionState = 0;
                           break tick;
                        }

                        this.actionDuration = 8;
                     }
                  } else {
                     this.actionDuration = b3[0][this.powerBonusLevel];
                  }
               }

               // The turn lasts four ticks: the counter goes from -1 to 0 on the setup tick, then
               // 1, 2 and 3, and at 3 the turn finishes and records the time.
               ++this.pendingSpell;
               if (this.pendingSpell == 3) {
                  this.pendingSpell = -1;
                  this.actionState = 0;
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
                        switch (this.direction2) {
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
                     this.applyDirection((int) this.moveFrame);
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
                     // shot direction and its origin. Move 5 also sets criticalHit2 when
                     // randomInt(100) < 35.
                     if (this.moveFrame == 4) {
                        this.actionDuration = 8;
                        this.attackFlag = true;
                        this.direction = this.direction2;
                        this.setShotOrigin(0);
                        if (this.randomInt(100) < 35) {
                           this.criticalHit2 = true;
                        }

                        this.effectRadius = 18;
                     }

                     if (this.moveFrame == 2) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 5;
                     break;
                  case 6:
                     // At frame 8, unless equippedItem is 23, 29, 31, 37 or 39, every monster
                     // loses its alert and may be reset. The reset threshold out of randomInt(100)
                     // depends on hp against level: with level 50, hp 50 uses 80, hp 55 (within 10
                     // above) uses 40, and hp 70 uses 20.
                     if (this.moveFrame == 8 && this.equippedItem != 23 && this.equippedItem != 31 && this.equippedItem != 37 && this.equippedItem != 29 && this.equippedItem != 39) {
                        for (int m = 0; m < this.enemyCount; m++) {
                           this.monsters[m].alerted = false;
                           if (this.monsters[m].hp <= this.level) {
                              if (this.randomInt(100) < 80) {
                                 this.resetMonster(m);
                              }
                           } else if (this.monsters[m].hp - this.level < 10) {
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
                        this.direction = this.direction2;
                        this.setShotOrigin(0);
                        this.effectRadius = 17;
                     }

                     // Move 7 fires a second shot two frames after the first, using counterFlag
                     // and origin 1.
                     if (this.moveFrame == 5) {
                        this.actionDuration = 8;
                        this.counterFlag = true;
                        this.direction = this.direction2;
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
                        this.direction = this.direction2;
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
                        // At frame 6, half of hp is added to health, and refreshStats runs
                        // straight after.
                        this.health += this.hp / 2;
                        this.refreshStats();
                     }

                     if (this.moveFrame == 4) {
                        this.playTimedSound(false, 6);
                     }

                     endFrame = 8;
                     break;
                  case 11:
                     // Frames 6 and 8 hit an area 64 wide and 80 deep ahead of the player, placed
                     // by direction2 in the same way as move 2's strip.
                     if (this.moveFrame == 6 || this.moveFrame == 8) {
                        int left = 0;
                        int right = 0;
                        int top = 0;
                        int bottom = 0;
                        switch (this.direction2) {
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
                     // Odd frames below 10 (1, 3, 5, 7, 9) hit the target using hp as the attack
                     // power. Health is added only when the target is not in state 7 and the hit
                     // dealt damage, and the amount depends on the frame.
                     if (this.moveFrame < 10 && this.moveFrame % 2 == 1 && !this.isBlockedByMonster()) {
                        int dealt = this.computeDamageTo(this.hp, this.activeMonster);
                        if (this.monsters[this.activeMonster].state != 7 && dealt > 0) {
                           if (this.moveFrame == 3) {
                              this.health += this.hp / 8;
                           } else if (this.moveFrame == 6) {
                              this.health += this.hp / 6;
                           } else if (this.moveFrame == 9) {
                              this.health += this.hp / 4;
                           }
                        }

                        this.effectRadius = 15;
                        if (this.moveFrame == 3 || this.moveFrame == 7) {
                           this.playTimedSound(false, 8);
                        }
                     }

                     // Runs on every frame of this move, not only on hit frames.
                     this.refreshStats();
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
                  this.actionState = 0;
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

               // Basic attack, on counter 3 with an attack queued: for equippedItem 31 or 39 only
               // sound 12 plays. Otherwise, if the target is not in state 7 and not blocked,
               // damage is rolled and applied through setHitResult, and actionDuration becomes 4;
               // a zero roll or a block also plays sound 12.
               ++this.pendingSpell;
               if (this.attackQueued) {
                  if (this.pendingSpell == 3 && (this.equippedItem == 39 || this.equippedItem == 31)) {
                     this.playTimedSound(false, 12);
                  } else if (this.pendingSpell == 3 && this.monsters[this.activeMonster].state != 7) {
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
               if (this.pendingSpell == 4) {
                  this.attackQueued = false;
                  this.pendingSpell = -1;
                  this.actionState = 0;
               }
               break;
            case 6:
               // Job change sequence: frame 0 loads job images, frame 1 plays a sound, and frame 6
               // frees frameImages 0 to 19, switches the game to state 5 and restarts the level.
               // Each early break ends only this tick's switch.
               ++this.pendingSpell;
               if (this.pendingSpell == 0) {
                  this.game.uiRenderer.loadJobImages();
                  break;
               }

               if (this.pendingSpell == 1) {
                  this.playTimedSound(false, 3);
                  break;
               }

               if (this.pendingSpell == 6) {
                  for (int k = 0; k < 20; k++) {
                     this.game.uiRenderer.frameImages[k] = null;
                  }

                  this.game.setState((byte) 5);
                  this.restartLevel();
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
                  this.game.uiRenderer.bonusImages[k] = null;
               }
            }
         }

         if (this.activeAttack != 0) {
            // Status effect lengths in ticks for activeAttack 1, 2 and 3.
            int[] durations = new int[]{180, 20, 100};
            ++this.effectFrame;
            if (this.effectFrame == 3) {
               this.effectFrame = 0;
            }

            ++this.effectTicks;
            // Effect 1 drains 2 health every fifth tick and ends early once health drops below 3;
            // over its full 180 ticks that is 36 drains, or 72 health.
            if (this.activeAttack == 1 && this.effectTicks % 5 == 0) {
               this.health -= 2;
            }

            if (this.effectTicks >= durations[this.activeAttack - 1] || this.activeAttack == 1 && this.health < 3) {
               // Ending effect 3 while walking calls cycleDirection again, matching the call made
               // when effect 3 was picked up.
               if (this.actionState == 1 && this.activeAttack == 3) {
                  this.cycleDirection();
               }

               this.effectTicks = 0;
               this.activeAttack = 0;
            }
         }

         ++this.ticks;
         if (this.ticks == 239) {
            this.ticks = 0;
         }

         // With ticks running 0 to 238, health regenerates at ticks 0, 60, 120 and 180 while below
         // atk, and defense at 0, 40, ..., 200 while below def; neither is clamped to its cap.
         if (this.ticks % 60 == 0 && this.health < this.atk) {
            this.health += this.baseAgility;
            this.refreshStats();
         }

         if (this.ticks % 40 == 0 && this.defenseCurrent < this.def) {
            this.defenseCurrent += this.baseDefense;
            this.refreshStats();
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
         for (int i6 = 0; i6 < 18; ++i6) {
            // A drop is under the player when its x is within 8 of playerX and the point 8 above
            // the player lies between the drop's y minus 16 and its y.
            if (this.drops[i6].timer > 0 && this.drops[i6].x - 8 <= this.playerX && this.drops[i6].x + 8 >= this.playerX && this.drops[i6].y - 16 <= this.playerY - 8 && this.drops[i6].y >= this.playerY - 8) {
               // Coins add to turn, which is capped at 9,999,999, and to coinsGained, which has no
               // cap.
               if (this.drops[i6].type == 1) {
                  this.turn += this.drops[i6].value;
                  if (this.turn > 9999999) {
                     this.turn = 9999999;
                  }

                  this.coinsGained += this.drops[i6].value;
                  this.showMessage("" + this.drops[i6].value + " 钱币");
                  this.playTimedSound(false, 13);
                  this.drops[i6].collect();
               } else {
                  if (this.drops[i6].type == 2 || this.drops[i6].type == 5) {
                     // Values 170 to 172 are status effects rather than items: they start
                     // activeAttack 1 to 3, where 171 also cancels the current action and 172
                     // calls cycleDirection. Any value above 169 sets monsterAttacked and is
                     // collected, and the break ends the whole pickup loop.
                     if (this.drops[i6].value > 169) {
                        if (this.drops[i6].value == 170) {
                           this.activeAttack = 1;
                        } else if (this.drops[i6].value == 171) {
                           this.activeAttack = 2;
                           this.actionState = 0;
                        } else if (this.drops[i6].value == 172) {
                           this.activeAttack = 3;
                           this.cycleDirection();
                        }

                        this.monsterAttacked = 1;
                        this.drops[i6].collect();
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

                        if (this.items[slot].id == this.drops[i6].value) {
                           if (this.items[slot].values[1] < 99) {
                              ++this.items[slot].values[1];
                              this.showMessage("" + this.items[slot].name);
                              this.checkAchievement(this.drops[i6].value);
                              this.playTimedSound(false, 13);
                              this.drops[i6].collect();
                              break;
                           }

                           this.showMessage("超过最大值!!");
                           break;
                        }

                        if (this.items[slot].id == 0) {
                           this.setCard(slot, this.drops[i6].value, 1, 0, 0, 0);
                           this.showMessage("" + this.items[slot].name);
                           this.checkAchievement(this.drops[i6].value);
                           this.playTimedSound(false, 13);
                           this.drops[i6].collect();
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
                  if (this.drops[i6].type == 3 || this.drops[i6].type == 4) {
                     for (int slot = 0; slot < 28; ++slot) {
                        if (this.items[slot].id == 0) {
                           this.setCard(slot, this.drops[i6].value, this.drops[i6].stats[0], this.drops[i6].stats[1], this.drops[i6].stats[2], this.drops[i6].stats[3]);
                           this.showMessage("" + this.items[slot].name);
                           this.playTimedSound(false, 13);
                           this.drops[i6].collect();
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

      // For equippedItem 23, 29 and 37, a boss routine (0, 1 or 2) replaces the normal monster
      // update; this runs even when state 2 broke out of the tick block.
      switch (this.equippedItem) {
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

      // Sprites update last, after all of this tick's position and monster changes.
      this.updateSprites();
   }

}
