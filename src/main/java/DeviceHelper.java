import javax.microedition.lcdui.Graphics;

/**
 * The device layer: the trial, the layer's own screen, the device check and the link behind main-menu
 * row 28.
 *
 * The game is a trial and stays one: {@link #resolvePauseFlag} always sets GameScreen's trial flag,
 * and nothing here or anywhere else clears it (no purchase can be made). While the flag is set, main-
 * menu row 27 shows this layer's screen, every game-over option shows it for {@link #delay} seconds,
 * and when that screen ends during a game, {@link #isInterrupted} sends the game back to the menu.
 */
public class DeviceHelper {
    /** The application property that holds the link of main-menu row 28. */
    private static final String LINK_PROPERTY = "More-Games-URL";
    private static final String SCREEN_TEXT = "Trial version.\nThe full version cannot be bought here.";

    /**
     * How many seconds the screen put up by {@link #start} stays. Both callers set 3 just after
     * start(); it starts at 3 so that a frame drawn in between does not end the screen at once.
     */
    public static long delay = 3;

    private static GameScreen canvas;
    private static TextFont font;
    // The game thread and the paint/key thread both read these, hence the synchronized members.
    /** When start() put the screen up; -1 while it is down. */
    private static long shownAt = -1;
    /** The screen has ended and asks the game to leave; isInterrupted takes the request. */
    private static boolean leave;

    public static void init(GameScreen screen, TextFont textFont) {
        canvas = screen;
        font = textFont;
    }

    /** The trial flag: set, whatever the game held, since this game cannot be paid for. */
    public static boolean resolvePauseFlag(boolean flag) {
        return true;
    }

    /** Only a device without MIDP 2.0, whose drawing and sound calls the game needs, is refused. */
    public static boolean isUnsupported() {
        String profiles = System.getProperty("microedition.profiles");
        return profiles != null && profiles.indexOf("MIDP-2") < 0 && profiles.indexOf("MIDP-3") < 0;
    }

    /** The link of main-menu row 28 from the MIDlet's application properties; null when there is none. */
    public static String readMessage() {
        String link = NET_Lizard.instance == null ? null : NET_Lizard.instance.getAppProperty(LINK_PROPERTY);
        return link == null || link.trim().length() == 0 ? null : link.trim();
    }

    /** False: the layer has no network service to offer (nothing can be bought), so row 43 never shows. */
    public static boolean checkNetAccess() {
        return false;
    }

    /**
     * True once after the layer's screen has ended while a game runs (inMenu false): the game goes back
     * to the menu. With inMenu true the menu is already up, and a pending request is dropped.
     */
    public static synchronized boolean isInterrupted(boolean inMenu) {
        isShowing();
        boolean leaveNow = leave && !inMenu;
        leave = false;
        return leaveNow;
    }

    /** The game does not advance while the layer's screen is up. */
    public static boolean isSuspended() {
        return isShowing();
    }

    /** A key that has just put the layer's screen up skips the game update of that frame. */
    public static boolean skipFrame() {
        return isShowing();
    }

    /** Draws the layer's screen, in the font init gave, while it is up; false when it is down. */
    public static boolean paintSystemScreen(Graphics g) {
        if (!isShowing()) {
            return false;
        }
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        String[] lines = GameUtil.textLayout.wrap(SCREEN_TEXT, font, w - 8, false);
        int step = font.getHeight() + font.spacing;
        int y = (h - lines.length * step) / 2;
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += step;
        }
        return true;
    }

    /** Keys are swallowed while the screen is up. */
    public static boolean onKeyPressed(int key) {
        return isShowing();
    }

    public static boolean onKeyReleased() {
        return isShowing();
    }

    /** Puts the layer's screen up for {@link #delay} seconds from now. */
    public static synchronized void start() {
        leave = false;
        shownAt = System.currentTimeMillis();
    }

    /** Whether the screen is up; when its time is over, it goes down and asks the game to leave. */
    private static synchronized boolean isShowing() {
        if (shownAt >= 0 && System.currentTimeMillis() - shownAt >= delay * 1000) {
            shownAt = -1;
            leave = true;
        }
        return shownAt >= 0;
    }
}
