/*
 * Checks the title menu through key presses: the splash leading into the menu, the row order with
 * and without a save, Help paging, About, and Exit writing the save before the MIDlet ends. move
 * presses a key, then waits for the menu to settle before reading menuMode. Each test starts its
 * own Phone, and the @After hook stops whatever is still running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.shutdown();
    }

    private void move(int key, int expectedMode) {
        phone.press(key);
        // toMenu waits for screen 1 with menuTimer at 0, so menuMode is read only after the move
        // has settled.
        phone.toMenu();
        assertEquals(expectedMode, phone.game.menuMode);
    }

    @Test
    public void splashEndsInMenuWithoutContinue() throws Exception {
        phone = new Phone(null);
        phone.toMenu();
        // When the menu is reached, the splash has run to step 3 and images[4] is loaded.
        assertEquals(3, phone.game.splashStep);
        assertNotNull(phone.game.images[4]);
        assertEquals(0, phone.game.menuMode);
        // Without a save the moves skip Continue (1); the Settings row (4) is always skipped.
        move(Phone.DOWN, 2);
        move(Phone.RIGHT, 3);
        move(Phone.DOWN, 5);
        move(Phone.DOWN, 0);
        move(Phone.UP, 5);
        move(Phone.LEFT, 3);
        move(Phone.UP, 2);
        move(Phone.UP, 0);
    }

    @Test
    public void continueIsOfferedWithASave() throws Exception {
        phone = new Phone(Phone.save(4));
        phone.toMenu();
        assertTrue(phone.game.hasSave);
        // With a save, Continue (1) sits between rows 0 and 2.
        move(Phone.DOWN, 1);
        move(Phone.DOWN, 2);
        move(Phone.UP, 1);
        move(Phone.UP, 0);
    }

    @Test
    public void helpTurnsItsThreePagesAndReturns() throws Exception {
        phone = new Phone(null);
        phone.toMenu();
        move(Phone.DOWN, 2);
        // FIRE on the Help row opens mode 10 at offset 0.
        phone.press(Phone.FIRE);
        assertEquals(10, phone.game.menuMode);
        assertEquals(0, phone.game.textOffset);
        // Both '5' and FIRE turn the page, moving textOffset by 8 (0, 8, 16); the press after the
        // third page returns to row 2 with the offset reset to 0.
        phone.press('5');
        assertEquals(8, phone.game.textOffset);
        phone.press(Phone.FIRE);
        assertEquals(16, phone.game.textOffset);
        phone.press(Phone.FIRE);
        phone.toMenu();
        assertEquals(2, phone.game.menuMode);
        assertEquals(0, phone.game.textOffset);
        // The right soft key leaves at once.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(10, phone.game.menuMode);
        phone.press(Phone.SOFT_RIGHT);
        phone.toMenu();
        assertEquals(2, phone.game.menuMode);
    }

    @Test
    public void aboutReturnsToTheMenu() throws Exception {
        phone = new Phone(null);
        phone.toMenu();
        move(Phone.DOWN, 2);
        move(Phone.DOWN, 3);
        // FIRE on row 3 opens About (mode 11), and '5' closes it.
        phone.press(Phone.FIRE);
        assertEquals(11, phone.game.menuMode);
        phone.press('5');
        phone.toMenu();
        assertEquals(3, phone.game.menuMode);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(11, phone.game.menuMode);
        phone.press(Phone.SOFT_RIGHT);
        phone.toMenu();
        assertEquals(3, phone.game.menuMode);
    }

    @Test
    public void exitSavesRecordOneAndEndsTheMidlet() throws Exception {
        // save(7, 3) gives a 22-byte record with data[0] = 7 and data[5] = 1.
        phone = new Phone(Phone.save(7, 3));
        phone.toMenu();
        // Up from row 0 wraps to Exit (5).
        move(Phone.UP, 5);
        phone.press(Phone.FIRE);
        // ended turns true once MIDletBridge holds no context for the MIDlet.
        Phone.waitFor("the MIDlet to end", phone::ended, 5000);
        RecordStore rs = RecordStore.openRecordStore("zhuxian", false);
        // Exactly one record, equal to the one loaded, so Exit rewrote record 1 instead of adding
        // a second.
        assertEquals(1, rs.getNumRecords());
        assertArrayEquals(Phone.save(7, 3), rs.getRecord(1));
        rs.closeRecordStore();
    }
}
