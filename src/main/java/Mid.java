/*
 * Runs the fishing game as a MIDlet: startApp builds the canvas once and starts it, and later
 * resumes keep the same instance.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Mid extends MIDlet {
    public FishingCanvas game = null;

    public Mid() {
    }

    public void exit() {
        game.shutdown();
        game = null;
        notifyDestroyed();
        System.gc();
    }

    /**
     * Unlike exit, ends the MIDlet without calling shutdown on the canvas.
     */
    public void quit() {
        notifyDestroyed();
        game = null;
        System.gc();
    }

    public void startApp() throws MIDletStateChangeException {
        if (game == null) {
            game = new FishingCanvas();
            game.startGame(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        game.shutdown();
    }
}
