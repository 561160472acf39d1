/*
 * Sets chapter 1, puts row 1, column 4 one past half its limit, places the hero on row 1 and ends
 * the battle by hand. Screen 19 then pays 100 gold and starts chapter 2 with city command 17. The
 * saved row becomes 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main quest 1 (half of the region north of 长安) is checked after a won battle and cleared. */
public class QuestClearTest extends GameHarness {

    @Test
    public void aWonBattleClearsTheQuestPaysAndBriefsTheNext() {
        GameCanvas game = toFight();
        game.chapter = 1;
        game.board[1][4] = game.tables.cellLimits[1][4] / 2 + 1;
        int gold = game.player.money;
        game.player.mapY = 1;
        game.saveMapTiles();
        game.waveIndex = GameTables.stageWaves[game.stageIndex][0] - 1;
        game.setScreenState(14);
        waitFor("the loot", () -> game.screenState == 15 && game.stateFrames > 1);
        key(-5);
        key(-5);
        assertEquals("the quest-clear screen", 19, game.screenState);
        key(-5);
        assertEquals("quest 1 pays 100", gold + 100, game.player.money);
        assertEquals("quest 2 begins", 2, game.chapter);
        assertEquals("with its briefing in the city", 17, game.commandId);
        assertEquals(3, game.gameState);
        assertEquals("the save keeps the hero in 长安", 2, game.flags[GameCanvas.SAVE_POS + 1]);
    }
}
