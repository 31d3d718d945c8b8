import org.microemu.app.Headless;

/**
 * Starts the real game, GameMidlet in MicroEmulator's headless host in this JVM, and plays it
 * with key presses. Each test class gets a JVM of its own, so each starts the program anew.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static GameCanvas game;

    /** Starts the program and waits for the sound prompt at the end of its first-launch sequence. */
    static GameCanvas start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        waitFor("the sound prompt", () -> GameMidlet.instance != null && (game = GameMidlet.instance.game).menu != null
                && game.menu.running && game.menu.menuType == 3);
        return game;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** A short press, as a player taps a key. */
    static void press(int key) {
        hold(key, 40);
        sleep(250);
    }

    static void hold(int key, long ms) {
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
    }

    /** From the sound prompt: sound off, then the main menu with its INTRO page closed. */
    static void toMainMenu() {
        press(DOWN);
        press(FIRE);
        waitFor("the INTRO page", () -> game.menu.inTextView);
        press(FIRE);
        waitFor("the main menu", () -> !game.menu.inTextView && game.menu.menuType == 0);
    }

    /** From the main menu: New game, confirmed, through the level intro into level 1. */
    static void newGame() {
        game.menu.selectedIndex = 0;
        press(FIRE);
        waitFor("the confirmation", () -> game.menu.menuType == -1);
        press(FIRE);
        waitFor("the level intro", () -> game.introSplashActive);
        press(FIRE);
        waitFor("play", () -> !GameCanvas.inMenu && game.autoPlay);
    }
}
