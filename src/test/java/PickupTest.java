/*
 * Plays one level with the enemies removed, so that only pickups and the hazard change health.
 * Each test walks the player onto one kind of item, found by kind with Phone.find.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: health, ammo and gems are picked up; a hazard hurts. */
public class PickupTest {
    static GameCanvas game;

    @BeforeClass
    public static void playWithoutEnemies() {
        game = Phone.play();
        Phone.removeEnemies();
    }

    static void walkOnto(int slot) {
        // The player starts 30 to the left at the item's height, and walking right for 500 ms is
        // meant to carry him over it.
        Phone.place(game.actors[1][slot] - 30, game.actors[2][slot]);
        Phone.hold(Phone.RIGHT, 500);
    }

    @Test
    public void healthIsLeftAtFullHealthAndRestoresUpToAHundred() {
        int health = Phone.find(8);
        game.actors[12][0] = 100;
        walkOnto(health);
        // At 100 health the item keeps kind 8 and stays in the level.
        assertEquals("left where it is", 8, game.actors[0][health]);
        game.actors[12][0] = 70;
        walkOnto(health);
        // From 70 the pickup caps health at 100, and the slot's kind becomes 0.
        assertEquals(100, game.actors[12][0]);
        assertEquals("taken", 0, game.actors[0][health]);
    }

    @Test
    public void ammoGivesTwoStrongShots() {
        // Row 1 of counters is the strong-shot count that kind 9 raises by 2.
        int shots = game.counters[0][1];
        walkOnto(Phone.find(9));
        assertEquals(shots + 2, game.counters[0][1]);
    }

    @Test
    public void gemsAreCountedDown() {
        int left = game.gemsLeft;
        walkOnto(Phone.find(7));
        assertEquals(left - 1, game.gemsLeft);
    }

    @Test
    public void theHazardHurts() {
        game.actors[12][0] = 100;
        walkOnto(Phone.find(11));
        assertTrue(game.actors[12][0] < 100);
    }
}
