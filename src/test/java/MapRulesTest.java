/*
 * Checks three map rules by direct calls on the shared canvas: getMoveRange after updateMapSpeed
 * for each boots value, advanceAreaProgress filling a cell, paying fame and clearing its raid
 * mark, and advanceClock paying the year's tax only on the turn after month 12.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules under the map: reach by the boots worn, occupation by battles won, the year's tax. */
public class MapRulesTest extends MapHarness {

    @Test
    public void reachDependsOnTheBootsWorn() {
        GameCanvas game = onMap();
        int[] boots = {-1, 5, 11, 17, 29};
        int[] reach = {1, 2, 2, 3, 3};
        for (int i = 0; i < boots.length; i++) {
            // Boots sit in equipment slot 7, each slot 8 flags wide; -1 gives the bare reach of 1.
            game.flags[GameCanvas.SAVE_EQUIPMENT + 7 * 8] = boots[i];
            game.updateMapSpeed();
            assertEquals(reach[i], game.getMoveRange());
        }
    }

    @Test
    public void wonBattlesFillARegionAndAFullOnePaysFame() {
        GameCanvas game = onMap();
        game.cellX = 5;
        game.cellY = 2;
        game.board[2][5] = 0;
        game.player.fame = 0;
        // With cleared at one the first call counts as an ambush and leaves the cell at 0.
        game.cleared = game.one;
        game.advanceAreaProgress();
        assertEquals("an ambush does not count", 0, game.board[2][5]);
        // Six more calls bring the cell to its limit of 5, and fame rises by 1 in all.
        for (int i = 0; i < 6; i++) {
            game.advanceAreaProgress();
        }
        assertEquals("full at its limit", 5, game.board[2][5]);
        assertEquals(1, game.player.fame);
        assertEquals(game.one, game.isCellFull(5, 2));
        assertEquals("kept in the save", 5, game.flags[GameCanvas.SAVE_MAP + 2 * 15 + 5]);
        game.cellX = 6;
        game.board[2][6] = 2;
        game.raidMarks[2][6] = 1;
        game.advanceAreaProgress();
        assertEquals("a raided region is won back whole", 5, game.board[2][6]);
        assertEquals(0, game.raidMarks[2][6]);
        assertEquals(2, game.player.fame);
    }

    @Test
    public void theYearsTaxIsTenARegionAndByCitySize() {
        GameCanvas game = onMap();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                game.board[i][j] = 0;
            }
        }
        game.board[2][4] = 5;
        game.board[3][6] = 5;
        game.board[2][3] = 5;
        game.board[1][0] = 3;
        game.board[3][14] = 5;
        game.player.money = 0;
        // At month 5 advanceClock returns zero and pays nothing; from month 12 it wraps to 1,
        // returns one and pays 200 + 300 + 200 + 10 = 710 from the five cells set.
        game.month = 5;
        assertEquals(game.zero, game.advanceClock());
        assertEquals(0, game.player.money);
        game.month = 12;
        assertEquals(game.one, game.advanceClock());
        assertEquals("长安 200, 洛阳 300, 北海 in the east 200, a region 10", 710, game.player.money);
        assertEquals(1, game.month);
    }
}
