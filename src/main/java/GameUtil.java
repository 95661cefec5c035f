import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's utility layer: numbers, resources, records, text layout, the progress screen, text
 * pages and the menu engine. Static members serve the whole game; the two instances {@link #storage}
 * (resource store) and {@link #textLayout} (text helper) carry the object-style calls.
 */
public class GameUtil {
    /** One in the fixed-point numbers that toFixed and fromFixed convert. */
    public static final int fixedUnit = 1 << 10;
    public static final GameUtil storage = new GameUtil();
    public static final GameUtil textLayout = new GameUtil();
    public static TextFont[] fonts;
    public static String[] wrappedLines;
    public static String[] infoLines;
    public static boolean[] pageFlags = new boolean[4];
    public static int cheatState;
    public static int frameCount;
    public static long lastKeyTime;
    public static int frameRate = 4;
    public static boolean hapticOn;
    public static boolean ledOn;
    public static int vibrateLevel;
    public static int textFontIndex = 1;
    public static int margin;
    /** Set when pollMenu returns a choice; until the caller clears it, taps on the items are not taken. */
    public static boolean menuRedraw;
    public static int saveMode;

    private static final Random rnd = new Random();
    private static GameScreen canvas;
    private static int screenWidth;
    private static int screenHeight;

    // ---- numbers

    /** A random number from lo to hi, both included. */
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (rnd.nextInt() >>> 1) % (hi - lo + 1);
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int toFixed(int v) {
        return v * fixedUnit;
    }

    public static int fromFixed(int v) {
        return v / fixedUnit;
    }

    /** The part of v to take away in one easing step. */
    public static int damp(int v, int shift) {
        return v >> shift;
    }

    // ---- set-up

    /** Called once the canvas knows its size: keeps it and loads the fonts "0".."3". */
    public static void setup(GameScreen screen, int width, int height) {
        canvas = screen;
        screenWidth = width;
        screenHeight = height;
        fonts = new TextFont[4];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = TextFont.load(Integer.toString(i), Integer.toString(i));
        }
        margin = fonts[1].getHeight() >> 1;
    }

    /** Forgets the per-screen-class settings before applySizeClass sets them again. */
    public static void resetFrameRate() {
        frameRate = 4;
    }

    /** Lets the sound stopped by stopSounds go on. */
    public static void startSounds() {
        Sound.resume();
    }

    /** Stops every sound (the music stays paused). */
    public static void stopSounds() {
        Sound.pause();
    }

    // ---- resources

    /** The opaque resource key of a hidden name: its numbers as written, joined by '_'. */
    public static String unpackString(int[] code) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < code.length; i++) {
            if (i > 0) {
                sb.append('_');
            }
            sb.append(code[i]);
        }
        return sb.toString();
    }

    private static String path(String name, String ext) {
        if (name.indexOf('/') >= 0 || name.indexOf('.') >= 0) {
            return name.startsWith("/") ? name : "/" + name;
        }
        return "/" + name + ext;
    }

    /** The image of a bare name such as "obn0" (resource /obn0.png), or of a path; null if missing. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(path(name, ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    /** A colour image with the alpha of its mask image (the grey level); the colour image alone
     *  when the mask is missing; null when the colour image is. */
    public static Image loadMaskedImage(String colourPng, String alphaPng) {
        Image colour = loadImage(colourPng);
        Image mask = loadImage(alphaPng);
        if (colour == null || mask == null) {
            return colour;
        }
        int w = colour.getWidth();
        int h = colour.getHeight();
        if (mask.getWidth() != w || mask.getHeight() != h) {
            return colour;
        }
        int[] rgb = new int[w * h];
        int[] alpha = new int[w * h];
        colour.getRGB(rgb, 0, w, 0, 0, w, h);
        mask.getRGB(alpha, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (alpha[i] & 0xFF) << 24 | rgb[i] & 0xFFFFFF;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** The bytes of a resource, at most max of them (max < 0: all); null if it is missing. */
    public byte[] readBytes(String name, int max) {
        InputStream in = GameUtil.class.getResourceAsStream(path(name, ""));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((max < 0 || out.size() < max) && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            if (max >= 0 && data.length > max) {
                byte[] cut = new byte[max];
                System.arraycopy(data, 0, cut, 0, max);
                data = cut;
            }
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The size of a resource in bytes, -1 if it is missing. */
    public int fileSize(String name) {
        byte[] data = readBytes(name, -1);
        return data == null ? -1 : data.length;
    }

    /** A UTF-8 text resource; null if it is missing. */
    public String getText(String name) {
        byte[] data = readBytes(name, -1);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    /** A table resource: UTF-8 text where each line is a cell and an empty line ends a row. */
    public String[][] readTable(String name) {
        String text = getText(name);
        if (text == null) {
            return null;
        }
        Vector rows = new Vector();
        Vector row = new Vector();
        String[] lines = split(text);
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].length() == 0) {
                if (i < lines.length || row.size() > 0) {
                    String[] r = new String[row.size()];
                    row.copyInto(r);
                    rows.addElement(r);
                    row.removeAllElements();
                }
            } else {
                row.addElement(lines[i]);
            }
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /** The lines of a text, without their line ends. */
    private static String[] split(String text) {
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
                if (i < text.length() || start < text.length()) {
                    v.addElement(text.substring(start, end));
                }
                start = i + 1;
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    // ---- text layout

    /** The text broken into lines no wider than width; flag keeps empty lines. */
    public String[] wrap(String text, TextFont font, int width, boolean flag) {
        Vector out = new Vector();
        String[] paragraphs = split(text == null ? "" : text);
        for (int p = 0; p < paragraphs.length; p++) {
            String para = paragraphs[p];
            if (para.length() == 0) {
                if (flag) {
                    out.addElement("");
                }
                continue;
            }
            String line = "";
            int i = 0;
            while (i < para.length()) {
                int j = para.indexOf(' ', i);
                if (j < 0) {
                    j = para.length();
                }
                String word = para.substring(i, j);
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (font.stringWidth(tryLine) <= width || line.length() == 0) {
                    line = tryLine;
                } else {
                    out.addElement(line);
                    line = word;
                }
                i = j + 1;
            }
            out.addElement(line);
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** The line step of the text font, at least minHeight (the callers pass the soft-key bar height). */
    public static int getLineHeight(int minHeight) {
        int step = fonts[textFontIndex].getHeight() + fonts[textFontIndex].spacing;
        return step > minHeight ? step : minHeight;
    }

    /** Draws s in a box, moving it along when it is wider than the box and selected. */
    public static void drawScrollingText(Graphics g, TextFont font, String s, int x, int y, int w, int h,
                                         boolean selected, int ax, int ay, int anchor) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int tw = font.stringWidth(s);
        if (tw > w && selected) {
            int shift = frameCount % (tw - w + 20);
            font.drawString(g, s, x - Math.min(shift, tw - w), ay, Graphics.LEFT | Graphics.VCENTER);
        } else if (tw > w) {
            font.drawString(g, s, x, ay, Graphics.LEFT | Graphics.VCENTER);
        } else {
            font.drawString(g, s, ax, ay, anchor);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- progress screen (layoutMode 5)

    private static int progressSteps;
    private static int progressDone;
    private static int progressX, progressY, progressW, progressH;
    private static String progressLabel;

    public static void startProgress(int steps, int x, int y, int w, int h, String label) {
        progressSteps = steps > 0 ? steps : 1;
        progressDone = 0;
        progressX = x;
        progressY = y;
        progressW = w;
        progressH = h;
        progressLabel = label;
        GameScreen.layoutMode = 5;
        redraw();
    }

    public static void advanceProgress(int n) {
        progressDone = Math.min(progressSteps, progressDone + n);
        redraw();
    }

    public static void finishProgress() {
        progressDone = progressSteps;
        redraw();
    }

    public static void drawProgress(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        TextFont font = fonts == null ? null : fonts[1] != null ? fonts[1] : fonts[0];
        if (progressLabel != null && font != null) {
            int y = progressY - 4 - font.getHeight();
            font.drawString(g, progressLabel, screenWidth >> 1, y < 0 ? progressY + progressH + 4 : y,
                    Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0x404040);
        g.fillRect(progressX, progressY, progressW, progressH);
        g.setColor(0xFFFFFF);
        g.fillRect(progressX, progressY, progressW * progressDone / progressSteps, progressH);
    }

    private static void redraw() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    // ---- records: "name" + key in the record store; values are written last first

    private static byte[] record;
    private static int readPos;
    private static int recordKey;

    /** Opens record name+key for reading; false if it does not exist. */
    public static boolean openRecord(String name, int key) {
        record = null;
        readPos = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(name + key, false);
            try {
                record = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            record = null;
        }
        return record != null;
    }

    private static int next() {
        return record != null && readPos < record.length ? record[readPos++] & 0xFF : 0;
    }

    public static boolean readBoolean() {
        return next() != 0;
    }

    public static int readInt(int def) {
        if (record == null || readPos + 4 > record.length) {
            return def;
        }
        return next() << 24 | next() << 16 | next() << 8 | next();
    }

    public static long readLong(long def) {
        if (record == null || readPos + 8 > record.length) {
            return def;
        }
        long hi = readInt(0) & 0xFFFFFFFFL;
        return hi << 32 | readInt(0) & 0xFFFFFFFFL;
    }

    public static boolean[] readBooleans(int n) {
        boolean[] b = new boolean[n];
        for (int i = 0; i < n; i++) {
            b[i] = readBoolean();
        }
        return b;
    }

    public static int[] readInts(int n) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = readInt(0);
        }
        return v;
    }

    public static void closeRecord() {
        record = null;
        readPos = 0;
    }

    /** True when a record whose name starts with name exists. */
    public static boolean recordExists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    /** Deletes every record whose name starts with name. */
    public static void deleteRecord(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(name)) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception e) {
                }
            }
        }
    }

    /** Starts a record to be written under key; each writeBytes goes in front of the last. */
    public static void beginRecord(int key) {
        recordKey = key;
        record = new byte[0];
    }

    public static void writeBytes(byte[] b) {
        if (record == null) {
            record = new byte[0];
        }
        byte[] r = new byte[b.length + record.length];
        System.arraycopy(b, 0, r, 0, b.length);
        System.arraycopy(record, 0, r, b.length, record.length);
        record = r;
    }

    /** Stores what was written since beginRecord as record name+key. */
    public static void saveRecord(String name) {
        byte[] data = record == null ? new byte[0] : record;
        try {
            RecordStore rs = RecordStore.openRecordStore(name + recordKey, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Saves the helper's own settings (saveMode). */
    public static void saveSettings() {
        beginRecord(0);
        writeBytes(intToBytes(saveMode));
        saveRecord("NLTRAF_set");
        closeRecord();
    }

    public static byte[] intToBytes(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] longToBytes(long v) {
        byte[] hi = intToBytes((int) (v >> 32));
        byte[] lo = intToBytes((int) v);
        return new byte[]{hi[0], hi[1], hi[2], hi[3], lo[0], lo[1], lo[2], lo[3]};
    }

    public static byte[] booleanToBytes(boolean b) {
        return new byte[]{(byte) (b ? 1 : 0)};
    }

    public static byte[] booleansToBytes(boolean[] b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) (b[i] ? 1 : 0);
        }
        return out;
    }

    public static byte[] intsToBytes(int[] v) {
        byte[] out = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            System.arraycopy(intToBytes(v[i]), 0, out, i * 4, 4);
        }
        return out;
    }

    // ---- text pages (layoutMode 12)

    private static String[] pageLines;
    private static int pageX, pageY, pageWidth, pageHeight;
    /** The first line shown, and the one shown when the pointer went down on the page. */
    private static int pageScroll, dragScroll;
    private static int pageShade;
    private static boolean pageOpen, pageOverScreen, pageButton, pageBackground, pageCentred;

    /**
     * Opens a text page in the box x, y, w, h. textOrKey names a text resource, or is the text
     * itself when there is no such resource. wrap breaks the text to the box width (else one line
     * per text line); overScreen leaves the rest of the screen as it is (else black); closeButton
     * shows the right soft key, which leaves the page; shade is the box's black, 0..255 a
     * translucent one and above 255 opaque; background puts the menu background behind the page;
     * centred centres the lines.
     */
    public static void showTextPage(String textOrKey, int x, int y, int w, int h, boolean wrap, boolean overScreen,
                                    boolean closeButton, int shade, boolean background, boolean centred) {
        String text = textLayout.getText(textOrKey);
        if (text == null) {
            text = textOrKey;
        }
        pageLines = wrap ? textLayout.wrap(text, fonts[textFontIndex], w - (margin << 1), true) : split(text);
        pageX = x;
        pageY = y;
        pageWidth = w;
        pageHeight = h;
        pageOverScreen = overScreen;
        pageButton = closeButton;
        pageShade = shade;
        pageBackground = background;
        pageCentred = centred;
        pageScroll = 0;
        dragScroll = 0;
        GameScreen.layoutMode = 12;
        pageOpen = true;
    }

    /** Shows the open page until select or back leaves it: up/down scroll a line, left/right a page. */
    public static void runTextPage() {
        GameScreen.inputCode = 0;
        while (pageOpen && GameScreen.layoutMode == 12 && !GameScreen.exitRequested) {
            GameScreen.updateCooldowns();
            frameCount++;
            canvas.waitFrame();
            int key = GameScreen.inputCode;
            GameScreen.inputCode = 0;
            switch (key) {
                case 1:
                case 50:
                    scrollPage(-1);
                    break;
                case 6:
                case 56:
                    scrollPage(1);
                    break;
                case 2:
                case 52:
                    scrollPage(-pageRows());
                    break;
                case 5:
                case 54:
                    scrollPage(pageRows());
                    break;
                case 20:
                case 21:
                case 22:
                case 35:
                case 53:
                    if (GameScreen.tryAcquireKey(key)) {
                        pageOpen = false;
                    }
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    /** Forgets the page; the caller sets the next screen. */
    public static void closeTextPage() {
        pageOpen = false;
        pageLines = null;
        GameScreen.inputCode = 0;
    }

    /** The number of whole lines the page's box shows. */
    private static int pageRows() {
        int rows = (pageHeight - (margin << 1)) / getLineHeight(0);
        return rows < 1 ? 1 : rows;
    }

    private static void scrollPage(int lines) {
        int last = pageLines == null ? 0 : pageLines.length - pageRows();
        pageScroll += lines;
        if (pageScroll > last) {
            pageScroll = last;
        }
        if (pageScroll < 0) {
            pageScroll = 0;
        }
    }

    /** The text page (layoutMode 12). A drag scrolls it, a tap on the box's upper or lower half turns a page. */
    public static void drawTextScreen(Graphics g) {
        if (pageLines == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (pageBackground && GameScreen.backgroundImage != null) {
            g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (!pageOverScreen) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (pageShade > 255) {
            g.setColor(0);
            g.fillRect(pageX, pageY, pageWidth, pageHeight);
        } else {
            BaseCanvas.fillAlphaRect(g, pageX, pageY, pageWidth, pageHeight, 0, pageShade);
        }
        int lineHeight = getLineHeight(0);
        int rows = pageRows();
        if (GameScreen.pointerPressed) {
            dragScroll = pageScroll;
        }
        if (GameScreen.isTouchDownIn(pageX, pageY, pageWidth, pageHeight)) {
            scrollPage(dragScroll + (GameScreen.lastTouchY - GameScreen.pointerY) / lineHeight - pageScroll);
        }
        if (GameScreen.isClickIn(pageX, pageY, pageWidth, pageHeight >> 1)) {
            scrollPage(-rows);
        } else if (GameScreen.isClickIn(pageX, pageY + (pageHeight >> 1), pageWidth, pageHeight - (pageHeight >> 1))) {
            scrollPage(rows);
        }
        int shown = pageLines.length - pageScroll < rows ? pageLines.length - pageScroll : rows;
        int y = pageY + margin;
        if (pageCentred && pageLines.length <= rows) {
            y = pageY + (pageHeight - shown * lineHeight >> 1);
        }
        g.setClip(pageX, pageY, pageWidth, pageHeight);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < shown; i++) {
            if (pageCentred) {
                fonts[textFontIndex].drawString(g, pageLines[pageScroll + i], pageX + (pageWidth >> 1), y,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                fonts[textFontIndex].drawString(g, pageLines[pageScroll + i], pageX + margin, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
        // The scroll bar: the shown part of the text against the whole.
        if (pageLines.length > rows) {
            int track = pageHeight - (margin << 1);
            g.setColor(0x808080);
            g.fillRect(pageX + pageWidth - 3, pageY + margin + track * pageScroll / pageLines.length, 2,
                    track * rows / pageLines.length);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (pageButton) {
            GameScreen.drawSideButtons(g, -1, 2);
        }
    }

    // ---- menus (layoutMode 1) over the trees of GameScreen. Each row is an int[] whose [0] is
    // its type: 0 submenu {0, title (-1: none), childCount, 0, child rows...}; 1 action
    // {1, text, 1}, whose row index pollMenu returns; 2 choice {2, optionCount, current, 1,
    // option texts...}; 3 link {3, text, targetRow, 1}, target 0 being the root, row 0.

    private static int[][] menuTree;
    private static String[] menuTexts;
    private static int menuX, menuY, menuWidth, menuHeight, menuItemHeight, menuGap;
    private static boolean menuInGame;
    /** The open submenus from the root down, the cursor in each, and how many are open. */
    private static int[] menuPath;
    private static int[] menuCursor;
    private static int menuDepth;
    /**
     * The first item shown when the open submenu does not fit its box; the one shown when the
     * pointer went down; and the cursor and depth last drawn, which the list follows when they change.
     */
    private static int menuScroll, menuDragScroll, menuDrawnCursor, menuDrawnDepth;

    /**
     * Opens the root of tree with texts in the box x, y, w, h; items are itemHeight high with gap
     * between them. inGame draws the menu over the game instead of the menu background.
     */
    public static void openMenu(int[][] tree, String[] texts, int x, int y, int w, int h, int itemHeight, int gap,
                                boolean inGame) {
        menuTexts = texts;
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
        menuItemHeight = itemHeight;
        menuGap = gap;
        menuInGame = inGame;
        menuPath = new int[tree.length + 1];
        menuCursor = new int[tree.length + 1];
        menuDepth = 1;
        menuScroll = 0;
        menuRedraw = false;
        menuTree = tree;
    }

    /**
     * Runs the open menu until an action row is chosen and returns that row; -1 when back is
     * pressed at the root of the in-game menu, or the game is ending. Up/down move the cursor,
     * select enters a submenu, follows a link or steps a choice, left/right step a choice, back
     * goes up a level. A changed choice goes to GameScreen.readMenuSetting at once.
     */
    public static int pollMenu() {
        GameScreen.layoutMode = 1;
        while (!GameScreen.exitRequested) {
            checkMenuPath();
            if (!menuInGame) {
                GameScreen.scrollBackground();
                GameScreen.updateShake();
                GameScreen.decayFlash();
                GameScreen.decayHits();
            }
            GameScreen.updateCooldowns();
            frameCount++;
            canvas.waitFrame();
            int key = GameScreen.inputCode;
            GameScreen.inputCode = 0;
            switch (key) {
                case 1:
                case 50:
                    moveMenuCursor(-1);
                    break;
                case 6:
                case 56:
                    moveMenuCursor(1);
                    break;
                case 2:
                case 52:
                    changeChoice(-1);
                    break;
                case 5:
                case 54:
                    changeChoice(1);
                    break;
                case 20:
                case 21:
                case 53: {
                    int chosen = selectMenuItem();
                    if (chosen >= 0) {
                        menuRedraw = true;
                        return chosen;
                    }
                    break;
                }
                case 22:
                case 35:
                    if (!GameScreen.tryAcquireKey(key)) {
                        break;
                    }
                    if (menuDepth > 1) {
                        menuDepth--;
                        menuScroll = 0;
                    } else if (menuInGame) {
                        menuRedraw = true;
                        return -1;
                    }
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public static void closeMenu() {
        menuTree = null;
        menuTexts = null;
        menuRedraw = false;
    }

    /** The submenu row shown. */
    private static int[] openRow() {
        return menuTree[menuPath[menuDepth - 1]];
    }

    /** The row under the cursor. */
    private static int cursorRow() {
        return openRow()[4 + menuCursor[menuDepth - 1]];
    }

    /**
     * Closes the open submenus that their parent no longer leads to (a row removed from the tree)
     * and keeps the cursor on one of the rows shown.
     */
    private static void checkMenuPath() {
        for (int d = 1; d < menuDepth; d++) {
            if (!leadsTo(menuTree[menuPath[d - 1]], menuPath[d])) {
                menuDepth = d;
                menuScroll = 0;
                break;
            }
        }
        int count = openRow()[2];
        if (menuCursor[menuDepth - 1] >= count) {
            menuCursor[menuDepth - 1] = count - 1;
        }
        if (menuCursor[menuDepth - 1] < 0) {
            menuCursor[menuDepth - 1] = 0;
        }
    }

    /** True when submenu row parent has target among its rows, or a link to it. */
    private static boolean leadsTo(int[] parent, int target) {
        for (int j = 4; j < 4 + parent[2]; j++) {
            int[] child = menuTree[parent[j]];
            if (child[0] == 0 && parent[j] == target || child[0] == 3 && child[2] == target) {
                return true;
            }
        }
        return false;
    }

    /** Moves the cursor by step, from the last row to the first and back. */
    private static void moveMenuCursor(int step) {
        int count = openRow()[2];
        if (count > 0) {
            menuCursor[menuDepth - 1] = (menuCursor[menuDepth - 1] + step + count) % count;
        }
    }

    /** Steps the choice row under the cursor by step, from its last option to its first and back. */
    private static void changeChoice(int step) {
        if (openRow()[2] == 0) {
            return;
        }
        int row = cursorRow();
        int[] choice = menuTree[row];
        if (choice[0] != 2) {
            return;
        }
        choice[2] = (choice[2] + step + choice[1]) % choice[1];
        GameScreen.readMenuSetting(row);
    }

    /** Acts on the row under the cursor; returns it when it is an action, else -1. */
    private static int selectMenuItem() {
        if (openRow()[2] == 0) {
            return -1;
        }
        int row = cursorRow();
        int[] item = menuTree[row];
        switch (item[0]) {
            case 0:
                openSubmenu(row);
                break;
            case 1:
                return row;
            case 2:
                changeChoice(1);
                break;
            case 3:
                openSubmenu(item[2]);
                break;
            default:
                break;
        }
        return -1;
    }

    /** Shows submenu row target: back up to it when it is open already (the root always is), else one level down. */
    private static void openSubmenu(int target) {
        menuScroll = 0;
        for (int d = 0; d < menuDepth; d++) {
            if (menuPath[d] == target) {
                menuDepth = d + 1;
                return;
            }
        }
        menuPath[menuDepth] = target;
        menuCursor[menuDepth] = 0;
        menuDepth++;
    }

    /** The text a row shows: a choice its current option's, the others their own. */
    private static String itemText(int row) {
        int[] item = menuTree[row];
        return menuTexts[item[0] == 2 ? item[4 + item[2]] : item[1]];
    }

    /**
     * The menu (layoutMode 1): over the game scene in game, else on the menu background with the
     * smoke, the cars, the sign post, the title cards and the bottom bar. A tap on an item selects
     * it, and the right soft key goes back wherever back does something.
     */
    public static void drawMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (menuInGame) {
            BaseCanvas.fillAlphaRect(g, 0, 0, screenWidth, screenHeight, 0, 0x80);
        } else {
            if (GameScreen.backgroundImage != null) {
                g.drawImage(GameScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            drawSmoke(g);
            GameScreen.drawCars(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        int[][] tree = menuTree;
        if (tree != null) {
            drawMenuItems(g);
        }
        if (!menuInGame) {
            GameScreen.drawPanelImages(g, 0, true);
            GameScreen.drawBottomBar(g);
        }
        GameScreen.drawSideButtons(g, -1, tree != null && (menuDepth > 1 || menuInGame) ? 2 : -1);
    }

    private static void drawMenuItems(Graphics g) {
        int[] row = openRow();
        int count = row[2];
        int cursor = menuCursor[menuDepth - 1];
        int step = menuItemHeight + menuGap;
        int titleRows = row[1] >= 0 ? 1 : 0;
        int shown = (menuHeight + menuGap) / step - titleRows;
        if (shown > count) {
            shown = count;
        }
        if (shown < 1) {
            shown = count < 1 ? 0 : 1;
        }
        // A drag moves the list; a key that moves the cursor brings it back into view.
        if (GameScreen.pointerPressed) {
            menuDragScroll = menuScroll;
        }
        if (GameScreen.isTouchDownIn(menuX, menuY, menuWidth, menuHeight)) {
            menuScroll = menuDragScroll + (GameScreen.lastTouchY - GameScreen.pointerY) / step;
        }
        if (cursor != menuDrawnCursor || menuDepth != menuDrawnDepth) {
            menuDrawnCursor = cursor;
            menuDrawnDepth = menuDepth;
            if (cursor < menuScroll) {
                menuScroll = cursor;
            }
            if (cursor >= menuScroll + shown) {
                menuScroll = cursor - shown + 1;
            }
        }
        if (menuScroll > count - shown) {
            menuScroll = count - shown;
        }
        if (menuScroll < 0) {
            menuScroll = 0;
        }
        int top = menuY + (menuHeight - ((titleRows + shown) * step - menuGap) >> 1);
        if (!menuInGame) {
            // The menu slides up from below as it opens.
            top += fromFixed(GameScreen.directionY);
        }
        int centre = menuX + (menuWidth >> 1);
        TextFont font = fonts[textFontIndex];
        if (titleRows > 0) {
            g.setColor(0xFFFFFF);
            font.drawString(g, menuTexts[row[1]], centre, top + (menuItemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            top += step;
        }
        if (!menuInGame && shown > 0 && GameScreen.cellWidths != null) {
            GameScreen.drawCellRow(g, centre + (GameScreen.cellWidths[1] >> 1), top + (menuItemHeight >> 1));
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        for (int i = menuScroll; i < menuScroll + shown; i++) {
            int y = top + (i - menuScroll) * step;
            if (!menuRedraw && GameScreen.isClickIn(menuX, y, menuWidth, menuItemHeight)) {
                menuCursor[menuDepth - 1] = i;
                GameScreen.inputCode = 53;
                GameScreen.tapBuzz = true;
            }
            boolean selected = i == cursor;
            String text = itemText(row[4 + i]);
            int middle = y + (menuItemHeight >> 1);
            g.setColor(selected ? 0xFFE000 : 0xFFFFFF);
            if (GameScreen.hasMenuImages()) {
                GameScreen.drawCaptionButton(g, text, selected ? 1 : 0, menuX, middle, menuWidth, menuItemHeight);
            } else {
                GameScreen.drawOptionButton(g, centre, middle, menuWidth, menuItemHeight, selected);
                g.setColor(selected ? 0xFFE000 : 0xFFFFFF);
                int inset = margin >> 1;
                drawScrollingText(g, font, text, menuX + inset, y, menuWidth - (inset << 1), menuItemHeight, selected,
                        centre, middle, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The smoke behind the cars: puffs from GameScreen.originX on, each one puff width and its
     * smokeGaps gap after the last, as scrollBackground moves them.
     */
    private static void drawSmoke(Graphics g) {
        Image smoke = GameScreen.smokeImage;
        if (smoke == null || GameScreen.smokeGaps == null) {
            return;
        }
        int y = screenHeight - (screenHeight >> 2) - (screenHeight >> 4);
        if (GameScreen.carImages != null && GameScreen.carImages[1] != null) {
            y += GameScreen.carImages[1].getHeight();
        }
        int x = fromFixed(GameScreen.originX);
        int c = GameScreen.smokeGapIndex;
        while (x < screenWidth) {
            g.drawImage(smoke, x, y, Graphics.LEFT | Graphics.BOTTOM);
            x += smoke.getWidth() + GameScreen.smokeGaps[c];
            c = (c + 1) % GameScreen.smokeGaps.length;
        }
    }
}
