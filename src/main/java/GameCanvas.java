import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
        int dropKind;
        int depth;
        int x;
        int fallHeight;
        int sparkleTimer;
    }

    /**
     * Per-unit battle values. The four arrays have fixed lengths of 2, 3, 2 and 2.
     */
    public class BattleUnit {
        int x;
        int depth;
        int action;
        int motionFrame;
        int facing;
        int defense;
        int hurtTimer;
        int idleTimer;
        int dyingTimer;
        int waitTimer;
        int fastApproach;
        int destX;
        int destDepth;
        int catchOffset;
        int enemyId;
        int enemyType;
        int hp;
        int maxHp;
        int expReward;
        int[] attackDamage = new int[2];
        int[] attackChance = new int[3];
        int[] knockback = new int[2];
        int[] attackReach = new int[2];
        int noticeRange;
        int speed;
        int fastSpeed;
        int lastDamage;
        int damagePopupTimer;
    }

    /**
     * The constructor replaces player with a new instance, so every field starts at 0 and name at
     * null.
     */
    public class PlayerData {
        int charLevel;
        int exp;
        int hp;
        int maxHp;
        int mp;
        int maxMp;
        int strength;
        int baseDefense;
        int dexterity;
        int baseMagic;
        int fame;
        int gold;
        int attack;
        int guard;
        int agility;
        int rank;
        int coins;
        int kills;
        int hitPush;
        int money;
        int depth;
        int x;
        int mapX;
        int mapY;
        int direction;
        int weapon;
        int[] hitDamage = new int[6];
        int armor;
        int accessory;
        int skillPoints;
        int statPoints;
        int day;
        int moving;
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
        int speed;
        int moveX;
        int moveY;
        int stateId;
        int pose;
        int previousPose;
        int facing;
        int anchorX;
        int anchorY;
        int jumpOffset;
        int stateTimer;
        int stunTimer;
        int regenTick;
        int mpRegen;
        int attackReach;
        int holdGap;
        int moneyCap;
        int currentCost;
        int expToNext;
        int luck;
        int forValue;
        int caseValue;
        int stageScore;
        int stageKills;
        int totalScore;
        int totalKills;
    }
    HeroWar game;
    GameText gameData;
    GameTables tables;
    BattleRenderer screen;
    Thread thread;
    Font font;
    public static boolean soundOff;
    public static boolean debugMode;
    int viewWidth = 240;
    int viewHeight = 261;
    public static int frameCount;
    boolean frameDrawn;
    public Image icon;
    public PlayerData player = new PlayerData();
    public BattleUnit[] monsters = new BattleUnit[5];
    public Cell[] actors = new Cell[4];
    int one = 1;
    int zero = 0;
    Image[] castleNameImages = new Image[33];
    Image[] castleImages = new Image[1];
    Image[] enterArrowImages = new Image[1];
    Image[] buttonImages = new Image[2];
    Image[] strImages = new Image[1];
    Image[] titleBarImages = new Image[2];
    Image[] statTitleImages = new Image[16];
    Image[] soldierImages = new Image[20];
    Image[] nicknameImages = new Image[14];
    Image[] equipBarImages = new Image[3];
    Image[] itemImages = new Image[66];
    Image[] silhouetteImages = new Image[9];
    Image[] arrowImages = new Image[2];
    Image[] snumImages = new Image[30];
    Image[] infoBoxImages = new Image[5];
    Image[] mapInfoBoxImages = new Image[5];
    Image[] castleInfoBoxImages = new Image[4];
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
    Image[] enemyImages = new Image[900];
    Image[] charPictureImages = new Image[19];
    Image[] mainCastleImages = new Image[7];
    Image[] mainExpYImages = new Image[21];
    Image[] statStrImages = new Image[18];
    Image[] upgradeEffectImages = new Image[4];
    Image[] itemCursorImages = new Image[4];
    Image[] castleAnimImages = new Image[25];
    Image[] bgImages = new Image[6];
    Image[] bg3Images = new Image[5];
    Image[] bg4Images = new Image[10];
    Image[] bg2Images = new Image[6];
    Image[] ddrImages = new Image[13];
    Image[] checkImages = new Image[3];
    Image[] spDefault1Images = new Image[11];
    Image[] largeExplosionImages = new Image[3];
    Image[] pillarOfFireImages = new Image[3];
    Image[] flameImages = new Image[4];
    Image[] smallExplosionImages = new Image[3];
    Image[] spDefault3Images = new Image[5];
    Image[] spDefault4Images = new Image[13];
    Image[] iceImages = new Image[6];
    Image[] icePillarImages = new Image[3];
    Image[] dragonImages = new Image[2];
    Image[] heroImages = new Image[162];
    Image[] slashImages = new Image[54];
    Image[] effectImages = new Image[8];
    Image[] bellImages = new Image[3];
    Image[] battleUiImages = new Image[11];
    Image[] gaugeColorImages = new Image[9];
    Image[] faceImages = new Image[20];
    Image[] skillExpImages = new Image[7];
    Image[] dropItemImages = new Image[8];
    Image[] skillNameImages = new Image[26];
    Image[] tutorialBoxImages = new Image[4];
    Image[] strStatImages = new Image[12];
    Image[] cloudImages = new Image[2];
    Image[] mainExpGImages = new Image[21];
    Image[] patternImages = new Image[1];
    Image[] bulletImages = new Image[6];
    Image[] cursorImages = new Image[3];
    Image[] keyImages = new Image[3];
    int year;
    int month;
    int lastKey = zero;
    int clearYear = 2000;
    int visibleRows = 12;
    int cursor;
    int[] cellTexts = new int[8];
    int keyHold;
    int keyRepeat;
    int keyPressed;
    /**
     * Field initializers run in textual order, so these read the fixed 240x261 size and give 120
     * and 130. They do not follow the device size later read into canvasWidth and canvasHeight.
     */
    int centerX = viewWidth / 2;
    int centerY = viewHeight / 2;
    int scrollX;
    int scrollY;
    int gameState;
    int charMenuPage;
    int prevMode;
    int musicOn = 1;
    int menuIndex;
    int menuCount;
    int menuTop;
    int subState;
    int prevSubState;
    int screenState;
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
    // queued key codes, each followed by a 0 entry
    int[] keyQueue = new int[10];
    int queueLength = 0;
    int stageIndex = 0;
    int waveIndex = 0;
    int battleEnemyTotal = 0;
    int enemiesLeft = 0;
    int waveEnemyCount;
    int waveGroupCount;
    int[] spawnQueue = new int[60];
    int[] waveEnemyKinds = new int[3];
    int spawnedCount = 0;
    int[][] enemyPos = new int[10][2];
    int mapX;
    int mapY;
    int mapOffsetX;
    int mapOffsetY;
    int currentEnemy = 0;
    int nextEnemyX = 0;
    int nextEnemyDepth = 0;
    int lastHitEnemy;
    int enemySlotCount = 5;
    int castleIndex;
    int castleCount;
    int lastRound = 0;
    int commandLength = 0;
    int[][] commandInput = new int[2][7];
    int regionIndex;
    int regionCount;
    int questIndex;
    int questStage = 1;
    int questCount;
    int[][] unitPositions = new int[5][2];
    int[][] unitStates = new int[5][3];
    int unitCount;
    int cooldown = -1;
    int lootCursor = -1;
    int hitCount;
    int hitNoteFrames;
    int[] itemIds = new int[10];
    int comboCount;
    int comboTimer;
    int shakeTimer;
    int baseHeight = 150;
    int[] dropCounts = new int[4];
    int powerCount = 4;
    int[][] dropSchedule = new int[2][60];
    int itemGlowFrames;
    int[] slotValues = new int[8];
    int[] gainedItems = new int[10];
    int effectIndex;
    int effectTimer;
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
    public MidiPlayer sound;
    String titleText;
    public int canvasHeight;
    public int canvasWidth;
    public int savedState;
    public int savedMode;
    boolean dialogShown = false;
    boolean mapImagesLoaded = false;
    boolean battleStarted = false;
    int lastStage = -1;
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
    int itemCount = 3;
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
    String fileName = "FileTest";
    int saveSlot;
    int saveCount;
    int saveResult;
    // offsets into flags
    static final int SAVE_HEAD = 0;
    static final int SAVE_FLAG = 1;
    static final int SAVE_SETTINGS = 2;
    /**
     * Each field runs up to the next offset, so SAVE_SETTINGS owns four slots, 2..5. Inserting a
     * field means shifting every later offset.
     */
    static final int SAVE_BAG_COUNT = 6;
    /**
     * The bag's 20 records of 8 span 160 slots, 7..166.
     */
    static final int SAVE_BAG = 7;
    static final int SAVE_MATERIALS = 167;
    /**
     * The nine equipment records of 8 span 72 slots, 187..258.
     */
    static final int SAVE_EQUIPMENT = 187;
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
     * Position and date take two slots each: 570..571 and 572..573.
     */
    static final int SAVE_POS = 570;
    static final int SAVE_DATE = 572;
    static final int SAVE_SKILL_POINTS = 574;
    /**
     * The side quest spans nine slots, 575..583.
     */
    static final int SAVE_SIDE_QUEST = 575;
    static final int SAVE_QUEST = 584;
    /**
     * The marks span ten slots, 585..594; SAVE_NICK then takes three, 596..598.
     */
    static final int SAVE_MARKS = 585;
    static final int SAVE_ENDING = 595;
    static final int SAVE_NICK = 596;
    static final int SAVE_CHECK = 599;
    static final int SAVE_LAST = 600;
    static final int SAVE_SIZE = 601;
    int[] flags = new int[SAVE_SIZE];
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
    final int[] costTable = {50, 30, 20, 10, 5, 0, 0, 0, 0, 0, 0, 0, 50};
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
    int[][] merchantStock;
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
    int randomEventId;
    final int[][] mapData;
    int[][] missionOffers;
    int specialIndex;
    final int[][] missionTable;
    int questTimer;
    int questTarget;
    final int[] hintOffsets;
    int cursorPos;
    final int particleMax;
    int[] effectX;
    int[] effectY;
    int[] particleLife;
    int[] floatX;
    int[] floatY;
    int[] floatValue;
    int[] floatTimer;
    int sortCount;
    int[] labelOffsetsX;
    int[] charFlags;
    int[][] sortedPairs;
    int floatIndex;
    public static boolean hardMode;
    int[][] battleLog;
    long rngState;
    int tutorialIndex;
    int[] tutorialKeys;
    int matchCount;
    int waitTimer;
    int keyMatched;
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
    byte loadRedraws;
    public byte gcCounter;
    int eventId;
    int panelState;
    int textEnded;
    int stateFrames;
    int[] bonusBuffer = new int[4];
    int textId;
    int heldKeyFrames;
    int zoneIndex;
    int transitionState;
    int charMenuMode;
    int speedLevel;
    int savedKey;
    int resumeStep;
    int resumeFlag;
    int cursorIndex;
    int rumourAvailable;
    int commandId;
    int cleared;
    int chapter;
    int practiceStep;
    int dialogOpen;
    int branchIndex;
    int backgroundIndex;
    int actionType;
    int sceneState;
    int returnMenu;
    /**
     * Initialised from zero, which must stay declared above this line; a forward reference in an
     * initializer would not compile.
     */
    int hasClearRecord = zero;
    public int soundId;
    int[][] raidMarks = new int[10][15];
    int roundCount;
    int introStep;
    int stageType;
    int confirmPressed;
    int fadeSceneIndex;
    int clearMonth = 12;
    int cellX;
    int cellY;
    int[] eventData = new int[9];
	int textMode;
	int messageSpeaker;
	int lineLength;
	int lineWidth;
	int lineIndex;
	int pageComplete;
	int[] lineStarts = new int[6];
	int[] lineLengths = new int[6];
	int currentChar;
	int dialogStyle;
	int lastEntry;
	int maxLineWidth = 160;
	int backgroundType;
    int itemSlot;
    int[] exploreOptionsOpen = new int[3];
    int loopIndex;
	int effectFrames;
	int effectDensity;
	int effectLayers;
	int effectSpread;
	int effectSpeed;
    int scrollingX;
    int scrollingY;
    int viewOffsetX;
    int viewOffsetY;
    int areaType;
    int escapeFlag;
    int specialPlan;
    int commandTimer;
    int inputLocked;
    int hitsTaken;
    int targetUnit;
    int slotCount;
    int caseCount;
    int battleType;
    int blastEnemyIndex;
    int totalKills;
    int minDepth;
    int minFieldX;
    int maxFieldX;
    int maxDepth;
    int killCount;
    int levelUpFlag;
    int selectedSlot;
    int battlePlayerIndex;
    int skillType;
    int battleMonsterIndex;
    int damageRateIndex;
    int totalExp;
    int weaponLevelSum;
    int weaponPowerSum;
    int armorGuardSum;
    int attackBonus;
    int dexterityBonus;
    int defenseBonus;
    int magicBonus;
    int arenaExp;
    int bonusPoints;

    int gridLoopIndex;
    int wideEnemyBounds;
    int gainedItemCount;
    int areaLevel;
    int arenaRound;
    int endingType;
	int citySize;
	int phase;
	int menuType;
	int actionLock;
	int eventStage;
	int arrived;
	int optionLocked;
	int cost;
	String tempText;
	int choiceIndex;
	int speakerIndex;
	int longValue;
	int bonusValue;
    int nextDialog;
    int questDetailsRead;
	int pendingEvent;
	int specialEventFlag;
	int castleFlag;
  int[] entryBuffer = new int[8];
  int confirmChoice;
  int needsConfirm;
  int slotIndex;
  int direction = 2;
  int moveDirection = 0;
  int stageProgress;
  int shopLevel;
  int shopCursor;
  int refineState;
  int refineSource;
  int bonusApplied;
  int bonusSelected;
  int cooldown2;
    int stageCount;
    int fadeSpeed;
    int mapMessageStep;
    int keyPending;
	int showHint;
	int tutorialDone;
    int rankEligible;
    int delayTicks;
    int secondRaidNotice;
    int areaLossNotice;
    int fameDelta;
    // Decimal digits of the current map cell code
    int cellDigit10000;
    int cellDigit1000;
    int forceEvent;
    int eventType;
    int starKeyToggle;
    int cellTypeId;
    int firstRaidNotice;
    int bonusBattle;
    int returnFlag;
    int fightFlag;
    /** The month whose regions' turn (aiTurn) has run; -1 before the first. */
    int aiMonth = -1;
    int optionIndex;
    int soundSwitch;
	int bgmType = 0;
	int fadeCounter;
	int eventMode;
	int[][] savedTable;
	int[][] currentTable;
	int fadeInKey;
    public GameCanvas(HeroWar game) {
        gridSize = 10;
        gridCells = new int[gridSize][2];
        choice = new int[3];
        // There are 20 weights, totalling 32.
        itemWeights = new int[]{1, 1, 1, 2, 3, 1, 4, 2, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1};
        choiceResults = new int[3];
        merchantStock = new int[6][8];
        baseTable = new int[][]{{-180, 15, 5}, {-180, 45, 5}, {-180, 75, 5}, {-135, 15, 3}, {-135, 45, 3}, {-135, 75, 3},
                {0, 22, 8}, {280, 45, 18}, {0, 67, 8}, {190, 15, 0}, {210, 30, 0}, {200, 45, 0}, {220, 60, 0},
                {190, 75, 0}};
        // This has the same 14x3 shape as baseTable; hintOffsets also has 14 entries.
        layoutTable = new int[14][3];
        // Integer division gives 240 / 10 = 24 and 261 / 10 = 26, so ten units cover 260 of the
        // 261 rows.
        unitWidth = viewWidth / 10;
        unitHeight = viewHeight / 10;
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
        missionOffers = new int[4][6];
        eventData = new int[9];
        missionTable = new int[][]{{48, 49, 1, 4, 800, 3, -3}, {62, 66, 2, 5, 200, 1, -2}, {49, 51, 2, 5, 200, 1, -1},
                {55, 58, 2, 6, 150, 1, -2}, {52, 55, 2, 6, 200, 1, -5}, {59, 60, 1, 2, 0, 2, -6},
                {47, 48, 4, 5, 0, 1, -1}, {51, 61, 2, 6, 0, 1, -2}, {58, 59, 1, 2, 50000, 50, -10}};
        hintOffsets = new int[]{-30, -30, -30, -30, -30, -30, -30, -30, -30, -30, -30, -30, -30, 80};
        particleMax = 40;
        effectX = new int[particleMax];
        effectY = new int[particleMax];
        particleLife = new int[particleMax];
        floatX = new int[20];
        floatY = new int[20];
        floatValue = new int[20];
        floatTimer = new int[20];
        // labelOffsetsX and charFlags are parallel, with three entries each, the same as the
        // inner length of sortedPairs.
        labelOffsetsX = new int[]{-35, -35, -40};
        charFlags = new int[]{43, 30, 40};
        sortedPairs = new int[20][3];
        // Every row starts at 0. Row 0 steps 80, then rises by 40 up to 320; row 2 rises by 60
        // throughout.
        battleLog = new int[][]{{0, 80, 120, 160, 200, 240, 280, 320}, {0, 100, 150, 200, 250, 300, 350, 400},
                {0, 60, 120, 180, 240, 300, 360, 420}, {0, 90, 180, 270, 360, 450, 540, 630}};
        this.rngState = System.currentTimeMillis();
        practiceStep = 0;
        tutorialIndex = 0;
        tutorialKeys = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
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
        // viewWidth and viewHeight keep their fixed values either way.
        setFullScreenMode(true);
        canvasHeight = getHeight();
        canvasWidth = getWidth();
        // Face 0 and style 0 are the system face and plain style; size 8 is the small size.
        font = Font.getFont(0, 0, 8);
        // If the file is missing or unreadable, the exception is dropped and icon stays null.
        try {
            icon = Image.createImage("/009.png");
        } catch (IOException ex) {}
        sound = new MidiPlayer();
        this.game = game;
        gameData = new GameText();
        tables = new GameTables();
        screen = new BattleRenderer(this);
        player = new PlayerData();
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
        lastStage = 10;
        battleStarted = false;
        mapImagesLoaded = false;
        dialogShown = false;
        setGameState(1);
        setTitleScene(0);
        startThread();
    }

    protected void showNotify() {
        // Sound 0 starts on show only until soundOff is set.
        if (!soundOff) {
            sound.prepareTrack(0);
            sound.startTrack(0);
        }
    }

    protected void hideNotify() {
        sound.stopAll();
        // state 22 is the pause screen; remember where to return to
        if (screenState != 22) {
            // Checking first keeps a repeated hide from storing 22 as the state to return to.
            savedState = screenState;
            setScreenState(22);
            loadImages(textImages, 2, "txt", 2, 2);
        }
        // As above: a repeated hide keeps the state of before the first one.
        if (gameState != 10) {
            savedMode = gameState;
        }
        gameState = 10;
    }

    public void loadBattleImages() {
        // loading is true only while the calls below run. loadRedraws and loadProgress restart at 0
        // for each batch.
        loading = true;
        loadRedraws = 0;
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
        loadRedraws = 0;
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
        if (!battleStarted) {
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

    public void startThread() {
        // thread is never set back to null, so later calls do nothing and only one game loop ever
        // runs.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    void seedFromClock() {
        try {
            fillTimeParts(bonusBuffer);
            // The seed packs minutes and seconds as minute << 8 | second. At hh:34:56 that is 34 *
            // 256 + 56 = 8760. Both parts are 0..59, so there are only 3600 possible seeds, all in
            // 0..15163.
            randomSeed = bonusBuffer[1] << 8 | bonusBuffer[2];
            setRangeSeed(randomSeed);
            random.setSeed(randomSeed);
        } catch (Exception e1) {
            System.out.println("setRandSeed error");
        }
    }

    /**
     * parts must have at least four slots. The fields are taken from the epoch millisecond count
     * with no time zone applied, so parts[0] is the UTC hour.
     */
    public void fillTimeParts(int[] parts) {
        long currentTimeMillis = System.currentTimeMillis();
        parts[0] = (int) (currentTimeMillis / 3600000L) % 24;
        parts[1] = (int) (currentTimeMillis / 60000L) % 60;
        parts[2] = (int) (currentTimeMillis / 1000L) % 60;
        // The cast binds before the modulo, so this is the low 32 bits of the time taken mod 1000.
        // It can range from -999 to 999. Only parts[1] and parts[2] feed the seed.
        parts[3] = (int) currentTimeMillis % 1000;
    }

    public void run() {
        seedFromClock();
        transitionState = zero;
        cleared = zero;
        // An existing save record is read first and each load step restores its part from it.
        // Otherwise every part is reset to new-game values.
        if (hasSaveRecord(fileName) == one) {
            readSaveRecord();
            loadSettings();
            loadGrid();
            loadRaidMarks();
            loadProgress();
            loadChapter();
            loadEventData();
            loadDate();
            loadHardMode();
            restoreRecovery();
            restoreCursorFlag();
            loadClearRecord();
        } else {
            clearSaveData();
            updateSoundRow();
            clearBagRecords();
            clearItemCounts();
            clearEquipRecords();
            resetGrid();
            clearRaidMarks();
            resetPlayer();
            clearQuestState();
            clearSlotMarks();
            year = 190;
            month = 1;
            saveDate();
            // These values match the field defaults clearYear = 2000 and clearMonth = 12.
            saveClearRecord(zero, 2000, 12);
            saveHardMode();
            chapter = 0;
            savedKey = zero;
            saveCursorFlag();
        }
        lastKey = zero;
        resumeFlag = one;
        resumeStep = zero;
        decodeMapCell();
        resetSelectionFlags();
        resetPanelFlags();
        rumourAvailable = one;
        zoneIndex = zero;
        cursorIndex = one;
        decodeMapCell();
        // The record is written after both branches, so a new game leaves a save record behind for
        // the next launch.
        writeSaveRecord();
        // This is -1 so the first increment in updateByState yields 0.
        stateFrames = -1;
        while (true) {
            frameDrawn = false;
            // In this mode one action is popped per frame, and the same value goes to both the key
            // handler and the event handler, in that order.
            if (screenState == 2) {
                int action = dequeueKey();
                processBattleKey(action);
                handleBattleInput(action);
            }
            // heldKeyFrames grows by one per frame only while a key is held in sceneState 6, and stops
            // at 21.
            if (sceneState == 6 && heldKeyFrames < 21 && keyCode != 0) {
                heldKeyFrames++;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // State 8 ends the loop: the MIDlet is told it is destroyed and the thread returns for
            // good.
            if (gameState == 8) {
                clearAllImages();
                game.notifyDestroyed();
                return;
            }
            repaint();
            int delay = 160 - 10 * speedLevel;
            // lastStage counts down once per frame to 0, then parks at -1. It starts at -1, so it
            // stays idle until something sets it positive.
            if (lastStage > 0) {
                lastStage--;
            } else if (lastStage == 0) {
                lastStage = -1;
            }
            // wait for the frame time to pass and for paint() to finish
            while (System.currentTimeMillis() - currentTimeMillis < delay || !frameDrawn) {
                Thread.yield();
            }
        }
    }

    /**
     * y is used only by the text labels. The icon positions come from viewWidth, viewHeight
     * and the icon size.
     */
    void drawMenuButtons(int y) {
        screen.bufferGraphics.setColor(255, 255, 255);
        switch (gameState) {
            case 1:
                switch (sceneState) {
                    case 2:
                        drawCornerIcons(screen.bufferGraphics, 1);
                        break;
                    case 3:
                        drawCornerIcons(screen.bufferGraphics, 2);
                        break;
                    case 4:
                        drawCornerIcons(screen.bufferGraphics, 2);
                        break;
                    case 6:
                        drawCornerIcons(screen.bufferGraphics, 5);
                        break;
                    case 7:
                        drawCornerIcons(screen.bufferGraphics, 1);
                        switch (actionType) {
                            case 4:
                            case 7:
                                drawCornerIcons(screen.bufferGraphics, 1);
                                break;
                        }
                        break;
                    case 8:
                        if (animFrame == 20 && textEnded == one) {
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        }
                        drawCornerIcons(screen.bufferGraphics, 2);
                        break;
                    case 9:
                        if (textEnded == one) {
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        }
                        drawCornerIcons(screen.bufferGraphics, 1);
                        break;
                    case 10:
                        if (eventId == 428 && textEnded == one) {
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        }
                        drawCornerIcons(screen.bufferGraphics, 1);
                        break;
                    case 14:
                        drawCornerIcons(screen.bufferGraphics, 6);
                        break;
                }
                break;
            case 2:
                switch (screenState) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        drawText(screen.bufferGraphics, 200, y, "暂停");
                        break;
                    default:
                        switch (screenState) {
                            case 15:
                            case 16:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                drawCornerIcons(screen.bufferGraphics, 1);
                                break;
                            case 22:
                                drawCornerIcons(screen.bufferGraphics, 4);
                                break;
                            case 25:
                                if (eventId >= 325 && eventId <= 338 && textEnded == one) {
                                    drawText(screen.bufferGraphics, 5, y, "挑战");
                                    drawCornerIcons(screen.bufferGraphics, 3);
                                    break;
                                }
                                drawCornerIcons(screen.bufferGraphics, 1);
                                break;
                        }
                }
                break;
            case 3:
                if (panelState == 11) {
                    switch (commandId) {
                        case 0:
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        case 7:
                            if (textEnded == one) {
                                drawCornerIcons(screen.bufferGraphics, 2);
                                break;
                            }
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 8:
                        case 14:
                        case 16:
                            if (eventId == 220 && textEnded == one) {
                                drawCornerIcons(screen.bufferGraphics, 4);
                                break;
                            }
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        case 9:
                        case 15:
                            if (eventId == 225 && textEnded == one) {
                                drawCornerIcons(screen.bufferGraphics, 4);
                                break;
                            }
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        case 10:
                            if ((eventId == 228 || eventId == 231 || eventId == 237 || eventId == 239 || eventId == 241) && textEnded == one) {
                                drawCornerIcons(screen.bufferGraphics, 4);
                                break;
                            }
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        case 11:
                        case 12:
                        case 13:
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        case 17:
                        case 18:
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 19:
                        case 20:
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 23:
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                        case 24:
                        case 25:
                        case 27:
                        case 28:
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 26:
                            if (textEnded == one && (textId == 192 || textId == 389)) {
                                drawCornerIcons(screen.bufferGraphics, 2);
                                break;
                            }
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 29:
                            if (textEnded == one && (eventId == 250 || eventId == 140 || eventId == 418 || eventId == 421 || eventId == 422 || eventId == 423 || eventId == 424 || eventId == 426)) {
                                drawCornerIcons(screen.bufferGraphics, 2);
                                break;
                            }
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 30:
                            if (eventId == 319 && textEnded == one) {
                                drawCornerIcons(screen.bufferGraphics, 2);
                                break;
                            }
                            drawCornerIcons(screen.bufferGraphics, 1);
                            break;
                        case 31:
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                    }
                } else if (panelState == 7) {
                    switch (charMenuMode) {
                        case 0:
                        case 1:
                            drawCornerIcons(screen.bufferGraphics, 2);
                            break;
                    }
                } else if (panelState == 0) {
                    drawText(screen.bufferGraphics, 5, y, "菜单");
                } else if (panelState == 1) {
                    drawCornerIcons(screen.bufferGraphics, 2);
                } else if (panelState == 2) {
                    drawCornerIcons(screen.bufferGraphics, 2);
                } else if (panelState == 3) {
                    drawCornerIcons(screen.bufferGraphics, 2);
                } else if (panelState == 4) {
                    if ((eventId == 247 || eventId == 249 || eventId == 322 || eventId == 378 || eventId == 384 || eventId == 419 || eventId == 420 || eventId == 424 || eventId == 425 || eventId == 426) && textEnded == one) {
                        drawCornerIcons(screen.bufferGraphics, 2);
                        // This break leaves the gameState switch, which skips the fallback icon
                        // below it.
                        break;
                    }
                    drawCornerIcons(screen.bufferGraphics, 1);
                } else if (panelState == 6) {
                    drawCornerIcons(screen.bufferGraphics, 1);
                } else if (panelState == 8) {
                    drawCornerIcons(screen.bufferGraphics, 2);
                } else if (panelState == 13) {
                    drawCornerIcons(screen.bufferGraphics, 1);
                } else if (panelState == 14) {
                    drawCornerIcons(screen.bufferGraphics, 1);
                } else if (panelState == 15) {
                    // nothing to draw in this panel
                } else if (panelState == 16) {
                    drawCornerIcons(screen.bufferGraphics, 1);
                } else if (panelState == 17) {
                    drawCornerIcons(screen.bufferGraphics, 1);
                } else if (panelState == 18) {
                    if (!(eventId == 319 && textEnded == one)) {
                        drawCornerIcons(screen.bufferGraphics, 1);
                    }
                } else if (panelState == 19) {
                    if (branchIndex == 3 && dialogOpen == one) {
                        drawCornerIcons(screen.bufferGraphics, 2);
                    } else {
                        drawCornerIcons(screen.bufferGraphics, 1);
                    }
                }
                break;
            case 7:
                switch (practiceStep) {
                    case 0:
                        drawCornerIcons(screen.bufferGraphics, 3);
                        break;
                    case 1:
                        drawCornerIcons(screen.bufferGraphics, 1);
                        break;
                    case 2:
                        drawCornerIcons(screen.bufferGraphics, 3);
                        break;
                    case 3:
                        if (eventId == 356 || eventId == 417) {
                            if (textEnded == one) {
                                drawCornerIcons(screen.bufferGraphics, 2);
                                break;
                            }
                        }
                        drawCornerIcons(screen.bufferGraphics, 3);
                        break;
                }
                break;
        }
    }

    public void drawText(Graphics graphics, int x, int y, String text) {
        // In MIDP an anchor of 0 is treated as TOP | LEFT.
        graphics.drawString(text, x, y, 0);
    }

    /**
     * corner picks which 13-pixel band of icon shows through a fixed 25x13 clip window. Case 1 is
     * the left edge at band 0. Case 3 is the right edge at band 2. Cases 4 and 6 are the right
     * edge at band 1, and case 2 draws both the left band 0 and the right band 1. Shifting the
     * image up by 13 or 26 pixels is what selects the band. Any other value draws nothing.
     */
    public void drawCornerIcons(Graphics graphics, int corner) {
        switch (corner) {
            case 1:
                // The window top is icon height / 3 above the bottom. With a 39-pixel-tall icon
                // that is viewHeight - 13, so the 13-pixel window reaches the bottom edge
                // exactly.
                graphics.setClip(1, viewHeight - icon.getHeight() / 3, 25, 13);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(icon, 1, viewHeight - icon.getHeight() / 3, 20);
                break;
            case 2:
                graphics.setClip(1, viewHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, 1, viewHeight - icon.getHeight() / 3, 20);
                graphics.setClip(viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3 - 13, 20);
                break;
            case 3:
                graphics.setClip(viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3 - 26, 20);
                break;
            case 4:
                graphics.setClip(viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3 - 13, 20);
                break;
            case 5:
                graphics.setFont(font);
                // Case 5 draws red text without a clip, and leaves the font and colour set for
                // whatever draws next.
                graphics.setColor(255, 0, 0);
                graphics.drawString("跳过", viewWidth - font.stringWidth("跳过") - 1, viewHeight - icon.getHeight() / 3 - 13, 20);
                break;
            case 6:
                graphics.setClip(viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, viewWidth - icon.getWidth() - 1, viewHeight - icon.getHeight() / 3 - 13, 20);
                break;
        }
        // The clip is reset to the full screen after every case, so later drawing is not confined
        // to the icon window.
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    public void paint(Graphics graphics) {
        // gcCounter is a byte but never exceeds 50. System.gc therefore runs on every 51st paint.
        if (gcCounter < 50) {
            gcCounter++;
        } else {
            System.gc();
            gcCounter = 0;
        }
        graphics.setColor(0);
        // The clip uses the fixed 240x320 area: viewWidth wide and 320 high, not the 261 of
        // viewHeight.
        graphics.setClip(0, 0, viewWidth, 320);
        // With loading set, the per-state update is skipped and only the stored images are
        // redrawn.
        if (!loading) {
            updateByState();
        }
        // This runs after updateByState so the labels reflect the state just updated. It draws on
        // screen.bufferGraphics, not on the Graphics passed to paint.
        drawMenuButtons(290);
        System.out.println("iGameState==" + gameState);
        // This covers state 2, sceneState 7 outside state 3, and state 7. These screens get the
        // background, the cursor image and, unless loading is set, a 45-pixel header with the
        // hero gauge.
        if (gameState == 2 && gameState != 9 || sceneState == 7 && gameState != 3 || gameState == 7) {
            switch (backgroundIndex) {
                case 0:
                    graphics.drawImage(BattleRenderer.headerImage, 0, 0, 0);
                    break;
                case 1:
                    graphics.drawImage(BattleRenderer.headerImage, 0, 0, 0);
                    break;
                case 2:
                    graphics.drawImage(BattleRenderer.headerImage, 0, 0, 0);
                    break;
                case 3:
                    graphics.drawImage(BattleRenderer.headerImage, 0, 0, 0);
                    break;
                default:
                    graphics.drawImage(BattleRenderer.headerImage, 0, 0, 0);
                    break;
            }
            graphics.drawImage(BattleRenderer.cursorImage, 24, 8, 0);
            if (loading) {
                // baseOffset is kept equal to the y at which patternImages is drawn in each branch: 0
                // here, 45 below.
                screen.baseOffset = 0;
                graphics.drawImage(screen.bgImage, 0, 0, 0);
            } else {
                screen.baseOffset = 45;
                graphics.drawImage(screen.bgImage, 0, 45, 0);
                screen.drawHeroGauge(graphics);
            }
        } else {
            screen.baseOffset = 0;
            graphics.drawImage(screen.bgImage, 0, 0, 0);
        }
        graphics.setFont(font);
        // This must stay the last step of paint. It releases the wait in run, and setting it
        // earlier would let the next frame start before this one is drawn.
        frameDrawn = true;
    }

    void updateByState() {
        // stateFrames starts at -1 in run, so the first paint sees 0. It wraps back to 0 after
        // 30000 and so never goes negative once painting has begun.
        if (++stateFrames > 30000) {
            stateFrames = 0;
        }
        switch (gameState) {
            case 1:
                drawScene();
                break;
            case 2:
                paintScreen();
                break;
            case 3:
                drawMenuByState();
                break;
            case 4:
                screen.drawCharStr();
                break;
            case 5:
                screen.drawMenuScreen();
                break;
            case 7:
                screen.drawSkillPractice();
                break;
            case 9:
                // Every handled scene sets nextScene to -1, and -1 matches no case. Each scene
                // change therefore applies its effect, transition and target state once only, even
                // though this runs every frame.
                switch (nextScene) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        releaseSceneImages(8);
                        loadSceneImages(3);
                        setGameState(2);
                        nextScene = -1;
                        break;
                    case 5:
                        releaseSceneImages(2);
                        loadSceneImages(3);
                        setGameState(2);
                        nextScene = -1;
                        break;
                    case 6:
                        releaseSceneImages(5);
                        loadSceneImages(3);
                        setGameState(2);
                        nextScene = -1;
                        break;
                    case 7:
                    case 8:
                        releaseSceneImages(5);
                        loadSceneImages(3);
                        setGameState(2);
                        nextScene = -1;
                        break;
                    case 9:
                        releaseSceneImages(12);
                        loadSceneImages(3);
                        setGameState(2);
                        nextScene = -1;
                        break;
                    case 10:
                        releaseSceneImages(8);
                        loadSceneImages(5);
                        setGameState(3);
                        nextScene = -1;
                        break;
                    case 12:
                        releaseSceneImages(11);
                        loadSceneImages(5);
                        setGameState(3);
                        nextScene = -1;
                        break;
                    case 13:
                    case 14:
                    case 22:
                        releaseSceneImages(3);
                        loadSceneImages(5);
                        setGameState(3);
                        nextScene = -1;
                        break;
                    case 15:
                    case 16:
                        releaseSceneImages(0);
                        loadSceneImages(8);
                        setGameState(3);
                        nextScene = -1;
                        break;
                    case 17:
                        releaseSceneImages(5);
                        loadSceneImages(8);
                        setGameState(3);
                        nextScene = -1;
                        break;
                    case 18:
                    case 23:
                        releaseSceneImages(3);
                        loadSceneImages(8);
                        setGameState(3);
                        nextScene = -1;
                        break;
                    case 19:
                        releaseSceneImages(0);
                        if (!dialogShown) {
                            // dialogShown is never cleared here, so initCursor runs only on the
                            // first time scene 19 is entered.
                            loadBattleImages();
                            dialogShown = true;
                        }
                        loadSceneImages(12);
                        setGameState(7);
                        nextScene = -1;
                        break;
                    case 20:
                        releaseSceneImages(8);
                        loadSceneImages(12);
                        setGameState(7);
                        nextScene = -1;
                        break;
                    case 21:
                        releaseSceneImages(3);
                        loadSceneImages(12);
                        setGameState(7);
                        nextScene = -1;
                        break;
                    case 24:
                        releaseSceneImages(12);
                        // Scenes 24 and 25 reload the title images before switching to state 1,
                        // which shows them.
                        loadImages(buttonImages, 0, "title", 0, 1);
                        loadSceneImages(0);
                        setGameState(1);
                        nextScene = -1;
                        break;
                    case 25:
                        releaseSceneImages(11);
                        loadImages(titleImages, 0, "strtitlenew", 0, 13);
                        loadImages(mainStartImages, 0, "mainstart", 0, 9);
                        loadImages(buttonImages, 0, "title", 0, 1);
                        loadSceneImages(0);
                        setGameState(1);
                        nextScene = -1;
                        break;
                }
                break;
            case 10:
                // In state 10 playback is stopped on every frame, not just on entry.
                sound.stopAll();
                screen.drawHiddenPause();
                break;
        }
    }

    public void keyPressed(int key) {
        // keyPressed and keyReleased are called on the platform's event thread, not the game
        // thread. dispatchKeyPress therefore runs at once, outside the frame loop.
        keyHold = 1;
        this.keyCode = key;
        dispatchKeyPress();
    }

    public void keyReleased(int n) {
        keyHold = 0;
        // keyCode returns to 0 on release. The run loop's heldKeyFrames counter depends on this to
        // stop counting.
        keyCode = 0;
    }

    /**
     * The last argument is an inclusive last index. castleNameImages has 33 slots and is passed 0..32,
     * and enemyImages has 900 and is passed 0..899. Changing an array size means changing its
     * call here too.
     */
    public void clearAllImages() {
        clearImages(castleNameImages, 0, 32);
        clearImages(castleImages, 0, 0);
        clearImages(enterArrowImages, 0, 0);
        clearImages(buttonImages, 0, 1);
        clearImages(strImages, 0, 0);
        clearImages(titleBarImages, 0, 1);
        clearImages(statTitleImages, 0, 15);
        clearImages(soldierImages, 0, 19);
        clearImages(nicknameImages, 0, 13);
        clearImages(equipBarImages, 0, 2);
        clearImages(itemImages, 0, 65);
        clearImages(silhouetteImages, 0, 8);
        clearImages(silhouetteImages, 0, 1);
        clearImages(snumImages, 0, 29);
        clearImages(infoBoxImages, 0, 4);
        clearImages(mapInfoBoxImages, 0, 4);
        clearImages(castleInfoBoxImages, 0, 3);
        clearImages(hitnumImages, 0, 14);
        clearImages(enumImages, 0, 23);
        clearImages(lnumImages, 0, 11);
        clearImages(mnumImages, 0, 29);
        clearImages(gnumImages, 0, 10);
        clearImages(mapnumImages, 0, 10);
        clearImages(goldnumImages, 0, 9);
        clearImages(rnumImages, 0, 10);
        clearImages(greennumImages, 0, 12);
        clearImages(logoImages, 0, 3);
        clearImages(mainStartImages, 0, 9);
        clearImages(titleImages, 0, 11);
        clearImages(mapMenuImages, 0, 32);
        clearImages(statMenuImages, 0, 7);
        clearImages(textImages, 0, 11);
        clearImages(mapHeroImages, 0, 7);
        clearImages(mapTileImages, 0, 72);
        clearImages(tileOverlayImages, 0, 72);
        clearImages(shadowImages, 0, 0);
        clearImages(enemyImages, 0, 899);
        clearImages(charPictureImages, 0, 18);
        clearImages(mainCastleImages, 0, 6);
        clearImages(mainExpYImages, 0, 20);
        clearImages(statStrImages, 0, 17);
        clearImages(upgradeEffectImages, 0, 3);
        clearImages(itemCursorImages, 0, 3);
        clearImages(castleAnimImages, 0, 24);
        clearImages(bgImages, 0, 5);
        clearImages(bg3Images, 0, 4);
        clearImages(bg4Images, 0, 9);
        clearImages(bg2Images, 0, 5);
        clearImages(ddrImages, 0, 12);
        clearImages(checkImages, 0, 2);
        clearImages(spDefault1Images, 0, 10);
        clearImages(largeExplosionImages, 0, 2);
        clearImages(pillarOfFireImages, 0, 2);
        clearImages(flameImages, 0, 3);
        clearImages(smallExplosionImages, 0, 2);
        clearImages(infoBoxImages, 0, 4);
        clearImages(nicknameImages, 0, 12);
        clearImages(bgImages, 0, 5);
        clearImages(icePillarImages, 0, 2);
        clearImages(goldnumImages, 0, 1);
        clearImages(heroImages, 0, 161);
        clearImages(slashImages, 0, 53);
        clearImages(effectImages, 0, 7);
        clearImages(bellImages, 0, 2);
        clearImages(battleUiImages, 0, 10);
        clearImages(gaugeColorImages, 0, 8);
        clearImages(faceImages, 0, 19);
        clearImages(skillExpImages, 0, 6);
        clearImages(dropItemImages, 0, 7);
        clearImages(skillNameImages, 0, 25);
        clearImages(snumImages, 0, 3);
        clearImages(strStatImages, 0, 11);
        clearImages(mapMenuImages, 0, 1);
        clearImages(mainExpGImages, 0, 20);
        clearImages(patternImages, 0, 0);
        clearImages(silhouetteImages, 0, 5);
        clearImages(mainExpGImages, 0, 2);
    }

	/**
	 * Reads entries 0 through toEntry in order and keeps only those from fromEntry on, storing
	 * entry index in slot firstSlot + index - fromEntry. For example, ("txt", firstSlot
	 * 4, fromEntry 4, toEntry 7) reads entries 0..7 and fills slots 4..7, while
	 * (enemyImages, 135, "enemy3", 0, 9) fills slots 135..144. Any exception stops the loop,
	 * and the slots not yet reached keep their old contents.
	 */
	public void loadImages(Image[] images, int firstSlot,
			String packName, int fromEntry, int toEntry)
	{

		try
		{

			InputStream is;

			is = getClass().getResourceAsStream(
					"/res/" + packName + ".mpng");

			int fileLength;

			// each entry is a 16-bit little-endian length followed by PNG data
			for (int index = 0; index <= toEntry; index++)
			{

				// Low byte first, so the bytes 0x34, 0x12 give a length of 0x1234 (4660).
				fileLength = is.read() | (is.read() << 8);
				byte[] imgdata = new byte[fileLength];

				is.read(imgdata, 0, fileLength);

				// Entries before fromEntry are still read so the stream moves past them.
				if (index > fromEntry - 1)
				{
					images[firstSlot + index - fromEntry] = Image
							.createImage(imgdata, 0, fileLength);
					if (loading)
						drawLoadingProgress();

				}

				imgdata = null;


			}
			is.close();

			is = null;

		}
		catch (Exception e)
		{
			System.out.println("Image " + packName + ".mpng Laoding Error!");
			e.printStackTrace();

		}

	}

	/**
	 * The range is inclusive at both ends. Setting a slot to null lets the garbage collector
	 * reclaim the image once nothing else refers to it.
	 */
	public void clearImages(Image[] images, int firstSlot, int lastSlot)
	{

		for (int im = firstSlot; im <= lastSlot; im++)
		{
			images[im] = null;

		}

	}

	/**
	 * The name argument is not used. The "Hero_sb" store is created if it does not exist. The
	 * method returns 1 only when the store holds records, and returns -1 when it is empty or on
	 * any error.
	 */
	int hasSaveRecord(String name)
	{

		int result = -1;
		try
		{
			if (RecordStore.openRecordStore("Hero_sb", true).getNumRecords() > 0)
			{
				result = 1;
			}
			else
			{
				result = -1;
			}
		}
		catch (Exception e)
		{
			System.out.println("fileTest error");
		}
		return result;
	}

    public void drawScene() {
        // Scenes 5 and 10 to 13 have no case here and draw nothing.
        switch (sceneState) {
            case 0:
                screen.drawIntro();
                break;
            case 1:
                screen.drawTitle();
                break;
            case 2:
                screen.drawMainMenu();
                break;
            case 3:
                screen.drawNewGameMenu();
                break;
            case 4:
                screen.drawOption();
                break;
            case 6:
                screen.drawProlog();
                break;
            case 7:
                screen.drawIntroAnimation();
                break;
            case 8:
                screen.drawMenuHelp();
                break;
            case 9:
                screen.drawOverwritePrompt();
                break;
            case 14:
                screen.drawCredits();
                break;
            default:
                break;
        }
    }

    void handleTitleKeys() {
        switch (sceneState) {
            case 1:
                // Any key in scene 1 loads the menu images and moves to scene 2.
                loadIntroImages();
                break;

            case 2:
                handleMainMenuKeys();
                break;

            case 3:
                handleStartMenuKeys();
                break;

            case 4:
                handleSoundMenuKeys();
                break;

            case 6:
                if (keyCode != -5 && keyCode == KEY_NUM5) {
                }
                // # or -7 leaves the prologue.
                if (keyCode == KEY_POUND || keyCode == -7) {
                    setGameState(2);
                    fadeSceneIndex = 15;
                    heldKeyFrames = 0;
                    setScreenState(13);
                    System.out.println("State test *************************** = 4");
                    releaseSceneImages(0);
                    clearImages(mainStartImages, 0, 9);
                    clearImages(titleImages, 0, 11);
                    // Battle slots are reset only when mapImagesLoaded is false.
                    if (!mapImagesLoaded) {
                        loadMapImages();
                    }
                    loadSceneImages(1);
                    rollStrongEffect();
                    // Every other way into a battle sets up its enemies right after the effect
                    // roll; the opening battle does the same.
                    startBattle();
                }
                break;

            case 7:
                handleSound();
                break;

            case 8:
                handleHelpKeys();
                break;

            case 9:
                handleLoadConfirmKeys();
                break;

            case 10:
                if ((keyCode == KEY_NUM1 || keyCode == -6) && textEnded == one) {
                    if (advanceText() == one) {
                    }
                } else if ((keyCode == KEY_NUM2 || keyCode == -7) && textEnded == one) {
                    if (advanceText() == one) {
                        setTitleScene(2);
                        menuIndex = 3;
                    }
                }

                if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -5) {
                    if (advanceText() == one) {
                    }
                }
                break;

            case 14:
                handleAboutKeys();
                break;
            default:
                break;
        }
    }

    void setTitleScene(int state) {
        // Every scene change resets the cursor to 0 and stateFrames to -1. A caller that wants
        // another cursor position, as with menuIndex = 3 after setTitleScene(2), must assign it
        // afterwards.
        this.sceneState = state;
        menuIndex = 0;
        stateFrames = -1;
    }

    void loadIntroImages() {
        setTitleScene(2);
        clearImages(strImages, 0, 0);
        clearImages(logoImages, 0, 3);
        loadImages(soldierImages, 0, "menuui", 0, 19);
        loadImages(equipBarImages, 0, "equipbar", 0, 2);
        loadImages(charPictureImages, 1, "charpicture", 1, 1);
        loadSceneImages(0);
    }

    void handleMainMenuKeys() {
        switch (keyCode) {
            case -7:
                setTitleScene(4);
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                // While dialogOpen is one, confirm only advances text and the menu selection is
                // ignored.
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                    }
                } else if (menuIndex == 0) {
                    setTitleScene(3);
                } else if (menuIndex == 1) {
                    setTitleScene(4);
                } else if (menuIndex == 2) {
                    animFrame = 0;
                    setTitleScene(8);
                } else if (menuIndex == 3) {
                    setTitleScene(14);
                    stateFrames = -1;
                } else if (menuIndex == 4) {
                    quitGame();
                }
                break;

            case -2:
            case KEY_NUM8:
                if (dialogOpen == zero) {
                    // The increment happens before the modulo, so the result is (old + 1) % 5 and
                    // 4 wraps to 0.
                    menuIndex = ++menuIndex % 5;
                }
                break;

            case -1:
            case KEY_NUM2:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                        if (eventId == 433) {
                            dialogOpen = zero;
                            stateFrames = -1;
                        }
                    }
                } else {
                    // Adding 4 instead of subtracting 1 keeps the result non-negative, so 0 steps
                    // back to 4.
                    menuIndex = (menuIndex + 4) % 5;
                }
                break;

            case KEY_STAR:
                // It starts text 433 only when savedKey is one and no text is in progress.
                if (dialogOpen == zero && savedKey == one) {
                    dialogOpen = one;
                    setEvent(1, 1, 433, 5, zero);
                }
                break;

            case KEY_NUM1:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                        if (eventId == 433) {
                            // From text 433, key 1 switches to text 431. Up instead
                            // ends it by clearing dialogOpen.
                            setEvent(1, 1, 431, 5, zero);
                            stateFrames = -1;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    void handleAboutKeys() {
        switch (keyCode) {
            case -7:
                setTitleScene(2);
                menuIndex = 3;
                break;
            default:
                break;
        }
    }

    void handleSoundMenuKeys() {
        switch (keyCode) {
            case -7:
                // Runs before either exit path.
                updateSoundRow();
                // returnMenu 19 is set when this screen is opened from the event menu. In that
                // case it returns to menu state 19 and reloads the images that state draws.
                if (returnMenu == 19) {
                    setGameState(3);
                    setMenuState(returnMenu);
                    clearImages(titleImages, 0, 11);
                    clearImages(patternImages, 0, 0);
                } else {
                    setTitleScene(2);
                    menuIndex = 1;
                }
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                if (menuIndex == 0) {
                    // 切换声音开关
                    if (soundOff) {
                        soundOff = false;
                        musicOn = 1;
                        sound.prepareTrack(soundId);
                        sound.startTrack(soundId);
                    } else {
                        soundOff = true;
                        musicOn = 0;
                        sound.stopAll();
                    }
                } else if (menuIndex == 1) {
                    speedLevel++;
                    // speedLevel cycles from 0 to 9. barX follows it, from 160 at level 0 down to
                    // 70 at level 9.
                    if (speedLevel > 9) {
                        speedLevel = 0;
                    }
                    barX = 160 - 10 * speedLevel;
                }
                break;
            case -2:
            case KEY_NUM8:
                menuIndex = ++menuIndex % 2;
                break;

            case -1:
            case KEY_NUM2:
                // With only two rows, stepping back gives the same result as stepping forward.
                menuIndex = (menuIndex + 1) % 2;
                break;
            default:
                break;
        }
    }

    /**
     * Pages through help text with animFrame kept between 0 and 20. stateFrames is reset to -1
     * only when the page actually changes.
     */
    void handleHelpKeys() {
        switch (keyCode) {
            case -7:
                if (returnMenu == 19) {
                    setGameState(3);
                    setMenuState(returnMenu);
                    clearImages(mainStartImages, 0, 9);
                } else {
                    setTitleScene(2);
                    menuIndex = 2;
                }
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                confirmPressed = one;
                if (advanceText() == one) {
                    // Confirm moves forward a page and wraps from page 20 back to 0.
                    if (animFrame < 20) {
                        animFrame++;
                        if (animFrame > 20) {
                            animFrame = 20;
                        } else {
                            stateFrames = -1;
                        }
                    } else if (animFrame == 20) {
                        animFrame = 0;
                        stateFrames = -1;
                    }
                }
                break;

            case -4:
            case KEY_NUM6:
                if (animFrame < 20) {
                    animFrame++;
                    if (animFrame > 20) {
                        animFrame = 20;
                    } else {
                        stateFrames = -1;
                    }
                }
                break;

            case -3:
            case KEY_NUM4:
                // Stepping back happens only below page 20 and stops at 0.
                if (animFrame < 20) {
                    animFrame--;
                    if (animFrame < 0) {
                        animFrame = 0;
                    } else {
                        stateFrames = -1;
                    }
                }
                break;

            case KEY_NUM1:
                if (animFrame == 20) {
                    animFrame = 0;
                    stateFrames = -1;
                }
                break;

            case KEY_NUM2:
                // Key 2 leaves only from the last page, 20.
                if (animFrame == 20) {
                    if (returnMenu == 19) {
                        setGameState(3);
                        setMenuState(returnMenu);
                    } else {
                        setTitleScene(2);
                        menuIndex = 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    void handleLoadConfirmKeys() {
        switch (keyCode) {
            case -7:
            case KEY_NUM2:
                // Each branch acts only once advanceText returns one.
                if (advanceText() == one) {
                    setTitleScene(3);
                }
                break;

            case -6:
            case KEY_NUM1:
                if (advanceText() == one) {
                    startNewGameSave();
                    setGameState(1);
                    setTitleScene(6);
                }
                break;

            case -5:
            case KEY_NUM5:
                if (advanceText() == one) {
                }
                break;
            default:
                break;
        }
    }

    void startNewGameSave() {
        // 检查存档文件是否存在
        if (hasSaveRecord(fileName) == 1) {
            // flags[SAVE_NICK] 为 1 时使用存档中保存的设置
            if (flags[SAVE_NICK] == 1) {
                // These values are read before loadSaveFile runs, so they come from flags as they
                // stand when this method starts.
                hasClearRecord = one;
                clearYear = flags[SAVE_NICK + 1];
                clearMonth = flags[SAVE_NICK + 2];
            }

            // 读取存档并重置各项游戏状态
            if (readSaveRecord() == 1) {
                // Everything below runs only when the save loads. If either check fails, no field
                // in this method changes.
                transitionState = zero;
                cleared = zero;
                clearSaveData();
                updateSoundRow();
                clearBagRecords();
                clearItemCounts();
                clearEquipRecords();

                resetGrid();
                clearRaidMarks();
                resetPlayer();
                clearQuestState();
                saveEventData();
                clearSlotMarks();
                year = 190;
                month = 1;

                saveDate();

                // Without a clear record, the defaults 2000 and 12 are used, which match the
                // initial clearYear and clearMonth.
                if (hasClearRecord == one) {
                    saveClearRecord(one, clearYear, clearMonth);
                } else {
                    saveClearRecord(zero, 2000, 12);
                }

                saveHardMode();

                chapter = 0;

                saveCursorFlag();

                writeSaveRecord();

                resumeFlag = one;
                resumeStep = zero;
                decodeMapCell();

                resetSelectionFlags();
                resetPanelFlags();

                rumourAvailable = one;
                zoneIndex = zero;
                cursorIndex = one;

                decodeMapCell();
            }
        }
    }

    void handleStartMenuKeys() {
        switch (keyCode) {
            case -7:
                // A first cancel closes pending text. Only a cancel with no text pending returns
                // to the main menu.
                if (dialogOpen == one) {
                    dialogOpen = zero;
                    stateFrames = -1;
                } else {
                    setTitleScene(2);
                    menuIndex = 0;
                }
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                        dialogOpen = zero;
                        stateFrames = -1;
                    }
                } else if (menuIndex == 0) {
                    cleared = zero;

                    // flags[SAVE_FLAG] equal to 1 allows continuing. Otherwise text 390 is shown and
                    // dialogOpen is set, so the next confirm only advances it.
                    if (flags[SAVE_FLAG] == 1) {
                        clearImages(mainStartImages, 0, 9);
                        clearImages(titleImages, 0, 11);

                        if (!mapImagesLoaded) {
                            loadMapImages();
                        }

                        roundCount = zero;
                        setGameState(3);

                        // Chapter 16 has its own route. It goes to nextScene 15, or to slot 19
                        // with text mode 11 when checkStageClear returns one.
                        if (chapter == 16) {
                            if (checkMainQuestClear() == one) {
                                setGameState(2);
                                setScreenState(19);
                                System.out.println("State test *************************** = 5");
                                releaseSceneImages(0);
                                loadSceneImages(11);
                            } else {
                                randomizeEnemyPositions();
                                nextScene = 15;
                                setGameState(9);
                            }
                        } else {
                            setMenuState(0);
                            System.out.println("State test *************************** = 6");
                            nextScene = 16;
                            setGameState(9);
                            randomizeEnemyPositions();
                        }
                    } else {
                        dialogOpen = one;
                        setEvent(1, 1, 390, 5, zero);
                    }
                } else if (menuIndex == 1) {
                    // Entries 1 and 2 lead to the same scenes and differ only in the static
                    // hardMode value they leave behind.
                    hardMode = false;
                    if (flags[SAVE_FLAG] == 1) {
                        setTitleScene(9);
                    } else {
                        // Without a played save a new game starts fresh, as after the prompt.
                        startNewGameSave();
                        setTitleScene(6);
                    }
                } else if (menuIndex == 2) {
                    hardMode = true;
                    if (flags[SAVE_FLAG] == 1) {
                        setTitleScene(9);
                    } else {
                        // Without a played save a new game starts fresh, as after the prompt.
                        startNewGameSave();
                        setTitleScene(6);
                    }
                } else if (menuIndex == 3) {
                    setGameState(7);
                    setPracticeStep(1);
                    System.out.println("State test *************************** = 7");
                    nextScene = 19;
                    setGameState(9);
                    setEvent(1, 1, 355, 5, zero);
                    stageType = 3;
                    introStep = zero;
                    battleStarted = true;
                }
                break;

            case -2:
            case KEY_NUM8:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                        dialogOpen = zero;
                        stateFrames = -1;
                    }
                } else {
                    // Four entries, so 3 wraps to 0.
                    menuIndex = ++menuIndex % 4;
                }
                break;

            case -1:
            case KEY_NUM2:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                        dialogOpen = zero;
                        stateFrames = -1;
                    }
                } else {
                    // (menuIndex + 3) % 4 steps back without going negative, so 0 becomes 3.
                    menuIndex = (menuIndex + 3) % 4;
                }
                break;
            default:
                break;
        }
    }

    void setMenuState(int panelState) {
        // The seed is renewed on every menu change, before the new state is stored.
        seedFromClock();
        this.panelState = panelState;
        stateFrames = -1;
    }

    void clearRaidMarks() {

        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 15; col++) {
                raidMarks[row][col] = 0;
            }
        }

        // Called after the clear, so it runs on an all-zero grid.
        saveRaidMarks();
    }

	void setScreenState( int screenState )
	{
		seedFromClock();
		this.screenState = screenState;
		stateFrames = -1;
	}

    /**
     * Status 0 in eventData[0] means no sub quest. The first nine entries are zeroed and then
     * persisted, so eventData needs at least nine entries.
     */
    void clearQuestState() {
        for (int index = 0; index < 9; index++) {
            eventData[index] = 0;
        }
        saveEventData();
    }

	void quitGame()
	{
		setGameState(8);
	}

	/**
	 * Each scene id releases what loadSceneImages loads for the same id. For scenes 3 and 12,
	 * backgroundType must still hold the value it had at load time, or a different background set
	 * is released.
	 */
	void releaseSceneImages(int sceneId)
	{


		switch (sceneId)
		{

			case 0:

				clearImages(buttonImages, 0, 1);
				clearImages(patternImages, 0, 0);

				break;

			case 1:


				clearImages(bgImages, 0, 5);
				clearImages(enemyImages, 0, 899);

				break;

			case 2:

				clearImages(bg2Images, 0, 5);
				// charPictureImages[1] is kept here and in most other scenes. Only scene 15 clears the
				// whole range 0..18.
				clearImages(charPictureImages, 0, 0);
				clearImages(charPictureImages, 2, 18);

				break;

			case 3:

				if (backgroundType == 0)
				{

					clearImages(bgImages, 0, 5);

				}
				else if (backgroundType == 1)
				{

					clearImages(bg3Images, 0, 4);

				}
				else if (backgroundType == 2)
				{

					clearImages(bg4Images, 0, 9);

				}
				else if (backgroundType == 3)
				{

					clearImages(bg2Images, 0, 5);

				}

				clearImages(enemyImages, 0, 899);
				clearImages(cursorImages, 0, 0);
				clearImages(charPictureImages, 0, 0);
				clearImages(charPictureImages, 2, 18);
				clearImages(spDefault1Images, 0, 10);
				clearImages(checkImages, 0, 2);
				clearImages(spDefault3Images, 0, 4);
				clearImages(spDefault4Images, 0, 12);
				clearImages(bulletImages, 0, 5);
				clearImages(dragonImages, 0, 1);
				clearImages(flameImages, 0, 3);
				clearImages(iceImages, 0, 5);
				clearImages(icePillarImages, 0, 2);
				clearImages(pillarOfFireImages, 0, 2);
				clearImages(largeExplosionImages, 0, 2);
				clearImages(smallExplosionImages, 0, 2);
				clearImages(faceImages, 0, 19);
				clearImages(bellImages, 0, 2);
				clearImages(textImages, 0, 11);
				clearImages(ddrImages, 0, 12);

				break;

			case 4:

				clearImages(charPictureImages, 0, 0);
				clearImages(charPictureImages, 2, 18);

				clearImages(patternImages, 0, 0);

				break;

			case 5:

				clearImages(castleImages, 0, 0);
				clearImages(arrowImages, 1, 1);
				clearImages(castleNameImages, 0, 32);
				clearImages(charPictureImages, 0, 0);
				clearImages(charPictureImages, 2, 18);
				clearImages(patternImages, 0, 0);
				clearImages(skillNameImages, 0, 25);

				break;

			case 7:

				clearImages(upgradeEffectImages, 0, 3);
				clearImages(castleInfoBoxImages, 0, 1);
				clearImages(arrowImages, 0, 0);

				break;

			case 8:

				clearImages(cursorImages, 0, 2);
				clearImages(tileOverlayImages, 0, 72);
				clearImages(charPictureImages, 0, 0);
				clearImages(charPictureImages, 2, 18);
				clearImages(cloudImages, 0, 1);
				clearImages(textImages, 8, 9);
				clearImages(patternImages, 0, 0);
				clearImages(skillNameImages, 0, 25);
				clearImages(keyImages, 0, 2);

				break;

			case 10:

				clearImages(arrowImages, 0, 0);

				break;

			case 11:

				clearImages(patternImages, 0, 0);
				clearImages(charPictureImages, 0, 0);
				clearImages(charPictureImages, 2, 18);

				break;

			case 12:

				if (backgroundType == 0)
				{

					clearImages(bgImages, 0, 5);

				}
				else if (backgroundType == 1)
				{

					clearImages(bg3Images, 0, 4);

				}
				else if (backgroundType == 2)
				{

					clearImages(bg4Images, 0, 9);

				}
				else if (backgroundType == 3)
				{

					clearImages(bg2Images, 0, 5);

				}

				clearImages(tutorialBoxImages, 0, 3);
				clearImages(textImages, 1, 1);
				clearImages(textImages, 11, 11);
				clearImages(skillNameImages, 0, 25);

				break;

			case 14:

				clearImages(enemyImages, 0, 899);

				break;

			case 15:

				clearImages(spDefault1Images, 0, 10);
				clearImages(checkImages, 0, 2);
				clearImages(spDefault3Images, 0, 4);
				clearImages(spDefault4Images, 0, 12);
				clearImages(bulletImages, 0, 5);
				clearImages(dragonImages, 0, 1);
				clearImages(flameImages, 0, 3);
				clearImages(iceImages, 0, 5);
				clearImages(icePillarImages, 0, 2);
				clearImages(pillarOfFireImages, 0, 2);
				clearImages(largeExplosionImages, 0, 2);
				clearImages(smallExplosionImages, 0, 2);
				clearImages(charPictureImages, 0, 18);

				break;

			default:
				break;

		}

	}

	void loadSceneImages(int sceneId)
	{


		switch (sceneId)
		{

			case 0:

				loadImages(patternImages, 0, "pattern", 0, 0);

				break;

			case 1:

				loadImages(bgImages, 0, "bg", 0, 5);
				loadImages(enemyImages, 135, "enemy3", 0, 9);
				loadImages(enemyImages, 225, "enemy5", 0, 9);
				loadImages(enemyImages, 360, "enemy8", 0, 9);
				loadImages(enemyImages, 810, "enemy18", 0, 19);

				break;

			case 2:

				loadImages(bg2Images, 0, "bg2", 0, 5);
				loadImages(enemyImages, 0, "enemy0", 0, 9);

				break;

			case 3:

				if (backgroundType == 0)
				{

					loadImages(bgImages, 0, "bg", 0, 5);

				}
				else if (backgroundType == 1)
				{

					loadImages(bg3Images, 0, "bg3", 0, 4);

				}
				else if (backgroundType == 2)
				{

					loadImages(bg4Images, 0, "bg4", 0, 9);

				}
				else if (backgroundType == 3)
				{

					loadImages(bg2Images, 0, "bg2", 0, 5);

				}

				loadImages(textImages, 4, "txt", 4, 7);
				loadImages(textImages, 10, "txt", 10, 10);

				break;

			case 4:

				loadImages(patternImages, 0, "pattern", 0, 0);

				break;

			case 5:

				loadImages(castleImages, 0, "castle", 0, 0);
				loadImages(arrowImages, 1, "arrow", 1, 1);
				// The same mapped index is the slot, the first kept entry and the last entry read,
				// so only that one castle name is loaded, into its own slot. For index 7, entries
				// 0..7 are read and only entry 7 is kept, in castleNameImages[7].
				loadImages(castleNameImages, findMappingIndex(cellX, cellY), "castlename", findMappingIndex(cellX, cellY), findMappingIndex(cellX, cellY));
				loadImages(patternImages, 0, "pattern", 0, 0);
				loadImages(skillNameImages, 0, "skillname", 0, 25);

				break;

			case 7:

				loadImages(upgradeEffectImages, 0, "upgradeeffect", 0, 3);
				loadImages(castleInfoBoxImages, 0, "castleinfobox", 0, 1);
				loadImages(arrowImages, 0, "arrow", 0, 0);

				break;

			case 8:

				loadImages(cursorImages, 0, "cursor", 0, 2);
				// This needs mapTileImages 0..72 to be loaded already, because the shadows are built
				// from them.
				buildShadowImages(0, 72);
				loadImages(cloudImages, 0, "cloud", 0, 1);
				loadImages(textImages, 8, "txt", 8, 9);
				loadImages(patternImages, 0, "pattern", 0, 0);
				loadImages(skillNameImages, 0, "skillname", 0, 25);
				loadImages(keyImages, 0, "key", 0, 2);

				break;

			case 10:

				loadImages(arrowImages, 0, "arrow", 0, 0);

				break;

			case 11:

				loadImages(patternImages, 0, "pattern", 0, 0);

				break;

			case 12:

				if (backgroundType == 0)
				{

					loadImages(bgImages, 0, "bg", 0, 5);

				}
				else if (backgroundType == 1)
				{

					loadImages(bg3Images, 0, "bg3", 0, 4);

				}
				else if (backgroundType == 2)
				{

					loadImages(bg4Images, 0, "bg4", 0, 9);

				}
				else if (backgroundType == 3)
				{

					loadImages(bg2Images, 0, "bg2", 0, 5);

				}

				loadImages(tutorialBoxImages, 0, "tutorialbox", 0, 3);
				loadImages(textImages, 1, "txt", 1, 1);
				loadImages(textImages, 11, "txt", 11, 11);
				loadImages(skillNameImages, 0, "skillname", 0, 25);

				break;

			case 13:

				loadImages(buttonImages, 0, "title", 0, 1);
				loadImages(strImages, 0, "str", 0, 0);

				break;

			case 15:

				loadImages(flameImages, 0, "flame", 0, 3);
				loadImages(pillarOfFireImages, 0, "pillaroffire", 0, 2);
				loadImages(largeExplosionImages, 0, "largeexplosion", 0, 2);
				loadImages(smallExplosionImages, 0, "smallexplosion", 0, 2);

				break;

			case 16:

				loadImages(spDefault3Images, 0, "spdefault3", 0, 4);
				loadImages(spDefault4Images, 0, "spdefault4", 0, 12);
				loadImages(bulletImages, 0, "flash1", 0, 5);

				break;

			case 17:

				loadImages(dragonImages, 0, "dragon", 0, 1);
				loadImages(flameImages, 0, "flame", 0, 3);
				loadImages(pillarOfFireImages, 0, "pillaroffire", 0, 2);

				loadImages(largeExplosionImages, 0, "largeexplosion", 0, 0);

				break;

			case 18:

				loadImages(spDefault3Images, 0, "spdefault3", 0, 4);
				loadImages(spDefault4Images, 0, "spdefault4", 0, 12);
				loadImages(iceImages, 0, "ice", 0, 5);
				loadImages(icePillarImages, 0, "icepillar", 0, 2);

				break;

			case 19:

				loadImages(spDefault1Images, 0, "spdefault1", 0, 10);
				loadImages(checkImages, 0, "spdefault2", 0, 2);

				break;

			default:
				break;

		}

	}

	void setPracticeStep(int subState)
	{
		this.practiceStep = subState;
		// Case 2 of handlePracticeKeys waits until stateFrames is above 5, counted from this reset.
		stateFrames = -1;
	}

	/**
	 * The screen is redrawn only on every 20th loaded image, and loadRedraws counts those redraws.
	 * With battleStarted set and dialogShown clear, 5 redraws (100 images) put the bar's end at 32
	 * + 5 * 25 / 2 = 94.
	 */
	void drawLoadingProgress()
	{

		loadProgress++;

		if (loadProgress % 20 == 0)
		{
			loadRedraws++;
			screen.clearBlack();

			screen.setColor(16777215);
			screen.fillBar(30, 200, 210, 207);

			screen.setFontStyle(2, 16777215, 0, 1);
			screen.drawString(viewWidth >> 1, viewHeight - 80, "加载中....");

			screen.setColor(0);

			screen.fillBar(31, 201, 208, 206);

			screen.setColor(292598);
			if (battleStarted && !dialogShown)	screen.fillBar(32, 202, 32 + loadRedraws * 25 / 2, 205);
			if (!mapImagesLoaded && dialogShown) 		screen.fillBar(32, 202, 32 + loadRedraws * 29 / 4, 205);
			if (!mapImagesLoaded && !battleStarted)		screen.fillBar(32, 202, 32 + loadRedraws * 18 / 4, 205);


			// serviceRepaints blocks until the pending paint has run, so the bar appears while
			// loading still holds this thread.
			repaint();

			serviceRepaints();

		}
	}

	/**
	 * actionFlag becomes lastEntry, and one means advanceText reports completion after this
	 * message. entry picks the character pictures, id the message, extra the dialog style and
	 * dnArg the text mode. Unlike loadDialogueEntry, this leaves stateFrames unchanged.
	 */
	void setEvent(int actionFlag, int entry, int id, int extra, int dnArg) {
		for (int i = 0; i < 6; i++) { lineStarts[i] = 0; lineLengths[i] = 0; }
		lineIndex = 0;
		lineLength = 0;
		lineWidth = 0;
		pageComplete = zero;
		textEnded = zero;
		textMode = dnArg;
		lastEntry = actionFlag;
		messageSpeaker = entry;
		eventId = id;
		dialogStyle = extra;
		if(charPictureImages[tables.pictureStart[messageSpeaker]] == null){
			charPictureImages = null;
			charPictureImages = new Image[19];
			System.gc();
			loadImages(charPictureImages, tables.pictureStart[messageSpeaker], "charpicture", tables.pictureStart[messageSpeaker], tables.pictureStart[messageSpeaker]+tables.pictureCount[messageSpeaker]-1);
		}
	}

	/**
	 * Lays out the next page of the current message ('/' breaks a line, ']' ends the text).
	 * Returns one once the last page of a final entry has been shown.
	 */
	int advanceText() {
		// Returns zero while stateFrames is below one. setCommandId, setEventMode and
		// loadDialogueEntry all reset it to -1, so text only moves on once stateFrames is one or
		// more again.
		if (stateFrames < one) {
			return zero;
		}
		// TECH NOTE: 對話框目前秀到哪一頁
		if (pageComplete != one) {
			lineLength = zero;
			lineWidth = zero;
			lineIndex = zero;
			while (true) {
				currentChar = screen.charCodeAt(gameData.messages[eventId], lineStarts[lineIndex] + lineLength);
				if (currentChar == 93) /* ]   */ {
					textEnded = one;
					lineLengths[lineIndex] = lineLength;
					pageComplete=one;
					break;
				} else if (currentChar == 47) /* /   */ {
					// lineIndex can reach itemCount, so both line arrays need itemCount + 1 slots;
					// the reset loops clear slots 0 to 5.
					if (lineIndex >= itemCount) {
						lineLengths[lineIndex]=lineLength;
						pageComplete=one;
						break;
					} else{
						lineLengths[lineIndex] = lineLength;
						lineIndex++;
						// Steps past the '/' itself and then past one following space, so the next
						// line starts on text.
						lineLength++;
						if (screen.charCodeAt(gameData.messages[eventId], lineStarts[lineIndex-1] + lineLength) == 32) /* space */ {
							lineLength++;
						}
						lineStarts[lineIndex] = lineStarts[lineIndex-1] + lineLength;
						lineLength=zero;
						lineWidth=zero;
					}
				} else {
					lineLength++;
					// Every glyph counts as 16 pixels wide. The line breaks on the character that
					// pushes lineWidth past maxLineWidth and keeps that character; with
					// maxLineWidth 160 a line holds 11 characters (176 > 160).
					lineWidth=lineWidth+16;
				}

				if ((lineWidth > maxLineWidth)) {
					if (lineIndex < itemCount) {
						lineLengths[lineIndex] = lineLength;
						lineIndex++;
						if (screen.charCodeAt(gameData.messages[eventId], lineStarts[lineIndex - 1] + lineLength) == 32) /* space */ {
							lineLength++;
						}
						// do not print
						if (screen.charCodeAt(gameData.messages[eventId], lineStarts[lineIndex - 1] + lineLength) == 47) /* / */ {
							lineLength++;
						}
						lineStarts[lineIndex] = lineStarts[lineIndex-1] + lineLength;
						lineLength=zero;
						lineWidth=zero;
					} else /* reach END */ {
						if (screen.charCodeAt(gameData.messages[eventId], lineStarts[lineIndex] + lineLength) == 93) /* ] */ {
							textEnded = one;
						}
						lineLengths[lineIndex] = lineLength;
						pageComplete=one;
						break;
					}
				}
			}
		} else if (pageComplete == one) {
			if (textEnded == one) {
				if (lastEntry == one) {
					return one;
				}

				// A ']' on an entry whose flag is not one moves to the next event table row and
				// lays it out from its first line.
				textId++;
				loadDialogueEntry();
				return zero;
			} else {
				// A page that stopped short of ']' resumes where its last line ended, skipping one
				// '/' or space there.
				lineStarts[zero] = lineStarts[lineIndex] + lineLengths[lineIndex];
				if (screen.charCodeAt(gameData.messages[eventId], lineStarts[zero]) == 47) /* / */ {
					lineStarts[zero] = lineStarts[lineIndex] + lineLengths[lineIndex] + 1;
				}
				if (screen.charCodeAt(gameData.messages[eventId], lineStarts[zero]) == 32) /* space */ {
					lineStarts[zero]=lineStarts[lineIndex]+lineLengths[lineIndex]+1;
				}
				lineLength=zero;
				lineWidth=zero;
				lineIndex=zero;
				pageComplete=zero;
			}
		}
		return zero;
	}

	/**
	 * Sets up a message with no character picture: messageSpeaker is -1, and lastEntry, dialogStyle
	 * and charPictureImages keep their previous values.
	 */
	void prepareEvent(int id) {
		for (int i = 0; i < 6; i++) { lineStarts[i] = 0; lineLengths[i] = 0; }
		lineIndex = 0;
		lineLength = 0;
		lineWidth = 0;
		pageComplete = zero;
		textEnded = zero;
		textMode = one;
		eventId = id;
		messageSpeaker = -1;
	}

	// Loads the dialogue entry at textId from the event table.
	void loadDialogueEntry() {
		for (int i = 0; i < 6; i++) { lineStarts[i] = 0; lineLengths[i] = 0; }
		lineIndex = 0;
		lineLength = 0;
		lineWidth = 0;
		pageComplete = zero;
		textEnded = zero;
		textMode = one;

		// Columns of an event row: 0 is the final-entry flag that makes advanceText return one, 1
		// the chart entry, 2 the message id, 3 the dialog style.
		lastEntry = gameData.eventRules[textId][0];
		messageSpeaker = gameData.eventRules[textId][1];
		eventId = gameData.eventRules[textId][2];
		dialogStyle = gameData.eventRules[textId][3];
		// Only one character's pictures are kept. If the first slot for this chart entry is empty,
		// the whole array is replaced and slots pictureStart to pictureStart + pictureCount - 1 are
		// loaded; pictureStart 4 with pictureCount 3 loads slots 4 to 6. The range must stay below 19.
		if(charPictureImages[tables.pictureStart[messageSpeaker]] == null){
			charPictureImages = null;
			charPictureImages = new Image[19];
			System.gc();
			loadImages(charPictureImages, tables.pictureStart[messageSpeaker], "charpicture", tables.pictureStart[messageSpeaker], tables.pictureStart[messageSpeaker]+tables.pictureCount[messageSpeaker]-1);
		}
		stateFrames = -1;
	}

	/**
	 * Builds a darkened copy of each 24x24 map tile in mapTileImages[firstSlot..lastSlot] and
	 * stores it in the same slot of tileOverlayImages. A null or smaller source image throws, and
	 * the remaining indices are then skipped.
	 */
	public void buildShadowImages(int firstSlot, int lastSlot)
	{

		try
		{
			int cellWidth = 24;
			int cellHeight = 24;
			int[] fi = new int[cellWidth * cellHeight];

			for (int im = firstSlot; im <= lastSlot; im++)
			{
				mapTileImages[im].getRGB(fi, 0, cellWidth, 0, 0,
						cellWidth, cellHeight);


				// darken each pixel to 70% and make it opaque
				int r, g, b, pixelValue;
				for (int i = 0; i < cellWidth * cellHeight; i++)
				{
					r = (fi[i] & 0xff0000) >> 16;
					g = (fi[i] & 0x00ff00) >> 8;
					b = (fi[i] & 0x0000ff);

					// Multiplying before dividing keeps the integer precision: a channel of 200
					// becomes 1400 / 10 = 140.
					r *= 7;
					g *= 7;
					b *= 7;
					r = r / 10;
					g = g / 10;
					b = b / 10;

					// The alpha is forced to 0xff, so the shadow is fully opaque even though the
					// image is created with alpha processing on.
					pixelValue = (r << 16) | (g << 8) | b | 0xff000000;

					fi[i] = pixelValue;

				}

				tileOverlayImages[im] = Image.createRGBImage(fi, cellWidth,
						cellHeight, true);

			}

		}
		catch (Exception e)
		{
			System.out.println("BlendImage error");

		}

	}

	// Returns the last entry of mapData matching (x, y), or -1.
	int findMappingIndex(int x, int y) {
		int found = -1;
		int idx = 0;
		// The scan always covers 33 rows, so mapData needs at least that many. It does not stop at
		// a hit, so a later duplicate of (x, y) wins over an earlier one.
		for (idx = 0; idx < 33; idx++) {
			if (x == mapData[idx][0] && y == mapData[idx][1]) {
				found = idx;
			}
		}

		return found;
	}

    void resetSelectionFlags() {
        for (int k = 0; k < 3; k++) {
            exploreOptionsOpen[k] = one;
        }
    }

    void resetPanelFlags() {
        for (int k = 0; k < 3; k++) {
            choice[k] = one;
        }
    }

    /**
     * Sets the top-level game state (1 title, 2 battle, 3 map and city, 7 skill practice, 8 quit,
     * 9 scene change, 10 pause) and restarts the frame count of the new state.
     */
    void setGameState(int state) {
        gameState = state;
        stateFrames = -1;
    }

    /**
     * Hands a key to the handler of the current game state. A key in the pause (state 10) brings
     * back the state that hideNotify left.
     */
    void dispatchKeyPress() {
        switch (gameState) {
            case 1:
                handleTitleKeys();
                break;
            case 2:
                handleBattleScreenKey();
                break;
            case 7:
                handlePracticeKeys();
                break;
            case 3:
                dispatchMenuKeys();
                break;
            case 10:
                gameState = savedMode;
                showNotify();
                break;
        }
    }

    // ===== the save record: one record of the SAVE_SIZE ints of flags in store "Hero_sb" =====

    /** Reads the record into flags. Returns 1 when it was read, else -1. */
    int readSaveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("Hero_sb", true);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < SAVE_SIZE; i++) {
                flags[i] = in.readInt();
            }
            store.closeRecordStore();
            return 1;
        } catch (Exception e) {
            System.out.println("readSaveRecord error");
            return -1;
        }
    }

    void writeSaveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < SAVE_SIZE; i++) {
                out.writeInt(flags[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Hero_sb", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("writeSaveRecord error");
        }
    }

    /** A new game starts from an all-zero save array. */
    void clearSaveData() {
        for (int i = 0; i < SAVE_SIZE; i++) {
            flags[i] = 0;
        }
    }

    /** The settings take SAVE_SETTINGS's first two slots, sound off and the speed, and are kept. */
    void updateSoundRow() {
        flags[SAVE_SETTINGS] = soundOff ? 1 : 0;
        flags[SAVE_SETTINGS + 1] = speedLevel;
        writeSaveRecord();
    }

    void loadSettings() {
        soundOff = flags[SAVE_SETTINGS] == 1;
        musicOn = soundOff ? 0 : 1;
        speedLevel = flags[SAVE_SETTINGS + 1];
    }

    /**
     * A new game keeps the mode just chosen (hardMode set: hard) in SAVE_SETTINGS's third slot; the
     * overwrite prompt comes after the choice, so the reset must not undo it.
     */
    void saveHardMode() {
        flags[SAVE_SETTINGS + 2] = hardMode ? 1 : 0;
    }

    void loadHardMode() {
        hardMode = flags[SAVE_SETTINGS + 2] == 1;
    }

    /** The battle's recovery item choice, in SAVE_SETTINGS's last slot. */
    void restoreRecovery() {
        itemSlot = flags[SAVE_SETTINGS + 3];
    }

    /** The 20 bag records (8 ints each, -1 when empty) and their count. */
    void clearBagRecords() {
        flags[SAVE_BAG_COUNT] = 0;
        for (int i = SAVE_BAG; i < SAVE_MATERIALS; i++) {
            flags[i] = -1;
        }
    }

    /** The counts of items 46 to 65: consumables, materials and orbs. */
    void clearItemCounts() {
        for (int i = SAVE_MATERIALS; i < SAVE_EQUIPMENT; i++) {
            flags[i] = 0;
        }
    }

    /** The nine equipment records, 8 ints each, -1 when the slot is empty. */
    void clearEquipRecords() {
        for (int i = SAVE_EQUIPMENT; i < SAVE_MAP; i++) {
            flags[i] = -1;
        }
    }

    /** The occupation of every region, and the hero's place on the map. */
    void saveMapTiles() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                flags[SAVE_MAP + i * 15 + j] = board[i][j];
            }
        }
        flags[SAVE_POS] = player.mapX;
        flags[SAVE_POS + 1] = player.mapY;
    }

    void saveRaidMarks() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                flags[SAVE_TILES + i * 15 + j] = raidMarks[i][j];
            }
        }
    }

    void loadRaidMarks() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                raidMarks[i][j] = flags[SAVE_TILES + i * 15 + j];
            }
        }
    }

    /** The hero's lasting values, SAVE_GOLD to SAVE_DAY. */
    void saveProgress() {
        flags[SAVE_GOLD] = player.money;
        flags[SAVE_LEVEL] = player.charLevel;
        flags[SAVE_EXP] = player.exp;
        flags[SAVE_HP] = player.hp;
        flags[SAVE_MP] = player.mp;
        flags[SAVE_STR] = player.strength;
        flags[SAVE_CON] = player.baseDefense;
        flags[SAVE_DEX] = player.dexterity;
        flags[SAVE_PER] = player.baseMagic;
        flags[SAVE_FAME] = player.fame;
        flags[SAVE_DAY] = player.day;
        flags[SAVE_SKILL_POINTS] = player.skillPoints;
    }

    void loadProgress() {
        player.money = flags[SAVE_GOLD];
        player.charLevel = flags[SAVE_LEVEL];
        player.exp = flags[SAVE_EXP];
        player.hp = flags[SAVE_HP];
        player.mp = flags[SAVE_MP];
        player.strength = flags[SAVE_STR];
        player.baseDefense = flags[SAVE_CON];
        player.dexterity = flags[SAVE_DEX];
        player.baseMagic = flags[SAVE_PER];
        player.fame = flags[SAVE_FAME];
        player.day = flags[SAVE_DAY];
        player.skillPoints = flags[SAVE_SKILL_POINTS];
        // The rest follows from these and the equipment, or is the same for every hero (the
        // reach resetPlayer gives).
        recalcStats();
        player.expToNext = getExpToNext();
        player.attackReach = 50;
    }

    /** The year and month take the two slots at SAVE_DATE. */
    void saveDate() {
        flags[SAVE_DATE] = year;
        flags[SAVE_DATE + 1] = month;
    }

    void loadDate() {
        year = flags[SAVE_DATE];
        month = flags[SAVE_DATE + 1];
    }

    /** The main quest in progress. */
    void saveChapter() {
        flags[SAVE_QUEST] = chapter;
    }

    void loadChapter() {
        chapter = flags[SAVE_QUEST];
    }

    /** The side quest record, eventData[0..8], in the nine slots at SAVE_SIDE_QUEST. */
    void saveEventData() {
        for (int i = 0; i < 9; i++) {
            flags[SAVE_SIDE_QUEST + i] = eventData[i];
        }
    }

    void loadEventData() {
        for (int i = 0; i < 9; i++) {
            eventData[i] = flags[SAVE_SIDE_QUEST + i];
        }
    }

    /** The ten one-time help marks. */
    void clearSlotMarks() {
        for (int i = SAVE_MARKS; i < SAVE_ENDING; i++) {
            flags[i] = 0;
        }
    }

    /** The year and month of the last clear kept with the save, and whether there is one. */
    void saveClearRecord(int used, int recordYear, int recordMonth) {
        flags[SAVE_NICK] = used;
        flags[SAVE_NICK + 1] = recordYear;
        flags[SAVE_NICK + 2] = recordMonth;
    }

    void loadClearRecord() {
        if (flags[SAVE_NICK] == 1) {
            clearYear = flags[SAVE_NICK + 1];
            clearMonth = flags[SAVE_NICK + 2];
        }
    }

    void saveCursorFlag() {
        flags[SAVE_CHECK] = savedKey;
    }

    void restoreCursorFlag() {
        savedKey = flags[SAVE_CHECK];
    }

    /** Seeds the generator behind randomRange. */
    void setRangeSeed(int value) {
        rngState = value;
    }

    /**
     * Each call removes one entry, so a key queued by enqueueKey takes two calls: first the key,
     * then the 0 after it. With nothing queued, keyQueue[0] is returned and nothing is removed.
     * After clearKeyQueue that value is 0.
     */
    int dequeueKey() {
        int key = keyQueue[0];
        if (queueLength > 0) {
            loopIndex = 0;
            while (loopIndex < queueLength) {
                // The shift reads one entry past the last live one. With queueLength at most 6
                // that is index 6, still inside the array.
                keyQueue[loopIndex] = keyQueue[loopIndex + 1];
                loopIndex++;
            }
            queueLength--;
        }
        return key;
    }

    // Linear congruential generator; returns a value from the lower bound up to the upper bound minus one.
    public int randomRange(int low, int high) {
        int last = high - 1;
        // The seed wraps silently on overflow. The shift and mask keep 15 bits, so rnd is 0 to
        // 32767 and never negative, which keeps every result at or above the lower bound.
        long rnd = (rngState = rngState * 214013L + 2531011L) >> 16 & 32767L;
        long result;
        // When high - 1 is not above low, the bounds swap roles and the result lies from high - 1
        // up to low inclusive. So randomRange(7, 8) always returns 7, and randomRange(5, 10) gives
        // 5 to 9.
        if (low < last) {
            result = rnd % (last - low + 1) + low;
        } else {
            result = rnd % (low - last + 1) + last;
        }
        return (int) result;
    }

    /**
     * Assigns random enemy starting coordinates.
     */
    void randomizeEnemyPositions() {

        // Coordinates may fall up to 100 px outside the screen on every side. enemyPos needs at
        // least 10 rows of two.
        for (int i = 0; i < 10; i++) {
            enemyPos[i][0] = randomRange(-100, viewWidth
                    + 100);
            enemyPos[i][1] = randomRange(-100, viewHeight
                    + 100);
        }
    }

	void rollStrongEffect() {
		seedFromClock();

		effectType=randomRange(0,6);
		switch(effectType)
		{
			case 0:
				effectFrames=20;
			break;
			case 1:
			case 3:
			case 4:
				effectFrames=10;
			break;
			case 2:
				effectFrames=20;
				effectDensity=5;
			break;
			case 5:
				effectFrames=20;
				effectLayers=6;
				effectSpread=5;
				effectSpeed=5;
				effectDensity=5;
			break;
			default:
			break;
		}
	}

    void updateMapSpeed() {
        // A flags[243] value of -1 gives speed 4. Below 12 gives 12, 12 to 35 give 24, and 36 or
        // more leave the speed unchanged.
        int mode5_ = flags[243];
        if (mode5_ != -1) {
            if (mode5_ < 12) {
                player.speed = 12;
            } else if (mode5_ < 24) {
                player.speed = 24;
            } else if (mode5_ < 36) {
                player.speed = 24;
            }
        } else {

            player.speed = 4;


        }
    }

    /**
     * 重置游戏状态，重置地图为基础值
     */
    void resetGrid() {
        int i = 0, j = 0;

        for (i = 0; i < 10; i++) {
            for (j = 0; j < 15; j++) {
                board[i][j] = 0;
            }
        }
        // Only the start cell is restored and every other cell stays 0. Position x 4, y 2 is this
        // cell, because rows are y.
        board[2][4] = this.tables.cellLimits[2][4];
        player.mapX = 4;
        player.mapY = 2;
        saveMapTiles();
        cellX = 4;
        cellY = 2;
        scrollingX = one;
        scrollingY = one;
        updateMapSpeed();
        player.direction = 2;
        player.moving = zero;
        viewOffsetY = 0;
        viewOffsetX = 0;
    }

    /** 从存档数据加载地图 */
    void loadGrid() {
        int i = 0, j = 0;
        for (i = 0; i < 10; i++) {
            for (j = 0; j < 15; j++) {
                // The saved board is stored row by row from flags[259], 15 per row. For example,
                // board[3][7] comes from flags[SAVE_MAP + 3*15 + 7] = flags[311], and the 150 cells end
                // at flags[408].
                board[i][j] = flags[SAVE_MAP + i * 15 + j];
            }
        }
        // The start cell is always taken from cellLimits, whatever value was saved for it.
        board[2][4] = this.tables.cellLimits[2][4];
        // flags[SAVE_POS] and flags[SAVE_POS + 1] hold the saved position. board is indexed [y][x], which
        // matches the start cell board[2][4] at mapY 2, mapX 4.
        player.mapX = flags[SAVE_POS];
        player.mapY = flags[SAVE_POS + 1];
        cellX = player.mapX;
        cellY = player.mapY;
        scrollingX = one;
        scrollingY = one;
        updateMapSpeed();
        player.direction = 2;
        player.moving = zero;
        viewOffsetY = 0;
        viewOffsetX = 0;
    }

    /**
     * Screen 17 and unlisted states draw nothing. Screen 22 stops the music on every paint.
     */
    void paintScreen() {
        switch (screenState) {
            case 1:
                screen.paintStartBanner();
                break;
            case 2:
                screen.paintFight();
                break;
            case 3:
                screen.paintCommandInput();
                break;
            case 4:
                screen.paintMenu();
                break;
            case 5:
                screen.paintStatus();
                break;
            case 6:
                screen.paintInventory();
                break;
            case 7:
                screen.paintShop();
                break;
            case 8:
                screen.paintEquip();
                break;
            case 9:
                screen.paintSkills();
                break;
            case 10:
            case 11:
                screen.paintWaveBanner();
                break;
            case 12:
                screen.paintEnding();
                break;
            case 13:
                screen.paintBattleOpening();
                break;
            case 14:
                advanceDungeon();
                break;
            case 15:
                screen.paintLoot();
                break;
            case 16:
                screen.paintBattleResult();
                break;
            case 18:
                screen.paintDialog();
                break;
            case 19:
                screen.paintQuestClear();
                break;
            case 20:
                screen.paintStory();
                break;
            case 21:
                screen.paintAfterFightTalk();
                break;
            case 22:
                sound.stopAll();
                screen.paintPause();
                break;
            case 23:
                screen.paintGeneralStrike();
                break;
            case 24:
                screen.paintHelp();
                break;
            case 25:
                screen.paintArenaResult();
                break;
            default:
                break;
        }
    }

    void handleBattleScreenKey() {
        switch (screenState) {
            case 2:
                enqueueCurrentKey();
                break;
            case 3:
                recordCommandKey();
                break;
            case 10:
            case 11:
                handleWorldMapKey();
                break;
            case 15:
                handleLootKey();
                break;
            case 16:
                handleBattleResultKey();
                break;
            case 18:
                handleDialogKey();
                break;
            case 19:
                handleQuestClearKey();
                break;
            case 20:
                handleStoryKey();
                break;
            case 21:
                handleAfterFightTalkKey();
                break;
            case 22:
                // Key -7 closes the pause screen. gameState is restored before the screen switch. The
                // music restarts only while the sound is on (soundOff false).
                if (keyCode == -7) {
                    gameState = savedMode;
                    setScreenState(savedState);
                    clearImages(textImages, 2, 2);
                    if (!soundOff) {
                        sound.prepareTrack(soundId);
                        sound.startTrack(soundId);
                    }
                    stateFrames = -1;
                }
                break;
            case 25:
                handleArenaResultKey();
                break;
            default:
                break;
        }
    }

    void enqueueCurrentKey() {
        enqueueKey(keyCode);
    }

    void clearKeyQueue() {
        loopIndex = 0;
        while (loopIndex < 10) {
            keyQueue[loopIndex] = 0;
            loopIndex++;
        }
        queueLength = 0;
    }

    /**
     * Keys are dropped while input is locked or while player.stateId is 9, 10, 11, 12, 13 or 16.
     * Each accepted key writes the key and then a 0. The check queueLength < 6 therefore allows at
     * most three keys, or six entries, in the ten-slot array.
     */
    void enqueueKey(int key) {
        if (inputLocked == one) {
            return;
        }
        if (player.stateId != 16 && player.stateId != 12 && player.stateId != 13 && player.stateId != 10 && player.stateId != 11 && player.stateId != 9) {
            if (queueLength < 6) {
                keyQueue[queueLength] = key;
                queueLength++;
                keyQueue[queueLength] = 0;
                queueLength++;
            }
            return;
        }
    }

    void recordCommandKey() {
        // A write lands at index commandLength, which can equal slotCount. slotCount must
        // therefore stay below 7, the width of each commandInput row.
        if (commandLength > slotCount) {
            return;
        }
        // 50, 52, 54 and 56 are number keys 2, 4, 6 and 8. Directions are stored clockwise: 0 up,
        // 1 right, 2 down, 3 left. Any other key is stored as its raw code.
        switch (keyCode) {
            case -4:
            case KEY_NUM6:
                commandInput[1][commandLength] = 1;
                break;
            case -3:
            case KEY_NUM4:
                commandInput[1][commandLength] = 3;
                break;
            case -2:
            case KEY_NUM8:
                commandInput[1][commandLength] = 2;
                break;
            case -1:
            case KEY_NUM2:
                commandInput[1][commandLength] = 0;
                break;
            default:
                commandInput[1][commandLength] = keyCode;
                break;
        }
        commandLength++;
    }

    /**
     * Sorts floatX ascending into sortedPairs, keeping each original index in column 0. For
     * {5, 2, 9} the result is (1, 2), (0, 5), (2, 9). sortedPairs needs sortCount rows of two.
     */
    void sortByKey() {
        for (int index = 0; index < sortCount; index++) {
            sortedPairs[index][0] = index;
            sortedPairs[index][1] = floatX[index];
        }
        for (int first = 0; first < sortCount - 1; first++) {
            for (int second = first + 1; second < sortCount; second++) {
                if (sortedPairs[first][1] > sortedPairs[second][1]) {
                    for (int column = 0; column < 2; column++) {
                        int swap = sortedPairs[second][column];
                        sortedPairs[second][column] = sortedPairs[first][column];
                        sortedPairs[first][column] = swap;
                    }
                }
            }
        }
    }

    void handleWorldMapKey() {
        // 42 is the star key. Every key outside this set is ignored.
        if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || keyCode == -3 || keyCode == -4 || keyCode == -1 || keyCode == -2 || keyCode == KEY_STAR) {
            enqueueKey(keyCode);
        }
    }

    void handleStoryKey() {
        if ((isFireKey() == one || keyCode == -6) && advanceText() == one) {
            setScreenState(1);
            loadImages(textImages, 0, "txt", 0, 0);
        }
    }

    /**
     * This runs from paintScreen while on screen 14. Modes 0 and 1 both switch the screen, so for
     * them it runs once per arrival.
     */
    void advanceDungeon() {
        if (battleType == 0) {
            // stageWaves[stageIndex][0] is the wave count. With 3 waves, waveIndex 0 and 1
            // lead to the next wave and wave 2 leads to the exit.
            if (this.waveIndex < GameTables.stageWaves[stageIndex][0] - 1) {
                setScreenState(10);
                loadImages(ddrImages, 11, "ddr", 11, 12);
                this.waveIndex++;
            } else {
                escapeFlag = zero;
                // The sub quest reward is set on exit only if the quest is active, was not
                // abandoned and areaType is 0. It pays 70 per kill, so 4 kills give 280.
                if (specialPlan == one && cleared == zero && areaType == 0) {
                    specialPlan = zero;
                    eventData[0] = 2;
                    eventData[4] = battleEnemyTotal * 70;
                    saveEventData();
                }
                setScreenState(11);
                loadImages(textImages, 1, "txt", 1, 1);
            }
        } else if (battleType == 1) {
            escapeFlag = zero;
            setScreenState(11);
            loadImages(textImages, 1, "txt", 1, 1);
        }
    }

    void processBattleKey(int key) {
        try {
            // Input is ignored while the hero is in the timed states 9 to 13 and 16.
            // processAutoHero drives those states itself and ends them when their timers expire.
            if (player.stateId == 16 || player.stateId == 12 || player.stateId == 13 || 
                player.stateId == 10 || player.stateId == 11 || player.stateId == 9) {
                return;
            }

            // Only key 0 is acted on. It advances whichever skill or dialogue chain the hero is
            // in, and every other key falls through with no effect.
            switch (key) {

                case 0:
                    // Each chained step moves to the next state id and usually sets a new pose.
                    // Steps that finish a chain return to idle state 0 with pose 0, and
                    // checkTutorialKey records which chain was completed.
                    switch (player.stateId) {
                        case 20:
                            setPlayerState(21);
                            setPlayerPose(2);
                            break;
                        case 21:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(22);
                            break;
                        case 22:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(0);
                            setPlayerPose(0);
                            // Returning to idle hands inputLocked back to zero. Chain starts in
                            // handleBattleInput set it to one.
                            inputLocked = zero;
                            break;
                        case 23:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(24);
                            setPlayerPose(17);
                            break;
                        case 24:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(1);
                            break;
                        case 25:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(26);
                            setPlayerPose(19);
                            break;
                        case 26:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(2);
                            break;
                        case 27:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(28);
                            setPlayerPose(21);
                            break;
                        case 28:
                            setPlayerState(29);
                            break;
                        case 29:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(30);
                            setPlayerPose(23);
                            break;
                        case 30:
                            setPlayerState(31);
                            break;
                        case 31:
                            setPlayerState(20);
                            setPlayerPose(2);
                            checkTutorialKey(3);
                            break;
                        case 32:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(33);
                            setPlayerPose(25);
                            break;
                        case 33:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(4);
                            break;
                        case 34:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(35);
                            setPlayerPose(27);
                            break;
                        case 35:
                            setPlayerState(36);
                            setPlayerPose(27);
                            break;
                        case 36:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(5);
                            break;
                        case 37:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(38);
                            setPlayerPose(25);
                            break;
                        case 38:
                            setPlayerState(39);
                            break;
                        case 39:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(40);
                            setPlayerPose(27);
                            break;
                        case 40:
                            setPlayerState(41);
                            break;
                        case 41:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(42);
                            setPlayerPose(21);
                            break;
                        case 42:
                            setPlayerState(43);
                            break;
                        case 43:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(44);
                            setPlayerPose(23);
                            break;
                        case 44:
                            setPlayerState(45);
                            break;
                        case 45:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(46);
                            setPlayerPose(17);
                            break;
                        case 46:
                            setPlayerState(47);
                            break;
                        case 47:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(6);
                            break;
                        case 48:
                            setPlayerState(49);
                            break;
                        case 49:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(0);
                            setPlayerPose(0);
                            break;
                        case 50:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(51);
                            setPlayerPose(29);
                            break;
                        case 51:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(7);
                            break;
                        case 52:
                            setPlayerState(53);
                            break;
                        case 53:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            player.jumpOffset = 0;
                            setPlayerState(0);
                            setPlayerPose(0);
                            break;
                        case 54:
                            setPlayerState(55);
                            break;
                        case 55:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            player.jumpOffset = 0;
                            setPlayerState(0);
                            setPlayerPose(0);
                            break;
                        case 56:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(57);
                            setPlayerPose(17);
                            break;
                        case 57:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(8);
                            break;
                        case 58:
                            setPlayerState(59);
                            break;
                        case 59:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(0);
                            setPlayerPose(0);
                            break;
                        case 60:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(61);
                            setPlayerPose(29);
                            break;
                        case 61:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(9);
                            break;
                        case 62:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(63);
                            setPlayerPose(17);
                            break;
                        case 63:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(10);
                            break;
                        case 64:
                            setPlayerState(65);
                            break;
                        case 65:
                            setPlayerState(66);
                            break;
                        case 66:
                            setPlayerState(67);
                            break;
                        case 67:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            player.jumpOffset = 0;
                            setPlayerState(68);
                            setPlayerPose(33);
                            break;
                        case 68:
                            setPlayerState(0);
                            setPlayerPose(0);
                            checkTutorialKey(11);
                            break;
                        case 69:
                            // From 69 this is always 70, the first of the targeting states.
                            setPlayerState(player.stateId + 1);
                            break;
                        case 70:
                        // Leaving a targeting state restores the target unit's pose and frame to
                        // 0. Unlike the cancel path in handleBattleInput, targetUnit is not
                        // cleared to -1 here.
                        case 72:
                        case 74:
                        case 76:
                            setPlayerState(21);
                            setPlayerPose(2);
                            setEnemyAction(0, targetUnit);
                            setEnemyMotion(0, targetUnit);
                            break;
                        case 71:
                        case 73:
                        // These are the states reached after a target was confirmed. The unit is
                        // held in pose 32, frame 7, while the hero steps to the next targeting
                        // state.
                        case 75:
                            setEnemyAction(32, targetUnit);
                            setEnemyMotion(7, targetUnit);
                            setPlayerState(player.stateId + 1);
                            break;
                        case 77:
                            setPlayerState(76);
                            setPlayerPose(17);
                            break;
                        case 78:
                            caseCount = 12;
                            if (player.stateId == 0) {
                                setPlayerState(14);
                                setPlayerPose(12);
                                break;
                            }
                            player.anchorX = 0;
                            player.anchorY = 0;
                            setPlayerState(0);
                            setPlayerPose(0);
                            break;
                        case 79:
                            setPlayerState(80);
                            setPlayerPose(29);
                            inputLocked = zero;
                            break;
                        case 80:
                            setPlayerState(81);
                            inputLocked = zero;
                            break;
                        case 81:
                            setPlayerState(21);
                            setPlayerPose(2);
                            inputLocked = zero;
                            break;
                        // Any other state only clears the anchors, caseCount and inputLocked. The
                        // state id and pose are left as they are.
                        default:
                            player.anchorX = 0;
                            player.anchorY = 0;
                            caseCount = 0;
                            inputLocked = zero;
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any runtime error during key handling is swallowed, so one bad key leaves the battle
            // state as it was at the point of failure.
            System.out.println("battlekeyproc error");
        }
    }

    void handleBattleInput(int event) {
        try {
            if (player.stateId == 16 || player.stateId == 12 || player.stateId == 13 || 
                player.stateId == 10 || player.stateId == 11 || player.stateId == 9) {
                return;
            }

            // Negative codes are device arrow and soft keys. Each one is paired with its keypad
            // digit: KEY_NUM2, 4, 6 and 8 are up, left, right and down.
            switch (event) {
                case -7:
                    // The current scene and screenState are copied out before setScreenState(22) replaces the
                    // scene.
                    savedMode = gameState;
                    savedState = screenState;
                    setScreenState(22);
                    loadImages(textImages, 2, "txt", 2, 2);
                    return;

                case -5:
                case KEY_NUM3:
                case KEY_NUM5:
                    // The specific chain states are tested first. Only after none of them match
                    // does the generic start below apply.
                    if (player.stateId == 24) {
                        setPlayerState(25);
                        return;
                    }
                    if (player.stateId == 26) {
                        setPlayerState(27);
                        clearKeyQueue();
                        inputLocked = one;
                        return;
                    }
                    if (player.stateId == 5 || player.stateId == 6) {
                        setPlayerState(48);
                        return;
                    }
                    if (player.stateId == 49) {
                        setPlayerState(50);
                        return;
                    }
                    if (player.stateId == 59) {
                        setPlayerState(60);
                        return;
                    }
                    if (player.stateId == 53) {
                        setPlayerState(54);
                        return;
                    }
                    // A fresh chain, state 23, can only start from idle (0), walking (1) or
                    // resting (14, 15).
                    if (player.stateId > 1 && player.stateId != 14 && player.stateId != 15) {
                        return;
                    }
                    setPlayerState(23);
                    return;

                case -4:
                case KEY_NUM6:
                    hitsTaken = 0;
                    // Direction 1 moves right and facing 0 means facing right. Pressing right
                    // again while already walking right switches to dash state 5.
                    if (player.stateId == 1 && player.direction == 1) {
                        setPlayerState(5);
                        return;
                    }
                    if (player.stateId == 26) {
                        // In state 26, pressing the direction already faced goes to 58. Pressing
                        // the other direction turns the hero and drops back to idle.
                        if (player.facing == 0) {
                            setPlayerState(58);
                            return;
                        }
                        setPlayerState(0);
                        setPlayerPose(0);
                        player.direction = 1;
                        player.facing = 0;
                        return;
                    }
                    if (player.stateId == 70 || player.stateId == 72 || player.stateId == 74) {
                        // While targeting, the right key confirms only when facing is 1. Pressing
                        // it while facing 0 cancels back to state 21.
                        if (player.facing == 1) {
                            if (targetUnit != -1) {
                                setPlayerState(player.stateId + 1);
                                flipPlayerFacing();
                                flipMonsterFacing(targetUnit);
                                pinCaughtEnemy();
                                setEnemyAction(32, targetUnit);
                                setEnemyMotion(7, targetUnit);
                                // stateId has already been advanced, so 70 plays effect 4 (via
                                // 71), 72 plays effect 4 (via 73) and 74 plays effect 3 (via 75).
                                if (player.stateId == 71) {
                                    applyCatchDamage(4);
                                    return;
                                }
                                if (player.stateId == 73) {
                                    applyCatchDamage(4);
                                    return;
                                }
                                if (player.stateId == 75) {
                                    applyCatchDamage(3);
                                    return;
                                }
                            }
                            return;
                        }
                        setPlayerState(21);
                        setPlayerPose(2);
                        // targetUnit -1 means no unit is selected, so there is nothing to restore.
                        if (targetUnit != -1) {
                            setEnemyAction(0, targetUnit);
                            setEnemyMotion(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    if (player.stateId == 76) {
                        if (player.facing == 1) {
                            if (targetUnit != -1) {
                                setPlayerState(player.stateId + 1);
                                // The target's x is set from the camera offset. For example,
                                // scrollX 100 gives -100 here, while the left key gives -100 + 240
                                // = 140.
                                monsters[targetUnit].x = -scrollX;
                                setEnemyAction(32, targetUnit);
                                setEnemyMotion(7, targetUnit);
                                applyCatchDamage(1);
                            }
                            return;
                        }
                        setPlayerState(21);
                        setPlayerPose(2);
                        if (targetUnit != -1) {
                            setEnemyAction(0, targetUnit);
                            setEnemyMotion(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    setPlayerState(1);
                    player.direction = 1;
                    player.facing = 0;
                    return;

                case -3:
                case KEY_NUM4:
                    hitsTaken = 0;
                    // Direction 3 moves left and facing 1 means facing left. This mirrors the
                    // right-key case with facing values swapped.
                    if (player.stateId == 1 && player.direction == 3) {
                        setPlayerState(5);
                        return;
                    }
                    if (player.stateId == 26) {
                        if (player.facing == 1) {
                            setPlayerState(58);
                            return;
                        }
                        setPlayerState(0);
                        setPlayerPose(0);
                        player.direction = 3;
                        player.facing = 1;
                        return;
                    }
                    if (player.stateId == 70 || player.stateId == 72 || player.stateId == 74) {
                        if (player.facing == 0) {
                            if (targetUnit != -1) {
                                setPlayerState(player.stateId + 1);
                                flipPlayerFacing();
                                flipMonsterFacing(targetUnit);
                                pinCaughtEnemy();
                                setEnemyAction(32, targetUnit);
                                setEnemyMotion(7, targetUnit);
                                if (player.stateId == 71) {
                                    applyCatchDamage(4);
                                    return;
                                }
                                if (player.stateId == 73) {
                                    applyCatchDamage(4);
                                    return;
                                }
                                if (player.stateId == 75) {
                                    applyCatchDamage(3);
                                    return;
                                }
                            }
                            return;
                        }
                        setPlayerState(21);
                        setPlayerPose(2);
                        if (targetUnit != -1) {
                            setEnemyAction(0, targetUnit);
                            setEnemyMotion(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    if (player.stateId == 76) {
                        if (player.facing == 0) {
                            if (targetUnit != -1) {
                                setPlayerState(player.stateId + 1);
                                monsters[targetUnit].x = -scrollX + viewWidth;
                                setEnemyAction(32, targetUnit);
                                setEnemyMotion(7, targetUnit);
                                applyCatchDamage(1);
                            }
                            return;
                        }
                        setPlayerState(21);
                        setPlayerPose(2);
                        if (targetUnit != -1) {
                            setEnemyAction(0, targetUnit);
                            setEnemyMotion(0, targetUnit);
                            targetUnit = -1;
                        }
                        return;
                    }
                    setPlayerState(1);
                    player.direction = 3;
                    player.facing = 1;
                    return;

                case -2:
                case KEY_NUM8:
                    hitsTaken = 0;
                    // A second down press while walking down triggers the single 15-pixel step of
                    // state 8 instead of continuing the walk.
                    if (player.stateId == 1 && player.direction == 2) {
                        setPlayerState(8);
                        return;
                    }
                    setPlayerState(1);
                    player.direction = 2;
                    return;

                case -1:
                case KEY_NUM2:
                    hitsTaken = 0;
                    // A second up press while walking up triggers the single 15-pixel step of
                    // state 7.
                    if (player.stateId == 1 && player.direction == 0) {
                        setPlayerState(7);
                        return;
                    }
                    setPlayerState(1);
                    player.direction = 0;
                    return;

                case KEY_STAR:
                    // The star key toggles rest: from idle or walking it enters state 14, and from
                    // any other state it returns to idle.
                    if (player.stateId <= 1) {
                        setPlayerState(14);
                        return;
                    }
                    setPlayerState(0);
                    setPlayerPose(0);
                    return;

                case KEY_NUM0:
                    // The roll is only available in scene 2 and needs a chosen entry. skillType
                    // -1 means nothing is chosen, and the key does nothing.
                    if (gameState != 2) {
                        break;
                    }
                    lastRound = 0;
                    commandLength = 0;
                    bonusPoints = 0;
                    if (skillType != -1) {
                        // The cost is paid out of player.mp, which resting in states 14 and 15
                        // refills.
                        if (player.mp >= getSkillCost()) {
                            commandTimer = 110;
                            player.mp -= getSkillCost();
                            lastRound = 0;
                            commandLength = 0;
                            bonusPoints = 0;
                            slotCount = 3;
                            // At least 3 slots are rolled, and flags[252] can raise that number.
                            // slotCount must not exceed 7, the row length of commandInput.
                            if (flags[252] > 3) {
                                slotCount = flags[252];
                            }
                            seedFromClock();
                            loopIndex = 0;
                            // Row 0 gets a fresh roll per slot and row 1 is reset to -1 for each
                            // slot used.
                            while (loopIndex < slotCount) {
                                commandInput[0][loopIndex] = randomRange(0, 4);
                                commandInput[1][loopIndex] = -1;
                                loopIndex++;
                            }
                            setScreenState(3);
                            loadImages(ddrImages, 0, "ddr", 0, 10);
                            return;
                        }
                        // If player.mp is below the cost, the only effect is cooldown = 5, and
                        // nothing is spent.
                        cooldown = 5;
                    }
                    return;

                case KEY_NUM1:
                    player.anchorX = 0;
                    player.anchorY = 0;
                    // Using an item always ends the current action and returns the hero to idle
                    // first.
                    setPlayerState(0);
                    setPlayerPose(0);
                    // flags[167], flags[168] and flags[169] hold the counts for item slots 0, 1
                    // and 2. The chosen slot (-1 once all are used up) is used only while its
                    // count is above zero.
                    if (itemSlot != -1 && flags[SAVE_MATERIALS + itemSlot] > 0) {
                        flags[SAVE_MATERIALS + itemSlot]--;
                        if (itemSlot == 0) {
                            restoreHp();
                            itemGlowFrames = 3;
                        } else if (itemSlot == 1) {
                            // Slot 1 restores 30% of maxHp, capped at maxHp. Multiplying before
                            // dividing keeps small values: maxHp 7 gives 21 / 10 = 2, where 7 / 10
                            // * 3 would give 0.
                            player.hp += player.maxHp * 3 / 10;
                            if (player.hp > player.maxHp) {
                                player.hp = player.maxHp;
                            }
                            itemGlowFrames = 3;
                        } else if (itemSlot == 2) {
                            player.hp = player.maxHp;
                            itemGlowFrames = 3;
                        }

                        // slot used up: move to the next slot that still has items, or none
                        if (flags[SAVE_MATERIALS + itemSlot] == 0) {
                            // The search tries the next slot, then the one after that, wrapping
                            // modulo 3. For example, from slot 2 it checks 0, then 1.
                            if (flags[SAVE_MATERIALS + (itemSlot + 1) % 3] != 0) {
                                itemSlot = (itemSlot + 1) % 3;
                            } else if (flags[SAVE_MATERIALS + (itemSlot + 2) % 3] != 0) {
                                itemSlot = (itemSlot + 2) % 3;
                            } else {
                                itemSlot = -1;
                            }
                            // Recovery data is saved only when a slot runs out, not on every use.
                            saveRecovery();
                        }
                    }
                    return;

                case KEY_NUM7:
                    // Key 7 starts the alternate chains. As with fire, the specific states are
                    // checked before the generic start from idle, walking or resting.
                    if (player.stateId == 33) {
                        setPlayerState(34);
                        clearKeyQueue();
                        inputLocked = one;
                        return;
                    }
                    if (player.stateId == 26) {
                        setPlayerState(37);
                        clearKeyQueue();
                        inputLocked = one;
                        return;
                    }
                    if (player.stateId == 5 || player.stateId == 6) {
                        setPlayerState(52);
                        return;
                    }
                    if (player.stateId == 53) {
                        setPlayerState(56);
                        return;
                    }
                    if (player.stateId == 55) {
                        setPlayerState(64);
                        clearKeyQueue();
                        inputLocked = one;
                        return;
                    }
                    if (player.stateId == 59) {
                        setPlayerState(62);
                        return;
                    }
                    if (player.stateId > 1 && player.stateId != 14 && player.stateId != 15) {
                        return;
                    }
                    setPlayerState(32);
                    return;

                case KEY_NUM9:
                    // Key 9 opens state 69 when findTargetEnemy() equals one. Otherwise it moves to
                    // state 79 and clears lastHitEnemy to -1.
                    if (findTargetEnemy() == one) {
                        setPlayerState(69);
                        setEnemyAction(31, targetUnit);
                        setEnemyMotion(9, targetUnit);
                        pinCaughtEnemy();
                        applyCatchDamage(5);
                        return;
                    }
                    setPlayerState(79);
                    inputLocked = one;
                    lastHitEnemy = -1;
                    return;

                default:
                    return;
            }
            return;
        } catch (Exception e) {
            // This message is the same text as processBattleKey's, so the log alone does not show
            // which handler failed.
            System.out.println("battlekeyproc error");
            return;
        }
    }

    void processAutoHero() {
        try {
            // This runs once per tick and advances the hero's current state by one frame.
            switch (player.stateId) {
                case 0:
                    // Idle alternates between poses 0 and 1 on each tick.
                    if (player.pose == 0) {
                        setPlayerPose(1);
                    } else {
                        setPlayerPose(0);
                    }
                    break;

                case 1:
                    player.anchorX = 0;
                    player.anchorY = 0;
                    // A walk step covers 3 pixels vertically or 7 pixels horizontally per tick.
                    // Directions are 0 up, 1 right, 2 down and 3 left.
                    if (player.direction == 0) {
                        player.depth -= 3;
                    } else if (player.direction == 1) {
                        player.x += 7;
                    } else if (player.direction == 2) {
                        player.depth += 3;
                    } else if (player.direction == 3) {
                        player.x -= 7;
                    }

                    // Walk poses advance by one per tick. A pose of 6 is replaced straight away by
                    // 2, so after the first pass the cycle runs 2 to 5.
                    setPlayerPose(player.pose + 1);
                    if (player.pose > 5) {
                        setPlayerPose(2);
                    }
                    break;

                case 5:
                case 6:
                case 48:
                case 52:
                    if (player.direction == 0) {
                        // The anchor records where the dash began. It is not overwritten when the
                        // previous pose was 2 or 3.
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorY = player.depth;
                        }
                        player.depth -= 15;
                    } else if (player.direction == 1) {
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorX = player.x;
                        }
                        player.x += 15;
                    } else if (player.direction == 2) {
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorY = player.depth;
                        }
                        player.depth += 15;
                    } else if (player.direction == 3) {
                        if (player.previousPose != 2 && player.previousPose != 3) {
                            player.anchorX = player.x;
                        }
                        player.x -= 15;
                    }

                    // Dash poses alternate between 6 and 7, and the dash moves 15 pixels per tick.
                    // This state never ends the dash by itself.
                    if (player.pose == 6) {
                        setPlayerPose(7);
                    } else {
                        setPlayerPose(6);
                    }
                    break;

                case 7:
                    // A single 15-pixel hop up, followed by an immediate return to idle.
                    player.depth -= 15;
                    setPlayerState(0);
                    setPlayerPose(6);
                    break;

                case 8:
                    player.depth += 15;
                    setPlayerState(0);
                    setPlayerPose(6);
                    break;

                case 9:
                    // stunTimer -1 means no recovery is pending. Any value of 0 or more sends
                    // the hero into recovery state 16.
                    if (player.stunTimer > -1) {
                        setPlayerState(16);
                        setPlayerPose(14);
                    } else {
                        setPlayerState(0);
                        setPlayerPose(0);
                        player.jumpOffset = 0;
                        player.anchorX = 0;
                        player.anchorY = 0;
                        inputLocked = zero;
                    }
                    break;

                case 10:
                    setPlayerState(11);
                    setPlayerPose(9);
                    // The timer starts at 20, so state 11 lasts 21 ticks before it reaches -1.
                    player.stateTimer = 20;
                    player.jumpOffset = 0;
                    player.anchorX = 0;
                    player.anchorY = 0;
                    stepBackward(20);
                    break;

                case 11:
                    // The sleep pose and the "zzz" sequence start only on the first tick, while
                    // the timer still equals its starting value of 20.
                    if (player.stateTimer == 20) {
                        setPlayerPose(10);
                        loadImages(checkImages, 0, "zzz", 0, 2);
                        stepBackward(15);
                    }
                    if (--player.stateTimer < 0) {
                        clearImages(checkImages, 0, 2);
                        setPlayerState(0);
                        setPlayerPose(0);
                    }
                    break;

                case 12:
                    setPlayerState(13);
                    setPlayerPose(9);
                    player.stateTimer = 20;
                    stepBackward(20);
                    // Defeat empties both hp and level before progress is saved, so the saved
                    // state already reflects the loss.
                    player.hp = 0;
                    player.mp = 0;
                    player.anchorX = 0;
                    player.anchorY = 0;
                    saveProgress();
                    break;

                case 13:
                    if (player.stateTimer == 20) {
                        setPlayerPose(10);
                        loadImages(checkImages, 0, "zzz", 0, 2);
                        stepBackward(15);
                    }
                    if (--player.stateTimer < 0) {
                        clearImages(checkImages, 0, 2);
                        // battleType chooses the follow-up scene: 0 leads to scene 18 and 1 leads
                        // to scene 25. Any other value leaves the hero in state 13 after the timer
                        // runs out.
                        if (battleType == 0) {
                            setScreenState(18);
                            setEvent(1, 1, 323, 5, zero);
                        } else if (battleType == 1) {
                            setScreenState(25);
                            setEvent(1, cursorIndex, 257, 5, one);
                        }
                    }
                    break;

                case 14:
                case 15:
                    if (player.pose == 12) {
                        setPlayerPose(13);
                    } else {
                        setPlayerPose(12);
                    }
                    // Every 4th tick of rest adds mpRegen to mp. For example, mpRegen 5
                    // adds 5 per 4 ticks.
                    player.regenTick++;
                    if (player.regenTick >= 4) {
                        player.regenTick = 0;
                        player.mp += player.mpRegen;
                    }
                    // Resting ends by itself once mp reaches maxMp, and any excess is
                    // trimmed to the cap.
                    if (player.mp >= player.maxMp) {
                        player.mp = player.maxMp;
                        setPlayerState(0);
                        setPlayerPose(0);
                    }
                    break;

                case 16:
                    player.anchorX = 0;
                    player.anchorY = 0;
                    if (player.pose == 14) {
                        setPlayerPose(15);
                    } else {
                        setPlayerPose(14);
                    }
                    // When the countdown passes below zero it is reset to -1, which marks that no
                    // recovery is pending for state 9.
                    if (--player.stunTimer < 0) {
                        player.stunTimer = -1;
                        setPlayerState(0);
                        setPlayerPose(0);
                        inputLocked = zero;
                    }
                    break;

                case 17:
                    setPlayerState(18);
                    setPlayerPose(11);
                    break;

                case 18:
                    setPlayerState(19);
                    setPlayerPose(11);
                    // A timer of 5 gives 6 ticks in state 19 before it drops below zero.
                    player.stateTimer = 5;
                    break;

                case 19:
                    // Unlike state 11, this restarts the pose and the sequence on every tick.
                    setPlayerPose(10);
                    loadImages(checkImages, 0, "zzz", 0, 2);
                    if (--player.stateTimer < 0) {
                        clearImages(checkImages, 0, 2);
                        setPlayerState(0);
                        setPlayerPose(0);
                    }
                    break;

                case 23:
                    setPlayerPose(16);
                    stepForward(10);
                    hitEnemiesInReach(4, 0);
                    break;

                case 25:
                    setPlayerPose(18);
                    stepForward(10);
                    hitEnemiesInReach(3, 0);
                    break;

                case 27:
                    setPlayerPose(20);
                    stepForward(10);
                    hitEnemiesInReach(3, 0);
                    break;

                case 29:
                    setPlayerPose(22);
                    stepForward(10);
                    hitEnemiesInReach(2, 1);
                    break;

                case 32:
                    setPlayerPose(24);
                    stepForward(15);
                    hitEnemiesInReach(3, 0);
                    break;

                case 34:
                    setPlayerPose(26);
                    stepForward(15);
                    hitEnemiesInReach(3, 1);
                    break;

                case 37:
                    setPlayerPose(24);
                    stepForward(15);
                    hitEnemiesInReach(3, 0);
                    break;

                case 39:
                    setPlayerPose(26);
                    stepForward(15);
                    hitEnemiesInReach(3, 0);
                    break;

                case 41:
                    setPlayerPose(20);
                    stepForward(10);
                    hitEnemiesInReach(2, 0);
                    break;

                case 43:
                    setPlayerPose(22);
                    stepForward(10);
                    hitEnemiesInReach(2, 0);
                    break;

                case 45:
                    setPlayerPose(16);
                    stepForward(20);
                    hitEnemiesInReach(1, 1);
                    break;

                case 50:
                    setPlayerPose(28);
                    hitEnemiesInReach(2, 2);
                    stepForward(30);
                    break;

                case 56:
                    setPlayerPose(16);
                    hitEnemiesInReach(1, 1);
                    stepForward(70);
                    break;

                case 60:
                    setPlayerPose(28);
                    hitEnemiesInReach(1, 2);
                    stepForward(30);
                    break;

                case 62:
                    setPlayerPose(16);
                    hitEnemiesInReach(0, 1);
                    stepForward(70);
                    break;

                case 64:
                    setPlayerPose(30);
                    player.anchorY = 0;
                    // In the 64 to 67 chain, each step first copies the previous step's defense
                    // into anchorY. Defense then takes the values -20, -30, -30 and finally 0.
                    player.jumpOffset = -20;
                    hitEnemiesInReach(0, 2);
                    stepForward(30);
                    break;

                case 65:
                    setPlayerPose(30);
                    stepForward(20);
                    flipPlayerFacing();
                    hitEnemiesInReach(0, 2);
                    player.anchorY = player.jumpOffset;
                    player.jumpOffset = -30;
                    break;

                case 66:
                    setPlayerPose(30);
                    flipPlayerFacing();
                    stepForward(5);
                    player.anchorY = player.jumpOffset;
                    player.jumpOffset = -30;
                    break;

                case 67:
                    setPlayerPose(32);
                    hitEnemiesInReach(2, 1);
                    stepForward(5);
                    player.anchorY = player.jumpOffset;
                    player.jumpOffset = 0;
                    break;

                case 69:
                    setPlayerPose(29);
                    stepForward(0);
                    break;

                case 71:
                    setPlayerPose(31);
                    stepForward(0);
                    break;

                case 73:
                    setPlayerPose(31);
                    stepForward(0);
                    break;

                case 75:
                    setPlayerPose(31);
                    stepForward(0);
                    break;

                case 77:
                    setPlayerPose(16);
                    stepForward(10);
                    break;

                case 79:
                    setPlayerPose(28);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("auto Heroproc error");
        }
    }

    /**
     * Only the state id changes here. The pose is set separately through setPlayerPose, which is why
     * callers usually call both.
     */
    void setPlayerState(int state) {
        player.stateId = state;
    }

    // remembers the current pose before switching to the new one
    void setPlayerPose(int value) {
        // previousPose is read by the dash code to decide whether to record a new anchor.
        player.previousPose = player.pose;
        player.pose = value;
    }

    /**
     * Moves along x in the facing direction, with facing 0 increasing x. Saves anchorX first
     * and does no clamping.
     */
    void stepForward(int steps) {
        player.currentCost = tables.cost[player.stateId];
        player.anchorX = player.x;
        if (player.facing == 0) {
            player.x += steps;
        } else {
            player.x -= steps;
        }
    }

    /**
     * Any facing other than 0 becomes 0.
     */
    void flipPlayerFacing() {
        if (player.facing == 0) {
            player.facing = 1;
        } else {
            player.facing = 0;
        }
    }

    /**
     * The step per level is 10, 15, 20 or 25 for skillType 0 to 3, and none for other types.
     * Example: flags[252] = 3 with skillType 2 gives 2 * 20 + 20 = 60. A level of 1 always gives
     * 20.
     */
    int getSkillCost() {
        int i = 0;
        if (skillType == 0) {
            i = 10;
        } else if (skillType == 1) {
            i = 15;
        } else if (skillType == 2) {
            i = 20;
        } else if (skillType == 3) {
            i = 25;
        }
        return ((flags[252] - 1) * i + 20);
    }

    /**
     * If a minimum ever exceeds its maximum, the maximum wins because it is tested second.
     */
    void clampPlayer() {
        if (player.depth < minDepth) {
            player.depth = minDepth;
        }
        if (player.depth > maxDepth) {
            player.depth = maxDepth;
        }
        if (player.x < minFieldX) {
            player.x = minFieldX;
        }
        if (player.x > maxFieldX) {
            player.x = maxFieldX;
        }
    }

    /**
     * Order matters. The stage must be 1 and the base stats in place before resetPlayerState reads
     * them. saveProgress comes last so it stores the finished state.
     */
    void resetPlayer() {
        player.charLevel = 1;
        player.skillPoints = 0;
        resetPurse();
        player.strength = GameText.weightTable[0];
        player.dexterity = GameText.weightTable[1];
        player.baseDefense = GameText.weightTable[2];
        player.baseMagic = GameText.weightTable[3];
        player.attackReach = 50;
        player.moneyCap = 500;
        player.speed = 10;
        resetPlayerState();
        saveProgress();
    }

    void resetPlayerState() {
        recalcStats();
        player.hp = player.maxHp;
        player.mp = 0;
        // expTable is indexed by level, which advanceLevel lets reach 50, so the table needs at
        // least 51 entries.
        player.expToNext = getExpToNext();
        player.exp = 0;
    }

    /**
     * Example: strength 40, attackBonus 5, weaponPowerSum 10 and weaponLevelSum 2 give 40 + 5 + 8 + 6
     * = 59. The table then holds 295, 118, 59, 29, 19 and 11. weaponPowerSum is multiplied before
     * dividing, so 7 gives 5.
     */
    void computeHitDamage() {
        player.hitDamage[2] = player.strength + attackBonus + weaponPowerSum * 8 / 10 + weaponLevelSum * 3;
        player.hitDamage[0] = player.hitDamage[2] * 5;
        player.hitDamage[1] = player.hitDamage[2] * 2;
        player.hitDamage[3] = player.hitDamage[2] / 2;
        player.hitDamage[4] = player.hitDamage[2] / 3;
        player.hitDamage[5] = player.hitDamage[2] / 5;
    }

    /**
     * Integer division truncates, so baseDefense 20 contributes 6.
     */
    int calcGuard() {
        return player.baseDefense / 3 + armorGuardSum;
    }

    /**
     * Example: dexterity 10, dexterityBonus 2, weightTable[4] 10, stage 3 and weightTable[6] 5 give 12 * 10
     * + 15 = 135.
     */
    int calcHpTotal() {
        return (player.dexterity + dexterityBonus) * GameText.weightTable[4] + player.charLevel * GameText.weightTable[6];
    }

    int calcMpTotal() {
        return (player.baseMagic + magicBonus) * GameText.weightTable[5] + player.charLevel * GameText.weightTable[7];
    }

    int getExpToNext() {
        return tables.expTable[player.charLevel];
    }

    /**
     * Returns one when a living enemy lies within 1 in depth and up to attackReach ahead of the player in
     * the facing direction. The target's index is stored in targetUnit.
     */
    int findTargetEnemy() {
        // Stages 69 to 74 never yield a target.
        if (player.stateId >= 69 && player.stateId <= 74) {
            return zero;
        }
        if (player.facing == 0) {
            for (int index = 0; index < enemySlotCount; ++index) {
                // The first match in index order wins; enemies in states 11 and 13 cannot be
                // caught.
                if (monsters[index].hp > 0 && monsters[index].action != 11 && monsters[index].action != 13 && 
                        monsters[index].depth >= player.depth - 1 && monsters[index].depth <= player.depth + 1 && 
                        monsters[index].x >= player.x && monsters[index].x <= player.x + player.attackReach) {

                    targetUnit = index;
                    return one;
                }
            }
        } else {
            for (int index = 0; index < enemySlotCount; ++index) {
                if (monsters[index].hp > 0 && monsters[index].action != 11 && monsters[index].action != 13 && 
                        monsters[index].depth >= player.depth - 1 && monsters[index].depth <= player.depth + 1 && 
                        monsters[index].x <= player.x && monsters[index].x >= player.x - player.attackReach) {

                    targetUnit = index;
                return one;
                }
            }
        }
        return zero;
    }

    /**
     * Takes hitDamage[slot] from the caught enemy, so slot must be 0 to 5.
     */
    void applyCatchDamage(int slot) {
        try {
            int base = 0;
            System.out.println(new StringBuffer().append("Enemy[iCatchIndex].iHp=").
                    append(monsters[targetUnit].hp).toString());
            monsters[targetUnit].hp -= player.hitDamage[slot];
            // Combo gain is clamped to 1..10. Example: damage 260 and baseMagic 45 give 5 + 2 = 7.
            int hitPower = base + (player.hitDamage[slot] / 50 + player.baseMagic / 20);
            if (hitPower == 0) {
                hitPower = 1;
            } else if (hitPower > 10) {
                hitPower = 10;
        }
            player.mp += hitPower;
            if (player.mp > player.maxMp) {
                player.mp = player.maxMp;
            }
            lastHitEnemy = targetUnit;
            monsters[targetUnit].lastDamage = player.hitDamage[slot];
            monsters[targetUnit].damagePopupTimer = 3;
            if (monsters[targetUnit].hp <= 0) {
                monsters[targetUnit].hp = 0;
                setEnemyAction(12, targetUnit);
                setEnemyMotion(5, targetUnit);
            }
            // This check runs after the kill branch, so it sees what setEnemyAction(12) left.
            // stateId 73 uses animation 33 instead of 32.
            if (monsters[targetUnit].action != 12 && monsters[targetUnit].action != 13) {
                if (player.stateId == 73) {
                    setEnemyAction(33, targetUnit);
                } else {
                    setEnemyAction(32, targetUnit);
                }
            }
            // Once the target dies targetUnit is cleared, so findTargetEnemy must pick a new
            // target before the next catch call.
            if (monsters[targetUnit].hp <= 0) {
                targetUnit = -1;
            }
        } catch (Exception ex) {
            System.out.println("calCatchDamage error");
        }
    }

    /**
     * Pins the caught enemy's x to holdGap plus its catchOffset ahead of the player. With
     * targetUnit -1 the lookup throws and only the message prints.
     */
    void pinCaughtEnemy() {
        try {
            if (player.facing == 0) {
                monsters[targetUnit].x = player.x + player.holdGap + monsters[targetUnit].catchOffset;
            } else {
                monsters[targetUnit].x = player.x - player.holdGap - monsters[targetUnit].catchOffset;
        }
        } catch (Exception ex) {
            System.out.println("setCatchEnemyPos error");
        }
    }

    /**
     * Loops so that one large experience gain can raise several stages at once.
     */
    void advanceLevel() {
        int repeat = this.one;
        while (repeat == this.one) {
            if (player.exp >= player.expToNext) {
                // Stage caps at 50. Surplus experience is discarded and expToNext becomes 0,
                // which ends the loop.
                if (player.charLevel < 50) {
                    player.exp -= player.expToNext;
                    ++player.charLevel;
                    recalcStats();
                    player.hp = player.maxHp;
                    player.mp = player.maxMp;
                    if (hardMode) {
                        // hardMode, when set, halves the progress points granted per stage: 3
                        // instead of 6.
                        player.skillPoints += 3;
                    } else {
                        player.skillPoints += 6;
                    }
                    saveProgress();
                    // Refreshed after the stage increment, so the next pass compares against the
                    // new stage's requirement. Example: exp 250 with requirements 100
                    // then 120 gives two stages and leaves 30.
                    player.expToNext = getExpToNext();
                    levelUpFlag = this.one;
                    loadImages(textImages, 3, "txt", 3, 3);
                    selectedSlot = -1;
                    for (int index = 0; index < this.enemySlotCount; ++index) {
                        if (monsters[index].hp > 0) {
                            setEnemyAction(10, index);
                            setEnemyMotion(9, index);
                        }
                    }
                    continue;
                }
                player.exp = 0;
                player.expToNext = 0;
                repeat = zero;
                continue;
            }
            repeat = zero;
        }
    }

    void hitAllEnemies() {
        // Base damage comes from battleLog by skillType and the level in flags[252], then a stat
        // term per type is added.
        int damage = battleLog[skillType][flags[252]];
        if (skillType == 0) {
            damage += player.strength + attackBonus;
        } else if (skillType == 1) {
            damage += (player.baseDefense + defenseBonus) * 3;
        } else if (skillType == 2) {
            damage += (player.baseDefense + defenseBonus + player.baseMagic + magicBonus) * 3 / 2;
        } else if (skillType == 3) {
            damage += (player.baseMagic + magicBonus) * 4;
        }
        // rangeLimits is a percentage, so damage 105 at a rate of 80 gives 84.
        int scaledDamage = damage * GameTables.rangeLimits[damageRateIndex] / 100;
        for (int index = 0; index < enemySlotCount; ++index) {
            // Enemies already at zero or below are skipped, so one cast never hits a corpse twice.
            if (monsters[index].hp <= 0) continue;
            System.out.println(new StringBuffer().append("Enemy[iSc].iHp=").append(monsters[index].hp).toString());
            monsters[index].hp -= scaledDamage;
            lastHitEnemy = index;
            if (monsters[index].hp <= 0 && monsters[index].action != 12 && monsters[index].
                    action != 13 && monsters[index].action != 14) {
                monsters[index].hp = 0;
                setEnemyAction(12, index);
                continue;
            }
            setEnemyAction(10, index);
            setEnemyMotion(9, index);
        }
    }

    void flipMonsterFacing(int index) {
        if (monsters[index].facing == 0) {
            monsters[index].facing = 1;
        } else {
            monsters[index].facing = 0;
        }
    }

    /**
     * Opposite of stepForward: steps against the facing direction and leaves anchorX untouched.
     */
    void stepBackward(int steps) {
        if (player.facing == 0) {
            player.x -= steps;
        } else {
            player.x += steps;
        }
    }

    void updateEnemies() {
        try {
            currentEnemy = 0;

            // The bound is the literal 5, not enemySlotCount. One exception anywhere ends the whole
            // pass, so every enemy after the failing one skips this tick.
            while (currentEnemy < 5) {
                switch (monsters[currentEnemy].action) {
                    case 0:
                        if (player.x > monsters[currentEnemy].x) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (monsters[currentEnemy].motionFrame == 2) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }

                        // idleTimer counts down here. Once it drops below zero the
                        // enemy picks a fresh destination in the field.
                        --monsters[currentEnemy].idleTimer;
                        if (monsters[currentEnemy].idleTimer < 0) {
                            // Adding 1 makes the far edge reachable, so the pick lies from the
                            // minimum to the maximum inclusive.
                            monsters[currentEnemy].destX = randomRange(minFieldX, maxFieldX + 1);
                            monsters[currentEnemy].destDepth = randomRange(minDepth, maxDepth + 1);
                            setEnemyAction(1, currentEnemy);
                            if ((monsters[currentEnemy].enemyType == 15 || monsters[currentEnemy].enemyType == 16 || 
                                    monsters[currentEnemy].enemyType == 17 || monsters[currentEnemy].
                                    enemyType == 19) && rollChance(5) == one) {
                                setEnemyAction(34, currentEnemy);
                                monsters[currentEnemy].waitTimer = 10;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        int yCost;
                        if (player.x > monsters[currentEnemy].x) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        // The attack test is a square of half-width noticeRange around the enemy.
                        if (player.depth >= monsters[currentEnemy].depth - monsters[currentEnemy].noticeRange && player.depth <= monsters[currentEnemy].depth + monsters[currentEnemy].noticeRange && 
                                player.x >= monsters[currentEnemy].x - monsters[currentEnemy].noticeRange && player.x <= monsters[currentEnemy].x + monsters[currentEnemy].noticeRange) {

                            if (monsters[currentEnemy].fastApproach == one) {
                                setEnemyAction(7, currentEnemy);
                            } else {
                                yCost = monsters[currentEnemy].enemyType;
                                if (yCost == 2 || yCost == 5 || yCost == 13) {
                                    setEnemyAction(5, currentEnemy);
                                } else {
                                    setEnemyAction(3, currentEnemy);
                                }
                                
                            }
                        } else if (Math.abs(monsters[currentEnemy].destX - monsters[currentEnemy].x) + 
                                Math.abs(monsters[currentEnemy].destDepth - monsters[currentEnemy].depth) < 10) {
                            // Reached when the destination is under 10 away in Manhattan distance.
                            // Example: destination Y 100, X 3 and enemy at Y 94, X 1 give 6 + 2 =
                            // 8. The enemy then idles for 5 to 9 ticks.
                            setEnemyAction(0, currentEnemy);
                            monsters[currentEnemy].idleTimer = randomRange(5, 10);
                        }

                        // Both coordinates go into nextEnemyX and nextEnemyDepth before either is written back,
                        // so the X step still uses the old Y.
                        nextEnemyX = monsters[currentEnemy].x + signum(monsters[currentEnemy].
                                destX - monsters[currentEnemy].x) * monsters[currentEnemy].speed;
                        nextEnemyDepth = monsters[currentEnemy].depth + signum(monsters[currentEnemy]
                                .destDepth - monsters[currentEnemy].depth) * 1;
                        monsters[currentEnemy].x = nextEnemyX;
                        monsters[currentEnemy].depth = nextEnemyDepth;
                        // Only X is clamped; Y can leave the minFieldX to maxFieldX range.
                        clampEnemy(currentEnemy);
                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        break;
                    case 3:
                    case 4:
                        if (player.x > monsters[currentEnemy].x) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (player.depth < monsters[currentEnemy].depth - monsters[currentEnemy].noticeRange || 
                                player.depth > monsters[currentEnemy].depth + monsters[currentEnemy].noticeRange || 
                                player.x < monsters[currentEnemy].x - monsters[currentEnemy].noticeRange || 
                                player.x > monsters[currentEnemy].x + monsters[currentEnemy].noticeRange) {
                            monsters[currentEnemy].destX = randomRange(minFieldX, maxFieldX + 1);
                            monsters[currentEnemy].destDepth = randomRange(minDepth, maxDepth + 1);
                            setEnemyAction(1, currentEnemy);
                        }

                        if (player.pose != 9 && player.pose != 10) {
                            // Target x is holdGap plus catchOffset short of the player, on the
                            // enemy's own side. Example: player at 100, span 20, offset 10, enemy
                            // at 50 facing 0 gives a target of 70, so yCost is 20.
                            yCost = player.x + (monsters[currentEnemy].facing == 0 ? 
                                    -1 : 1) * (player.
                                    holdGap + monsters[currentEnemy].catchOffset) - monsters[currentEnemy].x;
                            nextEnemyX = monsters[currentEnemy].x + signum(yCost) * monsters[currentEnemy].speed;
                            nextEnemyDepth = monsters[currentEnemy].depth + signum(player.
                                    depth - monsters[currentEnemy].depth) * 2;
                        } else {
                            // pose 9 or 10 makes the enemy back away from the player
                            // instead, with a Y factor of 3.
                            nextEnemyX = monsters[currentEnemy].x - signum(player.x - monsters[currentEnemy].x) * 3;
                            nextEnemyDepth = monsters[currentEnemy].depth - signum(player.
                                    depth - monsters[currentEnemy].depth) * 2;
                        }

                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        // tryEnemyAttack runs while x and depth still hold the old position
                        // and nextEnemyX/nextEnemyDepth hold the new one. Writing the new values back first
                        // would hand it equal pairs.
                        tryEnemyAttack();
                        monsters[currentEnemy].x = nextEnemyX;
                        monsters[currentEnemy].depth = nextEnemyDepth;
                        clampEnemy(currentEnemy);
                        break;
                    case 5:
                    case 6:
                        if (player.x > monsters[currentEnemy].x) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (player.depth < monsters[currentEnemy].depth - monsters[currentEnemy].noticeRange || 
                                player.depth > monsters[currentEnemy].depth + monsters[currentEnemy].noticeRange || 
                                player.x < monsters[currentEnemy].x - monsters[currentEnemy].noticeRange || 
                                player.x > monsters[currentEnemy].x + monsters[currentEnemy].noticeRange) {
                            monsters[currentEnemy].destX = randomRange(minFieldX, maxFieldX + 1);
                            monsters[currentEnemy].destDepth = randomRange(minDepth, maxDepth + 1);
                            setEnemyAction(1, currentEnemy);
                        }

                        if (player.pose != 9 && player.pose != 10) {
                            // This group keeps its Y and follows the player only in X, unless
                            // pose is 9 or 10.
                            nextEnemyX = monsters[currentEnemy].x;
                            nextEnemyDepth = monsters[currentEnemy].depth + signum(player.
                                    depth - monsters[currentEnemy].depth) * 2;
                        } else {
                            nextEnemyX = monsters[currentEnemy].x - signum(player.x - monsters[currentEnemy].x) * 3;
                            nextEnemyDepth = monsters[currentEnemy].depth - signum(player.
                                    depth - monsters[currentEnemy].depth) * 2;
                        }

                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        tryEnemyAttack();
                        monsters[currentEnemy].x = nextEnemyX;
                        monsters[currentEnemy].depth = nextEnemyDepth;
                        clampEnemy(currentEnemy);
                        break;
                    case 7:
                    case 8:
                        if (player.x > monsters[currentEnemy].x) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (player.depth < monsters[currentEnemy].depth - monsters[currentEnemy].noticeRange || 
                                player.depth > monsters[currentEnemy].depth + monsters[currentEnemy].noticeRange || 
                                player.x < monsters[currentEnemy].x - monsters[currentEnemy].noticeRange || 
                                player.x > monsters[currentEnemy].x + monsters[currentEnemy].noticeRange) {
                            monsters[currentEnemy].destX = randomRange(minFieldX, maxFieldX + 1);
                            monsters[currentEnemy].destDepth = randomRange(minDepth, maxDepth + 1);
                            setEnemyAction(1, currentEnemy);
                        }

                        if (player.pose != 9 && player.pose != 10) {
                            yCost = player.x + (monsters[currentEnemy].facing == 0 ? 
                                    -1 : 1) * (player.
                                    holdGap + monsters[currentEnemy].catchOffset) - monsters[currentEnemy].x;
                            // Same hold point as states 3 and 4, but stepped with fastSpeed and
                            // drawn with motions 2 and 3.
                            nextEnemyX = monsters[currentEnemy].x + signum(yCost) * monsters[currentEnemy].fastSpeed;
                            nextEnemyDepth = monsters[currentEnemy].depth + signum(player.
                                    depth - monsters[currentEnemy].depth) * 2;
                        } else {
                            nextEnemyX = monsters[currentEnemy].x - signum(player.x - monsters[currentEnemy].x) * 3;
                            nextEnemyDepth = monsters[currentEnemy].depth - signum(player.
                                    depth - monsters[currentEnemy].depth) * 2;
                        }

                        if (monsters[currentEnemy].motionFrame == 2) {
                            setEnemyMotion(3, currentEnemy);
                        } else {
                            setEnemyMotion(2, currentEnemy);
                        }
                        tryEnemyAttack();
                        monsters[currentEnemy].x = nextEnemyX;
                        monsters[currentEnemy].depth = nextEnemyDepth;
                        clampEnemy(currentEnemy);
                        break;
                    case 9:
                        setEnemyAction(0, currentEnemy);
                        setEnemyMotion(4, currentEnemy);
                        break;
                    case 10:
                        setEnemyAction(11, currentEnemy);
                        setEnemyMotion(5, currentEnemy);
                        if (monsters[currentEnemy].facing == 0) {
                            // Knockback of 10 away from the player. Facing 0 was set when the
                            // player had the higher Y, so the enemy is pushed to lower Y.
                            monsters[currentEnemy].x -= 10;
                        } else {
                            monsters[currentEnemy].x += 10;
                        }
                        // State 11 decrements before testing, so 5 keeps the enemy stunned for six
                        // ticks.
                        monsters[currentEnemy].hurtTimer = 5;
                        break;
                    case 11:
                        setEnemyMotion(6, currentEnemy);
                        --monsters[currentEnemy].hurtTimer;
                        if (monsters[currentEnemy].hurtTimer < 0) {
                            setEnemyAction(1, currentEnemy);
                        }
                        break;
                    case 12:
                        setEnemyAction(13, currentEnemy);
                        setEnemyMotion(5, currentEnemy);
                        if (monsters[currentEnemy].facing == 0) {
                            monsters[currentEnemy].x -= 10;
                        } else {
                            monsters[currentEnemy].x += 10;
                        }
                        // dyingTimer is the death countdown for state 13. Starting from 7, it
                        // runs out on the eighth tick.
                        monsters[currentEnemy].dyingTimer = 7;
                        if (rollChance(50) == one) {
                        }
                        break;
                    case 13:
                        setEnemyMotion(6, currentEnemy);
                        --monsters[currentEnemy].dyingTimer;
                        if (monsters[currentEnemy].dyingTimer < 0) {
                            // Kill bookkeeping runs once, on the tick the countdown passes zero.
                            ++killCount;
                            --enemiesLeft;
                            ++totalKills;
                            decideBattleType();
                            // battleType 0 grants full experience and may raise several stages.
                            // battleType 1 converts 30 percent to arenaExp, so 55 experience
                            // gives 16.
                            if (battleType == 0) {
                                grantMateItem();
                                player.exp += monsters[currentEnemy].expReward;
                                totalExp += monsters[currentEnemy].expReward;
                                advanceLevel();
                            } else if (battleType == 1) {
                                arenaExp += monsters[currentEnemy].expReward * 3 / 10;
                            }
                            setEnemyAction(14, currentEnemy);
                            // killCount includes the starting enemies, so the wave ends after
                            // waveEnemyCount kills in total.
                            if (killCount >= waveEnemyCount) {
                                setScreenState(14);
                            }
                        }
                        break;
                    case 14:
                        // Spawning stops once waveEnemyCount enemies have been created, counting those
                        // placed by initEnemies. A slot left here afterwards does nothing more.
                        if (spawnedCount < waveEnemyCount) {
                            resetEnemy(currentEnemy);
                            ++spawnedCount;
                        }
                        break;
                    case 15:
                        setEnemyAction(2, currentEnemy);
                        break;
                    case 16:
                        attackCombo();
                        setEnemyAction(17, currentEnemy);
                        setEnemyMotion(12, currentEnemy);
                        break;
                    case 17:
                        setEnemyAction(1, currentEnemy);
                        break;
                    case 18:
                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            setEnemyAction(19, currentEnemy);
                            setEnemyMotion(12, currentEnemy);
                        }
                        break;
                    case 19:
                        setEnemyAction(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (isPlayerActive() == one && player.depth >= monsters[currentEnemy].depth - 2 && 
                                player.depth <= monsters[currentEnemy].depth + 2) {
                            setPlayerState(9);
                            setPlayerPose(4);
                            attackWith(0, zero);
                        }
                        break;
                    case 20:
                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            setEnemyAction(21, currentEnemy);
                            setEnemyMotion(12, currentEnemy);
                        }
                        break;
                    case 21:
                        setEnemyAction(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (isPlayerActive() == one && player.depth >= monsters[currentEnemy].depth - 2 && 
                                player.depth <= monsters[currentEnemy].depth + 2) {
                            setPlayerState(9);
                            setPlayerPose(4);
                            attackWith(0, zero);
                            setEnemyAction(18, currentEnemy);
                            setEnemyMotion(0, currentEnemy);
                            monsters[currentEnemy].waitTimer = 0;
                        }
                        break;
                    case 22:
                        attackRetreat();
                        setEnemyAction(23, currentEnemy);
                        setEnemyMotion(12, currentEnemy);
                        break;
                    case 23:
                        setEnemyAction(0, currentEnemy);
                        break;
                    case 24:
                        if (monsters[currentEnemy].motionFrame == 14) {
                            setEnemyMotion(13, currentEnemy);
                        } else {
                            setEnemyMotion(14, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            // player.stunTimer -1 marks the player as free. The seize is tried only
                            // then, within attackReach[1] in x, with attackChance[1] passed to
                            // rollChance.
                            if (player.stunTimer == -1 && Math.abs(player.x - monsters[currentEnemy].x) < 
                                    monsters[currentEnemy].attackReach[1] && rollChance(monsters[
                                    currentEnemy].attackChance[1]) == one) {
                                setEnemyAction(26, currentEnemy);
                                setEnemyMotion(12, currentEnemy);
                            } else {
                                setEnemyAction(25, currentEnemy);
                                setEnemyMotion(12, currentEnemy);
                            }
                        }
                        break;
                    case 25:
                        setEnemyAction(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (isPlayerActive() == one && player.depth >= monsters[currentEnemy].depth - 2 && 
                                player.depth <= monsters[currentEnemy].depth + 2 && Math.abs(player.
                                x - monsters[currentEnemy].x) < monsters[currentEnemy].attackReach[0]) {
                            // Reached only within 2 in depth and under attackReach[0] in x.
                            setPlayerState(9);
                            setPlayerPose(8);
                            attackWith(0, zero);
                        }
                        break;
                    case 26:
                        setEnemyAction(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (isPlayerActive() == one && player.depth >= monsters[currentEnemy].depth - 2 && 
                                player.depth <= monsters[currentEnemy].depth + 2 && Math.abs(player.
                                x - monsters[currentEnemy].x) < monsters[currentEnemy].attackReach[1]) {
                            // Seizing a free player sets player.stunTimer to 20. While it is set,
                            // other enemies in state 24 take the plain attack.
                            if (player.stunTimer == -1) {
                                setPlayerState(16);
                                setPlayerPose(14);
                                player.stunTimer = 20;
                            } else {
                                setPlayerState(9);
                                setPlayerPose(8);
                            }
                            attackWith(1, zero);
                            setEnemyAction(24, currentEnemy);
                            monsters[currentEnemy].waitTimer = 2;
                        }
                        break;
                    case 28:
                        setEnemyAction(29, currentEnemy);
                        setEnemyMotion(8, currentEnemy);
                        break;
                    case 29:
                        setEnemyAction(30, currentEnemy);
                        setEnemyMotion(9, currentEnemy);
                        if (monsters[currentEnemy].facing == 0) {
                            monsters[currentEnemy].x -= 10;
                        } else {
                            monsters[currentEnemy].x += 10;
                        }
                        monsters[currentEnemy].hurtTimer = 5;
                        break;
                    case 30:
                        setEnemyMotion(6, currentEnemy);
                        --monsters[currentEnemy].hurtTimer;
                        if (monsters[currentEnemy].hurtTimer < 0) {
                            setEnemyAction(1, currentEnemy);
                        }
                        break;
                    case 32:
                        // On stateId 69 to 78 the enemy remains in this state. findTargetEnemy
                        // excludes only 69 to 74.
                        if (player.stateId >= 69 && player.stateId <= 78) {
                            break;
                        }
                        setEnemyAction(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        break;
                    case 33:
                        if (monsters[targetUnit].hp <= 0) {
                            monsters[targetUnit].hp = 0;
                            setEnemyAction(13, currentEnemy);
                            setEnemyMotion(5, currentEnemy);
                            monsters[targetUnit].dyingTimer = 7;
                        } else {
                            setEnemyAction(11, currentEnemy);
                            setEnemyMotion(5, currentEnemy);
                            monsters[currentEnemy].hurtTimer = 5;
                        }
                        break;
                    case 34:
                        if (monsters[currentEnemy].motionFrame == 15) {
                            setEnemyMotion(16, currentEnemy);
                        } else {
                            setEnemyMotion(15, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            // blastEnemyIndex keeps the index of the enemy that triggered phase 23.
                            blastEnemyIndex = currentEnemy;
                            setScreenState(23);
                            // cursorIndex is set only for enemyType 15, 16, 17 and 19, the types
                            // state 0 sends here. Any other type keeps the previous value.
                            if (monsters[blastEnemyIndex].enemyType == 16) {
                                cursorIndex = 6;
                            } else if (monsters[blastEnemyIndex].enemyType == 15) {
                                cursorIndex = 4;
                            } else if (monsters[blastEnemyIndex].enemyType == 17) {
                                cursorIndex = 5;
                            } else if (monsters[blastEnemyIndex].enemyType == 19) {
                                cursorIndex = 2;
                            }
                            // Pictures are reloaded only when the first slot for this character is
                            // empty. The whole array is dropped and reallocated before loading, so
                            // pictures of the previous character are released first. Slots from
                            // pictureStart to pictureStart + pictureCount - 1 are then filled and
                            // must fit in 19.
                            if (charPictureImages[tables.pictureStart[cursorIndex]] == null) {
                                charPictureImages = null;
                                charPictureImages = new Image[19];
                                System.gc();
                                loadImages(charPictureImages, tables.pictureStart[cursorIndex], "charpicture", 
                                        tables.pictureStart[cursorIndex], tables.pictureCount[
                                    cursorIndex] + tables.pictureStart[cursorIndex] - 1);

                            }
                            battlePlayerIndex = 9;
                            battleMonsterIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                ++currentEnemy;
            }
        } catch (Exception ex) {
            System.out.println("autoEnemyProc Error");
        }
    }

    void clampEnemy(int index) {
        try {
            if (monsters[index].depth < minDepth) {
                monsters[index].depth = minDepth;
            }
            if (monsters[index].depth > maxDepth) {
                monsters[index].depth = maxDepth;
            }
        } catch (Exception ex) {
            System.out.println("checkFeilEnemy error");
        }
    }

    /**
     * spawnedCount ends at enemySlotCount here, so the starting enemies count toward waveEnemyCount. The field
     * loopIndex is left at enemySlotCount afterwards.
     */
    void initEnemies() {
        killCount = 0;
        loadBattleAssets();
        spawnedCount = 0;
        for (loopIndex = 0; loopIndex < enemySlotCount; ++loopIndex) {
            resetEnemy(loopIndex);
            ++spawnedCount;
        }
        initDropSchedule();
    }

	/**
	 * Builds the spawn queue for the current wave and loads frames for its enemy kinds. The old
	 * frame array is dropped first so its images can be collected before new ones load.
	 */
	void loadBattleAssets() //加载图片
	{
          System.out.println("test loading");
            int valueIndex = 0;
               int slotIndex = 0;
		
		for ( int k = 0; k < 60; k++ )
		{
			
			spawnQueue[k] = 0;
		}
		for ( int k = 0; k < 3; k++ )
		{
			
			waveEnemyKinds[k] = -1;
		}
		
											
		// Each stageWaves row starts with its wave count, followed by 8 ints per wave: enemy
		// count, group count, then (id, repeat) pairs at offsets 3+k*2 and 4+k*2.
		if ( battleType == 0 )
		{
			// On the first wave, battleEnemyTotal and enemiesLeft become the total enemy count over all
			// waves of the stage.
			if ( waveIndex == 0 )
			{
				battleEnemyTotal = 0;
                                for ( int k = 0; k < tables.stageWaves[stageIndex][0]; k++ )
				{
					battleEnemyTotal += tables.stageWaves[stageIndex][1 + k * 8];
				}
				enemiesLeft = battleEnemyTotal;
			}
			
			waveEnemyCount = tables.stageWaves[stageIndex][1 + waveIndex * 8];
			
			waveGroupCount = tables.stageWaves[stageIndex][2 + waveIndex * 8];
			
			for ( int k = 0; k < waveGroupCount; k++ )
			{
				for ( int m = 0; m < tables.stageWaves[stageIndex][4 + waveIndex * 8 + k * 2]; m++ )
				{
					spawnQueue[valueIndex++] = tables.stageWaves[stageIndex][3 + waveIndex * 8 + k * 2];
				}
				// The kind is id / 3, so ids 6, 7 and 8 all load kind 2.
				waveEnemyKinds[k] = tables.stageWaves[stageIndex][3 + waveIndex * 8 + k * 2] / 3;
			}
		}
		else if ( battleType == 1 )
		{
			battleEnemyTotal = tables.challengeWaves[arenaRound][0] + player.agility / 3;
			enemiesLeft = battleEnemyTotal;
			waveEnemyCount = battleEnemyTotal;
			// Challenge waves use a single enemy id, so only the first kind slot is filled.
			waveGroupCount = 1;
			for ( int k = 0; k < waveEnemyCount; k++ )
			{
				spawnQueue[valueIndex++] = tables.challengeWaves[arenaRound][1];
				waveEnemyKinds[slotIndex] = tables.challengeWaves[arenaRound][1] / 3;
			}
		}
		// shuffle the spawn order
				for ( int k = 0; k < waveEnemyCount; k++ )
		{
			int randomIndex = randomRange( 0, waveEnemyCount );
			int m = spawnQueue[randomIndex];
			spawnQueue[randomIndex] = spawnQueue[k];
			spawnQueue[k] = m;
		}
	
		
		// Nulling the array before System.gc() lets the previous battle's frames be reclaimed
		// before the new set is allocated.
		enemyImages = null;
		
		System.gc();
		
		enemyImages = new Image[900];
        Image[] images=new Image[45];
                
                
		for ( int k = 0; k < 3; k++ )
		{
			loadImages( faceImages, waveEnemyKinds[k], "face", waveEnemyKinds[k], waveEnemyKinds[k] );
			if ( waveEnemyKinds[k] == 0 || waveEnemyKinds[k] == 1 || waveEnemyKinds[k] == 2 || waveEnemyKinds[k] == 4 || waveEnemyKinds[k] == 5 || waveEnemyKinds[k] == 6 || waveEnemyKinds[k] == 9 || waveEnemyKinds[k] == 10 || waveEnemyKinds[k] == 11 || waveEnemyKinds[k] ==
				12 || waveEnemyKinds[k] == 13 )
			{
				
                    // These kinds ship 25 frames. Frames 0-9 go to slots 0-9 and frames 10-24 to
                    // slots 20-34, so slots 10-19 of the kind stay empty.
                    loadImages(images, 0, "enemy"+waveEnemyKinds[k],0,24);
				for ( int m = 0; m < 10; m++ )
				{
					enemyImages[waveEnemyKinds[k] * 45 + m] = images[m];
				}
				for ( int m = 10; m < 25; m++ )
				{
					enemyImages[waveEnemyKinds[k] * 45 + m + 10] = images[m];
				}
			}
			else if ( waveEnemyKinds[k] == 3 || waveEnemyKinds[k] == 7 || waveEnemyKinds[k] == 15 || waveEnemyKinds[k] == 17 || waveEnemyKinds[k] == 18 )
			{
				// These kinds fill 40 consecutive slots, e.g. kind 3 uses 135-174.
				loadImages( enemyImages, waveEnemyKinds[k] * 45, "enemy"+waveEnemyKinds[k], 0, 39 );
			}
			else if ( waveEnemyKinds[k] == 8 || waveEnemyKinds[k] == 19 )
			{
				// Like the 25-frame kinds, but frames 10-29 land in slots 20-39.
				loadImages(images, 0,  "enemy"+waveEnemyKinds[k],0,29);
				for ( int m = 0; m < 10; m++ )
				{
					enemyImages[waveEnemyKinds[k] * 45 + m] = images[m];
				}
				for ( int m = 10; m < 30; m++ )
				{
					enemyImages[waveEnemyKinds[k] * 45 + m + 10] = images[m];
				}
			}
			else if ( waveEnemyKinds[k] == 14 )
			{
				loadImages( enemyImages, waveEnemyKinds[k] * 45, "enemy"+waveEnemyKinds[k],0,  34 );
			}
			else 	if ( waveEnemyKinds[k] == 16 )
			{
				loadImages( enemyImages, waveEnemyKinds[k] * 45, "enemy"+waveEnemyKinds[k],0,  44 );
			}
		}
		

	}

	/**
	 * Fills monster slot index from the spawn queue entry at spawnedCount. The attack range is read from
	 * the row for the kind (id / 3); all other stats come from the row for the id.
	 */
	void resetEnemy( int index )
	{
		int id = spawnQueue[spawnedCount];
		monsters[index].enemyId = id;
		monsters[index].enemyType = id / 3;
		monsters[index].maxHp = randomRange( tables.monsterStats[id / 3][0], tables.monsterStats[id / 3][1] );
		monsters[index].hp = monsters[index].maxHp;
		monsters[index].attackDamage[0] = tables.monsterStats[id][5];
		// attackDamage[1] is 2.5 times attackDamage[0]; an attackDamage[0] of 10 gives 25.
		monsters[index].attackDamage[1] = monsters[index].attackDamage[0] * 2 + monsters[index].attackDamage[0] / 2;
		monsters[index].attackChance[0] = tables.monsterStats[id][6];
		monsters[index].attackChance[1] = tables.monsterStats[id][7];
		monsters[index].attackChance[2] = tables.monsterStats[id][8];
		
		monsters[index].knockback[0] = tables.monsterStats[id][11];
		monsters[index].knockback[1] = tables.monsterStats[id][12];
		monsters[index].expReward = monsters[index].hp / 40 + monsters[index].attackDamage[0] / 2;
		monsters[index].noticeRange = tables.monsterStats[id][2];
		monsters[index].attackReach[0] = tables.monsterStats[id][9];
		monsters[index].attackReach[1] = tables.monsterStats[id][10];
		monsters[index].speed = tables.monsterStats[id][3];
		monsters[index].fastSpeed = tables.monsterStats[id][4];
		if ( monsters[index].fastSpeed != 0 )
		{
			monsters[index].fastApproach = one;
		}
		else
		{
			monsters[index].fastApproach = zero;
		}
		
		monsters[index].catchOffset = tables.monsterStats[id][13];
		// Spawns off one edge: facing 0 places it at -15 to -30, facing 1 at 335 to 350.
		// facing later decides which way hits push the player.
		if ( rollChance( 50 ) == one )
		{
			monsters[index].x = -15 - randomRange( 0, 15 );
                        monsters[index].facing = 0;
		}
		else
		{
			monsters[index].x = 335 + randomRange( 0, 15 );
			monsters[index].facing = 1;
		}
		// Depth falls within the play band set in startBattle.
		monsters[index].depth = randomRange( minDepth, maxDepth );
		
		setEnemyAction( 0, index );
		if ( rollChance( 50 ) == one )
		{
			setEnemyMotion( 0, index );
		}
		else
		{
			setEnemyMotion( 1, index );
		}
		monsters[index].defense = 0;
		monsters[index].hurtTimer = 0;
	}

	void setEnemyAction( int action, int index )
	{
		monsters[index].action = action;
	}

	void setEnemyMotion( int motion, int index )
	{
		monsters[index].motionFrame = motion;
	}

	/**
	 * Acts only when the player's depth is within 2 of nextEnemyDepth, then snaps nextEnemyDepth to it. currentEnemy
	 * selects the acting monster, and its kind picks the attack routine.
	 */
	void tryEnemyAttack()
	{//怪物行动
                
		if ( player.depth >= nextEnemyDepth - 2 && player.depth <= nextEnemyDepth + 2 )
		{
			nextEnemyDepth = player.depth;
			switch ( monsters[currentEnemy].enemyType )
			{
				case 0:
				case 1:
				case 4:
				case 6:
				case 9:
				case 10:
				case 11:
				case 12:
					attackIfInRange();
					break;
					
				case 2:
				case 5:
				case 13:
					attackIfNear();
					break;
					
				case 14:
				case 17:
				case 18:
				case 3:
				case 7:
					attackWithSpear();
					break;
					
				case 15:
				case 19:
				case 8:
					attackWithBow();
					break;
					
				// Kind 16 has no routine of its own: a 5% chance for action 34 with waitTimer 10,
				// otherwise action 24 with waitTimer 2.
				case 16:
					if ( isPlayerActive() == one )
					{
						if ( rollChance( 5 ) == one )
						{
							setEnemyAction( 34, currentEnemy );
							monsters[currentEnemy].waitTimer = 10;
						}
						else
						{
							setEnemyAction( 24, currentEnemy );
							setEnemyMotion( 14, currentEnemy );
							monsters[currentEnemy].waitTimer = 2;
						}
					}
					
					
            }    
         }  
          
	}

	void attackIfInRange()
	{//是否在攻击范围内
		// The horizontal gap must be strictly below attackReach[0], the near range.
		if ( isPlayerActive() == one && rollChance( monsters[currentEnemy].attackChance[0] ) == one && Math.abs( player.x - monsters[currentEnemy].x ) < monsters[currentEnemy].attackReach[0] )
		{
			setEnemyAction( 15, currentEnemy );
			setEnemyMotion( 12, currentEnemy );
			setPlayerState( 9 );
			setPlayerPose( 8 );
			attackWith( 0, zero );
			if ( monsters[currentEnemy].enemyType == 44 )


			{
				if ( rollChance( monsters[currentEnemy].attackChance[2] ) == one )
				{
					setPlayerState( 16 );
					setPlayerPose( 14 );
					player.stunTimer = 20;
				}
			}
		}
	}

	void attackIfNear()
	{//怪物在邻近作攻击
		if ( isPlayerActive() == one && Math.abs( player.x - monsters[currentEnemy].x ) <= monsters[currentEnemy].attackReach[0] )
		{
			if ( monsters[currentEnemy].enemyType == 5 )
			{
				setEnemyAction( 20, currentEnemy );
				setEnemyMotion( 0, currentEnemy );
				monsters[currentEnemy].waitTimer = 4;
			}
			else
			{
				
				setEnemyAction( 18, currentEnemy );
				setEnemyMotion( 0, currentEnemy );
				monsters[currentEnemy].waitTimer = 4;
			}
		}
	}

	void attackWithSpear()
	{
		if ( isPlayerActive() == one )
		{
			// The far attack (slot 1) needs the player's stunTimer to be -1 and a gap below
			// attackReach[1]; otherwise the near attack is tried.
			if ( rollChance( monsters[currentEnemy].attackChance[1] ) == one && player.stunTimer == -1 && Math.abs( player.x - monsters[currentEnemy].x ) < monsters[currentEnemy].attackReach[1] )
			{
				setEnemyAction( 16, currentEnemy );
				setEnemyMotion( 13, currentEnemy );
				setPlayerState( 9 );
				setPlayerPose( 8 );
				attackWith( 1, zero );
			}
			else if ( rollChance( monsters[currentEnemy].attackChance[0] ) == one && Math.abs( player.x - monsters[currentEnemy].x ) < monsters[currentEnemy].attackReach[0] )
			{
				setEnemyAction( 15, currentEnemy );
				setEnemyMotion( 12, currentEnemy );
				setPlayerState( 9 );
				setPlayerPose( 8 );
				attackWith( 0, zero );
			}
			if ( monsters[currentEnemy].enemyType == 17 )
			{
				if ( rollChance( 5 ) == one )
				{
					setEnemyAction( 34, currentEnemy );
					monsters[currentEnemy].waitTimer = 10;
				}
			}
		}
	}

	void attackCombo()
	{
		if ( isPlayerActive() == one )
		{
			setPlayerState( 9 );
			setPlayerPose( 8 );
			attackWith( 0, zero );
			if ( monsters[currentEnemy].enemyId == 11 || monsters[currentEnemy].enemyId == 23 || monsters[currentEnemy].enemyId == 44 || monsters[currentEnemy].enemyId == 51 || monsters[currentEnemy].enemyId ==
				56 )
			{
				if ( rollChance( monsters[currentEnemy].attackChance[2] ) == one )
				{
					setPlayerState( 16 );
					setPlayerPose( 14 );
					player.stunTimer = 20;
				}
			}
		}
	}

	void attackWithBow()
	{
		if ( isPlayerActive() == one )
		{
			if ( rollChance( monsters[currentEnemy].attackChance[1] ) == one && player.stunTimer == -1 && Math.abs( player.x - monsters[currentEnemy].x ) < monsters[currentEnemy].attackReach[1] )
			{
				setEnemyAction( 22, currentEnemy );
				setEnemyMotion( 13, currentEnemy );
				attackWith( 1, zero );
				setPlayerState( 17 );
				setPlayerPose( 11 );
			}
			else if ( rollChance( monsters[currentEnemy].attackChance[0] ) == one && Math.abs( player.x - monsters[currentEnemy].x ) < monsters[currentEnemy].attackReach[0] )
			{
				setEnemyAction( 15, currentEnemy );
				setEnemyMotion( 12, currentEnemy );
				setPlayerState( 9 );
				setPlayerPose( 8 );
				attackWith( 0, zero );
			}
			if ( monsters[currentEnemy].enemyType == 15 )
			{
				if ( rollChance( 5 ) == one )
				{
					setEnemyAction( 34, currentEnemy );
					monsters[currentEnemy].waitTimer = 10;
				}
			}
			else if ( monsters[currentEnemy].enemyType == 19 )
			{
				if ( rollChance( 5 ) == one )
				{
					setEnemyAction( 34, currentEnemy );
					monsters[currentEnemy].waitTimer = 10;
				}
			}
		}
	}

	void attackRetreat()
	{
		if ( isPlayerActive() == one )
		{
			setPlayerState( 17 );
			setPlayerPose( 11 );
			attackWith( 0, one );
			if ( monsters[currentEnemy].facing == 0 )
			{
				player.x += 50;
			}
			else
			{
				player.x -= 50;
			}
			if ( monsters[currentEnemy].enemyId == 26 || monsters[currentEnemy].enemyId == 45 || monsters[currentEnemy].enemyId == 57 )
			{
				if ( rollChance( monsters[currentEnemy].attackChance[2] ) == one )
				{
					setPlayerState( 16 );
					setPlayerPose( 14 );
					player.stunTimer = 20;
				}
			}
		}
	}

	/**
	 * Player states 10 to 13 cannot be targeted. Each attack routine checks this first.
	 */
	int isPlayerActive()
	{
		if ( player.stateId != 10 && player.stateId != 11 && player.stateId != 12 && player.stateId != 13 )
			return one;
		else
			return zero;
	}

	/**
	 * Applies the hit from table slot slot. The player is pushed +x by a monster with facing 0
	 * and -x by one with facing 1. firstHit == one forces state 10 at once.
	 */
	void attackWith( int slot, int firstHit )
	{
		if ( monsters[currentEnemy].facing == 0 )
		{
			if ( firstHit == one )
			{
				setPlayerState( 10 );
				setPlayerPose( 9 );
				player.forValue = 5;
			}
			else
			{
				if ( player.stateId != 16 )
				{
					setPlayerState( 9 );
					setPlayerPose( 8 );
				}
			}
			pushEnemyNextX( monsters[currentEnemy].knockback[slot] );
			player.x += monsters[currentEnemy].knockback[slot];
			player.hp -= monsters[currentEnemy].attackDamage[slot];
			// hitsTaken counts hits taken. On the third hit it resets and the player goes to state
			// 10 with forValue 5.
			hitsTaken++;
			if ( hitsTaken > 2 )
			{
				hitsTaken = 0;
				setPlayerState( 10 );
				setPlayerPose( 9 );
				player.forValue = 5;
			}
			if ( GameCanvas.debugMode )
			{
				lastStage = 10;
			}
			// Health below zero, not at zero, sends the player to state 12.
			if ( player.hp < 0 )
			{
				setPlayerState( 12 );
				if ( GameCanvas.debugMode )
				{
					lastStage = 3;
				}
			}
		}
		else if ( monsters[currentEnemy].facing == 1 )
		{
			if ( firstHit == one )
			{
				setPlayerState( 10 );
				setPlayerPose( 9 );
				player.forValue = 5;
			}
			else
			{
				if ( player.stateId != 16 )
				{
					setPlayerState( 9 );
					setPlayerPose( 8 );
				}
			}
			pushEnemyNextX( monsters[currentEnemy].knockback[slot] );
			player.x -= monsters[currentEnemy].knockback[slot];
			player.hp -= monsters[currentEnemy].attackDamage[slot];
			hitsTaken++;
			if ( hitsTaken > 2 )
			{
				hitsTaken = 0;
				setPlayerState( 10 );
				setPlayerPose( 9 );
				player.forValue = 5;
			}
			if ( GameCanvas.debugMode )
			{
				lastStage = 10;
			}
			if ( player.hp < 0 )
			{
				setPlayerState( 12 );
				if ( GameCanvas.debugMode )
				{
					lastStage = 3;
				}
			}
		}
	}

	void pushEnemyNextX( int amount )
	{
		if ( monsters[currentEnemy].facing == 0 )
		{
			nextEnemyX += amount;
		}
		else
		{
			nextEnemyX -= amount;
		}
	}

	/**
	 * Hits every monster in reach. Reach is within 3 of the player's depth and, by facing (facing
	 * 0 or 1), within attackReach ahead of x. Monsters in actions 10-14 or 32 are skipped.
	 */
	void hitEnemiesInReach( int slot, int mode )
	{//打怪
		int levelGain = 0;
		if ( player.facing == 0 )
		{
			for ( int m = 0; m < enemySlotCount; m++ )
			{
				if ( monsters[m].action != 10 && monsters[m].action != 11 && monsters[m].action != 12 && monsters[m].action != 13 && monsters[m].action != 14 && monsters[m].action != 32 &&
					monsters[m].depth >= player.depth - 3 && monsters[m].depth <= player.depth + 3 && monsters[m].x >= player.x && monsters[m].x <= player.x + player.attackReach )
				{
					if ( monsters[m].motionFrame == 8 )
					{
						setEnemyAction( 28, m );
					}
					else
					{
						if ( mode == 0 )
						{
							setEnemyAction( 9, m );
						}
						else if ( mode == 1 )
						{
							setEnemyAction( 10, m );
						}
						else if ( mode == 2 )
						{
							setEnemyAction( 28, m );
						}
					}
					// The target is pushed by player.hitPush in the facing direction.
					monsters[m].x += player.hitPush;
					monsters[m].hp -= player.hitDamage[slot];
					// levelGain adds up over every monster hit in one call, then is clamped to
					// 1..10. With hitDamage 120 and baseMagic 45 it is 2 + 2 = 4 for the first
					// monster, 8 after a second. player.mp is capped at maxMp.
					levelGain += player.hitDamage[slot] / 50 + player.baseMagic / 20;
					if ( levelGain == 0 )
					{
						levelGain = 1;
					}
					else if ( levelGain > 10 )
					{
						levelGain = 10;
					}
					player.mp += levelGain;
					if ( player.mp > player.maxMp )
					{
						player.mp = player.maxMp;
					}
					monsters[m].lastDamage = player.hitDamage[slot];
					monsters[m].damagePopupTimer = 3;
					lastHitEnemy = m;
					hitNoteFrames = 5;
					hitCount++;
				}
			}
		}
		else if ( player.facing == 1 )
		{
			for ( int m = 0; m < enemySlotCount; m++ )
			{
				if ( monsters[m].action != 10 && monsters[m].action != 11 && monsters[m].action != 12 && monsters[m].action != 13 && monsters[m].action != 14 && monsters[m].action != 32 &&
					monsters[m].depth >= player.depth - 3 && monsters[m].depth <= player.depth + 3 && monsters[m].x >= player.x - player.attackReach && monsters[m].x <= player.x )
				{
					if ( monsters[m].motionFrame == 8 )
					{
						setEnemyAction( 28, m );
					}
					else
					{
						if ( mode == 0 )
						{
							setEnemyAction( 9, m );
						}
						else if ( mode == 1 )
						{
							setEnemyAction( 10, m );
						}
						else if ( mode == 2 )
						{
							setEnemyAction( 28, m );
						}
					}
					monsters[m].x -= player.hitPush;
					monsters[m].hp -= player.hitDamage[slot];
					levelGain += player.hitDamage[slot] / 50 + player.baseMagic / 20;
					if ( levelGain == 0 )
					{
						levelGain = 1;
					}
					else if ( levelGain > 10 )
					{
						levelGain = 10;
					}
					player.mp += levelGain;
					if ( player.mp > player.maxMp )
					{
						player.mp = player.maxMp;
					}
					monsters[m].lastDamage = player.hitDamage[slot];
					monsters[m].damagePopupTimer = 3;
					lastHitEnemy = m;
					hitNoteFrames = 5;
					hitCount++;
				}
			}
		}
		// Any monster whose value dropped to 0 or below is clamped to 0 and sent to action 12,
		// unless it is already in 12, 13 or 14.
		for ( int m = 0; m < enemySlotCount; m++ )
		{
			if ( monsters[m].hp <= 0 )
			{
				if ( monsters[m].action != 12 && monsters[m].action != 13 && monsters[m].action != 14 )
				{
					monsters[m].hp = 0;
					setEnemyAction( 12, m );
				}
			}
		}
	}

	void applyBlastDamage()
	{
		// Costs twice attackDamage[1], i.e. five times attackDamage[0]: 10 gives 50.
		int damage = monsters[blastEnemyIndex].attackDamage[1] * 2;
		player.hp -= damage;
		player.stunTimer = -1;
		setPlayerState( 10 );
		setPlayerPose( 5 );
		if ( GameCanvas.debugMode )
		{
			lastStage = 10;
		}
		if ( player.hp < 0 )
		{
			setPlayerState( 12 );
			if ( GameCanvas.debugMode )
			{
				lastStage = 30;
			}
		}
	}

	/**
	 * Resets the player and battle state. centerY is 261 / 2 = 130, so the player starts at depth
	 * 150, and monster depth ranges over minDepth 130 to maxDepth 261.
	 */
	void startBattle()
	{
		setPlayerState( 0 );
		setPlayerPose( 0 );
		
		player.caseValue = 17;
		
		player.stunTimer = -1;
		player.x = 160;
		
		player.depth = centerY + 20;
		
		if ( wideEnemyBounds == 0 )
		{
			minDepth = centerY ;
			minFieldX = 175 - centerX;
			maxFieldX = 145+ centerX;
			maxDepth = viewHeight;
		}
		else
		{
			minDepth = centerY ;
			minFieldX = 15 ;
			maxFieldX = 315;
			maxDepth = viewHeight;
		}
		
		
		// -1 marks an empty deck slot.
		for (int k = 0; k < 10; k++ )
		{
                    gainedItems[k] = -1;
                    
		}
		gainedItemCount = 0;
		

		for ( int k = 0; k < 4; k++ )
		{
			this.clearActor( k );
		}
		hitCount = 0;
		hitNoteFrames = -1;
		hitsTaken = 0;
		totalExp = 0;
		
		this.clearItemIds();
		cooldown = -1;
		lootCursor = -1;
		itemGlowFrames = -1;
		
		waveIndex = 0;
		
		
		levelUpFlag = zero;
		this.initEnemies();
	}

	void clearItemIds()
	{
		for ( int k = 0; k < 10; k++ )
		{
			itemIds[k] = 0;
		}
	}

	/**
	 * Clears both rows, then, for stage battles, draws a count for each of the four actor types
	 * and scatters them at random columns below waveEnemyCount.
	 */
	void initDropSchedule()
	{
		for ( loopIndex = 0; loopIndex < 2; loopIndex++ )
		{
			for ( gridLoopIndex = 0; gridLoopIndex < 60; gridLoopIndex++ )
			{
				dropSchedule[loopIndex][gridLoopIndex] = -1;
			}
		}
		
		if ( battleType == 0 )
		{
			for ( gridLoopIndex = 0; gridLoopIndex < 4; gridLoopIndex++ )
			{
				this.clearActor( gridLoopIndex );
			}
			
			for ( gridLoopIndex = 0; gridLoopIndex < 4; gridLoopIndex++ )
			{
				// dropRanges holds a min/max pair per actor type, 8 ints per areaLevel.
				dropCounts[gridLoopIndex] = randomRange( tables.dropRanges[areaLevel * 8 + gridLoopIndex * 2], tables.dropRanges[areaLevel * 8 + gridLoopIndex * 2 + 1] );
			}
			
			// place each actor type into free random slots of the two rows
			for ( loopIndex = 0; loopIndex < 4; loopIndex++ )
			{
				// Retries until the count is placed. If the counts exceed the free cells in
				// columns below waveEnemyCount of both rows, this never ends.
				for ( int h = 0; h != dropCounts[loopIndex]; )
				{
					this.seedFromClock();
					int randomIndex = randomRange( 0, waveEnemyCount );
					if ( dropSchedule[0][randomIndex] == -1 )
					{
						dropSchedule[0][randomIndex] = loopIndex;
						h++;
					}
					else if ( dropSchedule[1][randomIndex] == -1 )
					{
						dropSchedule[1][randomIndex] = loopIndex;
						h++;
					}
				}
			}
		}
	}

	/**
	 * For column killCount, each occupied cell goes to the first free actor. When all four
	 * actors are busy, the cell is skipped.
	 */
	void assignActors()
	{
		for ( int k = 0; k < 2; k++ )
		{
			if ( dropSchedule[k][killCount] != -1 )
			{
				for ( int j = 0; j < 4; j++ )
				{
					if ( actors[j].dropKind == -1 )
					{
						actors[j].dropKind = dropSchedule[k][killCount];
						actors[j].x = randomRange( 15, 305 );
						actors[j].depth = randomRange( minDepth,  maxDepth );
						actors[j].fallHeight = baseHeight;
						break;
					}
				}
			}
		}
	}

	/**
	 * -1 in count marks the actor as free for assignActors.
	 */
	void clearActor( int index )
	{
		actors[index].dropKind = actors[index].x = actors[index].depth = actors[index].fallHeight = actors[index].sparkleTimer = -1;
	}

	/**
	 * Collects every drop within 15 px horizontally and 4 px vertically of the player. One roll is
	 * shared by all drops in the same call. Any exception is caught here and only logged.
	 */
	void checkEatDropItem()
	{

		try
		{
			int roll = randomRange(0, 100000000);

			for (int n = 0; n < 4; n++)
			{
				if (actors[n].x >= player.x - 15 && actors[n].x <= player.x + 15
						&& actors[n].depth >= player.depth - 4 && actors[n].depth <= player.depth + 4)
				{
					// A fallHeight of -1 marks a drop that is already taken. Meeting one returns at
					// once, so drops in later slots are not checked on this call.
					if (actors[n].fallHeight == -1)
					{
						return;
					}

					switch (actors[n].dropKind)
					{
						case 0:

							// goldDropRange holds a min/max pair for each stage, so stage 2 reads
							// entries 4 and 5.
							player.money += randomRange(GameTables.goldDropRange[areaLevel * 2],
									GameTables.goldDropRange[areaLevel * 2 + 1]);
							// Setting fallHeight to -1 and sparkleTimer to 3 marks the drop as taken.
							actors[n].fallHeight = -1;
							actors[n].sparkleTimer = 3;
							break;

						case 1:

							restoreHp();
							actors[n].fallHeight = -1;
							actors[n].sparkleTimer = 3;
							break;

						case 2:

							applyDropBonus();
							advanceLevel();
							actors[n].fallHeight = -1;
							actors[n].sparkleTimer = 3;
							break;

						case 3:

							// an item is only picked up while fewer than 20 are held
							if (flags[SAVE_BAG_COUNT] < 20)
							{
								for (int item = 0; item < 7; item++)
								{
									// The first item whose rate is at least the roll is added, so
									// the rates in each row must rise with the item index. If the
									// roll is above all 7 rates, nothing is added, but the drop is
									// still taken.
									if (roll <= GameTables.itemDropRates[areaLevel][item])
									{
										createRandomItem(item);
										break;
									}
								}
								actors[n].fallHeight = -1;
								actors[n].sparkleTimer = 3;
								break;
							}
							// When the limit is reached, the drop stays on the ground and message
							// 5 is shown instead.
							cooldown = 5;
							break;

						default:
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("checkeatDropItem error");
		}
	}

	/**
	 * The heal amount rises with level tiers, for example 57 at level 12. The result is capped at
	 * maxHp.
	 */
	void restoreHp()
	{

		if (player.charLevel < 5)
		{
			player.hp += 30;
		}
		else if (player.charLevel < 11)
		{
			player.hp += 42;
		}
		else if (player.charLevel < 17)
		{
			player.hp += 57;
		}
		else if (player.charLevel < 25)
		{
			player.hp += 75;
		}
		else if (player.charLevel < 33)
		{
			player.hp += 96;
		}
		else if (player.charLevel < 42)
		{
			player.hp += 120;
		}
		else
		{
			player.hp += 147;
		}

		if (player.hp > player.maxHp)
		{
			player.hp = player.maxHp;
		}
	}

	int signum(int value)
	{

		if (value < 0)
		{
			return -1;
		}
		if (value > 0)
		{
			return 1;
		}
		return 0;
	}

    /**
     * Rebuilds every sum from zero out of the party records, then derives power, maxHp and
     * maxMp. Slot 4 never contributes.
     */
    void recalcStats() {
        int i = 0;
        attackBonus = 0;
        dexterityBonus = 0;
        defenseBonus = 0;
        magicBonus = 0;
        weaponPowerSum = 0;
        weaponLevelSum = 0;
        armorGuardSum = 0;
        // 9 个格子，跳过中间的第 4 格
        for (i = 0; i < 9; i++) {
            if (i != 4) {
                // Field k of party slot i is flags[SAVE_EQUIPMENT + i*8 + k], so slot 2 field 5 is
                // flags[208]. Slots 0..8 fill flags[187..258], and the board copy starts right
                // after them at 259.
                if (this.flags[SAVE_EQUIPMENT + i * 8 + 0] == -1) {//不存在
                    continue;
                }
                // Field 3 picks the group. With 0, fields 5 and 1 are both added into armorGuardSum.
                // With 1, they go to weaponPowerSum and weaponLevelSum. Other values add nothing.
                if (this.flags[SAVE_EQUIPMENT + i * 8 + 3] == 0) {
                    armorGuardSum += this.flags[SAVE_EQUIPMENT + i * 8 + 5];
                    armorGuardSum += this.flags[SAVE_EQUIPMENT + i * 8 + 1];
                } else if (this.flags[SAVE_EQUIPMENT + i * 8 + 3] == 1) {
                    weaponPowerSum += this.flags[SAVE_EQUIPMENT + i * 8 + 5];
                    weaponLevelSum += this.flags[SAVE_EQUIPMENT + i * 8 + 1];
                }
                // Field 6 picks which of the four category sums receives field 7. Values outside
                // 0..3 are ignored.
                if (this.flags[SAVE_EQUIPMENT + i * 8 + 6] == 0) {
                    attackBonus += this.flags[SAVE_EQUIPMENT + i * 8 + 7];
                } else if (this.flags[SAVE_EQUIPMENT + i * 8 + 6] == 1) {
                    dexterityBonus += this.flags[SAVE_EQUIPMENT + i * 8 + 7];
                } else if (this.flags[SAVE_EQUIPMENT + i * 8 + 6] == 2) {
                    defenseBonus += this.flags[SAVE_EQUIPMENT + i * 8 + 7];
                } else if (this.flags[SAVE_EQUIPMENT + i * 8 + 6] == 3) {
                    magicBonus += this.flags[SAVE_EQUIPMENT + i * 8 + 7];
                }
            }
        }
        // The clamps below run only after the maxima are recomputed, so mp and level end within
        // the new limits.
        computeHitDamage();
        player.guard = calcGuard();
        player.maxHp = calcHpTotal();
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
        player.maxMp = calcMpTotal();
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
        }
        player.mpRegen = 1;
        // flags[251] is field 0 of slot 8 (187 + 8*8). A value of 43 gives skillType 1. An
        // empty slot holds -1 and gives -1.
        if (this.flags[251] != -1) {
            skillType = this.flags[251] - 42;
        } else {
            skillType = -1;
        }
    }

    public int rollChance(int threshold) {
        // Returns the int flag one or zero, as compared elsewhere in this class, rather than a
        // boolean.
        if (randomRange(0, 100) < threshold) {
            return one;
        }
        return zero;
    }

    /** The recovery item chosen for key 1 in battle, kept in SAVE_SETTINGS's last slot. */
    void saveRecovery() {
        flags[SAVE_SETTINGS + 3] = itemSlot;
    }

    /**
     * A new hero starts without gold, fame or days behind him; resetPlayer sets the rest and
     * saveProgress then stores all of it.
     */
    void resetPurse() {
        player.money = 0;
        player.fame = 0;
        player.day = 0;
    }

    /**
     * The battle type (0 stage, 1 arena) is chosen when the battle is entered; a kill leaves it
     * as it is.
     */
    void decideBattleType() {
    }

    /** one when the key just pressed is the fire key (OK or 5), else zero. */
    int isFireKey() {
        if (keyCode == -5 || keyCode == KEY_NUM5) {
            return one;
        }
        return zero;
    }

    /** A bonus drop gives a fifth of the experience the hero's next level needs. */
    void applyDropBonus() {
        player.exp += player.expToNext / 5;
    }

    // ===== Cities =====

	void setCommandId(int command) {
		seedFromClock();
		commandId = command;
		dialogOpen = zero;
		stateFrames = -1;
	}

	/**
	 * Command ids match handleCityKeys. 19 and 20 share one screen, and 21 and 22 only draw, with
	 * no key handler.
	 */
	void drawCityScreen() {
		switch (commandId) {
			case 0:
				screen.drawCityMenu();
				break;
			case 1:
				screen.drawCastle();
				break;
			case 2:
				screen.drawSmith();
				break;
			case 3:
				screen.drawSquare();
				break;
			case 4:
				screen.drawGeneralStore();
				break;
			case 5:
				screen.drawInn();
				break;
			case 6:
				screen.drawMerchant();
				break;
			case 7:
				screen.drawLeaveCity();
				break;
			case 8:
				screen.drawSmithBuy();
				break;
			case 9:
				screen.drawSmithSell();
				break;
			case 10:
				screen.drawRefine();
				break;
			case 11:
				screen.drawRefineEquip();
				break;
			case 12:
				screen.drawRefineBag();
				break;
			case 13:
				screen.drawRefineOrbs();
				break;
			case 14:
				screen.drawStoreRecovery();
				break;
			case 15:
				screen.drawSellMaterial();
				break;
			case 16:
				screen.drawMerchantStock();
				break;
			case 17:
				screen.drawConfirm();
				break;
			case 18:
				screen.drawSave();
				break;
			case 19:
			case 20:
				screen.drawOutcome();
				break;
			case 21:
				screen.drawNight();
				break;
			case 22:
				screen.drawRestNight();
				break;
			case 23:
				screen.drawQuestOffers();
				break;
			case 24:
				screen.drawQuestRequest();
				break;
			case 25:
				screen.drawQuestDetails();
				break;
			case 26:
				screen.drawTakeQuest();
				break;
			case 27:
				screen.drawReward();
				break;
			case 28:
				screen.drawRewardPaid();
				break;
			case 29:
				screen.drawNotice();
				break;
			case 30:
				screen.drawRandomEvent();
				break;
			case 31:
				screen.drawTrainingGround();
				break;
			default:
				break;
		}
	}

	void handleCityKeys() {
		switch (commandId) {
			case 0:
				handleCityMenuKeys();
				break;
			case 1:
				handleCastleKeys();
				break;
			case 2:
				handleSmithKeys();
				break;
			case 3:
				handleSquareKeys();
				break;
			case 4:
				handleGeneralStoreKeys();
				break;
			case 5:
				handleInnKeys();
				break;
			case 6:
				handleMerchantKeys();
				break;
			case 7:
				handleLeaveCityKeys();
				break;
			case 8:
				handleSmithBuyKeys();
				break;
			case 9:
				handleSmithSellKeys();
				break;
			case 10:
				handleRefineKeys();
				break;
			case 11:
				handleRefineEquipKeys();
				break;
			case 12:
				handleRefineBagKeys();
				break;
			case 13:
				handleRefineOrbKeys();
				break;
			case 14:
				handleStoreRecoveryKeys();
				break;
			case 15:
				handleSellMaterialKeys();
				break;
			case 16:
				handleMerchantStockKeys();
				break;
			case 17:
				handleConfirmKeys();
				break;
			case 18:
				handleBriefingKeys();
				break;
			case 19:
			case 20:
				handleOutcomeKeys();
				break;
			case 23:
				handleQuestOfferKeys();
				break;
			case 24:
				handleQuestRequestKeys();
				break;
			case 25:
				handleQuestDetailKeys();
				break;
			case 26:
				handleTakeQuestKeys();
				break;
			case 27:
				handleRewardKeys();
				break;
			case 28:
				handleRewardPaidKeys();
				break;
			case 29:
				handleCityQuestionKeys();
				break;
			case 30:
				handleRandomEventKeys();
				break;
			case 31:
				handleTrainingGroundKeys();
				break;
			default:
				break;
		}
	}

	void handleCityMenuKeys() {
		switch (keyCode) {

		case -3:
		case KEY_NUM4:

			// Seven options wrap; adding 7 keeps the left step non-negative.
			subState = (subState + 7 - 1) % 7;

			// Option 5 is skipped while eventStage is zero. If optionLocked is one, the press
			// returns instead and leaves the cursor on 5.
			if((eventStage==zero)&&(subState==5)){

				if(optionLocked==one){
					return;
				}

				subState=4;
			}

			// Option 2 is only offered at citySize 3, and option 1 is not offered at level 1.
			// Left checks 2 before 1 and right checks 1 before 2, so one press skips both; at
			// level 1, left from 3 lands on 0.
			if(citySize!=3&&subState==2){
				subState = 1;
			}
			if(citySize==1&&subState==1){
				subState = 0;
			}

			break;

		case -4:
		case KEY_NUM6:

			subState = (subState + 1) % 7;

			if(citySize==1&&subState==1){
				subState = 2;
			}
			if(citySize!=3&&subState==2){
				subState = 3;
			}

			if((eventStage==zero)&&(subState==5)){

				if(optionLocked==one){
					return;
				}

				subState=6;
			}

			break;

		case -6:
		case -5:
		case KEY_NUM5:
			if (subState == 0) {
				if(isCellFull(cellX,cellY)==one){

					setEvent(1, 3, 214, 2,one);

				}else{
					setEvent(1, 3, 213, 2,one);
				}
				setCommandId(1);
			} else if (subState == 1) {
				setEvent(1, 10, 209, 2, one);
				setCommandId(2);
			}
			else if(subState==2)
			{
				cursorIndex = 8 + randomRange(0,2);
				setEvent(1, cursorIndex, 216, 2,one);
				setCommandId(3);
			}
			else if(subState==3)
			{
				setEvent(1, 13, 215, 5, one);
				setCommandId(4);
			}
			else if(subState==4)
			{

				if(checkQuestDone()==one&&checkQuestPos()==one)
				{
					// Reward text uses two rows per quest step: eventData[1] of 4 gives 179
					// with face 8. From 9 on the face is random.
					textId=171+eventData[1]*2;
					if(eventData[1]<3){
						speakerIndex=7;
					}else if(eventData[1]<6){
						speakerIndex=8;
					}else if(eventData[1]<9){
						speakerIndex=9;
					}else
					{
						speakerIndex=7+randomRange(0,3);
					}
					setEvent(1, speakerIndex, textId, 5,one);
					setCommandId(27);
				}
				else
				{
					setEvent(1, 11, 217, 5, one);
					setCommandId(5);
				}
			}
			else if(subState==5)
			{
				setEvent(1, 12, 218, 5,one);
				setCommandId(6);
			}
			else if(subState==6)
			{
				setEvent(1, 1, 219, 5, one);
				setCommandId(7);

				// The chapter 8 cell (6,3) also starts a scene change to 6 on top of the trade
				// event just set.
				if(chapter==8&&cellX==6&&cellY==3)
				{
					backgroundType=tables.eventMap[cellY][cellX];
					player.mapX=player.mapX+player.moveX;
					player.mapY=player.mapY+player.moveY;

					decodeMapCell();
					stageIndex=pickStageIndex();
					longValue=0;
					battleType=0;

					setGameState(2);

					System.out.println("fadein test11");
					rollStrongEffect();

					fadeSceneIndex=2;
					setScreenState(13);

					System.out.println("State test *************************** = 22");

					System.out.println("Can not Images clear");
					nextScene=6;
					setGameState(9);

					startBattle();

					returnMenu=11;
				}
			}
			// subState is shared with the sub-screens, so every choice opens its sub-screen with
			// the cursor on 0.
			subState=0;
			break;

		case KEY_POUND:
			phase=11;
			menuType=0;
			setMenuState(7);
			setCharacterMenuPage(0);
			System.out.println("State test *************************** = 23");
			loadSceneImages(10);

			actionLock = one;

			charMenuMode = 0;
			break;

        default:
            break;
		}
	}

	void handleCastleKeys() {
		switch (keyCode) {
		case -1:
		case KEY_NUM2:
			if(advanceText()==one){
			// Two options, so up and down both toggle.
			subState=(subState+1)%2;
			}
			break;
		case -2:
		case KEY_NUM8:
			if(advanceText()==one){
			subState=(subState+1)%2;
			}
			break;
		case -7:

			setCommandId(0);
			// Back returns the tile cursor to option 0, which opened this menu.
			subState=0;

			break;

		case -6:
		case -5:
		case KEY_NUM5:
			if (advanceText() == one) {
			if (subState == 0) {
				// Full HP shows message 150 through command 19. Otherwise the battle starts below
				// progress level 3 or on one of the listed chapter cells, and anywhere else
				// message 320 is shown as a notice.
				if(isCellFull(cellX,cellY)==one){
				setCommandId(19);
				textId=150;
				setEvent(1, 1, textId, 5,one);
				}
				else
				{
				if( ( citySize>=3)
					&& ( !((cellX==3)&&(cellY==4)&&(chapter==6)) )
					&& ( !((cellX==6)&&(cellY==3)&&(chapter==7)) )
					&& ( !((cellX==6)&&(cellY==3)&&(chapter==8)) )
					&& ( !((cellX==11)&&(cellY==2)&&(chapter==11)) )
					&& ( !((cellX==13)&&(cellY==5)&&(chapter==11)) )
					&& ( !((cellX==7)&&(cellY==7)&&(chapter==12)) )
					&& ( !((cellX==3)&&(cellY==6)&&(chapter==13)) )
					&& ( !((cellX==7)&&(cellY==4)&&(chapter==13)) )
					&& ( !((cellX==7)&&(cellY==0)&&(chapter==14)) )
					&& ( !((cellX==6)&&(cellY==9)&&(chapter==14)) )
					&& ( !((cellX==6)&&(cellY==3)&&(chapter==15)) )

				)
				{
				setEvent(1, 0, 320, 2, zero);
				setCommandId(29);
				}
				else
				{
					backgroundType=3;
					player.mapX=player.mapX+player.moveX;
					player.mapY=player.mapY+player.moveY;

					decodeMapCell();
					stageIndex=pickStageIndex();
					longValue=0;
					battleType=0;

					setGameState(2);
					// The listed chapter cells pick their own fade-in key; all others use 0.
					if((chapter==8)&&(cellX==6)&&(cellY==3))
					{
						fadeSceneIndex=2;
					}
					else
					if((chapter==12)&&(cellX==7)&&(cellY==7))
					{
						fadeSceneIndex=3;
					}
					else
					if((chapter==14)&&(cellX==6)&&(cellY==9))
					{
						fadeSceneIndex=4;
					}
					else
					if((chapter==14)&&(cellX==7)&&(cellY==0))
					{
						fadeSceneIndex=5;
					}
					else
					if((chapter==15)&&(cellX==6)&&(cellY==3))
					{
						fadeSceneIndex=12;
					}
					else
					{
						fadeSceneIndex=0;
					}
					setScreenState(13);

					System.out.println("State test *************************** = 24");
	         	    nextScene=7;

	         	    setGameState(9);
	         	   System.out.println("fadein test12  iFadeInKey="+fadeSceneIndex);
					rollStrongEffect();

					startBattle();

					returnMenu=11;
				}
				}

			} else if (subState == 1) {
				setCommandId(0);
				subState=0;

			}
			}
			break;

		case KEY_POUND:
			phase=11;
			menuType=1;
			setMenuState(7);
			setCharacterMenuPage(0);
			System.out.println("State test *************************** = 25");
			loadSceneImages(10);

			actionLock = one;

			charMenuMode = 0;
			break;

		default:
			break;
		}
	}

	void handleSmithKeys() {
		switch (keyCode) {
		case -1:
		case KEY_NUM2:
			if(advanceText()==one){
			subState=(subState+4-1)%4;
			}
			break;
		case -2:
		case KEY_NUM8:
			if(advanceText()==one){
			subState=(subState+4+1)%4;
			}
			break;
		case -7:

			setCommandId(0);
			// Back returns the tile cursor to option 1, which opened this menu.
			subState=1;

			break;

		case -6:
		case -5:
		case KEY_NUM5:

			if (advanceText() == one) {
			if (subState == 0) {
				// Options 0 to 2 need arrived to be one. Otherwise the trade event runs and the
				// cursor moves to option 3, which returns to the tile menu.
				if(arrived==one)
				{
				setCommandId(8);

				System.out.println("State test *************************** = 26");
				loadSceneImages(6);
				}
				else{
					showSmithRefusal();
					subState=3;
				}
			}
			else if (subState == 1) {
				if(arrived==one)
				{
				setCommandId(9);
				System.out.println("State test *************************** = 27");
				loadSceneImages(6);
				}
				else{
					showSmithRefusal();
					subState=3;
				}
			}
			else if(subState==2)
			{
				// These state changes run before the arrival check, so they also happen when the
				// trade event is shown instead.
				setPlayerState(0);
				setPlayerPose(0);
				if(arrived==one)
				{
					setEvent(1, 10, 227, 2, zero);
					setCommandId(10);

					System.out.println("State test *************************** = 28");

					loadSceneImages(7);
					bonusSelected=zero;
					itemIndex=0;
					cooldown2=0;
					clearEntry();
					refineState=1;
				}
				else{
					showSmithRefusal();
					subState=3;
				}

			}
			else if(subState==3)
			{
				setCommandId(0);
				subState=1;

			}
			}
			break;

		case KEY_POUND:
			phase=11;
			menuType=2;
			setMenuState(7);
			setCharacterMenuPage(0);
			System.out.println("State test *************************** = 29");
			loadSceneImages(10);

			actionLock = one;

			charMenuMode = 0;
			break;

        default:
            break;
		}

	}

	/**
	 * Reached from tile option 4. The cursor wraps through three options, and adding 3 before
	 * subtracting keeps the modulo non-negative.
	 */
	void handleInnKeys() {
		switch(keyCode) {
			case -1:
			case KEY_NUM2:
			if(advanceText()==one){
			subState=(subState+3-1)%3;
			}
			break;
			case -2:
			case KEY_NUM8:
			if(advanceText()==one){
			subState=(subState+3+1)%3;
			}
			break;
			case -6:
			case -5:
			case KEY_NUM5:
			if(advanceText()==one){
				if(subState==0)
				{
					// Message 250 is rebuilt from 251 each time, so the price never piles up: rank
					// 4 gives 251, then 40, then 252.
					gameData.messages[250]=gameData.messages[251];
					tempText="";
					cost=player.charLevel*10;
					tempText=tempText+cost;
					gameData.messages[250]=gameData.messages[250]+tempText;
					gameData.messages[250]=gameData.messages[250]+gameData.messages[252];
					setEvent(1, 11, 250, 5, zero);
					setCommandId(29);
				}
				else if(subState==1)
				{
					setEvent(1, 11, 341, 5, zero);
					setCommandId(23);
					choiceIndex = 0;
				}
				else if(subState==2)
				{
				setCommandId(0);
				// Returning to the tile menu puts its cursor back on option 4, the one that opened
				// this menu.
				subState=4;
				}
			}
			break;
			// menuType records which screen '#' was pressed on: 0 tile, 1 battle, 2 choice, 5 this
			// menu.
			case KEY_POUND:
			phase=11;
			menuType=5;
			setMenuState(7);
			setCharacterMenuPage(0);
			System.out.println("State test *************************** = 21");
			loadSceneImages(10);
			actionLock = one;
			charMenuMode = 0;
			break;
			case -7:
			setCommandId(0);
			subState=4;
			break;
			default:
			break;
		}
	}

  /**
   * Three-entry vertical menu, subState 0..2. Entry 1 is skipped in both directions while
   * rumourAvailable is zero.
   */
  void handleSquareKeys()
  {
    switch (this.keyCode)
    {
    // Each negative code is paired with the Canvas keypad code for the same move. Input only acts
    // once advanceText() reports 1.
    case -1: 
    case KEY_NUM2: 
      if (advanceText() == this.one)
      {
        // Adding 2 mod 3 steps back one entry: 0 -> 2 -> 1 -> 0.
        this.subState = ((this.subState + 2) % 3);
        if ((this.subState == 1) && (this.rumourAvailable == this.zero)) {
          this.subState = 0;
        }
      }
      break;
    case -2: 
    case KEY_NUM8: 
      if (advanceText() == this.one) {
        this.subState = (++this.subState % 3);
      }
      if ((this.subState == 1) && (this.rumourAvailable == this.zero)) {
        this.subState = 2;
      }
      break;
    case -5: 
    case -6: 
    case KEY_NUM5: 
      if (advanceText() == this.one)
      {
        if (this.subState == 0)
        {
          setEvent(1, this.cursorIndex, 137, 2, this.zero);
          setCommandId(31);
          this.subState = 0;
          break;
        }
        if (this.subState == 1)
        {
          if (this.rumourAvailable == this.one)
          {
            rollRandomEvent();
            setCommandId(30);
          }
        }
        else if (this.subState == 2)
        {
          setCommandId(0);
          this.subState = 2;
        }
      }
      break;
    // '#' (35) leaves for phase 11. menuType records the menu it came from: 3 here, 6 in the
    // confirm menu.
    case KEY_POUND: 
      this.phase = 11;
      this.menuType = 3;
      
      setMenuState(7);
      setCharacterMenuPage(0);
      System.out.println("State test *************************** = 30");
      loadSceneImages(10);
      this.actionLock = this.one;
      this.charMenuMode = 0;
      break;
    case -7: 
      setCommandId(0);
      this.subState = 2;
    }
  }

  /**
   * Two-entry menu, so up and down both just toggle subState between 0 and 1.
   */
  void handleMerchantKeys()
  {
    switch (this.keyCode)
    {
    case -1: 
    case KEY_NUM2: 
      if (advanceText() == this.one) {
        this.subState = ((this.subState + 1) % 2);
      }
      break;
    case -2: 
    case KEY_NUM8: 
      if (advanceText() == this.one) {
        this.subState = (++this.subState % 2);
      }
      break;
    case -5: 
    case -6: 
    case KEY_NUM5: 
      if (advanceText() == this.one)
      {
        if (this.subState == 0)
        {
          setCommandId(16);
          System.out.println("State test *************************** = 31");
          loadSceneImages(6);
          this.shopCursor = 0;
        }
        else if (this.subState == 1)
        {
          setCommandId(0);
          this.subState = 5;
        }
      }
      break;
    case KEY_POUND: 
      this.phase = 11;
      this.menuType = 6;
      
      setMenuState(7);
      setCharacterMenuPage(0);
      System.out.println("State test *************************** = 32");
      loadSceneImages(10);
      this.actionLock = this.one;
      this.charMenuMode = 0;
      break;
    case -7: 
      setCommandId(0);
      this.subState = 5;
    }
  }

  void handleLeaveCityKeys()
  {
    switch (this.keyCode)
    {
    case -7: 
    case KEY_NUM2: 
      if (advanceText() == this.one) {
        if ((this.eventId == 219) || (this.eventId == 430))
        {
          setCommandId(0);
          this.subState = 6;
        }
      }
      break;
    case -5: 
    case KEY_NUM5: 
      if ((advanceText() == this.one) && 
        (this.eventId == 432))
      {
        // Confirming on prompt 432 goes back to prompt 430.
        setEvent(1, 1, 430, 5, this.zero);
        this.stateFrames = -1;
      }
      break;
    case -6: 
    case KEY_NUM1: 
      if (advanceText() == this.one) {
        if (this.eventId == 219)
        {
          // While needsConfirm is set, starting a game first shows prompt 430 instead of calling
          // updateMapSpeed.
          if (this.needsConfirm == this.one)
          {
            setEvent(1, 1, 430, 5, this.zero);
            break;
          }
          this.scrollingX = this.one;
          this.scrollingY = this.one;
          
          updateMapSpeed();
          
          this.stageProgress = this.zero;
          this.eventStage = this.zero;
          
          setMenuState(0);
          System.out.println("State test *************************** = 33");
          this.nextScene = 17;
          setGameState(9);
          // The record is written last, after updateMapSpeed and the progress resets.
          writeSaveRecord();
        }
        else if (this.eventId == 430)
        {
          setEvent(1, 1, 431, 5, this.zero);
          this.stateFrames = -1;
        }
      }
      break;
    }
  }

  /**
   * Six shop items in two rows of three, shopCursor 0..5. dialogOpen 1 means the purchase dialog
   * (event 220) is open; left and right then set confirmChoice instead of moving.
   */
  void handleSmithBuyKeys()
  {
    System.out.println("bTempStr=" + this.dialogOpen);
    
    switch (this.keyCode)
    {
    case -1: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero)) {
        // Adding 3 mod 6 switches rows, so up and down do the same thing, for example 1 <-> 4.
        this.shopCursor = ((this.shopCursor + 3) % 6);
      }
      break;
    case KEY_NUM2: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.zero)
        {
          this.shopCursor = ((this.shopCursor + 3) % 6);
        }
        else if (this.eventId == 220)
        {
          this.dialogOpen = this.zero;
          this.stateFrames = -1;
          this.eventId = 209;
        }
      }
      break;
    case -2: 
    case KEY_NUM8: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero)) {
        this.shopCursor = ((this.shopCursor + 3) % 6);
      }
      break;
    case -4: 
    case KEY_NUM6: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.one) {
          this.confirmChoice = 1;
        } else {
          this.shopCursor = (++this.shopCursor % 6);
        }
      }
      break;
    case -3: 
    case KEY_NUM4: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.one) {
          this.confirmChoice = 0;
        } else {
          // Adding 5 mod 6 steps left with wrap: 0 -> 5.
          this.shopCursor = ((this.shopCursor + 5) % 6);
        }
      }
      break;
    case -5: 
    case -6: 
    case KEY_NUM5: 
      if (advanceText() == this.one) {
        if (this.eventId != 220)
        {
          if (this.dialogOpen == this.one)
          {
            this.dialogOpen = this.zero;
            this.stateFrames = -1;
          }
          else
          {
            setEvent(1, 10, 220, 2, this.zero);
            this.dialogOpen = this.one;
          }
        }
      }
      break;
    case KEY_NUM1: 
      if (advanceText() == this.one) {
        if ((this.dialogOpen == this.one) && (this.eventId == 220))
        {
          // No purchase once flags[SAVE_BAG_COUNT] reaches 20; event 223 is shown instead.
          if (this.flags[SAVE_BAG_COUNT] < 20)
          {
            if (this.player.money >= this.cost)
            {
              // Funds are deducted and saveProgress runs before the item is entered.
              this.player.money -= this.cost;
              
              saveProgress();
              // The table row is (shopLevel - 1) * 6 + shopCursor, for example shopLevel 2 with
              // cursor 4 gives row 10. Columns 0..3 of that row become the entry's fields, with
              // bonusValue added to column 3.
              int itemId = (this.shopLevel - 1) * 6 + this.shopCursor;
              
              int levelNeeded = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.shopCursor)][0];
              
              int group = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.shopCursor)][1];
              
              int slot = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.shopCursor)][2];
              
              int power = this.tables.shopItems[((this.shopLevel - 1) * 6 + this.shopCursor)][3] + (
                this.bonusValue != 0 ? this.bonusValue : 0);
              
              giveItemRecord(itemId, 1, levelNeeded, group, slot, power, -1, -1);
              
              setEvent(1, 10, 221, 2, this.zero);
            }
            else
            {
              setEvent(1, 10, 222, 2, this.zero);
            }
          }
          else {
            setEvent(1, 10, 223, 2, this.zero);
          }
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 224, 2, this.one);
        setCommandId(2);
        System.out.println("State test *************************** = 34");
        releaseSceneImages(6);
        
        this.subState = 0;
        writeSaveRecord();
      }
      break;
    }
  }

  /**
   * Twenty slots in rows of 5, slotIndex 0..19. stateFrames is set to -1 exactly when the cursor
   * crosses between slots 0..9 and 10..19, for example up from 2 gives 17 and down from 7 gives
   * 12.
   */
  void handleSmithSellKeys()
  {
    switch (this.keyCode)
    {
    case -1: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero))
      {
        // Adding 15 mod 20 moves one row up with wrap.
        this.slotIndex = ((this.slotIndex + 15) % 20);
        if (((this.slotIndex >= 5) && (this.slotIndex <= 9)) || (
          (this.slotIndex >= 15) && (this.slotIndex <= 19))) {
          this.stateFrames = -1;
        }
      }
      break;
    case KEY_NUM2: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.zero)
        {
          this.slotIndex = ((this.slotIndex + 15) % 20);
          if (((this.slotIndex >= 5) && (this.slotIndex <= 9)) || (
            (this.slotIndex >= 15) && (this.slotIndex <= 19))) {
            this.stateFrames = -1;
          }
        }
        else if (this.eventId == 225)
        {
          this.dialogOpen = this.zero;
          this.stateFrames = -1;
        }
      }
      break;
    case -2: 
    case KEY_NUM8: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 5) % 20);
        if (((this.slotIndex >= 0) && (this.slotIndex <= 4)) || (
          (this.slotIndex >= 10) && (this.slotIndex <= 14))) {
          this.stateFrames = -1;
        }
      }
      break;
    case -4: 
    case KEY_NUM6: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.one)
        {
          this.confirmChoice = 1;
        }
        else
        {
          this.slotIndex = (++this.slotIndex % 20);
          if ((this.slotIndex == 10) || (this.slotIndex == 0)) {
            this.stateFrames = -1;
          }
        }
      }
      break;
    case -3: 
    case KEY_NUM4: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.one)
        {
          this.confirmChoice = 0;
        }
        else
        {
          // Adding 19 mod 20 steps left. Only 0 -> 19 and 10 -> 9 cross halves.
          this.slotIndex = ((this.slotIndex + 19) % 20);
          if ((this.slotIndex == 9) || (this.slotIndex == 19)) {
            this.stateFrames = -1;
          }
        }
      }
      break;
    case -5: 
    case -6: 
    case KEY_NUM5: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.one)
        {
          if (this.eventId == 226)
          {
            this.dialogOpen = this.zero;
            this.stateFrames = -1;
          }
        }
        else if (this.flags[(SAVE_BAG + this.slotIndex * 8 + 0)] != -1)
        {
          setEvent(1, 10, 225, 2, this.zero);
          
          this.dialogOpen = this.one;
        }
      }
      break;
    case KEY_NUM1: 
      if (advanceText() == this.one) {
        if ((this.dialogOpen == this.one) && (this.eventId == 225))
        {
          // The price is column 1 of sellPrices for the slot's item id. It is credited before
          // removeSlot empties the slot.
          this.player.money += this.tables.costTable[
            this.flags[(SAVE_BAG + this.slotIndex * 8 + 0)]][1];
          removeSlot(this.slotIndex);
          setEvent(1, 10, 226, 2, this.zero);
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 224, 2, this.one);
        setCommandId(2);
        releaseSceneImages(6);
        this.subState = 1;
        writeSaveRecord();
      }
      break;
    }
  }

  /**
   * Refine dialog flow driven by eventId and refineState. refineState 4 is set after paying, 5 and
   * 6 by performRefine on success and failure, and 9 when funds fall short.
   */
  void handleRefineKeys()
  {
    switch (this.keyCode)
    {
    case -5: 
    case -6: 
    case KEY_NUM5: 
      if (advanceText() == this.one) {
        if ((this.refineState == 1) && (this.eventId == 227))
        {
          setEvent(1, 10, 228, 2, this.zero);
        }
        else if ((this.refineState == 2) && (this.eventId == 229))
        {
          setEvent(1, 10, 231, 2, this.zero);
        }
        else if ((this.refineState == 3) && (this.eventId == 236))
        {
          setEvent(1, 10, 237, 2, this.zero);
        }
        else if (this.refineState == 5)
        {
          // A success in chapter 4 with the stage cleared leaves the refine screen altogether.
          if ((this.chapter == 4) && (checkMainQuestClear() == this.one))
          {
            setGameState(2);
            setScreenState(19);
            releaseSceneImages(7);
            releaseSceneImages(5);
            loadSceneImages(11);
            return;
          }
          setEvent(1, 10, 238, 2, this.zero);
          setCommandId(10);
          this.refineState = 7;
          this.bonusSelected = this.zero;
        }
        else if (this.refineState == 6)
        {
          setEvent(1, 10, 240, 2, this.zero);
          setCommandId(10);
          this.refineState = 8;
          this.bonusSelected = this.zero;
        }
        else if (this.refineState == 7)
        {
          if (this.eventId == 238)
          {
            setEvent(1, 10, 239, 2, this.zero);
          }
          else if (this.eventId == 383)
          {
            this.dialogOpen = this.zero;
            this.stateFrames = -1;
            
            setEvent(1, 10, 227, 2, this.zero);
            setCommandId(10);
            this.bonusSelected = this.zero;this.itemIndex = (this.cooldown2 = 0);
            clearEntry();
            this.refineState = 1;
          }
        }
        else if (this.refineState == 8)
        {
          if (this.eventId == 240) {
            setEvent(1, 10, 241, 2, this.zero);
          }
        }
        else if (this.refineState == 9)
        {
          setEvent(1, 10, 209, 2, this.zero);
          setCommandId(2);
          this.subState = 2;
        }
      }
      break;
    case KEY_NUM2: 
      if (advanceText() == this.one)
      {
        if (this.eventId == 228)
        {
          setCommandId(12);
          this.refineSource = 2;
        }
        else if (this.eventId == 231)
        {
          setEvent(1, 10, 236, 2, this.zero);
          setCommandId(10);
          this.refineState = 3;
          this.bonusSelected = this.zero;
        }
        else if (((this.eventId == 237) && (this.refineState == 3)) || 
          (this.eventId == 239) || (this.eventId == 241))
        {
          // Backing out of confirmation 237 with a bonus selected returns that bonus item to its
          // count at flags[183 + itemIndex].
          if ((this.eventId == 237) && (this.refineState == 3) && (this.bonusSelected == this.one))
          {
            this.bonusSelected = this.zero;
            this.flags[183 + this.itemIndex]++;
          }
          setEvent(1, 10, 340, 2, this.zero);
          setCommandId(2);
          System.out.println("State test *************************** = 36");
          releaseSceneImages(7);
          this.subState = 2;
          writeSaveRecord();
        }
      }
      break;
    case KEY_NUM1: 
      if (advanceText() == this.one) {
        if (this.eventId == 228)
        {
          this.actionLock = this.zero;
          resetSlotOrder();
          this.equipSlot = 0;
          setCommandId(11);
          this.refineSource = 1;
        }
        else if (this.eventId == 231)
        {
          setCommandId(13);
        }
        else if ((this.eventId == 237) && (this.refineState == 3))
        {
          if (this.refineSource == 1)
          {
            // The cost is refineCosts[refine level][item id / 6]; for example, level 3 on item id
            // 14 reads refineCosts[3][2]. It is taken here, before any roll, and saved at once.
            this.player.money -= this.tables.refineCosts[
              this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)]][(this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 0)] / 6)];
          }
          else if (this.refineSource == 2)
          {
            this.player.money -= this.tables.refineCosts[
              this.flags[(SAVE_BAG + this.slotIndex * 8 + 1)]][(this.flags[(SAVE_BAG + this.slotIndex * 8 + 0)] / 6)];
          }
          saveProgress();
          this.refineState = 4;
          this.stateFrames = -1;
        }
        else if (this.eventId == 239)
        {
          if (this.refineSource == 1)
          {
            if (this.player.money >= this.tables.refineCosts[
              this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)]][(this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 0)] / 6)])
            {
              if (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 0)] != -1) {
                // Equipment slot 8 caps at refine level 7 and the other slots at 10. At the cap,
                // event 383 is shown instead.
                if (this.equipSlot == 8)
                {
                  if (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)] < 7)
                  {
                    loadEquipRecord();
                    setEvent(1, 10, 229, 2, this.zero);
                    setCommandId(10);
                    this.refineState = 2;
                  }
                  else
                  {
                    setEvent(1, 10, 383, 2, this.zero);
                    this.dialogOpen = this.one;
                  }
                }
                else if (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)] < 10)
                {
                  loadEquipRecord();
                  setEvent(1, 10, 229, 2, this.zero);
                  setCommandId(10);
                  this.refineState = 2;
                }
                else
                {
                  setEvent(1, 10, 383, 2, this.zero);
                  this.dialogOpen = this.one;
                }
              }
              this.stateFrames = -1;
            }
            else
            {
              setEvent(1, 10, 230, 2, this.zero);
              this.refineState = 9;
              this.stateFrames = -1;
            }
          }
          else if (this.refineSource == 2)
          {
            if (this.player.money >= this.tables.refineCosts[
              this.flags[(SAVE_BAG + this.slotIndex * 8 + 1)]][(this.flags[(SAVE_BAG + this.slotIndex * 8 + 0)] / 6)])
            {
              // Item ids 42..46 cap at refine level 7, like equipment slot 8; all others cap at
              // 10.
              if ((this.flags[(SAVE_BAG + this.slotIndex * 8 + 0)] >= 42) && 
                (this.flags[(SAVE_BAG + this.slotIndex * 8 + 0)] <= 46))
              {
                if (this.flags[(SAVE_BAG + this.slotIndex * 8 + 1)] < 7)
                {
                  loadSlot();
                  setEvent(1, 10, 229, 2, this.zero);
                  setCommandId(10);
                  this.refineState = 2;
                }
                else
                {
                  setEvent(1, 10, 383, 2, this.zero);
                  this.dialogOpen = this.one;
                }
              }
              else if (this.flags[(SAVE_BAG + this.slotIndex * 8 + 1)] < 10)
              {
                loadSlot();
                setEvent(1, 10, 229, 2, this.zero);
                setCommandId(10);
                this.refineState = 2;
              }
              else
              {
                setEvent(1, 10, 383, 2, this.zero);
                this.dialogOpen = this.one;
              }
              this.stateFrames = -1;
            }
            else
            {
              setEvent(1, 10, 230, 2, this.zero);
              this.refineState = 9;
              this.stateFrames = -1;
            }
          }
        }
        else if (this.eventId == 241)
        {
          setEvent(1, 10, 227, 2, this.zero);
          this.refineState = 1;
          this.stateFrames = -1;
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 227, 2, this.zero);
        setCommandId(2);
        System.out.println("State test *************************** = 37");
        releaseSceneImages(7);
        this.subState = 2;
        writeSaveRecord();
      }
      break;
    }
  }

  // Rolls the refine attempt for the selected item, applying the chosen bonus first
  void performRefine()
  {
    this.bonusApplied = this.zero;
    
    // Item ids 42..47 (id / 6 == 7) use row 1 of successRates and all others row 0. The column is
    // the refine level before the attempt.
    int tmpRate = this.entryBuffer[0] / 6 == 7 ? 
      this.tables.successRates[1][this.entryBuffer[1]] : 
      this.tables.successRates[0][this.entryBuffer[1]];
    
    seedFromClock();
    if (this.bonusSelected == this.one)
    {
      if (this.itemIndex == 0)
      {
        if (rollChance(this.tables.bonusChances[0]) == this.one)
        {
          this.entryBuffer[5] += 1;
          this.bonusApplied = this.one;
        }
      }
      else if (this.itemIndex == 1)
      {
        if (rollChance(this.tables.bonusChances[1]) == this.one)
        {
          this.entryBuffer[6] = randomRange(0, 4);
          this.bonusApplied = this.one;
        }
      }
      else if (this.itemIndex == 2)
      {
        // Bonus type 2 raises the success chance itself, capped at 100, and always counts as
        // applied. Types 0, 1 and 3 apply only if their own roll succeeds.
        tmpRate += this.tables.bonusChances[2];
        if (tmpRate > 100) {
          tmpRate = 100;
        }
        this.bonusApplied = this.one;
      }
      else if ((this.itemIndex == 3) && 
        (rollChance(this.tables.bonusChances[3]) == this.one))
      {
        this.entryBuffer[6] = randomRange(0, 4);
        // Picks a bonusValues index from the range given by the pair bonusRanges[category * 2] and
        // bonusRanges[category * 2 + 1], where category is item id / 6.
        this.entryBuffer[7] = this.tables.itemIds[randomRange(
          this.tables.rangeTable[(this.entryBuffer[0] / 6 * 2)], 
          this.tables.rangeTable[(this.entryBuffer[0] / 6 * 2 + 1)])];
        this.bonusApplied = this.one;
      }
    }
    if (rollChance(tmpRate) == this.one)
    {
      // On success the raised level is stored back, then the record is reloaded so the buffers
      // match what was stored.
      this.entryBuffer[1] += 1;
      this.stateFrames = -1;
      if (this.refineSource == 1)
      {
        storeEquipRecord();
        loadEquipRecord();
      }
      else if (this.refineSource == 2)
      {
        storeSlot();
        loadSlot();
      }
      recalcStats();
      this.refineState = 5;
    }
    else
    {
      // On failure the item is destroyed: the entry is cleared and the equipment or inventory slot
      // is emptied. Losing slot 8 also resets skillType to -1.
      clearEntry();
      if (this.refineSource == 1)
      {
        if (this.equipSlot == 8) {
          this.skillType = -1;
        }
        clearEquipRecord();
      }
      else if (this.refineSource == 2)
      {
        removeSlot(this.slotIndex);
      }
      this.refineState = 6;
      this.stateFrames = -1;
    }
  }

  /**
   * Equipment slots 0..8 lie in one line, and slot 4 is skipped in both directions. A move is
   * taken only while direction is 2 and no dialog is open. Each move sets direction to 0, so the
   * next move waits until it returns to 2.
   */
  void handleRefineEquipKeys()
  {
    switch (this.keyCode)
    {
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 10, 228, 2, this.zero);
        setCommandId(10);
        this.refineState = 1;
      }
      break;
    case -3: 
    case KEY_NUM4: 
      if ((advanceText() == this.one) && (this.direction == 2) && (
        this.dialogOpen == this.zero))
      {
        // Adding 8 mod 9 steps left with wrap: 0 -> 8, and 5 -> 4 -> 3.
        this.equipSlot = ((this.equipSlot + 8) % 9);
        if (this.equipSlot == 4) {
          this.equipSlot = 3;
        }
        this.moveDirection = 0;
        this.direction = 0;
      }
      break;
    case -4: 
    case KEY_NUM6: 
      if ((advanceText() == this.one) && (this.direction == 2) && (
        this.dialogOpen == this.zero))
      {
        this.equipSlot = (++this.equipSlot % 9);
        if (this.equipSlot == 4) {
          this.equipSlot = 5;
        }
        this.moveDirection = 1;
        this.direction = 0;
      }
      break;
    case -5: 
    case -6: 
    case KEY_NUM5: 
      if (advanceText() == this.one) {
        if (this.dialogOpen == this.one)
        {
          if ((this.eventId == 230) || (this.eventId == 383))
          {
            this.dialogOpen = this.zero;
            this.stateFrames = -1;
          }
        }
        else
        {
          // Slot 6 cannot be refined.
          if (this.equipSlot == 6) {
            return;
          }
          // Slots with a negative id or level are refused here, before those fields could index
          // refineCosts.
          if ((this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)] < 0) || 
            (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 0)] < 0)) {
            return;
          }
          if (this.player.money >= 
            this.tables.refineCosts[
            this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)]][
            (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 0)] / 6)])
          {
            if (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 0)] != -1) {
              if (this.equipSlot == 8)
              {
                if (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)] < 7)
                {
                  loadEquipRecord();
                  setEvent(1, 10, 229, 2, this.zero);
                  setCommandId(10);
                  this.refineState = 2;
                }
                else
                {
                  setEvent(1, 10, 383, 2, this.zero);
                  this.dialogOpen = this.one;
                }
              }
              else if (this.flags[(SAVE_EQUIPMENT + this.equipSlot * 8 + 1)] < 10)
              {
                loadEquipRecord();
                setEvent(1, 10, 229, 2, this.zero);
                setCommandId(10);
                this.refineState = 2;
              }
              else
              {
                setEvent(1, 10, 383, 2, this.zero);
                this.dialogOpen = this.one;
              }
            }
          }
          else
          {
            setEvent(1, 10, 230, 2, this.zero);
            this.dialogOpen = this.one;
          }
        }
      }
      break;
    }
  }

  /**
   * Twenty material counts at flags[SAVE_MATERIALS + slotIndex]. Each sale sells one unit for sellPrices[46 +
   * slotIndex][1]. Every cursor move sets stateFrames to -1.
   */
  void handleSellMaterialKeys()
  {
    switch (this.keyCode)
    {
    case -1: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 15) % 20);
        this.stateFrames = -1;
      }
      break;
    case KEY_NUM2: 
      if (advanceText() == this.one)
      {
        if (this.dialogOpen == this.zero)
        {
          this.slotIndex = ((this.slotIndex + 15) % 20);
          this.stateFrames = -1;
        }
        else if (this.dialogOpen == this.one)
        {
          if (this.eventId == 225)
          {
            this.dialogOpen = this.zero;
            this.stateFrames = -1;
            this.eventId = 215;
          }
        }
      }
      break;
    case -2: 
    case KEY_NUM8: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 5) % 20);
        this.stateFrames = -1;
      }
      break;
    case -4: 
    case KEY_NUM6: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero))
      {
        this.slotIndex = (++this.slotIndex % 20);
        this.stateFrames = -1;
      }
      break;
    case -3: 
    case KEY_NUM4: 
      if ((advanceText() == this.one) && (this.dialogOpen == this.zero))
      {
        this.slotIndex = ((this.slotIndex + 19) % 20);
        this.stateFrames = -1;
      }
      break;
    case -5: 
    case -6: 
    case KEY_NUM5: 
      if ((advanceText() == this.one) && (this.eventId != 225))
      {
        if (this.dialogOpen == this.one)
        {
          this.dialogOpen = this.zero;
          this.stateFrames = -1;
        }
        else
        {
          setEvent(1, 13, 225, 5, this.zero);
          this.dialogOpen = this.one;
        }
      }
      break;
    case KEY_NUM1: 
      if (advanceText() == this.one)
      {
        if (this.dialogOpen == this.one) {
          // A zero count shows event 243 and leaves the dialog open.
          if (this.flags[(SAVE_MATERIALS + this.slotIndex)] > 0)
          {
            this.player.money += this.tables.costTable[(46 + this.slotIndex)][1];
            
            this.flags[(SAVE_MATERIALS + this.slotIndex)] -= 1;
            this.dialogOpen = this.zero;
            this.stateFrames = -1;
            this.eventId = 215;
          }
          else
          {
            setEvent(1, 13, 243, 5, this.zero);
            this.dialogOpen = this.one;
          }
        }
      }
      break;
    case -7: 
      if (advanceText() == this.one)
      {
        setEvent(1, 13, 215, 5, this.one);
        setCommandId(4);
        System.out.println("State test *************************** = 39");
        
        releaseSceneImages(9);
        
        this.subState = 1;
        writeSaveRecord();
      }
      break;
    }
  }

    void handleRefineBagKeys()
    {
        // Digits 2, 4, 5, 6 and 8 are handled together with the negative handset-specific codes for
        // the same direction or select.
        switch(keyCode)
        {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 10, 228, 2, zero);
                    setCommandId(10);
                    refineState = 1;
                }
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if(advanceText() == one)
                {
                    if(dialogOpen == one)
                    {
                        // While a message is up, confirm only dismisses the three messages this
                        // handler raises. Any other event keeps dialogOpen set.
                        if(eventId == 230 || eventId == 383 || eventId == 428)
                        {
                            dialogOpen = zero;
                            stateFrames = -1;
                        }
                        break;
                    }
                    // Each of the 20 slots owns eight ints in flags, starting at index 7, so slot
                    // 3 uses flags[31] and flags[32]. Both fields must be non-negative before they
                    // index slotRanges. The first field divided by 6 picks the column, so a value
                    // of 44 reads column 7.
                    if(flags[SAVE_BAG + slotIndex * 8 + 1] > -1 && flags[SAVE_BAG + slotIndex * 8] > -1 && player.money >= GameTables.refineCosts[flags[SAVE_BAG + slotIndex * 8 + 1]][flags[SAVE_BAG + slotIndex * 8] / 6])
                    {
                        if(flags[SAVE_BAG + slotIndex * 8] != -1)
                        {
                            // First-field values 42 to 46 accept a second field only below 7, and
                            // all others only below 10. Past the limit, message 383 is shown
                            // instead of loading.
                            if(flags[SAVE_BAG + slotIndex * 8] >= 42 && flags[SAVE_BAG + slotIndex * 8] <= 46)
                            {
                                if(flags[SAVE_BAG + slotIndex * 8 + 1] < 7)
                                {
                                    loadSlot();
                                    setEvent(1, 10, 229, 2, zero);
                                    setCommandId(10);
                                    refineState = 2;
                                } else
                                {
                                    setEvent(1, 10, 383, 2, zero);
                                    dialogOpen = one;
                                }
                            } else
                            if(flags[SAVE_BAG + slotIndex * 8 + 1] < 10)
                            {
                                loadSlot();
                                setEvent(1, 10, 229, 2, zero);
                                setCommandId(10);
                                refineState = 2;
                            } else
                            {
                                setEvent(1, 10, 383, 2, zero);
                                dialogOpen = one;
                            }
                        }
                        break;
                    }
                    // Reached when the check above failed. An empty first field gives message 428,
                    // while an empty second field or too little money gives 230.
                    if(flags[SAVE_BAG + slotIndex * 8] == -1)
                    {
                        setEvent(1, 10, 428, 2, zero);
                        dialogOpen = one;
                    } else
                    {
                        setEvent(1, 10, 230, 2, zero);
                        dialogOpen = one;
                    }
                }
                break;

            case -4:
            case KEY_NUM6:
                if(advanceText() == one)
                {
                    if(dialogOpen == one)
                    {
                        confirmChoice = 1;
                        break;
                    }
                    // The 20 slots form two halves of two rows of five (0-9 and 10-19). Stepping
                    // right from 9 or 19 lands on 10 or 0, which is a change of half, so
                    // stateFrames is reset.
                    slotIndex = ++slotIndex % 20;
                    if(slotIndex == 10 || slotIndex == 0)
                    {
                        stateFrames = -1;
                    }
                }
                break;
            case -3:
            case KEY_NUM4:
                if(advanceText() == one)
                {
                    if(dialogOpen == one)
                    {
                        confirmChoice = 0;
                        break;
                    }
                    // Adding 19 instead of subtracting 1 keeps the result non-negative, because
                    // Java's % keeps the sign of the left operand; 0 wraps to 19.
                    slotIndex = (slotIndex + 19) % 20;
                    if(slotIndex == 9 || slotIndex == 19)
                    {
                        stateFrames = -1;
                    }
                }
                break;
            case -2:
            case KEY_NUM8:
                if(advanceText() == one && dialogOpen == zero)
                {
                    // Adding 5 from the lower row of a half lands in the upper row of the other
                    // half, e.g. 7 becomes 12 and 17 becomes 2, which the ranges below detect.
                    slotIndex = (slotIndex + 5) % 20;
                    if((slotIndex >= 0 && slotIndex <= 4) || (slotIndex >= 10 && slotIndex <= 14))
                    {
                        stateFrames = -1;
                    }
                }
                break;
            case -1:
            case KEY_NUM2:
                if(advanceText() == one && dialogOpen == zero)
                {
                    // Adding 15 is a step of -5 modulo 20. Landing in 5-9 or 15-19 means the
                    // cursor left the top row of a half, e.g. 12 becomes 7.
                    slotIndex = (slotIndex + 15) % 20;
                    if((slotIndex >= 5 && slotIndex <= 9) || (slotIndex >= 15 && slotIndex <= 19))
                    {
                        stateFrames = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    void handleRefineOrbKeys()
    {
        switch(keyCode)
        {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 10, 236, 2, zero);
                    setCommandId(10);
                    // bonusSelected tells later code whether this exit consumed an item; both exits
                    // leave with refineState 3.
                    bonusSelected = zero;
                    refineState = 3;
                }
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if(advanceText() == one)
                {
                    if(dialogOpen == one)
                    {
                        dialogOpen = zero;
                        stateFrames = -1;
                        break;
                    }
                    // flags[183 + itemIndex] is the count of that item. With none left, message
                    // 235 is shown and nothing is consumed.
                    if(flags[183 + itemIndex] > 0)
                    {
                        if(itemIndex == 0)
                        {
                            // Item 0 is refused once entryBuffer[5] reaches one below column 3 of
                            // the powerCaps row for entryBuffer[0].
                            if(entryBuffer[5] < GameTables.powerCaps[entryBuffer[0]][3] - 1)
                            {
                                --flags[183 + itemIndex];
                                setEvent(1, 10, 236, 2, zero);
                                setCommandId(10);
                                bonusSelected = one;
                                refineState = 3;
                            } else
                            {
                                setEvent(1, 10, 232, 2, zero);
                                dialogOpen = one;
                            }
                        } else
                        if(itemIndex == 1)
                        {
                            // Items 1 and 3 have opposite requirements: 1 needs entryBuffer[6] to be
                            // other than -1, and 3 needs it to equal -1, so at most one of them
                            // applies at a time.
                            if(entryBuffer[6] != -1)
                            {
                                --flags[183 + itemIndex];
                                setEvent(1, 10, 236, 2, zero);
                                setCommandId(10);
                                bonusSelected = one;
                                refineState = 3;
                            } else
                            {
                                setEvent(1, 10, 233, 2, zero);
                                dialogOpen = one;
                            }
                        } else
                        if(itemIndex == 2)
                        {
                            // Item 2 has no precondition and also sets cooldown2 to 10.
                            --flags[183 + itemIndex];
                            setEvent(1, 10, 236, 2, zero);
                            setCommandId(10);
                            bonusSelected = one;
                            refineState = 3;
                            cooldown2 = 10;
                        } else
                        if(itemIndex == 3)
                        {
                            if(entryBuffer[6] == -1)
                            {
                                --flags[183 + itemIndex];
                                setEvent(1, 10, 236, 2, zero);
                                setCommandId(10);
                                bonusSelected = one;
                                refineState = 3;
                            } else
                            {
                                setEvent(1, 10, 234, 2, zero);
                                dialogOpen = one;
                            }
                        }
                    } else
                    {
                        setEvent(1, 10, 235, 2, zero);
                        dialogOpen = one;
                    }
                }
                break;
            case -4:
            case KEY_NUM6:
                if(advanceText() == one && dialogOpen == zero)
                {
                    itemIndex = ++itemIndex % 4;
                }
                break;
            case -3:
            case KEY_NUM4:
                if(advanceText() == one && dialogOpen == zero)
                {
                    itemIndex = (itemIndex + 3) % 4;
                }
                break;
            default:
                break;
        }
    }

    void handleStoreRecoveryKeys()
    {
        switch(keyCode)
        {
            case -7:
                if(advanceText() == one)
                {
                    setEvent(1, 13, 215, 5, one);
                    setCommandId(4);
                    System.out.println("State test *************************** = 38");
                    releaseSceneImages(9);
                    subState = 0;
                    writeSaveRecord();
                }
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if(advanceText() == one && eventId != 220)
                {
                    if(dialogOpen == one)
                    {
                        dialogOpen = zero;
                        stateFrames = -1;
                        break;
                    }
                    setEvent(1, 13, 220, 5, zero);
                    dialogOpen = one;
                }
                break;
            case -4:
            case KEY_NUM6:
                if(advanceText() == one && dialogOpen == zero)
                {
                    shopCursor = ++shopCursor % 3;
                }
                break;
            case -3:
            case KEY_NUM4:
                if(advanceText() == one && dialogOpen == zero)
                {
                    shopCursor = (shopCursor + 2) % 3;
                }
                break;
            case KEY_NUM1:
                // Key 1 accepts and key 2 declines the purchase prompt. They act only while prompt
                // 220 is shown, and the confirm keys ignore that prompt while it is up.
                if(advanceText() == one && dialogOpen == one && eventId == 220)
                {
                    if(player.money >= cost)
                    {
                        player.money -= cost;
                        saveProgress();
                        // flags[SAVE_MATERIALS + shopCursor] holds one counter per build option; with three
                        // options this touches flags[167] to flags[169].
                        flags[SAVE_MATERIALS + shopCursor] = flags[SAVE_MATERIALS + shopCursor] + 1;
                        dialogOpen = zero;
                        stateFrames = -1;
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
            case KEY_NUM2:
                if(advanceText() == one && dialogOpen == one && eventId == 220)
                {
                    dialogOpen = zero;
                    eventId = 215;
                    stateFrames = -1;
                }
                break;
            default:
                break;
        }
    }

    void handleMerchantStockKeys()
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
            case KEY_NUM5:
                if(advanceText() == one)
                {
                    if(dialogOpen == one)
                    {
                        // After a purchase, dialogOpen stays set with message 221. Only the result
                        // messages 221 to 223 are dismissed by confirm.
                        if(eventId == 221 || eventId == 222 || eventId == 223)
                        {
                            dialogOpen = zero;
                            stateFrames = -1;
                        }
                        break;
                    }
                    // An empty slot (id -1, fewer than six items) offers nothing, as in the sell list.
                    if(merchantStock[shopCursor][0] != -1)
                    {
                        dialogOpen = one;
                        setEvent(1, 12, 220, 5, zero);
                    }
                }
                break;

            case -4:
            case KEY_NUM6:
                if(advanceText() == one && dialogOpen == zero)
                {
                    // Six options in two rows of three. Left and right step by one, while up and
                    // down both add 3, because with two rows either direction reaches the other
                    // row.
                    shopCursor = ++shopCursor % 6;
                }
                break;

            case -3:
            case KEY_NUM4:
                if(advanceText() == one && dialogOpen == zero)
                {
                    shopCursor = (shopCursor + 5) % 6;
                }
                break;

            case -2:
            case KEY_NUM8:
                if(advanceText() == one && dialogOpen == zero)
                {
                    shopCursor = (shopCursor + 3) % 6;
                }
                break;

            case -1:
                if(advanceText() == one && dialogOpen == zero)
                {
                    shopCursor = (shopCursor + 3) % 6;
                }
                break;

            case KEY_NUM1:
                if(advanceText() == one && dialogOpen == one && eventId == 220)
                {
                    // The cap in flags[SAVE_BAG_COUNT] is checked before money, so at 20 or more message 223 is
                    // shown even when the player could pay.
                    if(flags[SAVE_BAG_COUNT] >= 20)
                    {
                        setEvent(1, 12, 223, 5, zero);
                    } else
                    if(player.money >= GameTables.costTable[merchantStock[shopCursor][0]][0])
                    {
                        player.money -= GameTables.costTable[merchantStock[shopCursor][0]][0];
                        saveProgress();
                        loadMerchantEntry();
                        pushBagRecord();
                        setEvent(1, 12, 221, 5, zero);
                    } else
                    {
                        setEvent(1, 12, 222, 5, zero);
                    }
                }
                break;

            // Key 2 doubles as "down" while no prompt is up and as "no" while prompt 220 is shown.
            case KEY_NUM2:
                if(advanceText() == one)
                {
                    if(dialogOpen == zero)
                    {
                        shopCursor = (shopCursor + 3) % 6;
                    } else
                    if(dialogOpen == one && eventId == 220)
                    {
                        dialogOpen = zero;
                        stateFrames = -1;
                    }
                }
                break;

            default:
                break;
        }
    }

    void handleOutcomeKeys()
    {
        if((isFireKey() == one || keyCode == -6) && advanceText() == one)
        {
            if(commandId == 19)
            {
                // Command 19 restores MP to its maximum and the level from savedLevel before
                // saving, so the saved state holds the restored values.
                player.hp = player.maxHp;
                player.mp = player.maxMp;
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

    void handleQuestOfferKeys()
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
            case KEY_NUM5:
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
                    // Each missionOffers type owns two consecutive texts from 170. This picks the even one
                    // and the buy handler picks the odd one; type 4 gives 178 here and 179 there.
                    // Types 0-2, 3-5 and 6-8 map to speakers 7, 8 and 9, while type 9 and above
                    // uses 7 plus randomRange(0, 3).
                    textId = 170 + missionOffers[choiceIndex][0] * 2;
                    if(missionOffers[choiceIndex][0] < 3)
                    {
                        speakerIndex = 7;
                    } else
                    if(missionOffers[choiceIndex][0] < 6)
                    {
                        speakerIndex = 8;
                    } else
                    if(missionOffers[choiceIndex][0] < 9)
                    {
                        speakerIndex = 9;
                    } else
                    {
                        speakerIndex = 7 + randomRange(0, 3);
                    }
                    setEvent(1, speakerIndex, textId, 5, one);
                    setCommandId(24);
                }
                break;

            case -2:
            case KEY_NUM8:
                if(advanceText() == one)
                {
                    choiceIndex = ++choiceIndex % 5;
                }
                break;
            case -1:
            case KEY_NUM2:
                if(advanceText() == one)
                {
                    choiceIndex = (choiceIndex + 4) % 5;
                }
                break;
            default:
                break;
        }
    }

    void handleQuestRequestKeys()
    {
        switch(keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                if (advanceText() == one) {
                    questDetailsRead = zero;
                    setCommandId(25);
                    buildRewardText(missionOffers[choiceIndex][0],
                            missionOffers[choiceIndex][1],
                            missionOffers[choiceIndex][2],
                            missionOffers[choiceIndex][3],
                            cellX, cellY);
                }
                break;

            default:
                break;
        }
    }

    void handleQuestDetailKeys() {
        if ((isFireKey() == one || keyCode == -6) && advanceText() == one)
            questDetailsRead = one;
    }

    void handleTakeQuestKeys() {
        switch (keyCode) {
            case -7:
            case KEY_NUM2:
                if (textEnded == one) {
                    setEvent(1, 11, 342, 5, zero);
                    setCommandId(23);
                }
                break;
            case -6:
            case -5:
            case KEY_NUM1:
            case KEY_NUM5:
                // Only key 1 and -6 accept here. Keys -5 and 53 reach only the text 194 check
                // after this block.
                if ((keyCode == KEY_NUM1 || keyCode == -6) && textEnded == one) {
                    if (textId == 192) {
                        // eventData is the active missionOffers record: [0] is 0 when empty and 1 or 2 when
                        // active, [1] to [4] copy the missionOffers's first four fields, [5] and [6] the
                        // cell, and [7] and [8] missionOffers fields 4 and 5. A type of 10 marks the missionOffers
                        // as special.
                        if (eventData[0] == 0) {
                            clearQuestState();
                            specialPlan = zero;
                            eventData[0] = 1;
                            eventData[1] = missionOffers[choiceIndex][0];
                            eventData[2] = missionOffers[choiceIndex][1];
                            eventData[3] = missionOffers[choiceIndex][2];
                            eventData[4] = missionOffers[choiceIndex][3];
                            eventData[5] = cellX;
                            eventData[6] = cellY;
                            eventData[7] = missionOffers[choiceIndex][4];
                            eventData[8] = missionOffers[choiceIndex][5];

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
                        // addFame gets the old record's eventData[8] before the record is
                        // overwritten below, so this call must stay ahead of the copy.
                        addFame(eventData[8]);
                        saveProgress();
                        clearQuestState();
                        specialPlan = zero;
                        eventData[0] = 1;
                        eventData[1] = missionOffers[choiceIndex][0];
                        eventData[2] = missionOffers[choiceIndex][1];
                        eventData[3] = missionOffers[choiceIndex][2];
                        eventData[4] = missionOffers[choiceIndex][3];
                        eventData[5] = cellX;
                        eventData[6] = cellY;
                        eventData[7] = missionOffers[choiceIndex][4];
                        eventData[8] = missionOffers[choiceIndex][5];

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
                            returnMenu = 26;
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
                            speakerIndex = 7 + randomRange(0, 3);
                        }
                        setEvent(1, speakerIndex, textId, 5, one);
                        setCommandId(27);
                        stateFrames = -1;
                    }
                }

                if ((keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) && advanceText() == one && textId == 194) {
                    setEvent(1, 11, 343, 5, zero);
                    setCommandId(5);
                    choiceIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    void handleRewardKeys() {
        if ((isFireKey() == one || keyCode == -6) && advanceText() == one) {
            setCommandId(28);
        }
    }

    void handleRewardPaidKeys() {

        if (isFireKey() == one || keyCode == -6) {
            // Only an active record is reversed. Clearing and saving the record happen even when
            // it is empty.
            if (eventData[0] >= 1) {
                if (eventData[1] < 9) {
                    // Types below 9 subtract eventData[3] from the counter at 167 + (eventData[2]
                    // - 46), so eventData[2] = 47 adjusts flags[168].
                    flags[SAVE_MATERIALS + (eventData[2] - 46)] = flags[SAVE_MATERIALS + (eventData[2] - 46)] - eventData[3];
                }

                // Type 6 also adds one back to flags[182].
                if (eventData[1] == 6) {
                    flags[182] = flags[182] + 1;
                }

                // Money is refunded from eventData[4] and gold from eventData[7] before
                // saveProgress is called.
                player.money += eventData[4];
                addFame(eventData[7]);
                saveProgress();
            }

            clearQuestState();
            saveEventData();
            setEvent(1, 11, 217, 5, one);
            setCommandId(5);
            subState = 0;
        }
    }

	/**
	 * The cursor cycles through 0..2, and the value 3 is set when the menu is left.
	 */
	void handleGeneralStoreKeys()
	{

		switch (keyCode)
		{
			case -7:

				setCommandId(0);
				subState = 3;
				break;

			case -6:
			case -5:
			case KEY_NUM5:

				if (advanceText() == one)
				{
					if (subState == 0)
					{
						System.out.println("castle mate 1");
						if (castleFlag == one)
						{
							setCommandId(14);
							System.out.println("State test *************************** = 52");
							loadSceneImages(9);
							shopCursor = 0;
							break;
						}
						showStoreRefusal();
						subState = 2;
						break;
					}
					if (subState == 1)
					{
						System.out.println("castle mate 2");
						if (castleFlag == one)
						{
							setCommandId(15);
							System.out.println("State test *************************** = 53");
							loadSceneImages(9);
							break;
						}
						showStoreRefusal();
						subState = 2;
						break;
					}
					if (subState == 2)
					{
						System.out.println("castle mate 3");
						setCommandId(0);
						subState = 3;
					}
				}
				break;

			case -2:
			case KEY_NUM8:

				if (advanceText() == one)
				{
					// The value 3 also wraps back into range here: (3 + 1) % 3 = 1.
					subState = ++subState % 3;
				}
				break;

			case -1:
			case KEY_NUM2:

				if (advanceText() == one)
				{
					// Adding 2 steps back by one without going negative: from 0 this gives 2, and
					// from 3 it gives 2.
					subState = (subState + 2) % 3;
				}
				break;

			case KEY_POUND:

				phase = 11;
				menuType = 4;
				setMenuState(7);
				setCharacterMenuPage(0);
				System.out.println("State test *************************** = 54");
				loadSceneImages(10);
				actionLock = one;
				charMenuMode = 0;
				break;

			default:
				break;
		}
	}

	void handleCityQuestionKeys() {
		if ((keyCode == KEY_NUM1 || keyCode == -6) && textEnded == one) {
			if (advanceText() == one) {
				if (eventId == 250) {
					// cost is shared with the random events, so the price checked here is the last
					// value stored in it.
					if (player.money >= cost) {
						player.money -= cost;
						saveProgress();
						setEvent(1, 11, 253, 5, zero);
						setCommandId(19);
					} else {
						setEvent(1, 11, 222, 5, zero);
					}
				} else if (eventId == 140) {
					if (player.money >= 300) {
						player.money -= 300;
						saveProgress();
						battleType = 1;
						arenaRound = 0;
						arenaExp = 0;
						setGameState(2);
						fadeSceneIndex = 0;
						setScreenState(13);
						// backgroundType is 3 while the calls below run. The last line then replaces it
						// with the kind of the current cell.
						backgroundType = 3;
						System.out.println("State test *************************** = 42");
						nextScene = 8;
						// setGameState is called with 2 and then with 9. The order is kept as it
						// stands.
						setGameState(9);
						System.out.println("fadein test13");
						rollStrongEffect();
						startBattle();
						backgroundType = tables.eventMap[cellY][cellX];
					} else {
						setEvent(1, cursorIndex, 142, 2, zero);
						setCommandId(31);
					}
				} else if (eventId == 418 || eventId == 421 || eventId == 422 || eventId == 423 || eventId == 424
						|| eventId == 426) {
					if (eventId == 418) {
						setEvent(1, 1, 360, 5, zero);
					} else if (eventId == 421) {
						setEvent(1, 1, 366, 5, zero);
					} else if (eventId == 422) {
						setEvent(1, 1, 368, 5, zero);
					} else if (eventId == 423) {
						setEvent(1, 1, 370, 5, zero);
					} else if (eventId == 424) {
						setEvent(1, 1, 372, 5, zero);
					} else if (eventId == 426) {
						setEvent(1, 1, 376, 5, zero);
					}
				}
			}
		} else if ((keyCode == -7 || keyCode == KEY_NUM2) && textEnded == one && advanceText() == one) {
			if (eventId == 250) {
				setEvent(1, 11, 217, 5, one);
				setCommandId(5);
			} else if (eventId == 140) {
				setEvent(1, cursorIndex, 141, 2, zero);
				setCommandId(31);
			} else if (eventId == 418 || eventId == 421 || eventId == 422 || eventId == 423
					|| eventId == 424 || eventId == 426) {
				// remember the declined event for the follow-up text 427
				if (eventId == 418) {
					pendingEvent = 418;
				} else if (eventId == 421) {
					pendingEvent = 421;
				} else if (eventId == 422) {
					pendingEvent = 422;
				} else if (eventId == 423) {
					pendingEvent = 423;
				} else if (eventId == 424) {
					pendingEvent = 424;
				} else if (eventId == 426) {
					pendingEvent = 426;
				}
				setEvent(1, 1, 427, 5, zero);
			}
		}
		// -6 also matches the confirm test above. One press can therefore run both blocks when
		// advanceText() returns one each time.
		if ((keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) && advanceText() == one) {
			if (eventId == 222) {
				setEvent(1, 11, 255, 5, one);
				setCommandId(5);
			} else if (eventId == 320) {
				setEvent(1, 3, 213, 2, one);
				setCommandId(1);
			} else if (eventId == 138) {
				setEvent(1, cursorIndex, 139, 2, zero);
				setCommandId(31);
			} else if (eventId == 142) {
				setEvent(1, cursorIndex, 143, 2, zero);
				setCommandId(31);
			} else if (eventId == 360) {
				player.money += 100;
				saveProgress();
				setEvent(1, 0, 361, 2, zero);
				stateFrames = -1;
			} else if (eventId == 361) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 366) {
				giveItemRecord(0, 1, 1, 1, 0, 1, 2, 4);
				setEvent(1, 0, 367, 2, zero);
				stateFrames = -1;
			} else if (eventId == 367) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 368) {
				addMaterial(1, 10);
				setEvent(1, 0, 369, 2, zero);
				stateFrames = -1;
			} else if (eventId == 369) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 370) {
				giveItemRecord(5, 1, 1, 0, 7, 1, 2, 4);
				setEvent(1, 0, 371, 2, zero);
				stateFrames = -1;
			} else if (eventId == 371) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 372) {
				player.money += 1000;
				saveProgress();
				setEvent(1, 0, 373, 2, zero);
				stateFrames = -1;
			} else if (eventId == 373) {
				// The speaker index is 8 plus a random offset, matching the other entries into
				// dialog 307.
				setEvent(1, 8 + randomRange(0, 2), 307, 2, one);
				setCommandId(3);
				rumourAvailable = zero;
				subState = 2;
			} else if (eventId == 376) {
				giveItemRecord(2, 1, 1, 1, 2, 1, 3, 4);
				setEvent(1, 0, 377, 2, zero);
				stateFrames = -1;
			} else if (eventId == 377) {
				if (returnMenu == 26) {
					textId = 194;
					setEvent(1, 1, textId, 5, zero);
					stateFrames = -1;
				} else if (returnMenu == 3) {
					setEvent(1, 8 + randomRange(0, 2), 307, 2, one);
					setCommandId(3);
					rumourAvailable = zero;
					subState = 2;
				}
			} else if (eventId == 194) {
				setEvent(1, 11, 343, 5, zero);
				setCommandId(5);
				choiceIndex = 0;
			} else if (eventId == 382) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 427) {
				// pendingEvent was stored when the offer was declined. Events 418 to 423 return to
				// command 0, 424 goes to command 3, and 426 continues by returnMenu.
				if (pendingEvent == 418) {
					setCommandId(0);
					subState = 0;
				} else if (pendingEvent == 421) {
					setCommandId(0);
					subState = 0;
				} else if (pendingEvent == 422) {
					setCommandId(0);
					subState = 0;
				} else if (pendingEvent == 423) {
					setCommandId(0);
					subState = 0;
				} else if (pendingEvent == 424) {
					setCommandId(3);
					rumourAvailable = zero;
				} else if (pendingEvent == 426) {
					if (returnMenu == 26) {
						textId = 194;
						setEvent(1, 1, textId, 5, zero);
						stateFrames = -1;
					} else if (returnMenu == 3) {
						setEvent(1, 8 + randomRange(0, 2), 307, 2, one);
						setCommandId(3);
						rumourAvailable = zero;
						subState = 2;
					}
				}
			}
		}
	}

	void handleTrainingGroundKeys() {

		switch (keyCode) {
		default:
			break;

		case -7:
			setEvent(1, cursorIndex, 216, 2, zero);
			setCommandId(3);
			subState = 0;

			break;

		case -6:
		case -5:
		case KEY_NUM5:
			if (advanceText() == one) {
				if (subState == 0) {
					setEvent(1, cursorIndex, 138, 2, zero);
					setCommandId(29);
				} else if (subState == 1) {
					setEvent(1, cursorIndex, 140, 2, zero);
					setCommandId(29);
				} else if (subState == 2) {
					setEvent(1, cursorIndex, 216, 2, zero);
					setCommandId(3);
					subState = 0;
				}
			}

			break;

		case -2:
		case KEY_NUM8:
			if (advanceText() == one) {
				// subState cycles through 0, 1, 2. The pre-increment is applied before the modulo,
				// so 2 becomes 0.
				subState = ++subState % 3;
			}

			break;

		case -1:
		case KEY_NUM2:
			if (advanceText() == one) {
				// Adding 2 modulo 3 steps backwards without going negative. For example, 0 becomes
				// 2.
				subState = (subState + 2) % 3;
			}
			break;
		}
	}

	// For quest type 9 the city is given by item (column) and amount (row).
	void buildRewardText(int questType, int item, int amount, int reward, int cityX, int cityY) {
		tempText = "";
		gameData.messages[169] = "";
		gameData.messages[168] = "";
		gameData.messages[167] = "";
		if (questType >= 0 && questType < 9) {
			gameData.messages[169] = gameData.itemNameList[item] + " ";
			tempText = amount + "个收集/奖励: ";
			gameData.messages[169] = new StringBuffer().append(gameData.messages[169]).append(tempText).toString();
			tempText = "";
			// These types show no fixed reward, so the reward argument is ignored for them.
			if (questType == 0 || questType == 5 || questType == 6 || questType == 7 || questType == 8) {
				tempText = "未定]";
			} else {
				tempText = reward + " 金]";
			}
			gameData.messages[169] = new StringBuffer().append(gameData.messages[169]).append(tempText).toString();
			gameData.messages[168] = gameData.messages[169];
			tempText = "";
			gameData.messages[167] = "任务完成/";
			// gameData.locationTextList is laid out 15 per row, so cityX 4 and cityY 2 give index 34.
			tempText = gameData.locationTextList[cityY * 15 + cityX];
			gameData.messages[167] = new StringBuffer().append(gameData.messages[167]).append(tempText).toString();
			gameData.messages[167] = new StringBuffer().append(gameData.messages[167]).append("去城里的客栈领取奖励]")
					.toString();
		} else if (questType == 9) {
			gameData.messages[169] = gameData.locationTextList[amount * 15 + item];
			gameData.messages[169] = new StringBuffer().append(gameData.messages[169])
					.append("城/运送粮食至客栈！/奖励： ").toString();
			tempText = "";
			tempText = reward + " 金]";
			gameData.messages[169] = new StringBuffer().append(gameData.messages[169]).append(tempText).toString();
			gameData.messages[168] = gameData.messages[169];
		} else if (questType == 10) {
			gameData.messages[169] = gameData.locationTextList[cityY * 15 + cityX];
			gameData.messages[169] = new StringBuffer().append(gameData.messages[169]).append("城/剿灭附近的山贼！/奖励： ")
					.toString();
			tempText = "未定]";
			gameData.messages[169] = new StringBuffer().append(gameData.messages[169]).append(tempText).toString();
			gameData.messages[168] = gameData.messages[169];
			tempText = "";
			gameData.messages[167] = "任务完成/";
			tempText = gameData.locationTextList[cityY * 15 + cityX];
			gameData.messages[167] = new StringBuffer().append(gameData.messages[167]).append(tempText).toString();
			gameData.messages[167] = new StringBuffer().append(gameData.messages[167]).append("去城里的客栈领取奖励]")
					.toString();
		}
	}

	void showSmithRefusal() {
		setEvent(1, 10, randomRange(0, 3) + 210, 2, zero);
	}

    void rollMissions() {
        int retries = 0;
        // Every field starts at -1, so any field a mission type leaves alone reads as -1.
        for (int offer = 0; offer < 4; offer++) {
            for (int field = 0; field < 6; field++) {
                missionOffers[offer][field] = -1;
            }
        }
        seedFromClock();
        for (int offer = 0; offer < 4; offer++) {
            int type = randomRange(0, 11);
            missionOffers[offer][0] = type;
            // Types 0 to 4, 6 and 8 take every field from missionTable. Columns [0] and [1] bound
            // field 1, [2] and [3] bound the count in field 2, [4] is the reward per unit, and [5]
            // and [6] are copied to fields 4 and 5.
            if (type != 0 && type != 1 && type != 2 && type != 3 && type != 4 && type != 6 && type != 8) {
                if (type == 5) {
                    if (rollChance(50) == one) {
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
                    if (rollChance(50) == one) {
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
                            if (cellX != mapData[destination][0] || cellY != mapData[destination][1]) {
                                break;
                            }
                            retries++;
                        }
                        missionOffers[offer][1] = mapData[destination][0];
                        missionOffers[offer][2] = mapData[destination][1];
                        // The reward is 30 per Manhattan step from the player. From (4, 2) to (7,
                        // 6) it is (3 + 4) * 30 = 210.
                        missionOffers[offer][3] = (Math.abs(missionOffers[offer][1] - cellX) + Math.abs(missionOffers[offer][2] - cellY)) * 30;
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

    int checkQuestDone() {
        int result = this.zero;
        try {
            if (eventData[0] >= 1) {
                if (eventData[1] < 9) {
                    // For types below 9, eventData[2] is an id counted from 46 and mapped to flags
                    // counted from 167. Id 46 reads flags[167] and id 50 reads flags[171]. Once
                    // that count reaches eventData[3], status 2 is stored and saved.
                    if (flags[SAVE_MATERIALS + (eventData[2] - 46)] >= eventData[3]) {
                        result = one;
                        eventData[0] = 2;
                        saveEventData();
                    }
                } else if (eventData[1] < 10) {
                    result = one;
                } else if (eventData[1] < 11 && eventData[0] == 2) {
                    result = one;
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
    int checkQuestPos() {
        int result = this.zero;
        try {
            if (eventData[0] >= 1) {
                if (eventData[1] < 9) {
                    if (eventData[5] == cellX && eventData[6] == cellY) {
                        result = one;
                    }
                } else if (eventData[1] < 10) {
                    if (eventData[2] == cellX && eventData[3] == cellY) {
                        result = one;
                        eventData[0] = 2;
                    }
                } else if (eventData[1] < 11 && eventData[5] == cellX && eventData[6] == cellY) {
                    result = one;
                }
            }
        } catch (Exception e) {
            System.out.println("checkSQCompletePos error");
        }
        return result;
    }

    /** 加载已保存数据 */
    void loadMerchantEntry() {
        int i;
        for (i = 0; i < 8; i++) {
            this.entryBuffer[i] = this.merchantStock[shopCursor][i];
        }
    }

    /** 加载格子对应的数据 */
    void loadEquipRecord() {
        int i;
        for (i = 0; i < 8; i++) {
            // This uses the same 8-int party layout as recalcStats, so equipSlot must be 0..8.
            // Slot 9 would land on the board copy at 259.
            this.entryBuffer[i] = this.flags[SAVE_EQUIPMENT + equipSlot * 8 + i];
        }
    }

    /** 保存 buffer 到格子数据 */
    void storeEquipRecord() {
        int i;
        for (i = 0; i < 8; i++) {
            this.flags[SAVE_EQUIPMENT + equipSlot * 8 + i] = this.entryBuffer[i];
        }
    }

    /** 加载存档数据 */
    void loadSlot() {
        int i;

        for (i = 0; i < 8; i++) {
            // Records here start at flags[SAVE_BAG + slotIndex*8]. For example, slotIndex 3 reads
            // flags[31..38].
            this.entryBuffer[i] = this.flags[SAVE_BAG + slotIndex * 8 + i];
        }
    }

	void showStoreRefusal() {
		setEvent(1, 13, randomRange(0, 3) + 210, 5, zero);
	}

	void addMaterial(int materialIndex,int count){
		// The 99 cap is checked once before adding, so 98 plus a count of 5 ends at 103.
		if(flags[SAVE_MATERIALS + materialIndex] < 99){
			for(int i = 0;i < count;i++){
				flags[SAVE_MATERIALS + materialIndex]++;
			}
		}
	}

    /** Takes bag record k out; the later records move up one place, so the bag stays compact. */
    void removeSlot(int k) {
        for (int i = SAVE_BAG + k * 8; i < SAVE_BAG + 19 * 8; i++) {
            flags[i] = flags[i + 8];
        }
        for (int i = SAVE_BAG + 19 * 8; i < SAVE_BAG + 20 * 8; i++) {
            flags[i] = -1;
        }
        flags[SAVE_BAG_COUNT]--;
    }

    /** Writes entryBuffer back to bag record slotIndex (the inverse of loadSlot). */
    void storeSlot() {
        for (int i = 0; i < 8; i++) {
            flags[SAVE_BAG + slotIndex * 8 + i] = entryBuffer[i];
        }
    }

    /** Empties the equipment record equipSlot (a failed refine destroys the item). */
    void clearEquipRecord() {
        for (int i = 0; i < 8; i++) {
            flags[SAVE_EQUIPMENT + equipSlot * 8 + i] = -1;
        }
        recalcStats();
    }

    /** Readies the equipment picker: no slot move in progress. */
    void resetSlotOrder() {
        direction = 2;
        moveDirection = 0;
    }

    /**
     * Readies the city of the cell (citySize, its size, came from decodeMapCell): the
     * blacksmith and the store serve a player whose fame is not negative, and the blacksmith's
     * stock is the item tier of the main quest reached (six tiers).
     */
    void setupCityShops() {
        arrived = player.fame >= 0 ? one : zero;
        castleFlag = arrived;
        shopLevel = Math.min(6, 1 + chapter / 3);
        bonusValue = 0;
    }

    int checkMainQuestClear() {
        int result = this.zero;
        int clearedAreas = 0;
        try {
            // Quest 1 needs progress of only 50, the others need 100. Quest 9, and any number not
            // listed, never clears here.
            switch (chapter) {
                case 1:
                    if (getAreaProgress(4, 1) >= 50) {
                        result = one;
                    }
                    break;
                case 2:
                    if (getAreaProgress(4, 1) == 100 && getAreaProgress(5, 2) == 100) {
                        result = one;
                    }
                    break;
                case 3:
                    if (getAreaProgress(4, 1) == 100 && getAreaProgress(5, 2) == 100 && getAreaProgress(3, 2) == 100
                            && getAreaProgress(4, 3) == 100 && getAreaProgress(5, 3) == 100) {
                        result = one;
                    }
                    break;
                case 4:
                    // board[2][3] drops by one on every call that finds the boss defeated.
                    if (checkWeaponUpgrade() == one) {
                        board[2][3]--;
                        raidMarks[2][3] = 1;
                        saveRaidMarks();
                        saveMapTiles();
                        result = one;
                    }
                    break;
                case 5:
                    if (getAreaProgress(3, 2) == 100) {
                        result = one;
                    }
                    break;
                case 6:
                    if (getAreaProgress(3, 4) == 100) {
                        result = one;
                    }
                    break;
                case 7:
                    if (getAreaProgress(6, 3) == 100) {
                        board[3][6] = 0;
                        saveMapTiles();
                        tables.cellCode[3][6] = 11360;
                        result = one;
                    }
                    break;
                case 8:
                    if (getAreaProgress(6, 3) == 100) {
                        board[3][6] = 0;
                        saveMapTiles();
                        tables.cellCode[3][6] = 11390;
                        result = one;
                    }
                    break;
                case 10:
                    if (getAreaProgress(14, 0) == 100) {
                        result = one;
                    }
                    break;
                case 11:
                    if (getAreaProgress(13, 5) == 100 && getAreaProgress(11, 2) == 100) {
                        result = one;
                    }
                    break;
                case 12:
                    if (getAreaProgress(7, 7) == 100) {
                        result = one;
                    }
                    break;
                case 13:
                    if (getAreaProgress(7, 4) == 100 && getAreaProgress(3, 6) == 100) {
                        result = one;
                    }
                    break;
                case 14:
                    if (getAreaProgress(6, 9) == 100 && getAreaProgress(7, 0) == 100) {
                        result = one;
                    }
                    break;
                case 15:
                    if (getAreaProgress(6, 3) == 100) {
                        result = one;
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
                        result = one;
                    }
                    break;
                default:
                    break;
            }
            if (result == one) {
                // move the player to the hub of the next quest
                if (chapter >= 7 && chapter != 8) {
                    if (chapter >= 10 && chapter < 16) {
                        player.mapX = 14;
                        cellX = 14;
                        player.mapY = 0;
                        cellY = 0;
                    }
                } else {
                    player.mapX = 4;
                    cellX = 4;
                    player.mapY = 2;
                    cellY = 2;
                }
                moveToPosition();
                saveProgress();
            }
        } catch (Exception e) {
            System.out.println("checkClearMainQuest error");
        }
        return result;
    }

    void handleQuestClearKey() {
        switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                // rewards for the main quest just cleared
                if (chapter == 1) {
                    player.money += 100;
                    saveProgress();
                } else if (chapter == 2) {
                    player.money += 300;
                    saveProgress();
                } else if (chapter == 3) {
                    player.money += 500;
                    createItem(9, zero, 0);
                    saveProgress();
                } else if (chapter == 4) {
                    createItem(7, zero, 0);
                    createItem(10, zero, 0);
                } else if (chapter == 5) {
                    createItem(6, zero, 0);
                    createItem(8, zero, 0);
                } else if (chapter == 6) {
                    player.money += 1000;
                    saveProgress();
                } else if (chapter == 7) {
                    player.money += 2000;
                    createItem(15, zero, 0);
                    saveProgress();
                } else if (chapter == 8) {
                    createItem(36, zero, 0);
                } else if (chapter != 9) {
                    if (chapter == 10) {
                        player.money += 3000;
                        saveProgress();
                    } else if (chapter == 11) {
                        player.money += 5000;
                        saveProgress();
                    } else if (chapter == 12) {
                        createItem(43, zero, 0);
                    } else if (chapter == 13) {
                        createItem(37, zero, 0);
                        player.money += 10000;
                    } else if (chapter == 14) {
                        createItem(45, zero, 0);
                    } else if (chapter == 15) {
                        createItem(41, zero, 0);
                        createItem(38, zero, 0);
                    } else if (chapter == 16) {
                        saveClearRecord(one, year, month);
                    }
                }
                // chapter is incremented before the lookup, so mainQuestEvents needs entries up
                // to index 16.
                if (chapter < 16) {
                    setGameState(3);
                    setMenuState(11);
                    setCommandId(17);
                    releaseSceneImages(11);
                    loadSceneImages(11);
                    chapter++;
                    textId = GameText.mainQuestEvents[chapter];
                    loadDialogueEntry();
                    saveChapter();
                    break;
                }
                // Clearing quest 16 sets endingType 4 and hardMode, then shows the credits.
                if (chapter == 16) {
                    endingType = 4;
                    hardMode = true;
                    setGameState(2);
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
    void handleAfterFightTalkKey() {
        if ((isFireKey() == one || keyCode == -6) && advanceText() == one) {
            if (eventId == 103) {
                fadeSceneIndex = 14;
                setScreenState(13);
                System.out.println("fadein test14");
                rollStrongEffect();
                stateFrames = -1;
            } else {
                setScreenState(15);
            }
        }
    }

    void handleLootKey() {
        switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                // Loot is taken only when stateFrames is above 1. Entries of -1 in gainedItems are
                // empty slots and get no image.
                if (stateFrames > 1) {
                    addLootToInventory();
                    saveProgress();
                    setScreenState(16);
                    for (int index = 0; index < 10; index++) {
                        if (gainedItems[index] != -1) {
                            loadImages(itemImages, gainedItems[index], "item", gainedItems[index], gainedItems[index]);
                        }
                    }
                    lootCursor = 0;
                    levelUpFlag = zero;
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
            case KEY_NUM5:
                advanceAreaProgress();
                // The main quest check comes first and may move and save the player. When it
                // clears, the first-victory and mission branches are skipped.
                if (checkMainQuestClear() == one) {
                    setGameState(2);
                    System.out.println("test battleResult2");
                    setScreenState(19);
                    System.out.println("State test *************************** = 44");
                    releaseSceneImages(3);
                    loadSceneImages(11);
                    break;
                }
                if (areaType > 0) {
                    // Only a victory with no main quest yet sets flags[SAVE_FLAG] and starts quest 1.
                    // Later victories roll new mission offers instead.
                    if (chapter == 0) {
                        flags[SAVE_FLAG] = one;
                        System.out.println("test battleResult3");
                        setGameState(3);
                        setMenuState(11);
                        setCommandId(17);
                        System.out.println("State test *************************** = 45");
                        releaseSceneImages(3);
                        loadSceneImages(4);
                        chapter = 1;
                        saveChapter();
                        textId = GameText.mainQuestEvents[chapter];
                        loadDialogueEntry();
                        break;
                    }
                    rollMissions();
                    System.out.println("test battleResult4");
                    setGameState(3);
                    setMenuState(11);
                    setCommandId(0);
                    System.out.println("State test *************************** = 46");
                    nextScene = 13;
                    setGameState(9);
                    subState = 0;
                    randomizeEnemyPositions();
                    break;
                }
                setGameState(3);
                System.out.println("State test *************************** = 47");
                nextScene = 18;
                setGameState(9);
                resetBattle();
                System.out.println("test battleResult5");
                // at 30% health or less the player is warned, otherwise a revive is offered
                if (player.hp <= player.maxHp * 3 / 10) {
                    setMenuState(4);
                    setEvent(1, 1, 382, 5, one);
                } else {
                    setMenuState(0);
                    if (advanceClock() == one) {
                        setEvent(1, 1, 147, 5, zero);
                        setMenuState(17);
                        mapMessageStep = 12;
                    }
                }
                randomizeEnemyPositions();
                break;
            case -4:
            case KEY_NUM6:
                // The ten loot slots form two rows of five. Right wraps 9 to 0, left adds 9 to
                // wrap 0 to 9, and up or down adds 5 to change row, so 7 goes to 2.
                lootCursor = ++lootCursor % 10;
                break;
            case -3:
            case KEY_NUM4:
                lootCursor = (lootCursor + 9) % 10;
                break;
            case -2:
            case KEY_NUM8:
                lootCursor = (lootCursor + 5) % 10;
                break;
            case -1:
            case KEY_NUM2:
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
        if ((isFireKey() == one || keyCode == -6) && advanceText() == one) {
            if (eventId == 323) {
                setEvent(1, 0, 324, 2, zero);
                stateFrames = -1;
            } else if (eventId == 324) {
                endingType = 3;
                setScreenState(12);
            }
        }
    }

    void handleArenaResultKey() {
        // Key 1 or -6, once the result is ready and the text is 325 to 338, raises the rank and
        // starts the next arena battle. Key 2 or -7 takes the reward and ends with text 256 below
        // rank 3, or 258 otherwise.
        if (keyCode != KEY_NUM1 && keyCode != -6 || textEnded != one) {
            if ((keyCode == KEY_NUM2 || keyCode == -7) && textEnded == one && advanceText() == one && eventId >= 325 && eventId <= 338) {
                player.money += GameTables.challengeWaves[arenaRound][2];
                player.exp += arenaExp;
                advanceLevel();
                saveProgress();
                if (arenaRound < 3) {
                    setEvent(1, cursorIndex, 256, 2, zero);
                } else {
                    setEvent(1, cursorIndex, 258, 2, zero);
                }
            }
        } else if (advanceText() == one && eventId >= 325 && eventId <= 338) {
            arenaRound++;
            fadeSceneIndex = 0;
            setScreenState(13);
            startBattle();
            System.out.println("fadein test15");
            rollStrongEffect();
            fadeSpeed = 3;
        }
        // Texts 256 to 258 and 339 close the arena and return to the menu. The reward is paid here
        // only for text 339.
        if ((keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -6) && advanceText() == one && (eventId == 256 || eventId == 257 || eventId == 258 || eventId == 339)) {
            if (eventId == 339) {
                player.money += GameTables.challengeWaves[arenaRound][2];
                player.exp += arenaExp;
                advanceLevel();
                saveProgress();
            }
            setEvent(1, cursorIndex, 216, 2, one);
            setGameState(3);
            setMenuState(11);
            setCommandId(3);
            System.out.println("State test *************************** = 48");
            nextScene = 14;
            setGameState(9);
            System.out.println("arenaresult keypress!!!!!!!!!!!!!!!!!!!!!1");
            subState = 2;
            randomizeEnemyPositions();
            stateFrames = -1;
        }
    }

    /**
     * The loot went into the bag as it dropped (createRandomItem, grantMateItem) and the gold and
     * experience into the hero as they were won; taking it keeps the bag in the record store.
     */
    void addLootToInventory() {
        writeSaveRecord();
    }

    /**
     * Leaving a battle for the map: the battle's keys and tallies are dropped.
     */
    void resetBattle() {
        clearKeyQueue();
        totalExp = 0;
        totalKills = 0;
        hitCount = 0;
    }

    /**
     * The credits (screen 12 with endingType 4) run from frame 0; their draw method ends them.
     */
    void startCredits() {
        stateFrames = 0;
    }

    /** The hero set on another cell: the map shows him standing there, and the save keeps it. */
    void moveToPosition() {
        player.moving = zero;
        viewOffsetX = 0;
        viewOffsetY = 0;
        saveMapTiles();
    }

    // ===== World map =====
    // Continue, the world map, the region menus and their results, the month and its taxes.

    void drawMenuByState() {
        switch (panelState) {
            case 0:
                screen.updateScroll();
                break;
            case 1:
                screen.drawRegionMenu();
                break;
            case 2:
                screen.drawExploreMenu();
                break;
            case 3:
                screen.drawActionMenu();
                break;
            case 4:
                screen.drawMapMessage();
                break;
            case 6:
                screen.drawSmallMap();
                break;
            case 7:
                renderCharacterMenu();
                break;
            case 8:
                screen.drawCityCellMenu();
                break;
            case 11:
                drawCityScreen();
                break;
            case 13:
                screen.drawDonationResult();
                break;
            case 14:
                screen.drawPlunderResult();
                break;
            case 15:
                screen.drawActionProc();
                break;
            case 16:
                screen.drawSearchResult();
                break;
            case 17:
                screen.drawMessagePanel();
                break;
            // States 17 and 18 share this panel but handle keys through different handlers.
            case 18:
                screen.drawMessagePanel();
                break;
            case 19:
                screen.drawSystemMenu();
                break;
            default:
                break;
        }
    }

    void dispatchMenuKeys() {
        switch (panelState) {
            case 0:
                handleMapKey();
                break;
            case 1:
                handleRegionMenuKeys();
                break;
            case 2:
                handleExploreMenuKeys();
                break;
            case 3:
                handleActionMenuKeys();
                break;
            case 4:
                handleMapQuestionKeys();
                break;
            case 6:
                // Key -7 or 0 closes the small map and returns to menu state 0.
                if (keyCode == -7) {
                    setMenuState(0);
                } else if (keyCode == KEY_NUM0) {
                    setMenuState(0);
                }
                break;
            case 7:
                handleCharacterMenuKeys();
                break;
            case 8:
                handleCityCellKeys();
                break;
            case 11:
                handleCityKeys();
                break;
            case 13:
                handleDonationResultKeys();
                break;
            case 14:
                handlePlunderResultKeys();
                break;
            case 16:
                handleSearchResultKeys();
                break;
            case 17:
                handleMapMessageKeys();
                break;
            case 18:
                handleRandomEventKeys();
                break;
            case 19:
                handleSystemMenuKeys();
                break;
            default:
                break;
        }
    }

    void handleSystemMenuKeys() {
        switch (keyCode) {
            case -7:
                setMenuState(0);
                break;

            case -6:
            case -5:
            case KEY_NUM5:
                // While text is pending, confirm runs the save calls with writeSaveRecord after
                // the others, then resets the text state.
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                        saveProgress();
                        saveMapTiles();
                        saveRaidMarks();
                        saveChapter();
                        saveEventData();
                        saveDate();
                        writeSaveRecord();
                        quitGame();
                    }
                } else if (branchIndex == 0) {
                    setMenuState(0);
                } else if (branchIndex == 1) {
                    loadImages(mainStartImages, 2, "mainstart", 2, 2);
                    loadImages(equipBarImages, 2, "equipbar", 2, 2);
                    animFrame = 0;
                    // animFrame is zeroed first, so the help starts at text 391. handleHelpKeys
                    // then moves it through pages 0 to 20.
                    textId = 391 + animFrame;
                    prepareEvent(textId);
                    stateFrames = -1;
                    // returnMenu 19 makes the help and option screens come back to this menu
                    // instead of the main menu.
                    returnMenu = 19;
                    setGameState(1);
                    setTitleScene(8);
                    animFrame = 0;
                } else if (branchIndex == 2) {
                    loadImages(titleImages, 6, "strtitlenew", 6, 11);
                    loadImages(patternImages, 0, "pattern", 0, 0);
                    setGameState(1);
                    setTitleScene(4);
                    returnMenu = 19;
                } else if (branchIndex == 3) {
                    releaseSceneImages(8);
                    loadImages(titleImages, 0, "strtitlenew", 0, 13);
                    loadImages(mainStartImages, 0, "mainstart", 0, 9);
                    loadImages(buttonImages, 0, "title", 0, 1);
                    loadImages(soldierImages, 0, "menuui", 0, 19);
                    loadSceneImages(0);
                    returnMenu = 2;
                    setGameState(1);
                    setTitleScene(2);
                    nextScene = 0;
                }
                break;

            case -2:
            case KEY_NUM8:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                    }
                } else {
                    // Four branches, so 3 wraps to 0.
                    branchIndex = ++branchIndex % 4;
                }
                break;

            case -1:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                    }
                } else {
                    // Adding 3 steps back without going negative, so 0 becomes 3.
                    branchIndex = (branchIndex + 3) % 4;
                }
                break;

            // Unlike -1, key 50 also clears dialogOpen once the text finishes.
            case KEY_NUM2:
                if (dialogOpen == one) {
                    if (advanceText() == one) {
                        dialogOpen = zero;
                        stateFrames = -1;
                    }
                } else if (keyCode == KEY_NUM2) {
                    branchIndex = (branchIndex + 3) % 4;
                }
                break;
            default:
                break;
        }
    }

    int findRankIndex() {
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
            if (player.fame >= GameText.rangeTable[scanIndex][0]
                    && player.fame <= GameText.rangeTable[scanIndex][1]) {
                rankIndex = scanIndex;
                player.name = "";
                player.name = gameData.rankNameList[scanIndex];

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

    void handleMapMessageKeys() {

        // Because && short-circuits, advanceText runs only when the key test passes. Swapping the
        // operands would advance text on every key.
        if ((isFireKey() == one || keyCode == -6) && advanceText() == one) {
            if (mapMessageStep == 5 || mapMessageStep == 6) {
                cleared = one;
                decodeMapCell();
                if (citySize != 0) {
                    citySize = 0;
                    // The mapping lookup runs only while citySize is set. The flag is cleared
                    // first, so the lookup happens once per bonus.
                    areaLevel = mapData[findMappingIndex(cellX, cellY)][2];
                }

                stageIndex = pickStageIndex();
                // eventMap is indexed row first: cellY, then cellX.
                backgroundType = GameTables.eventMap[cellY][cellX];
                battleType = 0;
                setGameState(2);
                fadeSceneIndex = 0;
                setScreenState(13);
                System.out.println("State test *************************** = 8");
                nextScene = 0;
                setGameState(9);
                System.out.println("fadein test5");
                rollStrongEffect();
                startBattle();
                returnMenu = 0;
            } else if (mapMessageStep == 7) {
                // Reward texts follow a fixed chain of 204, 206 and 208. Steps for rewards not
                // held are skipped, and every path reaches step 10.
                if (secondRaidNotice == one) {
                    textId = 204;
                    mapMessageStep = 8;
                } else if (areaLossNotice == one) {
                    textId = 206;
                    mapMessageStep = 9;
                } else {
                    textId = 208;
                    mapMessageStep = 10;
                }
                setEvent(1, 1, textId, 5, zero);
            } else if (mapMessageStep == 8) {
                if (areaLossNotice == one) {
                    textId = 206;
                    mapMessageStep = 9;
                } else {
                    textId = 208;
                    mapMessageStep = 10;
                }
                setEvent(1, 1, textId, 5, zero);
            } else if (mapMessageStep == 9) {
                textId = 208;
                mapMessageStep = 10;
                setEvent(1, 1, textId, 5, zero);
            } else if (mapMessageStep == 10) {
                // 各恢复上限的十分之一，不超过上限
                player.hp += player.maxHp / 10;
                // Clamp after adding so hp never exceeds maxHp. For example, 90 of 95 plus 9
                // becomes 95.
                if (player.hp > player.maxHp) {
                    player.hp = player.maxHp;
                }

                // Level follows the same rule with integer division. A cap of 95 adds 9, and a cap
                // below 10 adds nothing.
                player.mp += player.maxMp / 10;
                if (player.mp > player.maxMp) {
                    player.mp = player.maxMp;
                }

                saveProgress();
                // Menu state 0 is set first. If the bonus event fires, state 17 replaces it, so
                // this handler runs again at step 12.
                setMenuState(0);
                stateFrames = -1;

                if (advanceClock() == one) {
                    setEvent(1, 1, 147, 5, zero);
                    setMenuState(17);
                    mapMessageStep = 12;
                }
            } else if (mapMessageStep == 11) {
                setMenuState(0);
                stateFrames = -1;
            } else if (mapMessageStep == 12) {
                // Flag 7 makes text 425 appear only once. Later passes go straight back to menu
                // state 0.
                if (readSlotMark(7) == zero) {
                    markSlot(7);
                    setEvent(1, 1, 425, 5, zero);
                    setMenuState(4);
                } else {
                    setMenuState(0);
                    stateFrames = -1;
                }
            } else if (mapMessageStep == 13) {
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

    void planAreaAI() {
        try {

            String tempText;

            firstRaidNotice = zero;
            secondRaidNotice = zero;
            areaLossNotice = zero;
            for (int j = 0; j < 10; j++) {
                for (int i = 0; i < 15; i++) {
                    // A cell marked in an earlier pass keeps its mark until decayRaidedAreas counts
                    // its board value down to zero.
                    if (raidMarks[j][i] == 1)
                        continue;
                    // Cells coded 100 or more never keep a mark.
                    if (tables.cellCode[j][i] >= 100) {
                        raidMarks[j][i] = 0;
                        continue;
                    }
                    // Only a full cell can be marked. With a free neighbour it gets a 1% roll;
                    // otherwise it may be lost at the areaLossChance rate. A cell below capacity
                    // loses its mark.
                    if (isCellFull(i, j) == one) {
                        if (hasFreeNeighbor(i, j) == one) {
                            seedFromClock();
                            if (rollChance(1) == one) {
                                // At most two cells are announced per pass, into messages 203 and
                                // 204. Later successful rolls in the same pass leave their cells
                                // unmarked.
                                if (firstRaidNotice == zero) {
                                    raidMarks[j][i] = 1;
                                    firstRaidNotice = one;
                                    // locationTextList runs row by row with 15 entries per row, so i
                                    // 3, j 2 uses entry 33.
                                    tempText = gameData.locationTextList[j * 15 + i];
                                    gameData.messages[203] = tempText;
                                    gameData.messages[203] = new StringBuffer().append(gameData.messages[203]).append(gameData.messages[205]).toString();

                                } else if (secondRaidNotice == zero) {
                                    raidMarks[j][i] = 1;
                                    secondRaidNotice = one;
                                    tempText = gameData.locationTextList[j * 15 + i];
                                    gameData.messages[204] = tempText;
                                    gameData.messages[204] = new StringBuffer().append(gameData.messages[204]).append(gameData.messages[205]).toString();
                                }
                            }
                        } else {
                            // At most one cell per pass is lost. Its board value drops to 0, so it
                            // is no longer full, and the tiles are saved at once.
                            if (areaLossNotice == zero
                                    && rollChance(areaLossChance()) == one) {
                                areaLossNotice = one;
                                tempText = gameData.locationTextList[j * 15 + i];
                                gameData.messages[206] = "";
                                gameData.messages[206] = tempText;
                                gameData.messages[206] = new StringBuffer().append(gameData.messages[206]).append(gameData.messages[207]).toString();
                                board[j][i] = 0;
                                saveMapTiles();
                            }
                        }
                    } else {
                        raidMarks[j][i] = 0;
                    }
                }
            }
            saveRaidMarks();
        } catch (Exception e) {
            System.out.println("calAreaAI error");
            e.printStackTrace();
        }
    }

    /**
     * Chance in percent, chosen by the unit count, used when an area may be lost.
     */
    int areaLossChance() {
        int dram_2_sround_rate = 0;
        int rank = findRankIndex();
        // Under 2 units gives 0, 2 to 4 give 1, 5 to 6 give 5, 7 to 10 give 10, exactly 11 gives
        // 20, and 12 or more give 5.
        if (rank < 2) {
            dram_2_sround_rate = 0;
        } else if (rank < 5) {
            dram_2_sround_rate = 1;
        } else if (rank < 7) {
            dram_2_sround_rate = 5;
        } else if (rank < 11) {
            dram_2_sround_rate = 10;
        } else if (rank < 12) {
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
    int hasFreeNeighbor(int column, int row) {
        if (row > 0) {
            if (isCellFull(column,
                    row - 1) == zero
                    && tables.cellCode[row - 1][column] < 100)
                return one;
        }
        if (column < 14) {
            if (isCellFull(column + 1, row) == zero
                    && tables.cellCode[row][column + 1] < 100)
                return one;
        }
        if (row < 9) {
            if (isCellFull(column, row + 1) == zero
                    && tables.cellCode[row + 1][column] < 100)
                return one;
        }
        if (column > 0) {
            if (isCellFull(column - 1, row) == zero
                    && tables.cellCode[row][column - 1] < 100)
                return one;
        }
        return zero;
    }

    /**
     * Each call counts every marked cell's board value down by one, and reaching zero clears the
     * mark. A marked cell already at zero keeps its mark.
     */
    void decayRaidedAreas() {
        for (int j = 0; j < 10; j++) {
            for (int i = 0; i < 15; i++) {
                if (raidMarks[j][i] == 1) {
                    if (board[j][i] > 0) {
                        board[j][i]--;
                        if (board[j][i] == 0)
                            raidMarks[j][i] = 0;
                    }
                    // saveRaidMarks runs once per marked cell, including cells whose value was
                    // already zero.
                    saveRaidMarks();
                }
            }
        }
        saveMapTiles();
    }

    void handleSearchResultKeys() {
        // Acts only on confirm or key -6, and only once advanceText reports the text finished.
        if (isFireKey() == one || keyCode == -6) {
            if (advanceText() == one) {
                // mapMessageStep 4 comes from the last roll range in handleExploreMenuKeys on a cell below
                // capacity. The pending step is committed before decodeMapCell reads the cursor
                // cell.
                if (mapMessageStep == 4) {
                    cleared = one;
                    player.mapX += player.moveX;
                    player.mapY += player.moveY;
                    decodeMapCell();
                    stageIndex = pickStageIndex();

                    backgroundType = GameTables.eventMap[cellY][cellX];
                    battleType = 0;
                    setGameState(2);
                    fadeSceneIndex = 0;
                    setScreenState(13);
                    System.out.println("State test *************************** = 9");
                    nextScene = 1;
                    setGameState(9);
                    System.out.println("fadein test6");
                    rollStrongEffect();
                    startBattle();
                    returnMenu = 0;
                } else {
                    setMenuState(2);
                    // Returns to menu 2 with the cursor on the first option still enabled, falling
                    // back to 2.
                    if (exploreOptionsOpen[0] == one)
                        branchIndex = 0;
                    else if (exploreOptionsOpen[1] == one)
                        branchIndex = 1;
                    else
                        branchIndex = 2;
                }
            }
        }
    }

    void handlePlunderResultKeys() {
        if (isFireKey() == one || keyCode == -6) {

            if (advanceText() == one) {
                // Slot mark 8 is shared with handleDonationResultKeys, so only the first of events 158
                // and 164 to get here shows message 426.
                if (readSlotMark(8) == zero && eventId == 158) {
                    markSlot(8);
                    setEvent(1, 1, 426, 5, zero);
                    setMenuState(4);
                    returnMenu = 3;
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

    void handleDonationResultKeys() {
        if (isFireKey() == one || keyCode == -6) {
            if (advanceText() == one) {
                // Shares slot mark 8 with handlePlunderResultKeys, so message 426 shows at most once for
                // both events.
                if (readSlotMark(8) == zero && eventId == 164) {
                    markSlot(8);
                    setEvent(1, 1, 426, 5, zero);
                    setMenuState(4);
                    returnMenu = 3;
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

    void handleCityCellKeys() {
        switch (keyCode) {
            case -7:
                setMenuState(0);
                branchIndex = 0;
                break;
            case -2:
            case KEY_NUM8:
            {
                // With two entries, down and up both toggle branchIndex between 0 and 1.
                branchIndex++;
                branchIndex %= 2;
                break;
            }
            case -1:
            case KEY_NUM2:
            {
                branchIndex = ((branchIndex + 1) % 2);
                break;
            }
            case -6:
            case -5:
            case KEY_NUM5:
                if (branchIndex == 0) {

                    actionLock = zero;


                    // Cell 14, 0 in chapter 9 goes to scene 11 and skips the encounter setup and
                    // the one-time notices.
                    if (chapter == 9 && cellX == 14 && cellY == 0) {

                        setGameState(2);
                        setScreenState(19);
                        System.out.println("State test *************************** = 10");
                        releaseSceneImages(8);
                        loadSceneImages(11);

                    } else {
                        setupCityShops();
                        setMenuState(11);
                        System.out.println("State test *************************** = 11");
                        nextScene = 10;
                        setGameState(9);

                        // Each bonus digit shows its notice once, tracked by slot marks 3, 4 and
                        // 5. citySize is the hundreds digit from decodeMapCell. Because both
                        // coordinates must differ, the bonus 2 notice is skipped anywhere in
                        // column 4 or row 2.
                        if (readSlotMark(3) == zero
                                && citySize == 1) {
                            markSlot(3);
                            setCommandId(29);
                            setEvent(1, 1, 421, 5, one);
                            stateFrames = -1;

                        } else if (readSlotMark(4) == zero
                                && citySize == 2 && cellX != 4 && cellY != 2) {
                            markSlot(4);
                            setCommandId(29);
                            setEvent(1, 1, 422, 5, one);
                            stateFrames = -1;
                        } else if (readSlotMark(5) == zero
                                && citySize == 3) {
                            markSlot(5);
                            setCommandId(29);
                            setEvent(1, 1, 423, 5, one);
                            stateFrames = -1;
                        } else {
                            setCommandId(0);
                            subState = 0;
                        }
                        // Runs after every notice branch, including the ordinary one: the inn's
                        // offers are new in every city. (A rumour roll here would replace the
                        // notice with a text that neither the notice nor the city menu answers.)
                        rollMissions();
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
        int cellCode = 0;

        // For example, code 30215 gives 3, 0, citySize 2, 1 and 5, with cellTypeId 3. Any code
        // under 10000 gives cellTypeId -1.
        cellCode = tables.cellCode[cellY][cellX];
        cellDigit10000 = 0;
        cellDigit10000 = cellCode / 10000;
        cellCode %= 10000;
        cellDigit1000 = 0;
        cellDigit1000 = cellCode / 1000;
        cellCode %= 1000;
        citySize = 0;
        citySize = cellCode / 100;
        cellCode %= 100;
        areaType = 0;
        areaType = cellCode / 10;
        areaLevel = 0;
        areaLevel = cellCode % 10;
        if (cellDigit10000 > 0) {
            cellTypeId = cellDigit10000;
        } else {
            cellTypeId = -1;
        }
        eventStage = zero;
        eventType = 0;
        // About 5% of calls, or any call with forceEvent set, start an event. It calls clearMerchantStock
        // first. eventType 0, 1 or 2 sets units 12 to 17, 18 to 23 or 24 to 29, 3 sets units 42 to
        // 45, and any other value sets none.
        if (rollChance(5) == one
                || forceEvent == one) {
            eventStage = one;
            eventType = randomRange(0, 4);
            clearMerchantStock();
            if (eventType <= 2) {
                for (int j = 0; j < 6; j++) {
                    createItem((2 + eventType) * 6 + j, one, j);
                }
            } else if (eventType == 3) {
                for (int j = 0; j < 4; j++) {
                    createItem(42 + j, one, j);
                }
            }
        }
    }

    int getAreaProgress(int column, int row) {
        // Integer percent, truncated: 7 of 9 gives 77. Capacity must be nonzero for the cell.
        return (board[row][column] * 100)
                / tables.cellLimits[row][column];
    }

    int isCellFull(int column, int row) {
        // Exact match only; a value above capacity does not count as full.
        if (board[row][column] == tables.cellLimits[row][column])
            return one;
        return zero;
    }

    void handleMapKey() {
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
            case KEY_NUM8:
            {
                // The cursor stays in columns 0 to 14 and rows 0 to 9, and a step past the edge is
                // undone. Cells are 32 px, and viewOffsetX and viewOffsetY offset the view.
                cellY++;
                if (cellY <= 9) {
                    // Scrolls once the row two above the cursor passes 16 px above centre. With
                    // centerY 130 and viewOffsetY 0, moving to row 6 gives 128 > 114.
                    if ((cellY - 2) * 32 + viewOffsetY > centerY - 16)
                        scrollingY = one;
                } else {
                    cellY--;
                }
                break;
            }
            case -4:
            case KEY_NUM6:
            {
                cellX++;
                if (cellX <= 14) {
                    // centerX is 120, so with viewOffsetX 0, moving to column 4 gives 128 > 104 and
                    // starts a scroll.
                    if (cellX * 32 + viewOffsetX > centerX - 16)
                        scrollingX = one;
                } else {
                    cellX--;
                }
                break;
            }
            case -1:
            case KEY_NUM2:
            {
                cellY--;
                if (cellY >= 0) {
                    if ((cellY + 2) * 32 + viewOffsetY < centerY - 16)
                        scrollingY = one;
                } else {
                    cellY++;
                }
                break;
            }
            case -3:
            case KEY_NUM4:
            {
                cellX--;
                if (cellX >= 0) {
                    if (cellX * 32 + viewOffsetX < centerX - 16)
                        scrollingX = one;
                } else {
                    cellX++;
                }
                break;
            }
            case -5:
            case KEY_NUM5:
                System.out.println("MapMainKey OK pressed");
                // Targets farther than getMoveRange in Manhattan distance are refused with message
                // 248.
                if (Math.abs(player.mapX - cellX)
                        + Math.abs(player.mapY - cellY) > getMoveRange()) {
                    setEvent(1, 1, 248, 2, zero);
                    setMenuState(17);
                    mapMessageStep = 11;
                } else {
                    // Only the facing is set here. The player's own cell faces down, and a
                    // diagonal target picks the horizontal or vertical facing at 50%.
                    int distanceX = (cellX - player.mapX) * 32;
                    int distanceY = (cellY - player.mapY) * 32;
                    if (distanceX == 0 && distanceY == 0) {
                        player.direction = 2;
                    } else if (distanceX != 0 && distanceY == 0) {
                        if (distanceX > 0) {
                            player.direction = 1; // right
                        } else {
                            player.direction = 3; // left
                        }
                    } else if (distanceX == 0 && distanceY != 0) {
                        if (distanceY > 0) {
                            player.direction = 2; // down
                        } else {
                            player.direction = 0; // up
                        }
                    } else {
                        if (rollChance(50) == one) {
                            if (distanceX > 0) {
                                player.direction = 1; // right
                            } else {
                                player.direction = 3; // left
                            }
                        } else {
                            if (distanceY > 0) {
                                player.direction = 2; // down
                            } else {
                                player.direction = 0; // up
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
            // phase records which handler opened scene 10: 0 here, 1 in handleRegionMenuKeys and 2 in
            // handleExploreMenuKeys.
            case KEY_POUND:
                phase = 0;
                setMenuState(7);
                setCharacterMenuPage(0);
                System.out.println("State test *************************** = 12");
                loadSceneImages(10);

                actionLock = one;
                charMenuMode = 0;
                break;
            case KEY_NUM0:
                setMenuState(6);
                break;
            case KEY_STAR:
                if (starKeyToggle == one) {
                    starKeyToggle = zero;
                } else {
                    starKeyToggle = one;
                }
                stateFrames = -1;
                break;
        }
    }

    void checkAttack() {
        try {
            int nextCellX = 0;
            int nextCellY = 0;
            nextCellX = player.mapX + player.moveX;
            nextCellY = player.mapY + player.moveY;
            // The target cell is tile plus move. An index off the grid throws and is only logged.
            // A target below capacity stops the walk there with a 20% chance.
            if (board[nextCellY][nextCellX] < tables.cellLimits[nextCellY][nextCellX]
                    && player.moving == one) {
                if (rollChance(20) == one) {
                    player.moving = zero;
                    player.mapX += player.moveX;
                    player.moveX = 0;
                    player.mapY += player.moveY;
                    player.moveY = 0;
                    cellX = player.mapX;
                    cellY = player.mapY;
                    player.moving = zero;
                    // Text ids start at 197, offset by randomRange(0, 3).
                    textId = 197 + randomRange(0, 3);
                    setEvent(1, 14, textId, 5, one);
                    mapMessageStep = 5;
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
            if (player.mapX + player.moveX == cellX
                    && player.mapY + player.moveY == cellY
                    && player.moving == one) {

                player.mapX += player.moveX;
                player.moveX = 0;
                player.mapY += player.moveY;
                player.moveY = 0;
                player.moving = zero;
                saveProgress();
                saveMapTiles();
                player.direction = 2;
                // Cells coded 100 or more go to menu 8 and skip the flag resets below.
                if (tables.cellCode[cellY][cellX] >= 100) {
                    setMenuState(8);
                    branchIndex = 0;
                } else {
                    // Message 420 shows on the first arrival only, tracked by slot mark 2.
                    if (readSlotMark(2) == zero) {
                        markSlot(2);
                        setMenuState(4);
                        setEvent(1, 1, 420, 5, one);
                        stateFrames = -1;
                    } else {
                        setMenuState(1);
                        branchIndex = 0;
                    }
                    resetSelectionFlags();
                    resetPanelFlags();
                    arrived = zero;
                    // arrived makes handleRegionMenuKeys skip option 2.
                    if (isCellFull(cellX, cellY) == one) {
                        arrived = one;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("checkArrival error");
        }
    }

    int getMoveRange() {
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

    void handleRegionMenuKeys() {
        switch (keyCode) {


            case -2:
            case KEY_NUM8:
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
            case KEY_NUM2:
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
            case KEY_NUM5:

                if (branchIndex == 0) {

                    setMenuState(2);
                    if (exploreOptionsOpen[0] == one) {
                        branchIndex = 0;
                    } else if (exploreOptionsOpen[1] == one) {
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
                stateFrames = -1;
                // Leaving with -7 shows message 147 and sets mapMessageStep 12 whenever advanceClock
                // reports one.
                if (advanceClock() == one) {
                    setEvent(1, 1, 147, 5, zero);
                    setMenuState(17);
                    mapMessageStep = 12;
                }
                break;


            case KEY_POUND:
                phase = 1;
                setMenuState(7);
                setCharacterMenuPage(0);
                System.out.println("State test *************************** = 13");
                loadSceneImages(10);

                actionLock = one;
                charMenuMode = 0;
                break;
        }
    }

    void handleExploreMenuKeys() {

        switch (keyCode) {
            case -2:
            case KEY_NUM8:
                branchIndex++;
                branchIndex %= 3;
                // Option 2 is never disabled, so skipping a used option 0 and then a used option 1
                // always lands on a usable entry.
                if (exploreOptionsOpen[branchIndex] == zero && branchIndex == 0)
                    branchIndex++;
                if (exploreOptionsOpen[branchIndex] == zero && branchIndex == 1)
                    branchIndex++;
                break;
            case -1:
            case KEY_NUM2:
                branchIndex += 2;
                branchIndex %= 3;
                // Adding 2 modulo 3 steps up by one. A used option 1 falls back to 0, and a used
                // option 0 jumps to 2.
                if (exploreOptionsOpen[branchIndex] == zero && branchIndex == 1)
                    branchIndex--;
                if (exploreOptionsOpen[branchIndex] == zero && branchIndex == 0)
                    branchIndex += 2;
                break;
            case -5:
            case -6:
            case KEY_NUM5:
                if (branchIndex == 0) {
                    // Options 0 and 1 each work once per arrival; checkArrival enables both again
                    // through resetSelectionFlags.
                    if (exploreOptionsOpen[0] == one) {
                        exploreOptionsOpen[0] = zero;
                        rollRandomEvent();
                        setMenuState(18);
                    }
                } else if (branchIndex == 1) {
                    if (exploreOptionsOpen[1] == one) {
                        exploreOptionsOpen[1] = zero;
                        seedFromClock();
                        int barW = randomRange(0, 1000);
                        // Picks the table entry whose range holds the roll
                        for (int i = 0; i < 26; i++) {
                            if (barW >= tables.searchRolls[i]
                                    && barW < tables.searchRolls[i + 1]) {
                                if (i == 0) {
                                    textId = 153;
                                    setEvent(1, 1, textId, 5, one);
                                    mapMessageStep = 1;
                                    break;
                                } else if (i >= 1 && i <= 19) {
                                    // Rolls 1 to 19 add to flags 168 to 186 and name items 47 to
                                    // 65. For example, i = 3 adds itemWeights[3] to flags[170] and
                                    // names itemNameList[49].
                                    flags[SAVE_MATERIALS + i] += itemWeights[i];
                                    gameData.messages[154] = "";
                                    // messages[154] is rebuilt every time as messages[155], then a
                                    // name or amount, then messages[156].
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[155]).toString();
                                    tempText = gameData.itemNameList[46 + i];
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    tempText = "";
                                    tempText = new StringBuffer().append("").append(itemWeights[i]).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[156]).toString();
                                    textId = 154;
                                    setEvent(1, 1, textId, 5, one);
                                    mapMessageStep = 1;
                                    break;
                                } else if (i == 20) {
                                    player.money += 200;
                                    saveProgress();
                                    gameData.messages[154] = "";
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[155]).toString();
                                    tempText = "";
                                    tempText = "200";
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[156]).toString();
                                    textId = 154;
                                    setEvent(1, 1, textId, 5, one);
                                    mapMessageStep = 1;
                                    break;
                                } else if (i >= 21 && i <= 24) {
                                    // Rolls 21 to 24 give units 42 to 45, the same ids that
                                    // eventType 3 sets in decodeMapCell.
                                    createItem(i - 21 + 42, zero,
                                            0);
                                    gameData.messages[154] = "";
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[155]).toString();
                                    tempText = "";
                                    tempText = gameData.itemNameList[i - 21 + 42];
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(tempText).toString();
                                    gameData.messages[154] = new StringBuffer().append(gameData.messages[154]).append(gameData.messages[156]).toString();
                                    textId = 154;
                                    setEvent(1, 1, textId, 5, one);
                                    mapMessageStep = 1;
                                    break;
                                } else {
                                    if (isCellFull(cellX, cellY) == one) {
                                        textId = 153;
                                        setEvent(1, 1, textId, 5, one);
                                        mapMessageStep = 1;
                                        break;
                                    } else {
                                        textId = 157;
                                        setEvent(1, 1, textId, 5, one);
                                        // mapMessageStep 4 is what handleSearchResultKeys waits for to commit the
                                        // pending step and start the fight.
                                        mapMessageStep = 4;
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
            case KEY_POUND:
                phase = 2;
                setMenuState(7);
                setCharacterMenuPage(0);
                System.out.println("State test *************************** = 14");
                loadSceneImages(10);

                actionLock = one;
                charMenuMode = 0;
                break;
        }
    }

    /**
     * Handles a three-entry menu. Entry 0 costs 500 money, entry 1 is a luck roll, and entry 2
     * returns. choice[0] and choice[1] stay 1 while their entry is available, and using the entry
     * sets it to 0.
     */
    void handleActionMenuKeys() {
        switch (keyCode) {
            case -7:
                setMenuState(1);
                branchIndex = 1;
                break;
            case -6:
            case -5:
            // The meaning of negative key codes depends on the device.
            case KEY_NUM5:
                if (branchIndex == 0) {
                    if (choice[0] == one) {
                        // With less than 500 money nothing is spent and choice[0] stays 1, so the
                        // entry can be tried again.
                        if (player.money >= 500) {
                            choice[0] = zero;
                            player.money -= 500;
                            fameDelta = randomRange(1, 4);
                            addFame(fameDelta);
                            saveProgress();
                            tempText = "";
                            // Message 164 is rebuilt from empty every time as 165 + amount + 166,
                            // so repeated use never appends to an older result.
                            gameData.messages[164] = "";
                            gameData.messages[164] = gameData.messages[164] + gameData.messages[165];
                            tempText = "" + fameDelta;
                            gameData.messages[164] = gameData.messages[164] + tempText;
                            gameData.messages[164] = gameData.messages[164] + gameData.messages[166];
                            textId = 164;
                            setEvent(1, 1, textId, 5, one);
                            mapMessageStep = 2;
                            setMenuState(15);
                        } else {
                            setEvent(1, 1, 146, 5, one);
                            setMenuState(17);
                            mapMessageStep = 13;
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
                        if (rollChance(probability) == one) {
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
                            textId = 161;
                            setEvent(1, 1, textId, 5, one);
                            mapMessageStep = 3;
                            setMenuState(15);
                        } else {
                            // Failure passes a negative amount to addFame. areaLevel 2 gives -6.
                            fameDelta = areaLevel * -3;
                            addFame(fameDelta);
                            saveProgress();
                            tempText = "";
                            gameData.messages[158] = "";
                            gameData.messages[158] = gameData.messages[158] + gameData.messages[159];
                            tempText = "" + fameDelta;
                            gameData.messages[158] = gameData.messages[158] + tempText;
                            gameData.messages[158] = gameData.messages[158] + gameData.messages[160];
                            textId = 158;
                            setEvent(1, 1, textId, 5, one);
                            mapMessageStep = 3;
                            setMenuState(15);
                        }
                    }
                } else if (branchIndex == 2) {// 返回
                    setMenuState(1);
                    branchIndex = 1;
                }
                break;
            case -2:
            case KEY_NUM8:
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
            case KEY_NUM2:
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
            // # leaves for state 7 whatever branchIndex is.
            case KEY_POUND:
                phase = 3;
                setMenuState(7);
                setCharacterMenuPage(0);
                System.out.println("State test *************************** = 15");
                System.out.println("Can not Images clear");
                loadSceneImages(10);
                actionLock = one;
                charMenuMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Key pairs 2/-7 and 1/-6 answer the current dialog event, but only while textEnded is 1. An
     * outcome runs only when advanceText returns 1.
     */
    void handleMapQuestionKeys() {
        if ((keyCode == KEY_NUM2 || keyCode == -7) && textEnded == one) {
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
                    returnMenu = 1;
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
        } else if ((keyCode == KEY_NUM1 || keyCode == -6)
                && textEnded == one) {
            if (advanceText() == one) {
                if (eventId == 247) {
                    fightFlag = 1;
                    // Slot mark 9 makes introduction 378 appear only on the first visit.
                    if (readSlotMark(9) == zero) {
                        markSlot(9);
                        setEvent(1, 1, 378, 5, zero);
                    } else {
                        // Entering needs at least 30% of maxHp. With maxHp 50, hp 14 shows event
                        // 384 and hp 15 enters.
                        if (player.hp < player.maxHp * 3 / 10) {
                            setEvent(1, 1, 384, 5, zero);
                        } else {
                            // The same move-and-enter sequence is repeated for events 384 and 380.
                            // Only nextScene differs: 3 here, 4 and 2 there.
                            player.mapX += player.moveX;
                            player.mapY += player.moveY;
                            decodeMapCell();
                            stageIndex = pickStageIndex();
                            backgroundType = GameTables.eventMap[cellY][cellX];
                            battleType = 0;
                            setGameState(2);
                            fadeSceneIndex = 0;
                            setScreenState(13);
                            System.out.println("State test *************************** = 18");
                            nextScene = 3;
                            setGameState(9);
                            System.out.println("fadein test8");

                            rollStrongEffect();
                            startBattle();
                            returnMenu = 0;
                        }
                    }
                } else if (eventId == 249) {
                    mapMessageStep = 6;
                    setMenuState(15);
                } else if (eventId == 322) {
                    mapMessageStep = 6;
                    setMenuState(15);
                } else if (eventId == 378) {
                    setEvent(1, 1, 379, 5, zero);
                } else if (eventId == 384) {
                    player.mapX += player.moveX;
                    player.mapY += player.moveY;
                    decodeMapCell();
                    stageIndex = pickStageIndex();
                    backgroundType = GameTables.eventMap[cellY][cellX];
                    battleType = 0;
                    setGameState(2);
                    fadeSceneIndex = 0;
                    setScreenState(13);
                    System.out.println("State test *************************** = 19");
                    nextScene = 4;
                    setGameState(9);
                    System.out.println("fadein test9");
                    rollStrongEffect();
                    startBattle();
                    returnMenu = 0;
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
        if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {// 选择
            if (advanceText() == one) {
                if (eventId == 362) {
                    giveItemRecord(3, 1, 1, 1, 3, 5, 0, 4);
                    setEvent(1, 0, 363, 2, one);
                    stateFrames = -1;
                } else if (eventId == 363) {
                    setMenuState(0);
                } else if (eventId == 364) {
                    createItem(42 + randomRange(0, 4), zero, 0);
                    setEvent(1, 0, 365, 2, one);
                    stateFrames = -1;
                } else if (eventId == 365) {
                    setMenuState(1);
                } else if (eventId == 372) {
                    player.money += 1000;
                    saveProgress();

                    setEvent(1, 0, 373, 2, zero);
                    stateFrames = -1;
                } else if (eventId == 373) {
                    setMenuState(2);
                    if (exploreOptionsOpen[0] == one) {
                        branchIndex = 0;
                    } else if (exploreOptionsOpen[1] == one) {
                        branchIndex = 1;
                    } else {
                        branchIndex = 2;
                    }
                } else if (eventId == 374) {
                    giveItemRecord(4, 1, 1, 0, 5, 3, 1, 4);
                    setEvent(1, 0, 375, 2, zero);
                    stateFrames = -1;
                } else if (eventId == 375) {
                    setMenuState(0);
                    stateFrames = -1;
                } else if (eventId == 376) {
                    giveItemRecord(2, 1, 1, 1, 2, 1, 3, 4);
                    setEvent(1, 0, 377, 2, zero);
                    stateFrames = -1;
                } else if (eventId == 377) {
                    // returnMenu picks where to return. 3 reopens the choice menu, 2 opens the
                    // exploreOptionsOpen menu, and anything else goes to state 7. The cursor lands on the
                    // first available entry, or on entry 2 if none is.
                    if (returnMenu == 3) {
                        setMenuState(3);
                        if (choice[0] == one) {
                            branchIndex = 0;
                        } else if (choice[1] == one) {
                            branchIndex = 1;
                        } else {
                            branchIndex = 2;
                        }

                    } else if (returnMenu == 2) {
                        setMenuState(2);
                        if (exploreOptionsOpen[0] == one) {
                            branchIndex = 0;
                        } else if (exploreOptionsOpen[1] == one) {
                            branchIndex = 1;
                        } else {
                            branchIndex = 2;
                        }

                    } else {
                        setMenuState(7);
                        setCharacterMenuPage(0);
                    }

                } else if (eventId == 378) {
                    // 378 在此不处理
                } else if (eventId == 379) {
                    setGameState(7);
                    setPracticeStep(1);
                    System.out.println("State test *************************** = 16");
                    nextScene = 20;
                    setGameState(9);
                    setEvent(1, 1, 355, 5, zero);
                    returnFlag = zero;
                    // The practice ends in the battle the hero came to fight.
                    stageType = 1;
                } else if (eventId == 380) {
                    player.mapX += player.moveX;
                    player.mapY += player.moveY;
                    decodeMapCell();
                    stageIndex = pickStageIndex();
                    backgroundType = GameTables.eventMap[cellY][cellX];

                    battleType = 0;
                    setGameState(2);
                    fadeSceneIndex = 0;
                    setScreenState(13);
                    System.out.println("State test *************************** = 17");
                    nextScene = 2;
                    setGameState(9);
                    System.out.println("fadein test7");
                    rollStrongEffect();
                    startBattle();
                    returnMenu = 0;
                } else if (eventId == 382) {
                    setMenuState(0);
                    // Only when advanceClock returns 1 does this continue to message 147 and state
                    // 17.
                    if (advanceClock() == one) {
                        setEvent(1, 1, 147, 5, zero);
                        setMenuState(17);
                        mapMessageStep = 12;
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
                        createItem(42 + randomRange(0, 4), zero, 0);
                        setMenuState(1);
                    } else if (pendingEvent == 424) {
                        setMenuState(2);
                        if (exploreOptionsOpen[0] == one) {
                            branchIndex = 0;
                        } else if (exploreOptionsOpen[1] == one) {
                            branchIndex = 1;
                        } else {
                            branchIndex = 2;
                        }
                    } else if (pendingEvent == 425) {
                        setMenuState(0);
                        stateFrames = -1;
                    } else if (pendingEvent == 426) {
                        if (returnMenu == 3) {
                            setMenuState(3);
                            if (choice[0] == one) {
                                branchIndex = 0;
                            } else if (choice[1] == one) {
                                branchIndex = 1;
                            } else {
                                branchIndex = 2;
                            }
                        } else if (returnMenu == 2) {
                            setMenuState(2);
                            if (exploreOptionsOpen[0] == one) {
                                branchIndex = 0;
                            } else if (exploreOptionsOpen[1] == one) {
                                branchIndex = 1;
                            } else {
                                branchIndex = 2;
                            }
                        } else {
                            setMenuState(7);
                            setCharacterMenuPage(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * With citySize set, areaTypes 1..4 and 6..9 map to fixed indices 65..72, and areaType 0
     * reads mapData column 3. Without it, bonus battles and areaTypes 1..4 use blocks whose bases
     * step by 3. Any area not listed returns 0.
     */
    int pickStageIndex() {
        int i = 0;
        if (citySize != 0) {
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
                i = mapData[findMappingIndex(cellX, cellY)][3];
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

    /**
     * Fills the record in parameter order, p1 into entryBuffer[0] through p8 into entryBuffer[7],
     * then pushes it to the hand.
     */
    void giveItemRecord(int p1, int p2, int p3, int p4, int p5, int p6, int p7,
                        int p8) {
        clearEntry();
        entryBuffer[0] = p1;
        entryBuffer[1] = p2;
        entryBuffer[2] = p3;
        entryBuffer[3] = p4;
        entryBuffer[4] = p5;
        entryBuffer[5] = p6;
        entryBuffer[6] = p7;
        entryBuffer[7] = p8;
        // 最终保存
        pushBagRecord();
    }

    /**
     * If forStock is zero, the record goes to the hand with field 1 set to 1 and is also recorded in
     * gainedItems. Otherwise field 1 is random and the record is written to merchantStock[selection].
     * Ids from 46 up leave fields 5..7 at -1.
     */
    void createItem(int itemId, int forStock, int selection) {
        clearEntry();
        entryBuffer[0] = itemId;
        if (forStock == zero) {
            gainedItems[gainedItemCount++] = itemId;
        }
        if (forStock == zero) {
            entryBuffer[1] = 1;
        } else {
            entryBuffer[1] = randomRange(1, 4);
        }
        entryBuffer[2] = GameTables.itemStats[itemId][5];
        entryBuffer[3] = GameTables.itemStats[itemId][0];
        entryBuffer[4] = GameTables.itemStats[itemId][1];
        if (itemId < 42) {
            entryBuffer[5] = randomRange(GameTables.itemStats[itemId][2],
                    GameTables.itemStats[itemId][3]);
            // For forStock == one while stageCount is 0 or 1, field 5 takes the top of its range instead
            // of a roll.
            if (forStock == one && stageCount <= 1) {
                entryBuffer[5] = GameTables.itemStats[itemId][3];
            }
            if (rollChance(GameTables.itemStats[itemId][4]) == one) {
                // 掉道具几率
                entryBuffer[6] = randomRange(0, 4);
                // The tier is itemId / 6, as in createRandomItem. For example, itemId 13 uses
                // rangeTable[4] and rangeTable[5].
                int rangeA = tables.rangeTable[itemId / 6 * 2],
                        rangeB = tables.rangeTable[itemId / 6 * 2 + 1];
                entryBuffer[7] = tables.itemIds[randomRange(rangeA, rangeB)];
            }
        } else if (itemId >= 42 && itemId < 46) {
            entryBuffer[5] = -1;
            entryBuffer[6] = randomRange(0, 4);
            entryBuffer[7] = tables.itemIds[randomRange(1, 11)];
        }
        // 最终保存
        if (forStock == zero) {
            pushBagRecord();
        } else {
            saveEntry(selection);
        }
    }

    /** 清除已保存数据 */
    void clearMerchantStock() {
        // Only rows 0..5 are reset. Keep selection in saveEntry and cursorIndex in loadMerchantEntry
        // within 0..5.
        int i, j;
        for (i = 0; i < 6; i++) {
            for (j = 0; j < 8; j++) {
                this.merchantStock[i][j] = -1;
            }
        }
    }

    void saveEntry(int selection) {
        int i = 0;
        for (i = 0; i < 8; i++) {
            this.merchantStock[selection][i] = this.entryBuffer[i];
        }
    }

    /** 清除 buffer */
    void clearEntry() {
        int i;
        for (i = 0; i < 8; i++) {
            this.entryBuffer[i] = -1;
        }
    }

	void handleRandomEventKeys() {
		if ((keyCode == -6 || keyCode == KEY_NUM1) && advanceText() == one) {
			if (eventId == 319 && textEnded == one) {
				// The deduction has no gold check. It relies on cost being a tenth of the gold
				// when event 304 was rolled.
				player.money -= cost;
				// The amount 3 is written into the text below, so it has to match the two addFame
				// calls.
				addFame(3);
				saveProgress();
				setEvent(1, 0, 318, 5, zero);
				stateFrames = -1;

				gameData.messages[308] = "";
				gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(gameData.messages[309])
						.toString();
				tempText = "";
				tempText = "3";
				gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(tempText).toString();
				gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(gameData.messages[310])
						.toString();
			}
		}
		if ((keyCode == KEY_NUM2 || keyCode == -7) && advanceText() == one && eventId == 319 && textEnded == one) {
			addFame(-3);
			saveProgress();

			gameData.messages[308] = "";
			gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(gameData.messages[309])
					.toString();
			tempText = "";
			tempText = "3";
			gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(tempText).toString();
			gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(gameData.messages[311])
					.toString();
			setEvent(1, 1, 308, 5, zero);
			stateFrames = -1;
		}
		if ((isFireKey() == one || keyCode == -6) && advanceText() == one) {
			if (eventId == 270 || eventId == 274 || eventId == 281 || eventId == 282 || eventId == 283
					|| eventId == 285 || eventId == 290 || eventId == 297) {
				setEvent(1, 1, 308, 5, zero);
				stateFrames = -1;
			} else if (eventId == 272 || eventId == 277 || eventId == 293 || eventId == 298) {
				setEvent(1, 1, 152, 5, zero);
				stateFrames = -1;
			} else if (eventId == 301) {
				setEvent(1, 0, 315, 2, zero);
				specialEventFlag = one;
				stateFrames = -1;
			} else if (eventId == 302 || eventId == 303) {
				setEvent(1, 1, 312, 5, zero);
				stateFrames = -1;
			} else if (eventId == 312) {
				if (findRankIndex() < 7) {
					setEvent(1, 0, 316, 2, zero);
				} else {
					setEvent(1, 0, 317, 2, zero);
				}
				stateFrames = -1;
			} else if (eventId == 304) {
				setEvent(1, 1, 319, 2, zero);
				stateFrames = -1;
			} else if (eventId == 319) {
				// waits for the confirm or decline key handled above
			} else if (eventId == 318) {
				setEvent(1, 1, 308, 2, zero);
				stateFrames = -1;
			} else if (panelState == 18) {
				if (readSlotMark(6) == zero && eventId == 315) {
					// markSlot makes this branch fire only while readSlotMark(6) is still zero, so
					// event 424 is shown once.
					markSlot(6);
					setEvent(1, 1, 424, 5, zero);
					setMenuState(4);
					stateFrames = -1;
				} else if (readSlotMark(8) == zero && eventId == 308) {
					markSlot(8);
					setEvent(1, 1, 426, 5, zero);
					setMenuState(4);
					stateFrames = -1;
					// handleMapQuestionKeys reads returnMenu when the follow-up of event 426 (377 or
					// 427) ends, and 2 brings back this menu; handleCityQuestionKeys reads the 3 set below.
					returnMenu = 2;
				} else {
					setMenuState(2);
					// branchIndex is the first set entry of exploreOptionsOpen, or 2 when neither of the first
					// two is set.
					if (exploreOptionsOpen[0] == one) {
						branchIndex = 0;
					} else if (exploreOptionsOpen[1] == one) {
						branchIndex = 1;
					} else {
						branchIndex = 2;
					}
				}
			} else if (readSlotMark(6) == zero && eventId == 315) {
				markSlot(6);
				setEvent(1, 1, 424, 5, zero);
				setCommandId(29);
				stateFrames = -1;
			} else if (readSlotMark(8) == zero && eventId == 308) {
				markSlot(8);
				setEvent(1, 1, 426, 5, zero);
				setCommandId(29);
				stateFrames = -1;
				returnMenu = 3;
			} else {
				setEvent(1, 8 + randomRange(0, 2), 307, 2, one);
				setCommandId(3);
				rumourAvailable = zero;
				subState = 2;
			}
		}
	}

	// Advances the month; at the turn of the year the income is added to the gold.
	int advanceClock() {
		int result = 0;
		// 12 wraps to 1 and starts the next year.
		month++;
		if (month > 12) {
			month = 1;
			year++;
			// computeYearlyIncome runs only at the turn of the year, so message 147 is refreshed only
			// then. A zero total leaves the gold unchanged and the result at 0.
			int income = computeYearlyIncome();
			if (income > 0) {
				player.money += income;
				result = one;
			}
		}
		saveDate();
		saveProgress();
		writeSaveRecord();
		// rumourAvailable is set to one on every call, whether or not the year turned.
		rumourAvailable = one;
		return result;
	}

	int computeYearlyIncome() {
		int total = 0;
		for (int row = 0; row < 10; row++) {
			// All 15 columns are counted (the bound was the row count, 10, leaving the east untaxed).
			for (int col = 0; col < 15; col++) {
				if (isCellFull(col, row) == one) {
					// This takes the hundreds digit of the code's last three digits. For example,
					// 2345 % 1000 / 100 = 3, which adds 300. Digits 4 to 9, and negative codes
					// (Java keeps the sign on %), add nothing.
					switch (tables.cellCode[row][col] % 1000 / 100) {
					default:
						break;
					case 0:
						total += 10;
						break;
					case 1:
						total += 100;
						break;
					case 2:
						total += 200;
						break;
					case 3:
						total += 300;
						break;
					}
				}
			}

		}

		// As a side effect, message 147 is rebuilt as 148 + total + 149 every time the score is
		// computed.
		gameData.messages[147] = "";
		gameData.messages[147] = gameData.messages[148];
		tempText = "";
		tempText = "" + total;
		gameData.messages[147] = new StringBuffer().append(gameData.messages[147]).append(tempText).toString();
		gameData.messages[147] = new StringBuffer().append(gameData.messages[147]).append(gameData.messages[149]).toString();
		return total;
	}

	void rollRandomEvent() {
		int chapter = findRankIndex();
		int delta = 0;
		randomEventId = 0;
		seedFromClock();
		int roll = randomRange(0, 100);
		if (roll < 10) {
			if (player.money >= 10) {
				randomEventId = 304;
				gameData.messages[randomEventId] = "";
				gameData.messages[randomEventId] = new StringBuffer().append(gameData.messages[randomEventId])
						.append(gameData.messages[305]).toString();
				// cost is a shared field. The value set here is what event 319 later deducts in
				// handleRandomEventKeys, so nothing may overwrite it in between. For example, 250 gold
				// gives a cost of 25.
				cost = player.money / 10;
				tempText = "";
				tempText = "" + cost;
				gameData.messages[randomEventId] = new StringBuffer().append(gameData.messages[randomEventId]).append(tempText)
						.toString();
				gameData.messages[randomEventId] = new StringBuffer().append(gameData.messages[randomEventId])
						.append(gameData.messages[306]).toString();
			} else {
				// With less than 10 gold the roll is redrawn from 10 upward, so it falls into one
				// of the ranges below instead.
				roll = randomRange(10, 100);
			}
		}
		// The ranges are exclusive of each other. A roll under 10 that set event 304 skips them
		// all.
		if (roll >= 10 && roll < 35) {
			// chapter selects the row of stageRanges, whose two columns give the range of event ids.
			randomEventId = randomRange(stageRanges[chapter][0], stageRanges[chapter][1]);
			if (randomEventId == 270 || randomEventId == 274 || randomEventId == 281 || randomEventId == 282) {
				delta = 1;
			} else if (randomEventId == 283) {
				delta = -1;
			} else if (randomEventId == 285) {
				delta = -2;
			} else if (randomEventId == 290) {
				delta = -5;
			} else if (randomEventId == 297) {
				delta = 5;
			} else if (randomEventId == 272 || randomEventId == 277 || randomEventId == 293 || randomEventId == 298) {
				// These events restore mp and level and leave delta at 0. addFame(0) still runs,
				// and the message shows 0 with the loss suffix 311.
				player.hp = player.maxHp;
				player.mp = player.maxMp;
			}
			addFame(delta);
			saveProgress();

			// Message 308 is cleared first so that repeated events do not pile text onto it. The
			// layout is 309 + amount + 310 for a gain or 311 for a loss.
			gameData.messages[308] = "";
			gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(gameData.messages[309])
					.toString();
			tempText = "";
			tempText = "" + Math.abs(delta);
			gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(tempText).toString();
			if (delta > 0) {
				gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(gameData.messages[310])
						.toString();
			} else {
				gameData.messages[308] = new StringBuffer().append(gameData.messages[308]).append(gameData.messages[311])
						.toString();
			}
		} else if (roll >= 35 && roll < 40) {
			randomEventId = 301;
		} else if (roll >= 40 && roll < 50) {
			if (chapter < 7) {
				randomEventId = 302;
				cost = randomRange(100, 501);
			} else {
				randomEventId = 303;
				cost = randomRange(100, 301);
			}
			player.money += cost;
			saveProgress();

			gameData.messages[312] = "";
			gameData.messages[312] = new StringBuffer().append(gameData.messages[312]).append(gameData.messages[313])
					.toString();
			tempText = "";
			tempText = "" + cost;
			gameData.messages[312] = new StringBuffer().append(gameData.messages[312]).append(tempText).toString();
			gameData.messages[312] = new StringBuffer().append(gameData.messages[312]).append(gameData.messages[314])
					.toString();
		} else if (roll >= 50 && roll < 100) {
			randomEventId = randomRange(260, 270);
		}
		setEvent(1, 7 + randomRange(0, 2), randomEventId, 5, zero);
	}

	void advanceAreaProgress() {
		// A set cleared flag uses up one call without advancing the cell.
		if (cleared == one) {
			cleared = zero;
		} else if (board[cellY][cellX] < tables.cellLimits[cellY][cellX]) {
			// A raidMarks mark fills the cell to its limit at once and clears the mark. A plain
			// step adds 1 and pays out only on the step that reaches the limit.
			if (raidMarks[cellY][cellX] == 1) {
				raidMarks[cellY][cellX] = 0;
				board[cellY][cellX] = tables.cellLimits[cellY][cellX];
				saveRaidMarks();
				addFame(1);
				saveProgress();
			} else {
				board[cellY][cellX]++;
				if (board[cellY][cellX] == tables.cellLimits[cellY][cellX]) {
					addFame(1);
					saveProgress();
				}
			}
			// The map and the save record are written only when the cell changed.
			saveMapTiles();
			writeSaveRecord();
		}
	}

    /** One-time mark n (0 to 9) of the save: zero until markSlot(n) sets it. */
    int readSlotMark(int n) {
        return flags[SAVE_MARKS + n] == one ? one : zero;
    }

    void markSlot(int n) {
        flags[SAVE_MARKS + n] = one;
    }

    /** Despite its name, a change of fame (声望), kept within the span of the rank titles. */
    void addFame(int delta) {
        player.fame = Math.max(-1000, Math.min(1000, player.fame + delta));
    }

    /** Adds the record in entryBuffer to the bag (flags[SAVE_BAG_COUNT] records of 8 from SAVE_BAG). */
    void pushBagRecord() {
        if (flags[SAVE_BAG_COUNT] < 20) {
            for (int i = 0; i < 8; i++) {
                flags[SAVE_BAG + flags[SAVE_BAG_COUNT] * 8 + i] = entryBuffer[i];
            }
            flags[SAVE_BAG_COUNT]++;
        }
    }

    /**
     * The regions' turn, once a month, before the map takes a key: raids on held regions beside
     * free ones and revolts (planAreaAI), raided regions losing ground (decayRaidedAreas). A notice
     * (203, or 206 without a raid) opens handleMapMessageKeys's chain of messages, which ends with
     * 208 and the month; one is returned while it holds the keys.
     */
    int aiTurn() {
        if (aiMonth == month) {
            return zero;
        }
        if (aiMonth == -1) {
            aiMonth = month;
            return zero;
        }
        aiMonth = month;
        planAreaAI();
        decayRaidedAreas();
        if (firstRaidNotice == one) {
            textId = 203;
            mapMessageStep = 7;
        } else if (areaLossNotice == one) {
            textId = 206;
            mapMessageStep = 9;
        } else {
            return zero;
        }
        setEvent(1, 1, textId, 5, zero);
        setMenuState(17);
        return one;
    }

    /**
     * The night's rest (休息, prompt 249 or 322) once 休息... has shown: where the region is not
     * held, enemies may come in the night (201, 202; a battle at handleMapMessageKeys step 6);
     * otherwise HP and power are full again (152).
     */
    void finishRest() {
        if (board[cellY][cellX] < tables.cellLimits[cellY][cellX] && rollChance(20) == one) {
            textId = 201 + randomRange(0, 2);
            setEvent(1, 14, textId, 5, one);
            mapMessageStep = 6;
        } else {
            player.hp = player.maxHp;
            player.mp = player.maxMp;
            saveProgress();
            setEvent(1, 1, 152, 5, zero);
            mapMessageStep = 11;
        }
        setMenuState(17);
    }

    void handleConfirmKeys()
    {
        switch(keyCode)
        {
            case -6:
            case -5:
            case KEY_NUM5:
                if(advanceText() == one)
                {
                    writeSaveRecord();
                    setCommandId(18);
                }
                break;
            default:
                break;
        }
    }

    void handleBriefingKeys()
    {
        switch(keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                if (advanceText() == one) {
                    // When checkMainQuestClear returns one, the quest-clear screen is shown and the save
                    // sequence below is skipped.
                    if (checkMainQuestClear() == one) {
                        setGameState(2);
                        setScreenState(19);
                        break;
                    }
                    rollMissions();
                    setGameState(3);
                    setupCityShops();
                    setMenuState(11);
                    System.out.println("State test *************************** = 41");
                    nextScene = 12;
                    setGameState(9);
                    // Slot mark 0 is a one-time marker. The first pass shows event 418 under
                    // command 29 and sets the mark; later passes go straight to command 0.
                    if (readSlotMark(0) == zero) {
                        markSlot(0);
                        setCommandId(29);
                        setEvent(1, 1, 418, 5, one);
                        stateFrames = -1;
                    } else {
                        setCommandId(0);
                        subState = 0;
                    }
                    writeSaveRecord();
                    break;
                }
                // Select pressed while text is still running
                keyPending = one;
                break;

            default:
                break;
        }
    }

	void handlePracticeKeys()
	{

		switch (practiceStep)
		{
			case 1:

				// Returns to sub-state 0 only when a pointer press or key -6 comes together with a
				// key release.
				if (isFireKey() != one && keyCode != -6 || advanceText() != one)
				{
					break;
				}
				setPracticeStep(0);
				break;

			case 2:

				if (stateFrames > 5)
				{
					if (keyCode == -7)
					{
						setPracticeStep(3);
						setEvent(1, 1, 417, 5, zero);
						break;
					}
					if (keyCode == KEY_NUM1)
					{
						return;
					}
					enqueueCurrentKey();
				}
				break;

			case 3:

				// Menus 417, 356 and 380 chain together. Confirming on 417 opens 380, and
				// cancelling on 417 goes back to sub-state 2. Confirming on 356 leaves the
				// sub-state, and cancelling on 356 opens 380.
				if (keyCode != KEY_NUM1 && keyCode != -6 || textEnded != one)
				{
					if ((keyCode == KEY_NUM2 || keyCode == -7) && textEnded == one && advanceText() == one)
					{
						if (eventId == 356)
						{
							setEvent(1, 1, 380, 5, zero);
						}
						else if (eventId == 417)
						{
							setPracticeStep(2);
						}
					}
				}
				else if (advanceText() == one)
				{
					if (eventId == 356)
					{
						setPracticeStep(0);
					}
					else if (eventId == 417)
					{
						setEvent(1, 1, 380, 5, zero);
					}
				}

				if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5 || advanceText() != one || eventId != 380)
				{
					break;
				}

				if (stageType == 1)
				{
					// The stage's score and kills are added to the totals before the next battle
					// is prepared.
					player.totalScore += player.stageScore;
					player.totalKills += player.stageKills;
					decodeMapCell();
					stageIndex = pickStageIndex();
					backgroundType = GameTables.eventMap[cellY][cellX];
					battleType = 0;
					setGameState(2);
					fadeSceneIndex = 0;
					setScreenState(13);
					nextScene = 9;
					setGameState(9);
					rollStrongEffect();
					startBattle();
					break;
				}

				if (stageType == 12)
				{
					if (confirmChoice == 0)
					{
						setGameState(2);
						fadeSceneIndex = 15;
						setScreenState(13);
						releaseSceneImages(12);
						loadSceneImages(1);
						rollStrongEffect();
						player.stateId = 0;
					}
					break;
				}

				if (stageType == 3)
				{
					setGameState(1);
					setTitleScene(3);
					nextScene = 24;
					setGameState(9);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * tutorialIndex must be a valid index into tutorialKeys. matchCount stops at 3, and
	 * tutorialDone is set on the third match.
	 */
	void checkTutorialKey(int key)
	{

		if (key == tutorialKeys[tutorialIndex])
		{
			keyMatched = one;
			showHint = one;
			waitTimer = 0;
			if (matchCount < 3)
			{
				matchCount++;
				if (matchCount == 3)
				{
					tutorialDone = one;
				}
			}
		}
	}

	void drawTutorialBox(int x, int y)
	{

		loopIndex = 0;
		while (loopIndex < 6)
		{
			// Six segments are drawn 15 px apart (10 * 3 / 2), from x to x + 75. The end pieces
			// sit 3 px higher.
			screen.drawImage(x + loopIndex * 10 * 3 / 2, y, tutorialBoxImages[1]);
			loopIndex++;
		}
		screen.drawImage(x - 10, y - 3, tutorialBoxImages[0]);
		screen.drawImageTransformed(x + 100, y - 3, tutorialBoxImages[0], 1);
	}

    /** 随机生成一个物品并保存 */
    void createRandomItem(int num) {
        // Units come in tiers of 6. num 2 draws from randomRange(12, 18) and takes its drop range
        // from rangeTable[4] and rangeTable[5].
        int unitId = randomRange(num * 6, num * 6 + 6);
        // Clearing first leaves fields 6 and 7 at -1 when the drop roll fails.
        clearEntry();
        entryBuffer[0] = unitId;
        // Every spawn appends to gainedItems, so gainedItemCount must stay below 10, the length of
        // gainedItems.
        gainedItems[gainedItemCount++] = unitId;
        entryBuffer[1] = 1;
        entryBuffer[2] = this.tables.itemStats[unitId][5];
        entryBuffer[3] = this.tables.itemStats[unitId][0];
        entryBuffer[4] = this.tables.itemStats[unitId][1];
        entryBuffer[5] = randomRange(this.tables.itemStats[unitId][2],
                this.tables.itemStats[unitId][3]);
        if (rollChance(this.tables.itemStats[unitId][4]) == one) {// 掉道具几率
            this.entryBuffer[6] = randomRange(0, 4);
            this.entryBuffer[7] = tables.itemIds[randomRange(
                    tables.rangeTable[num * 2],
                    tables.rangeTable[num * 2 + 1])];
        }
        // 最终保存
        pushBagRecord();
    }

    // ===== Character menu =====
    // Menu 7, opened by # on the map, its menus and the city screens: phase keeps the menu state
    // it was opened from and menuType the city screen (commandId). charMenuPage is the page: 0 the
    // entries (the first eight of GameText.infoLabelsA, the cursor on statusIndex), 1 to 8 the
    // page of entry charMenuPage - 1 (its cursor itemSelect). charMenuMode is 0 on the entries, 1 on a
    // page and 2 while a message shows over it.

    void renderCharacterMenu() {
        screen.drawCharacterMenu();
    }

    void handleCharacterMenuKeys() {
        if (charMenuMode == 2) {
            if ((keyCode == -5 || keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -7) && advanceText() == one) {
                charMenuMode = 1;
            }
            return;
        }
        int count = charMenuPage == 0 ? 8 : charMenuPage == 2 ? 8 + flags[SAVE_BAG_COUNT] : charMenuPage == 3 ? 4
                : charMenuPage == 4 ? flags[SAVE_BAG_COUNT] : 0;
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                if (charMenuPage == 0) {
                    statusIndex = (statusIndex + 7) % 8;
                } else if (count > 0) {
                    itemSelect = (itemSelect + count - 1) % count;
                }
                break;
            case -2:
            case KEY_NUM8:
                if (charMenuPage == 0) {
                    statusIndex = (statusIndex + 1) % 8;
                } else if (count > 0) {
                    itemSelect = (itemSelect + 1) % count;
                }
                break;
            case -5:
            case KEY_NUM5:
            case -6:
                if (charMenuPage == 0) {
                    setCharacterMenuPage(statusIndex + 1);
                } else if (charMenuPage == 2) {
                    changeEquipment();
                } else if (charMenuPage == 3 && player.skillPoints > 0) {
                    // 强壮, 体质, 灵巧, 感知, in the order of statNameList.
                    player.skillPoints--;
                    if (itemSelect == 0) {
                        player.strength++;
                    } else if (itemSelect == 1) {
                        player.baseDefense++;
                    } else if (itemSelect == 2) {
                        player.dexterity++;
                    } else {
                        player.baseMagic++;
                    }
                    recalcStats();
                    saveProgress();
                    writeSaveRecord();
                }
                break;
            case -7:
                if (charMenuPage != 0) {
                    setCharacterMenuPage(0);
                } else {
                    releaseSceneImages(10);
                    setMenuState(phase);
                    if (phase == 11) {
                        setCommandId(menuType);
                    }
                }
                break;
        }
    }

    void setCharacterMenuPage(int page) {
        charMenuPage = page;
        itemSelect = 0;
        charMenuMode = page == 0 ? 0 : 1;
    }

    /**
     * 装备/解除: rows 0 to 7 are the equipment slots but 4, OK takes the item off into the bag
     * (245; 243 when the slot is empty, 246 when the bag is full); the bag's records follow, OK
     * puts one on in its slot (record field 4; 242 when the hero's level is below the item's, field
     * 2), and what the slot held takes its place in the bag.
     */
    void changeEquipment() {
        int text = -1;
        if (itemSelect < 8) {
            equipSlot = itemSelect < 4 ? itemSelect : itemSelect + 1;
            loadEquipRecord();
            if (entryBuffer[0] == -1) {
                text = 243;
            } else if (flags[SAVE_BAG_COUNT] >= 20) {
                text = 246;
            } else {
                pushBagRecord();
                clearEntry();
                storeEquipRecord();
                text = 245;
            }
        } else {
            slotIndex = itemSelect - 8;
            loadSlot();
            if (player.charLevel < entryBuffer[2]) {
                text = 242;
            } else {
                equipSlot = entryBuffer[4];
                System.arraycopy(entryBuffer, 0, slotBuffer, 0, 8);
                loadEquipRecord();
                if (entryBuffer[0] == -1) {
                    removeSlot(slotIndex);
                    itemSelect = Math.min(itemSelect, 7 + flags[SAVE_BAG_COUNT]);
                } else {
                    storeSlot();
                }
                System.arraycopy(slotBuffer, 0, entryBuffer, 0, 8);
                storeEquipRecord();
            }
        }
        recalcStats();
        saveProgress();
        writeSaveRecord();
        if (text != -1) {
            setEvent(1, 0, text, 2, zero);
            stateFrames = -1;
            charMenuMode = 2;
        }
    }

    // ===== Drawn by nothing, and helpers nothing calls =====

    void drawFrontRow() {
        // Uses soldierImages 15 to 17 and pairs from soldierOffsets, so soldierOffsets needs at least 36
        // entries. loopIndex is a field, so any callee that also loops on it would disturb this
        // loop.
        for (loopIndex = 15; loopIndex < 18; loopIndex++) {
            // Left copies sit at 0 - dx and right copies at viewWidth + dx, which places them
            // symmetrically about the screen centre.
            screen.drawImageAt(
                    0 - screen.soldierOffsets[loopIndex * 2],
                    0 - screen.soldierOffsets[loopIndex * 2 + 1],
                    soldierImages[loopIndex]
            );

            screen.drawImageTransformed(
                    viewWidth + screen.soldierOffsets[loopIndex * 2],
                    0 - screen.soldierOffsets[loopIndex * 2 + 1],
                    soldierImages[loopIndex],
                    1
            );

            // Bottom copies sit at viewHeight - 1 + dy + 50, which is 310 + dy with the default
            // height of 261.
            screen.drawSprite(
                    0 - screen.soldierOffsets[loopIndex * 2],
                    viewHeight - 1 + screen.soldierOffsets[loopIndex * 2 + 1] + 50,
                    soldierImages[loopIndex],
                    0,
                    0,
                    1,
                    2
            );

            screen.drawSprite(
                    viewWidth + screen.soldierOffsets[loopIndex * 2],
                    viewHeight - 1 + screen.soldierOffsets[loopIndex * 2 + 1] + 50,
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
        // Uses images 0 to 9 and offsets 0 to 19. The right copy sits at viewWidth - dx.
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            screen.drawImageTransformed(
                    0 + screen.soldierOffsets[loopIndex * 2],
                    0 - screen.soldierOffsets[loopIndex * 2 + 1],
                    soldierImages[loopIndex],
                    1
            );

            screen.drawImageAt(
                    viewWidth - screen.soldierOffsets[loopIndex * 2],
                    0 - screen.soldierOffsets[loopIndex * 2 + 1],
                    soldierImages[loopIndex]
            );
        }
    }

    void drawBottomRow() {
        for (loopIndex = 0; loopIndex < 10; loopIndex++) {
            // Unlike drawFrontRow, the bottom y has no -1, giving 311 + dy at height 261.
            screen.drawSprite(
                    0 + screen.soldierOffsets[2 * loopIndex],
                    viewHeight + screen.soldierOffsets[2 * loopIndex + 1] + 50,
                    soldierImages[loopIndex],
                    0,
                    0,
                    0,
                    2
            );

            screen.drawSprite(
                    viewWidth - screen.soldierOffsets[2 * loopIndex],
                    viewHeight + screen.soldierOffsets[2 * loopIndex + 1] + 50,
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

    /**
     * Moves the enemy at the given index to the right screen edge.
     */
    void resetEnemyX(int i) {
        enemyPos[i][0] = viewWidth;
    }

	/**
	 * Weighted sum of index times count; counts {0,2,1,0,...} give 2*1 + 1*2 = 4.
	 */
	int sumItemIds()
	{
		return itemIds[0] * 0 + itemIds[1] * 1 + itemIds[2] * 2 + itemIds[3] * 3 + itemIds[4] * 4 + itemIds[5] * 5 + itemIds[6] * 6 + itemIds[7] * 7 + itemIds[8] * 8 +
			itemIds[9] * 9;
	}

    /** 处理音效 */
    void handleSound() {
        switch (keyCode) {
            case -6:
            case -5:
            case KEY_NUM5:
                if (optionIndex == 0) {
                    setMenuState(0);
                } else if (optionIndex == 1) {
                }
                break;
            case -4:
            case KEY_NUM6:
                soundSwitch = 1;
                break;
            case -3:
            case KEY_NUM4:
                soundSwitch = 0;
                break;
            default:
                break;
        }
    }

	int checkWeaponUpgrade() {
		int result = zero;
		try {
			// flags[SAVE_BAG_COUNT] holds the number of slots, and each slot is a block of 8 ints starting at
			// index 7. Slot 2, for example, uses indices 23 to 30, so offset 0 is index 23 and
			// offset 1 is index 24. With 601 entries, slot 74 is the last one whose offset 1 still
			// fits.
			for (int slot = 0; slot < flags[SAVE_BAG_COUNT]; slot++) {
				if (flags[SAVE_BAG + slot * 8 + 1] >= 4 && flags[SAVE_BAG + slot * 8 + 0] == 9) {
					// Only the first matching slot is removed per call. Any exception from the
					// scan is swallowed and the method returns zero.
					removeSlot(slot);
					return one;
				}
			}
		} catch (Exception exception) {
			System.out.println("checkLv$Weapon error");
		}
		return result;
	}

	void grantMateItem(){
		try {
			int roadKillProb=0;
			int index;
			// The first of the 17 thresholds in the areaLevel row that exceeds this roll picks item
			// 49 + index. A roll not below any threshold grants nothing.
			int temProb = randomRange(roadKillProb,1000);
			clearEntry();
			System.out.println("tMapElv="+areaLevel+"    :   iGainItemListIndex="+gainedItemCount);
				for(index=0;index<17;index++){
					// A map level of 0 is written back as 1, so the row index areaLevel - 1 is
					// never negative.
					if(areaLevel==0){
						areaLevel=1;
					}
					if(temProb<tables.materialDrops[areaLevel-1][index]){
						gainedItems[gainedItemCount++] = 49 + index;
						// Item index i is counted in flags[170 + i], the same counter addMaterial uses
						// for stat id i + 3.
						flags[167+index+3]=flags[167+index+3]+1;
						return;
					}
				}
		} catch (Exception e) {
			System.out.println("setMateItem error");
			return ;
		}
	}

	void restoreTable() {
		// Copies the values of the first three columns of 14 rows; both tables need at least that
		// size.
		for (int row = 0; row < 14; row++) {
			currentTable[row][0] = savedTable[row][0];
			currentTable[row][1] = savedTable[row][1];
			currentTable[row][2] = savedTable[row][2];
		}
	}

	void setEventMode(int mode) {
		eventMode = mode;
		stateFrames = -1;
	}

	// Steps through the scripted dialogue chains of the current event mode.
	void updateScriptedEvent() {
		switch (eventMode) {
			case 4:
				// The || short-circuits. With no key down and a last key other than -6,
				// advanceText is not called at all, so the dialogue neither lays out nor advances
				// without input.
				if ((isFireKey() != one && lastKey != -6) || advanceText() != one) {
					break;
				}
				// Chain 344 to 348 alternates chart entries 3 and 0. The last one hands over to
				// event mode 5 and state 5, with 6 pushed.
				if (eventId == 344) {
					setEvent(1, 3, 345, 5, zero);
				} else if (eventId == 345) {
					setEvent(1, 0, 346, 2, zero);
				} else if (eventId == 346) {
					setEvent(1, 3, 347, 5, zero);
				} else if (eventId == 347) {
					setEvent(1, 0, 348, 2, zero);
				} else if (eventId == 348) {
					setEventMode(5);
					setPlayerState(5);
					setPlayerPose(6);
				}
				break;
			case 7:
				if ((isFireKey() != one && lastKey != -6) || advanceText() != one) {
					break;
				}
				if (eventId == 349) {
					setEvent(1, 0, 350, 2, zero);
				} else if (eventId == 350) {
					setEvent(1, 14, 351, 5, zero);
				} else if (eventId == 351) {
					setEvent(1, 0, 352, 2, zero);
				} else if (eventId == 352) {
					enemiesLeft = zero;
					bgmType = 0;
					fadeCounter = 0;
					setGameState(2);
					fadeInKey = 0;
					setScreenState(13);
					System.out.println("State test *************************** = 20");
					nextScene = 5;
					setGameState(9);
					System.out.println("fadein test10");
					rollStrongEffect();
					startBattle();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the fields the chosen effect type uses; rollStrongEffect sets the same fields to
	 * their strong values. A type outside 0 to 5 changes nothing besides effectType.
	 */
	void rollEffect() {
		seedFromClock();

		effectType=randomRange(0,6);
		switch(effectType)
		{
			case 0:
			case 1:
			case 3:
			case 4:
				effectFrames=0;
			break;
			case 2:
				effectFrames=0;
				effectDensity=0;
			break;
			case 5:
				effectFrames=0;
				effectLayers=0;
				effectSpread=0;
				effectSpeed=0;
				effectDensity=0;
			break;
			default:
			break;
		}
	}

    /**
     * Draws two columns at centerX - 70 and centerX + 12, in two rows 13 pixels apart. With
     * centerX 120 the columns are at 50 and 132.
     */
    void drawBarCaps(int y) {
        screen.drawImage(centerX - 70, y, infoBoxImages[2]);
        screen.drawImage(centerX - 70, y + 13, infoBoxImages[2]);
        screen.drawImage(centerX + 12, y, infoBoxImages[2]);
        screen.drawImage(centerX + 12, y + 13, infoBoxImages[2]);
    }

    void drawEffectAtPositions(int image, int sx, int sy, int w, int h) {
        for (int index = 0; index < 40; index++) {
            screen.drawImageRegion(effectX[index], effectY[index], flameImages[image], sx, sy, w, h);
        }
    }

    /**
     * Only monsters with hp above 0 are drawn. x is shifted by scrollX, y is not.
     */
    void drawEffectOnMonsters(int image, int sx, int sy, int w, int h) {
        for (int index = 0; index < enemySlotCount; index++) {
            if (monsters[index].hp > 0) {
                screen.drawImageRegion(monsters[index].x + scrollX, monsters[index].depth, flameImages[image], sx, sy, w, h);
            }
        }
    }

    /**
     * Each of the 40 effects shows frames 0 to 2 from its start tick. With a start of 10, tick 12
     * draws frame 2 and tick 13 draws nothing.
     */
    void drawEffectFrames() {
        for (int index = 0; index < 40; index++) {
            int frame = bonusPoints - particleLife[index];
            if (frame >= 0 && frame <= 2) {
                screen.drawImageRegion(effectX[index], effectY[index], smallExplosionImages[frame], 0, 0, 0, 0);
            }
        }
    }

    void drawFrameOnMonsters(int image, int sx, int sy, int w, int h) {
        for (int index = 0; index < enemySlotCount; index++) {
            if (monsters[index].hp > 0) {
                screen.drawImageRegion(monsters[index].x + scrollX, monsters[index].depth, smallExplosionImages[image], sx, sy, w, h);
            }
        }
    }

	void copySubstring(String target, String source, int start, int length)
	{

		char[] sourceChars = source.toCharArray();
		char[] copied = new char[length];
		for (int index = start; index < start + length; index++)
		{
			copied[index - start] = sourceChars[index];
		}
		String.valueOf(copied);
	}

	void playSound(int id)
	{
	}

	int checkText(String text)
	{
		return 1;
	}

	void stopSound(int id)
	{
	}

	void vibrate(int duration)
	{
	}

	void setVolume(int volume)
	{
	}

	void loadSound(int id)
	{
	}
}
