/*
 * Calls enqueueKey and dequeueKey directly on the paused game. Each queued key is stored with a 0
 * after it, and a fourth key is dropped once three are held. An empty queue yields 0, and states
 * 9, 10, 11, 12, 13 and 16 queue nothing. Resumed, keys 6 then 5 move the hero right and leave him
 * standing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The battle's key queue: three keys at most, each followed by a 0, none while stunned, in order. */
public class KeyQueueTest extends GameHarness {

    @Test
    public void theQueueHoldsThreeKeysInOrderAndIgnoresAStunnedHero() {
        GameCanvas game = toFight();
        game.hideNotify();
        game.player.stateId = 0;
        game.clearKeyQueue();
        game.enqueueKey(54);
        game.enqueueKey(53);
        game.enqueueKey(55);
        game.enqueueKey(57);
        // Three keys with a 0 each make 6 entries, so a length of 6 shows that 57 was not added.
        assertEquals("three keys and their zeros", 6, game.queueLength);
        assertEquals(54, game.dequeueKey());
        assertEquals(0, game.dequeueKey());
        assertEquals(53, game.dequeueKey());
        assertEquals(0, game.dequeueKey());
        assertEquals(55, game.dequeueKey());
        assertEquals(0, game.dequeueKey());
        assertEquals("the fourth was dropped", 0, game.queueLength);
        assertEquals("an empty queue gives 0", 0, game.dequeueKey());
        for (int state : new int[]{9, 10, 11, 12, 13, 16}) {
            game.player.stateId = state;
            game.enqueueKey(53);
            assertEquals("nothing is queued in state " + state, 0, game.queueLength);
        }
        game.player.stateId = 0;
        key(-5);
        key(-7);
        int x = game.player.x;
        key(54);
        key(53);
        frames(2);
        assertEquals("6 then 5: a step right, then a strike and a stand", 0, game.player.stateId);
        assertEquals(true, game.player.x > x);
    }
}
