import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, as the run command starts it in the window,
 * and presses the phone's keys on the GameCanvas that the MIDlet shows.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final GameMidlet midlet;
    final GameCanvas game;

    /** save, when given, is written as record 1 of "zhuxian" before the splash reads it. */
    Phone(byte[] save) throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        if (save != null) {
            RecordStore rs = RecordStore.openRecordStore("zhuxian", true);
            rs.addRecord(save, 0, save.length);
            rs.closeRecordStore();
        }
        waitFor("the game canvas", () -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas, 5000);
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** The saved record: stage, shoes flag, then the 20 story flags. */
    static byte[] save(int stage, int... flags) {
        byte[] data = new byte[22];
        data[0] = (byte) stage;
        for (int f : flags) data[2 + f] = 1;
        return data;
    }

    void toMenu() {
        waitFor("the menu", () -> game.screen == 1 && game.menuTimer == 0, 10000);
    }

    /** Holds a key until the game has read it, or for one second, then lets it go. */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        int held = game.keyState;
        waitFor(null, () -> game.keyState != held, 1000);
        game.keyReleased(keyCode);
        sleep(120);
    }

    void hold(int keyCode, long ms) {
        game.keyPressed(keyCode);
        sleep(ms);
        game.keyReleased(keyCode);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the condition; fails the test with what when it does not come in time. */
    static boolean waitFor(String what, BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                if (what != null) fail("timed out waiting for " + what);
                return false;
            }
            sleep(10);
        }
        return true;
    }

    boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Stops the game loop the way the menu's Exit does, if it still runs. */
    void shutdown() {
        if (!ended()) {
            game.running = false;
            waitFor("the MIDlet to end", this::ended, 5000);
        }
    }
}
