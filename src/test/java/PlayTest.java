/*
 * Checks movement on the stages: a new game entering stage 1, Continue restoring saved flags,
 * walking with the view scrolling and the tile buffer redrawn, a jump up, a drop through a hole,
 * and a ride on a platform. sprite looks up a map object by type and tile cell, which is how the
 * tests find the master (type 11) and the platform (type 9).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) phone.shutdown();
    }

    /**
     * Returns the first object matching type, row and column, or null.
     */
    private MapSprite sprite(int type, int row, int col) {
        for (Object o : phone.game.mapSprites) {
            MapSprite s = (MapSprite) o;
            if (s.type == type && s.tileY == row && s.tileX == col) return s;
        }
        return null;
    }

    @Test
    public void newGameSkipsTheOpeningTextIntoStageOne() throws Exception {
        phone = new Phone(null);
        phone.toMenu();
        phone.press(Phone.FIRE);
        // Screen -1 is still showing 500 ms after FIRE, so the opening text waits for a key before
        // stage 1 loads.
        assertEquals(-1, phone.game.screen);
        Phone.sleep(500);
        assertEquals(-1, phone.game.screen);
        phone.press('5');
        phone.waitForStage();
        assertEquals(1, phone.game.stage);
        assertEquals(22, phone.player().tileRow);
        assertEquals(5, phone.player().tileCol);
        assertEquals(0, phone.player().state);
        // Stage 1 starts with five NPCs.
        assertEquals(5, phone.game.npcs.size());
        assertTrue("the master waits at row 22, column 13", sprite(11, 22, 13) != null);
    }

    @Test
    public void continueLoadsTheSavedStageWithItsFlags() throws Exception {
        // The flag argument 0 sets data[2], which loads as events[0].
        phone = Phone.continueAt(1, 0);
        assertEquals(1, phone.game.stage);
        assertTrue(phone.game.events[0]);
        assertEquals(22, phone.player().tileRow);
        assertTrue("with flag 0 the master has been met", sprite(11, 22, 13) == null);
    }

    @Test
    public void walkingMovesTheViewAndThePlayer() throws Exception {
        phone = Phone.continueAt(2);
        MapScroller map = phone.game.tileMap;
        for (int r = 0; r < map.mapHeight; r++)
            for (int c = 60; c <= 76; c++) map.foregroundLayer[r][c] = map.backgroundLayer[r][c] = 0;
        int viewX = phone.game.viewX, x = phone.worldX();
        phone.walkTo(78);
        assertEquals(78, phone.player().tileCol);
        assertEquals(16, phone.player().tileRow);
        // The walk goes left: worldX must drop by more than 80 px, and the view must follow by
        // more than 40.
        assertTrue(phone.worldX() < x - 80);
        assertTrue("the view follows", phone.game.viewX < viewX - 40);
        // A column with no tile in either layer scrolls in empty, not with the tiles it replaced.
        int[] cell = new int[16 * 16];
        // Reads the 16x16 cell at buffer column tileCol % colsInBuffer; each of its 256 pixels
        // must be white once alpha is masked off.
        map.bufferImage.getRGB(cell, 0, 16, map.tileCol % map.colsInBuffer * 16, 0, 16, 16);
        for (int pixel : cell) assertEquals(0xFFFFFF, pixel & 0xFFFFFF);
    }

    @Test
    public void aJumpLandsOnTheFloorAboveAndAHoleDropsToTheOneBelow() throws Exception {
        phone = Phone.continueAt(2);
        // Starting on row 16, the jump lands on row 15.
        phone.jump();
        assertEquals(15, phone.player().tileRow);
        assertEquals(0, phone.player().state);
        // descendTo walks one column past the hole nearest column 80 on the current row and drops
        // through it.
        phone.descendTo(16, 80);
        assertEquals(16, phone.player().tileRow);
        assertEquals(0, phone.player().state);
    }

    @Test
    public void aPlatformCarriesThePlayer() throws Exception {
        phone = Phone.continueAt(8);
        MapSprite platform = sprite(9, 8, 21);
        phone.walkTo(20);
        // Waits until the platform is within 8 px of the player horizontally before jumping onto
        // it.
        Phone.waitFor(null, () -> Math.abs(platform.pixelX - phone.worldX()) < 8, 5000);
        phone.hold(Phone.UP, 150);
        Phone.waitFor("the platform to take the player", () -> platform.state == 1, 2000);
        // While the platform has state 1, the player is flagged disabled.
        assertTrue(phone.player().disabled);
        int gap = platform.pixelX - phone.worldX(), from = phone.worldX();
        Phone.waitFor("the ride", () -> Math.abs(phone.worldX() - from) >= 16, 3000);
        // After at least 16 px of travel, the gap between player and platform must stay within 2
        // px, which shows the player moving with it.
        assertEquals(gap, platform.pixelX - phone.worldX(), 2);
        assertEquals(8, phone.player().tileRow);
        assertFalse(phone.player().state == 7);
    }
}
