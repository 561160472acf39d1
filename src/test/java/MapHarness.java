/**
 * Reaches the world map the player's way, 继续游戏 over a played save, once per test JVM; each
 * test then puts the hero where its job starts.
 */
public class MapHarness extends GameHarness {

    static GameCanvas onMap() {
        if (canvas != null && canvas.gameState == 2) {
            // A search before this test met an enemy: the battle is left for the map.
            canvas.resetBattle();
            canvas.setGameState(3);
        }
        if (canvas == null || canvas.gameState != 3) {
            GameCanvas game = toMainMenu();
            key(-5);
            game.flags[GameCanvas.SAVE_FLAG] = 1;
            key(-5);
            waitFor("the map", () -> game.gameState == 3);
        }
        canvas.setMenuState(0);
        canvas.player.moving = canvas.zero;
        canvas.cellX = canvas.player.mapX;
        canvas.cellY = canvas.player.mapY;
        canvas.aiMonth = canvas.month;
        for (int n = 0; n < 10; n++) {
            canvas.markSlot(n);
        }
        frames(2);
        return canvas;
    }

    /** The hero stands on the region at column x, row y, with its menu (1) open. */
    static GameCanvas atRegion(int x, int y) {
        GameCanvas game = onMap();
        game.player.mapX = x;
        game.player.mapY = y;
        game.cellX = x;
        game.cellY = y;
        game.resetSelectionFlags();
        game.resetPanelFlags();
        game.arrived = game.isCellFull(x, y);
        game.setMenuState(1);
        game.branchIndex = 0;
        frames(2);
        return game;
    }
}
