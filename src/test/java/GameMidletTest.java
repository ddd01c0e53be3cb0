import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameMidletTest {

    /**
     * Starts the MIDlet as the emulator does and waits for level 1. The system class loader lets
     * the test see the game's static state.
     */
    static GameMidlet startGame() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        waitForLevel(midlet.canvas, 1);
        return midlet;
    }

    // ends the game thread, so that a test can call GameLevel on its own thread
    static void stopGame(GameMidlet midlet) throws Exception {
        midlet.destroyApp(true);
        midlet.thread.join(5000);
    }

    static void waitForLevel(GameCanvas canvas, int level) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (canvas.loadedLevel == level && GameLevel.levelNumber == level
                    && GameCanvas.loadingProgress == 100 && GameCanvas.viewRight > 0) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("level " + level + " not loaded");
    }

    @Test
    public void startsOnLevelOneAndFireGoesToTheNextLevel() throws Exception {
        GameMidlet midlet = startGame();
        GameCanvas canvas = midlet.canvas;
        assertSame(GameLevel.racers[GameCanvas.playerIndex], GameCanvas.player);
        assertTrue(GameCanvas.viewLeft >= 0 && GameCanvas.viewRight <= GameLevel.mapWidth);
        assertTrue(GameCanvas.viewTop >= 0 && GameCanvas.viewBottom <= GameLevel.mapHeight);
        assertEquals(GameCanvas.screenWidth, GameCanvas.viewRight - GameCanvas.viewLeft);

        for (int level = 2; level <= 10; level++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            waitForLevel(canvas, level);
        }
        // past the last level the game starts again from level 1
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        waitForLevel(canvas, 1);
        stopGame(midlet);
        assertFalse(midlet.thread.isAlive());
    }
}
