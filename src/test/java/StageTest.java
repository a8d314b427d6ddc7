/*
 * Loads each of stages 1 to 12 through Continue, one after another, and checks that the player,
 * every monster and every map object stand on a cell holding the player's first solid tile. Each
 * stage gets its own Phone, and the finally block shuts it down so a failing stage leaves no
 * MIDlet running when the next one boots.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest {
    /** Every stage loads from Continue, its player, monsters and objects standing on floors. */
    @Test
    public void everyStageLoadsWithItsPlayerOnAFloor() throws Exception {
        for (int stage = 1; stage <= 12; stage++) {
            Phone phone = Phone.continueAt(stage);
            try {
                phone.skipPanels();
                // skipPanels may return before the player has a position, so this waits until
                // tileRow is past 0.
                Phone.waitFor("the player's first step", () -> phone.player().tileRow > 0, 2000);
                GameCanvas game = phone.game;
                Player2 player = phone.player();
                // The cell each thing is placed at must hold this tile value; the player's state
                // must also be 0.
                int solid = player.solidTiles[0];
                String where = "stage " + stage + ": ";
                assertEquals(where + "player", solid, game.tileMap.getTile(player.tileRow, player.tileCol));
                assertEquals(where + "player state", 0, player.state);
                for (Object o : game.npcs) {
                    Monster m = (Monster) o;
                    assertEquals(where + "monster at " + m.tileRow + "," + m.tileCol, solid, game.tileMap.getTile(m.tileRow, m.tileCol));
                }
                for (Object o : game.mapSprites) {
                    MapSprite s = (MapSprite) o;
                    assertEquals(where + "object at " + s.tileY + "," + s.tileX, solid, game.tileMap.getTile(s.tileY, s.tileX));
                }
            } finally {
                phone.shutdown();
            }
        }
    }
}
