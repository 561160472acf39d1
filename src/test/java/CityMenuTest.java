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
}
