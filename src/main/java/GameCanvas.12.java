import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    GameTables tables;
    BattleRenderer screen;
    public PlayerData player = new PlayerData();
    /**
     * Loops use maxLevel as the count and updateEnemies uses 5, so both must stay at or below this
     * length.
     */
    public BattleUnit[] monsters = new BattleUnit[5];
    // Values the game logic uses as "true" and "false" flags.
    int one = 1;
    int zero = 0;
    Image[] horseImages = new Image[14];
    Image[] bulletImages = new Image[2];
    Image[] numberImages = new Image[15];
    Image[] gateImages = new Image[10];
    Image[] greenNumImages = new Image[13];
    Image[] icons = new Image[14];
    Image[] dialogImages2 = new Image[12];
    Image[] mapImages = new Image[73];
    Image[] charPictures = new Image[19];
    Image[] effectImages3 = new Image[20];
    Image[] lampImages = new Image[7];
    int battleResult;
    int cursorIndex;
    int loopIndex;
    int totalKills;
    int minPosX;
    int minPosY;
    int maxPosY;
    int maxPosX;
    int gold = 0;
    int eventFlag = 0;
    int waveSize;
    int spawnedCount = 0;
    int killCount;
    int catchIndex;
    int currentEnemy = 0;
    /**
     * Scratch results of the current enemy's move in updateEnemies, written back after
     * applyEnemyMove.
     */
    int nextY = 0;
    int nextX = 0;
    int lastHitEnemy;
    int maxLevel = 5;
    int levelUpFlag;
    int selectedSlot;
    int battlePlayerIndex;
    int skillType;
    int battleMonsterIndex;
    int damageRateIndex;
    int selectedIndex = -1;
    int totalExp;
    int[] deckSlots = new int[10];
    int extraAttack;
    int equipAttack;
    int guardBonus;
    int attackBonus;
    int hpBonus;
    int defenseBonus;
    int magicBonus;
    int stageTime;
    int battleMode;
    int bonusExp;
    int comboCount;
    int rewardPoints;
    int battleType;
    int bossFlag;
    int cameraY;
    /**
     * Valid indices are 0 to 600. flags[252] holds the level value read by calcRange and
     * hitAllEnemies.
     */
    int[] flags = new int[601];
    int scrollOffset;
    int colorIndex;
    int[][] enemyPosture;
    int menuIndex;
    int menuPage;
    int frameTick;
    int animTick;
    int messageId;
    int tickCount;
    int[] itemCounts;
    int[] equipSlots;
    int[] skillLevels;
    int[] mapData;
    public static boolean gameOver;
    int[][] battleLog;
    int[] unitStates;
    int screenWidth;
    int screenHeight;

    public class Config {
        int hp;
        int maxHp;
        int attack;
        int baseDelay;
        int agility;
        int currentHp;
        int currentCount;
        int count;
    }

    // State of one enemy on the battlefield.
    public class BattleUnit {
        /**
         * maxHp and level serve as the enemy's Y and X position. Movement, targeting and clamping
         * compare them with posY and posX.
         */
        int maxHp;
        int level;
        int height;
        int motionFrame;
        int facing;
        int delay;
        int hurtTimer;
        int attackPower;
        int kind;
        int waitTimer;
        int specialAttack;
        int cost;
        int targetX;
        int catchOffset;
        int bonus;
        int enemyType;
        int hp;
        int armor;
        int expReward;
        int[] origin = new int[2];
        int[] jumpTable = new int[3];
        int[] hitRange = new int[2];
        int[] equipment = new int[2];
        int gold;
        int speed;
        int fastSpeed;
        int lastDamage;
        int damageTimer;
    }

    /**
     * Moves along Y in the facing direction, with facing 0 increasing posY. Saves prevPosY first
     * and does no clamping.
     */
    void movePlayer(int steps) {
        player.currentCost = tables.cost[player.stageId];
        player.prevPosY = player.posY;
        if (player.facing == 0) {
            player.posY += steps;
        } else {
            player.posY -= steps;
        }
    }

    /**
     * Any facing other than 0 becomes 0.
     */
    void toggleDirection() {
        if (player.facing == 0) {
            player.facing = 1;
        } else {
            player.facing = 0;
        }
    }

    /**
     * The step per level is 10, 15, 20 or 25 for skillType 0 to 3, and none for other types.
     * Example: flags[252] = 3 with skillType 2 gives 2 * 20 + 20 = 60. A level of 1 always gives
     * 20.
     */
    int calcRange() {
        int i = 0;
        if (skillType == 0) {
            i = 10;
        } else if (skillType == 1) {
            i = 15;
        } else if (skillType == 2) {
            i = 20;
        } else if (skillType == 3) {
            i = 25;
        }
        return ((flags[252] - 1) * i + 20);
    }

    /**
     * If a minimum ever exceeds its maximum, the maximum wins because it is tested second.
     */
    void clampPlayer() {
        if (player.posX < minPosX) {
            player.posX = minPosX;
        }
        if (player.posX > maxPosX) {
            player.posX = maxPosX;
        }
        if (player.posY < minPosY) {
            player.posY = minPosY;
        }
        if (player.posY > maxPosY) {
            player.posY = maxPosY;
        }
    }

    /**
     * Order matters. The stage must be 1 and the base stats in place before resetPlayerState reads
     * them. saveProgress comes last so it stores the finished state.
     */
    void resetPlayer() {
        player.stage = 1;
        player.progress = 0;
        getBaseStat();
        player.baseAttack = GameItemData.weightTable[0];
        player.baseHp = GameItemData.weightTable[1];
        player.baseDefense = GameItemData.weightTable[2];
        player.baseMagic = GameItemData.weightTable[3];
        player.rangeY = 50;
        player.moneyCap = 500;
        player.speed = 10;
        resetPlayerState();
        saveProgress();
    }

    void resetPlayerState() {
        recalcStats();
        player.frameCount = player.frameStart;
        player.hitCombo = 0;
        // attackPower is indexed by stage, which advanceLevel lets reach 50, so the table needs at
        // least 51 entries.
        player.stepLength = getAttackPowerAt();
        player.stepProgress = 0;
    }

    /**
     * Example: baseAttack 40, attackBonus 5, equipAttack 10 and extraAttack 2 give 40 + 5 + 8 + 6
     * = 59. The table then holds 295, 118, 59, 29, 19 and 11. equipAttack is multiplied before
     * dividing, so 7 gives 5.
     */
    void computeInventoryValues() {
        player.damageTable[2] = player.baseAttack + attackBonus + equipAttack * 8 / 10 + extraAttack * 3;
        player.damageTable[0] = player.damageTable[2] * 5;
        player.damageTable[1] = player.damageTable[2] * 2;
        player.damageTable[3] = player.damageTable[2] / 2;
        player.damageTable[4] = player.damageTable[2] / 3;
        player.damageTable[5] = player.damageTable[2] / 5;
    }

    /**
     * Integer division truncates, so baseDefense 20 contributes 6.
     */
    int calcGuard() {
        return player.baseDefense / 3 + guardBonus;
    }

    /**
     * Example: baseHp 10, hpBonus 2, weightTable[4] 10, stage 3 and weightTable[6] 5 give 12 * 10
     * + 15 = 135.
     */
    int calcHpTotal() {
        return (player.baseHp + hpBonus) * GameItemData.weightTable[4] + player.stage * GameItemData.weightTable[6];
    }

    int calcMpTotal() {
        return (player.baseMagic + magicBonus) * GameItemData.weightTable[5] + player.stage * GameItemData.weightTable[7];
    }

    int getAttackPowerAt() {
        GameTables tables = this.tables;
        return tables.attackPower[player.stage];
    }

    /**
     * Returns one when a living enemy lies within 1 in X and up to rangeY ahead of the player in
     * the facing direction. The target's index is stored in catchIndex.
     */
    int findTargetEnemy() {
        int unusedCount = 0;
        // Stages 69 to 74 never yield a target.
        if (player.stageId >= 69 && player.stageId <= 74) {
            return zero;
        }
        if (player.facing == 0) {
            for (int index = 0; index < maxLevel; ++index) {
                // The first match in index order wins; enemies in states 11 and 13 cannot be
                // caught.
                if (monsters[index].hp > 0 && monsters[index].height != 11 && monsters[index].height != 13 && 
                        monsters[index].level >= player.posX - 1 && monsters[index].level <= player.posX + 1 && 
                        monsters[index].maxHp >= player.posY && monsters[index].maxHp <= player.posY + player.rangeY) {

                    catchIndex = index;
                    return one;
                }
            }
        } else {
            for (int index = 0; index < maxLevel; ++index) {
                if (monsters[index].hp > 0 && monsters[index].height != 11 && monsters[index].height != 13 && 
                        monsters[index].level >= player.posX - 1 && monsters[index].level <= player.posX + 1 && 
                        monsters[index].maxHp <= player.posY && monsters[index].maxHp >= player.posY - player.rangeY) {

                    catchIndex = index;
                return one;
                }
            }
        }
        return zero;
    }

    /**
     * Takes damageTable[slot] from the caught enemy, so slot must be 0 to 5.
     */
    void applyCatchDamage(int slot) {
        try {
            int base = 0;
            System.out.println(new StringBuffer().append("Enemy[iCatchIndex].iHp=").
                    append(monsters[catchIndex].hp).toString());
            monsters[catchIndex].hp -= player.damageTable[slot];
            // Combo gain is clamped to 1..10. Example: damage 260 and baseMagic 45 give 5 + 2 = 7.
            int hitPower = base + (player.damageTable[slot] / 50 + player.baseMagic / 20);
            if (hitPower == 0) {
                hitPower = 1;
            } else if (hitPower > 10) {
                hitPower = 10;
        }
            player.hitCombo += hitPower;
            if (player.hitCombo > player.hitMax) {
                player.hitCombo = player.hitMax;
            }
            lastHitEnemy = catchIndex;
            monsters[catchIndex].lastDamage = player.damageTable[slot];
            monsters[catchIndex].damageTimer = 3;
            if (monsters[catchIndex].hp <= 0) {
                monsters[catchIndex].hp = 0;
                setEnemyAnim(12, catchIndex);
                setEnemyMotion(5, catchIndex);
            }
            // This check runs after the kill branch, so it sees what setEnemyAnim(12) left.
            // stageId 73 uses animation 33 instead of 32.
            if (monsters[catchIndex].height != 12 && monsters[catchIndex].height != 13) {
                if (player.stageId == 73) {
                    setEnemyAnim(33, catchIndex);
                } else {
                    setEnemyAnim(32, catchIndex);
                }
            }
            // Once the target dies catchIndex is cleared, so findTargetEnemy must pick a new
            // target before the next catch call.
            if (monsters[catchIndex].hp <= 0) {
                catchIndex = -1;
            }
        } catch (Exception ex) {
            System.out.println("calCatchDamage error");
        }
    }

    /**
     * Pins the caught enemy's Y to offsetSpan plus its catchOffset ahead of the player. With
     * catchIndex -1 the lookup throws and only the message prints.
     */
    void placeCaughtEnemy() {
        try {
            if (player.facing == 0) {
                monsters[catchIndex].maxHp = player.posY + player.offsetSpan + monsters[catchIndex].catchOffset;
            } else {
                monsters[catchIndex].maxHp = player.posY - player.offsetSpan - monsters[catchIndex].catchOffset;
        }
        } catch (Exception ex) {
            System.out.println("setCatchEnemyPos error");
        }
    }

    /**
     * Loops so that one large experience gain can raise several stages at once.
     */
    void advanceLevel() {
        int unusedCount = 0;
        int repeat = this.one;
        while (repeat == this.one) {
            if (player.stepProgress >= player.stepLength) {
                // Stage caps at 50. Surplus experience is discarded and stepLength becomes 0,
                // which ends the loop.
                if (player.stage < 50) {
                    player.stepProgress -= player.stepLength;
                    ++player.stage;
                    recalcStats();
                    player.frameCount = player.frameStart;
                    player.hitCombo = player.hitMax;
                    if (gameOver) {
                        // gameOver, when set, halves the progress points granted per stage: 3
                        // instead of 6.
                        player.progress += 3;
                    } else {
                        player.progress += 6;
                    }
                    saveProgress();
                    // Refreshed after the stage increment, so the next pass compares against the
                    // new stage's requirement. Example: stepProgress 250 with requirements 100
                    // then 120 gives two stages and leaves 30.
                    player.stepLength = getAttackPowerAt();
                    levelUpFlag = this.one;
                    loadImages(dialogImages2, 3, "txt", 3, 3);
                    selectedSlot = -1;
                    for (int index = 0; index < this.maxLevel; ++index) {
                        if (monsters[index].hp > 0) {
                            setEnemyAnim(10, index);
                            setEnemyMotion(9, index);
                        }
                    }
                    continue;
                }
                player.stepProgress = 0;
                player.stepLength = 0;
                repeat = zero;
                continue;
            }
            repeat = zero;
        }
    }

    void hitAllEnemies() {
        int unusedCount = 0;
        // Base damage comes from battleLog by skillType and the level in flags[252], then a stat
        // term per type is added.
        int damage = battleLog[skillType][flags[252]];
        if (skillType == 0) {
            damage += player.baseAttack + attackBonus;
        } else if (skillType == 1) {
            damage += (player.baseDefense + defenseBonus) * 3;
        } else if (skillType == 2) {
            damage += (player.baseDefense + defenseBonus + player.baseMagic + magicBonus) * 3 / 2;
        } else if (skillType == 3) {
            damage += (player.baseMagic + magicBonus) * 4;
        }
        // rangeLimits is a percentage, so damage 105 at a rate of 80 gives 84.
        int scaledDamage = damage * GameItemData.rangeLimits[damageRateIndex] / 100;
        for (int index = 0; index < maxLevel; ++index) {
            // Enemies already at zero or below are skipped, so one cast never hits a corpse twice.
            if (monsters[index].hp <= 0) continue;
            System.out.println(new StringBuffer().append("Enemy[iSc].iHp=").append(monsters[index].hp).toString());
            monsters[index].hp -= scaledDamage;
            lastHitEnemy = index;
            if (monsters[index].hp <= 0 && monsters[index].height != 12 && monsters[index].
                    height != 13 && monsters[index].height != 14) {
                monsters[index].hp = 0;
                setEnemyAnim(12, index);
                continue;
            }
            setEnemyAnim(10, index);
            setEnemyMotion(9, index);
        }
    }

    void toggleEnemyFacing(int index) {
        if (monsters[index].facing == 0) {
            monsters[index].facing = 1;
        } else {
            monsters[index].facing = 0;
        }
    }

    /**
     * Opposite of movePlayer: steps against the facing direction and leaves prevPosY untouched.
     */
    void shiftPosition(int steps) {
        if (player.facing == 0) {
            player.posY -= steps;
        } else {
            player.posY += steps;
        }
    }

    void updateEnemies() {
        try {
            currentEnemy = 0;

            // The bound is the literal 5, not maxLevel. One exception anywhere ends the whole
            // pass, so every enemy after the failing one skips this tick.
            while (currentEnemy < 5) {
                switch (monsters[currentEnemy].height) {
                    case 0:
                        if (player.posY > monsters[currentEnemy].maxHp) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (monsters[currentEnemy].motionFrame == 2) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }

                        // attackPower acts as an idle countdown here. Once it drops below zero the
                        // enemy picks a fresh destination in the field.
                        --monsters[currentEnemy].attackPower;
                        if (monsters[currentEnemy].attackPower < 0) {
                            // Adding 1 makes the far edge reachable, so the pick lies from the
                            // minimum to the maximum inclusive.
                            monsters[currentEnemy].cost = randomRange(minPosY, maxPosY + 1);
                            monsters[currentEnemy].targetX = randomRange(minPosX, maxPosX + 1);
                            setEnemyAnim(1, currentEnemy);
                            if ((monsters[currentEnemy].enemyType == 15 || monsters[currentEnemy].enemyType == 16 || 
                                    monsters[currentEnemy].enemyType == 17 || monsters[currentEnemy].
                                    enemyType == 19) && rollChance(5) == one) {
                                setEnemyAnim(34, currentEnemy);
                                monsters[currentEnemy].waitTimer = 10;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        int yCost;
                        if (player.posY > monsters[currentEnemy].maxHp) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        // The attack test is a square of half-width gold around the enemy.
                        if (player.posX >= monsters[currentEnemy].level - monsters[currentEnemy].gold && player.posX <= monsters[currentEnemy].level + monsters[currentEnemy].gold && 
                                player.posY >= monsters[currentEnemy].maxHp - monsters[currentEnemy].gold && player.posY <= monsters[currentEnemy].maxHp + monsters[currentEnemy].gold) {

                            if (monsters[currentEnemy].specialAttack == one) {
                                setEnemyAnim(7, currentEnemy);
                            } else {
                                yCost = monsters[currentEnemy].enemyType;
                                if (yCost == 2 || yCost == 5 || yCost == 13) {
                                    setEnemyAnim(5, currentEnemy);
                                } else {
                                    setEnemyAnim(3, currentEnemy);
                                }
                                
                            }
                        } else if (Math.abs(monsters[currentEnemy].cost - monsters[currentEnemy].maxHp) + 
                                Math.abs(monsters[currentEnemy].targetX - monsters[currentEnemy].level) < 10) {
                            // Reached when the destination is under 10 away in Manhattan distance.
                            // Example: destination Y 100, X 3 and enemy at Y 94, X 1 give 6 + 2 =
                            // 8. The enemy then idles for 5 to 9 ticks.
                            setEnemyAnim(0, currentEnemy);
                            monsters[currentEnemy].attackPower = randomRange(5, 10);
                        }

                        // Both coordinates go into nextY and nextX before either is written back,
                        // so the X step still uses the old Y.
                        nextY = monsters[currentEnemy].maxHp + handleSaveKeys(monsters[currentEnemy].
                                cost - monsters[currentEnemy].maxHp) * monsters[currentEnemy].speed;
                        nextX = monsters[currentEnemy].level + handleSaveKeys(monsters[currentEnemy]
                                .targetX - monsters[currentEnemy].level) * 1;
                        monsters[currentEnemy].maxHp = nextY;
                        monsters[currentEnemy].level = nextX;
                        // Only X is clamped; Y can leave the minPosY to maxPosY range.
                        clampEnemy(currentEnemy);
                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        break;
                    case 3:
                    case 4:
                        if (player.posY > monsters[currentEnemy].maxHp) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (player.posX < monsters[currentEnemy].level - monsters[currentEnemy].gold || 
                                player.posX > monsters[currentEnemy].level + monsters[currentEnemy].gold || 
                                player.posY < monsters[currentEnemy].maxHp - monsters[currentEnemy].gold || 
                                player.posY > monsters[currentEnemy].maxHp + monsters[currentEnemy].gold) {
                            monsters[currentEnemy].cost = randomRange(minPosY, maxPosY + 1);
                            monsters[currentEnemy].targetX = randomRange(minPosX, maxPosX + 1);
                            setEnemyAnim(1, currentEnemy);
                        }

                        if (player.attackMode != 9 && player.attackMode != 10) {
                            // Target Y is offsetSpan plus catchOffset short of the player, on the
                            // enemy's own side. Example: player at 100, span 20, offset 10, enemy
                            // at 50 facing 0 gives a target of 70, so yCost is 20.
                            yCost = player.posY + (monsters[currentEnemy].facing == 0 ? 
                                    -1 : 1) * (player.
                                    offsetSpan + monsters[currentEnemy].catchOffset) - monsters[currentEnemy].maxHp;
                            nextY = monsters[currentEnemy].maxHp + handleSaveKeys(yCost) * monsters[currentEnemy].speed;
                            nextX = monsters[currentEnemy].level + handleSaveKeys(player.
                                    posX - monsters[currentEnemy].level) * 2;
                        } else {
                            // attackMode 9 or 10 makes the enemy back away from the player
                            // instead, with a Y factor of 3.
                            nextY = monsters[currentEnemy].maxHp - handleSaveKeys(player.posY - monsters[currentEnemy].maxHp) * 3;
                            nextX = monsters[currentEnemy].level - handleSaveKeys(player.
                                    posX - monsters[currentEnemy].level) * 2;
                        }

                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        // applyEnemyMove runs while maxHp and level still hold the old position
                        // and nextY/nextX hold the new one. Writing the new values back first
                        // would hand it equal pairs.
                        applyEnemyMove();
                        monsters[currentEnemy].maxHp = nextY;
                        monsters[currentEnemy].level = nextX;
                        clampEnemy(currentEnemy);
                        break;
                    case 5:
                    case 6:
                        if (player.posY > monsters[currentEnemy].maxHp) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (player.posX < monsters[currentEnemy].level - monsters[currentEnemy].gold || 
                                player.posX > monsters[currentEnemy].level + monsters[currentEnemy].gold || 
                                player.posY < monsters[currentEnemy].maxHp - monsters[currentEnemy].gold || 
                                player.posY > monsters[currentEnemy].maxHp + monsters[currentEnemy].gold) {
                            monsters[currentEnemy].cost = randomRange(minPosY, maxPosY + 1);
                            monsters[currentEnemy].targetX = randomRange(minPosX, maxPosX + 1);
                            setEnemyAnim(1, currentEnemy);
                        }

                        if (player.attackMode != 9 && player.attackMode != 10) {
                            // This group keeps its Y and follows the player only in X, unless
                            // attackMode is 9 or 10.
                            nextY = monsters[currentEnemy].maxHp;
                            nextX = monsters[currentEnemy].level + handleSaveKeys(player.
                                    posX - monsters[currentEnemy].level) * 2;
                        } else {
                            nextY = monsters[currentEnemy].maxHp - handleSaveKeys(player.posY - monsters[currentEnemy].maxHp) * 3;
                            nextX = monsters[currentEnemy].level - handleSaveKeys(player.
                                    posX - monsters[currentEnemy].level) * 2;
                        }

                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        applyEnemyMove();
                        monsters[currentEnemy].maxHp = nextY;
                        monsters[currentEnemy].level = nextX;
                        clampEnemy(currentEnemy);
                        break;
                    case 7:
                    case 8:
                        if (player.posY > monsters[currentEnemy].maxHp) {
                            monsters[currentEnemy].facing = 0;
                        } else {
                            monsters[currentEnemy].facing = 1;
                        }

                        if (player.posX < monsters[currentEnemy].level - monsters[currentEnemy].gold || 
                                player.posX > monsters[currentEnemy].level + monsters[currentEnemy].gold || 
                                player.posY < monsters[currentEnemy].maxHp - monsters[currentEnemy].gold || 
                                player.posY > monsters[currentEnemy].maxHp + monsters[currentEnemy].gold) {
                            monsters[currentEnemy].cost = randomRange(minPosY, maxPosY + 1);
                            monsters[currentEnemy].targetX = randomRange(minPosX, maxPosX + 1);
                            setEnemyAnim(1, currentEnemy);
                        }

                        if (player.attackMode != 9 && player.attackMode != 10) {
                            yCost = player.posY + (monsters[currentEnemy].facing == 0 ? 
                                    -1 : 1) * (player.
                                    offsetSpan + monsters[currentEnemy].catchOffset) - monsters[currentEnemy].maxHp;
                            // Same hold point as states 3 and 4, but stepped with fastSpeed and
                            // drawn with motions 2 and 3.
                            nextY = monsters[currentEnemy].maxHp + handleSaveKeys(yCost) * monsters[currentEnemy].fastSpeed;
                            nextX = monsters[currentEnemy].level + handleSaveKeys(player.
                                    posX - monsters[currentEnemy].level) * 2;
                        } else {
                            nextY = monsters[currentEnemy].maxHp - handleSaveKeys(player.posY - monsters[currentEnemy].maxHp) * 3;
                            nextX = monsters[currentEnemy].level - handleSaveKeys(player.
                                    posX - monsters[currentEnemy].level) * 2;
                        }

                        if (monsters[currentEnemy].motionFrame == 2) {
                            setEnemyMotion(3, currentEnemy);
                        } else {
                            setEnemyMotion(2, currentEnemy);
                        }
                        applyEnemyMove();
                        monsters[currentEnemy].maxHp = nextY;
                        monsters[currentEnemy].level = nextX;
                        clampEnemy(currentEnemy);
                        break;
                    case 9:
                        setEnemyAnim(0, currentEnemy);
                        setEnemyMotion(4, currentEnemy);
                        break;
                    case 10:
                        setEnemyAnim(11, currentEnemy);
                        setEnemyMotion(5, currentEnemy);
                        if (monsters[currentEnemy].facing == 0) {
                            // Knockback of 10 away from the player. Facing 0 was set when the
                            // player had the higher Y, so the enemy is pushed to lower Y.
                            monsters[currentEnemy].maxHp -= 10;
                        } else {
                            monsters[currentEnemy].maxHp += 10;
                        }
                        // State 11 decrements before testing, so 5 keeps the enemy stunned for six
                        // ticks.
                        monsters[currentEnemy].hurtTimer = 5;
                        break;
                    case 11:
                        setEnemyMotion(6, currentEnemy);
                        --monsters[currentEnemy].hurtTimer;
                        if (monsters[currentEnemy].hurtTimer < 0) {
                            setEnemyAnim(1, currentEnemy);
                        }
                        break;
                    case 12:
                        setEnemyAnim(13, currentEnemy);
                        setEnemyMotion(5, currentEnemy);
                        if (monsters[currentEnemy].facing == 0) {
                            monsters[currentEnemy].maxHp -= 10;
                        } else {
                            monsters[currentEnemy].maxHp += 10;
                        }
                        // kind is reused as the death countdown for state 13. Starting from 7, it
                        // runs out on the eighth tick.
                        monsters[currentEnemy].kind = 7;
                        if (rollChance(50) == one) {
                        }
                        break;
                    case 13:
                        setEnemyMotion(6, currentEnemy);
                        --monsters[currentEnemy].kind;
                        if (monsters[currentEnemy].kind < 0) {
                            // Kill bookkeeping runs once, on the tick the countdown passes zero.
                            ++killCount;
                            --eventFlag;
                            ++totalKills;
                            decideBattleType();
                            // battleType 0 grants full experience and may raise several stages.
                            // battleType 1 converts 30 percent to rewardPoints, so 55 experience
                            // gives 16.
                            if (battleType == 0) {
                                addKillReward();
                                player.stepProgress += monsters[currentEnemy].expReward;
                                totalExp += monsters[currentEnemy].expReward;
                                advanceLevel();
                            } else if (battleType == 1) {
                                rewardPoints += monsters[currentEnemy].expReward * 3 / 10;
                            }
                            setEnemyAnim(14, currentEnemy);
                            // killCount includes the starting enemies, so the wave ends after
                            // waveSize kills in total.
                            if (killCount >= waveSize) {
                                startPhase(14);
                            }
                        }
                        break;
                    case 14:
                        // Spawning stops once waveSize enemies have been created, counting those
                        // placed by initEnemies. A slot left here afterwards does nothing more.
                        if (spawnedCount < waveSize) {
                            resetEnemy(currentEnemy);
                            ++spawnedCount;
                        }
                        break;
                    case 15:
                        setEnemyAnim(2, currentEnemy);
                        break;
                    case 16:
                        prepareSpawn();
                        setEnemyAnim(17, currentEnemy);
                        setEnemyMotion(12, currentEnemy);
                        break;
                    case 17:
                        setEnemyAnim(1, currentEnemy);
                        break;
                    case 18:
                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            setEnemyAnim(19, currentEnemy);
                            setEnemyMotion(12, currentEnemy);
                        }
                        break;
                    case 19:
                        setEnemyAnim(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (checkPlayerHit() == one && player.posX >= monsters[currentEnemy].level - 2 && 
                                player.posX <= monsters[currentEnemy].level + 2) {
                            setState(9);
                            pushState(4);
                            applyAction(0, zero);
                        }
                        break;
                    case 20:
                        if (monsters[currentEnemy].motionFrame == 0) {
                            setEnemyMotion(1, currentEnemy);
                        } else {
                            setEnemyMotion(0, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            setEnemyAnim(21, currentEnemy);
                            setEnemyMotion(12, currentEnemy);
                        }
                        break;
                    case 21:
                        setEnemyAnim(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (checkPlayerHit() == one && player.posX >= monsters[currentEnemy].level - 2 && 
                                player.posX <= monsters[currentEnemy].level + 2) {
                            setState(9);
                            pushState(4);
                            applyAction(0, zero);
                            setEnemyAnim(18, currentEnemy);
                            setEnemyMotion(0, currentEnemy);
                            monsters[currentEnemy].waitTimer = 0;
                        }
                        break;
                    case 22:
                        prepareRetreat();
                        setEnemyAnim(23, currentEnemy);
                        setEnemyMotion(12, currentEnemy);
                        break;
                    case 23:
                        setEnemyAnim(0, currentEnemy);
                        break;
                    case 24:
                        if (monsters[currentEnemy].motionFrame == 14) {
                            setEnemyMotion(13, currentEnemy);
                        } else {
                            setEnemyMotion(14, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            // pendingAction -1 marks the player as free. The seize is tried only
                            // then, within equipment[1] in Y, with jumpTable[1] passed to
                            // rollChance.
                            if (player.pendingAction == -1 && Math.abs(player.posY - monsters[currentEnemy].maxHp) < 
                                    monsters[currentEnemy].equipment[1] && rollChance(monsters[
                                    currentEnemy].jumpTable[1]) == one) {
                                setEnemyAnim(26, currentEnemy);
                                setEnemyMotion(12, currentEnemy);
                            } else {
                                setEnemyAnim(25, currentEnemy);
                                setEnemyMotion(12, currentEnemy);
                            }
                        }
                        break;
                    case 25:
                        setEnemyAnim(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (checkPlayerHit() == one && player.posX >= monsters[currentEnemy].level - 2 && 
                                player.posX <= monsters[currentEnemy].level + 2 && Math.abs(player.
                                posY - monsters[currentEnemy].maxHp) < monsters[currentEnemy].equipment[0]) {
                            // Reached only within 2 in X and under equipment[0] in Y.
                            setState(9);
                            pushState(8);
                            applyAction(0, zero);
                        }
                        break;
                    case 26:
                        setEnemyAnim(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        if (checkPlayerHit() == one && player.posX >= monsters[currentEnemy].level - 2 && 
                                player.posX <= monsters[currentEnemy].level + 2 && Math.abs(player.
                                posY - monsters[currentEnemy].maxHp) < monsters[currentEnemy].equipment[1]) {
                            // Seizing a free player sets pendingAction to 20. While it is set,
                            // other enemies in state 24 take the plain attack.
                            if (player.pendingAction == -1) {
                                setState(16);
                                pushState(14);
                                player.pendingAction = 20;
                            } else {
                                setState(9);
                                pushState(8);
                            }
                            applyAction(1, zero);
                            setEnemyAnim(24, currentEnemy);
                            monsters[currentEnemy].waitTimer = 2;
                        }
                        break;
                    case 28:
                        setEnemyAnim(29, currentEnemy);
                        setEnemyMotion(8, currentEnemy);
                        break;
                    case 29:
                        setEnemyAnim(30, currentEnemy);
                        setEnemyMotion(9, currentEnemy);
                        if (monsters[currentEnemy].facing == 0) {
                            monsters[currentEnemy].maxHp -= 10;
                        } else {
                            monsters[currentEnemy].maxHp += 10;
                        }
                        monsters[currentEnemy].hurtTimer = 5;
                        break;
                    case 30:
                        setEnemyMotion(6, currentEnemy);
                        --monsters[currentEnemy].hurtTimer;
                        if (monsters[currentEnemy].hurtTimer < 0) {
                            setEnemyAnim(1, currentEnemy);
                        }
                        break;
                    case 32:
                        // On stageId 69 to 78 the enemy remains in this state. findTargetEnemy
                        // excludes only 69 to 74.
                        if (player.stageId >= 69 && player.stageId <= 78) {
                            break;
                        }
                        setEnemyAnim(0, currentEnemy);
                        setEnemyMotion(0, currentEnemy);
                        break;
                    case 33:
                        if (monsters[catchIndex].hp <= 0) {
                            monsters[catchIndex].hp = 0;
                            setEnemyAnim(13, currentEnemy);
                            setEnemyMotion(5, currentEnemy);
                            monsters[catchIndex].kind = 7;
                        } else {
                            setEnemyAnim(11, currentEnemy);
                            setEnemyMotion(5, currentEnemy);
                            monsters[currentEnemy].hurtTimer = 5;
                        }
                        break;
                    case 34:
                        if (monsters[currentEnemy].motionFrame == 15) {
                            setEnemyMotion(16, currentEnemy);
                        } else {
                            setEnemyMotion(15, currentEnemy);
                        }
                        --monsters[currentEnemy].waitTimer;
                        if (monsters[currentEnemy].waitTimer < 0) {
                            // battleResult keeps the index of the enemy that triggered phase 23.
                            battleResult = currentEnemy;
                            startPhase(23);
                            // cursorIndex is set only for enemyType 15, 16, 17 and 19, the types
                            // state 0 sends here. Any other type keeps the previous value.
                            if (monsters[battleResult].enemyType == 16) {
                                cursorIndex = 6;
                            } else if (monsters[battleResult].enemyType == 15) {
                                cursorIndex = 4;
                            } else if (monsters[battleResult].enemyType == 17) {
                                cursorIndex = 5;
                            } else if (monsters[battleResult].enemyType == 19) {
                                cursorIndex = 2;
                            }
                            // Pictures are reloaded only when the first slot for this character is
                            // empty. The whole array is dropped and reallocated before loading, so
                            // pictures of the previous character are released first. Slots from
                            // pictureStart to pictureStart + pictureCount - 1 are then filled and
                            // must fit in 19.
                            if (charPictures[tables.pictureStart[cursorIndex]] == null) {
                                charPictures = null;
                                charPictures = new Image[19];
                                System.gc();
                                loadImages(charPictures, tables.pictureStart[cursorIndex], "charpicture", 
                                        tables.pictureStart[cursorIndex], tables.pictureCount[
                                    cursorIndex] + tables.pictureStart[cursorIndex] - 1);

                            }
                            battlePlayerIndex = 9;
                            battleMonsterIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                ++currentEnemy;
            }
        } catch (Exception ex) {
            System.out.println("autoEnemyProc Error");
        }
    }

    void clampEnemy(int index) {
        try {
            if (monsters[index].level < minPosX) {
                monsters[index].level = minPosX;
            }
            if (monsters[index].level > maxPosX) {
                monsters[index].level = maxPosX;
            }
        } catch (Exception ex) {
            System.out.println("checkFeilEnemy error");
        }
    }

    /**
     * spawnedCount ends at maxLevel here, so the starting enemies count toward waveSize. The field
     * loopIndex is left at maxLevel afterwards.
     */
    void initEnemies() {
        killCount = 0;
        resetBattleCounters();
        spawnedCount = 0;
        for (loopIndex = 0; loopIndex < maxLevel; ++loopIndex) {
            resetEnemy(loopIndex);
            ++spawnedCount;
        }
        finishBattleSetup();
    }
}
