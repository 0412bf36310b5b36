/*
 * Draws a nine-part frame from one skin image described by an ini file: four corners, four tiled
 * border strips and an optional solid interior fill. loadIni must run first, because it sets the
 * image and every source rectangle. paintFrame then places the corners from the rectangle it is
 * given. It builds each border strip into an off-screen image only when that cache is null, which
 * happens after a size change or clear(). Last, it draws the cached strips and then the corners on
 * top. A copy made with the copy constructor shares the skin image but starts with no caches, so
 * each copy builds its own strips.
 */
package app.ui;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Guard;
import KGame.Log;

public final class SkinFrame
{

    /**
     * skinImage stays null and every rectangle stays zero until loadIni fills them.
     */
    public SkinFrame()
    {
        tileIndex = new int[0];
    }

    /**
     * Copies the image reference, every rectangle and every colour. Caches, tile counts and the
     * cached size are left at their defaults, so the first paintFrame on the copy builds new
     * strips.
     */
    public SkinFrame(SkinFrame frame)
    {
        tileIndex = new int[0];
        pending = 0;
        skinImage = frame.skinImage;
        leftTopAngleX = frame.leftTopAngleX;
        leftTopAngleY = frame.leftTopAngleY;
        leftTopAngleWidth = frame.leftTopAngleWidth;
        leftTopAngleHeight = frame.leftTopAngleHeight;
        leftDownAngleX = frame.leftDownAngleX;
        leftDownAngleY = frame.leftDownAngleY;
        leftDownAngleWidth = frame.leftDownAngleWidth;
        leftDownAngleHeight = frame.leftDownAngleHeight;
        rightTopAngleX = frame.rightTopAngleX;
        rightTopAngleY = frame.rightTopAngleY;
        rightTopAngleWidth = frame.rightTopAngleWidth;
        rightTopAngleHeight = frame.rightTopAngleHeight;
        rightDownAngleX = frame.rightDownAngleX;
        rightDownAngleY = frame.rightDownAngleY;
        rightDownAngleWidth = frame.rightDownAngleWidth;
        rightDownAngleHeight = frame.rightDownAngleHeight;
        leftBorderX = frame.leftBorderX;
        leftBorderY = frame.leftBorderY;
        leftBorderWidth = frame.leftBorderWidth;
        leftBorderHeight = frame.leftBorderHeight;
        topBorderX = frame.topBorderX;
        topBorderY = frame.topBorderY;
        topBorderWidth = frame.topBorderWidth;
        topBorderHeight = frame.topBorderHeight;
        downBorderX = frame.downBorderX;
        downBorderY = frame.downBorderY;
        downBorderWidth = frame.downBorderWidth;
        downBorderHeight = frame.downBorderHeight;
        rightBorderX = frame.rightBorderX;
        rightBorderY = frame.rightBorderY;
        rightBorderWidth = frame.rightBorderWidth;
        rightBorderHeight = frame.rightBorderHeight;
        isGround = frame.isGround;
        colorR = frame.colorR;
        colorG = frame.colorG;
        colorB = frame.colorB;
        colorR2 = frame.colorR2;
        colorG2 = frame.colorG2;
        colorB2 = frame.colorB2;
        colorR3 = frame.colorR3;
        colorG3 = frame.colorG3;
        colorB3 = frame.colorB3;
    }

    /**
     * Drops the four strip caches so the next paintFrame rebuilds them even at an unchanged size.
     * cachedWidth and cachedHeight are kept.
     */
    public final void clear()
    {
        leftCache = null;
        rightCache = null;
        topCache = null;
        downCache = null;
    }

    // Draws the frame: corners are clipped from the skin image, border strips are tiled into cached images.
    public final void paintFrame(Graphics2 g, int x1, int y1, int w, int h)
    {
        // Left corners sit at x1, right corners are pulled in by their own width, and bottom
        // corners are pulled up by their own height. Example: x1=10, w=100 and
        // rightTopAngleWidth=8 give rightTopDrawX=102.
        leftTopDrawX = x1;
        leftTopDrawY = y1;
        leftDownDrawX = x1;
        leftDownDrawY = (y1 + h) - leftDownAngleHeight;
        rightTopDrawX = x1 + w - rightTopAngleWidth;
        rightTopDrawY = y1;
        rightDownDrawX = x1 + w - rightDownAngleWidth;
        rightDownDrawY = (y1 + h) - rightDownAngleHeight;
        // Each edge's tile count divides by that edge's own tile size; an edge whose tile size is
        // 0 in the ini gets no whole tiles.
        leftTileCount = leftBorderHeight == 0 ? 0 : (h - leftTopAngleHeight - leftDownAngleHeight) / leftBorderHeight;
        // Example: w=100 with top corners 8 and 8 leaves 84 pixels. With topBorderWidth 10 that is
        // 8 whole tiles, and the 4 pixels left over are filled by the partial draw after the tile
        // loop.
        topTileCount = topBorderWidth == 0 ? 0 : (w - leftTopAngleWidth - rightTopAngleWidth) / topBorderWidth;
        downTileCount = downBorderWidth == 0 ? 0 : (w - leftDownAngleWidth - rightDownAngleWidth) / downBorderWidth;
        rightTileCount = rightBorderHeight == 0 ? 0 : (h - rightTopAngleHeight - rightDownAngleHeight) / rightBorderHeight;
        int savedColor = g.getColor();
        // isGround picks the fill colour: 1, 2 or 3 choose one of the three stored RGB triples,
        // and 0 skips the fill. Any other value fills with whatever colour g already holds.
        if(isGround != 0)
        {
            if(isGround == 1)
                g.setColor(colorR, colorG, colorB);
            else
            if(isGround == 2)
                g.setColor(colorR2, colorG2, colorB2);
            else
            if(isGround == 3)
                g.setColor(colorR3, colorG3, colorB3);
            // The fill starts just inside the left and top strips. Its right and bottom edges are
            // measured back from the skin image's width and height, so they land exactly where the
            // right and down strips are drawn. Example: x1=0, leftBorderX=0, leftBorderWidth=6,
            // w=100, image width 30 and rightBorderX=24 give a width of 100-6-0-30+24=88, ending
            // at x=94, which is the right strip's x.
            g.fillRect(x1 + leftBorderX + leftBorderWidth, y1 + topBorderY + topBorderHeight, w - leftBorderWidth - leftBorderX - skinImage.getWidth() + rightBorderX, h - topBorderHeight - topBorderY - skinImage.getHeight() + downBorderY);
        }
        // Each strip image is sized from the current w or h, so any size change must discard all
        // four.
        if(cachedWidth != w || cachedHeight != h)
        {
            leftCache = null;
            rightCache = null;
            topCache = null;
            downCache = null;
            cachedWidth = w;
            cachedHeight = h;
        }
        // These limits cap the partial tile drawn after each loop. They count from the frame's
        // origin, not from the start of the strip, so the same overrun described for the left
        // strip applies to the other three.
        int leftEnd = h - leftDownAngleHeight;
        int topEnd = w - rightTopAngleWidth;
        int downEnd = w - rightDownAngleWidth;
        int rightEnd = h - rightDownAngleHeight;
        int leftWidth = leftBorderWidth;
        int leftHeight = (h - leftTopAngleHeight) - leftDownAngleHeight;
        // A strip with no positive size is neither built nor drawn. For example, a frame shorter
        // than its two left corners gets no left strip.
        if(leftWidth > 0 && leftHeight > 0)
        {
            if(leftCache == null)
            {
                // Each tile is copied by clipping the cache to one tile cell and drawing the whole
                // skin image shifted so the tile's source rectangle lands in that cell.
                leftCache = KGame.Image2.createImage(leftWidth, leftHeight);
                Graphics2 gl = leftCache.getGraphics();
                int y = 0;
                for(int i = 0; i < leftTileCount; i++)
                {
                    gl.setClip(0, y, leftBorderWidth, leftBorderHeight);
                    // Shifting by -leftBorderX and y-leftBorderY places source point (leftBorderX,
                    // leftBorderY) at cache point (0, y).
                    gl.drawImage(skinImage, 0 - leftBorderX, y - leftBorderY, 20);
                    y += leftBorderHeight;
                }

                // leftEnd is measured from the frame top (h minus the bottom corner), while y
                // starts below the top corner, so the clip can run past the cache image. Only the
                // cache bounds limit the draw.
                gl.setClip(0, y, leftBorderWidth, leftEnd - y);
                gl.drawImage(skinImage, 0 - leftBorderX, y - leftBorderY, 20);
            }
            // The left strip goes just below the top-left corner, shifted right by leftBorderX, so
            // that value serves as both a source coordinate and a placement offset.
            g.drawImage(leftCache, leftTopDrawX + leftBorderX, leftTopDrawY + leftTopAngleHeight, 0);
        }
        int topWidth = (w - leftTopAngleWidth - rightTopAngleWidth);
        int topHeight = topBorderHeight;
        if(topWidth > 0 && topHeight > 0)
        {
            if(topCache == null)
            {
                topCache = KGame.Image2.createImage(topWidth, topHeight);
                Graphics2 gt = topCache.getGraphics();
                int x = 0;
                for(int i = 0; i < topTileCount; i++)
                {
                    gt.setClip(x, 0, topBorderWidth, topBorderHeight);
                    gt.drawImage(skinImage, x - topBorderX, 0 - topBorderY, 20);
                    x += topBorderWidth;
                }

                // When topTileCount is 0, x stays 0 and this single draw is the whole strip,
                // clipped to the full topEnd width.
                gt.setClip(x, 0, topEnd - x, topBorderHeight);
                gt.drawImage(skinImage, x - topBorderX, 0 - topBorderY, 20);
            }
            // The top strip starts right after the top-left corner and is lowered by topBorderY.
            g.drawImage(topCache, leftTopDrawX + leftTopAngleWidth, leftTopDrawY + topBorderY, 0);
        }
        int downWidth = (w - leftDownAngleWidth - rightDownAngleWidth);
        int downHeight = downBorderHeight;
        if(downWidth > 0 && downHeight > 0)
        {
            if(downCache == null)
            {
                downCache = KGame.Image2.createImage(downWidth, downHeight);
                Graphics2 gd = downCache.getGraphics();
                int x = 0;
                for(int i = 0; i < downTileCount; i++)
                {
                    gd.setClip(x, 0, downBorderWidth, downBorderHeight);
                    gd.drawImage(skinImage, x - downBorderX, 0 - downBorderY, 20);
                    x += downBorderWidth;
                }

                gd.setClip(x, 0, downEnd - x, downBorderHeight);
                gd.drawImage(skinImage, x - downBorderX, 0 - downBorderY, 20);
            }
            // Its y is the frame bottom minus the skin image height plus downBorderY, which equals
            // the bottom edge of the interior fill.
            g.drawImage(downCache, leftDownDrawX + leftDownAngleWidth, (y1 + h - skinImage.getHeight()) + downBorderY, 0);
        }
        int rightWidth = rightBorderWidth;
        int rightHeight = (h - rightTopAngleHeight) - rightDownAngleHeight;
        if(rightWidth > 0 && rightHeight > 0)
        {
            if(rightCache == null)
            {
                rightCache = KGame.Image2.createImage(rightWidth, rightHeight);
                Graphics2 gr = rightCache.getGraphics();
                int y = 0;
                for(int i = 0; i < rightTileCount; i++)
                {
                    gr.setClip(0, y, rightBorderWidth, rightBorderHeight);
                    gr.drawImage(skinImage, 0 - rightBorderX, y - rightBorderY, 20);
                    y += rightBorderHeight;
                }

                gr.setClip(0, y, rightBorderWidth, rightEnd - y);
                gr.drawImage(skinImage, 0 - rightBorderX, y - rightBorderY, 20);
            }
            // The right strip's x is the frame's right edge minus the skin image width plus
            // rightBorderX, matching the fill's right edge.
            g.drawImage(rightCache, (x1 + w - skinImage.getWidth()) + rightBorderX, rightTopDrawY + rightTopAngleHeight, 0);
        }
        // Corners are drawn after the strips so they cover any strip overrun. Each one clips g to
        // the corner's destination and shifts the whole image by the corner's source point.
        g.setClip(leftTopDrawX, leftTopDrawY, leftTopAngleWidth, leftTopAngleHeight);
        g.drawImage(skinImage, leftTopDrawX - leftTopAngleX, leftTopDrawY - leftTopAngleY, 20);
        g.setClip(leftDownDrawX, leftDownDrawY, leftDownAngleWidth, leftDownAngleHeight);
        g.drawImage(skinImage, leftDownDrawX - leftDownAngleX, leftDownDrawY - leftDownAngleY, 20);
        g.setClip(rightTopDrawX, rightTopDrawY, rightTopAngleWidth, rightTopAngleHeight);
        g.drawImage(skinImage, rightTopDrawX - rightTopAngleX, rightTopDrawY - rightTopAngleY, 20);
        g.setClip(rightDownDrawX, rightDownDrawY, rightDownAngleWidth, rightDownAngleHeight);
        g.drawImage(skinImage, rightDownDrawX - rightDownAngleX, rightDownDrawY - rightDownAngleY, 20);
        g.setColor(savedColor);
        // The clip ends at the full view size, not at whatever clip the caller had before.
        g.setClip(0, 0, GameView.getWidth(), GameView.getHeight());
    }

    /**
     * Clips to the frame plus 2 pixels on the right and bottom before painting, then resets the
     * clip afterwards.
     */
    public final void paintWithBackground(Graphics2 g, int x, int y, int w, int h)
    {
        g.resetClip();
        g.setClip(x, y, w + 2, h + 2);
        paintFrame(g, x, y, w, h);
        g.resetClip();
    }

    /**
     * Guard.loadFiles is given a one-element name array. If it returns null, the ini is parsed
     * from an empty byte array instead.
     */
    public final void loadIni(String fileName)
    {
        pending = 0;
        String name[] = {fileName};
        byte data[][] = new byte[1][0];
        byte loaded[][] = Guard.loadFiles(name);
        if(loaded != null)
            data = loaded;
        KGame.IniFile ini = new KGame.IniFile(name[0], data[0]);
        // The parameter is reused here to hold the image path read from the Image key.
        fileName = ini.getString("Image", "");
        Log.print((new StringBuffer()).append("imageName").append(fileName).toString());
        // If loading the image or reading any key throws, fields set earlier in this block keep
        // their new values and later ones keep their old values. The error is only logged.
        try
        {
            skinImage = KGame.Image2.loadImage(fileName, null);
            leftTopAngleX = ini.getInt("LEFT_TOP_ANGLE_X", 0);
            leftTopAngleY = ini.getInt("LEFT_TOP_ANGLE_Y", 0);
            leftTopAngleWidth = ini.getInt("LEFT_TOP_ANGLE_WIDTH", 0);
            leftTopAngleHeight = ini.getInt("LEFT_TOP_ANGLE_HEIGHT", 0);
            leftDownAngleX = ini.getInt("LEFT_DOWN_ANGLE_X", 0);
            leftDownAngleY = ini.getInt("LEFT_DOWN_ANGLE_Y", 0);
            leftDownAngleWidth = ini.getInt("LEFT_DOWN_ANGLE_WIDTH", 0);
            leftDownAngleHeight = ini.getInt("LEFT_DOWN_ANGLE_HEIGHT", 0);
            rightTopAngleX = ini.getInt("RIGHT_TOP_ANGLE_X", 0);
            rightTopAngleY = ini.getInt("RIGHT_TOP_ANGLE_Y", 0);
            rightTopAngleWidth = ini.getInt("RIGHT_TOP_ANGLE_WIDTH", 0);
            rightTopAngleHeight = ini.getInt("RIGHT_TOP_ANGLE_HEIGHT", 0);
            rightDownAngleX = ini.getInt("RIGHT_DOWN_ANGLE_X", 0);
            rightDownAngleY = ini.getInt("RIGHT_DOWN_ANGLE_Y", 0);
            rightDownAngleWidth = ini.getInt("RIGHT_DOWN_ANGLE_WIDTH", 0);
            rightDownAngleHeight = ini.getInt("RIGHT_DOWN_ANGLE_HEIGHT", 0);
            leftBorderX = ini.getInt("LEFT_BORDER_X", 0);
            leftBorderY = ini.getInt("LEFT_BORDER_Y", 0);
            leftBorderWidth = ini.getInt("LEFT_BORDER_WIDTH", 0);
            leftBorderHeight = ini.getInt("LEFT_BORDER_HEIGHT", 0);
            topBorderX = ini.getInt("TOP_BORDER_X", 0);
            topBorderY = ini.getInt("TOP_BORDER_Y", 0);
            topBorderWidth = ini.getInt("TOP_BORDER_WIDTH", 0);
            topBorderHeight = ini.getInt("TOP_BORDER_HEIGHT", 0);
            downBorderX = ini.getInt("DOWN_BORDER_X", 0);
            downBorderY = ini.getInt("DOWN_BORDER_Y", 0);
            downBorderWidth = ini.getInt("DOWN_BORDER_WIDTH", 0);
            downBorderHeight = ini.getInt("DOWN_BORDER_HEIGHT", 0);
            rightBorderX = ini.getInt("RIGHT_BORDER_X", 0);
            rightBorderY = ini.getInt("RIGHT_BORDER_Y", 0);
            rightBorderWidth = ini.getInt("RIGHT_BORDER_WIDTH", 0);
            rightBorderHeight = ini.getInt("RIGHT_BORDER_HEIGHT", 0);
            isGround = ini.getInt("ISGROUND", 0);
            colorR = ini.getInt("COLOR_R", 0);
            colorG = ini.getInt("COLOR_G", 0);
            colorB = ini.getInt("COLOR_B", 0);
            colorR2 = ini.getInt("COLOR_R2", 0);
            colorG2 = ini.getInt("COLOR_G2", 0);
            colorB2 = ini.getInt("COLOR_B2", 0);
            colorR3 = ini.getInt("COLOR_R3", 0);
            colorG3 = ini.getInt("COLOR_G3", 0);
            colorB3 = ini.getInt("COLOR_B3", 0);
        }
        catch(Exception e)
        {
            Log.print("KWSkin ini load wrong");
            e.printStackTrace();
        }
    }

    /**
     * The fill colour choice and the three RGB triples it selects between.
     */
    private int isGround;
    private int colorR;
    private int colorG;
    private int colorB;
    private int colorR2;
    private int colorG2;
    private int colorB2;
    private int colorR3;
    private int colorG3;
    private int colorB3;
    /**
     * Each border or corner is a source rectangle (X, Y, width, height) inside skinImage. For
     * borders, X and Y also offset where the strip is placed on screen.
     */
    private int downBorderY;
    private int downBorderX;
    private int downBorderWidth;
    private int downBorderHeight;
    private int leftBorderX;
    private int leftBorderY;
    private int leftBorderWidth;
    private int leftBorderHeight;
    private int topBorderX;
    private int topBorderY;
    private int topBorderWidth;
    private int topBorderHeight;
    private int rightBorderX;
    private int rightBorderY;
    private int rightBorderWidth;
    private int rightBorderHeight;
    private int leftTopAngleX;
    private int leftTopAngleY;
    private int leftTopAngleWidth;
    private int leftTopAngleHeight;
    private int leftDownAngleX;
    private int leftDownAngleY;
    private int leftDownAngleWidth;
    private int leftDownAngleHeight;
    private int rightTopAngleX;
    private int rightTopAngleY;
    private int rightTopAngleWidth;
    private int rightTopAngleHeight;
    private int rightDownAngleX;
    private int rightDownAngleY;
    private int rightDownAngleWidth;
    private int rightDownAngleHeight;
    /**
     * Strip caches and their tile counts are valid only for cachedWidth by cachedHeight. A null
     * cache is rebuilt by paintFrame.
     */
    private KGame.Image2 leftCache;
    private int leftTileCount;
    private KGame.Image2 topCache;
    private int topTileCount;
    private KGame.Image2 downCache;
    private int downTileCount;
    private KGame.Image2 rightCache;
    private int rightTileCount;
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Corner destinations, recomputed at the start of every paintFrame.
     */
    private int leftTopDrawX;
    private int leftTopDrawY;
    private int leftDownDrawY;
    private int rightDownDrawX;
    private int rightDownDrawY;
    private int leftDownDrawX;
    private int rightTopDrawX;
    private int rightTopDrawY;
    private int tileIndex[];
    private KGame.Image2 skinImage;
    private int pending;
}
