import javax.microedition.lcdui.Image;

/**
 * The loaded images. tiles: 0 the wall composite, 1 the floor tileset, 2 the track, 3 the exit
 * strip, 4 and 5 the stone rows. images: 5 the sprite sheet, 7 and 8 the markers, 9 the digits.
 */
public class ImageStore {

    public static Image[] tiles = new Image[6];
    public static Image[] images = new Image[10];
}
