import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    GameData gameData;
    DialogData dialogData;
    public PlayerState player = new PlayerState();
    int one = 1;
    int zero = 0;
    Image[] tileImages = new Image[33];
    Image[] logoImages = new Image[1];
    Image[] unitImages = new Image[30];
    Image[] iconImages = new Image[4];
    Image[] menuImages = new Image[10];
    Image[] arrowImages = new Image[3];
    Image[] spriteImages = new Image[54];
    Image[] effectImages = new Image[8];
    Image[] backgroundImages = new Image[1];
    int frameDelay = 2000;
    int frameCount;
    int pendingAction;
    int[] counters = new int[10];
    int counterIndex = 0;
    int[] timers = new int[10];
    int choiceIndex;
    int[] unitStats = new int[8];
    int offsetX;
    int cellX;
    int cellY;
    int busyTimer;
    int subState;
    int yesNoChoice;
    int animFrame;
    public int screenState;
    int keyCode;
    int slotIndex;
    int tickCount;
    int lastKey;
    static final int INITIAL_MODE = 0;
    /**
     * Layout used below: eight ints per slot for 20 slots from index 7 (up to 166), then counters
     * from 167, flags[182], and four item counts at 183 to 186.
     */
    int[] flags = new int[601];
    int stageIndex;
    int[] specialTiles = {10, 11, 22, 23, 24, 25, 26, 27};
    int nextState = -1;
    int cursorIndex;
    int scrollOffset;
    int cost;
    int counter;
    int loadStep;
    int[][] gridTable;
    int menuDepth;
    int nextDialog;
    int eventId;
    String tempText;
    int confirmed;
    int exitRequested;
    int textId;
    int commandId;
    int cursorIndex2;
    int menuResult;
    int itemIndex;
    int itemUsed;
    int cooldown2;
    int speakerIndex;
    int tickFlag;
    int[][] plan;
    int[] eventData;
    int specialPlan;
    int loopIndex;
    /**
     * Final without an initializer, so every constructor must assign it exactly once.
     */
    final int rowLimit;
    int[][] routeTable;
    int phaseIndex;
    int[][] unitTable;
    int bonusIndex;
    int selection;

    /**
     * Inner non-static class, so an instance can only be created through an enclosing GameCanvas.
     */
    public class BattleUnit {
        int unitId;
        int level;
        int hp;
        int speed;
        int rowIndex;
        int direction;
        int range;
        int maxHp;
        int mp;
        int targetIndex;
        int attack;
        int column;
        int defense;
        int experience;
        int bonus;
        int maxMp;
        int magic;
        int action;
        int evasion;
        int[] stats = new int[2];
        int[] statusCues = new int[3];
        int[] skillIds = new int[2];
        int[] equipment = new int[2];
        int frameIndex;
        int kind;
        int accuracy;
        int cost;
        int portraitId;
    }

    public class PlayerState {
        int health;
        int defense;
        int agility;
        int rank;
        int quota;
        int coins;
        int bonus;
        int goldBonus;
        int stateId;
        int experience;
        int nextExperience;
        int attack;
        int luck;
        int stamina;
        int maxStamina;
        int morale;
        int fame;
        int age;
        int playTime;
        int dayCount;
        int currentMp;
        int maxMp;
        int level;
        int savedLevel;
        int region;
        int score;
        int[] inventory = new int[6];
        int posX;
        int posY;
        int direction;
        int money;
        int upgradeCount;
        int targetId;
        int characterId;
        int victories;
        int attempts;
        int worldY;
        int worldX;
        int interest;
        int debt;
        int hints;
        int validCount;
        String name;
    }

    void handleMoveKeys()
    {
        // Digits 2, 4, 5, 6 and 8 (Canvas.KEY_NUM2 to KEY_NUM8, codes 50 to 56) are handled
        // together with the negative handset-specific codes for the same direction or select.
        switch(keyCode)
        {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 10, 228, 2, zero);
                    setCommandId(10);
                    menuResult = 1;
                }
                break;
            case -6:
            case -5:
            case 53:
                if(advanceText() == one)
                {
                    if(busyTimer == one)
                    {
                        // While a message is up, confirm only dismisses the three messages this
                        // handler raises. Any other event keeps busyTimer set.
                        if(eventId == 230 || eventId == 383 || eventId == 428)
                        {
                            busyTimer = zero;
                            pendingAction = -1;
                        }
                        break;
                    }
                    // Each of the 20 slots owns eight ints in flags, starting at index 7, so slot
                    // 3 uses flags[31] and flags[32]. Both fields must be non-negative before they
                    // index slotRanges. The first field divided by 6 picks the column, so a value
                    // of 44 reads column 7.
                    if(flags[7 + slotIndex * 8 + 1] > -1 && flags[7 + slotIndex * 8] > -1 && player.money >= DialogData.slotRanges[flags[7 + slotIndex * 8 + 1]][flags[7 + slotIndex * 8] / 6])
                    {
                        if(flags[7 + slotIndex * 8] != -1)
                        {
                            // First-field values 42 to 46 accept a second field only below 7, and
                            // all others only below 10. Past the limit, message 383 is shown
                            // instead of loading.
                            if(flags[7 + slotIndex * 8] >= 42 && flags[7 + slotIndex * 8] <= 46)
                            {
                                if(flags[7 + slotIndex * 8 + 1] < 7)
                                {
                                    loadSlot();
                                    setEvent(1, 10, 229, 2, zero);
                                    setCommandId(10);
                                    menuResult = 2;
                                } else
                                {
                                    setEvent(1, 10, 383, 2, zero);
                                    busyTimer = one;
                                }
                            } else
                            if(flags[7 + slotIndex * 8 + 1] < 10)
                            {
                                loadSlot();
                                setEvent(1, 10, 229, 2, zero);
                                setCommandId(10);
                                menuResult = 2;
                            } else
                            {
                                setEvent(1, 10, 383, 2, zero);
                                busyTimer = one;
                            }
                        }
                        break;
                    }
                    // Reached when the check above failed. An empty first field gives message 428,
                    // while an empty second field or too little money gives 230.
                    if(flags[7 + slotIndex * 8] == -1)
                    {
                        setEvent(1, 10, 428, 2, zero);
                        busyTimer = one;
                    } else
                    {
                        setEvent(1, 10, 230, 2, zero);
                        busyTimer = one;
                    }
                }
                break;

            case -4:
            case 54:
                if(advanceText() == one)
                {
                    if(busyTimer == one)
                    {
                        yesNoChoice = 1;
                        break;
                    }
                    // The 20 slots form two halves of two rows of five (0-9 and 10-19). Stepping
                    // right from 9 or 19 lands on 10 or 0, which is a change of half, so
                    // pendingAction is reset.
                    slotIndex = ++slotIndex % 20;
                    if(slotIndex == 10 || slotIndex == 0)
                    {
                        pendingAction = -1;
                    }
                }
                break;
            case -3:
            case 52:
                if(advanceText() == one)
                {
                    if(busyTimer == one)
                    {
                        yesNoChoice = 0;
                        break;
                    }
                    // Adding 19 instead of subtracting 1 keeps the result non-negative, because
                    // Java's % keeps the sign of the left operand; 0 wraps to 19.
                    slotIndex = (slotIndex + 19) % 20;
                    if(slotIndex == 9 || slotIndex == 19)
                    {
                        pendingAction = -1;
                    }
                }
                break;
            case -2:
            case 56:
                if(advanceText() == one && busyTimer == zero)
                {
                    // Adding 5 from the lower row of a half lands in the upper row of the other
                    // half, e.g. 7 becomes 12 and 17 becomes 2, which the ranges below detect.
                    slotIndex = (slotIndex + 5) % 20;
                    if((slotIndex >= 0 && slotIndex <= 4) || (slotIndex >= 10 && slotIndex <= 14))
                    {
                        pendingAction = -1;
                    }
                }
                break;
            case -1:
            case 50:
                if(busyTimer == zero)
                {
                    // Adding 15 is a step of -5 modulo 20. Landing in 5-9 or 15-19 means the
                    // cursor left the top row of a half, e.g. 12 becomes 7.
                    slotIndex = (slotIndex + 15) % 20;
                    if((slotIndex >= 5 && slotIndex <= 9) || (slotIndex >= 15 && slotIndex <= 19))
                    {
                        pendingAction = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    void handleCursorDirection()
    {
        switch(keyCode)
        {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 10, 236, 2, zero);
                    setCommandId(10);
                    // itemUsed tells later code whether this exit consumed an item; both exits
                    // leave with menuResult 3.
                    itemUsed = zero;
                    menuResult = 3;
                }
                break;
            case -6:
            case -5:
            case 53:
                if(advanceText() == one)
                {
                    if(busyTimer == one)
                    {
                        busyTimer = zero;
                        pendingAction = -1;
                        break;
                    }
                    // flags[183 + itemIndex] is the count of that item. With none left, message
                    // 235 is shown and nothing is consumed.
                    if(flags[183 + itemIndex] > 0)
                    {
                        if(itemIndex == 0)
                        {
                            // Item 0 is refused once unitStats[5] reaches one below column 3 of
                            // the nodeLinks row for unitStats[0].
                            if(unitStats[5] < DialogData.nodeLinks[unitStats[0]][3] - 1)
                            {
                                --flags[183 + itemIndex];
                                setEvent(1, 10, 236, 2, zero);
                                setCommandId(10);
                                itemUsed = one;
                                menuResult = 3;
                            } else
                            {
                                setEvent(1, 10, 232, 2, zero);
                                busyTimer = one;
                            }
                        } else
                        if(itemIndex == 1)
                        {
                            // Items 1 and 3 have opposite requirements: 1 needs unitStats[6] to be
                            // other than -1, and 3 needs it to equal -1, so at most one of them
                            // applies at a time.
                            if(unitStats[6] != -1)
                            {
                                --flags[183 + itemIndex];
                                setEvent(1, 10, 236, 2, zero);
                                setCommandId(10);
                                itemUsed = one;
                                menuResult = 3;
                            } else
                            {
                                setEvent(1, 10, 233, 2, zero);
                                busyTimer = one;
                            }
                        } else
                        if(itemIndex == 2)
                        {
                            // Item 2 has no precondition and also sets cooldown2 to 10.
                            --flags[183 + itemIndex];
                            setEvent(1, 10, 236, 2, zero);
                            setCommandId(10);
                            itemUsed = one;
                            menuResult = 3;
                            cooldown2 = 10;
                        } else
                        if(itemIndex == 3)
                        {
                            if(unitStats[6] == -1)
                            {
                                --flags[183 + itemIndex];
                                setEvent(1, 10, 236, 2, zero);
                                setCommandId(10);
                                itemUsed = one;
                                menuResult = 3;
                            } else
                            {
                                setEvent(1, 10, 234, 2, zero);
                                busyTimer = one;
                            }
                        }
                    } else
                    {
                        setEvent(1, 10, 235, 2, zero);
                        busyTimer = one;
                    }
                }
                break;
            case -4:
            case 54:
                if(advanceText() == one && busyTimer == zero)
                {
                    itemIndex = ++itemIndex % 4;
                }
                break;
            case -3:
            case 52:
                if(advanceText() == one && busyTimer == zero)
                {
                    itemIndex = (itemIndex + 3) % 4;
                }
                break;
            default:
                break;
        }
    }

    void handleBuildKeys()
    {
        int i = 0;
        switch(keyCode)
        {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 13, 215, 5, one);
                    setCommandId(4);
                    System.out.println("State test *************************** = 38");
                    setStageValue(9);
                    subState = 0;
                    writeSaveRecord();
                }
                break;
            case -6:
            case -5:
            case 53:
                if(advanceText() == one && eventId != 220)
                {
                    if(busyTimer == one)
                    {
                        busyTimer = zero;
                        pendingAction = -1;
                        break;
                    }
                    setEvent(1, 13, 220, 5, zero);
                    busyTimer = one;
                }
                break;
            case -4:
            case 54:
                if(advanceText() == one && busyTimer == zero)
                {
                    cursorIndex2 = ++cursorIndex2 % 3;
                }
                break;
            case -3:
            case 52:
                if(advanceText() == one && busyTimer == zero)
                {
                    cursorIndex2 = (cursorIndex2 + 2) % 3;
                }
                break;
            case 49:
                // Key 1 accepts and key 2 declines the purchase prompt. They act only while prompt
                // 220 is shown, and the confirm keys ignore that prompt while it is up.
                if(advanceText() == one && busyTimer == one && eventId == 220)
                {
                    if(player.money >= cost)
                    {
                        player.money -= cost;
                        saveProgress();
                        // flags[167 + cursorIndex2] holds one counter per build option; with three
                        // options this touches flags[167] to flags[169].
                        flags[167 + cursorIndex2] = flags[167 + cursorIndex2] + 1;
                        busyTimer = zero;
                        pendingAction = -1;
                        // eventId is reset directly, without setEvent, so later presses no longer
                        // see prompt 220.
                        eventId = 215;
                        checkQuestDone();
                    } else
                    {
                        setEvent(1, 13, 222, 5, zero);
                    }
                }
                break;
            case 50:
                if(advanceText() == one && busyTimer == one && eventId == 220)
                {
                    busyTimer = zero;
                    eventId = 215;
                    pendingAction = -1;
                }
                break;
            default:
                break;
        }
    }

    void handleCraftKeys()
    {
        switch(keyCode) {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 12, 218, 5, zero);
                    setCommandId(6);
                    System.out.println("State test *************************** = 40");
                    System.out.println("Can not Images clear");
                    subState = 0;
                    writeSaveRecord();
                }
                break;

            case -6:
            case -5:
            case 53:
                if(advanceText() == one)
                {
                    if(busyTimer == one)
                    {
                        // After a purchase, busyTimer stays set with message 221. Only the result
                        // messages 221 to 223 are dismissed by confirm.
                        if(eventId == 221 || eventId == 222 || eventId == 223)
                        {
                            busyTimer = zero;
                            pendingAction = -1;
                        }
                        break;
                    }
                    busyTimer = one;
                    setEvent(1, 12, 220, 5, zero);
                }
                break;

            case -4:
            case 54:
                if(advanceText() == one && busyTimer == zero)
                {
                    // Six options in two rows of three. Left and right step by one, while up and
                    // down both add 3, because with two rows either direction reaches the other
                    // row.
                    cursorIndex2 = ++cursorIndex2 % 6;
                }
                break;

            case -3:
            case 52:
                if(advanceText() == one && busyTimer == zero)
                {
                    cursorIndex2 = (cursorIndex2 + 5) % 6;
                }
                break;

            case -2:
            case 56:
                if(advanceText() == one && busyTimer == zero)
                {
                    cursorIndex2 = (cursorIndex2 + 3) % 6;
                }
                break;

            case -1:
                if(advanceText() == one && busyTimer == zero)
                {
                    cursorIndex2 = (cursorIndex2 + 3) % 6;
                }
                break;

            case 49:
                if(advanceText() == one && busyTimer == one && eventId == 220)
                {
                    // The cap in flags[6] is checked before money, so at 20 or more message 223 is
                    // shown even when the player could pay.
                    if(flags[6] >= 20)
                    {
                        setEvent(1, 12, 223, 5, zero);
                    } else
                    if(player.money >= DialogData.costTable[gridTable[cursorIndex2][0]][0])
                    {
                        player.money -= DialogData.costTable[gridTable[cursorIndex2][0]][0];
                        saveProgress();
                        loadSaved();
                        pushHandSlot();
                        setEvent(1, 12, 221, 5, zero);
                    } else
                    {
                        setEvent(1, 12, 222, 5, zero);
                    }
                }
                break;

            // Key 2 doubles as "down" while no prompt is up and as "no" while prompt 220 is shown.
            case 50:
                if(advanceText() == one)
                {
                    if(busyTimer == zero)
                    {
                        cursorIndex2 = (cursorIndex2 + 3) % 6;
                    } else
                    if(busyTimer == one && eventId == 220)
                    {
                        busyTimer = zero;
                        pendingAction = -1;
                    }
                }
                break;

            default:
                break;
        }
    }

    void handleOutcomeKeys()
    {
        if((currentKeyOrLabel() == one || keyCode == -6) && advanceText() == one)
        {
            if(commandId == 19)
            {
                // Command 19 restores MP to its maximum and the level from savedLevel before
                // saving, so the saved state holds the restored values.
                player.currentMp = player.maxMp;
                player.level = player.savedLevel;
                saveProgress();
                if(eventId == 253)
                {
                    nextDialog = 2;
                } else
                {
                    nextDialog = 1;
                }
                setCommandId(22);
            } else
            {
                if(eventId == 254)
                {
                    setCommandId(5);
                } else
                {
                    setCommandId(0);
                }
                subState = 0;
            }
        }
    }

    void handleUnitSelect()
    {

        switch(keyCode)
        {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 11, 217, 5, one);
                    setCommandId(5);
                    subState = 1;
                }
                break;

            case -6:
            case -5:
            case 53:
                if(advanceText() == one)
                {
                    // Index 4 is the last of the five entries and behaves like the back key.
                    if(choiceIndex == 4)
                    {
                        setEvent(1, 11, 217, 5, one);
                        setCommandId(5);
                        subState = 1;
                        break;
                    }
                    // Each plan type owns two consecutive texts from 170. This picks the even one
                    // and the buy handler picks the odd one; type 4 gives 178 here and 179 there.
                    // Types 0-2, 3-5 and 6-8 map to speakers 7, 8 and 9, while type 9 and above
                    // uses 7 plus rollRange(0, 3).
                    textId = 170 + plan[choiceIndex][0] * 2;
                    if(plan[choiceIndex][0] < 3)
                    {
                        speakerIndex = 7;
                    } else
                    if(plan[choiceIndex][0] < 6)
                    {
                        speakerIndex = 8;
                    } else
                    if(plan[choiceIndex][0] < 9)
                    {
                        speakerIndex = 9;
                    } else
                    {
                        speakerIndex = 7 + rollRange(0, 3);
                    }
                    setEvent(1, speakerIndex, textId, 5, one);
                    setCommandId(24);
                }
                break;

            case -2:
            case 56:
                if(advanceText() == one)
                {
                    choiceIndex = ++choiceIndex % 5;
                }
                break;
            case -1:
            case 50:
                if(advanceText() == one)
                {
                    choiceIndex = (choiceIndex + 4) % 5;
                }
                break;
            default:
                break;
        }
    }

    void handleUnitPlace()
    {
        switch(keyCode) {
            case -6:
            case -5:
            case 53:
                if (advanceText() == one) {
                    tickFlag = zero;
                    setCommandId(25);
                    buildRewardText(plan[choiceIndex][0],
                            plan[choiceIndex][1],
                            plan[choiceIndex][2],
                            plan[choiceIndex][3],
                            cellX, cellY);
                }
                break;

            default:
                break;
        }
    }

    void armTickFlag() {
        if ((currentKeyOrLabel() == one || keyCode == -6) && advanceText() == one)
            tickFlag = one;
    }

    void handleBuyUnit() {
        switch (keyCode) {
            case -7:
            case 50:
                if (confirmed == one) {
                    setEvent(1, 11, 342, 5, zero);
                    setCommandId(23);
                }
                break;
            case -6:
            case -5:
            case 49:
            case 53:
                // Only key 1 and -6 accept here. Keys -5 and 53 reach only the text 194 check
                // after this block.
                if ((keyCode == 49 || keyCode == -6) && confirmed == one) {
                    if (textId == 192) {
                        // eventData is the active plan record: [0] is 0 when empty and 1 or 2 when
                        // active, [1] to [4] copy the plan's first four fields, [5] and [6] the
                        // cell, and [7] and [8] plan fields 4 and 5. A type of 10 marks the plan
                        // as special.
                        if (eventData[0] == 0) {
                            clearQuestState();
                            specialPlan = zero;
                            eventData[0] = 1;
                            eventData[1] = plan[choiceIndex][0];
                            eventData[2] = plan[choiceIndex][1];
                            eventData[3] = plan[choiceIndex][2];
                            eventData[4] = plan[choiceIndex][3];
                            eventData[5] = cellX;
                            eventData[6] = cellY;
                            eventData[7] = plan[choiceIndex][4];
                            eventData[8] = plan[choiceIndex][5];

                            if (eventData[1] == 10)
                                specialPlan = one;

                            textId = 194;
                            setEvent(1, 1, textId, 5, zero);
                            gameData.messages[385] = gameData.messages[167];
                            gameData.messages[386] = gameData.messages[168];
                            saveEventData();
                        } else if (eventData[0] == 1 || eventData[0] == 2) {
                            textId = 389;

                            // Text 389 is built as message 387, then eventData[8] as digits, then
                            // message 388. With eventData[8] = 50 it reads message 387, "50",
                            // message 388.
                            gameData.messages[389] = gameData.messages[387];
                            tempText = "";
                            tempText = (new StringBuffer()).append(tempText).append(eventData[8]).toString();
                            gameData.messages[389] = (new StringBuffer()).append(gameData.messages[389]).append(tempText).toString();
                            gameData.messages[389] = (new StringBuffer()).append(gameData.messages[389]).append(gameData.messages[388]).toString();

                            setEvent(1, 1, textId, 5, zero);
                        }
                    } else if (textId == 389) {
                        // addGold gets the old record's eventData[8] before the record is
                        // overwritten below, so this call must stay ahead of the copy.
                        addGold(eventData[8]);
                        saveProgress();
                        clearQuestState();
                        specialPlan = zero;
                        eventData[0] = 1;
                        eventData[1] = plan[choiceIndex][0];
                        eventData[2] = plan[choiceIndex][1];
                        eventData[3] = plan[choiceIndex][2];
                        eventData[4] = plan[choiceIndex][3];
                        eventData[5] = cellX;
                        eventData[6] = cellY;
                        eventData[7] = plan[choiceIndex][4];
                        eventData[8] = plan[choiceIndex][5];

                        if (eventData[1] == 10)
                        {
                            specialPlan = one;
                        }
                        gameData.messages[385] = gameData.messages[167];
                        gameData.messages[386] = gameData.messages[168];
                        saveEventData();

                        // Slot mark 8 shows text 426 under command 29 only the first time;
                        // afterwards text 194 follows directly.
                        if (readSlotMark(8) == zero) {
                            markSlot(8);
                            setEvent(1, 1, 426, 5, zero);
                            setCommandId(29);
                            cursorIndex = 26;
                        } else {
                            textId = 194;
                            setEvent(1, 1, textId, 5, zero);
                        }
                    }

                    if (checkQuestDone() == one && checkQuestPos() == one) {
                        // Uses the same speaker bands as the selection screen, with the odd text
                        // of the type's pair.
                        textId = 171 + eventData[1] * 2;
                        if (eventData[1] < 3) {
                            speakerIndex = 7;
                        } else if (eventData[1] < 6) {
                            speakerIndex = 8;
                        } else if (eventData[1] < 9) {
                            speakerIndex = 9;
                        } else {
                            speakerIndex = 7 + rollRange(0, 3);
                        }
                        setEvent(1, speakerIndex, textId, 5, one);
                        setCommandId(27);
                        pendingAction = -1;
                    }
                }

                if ((keyCode == -6 || keyCode == -5 || keyCode == 53) && advanceText() == one && textId == 194) {
                    setEvent(1, 11, 343, 5, zero);
                    setCommandId(5);
                    choiceIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    void handleSkipKey() {
        if ((currentKeyOrLabel() == one || keyCode == -6) && advanceText() == one) {
            setCommandId(28);
        }
    }

    void undoLastAction() {

        if (currentKeyOrLabel() == one || keyCode == -6) {
            // Only an active record is reversed. Clearing and saving the record happen even when
            // it is empty.
            if (eventData[0] >= 1) {
                if (eventData[1] < 9) {
                    // Types below 9 subtract eventData[3] from the counter at 167 + (eventData[2]
                    // - 46), so eventData[2] = 47 adjusts flags[168].
                    flags[167 + (eventData[2] - 46)] = flags[167 + (eventData[2] - 46)] - eventData[3];
                }

                // Type 6 also adds one back to flags[182].
                if (eventData[1] == 6) {
                    flags[182] = flags[182] + 1;
                }

                // Money is refunded from eventData[4] and gold from eventData[7] before
                // saveProgress is called.
                player.money += eventData[4];
                addGold(eventData[7]);
                saveProgress();
            }

            clearQuestState();
            saveEventData();
            setEvent(1, 11, 217, 5, one);
            setCommandId(5);
            subState = 0;
        }
    }

}
