import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plays NET_Lizard on a landscape 220x176 screen. */
public class LandscapeTest {

    @BeforeClass
    public static void reachMenu() throws Exception {
        PlayTest.reachMenu("--resizableDevice 220 176");
    }

    @Test
    public void gameOverOptionsAreTappedWhereTheyAreDrawn() throws Exception {
        assertEquals(220, PlayTest.num("screenWidth"));
        PlayTest.newGame();
        PlayTest.crash();
        // The buttons are centred, shorter-side wide: x 185 is near their right end, and a tap
        // there down the screen reaches the first of them.
        for (int y = 0; y < 176 && PlayTest.flag("gameOver") && PlayTest.num("layoutMode") == 2; y += 8) {
            PlayTest.tap(185, y);
        }
        assertTrue(PlayTest.waitUntil(() -> !PlayTest.flag("gameOver") || PlayTest.num("layoutMode") != 2));
    }
}
