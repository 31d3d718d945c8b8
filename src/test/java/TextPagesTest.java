/*
 * Opens the Help page from the main menu and checks that its lines fit the text area, that it
 * scrolls one line per key press and stops before the end, and that fire returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: the Help page wraps to the screen, scrolls and returns to the menu. */
public class TextPagesTest {
    @Test
    public void helpIsWrappedToTheScreenScrollsAndReturns() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        Phone.choose(4);
        MainMenu menu = game.menu;
        assertTrue(menu.inTextView);
        assertEquals("Help", menu.textLines[0]);
        // Usable text width: screen minus padding on both sides, scroll bar, its gap and one
        // pixel.
        int width = MainMenu.screenWidth - 2 * menu.padding - menu.scrollBarWidth - menu.scrollBarGap - 1;
        for (int i = 0; i < menu.textLines.length; i++) {
            assertTrue(menu.textLines[i], MainMenu.resources.stringWidth(menu.textLines[i]) <= width);
        }

        // One DOWN per line is more than scrolling can use, so scrollTop ends at its limit.
        for (int i = 0; i < menu.textLines.length; i++) Phone.press(Phone.DOWN);
        int bottom = menu.scrollTop;
        assertTrue("scrolled", bottom > 1);
        assertTrue("stops at the end", bottom < menu.textLines.length - 1);
        Phone.press(Phone.UP);
        assertEquals(bottom - 1, menu.scrollTop);

        Phone.press(Phone.FIRE);
        assertFalse(menu.inTextView);
        assertEquals(0, menu.menuType);
    }
}
