/*
 * Leaves level 3 through item 5 of the in-game menu and checks that the main menu now stops on
 * Continue and that choosing it plays level 3 again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: after leaving a level through the in-game menu, Continue resumes that level. */
public class ContinueTest {
    @Test
    public void continueResumesTheLevelLeftThroughTheInGameMenu() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        Phone.playLevel(3);

        Phone.gameMenu(5);
        Phone.waitFor("the main menu", () -> GameCanvas.inMenu && game.menu.running);
        // Up then down comes back to index 1 only because Continue is no longer skipped.
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals("Continue is no longer skipped", 1, game.menu.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> !GameCanvas.inMenu && game.gameActive);
        assertEquals(3, GameData.level);
    }
}
