/*
 * Opens help from the third main-menu entry. Each page shows event 391 plus its page number. 6 and
 * 4 turn pages, and OK turns a finished one. Nineteen more presses of 6 end on 409. Key 1 returns
 * to page 0, and leaving gives back menu entry 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help (游戏说明): its pages and the question on the last one. */
public class HelpTest extends GameHarness {

    @Test
    public void helpTurnsPagesShowingTheirTextsAndAsksAtTheEnd() {
        GameCanvas game = toMainMenu();
        key(56);
        key(56);
        key(-5);
        assertEquals(8, game.sceneState);
        assertEquals(391, game.eventId);
        key(54);
        assertEquals(1, game.animFrame);
        assertEquals(392, game.eventId);
        key(52);
        assertEquals(391, game.eventId);
        key(-5);
        assertEquals("OK on a finished page turns it", 392, game.eventId);
        for (int page = 1; page < 20; page++) {
            key(54);
        }
        assertEquals(409, game.eventId);
        key(49);
        assertEquals("1 reads again from the first page", 0, game.animFrame);
        key(-7);
        assertEquals(2, game.sceneState);
        assertEquals(2, game.menuIndex);
    }
}
