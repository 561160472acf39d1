import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: state machine, key handling and rendering dispatch.
 *
 * Key codes handled here: -1/50 up, -2/56 down, -3/52 left, -4/54 right,
 * -5/53 fire, -6 left soft key, -7 right soft key, 35 the '#' key.
 */
public class GameCanvas extends Canvas implements Runnable {
	GameItemData gameData;
	GameTables tables;
	BattleRenderer screen;
	public PlayerData player = new PlayerData();
	public BattleRenderer[] actors = new BattleRenderer[4];
	int one = 1;
	int zero = 0;
	Image[] frameImages = new Image[33];
	Image[] iconImages = new Image[30];
	Image[] arrowImages = new Image[4];
	Image[] charPictures = new Image[19];
	Image[] effectImages = new Image[10];
	Image[] menuImages = new Image[3];
	Image[] tileImages = new Image[20];
	Image[] unitImages = new Image[8];
	Image[] backgroundImages = new Image[1];
	int tickCount;
	int tickInterval = 2000;
	int loadStage;
	int cursorIndex;
	int pendingAction;
	int stateTimer;
	int animTimer;
	int gameState;
	int previousState;
	int[] valueTable = new int[10];
	int bgmType = 0;
	int[][] pairTable = new int[10][2];
	int cursorLimit = 5;
	int cursorOffset;
	int[] slotTable = new int[10];
	int[] actorStates = new int[4];
	int[] actionQueue = new int[10];
	int historyLen;
	int mapLevel;
	int cellX;
	int cellY;
	int scrollOffset;
	int busyTimer;
	int subState;
	int blinkTimer;
	int menuPage;
	int chapter;
	public int points;
	int lastKey;
	int pausedFlag = zero;
	int deathTimer;
	int areaId;
	int viewTop;
	static final int FIRST_SLOT = 0;
	static final int MAX_ITEMS = 566;
	static final int PAGE_END = 585;
	static final int PAGE_LIMIT = 599;
	int[] flags = new int[601];
	int[] specialIds = {10, 11, 22, 23, 24, 25, 26, 27};
	int nextScene = -1;
	int cursorColumn;
	int effectTimer;
	int messageTimer;
	int unitCount;
	int[] unitList;
	int eventMode;
	int eventFlag;
	int[][] savedTable;
	int[][] currentTable;
	int effectType;
	int fadeLevel;
	int fadeInKey;
	int eventId;
	int confirmed;
	int textId;
	int itemCount;
	int commandId;
	int soundState;
	int shopMode;
	int shopPage;
	int shopScroll;
	int shopCursor;
	int[] questProgress;
	int mapTarget;
	int stepIndex;
	int[] charTable;
	int[][] routeTable;
	int[][] areaTable;
	int[][] attackTable;
	int selectIndex;
	int modeFlag;
	int keyHold;

	public class BattleUnit {
		int unitLevel;
		int attack;
		int defense;
		int speed;
		int hp;
		int maxHp;
		int tileX;
		int tileY;
		int kind;
		int targetX;
		int targetY;
		int price;
		int range;
		int moveRange;
		int bonus;
		int frameIndex;
		int state;
		int direction;
		int timer;
		int[] stats = new int[2];
		int[] skills = new int[3];
		int[] buffs = new int[2];
		int[] gear = new int[2];
		int gold;
		int experience;
		int hitCount;
		int team;
		int faceId;
	}

	void grantMateItem(){
		try {
			int roadKillProb=0;
			int index;
			// The first of the 17 thresholds in the mapLevel row that exceeds this roll picks item
			// 49 + index. A roll not below any threshold grants nothing.
			int temProb = randomInt(roadKillProb,1000);
			refreshMapInfo();
			System.out.println("tMapElv="+mapLevel+"    :   iGainItemListIndex="+historyLen);
				for(index=0;index<17;index++){
					// A map level of 0 is written back as 1, so the row index mapLevel - 1 is
					// never negative.
					if(mapLevel==0){
						mapLevel=1;
					}
					if(temProb<tables.equipment[mapLevel-1][index]){
						actionQueue[historyLen++] = 49 + index;
						// Item index i is counted in flags[170 + i], the same counter addStat uses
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
		pendingAction = -1;
	}

	// Steps through the scripted dialogue chains of the current event mode.
	void updateScriptedEvent() {
		switch (eventMode) {
			case 4:
				// The || short-circuits. With no key down and a last key other than -6,
				// advanceText is not called at all, so the dialogue neither lays out nor advances
				// without input.
				if ((isKeyDown() != one && lastKey != -6) || advanceText() != one) {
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
					setState(5);
					pushState(6);
				}
				break;
			case 7:
				if ((isKeyDown() != one && lastKey != -6) || advanceText() != one) {
					break;
				}
				if (eventId == 349) {
					setEvent(1, 0, 350, 2, zero);
				} else if (eventId == 350) {
					setEvent(1, 14, 351, 5, zero);
				} else if (eventId == 351) {
					setEvent(1, 0, 352, 2, zero);
				} else if (eventId == 352) {
					eventFlag = zero;
					bgmType = 0;
					fadeCounter = 0;
					setState2(2);
					fadeInKey = 0;
					changeState(13);
					System.out.println("State test *************************** = 20");
					nextScene = 5;
					setState2(9);
					System.out.println("fadein test10");
					rollStrongEffect();
					beginTransition();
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
		setRandSeed();

		effectType=randomInt(0,6);
		switch(effectType)
		{
			case 0:
			case 1:
			case 3:
			case 4:
				animFrame2=0;
			break;
			case 2:
				animFrame2=0;
				effectDensity=0;
			break;
			case 5:
				animFrame2=0;
				effectLayers=0;
				effectSpread=0;
				effectSpeed=0;
				effectDensity=0;
			break;
			default:
			break;
		}
	}

}
