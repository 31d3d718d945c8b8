import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: hints show in a speech bubble, go after a while, and not at all when turned off. */
public class HintTest {
    @Test
    public void theLevelStartHintGoesAfterAWhileAndHintsOffKeepsItAway() {
        GameCanvas game = Phone.play();
        // The hint is showing as soon as play starts.
        assertNotNull(game.textLines);
        Phone.waitFor("the hint to go", () -> game.textLines == null);

        // Item 2 toggles hints; they are on by default, so this turns them off.
        Phone.gameMenu(2);
        assertFalse(GameData.hintsEnabled);
        // Item 4 restarts the level.
        Phone.gameMenu(4);
        Phone.waitFor("the restart", () -> game.gameActive);
        assertNull("restarted without the hint", game.textLines);

        // Item 2 again turns the hints back on.
        Phone.gameMenu(2);
        Phone.gameMenu(4);
        Phone.waitFor("the restart with the hint", () -> game.textLines != null);
    }
}
