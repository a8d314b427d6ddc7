/*
 * Plays story panels and stage ends through Phone. record reads record 1 back from the "zhuxian"
 * store. endsInto waits for the exit screen (6), then for the next stage on screen 3, and then
 * compares the stored record with one built by Phone.save, so that stage number and story flags
 * are checked byte for byte. Stage ends come from a door, a closing panel, a powered exit and a
 * boss's key; the final boss leads into the ending. Each test runs its own Phone, and the @After
 * hook stops it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Story panels, every kind of stage end with its fade and save, the ending, pause and game over. */
public class StoryTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.shutdown();
    }

    private static byte[] record() throws Exception {
        // The store is opened without creating it, so a game that never saved makes the call throw
        // and the test fail.
        RecordStore rs = RecordStore.openRecordStore("zhuxian", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** The stage ends through the exit, the wave fade and the save into the next stage. */
    private void endsInto(int next, byte[] saved) throws Exception {
        Phone.waitFor("the exit", () -> phone.game.screen == 6, 15000);
        // 15 s allows for the fade and the loading of the next stage.
        Phone.waitFor("stage " + next, () -> phone.game.screen == 3 && phone.game.stage == next, 15000);
        assertArrayEquals(saved, record());
    }

    @Test
    public void aPanelScrollsLineByLineAndItsChainSetsItsFlag() throws Exception {
        phone = Phone.continueAt(1);
        phone.walkTo(8);
        phone.game.keyPressed(Phone.RIGHT);
        Phone.waitFor("the master's panel", () -> phone.game.subState == 4, 3000);
        phone.game.keyReleased(Phone.RIGHT);
        assertEquals(0, phone.game.eventId);
        // Counts the lines of panel 0 wrapped to 124 px in Font.getFont(0, 0, 8). The test expects
        // lines - 2 presses to each scroll one line, and the next press to move on to panel 1.
        int lines = GameCanvas.wrapText(phone.game.storyLines[0], 124, Font.getFont(0, 0, 8)).length;
        for (int i = 0; i < lines - 2; i++) {
            phone.press('5');
            // scrolling is set right after the press and clears once the line has moved, while the
            // panel stays at 0.
            assertTrue(phone.game.scrolling);
            Phone.waitFor("one line", () -> !phone.game.scrolling, 2000);
            assertEquals(0, phone.game.eventId);
        }
        phone.press('5');
        assertEquals(1, phone.game.eventId);
        // Flag 0 is still unset after panel 1; it is set only once the chain is skipped through to
        // panel 3.
        assertFalse(phone.game.events[0]);
        phone.skipPanels();
        assertTrue("panel 3 sets flag 0", phone.game.events[0]);
        assertEquals("and gives a talisman", 1, phone.player().ammo[2]);
        // '*' then switches to weapon 2, the talisman.
        phone.press('*');
        assertEquals(2, phone.player().weapon);
    }

    @Test
    public void aDoorEndsStageTwo() throws Exception {
        phone = Phone.continueAt(2);
        phone.walkTo(94);
        endsInto(3, Phone.save(3));
        // After the door at column 94, stage 3 opens on panel 41.
        assertEquals("stage 3 opens with a panel", 41, phone.game.eventId);
    }

    @Test
    public void aClosingPanelEndsStageEight() throws Exception {
        phone = Phone.continueAt(8);
        // Holding LEFT from the start carries the player into the NPC, whose panel 20 opens the
        // chain that ends the stage.
        phone.game.keyPressed(Phone.LEFT);
        Phone.waitFor("the NPC's panel", () -> phone.game.subState == 4, 5000);
        phone.game.keyReleased(Phone.LEFT);
        assertEquals(20, phone.game.eventId);
        phone.skipPanels();
        endsInto(9, Phone.save(9));
    }

    @Test
    public void thePoweredExitEndsStageFive() throws Exception {
        phone = Phone.continueAt(5);
        // Stage 5 opens on panel 42, which walkTo skips before walking.
        assertEquals(42, phone.game.eventId);
        phone.walkTo(7);
        // The old man's panels end with Xiaoqian beside the player, and hers with the exit.
        Phone.waitFor("Xiaoqian's panel", () -> phone.game.eventId == 13, 3000);
        phone.skipPanels();
        // State 19 is the powered exit the test waits for; flags 2 and 3 are set by then.
        Phone.waitFor("the powered exit", () -> phone.player().state == 19, 3000);
        assertTrue(phone.game.events[2] && phone.game.events[3]);
        // save(6, 2, 3) sets data[4] and data[5], the bytes for events[2] and events[3].
        endsInto(6, Phone.save(6, 2, 3));
    }

    @Test
    public void stageTwelvesBossEndsInTheEndingAndTheMenu() throws Exception {
        phone = Phone.continueAt(12);
        // Like a player, the test tries again from the game-over prompt should the boss win.
        for (int tries = 0; tries < 3 && phone.game.subState != 3; tries++) {
            if (phone.game.subState == 2) {
                phone.press(Phone.SOFT_LEFT);
                phone.waitForStage();
            }
            phone.skipPanels();
            phone.defeat(phone.monster(13, 10));
            phone.skipPanels();
            // A null description lets this wait time out quietly, leaving the loop to try again.
            Phone.waitFor(null, () -> phone.game.subState >= 2, 5000);
        }
        Phone.waitFor("the ending", () -> phone.game.subState == 3, 5000);
        assertTrue(phone.game.events[6] && phone.game.events[7]);
        phone.press(Phone.SOFT_RIGHT);
        phone.toMenu();
    }

    @Test
    public void pauseResumesAndQuitsToTheMenu() throws Exception {
        phone = Phone.continueAt(2);
        // The right soft key toggles pause (subState 1); holding LEFT for 500 ms while paused must
        // not move the player.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, phone.game.subState);
        int x = phone.worldX();
        phone.hold(Phone.LEFT, 500);
        assertEquals("nothing moves while paused", x, phone.worldX());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.game.subState);
        // Hiding the app pauses it too.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(1, phone.game.subState);
        phone.press(Phone.SOFT_LEFT);
        phone.toMenu();
        // Quitting from pause with the left soft key clears the player to null.
        assertEquals(null, phone.game.player);
    }

    @Test
    public void gameOverRetriesTheStageOrGoesToTheMenu() throws Exception {
        phone = Phone.continueAt(2);
        // Walking to column 75 reaches a death tile. The left soft key then restarts stage 2 with
        // the player at column 84, and on the second game over the right soft key goes to the
        // menu.
        phone.walkTo(75);
        Phone.waitFor("the death tile's game over", () -> phone.game.subState == 2, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStage();
        assertEquals(2, phone.game.stage);
        assertEquals(84, phone.player().tileCol);
        assertEquals(0, phone.game.subState);
        phone.walkTo(75);
        Phone.waitFor("the second game over", () -> phone.game.subState == 2, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.toMenu();
    }

    @Test
    public void aRetriedStageThreeKeepsItsDoorShutUntilTheBossFalls() throws Exception {
        // The save carries flag 8, yet after the opening panels events[8] is false, so the door at
        // column 24 stays shut.
        phone = Phone.continueAt(3, 8);
        phone.skipPanels();
        assertFalse(phone.game.events[8]);
        phone.walkTo(24);
        Phone.sleep(500);
        assertFalse("the door is shut", phone.player().stageCleared);
        phone.walkTo(100);
        // The boss is the type-11 monster on row 10; killing it sets events[8].
        phone.defeat(phone.monster(11, 10));
        phone.skipPanels();
        assertTrue("the boss's key", phone.game.events[8]);
        phone.walkTo(24);
        // Met Xiaoqian (1) and holds the key (8); panel 39, the sword's lesson, came with the boss.
        endsInto(4, Phone.save(4, 1, 8, 15));
    }
}
