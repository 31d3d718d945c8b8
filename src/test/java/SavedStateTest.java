import static org.junit.Assert.*;

import org.junit.Test;

/** Job 19: with no record the defaults hold; settings, level, levels reached and Continue are kept. */
public class SavedStateTest {
    @Test
    public void theRecordKeepsWhatARestartReadsBack() {
        GameCanvas game = Phone.start();
        // The in-memory store is empty, so the defaults hold.
        assertEquals("no record yet", 1, GameData.maxLevelReached);
        assertEquals(0, GameData.progress);
        assertTrue(GameData.hintsEnabled);
        Phone.toMainMenu();
        Phone.newGame();
        // Item 2 turns hints off, and item 5 leaves to the main menu, saving the record.
        Phone.gameMenu(2);
        Phone.gameMenu(5);
        Phone.waitFor("the main menu", () -> GameCanvas.inMenu && game.menu.running);

        // These are zeroed so that only the record can set them again.
        GameData.progress = GameData.level = GameData.maxLevelReached = 0;
        GameData.hintsEnabled = true;
        GameData.load(); // as GameCanvas.run() does at the start
        assertEquals(1, GameData.progress);
        assertEquals(1, GameData.level);
        assertEquals(1, GameData.maxLevelReached);
        assertFalse(GameData.hintsEnabled);
    }
}
