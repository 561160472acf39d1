/*
 * Drives the map's region panel with key presses on an unheld region and checks panelState,
 * eventId, money and fame at each step. Outcomes that are rolled, such as the search's find and
 * the plunder, are checked branch by branch on eventId instead of being forced. Prompts that would
 * need a lucky roll, such as the beggar, are staged directly with setEvent and setMenuState. Tests
 * that fill the board cell to its cellLimits to make the region held set it back to 0 at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The region menu on a region not yet held (column 5, row 2): 探索 (民间传言, 本地搜索), 行动 (捐赠,
 * 掠夺) and 休息, each with its screen in progress and its result.
 */
public class RegionMenuTest extends MapHarness {

    @Test
    public void rumoursAreHeardOnceAndTheBeggarTakesATenth() {
        GameCanvas game = atRegion(5, 2);
        key(-5);
        assertEquals("探索", 2, game.panelState);
        key(-5);
        assertEquals("民间传言", 18, game.panelState);
        assertEquals(game.zero, game.exploreOptionsOpen[0]);
        // Select is pressed until the rumour text leaves state 18, so the check does not depend on
        // how many pages the text has.
        while (game.panelState == 18) {
            key(-5);
        }
        assertEquals(2, game.panelState);
        assertEquals("once an arrival", 1, game.branchIndex);
        // The beggar's prompt is staged directly: with cost set to 100 of 1000 gold and event 319
        // raised, answering with key 49 pays 100 and gives 3 fame.
        game.player.money = 1000;
        game.player.fame = 0;
        game.cost = 100;
        game.setMenuState(18);
        game.setEvent(1, 1, 319, 2, game.zero);
        // Two frames run so that the staged event is in place before the answer key arrives.
        frames(2);
        key(49);
        assertEquals("the beggar is given a tenth", 900, game.player.money);
        assertEquals(3, game.player.fame);
    }

    @Test
    public void aSearchShowsItsProgressThenWhatItFound() {
        GameCanvas game = atRegion(5, 2);
        game.player.money = 0;
        // The bag count and the sum of material flags 167 to 186 are taken before the search, so
        // any of the three kinds of find shows up as a change.
        int bag = game.flags[GameCanvas.SAVE_BAG_COUNT];
        int materials = 0;
        for (int i = 167; i < 187; i++) {
            materials += game.flags[i];
        }
        key(-5);
        key(-2);
        key(-5);
        assertEquals("本地搜索...", 15, game.panelState);
        // The search shows progress in state 15 until its result appears in state 16.
        waitFor("the find", () -> game.panelState == 16);
        frames(2);
        int found = 0;
        for (int i = 167; i < 187; i++) {
            found += game.flags[i];
        }
        // The find is random, so each outcome is checked on its own terms: 157 starts a battle,
        // 154 gives something, and 153 gives nothing.
        if (game.eventId == 157) {
            key(-5);
            waitFor("the battle", () -> game.gameState == 2);
            // Stages come in blocks of five per level, so for areaLevel 2 the enemy must lie in 5
            // to 9.
            assertTrue("an enemy of the region's level", game.stageIndex >= (game.areaLevel - 1) * 5 && game.stageIndex < game.areaLevel * 5);
        } else if (game.eventId == 154) {
            // Money was set to 0, so a gold find reads as exactly 200.
            assertTrue("gold, a material or a book", game.player.money == 200 || found > materials
                    || game.flags[GameCanvas.SAVE_BAG_COUNT] == bag + 1);
            while (game.panelState == 16) {
                key(-5);
            }
            assertEquals(2, game.panelState);
        } else {
            assertEquals("nothing", 153, game.eventId);
            key(-5);
            assertEquals(2, game.panelState);
        }
    }

    @Test
    public void aDonationCosts500AndRaisesFame() {
        GameCanvas game = atRegion(5, 2);
        game.player.money = 1000;
        game.player.fame = 0;
        key(-2);
        key(-5);
        assertEquals("行动", 3, game.panelState);
        key(-5);
        assertEquals("行善...", 15, game.panelState);
        // The 500 gold is taken as soon as the donation starts, before its result screen.
        assertEquals(500, game.player.money);
        assertTrue(game.player.fame >= 1 && game.player.fame <= 3);
        waitFor("the result", () -> game.panelState == 13);
        frames(2);
        assertEquals(164, game.eventId);
        key(-5);
        assertEquals(3, game.panelState);
        assertEquals("once an arrival", 1, game.branchIndex);
    }

    @Test
    public void aPlunderTakesGoldOrCostsFame() {
        GameCanvas game = atRegion(5, 2);
        // At areaLevel 2, a plunder must yield 160 to 239 gold, or else cost 6 fame (event 158).
        game.areaLevel = 2;
        game.player.money = 0;
        game.player.fame = 0;
        key(-2);
        key(-5);
        key(-2);
        key(-5);
        assertEquals("掠夺...", 15, game.panelState);
        if (game.eventId == 161) {
            assertTrue(game.player.money >= 160 && game.player.money < 240);
        } else {
            assertEquals(158, game.eventId);
            assertEquals(-6, game.player.fame);
        }
        waitFor("the result", () -> game.panelState == 14);
        frames(2);
        while (game.panelState == 14) {
            key(-5);
        }
        assertEquals(3, game.panelState);
    }

    @Test
    public void restOnAHeldRegionRestoresHpAndPower() {
        GameCanvas game = onMap();
        // Filling the cell to its limit makes the region held. This hides 战斗, so two down steps
        // reach 休息 at branch 3.
        game.board[2][5] = game.tables.cellLimits[2][5];
        atRegion(5, 2);
        // Low HP and MP make the full restore visible.
        game.player.hp = 1;
        game.player.mp = 0;
        key(-2);
        key(-2);
        assertEquals("战斗 is passed over on a held region", 3, game.branchIndex);
        key(-5);
        assertEquals(249, game.eventId);
        key(49);
        assertEquals("休息...", 15, game.panelState);
        waitFor("the morning", () -> game.panelState == 17);
        frames(2);
        assertEquals(152, game.eventId);
        assertEquals(game.player.maxHp, game.player.hp);
        assertEquals(game.player.maxMp, game.player.mp);
        key(-5);
        assertEquals(0, game.panelState);
        game.board[2][5] = 0;
    }

    @Test
    public void theFirstArrivalOffersTheMapMenuExplanationAndABook() {
        GameCanvas game = onMap();
        // Clearing this mark makes the visit count as a first arrival, and readSlotMark(2)
        // returning game.one at the end shows that the mark is set again.
        game.flags[GameCanvas.SAVE_MARKS + 2] = 0;
        game.board[2][5] = game.tables.cellLimits[2][5];
        int bag = game.flags[GameCanvas.SAVE_BAG_COUNT];
        // The player stands at column 4 with the cursor on column 5, so select moves onto the
        // region and triggers the arrival.
        game.player.mapX = 4;
        game.cellX = 5;
        game.cellY = 2;
        game.player.mapY = 2;
        key(-5);
        waitFor("the arrival", () -> game.panelState == 4);
        frames(2);
        assertEquals(420, game.eventId);
        key(49);
        while (game.eventId == 364) {
            key(-5);
        }
        assertEquals(365, game.eventId);
        assertEquals("a book is given", bag + 1, game.flags[GameCanvas.SAVE_BAG_COUNT]);
        // The given book is the first flag of the new record, an item id from 42 to 45.
        int book = game.flags[GameCanvas.SAVE_BAG + bag * 8];
        assertTrue(book >= 42 && book <= 45);
        key(-5);
        assertEquals(1, game.panelState);
        assertEquals("and only once", game.one, game.readSlotMark(2));
        game.board[2][5] = 0;
    }
}
