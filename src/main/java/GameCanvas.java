import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds the player, battle units, map and menu state, and every image array drawn by the canvas.
 */
public class GameCanvas extends Canvas implements Runnable {

    public class Config {
        int hp;
        int maxHp;
        int attack;
        int baseDelay;
        int count;
        int count2;
        int value;
        int extra;
    }

    class Cell {
        int count;
        int count2;
        int offsetX;
        int frame;
        int dirY;
    }

    /**
     * Per-unit battle values. The four arrays have fixed lengths of 2, 3, 2 and 2.
     */
    public class BattleUnit {
        int hp;
        int maxHp;
        int attack;
        int defense;
        int speed;
        int posX;
        int posY;
        int targetX;
        int targetY;
        int direction;
        int frame;
        int frameTimer;
        int action;
        int actionTimer;
        int kind;
        int level;
        int exp;
        int gold;
        int dropItem;
        int[] stats = new int[2];
        int[] attribs = new int[3];
        int[] drops = new int[2];
        int[] equipment = new int[2];
        int state;
        int flags;
        int effect;
        int effectTimer;
        int deathTimer;
    }

    /**
     * The constructor replaces player with a new instance, so every field starts at 0 and name at
     * null.
     */
    public class PlayerState {
        int level;
        int exp;
        int hp;
        int maxHp;
        int mp;
        int maxMp;
        int strength;
        int constitution;
        int dexterity;
        int perception;
        int fame;
        int gold;
        int attack;
        int defense;
        int agility;
        int rank;
        int coins;
        int kills;
        int quota;
        int money;
        int posX;
        int posY;
        int mapX;
        int mapY;
        int direction;
        int weapon;
        int[] inventory = new int[6];
        int armor;
        int accessory;
        int skillPoints;
        int statPoints;
        int day;
        int health;
        int shapeIndex;
        int nickname;
        int castleCount;
        int moneyIncrease;
        int simpleAttack;
        int battleCount;
        int winCount;
        int escapeCount;
        int title;
        String name;
    }
    HeroWar game;
    GameItemData itemData;
    BattleUnit currentUnit;
    BattleRenderer renderer;
    Thread thread;
    Font font;
    public static boolean gameStarted;
    public static boolean debugMode;
    int screenWidth = 240;
    int screenHeight = 261;
    public static int frameCount;
    boolean paused;
    public Image icon;
    public PlayerState player = new PlayerState();
    public BattleUnit[] monsters = new BattleUnit[5];
    public Cell[] actors = new Cell[4];
    int one = 1;
    int zero = 0;
    Image[] frameImages = new Image[33];
    Image[] bannerImages = new Image[1];
    Image[] enterArrowImages = new Image[1];
    Image[] buttonImages = new Image[2];
    Image[] cursorImages = new Image[1];
    Image[] titleBarImages = new Image[2];
    Image[] statTitleImages = new Image[16];
    Image[] soldierImages = new Image[20];
    Image[] nicknameImages = new Image[14];
    Image[] arrowImages = new Image[3];
    Image[] itemImages = new Image[66];
    Image[] silhouetteImages = new Image[9];
    Image[] flagImages = new Image[2];
    Image[] snumImages = new Image[30];
    Image[] infoBoxImages = new Image[5];
    Image[] mapInfoBoxImages = new Image[5];
    Image[] lampImages = new Image[4];
    Image[] hitnumImages = new Image[15];
    Image[] enumImages = new Image[24];
    Image[] lnumImages = new Image[12];
    Image[] mnumImages = new Image[30];
    Image[] gnumImages = new Image[11];
    Image[] mapnumImages = new Image[11];
    Image[] goldnumImages = new Image[10];
    Image[] rnumImages = new Image[11];
    Image[] greennumImages = new Image[13];
    Image[] logoImages = new Image[4];
    Image[] mainStartImages = new Image[10];
    Image[] titleImages = new Image[14];
    Image[] mapMenuImages = new Image[33];
    Image[] statMenuImages = new Image[8];
    Image[] textImages = new Image[12];
    Image[] mapHeroImages = new Image[8];
    Image[] mapTileImages = new Image[73];
    Image[] tileOverlayImages = new Image[73];
    Image[] shadowImages = new Image[1];
    Image[] mapCellImages = new Image[900];
    Image[] cloudImages = new Image[19];
    Image[] mainCastleImages = new Image[7];
    Image[] mainExpYImages = new Image[21];
    Image[] statStrImages = new Image[18];
    Image[] windowImages = new Image[4];
    Image[] itemCursorImages = new Image[4];
    Image[] castleAnimImages = new Image[25];
    Image[] bridgeImages = new Image[6];
    Image[] mountImages = new Image[5];
    Image[] dialogImages = new Image[10];
    Image[] armorImages = new Image[6];
    Image[] weaponImages = new Image[13];
    Image[] checkImages = new Image[3];
    Image[] doorImages = new Image[11];
    Image[] lockImages = new Image[3];
    Image[] keyImages = new Image[3];
    Image[] spriteImages = new Image[4];
    Image[] markImages = new Image[3];
    Image[] hpBarImages = new Image[5];
    Image[] horseImages = new Image[13];
    Image[] digitImages = new Image[6];
    Image[] backgroundImages = new Image[3];
    Image[] gateImages = new Image[2];
    Image[] heroImages = new Image[162];
    Image[] slashImages = new Image[54];
    Image[] effectImages = new Image[8];
    Image[] bellImages = new Image[3];
    Image[] battleUiImages = new Image[11];
    Image[] gaugeColorImages = new Image[9];
    Image[] skillEffectImages = new Image[20];
    Image[] skillExpImages = new Image[7];
    Image[] dropItemImages = new Image[8];
    Image[] fontImages = new Image[26];
    Image[] iconImages = new Image[4];
    Image[] strStatImages = new Image[12];
    Image[] portraitImages = new Image[2];
    Image[] mainExpGImages = new Image[21];
    Image[] backdropImages = new Image[1];
    Image[] bulletImages = new Image[6];
    Image[] chestImages = new Image[3];
    Image[] ribbonImages = new Image[3];
    int frameTimer;
    int tick;
    int lastKey = zero;
    int loadDelay = 2000;
    int visibleRows = 12;
    int cursor;
    int[] keyStates = new int[8];
    int keyHold;
    int keyRepeat;
    int keyPressed;
    /**
     * Field initializers run in textual order, so these read the fixed 240x261 size and give 120
     * and 130. They do not follow the device size later read into canvasWidth and canvasHeight.
     */
    int centerX = screenWidth / 2;
    int centerY = screenHeight / 2;
    int scrollX;
    int scrollY;
    int gameMode;
    int subMode;
    int prevMode;
    int speed = 1;
    int menuIndex;
    int menuCount;
    int menuTop;
    int subState;
    int prevSubState;
    int state;
    int prevState;
    int timer;
    int delay;
    int animFrame;
    int animTimer;
    int blink;
    int fade;
    int fadeStep;
    int textIndex;
    int textLength;
    String message;
    int[] tempValues = new int[10];
    int pageIndex = 0;
    int pageCount = 0;
    int selectX = 0;
    int selectY = 0;
    int selection = 0;
    int choiceCount;
    int choiceIndex;
    int[] eventFlags = new int[60];
    int[] storyFlags = new int[3];
    int eventIndex = 0;
    int[][] positions = new int[10][2];
    int mapX;
    int mapY;
    int mapOffsetX;
    int mapOffsetY;
    int targetX = 0;
    int targetY = 0;
    int moveSteps = 0;
    int moveDir;
    int moveSpeed = 5;
    int castleIndex;
    int castleCount;
    int cityIndex = 0;
    int cityCount = 0;
    int[][] cityTable = new int[2][7];
    int regionIndex;
    int regionCount;
    int questIndex;
    int questStage = 1;
    int questCount;
    int[][] unitPositions = new int[5][2];
    int[][] unitStates = new int[5][3];
    int unitCount;
    int targetIndex = -1;
    int attackerIndex = -1;
    int hitCount;
    int hitDamage;
    int[] damageValues = new int[10];
    int comboCount;
    int comboTimer;
    int shakeTimer;
    int maxPower = 150;
    int[] powerValues = new int[4];
    int powerCount = 4;
    int[][] drawFrontSprites = new int[2][60];
    int spriteCount;
    int[] slotValues = new int[8];
    int[] powers = new int[10];
    int effectIndex;
    int effectTimer;
    int effectX;
    int effectY;
    int effectType;
    int dropIndex;
    int dropCount;
    int dropX;
    int dropY;
    int dropType;
    int dropTimer;
    int goldGain;
    int expGain;
    int[][] board = new int[10][15];
    int boardX;
    int boardY;
    int boardWidth;
    int boardHeight;
    int tileX;
    int tileY;
    int tileType;
    int tileFrame;
    int cameraX;
    int cameraY;
    int heroX;
    int heroY;
    int heroDir;
    int heroFrame;
    int heroAction;
    int heroTimer;
    int heroSpeed;
    int jumpHeight;
    int jumpTimer;
    int attackTimer;
    int attackFrame;
    int attackType;
    int attackRange;
    int defenseTimer;
    int guardTimer;
    int skillIndex;
    int skillTimer;
    int skillCharge = 0;
    int maxSkillLevel = 5;
    int skillCost;
    String inputText = new String();
    public SoundPlayer sound;
    String titleText;
    public int canvasHeight;
    public int canvasWidth;
    public int savedState;
    public int savedSubState;
    public int savedMode;
    boolean resourcesLoaded = false;
    boolean mapImagesLoaded = false;
    boolean battleImagesLoaded = false;
    int pendingState = -1;
    int pendingTimer;
    int[] directionKeys = new int[4];
    int randomValue;
    Random random = new Random();
    int randomSeed;
    public int totalScore;
    public int highScore;
    public byte soundSetting;
    int volume;
    int vibration;
    int lastKeyCode = zero;
    int keyCode = zero;
    int itemIndex;
    int itemCount;
    int itemPage;
    int itemSelect;
    int equipIndex;
    int equipSlot;
    int shopIndex;
    int shopPage;
    int shopPrice;
    int animStep = 2;
    int animOffset = 0;
    /**
     * These are 24 (x, y) pairs. mirroredOffsets must keep the same length and indexing.
     */
    int[][] heroOffsets = {{-3, -20}, {-26, -15}, {20, -17}, {-40, 3}, {40, -3}, {-20, 17}, {26, 15}, {3, 20}, {-11, -19},
            {-33, -11}, {11, -19}, {-33, 11}, {33, -11}, {-11, 19}, {33, 11}, {11, 19}, {0, -20}, {-23, -16}, {23, -16},
            {-40, 0}, {40, 0}, {-23, 16}, {23, 16}, {0, 20}};
    /**
     * Each entry is a heroOffsets entry with x negated, sometimes taken from the neighbouring
     * index. Entry 0 is {3, -20} against {-3, -20}, and entry 1 is heroOffsets entry 2, {20, -17},
     * negated. The last eight entries are symmetric and identical in both tables.
     */
    int[][] mirroredOffsets = {{3, -20}, {-20, -17}, {26, -15}, {-40, -3}, {40, 3}, {-26, 15}, {20, 17}, {-3, 20}, {11, -19},
            {-11, -19}, {33, -11}, {-33, -11}, {33, 11}, {-33, 11}, {11, 19}, {-11, 19}, {0, -20}, {-23, -16},
            {23, -16}, {-40, 0}, {40, 0}, {-23, 16}, {23, 16}, {0, 20}};
    int[] slotBuffer = new int[8];
    /**
     * The eight values work outward from 4 (5, 3, 6, 2, 7, 1, 8, 0), so 4 itself never appears.
     */
    int[] defaultSlotOrder = {5, 3, 6, 2, 7, 1, 8, 0};
    int[] slotFlags = {0, 0, 0, 0, 0, 0, 0, 0};
    int recordId;
    String recordStoreName = "FileTest";
    int saveSlot;
    int saveCount;
    int saveResult;
    // offsets into saveData
    static final int SAVE_HEAD = 0;
    static final int SAVE_FLAG = 1;
    static final int SAVE_KIND = 2;
    /**
     * Each field runs up to the next offset, so SAVE_KIND owns four slots, 2..5. Inserting a field
     * means shifting every later offset.
     */
    static final int SAVE_BODY = 6;
    /**
     * The list spans 160 slots, 7..166.
     */
    static final int SAVE_LIST = 7;
    static final int SAVE_TABLE = 167;
    /**
     * The grid spans 72 slots, 187..258.
     */
    static final int SAVE_GRID = 187;
    /**
     * SAVE_MAP and SAVE_TILES span 150 slots each, the size of a 10x15 grid such as board.
     */
    static final int SAVE_MAP = 259;
    static final int SAVE_TILES = 409;
    static final int SAVE_GOLD = 559;
    static final int SAVE_LEVEL = 560;
    static final int SAVE_EXP = 561;
    static final int SAVE_HP = 562;
    static final int SAVE_MP = 563;
    static final int SAVE_STR = 564;
    static final int SAVE_CON = 565;
    static final int SAVE_DEX = 566;
    static final int SAVE_PER = 567;
    static final int SAVE_FAME = 568;
    static final int SAVE_DAY = 569;
    /**
     * Position and weapon take two slots each: 570..571 and 572..573.
     */
    static final int SAVE_POS = 570;
    static final int SAVE_WEAPON = 572;
    static final int SAVE_ARMOR = 574;
    /**
     * The bag spans nine slots, 575..583.
     */
    static final int SAVE_BAG = 575;
    static final int SAVE_QUEST = 584;
    /**
     * Events span ten slots, 585..594; SAVE_NICK then takes three, 596..598.
     */
    static final int SAVE_EVENT = 585;
    static final int SAVE_ENDING = 595;
    static final int SAVE_NICK = 596;
    static final int SAVE_CHECK = 599;
    static final int SAVE_LAST = 600;
    static final int SAVE_SIZE = 601;
    /**
     * The length must equal SAVE_SIZE, which is SAVE_LAST + 1. Adding a slot past SAVE_LAST means
     * growing both, since the literal 601 does not follow the constant.
     */
    int[] saveData = new int[601];
    int saveIndex = 0;
    int loadIndex;
    int helpIndex;
    String[] helpTitles = {"\u6218\u6597\u2014\u79fb\u52a8", "\u6218\u6597\u2014\u653b\u51fb", "\u6218\u6597\u2014\u7269\u54c1",
            "\u6218\u6597\u2014\u5fc5\u6740\u6280", "\u6218\u6597\u2014\u529b\u6c14\u6062\u590d",
            "\u5c5e\u6027\u2014\u5f3a\u58ee", "\u5c5e\u6027\u2014\u4f53\u8d28", "\u5c5e\u6027\u2014\u7075\u5de7",
            "\u5c5e\u6027\u2014\u611f\u77e5", "\u5c5e\u6027\u2014\u58f0\u671b", "\u5730\u56fe\u2014\u5c0f\u5730\u56fe",
            "\u5730\u56fe\u2014\u57ce\u6c60\u540d\u79f0", "\u5730\u533a\u5360\u9886", "\u57ce\u6c60\u653b\u5360",
            "\u5077\u88ad", "\u4efb\u52a1", "\u63a2\u7d22\u2014\u6c11\u95f4\u4f20\u8a00",
            "\u63a2\u7d22\u2014\u672c\u5730\u641c\u7d22", "\u884c\u52a8\u2014\u6350\u8d60",
            "\u884c\u52a8\u2014\u63a0\u593a", ""};
    String pressAnyKeyText = "Press any key";
    int helpPage = 0;
    int[] skillIds = {10, 11, 22, 23, 24, 25, 26, 27};
    int nextScene = -1;
    int sceneTimer;
    int sceneStep;
    int sceneX;
    int sceneY;
    int sceneFrame;
    final int[] dropRates = {50, 30, 20, 10, 5, 0, 0, 0, 0, 0, 0, 0, 50};
    int lootIndex;
    int lootCount;
    int lootValue;
    int[][] boardBackup = new int[10][15];
    int bombX;
    int bombY;
    int bombTimer;
    int bombRange;
    int bombCount;
    int blastIndex;
    int blastTimer;
    int blastFrame;
    final int gridSize;
    int[][] gridCells;
    int gridIndex;
    int[] choice;
    int[] itemWeights;
    int[] choiceResults;
    int resultIndex;
    int[][] statusTable;
    int statusIndex;
    int statusCount;
    int[][] baseTable;
    int[][] layoutTable;
    int layoutIndex;
    int layoutCount;
    int windowX;
    int windowY;
    int windowWidth;
    int windowHeight;
    int unitWidth;
    int unitHeight;
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    int gaugeX;
    int gaugeY;
    int gaugeValue;
    String infoText;
    int infoTimer;
    int infoX;
    int infoY;
    int infoLines;
    int[] statValues;
    int[] statBonus;
    int statIndex;
    int statPoints;
    int bonusX;
    int bonusY;
    int bonusTimer;
    int levelUpTimer;
    int expTimer;
    int expValue;
    int[] knockbackLeft;
    int[] knockbackRight;
    int knockbackIndex;
    int knockbackTimer;
    final int[] tierLimits;
    int[] tierSteps;
    int castleX;
    int castleY;
    int castleFrame;
    int castleTimer;
    int castleOwner;
    int castleLevel;
    int castleState;
    int siegeTimer;
    int siegeIndex;
    int[][] stageRanges;
    int stageIndex;
    final int[][] mapData;
    int[][] cityStates;
    int[] eventCounts;
    int specialIndex;
    final int[][] questTable;
    int questTimer;
    int questTarget;
    final int[] hintOffsets;
    int cursorPos;
    final int particleMax;
    int[] particleX;
    int[] particleY;
    int[] particleLife;
    int[] floatX;
    int[] floatY;
    int[] floatValue;
    int[] floatTimer;
    int floatCount;
    int[] labelOffsetsX;
    int[] labelWidths;
    int[][] floatTexts;
    int floatIndex;
    public static boolean soundOn;
    int[][] growthTable;
    long startTime;
    int elapsedSeconds;
    int elapsedFrames;
    int[] sequence;
    int monthIndex;
    int dayIndex;
    int dayTimer;
    String[] skillNames;
    int[][] skillCombos;
    int[] skillLevels;
    int[] skillCooldowns;
    int comboStep;
    int comboLevel;
    int comboDelay;
    int[] rankValues;
    String[] rankNames;
    int rankIndex;
    int rankCount;
    int fadeTimer;
    int fadeColor;
    int fadeDir;
    int textSpeed;
    int textTimer;
    int textLine;
    boolean loading;
    int loadProgress;
    byte loadStep;

    public GameCanvas(HeroWar game) {
        // gridCells below uses the literal 10, so it must change along with gridSize.
        gridSize = 10;
        gridCells = new int[10][2];
        choice = new int[3];
        // There are 20 weights, totalling 32.
        itemWeights = new int[]{1, 1, 1, 2, 3, 1, 4, 2, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1};
        choiceResults = new int[3];
        statusTable = new int[6][8];
        baseTable = new int[][]{{-180, 15, 5}, {-180, 45, 5}, {-180, 75, 5}, {-135, 15, 3}, {-135, 45, 3}, {-135, 75, 3},
                {0, 22, 8}, {280, 45, 18}, {0, 67, 8}, {190, 15, 0}, {210, 30, 0}, {200, 45, 0}, {220, 60, 0},
                {190, 75, 0}};
        // This has the same 14x3 shape as baseTable; hintOffsets also has 14 entries.
        layoutTable = new int[14][3];
        // Integer division gives 240 / 10 = 24 and 261 / 10 = 26, so ten units cover 260 of the
        // 261 rows.
        unitWidth = screenWidth / 10;
        unitHeight = screenHeight / 10;
        barHeight = 2;
        statValues = new int[6];
        statBonus = new int[6];
        statIndex = 0;
        // knockbackRight is knockbackLeft with the signs flipped; both end at 0.
        knockbackLeft = new int[]{-30, -10, 0};
        knockbackRight = new int[]{30, 10, 0};
        knockbackIndex = 0;
        // tierSteps holds one entry more than tierLimits has limits.
        tierLimits = new int[]{60, 150, 600};
        tierSteps = new int[]{2, 4, 3, 4};
        castleState = 0;
        // There are 13 pairs forming a chain: each range ends where the next begins, covering
        // 270..301. The first three ranges each appear twice.
        stageRanges = new int[][]{{270, 275}, {270, 275}, {275, 279}, {275, 279}, {279, 282}, {279, 282}, {282, 285}, {285, 288},
                {288, 291}, {291, 294}, {294, 297}, {297, 300}, {300, 301}};
        // There are 33 rows of four values. The first value stays within 0..14 and the second
        // within 0..9, the column and row bounds of the 10-high, 15-wide board.
        mapData = new int[][]{{0, 0, 5, 66}, {7, 0, 3, 71}, {11, 0, 4, 68}, {14, 0, 5, 54}, {1, 1, 4, 55}, {13, 1, 5, 52},
                {2, 2, 4, 50}, {4, 2, 2, 0}, {9, 2, 5, 56}, {11, 2, 4, 63}, {6, 3, 2, 61}, {14, 3, 5, 58},
                {3, 4, 3, 60}, {5, 4, 3, 55}, {7, 4, 4, 64}, {9, 4, 5, 50}, {0, 5, 4, 56}, {11, 5, 4, 57},
                {13, 5, 5, 62}, {3, 6, 4, 64}, {5, 6, 4, 56}, {9, 6, 5, 52}, {0, 7, 5, 51}, {7, 7, 5, 71},
                {11, 7, 4, 58}, {14, 7, 5, 59}, {2, 8, 5, 51}, {4, 8, 5, 57}, {9, 8, 4, 57}, {0, 9, 5, 65},
                {6, 9, 5, 70}, {12, 9, 5, 59}, {14, 9, 6, 67}};
        cityStates = new int[4][6];
        eventCounts = new int[9];
        questTable = new int[][]{{48, 49, 1, 4, 800, 3, -3}, {62, 66, 2, 5, 200, 1, -2}, {49, 51, 2, 5, 200, 1, -1},
                {55, 58, 2, 6, 150, 1, -2}, {52, 55, 2, 6, 200, 1, -5}, {59, 60, 1, 2, 0, 2, -6},
                {47, 48, 4, 5, 0, 1, -1}, {51, 61, 2, 6, 0, 1, -2}, {58, 59, 1, 2, 50000, 50, -10}};
        hintOffsets = new int[]{-30, -30, -30, -30, -30, -30, -30, -30, -30, -30, -30, -30, -30, 80};
        // The arrays below are sized with the literal 40, so particleMax and these lengths must
        // change together.
        particleMax = 40;
        particleX = new int[40];
        particleY = new int[40];
        particleLife = new int[40];
        floatX = new int[20];
        floatY = new int[20];
        floatValue = new int[20];
        floatTimer = new int[20];
        // labelOffsetsX and labelWidths are parallel, with three entries each, the same as the
        // inner length of floatTexts.
        labelOffsetsX = new int[]{-35, -35, -40};
        labelWidths = new int[]{43, 30, 40};
        floatTexts = new int[20][3];
        // Every row starts at 0. Row 0 steps 80, then rises by 40 up to 320; row 2 rises by 60
        // throughout.
        growthTable = new int[][]{{0, 80, 120, 160, 200, 240, 280, 320}, {0, 100, 150, 200, 250, 300, 350, 400},
                {0, 60, 120, 180, 240, 300, 360, 420}, {0, 90, 180, 270, 360, 450, 540, 630}};
        this.startTime = System.currentTimeMillis();
        elapsedSeconds = 0;
        elapsedFrames = 0;
        sequence = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        skillNames = new String[]{"\u8170\u65a9", "\u73af\u65a9", "\u5954\u6d41", "\u9b3c\u6ce3", "\u8bdb\u9b54",
                "\u75be\u98ce", "\u523a\u5589", "\u65a9\u9996", "\u96f7\u51fb", "\u5149\u5bd2\u56db\u5dde",
                "\u9f99\u821e\u4e5d\u5929"};
        // Each row lists one skill's keys, padded with 0 to five slots. skillNames, skillCombos
        // and skillLevels run in parallel over 11 skills. Each skillLevels entry equals the number
        // of non-zero keys in its row: {6, 6, 7, 3, 7} has five keys and level 5.
        skillCombos = new int[][]{{3, 0, 0, 0, 0}, {3, 3, 0, 0, 0}, {3, 3, 3, 0, 0}, {7, 0, 0, 0, 0}, {7, 7, 0, 0, 0},
                {3, 3, 7, 0, 0}, {6, 6, 3, 3, 0}, {6, 6, 7, 7, 0}, {3, 3, 6, 3, 0}, {3, 3, 6, 7, 0}, {6, 6, 7, 3, 7}};
        // Must match the key count of the same skillCombos row. The highest level, 5, equals
        // maxSkillLevel.
        skillLevels = new int[]{1, 2, 3, 1, 2, 3, 4, 4, 4, 4, 5};
        skillCooldowns = new int[5];
        comboStep = zero;
        comboLevel = one;
        rankValues = new int[5];
        rankNames = new String[5];
        textSpeed = one;
        loading = false;
        // Full-screen mode is set first so getHeight and getWidth report the full-screen size.
        // screenWidth and screenHeight keep their fixed values either way.
        setFullScreenMode(true);
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        // Face 0 and style 0 are the system face and plain style; size 8 is the small size.
        font = Font.getFont(0, 0, 8);
        // If the file is missing or unreadable, the exception is dropped and icon stays null.
        try {
            icon = Image.createImage("/009.png");
        } catch (IOException ex) {}
        sound = new SoundPlayer();
        this.game = game;
        itemData = new GameItemData();
        currentUnit = new BattleUnit();
        renderer = new BattleRenderer(this);
        player = new PlayerState();
        // Every slot is filled here, so monsters and actors hold no null entries after
        // construction.
        for (int i = 0; i < 5; i++) {
            monsters[i] = new BattleUnit();
        }
        for (int i = 0; i < 4; i++) {
            actors[i] = new Cell();
        }
        // Only the start-up images load here. The map and battle sets come later through
        // loadMapImages and loadBattleImages, and the flags cleared below record that neither is
        // loaded. In every loadImages call the last argument is one less than the array's length,
        // e.g. 3 for the four logoImages slots, so resizing an array means changing its calls too.
        loadImages(logoImages, 0, "logo", 0, 3);
        loadImages(mainStartImages, 0, "mainstart", 0, 9);
        loadImages(titleImages, 0, "strtitlenew", 0, 13);
        loadImages(enterArrowImages, 0, "enterarrow", 0, 0);
        pendingState = 10;
        battleImagesLoaded = false;
        mapImagesLoaded = false;
        resourcesLoaded = false;
        setMode(1);
        setSubState(0);
        begin();
    }

    protected void showNotify() {
        // Sound 0 starts on show only until gameStarted is set.
        if (!gameStarted) {
            sound.load(0);
            sound.play(0);
        }
    }

    protected void hideNotify() {
        sound.stop();
        // state 22 is the pause screen; remember where to return to
        if (state != 22) {
            // Checking first keeps a repeated hide from storing 22 as the state to return to.
            savedState = state;
            setState(22);
            loadImages(textImages, 2, "txt", 2, 2);
        }
        savedMode = gameMode;
        gameMode = 10;
    }

    public void loadBattleImages() {
        // loading is true only while the calls below run. loadStep and loadProgress restart at 0
        // for each batch.
        loading = true;
        loadStep = 0;
        loadProgress = 0;
        loadImages(slashImages, 0, "slash", 0, 53);
        loadImages(heroImages, 0, "hero", 0, 161);
        loadImages(shadowImages, 0, "shadow", 0, 0);
        // Battle needs only item slots 42..48 of the 66; loadMapImages fills all of 0..65.
        loadImages(itemImages, 42, "item", 42, 48);
        loadImages(battleUiImages, 0, "battleui", 0, 10);
        loadImages(gaugeColorImages, 0, "gaugecolor", 0, 8);
        loadImages(hitnumImages, 0, "hitnum", 0, 14);
        loadImages(snumImages, 0, "snum", 0, 29);
        loading = false;
    }

    public void loadMapImages() {
        loading = true;
        loadStep = 0;
        loadProgress = 0;
        loadImages(castleAnimImages, 0, "castleani", 0, 24);
        loadImages(dropItemImages, 0, "dropitem", 0, 7);
        loadImages(effectImages, 0, "effect", 0, 7);
        loadImages(enumImages, 0, "enum", 0, 23);
        loadImages(gnumImages, 0, "gnum", 0, 10);
        loadImages(goldnumImages, 0, "goldnum", 0, 9);
        loadImages(greennumImages, 0, "greennum", 0, 12);
        loadImages(infoBoxImages, 0, "infobox", 0, 4);
        loadImages(itemImages, 0, "item", 0, 65);
        loadImages(itemCursorImages, 0, "itemcursor", 0, 3);
        loadImages(lnumImages, 0, "lnum", 0, 11);
        loadImages(mapHeroImages, 0, "maphero", 0, 7);
        loadImages(mapInfoBoxImages, 0, "mapinfobox", 0, 4);
        loadImages(mapnumImages, 0, "mapnum", 0, 10);
        loadImages(mapTileImages, 0, "maptile", 0, 72);
        loadImages(mnumImages, 0, "mnum", 0, 29);
        loadImages(rnumImages, 0, "rnum", 0, 10);
        loadImages(silhouetteImages, 0, "silhouette", 0, 8);
        loadImages(skillExpImages, 0, "skillexp", 0, 6);
        loadImages(statMenuImages, 0, "statmenu", 0, 7);
        loadImages(statStrImages, 0, "statstr", 0, 17);
        loadImages(strStatImages, 0, "strstat", 0, 11);
        loadImages(statTitleImages, 0, "strtitlestatui", 0, 15);
        loadImages(titleBarImages, 0, "titlebar", 0, 1);
        loadImages(mainCastleImages, 0, "maincastle", 0, 6);
        loadImages(mainExpGImages, 0, "mainexpg", 0, 20);
        loadImages(mainExpYImages, 0, "mainexpy", 0, 20);
        loadImages(mapMenuImages, 0, "mapmenustr", 0, 32);
        loadImages(nicknameImages, 0, "strnickname", 0, 13);
        // This repeats loadBattleImages' list, so the map load also brings in the battle set when
        // it is missing. Keep the two lists alike.
        if (!battleImagesLoaded) {
            loadImages(slashImages, 0, "slash", 0, 53);
            loadImages(heroImages, 0, "hero", 0, 161);
            loadImages(shadowImages, 0, "shadow", 0, 0);
            loadImages(itemImages, 42, "item", 42, 48);
            loadImages(battleUiImages, 0, "battleui", 0, 10);
            loadImages(gaugeColorImages, 0, "gaugecolor", 0, 8);
            loadImages(hitnumImages, 0, "hitnum", 0, 14);
            loadImages(snumImages, 0, "snum", 0, 29);
        }
        loading = false;
        mapImagesLoaded = true;
    }
}
