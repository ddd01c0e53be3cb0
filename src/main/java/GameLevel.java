/*
 * Loads a race level and its theme art, keeps the level's map, lanes, racers and pickup objects in
 * static fields, and draws the map and track each frame. loadTables must run first, because
 * loadThemeImages reads the stone size from GameObject.frameTables and spawned objects are created
 * with types 11 to 13, whose frames loadTables generates. loadLevel reads /tr<idx>.dat and calls
 * loadThemeImages. It then builds racers, fixed objects and lane records from the entry list,
 * derives lane corner boxes, adds the first pickups and shuffles starting places. During play
 * tickSpawn tops up pickups through spawnObject. drawMap scans the visible cells, draws tiles and
 * records the track, wall and exit bounds that drawTrack, drawBottomWallCaps and drawExitLine then
 * read in the same frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {

    /**
     * Level number as passed to loadLevel, 1 to 10; levelIndex is this minus one and indexes the
     * ten-entry per-level tables.
     */
    public static byte levelNumber;
    public static byte theme;
    public static byte levelIndex;
    /**
     * Reset to -1 by each loadLevel.
     */
    public static byte animationFrame = -1;
    /**
     * Rows of 48-pixel tiles in the floor tileset; loadThemeImages recomputes it from the image
     * height, and drawMap folds rows at or past it back onto row 0.
     */
    public static byte tileRows = 3;
    /**
     * Indexed by levelIndex and copied into each opponent's skill[0]; opponentRank goes into
     * skill[1] the same way.
     */
    public static final byte[] opponentSkill
            = {0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
    public static final byte[] opponentRank
            = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * Indexed by entry type minus one, where 0 is the player, and passed to the Racer constructor.
     */
    public static final short[] startSpeeds
            = {1000, 930, 870, 800};
    /**
     * Speed scales indexed by racer.typeIndex; the player uses playerSpeedPercent, every other
     * racer this table.
     */
    public static final byte[] opponentSpeedPercent
            = {100, 70, 85, 95};
    public static final byte[] playerSpeedPercent
            = {105, 105, 105, 105};

    public static byte defaultTileRows = 3;
    /**
     * Tile index for each map cell in row-major order, mapColumns cells per row; negative values
     * show plain background, 0 to 15 come from tile sheets, 16 and up are walls and track handled
     * in drawMap.
     */
    public static byte[] map;
    /**
     * mapColumns is the stored width divided by 32, taken before mapWidth and mapHeight are
     * rescaled to 48-pixel tiles.
     */
    public static short mapColumns, mapSize, mapWidth, mapHeight;
    /**
     * Set once the dotted start mark has been drawn in the current drawMap pass, so it is drawn at
     * most once per frame.
     */
    public static boolean laneMarked;
    /**
     * Top-left pixel corners, not centres, of lane 0's start and end cells, used for the dotted
     * floor mark.
     */
    public static int startX, startY, endX, endY;
    public static byte racerCount;
    /**
     * Holds up to four racers; a fifth racer entry overflows the array and makes loadLevel return
     * false.
     */
    public static Racer[] racers;

    // field slots of a lane record
    public static byte startXSlot = 0;
    public static byte startYSlot = 1;
    /**
     * A tag is stored next to each point; spawnObject subtracts the start tag from its spawn
     * percentage.
     */
    public static byte startTagSlot = 2;
    public static byte endXSlot = 3;
    public static byte endYSlot = 4;
    public static byte endTagSlot = 5;
    public static byte laneFieldCount = 6;

    public static byte objectLimit = 100;
    // lane ids from this value on belong to the secondary lanes
    public static byte secondaryLaneBase = 64;
    /**
     * Primary lane records indexed by lane id, laneFieldCount shorts each; ids must run 0 to
     * laneCount - 1 with no gaps, since loadLevel walks them by index when computing corners.
     */
    public static short[][] lanes;
    /**
     * Lanes with id secondaryLaneBase or more, stored at id minus that base.
     */
    public static short[][] secondaryLanes;
    /**
     * Nine ints per lane from computeCorners, four corner x,y pairs then the angle;
     * secondaryCorners shares the index and stays null where no secondary lane exists.
     */
    public static int[][] laneCorners;
    public static int[][] secondaryCorners;
    public static byte laneCount;

    /**
     * Size of both lane arrays; with secondaryLaneBase at 64, primary ids run 0 to 63.
     */
    public static byte maxLanes = 100;
    /**
     * One slot per primary lane holding the spawned object on it, or null; spawnObject allows one
     * spawned object per lane and removeObject clears the slot.
     */
    public static GameObject[] laneObjects;
    /**
     * loadLevel adds fixed level objects first, so indices below fixedObjectCount hold them;
     * spawned pickups follow.
     */
    public static Vector objects;
    /**
     * objectCount minus fixedObjectCount is the number of spawned objects, which the spawning code
     * keeps at 3 plus extraPickups.
     */
    public static byte objectCount;
    public static byte fixedObjectCount;
    public static byte extraPickups = 1;
    /**
     * Per-theme adjustment d: raceTime = 4500 + d * 750 and goalCount = 15 + d * 4, so theme 2 (d
     * = -2) gives 3000 and 7.
     */
    public static final byte[] themeDifficulty
            = {0, -1, -2, -1, -1, 0};
    /**
     * Theme for each level, indexed by levelIndex.
     */
    public static final byte[] levelThemes
            = {0, 2, 5, 4, 1, 2, 3, 0, 2, 3};
    /**
     * Selects the digit image per theme: value 0 loads /n1.png, value 1 loads /n2.png.
     */
    public static byte[] themeDigitSet = {0, 0, 1, 0, 0, 0};
    /**
     * Per-theme colours that loadThemeImages copies into the current colour fields below.
     */
    public static final int[] themeBackgrounds
            = {0x996633, 0xCC9966, 0xCCCCFF, 0xFFCC33, 0xCCCC66, 0x333333};
    public static final int[] themeShades
            = {0x553311, 0x773311, 0x9999AA, 0xAA9977, 0x777711, 0x000000};
    public static final int[] themeOutlines
            = {0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0xAAAAAA};
    public static final int[] themeTextColors
            = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    public static final int[] themeWallColors
            = {0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000};

    public static int backgroundColor;
    public static int wallColor;
    public static int shadeColor;
    public static int outlineColor;
    public static int markColor;
    public static Image horizontalStones;
    public static Image verticalStones;
    public static int stoneSize;
    /**
     * Counted down once per tickSpawn and set to 150 by a successful spawn; while it stays at or
     * below zero, every tick tries again.
     */
    public static int spawnDelay;
    /**
     * Counts tries in fillInitialObjects; a nonzero value also makes spawnObject reject the first
     * and last lane.
     */
    static byte spawnAttempts = 0;

    // bounds of the visible track area, in screen pixels
    public static int trackLeft, trackTop, trackRight, trackBottom;
    // bounds of the exit line, in screen pixels
    public static int exitLeft, exitTop, exitRight, exitBottom;
    /**
     * Flags gathered by drawMap from the tile indices it sees; trimLeft and trimRight drop the
     * outermost column of track image and exit line.
     */
    public static boolean hasTopWall, hasBottomWall, trimLeft, trimRight, hasExit;

    /**
     * Walls are indices 12 to 20 inclusive; the tests below cover track 21 to 29, outer track 24
     * to 29, split into 24 to 26 and 27 to 29.
     */
    public static final boolean isWall(byte index) {
        if (index < 12 || index > 20) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isTrack(byte index) {
        if (index < 21 || index > 29) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isOuterTrack(byte index) {
        if (index < 24 || index > 29) {
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isOuterTrackLeft(byte index) {
        if (index < 24 || index > 26) {
            return false;
        }
        return true;
    }

    public static final boolean isOuterTrackRight(byte index) {
        if (index < 27 || index > 29) {
            return false;
        }
        return true;
    }

    /**
     * Maps a pixel position to its cell: with mapColumns 10, (100, 50) gives 2 + 1 * 10 = 12, and
     * toPixelX and toPixelY turn 12 back into that cell's corner (96, 48).
     */
    public static final short cellIndex(int x, int y) {
        return (short) (x / 48 + y / 48 * mapColumns);
    }

    public static final short toPixelX(short cellIndex) {
        return (short) (cellIndex % mapColumns * 48);
    }

    public static final short toPixelY(short cellIndex) {
        return (short) (cellIndex / mapColumns * 48);
    }

    /**
     * Reads /sd.dat: a byte N, then for each of N types a state count and four shorts per state,
     * then 24 hit offset entries of five byte pairs. The table gets N + 4 slots and slots 11 to 14
     * are filled at the end, so N must be at least 11 or those slots fall outside the array.
     */
    public static final void loadTables() throws Exception {
        DataInputStream dis = null;
        short type;

        InputStream in = new Object().getClass().getResourceAsStream("/sd.dat");
        dis = new DataInputStream(in);
        GameObject.frameTables = new short[dis.readByte() + 4][][];

        for (type = 0; type < GameObject.frameTables.length - 4; type++) {
            // Stored as a short but narrowed to a byte.
            byte stateCount = (byte) dis.readShort();
            System.out.println(new StringBuffer().append(type).append(".stateCount = ").append(stateCount).toString());
            GameObject.frameTables[type] = new short[stateCount][];
            for (int i0 = 0; i0 < GameObject.frameTables[type].length; i0++) {
                GameObject.frameTables[type][i0] = new short[4];
                GameObject.frameTables[type][i0][0] = (short) dis.readShort();
                GameObject.frameTables[type][i0][1] = (short) dis.readShort();
                GameObject.frameTables[type][i0][2] = (short) dis.readShort();
                GameObject.frameTables[type][i0][3] = (short) dis.readShort();
            }
        }
        GameObject.hitOffsets = new byte[24][];
        for (int i2 = 0; i2 < 24; i2++) {
            GameObject.hitOffsets[i2] = new byte[10];
            for (int i3 = 0; i3 < 5; i3++) {
                GameObject.hitOffsets[i2][0 + i3 * 2] = (byte) dis.readByte();
                GameObject.hitOffsets[i2][0 + i3 * 2 + 1] = (byte) dis.readByte();
            }
        }
        dis.close();
        // Created on the first call only; later calls keep the existing effect object.
        if (Racer.effect == null) {
            Racer.effect = new GameObject((byte) 4, (byte) 1, (byte) 5, 0, 0, (short) 0);
        }
        // types 11..14 have no data in sd.dat; each gets a single generated frame
        for (int extraType = 11; extraType <= 14; extraType++) {
            GameObject.frameTables[extraType] = new short[1][];
            GameObject.frameTables[extraType][0] = new short[4];
            int extra = extraType - 11;
            // The four generated values are multiples of 18: extra 0 gives {0, 0, 18, 36}, extra 1
            // {0, 0, 36, 18}, extra 2 {18, 0, 18, 36}, extra 3 {0, 18, 36, 18}.
            GameObject.frameTables[extraType][0][0] = (short) ((extra / 2 - extra / 3) * 18);
            GameObject.frameTables[extraType][0][1] = (short) (extra / 3 * 18);
            GameObject.frameTables[extraType][0][2] = (short) ((extra % 2 + 1) * 18);
            GameObject.frameTables[extraType][0][3] = (short) (((extra + 1) % 2 + 1) * 18);
        }
    }

    /**
     * Draws stones along one 48-pixel tile edge, stepping stoneSize pixels along (stripe_dx,
     * stripe_dy), where each step is -1, 0 or 1 in the calls here. With stoneSize 12 and direction
     * (1, 1) from (96, 0), stones land at (96, 0), (108, 12), (120, 24), (132, 36). stoneSize must
     * be set and nonzero first.
     */
    public static final void drawStoneRow(Graphics graphics, int x, int y,
            int stripe_dx, int stripe_dy) {
        int number_of_stones_per_tile = 48 / stoneSize;
        System.out.println(new StringBuffer().append("number_of_stones_per_tile> ").append(number_of_stones_per_tile).toString());
        // A negative step moves the start back one stone so the row covers the pixels before x:
        // from x 48 with stoneSize 12 the stones run from 36 down to 0.
        if (stripe_dx < 0) {
            x = x - stoneSize;
        }
        if (stripe_dy < 0) {
            y = y - stoneSize;
        }
        for (int col = 0; col < number_of_stones_per_tile; col++) {
            int offset = col * stoneSize;
            GameCanvas.drawFrame(graphics,
                    x + stripe_dx * offset,
                    y + stripe_dy * offset,
                    2, 5, 0);
        }
    }

    /**
     * Draws a 36 by 36 marker: a background fill, then two triangles in color that grow from the
     * left and right edges to full height at the centre, then a six-pixel band in 0xDDFF along the
     * four sides of a diamond.
     */
    public static final void drawMarker(Graphics graphics, int color) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, 36, 36);

        // two triangles meeting in the middle
        graphics.setColor(color);
        for (int dx = 0; dx < 18; dx++) {
            int halfHeight = dx + 1;
            // At dx 0 the line covers rows 17 and 18 only; at dx 17 it covers rows 0 to 35.
            graphics.drawLine(dx, 18 - halfHeight, dx, 18 + halfHeight - 1);
            int dx2 = 36 - dx - 1;
            graphics.drawLine(dx2, 18 - halfHeight, dx2, 18 + halfHeight - 1);
        }

        graphics.setColor(0xDDFF);
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(i, 17, 17, i);
            graphics.drawLine(i, 18, 17, 35 - i);
            graphics.drawLine(18, i, 35 - i, 17);
            graphics.drawLine(18, 35 - i, 35 - i, 18);
        }
    }

    /**
     * Equal y gives 0, equal x gives 90, x rising from start to end gives 45, otherwise 135; a
     * lane whose ends coincide counts as 0.
     */
    public static final short getDirectionAngle(short lane[]) {
        if (lane[startYSlot] == lane[endYSlot]) {
            return 0;
        }
        if (lane[startXSlot] == lane[endXSlot]) {
            return 90;
        }
        if (lane[startXSlot] < lane[endXSlot]) {
            return 45;
        }
        return 135;
    }

    /**
     * Builds a box around a lane as four corner points, with the angle in slot 8. For angle 0 the
     * box reaches 72 pixels past each end and 24 above and below: start (100, 50) and end (300,
     * 50) give (28, 74), (28, 26), (372, 26), (372, 74). Any other angle value leaves the eight
     * corner slots at zero.
     */
    public static final int[] computeCorners(short aPositions[], short angle) {
        int corners[] = new int[9];
        corners[8] = angle;
        if (angle == 0) {
            corners[0] = aPositions[startXSlot] - 72;
            corners[1] = aPositions[startYSlot] + 24;

            corners[2] = aPositions[startXSlot] - 72;
            corners[3] = aPositions[startYSlot] - 24;

            corners[4] = aPositions[endXSlot] + 72;
            corners[5] = aPositions[endYSlot] - 24;

            corners[6] = aPositions[endXSlot] + 72;
            corners[7] = aPositions[endYSlot] + 24;

        } else if (angle == 90) {
            // The same box turned upright: 24 to each side and 72 past each end.
            corners[0] = aPositions[startXSlot] - 24;
            corners[1] = aPositions[startYSlot] - 72;

            corners[2] = aPositions[startXSlot] + 24;
            corners[3] = aPositions[startYSlot] - 72;

            corners[4] = aPositions[endXSlot] + 24;
            corners[5] = aPositions[endYSlot] + 72;

            corners[6] = aPositions[endXSlot] - 24;
            corners[7] = aPositions[endYSlot] + 72;
        } else if (angle == 45) //diagonal /
        {
            // Diagonal boxes reach 48 along one axis and 24 along the other at each end.
            corners[0] = aPositions[startXSlot] - 48;
            corners[1] = aPositions[startYSlot] - 24;
            corners[2] = aPositions[startXSlot] - 24;
            corners[3] = aPositions[startYSlot] - 48;
            corners[4] = aPositions[endXSlot] + 48;
            corners[5] = aPositions[endYSlot] + 24;
            corners[6] = aPositions[endXSlot] + 24;
            corners[7] = aPositions[endYSlot] + 48;
        } else if (angle == 135) // diagonal '\\'
        {
            // For 135 the first and last corners come from the end point and the middle two from
            // the start point.
            corners[0] = aPositions[endXSlot] - 48;
            corners[1] = aPositions[endYSlot] + 24;

            corners[2] = aPositions[startXSlot] + 24;
            corners[3] = aPositions[startYSlot] - 48;

            corners[4] = aPositions[startXSlot] + 48;
            corners[5] = aPositions[startYSlot] - 24;

            corners[6] = aPositions[endXSlot] - 24;
            corners[7] = aPositions[endYSlot] + 48;
        }
        return corners;
    }

    /**
     * Called once per tick; Math.abs(x % 1) is always 0, so every object spawned here has type 8,
     * which becomes object type 11.
     */
    public static final void tickSpawn() {
        spawnDelay--;
        // A spawn that spawnObject rejects leaves the delay at or below zero, so the next tick
        // tries again.
        if (spawnDelay <= 0
                && objectCount - fixedObjectCount < 3 + extraPickups) {
            byte type = (byte) (8 + Math.abs(Racer.random.nextInt() % 1));
            spawnObject(type);
        }
    }

    /**
     * Removes the object at idx and frees its lane slot; idx must be a valid index and laneObjects
     * must already be allocated by fillInitialObjects.
     */
    public static final void removeObject(byte idx) {
        GameObject obj = (GameObject) objects.elementAt(idx);
        laneObjects[obj.lane] = null;
        objects.removeElementAt(idx);
        objectCount--;
    }

    /**
     * Allocates the lane slots, then aims for three spawned objects of type 9 or 10, then for 3 +
     * extraPickups with type 8. Each phase stops after 20 spawnObject calls even if it is short of
     * its target, because spawnObject may reject a lane. The counter is cleared after each phase,
     * so tickSpawn later runs with it at zero.
     */
    public static final void fillInitialObjects() {
        laneObjects = new GameObject[laneCount];

        while (objectCount - fixedObjectCount < 3) {
            spawnAttempts++;
            if (spawnAttempts > 20) {
                break;
            }
            // abs(x % 2) is 0 or 1, giving type 9 or 10.
            byte type = (byte) (9 + Math.abs(Racer.random.nextInt() % 2));
            spawnObject(type);
        }
        spawnAttempts = 0;

        while (objectCount - fixedObjectCount < 3 + extraPickups) {
            spawnAttempts++;
            if (spawnAttempts > 20) {
                break;
            }
            byte type = (byte) (8 + Math.abs(Racer.random.nextInt() % 1));
            spawnObject(type);
        }
        spawnAttempts = 0;
    }

    /**
     * Picks a random lane and puts an object of type 8 to 10 on it as object type 11 to 13. It
     * adds nothing when: during initial filling the lane is the first or last; the lane lies
     * within one of any racer's lane; the lane is occupied; or the chosen point is inside the
     * view. laneCount must be at least 2, as the pick divides by laneCount - 1.
     */
    public static final void spawnObject(byte type) {
        // x % (laneCount - 1) lies in -(laneCount - 2) to laneCount - 2, and adding 1 and taking
        // abs gives 0 to laneCount - 1: with laneCount 5 the range goes -3..3, then -2..4, then
        // 0..4.
        byte destinationIndex = (byte) Math.abs(Racer.random.nextInt() % (laneCount - 1) + 1);
        if (spawnAttempts > 0) {
            if (destinationIndex == 0 || destinationIndex == laneCount - 1) {
                return;
            }
        }

        // keep away from lanes next to a racer
        for (int idx = 0; idx < racerCount; idx++) {
            if (Math.abs(racers[idx].lane - destinationIndex) < 2) {
                return;
            }
        }
        if (laneObjects[destinationIndex] == null) {
            // abs(30 + x % 40) lies in 0 to 69: x % 40 = 10 gives 40, x % 40 = -35 gives 5.
            byte percentage = (byte) Math.abs(30 + Racer.random.nextInt() % 40);
            short[] lane = lanes[destinationIndex];
            // Interpolates between the lane ends: 40 percent along a lane from x 100 to x 600
            // gives (60 * 100 + 40 * 600) / 100 = 300.
            short x = (short) (((100 - percentage) * lane[startXSlot] + percentage * lane[endXSlot]) / 100);
            short y = (short) (((100 - percentage) * lane[startYSlot] + percentage * lane[endYSlot]) / 100);
            // never spawn inside the visible area
            if (x > GameCanvas.viewLeft && x < GameCanvas.viewRight
                    && y > GameCanvas.viewTop && y < GameCanvas.viewBottom) {
                return;
            }
            GameObject obj = new GameObject((byte) (11 + (type - 8)),
                    type, (byte) 5,
                    x, y, (short) 0);
            obj.lane = destinationIndex;
            // The spawn percentage relative to the lane's start tag, narrowed to a byte.
            obj.laneOffset = (byte) (percentage - lane[startTagSlot]);
            objects.addElement(obj);
            objectCount++;
            laneObjects[destinationIndex] = obj;
            spawnDelay = 150;
        }
    }

    /**
     * Loads the art for the theme of levelIndex and builds derived images: tiles[0] holds four
     * diagonal wall pieces, tiles[4] and tiles[5] hold horizontal and vertical stone strips, and
     * images[7] and images[8] hold two markers. It reads GameObject.frameTables[2], so loadTables
     * must have run first.
     */
    public static final void loadThemeImages() throws IOException {
        theme = levelThemes[levelIndex];
        backgroundColor = themeBackgrounds[theme];
        wallColor = themeWallColors[theme];
        shadeColor = themeShades[theme];
        outlineColor = themeOutlines[theme];
        markColor = 0xffffff;

        ImageStore.tiles[1] = Image.createImage(new StringBuffer().append("/tt0").append(theme + 1).append(".png").toString()); // floor tileset
        // A tileset 144 pixels high gives 3 rows.
        tileRows = (byte) (ImageStore.tiles[1].getHeight() / 48);

        ImageStore.tiles[0] = null;

        ImageStore.tiles[2] = Image.createImage(new StringBuffer().append("/tr").append(theme + 1).append(".png").toString());
        ImageStore.tiles[3] = Image.createImage("/trs.png");

        System.out.println(new StringBuffer().append("???").append(themeDigitSet[theme]).toString());
        ImageStore.images[9] = Image.createImage(new StringBuffer().append("/n").append(themeDigitSet[theme] + 1).append(".png").toString()); // digits

        // The digit strip holds 13 equal glyphs side by side: a strip 130 wide and 15 high gives
        // width 10, spacing 2, line gap 3 and line height 18.
        GameCanvas.digitWidth = (byte) (ImageStore.images[9].getWidth() / 13);
        GameCanvas.digitHeight = (byte) ImageStore.images[9].getHeight();
        GameCanvas.digitSpacing = (byte) (GameCanvas.digitWidth / 5);
        GameCanvas.digitLineGap = (byte) (GameCanvas.digitHeight / 5);
        GameCanvas.digitLineHeight = (byte) (GameCanvas.digitHeight + GameCanvas.digitLineGap);

        // Fills each of four 48-pixel cells with floor tile column 1, row 0, because the sheet is
        // drawn 48 pixels left of each clipped cell.
        ImageStore.tiles[0] = Image.createImage(4 * 48, 48);
        Graphics r = ImageStore.tiles[0].getGraphics();
        for (int c1 = 0; c1 < 4; c1++) {
            r.setClip(c1 * 48, 0, 48, 48);
            r.drawImage(ImageStore.tiles[1], c1 * 48 - 48, 0, Graphics.TOP | Graphics.LEFT);
        }
        r.setClip(0, 0, 4 * 48, 48);
        r.setColor(backgroundColor);
        // Paints background over diagonal halves: the first loop covers the lower-right half of
        // cell 0 and the upper-left half of cell 1; the second covers the upper-right half of cell
        // 2 and the lower-left half of cell 3.
        for (int b1 = 1; b1 < 48; b1++) {
            r.drawLine(b1, 47, 47 + b1, 0);
        }
        for (int b1 = 97; b1 < 3 * 48; b1++) {
            r.drawLine(b1, 0, b1 + 48 - 1, 47);
        }
        // Stone size is the third value of the first frame of object type 2.
        stoneSize = GameObject.frameTables[2][0][2];
        // Stones run along each cut diagonal: down-left from the top edge at x 48 and 96, and
        // down-right from x 96 and 144.
        drawStoneRow(r, 1 * 48, 0, -1, 1);
        drawStoneRow(r, 2 * 48, 0, -1, 1);
        drawStoneRow(r, 2 * 48, 0, 1, 1);
        drawStoneRow(r, 3 * 48, 0, 1, 1);

        // A 48 by stoneSize horizontal strip and a stoneSize by 48 vertical strip, which drawMap
        // uses for wall indices 18 and 19 and for 16 and 17.
        ImageStore.tiles[4] = Image.createImage(48, stoneSize);
        r = ImageStore.tiles[4].getGraphics();
        r.setColor(backgroundColor);
        r.fillRect(0, 0, 48, stoneSize);
        drawStoneRow(r, 0, 0, 1, 0);
        horizontalStones = ImageStore.tiles[4];

        ImageStore.tiles[5] = Image.createImage(stoneSize, 48);
        r = ImageStore.tiles[5].getGraphics();
        r.setColor(backgroundColor);
        r.fillRect(0, 0, stoneSize, 48);
        drawStoneRow(r, 0, 0, 0, 1);
        verticalStones = ImageStore.tiles[5];

        // The two markers differ only in triangle colour.
        ImageStore.images[7] = Image.createImage(36, 36);
        drawMarker(ImageStore.images[7].getGraphics(), 0x99EE);

        ImageStore.images[8] = Image.createImage(36, 36);
        drawMarker(ImageStore.images[8].getGraphics(), 0xDDFF);
    }

    /**
     * Loads level idx (1 to 10) from /tr<idx>.dat and returns true once racers, objects and lanes
     * are in place. Any exception is caught and gives false; causes include a missing file, a bad
     * lane id, more than four racers or no player entry. The static fields keep whatever loading
     * had set by then.
     */
    public static final boolean loadLevel(byte idx, GameCanvas panel) {
        GameCanvas.loadingProgress = 0;
        // Repaints at once so the progress value shows before the loading work starts.
        panel.repaint();
        panel.serviceRepaints();

        animationFrame = -1;
        levelNumber = idx;
        levelIndex = (byte) (levelNumber - 1);

        boolean success = false;
        if (levelNumber > 10) {
            return false;
        }
        try {
            InputStream in = new Object().getClass().getResourceAsStream(new StringBuffer().append("/tr").append(idx).append(".dat").toString());
            DataInputStream dis = new DataInputStream(in);
            // Header: cell count, width and height as shorts, then the source tile size and one
            // ignored byte.
            mapSize = dis.readShort();
            mapWidth = dis.readShort();
            mapHeight = dis.readShort();
            // A stored width of 320 gives 10 columns; with a source tile size of 32 the width then
            // scales to 480.
            mapColumns = (short) (mapWidth / 32);
            byte sourceTileSize = dis.readByte();
            dis.readByte();
            // scale the map size to 48 pixel tiles
            mapWidth = (short) (mapWidth * 48 / sourceTileSize);
            mapHeight = (short) (mapHeight * 48 / sourceTileSize);
            map = new byte[mapSize];
            int len = 0;
            int loc = 0;
            // read may return fewer bytes than asked, so the loop repeats until the map is full or
            // the stream ends.
            do {
                len = dis.read(map, loc, mapSize - loc);
                loc += len;
            } while (len != -1 && loc < mapSize);
            loadThemeImages();
            GameCanvas.loadingProgress = 40;
            panel.repaint();
            panel.serviceRepaints();

            // The Vector is reused across levels.
            if (objects == null) {
                objects = new Vector();
            } else {
                objects.removeAllElements();
            }

            objectCount = 0;
            fixedObjectCount = 0;
            racerCount = 0;
            racers = new Racer[4];
            GameCanvas.player = null;
            lanes = new short[maxLanes][];
            secondaryLanes = new short[maxLanes][];
            laneCount = 0;
            GameCanvas.loadingProgress = 39;
            panel.repaint();
            panel.serviceRepaints();

            // Each entry holds a type, cell x and cell y as bytes, then fields that depend on the
            // type; cell coordinates are multiplied by 48 into pixels.
            short entryCount = (short) dis.readShort();
            for (short index = 0; index < entryCount; index++) {
                // Progress runs from 40 up to just under 90 over the entries: entry 5 of 10 gives
                // 65.
                GameCanvas.loadingProgress = (byte) (40 + index * 50 / entryCount);
                byte type = (byte) dis.readByte();
                short x = (short) (dis.readByte() * 48);
                short y = (short) (dis.readByte() * 48);

                // Types 1 to 4 are racers, type 1 being the player; each also carries a speed
                // percent short and a handling byte.
                if (type - 1 >= 0 && type - 1 <= 3) {
                    // racer
                    short speedPercent = dis.readShort();
                    byte handling = dis.readByte();
                    byte direction = (byte) (type - 1);
                    short speed = startSpeeds[type - 1];
                    // Racers start at the centre of their cell.
                    Racer racer = new Racer(panel, (byte) (type - 1), (byte) 0, direction, x + 24, y + 24, speed, speedPercent);
                    racers[racerCount] = racer;
                    racerCount++;

                    racer.handling = handling;

                    if (type - 1 == 0) {
                        // Speeds are negative: 105 percent gives 105 * -304 / 100 = -319, and an
                        // opponent at 70 gives -212.
                        racer.speed = (short) (playerSpeedPercent[racer.typeIndex] * -304 / 100);
                        GameCanvas.player = racer;
                        GameCanvas.playerIndex = (byte) (racerCount - 1);
                    } else {
                        racer.skill[0] = opponentSkill[levelIndex];
                        racer.skill[1] = opponentRank[levelIndex];
                        racer.speed = (short) (opponentSpeedPercent[racer.typeIndex] * -304 / 100);
                    }

                    racer.currentSpeed = racer.speed;
                    // minSpeed sits 80 below speed, so -399 for a speed of -319.
                    racer.minSpeed = (short) (racer.speed - 80);
                    racer.distance = 0;
                    racer.targetSpeed = racer.speed;
                    racer.lane = 0;
                    racer.homeLane = racer.lane;
                    racer.entryCode = type;
                    racer.stamina = 0;

                    // Set again on every racer entry from the theme, so every racer gives the same
                    // value.
                    Racer.raceTime = (short) (4500 + themeDifficulty[theme] * 750);
                    Racer.goalCount = (byte) (15 + themeDifficulty[theme] * 4);

                    Racer.init(racer);
                } else if (type > 80 && type < 100) {
                    // fixed object placed in the level
                    type = (byte) (11 + (type - 81));
                    byte typeIndex = (byte) (type - 11 + 8);
                    byte imageIndex = 5;
                    // Types from 14 on use image 7 and an offset: type 14 at (96, 48) moves to (111,
                    // 54), type 15 to (102, 63).
                    if (type >= 14) {
                        imageIndex = 7;
                        if (type == 14 || type == 16) {
                            x += 9;
                        } else {
                            y += 9;
                        }
                        x += 6;
                        y += 6;
                    }
                    GameObject fixedObject = new GameObject(type, typeIndex, imageIndex,
                            x, y, (short) 0);
                    objects.addElement(fixedObject);
                } else if (type > 20 && type < 30) {
                    // lane start or end point
                    short laneId = dis.readByte();
                    short laneTag = dis.readByte();
                    // Lane points are stored as cell centres, while startX, startY, endX and endY
                    // for lane 0 keep the cell corner.
                    short xloc = (short) (x + 24), yloc = (short) (y + 24);

                    if (laneId >= secondaryLaneBase) {
                        if (secondaryLanes[laneId - secondaryLaneBase] == null) {
                            secondaryLanes[laneId - secondaryLaneBase] = new short[laneFieldCount];
                        }
                    } else if (lanes[laneId] == null) {
                        laneCount++;
                        lanes[laneId] = new short[laneFieldCount];
                    }

                    // Types 21, 23, 26 and 27 set the lane's start and 22, 24, 25 and 28 its end;
                    // type 29 creates the record but sets neither.
                    if (type == 21
                            || type == 23
                            || type == 27
                            || type == 26) {
                        if (laneId >= secondaryLaneBase) {
                            secondaryLanes[laneId - secondaryLaneBase][startXSlot] = xloc;
                            secondaryLanes[laneId - secondaryLaneBase][startYSlot] = yloc;
                            secondaryLanes[laneId - secondaryLaneBase][startTagSlot] = laneTag;
                        } else {
                            lanes[laneId][startXSlot] = xloc;
                            lanes[laneId][startYSlot] = yloc;
                            lanes[laneId][startTagSlot] = laneTag;
                        }
                        if (laneId == 0) {
                            startX = x;
                            startY = y;
                        }
                    }
                    if (type == 22
                            || type == 24
                            || type == 25
                            || type == 28) {
                        if (laneId >= secondaryLaneBase) {
                            secondaryLanes[laneId - secondaryLaneBase][endXSlot] = xloc;
                            secondaryLanes[laneId - secondaryLaneBase][endYSlot] = yloc;
                            secondaryLanes[laneId - secondaryLaneBase][endTagSlot] = laneTag;
                        } else {
                            lanes[laneId][endXSlot] = xloc;
                            lanes[laneId][endYSlot] = yloc;
                            lanes[laneId][endTagSlot] = laneTag;
                        }
                        if (laneId == 0) {
                            endX = x;
                            endY = y;
                        }
                    }
                }
            }

            // Walks primary lanes 0 to laneCount - 1; a secondary lane gets corners only where its
            // index (id minus 64) is below laneCount.
            laneCorners = new int[laneCount][];
            secondaryCorners = new int[laneCount][];
            for (byte i = 0; i < laneCount; i++) {
                short angle = getDirectionAngle(lanes[i]);
                laneCorners[i] = computeCorners(lanes[i], angle);
                if (secondaryLanes[i] != null) {
                    short secondaryAngle = getDirectionAngle(secondaryLanes[i]);
                    secondaryCorners[i] = computeCorners(secondaryLanes[i], secondaryAngle);
                }
            }

            // Every object so far is a fixed one from the level, so both counts start at that size
            // before pickups are added.
            objectCount = (byte) objects.size();
            fixedObjectCount = objectCount;
            fillInitialObjects();
            objectCount = (byte) objects.size();

            in.close();

            // shuffle the starting places of the racers
            for (byte swap = 0; swap < 8; swap++) {
                // Eight random swaps of starting data between two racers, which may be the same
                // racer; with racerCount 0 the modulo throws and the load returns false.
                byte first = (byte) (Math.abs(Racer.random.nextInt()) % racerCount);
                byte second = (byte) (Math.abs(Racer.random.nextInt()) % racerCount);
                int startSlot = racers[first].startSlot;
                int gridOrder = racers[first].gridOrder;
                byte lane = racers[first].lane;
                byte homeLane = racers[first].homeLane;
                short trackPosition = racers[first].trackPosition;
                racers[first].startSlot = racers[second].startSlot;
                racers[first].gridOrder = racers[second].gridOrder;
                racers[first].trackPosition = racers[second].trackPosition;
                racers[first].lane = racers[second].lane;
                racers[first].homeLane = racers[second].homeLane;

                racers[second].startSlot = startSlot;
                racers[second].gridOrder = gridOrder;
                racers[second].lane = lane;
                racers[second].homeLane = homeLane;
                racers[second].trackPosition = trackPosition;
            }

            // Runs after the swaps so that Racer.place sees each racer's final starting values.
            for (byte c1 = 0; c1 < racerCount; c1++) {
                Racer.place(racers[c1]);
            }
            // Needs a type 1 entry; without a player this line throws and the load returns false.
            Racer.playerTrackPosition = GameCanvas.player.trackPosition;

            GameCanvas.loadingProgress = 100;
            panel.repaint();
            panel.serviceRepaints();
            success = true;
            return success;
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Draws the visible map cells. It also recomputes the track bounds, exit bounds and wall flags
     * that drawTrack, drawBottomWallCaps and drawExitLine read, so it must run first in each
     * frame. These bounds are screen pixels relative to the view origin.
     */
    public static final void drawMap(Graphics graphics) {
        laneMarked = false;
        // Minimum bounds start very high and maximum bounds very low, so the first matching tile
        // replaces them.
        trackLeft = 999999999;
        trackTop = 999999999;
        trackRight = -999999999;
        trackBottom = -999999999;
        exitLeft = 999999999;
        exitTop = 999999999;
        exitRight = -999999999;
        exitBottom = -999999999;
        hasTopWall = false;
        hasBottomWall = false;
        trimLeft = false;
        trimRight = false;
        hasExit = false;

        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Starts at the cell holding the view's top-left corner: viewLeft 100 and viewTop 60 with
        // 10 columns give cell 12 at (96, 48), so the first column sits at screen x -4.
        short firstCell = cellIndex(GameCanvas.viewLeft, GameCanvas.viewTop);
        short firstX = toPixelX(firstCell);
        short firstY = toPixelY(firstCell);
        short tileY = firstY;
        int cellX = firstX / 48;
        int cellY = tileY / 48;
        while (tileY < GameCanvas.viewBottom) {
            short tileX = firstX;
            short cell = (short) (cellX + cellY * mapColumns);
            while (tileX < GameCanvas.viewRight) {
                byte index = map[cell];
                // Negative indices draw nothing and leave the background showing.
                if (index >= 0) {
                    int image_index = 1;
                    int frame = index;
                    // Indices 0 to 11 come from the floor tileset tiles[1]; from 12 on, the frame
                    // index minus 12 selects from the generated tiles[0]. Both sheets are 4 tiles
                    // wide.
                    if (index >= 12) {
                        image_index = 0;
                        frame -= 12;
                    }
                    byte row = (byte) (frame >> 2);
                    byte column = (byte) (frame - (row << 2));
                    // A row the tileset lacks falls back to row 0 with the column moved by two:
                    // index 9 is row 2, column 1, and with tileRows 2 it becomes row 0, column 3.
                    if (row >= tileRows) {
                        row = 0;
                        if (column >= 2) {
                            column -= 2;
                        } else {
                            column += 2;
                        }
                    }
                    short cx = (short) (tileX - GameCanvas.viewLeft);
                    short cy = (short) (tileY - GameCanvas.viewTop);

                    // True only for indices 16 and up; indices 0 to 15 go to the sheet drawing in
                    // the else branch.
                    if (image_index != 1 && (image_index != 0 || frame >= 4)) {
                        if (!laneMarked) {
                            // dotted mark along the first lane
                            int floormarkx1 = startX - GameCanvas.viewLeft,
                                    floormarky1 = startY - GameCanvas.viewTop,
                                    floormarkx2 = endX - GameCanvas.viewLeft,
                                    floormarky2 = endY - GameCanvas.viewTop;
                            // The mark starts from the first tile of index 16 or more whose screen
                            // position lies inside lane 0's start-to-end box, and is drawn only
                            // for a horizontal or vertical lane 0.
                            if (cx >= floormarkx1 && cx <= floormarkx2 && cy >= floormarky1 && cy <= floormarky2) {
                                laneMarked = true;
                                if (floormarky1 == floormarky2) {
                                    graphics.setColor(markColor);
                                    // Every 12 pixels, three 6 by 6 squares form an arrow pointing
                                    // towards increasing x; the vertical case below points towards
                                    // increasing y.
                                    for (int a1 = floormarkx1 + 6; a1 < floormarkx2 + 48 - 12; a1 += 12) {
                                        graphics.fillRect(a1, floormarky1 - 6, 6, 6);
                                        graphics.fillRect(a1 + 6, floormarky1, 6, 6);
                                        graphics.fillRect(a1, floormarky1 + 6, 6, 6);
                                    }
                                } else if (floormarkx1 == floormarkx2) {
                                    graphics.setColor(markColor);
                                    for (int a1 = floormarky1 + 6; a1 < floormarky2 + 48 - 12; a1 += 12) {
                                        graphics.fillRect(floormarkx1 - 6, a1, 6, 6);
                                        graphics.fillRect(floormarkx1, a1 + 6, 6, 6);
                                        graphics.fillRect(floormarkx1 + 6, a1, 6, 6);
                                    }
                                }
                            }
                        }
                        // exit: a wall in the top row with tile 23 right above it
                        if (tileY == firstY
                                && (index == 20 || index == 16 || index == 17)
                                && cell - mapColumns >= 0
                                && map[cell - mapColumns] == 23) {
                            // Only first-row tiles are checked, so cy is the same for each match;
                            // the paired tests keep exitLeft at the first matching tile and move
                            // exitRight to the last.
                            hasExit = true;
                            if (exitLeft > cx || exitTop > cy) {
                                exitLeft = cx;
                                exitTop = cy;
                            }
                            if (exitRight < cx || exitBottom < cy) {
                                exitRight = cx;
                                exitBottom = cy;
                            }
                        }

                        // Index 20 takes part in exit detection only; nothing is drawn or recorded
                        // for it below.
                        if (index != 20) {
                            int drawX = cx;
                            int drawY = cy;
                            switch (index) {
                                // Index 17 puts the strip on the cell's right edge, and 19 on its
                                // bottom edge.
                                case 16:
                                case 17:
                                    if (index == 17) {
                                        drawX += 48 - stoneSize;
                                    }
                                    graphics.drawImage(verticalStones, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 18:
                                case 19:
                                    if (index == 19) {
                                        drawY += 48 - stoneSize;
                                    }
                                    graphics.drawImage(horizontalStones, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                    // Track tiles draw nothing here and only widen the track box.
                                    // Left and top are replaced together when either lies beyond
                                    // the stored value, and so are right and bottom: one row of
                                    // track at cy 48 and cx 0, 48, 96 gives (0, 48) to (96, 48).
                                    if (trackLeft > cx || trackTop > cy) {
                                        trackLeft = cx;
                                        trackTop = cy;
                                    }
                                    if (trackRight < cx || trackBottom < cy) {
                                        trackRight = cx;
                                        trackBottom = cy;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (index == 21 || index == 24 || index == 27) {
                                hasTopWall = true;
                            }
                            if (index == 23 || index == 26 || index == 29) {
                                hasBottomWall = true;
                            }
                            if (index == 24 || index == 26) {
                                trimLeft = true;
                            }
                            if (index == 27 || index == 29) {
                                trimRight = true;
                            }
                        }
                    } else {
                        short clipX = cx;
                        short clipY = cy;
                        short iw = 48;
                        short ih = 48;
                        // A tile hanging past the left or top screen edge gets its clip moved to 0
                        // and shrunk by the overhang: cx -4 gives clip x 0 and width 44.
                        if (cx < 0) {
                            clipX = 0;
                            iw = (short) (48 + cx);
                        }
                        if (cy < 0) {
                            clipY = 0;
                            ih = (short) (48 + cy);
                        }
                        graphics.setClip(clipX, clipY, iw, ih);
                        // The sheet is offset so that tile (column, row) falls inside the clip.
                        graphics.drawImage(ImageStore.tiles[image_index], cx - column * 48, cy - row * 48, Graphics.TOP | Graphics.LEFT);
                        // Restores the full-screen clip before the next cell.
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                }
                tileX += 48;
                cell++;
            }
            tileY += 48;
            cellY++;
        }
        // Drawn here 12 pixels below the exit bottom; drawTrack draws it again with no offset.
        drawExitLine(graphics, (byte) 12);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Fills the box recorded by drawMap with the theme track image, using its top-left 48 by 48
     * part in each cell, then draws top and bottom walls and the exit line. drawMap must have run
     * in the same frame; if it saw no track tile, the start bounds exceed the end ones and the
     * fill loops draw nothing.
     */
    public static final void drawTrack(Graphics graphics) {
        int left = trackLeft;
        int right = trackRight;
        int top = trackTop;
        // Trimmed sides skip the outermost column of track image, but the walls below still span
        // the full box.
        if (trimLeft) {
            left += 48;
        }
        if (trimRight) {
            right -= 48;
        }
        for (; top <= trackBottom; top += 48) {
            for (int x = left; x <= right; x += 48) {
                graphics.setClip(x, top, 48, 48);
                graphics.drawImage(ImageStore.tiles[2], x, top, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (hasTopWall) {
            int wallX = trackLeft;
            int wallRight = trackRight;
            int wallY = trackTop;
            for (; wallX <= wallRight; wallX += 48) {
                graphics.setColor(wallColor);
                graphics.fillRect(wallX, wallY, 48, 6);
                int wallX2 = wallX + 48 - 1;
                // The top wall's outline sits above the band: lines at wallY - 10 and wallY - 6,
                // with sides running down to wallY + 2.
                int capY = wallY - 12 + 3;
                graphics.setColor(outlineColor);
                graphics.drawLine(wallX, capY - 1, wallX2, capY - 1);
                graphics.drawLine(wallX, capY + 3, wallX2, capY + 3);
                graphics.drawLine(wallX, capY - 1, wallX, wallY + 2);
                graphics.drawLine(wallX2, capY - 1, wallX2, wallY + 2);
            }
        }
        if (hasBottomWall) {
            int wallX = trackLeft;
            // The bottom band fills the last 6 pixels of the last track row; its outline comes
            // from drawBottomWallCaps.
            int wallBottom = trackBottom + 48;
            for (; wallX <= trackRight; wallX += 48) {
                graphics.setColor(wallColor);
                graphics.fillRect(wallX, wallBottom - 6, 48, 6);
            }
        }
        drawExitLine(graphics, (byte) 0);
    }

    /**
     * Draws only the bottom wall's outlines over the same box, without the fill that drawTrack
     * draws. The lines sit 13 and 9 pixels above the last row's bottom pixel, and the sides run
     * down to one pixel above it.
     */
    public static final void drawBottomWallCaps(Graphics graphics) {
        if (hasBottomWall) {
            int wallX = trackLeft;
            int wallBottom = trackBottom + 48 - 1;
            for (; wallX <= trackRight; wallX += 48) {
                int wallX2 = wallX + 48 - 1;
                int capY = wallBottom - 12;
                graphics.setColor(outlineColor);
                graphics.drawLine(wallX, capY - 1, wallX2, capY - 1);
                graphics.drawLine(wallX, capY + 3, wallX2, capY + 3);
                graphics.drawLine(wallX, capY - 1, wallX, wallBottom - 1);
                graphics.drawLine(wallX2, capY - 1, wallX2, wallBottom - 1);
            }
        }
    }

    /**
     * Draws the finish strip tiles[3] in 48 by 12 pieces along the bottom edge of the exit box,
     * shifted down by offsetY. With no exit found it uses the row just below the track box:
     * trackLeft 0, trackRight 144, trackBottom 96 and trimLeft give pieces at x 48 to 144 along y
     * 144.
     */
    public static final void drawExitLine(Graphics graphics, byte offsetY) {
        if (hasBottomWall || hasExit) {
            // These fallback bounds stay in the exit fields until the next drawMap resets them.
            if (!hasExit) {
                exitLeft = trackLeft;
                exitTop = trackTop + 48;
                exitRight = trackRight;
                exitBottom = trackBottom + 48;
            }
            int lineX = exitLeft;
            int lineRight = exitRight;
            if (trimLeft) {
                lineX += 48;
            }
            if (trimRight) {
                lineRight -= 48;
            }
            int lineY = exitBottom;
            for (; lineX <= lineRight; lineX += 48) {
                graphics.setClip(lineX, lineY + offsetY, 48, 12);
                graphics.drawImage(ImageStore.tiles[3], lineX, lineY + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
