/*
 * Saves maxLevelReached as 2, so Select level lists two levels; down then fire on that list starts
 * level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: Select level lists the levels reached and starts the chosen one. */
public class SelectLevelTest {
    @Test
    public void selectLevelListsTheLevelsReachedAndStartsTheChosenOne() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        GameData.maxLevelReached = 2;
        // Saving puts the value in the record before item 2, Select level, builds its list.
        GameData.save();
        Phone.choose(2);
        assertArrayEquals(new String[] {"Level 1", "Level 2"}, game.menu.menuItems);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level intro", () -> game.introSplashActive);
        assertEquals(2, GameData.level);
    }
}
