/*
 * Loads the test font with cf9 and fnt9, then checks its measures, its drawing and
 * GameData.wrapText. Each glyph is 3 wide, so 5 glyphs fill a width of 15.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bitmap font (a test font: "A" red, "B" blue, " " blank, 3 by 5 pixels) and text wrapping. */
public class FontTest {
    static Assets font;

    @BeforeClass
    public static void load() {
        // Phone.start comes first and sets up the game, after which Assets.load reads the font.
        Phone.start();
        font = Assets.load("9", "9");
    }

    @Test
    public void theBitmapFontMeasuresAndDrawsItsGlyphsOutsideTheCallersClip() {
        assertEquals(5, font.fontHeight());
        // Three glyphs of width 3 come to 9.
        assertEquals(9, font.stringWidth("ABA"));
        Image image = Image.createImage(12, 5);
        Graphics g = image.getGraphics();
        // A 1 by 1 clip would hide the text, unless drawSubstring sets its own clip for each
        // glyph.
        g.setClip(0, 0, 1, 1);
        // Right-anchored at 10 with a width of 6, "AB" starts at 4: A covers 4 to 6 and B covers 7
        // to 9, so 3 and 10 stay blank.
        font.drawString(g, "AB", 10, 0, Graphics.TOP | Graphics.RIGHT);
        assertEquals("the caller's clip is restored", 1, g.getClipWidth());
        int[] row = new int[12];
        image.getRGB(row, 0, 12, 0, 2, 12, 1);
        assertEquals(0xffffff, row[3] & 0xffffff);
        assertEquals(0xff0000, row[4] & 0xffffff);
        assertEquals(0x0000ff, row[9] & 0xffffff);
        assertEquals(0xffffff, row[10] & 0xffffff);
    }

    @Test
    public void wrapTextBreaksAtSpacesToFitTheWidthAndKeepsTheLineBreaks() {
        // "AB AB BA" is 24 wide, over 15: the cut falls at the space after "AB AB", which is
        // exactly 15, leaving "BA". Without wrap only the line break splits.
        assertArrayEquals(new String[] {"AB AB", "BA", "A"}, GameData.wrapText("AB AB BA\nA", font, 15, true));
        assertArrayEquals(new String[] {"AB AB BA", "A"}, GameData.wrapText("AB AB BA\nA", font, 15, false));
        // With no space, the cut backs off from 5 glyphs until 3 of them fit the width of 9.
        assertArrayEquals("a word wider than the line is cut", new String[] {"ABA", "BAB"}, GameData.wrapText("ABABAB", font, 9, true));
    }
}
