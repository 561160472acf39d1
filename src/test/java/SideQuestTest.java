/*
 * Walks the inn's quest dialog through commandId and eventId checks. Each offer is made
 * deterministic by overwriting missionOffers[0] after rollMissions. readFirstOffer starts from the
 * city menu and stops at the accept prompt, so each test here answers it with key 49. Quest
 * progress is kept in eventData and in the save flags at SAVE_SIDE_QUEST.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 客栈 → 任务: taking an offer, replacing a running quest, and handing a finished one in. */
public class SideQuestTest extends CityHarness {

    /** From the city menu: the inn's quest list, the first offer read through to 接受任务吗. */
    static void readFirstOffer() {
        enter(4);
        press(-2);
        press(-5);
        assertEquals("the four offers", 23, canvas.commandId);
        press(-5);
        assertEquals("the requester's line", 24, canvas.commandId);
        press(-5);
        assertEquals("the details", 25, canvas.commandId);
        press(-5);
        assertEquals(192, canvas.eventId);
    }

    @Test
    public void aCollectionQuestIsTakenKeptAndHandedInForItsReward() {
        GameCanvas game = toCity(1, 0);
        // With no quest running, accepting leads straight to 194 rather than to the replacement
        // prompt the second test reaches.
        game.clearQuestState();
        game.rollMissions();
        // The offer is fixed so that its values reappear later: 62 in the save and 400 as the gold
        // paid.
        game.missionOffers[0] = new int[]{1, 62, 2, 400, 1, -2};
        int fame = game.player.fame;
        readFirstOffer();
        press(49);
        assertEquals(194, game.eventId);
        assertEquals("kept in the save", 1, game.flags[GameCanvas.SAVE_SIDE_QUEST]);
        assertEquals(62, game.flags[GameCanvas.SAVE_SIDE_QUEST + 2]);
        press(-5);
        press(-7);
        press(-7);

        // Setting flag 183 to 2 counts the collection as done, and handing the quest in sets the
        // flag back to 0.
        game.flags[183] = 2;
        enter(4);
        assertEquals("the requester's thanks", 27, game.commandId);
        press(-5);
        press(-5);
        assertEquals(5, game.commandId);
        assertEquals(400, game.player.money);
        assertEquals(fame + 1, game.player.fame);
        assertEquals("the items are taken", 0, game.flags[183]);
        assertEquals(0, game.eventData[0]);
    }

    @Test
    public void replacingARunningQuestCostsFame() {
        GameCanvas game = toCity(1, 0);
        game.rollMissions();
        game.missionOffers[0] = new int[]{1, 62, 2, 400, 1, -2};
        // These entries make a quest already running, and the -3 in slot 8 matches the fame lost
        // on replacing it.
        game.eventData[0] = 1;
        game.eventData[1] = 2;
        game.eventData[8] = -3;
        int fame = game.player.fame;
        readFirstOffer();
        press(49);
        assertEquals(389, game.eventId);
        press(-5);
        press(49);
        assertEquals(fame - 3, game.player.fame);
        assertEquals("the new quest runs", 1, game.eventData[1]);
    }
}
