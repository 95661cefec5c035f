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
    public static boolean[] cheatFlags = new boolean[4];
    public static int cheatState;
    public static int frameCount;
    public static long lastKeyTime;
    public static int frameRate = 4;
    public static boolean hapticOn;
    public static boolean ledOn;
    public static int vibrateLevel;
    public static int textFontIndex = 1;
    public static int margin;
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

    /** Forgets the per-screen-class settings before applyDifficulty sets them again. */
    public static void resetPalette() {
        frameRate = 4;
    }

    public static void startSounds() {
    }

    public static void stopSounds() {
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

    /** The line step of font index i: its height and spacing. */
    public static int getLineHeight(int font) {
        return fonts[font].getHeight() + fonts[font].spacing;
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
        if (progressLabel != null && fonts != null) {
            fonts[1].drawString(g, progressLabel, screenWidth >> 1, progressY - 4 - fonts[1].getHeight(),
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

    // ---- text pages (layoutMode 12) and menus (layoutMode 1): placeholders until the menus issue

    public static void showTextPage(String textOrKey, int x, int y, int w, int h, boolean a, boolean b, boolean c,
                                    int flags, boolean d, boolean e) {
    }

    public static void runTextPage() {
    }

    public static void closeTextPage() {
    }

    public static void drawTextScreen(Graphics g) {
    }

    public static void openMenu(int[][] tree, String[] texts, int x, int y, int w, int h, int itemHeight, int gap,
                                boolean inGame) {
    }

    public static int pollMenu() {
        return -1;
    }

    public static void closeMenu() {
    }

    public static void drawMenu(Graphics g) {
    }
}
