import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas owns its game loop. run updates state by calling repaint, paint does the per-state
 * update and drawing, and the paused flag keeps the two in step, one frame at a time.
 */
public class GameCanvas extends Canvas implements Runnable {
    HeroWar game;
    BattleRenderer screen;
    Thread thread;
    Font font;
    /**
     * This fixed width sets paint's clip together with a fixed height of 320. It does not follow
     * screenWidth.
     */
    int screenWidth2 = 240;
    boolean paused;
    public Image icon;
    int one = 1;
    int zero = 0;
    Image[] frameImages = new Image[33];
    Image[] bannerImages = new Image[1];
    Image[] enterArrowImages = new Image[1];
    Image[] buttonImages = new Image[2];
    Image[] cursorImages2 = new Image[1];
    Image[] buttonImages3 = new Image[2];
    Image[] numberImages = new Image[16];
    Image[] soldierImages = new Image[20];
    Image[] horseImages = new Image[14];
    Image[] panelImages = new Image[3];
    Image[] imgItems = new Image[66];
    Image[] flagImages = new Image[9];
    Image[] bulletImages = new Image[2];
    Image[] iconImages = new Image[30];
    Image[] hpBarImages = new Image[5];
    Image[] bannerImages2 = new Image[5];
    Image[] arrowImages = new Image[4];
    Image[] handleSaveKeys = new Image[15];
    Image[] bulletImages2 = new Image[24];
    Image[] imgNpcs = new Image[12];
    Image[] buildingImages = new Image[30];
    Image[] gnumImages = new Image[11];
    Image[] imgDoors = new Image[11];
    Image[] gateImages = new Image[10];
    Image[] rnumImages = new Image[11];
    Image[] greenNumImages = new Image[13];
    Image[] buttonImages2 = new Image[4];
    Image[] mainImages = new Image[10];
    Image[] icons = new Image[14];
    Image[] portraitImages = new Image[33];
    Image[] statusImages = new Image[8];
    Image[] dialogImages2 = new Image[12];
    Image[] cursorImages = new Image[8];
    Image[] mapImages = new Image[73];
    Image[] mapOverlayImages = new Image[73];
    Image[] shadowImages = new Image[1];
    Image[] animationImages = new Image[900];
    Image[] charPictures = new Image[19];
    Image[] mainCastleImages = new Image[7];
    Image[] buffImages = new Image[21];
    Image[] debuffImages = new Image[18];
    Image[] markerImages = new Image[4];
    Image[] arrows = new Image[4];
    Image[] castleAniImages = new Image[25];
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
    Image[] heroImages = new Image[162];
    Image[] bigImages = new Image[54];
    Image[] effectImages2 = new Image[8];
    Image[] imgIcons = new Image[3];
    Image[] battleUiImages = new Image[11];
    Image[] gaugeColorImages = new Image[9];
    Image[] effectImages3 = new Image[20];
    Image[] lampImages = new Image[7];
    Image[] spriteImages = new Image[8];
    Image[] fontImages = new Image[26];
    Image[] arrowIconImages = new Image[4];
    Image[] gemImages = new Image[12];
    Image[] keyIconImages = new Image[2];
    Image[] chestImages = new Image[21];
    Image[] bgImage = new Image[1];
    Image[] bellImages = new Image[6];
    Image[] checkImages = new Image[3];
    int newGameAmount;
    int newGameFlag;
    int frameDelay = 2000;
    int cursorY = 12;
    int displayFlag;
    int pendingAction;
    int gameState;
    int speedLevel;
    int subState;
    int baseY;
    int pageIndex;
    int scrollOffset;
    int selectedIndex;
    int optionIndex;
    int counter;
    int itemIndex;
    int[] slotValues = new int[8];
    int panelState;
    int branchIndex;
    int busyTimer;
    int chapter;
    int stepCount = 0;
    int orderIndex;
    public SoundPlayer sound;
    public int screenHeight;
    public int screenWidth;
    boolean dialogShown = false;
    boolean battleFlag = false;
    int lastStage = -1;
    int resumeFlag;
    int[] bonusBuffer = new int[4];
    int randomSeed;
    Random random = new Random();
    int savedKey;
    public byte gcCounter;
    int keyCode;
    int lastKey = zero;
    int tabIndex;
    int returnState;
    String storeName = "FileTest";
    int areaIndex;
    static final int MAX_WIDTH = 560;
    static final int MAX_HEIGHT = 562;
    static final int MAX_INDEX = 601;
    int extraValue;
    int animFrame;
    int cleared;
    int cycle;
    int zoneIndex;
    int dialogIndex2;
    int actionType;
    int resumeStep;
    int battleIndex;
    int frameTick;
    int eventId;
    int amount;
    int confirmed;
    int textId;
    int waveIndex;
    int commandId;
    final int[] baseValues;
    int transitionState;
    int backgroundIndex;
    int loopIndex;
    int[][] grid;
    int buttonState;
    int mapIndex;
    boolean fullRedraw;

    /**
     * Slot, Cell and BattleUnit are inner (non-static) classes, so each instance needs an
     * enclosing GameCanvas.
     */
    public class Slot {
        int id;
        int x;
        int y;
        int width;
        int height;
        int type;
        int state;
        int count;
    }

    class Cell {
        int x;
        int y;
        int type;
        int owner;
        int state;
    }

    public class BattleUnit {
        int type;
        int level;
        int hp;
        int maxHp;
        int attack;
        int defense;
        int speed;
        int posX;
        int posY;
        int state;
        int target;
        int camp;
        int moveRange;
        int attackRange;
        int exp;
        int frame;
        int direction;
        int kind;
        int status;
        /**
         * skills, buffs and debuffs hold two entries each and equipment holds three. These sizes
         * are fixed when the unit is created.
         */
        int[] skills = new int[2];
        int[] equipment = new int[3];
        int[] buffs = new int[2];
        int[] debuffs = new int[2];
        int morale;
        int soldiers;
        int maxSoldiers;
        int timer;
        int flags;
    }

    /**
     * The last argument is an inclusive last index. frameImages has 33 slots and is passed 0..32,
     * and animationImages has 900 and is passed 0..899. Changing an array size means changing its
     * call here too.
     */
    public void loadImages() {
        loadImageSlots(frameImages, 0, 32);
        loadImageSlots(bannerImages, 0, 0);
        loadImageSlots(enterArrowImages, 0, 0);
        loadImageSlots(buttonImages, 0, 1);
        loadImageSlots(cursorImages2, 0, 0);
        loadImageSlots(buttonImages3, 0, 1);
        loadImageSlots(numberImages, 0, 15);
        loadImageSlots(soldierImages, 0, 19);
        loadImageSlots(horseImages, 0, 13);
        loadImageSlots(panelImages, 0, 2);
        loadImageSlots(imgItems, 0, 65);
        loadImageSlots(flagImages, 0, 8);
        loadImageSlots(bulletImages, 0, 1);
        loadImageSlots(iconImages, 0, 29);
        loadImageSlots(hpBarImages, 0, 4);
        loadImageSlots(bannerImages2, 0, 4);
        loadImageSlots(arrowImages, 0, 3);
        loadImageSlots(handleSaveKeys, 0, 14);
        loadImageSlots(bulletImages2, 0, 23);
        loadImageSlots(imgNpcs, 0, 11);
        loadImageSlots(buildingImages, 0, 29);
        loadImageSlots(gnumImages, 0, 10);
        loadImageSlots(imgDoors, 0, 10);
        loadImageSlots(gateImages, 0, 9);
        loadImageSlots(rnumImages, 0, 10);
        loadImageSlots(greenNumImages, 0, 12);
        loadImageSlots(buttonImages2, 0, 3);
        loadImageSlots(mainImages, 0, 9);
        loadImageSlots(icons, 0, 11);
        loadImageSlots(portraitImages, 0, 32);
        loadImageSlots(statusImages, 0, 7);
        loadImageSlots(dialogImages2, 0, 11);
        loadImageSlots(cursorImages, 0, 7);
        loadImageSlots(mapImages, 0, 72);
        loadImageSlots(mapOverlayImages, 0, 72);
        loadImageSlots(shadowImages, 0, 0);
        loadImageSlots(animationImages, 0, 899);
        loadImageSlots(charPictures, 0, 18);
        loadImageSlots(mainCastleImages, 0, 6);
        loadImageSlots(buffImages, 0, 20);
        loadImageSlots(debuffImages, 0, 17);
        loadImageSlots(markerImages, 0, 3);
        loadImageSlots(arrows, 0, 3);
        loadImageSlots(castleAniImages, 0, 24);
        loadImageSlots(digitImages, 0, 5);
        loadImageSlots(effectImages, 0, 4);
        loadImageSlots(dialogImages, 0, 9);
        loadImageSlots(bridgeImages, 0, 5);
        loadImageSlots(cloudImages, 0, 12);
        loadImageSlots(hpBarImages2, 0, 2);
        loadImageSlots(cityImages, 0, 10);
        loadImageSlots(campImages, 0, 2);
        loadImageSlots(ruinImages, 0, 2);
        loadImageSlots(coinImages, 0, 3);
        loadImageSlots(buttonImages4, 0, 2);
        loadImageSlots(mountImages, 0, 4);
        loadImageSlots(weaponImages, 0, 12);
        loadImageSlots(armorImages, 0, 5);
        loadImageSlots(barImages, 0, 2);
        loadImageSlots(crownImages, 0, 1);
        loadImageSlots(heroImages, 0, 161);
        loadImageSlots(bigImages, 0, 53);
        loadImageSlots(effectImages2, 0, 7);
        loadImageSlots(imgIcons, 0, 2);
        loadImageSlots(battleUiImages, 0, 10);
        loadImageSlots(gaugeColorImages, 0, 8);
        loadImageSlots(effectImages3, 0, 19);
        loadImageSlots(lampImages, 0, 6);
        loadImageSlots(spriteImages, 0, 7);
        loadImageSlots(fontImages, 0, 25);
        loadImageSlots(arrowIconImages, 0, 3);
        loadImageSlots(gemImages, 0, 11);
        loadImageSlots(keyIconImages, 0, 1);
        loadImageSlots(chestImages, 0, 20);
        loadImageSlots(bgImage, 0, 0);
        loadImageSlots(bellImages, 0, 5);
        loadImageSlots(checkImages, 0, 2);
    }

    public void startThread() {
        // thread is never set back to null, so later calls do nothing and only one game loop ever
        // runs.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    void setRandSeed() {
        try {
            fillTimeParts(bonusBuffer);
            // The seed packs minutes and seconds as minute << 8 | second. At hh:34:56 that is 34 *
            // 256 + 56 = 8760. Both parts are 0..59, so there are only 3600 possible seeds, all in
            // 0..15163.
            randomSeed = bonusBuffer[1] << 8 | bonusBuffer[2];
            applySeed(randomSeed);
            random.setSeed(randomSeed);
        } catch (Exception e1) {
            System.out.println("setRandSeed error");
        }
    }

    /**
     * parts must have at least four slots. The fields are taken from the epoch millisecond count
     * with no time zone applied, so parts[0] is the UTC hour.
     */
    public void fillTimeParts(int[] parts) {
        long currentTimeMillis = System.currentTimeMillis();
        parts[0] = (int) (currentTimeMillis / 3600000L) % 24;
        parts[1] = (int) (currentTimeMillis / 60000L) % 60;
        parts[2] = (int) (currentTimeMillis / 1000L) % 60;
        // The cast binds before the modulo, so this is the low 32 bits of the time taken mod 1000.
        // It can range from -999 to 999. Only parts[1] and parts[2] feed the seed.
        parts[3] = (int) currentTimeMillis % 1000;
    }

    public void run() {
        setRandSeed();
        transitionState = zero;
        cleared = zero;
        // An existing save record is read first and each load step restores its part from it.
        // Otherwise every part is reset to new-game values.
        if (hasSaveRecord() == one) {
            readSaveRecord();
            loadSettings();
            loadGrid();
            loadAltMap();
            loadProgress();
            loadChapter();
            loadEventData();
            loadSceneIds();
            restoreSceneFlag();
            restoreRecovery();
            restoreCursorFlag();
            restoreCursor();
        } else {
            clearSaveData();
            resetSettings();
            clearHandSlots();
            clearBonusSlots();
            clearAllUnits();
            resetGrid();
            resetBattleFlags();
            initBattleState();
            clearQuestState();
            clearSlotMarks();
            newGameAmount = 190;
            newGameFlag = 1;
            saveSceneIds();
            // These values match the field defaults frameDelay = 2000 and cursorY = 12.
            setCursor(zero, 2000, 12);
            clearSceneFlag();
            chapter = 0;
            savedKey = zero;
            saveCursorFlag();
        }
        lastKey = zero;
        resumeFlag = one;
        resumeStep = zero;
        decodeMapCell();
        resetSelectionFlags();
        resetPanelFlags();
        dialogIndex2 = one;
        zoneIndex = zero;
        displayFlag = one;
        decodeMapCell();
        // The record is written after both branches, so a new game leaves a save record behind for
        // the next launch.
        writeSaveRecord();
        // This is -1 so the first increment in updateByState yields 0.
        pendingAction = -1;
        while (true) {
            paused = false;
            // In this mode one action is popped per frame, and the same value goes to both the key
            // handler and the event handler, in that order.
            if (baseY == 2) {
                int index = 0;
                int action = popAction();
                processBattleKey(action);
                processBattleEvent(action);
            }
            // extraValue grows by one per frame only while a key is held in subState 6, and stops
            // at 21.
            if (subState == 6 && extraValue < 21 && keyCode != 0) {
                extraValue++;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // State 8 ends the loop: the MIDlet is told it is destroyed and the thread returns for
            // good.
            if (gameState == 8) {
                loadImages();
                game.notifyDestroyed();
                return;
            }
            repaint();
            int delay = 160 - 10 * speedLevel;
            // lastStage counts down once per frame to 0, then parks at -1. It starts at -1, so it
            // stays idle until something sets it positive.
            if (lastStage > 0) {
                lastStage--;
            } else if (lastStage == 0) {
                lastStage = -1;
            }
            // wait for the frame time to pass and for paint() to finish
            while (System.currentTimeMillis() - currentTimeMillis < delay || !paused) {
                Thread.yield();
            }
        }
    }

    /**
     * y is used only by the text labels. The icon positions come from screenWidth, screenHeight
     * and the icon size.
     */
    void drawMenuButtons(int y) {
        screen.graphics2.setColor(255, 255, 255);
        switch (gameState) {
            case 1:
                switch (subState) {
                    case 2:
                        drawCornerIcons(screen.graphics2, 1);
                        break;
                    case 3:
                        drawCornerIcons(screen.graphics2, 2);
                        break;
                    case 4:
                        drawCornerIcons(screen.graphics2, 2);
                        break;
                    case 6:
                        drawCornerIcons(screen.graphics2, 5);
                        break;
                    case 7:
                        drawCornerIcons(screen.graphics2, 1);
                        switch (actionType) {
                            case 4:
                            case 7:
                                drawCornerIcons(screen.graphics2, 1);
                                break;
                        }
                        break;
                    case 8:
                        if (animFrame == 20 && confirmed == one) {
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        }
                        drawCornerIcons(screen.graphics2, 2);
                        break;
                    case 9:
                        if (confirmed == one) {
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        }
                        drawCornerIcons(screen.graphics2, 1);
                        break;
                    case 10:
                        if (eventId == 428 && confirmed == one) {
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        }
                        drawCornerIcons(screen.graphics2, 1);
                        break;
                    case 14:
                        drawCornerIcons(screen.graphics2, 6);
                        break;
                }
                break;
            case 2:
                switch (baseY) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        drawText(screen.graphics2, 200, y, "暂停");
                        break;
                    default:
                        switch (baseY) {
                            case 15:
                            case 16:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                drawCornerIcons(screen.graphics2, 1);
                                break;
                            case 22:
                                drawCornerIcons(screen.graphics2, 4);
                                break;
                            case 25:
                                if (eventId >= 325 && eventId <= 338 && confirmed == one) {
                                    drawText(screen.graphics2, 5, y, "挑战");
                                    drawCornerIcons(screen.graphics2, 3);
                                    break;
                                }
                                drawCornerIcons(screen.graphics2, 1);
                                break;
                        }
                }
                break;
            case 3:
                if (panelState == 11) {
                    switch (commandId) {
                        case 0:
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        case 7:
                            if (confirmed == one) {
                                drawCornerIcons(screen.graphics2, 2);
                                break;
                            }
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 8:
                        case 14:
                        case 16:
                            if (eventId == 220 && confirmed == one) {
                                drawCornerIcons(screen.graphics2, 4);
                                break;
                            }
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        case 9:
                        case 15:
                            if (eventId == 225 && confirmed == one) {
                                drawCornerIcons(screen.graphics2, 4);
                                break;
                            }
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        case 10:
                            if ((eventId == 228 || eventId == 231 || eventId == 237 || eventId == 239 || eventId == 241) && confirmed == one) {
                                drawCornerIcons(screen.graphics2, 4);
                                break;
                            }
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        case 11:
                        case 12:
                        case 13:
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        case 17:
                        case 18:
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 19:
                        case 20:
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 23:
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                        case 24:
                        case 25:
                        case 27:
                        case 28:
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 26:
                            if (confirmed == one && (textId == 192 || textId == 389)) {
                                drawCornerIcons(screen.graphics2, 2);
                                break;
                            }
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 29:
                            if (confirmed == one && (eventId == 250 || eventId == 140 || eventId == 418 || eventId == 421 || eventId == 422 || eventId == 423 || eventId == 424 || eventId == 426)) {
                                drawCornerIcons(screen.graphics2, 2);
                                break;
                            }
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 30:
                            if (eventId == 319 && confirmed == one) {
                                drawCornerIcons(screen.graphics2, 2);
                                break;
                            }
                            drawCornerIcons(screen.graphics2, 1);
                            break;
                        case 31:
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                    }
                } else if (panelState == 7) {
                    switch (tabIndex) {
                        case 0:
                        case 1:
                            drawCornerIcons(screen.graphics2, 2);
                            break;
                    }
                } else if (panelState == 0) {
                    drawText(screen.graphics2, 5, y, "菜单");
                } else if (panelState == 1) {
                    drawCornerIcons(screen.graphics2, 2);
                } else if (panelState == 2) {
                    drawCornerIcons(screen.graphics2, 2);
                } else if (panelState == 3) {
                    drawCornerIcons(screen.graphics2, 2);
                } else if (panelState == 4) {
                    if ((eventId == 247 || eventId == 249 || eventId == 322 || eventId == 378 || eventId == 384 || eventId == 419 || eventId == 420 || eventId == 424 || eventId == 425 || eventId == 426) && confirmed == one) {
                        drawCornerIcons(screen.graphics2, 2);
                        // This break leaves the gameState switch, which skips the fallback icon
                        // below it.
                        break;
                    }
                    drawCornerIcons(screen.graphics2, 1);
                } else if (panelState == 6) {
                    drawCornerIcons(screen.graphics2, 1);
                } else if (panelState == 8) {
                    drawCornerIcons(screen.graphics2, 2);
                } else if (panelState == 13) {
                    drawCornerIcons(screen.graphics2, 1);
                } else if (panelState == 14) {
                    drawCornerIcons(screen.graphics2, 1);
                } else if (panelState == 15) {
                    // nothing to draw in this panel
                } else if (panelState == 16) {
                    drawCornerIcons(screen.graphics2, 1);
                } else if (panelState == 17) {
                    drawCornerIcons(screen.graphics2, 1);
                } else if (panelState == 18) {
                    if (!(eventId == 319 && confirmed == one)) {
                        drawCornerIcons(screen.graphics2, 1);
                    }
                } else if (panelState == 19) {
                    if (branchIndex == 3 && busyTimer == one) {
                        drawCornerIcons(screen.graphics2, 2);
                    } else {
                        drawCornerIcons(screen.graphics2, 1);
                    }
                }
                break;
            case 7:
                switch (buttonState) {
                    case 0:
                        drawCornerIcons(screen.graphics2, 3);
                        break;
                    case 1:
                        drawCornerIcons(screen.graphics2, 1);
                        break;
                    case 2:
                        drawCornerIcons(screen.graphics2, 3);
                        break;
                    case 3:
                        if (eventId == 356 || eventId == 417) {
                            if (confirmed == one) {
                                drawCornerIcons(screen.graphics2, 2);
                                break;
                            }
                        }
                        drawCornerIcons(screen.graphics2, 3);
                        break;
                }
                break;
        }
    }

    public void drawText(Graphics graphics, int x, int y, String text) {
        // In MIDP an anchor of 0 is treated as TOP | LEFT.
        graphics.drawString(text, x, y, 0);
    }

    /**
     * corner picks which 13-pixel band of icon shows through a fixed 25x13 clip window. Case 1 is
     * the left edge at band 0. Case 3 is the right edge at band 2. Cases 4 and 6 are the right
     * edge at band 1, and case 2 draws both the left band 0 and the right band 1. Shifting the
     * image up by 13 or 26 pixels is what selects the band. Any other value draws nothing.
     */
    public void drawCornerIcons(Graphics graphics, int corner) {
        switch (corner) {
            case 1:
                // The window top is icon height / 3 above the bottom. With a 39-pixel-tall icon
                // that is screenHeight - 13, so the 13-pixel window reaches the bottom edge
                // exactly.
                graphics.setClip(1, screenHeight - icon.getHeight() / 3, 25, 13);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(icon, 1, screenHeight - icon.getHeight() / 3, 20);
                break;
            case 2:
                graphics.setClip(1, screenHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, 1, screenHeight - icon.getHeight() / 3, 20);
                graphics.setClip(screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3 - 13, 20);
                break;
            case 3:
                graphics.setClip(screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3 - 26, 20);
                break;
            case 4:
                graphics.setClip(screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3 - 13, 20);
                break;
            case 5:
                graphics.setFont(font);
                // Case 5 draws red text without a clip, and leaves the font and colour set for
                // whatever draws next.
                graphics.setColor(255, 0, 0);
                graphics.drawString("跳过", screenWidth - font.stringWidth("跳过") - 1, screenHeight - icon.getHeight() / 3 - 13, 20);
                break;
            case 6:
                graphics.setClip(screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3, 25, 13);
                graphics.drawImage(icon, screenWidth - icon.getWidth() - 1, screenHeight - icon.getHeight() / 3 - 13, 20);
                break;
        }
        // The clip is reset to the full screen after every case, so later drawing is not confined
        // to the icon window.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void paint(Graphics graphics) {
        // gcCounter is a byte but never exceeds 50. System.gc therefore runs on every 51st paint.
        if (gcCounter < 50) {
            gcCounter++;
        } else {
            System.gc();
            gcCounter = 0;
        }
        graphics.setColor(0);
        // The clip uses the fixed 240x320 area from screenWidth2, not screenWidth and
        // screenHeight.
        graphics.setClip(0, 0, screenWidth2, 320);
        // With fullRedraw set, the per-state update is skipped and only the stored images are
        // redrawn.
        if (!fullRedraw) {
            updateByState();
        }
        // This runs after updateByState so the labels reflect the state just updated. It draws on
        // screen.graphics2, not on the Graphics passed to paint.
        drawMenuButtons(290);
        System.out.println("iGameState==" + gameState);
        // This covers state 2, subState 7 outside state 3, and state 7. These screens get the
        // background, the cursor image and, unless fullRedraw is set, a 45-pixel header with the
        // hero gauge.
        if (gameState == 2 && gameState != 9 || subState == 7 && gameState != 3 || gameState == 7) {
            switch (backgroundIndex) {
                case 0:
                    graphics.drawImage(BattleRenderer.elseImage, 0, 0, 0);
                    break;
                case 1:
                    graphics.drawImage(BattleRenderer.elseImage, 0, 0, 0);
                    break;
                case 2:
                    graphics.drawImage(BattleRenderer.elseImage, 0, 0, 0);
                    break;
                case 3:
                    graphics.drawImage(BattleRenderer.elseImage, 0, 0, 0);
                    break;
                default:
                    graphics.drawImage(BattleRenderer.elseImage, 0, 0, 0);
                    break;
            }
            graphics.drawImage(BattleRenderer.cursorImage, 24, 8, 0);
            if (fullRedraw) {
                // baseOffset is kept equal to the y at which bgImage is drawn in each branch: 0
                // here, 45 below.
                screen.baseOffset = 0;
                graphics.drawImage(screen.bgImage, 0, 0, 0);
            } else {
                screen.baseOffset = 45;
                graphics.drawImage(screen.bgImage, 0, 45, 0);
                screen.drawHeroGauge(graphics);
            }
        } else {
            screen.baseOffset = 0;
            graphics.drawImage(screen.bgImage, 0, 0, 0);
        }
        graphics.setFont(font);
        // This must stay the last step of paint. It releases the wait in run, and setting it
        // earlier would let the next frame start before this one is drawn.
        paused = true;
    }

    void updateByState() {
        // pendingAction starts at -1 in run, so the first paint sees 0. It wraps back to 0 after
        // 30000 and so never goes negative once painting has begun.
        if (++pendingAction > 30000) {
            pendingAction = 0;
        }
        switch (gameState) {
            case 1:
                updateMainMenu();
                break;
            case 2:
                drawPhase();
                break;
            case 3:
                updateBattle();
                break;
            case 4:
                screen.drawCharStr();
                break;
            case 5:
                screen.drawMenuScreen();
                break;
            case 7:
                screen.drawPhase();
                break;
            case 9:
                // Every handled scene sets nextScene to -1, and -1 matches no case. Each scene
                // change therefore applies its effect, transition and target state once only, even
                // though this runs every frame.
                switch (nextScene) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setEffectId(8);
                        setTransition(3);
                        setState2(2);
                        nextScene = -1;
                        break;
                    case 5:
                        setEffectId(2);
                        setTransition(3);
                        setState2(2);
                        nextScene = -1;
                        break;
                    case 6:
                        setEffectId(5);
                        setTransition(3);
                        setState2(2);
                        nextScene = -1;
                        break;
                    case 7:
                    case 8:
                        setEffectId(5);
                        setTransition(3);
                        setState2(2);
                        nextScene = -1;
                        break;
                    case 9:
                        setEffectId(12);
                        setTransition(3);
                        setState2(2);
                        nextScene = -1;
                        break;
                    case 10:
                        setEffectId(8);
                        setTransition(5);
                        setState2(3);
                        nextScene = -1;
                        break;
                    case 12:
                        setEffectId(11);
                        setTransition(5);
                        setState2(3);
                        nextScene = -1;
                        break;
                    case 13:
                    case 14:
                    case 22:
                        setEffectId(3);
                        setTransition(5);
                        setState2(3);
                        nextScene = -1;
                        break;
                    case 15:
                    case 16:
                        setEffectId(0);
                        setTransition(8);
                        setState2(3);
                        nextScene = -1;
                        break;
                    case 17:
                        setEffectId(5);
                        setTransition(8);
                        setState2(3);
                        nextScene = -1;
                        break;
                    case 18:
                    case 23:
                        setEffectId(3);
                        setTransition(8);
                        setState2(3);
                        nextScene = -1;
                        break;
                    case 19:
                        setEffectId(0);
                        if (!dialogShown) {
                            // dialogShown is never cleared here, so initCursor runs only on the
                            // first time scene 19 is entered.
                            initCursor();
                            dialogShown = true;
                        }
                        setTransition(12);
                        setState2(7);
                        nextScene = -1;
                        break;
                    case 20:
                        setEffectId(8);
                        setTransition(12);
                        setState2(7);
                        nextScene = -1;
                        break;
                    case 21:
                        setEffectId(3);
                        setTransition(12);
                        setState2(7);
                        nextScene = -1;
                        break;
                    case 24:
                        setEffectId(12);
                        // Scenes 24 and 25 reload the title images before switching to state 1,
                        // which shows them.
                        loadNamedImages(buttonImages, 0, "title", 0, 1);
                        setTransition(0);
                        setState2(1);
                        nextScene = -1;
                        break;
                    case 25:
                        setEffectId(11);
                        loadNamedImages(icons, 0, "strtitlenew", 0, 13);
                        loadNamedImages(mainImages, 0, "mainstart", 0, 9);
                        loadNamedImages(buttonImages, 0, "title", 0, 1);
                        setTransition(0);
                        setState2(1);
                        nextScene = -1;
                        break;
                }
                break;
            case 10:
                // In state 10 playback is stopped on every frame, not just on entry.
                sound.stopPlayback();
                screen.drawBanner();
                break;
        }
    }

    public void keyPressed(int key) {
        // keyPressed and keyReleased are called on the platform's event thread, not the game
        // thread. updateState therefore runs at once, outside the frame loop.
        extraCounter = 1;
        this.keyCode = key;
        updateState();
    }

    public void keyReleased(int n) {
        extraCounter = 0;
        // keyCode returns to 0 on release. The run loop's extraValue counter depends on this to
        // stop counting.
        keyCode = 0;
    }
}
