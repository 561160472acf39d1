import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen drawing (called BattleRenderer, Renderer, Painter and SceneRenderer in the
 * pieces). Every draw method paints one screen into the off-screen buffer bgImage, reading the
 * values it shows from the canvas; GameCanvas.paint copies the buffer to the display.
 */
public class BattleRenderer {
    GameCanvas canvas;
    /** The off-screen buffer, and the Graphics every draw call goes to. */
    Image bgImage;
    Graphics graphics2;
    /** The y at which paint copies bgImage: 45 under the battle header, else 0. */
    int baseOffset;
    /** The battle header background and the hero's picture on it. */
    static Image elseImage;
    static Image cursorImage;
    Font font = Font.getFont(0, 0, 8);
    int textColor = 0xFFFFFF;
    int textAlign;

    public BattleRenderer(GameCanvas canvas) {
        this.canvas = canvas;
        bgImage = Image.createImage(240, 320);
        graphics2 = bgImage.getGraphics();
        elseImage = Image.createImage(240, 45);
        Graphics g = elseImage.getGraphics();
        g.setColor(0x402010);
        g.fillRect(0, 0, 240, 45);
        cursorImage = Image.createImage(30, 30);
        g = cursorImage.getGraphics();
        g.setColor(0xC08040);
        g.fillRect(0, 0, 30, 30);
    }

    // ===== drawing helpers =====

    void clearBlack() {
        graphics2.setClip(0, 0, 240, 320);
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, 240, 320);
    }

    void setColor(int rgb) {
        graphics2.setColor(rgb);
    }

    /** The arguments are corners, not a width and a height. */
    void fillBar(int x1, int y1, int x2, int y2) {
        graphics2.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** size is unused (one font serves all); align 1 centres the text on x. */
    void setFontStyle(int size, int color, int shadow, int align) {
        textColor = color;
        textAlign = align;
    }

    void drawString(int x, int y, String text) {
        graphics2.setFont(font);
        graphics2.setColor(textColor);
        graphics2.drawString(text, x, y, textAlign == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    /** The character at index, or ']' past the end, so a page never runs off its text. */
    int charCodeAt(String text, int index) {
        return index < text.length() ? text.charAt(index) : 93;
    }

    void drawImage(Image image, int x, int y) {
        if (image != null) {
            graphics2.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A titled list of entries with the cursor on one of them. */
    void drawMenu(String title, String[] entries, int first, int count, int cursor) {
        clearBlack();
        drawImage(canvas.backdropImages[0], 0, 0);
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 40, title);
        for (int i = 0; i < count; i++) {
            if (i == cursor) {
                setColor(0x804000);
                fillBar(60, 78 + i * 28, 180, 96 + i * 28);
            }
            setFontStyle(0, i == cursor ? 0xFFFFFF : 0xA0A0A0, 0, 1);
            drawString(120, 80 + i * 28, entries[first + i]);
        }
    }

    /**
     * The message box of the text in progress (setEvent / prepareEvent): lays out its page with
     * advanceText when it has none yet, then draws its lines.
     */
    void drawMessage(int y) {
        GameCanvas c = canvas;
        if (c.pageComplete != c.one) {
            c.advanceText();
        }
        String text = c.gameData.messages[c.eventId];
        setColor(0x202040);
        fillBar(20, y, 220, y + 20 + 18 * (c.itemCount + 1));
        setColor(0xA0A0FF);
        graphics2.drawRect(20, y, 200, 20 + 18 * (c.itemCount + 1));
        setFontStyle(0, 0xFFFFFF, 0, 0);
        for (int i = 0; i <= c.lineIndex && c.pageComplete == c.one; i++) {
            int start = Math.min(c.lineStarts[i], text.length());
            int end = Math.min(start + c.lineLengths[i], text.length());
            drawString(30, y + 10 + 18 * i, text.substring(start, end));
        }
    }

    // ===== battle header (paint) =====

    /** The hero's HP (体力) and power (力气) gauges in the 45-pixel battle header. */
    void drawHeroGauge(Graphics g) {
        GameCanvas.PlayerData p = canvas.player;
        g.setColor(0x400000);
        g.fillRect(60, 10, 160, 8);
        g.fillRect(60, 26, 160, 8);
        g.setColor(0xE02020);
        g.fillRect(60, 10, p.maxMp > 0 ? 160 * p.hp / p.maxMp : 0, 8);
        g.setColor(0x2060E0);
        g.fillRect(60, 26, p.maxLevel > 0 ? 160 * p.level / p.maxLevel : 0, 8);
    }

    // ===== gameState 1: title and its menus =====

    /** The logo; after about 30 frames it gives way to the title. */
    void drawIntro() {
        clearBlack();
        drawImage(canvas.logoImages[0], 0, 0);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        drawString(120, 150, "HeroWar");
        if (canvas.pendingAction > 30) {
            canvas.setState3(1);
        }
    }

    /** The title; any key opens the main menu. */
    void drawBattle() {
        clearBlack();
        drawImage(canvas.titleImages[0], 0, 0);
        drawImage(canvas.mainStartImages[0], 0, 0);
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 100, canvas.gameData.characterNameList[0]);
        if (canvas.pendingAction % 10 < 6) {
            setFontStyle(0, 0xFFFFFF, 0, 1);
            drawString(120, 220, canvas.pressAnyKeyText);
            drawImage(canvas.enterArrowImages[0], 110, 240);
        }
    }

    void drawMainMenu() {
        drawMenu(canvas.gameData.characterNameList[0], canvas.gameData.startMenuNames, 0, 5, canvas.menuIndex);
        if (canvas.busyTimer == canvas.one) {
            drawMessage(180);
        }
    }

    void drawNewGameMenu() {
        drawMenu(canvas.gameData.startMenuNames[0], canvas.gameData.speedOptionNames, 0, 4, canvas.menuIndex);
        if (canvas.busyTimer == canvas.one) {
            drawMessage(180);
        }
    }

    /** Settings: sound on or off, and the speed 0 to 9. */
    void drawOption() {
        GameCanvas c = canvas;
        String[] rows = {c.gameData.speedOptionNames[8] + "  " + c.gameData.toggleNames[c.gameStarted ? 0 : 1],
                c.gameData.speedOptionNames[9] + "  " + c.speedLevel};
        drawMenu(c.gameData.startMenuNames[1], rows, 0, 2, c.menuIndex);
        setColor(0x2060E0);
        fillBar(70, 160, 70 + 10 * (c.speedLevel + 1), 166);
    }

    /** The prologue, scrolling up; a held key speeds it. */
    void drawProlog() {
        clearBlack();
        String[] lines = canvas.gameData.introTextList;
        int y = 300 - canvas.pendingAction * (1 + canvas.extraValue / 7);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        for (int i = 0; i < lines.length; i++) {
            drawString(120, y + i * 20, lines[i]);
        }
    }

    void drawIntroAnimation() {
        clearBlack();
        drawMessage(180);
    }

    /** A help page (animFrame): its title and its text, laid out when the page begins. */
    void drawMenuHelp() {
        GameCanvas c = canvas;
        if (c.pendingAction == 0) {
            c.setEvent(1, 1, c.tables.helpTexts[c.animFrame], 5, c.zero);
        }
        clearBlack();
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 40, c.gameData.startMenuNames[2]);
        drawString(120, 60, c.helpTitles[c.animFrame]);
        drawMessage(90);
    }

    /** The overwrite prompt over the start menu. */
    void drawMenuStr() {
        drawNewGameMenu();
        drawMessage(180);
    }

    /** About: the game's name. */
    void drawCredits() {
        clearBlack();
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 40, canvas.gameData.startMenuNames[3]);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        drawString(120, 120, "HeroWar");
    }

    // ===== other game states =====

    void drawCharStr() {
        clearBlack();
    }

    void drawMenuScreen() {
        clearBlack();
    }

    void drawPhase() {
        clearBlack();
    }

    /** The pause after the phone hid the game; a key brings it back. */
    void drawBanner() {
        clearBlack();
        drawImage(canvas.textImages[2], 0, 0);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        drawString(120, 150, canvas.pressAnyKeyText);
    }
}
