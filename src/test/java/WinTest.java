import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: with every enemy dead and every gem taken the level is won; 5 starts the next one. */
public class WinTest {
    @Test
    public void aLevelIsWonOnlyWithTheGemsTakenAndTheNextOneIsSavedAndStarted() {
        GameCanvas game = Phone.play();
        Phone.shoot(Phone.find(2));
        Phone.shoot(Phone.find(3));
        // This gives a win check time to run; with gems left, no overlay may appear.
        Phone.sleep(2500);
        assertFalse("gems are left", game.overlayActive);

        Phone.winLevel();
        assertEquals(2, GameData.level);
        assertEquals(2, GameData.maxLevelReached);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 2's intro", () -> game.introSplashActive);
        assertEquals(2, game.lastLevel);

        // Both are zeroed first, so the asserts prove that load() read the saved values.
        GameData.level = GameData.maxLevelReached = 0;
        GameData.load();
        assertEquals("saved", 2, GameData.level);
        assertEquals(2, GameData.maxLevelReached);
    }
}
