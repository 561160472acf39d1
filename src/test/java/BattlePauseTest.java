/*
 * Pauses a fight with the right soft key, checks that the first enemy stays put over five frames,
 * then resumes and waits for it to move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The right soft key pauses the fight (battle screen 22) and, pressed again, resumes it. */
public class BattlePauseTest extends GameHarness {

    @Test
    public void theRightSoftKeyPausesAndResumesTheFight() {
        GameCanvas game = toFight();
        key(-7);
        waitFor("the pause", () -> game.screenState == 22);
        // Position and depth are sampled once the pause shows, so any change during the frames
        // would mean the fight still runs.
        int x = game.monsters[0].x;
        int depth = game.monsters[0].depth;
        frames(5);
        assertEquals("the enemies stand still", x, game.monsters[0].x);
        assertEquals(depth, game.monsters[0].depth);
        key(-7);
        assertEquals(2, game.gameState);
        assertEquals(2, game.screenState);
        waitFor("the enemies to move on", () -> game.monsters[0].x != x || game.monsters[0].depth != depth);
        assertNotEquals(22, game.screenState);
    }
}
