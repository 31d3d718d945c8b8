/*
 * Drops the player's health to 5 and puts him on a hazard. The test waits for the lost-level
 * prompt, then presses fire and checks that level 1 starts again with full health and at x 40.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: when the player dies the level is lost; 5 plays it again. */
public class LoseTest {
    @Test
    public void thePlayerDiesAndFiveRetriesTheLevel() {
        GameCanvas game = Phone.play();
        game.actors[12][0] = 5;
        int hazard = Phone.find(11);
        Phone.place(game.actors[1][hazard], game.actors[2][hazard]);
        Phone.waitFor("the prompt", () -> game.overlayActive && game.promptVisible);
        assertFalse(game.levelWon);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the retry", () -> game.gameActive && game.actors[12][0] == 100);
        assertEquals(1, GameData.level);
        assertEquals(40, game.actors[1][0]);
    }
}
