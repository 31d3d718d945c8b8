/*
 * Plays the game's sounds through MMAPI from WAV resources named by the prefix given to init, the
 * track number and ".wav". init must run first: it builds and prefetches the one music player that
 * play, stop and close share. Effects get a fresh player on each play, which closes the one before
 * it, so at most one effect is open at a time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound through MMAPI: tracks below GameCanvas.musicTrack are effects, musicTrack is the music,
 * which loops. Nothing here throws: a sound that can't be played is left out.
 */
public final class SoundPlayer {
    static Player player; // the music; null until init()
    private static Player effect;
    private static String source;

    static void init(String prefix) {
        source = prefix;
        player = create(GameCanvas.musicTrack);
        try {
            // A loop count of -1 makes MMAPI repeat the music until it is stopped; if create
            // returned null this call fails and is skipped.
            player.setLoopCount(-1);
        } catch (Exception ex) {
        }
    }

    private static Player create(int track) {
        Player p = null;
        try {
            // Prefetching here gets the data loaded ahead of time, so a later start has less to
            // do; on any failure the half-made player is closed and null is returned.
            p = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(source + track + ".wav"), "audio/x-wav");
            p.prefetch();
            return p;
        } catch (Exception ex) {
            if (p != null) p.close();
            return null;
        }
    }

    static void play(int track) {
        try {
            if (track >= GameCanvas.musicTrack) {
                player.start();
                return;
            }
            // Closing the previous effect first keeps only one effect player open; if create gives
            // null, start fails inside the try and that effect is not heard.
            if (effect != null) effect.close();
            effect = create(track);
            effect.start();
        } catch (Exception ex) {
        }
    }

    static void stop() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * Each player is closed in its own try, so a failure on the music, or a null, still lets the
     * effect be closed.
     */
    static void close() {
        try {
            player.close();
        } catch (Exception ex) {
        }
        try {
            effect.close();
        } catch (Exception ex) {
        }
        player = null;
        effect = null;
    }

    static void vibrate() {
        Display.getDisplay(GameMidlet.instance).vibrate(300);
    }
}
