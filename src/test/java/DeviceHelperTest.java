import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trial branches of the device layer, through the real GameScreen in MicroEmulator: the game is
 * unpaid unless a test sets GameScreen.extraBonus itself. The game thread waits meanwhile on the
 * start-up prompt (layoutMode 8), which reads only keys 20/21/53, so the game-over key used here (42)
 * is left to the test.
 */
public class DeviceHelperTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        StartupTest.start();
        assertEquals("start-up prompt", 8, StartupTest.waitFor(8));
    }

    /** A game-over option key ('*') handled by GameScreen's real key handler. */
    private static void chooseGameOverOption() throws Exception {
        GameScreen.gameOver = true;
        GameScreen.inputCode = 42;
        Method m = GameScreen.class.getDeclaredMethod("handleKeyInput");
        m.setAccessible(true);
        try {
            m.invoke(NET_Lizard.gameScreen);
        } finally {
            GameScreen.gameOver = false;
        }
    }

    /** Waits until the layer's screen is down; returns how long that took. */
    private static long waitUntilDown(long since) throws Exception {
        while (DeviceHelper.isSuspended() && System.currentTimeMillis() - since < 10000) {
            Thread.sleep(20);
        }
        return System.currentTimeMillis() - since;
    }

    @Test
    public void theGameIsUnpaid() {
        assertTrue("run() set the trial flag", GameScreen.extraBonus);
        assertTrue(DeviceHelper.resolvePauseFlag(false));
    }

    @Test
    public void aGameOverOptionShowsTheScreenForThreeSecondsThenLeavesTheGame() throws Exception {
        long t0 = System.currentTimeMillis();
        chooseGameOverOption();
        assertEquals(3L, DeviceHelper.delay);
        assertTrue("the layer's screen is up", DeviceHelper.isSuspended());
        assertFalse("the game stays while it is up", DeviceHelper.isInterrupted(false));
        NET_Lizard.gameScreen.keyPressed('0');
        NET_Lizard.gameScreen.keyReleased('0');
        assertEquals("keys are swallowed", 0, GameScreen.inputCode);
        long shown = waitUntilDown(t0);
        assertTrue("shown for " + shown + " ms", shown >= 3000 && shown < 6000);
        assertTrue("then the game goes back to the menu", DeviceHelper.isInterrupted(false));
        assertFalse("once", DeviceHelper.isInterrupted(false));
        assertTrue("still unpaid", GameScreen.extraBonus);
    }

    @Test
    public void menuRowTwentySevenShowsTheScreenAndLeavesTheGameUnpaid() throws Exception {
        long t0 = System.currentTimeMillis();
        Method m = GameScreen.class.getDeclaredMethod("continueGame");
        m.setAccessible(true);
        m.invoke(null);
        long shown = System.currentTimeMillis() - t0;
        assertTrue("shown for " + shown + " ms", shown >= 3000 && shown < 6000);
        assertFalse("nothing left to throw the next game back to the menu", DeviceHelper.isInterrupted(false));
        assertTrue(GameScreen.extraBonus);
    }

    @Test
    public void whenPaidAGameOverOptionActsWithoutTheLayer() throws Exception {
        GameScreen.extraBonus = false;
        int cursor = GameScreen.menuCursor;
        GameScreen.menuCursor = 99; // no option: only the trial branch could react
        try {
            chooseGameOverOption();
            assertFalse(DeviceHelper.isSuspended());
            assertFalse(DeviceHelper.isInterrupted(false));
        } finally {
            GameScreen.menuCursor = cursor;
            GameScreen.extraBonus = true;
        }
    }
}
