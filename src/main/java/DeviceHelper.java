import javax.microedition.lcdui.Graphics;

/** The device layer. */
public class DeviceHelper {
    public static long delay;

    public static void init(GameScreen canvas, TextFont font) {
    }

    public static boolean resolvePauseFlag(boolean flag) {
        return flag;
    }

    public static boolean isUnsupported() {
        return false;
    }

    public static String readMessage() {
        return null;
    }

    public static boolean checkNetAccess() {
        return false;
    }

    public static boolean isInterrupted(boolean inMenu) {
        return false;
    }

    public static boolean isSuspended() {
        return false;
    }

    public static boolean skipFrame() {
        return false;
    }

    public static boolean paintSystemScreen(Graphics g) {
        return false;
    }

    public static boolean onKeyPressed(int key) {
        return false;
    }

    public static boolean onKeyReleased() {
        return false;
    }

    public static void start() {
    }
}
