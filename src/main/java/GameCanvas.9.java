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

	int pendingEvent;

	int[][] dropTable;

	int randomEventId;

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

	void processInput() {
		if ((keyCode == 49 || keyCode == -6) && confirmed == one) {
			if (advanceText() == one) {
				if (eventId == 250) {
					// cost is shared with the random events, so the price checked here is the last
					// value stored in it.
					if (player.gold >= cost) {
						player.gold -= cost;
						saveProgress();
						setEvent(1, 11, 253, 5, zero);
						setCommandId(19);
					} else {
						setEvent(1, 11, 222, 5, zero);
					}
				} else if (eventId == 140) {
					if (player.gold >= 300) {
						player.gold -= 300;
						saveProgress();
						stageFlag = 1;
						counterM = 0;
						counterN = 0;
						setState2(2);
						actionCount = 0;
						setPhase(13);
						// cellKind is 3 while the calls below run. The last line then replaces it
						// with the kind of the current cell.
						cellKind = 3;
						System.out.println("State test *************************** = 42");
						nextScene = 8;
						// setState2 is called with 2 and then with 9. The order is kept as it
						// stands.
						setState2(9);
						System.out.println("fadein test13");
						rollStrongEffect();
						clearChoice();
						DialogData data = tables;
						cellKind = data.cellKinds[cellY][cellX];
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
		} else if ((keyCode == -7 || keyCode == 50) && confirmed == one && advanceText() == one) {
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
		if ((keyCode == -6 || keyCode == -5 || keyCode == 53) && advanceText() == one) {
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
				player.gold += 100;
				saveProgress();
				setEvent(1, 0, 361, 2, zero);
				pendingAction = -1;
			} else if (eventId == 361) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 366) {
				setEntryFields(0, 1, 1, 1, 0, 1, 2, 4);
				setEvent(1, 0, 367, 2, zero);
				pendingAction = -1;
			} else if (eventId == 367) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 368) {
				addStat(1, 10);
				setEvent(1, 0, 369, 2, zero);
				pendingAction = -1;
			} else if (eventId == 369) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 370) {
				setEntryFields(5, 1, 1, 0, 7, 1, 2, 4);
				setEvent(1, 0, 371, 2, zero);
				pendingAction = -1;
			} else if (eventId == 371) {
				setCommandId(0);
				subState = 0;
			} else if (eventId == 372) {
				player.gold += 1000;
				saveProgress();
				setEvent(1, 0, 373, 2, zero);
				pendingAction = -1;
			} else if (eventId == 373) {
				// The speaker index is 8 plus a random offset, matching the other entries into
				// dialog 307.
				setEvent(1, 8 + randomBetween(0, 2), 307, 2, one);
				setCommandId(3);
				dialogIndex2 = zero;
				subState = 2;
			} else if (eventId == 376) {
				setEntryFields(2, 1, 1, 1, 2, 1, 3, 4);
				setEvent(1, 0, 377, 2, zero);
				pendingAction = -1;
			} else if (eventId == 377) {
				if (mCounter == 26) {
					textId = 194;
					setEvent(1, 1, textId, 5, zero);
					pendingAction = -1;
				} else if (mCounter == 3) {
					setEvent(1, 8 + randomBetween(0, 2), 307, 2, one);
					setCommandId(3);
					dialogIndex2 = zero;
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
				// command 0, 424 goes to command 3, and 426 continues by mCounter.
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
					dialogIndex2 = zero;
				} else if (pendingEvent == 426) {
					if (mCounter == 26) {
						textId = 194;
						setEvent(1, 1, textId, 5, zero);
						pendingAction = -1;
					} else if (mCounter == 3) {
						setEvent(1, 8 + randomBetween(0, 2), 307, 2, one);
						setCommandId(3);
						dialogIndex2 = zero;
						subState = 2;
					}
				}
			}
		}
	}

	void handleDirectionKey() {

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
		case 53:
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
		case 56:
			if (advanceText() == one) {
				// subState cycles through 0, 1, 2. The pre-increment is applied before the modulo,
				// so 2 becomes 0.
				subState = ++subState % 3;
			}

			break;

		case -1:
		case 50:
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
			gameData.messages[169] = gameData.ITEM_NAMES[item] + " ";
			tempText = amount + "个收集/奖励: ";
			StringBuffer stringbuffer = new StringBuffer();
			gameData.messages[169] = stringbuffer.append(gameData.messages[169]).append(tempText).toString();
			tempText = "";
			// These types show no fixed reward, so the reward argument is ignored for them.
			if (questType == 0 || questType == 5 || questType == 6 || questType == 7 || questType == 8) {
				tempText = "未定]";
			} else {
				tempText = reward + " 金]";
			}
			StringBuffer stringbuffer1 = new StringBuffer();
			gameData.messages[169] = stringbuffer1.append(gameData.messages[169]).append(tempText).toString();
			gameData.messages[168] = gameData.messages[169];
			tempText = "";
			gameData.messages[167] = "任务完成/";
			// REGION_NAMES is laid out 15 per row, so cityX 4 and cityY 2 give index 34.
			tempText = gameData.REGION_NAMES[cityY * 15 + cityX];
			StringBuffer stringbuffer2 = new StringBuffer();
			gameData.messages[167] = stringbuffer2.append(gameData.messages[167]).append(tempText).toString();
			StringBuffer stringbuffer3 = new StringBuffer();
			gameData.messages[167] = stringbuffer3.append(gameData.messages[167]).append("去城里的客栈领取奖励]")
					.toString();
		} else if (questType == 9) {
			gameData.messages[169] = gameData.REGION_NAMES[amount * 15 + item];
			StringBuffer stringbuffer4 = new StringBuffer();
			gameData.messages[169] = stringbuffer4.append(gameData.messages[169])
					.append("城/运送粮食至客栈！/奖励： ").toString();
			tempText = "";
			tempText = reward + " 金]";
			StringBuffer stringbuffer5 = new StringBuffer();
			gameData.messages[169] = stringbuffer5.append(gameData.messages[169]).append(tempText).toString();
			gameData.messages[168] = gameData.messages[169];
		} else if (questType == 10) {
			gameData.messages[169] = gameData.REGION_NAMES[cityY * 15 + cityX];
			StringBuffer stringbuffer6 = new StringBuffer();
			gameData.messages[169] = stringbuffer6.append(gameData.messages[169]).append("城/剿灭附近的山贼！/奖励： ")
					.toString();
			tempText = "未定]";
			StringBuffer stringbuffer7 = new StringBuffer();
			gameData.messages[169] = stringbuffer7.append(gameData.messages[169]).append(tempText).toString();
			gameData.messages[168] = gameData.messages[169];
			tempText = "";
			gameData.messages[167] = "任务完成/";
			tempText = gameData.REGION_NAMES[cityY * 15 + cityX];
			StringBuffer stringbuffer8 = new StringBuffer();
			gameData.messages[167] = stringbuffer8.append(gameData.messages[167]).append(tempText).toString();
			StringBuffer stringbuffer9 = new StringBuffer();
			gameData.messages[167] = stringbuffer9.append(gameData.messages[167]).append("去城里的客栈领取奖励]")
					.toString();
		}
	}

	void startTradeEvent() {
		setEvent(1, 10, randomBetween(0, 3) + 210, 2, zero);
	}

	void startBattleEvent() {
		setEvent(1, 13, randomBetween(0, 3) + 210, 5, zero);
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
