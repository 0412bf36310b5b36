package app.game;

import KGame.GameView;
import KGame.Graphics2;
import KGame.ImageLoader;
import KGame.Guard;
import KGame.RecordFile;
import KGame.Sprite;
import app.map.Cell;
import app.map.Tile;
import app.map.TileMap;
import app.menu.MenuItem;
import app.menu.OverlayPainter;
import app.scene.MapScene;
import app.script.MessageStream;
import app.script.Screen;
import app.sprite.BaseSprite;
import app.sprite.ChaseSprite;
import app.sprite.CommandSprite;
import app.sprite.CycleRouteSprite;
import app.sprite.ListenerSprite;
import app.sprite.OverlaySprite;
import app.sprite.RouteSprite;
import app.tile.NpcLook;
import app.tile.ScriptTile;
import game.state.GameConfig;
import app.ui.ItemListScreen;
import battle.HudPainter;

import java.util.Vector;

/**
 * 地图场景管理
 */
public final class Button implements Screen, KGame.Sorter {

    public static boolean enabled = true;

    public static boolean canFly;
    public int focusMode = 0;
    public boolean controllable = true;
    public int keyPressCount;
    public static int pressCount;
    private String currentMapName;
    private String upMapName;
    private String upUpMapName;
    private int currentFloor;

    private Vector triggers;
    private Vector specialNpcs;
    private Vector routeNpcs;
    private Vector npcs;
    private Vector sprites;
    private Vector enemies;
    private Vector scriptTiles;
    private Vector portals;
    private TileMap tileMap;
    private GameWorld loader;
    private MessageStream pendingScript;
    private int scrollLimitX;
    private int scrollLimitY;
    private int cameraSpeedX = 4;
    private int cameraSpeedY = 4;
    private RouteSprite focusTarget;
    private MapScene player;
    private boolean toggled;
    private int boundTop;
    private int boundBottom;
    private int boundLeft;
    private int boundRight;
    private int state;
    private int savedFocusMode;
    private BaseSprite[] allSprites;
    private static int posionCount;


    public Button(final GameWorld loader) {
        this.loader = loader;
        this.npcs = new Vector();
        this.triggers = new Vector();
        this.specialNpcs = new Vector();
        this.sprites = new Vector();
        this.routeNpcs = new Vector();
        this.scriptTiles = new Vector();
        this.portals = new Vector();
        this.enemies = new Vector();
        (this.tileMap = new TileMap()).setListener(this);
        this.tileMap.setRenderer(this);
    }

    /**
     * Only code 100 orders anything. Inactive or handle-less sprites compare equal, so their place
     * is left to the sort. b reverses the order.
     */
    public final int compare(final Object o, final Object o2, final int n, final boolean b) {
        if (n == 100) {
            final BaseSprite baseSprite = (BaseSprite) o;
            final BaseSprite baseSprite2 = (BaseSprite) o2;
            if (!baseSprite.isActive() || !baseSprite2.isActive()) {
                return 0;
            }
            if (baseSprite.getSpriteHandle() == null || baseSprite2.getSpriteHandle() == null) {
                return 0;
            }
            if (baseSprite.getDrawY() < baseSprite2.getDrawY()) {
                return b ? 1 : -1;
            }
            if (baseSprite.getDrawY() > baseSprite2.getDrawY()) {
                return b ? -1 : 1;
            }
        }
        return 0;
    }

    private void addSprite(final BaseSprite baseSprite) {
        ((Vector) this.sprites).addElement(baseSprite);
    }

    /**
     * Matching uses reference equality on the label string, so only the same String instance
     * counts as a duplicate. Either branch creates a new enemy; only a new one gets home and tile
     * coordinates set. The calling script is released (busy off) and kept as pendingEvent, so the
     * enemy's init can resume it.
     */
    private void spawnEnemy(final MessageStream messageStream, final String text, final int n, final int z) {
        final int size = this.enemies.size();
        int n2 = -1;
        for (int i = 0; i < size; ++i) {
            if (((ChaseSprite) this.enemies.elementAt(i)).getText() == text) {
                n2 = i;
                break;
            }
        }
        ChaseSprite label;
        if (n2 == -1) {
            label = new ChaseSprite();
            label.homeX = n;
            label.homeY = z;
            label.tileX = n;
            label.tileY = z;
            // The enemy is anchored at the tile's bottom-centre: tile (3,2) with 16 px tiles gives
            // (56,48).
            label.setScreenPosition(n * BaseSprite.tileWidth + 8, z * BaseSprite.tileHeight + 16);
            label.spawnX = label.getScreenX();
            label.spawnY = label.getScreenY();
            label.setText(text);
            if (messageStream != null) {
                messageStream.setActive(false);
            }
            label.label = text;
        } else {
            label = new ChaseSprite();
            label.label = text;
            label.setScreenPosition(n * BaseSprite.tileWidth + 8, z * BaseSprite.tileHeight + 16);
            label.spawnX = label.getScreenX();
            label.spawnY = label.getScreenY();
            label.setText(text);
            if (messageStream != null) {
                messageStream.setActive(false);
            }
        }
        // The script is created before setMap and registration, but after the position is set, so
        // init sees a placed sprite.
        final MessageStream script = GameWorld.createScript(text, label);
        label.owner = script;
        label.pendingEvent = messageStream;
        label.playSound("init", false);
        label.setActive(true);
        label.setMap(this);
        this.addEnemy(label);
    }

    private void addEnemy(final ChaseSprite chaseSprite) {
        this.enemies.addElement(chaseSprite);
    }

    private void addScriptTile(final ScriptTile element) {
        if (GameCanvas.verify18()) {
            return;
        }
        this.scriptTiles.addElement(element);
    }

    private void addNpc(final RouteSprite routeSprite) {
        ((Vector) this.npcs).addElement(routeSprite);
    }

    private void addRouteNpc(final CycleRouteSprite element) {
        ((Vector) this.routeNpcs).addElement(element);
    }

    private void addPortal(final CommandSprite commandSprite) {
        ((Vector) this.portals).addElement(commandSprite);
    }

    private void updateSprites() {
        for (int size = this.sprites.size(), i = 0; i < size; ++i) {
            ((BaseSprite) this.sprites.elementAt(i)).update();
        }
    }

    /**
     * Commands read their arguments from the stream in a fixed order; a command that reads the
     * wrong count misaligns the rest of the script. The first if-chain falls through to the
     * second, so each name must appear only once.
     */
    public final void handleCommand(final MessageStream messageStream, final String anObject) {
        if (anObject.equals("hideEnemy")) {
            for (int size = this.enemies.size(), i = 0; i < size; ++i) {
                ((ChaseSprite) this.enemies.elementAt(i)).setActive(false);
            }
        } else if (anObject.equals("showEnemy")) {
            for (int size2 = this.enemies.size(), j = 0; j < size2; ++j) {
                ((ChaseSprite) this.enemies.elementAt(j)).setActive(true);
            }
        } else if (anObject.equals("hideRouteNpc")) {
            for (int size3 = this.routeNpcs.size(), k = 0; k < size3; ++k) {
                ((CycleRouteSprite) this.routeNpcs.elementAt(k)).setActive(false);
            }
        } else if (anObject.equals("showRouteNpc")) {
            for (int size4 = this.routeNpcs.size(), l = 0; l < size4; ++l) {
                ((CycleRouteSprite) this.routeNpcs.elementAt(l)).setActive(true);
            }
        } else if (anObject.equals("addArrow")) {
            final int int1 = messageStream.readInt();
            final int int2 = messageStream.readInt();
            final int int3 = messageStream.readInt();
            final String string = messageStream.readString();
            final String string2 = messageStream.readString();
            final String[] items = {string, string2};
            // If loading fails, both slots stay null and createSprite receives null data.
            byte[][] all = new byte[2][];
            final byte[][] all2 = Guard.loadFiles(items);
            if (all2 != null) {
                all = all2;
            }
            final BaseSprite baseSprite = new BaseSprite();
            // The loaded array follows the items order (name A, then B), but createSprite receives
            // them reversed as (B, A, data B, data A).
            baseSprite.createSprite(items[1], items[0], all[1], all[0]);
            // This is the tile centre, not the bottom-centre anchor used for NPCs: column int3,
            // row int2.
            baseSprite.setScreenPosition(int3 * BaseSprite.tileWidth + BaseSprite.tileWidth / 2, int2 * BaseSprite.tileHeight + BaseSprite.tileHeight / 2);
            baseSprite.setAction(int1);
            baseSprite.setActive(true);
            this.addSprite(baseSprite);
        } else if (anObject.equals("setMapCanFly")) {
            // The boolean is read only to keep the stream aligned; canFly is not changed here.
            messageStream.readBoolean();
        } else if (anObject.equals("setFocusPlayerFly")) {
            if (messageStream.readBoolean()) {
                Sound.playIntro();
                this.rebuildSpriteListNoEnemies();
                this.player.createSprite("/fly.sprite", "/fly.png", null, null);
                Sound.setEnabled(true);
                this.player.setSpeed(8000, 8000);
            } else if (this.canStopAt(this.player.getMapX(), this.player.getMapY())) {
                this.rebuildSpriteList();
                this.player.createSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
                Sound.setEnabled(false);
                this.player.setSpeed(4000, 4000);
            }
        } else if (anObject.equals("setControlAble")) {
            this.controllable = messageStream.readBoolean();
        } else if (anObject.equals("setFocusPlayerLook")) {
            final int int4 = messageStream.readInt();
            final int int5 = messageStream.readInt();
            final String s = "/npcface.png";
            final String s2 = "/npcface.sprite";
            final String[] items2 = {s, s2};
            byte[][] all3 = new byte[2][];
            final byte[][] all4 = Guard.loadFiles(items2);
            if (all4 != null) {
                all3 = all4;
            }
            final NpcLook npcLook = new NpcLook();
            npcLook.loadSprite(s2, s, all3[1], all3[0], 0, 0);
            npcLook.setAction(int5);
            npcLook.setFrame(int4);
            this.player.setLook(npcLook);
            this.player.setLookOffset(0, 0);
        } else if (anObject.equals("closeFocusPlayerLook")) {
            this.player.clearLook();
        } else if (anObject.equals("setFocusPlayerSpeed")) {
            final int int6 = messageStream.readInt();
            final int int7 = messageStream.readInt();
            // The arguments are read Y then X and swapped into setSpeed(x, y). The same swap
            // applies to NPC speed and the camera.
            this.player.setSpeed(int7, int6);
        }
        if (anObject.equals("showFocusPlayer")) {
            this.player.setActive(true);
            return;
        }
        if (anObject.equals("hideFocusPlayer")) {
            this.player.setActive(false);
            return;
        }
        if (anObject.equals("setFocusPlayerRoute")) {
            // When waiting, the script is pushed onto the player and paused. The player resumes it
            // once the route ends.
            final boolean waitRoute = messageStream.readBoolean();
            if (waitRoute) {
                this.player.setCallback(messageStream);
                messageStream.setActive(false);
            }
            this.player.setCallbackPending(waitRoute);
            this.player.setRoute(messageStream.readString());
            return;
        }
        if (anObject.equals("setFocusPlayerAction")) {
            final int int8 = messageStream.readInt();
            this.player.setAction(int8);
            return;
        }
        if (anObject.equals("getFocusPlayerAction")) {
            messageStream.writeInt(this.player.getSpriteState());
            return;
        }
        if (anObject.equals("getFocusPlayerSiteX")) {
            messageStream.writeInt(this.player.getMapX());
            return;
        }
        if (anObject.equals("getFocusPlayerSiteY")) {
            messageStream.writeInt(this.player.getMapY());
            return;
        }
        if (anObject.equals("setFocusPlayerSite")) {
            final int int9 = messageStream.readInt();
            final int int10 = messageStream.readInt();
            // The stream gives row then column. The position is applied to every screen so party
            // members stack on the player.
            this.player.setMapPosition(int10, int9);
            this.player.setScreenPosition(int10 * 16 + 8, int9 * 16 + 16);
            this.player.setActive(true);
            for (int size5 = MapScene.getScreens().size(), n = 0; n < size5; ++n) {
                final MapScene mapScene = (MapScene) MapScene.getScreens().elementAt(n);
                mapScene.setMapPosition(this.player.getMapX(), this.player.getMapY());
                mapScene.setScreenPosition(this.player.getScreenX(), this.player.getScreenY());
            }
            this.player.syncChild();
            return;
        }
        if (anObject.equals("setNpcRoute")) {
            final boolean waitRoute = messageStream.readBoolean();
            final String route = messageStream.readString();
            final String name = messageStream.readString();
            if (waitRoute) {
                final RouteSprite npc = this.findNpc(name);
                if (npc != null) {
                    npc.setRoute(route);
                    npc.setCallbackPending(true);
                    npc.setCallback(messageStream);
                    messageStream.setActive(false);
                }
                return;
            }
            final RouteSprite npc = this.findNpc(name);
            if (npc != null) {
                npc.setRoute(route);
                npc.setCallbackPending(false);
            }
            return;
        }
        if (anObject.equals("setNpcMoveSpeed")) {
            final int int11 = messageStream.readInt();
            final int int12 = messageStream.readInt();
            final RouteSprite npc = this.findNpc(messageStream.readString());
            if (npc != null) {
                npc.setSpeed(int12, int11);
            }
            return;
        }
        if (anObject.equals("setNpcAction")) {
            final int int13 = messageStream.readInt();
            final String name = messageStream.readString();
            final RouteSprite npc = this.findNpc(name);
            if (npc != null) {
                npc.setAction(int13);
            }
            return;
        }
        if (anObject.equals("setNpcLook")) {
            final int int14 = messageStream.readInt();
            final int int15 = messageStream.readInt();
            final String name = messageStream.readString();
            final String s = "/npcface.png";
            final String s2 = "/npcface.sprite";
            final RouteSprite npc = this.findNpc(name);
            if (npc != null) {
                final String[] items3 = {s, s2};
                byte[][] all5 = new byte[2][];
                final byte[][] all6 = Guard.loadFiles(items3);
                if (all6 != null) {
                    all5 = all6;
                }
                final NpcLook npcLook = new NpcLook();
                npcLook.loadSprite(s2, s, all5[1], all5[0], 0, 0);
                npcLook.setAction(int15);
                npcLook.setFrame(int14);
                npc.setLook(npcLook);
                npc.setLookOffset(0, 0);
            }
            return;
        }
        if (anObject.equals("closeNpcLook")) {
            // Unlike setNpcLook, an unknown name here reaches clearLook on null. The same holds
            // for the route NPC, alive and site variants.
            this.findNpc(messageStream.readString()).clearLook();
            return;
        }
        if (anObject.equals("setRouteNpcLook")) {
            final int int16 = messageStream.readInt();
            final int int17 = messageStream.readInt();
            final String name = messageStream.readString();
            final String s = "/npcface.png";
            final String s2 = "/npcface.sprite";
            final RouteSprite routeNpc = this.findRouteNpc(name);
            if (routeNpc != null) {
                final String[] items4 = {s, s2};
                byte[][] all7 = new byte[2][];
                final byte[][] all8 = Guard.loadFiles(items4);
                if (all8 != null) {
                    all7 = all8;
                }
                final NpcLook npcLook = new NpcLook();
                npcLook.loadSprite(s2, s, all7[1], all7[0], 0, 0);
                npcLook.setAction(int17);
                npcLook.setFrame(int16);
                routeNpc.setLook(npcLook);
                routeNpc.setLookOffset(0, 0);
            }
            return;
        }
        if (anObject.equals("closeRouteNpcLook")) {
            this.findRouteNpc(messageStream.readString()).clearLook();
            return;
        }
        if (anObject.equals("setNpcAlive")) {
            final boolean alive = messageStream.readBoolean();
            this.findNpc(messageStream.readString()).setActive(alive);
            return;
        }
        if (anObject.equals("setNpcSite")) {
            final int int18 = messageStream.readInt();
            final int int19 = messageStream.readInt();
            final RouteSprite npc = this.findNpc(messageStream.readString());
            npc.setMapPosition(int19, int18);
            npc.setScreenPosition(int19 * 16 + 8, int18 * 16 + 16);
            return;
        }
        if (anObject.equals("setFocusToSite")) {
            final boolean wait = messageStream.readBoolean();
            final int int20 = messageStream.readInt();
            final int int21 = messageStream.readInt();
            final int pixelY = int20 * BaseSprite.tileHeight;
            final int pixelX = int21 * BaseSprite.tileWidth;
            // The target tile's pixel position is centred on screen and clamped to 0 at the
            // top-left. setScrollLimits clamps the far edge.
            this.setScrollLimits(Math.max(pixelX - GameView.getWidth() / 2, 0), Math.max(pixelY - GameView.getHeight() / 2, 0));
            if (wait) {
                this.pendingScript = messageStream;
                this.savedFocusMode = this.focusMode;
                messageStream.setActive(false);
                // Mode 2 runs updateCamera, which restores savedFocusMode and resumes the script
                // once the pan ends.
                this.focusMode = 2;
            }
            return;
        }
        if (anObject.equals("setFocusToNpc")) {
            final boolean wait = messageStream.readBoolean();
            final RouteSprite npc = this.findNpc(messageStream.readString());
            if (npc != null) {
                if (wait) {
                    this.pendingScript = messageStream;
                    this.savedFocusMode = this.focusMode;
                    messageStream.setActive(false);
                }
                // The wait flag only parks the script. Mode 4 never restores the focus mode
                // itself.
                this.focusTarget = npc;
                this.focusMode = 4;
            }
            return;
        }
        if (anObject.equals("setFocusToPlayer")) {
            final boolean wait = messageStream.readBoolean();
            if (this.player != null) {
                if (wait) {
                    this.pendingScript = messageStream;
                    this.savedFocusMode = this.focusMode;
                    messageStream.setActive(false);
                }
                this.focusTarget = this.player;
                this.focusMode = 4;
            }
            return;
        }
        if (anObject.equals("setCameraMoveSpeed")) {
            final int int22 = messageStream.readInt();
            this.cameraSpeedX = messageStream.readInt();
            this.cameraSpeedY = int22;
            return;
        }
        if (anObject.equals("setState")) {
            this.focusMode = messageStream.readInt();
            this.controllable = true;
            return;
        }
        if (anObject.equals("addNpc")) {
            final int int23 = messageStream.readInt();
            final int int24 = messageStream.readInt();
            final String label = messageStream.readString();
            final int type = messageStream.readInt();
            // The type codes are shared with addObject: 44 enemy, 0 NPC, 33 route NPC, 11 portal.
            // Coordinates arrive as row then column.
            if (type == 44) {
                this.spawnEnemy(messageStream, label, int24, int23);
            } else if (type == 0) {
                messageStream.setActive(false);
                final RouteSprite instance = new RouteSprite();
                instance.pendingEvent = messageStream;
                instance.label = label;
                instance.owner = GameWorld.createScript(label, instance);
                instance.setScreenPosition(int24 * BaseSprite.tileWidth + 8, int23 * BaseSprite.tileHeight + 16);
                instance.setMapPosition(int24, int23);
                instance.playSound("init", false);
                this.addNpc(instance);
            } else if (type == 33) {
                messageStream.setActive(false);
                final CycleRouteSprite instance2 = new CycleRouteSprite();
                instance2.pendingEvent = messageStream;
                instance2.label = label;
                instance2.owner = GameWorld.createScript(label, instance2);
                instance2.setScreenPosition(int24 * BaseSprite.tileWidth + 8, int23 * BaseSprite.tileHeight + 16);
                instance2.setMapPosition(int24, int23);
                instance2.setListener(this);
                instance2.playSound("init", false);
                this.addRouteNpc(instance2);
            } else if (type == 11) {
                final CommandSprite instance3 = new CommandSprite();
                instance3.label = label;
                instance3.owner = GameWorld.createScript(label, instance3);
                instance3.setMapPosition(int24, int23);
                this.addPortal(instance3);
            }
            return;
        }
        if (anObject.equals("resetNpc")) {
            this.rebuildSpriteList();
            return;
        }
        if (anObject.equals("addScriptTile")) {
            final int int25 = messageStream.readInt();
            final int int26 = messageStream.readInt();
            final String name = messageStream.readString();
            final ScriptTile scriptTile = new ScriptTile();
            scriptTile.setName(name);
            scriptTile.setPosition(int26, int25);
            this.addScriptTile(scriptTile);
            return;
        }
        if (anObject.equals("deleteScriptTile")) {
            final String name = messageStream.readString();
            // The loop walks backwards so removing an element does not skip its neighbour. Every
            // tile with the name is removed.
            for (int n2 = this.scriptTiles.size() - 1; n2 >= 0; --n2) {
                if (((ScriptTile) this.scriptTiles.elementAt(n2)).getName().equals(name)) {
                    this.scriptTiles.removeElementAt(n2);
                }
            }
            return;
        }
        if (anObject.equals("deleteNpc")) {
            final RouteSprite npc = this.findNpc(messageStream.readString());
            npc.setActive(false);
            this.npcs.removeElement(npc);
            // The list is rebuilt the same way as the current flying state: with the player when
            // walking, without when flying.
            if (!Sound.isEnabled()) {
                this.rebuildSpriteList();
                return;
            }
            this.rebuildSpriteListNoEnemies();
            return;
        }
        if (anObject.equals("deleteEnemy")) {
            this.enemies.removeAllElements();
            if (!Sound.isEnabled()) {
                this.rebuildSpriteList();
                return;
            }
            this.rebuildSpriteListNoEnemies();
            return;
        }
        if (anObject.equals("getUpMapName")) {
            messageStream.writeString(this.upMapName);
            return;
        }
        if (anObject.equals("getUpJudgeName")) {
            // The last three characters are cut and "s" is appended, so the name must have at
            // least three characters. For example "room_01" becomes "room_s".
            final String base = this.upMapName.substring(0, this.upMapName.length() - 3);
            messageStream.writeString(base + "s");
            return;
        }
        if (anObject.equals("setCurrentFloor")) {
            this.currentFloor = messageStream.readInt();
            return;
        }
        if (anObject.equals("getCurrentFloor")) {
            messageStream.writeInt(this.currentFloor);
            return;
        }
        if (anObject.equals("getUpUpMapName")) {
            messageStream.writeString(this.upUpMapName);
            return;
        }
        if (anObject.equals("getUpUpJudgeName")) {
            final String base = this.upUpMapName.substring(0, this.upUpMapName.length() - 3);
            messageStream.writeString(base + "s");
            return;
        }
        if (anObject.equals("setPosion")) {
            Button.posionCount = messageStream.readInt();
            return;
        }
        if (anObject.equals("getPosion")) {
            messageStream.writeInt(Button.posionCount);
            return;
        }
        if (anObject.equals("isCanFly")) {
            messageStream.writeBoolean(Button.canFly);
        }
    }

    /** Moves the camera one step toward the scroll limits; resumes the waiting script once reached. */
    private void updateCamera() {
        boolean reachedX = false;
        boolean reachedY = false;
        if (this.tileMap.getOffsetY() != this.scrollLimitY) {
            if (this.tileMap.getOffsetY() < this.scrollLimitY) {
                this.tileMap.scroll(0, Math.min(this.cameraSpeedY, this.scrollLimitY - this.tileMap.getOffsetY()));
            } else {
                this.tileMap.scroll(0, Math.max(-this.cameraSpeedY, this.scrollLimitY - this.tileMap.getOffsetY()));
            }
        } else {
            reachedY = true;
        }
        if (this.tileMap.getOffsetX() != this.scrollLimitX) {
            if (this.tileMap.getOffsetX() < this.scrollLimitX) {
                this.tileMap.scroll(Math.min(this.cameraSpeedX, this.scrollLimitX - this.tileMap.getOffsetX()), 0);
            } else {
                this.tileMap.scroll(Math.max(-this.cameraSpeedX, this.scrollLimitX - this.tileMap.getOffsetX()), 0);
            }
        } else {
            reachedX = true;
        }
        if (reachedX && reachedY && this.pendingScript != null) {
            // setActive(true) resumes the script paused by setFocusToSite, and the focus mode saved
            // when it paused is restored.
            this.pendingScript.setActive(true);
            this.focusMode = this.savedFocusMode;
            this.pendingScript = null;
        }
    }

    /**
     * Sprite resources are released for everything except the player, whose sprite survives
     * between maps.
     */
    public final void clear() {
        this.npcs.removeAllElements();
        this.triggers.removeAllElements();
        this.specialNpcs.removeAllElements();
        this.routeNpcs.removeAllElements();
        this.portals.removeAllElements();
        this.scriptTiles.removeAllElements();
        this.sprites.removeAllElements();
        this.enemies.removeAllElements();
        if (this.allSprites != null) {
            for (int length = this.allSprites.length, i = 0; i < length; ++i) {
                if (this.allSprites[i] != this.player) {
                    this.allSprites[i].clearSprite();
                }
            }
            this.allSprites = null;
        }
        this.tileMap.reset();
    }

    /**
     * Called by the tile map with a layer code. (-1,-1,-1) draws the flying player and NPC looks.
     * (1, positive) and (1,-1,≤0) and (100,100,100) draw the sprites sorted by draw Y. Every other
     * combination draws nothing.
     */
    public final void render(final Graphics2 graphics, final int n, final int n2, final int n3, final TileMap tileMap) {
        if (n == -1 && n2 == -1 && n3 == -1) {
            if (Sound.isEnabled()) {
                this.player.render(graphics, this.player.getScreenX() - tileMap.getOffsetX(), this.player.getScreenY() - tileMap.getOffsetY());
            }
        }
        if (n != 1 || n3 <= 0) {
            if (n != 1 || n3 != -1 || n2 > 0) {
                if (n != 100 || n2 != 100 || n3 != 100) {
                    if (n == -1 && n2 == -1 && n3 == -1) {
                        // This assumes allSprites is already built; it is null after clear() until
                        // rebuildSpriteList.
                        for (int length = this.allSprites.length, i = 0; i < length; ++i) {
                            this.allSprites[i].renderLook(graphics, this.allSprites[i].getScreenX() - tileMap.getOffsetX(), this.allSprites[i].getScreenY() - tileMap.getOffsetY());
                        }
                    }
                    return;
                }
            }
        }
        if (this.allSprites == null || this.allSprites.length < 1) {
            return;
        }
        for (int size = this.sprites.size(), j = 0; j < size; ++j) {
            final BaseSprite baseSprite = (BaseSprite) this.sprites.elementAt(j);
            baseSprite.render(graphics, baseSprite.getScreenX() - this.tileMap.getOffsetX(), baseSprite.getScreenY() - this.tileMap.getOffsetY());
        }
        // The sort is ascending by draw Y (code 100, not reversed), so lower sprites are drawn
        // later and on top.
        ImageLoader.sort(this.allSprites, 0, this.allSprites.length - 1, false, 100, this);
        for (int length2 = this.allSprites.length, k = 0; k < length2; ++k) {
            this.allSprites[k].render(graphics, this.allSprites[k].getScreenX() - tileMap.getOffsetX(), this.allSprites[k].getScreenY() - tileMap.getOffsetY());
        }
        graphics.flush();
    }

    /**
     * This has no effect when already flying. The current action is carried over so the facing
     * survives the sprite swap.
     */
    public final void setPlayerFly() {
        if (GameCanvas.verify18()) {
            return;
        }
        if (!Sound.isEnabled()) {
            Sound.playIntro();
            final int spriteState = this.player.getSpriteState();
            this.rebuildSpriteListNoEnemies();
            this.player.createSprite("/fly.sprite", "/fly.png", null, null);
            this.player.setAction(spriteState);
            Sound.setEnabled(true);
            this.player.setSpeed(8000, 8000);
        }
    }

    /**
     * The player updates every frame, but input is ignored during scripts (mode 1) or while a step
     * is in progress. State 1 reads keys; state 2 finishes a step and checks the landing tile.
     */
    private synchronized void updateInput() {
        if (this.player == null) {
            return;
        }
        this.player.update();
        if (this.focusMode == 1) {
            return;
        }
        if (this.player.moving) {
            return;
        }
        switch (this.state) {
            case 1: {
                // The first confirm press locks control and the second unlocks it. The counter
                // resets to 0 on the second press below.
                if (GameView.isKeyPressed(256) && !this.controllable && this.keyPressCount == 1) {
                    this.controllable = true;
                }
                if (this.controllable) {
                    if (GameView.isKeyPressed(1024)) {
                        if (Button.canFly) {
                            final int mapX3 = this.player.getMapX();
                            final int mapY3 = this.player.getMapY();
                            // The counter only advances on a tile fit to land on. Take-off happens
                            // at count 1 and landing at count 2. A press on a bad tile while
                            // flying repeats count 1, which does nothing.
                            if (this.canStopAt(mapX3, mapY3)) {
                                ++Button.pressCount;
                            }
                            if (Button.pressCount == 1) {
                                this.setPlayerFly();
                            } else if (Button.pressCount == 2) {
                                Button.pressCount = 0;
                                if (this.canStopAt(mapX3, mapY3)) {
                                    final int spriteState = this.player.getSpriteState();
                                    this.rebuildSpriteList();
                                    this.player.createSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
                                    this.player.setAction(spriteState);
                                    Sound.setEnabled(false);
                                    this.player.setSpeed(4000, 4000);
                                }
                            }
                        } else {
                            PurchaseScreen.noteModel = 3;
                            PurchaseScreen.itemCount = 1;
                            GameWorld.npcPanel.init();
                        }
                        return;
                    }
                    // Each mask covers two keys for one direction. Left has priority over right,
                    // then down, then up.
                    if (GameView.isKeyHeld(32800)) {
                        this.moveLeft();
                        return;
                    }
                    if (GameView.isKeyHeld(65664)) {
                        this.moveRight();
                        return;
                    }
                    if (GameView.isKeyHeld(16896)) {
                        this.moveDown();
                        return;
                    }
                    if (GameView.isKeyHeld(8200)) {
                        this.moveUp();
                        return;
                    }
                    if (GameView.isKeyPressed(2)) {
                        this.toggled = !this.toggled;
                        return;
                    }
                    if (GameView.isKeyPressed(262144)) {
                        // The world is paused before the menu is built. Rows 0–4 sit 20 px apart
                        // and the last row uses rowIndex 10. The neighbour links wrap top to
                        // bottom.
                        this.loader.syncLists();
                        final GameCanvas guard = GameWorld.sceneManager;
                        guard.mainScreen = new ItemListScreen();
                        final ItemListScreen itemScreen = guard.mainScreen;
                        if (itemScreen.commandTarget == null) {
                            itemScreen.commandTarget = HudPainter.mainMenuImage;
                        }
                        final OverlayPainter appearance = new OverlayPainter();
                        appearance.setShadowImage(itemScreen.commandTarget);
                        appearance.setHighlightImage(itemScreen.commandTarget);
                        final MenuItem item = new MenuItem();
                        item.setShadowOffset(26, 13);
                        item.setMenu(itemScreen);
                        item.label = "\u72b6\u6001";
                        item.setShadow(appearance);
                        item.setHighlightOffset(5);
                        item.rowIndex = 0;
                        item.setPosition(5, 10);
                        itemScreen.addItem(item);
                        final MenuItem menuItem = new MenuItem();
                        menuItem.setShadowOffset(26, 13);
                        menuItem.setMenu(itemScreen);
                        menuItem.label = "\u6280\u80fd";
                        menuItem.setShadow(appearance);
                        menuItem.setHighlightOffset(6);
                        menuItem.rowIndex = 1;
                        menuItem.setPosition(5, 30);
                        itemScreen.addItem(menuItem);
                        final MenuItem menuItem2 = new MenuItem();
                        menuItem2.setShadowOffset(26, 13);
                        menuItem2.setMenu(itemScreen);
                        menuItem2.label = "\u88c5\u5907";
                        menuItem2.setShadow(appearance);
                        menuItem2.setHighlightOffset(7);
                        menuItem2.rowIndex = 2;
                        menuItem2.setPosition(5, 50);
                        itemScreen.addItem(menuItem2);
                        final MenuItem menuItem3 = new MenuItem();
                        menuItem3.setShadowOffset(26, 13);
                        menuItem3.setMenu(itemScreen);
                        menuItem3.label = "\u9053\u5177";
                        menuItem3.setShadow(appearance);
                        menuItem3.setHighlightOffset(8);
                        menuItem3.rowIndex = 3;
                        menuItem3.setPosition(5, 70);
                        itemScreen.addItem(menuItem3);
                        final MenuItem menuItem4 = new MenuItem();
                        menuItem4.setShadowOffset(26, 13);
                        menuItem4.setMenu(itemScreen);
                        menuItem4.label = "\u8bbe\u7f6e";
                        menuItem4.setShadow(appearance);
                        menuItem4.setHighlightOffset(9);
                        menuItem4.rowIndex = 4;
                        menuItem4.setPosition(5, 90);
                        itemScreen.addItem(menuItem4);
                        final MenuItem menuItem5 = new MenuItem();
                        menuItem5.setShadowOffset(26, 13);
                        menuItem5.setMenu(itemScreen);
                        menuItem5.label = "\u4efb\u52a1";
                        menuItem5.setShadow(appearance);
                        menuItem5.setHighlightOffset(11);
                        menuItem5.rowIndex = 10;
                        menuItem5.setPosition(5, 110);
                        itemScreen.addItem(menuItem5);
                        item.setNeighbors(menuItem5, menuItem, null, null);
                        menuItem.setNeighbors(item, menuItem2, null, null);
                        menuItem2.setNeighbors(menuItem, menuItem3, null, null);
                        menuItem3.setNeighbors(menuItem2, menuItem4, null, null);
                        menuItem4.setNeighbors(menuItem3, menuItem5, null, null);
                        menuItem5.setNeighbors(menuItem4, item, null, null);
                        itemScreen.refreshSelection();
                        guard.mainScreen.state = 0;
                        guard.mainScreen.setLoader(guard);
                        guard.state = 0;
                        HudPainter.setParty(guard.members);
                        GameView.setState(3);
                        return;
                    }
                    if (GameView.isKeyPressed(524288)) {
                        PurchaseScreen.noteModel = 1;
                        PurchaseScreen.itemCount = 4;
                        GameWorld.npcPanel.init();
                        return;
                    }
                    if (GameView.isKeyPressed(256)) {
                        ++this.keyPressCount;
                        switch (this.keyPressCount) {
                            case 1: {
                                this.controllable = false;
                                return;
                            }
                            case 2: {
                                this.keyPressCount = 0;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // The landing checks run once per finished step. Overlays within 3 tiles on both
                // axes are flagged as near.
                if (this.player.isAtTarget()) {
                    this.player.resetAccumulators();
                    final int mapX = this.player.getMapX();
                    final int mapY = this.player.getMapY();
                    for (int size = this.specialNpcs.size(), i = 0; i < size; ++i) {
                        final OverlaySprite overlaySprite = (OverlaySprite) this.specialNpcs.elementAt(i);
                        if (Math.abs(mapX - overlaySprite.getMapX()) < 4 && Math.abs(mapY - overlaySprite.getMapY()) < 4) {
                            overlaySprite.visible = true;
                        } else {
                            overlaySprite.visible = false;
                        }
                    }
                    // A cell script takes priority over script tiles. Both stop movement and hand
                    // control to the script (mode 1).
                    if (this.tileMap.cellAt(this.player.getMapX(), this.player.getMapY()) != null) {
                        final Cell cell = this.tileMap.cellAt(this.player.getMapX(), this.player.getMapY());
                        cell.script = GameWorld.createScriptFor(cell.getScriptName(), cell);
                        this.state = 1;
                        this.focusMode = 1;
                        this.player.updateDirection();
                        cell.script.start("main", false);
                    } else {
                        final int mapX2 = this.player.getMapX();
                        final int mapY2 = this.player.getMapY();
                        for (int n = 0; n < this.scriptTiles.size(); ++n) {
                            final ScriptTile scriptTile = (ScriptTile) this.scriptTiles.elementAt(n);
                            if (scriptTile.getX() == mapX2 && scriptTile.getY() == mapY2) {
                                this.state = 1;
                                this.focusMode = 1;
                                this.player.updateDirection();
                                if (scriptTile.owner == null) {
                                    scriptTile.owner = GameWorld.createScriptFor(scriptTile.getName(), scriptTile);
                                }
                                scriptTile.owner.start("main", false);
                            }
                        }
                        // Holding the same direction chains into the next step. Releasing it
                        // returns to state 1 and stops.
                        switch (this.player.getSpriteState()) {
                            case 4: {
                                if (GameView.isKeyHeld(16896)) {
                                    this.moveDown();
                                    break;
                                }
                                this.state = 1;
                                this.player.updateDirection();
                                break;
                            }
                            case 5: {
                                if (GameView.isKeyHeld(32800)) {
                                    this.moveLeft();
                                    break;
                                }
                                this.state = 1;
                                this.player.updateDirection();
                                break;
                            }
                            case 6: {
                                if (GameView.isKeyHeld(8200)) {
                                    this.moveUp();
                                    break;
                                }
                                this.state = 1;
                                this.player.updateDirection();
                                break;
                            }
                            case 7: {
                                if (GameView.isKeyHeld(65664)) {
                                    this.moveRight();
                                    break;
                                }
                                this.state = 1;
                                this.player.updateDirection();
                                break;
                            }
                        }
                    }
                }
                // This runs every frame in state 2, not only when the step ends.
                this.player.advance();
                this.player.moveTowardTarget();
                return;
            }
        }
    }

    /**
     * Order of checks: a blocking NPC on foot only turns the player; then a straight step; then a
     * diagonal tie, where it only turns; then sliding around a corner; otherwise it turns. Facing
     * codes: 0 down, 1 left, 2 up, 3 right; walking codes are 4..7.
     */
    private void moveDown() {
        if (GameCanvas.verify19()) {
            return;
        }
        if (!this.isFreeOfNpc(this.player.getMapX(), this.player.getMapY() + 1) && !Sound.isEnabled()) {
            this.player.setAction(0);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        } else if (this.isWalkable(this.player.getMapX(), this.player.getMapY() + 1)) {
            // The map position advances at once while the screen target moves one tile, so
            // collision sees the destination during the whole step.
            this.player.faceTarget(this.player.getScreenX(), this.player.getScreenY());
            this.player.moveChild(this.player.getMapX(), this.player.getMapY());
            this.player.setAction(4);
            this.player.setMapPosition(this.player.getMapX(), this.player.getMapY() + 1);
            this.player.setTarget(this.player.getScreenX(), this.player.getScreenY() + BaseSprite.tileHeight);
            this.state = 2;
        } else if (this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() + 1) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() + 1)) {
            if (this.player.getSpriteState() != 4) {
                this.player.setAction(0);
                if (GameView.controlMode == 1) {
                    this.autoMove();
                }
            }
        } else if (!this.isPassable(this.player.getMapX(), this.player.getMapY() + 1) && this.isWalkable(this.player.getMapX() - 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() + 1)) {
            this.moveLeft();
        } else if (!this.isPassable(this.player.getMapX(), this.player.getMapY() + 1) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() + 1)) {
            this.moveRight();
        } else {
            this.player.setAction(0);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        }
    }

    /**
     * Unlike the others, the final fallback is missing here: the player neither turns nor stops
     * when every option fails.
     */
    private void moveLeft() {
        if (GameCanvas.verify18()) {
            return;
        }
        if (!this.isFreeOfNpc(this.player.getMapX() - 1, this.player.getMapY()) && !Sound.isEnabled()) {
            this.player.setAction(1);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        } else if (this.isWalkable(this.player.getMapX() - 1, this.player.getMapY())) {
            this.player.faceTarget(this.player.getScreenX(), this.player.getScreenY());
            this.player.moveChild(this.player.getMapX(), this.player.getMapY());
            this.player.setAction(5);
            this.player.setMapPosition(this.player.getMapX() - 1, this.player.getMapY());
            this.player.setTarget(this.player.getScreenX() - BaseSprite.tileWidth, this.player.getScreenY());
            this.state = 2;
        } else if (this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() - 1) && this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() + 1)) {
            if (this.player.getSpriteState() != 5) {
                this.player.setAction(1);
                if (GameView.controlMode == 1) {
                    this.autoMove();
                }
            }
        } else if (!this.isPassable(this.player.getMapX() - 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX(), this.player.getMapY() - 1) && this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() - 1)) {
            this.moveUp();
        } else if (!this.isPassable(this.player.getMapX() - 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX(), this.player.getMapY() + 1) && this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() + 1)) {
            this.moveDown();
        }
    }

    private void moveRight() {
        // Unlike the other directions, moving right has no menu-block check.
        if (!this.isFreeOfNpc(this.player.getMapX() + 1, this.player.getMapY()) && !Sound.isEnabled()) {
            this.player.setAction(3);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        } else if (this.isWalkable(this.player.getMapX() + 1, this.player.getMapY())) {
            this.player.faceTarget(this.player.getScreenX(), this.player.getScreenY());
            this.player.moveChild(this.player.getMapX(), this.player.getMapY());
            this.player.setAction(7);
            this.player.setMapPosition(this.player.getMapX() + 1, this.player.getMapY());
            this.player.setTarget(this.player.getScreenX() + BaseSprite.tileWidth, this.player.getScreenY());
            this.state = 2;
        } else if (this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() - 1) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() + 1)) {
            if (this.player.getSpriteState() != 7) {
                this.player.setAction(3);
                if (GameView.controlMode == 1) {
                    this.autoMove();
                }
            }
        } else if (!this.isPassable(this.player.getMapX() + 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX(), this.player.getMapY() - 1) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() - 1)) {
            this.moveUp();
        } else if (!this.isPassable(this.player.getMapX() + 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX(), this.player.getMapY() + 1) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() + 1)) {
            this.moveDown();
        } else {
            this.player.setAction(3);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        }
    }

    private void moveUp() {
        if (GameCanvas.verify18()) {
            return;
        }
        if (!this.isFreeOfNpc(this.player.getMapX(), this.player.getMapY() - 1) && !Sound.isEnabled()) {
            this.player.setAction(2);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        } else if (this.isWalkable(this.player.getMapX(), this.player.getMapY() - 1)) {
            this.player.faceTarget(this.player.getScreenX(), this.player.getScreenY());
            this.player.moveChild(this.player.getMapX(), this.player.getMapY());
            this.player.setAction(6);
            this.player.setMapPosition(this.player.getMapX(), this.player.getMapY() - 1);
            this.player.setTarget(this.player.getScreenX(), this.player.getScreenY() - BaseSprite.tileHeight);
            this.state = 2;
        } else if (this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() - 1) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() - 1)) {
            if (this.player.getSpriteState() != 6) {
                this.player.setAction(2);
                if (GameView.controlMode == 1) {
                    this.autoMove();
                }
            }
        } else if (!this.isPassable(this.player.getMapX(), this.player.getMapY() - 1) && this.isWalkable(this.player.getMapX() - 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX() - 1, this.player.getMapY() - 1)) {
            this.moveLeft();
        } else if (!this.isPassable(this.player.getMapX(), this.player.getMapY() - 1) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY()) && this.isWalkable(this.player.getMapX() + 1, this.player.getMapY() - 1)) {
            this.moveRight();
        } else {
            this.player.setAction(2);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        }
    }

    private void updateScriptNpcs() {
        for (int size = this.triggers.size(), i = 0; i < size; ++i) {
            ((ListenerSprite) this.triggers.elementAt(i)).update();
        }
    }

    /**
     * Keeps the player's on-screen position inside the dead-zone box set by setScrollBounds.
     * loadMap sets it to ±16 px around the canvas centre, so the map scrolls only when the player
     * leaves that 32×32 box.
     */
    private void clampCamera() {
        if (this.player == null) {
            return;
        }
        if (this.player.getScreenY() - this.tileMap.getOffsetY() < this.boundTop) {
            this.tileMap.scroll(0, this.player.getScreenY() - this.tileMap.getOffsetY() - this.boundTop);
        }
        if (this.player.getScreenY() - this.tileMap.getOffsetY() > this.boundBottom) {
            this.tileMap.scroll(0, this.player.getScreenY() - this.tileMap.getOffsetY() - this.boundBottom);
        }
        if (this.player.getScreenX() - this.tileMap.getOffsetX() < this.boundLeft) {
            this.tileMap.scroll(this.player.getScreenX() - this.tileMap.getOffsetX() - this.boundLeft, 0);
        }
        if (this.player.getScreenX() - this.tileMap.getOffsetX() > this.boundRight) {
            this.tileMap.scroll(this.player.getScreenX() - this.tileMap.getOffsetX() - this.boundRight, 0);
        }
    }

    private RouteSprite findRouteNpc(final String anObject) {
        for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
            final RouteSprite element = (RouteSprite) this.routeNpcs.elementAt(i);
            if (element.getName().equals(anObject)) {
                return element;
            }
        }
        return null;
    }

    public final int getPlayerX() {
        if (this.player != null) {
            return this.player.getMapX();
        }
        return 0;
    }

    public final int getPlayerY() {
        if (this.player != null) {
            return this.player.getMapY();
        }
        return 0;
    }

    /**
     * The names go into the read array in reverse: image name first, then sprite name. all[0] is
     * therefore image data, and the constructor receives (sprite data, image data) swapped back.
     * If the file cannot be opened, both arrays stay null.
     */
    public static Sprite loadFile(final String s, final String s2) {
        byte[] array = null;
        byte[] array2 = null;
        final String[] array3 = new String[2];
        array3[0] = s2;
        array3[1] = s;
        try {
            final Guard s3 = Guard.open(Guard.key);
            final byte[][] array4 = new byte[2][0];
            if (s3 != null) {
                byte[][] all;
                if ((all = s3.load(array3)) == null) {
                    all = array4;
                }
                array = all[0];
                array2 = all[1];
                s3.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new Sprite(s, s2, array2, array);
    }

    /**
     * History shifts only on floor 0, where the parent moves up to the grandparent. On other
     * floors the grandparent stays while the parent is replaced.
     */
    public final void setMapName(final String currentMapName1) {
        switch (this.currentFloor) {
            case 0:
                this.upUpMapName = this.upMapName;
                break;
            default:
                break;
        }
        this.upMapName = this.currentMapName;
        this.currentMapName = currentMapName1;
    }

    private RouteSprite findNpc(final String anObject) {
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            final RouteSprite element = (RouteSprite) this.npcs.elementAt(i);
            if (element.getName().equals(anObject)) {
                return element;
            }
        }
        return null;
    }

    public static int getPosionCount() {
        return Button.posionCount;
    }

    /**
     * The facing direction picks the order of fallbacks. Straight ahead is tried first, then the
     * two sides, then back. For example, facing down tries D1, R1, L1, U1. A sprite with no free
     * neighbour is left as it is. Nothing happens while the sprite is moving.
     */
    public final void handleTrigger(final ListenerSprite listenerSprite) {
        if (!listenerSprite.moving) {
            switch (listenerSprite.getSpriteState()) {
                case 0:
                case 4: {
                    if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() + 1)) {
                        listenerSprite.setAction(4);
                        listenerSprite.setRoute("D1");
                    } else if (this.canMoveTo(listenerSprite.getMapX() + 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(7);
                        listenerSprite.setRoute("R1");
                    } else if (this.canMoveTo(listenerSprite.getMapX() - 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(5);
                        listenerSprite.setRoute("L1");
                    } else if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() - 1)) {
                        listenerSprite.setAction(6);
                        listenerSprite.setRoute("U1");
                    }
                    return;
                }
                case 1:
                case 5: {
                    if (this.canMoveTo(listenerSprite.getMapX() - 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(5);
                        listenerSprite.setRoute("L1");
                    } else if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() - 1)) {
                        listenerSprite.setAction(6);
                        listenerSprite.setRoute("U1");
                    } else if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() + 1)) {
                        listenerSprite.setAction(4);
                        listenerSprite.setRoute("D1");
                    } else if (this.canMoveTo(listenerSprite.getMapX() + 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(7);
                        listenerSprite.setRoute("R1");
                    }
                    return;
                }
                case 2:
                case 6: {
                    if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() - 1)) {
                        listenerSprite.setAction(6);
                        listenerSprite.setRoute("U1");
                    } else if (this.canMoveTo(listenerSprite.getMapX() + 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(7);
                        listenerSprite.setRoute("R1");
                    } else if (this.canMoveTo(listenerSprite.getMapX() - 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(5);
                        listenerSprite.setRoute("L1");
                    } else if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() + 1)) {
                        listenerSprite.setAction(4);
                        listenerSprite.setRoute("D1");
                    }
                    return;
                }
                case 3:
                case 7: {
                    if (this.canMoveTo(listenerSprite.getMapX() + 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(7);
                        listenerSprite.setRoute("R1");
                    } else if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() - 1)) {
                        listenerSprite.setAction(6);
                        listenerSprite.setRoute("U1");
                    } else if (this.canMoveTo(listenerSprite.getMapX(), listenerSprite.getMapY() + 1)) {
                        listenerSprite.setAction(4);
                        listenerSprite.setRoute("D1");
                    } else if (this.canMoveTo(listenerSprite.getMapX() - 1, listenerSprite.getMapY())) {
                        listenerSprite.setAction(5);
                        listenerSprite.setRoute("L1");
                    }
                    return;
                }
            }
        }
    }

    public final boolean isIdle() {
        if (!Sound.isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * A tile is a valid landing spot only if it is in bounds and passable, has no tile event
     * (level > 0) on any layer, and has no active NPC. The order of checks does not change the
     * result.
     */
    private boolean canStopAt(final int x, final int y) {
        if (GameCanvas.verify18()) {
            return false;
        }
        final boolean passable = this.isPassable(x, y);
        final boolean tileEvent = this.hasTileEvent(x, y);
        if (tileEvent) {
            return false;
        }
        if (!passable) {
            return false;
        }
        if (!this.isFreeOfNpc(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Used for listener sprites: the tile the player stands on is never a valid target, so they do
     * not step onto the player.
     */
    private boolean canMoveTo(final int n, final int n2) {
        if (this.player.getMapX() == n && this.player.getMapY() == n2) {
            return false;
        }
        if (!this.isWalkable(n, n2)) {
            return false;
        }
        return true;
    }

    /**
     * Out-of-bounds tiles are never walkable, even while flying. In bounds, flying (Sound enabled)
     * ignores terrain and every NPC.
     */
    private boolean isWalkable(final int n, final int n2) {
        if (n >= 0 && n2 >= 0 && n <= this.tileMap.getWidth() - 1 && n2 <= this.tileMap.getHeight() - 1) {
            if (Sound.isEnabled()) {
                return true;
            }
            final boolean passable = this.isPassable(n, n2);
            // Each while(true) runs at most once: every path breaks or returns.
            while (true) {
                if (passable) {
                    break;
                }
                return false;
            }
            final boolean freeOfNpc = this.isFreeOfNpc(n, n2);
            while (true) {
                if (!freeOfNpc) {
                    return false;
                }
                final boolean freeOfRouteNpc = this.isFreeOfRouteNpc(n, n2);
                while (true) {
                    if (!freeOfRouteNpc) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only active entries block, so a hidden NPC can be walked through. The cast requires every
     * element of npcs to be a CommandSprite.
     */
    private boolean isFreeOfNpc(final int n, final int n2) {
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            final CommandSprite commandSprite = (CommandSprite) this.npcs.elementAt(i);
            if (commandSprite.getMapX() == n && commandSprite.getMapY() == n2 && commandSprite.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * While scripts are blocked, every tile counts as occupied by a route NPC, so isWalkable
     * returns false everywhere.
     */
    private boolean isFreeOfRouteNpc(final int i, final int j) {
        if (GameCanvas.verify19()) {
            return false;
        }
        for (int size = this.routeNpcs.size(), n = 0; n < size; ++n) {
            final CycleRouteSprite cycleRouteSprite = (CycleRouteSprite) this.routeNpcs.elementAt(n);
            if (cycleRouteSprite.getMapX() == i && cycleRouteSprite.getMapY() == j && cycleRouteSprite.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if any layer's tile at this cell has a level above 0. Out of bounds returns false.
     */
    private boolean hasTileEvent(final int n, final int n2) {
        if (n >= 0 && n2 >= 0 && n <= this.tileMap.getWidth() - 1 && n2 <= this.tileMap.getHeight() - 1) {
            for (int layerCount = this.tileMap.getLayerCount(), i = 0; i < layerCount; ++i) {
                final Tile tile = this.tileMap.tileAt(i, n, n2);
                if (tile != null && tile.getLevel() > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Terrain is checked first: one impassable layer blocks the tile. When TileMap.blockEvents is
     * set, event tiles block too. Active NPCs always block.
     */
    public final boolean isPassable(final int n, final int n2) {
        if (n >= 0 && n2 >= 0 && n <= this.tileMap.getWidth() - 1 && n2 <= this.tileMap.getHeight() - 1) {
            for (int layerCount = this.tileMap.getLayerCount(), i = 0; i < layerCount; ++i) {
                final Tile tile = this.tileMap.tileAt(i, n, n2);
                if (tile != null && !tile.isPassable()) {
                    return false;
                }
            }
        }
        else {
            return false;
        }
        if (TileMap.blockEvents && this.hasTileEvent(n, n2)) {
            return false;
        }
        if (!this.isFreeOfNpc(n, n2)) {
            return false;
        }
        return true;
    }

    private void loadSprites(final RecordFile saveStream) {
        try {
            for (int int1 = saveStream.readInt(), i = 0; i < int1; ++i) {
                final BaseSprite baseSprite = new BaseSprite();
                baseSprite.createSprite(saveStream.readString(), saveStream.readString(), null, null);
                baseSprite.setScreenPosition(saveStream.readInt(), saveStream.readInt());
                baseSprite.setAction(saveStream.readInt());
                baseSprite.setActive(true);
                this.addSprite(baseSprite);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fields must follow saveEnemies' order: label, home X/Y, spawn pixel X/Y, action, then the
     * area rectangle left, top, right, bottom. The tile position starts at home.
     */
    private void loadEnemies(final RecordFile saveStream) {
        try {
            for (int int1 = saveStream.readInt(), i = 0; i < int1; ++i) {
                final ChaseSprite instance = new ChaseSprite();
                instance.label = saveStream.readString();
                final int int2 = saveStream.readInt();
                final int int3 = saveStream.readInt();
                final int int4 = saveStream.readInt();
                final int int5 = saveStream.readInt();
                final int int6 = saveStream.readInt();
                instance.moveSpeedX = saveStream.readInt();
                instance.ticksX = saveStream.readInt();
                instance.moveSpeedY = saveStream.readInt();
                instance.ticksY = saveStream.readInt();
                instance.homeX = int2;
                instance.homeY = int3;
                instance.tileX = instance.homeX;
                instance.tileY = instance.homeY;
                instance.spawnX = int4;
                instance.spawnY = int5;
                instance.setScreenPosition(instance.spawnX, instance.spawnY);
                instance.setAction(int6);
                instance.setMap(this);
                final MessageStream script = GameWorld.createScript(instance.label, instance);
                instance.owner = script;
                instance.playSound("init", false);
                this.addEnemy(instance);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both of the first two blocks read into GameConfig.mainLabels, so the second array replaces the
     * first. The save side writes values twice to match, which keeps the stream aligned.
     */
    private static void loadTileData(final RecordFile saveStream) {
        try {
            GameConfig.setMainEventNum(saveStream.readInt());
            final int int1 = saveStream.readInt();
            GameConfig.mainLabels = new int[int1];
            for (int i = 0; i < int1; ++i) {
                GameConfig.mainLabels[i] = saveStream.readInt();
            }
            final int int2 = saveStream.readInt();
            GameConfig.mainLabels = new int[int2];
            for (int i = 0; i < int2; ++i) {
                GameConfig.mainLabels[i] = saveStream.readInt();
            }
            final int int3 = saveStream.readInt();
            GameConfig.boxLabels = new boolean[int3];
            for (int i = 0; i < int3; ++i) {
                GameConfig.boxLabels[i] = saveStream.readBoolean();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadTileMap(final String name) {
        this.tileMap.load(name, Guard.key);
    }

    /**
     * The record must be read in the order saveMap wrote it: map name, player tile X and Y, NPCs,
     * route NPCs, sprites, enemies, script tiles, then map names, floor and focus mode. A mismatch
     * in any list misaligns every later read.
     */
    public final void loadMap(final String mapName) {
        final RecordFile saveStream = new RecordFile();
        if (!saveStream.open("mapMessage" + mapName, 1)) {
            return;
        }
        try {
            final String string = saveStream.readString();
            final int int1 = saveStream.readInt();
            final int int2 = saveStream.readInt();
            // clear() and setMapName run before the player is placed. setMapName shifts the name
            // history, but the names read at the end of the record then overwrite it.
            this.clear();
            Sprite.reset();
            this.setMapName(string);
            this.loadTileMap(string);
            GameWorld.mapName = string;
            this.resetCameraSpeed(4, 4);
            this.setViewport(0, 0, GameView.getWidth(), GameView.getHeight());
            // The arguments run top, bottom, left, right: a 32 px dead zone around the screen
            // centre.
            this.setScrollBounds(GameView.getHeight() / 2 - 16, GameView.getHeight() / 2 + 16, GameView.getWidth() / 2 - 16, GameView.getWidth() / 2 + 16);
            this.focusMode = 3;
            // The player screen is created only once and survives map loads. clear() deliberately
            // skips it when releasing sprites.
            if (this.player == null) {
                MapScene.getScreens().removeAllElements();
                final MapScene mapScene = new MapScene();
                mapScene.setName("\u536b\u9053");
                mapScene.loadScreen("/person.db", (byte[]) null);
                this.player = mapScene;
                MapScene.push(mapScene);
            }
            this.player.setMapPosition(int1, int2);
            // Tile to pixel uses a fixed 16 px here, not tileWidth: tile (3,2) becomes screen
            // (56,48), the tile's bottom-centre anchor.
            this.player.setScreenPosition(int1 * 16 + 8, int2 * 16 + 16);
            this.state = 1;
            this.clampCamera();
            this.player.setActive(true);
            this.npcs.removeAllElements();
            this.loadNpcs(saveStream);
            this.routeNpcs.removeAllElements();
            this.loadRouteNpcs(saveStream);
            this.sprites.removeAllElements();
            this.loadSprites(saveStream);
            this.enemies.removeAllElements();
            this.loadEnemies(saveStream);
            this.scriptTiles.removeAllElements();
            this.loadScriptTiles(saveStream);
            // allSprites must be rebuilt after all lists are loaded, or render and isFree would
            // see stale sprites from the previous map.
            this.rebuildSpriteList();
            final String currentMapName = saveStream.readString();
            final String upMapName = saveStream.readString();
            final String upUpMapName = saveStream.readString();
            final int currentFloor = saveStream.readInt();
            final int focusMode = saveStream.readInt();
            this.currentMapName = currentMapName;
            this.upMapName = upMapName;
            this.upUpMapName = upUpMapName;
            this.currentFloor = currentFloor;
            // The saved focus mode overrides the 3 set above, so a map saved during a scripted
            // pause loads into that same mode.
            this.focusMode = focusMode;
            saveStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * loadSave expects the player to exist already, so loadMap must have run first. A true flag
     * restores the fly sprite at double speed (8000); a false flag reverts to the walking sprite
     * only if flying was on.
     */
    public final void loadSave(final String name) {
        final RecordFile saveStream = new RecordFile();
        if (!saveStream.open("save" + name, 1)) {
            return;
        }
        try {
            loadTileData(saveStream);
            final int int1 = saveStream.readInt();
            if (saveStream.readBoolean()) {
                this.player.createSprite("/fly.sprite", "/fly.png", null, null);
                this.player.setAction(int1);
                Sound.setEnabled(true);
                this.player.setSpeed(8000, 8000);
                this.rebuildSpriteListNoEnemies();
            }
            else {
                if (Sound.isEnabled()) {
                    this.player.createSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
                    this.player.setAction(int1);
                    Sound.setEnabled(false);
                    this.player.setSpeed(4000, 4000);
                }
                this.rebuildSpriteList();
            }
            saveStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order is label, name, sprite file, image file, active, map X/Y, screen X/Y, action. The
     * script is created before the name is set.
     */
    private void loadNpcs(final RecordFile saveStream) {
        try {
            for (int int1 = saveStream.readInt(), i = 0; i < int1; ++i) {
                final RouteSprite instance = new RouteSprite();
                instance.label = saveStream.readString();
                instance.owner = GameWorld.createScript(instance.label, instance);
                instance.setName(saveStream.readString());
                instance.loadSprite(saveStream.readString(), saveStream.readString());
                instance.setActive(saveStream.readBoolean());
                final int int2 = saveStream.readInt();
                final int int3 = saveStream.readInt();
                final int int4 = saveStream.readInt();
                final int int5 = saveStream.readInt();
                final int int6 = saveStream.readInt();
                instance.setMapPosition(int2, int3);
                instance.setScreenPosition(int4, int5);
                instance.setAction(int6);
                this.addNpc(instance);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pixel coordinates are snapped down to tiles: (37, 50) with 16 px tiles gives tile (2,3) and
     * screen (40,64). The type code picks the list: 44 enemy, 0 NPC, 33 route NPC, 77 listener, 55
     * overlay, 11 portal. Types 0 and 33 ignore an empty label. The result is always true.
     */
    public final boolean addObject(final int n, final int n2, final int n3, final String s) {
        // The label is trimmed first, so s must be non-null. The later null checks on label
        // therefore never fail.
        final String label = s.trim();
        if (n == 44) {
            this.spawnEnemy(null, label, n2 / BaseSprite.tileWidth, n3 / BaseSprite.tileHeight);
        }
        else {
            if (n == 0) {
                final RouteSprite instance = new RouteSprite();
                if (label != null) {
                    if (label.length() < 1) {
                        return true;
                    }
                    instance.label = label;
                    final MessageStream script = GameWorld.createScript(label, instance);
                    instance.owner = script;
                    instance.playSound("init", false);
                    final int n4 = n2 / BaseSprite.tileWidth;
                    final int n5 = n3 / BaseSprite.tileHeight;
                    instance.setScreenPosition(n4 * BaseSprite.tileWidth + 8, n5 * BaseSprite.tileHeight + 16);
                    instance.setMapPosition(n4, n5);
                    this.addNpc(instance);
                }
            }
            else if (n == 33) {
                final CycleRouteSprite instance2 = new CycleRouteSprite();
                if (label != null) {
                    if (label.length() < 1) {
                        return true;
                    }
                    instance2.label = label;
                    instance2.setListener(this);
                    final MessageStream script2 = GameWorld.createScript(label, instance2);
                    instance2.owner = script2;
                    instance2.playSound("init", false);
                    final int n6 = n2 / BaseSprite.tileWidth;
                    final int n7 = n3 / BaseSprite.tileHeight;
                    instance2.setScreenPosition(n6 * BaseSprite.tileWidth + 8, n7 * BaseSprite.tileHeight + 16);
                    instance2.setMapPosition(n6, n7);
                    this.addRouteNpc(instance2);
                }
            }
            else if (n == 77) {
                final ListenerSprite instance3 = new ListenerSprite();
                instance3.setListener(this);
                final MessageStream script3 = GameWorld.createScript(label, instance3);
                instance3.owner = script3;
                instance3.playSound("init", false);
                final int n8 = n2 / BaseSprite.tileWidth;
                final int n9 = n3 / BaseSprite.tileHeight;
                instance3.setScreenPosition(n8 * BaseSprite.tileWidth + 8, n9 * BaseSprite.tileHeight + 16);
                instance3.setMapPosition(n8, n9);
                this.triggers.addElement(instance3);
            }
            else if (n == 55) {
                final OverlaySprite instance4 = new OverlaySprite();
                final MessageStream script4 = GameWorld.createScript(label, instance4);
                instance4.owner = script4;
                instance4.playSound("init", false);
                final int n10 = n2 / BaseSprite.tileWidth;
                final int n11 = n3 / BaseSprite.tileHeight;
                instance4.setScreenPosition(n10 * BaseSprite.tileWidth + 8, n11 * BaseSprite.tileHeight + 16);
                instance4.setMapPosition(n10, n11);
                this.specialNpcs.addElement(instance4);
            }
            else if (n == 11) {
                final CommandSprite instance5 = new CommandSprite();
                instance5.label = label;
                final MessageStream script5 = GameWorld.createScript(label, instance5);
                instance5.owner = script5;
                instance5.setMapPosition(n2 / BaseSprite.tileWidth, n3 / BaseSprite.tileHeight);
                this.addPortal(instance5);
            }
        }
        return true;
    }

    /**
     * After the common fields come cycleIndex, mode and savedAction, then a count of route points
     * with two ints each. The route array is rebuilt at the stored length.
     */
    private void loadRouteNpcs(final RecordFile saveStream) {
        try {
            for (int int1 = saveStream.readInt(), i = 0; i < int1; ++i) {
                final CycleRouteSprite instance = new CycleRouteSprite();
                instance.setListener(this);
                instance.label = saveStream.readString();
                final MessageStream script = GameWorld.createScript(instance.label, instance);
                instance.owner = script;
                instance.playSound("init", false);
                final int int2 = saveStream.readInt();
                final int int3 = saveStream.readInt();
                final int int4 = saveStream.readInt();
                final int int5 = saveStream.readInt();
                final int int6 = saveStream.readInt();
                instance.setMapPosition(int2, int3);
                instance.setScreenPosition(int4, int5);
                instance.setAction(int6);
                instance.cycleIndex = saveStream.readInt();
                instance.mode = saveStream.readInt();
                instance.savedAction = saveStream.readInt();
                final int int7 = saveStream.readInt();
                instance.cycleRoute = new int[int7][2];
                for (int j = 0; j < int7; ++j) {
                    instance.cycleRoute[j][0] = saveStream.readInt();
                    instance.cycleRoute[j][1] = saveStream.readInt();
                }
                this.addRouteNpc(instance);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadScriptTiles(final RecordFile saveStream) {
        try {
            for (int int1 = saveStream.readInt(), i = 0; i < int1; ++i) {
                final ScriptTile scriptTile = new ScriptTile();
                scriptTile.setName(saveStream.readString());
                scriptTile.setPosition(saveStream.readInt(), saveStream.readInt());
                this.addScriptTile(scriptTile);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The modes differ in order and coverage. Mode 1 is scripted with input frozen. Mode 2 is a
     * camera pan with no triggers, clamp or sprite updates. Mode 3 is free roam and is the only
     * mode that updates enemies. Mode 4 follows focusTarget.
     */
    public final void update() {
        switch (this.focusMode) {
            case 1: {
                this.tileMap.update();
                this.updateNpcs();
                this.updateScriptNpcs();
                this.clampCamera();
                this.updateInput();
                this.updateSprites();
                this.updateRouteNpcs();
                break;
            }
            case 2: {
                this.tileMap.update();
                this.updateCamera();
                this.updateNpcs();
                this.updateInput();
                this.updateRouteNpcs();
                return;
            }
            case 3: {
                this.tileMap.update();
                this.updateNpcs();
                this.updateScriptNpcs();
                this.clampCamera();
                this.updateInput();
                this.updateSprites();
                this.updateRouteNpcs();
                for (int size = this.enemies.size(), i = 0; i < size; ++i) {
                    final ChaseSprite chaseSprite = (ChaseSprite) this.enemies.elementAt(i);
                    chaseSprite.update();
                    // an enemy that reaches the player's tile starts its touch script
                    if (this.player != null && chaseSprite.isActive() && !Sound.isEnabled() && chaseSprite.tileX == this.player.getMapX() && chaseSprite.tileY == this.player.getMapY()) {
                        chaseSprite.owner.start("touchScript", false);
                        // Focus mode 1 freezes player input (updateInput returns early) while the
                        // touch script runs.
                        this.focusMode = 1;
                        chaseSprite.setActive(false);
                        chaseSprite.startIdle();
                        final int mapX = this.player.getMapX();
                        final int mapY = this.player.getMapY();
                        this.player.setMapPosition(mapX, mapY);
                        this.player.setScreenPosition(mapX * 16 + 8, mapY * 16 + 16);
                        this.state = 1;
                        this.player.updateDirection();
                        return;
                    }
                }
                return;
            }
            case 4: {
                // Mode 4 re-targets every frame, so the camera follows a moving focus target.
                // Unlike updateCamera, reaching the target does not restore savedFocusMode; mode 4
                // stays until something sets another mode.
                this.setScrollLimits(Math.max(this.focusTarget.getScreenX() - GameView.getWidth() / 2, 0), Math.max(this.focusTarget.getScreenY() - GameView.getHeight() / 2, 0));
                boolean reachedX = false;
                boolean reachedY = false;
                if (this.tileMap.getOffsetY() != this.scrollLimitY) {
                    if (this.tileMap.getOffsetY() < this.scrollLimitY) {
                        this.tileMap.scroll(0, Math.min(this.cameraSpeedY, this.scrollLimitY - this.tileMap.getOffsetY()));
                    } else {
                        this.tileMap.scroll(0, Math.max(-this.cameraSpeedY, this.scrollLimitY - this.tileMap.getOffsetY()));
                    }
                } else {
                    reachedY = true;
                }
                if (this.tileMap.getOffsetX() != this.scrollLimitX) {
                    if (this.tileMap.getOffsetX() < this.scrollLimitX) {
                        this.tileMap.scroll(Math.min(this.cameraSpeedX, this.scrollLimitX - this.tileMap.getOffsetX()), 0);
                    } else {
                        this.tileMap.scroll(Math.max(-this.cameraSpeedX, this.scrollLimitX - this.tileMap.getOffsetX()), 0);
                    }
                } else {
                    reachedX = true;
                }
                if (reachedX && reachedY && this.pendingScript != null) {
                    this.pendingScript.setActive(true);
                    this.pendingScript = null;
                }
                this.tileMap.update();
                // updateCamera then runs against the same limits. Because both share scrollLimit,
                // the camera can advance twice per frame in this mode.
                this.updateCamera();
                this.updateNpcs();
                this.updateInput();
                this.updateRouteNpcs();
                return;
            }
        }
    }

    /**
     * The stored record is deleted first, then rewritten in the exact order loadMap reads. Missing
     * parent map names are written as "a" so the string count never changes.
     */
    public final void saveMap(final String name) {
        final RecordFile saveStream = new RecordFile();
        RecordFile.delete("mapMessage" + name);
        saveStream.open("mapMessage" + name, 6);
        try {
            saveStream.writeString(GameWorld.getMapName());
            saveStream.writeInt(this.player.getMapX());
            saveStream.writeInt(this.player.getMapY());
            // saveNpcs, saveEnemies and saveScriptTiles return early under a menu block without
            // writing their count. loadMap would then read the following fields out of place.
            this.saveNpcs(saveStream);
            this.saveRouteNpcs(saveStream);
            this.saveSprites(saveStream);
            this.saveEnemies(saveStream);
            this.saveScriptTiles(saveStream);
            saveStream.writeString(this.currentMapName);
            if (this.upMapName != null) {
                saveStream.writeString(this.upMapName);
            }
            else {
                saveStream.writeString("a");
            }
            if (this.upUpMapName != null) {
                saveStream.writeString(this.upUpMapName);
            }
            else {
                saveStream.writeString("a");
            }
            saveStream.writeInt(this.currentFloor);
            saveStream.writeInt(this.focusMode);
            saveStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateNpcs() {
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            ((CommandSprite) this.npcs.elementAt(i)).update();
        }
    }

    public final void render(final Graphics2 graphics) {
        switch (this.focusMode) {
            case 1: {
                this.tileMap.draw(graphics);
                break;
            }
            case 2: {
                this.tileMap.draw(graphics);
                break;
            }
            case 3: {
                this.tileMap.draw(graphics);
                break;
            }
            case 4: {
                this.tileMap.draw(graphics);
                break;
            }
        }
        // The three bands chain down the map: rows 3..10 up to column 15, rows 11..21 up to column
        // 11, and rows 22..24 up to column 7. They are checked once per frame, only while the
        // counter is exactly 24 and the fly sprite is off.
        if (Button.posionCount == 24 && !Sound.isEnabled()) {
            this.triggerArea(1, 15, 2, 10);
            this.triggerArea(1, 11, 10, 21);
            this.triggerArea(1, 7, 21, 24);
        }
    }

    public final void rebuildSpriteList() {
        final Vector screens = MapScene.getScreens();
        final int size = screens.size();
        final int size2 = this.npcs.size();
        final int size3 = this.triggers.size();
        final int size4 = this.specialNpcs.size();
        final int size5 = this.routeNpcs.size();
        final int size6 = this.enemies.size();
        // The array is sized for every list, including all screens. Screen 0 becomes the player
        // and sits at index 0, so the draw sort always sees the player alongside the NPCs.
        this.allSprites = new BaseSprite[size2 + size3 + size4 + size5 + size6 + size];
        // With no screens, player keeps its previous value and slot 0 is filled by the first NPC
        // instead.
        if (screens.size() > 0) {
            this.player = (MapScene) screens.elementAt(0);
            this.allSprites[0] = this.player;
        }
        for (int i = 1; i < size; ++i) {
            this.allSprites[i] = (MapScene) screens.elementAt(i);
        }
        for (int j = 0; j < size2; ++j) {
            this.allSprites[j + size] = (BaseSprite) this.npcs.elementAt(j);
        }
        for (int k = 0; k < size3; ++k) {
            this.allSprites[k + size2 + size] = (BaseSprite) this.triggers.elementAt(k);
        }
        for (int l = 0; l < size4; ++l) {
            this.allSprites[l + size2 + size3 + size] = (BaseSprite) this.specialNpcs.elementAt(l);
        }
        for (int n = 0; n < size5; ++n) {
            this.allSprites[n + size2 + size3 + size4 + size] = (BaseSprite) this.routeNpcs.elementAt(n);
        }
        for (int n2 = 0; n2 < size6; ++n2) {
            this.allSprites[n2 + size2 + size3 + size4 + size5 + size] = (BaseSprite) this.enemies.elementAt(n2);
        }
    }

    /**
     * Flying variant: it holds the same lists but leaves out the screens, so the player is not in
     * allSprites. The player is then drawn separately by the (-1,-1,-1) render pass while Sound is
     * enabled.
     */
    private void rebuildSpriteListNoEnemies() {
        final int size = this.npcs.size();
        final int size2 = this.triggers.size();
        final int size3 = this.specialNpcs.size();
        final int size4 = this.routeNpcs.size();
        final int size5 = this.enemies.size();
        // Enemies are still included despite the method's name, so "no enemies" here means only
        // "no player screens".
        this.allSprites = new BaseSprite[size + size2 + size3 + size4 + size5];
        for (int i = 0; i < size; ++i) {
            this.allSprites[i] = (BaseSprite) this.npcs.elementAt(i);
        }
        for (int j = 0; j < size2; ++j) {
            this.allSprites[j + size] = (BaseSprite) this.triggers.elementAt(j);
        }
        for (int k = 0; k < size3; ++k) {
            this.allSprites[k + size + size2] = (BaseSprite) this.specialNpcs.elementAt(k);
        }
        for (int n = 0; n < size4; ++n) {
            this.allSprites[n + size + size2 + size3] = (BaseSprite) this.routeNpcs.elementAt(n);
        }
        for (int n2 = 0; n2 < size5; ++n2) {
            this.allSprites[n2 + size + size2 + size3 + size4] = (BaseSprite) this.enemies.elementAt(n2);
        }
    }

    /**
     * Fires the area event only while the player is mid-step (state 2) inside the band. The first
     * argument is never read; the left edge is fixed at column 1. The row test is exclusive at the
     * top and inclusive at the bottom: triggerArea(1, 15, 2, 10) covers columns 1..15 and rows
     * 3..10.
     */
    private void triggerArea(final int n, final int n2, final int n3, final int n4) {
        if (this.player.getMapX() >= 1 && this.player.getMapX() <= n2 && this.player.getMapY() > n3 && this.player.getMapY() <= n4 && this.state == 2) {
            GameWorld.decreaseActorStamina();
        }
    }

    private void updateRouteNpcs() {
        for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
            ((CycleRouteSprite) this.routeNpcs.elementAt(i)).update();
        }
    }

    private void saveSprites(final RecordFile saveStream) {
        try {
            final int size = this.sprites.size();
            saveStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final BaseSprite baseSprite = (BaseSprite) this.sprites.elementAt(i);
                saveStream.writeString(baseSprite.getSpriteName());
                saveStream.writeString(baseSprite.getPngName());
                saveStream.writeInt(baseSprite.getScreenX());
                saveStream.writeInt(baseSprite.getScreenY());
                saveStream.writeInt(baseSprite.getSpriteState());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveEnemies(final RecordFile saveStream) {
        if (GameCanvas.verify18()) {
            return;
        }
        try {
            final int size = this.enemies.size();
            saveStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final ChaseSprite chaseSprite = (ChaseSprite) this.enemies.elementAt(i);
                saveStream.writeString(chaseSprite.label);
                saveStream.writeInt(chaseSprite.homeX);
                saveStream.writeInt(chaseSprite.homeY);
                saveStream.writeInt(chaseSprite.spawnX);
                saveStream.writeInt(chaseSprite.spawnY);
                saveStream.writeInt(chaseSprite.getSpriteState());
                saveStream.writeInt(chaseSprite.moveSpeedX);
                saveStream.writeInt(chaseSprite.ticksX);
                saveStream.writeInt(chaseSprite.moveSpeedY);
                saveStream.writeInt(chaseSprite.ticksY);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Layout is the counter, then values (length and entries) written twice, then flags (length
     * and entries). This mirrors loadTileData exactly.
     */
    private static void saveTileData(final RecordFile saveStream) {
        try {
            saveStream.writeInt(GameConfig.getMainEventNum());
            final int length = GameConfig.mainLabels.length;
            saveStream.writeInt(length);
            for (int i = 0; i < length; ++i) {
                saveStream.writeInt(GameConfig.mainLabels[i]);
            }
            final int length2 = GameConfig.mainLabels.length;
            saveStream.writeInt(length2);
            for (int i = 0; i < length2; ++i) {
                saveStream.writeInt(GameConfig.mainLabels[i]);
            }
            final int length3 = GameConfig.boxLabels.length;
            saveStream.writeInt(length3);
            for (int i = 0; i < length3; ++i) {
                saveStream.writeBoolean(GameConfig.boxLabels[i]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This record only covers tile data, the player's action and the flying flag. It is read back
     * by loadSave in the same order.
     */
    public final void saveGame(final String name) {
        final RecordFile saveStream = new RecordFile();
        RecordFile.delete("save" + name);
        saveStream.open("save" + name, 6);
        try {
            saveTileData(saveStream);
            saveStream.writeInt(this.player.getSpriteState());
            saveStream.writeBoolean(Sound.isEnabled());
            saveStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveNpcs(final RecordFile saveStream) {
        if (GameCanvas.verify19()) {
            return;
        }
        try {
            final int size = this.npcs.size();
            saveStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final RouteSprite routeSprite = (RouteSprite) this.npcs.elementAt(i);
                saveStream.writeString(routeSprite.label);
                saveStream.writeString(routeSprite.getName());
                saveStream.writeString(routeSprite.getSpriteName());
                saveStream.writeString(routeSprite.getPngName());
                saveStream.writeBoolean(routeSprite.isActive());
                saveStream.writeInt(routeSprite.getMapX());
                saveStream.writeInt(routeSprite.getMapY());
                saveStream.writeInt(routeSprite.getScreenX());
                saveStream.writeInt(routeSprite.getScreenY());
                saveStream.writeInt(routeSprite.getSpriteState());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The route length is written before the pairs so loadRouteNpcs can size the array. A null
     * cycleRoute throws and ends the write in the catch.
     */
    private void saveRouteNpcs(final RecordFile saveStream) {
        try {
            final int size = this.routeNpcs.size();
            saveStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final CycleRouteSprite cycleRouteSprite = (CycleRouteSprite) this.routeNpcs.elementAt(i);
                saveStream.writeString(cycleRouteSprite.label);
                saveStream.writeInt(cycleRouteSprite.getMapX());
                saveStream.writeInt(cycleRouteSprite.getMapY());
                saveStream.writeInt(cycleRouteSprite.getScreenX());
                saveStream.writeInt(cycleRouteSprite.getScreenY());
                saveStream.writeInt(cycleRouteSprite.getSpriteState());
                saveStream.writeInt(cycleRouteSprite.cycleIndex);
                saveStream.writeInt(cycleRouteSprite.mode);
                saveStream.writeInt(cycleRouteSprite.savedAction);
                saveStream.writeInt(cycleRouteSprite.cycleRoute.length);
                for (int length = cycleRouteSprite.cycleRoute.length, j = 0; j < length; ++j) {
                    saveStream.writeInt(cycleRouteSprite.cycleRoute[j][0]);
                    saveStream.writeInt(cycleRouteSprite.cycleRoute[j][1]);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveScriptTiles(final RecordFile saveStream) {
        if (GameCanvas.verify19()) {
            return;
        }
        try {
            final int size = this.scriptTiles.size();
            saveStream.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final ScriptTile scriptTile = (ScriptTile) this.scriptTiles.elementAt(i);
                saveStream.writeString(scriptTile.getName());
                saveStream.writeInt(scriptTile.getX());
                saveStream.writeInt(scriptTile.getY());
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both arguments are ignored; the speed always resets to 4 px per frame on each axis.
     */
    public final void resetCameraSpeed(final int n, final int n2) {
        this.cameraSpeedX = 4;
        this.cameraSpeedY = 4;
        this.cameraSpeedY = 4;
    }

    /**
     * Limits are capped at the far map edge. For a 40-tile-wide map at 16 px on a 240 px canvas,
     * maxX is 640 - 240 = 400. Callers already clamp the low side at 0 with Math.max.
     */
    private void setScrollLimits(final int x, final int y) {
        final int maxX = this.tileMap.getWidth() * BaseSprite.tileWidth - GameView.getWidth();
        final int maxY = this.tileMap.getHeight() * BaseSprite.tileHeight - GameView.getHeight();
        this.scrollLimitX = Math.min(maxX, x);
        this.scrollLimitY = Math.min(maxY, y);
    }

    public final void setState(final int n) {
        this.state = n;
    }

    public final void setFocusMode(final int n) {
        this.focusMode = n;
    }

    /**
     * The origin arguments are ignored; the viewport always starts at (0,0).
     */
    public final void setViewport(final int n, final int n2, final int width, final int height) {
        this.tileMap.setViewport(0, 0, width, height);
    }

    public final void setScrollBounds(final int n, final int n2, final int n3, final int n4) {
        if (GameCanvas.verify19()) {
            return;
        }
        this.boundTop = n;
        this.boundBottom = n2;
        this.boundLeft = n3;
        this.boundRight = n4;
    }

    public static void setPosionCount(final int posionCount) {
        Button.posionCount = posionCount;
    }

    /**
     * The loop leaves routeSprite on the last NPC when none matches the tile. Callers reach this
     * only after isFreeOfNpc found an active NPC there. With an empty list it is null.
     */
    private void triggerNpc(final int n, final int n2, final int n3) {
        RouteSprite routeSprite = null;
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            routeSprite = (RouteSprite) this.npcs.elementAt(i);
            if (routeSprite.getMapX() == n && routeSprite.getMapY() == n2) {
                break;
            }
        }
        // Facing argument n3 is the player's facing (0 down, 1 left, 2 up, 3 right). The NPC is
        // turned the opposite way, so 0 maps to action 2 and 1 maps to 3.
        switch (n3) {
            case 0: {
                routeSprite.setAction(2);
                break;
            }
            case 1: {
                routeSprite.setAction(3);
                break;
            }
            case 2: {
                routeSprite.setAction(0);
                break;
            }
            case 3: {
                routeSprite.setAction(1);
                break;
            }
        }
        routeSprite.owner.start("touchScript", false);
        this.focusMode = 1;
    }

    private void triggerRouteNpc(final int n, final int n2, final int n3) {
        CycleRouteSprite cycleRouteSprite = null;
        for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
            cycleRouteSprite = (CycleRouteSprite) this.routeNpcs.elementAt(i);
            if (cycleRouteSprite.getMapX() == n && cycleRouteSprite.getMapY() == n2) {
                break;
            }
        }
        // The current action is kept in savedAction before the sprite is turned toward the player,
        // so the route sprite can restore it after the touch script.
        cycleRouteSprite.savedAction = cycleRouteSprite.getSpriteState();
        cycleRouteSprite.setAnimation(2);
        switch (n3) {
            case 0: {
                cycleRouteSprite.setAction(2);
                break;
            }
            case 1: {
                cycleRouteSprite.setAction(3);
                break;
            }
            case 2: {
                cycleRouteSprite.setAction(0);
                break;
            }
            case 3: {
                cycleRouteSprite.setAction(1);
                break;
            }
        }
        cycleRouteSprite.owner.start("touchScript", false);
        this.focusMode = 1;
    }

    /** Talks to whatever stands in front of the player, or one tile further when the tile between is blocked. */
    private void autoMove() {
        final int spriteState = this.player.getSpriteState();
        int n;
        int n2;
        int n3;
        int n4;
        switch (spriteState) {
            case 0: {
                n = this.player.getMapX();
                n2 = this.player.getMapY() + 1;
                n3 = n;
                n4 = n2 + 1;
                break;
            }
            case 1: {
                n = this.player.getMapX() - 1;
                n2 = this.player.getMapY();
                n3 = n - 1;
                n4 = n2;
                break;
            }
            case 2: {
                n = this.player.getMapX();
                n2 = this.player.getMapY() - 1;
                n3 = n;
                n4 = n2 - 1;
                break;
            }
            case 3: {
                n = this.player.getMapX() + 1;
                n2 = this.player.getMapY();
                n3 = n + 1;
                n4 = n2;
                break;
            }
            // Walking states 4..7 and any other state do nothing; only the standing facings 0..3
            // can interact.
            default: {
                return;
            }
        }
        if (!this.isFreeOfNpc(n, n2)) {
            this.triggerNpc(n, n2, spriteState);
            return;
        }
        if (!this.isFreeOfRouteNpc(n, n2)) {
            this.triggerRouteNpc(n, n2, spriteState);
            return;
        }
        // The first pass only decides whether a portal is here. The second runs touchScript on
        // every portal on that tile, so stacked portals all fire.
        boolean b = false;
        for (int size = this.portals.size(), i = 0; i < size; ++i) {
            final CommandSprite commandSprite = (CommandSprite) this.portals.elementAt(i);
            if (commandSprite.getMapX() == n && commandSprite.getMapY() == n2) {
                b = true;
                break;
            }
        }
        if (b) {
            for (int size2 = this.portals.size(), j = 0; j < size2; ++j) {
                final CommandSprite commandSprite2 = (CommandSprite) this.portals.elementAt(j);
                if (commandSprite2.getMapX() == n && commandSprite2.getMapY() == n2) {
                    commandSprite2.owner.start("touchScript", false);
                    this.focusMode = 1;
                }
            }
            return;
        }
        // An NPC two tiles away is only reached when something blocks the tile in between; an open
        // gap does not count as "in front".
        if (!this.isFreeOfNpc(n3, n4) && !this.isWalkable(n, n2)) {
            this.triggerNpc(n3, n4, spriteState);
            return;
        }
        if (!this.isFreeOfRouteNpc(n3, n4) && !this.isWalkable(n, n2)) {
            this.triggerRouteNpc(n3, n4, spriteState);
        }
    }

    /**
     * This requires allSprites to be built. It ignores whether sprites are active, and it counts
     * the player too when the player is in the list.
     */
    public final boolean isFree(final int n, final int n2) {
        for (int length = this.allSprites.length, i = 0; i < length; ++i) {
            if (this.allSprites[i].getMapX() == n && this.allSprites[i].getMapY() == n2) {
                return false;
            }
        }
        return true;
    }
}
