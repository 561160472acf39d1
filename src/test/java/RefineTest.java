/*
 * Drives the blacksmith's refine dialog with key presses on a city canvas and removes the
 * randomness by writing the success-rate table before each attempt. A rate of 100 makes the first
 * attempt succeed, and a rate of 0 makes the second attempt fail. The second attempt reuses the
 * same bag slot through the continue prompt, so it depends on the first attempt's success.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 铁匠铺 → 强化物品: a bag item refined without an orb, once to success and once to failure. */
public class RefineTest extends CityHarness {

    @Test
    public void aPaidRefineRaisesTheLevelOnSuccessAndDestroysTheItemOnFailure() {
        GameCanvas game = toCity(3, 1000);
        game.giveItemRecord(3, 1, 1, 1, 3, 6, -1, -1);
        int slot = bagCount() - 1;
        // With this rate at 100, the first roll cannot fail.
        game.tables.successRates[0][1] = 100;
        enter(1);
        press(-2);
        press(-2);
        press(-5);
        assertEquals("the refine talk", 10, game.commandId);
        press(-5);
        assertEquals(228, game.eventId);
        press(50);
        assertEquals("(2) a bag item", 12, game.commandId);
        // Key -4 steps the bag cursor until it reaches the item just added, which is the last
        // record in the bag.
        while (game.slotIndex != slot) {
            press(-4);
        }
        press(-5);
        assertEquals("use an orb?", 229, game.eventId);
        press(-5);
        press(50);
        press(-5);
        assertEquals("(1)强化 (2)取消", 237, game.eventId);
        press(49);
        // The refine plays out over frames, so the test polls refineState.
        waitFor("the refine", () -> game.refineState == 5);
        assertEquals(1000 - GameTables.refineCosts[1][0], game.player.money);
        // Each bag record spans 8 flags, and offset +1 is the level, which goes from 1 to 2 here.
        assertEquals("success raises its level", 2, game.flags[GameCanvas.SAVE_BAG + slot * 8 + 1]);
        press(-5);
        press(-5);
        assertEquals("(1)继续 (2)停止", 239, game.eventId);

        int bag = bagCount();
        // A rate of 0 for the next level forces failure.
        game.tables.successRates[0][2] = 0;
        press(49);
        assertEquals(229, game.eventId);
        press(-5);
        press(50);
        press(-5);
        press(49);
        waitFor("the refine", () -> game.refineState == 6);
        assertEquals("failure destroys it", bag - 1, bagCount());
        // The charges add up: with 1000 gold, both refineCosts entries come off.
        assertEquals(1000 - GameTables.refineCosts[1][0] - GameTables.refineCosts[2][0], game.player.money);
        press(-5);
        assertEquals(240, game.eventId);
    }
}
