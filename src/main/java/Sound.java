import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Music, sound effects and vibration. */
public class Sound {
    public static Player player;
    public static VolumeControl controller;
    public static int track;
    public static int defaultVolume = 60;

    public static void load(NET_Lizard midlet) {
    }

    public static void init() {
    }

    public static void setLines(String[] names) {
    }

    public static void play(int index) {
    }

    public static void report(String name) {
    }

    public static void start() {
    }

    public static void pause() {
    }

    public static void resume() {
    }

    public static boolean isPaused() {
        return false;
    }

    public static void vibrate(int ms) {
    }
}
