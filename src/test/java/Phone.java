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

    /** Boots with the stage saved and chooses Continue in the menu. */
    static Phone continueAt(int stage, int... flags) throws Exception {
        Phone phone = new Phone(save(stage, flags));
        phone.toMenu();
        phone.press(DOWN);
        phone.toMenu();
        phone.press(FIRE);
        phone.waitForStage();
        return phone;
    }

    void waitForStage() {
        waitFor("the stage", () -> game.screen == 3 && (game.subState == 4 || player().tileRow > 0), 15000);
    }

    Player2 player() {
        return game.player;
    }

    int worldX() {
        return game.player.posX + game.viewX;
    }

    /** Presses OK through every story panel on show. */
    void skipPanels() {
        for (int i = 0; i < 80 && game.screen == 3 && game.subState == 4; i++) press(FIRE);
        waitFor(null, () -> playing() && player().tileRow > 0, 1000);
    }

    boolean playing() {
        return game.screen == 3 && game.subState == 0 && game.player != null;
    }

    /** Walks along the floor until the player stands in the column (or falls off the floor). */
    void walkTo(int col) {
        skipPanels();
        int row = player().tileRow;
        for (int i = 0; i < 20 && playing() && player().tileCol != col && player().tileRow == row; i++) {
            int key = col > player().tileCol ? RIGHT : LEFT;
            int distance = Math.abs(col - player().tileCol);
            game.keyPressed(key);
            if (distance > 2) {
                waitFor(null, () -> !playing() || Math.abs(col - player().tileCol) <= 1 || player().tileRow != row, 20000);
            } else {
                // One step at a time near the column: let go as soon as the player moves.
                int x = worldX();
                if (!waitFor(null, () -> !playing() || worldX() != x, 1000)) i = 20;   // at the map's edge
            }
            game.keyReleased(key);
            waitFor(null, () -> !playing() || player().state == 0, 2000);
            skipPanels();
        }
    }

    /** Turns the player to face right (0) or left (1), as a short press the other way does. */
    void face(int facing) {
        int key = facing == 0 ? RIGHT : LEFT;
        game.keyPressed(key);
        waitFor(null, () -> player().facing == facing, 1000);
        game.keyReleased(key);
        sleep(120);
    }

    /**
     * Hits the monster with the sword's special attack, which reaches both ways, until it dies;
     * out of reach, the player goes to the monster's column, where it cannot strike.
     */
    void defeat(Monster monster) {
        for (int i = 0; i < 120 && game.npcs.contains(monster) && playing(); i++) {
            if (Math.abs(monster.x - worldX()) > 20 + monster.halfWidth / 2) walkTo(monster.tileCol);
            doubleTap('5');
            waitFor(null, () -> monster.state == 3 || monster.state == 4, 600);
            skipPanels();
        }
    }

    Monster monster(int type, int row) {
        for (Object o : game.npcs) {
            Monster m = (Monster) o;
            if (m.type == type && m.tileRow == row) return m;
        }
        return null;
    }

    /** Jumps straight up and waits until the player stands again. */
    void jump() {
        hold(UP, 150);
        waitFor("the landing", () -> player().state == 0 || game.subState != 0, 5000);
    }

    /** Drops through holes of the floors on the way down until the player stands on the row. */
    void descendTo(int row, int col) {
        for (int i = 0; i < 30 && playing() && player().tileRow < row; i++) {
            int r = player().tileRow, c = player().tileCol, hole = -1;
            for (int h = 1; h < game.tileMap.mapWidth - 1; h++)
                if (game.tileMap.getTile(r, h) == 0 && (hole < 0 || Math.abs(h - col) < Math.abs(hole - col))) hole = h;
            // Walking on past the hole's column, the player drops through it.
            walkTo(hole + (hole < c ? -1 : 1));
            waitFor(null, () -> !playing() || player().tileRow != r && player().state == 0, 3000);
        }
        walkTo(col);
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

    /** Two presses within the game's 300 ms: the sword's special attack. */
    void doubleTap(int keyCode) {
        for (int i = 0; i < 2; i++) {
            game.keyPressed(keyCode);
            int held = game.keyState;
            waitFor(null, () -> game.keyState != held, 1000);
            game.keyReleased(keyCode);
        }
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
