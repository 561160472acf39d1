import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** 游戏主界面类 */
public class GameCanvas extends Canvas implements Runnable {

    GameItemData gameData;
    GameTables tables;
    boolean paused;
    public PlayerState player = new PlayerState();
    int one = 1;
    int zero = 0;
    Image[] gnumImages = new Image[11];
    Image[] icons = new Image[14];
    Image[] cursorImages = new Image[8];
    Image[] arrows = new Image[4];
    Image[] effectImages3 = new Image[20];
    Image[] spriteImages = new Image[8];
    int frameDelay = 2000;
    int screenHeight2 = screenHeight / 2;
    int pendingAction;
    int caseCount;
    int groundX;
    int gold = 0;
    int specialUnitIndex;
    int[] entryBuffer = new int[8];
    int[] deckSlots = new int[10];
    int historyLen;
    int groupBSum;
    int groupBPowerSum;
    int groupASum;
    int categoryZeroSum;
    int categoryOneSum;
    int categoryTwoSum;
    int categoryThreeSum;
    int bonusActive;
    int areaType;
    int areaLevel;
    int[][] board = new int[10][15];
    int cellX;
    int cellY;
    int branchIndex;
    int optionIndex;
    int soundSwitch;
    int longValue;
    int keyCode;
    int deathTimer;
    int auxState;
    int actionLock;
    int slotIndex;
    int partySlot;
    int phase;
    int extraState;
    int[] buffer = {0, 0, 0, 0, 0, 0, 0, 0};
    int cursorY;
    static final int MODE_COUNT = 2;
    static final int PAGE_END = 585;
    int[] flags = new int[600 + 1];
    int nextScene = -1;
    int mCounter;
    int depth;
    int cleared;
    int battleStep;
    int subState;
    int[][] unitGrid;
    int[] flagsB;
    int[] choice;
    int blockCount;
    int[][] gridTable;
    int storeMark;
    int frameTick;
    int actionCount;
    int eventId;
    String tempText;
    int confirmed;
    int messageId;
    int cursorIndex;
    final int[] constTable;
    int pendingEvent;
    final int[][] mapData;
    int bonusBattle;
    int newValue;
    int stepIndex;
    int[] bonusList;
    int[] charTable;
    int[][] routeTable;
    int[] heroList;
    int selectMode;
    int returnFlag;
    int menuIndex;
    int fightFlag;
    int keyState;

    public class Config {
        int hp;
        int maxHp;
        int agility;
        int attack;
        int baseDelay;
        int byteCount;
        int doCount;
        int count;
    }

    public class BattleUnit {
        int maxHp;
        int level;
        int height;
        int elseCount;
        int itemId;
        int defense;
        int doValue;
        int frameIndex;
        int kind;
        int gotoTarget;
        int tryCount;
        int cost;
        int voidCount;
        int longValue;
        int bonus;
        int forCount;
        int byteValue;
        int attack;
        int caseValue;
        int[] stats = new int[2];
        int[] jumpTable = new int[3];
        int[] nullTable = new int[2];
        int[] equipment = new int[2];
        int gold;
        int newValue;
        int intValue;
        int n;
        int charValue;
    }

    /**
     * Handles a three-entry menu. Entry 0 costs 500 money, entry 1 is a luck roll, and entry 2
     * returns. choice[0] and choice[1] stay 1 while their entry is available, and using the entry
     * sets it to 0.
     */
    void handleSceneKey() {
        switch (keyCode) {
            case -7:
                setMenuState(1);
                branchIndex = 1;
                break;
            case -6:
            case -5:
            // 53 is Canvas.KEY_NUM5. The meaning of negative key codes depends on the device.
            case 53:
                if (branchIndex == 0) {
                    if (choice[0] == one) {
                        // With less than 500 money nothing is spent and choice[0] stays 1, so the
                        // entry can be tried again.
                        if (player.money >= 500) {
                            choice[0] = zero;
                            player.money -= 500;
                            blockCount = randomRange(1, 4);
                            addGold(blockCount);
                            saveProgress();
                            tempText = "";
                            // Message 164 is rebuilt from empty every time as 165 + amount + 166,
                            // so repeated use never appends to an older result.
                            gameData.messages[164] = "";
                            gameData.messages[164] = gameData.messages[164] + gameData.messages[165];
                            tempText = "" + blockCount;
                            gameData.messages[164] = gameData.messages[164] + tempText;
                            gameData.messages[164] = gameData.messages[164] + gameData.messages[166];
                            messageId = 164;
                            setEvent(1, 1, messageId, 5, one);
                            battleStep = 2;
                            setMenuState(15);
                        } else {
                            setEvent(1, 1, 146, 5, one);
                            setMenuState(17);
                            battleStep = 13;
                        }
                    }
                } else if (branchIndex == 1) {
                    if (choice[1] == one) {
                        choice[1] = zero;
                        // The chance grows by 1 per 3 luck and is capped at 70. Luck 30 gives 30,
                        // and luck 150 or more gives 70.
                        int probability = 20 + player.luck / 3;
                        if (probability > 70) {
                            probability = 70;
                        }
                        int theKey = rollChance(probability);

                        if (theKey == one) {
                            // At areaLevel 2 the reward is 2 * randomRange(80, 120).
                            int cash = areaLevel * randomRange(80, 120);
                            player.money += cash;
                            saveProgress();
                            tempText = "";
                            gameData.messages[161] = "";
                            gameData.messages[161] = gameData.messages[161] + gameData.messages[162];
                            tempText = "" + cash;
                            gameData.messages[161] = gameData.messages[161] + tempText;
                            gameData.messages[161] = gameData.messages[161] + gameData.messages[163];
                            messageId = 161;
                            setEvent(1, 1, messageId, 5, one);
                            battleStep = 3;
                            setMenuState(15);
                        } else {
                            // Failure passes a negative amount to addGold. areaLevel 2 gives -6.
                            blockCount = areaLevel * -3;
                            addGold(blockCount);
                            saveProgress();
                            tempText = "";
                            gameData.messages[158] = "";
                            gameData.messages[158] = gameData.messages[158] + gameData.messages[159];
                            tempText = "" + blockCount;
                            gameData.messages[158] = gameData.messages[158] + tempText;
                            gameData.messages[158] = gameData.messages[158] + gameData.messages[160];
                            messageId = 158;
                            setEvent(1, 1, messageId, 5, one);
                            battleStep = 3;
                            setMenuState(15);
                        }
                    }
                } else if (branchIndex == 2) {// 返回
                    setMenuState(1);
                    branchIndex = 1;
                }
                break;
            case -2:
            case 56:
                // Moving down wraps 0→1→2→0 and skips used entries 0 and 1. Entry 2 has no flag
                // and can always be reached.
                branchIndex = ++branchIndex % 3;
                if (choice[branchIndex] == zero && branchIndex == 0) {
                    branchIndex = 1;
                }
                if (choice[branchIndex] == zero && branchIndex == 1) {
                    branchIndex = 2;
                }
                break;
            case -1:
            case 50:
                // Adding 2 modulo 3 steps back one without going negative. Entry 1 is checked
                // before 0, so with both used, moving up from 2 lands on 2 again.
                branchIndex = (branchIndex + 2) % 3;
                if (choice[branchIndex] == zero && branchIndex == 1) {
                    branchIndex = 0;
                }
                if (choice[branchIndex] == zero && branchIndex == 0) {
                    branchIndex = 2;
                }
                break;
            // 35 is Canvas.KEY_POUND. It leaves for state 7 whatever branchIndex is.
            case 35:
                phase = 3;
                setMenuState(7);
                setCommand(0);
                System.out.println("State test *************************** = 15");
                System.out.println("Can not Images clear");
                waitFrames(10);
                actionLock = one;
                deathTimer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Key pairs 50/-7 and 49/-6 answer the current dialog event, but only while confirmed is 1. An
     * outcome runs only when advanceText returns 1.
     */
    void handleSceneAction() {
        if ((keyCode == 50 || keyCode == -7) && confirmed == one) {
            if (advanceText() == one) {
                if (eventId == 247) {
                    setMenuState(1);
                    branchIndex = 2;
                } else if (eventId == 249) {
                    setMenuState(1);
                    branchIndex = 3;
                } else if (eventId == 322) {
                    setMenuState(8);
                    branchIndex = 1;
                } else if (eventId == 378) {
                    setEvent(1, 1, 380, 5, zero);
                    mCounter = 1;
                } else if (eventId == 384) {
                    setMenuState(1);
                    branchIndex = 2;
                } else if (eventId == 419 || eventId == 420 || eventId == 424
                        || eventId == 425 || eventId == 426) {
                    if (eventId == 419) {
                        // Records which of the five events led here, because event 427 is shared
                        // and is resolved by pendingEvent.
                        pendingEvent = 419;
                    } else if (eventId == 420) {
                        pendingEvent = 420;
                    } else if (eventId == 424) {
                        pendingEvent = 424;
                    } else if (eventId == 425) {
                        pendingEvent = 425;
                    } else if (eventId == 426) {
                        pendingEvent = 426;
                    }
                    setEvent(1, 1, 427, 5, zero);
                }
            }
        } else if ((keyCode == 49 || keyCode == -6)
                && confirmed == one) {
            if (advanceText() == one) {
                if (eventId == 247) {
                    fightFlag = 1;
                    // Slot mark 9 makes introduction 378 appear only on the first visit.
                    if (readSlotMark(9) == zero) {
                        markSlot(9);
                        setEvent(1, 1, 378, 5, zero);
                    } else {
                        // Entering needs at least 30% of maxMp. With maxMp 50, mp 14 shows event
                        // 384 and mp 15 enters.
                        if (player.mp < player.maxMp * 3 / 10) {
                            setEvent(1, 1, 384, 5, zero);
                        } else {
                            // The same move-and-enter sequence is repeated for events 384 and 380.
                            // Only nextScene differs: 3 here, 4 and 2 there.
                            player.mapX += player.dirX;
                            player.mapY += player.dirY;
                            decodeMapCell();
                            gold = pickImageIndex();
                            this.newValue = this.tables.eventMap[cellY][cellX];
                            this.longValue = 0;
                            setState2(2);
                            actionCount = 0;
                            setPhase(13);
                            System.out.println("State test *************************** = 18");
                            nextScene = 3;
                            setState2(9);
                            System.out.println("fadein test8");

                            rollStrongEffect();
                            refreshScene();
                            mCounter = 0;
                        }
                    }
                } else if (eventId == 249) {
                    battleStep = 6;
                    setMenuState(15);
                } else if (eventId == 322) {
                    battleStep = 6;
                    setMenuState(15);
                } else if (eventId == 378) {
                    setEvent(1, 1, 379, 5, zero);
                } else if (eventId == 384) {
                    player.mapX += player.dirX;
                    player.mapY += player.dirY;
                    decodeMapCell();
                    gold = pickImageIndex();
                    this.newValue = this.tables.eventMap[cellY][cellX];
                    this.longValue = 0;
                    setState2(2);
                    actionCount = 0;
                    setPhase(13);
                    System.out.println("State test *************************** = 19");
                    nextScene = 4;
                    setState2(9);
                    System.out.println("fadein test9");
                    rollStrongEffect();
                    refreshScene();
                    mCounter = 0;
                } else if (eventId == 419 || eventId == 420 || eventId == 424
                        || eventId == 425 || eventId == 426) {
                    // Accepting events 419..426 leads to events 362, 364, 372, 374 or 376, whose
                    // follow-ups are handled below.
                    if (eventId == 419) {
                        setEvent(1, 1, 362, 5, zero);
                    } else if (eventId == 420) {
                        setEvent(1, 1, 364, 5, zero);
                    } else if (eventId == 424) {
                        setEvent(1, 1, 372, 5, zero);
                    } else if (eventId == 425) {
                        setEvent(1, 1, 374, 5, zero);
                    } else if (eventId == 426) {
                        setEvent(1, 1, 376, 5, zero);
                    }
                }
            }
        }
        // This is not an else-if. Key -6 reaches both the block above and this one, so advanceText
        // can be called twice for one press.
        if (keyCode == -6 || keyCode == -5 || keyCode == 53) {// 选择
            if (advanceText() == one) {
                if (eventId == 362) {
                    setEntryFields(3, 1, 1, 1, 3, 5, 0, 4);
                    setEvent(1, 0, 363, 2, one);
                    pendingAction = -1;
                } else if (eventId == 363) {
                    setMenuState(0);
                } else if (eventId == 364) {
                    setUnit(42 + randomRange(0, 4), zero, 0);
                    setEvent(1, 0, 365, 2, one);
                    pendingAction = -1;
                } else if (eventId == 365) {
                    setMenuState(1);
                } else if (eventId == 372) {
                    player.money += 1000;
                    saveProgress();

                    setEvent(1, 0, 373, 2, zero);
                    pendingAction = -1;
                } else if (eventId == 373) {
                    setMenuState(2);
                    if (flagsB[0] == one) {
                        branchIndex = 0;
                    } else if (flagsB[1] == one) {
                        branchIndex = 1;
                    } else {
                        branchIndex = 2;
                    }
                } else if (eventId == 374) {
                    setEntryFields(4, 1, 1, 0, 5, 3, 1, 4);
                    setEvent(1, 0, 375, 2, zero);
                    pendingAction = -1;
                } else if (eventId == 375) {
                    setMenuState(0);
                    pendingAction = -1;
                } else if (eventId == 376) {
                    setEntryFields(2, 1, 1, 1, 2, 1, 3, 4);
                    setEvent(1, 0, 377, 2, zero);
                    pendingAction = -1;
                } else if (eventId == 377) {
                    // mCounter picks where to return. 3 reopens the choice menu, 2 opens the
                    // flagsB menu, and anything else goes to state 7. The cursor lands on the
                    // first available entry, or on entry 2 if none is.
                    if (mCounter == 3) {
                        setMenuState(3);
                        if (choice[0] == one) {
                            branchIndex = 0;
                        } else if (choice[1] == one) {
                            branchIndex = 1;
                        } else {
                            branchIndex = 2;
                        }

                    } else if (mCounter == 2) {
                        setMenuState(2);
                        if (flagsB[0] == one) {
                            branchIndex = 0;
                        } else if (flagsB[1] == one) {
                            branchIndex = 1;
                        } else {
                            branchIndex = 2;
                        }

                    } else {
                        setMenuState(7);
                        setCommand(0);
                    }

                } else if (eventId == 378) {
                    // 378 在此不处理
                } else if (eventId == 379) {
                    setState2(7);
                    setTables(1);
                    System.out.println("State test *************************** = 16");
                    nextScene = 20;
                    setState2(9);
                    setEvent(1, 1, 355, 5, zero);
                    returnFlag = zero;
                } else if (eventId == 380) {
                    player.mapX += player.dirX;
                    player.mapY += player.dirY;
                    decodeMapCell();
                    gold = pickImageIndex();
                    this.newValue = this.tables.eventMap[cellY][cellX];

                    this.longValue = 0;
                    setState2(2);
                    actionCount = 0;
                    setPhase(13);
                    System.out.println("State test *************************** = 17");
                    nextScene = 2;
                    setState2(9);
                    System.out.println("fadein test7");
                    rollStrongEffect();
                    refreshScene();
                    mCounter = 0;
                } else if (eventId == 382) {
                    setMenuState(0);
                    // Only when advanceClock returns 1 does this continue to message 147 and state
                    // 17.
                    if (advanceClock() == one) {
                        setEvent(1, 1, 147, 5, zero);
                        setMenuState(17);
                        battleStep = 12;
                    }
                } else if (eventId == 419 || eventId == 420 || eventId == 424
                        || eventId == 425 || eventId == 426) {
                    // 这些事件在此不处理
                } else if (eventId == 427) {
                    // Event 427 is resolved by the event that led to it. For example, 420 still
                    // grants a unit from 42 upward but without message 365.
                    if (pendingEvent == 419) {
                        setMenuState(0);
                    } else if (pendingEvent == 420) {
                        setUnit(42 + randomRange(0, 4), zero, 0);
                        setMenuState(1);
                    } else if (pendingEvent == 424) {
                        setMenuState(2);
                        if (flagsB[0] == one) {
                            branchIndex = 0;
                        } else if (flagsB[1] == one) {
                            branchIndex = 1;
                        } else {
                            branchIndex = 2;
                        }
                    } else if (pendingEvent == 425) {
                        setMenuState(0);
                        pendingAction = -1;
                    } else if (pendingEvent == 426) {
                        if (mCounter == 3) {
                            setMenuState(3);
                            if (choice[0] == one) {
                                branchIndex = 0;
                            } else if (choice[1] == one) {
                                branchIndex = 1;
                            } else {
                                branchIndex = 2;
                            }
                        } else if (mCounter == 2) {
                            setMenuState(2);
                            if (flagsB[0] == one) {
                                branchIndex = 0;
                            } else if (flagsB[1] == one) {
                                branchIndex = 1;
                            } else {
                                branchIndex = 2;
                            }
                        } else {
                            setMenuState(7);
                            setCommand(0);
                        }
                    }
                }
            }
        }
    }

    /** 处理音效 */
    void handleSound() {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                if (optionIndex == 0) {
                    setMenuState(0);
                } else if (optionIndex == 1) {
                }
                break;
            case -4:
            case 54:
                soundSwitch = 1;
                break;
            case -3:
            case 52:
                soundSwitch = 0;
                break;
            default:
                break;
        }
    }

    /**
     * With bonusActive set, areaTypes 1..4 and 6..9 map to fixed indices 65..72, and areaType 0
     * reads mapData column 3. Without it, bonus battles and areaTypes 1..4 use blocks whose bases
     * step by 3. Any area not listed returns 0.
     */
    int pickImageIndex() {
        int i = 0;
        if (bonusActive != 0) {
            if (areaType == 1) {
                i = 65;
            }
            if (areaType == 2) {
                i = 66;
            }
            if (areaType == 3) {
                i = 67;
            }
            if (areaType == 4) {
                i = 68;
            }
            if (areaType == 6) {
                i = 69;
            }
            if (areaType == 7) {
                i = 70;
            }
            if (areaType == 8) {
                i = 71;
            }
            if (areaType == 9) {
                i = 72;
            } else if (areaType == 0) {
                int index = findMappingIndex(cellX, cellY);
                i = mapData[index][3];
            }
        } else if (bonusBattle == one && cleared == zero) {
            i = randomRange(0, 3) + 35;
        } else if (areaType == 1) {
            i = randomRange(0, 3) + 38;
        } else if (areaType == 2) {
            i = randomRange(0, 3) + 41;
        } else if (areaType == 3) {
            i = randomRange(0, 3) + 44;
        } else if (areaType == 4) {
            i = randomRange(0, 3) + 47;
        } else if (areaType == 0) {
            // For example, areaLevel 3 gives randomRange(0, 5) + 10.
            i = randomRange(0, 5) + (areaLevel - 1) * 5;
        }
        return i;
    }

    /** 随机生成一个敌人并保存 */
    void spawnEnemy(int num) {
        // Units come in tiers of 6. num 2 draws from randomRange(12, 18) and takes its drop range
        // from rangeTable[4] and rangeTable[5].
        int unitId = randomRange(num * 6, num * 6 + 6);
        // Clearing first leaves fields 6 and 7 at -1 when the drop roll fails.
        clearEntry();
        entryBuffer[0] = unitId;
        // Every spawn appends to deckSlots, so historyLen must stay below 10, the length of
        // deckSlots.
        deckSlots[historyLen++] = unitId;
        entryBuffer[1] = 1;
        entryBuffer[2] = this.tables.unitStats[unitId][5];
        entryBuffer[3] = this.tables.unitStats[unitId][0];
        entryBuffer[4] = this.tables.unitStats[unitId][1];
        entryBuffer[5] = randomRange(this.tables.unitStats[unitId][2],
                this.tables.unitStats[unitId][3]);
        if (rollChance(this.tables.unitStats[unitId][4]) == one) {// 掉道具几率
            this.entryBuffer[6] = randomRange(0, 4);
            this.entryBuffer[7] = this.tables.itemIds[randomRange(
                    this.tables.rangeTable[num * 2],
                    this.tables.rangeTable[num * 2 + 1])];
        }
        // 最终保存
        pushHandSlot();
    }

}
