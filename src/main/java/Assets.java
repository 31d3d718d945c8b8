import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text the game draws, in the system font or in a bitmap font, and the reader of the
 * game's resources out of the JAR by name.
 *
 * A bitmap font is two resources: "cf" + a holds its characters as UTF-8 text, and
 * "fnt" + b is a PNG with their glyphs side by side, all of one width.
 * Text resources are UTF-8. "st" holds one row a line with its cells separated by '|'.
 */
public final class Assets {
    int fontDescent;

    private Font systemFont;
    private Image glyphs;
    private String characters;
    private int glyphWidth;

    /**
     * Each call makes a new Assets on the small plain system font. fontDescent is the part of a
     * line below the baseline, height minus baseline.
     */
    public static Assets getInstance() {
        Assets assets = new Assets();
        assets.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        assets.fontDescent = assets.systemFont.getHeight() - assets.systemFont.getBaselinePosition();
        return assets;
    }

    /**
     * If a resource is missing or unreadable, or the character set is empty, the catch below sets
     * glyphs to null and every method falls back to the system font.
     */
    public static Assets load(String characterSet, String glyphSheet) {
        Assets assets = getInstance();
        try {
            assets.characters = new String(assets.readBytes("cf" + characterSet, -1), "UTF-8");
            byte[] png = assets.readBytes("fnt" + glyphSheet, -1);
            assets.glyphs = Image.createImage(png, 0, png.length);
            // For example, a 9 pixel wide sheet for "AB " gives 3 pixels a glyph. Integer division
            // drops any leftover columns, and an empty character set throws here.
            assets.glyphWidth = assets.glyphs.getWidth() / assets.characters.length();
            // Glyphs are drawn from their top, so the bitmap font has nothing below a baseline.
            assets.fontDescent = 0;
        } catch (Exception ex) {
            // A sheet already made is dropped too, since glyphWidth may not have been set for it.
            assets.glyphs = null;
        }
        return assets;
    }

    public int fontHeight() {
        if (glyphs == null) return systemFont.getHeight();
        return glyphs.getHeight();
    }

    public int stringWidth(String s) {
        if (glyphs == null) return systemFont.stringWidth(s);
        // Every character takes a full glyph width, including characters the font lacks; drawing
        // leaves their cell blank.
        return s.length() * glyphWidth;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    /**
     * Draws the text at its anchor (HCENTER or RIGHT, else LEFT; always TOP). Like a bitmap
     * font it draws in a clip of its own, so the caller's clip (say, that of the icon before
     * it) doesn't cut it off; the caller's clip is restored afterwards.
     */
    public void drawSubstring(Graphics g, String s, int offset, int len, int x, int y, int anchor) {
        // The width is measured before anchoring. For example, HCENTER with a width of 9 moves x
        // left by 4.
        int width = glyphs == null ? systemFont.substringWidth(s, offset, len) : len * glyphWidth;
        if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
        if ((anchor & Graphics.RIGHT) != 0) x -= width;
        // The caller's clip is saved here because each glyph below sets a clip of its own.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if (glyphs == null) {
            g.setClip(x, y, width, fontHeight());
            g.setFont(systemFont);
            g.drawSubstring(s, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            for (int i = offset; i < offset + len; i++, x += glyphWidth) {
                // A character's index in the character set is its column on the sheet.
                int glyph = characters.indexOf(s.charAt(i));
                if (glyph < 0) continue;
                g.setClip(x, y, glyphWidth, glyphs.getHeight());
                // The sheet is shifted left so only glyph number glyph falls in the one-cell clip.
                // With glyph 1, a width of 3 and x 7, the sheet is drawn at 4.
                g.drawImage(glyphs, x - glyph * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The caller's clip is restored whichever font drew.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static InputStream open(String name) throws IOException {
        InputStream in = Assets.class.getResourceAsStream("/" + name);
        if (in == null) in = Assets.class.getResourceAsStream("/" + name + ".png"); // the sheets u<k>
        if (in == null) throw new IOException("no resource " + name);
        return in;
    }

    /** count bytes of the resource from offset on; count -1 reads to the end. */
    public byte[] readBytes(String name, int count, int offset) {
        try {
            // Returns null if the resource can't be opened or read. With count 0 or more, the
            // result is always count bytes long.
            InputStream in = open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                in.skip(offset);
                byte[] buffer = new byte[1024];
                // Reading stops at end of stream or once count bytes are in, possibly overshooting
                // by up to one buffer.
                int n;
                while ((count < 0 || out.size() < count) && (n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } finally {
                in.close();
            }
            byte[] data = out.toByteArray();
            // Longer data is cut to count, and shorter data is padded with zero bytes.
            if (count < 0 || data.length == count) return data;
            byte[] part = new byte[count];
            System.arraycopy(data, 0, part, 0, Math.min(count, data.length));
            return part;
        } catch (IOException ex) {
            return null;
        }
    }

    public byte[] readBytes(String name, int count) {
        return readBytes(name, count, 0);
    }

    public int getSize(String name) {
        // Reads the whole resource to measure it; a missing resource counts as 0.
        byte[] data = readBytes(name, -1);
        return data == null ? 0 : data.length;
    }

    public String getString(String key) {
        try {
            // A missing resource gives null to new String, which throws, so getString returns
            // null.
            return new String(readBytes(key, -1), "UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /** The text of the resource with each separator turned into a line break. */
    public String readText(String name, char separator) {
        // The resource must exist, since getString returns null otherwise.
        return getString(name).replace(separator, '\n');
    }

    public String[][] readStrings(String name) {
        // Only '\n' ends a row, so a '\r' before it stays at the end of the row's last cell.
        String[] rows = split(getString(name), '\n');
        String[][] strings = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) strings[i] = split(rows[i], '|');
        return strings;
    }

    /**
     * Empty parts between separators are kept, but a trailing one is not. "a||b|" gives {"a", "",
     * "b"}, and "" gives an empty array.
     */
    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        if (start < text.length()) parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
