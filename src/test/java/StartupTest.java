import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts NET_Lizard in MicroEmulator and sees GameScreen.run() begin. */
public class StartupTest {

    @Test
    public void midletStartsTheGameThread() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "NET_Lizard"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (GameUtil.fonts == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("run() set the screen up", GameUtil.fonts != null);
        assertTrue(NET_Lizard.gameScreen.isShown() || NET_Lizard.gameScreen.getWidth() == 176);
    }
}
