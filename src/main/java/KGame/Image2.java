package KGame;

import javax.microedition.lcdui.Image;

/** An lcdui Image with a Graphics2 for drawing on it when it is mutable. */
public class Image2 {

    final Image image;

    Image2(Image image) {
        this.image = image;
    }

    public static Image2 createImage(int w, int h) {
        // A new mutable image, which lcdui fills white.
        return new Image2(Image.createImage(w, h));
    }

    public static Image2 fromImage(Image image) {
        return image == null ? null : new Image2(image);
    }

    /** Decodes data, or the resource at path when data is null; null when that fails. */
    public static Image2 loadImage(String path, byte[] data) {
        return PngImage.load(path, data);
    }

    public Graphics2 getGraphics() {
        // Works only for a mutable image; lcdui throws IllegalStateException for an immutable one.
        // Each call gives a new Graphics2 with an empty save stack and the small font.
        return new Graphics2(image.getGraphics(), image.getWidth(), image.getHeight());
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
