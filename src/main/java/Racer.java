import java.util.Random;

/**
 * One of the four racers, drawn out of the sprite sheet (image 5).
 */
public class Racer extends GameObject {

    public static GameObject effect;
    // one generator for the whole game
    public static Random random = new Random();
    public static short playerTrackPosition;
    public static short raceTime;
    public static byte goalCount;

    public GameCanvas canvas;
    public byte handling;
    public short speed, currentSpeed, minSpeed, targetSpeed, speedPercent;
    public int distance;
    // [0] skill, [1] rank
    public byte[] skill = new byte[2];
    public byte entryCode;
    public byte stamina;
    public int gridOrder;
    public short trackPosition;

    public Racer(GameCanvas canvas, byte typeIndex, byte frameType, byte frame, int x, int y,
            short speed, short speedPercent) {
        super(frameType, typeIndex, (byte) 5, x, y, frame);
        this.canvas = canvas;
        this.speed = speed;
        this.speedPercent = speedPercent;
    }

    /**
     * Records the start place of the level entry, so that loadLevel can swap it among the racers.
     */
    public static void init(Racer r) {
        r.trackPosition = (short) r.x;
        r.startSlot = r.y;
        r.gridOrder = r.typeIndex;
    }

    /**
     * Moves the racer onto its start place, after the shuffle.
     */
    public static void place(Racer r) {
        r.x = r.trackPosition;
        r.y = r.startSlot;
    }
}
