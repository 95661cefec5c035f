import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one GameScreen, shows it and starts its thread. */
public class NET_Lizard extends MIDlet {
    public static NET_Lizard instance;
    public static GameScreen gameScreen;

    protected void startApp() {
        if (gameScreen != null) {
            return;
        }
        instance = this;
        gameScreen = new GameScreen();
        Display.getDisplay(this).setCurrent(gameScreen);
        GameScreen.gameThread.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet. */
    public static void exit() {
        if (instance != null) {
            instance.notifyDestroyed();
        }
    }

    /** An error the game cannot go on from: the MIDlet ends. */
    public static void fatalError() {
        exit();
    }
}
