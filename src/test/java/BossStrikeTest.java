/*
 * Makes the first enemy a general (kind 15), forces its action 34, and checks that strike screen
 * 23 returns to screen 2, costs the hero at least twice attackDamage[1], and does not come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A general's strike (screen 23) lands once, at twice his attackDamage[1], and the fight goes on. */
public class BossStrikeTest extends GameHarness {

    @Test
    public void aGeneralsStrikeLandsOnceAndTheFightGoesOn() {
        GameCanvas game = toFight();
        GameCanvas.BattleUnit general = game.monsters[0];
        general.enemyType = 15;
        // Both sides get 1000 hit points so nobody dies before the checks.
        general.hp = 1000;
        game.player.hp = 1000;
        general.waitTimer = 0;
        game.setEnemyAction(34, 0);
        waitFor("the strike", () -> game.screenState == 23);
        waitFor("the fight", () -> game.screenState == 2);
        int hp = game.player.hp;
        frames(5);
        assertEquals("典韦", game.gameData.characterNameList[game.cursorIndex]);
        assertTrue("struck at twice his attackDamage[1]", hp <= 1000 - 2 * general.attackDamage[1]);
        assertEquals("once", 2, game.screenState);
    }
}
