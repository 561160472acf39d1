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
    int storeMark;
    int frameTick;
    int actionCount;
    int eventId;
    String tempText;
    int confirmed;
    int messageId;
    int cursorIndex;
    final int[] constTable;
    final int[][] mapData;
    int newValue;
    int stepIndex;
    int[] bonusList;
    int[] charTable;
    int[][] routeTable;
    int[] heroList;
    int selectMode;
    int menuIndex;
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

}
