/*
 * Holds one player's game state and keeps its shared fields consistent: the inventory and shop
 * arrays, stats, stage progress, and the text lines the screens draw. Item changes flow into stats
 * through tierValue, revertTierValue and clampStats. Player actions and choices feed counters2 and
 * bossMode through applyAction or applyChoice, and every such call ends in updateMenuChoice, which
 * recomputes bossMode and the debuff flags before picking menuChoice. The text loaders cut a keyed
 * section out of a text resource and store it in lines, messages, questTitles or message2 for
 * drawing. Most methods reach through game, so it must be set before they are called.
 */
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameState {

    /**
     * Starts null; every method that touches playerData, uiRenderer or gameLogic needs it assigned
     * first.
     */
    public GameScreen game = null;
    /**
     * Read once when the object is built; loadLines uses it plus 2 as the row pitch when it counts
     * rows per page.
     */
    public int fontHeight = font.getHeight();
    public byte[] flagBytes = new byte[2];
    public byte[] buffTimers = new byte[3];
    public long baseTime = 0;
    public int itemsPerPage = 0;
    /**
     * counters[0] holds the page count that loadLines computes; loadGameText resets it to zero.
     */
    public int[] counters = new int[8];
    public String currentText = null;
    public String[] lines = null, messages = null;
    public byte mode = 0, level = 50, activeAttack = 0;
    public int gold = 0, agility = 0, coins = 0, agility2 = 0, charm = 0, attackPower = 0, hp = 0, bonusDamage = 0, bombs = 0, accuracy = 0, atk = 0, def = 0, health = 0, defenseCurrent = 0, turn = 0;
    public boolean hasSave = false;
    public boolean easyMode = true;
    public  byte actionState = 0;
    public  int slotCards[] = {-1, -1, -1, -1, -1, -1},
                        	playerX = 0, playerY = 0;
    public byte animFrames[] = new byte[2];
    public long lastActionTime = 0L;
    public byte  currentMove = -1;
    public byte moveFrame = -1;
    public int[] shotX = new int[2];
    /**
     * Inventory of 28 slots; the code treats a slot whose a field is 0 as empty, so every slot
     * must hold an Item before the search loops run.
     */
    public Item[] items = new Item[28];
    public byte groupA = 0, groupB = 0, groupC = 0, groupD = 0, groupE = 0, groupF = 0, groupG = 0;
    /**
     * Shop grid read three columns wide by buyShopItem; setShopItem fills it.
     */
    public Item shopItems[] = new Item[21];
    public byte selA = 0, selB = 0, selC = 0, selD = 0, choiceCol = 0, choiceRow = 0, purchaseCount = 1;
    public  int achievements[] = {0,0,0,0,0,0,0,0};
    public boolean questDone = false, subQuestDone = false;
    public byte pageIndex = 1,pageStep=0, messageCount = 0, lineCount = 0, scrollPos = 0;
    public boolean saveExists = false;
    /**
     * stage indexes the per-stage tables at stage - 1, so the table code only runs when stage is 1
     * or more. bossMode 0 or 1 means progress is still being counted; 2 or 3 is the result of the
     * level check.
     */
    public byte stage = 0, bossMode = 0;
    public boolean dollarSeen = false, percentSeen = false;
    public byte menuChoice = -1;
    /**
     * Per-stage progress counters that updateBossMode compares against its thresholds and that
     * applyAction and applyChoice set or clear.
     */
    public int[] counters2 = new int[4];
    public byte armorLevel =0,debuffCount=0;
    public boolean dollarSeenAlt = false, percentSeenAlt = false;
    public byte choice = 0;
    public int[] charges = new int[4];
    public byte[] collected = {0,0,0,0,0};
    public String[] questTitles = new String[2], subQuestTitles = new String[4];
    /**
     * dirty picks both the text source in loadMessageText and the branch taken in
     * updateMenuChoice.
     */
    public byte dirty = 0,errorCode = 0;
    public String message2 = null;

    /**
     * Ids above 99 stack onto an existing slot with the same a, capped at 99. Ids of 99 or less
     * never stack, so they fall through to i == 27 and take the first empty slot. When no slot is
     * empty, nothing is added.
     */
    public final void addItem( int itemId, int count, int accentColor ) {
        for( int i = 0; i < 28; i++ ) {
            // The stack check has to run on all 28 slots before the empty-slot search at i == 27;
            // searching earlier could place a duplicate ahead of an existing stack.
            if( itemId > 99 && items[ i ].a == itemId ) {
                // 99 초과 아이템은 같은 아이템끼리 갯수 쌓기 (최대 99).
                items[ i ].a_4[ 1 ] += count;
                if( items[ i ].a_4[ 1 ] > 99 ) items[ i ].a_4[ 1 ] = 99;
                return;
            } else if( i == 27 ) {
                // 쌓을 아이템이 없으면 빈 칸을 찾음.
                for( int k = 0; k < 28; k++ ) {
                    if( items[ k ].a == 0 ) {
                        setCard( k, itemId, count,accentColor, 0, 0 );
                        break;
                    }
                }
            }
        }
    }
    /**
     * Undoes tierValue for one slot. An a_2 of 0 reverts the type 0 bonus, 1 to 4 reverts the type
     * 1 bonus, and any other value changes nothing.
     */
    public final void removeItemEffect( int i ) {
        if( items[ i ].a_2 == 0 ) {
            revertTierValue( 0, items[ i ].a_4 );
        } else if( items[ i ].a_2 > 0 && items[ i ].a_2 < 5 ) {
            revertTierValue( 1, items[ i ].a_4 );
        }
    }

    /**
     * Type 0 adds stats[2] to five stats and a mode-scaled amount to atk and def. Type 1 adds
     * stats[3] to atk and stats[4] to def. mode must be 0, 1 or 2, or the rates row lookup throws.
     */
    public final void tierValue( int equipType, int stats[] ) {
        if( equipType == 0 ) {
            // 기본 능력치를 stats[2]만큼 증가
            gold += stats[ 2 ];
            agility += stats[ 2 ];
            coins += stats[ 2 ];
            agility2 += stats[ 2 ];
            charm += stats[ 2 ];
            // mode별 atk/def 배율
            int rates[][] = {{5, 3}, {4, 4}, {4, 5}};
            // Example: mode 0 with stats[2] = 3 adds 15 to atk and 9 to def.
            atk += stats[ 2 ] * rates[ mode ][ 0 ];
            def += stats[ 2 ] * rates[ mode ][ 1 ];
        } else if( equipType == 1 ) {
            atk += stats[ 3 ];
            def += stats[ 4 ];
        }
    }

    /**
     * Mirrors tierValue line for line. It only cancels exactly when mode is the same as when the
     * bonus was added, because the atk and def amounts depend on mode.
     */
    private void revertTierValue( int equipType, int stats[] ) {
        if( equipType == 0 ) {
            // 기본 능력치를 stats[2]만큼 감소
            gold -= stats[ 2 ];
            agility -= stats[ 2 ];
            coins -= stats[ 2 ];
            agility2 -= stats[ 2 ];
            charm -= stats[ 2 ];
            // mode별 atk/def 배율
            int rates[][] = {{5, 3}, {4, 4}, {4, 5}};
            atk -= stats[ 2 ] * rates[ mode ][ 0 ];
            def -= stats[ 2 ] * rates[ mode ][ 1 ];
        } else if( equipType == 1 ) {
            atk -= stats[ 3 ];
            def -= stats[ 4 ];
        }
    }

    /**
     * The caps run first, so health and defenseCurrent are then held to at most the capped atk and
     * def, never above 999.
     */
    public final void clampStats() {
        if( atk > 999 ) atk = 999;
        if( def > 999 ) def = 999;
        // Example: atk 1200 becomes 999, so a health of 1100 drops to 999.
        if( atk < health ) health = atk;
        if( def < defenseCurrent ) defenseCurrent = def;
    }

    /**
     * i is an item id. Ids 0x9f and 0xa0 clear collected[0] or collected[1]; the four ids in the
     * second test clear charges[0]. Both paths zero debuffCount and dirty before the stage table
     * runs.
     */
    public final void applyAction(int i) {
        if( i==0x9f||i==0xa0 ){
        	if(i==0x9f) {
            collected[0]= 0;
        } else if(i==0xa0) {
            collected[1]= 0;
        }
        debuffCount = 0;
        dirty=0;
        } else if( i==0x9b||i==0x9a||i==0xa6||i==0x99 ){
        	charges[0]= 0;
            debuffCount = 0;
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
     * Same stage table as applyAction, but the id comes from items[itemIndex].a and a match sets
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
                if( items[itemIndex].a == 0xa7 ) {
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
        // The limit is always compared against counters2[0], even when counterIndex is 1. Example:
        // in stage 3, row {0xa,0,0} lets item 0x96 set counters2[0] only while counters2[0] is 10
        // or less.
        if( items[ itemIndex ].a == equipmentId &&
            counters2[ 0 ] <= bossEnabled[ this.stage - 0x01 ][ counterIndex ] &&
            (this.bossMode == 0 || this.bossMode == 0x1 ) ) {
                    // Writing the counter also drops bossMode from 1 back to 0; the next
                    // updateBossMode recounts it.
                    counters2[ counterIndex ] = amount;
                        this.bossMode= 0;
        }
    }

    /**
     * i is the watched id, j is the acted id and k is the counter to clear. Nothing happens once
     * bossMode has reached 2 or 3.
     */
    private void resetCounter( int i, int j, int k ) {
        if( j == i && (this.bossMode == 0|| this.bossMode == 0x1) ) {
                    counters2[ k ] = 0;
                        this.bossMode= 0;
        }
    }

    /**
     * lines come from section flagBytes[0] and messages from section flagBytes[0] + 20, both
     * wrapped at width 240.
     */
    public final void loadLines() {
        lines = loadTextLines( currentText, flagBytes[ 0 ], 240 );

        messages = loadTextLines( currentText, flagBytes[ 0 ]+20, 240 );

        if( flagBytes[ 0 ] == 0 ) { // 특수기호 치환.
            // The last element of messages is skipped here and in the page count below.
            for( int i = 0; i < messages.length - 1; i++ ) {
                messages[ i ]= messages[ i ].replace('}', '/');
                messages[ i ]= messages[ i ].replace('{', '*');

                messages[ i ]= messages[ i ].replace('>', '#');

            }
        }
        buffTimers[ 0 ] = 0;
        counters[ 0 ] = 0;

        itemsPerPage = 0;
        // Counts how many rows of fontHeight + 2 fit below 80. Example: fontHeight 14 gives steps
        // 16, 32, 48, 64, so itemsPerPage = 4. fontHeight must be under 78, or this stays 0 and
        // the next division fails.
        for( int count = 0; (count += fontHeight + 2) < 80; )  itemsPerPage++;
        // Ceiling division. Example: 9 messages leave 8 counted lines; 8 / 4 = 2 with no
        // remainder, so 2 pages.
        counters[ 0 ]= (messages.length - 1) / itemsPerPage;
        if( (messages.length - 1) % itemsPerPage > 0 ) counters[ 0 ]++;
    }

    /**
     * Also zeroes itemsPerPage, which loadLines and updateBudget use for different counts.
     */
    public final void resetPage() {
        groupA = 0;
        groupB = 0;
        groupC = 0;
        groupD = 0;
        groupE = 0;
        groupF = 0;
        itemsPerPage = 0;
    }

    /**
     * Wraps the b_2 text of arr[i] at width 92 into lines.
     */
    public final void loadItemText( int i, Item[] arr ) {
        lines = game.playerData.wrapText( arr[ i ].b_2, 92 );
    }
    /**
     * Takes five keyed slices whose key block depends on mode: #05 to #09 for mode 0, #10 to #14
     * for mode 1, #15 to #19 otherwise.
     */
    public final void loadMenuLines() {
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
     * Reads one title per armorLevel because every subQuestNum entry is 1. armorLevel must be 1 to
     * 4.
     */
    public final void loadSubQuestTitles() {
    String s = loadText("subQuestShow");
                    // Four keys per level. Example: armorLevel 3 gives subState 8 and key #08;
                    // armorLevel 4 gives 12 and key #12, without the zero pad.
                    int subState = (armorLevel<<2) - 0x04;
                    int subQuestNum[] = {1,1,1,1};

                    for( int d = 0; d < subQuestNum[ armorLevel- 0x01 ]; d++ ) {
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
    public final void resetRewardFlags() {
        selA = 0x0;
        selB = 0x0;
        selC = 0x0;
        selD = 0x0;
        choiceCol= 0;
        choiceRow = 0;
    }

    /**
     * Each call stores a new Item built from d; i must be below 21.
     */
    public final void setShopItem( int i, int d ) {
    	Item item = new Item( d );
    	shopItems[ i ] = item;
    }

    /**
     * Reuses itemsPerPage as the room left under the 99 stack cap for shop item i. Example:
     * holding 40 of it leaves 59. Nothing held leaves 99.
     */
    public final void updateBudget( int i ) {
        itemsPerPage = 99;
        for( int s = 0; s < 28; s++ ) {
            // Stops at the first match, since addItem keeps one slot per stackable id.
            if( shopItems[ i ].a == items[ s ].a ) {
                itemsPerPage -= items[ s ].a_4[ 1 ];
                break;
            }
        }
        purchaseCount = 0x1;
    }

    /**
     * Returns false with errorCode 4 when turn cannot pay, or with errorCode 5 when no slot is
     * free. Payment is taken only after a slot or stack is found.
     */
    public final boolean buyShopItem() {
        // Three-column grid. Example: column 2, row 1 is index 5.
        int iteman = this.choiceCol + this.choiceRow * 3;
        int slotIndex = 0;
        // Total cost is the unit price in b_3 times purchaseCount.
        if( this.turn < shopItems[ iteman ].b_3 * this.purchaseCount ) {
            this.errorCode= 0x4;
            return false;
        }
        // Items with a_2 of 7 or more stack. A held one gets the count added here, without the 99
        // clamp addItem uses, and errorCode is left untouched.
        if( shopItems[ iteman ].a_2 >= 0x7 ) {
            for( int i = 0; i < 28; i++ ) {
                if( shopItems[ iteman ].a == items[ i ].a ) {
                    items[ i ].a_4[ 1 ] += this.purchaseCount;
                    this.turn -= shopItems[ iteman ].b_3 * this.purchaseCount;
                    return true;
                }
            }
        }
        // find a free slot
        for( int i = 0; i < 28; i++ ) {
            // Takes the first empty slot. Slot 27 is checked as empty before the i == 27 test, so
            // a free last slot still counts.
            if( items[ i ].a == 0 ) {
                slotIndex = i;
                break;
            }
            if( i == 27 ) {
                this.errorCode= 0x5;
                return false;
            }
        }
        // Only stackable purchases keep purchaseCount in the new slot; other items get a count of
        // 0.
        this.turn -= shopItems[ iteman ].b_3 * this.purchaseCount;
        if( shopItems[ iteman ].a_2 >= 0x7 )
            setCard( slotIndex, shopItems[ iteman ].a, purchaseCount, 0, 0, 0 );else
                setCard( slotIndex, shopItems[ iteman ].a, 0, 0, 0, 0 );
        // The slot image is keyed by the item id. A failed load is ignored and leaves the old
        // image in place.
        try {
            game.uiRenderer.itemImages[ slotIndex ] = Image.createImage( "/image/item_" + Integer.toString(items[ slotIndex ].a) + ".png" );
        } catch( IOException e ) {}
        this.errorCode= 0;
        return true;
    }

    /**
     * Clears the move state, stores dirt as the new dirty value, shows panel 1 and switches the
     * screen to state 17.
     */
    public final void finishAction( int dirt ) {
        stopSound();
        this.actionState= 0;
        this.currentMove= -1;
        this.moveFrame= -1;
        this.dirty = (byte) dirt;
        game.uiRenderer.showPanel(1);
        game.setState( (byte) 17 );
    }
    /**
     * Marks achievement c, then ends the action with d as the dirty value.
     */
    public final void unlockAchievement( int c, int d ) {
        achievements[ c ] = 0x01;
        // Derives groupG from the gameLogic mode plus 15. Example: mode 2 gives 17.
        groupG = (byte) (game.gameLogic.mode+0xf);
        finishAction( d );
    }

    /**
     * Clears quest progress and paging. messageCount must be cleared here because loadMessageText
     * only adds to it.
     */
    public final void resetFlags() {
        questDone = false;
        subQuestDone =false;
        pageIndex = 0x01;
        pageStep=0;
        messageCount = 0;
        lineCount = 0;
        scrollPos = 0;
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
               dollarSeen= true;} else {
            	   dollarSeenAlt=true;
               };
            } else
                if( currentText.charAt( t ) == '%' ) {
            		if(dirty==0) {
                    percentSeen= true;} else {
                    	percentSeenAlt=true;
                   };
                } else
                    if( currentText.charAt( t ) == '*' ) break;
        }
    }

    /**
     * Wraps the keyed slice to the width of panel image 0 minus 40.
     */
    public final void loadTitleLines( byte i ) {
        if( i < 10 ) {
            lines
            = game.playerData.wrapText( ScenePlayer.sliceBetween(currentText,"#0"+i),
                            game.uiRenderer.panelImages[ 0 ].getWidth()
                            - 0x28 );
        } else {
            lines
            = game.playerData.wrapText( ScenePlayer.sliceBetween(currentText,"#"+i),
                            game.uiRenderer.panelImages[ 0 ].getWidth()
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
    public final void loadQuestTitle( int questIndex ) {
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
        lines = game.playerData.wrapText( n, 0x61 );// 퀘스트 설명
    }

    /**
     * Same layout as loadQuestTitle, but it fills questTitles[1] and messages.
     */
    public final void loadSubQuestTitle( int questIndex) {
        if( questIndex == 0 ) return;
        String s = loadText("subquest");
        String n;
        if( questIndex < 10 ) {
            n = ScenePlayer.sliceBetween(s,"#0"+questIndex);} else {
              n = ScenePlayer.sliceBetween(s,"#"+questIndex);}
        questTitles[ 0x01 ]= n.substring( 0, n.length() - 0x01);

              n = ScenePlayer.sliceBetween(s,"#"+(questIndex + 0x1e));

            messages = game.playerData.wrapText( n, 0x61 );
    }
    /**
     * Starts from -1, and a labeled break leaves as soon as a case picks a value. If no case
     * matches, the result stays -1.
     */
    public final void updateMenuChoice() {
        menuChoice= -1;
    Loop: 
        {	updateBossMode();
            updateDebuff();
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
            	// choice is 1 plus the first set collected index, but only when debuffCount is 3.
            	// updateDebuff resets 3 to 0 whenever armorLevel is above 0, so this only fires at
            	// armorLevel 0.
            	choice=0;
            	for(int i=0;i<5;i++) {
                if(collected[i]==1&&this.debuffCount == 0x3) {
                	choice= (byte) (i+1);
                	break;
                }
                }
                if(choice == 1||choice == 3) {
                	menuChoice= 0x3;
            } else if(choice==2||choice == 4) {
                	menuChoice= 0x0;
                }
            // With debuffCount 1, armorLevel overrides any value picked from choice above.
            switch(this.armorLevel) {
            case 0x01:
            case 0x3:
            	 {
                if(this.debuffCount == 1) {
            	menuChoice= 0x3;
                }
                }
                break;
            case 0x02:
           	 {
                   if(this.debuffCount == 1) {
               	menuChoice= 0x0;
                   }
                   }
                break;
            case 0x04:
          	 {
            	if(this.debuffCount == 1) {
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
            // stage 2 needs counters2 of at least {20, 5, 0}.
            int s = 0;
            for( int i = 0; i < 3; i++ ) {
                if( counters2[ i ] >= bossTrigger[ this.stage - 0x01 ][ i ] ) {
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
     * With armorLevel above 0, any debuffCount other than 0 or 1 is reset to 0; otherwise a
     * positive charges[0] sets debuffCount 1 and dirty 1.
     */
    private void updateDebuff() {
            if(this.armorLevel > 0 ) {
            	if(this.debuffCount!=0&&this.debuffCount!=1) {
                	this.debuffCount=0;
                	return;
                }
                if(this.charges[0]>0) {
            	this.debuffCount=1;
            	this.dirty=1;
            	return;}
            	}
        else {
        	 // At armorLevel 0, any of the first four collected flags sets dirty to 1;
        	 // collected[4] is not checked.
        	 for(int i=0;i<4;i++) {
             if(collected[i]==1)
                 this.dirty=1;
         }
        }
    }

    /**
     * A full inventory also resets bossMode to 0 and sets errorCode 12.
     */
    public final boolean hasFreeSlot() {
        for( int i = 0; i < 28; i++ ) {
            if( items[ i ].a == 0 ) break;
            if( i == 27 ) {
                    this.bossMode= 0;
                    errorCode= 0xc;
                    return false;
            }
        }
        return true;
    }

    public final void loadGameText( int i ) {
        counters[ 0 ] = 0;
        // The key here is never zero-padded, unlike the other loaders.
        message2 = ScenePlayer.sliceBetween(loadText("gameTxt_4"),"#"+i);
        message2 = message2.substring( 0, message2.length() - 1 );
    }

    /**
     * Reads the same file as loadGameText, but with a padded key and three trailing characters
     * cut.
     */
    private String loadSceneText( int key ) {
        String tempTextSource = game.playerData.readTextResource("/text/gameTxt_4.txt" );
        String tempLine;
        if( key < 10 ) {
            tempLine = ScenePlayer.sliceBetween(tempTextSource,"#0"+key);} else {
                tempLine = ScenePlayer.sliceBetween(tempTextSource,"#"+key);}
        return tempLine.substring( 0, tempLine.length() - 0x03 );
    }

    /**
     * The slot file is named after buffTimers[0]. Returns saveData[9], or 0 when there is no save
     * or the read fails.
     */
    public final int loadSaveSlot() {
        int _count=0;
        try {
            // An IOException skips the rest and leaves saveExists at its previous value.
            boolean state = OptionStore.tryOpen("ehslot_"+ this.buffTimers[ 0 ]+".dat");
            int saveData[];
            if(state) {
                saveExists = true;
                saveData = game.playerData.loadSettings( "ehslot_" +this.buffTimers[0] + ".dat" );
                lines = new String[4];
                // A nonzero saveData[9] adds a prefix to the name label built from choiceNames and
                // the stored level.
                if( saveData[ 0x09 ]==0 )
                lines[ 0 ] = "" +game.choiceNames[saveData[0x06]]+" LV."+saveData[0x07]+""; else
                lines[ 0 ] ="英雄 "+game.choiceNames[saveData[0x06]]+" LV."+saveData[0x07]+"";
                lines[ 1 ]
                      = loadSceneText( saveData[ 0x05 ] );
                lines[ 0x02 ] = "分数. " +
                            saveData[ 0x08 ];
                // Builds the timestamp line from saveData[0] through saveData[4] in the pattern
                // a/b/c  d:e.
                lines[ 0x03 ]
                      = "" + saveData[ 0 ] + "/" + saveData[ 0x01 ] + "/" +
                                saveData[ 2 ] + "  " + saveData[ 0x03 ] + ":" +
                                saveData[ 4 ];

                _count=saveData[0x09];
            } else {
                saveExists = false;
            }
        } catch( IOException x ) {}
  	return _count;
  }
    /**
     * Resolves the name to /text/<name>.txt.
     */
    public final String loadText(String filename) {
        return  game.playerData.readTextResource( "/text/"+filename+".txt" );
    }
    /**
     * Takes the zero-padded key for lineNum and wraps its slice to width.
     */
    public final String[] loadTextLines( String sceneText, int lineNum, int width) {
        String line = null;
        if( lineNum < 10 ) {
                    line = ScenePlayer.sliceBetween(sceneText,"#0"+lineNum);} else {
                        line = ScenePlayer.sliceBetween(sceneText,"#"+lineNum);}
        return game.playerData.wrapText( line, width );
    }

}
