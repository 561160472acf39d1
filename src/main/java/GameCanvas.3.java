import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布：场景状态、菜单状态与按键处理
 */
public class GameCanvas extends Canvas implements Runnable {

    // ===== 核心子系统引用 =====
    HeroWar game;
    GameItemData gameData;
    DialogData tables;
    BattleRenderer screen;

    // ===== 线程 =====
    Thread thread;

    // ===== 游戏状态标志 =====
    public static boolean gameStarted = false;
    int screenWidth2 = 240;
    int screenHeight2 = 261;
    boolean paused;

    // ===== 对象引用 =====
    public PlayerData player = new PlayerData();
    public BattleRenderer[] actors = new BattleRenderer[4];

    // ===== 真假值 =====
    int one = 1;
    /**
     * one and zero act as true and false for the int flags throughout this class. Every comparison
     * such as == one depends on them keeping these values.
     */
    int zero = 0;

    // ===== 图片资源数组 =====
    Image[] bannerImages = new Image[1];
    Image[] buttonImages = new Image[2];
    Image[] cursorImages2 = new Image[1];
    Image[] soldierImages = new Image[20];
    Image[] equipBarImages = new Image[3];
    Image[] iconImages = new Image[30];
    Image[] stageImages = new Image[15];
    Image[] buildingImages = new Image[30];
    Image[] gateImages = new Image[10];
    Image[] buttonImages2 = new Image[4];
    Image[] mainImages = new Image[10];
    Image[] icons = new Image[14];
    Image[] charPictures = new Image[19];
    Image[] digitImages = new Image[6];
    Image[] effectImages = new Image[5];
    Image[] barImages = new Image[3];
    Image[] bigImages = new Image[54];
    Image[] arrowIconImages = new Image[4];
    Image[] bgImage = new Image[1];

    // ===== 基础变量 =====
    int baseCounter;
    int loadStep;
    int frameDelay = 2000;
    int cursorY = 12;

    // ===== 中心坐标 =====
    int resumeFlag;
    /**
     * Computed once at construction from screenWidth2, so 240 gives 120. Later changes to
     * screenWidth2 do not update it.
     */
    int centerX2 = screenWidth2 / 2;
    int pendingAction;
    int loopIndex;
    int speedLevel;
    int auxCounter;
    int menuIndex;
    int moveCount;
    int stepCount;
    int panelOffset;
    int gold = 0;

    // ===== 渲染相关 =====
    int[][] slotRanges = new int[10][2];
    int pathLength;
    int actionTotal;
    int[][] drawFrontSprites = new int[2][60];
    int[] positionBuffer = new int[8];
    int groupBSum;
    int scrollTarget;
    int scrollSpeed;
    int bonusActive;
    int mapAttribute;

    // ===== 地图相关 =====
    int[][] board = new int[10][15];
    int menuState;
    int turnCounter;
    int branchIndex;
    int busyTimer;
    int battleState;
    int attackerId;
    int chapter;

    // ===== 特效相关 =====
    int flashTimer = 0;
    int battleType;
    public MidiPlayer sound;
    public int eventCode;
    int controlFlag;
    int[] bonusBuffer = new int[4];
    int starKeyEnabled;
    public byte soundByte;
    int keyCode;
    int sideValue;
    int slotIndex;
    int mapEventValue = 0;
    String fileName = "FileTest";
    int counter;
    static final int STATE_INTRO = 1;
    static final int MODE_COUNT = 2;
    /**
     * 601 entries, so indices 0 to 600. Entries 596 to 598 hold the settings that loadSavedGame
     * reads.
     */
    int[] flags = new int[601];
    int extraValue;
    int animFrame;
    int flagZero = 0;
    int[] skillIds = {10, 11, 22, 23, 24, 25, 26, 27};
    int nextScene = -1;
    int delayTicks;
    int rankEligible;
    /**
     * One entry per VALUE_RANGES row scanned by findRankIndex, 13 in all, so the scan index never
     * runs past the end.
     */
    final int[] costTable = {50, 30, 20, 10, 5, 0, 0, 0, 0, 0, 0, 0, 50};
    int cleared;
    int battleStep;
    int hasFirstReward;
    int hasSecondReward;
    int cursorCol;
    int dialogIndex2;
    int[] choice;
    int blockCount;
    int eventParam;
    int resumeStep;
    int rowCount;
    int pageIndex;
    int eventId;
    int confirmed;
    int textId;
    int itemCount;
    final int[][] mapData;
    int loadCounter;
    int tileValue;
    int loopIndex2;
    final int maxItems;
    int[] counters;
    int[] charFlags;
    int[][] grid;
    int[][] battleLog;
    int[] coinsTable;
    int stageIndex;
    int mode;

    // ===== 内部类 =====

    public class Cell {
        int x;
        int y;
        int color;
        int width;
        int height;
        int layer;
        int style;
        int type;
    }

    public class PlayerState {
        int grade;
        int experience;
        int hp;
        int maxHp;
        int sp;
        int maxSp;
        int attack;
        int defense;
        int speed;
        int luck;
        int money;
        int posX;
        int posY;
        int direction;
        int frame;
        int state;
        int kind;
        int team;
        int timer;
        int[] position = new int[2];
        int[] equipment = new int[3];
        int[] target = new int[2];
        int[] origin = new int[2];
        int moveRange;
        int actionPoints;
        int status;
        int statusTurns;
        int flag;
    }

    // ===== 渲染方法 =====

    // ===== 辅助方法 =====

    void drawFrontRow() {
        // Uses soldierImages 15 to 17 and pairs from barOffsets4, so barOffsets4 needs at least 36
        // entries. loopIndex is a field, so any callee that also loops on it would disturb this
        // loop.
        for (loopIndex = 15; loopIndex < 18; loopIndex++) {
            // Left copies sit at 0 - dx and right copies at screenWidth2 + dx, which places them
            // symmetrically about the screen centre.
            screen.drawImageAt(
                    0 - screen.barOffsets4[loopIndex * 2],
                    0 - screen.barOffsets4[loopIndex * 2 + 1],
                    soldierImages[loopIndex]
            );

            screen.drawImageTransformed(
                    screenWidth2 + screen.barOffsets4[loopIndex * 2],
                    0 - screen.barOffsets4[loopIndex * 2 + 1],
                    soldierImages[loopIndex],
                    1
            );

            // Bottom copies sit at screenHeight2 - 1 + dy + 50, which is 310 + dy with the default
            // height of 261.
            screen.drawSprite(
                    0 - screen.barOffsets4[loopIndex * 2],
                    screenHeight2 - 1 + screen.barOffsets4[loopIndex * 2 + 1] + 50,
                    soldierImages[loopIndex],
                    0,
                    0,
                    1,
                    2
            );

            screen.drawSprite(
                    screenWidth2 + screen.barOffsets4[loopIndex * 2],
                    screenHeight2 - 1 + screen.barOffsets4[loopIndex * 2 + 1] + 50,
                    soldierImages[loopIndex],
                    0,
                    0,
                    0,
                    2
            );
        }
    }

    void drawSideRows() {
        drawFrontRow();
        drawBackRow();
    }

    void drawBackRow() {
        // Uses images 0 to 9 and offsets 0 to 19. The right copy sits at screenWidth2 - dx.
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            screen.drawImageTransformed(
                    0 + screen.barOffsets4[loopIndex * 2],
                    0 - screen.barOffsets4[loopIndex * 2 + 1],
                    soldierImages[loopIndex],
                    1
            );

            screen.drawImageAt(
                    screenWidth2 - screen.barOffsets4[loopIndex * 2],
                    0 - screen.barOffsets4[loopIndex * 2 + 1],
                    soldierImages[loopIndex]
            );
        }
    }

    void drawBottomRow() {
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            // Unlike drawFrontRow, the bottom y has no -1, giving 311 + dy at height 261.
            screen.drawSprite(
                    0 + screen.barOffsets4[2 * loopIndex],
                    screenHeight2 + screen.barOffsets4[2 * loopIndex + 1] + 50,
                    soldierImages[loopIndex],
                    0,
                    0,
                    0,
                    2
            );

            screen.drawSprite(
                    screenWidth2 - screen.barOffsets4[2 * loopIndex],
                    screenHeight2 + screen.barOffsets4[2 * loopIndex + 1] + 50,
                    soldierImages[loopIndex],
                    0,
                    0,
                    1,
                    2
            );
        }
    }

    void drawAllRows() {
        drawFrontRow();
        drawBackRow();
        drawBottomRow();
    }

    // ===== 菜单状态机 =====

    void drawMenuByState() {
        switch (menuState) {
            case 0:
                screen.updateScroll();
                break;
            case 1:
                screen.drawMenuTop();
                break;
            case 2:
                screen.drawMenuList();
                break;
            case 3:
                screen.drawStage();
                break;
            case 4:
                screen.drawMenu3();
                break;
            case 6:
                screen.drawSmallMap();
                break;
            case 7:
                runCommandA();
                break;
            case 8:
                screen.drawSkillPanel();
                break;
            case 11:
                dispatchRender();
                break;
            case 13:
                screen.drawInGameD();
                break;
            case 14:
                screen.drawInGameC();
                break;
            case 15:
                screen.drawActionProc();
                break;
            case 16:
                screen.drawInGameB();
                break;
            case 17:
                screen.drawMessagePanel();
                break;
            // States 17 and 18 share this panel but handle keys through different handlers.
            case 18:
                screen.drawMessagePanel();
                break;
            case 19:
                screen.drawOptionItems();
                break;
            default:
                break;
        }
    }

    void dispatchMenuKeys() {
        switch (menuState) {
            case 0:
                handleMoveKey();
                break;
            case 1:
                handleBattleKey2();
                break;
            case 2:
                handleMenuKeys2();
                break;
            case 3:
                onKeyAction();
                break;
            case 4:
                handleSceneAction();
                break;
            case 6:
                // Key -7 or 48 (KEY_NUM0) closes the small map and returns to menu state 0.
                if (keyCode == -7) {
                    setMenuState(0);
                } else if (keyCode == 48) {
                    setMenuState(0);
                }
                break;
            case 7:
                runCommandB();
                break;
            case 8:
                handleKeyAction();
                break;
            case 11:
                dispatchUpdate();
                break;
            case 13:
                handleShopChoiceAlt();
                break;
            case 14:
                handleShopChoice();
                break;
            case 16:
                enterBattle();
                break;
            case 17:
                handleBattleStage();
                break;
            case 18:
                handleCommands();
                break;
            case 19:
                handleEventMenuKeys();
                break;
            default:
                break;
        }
    }

    // ===== 事件菜单按键 =====

    void handleEventMenuKeys() {
        switch (keyCode) {
            case -7:
                setMenuState(0);
                break;

            case -6:
            case -5:
            case 53:
                // While text is pending, confirm runs the save calls with writeSaveRecord after
                // the others, then resets the text state.
                if (busyTimer == one) {
                    if (advanceText() == one) {
                        saveProgress();
                        saveMapTiles();
                        saveAltMap();
                        saveChapter();
                        resetAnimFrame();
                        saveSceneIds();
                        writeSaveRecord();
                        resetTextState();
                    }
                } else if (branchIndex == 0) {
                    setMenuState(0);
                } else if (branchIndex == 1) {
                    loadImages(mainImages, 2, "mainstart", 2, 2);
                    loadImages(equipBarImages, 2, "equipbar", 2, 2);
                    animFrame = 0;
                    // animFrame is zeroed first, so the help starts at text 391. handleMenuNav
                    // then moves it through pages 0 to 20.
                    textId = 391 + animFrame;
                    prepareEvent(textId);
                    pendingAction = -1;
                    // returnMenu 19 makes the help and option screens come back to this menu
                    // instead of the main menu.
                    returnMenu = 19;
                    setState2(1);
                    setState3(8);
                    animFrame = 0;
                } else if (branchIndex == 2) {
                    loadImages(icons, 6, "strtitlenew", 6, 11);
                    loadImages(bgImage, 0, "pattern", 0, 0);
                    setState2(1);
                    setState3(4);
                    returnMenu = 19;
                } else if (branchIndex == 3) {
                    setFrameState(8);
                    loadImages(icons, 0, "strtitlenew", 0, 13);
                    loadImages(mainImages, 0, "mainstart", 0, 9);
                    loadImages(buttonImages, 0, "title", 0, 1);
                    loadImages(soldierImages, 0, "menuui", 0, 19);
                    setTextMode(0);
                    returnMenu = 2;
                    setState2(1);
                    setState3(2);
                    nextScene = 0;
                }
                break;

            case -2:
            case 56:
                if (busyTimer == one) {
                    if (advanceText() == one) {
                    }
                } else {
                    // Four branches, so 3 wraps to 0.
                    branchIndex = ++branchIndex % 4;
                }
                break;

            case -1:
                if (busyTimer == one) {
                    if (advanceText() == one) {
                    }
                } else {
                    // Adding 3 steps back without going negative, so 0 becomes 3.
                    branchIndex = (branchIndex + 3) % 4;
                }
                break;

            // Unlike -1, key 50 also clears busyTimer once the text finishes.
            case 50:
                if (busyTimer == one) {
                    if (advanceText() == one) {
                        busyTimer = zero;
                        pendingAction = -1;
                    }
                } else if (keyCode == 50) {
                    branchIndex = (branchIndex + 3) % 4;
                }
                break;
            default:
                break;
        }
    }

    // ===== 战斗相关方法 =====

    int findRankIndex() {
        int startIndex = 0;
        // Returned when no range contains rankPoints. In that case the name is left unchanged,
        // delayTicks stays 0 and rankEligible stays one.
        int rankIndex = 6;
        delayTicks = 0;
        rankEligible = one;

        // 按玩家数值所在区间查找称号
        int scanIndex = 0;
        // Scans all 13 ranges and stops at the first that contains rankPoints, with both ends
        // inclusive. If ranges overlap, the lower index wins.
        while (scanIndex < 13) {
            if (player.rankPoints >= GameItemData.VALUE_RANGES[scanIndex][0]
                    && player.rankPoints <= GameItemData.VALUE_RANGES[scanIndex][1]) {
                rankIndex = scanIndex;
                player.name = "";
                player.name = gameData.RANK_TITLES[scanIndex];

                // Only ranges 9 to 11 clear rankEligible.
                if (scanIndex >= 9 && scanIndex <= 11) {
                    rankEligible = zero;
                }

                // A match at index 2 gives a delay of 20, and at index 12 a delay of 50.
                delayTicks = costTable[scanIndex];
                break;
            }
            scanIndex++;
        }

        return rankIndex;
    }

    void handleBattleStage() {
        int tempIndex = 0;

        // Because && short-circuits, advanceText runs only when the key test passes. Swapping the
        // operands would advance text on every key.
        if ((currentKeyOrLabel() == one || keyCode == -6) && advanceText() == one) {
            if (battleStep == 5 || battleStep == 6) {
                cleared = one;
                decodeMapCell();
                if (bonusActive != 0) {
                    bonusActive = 0;
                    // The mapping lookup runs only while bonusActive is set. The flag is cleared
                    // first, so the lookup happens once per bonus.
                    int mapIndex = findMappingIndex(cellX, cellY);
                    mapAttribute = mapData[mapIndex][2];
                }

                gold = pickImageIndex();
                // tileTable is indexed row first: cellY, then cellX.
                tileValue = DialogData.tileTable[cellY][cellX];
                battleType = 0;
                setState2(2);
                actionCount = 0;
                setActiveSlot(13);
                System.out.println("State test *************************** = 8");
                nextScene = 0;
                setState2(9);
                System.out.println("fadein test5");
                rollStrongEffect();
                clearChoice();
                returnMenu = 0;
            } else if (battleStep == 7) {
                // Reward texts follow a fixed chain of 204, 206 and 208. Steps for rewards not
                // held are skipped, and every path reaches step 10.
                if (hasFirstReward == one) {
                    textId = 204;
                    battleStep = 8;
                } else if (hasSecondReward == one) {
                    textId = 206;
                    battleStep = 9;
                } else {
                    textId = 208;
                    battleStep = 10;
                }
                setEvent(1, 1, textId, 5, zero);
            } else if (battleStep == 8) {
                if (hasSecondReward == one) {
                    textId = 206;
                    battleStep = 9;
                } else {
                    textId = 208;
                    battleStep = 10;
                }
                setEvent(1, 1, textId, 5, zero);
            } else if (battleStep == 9) {
                textId = 208;
                battleStep = 10;
                setEvent(1, 1, textId, 5, zero);
            } else if (battleStep == 10) {
                // 各恢复上限的十分之一，不超过上限
                player.mp += player.maxMp / 10;
                // Clamp after adding so mp never exceeds maxMp. For example, 90 of 95 plus 9
                // becomes 95.
                if (player.mp > player.maxMp) {
                    player.mp = player.maxMp;
                }

                // Level follows the same rule with integer division. A cap of 95 adds 9, and a cap
                // below 10 adds nothing.
                player.level += player.levelCap / 10;
                if (player.level > player.levelCap) {
                    player.level = player.levelCap;
                }

                saveProgress();
                // Menu state 0 is set first. If the bonus event fires, state 17 replaces it, so
                // this handler runs again at step 12.
                setMenuState(0);
                pendingAction = -1;

                if (checkBonusEvent() == one) {
                    setEvent(1, 1, 147, 5, zero);
                    setMenuState(17);
                    battleStep = 12;
                }
            } else if (battleStep == 11) {
                setMenuState(0);
                pendingAction = -1;
            } else if (battleStep == 12) {
                // Flag 7 makes text 425 appear only once. Later passes go straight back to menu
                // state 0.
                if (checkFlag(7) == zero) {
                    setFlag(7);
                    setEvent(1, 1, 425, 5, zero);
                    setMenuState(4);
                } else {
                    setMenuState(0);
                    pendingAction = -1;
                }
            } else if (battleStep == 13) {
                setMenuState(3);
                // The first chosen entry wins. If neither of the first two is set, branch 2 is
                // used.
                if (choice[0] == one) {
                    branchIndex = 0;
                } else if (choice[1] == one) {
                    branchIndex = 1;
                } else {
                    branchIndex = 2;
                }
            }
        }
    }

}
