import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{

	GameTables tables;
	Renderer screen;
	int width = 240;
	int high = 261;
	public PlayerState player = new PlayerState();
	/**
	 * In checkEatDropItem, offsetX and count2 are used as the drop position, and count selects the
	 * drop kind (0 to 3).
	 */
	public Cell[] actors = new Cell[4];
	int one = 1;
	int zero = 0;
	Image[] frameImages = new Image[33];
	Image[] bannerImages = new Image[1];
	Image[] titleImages = new Image[2];
	Image[] textImages = new Image[1];
	Image[] portraitImages = new Image[2];
	Image[] bulletImages = new Image[2];
	Image[] spriteImages = new Image[30];
	Image[] arrowImages = new Image[4];
	Image[] panelImages = new Image[15];
	Image[] dialogImages2 = new Image[12];
	Image[] mapImages = new Image[73];
	Image[] mapOverlayImages = new Image[73];
	Image[] animationImages = new Image[900];
	Image[] charPictures = new Image[19];
	Image[] upgradeEffectImages = new Image[4];
	Image[] digitImages = new Image[6];
	Image[] effectImages = new Image[5];
	Image[] dialogImages = new Image[10];
	Image[] bridgeImages = new Image[6];
	Image[] cloudImages = new Image[13];
	Image[] hpBarImages2 = new Image[3];
	Image[] cityImages = new Image[11];
	Image[] campImages = new Image[3];
	Image[] ruinImages = new Image[3];
	Image[] coinImages = new Image[4];
	Image[] buttonImages4 = new Image[3];
	Image[] mountImages = new Image[5];
	Image[] weaponImages = new Image[13];
	Image[] armorImages = new Image[6];
	Image[] barImages = new Image[3];
	Image[] crownImages = new Image[2];
	Image[] imgIcons = new Image[3];
	Image[] effectImages3 = new Image[20];
	Image[] fontImages = new Image[26];
	Image[] arrowIconImages = new Image[4];
	Image[] keyIconImages = new Image[2];
	Image[] bgImage = new Image[1];
	Image[] bellImages = new Image[6];
	Image[] checkImages = new Image[3];
	Image[] lockImages = new Image[3];
	int tick;
	int sleepTime = 2000;
	int subStateTimer;
	int loopIndex;
	int cursorStep;
	int gameMode;
	int menuIndex;
	int mapMode = 0;
	int messageId = -1;
	int waveCount;
	int battleFlag;
	int stageIndex;
	int cellX;
	int cellY;
	int castleCursor;
	int popupState;
	int scrollOffset;
	public int battleScore;
	boolean dialogShown = false;
	boolean paused2 = false;
	boolean battleStarted = false;
	int keyCode;
	int selectIndex;
	int battleTurn;
	int stateChanged;
	int listSize;
	int listPage;
	int area;
	static final int FIRST_SLOT = 0;
	/**
	 * Slot 6 holds the item count that checkEatDropItem limits to 20.
	 */
	int[] flags = new int[601];
	int[] skillIds = { 10, 11, 22, 23, 24, 25, 26, 27 };
	int nextScene = -1;
	int castleFlag;
	final int[] costTable = { 50, 30, 20, 10, 5, 0, 0, 0, 0, 0, 0, 0, 50 };
	int cycleCount;
	int unitCount;
	int[] pathTable;
	int emptySlot;
	int fadeLevel;
	int textIndex;
	int menuId;
	int confirmed;
	int chapter;
	int[] itemCounts;
	int actionCount;
	int animStep;
	int backgroundType;
	int selectedIndex;
	int[] tempValues;
	int[] charTable;
	int[][] routeTable;
	long startTime;
	int subState;
	int tutorialIndex;
	int[] tutorialKeys;
	int matchCount;
	int waitTimer;
	int keyMatched;
	int showHint;
	int tutorialDone;
	int stageType;
	boolean fullRedraw;
	int direction2;
	byte byteBuffer;

	/**
	 * Collects every drop within 15 px horizontally and 4 px vertically of the player. One roll is
	 * shared by all drops in the same call. Any exception is caught here and only logged.
	 */
	void checkEatDropItem()
	{

		try
		{
			int roll = randomRange(0, 100000000);

			for (int n = 0; n < 4; n++)
			{
				if (actors[n].offsetX >= player.posX - 15 && actors[n].offsetX <= player.posX + 15
						&& actors[n].count2 >= player.posY - 4 && actors[n].count2 <= player.posY + 4)
				{
					// A frame of -1 marks a drop that is already taken. Meeting one returns at
					// once, so drops in later slots are not checked on this call.
					if (actors[n].frame == -1)
					{
						return;
					}

					switch (actors[n].count)
					{
						case 0:

							// goldDropRange holds a min/max pair for each stage, so stage 2 reads
							// entries 4 and 5.
							player.gold += randomRange(GameTables.goldDropRange[stageIndex * 2],
									GameTables.goldDropRange[stageIndex * 2 + 1]);
							// Setting frame to -1 and dirY to 3 marks the drop as taken.
							actors[n].frame = -1;
							actors[n].dirY = 3;
							break;

						case 1:

							restoreHp();
							actors[n].frame = -1;
							actors[n].dirY = 3;
							break;

						case 2:

							applyDropBonus();
							updateLevel();
							actors[n].frame = -1;
							actors[n].dirY = 3;
							break;

						case 3:

							// an item is only picked up while fewer than 20 are held
							if (flags[6] < 20)
							{
								for (int item = 0; item < 7; item++)
								{
									// The first item whose rate is at least the roll is added, so
									// the rates in each row must rise with the item index. If the
									// roll is above all 7 rates, nothing is added, but the drop is
									// still taken.
									if (roll <= GameTables.itemDropRates[stageIndex][item])
									{
										addItem(item);
										break;
									}
								}
								actors[n].frame = -1;
								actors[n].dirY = 3;
								break;
							}
							// When the limit is reached, the drop stays on the ground and message
							// 5 is shown instead.
							messageId = 5;
							break;

						default:
							break;
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("checkeatDropItem error");
		}
	}

	/**
	 * The heal amount rises with level tiers, for example 57 at level 12. The result is capped at
	 * maxHp.
	 */
	void restoreHp()
	{

		if (player.level < 5)
		{
			player.hp += 30;
		}
		else if (player.level < 11)
		{
			player.hp += 42;
		}
		else if (player.level < 17)
		{
			player.hp += 57;
		}
		else if (player.level < 25)
		{
			player.hp += 75;
		}
		else if (player.level < 33)
		{
			player.hp += 96;
		}
		else if (player.level < 42)
		{
			player.hp += 120;
		}
		else
		{
			player.hp += 147;
		}

		if (player.hp > player.maxHp)
		{
			player.hp = player.maxHp;
		}
	}

	void setSubState(int subState)
	{
		this.subState = subState;
		// Case 2 of updateSubState waits until subStateTimer is above 5, counted from this reset.
		subStateTimer = -1;
	}

	void updateSubState()
	{

		switch (subState)
		{
			case 1:

				// Returns to sub-state 0 only when a pointer press or key -6 comes together with a
				// key release.
				if (isPointerPressed() != one && keyCode != -6 || isKeyReleased() != one)
				{
					break;
				}
				setSubState(0);
				break;

			case 2:

				if (subStateTimer > 5)
				{
					if (keyCode == -7)
					{
						setSubState(3);
						showMenu(1, 1, 417, 5, zero);
						break;
					}
					if (keyCode == 49)
					{
						return;
					}
					skipDialog();
				}
				break;

			case 3:

				// Menus 417, 356 and 380 chain together. Confirming on 417 opens 380, and
				// cancelling on 417 goes back to sub-state 2. Confirming on 356 leaves the
				// sub-state, and cancelling on 356 opens 380.
				if (keyCode != 49 && keyCode != -6 || confirmed != one)
				{
					if ((keyCode == 50 || keyCode == -7) && confirmed == one && isKeyReleased() == one)
					{
						if (menuId == 356)
						{
							showMenu(1, 1, 380, 5, zero);
						}
						else if (menuId == 417)
						{
							setSubState(2);
						}
					}
				}
				else if (isKeyReleased() == one)
				{
					if (menuId == 356)
					{
						setSubState(0);
					}
					else if (menuId == 417)
					{
						showMenu(1, 1, 380, 5, zero);
					}
				}

				if (keyCode != -6 && keyCode != -5 && keyCode != 53 || isKeyReleased() != one || menuId != 380)
				{
					break;
				}

				if (stageType == 1)
				{
					// The stage's score and kills are added to the totals before the next battle
					// is prepared.
					player.totalScore += player.stageScore;
					player.totalKills += player.stageKills;
					prepareBattle();
					mapMode = getBattleMode();
					backgroundType = GameTables.mapBackgrounds[cellY][cellX];
					scrollOffset = 0;
					setGameState(2);
					textIndex = 0;
					startScene(13);
					nextScene = 9;
					setGameState(9);
					initBattle();
					startBattle();
					break;
				}

				if (stageType == 12)
				{
					if (popupState == 0)
					{
						setGameState(2);
						textIndex = 15;
						startScene(13);
						clearSceneImages(12);
						loadSceneImages(1);
						initBattle();
						player.actionState = 0;
					}
					break;
				}

				if (stageType == 3)
				{
					setGameState(1);
					setCastleMode(3);
					nextScene = 24;
					setGameState(9);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Key codes 35, 50, 53 and 56 match Canvas.KEY_POUND, KEY_NUM2, KEY_NUM5 and KEY_NUM8. The
	 * cursor cycles through 0..2, and the value 3 is set when the menu is left.
	 */
	void handleCastleMenuKey()
	{

		switch (keyCode)
		{
			case -7:

				setMenuPage(0);
				castleCursor = 3;
				break;

			case -6:
			case -5:
			case 53:

				if (isKeyReleased() == one)
				{
					if (castleCursor == 0)
					{
						System.out.println("castle mate 1");
						if (castleFlag == one)
						{
							setMenuPage(14);
							System.out.println("State test *************************** = 52");
							loadSceneImages(9);
							actionCount = 0;
							break;
						}
						showCastleInfo();
						castleCursor = 2;
						break;
					}
					if (castleCursor == 1)
					{
						System.out.println("castle mate 2");
						if (castleFlag == one)
						{
							setMenuPage(15);
							System.out.println("State test *************************** = 53");
							loadSceneImages(9);
							break;
						}
						showCastleInfo();
						castleCursor = 2;
						break;
					}
					if (castleCursor == 2)
					{
						System.out.println("castle mate 3");
						setMenuPage(0);
						castleCursor = 3;
					}
				}
				break;

			case -2:
			case 56:

				if (isKeyReleased() == one)
				{
					// The value 3 also wraps back into range here: (3 + 1) % 3 = 1.
					castleCursor = ++castleCursor % 3;
				}
				break;

			case -1:
			case 50:

				if (isKeyReleased() == one)
				{
					// Adding 2 steps back by one without going negative: from 0 this gives 2, and
					// from 3 it gives 2.
					castleCursor = (castleCursor + 2) % 3;
				}
				break;

			case 35:

				listSize = 11;
				listPage = 4;
				setHelpPage(7);
				setCursor(0);
				System.out.println("State test *************************** = 54");
				loadSceneImages(10);
				stateChanged = one;
				selectIndex = 0;
				break;

			default:
				break;
		}
	}

	/**
	 * tutorialIndex must be a valid index into tutorialKeys. matchCount stops at 3, and
	 * tutorialDone is set on the third match.
	 */
	void checkTutorialKey(int key)
	{

		if (key == tutorialKeys[tutorialIndex])
		{
			keyMatched = one;
			showHint = one;
			waitTimer = 0;
			if (matchCount < 3)
			{
				matchCount++;
				if (matchCount == 3)
				{
					tutorialDone = one;
				}
			}
		}
	}

	void drawTutorialBox(int x, int y)
	{

		loopIndex = 0;
		while (loopIndex < 6)
		{
			// Six segments are drawn 15 px apart (10 * 3 / 2), from x to x + 75. The end pieces
			// sit 3 px higher.
			screen.drawImage(x + loopIndex * 10 * 3 / 2, y, arrowIconImages[1]);
			loopIndex++;
		}
		screen.drawImage(x - 10, y - 3, arrowIconImages[0]);
		screen.drawImageTransformed(x + 100, y - 3, arrowIconImages[0], 1);
	}

	/**
	 * The name argument is not used. The "Hero_sb" store is created if it does not exist. The
	 * method returns 1 only when the store holds records, and returns -1 when it is empty or on
	 * any error.
	 */
	int fileTest(String name)
	{

		int result = -1;
		try
		{
			if (RecordStore.openRecordStore("Hero_sb", true).getNumRecords() > 0)
			{
				result = 1;
			}
			else
			{
				result = -1;
			}
		}
		catch (Exception e)
		{
			System.out.println("fileTest error");
		}
		return result;
	}

	void copySubstring(String target, String source, int start, int length)
	{

		char[] sourceChars = source.toCharArray();
		char[] copied = new char[length];
		for (int index = start; index < start + length; index++)
		{
			copied[index - start] = sourceChars[index];
		}
		String.valueOf(copied);
	}

	void playSound(int id)
	{
	}

	void enterMenuState()
	{
		setGameState(8);
	}

	int checkText(String text)
	{
		return 1;
	}

	void stopSound(int id)
	{
	}

	int sign(int value)
	{

		if (value < 0)
		{
			return -1;
		}
		if (value > 0)
		{
			return 1;
		}
		return 0;
	}

	void vibrate(int duration)
	{
	}

	void setVolume(int volume)
	{
	}

	void loadSound(int id)
	{
	}

	/**
	 * Reads entries 0 through file_name2 in order and keeps only those from array_name on, storing
	 * entry index in slot array_initial + index - array_name. For example, ("txt", array_initial
	 * 4, array_name 4, file_name2 7) reads entries 0..7 and fills slots 4..7, while
	 * (animationImages, 135, "enemy3", 0, 9) fills slots 135..144. Any exception stops the loop,
	 * and the slots not yet reached keep their old contents.
	 */
	public void loadImageSet(Image[] image_array, int array_initial,
			String file_name, int array_name, int file_name2)
	{

		try
		{

			InputStream is;

			is = getClass().getResourceAsStream(
					"/res/" + file_name + ".mpng");

			int fileLength;

			// each entry is a 16-bit little-endian length followed by PNG data
			for (int index = 0; index <= file_name2; index++)
			{

				// Low byte first, so the bytes 0x34, 0x12 give a length of 0x1234 (4660).
				int len = is.read() | (is.read() << 8);

				fileLength = len;
				byte[] imgdata = new byte[fileLength];

				is.read(imgdata, 0, fileLength);

				// Entries before array_name are still read so the stream moves past them.
				if (index > array_name - 1)
				{
					image_array[array_initial + index - array_name] = Image
							.createImage(imgdata, 0, fileLength);
					if (fullRedraw)
						drawLoadingProgress();

				}

				imgdata = null;


			}
			is.close();

			is = null;

		}
		catch (Exception e)
		{
			System.out.println("Image " + file_name + ".mpng Laoding Error!");
			e.printStackTrace();

		}

	}

	/**
	 * The screen is redrawn only on every 20th loaded image, and byteBuffer counts those redraws.
	 * With battleStarted set and dialogShown clear, 5 redraws (100 images) put the bar's end at 32
	 * + 5 * 25 / 2 = 94.
	 */
	void drawLoadingProgress()
	{

		direction2++;

		if (direction2 % 20 == 0)
		{
			byteBuffer++;
			screen.clearBlack();

			screen.setColor(16777215);
			screen.fillBar(30, 200, 210, 207);

			screen.setFontStyle(2, 16777215, 0, 1);
			screen.drawString(width >> 1, high - 80, "加载中....");

			screen.setColor(0);

			screen.fillBar(31, 201, 208, 206);

			screen.setColor(292598);
			if (battleStarted && !dialogShown)	screen.fillBar(32, 202, 32 + byteBuffer * 25 / 2, 205);
			if (!paused2 && dialogShown) 		screen.fillBar(32, 202, 32 + byteBuffer * 29 / 4, 205);
			if (!paused2 && !battleStarted)		screen.fillBar(32, 202, 32 + byteBuffer * 18 / 4, 205);


			// serviceRepaints blocks until the pending paint has run, so the bar appears while
			// loading still holds this thread.
			repaint();

			serviceRepaints();

		}
	}


	/**
	 * Each scene id releases what loadSceneImages loads for the same id. For scenes 3 and 12,
	 * backgroundType must still hold the value it had at load time, or a different background set
	 * is released.
	 */
	void clearSceneImages(int scene_id)
	{


		switch (scene_id)
		{

			case 0:

				clearImages(titleImages, 0, 1);
				clearImages(bgImage, 0, 0);

				break;

			case 1:


				clearImages(digitImages, 0, 5);
				clearImages(animationImages, 0, 899);

				break;

			case 2:

				clearImages(bridgeImages, 0, 5);
				// charPictures[1] is kept here and in most other scenes. Only scene 15 clears the
				// whole range 0..18.
				clearImages(charPictures, 0, 0);
				clearImages(charPictures, 2, 18);

				break;

			case 3:

				if (backgroundType == 0)
				{

					clearImages(digitImages, 0, 5);

				}
				else if (backgroundType == 1)
				{

					clearImages(effectImages, 0, 4);

				}
				else if (backgroundType == 2)
				{

					clearImages(dialogImages, 0, 9);

				}
				else if (backgroundType == 3)
				{

					clearImages(bridgeImages, 0, 5);

				}

				clearImages(animationImages, 0, 899);
				clearImages(checkImages, 0, 0);
				clearImages(charPictures, 0, 0);
				clearImages(charPictures, 2, 18);
				clearImages(cityImages, 0, 10);
				clearImages(hpBarImages2, 0, 2);
				clearImages(mountImages, 0, 4);
				clearImages(weaponImages, 0, 12);
				clearImages(bellImages, 0, 5);
				clearImages(crownImages, 0, 1);
				clearImages(coinImages, 0, 3);
				clearImages(armorImages, 0, 5);
				clearImages(barImages, 0, 2);
				clearImages(ruinImages, 0, 2);
				clearImages(campImages, 0, 2);
				clearImages(buttonImages4, 0, 2);
				clearImages(effectImages3, 0, 19);
				clearImages(imgIcons, 0, 2);
				clearImages(dialogImages2, 0, 11);
				clearImages(cloudImages, 0, 12);

				break;

			case 4:

				clearImages(charPictures, 0, 0);
				clearImages(charPictures, 2, 18);

				clearImages(bgImage, 0, 0);

				break;

			case 5:

				clearImages(bannerImages, 0, 0);
				clearImages(bulletImages, 1, 1);
				clearImages(frameImages, 0, 32);
				clearImages(charPictures, 0, 0);
				clearImages(charPictures, 2, 18);
				clearImages(bgImage, 0, 0);
				clearImages(fontImages, 0, 25);

				break;

			case 7:

				clearImages(upgradeEffectImages, 0, 3);
				clearImages(arrowImages, 0, 1);
				clearImages(bulletImages, 0, 0);

				break;

			case 8:

				clearImages(checkImages, 0, 2);
				clearImages(mapOverlayImages, 0, 72);
				clearImages(charPictures, 0, 0);
				clearImages(charPictures, 2, 18);
				clearImages(keyIconImages, 0, 1);
				clearImages(dialogImages2, 8, 9);
				clearImages(bgImage, 0, 0);
				clearImages(fontImages, 0, 25);
				clearImages(lockImages, 0, 2);

				break;

			case 10:

				clearImages(bulletImages, 0, 0);

				break;

			case 11:

				clearImages(bgImage, 0, 0);
				clearImages(charPictures, 0, 0);
				clearImages(charPictures, 2, 18);

				break;

			case 12:

				if (backgroundType == 0)
				{

					clearImages(digitImages, 0, 5);

				}
				else if (backgroundType == 1)
				{

					clearImages(effectImages, 0, 4);

				}
				else if (backgroundType == 2)
				{

					clearImages(dialogImages, 0, 9);

				}
				else if (backgroundType == 3)
				{

					clearImages(bridgeImages, 0, 5);

				}

				clearImages(arrowIconImages, 0, 3);
				clearImages(dialogImages2, 1, 1);
				clearImages(dialogImages2, 11, 11);
				clearImages(fontImages, 0, 25);

				break;

			case 14:

				clearImages(animationImages, 0, 899);

				break;

			case 15:

				clearImages(cityImages, 0, 10);
				clearImages(hpBarImages2, 0, 2);
				clearImages(mountImages, 0, 4);
				clearImages(weaponImages, 0, 12);
				clearImages(bellImages, 0, 5);
				clearImages(crownImages, 0, 1);
				clearImages(coinImages, 0, 3);
				clearImages(armorImages, 0, 5);
				clearImages(barImages, 0, 2);
				clearImages(ruinImages, 0, 2);
				clearImages(campImages, 0, 2);
				clearImages(buttonImages4, 0, 2);
				clearImages(charPictures, 0, 18);

				break;

			default:
				break;

		}

	}

	/**
	 * The range is inclusive at both ends. Setting a slot to null lets the garbage collector
	 * reclaim the image once nothing else refers to it.
	 */
	public void clearImages(Image[] image_array, int array_initial, int array_end)
	{

		for (int im = array_initial; im <= array_end; im++)
		{
			image_array[im] = null;

		}

	}

	/**
	 * Builds a darkened copy of each 24x24 map tile in mapImages[array_initial..array_end] and
	 * stores it in the same slot of mapOverlayImages. A null or smaller source image throws, and
	 * the remaining indices are then skipped.
	 */
	public void buildShadowImages(int array_initial, int array_end)
	{

		try
		{
			int cellWidth = 24;
			int cellHeight = 24;
			int[] fi = new int[cellWidth * cellHeight];

			for (int im = array_initial; im <= array_end; im++)
			{
				mapImages[im].getRGB(fi, 0, cellWidth, 0, 0,
						cellWidth, cellHeight);


				// darken each pixel to 70% and make it opaque
				int r, g, b, pixelValue;
				for (int i = 0; i < cellWidth * cellHeight; i++)
				{
					r = (fi[i] & 0xff0000) >> 16;
					g = (fi[i] & 0x00ff00) >> 8;
					b = (fi[i] & 0x0000ff);

					// Multiplying before dividing keeps the integer precision: a channel of 200
					// becomes 1400 / 10 = 140.
					r *= 7;
					g *= 7;
					b *= 7;
					r = r / 10;
					g = g / 10;
					b = b / 10;

					// The alpha is forced to 0xff, so the shadow is fully opaque even though the
					// image is created with alpha processing on.
					pixelValue = (r << 16) | (g << 8) | b | 0xff000000;

					fi[i] = pixelValue;

				}

				mapOverlayImages[im] = Image.createRGBImage(fi, cellWidth,
						cellHeight, true);

			}

		}
		catch (Exception e)
		{
			System.out.println("BlendImage error");

		}

	}

	void loadSceneImages(int scene_id)
	{


		switch (scene_id)
		{

			case 0:

				loadImageSet(bgImage, 0, "pattern", 0, 0);

				break;

			case 1:

				loadImageSet(digitImages, 0, "bg", 0, 5);
				loadImageSet(animationImages, 135, "enemy3", 0, 9);
				loadImageSet(animationImages, 225, "enemy5", 0, 9);
				loadImageSet(animationImages, 360, "enemy8", 0, 9);
				loadImageSet(animationImages, 810, "enemy18", 0, 19);

				break;

			case 2:

				loadImageSet(bridgeImages, 0, "bg2", 0, 5);
				loadImageSet(animationImages, 0, "enemy0", 0, 9);

				break;

			case 3:

				if (backgroundType == 0)
				{

					loadImageSet(digitImages, 0, "bg", 0, 5);

				}
				else if (backgroundType == 1)
				{

					loadImageSet(effectImages, 0, "bg3", 0, 4);

				}
				else if (backgroundType == 2)
				{

					loadImageSet(dialogImages, 0, "bg4", 0, 9);

				}
				else if (backgroundType == 3)
				{

					loadImageSet(bridgeImages, 0, "bg2", 0, 5);

				}

				loadImageSet(dialogImages2, 4, "txt", 4, 7);
				loadImageSet(dialogImages2, 10, "txt", 10, 10);

				break;

			case 4:

				loadImageSet(bgImage, 0, "pattern", 0, 0);

				break;

			case 5:

				loadImageSet(bannerImages, 0, "castle", 0, 0);
				loadImageSet(bulletImages, 1, "arrow", 1, 1);
				// The same mapped index is the slot, the first kept entry and the last entry read,
				// so only that one castle name is loaded, into its own slot. For index 7, entries
				// 0..7 are read and only entry 7 is kept, in frameImages[7].
				loadImageSet(frameImages, findMappingIndex(cellX, cellY), "castlename", findMappingIndex(cellX, cellY), findMappingIndex(cellX, cellY));
				loadImageSet(bgImage, 0, "pattern", 0, 0);
				loadImageSet(fontImages, 0, "skillname", 0, 25);

				break;

			case 7:

				loadImageSet(upgradeEffectImages, 0, "upgradeeffect", 0, 3);
				loadImageSet(arrowImages, 0, "castleinfobox", 0, 1);
				loadImageSet(bulletImages, 0, "arrow", 0, 0);

				break;

			case 8:

				loadImageSet(checkImages, 0, "cursor", 0, 2);
				// This needs mapImages 0..72 to be loaded already, because the shadows are built
				// from them.
				buildShadowImages(0, 72);
				loadImageSet(keyIconImages, 0, "cloud", 0, 1);
				loadImageSet(dialogImages2, 8, "txt", 8, 9);
				loadImageSet(bgImage, 0, "pattern", 0, 0);
				loadImageSet(fontImages, 0, "skillname", 0, 25);
				loadImageSet(lockImages, 0, "key", 0, 2);

				break;

			case 10:

				loadImageSet(bulletImages, 0, "arrow", 0, 0);

				break;

			case 11:

				loadImageSet(bgImage, 0, "pattern", 0, 0);

				break;

			case 12:

				if (backgroundType == 0)
				{

					loadImageSet(digitImages, 0, "bg", 0, 5);

				}
				else if (backgroundType == 1)
				{

					loadImageSet(effectImages, 0, "bg3", 0, 4);

				}
				else if (backgroundType == 2)
				{

					loadImageSet(dialogImages, 0, "bg4", 0, 9);

				}
				else if (backgroundType == 3)
				{

					loadImageSet(bridgeImages, 0, "bg2", 0, 5);

				}

				loadImageSet(arrowIconImages, 0, "tutorialbox", 0, 3);
				loadImageSet(dialogImages2, 1, "txt", 1, 1);
				loadImageSet(dialogImages2, 11, "txt", 11, 11);
				loadImageSet(fontImages, 0, "skillname", 0, 25);

				break;

			case 13:

				loadImageSet(titleImages, 0, "title", 0, 1);
				loadImageSet(textImages, 0, "str", 0, 0);

				break;

			case 15:

				loadImageSet(coinImages, 0, "flame", 0, 3);
				loadImageSet(ruinImages, 0, "pillaroffire", 0, 2);
				loadImageSet(campImages, 0, "largeexplosion", 0, 2);
				loadImageSet(buttonImages4, 0, "smallexplosion", 0, 2);

				break;

			case 16:

				loadImageSet(mountImages, 0, "spdefault3", 0, 4);
				loadImageSet(weaponImages, 0, "spdefault4", 0, 12);
				loadImageSet(bellImages, 0, "flash1", 0, 5);

				break;

			case 17:

				loadImageSet(crownImages, 0, "dragon", 0, 1);
				loadImageSet(coinImages, 0, "flame", 0, 3);
				loadImageSet(ruinImages, 0, "pillaroffire", 0, 2);

				loadImageSet(campImages, 0, "largeexplosion", 0, 0);

				break;

			case 18:

				loadImageSet(mountImages, 0, "spdefault3", 0, 4);
				loadImageSet(weaponImages, 0, "spdefault4", 0, 12);
				loadImageSet(armorImages, 0, "ice", 0, 5);
				loadImageSet(barImages, 0, "icepillar", 0, 2);

				break;

			case 19:

				loadImageSet(cityImages, 0, "spdefault1", 0, 10);
				loadImageSet(hpBarImages2, 0, "spdefault2", 0, 2);

				break;

			default:
				break;

		}

	}

	public class Config
	{

		int hp;
		int maxHp;
		int attack;
		int baseDelay;
		int agility;
		int level;
		int speed;
		int count;
	}

	class Cell
	{

		int offsetX;
		int count2;
		int count;
		int frame;
		int dirY;
	}

	public class BattleUnit
	{

		int maxHp;
		int hp;
		int attack;
		int defense;
		int speed;
		int range;
		int posX;
		int posY;
		int frame;
		int targetIndex;
		int state;
		int cooldown;
		int moveTimer;
		int attackTimer;
		int level;
		int kind;
		int team;
		int alive;
		int direction;
		int[] stats = new int[2];
		int[] skillSlots = new int[3];
		int[] effects = new int[2];
		int[] equipment = new int[2];
		int gold;
		int cost;
		int exp;
		int rewardItem;
		int portrait;
	}

	public class PlayerState
	{
		int posX;
		int speedX;
		int posY;
		int direction;
		int width;
		int height;
		int baseAttack;
		int bonusAttack;
		int actionState;
		int frame;
		int frameTimer;
		int attack;
		int defense;
		int agility;
		int luck;
		int level;
		int exp;
		int nextExp;
		int skillPoints;
		int mp;
		int hp;
		int maxHp;
		int maxMp;
		int armor;
		int weapon;
		int accessory;
		int[] inventory = new int[6];
		int statusEffect;
		int statusTimer;
		int comboCount;
		int gold;
		int kills;
		int totalScore;
		int totalKills;
		int castleCount;
		int soldierCount;
		int rank;
		int title;
		int stageScore;
		int stageKills;
		int hitTimer;
		int invincibleTimer;
		String name;
	}

}
