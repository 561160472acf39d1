import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's screen drawing. Every draw method paints one screen into the off-screen buffer
 * bgImage, reading the values it shows from the canvas; GameCanvas.paint copies the buffer to
 * the display.
 */
public class BattleRenderer {
    GameCanvas canvas;
    /** The off-screen buffer, and the Graphics every draw call goes to. */
    Image bgImage;
    Graphics bufferGraphics;
    /** The y at which paint copies bgImage: 45 under the battle header, else 0. */
    int baseOffset;
    /** The battle header background and the hero's picture on it. */
    static Image headerImage;
    static Image cursorImage;
    Font font = Font.getFont(0, 0, 8);
    int textColor = 0xFFFFFF;
    int textAlign;

    public BattleRenderer(GameCanvas canvas) {
        this.canvas = canvas;
        bgImage = Image.createImage(240, 320);
        bufferGraphics = bgImage.getGraphics();
        headerImage = Image.createImage(240, 45);
        Graphics g = headerImage.getGraphics();
        g.setColor(0x402010);
        g.fillRect(0, 0, 240, 45);
        cursorImage = Image.createImage(30, 30);
        g = cursorImage.getGraphics();
        g.setColor(0xC08040);
        g.fillRect(0, 0, 30, 30);
    }

    // ===== drawing helpers =====

    void clearBlack() {
        bufferGraphics.setClip(0, 0, 240, 320);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
    }

    void setColor(int rgb) {
        bufferGraphics.setColor(rgb);
    }

    /** The arguments are corners, not a width and a height. */
    void fillBar(int x1, int y1, int x2, int y2) {
        bufferGraphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** size is unused (one font serves all); align 1 centres the text on x. */
    void setFontStyle(int size, int color, int shadow, int align) {
        textColor = color;
        textAlign = align;
    }

    void drawString(int x, int y, String text) {
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(textColor);
        bufferGraphics.drawString(text, x, y, textAlign == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    /** The character at index, or ']' past the end, so a page never runs off its text. */
    int charCodeAt(String text, int index) {
        return index < text.length() ? text.charAt(index) : 93;
    }

    void drawImage(Image image, int x, int y) {
        if (image != null) {
            bufferGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawImage(int x, int y, Image image) {
        drawImage(image, x, y);
    }

    /** The part (sx, sy, w, h) of an image at (x, y); a width of 0 draws all of it. */
    void drawImageRegion(int x, int y, Image image, int sx, int sy, int w, int h) {
        if (image != null && w > 0) {
            bufferGraphics.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImage(image, x, y);
        }
    }

    void drawImageAt(int x, int y, Image image) {
        drawImage(image, x, y);
    }

    /** An image at (x, y) plus (dx, dy), with a transform as drawImageTransformed's; the last is unused. */
    void drawSprite(int x, int y, Image image, int dx, int dy, int transform, int anchor) {
        drawImageTransformed(x + dx, y + dy, image, transform);
    }

    /** Transform 1 draws the image mirrored left to right. */
    void drawImageTransformed(int x, int y, Image image, int transform) {
        if (image != null) {
            bufferGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    transform == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A titled list of entries with the cursor on one of them. */
    void drawMenu(String title, String[] entries, int first, int count, int cursor) {
        clearBlack();
        drawImage(canvas.patternImages[0], 0, 0);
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
        bufferGraphics.drawRect(20, y, 200, 20 + 18 * (c.itemCount + 1));
        setFontStyle(0, 0xFFFFFF, 0, 0);
        for (int i = 0; i <= c.lineIndex && c.pageComplete == c.one; i++) {
            int start = Math.min(c.lineStarts[i], text.length());
            int end = Math.min(start + c.lineLengths[i], text.length());
            drawString(30, y + 10 + 18 * i, text.substring(start, end));
        }
    }

    // ===== battle header (paint) =====

    /**
     * The hero's HP (体力) and power (力气) gauges in the 45-pixel battle header, with their
     * values; a white tick marks what the special skill costs when a skill book is worn. The
     * power gauge turns red for a moment when a skill was asked for without enough power.
     */
    void drawHeroGauge(Graphics g) {
        GameCanvas c = canvas;
        GameCanvas.PlayerData p = c.player;
        String[] labels = c.gameData.statusLabelsA;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(labels[9], 60, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(labels[10], 60, 22, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x400000);
        g.fillRect(90, 8, 100, 8);
        g.fillRect(90, 26, 100, 8);
        g.setColor(0xE02020);
        g.fillRect(90, 8, p.maxHp > 0 ? 100 * Math.max(0, p.hp) / p.maxHp : 0, 8);
        g.setColor(c.cooldown > 0 ? 0xFF4040 : 0x2060E0);
        g.fillRect(90, 26, p.maxMp > 0 ? 100 * p.mp / p.maxMp : 0, 8);
        if (c.skillType != -1 && p.maxMp > 0 && c.getSkillCost() <= p.maxMp) {
            g.setColor(0xFFFFFF);
            g.fillRect(90 + 100 * c.getSkillCost() / p.maxMp - 1, 24, 2, 12);
        }
        g.setColor(0xFFFFFF);
        g.drawString(Math.max(0, p.hp) + "/" + p.maxHp, 194, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(p.mp + "/" + p.maxMp, 194, 22, Graphics.TOP | Graphics.LEFT);
    }

    // ===== gameState 1: title and its menus =====

    /** The logo; after about 30 frames it gives way to the title. */
    void drawIntro() {
        clearBlack();
        drawImage(canvas.logoImages[0], 0, 0);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        drawString(120, 150, "HeroWar");
        if (canvas.stateFrames > 30) {
            canvas.setTitleScene(1);
        }
    }

    /** The title; any key opens the main menu. */
    void drawTitle() {
        clearBlack();
        drawImage(canvas.titleImages[0], 0, 0);
        drawImage(canvas.mainStartImages[0], 0, 0);
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 100, canvas.gameData.characterNameList[0]);
        if (canvas.stateFrames % 10 < 6) {
            setFontStyle(0, 0xFFFFFF, 0, 1);
            drawString(120, 220, canvas.pressAnyKeyText);
            drawImage(canvas.enterArrowImages[0], 110, 240);
        }
    }

    void drawMainMenu() {
        drawMenu(canvas.gameData.characterNameList[0], canvas.gameData.startMenuNames, 0, 5, canvas.menuIndex);
        if (canvas.dialogOpen == canvas.one) {
            drawMessage(180);
        }
    }

    void drawNewGameMenu() {
        drawMenu(canvas.gameData.startMenuNames[0], canvas.gameData.speedOptionNames, 0, 4, canvas.menuIndex);
        if (canvas.dialogOpen == canvas.one) {
            drawMessage(180);
        }
    }

    /** Settings: sound on or off, and the speed 0 to 9. */
    void drawOption() {
        GameCanvas c = canvas;
        String[] rows = {c.gameData.speedOptionNames[8] + "  " + c.gameData.toggleNames[c.soundOff ? 0 : 1],
                c.gameData.speedOptionNames[9] + "  " + c.speedLevel};
        drawMenu(c.gameData.startMenuNames[1], rows, 0, 2, c.menuIndex);
        setColor(0x2060E0);
        fillBar(70, 160, 70 + 10 * (c.speedLevel + 1), 166);
    }

    /** The prologue, scrolling up; a held key speeds it. */
    void drawProlog() {
        clearBlack();
        String[] lines = canvas.gameData.introTextList;
        int y = 300 - canvas.stateFrames * (1 + canvas.heldKeyFrames / 7);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        for (int i = 0; i < lines.length; i++) {
            drawString(120, y + i * 20, lines[i]);
        }
        // Once the last line has left the top, the prologue ends as the # key ends it.
        if (y + lines.length * 20 < 0) {
            canvas.keyCode = 35;
            canvas.handleTitleKeys();
            canvas.keyCode = 0;
        }
    }

    void drawIntroAnimation() {
        clearBlack();
        drawMessage(180);
    }

    /** A help page (animFrame): its title and its text, laid out when the page begins. */
    void drawMenuHelp() {
        GameCanvas c = canvas;
        if (c.stateFrames == 0) {
            c.setEvent(1, 1, c.tables.helpTexts[c.animFrame], 5, c.zero);
        }
        clearBlack();
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 40, c.gameData.startMenuNames[2]);
        drawString(120, 60, c.helpTitles[c.animFrame]);
        drawMessage(90);
    }

    /** The overwrite prompt over the start menu: text 321, set when the screen begins. */
    void drawOverwritePrompt() {
        if (canvas.stateFrames == 0) {
            canvas.setEvent(1, 1, 321, 5, canvas.zero);
        }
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

    // ===== gameState 2: the battle (paintScreen, by battle screen) =====

    /** Frames that a timed battle screen (start banner, wave banners, a general's strike) stays. */
    /** (dx, dy) of each soldier image drawn in the rows at the screen's edges. */
    int[] soldierOffsets = new int[36];
    static final int BANNER_FRAMES = 15;
    static final int CREDITS_FRAMES = 100;
    /** Colours of the drop types: gold, recovery, bonus, item. */
    static final int[] DROP_COLORS = {0xFFD020, 0xE04040, 0x40A0FF, 0x40E040};
    static final int[] ENEMY_COLORS = {0x8A4A2A, 0x4A6A2A, 0x2A4A8A, 0x6A2A6A, 0x8A7A2A};
    /** The kill count the fight last saw: each new kill drops its column of the drop grid once. */
    int seenKills;
    /** The character level the fight last saw, and the frames its level-up note still shows. */
    int seenLevel;
    int levelUpFrames;

    /** The background set the battle loaded (loadSceneImages 1/3/12), by backgroundType. */
    Image[] backgroundSet() {
        GameCanvas c = canvas;
        switch (c.backgroundType) {
            case 1:
                return c.bg3Images;
            case 2:
                return c.bg4Images;
            case 3:
                return c.bg2Images;
            default:
                return c.bgImages;
        }
    }

    /**
     * The battlefield as it stands: sky and ground, the drops, the enemies and the hero, the
     * nearest drawn last. x on the field is a unit's x plus scrollX; its depth is its y here.
     */
    void drawField() {
        GameCanvas c = canvas;
        GameCanvas.PlayerData p = c.player;
        // The camera keeps the hero near the middle without showing past the field's ends.
        c.scrollX = Math.max(240 - (c.maxFieldX + 15), Math.min(0, 120 - p.x));
        clearBlack();
        setColor(0x304860);
        fillBar(0, 0, 240, c.minDepth - 10);
        Image[] bg = backgroundSet();
        for (int i = 0; i < bg.length; i++) {
            drawImage(bg[i], c.scrollX / 2 + i * 48, 40);
        }
        setColor(0x6A5A3A);
        fillBar(0, c.minDepth - 10, 240, 275);
        setColor(0x5A4A2A);
        for (int x = c.scrollX % 40; x < 240; x += 40) {
            fillBar(x, c.minDepth - 10, x + 2, 275);
        }
        for (int n = 0; n < 4; n++) {
            GameCanvas.Cell a = c.actors[n];
            if (a.dropKind < 0) {
                continue;
            }
            int x = a.x + c.scrollX;
            if (a.fallHeight == -1) {
                setColor(0xFFFFFF);
                bufferGraphics.drawRect(x - 6 - a.sparkleTimer * 2, a.depth - 12 - a.sparkleTimer * 2, 12 + a.sparkleTimer * 4, 12 + a.sparkleTimer * 4);
                continue;
            }
            setColor(DROP_COLORS[a.dropKind & 3]);
            fillBar(x - 5, a.depth - 10 - a.fallHeight, x + 5, a.depth - a.fallHeight);
            drawImage(c.dropItemImages[a.dropKind & 3], x - 8, a.depth - 16 - a.fallHeight);
        }
        int count = 0;
        for (int i = 0; i < c.enemySlotCount; i++) {
            c.floatX[count++] = c.monsters[i].depth;
        }
        c.floatX[count++] = p.depth;
        c.sortCount = count;
        c.sortByKey();
        for (int k = 0; k < count; k++) {
            int i = c.sortedPairs[k][0];
            if (i == c.enemySlotCount) {
                drawHero();
            } else {
                drawEnemy(i);
            }
        }
    }

    /** One enemy with its HP bar and the damage it last took. Empty slots (state 14) show nothing. */
    void drawEnemy(int i) {
        GameCanvas c = canvas;
        GameCanvas.BattleUnit m = c.monsters[i];
        if (m.action == 14) {
            return;
        }
        int x = m.x + c.scrollX;
        int y = m.depth;
        setColor(0x303020);
        bufferGraphics.fillArc(x - 10, y - 3, 20, 6, 0, 360);
        boolean down = m.action == 12 || m.action == 13;
        boolean hurt = m.action == 10 || m.action == 11 || m.action >= 28 && m.action <= 30 || m.action == 33;
        setColor(down ? 0x606060 : hurt ? 0xFFFFFF : ENEMY_COLORS[m.enemyType % 5]);
        if (down) {
            fillBar(x - 14, y - 8, x + 14, y);
        } else {
            fillBar(x - 8, y - 28, x + 8, y);
            fillBar(x - 5, y - 36, x + 5, y - 28);
            setColor(0xC0C0C0);
            fillBar(m.facing == 0 ? x + 8 : x - 14, y - 20, m.facing == 0 ? x + 14 : x - 8, y - 17);
        }
        drawImage(c.enemyImages[m.enemyType * 45 + m.motionFrame % 45], x - 8, y - 30);
        if (m.hp > 0 && m.maxHp > 0) {
            setColor(0x400000);
            fillBar(x - 12, y - 44, x + 12, y - 40);
            setColor(0xE03030);
            fillBar(x - 12, y - 44, x - 12 + 24 * m.hp / m.maxHp, y - 40);
        }
        if (m.damagePopupTimer > 0) {
            setFontStyle(0, 0xFFFF40, 0, 1);
            drawString(x, y - 62 + m.damagePopupTimer * 3, String.valueOf(m.lastDamage));
        }
    }

    /** The hero: his pose, the jump of his leap, the "zzz" while stunned and his item's glow. */
    void drawHero() {
        GameCanvas c = canvas;
        GameCanvas.PlayerData p = c.player;
        int x = p.x + c.scrollX;
        int y = p.depth;
        int top = y + p.jumpOffset;
        setColor(0x303020);
        bufferGraphics.fillArc(x - 10, y - 3, 20, 6, 0, 360);
        int state = p.stateId;
        if (state == 12 || state == 13) {
            setColor(0xA04040);
            fillBar(x - 16, y - 8, x + 16, y);
        } else {
            setColor(state >= 9 && state <= 11 || state == 16 ? 0xFF6060 : state == 14 || state == 15 ? 0x6080FF
                    : state >= 20 ? 0xFFE080 : 0xE0B070);
            fillBar(x - 8, top - 30, x + 8, top);
            setColor(0xF0D0A0);
            fillBar(x - 5, top - 40, x + 5, top - 30);
            setColor(state >= 20 ? 0xFFFFFF : 0xB0B0B0);
            int reach = state >= 20 ? 24 : 12;
            fillBar(p.facing == 0 ? x + 8 : x - 8 - reach, top - 22, p.facing == 0 ? x + 8 + reach : x - 8, top - 19);
        }
        drawImage(c.heroImages[p.pose % 162], x - 8, top - 32);
        if (state == 11 || state == 13 || state == 19) {
            drawImage(c.checkImages[(c.stateFrames + 3) % 3], x + 4, top - 52);
            setFontStyle(0, 0xFFFFFF, 0, 0);
            drawString(x + 6, top - 54, "z");
        }
        if (c.itemGlowFrames > 0) {
            setColor(0x40FF40);
            fillBar(x - 2, top - 60, x + 2, top - 44);
            fillBar(x - 8, top - 54, x + 8, top - 50);
        }
    }

    /** The battle's notes over the field: kills of the wave, the hit count, a level reached. */
    void drawFightNotes() {
        GameCanvas c = canvas;
        String[] labels = c.gameData.infoLabelsA;
        setFontStyle(0, 0xFFFFFF, 0, 0);
        drawString(4, 4, labels[12] + " " + c.killCount + "/" + c.waveEnemyCount);
        if (c.hitNoteFrames > 0) {
            setFontStyle(0, 0xFFC040, 0, 1);
            drawString(180, 30, c.hitCount + " " + labels[13]);
        }
        if (levelUpFrames > 0) {
            drawImage(c.textImages[3], 112, 60);
            setFontStyle(0, 0x40FF40, 0, 1);
            drawString(120, 60, c.gameData.statusLabelsA[8] + " " + c.player.charLevel);
        }
    }

    /**
     * The fight (screen 2): runs one frame of it - the hero's state, his bounds, the enemies, the
     * pickups and the drops of new kills - then draws it and counts the notes' timers down.
     */
    void paintFight() {
        GameCanvas c = canvas;
        c.processAutoHero();
        c.clampPlayer();
        c.updateEnemies();
        c.checkEatDropItem();
        if (c.killCount > seenKills) {
            c.assignActors();
        }
        seenKills = c.killCount;
        if (seenLevel != 0 && c.player.charLevel != seenLevel) {
            levelUpFrames = 20;
        }
        seenLevel = c.player.charLevel;
        for (int n = 0; n < 4; n++) {
            GameCanvas.Cell a = c.actors[n];
            // A drop falls to the ground; a taken one sparkles for three frames, then its slot is free.
            if (a.dropKind >= 0 && a.fallHeight > 0) {
                a.fallHeight = Math.max(0, a.fallHeight - 30);
            } else if (a.dropKind >= 0 && a.fallHeight == -1 && --a.sparkleTimer < 0) {
                c.clearActor(n);
            }
        }
        drawField();
        drawFightNotes();
        for (int i = 0; i < c.enemySlotCount; i++) {
            if (c.monsters[i].damagePopupTimer > 0) {
                c.monsters[i].damagePopupTimer--;
            }
        }
        if (c.hitNoteFrames > 0) {
            c.hitNoteFrames--;
        }
        if (c.itemGlowFrames > 0) {
            c.itemGlowFrames--;
        }
        if (c.cooldown > 0) {
            c.cooldown--;
        }
        if (levelUpFrames > 0) {
            levelUpFrames--;
        }
    }

    /**
     * The battle opening (screen 13): the field appears through the transition rollStrongEffect
     * chose (effectType, over effectFrames frames). Then the dialogue its fade key calls for begins,
     * or the start banner.
     */
    void paintBattleOpening() {
        GameCanvas c = canvas;
        drawField();
        int total = Math.max(1, c.effectFrames);
        int left = total - c.stateFrames;
        if (left > 0) {
            setColor(0);
            int h = 138 * left / total;
            int w = 120 * left / total;
            switch (c.effectType) {
                case 0:
                    fillBar(0, 0, 240, h);
                    fillBar(0, 275 - h, 240, 275);
                    break;
                case 2:
                    int step = 8 * Math.max(1, c.effectDensity);
                    for (int x = 0; x < 240; x += step) {
                        for (int y = 0; y < 275; y += step) {
                            int s = step / 2 * left / total;
                            fillBar(x + step / 2 - s, y + step / 2 - s, x + step / 2 + s, y + step / 2 + s);
                        }
                    }
                    break;
                case 5:
                    int band = 275 / Math.max(1, c.effectLayers);
                    for (int k = 0; k < c.effectLayers; k++) {
                        fillBar(0, k * band, 240, k * band + band * left / total);
                    }
                    break;
                default:
                    fillBar(0, 0, w, 275);
                    fillBar(240 - w, 0, 240, 275);
                    break;
            }
            return;
        }
        int[] next = GameTables.fadeScenes[c.fadeSceneIndex];
        if (next[0] >= 0) {
            c.textId = next[0];
            c.loadDialogueEntry();
        } else {
            c.loadImages(c.textImages, 0, "txt", 0, 0);
        }
        c.setScreenState(next[1]);
    }

    /** The start banner (screen 1); the fight begins when it has shown. */
    void paintStartBanner() {
        GameCanvas c = canvas;
        drawField();
        drawImage(c.textImages[0], 112, 62);
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 70, c.gameData.actionLabelsB[2]);
        if (c.stateFrames >= BANNER_FRAMES) {
            c.setScreenState(2);
        }
    }

    /**
     * The special skill's input (screen 3): the arrows to enter, each turning green or red as it
     * is entered, and the time left. When all are entered or the time is out, a full match strikes
     * every enemy; then the fight goes on.
     */
    void paintCommandInput() {
        GameCanvas c = canvas;
        drawField();
        setColor(0x000030);
        fillBar(10, 50, 230, 120);
        setColor(0x2060E0);
        fillBar(10, 112, 10 + 220 * Math.max(0, c.commandTimer) / 110, 118);
        int left = 120 - c.slotCount * 15;
        for (int i = 0; i < c.slotCount; i++) {
            int x = left + i * 30 + 15;
            int dir = c.commandInput[0][i];
            drawImage(c.ddrImages[dir & 3], x - 8, 62);
            setColor(i >= c.commandLength ? 0xFFFFFF : c.commandInput[1][i] == dir ? 0x40FF40 : 0xFF4040);
            drawArrow(x, 78, dir);
        }
        if (--c.commandTimer < 0 || c.commandLength >= c.slotCount) {
            int matched = 0;
            for (int i = 0; i < c.slotCount; i++) {
                if (c.commandInput[1][i] == c.commandInput[0][i]) {
                    matched++;
                }
            }
            if (matched == c.slotCount) {
                c.hitAllEnemies();
            }
            c.clearImages(c.ddrImages, 0, 10);
            c.setScreenState(2);
        }
    }

    /** An arrow centred on (x, y): 0 up, 1 right, 2 down, 3 left. */
    void drawArrow(int x, int y, int dir) {
        switch (dir) {
            case 0:
                bufferGraphics.fillTriangle(x, y - 10, x - 10, y + 8, x + 10, y + 8);
                break;
            case 1:
                bufferGraphics.fillTriangle(x + 10, y, x - 8, y - 10, x - 8, y + 10);
                break;
            case 2:
                bufferGraphics.fillTriangle(x, y + 10, x - 10, y - 8, x + 10, y - 8);
                break;
            default:
                bufferGraphics.fillTriangle(x - 10, y, x + 8, y - 10, x + 8, y + 10);
                break;
        }
    }

    /**
     * Between waves (screen 10) and after the last (screen 11). The next wave comes in when its
     * banner has shown; after the last, a stage battle goes to its loot and an arena round to its
     * question.
     */
    void paintWaveBanner() {
        GameCanvas c = canvas;
        drawField();
        setFontStyle(0, 0xFFFF00, 0, 1);
        if (c.screenState == 10) {
            drawImage(c.ddrImages[11], 96, 62);
            drawImage(c.ddrImages[12], 128, 62);
            drawString(120, 70, c.gameData.actionLabelsB[2] + " " + (c.waveIndex + 1) + "/" + GameTables.stageWaves[c.stageIndex][0]);
            if (c.stateFrames >= BANNER_FRAMES) {
                c.initEnemies();
                c.clearImages(c.ddrImages, 11, 12);
                c.setScreenState(2);
            }
            return;
        }
        drawImage(c.textImages[1], 112, 62);
        drawString(120, 70, c.gameData.infoLabelsA[12] + " " + c.totalKills);
        if (c.stateFrames >= BANNER_FRAMES) {
            if (c.battleType == 1) {
                c.setEvent(1, c.cursorIndex, 325 + c.arenaRound, 2, c.zero);
                c.setScreenState(25);
            } else {
                c.setScreenState(15);
            }
        }
    }

    /** The dialogue over the field: the speaker's picture and name, and the message box. */
    void drawTalk() {
        GameCanvas c = canvas;
        drawField();
        if (c.messageSpeaker >= 0) {
            setColor(0x202040);
            fillBar(20, 120, 70, 168);
            drawImage(c.charPictureImages[c.tables.pictureStart[c.messageSpeaker]], 37, 136);
            setFontStyle(0, 0xFFFF00, 0, 0);
            drawString(76, 150, c.gameData.characterNameList[c.messageSpeaker]);
        }
        drawMessage(170);
    }

    /** The dialogue before a fight (screen 20). */
    void paintStory() {
        drawTalk();
    }

    /** The dialogue after a fight (screen 21). */
    void paintAfterFightTalk() {
        drawTalk();
    }

    /** The retreat after a lost battle (screen 18). */
    void paintDialog() {
        drawTalk();
    }

    /** The arena master's question or answer (screen 25). */
    void paintArenaResult() {
        drawTalk();
    }

    /** The pause (screen 22): the field stands still under the pause note. */
    void paintPause() {
        GameCanvas c = canvas;
        drawField();
        setColor(0x000000);
        fillBar(60, 100, 180, 140);
        drawImage(c.textImages[2], 112, 104);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        drawString(120, 112, "暂停");
    }

    /**
     * A general's strike (screen 23): his picture over the field; when it has shown, the blast
     * lands on the hero, the general is back on his feet and the fight goes on.
     */
    void paintGeneralStrike() {
        GameCanvas c = canvas;
        drawField();
        setColor(0x400000);
        fillBar(60, 70, 180, 150);
        drawImage(c.charPictureImages[c.tables.pictureStart[c.cursorIndex]], 112, 90);
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 130, c.gameData.characterNameList[c.cursorIndex]);
        if (c.stateFrames >= BANNER_FRAMES) {
            c.applyBlastDamage();
            c.setEnemyAction(0, c.blastEnemyIndex);
            c.setScreenState(2);
        }
    }

    /** The loot of the battle (screen 15): the items it gave. */
    void paintLoot() {
        GameCanvas c = canvas;
        clearBlack();
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 30, c.gameData.infoLabelsA[10]);
        setFontStyle(0, 0xFFFFFF, 0, 0);
        for (int i = 0; i < 10; i++) {
            if (c.gainedItems[i] != -1) {
                drawImage(c.itemImages[c.gainedItems[i]], 40, 60 + i * 20);
                drawString(60, 60 + i * 20, c.gameData.itemNameList[c.gainedItems[i]]);
            }
        }
    }

    /** The battle's result (screen 16): experience, kills, hits, and the loot with its cursor. */
    void paintBattleResult() {
        GameCanvas c = canvas;
        String[] labels = c.gameData.infoLabelsA;
        clearBlack();
        setFontStyle(0, 0xFFFFFF, 0, 0);
        drawString(30, 30, labels[9] + " " + c.totalExp);
        drawString(30, 50, labels[12] + " " + c.totalKills);
        drawString(30, 70, labels[13] + " " + c.hitCount);
        for (int i = 0; i < 10; i++) {
            int x = 30 + i % 5 * 36;
            int y = 110 + i / 5 * 36;
            setColor(i == c.lootCursor ? 0xFFFF00 : 0x606060);
            bufferGraphics.drawRect(x, y, 32, 32);
            if (c.gainedItems[i] != -1) {
                drawImage(c.itemImages[c.gainedItems[i]], x + 8, y + 8);
            }
        }
        if (c.gainedItems[c.lootCursor] != -1) {
            setFontStyle(0, 0xFFFF00, 0, 0);
            drawString(30, 190, c.gameData.itemNameList[c.gainedItems[c.lootCursor]]);
        }
    }

    /** A main quest cleared (screen 19). */
    void paintQuestClear() {
        GameCanvas c = canvas;
        clearBlack();
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 60, c.gameData.infoLabelsA[6] + " " + c.chapter);
        // Four lines a quest: what was won, the quest's end, and its rewards.
        setFontStyle(0, 0xFFFFFF, 0, 1);
        for (int i = 0; i < 4; i++) {
            drawString(120, 100 + i * 24, c.gameData.achievementTextList[c.chapter * 4 + i]);
        }
    }

    /** After a lost battle or the last quest (screen 12): the end of the game for quest 16. */
    void paintEnding() {
        GameCanvas c = canvas;
        if (c.endingType == 4) {
            clearBlack();
            setFontStyle(0, 0xFFFFFF, 0, 1);
            for (int i = 0; i < c.gameData.endingTextList.length; i++) {
                drawString(120, 100 + i * 24, c.gameData.endingTextList[i]);
            }
            if (c.stateFrames >= CREDITS_FRAMES) {
                // The credits end on the title.
                c.setGameState(1);
                c.setTitleScene(1);
                c.nextScene = 25;
                c.setGameState(9);
            }
            return;
        }
        drawField();
        if (c.stateFrames >= BANNER_FRAMES) {
            // After a lost battle the hero is back on the map, with a word on his strength.
            c.setGameState(3);
            c.nextScene = 18;
            c.setGameState(9);
            c.resetBattle();
            c.setMenuState(4);
            c.setEvent(1, 1, 382, 5, c.one);
        }
    }

    // Nothing sets screens 4 to 9 or 24; the pause label of drawMenuButtons treats 4 to 9 as the
    // fight, so they show the field as it stands.

    void paintMenu() {
        drawField();
    }

    void paintStatus() {
        drawField();
    }

    void paintInventory() {
        drawField();
    }

    void paintShop() {
        drawField();
    }

    void paintEquip() {
        drawField();
    }

    void paintSkills() {
        drawField();
    }

    void paintHelp() {
        drawField();
    }

    // ===== gameState 3: the world map and its menus (drawMenuByState, by panelState) =====

    /** Frames an action in progress (本地搜索..., 行善..., 掠夺..., 休息...) stays. */
    static final int ACTION_FRAMES = 12;
    /** Pixels a map cell takes, and the frames the hero takes to walk one. */
    static final int CELL = 32;
    static final int WALK_FRAMES = 8;
    /** The map shows between the bar of values at the top and the one at the bottom. */
    static final int MAP_TOP = 36;
    static final int MAP_HEIGHT = 211;
    /** Frames of the step the hero is walking on the map (0: none begun), and whether he walks. */
    int walkFrame;
    boolean walking;

    /**
     * The map (menu 0): the first time, the offer of its explanation; the view scrolls to the
     * cursor, the hero walks one cell at a time to the cell chosen (an ambush may stop him,
     * checkAttack; the last step ends in checkArrival), then the regions, the hero, the cursor
     * and the values are drawn.
     */
    void updateScroll() {
        GameCanvas c = canvas;
        // The first time the map shows, the map's explanation is offered (mark 1, prompt 419).
        if (c.readSlotMark(1) == c.zero && c.player.moving == c.zero) {
            c.markSlot(1);
            c.setEvent(1, 1, 419, 5, c.one);
            c.setMenuState(4);
        }
        if (c.scrollingX == c.one) {
            int target = Math.max(240 - 15 * CELL, Math.min(0, c.centerX - 16 - c.cellX * CELL));
            c.viewOffsetX += Math.max(-8, Math.min(8, target - c.viewOffsetX));
            if (c.viewOffsetX == target) {
                c.scrollingX = c.zero;
            }
        }
        if (c.scrollingY == c.one) {
            int target = Math.max(MAP_HEIGHT - 10 * CELL, Math.min(0, MAP_HEIGHT / 2 - 16 - c.cellY * CELL));
            c.viewOffsetY += Math.max(-8, Math.min(8, target - c.viewOffsetY));
            if (c.viewOffsetY == target) {
                c.scrollingY = c.zero;
            }
        }
        // The cell walked to is read (its level, its kind) as the walk begins.
        if (c.player.moving == c.one) {
            if (!walking) {
                walking = true;
                c.decodeMapCell();
            }
            walk();
        } else {
            walking = false;
        }
        drawMapView();
    }

    /** One frame of the hero's walk to the cursor cell. */
    void walk() {
        GameCanvas c = canvas;
        GameCanvas.PlayerData p = c.player;
        if (walkFrame == 0) {
            int dx = c.cellX - p.mapX;
            int dy = c.cellY - p.mapY;
            p.moveX = 0;
            p.moveY = 0;
            if (dx == 0 && dy == 0) {
                c.checkArrival();
                return;
            }
            // Along the way he faces first, then along the other.
            if (dx != 0 && (dy == 0 || p.direction == 1 || p.direction == 3)) {
                p.moveX = dx > 0 ? 1 : -1;
                p.direction = dx > 0 ? 1 : 3;
            } else {
                p.moveY = dy > 0 ? 1 : -1;
                p.direction = dy > 0 ? 2 : 0;
            }
        }
        if (++walkFrame < WALK_FRAMES) {
            return;
        }
        walkFrame = 0;
        c.checkAttack();
        if (p.moving == c.one) {
            c.checkArrival();
        }
        if (p.moving == c.one) {
            p.mapX += p.moveX;
            p.mapY += p.moveY;
            p.moveX = 0;
            p.moveY = 0;
        }
    }

    /**
     * The map as it stands: each region in its view cell, coloured by how much of it is held,
     * cities marked (with their names while * shows them), the hero, the cursor, and a bar with
     * the cursor cell and the hero's values.
     */
    void drawMapView() {
        GameCanvas c = canvas;
        GameCanvas.PlayerData p = c.player;
        clearBlack();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                int x = j * CELL + c.viewOffsetX;
                int y = MAP_TOP + i * CELL + c.viewOffsetY;
                if (x <= -CELL || x >= 240 || y <= MAP_TOP - CELL || y >= MAP_TOP + MAP_HEIGHT) {
                    continue;
                }
                int held = c.getAreaProgress(j, i);
                setColor(held >= 100 ? 0x3A7A3A : held > 0 ? 0x6A7A3A : 0x5A5A4A);
                fillBar(x + 1, y + 1, x + CELL - 1, y + CELL - 1);
                drawImage(c.mapTileImages[GameTables.eventMap[i][j]], x + 4, y + 4);
                if (c.raidMarks[i][j] == 1) {
                    setColor(0xE03030);
                    bufferGraphics.drawRect(x + 2, y + 2, CELL - 5, CELL - 5);
                }
                if (c.tables.cellCode[i][j] >= 100) {
                    setColor(0xC0A060);
                    int size = c.tables.cellCode[i][j] % 1000 / 100;
                    fillBar(x + 12 - size * 2, y + 12 - size * 2, x + 20 + size * 2, y + 20 + size * 2);
                    if (c.starKeyToggle == c.one) {
                        setFontStyle(0, 0xFFFFFF, 0, 1);
                        drawString(x + 16, y + 20, c.gameData.locationTextList[i * 15 + j]);
                    }
                }
            }
        }
        // The hero, part of the way along the step he is on.
        int hx = p.mapX * CELL + c.viewOffsetX + p.moveX * walkFrame * CELL / WALK_FRAMES;
        int hy = MAP_TOP + p.mapY * CELL + c.viewOffsetY + p.moveY * walkFrame * CELL / WALK_FRAMES;
        setColor(0xE02020);
        bufferGraphics.fillArc(hx + 8, hy + 6, 16, 20, 0, 360);
        drawImage(c.mapHeroImages[p.direction * 2 + (c.stateFrames / 4) % 2], hx + 4, hy);
        if (c.stateFrames % 8 < 6) {
            setColor(0xFFFF00);
            int x = c.cellX * CELL + c.viewOffsetX;
            int y = MAP_TOP + c.cellY * CELL + c.viewOffsetY;
            bufferGraphics.drawRect(x, y, CELL - 1, CELL - 1);
            bufferGraphics.drawRect(x + 1, y + 1, CELL - 3, CELL - 3);
        }
        drawMapInfo();
    }

    /** The bar over the map: the cursor cell (name, held, enemy level) and the hero's values. */
    void drawMapInfo() {
        GameCanvas c = canvas;
        GameCanvas.PlayerData p = c.player;
        String[] a = c.gameData.actionLabelsB;
        String[] s = c.gameData.statusLabelsA;
        setColor(0x000000);
        fillBar(0, 0, 240, 36);
        setFontStyle(0, 0xFFFF00, 0, 0);
        drawString(4, 2, c.year + "/" + c.month);
        drawString(60, 2, c.gameData.locationTextList[c.cellY * 15 + c.cellX]);
        setFontStyle(0, 0xFFFFFF, 0, 0);
        int code = c.tables.cellCode[c.cellY][c.cellX];
        drawString(150, 2, a[22] + c.getAreaProgress(c.cellX, c.cellY) + "%");
        if (code < 100) {
            drawString(150, 18, a[23] + code % 10);
        }
        drawString(4, 18, s[15] + p.money + " " + s[6] + p.fame);
        setColor(0x000000);
        fillBar(0, c.viewHeight - 14, 240, 320);
        setFontStyle(0, 0xFFFFFF, 0, 0);
        drawString(30, c.viewHeight - 14, s[9] + Math.max(0, p.hp) + "/" + p.maxHp + " " + s[10] + p.mp + "/"
                + p.maxMp);
    }

    /** A menu of the map over the map: a titled box of entries, the ones used up greyed. */
    void drawMapMenu(String title, String[] labels, int[] entries, int[] usable, int cursor) {
        drawMapView();
        int h = 30 + entries.length * 24;
        setColor(0x202040);
        fillBar(60, 70, 180, 70 + h);
        setColor(0xA0A0FF);
        bufferGraphics.drawRect(60, 70, 120, h);
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 74, title);
        for (int i = 0; i < entries.length; i++) {
            if (i == cursor) {
                setColor(0x804000);
                fillBar(66, 96 + i * 24, 174, 114 + i * 24);
            }
            setFontStyle(0, usable[i] == 0 ? 0x606060 : i == cursor ? 0xFFFFFF : 0xA0A0A0, 0, 1);
            drawString(120, 98 + i * 24, labels[entries[i]]);
        }
    }

    /** The region menu (1): 探索, 行动, 战斗 (不能战斗 once the region is held), 休息. */
    void drawRegionMenu() {
        GameCanvas c = canvas;
        int held = c.arrived == c.one ? 0 : 1;
        drawMapMenu(c.gameData.locationTextList[c.cellY * 15 + c.cellX], c.gameData.actionLabelsB,
                new int[]{0, 1, held == 1 ? 2 : 11, 3}, new int[]{1, 1, held, 1}, c.branchIndex);
        setFontStyle(0, 0xFFFFFF, 0, 0);
        drawString(175, c.viewHeight - 30, c.gameData.actionLabelsB[32]);
    }

    /** 探索 (2): 民间传言 and 本地搜索, each once an arrival, and 取消. */
    void drawExploreMenu() {
        GameCanvas c = canvas;
        drawMapMenu(c.gameData.actionLabelsB[30], c.gameData.actionLabelsB, new int[]{4, 5, 6},
                new int[]{c.exploreOptionsOpen[0], c.exploreOptionsOpen[1], 1}, c.branchIndex);
    }

    /** 行动 (3): 捐赠 and 掠夺, each once an arrival, and 取消. */
    void drawActionMenu() {
        GameCanvas c = canvas;
        drawMapMenu(c.gameData.actionLabelsB[31], c.gameData.actionLabelsB, new int[]{7, 8, 6},
                new int[]{c.choice[0], c.choice[1], 1}, c.branchIndex);
    }

    /** A city's cell (8): 入城 or 休息. */
    void drawCityCellMenu() {
        GameCanvas c = canvas;
        drawMapMenu(c.gameData.locationTextList[c.cellY * 15 + c.cellX], c.gameData.actionLabelsB, new int[]{9, 3},
                new int[]{1, 1}, c.branchIndex);
    }

    /** A question or an explanation on the map (4), over the map. */
    void drawMapMessage() {
        drawMapView();
        drawMessage(150);
    }

    /** The small map (6): all the regions at once, the held ones green, the hero red. */
    void drawSmallMap() {
        GameCanvas c = canvas;
        clearBlack();
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 10, c.helpTitles[10]);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 15; j++) {
                int held = c.getAreaProgress(j, i);
                setColor(held >= 100 ? 0x40C040 : held > 0 ? 0x90A040 : 0x606050);
                fillBar(j * 16, 40 + i * 16, j * 16 + 15, 40 + i * 16 + 15);
                if (c.tables.cellCode[i][j] >= 100) {
                    setColor(0xE0C080);
                    fillBar(j * 16 + 5, 40 + i * 16 + 5, j * 16 + 11, 40 + i * 16 + 11);
                }
            }
        }
        setColor(0xFF2020);
        fillBar(c.player.mapX * 16 + 3, 40 + c.player.mapY * 16 + 3, c.player.mapX * 16 + 13, 40 + c.player.mapY * 16 + 13);
    }

    /** The result of a donation (13). */
    void drawDonationResult() {
        drawMapMessage();
    }

    /** The result of a plunder (14). */
    void drawPlunderResult() {
        drawMapMessage();
    }

    /** The result of a search (16): nothing, a find, or an enemy. */
    void drawSearchResult() {
        drawMapMessage();
    }

    /** A message on the map (17: ambushes, raids, taxes; 18: rumours and events). */
    void drawMessagePanel() {
        GameCanvas c = canvas;
        drawMapView();
        if (c.messageSpeaker >= 0) {
            drawImage(c.charPictureImages[c.tables.pictureStart[c.messageSpeaker]], 24, 110);
        }
        drawMessage(150);
    }

    /**
     * An action in progress (15): 本地搜索..., 行善..., 掠夺... or 休息...; when it has shown, its
     * result follows by mapMessageStep: the search's (16), the donation's (13), the plunder's (14),
     * or the night's (finishRest).
     */
    void drawActionProc() {
        GameCanvas c = canvas;
        int label = c.mapMessageStep == 2 ? 27 : c.mapMessageStep == 3 ? 28 : c.mapMessageStep == 6 ? 29 : 26;
        drawMapView();
        setColor(0x000000);
        fillBar(50, 110, 190, 150);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        String text = c.gameData.actionLabelsB[label];
        drawString(120, 122, text.substring(0, text.length() - 3 + (c.stateFrames / 3) % 4));
        if (c.stateFrames >= ACTION_FRAMES) {
            if (c.mapMessageStep == 2) {
                c.setMenuState(13);
            } else if (c.mapMessageStep == 3) {
                c.setMenuState(14);
            } else if (c.mapMessageStep == 6) {
                c.finishRest();
            } else {
                c.setMenuState(16);
            }
        }
    }

    /** The system menu (19): 继续游戏, 游戏帮助, 环境设定, 返回主菜单. */
    void drawSystemMenu() {
        GameCanvas c = canvas;
        drawMenu("", c.gameData.menuTextsA, 0, 4, c.branchIndex);
        if (c.dialogOpen == c.one) {
            drawMessage(180);
        }
    }

    // ===== gameState 3, menu 11: inside a city (GameCanvas.drawCityScreen, by commandId) =====

    /** The city's places, in the order of the city menu's cursor (GameCanvas.handleCityMenuKeys). */
    String[] placeNames = {"城", "铁匠铺", "广场", "杂货店", "客栈", "云游商人", "离开"};

    /** A city screen's title over the backdrop, with the gold the player has. */
    void drawCityTitle(String title) {
        GameCanvas c = canvas;
        clearBlack();
        drawImage(c.patternImages[0], 0, 0);
        setFontStyle(0, 0xFFFF00, 0, 1);
        drawString(120, 10, title);
        setFontStyle(0, 0xFFFFFF, 0, 0);
        drawString(150, 30, c.gameData.statusLabelsA[15] + c.player.money);
    }

    /** A place's menu: its entries (actionLabelsA indices), the cursor, and the message box. */
    void drawPlaceMenu(String title, int[] labels) {
        GameCanvas c = canvas;
        drawCityTitle(title);
        for (int i = 0; i < labels.length; i++) {
            if (i == c.subState) {
                setColor(0x804000);
                fillBar(60, 58 + i * 26, 180, 76 + i * 26);
            }
            setFontStyle(0, i == c.subState ? 0xFFFFFF : 0xA0A0A0, 0, 1);
            drawString(120, 60 + i * 26, c.gameData.actionLabelsA[labels[i]]);
        }
        drawMessage(180);
    }

    /** The name, refine level and price of an item record, or nothing for an empty one. */
    void drawItemLine(int x, int y, int id, int level, int price, boolean selected) {
        if (selected) {
            setColor(0x804000);
            fillBar(x - 2, y - 1, x + 74, y + 15);
        }
        if (id < 0) {
            return;
        }
        setFontStyle(0, selected ? 0xFFFFFF : 0xA0A0A0, 0, 0);
        drawString(x, y, canvas.gameData.itemNameList[id] + (level > 0 ? " Lv" + level : "") + (price >= 0 ? " " + price : ""));
    }

    /** The bag's 20 records in rows of five; the sell price shows when withPrice is set. */
    void drawBag(int cursor, boolean withPrice) {
        GameCanvas c = canvas;
        for (int i = 0; i < 20; i++) {
            int id = c.flags[GameCanvas.SAVE_BAG + i * 8];
            int level = id >= 0 ? c.flags[GameCanvas.SAVE_BAG + i * 8 + 1] : 0;
            drawSlot(i, cursor, id, level > 0 ? "Lv" + level : "", withPrice && id >= 0 ? "" + GameTables.costTable[id][1] : "");
        }
    }

    /**
     * Cell i of a 20-slot list (the bag, the materials) in rows of five, as the cursor moves in
     * them (GameCanvas.handleSmithSellKeys): the item's name over two more lines.
     */
    void drawSlot(int i, int cursor, int id, String second, String third) {
        int x = 2 + i % 5 * 47;
        int y = 48 + i / 5 * 46;
        if (i == cursor) {
            setColor(0x804000);
            fillBar(x - 1, y - 1, x + 46, y + 45);
        }
        if (id < 0) {
            return;
        }
        setFontStyle(0, i == cursor ? 0xFFFFFF : 0xA0A0A0, 0, 0);
        drawString(x, y, canvas.gameData.itemNameList[id]);
        drawString(x, y + 15, second);
        drawString(x, y + 30, third);
    }

    /** The name of the city the player is in. */
    String cityName() {
        int index = canvas.findMappingIndex(canvas.cellX, canvas.cellY);
        return index >= 0 ? canvas.gameData.cityNameList[index] : placeNames[0];
    }

    /** 0: the city menu, its places left to right (those the city has), the cursor on one. */
    void drawCityMenu() {
        GameCanvas c = canvas;
        drawCityTitle(cityName());
        for (int i = 0; i < 7; i++) {
            boolean shown = !(i == 1 && c.citySize == 1) && !(i == 2 && c.citySize != 3) && !(i == 5 && c.eventStage == c.zero);
            if (!shown) {
                continue;
            }
            int x = 30 + i % 4 * 60;
            int y = 100 + i / 4 * 50;
            if (i == c.subState) {
                setColor(0x804000);
                fillBar(x - 28, y - 4, x + 28, y + 20);
            }
            setFontStyle(0, i == c.subState ? 0xFFFFFF : 0xA0A0A0, 0, 1);
            drawString(x, y, placeNames[i]);
        }
    }

    /** 1: the castle: rest in it when it is the player's, else besiege it; or leave. */
    void drawCastle() {
        GameCanvas c = canvas;
        drawPlaceMenu(placeNames[0], new int[]{c.isCellFull(c.cellX, c.cellY) == c.one ? 3 : 2, 4});
    }

    /** 2: the blacksmith: buy, sell, refine, leave. */
    void drawSmith() {
        drawPlaceMenu(placeNames[1], new int[]{5, 6, 7, 4});
    }

    /** 3: the square: training ground, rumours, leave. */
    void drawSquare() {
        drawPlaceMenu(placeNames[2], new int[]{10, 11, 4});
    }

    /** 4: the general store: buy, sell, leave. */
    void drawGeneralStore() {
        drawPlaceMenu(placeNames[3], new int[]{13, 14, 4});
    }

    /** 5: the inn: rest, quests, leave. */
    void drawInn() {
        drawPlaceMenu(placeNames[4], new int[]{3, 15, 4});
    }

    /** 6: the travelling merchant: buy, leave. */
    void drawMerchant() {
        drawPlaceMenu(placeNames[5], new int[]{17, 4});
    }

    /** 7: leave the city? (text 219) over the city menu. */
    void drawLeaveCity() {
        drawCityMenu();
        drawMessage(180);
    }

    /**
     * 8: the blacksmith's six items of its shop level, two rows of three; the one under the
     * cursor is what 购买 asks its price (cost) for.
     */
    void drawSmithBuy() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[5]);
        for (int i = 0; i < 6; i++) {
            int id = (c.shopLevel - 1) * 6 + i;
            drawItemLine(8 + i % 3 * 78, 60 + i / 3 * 40, id, 0, -1, i == c.shopCursor);
            setFontStyle(0, 0xFFFF00, 0, 0);
            drawString(8 + i % 3 * 78, 76 + i / 3 * 40, "" + GameTables.costTable[id][0]);
        }
        c.cost = GameTables.costTable[(c.shopLevel - 1) * 6 + c.shopCursor][0];
        drawMessage(180);
    }

    /** 9: sell at the blacksmith: the bag with what each record sells for. */
    void drawSmithSell() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[6]);
        drawBag(c.slotIndex, true);
        if (c.dialogOpen == c.one || c.eventId == 224) {
            drawMessage(180);
        }
    }

    /**
     * 10: the refine talk; the item being refined and what a refine of it costs. Once it is paid
     * for (refineState 4) the smith works on it for a moment, then the refine is rolled
     * (performRefine: 5 success, 6 failure), which OK then tells.
     */
    void drawRefine() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[7]);
        int id = c.entryBuffer[0];
        if (id >= 0 && c.entryBuffer[1] >= 0 && c.entryBuffer[1] < 11) {
            drawItemLine(20, 80, id, c.entryBuffer[1], -1, false);
            setFontStyle(0, 0xFFFF00, 0, 0);
            drawString(20, 100, c.gameData.statusLabelsA[17] + GameTables.refineCosts[c.entryBuffer[1]][id / 6]);
        }
        if (c.refineState == 4) {
            setColor(0xFFFFFF);
            fillBar(60, 140, 60 + 8 * Math.max(0, c.stateFrames), 148);
            if (c.stateFrames >= 15) {
                c.performRefine();
            }
            return;
        }
        drawMessage(180);
    }

    /** 11: the nine equipment slots (4 is not one), the cursor on equipSlot. */
    void drawRefineEquip() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[8]);
        for (int i = 0; i < 9; i++) {
            if (i == 4) {
                continue;
            }
            setFontStyle(0, 0xA0A0A0, 0, 0);
            drawString(8, 50 + i * 20, c.gameData.equipSlotNames[i]);
            drawItemLine(70, 50 + i * 20, c.flags[GameCanvas.SAVE_EQUIPMENT + i * 8], c.flags[GameCanvas.SAVE_EQUIPMENT + i * 8 + 1], -1, i == c.equipSlot);
        }
        // The cursor has moved when this draws it, so the next move may come.
        c.direction = 2;
        if (c.dialogOpen == c.one) {
            drawMessage(180);
        }
    }

    /** 12: the bag, to pick an item to refine. */
    void drawRefineBag() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[9]);
        drawBag(c.slotIndex, false);
        if (c.dialogOpen == c.one) {
            drawMessage(180);
        }
    }

    /** 13: the four orbs with how many the player has, the cursor on itemIndex. */
    void drawRefineOrbs() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[12]);
        for (int i = 0; i < 4; i++) {
            drawItemLine(20 + i * 55, 80, 62 + i, 0, -1, i == c.itemIndex);
            setFontStyle(0, 0xFFFFFF, 0, 0);
            drawString(20 + i * 55, 100, "x" + c.flags[183 + i]);
            drawString(20, 130, c.gameData.rewardTextList[16 + c.itemIndex]);
        }
        if (c.dialogOpen == c.one) {
            drawMessage(180);
        }
    }

    /** 14: the store's three recovery items with their price and how many the player has. */
    void drawStoreRecovery() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[13]);
        for (int i = 0; i < 3; i++) {
            drawItemLine(20 + i * 75, 80, 46 + i, 0, GameTables.costTable[46 + i][0], i == c.shopCursor);
            setFontStyle(0, 0xFFFFFF, 0, 0);
            drawString(20 + i * 75, 100, "x" + c.flags[GameCanvas.SAVE_MATERIALS + i]);
        }
        c.cost = GameTables.costTable[46 + c.shopCursor][0];
        drawStoreMessage();
    }

    /** 15: sell materials at the store: the 20 kinds, how many of each, what one sells for. */
    void drawSellMaterial() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[14]);
        for (int i = 0; i < 20; i++) {
            drawSlot(i, c.slotIndex, 46 + i, "" + GameTables.costTable[46 + i][1], "x" + c.flags[GameCanvas.SAVE_MATERIALS + i]);
        }
        drawStoreMessage();
    }

    /**
     * The store's message box. After a sale or a purchase the store's handlers put its greeting
     * (215) back by eventId alone, with no text laid out for it, so the box shows only for a
     * question or an answer.
     */
    void drawStoreMessage() {
        if (canvas.eventId != 215 || canvas.dialogOpen == canvas.one) {
            drawMessage(212);
        }
    }

    /** 16: the merchant's stock (merchantStock), two rows of three, with prices. */
    void drawMerchantStock() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[17]);
        for (int i = 0; i < 6; i++) {
            int id = c.merchantStock[i][0];
            drawItemLine(8 + i % 3 * 78, 60 + i / 3 * 40, id, id >= 0 ? c.merchantStock[i][1] : 0, -1, i == c.shopCursor);
            if (id >= 0) {
                setFontStyle(0, 0xFFFF00, 0, 0);
                drawString(8 + i % 3 * 78, 76 + i / 3 * 40, "" + GameTables.costTable[id][0]);
            }
        }
        drawMessage(180);
    }

    /** 17 and 18: the main quest's briefing, told in the city. */
    void drawConfirm() {
        drawCityTitle("");
        drawMessage(180);
    }

    void drawSave() {
        drawConfirm();
    }

    /** 19 and 20: the host's words before and after a rest. */
    void drawOutcome() {
        drawNotice();
    }

    /** 21: the night. */
    void drawNight() {
        clearBlack();
        setFontStyle(0, 0xFFFFFF, 0, 1);
        drawString(120, 140, canvas.gameData.actionLabelsB[29]);
    }

    /**
     * 22: the night of a rest; when it has passed, the innkeeper (a rest that was paid for,
     * nextDialog 2) or the castle's host says the last words of it (screen 20).
     */
    void drawRestNight() {
        GameCanvas c = canvas;
        drawNight();
        if (c.stateFrames >= 20) {
            if (c.nextDialog == 2) {
                c.setEvent(1, 11, 254, 5, c.zero);
            } else {
                c.setEvent(1, 1, 150, 5, c.zero);
            }
            c.setCommandId(20);
        }
    }

    /**
     * 23: the inn's four quest offers and the way back: each offer's kind (收集, 运送 or 战斗
     * 任务) and, for a collection, what to bring; the cursor on choiceIndex.
     */
    void drawQuestOffers() {
        GameCanvas c = canvas;
        drawCityTitle(c.gameData.actionLabelsA[15]);
        for (int i = 0; i < 5; i++) {
            if (i == c.choiceIndex) {
                setColor(0x804000);
                fillBar(20, 48 + i * 24, 220, 66 + i * 24);
            }
            setFontStyle(0, i == c.choiceIndex ? 0xFFFFFF : 0xA0A0A0, 0, 0);
            if (i == 4) {
                drawString(30, 50 + i * 24, c.gameData.actionLabelsA[4]);
                continue;
            }
            int type = c.missionOffers[i][0];
            int item = c.missionOffers[i][1];
            drawString(30, 50 + i * 24, c.gameData.actionLabelsA[type < 9 ? 20 : type == 9 ? 18 : 19]
                    + (type < 9 && item >= 0 ? " " + c.gameData.itemNameList[item] + " x" + c.missionOffers[i][2] : ""));
        }
        drawMessage(180);
    }

    /** 24: the requester's words about the chosen offer. */
    void drawQuestRequest() {
        drawQuestOffers();
    }

    /**
     * 25: the quest's details (text 169, which buildRewardText wrote); once they are read
     * (questDetailsRead), the question whether to take it (192, screen 26).
     */
    void drawQuestDetails() {
        GameCanvas c = canvas;
        if (c.stateFrames == 0) {
            c.setEvent(1, c.speakerIndex, 169, 5, c.zero);
        }
        drawQuestOffers();
        if (c.questDetailsRead == c.one) {
            c.textId = 192;
            c.setEvent(1, c.speakerIndex, 192, 5, c.zero);
            c.setCommandId(26);
        }
    }

    /** 26: take the quest? (192), and what follows (194, 387 to 389). */
    void drawTakeQuest() {
        drawQuestOffers();
    }

    /** 27: the requester's thanks for a finished quest. */
    void drawReward() {
        drawCityTitle(placeNames[4]);
        drawMessage(180);
    }

    /** 28: the reward paid for it: the gold, and the fame it brings. */
    void drawRewardPaid() {
        GameCanvas c = canvas;
        drawCityTitle(placeNames[4]);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        if (c.eventData[0] >= 1) {
            drawString(120, 80, c.gameData.statusLabelsA[15] + c.eventData[4]);
            drawString(120, 100, c.gameData.statusLabelsA[6] + c.eventData[7]);
        }
        drawMessage(180);
    }

    /** 29: a notice or a yes/no question in the city. */
    void drawNotice() {
        drawCityTitle(cityName());
        drawMessage(180);
    }

    /** 30: what the square's rumour or event brought. */
    void drawRandomEvent() {
        drawCityTitle(placeNames[2]);
        drawMessage(180);
    }

    /** 31: the training ground: the rules, take part, leave. */
    void drawTrainingGround() {
        drawPlaceMenu(canvas.gameData.actionLabelsA[10], new int[]{0, 1, 4});
    }

    // ===== the # character menu (menu 7) =====

    /**
     * The entries (the first eight of infoLabelsA) or the page of one (canvas.charMenuPage), with the
     * message (242 to 246) over 装备/解除 while it shows.
     */
    void drawCharacterMenu() {
        GameCanvas c = canvas;
        GameCanvas.PlayerData p = c.player;
        GameText t = c.gameData;
        clearBlack();
        setFontStyle(0, 0xFFFF00, 0, 1);
        if (c.charMenuPage == 0) {
            drawString(120, 8, t.characterNameList[0] + " " + rankName());
            for (int i = 0; i < 8; i++) {
                if (i == c.statusIndex) {
                    setColor(0x804000);
                    fillBar(60, 38 + i * 25, 180, 56 + i * 25);
                    drawImage(c.arrowImages[0], 44, 40 + i * 25);
                }
                setFontStyle(0, i == c.statusIndex ? 0xFFFFFF : 0xA0A0A0, 0, 1);
                drawString(120, 40 + i * 25, t.infoLabelsA[i]);
            }
            return;
        }
        drawString(120, 4, t.infoLabelsA[c.charMenuPage - 1]);
        setFontStyle(0, 0xFFFFFF, 0, 0);
        String[] n = t.statNameList;
        String[] s = t.statusLabelsA;
        int cursor = c.itemSelect;
        switch (c.charMenuPage) {
            case 1:
                String[] lines = {t.characterNameList[0], t.rankNameList[13] + " " + rankName(),
                        n[5] + " " + p.charLevel, n[9] + " " + p.exp + "/" + p.expToNext,
                        n[7] + " " + Math.max(0, p.hp) + "/" + p.maxHp, n[8] + " " + p.mp + "/" + p.maxMp,
                        s[15] + p.money, n[6] + " " + p.fame, n[10] + " " + p.hitDamage[2] + "  " + n[11] + " " + p.guard,
                        n[1] + " " + p.strength + "  " + n[2] + " " + p.baseDefense,
                        n[3] + " " + p.dexterity + "  " + n[4] + " " + p.baseMagic, n[0] + " " + p.skillPoints};
                for (int i = 0; i < lines.length; i++) {
                    drawString(30, 28 + i * 18, lines[i]);
                }
                break;
            case 2:
                drawString(150, 4, s[0] + p.hitDamage[2] + " " + s[1] + p.guard);
                for (int i = 0; i < 8; i++) {
                    int slot = i < 4 ? i : i + 1;
                    drawCursorRow(4, 26 + i * 20, 114, i == cursor);
                    drawString(6, 26 + i * 20, t.equipSlotNames[slot] + " " + itemText(c.flags, GameCanvas.SAVE_EQUIPMENT + slot * 8));
                }
                int first = Math.max(0, cursor - 8 - 9);
                for (int i = first; i < c.flags[GameCanvas.SAVE_BAG_COUNT] && i < first + 10; i++) {
                    drawCursorRow(122, 26 + (i - first) * 20, 114, 8 + i == cursor);
                    drawString(124, 26 + (i - first) * 20, itemText(c.flags, GameCanvas.SAVE_BAG + i * 8));
                }
                if (c.charMenuMode == 2) {
                    drawMessage(150);
                }
                break;
            case 3:
                drawString(30, 30, n[0] + " " + p.skillPoints);
                int[] values = {p.strength, p.baseDefense, p.dexterity, p.baseMagic};
                for (int i = 0; i < 4; i++) {
                    drawCursorRow(26, 56 + i * 22, 150, i == cursor);
                    drawString(30, 56 + i * 22, n[1 + i] + " " + values[i]);
                }
                drawString(30, 150, n[10] + " " + p.hitDamage[2] + "  " + n[11] + " " + p.guard);
                drawString(30, 170, n[7] + " " + p.maxHp + "  " + n[8] + " " + p.maxMp);
                break;
            case 4:
                int top = Math.max(0, cursor - 10);
                for (int i = top; i < c.flags[GameCanvas.SAVE_BAG_COUNT] && i < top + 11; i++) {
                    int at = GameCanvas.SAVE_BAG + i * 8;
                    String line = itemText(c.flags, at) + " " + s[12] + c.flags[at + 2] + " "
                            + s[c.flags[at + 3] == 1 ? 0 : 1] + c.flags[at + 5];
                    if (c.flags[at + 6] >= 0 && c.flags[at + 6] < 4) {
                        line += " " + n[1 + c.flags[at + 6]] + "+" + c.flags[at + 7];
                    }
                    drawCursorRow(4, 26 + (i - top) * 20, 232, i == cursor);
                    drawString(6, 26 + (i - top) * 20, line);
                }
                break;
            case 5:
                int row = 0;
                for (int i = 0; i < 20; i++) {
                    if (c.flags[GameCanvas.SAVE_MATERIALS + i] > 0) {
                        drawString(8 + row % 2 * 116, 28 + row / 2 * 20, t.itemNameList[46 + i] + " x" + c.flags[GameCanvas.SAVE_MATERIALS + i]);
                        row++;
                    }
                }
                break;
            case 6:
                for (int i = 0; i < c.skillNames.length; i++) {
                    String keys = "";
                    for (int k = 0; k < c.skillLevels[i]; k++) {
                        keys += c.skillCombos[i][k] + " ";
                    }
                    drawString(20, 26 + i * 20, c.skillNames[i]);
                    drawString(120, 26 + i * 20, keys);
                }
                break;
            case 7:
                if (c.chapter > 0 && c.chapter <= 16) {
                    drawString(20, 28, t.infoLabelsA[8]);
                    drawTextLines(20, 50, t.messages[106 + c.chapter]);
                }
                break;
            default:
                int[] q = c.eventData;
                if (q[0] == 0) {
                    drawTextLines(20, 28, t.messages[196]);
                    break;
                }
                drawString(20, 28, t.actionLabelsA[q[1] < 9 ? 20 : q[1] == 9 ? 18 : 19]);
                drawTextLines(20, 50, t.messages[170 + q[1] * 2]);
                int city = c.findMappingIndex(q[5], q[6]);
                if (city >= 0) {
                    drawString(20, 140, t.cityNameList[city]);
                }
                if (q[1] < 9) {
                    drawString(20, 160, t.itemNameList[q[2]] + " " + Math.min(c.flags[GameCanvas.SAVE_MATERIALS + q[2] - 46], q[3]) + "/" + q[3]);
                } else {
                    drawString(20, 160, (q[0] == 2 ? 1 : 0) + "/1");
                }
                break;
        }
    }

    /** The hero's title (称号) for his fame, by GameText.rangeTable. */
    String rankName() {
        for (int i = 0; i < 13; i++) {
            if (canvas.player.fame >= GameText.rangeTable[i][0] && canvas.player.fame <= GameText.rangeTable[i][1]) {
                return canvas.gameData.rankNameList[i];
            }
        }
        return "";
    }

    /** An item record of flags at index at: its name and refine level, or nothing when empty. */
    String itemText(int[] flags, int at) {
        return flags[at] < 0 || flags[at] > 45 ? "" : canvas.gameData.itemNameList[flags[at]] + " Lv" + flags[at + 1];
    }

    void drawCursorRow(int x, int y, int width, boolean selected) {
        if (selected) {
            setColor(0x804000);
            fillBar(x, y - 1, x + width, y + 16);
        }
        setFontStyle(0, selected ? 0xFFFFFF : 0xA0A0A0, 0, 0);
    }

    /** A message text's lines ('/' breaks a line, ']' ends it). */
    void drawTextLines(int x, int y, String text) {
        int end = text.indexOf(']');
        String rest = end >= 0 ? text.substring(0, end) : text;
        for (int i = 0; rest != null; i++) {
            int cut = rest.indexOf('/');
            drawString(x, y + i * 18, cut >= 0 ? rest.substring(0, cut) : rest);
            rest = cut >= 0 ? rest.substring(cut + 1) : null;
        }
    }

    // ===== other game states =====

    void drawCharStr() {
        clearBlack();
    }

    void drawMenuScreen() {
        clearBlack();
    }

    /**
     * Skill practice (state 7): the lesson box (1), a lesson set up (0) and practised in a fight
     * like a battle's (2), and the prompts (3). Three right entries of the lesson's skill end it.
     */
    void drawSkillPractice() {
        GameCanvas c = canvas;
        switch (c.practiceStep) {
            case 0:
                if (c.tutorialDone == c.one) {
                    c.tutorialIndex = (c.tutorialIndex + 1) % c.skillNames.length;
                }
                c.matchCount = 0;
                c.tutorialDone = c.zero;
                c.startBattle();
                c.setScreenState(2);
                c.setPracticeStep(2);
                drawField();
                break;
            case 2:
                paintFight();
                int skill = c.tutorialKeys[c.tutorialIndex] - 1;
                c.drawTutorialBox(80, 8);
                setFontStyle(0, 0xFFFF00, 0, 1);
                drawString(120, 14, c.skillNames[skill] + " " + c.matchCount + "/3");
                String keys = "";
                for (int k = 0; k < c.skillLevels[skill]; k++) {
                    keys += c.skillCombos[skill][k] + " ";
                }
                drawString(120, 32, keys);
                if (c.tutorialDone == c.one) {
                    c.setPracticeStep(3);
                    c.setEvent(1, 1, 356, 5, c.zero);
                }
                break;
            default:
                drawTalk();
                break;
        }
    }

    /** The pause after the phone hid the game; a key brings it back. */
    void drawHiddenPause() {
        clearBlack();
        drawImage(canvas.textImages[2], 0, 0);
        setFontStyle(0, 0xFFFFFF, 0, 1);
        drawString(120, 150, canvas.pressAnyKeyText);
    }
}
