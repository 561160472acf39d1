/*
 * Tests two rules beneath the city screens: removing a bag record moves the last one into the gap
 * and marks the freed record -1; a failed refine of the worn book destroys it and clears
 * skillType, while a sure refine of the worn 铁剑 raises its level and, with 赤珠, its power.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bag and the refine rules the city screens rest on. */
public class CityRulesTest extends GameHarness {

    @Test
    public void theBagStaysCompactWhenARecordIsTakenOut() {
        GameCanvas game = start();
        game.flags[GameCanvas.SAVE_BAG_COUNT] = 0;
        for (int id = 0; id < 3; id++) {
            game.giveItemRecord(id, 1, 0, 0, 1, 2, -1, -1);
        }
        game.removeSlot(1);
        assertEquals(2, game.flags[GameCanvas.SAVE_BAG_COUNT]);
        assertEquals(0, game.flags[GameCanvas.SAVE_BAG]);
        assertEquals("the last record moved up", 2, game.flags[GameCanvas.SAVE_BAG + 8]);
        assertEquals(-1, game.flags[GameCanvas.SAVE_BAG + 2 * 8]);
    }

    @Test
    public void aFailedRefineOfTheWornBookDestroysItAndItsSkill() {
        GameCanvas game = start();
        // Book id 42 is worn in slot 8 with refine level 1; the count is taken back so the bag
        // stays as before, and storeEquipRecord puts the record in the slot.
        game.giveItemRecord(42, 1, 1, 2, 8, -1, 0, 1);
        game.flags[GameCanvas.SAVE_BAG_COUNT]--;
        game.equipSlot = 8;
        game.storeEquipRecord();
        game.recalcStats();
        assertEquals(0, game.skillType);
        game.refineSource = 1;
        game.loadEquipRecord();
        // successRates[1] is the books' row; zeroing its level-1 entry makes the refine fail for
        // sure, refineState 6.
        game.tables.successRates[1][1] = 0;
        game.performRefine();
        assertEquals(6, game.refineState);
        assertEquals(-1, game.flags[GameCanvas.SAVE_EQUIPMENT + 8 * 8]);
        assertEquals(-1, game.skillType);

        game.giveItemRecord(3, 1, 1, 1, 3, 6, -1, -1);
        game.flags[GameCanvas.SAVE_BAG_COUNT]--;
        game.equipSlot = 3;
        game.storeEquipRecord();
        game.loadEquipRecord();
        // Rate 100 at level 1 and a 赤珠 chance of 100 make success and the bonus certain: level 1
        // becomes 2 and power 6 becomes 7.
        game.tables.successRates[0][1] = 100;
        game.itemIndex = 0;
        game.bonusSelected = game.one;
        game.tables.bonusChances[0] = 100;
        game.performRefine();
        assertEquals(5, game.refineState);
        assertEquals("success raises the level", 2, game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8 + 1]);
        assertEquals("赤珠 raises the power", 7, game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8 + 5]);
    }
}
