/*
 * Checks the city menu by size: in a small city one step right from 城 reaches index 3, two more
 * reach 离开 at 6, three lefts return to 城 and OK opens it; and a first entry into large 洛阳 from the
 * map shows notice 423, then explanation 370.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 入城: the city menu offers the places its size has; left and right choose, OK enters. */
public class CityMenuTest extends CityHarness {

    @Test
    public void aSmallCityHasNoBlacksmithNoSquareAndNoMerchant() {
        GameCanvas game = toCity(1, 500);
        press(-4);
        assertEquals("right from 城 skips 铁匠铺 and 广场", 3, game.subState);
        press(-4);
        press(-4);
        assertEquals("客栈, then 离开: no merchant in town", 6, game.subState);
        press(-3);
        press(-3);
        press(-3);
        assertEquals("back to 城", 0, game.subState);
        press(-5);
        assertEquals("OK enters the castle", 1, game.commandId);
    }

    @Test
    public void enteringALargeCityTheFirstTimeOffersItsExplanation() {
        GameCanvas game = MapHarness.onMap();
        // Clearing mark 5 makes 洛阳 count as not yet visited, so its explanation is offered.
        game.flags[GameCanvas.SAVE_MARKS + 5] = 0;
        game.player.mapX = 6;
        game.player.mapY = 3;
        game.cellX = 6;
        game.cellY = 3;
        // decodeMapCell reads the code of cell (6, 3), which GameTables sets to 11000 + 3 * 100 =
        // 11300, a large city.
        game.decodeMapCell();
        game.setMenuState(8);
        game.branchIndex = 0;
        frames(2);
        key(-5);
        waitFor("洛阳", () -> game.gameState == 3 && game.panelState == 11);
        assertEquals("the large city's notice", 423, game.eventId);
        // Key 1 answers the notice and leads on to text 370.
        press(49);
        assertEquals("and its explanation", 370, game.eventId);
    }
}
