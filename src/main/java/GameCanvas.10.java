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

    void rollMissions() {
        int retries = 0;
        // Every field starts at -1, so any field a mission type leaves alone reads as -1.
        for (int offer = 0; offer < 4; offer++) {
            for (int field = 0; field < 6; field++) {
                missionOffers[offer][field] = -1;
            }
        }
        seedRandom();
        for (int offer = 0; offer < 4; offer++) {
            int type = randomRange(0, 11);
            missionOffers[offer][0] = type;
            // Types 0 to 4, 6 and 8 take every field from missionTable. Columns [0] and [1] bound
            // field 1, [2] and [3] bound the count in field 2, [4] is the reward per unit, and [5]
            // and [6] are copied to fields 4 and 5.
            if (type != 0 && type != 1 && type != 2 && type != 3 && type != 4 && type != 6 && type != 8) {
                if (type == 5) {
                    if (rollChance(50) == flagOn) {
                        missionOffers[offer][1] = 59;
                        missionOffers[offer][3] = 500;
                    } else {
                        missionOffers[offer][1] = 60;
                        missionOffers[offer][3] = 700;
                    }
                    missionOffers[offer][2] = 1;
                    missionOffers[offer][4] = missionTable[type][5];
                    missionOffers[offer][5] = missionTable[type][6];
                } else if (type == 7) {
                    if (rollChance(50) == flagOn) {
                        missionOffers[offer][1] = 51;
                        missionOffers[offer][2] = randomRange(missionTable[type][2], missionTable[type][3]);
                        // Item 51 pays 300 per unit and item 61 pays 1000, so a count of 3 of item
                        // 61 pays 3000.
                        missionOffers[offer][3] = 300 * missionOffers[offer][2];
                    } else {
                        missionOffers[offer][1] = 61;
                        missionOffers[offer][2] = randomRange(missionTable[type][2], missionTable[type][3]);
                        missionOffers[offer][3] = 1000 * missionOffers[offer][2];
                    }
                    missionOffers[offer][4] = missionTable[type][5];
                    missionOffers[offer][5] = missionTable[type][6];
                } else {
                    if (type == 9) {
                        // pick a destination other than the player's current position
                        int destination;
                        // The loop ends only when it draws a mapData row that differs from the
                        // player's position. mapData must therefore hold at least one such row in
                        // the range drawn.
                        while (true) {
                            destination = randomRange(0, 33);
                            if (playerX != mapData[destination][0] || playerY != mapData[destination][1]) {
                                break;
                            }
                            retries++;
                        }
                        missionOffers[offer][1] = mapData[destination][0];
                        missionOffers[offer][2] = mapData[destination][1];
                        // The reward is 30 per Manhattan step from the player. From (4, 2) to (7,
                        // 6) it is (3 + 4) * 30 = 210.
                        missionOffers[offer][3] = (Math.abs(missionOffers[offer][1] - playerX) + Math.abs(missionOffers[offer][2] - playerY)) * 30;
                        missionOffers[offer][4] = 0;
                        missionOffers[offer][5] = -1;
                        continue;
                    }
                    // Type 10 sets only fields 4 and 5, so fields 1 to 3 keep the -1 from the
                    // reset. A type not handled in this chain keeps -1 in fields 1 to 5.
                    if (type == 10) {
                        missionOffers[offer][4] = 2;
                        missionOffers[offer][5] = -6;
                    }
                }
            } else {
                missionOffers[offer][1] = randomRange(missionTable[type][0], missionTable[type][1]);
                missionOffers[offer][2] = randomRange(missionTable[type][2], missionTable[type][3]);
                // The reward is the unit rate times the count. A rate of 200 with a count of 3
                // gives 600.
                missionOffers[offer][3] = missionTable[type][4] * missionOffers[offer][2];
                missionOffers[offer][4] = missionTable[type][5];
                missionOffers[offer][5] = missionTable[type][6];
            }
        }
    }

    int checkSubQuestComplete() {
        int result = this.flagOff;
        try {
            if (eventData[0] >= 1) {
                if (eventData[1] < 9) {
                    // For types below 9, eventData[2] is an id counted from 46 and mapped to flags
                    // counted from 167. Id 46 reads flags[167] and id 50 reads flags[171]. Once
                    // that count reaches eventData[3], status 2 is stored and saved.
                    if (flags[167 + (eventData[2] - 46)] >= eventData[3]) {
                        result = flagOn;
                        eventData[0] = 2;
                        saveEventData();
                    }
                } else if (eventData[1] < 10) {
                    result = flagOn;
                } else if (eventData[1] < 11 && eventData[0] == 2) {
                    result = flagOn;
                }
            }
        } catch (Exception e) {
            System.out.println("checkSQComplete error");
        }
        return result;
    }

    /**
     * Checks whether the player stands on the sub quest target. Types below 9 and type 10 use
     * eventData[5] and [6]. Type 9 uses eventData[2] and [3] and also sets status 2, in memory
     * only, since no save is made here.
     */
    int checkSubQuestCompletePos() {
        int result = this.flagOff;
        try {
            if (eventData[0] >= 1) {
                if (eventData[1] < 9) {
                    if (eventData[5] == playerX && eventData[6] == playerY) {
                        result = flagOn;
                    }
                } else if (eventData[1] < 10) {
                    if (eventData[2] == playerX && eventData[3] == playerY) {
                        result = flagOn;
                        eventData[0] = 2;
                    }
                } else if (eventData[1] < 11 && eventData[5] == playerX && eventData[6] == playerY) {
                    result = flagOn;
                }
            }
        } catch (Exception e) {
            System.out.println("checkSQCompletePos error");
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

}
