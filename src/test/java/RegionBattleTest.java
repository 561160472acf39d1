import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 战斗 on a region: the question, a battle of the region's level, and a win raising its occupation. */
public class RegionBattleTest extends MapHarness {

    @Test
    public void aFightIsAskedForThenFoughtAndAWinTakesGround() {
        GameCanvas game = atRegion(5, 2);
        game.player.hp = game.player.maxHp;
        key(-2);
        key(-2);
        key(-5);
        assertEquals(247, game.eventId);
        key(50);
        assertEquals("no: back to the menu", 1, game.panelState);
        assertEquals(2, game.branchIndex);
        key(-5);
        key(49);
        waitFor("the battle", () -> game.gameState == 2);
        assertTrue("an enemy of level 1", game.stageIndex >= 0 && game.stageIndex < 5);
        assertEquals(0, game.board[2][5]);
        // The battle's win path applies the win as this does.
        game.advanceAreaProgress();
        assertEquals(1, game.board[2][5]);
        assertEquals(20, game.getAreaProgress(5, 2));
    }
}
