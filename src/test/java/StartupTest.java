/*
 * Boots NET_Lizard in a headless MicroEmulator on a background thread, then drives and inspects
 * the game through reflection on GameScreen's static fields and methods. Progress is tracked by
 * polling the static layoutMode until an expected value appears. reachMenu runs once before all
 * tests and presses keys through the start-up screens, so every test shares one running game that
 * has already reached, or is reaching, mode 1. The tests then read or change that shared static
 * state directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts NET_Lizard in MicroEmulator and answers every start-up screen by keys. */
public class StartupTest {

    static void start() throws Exception {
        // The emulator runs on its own thread so the test thread can keep polling, and it is a
        // daemon so it does not keep the JVM alive after the tests finish.
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "NET_Lizard"});
            }
        });
        host.setDaemon(true);
        host.start();
    }

    static Object get(String name) throws Exception {
        // The null target in get and set means only static fields work, and setAccessible also
        // reaches private ones.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Class type, Object arg) throws Exception {
        // A null type selects the no-argument overload; otherwise exactly one parameter of that
        // type is matched, and reflection unboxes arg, e.g. a Byte for byte.class.
        Method m = type == null ? GameScreen.class.getDeclaredMethod(name) : GameScreen.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return type == null ? m.invoke(null) : m.invoke(null, arg);
    }

    static int mode() throws Exception {
        // Gives -1 until the game has assigned gameScreen, so callers can poll before the game
        // exists.
        return NET_Lizard.gameScreen == null ? -1 : ((Number) get("layoutMode")).intValue();
    }

    /** Waits until layoutMode is one of modes; returns it, or -1 after 30 s. */
    static int waitFor(int... modes) throws Exception {
        // The 30 s deadline is fixed on entry and the mode is sampled every 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int m = mode();
            for (int i = 0; i < modes.length; i++) {
                if (m == modes[i]) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        return -1;
    }

    static void key(int code) throws Exception {
        NET_Lizard.gameScreen.keyPressed(code);
        // The 120 ms pauses after press and release give the game's own thread time to see each
        // state.
        Thread.sleep(120);
        NET_Lizard.gameScreen.keyReleased(code);
        Thread.sleep(120);
    }

    @BeforeClass
    public static void reachMenu() throws Exception {
        start();
        // Each wait has its own 30 s limit, and the screens must appear in this order: logo, then
        // cover, then info text.
        assertEquals("logo", 15, waitFor(15));
        assertEquals("cover", 4, waitFor(4));
        assertEquals("info text", 8, waitFor(8));
        answer(8, -5);
        // After the info text the game shows either mode 3, which is answered with key -6, or mode
        // 1 directly.
        if (waitFor(3, 1) == 3) {
            answer(3, -6);
        }
    }

    /** Presses the key until the screen of mode m is left (a key before the screen reads keys is lost). */
    static void answer(int m, int code) throws Exception {
        // The 20-press cap stops an endless loop on a screen that never leaves, and the loop ends
        // as soon as the mode changes.
        for (int i = 0; i < 20 && mode() == m; i++) {
            key(code);
        }
    }

    @Test
    public void keysLeadFromTheLogoToTheMainMenu() throws Exception {
        assertEquals(1, waitFor(1));
        assertTrue(((Boolean) get("menuActive")).booleanValue());
    }

    @Test
    public void optionsRecordRoundTrip() throws Exception {
        waitFor(1);
        int volume = ((Number) get("soundVolume")).intValue();
        // Saves slot 0, changes the volume by 7 and swaps the collected array, so a true result
        // and the original volume show that loadState restored the saved values.
        call("saveState", byte.class, Byte.valueOf((byte) 0));
        set("soundVolume", Integer.valueOf(volume + 7));
        set("collected", new boolean[48]);
        assertTrue(((Boolean) call("loadState", byte.class, Byte.valueOf((byte) 0))).booleanValue());
        assertEquals(volume, ((Number) get("soundVolume")).intValue());
        assertEquals(48, ((boolean[]) get("collected")).length);
    }

    @Test
    public void frameTableGivesTheScreenClassOfTheEmulator() throws Exception {
        // These values depend on the emulator's screen size.
        assertEquals(546, ((int[]) get("frameXs")).length);
        assertEquals(35, ((int[]) get("spriteWidths2"))[1]);
        assertEquals(1, ((Number) get("sizeClass")).intValue());
    }

    @Test
    public void missingResourcesGiveNull() throws Exception {
        // Missing resources must give null or -1 rather than throw, and a missing mask must still
        // give an image as wide as the plain one.
        assertNull(GameUtil.loadImage("no_such_image"));
        assertNull(GameUtil.storage.readTable("no_such_table"));
        assertEquals(-1, GameUtil.storage.fileSize("/no_such_file"));
        assertEquals(GameUtil.loadImage("obn0").getWidth(), GameUtil.loadMaskedImage("/obn0.png", "/none_a.png").getWidth());
    }

    @Test
    public void tablesAndHiddenNames() throws Exception {
        assertEquals("795042560", GameUtil.unpackString(new int[]{795042560}));
        assertEquals("796161070_1886283520", GameUtil.unpackString(new int[]{796161070, 1886283520}));
        String[][] labels = (String[][]) get("labels");
        assertTrue(labels.length >= 18);
        assertEquals(49, ((String[]) get("achievementNames")).length);
        String[] lines = GameUtil.textLayout.wrap("one two three four five six seven eight", GameUtil.fonts[0], 40, true);
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            // A line may exceed 40 pixels only if it has no space and so cannot be broken further.
            assertTrue(lines[i], GameUtil.fonts[0].stringWidth(lines[i]) <= 40 || lines[i].indexOf(' ') < 0);
        }
    }
}
