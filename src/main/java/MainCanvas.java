import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable
{
    GameTables board;
    SceneRenderer renderer;
    /**
     * This is static, so the flag is shared by every instance and kept across canvases.
     */
    public static boolean musicOn = true;
    public Player player;
    /**
     * Every key and state test in this class compares against these fields, not literals; changing
     * them changes all of those tests.
     */
    int one = 1;
    int zero = 0;
    Image[] frameImages = new Image[3];
    Image[] spriteImages = new Image[15];
    Image[] tileImages = new Image[30];
    Image[] iconImages = new Image[11];
    Image[] cursorImages = new Image[3];
    Image[] panelImages = new Image[6];
    Image[] arrowImages = new Image[3];
    Image[] backgroundImages = new Image[1];
    int frameCount;
    int pendingAction;
    int lastEvent;
    int attackKind;
    int[] counters = new int[10];
    int gridStep;
    int[] cellBuffer = new int[8];
    int bonusCount;
    int busyFlag2;
    int castleTurn;
    int direction;
    int active;
    int difficulty3;
    int bonus;
    int keyCode;
    int score;
    int dirty;
    int cursorSlot;
    int columnFlag;
    int heldKey;
    int inputPhase = 2;
    int lastDirection = 0;
    int lives;
    static final int MAX_TICKS = 599;
    /**
     * Layout as used here: records of 8 ints start at 7 and are indexed by cursorSlot 0..19,
     * covering 7..166; per-item counters start at 167; four charge counters sit at 183+fadeOut;
     * records of 8 ints start at 187 and are indexed by columnFlag 0..8. In each record, field 0
     * divided by 6 picks the stepTable column and field 1 picks the row.
     */
    int[] attackMatrix = new int[601];
    int menuStep;
    int lastDirection2 = -1;
    int amount2;
    int counter;
    int[][] savedSlots;
    int lastKey;
    int bufferIndex;
    int delay;
    int eventCode;
    int currentChar;
    int soundId;
    int cursorPos;
    byte[] buffer;
    int fadeIn;
    int selectedMode;
    int actionDone;
    int fadeOut;
    int hiddenCount;
    int pulse;
    int actionFlag;
    int updateFlag;
    int index;
    int[][] grid;
    byte[] bytes;
    int stage;
    int level;

    public class Board
    {
        int index;
        int level;
        int health;
        int kind;
        int depth;
        int bonus;
        int timer;
        int speed;
        int power;
        int target;
        int retries;
        int count;
        int state;
        int duration;
        int reward;
        int range;
        int frame;
        int angle;
        int phase;
        int[] frames = new int[2];
        int[] jumps = new int[3];
        int[] edges = new int[2];
        int[] slots = new int[2];
        int gauge;
        int spawnCount;
        int interval;
        int order;
        int letter;
    }

    /**
     * This is an inner class, so each Player belongs to one MainCanvas. The field bombs is the
     * balance that every purchase, upgrade, sale and refund here reads and writes.
     */
    public class Player
    {
        int vitality;
        int luck;
        int attack;
        int armor;
        int cost;
        int range;
        int strength;
        int timer;
        int wisdom;
        int speed;
        int defense;
        int power;
        int maxHp;
        int quality;
        int mana;
        int experience;
        int level;
        int zone;
        int width;
        int height;
        int kills;
        int hunger;
        int mood;
        int coins;
        int age;
        int levelGauge;
        int[] stats = new int[6];
        int stamina;
        int charm;
        int intellect;
        int bombs;
        int fatigue;
        int training;
        int canMove;
        int illness;
        int weight;
        int y;
        int x;
        int growth;
        int affection;
        int health;
        int personality;
        String name;
    }

    /**
     * The panel flow runs on fadeIn together with eventCode. Every key acts only when pollInput
     * returns one, and the first matching (fadeIn, eventCode) pair below advances one panel and
     * stops.
     */
    void handleTradeKeys()
    {
        // Digit codes 49..56 are the Canvas KEY_NUM constants. The negative codes are
        // handset-specific and are paired here with digits 4, 5, 6 and 8.
        switch(keyCode)
        {
        case -7:
            if(pollInput() == one)
            {
                drawPanel(1, 10, 227, 2, zero);
                setState2(2);
                setScreen(7);
                castleTurn = 2;
                saveToRecordStore();
            }
            break;

        case -6:
        case -5:
        case 53:
            if(pollInput() == one)
            {
                if(fadeIn == 1 && eventCode == 227)
                {
                    drawPanel(1, 10, 228, 2, zero);
                    break;
                }
                if(fadeIn == 2 && eventCode == 229)
                {
                    drawPanel(1, 10, 231, 2, zero);
                    break;
                }
                if(fadeIn == 3 && eventCode == 236)
                {
                    drawPanel(1, 10, 237, 2, zero);
                    break;
                }
                // fadeIn 5 follows a success and fadeIn 6 follows a failure; the next confirm
                // moves them to 7 and 8.
                if(fadeIn == 5)
                {
                    // When difficulty3 is 4 and the quest is done, the stage changes and the
                    // method returns without showing panel 238.
                    if(difficulty3 == 4 && checkQuestDone() == one)
                    {
                        setMode(2);
                        changeStage(19);
                        setScreen(7);
                        setScreen(5);
                        loadLevelResources(11);
                        if(!musicOn) {}
                        return;
                    }
                    drawPanel(1, 10, 238, 2, zero);
                    setState2(10);
                    fadeIn = 7;
                    hiddenCount = zero;
                    break;
                }
                if(fadeIn == 6)
                {
                    drawPanel(1, 10, 240, 2, zero);
                    setState2(10);
                    fadeIn = 8;
                    hiddenCount = zero;
                    break;
                }
                if(fadeIn == 7)
                {
                    if(eventCode == 238)
                    {
                        drawPanel(1, 10, 239, 2, zero);
                        break;
                    }
                    // Confirming panel 383 at this point resets the whole flow to fadeIn 1. Busy
                    // state, charge selection, pulse and the buffer are cleared together, so no
                    // earlier choice carries over.
                    if(eventCode == 383)
                    {
                        busyFlag2 = zero;
                        pendingAction = -1;
                        drawPanel(1, 10, 227, 2, zero);
                        setState2(10);
                        hiddenCount = zero;
                        fadeOut = 0;
                        pulse = 0;
                        clearBuffer();
                        fadeIn = 1;
                    }
                    break;
                }
                if(fadeIn == 8 && eventCode == 240)
                {
                    drawPanel(1, 10, 241, 2, zero);
                    break;
                }
                // fadeIn 9 is reached only from an unaffordable retry (panel 230). Confirming it
                // leaves to state 2 with no save.
                if(fadeIn == 9)
                {
                    drawPanel(1, 10, 209, 2, zero);
                    setState2(2);
                    castleTurn = 2;
                }
            }
            break;

        case 49:
            if(pollInput() == one)
            {
                if(eventCode == 228)
                {
                    dirty = zero;
                    resetPalette();
                    columnFlag = 0;
                    setState2(11);
                    selectedMode = 1;
                    break;
                }
                if(eventCode == 231)
                {
                    setState2(13);
                    drawPanel(1, 10, 236, 2, zero);
                    setState2(10);
                    fadeIn = 3;
                    hiddenCount = zero;
                    break;
                }
                if(eventCode == 237 && fadeIn == 3)
                {
                    if(selectedMode == 1)
                    {
                        Player pl = player;
                        int bombs = pl.bombs;
                        // The cost is charged only at this step, after the 239 panel checked it.
                        // Mode 1 reads the columnFlag record and mode 2 the cursorSlot record.
                        // With columnFlag 2, the row is attackMatrix[204] and the column is
                        // attackMatrix[203] / 6.
                        pl.bombs = bombs - GameTables.stepTable[attackMatrix[187 + columnFlag * 8 + 1]][attackMatrix[187 + columnFlag * 8 + 0] / 6];
                    } else
                    if(selectedMode == 2)
                    {
                        Player pl = player;
                        int bombs = pl.bombs;
                        pl.bombs = bombs - GameTables.stepTable[attackMatrix[7 + cursorSlot * 8 + 1]][attackMatrix[7 + cursorSlot * 8 + 0] / 6];
                    }
                    loadStage();
                    fadeIn = 4;
                    pendingAction = -1;
                    break;
                }
                // The retry path repeats the affordability and cap checks of the slot screens,
                // because the balance or level may have changed since the last attempt.
                if(eventCode == 239)
                {
                    if(selectedMode == 1)
                    {
                        int bombs = player.bombs;
                        // In Java, -1 / 6 is 0, so an empty field 0 still looks up column 0 before
                        // the != -1 test below. Field 1 is not guarded at this point.
                        if(bombs >= GameTables.stepTable[attackMatrix[187 + columnFlag * 8 + 1]][attackMatrix[187 + columnFlag * 8 + 0] / 6])
                        {
                            if(attackMatrix[187 + columnFlag * 8 + 0] != -1)
                            {
                                if(columnFlag == 8)
                                {
                                    if(attackMatrix[187 + columnFlag * 8 + 1] < 7)
                                    {
                                        loadEntry();
                                        drawPanel(1, 10, 229, 2, zero);
                                        setState2(10);
                                        fadeIn = 2;
                                    } else
                                    {
                                        drawPanel(1, 10, 383, 2, zero);
                                        busyFlag2 = one;
                                    }
                                } else
                                if(attackMatrix[187 + columnFlag * 8 + 1] < 10)
                                {
                                    loadEntry();
                                    drawPanel(1, 10, 229, 2, zero);
                                    setState2(10);
                                    fadeIn = 2;
                                } else
                                {
                                    drawPanel(1, 10, 383, 2, zero);
                                    busyFlag2 = one;
                                }
                            }
                            pendingAction = -1;
                            break;
                        }
                        drawPanel(1, 10, 230, 2, zero);
                        fadeIn = 9;
                        pendingAction = -1;
                        break;
                    }
                    if(selectedMode == 2)
                    {
                        int bombs = player.bombs;
                        if(bombs >= GameTables.stepTable[attackMatrix[7 + cursorSlot * 8 + 1]][attackMatrix[7 + cursorSlot * 8 + 0] / 6])
                        {
                            if(attackMatrix[7 + cursorSlot * 8 + 0] >= 42 && attackMatrix[7 + cursorSlot * 8 + 0] <= 46)
                            {
                                if(attackMatrix[7 + cursorSlot * 8 + 1] < 7)
                                {
                                    loadRecord();
                                    drawPanel(1, 10, 229, 2, zero);
                                    setState2(10);
                                    fadeIn = 2;
                                } else
                                {
                                    drawPanel(1, 10, 383, 2, zero);
                                    busyFlag2 = one;
                                }
                            } else
                            if(attackMatrix[7 + cursorSlot * 8 + 1] < 10)
                            {
                                loadRecord();
                                drawPanel(1, 10, 229, 2, zero);
                                setState2(10);
                                fadeIn = 2;
                            } else
                            {
                                drawPanel(1, 10, 383, 2, zero);
                                busyFlag2 = one;
                            }
                            pendingAction = -1;
                            break;
                        }
                        drawPanel(1, 10, 230, 2, zero);
                        fadeIn = 9;
                        pendingAction = -1;
                    }
                    break;
                }
                if(eventCode == 241)
                {
                    drawPanel(1, 10, 227, 2, zero);
                    fadeIn = 1;
                    pendingAction = -1;
                }
            }
            break;

        case 50:
            if(pollInput() == one)
            {
                if(eventCode == 228)
                {
                    setState2(12);
                    selectedMode = 2;
                    break;
                }
                if(eventCode == 231)
                {
                    drawPanel(1, 10, 236, 2, zero);
                    setState2(10);
                    fadeIn = 3;
                    hiddenCount = zero;
                    break;
                }
                if(eventCode == 237 && fadeIn == 3 || eventCode == 239 || eventCode == 241)
                {
                    // Backing out of the confirm panel after spending a charge returns that charge
                    // to its counter. The counter is restored before the screen is left.
                    if(eventCode == 237 && fadeIn == 3 && hiddenCount == one)
                    {
                        hiddenCount = zero;
                        attackMatrix[183 + fadeOut]++;
                    }
                    drawPanel(1, 10, 340, 2, zero);
                    setState2(2);
                    setScreen(7);
                    castleTurn = 2;
                    saveToRecordStore();
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * This rolls an upgrade on cellBuffer. Field 1 is raised on success; on failure the buffer is
     * cleared and the item or slot is removed. A charge consumed on the spell screen (hiddenCount
     * one) applies its effect first, according to fadeOut.
     */
    void resolveAttack()
    {
        int extra = 0;
        actionDone = zero;
        int hitChance;
        // Field 0 values 42..47 (divided by 6 gives 7) use row 1 of percentTable; all others use
        // row 0. Field 1 picks the column.
        if(cellBuffer[0] / 6 == 7)
        {
            hitChance = GameTables.percentTable[1][cellBuffer[1]];
        } else
        {
            hitChance = GameTables.percentTable[0][cellBuffer[1]];
        }
        // The random source is seeded before any randomInRange call below.
        seedRandom();
        if(hiddenCount == one)
        {
            if(fadeOut == 0)
            {
                if(countEnemies(board.retryLimits[0]) == one)
                {
                    cellBuffer[5] = cellBuffer[5] + 1;
                    // actionDone is set only when the charge effect actually took hold, not merely
                    // because one was spent.
                    actionDone = one;
                }
            } else
            if(fadeOut == 1)
            {
                if(countEnemies(board.retryLimits[1]) == one)
                {
                    cellBuffer[6] = randomInRange(0, 4);
                    actionDone = one;
                }
            } else
            if(fadeOut == 2)
            {
                // This charge adds to the chance instead of rolling. The sum is clamped, so 85 +
                // 20 gives 100.
                hitChance += board.retryLimits[2];
                if(hitChance > 100)
                    hitChance = 100;
                actionDone = one;
            } else
            if(fadeOut == 3 && countEnemies(board.retryLimits[3]) == one)
            {
                cellBuffer[6] = randomInRange(0, 4);
                // The bounds come from the byte pair for cellBuffer[0] / 6. For example, field 0 =
                // 14 uses pairedLevels[4] and [5], and the drawn index is mapped through
                // indexTable.
                byte low = GameTables.pairedLevels[cellBuffer[0] / 6 * 2];
                cellBuffer[7] = GameTables.indexTable[randomInRange(low, GameTables.pairedLevels[cellBuffer[0] / 6 * 2 + 1])];
                actionDone = one;
            }
        }
        // countEnemies returning one is the success test for the possibly boosted hitChance.
        if(countEnemies(hitChance) == one)
        {
            cellBuffer[1] = cellBuffer[1] + 1;
            pendingAction = -1;
            if(selectedMode == 1)
            {
                upgradeEquipment();
                loadEntry();
            } else
            if(selectedMode == 2)
            {
                saveSlot();
                loadRecord();
            }
            computeStats();
            fadeIn = 5;
        } else
        {
            clearBuffer();
            if(selectedMode == 1)
            {
                // Slot 8 of the columnFlag path also resets attackKind before its item is cleared.
                if(columnFlag == 8)
                    attackKind = -1;
                clearItemSlot();
            } else
            if(selectedMode == 2)
            {
                removeSlot(cursorSlot);
            }
            fadeIn = 6;
            pendingAction = -1;
        }
    }

    void handleSlotKeys()
    {
        switch(keyCode)
        {
        case -7:
            if(pollInput() == one)
            {
                drawPanel(1, 10, 228, 2, zero);
                setState2(10);
                fadeIn = 1;
            }
            break;

        case -6:
        case -5:
        case 53:
            if(pollInput() == one)
            {
                // While busy, confirm only dismisses panels 230 and 383; any other panel ignores
                // it.
                if(busyFlag2 == one)
                {
                    if(eventCode != 230 && eventCode != 383)
                        break;
                    busyFlag2 = zero;
                    pendingAction = -1;
                    break;
                }
                // Slot 6 takes no action on confirm.
                if(columnFlag == 6)
                    return;
                // A record with a negative field 0 or 1 returns here, before stepTable is indexed.
                if(attackMatrix[187 + columnFlag * 8 + 1] >= 0 && attackMatrix[187 + columnFlag * 8 + 0] >= 0)
                {
                    int bombs = player.bombs;
                    if(bombs >= GameTables.stepTable[attackMatrix[187 + columnFlag * 8 + 1]][attackMatrix[187 + columnFlag * 8 + 0] / 6])
                    {
                        if(attackMatrix[187 + columnFlag * 8 + 0] != -1)
                        {
                            // Slot 8 has a cap of 7 on field 1; all other slots have a cap of 10.
                            if(columnFlag == 8)
                            {
                                if(attackMatrix[187 + columnFlag * 8 + 1] < 7)
                                {
                                    loadEntry();
                                    drawPanel(1, 10, 229, 2, zero);
                                    setState2(10);
                                    fadeIn = 2;
                                    break;
                                }
                                drawPanel(1, 10, 383, 2, zero);
                                busyFlag2 = one;
                                break;
                            }
                            if(attackMatrix[187 + columnFlag * 8 + 1] < 10)
                            {
                                loadEntry();
                                drawPanel(1, 10, 229, 2, zero);
                                setState2(10);
                                fadeIn = 2;
                                break;
                            }
                            drawPanel(1, 10, 383, 2, zero);
                            busyFlag2 = one;
                        }
                        break;
                    }
                    drawPanel(1, 10, 230, 2, zero);
                    busyFlag2 = one;
                    break;
                }
                return;
            }
            break;

        case -4:
        case 54:
            if(pollInput() == one && inputPhase == 2 && busyFlag2 == zero)
            {
                // The pre-increment is applied first, then the mod is stored, so the values run
                // 0..8. Value 4 is always skipped: forward 3 becomes 5 and backward 5 becomes 3.
                columnFlag = ++columnFlag % 9;
                if(columnFlag == 4)
                    columnFlag = 5;
                lastDirection = 1;
                inputPhase = 0;
            }
            break;

        case -3:
        case 52:
            if(pollInput() == one && inputPhase == 2 && busyFlag2 == zero)
            {
                // Adding 8 is subtracting 1 mod 9. For example, 0 goes to 8.
                columnFlag = (columnFlag + 8) % 9;
                if(columnFlag == 4)
                    columnFlag = 3;
                lastDirection = 0;
                inputPhase = 0;
            }
            break;

        default:
            break;
        }
    }

    void handleItemKeys()
    {
        switch(keyCode)
        {
        case -7:
            if(pollInput() == one)
            {
                drawPanel(1, 13, 215, 5, one);
                setState2(4);
                setScreen(9);
                castleTurn = 1;
                saveToRecordStore();
            }
            break;

        case -6:
        case -5:
        case 53:
            // Confirm is ignored while panel 225 is up; only key 50 dismisses that panel.
            if(pollInput() == one && eventCode != 225)
            {
                if(busyFlag2 == one)
                {
                    busyFlag2 = zero;
                    pendingAction = -1;
                    break;
                }
                drawPanel(1, 13, 225, 5, zero);
                busyFlag2 = one;
            }
            break;

        case -4:
        case 54:
            if(pollInput() == one && busyFlag2 == zero)
            {
                // This is a ring of 20 slots. Adding 19 or 15 steps back 1 or 5, and adding 5
                // moves one row of five.
                cursorSlot = ++cursorSlot % 20;
                pendingAction = -1;
            }
            break;

        case -3:
        case 52:
            if(pollInput() == one && busyFlag2 == zero)
            {
                cursorSlot = (cursorSlot + 19) % 20;
                pendingAction = -1;
            }
            break;

        case -2:
        case 56:
            if(pollInput() == one && busyFlag2 == zero)
            {
                cursorSlot = (cursorSlot + 5) % 20;
                pendingAction = -1;
            }
            break;

        case -1:
            if(pollInput() == one && busyFlag2 == zero)
            {
                cursorSlot = (cursorSlot + 15) % 20;
                pendingAction = -1;
            }
            break;

        case 49:
            if(pollInput() == one && busyFlag2 == one)
            {
                // Selling needs at least one of the item; the price is costTable row
                // 46+cursorSlot, column 1. The balance is raised before the count drops, and
                // eventCode is set back to 215 so the list is shown again.
                if(attackMatrix[167 + cursorSlot] > 0)
                {
                    Player pl = player;
                    int bombs = pl.bombs;
                    pl.bombs = bombs + GameTables.costTable[46 + cursorSlot][1];
                    attackMatrix[167 + cursorSlot]--;
                    busyFlag2 = zero;
                    pendingAction = -1;
                    eventCode = 215;
                    break;
                }
                drawPanel(1, 13, 243, 5, zero);
                busyFlag2 = one;
            }
            break;

        case 50:
            if(pollInput() == one)
            {
                if(busyFlag2 == zero)
                {
                    cursorSlot = (cursorSlot + 15) % 20;
                    pendingAction = -1;
                    break;
                }
                if(busyFlag2 == one && eventCode == 225)
                {
                    busyFlag2 = zero;
                    pendingAction = -1;
                    eventCode = 215;
                }
            }
            break;

        default:
            break;
        }
    }

    void handleGridKeys()
    {
        switch(keyCode)
        {
        case -7:
            if(pollInput() == one)
            {
                drawPanel(1, 10, 228, 2, zero);
                setState2(10);
                fadeIn = 1;
            }
            break;

        case -6:
        case -5:
        case 53:
            if(pollInput() == one)
            {
                if(busyFlag2 == one)
                {
                    if(eventCode != 230 && eventCode != 383 && eventCode != 428)
                        break;
                    busyFlag2 = zero;
                    pendingAction = -1;
                    break;
                }
                // The short-circuit && keeps stepTable from being indexed with a negative row or
                // column. The cost comparison runs only after both fields are known to be
                // non-negative.
                if(attackMatrix[7 + cursorSlot * 8 + 1] > -1 && attackMatrix[7 + cursorSlot * 8 + 0] > -1
                        && player.bombs >= GameTables.stepTable[attackMatrix[7 + cursorSlot * 8 + 1]][attackMatrix[7 + cursorSlot * 8 + 0] / 6])
                {
                    if(attackMatrix[7 + cursorSlot * 8 + 0] != -1)
                    {
                        // Field 0 in 42..46 means a cap of 7 on field 1; anything else means a cap
                        // of 10. At the cap, panel 383 is shown and the screen goes busy instead
                        // of loading.
                        if(attackMatrix[7 + cursorSlot * 8 + 0] >= 42 && attackMatrix[7 + cursorSlot * 8 + 0] <= 46)
                        {
                            if(attackMatrix[7 + cursorSlot * 8 + 1] < 7)
                            {
                                loadRecord();
                                drawPanel(1, 10, 229, 2, zero);
                                setState2(10);
                                fadeIn = 2;
                                break;
                            }
                            drawPanel(1, 10, 383, 2, zero);
                            busyFlag2 = one;
                            break;
                        }
                        if(attackMatrix[7 + cursorSlot * 8 + 1] < 10)
                        {
                            loadRecord();
                            drawPanel(1, 10, 229, 2, zero);
                            setState2(10);
                            fadeIn = 2;
                            break;
                        }
                        drawPanel(1, 10, 383, 2, zero);
                        busyFlag2 = one;
                    }
                    break;
                }
                if(attackMatrix[7 + cursorSlot * 8 + 0] == -1)
                {
                    drawPanel(1, 10, 428, 2, zero);
                    busyFlag2 = one;
                    break;
                }
                drawPanel(1, 10, 230, 2, zero);
                busyFlag2 = one;
            }
            break;

        case -4:
        case 54:
            if(pollInput() == one)
            {
                if(busyFlag2 == one)
                {
                    direction = 1;
                    break;
                }
                cursorSlot = ++cursorSlot % 20;
                // pendingAction is reset only when the step crosses between slots 0..9 and 10..19.
                // For example, 9 goes to 10 and 19 wraps to 0.
                if(cursorSlot != 10 && cursorSlot != 0)
                    break;
                pendingAction = -1;
            }
            break;

        case -3:
        case 52:
            if(pollInput() == one)
            {
                if(busyFlag2 == one)
                {
                    direction = 0;
                    break;
                }
                cursorSlot = (cursorSlot + 19) % 20;
                // This is the mirror of the right-hand case: only landing on 9 or 19 crosses
                // halves.
                if(cursorSlot != 9 && cursorSlot != 19)
                    break;
                pendingAction = -1;
            }
            break;

        case -2:
        case 56:
            if(pollInput() == one && busyFlag2 == zero)
            {
                cursorSlot = (cursorSlot + 5) % 20;
                // Moving down adds 5 on the 20-slot ring. Only a landing in 0..4 or 10..14 means
                // the cursor crossed into the other half, and only then is pendingAction reset.
                // For example, 7 + 5 = 12 resets it, while 2 + 5 = 7 does not.
                if(cursorSlot >= 0 && cursorSlot <= 4 || cursorSlot >= 10 && cursorSlot <= 14)
                    pendingAction = -1;
            }
            break;

        case -1:
        case 50:
            if(busyFlag2 == zero)
            {
                cursorSlot = (cursorSlot + 15) % 20;
                if(cursorSlot >= 5 && cursorSlot <= 9 || cursorSlot >= 15 && cursorSlot <= 19)
                    pendingAction = -1;
            }
            break;

        default:
            break;
        }
    }

    void handleSpellKeys()
    {
        switch(keyCode)
        {
        case -7:
            if(pollInput() == one)
            {
                drawPanel(1, 10, 236, 2, zero);
                setState2(10);
                hiddenCount = zero;
                fadeIn = 3;
            }
            break;

        case -6:
        case -5:
        case 53:
            if(pollInput() == one)
            {
                if(busyFlag2 == one)
                {
                    busyFlag2 = zero;
                    pendingAction = -1;
                    break;
                }
                // Each of the four charges is consumed only when its own precondition holds.
                // Otherwise a refusal panel (232, 233, 234) is shown, or 235 when the counter is
                // zero. A consumed charge sets hiddenCount, which resolveAttack reads.
                if(attackMatrix[183 + fadeOut] > 0)
                {
                    if(fadeOut == 0)
                    {
                        int progress = cellBuffer[5];
                        // Charge 0 is allowed only while cellBuffer[5] is at least 2 below
                        // effectTable[cellBuffer[0]][3]. For example, with a table value of 5,
                        // progress 3 is allowed and 4 is refused.
                        if(progress < GameTables.effectTable[cellBuffer[0]][3] - 1)
                        {
                            attackMatrix[183 + fadeOut]--;
                            drawPanel(1, 10, 236, 2, zero);
                            setState2(10);
                            hiddenCount = one;
                            fadeIn = 3;
                            break;
                        }
                        drawPanel(1, 10, 232, 2, zero);
                        busyFlag2 = one;
                        break;
                    }
                    if(fadeOut == 1)
                    {
                        // Charge 1 requires cellBuffer[6] to be set, while charge 3 below requires
                        // it to be -1.
                        if(cellBuffer[6] != -1)
                        {
                            attackMatrix[183 + fadeOut]--;
                            drawPanel(1, 10, 236, 2, zero);
                            setState2(10);
                            hiddenCount = one;
                            fadeIn = 3;
                            break;
                        }
                        drawPanel(1, 10, 233, 2, zero);
                        busyFlag2 = one;
                        break;
                    }
                    if(fadeOut == 2)
                    {
                        attackMatrix[183 + fadeOut]--;
                        drawPanel(1, 10, 236, 2, zero);
                        setState2(10);
                        hiddenCount = one;
                        fadeIn = 3;
                        pulse = 10;
                        break;
                    }
                    if(fadeOut == 3)
                    {
                        if(cellBuffer[6] == -1)
                        {
                            attackMatrix[183 + fadeOut]--;
                            drawPanel(1, 10, 236, 2, zero);
                            setState2(10);
                            hiddenCount = one;
                            fadeIn = 3;
                            break;
                        }
                        drawPanel(1, 10, 234, 2, zero);
                        busyFlag2 = one;
                    }
                    break;
                }
                drawPanel(1, 10, 235, 2, zero);
                busyFlag2 = one;
            }
            break;

        case -4:
        case 54:
            if(pollInput() == one && busyFlag2 == zero)
                fadeOut = ++fadeOut % 4;
            break;

        case -3:
        case 52:
            if(pollInput() == one && busyFlag2 == zero)
                fadeOut = (fadeOut + 3) % 4;
            break;

        default:
            break;
        }
    }

    void handleUpgradeKeys()
    {
        int extra = 0;
        switch(keyCode)
        {
        case -7:
            if(pollInput() == one)
            {
                drawPanel(1, 13, 215, 5, one);
                setState2(4);
                setScreen(9);
                castleTurn = 0;
                saveToRecordStore();
            }
            break;

        case -6:
        case -5:
        case 53:
            if(pollInput() == one && eventCode != 220)
            {
                if(busyFlag2 == one)
                {
                    busyFlag2 = zero;
                    pendingAction = -1;
                    break;
                }
                drawPanel(1, 13, 220, 5, zero);
                busyFlag2 = one;
            }
            break;

        case -4:
        case 54:
            // There are three choices on a ring; adding 2 is the same as subtracting 1.
            if(pollInput() == one && busyFlag2 == zero)
                cursorPos = ++cursorPos % 3;
            break;

        case -3:
        case 52:
            if(pollInput() == one && busyFlag2 == zero)
                cursorPos = (cursorPos + 2) % 3;
            break;

        case 49:
            if(pollInput() == one && busyFlag2 == one && eventCode == 220)
            {
                // The purchase happens only if the balance covers amount2. The cost is deducted
                // before loadStage, and the count at 167+cursorPos grows by one.
                if(player.bombs >= amount2)
                {
                    player.bombs -= amount2;
                    loadStage();
                    attackMatrix[167 + cursorPos] = attackMatrix[167 + cursorPos] + 1;
                    busyFlag2 = zero;
                    pendingAction = -1;
                    eventCode = 215;
                    hasBonus();
                    break;
                }
                drawPanel(1, 13, 222, 5, zero);
            }
            break;

        case 50:
            if(pollInput() == one && busyFlag2 == one && eventCode == 220)
            {
                busyFlag2 = zero;
                eventCode = 215;
                pendingAction = -1;
            }
            break;

        default:
            break;
        }
    }

    void handleRecruitKeys()
    {
        switch(keyCode)
        {
        case -7:
            if(pollInput() == one)
            {
                drawPanel(1, 12, 218, 5, zero);
                setState2(6);
                castleTurn = 0;
                saveToRecordStore();
            }
            break;

        case -6:
        case -5:
        case 53:
            if(pollInput() == one)
            {
                if(busyFlag2 == one)
                {
                    // Only the result panels 221, 222 and 223 are dismissed by confirm while busy.
                    if(eventCode != 221 && eventCode != 222 && eventCode != 223)
                        break;
                    busyFlag2 = zero;
                    pendingAction = -1;
                    break;
                }
                busyFlag2 = one;
                drawPanel(1, 12, 220, 5, zero);
            }
            break;

        case -4:
        case 54:
            if(pollInput() == one && busyFlag2 == zero)
                cursorPos = ++cursorPos % 6;
            break;

        case -3:
        case 52:
            if(pollInput() == one && busyFlag2 == zero)
                cursorPos = (cursorPos + 5) % 6;
            break;

        case -2:
        case 56:
            // There are two rows of three, so +3 mod 6 swaps rows. Up and down are therefore the
            // same move.
            if(pollInput() == one && busyFlag2 == zero)
                cursorPos = (cursorPos + 3) % 6;
            break;

        case -1:
            if(pollInput() == one && busyFlag2 == zero)
                cursorPos = (cursorPos + 3) % 6;
            break;

        case 49:
            if(pollInput() == one && busyFlag2 == one && eventCode == 220)
            {
                // Recruiting is refused with panel 223 once attackMatrix[6] reaches 20.
                if(attackMatrix[6] < 20)
                {
                    int bombs = player.bombs;
                    if(bombs >= GameTables.costTable[savedSlots[cursorPos][0]][0])
                    {
                        Player pl = player;
                        int bombs1 = pl.bombs;
                        // The cost is deducted before the slot is loaded and pushed, so pushSlot
                        // sees the reduced balance.
                        pl.bombs = bombs1 - GameTables.costTable[savedSlots[cursorPos][0]][0];
                        loadStage();
                        loadSlot();
                        pushSlot();
                        drawPanel(1, 12, 221, 5, zero);
                        break;
                    }
                    drawPanel(1, 12, 222, 5, zero);
                    break;
                }
                drawPanel(1, 12, 223, 5, zero);
            }
            break;

        case 50:
            if(pollInput() == one)
            {
                if(busyFlag2 == zero)
                {
                    cursorPos = (cursorPos + 3) % 6;
                    break;
                }
                if(busyFlag2 == one && eventCode == 220)
                {
                    busyFlag2 = zero;
                    pendingAction = -1;
                }
            }
            break;

        default:
            break;
        }
    }

}
