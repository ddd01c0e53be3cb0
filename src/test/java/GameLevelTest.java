/*
 * Tests GameLevel's loading, drawing, spawning and geometry against the shipped level files. The
 * class setup starts the real MIDlet through GameMidletTest, waits for level 1 and then ends the
 * game thread, so each test can call GameLevel's static methods without that thread reloading
 * levels or moving the view underneath it. The tests share all of GameCanvas's and GameLevel's
 * static state, so any test that depends on the view sets the view fields itself, either through
 * viewAtStart or by direct assignment, before loading or spawning.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameLevel's jobs on the shipped data, called on the test thread after the game thread ends.
 */
public class GameLevelTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startAndStopGame() throws Exception {
        // Running the real game first loads the sprite sheet into ImageStore.images[5] along with
        // the frame tables, and loadLevel's theme loading draws its stones with them.
        GameMidletTest.stopGame(GameMidletTest.startGame());
        // a canvas of the tests' own, never made current: its repaints do nothing
        canvas = new GameCanvas();
    }

    // the game thread keeps the view at the track's left end, where the racers start
    static void viewAtStart() {
        GameCanvas.viewLeft = 0;
        // 48 is the map cell size in pixels, as the 24-column map is 24 * 48 pixels wide, so the
        // view starts three rows, or 144 pixels, down.
        GameCanvas.viewTop = 3 * 48;
        GameCanvas.viewRight = GameCanvas.screenWidth;
        GameCanvas.viewBottom = GameCanvas.viewTop + GameCanvas.screenHeight;
    }

    /**
     * getRGB gives ARGB, and the mask drops the alpha byte so the result compares directly with
     * the 0xRRGGBB theme colours.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void loadTablesReadsTheFramesAndGeneratesTheExtraTypes() throws Exception {
        // Called again on the test thread, and it must give the same tables the game thread built;
        // types 11 to 14 are the left, top, right and bottom halves of a 36 by 36 square.
        GameLevel.loadTables();
        assertEquals(15, GameObject.frameTables.length);
        assertEquals(4, GameObject.frameTables[0].length);
        assertEquals(6, GameObject.frameTables[2][0][2]);
        assertArrayEquals(new short[] {0, 0, 18, 36}, GameObject.frameTables[11][0]);
        assertArrayEquals(new short[] {0, 0, 36, 18}, GameObject.frameTables[12][0]);
        assertArrayEquals(new short[] {18, 0, 18, 36}, GameObject.frameTables[13][0]);
        assertArrayEquals(new short[] {0, 18, 36, 18}, GameObject.frameTables[14][0]);
        assertEquals(24, GameObject.hitOffsets.length);
        assertEquals(10, GameObject.hitOffsets[23].length);
    }

    @Test
    public void racersStartOnTheShuffledEntryPlaces() {
        // Each racer must sit on its own start place after the shuffle.
        assertTrue(GameLevel.loadLevel((byte) 1, canvas));
        // the four racer entries of the level, at their cell centres
        String places = " 168,216 168,264 216,216 216,264";
        String seen = "";
        for (int i = 0; i < 4; i++) {
            Racer r = GameLevel.racers[i];
            assertEquals(r.trackPosition, r.x);
            assertEquals(r.startSlot, r.y);
            // The leading space in every key keeps, say, 68,216 from matching inside 168,216; the
            // seen string rejects a place used twice.
            assertTrue(places.indexOf(" " + r.x + "," + r.y) >= 0);
            assertTrue(seen.indexOf(" " + r.x + "," + r.y) < 0);
            seen += " " + r.x + "," + r.y;
        }
        assertEquals(GameCanvas.player.trackPosition, Racer.playerTrackPosition);
    }

    @Test
    public void loadLevelReadsMapRacersLanesAndObjects() throws Exception {
        // level 7 has opponents of skill 2 and rank 3
        assertTrue(GameLevel.loadLevel((byte) 7, canvas));
        // 240 cells in 24 columns gives 10 rows, so the map is 1152 by 480 pixels.
        assertEquals(240, GameLevel.mapSize);
        assertEquals(24, GameLevel.mapColumns);
        assertEquals(24 * 48, GameLevel.mapWidth);
        assertEquals(10 * 48, GameLevel.mapHeight);
        assertEquals(4, GameLevel.racerCount);
        assertEquals(-319, GameCanvas.player.speed);
        assertEquals(-399, GameCanvas.player.minSpeed);
        short[] opponentSpeeds = {0, -212, -258, -288};
        for (int i = 0; i < 4; i++) {
            Racer r = GameLevel.racers[i];
            if (r != GameCanvas.player) {
                assertEquals(opponentSpeeds[r.typeIndex], r.speed);
                assertEquals(2, r.skill[0]);
                assertEquals(3, r.skill[1]);
            }
        }
        assertEquals(6, GameLevel.laneCount);
        // Nine ints: four corner x,y pairs and a trailing 0, here the rectangle from 96 to 336
        // across and 192 to 240 down; the secondary lane lies directly below it, from 240 to 288.
        assertArrayEquals(new int[] {96, 240, 96, 192, 336, 192, 336, 240, 0}, GameLevel.laneCorners[0]);
        assertArrayEquals(new int[] {96, 288, 96, 240, 336, 240, 336, 288, 0}, GameLevel.secondaryCorners[0]);
        assertNull(GameLevel.secondaryCorners[1]);
        assertEquals(2, GameLevel.fixedObjectCount);
        assertEquals(100, GameCanvas.loadingProgress);

        byte[] map = GameLevel.map;
        // A failed load must keep the previous level's map array in place.
        assertFalse(GameLevel.loadLevel((byte) 11, canvas));
        assertSame(map, GameLevel.map);
        // level 0 has no file
        assertFalse(GameLevel.loadLevel((byte) 0, canvas));

        // level 10 without its first entry, the player's: 6 bytes after the header, map and count
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/tr10.dat"));
        // The 8-byte header, the 240 map bytes and the 2-byte entry count put the first entry at
        // offset 250, and its first byte of 1 marks it as the player's.
        int at = 8 + 240 + 2;
        assertEquals(1, file[at]);
        byte[] noPlayer = new byte[file.length - 6];
        System.arraycopy(file, 0, noPlayer, 0, at);
        System.arraycopy(file, at + 6, noPlayer, at, noPlayer.length - at);
        // The six bytes are cut out, and the count's last byte drops by one to match.
        noPlayer[at - 1]--;
        Path dir = Files.createDirectories(Paths.get("target/test-levels"));
        Files.write(dir.resolve("tr10.dat"), noPlayer);
        try {
            // A level with no player entry must fail to load; the copy is deleted in finally so
            // that later loads of level 10 see the shipped file.
            assertFalse(GameLevel.loadLevel((byte) 10, canvas));
        } finally {
            Files.delete(dir.resolve("tr10.dat"));
        }
    }

    @Test
    public void loadThemeImagesTakesTheLevelsTheme() {
        // Zeroed first, so the asserted values can come only from this load and not from one by
        // the game thread or by another test.
        GameLevel.tileRows = 0;
        GameLevel.stoneSize = 0;
        GameCanvas.digitLineGap = 0;
        // level 3 is theme 5
        assertTrue(GameLevel.loadLevel((byte) 3, canvas));
        assertEquals(5, GameLevel.theme);
        assertEquals(0x333333, GameLevel.backgroundColor);
        assertEquals(0x000000, GameLevel.shadeColor);
        assertEquals(0xAAAAAA, GameLevel.outlineColor);
        assertEquals(3, GameLevel.tileRows);
        assertEquals(6, GameLevel.stoneSize);
        assertEquals(8, GameCanvas.digitWidth);
        assertEquals(12, GameCanvas.digitHeight);
        assertEquals(1, GameCanvas.digitSpacing);
        assertEquals(2, GameCanvas.digitLineGap);
        assertEquals(14, GameCanvas.digitLineHeight);
        // the lower right half of cell 0 is cut to the background
        assertEquals(0x333333, pixel(ImageStore.tiles[0], 40, 40));
    }

    @Test
    public void drawingFindsTheTrackAndPaintsEmptyCellsAndWalls() {
        assertTrue(GameLevel.loadLevel((byte) 1, canvas));
        viewAtStart();
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameLevel.drawMap(screen.getGraphics());
        GameLevel.drawTrack(screen.getGraphics());
        GameLevel.drawBottomWallCaps(screen.getGraphics());
        // the track's first cell is column 2 of the top row, its last the bottom row's in view
        assertEquals(96, GameLevel.trackLeft);
        assertEquals(0, GameLevel.trackTop);
        assertEquals(144, GameLevel.trackRight);
        assertEquals(144, GameLevel.trackBottom);
        assertTrue(GameLevel.hasTopWall);
        assertTrue(GameLevel.hasBottomWall);
        assertTrue(GameLevel.trimLeft);
        assertFalse(GameLevel.trimRight);
        // column 0 of the second track row is empty
        assertEquals(GameLevel.backgroundColor, pixel(screen, 10, 58));
        assertEquals(GameLevel.wallColor, pixel(screen, 120, 3));
    }

    @Test
    public void tickSpawnFillsPickupsAwayFromViewAndRacers() {
        // with the whole map in view no pickup may spawn
        GameCanvas.viewLeft = 0;
        GameCanvas.viewTop = 0;
        GameCanvas.viewRight = 24 * 48;
        GameCanvas.viewBottom = 10 * 48;
        assertTrue(GameLevel.loadLevel((byte) 1, canvas));
        for (int tick = 0; tick < 500; tick++) {
            GameLevel.tickSpawn();
        }
        assertEquals(GameLevel.fixedObjectCount, GameLevel.objectCount);

        viewAtStart();
        // Each spawn resets spawnDelay to 150, so 3000 ticks leave room for about 20 spawns, more
        // than enough to reach the cap.
        for (int tick = 0; tick < 3000; tick++) {
            int before = GameLevel.objectCount;
            GameLevel.tickSpawn();
            if (GameLevel.objectCount > before) {
                assertEquals(150, GameLevel.spawnDelay);
            }
        }
        // Spawning stops at three pickups plus extraPickups above the fixed objects.
        assertEquals(GameLevel.fixedObjectCount + 3 + GameLevel.extraPickups, GameLevel.objectCount);
        assertEquals(GameLevel.objectCount, GameLevel.objects.size());
        for (int i = GameLevel.fixedObjectCount; i < GameLevel.objectCount; i++) {
            GameObject o = (GameObject) GameLevel.objects.elementAt(i);
            // The comparisons are strict, so a pickup lying exactly on a view edge still counts as
            // outside.
            assertFalse(o.x > GameCanvas.viewLeft && o.x < GameCanvas.viewRight
                    && o.y > GameCanvas.viewTop && o.y < GameCanvas.viewBottom);
            for (int r = 0; r < GameLevel.racerCount; r++) {
                // Every pickup is at least two lanes away from every racer.
                assertTrue(Math.abs(GameLevel.racers[r].lane - o.lane) >= 2);
            }
            // laneObjects holds each pickup under its own lane.
            assertSame(o, GameLevel.laneObjects[o.lane]);
        }
    }

    @Test
    public void removeObjectFreesTheLane() {
        // The view is set before loading, because the element right after the fixed objects must
        // already exist when loadLevel returns.
        viewAtStart();
        assertTrue(GameLevel.loadLevel((byte) 1, canvas));
        byte idx = GameLevel.fixedObjectCount;
        GameObject pickup = (GameObject) GameLevel.objects.elementAt(idx);
        int count = GameLevel.objectCount;
        GameLevel.removeObject(idx);
        assertFalse(GameLevel.objects.contains(pickup));
        assertNull(GameLevel.laneObjects[pickup.lane]);
        assertEquals(count - 1, GameLevel.objectCount);
    }

    @Test
    public void mapAndLaneGeometry() {
        // The boundaries show that cell codes 12 to 20 are walls and 21 to 29 are track, with 24
        // to 26 the left outer track and 27 to 29 the right outer track.
        assertFalse(GameLevel.isWall((byte) 11));
        assertTrue(GameLevel.isWall((byte) 12));
        assertTrue(GameLevel.isWall((byte) 20));
        assertFalse(GameLevel.isWall((byte) 21));
        assertFalse(GameLevel.isTrack((byte) 20));
        assertTrue(GameLevel.isTrack((byte) 21));
        assertTrue(GameLevel.isTrack((byte) 29));
        assertFalse(GameLevel.isTrack((byte) 30));
        assertFalse(GameLevel.isOuterTrack((byte) 23));
        assertTrue(GameLevel.isOuterTrack((byte) 24));
        assertTrue(GameLevel.isOuterTrack((byte) 29));
        assertFalse(GameLevel.isOuterTrack((byte) 30));
        assertFalse(GameLevel.isOuterTrackLeft((byte) 23));
        assertTrue(GameLevel.isOuterTrackLeft((byte) 26));
        assertFalse(GameLevel.isOuterTrackLeft((byte) 27));
        assertFalse(GameLevel.isOuterTrackRight((byte) 26));
        assertTrue(GameLevel.isOuterTrackRight((byte) 27));
        assertTrue(GameLevel.isOuterTrackRight((byte) 29));
        assertFalse(GameLevel.isOuterTrackRight((byte) 30));

        short columns = GameLevel.mapColumns;
        // With 20 columns, (100, 50) falls in row 1 and column 2, giving 1 * 20 + 2 = 22; toPixelX
        // and toPixelY map 22 back to that cell's top-left corner, (96, 48).
        GameLevel.mapColumns = 20;
        assertEquals(22, GameLevel.cellIndex(100, 50));
        assertEquals(96, GameLevel.toPixelX((short) 22));
        assertEquals(48, GameLevel.toPixelY((short) 22));
        GameLevel.mapColumns = columns;

        // {start x, start y, start tag, end x, end y, end tag}
        short[] horizontal = {100, 200, 0, 400, 200, 0};
        // The expected values show that a slope of 100 over 300 already counts as 45 degrees, and
        // that a zero-length segment gives 0.
        assertEquals(0, GameLevel.getDirectionAngle(horizontal));
        assertEquals(90, GameLevel.getDirectionAngle(new short[] {100, 200, 0, 100, 400, 0}));
        assertEquals(45, GameLevel.getDirectionAngle(new short[] {100, 200, 0, 400, 300, 0}));
        assertEquals(135, GameLevel.getDirectionAngle(new short[] {400, 200, 0, 100, 300, 0}));
        assertEquals(0, GameLevel.getDirectionAngle(new short[] {100, 200, 0, 100, 200, 0}));
        // For the segment from 100 to 400 at y 200, the corners lie 72 beyond each end and 24
        // above and below, in the order lower left, upper left, upper right, lower right.
        assertArrayEquals(new int[] {28, 224, 28, 176, 472, 176, 472, 224, 0},
                GameLevel.computeCorners(horizontal, (short) 0));
    }
}
