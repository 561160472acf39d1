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

	int specialEventFlag;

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

	void handleCommands() {
		if ((keyCode == -6 || keyCode == 49) && advanceText() == one) {
			if (eventId == 319 && confirmed == one) {
				// The deduction has no gold check. It relies on cost being a tenth of the gold
				// when event 304 was rolled.
				player.gold -= cost;
				// The amount 3 is written into the text below, so it has to match the two addGold
				// calls.
				addGold(3);
				saveProgress();
				setEvent(1, 0, 318, 5, zero);
				pendingAction = -1;

				gameData.messages[308] = "";
				StringBuffer stringbuffer = new StringBuffer();
				gameData.messages[308] = stringbuffer.append(gameData.messages[308]).append(gameData.messages[309])
						.toString();
				tempText = "";
				tempText = "3";
				StringBuffer stringbuffer1 = new StringBuffer();
				gameData.messages[308] = stringbuffer1.append(gameData.messages[308]).append(tempText).toString();
				StringBuffer stringbuffer2 = new StringBuffer();
				gameData.messages[308] = stringbuffer2.append(gameData.messages[308]).append(gameData.messages[310])
						.toString();
			}
		}
		if ((keyCode == 50 || keyCode == -7) && advanceText() == one && eventId == 319 && confirmed == one) {
			addGold(-3);
			saveProgress();

			gameData.messages[308] = "";
			StringBuffer stringbuffer3 = new StringBuffer();
			gameData.messages[308] = stringbuffer3.append(gameData.messages[308]).append(gameData.messages[309])
					.toString();
			tempText = "";
			tempText = "3";
			StringBuffer stringbuffer4 = new StringBuffer();
			gameData.messages[308] = stringbuffer4.append(gameData.messages[308]).append(tempText).toString();
			StringBuffer stringbuffer5 = new StringBuffer();
			gameData.messages[308] = stringbuffer5.append(gameData.messages[308]).append(gameData.messages[311])
					.toString();
			setEvent(1, 1, 308, 5, zero);
			pendingAction = -1;
		}
		if ((currentKeyOrLabel() == one || keyCode == -6) && advanceText() == one) {
			if (eventId == 270 || eventId == 274 || eventId == 281 || eventId == 282 || eventId == 283
					|| eventId == 285 || eventId == 290 || eventId == 297) {
				setEvent(1, 1, 308, 5, zero);
				pendingAction = -1;
			} else if (eventId == 272 || eventId == 277 || eventId == 293 || eventId == 298) {
				setEvent(1, 1, 152, 5, zero);
				pendingAction = -1;
			} else if (eventId == 301) {
				setEvent(1, 0, 315, 2, zero);
				specialEventFlag = one;
				pendingAction = -1;
			} else if (eventId == 302 || eventId == 303) {
				setEvent(1, 1, 312, 5, zero);
				pendingAction = -1;
			} else if (eventId == 312) {
				if (getChapterIndex() < 7) {
					setEvent(1, 0, 316, 2, zero);
				} else {
					setEvent(1, 0, 317, 2, zero);
				}
				pendingAction = -1;
			} else if (eventId == 304) {
				setEvent(1, 1, 319, 2, zero);
				pendingAction = -1;
			} else if (eventId == 319) {
				// waits for the confirm or decline key handled above
			} else if (eventId == 318) {
				setEvent(1, 1, 308, 2, zero);
				pendingAction = -1;
			} else if (menuState == 18) {
				if (caseCount(6) == zero && eventId == 315) {
					// markSlot makes this branch fire only while caseCount(6) is still zero, so
					// event 424 is shown once.
					markSlot(6);
					setEvent(1, 1, 424, 5, zero);
					setMenuState(4);
					pendingAction = -1;
				} else if (caseCount(8) == zero && eventId == 308) {
					markSlot(8);
					setEvent(1, 1, 426, 5, zero);
					setMenuState(4);
					pendingAction = -1;
					// processInput reads mCounter when the follow-up of event 426 ends. There it
					// acts only on 26 and 3, and 3 is the value set in the non-menu branch below.
					mCounter = 2;
				} else {
					setMenuState(2);
					// branchIndex is the first set entry of flagsB, or 2 when neither of the first
					// two is set.
					if (flagsB[0] == one) {
						branchIndex = 0;
					} else if (flagsB[1] == one) {
						branchIndex = 1;
					} else {
						branchIndex = 2;
					}
				}
			} else if (caseCount(6) == zero && eventId == 315) {
				markSlot(6);
				setEvent(1, 1, 424, 5, zero);
				setCommandId(29);
				pendingAction = -1;
			} else if (caseCount(8) == zero && eventId == 308) {
				markSlot(8);
				setEvent(1, 1, 426, 5, zero);
				setCommandId(29);
				pendingAction = -1;
				mCounter = 3;
			} else {
				setEvent(1, 8 + randomBetween(0, 2), 307, 2, one);
				setCommandId(3);
				dialogIndex2 = zero;
				subState = 2;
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

	void rollRandomEvent() {
		int chapter = getChapterIndex();
		int delta = 0;
		randomEventId = 0;
		setRandSeed();
		int roll = randomBetween(0, 100);
		if (roll < 10) {
			if (player.gold >= 10) {
				randomEventId = 304;
				gameData.messages[randomEventId] = "";
				StringBuffer stringbuffer = new StringBuffer();
				gameData.messages[randomEventId] = stringbuffer.append(gameData.messages[randomEventId])
						.append(gameData.messages[305]).toString();
				// cost is a shared field. The value set here is what event 319 later deducts in
				// handleCommands, so nothing may overwrite it in between. For example, 250 gold
				// gives a cost of 25.
				cost = player.gold / 10;
				tempText = "";
				tempText = "" + cost;
				StringBuffer stringbuffer1 = new StringBuffer();
				gameData.messages[randomEventId] = stringbuffer1.append(gameData.messages[randomEventId]).append(tempText)
						.toString();
				StringBuffer stringbuffer2 = new StringBuffer();
				gameData.messages[randomEventId] = stringbuffer2.append(gameData.messages[randomEventId])
						.append(gameData.messages[306]).toString();
			} else {
				// With less than 10 gold the roll is redrawn from 10 upward, so it falls into one
				// of the ranges below instead.
				roll = randomBetween(10, 100);
			}
		}
		// The ranges are exclusive of each other. A roll under 10 that set event 304 skips them
		// all.
		if (roll >= 10 && roll < 35) {
			// chapter selects the row of dropTable, whose two columns give the range of event ids.
			randomEventId = randomBetween(dropTable[chapter][0], dropTable[chapter][1]);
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
				// These events restore mp and level and leave delta at 0. addGold(0) still runs,
				// and the message shows 0 with the loss suffix 311.
				player.mp = player.maxMp;
				player.level = player.maxLevel;
			}
			addGold(delta);
			saveProgress();

			// Message 308 is cleared first so that repeated events do not pile text onto it. The
			// layout is 309 + amount + 310 for a gain or 311 for a loss.
			gameData.messages[308] = "";
			StringBuffer stringbuffer4 = new StringBuffer();
			gameData.messages[308] = stringbuffer4.append(gameData.messages[308]).append(gameData.messages[309])
					.toString();
			tempText = "";
			tempText = "" + Math.abs(delta);
			StringBuffer stringbuffer5 = new StringBuffer();
			gameData.messages[308] = stringbuffer5.append(gameData.messages[308]).append(tempText).toString();
			if (delta > 0) {
				StringBuffer stringbuffer6 = new StringBuffer();
				gameData.messages[308] = stringbuffer6.append(gameData.messages[308]).append(gameData.messages[310])
						.toString();
			} else {
				StringBuffer stringbuffer7 = new StringBuffer();
				gameData.messages[308] = stringbuffer7.append(gameData.messages[308]).append(gameData.messages[311])
						.toString();
			}
		} else if (roll >= 35 && roll < 40) {
			randomEventId = 301;
		} else if (roll >= 40 && roll < 50) {
			if (chapter < 7) {
				randomEventId = 302;
				cost = randomBetween(100, 501);
			} else {
				randomEventId = 303;
				cost = randomBetween(100, 301);
			}
			player.gold += cost;
			saveProgress();

			gameData.messages[312] = "";
			StringBuffer stringbuffer8 = new StringBuffer();
			gameData.messages[312] = stringbuffer8.append(gameData.messages[312]).append(gameData.messages[313])
					.toString();
			tempText = "";
			tempText = "" + cost;
			StringBuffer stringbuffer9 = new StringBuffer();
			gameData.messages[312] = stringbuffer9.append(gameData.messages[312]).append(tempText).toString();
			StringBuffer stringbuffer10 = new StringBuffer();
			gameData.messages[312] = stringbuffer10.append(gameData.messages[312]).append(gameData.messages[314])
					.toString();
		} else if (roll >= 50 && roll < 100) {
			randomEventId = randomBetween(260, 270);
		}
		setEvent(1, 7 + randomBetween(0, 2), randomEventId, 5, zero);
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
