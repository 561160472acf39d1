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
    int keyPending;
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

    void handleConfirmKey()
    {
        switch(keyCode)
        {
        case -6:
        case -5:
        case 53:
            if(pollInput() == one)
            {
                // Progress is saved before switching to state 18.
                saveToRecordStore();
                setState2(18);
            }
            break;

        default:
            break;
        }
    }

    void handleStartKeys()
    {
        switch(keyCode)
        {
        case -6:
        case -5:
        case 53:
            if(pollInput() == one)
            {
                // A finished quest skips the normal start and goes straight to stage 19.
                if(checkQuestDone() == one)
                {
                    setMode(2);
                    changeStage(19);
                    break;
                }
                planEvents();
                setMode(3);
                loadScreen(11);
                lastDirection2 = 12;
                setMode(9);
                // A zero from getStage(0) is marked first and then leads to state 29 with panel
                // 418. Any other value starts state 0 directly.
                if(getStage(0) == zero)
                {
                    markStage(0);
                    setState2(29);
                    drawPanel(1, 1, 418, 5, one);
                    pendingAction = -1;
                } else
                {
                    setState2(0);
                    castleTurn = 0;
                }
                // The save runs on both branches, after the stage flag has been marked.
                saveToRecordStore();
                break;
            }
            // A press that pollInput does not accept is kept in keyPending.
            keyPending = one;
            break;

        default:
            break;
        }
    }
}
