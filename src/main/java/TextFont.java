import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font, drawn in white with a one-pixel black outline (readable on light and dark fills), with one
 * of MIDP's own fonts (no glyph art ships with the game).
 */
public class TextFont {
    /** Glyph data; null, since the text is drawn with a device font. */
    public byte[] glyphs;
    /** Extra pixels between lines. */
    public int spacing;
    private final Font font;

    private TextFont(Font font) {
        this.font = font;
    }

    /** Font "0".."3": 0 small, 1 medium, 2 large bold, 3 small bold. */
    public static TextFont load(String name, String image) {
        int n = name.length() == 1 ? name.charAt(0) - '0' : 0;
        int size = n == 1 ? Font.SIZE_MEDIUM : n == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL;
        int style = n >= 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        TextFont f = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, style, size));
        f.spacing = 1;
        return f;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        int colour = g.getColor();
        g.setFont(font);
        g.setColor(0);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
        g.setColor(colour);
    }
}
