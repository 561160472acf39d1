import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bag and the refine rules the city screens rest on. */
public class CityRulesTest extends GameHarness {

    @Test
    public void theBagStaysCompactWhenARecordIsTakenOut() {
        GameCanvas game = start();
        game.flags[6] = 0;
        for (int id = 0; id < 3; id++) {
            game.setEntryFields(id, 1, 0, 0, 1, 2, -1, -1);
        }
        game.removeSlot(1);
        assertEquals(2, game.flags[6]);
        assertEquals(0, game.flags[7]);
        assertEquals("the last record moved up", 2, game.flags[7 + 8]);
        assertEquals(-1, game.flags[7 + 2 * 8]);
    }

    @Test
    public void aFailedRefineOfTheWornBookDestroysItAndItsSkill() {
        GameCanvas game = start();
        game.setEntryFields(42, 1, 1, 2, 8, -1, 0, 1);
        game.flags[6]--;
        game.equipSlot = 8;
        game.storeCell();
        game.recalcStats();
        assertEquals(0, game.skillType);
        game.refineSource = 1;
        game.loadCell();
        game.tables.successRates[1][1] = 0;
        game.performRefine();
        assertEquals(6, game.refineState);
        assertEquals(-1, game.flags[187 + 8 * 8]);
        assertEquals(-1, game.skillType);

        game.setEntryFields(3, 1, 1, 1, 3, 6, -1, -1);
        game.flags[6]--;
        game.equipSlot = 3;
        game.storeCell();
        game.loadCell();
        game.tables.successRates[0][1] = 100;
        game.itemIndex = 0;
        game.bonusSelected = game.one;
        game.tables.bonusChances[0] = 100;
        game.performRefine();
        assertEquals(5, game.refineState);
        assertEquals("success raises the level", 2, game.flags[187 + 3 * 8 + 1]);
        assertEquals("赤珠 raises the power", 7, game.flags[187 + 3 * 8 + 5]);
    }
}
