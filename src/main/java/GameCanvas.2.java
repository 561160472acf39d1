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
    int gameState;
    int subState;
    int baseY;
    int pageIndex;
    int scrollOffset;
    int selectedIndex;
    int optionIndex;
    int counter;
    int itemIndex;
    int[] slotValues = new int[8];
    int stepCount = 0;
    int orderIndex;
    public SoundPlayer sound;
    public int screenHeight;
    public int screenWidth;
    boolean battleFlag = false;
    int randomSeed;
    Random random = new Random();
    int keyCode;
    int lastKey = zero;
    int returnState;
    String storeName = "FileTest";
    int areaIndex;
    static final int MAX_WIDTH = 560;
    static final int MAX_HEIGHT = 562;
    static final int MAX_INDEX = 601;
    int animFrame;
    int cycle;
    int battleIndex;
    int frameTick;
    int amount;
    int waveIndex;
    final int[] baseValues;
    int loopIndex;
    int[][] grid;
    int mapIndex;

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

}
