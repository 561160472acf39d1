import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    GameItemData gameData;

    BattleUnit battleUnit;

    int screenWidth2 = 240;
    int screenHeight2 = 261;

    boolean active;

    public PlayerData player = new PlayerData();

    int one = 1;
    int zero = 0;

    Image[] iconImages = new Image[30];
    Image[] arrows = new Image[4];
    Image[] barImages = new Image[3];
    Image[] bigImages = new Image[54];
    Image[] effectImages3 = new Image[20];
    Image[] spriteImages = new Image[8];
    Image[] arrowIconImages = new Image[4];
    Image[] bellImages = new Image[6];

    int frameDelay = 2000;

    int[] cellTexts = new int[8];

    int cursorY;

    int centerX = screenWidth2 / 2;
    int centerY = screenHeight2 / 2;

    int pendingAction;
    int tick;
    int speed = 1;
    int step;
    int stateIndex;
    int subIndex;
    String title;
    int gold = 0;

    int cellDigit10;
    int cellDigit1;

    /**
     * Current value of each cell, indexed [row][column]. A cell is full when its value equals
     * battleUnit.capacity.
     */
    int[][] board = new int[10][15];

    int menuState;
    int cellX;
    int cellY;
    int branchIndex;
    int subState;

    // Set when the cursor leaves the visible part of the map
    int scrollingX;
    int scrollingY;

    int counterS;
    int counterT;

    int chapter;
    int round = 0;
    int limit = 5;
    int battleType;
    int phaseTimer;
    int keyCode;
    int deathTimer;

    int[] buffer = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    int pixelRow;

    int[] flags = new int[601];

    int[] skillIds = new int[]{10, 11, 22, 23, 24, 25, 26, 27};

    int nextScene = -1;
    int dialogStep;
    int cleared;
    int battleStep;

    /**
     * 1 marks a cell picked by planAreaAI, and tickCooldowns clears it when the cell's value
     * reaches zero.
     */
    int[][] battleGrid = new int[10][15];

    int areaNotice2;
    int areaLossNotice;



    int[] costList;
    int[] choice;

    int unitCount;
    int itemIndex;
    int seed;
    int frame;
    int actionCount;
    int eventId;


    int textId;
    int cellLevel;
    int index;

    int[] values;
    int[] offsets;
    int[] sizes;
    int[][] grid;

    long lastTime;

    int selection;
    int count;
    int kind;

    class Cell {
        int frame;
        int offsetX;
        int dirY;
        int count2;
        int count;
    }

    /**
     * cellCode, capacity and level are indexed [row][column] over the 10 by 15 map. maxHp holds
     * the roll thresholds read by handleMenuKeys2.
     */
    public class BattleUnit {
        int[] maxHp;
        int[][] level;
        int height;
        int count;
        int frameIndex;
        int defense;
        int value;
        int attackPower;
        int kind;
        int target;
        int tries;
        int cost;
        int slots;
        int duration;
        int bonus;
        int[][] cellCode;
        int mask;
        int attack;
        int type;
        int[] stats = new int[2];
        int[] jumps = new int[3];
        int[] extras = new int[2];
        int[] equipment = new int[2];
        int gold;
        int[][] capacity;
        int amount;
        int number;
        int symbol;
    }

    /**
     * Moves the enemy at the given index to the right screen edge.
     */
    void resetEnemyX(int i) {
        enemyPos[i][0] = screenWidth2;
    }

}
