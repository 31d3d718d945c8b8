import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: winning the last level ends the game; 5 returns to the menu on the Credits page. */
public class FinishTest {
    @Test
    public void theLastLevelWonShowsTheEndingThenTheCredits() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        // playLevel records maxDepth as reached before choosing it.
        Phone.playLevel(GameCanvas.maxDepth);
        assertEquals(GameCanvas.maxDepth, GameData.level);

        Phone.winLevel();
        assertTrue("the star field", game.starfieldMode);
        // Winning the last level resets the record to a new game at once.
        assertEquals("a new game starts at level 1", 1, GameData.level);
        assertEquals(0, GameData.progress);
        // Fire leaves the ending.
        Phone.press(Phone.FIRE);
        // Page 1 of the text view is the Credits page.
        Phone.waitFor("the Credits page", () -> GameCanvas.inMenu && game.menu.inTextView && game.menu.pageIndex == 1);
    }
}
