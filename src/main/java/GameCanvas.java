import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen and its thread: loads levels, keeps the view on the player, ticks the
 * pickups and paints the level.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth, screenHeight;
    // the part of the map on screen, in map pixels
    public static int viewLeft, viewTop, viewRight, viewBottom;
    public static byte loadingProgress;
    public static Racer player;
    public static byte playerIndex;
    // set by GameLevel.loadThemeImages from the digit strip
    public static byte digitWidth, digitHeight, digitLineHeight, digitSpacing, digitLineGap;

    // The key handler only asks for a level; the game thread loads it, so that no tick or paint
    // meets a half-loaded level.
    public byte level = 1;
    public byte loadedLevel;
    public boolean running = true;

    public GameCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Draws one frame of a frame table, its top-left corner at (x, y), by clipping to the frame
     * and offsetting the sheet.
     */
    public static void drawFrame(Graphics g, int x, int y, int type, int image, int frame) {
        short[] f = GameObject.frameTables[type][frame];
        g.setClip(x, y, f[2], f[3]);
        g.drawImage(ImageStore.images[image], x - f[0], y - f[1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void run() {
        try {
            // drawFrame needs the sprite sheet before loadThemeImages draws its stones
            ImageStore.images[5] = Image.createImage("/sd.png");
            GameLevel.loadTables();
            while (running) {
                if (level != loadedLevel) {
                    // past level 10, or a file that cannot be read: start again from level 1
                    if (!GameLevel.loadLevel(level, this)) {
                        level = 1;
                        GameLevel.loadLevel(level, this);
                    }
                    loadedLevel = level;
                }
                // drawMap reads the map cells under the view, so the view never leaves the map
                viewLeft = Math.max(0, Math.min(player.x - screenWidth / 2, GameLevel.mapWidth - screenWidth));
                viewTop = Math.max(0, Math.min(player.y - screenHeight / 2, GameLevel.mapHeight - screenHeight));
                viewRight = viewLeft + screenWidth;
                viewBottom = viewTop + screenHeight;
                GameLevel.tickSpawn();
                repaint();
                serviceRepaints();
                Thread.sleep(50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics g) {
        if (loadingProgress < 100) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, screenHeight / 2, loadingProgress, 4);
            return;
        }
        GameLevel.drawMap(g);
        GameLevel.drawTrack(g);
        for (int i = 0; i < GameLevel.objects.size(); i++) {
            GameObject o = (GameObject) GameLevel.objects.elementAt(i);
            drawFrame(g, o.x - viewLeft, o.y - viewTop, o.frameType, o.imageIndex, o.frame);
        }
        for (int i = 0; i < GameLevel.racerCount; i++) {
            Racer r = GameLevel.racers[i];
            drawFrame(g, r.x - viewLeft, r.y - viewTop, r.frameType, r.imageIndex, r.frame);
        }
        GameLevel.drawBottomWallCaps(g);
    }

    protected void keyPressed(int keyCode) {
        if (getGameAction(keyCode) == FIRE) {
            level = (byte) (loadedLevel + 1);
        }
    }
}
