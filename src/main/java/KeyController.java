/*
 * Turns raw key presses and releases into changes on a GameScreen and the GameState it holds in
 * gameLogic. handleKey switches on game.stateId, then usually on menuPages[0] and menuPages[1], to
 * find the screen and step the key belongs to. Most branches pass the code through mapKey, so a
 * soft key and its number-pad twin hit the same case labels. handleKeyRelease acts only in
 * gameplay (state 6): it ends holds and spots a double tap of a direction key, sharing
 * lastKeyTime, repeatPending and pendingKey with beginHold. Small helpers wrap cursors, move grid
 * cursors, wrap panel text and drive sound, and most exits back to gameplay reload job images,
 * zero frameDelayOffset and write stateId 6 directly instead of calling setState.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class KeyController {
   /**
    * Screen whose stateId, gameLogic, uiRenderer, scenePlayer and frameDelayOffset every handler
    * reads and writes. Only the constructor assigns it, and no handler checks it for null, so a
    * controller needs a real screen from the start.
    */
   private GameScreen game = null;
   /**
    * Set by each menu exit that writes stateId 6 directly and by the quit-to-title path. While it
    * is true, confirm on the state 2 row menu and the -7 key in gameplay do nothing. No code in
    * this class sets it back to false.
    */
   public boolean menuJustClosed = false;

   /**
    * Milliseconds of the last direction press (stamped by beginHold) or of the release that armed
    * a double tap. Both 180 ms windows in handleKeyRelease and beginHold are measured from it.
    */
   private long lastKeyTime = 0L;
   /**
    * True from the moment a quick release arms a double tap until the second release completes it
    * or beginHold finds it older than 180 ms.
    */
   private boolean repeatPending = false;
   /**
    * Raw key code of the release that armed the double tap. The second release is compared by raw
    * code, not by the mapped value, so two keys that map to the same direction do not pair up.
    */
   private int pendingKey = 0;

   /**
    * Only stores the screen. The double-tap fields start cleared, and menuJustClosed starts false.
    */
   public KeyController(GameScreen game) {
      this.game = game;
   }

   /**
    * Every key switch in this class goes through this wrapper. The only raw comparison is the
    * pendingKey check in handleKeyRelease.
    */
   private static int mapKey(int key) {
      return KeyMap.mapKey(key);
   }

   // 按键按下
   public final void handleKey(int keyCode) {
      switch (game.stateId) {
         case 0:
            // In state 0 a key only takes effect after counters[0] passes 30.
            if (game.gameLogic.counters[0] > 30) {
               game.setState((byte) 99);
            }
            break;

         case 1:
            // State 1 reacts to every key the same way: it stops the sound and moves to state 2.
            stopSound();
            game.setState((byte) 2);
            break;

         case 2:
            // Every key in state 2 stops the current sound first, even a key that then matches no
            // case.
            stopSound();
            switch (mapKey(keyCode)) {
               case -5:
               case Canvas.KEY_NUM5:
                  // Confirm is ignored while menuJustClosed is set. The menu exits in state 13 and
                  // onward set it.
                  if (!menuJustClosed) {
                     // cursors[0] is one of six rows, 0..5, kept in range by the two cycle calls
                     // below with count 6. Row 1 loads the slot info after setState so the slot
                     // screen has it. Row 5 calls destroyGame.
                     switch (game.gameLogic.cursors[0]) {
                        case 0:
                           game.setState((byte) 3);
                           break;
                        case 1:
                           game.setState((byte) 7);
                           game.gameLogic.loadSlotInfo();
                           break;
                        case 2: // 选项
                           game.setState((byte) 8);
                           break;
                        case 3:
                           game.setState((byte) 9);
                           break;
                        case 4:
                           game.setState((byte) 34);
                           break;
                        case 5:
                           game.destroyGame();
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case -2:
               case Canvas.KEY_NUM8:
                  // Keys -2 and 8 step to the next row and -1 and 2 to the previous one. Both
                  // wrap, so for example row 5 goes to row 0. Each move plays the cursor sound
                  // before the cursor changes.
                  playCursorSound(false);
                  cycleIndexUp(0, 6);
                  break;
               case -1:
               case Canvas.KEY_NUM2:
                  playCursorSound(false);
                  cycleIndexDown(0, 6);
                  break;
               default:
                  break;
            }
            break;

         case 3:
            // menuPages[0] chooses the page. Page 0 picks one of three stat templates, page 1
            // spends points, page 2 shows one description line, and page 3 is a two-way confirm.
            switch (game.gameLogic.menuPages[0]) {
               case 0:
                  switch (mapKey(keyCode)) {
                     case -7:
                        // Backing out to state 2 also puts the row cursor back on 0.
                        game.setState((byte) 2);
                        setIndex(0, 0);
                        break;
                     case -5:
                     case Canvas.KEY_NUM5: {
                        setSubState(0, (byte) 1);
                        GameState state = game.gameLogic;
                        // Each row is one template, in the order strength, agility, intelligence,
                        // vitality, wisdom, healthMax, manaMax. cursors[0] (0..2) picks the row.
                        // For example cursor 1 gives strength 40, agility 80 and healthMax 320.
                        int[][] baseStats = new int[][] { { 60, 40, 60, 20, 20, 600, 120 }, { 40, 80, 40, 20, 20, 320, 160 }, { 20, 20, 40, 60, 60, 240, 600 } };
                        // mode keeps the template index. spendPoint and refundPoint later read it
                        // to choose the healthMax and manaMax step sizes.
                        state.mode = state.cursors[0];
                        state.strength = baseStats[state.cursors[0]][0];
                        state.agility = baseStats[state.cursors[0]][1];
                        state.intelligence = baseStats[state.cursors[0]][2];
                        state.vitality = baseStats[state.cursors[0]][3];
                        state.wisdom = baseStats[state.cursors[0]][4];
                        state.healthMax = baseStats[state.cursors[0]][5];
                        state.manaMax = baseStats[state.cursors[0]][6];
                        state.points = 10;

                        // mode was just set from cursors[0], so indexing by mode picks the same
                        // row as the stat assignments above.
                        for (int i = 0; i < 5; i++) {
                           state.counters[i] = baseStats[state.mode][i];
                        }

                        // counters[0..5] is the lower limit that refundPoint may not go under.
                        // counters[5] holds the starting points so that refunds can't go past them.
                        state.counters[5] = state.points;
                        setPanelText(0, game.gameLogic.currentText, 9, 116);
                        setIndex(1, 0);
                        break;
                     }
                     case -4:
                     case Canvas.KEY_NUM6:
                        cycleIndexUp(0, 3);
                        setPanelText(0, game.gameLogic.currentText, game.gameLogic.cursors[0] + 1, 116);
                        break;
                     case -3:
                     case Canvas.KEY_NUM4:
                        cycleIndexDown(0, 3);
                        setPanelText(0, game.gameLogic.currentText, game.gameLogic.cursors[0] + 1, 116);
                        break;
                     default:
                        break;
                  }
                  break;
               case 1:
                  switch (mapKey(keyCode)) {
                     case -7:
                        // Going back does not undo spent points. Confirming a template again
                        // rewrites every stat and resets points to 10.
                        setSubState(0, (byte) 0);
                        setPanelText(0, game.gameLogic.currentText, game.gameLogic.cursors[0] + 1, 116);
                        break;
                     case -5:
                     case Canvas.KEY_NUM5:
                        if (game.gameLogic.points == 0) {
                           setSubState(0, (byte) 3);
                           setPanelText(0, game.gameLogic.currentText, 4, 116);
                           setIndex(2, 0);
                        }
                        break;
                     case -4:
                     case Canvas.KEY_NUM6:
                        // Right spends one point on the stat at cursors[1] (0..4). Left refunds
                        // one, but never below the template values saved in counters.
                        spendPoint(game.gameLogic.cursors[1]);
                        break;
                     case -3:
                     case Canvas.KEY_NUM4:
                        refundPoint(game.gameLogic.cursors[1], game.gameLogic.counters);
                        break;
                     case -2:
                     case Canvas.KEY_NUM8:
                        // cursors[1] wraps over the five stats, so moving on from wisdom (4)
                        // returns to strength (0).
                        cycleIndexUp(1, 5);
                        break;
                     case -1:
                     case Canvas.KEY_NUM2:
                        cycleIndexDown(1, 5);
                        break;
                     case Canvas.KEY_STAR:
                        setSubState(0, (byte) 2);
                        setPanelText(0, game.gameLogic.currentText, game.gameLogic.cursors[1] + 10, 99);
                        break;
                     default:
                        break;
                  }
                  break;
               case 2:
                  setSubState(0, (byte) 1);
                  setPanelText(0, game.gameLogic.currentText, 9, 116);
                  break;
               case 3:
                  switch (mapKey(keyCode)) {
                     case -7:
                        setSubState(0, (byte) 1);
                        setPanelText(0, game.gameLogic.currentText, 9, 116);
                        break;
                     case -5:
                     case Canvas.KEY_NUM5:
                        // cursors[2] 0 accepts and moves to state 4. The other value (the cycle
                        // count of 2 leaves only 1) returns to spending and keeps the points
                        // already placed.
                        if (game.gameLogic.cursors[2] == 0) {
                           game.setState((byte) 4);
                        } else {
                           setSubState(0, (byte) 1);
                           setPanelText(0, game.gameLogic.currentText, 9, 116);
                        }
                        break;
                     case -4:
                     case Canvas.KEY_NUM6:
                        cycleIndexUp(2, 2);
                        break;
                     case -3:
                     case Canvas.KEY_NUM4:
                        cycleIndexDown(2, 2);
                        break;
                     default:
                        break;
                  }
                  break;
               default:
                  break;
            }
            break;

         case 4:
            switch (mapKey(keyCode)) {
               // State 4 reacts only to #. It stops the sound, sets nextScene to 0 and moves to
               // state 5.
               case Canvas.KEY_POUND:
                  stopSound();
                  game.gameLogic.nextScene = 0;
                  game.setState((byte) 5);
                  break;
               default:
                  break;
            }
            break;

         case 6: {
            GameState state = game.gameLogic;
            // Gameplay input is ignored when health is 0 or less, while statusEffect is 2, and while
            // inputState is 4 or 6. While inputState is 5, only the two confirm keys get through, so
            // that the double-tap action can be confirmed.
            if (state.health > 0 && state.statusEffect != 2 && state.inputState != 4 && state.inputState != 6
                  && (state.inputState != 5 || mapKey(keyCode) == -5 || mapKey(keyCode) == Canvas.KEY_NUM5)) {
               switch (mapKey(keyCode)) {
                  // Leaving to state 20 is blocked while menuJustClosed is set.
                  case -7:
                     if (!menuJustClosed) {
                        // -7 stops the sound, releases job images 0 and clears inputState, so no
                        // hold, action or target mode survives into state 20.
                        stopSound();
                        game.uiRenderer.releaseJobImages(0);
                        state.inputState = 0;
                        game.setState((byte) 20);
                     }
                     break;
                  case -6:
                     // -6 opens the menu in state 13 on its first tab (menuPages[0] 0). It does
                     // the same cleanup as -7 but does not check menuJustClosed.
                     stopSound();
                     game.uiRenderer.releaseJobImages(0);
                     state.inputState = 0;
                     state.menuPages[0] = 0;
                     game.setState((byte) 13);
                     break;
                  case -5:
                  case Canvas.KEY_NUM5:
                     // Confirm starts an action only when idle (inputState 0), not holding
                     // (actionFrame -1), off maps 0 and 38, and with activeCards[0] set. This block breaks
                     // out, so the dialog handling below runs only when these conditions fail.
                     if (state.inputState == 0 && state.actionFrame == -1 && state.mapId != 0 && state.mapId != 38 && state.activeCards[0] != 0) {
                        // inputState 2 marks an action started. From here on the idle test above
                        // fails, so further confirms skip this block until inputState returns to
                        // 0.
                        state.inputState = 2;
                        // 250ms 内连续按下确定键
                        if (System.currentTimeMillis() - state.lastActionTime < 250L && state.canAct) {
                           state.canAct = false;
                           state.powerBonusLevel++;
                           // powerBonusLevel cycles 0, 1, 2 and back to 0. A quick press at level
                           // 2 wraps it to 0, not 3.
                           if (state.powerBonusLevel == 3) {
                              state.powerBonusLevel = 0;
                           }
                        } else {
                           // A slow press, or one made while canAct is false, always restarts the
                           // bonus at 0. Both branches clear canAct.
                           state.powerBonusLevel = 0;
                           state.canAct = false;
                        }
                        break;
                     }
                     // In the double-tap state, the first confirm only latches confirmed and sets
                     // actionFrame 1. A later confirm falls through to the dialog checks.
                     if (state.inputState == 5 && !state.confirmed) {
                        state.confirmed = true;
                        state.actionFrame = 1;
                        break;
                     }
                     // A 10 in either look-ahead slot skips all checks below and opens the dialog
                     // with selected 0 (the block after this if).
                     if (state.aheadTiles[0] != 10 && state.aheadTiles[1] != 10) {
                        // Codes 11..14 choose target 1..4 by subtracting 10, and slot 0 wins when
                        // both qualify. For example, tiles 13 and 12 give selected 3.
                        if (state.aheadTiles[0] >= 11 && state.aheadTiles[0] <= 14
                              || state.aheadTiles[1] >= 11 && state.aheadTiles[1] <= 14) {
                           if (state.aheadTiles[0] >= 11 && state.aheadTiles[0] <= 14) {
                              state.selected = (byte) (state.aheadTiles[0] - 10);
                           } else {
                              state.selected = (byte) (state.aheadTiles[1] - 10);
                           }
                           // Targets 3 and 4 refill health and mana to their maximums before any
                           // of the checks below run.
                           if (state.selected == 3 || state.selected == 4) {
                              state.health = state.healthMax;
                              state.mana = state.manaMax;
                           }
                           state.inputState = 0;
                           game.uiRenderer.releaseJobImages(0);
                           // The checks run in order, and the first one that holds opens dialog
                           // state 17. The order is: menuChoice equals the target; chapter 21 in
                           // bossMode 1 with the target not cleared; achievements[1] unset with
                           // the target not cleared; chapter 15 in bossMode 0 with no progress.
                           // Only when none holds does state 14 open.
                           if (state.menuChoice == state.selected) {
                              stopSound();
                              game.setState((byte) 17);
                              break;
                           }
                           if (state.stage == 21 && state.bossMode == 1 && state.cleared[state.selected] == 0) {
                              stopSound();
                              game.setState((byte) 17);
                              break;
                           }
                           if (state.achievements[1] == 0 && state.cleared[state.selected] == 0) {
                              stopSound();
                              game.setState((byte) 17);
                              break;
                           }
                           if (state.stage == 15 && state.bossMode == 0 && state.stageProgress[0] == 0) {
                              stopSound();
                              game.setState((byte) 17);
                              break;
                           }
                           game.setState((byte) 14);
                           stopSound();
                           break;
                        }
                        // Code 5 in either slot leads to state 19. This is skipped in chapters 13
                        // and 14, and in chapter 15 while bossMode is 1 or less.
                        if (state.aheadTiles[0] != 5 && state.aheadTiles[1] != 5) {
                           break;
                        }
                        // Chapters 13 and 14 fall to the break with nothing done. Chapter 15 goes
                        // on only with bossMode 2 or more.
                        if (state.stage != 13 && state.stage != 14) {
                           if (state.stage == 15 && state.bossMode <= 1) {
                              break;
                           }
                           stopSound();
                           state.inputState = 0;
                           game.uiRenderer.releaseJobImages(0);
                           game.setState((byte) 19);
                        }
                        break;
                     }
                     // Reached only when a slot held 10. The dialog opens with no target selected
                     // and the same cleanup as the other exits.
                     state.selected = 0;
                     state.inputState = 0;
                     game.uiRenderer.releaseJobImages(0);
                     stopSound();
                     game.setState((byte) 17);
                     break;
                  case -4:
                  case Canvas.KEY_NUM6:
                     // While statusEffect is 3 the playerDir values for each direction key are
                     // swapped: right/left swap 2 and 3, and down/up swap 0 and 1. The hold then
                     // starts the same way for every direction.
                     if (state.statusEffect == 3) {
                        state.playerDir = 2;
                     } else {
                        state.playerDir = 3;
                     }
                     // Every direction key, whatever playerDir it chose, goes through beginHold,
                     // which starts the hold and updates the double-tap timing.
                     beginHold();
                     break;
                  case -3:
                  case Canvas.KEY_NUM4:
                     if (state.statusEffect == 3) {
                        state.playerDir = 3;
                     } else {
                        state.playerDir = 2;
                     }
                     beginHold();
                     break;
                  case -2:
                  case Canvas.KEY_NUM8:
                     if (state.statusEffect == 3) {
                        state.playerDir = 0;
                     } else {
                        state.playerDir = 1;
                     }
                     beginHold();
                     break;
                  case -1:
                  case Canvas.KEY_NUM2:
                     if (state.statusEffect == 3) {
                        state.playerDir = 1;
                     } else {
                        state.playerDir = 0;
                     }
                     beginHold();
                     break;
                  case Canvas.KEY_POUND:
                     // Quick slot layout: keys 1, 7 and * use slots 0, 1 and 2, which hold item
                     // indices that go to useCard. Keys 3, 9 and # use slots 3, 4 and 5, which
                     // hold skill ids. -1 means the slot is empty. The skill value 15 enters
                     // target mode (inputState 3) instead of casting.
                     if (state.slotCards[5] != -1) {
                        if (state.slotCards[5] == 15) {
                           // Entering target mode from any skill key resets quickTarget to -1
                           // first.
                           state.quickTarget = -1;
                           state.inputState = 3;
                           break;
                        }
                        // A skill starts only off maps 0 and 38 with activeCards[0] set. For stance 1 it
                        // also needs no cast delay left and no cast or attack under way.
                        // canUseSkill gets the final say before inputState 4 is set.
                        if (state.mapId != 0 && state.mapId != 38 && state.activeCards[0] != 0
                              && (state.mode != 1 || state.attackTimer <= 0 && !state.attackFlag && !state.attacking)) {
                           // currentMove is written before canUseSkill checks it, so a refused
                           // skill still leaves currentMove set to the slot's value.
                           state.currentMove = (byte) state.slotCards[5];
                           if (!state.canUseSkill(state.currentMove)) {
                              break;
                           }
                           state.inputState = 4;
                        }
                     }
                     break;
                  case Canvas.KEY_STAR:
                     if (state.slotCards[2] >= 0) {
                        // Item slots count as empty when negative, while skill slots test for
                        // exactly -1. Using an item leaves target mode (inputState 3) but does not
                        // change any other input state.
                        state.useCard(state.slotCards[2]);
                        if (state.inputState == 3) {
                           state.inputState = 0;
                        }
                     }
                     break;
                  case Canvas.KEY_NUM0:
                     // Key 0 opens the map in state 18 and draws its panel after setState. Any key
                     // in state 18 then closes it through closeMap.
                     stopSound();
                     state.inputState = 0;
                     state.menuPages[0] = 0;
                     game.setState((byte) 18);
                     game.uiRenderer.drawMapPanel();
                     break;
                  case Canvas.KEY_NUM1:
                     // Key 1 uses item slot 0, with the same rules as star and key 7.
                     if (state.slotCards[0] >= 0) {
                        state.useCard(state.slotCards[0]);
                        if (state.inputState == 3) {
                           state.inputState = 0;
                        }
                     }
                     break;
                  case Canvas.KEY_NUM3:
                     // Key 3 runs the same steps as # but reads skill slot 3.
                     if (state.slotCards[3] != -1) {
                        if (state.slotCards[3] == 15) {
                           state.quickTarget = -1;
                           state.inputState = 3;
                           break;
                        }
                        if (state.mapId != 0 && state.mapId != 38 && state.activeCards[0] != 0
                              && (state.mode != 1 || state.attackTimer <= 0 && !state.attackFlag && !state.attacking)) {
                           state.currentMove = (byte) state.slotCards[3];
                           if (!state.canUseSkill(state.currentMove)) {
                              break;
                           }
                           state.inputState = 4;
                        }
                     }
                     break;
                  case Canvas.KEY_NUM7:
                     // Key 7 uses item slot 1.
                     if (state.slotCards[1] >= 0) {
                        state.useCard(state.slotCards[1]);
                        if (state.inputState == 3) {
                           state.inputState = 0;
                        }
                     }
                     break;
                  case Canvas.KEY_NUM9:
                     // Key 9 runs the same steps as # but reads skill slot 4.
                     if (state.slotCards[4] != -1) {
                        if (state.slotCards[4] == 15) {
                           state.quickTarget = -1;
                           state.inputState = 3;
                           break;
                        }
                        if (state.mapId != 0 && state.mapId != 38 && state.activeCards[0] != 0
                              && (state.mode != 1 || state.attackTimer <= 0 && !state.attackFlag && !state.attacking)) {
                           state.currentMove = (byte) state.slotCards[4];
                           if (!state.canUseSkill(state.currentMove)) {
                              break;
                           }
                           state.inputState = 4;
                        }
                     }
                     break;
                  default:
                     break;
               }
            }
            break;
         }

         case 7:
            // State 7 is the slot flow reached from the title screen: page 0 picks a slot and page
            // 1 confirms. Both pass mode 1.
            switch (game.gameLogic.menuPages[0]) {
               case 0:
                  handleSaveSlotKey(keyCode, 1);
                  break;
               case 1:
                  handleSaveConfirmKey(keyCode, 1);
                  break;
               default:
                  break;
            }
            break;
         case 8: // 选项
            // The option and help screens each serve two callers: mode 0 here returns to the title
            // menu, and mode 1 (states 22 and 24) returns to state 20.
            handleOptionKey(keyCode, 0);
            break;
         case 9:
            handleHelpPageKey(keyCode, 0);
            break;
         case 10:
            switch (mapKey(keyCode)) {
               // State 10 leaves only on -7 and comes back to the title menu with row 4
               // highlighted.
               case -7:
                  game.setState((byte) 2);
                  game.gameLogic.cursors[0] = 4;
                  break;
               default:
                  break;
            }
            break;
         // State 11 takes no keys at all.
         case 11:
            break;

         case 13:
            // menuPages[0] is the tab (0..4) and menuPages[1] the step inside it. On each tab's
            // first step, left and right move between tabs. unloadTab runs before the tab index
            // changes and loadTab after, so each call works on the tab it belongs to.
            switch (game.gameLogic.menuPages[0]) {
               case 0:
                  switch (mapKey(keyCode)) {
                     case -7:
                        // Closing frees the menu images and reloads the gameplay ones before
                        // stateId returns to 6.
                        game.uiRenderer.releaseMenuImages();
                        game.uiRenderer.loadJobImages();
                        game.frameDelayOffset = 0;
                        game.stateId = 6;
                        // Menu exits write stateId directly and set menuJustClosed, so the next
                        // soft key does not immediately open another menu.
                        menuJustClosed = true;
                        break;
                     case -4:
                     case Canvas.KEY_NUM6:
                        game.uiRenderer.unloadTab();
                        setSubState(0, (byte) 1);
                        game.uiRenderer.loadTab();
                        setPanelText(0, game.gameLogic.currentText, 4, 132);
                        setSubState(1, (byte) 0);
                        break;
                     case -3:
                     case Canvas.KEY_NUM4:
                        game.uiRenderer.unloadTab();
                        setSubState(0, (byte) 4);
                        game.uiRenderer.loadTab();
                        // Entering tab 4 refreshes the chapter and side quest data from stage and
                        // sideQuest.
                        game.gameLogic.setChapter(game.gameLogic.stage);
                        game.gameLogic.setSideQuest(game.gameLogic.sideQuest);
                        setSubState(1, (byte) 0);
                        break;
                     default:
                        break;
                  }
                  break;

               case 1:
                  switch (game.gameLogic.menuPages[1]) {
                     case 0:
                        switch (mapKey(keyCode)) {
                           case -7:
                              game.uiRenderer.releaseMenuImages();
                              game.uiRenderer.loadJobImages();
                              game.frameDelayOffset = 0;
                              game.stateId = 6;
                              menuJustClosed = true;
                              break;
                           case -5:
                           case Canvas.KEY_NUM5:
                              // The stat step opens only when unspent points remain. With 0 points
                              // confirm does nothing.
                              if (game.gameLogic.points > 0) {
                                 setSubState(1, (byte) 1);
                                 setIndex(0, 0);
                                 setPanelText(0, game.gameLogic.statusText, 9, 132);
                                 GameState state = game.gameLogic;
                                 // Takes a snapshot of the stats before spending points. Backing
                                 // out (-7) copies it back, and refundPoint uses it as the lower
                                 // limit.
                                 state.counters[0] = state.strength;
                                 state.counters[1] = state.agility;
                                 state.counters[2] = state.intelligence;
                                 state.counters[3] = state.vitality;
                                 state.counters[4] = state.wisdom;
                                 state.counters[5] = state.points;
                                 state.counters[6] = state.healthMax;
                                 state.counters[7] = state.manaMax;
                              }
                              break;
                           case -4:
                           case Canvas.KEY_NUM6:
                              game.uiRenderer.unloadTab();
                              setSubState(0, (byte) 2);
                              setSubState(1, (byte) 0);
                              game.uiRenderer.loadTab();
                              break;
                           case -3:
                           case Canvas.KEY_NUM4:
                              game.uiRenderer.unloadTab();
                              setSubState(0, (byte) 0);
                              game.uiRenderer.loadTab();
                              break;
                           default:
                              break;
                        }
                        break;

                     case 1: {
                        // Read once before the switch: the row under cursors[0] (0..4) is the stat
                        // that spend, refund and star act on.
                        byte statIndex = game.gameLogic.cursors[0];
                        switch (mapKey(keyCode)) {
                           case -7: {
                              setSubState(1, (byte) 0);
                              setPanelText(0, game.gameLogic.currentText, 4, 132);
                              GameState state = game.gameLogic;
                              // Backing out copies all eight snapshot values back, which undoes
                              // every point spent since confirm. clampStats then runs on the
                              // restored values.
                              state.strength = state.counters[0];
                              state.agility = state.counters[1];
                              state.intelligence = state.counters[2];
                              state.vitality = state.counters[3];
                              state.wisdom = state.counters[4];
                              state.points = state.counters[5];
                              state.healthMax = state.counters[6];
                              state.manaMax = state.counters[7];
                              game.gameLogic.clampStats();
                              break;
                           }
                           case -5:
                           case Canvas.KEY_NUM5:
                              setSubState(1, (byte) 3);
                              setPanelText(0, game.gameLogic.currentText, 1, 132);
                              setIndex(2, 0);
                              game.gameLogic.clampStats();
                              break;
                           case -4:
                           case Canvas.KEY_NUM6:
                              // clampStats runs after every single spend or refund, not only when
                              // the step ends.
                              spendPoint(statIndex);
                              game.gameLogic.clampStats();
                              break;
                           case -3:
                           case Canvas.KEY_NUM4:
                              refundPoint(statIndex, game.gameLogic.counters);
                              game.gameLogic.clampStats();
                              break;
                           case -2:
                           case Canvas.KEY_NUM8:
                              cycleIndexUp(0, 5);
                              break;
                           case -1:
                           case Canvas.KEY_NUM2:
                              cycleIndexDown(0, 5);
                              break;
                           case Canvas.KEY_STAR:
                              setSubState(1, (byte) 2);
                              game.gameLogic.cursors[1] = statIndex;
                              setPanelText(0, game.gameLogic.statusText, statIndex + 10, 99);
                              break;
                           default:
                              break;
                        }
                        break;
                     }

                     case 2:
                        setSubState(1, (byte) 1);
                        setPanelText(0, game.gameLogic.statusText, 9, 132);
                        game.gameLogic.cursors[1] = 0;
                        break;
                     case 3:
                        switch (mapKey(keyCode)) {
                           case -7:
                              setSubState(1, (byte) 1);
                              setPanelText(0, game.gameLogic.statusText, 9, 132);
                              break;
                           case -5:
                           case Canvas.KEY_NUM5:
                              // cursors[2] 0 keeps the changes and returns to the tab's first
                              // step. The other value goes back to spending. Either way the
                              // snapshot in counters stays as it was.
                              if (game.gameLogic.cursors[2] == 0) {
                                 setSubState(1, (byte) 0);
                                 setPanelText(0, game.gameLogic.currentText, 4, 132);
                              } else {
                                 setSubState(1, (byte) 1);
                                 setPanelText(0, game.gameLogic.statusText, 9, 132);
                              }
                              break;
                           case -4:
                           case Canvas.KEY_NUM6:
                              // With a count of 2, stepping either way toggles cursors[2] between
                              // 0 and 1.
                              cycleIndexDown(2, 2);
                              break;
                           case -3:
                           case Canvas.KEY_NUM4:
                              cycleIndexDown(2, 2);
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }
                  break;

               case 2: {
                  // The bag cursor values are copied into locals before the switch. The step
                  // helpers work on the copies and write the new values back through setCursor.
                  byte gridX = game.gameLogic.gridX;
                  byte gridW = game.gameLogic.gridW;
                  byte gridY = game.gameLogic.gridY;
                  byte gridH = game.gameLogic.gridH;
                  byte padX = game.gameLogic.padX;
                  byte padY = game.gameLogic.padY;
                  switch (game.gameLogic.menuPages[1]) {
                     case 0:
                        switch (mapKey(keyCode)) {
                           case -7:
                              game.uiRenderer.releaseMenuImages();
                              game.uiRenderer.loadJobImages();
                              game.frameDelayOffset = 0;
                              game.stateId = 6;
                              menuJustClosed = true;
                              break;
                           case -5:
                           case Canvas.KEY_NUM5:
                              // Entering the bag grid clears any selection first.
                              game.gameLogic.clearSelection();
                              setSubState(1, (byte) 1);
                              break;
                           case -4:
                           case Canvas.KEY_NUM6:
                              game.uiRenderer.unloadTab();
                              setSubState(0, (byte) 3);
                              setSubState(1, (byte) 0);
                              game.uiRenderer.loadTab();
                              // Moving to tab 3 loads its mode lines after loadTab.
                              game.gameLogic.loadModeLines();
                              break;
                           case -3:
                           case Canvas.KEY_NUM4:
                              game.uiRenderer.unloadTab();
                              setSubState(0, (byte) 1);
                              setPanelText(0, game.gameLogic.currentText, 4, 132);
                              game.uiRenderer.loadTab();
                              break;
                           default:
                              break;
                        }
                        break;
                     case 1:
                        switch (mapKey(keyCode)) {
                           case -7:
                              setSubState(1, (byte) 0);
                              break;
                           case -5:
                           case Canvas.KEY_NUM5: {
                              // gridIndex(0) is gridX + gridY*4, so gridX 2 and gridY 3 give slot
                              // 14. slot below is the same formula, so index and slot are equal.
                              int index = gridIndex(0);
                              // An empty slot (id 0) opens no menu. Otherwise loadItemDescription runs first,
                              // then gridMode and the starting option are picked from the item at
                              // the cursor.
                              if (game.gameLogic.items[index].id != 0) {
                                 setSubState(1, (byte) 2);
                                 game.gameLogic.loadItemDescription(index, game.gameLogic.items);
                                 GameState state = game.gameLogic;
                                 int slot = state.gridX + (state.gridY << 2);
                                 int itemId = state.items[slot].id;
                                 byte type = state.items[slot].type;
                                 // 根据物品类别决定可用的操作菜单
                                 if (type < 7) {
                                    // An unequipped item of types 0..6 gets gridMode 1 with option
                                    // 4 when its id falls in the range listed for the current
                                    // mode, and gridMode 0 with option 0 otherwise. For example,
                                    // mode 0 with id 12 gives gridMode 1, and mode 0 with id 5
                                    // gives gridMode 0.
                                    if (state.items[slot].equipped == 0) {
                                       switch (state.mode) {
                                          case 0:
                                             if (itemId >= 9 && itemId < 25) {
                                                state.gridMode = 1;
                                                state.cursors[0] = 4;
                                                break;
                                             }
                                             state.gridMode = 0;
                                             state.cursors[0] = 0;
                                             break;
                                          case 1:
                                             if (itemId > 0 && itemId < 9 || itemId >= 17 && itemId < 31) {
                                                state.gridMode = 1;
                                                state.cursors[0] = 4;
                                                break;
                                             }
                                             state.gridMode = 0;
                                             state.cursors[0] = 0;
                                             break;
                                          case 2:
                                             if (itemId > 0 && itemId < 17 || itemId >= 25 && itemId < 31) {
                                                state.gridMode = 1;
                                                state.cursors[0] = 4;
                                                break;
                                             }
                                             state.gridMode = 0;
                                             state.cursors[0] = 0;
                                             break;
                                          default:
                                             break;
                                       }
                                    } else {
                                       // An equipped item of types 0..6 gets gridMode 2 and starts
                                       // on option 1.
                                       state.gridMode = 2;
                                       state.cursors[0] = 1;
                                    }
                                 } else if (type >= 7 && type < 9) {
                                    // Types 7 and 8 get gridMode 3, type 9 gets gridMode 4, and
                                    // both start on option 2. Any other type, 10 and up, gets
                                    // gridMode 1 with option 4.
                                    state.gridMode = 3;
                                    state.cursors[0] = 2;
                                 } else if (type == 9) {
                                    state.gridMode = 4;
                                    state.cursors[0] = 2;
                                 } else {
                                    state.gridMode = 1;
                                    state.cursors[0] = 4;
                                 }
                              }
                              break;
                           }
                           case -4:
                           case Canvas.KEY_NUM6:
                              // The bag grid passes 4 columns to stepCursorRight. The shop grid
                              // passes 3.
                              stepCursorRight(0, gridX, gridW, gridY, gridH, padX, padY, 4);
                              break;
                           case -3:
                           case Canvas.KEY_NUM4:
                              stepCursorLeft(0, gridX, gridW, gridY, gridH, padX, padY);
                              break;
                           case -2:
                           case Canvas.KEY_NUM8:
                              stepCursorDown(0, gridX, gridW, gridY, gridH, padX, padY);
                              break;
                           case -1:
                           case Canvas.KEY_NUM2:
                              stepCursorUp(0, gridX, gridW, gridY, gridH, padX, padY);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 2:
                        switch (mapKey(keyCode)) {
                           case -7:
                              setSubState(1, (byte) 1);
                              break;
                           case -5:
                           case Canvas.KEY_NUM5: {
                              Item[] items = game.gameLogic.items;
                              int index = gridIndex(0);
                              // cursors[0] is the chosen option. 0 equips, 1 unequips, 2 uses (or,
                              // for type 9, opens step 5), and 3 and 4 open the confirm steps
                              // handled by handleQuickSlotKey and handleDiscardKey.
                              switch (game.gameLogic.cursors[0]) {
                                 case 0: {
                                    // All 28 bag slots are scanned, and every equipped item of the
                                    // same type is unequipped first. After this the chosen item is
                                    // the only one of its type with equipped set. unequip(i) runs
                                    // before the flag is cleared.
                                    for (int i = 0; i < 28; i++) {
                                       if (items[i].equipped == 1 && items[i].type == items[index].type) {
                                          game.gameLogic.unequip(i);
                                          items[i].equipped = 0;
                                       }
                                    }
                                    GameState state = game.gameLogic;
                                    // Type 0 adds its values to stat group 0 and types 1..4 to
                                    // group 1. Other types add nothing here but are still marked
                                    // equipped.
                                    if (state.items[index].type == 0) {
                                       state.addStat(0, state.items[index].values);
                                    } else if (state.items[index].type > 0 && state.items[index].type < 5) {
                                       state.addStat(1, state.items[index].values);
                                    }
                                    items[index].equipped = 1;
                                    // updateEquipSlots, recalcStats and clampStats run in this order after
                                    // every equip change.
                                    game.gameLogic.updateEquipSlots();
                                    game.gameLogic.recalcStats();
                                    game.gameLogic.clampStats();
                                    setSubState(1, (byte) 1);
                                    break;
                                 }
                                 case 1:
                                    // Unequipping clears the flag before unequip(index) runs,
                                    // which is the reverse of the order in the equip loop.
                                    items[index].equipped = 0;
                                    game.gameLogic.unequip(index);
                                    game.gameLogic.updateEquipSlots();
                                    game.gameLogic.recalcStats();
                                    game.gameLogic.clampStats();
                                    setSubState(1, (byte) 1);
                                    break;
                                 case 2:
                                    // A type 9 item is not used here. Id 120 sets potionKind 0 and
                                    // id 121 sets potionKind 1, then step 5 opens for picking the
                                    // item to improve. Any other id leaves potionKind as it was.
                                    if (items[index].type == 9) {
                                       switch (items[index].id) {
                                          case 120:
                                             game.gameLogic.potionKind = 0;
                                             break;
                                          case 121:
                                             game.gameLogic.potionKind = 1;
                                             break;
                                          default:
                                             break;
                                       }
                                       setSubState(1, (byte) 5);
                                       game.gameLogic.clearSelection();
                                       break;
                                    }
                                    // Any other item is used directly through useCard on its bag
                                    // index, followed by a stat recalculation.
                                    game.gameLogic.useCard(index);
                                    game.gameLogic.recalcStats();
                                    setSubState(1, (byte) 1);
                                    break;
                                 case 3:
                                    setSubState(1, (byte) 3);
                                    setPanelText(1, game.gameLogic.currentText, 2, 112);
                                    setIndex(2, 0);
                                    break;
                                 case 4:
                                    setSubState(1, (byte) 4);
                                    setPanelText(1, game.gameLogic.currentText, 3, 112);
                                    setIndex(2, 0);
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           }
                           case -4:
                           case Canvas.KEY_NUM6: {
                              // Right moves between the options that are open for the current
                              // gridMode. gridMode 0 toggles between 0 and 4. gridMode 3 goes
                              // 2→3→4→2. gridMode 4 toggles between 2 and 4. gridModes 1 and 2
                              // stay on their single option.
                              byte option = game.gameLogic.cursors[0];
                              switch (game.gameLogic.gridMode) {
                                 case 0:
                                    if (option == 0) {
                                       setIndex(0, 4);
                                    } else {
                                       setIndex(0, 0);
                                    }
                                    break;
                                 case 3:
                                    if (option == 2) {
                                       setIndex(0, 3);
                                    } else if (option == 3) {
                                       setIndex(0, 4);
                                    } else {
                                       setIndex(0, 2);
                                    }
                                    break;
                                 case 4:
                                    if (option == 2) {
                                       setIndex(0, 4);
                                    } else {
                                       setIndex(0, 2);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           }
                           case -3:
                           case Canvas.KEY_NUM4: {
                              // Left is the reverse of right. In gridMode 3 it goes 2→4→3→2, and
                              // the other modes toggle the same way as right.
                              byte option = game.gameLogic.cursors[0];
                              switch (game.gameLogic.gridMode) {
                                 case 0:
                                    if (option == 0) {
                                       setIndex(0, 4);
                                    } else {
                                       setIndex(0, 0);
                                    }
                                    break;
                                 case 3:
                                    if (option == 2) {
                                       setIndex(0, 4);
                                    } else if (option == 4) {
                                       setIndex(0, 3);
                                    } else {
                                       setIndex(0, 2);
                                    }
                                    break;
                                 case 4:
                                    if (option == 2) {
                                       setIndex(0, 4);
                                    } else {
                                       setIndex(0, 2);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           }
                           default:
                              break;
                        }
                        break;
                     case 3:
                        handleQuickSlotKey(keyCode);
                        break;
                     case 4:
                        handleDiscardKey(keyCode);
                        break;
                     case 5:
                        // Step 5 needs the grid locals because it moves the bag cursor while
                        // picking the item to improve.
                        handleUpgradeKey(keyCode, gridX, gridW, gridY, gridH, padX, padY);
                        break;
                     default:
                        break;
                  }
                  break;
               }
               case 3: {
                  // The skill tab passes the stance mode and the shared cursors array to its three
                  // step helpers.
                  byte stance = game.gameLogic.mode;
                  byte[] cursors = game.gameLogic.cursors;
                  switch (game.gameLogic.menuPages[1]) {
                     case 0:
                        handleSkillTabKey(keyCode);
                        break;
                     case 1:
                        handleSkillListKey(keyCode, stance, cursors);
                        break;
                     case 2:
                        handleSkillSlotKey(keyCode, stance, cursors);
                        break;
                     default:
                        break;
                  }
                  break;
               }
               case 4:
                  handleQuestKey(keyCode);
                  break;
               default:
                  break;
            }
            break;

         case 14:
            // States 14 to 34 below each hand the key to one helper, except 18 and 31, which take
            // any key.
            handleNpcMenuKey(keyCode);
            break;
         case 15:
            handleStoreKey(keyCode);
            break;
         case 16:
            switch (game.gameLogic.menuPages[0]) {
               case 0:
                  handleRecipeListKey(keyCode);
                  break;
               case 1:
                  handleCraftKey(keyCode);
                  break;
               default:
                  break;
            }
            break;
         case 17:
            handleDialogKey(keyCode);
            break;
         case 18:
            // Any key closes the map view.
            closeMap();
            break;
         case 19:
            // The warp screen receives its row from cursors[0] and the cleared-stage flags as a
            // separate array.
            handleWarpKey(keyCode, game.gameLogic.cursors[0], game.gameLogic.clearedStages);
            break;
         case 20:
            handlePauseMenuKey(keyCode);
            break;
         case 21:
            handleSaveMenuKey(keyCode);
            break;
         case 22:
            handleOptionKey(keyCode, 1);
            break;
         case 23:
            handleQuitToTitleKey(keyCode, 1);
            break;
         case 24:
            handleHelpPageKey(keyCode, 1);
            break;
         case 31:
            // Any key is passed on, and restartGame itself decides whether enough time has passed.
            restartGame();
            break;
         case 33:
            handleClearSaveKey(keyCode);
            break;
         case 34:
            handleInfoPageKey(keyCode);
            break;
         case 99:
            switch (mapKey(keyCode)) {
               case -7:
                  // State 99 only records the soft key in pendingAction: 2 for -7 and 1 for -6.
                  // This class never reads pendingAction.
                  game.gameLogic.pendingAction = 2;
                  break;
               case -6:
                  game.gameLogic.pendingAction = 1;
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   // 按键松开
   public final void handleKeyRelease(int keyCode) {
      switch (game.stateId) {
         case 6:
            if (game.gameLogic.inputState != 4 && game.gameLogic.inputState != 6) {
               switch (mapKey(keyCode)) {
                  case -4:
                  case -3:
                  case -2:
                  case -1:
                  case Canvas.KEY_NUM2:
                  case Canvas.KEY_NUM4:
                  case Canvas.KEY_NUM6:
                  case Canvas.KEY_NUM8:
                     // While inputState is 5, direction releases change nothing, neither the input
                     // state nor the double-tap tracker.
                     if (game.gameLogic.inputState != 5) {
                        game.gameLogic.inputState = 0;
                        game.gameLogic.repeatCount = 0;
                        // Trace: press at 0 ms, release at 100 ms arms the tap (lastKeyTime 100).
                        // Press again at 250 ms; beginHold keeps it armed and stamps 250. Release
                        // at 350 ms is under 180 ms later with the same code, so it completes the
                        // double tap. A hold longer than 180 ms never arms.
                        if (!repeatPending && System.currentTimeMillis() - lastKeyTime < 180L) {
                           pendingKey = keyCode;
                           repeatPending = true;
                           lastKeyTime = System.currentTimeMillis();
                           return;
                        }
                        // 180ms 内再次松开同一方向键
                        if (repeatPending && pendingKey == keyCode && System.currentTimeMillis() - lastKeyTime < 180L) {
                           // actionFrame -1 ends the hold. inputState 5 is set only off maps 0 and
                           // 38, so on those two maps a double tap just leaves inputState 0.
                           game.gameLogic.actionFrame = -1;
                           if (game.gameLogic.mapId != 0 && game.gameLogic.mapId != 38) {
                              game.gameLogic.inputState = 5;
                           }
                           repeatPending = false;
                           return;
                        }
                     }
                     return;
                  case Canvas.KEY_POUND:
                  case Canvas.KEY_NUM3:
                  case Canvas.KEY_NUM9:
                     // Target mode lasts only while #, 3 or 9 is held. Releasing any of the three
                     // clears it, whichever key started it.
                     if (game.gameLogic.inputState == 3) {
                        game.gameLogic.inputState = 0;
                        game.gameLogic.repeatCount = 0;
                     }
                     return;
                  default:
                     return;
               }
            }
            return;
         default:
            break;
      }
   }

   /**
    * Called on every direction press. It starts a hold (inputState 1, actionFrame 0) and stamps the
    * press time that handleKeyRelease measures against. A tap armed more than 180 ms ago is
    * dropped here, so a slow second press can't complete a double tap.
    */
   private void beginHold() {
      game.gameLogic.inputState = 1;
      game.gameLogic.actionFrame = 0;
      if (repeatPending && System.currentTimeMillis() - lastKeyTime > 180L) {
         repeatPending = false;
      }

      lastKeyTime = System.currentTimeMillis();
   }

   /**
    * Help pages. -7 returns to the title (mode 0) or the pause menu (mode 1), with row 3
    * highlighted either way. Left and right wrap menuPages[0] over twelve pages, 0..11, and reload
    * the page text. Up and down move a cursor inside the page.
    */
   private void handleHelpPageKey(int key, int mode) {
      switch (mapKey(key)) {
         case -7:
            if (mode == 0) {
               game.setState((byte) 2);
               game.gameLogic.cursors[0] = 3;
               return;
            }
            game.setState((byte) 20);
            game.gameLogic.cursors[0] = 3;
            break;
         case -4:
         case Canvas.KEY_NUM6:
            game.gameLogic.menuPages[0]++;
            if (game.gameLogic.menuPages[0] == 12) {
               game.gameLogic.menuPages[0] = 0;
            }
            // The page is loaded after the index wraps, so page 11 followed by right loads page 0.
            game.gameLogic.loadHelpPage();
            return;
         case -3:
         case Canvas.KEY_NUM4:
            game.gameLogic.menuPages[0]--;
            if (game.gameLogic.menuPages[0] == -1) {
               game.gameLogic.menuPages[0] = 11;
            }
            game.gameLogic.loadHelpPage();
            return;
         case -2:
         case Canvas.KEY_NUM8:
            // Moving down stops at counters[0]-1 and moving up stops at 0. This list does not wrap.
            game.gameLogic.cursors[0]++;
            // If counters[0] is 0, the step is undone at once and the cursor does not move.
            if (game.gameLogic.cursors[0] >= game.gameLogic.counters[0]) {
               game.gameLogic.cursors[0]--;
               return;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            game.gameLogic.cursors[0]--;
            if (game.gameLogic.cursors[0] < 0) {
               game.gameLogic.cursors[0]++;
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Options screen. Every key stops the sound first. Either soft key leaves, to the title (mode
    * 0) or to the pause menu (mode 1), with row 2 highlighted, and then saves the settings to
    * option.dat.
    */
   private void handleOptionKey(int key, int mode) {
      stopSound();
      switch (mapKey(key)) {
         case -7:
         case -6: {
            if (mode == 0) {
               game.setState((byte) 2);
               game.gameLogic.cursors[0] = 2;
            } else {
               game.setState((byte) 20);
               game.gameLogic.cursors[0] = 2;
            }

            GameState state = game.gameLogic;
            // Four ints are stored: volume level, difficulty, and two flags kept inverted, which
            // are 0 when scenePlayer.enabled or musicOn is true and 1 when it is false.
            int[] options = new int[4];
            options[0] = state.game.scenePlayer.level;
            options[1] = state.game.difficulty;
            if (state.game.scenePlayer.enabled) {
               options[2] = 0;
            } else {
               options[2] = 1;
            }

            if (state.game.musicOn) {
               options[3] = 0;
            } else {
               options[3] = 1;
            }

            // Four ints of four bytes each fill the 16 bytes. Option i starts at byte i*4, so
            // difficulty sits at bytes 4..7.
            byte[] data = new byte[16];

            for (int i = 0; i < 4; i++) {
               ScenePlayer.writeInt(options[i], data, i << 2);
            }

            ScenePlayer.writeFile("option.dat", data);
            break;
         }
         case -4:
         case Canvas.KEY_NUM6:
            switch (game.gameLogic.cursors[0]) {
               case 0: // 音量
                  // Volume level wraps over 0..4 in both directions. applyVolume runs before the
                  // preview sound, so the preview already plays at the new level.
                  game.scenePlayer.level++;
                  if (game.scenePlayer.level == 5) {
                     game.scenePlayer.level = 0;
                  }

                  game.scenePlayer.applyVolume();
                  playCursorSound(false);
                  break;
               case 1: // 难度
                  // Difficulty wraps over 0..2, so 2 followed by right gives 0.
                  game.difficulty++;
                  if (game.difficulty == 3) {
                     game.difficulty = 0;
                  }
                  break;
               case 2:
                  // Row 2 toggles music whichever side is pressed. Turning it on starts scene 0 at
                  // once. Turning it off only clears the flag here, since the sound was already
                  // stopped at the top.
                  if (game.musicOn) {
                     game.musicOn = false;
                  } else {
                     game.musicOn = true;
                     game.scenePlayer.playScene(true, (byte) 0);
                  }
                  break;
               default:
                  break;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            switch (game.gameLogic.cursors[0]) {
               case 0:
                  game.scenePlayer.level--;
                  if (game.scenePlayer.level == -1) {
                     game.scenePlayer.level = 4;
                  }

                  game.scenePlayer.applyVolume();
                  playCursorSound(false);
                  break;
               case 1:
                  // Left mirrors right, so difficulty 0 followed by left wraps to 2.
                  game.difficulty--;
                  if (game.difficulty == -1) {
                     game.difficulty = 2;
                  }
                  break;
               case 2:
                  if (game.musicOn) {
                     game.musicOn = false;
                  } else {
                     game.musicOn = true;
                     game.scenePlayer.playScene(true, (byte) 0);
                  }
                  break;
               default:
                  break;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            cycleIndexUp(0, 3);
            // Moving onto some rows plays a preview: rows 0 and 3 when the volume is above 0, with
            // row 3 also needing music on. Row 2 plays nothing when scenePlayer.enabled is set.
            if (game.gameLogic.cursors[0] == 2 && game.scenePlayer.enabled) {
               break;
            }
            if (game.gameLogic.cursors[0] == 0 && game.scenePlayer.level > 0) {
               playCursorSound(false);
               return;
            }
            if (game.gameLogic.cursors[0] == 3 && game.scenePlayer.level > 0 && game.musicOn) {
               game.scenePlayer.playScene(true, (byte) 0);
               return;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            cycleIndexDown(0, 3);
            if (game.gameLogic.cursors[0] == 2 && game.scenePlayer.enabled) {
               break;
            }
            if (game.gameLogic.cursors[0] == 0 && game.scenePlayer.level > 0) {
               playCursorSound(false);
               return;
            }
            if (game.gameLogic.cursors[0] == 3 && game.scenePlayer.level > 0 && game.musicOn) {
               game.scenePlayer.playScene(true, (byte) 0);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Step 3 of the bag: picks which of the three item quick slots (cursors[2], 0..2) takes the bag
    * item under the cursor. -7 returns to the option step and reloads that item's description.
    */
   private void handleQuickSlotKey(int key) {
      switch (mapKey(key)) {
         case -7: {
            setSubState(1, (byte) 2);
            int index = gridIndex(0);
            game.gameLogic.loadItemDescription(index, game.gameLogic.items);
            return;
         }
         case -5:
         case Canvas.KEY_NUM5: {
            int index = gridIndex(0);
            // The slot stores the bag index itself, not an item id, and the item icons are
            // reloaded so the change is drawn.
            game.gameLogic.slotCards[game.gameLogic.cursors[2]] = index;
            game.uiRenderer.loadItemIcons();
            setSubState(1, (byte) 1);
            break;
         }
         case -4:
         case Canvas.KEY_NUM6:
            cycleIndexUp(2, 3);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            cycleIndexDown(2, 3);
            return;
         default:
            break;
      }
   }

   /**
    * Step 4 of the bag confirms a discard. cursors[2] 0 removes the item. The other value, or -7,
    * returns to the option step with the description reloaded.
    */
   private void handleDiscardKey(int key) {
      switch (mapKey(key)) {
         case -7: {
            int index = gridIndex(0);
            setSubState(1, (byte) 2);
            game.gameLogic.loadItemDescription(index, game.gameLogic.items);
            break;
         }
         case -5:
         case Canvas.KEY_NUM5: {
            int index = gridIndex(0);
            if (game.gameLogic.cursors[2] == 0) {
               // The item's id is passed on before setCard zeroes the slot, so onItemRemoved still
               // sees the real id.
               game.gameLogic.onItemRemoved(game.gameLogic.items[index].id);
               game.gameLogic.setCard(index, 0, 0, 0, 0, 0);
               // Same cleanup as when selling: the bag slot is emptied, quick slots pointing at it
               // are cleared, and removeCard shifts the rest. A quick slot that pointed past the
               // removed index is not changed here.
               for (int i = 0; i < 3; i++) {
                  if (game.gameLogic.slotCards[i] == index) {
                     game.gameLogic.slotCards[i] = -1;
                  }
               }
               game.gameLogic.removeCard(index);
               setSubState(1, (byte) 1);
               return;
            }
            setSubState(1, (byte) 2);
            game.gameLogic.loadItemDescription(index, game.gameLogic.items);
            return;
         }
         case -4:
         case Canvas.KEY_NUM6:
            cycleIndexUp(2, 2);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            cycleIndexDown(2, 2);
            return;
         default:
            break;
      }
   }

   /**
    * Step 5 applies the type 9 item picked earlier (potionKind) to the bag item under the cursor.
    * resultCode becomes 0 for a wrong type under kind 0, 1 for a wrong type under the other kind,
    * 2 when the level is already 5, and 3 on success. The message shown is hint resultCode+60 in
    * state 30.
    */
   private void handleUpgradeKey(int key, byte gridX, byte gridW, byte gridY, byte gridH, byte padX, byte padY) {
      switch (mapKey(key)) {
         case -7:
            game.gameLogic.clearSelection();
            setSubState(1, (byte) 1);
            return;
         case -5:
         case Canvas.KEY_NUM5: {
            int index = gridIndex(0);
            // An empty slot (id 0) is ignored without any message.
            if (game.gameLogic.items[index].id == 0) {
               return;
            }
            GameState state = game.gameLogic;
            if (state.potionKind == 0) {
               if (state.items[index].type != 0) {
                  state.resultCode = 0;
               } else if (state.items[index].level != 5) {
                  state.resultCode = 3;
                  // Each success raises the level by one and stops at 5. Level 4 becomes 5, and
                  // the next try gives resultCode 2.
                  state.items[index].level++;
                  // Only the first bag slot holding id 120 is ticked, and the break ends the
                  // search there.
                  for (int i = 0; i < 28; i++) {
                     if (state.items[i].id == 120) {
                        state.tickCard(i);
                        break;
                     }
                  }
               } else {
                  state.resultCode = 2;
               }
            } else if (state.items[index].type > 0 && state.items[index].type <= 4) {
               if (state.items[index].level != 5) {
                  state.resultCode = 3;
                  state.items[index].level++;
                  for (int i = 0; i < 28; i++) {
                     if (state.items[i].id == 121) {
                        state.tickCard(i);
                        break;
                     }
                  }
               } else {
                  state.resultCode = 2;
               }
            } else {
               state.resultCode = 1;
            }
            state.clampStats();
            game.gameLogic.showHint(game.gameLogic.resultCode + 60);
            game.uiRenderer.prepareMessage();
            // stateId 30 is written directly. menuPages[1] stays 5, so the cursor and step are
            // still in place afterward.
            game.stateId = 30;
            break;
         }
         case -4:
         case Canvas.KEY_NUM6:
            stepCursorRight(0, gridX, gridW, gridY, gridH, padX, padY, 4);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            stepCursorLeft(0, gridX, gridW, gridY, gridH, padX, padY);
            return;
         case -2:
         case Canvas.KEY_NUM8:
            stepCursorDown(0, gridX, gridW, gridY, gridH, padX, padY);
            return;
         case -1:
         case Canvas.KEY_NUM2:
            stepCursorUp(0, gridX, gridW, gridY, gridH, padX, padY);
            return;
         default:
            break;
      }
   }

   /**
    * First step of the skill tab. -7 closes the menu like the other tabs. Confirm opens the skill
    * list on row 0. Right goes to tab 4, refreshing its chapter data, and left goes to tab 2.
    */
   private void handleSkillTabKey(int key) {
      switch (mapKey(key)) {
         case -7:
            game.uiRenderer.releaseMenuImages();
            game.uiRenderer.loadJobImages();
            game.frameDelayOffset = 0;
            game.stateId = 6;
            menuJustClosed = true;
            break;
         case -5:
         case Canvas.KEY_NUM5:
            setSubState(1, (byte) 1);
            setIndex(0, 0);
            return;
         case -4:
         case Canvas.KEY_NUM6:
            game.uiRenderer.unloadTab();
            setSubState(0, (byte) 4);
            game.uiRenderer.loadTab();
            game.gameLogic.setChapter(game.gameLogic.stage);
            game.gameLogic.setSideQuest(game.gameLogic.sideQuest);
            setSubState(1, (byte) 0);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            game.uiRenderer.unloadTab();
            setSubState(0, (byte) 2);
            game.uiRenderer.loadTab();
            return;
         default:
            break;
      }
   }

   private void handleSkillListKey(int key, int stance, byte[] cursors) {
      switch (mapKey(key)) {
         case -7:
            setSubState(1, (byte) 0);
            break;
         case -5:
         case Canvas.KEY_NUM5:
            // A skill row is only chosen when level is at least 8 times the row. For
            // example, row 3 needs level 24. Row 0 is always allowed.
            if (game.gameLogic.level >= game.gameLogic.cursors[0] << 3) {
               setSubState(1, (byte) 2);
               setPanelText(1, game.gameLogic.currentText, 2, 112);
               setIndex(1, 0);
               return;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            cycleIndexUp(0, 6);
            // Moving onto row 0 leaves the previous row's description in messages.
            if (cursors[0] > 0) {
               setPanelText(1, game.gameLogic.currentText, stance * 5 + 20 + cursors[0] - 1, 98);
               return;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            cycleIndexDown(0, 6);
            if (cursors[0] > 0) {
               setPanelText(1, game.gameLogic.currentText, stance * 5 + 20 + cursors[0] - 1, 98);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Picks which of the three skill quick slots takes the chosen row. Rows 1..5 store skill id
    * row-1+stance*5, so stance 1 row 2 stores 6. Row 0 stores 15, the value that the #, 3 and 9
    * keys in gameplay turn into target mode.
    */
   private void handleSkillSlotKey(int key, int stance, byte[] cursors) {
      switch (mapKey(key)) {
         case -7:
            setSubState(1, (byte) 1);
            if (cursors[0] > 0) {
               setPanelText(1, game.gameLogic.currentText, stance * 5 + 20 + cursors[0] - 1, 98);
            }
            break;
         case -5:
         case Canvas.KEY_NUM5:
            if (cursors[0] > 0) {
               // cursors[1] 0..2 maps onto slotCards 3..5, which the gameplay keys 3, 9 and #
               // read.
               game.gameLogic.slotCards[cursors[1] + 3] = cursors[0] - 1 + stance * 5;
               setSubState(1, (byte) 1);
               setPanelText(1, game.gameLogic.currentText, stance * 5 + 20 + cursors[0] - 1, 98);
               return;
            }
            setSubState(1, (byte) 1);
            game.gameLogic.slotCards[cursors[1] + 3] = 15;
            return;
         case -4:
         case Canvas.KEY_NUM6:
            cycleIndexUp(1, 3);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            cycleIndexDown(1, 3);
            return;
         default:
            break;
      }
   }

   /**
    * Quest tab. Step 0 leaves, switches tabs or opens the list. The list has row 0 for the chapter
    * quest and row 1 for the side quest, and step 2 shows the titles for the chosen row.
    */
   private void handleQuestKey(int key) {
      switch (game.gameLogic.menuPages[1]) {
         case 0:
            switch (mapKey(key)) {
               case -7:
                  game.uiRenderer.releaseMenuImages();
                  game.uiRenderer.loadJobImages();
                  game.frameDelayOffset = 0;
                  game.stateId = 6;
                  menuJustClosed = true;
                  break;
               case -5:
               case Canvas.KEY_NUM5:
                  // Both checks run in order, so when both quests are active the second one wins
                  // and the list opens on row 0. When neither is active, confirm does nothing.
                  if (game.gameLogic.sideQuest != 0 && game.gameLogic.sideQuestState != 2 && game.gameLogic.sideQuestState != 3) {
                     setSubState(1, (byte) 1);
                     setIndex(0, 1);
                  }
                  if (game.gameLogic.stage != 0 && game.gameLogic.bossMode != 2 && game.gameLogic.bossMode != 3) {
                     setSubState(1, (byte) 1);
                     setIndex(0, 0);
                  }
                  break;
               case -4:
               case Canvas.KEY_NUM6:
                  game.uiRenderer.unloadTab();
                  setSubState(0, (byte) 0);
                  game.uiRenderer.loadTab();
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  game.uiRenderer.unloadTab();
                  setSubState(0, (byte) 3);
                  game.uiRenderer.loadTab();
                  game.gameLogic.loadModeLines();
                  break;
               default:
                  break;
            }
            break;
         case 1:
            switch (mapKey(key)) {
               case -7:
                  setSubState(1, (byte) 0);
                  break;
               case -5:
               case Canvas.KEY_NUM5:
                  setSubState(1, (byte) 2);
                  // Row 0 builds subQuestTitles from the questShow text. Row 1 leaves that to
                  // loadSubQuestTitles.
                  if (game.gameLogic.cursors[0] == 0) {
                     GameState state = game.gameLogic;
                     String text = state.loadText("questShow");
                     // Each chapter owns four markers starting at stage*4-4, so chapter 3 starts
                     // at 8 and chapter 4 at 12. Markers below 10 get a leading zero, as in "#08",
                     // giving two-digit markers.
                     int firstLine = (state.stage << 2) - 4;
                     // 每个章节的任务说明行数
                     int[] lineCounts = { 1, 2, 1, 2, 1, 2, 2, 2, 2, 1, 1, 2, 1, 1, 1, 2, 1, 2, 3, 1, 1 };
                     // lineCounts is indexed by stage-1 and has 21 entries, so stage must be 1..21
                     // here. Each chapter reads 1..3 titles, which fits inside its four markers.
                     for (int i = 0; i < lineCounts[state.stage - 1]; i++) {
                        if (firstLine < 10) {
                           state.subQuestTitles[i] = ScenePlayer.sliceBetween(text, "#0" + (firstLine + i));
                        } else {
                           state.subQuestTitles[i] = ScenePlayer.sliceBetween(text, "#" + (firstLine + i));
                        }
                        // Each slice loses its last three characters before it is stored.
                        state.subQuestTitles[i] = state.subQuestTitles[i].substring(0, state.subQuestTitles[i].length() - 3);
                     }
                     break;
                  }
                  game.gameLogic.loadSubQuestTitles();
                  break;
               case -2:
               case -1:
               case Canvas.KEY_NUM2:
               case Canvas.KEY_NUM8:
                  // Up and down switch rows, but only onto a row whose quest is active. Otherwise
                  // the cursor stays where it is.
                  if (game.gameLogic.cursors[0] == 0) {
                     if (game.gameLogic.sideQuest != 0 && game.gameLogic.sideQuestState != 2 && game.gameLogic.sideQuestState != 3) {
                        setIndex(0, 1);
                     }
                     break;
                  }
                  if (game.gameLogic.stage != 0 && game.gameLogic.bossMode != 2 && game.gameLogic.bossMode != 3) {
                     setIndex(0, 0);
                  }
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch (mapKey(key)) {
               case -5:
               case Canvas.KEY_NUM5:
                  // The title view closes only on confirm.
                  setSubState(1, (byte) 1);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * State 14 has two rows. Row 0 opens state 15, or state 16 when selected is 4. Row 1 opens
    * dialog state 17. -7 clears the 20 frame images, reloads the job images and resumes gameplay
    * with menuJustClosed set.
    */
   private void handleNpcMenuKey(int key) {
      switch (mapKey(key)) {
         case -7:
            for (int i = 0; i < 20; i++) {
               game.uiRenderer.frameImages[i] = null;
            }
            game.uiRenderer.loadJobImages();
            game.frameDelayOffset = 0;
            game.stateId = 6;
            menuJustClosed = true;
            return;
         case -5:
         case Canvas.KEY_NUM5:
            if (game.gameLogic.cursors[0] == 0) {
               if (game.gameLogic.selected != 4) {
                  game.setState((byte) 15);
                  return;
               }
               game.setState((byte) 16);
               return;
            }
            game.setState((byte) 17);
            break;
         case -4:
         case Canvas.KEY_NUM6:
            cycleIndexUp(0, 2);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            cycleIndexDown(0, 2);
            return;
         default:
            break;
      }
   }

   /**
    * State 15 pages in menuPages[0]: 0 chooses between buying and selling, 1 is the 3-column shop
    * grid, 2 is the 4-column bag grid, 3 confirms a purchase, 4 shows the item to sell, and 5
    * confirms a sale.
    */
   private void handleStoreKey(int key) {
      switch (game.gameLogic.menuPages[0]) {
         case 0:
            switch (mapKey(key)) {
               case -7:
                  game.uiRenderer.releaseShopImages();
                  game.uiRenderer.loadJobImages();
                  game.frameDelayOffset = 0;
                  game.stateId = 6;
                  menuJustClosed = true;
                  break;
               case -5:
               case Canvas.KEY_NUM5:
                  if (game.gameLogic.cursors[0] == 0) {
                     // Row 0 goes to the shop grid after resetting its cursor. Row 1 clears the
                     // selection and opens the bag grid.
                     game.gameLogic.resetShopCursor();
                     setSubState(0, (byte) 1);
                     break;
                  }
                  game.gameLogic.clearSelection();
                  setSubState(0, (byte) 2);
                  break;
               case -4:
               case Canvas.KEY_NUM6:
                  cycleIndexUp(0, 2);
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  cycleIndexDown(0, 2);
                  break;
               default:
                  break;
            }
            break;
         case 1: {
            byte gridX = game.gameLogic.shopGridX;
            byte gridW = game.gameLogic.shopGridW;
            byte gridY = game.gameLogic.shopGridY;
            byte gridH = game.gameLogic.shopGridH;
            byte padX = game.gameLogic.shopPadX;
            byte padY = game.gameLogic.shopPadY;
            switch (mapKey(key)) {
               case -7:
                  game.gameLogic.resetShopCursor();
                  setSubState(0, (byte) 0);
                  break;
               case -5:
               case Canvas.KEY_NUM5: {
                  // gridIndex(1) is shopGridX + shopGridY*3, so column 2 of row 1 is shop slot 5.
                  // Empty shop slots are ignored.
                  int index = gridIndex(1);
                  if (game.gameLogic.shopItems[index].id != 0) {
                     game.gameLogic.loadItemDescription(index, game.gameLogic.shopItems);
                     setPanelText(1, game.gameLogic.currentText, 13, 122);
                     game.gameLogic.prepareTrade(index);
                     setSubState(0, (byte) 3);
                  }
                  break;
               }
               case -4:
               case Canvas.KEY_NUM6:
                  stepCursorRight(1, gridX, gridW, gridY, gridH, padX, padY, 3);
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  stepCursorLeft(1, gridX, gridW, gridY, gridH, padX, padY);
                  break;
               case -2:
               case Canvas.KEY_NUM8:
                  stepCursorDown(1, gridX, gridW, gridY, gridH, padX, padY);
                  break;
               case -1:
               case Canvas.KEY_NUM2:
                  stepCursorUp(1, gridX, gridW, gridY, gridH, padX, padY);
                  break;
               default:
                  break;
            }
            break;
         }
         case 2: {
            byte gridX = game.gameLogic.gridX;
            byte gridW = game.gameLogic.gridW;
            byte gridY = game.gameLogic.gridY;
            byte gridH = game.gameLogic.gridH;
            byte padX = game.gameLogic.padX;
            byte padY = game.gameLogic.padY;
            switch (mapKey(key)) {
               case -7:
                  game.gameLogic.clearSelection();
                  setSubState(0, (byte) 0);
                  break;
               case -5:
               case Canvas.KEY_NUM5: {
                  int index = gridIndex(0);
                  if (game.gameLogic.items[index].id != 0) {
                     game.gameLogic.loadItemDescription(index, game.gameLogic.items);
                     setSubState(0, (byte) 4);
                  }
                  break;
               }
               case -4:
               case Canvas.KEY_NUM6:
                  stepCursorRight(0, gridX, gridW, gridY, gridH, padX, padY, 4);
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  stepCursorLeft(0, gridX, gridW, gridY, gridH, padX, padY);
                  break;
               case -2:
               case Canvas.KEY_NUM8:
                  stepCursorDown(0, gridX, gridW, gridY, gridH, padX, padY);
                  break;
               case -1:
               case Canvas.KEY_NUM2:
                  stepCursorUp(0, gridX, gridW, gridY, gridH, padX, padY);
                  break;
               default:
                  break;
            }
            break;
         }
         case 3: {
            // The shop index is computed once from the shop cursor and used by every key on this
            // page.
            int index = gridIndex(1);
            switch (mapKey(key)) {
               case -7:
                  setSubState(0, (byte) 1);
                  break;
               case -5:
               case Canvas.KEY_NUM5:
                  // gridMode 0 at purchase shows resultCode 7. A failed buyShopItem shows its own
                  // resultCode+60 and keeps the sub-state.
                  if (game.gameLogic.gridMode == 0) {
                     game.gameLogic.resultCode = 7;
                     game.gameLogic.showHint(game.gameLogic.resultCode + 60);
                     game.uiRenderer.prepareMessage();
                     game.stateId = 30;
                     break;
                  }
                  if (!game.gameLogic.buyShopItem()) {
                     game.gameLogic.showHint(game.gameLogic.resultCode + 60);
                     game.uiRenderer.prepareMessage();
                     game.stateId = 30;
                     break;
                  }
                  setSubState(0, (byte) 1);
                  break;
               case -4:
               case Canvas.KEY_NUM6:
                  // For types 7 and up with a non-zero gridMode, tradeCount cycles over
                  // 1..gridMode. With gridMode 3, right gives 1, 2, 3, 1 and left gives 3, 2, 1,
                  // 3.
                  if (game.gameLogic.shopItems[index].type >= 7 && game.gameLogic.gridMode != 0) {
                     game.gameLogic.tradeCount++;
                     if (game.gameLogic.tradeCount == game.gameLogic.gridMode + 1) {
                        game.gameLogic.tradeCount = 1;
                     }
                  }
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  if (game.gameLogic.shopItems[index].type >= 7 && game.gameLogic.gridMode != 0) {
                     game.gameLogic.tradeCount--;
                     if (game.gameLogic.tradeCount == 0) {
                        game.gameLogic.tradeCount = (byte) game.gameLogic.gridMode;
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 4:
            switch (mapKey(key)) {
               case -7:
                  setSubState(0, (byte) 2);
                  break;
               case -5:
               case Canvas.KEY_NUM5:
                  game.gameLogic.tradeCount = 1;
                  setPanelText(1, game.gameLogic.currentText, 14, 122);
                  setSubState(0, (byte) 5);
                  break;
               default:
                  break;
            }
            break;
         case 5: {
            int index = gridIndex(0);
            switch (mapKey(key)) {
               case -7:
                  setSubState(0, (byte) 4);
                  break;
               case -5:
               case Canvas.KEY_NUM5: {
                  // Equipped items cannot be sold. The hint is 66, and the sale page stays open.
                  if (game.gameLogic.items[index].equipped == 1) {
                     game.gameLogic.resultCode = 6;
                     game.gameLogic.showHint(game.gameLogic.resultCode + 60);
                     game.uiRenderer.prepareMessage();
                     game.stateId = 30;
                     return;
                  }
                  GameState state = game.gameLogic;
                  int slot = state.gridX + (state.gridY << 2);
                  // Selling fewer than the whole stack of a type 7+ item only lowers its count in
                  // values[1]. Each unit pays price*15/100, divided before multiplying, so price
                  // 50 pays 7 per unit and 21 for three.
                  if (state.items[slot].type >= 7 && state.tradeCount < state.items[slot].values[1]) {
                     state.money += state.items[slot].price * 15 / 100 * state.tradeCount;
                     // Money is capped at 9999999 after each gain. coinsGained is added uncapped.
                     if (state.money > 9999999) {
                        state.money = 9999999;
                     }
                     state.coinsGained += state.items[slot].price * 15 / 100 * state.tradeCount;
                     state.items[slot].values[1] -= state.tradeCount;
                     state.applyChoice(slot, state.items[slot].values[1]);
                  } else {
                     // 每个附加属性提高 2% 的卖价
                     int rate = 15;
                     for (int i = 0; i < 4; i++) {
                        if (state.items[slot].values[i + 1] > 0) {
                           rate += 2;
                        }
                     }
                     state.money += state.items[slot].price * rate / 100 * state.tradeCount;
                     if (state.money > 9999999) {
                        state.money = 9999999;
                     }
                     state.coinsGained += state.items[slot].price * rate / 100 * state.tradeCount;
                     // The same order as a discard: the id goes to onItemRemoved first, then the
                     // slot is zeroed, quick slots are cleared and removeCard shifts the bag.
                     state.onItemRemoved(state.items[slot].id);
                     state.setCard(slot, 0, 0, 0, 0, 0);
                     for (int i = 0; i < 3; i++) {
                        if (state.slotCards[i] == slot) {
                           state.slotCards[i] = -1;
                        }
                     }
                     state.removeCard(slot);
                  }
                  // After a sale the bag grid reopens for the next item.
                  setSubState(0, (byte) 2);
                  return;
               }
               case -4:
               case Canvas.KEY_NUM6:
                  // For types 7 and up, tradeCount wraps over 1..values[1], the stack size, in
                  // both directions.
                  if (game.gameLogic.items[index].type >= 7) {
                     game.gameLogic.tradeCount++;
                     if (game.gameLogic.tradeCount == game.gameLogic.items[index].values[1] + 1) {
                        game.gameLogic.tradeCount = 1;
                        return;
                     }
                  }
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  if (game.gameLogic.items[index].type >= 7) {
                     game.gameLogic.tradeCount--;
                     if (game.gameLogic.tradeCount == 0) {
                        game.gameLogic.tradeCount = (byte) game.gameLogic.items[index].values[1];
                        return;
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * State 16, page 0: five recipes in cursors[0] (0..4). -7 frees the craft images and returns to
    * gameplay without setting menuJustClosed. Confirm prepares the trade, loads the product's
    * description from shopItems, loads its images and opens page 1.
    */
   private void handleRecipeListKey(int key) {
      switch (mapKey(key)) {
         case -7:
            game.uiRenderer.releaseCraftImages();
            game.frameDelayOffset = 0;
            game.stateId = 6;
            break;
         case -5:
         case Canvas.KEY_NUM5: {
            game.gameLogic.prepareTrade(game.gameLogic.cursors[0]);
            game.gameLogic.loadItemDescription(game.gameLogic.cursors[0], game.gameLogic.shopItems);
            int[][] imageIds = { { 135, 137 }, { 135, 138 }, { 135, 139 }, { 135, 140 }, { 135, 141 } };
            try {
               for (int i = 0; i < 2; i++) {
                  // Loads the two item images for the chosen recipe into shopItemImages 5 and 6. All
                  // recipes share image 135 and differ in the second image (137..141). cursors[0]
                  // must be 0..4. A missing image is skipped, and the sub-state still moves on.
                  game.uiRenderer.shopItemImages[i + 5] = Image.createImage("/image/item_" + imageIds[game.gameLogic.cursors[0]][i] + ".png");
               }
            } catch (IOException ignored) {
            }
            game.gameLogic.menuPages[0] = 1;
            return;
         }
         case -2:
         case Canvas.KEY_NUM8:
            cycleIndexUp(0, 5);
            return;
         case -1:
         case Canvas.KEY_NUM2:
            cycleIndexDown(0, 5);
            return;
         default:
            break;
      }
   }

   /**
    * Page 1 crafts the chosen recipe. -7 goes back to the list. Confirm checks gridMode, free
    * space and materials, in that order, and always ends in message state 30.
    */
   private void handleCraftKey(int key) {
      switch (mapKey(key)) {
         case -7:
            game.gameLogic.menuPages[0] = 0;
            return;
         case -5:
         case Canvas.KEY_NUM5: {
            // A 0 in gridMode stops crafting at once with resultCode 11 and hint 67.
            if (game.gameLogic.gridMode == 0) {
               game.gameLogic.resultCode = 11;
               game.gameLogic.showHint(67);
               game.uiRenderer.prepareMessage();
               game.stateId = 30;
               return;
            }
            GameState state = game.gameLogic;
            // 找到空的背包格后才消耗材料
            int slot = 0;
            // The scan walks slots 0..27. It stops at the first empty slot to try the recipe, or
            // at slot 27 with resultCode 8 if that slot is filled too. A full bag therefore never
            // spends any materials.
            while (true) {
               if (slot >= 28 || state.items[slot].id == 0) {
                  // Both materials must be active: 135 and 137+recipe, so recipe 2 needs 135 and
                  // 139. tradeCount units of each are removed and tradeCount of the product added.
                  if (state.isCardActive(135) && state.isCardActive(state.cursors[0] + 137)) {
                     state.removeItem(135, state.tradeCount);
                     state.removeItem(state.cursors[0] + 137, state.tradeCount);
                     state.addItem(state.shopItems[state.cursors[0]].id, state.tradeCount, 0);
                     state.resultCode = 10;
                  } else {
                     state.resultCode = 9;
                  }
                  break;
               }
               if (slot == 27) {
                  state.resultCode = 8;
                  break;
               }
               slot++;
            }
            // Result 8 shows hint 65, 9 shows hint 68 and 10 shows hint 69.
            if (game.gameLogic.resultCode == 8) {
               game.gameLogic.showHint(65);
            } else if (game.gameLogic.resultCode == 9) {
               game.gameLogic.showHint(68);
            } else if (game.gameLogic.resultCode == 10) {
               game.gameLogic.showHint(69);
            }
            game.uiRenderer.prepareMessage();
            game.stateId = 30;
            break;
         }
         default:
            break;
      }
   }

   /**
    * Dialog state 17 reacts only to confirm. dirty picks the flow: 0 runs the questComplete and
    * chapterStart endings, and any other value runs the sideQuestComplete and sideQuestAccepted
    * endings. Each confirm either scrolls the text by 3, turns to the next page, or ends the
    * dialog after the last page.
    */
   private void handleDialogKey(int key) {
      switch (mapKey(key)) {
         case -5:
         case Canvas.KEY_NUM5:
            // interactionDone makes one confirm press act only once. It is set before any paging or
            // reward, so a repeated key event can't give a reward twice.
            if (game.gameLogic.interactionDone) {
               return;
            }
            game.gameLogic.interactionDone = true;
            if (game.gameLogic.dirty == 0) {
               // Until the current page is fully shown, confirm advances textOffset by 3 instead.
               if (game.gameLogic.pageShown) {
                  game.gameLogic.pageIndex++;
                  // pageIndex counts finished pages, and the dialog ends when it reaches
                  // messageCount.
                  if (game.gameLogic.pageIndex == game.gameLogic.messageCount) {
                     if (game.gameLogic.questComplete) {
                        GameState state = game.gameLogic;
                        // Chapter 13 pays out even with a full bag, since its reward only removes
                        // item 167 and adds money. In any other chapter a full bag skips the
                        // reward, and the quest flags and resultCode are left as they were.
                        if (state.stage == 13 || state.hasFreeSlot()) {
                           // 主线任务奖励
                           switch (state.stage) {
                              case 1:
                                 state.removeItem(130, 5);
                                 state.addItem(100, 10, 0);
                                 break;
                              case 2:
                                 state.addItem(101, 10, 0);
                                 break;
                              case 3:
                                 state.removeItem(150, 10);
                                 state.addItem(110, 5, 0);
                                 break;
                              case 4:
                                 state.money += 1300;
                                 state.coinsGained += 1300;
                                 break;
                              case 5:
                                 state.removeItem(158, 1);
                                 state.addItem(107, 10, 0);
                                 break;
                              case 6:
                                 state.removeItem(161, 5);
                                 state.addItem(106, 5, 0);
                                 break;
                              case 7:
                                 state.money += 4000;
                                 state.coinsGained += 4000;
                                 break;
                              case 8:
                                 state.addItem(110 + state.randomInt(6), 5, 0);
                                 break;
                              case 9:
                                 state.removeItem(156, 10);
                                 state.removeItem(157, 10);
                                 state.points += 3;
                                 break;
                              case 10:
                                 state.removeItem(162, 10);
                                 state.addItem(33, 3, 1);
                                 break;
                              case 11:
                                 state.addItem(102, 10, 0);
                                 break;
                              case 12:
                                 state.removeItem(132, 15);
                                 state.removeItem(133, 10);
                                 state.addItem(108, 10, 0);
                                 break;
                              case 13:
                                 state.removeItem(167, 1);
                                 state.money += 10000;
                                 state.coinsGained += 10000;
                                 break;
                              case 14:
                                 state.addItem(40, 2, 0);
                                 break;
                              case 15:
                                 state.removeItem(168, 1);
                                 state.money += 15000;
                                 state.coinsGained += 15000;
                                 break;
                              case 16:
                                 state.addItem(51, 0, 0);
                                 break;
                              case 17:
                                 state.addItem(121, 1, 0);
                                 break;
                              case 18:
                                 state.addItem(120, 1, 0);
                                 break;
                              case 19:
                                 state.addItem(42, 2, 1);
                                 break;
                              case 20:
                                 state.removeItem(152, 1);
                                 state.addItem(50, 0, 0);
                                 break;
                              default:
                                 break;
                           }
                           // Quest progress flags are cleared and bossMode is set to 5 only
                           // after the reward is given.
                           for (int i = 0; i < 4; i++) {
                              state.stageProgress[i] = 0;
                           }
                           state.questComplete = false;
                           state.bossMode = 5;
                           state.updateMenuChoice();
                           state.resultCode = 13;
                           // Money is capped once, after whichever reward was given.
                           if (state.money > 9999999) {
                              state.money = 9999999;
                           }
                        }
                        // Teardown shared by every dialog exit: clear the 20 frame images, then
                        // clearDialog, then endDialog.
                        for (int i = 0; i < 20; i++) {
                           game.uiRenderer.frameImages[i] = null;
                        }
                        game.gameLogic.clearDialog();
                        game.gameLogic.endDialog();
                        // resultCode 12 shows hint 65 and 13 shows hint 70. When no reward was
                        // given, resultCode keeps its old value, which may match neither.
                        if (game.gameLogic.resultCode == 12) {
                           game.gameLogic.showHint(65);
                        } else if (game.gameLogic.resultCode == 13) {
                           game.gameLogic.showHint(70);
                        }
                        game.uiRenderer.prepareMessage();
                        game.stateId = 30;
                        return;
                     }
                     // Chapter 12 can't start without a free bag slot. bossMode 3 is set and
                     // message 65 is shown instead of moving to the next chapter.
                     if (game.gameLogic.chapterStart) {
                        if (game.gameLogic.stage == 12 && !game.gameLogic.hasFreeSlot()) {
                           game.gameLogic.bossMode = 3;
                           game.gameLogic.showHint(65);
                           game.uiRenderer.prepareMessage();
                           game.stateId = 30;
                           return;
                        }
                        // Moving to the next chapter raises stage by one, clears stageProgress
                        // 0..2 (slot 3 keeps its value) and resets bossMode and chapterStart.
                        game.gameLogic.stage++;
                        for (int i = 0; i < 3; i++) {
                           game.gameLogic.stageProgress[i] = 0;
                        }
                        game.gameLogic.bossMode = 0;
                        game.gameLogic.chapterStart = false;
                        GameState state = game.gameLogic;
                        // Chapters 1 and 12 store the current stack counts of their quest items in
                        // stageProgress, so that progress can be measured from there. Chapter 13 hands
                        // out item 167, which its reward removes again.
                        switch (state.stage) {
                           case 1:
                              for (int i = 0; i < 28; i++) {
                                 if (state.items[i].id == 130) {
                                    // If several slots hold item 130, the count of the last one
                                    // found is kept.
                                    state.stageProgress[0] = state.items[i].values[1];
                                 }
                              }
                              break;
                           case 12:
                              for (int i = 0; i < 28; i++) {
                                 if (state.items[i].id == 132) {
                                    state.stageProgress[0] = state.items[i].values[1];
                                 }
                                 if (state.items[i].id == 133) {
                                    state.stageProgress[1] = state.items[i].values[1];
                                 }
                              }
                              break;
                           case 13:
                              state.addItem(167, 1, 0);
                              break;
                           default:
                              break;
                        }
                        for (int i = 0; i < 20; i++) {
                           game.uiRenderer.frameImages[i] = null;
                        }
                        game.gameLogic.clearDialog();
                        game.gameLogic.endDialog();
                        // menuPages[0] is written both before and after setState. Keep both so the
                        // tab is 4 no matter what setState resets.
                        game.gameLogic.menuPages[0] = 4;
                        game.setState((byte) 13);
                        game.gameLogic.menuPages[0] = 4;
                        game.gameLogic.setChapter(game.gameLogic.stage);
                        game.gameLogic.setSideQuest(game.gameLogic.sideQuest);
                        stopSound();
                        return;
                     }
                     for (int i = 0; i < 20; i++) {
                        game.uiRenderer.frameImages[i] = null;
                     }
                     game.gameLogic.clearDialog();
                     game.gameLogic.endDialog();
                     // When a dialog ends on map 23, 37 or 29, monsters[0] goes from state 9 to
                     // state 7.
                     if (game.gameLogic.mapId != 0 && game.gameLogic.mapId != 38 && game.gameLogic.mapId != 31 && game.gameLogic.monsters[0].state == 9
                           && (game.gameLogic.mapId == 23 || game.gameLogic.mapId == 37 || game.gameLogic.mapId == 29)) {
                        game.gameLogic.monsters[0].state = 7;
                     }
                     // The chapter 15 start on map 0 in bossMode 0 hands over item 168, sets
                     // stageProgress[0] to 1 and bonusTimer to 10. A full bag shows hint 65
                     // instead and grants nothing.
                     if (game.gameLogic.mapId == 0 && game.gameLogic.stage == 15 && game.gameLogic.bossMode == 0) {
                        if (!game.gameLogic.hasFreeSlot()) {
                           game.gameLogic.showHint(65);
                           game.uiRenderer.prepareMessage();
                           game.stateId = 30;
                           return;
                        }
                        game.gameLogic.addItem(168, 1, 0);
                        game.gameLogic.stageProgress[0] = 1;
                        game.gameLogic.bonusTimer = 10;
                     }
                     if (game.gameLogic.stage == 21 && game.gameLogic.bossMode == 1) {
                        // In chapter 21 with bossMode 1, the target is marked cleared, then
                        // cleared is scanned from 0 while set. Reaching index 4 means slots 0..4
                        // are all set, which releases resources and moves to state 32. With
                        // cleared 1,1,0 the scan stops at index 2 and play resumes.
                        game.gameLogic.cleared[game.gameLogic.selected] = 1;
                        for (int i = 0; game.gameLogic.cleared[i] != 0; i++) {
                           if (i == 4) {
                              stopSound();
                              game.uiRenderer.releaseResources();
                              game.setState((byte) 32);
                              return;
                           }
                        }
                     } else if (game.gameLogic.stage == 0 && game.gameLogic.bossMode == 0) {
                        game.gameLogic.cleared[game.gameLogic.selected] = 1;
                        // Only slots 1..4 are checked here. When all four are cleared and
                        // achievements[1] is still 0, every cleared flag (0..4) is reset before event
                        // 14 is triggered.
                        for (int i = 1; i < 5 && game.gameLogic.cleared[i] != 0; i++) {
                           if (i == 4 && game.gameLogic.achievements[1] == 0) {
                              for (int j = 0; j < 5; j++) {
                                 game.gameLogic.cleared[j] = 0;
                              }
                              // unlockAchievement(1, 14) runs after the reset and returns before
                              // the gameplay restore below.
                              game.gameLogic.unlockAchievement(1, 14);
                              return;
                           }
                        }
                     }
                     // Every other ending goes back to gameplay with the job images reloaded.
                     game.uiRenderer.loadJobImages();
                     game.frameDelayOffset = 0;
                     game.stateId = 6;
                     return;
                  }
                  // Turning a page flips dirLocked between 0 and 1 and restarts the text offset at
                  // 0 before loading the next line.
                  game.gameLogic.pageShown = false;
                  game.gameLogic.dialogIndex++;
                  if (game.gameLogic.dirLocked == 0) {
                     game.gameLogic.dirLocked = 1;
                  } else {
                     game.gameLogic.dirLocked = 0;
                  }
                  game.gameLogic.textOffset = 0;
                  game.gameLogic.loadPage(game.gameLogic.dialogIndex);
                  return;
               }
               game.gameLogic.textOffset += 3;
               return;
            }
            if (game.gameLogic.pageShown) {
               game.gameLogic.pageIndex++;
               if (game.gameLogic.pageIndex == game.gameLogic.messageCount) {
                  if (game.gameLogic.sideQuestComplete) {
                     GameState state = game.gameLogic;
                     // A side reward needs a free slot. Each quest removes its items, adds a
                     // reward and sets its collected entry to 2. Quests 3 and 4 pick the reward id
                     // by stance mode, so quest 3 in mode 1 adds 13.
                     if (state.hasFreeSlot()) {
                        // 支线任务奖励
                        switch (state.sideQuest) {
                           case 1:
                              state.removeItem(155, 1);
                              state.addItem(52, 0, 0);
                              state.collected[0] = 2;
                              break;
                           case 2:
                              state.removeItem(154, 1);
                              state.addItem(49, 0, 0);
                              state.collected[1] = 2;
                              break;
                           case 3:
                              state.removeItem(166, 1);
                              state.addItem((new int[] { 5, 13, 21 })[state.mode], 4, 1);
                              state.collected[2] = 2;
                              break;
                           case 4:
                              state.removeItem(151, 1);
                              state.removeItem(153, 1);
                              state.addItem((new int[] { 7, 15, 23 })[state.mode], 4, 1);
                              state.collected[3] = 2;
                              break;
                           default:
                              break;
                        }
                        // Clearing the side quest fields, with dirty set to 0, makes the next
                        // dialog use the first flow.
                        for (int i = 0; i < 4; i++) {
                           state.charges[i] = 0;
                        }
                        state.sideQuestComplete = false;
                        state.sideQuest = 0;
                        state.sideQuestState = 0;
                        state.dirty = 0;
                        state.resultCode = 13;
                     }
                     for (int i = 0; i < 20; i++) {
                        game.uiRenderer.frameImages[i] = null;
                     }
                     game.gameLogic.clearDialog();
                     game.gameLogic.endDialog();
                     if (game.gameLogic.resultCode == 12) {
                        game.gameLogic.showHint(65);
                     } else if (game.gameLogic.resultCode == 13) {
                        game.gameLogic.showHint(70);
                     }
                     // Unlike the chapter flow, this exit also reloads the job images before
                     // entering state 30.
                     game.uiRenderer.loadJobImages();
                     game.uiRenderer.prepareMessage();
                     game.stateId = 30;
                     return;
                  }
                  // Accepting a side quest takes its number from choice. For side quests 1 and 2 it also
                  // removes their starting item (159 or 160).
                  if (game.gameLogic.sideQuestAccepted) {
                     // choice becomes the side quest number. Only charges[0] is reset here, unlike
                     // the four charges cleared on completion.
                     game.gameLogic.sideQuest = game.gameLogic.choice;
                     game.gameLogic.charges[0] = 0;
                     GameState state = game.gameLogic;
                     switch (state.sideQuest) {
                        case 1:
                           state.removeItem(159, 1);
                           break;
                        case 2:
                           state.removeItem(160, 1);
                           break;
                        default:
                           break;
                     }
                     game.gameLogic.sideQuestState = 0;
                     game.gameLogic.sideQuestAccepted = false;
                     for (int i = 0; i < 20; i++) {
                        game.uiRenderer.frameImages[i] = null;
                     }
                     game.gameLogic.clearDialog();
                     game.gameLogic.dirty = 0;
                     game.gameLogic.endDialog();
                     // Both writes of menuPages[0] are kept, as in the chapter flow, so the quest
                     // tab opens whatever setState resets.
                     game.gameLogic.menuPages[0] = 4;
                     game.setState((byte) 13);
                     game.gameLogic.menuPages[0] = 4;
                     game.gameLogic.setChapter(game.gameLogic.stage);
                     game.gameLogic.setSideQuest(game.gameLogic.sideQuest);
                     return;
                  }
                  for (int i = 0; i < 20; i++) {
                     game.uiRenderer.frameImages[i] = null;
                  }
                  game.gameLogic.clearDialog();
                  game.gameLogic.endDialog();
                  game.uiRenderer.loadJobImages();
                  game.frameDelayOffset = 0;
                  game.stateId = 6;
                  return;
               }
               // Page turning in this flow mirrors the first flow: flip dirLocked, reset
               // textOffset, load the next page.
               game.gameLogic.pageShown = false;
               game.gameLogic.dialogIndex++;
               if (game.gameLogic.dirLocked == 0) {
                  game.gameLogic.dirLocked = 1;
               } else {
                  game.gameLogic.dirLocked = 0;
               }
               game.gameLogic.textOffset = 0;
               game.gameLogic.loadPage(game.gameLogic.dialogIndex);
               return;
            }
            game.gameLogic.textOffset += 3;
            break;
         default:
            break;
      }
   }

   /**
    * Five destinations in cursors[0] (0..4). Each is allowed only when its clearedStages flag
    * (index 3, 5, 7, 9 or 25) is 1. -7 returns to gameplay without warping. Confirm on a row that
    * is not allowed does nothing.
    */
   private void handleWarpKey(int key, int index, byte[] flags) {
      switch (mapKey(key)) {
         case -7:
            for (int i = 0; i < 20; i++) {
               game.uiRenderer.frameImages[i] = null;
            }
            game.uiRenderer.loadJobImages();
            game.frameDelayOffset = 0;
            game.stateId = 6;
            menuJustClosed = true;
            return;
         case -5:
         case Canvas.KEY_NUM5: {
            boolean warp = false;
            // Each allowed row writes its own code into both look-ahead slots through
            // setDialogCode.
            if (index == 0 && flags[3] == 1) {
               warp = setDialogCode((byte) 56);
            } else if (index == 1 && flags[5] == 1) {
               warp = setDialogCode((byte) 60);
            } else if (index == 2 && flags[7] == 1) {
               warp = setDialogCode((byte) 64);
            } else if (index == 3 && flags[9] == 1) {
               warp = setDialogCode((byte) 111);
            } else if (index == 4 && flags[25] == 1) {
               warp = setDialogCode((byte) 102);
            }
            if (warp) {
               // Entering the warp sets inputState 6, and handleKey and handleKeyRelease ignore
               // input in that state. actionFrame -1 stops any hold.
               game.gameLogic.actionTimer = 20;
               for (int i = 0; i < 20; i++) {
                  game.uiRenderer.frameImages[i] = null;
               }
               game.uiRenderer.reloadTeleport();
               game.frameDelayOffset = 0;
               game.stateId = 6;
               game.gameLogic.inputState = 6;
               game.gameLogic.actionFrame = -1;
               game.gameLogic.nextScene = 2;
            }
            break;
         }
         case -2:
         case Canvas.KEY_NUM8:
            cycleIndexUp(0, 5);
            return;
         case -1:
         case Canvas.KEY_NUM2:
            cycleIndexDown(0, 5);
            return;
         default:
            break;
      }
   }

   /**
    * Always returns true, so in handleWarpKey warp is true exactly when one of the row branches
    * matched.
    */
   private boolean setDialogCode(byte code) {
      game.gameLogic.aheadTiles[0] = code;
      game.gameLogic.aheadTiles[1] = code;
      return true;
   }

   /**
    * Returns to gameplay from the map view. Unlike the other exits it does not reload the job
    * images or set menuJustClosed.
    */
   private void closeMap() {
      game.frameDelayOffset = 0;
      game.stateId = 6;
      for (int i = 0; i < 20; i++) {
         game.uiRenderer.frameImages[i] = null;
      }
   }

   /**
    * Pause menu with five rows: 0 resumes, 1 saves (state 21, refused on maps 23, 29 and 37), 2
    * opens options, 3 opens help and 4 opens the quit prompt. Every key stops the sound first.
    * Resuming does not set menuJustClosed.
    */
   private void handlePauseMenuKey(int key) {
      stopSound();
      switch (mapKey(key)) {
         case -7:
            for (int i = 0; i < 20; i++) {
               game.uiRenderer.frameImages[i] = null;
            }
            game.uiRenderer.loadJobImages();
            game.frameDelayOffset = 0;
            game.stateId = 6;
            break;
         case -5:
         case Canvas.KEY_NUM5:
            switch (game.gameLogic.cursors[0]) {
               case 0:
                  for (int i = 0; i < 20; i++) {
                     game.uiRenderer.frameImages[i] = null;
                  }
                  game.uiRenderer.loadJobImages();
                  game.frameDelayOffset = 0;
                  game.stateId = 6;
                  return;
               case 1:
                  if (game.gameLogic.mapId != 23 && game.gameLogic.mapId != 29 && game.gameLogic.mapId != 37) {
                     game.setState((byte) 21);
                     // Slot info is loaded after setState, so the save screen opens with it filled
                     // in.
                     game.gameLogic.loadSlotInfo();
                  }
                  return;
               case 2:
                  game.setState((byte) 22);
                  return;
               case 3:
                  game.setState((byte) 24);
                  return;
               case 4:
                  game.setState((byte) 23);
                  break;
               default:
                  break;
            }
            return;
         case -2:
         case Canvas.KEY_NUM8:
            playCursorSound(false);
            cycleIndexUp(0, 5);
            return;
         case -1:
         case Canvas.KEY_NUM2:
            playCursorSound(false);
            cycleIndexDown(0, 5);
            return;
         default:
            break;
      }
   }

   /**
    * Save flow in state 21. Pages 0 and 1 use the shared slot and confirm handlers with mode 0.
    * Page 2 follows a write and accepts confirm only once counters[0] is above 3, then returns to
    * the pause menu on row 1.
    */
   private void handleSaveMenuKey(int key) {
      switch (game.gameLogic.menuPages[0]) {
         case 0:
            handleSaveSlotKey(key, 0);
            return;
         case 1:
            handleSaveConfirmKey(key, 0);
            return;
         case 2:
            switch (mapKey(key)) {
               case -5:
               case Canvas.KEY_NUM5:
                  if (game.gameLogic.counters[0] > 3) {
                     game.setState((byte) 20);
                     game.gameLogic.cursors[0] = 1;
                  }
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Two-row quit prompt. Row 0 throws away the whole GameState and starts over at the title with
    * menuJustClosed set. Row 1 and -7 return to the pause menu on row 4.
    */
   private void handleQuitToTitleKey(int key, int mode) {
      switch (mapKey(key)) {
         case -7:
            game.setState((byte) 20);
            game.gameLogic.cursors[0] = 4;
            break;
         case -5:
         case Canvas.KEY_NUM5:
            if (game.gameLogic.cursors[0] == 0) {
               game.uiRenderer.releaseResources();
               // The old state loses its reference here before System.gc is asked to run, and the
               // new GameState is built only after that.
               game.gameLogic = null;
               System.gc();
               game.gameLogic = new GameState(game);
               game.setState((byte) 2);
               menuJustClosed = true;
               return;
            }
            game.setState((byte) 20);
            game.gameLogic.cursors[0] = 4;
            return;
         case -4:
         case Canvas.KEY_NUM6:
            cycleIndexUp(0, 2);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            cycleIndexDown(0, 2);
            return;
         default:
            break;
      }
   }

   /**
    * Rebuilds the game state the same way as quitting to the title, but leaves menuJustClosed as
    * it is.
    */
   private void restartGame() {
      // Restarts only once counters[0] reaches 16. Before that, key presses in state 31 do nothing.
      if (game.gameLogic.counters[0] == 16) {
         stopSound();
         game.uiRenderer.releaseResources();
         game.gameLogic = null;
         System.gc();
         game.gameLogic = new GameState(game);
         game.setState((byte) 2);
      }
   }

   /**
    * State 33: page 0 waits for confirm, loads the slot info and raises clearCount. Pages 1 and 2
    * reuse the slot and confirm handlers with mode 2.
    */
   private void handleClearSaveKey(int key) {
      switch (game.gameLogic.menuPages[0]) {
         case 0:
            switch (mapKey(key)) {
               case -5:
               case Canvas.KEY_NUM5:
                  game.gameLogic.loadSlotInfo();
                  game.gameLogic.clearCount++;
                  setSubState(0, (byte) 1);
                  break;
               default:
                  break;
            }
            return;
         case 1:
            handleSaveSlotKey(key, 2);
            return;
         case 2:
            handleSaveConfirmKey(key, 2);
            break;
         default:
            break;
      }
   }

   /**
    * The info page leaves only on -7, to the title with row 4 highlighted.
    */
   private void handleInfoPageKey(int key) {
      switch (mapKey(key)) {
         case -7:
            game.setState((byte) 2);
            game.gameLogic.cursors[0] = 4;
            break;
         default:
            break;
      }
   }

   /**
    * Stops whatever is playing before starting the main sound, so the cursor sound starts from
    * silence.
    */
   private void playCursorSound(boolean ignored) {
      stopSound();
      game.scenePlayer.playMain(false);
   }

   private void stopSound() {
      game.scenePlayer.stop();
   }

   /**
    * Adds one and wraps to 0 on reaching count. With count 3 the cursor runs 0, 1, 2, 0.
    */
   private void cycleIndexUp(int index, int count) {
      game.gameLogic.cursors[index]++;
      if (game.gameLogic.cursors[index] == count) {
         game.gameLogic.cursors[index] = 0;
      }
   }

   /**
    * Subtracts one and wraps from -1 to count-1. With count 5, 0 becomes 4.
    */
   private void cycleIndexDown(int index, int count) {
      game.gameLogic.cursors[index]--;
      if (game.gameLogic.cursors[index] == -1) {
         game.gameLogic.cursors[index] = (byte) (count - 1);
      }
   }

   private void setIndex(int index, int value) {
      game.gameLogic.cursors[index] = (byte) value;
   }

   /**
    * menuPages[0] holds the page or tab and menuPages[1] the step inside it.
    */
   private void setSubState(int index, byte value) {
      game.gameLogic.menuPages[index] = value;
   }

   /**
    * Target 0 gets its text into lines and any other target into messages. lineNum picks the
    * entry of text and width the wrap width.
    */
   private void setPanelText(int target, String text, int lineNum, int width) {
      if (target == 0) {
         game.gameLogic.lines = game.gameLogic.wrapLines(text, lineNum, width);
         return;
      }
      game.gameLogic.messages = game.gameLogic.wrapLines(text, lineNum, width);
   }

   /**
    * Refunds one point from the chosen stat. This only happens while points is below the snapshot
    * total (base[5]) and the stat is above its snapshot value, so only points spent in this
    * session come back. Intelligence also takes back maxHp (5 for stance 0, otherwise 4). Vitality
    * takes back maxMp (3, 4 or 5 for stances 0, 1, 2). This must mirror spendPoint.
    */
   private void refundPoint(byte stat, int[] base) {
      // The points test stops a refund from going past the starting total. With base[5] 10 and
      // points 8, two refunds can happen before points reaches 10.
      if (game.gameLogic.points < base[5]) {
         if (stat == 0 && game.gameLogic.strength > base[0]) {
            game.gameLogic.points++;
            game.gameLogic.strength--;
            return;
         }
         if (stat == 1 && game.gameLogic.agility > base[1]) {
            game.gameLogic.points++;
            game.gameLogic.agility--;
            return;
         }
         if (stat == 2 && game.gameLogic.intelligence > base[2]) {
            game.gameLogic.points++;
            game.gameLogic.intelligence--;
            if (game.gameLogic.mode == 0) {
               game.gameLogic.healthMax -= 5;
               return;
            }
            if (game.gameLogic.mode == 1) {
               game.gameLogic.healthMax -= 4;
               return;
            }
            game.gameLogic.healthMax -= 4;
            return;
         }
         if (stat == 3 && game.gameLogic.vitality > base[3]) {
            game.gameLogic.points++;
            game.gameLogic.vitality--;
            if (game.gameLogic.mode == 0) {
               game.gameLogic.manaMax -= 3;
               return;
            }
            if (game.gameLogic.mode == 1) {
               game.gameLogic.manaMax -= 4;
               return;
            }
            game.gameLogic.manaMax -= 5;
            return;
         }
         if (stat == 4 && game.gameLogic.wisdom > base[4]) {
            game.gameLogic.points++;
            game.gameLogic.wisdom--;
         }
      }
   }

   /**
    * Spends one point on the chosen stat if any are left. The maxHp and maxMp gains must stay
    * equal to the amounts refundPoint removes, or raising and lowering a stat would drift the
    * maximum.
    */
   private void spendPoint(byte stat) {
      if (game.gameLogic.points > 0) {
         if (stat == 0) {
            game.gameLogic.points--;
            game.gameLogic.strength++;
            return;
         }
         if (stat == 1) {
            game.gameLogic.points--;
            game.gameLogic.agility++;
            return;
         }
         if (stat == 2) {
            game.gameLogic.points--;
            game.gameLogic.intelligence++;
            // Stance 0 raising intelligence adds 5 to healthMax, so 600 becomes 605. The matching
            // refund takes the same 5 back.
            if (game.gameLogic.mode == 0) {
               game.gameLogic.healthMax += 5;
               return;
            }
            if (game.gameLogic.mode == 1) {
               game.gameLogic.healthMax += 4;
               return;
            }
            game.gameLogic.healthMax += 4;
            return;
         }
         if (stat == 3) {
            game.gameLogic.points--;
            game.gameLogic.vitality++;
            if (game.gameLogic.mode == 0) {
               game.gameLogic.manaMax += 3;
               return;
            }
            if (game.gameLogic.mode == 1) {
               game.gameLogic.manaMax += 4;
               return;
            }
            game.gameLogic.manaMax += 5;
            return;
         }
         if (stat == 4) {
            game.gameLogic.points--;
            game.gameLogic.wisdom++;
         }
      }
   }

   /**
    * Slot list shared by save (mode 0), load (mode 1) and clear (mode 2). cursors[0] wraps over
    * three slots and reloads the slot info on every move. -7 returns to the pause menu (mode 0) or
    * the title (mode 1), both on row 1. Mode 2 ignores -7.
    */
   private void handleSaveSlotKey(int key, int mode) {
      switch (mapKey(key)) {
         case -7:
            if (mode == 0) {
               game.setState((byte) 20);
               setIndex(0, 1);
               return;
            }
            if (mode == 1) {
               game.setState((byte) 2);
               setIndex(0, 1);
            }
            break;
         case -5:
         case Canvas.KEY_NUM5:
            if (mode != 0 && mode != 2) {
               if (mode == 1) {
                  // A result of 2 from loadSlotInfo() ends the confirm there.
                  if (game.gameLogic.loadSlotInfo() == 2) {
                     return;
                  }
                  if (game.gameLogic.saveExists) {
                     setIndex(1, 0);
                     setSubState(0, (byte) 1);
                     setPanelText(0, game.gameLogic.currentText, 2, 96);
                     return;
                  }
               }
               break;
            }
            setIndex(1, 1);
            if (mode == 0) {
               setSubState(0, (byte) 1);
            } else {
               setSubState(0, (byte) 2);
            }
            if (game.gameLogic.saveExists) {
               setPanelText(0, game.gameLogic.currentText, 3, 96);
               return;
            }
            setPanelText(0, game.gameLogic.currentText, 4, 96);
            return;
         case -4:
         case Canvas.KEY_NUM6:
            cycleIndexUp(0, 3);
            game.gameLogic.loadSlotInfo();
            return;
         case -3:
         case Canvas.KEY_NUM4:
            cycleIndexDown(0, 3);
            game.gameLogic.loadSlotInfo();
            return;
         default:
            break;
      }
   }

   /**
    * Yes/no step for the three slot flows. cursors[1] 0 goes ahead, and any other value, or -7,
    * goes back to the slot list with the slot info reloaded. Save writes the slot, load sets
    * nextScene 1 and enters state 5, and clear collects the data and then writes the slot.
    */
   private void handleSaveConfirmKey(int key, int mode) {
      switch (mapKey(key)) {
         case -7:
            if (mode == 0) {
               setSubState(0, (byte) 0);
               game.gameLogic.loadSlotInfo();
               return;
            }
            if (mode == 1) {
               setSubState(0, (byte) 0);
               game.gameLogic.loadSlotInfo();
               return;
            }
            setSubState(0, (byte) 1);
            game.gameLogic.loadSlotInfo();
            break;
         case -5:
         case Canvas.KEY_NUM5:
            if (mode == 0) {
               if (game.gameLogic.cursors[1] == 0) {
                  // The file name carries the slot number, so slot 2 writes ehslot_2.dat.
                  game.gameLogic.writeSlot("ehslot_" + game.gameLogic.cursors[0] + ".dat");
                  setSubState(0, (byte) 2);
                  setPanelText(0, game.gameLogic.currentText, 5, 96);
                  return;
               }
               setSubState(0, (byte) 0);
               game.gameLogic.loadSlotInfo();
               return;
            }
            if (mode == 1) {
               if (game.gameLogic.cursors[1] == 0) {
                  game.gameLogic.nextScene = 1;
                  game.setState((byte) 5);
                  return;
               }
               setSubState(0, (byte) 0);
               game.gameLogic.loadSlotInfo();
               return;
            }
            if (game.gameLogic.cursors[1] == 0) {
               // The clear flow gathers the save data before writing, which the save flow above
               // does not do here.
               game.gameLogic.collectSaveData();
               game.gameLogic.writeSlot("ehslot_" + game.gameLogic.cursors[0] + ".dat");
               setSubState(0, (byte) 3);
               if (game.gameLogic.clearCount == 1) {
                  setPanelText(0, game.gameLogic.currentText, 11, 96);
                  return;
               }
               if (game.gameLogic.clearCount == 2) {
                  setPanelText(0, game.gameLogic.currentText, 13, 96);
                  return;
               }
               break;
            }
            setSubState(0, (byte) 1);
            game.gameLogic.loadSlotInfo();
            return;
         case -4:
         case Canvas.KEY_NUM6:
            cycleIndexUp(1, 2);
            return;
         case -3:
         case Canvas.KEY_NUM4:
            cycleIndexDown(1, 2);
            return;
         default:
            break;
      }
   }

   // 背包格每行 4 个，商店格每行 3 个
   private int gridIndex(int grid) {
      if (grid == 0) {
         return game.gameLogic.gridX + (game.gameLogic.gridY << 2);
      }
      // For example, shop cursor column 1 in row 2 gives slot 7.
      return game.gameLogic.shopGridX + game.gameLogic.shopGridY * 3;
   }

   /**
    * Writes all six values into either the bag set (grid 0) or the shop set. The step helpers
    * never write GameState themselves.
    */
   private void setCursor(int grid, byte gridX, byte gridW, byte gridY, byte gridH, byte padX, byte padY) {
      if (grid == 0) {
         game.gameLogic.gridX = gridX;
         game.gameLogic.gridY = gridY;
         game.gameLogic.gridW = gridW;
         game.gameLogic.gridH = gridH;
         game.gameLogic.padX = padX;
         game.gameLogic.padY = padY;
         return;
      }
      game.gameLogic.shopGridX = gridX;
      game.gameLogic.shopGridY = gridY;
      game.gameLogic.shopGridW = gridW;
      game.gameLogic.shopGridH = gridH;
      game.gameLogic.shopPadX = padX;
      game.gameLogic.shopPadY = padY;
   }

   /**
    * Moves the cursor up one row. This mirrors stepCursorDown: leaving the top of the window
    * scrolls it up by one row (padX +18, padY -1). At the very first row (newY and newH both -1)
    * the cursor stays at 0.
    */
   private void stepCursorUp(int grid, byte gridX, byte gridW, byte gridY, byte gridH, byte padX, byte padY) {
      byte newH = (byte) (gridH - 1);
      byte newY = (byte) (gridY - 1);
      if (newH == -1 && newY == -1) {
         newH++;
         newY++;
      } else if (newH == -1) {
         // 到达可见区域顶部时向上滚动一行
         newH++;
         padX += 18;
         padY--;
      }
      setCursor(grid, gridX, gridW, newY, newH, padX, padY);
   }

   /**
    * gridY is the absolute row (0..6) and gridH the row inside a 4-row window. At gridY 6 down
    * stays put. At gridY 4 with gridH 3 the window scrolls: gridY becomes 5, padX drops by 18 and
    * padY rises by 1.
    */
   private void stepCursorDown(int grid, byte gridX, byte gridW, byte gridY, byte gridH, byte padX, byte padY) {
      byte newH = (byte) (gridH + 1);
      byte newY = (byte) (gridY + 1);
      if (newH == 4 && newY == 7) {
         newH--;
         newY--;
      } else if (newH == 4) {
         // 到达可见区域底部时向下滚动一行
         newH--;
         padX -= 18;
         padY++;
      }
      setCursor(grid, gridX, gridW, newY, newH, padX, padY);
   }

   /**
    * Left stops at column 0. gridW and gridX move together, so only the case where both would
    * reach -1 is undone.
    */
   private void stepCursorLeft(int grid, byte gridX, byte gridW, byte gridY, byte gridH, byte padX, byte padY) {
      byte newW = (byte) (gridW - 1);
      byte newX = (byte) (gridX - 1);
      if (newW == -1 && newX == -1) {
         newW++;
         newX++;
      }
      setCursor(grid, newX, newW, gridY, gridH, padX, padY);
   }

   /**
    * columns is 4 for the bag and 3 for the shop. At the last column, right leaves the cursor
    * where it is.
    */
   private void stepCursorRight(int grid, byte gridX, byte gridW, byte gridY, byte gridH, byte padX, byte padY, int columns) {
      byte newW = (byte) (gridW + 1);
      byte newX = (byte) (gridX + 1);
      if (newW == columns && newX == columns) {
         newW--;
         newX--;
      }
      setCursor(grid, newX, newW, gridY, gridH, padX, padY);
   }
}
