package KGame;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The raw bytes of a loaded PNG, for recolouring through its palette (PLTE chunk). Also the cache of
 * loaded images by path, which Sprite.reset() empties.
 */
public class PngImage {

    /**
     * files holds the bytes per path for find; images holds the decoded Image2 per path. Both keep
     * only successful loads made with a path.
     */
    static final Hashtable files = new Hashtable();
    static final Hashtable images = new Hashtable();
    private static int[] crcTable;

    private final byte[] data;

    private PngImage(byte[] data) {
        this.data = data;
    }

    /** A copy of the PNG loaded from pngPath, to recolour; null when none was loaded. */
    public static PngImage find(String pngPath) {
        byte[] stored = pngPath == null ? null : (byte[]) files.get(pngPath);
        if (stored == null) {
            return null;
        }
        // A copy, so recolouring never alters the bytes later finds start from.
        byte[] copy = new byte[stored.length];
        System.arraycopy(stored, 0, copy, 0, stored.length);
        return new PngImage(copy);
    }

    /** The image decoded from data, or from the resource at path; cached by path; null on failure. */
    static Image2 load(String path, byte[] data) {
        // A cached path returns its stored image, and any data passed with it is ignored.
        Image2 img = path == null ? null : (Image2) images.get(path);
        if (img != null) {
            return img;
        }
        if (data == null && path != null) {
            data = Guard.read(path);
        }
        if (data == null) {
            return null;
        }
        try {
            img = new Image2(Image.createImage(data, 0, data.length));
        } catch (Exception e) {
            // Failures are not cached, so a later call tries again.
            return null;
        }
        if (path != null) {
            files.put(path, data);
            images.put(path, img);
        }
        return img;
    }

    /** Turns every palette colour grey (by luminance). */
    public void toGray() {
        int p = palette();
        if (p < 0) {
            return;
        }
        // The PLTE length sits 8 bytes before its data. Entries are RGB triples; a trailing
        // partial triple is left alone.
        int len = readInt(p - 8);
        for (int i = p; i + 2 < p + len; i += 3) {
            // Luma weights 0.299, 0.587 and 0.114: pure red (255, 0, 0) becomes 76.
            int y = ((data[i] & 255) * 299 + (data[i + 1] & 255) * 587 + (data[i + 2] & 255) * 114) / 1000;
            data[i] = data[i + 1] = data[i + 2] = (byte) y;
        }
        // The CRC covers the chunk type and data, starting at p - 4, and must match the new
        // palette.
        updateCrc(p - 4, len + 4);
    }

    /** Shifts every palette colour's hue by hue degrees and its saturation and lightness by the given percent. */
    public void adjustHsl(int hue, int saturation, int lightness) {
        int p = palette();
        if (p < 0) {
            return;
        }
        int len = readInt(p - 8);
        for (int i = p; i + 2 < p + len; i += 3) {
            float r = (data[i] & 255) / 255f, g = (data[i + 1] & 255) / 255f, b = (data[i + 2] & 255) / 255f;
            float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            float l = (max + min) / 2, h = 0, s = 0;
            if (max != min) {
                float d = max - min;
                s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
                if (max == r) {
                    h = (g - b) / d + (g < b ? 6 : 0);
                } else if (max == g) {
                    h = (b - r) / d + 2;
                } else {
                    h = (r - g) / d + 4;
                }
                h *= 60;
            }
            // Wraps into 0..360: 350 + 20 gives 10, and 10 - 30 gives 340.
            h = ((h + hue) % 360 + 360) % 360;
            // Clamped to 0..1; saturation +50 adds 0.5.
            s = Math.min(1, Math.max(0, s + saturation / 100f));
            l = Math.min(1, Math.max(0, l + lightness / 100f));
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float m = 2 * l - q;
            // Red, green and blue read the hue 120 degrees apart.
            data[i] = (byte) Math.round(255 * hueToRgb(m, q, h + 120));
            data[i + 1] = (byte) Math.round(255 * hueToRgb(m, q, h));
            data[i + 2] = (byte) Math.round(255 * hueToRgb(m, q, h - 120));
        }
        updateCrc(p - 4, len + 4);
    }

    /** Decodes the (recoloured) PNG; null if it does not decode. */
    public Image getImage() {
        // Decodes a new Image on every call.
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static float hueToRgb(float m, float q, float h) {
        // Rises from m to q over 0..60, holds q over 60..180, falls back to m over 180..240, and
        // stays m after that.
        h = (h % 360 + 360) % 360;
        if (h < 60) {
            return m + (q - m) * h / 60;
        }
        if (h < 180) {
            return q;
        }
        if (h < 240) {
            return m + (q - m) * (240 - h) / 60;
        }
        return m;
    }

    /** Offset of the PLTE chunk's data, or -1. */
    private int palette() {
        // Chunks start after the 8-byte signature. Each one is length, type, data and CRC, 12 +
        // len bytes in all.
        int p = 8;
        while (p + 12 <= data.length) {
            int len = readInt(p);
            if (data[p + 4] == 'P' && data[p + 5] == 'L' && data[p + 6] == 'T' && data[p + 7] == 'E') {
                // A PLTE chunk that runs past the end gives -1 rather than an offset into missing
                // data.
                return p + 8 + len + 4 <= data.length ? p + 8 : -1;
            }
            // A length of 2^31 or more reads as negative; stop instead of stepping backwards.
            if (len < 0) {
                return -1;
            }
            p += 12 + len;
        }
        return -1;
    }

    private int readInt(int p) {
        // Big-endian, as PNG stores lengths and CRCs.
        return (data[p] & 255) << 24 | (data[p + 1] & 255) << 16 | (data[p + 2] & 255) << 8 | data[p + 3] & 255;
    }

    /** Rewrites the CRC that follows data[off..off+len) (a chunk's type and data). */
    private void updateCrc(int off, int len) {
        // CRC-32 table for the reflected polynomial 0xEDB88320, the CRC PNG uses. It is built on
        // first use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // Starts at all ones and is inverted at the end, as PNG's CRC requires. The result is
        // written big-endian right after the range.
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
        }
        c = ~c;
        int p = off + len;
        data[p] = (byte) (c >>> 24);
        data[p + 1] = (byte) (c >>> 16);
        data[p + 2] = (byte) (c >>> 8);
        data[p + 3] = (byte) c;
    }
}
