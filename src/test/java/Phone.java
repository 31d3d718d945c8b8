import org.microemu.app.Headless;

/**
 * Starts the real game, GameMidlet in MicroEmulator's headless host in this JVM, and plays it
 * with key presses. Each test class gets a JVM of its own, so each starts the program anew.
 */
final class Phone {
    /**
     * Negative codes for the arrow, fire and soft keys. Other keys are passed as their character
     * codes, such as 35 for '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    static GameCanvas game;

    /** Starts the program and waits for the sound prompt at the end of its first-launch sequence. */
    static GameCanvas start() {
        // The record store is in memory, so each JVM starts with no saved record. The game's
        // classes come from the test's own class loader, so the statics read here are the game's.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
        // The condition also sets game, which press and hold use. Menu type 3 is the sound prompt.
        waitFor("the sound prompt", () -> GameMidlet.instance != null && (game = GameMidlet.instance.game).menu != null
                && game.menu.running && game.menu.menuType == 3);
        return game;
    }

    static void waitFor(String what, Condition condition) {
        // Waits at most 30 seconds, checking every 20 milliseconds.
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
        // The pause after a press gives the game loop time to act on it before the next key.
        hold(key, 40);
        sleep(250);
    }

    static void hold(int key, long ms) {
        // The canvas's key handlers are called directly, from the test's thread.
        game.keyPressed(key);
        sleep(ms);
        game.keyReleased(key);
    }

    /** From the sound prompt: sound off, then the main menu with its INTRO page closed. */
    static void toMainMenu() {
        // Down selects sound off, and fire confirms it.
        press(DOWN);
        press(FIRE);
        waitFor("the INTRO page", () -> game.menu.inTextView);
        press(FIRE);
        waitFor("the main menu", () -> !game.menu.inTextView && game.menu.menuType == 0);
    }

    /** Starts the program and plays into level 1 with sound off. */
    static GameCanvas play() {
        start();
        toMainMenu();
        newGame();
        return game;
    }

    /** Selects the main menu's entry, as the player does with up/down and fire. */
    static void choose(int entry) {
        while (game.menu.selectedIndex != entry) press(game.menu.selectedIndex < entry ? DOWN : UP);
        // The entry must be selectable, or the loop above never ends.
        press(FIRE);
    }

    /** Types '#' and a digit, the hidden codes of the Credits page. */
    static void code(int digit) {
        press(35);
        press(48 + digit);
    }

    /** The slot of the first live actor of the type, -1 if none. */
    static int find(int type) {
        // Dead actors have negated types and taken ones type 0, so only live actors match.
        for (int k = 0; k < game.actorCap; k++) if (game.actors[0][k] == type) return k;
        return -1;
    }

    /** Puts the player at x, y (pixels; y is the top of the 20 pixel cell he stands in), and the camera on him. */
    static void place(int x, int y) {
        game.actors[1][0] = x;
        game.actors[2][0] = y;
        game.actors[3][0] = 0;
        // The camera is put so the player sits at the screen's centre.
        game.cameraX = x - game.centerX;
        // This gives the game loop time to run with the new position.
        sleep(300);
    }

    /** Opens the in-game menu and selects its item. */
    static void gameMenu(int item) {
        // '#' opens the menu, and each down moves one item until the wanted one is selected.
        do press(game.menuOpen ? DOWN : 35); while (!game.menuOpen || game.menuIndex != item);
        press(FIRE);
    }

    /** Shoots the actor in the slot from 60 pixels to its right until it is dead. */
    static void shoot(int slot) {
        for (int shot = 0; shot < 30 && game.actors[12][slot] > 0; shot++) {
            place(game.actors[1][slot] + 60, game.actors[2][slot]);
            game.actors[4][0] = 1; // facing left
            press(FIRE);
        }
        // A dead actor's type turns negative.
        waitFor("the death", () -> game.actors[0][slot] < 0);
    }

    /** Beats every enemy and takes every gem; waits for the level's end and its prompt. */
    static void winLevel() {
        // Types 2 and 3 are looked up again after each kill until none is left.
        for (int slot; (slot = find(2)) >= 0 || (slot = find(3)) >= 0; ) shoot(slot);
        // Standing on a gem takes it, which frees its slot.
        for (int slot; (slot = find(7)) >= 0; ) place(game.actors[1][slot], game.actors[2][slot]);
        waitFor("the prompt", () -> game.levelWon && game.promptVisible);
    }

    /** From the main menu: New game, confirmed, through the level intro into level 1. */
    static void newGame() {
        choose(0);
        waitFor("the confirmation", () -> game.menu.menuType == -1);
        press(FIRE);
        intoPlay();
    }

    /** From the main menu, with a record of the levels reached up to the level: Select level, the level, into play. */
    static void playLevel(int level) {
        // The record is saved before Select level reads it.
        GameData.maxLevelReached = level;
        GameData.save();
        // The level list's index is level - 1.
        choose(2);
        while (game.menu.selectedIndex != level - 1) press(DOWN);
        press(FIRE);
        intoPlay();
    }

    /** Waits for the level intro, and past it with a key into play. */
    static void intoPlay() {
        waitFor("the level intro", () -> game.introSplashActive);
        press(FIRE);
        waitFor("play", () -> !GameCanvas.inMenu && game.gameActive);
    }

    /** Takes the enemies out of the level, for tests of what the player does alone. */
    static void removeEnemies() {
        // Type 0 frees the slot.
        for (int slot; (slot = find(2)) >= 0 || (slot = find(3)) >= 0; ) game.actors[0][slot] = 0;
    }
}
