/*
 * Enters the Credits page codes 2, 7, 8 and 9 and then checks each one's effect: all levels
 * listed, a level chosen on New game, moving up freely, no harm from a hazard, and digit-key
 * debugging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the hidden codes of the Credits page. */
public class HiddenCodesTest {
    @Test
    public void theCodesUnlockLevelsFreeMovementNoDamageAndDebugMode() {
        GameCanvas game = Phone.start();
        Phone.toMainMenu();
        // Main-menu item 5 is Credits, where the codes are typed.
        Phone.choose(5);
        assertEquals("the Credits page", 1, game.menu.pageIndex);
        Phone.code(2);
        Phone.code(7);
        Phone.code(8);
        Phone.code(9);
        Phone.press(Phone.FIRE);

        Phone.choose(2);
        // With code 2, Select level lists maxDepth levels rather than the levels reached.
        assertEquals("#2: every level is listed", GameCanvas.maxDepth, game.menu.menuItems.length);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        // Menu type 4 is the level list that New game shows once code 2 is in.
        assertEquals("#2: New game asks for the level", 4, game.menu.menuType);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.intoPlay();
        assertEquals(2, GameData.level);

        int y = game.actors[2][0];
        Phone.hold(Phone.UP, 1000);
        assertTrue("#7: up moves the player up", game.actors[2][0] < y - 20);

        int hazard = Phone.find(11);
        Phone.place(game.actors[1][hazard], game.actors[2][hazard]);
        Phone.sleep(1000);
        assertEquals("#8: the hazard does no damage", 100, game.actors[12][0]);

        // Key codes 55, 49 and 51 are the MIDP KEY_NUM7, KEY_NUM1 and KEY_NUM3.
        Phone.press(55);
        assertTrue("#9: 7 drops a rock", Phone.find(6) > 0);
        Phone.press(49);
        assertEquals("#9: 1 picks the drawn frame", 0, game.debugFrame);
        Phone.press(51);
        assertEquals(-1, game.debugFrame);
    }
}
