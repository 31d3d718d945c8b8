import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the splash screens, the publisher logo, the intro logos, then the sound prompt. */
public class StartTest {
    @Test
    public void theFirstLaunchShowsItsScreensAndStopsAtTheSoundPrompt() {
        Phone.start();
        GameCanvas game = Phone.game;
        assertTrue(game.running);
        assertArrayEquals(GameCanvas.strings[13], game.menu.menuItems);
        assertNotNull("the menu's background, or1.png", game.menu.backImage);
        // The flag is cleared once the first launch has run.
        assertFalse(MainMenu.firstLaunch);
        // This must not fail with no level loaded.
        game.showNotify(); // the host shows the canvas again, before any level is loaded
    }
}
