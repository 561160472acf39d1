/**
 * The numeric game tables. GameText holds the strings; every table here is read by GameCanvas
 * with the shape its callers use.
 */
public class GameTables {

    /**
     * Per character (the speaker column of GameText.eventRules, the order of characterNameList):
     * the first charPictures slot and the number of "charpicture" images from there. Each speaker
     * has one picture in the slot of its own number, so start + count - 1 stays within the 19
     * slots.
     */
    int[] pictureStart = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    int[] pictureCount = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * The message of each help page (GameCanvas.helpTitles). The texts hold none for pages 3
     * (必杀技) and 4 (力气恢复), which show the empty message 410; page 20 asks to read again.
     */
    int[] helpTexts = {391, 392, 393, 410, 410, 394, 395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405, 406,
            407, 408, 409};

    /**
     * The occupation each map cell needs to be taken, [row][column] over the 10x15 map. The start
     * cell (row 2, column 4) is copied into the board, so the game starts with it taken.
     */
    int[][] cellLimits = new int[10][15];

    /**
     * The code of every map cell, [row][column], read digit by digit (GameCanvas.decodeMapCell):
     * ten-thousands and thousands 1 on a city; hundreds the city size (0 a region, 1 small, 2
     * medium, 3 large: the tax it pays and the places inside); tens the kind of battle (0 the
     * usual one); units a region's enemy level 1 to 7. A code of 100 or more is a city. Instance
     * data: the story rewrites 洛阳's code.
     */
    int[][] cellCode = new int[10][15];

    /** The battle background (0 to 3) of every map cell, [row][column]. */
    static int[][] eventMap = new int[10][15];

    /**
     * 本地搜索: a roll of 0 to 999 falls between two neighbours; the lower one's index i picks what
     * is found: 0 nothing, 1 to 19 a material (item 46 + i), 20 200 gold, 21 to 24 a book, 25 an
     * enemy.
     */
    int[] searchRolls = {0, 300, 320, 340, 360, 380, 400, 420, 440, 460, 480, 500, 520, 540, 560, 580, 600, 620, 640,
            660, 680, 760, 770, 780, 790, 800, 1000};

    /**
     * The enemies of every battle stage (the stage index is GameCanvas.gold, 0 to 72: 0 to 34 by
     * area level, 35 to 37 ambushes, 38 to 49 cities, 50 to 72 the map's special cells). A row
     * is its wave count, then 8 ints per wave: enemy count, group count, and up to three (enemy
     * id, repeat) pairs whose repeats add up to the enemy count. A wave needs at least 5 enemies,
     * the 5 slots filled when it starts. Stage 0 is the opening battle after the prologue, with
     * bandits of kind 3, one its scene preloads. Enemy kind = id / 3; kinds 15 to 19 are the
     * generals, one of whom closes each special stage.
     */
    static int[][] stageWaves = new int[73][];

    /**
     * Per enemy id (0 to 59): [0] and [1] the hit point range, read from the row of the enemy's
     * kind (row id / 3) and filled here for kind = row; [2] half-width of the box in which it
     * notices the hero; [3] step along x; [4] fast step (non-zero gives the fast approach); [5]
     * damage of its near attack (the far one does 2.5 times); [6] to [8] percent chances of the
     * near attack, the far attack or seize, and the stun that may follow; [9] and [10] reach of
     * the near and far attack along x; [11] and [12] how far each pushes the hero; [13] the
     * distance it keeps from the hero.
     */
    int[][] monsterStats = new int[60][14];

    /** Per arena round: the enemy count (before the agility bonus), the enemy id and the purse. */
    static int[][] challengeWaves = new int[15][3];

    /** Gold of a gold drop by area level: min and max at [level * 2] and [level * 2 + 1]. */
    static int[] goldDropRange = new int[20];

    /**
     * Item drops by area level: the first of the 7 item tiers whose rate is at least the roll
     * (0 to 100000000) is given, so each row rises.
     */
    static int[][] itemDropRates = new int[10][7];

    /**
     * Drops of a wave by area level: 8 ints per level, a min and max (max not included) count for
     * each drop type: 0 gold, 1 recovery, 2 bonus, 3 item. They are spread over two rows of
     * columns below the wave's enemy count, so all four counts together stay within two per enemy.
     */
    int[] dropRanges = new int[80];

    /** Percent of the special skill's damage that lands (GameCanvas.damageRateIndex, 0). */
    static int[] rangeLimits = {100};

    /** Per hero state id: a cost recorded when the hero steps (player.currentCost, never read). */
    int[] cost = new int[82];

    /**
     * Materials found on a kill, per map level (row level - 1): a roll of 0 to 999 under
     * threshold i gives item 49 + i; 17 rising thresholds, so about a third of kills give one.
     */
    int[][] materialDrops = new int[9][17];

    /** Experience needed for the next level, by level 1 to 50 (0 unused). */
    int[] expTable = new int[51];

    /**
     * The blacksmith's stock: per item id 0 to 41 (shop level k sells ids (k - 1) * 6 to
     * (k - 1) * 6 + 5), the record fields 2 to 5 a bought item gets: the level it needs, its group
     * (0 adds to defence, 1 to attack; GameCanvas.recalcStats), its equipment slot and its power.
     */
    int[][] shopItems = new int[42][4];

    /**
     * Per item id 0 to 45, for the merchant's stock and items found (GameCanvas.createItem): the
     * record's group [0] and equipment slot [1], the range of its power [2] to [3], the percent
     * chance of a bonus [4], and the level it needs [5].
     */
    static int[][] itemStats = new int[46][6];

    /** Per item id 0 to 65: the price to buy it [0] and what it sells for [1]. */
    static int[][] costTable = new int[66][2];

    /** The price of a refine by the item's refine level (0 to 10) and its tier (item id / 6). */
    static int[][] refineCosts = new int[11][8];

    /** Percent chance that a refine succeeds by refine level: row 1 for the books, row 0 else. */
    int[][] successRates = {{100, 90, 80, 70, 60, 50, 40, 30, 20, 15, 10}, {100, 80, 60, 40, 30, 20, 10, 5, 5, 5, 5}};

    /**
     * Percent chance that each orb works in a refine: 赤珠 +1 power, 青珠 a new bonus kind, 金珠
     * (added to the success chance), 玄珠 a new bonus.
     */
    int[] bonusChances = {60, 50, 20, 40};

    /** Per tier (item id / 6): the range [t * 2, t * 2 + 1) of itemIds a new bonus is drawn from. */
    int[] rangeTable = new int[16];
    int[] itemIds = {1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 20};

    /** Per item id: [3] is one above the power 赤珠 can raise the item's power to. */
    static int[][] powerCaps = new int[66][4];

    /**
     * What follows a battle's fade-in, by its fade key (GameCanvas.fadeSceneIndex, set on the way
     * in): the event row of the dialogue told then and the battle screen that tells it, or -1 and
     * screen 1 for none (straight to the fight). 15 is the opening battle after the prologue
     * (rows 0 and 1); 2 to 5 and 12 are the generals' battles of chapters 8 to 15 (典韦, 赵云,
     * 周瑜, 赵云 again, 董卓); 14 is the fade after text 103 in 董卓's last scene, which goes on
     * at row 104.
     */
    static int[][] fadeScenes = {{-1, 1}, {-1, 1}, {64, 20}, {72, 20}, {87, 20}, {79, 20}, {-1, 1}, {-1, 1},
            {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {97, 20}, {-1, 1}, {104, 21}, {0, 20}};

    static {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                eventMap[i][j] = i < 3 ? 0 : j < 5 ? 1 : i > 6 ? 2 : 3;
            }
        }
        for (int s = 0; s < 73; s++) {
            int tier = s < 35 ? s / 5 : s < 38 ? 2 : s < 50 ? 2 + (s - 38) / 3 : 1 + (s - 50) / 4;
            int waves = 2 + tier / 3;
            stageWaves[s] = new int[1 + waves * 8];
            stageWaves[s][0] = waves;
            for (int w = 0; w < waves; w++) {
                int[] kinds = s == 0 ? new int[]{3, 3, 3} : new int[]{tier * 2 % 15, (tier * 2 + 1) % 15, (tier * 2 + 2) % 15};
                int count = 5 + tier;
                int o = 1 + w * 8;
                stageWaves[s][o] = count;
                stageWaves[s][o + 1] = 3;
                stageWaves[s][o + 2] = kinds[0] * 3 + w % 3;
                stageWaves[s][o + 3] = count - 2;
                stageWaves[s][o + 4] = kinds[1] * 3;
                stageWaves[s][o + 5] = 1;
                stageWaves[s][o + 6] = kinds[2] * 3;
                stageWaves[s][o + 7] = 1;
                if (s >= 50 && w == waves - 1) {
                    stageWaves[s][o + 6] = (15 + s % 5) * 3;
                }
            }
        }
        int[] slots = {0, 1, 2, 3, 5, 7};
        int[] basePrices = {120, 150, 200, 300, 250, 150};
        int[] basePowers = {2, 3, 2, 6, 5, 2};
        for (int id = 0; id < 66; id++) {
            int tier = id / 6;
            if (id < 36) {
                costTable[id][0] = basePrices[id % 6] * (tier + 1) * (tier + 1);
            } else if (id < 42) {
                costTable[id][0] = 15000 + 3000 * (id - 36);
            } else if (id < 46) {
                costTable[id][0] = 5000;
            } else if (id < 50) {
                costTable[id][0] = new int[]{20, 60, 150, 40}[id - 46];
            } else if (id < 62) {
                costTable[id][0] = 100 + 20 * (id - 50);
            } else {
                costTable[id][0] = 500;
            }
            costTable[id][1] = costTable[id][0] / 2;
            powerCaps[id][3] = id < 42 ? 2 * (id < 36 ? basePowers[id % 6] * (tier + 1) : 45 + 5 * (id - 36)) + 1 : 1;
        }
        for (int level = 0; level < 11; level++) {
            for (int tier = 0; tier < 8; tier++) {
                refineCosts[level][tier] = 100 * (level + 1) * (tier + 1);
            }
        }
        for (int level = 0; level < 10; level++) {
            goldDropRange[level * 2] = 10 * (level + 1);
            goldDropRange[level * 2 + 1] = 30 * (level + 1);
            for (int tier = 0; tier < 7; tier++) {
                itemDropRates[level][tier] = tier < level + 1 ? 100000000 * (tier + 1) / (level + 2) : 100000000;
            }
        }
    }

    public GameTables() {
        for (int id = 0; id < 60; id++) {
            int kind = id / 3;
            int strength = (kind < 15 ? kind / 2 : 8) + id % 3;
            int rowKind = id < 20 ? id : kind;
            int hp = 6 + 6 * ((rowKind < 15 ? rowKind / 2 : 8) + (rowKind >= 15 ? 2 : 0));
            monsterStats[id] = new int[]{hp, hp + 10, 50, 2 + id % 3, kind % 4 == 3 ? 6 : 0, 2 + strength / 2,
                    1 + strength / 2, 4, 10, 30, 70, 6, 20, 24};
        }
        for (int round = 0; round < 15; round++) {
            challengeWaves[round][0] = 5 + round / 2;
            challengeWaves[round][1] = Math.min(44, 6 + round * 3);
            challengeWaves[round][2] = 200 * (round + 1);
        }
        for (int level = 0; level < 10; level++) {
            int[] counts = {1, 3, 0, 2, 0, 2, 0, 2};
            System.arraycopy(counts, 0, dropRanges, level * 8, 8);
        }
        for (int level = 0; level < 9; level++) {
            for (int i = 0; i < 17; i++) {
                materialDrops[level][i] = 20 * (i + 1);
            }
        }
        for (int level = 1; level <= 50; level++) {
            expTable[level] = 10 * level;
        }
        for (int id = 0; id < 42; id++) {
            // 护手 (id % 6 == 0), 戒指 (2) and the weapons add to attack, as the gift records have it.
            boolean attack = id >= 36 || id % 6 == 0 || id % 6 == 2 || id % 6 == 3;
            shopItems[id] = new int[]{id / 6 + 1, attack ? 1 : 0, id >= 36 ? 3 : new int[]{0, 1, 2, 3, 5, 7}[id % 6],
                    id >= 36 ? 45 + 5 * (id - 36) : new int[]{2, 3, 2, 6, 5, 2}[id % 6] * (id / 6 + 1)};
        }
        for (int id = 0; id < 46; id++) {
            int power = shopItems[Math.min(id, 41)][3];
            itemStats[id] = id < 42 ? new int[]{shopItems[id][1], shopItems[id][2], power, power + power / 2 + 1, 20, shopItems[id][0]}
                    : new int[]{2, 8, 0, 1, 100, id - 41};
        }
        for (int tier = 0; tier < 8; tier++) {
            rangeTable[tier * 2] = tier;
            rangeTable[tier * 2 + 1] = tier + 4;
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                cellLimits[i][j] = 5;
                cellCode[i][j] = Math.min(7, 1 + (Math.abs(i - 2) + Math.abs(j - 4)) / 3);
            }
        }
        // The 33 cities (GameCanvas.mapData order, GameText.cityNameList): their sizes.
        int[] sizes = {1, 2, 1, 2, 2, 2, 2, 2, 3, 2, 3, 2, 1, 2, 3, 2, 2, 2, 2, 3, 1, 2, 3, 2, 1, 3, 1, 1, 2, 1, 1, 2, 1};
        int[][] cities = {{0, 0}, {7, 0}, {11, 0}, {14, 0}, {1, 1}, {13, 1}, {2, 2}, {4, 2}, {9, 2}, {11, 2}, {6, 3},
                {14, 3}, {3, 4}, {5, 4}, {7, 4}, {9, 4}, {0, 5}, {11, 5}, {13, 5}, {3, 6}, {5, 6}, {9, 6}, {0, 7},
                {7, 7}, {11, 7}, {14, 7}, {2, 8}, {4, 8}, {9, 8}, {0, 9}, {6, 9}, {12, 9}, {14, 9}};
        for (int c = 0; c < 33; c++) {
            cellCode[cities[c][1]][cities[c][0]] = 11000 + sizes[c] * 100;
        }
        // 长安 is a special city (tens digit 1): a battle won there, the opening one too, goes on
        // in the city, where the first win starts main quest 1.
        cellCode[2][4] += 10;
    }
}
