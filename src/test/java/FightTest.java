/*
 * Plays one fight mostly through keys: a walk, a dash ended by a strike, a step in depth, then a
 * kill set up by hand, the recovery items in slots 0 and 1, and the arrow-input special skill.
 * While monsters are arranged the game is paused with hideNotify, and keys resume it before the
 * game reacts. Each key call waits for the event thread and then lets three 200 ms frames pass, so
 * every check follows the game's own ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight: walking and dashing, a strike that kills, a recovery item, the special skill. */
public class FightTest extends GameHarness {

    @Test
    public void theHeroWalksStrikesKillsHealsAndUsesHisSpecialSkill() {
        GameCanvas game = toFight();
        GameCanvas.PlayerData hero = game.player;
        int x = hero.x;
        // Key 54 is the digit 6; a second press while walking turns the walk into a dash.
        key(54);
        assertEquals("6 walks right", 1, hero.stateId);
        assertTrue(hero.x > x);
        key(54);
        assertEquals("6 again dashes", 5, hero.stateId);
        key(53);
        frames(2);
        assertEquals("5 ends the dash with a strike, then he stands", 0, hero.stateId);
        int depth = hero.depth;
        key(56);
        key(53);
        frames(2);
        assertTrue("8 walks down the field", hero.depth > depth);

        // Only one enemy is left on the field, idle, right in front of him, with 3 HP.
        game.hideNotify();
        for (int i = 1; i < 5; i++) {
            // With monsters 1 to 4 at action 14 and spawnedCount already at the wave's count,
            // monster 0 is the only enemy left.
            game.monsters[i].action = 14;
        }
        game.spawnedCount = game.waveEnemyCount;
        GameCanvas.BattleUnit enemy = game.monsters[0];
        enemy.action = 0;
        enemy.idleTimer = 1000;
        enemy.hp = 3;
        enemy.expReward = 2;
        enemy.x = hero.x + 20;
        enemy.depth = hero.depth;
        hero.facing = 0;
        key(-5);
        key(-7);
        // Screen 2 is the running fight again once the pause is left.
        assertEquals(2, game.screenState);
        key(53);
        assertTrue("the strike (damage 3) drops him", enemy.hp <= 0);
        waitFor("the kill to count", () -> game.killCount == 1);
        frames(1); // the experience comes later in the same tick
        assertEquals("and it gives its experience", 2, hero.exp);

        hero.hp = 10;
        // One meat sits in the first material count; item slot 0 is the one key 1 uses.
        game.flags[GameCanvas.SAVE_MATERIALS] = 1;
        game.itemSlot = 0;
        key(49);
        assertEquals("1 eats the meat: +30 HP", 40, hero.hp);
        assertEquals(0, game.flags[GameCanvas.SAVE_MATERIALS]);
        int before = game.flags[166];
        key(49);
        assertEquals("with none left, 1 does nothing", 40, hero.hp);
        assertEquals(0, game.flags[GameCanvas.SAVE_MATERIALS]);
        assertEquals("nor touches the flag before the counts", before, game.flags[166]);
        game.flags[168] = 0;
        game.itemSlot = 1;
        key(49);
        assertEquals("an empty slot 1 gives nothing either", 40, hero.hp);
        assertEquals(0, game.flags[168]);

        // Flags 251 and 252 are set before recalcStats so the recomputed stats include them; power
        // is then refilled to pay the skill's cost of 20.
        game.flags[251] = 42;
        game.flags[252] = 1;
        game.recalcStats();
        hero.mp = hero.maxMp;
        enemy.action = 0;
        enemy.hp = 50;
        key(48);
        assertEquals("0 opens the arrow input", 3, game.screenState);
        assertEquals("and costs 20 power", hero.maxMp - 20, hero.mp);
        // Maps each command value 0 to 3 to the keys 2, 6, 8 and 4, so each of the slotCount
        // entries in commandInput[0] is answered with its own arrow; a command of 2, for example,
        // is sent as 56, the 8.
        int[] arrows = {50, 54, 56, 52};
        for (int i = 0; i < game.slotCount; i++) {
            key(arrows[game.commandInput[0][i]]);
        }
        // The fight goes back to screen 2 once all arrows are entered, and the skill's damage has
        // landed by then.
        waitFor("the fight to go on", () -> game.screenState == 2);
        assertTrue("the skill strikes every enemy (90 damage)", enemy.hp <= 0);
    }
}
