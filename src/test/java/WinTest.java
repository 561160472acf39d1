/*
 * Drives a won battle from its last wave to the city with key presses. The loot is made known by
 * filling the bag to 19 and creating two random items first. Setting waveIndex to the stage's wave
 * count minus 1 and forcing state 14 ends the battle. The test then follows the first main quest's
 * briefing until the castle's shops open.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A won battle: the items found fill the bag up to 20, the loot and the result, quest 1 begins;
 * after its briefing the city's shops serve.
 */
public class WinTest extends CityHarness {

    @Test
    public void theLastWaveGivesLootThenTheResultThenTheFirstQuest() {
        GameCanvas game = toFight();
        game.flags[GameCanvas.SAVE_BAG_COUNT] = 19;
        // At 19 the bag takes one item and reaches 20; the second item is still counted in
        // gainedItemCount but is not stored.
        game.createRandomItem(1);
        game.createRandomItem(1);
        assertEquals("the bag takes the first item found and is then full", 20, game.flags[GameCanvas.SAVE_BAG_COUNT]);
        assertEquals("both are shown as loot", 2, game.gainedItemCount);

        game.waveIndex = GameTables.stageWaves[game.stageIndex][0] - 1;
        game.setScreenState(14);
        waitFor("the loot", () -> game.screenState == 15 && game.stateFrames > 1);
        key(-5);
        assertEquals("OK takes the loot, then the result shows", 16, game.screenState);
        key(-4);
        assertEquals(1, game.lootCursor);
        key(-5);
        waitFor("the city", () -> game.gameState == 3);
        assertEquals("the first win allows 继续游戏", 1, game.flags[GameCanvas.SAVE_FLAG]);
        assertEquals("and starts main quest 1", 1, game.chapter);
        assertEquals("whose briefing shows in the city", 17, game.commandId);
        // The briefing spans commands 17 and 18, so select is pressed until neither shows.
        while (game.commandId == 17 || game.commandId == 18) {
            press(-5);
        }
        press(50);
        readOn(427);
        assertEquals("418 declined: the castle's menu", 1, game.commandId);
        press(-7);
        assertEquals("the store serves", 1, game.castleFlag);
        // Entering the blacksmith after 418 is declined shows its first-tier stock.
        enter(1);
        press(-5);
        assertEquals("the blacksmith's first-tier stock", 8, game.commandId);
        assertEquals(1, game.shopLevel);
    }
}
