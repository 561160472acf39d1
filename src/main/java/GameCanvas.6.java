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
	int choiceIndex;
	int[] actorStates = new int[4];
	int[] actionQueue = new int[10];
	int historyLen;
	int progressLevel;
	int mapLevel;
	int cellX;
	int cellY;
	int scrollOffset;
	int busyTimer;
	int subState;
	int blinkTimer;
	int menuPage;
	int chapter;
	int fadeCounter;
	public int points;
	int lastKey;
	int pausedFlag = zero;
	int deathTimer;
	int actionLock;
	int phase;
	int menuType;
	int areaId;
	int viewTop;
	static final int FIRST_SLOT = 0;
	static final int MAX_ITEMS = 566;
	static final int PAGE_END = 585;
	static final int PAGE_LIMIT = 599;
	int[] flags = new int[601];
	int[] specialIds = {10, 11, 22, 23, 24, 25, 26, 27};
	int nextScene = -1;
	int returnState;
	int cost;
	int arrived;
	int cursorColumn;
	int eventStage;
	int optionLocked;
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
	String tempText;
	int confirmed;
	int textId;
	int itemCount;
	int commandId;
	int soundState;
	int shopMode;
	int shopPage;
	int shopScroll;
	int shopCursor;
	int rewardFace;
	int[] questProgress;
	int mapTarget;
	int stepIndex;
	int[] charTable;
	int[][] routeTable;
	int[][] areaTable;
	int[][] attackTable;
	int bonusValue;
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

	void addStat(int stat_id,int count){
		// The 99 cap is checked once before adding, so 98 plus a count of 5 ends at 103.
		if(flags[167 + stat_id] < 99){
			for(int i = 0;i < count;i++){
				flags[167 + stat_id]++;
			}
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

	void setCommandId(int command) {
		setRandSeed();
		commandId = command;
		busyTimer = zero;
		pendingAction = -1;
	}

	/**
	 * Command ids match dispatchUpdate. 19 and 20 share one screen, and 21 and 22 only draw, with
	 * no key handler.
	 */
	void dispatchRender() {
		switch (commandId) {
			case 0:
				screen.drawTileMove();
				break;
			case 1:
				screen.drawBattleMenu();
				break;
			case 2:
				screen.drawChoiceMenu();
				break;
			case 3:
				screen.drawIdle();
				break;
			case 4:
				screen.drawTalk();
				break;
			case 5:
				screen.drawMenuKey();
				break;
			case 6:
				screen.drawMenu();
				break;
			case 7:
				screen.drawTrade();
				break;
			case 8:
				screen.drawMove();
				break;
			case 9:
				screen.drawSelect();
				break;
			case 10:
				screen.drawBuild();
				break;
			case 11:
				screen.drawCursor();
				break;
			case 12:
				screen.drawMoveKeys();
				break;
			case 13:
				screen.drawCursorDirection();
				break;
			case 14:
				screen.drawBuildKeys();
				break;
			case 15:
				screen.drawRecipe();
				break;
			case 16:
				screen.drawCraft();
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
				screen.drawPause();
				break;
			case 22:
				screen.drawHold();
				break;
			case 23:
				screen.drawList();
				break;
			case 24:
				screen.drawShop();
				break;
			case 25:
				screen.drawItems();
				break;
			case 26:
				screen.drawStatus();
				break;
			case 27:
				screen.drawReward();
				break;
			case 28:
				screen.drawExchange();
				break;
			case 29:
				screen.drawNotice();
				break;
			case 30:
				screen.drawResult();
				break;
			case 31:
				screen.drawFinish();
				break;
			default:
				break;
		}
	}

	void dispatchUpdate() {
		switch (commandId) {
			case 0:
				handleTileMove();
				break;
			case 1:
				handleBattleKey();
				break;
			case 2:
				handleChoiceKey();
				break;
			case 3:
				handleIdle();
				break;
			case 4:
				handleTalk();
				break;
			case 5:
				handleMenuKey();
				break;
			case 6:
				handleMenu();
				break;
			case 7:
				handleTrade();
				break;
			case 8:
				handleMove();
				break;
			case 9:
				handleSelect();
				break;
			case 10:
				handleBuild();
				break;
			case 11:
				handleCursor();
				break;
			case 12:
				handleMoveKeys();
				break;
			case 13:
				handleCursorDirection();
				break;
			case 14:
				handleBuildKeys();
				break;
			case 15:
				handleRecipe();
				break;
			case 16:
				handleCraftKeys();
				break;
			case 17:
				handleConfirmKeys();
				break;
			case 18:
				handleSaveKeys();
				break;
			case 19:
			case 20:
				handleOutcomeKeys();
				break;
			case 23:
				handleListKeys();
				break;
			case 24:
				handleShopKeys();
				break;
			case 25:
				handleItemKeys();
				break;
			case 26:
				handleStatusKeys();
				break;
			case 27:
				handleRewardKeys();
				break;
			case 28:
				handleExchangeKeys();
				break;
			case 29:
				handleNoticeKeys();
				break;
			case 30:
				handleResultKeys();
				break;
			case 31:
				handleFinishKeys();
				break;
			default:
				break;
		}
	}

	/**
	 * Reached from tile option 4. The cursor wraps through three options, and adding 3 before
	 * subtracting keeps the modulo non-negative.
	 */
	void handleMenuKey() {
		switch(lastKey) {
			case -1:
			case 50:
			if(advanceText()==one){
			subState=(subState+3-1)%3;
			}
			break;
			case -2:
			case 56:
			if(advanceText()==one){
			subState=(subState+3+1)%3;
			}
			break;
			case -6:
			case -5:
			case 53:
			if(advanceText()==one){
				if(subState==0)
				{
					// Message 250 is rebuilt from 251 each time, so the price never piles up: rank
					// 4 gives 251, then 40, then 252.
					gameData.messages[250]=gameData.messages[251];
					tempText="";
					cost=player.rank*10;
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
			case 35:
			phase=11;
			menuType=5;
			setMenuState(7);
			setCommand(0);
			System.out.println("State test *************************** = 21");
			enterState(10);
			actionLock = one;
			deathTimer = 0;
			break;
			case -7:
			setCommandId(0);
			subState=4;
			break;
			default:
			break;
		}
	}

	void handleTileMove() {
		switch (lastKey) {

		case -3:
		case 52:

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

			// Option 2 is only offered at progressLevel 3, and option 1 is not offered at level 1.
			// Left checks 2 before 1 and right checks 1 before 2, so one press skips both; at
			// level 1, left from 3 lands on 0.
			if(progressLevel!=3&&subState==2){
				subState = 1;
			}
			if(progressLevel==1&&subState==1){
				subState = 0;
			}

			break;

		case -4:
		case 54:

			subState = (subState + 1) % 7;

			if(progressLevel==1&&subState==1){
				subState = 2;
			}
			if(progressLevel!=3&&subState==2){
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
		case 53:
			if (subState == 0) {
				if(isAtFullHp(cellX,cellY)==one){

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
				cursorIndex = 8 + randomInt(0,2);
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
					// Reward text uses two rows per quest step: questProgress[1] of 4 gives 179
					// with face 8. From 9 on the face is random.
					textId=171+questProgress[1]*2;
					if(questProgress[1]<3){
						rewardFace=7;
					}else if(questProgress[1]<6){
						rewardFace=8;
					}else if(questProgress[1]<9){
						rewardFace=9;
					}else
					{
						rewardFace=7+randomInt(0,3);
					}
					setEvent(1, rewardFace, textId, 5,one);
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
					mapTarget=tables.level[cellY][cellX];
					player.posX=player.posX+player.stepX;
					player.posY=player.posY+player.stepY;

					decodeMapCell();
					bgmType=pickImageIndex();
					fadeCounter=0;

					setState2(2);

					System.out.println("fadein test11");
					rollStrongEffect();

					fadeInKey=2;
					changeState(13);

					System.out.println("State test *************************** = 22");

					System.out.println("Can not Images clear");
					nextScene=6;
					setState2(9);

					beginTransition();

					returnState=11;
				}
			}
			// subState is shared with the sub-screens, so every choice opens its sub-screen with
			// the cursor on 0.
			subState=0;
			break;

		case 35:
			phase=11;
			menuType=0;
			setMenuState(7);
			setCommand(0);
			System.out.println("State test *************************** = 23");
			enterState(10);

			actionLock = one;

			deathTimer = 0;
			break;

        default:
            break;
		}
	}

	void handleBattleKey() {
		switch (lastKey) {
		case -1:
		case 50:
			if(advanceText()==one){
			// Two options, so up and down both toggle.
			subState=(subState+1)%2;
			}
			break;
		case -2:
		case 56:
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
		case 53:
			if (advanceText() == one) {
			if (subState == 0) {
				// Full HP shows message 150 through command 19. Otherwise the battle starts below
				// progress level 3 or on one of the listed chapter cells, and anywhere else
				// message 320 is shown as a notice.
				if(isAtFullHp(cellX,cellY)==one){
				setCommandId(19);
				textId=150;
				setEvent(1, 1, textId, 5,one);
				}
				else
				{
				if( ( progressLevel>=3)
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
					mapTarget=3;
					player.posX=player.posX+player.stepX;
					player.posY=player.posY+player.stepY;

					decodeMapCell();
					bgmType=pickImageIndex();
					fadeCounter=0;

					setState2(2);
					// The listed chapter cells pick their own fade-in key; all others use 0.
					if((chapter==8)&&(cellX==6)&&(cellY==3))
					{
						fadeInKey=2;
					}
					else
					if((chapter==12)&&(cellX==7)&&(cellY==7))
					{
						fadeInKey=3;
					}
					else
					if((chapter==14)&&(cellX==6)&&(cellY==9))
					{
						fadeInKey=4;
					}
					else
					if((chapter==14)&&(cellX==7)&&(cellY==0))
					{
						fadeInKey=5;
					}
					else
					if((chapter==15)&&(cellX==6)&&(cellY==3))
					{
						fadeInKey=12;
					}
					else
					{
						fadeInKey=0;
					}
					changeState(13);

					System.out.println("State test *************************** = 24");
	         	    nextScene=7;

	         	    setState2(9);
	         	   System.out.println("fadein test12  iFadeInKey="+fadeInKey);
					rollStrongEffect();

					beginTransition();

					returnState=11;
				}
				}

			} else if (subState == 1) {
				setCommandId(0);
				subState=0;

			}
			}
			break;

		case 35:
			phase=11;
			menuType=1;
			setMenuState(7);
			setCommand(0);
			System.out.println("State test *************************** = 25");
			enterState(10);

			actionLock = one;

			deathTimer = 0;
			break;

		default:
			break;
		}
	}

	void handleChoiceKey() {
		switch (lastKey) {
		case -1:
		case 50:
			if(advanceText()==one){
			subState=(subState+4-1)%4;
			}
			break;
		case -2:
		case 56:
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
		case 53:

			if (advanceText() == one) {
			if (subState == 0) {
				// Options 0 to 2 need arrived to be one. Otherwise the trade event runs and the
				// cursor moves to option 3, which returns to the tile menu.
				if(arrived==one)
				{
				setCommandId(8);

				System.out.println("State test *************************** = 26");
				enterState(6);
				}
				else{
					startTradeEvent();
					subState=3;
				}
			}
			else if (subState == 1) {
				if(arrived==one)
				{
				setCommandId(9);
				System.out.println("State test *************************** = 27");
				enterState(6);
				}
				else{
					startTradeEvent();
					subState=3;
				}
			}
			else if(subState==2)
			{
				// These state changes run before the arrival check, so they also happen when the
				// trade event is shown instead.
				setState(0);
				pushState(0);
				if(arrived==one)
				{
					setEvent(1, 10, 227, 2, zero);
					setCommandId(10);

					System.out.println("State test *************************** = 28");

					enterState(7);
					shopScroll=zero;
					shopPage=0;
					shopCursor=0;
					refreshMapInfo();
					shopMode=1;
				}
				else{
					startTradeEvent();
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

		case 35:
			phase=11;
			menuType=2;
			setMenuState(7);
			setCommand(0);
			System.out.println("State test *************************** = 29");
			enterState(10);

			actionLock = one;

			deathTimer = 0;
			break;

        default:
            break;
		}

	}
}
