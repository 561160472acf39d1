import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds the game state and routes each screen's painting and key handling by screenState.
 */
public class GameCanvas extends Canvas implements Runnable {
    GameTables tables;
    Painter painter;
    public static boolean suspended;
    boolean paused;
    public PlayerState player = new PlayerState();
    public BattleUnit[] monsters = new BattleUnit[5];
    // value used as "true" by the int flags of this class
    int flagOn = 1;
    // value used as "false" by the int flags of this class
    int flagOff = 0;
    Image[] bannerImages = new Image[1];
    Image[] buttonImages = new Image[2];
    Image[] cursorImages2 = new Image[1];
    Image[] imgItems = new Image[66];
    Image[] iconImages = new Image[30];
    Image[] hpBarImages = new Image[5];
    Image[] imgNpcs = new Image[12];
    Image[] imgDoors = new Image[11];
    Image[] dialogImages2 = new Image[12];
    Image[] bridgeImages = new Image[6];
    Image[] cloudImages = new Image[13];
    Image[] coinImages = new Image[4];
    Image[] buttonImages4 = new Image[3];
    Image[] barImages = new Image[3];
    Image[] bigImages = new Image[54];
    Image[] imgIcons = new Image[3];
    Image[] bgImage = new Image[1];
    int endingScene;
    int endingFrame;
    int frameDelay = 2000;
    int[] cellTexts = new int[8];
    int cursorIndex;
    /**
     * Set once when the object is built, from the value screenWidth has at that moment.
     */
    int centerX = screenWidth / 2;
    int pendingAction;
    int sceneState;
    int screenState;
    int scrollX;
    int inputLocked;
    int idleTimer;
    int dungeonIndex = 0;
    int floorIndex = 0;
    int questKills = 0;
    int stepCount = 0;
    int monsterCount = 5;
    int lootOpen;
    int menuDepth;
    int commandLength = 0;
    int[][] commandInput = new int[2][7];
    int effectFrame;
    int commandLimit;
    int lootCursor;
    int[] lootItems = new int[10];
    int bonusValue;
    int baseValue;
    int[][] mapObjects = new int[10][15];
    int playerX;
    int playerY;
    int subState;
    int tryCount;
    int mainQuest;
    int arenaRank;
    int arenaExp;
    int dungeonMode;
    public SubMenu subMenu;
    public int returnScreen;
    public int returnMode;
    public int returnSceneState;
    public int progressValue;
    int keyCode;
    String fileName = "FileTest";
    int yOffset;
    static final int MIN_TICKS = 0;
    static final int MAX_TICKS = 570;
    int[] flags = new int[601];
    int flagCount;
    int[] skillIds = {10, 11, 22, 23, 24, 25, 26, 27};
    int nextState = -1;
    int questAbandoned;
    int pendingScreen;
    int[][] mapVisited = new int[10][15];
    int frameCounter;
    int[] pathBuffer;
    int actionIndex;
    int baseIndex;
    int fadeLevel;
    int fadeTarget;
    int textId;
    int battleBg;
    int arenaResultReady;
    int questEvent;
    final int[][] mapData;
    int[][] missionOffers;
    final int[][] missionTable;
    int fadeSpeed;
    int loopCounter;
    final int maxSlots;
    int[] effectX;
    int[] effectY;
    int[] effectStart;
    int[] sortValues;
    int sortCount;
    int[] charFlags;
    int[][] sortedPairs;
    public static boolean gameCleared;
    int battleExp;
    int commandSpeed;
    int mode;
    int keyState;

    /**
     * Per-monster battle data, with one entry in monsters for each of the monsterCount slots.
     */
    public class BattleUnit {
        int x;
        int y;
        int width;
        int height;
        int type;
        int level;
        int maxHp;
        int attack;
        int defense;
        int speed;
        int state;
        int frame;
        int timer;
        int direction;
        int targetIndex;
        int damage;
        int hp;
        int action;
        int delay;
        int[] offsets = new int[2];
        int[] skills = new int[3];
        int[] drops = new int[2];
        int[] effects = new int[2];
        int gold;
        int exp;
        int animation;
        int status;
        int team;
    }

    /**
     * The player's persistent stats and position. mapX and mapY are kept equal to playerX and
     * playerY when moved.
     */
    public class PlayerState {
        int vitality;
        int luck;
        int skillPoints;
        int defense;
        int weaponId;
        int condition;
        int armorId;
        int accessoryId;
        int level;
        int intelligence;
        int nextExp;
        int agility;
        int gauge;
        int attackPower;
        int areaId;
        int upgradeCount;
        int gems;
        int arenaPoints;
        int chapter;
        int mp;
        int hp;
        int maxHp;
        int lives;
        int combo;
        int exp;
        int maxMp;
        int[] equipment = new int[6];
        int partnerHp;
        int questCount;
        int ammo;
        int money;
        int bonus;
        int mapX;
        int mapY;
        int playTime;
        int attempts;
        int strength;
        int critical;
        int reputation;
        int dodge;
        int healItems;
        int kills;
        String name;
    }

    int checkMainQuestClear() {
        int result = this.flagOff;
        int clearedAreas = 0;
        try {
            // Quest 1 needs progress of only 50, the others need 100. Quest 9, and any number not
            // listed, never clears here.
            switch (mainQuest) {
                case 1:
                    if (getAreaProgress(4, 1) >= 50) {
                        result = flagOn;
                    }
                    break;
                case 2:
                    if (getAreaProgress(4, 1) == 100 && getAreaProgress(5, 2) == 100) {
                        result = flagOn;
                    }
                    break;
                case 3:
                    if (getAreaProgress(4, 1) == 100 && getAreaProgress(5, 2) == 100 && getAreaProgress(3, 2) == 100
                            && getAreaProgress(4, 3) == 100 && getAreaProgress(5, 3) == 100) {
                        result = flagOn;
                    }
                    break;
                case 4:
                    // mapObjects[2][3] drops by one on every call that finds the boss defeated.
                    if (checkBossDefeated() == flagOn) {
                        mapObjects[2][3]--;
                        mapVisited[2][3] = 1;
                        updateMapObjects();
                        refreshMap();
                        result = flagOn;
                    }
                    break;
                case 5:
                    if (getAreaProgress(3, 2) == 100) {
                        result = flagOn;
                    }
                    break;
                case 6:
                    if (getAreaProgress(3, 4) == 100) {
                        result = flagOn;
                    }
                    break;
                case 7:
                    if (getAreaProgress(6, 3) == 100) {
                        mapObjects[3][6] = 0;
                        refreshMap();
                        tables.tileMap[3][6] = 11360;
                        result = flagOn;
                    }
                    break;
                case 8:
                    if (getAreaProgress(6, 3) == 100) {
                        mapObjects[3][6] = 0;
                        refreshMap();
                        tables.tileMap[3][6] = 11390;
                        result = flagOn;
                    }
                    break;
                case 10:
                    if (getAreaProgress(14, 0) == 100) {
                        result = flagOn;
                    }
                    break;
                case 11:
                    if (getAreaProgress(13, 5) == 100 && getAreaProgress(11, 2) == 100) {
                        result = flagOn;
                    }
                    break;
                case 12:
                    if (getAreaProgress(7, 7) == 100) {
                        result = flagOn;
                    }
                    break;
                case 13:
                    if (getAreaProgress(7, 4) == 100 && getAreaProgress(3, 6) == 100) {
                        result = flagOn;
                    }
                    break;
                case 14:
                    if (getAreaProgress(6, 9) == 100 && getAreaProgress(7, 0) == 100) {
                        result = flagOn;
                    }
                    break;
                case 15:
                    if (getAreaProgress(6, 3) == 100) {
                        result = flagOn;
                    }
                    break;
                case 16:
                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 15; col++) {
                            // Arguments go in the order (column, row). Quest 16 needs all 10 × 15
                            // = 150 areas at 100.
                            if (getAreaProgress(col, row) == 100) {
                                clearedAreas++;
                            }
                        }
                    }
                    if (clearedAreas == 150) {
                        result = flagOn;
                    }
                    break;
                default:
                    break;
            }
            if (result == flagOn) {
                // move the player to the hub of the next quest
                if (mainQuest >= 7 && mainQuest != 8) {
                    if (mainQuest >= 10 && mainQuest < 16) {
                        player.mapX = 14;
                        playerX = 14;
                        player.mapY = 0;
                        playerY = 0;
                    }
                } else {
                    player.mapX = 4;
                    playerX = 4;
                    player.mapY = 2;
                    playerY = 2;
                }
                moveToPosition();
                savePlayer();
            }
        } catch (Exception e) {
            System.out.println("checkClearMainQuest error");
        }
        return result;
    }

    /**
     * Draws two columns at centerX - 70 and centerX + 12, in two rows 13 pixels apart. With
     * centerX 120 the columns are at 50 and 132.
     */
    void drawBarCaps(int y) {
        painter.drawImage(centerX - 70, y, hpBarImages[2]);
        painter.drawImage(centerX - 70, y + 13, hpBarImages[2]);
        painter.drawImage(centerX + 12, y, hpBarImages[2]);
        painter.drawImage(centerX + 12, y + 13, hpBarImages[2]);
    }

    void drawEffectAtPositions(int image, int arg1, int arg2, int arg3, int arg4) {
        for (int index = 0; index < 40; index++) {
            painter.drawImageRegion(effectX[index], effectY[index], coinImages[image], arg1, arg2, arg3, arg4);
        }
    }

    /**
     * Only monsters with hp above 0 are drawn. x is shifted by scrollX, y is not.
     */
    void drawEffectOnMonsters(int image, int arg1, int arg2, int arg3, int arg4) {
        for (int index = 0; index < monsterCount; index++) {
            if (monsters[index].hp > 0) {
                painter.drawImageRegion(monsters[index].x + scrollX, monsters[index].y, coinImages[image], arg1, arg2, arg3, arg4);
            }
        }
    }

    /**
     * Each of the 40 effects shows frames 0 to 2 from its start tick. With a start of 10, tick 12
     * draws frame 2 and tick 13 draws nothing.
     */
    void drawEffectFrames() {
        for (int index = 0; index < 40; index++) {
            int frame = effectFrame - effectStart[index];
            if (frame >= 0 && frame <= 2) {
                painter.drawImageRegion(effectX[index], effectY[index], buttonImages4[frame], 0, 0, 0, 0);
            }
        }
    }

    void drawFrameOnMonsters(int image, int arg1, int arg2, int arg3, int arg4) {
        for (int index = 0; index < monsterCount; index++) {
            if (monsters[index].hp > 0) {
                painter.drawImageRegion(monsters[index].x + scrollX, monsters[index].y, buttonImages4[image], arg1, arg2, arg3, arg4);
            }
        }
    }

    void handleQuestClearKey() {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                // rewards for the main quest just cleared
                if (mainQuest == 1) {
                    player.money += 100;
                    savePlayer();
                } else if (mainQuest == 2) {
                    player.money += 300;
                    savePlayer();
                } else if (mainQuest == 3) {
                    player.money += 500;
                    unlockFeature(9, flagOff, 0);
                    savePlayer();
                } else if (mainQuest == 4) {
                    unlockFeature(7, flagOff, 0);
                    unlockFeature(10, flagOff, 0);
                } else if (mainQuest == 5) {
                    unlockFeature(6, flagOff, 0);
                    unlockFeature(8, flagOff, 0);
                } else if (mainQuest == 6) {
                    player.money += 1000;
                    savePlayer();
                } else if (mainQuest == 7) {
                    player.money += 2000;
                    unlockFeature(15, flagOff, 0);
                    savePlayer();
                } else if (mainQuest == 8) {
                    unlockFeature(36, flagOff, 0);
                } else if (mainQuest != 9) {
                    if (mainQuest == 10) {
                        player.money += 3000;
                        savePlayer();
                    } else if (mainQuest == 11) {
                        player.money += 5000;
                        savePlayer();
                    } else if (mainQuest == 12) {
                        unlockFeature(43, flagOff, 0);
                    } else if (mainQuest == 13) {
                        unlockFeature(37, flagOff, 0);
                        player.money += 10000;
                    } else if (mainQuest == 14) {
                        unlockFeature(45, flagOff, 0);
                    } else if (mainQuest == 15) {
                        unlockFeature(41, flagOff, 0);
                        unlockFeature(38, flagOff, 0);
                    } else if (mainQuest == 16) {
                        startEnding(flagOn, endingScene, endingFrame);
                    }
                }
                // mainQuest is incremented before the lookup, so mainQuestEvents needs entries up
                // to index 16.
                if (mainQuest < 16) {
                    setState2(3);
                    setMenuState(11);
                    setAnimState(17);
                    setCommandId(11);
                    setAnimFrame(11);
                    mainQuest++;
                    questEvent = QuestTables.mainQuestEvents[mainQuest];
                    loadQuestEvent();
                    updateQuest();
                    break;
                }
                // Clearing quest 16 sets endingType 4 and gameCleared, then shows the credits.
                if (mainQuest == 16) {
                    endingType = 4;
                    gameCleared = true;
                    setState2(2);
                    setScreenState(12);
                    startCredits();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Text 103 fades in towards target 14 on screen 13. Any other finished text goes to screen 15.
     */
    void handleSceneKey() {
        if ((isFireKey() == flagOn || keyCode == -6) && isTextFinished() == flagOn) {
            if (textId == 103) {
                fadeTarget = 14;
                setScreenState(13);
                System.out.println("fadein test14");
                startFadeIn();
                pendingAction = -1;
            } else {
                setScreenState(15);
            }
        }
    }

    void handleLootKey() {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                // Loot is taken only when pendingAction is above 1. Entries of -1 in lootItems are
                // empty slots and get no image.
                if (pendingAction > 1) {
                    addLootToInventory();
                    savePlayer();
                    setScreenState(16);
                    for (int index = 0; index < 10; index++) {
                        if (lootItems[index] != -1) {
                            loadImages(imgItems, lootItems[index], "item", lootItems[index], lootItems[index]);
                        }
                    }
                    lootCursor = 0;
                    lootOpen = flagOff;
                }
                break;
            default:
                break;
        }
    }

    void handleBattleResultKey() {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                applyBattleResult();
                // The main quest check comes first and may move and save the player. When it
                // clears, the first-victory and mission branches are skipped.
                if (checkMainQuestClear() == flagOn) {
                    setState2(2);
                    System.out.println("test battleResult2");
                    setScreenState(19);
                    System.out.println("State test *************************** = 44");
                    setCommandId(3);
                    setAnimFrame(11);
                    break;
                }
                if (enemiesDefeated > 0) {
                    // Only a victory with no main quest yet sets flags[1] and starts quest 1.
                    // Later victories roll new mission offers instead.
                    if (mainQuest == 0) {
                        flags[1] = flagOn;
                        System.out.println("test battleResult3");
                        setState2(3);
                        setMenuState(11);
                        setAnimState(17);
                        System.out.println("State test *************************** = 45");
                        setCommandId(3);
                        setAnimFrame(4);
                        mainQuest = 1;
                        updateQuest();
                        questEvent = QuestTables.mainQuestEvents[mainQuest];
                        loadQuestEvent();
                        break;
                    }
                    rollMissions();
                    System.out.println("test battleResult4");
                    setState2(3);
                    setMenuState(11);
                    setAnimState(0);
                    System.out.println("State test *************************** = 46");
                    nextState = 13;
                    setState2(9);
                    subState = 0;
                    applyState();
                    break;
                }
                setState2(3);
                System.out.println("State test *************************** = 47");
                nextState = 18;
                setState2(9);
                resetBattle();
                System.out.println("test battleResult5");
                // at 30% health or less the player is warned, otherwise a revive is offered
                if (player.hp <= player.maxHp * 3 / 10) {
                    setMenuState(4);
                    setEvent(1, 1, 382, 5, flagOn);
                } else {
                    setMenuState(0);
                    if (checkRevive() == flagOn) {
                        setEvent(1, 1, 147, 5, flagOff);
                        setMenuState(17);
                        pendingScreen = 12;
                    }
                }
                applyState();
                break;
            case -4:
            case 54:
                // The ten loot slots form two rows of five. Right wraps 9 to 0, left adds 9 to
                // wrap 0 to 9, and up or down adds 5 to change row, so 7 goes to 2.
                lootCursor = ++lootCursor % 10;
                break;
            case -3:
            case 52:
                lootCursor = (lootCursor + 9) % 10;
                break;
            case -2:
            case 56:
                lootCursor = (lootCursor + 5) % 10;
                break;
            case -1:
            case 50:
                lootCursor = (lootCursor + 5) % 10;
                break;
            default:
                break;
        }
    }

    /**
     * Text 323 leads to text 324, and 324 sets endingType 3 and opens screen 12.
     */
    void handleDialogKey() {
        if ((isFireKey() == flagOn || keyCode == -6) && isTextFinished() == flagOn) {
            if (textId == 323) {
                setEvent(1, 0, 324, 2, flagOff);
                pendingAction = -1;
            } else if (textId == 324) {
                endingType = 3;
                setScreenState(12);
            }
        }
    }

    void handleArenaResultKey() {
        // Key 1 or -6, once the result is ready and the text is 325 to 338, raises the rank and
        // starts the next arena battle. Key 2 or -7 takes the reward and ends with text 256 below
        // rank 3, or 258 otherwise.
        if (keyCode != 49 && keyCode != -6 || arenaResultReady != flagOn) {
            if ((keyCode == 50 || keyCode == -7) && arenaResultReady == flagOn && isTextFinished() == flagOn && textId >= 325 && textId <= 338) {
                player.money += GameTables.arenaTable[arenaRank][2];
                player.exp += arenaExp;
                updateStats();
                savePlayer();
                if (arenaRank < 3) {
                    setEvent(1, cursorIndex, 256, 2, flagOff);
                } else {
                    setEvent(1, cursorIndex, 258, 2, flagOff);
                }
            }
        } else if (isTextFinished() == flagOn && textId >= 325 && textId <= 338) {
            arenaRank++;
            fadeTarget = 0;
            setScreenState(13);
            initArenaBattle();
            System.out.println("fadein test15");
            startFadeIn();
            fadeSpeed = 3;
        }
        // Texts 256 to 258 and 339 close the arena and return to the menu. The reward is paid here
        // only for text 339.
        if ((keyCode == -5 || keyCode == 53 || keyCode == -6) && isTextFinished() == flagOn && (textId == 256 || textId == 257 || textId == 258 || textId == 339)) {
            if (textId == 339) {
                player.money += GameTables.arenaTable[arenaRank][2];
                player.exp += arenaExp;
                updateStats();
                savePlayer();
            }
            setEvent(1, cursorIndex, 216, 2, flagOn);
            setState2(3);
            setMenuState(11);
            setAnimState(3);
            System.out.println("State test *************************** = 48");
            nextState = 14;
            setState2(9);
            System.out.println("arenaresult keypress!!!!!!!!!!!!!!!!!!!!!1");
            subState = 2;
            applyState();
            pendingAction = -1;
        }
    }
}
