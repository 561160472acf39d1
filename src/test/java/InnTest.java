/*
 * In city 1 with no gold, the inn quotes 10 per hero level, refuses with event 222 and returns to
 * command 5. With exactly that price in hand, a night gives event 253, leaves 0 gold, fills HP and
 * power, and reaches event 254.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 客栈 → 休息: the price by rank, a paid night that restores HP and power, or no money. */
public class InnTest extends CityHarness {

    @Test
    public void aPaidNightRestoresHpAndPowerAndNoMoneyIsRefused() {
        GameCanvas game = toCity(1, 0);
        int price = game.player.charLevel * 10;
        enter(4);
        assertEquals(5, game.commandId);
        press(-5);
        assertEquals(250, game.eventId);
        assertEquals(price, game.cost);
        press(49);
        assertEquals("没有钱", 222, game.eventId);
        press(-5);
        assertEquals(5, game.commandId);

        // Gold equal to the price lets the test see it fall to exactly 0.
        game.player.money = price;
        game.player.hp = 1;
        game.player.mp = 0;
        press(-5);
        press(49);
        assertEquals(253, game.eventId);
        assertEquals(0, game.player.money);
        press(-5);
        assertEquals(game.player.maxHp, game.player.hp);
        assertEquals(game.player.maxMp, game.player.mp);
        waitFor("the morning", () -> game.eventId == 254);
        press(-5);
        assertEquals("back at the inn", 5, game.commandId);
    }
}
