/**
 * Puts the player in a city the way 入城 on the map does (handleCityCellKeys: the
 * cell's size from its code, the progress saved on arrival, setupCityShops, menu state 11 with
 * the city menu, commandId 0).
 */
public class CityHarness extends GameHarness {

    /** 洛阳 (cell 6, 3) with the given size (1 small, 2 medium, 3 large) and gold. */
    static GameCanvas toCity(int size, int gold) {
        start();
        waitFor("the title", () -> canvas.sceneState >= 1);
        GameCanvas game = canvas;
        game.cellX = 6;
        game.cellY = 3;
        game.citySize = size;
        game.eventStage = game.zero;
        game.player.money = gold;
        game.saveProgress();
        game.setupCityShops();
        game.subState = 0;
        game.setMenuState(11);
        game.setCommandId(0);
        game.setGameState(3);
        frames(2);
        return game;
    }

    /** Presses a key once the screen has been drawn (text only moves on after a frame). */
    static void press(int code) {
        waitFor("a frame", () -> canvas.stateFrames >= 1);
        key(code);
    }

    /** Pages through text id with OK until the next one shows. */
    static void readOn(int id) {
        for (int i = 0; i < 5 && canvas.eventId == id; i++) {
            press(-5);
        }
    }

    /** From the city menu: steps right to the place and enters it. */
    static void enter(int place) {
        while (canvas.subState != place) {
            press(-4);
        }
        press(-5);
    }

    /** The bag's record count and the id of its record i. */
    static int bagCount() {
        return canvas.flags[GameCanvas.SAVE_BAG_COUNT];
    }

    static int bagId(int i) {
        return canvas.flags[GameCanvas.SAVE_BAG + i * 8];
    }
}
