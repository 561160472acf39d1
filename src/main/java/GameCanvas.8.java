import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    GameData gameData;
    DialogData dialogData;
    public PlayerState player = new PlayerState();
    int one = 1;
    int zero = 0;
    Image[] tileImages = new Image[33];
    Image[] logoImages = new Image[1];
    Image[] unitImages = new Image[30];
    Image[] iconImages = new Image[4];
    Image[] menuImages = new Image[10];
    Image[] arrowImages = new Image[3];
    Image[] spriteImages = new Image[54];
    Image[] effectImages = new Image[8];
    Image[] backgroundImages = new Image[1];
    int frameDelay = 2000;
    int frameCount;
    int pendingAction;
    int[] counters = new int[10];
    int counterIndex = 0;
    int[] timers = new int[10];
    int choiceIndex;
    int[] unitStats = new int[8];
    int offsetX;
    int cellX;
    int cellY;
    int busyTimer;
    int subState;
    int animFrame;
    public int screenState;
    int keyCode;
    int slotIndex;
    int tickCount;
    int lastKey;
    static final int INITIAL_MODE = 0;
    /**
     * Layout used below: eight ints per slot for 20 slots from index 7 (up to 166), then counters
     * from 167, flags[182], and four item counts at 183 to 186.
     */
    int[] flags = new int[601];
    int stageIndex;
    int[] specialTiles = {10, 11, 22, 23, 24, 25, 26, 27};
    int nextState = -1;
    int cursorIndex;
    int scrollOffset;
    int cost;
    int counter;
    int loadStep;
    int menuDepth;
    int eventId;
    String tempText;
    int confirmed;
    int exitRequested;
    int textId;
    int commandId;
    int cursorIndex2;
    int itemIndex;
    int cooldown2;
    int speakerIndex;
    int[][] plan;
    int[] eventData;
    int specialPlan;
    int loopIndex;
    /**
     * Final without an initializer, so every constructor must assign it exactly once.
     */
    final int rowLimit;
    int[][] routeTable;
    int phaseIndex;
    int[][] unitTable;
    int bonusIndex;
    int selection;

    /**
     * Inner non-static class, so an instance can only be created through an enclosing GameCanvas.
     */
    public class BattleUnit {
        int unitId;
        int level;
        int hp;
        int speed;
        int rowIndex;
        int direction;
        int range;
        int maxHp;
        int mp;
        int targetIndex;
        int attack;
        int column;
        int defense;
        int experience;
        int bonus;
        int maxMp;
        int magic;
        int action;
        int evasion;
        int[] stats = new int[2];
        int[] statusCues = new int[3];
        int[] skillIds = new int[2];
        int[] equipment = new int[2];
        int frameIndex;
        int kind;
        int accuracy;
        int cost;
        int portraitId;
    }

    public class PlayerState {
        int health;
        int defense;
        int agility;
        int rank;
        int quota;
        int coins;
        int bonus;
        int goldBonus;
        int stateId;
        int experience;
        int nextExperience;
        int attack;
        int luck;
        int stamina;
        int maxStamina;
        int morale;
        int fame;
        int age;
        int playTime;
        int dayCount;
        int currentMp;
        int maxMp;
        int level;
        int savedLevel;
        int region;
        int score;
        int[] inventory = new int[6];
        int posX;
        int posY;
        int direction;
        int money;
        int upgradeCount;
        int targetId;
        int characterId;
        int victories;
        int attempts;
        int worldY;
        int worldX;
        int interest;
        int debt;
        int hints;
        int validCount;
        String name;
    }

    void handleConfirmKeys()
    {
        switch(keyCode)
        {
            case -6:
            case -5:
            case 53:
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

    void handleSaveKeys()
    {
        switch(keyCode) {
            case -6:
            case -5:
            case 53:
                if (advanceText() == one) {
                    // When checkRowState returns one, the row command path is taken and the save
                    // sequence below is skipped.
                    if (checkRowState() == one) {
                        setState2(2);
                        handleRowCommand(19);
                        break;
                    }
                    resetState();
                    setState2(3);
                    setPhase(11);
                    System.out.println("State test *************************** = 41");
                    nextState = 12;
                    setState2(9);
                    // Slot mark 0 is a one-time marker. The first pass shows event 418 under
                    // command 29 and sets the mark; later passes go straight to command 0.
                    if (readSlotMark(0) == zero) {
                        markSlot(0);
                        setCommandId(29);
                        setEvent(1, 1, 418, 5, one);
                        pendingAction = -1;
                    } else {
                        setCommandId(0);
                        subState = 0;
                    }
                    writeSaveRecord();
                    break;
                }
                // Select pressed while text is still running
                exitRequested = one;
                break;

            default:
                break;
        }
    }

}
