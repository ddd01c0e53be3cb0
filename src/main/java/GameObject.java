/**
 * A sprite on the map: one frame of a frame table, drawn out of one of ImageStore.images.
 */
public class GameObject {

    // Filled by GameLevel.loadTables from /sd.dat. A frame is {source x, source y, width,
    // height}.
    public static short[][][] frameTables;
    public static byte[][] hitOffsets;

    public byte frameType;
    public byte typeIndex;
    public byte imageIndex;
    // map pixels
    public int x, y;
    public short frame;
    public byte lane;
    public byte laneOffset;
    public byte homeLane;
    public int startSlot;

    public GameObject(byte frameType, byte typeIndex, byte imageIndex, int x, int y, short frame) {
        this.frameType = frameType;
        this.typeIndex = typeIndex;
        this.imageIndex = imageIndex;
        this.x = x;
        this.y = y;
        this.frame = frame;
    }
}
