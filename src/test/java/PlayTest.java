/*
 * Drives the game through MicroEmulator's headless host and checks its play by reading and writing
 * GameScreen state through StartupTest.get and set, and by calling its private static methods with
 * call. One class-level setup starts the game once, so all tests share a single running game. Each
 * test first returns it to a known point with toMenu, newGame or pause. Helpers poll with
 * waitUntil instead of joining the game thread. Entity rows are edited in place while "frozen" is
 * set, so a test can later watch fields such as e[19] change as the game moves that same array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plays NET_Lizard in MicroEmulator: towns, traffic, crashes, game over, menus, records. */
public class PlayTest {

    /**
     * Unboxes any Number-valued field to int; a null value fails with NullPointerException and a
     * non-number with ClassCastException.
     */
    static int num(String name) throws Exception {
        return ((Number) StartupTest.get(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) StartupTest.get(name)).booleanValue();
    }

    /**
     * Picks the first declared method with that name and argument count, ignoring parameter types,
     * and invokes it with a null receiver, so only static methods fit; Integer and Long arguments
     * are unboxed by reflection, and exceptions thrown inside arrive wrapped in
     * InvocationTargetException.
     */
    static Object call(String name, Object... args) throws Exception {
        Method[] ms = GameScreen.class.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int[][] cars() throws Exception {
        return (int[][]) StartupTest.get("entities");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 20 s for c. */
    static boolean waitUntil(Check c) throws Exception {
        // A 20000 ms deadline polled every 10 ms; a timeout returns false instead of throwing, so
        // callers wrap it in assertTrue.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The check runs only once gameScreen exists, so lambdas can read state before the
            // game has started.
            if (NET_Lizard.gameScreen != null && c.ok()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits for screen m, and a little more for its loop to take keys. */
    static boolean mode(int m) throws Exception {
        boolean reached = waitUntil(() -> num("layoutMode") == m);
        // The extra 300 ms lets the screen's loop start taking keys, and the second read fails a
        // mode that only flashed by.
        Thread.sleep(300);
        return reached && num("layoutMode") == m;
    }

    static void key(int code) throws Exception {
        NET_Lizard.gameScreen.keyPressed(code);
        // Holding 30 ms and then waiting 100 ms gives the game loop time to see both the press and
        // the release.
        Thread.sleep(30);
        NET_Lizard.gameScreen.keyReleased(code);
        Thread.sleep(100);
    }

    static void tap(int x, int y) throws Exception {
        NET_Lizard.gameScreen.pointerPressed(x, y);
        Thread.sleep(60);
        NET_Lizard.gameScreen.pointerReleased(x, y);
        Thread.sleep(100);
    }

    @BeforeClass
    public static void reachMenu() throws Exception {
        reachMenu("");
    }

    /** Starts the game on the default device, or on one that the device options (a size) give. */
    static void reachMenu(String device) throws Exception {
        // With an empty device string the leading space is trimmed, so split yields exactly the
        // five host arguments; a device string adds its own options in front.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                (device + " --rms memory --appclassloader system NET_Lizard").trim().split(" ")));
        // Daemon, so the emulator thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        assertTrue(mode(8));
        key(-5);
        // After screen 8 either the question screen 3 or the menu 1 comes; on 3 the -6 key answers
        // it, the same key SoundTest uses at its question.
        assertTrue(waitUntil(() -> num("layoutMode") == 3 || num("layoutMode") == 1));
        if (num("layoutMode") == 3) {
            key(-6);
        }
        assertTrue(mode(1));
        // The first-game page and the trial's screens are other screens' business here.
        StartupTest.set("sceneReady", Boolean.TRUE);
        StartupTest.set("extraBonus", Boolean.FALSE);
    }

    /** From wherever a test left the game: back in the main menu, through a crash and its Main menu option. */
    static void toMenu() throws Exception {
        if (flag("menuActive")) {
            assertTrue(mode(1));
            return;
        }
        // Key -7 closes an open in-game menu, as inGameMenuResumesRestartsAndShowsInfo also relies
        // on.
        if (flag("gameMenuOpen")) {
            key(-7);
        }
        // Waiting for entities and a clear busy flag makes sure crash has rows to edit and no
        // pop-up swallows the next key.
        assertTrue(waitUntil(() -> num("layoutMode") == 2 && cars() != null && !flag("busy")));
        if (!flag("gameOver")) {
            crash();
        }
        // The last menu option is the one that leads back to the main menu.
        StartupTest.set("menuCursor", Integer.valueOf(num("menuOptions") - 1));
        key(-5);
        assertTrue(mode(1));
    }

    /** A new game in the first town, with all traffic sent far away. */
    static void newGame() throws Exception {
        toMenu();
        key(-5);
        assertTrue(mode(6));
        // Town 0 is chosen directly; inputHeld is cleared first, so its turning true again marks
        // the new run instead of a leftover value.
        StartupTest.set("selectedIndex", Integer.valueOf(0));
        StartupTest.set("inputHeld", Boolean.FALSE);
        key(-5);
        assertTrue(waitUntil(() -> num("layoutMode") == 2 && flag("inputHeld") && cars() != null && !flag("busy")));
        quiet();
    }

    static void quiet() throws Exception {
        StartupTest.set("frozen", Boolean.TRUE);
        Thread.sleep(150);
        int[][] e = cars();
        for (int i = 0; i < e.length; i++) {
            // Spreads rows far off, e.g. row 0 at 5000 and row 2 at 5600, so none overlap or reach
            // the crossing; clearing e[10] and e[19] removes any stop or sent-on mark.
            e[i][6] = 5000 + i * 300;
            e[i][10] = 0;
            e[i][19] = 0;
        }
        StartupTest.set("frozen", Boolean.FALSE);
    }

    /** Puts car i of a type in a lane (0..7) at distance d from its start edge. */
    static int[] car(int i, int type, int lane, int d) throws Exception {
        int[] e = cars()[i];
        // Zeroing the whole row keeps stale fields from an earlier car out of the new one.
        java.util.Arrays.fill(e, 0);
        e[0] = type;
        e[8] = lane;
        // Lanes come in pairs that share e[9], e.g. lanes 4 and 5 both give 2.
        e[9] = lane >> 1;
        e[6] = d;
        e[5] = 1;
        // The sprite frame chosen for the row picks its width e[3] and height e[4]; placeItem then
        // derives the screen position e[1], e[2] that tap and crash use.
        int frame = ((Integer) call("frameIndexOf", e, Integer.valueOf(0))).intValue();
        e[3] = ((int[]) StartupTest.get("spriteWidths2"))[frame];
        e[4] = ((int[]) StartupTest.get("spriteHeights"))[frame];
        call("placeItem", e);
        // Returns the live row, so later reads see the game's own updates to it.
        return e;
    }

    /** A car from the right and one from the bottom meet in the crossing; the run ends. */
    static void crash() throws Exception {
        StartupTest.set("frozen", Boolean.TRUE);
        Thread.sleep(150);
        int[] h = car(1, 1, 0, 0);
        int[] v = car(2, 5, 2, 0);
        // Both cars start at distance 0 and then each takes the other's crossing coordinate as its
        // distance; placing them again puts the two on the same spot.
        h[6] = v[1];
        v[6] = h[2];
        call("placeItem", h);
        call("placeItem", v);
        StartupTest.set("frozen", Boolean.FALSE);
        assertTrue(waitUntil(() -> flag("gameOver")));
    }

    /** The game paused in its menu, so the test thread alone moves the traffic. */
    static void pause() throws Exception {
        newGame();
        // During play, -7 opens the in-game menu, which shows as mode 1 with gameMenuOpen set.
        key(-7);
        assertTrue(waitUntil(() -> flag("gameMenuOpen") && num("layoutMode") == 1));
        Thread.sleep(100);
    }

    @Test
    public void townChoiceRefusesLockedTownsAndStartsTheChosenOne() throws Exception {
        toMenu();
        key(-5);
        assertTrue(mode(6));
        // -7 leaves the town choice back to the menu.
        key(-7);
        assertTrue(mode(1));
        assertTrue(flag("menuActive"));
        key(-5);
        assertTrue(mode(6));
        StartupTest.set("selectedIndex", Integer.valueOf(0));
        // -2 moves the selection one town on, from 0 to 1.
        key(-2);
        assertEquals(1, num("selectedIndex"));
        key(-5);
        // Half a second is long enough that a start would already have changed the screen.
        Thread.sleep(500);
        assertEquals("town 2 is locked", 6, num("layoutMode"));
        // -1 moves back to town 0, which does start.
        key(-1);
        key(-5);
        assertTrue(mode(2));
        assertEquals(0, num("selectedIndex"));
        assertNotNull(StartupTest.get("townImage"));
        assertTrue(waitUntil(() -> num("activeCount") > 0));
    }

    @Test
    public void aCarSentOnByKeysPassesAndScores() throws Exception {
        newGame();
        int score = num("score");
        int launched = num("sentOnCount");
        // A lane-4 car 150 from its edge; two presses are needed because the first only opens the
        // launch window, as trafficRules shows.
        int[] e = car(0, 1, 4, 150);
        key(-4);
        key(-4);
        assertTrue(waitUntil(() -> e[19] == 1));
        assertEquals(launched + 1, num("sentOnCount"));
        // The point comes only when the car leaves past the far edge, so this waits longer than
        // the launch check.
        assertTrue(waitUntil(() -> num("score") == score + 1));
    }

    @Test
    public void touchStopsACarAndASwipeSendsItOn() throws Exception {
        newGame();
        int[] e = car(0, 5, 6, 140);
        Thread.sleep(100);
        tap(e[1], e[2]);
        // Checked at once with no wait: the tap itself must have set the stop timer.
        assertTrue(e[10] > 0);
        GameScreen s = NET_Lizard.gameScreen;
        int x = e[1];
        int y = e[2];
        // A 40-pixel drag downward in two steps, released at its end, is the swipe that sends the
        // stopped car on and clears its stop.
        s.pointerPressed(x, y);
        Thread.sleep(80);
        s.pointerDragged(x, y + 20);
        Thread.sleep(80);
        s.pointerDragged(x, y + 40);
        Thread.sleep(80);
        s.pointerReleased(x, y + 40);
        assertTrue(waitUntil(() -> e[19] == 1 && e[10] == 0));
    }

    @Test
    public void aCrashEndsTheRunAndRecordsTheBestScore() throws Exception {
        newGame();
        // Score 7 over a record of 5 should become the new record.
        StartupTest.set("score", Integer.valueOf(7));
        StartupTest.set("recordScore", Integer.valueOf(5));
        crash();
        assertTrue(flag("frozen"));
        assertTrue("new record", flag("compactMode"));
        assertEquals(7, num("recordScore"));
        // Four options after a record; the next test takes the last three as play again,
        // achievements and main menu.
        assertEquals(4, num("menuOptions"));
        // The best score is found again after a restart, and NLTRAF_rec holds it.
        StartupTest.set("recordScore", Integer.valueOf(0));
        // Clearing the in-memory record and reloading slot 0 shows the value came from storage;
        // the record store is then read directly as well.
        assertTrue(((Boolean) call("loadState", Byte.valueOf((byte) 0))).booleanValue());
        assertEquals(7, num("recordScore"));
        assertTrue(GameUtil.openRecord("NLTRAF_rec", 0));
        assertEquals(7, GameUtil.readInt(-1));
        GameUtil.closeRecord();
    }

    @Test
    public void gameOverOptionsPlayAgainShowAchievementsAndLeave() throws Exception {
        newGame();
        crash();
        int options = num("menuOptions");
        // The actions are the last three options: e.g. with 4 options first is 1, achievements 2
        // and main menu 3.
        int first = options - 3;
        StartupTest.set("menuCursor", Integer.valueOf(first + 1));
        key(-5);
        // Achievements open as screen 18, and -7 brings back the game-over options unchanged.
        assertTrue(mode(18));
        key(-7);
        assertTrue(mode(2));
        assertTrue("back at the options", flag("gameOver"));
        StartupTest.set("menuCursor", Integer.valueOf(first));
        key(-5);
        // Play again clears gameOver and frozen and restarts with score 0; quiet then clears the
        // new run's traffic before the next crash.
        assertTrue(waitUntil(() -> !flag("gameOver") && !flag("frozen") && flag("gameRunning")));
        assertEquals(0, num("score"));
        quiet();
        crash();
        StartupTest.set("menuCursor", Integer.valueOf(num("menuOptions") - 1));
        key(-5);
        assertTrue(mode(1));
        assertTrue(flag("menuActive"));
    }

    @Test
    public void anAchievementUnlocksWhenItsGoalIsReachedAndIsSaved() throws Exception {
        newGame();
        // Row 2 of the goals (flags 16..19) counts cars sent on: 100 for the first.
        StartupTest.set("sentOnCount", Integer.valueOf(99));
        ((boolean[]) StartupTest.get("collected"))[16] = false;
        car(0, 1, 4, 150);
        key(-4);
        key(-4);
        assertTrue(waitUntil(() -> ((boolean[]) StartupTest.get("collected"))[16]));
        // The unlock raises a pop-up, which sets busy and shows icon 16.
        assertTrue("pop-up", flag("busy"));
        assertEquals(16, num("iconIndex"));
        ((boolean[]) StartupTest.get("collected"))[16] = false;
        call("loadState", Byte.valueOf((byte) 0));
        assertTrue(((boolean[]) StartupTest.get("collected"))[16]);
    }

    @Test
    public void inGameMenuResumesRestartsAndShowsInfo() throws Exception {
        pause();
        // -7 in the paused menu resumes play.
        key(-7);
        assertTrue(waitUntil(() -> num("layoutMode") == 2 && flag("gameRunning") && !flag("gameMenuOpen")));
        StartupTest.set("score", Integer.valueOf(3));
        key(-7);
        assertTrue(mode(1));
        // -2 then fire picks the restart entry, which the score going from 3 to 0 confirms.
        key(-2);
        key(-5);
        assertTrue(waitUntil(() -> num("layoutMode") == 2 && num("score") == 0 && flag("gameRunning")));
        key(-7);
        assertTrue(mode(1));
        // Two steps up and two fire presses reach the info screen 13; a tap anywhere returns to
        // play.
        key(-1);
        key(-1);
        key(-5);
        key(-5);
        assertTrue(mode(13));
        assertTrue(GameUtil.infoLines.length > 1);
        tap(88, 88);
        assertTrue(mode(2));
        assertTrue(flag("gameRunning"));
    }

    @Test
    public void trafficRules() throws Exception {
        pause();
        int[][] e = cars();
        for (int i = 0; i < e.length; i++) {
            // Type 0 empties every row, so only the cars placed below take part.
            e[i][0] = 0;
        }
        // Overlap: touching edges count, a gap does not.
        int[] a = car(0, 1, 0, 100);
        // a[3] >> 1 << 1 rounds the width down to even, e.g. 17 to 16, so b starts exactly where a
        // ends: edges touch and count as overlap; moving b 2 pixels opens a gap.
        int[] b = car(1, 1, 0, 100 + (a[3] >> 1 << 1));
        assertTrue(((Boolean) call("rectsOverlap", a, b)).booleanValue());
        b[1] += 2;
        assertFalse(((Boolean) call("rectsOverlap", a, b)).booleanValue());
        // Lane order: front first; the car behind is pushed back to keep the gap.
        car(0, 1, 4, 120);
        car(1, 1, 4, 60);
        car(2, 5, 2, 80);
        // Lane 4 holds rows 0 (at 120) and 1 (at 60); row 1 comes first as the front car, the
        // lane-2 car is left out, and empty lane 7 gives null.
        int[] lane = (int[]) call("collectLaneEntities", Integer.valueOf(4));
        assertEquals(1, lane[0]);
        assertEquals(0, lane[1]);
        assertNull(call("collectLaneEntities", Integer.valueOf(7)));
        car(0, 1, 4, 70);
        call("propagateChains");
        // Row 0 at 70 is too close behind row 1 at 60, so propagateChains pushes it to 60 plus
        // half their summed widths (the sum is halved, by operator precedence) plus carGap, e.g.
        // widths 20 and 20 with gap 4 give 84.
        assertEquals(60 + (e[0][3] + e[1][3] >> 1) + num("carGap"), e[0][6]);
        // Expiry: a car counts once it is wholly past the far edge.
        int score = num("score");
        // At exactly minus its width the car still has type 1; one further it is dropped and
        // scores once. Rows 0 and 2 are emptied first so only row 1 is judged.
        e[1][6] = -e[1][3];
        e[0][0] = 0;
        e[2][0] = 0;
        call("collectExpired");
        assertEquals(1, e[1][0]);
        e[1][6] = -e[1][3] - 1;
        call("collectExpired");
        assertEquals(0, e[1][0]);
        assertEquals(score + 1, num("score"));
        // Launch window: a first press only opens the window; a second one in it sends on a car
        // going the other way; one left to run out stops a car coming from that side.
        StartupTest.set("cooldownMs", new long[4]);
        int[] left = car(3, 1, 4, 100);
        int[] right = car(4, 1, 0, 100);
        int[] far = car(5, 1, 5, 20);
        call("rebuildActiveList");
        assertFalse(((Boolean) call("tryLaunch", Integer.valueOf(0))).booleanValue());
        // The first press returns false and opens a 200 ms window.
        assertEquals(200L, ((long[]) StartupTest.get("cooldownMs"))[0]);
        assertTrue(((Boolean) call("tryLaunch", Integer.valueOf(0))).booleanValue());
        assertEquals(1, left[19]);
        assertEquals(0, right[19]);
        // This press opens a new window; ticking 250 ms runs past its 200 ms, which stops the
        // lane-0 car and resets the window to 0.
        call("tryLaunch", Integer.valueOf(0));
        call("tickCooldowns", Long.valueOf(250L));
        assertTrue("stopped", right[10] > 0);
        assertEquals("idle again", 0L, ((long[]) StartupTest.get("cooldownMs"))[0]);
        call("tryLaunch", Integer.valueOf(2));
        call("tickCooldowns", Long.valueOf(250L));
        // The lane-5 car at distance 20 lies outside that window's reach, so it is not stopped.
        assertEquals("out of the window", 0, far[10]);
        // Only crossing ways crash: two cars of one way overlapping are no crash.
        for (int i = 0; i < e.length; i++) {
            e[i][0] = 0;
        }
        a = car(0, 1, 0, 100);
        // Two lane-0 cars overlap at 100 and 90 without a crash; row 1 is then replaced by a
        // lane-2 car at a's crossing coordinate, and that crash sets frozen.
        car(1, 1, 0, 90);
        call("resolveCollisions");
        assertFalse(flag("frozen"));
        car(1, 5, 2, a[2]);
        call("resolveCollisions");
        assertTrue("crash", flag("frozen"));
    }
}
