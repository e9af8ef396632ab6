/*
 * Holds the player's stats, equipment, map position and combat state, and advances combat one step
 * per call. recalcStats turns base attributes, the items listed in activeCards (filled by
 * updateEquipSlots) and bonusType into capped derived values. calcDamage then reads bombs as the
 * defence that reduces a monster's hit. updateSprites drives each step: it resolves the player's
 * pending action, lets monsters strike or fire, moves monster shots and the player's projectile 32
 * pixels along their direction, and sends overlaps to checkMonsterHits, which resolves only the
 * first monster found and then clears the flag of the source that hit. Shots and projectiles end
 * when they leave the screen area, meet tile 1 or 2, hit something, or reach seven steps.
 */
import java.util.Random;

public final class GameState {
   public GameScreen game = null;
   public int fontHeight = font.getHeight();
   private Random random = new Random();
   public byte[] buffTimers = new byte[3];
   public String[] messages = null;
   public byte mode = 0;
   public byte level = 50;
   public byte activeAttack = 0;
   public byte phase = 0;
   public int gold = 0;
   public int agility = 0;
   public int coins = 0;
   public int agility2 = 0;
   public int charm = 0;
   public int attackPower = 0;
   public int hp = 0;
   public int bonusDamage = 0;
   public int bombs = 0;
   public int accuracy = 0;
   public int critRate = 0;
   public int critChance = 0;
   public int atk = 0;
   public int def = 0;
   public int turn = 0;
   public int recoveryCounter = 0;
   public int buffTimer = 0;
   public byte activeItemRecovery = 0;
   public byte menuSound = 0;
   public byte equippedItem = 0;
   public byte[][] tileMap = new byte[61][60];
   public int cursorX = 0;
   public int cursorY = 0;
   public byte offsetX = 0;
   public byte offsetY = 0;
   public byte actionState = 0;
   public byte direction2 = 1;
   public byte actionDuration = 0;
   private int baseAgility = 0;
   private int baseDefense = 0;
   public byte bonusType = 0;
   /**
    * One entry per equipment slot 0 to 6, holding the item index plus one, so 0 means the slot is
    * empty. Slot 0 feeds applyWeaponBonus, slots 1 to 4 add to bombs and critRate, and slots 5 and
    * 6 select bonusFlags.
    */
   public byte[] activeCards = new byte[7];
   public int playerX = 0;
   public int playerY = 0;
   public byte pendingSpell = -1;
   public int expNeeded = 0;
   private byte activeMonster = 0;
   public Monster[] monsters = null;
   public byte enemyCount = 0;
   /**
    * Indexed by monster type, so type must be 0 or 1. Widths size a monster's overlap box in
    * isBlockedByMonster, and half a hitbox raises a monster's aim point and shot line above its y.
    */
   public byte[] spriteWidths = new byte[2];
   public byte[] hitboxes = new byte[2];
   public byte attackDir = 0;
   /**
    * Counts the player's projectile steps from 1 to 7 and wraps to 0; it keeps counting after the
    * projectile stops, so the counter always completes its seven-step cycle.
    */
   private byte attackTimer = 0;
   public boolean attacking = false;
   public int attackX = 0;
   public int attackY = 0;
   /**
    * Six on/off values rebuilt by recalcStats: entries 0 to 2 come from the slot 5 item's stats[0]
    * value 1 to 3, and entries 3 to 5 come the same way from slot 6.
    */
   private int[] bonusFlags = new int[6];
   public byte attackStyle = 0;
   public int targetX = 0;
   public int targetY = 0;
   /**
    * When set, a monster hit in checkMonsterHits switches to state 6. Only hits from sources 1 and
    * 2 clear it again.
    */
   private boolean criticalHit2 = false;
   /**
    * When set, checkMonsterHits turns a hit into area damage around the target instead of a single
    * rolled hit.
    */
   private boolean castingSpecial = false;
   public byte direction = 0;
   /**
    * Step counters for the two advanceShot sources; each is wrapped back to 0 when it reaches 7
    * while its flag is off.
    */
   private byte[] animTimers = new byte[2];
   public boolean attackFlag = false;
   public boolean counterFlag = false;
   public byte effectRadius = 0;
   /**
    * updateEquipSlots reads all 28 entries, so none may be null.
    */
   public Item[] items = new Item[28];

   /**
    * Computes the damage monster 0 deals to the player. Each level the monster has above the
    * player adds one point, bombs acts as defence, and the raw value never drops below 1. Example:
    * attack 30, gap 5 and bombs 20 give 15; type 13 adds a quarter for 18, and any other type adds
    * a third for 20.
    */
   private int calcDamage(int attackType) {
      int levelGap;
      if ((levelGap = this.monsters[0].level - this.level) <= 0) {
         levelGap = 0;
      }

      int defense = this.bombs;
      // In mode 0 with equippedItem 24 to 29 or 31 to 37, defence is cut to eight tenths, rounded
      // down; bombs 50 gives 400 / 10 = 40.
      if (this.mode == 0 && (this.equippedItem > 23 && this.equippedItem < 30 || this.equippedItem > 30 && this.equippedItem < 38)) {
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
   private void updateSprites() {
      // Action state 2 with pendingSpell 2 is resolved here. Outside mode 0, with actionDuration
      // 8, it launches a projectile; otherwise it strikes the monster directly in front.
      if (this.actionState == 2 && this.pendingSpell == 2) {
         if (this.mode != 0 && this.actionDuration == 8) {
            this.attacking = true;
            this.attackDir = this.direction2;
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

      // equippedItem 23 suspends every monster strike, shot launch, shot movement and shot timer
      // for this step.
      if (this.equippedItem != 23) {
         for(int i = 0; i < this.enemyCount; ++i) {
            // Cooldown -1 marks a monster ready to act: state 4 strikes on frame 1 and state 5
            // fires on frame 4, so each lands only on that one frame.
            if (this.monsters[i].state == 4 && this.monsters[i].cooldown == -1) {
               if (this.monsters[i].frame == 1) {
                  // Outside action state 3 the hit always lands. In state 3 it is stopped, with
                  // sound 11, only when areComplementary accepts the player's direction and the
                  // monster's facing; a hit that gets through resets the action state to 0.
                  if (this.actionState != 3) {
                     this.monsterHitsPlayer(i);
                  } else if (!areComplementary(this.direction2, this.monsters[i].facing)) {
                     this.monsterHitsPlayer(i);
                     this.actionState = 0;
                  } else {
                     this.playTimedSound(false, 11);
                  }
               }
            } else if (this.monsters[i].cooldown == -1 && this.monsters[i].state == 5 && this.monsters[i].frame == 4) {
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
                     this.monsters[i].shotY = this.monsters[i].y - this.hitboxes[this.monsters[i].type] / 2;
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
                        top = posY - 8 + this.hitboxes[this.monsters[i].type] / 2;
                        bottom = posY + 8 + this.hitboxes[this.monsters[i].type] / 2;
                        tile1 = this.tileAt(left + this.offsetX, posY + this.hitboxes[this.monsters[i].type] / 2 + this.offsetY, 1, 1);
                        tile2 = this.tileAt(left + 16 + this.offsetX, posY + this.hitboxes[this.monsters[i].type] / 2 + this.offsetY, 1, 1);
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
                        top = posY - 8 + this.hitboxes[this.monsters[i].type] / 2;
                        bottom = posY + 8 + this.hitboxes[this.monsters[i].type] / 2;
                        tile1 = this.tileAt(right + this.offsetX, posY + this.hitboxes[this.monsters[i].type] / 2 + this.offsetY, 1, 1);
                        tile2 = this.tileAt(right - 16 + this.offsetX, posY + this.hitboxes[this.monsters[i].type] / 2 + this.offsetY, 1, 1);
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
                     if (this.actionState != 3) {
                        this.monsterHitsPlayer(i);
                     } else if (!areComplementary(this.direction2, this.monsters[i].shotDir)) {
                        this.monsterHitsPlayer(i);
                        this.actionState = 0;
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
      // animTimers.
      if (this.attackFlag) {
         this.advanceShot(0);
      }

      if (this.animTimers[0] != 0 && !this.attackFlag) {
         ++this.animTimers[0];
         if (this.animTimers[0] == 7) {
            this.animTimers[0] = 0;
         }
      }

      if (this.counterFlag) {
         this.advanceShot(1);
      }

      if (this.animTimers[1] != 0 && !this.counterFlag) {
         ++this.animTimers[1];
         if (this.animTimers[1] == 7) {
            this.animTimers[1] = 0;
         }
      }

   }

   /**
    * Positive damage is stored as is, negative becomes 1, and zero leaves the previous damageTaken
    * untouched. hitState is set to 2 in every case, including a zero roll.
    */
   private void setHitResult(int damage) {
      if (damage > 0) {
         this.monsters[this.activeMonster].damageTaken = damage;
      } else if (damage < 0) {
         this.monsters[this.activeMonster].damageTaken = 1;
      }

      this.monsters[this.activeMonster].hitState = 2;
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
      switch(this.direction2) {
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
         if (!this.isClearOfRect(x, y, width, height, this.monsters[i].x - this.spriteWidths[this.monsters[i].type] / 2 + 8, this.monsters[i].y - 8, this.spriteWidths[this.monsters[i].type] - 16, 8)) {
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
            monsterY = this.monsters[index].y - this.hitboxes[this.monsters[index].type] / 2;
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
            this.targetY = this.monsters[this.activeMonster].y - this.hitboxes[this.monsters[this.activeMonster].type] / 2;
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

         // criticalHit2 puts the hit monster into state 6 at frame 0 with statusTimer set to
         // randomInt(10) + 10; source 0 leaves the flag set.
         if (this.criticalHit2) {
            this.monsters[this.activeMonster].state = 6;
            this.monsters[this.activeMonster].frame = 0;
            this.monsters[this.activeMonster].statusTimer = (byte)(this.randomInt(10) + 10);
         }

         if (source == 0) {
            this.attacking = false;
            return;
         }

         if (source == 1) {
            this.attackFlag = false;
            this.criticalHit2 = false;
            this.castingSpecial = false;
            return;
         }

         if (source == 2) {
            this.counterFlag = false;
            this.criticalHit2 = false;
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
            this.activeCards[this.items[i].slot] = (byte)(i + 1);
         }
      }

   }

   /**
    * Requires activeCards[0] to be non-zero. Adds the slot 0 item's stats[0], its upgrade growth
    * and its stats[1] to base; base 20, stats[0] 40, upgrade 3 and stats[1] 5 give 20 + 40 + 9 + 5
    * = 74.
    */
   private int applyWeaponBonus(int base) {
      return base + (this.items[this.activeCards[0] - 1].stats[0] + sumGrowth(this.items[this.activeCards[0] - 1].stats[0], this.items[this.activeCards[0] - 1].upgrade) + this.items[this.activeCards[0] - 1].stats[1]);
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
               this.attackPower = this.applyWeaponBonus(this.gold);
               // In mode 0, hp stays 0 even with an item in slot 0.
               this.hp = 0;
            } else {
               this.attackPower = 0;
               this.hp = 0;
            }

            // Mode 0 example: gold 40, coins 16 and agility 20 give bombs 5 + 2 = 7, accuracy 100
            // + 30 = 130, critRate 5 and critChance 4.
            this.bombs = this.gold / 8;
            this.accuracy = 100 + this.agility * 150 / 100;
            this.critRate = this.agility / 4;
            this.critChance = this.agility / 5;
            this.bonusDamage = this.charm << 1;
            this.baseAgility = this.coins / 5 + 3;
            this.baseDefense = this.agility2 / 5 + 2;
            this.bombs += this.coins / 8;
            break;
         case 1:
            if (this.activeCards[0] != 0) {
               this.attackPower = this.applyWeaponBonus(this.gold);
               // Mode 1 scales this second value from agility through the same slot 0 bonus; mode
               // 2 scales it from charm times 1.5.
               this.hp = this.applyWeaponBonus(this.agility);
            } else {
               this.attackPower = 0;
               this.hp = 0;
            }

            this.bombs = this.gold / 8;
            this.accuracy = 100 + this.agility * 150 / 100;
            this.critRate = this.agility / 3;
            this.critChance = this.agility / 3;
            this.bonusDamage = this.charm << 1;
            this.baseAgility = this.coins / 5 + 2;
            this.baseDefense = this.agility2 / 5 + 2;
            // Modes 1 and 2 add a third of coins to bombs instead of an eighth.
            this.bombs += this.coins / 3;
            break;
         case 2:
            if (this.activeCards[0] != 0) {
               this.attackPower = this.applyWeaponBonus(this.gold);
               this.hp = this.applyWeaponBonus(this.charm * 15 / 10);
            } else {
               this.attackPower = 0;
               this.hp = 0;
            }

            this.bombs = this.gold / 8;
            this.accuracy = 100 + (this.agility << 1);
            this.critRate = this.agility / 4;
            this.critChance = this.agility / 3;
            this.bonusDamage = this.charm;
            this.baseAgility = this.coins / 5 + 2;
            this.baseDefense = this.agility2 / 5 + 3;
            this.bombs += this.coins / 3;
      }

      // The slot 0 item's stats[3] and stats[4] add to accuracy and critChance before the caps.
      if (this.activeCards[0] != 0) {
         this.accuracy += this.items[this.activeCards[0] - 1].stats[3];
      }

      if (this.activeCards[0] != 0) {
         this.critChance += this.items[this.activeCards[0] - 1].stats[4];
      }

      // Slots 1 to 4 each add base, growth and flat stats to bombs, and stats[2] to critRate.
      for(int i = 1; i < 5; ++i) {
         if (this.activeCards[i] != 0) {
            this.bombs += this.items[this.activeCards[i] - 1].stats[0] + this.items[this.activeCards[i] - 1].stats[1] + sumGrowth(this.items[this.activeCards[i] - 1].stats[0], this.items[this.activeCards[i] - 1].upgrade);
            this.critRate += this.items[this.activeCards[i] - 1].stats[2];
         }
      }

      // bonusFlags are cleared before being set, so an empty slot 5 or 6 leaves its entries at 0;
      // stats[0] values outside 1 to 3 set nothing.
      for(int i = 0; i < 6; ++i) {
         this.bonusFlags[i] = 0;
      }

      if (this.activeCards[5] != 0) {
         switch(this.items[this.activeCards[5] - 1].stats[0]) {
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
         switch(this.items[this.activeCards[6] - 1].stats[0]) {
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

      // bonusType applies one boost after all items: type 1 raises attackPower and hp by half (100
      // becomes 150), type 2 raises bombs by half, and types 3 to 5 add flat points.
      if (this.bonusType == 1) {
         this.attackPower += this.attackPower / 2;
         this.hp += this.hp / 2;
      } else if (this.bonusType == 2) {
         this.bombs += this.bombs / 2;
      } else if (this.bonusType == 3) {
         this.accuracy += 25;
      } else if (this.bonusType == 4) {
         this.critChance += 30;
      } else if (this.bonusType == 5) {
         this.critRate += 25;
      }

      // Caps are 999 for the point values and 99 for the two rates; atk and def are only capped
      // here, not computed.
      if (this.attackPower > 999) {
         this.attackPower = 999;
      }

      if (this.hp > 999) {
         this.hp = 999;
      }

      if (this.bombs > 999) {
         this.bombs = 999;
      }

      if (this.critChance > 99) {
         this.critChance = 99;
      }

      if (this.critRate > 99) {
         this.critRate = 99;
      }

      if (this.atk > 999) {
         this.atk = 999;
      }

      if (this.def > 999) {
         this.def = 999;
      }

   }
}
