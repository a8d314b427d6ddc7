/*
 * Drives the game through Phone to check combat and pickups: a sword kill on stage 4 whose drop is
 * picked up and selected, fruit gains on stage 7, and switching to the potion and the shoes. Each
 * test boots its own emulated MIDlet with Continue at a saved stage. The @After hook stops it, so
 * the next test boots a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class FightTest {
    private Phone phone;

    @After
    public void stop() {
        // phone is still null when a test fails before its boot; shutdown only stops a loop that
        // is still running.
        if (phone != null) phone.shutdown();
    }

    @Test
    public void theSwordHurtsThenKillsAMonsterThatGrantsEnergyAndItsDrop() throws Exception {
        phone = Phone.continueAt(4);
        // First NPC of type 2 on row 80, or null when there is none.
        Monster niuzai = phone.monster(2, 80);
        // One press swings once 300 ms have passed without a second (the stage's start counts
        // as a press).
        Phone.sleep(300);
        phone.press('5');
        // With a description, waitFor fails the test if state 12 does not appear within 1000 ms.
        Phone.waitFor("a plain swing", () -> phone.player().state == 12, 1000);
        phone.walkTo(niuzai.tileCol - 2);
        boolean[] hurt = new boolean[1];
        // defeat blocks until the kill, and the flinch can come and go during it, so a second
        // thread polls for it. The one-element array lets the lambda hand back its result. With a
        // null description, waitFor returns false rather than failing.
        Thread watch = new Thread(() -> hurt[0] = Phone.waitFor(null, () -> niuzai.state == 3 && niuzai.hp < niuzai.maxHp, 30000));
        watch.start();
        phone.defeat(niuzai);
        // Joining before reading hurt[0] makes the watcher's write visible here.
        watch.join();
        assertTrue("the monster flinched", hurt[0]);
        assertFalse("the monster died", phone.game.npcs.contains(niuzai));
        assertEquals(50, phone.player().energy);
        // Its drop, the fire fan, lies three rows up: the first find shows its panel.
        MapSprite fan = null;
        // The last type-3 sprite wins; if there is none, fan stays null and the next line throws.
        for (Object o : phone.game.mapSprites) {
            if (((MapSprite) o).type == 3) fan = (MapSprite) o;
        }
        assertEquals(77, fan.tileY);
        phone.walkTo(fan.tileX);
        // Each jump lands on the floor above, so two jumps climb toward the fan's row; the second
        // walkTo corrects any drift from the landing.
        phone.jump();
        phone.jump();
        phone.walkTo(fan.tileX);
        // Either flag 14 is already set, or panel 38 is still on show.
        assertTrue(phone.game.events[14] || phone.game.eventId == 38);
        phone.skipPanels();
        assertEquals(1, phone.player().ammo[1]);
        // '*' changes the weapon; after the pickup it lands on 1, the fan.
        phone.press('*');
        assertEquals(1, phone.player().weapon);
    }

    private int fruitValue(MapSprite s) {
        // Energy per fruit type: 6 gives 30, 7 gives 40 and 8 gives 50. Any other type gives 0,
        // which marks the sprite as no fruit.
        return s.type == 6 ? 30 : s.type == 7 ? 40 : s.type == 8 ? 50 : 0;
    }

    @Test
    public void fruitsRaiseEnergyAndEveryThirdOneHealth() throws Exception {
        phone = Phone.continueAt(7);
        // Collected before any walking, because eaten fruits leave mapSprites.
        java.util.List<MapSprite> fruits = new java.util.ArrayList<>();
        for (Object o : phone.game.mapSprites) {
            if (fruitValue((MapSprite) o) > 0) fruits.add((MapSprite) o);
        }
        phone.walkTo(4);
        assertEquals(50, phone.player().energy);
        phone.walkTo(11);
        // Energy climbs by 40 at each of the next two fruits (50, then 90, then 130); health rises
        // by one only at the third.
        assertEquals(90, phone.player().energy);
        assertEquals(5, phone.player().health);
        phone.walkTo(34);
        phone.jump();
        assertEquals(130, phone.player().energy);
        assertEquals(6, phone.player().health);
        for (MapSprite fruit : fruits) {
            // Only the fruits at row 19, columns 4 and 11, and at row 18, column 34 (reached by
            // the jump) are eaten; every other fruit must stay.
            boolean eaten = fruit.tileY == 19 && (fruit.tileX == 4 || fruit.tileX == 11) || fruit.tileY == 18 && fruit.tileX == 34;
            assertEquals(eaten, !phone.game.mapSprites.contains(fruit));
        }
    }

    @Test
    public void starAndPoundSwitchToThePotionAndTheShoes() throws Exception {
        phone = Phone.continueAt(7);
        phone.walkTo(17);
        assertTrue("the first shoes show their panel", phone.game.shoesFound);
        assertEquals(1, phone.player().items[1]);
        phone.walkTo(52);
        assertEquals(1, phone.player().ammo[3]);
        // '*' cycles the weapon to 3, the potion, and '#' selects item 1, the shoes, which sets
        // bonusReach to 13.
        phone.press('*');
        assertEquals(3, phone.player().weapon);
        phone.press('#');
        assertEquals(1, phone.player().item);
        assertEquals(13, phone.player().bonusReach);
        // The potion: one charge, 8 s of powered play in which hits do no harm.
        phone.press('5');
        Phone.waitFor("the power-up", () -> phone.player().powered, 1000);
        // The single charge is spent, and the weapon falls back to 0.
        assertEquals(0, phone.player().ammo[3]);
        assertEquals(0, phone.player().weapon);
        int health = phone.player().health;
        // hurt is called directly; the unchanged health shows that powered play blocks the damage.
        phone.player().hurt(1, 0);
        assertEquals(health, phone.player().health);
    }
}
