/*
 * Drives the # character menu from the map: entering its pages, wearing gift sword and ring,
 * spending a level-up point, and checking the record store follows; then the equip page's rules,
 * each with its message, and the return to the inn when the menu was opened there.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The # character menu (menu 7): its entries and pages, equipping from the bag, spending the
 * points of level-ups, and the way back to where # was pressed.
 */
public class CharacterMenuTest extends MapHarness {

    /** The int at index i of the save in the record store. */
    static int saved(int i) throws Exception {
        // Record 1 of Hero_sb is read as a run of 4-byte ints, so index i lies i * 4 bytes in.
        RecordStore store = RecordStore.openRecordStore("Hero_sb", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.skipBytes(i * 4);
        return in.readInt();
    }

    /** An empty bag and no equipment; the level and points given. */
    static GameCanvas hero(int level, int points) {
        GameCanvas game = onMap();
        // With the bag and equipment cleared and stats recalculated, attack and guard can be
        // compared against a hero wearing nothing.
        game.clearBagRecords();
        game.clearEquipRecords();
        game.player.charLevel = level;
        game.player.skillPoints = points;
        game.recalcStats();
        return game;
    }

    @Test
    public void equippingAndAPointChangeTheHeroAndAreSaved() throws Exception {
        GameCanvas game = hero(1, 1);
        // 419's gifts as the game gives them: 铁剑 and 铁戒, level 1 in field 2, the slot in field 4.
        game.giveItemRecord(3, 1, 1, 1, 3, 5, 0, 4);
        game.giveItemRecord(2, 1, 1, 1, 2, 1, 3, 4);
        // Attack is read after the gifts, which only count once worn.
        int attack = game.player.hitDamage[2];
        int strength = game.player.strength;
        // Key 35 is the # key.
        key(35);
        assertEquals("# opens menu 7", 7, game.panelState);
        key(-5);
        assertEquals("人物信息", 1, game.charMenuPage);
        // The right soft key backs out of 人物信息 to the entry list, where the next entry is chosen
        // and opened.
        key(-7);
        key(-2);
        key(-5);
        assertEquals("装备/解除", 2, game.charMenuPage);
        key(-1);
        key(-1);
        key(-5);
        assertEquals("铁剑 in the weapon slot", 3, game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8]);
        assertEquals("5 * 8 / 10 + level 1 * 3 + 4 (field 6 is 0)", attack + 11, game.player.hitDamage[2]);
        // A second OK wears the next bag record, the ring, leaving the bag empty.
        key(-5);
        assertEquals("铁戒 in the ring slot", 2, game.flags[GameCanvas.SAVE_EQUIPMENT + 2 * 8]);
        assertEquals("out of the bag", 0, game.flags[GameCanvas.SAVE_BAG_COUNT]);
        // The same id is found in the stored save at 187 + 3 * 8, so equipping writes the store at
        // once, not only the flags.
        assertEquals(3, saved(187 + 3 * 8));
        key(-7);
        key(-2);
        key(-5);
        assertEquals("属性能力", 3, game.charMenuPage);
        // OK on 属性能力 spends the single point on 强壮; both the new strength and the zero points
        // reach the store.
        key(-5);
        assertEquals("强壮", strength + 1, game.player.strength);
        assertEquals(0, game.player.skillPoints);
        assertEquals(strength + 1, saved(GameCanvas.SAVE_STR));
        assertEquals(0, saved(GameCanvas.SAVE_SKILL_POINTS));
        // Two right soft keys leave the page and then the menu, back to panel state 0.
        key(-7);
        key(-7);
        assertEquals("back on the map", 0, game.panelState);
    }

    @Test
    public void theEquipmentRulesAndTheWayBackToTheCity() {
        GameCanvas game = hero(1, 0);
        // 皮护手's shop row is level 1, group 1 (attack), slot 0, power 2.
        int[] glove = game.tables.shopItems[0];
        // 皮护手 as the 铁匠铺 sells it adds to attack, as the gift record (group 1) does.
        game.giveItemRecord(0, 1, glove[0], glove[1], glove[2], glove[3], -1, -1);
        int attack = game.player.hitDamage[2];
        int guard = game.player.guard;
        game.setMenuState(7);
        game.setCharacterMenuPage(2);
        // itemSelect 8 picks the bag's first record; 3, used below, is the weapon slot.
        game.itemSelect = 8;
        key(-5);
        assertEquals("皮护手 in the 护手栏", 0, game.flags[GameCanvas.SAVE_EQUIPMENT]);
        // With power 2 and level 1: 2 * 8 / 10 is 1, plus 3, so attack rises by 4.
        assertEquals("攻 rises by its power * 8 / 10 + level * 3", attack + glove[3] * 8 / 10 + 3, game.player.hitDamage[2]);
        assertEquals("防 stays", guard, game.player.guard);
        // 青钢剑 (id 9, tier 1) has level 2, group 1, slot 3 and power 6 * 2 = 12, so a level 1 hero
        // is refused with 242.
        int[] row = game.tables.shopItems[9];
        // 青钢剑 as the 铁匠铺 sells it: its shopItems row in fields 2 to 5.
        game.giveItemRecord(9, 1, row[0], row[1], row[2], row[3], -1, -1);
        game.itemSelect = 8;
        key(-5);
        assertEquals("level 1 is below 青钢剑's level 2", 242, game.eventId);
        assertEquals(-1, game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8]);
        key(-5);
        assertEquals("the message closes", 1, game.charMenuMode);
        // At level 2 with a new bag of 铁剑 then 青钢剑, the next OK wears the first record, 铁剑.
        game.player.charLevel = 2;
        game.clearBagRecords();
        game.giveItemRecord(3, 1, 1, 1, 3, 5, 0, 4);
        game.giveItemRecord(9, 1, row[0], row[1], row[2], row[3], -1, -1);
        key(-5);
        assertEquals("铁剑 put on", 3, game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8]);
        game.itemSelect = 8;
        // Wearing 青钢剑 over 铁剑 swaps them: 铁剑 takes the bag's first place and the count stays 1.
        key(-5);
        assertEquals("青钢剑 put on", 9, game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8]);
        assertEquals("铁剑 takes its place in the bag", 3, game.flags[GameCanvas.SAVE_BAG]);
        assertEquals(1, game.flags[GameCanvas.SAVE_BAG_COUNT]);
        // Taking 青钢剑 off the weapon slot adds it as the bag's second record, at SAVE_BAG + 8.
        game.itemSelect = 3;
        key(-5);
        assertEquals("taken off", 245, game.eventId);
        assertEquals(9, game.flags[GameCanvas.SAVE_BAG + 8]);
        assertEquals("攻 as with the 皮护手 alone", attack + glove[3] * 8 / 10 + 3, game.player.hitDamage[2]);
        // The first OK closes text 245; the second tries the now empty slot and gets 243.
        key(-5);
        key(-5);
        assertEquals("nothing to take off", 243, game.eventId);
        key(-5);
        // With the bag forced full and 青钢剑 back in the slot, taking it off is refused with 246 and
        // the slot keeps it.
        game.flags[GameCanvas.SAVE_BAG_COUNT] = 20;
        game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8] = 9;
        key(-5);
        assertEquals("the bag is full", 246, game.eventId);
        assertEquals(9, game.flags[GameCanvas.SAVE_EQUIPMENT + 3 * 8]);
        key(-5);
        int strength = game.player.strength;
        // Page 3 with no points left: OK changes nothing.
        game.setCharacterMenuPage(3);
        key(-5);
        assertEquals("no points, no change", strength, game.player.strength);
        // With phase 11 and menuType 5 set, leaving page 0 with the right soft key returns to
        // panel 11 at commandId 5, the inn.
        game.phase = 11;
        game.menuType = 5;
        game.setCharacterMenuPage(0);
        key(-7);
        assertEquals(11, game.panelState);
        assertEquals("the inn", 5, game.commandId);
        game.setMenuState(0);
    }
}
