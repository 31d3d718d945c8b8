/*
 * Confirms New game from the main menu and checks that level 1 is loaded with the player's kind,
 * 1, in slot 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: New game asks to confirm, then level 1 starts. */
public class NewGameTest {
    @Test
    public void newGameConfirmedStartsLevelOne() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        // Menu type -1 is the confirmation asked before a new game.
        assertEquals("the confirmation", -1, game.menu.menuType);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level intro", () -> game.introSplashActive);
        assertEquals(1, GameData.level);
        assertFalse(GameCanvas.inMenu);
        assertEquals(game.actors[0][0], 1);
    }
}
