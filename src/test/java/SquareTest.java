import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 广场: 民间传言 once a month (here the beggar of 319), and the training ground's fee. */
public class SquareTest extends CityHarness {

    @Test
    public void theBeggarGetsATenthOfTheGoldForFameAndRumoursWaitForTheNextMonth() {
        GameCanvas game = toCity(3, 1000);
        game.dialogIndex2 = game.one;
        game.flags[GameCanvas.SAVE_EVENT + 8] = 1;
        int fame = game.player.fame;
        enter(2);
        assertEquals(3, game.commandId);
        press(-2);
        press(-5);
        assertEquals("a rumour or an event", 30, game.commandId);
        // The beggar (text 304, one roll in ten) as rollRandomEvent leaves him: a tenth of the gold.
        int money = game.player.money;
        game.cost = money / 10;
        game.gameData.messages[304] = game.gameData.messages[305] + game.cost + game.gameData.messages[306];
        game.setEvent(1, 7, 304, 5, game.zero);
        readOn(304);
        assertEquals(319, game.eventId);
        press(49);
        assertEquals(money - money / 10, game.player.money);
        assertEquals(fame + 3, game.player.fame);
        press(-5);
        press(-5);
        assertEquals("back in the square", 3, game.commandId);
        press(-1);
        assertEquals("民间传言 is skipped until the month turns", 0, game.subState);
    }

    @Test
    public void theTrainingGroundExplainsItselfAndTakesItsFeeToStartTheArena() {
        GameCanvas game = toCity(3, 500);
        enter(2);
        press(-5);
        assertEquals("修炼场", 31, game.commandId);
        press(-5);
        assertEquals(138, game.eventId);
        readOn(138);
        assertEquals(139, game.eventId);
        press(-2);
        press(-5);
        assertEquals(140, game.eventId);
        press(49);
        assertEquals(200, game.player.money);
        assertEquals("an arena battle", 1, game.battleType);
        waitFor("the arena", () -> game.gameState == 2);
    }
}
