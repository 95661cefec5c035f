import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music, sound effects and vibration, on MIDP's media API.
 *
 * <p>Sounds are the game's own resources, each tried as {@code .mid} (audio/midi) and then as
 * {@code .wav} (audio/x-wav):
 * <ul>
 * <li>{@link #play}: numbers below {@code GameScreen.menuTrack} are the effects, named by
 * {@link #setEffectNames} ({@code "/0"} .. {@code "/5"}); {@code menuTrack} itself is the menu track
 * {@code "/mm"}; the numbers after it are the in-game tracks {@code "/mm/0"}, {@code "/mm/1"}...
 * <li>{@link #playNamedEffect}: the named effects {@code "/ach"}, {@code "/crash"}, {@code "/go"}.
 * </ul>
 *
 * <p>Two channels: the music ({@link #player}, looping, paused and resumed as a whole) and one
 * effect at a time, which does not interrupt the music. {@link #volume} is the volume (0..100) that
 * {@link #start} applies. Nothing sounds, and no player is created, while the sound is off
 * ({@code GameScreen.soundOn} false), the volume is 0 or the game is hidden; turning the
 * sound off or the volume to 0 frees every player. Every media call is guarded: a sound that
 * cannot be created or started (no such file, no audio device) stays silent and the game goes on.
 */
public class Sound {
    /** The music now loaded (menu or in-game track); null when there is none. */
    public static Player player;
    /** The volume control of {@link #player}; null where there is none. */
    public static VolumeControl controller;
    /** The volume, 0..100, as {@code GameScreen.applyVolume} sets it; {@link #start} applies it. */
    public static int volume;
    /** The volume sound starts with when it is turned on at 0. */
    public static int defaultVolume = 60;

    private static final String[] EXTENSIONS = {".mid", ".wav"};
    private static final String[] TYPES = {"audio/midi", "audio/x-wav"};

    private static NET_Lizard midlet;
    /** Effect names by number, from setEffectNames. */
    private static String[] effectNames;
    /** Effect players by resource path, kept to be played again. */
    private static final Hashtable effects = new Hashtable();
    /** The effect now sounding, if any. */
    private static Player effect;
    /** The number of the music that should sound (the last one played), -1 for none. */
    private static int music = -1;
    private static boolean paused;

    /** Makes the sound ready for the MIDlet. Creates no player: each one is made when first played. */
    public static synchronized void load(NET_Lizard m) {
        if (m != null) {
            midlet = m;
        }
    }

    /** Takes the volume control of the music player, if any, and gives it the volume. */
    public static synchronized void init() {
        controller = player == null ? null : volumeControl(player);
        setLevel(controller);
    }

    /**
     * Names the effects by number (names[i] is resource "/" + names[i]). With sound on, the game's
     * sounds then take the place of the menu's: the menu track ends and a player is readied for each
     * effect, so that playing one later is quick.
     */
    public static synchronized void setEffectNames(String[] names) {
        effectNames = names;
        if (!on() || names == null) {
            return;
        }
        if (music == GameScreen.menuTrack) {
            closeMusic();
            music = -1;
            paused = false;
        }
        for (int i = 0; i < names.length; i++) {
            effectPlayer("/" + names[i]);
        }
    }

    /**
     * Plays numbered sound index: an effect below GameScreen.menuTrack, else a music track, which
     * loops and replaces the music before it. Playing the music that is already loaded lets it go on
     * (and resumes it when it was paused). While nothing may sound, a track is only remembered, for
     * start to open when the sound comes back.
     */
    public static synchronized void play(int index) {
        if (index < 0 || index < GameScreen.menuTrack && !on()) {
            return;
        }
        if (index < GameScreen.menuTrack) {
            playEffect("/" + (effectNames != null && index < effectNames.length ? effectNames[index] : String.valueOf(index)));
            return;
        }
        if (index == music && on() && player != null && player.getState() != Player.CLOSED) {
            paused = false;
            startQuietly(player);
            return;
        }
        closeMusic();
        music = index;
        paused = false;
        if (on()) {
            openMusic();
        }
    }

    /** Plays the effect of that name: "ach", "crash" or "go". */
    public static synchronized void playNamedEffect(String name) {
        if (on() && name != null) {
            playEffect("/" + name);
        }
    }

    /**
     * Applies the volume {@link #volume}. At 0, or with the sound off, every player is stopped and
     * freed; above it, the music that should sound is there again (unless it is paused).
     */
    public static synchronized void start() {
        if (!GameScreen.soundOn || volume <= 0) {
            closeMusic();
            closeEffects();
            return;
        }
        setLevel(controller);
        if (effect != null) {
            setLevel(volumeControl(effect));
        }
        if (player == null && music >= 0 && !paused && !GameScreen.hidden) {
            openMusic();
        }
    }

    /** Stops the music where it is, to be resumed, and the effect. */
    public static synchronized void pause() {
        stopQuietly(effect);
        effect = null;
        if (player != null || music >= 0) {
            stopQuietly(player);
            paused = true;
        }
    }

    /** Lets paused music go on from where it stopped; while sound may not sound it stays paused. */
    public static synchronized void resume() {
        if (!paused || !on()) {
            return;
        }
        paused = false;
        if (player == null || player.getState() == Player.CLOSED) {
            closeMusic();
            if (music >= 0) {
                openMusic();
            }
            return;
        }
        startQuietly(player);
    }

    /** True while the music is paused (by pause) and not yet resumed or replaced. */
    public static synchronized boolean isPaused() {
        return paused;
    }

    /** Vibrates the device for ms milliseconds, where it can. */
    public static void vibrate(int ms) {
        try {
            NET_Lizard m = midlet != null ? midlet : NET_Lizard.instance;
            if (m != null) {
                Display.getDisplay(m).vibrate(ms);
            }
        } catch (Throwable t) {
        }
    }

    // ---- inside

    /** Sound may sound: it is on, the volume is above 0 and the game is shown. */
    private static boolean on() {
        return GameScreen.soundOn && volume > 0 && !GameScreen.hidden;
    }

    /** Creates, starts and takes over the player of the music numbered {@link #music}. */
    private static void openMusic() {
        String path = music == GameScreen.menuTrack ? "/mm" : "/mm/" + (music - GameScreen.menuTrack - 1);
        player = create(path, -1);
        controller = player == null ? null : volumeControl(player);
        setLevel(controller);
        startQuietly(player);
    }

    private static void closeMusic() {
        closeQuietly(player);
        player = null;
        controller = null;
    }

    private static void playEffect(String path) {
        Player p = effectPlayer(path);
        if (effect != null && effect != p) {
            stopQuietly(effect);
        }
        effect = p;
        if (p == null) {
            return;
        }
        try {
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setMediaTime(0);
        } catch (Throwable t) {
        }
        setLevel(volumeControl(p));
        startQuietly(p);
    }

    /** The kept player of an effect, made anew when there is none or it has been closed. */
    private static Player effectPlayer(String path) {
        Player p = (Player) effects.get(path);
        if (p == null || p.getState() == Player.CLOSED) {
            closeQuietly(p);
            effects.remove(path);
            p = create(path, 1);
            if (p != null) {
                effects.put(path, p);
            }
        }
        return p;
    }

    private static void closeEffects() {
        for (Enumeration e = effects.elements(); e.hasMoreElements();) {
            closeQuietly((Player) e.nextElement());
        }
        effects.clear();
        effect = null;
    }

    /** A prefetched player for resource path + one of the extensions; null when none can be made. */
    private static Player create(String path, int loops) {
        for (int i = 0; i < EXTENSIONS.length; i++) {
            InputStream in = Sound.class.getResourceAsStream(path + EXTENSIONS[i]);
            if (in == null) {
                continue;
            }
            Player p = null;
            try {
                p = Manager.createPlayer(in, TYPES[i]);
                if (p != null) {
                    p.realize();
                    p.setLoopCount(loops);
                    p.prefetch();
                    return p;
                }
            } catch (Throwable t) {
                closeQuietly(p);
            }
        }
        return null;
    }

    private static VolumeControl volumeControl(Player p) {
        try {
            return (VolumeControl) p.getControl("VolumeControl");
        } catch (Throwable t) {
            return null;
        }
    }

    private static void setLevel(VolumeControl c) {
        if (c == null) {
            return;
        }
        try {
            c.setLevel(volume);
        } catch (Throwable t) {
        }
    }

    private static void startQuietly(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.start();
        } catch (Throwable t) {
        }
    }

    private static void stopQuietly(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable t) {
        }
    }

    private static void closeQuietly(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.close();
        } catch (Throwable t) {
        }
    }
}
