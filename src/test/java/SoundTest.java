/*
 * Starts the game with the sound question answered and checks GameScreen's audio paths against the
 * real Sound class and MicroEmulator players. Its call invokes methods on the live gameScreen, and
 * soundField reads Sound's private static fields. Each test begins with menuMusic, which waits
 * until the menu track is playing. Tests that change volume, visibility or the device restore
 * them, so the next test again finds the menu music running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Sound and vibration through the real classes: NET_Lizard in MicroEmulator, sound on at the question. */
public class SoundTest {

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // The live screen is the receiver; for static methods it is simply ignored.
                return m.invoke(NET_Lizard.gameScreen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object soundField(String name) throws Exception {
        java.lang.reflect.Field f = Sound.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int waitFor(int mode) throws Exception {
        // A 30000 ms deadline; -1 on timeout makes assertEquals show which mode was awaited.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (NET_Lizard.gameScreen != null && GameScreen.layoutMode == mode) {
                return mode;
            }
        }
        return -1;
    }

    static void press(int key, int from) throws Exception {
        // Repeats the key, each round about 320 ms, up to 20 times while the screen stays on from,
        // since an early press can land before that screen takes keys.
        for (int i = 0; i < 20 && GameScreen.layoutMode == from; i++) {
            NET_Lizard.gameScreen.keyPressed(key);
            Thread.sleep(120);
            NET_Lizard.gameScreen.keyReleased(key);
            Thread.sleep(200);
        }
    }

    /** The menu track, once it plays. */
    static Player menuMusic() throws Exception {
        // Waits up to 500 x 10 ms, about 5 s, for a started player, then checks that the music
        // being played is the menu track.
        for (int i = 0; i < 500 && (Sound.player == null || Sound.player.getState() != Player.STARTED); i++) {
            Thread.sleep(10);
        }
        assertEquals(GameScreen.menuTrack, soundField("music"));
        assertEquals(Player.STARTED, Sound.player.getState());
        return Sound.player;
    }

    @BeforeClass
    public static void startWithSoundOn() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "NET_Lizard"});
            }
        });
        host.setDaemon(true);
        host.start();
        assertEquals(8, waitFor(8));
        press(-5, 8);
        assertEquals("sound files exist, so the sound question comes", 3, waitFor(3));
        // Before the question is answered sound is off and no player exists.
        assertFalse(GameScreen.soundOn);
        assertNull("sound is not on yet: no player", Sound.player);
        press(-6, 3);
        assertEquals(1, waitFor(1));
    }

    @Test
    public void menuMusicStartsAndACrashPlaysItsEffect() throws Exception {
        menuMusic();
        call("reportCrash");
        // reportCrash loads the "/crash" effect into the effects table and makes it the current
        // effect while the music keeps playing.
        Player crash = (Player) ((Hashtable) soundField("effects")).get("/crash");
        assertTrue(crash != null);
        assertSame("the effect plays beside the music", crash, soundField("effect"));
        assertEquals(Player.STARTED, Sound.player.getState());
    }

    @Test
    public void gameSoundsTakeThePlaceOfTheMenuTrack() throws Exception {
        menuMusic();
        GameScreen.playIntroSounds();
        // The intro sounds release the music player and leave six effects loaded.
        assertNull(Sound.player);
        assertEquals(6, ((Hashtable) soundField("effects")).size());
        // musicOn is set only around the call and cleared again; track 3 comes out as menuTrack +
        // 4.
        GameScreen.musicOn = true;
        GameScreen.gameTrack = 3;
        call("playGameMusic");
        GameScreen.musicOn = false;
        assertEquals(GameScreen.menuTrack + 4, soundField("music"));
        assertEquals(Player.STARTED, Sound.player.getState());
        GameScreen.startMenuMusic();
        menuMusic();
    }

    @Test
    public void volumeKeysSetThePlayersVolumeAndZeroIsSoundOff() throws Exception {
        menuMusic();
        final int[] level = {-1};
        // The proxy records each setLevel and returns the last level from int getters; every other
        // call returns false.
        Sound.controller = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{VolumeControl.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("setLevel")) {
                            level[0] = ((Integer) a[0]).intValue();
                        }
                        return m.getReturnType() == int.class ? (Object) Integer.valueOf(level[0]) : Boolean.FALSE;
                    }
                });
        int volume = GameScreen.soundVolume;
        call("changeVolume", Integer.valueOf(1));
        // Volume steps by 10 and stops at 100, so twelve raises from any start end at 100, and one
        // step down gives 90.
        assertEquals(Math.min(volume + 10, 100), level[0]);
        for (int i = 0; i < 11; i++) {
            call("changeVolume", Integer.valueOf(1));
        }
        assertEquals(100, level[0]);
        call("changeVolume", Integer.valueOf(-1));
        assertEquals(90, Sound.volume);
        assertEquals(90, level[0]);
        // Eleven steps down from 90 reach 0, which turns sound off and releases the player.
        for (int i = 0; i < 11; i++) {
            call("changeVolume", Integer.valueOf(-1));
        }
        assertFalse("volume 0 is sound off", GameScreen.soundOn);
        assertNull(Sound.player);
        // With sound off, effects and menu music make no player and leave the effects table empty.
        call("reportCrash");
        call("playEffect", Integer.valueOf(3));
        GameScreen.startMenuMusic();
        assertNull("with sound off nothing is made", Sound.player);
        assertTrue(((Hashtable) soundField("effects")).isEmpty());
        GameScreen.musicOn = true;
        GameScreen.gameTrack = 3;
        call("playGameMusic");
        GameScreen.musicOn = false;
        assertNull("the game's track is only remembered", Sound.player);
        // One step above volume - 10 turns sound back on, and the remembered game track starts
        // instead of the menu track.
        GameScreen.soundVolume = volume - 10;
        call("changeVolume", Integer.valueOf(1));
        assertTrue(GameScreen.soundOn);
        assertEquals("the game's track comes back", GameScreen.menuTrack + 4, soundField("music"));
        assertEquals(Player.STARTED, Sound.player.getState());
        // Restores the start state: volume 0, sound stopped, then menu item 8 set to the old
        // volume in tens, e.g. 70 gives 7, and read back so the menu music plays again.
        GameScreen.soundVolume = 0;
        call("changeVolume", Integer.valueOf(0));
        call("stopSound");
        GameScreen.startMenuMusic();
        ((int[][]) StartupTest.get("menuItems"))[8][2] = volume / 10;
        GameScreen.readMenuSetting(8);
        menuMusic();
    }

    @Test
    public void hidingStopsTheSoundAndTheNextKeyBringsTheMusicBack() throws Exception {
        Player music = menuMusic();
        // Hiding pauses Sound; showNotify sits in finally so a failed check does not leave the
        // screen hidden for later tests.
        NET_Lizard.gameScreen.hideNotify();
        try {
            assertTrue(Sound.isPaused());
            assertTrue(music.getState() != Player.STARTED);
            call("reportCrash");
            GameScreen.startMenuMusic();
            assertNull("nothing sounds while hidden", soundField("effect"));
            assertTrue(music.getState() != Player.STARTED);
        } finally {
            NET_Lizard.gameScreen.showNotify();
        }
        // Being shown again is not enough: the music stays paused until a key arrives, and then
        // the same player resumes.
        assertTrue("shown, the music waits for a key", Sound.isPaused());
        NET_Lizard.gameScreen.keyPressed(48);
        NET_Lizard.gameScreen.keyReleased(48);
        assertSame(music, menuMusic());
        assertFalse(Sound.isPaused());
    }

    @Test
    public void vibrationOnlyWhileItIsOn() throws Exception {
        final int[] buzz = {0};
        final Device device = DeviceFactory.getDevice();
        // The proxy device records each vibrate duration and passes every other call on to the
        // real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Device.class},
                new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            buzz[0] = ((Integer) a[0]).intValue();
                            return Boolean.TRUE;
                        }
                        return m.invoke(device, a);
                    }
                }));
        boolean on = GameScreen.vibrationEnabled;
        try {
            GameScreen.vibrationEnabled = false;
            GameScreen.crashBuzz = true;
            // With vibration off a pending crash buzz is dropped without buzzing; with it on, a
            // choice buzz calls vibrate with 77.
            call("flushPendingActions");
            assertEquals(0, buzz[0]);
            assertFalse(GameScreen.crashBuzz);
            GameScreen.vibrationEnabled = true;
            GameScreen.choiceBuzz = true;
            call("flushPendingActions");
            assertEquals(77, buzz[0]);
        } finally {
            // The old setting and the real device are put back even when an assertion fails.
            GameScreen.vibrationEnabled = on;
            DeviceFactory.setDevice(device);
        }
    }
}
