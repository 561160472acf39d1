/**
 * The numeric game tables (called GameTables, DialogData and GameData in the pieces). GameText
 * holds the strings; every table here is read by GameCanvas with the shape its callers use.
 */
public class GameTables {

    /**
     * Per character (the speaker column of GameText.eventRules, the order of characterNameList):
     * the first charPictures slot and the number of "charpicture" images from there. Each speaker
     * has one picture in the slot of its own number, so start + count - 1 stays within the 19
     * slots.
     */
    int[] gotoTarget = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    int[] elseCount = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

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

    public GameTables() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                cellLimits[i][j] = 5;
            }
        }
    }
}
