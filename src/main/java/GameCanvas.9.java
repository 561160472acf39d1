import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	GameItemData gameData;

	DialogData tables;

	boolean paused;

	public PlayerData player = new PlayerData();

	int one = 1;

	int zero = 0;

	Image[] digitImages = new Image[6];

	Image[] barImages = new Image[3];

	Image[] bigImages = new Image[54];

	Image[] spriteImages = new Image[8];

	int year;

	int month;

	int frameDelay = 2000;

	int cursorIndex;

	int centerX2 = screenWidth2 / 2;

	int pendingAction;

	int stateFlag;

	int choiceIndex;

	int stepValue;

	int[][] board = new int[10][15];

	int menuState;

	int cellX;

	int cellY;

	int branchIndex;

	int subState;

	int inputFlag;

	int chapterValue;

	int counterM;

	int counterN;

	int stageFlag;

	public int sharedValue;

	int keyCode;

	static final int MAX_ITEMS = 566;

	int[] flags = new int[601];

	int[] skillIds = { 10, 11, 22, 23, 24, 25, 26, 27 };

	int nextScene = -1;

	int mCounter;

	int delayTicks;


	final int[] costTable = { 50, 30, 20, 10, 5, 0, 0, 0, 0, 0, 0, 0, 50 };

	int cleared;

	int[][] battleGrid = new int[10][15];

	int cycle;


	int dialogIndex2;

	int[] flagsB;

	int[] extraFlags;

	int markedValue;

	int progressValue;

	int seedValue;

	int actionCount;

	int eventId;

	String tempText;

	int confirmed;

	int textId;


	int[][] dropTable;


	final int[][] mapData;

	int cellKind;

	int loopIndex2;

	int[] posX;

	int[] charFlags;

	int[][] grid;

	int caseValue;

	int stepCount;

	int commandValue;

	class Cell {
		int offsetX;
		int count2;
		int count;
		int frame;
		int dirY;
	}

	public class BattleUnit {
		int attackBonus;
		int maxHp;
		int level;
		int hp;
		int defense;
		int attackPower;
		int type;
		int x;
		int y;
		int moved;
		int sprite;
		int unit;
		int prevX;
		int prevY;
		int value;
		int accessoryId;
		int direction;
		int frame;
		int troops;
		int[] attributes = new int[2];
		int[] abilities = new int[3];
		int[] skills = new int[2];
		int[] equipment = new int[2];
		int unitType;
		int state;
		int baseHp;
		int mp;
		int baseMp;
	}

	}

	int checkWeaponUpgrade() {
		int result = zero;
		try {
			// flags[6] holds the number of slots, and each slot is a block of 8 ints starting at
			// index 7. Slot 2, for example, uses indices 23 to 30, so offset 0 is index 23 and
			// offset 1 is index 24. With 601 entries, slot 74 is the last one whose offset 1 still
			// fits.
			for (int slot = 0; slot < flags[6]; slot++) {
				if (flags[7 + slot * 8 + 1] >= 4 && flags[7 + slot * 8 + 0] == 9) {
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

}
