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
