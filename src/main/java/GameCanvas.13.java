import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    GameTables tables;
	
        public static boolean gameStarted;
        public static boolean debugMode; 
        int screenHeight2 = 261;
        public Player player = new Player();
	

     
          
            public BattleUnit[] monsters = new BattleUnit[5];
            
            public BattleRenderer[] actors = new BattleRenderer[4];
              int one = 1;
              int zero = 0;
	

      Image[] horseImages = new Image[14];
      Image[] bulletImages = new Image[2];
              Image[] mapImages = new Image[73];
      /**
       * Twenty enemy kinds of 45 frames each; kind k owns slots k*45 to k*45+44, so kind 19 ends
       * at 899.
       */
      Image[] animationImages = new Image[900];
          Image[] effectImages3 = new Image[20];
           Image[] lampImages = new Image[7];
    
	

              int blValue;
              int centerX2 = screenWidth2 / 2;
              int centerX = screenHeight2 / 2;
          int pendingAction;
              int loopIndex;
              int bValue = 1;
              int baseY;
              int cursorRow;
              int fsValue;
              int bnValue;
              int gValue;
            int e0Value;
          
          
          

              int gold = 0;
              int dialogIndex = 0;
              int levelTier = 0;
              int eventFlag = 0;
              int cuValue;
              int fXValue;
              /**
               * Spawn queue of enemy ids for the current wave, filled and shuffled by
               * loadBattleAssets, so a wave never spawns more than 60.
               */
              int[] valueBuffer = new int[60];
              /**
               * Up to three enemy kinds (id / 3) whose frames are loaded for the wave; -1 marks an
               * unused slot.
               */
              int[] valueBuffer3 = new int[3];
              int zeroF = 0;
              int longCounter;
              int zeroG = 0;
              int zeroH = 0;
              int zeroI = 0;
              int bdValue;
              int maxLevel = 5;
              int battleResult;
              int roundCount = 0;
              int cooldown = -1;
              int selectedIndex = -1;
              int dkValue;
              int f7Value;
              int[] itemIds = new int[10];
              int daValue;
              int baseHeight = 150;
              int[] damageBuffer = new int[4];
                /**
                 * Two rows of 60 columns; each cell holds an actor type 0-3, or -1 when empty.
                 */
                int[][] drawFrontSprites = new int[2][60];
                int gridOffset;
                int[] deckSlots = new int[10];
           
              int YValue;
              int b7Value;
              int counterN;
              int battleType;
              int lastStage = -1;
              int bField;
              int agValue;
              int counter;
              int delayTicks;
              int cValue3;
              int[] choice;
              int blockCount;
              int rowCount;
              int animFrame2;
              int actionCount;
              int aOValue;
              int bfValue;
              int loopIndex2;
              long seed ;
              int beValue;
		
		
             
              public class Config
              {
                  int hp;
                  int maxHp;
                  int attack;
                  int baseDelay;
                  int agility;
                  int byteCount;
                  int doCount;
                  int count;
              }
              
              /**
               * Per-enemy battle state; maxHp is used as the horizontal position compared with
               * player.vValue, and level as the depth compared with player.sValue.
               */
              public class BattleUnit
              {
                  int maxHp;
                  int level;
                  int height;
                  int elseCount;
                  
                  int frameIndex;
                  int defense;
                  int doValue;
                  int attackPower;
                  
                  int kind;
                  int gotoTarget;
                  int tryCount;
                  int cost;
                  int voidCount;
                  int longValue;
                  int bonus;
                  int forCount;
                  int byteValue;
                  int attack;
                  int caseValue;
                  int[] stats = new int[2];
                  int[] jumpTable = new int[3];
                  int[] nullTable = new int[2];
                  int[] equipment = new int[2];
                  int gold;
                  int newValue;
                  int intValue;
                  int n;
                  int charValue;
              
              }
                
                
	
	

	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Weighted sum of index times count; counts {0,2,1,0,...} give 2*1 + 1*2 = 4.
	 */
	int sumItemIds()
	{
		int spare = 0;
		return itemIds[0] * 0 + itemIds[1] * 1 + itemIds[2] * 2 + itemIds[3] * 3 + itemIds[4] * 4 + itemIds[5] * 5 + itemIds[6] * 6 + itemIds[7] * 7 + itemIds[8] * 8 +
			itemIds[9] * 9;
	}
	
	
	
	
	
}
