import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the sound prompt turns sound on, then the main menu opens with the INTRO page over it. */
public class SoundPromptTest {
    @Test
    public void yesTurnsSoundOnAndOpensTheIntroPageOverTheMainMenu() {
        GameCanvas game = Phone.start();
        Phone.press(Phone.FIRE);
        assertTrue(GameData.soundEnabled);
        assertEquals(0, game.menu.menuType);
        assertTrue(game.menu.inTextView);
        assertEquals("the INTRO page", 2, game.menu.pageIndex);
        // The first wrapped line must be exactly the INTRO text's first five characters.
        assertEquals(GameData.assets.getString("INTRO").substring(0, 5), game.menu.textLines[0]);
        // FIRE closes the page, leaving the main menu beneath.
        Phone.press(Phone.FIRE);
        assertFalse(game.menu.inTextView);
    }
}
