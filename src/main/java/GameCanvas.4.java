import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    GameItemData gameData;

    BattleUnit battleUnit;

    int screenWidth2 = 240;
    int screenHeight2 = 261;

    boolean active;

    public PlayerData player = new PlayerData();

    int one = 1;
    int zero = 0;

    Image[] iconImages = new Image[30];
    Image[] arrows = new Image[4];
    Image[] barImages = new Image[3];
    Image[] bigImages = new Image[54];
    Image[] effectImages3 = new Image[20];
    Image[] spriteImages = new Image[8];
    Image[] arrowIconImages = new Image[4];
    Image[] bellImages = new Image[6];

    int frameDelay = 2000;

    int[] cellTexts = new int[8];

    int cursorY;

    int centerX = screenWidth2 / 2;
    int centerY = screenHeight2 / 2;

    int pendingAction;
    int tick;
    int speed = 1;
    int step;
    int stateIndex;
    int subIndex;
    String title;
    int gold = 0;

    // Decimal digits of the current map cell code
    int cellDigit10000;
    int cellDigit1000;
    int bonusActive;
    int cellDigit10;
    int cellDigit1;

    /**
     * Current value of each cell, indexed [row][column]. A cell is full when its value equals
     * battleUnit.capacity.
     */
    int[][] board = new int[10][15];

    int menuState;
    int cellX;
    int cellY;
    int branchIndex;
    int subState;

    // Set when the cursor leaves the visible part of the map
    int scrollingX;
    int scrollingY;

    int counterS;
    int counterT;

    int chapter;
    int round = 0;
    int limit = 5;
    int battleType;
    int phaseTimer;
    int keyCode;
    int deathTimer;
    int actionLock;
    int phase;

    int[] buffer = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    int pixelRow;

    int[] flags = new int[601];

    int[] skillIds = new int[]{10, 11, 22, 23, 24, 25, 26, 27};

    int nextScene = -1;
    int dialogStep;
    int cleared;
    int battleStep;

    /**
     * 1 marks a cell picked by planAreaAI, and tickCooldowns clears it when the cell's value
     * reaches zero.
     */
    int[][] battleGrid = new int[10][15];

    int areaNotice1;
    int areaNotice2;
    int areaLossNotice;

    int eventStage;
    int forceEvent;
    int eventType;
    int arrived;
    int starKeyToggle;


    int[] costList;
    int[] choice;

    int unitCount;
    int itemIndex;
    int seed;
    int frame;
    int actionCount;
    int eventId;

    String tempText;

    int textId;
    int cellTypeId;
    int cellLevel;
    int index;

    int[] values;
    int[] offsets;
    int[] sizes;
    int[][] grid;

    long lastTime;

    int selection;
    int count;
    int kind;

    class Cell {
        int frame;
        int offsetX;
        int dirY;
        int count2;
        int count;
    }

    /**
     * cellCode, capacity and level are indexed [row][column] over the 10 by 15 map. maxHp holds
     * the roll thresholds read by handleMenuKeys2.
     */
    public class BattleUnit {
        int[] maxHp;
        int[][] level;
        int height;
        int count;
        int frameIndex;
        int defense;
        int value;
        int attackPower;
        int kind;
        int target;
        int tries;
        int cost;
        int slots;
        int duration;
        int bonus;
        int[][] cellCode;
        int mask;
        int attack;
        int type;
        int[] stats = new int[2];
        int[] jumps = new int[3];
        int[] extras = new int[2];
        int[] equipment = new int[2];
        int gold;
        int[][] capacity;
        int amount;
        int number;
        int symbol;
    }

    void planAreaAI() {
        try {

            String tempText;
            int _can_eenter_node = 0;
            int _victory_b = 0;

            areaNotice1 = zero;
            areaNotice2 = zero;
            areaLossNotice = zero;
            for (int j = 0; j < 10; j++) {
                for (int i = 0; i < 15; i++) {
                    // A cell marked in an earlier pass keeps its mark until tickCooldowns counts
                    // its board value down to zero.
                    if (battleGrid[j][i] == 1)
                        continue;
                    // Cells coded 100 or more never keep a mark.
                    if (battleUnit.cellCode[j][i] >= 100) {
                        battleGrid[j][i] = 0;
                        continue;
                    }
                    // Only a full cell can be marked. With a free neighbour it gets a 1% roll;
                    // otherwise it may be lost at the terrainCost rate. A cell below capacity
                    // loses its mark.
                    if (isAtFullHp(i, j) == one) {
                        if (hasFreeNeighbor(i, j) == one) {
                            setRandSeed();
                            if (rollChance(1) == one) {
                                // At most two cells are announced per pass, into messages 203 and
                                // 204. Later successful rolls in the same pass leave their cells
                                // unmarked.
                                if (areaNotice1 == zero) {
                                    battleGrid[j][i] = 1;
                                    areaNotice1 = one;
                                    String starname = "";
                                    // REGION_NAMES runs row by row with 15 entries per row, so i
                                    // 3, j 2 uses entry 33.
                                    tempText = gameData.REGION_NAMES[j * 15 + i];
                                    gameData.messages[203] = "";
                                    gameData.messages[203] = tempText;
                                    gameData.messages[203] = new StringBuffer().append(gameData.messages[203]).append(gameData.messages[205]).toString();

                                } else if (areaNotice2 == zero) {
                                    battleGrid[j][i] = 1;
                                    areaNotice2 = one;
                                    String starname = "";
                                    tempText = gameData.REGION_NAMES[j * 15 + i];
                                    gameData.messages[204] = "";
                                    gameData.messages[204] = tempText;
                                    gameData.messages[204] = new StringBuffer().append(gameData.messages[204]).append(gameData.messages[205]).toString();
                                }
                            }
                        } else {
                            // At most one cell per pass is lost. Its board value drops to 0, so it
                            // is no longer full, and the tiles are saved at once.
                            if (areaLossNotice == zero
                                    && rollChance(terrainCost()) == one) {
                                areaLossNotice = one;
                                String starname = "";
                                tempText = gameData.REGION_NAMES[j * 15 + i];
                                gameData.messages[206] = "";
                                gameData.messages[206] = tempText;
                                gameData.messages[206] = new StringBuffer().append(gameData.messages[206]).append(gameData.messages[207]).toString();
                                board[j][i] = 0;
                                saveMapTiles();
                            }
                        }
                    } else {
                        battleGrid[j][i] = 0;
                    }
                }
            }
            saveAltMap();
        } catch (Exception e) {
            System.out.println("calAreaAI error");
            e.printStackTrace();
        }
    }

    /**
     * Chance in percent, chosen by the unit count, used when an area may be lost.
     */
    int terrainCost() {
        int dram_2_sround_rate = 0;
        int _soldiernum = getUnitCount();
        // Under 2 units gives 0, 2 to 4 give 1, 5 to 6 give 5, 7 to 10 give 10, exactly 11 gives
        // 20, and 12 or more give 5.
        if (_soldiernum < 2) {
            dram_2_sround_rate = 0;
        } else if (_soldiernum < 5) {
            dram_2_sround_rate = 1;
        } else if (_soldiernum < 7) {
            dram_2_sround_rate = 5;
        } else if (_soldiernum < 11) {
            dram_2_sround_rate = 10;
        } else if (_soldiernum < 12) {
            dram_2_sround_rate = 20;
        } else {
            dram_2_sround_rate = 5;
        }
        return dram_2_sround_rate;
    }

    /**
     * Returns one when any of the four orthogonal neighbours is below capacity and coded under
     * 100. Edge cells check only the neighbours that exist. Arguments are column then row, while
     * the arrays are indexed [row][column].
     */
    int hasFreeNeighbor(int index_i, int index_j) {
        if (index_j > 0) {
            if (isAtFullHp(index_i,
                    index_j - 1) == zero
                    && battleUnit.cellCode[index_j - 1][index_i] < 100)
                return one;
        }
        if (index_i < 14) {
            if (isAtFullHp(index_i + 1, index_j) == zero
                    && battleUnit.cellCode[index_j][index_i + 1] < 100)
                return one;
        }
        if (index_j < 9) {
            if (isAtFullHp(index_i, index_j + 1) == zero
                    && battleUnit.cellCode[index_j + 1][index_i] < 100)
                return one;
        }
        if (index_i > 0) {
            if (isAtFullHp(index_i - 1, index_j) == zero
                    && battleUnit.cellCode[index_j][index_i - 1] < 100)
                return one;
        }
        return zero;
    }

    /**
     * Each call counts every marked cell's board value down by one, and reaching zero clears the
     * mark. A marked cell already at zero keeps its mark.
     */
    void tickCooldowns() {
        int _xh = 0;
        int _yh = 0;
        for (int j = 0; j < 10; j++) {
            for (int i = 0; i < 15; i++) {
                if (battleGrid[j][i] == 1) {
                    if (board[j][i] > 0) {
                        board[j][i]--;
                        if (board[j][i] == 0)
                            battleGrid[j][i] = 0;
                    }
                    // saveAltMap runs once per marked cell, including cells whose value was
                    // already zero.
                    saveAltMap();
                }
            }
        }
        saveMapTiles();
    }

    void enterBattle() {
        // Acts only on confirm or key -6, and only once advanceText reports the text finished.
        if (currentKeyOrLabel() == one || keyCode == -6) {
            if (advanceText() == one) {
                // battleStep 4 comes from the last roll range in handleMenuKeys2 on a cell below
                // capacity. The pending step is committed before decodeMapCell reads the cursor
                // cell.
                if (battleStep == 4) {
                    cleared = one;
                    player.tileX += player.moveX;
                    player.tileY += player.moveY;
                    decodeMapCell();
                    gold = pickImageIndex();

                    cellLevel = battleUnit.level[cellY][cellX];
                    battleType = 0;
                    setState2(2);
                    actionCount = 0;
                    setLayout(13);
                    System.out.println("State test *************************** = 9");
                    nextScene = 1;
                    setState2(9);
                    System.out.println("fadein test6");
                    rollStrongEffect();
                    clearChoice();
                    dialogStep = 0;
                } else {
                    setMenuState(2);
                    // Returns to menu 2 with the cursor on the first option still enabled, falling
                    // back to 2.
                    if (flagsB[0] == one)
                        branchIndex = 0;
                    else if (flagsB[1] == one)
                        branchIndex = 1;
                    else
                        branchIndex = 2;
                }
            }
        }
    }

    void handleShopChoice() {
        if (currentKeyOrLabel() == one || keyCode == -6) {

            if (advanceText() == one) {
                // Slot mark 8 is shared with handleShopChoiceAlt, so only the first of events 158
                // and 164 to get here shows message 426.
                if (readSlotMark(8) == zero && eventId == 158) {
                    markSlot(8);
                    setEvent(1, 1, 426, 5, zero);
                    setMenuState(4);
                    dialogStep = 3;
                } else {
                    setMenuState(3);
                    if (choice[0] == one)
                        branchIndex = 0;
                    else if (choice[1] == one)
                        branchIndex = 1;
                    else
                        branchIndex = 2;
                }
            }
        }
    }

    void handleShopChoiceAlt() {
        if (currentKeyOrLabel() == one || keyCode == -6) {
            if (advanceText() == one) {
                // Shares slot mark 8 with handleShopChoice, so message 426 shows at most once for
                // both events.
                if (readSlotMark(8) == zero && eventId == 164) {
                    markSlot(8);
                    setEvent(1, 1, 426, 5, zero);
                    setMenuState(4);
                    dialogStep = 3;
                } else {
                    setMenuState(3);
                    if (choice[0] == one)
                        branchIndex = 0;
                    else if (choice[1] == one)
                        branchIndex = 1;
                    else
                        branchIndex = 2;
                }
            }
        }
    }

    void handleKeyAction() {
        switch (keyCode) {
            case -7:
                setMenuState(0);
                branchIndex = 0;
                break;
            case -2:
            case 56:
            {
                // With two entries, down and up both toggle branchIndex between 0 and 1.
                branchIndex++;
                branchIndex %= 2;
                break;
            }
            case -1:
            case 50:
            {
                branchIndex = ((branchIndex + 1) % 2);
                break;
            }
            case -6:
            case -5:
            case 53:
                if (branchIndex == 0) {

                    actionLock = zero;


                    // Cell 14, 0 in chapter 9 goes to scene 11 and skips the encounter setup and
                    // the one-time notices.
                    if (chapter == 9 && cellX == 14 && cellY == 0) {

                        setState2(2);
                        setLayout(19);
                        System.out.println("State test *************************** = 10");
                        setEventState(8);
                        startScene(11);

                    } else {
                        setupEncounters();
                        setMenuState(11);
                        System.out.println("State test *************************** = 11");
                        nextScene = 10;
                        setState2(9);

                        // Each bonus digit shows its notice once, tracked by slot marks 3, 4 and
                        // 5. bonusActive is the hundreds digit from decodeMapCell. Because both
                        // coordinates must differ, the bonus 2 notice is skipped anywhere in
                        // column 4 or row 2.
                        if (readSlotMark(3) == zero
                                && bonusActive == 1) {
                            markSlot(3);
                            setCommandId(29);
                            setEvent(1, 1, 421, 5, one);
                            pendingAction = -1;

                        } else if (readSlotMark(4) == zero
                                && bonusActive == 2 && cellX != 4 && cellY != 2) {
                            markSlot(4);
                            setCommandId(29);
                            setEvent(1, 1, 422, 5, one);
                            pendingAction = -1;
                        } else if (readSlotMark(5) == zero
                                && bonusActive == 3) {
                            markSlot(5);
                            setCommandId(29);
                            setEvent(1, 1, 423, 5, one);
                            pendingAction = -1;
                        } else {
                            setCommandId(0);
                            subState = 0;
                        }
                        // Runs after every notice branch, including the ordinary one.
                        rollRandomEvent();
                    }


                } else if (branchIndex == 1) {
                    setEvent(1, 1, 322, 2, zero);
                    setMenuState(4);
                }
                break;
        }
    }

    /**
     * Splits the code of the cell under the cursor into its decimal digits.
     */
    void decodeMapCell() {
        int _mapType_t = 0;

        // For example, code 30215 gives 3, 0, bonusActive 2, 1 and 5, with cellTypeId 3. Any code
        // under 10000 gives cellTypeId -1.
        _mapType_t = battleUnit.cellCode[cellY][cellX];
        cellDigit10000 = 0;
        cellDigit10000 = _mapType_t / 10000;
        _mapType_t %= 10000;
        cellDigit1000 = 0;
        cellDigit1000 = _mapType_t / 1000;
        _mapType_t %= 1000;
        bonusActive = 0;
        bonusActive = _mapType_t / 100;
        _mapType_t %= 100;
        cellDigit10 = 0;
        cellDigit10 = _mapType_t / 10;
        cellDigit1 = 0;
        cellDigit1 = _mapType_t % 10;
        if (cellDigit10000 > 0) {
            cellTypeId = cellDigit10000;
        } else {
            cellTypeId = -1;
        }
        eventStage = zero;
        eventType = 0;
        // About 5% of calls, or any call with forceEvent set, start an event. It calls clearSaved
        // first. eventType 0, 1 or 2 sets units 12 to 17, 18 to 23 or 24 to 29, 3 sets units 42 to
        // 45, and any other value sets none.
        if (rollChance(5) == one
                || forceEvent == one) {
            eventStage = one;
            eventType = randomRange(0, 4);
            clearSaved();
            if (eventType <= 2) {
                for (int j = 0; j < 6; j++) {
                    setUnit((2 + eventType) * 6 + j, one, j);
                }
            } else if (eventType == 3) {
                for (int j = 0; j < 4; j++) {
                    setUnit(42 + j, one, j);
                }
            }
        }
    }

    int hpPercent(int index_i, int index_j) {
        // Integer percent, truncated: 7 of 9 gives 77. Capacity must be nonzero for the cell.
        return (board[index_j][index_i] * 100)
                / battleUnit.capacity[index_j][index_i];
    }

    void handleMoveKey() {
        int _face = 0;
        int move_step = 0;
        // Input is ignored while the AI acts, the view scrolls or the player is walking.
        if (aiTurn() == one)
            return;
        if (scrollingX == one)
            return;
        if (scrollingY == one)
            return;
        if (player.moving == one)
            return;
        switch (keyCode) {
            case -2:
            case 56:
            {
                // The cursor stays in columns 0 to 14 and rows 0 to 9, and a step past the edge is
                // undone. Cells are 32 px, and counterS and counterT offset the view.
                cellY++;
                if (cellY <= 9) {
                    // Scrolls once the row two above the cursor passes 16 px above centre. With
                    // centerY 130 and counterT 0, moving to row 6 gives 128 > 114.
                    if ((cellY - 2) * 32 + counterT > centerY - 16)
                        scrollingY = one;
                } else {
                    cellY--;
                }
                break;
            }
            case -4:
            case 54:
            {
                cellX++;
                if (cellX <= 14) {
                    // centerX is 120, so with counterS 0, moving to column 4 gives 128 > 104 and
                    // starts a scroll.
                    if (cellX * 32 + counterS > centerX - 16)
                        scrollingX = one;
                } else {
                    cellX--;
                }
                break;
            }
            case -1:
            case 50:
            {
                cellY--;
                if (cellY >= 0) {
                    if ((cellY + 2) * 32 + counterT < centerY - 16)
                        scrollingY = one;
                } else {
                    cellY++;
                }
                break;
            }
            case -3:
            case 52:
            {
                cellX--;
                if (cellX >= 0) {
                    if (cellX * 32 + counterS < centerX - 16)
                        scrollingX = one;
                } else {
                    cellX++;
                }
                break;
            }
            case -5:
            case 53:
                System.out.println("MapMainKey OK pressed");
                // Targets farther than getViewScale in Manhattan distance are refused with message
                // 248.
                if (Math.abs(player.tileX - cellX)
                        + Math.abs(player.tileY - cellY) > getViewScale()) {
                    setEvent(1, 1, 248, 2, zero);
                    setMenuState(17);
                    battleStep = 11;
                } else {
                    // Only the facing is set here. The player's own cell faces down, and a
                    // diagonal target picks the horizontal or vertical facing at 50%.
                    int _distance1 = (cellX - player.tileX) * 32;
                    int _distance2 = (cellY - player.tileY) * 32;
                    if (_distance1 == 0 && _distance2 == 0) {
                        player.direction = 2;
                    } else if (_distance1 != 0 && _distance2 == 0) {
                        if (_distance1 > 0) {
                            player.direction = 1; // DIRECTION_RIGHT
                        } else {
                            player.direction = 3; // DIRECTION_LEFT
                        }
                    } else if (_distance1 == 0 && _distance2 != 0) {
                        if (_distance2 > 0) {
                            player.direction = 2; // DIRECTION_DOWN
                        } else {
                            player.direction = 0; // DIRECTION_UP
                        }
                    } else {
                        if (rollChance(50) == one) {
                            if (_distance1 > 0) {
                                player.direction = 1; // DIRECTION_RIGHT
                            } else {
                                player.direction = 3; // DIRECTION_LEFT
                            }
                        } else {
                            if (_distance2 > 0) {
                                player.direction = 2; // DIRECTION_DOWN
                            } else {
                                player.direction = 0; // DIRECTION_UP
                            }
                        }
                    }
                    player.moving = one;
                }
                break;
            case -6: {
                setMenuState(19);
                branchIndex = 0;
            }
            break;
            // phase records which handler opened scene 10: 0 here, 1 in handleBattleKey2 and 2 in
            // handleMenuKeys2.
            case 35:
                phase = 0;
                setMenuState(7);
                setCommand(0);
                System.out.println("State test *************************** = 12");
                startScene(10);

                actionLock = one;
                deathTimer = 0;
                break;
            case 48:
                setMenuState(6);
                break;
            case 42:
                if (starKeyToggle == one) {
                    starKeyToggle = zero;
                } else {
                    starKeyToggle = one;
                }
                pendingAction = -1;
                break;
        }
    }

    void checkAttack() {
        try {
            int d_x = 0;
            int d_y = 0;
            int _realID = 0;
            d_x = player.tileX + player.moveX;
            d_y = player.tileY + player.moveY;
            // The target cell is tile plus move. An index off the grid throws and is only logged.
            // A target below capacity stops the walk there with a 20% chance.
            if (board[d_y][d_x] < battleUnit.capacity[d_y][d_x]
                    && player.moving == one) {
                if (rollChance(20) == one) {
                    player.moving = zero;
                    player.tileX += player.moveX;
                    player.moveX = 0;
                    player.tileY += player.moveY;
                    player.moveY = 0;
                    cellX = player.tileX;
                    cellY = player.tileY;
                    player.moving = zero;
                    // Text ids start at 197, offset by randomRange(0, 3).
                    textId = 197 + randomRange(0, 3);
                    setEvent(1, 14, textId, 5, one);
                    battleStep = 5;
                    setMenuState(17);
                }
            }
        } catch (Exception e) {
            System.out.println("checkAttack error");
        }
    }

    void checkArrival() {
        try {
            // The step that lands on the cursor cell is committed here, which ends the walk.
            if (player.tileX + player.moveX == cellX
                    && player.tileY + player.moveY == cellY
                    && player.moving == one) {

                player.tileX += player.moveX;
                player.moveX = 0;
                player.tileY += player.moveY;
                player.moveY = 0;
                player.moving = zero;
                saveProgress();
                player.direction = 2;
                // Cells coded 100 or more go to menu 8 and skip the flag resets below.
                if (battleUnit.cellCode[cellY][cellX] >= 100) {
                    setMenuState(8);
                    branchIndex = 0;
                } else {
                    // Message 420 shows on the first arrival only, tracked by slot mark 2.
                    if (readSlotMark(2) == zero) {
                        markSlot(2);
                        setMenuState(4);
                        setEvent(1, 1, 420, 5, one);
                        pendingAction = -1;
                    } else {
                        setMenuState(1);
                        branchIndex = 0;
                    }
                    resetSelectionFlags();
                    resetPanelFlags();
                    arrived = zero;
                    // arrived makes handleBattleKey2 skip option 2.
                    if (isAtFullHp(cellX, cellY) == one) {
                        arrived = one;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("checkArrival error");
        }
    }

    /**
     * Moves the enemy at the given index to the right screen edge.
     */
    void resetEnemyX(int i) {
        enemyPos[i][0] = screenWidth2;
    }

    int getViewScale() {
        // Speed 12 gives reach 2, speed 24 gives reach 3, and any other speed gives 1. For
        // example, flags[243] 15 gives speed 24 and reach 3.
        int result = 1;
        if (player.speed == 12) {
            result = 2;
        } else if (player.speed == 24) {
            result = 3;
        }
        return result;
    }

    void handleBattleKey2() {
        switch (keyCode) {


            case -2:
            case 56:
            {
                branchIndex++;
                // With arrived set, option 2 is stepped over in both directions.
                branchIndex %= 4;
                if (arrived == one) {
                    if (branchIndex == 2) {
                        branchIndex++;
                    }
                }

                break;
            }
            case -1:
            case 50:
            {
                branchIndex--;
                // Adding 4 before the modulo keeps the index from going negative when wrapping
                // from 0 to 3.
                branchIndex += 4;
                branchIndex %= 4;

                if (arrived == one) {
                    if (branchIndex == 2) {
                        branchIndex--;
                    }
                }
                break;
            }
            case -5:
            case -6:
            case 53:

                if (branchIndex == 0) {

                    setMenuState(2);
                    if (flagsB[0] == one) {
                        branchIndex = 0;
                    } else if (flagsB[1] == one) {
                        branchIndex = 1;
                    } else {
                        branchIndex = 2;
                    }
                } else if (branchIndex == 1) {

                    setMenuState(3);
                    if (choice[0] == one) {
                        branchIndex = 0;
                    } else if (choice[1] == one) {
                        branchIndex = 1;
                    } else {
                        branchIndex = 2;
                    }
                } else if (branchIndex == 2) {
                    // Does nothing when arrived is set.
                    if (arrived == zero) {
                        setEvent(1, 1, 247, 5, zero);
                        setMenuState(4);
                    }
                } else if (branchIndex == 3) {

                    setEvent(1, 1, 249, 5, zero);
                    setMenuState(4);
                }
                break;
            case -7:
                setMenuState(0);
                pendingAction = -1;
                // Leaving with -7 shows message 147 and sets battleStep 12 whenever advanceClock
                // reports one.
                if (advanceClock() == one) {
                    setEvent(1, 1, 147, 5, zero);
                    setMenuState(17);
                    battleStep = 12;
                }
                break;


            case 35:
                phase = 1;
                setMenuState(7);
                setCommand(0);
                System.out.println("State test *************************** = 13");
                startScene(10);

                actionLock = one;
                deathTimer = 0;
                break;
        }
    }

    void handleMenuKeys2() {

        int _pick = 0;
        int _gid = 0;
        switch (keyCode) {
            case -2:
            case 56:
                branchIndex++;
                branchIndex %= 3;
                // Option 2 is never disabled, so skipping a used option 0 and then a used option 1
                // always lands on a usable entry.
                if (flagsB[branchIndex] == zero && branchIndex == 0)
                    branchIndex++;
                if (flagsB[branchIndex] == zero && branchIndex == 1)
                    branchIndex++;
                break;
            case -1:
            case 50:
                branchIndex += 2;
                branchIndex %= 3;
                // Adding 2 modulo 3 steps up by one. A used option 1 falls back to 0, and a used
                // option 0 jumps to 2.
                if (flagsB[branchIndex] == zero && branchIndex == 1)
                    branchIndex--;
                if (flagsB[branchIndex] == zero && branchIndex == 0)
                    branchIndex += 2;
                break;
            case -5:
            case -6:
            case 53:
                if (branchIndex == 0) {
                    // Options 0 and 1 each work once per arrival; checkArrival enables both again
                    // through resetSelectionFlags.
                    if (flagsB[0] == one) {
                        flagsB[0] = zero;
                        useFirstOption();
                        setMenuState(18);
                    }
                } else if (branchIndex == 1) {
                    if (flagsB[1] == one) {
                        flagsB[1] = zero;
                        setRandSeed();
                        int barW = randomRange(0, 1000);
                        // Picks the table entry whose range holds the roll
                        for (int i = 0; i < 26; i++) {
                            if (barW >= battleUnit.maxHp[i]
                                    && barW < battleUnit.maxHp[i + 1]) {
                                if (i == 0) {
                                    textId = 153;
                                    setEvent(1, 1, textId, 5, one);
                                    battleStep = 1;
                                    break;
                                } else if (i >= 1 && i <= 19) {
                                    // Rolls 1 to 19 add to flags 168 to 186 and name items 47 to
                                    // 65. For example, i = 3 adds costList[3] to flags[170] and
                                    // names ITEM_NAMES[49].
                                    flags[167 + i] += costList[i];
                                    gameData.messages[154] = "";
                                    // messages[154] is rebuilt every time as messages[155], then a
                                    // name or amount, then messages[156].
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[155]).toString();
                                    tempText = gameData.ITEM_NAMES[46 + i];
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    tempText = "";
                                    tempText = new StringBuffer().append("").append(costList[i]).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[156]).toString();
                                    textId = 154;
                                    setEvent(1, 1, textId, 5, one);
                                    battleStep = 1;
                                    break;
                                } else if (i == 20) {
                                    player.coins += 200;
                                    saveProgress();
                                    gameData.messages[154] = "";
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[155]).toString();
                                    tempText = "";
                                    tempText = "200";
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[156]).toString();
                                    textId = 154;
                                    setEvent(1, 1, textId, 5, one);
                                    battleStep = 1;
                                    break;
                                } else if (i >= 21 && i <= 24) {
                                    // Rolls 21 to 24 give units 42 to 45, the same ids that
                                    // eventType 3 sets in decodeMapCell.
                                    setUnit(i - 21 + 42, zero,
                                            0);
                                    gameData.messages[154] = "";
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[155]).toString();
                                    tempText = "";
                                    tempText = gameData.ITEM_NAMES[i - 21 + 42];
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[156]).toString();
                                    textId = 154;
                                    setEvent(1, 1, textId, 5, one);
                                    battleStep = 1;
                                    break;
                                } else {
                                    if (isAtFullHp(cellX, cellY) == one) {
                                        textId = 153;
                                        setEvent(1, 1, textId, 5, one);
                                        battleStep = 1;
                                        break;
                                    } else {
                                        textId = 157;
                                        setEvent(1, 1, textId, 5, one);
                                        // battleStep 4 is what enterBattle waits for to commit the
                                        // pending step and start the fight.
                                        battleStep = 4;
                                        break;
                                    }
                                }
                            }
                        }
                        setMenuState(15);
                    }
                } else if (branchIndex == 2) {
                    setMenuState(1);
                    branchIndex = 0;
                }
                break;
            case -7:
                setMenuState(1);
                branchIndex = 0;
                break;
            case 35:
                phase = 2;
                setMenuState(7);
                setCommand(0);
                System.out.println("State test *************************** = 14");
                startScene(10);

                actionLock = one;
                deathTimer = 0;
                break;
        }
    }

}
