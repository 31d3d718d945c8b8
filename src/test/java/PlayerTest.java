/*
 * Plays one level with the enemies removed and moves the player by key presses, checking his x
 * (row 1) and y (row 2) against the level's fixed spots: ground at 180, a ladder at 440 up to a
 * platform at 100, and a step at 720. shot scans the live bullets for a given damage.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: the player walks, jumps, climbs, crouches and shoots; the camera follows; * pauses. */
public class PlayerTest {
    static GameCanvas game;

    @BeforeClass
    public static void playWithoutEnemies() {
        game = Phone.play();
        Phone.removeEnemies();
    }

    @Test
    public void walksBothWaysAndTheCameraFollows() {
        Phone.place(100, 180);
        int camera = game.cameraX;
        Phone.hold(Phone.RIGHT, 800);
        assertTrue(game.actors[1][0] > 120);
        assertTrue(game.cameraX > camera);
        int x = game.actors[1][0];
        Phone.hold(Phone.LEFT, 500);
        assertTrue(game.actors[1][0] < x);
    }

    @Test
    public void jumpsAndLandsOnTheGround() {
        Phone.place(100, 180);
        // keyPressed and keyReleased are called directly so that UP stays held until the player
        // rises above 170.
        game.keyPressed(Phone.UP);
        Phone.waitFor("the jump", () -> game.actors[2][0] < 170);
        game.keyReleased(Phone.UP);
        Phone.waitFor("the landing", () -> game.actors[2][0] == 180);
    }

    @Test
    public void aStepTallerThanHalfATileStopsTheWalk() {
        Phone.place(660, 180);
        Phone.hold(Phone.RIGHT, 1500);
        // With 10 of room the player's edge stops short of 720, and y staying at 180 shows he
        // never stepped up.
        assertTrue("stopped before the step at 720", game.actors[1][0] + 10 < 720);
        assertEquals(180, game.actors[2][0]);
    }

    @Test
    public void climbsTheLadderOntoThePlatformAndBackDown() {
        Phone.place(440, 180);
        // Three seconds of UP on the ladder is enough to reach the platform at 100.
        Phone.hold(Phone.UP, 3000);
        assertEquals("on the platform", 100, game.actors[2][0]);
        Phone.place(440, 100);
        Phone.hold(Phone.DOWN, 3000);
        assertEquals(180, game.actors[2][0]);
    }

    @Test
    public void crouchesAndShootsAndTheStrongShotUsesAmmo() {
        Phone.place(100, 180);
        Phone.press(Phone.DOWN);
        // Row 5 of the player holds 2 while he crouches.
        assertEquals("crouching", 2, game.actors[5][0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a shot", () -> shot(10));
        Phone.sleep(500);

        // With 2 strong shots, key 48 (KEY_NUM0) fires one of damage 100 and leaves 1.
        game.counters[0][1] = 2;
        Phone.press(48);
        Phone.waitFor("a strong shot", () -> shot(100));
        assertEquals(1, game.counters[0][1]);
    }

    static boolean shot(int damage) {
        // A bullet counts when row 0 is 1 and row 9 holds the wanted damage; only the first
        // projectileCount slots are scanned.
        for (int b = 0; b < game.projectileCount; b++) if (game.bullets[0][b] == 1 && game.bullets[9][b] == damage) return true;
        return false;
    }

    @Test
    public void starPausesAndThenTheArrowsPanTheCamera() {
        Phone.place(300, 180);
        // Key 42 is KEY_STAR; while paused an arrow moves the camera by 10 and leaves the player
        // at 300.
        Phone.press(42);
        assertTrue(game.pauseState);
        int camera = game.cameraX;
        Phone.press(Phone.RIGHT);
        assertEquals(camera + 10, game.cameraX);
        assertEquals(300, game.actors[1][0]);
        Phone.press(42);
        assertFalse(game.pauseState);
    }
}
