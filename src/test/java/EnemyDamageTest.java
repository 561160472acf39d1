/*
 * Places five monsters around the paused hero, who faces 0, and calls hitEnemiesInReach directly.
 * Only the monster ahead at the same depth and the one exactly at attackReach with depth offset 3
 * lose hitDamage[2]. The monsters behind, 5 deeper or 5 past reach keep their HP. Each monster
 * struck adds 1 power. The struck pair is then left at 1 HP with the hero one experience short of
 * the next level, and the game is resumed. A second strike kills both, and the resumed loop counts
 * the kills and raises the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's strikes: reach and damage, power gained, a kill's experience and the level it raises. */
public class EnemyDamageTest extends GameHarness {

    @Test
    public void strikesHurtOnlyWhatIsInReachAndKillsRaiseTheLevel() {
        GameCanvas game = toFight();
        GameCanvas.PlayerData hero = game.player;
        // Pausing keeps the game loop from moving anything while the monsters are placed by hand;
        // the keys pressed later resume it.
        game.hideNotify();
        hero.facing = 0;
        // Each pair is the offset {x, depth} from the hero: ahead, behind, 5 deeper, 5 past reach,
        // and exactly at reach with depth 3.
        int[][] places = {{20, 0}, {-20, 0}, {20, 5}, {hero.attackReach + 5, 0}, {hero.attackReach, 3}};
        for (int i = 0; i < 5; i++) {
            GameCanvas.BattleUnit m = game.monsters[i];
            m.action = 0;
            m.hp = 100;
            m.x = hero.x + places[i][0];
            m.depth = hero.depth + places[i][1];
        }
        int power = hero.mp;
        game.hitEnemiesInReach(2, 0);
        int damage = hero.hitDamage[2];
        assertEquals("in front, same depth", 100 - damage, game.monsters[0].hp);
        assertEquals("behind him", 100, game.monsters[1].hp);
        assertEquals("5 deeper", 100, game.monsters[2].hp);
        assertEquals("beyond his reach", 100, game.monsters[3].hp);
        assertEquals("at the edge of reach and depth", 100 - damage, game.monsters[4].hp);
        assertEquals("each enemy struck gives power", power + 2, hero.mp);

        hero.exp = hero.expToNext - 1;
        int points = hero.skillPoints;
        int maxHp = hero.maxHp;
        // hardMode is static, so it stays set for every later test run in the same JVM.
        GameCanvas.hardMode = true;
        game.monsters[0].hp = 1;
        game.monsters[4].hp = 1;
        game.monsters[0].expReward = 1;
        game.monsters[4].expReward = 1;
        game.hitEnemiesInReach(2, 0);
        // The killed monster goes to action 12 at once, but killCount only grows after the loop is
        // resumed.
        assertEquals(12, game.monsters[0].action);
        key(-5);
        key(-7);
        waitFor("both kills", () -> game.killCount == 2);
        frames(1); // the level up comes later in the same tick
        assertEquals("a level up", 2, hero.charLevel);
        assertTrue("raises the HP maximum", hero.maxHp > maxHp);
        assertEquals("and gives 3 points in hard mode", points + 3, hero.skillPoints);
    }
}
