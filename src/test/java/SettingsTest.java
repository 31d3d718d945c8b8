/*
 * Toggles sound and vibration in the Settings menu and reloads them from the record. It then
 * leaves Settings by Back and by the right soft key, and checks that each way returns to the main
 * menu on Settings.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the settings turn sound and vibration on and off, and keep them. */
public class SettingsTest {
    @Test
    public void soundAndVibrationToggleAndAreKept() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        // The first-launch sound prompt was answered no, so sound starts off.
        assertFalse("the sound prompt's no", GameData.soundEnabled);
        boolean vibration = GameData.vibrationEnabled;
        Phone.choose(3);
        assertEquals(2, game.menu.menuType);
        Phone.press(Phone.FIRE);
        assertTrue(GameData.soundEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!vibration, GameData.vibrationEnabled);

        GameData.soundEnabled = false;
        GameData.vibrationEnabled = vibration;
        GameData.load(); // what a restart reads
        // load sets level from the record, so 0 puts the game back in the menu state.
        GameData.level = 0;
        assertTrue(GameData.soundEnabled);
        assertEquals(!vibration, GameData.vibrationEnabled);

        // Item 2 of Settings is Back, reached with one more down.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Back", 0, game.menu.menuType);
        assertEquals("on Settings again", 3, game.menu.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.menu.menuType);
        assertEquals("the right soft key, on Settings again", 3, game.menu.selectedIndex);
    }
}
