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
              int feValue;
              int bValue = 1;
              int csValue;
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
           
              int historyLen;
              int aSValue;
              int YValue;
              int b7Value;
              int counterM;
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
	 * Builds the spawn queue for the current wave and loads frames for its enemy kinds. The old
	 * frame array is dropped first so its images can be collected before new ones load.
	 */
	void loadBattleAssets() //加载图片
	{
          System.out.println("test loading");
            int valueIndex = 0;
            int spare1 = 0;
            int spare2 = 0;
               int spare3 = 0;
               int slotIndex = 0;
               int spare5 = 0;
		
		for ( int k = 0; k < 60; k++ )
		{
			
			valueBuffer[k] = 0;
		}
		for ( int k = 0; k < 3; k++ )
		{
			
			valueBuffer3[k] = -1;
		}
		
											
		// Each stageWaves row starts with its wave count, followed by 8 ints per wave: enemy
		// count, group count, then (id, repeat) pairs at offsets 3+k*2 and 4+k*2.
		if ( battleType == 0 )
		{
			// On the first wave, levelTier and eventFlag become the total enemy count over all
			// waves of the stage.
			if ( dialogIndex == 0 )
			{
				levelTier = 0;
                                for ( int k = 0; k < tables.stageWaves[gold][0]; k++ )
				{
					levelTier += tables.stageWaves[gold][1 + k * 8];
				}
				eventFlag = levelTier;
			}
			
			cuValue = tables.stageWaves[gold][1 + dialogIndex * 8];
			
			fXValue = tables.stageWaves[gold][2 + dialogIndex * 8];
			
			for ( int k = 0; k < fXValue; k++ )
			{
				for ( int m = 0; m < tables.stageWaves[gold][4 + dialogIndex * 8 + k * 2]; m++ )
				{
					valueBuffer[valueIndex++] = tables.stageWaves[gold][3 + dialogIndex * 8 + k * 2];
				}
				// The kind is id / 3, so ids 6, 7 and 8 all load kind 2.
				valueBuffer3[k] = tables.stageWaves[gold][3 + dialogIndex * 8 + k * 2] / 3;
			}
		}
		else if ( battleType == 1 )
		{
			levelTier = tables.challengeWaves[counterM][0] + player.agility / 3;
			eventFlag = levelTier;
			cuValue = levelTier;
			// Challenge waves use a single enemy id, so only the first kind slot is filled.
			fXValue = 1;
			for ( int k = 0; k < cuValue; k++ )
			{
				valueBuffer[valueIndex++] = tables.challengeWaves[counterM][1];
				valueBuffer3[slotIndex] = tables.challengeWaves[counterM][1] / 3;
			}
		}
		// shuffle the spawn order
				for ( int k = 0; k < cuValue; k++ )
		{
			int randomIndex = randomRange( 0, cuValue );
			int m = valueBuffer[randomIndex];
			valueBuffer[randomIndex] = valueBuffer[k];
			valueBuffer[k] = m;
		}
	
		
		// Nulling the array before System.gc() lets the previous battle's frames be reclaimed
		// before the new set is allocated.
		animationImages = null;
		
		System.gc();
		
		animationImages = new Image[900];
        Image[] images=new Image[45];
                
                
		for ( int k = 0; k < 3; k++ )
		{
			loadImages( effectImages3, valueBuffer3[k], "face", valueBuffer3[k], valueBuffer3[k] );
			if ( valueBuffer3[k] == 0 || valueBuffer3[k] == 1 || valueBuffer3[k] == 2 || valueBuffer3[k] == 4 || valueBuffer3[k] == 5 || valueBuffer3[k] == 6 || valueBuffer3[k] == 9 || valueBuffer3[k] == 10 || valueBuffer3[k] == 11 || valueBuffer3[k] ==
				12 || valueBuffer3[k] == 13 )
			{
				
                    // These kinds ship 25 frames. Frames 0-9 go to slots 0-9 and frames 10-24 to
                    // slots 20-34, so slots 10-19 of the kind stay empty.
                    loadImages(images, 0, "enemy"+valueBuffer3[k],0,24);
				for ( int m = 0; m < 10; m++ )
				{
					animationImages[valueBuffer3[k] * 45 + m] = images[m];
				}
				for ( int m = 10; m < 25; m++ )
				{
					animationImages[valueBuffer3[k] * 45 + m + 10] = images[m];
				}
			}
			else if ( valueBuffer3[k] == 3 || valueBuffer3[k] == 7 || valueBuffer3[k] == 15 || valueBuffer3[k] == 17 || valueBuffer3[k] == 18 )
			{
				// These kinds fill 40 consecutive slots, e.g. kind 3 uses 135-174.
				loadImages( animationImages, valueBuffer3[k] * 45, "enemy"+valueBuffer3[k], 0, 39 );
			}
			else if ( valueBuffer3[k] == 8 || valueBuffer3[k] == 19 )
			{
				// Like the 25-frame kinds, but frames 10-29 land in slots 20-39.
				loadImages(images, 0,  "enemy"+valueBuffer3[k],0,29);
				for ( int m = 0; m < 10; m++ )
				{
					animationImages[valueBuffer3[k] * 45 + m] = images[m];
				}
				for ( int m = 10; m < 30; m++ )
				{
					animationImages[valueBuffer3[k] * 45 + m + 10] = images[m];
				}
			}
			else if ( valueBuffer3[k] == 14 )
			{
				loadImages( animationImages, valueBuffer3[k] * 45, "enemy"+valueBuffer3[k],0,  34 );
			}
			else 	if ( valueBuffer3[k] == 16 )
			{
				loadImages( animationImages, valueBuffer3[k] * 45, "enemy"+valueBuffer3[k],0,  44 );
			}
		}
		

	}
	
	/**
	 * Fills monster slot index from the spawn queue entry at zeroF. The attack range is read from
	 * the row for the kind (id / 3); all other stats come from the row for the id.
	 */
	void setupMonster( int index )
	{
		int id = valueBuffer[zeroF];
		monsters[index].bonus = id;
		monsters[index].forCount = id / 3;
		monsters[index].attack = randomRange( tables.monsterStats[id / 3][0], tables.monsterStats[id / 3][1] );
		monsters[index].byteValue = monsters[index].attack;
		monsters[index].stats[0] = tables.monsterStats[id][5];
		// stats[1] is 2.5 times stats[0]; a stats[0] of 10 gives 25.
		monsters[index].stats[1] = monsters[index].stats[0] * 2 + monsters[index].stats[0] / 2;
		monsters[index].jumpTable[0] = tables.monsterStats[id][6];
		monsters[index].jumpTable[1] = tables.monsterStats[id][7];
		monsters[index].jumpTable[2] = tables.monsterStats[id][8];
		
		monsters[index].nullTable[0] = tables.monsterStats[id][11];
		monsters[index].nullTable[1] = tables.monsterStats[id][12];
		monsters[index].caseValue = monsters[index].byteValue / 40 + monsters[index].stats[0] / 2;
		monsters[index].gold = tables.monsterStats[id][2];
		monsters[index].equipment[0] = tables.monsterStats[id][9];
		monsters[index].equipment[1] = tables.monsterStats[id][10];
		monsters[index].newValue = tables.monsterStats[id][3];
		monsters[index].intValue = tables.monsterStats[id][4];
		if ( monsters[index].intValue != 0 )
		{
			monsters[index].tryCount = one;
		}
		else
		{
			monsters[index].tryCount = zero;
		}
		
		monsters[index].longValue = tables.monsterStats[id][13];
		// Spawns off one edge: frameIndex 0 places it at -15 to -30, frameIndex 1 at 335 to 350.
		// frameIndex later decides which way hits push the player.
		if ( rollChance( 50 ) == one )
		{
			monsters[index].maxHp = -15 - randomRange( 0, 15 );
                        monsters[index].frameIndex = 0;
		}
		else
		{
			monsters[index].maxHp = 335 + randomRange( 0, 15 );
			monsters[index].frameIndex = 1;
		}
		// Depth falls within the play band set in startBattle.
		monsters[index].level = randomRange( fsValue, e0Value );
		
		setMonsterHeight( 0, index );
		if ( rollChance( 50 ) == one )
		{
			setMonsterElseCount( 0, index );
		}
		else
		{
			setMonsterElseCount( 1, index );
		}
		monsters[index].defense = 0;
		monsters[index].doValue = 0;
	}
	
	void setMonsterHeight( int height, int index )
	{
		monsters[index].height = height;
	}
	
	void setMonsterElseCount( int elseCount, int index )
	{
		monsters[index].elseCount = elseCount;
	}
	
	/**
	 * Acts only when the player's depth is within 2 of zeroI, then snaps zeroI to it. zeroG
	 * selects the acting monster, and its kind picks the attack routine.
	 */
	void runMonsterAction()
	{//怪物行动
                
		if ( player.sValue >= zeroI - 2 && player.sValue <= zeroI + 2 )
		{
			zeroI = player.sValue;
			switch ( monsters[zeroG].forCount )
			{
				case 0:
				case 1:
				case 4:
				case 6:
				case 9:
				case 10:
				case 11:
				case 12:
					attackIfInRange();
					break;
					
				case 2:
				case 5:
				case 13:
					attackIfNear();
					break;
					
				case 14:
				case 17:
				case 18:
				case 3:
				case 7:
					attackWithSpear();
					break;
					
				case 15:
				case 19:
				case 8:
					attackWithBow();
					break;
					
				// Kind 16 has no routine of its own: a 5% chance for action 34 with gotoTarget 10,
				// otherwise action 24 with gotoTarget 2.
				case 16:
					if ( isPlayerActive() == one )
					{
						if ( rollChance( 5 ) == one )
						{
							setMonsterHeight( 34, zeroG );
							monsters[zeroG].gotoTarget = 10;
						}
						else
						{
							setMonsterHeight( 24, zeroG );
							setMonsterElseCount( 14, zeroG );
							monsters[zeroG].gotoTarget = 2;
						}
					}
					
					
            }    
         }  
          
	}
	
	void attackIfInRange()
	{//是否在攻击范围内
                int spare = 0;
		// The horizontal gap must be strictly below equipment[0], the near range.
		if ( isPlayerActive() == one && rollChance( monsters[zeroG].jumpTable[0] ) == one && Math.abs( player.vValue - monsters[zeroG].maxHp ) < monsters[zeroG].equipment[0] )
		{
			setMonsterHeight( 15, zeroG );
			setMonsterElseCount( 12, zeroG );
			setState( 9 );
			pushState( 8 );
			attackWith( 0, zero );
			if ( monsters[zeroG].forCount == 44 )


			{
				if ( rollChance( monsters[zeroG].jumpTable[2] ) == one )
				{
					setState( 16 );
					pushState( 14 );
					player.newValue = 20;
				}
			}
		}
	}
	
	
	
	void attackIfNear()
	{//怪物在邻近作攻击
		if ( isPlayerActive() == one && Math.abs( player.vValue - monsters[zeroG].maxHp ) <= monsters[zeroG].equipment[0] )
		{
			if ( monsters[zeroG].forCount == 5 )
			{
				setMonsterHeight( 20, zeroG );
				setMonsterElseCount( 0, zeroG );
				monsters[zeroG].gotoTarget = 4;
			}
			else
			{
				
				setMonsterHeight( 18, zeroG );
				setMonsterElseCount( 0, zeroG );
				monsters[zeroG].gotoTarget = 4;
			}
		}
	}
	

	
	
	void attackWithSpear()
	{
		if ( isPlayerActive() == one )
		{
			// The far attack (slot 1) needs the player's newValue to be -1 and a gap below
			// equipment[1]; otherwise the near attack is tried.
			if ( rollChance( monsters[zeroG].jumpTable[1] ) == one && player.newValue == -1 && Math.abs( player.vValue - monsters[zeroG].maxHp ) < monsters[zeroG].equipment[1] )
			{
				setMonsterHeight( 16, zeroG );
				setMonsterElseCount( 13, zeroG );
				setState( 9 );
				pushState( 8 );
				attackWith( 1, zero );
			}
			else if ( rollChance( monsters[zeroG].jumpTable[0] ) == one && Math.abs( player.vValue - monsters[zeroG].maxHp ) < monsters[zeroG].equipment[0] )
			{
				setMonsterHeight( 15, zeroG );
				setMonsterElseCount( 12, zeroG );
				setState( 9 );
				pushState( 8 );
				attackWith( 0, zero );
			}
			if ( monsters[zeroG].forCount == 17 )
			{
				if ( rollChance( 5 ) == one )
				{
					setMonsterHeight( 34, zeroG );
					monsters[zeroG].gotoTarget = 10;
				}
			}
		}
	}
	
	
	
	
	void attackCombo()
	{
		if ( isPlayerActive() == one )
		{
			setState( 9 );
			pushState( 8 );
			attackWith( 0, zero );
			if ( monsters[zeroG].bonus == 11 || monsters[zeroG].bonus == 23 || monsters[zeroG].bonus == 44 || monsters[zeroG].bonus == 51 || monsters[zeroG].bonus ==
				56 )
			{
				if ( rollChance( monsters[zeroG].jumpTable[2] ) == one )
				{
					setState( 16 );
					pushState( 14 );
					player.newValue = 20;
				}
			}
		}
	}
	
	
	
	
	void attackWithBow()
	{
		if ( isPlayerActive() == one )
		{
			if ( rollChance( monsters[zeroG].jumpTable[1] ) == one && player.newValue == -1 && Math.abs( player.vValue - monsters[zeroG].maxHp ) < monsters[zeroG].equipment[1] )
			{
				setMonsterHeight( 22, zeroG );
				setMonsterElseCount( 13, zeroG );
				attackWith( 1, zero );
				setState( 17 );
				pushState( 11 );
			}
			else if ( rollChance( monsters[zeroG].jumpTable[0] ) == one && Math.abs( player.vValue - monsters[zeroG].maxHp ) < monsters[zeroG].equipment[0] )
			{
				setMonsterHeight( 15, zeroG );
				setMonsterElseCount( 12, zeroG );
				setState( 9 );
				pushState( 8 );
				attackWith( 0, zero );
			}
			if ( monsters[zeroG].forCount == 15 )
			{
				if ( rollChance( 5 ) == one )
				{
					setMonsterHeight( 34, zeroG );
					monsters[zeroG].gotoTarget = 10;
				}
			}
			else if ( monsters[zeroG].forCount == 19 )
			{
				if ( rollChance( 5 ) == one )
				{
					setMonsterHeight( 34, zeroG );
					monsters[zeroG].gotoTarget = 10;
				}
			}
		}
	}
	
	
	
	
	void attackRetreat()
	{
		if ( isPlayerActive() == one )
		{
			setState( 17 );
			pushState( 11 );
			attackWith( 0, one );
			if ( monsters[zeroG].frameIndex == 0 )
			{
				player.vValue += 50;
			}
			else
			{
				player.vValue -= 50;
			}
			if ( monsters[zeroG].bonus == 26 || monsters[zeroG].bonus == 45 || monsters[zeroG].bonus == 57 )
			{
				if ( rollChance( monsters[zeroG].jumpTable[2] ) == one )
				{
					setState( 16 );
					pushState( 14 );
					player.newValue = 20;
				}
			}
		}
	}
	
	/**
	 * Player states 10 to 13 cannot be targeted. Each attack routine checks this first.
	 */
	int isPlayerActive()
	{
		if ( player.stateId != 10 && player.stateId != 11 && player.stateId != 12 && player.stateId != 13 )
			return one;
		else
			return zero;
	}
	
	/**
	 * Applies the hit from table slot slot. The player is pushed +x by a monster with frameIndex 0
	 * and -x by one with frameIndex 1. firstHit == one forces state 10 at once.
	 */
	void attackWith( int slot, int firstHit )
	{
		if ( monsters[zeroG].frameIndex == 0 )
		{
			if ( firstHit == one )
			{
				setState( 10 );
				pushState( 9 );
				player.forValue = 5;
			}
			else
			{
				if ( player.stateId != 16 )
				{
					setState( 9 );
					pushState( 8 );
				}
			}
			applyDamage( monsters[zeroG].nullTable[slot] );
			player.vValue += monsters[zeroG].nullTable[slot];
			player.elseValue -= monsters[zeroG].stats[slot];
			// cursorRow counts hits taken. On the third hit it resets and the player goes to state
			// 10 with forValue 5.
			cursorRow++;
			if ( cursorRow > 2 )
			{
				cursorRow = 0;
				setState( 10 );
				pushState( 9 );
				player.forValue = 5;
			}
			if ( GameCanvas.debugMode )
			{
				lastStage = 10;
			}
			// Health below zero, not at zero, sends the player to state 12.
			if ( player.elseValue < 0 )
			{
				setState( 12 );
				if ( GameCanvas.debugMode )
				{
					lastStage = 3;
				}
			}
		}
		else if ( monsters[zeroG].frameIndex == 1 )
		{
			if ( firstHit == one )
			{
				setState( 10 );
				pushState( 9 );
				player.forValue = 5;
			}
			else
			{
				if ( player.stateId != 16 )
				{
					setState( 9 );
					pushState( 8 );
				}
			}
			applyDamage( monsters[zeroG].nullTable[slot] );
			player.vValue -= monsters[zeroG].nullTable[slot];
			player.elseValue -= monsters[zeroG].stats[slot];
			cursorRow++;
			if ( cursorRow > 2 )
			{
				cursorRow = 0;
				setState( 10 );
				pushState( 9 );
				player.forValue = 5;
			}
			if ( GameCanvas.debugMode )
			{
				lastStage = 10;
			}
			if ( player.elseValue < 0 )
			{
				setState( 12 );
				if ( GameCanvas.debugMode )
				{
					lastStage = 3;
				}
			}
		}
	}
	
	void applyDamage( int amount )
	{
		if ( monsters[zeroG].frameIndex == 0 )
		{
			zeroH += amount;
		}
		else
		{
			zeroH -= amount;
		}
	}
	
	/**
	 * Hits every monster in reach. Reach is within 3 of the player's depth and, by facing (iValue
	 * 0 or 1), within aCapValue ahead of vValue. Monsters in actions 10-14 or 32 are skipped.
	 */
	void hitMonsters( int slot, int mode )
	{//打怪
		int spare = 0;
		int levelGain = 0;
		if ( player.iValue == 0 )
		{
			for ( int m = 0; m < maxLevel; m++ )
			{
				if ( monsters[m].height != 10 && monsters[m].height != 11 && monsters[m].height != 12 && monsters[m].height != 13 && monsters[m].height != 14 && monsters[m].height != 32 &&
					monsters[m].level >= player.sValue - 3 && monsters[m].level <= player.sValue + 3 && monsters[m].maxHp >= player.vValue && monsters[m].maxHp <= player.vValue + player.aCapValue )
				{
					if ( monsters[m].elseCount == 8 )
					{
						setMonsterHeight( 28, m );
					}
					else
					{
						if ( mode == 0 )
						{
							setMonsterHeight( 9, m );
						}
						else if ( mode == 1 )
						{
							setMonsterHeight( 10, m );
						}
						else if ( mode == 2 )
						{
							setMonsterHeight( 28, m );
						}
					}
					// The target is pushed by player.quota in the facing direction.
					monsters[m].maxHp += player.quota;
					monsters[m].byteValue -= player.inventory[slot];
					// levelGain adds up over every monster hit in one call, then is clamped to
					// 1..10. With inventory 120 and money 45 it is 2 + 2 = 4 for the first
					// monster, 8 after a second. player.level is capped at cCount.
					levelGain += player.inventory[slot] / 50 + player.money / 20;
					if ( levelGain == 0 )
					{
						levelGain = 1;
					}
					else if ( levelGain > 10 )
					{
						levelGain = 10;
					}
					player.level += levelGain;
					if ( player.level > player.cCount )
					{
						player.level = player.cCount;
					}
					monsters[m].n = player.inventory[slot];
					monsters[m].charValue = 3;
					bdValue = m;
					f7Value = 5;
					dkValue++;
				}
			}
		}
		else if ( player.iValue == 1 )
		{
			for ( int m = 0; m < maxLevel; m++ )
			{
				if ( monsters[m].height != 10 && monsters[m].height != 11 && monsters[m].height != 12 && monsters[m].height != 13 && monsters[m].height != 14 && monsters[m].height != 32 &&
					monsters[m].level >= player.sValue - 3 && monsters[m].level <= player.sValue + 3 && monsters[m].maxHp >= player.vValue - player.aCapValue && monsters[m].maxHp <= player.vValue )
				{
					if ( monsters[m].elseCount == 8 )
					{
						setMonsterHeight( 28, m );
					}
					else
					{
						if ( mode == 0 )
						{
							setMonsterHeight( 9, m );
						}
						else if ( mode == 1 )
						{
							setMonsterHeight( 10, m );
						}
						else if ( mode == 2 )
						{
							setMonsterHeight( 28, m );
						}
					}
					monsters[m].maxHp -= player.quota;
					monsters[m].byteValue -= player.inventory[slot];
					levelGain += player.inventory[slot] / 50 + player.money / 20;
					if ( levelGain == 0 )
					{
						levelGain = 1;
					}
					else if ( levelGain > 10 )
					{
						levelGain = 10;
					}
					player.level += levelGain;
					if ( player.level > player.cCount )
					{
						player.level = player.cCount;
					}
					monsters[m].n = player.inventory[slot];
					monsters[m].charValue = 3;
					bdValue = m;
					f7Value = 5;
					dkValue++;
				}
			}
		}
		// Any monster whose value dropped to 0 or below is clamped to 0 and sent to action 12,
		// unless it is already in 12, 13 or 14.
		for ( int m = 0; m < maxLevel; m++ )
		{
			if ( monsters[m].byteValue <= 0 )
			{
				if ( monsters[m].height != 12 && monsters[m].height != 13 && monsters[m].height != 14 )
				{
					monsters[m].byteValue = 0;
					setMonsterHeight( 12, m );
				}
			}
		}
	}
	
	
	
	
	
	void applyBlastDamage()
	{
		// Costs twice stats[1], i.e. five times stats[0]: 10 gives 50.
		int damage = monsters[blValue].stats[1] * 2;
		player.elseValue -= damage;
		player.newValue = -1;
		setState( 10 );
		pushState( 5 );
		if ( GameCanvas.debugMode )
		{
			lastStage = 10;
		}
		if ( player.elseValue < 0 )
		{
			setState( 12 );
			if ( GameCanvas.debugMode )
			{
				lastStage = 30;
			}
		}
	}
	
	
	
	
	/**
	 * Resets the player and battle state. centerX is 261 / 2 = 130, so the player starts at depth
	 * 150, and monster depth ranges over fsValue 130 to e0Value 261.
	 */
	void startBattle()
	{
		int spare = 0;
		setState( 0 );
		pushState( 0 );
		
		player.caseValue = 17;
		
		player.newValue = -1;
		player.vValue = 160;
		
		player.sValue = centerX + 20;
		
		if ( csValue == 0 )
		{
			fsValue = centerX ;
			bnValue = 175 - centerX2;
			gValue = 145+ centerX2;
			e0Value = screenHeight2;
		}
		else
		{
			fsValue = centerX ;
			bnValue = 15 ;
			gValue = 315;
			e0Value = screenHeight2;
		}
		
		
		// -1 marks an empty deck slot.
		for (int k = 0; k < 10; k++ )
		{
                    deckSlots[k] = -1;
                    
		}
		historyLen = 0;
		

		for ( int k = 0; k < 4; k++ )
		{
			this.clearActor( k );
		}
		dkValue = 0;
		f7Value = -1;
		cursorRow = 0;
		daValue = 0;
		
		this.clearItemIds();
		cooldown = -1;
		selectedIndex = -1;
		gridOffset = -1;
		
		dialogIndex = 0;
		
		
		battleResult = zero;
		this.resetRound();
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
	
	
	void clearItemIds()
	{
		int spare = 0;
		for ( int k = 0; k < 10; k++ )
		{
			itemIds[k] = 0;
		}
	}
	
	
	
	/**
	 * Clears both rows, then, for stage battles, draws a count for each of the four actor types
	 * and scatters them at random columns below cuValue.
	 */
	void initGrid()
	{
		int spare = 0;
		int spare1 = 0;
		for ( loopIndex = 0; loopIndex < 2; loopIndex++ )
		{
			for ( feValue = 0; feValue < 60; feValue++ )
			{
				drawFrontSprites[loopIndex][feValue] = -1;
			}
		}
		
		if ( battleType == 0 )
		{
			for ( feValue = 0; feValue < 4; feValue++ )
			{
				this.clearActor( feValue );
			}
			
			for ( feValue = 0; feValue < 4; feValue++ )
			{
				// dropRanges holds a min/max pair per actor type, 8 ints per aSValue.
				damageBuffer[feValue] = randomRange( tables.dropRanges[aSValue * 8 + feValue * 2], tables.dropRanges[aSValue * 8 + feValue * 2 + 1] );
			}
			
			// place each actor type into free random slots of the two rows
			for ( loopIndex = 0; loopIndex < 4; loopIndex++ )
			{
				// Retries until the count is placed. If the counts exceed the free cells in
				// columns below cuValue of both rows, this never ends.
				for ( int h = 0; h != damageBuffer[loopIndex]; )
				{
					this.setRandSeed();
					int randomIndex = randomRange( 0, cuValue );
					if ( drawFrontSprites[0][randomIndex] == -1 )
					{
						drawFrontSprites[0][randomIndex] = loopIndex;
						h++;
					}
					else if ( drawFrontSprites[1][randomIndex] == -1 )
					{
						drawFrontSprites[1][randomIndex] = loopIndex;
						h++;
					}
				}
			}
		}
	}
	
	/**
	 * For column longCounter, each occupied cell goes to the first free actor. When all four
	 * actors are busy, the cell is skipped.
	 */
	void assignActors()
	{
		int spare = 0;
		int spare1 = 0;
		for ( int k = 0; k < 2; k++ )
		{
			if ( drawFrontSprites[k][longCounter] != -1 )
			{
				for ( int j = 0; j < 4; j++ )
				{
					if ( actors[j].arrowOffsets3 == -1 )
					{
						actors[j].arrowOffsets3 = drawFrontSprites[k][longCounter];
						actors[j].buttonSizes = randomRange( 15, 305 );
						actors[j].gemOffsets = randomRange( fsValue,  e0Value );
						actors[j].startHeight = baseHeight;
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * -1 in arrowOffsets3 marks the actor as free for assignActors.
	 */
	void clearActor( int index )
	{
		actors[index].arrowOffsets3 = actors[index].buttonSizes = actors[index].gemOffsets = actors[index].startHeight = actors[index].doData = -1;
	}
    
}
