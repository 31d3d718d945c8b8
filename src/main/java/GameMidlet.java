import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas and starts its thread on the menu.
 */
public final class GameMidlet extends MIDlet {
    static GameMidlet instance;
    static String soundSource = "/s"; // track n is the resource soundSource + n + ".wav"

    GameCanvas game;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes from a pause; the canvas and its thread are
        // made only once.
        if (game != null) return;
        instance = this;
        // a blank screen is current until the game canvas is shown
        Display.getDisplay(this).setCurrent(new Form(""));
        game = new GameCanvas();
        // This must be set before startGame so run() opens on the menu.
        GameCanvas.inMenu = true; // run() opens on the menu and its first-launch sequence
        game.startGame();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void exit() {
        // Requires startApp to have run, since it sets instance.
        instance.notifyDestroyed();
    }
}
