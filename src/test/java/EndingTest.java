/*
 * Sets chapter 16, fills every board cell to its table limit and ends the battle by hand; the
 * quest-clear screen 19 then leads to the credits with ending type 4 and, within 30 seconds, back
 * to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quest 16 (every region held) cleared: the ending, the credits, then the title. */
public class EndingTest extends GameHarness {

    @Test
    public void allRegionsHeldLeadToTheCreditsAndTheTitle() {
        GameCanvas game = toFight();
        game.chapter = 16;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 15; col++) {
                game.board[row][col] = game.tables.cellLimits[row][col];
            }
        }
        // The wave index is set to this stage's first stageWaves entry minus one, then screen 14
        // is set directly, so the battle's end is reached without fighting.
        game.waveIndex = GameTables.stageWaves[game.stageIndex][0] - 1;
        game.setScreenState(14);
        waitFor("the loot", () -> game.screenState == 15 && game.stateFrames > 1);
        key(-5);
        key(-5);
        assertEquals(19, game.screenState);
        key(-5);
        assertEquals("the credits", 12, game.screenState);
        assertEquals(4, game.endingType);
        waitFor("the title", 30000, () -> game.gameState == 1 && game.sceneState == 1);
    }
}
