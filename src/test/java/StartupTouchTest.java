/*
 * Drives the start-up screens by pointer taps instead of keys, using StartupTest's start, waitFor,
 * mode and get helpers. The game must show the touch splash, mode 16, with touchControls set. It
 * is then tapped through the splash, the info text and the optional mode 3 screen until it reaches
 * mode 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start-up screens answered by taps on a touch screen. */
public class StartupTouchTest {

    static void tap(int x, int y) throws Exception {
        NET_Lizard.gameScreen.pointerPressed(x, y);
        Thread.sleep(120);
        NET_Lizard.gameScreen.pointerReleased(x, y);
        Thread.sleep(120);
    }

    static void tapUntilLeft(int mode, int x, int y) throws Exception {
        // Stops after 20 taps or as soon as the mode changes.
        for (int i = 0; i < 20 && StartupTest.mode() == mode; i++) {
            tap(x, y);
        }
    }

    @Test
    public void tapsLeadFromTheLogoToTheMainMenu() throws Exception {
        StartupTest.start();
        assertEquals("touch splash", 16, StartupTest.waitFor(16));
        assertTrue(((Boolean) StartupTest.get("touchControls")).booleanValue());
        tapUntilLeft(16, 88, 110);
        assertEquals("info text", 8, StartupTest.waitFor(8));
        tapUntilLeft(8, 88, 110);
        if (StartupTest.waitFor(3, 1) == 3) {
            // Mode 3 is tapped at a point different from the earlier screens.
            tapUntilLeft(3, 10, 215);
        }
        assertEquals(1, StartupTest.waitFor(1));
    }
}
