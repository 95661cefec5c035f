import javax.microedition.lcdui.Graphics;

/** The overlay module. */
public class Saver {
    public static void init(GameScreen canvas, TextFont font) {
    }

    public static void load() {
    }

    public static boolean drawIfActive(Graphics g) {
        return false;
    }

    public static boolean onKeyPressed(int key) {
        return false;
    }

    public static boolean onKeyReleased() {
        return false;
    }
}
