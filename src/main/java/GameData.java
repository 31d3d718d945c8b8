import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The saved state (one record in RMS), the game's resources and text wrapping.
 */
public final class GameData {
    static int level = 1;        // the level played; 0 while in the menu
    static int maxLevelReached = 1; // how many levels Select level lists
    static int progress;         // 1 after leaving a level through the in-game menu: Continue
    static int bonus;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean hintsEnabled;
    static boolean dirty;

    // the saved record: [0] level, [1] levels reached, [2] progress, [3] sound, vibration and
    // hints, [4] bonus; saveSettings() writes [8] and [9]; a new game clears [10..]
    static byte[] settings = new byte[12];

    static Assets store = Assets.getInstance();
    static Assets assets = store;

    private static final String RECORD_STORE = "game";

    static void load() {
        settings = new byte[settings.length];
        settings[0] = 1;
        settings[1] = 1;
        settings[3] = 7;
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    byte[] record = rs.getRecord(1);
                    System.arraycopy(record, 0, settings, 0, Math.min(record.length, settings.length));
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        level = settings[0];
        maxLevelReached = settings[1];
        progress = settings[2];
        soundEnabled = (settings[3] & 1) != 0;
        vibrationEnabled = (settings[3] & 2) != 0;
        hintsEnabled = (settings[3] & 4) != 0;
        bonus = settings[4];
    }

    static void save() {
        if (level > 0) settings[0] = (byte) level; // the in-menu 0 keeps the level last played
        settings[1] = (byte) maxLevelReached;
        settings[2] = (byte) progress;
        settings[3] = (byte) ((soundEnabled ? 1 : 0) | (vibrationEnabled ? 2 : 0) | (hintsEnabled ? 4 : 0));
        settings[4] = (byte) bonus;
        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                if (rs.getNumRecords() > 0) rs.setRecord(1, settings, 0, settings.length);
                else rs.addRecord(settings, 0, settings.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        dirty = false;
    }

    static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * Splits text into lines at its line breaks and, with wrap, also at spaces so that each
     * line fits width in the font.
     */
    static String[] wrapText(String text, Assets font, int width, boolean wrap) {
        Vector lines = new Vector();
        String[] paragraphs = Assets.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String line = paragraphs[p];
            while (wrap && font.stringWidth(line) > width) {
                int cut = line.length();
                while (cut > 0 && (line.charAt(cut - 1) != ' ' || font.stringWidth(line.substring(0, cut - 1)) > width)) cut--;
                if (cut == 0) { // a word wider than the line: break it where it overflows
                    cut = line.length() - 1;
                    while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) cut--;
                    lines.addElement(line.substring(0, cut));
                } else {
                    lines.addElement(line.substring(0, cut - 1));
                }
                line = line.substring(cut);
            }
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
