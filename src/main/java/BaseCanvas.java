import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The canvas GameScreen draws on: key codes as the screens read them, and a translucent fill. */
public abstract class BaseCanvas extends Canvas {

    /** The game draws its own soft keys, so it takes the whole screen. */
    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    /** Maps a device key code to the codes the screens read: 1/2/5/6 up/left/right/down, 20 fire,
     *  21/22 left/right soft key, 35 '#', 42 '*', 48..57 digits; other keys pass unchanged. */
    public static int translateKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
            return keyCode;
        }
        switch (keyCode) {
            case -6: case -21: case 21: return 21;
            case -7: case -22: case 22: return 22;
            case -1: return 1;
            case -2: return 6;
            case -3: return 2;
            case -4: return 5;
            case -5: return 20;
        }
        return keyCode;
    }

    /** Fills the part of a rectangle inside the clip with rgb at the given alpha (0..255). */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int argb = (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
