package KGame;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A .sprite file (frames cut from its png, and actions: frame sequences; README, "Data formats") with
 * its own playing state: action, frame, mirroring, visibility.
 */
public class Sprite {

    /** Frames: int[]{x, y, w, h, dx, dy}, where (dx, dy) is the rect's top-left from the paint point. */
    private int[][] frames;
    /** Actions: frame numbers in play order. */
    private int[][] actions;
    private Image2 image;
    private int action;
    private int frame;
    private int transform;
    private boolean active = true;

    /** Null data reads the resource at the path. The png's bytes may come in either slot. */
    public Sprite(String spritePath, String pngPath, byte[] spriteData, byte[] pngData) {
        // A PNG starts with byte 0x89 and then 'P'. If the sprite slot holds one, the two slots
        // are swapped.
        if (spriteData != null && spriteData.length > 3 && spriteData[0] == (byte) 0x89 && spriteData[1] == 'P') {
            byte[] png = spriteData;
            spriteData = pngData;
            pngData = png;
        }
        // The image is loaded before parse because parse's default frame uses its size.
        image = PngImage.load(pngPath, pngData);
        if (spriteData == null && spritePath != null) {
            spriteData = Guard.read(spritePath);
        }
        parse(spriteData);
    }

    /** Shares the frames and image; action, frame, mirroring and visibility are its own. */
    public Sprite(Sprite copy) {
        // The arrays are shared; only parse writes into them.
        frames = copy.frames;
        actions = copy.actions;
        image = copy.image;
        action = copy.action;
        frame = copy.frame;
        transform = copy.transform;
        active = copy.active;
    }

    /** Empties the image cache (and PngImage.find's register). */
    public static void reset() {
        // Sprites already built keep their images; the next load of any path decodes again.
        PngImage.files.clear();
        PngImage.images.clear();
    }

    private void parse(byte[] data) {
        Vector frameList = new Vector();
        Vector actionList = new Vector();
        if (data != null) {
            String text;
            try {
                text = new String(data, "UTF-8");
            } catch (Exception e) {
                text = "";
            }
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // Each record is a type, an index and values: "A 2 0 1 1 3" makes action 2 play
                // frames 0, 1, 1, 3.
                int[] rec = numbers(text.substring(start, end).trim());
                start = end + 1;
                if (rec == null || rec.length < 2) {
                    continue;
                }
                Vector list = rec[0] == 'F' ? frameList : actionList;
                // A frame needs x, y, w, h, dx and dy. Shorter F lines are skipped, and extra
                // values are kept.
                if (rec[0] == 'F' && rec.length < 8) {
                    continue;
                }
                if (list.size() <= rec[1]) {
                    // Indices may skip or repeat. A repeated index keeps its last line; a gap
                    // becomes an all-zero frame, or an action showing frame 0.
                    list.setSize(rec[1] + 1);
                }
                int[] item = new int[rec.length - 2];
                System.arraycopy(rec, 2, item, 0, item.length);
                list.setElementAt(item, rec[1]);
            }
        }
        if (frameList.size() == 0) {
            int w = image == null ? 0 : image.getWidth();
            int h = image == null ? 0 : image.getHeight();
            // With no frames, the whole image is one frame, painted with (x, y) at its bottom
            // centre: 32x48 gives {0, 0, 32, 48, -16, -48}.
            frameList.addElement(new int[]{0, 0, w, h, -w / 2, -h});
        }
        frames = new int[frameList.size()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = frameList.elementAt(i) == null ? new int[6] : (int[]) frameList.elementAt(i);
        }
        if (actionList.size() == 0) {
            // With no actions, one action plays every frame in order.
            int[] all = new int[frames.length];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            actionList.addElement(all);
        }
        actions = new int[actionList.size()][];
        for (int i = 0; i < actions.length; i++) {
            int[] seq = (int[]) actionList.elementAt(i);
            actions[i] = seq == null || seq.length == 0 ? new int[1] : seq;
            for (int j = 0; j < actions[i].length; j++) {
                // Out-of-range frame numbers become 0, so paint never indexes past frames.
                if (actions[i][j] < 0 || actions[i][j] >= frames.length) {
                    actions[i][j] = 0;
                }
            }
        }
    }

    /** "F 1 2 3" -> {'F', 1, 2, 3}; null for a comment, an unknown record or a bad number. */
    private static int[] numbers(String line) {
        if (!line.startsWith("F") && !line.startsWith("A")) {
            return null;
        }
        Vector words = new Vector();
        // Words split on any char <= ' ', starting after the letter, so "F1 2" also parses.
        int i = 1;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                words.addElement(line.substring(i, j));
            }
            i = j;
        }
        int[] rec = new int[words.size() + 1];
        rec[0] = line.charAt(0);
        try {
            for (int k = 1; k < rec.length; k++) {
                rec[k] = Integer.parseInt((String) words.elementAt(k - 1));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // A missing or negative index rejects the line.
        return rec.length > 1 && rec[1] >= 0 ? rec : null;
    }

    public int getActionCount() {
        return actions.length;
    }

    public int getAction() {
        return action;
    }

    /** Starts action a (kept in range) from its first frame; setting the current action again keeps the frame. */
    public void setAction(int a) {
        // An out-of-range action selects action 0.
        a = a < 0 || a >= actions.length ? 0 : a;
        if (a != action) {
            action = a;
            frame = 0;
        }
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int f) {
        frame = f < 0 || f >= actions[action].length ? 0 : f;
    }

    /** Frames in the current action. */
    public int getFrameCount() {
        return actions[action].length;
    }

    /** Steps to the next frame of the action, wrapping to the first. */
    public void nextFrame() {
        // A 3-frame action goes 0, 1, 2, 0.
        frame = (frame + 1) % actions[action].length;
    }

    public void update() {
        nextFrame();
    }

    /** Draws the current frame about the point (x, y), unless inactive or without an image. */
    public void paint(Graphics2 g, int x, int y) {
        if (!active || image == null) {
            return;
        }
        int[] fr = frames[actions[action][frame]];
        // The frame is cut to the image: a frame at x = 60, w = 10 on a 64-wide image draws 4
        // columns.
        int w = Math.min(fr[2], image.getWidth() - fr[0]);
        int h = Math.min(fr[3], image.getHeight() - fr[1]);
        if (w <= 0 || h <= 0 || fr[0] < 0 || fr[1] < 0) {
            return;
        }
        // Transform 2 (lcdui TRANS_MIRROR) flips the offset about x. With dx = -4 and w = 20, the
        // frame covers x - 4..x + 16 as drawn and x - 16..x + 4 mirrored. Other transforms keep
        // the unmirrored offset.
        int left = transform == 2 ? x - fr[4] - w : x + fr[4];
        g.drawRegion(image, fr[0], fr[1], w, h, transform, left, y + fr[5], Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        // The frame's declared size, not cut to the image as paint does.
        return frames[actions[action][frame]][2];
    }

    public int getHeight() {
        return frames[actions[action][frame]][3];
    }

    /** 0 = as drawn, 2 = mirrored left to right. */
    public void setTransform(int t) {
        transform = t;
    }

    public void setActive(boolean a) {
        active = a;
    }

    public void setImage(Image2 img) {
        // Frame rects are not recomputed and now cut from this image; a copy that shares the old
        // image keeps it.
        image = img;
    }
}
