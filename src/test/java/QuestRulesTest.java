/*
 * Fills eventData by hand with a quest's status, type, two goal values and its city, then calls
 * checkQuestDone and checkQuestPos. Type 2 finishes once material slot 4 holds 3, turning status
 * to 2. Type 9 finishes at its city, and type 10 only once status is 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** When a side quest counts as finished and handed in at the right inn (checkQuestDone/Pos). */
public class QuestRulesTest extends GameHarness {

    static void quest(GameCanvas game, int status, int type, int a, int b, int cityX, int cityY) {
        game.eventData = new int[]{status, type, a, b, 0, cityX, cityY, 0, 0};
    }

    @Test
    public void eachKindOfQuestIsFinishedByItsOwnGoal() {
        GameCanvas game = start();
        game.cellX = 6;
        game.cellY = 3;

        quest(game, 1, 2, 50, 3, 6, 3);
        game.flags[GameCanvas.SAVE_MATERIALS + 4] = 2;
        assertEquals("collection: two of three", 0, game.checkQuestDone());
        game.flags[GameCanvas.SAVE_MATERIALS + 4] = 3;
        assertEquals(1, game.checkQuestDone());
        assertEquals("finished, and saved so", 2, game.eventData[0]);
        assertEquals("handed in where it was taken", 1, game.checkQuestPos());
        game.cellX = 7;
        assertEquals(0, game.checkQuestPos());

        quest(game, 1, 9, 7, 3, 6, 3);
        assertEquals("delivery: at its destination", 1, game.checkQuestPos());
        assertEquals(2, game.eventData[0]);

        quest(game, 1, 10, -1, -1, 6, 3);
        game.cellX = 6;
        assertEquals("bandits: not until beaten", 0, game.checkQuestDone());
        game.eventData[0] = 2;
        assertEquals(1, game.checkQuestDone());
        assertEquals(1, game.checkQuestPos());
        // Material 4 and the quest state are cleared so later tests on the shared canvas start
        // without them.
        game.flags[GameCanvas.SAVE_MATERIALS + 4] = 0;
        game.clearQuestState();
    }
}
