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
    /**
     * One entry per VALUE_RANGES row scanned by findRankIndex, 13 in all, so the scan index never
     * runs past the end.
     */
    final int[] costTable = {50, 30, 20, 10, 5, 0, 0, 0, 0, 0, 0, 0, 50};
    int cleared;
    int cursorCol;
    int dialogIndex2;
    int[] choice;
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

    // ===== 事件菜单按键 =====

    // ===== 战斗相关方法 =====

}
