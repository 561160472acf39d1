/*
 * Leaves city 2 through command 6. The first test answers yes to 219 and rereads the save after
 * zeroing its gold flag to find 1234 again. The second, in chapter 8, starts a battle instead.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 离开: 219 yes goes back to the map and writes the save. */
public class LeaveCityTest extends CityHarness {

    @Test
    public void leavingReturnsToTheMapAndSavesTheGold() {
        GameCanvas game = toCity(2, 1234);
        enter(6);
        assertEquals(219, game.eventId);
        game.markSlot(1);
        press(49);
        waitFor("the map", () -> game.gameState == 3 && game.panelState == 0);
        game.flags[GameCanvas.SAVE_GOLD] = 0;
        game.readSaveRecord();
        assertEquals(1234, game.flags[GameCanvas.SAVE_GOLD]);
    }

    @Test
    public void leavingLuoyangInChapter8StartsTheBattleWithDianWei() {
        GameCanvas game = toCity(2, 0);
        game.chapter = 8;
        enter(6);
        waitFor("the battle", () -> game.gameState == 2);
        assertEquals("典韦's fade key", 2, game.fadeSceneIndex);
        // Every test in the JVM shares this canvas, so chapter 8 is cleared before the next one.
        game.chapter = 0;
    }
}
