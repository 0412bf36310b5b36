package app.map;

import KGame.Graphics2;
import KGame.Guard;
import app.game.Button;

import java.util.Vector;

/**
 * The tile map of the map screen: layers of 16x16 tiles drawn in flat colours, script cells, and the
 * map objects handed to the listener while loading. The text format is in the README, "Data formats".
 */
public final class TileMap {
    public static boolean blockEvents;
    private Button listener;
    private Button renderer;
    private int width;
    private int height;
    private Vector layers;
    private Vector cells;
    private int[] colors;
    private int offsetX;
    private int offsetY;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    public TileMap() {
        this.layers = new Vector();
        this.cells = new Vector();
        this.colors = new int[0];
    }

    public final void setListener(final Button listener) {
        this.listener = listener;
    }

    public final void setRenderer(final Button renderer) {
        this.renderer = renderer;
    }

    /**
     * Reads the map resource of that name; map objects go to the listener's addObject at once.
     */
    public final void load(final String name, final String root) {
        // Cleared first, so a missing resource leaves an empty map. Colours are kept until a
        // "colors" line replaces them.
        this.reset();
        final byte[][] files = Guard.loadFiles(new String[] { name });
        if (files == null || files[0] == null) {
            return;
        }
        String text;
        try {
            text = new String(files[0], "UTF-8");
        }
        catch (Exception ex) {
            // Falls back to the platform charset if UTF-8 decoding fails.
            text = new String(files[0]);
        }
        Tile[][] layer = null;
        int row = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            final String[] tokens = split(text.substring(start, end));
            start = end + 1;
            // Blank and '#' lines never count as layer rows.
            if (tokens.length == 0 || tokens[0].startsWith("#")) {
                continue;
            }
            // Until a layer has height rows, every other line is a tile row, even one starting
            // with a keyword. Short rows leave null (empty) tiles, and extra tokens are ignored.
            if (layer != null && row < this.height) {
                for (int x = 0; x < this.width && x < tokens.length; ++x) {
                    layer[row][x] = parseTile(tokens[x]);
                }
                ++row;
            }
            else if (tokens[0].equals("size")) {
                // "size" must come before "layer": each layer is allocated with the current width
                // and height.
                this.width = Integer.parseInt(tokens[1]);
                this.height = Integer.parseInt(tokens[2]);
            }
            else if (tokens[0].equals("colors")) {
                this.colors = new int[tokens.length - 1];
                for (int i = 1; i < tokens.length; ++i) {
                    // Hex colours; a tile's index selects its colour here.
                    this.colors[i - 1] = Integer.parseInt(tokens[i], 16);
                }
            }
            else if (tokens[0].equals("layer")) {
                layer = new Tile[this.height][this.width];
                this.layers.addElement(layer);
                row = 0;
            }
            else if (tokens[0].equals("cell")) {
                final Cell cell = new Cell();
                cell.x = Integer.parseInt(tokens[1]);
                cell.y = Integer.parseInt(tokens[2]);
                cell.scriptName = tokens[3];
                this.cells.addElement(cell);
            }
            else if (tokens[0].equals("obj")) {
                // Tile to pixel: "obj 3 2 5" gives x=32, y=80. The listener must be set before
                // load, and the optional name defaults to "".
                this.listener.addObject(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]) * 16, Integer.parseInt(tokens[3]) * 16, tokens.length > 4 ? tokens[4] : "");
            }
        }
    }

    /**
     * "12xe" gives index 12, not passable, level 1. "-" is an empty tile. A token not starting
     * with a digit throws NumberFormatException.
     */
    private static Tile parseTile(final String s) {
        if (s.equals("-")) {
            return null;
        }
        final Tile tile = new Tile();
        int n = 0;
        while (n < s.length() && Character.isDigit(s.charAt(n))) {
            ++n;
        }
        tile.index = Integer.parseInt(s.substring(0, n));
        tile.passable = s.indexOf('x', n) < 0;
        tile.level = s.indexOf('e', n) < 0 ? 0 : 1;
        return tile;
    }

    private static String[] split(final String line) {
        final Vector wordList = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Any char <= ' ' separates words, so tabs and a trailing '\r' are dropped.
            while (i < line.length() && line.charAt(i) <= ' ') {
                ++i;
            }
            final int from = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                ++i;
            }
            if (i > from) {
                wordList.addElement(line.substring(from, i));
            }
        }
        final String[] words = new String[wordList.size()];
        wordList.copyInto(words);
        return words;
    }

    public final void reset() {
        this.layers.removeAllElements();
        this.cells.removeAllElements();
        this.width = 0;
        this.height = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    public final void update() {
    }

    /**
     * Draws the layers in the viewport, then has the renderer draw the people (100,100,100) and the
     * top pass (-1,-1,-1).
     */
    public final void draw(final Graphics2 graphics) {
        // Clears the viewport to colour 0 first, so empty tiles show it.
        graphics.setColor(0);
        graphics.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        final int x0 = this.offsetX / 16;
        final int y0 = this.offsetY / 16;
        // Layers are drawn in list order, so later layers cover earlier ones.
        for (int layerIndex = 0; layerIndex < this.layers.size(); ++layerIndex) {
            final Tile[][] layer = (Tile[][]) this.layers.elementAt(layerIndex);
            // Goes one tile past the view on each axis to cover partly shown tiles. Example:
            // viewWidth 176 and offsetX 8 draw columns 0..12.
            for (int y = y0; y < this.height && y <= y0 + this.viewHeight / 16 + 1; ++y) {
                for (int x = x0; x < this.width && x <= x0 + this.viewWidth / 16 + 1; ++x) {
                    final Tile tile = layer[y][x];
                    // A tile index with no colour is skipped.
                    if (tile != null && tile.index < this.colors.length) {
                        graphics.setColor(this.colors[tile.index]);
                        graphics.fillRect(this.viewX + x * 16 - this.offsetX, this.viewY + y * 16 - this.offsetY, 16, 16);
                    }
                }
            }
        }
        // The renderer must be set. It draws after every layer, so its output lies on top.
        this.renderer.render(graphics, 100, 100, 100, this);
        this.renderer.render(graphics, -1, -1, -1, this);
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    /**
     * Moves the view, kept inside the map.
     */
    public final void scroll(final int dx, final int dy) {
        // Clamped to 0..mapPixels-view. Example: width 20 (320px), view 176 gives 0..144. A map
        // smaller than the view stays at 0.
        this.offsetX = Math.max(0, Math.min(this.offsetX + dx, this.width * 16 - this.viewWidth));
        this.offsetY = Math.max(0, Math.min(this.offsetY + dy, this.height * 16 - this.viewHeight));
    }

    public final void setViewport(final int x, final int y, final int w, final int h) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getLayerCount() {
        return this.layers.size();
    }

    public final Tile tileAt(final int layer, final int x, final int y) {
        // Indexed [layer][y][x] with no bounds check; gives null for a "-" tile.
        return ((Tile[][]) this.layers.elementAt(layer))[y][x];
    }

    public final Cell cellAt(final int x, final int y) {
        // Linear search; with duplicate coordinates the first cell listed wins.
        for (int i = 0; i < this.cells.size(); ++i) {
            final Cell cell = (Cell) this.cells.elementAt(i);
            if (cell.x == x && cell.y == y) {
                return cell;
            }
        }
        return null;
    }
}
