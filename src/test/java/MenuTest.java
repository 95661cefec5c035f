/*
 * Drives the main menu in MicroEmulator through StartupTest's key, tap, get, set and call helpers,
 * reading GameUtil's private menu fields by reflection. Rows come from the menuItems tree: row[1]
 * is a title id (negative when there is none), row[2] the item count or an option's current
 * choice, and child row ids start at index 4. The tests run in name order, so
 * zExitSavesAndEndsTheMidlet, which stops the game thread, comes last. reachMenu reaches layout
 * mode 1 once, and backToRoot brings each test back to the root at rest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu in MicroEmulator, driven by keys and taps: its engine and each item's job. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Reads a private static field of GameUtil, where the menu engine keeps its state.
     */
    static Object menu(String name) throws Exception {
        Field f = GameUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Going through Number gives an int whatever numeric type the field has.
     */
    static int num(String name) throws Exception {
        return ((Number) StartupTest.get(name)).intValue();
    }

    static int[][] tree() throws Exception {
        return (int[][]) StartupTest.get("menuItems");
    }

    static int depth() throws Exception {
        return ((Number) menu("menuDepth")).intValue();
    }

    /** The submenu row shown. */
    static int open() throws Exception {
        // menuPath holds the row opened at each depth, so index depth-1 is the innermost one.
        return ((int[]) menu("menuPath"))[depth() - 1];
    }

    static int cursor() throws Exception {
        return ((int[]) menu("menuCursor"))[depth() - 1];
    }

    /** The row under the cursor. */
    static int current() throws Exception {
        // The cursor counts from the first item, which sits at index 4 of the row.
        return tree()[open()][4 + cursor()];
    }

    static void key(int code) throws Exception {
        StartupTest.key(code);
        // The pause gives the game thread time to handle the key before the state is read.
        Thread.sleep(150);
    }

    /** Moves the cursor down to row id. */
    static void goTo(int id) throws Exception {
        // Key -2 moves the cursor down, and the cursor wraps, so 20 presses reach any row of a
        // short submenu; the assert catches an id that is not in it.
        for (int i = 0; i < 20 && current() != id; i++) {
            key(-2);
        }
        assertEquals(id, current());
    }

    /** Taps the item of row id where the menu draws it. */
    static void tap(int id) throws Exception {
        int[] row = tree()[open()];
        int i = 4;
        // There is no bound: an id missing from the row runs past its end.
        while (row[i] != id) {
            i++;
        }
        // One step is an item's height plus the gap below it.
        int step = ((Number) menu("menuItemHeight")).intValue() + ((Number) menu("menuGap")).intValue();
        int titleRows = row[1] >= 0 ? 1 : 0;
        // Rows that fit are (menuHeight + gap) / step, minus one for a title. For example, height
        // 100, gap 4 and item 20 give step 24, 104 / 24 = 4, so 3 items show with a title.
        int shown = Math.min(row[2], (((Number) menu("menuHeight")).intValue() + ((Number) menu("menuGap")).intValue()) / step - titleRows);
        // Centres the block in the menu area. The block is (rows * step - gap) high; in the
        // example 4 * 24 - 4 = 92, and (100 - 92) >> 1 = 4 pixels below menuY.
        int top = ((Number) menu("menuY")).intValue() + (((Number) menu("menuHeight")).intValue() - ((titleRows + shown) * step - ((Number) menu("menuGap")).intValue()) >> 1);
        // Skips the title and the scrolled-off items and adds half a step to hit the middle. In
        // the example, with no scroll, the second item is at top + 2 * 24 + 12.
        int y = top + (titleRows + i - 4 - ((Number) menu("menuScroll")).intValue()) * step + (step >> 1);
        StartupTouchTest.tap(88, y);
        Thread.sleep(300);
    }

    @BeforeClass
    public static void reachMenu() throws Exception {
        StartupTest.start();
        long end = System.currentTimeMillis() + 60000;
        while (StartupTest.mode() != 1 && System.currentTimeMillis() < end) {
            int m = StartupTest.mode();
            // Keeps answering the start-up screens, -6 in mode 3 and -5 in modes 8 and 16, until
            // mode 1 or 60 seconds pass.
            if (m == 8 || m == 16 || m == 3) {
                StartupTest.key(m == 3 ? -6 : -5);
            }
            Thread.sleep(200);
        }
    }

    /** Each test starts at the root of the main menu, at rest. */
    @Before
    public void backToRoot() throws Exception {
        assertEquals(1, StartupTest.waitFor(1));
        // Back key -7, at most five times, until only the root is open.
        for (int i = 0; i < 5 && depth() > 1; i++) {
            key(-7);
            Thread.sleep(300);
        }
        // Waits until directionY is 0, so no menu motion carries into the next test.
        while (num("directionY") != 0) {
            Thread.sleep(50);
        }
        assertEquals(0, open());
    }

    @Test
    public void cursorAndChoicesWrap() throws Exception {
        goTo(34);
        // Up from the first row, Play (34), wraps to the last row, Exit (7).
        key(-1);
        assertEquals("up from the first row", 7, current());
        key(-2);
        assertEquals(34, current());
        goTo(5);
        key(-5);
        goTo(9);
        // For an option row, [2] is the current choice, so two selects on a two-choice option
        // restore it.
        int vibration = tree()[9][2];
        key(-5);
        key(-5);
        assertEquals("two options: select twice comes back", vibration, tree()[9][2]);
        goTo(8);
        // Right raises the volume choice to 10; one more press wraps it to 0, and left from 0
        // wraps back to 10.
        while (tree()[8][2] < 10) {
            key(-4);
        }
        key(-4);
        assertEquals("right from 100 %", 0, tree()[8][2]);
        key(-3);
        assertEquals("left from 0 %", 10, tree()[8][2]);
    }

    @Test
    public void linksAndBack() throws Exception {
        goTo(5);
        key(-5);
        assertEquals("Settings", 1, open());
        key(-7);
        Thread.sleep(300);
        assertEquals("back key", 0, open());
        key(-5);
        goTo(4);
        key(-5);
        // The Back row follows its link to the root, leaving depth 1.
        assertEquals("Back row, a link to the root", 1, depth());
        goTo(7);
        key(-5);
        assertEquals("Exit asks first", 3, open());
        goTo(4);
        key(-5);
        assertEquals(0, open());
        key(-7);
        Thread.sleep(300);
        assertEquals("back at the root stays", 1, StartupTest.mode());
    }

    @Test
    public void insertedRowsSitAfterTheirBlockers() throws Exception {
        int[] root = tree()[0];
        // The root has 7 fixed rows plus one each for extraBonus, a message and extraOption.
        int n = 7 + (((Boolean) StartupTest.get("extraBonus")).booleanValue() ? 1 : 0)
                + (StartupTest.get("message") != null ? 1 : 0) + (((Boolean) StartupTest.get("extraOption")).booleanValue() ? 1 : 0);
        assertEquals(n, root[2]);
        assertEquals(4 + n, root.length);
        assertEquals(34, root[4]);
        int reload = 5;
        // Rows 27 and 28, when present, come straight after Play and before Reload.
        while (root[reload] == 27 || root[reload] == 28) {
            reload++;
        }
        assertEquals("Reload after Play and the trial and link rows", 31, root[reload]);
        int[] rest = new int[5];
        System.arraycopy(root, root.length - 5, rest, 0, 5);
        assertArrayEquals(new int[]{42, 5, 12, 13, 7}, rest);
    }

    @Test
    public void playOpensTheTownChoice() throws Exception {
        goTo(34);
        key(-5);
        assertEquals(6, StartupTest.waitFor(6));
        key(-7);
        assertEquals(1, StartupTest.waitFor(1));
        assertTrue(((Boolean) StartupTest.get("menuActive")).booleanValue());
    }

    @Test
    public void settingsTakeEffectAndAreSaved() throws Exception {
        tap(5);
        assertEquals("a tap follows the link", 1, open());
        goTo(8);
        int volume = tree()[8][2];
        tap(8);
        // A tap steps the choice by one modulo 11, and the volume is ten times the choice: choice
        // 6 becomes 7, giving 70.
        int now = (volume + 1) % 11;
        assertEquals("a tap steps the choice", now, tree()[8][2]);
        assertEquals(now * 10, num("soundVolume"));
        assertEquals(now * 10, Sound.volume);
        goTo(9);
        key(-5);
        boolean vibration = tree()[9][2] == 0;
        assertEquals(vibration, ((Boolean) StartupTest.get("vibrationEnabled")).booleanValue());
        // Overwrites both settings in memory; loadState(0) then reads back the saved values, which
        // shows the change was stored.
        StartupTest.set("soundVolume", Integer.valueOf(1));
        StartupTest.set("vibrationEnabled", Boolean.valueOf(!vibration));
        StartupTest.call("loadState", byte.class, Byte.valueOf((byte) 0));
        assertEquals("still there after a restart", now * 10, num("soundVolume"));
        assertEquals(vibration, ((Boolean) StartupTest.get("vibrationEnabled")).booleanValue());
    }

    @Test
    public void resetProgressClearsTheRecords() throws Exception {
        boolean[] flags = (boolean[]) StartupTest.get("collected");
        flags[3] = true;
        StartupTest.call("saveState", byte.class, Byte.valueOf((byte) 3));
        assertTrue(GameUtil.recordExists("NLTRAF_con"));
        // What runMenu does at the start when the record exists.
        Method insert = GameScreen.class.getDeclaredMethod("insertIndex", int[].class, int.class, int[].class);
        insert.setAccessible(true);
        // Row 25 now appears in Settings, which is tree()[1].
        tree()[1] = (int[]) insert.invoke(null, tree()[1], Integer.valueOf(25), new int[]{8, 33, 9, 32});
        goTo(5);
        key(-5);
        goTo(25);
        key(-5);
        // Row 25 opens confirmation submenu 23; row 22 confirms the reset.
        assertEquals(23, open());
        goTo(22);
        key(-5);
        assertEquals(1, StartupTest.waitFor(1));
        Thread.sleep(300);
        // The reset removes row 25, so its submenu closes back to Settings.
        assertEquals("the removed row's submenu closes", 1, open());
        assertFalse(GameUtil.recordExists("NLTRAF_con"));
        assertFalse(((boolean[]) StartupTest.get("collected"))[3]);
        // A fresh array set before loading shows that the cleared flag was saved and not just kept
        // in memory.
        StartupTest.set("collected", new boolean[48]);
        ((boolean[]) StartupTest.get("collected"))[3] = true;
        StartupTest.call("loadState", byte.class, Byte.valueOf((byte) 0));
        assertFalse("saved cleared", ((boolean[]) StartupTest.get("collected"))[3]);
    }

    @Test
    public void helpShowsItsPageAndScrolls() throws Exception {
        goTo(12);
        tap(12);
        assertEquals(12, StartupTest.waitFor(12));
        String[] lines = (String[]) menu("pageLines");
        // The help text key is "h1" with touch controls and "h" otherwise.
        String text = GameUtil.textLayout.getText(((Boolean) StartupTest.get("touchControls")).booleanValue() ? "h1" : "h");
        assertTrue(text.startsWith(lines[0]));
        key(-2);
        assertEquals(1, ((Number) menu("pageScroll")).intValue());
        key(-7);
        assertEquals(1, StartupTest.waitFor(1));
    }

    @Test
    public void aboutShowsItsPage() throws Exception {
        goTo(13);
        key(-5);
        assertEquals(12, StartupTest.waitFor(12));
        String[] lines = (String[]) menu("pageLines");
        assertEquals(GameUtil.textLayout.getText("795046446_1886283520").split("\n")[0], lines[0]);
        // A sequence ending in '4' (52) is wrong and leaves the page open until the keys after it.
        aboutSequence(52);
        key(42);
        key(49);
        key(-5);
        assertEquals(1, StartupTest.waitFor(1));
        assertFalse("a wrong sequence sets nothing", ((Boolean) StartupTest.get("showTimings")).booleanValue());
        key(-5);
        assertEquals(12, StartupTest.waitFor(12));
        aboutSequence(53);
        assertEquals("'5' closes the page", 1, StartupTest.waitFor(1));
        assertTrue("'#' '7' two keys '5' set flag 1, the timing read-out", ((Boolean) StartupTest.get("showTimings")).booleanValue());
        StartupTest.set("showTimings", Boolean.FALSE);
        GameUtil.pageFlags[1] = false;
    }

    /** On the About page: '#' (which leaves it), About again, then '7' '0' '0' and last, keys over a second apart. */
    static void aboutSequence(int last) throws Exception {
        // '#' (35), select (-5), '7' (55), '0' (48), '0' and then the last key, with a pause of
        // 1.1 s before each.
        int[] keys = {35, -5, 55, 48, 48, last};
        for (int i = 0; i < keys.length; i++) {
            Thread.sleep(1100);
            key(keys[i]);
            if (i < keys.length - 1) {
                // '#' leaves the page for the menu (mode 1); the other keys stay on the About page
                // (mode 12).
                assertEquals(i == 0 ? 1 : 12, StartupTest.waitFor(i == 0 ? 1 : 12));
            }
        }
    }

    @Test
    public void achievementsPageThroughAllWithTheirMarks() throws Exception {
        boolean[] flags = (boolean[]) StartupTest.get("collected");
        flags[0] = true;
        flags[47] = false;
        goTo(42);
        key(-5);
        assertEquals(18, StartupTest.waitFor(18));
        StartupTest.set("achievementPage", Integer.valueOf(0));
        StartupTest.set("achievementColumn", Integer.valueOf(0));
        StartupTest.set("achievementRow", Integer.valueOf(0));
        // 48 achievements at 12 per page (4 columns by 3 rows) make 4 pages.
        assertEquals(4, num("pageCount"));
        // Cell 0 was just marked collected, so its mark is green.
        assertEquals(0x28C828, markColour(0));
        for (int i = 0; i < 20; i++) {
            key(-4);
        }
        assertEquals("last page", 3, num("achievementPage"));
        key(-2);
        key(-2);
        // Cell number is page * 12 + row * 4 + column: page 3, row 2, column 3 give 36 + 8 + 3 =
        // 47, which was cleared and so shows red.
        assertEquals("last cell", 47, num("achievementPage") * 12 + num("achievementRow") * 4 + num("achievementColumn"));
        assertEquals(0xC82828, markColour(11));
        key(-7);
        assertEquals(1, StartupTest.waitFor(1));
    }

    /** The colour of the lock/ok mark of cell k of the page shown. */
    static int markColour(int k) throws Exception {
        Image img = Image.createImage(num("screenWidth"), num("screenHeight"));
        NET_Lizard.gameScreen.paint(img.getGraphics());
        // Samples a pixel 2 pixels in from the lower-right corner of cell k, where the mark is
        // drawn.
        int x = num("gridLeft") + (k % 4) * (num("gridWidth") + num("iconGapX")) + num("gridWidth") - 2;
        int y = num("gridTop") + (k / 4) * (num("gridHeight") + num("iconGapY")) + num("gridHeight") - 2;
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void reloadReadsTheTablesAgain() throws Exception {
        Object labels = StartupTest.get("labels");
        goTo(31);
        key(-5);
        assertEquals(1, StartupTest.waitFor(1));
        Thread.sleep(500);
        // Reload builds a new labels object, and the cursor stays on Reload.
        assertNotSame(labels, StartupTest.get("labels"));
        assertEquals(31, current());
    }

    @Test
    public void zExitSavesAndEndsTheMidlet() throws Exception {
        ((boolean[]) StartupTest.get("collected"))[9] = true;
        goTo(7);
        key(-5);
        goTo(14);
        key(-5);
        // Waits up to 5 seconds for the game thread to end.
        GameScreen.gameThread.join(5000);
        assertFalse(GameScreen.gameThread.isAlive());
        assertTrue(((Boolean) StartupTest.get("exitRequested")).booleanValue());
        StartupTest.set("collected", new boolean[48]);
        // Clears the flags in memory, then loads the saved state to check that flag 9 was written.
        StartupTest.call("loadState", byte.class, Byte.valueOf((byte) 0));
        assertTrue(((boolean[]) StartupTest.get("collected"))[9]);
    }
}
