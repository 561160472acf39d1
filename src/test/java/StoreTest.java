/*
 * Buys and sells at the store and the merchant with key presses and checks bag counts, material
 * flags and money against costTable. In these tests, column 0 of a row is the buy price and column
 * 1 the sell price, and material i matches row 46 + i. toMerchant replaces the merchant's stock
 * with consecutive ids so that each slot's content is known.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 杂货店 (buy a recovery item, sell a material) and 云游商人 (buy from its stock). */
public class StoreTest extends CityHarness {

    @Test
    public void theStoreSellsRecoveryItemsCountedForTheBattleKey() {
        GameCanvas game = toCity(3, 100);
        int meat = game.flags[GameCanvas.SAVE_MATERIALS];
        enter(3);
        assertEquals(4, game.commandId);
        press(-5);
        assertEquals("购买 shows the three items", 14, game.commandId);
        press(-5);
        press(49);
        // The first item bought lands in the first material flag and costs costTable[46][0].
        assertEquals(meat + 1, game.flags[GameCanvas.SAVE_MATERIALS]);
        assertEquals(100 - GameTables.costTable[46][0], game.player.money);
    }

    @Test
    public void theStoreBuysMaterialsOneAtATime() {
        GameCanvas game = toCity(3, 0);
        // Two units of material 9 let one sale show as 2 becoming 1.
        game.flags[GameCanvas.SAVE_MATERIALS + 9] = 2;
        enter(3);
        press(-2);
        press(-5);
        assertEquals("出售 shows the materials", 15, game.commandId);
        while (game.slotIndex != 9) {
            press(-4);
        }
        press(-5);
        press(49);
        assertEquals(1, game.flags[GameCanvas.SAVE_MATERIALS + 9]);
        assertEquals(GameTables.costTable[46 + 9][1], game.player.money);
    }

    /** A medium city with 5000 gold and a 云游商人 whose stock is the given ids from the first. */
    static GameCanvas toMerchant(int firstId, int count) {
        GameCanvas game = toCity(2, 5000);
        game.eventStage = game.one;
        // The stock is cleared first, so every slot past count stays empty.
        game.clearMerchantStock();
        for (int j = 0; j < count; j++) {
            game.createItem(firstId + j, game.one, j);
        }
        return game;
    }

    @Test
    public void theMerchantSellsFromItsStock() {
        GameCanvas game = toMerchant(12, 6);
        int bag = bagCount();
        enter(5);
        assertEquals(6, game.commandId);
        press(-5);
        assertEquals(16, game.commandId);
        // One step right selects the second stock slot, which holds id 13.
        press(-4);
        press(-5);
        press(49);
        assertEquals(221, game.eventId);
        assertEquals(5000 - GameTables.costTable[13][0], game.player.money);
        assertEquals(13, bagId(bag));
    }

    @Test
    public void anEmptyMerchantSlotOffersNothing() {
        GameCanvas game = toMerchant(42, 4);
        int bag = bagCount();
        enter(5);
        press(-5);
        // Right and then up reach slot 4, past the four books in slots 0 to 3.
        press(-4);
        press(-1);
        assertEquals("slot 4, left empty by the four books", 4, game.shopCursor);
        press(-5);
        press(49);
        assertEquals("nothing bought", 5000, game.player.money);
        assertEquals(bag, bagCount());
        // Two right steps leave the empty slot for one holding id 42.
        press(-4);
        press(-4);
        press(-5);
        press(49);
        assertEquals("a book can still be bought", 42, bagId(bag));
    }
}
