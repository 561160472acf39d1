/*
 * Calls attackWith with enemy 0 on the paused hero to check the damage, the push and stagger state
 * 9, the far attack's extra damage, and knock-down state 10 on the third hit. At exactly 0 HP he
 * still stands, while below 0 he falls into state 12. Resuming then runs retreat screen 18 with
 * events 323 and 324 and returns to the map on panel 4 with event 382.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An enemy's hit: it takes HP and pushes, the third in a row stuns, below 0 HP the hero falls,
 * retreats and is back on the map. */
public class HeroDamageTest extends GameHarness {

    @Test
    public void hitsTakeHpPushAndStunAndBelowZeroTheHeroRetreats() {
        GameCanvas game = toFight();
        GameCanvas.PlayerData hero = game.player;
        game.hideNotify();
        GameCanvas.BattleUnit enemy = game.monsters[0];
        // currentEnemy selects the monster attackWith uses; with that enemy facing 0 the push adds
        // knockback[0] to the hero's x.
        game.currentEnemy = 0;
        enemy.facing = 0;
        hero.hp = 30;
        int x = hero.x;
        game.attackWith(0, game.zero);
        assertEquals(30 - enemy.attackDamage[0], hero.hp);
        assertEquals("pushed away from the enemy", x + enemy.knockback[0], hero.x);
        assertEquals("staggered", 9, hero.stateId);
        game.attackWith(1, game.zero);
        assertEquals("the far attack hurts 2.5 times", 30 - enemy.attackDamage[0] - enemy.attackDamage[1], hero.hp);
        game.attackWith(0, game.zero);
        assertEquals("the third hit in a row knocks him down", 10, hero.stateId);
        // HP equal to one near hit's damage leaves exactly 0 after the next one.
        hero.hp = enemy.attackDamage[0];
        game.attackWith(0, game.zero);
        assertEquals("0 HP is still standing", 0, hero.hp);
        assertEquals(9, hero.stateId);
        game.attackWith(0, game.zero);
        assertEquals("below 0 he falls", 12, hero.stateId);
        key(-5);
        key(-7);
        waitFor("the retreat", () -> game.screenState == 18);
        frames(1); // its text comes later in the same tick
        assertEquals(323, game.eventId);
        assertEquals("HP and power are gone", 0, hero.hp + hero.mp);
        while (game.eventId == 323) {
            key(-5);
        }
        assertEquals("哼…等着瞧。", 324, game.eventId);
        while (game.screenState == 18) {
            key(-5);
        }
        waitFor("the way back to the map", () -> game.gameState == 3);
        assertEquals("a word on his strength", 382, game.eventId);
        assertEquals(4, game.panelState);
    }
}
