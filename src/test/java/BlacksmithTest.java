/*
 * Drives the 铁匠铺 of a large 洛阳: a purchase confirmed with key 1, its refusals for lack of gold and
 * for a full bag, and the sale of a bag record at its costTable sell price.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 铁匠铺: buying (and its refusals) and selling. */
public class BlacksmithTest extends CityHarness {

    @Test
    public void buyingAnItemTakesItsPriceAndPutsItInTheBagOrIsRefused() {
        GameCanvas game = toCity(3, 400);
        int bag = bagCount();
        enter(1);
        assertEquals(2, game.commandId);
        press(-5);
        assertEquals("购买 opens the six items", 8, game.commandId);
        press(-4);
        press(-4);
        press(-4);
        // Three steps right from the first item reach index 3, priced at costTable[3][0] = 120 * 1
        // * 1... that is basePrices[3] = 300, leaving 100 of the 400 gold.
        assertEquals("铁剑, the weapon of tier 1", 3, game.shopCursor);
        press(-5);
        assertEquals(220, game.eventId);
        press(49);
        assertEquals(221, game.eventId);
        assertEquals(400 - GameTables.costTable[3][0], game.player.money);
        assertEquals(bag + 1, bagCount());
        assertEquals(3, bagId(bag));
        assertEquals("the level it needs, in field 2", 1, game.flags[GameCanvas.SAVE_BAG + bag * 8 + 2]);
        assertEquals("the weapon slot, in field 4", 3, game.flags[GameCanvas.SAVE_BAG + bag * 8 + 4]);
        // With 100 gold left, a second buy of the 300-gold item gets 222.
        press(-5);
        press(-5);
        press(49);
        assertEquals("没有钱", 222, game.eventId);
        // At 20 records the bag counts as full; even with too little gold the answer is 223, so
        // the full bag is checked first.
        game.flags[GameCanvas.SAVE_BAG_COUNT] = 20;
        press(-5);
        press(-5);
        press(49);
        assertEquals("the bag is full", 223, game.eventId);
        game.flags[GameCanvas.SAVE_BAG_COUNT] = bag + 1;
    }

    @Test
    public void sellingABagItemPaysItsSellPriceAndTakesItOut() {
        GameCanvas game = toCity(3, 0);
        // Gold starts at 0, so after the sale the money equals costTable[3][1], which is 150, half
        // of 300.
        game.giveItemRecord(3, 1, 1, 1, 3, 6, -1, -1);
        int bag = bagCount();
        enter(1);
        press(-2);
        press(-5);
        assertEquals("出售 shows the bag", 9, game.commandId);
        // Steps right until the cursor rests on the record just given, the bag's last.
        while (game.slotIndex != bag - 1) {
            press(-4);
        }
        press(-5);
        assertEquals(225, game.eventId);
        press(49);
        assertEquals(226, game.eventId);
        assertEquals(GameTables.costTable[3][1], game.player.money);
        assertEquals(bag - 1, bagCount());
    }
}
