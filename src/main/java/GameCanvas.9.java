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

	int cost;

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

	// Advances the month; at the turn of the year the income is added to the gold.
	int advanceClock() {
		int result = 0;
		// 12 wraps to 1 and starts the next year.
		month++;
		if (month > 12) {
			month = 1;
			year++;
			// computeScore runs only at the turn of the year, so message 147 is refreshed only
			// then. A zero total leaves the gold unchanged and the result at 0.
			int income = computeScore();
			if (income > 0) {
				player.gold += income;
				result = one;
			}
		}
		saveSceneIds();
		// dialogIndex2 is set to one on every call, whether or not the year turned.
		dialogIndex2 = one;
		return result;
	}

	int computeScore() {
		int total = 0;
		for (int row = 0; row < 10; row++) {
			// Only columns 0 to 9 are counted, although board and battleGrid are 15 wide.
			for (int col = 0; col < 10; col++) {
				if (isAtFullHp(col, row) == one) {
					// This takes the hundreds digit of the code's last three digits. For example,
					// 2345 % 1000 / 100 = 3, which adds 300. Digits 4 to 9, and negative codes
					// (Java keeps the sign on %), add nothing.
					switch (tables.cellCodes[row][col] % 1000 / 100) {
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
		StringBuffer stringbuffer = new StringBuffer();
		gameData.messages[147] = stringbuffer.append(gameData.messages[147]).append(tempText).toString();
		StringBuffer stringbuffer1 = new StringBuffer();
		gameData.messages[147] = stringbuffer1.append(gameData.messages[147]).append(gameData.messages[149]).toString();
		return total;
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

	void updateStageStep() {
		// A set cleared flag uses up one call without advancing the cell.
		if (cleared == one) {
			cleared = zero;
		} else if (board[cellY][cellX] < tables.cellLimits[cellY][cellX]) {
			// A battleGrid mark fills the cell to its limit at once and clears the mark. A plain
			// step adds 1 and pays out only on the step that reaches the limit.
			if (battleGrid[cellY][cellX] == 1) {
				battleGrid[cellY][cellX] = 0;
				board[cellY][cellX] = tables.cellLimits[cellY][cellX];
				saveAltMap();
				addGold(1);
				saveProgress();
			} else {
				board[cellY][cellX]++;
				if (board[cellY][cellX] == tables.cellLimits[cellY][cellX]) {
					addGold(1);
					saveProgress();
				}
			}
			// The map and the save record are written only when the cell changed.
			saveMapTiles();
			writeSaveRecord();
		}
	}
}
