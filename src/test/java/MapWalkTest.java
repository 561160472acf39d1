import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map: the cursor and the view, a walk within reach and a refusal beyond it, the small map, the city names. */
public class MapWalkTest extends MapHarness {

    static void settle(GameCanvas game) {
        waitFor("the view", () -> game.scrollingX == game.zero && game.scrollingY == game.zero);
    }

    @Test
    public void theHeroWalksWithinReachAndNotBeyond() {
        GameCanvas game = onMap();
        assertEquals(4, game.player.mapX);
        key(-4);
        settle(game);
        key(-4);
        settle(game);
        assertEquals(6, game.cellX);
        assertEquals("the view follows the cursor", -CELL_SHIFT, game.viewOffsetX);
        key(-5);
        assertEquals("two cells without boots is too far", 248, game.eventId);
        assertEquals(17, game.panelState);
        key(-5);
        assertEquals(0, game.panelState);
        assertEquals(4, game.player.mapX);
        key(-3);
        settle(game);
        // A held region: no ambush on the way.
        game.board[2][5] = game.tables.cellLimits[2][5];
        key(-5);
        waitFor("the arrival", () -> game.panelState == 1);
        assertEquals(5, game.player.mapX);
        assertEquals(2, game.player.mapY);
        key(-7);
        key(48);
        assertEquals("0 opens the small map", 6, game.panelState);
        key(48);
        assertEquals(0, game.panelState);
        key(42);
        assertEquals("* shows the city names", game.one, game.starKeyToggle);
    }

    static final int CELL_SHIFT = 6 * 32 - 104;
}
