/*
 * Opens the in-game menu with the pound key (35), resumes play, toggles sound, restarts the level
 * and exits. It then clears progress and sound and reloads the record, to show that exiting saved
 * both.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: the in-game menu resumes, toggles sound, restarts the level, and exits saving. */
public class InGameMenuTest {
    @Test
    public void theMenuResumesTogglesSoundRestartsAndExitsSaving() {
        GameCanvas game = Phone.play();
        Phone.press(35);
        assertTrue(game.menuOpen);
        assertFalse("paused", game.gameActive);
        Phone.press(Phone.FIRE);
        assertFalse("resumed", game.menuOpen);

        Phone.gameMenu(1);
        assertTrue(GameData.soundEnabled);

        Phone.place(300, 180);
        // The player was moved to 300, so x back at 40 proves a restart rather than a resume.
        Phone.gameMenu(4);
        Phone.waitFor("the restart", () -> game.actors[1][0] == 40 && game.gameActive);

        Phone.gameMenu(6);
        Phone.waitFor("the program to quit", () -> !game.gameThread.isAlive());
        // Clearing both values first means only what load reads from the record can set them
        // again.
        GameData.progress = 0;
        GameData.soundEnabled = false;
        GameData.load();
        assertEquals("saved for Continue", 1, GameData.progress);
        assertTrue(GameData.soundEnabled);
    }
}
