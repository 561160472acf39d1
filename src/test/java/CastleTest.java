/*
 * Covers 城 in 洛阳: a medium one whose board cell is taken gives a free rest refilling hp and power
 * before the night screen, another medium one is besieged into battle returning to city menu 11,
 * and a large one not named by the quest is refused with text 320.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 城: a free rest in the player's own castle, a siege of another, and a large city refused. */
public class CastleTest extends CityHarness {

    @Test
    public void anOwnedCastleGivesAFreeRestThatRestoresHpAndPower() {
        GameCanvas game = toCity(2, 0);
        // The board cell equal to its cellLimits value marks 洛阳 as taken; it is set back to 0 at
        // the end.
        game.board[3][6] = game.tables.cellLimits[3][6];
        game.player.hp = 1;
        game.player.mp = 0;
        enter(0);
        assertEquals(214, game.eventId);
        press(-5);
        assertEquals(150, game.eventId);
        press(-5);
        assertEquals(game.player.maxHp, game.player.hp);
        assertEquals(game.player.maxMp, game.player.mp);
        waitFor("the night", () -> game.commandId == 20);
        press(-5);
        assertEquals("back to the city menu", 0, game.commandId);
        game.board[3][6] = 0;
    }

    @Test
    public void anotherCastleIsBesiegedButALargeOneOnlyWhenTheQuestNamesIt() {
        GameCanvas game = toCity(3, 0);
        enter(0);
        press(-5);
        assertEquals("一个人的话还是有些困难", 320, game.eventId);
        assertEquals(29, game.commandId);

        toCity(2, 0);
        enter(0);
        press(-5);
        assertEquals("the siege: scene 7 into the battle", 2, game.gameState);
        assertEquals("the battle returns to the city", 11, game.returnMenu);
    }
}
