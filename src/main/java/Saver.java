import javax.microedition.lcdui.Graphics;

/**
 * The overlay module, which would draw over every screen and take the keys first while active.
 *
 * Nothing in the game starts it. GameScreen only calls init (start-up), load (reloadResources, main-
 * menu rows 31/39, and the progress reset) and the draw and key hooks; no call turns it on or hands it
 * anything to choose, and no resource or setting is read from it afterwards. So it stays inactive:
 * it draws nothing and every key and release go on to the game.
 */
public class Saver {
    public static void init(GameScreen canvas, TextFont font) {
    }

    /** Nothing to reload: the module holds no data. */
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
