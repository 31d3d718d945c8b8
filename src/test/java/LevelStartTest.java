import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the level loads, its intro waits for a key, then play starts with the level-start hint. */
public class LevelStartTest {
    @Test
    public void theIntroWaitsForAKeyThenPlayStartsWithAHint() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        // Fire on New game, then fire on the confirmation.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level intro", () -> game.introSplashActive);
        // Every load step is done by the time the intro shows.
        assertEquals("loaded", game.loadTotal, game.loadStep);
        // A second with no key: the intro must still be waiting.
        Phone.sleep(1000);
        assertTrue(game.introSplashActive);
        assertFalse(game.gameActive);

        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.gameActive);
        assertNotNull("the level-start hint", game.textLines);
        // The hint's first line is the start of one of the first two labels, as wrapping may cut
        // it.
        assertTrue(game.labels[0].startsWith(game.textLines[0]) || game.labels[1].startsWith(game.textLines[0]));
    }
}
