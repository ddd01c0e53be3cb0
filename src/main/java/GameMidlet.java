import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet: shows the game canvas and runs its thread.
 */
public class GameMidlet extends MIDlet {

    public GameCanvas canvas;
    public Thread thread;

    protected void startApp() {
        // startApp runs again after a pause; the game is created only once
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            thread = new Thread(canvas);
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }
}
