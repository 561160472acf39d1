/*
 * Ends turns on the map with key -7 and checks the calendar, the gold paid when the year turns,
 * and the handling of raids. The first test steps the month from 11 to 12 to 1, then builds a
 * second GameCanvas to show that a new start reads the position, month, money and board back from
 * the save. The second test stages the raid notices through messages 203 and 204 and the map
 * message step instead of waiting for the AI to raise them.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Ending the turn: the month, the year's taxes, raids and revolts, and the save a new start reads. */
public class TurnTest extends MapHarness {

    @Test
    public void theTurnEndsTheMonthPaysTheYearsTaxesAndANewStartComesBackThere() {
        GameCanvas game = onMap();
        game.month = 11;
        game.player.money = 0;
        // Filling these cells to their limits makes both regions held, and the year's taxes count
        // them.
        game.board[2][3] = game.tables.cellLimits[2][3];
        // A held region: no ambush on the way.
        game.board[2][5] = game.tables.cellLimits[2][5];
        // One step right onto column 5, which the new start later reports as mapX 5.
        key(-4);
        // The move scrolls the view, so select waits until scrollingX is back to zero.
        waitFor("the view", () -> game.scrollingX == game.zero);
        key(-5);
        waitFor("the arrival", () -> game.panelState == 1);
        key(-7);
        assertEquals(0, game.panelState);
        assertEquals(12, game.month);
        game.aiMonth = game.month;
        key(-5);
        waitFor("the menu", () -> game.panelState == 1);
        key(-7);
        assertEquals(1, game.month);
        assertEquals(191, game.year);
        assertEquals("长安 (a medium city) and two regions", 220, game.player.money);
        assertEquals(147, game.eventId);
        assertEquals(17, game.panelState);
        key(-5);
        assertEquals(0, game.panelState);
        GameCanvas second = new GameCanvas((HeroWar) MIDletBridge.getCurrentMIDlet());
        waitFor("the new start", () -> second.year == 191);
        assertEquals(5, second.player.mapX);
        assertEquals(2, second.player.mapY);
        assertEquals(1, second.month);
        assertEquals(220, second.player.money);
        assertEquals(second.tables.cellLimits[2][3], second.board[2][3]);
    }

    @Test
    public void raidedRegionsLoseGroundAndTheRaidNoticesEndWithAMonthsRest() {
        GameCanvas game = onMap();
        // With a raid mark and aiMonth one month behind, the next turn end takes a step off the
        // region: 3 becomes 2, and the mark stays.
        game.board[3][3] = 3;
        game.raidMarks[3][3] = 1;
        game.aiMonth = game.month - 1;
        key(-4);
        assertEquals("a raided region loses a step each month", 2, game.board[3][3]);
        assertEquals(1, game.raidMarks[3][3]);
        int month = game.month;
        // HP is set to 10 so the month's rest is visible: it adds maxHp / 10, for example 10 + 10
        // for a maxHp of 100.
        game.player.hp = 10;
        game.secondRaidNotice = game.one;
        game.areaLossNotice = game.zero;
        // As planAreaAI words them: the region, then 205 (enemies attack it).
        game.gameData.messages[203] = game.gameData.locationTextList[48] + game.gameData.messages[205];
        game.gameData.messages[204] = game.gameData.locationTextList[49] + game.gameData.messages[205];
        // Event 203, message step 7 and menu state 17 together stage the notices, so the select
        // keys walk through 203, 204 and then 208.
        game.setEvent(1, 1, 203, 5, game.zero);
        game.mapMessageStep = 7;
        game.setMenuState(17);
        frames(2);
        key(-5);
        assertEquals("the second raid", 204, game.eventId);
        key(-5);
        assertEquals(208, game.eventId);
        key(-5);
        assertEquals(10 + game.player.maxHp / 10, game.player.hp);
        // The modulo covers December wrapping to month 1.
        assertEquals(month % 12 + 1, game.month);
        assertEquals(0, game.panelState);
    }
}
