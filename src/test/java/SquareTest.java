/*
 * Tests the square's rumour entry and the training-ground arena on a city canvas. Rolled outcomes
 * are staged instead: the beggar's text and cost are written into the message table and raised
 * with setEvent, and each arena round is ended by forcing setScreenState(11) and waiting for state
 * 25. toArena answers event 140 with the fee already known from the second test (500 becomes 200),
 * so each arena test starts in the first round's battle.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 广场: 民间传言 once a month (here the beggar of 319), and the training ground's fee. */
public class SquareTest extends CityHarness {

    @Test
    public void theBeggarGetsATenthOfTheGoldForFameAndRumoursWaitForTheNextMonth() {
        GameCanvas game = toCity(3, 1000);
        // These two settings make the rumour entry available on this visit.
        game.rumourAvailable = game.one;
        game.flags[GameCanvas.SAVE_MARKS + 8] = 1;
        enter(2);
        assertEquals(3, game.commandId);
        press(-2);
        press(-5);
        assertEquals("a rumour or an event", 30, game.commandId);
        // The beggar (text 304, one roll in ten) as rollRandomEvent leaves him: a tenth of the gold.
        int money = game.player.money;
        // Message 304 is rebuilt from 305, the cost and 306 so that the text matches a cost of a
        // tenth: 100 of 1000 gold.
        game.cost = money / 10;
        game.gameData.messages[304] = game.gameData.messages[305] + game.cost + game.gameData.messages[306];
        game.setEvent(1, 7, 304, 5, game.zero);
        readOn(304);
        assertEquals(319, game.eventId);
        int fame = game.player.fame;
        press(49);
        // With 1000 gold this leaves 900.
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

    /** In a large city with 300 gold: 140 answered yes, the arena's first round runs. */
    static GameCanvas toArena() {
        GameCanvas game = toCity(3, 300);
        // Cursor 8, command 29 and event 140 recreate the fee prompt, so a single key 49 pays and
        // starts the arena.
        game.cursorIndex = 8;
        game.setEvent(1, 8, 140, 2, game.zero);
        game.setCommandId(29);
        press(49);
        waitFor("the arena", () -> game.gameState == 2);
        return game;
    }

    @Test
    public void twoArenaRoundsWonThenQuittingPaysThePurseAndTheExperience() {
        GameCanvas game = toArena();
        // State 11 is forced to end the round, and the test then waits for the round-end state 25.
        game.setScreenState(11);
        waitFor("round 1 won", () -> game.screenState == 25);
        frames(1);
        assertEquals(325, game.eventId);
        press(49);
        assertEquals("挑战: the next round", 1, game.arenaRound);
        game.arenaExp = 40;
        game.setScreenState(11);
        waitFor("round 2 won", () -> game.screenState == 25);
        int exp = game.player.exp;
        press(50);
        // Money was 0 after the fee, so the purse for arenaRound 1, challengeWaves[1][2], is the
        // whole balance.
        assertEquals("退出 takes the purse", GameTables.challengeWaves[1][2], game.player.money);
        assertEquals(256, game.eventId);
        press(-5);
        waitFor("back in the square", () -> game.gameState == 3 && game.commandId == 3);
        // A later siege from a medium city checks that battleType was reset to 0 after the arena.
        toCity(2, 0);
        enter(0);
        press(-5);
        assertEquals("a siege after the arena", 2, game.gameState);
        assertEquals("is no arena round", 0, game.battleType);
    }

    @Test
    public void theFifteenthRoundIsFoughtAndPaysThePurse() {
        GameCanvas game = toArena();
        // arenaRound counts from 0, so 13 is round 14, and 14 is round 15, the last. Round 15 pays
        // challengeWaves[14][2] without asking whether to quit.
        game.arenaRound = 13;
        game.setScreenState(11);
        waitFor("round 14 won", () -> game.screenState == 25);
        frames(1);
        assertEquals(338, game.eventId);
        press(49);
        assertEquals("挑战: round 15", 14, game.arenaRound);
        game.setScreenState(11);
        waitFor("round 15 won", () -> game.screenState == 25);
        frames(1);
        assertEquals(339, game.eventId);
        readOn(339);
        assertEquals("the last purse", GameTables.challengeWaves[14][2], game.player.money);
        waitFor("back in the square", () -> game.gameState == 3 && game.commandId == 3);
    }
}
