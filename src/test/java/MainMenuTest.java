/*
 * Walks the main menu's seven items with up and down, checks the wrap-around and the skipped
 * Continue (index 1), then quits with the right soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the main menu wraps around, skips Continue while there is nothing to continue, and quits. */
public class MainMenuTest {
    @Test
    public void upAndDownWrapAroundSkipContinueAndTheRightSoftKeyQuits() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        assertEquals(0, game.menu.selectedIndex);
        Phone.press(Phone.DOWN);
        // Progress is 0 on a fresh start, so down from New game goes straight to Select level.
        assertEquals("Continue is skipped", 2, game.menu.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(0, game.menu.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals("wraps to Exit", 6, game.menu.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals("wraps to New game", 0, game.menu.selectedIndex);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the program to quit", () -> !game.gameThread.isAlive());
        assertFalse(game.running);
    }
}
