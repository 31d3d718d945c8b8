/*
 * Plays one level and runs four tests in name order on the same game. The tests move the player
 * with Phone.place and set row 12 of actors, which holds health, to check harm. Kinds are read
 * from row 0, with a dead actor's kind negated.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: enemies come for the player and fight; shots and bombs hurt them; falling hurts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the guard fights, then is blown up; the fall is last, without enemies
public class EnemyTest {
    /**
     * Shared by all four tests, so each one starts where the one before it left off.
     */
    static GameCanvas game;

    @BeforeClass
    public static void play() {
        game = Phone.play();
    }

    @Test
    public void aGuardWalksUpToThePlayerAndHurtsHim() {
        int guard = Phone.find(2);
        int x = game.actors[1][guard];
        Phone.place(x - 100, 180);
        // Full health first, so any blow shows as a drop below 100.
        game.actors[12][0] = 100;
        Phone.waitFor("a blow", () -> game.actors[12][0] < 100);
        // The guard's x differing from where it started shows it moved toward the player, who
        // stands 100 to its left.
        assertTrue("walked up", Math.abs(game.actors[1][guard] - x) > 0);
    }

    @Test
    public void shotsHurtTheShooterUntilHeDies() {
        int shooter = Phone.find(3);
        Phone.place(game.actors[1][shooter] + 60, 180);
        // Row 4 of the player is set to 1 here, with the shooter to the player's left, and to 0 in
        // the bomb test, where the bomb is to the right.
        game.actors[4][0] = 1;
        Phone.press(Phone.FIRE);
        Phone.waitFor("a hit", () -> game.actors[12][shooter] < 20);
        Phone.shoot(shooter);
        // Kind 3 turned into -3 is how a dead shooter shows.
        assertEquals(-3, game.actors[0][shooter]);
    }

    @Test
    public void aShotBombExplodesAndHurtsTheGuardNearIt() {
        int bomb = Phone.find(22);
        int guard = Phone.find(2);
        // Puts the guard 20 to the right of the bomb so that it stands near the blast.
        game.actors[1][guard] = game.actors[1][bomb] + 20;
        int health = game.actors[12][guard];
        // Up to 30 shots, stopping once the bomb's health reaches 0.
        for (int shot = 0; shot < 30 && game.actors[12][bomb] > 0; shot++) {
            Phone.place(game.actors[1][bomb] - 100, 180);
            game.actors[4][0] = 0;
            Phone.press(Phone.DOWN); // the bomb is low: crouch
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the blast", () -> game.actors[12][guard] < health);
        assertEquals(-22, game.actors[0][bomb]);
    }

    @Test
    public void whenFallingThePlatformsHeightDoesNoHarmAndMoreDoes() {
        Phone.removeEnemies();
        Phone.place(100, 100);
        game.actors[12][0] = 100;
        // Placed at y 100, the player drops 80 to the ground at 180, the platform's height; the
        // 300 ms wait lets any damage be applied.
        Phone.waitFor("the landing", () -> game.actors[2][0] == 180);
        Phone.sleep(300);
        assertEquals(100, game.actors[12][0]);
        // From y 80 the fall is 100, more than a platform, and health must drop.
        Phone.place(100, 80);
        Phone.waitFor("the landing", () -> game.actors[2][0] == 180);
        Phone.sleep(300);
        assertTrue(game.actors[12][0] < 100);
    }
}
