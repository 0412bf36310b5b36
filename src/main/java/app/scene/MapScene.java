/*
 * Named map scene sprite whose instances are chained in a static list in the order they are
 * pushed, each scene's child pointing at the next scene and prev at the one before. loadScreen
 * looks up the scene's sprite and image paths by its name in a database, falls back to fixed paths
 * when the database cannot be loaded, then loads both files and builds and activates the sprite.
 * faceTarget turns the child toward a point, gives it that point as its target and places it at
 * the previous scene's map position.
 */
package app.scene;

import KGame.Graphics2;
import KGame.Guard;
import app.storage.DbLoader;

import app.sprite.RouteSprite;

import java.util.Vector;

public final class MapScene extends RouteSprite
{
    private String mapName;
    /**
     * Shared by all scenes and created in the static initializer; push appends to it.
     */
    private static Vector screens;
    private MapScene prev;
    private String imagePath;
    private String spriteFile;

    public MapScene()
    {
    }

    public static void push(MapScene screen)
    {
        int vecSize = 0;
        vecSize = screens.size();
        // The first scene pushed has no predecessor; each later one is linked both ways with the
        // current last scene, e.g. pushing A then B sets A.child to B and B.prev to A.
        if (vecSize > 0)
        {
            MapScene lastScreen = (MapScene) screens.elementAt(vecSize - 1);
            lastScreen.child = screen;
            screen.prev = lastScreen;
        }
        screens.addElement(screen);
    }

    public final void render(Graphics2 g, int x, int y)
    {
        super.render(g, x, y);
    }

    public static Vector getScreens()
    {
        return screens;
    }

    public final void faceTarget(int dstX, int dstY)
    {
        if (child != null)
        {
            child.faceTarget(child.getScreenX(), child.getScreenY());
            // The horizontal offset takes priority: with target (10, 50) and the child at (30,
            // 20), action 5 is chosen and the vertical offset is ignored; equal positions leave
            // the action unchanged.
            if (dstX < child.getScreenX())
            {
                child.setAction(5);
            }
            else if (dstX > child.getScreenX())
            {
                child.setAction(7);
            }
            else if (dstY < child.getScreenY())
            {
                child.setAction(6);
            }
            else if (dstY > child.getScreenY())
            {
                child.setAction(4);
            }
            child.resetAccumulators();
            child.setTarget(dstX, dstY);
            // The first scene pushed has no prev, so its child keeps its current map position.
            if (prev != null)
            {
                child.setMapPosition(prev.getMapX(), prev.getMapY());
            }
        }
    }

    public final void loadScreen(String dbPath, byte[] data)
    {
        try
        {
            Object resource = null;
            if ((resource = DbLoader.load(dbPath)) != null)
            {
                String[] fields = null;
                // The record keyed by mapName gives the sprite file in field 2 and the image path
                // in field 3.
                fields = ((DbLoader) resource).readFields(mapName);
                int spriteIndex = Integer.parseInt(fields[0]);
                spriteFile = fields[2];
                imagePath = fields[3];
                ((DbLoader) resource).release();
            }
            else
            {
                // Fixed paths used when the database cannot be loaded.
                spriteFile = "/1632A.sprite";
                imagePath = "/oldWoman.png";
            }
        }
        catch (Exception exception)
        {
            // Failures such as a short record or a non-numeric first field are only printed; the
            // paths then keep whatever values they had before.
            exception.printStackTrace();
        }
        // The image comes first and the sprite second, so fileData[0] holds the image bytes and
        // fileData[1] the sprite bytes, which createSprite receives as sprite bytes then image
        // bytes.
        String[] assets = new String[]
        {
            imagePath, spriteFile
        };
        byte[][] fileData = new byte[2][];
        byte[][] loadedFiles = null;
        // If loading fails, fileData keeps two null entries and createSprite gets null data.
        if ((loadedFiles = Guard.loadFiles(assets)) != null)
        {
            fileData = loadedFiles;
        }
        createSprite(spriteFile, imagePath, fileData[1], fileData[0]);
        setActive(true);
        return;
    }

    public final String getName()
    {
        return mapName;
    }

    public final void setName(String mapName)
    {
        this.mapName = mapName;
    }

    /**
     * Creates the shared list once when the class loads, so push can append to it on the first
     * call.
     */
    static
    {
        MapScene.screens = new Vector();
    }
}
