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
	int stageType;
	boolean fullRedraw;

	/**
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

	int checkText(String text)
	{
		return 1;
	}

	void stopSound(int id)
	{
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
