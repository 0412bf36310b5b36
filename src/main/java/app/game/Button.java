/*
 * Runs one tile-map scene. It owns the map, the player screen stack taken from MapScene, and
 * separate lists of NPCs, cycling route NPCs, chasing enemies, trigger sprites, overlays, portals,
 * script tiles and plain sprites, and it receives placed objects through addObject. Scripts drive
 * it through handleCommand, which reads arguments from and writes results to a MessageStream; some
 * commands pause that stream until a route or camera pan ends. Each frame, update dispatches on
 * focusMode to step the map, the NPCs, the camera and player input, and input moves the player one
 * tile at a time through state 1 (waiting for keys) and state 2 (walking). Drawing depth-sorts a
 * combined array, allSprites, which must be rebuilt whenever the lists change, and saveMap/loadMap
 * and saveGame/loadSave write and read record stores field by field in matching order.
 */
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

    /**
     * When true, key 1024 in updateInput toggles flight, counted through pressCount. When false,
     * the same key opens the purchase panel with noteModel 3 instead. The isCanFly command reports
     * this flag to scripts.
     */
    public static boolean canFly;
    /**
     * Chooses the per-frame path in update. In mode 1, player input stops after player.update
     * while a script runs. Mode 2 pans the camera toward the scroll limits, mode 3 is free play
     * with enemy chasing and is what loadMap sets first, and mode 4 keeps the camera on
     * focusTarget. Touch scripts switch to 1, and scripts leave it through the setState command.
     */
    public int focusMode = 0;
    /**
     * Gates every key handled in state 1. The setControlAble and setState commands write it, and
     * key 256 toggles it through keyPressCount.
     */
    public boolean controllable = true;
    /**
     * Cycles 0, 1, 2, 0 on key 256. The first press while controllable makes it 1 and clears
     * controllable. On the next press the check at the top of state 1 restores control, and the
     * same frame then reaches the 256 branch (if no earlier key acted), making it 2 and resetting
     * it to 0.
     */
    public int keyPressCount;
    /**
     * Static, so it keeps its value across maps. It increases only when the player's tile passes
     * canStopAt: value 1 calls setPlayerFly, and value 2 lands and resets it to 0. Example: flying
     * with the count at 1 over a tile that fails canStopAt, a press leaves it at 1, and
     * setPlayerFly does nothing because the player is already flying.
     */
    public static int pressCount;
    /**
     * The three names form a history that setMapName shifts. Commands read the two older ones
     * back, and saveMap writes all three.
     */
    private String currentMapName;
    private String upMapName;
    private String upUpMapName;
    /**
     * Written by script. When it is 0, setMapName also moves upMapName into upUpMapName; on any
     * other floor upUpMapName is kept.
     */
    private int currentFloor;

    /**
     * ListenerSprite objects placed by addObject type 77 and given this object as listener. update
     * advances them only in modes 1 and 3.
     */
    private Vector triggers;
    /**
     * OverlaySprite objects from addObject type 55. After every completed step, updateInput shows
     * only those within three tiles of the player on both axes.
     */
    private Vector overlays;
    /**
     * CycleRouteSprite NPCs (type 33). Active ones block walking through isFreeOfRouteNpc, and the
     * player talks to them through triggerRouteNpc.
     */
    private Vector routeNpcs;
    /**
     * RouteSprite NPCs (type 0), looked up by name in findNpc. Active ones block movement and
     * landing, and the player talks to them through triggerNpc.
     */
    private Vector npcs;
    /**
     * Plain sprites from addArrow or a saved map. They are drawn beneath the sorted list and never
     * enter allSprites, so they are not depth-sorted and block nothing.
     */
    private Vector sprites;
    /**
     * ChaseSprite enemies (type 44). Only mode 3 updates them and checks whether one stands on the
     * player's tile.
     */
    private Vector enemies;
    /**
     * Named tiles whose main script starts when the player finishes a step onto them and the map
     * has no cell at that tile.
     */
    private Vector scriptTiles;
    /**
     * CommandSprite portals (type 11). They get no sprite and no screen position, and autoMove is
     * the only code that reaches them.
     */
    private Vector portals;
    /**
     * Given this object as listener and renderer in the constructor, and reset by clear.
     */
    private TileMap tileMap;
    private GameWorld world;
    /**
     * Script stream paused by a focus command whose wait flag was set. It is set active again once
     * the camera reaches its limits, and then cleared.
     */
    private MessageStream pendingScript;
    /**
     * Camera offset in pixels that modes 2 and 4 pan toward. It is written only through
     * setScrollLimits.
     */
    private int scrollLimitX;
    private int scrollLimitY;
    /**
     * Largest camera step per frame, in pixels on each axis. setCameraMoveSpeed changes it, and
     * resetCameraSpeed puts back 4.
     */
    private int cameraSpeedX = 4;
    private int cameraSpeedY = 4;
    /**
     * Sprite the camera centres on in mode 4, set by setFocusToNpc or setFocusToPlayer. Mode 4
     * reads it with no null check, so focusMode must not be 4 while it is null.
     */
    private RouteSprite focusTarget;
    /**
     * Leading party screen. rebuildSpriteList takes it from element 0 of MapScene.getScreens, and
     * loadMap creates it on first use; methods that use player without a null check need one of
     * these to have run first.
     */
    private MapScene player;
    /**
     * Flipped by key 2 in state 1.
     */
    private boolean toggled;
    /**
     * Screen-space box, in pixels, that clampCamera keeps the player inside by scrolling the map.
     */
    private int boundTop;
    private int boundBottom;
    private int boundLeft;
    private int boundRight;
    /**
     * Player movement state for updateInput. State 1 waits for keys; state 2 walks toward the
     * target set by a move method until isAtTarget reports arrival.
     */
    private int state;
    /**
     * The focusMode saved when a waiting focus command paused its script. updateCamera puts it
     * back after the pan.
     */
    private int savedFocusMode;
    /**
     * Combined draw and collision array built by rebuildSpriteList or rebuildSpriteListNoPlayer.
     * render sorts it in place every frame, and clear sets it to null until the next rebuild.
     */
    private BaseSprite[] allSprites;
    /**
     * Static and checked by render. At 24, while not flying, walking through three fixed areas
     * calls GameWorld.decreaseActorHp.
     */
    private static int poisonCount;


    /**
     * Every list starts empty and player and allSprites start null, so loadMap or a rebuild must
     * run before update, render or any command that touches the player.
     */
    public Button(final GameWorld world) {
        this.world = world;
        this.npcs = new Vector();
        this.triggers = new Vector();
        this.overlays = new Vector();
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
     * is left to the sort. reversed flips the order.
     */
    public final int compare(final Object first, final Object second, final int code, final boolean reversed) {
        // Any code other than 100 treats every pair as equal.
        if (code == 100) {
            final BaseSprite firstSprite = (BaseSprite) first;
            final BaseSprite secondSprite = (BaseSprite) second;
            if (!firstSprite.isActive() || !secondSprite.isActive()) {
                return 0;
            }
            if (firstSprite.getSpriteHandle() == null || secondSprite.getSpriteHandle() == null) {
                return 0;
            }
            // Smaller draw Y comes first unless reversed. render sorts with reversed false, so
            // sprites lower on the screen are drawn last, over those above them.
            if (firstSprite.getDrawY() < secondSprite.getDrawY()) {
                return reversed ? 1 : -1;
            }
            if (firstSprite.getDrawY() > secondSprite.getDrawY()) {
                return reversed ? -1 : 1;
            }
        }
        return 0;
    }

    private void addSprite(final BaseSprite baseSprite) {
        this.sprites.addElement(baseSprite);
    }

    /**
     * Builds an enemy at tile (mapX, mapY), runs its init script and adds it to enemies only, so
     * it is not drawn through allSprites until the list is rebuilt. messageStream may be null, as
     * it is when called from addObject.
     */
    private void spawnEnemy(final MessageStream messageStream, final String text, final int mapX, final int mapY) {
        final int size = this.enemies.size();
        // Looks for an enemy whose text is the very same String object, since == compares
        // references. Both outcomes create a new ChaseSprite, but only the branch with no match
        // sets homeX/homeY and tileX/tileY from the arguments.
        int existingIndex = -1;
        for (int i = 0; i < size; ++i) {
            if (((ChaseSprite) this.enemies.elementAt(i)).getText() == text) {
                existingIndex = i;
                break;
            }
        }
        ChaseSprite enemy;
        if (existingIndex == -1) {
            enemy = new ChaseSprite();
            enemy.homeX = mapX;
            enemy.homeY = mapY;
            enemy.tileX = mapX;
            enemy.tileY = mapY;
            // Anchors at the tile's horizontal centre and bottom edge: with 16-pixel tiles, tile
            // (3,2) gives (56,48). spawnX and spawnY copy that position for saveEnemies.
            enemy.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
            enemy.spawnX = enemy.getScreenX();
            enemy.spawnY = enemy.getScreenY();
            enemy.setText(text);
            // A calling script is paused here and stored as pendingEvent further down.
            if (messageStream != null) {
                messageStream.setActive(false);
            }
            enemy.label = text;
        } else {
            enemy = new ChaseSprite();
            enemy.label = text;
            enemy.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
            enemy.spawnX = enemy.getScreenX();
            enemy.spawnY = enemy.getScreenY();
            enemy.setText(text);
            if (messageStream != null) {
                messageStream.setActive(false);
            }
        }
        enemy.script = GameWorld.createScript(text, enemy);
        enemy.pendingEvent = messageStream;
        // init runs before setActive(true) and setMap(this) are applied to the new enemy.
        enemy.runScript("init", false);
        enemy.setActive(true);
        enemy.setMap(this);
        this.addEnemy(enemy);
    }

    private void addEnemy(final ChaseSprite chaseSprite) {
        this.enemies.addElement(chaseSprite);
    }

    /**
     * When GameCanvas.verify18() is true the tile is not kept. loadScriptTiles has already read
     * its fields by then, so the record stays aligned.
     */
    private void addScriptTile(final ScriptTile scriptTile) {
        if (GameCanvas.verify18()) {
            return;
        }
        this.scriptTiles.addElement(scriptTile);
    }

    private void addNpc(final RouteSprite routeSprite) {
        this.npcs.addElement(routeSprite);
    }

    private void addRouteNpc(final CycleRouteSprite routeNpc) {
        this.routeNpcs.addElement(routeNpc);
    }

    private void addPortal(final CommandSprite commandSprite) {
        this.portals.addElement(commandSprite);
    }

    /**
     * Updates only the plain sprites list; modes 1 and 3 call it.
     */
    private void updateSprites() {
        for (int size = this.sprites.size(), i = 0; i < size; ++i) {
            ((BaseSprite) this.sprites.elementAt(i)).update();
        }
    }

    /**
     * Dispatches one script command by name, reading arguments Y before X with names last, so each
     * branch's read order must match how the script supplied them. Results go back through
     * writeInt, writeString or writeBoolean. Commands that pause the stream with setActive(false)
     * hand it to a sprite as callback or keep it in pendingScript. Unknown names do nothing.
     */
    public final void handleCommand(final MessageStream messageStream, final String command) {
        // The first chain covers visibility, arrows, flight, control and player look. A name
        // handled here still falls through the checks below, none of which match it.
        if (command.equals("hideEnemy")) {
            for (int size = this.enemies.size(), i = 0; i < size; ++i) {
                ((ChaseSprite) this.enemies.elementAt(i)).setActive(false);
            }
        } else if (command.equals("showEnemy")) {
            for (int size = this.enemies.size(), i = 0; i < size; ++i) {
                ((ChaseSprite) this.enemies.elementAt(i)).setActive(true);
            }
        } else if (command.equals("hideRouteNpc")) {
            for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
                ((CycleRouteSprite) this.routeNpcs.elementAt(i)).setActive(false);
            }
        } else if (command.equals("showRouteNpc")) {
            for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
                ((CycleRouteSprite) this.routeNpcs.elementAt(i)).setActive(true);
            }
        } else if (command.equals("addArrow")) {
            // Reads the action, then tile Y and X, then the image and sprite file names.
            final int action = messageStream.readInt();
            final int mapY = messageStream.readInt();
            final int mapX = messageStream.readInt();
            final String imageName = messageStream.readString();
            final String spriteName = messageStream.readString();
            final String[] fileNames = {imageName, spriteName};
            // If loadFiles returns null, both entries stay null and createSprite receives no data.
            byte[][] data = new byte[2][];
            final byte[][] loaded = Guard.loadFiles(fileNames);
            if (loaded != null) {
                data = loaded;
            }
            final BaseSprite baseSprite = new BaseSprite();
            // The loaded array follows the fileNames order (name A, then B), but createSprite
            // receives them reversed as (B, A, data B, data A).
            baseSprite.createSprite(fileNames[1], fileNames[0], data[1], data[0]);
            // This is the tile centre, not the bottom-centre anchor used for NPCs: column mapX,
            // row mapY.
            baseSprite.setScreenPosition(mapX * BaseSprite.tileWidth + BaseSprite.tileWidth / 2, mapY * BaseSprite.tileHeight + BaseSprite.tileHeight / 2);
            baseSprite.setAction(action);
            // The arrow joins only the plain sprites list, so it is drawn under the sorted sprites
            // and is written by saveSprites.
            baseSprite.setActive(true);
            this.addSprite(baseSprite);
        } else if (command.equals("setMapCanFly")) {
            // The flag is read and discarded so the stream stays aligned; canFly does not change.
            messageStream.readBoolean();
        } else if (command.equals("setFocusPlayerFly")) {
            // Taking off rebuilds allSprites without the player screens, because the five-argument
            // render draws the flying player separately. It then swaps in the flight sprite and
            // raises speed from 4000 to 8000.
            if (messageStream.readBoolean()) {
                Sound.playFlySound();
                this.rebuildSpriteListNoPlayer();
                this.player.createSprite("/fly.sprite", "/fly.png", null, null);
                Sound.setFlying(true);
                this.player.setSpeed(8000, 8000);
            } else if (this.canStopAt(this.player.getMapX(), this.player.getMapY())) {
                this.rebuildSpriteList();
                this.player.createSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
                Sound.setFlying(false);
                this.player.setSpeed(4000, 4000);
            }
        } else if (command.equals("setControlAble")) {
            this.controllable = messageStream.readBoolean();
        } else if (command.equals("setFocusPlayerLook")) {
            // Frame is read before action. The look uses the shared npcface files, passing data[1]
            // (sprite) and data[0] (image) to match loadSprite's argument order.
            final int frame = messageStream.readInt();
            final int action = messageStream.readInt();
            final String imageName = "/npcface.png";
            final String spriteName = "/npcface.sprite";
            final String[] fileNames = {imageName, spriteName};
            byte[][] data = new byte[2][];
            final byte[][] loaded = Guard.loadFiles(fileNames);
            if (loaded != null) {
                data = loaded;
            }
            final NpcLook npcLook = new NpcLook();
            npcLook.loadSprite(spriteName, imageName, data[1], data[0], 0, 0);
            npcLook.setAction(action);
            npcLook.setFrame(frame);
            this.player.setLook(npcLook);
            this.player.setLookOffset(0, 0);
        } else if (command.equals("closeFocusPlayerLook")) {
            this.player.clearLook();
        } else if (command.equals("setFocusPlayerSpeed")) {
            final int speedY = messageStream.readInt();
            final int speedX = messageStream.readInt();
            this.player.setSpeed(speedX, speedY);
        }
        // From here each match returns at once.
        if (command.equals("showFocusPlayer")) {
            this.player.setActive(true);
            return;
        }
        if (command.equals("hideFocusPlayer")) {
            this.player.setActive(false);
            return;
        }
        if (command.equals("setFocusPlayerRoute")) {
            // With waitRoute set, the stream is paused and stored on the player as callback.
            // setCallbackPending receives the same flag either way. The route string is read only
            // after the flag.
            final boolean waitRoute = messageStream.readBoolean();
            if (waitRoute) {
                this.player.setCallback(messageStream);
                messageStream.setActive(false);
            }
            this.player.setCallbackPending(waitRoute);
            this.player.setRoute(messageStream.readString());
            return;
        }
        if (command.equals("setFocusPlayerAction")) {
            final int action = messageStream.readInt();
            this.player.setAction(action);
            return;
        }
        if (command.equals("getFocusPlayerAction")) {
            // Writes the player's current action. The move methods use 0–3 for facing down, left,
            // up and right, and 4–7 for walking in those directions.
            messageStream.writeInt(this.player.getSpriteState());
            return;
        }
        if (command.equals("getFocusPlayerSiteX")) {
            messageStream.writeInt(this.player.getMapX());
            return;
        }
        if (command.equals("getFocusPlayerSiteY")) {
            messageStream.writeInt(this.player.getMapY());
            return;
        }
        // Reads Y then X. The player is placed at the bottom-centre anchor with 16 pixels per tile
        // (tile (3,2) gives (56,48)) and shown. Every party screen in MapScene.getScreens is then
        // put on the same tile before syncChild.
        if (command.equals("setFocusPlayerSite")) {
            final int mapY = messageStream.readInt();
            final int mapX = messageStream.readInt();
            this.player.setMapPosition(mapX, mapY);
            this.player.setScreenPosition(mapX * 16 + 8, mapY * 16 + 16);
            this.player.setActive(true);
            for (int size = MapScene.getScreens().size(), i = 0; i < size; ++i) {
                final MapScene mapScene = (MapScene) MapScene.getScreens().elementAt(i);
                mapScene.setMapPosition(this.player.getMapX(), this.player.getMapY());
                mapScene.setScreenPosition(this.player.getScreenX(), this.player.getScreenY());
            }
            this.player.syncChild();
            return;
        }
        // Reads the wait flag, the route, then the NPC name. The stream is paused only when
        // waiting and the NPC exists; if findNpc returns null, the script carries on.
        if (command.equals("setNpcRoute")) {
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
        // Reads speedY, speedX, then the name; unknown names are ignored.
        if (command.equals("setNpcMoveSpeed")) {
            final int speedY = messageStream.readInt();
            final int speedX = messageStream.readInt();
            final RouteSprite npc = this.findNpc(messageStream.readString());
            if (npc != null) {
                npc.setSpeed(speedX, speedY);
            }
            return;
        }
        if (command.equals("setNpcAction")) {
            final int action = messageStream.readInt();
            final String name = messageStream.readString();
            final RouteSprite npc = this.findNpc(name);
            if (npc != null) {
                npc.setAction(action);
            }
            return;
        }
        // Same look setup as setFocusPlayerLook, but the files load only when the named NPC
        // exists.
        if (command.equals("setNpcLook")) {
            final int frame = messageStream.readInt();
            final int action = messageStream.readInt();
            final String name = messageStream.readString();
            final String imageName = "/npcface.png";
            final String spriteName = "/npcface.sprite";
            final RouteSprite npc = this.findNpc(name);
            if (npc != null) {
                final String[] fileNames = {imageName, spriteName};
                byte[][] data = new byte[2][];
                final byte[][] loaded = Guard.loadFiles(fileNames);
                if (loaded != null) {
                    data = loaded;
                }
                final NpcLook npcLook = new NpcLook();
                npcLook.loadSprite(spriteName, imageName, data[1], data[0], 0, 0);
                npcLook.setAction(action);
                npcLook.setFrame(frame);
                npc.setLook(npcLook);
                npc.setLookOffset(0, 0);
            }
            return;
        }
        if (command.equals("closeNpcLook")) {
            this.findNpc(messageStream.readString()).clearLook();
            return;
        }
        // Same as setNpcLook, but searches routeNpcs instead of npcs.
        if (command.equals("setRouteNpcLook")) {
            final int frame = messageStream.readInt();
            final int action = messageStream.readInt();
            final String name = messageStream.readString();
            final String imageName = "/npcface.png";
            final String spriteName = "/npcface.sprite";
            final RouteSprite routeNpc = this.findRouteNpc(name);
            if (routeNpc != null) {
                final String[] fileNames = {imageName, spriteName};
                byte[][] data = new byte[2][];
                final byte[][] loaded = Guard.loadFiles(fileNames);
                if (loaded != null) {
                    data = loaded;
                }
                final NpcLook npcLook = new NpcLook();
                npcLook.loadSprite(spriteName, imageName, data[1], data[0], 0, 0);
                npcLook.setAction(action);
                npcLook.setFrame(frame);
                routeNpc.setLook(npcLook);
                routeNpc.setLookOffset(0, 0);
            }
            return;
        }
        if (command.equals("closeRouteNpcLook")) {
            this.findRouteNpc(messageStream.readString()).clearLook();
            return;
        }
        // Reads the flag, then the name. An inactive NPC stops blocking movement and talk checks,
        // because isFreeOfNpc skips inactive entries.
        if (command.equals("setNpcAlive")) {
            final boolean alive = messageStream.readBoolean();
            this.findNpc(messageStream.readString()).setActive(alive);
            return;
        }
        // Reads Y, X, then the name, and places the NPC at the 16-pixel bottom-centre anchor
        // without changing its active flag.
        if (command.equals("setNpcSite")) {
            final int mapY = messageStream.readInt();
            final int mapX = messageStream.readInt();
            final RouteSprite npc = this.findNpc(messageStream.readString());
            npc.setMapPosition(mapX, mapY);
            npc.setScreenPosition(mapX * 16 + 8, mapY * 16 + 16);
            return;
        }
        // Centres the camera on the tile's top-left pixel. With 16-pixel tiles and a 240×320 view,
        // tile (20,10) gives pixel (320,160) and limits (200,0), after clamping at 0 here and at
        // the map edge in setScrollLimits. Only the waiting form switches to mode 2; otherwise the
        // limits change but the camera moves only if a panning mode is already running.
        if (command.equals("setFocusToSite")) {
            final boolean wait = messageStream.readBoolean();
            final int mapY = messageStream.readInt();
            final int mapX = messageStream.readInt();
            final int pixelY = mapY * BaseSprite.tileHeight;
            final int pixelX = mapX * BaseSprite.tileWidth;
            this.setScrollLimits(Math.max(pixelX - GameView.getWidth() / 2, 0), Math.max(pixelY - GameView.getHeight() / 2, 0));
            if (wait) {
                this.pendingScript = messageStream;
                this.savedFocusMode = this.focusMode;
                messageStream.setActive(false);
                this.focusMode = 2;
            }
            return;
        }
        // Mode 4 recomputes the target from the NPC's screen position every frame, so the camera
        // follows it while it walks. An unknown name leaves the mode and the stream unchanged.
        if (command.equals("setFocusToNpc")) {
            final boolean wait = messageStream.readBoolean();
            final RouteSprite npc = this.findNpc(messageStream.readString());
            if (npc != null) {
                if (wait) {
                    this.pendingScript = messageStream;
                    this.savedFocusMode = this.focusMode;
                    messageStream.setActive(false);
                }
                this.focusTarget = npc;
                this.focusMode = 4;
            }
            return;
        }
        // Same as setFocusToNpc with the player as target; nothing happens while player is null.
        if (command.equals("setFocusToPlayer")) {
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
        // The Y speed is read before X.
        if (command.equals("setCameraMoveSpeed")) {
            final int speedY = messageStream.readInt();
            this.cameraSpeedX = messageStream.readInt();
            this.cameraSpeedY = speedY;
            return;
        }
        // Sets focusMode, not the walking state, and gives control back.
        if (command.equals("setState")) {
            this.focusMode = messageStream.readInt();
            this.controllable = true;
            return;
        }
        // Reads Y, X, the label, then the type. Type 44 adds an enemy, 0 an NPC, 33 a route NPC
        // and 11 a portal; any other type reads its arguments and adds nothing. The new sprite
        // joins its own list only, so resetNpc or another rebuild is needed before it is drawn.
        if (command.equals("addNpc")) {
            final int mapY = messageStream.readInt();
            final int mapX = messageStream.readInt();
            final String label = messageStream.readString();
            final int type = messageStream.readInt();
            if (type == 44) {
                this.spawnEnemy(messageStream, label, mapX, mapY);
            } else if (type == 0) {
                // The stream is paused and stored as pendingEvent before init runs. The portal
                // branch leaves the stream running.
                messageStream.setActive(false);
                final RouteSprite npc = new RouteSprite();
                npc.pendingEvent = messageStream;
                npc.label = label;
                npc.script = GameWorld.createScript(label, npc);
                npc.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
                npc.setMapPosition(mapX, mapY);
                npc.runScript("init", false);
                this.addNpc(npc);
            } else if (type == 33) {
                messageStream.setActive(false);
                final CycleRouteSprite routeNpc = new CycleRouteSprite();
                routeNpc.pendingEvent = messageStream;
                routeNpc.label = label;
                routeNpc.script = GameWorld.createScript(label, routeNpc);
                routeNpc.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
                routeNpc.setMapPosition(mapX, mapY);
                routeNpc.setListener(this);
                routeNpc.runScript("init", false);
                this.addRouteNpc(routeNpc);
            } else if (type == 11) {
                final CommandSprite portal = new CommandSprite();
                portal.label = label;
                portal.script = GameWorld.createScript(label, portal);
                portal.setMapPosition(mapX, mapY);
                this.addPortal(portal);
            }
            return;
        }
        // Rebuilds with the player screens included, even while flying.
        if (command.equals("resetNpc")) {
            this.rebuildSpriteList();
            return;
        }
        // Reads Y, X, then the name. addScriptTile drops the tile when verify18 is true.
        if (command.equals("addScriptTile")) {
            final int mapY = messageStream.readInt();
            final int mapX = messageStream.readInt();
            final String name = messageStream.readString();
            final ScriptTile scriptTile = new ScriptTile();
            scriptTile.setName(name);
            scriptTile.setPosition(mapX, mapY);
            this.addScriptTile(scriptTile);
            return;
        }
        // Removes every tile with that name. Walking backwards keeps removeElementAt from shifting
        // an unvisited element into the index just checked.
        if (command.equals("deleteScriptTile")) {
            final String name = messageStream.readString();
            for (int i = this.scriptTiles.size() - 1; i >= 0; --i) {
                if (((ScriptTile) this.scriptTiles.elementAt(i)).getName().equals(name)) {
                    this.scriptTiles.removeElementAt(i);
                }
            }
            return;
        }
        // The NPC is deactivated and removed, and allSprites is rebuilt. The player is left out
        // while flying so the five-argument render is the only place it is drawn.
        if (command.equals("deleteNpc")) {
            final RouteSprite npc = this.findNpc(messageStream.readString());
            npc.setActive(false);
            this.npcs.removeElement(npc);
            if (!Sound.isFlying()) {
                this.rebuildSpriteList();
                return;
            }
            this.rebuildSpriteListNoPlayer();
            return;
        }
        // Removes every enemy; the command takes no arguments.
        if (command.equals("deleteEnemy")) {
            this.enemies.removeAllElements();
            if (!Sound.isFlying()) {
                this.rebuildSpriteList();
                return;
            }
            this.rebuildSpriteListNoPlayer();
            return;
        }
        if (command.equals("getUpMapName")) {
            messageStream.writeString(this.upMapName);
            return;
        }
        // Drops the last three characters of upMapName and appends "s", so "abcdef" becomes
        // "abcs". A name shorter than three characters makes substring throw.
        if (command.equals("getUpJudgeName")) {
            final String base = this.upMapName.substring(0, this.upMapName.length() - 3);
            messageStream.writeString(base + "s");
            return;
        }
        if (command.equals("setCurrentFloor")) {
            this.currentFloor = messageStream.readInt();
            return;
        }
        if (command.equals("getCurrentFloor")) {
            messageStream.writeInt(this.currentFloor);
            return;
        }
        if (command.equals("getUpUpMapName")) {
            messageStream.writeString(this.upUpMapName);
            return;
        }
        if (command.equals("getUpUpJudgeName")) {
            final String base = this.upUpMapName.substring(0, this.upUpMapName.length() - 3);
            messageStream.writeString(base + "s");
            return;
        }
        // Stores the count that render compares with 24.
        if (command.equals("setPosion")) {
            Button.poisonCount = messageStream.readInt();
            return;
        }
        if (command.equals("getPosion")) {
            messageStream.writeInt(Button.poisonCount);
            return;
        }
        if (command.equals("isCanFly")) {
            messageStream.writeBoolean(Button.canFly);
        }
    }

    /** Moves the camera one step toward the scroll limits; resumes the waiting script once reached. */
    private void updateCamera() {
        // Each axis moves at most cameraSpeed pixels and never overshoots. With offset 10, limit
        // 17 and speed 4, the steps are +4 then +3, and only the third call marks that axis as
        // reached. The script therefore resumes on a call in which neither axis moved.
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
     * Empties every list and releases the sprite data of everything in allSprites except the
     * player, so the player and its loaded sprite survive a map change. The player field itself
     * stays set.
     */
    public final void clear() {
        this.npcs.removeAllElements();
        this.triggers.removeAllElements();
        this.overlays.removeAllElements();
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
     * Draw hook taking three codes. (-1,-1,-1) draws the flying player and then every sprite's
     * look over the map. (1, any, positive), (1, ≤0, -1) and (100,100,100) run the full pass of
     * plain sprites followed by the depth-sorted allSprites. Any other codes draw nothing.
     */
    public final void render(final Graphics2 graphics, final int n, final int n2, final int n3, final TileMap tileMap) {
        if (n == -1 && n2 == -1 && n3 == -1) {
            if (Sound.isFlying()) {
                this.player.render(graphics, this.player.getScreenX() - tileMap.getOffsetX(), this.player.getScreenY() - tileMap.getOffsetY());
            }
        }
        if (n != 1 || n3 <= 0) {
            if (n != 1 || n3 != -1 || n2 > 0) {
                if (n != 100 || n2 != 100 || n3 != 100) {
                    if (n == -1 && n2 == -1 && n3 == -1) {
                        for (int length = this.allSprites.length, i = 0; i < length; ++i) {
                            this.allSprites[i].renderLook(graphics, this.allSprites[i].getScreenX() - tileMap.getOffsetX(), this.allSprites[i].getScreenY() - tileMap.getOffsetY());
                        }
                    }
                    return;
                }
            }
        }
        // The full pass needs at least one entry in allSprites; with an empty array even the plain
        // sprites are skipped.
        if (this.allSprites == null || this.allSprites.length < 1) {
            return;
        }
        // Plain sprites are offset by this.tileMap, while the sorted pass below uses the tileMap
        // argument.
        for (int size = this.sprites.size(), j = 0; j < size; ++j) {
            final BaseSprite baseSprite = (BaseSprite) this.sprites.elementAt(j);
            baseSprite.render(graphics, baseSprite.getScreenX() - this.tileMap.getOffsetX(), baseSprite.getScreenY() - this.tileMap.getOffsetY());
        }
        // Sorting in place with code 100 orders allSprites by draw Y, and the new order stays for
        // later frames.
        ImageLoader.sort(this.allSprites, 0, this.allSprites.length - 1, false, 100, this);
        for (int length2 = this.allSprites.length, k = 0; k < length2; ++k) {
            this.allSprites[k].render(graphics, this.allSprites[k].getScreenX() - tileMap.getOffsetX(), this.allSprites[k].getScreenY() - tileMap.getOffsetY());
        }
        graphics.flush();
    }

    /**
     * Takes off from any tile, which is what pressCount 1 leads to. It does nothing when already
     * flying or when verify18 is true.
     */
    public final void setPlayerFly() {
        if (GameCanvas.verify18()) {
            return;
        }
        if (!Sound.isFlying()) {
            Sound.playFlySound();
            // The action is read before the sprite swap and applied again after it, so the player
            // keeps facing the same way.
            final int spriteState = this.player.getSpriteState();
            this.rebuildSpriteListNoPlayer();
            this.player.createSprite("/fly.sprite", "/fly.png", null, null);
            this.player.setAction(spriteState);
            Sound.setFlying(true);
            this.player.setSpeed(8000, 8000);
        }
    }

    /**
     * Runs once per frame from update. player.update runs first even in mode 1; the method then
     * returns when focusMode is 1 or player.moving is set. State 1 acts on at most one key per
     * frame, in the order 1024, left, right, down, up, 2, 262144, 524288, 256. State 2 finishes
     * the current step.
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
                // An uncontrollable player gets control back only through key 256 while
                // keyPressCount is 1, which is where the first press of that key left it.
                if (GameView.isKeyPressed(256) && !this.controllable && this.keyPressCount == 1) {
                    this.controllable = true;
                }
                if (this.controllable) {
                    if (GameView.isKeyPressed(1024)) {
                        if (Button.canFly) {
                            final int mapX = this.player.getMapX();
                            final int mapY = this.player.getMapY();
                            if (this.canStopAt(mapX, mapY)) {
                                ++Button.pressCount;
                            }
                            if (Button.pressCount == 1) {
                                this.setPlayerFly();
                            } else if (Button.pressCount == 2) {
                                Button.pressCount = 0;
                                if (this.canStopAt(mapX, mapY)) {
                                    final int spriteState = this.player.getSpriteState();
                                    this.rebuildSpriteList();
                                    this.player.createSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
                                    this.player.setAction(spriteState);
                                    Sound.setFlying(false);
                                    this.player.setSpeed(4000, 4000);
                                }
                            }
                        } else {
                            // Without flight, key 1024 opens the purchase panel with noteModel 3
                            // and a single item.
                            PurchaseScreen.noteModel = 3;
                            PurchaseScreen.itemCount = 1;
                            GameWorld.purchasePanel.init();
                        }
                        return;
                    }
                    // Movement keys are tested as held, not pressed, so holding one keeps starting
                    // steps. State 2 also continues a step in the same direction while its key
                    // stays held.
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
                        // and the last row uses shadowFrame 10. The neighbour links wrap top to
                        // bottom.
                        this.world.syncLists();
                        final GameCanvas canvas = GameWorld.sceneManager;
                        // A new ItemListScreen is built on every menu press. Its button image
                        // falls back to HudPainter.mainMenuImage when null, and both shadow and
                        // highlight use that image.
                        canvas.mainScreen = new ItemListScreen();
                        final ItemListScreen itemScreen = canvas.mainScreen;
                        if (itemScreen.buttonImage == null) {
                            itemScreen.buttonImage = HudPainter.mainMenuImage;
                        }
                        final OverlayPainter appearance = new OverlayPainter();
                        appearance.setShadowImage(itemScreen.buttonImage);
                        appearance.setHighlightImage(itemScreen.buttonImage);
                        final MenuItem statusItem = new MenuItem();
                        statusItem.setShadowSize(26, 13);
                        statusItem.setMenu(itemScreen);
                        statusItem.label = "\u72b6\u6001";
                        statusItem.setShadow(appearance);
                        statusItem.setHighlightFrame(5);
                        statusItem.shadowFrame = 0;
                        statusItem.setPosition(5, 10);
                        itemScreen.addItem(statusItem);
                        final MenuItem skillItem = new MenuItem();
                        skillItem.setShadowSize(26, 13);
                        skillItem.setMenu(itemScreen);
                        skillItem.label = "\u6280\u80fd";
                        skillItem.setShadow(appearance);
                        skillItem.setHighlightFrame(6);
                        skillItem.shadowFrame = 1;
                        skillItem.setPosition(5, 30);
                        itemScreen.addItem(skillItem);
                        final MenuItem equipItem = new MenuItem();
                        equipItem.setShadowSize(26, 13);
                        equipItem.setMenu(itemScreen);
                        equipItem.label = "\u88c5\u5907";
                        equipItem.setShadow(appearance);
                        equipItem.setHighlightFrame(7);
                        equipItem.shadowFrame = 2;
                        equipItem.setPosition(5, 50);
                        itemScreen.addItem(equipItem);
                        final MenuItem propItem = new MenuItem();
                        propItem.setShadowSize(26, 13);
                        propItem.setMenu(itemScreen);
                        propItem.label = "\u9053\u5177";
                        propItem.setShadow(appearance);
                        propItem.setHighlightFrame(8);
                        propItem.shadowFrame = 3;
                        propItem.setPosition(5, 70);
                        itemScreen.addItem(propItem);
                        final MenuItem settingsItem = new MenuItem();
                        settingsItem.setShadowSize(26, 13);
                        settingsItem.setMenu(itemScreen);
                        settingsItem.label = "\u8bbe\u7f6e";
                        settingsItem.setShadow(appearance);
                        settingsItem.setHighlightFrame(9);
                        settingsItem.shadowFrame = 4;
                        settingsItem.setPosition(5, 90);
                        itemScreen.addItem(settingsItem);
                        final MenuItem missionItem = new MenuItem();
                        missionItem.setShadowSize(26, 13);
                        missionItem.setMenu(itemScreen);
                        missionItem.label = "\u4efb\u52a1";
                        missionItem.setShadow(appearance);
                        missionItem.setHighlightFrame(11);
                        missionItem.shadowFrame = 10;
                        missionItem.setPosition(5, 110);
                        itemScreen.addItem(missionItem);
                        statusItem.setNeighbors(missionItem, skillItem, null, null);
                        skillItem.setNeighbors(statusItem, equipItem, null, null);
                        equipItem.setNeighbors(skillItem, propItem, null, null);
                        propItem.setNeighbors(equipItem, settingsItem, null, null);
                        settingsItem.setNeighbors(propItem, missionItem, null, null);
                        missionItem.setNeighbors(settingsItem, statusItem, null, null);
                        // The selection is refreshed only after every neighbour link exists. The
                        // canvas and its main screen are set to state 0 before the midlet switches
                        // to the party menu state.
                        itemScreen.refreshSelection();
                        canvas.mainScreen.state = 0;
                        canvas.mainScreen.setListener(canvas);
                        canvas.state = 0;
                        HudPainter.setParty(canvas.members);
                        GameView.setState(GameWorld.MIDLET_STATE_PARTY_MENU);
                        return;
                    }
                    // Key 524288 opens the purchase panel with noteModel 1 and item count 4.
                    if (GameView.isKeyPressed(524288)) {
                        PurchaseScreen.noteModel = 1;
                        PurchaseScreen.itemCount = 4;
                        GameWorld.purchasePanel.init();
                        return;
                    }
                    // When the count reaches 2 it resets to 0 and control stays on.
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
            // Runs on every frame of a step, and arrival is handled only once isAtTarget is true.
            // On arrival, nearby overlays are shown, then a map cell script or matching script
            // tiles run; otherwise a held key in the walking direction chains the next step.
            // advance and moveTowardTarget run on every frame in this state.
            case 2: {
                if (this.player.isAtTarget()) {
                    this.player.resetAccumulators();
                    final int mapX = this.player.getMapX();
                    final int mapY = this.player.getMapY();
                    for (int size = this.overlays.size(), i = 0; i < size; ++i) {
                        final OverlaySprite overlaySprite = (OverlaySprite) this.overlays.elementAt(i);
                        // Shows overlays within three tiles on both axes, a 7×7 box. With the
                        // player at (10,10), an overlay at (13,7) is shown and one at (14,10) is
                        // hidden.
                        if (Math.abs(mapX - overlaySprite.getMapX()) < 4 && Math.abs(mapY - overlaySprite.getMapY()) < 4) {
                            overlaySprite.visible = true;
                        } else {
                            overlaySprite.visible = false;
                        }
                    }
                    // A map cell wins over script tiles. Its script object is created anew on each
                    // arrival, and starting it sets focusMode 1, so input stops until the script
                    // changes mode.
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
                        // Every script tile on this tile starts, not only the first. Each tile
                        // creates its script object once and then reuses it.
                        for (int i = 0; i < this.scriptTiles.size(); ++i) {
                            final ScriptTile scriptTile = (ScriptTile) this.scriptTiles.elementAt(i);
                            if (scriptTile.getX() == mapX2 && scriptTile.getY() == mapY2) {
                                this.state = 1;
                                this.focusMode = 1;
                                this.player.updateDirection();
                                if (scriptTile.script == null) {
                                    scriptTile.script = GameWorld.createScriptFor(scriptTile.getName(), scriptTile);
                                }
                                scriptTile.script.start("main", false);
                            }
                        }
                        // This switch runs even after a script tile has started, so a held key can
                        // still begin the next step. Walking action 4 pairs with the down key, 5
                        // with left, 6 with up and 7 with right; releasing the key ends in state 1
                        // with updateDirection.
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
                // Both calls run on every state-2 frame, including the arrival frame after a new
                // target was set.
                this.player.advance();
                this.player.moveTowardTarget();
                return;
            }
        }
    }

    /**
     * Tries one step down, checking in this order. An active NPC below (ignored while flying)
     * turns the player down, stops it, and talks when controlMode is 1. Otherwise a walkable tile
     * starts the step, or the player only turns if both diagonals below are walkable. Failing
     * that, a side slide is tried when the tile below is impassable, and the last case turns and
     * stops.
     */
    private void moveDown() {
        if (GameCanvas.verify19()) {
            return;
        }
        if (!this.isFreeOfNpc(this.player.getMapX(), this.player.getMapY() + 1) && !Sound.isFlying()) {
            this.player.setAction(0);
            this.state = 1;
            if (GameView.controlMode == 1) {
                this.autoMove();
            }
        } else if (this.isWalkable(this.player.getMapX(), this.player.getMapY() + 1)) {
            // moveChild receives the tile being left, because setMapPosition to the new tile runs
            // only after it.
            this.player.faceTarget(this.player.getScreenX(), this.player.getScreenY());
            this.player.moveChild(this.player.getMapX(), this.player.getMapY());
            this.player.setAction(4);
            this.player.setMapPosition(this.player.getMapX(), this.player.getMapY() + 1);
            // The map position changes at once and the screen target is one tile lower. State 2
            // makes updateInput walk toward it, and arrival checks then use the new tile.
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
            // Corner slide. At (5,5), with (5,6) blocked by the map, (4,5) and (4,6) walkable and
            // (6,6) not walkable, the player steps left to (4,5) instead. The earlier diagonal
            // test prevents the slide when both (4,6) and (6,6) are open.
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
     * Left-hand counterpart of moveDown, sliding up or down around a corner. When no branch
     * applies, the player's action and state are left unchanged.
     */
    private void moveLeft() {
        if (GameCanvas.verify18()) {
            return;
        }
        if (!this.isFreeOfNpc(this.player.getMapX() - 1, this.player.getMapY()) && !Sound.isFlying()) {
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

    /**
     * Right-hand counterpart of moveDown, sliding up or down around a corner, and ending with a
     * turn to action 3 and state 1 when nothing else applies.
     */
    private void moveRight() {
        if (!this.isFreeOfNpc(this.player.getMapX() + 1, this.player.getMapY()) && !Sound.isFlying()) {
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

    /**
     * Upward counterpart of moveDown, sliding left or right around a corner.
     */
    private void moveUp() {
        if (GameCanvas.verify18()) {
            return;
        }
        if (!this.isFreeOfNpc(this.player.getMapX(), this.player.getMapY() - 1) && !Sound.isFlying()) {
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

    /**
     * Only modes 1 and 3 call this.
     */
    private void updateScriptNpcs() {
        for (int size = this.triggers.size(), i = 0; i < size; ++i) {
            ((ListenerSprite) this.triggers.elementAt(i)).update();
        }
    }

    /**
     * Scrolls so the player's position relative to the map offset stays inside the bounds box.
     * Example: with vertical bounds 144–176, screenY 400 and offsetY 200 give a relative 200, so
     * the map scrolls by 24 and the player sits at 176. Does nothing before a player exists.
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

    /**
     * Matches by getName and returns the first hit, or null when none matches.
     */
    private RouteSprite findRouteNpc(final String name) {
        for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
            final RouteSprite routeNpc = (RouteSprite) this.routeNpcs.elementAt(i);
            if (routeNpc.getName().equals(name)) {
                return routeNpc;
            }
        }
        return null;
    }

    /**
     * Returns 0 while no player exists; getPlayerY does the same.
     */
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
     * Reads the image and sprite data from the Guard archive under Guard.key, in that order, and
     * builds a Sprite from them. If Guard.open gives null, both arrays stay null; if load gives
     * null, both become empty arrays. An exception is printed and the Sprite is still built from
     * whatever was read.
     */
    public static Sprite loadFile(final String spriteName, final String imageName) {
        byte[] imageData = null;
        byte[] spriteData = null;
        final String[] fileNames = new String[2];
        fileNames[0] = imageName;
        fileNames[1] = spriteName;
        try {
            final Guard guard = Guard.open(Guard.key);
            final byte[][] empty = new byte[2][0];
            if (guard != null) {
                byte[][] all;
                if ((all = guard.load(fileNames)) == null) {
                    all = empty;
                }
                imageData = all[0];
                spriteData = all[1];
                guard.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new Sprite(spriteName, imageName, spriteData, imageData);
    }

    /**
     * Shifts the name history. With current A, up B, upUp C and floor 0, setMapName("D") leaves D,
     * A, B; on any other floor it leaves D, A, C.
     */
    public final void setMapName(final String mapName) {
        switch (this.currentFloor) {
            case 0:
                this.upUpMapName = this.upMapName;
                break;
            default:
                break;
        }
        this.upMapName = this.currentMapName;
        this.currentMapName = mapName;
    }

    /**
     * Returns the first NPC whose getName matches, or null.
     */
    private RouteSprite findNpc(final String name) {
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            final RouteSprite npc = (RouteSprite) this.npcs.elementAt(i);
            if (npc.getName().equals(name)) {
                return npc;
            }
        }
        return null;
    }

    public static int getPoisonCount() {
        return Button.poisonCount;
    }

    /**
     * Sends a stationary trigger sprite one tile. Its action (0/4 down, 1/5 left, 2/6 up, 3/7
     * right) sets a preference order: down tries D, R, L, U; left tries L, U, D, R; up tries U, R,
     * L, D; right tries R, U, D, L. The first tile canMoveTo accepts gets a one-tile route. If
     * none is open, or the sprite is moving, nothing changes.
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

    /**
     * True whenever the player is not flying.
     */
    public final boolean isIdle() {
        if (!Sound.isFlying()) {
            return true;
        }
        return false;
    }

    /**
     * Landing test: the tile must be inside the map, passable, free of event tiles in every layer
     * and free of active NPCs. When verify18 is true every tile is refused.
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
     * Refuses the player's own tile as well as any tile isWalkable refuses.
     */
    private boolean canMoveTo(final int x, final int y) {
        if (this.player.getMapX() == x && this.player.getMapY() == y) {
            return false;
        }
        if (!this.isWalkable(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * Tiles outside the map are refused even while flying; inside it, flight skips every other
     * check. Otherwise the tile must pass isPassable (map layers, event blocking, NPCs) and hold
     * no active route NPC. Each while(true) runs its body once.
     */
    private boolean isWalkable(final int x, final int y) {
        if (x >= 0 && y >= 0 && x <= this.tileMap.getWidth() - 1 && y <= this.tileMap.getHeight() - 1) {
            if (Sound.isFlying()) {
                return true;
            }
            final boolean passable = this.isPassable(x, y);
            while (true) {
                if (passable) {
                    break;
                }
                return false;
            }
            final boolean freeOfNpc = this.isFreeOfNpc(x, y);
            while (true) {
                if (!freeOfNpc) {
                    return false;
                }
                final boolean freeOfRouteNpc = this.isFreeOfRouteNpc(x, y);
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
     * Inactive NPCs never block.
     */
    private boolean isFreeOfNpc(final int x, final int y) {
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            final CommandSprite commandSprite = (CommandSprite) this.npcs.elementAt(i);
            if (commandSprite.getMapX() == x && commandSprite.getMapY() == y && commandSprite.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test for route NPCs. When verify19 is true every tile counts as occupied.
     */
    private boolean isFreeOfRouteNpc(final int x, final int y) {
        if (GameCanvas.verify19()) {
            return false;
        }
        for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
            final CycleRouteSprite cycleRouteSprite = (CycleRouteSprite) this.routeNpcs.elementAt(i);
            if (cycleRouteSprite.getMapX() == x && cycleRouteSprite.getMapY() == y && cycleRouteSprite.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A tile in any layer with level above 0 counts as an event; coordinates outside the map never
     * do.
     */
    private boolean hasTileEvent(final int x, final int y) {
        if (x >= 0 && y >= 0 && x <= this.tileMap.getWidth() - 1 && y <= this.tileMap.getHeight() - 1) {
            for (int layerCount = this.tileMap.getLayerCount(), i = 0; i < layerCount; ++i) {
                final Tile tile = this.tileMap.tileAt(i, x, y);
                if (tile != null && tile.getLevel() > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Null layer entries are ignored, so a cell with no tiles is passable. Route NPCs are not
     * checked here; isWalkable adds that check.
     */
    public final boolean isPassable(final int x, final int y) {
        if (x >= 0 && y >= 0 && x <= this.tileMap.getWidth() - 1 && y <= this.tileMap.getHeight() - 1) {
            for (int layerCount = this.tileMap.getLayerCount(), i = 0; i < layerCount; ++i) {
                final Tile tile = this.tileMap.tileAt(i, x, y);
                if (tile != null && !tile.isPassable()) {
                    return false;
                }
            }
        }
        else {
            return false;
        }
        // Event tiles block only while the static TileMap.blockEvents flag is set.
        if (TileMap.blockEvents && this.hasTileEvent(x, y)) {
            return false;
        }
        if (!this.isFreeOfNpc(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * After a count, reads sprite name, image name, screen X, screen Y and action for each sprite,
     * mirroring saveSprites. An exception ends this list, and loadMap goes on reading the next
     * list from wherever the stream stopped.
     */
    private void loadSprites(final RecordFile saveStream) {
        try {
            for (int count = saveStream.readInt(), i = 0; i < count; ++i) {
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
     * Reads the ten fields saveEnemies writes, in the same order. Tile coordinates are reset to
     * home, init runs after setMap, and setActive is not called here.
     */
    private void loadEnemies(final RecordFile saveStream) {
        try {
            for (int count = saveStream.readInt(), i = 0; i < count; ++i) {
                final ChaseSprite enemy = new ChaseSprite();
                enemy.label = saveStream.readString();
                final int homeX = saveStream.readInt();
                final int homeY = saveStream.readInt();
                final int spawnX = saveStream.readInt();
                final int spawnY = saveStream.readInt();
                final int action = saveStream.readInt();
                enemy.moveSpeedX = saveStream.readInt();
                enemy.ticksX = saveStream.readInt();
                enemy.moveSpeedY = saveStream.readInt();
                enemy.ticksY = saveStream.readInt();
                enemy.homeX = homeX;
                enemy.homeY = homeY;
                // tileX and tileY start at the home tile, because the record holds only home and
                // spawn positions.
                enemy.tileX = enemy.homeX;
                enemy.tileY = enemy.homeY;
                enemy.spawnX = spawnX;
                enemy.spawnY = spawnY;
                enemy.setScreenPosition(enemy.spawnX, enemy.spawnY);
                enemy.setAction(action);
                enemy.setMap(this);
                enemy.script = GameWorld.createScript(enemy.label, enemy);
                enemy.runScript("init", false);
                this.addEnemy(enemy);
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
            final int mainCount = saveStream.readInt();
            GameConfig.mainLabels = new int[mainCount];
            for (int i = 0; i < mainCount; ++i) {
                GameConfig.mainLabels[i] = saveStream.readInt();
            }
            final int repeatedCount = saveStream.readInt();
            GameConfig.mainLabels = new int[repeatedCount];
            for (int i = 0; i < repeatedCount; ++i) {
                GameConfig.mainLabels[i] = saveStream.readInt();
            }
            final int boxCount = saveStream.readInt();
            GameConfig.boxLabels = new boolean[boxCount];
            for (int i = 0; i < boxCount; ++i) {
                GameConfig.boxLabels[i] = saveStream.readBoolean();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the named map through Guard.key.
     */
    public final void loadTileMap(final String name) {
        this.tileMap.load(name, Guard.key);
    }

    /**
     * The record must be read in the order saveMap wrote it: map name, player tile X and Y, NPCs,
     * route NPCs, sprites, enemies, script tiles, then map names, floor and focus mode. A mismatch
     * in any list misaligns every later read.
     */
    public final void loadMap(final String name) {
        final RecordFile saveStream = new RecordFile();
        // If no saved record opens, the method returns and nothing is cleared.
        if (!saveStream.open("mapMessage" + name, 1)) {
            return;
        }
        try {
            final String mapName = saveStream.readString();
            final int mapX = saveStream.readInt();
            final int mapY = saveStream.readInt();
            // Clearing comes after the first three reads, so a failure in those reads leaves the
            // old map in place.
            this.clear();
            Sprite.reset();
            this.setMapName(mapName);
            this.loadTileMap(mapName);
            GameWorld.mapName = mapName;
            this.resetCameraSpeed(4, 4);
            this.setViewport(0, 0, GameView.getWidth(), GameView.getHeight());
            // The bounds form a 32-pixel box around the screen centre: a 240×320 view gives top
            // 144, bottom 176, left 104 and right 136. focusMode 3 is set here, but the saved
            // value read at the end replaces it.
            this.setScrollBounds(GameView.getHeight() / 2 - 16, GameView.getHeight() / 2 + 16, GameView.getWidth() / 2 - 16, GameView.getWidth() / 2 + 16);
            this.focusMode = 3;
            // The player and its screen list are created only on the first load, from /person.db,
            // and reused on later loads.
            if (this.player == null) {
                MapScene.getScreens().removeAllElements();
                final MapScene mapScene = new MapScene();
                mapScene.setName("\u536b\u9053");
                mapScene.loadScreen("/person.db", (byte[]) null);
                this.player = mapScene;
                MapScene.push(mapScene);
            }
            this.player.setMapPosition(mapX, mapY);
            // With the hard-coded 16 pixels, tile (3,2) gives (56,48). clampCamera then scrolls so
            // the player is inside the bounds before any NPC is read.
            this.player.setScreenPosition(mapX * 16 + 8, mapY * 16 + 16);
            this.state = 1;
            this.clampCamera();
            this.player.setActive(true);
            // Each list is emptied again just before its loader appends to it.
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
            // Rebuilt with the player even when flying. If loadSave runs next and the save says
            // flying, it switches to the player-less list.
            this.rebuildSpriteList();
            final String currentMapName = saveStream.readString();
            final String upMapName = saveStream.readString();
            final String upUpMapName = saveStream.readString();
            final int currentFloor = saveStream.readInt();
            final int focusMode = saveStream.readInt();
            // These values replace what setMapName derived, so the name history comes entirely
            // from the record.
            this.currentMapName = currentMapName;
            this.upMapName = upMapName;
            this.upUpMapName = upUpMapName;
            this.currentFloor = currentFloor;
            this.focusMode = focusMode;
            saveStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run after loadMap, because it uses player without a null check. Reads the tile data,
     * the player action and the flight flag that saveGame writes.
     */
    public final void loadSave(final String name) {
        final RecordFile saveStream = new RecordFile();
        if (!saveStream.open("save" + name, 1)) {
            return;
        }
        try {
            loadTileData(saveStream);
            final int action = saveStream.readInt();
            if (saveStream.readBoolean()) {
                this.player.createSprite("/fly.sprite", "/fly.png", null, null);
                this.player.setAction(action);
                Sound.setFlying(true);
                this.player.setSpeed(8000, 8000);
                this.rebuildSpriteListNoPlayer();
            }
            else {
                // When landing, the walking sprite is swapped back only if the player is currently
                // flying; either way the list is rebuilt with the player.
                if (Sound.isFlying()) {
                    this.player.createSprite("/zhujue1.sprite", "/zhujue1.png", null, null);
                    this.player.setAction(action);
                    Sound.setFlying(false);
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
     * Reads label, name, sprite name, image name, active flag, tile X and Y, screen X and Y, and
     * action, the order saveNpcs writes. The script is created but init is not run, so the NPC's
     * state comes from the record.
     */
    private void loadNpcs(final RecordFile saveStream) {
        try {
            for (int count = saveStream.readInt(), i = 0; i < count; ++i) {
                final RouteSprite npc = new RouteSprite();
                npc.label = saveStream.readString();
                npc.script = GameWorld.createScript(npc.label, npc);
                npc.setName(saveStream.readString());
                npc.loadSprite(saveStream.readString(), saveStream.readString());
                npc.setActive(saveStream.readBoolean());
                final int mapX = saveStream.readInt();
                final int mapY = saveStream.readInt();
                final int screenX = saveStream.readInt();
                final int screenY = saveStream.readInt();
                final int action = saveStream.readInt();
                npc.setMapPosition(mapX, mapY);
                npc.setScreenPosition(screenX, screenY);
                npc.setAction(action);
                this.addNpc(npc);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Placement hook in pixel coordinates. x and y are divided into tile coordinates, and the
     * sprite is anchored at the tile's bottom-centre: (37,50) with 16-pixel tiles becomes tile
     * (2,3) and screen (40,64). The types match the addNpc command, plus 77 for triggers and 55
     * for overlays, and the method always returns true.
     */
    public final boolean addObject(final int type, final int x, final int y, final String text) {
        // The label is trimmed first, so text must be non-null. The later null checks on label
        // therefore never fail.
        final String label = text.trim();
        if (type == 44) {
            this.spawnEnemy(null, label, x / BaseSprite.tileWidth, y / BaseSprite.tileHeight);
        }
        else {
            if (type == 0) {
                final RouteSprite npc = new RouteSprite();
                if (label != null) {
                    // An empty label adds no NPC and returns early; the route NPC branch does the
                    // same.
                    if (label.length() < 1) {
                        return true;
                    }
                    npc.label = label;
                    npc.script = GameWorld.createScript(label, npc);
                    // Here init runs before the position is set, the reverse of the handleCommand
                    // path.
                    npc.runScript("init", false);
                    final int mapX = x / BaseSprite.tileWidth;
                    final int mapY = y / BaseSprite.tileHeight;
                    npc.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
                    npc.setMapPosition(mapX, mapY);
                    this.addNpc(npc);
                }
            }
            else if (type == 33) {
                final CycleRouteSprite routeNpc = new CycleRouteSprite();
                if (label != null) {
                    if (label.length() < 1) {
                        return true;
                    }
                    routeNpc.label = label;
                    routeNpc.setListener(this);
                    routeNpc.script = GameWorld.createScript(label, routeNpc);
                    routeNpc.runScript("init", false);
                    final int mapX = x / BaseSprite.tileWidth;
                    final int mapY = y / BaseSprite.tileHeight;
                    routeNpc.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
                    routeNpc.setMapPosition(mapX, mapY);
                    this.addRouteNpc(routeNpc);
                }
            }
            else if (type == 77) {
                // Triggers and overlays skip the empty-label check and never get their label field
                // set.
                final ListenerSprite trigger = new ListenerSprite();
                trigger.setListener(this);
                trigger.script = GameWorld.createScript(label, trigger);
                trigger.runScript("init", false);
                final int mapX = x / BaseSprite.tileWidth;
                final int mapY = y / BaseSprite.tileHeight;
                trigger.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
                trigger.setMapPosition(mapX, mapY);
                this.triggers.addElement(trigger);
            }
            else if (type == 55) {
                final OverlaySprite overlay = new OverlaySprite();
                overlay.script = GameWorld.createScript(label, overlay);
                overlay.runScript("init", false);
                final int mapX = x / BaseSprite.tileWidth;
                final int mapY = y / BaseSprite.tileHeight;
                overlay.setScreenPosition(mapX * BaseSprite.tileWidth + 8, mapY * BaseSprite.tileHeight + 16);
                overlay.setMapPosition(mapX, mapY);
                this.overlays.addElement(overlay);
            }
            else if (type == 11) {
                final CommandSprite portal = new CommandSprite();
                portal.label = label;
                portal.script = GameWorld.createScript(label, portal);
                portal.setMapPosition(x / BaseSprite.tileWidth, y / BaseSprite.tileHeight);
                this.addPortal(portal);
            }
        }
        return true;
    }

    /**
     * Reads the fields saveRouteNpcs writes. init runs before the saved position, action, cycle
     * state and route are applied, so those saved values replace anything init sets.
     */
    private void loadRouteNpcs(final RecordFile saveStream) {
        try {
            for (int count = saveStream.readInt(), i = 0; i < count; ++i) {
                final CycleRouteSprite routeNpc = new CycleRouteSprite();
                routeNpc.setListener(this);
                routeNpc.label = saveStream.readString();
                routeNpc.script = GameWorld.createScript(routeNpc.label, routeNpc);
                routeNpc.runScript("init", false);
                final int mapX = saveStream.readInt();
                final int mapY = saveStream.readInt();
                final int screenX = saveStream.readInt();
                final int screenY = saveStream.readInt();
                final int action = saveStream.readInt();
                routeNpc.setMapPosition(mapX, mapY);
                routeNpc.setScreenPosition(screenX, screenY);
                routeNpc.setAction(action);
                routeNpc.cycleIndex = saveStream.readInt();
                routeNpc.mode = saveStream.readInt();
                routeNpc.savedAction = saveStream.readInt();
                final int routeLength = saveStream.readInt();
                // Each route entry is read as two ints, into [j][0] and then [j][1].
                routeNpc.cycleRoute = new int[routeLength][2];
                for (int j = 0; j < routeLength; ++j) {
                    routeNpc.cycleRoute[j][0] = saveStream.readInt();
                    routeNpc.cycleRoute[j][1] = saveStream.readInt();
                }
                this.addRouteNpc(routeNpc);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads name, X and Y for each tile. The values are read even when addScriptTile drops the
     * tile, so the stream stays aligned.
     */
    private void loadScriptTiles(final RecordFile saveStream) {
        try {
            for (int count = saveStream.readInt(), i = 0; i < count; ++i) {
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
     * Per-frame entry point. The set of calls depends on focusMode, and values other than 1–4 do
     * nothing.
     */
    public final void update() {
        switch (this.focusMode) {
            // Mode 1 runs everything except enemies. clampCamera is left out of modes 2 and 4 so
            // it cannot undo their panning.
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
            // Mode 2 updates no triggers and no plain sprites and skips clampCamera, so the camera
            // pans freely until updateCamera restores the saved mode.
            case 2: {
                this.tileMap.update();
                this.updateCamera();
                this.updateNpcs();
                this.updateInput();
                this.updateRouteNpcs();
                return;
            }
            // Mode 3 adds the enemies, and the first one found on the player's tile ends this
            // frame's update.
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
                    if (this.player != null && chaseSprite.isActive() && !Sound.isFlying() && chaseSprite.tileX == this.player.getMapX() && chaseSprite.tileY == this.player.getMapY()) {
                        chaseSprite.script.start("touchScript", false);
                        this.focusMode = 1;
                        chaseSprite.setActive(false);
                        chaseSprite.startIdle();
                        // The player's map position already points at the step's destination, so
                        // resetting its screen position snaps it onto that tile, and state 1 drops
                        // the rest of the walk.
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
                // Mode 4 recomputes the limits from focusTarget and steps toward them here, then
                // updateCamera steps again, so the camera can move up to twice cameraSpeed a
                // frame. A script resumed by this block stays in mode 4; only a resume inside
                // updateCamera also restores savedFocusMode.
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
                this.updateCamera();
                this.updateNpcs();
                this.updateInput();
                this.updateRouteNpcs();
                return;
            }
        }
    }

    /**
     * Deletes the old record, then writes fields in the order loadMap reads them. The player must
     * exist.
     */
    public final void saveMap(final String name) {
        final RecordFile saveStream = new RecordFile();
        RecordFile.delete("mapMessage" + name);
        saveStream.open("mapMessage" + name, 6);
        try {
            saveStream.writeString(GameWorld.getMapName());
            saveStream.writeInt(this.player.getMapX());
            saveStream.writeInt(this.player.getMapY());
            this.saveNpcs(saveStream);
            this.saveRouteNpcs(saveStream);
            this.saveSprites(saveStream);
            this.saveEnemies(saveStream);
            this.saveScriptTiles(saveStream);
            saveStream.writeString(this.currentMapName);
            // A null previous-map name is written as "a", so the reader always finds a string at
            // this position.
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

    /**
     * The map is drawn in modes 1–4.
     */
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
        // This check runs on every call, whatever the mode. With poisonCount 24 and no flight, the
        // three areas drain HP while the player is mid-step.
        if (Button.poisonCount == 24 && !Sound.isFlying()) {
            this.triggerArea(1, 15, 2, 10);
            this.triggerArea(1, 11, 10, 21);
            this.triggerArea(1, 7, 21, 24);
        }
    }

    /**
     * Layout is [screens, npcs, triggers, overlays, route NPCs, enemies]. Example: 2 screens, 3
     * NPCs, no triggers, 1 overlay, 2 route NPCs and 1 enemy give length 9, with NPCs at 2–4, the
     * overlay at 5, route NPCs at 6–7 and the enemy at 8. Portals and plain sprites never enter
     * it.
     */
    public final void rebuildSpriteList() {
        final Vector screens = MapScene.getScreens();
        final int screenCount = screens.size();
        final int npcCount = this.npcs.size();
        final int triggerCount = this.triggers.size();
        final int overlayCount = this.overlays.size();
        final int routeNpcCount = this.routeNpcs.size();
        final int enemyCount = this.enemies.size();
        this.allSprites = new BaseSprite[npcCount + triggerCount + overlayCount + routeNpcCount + enemyCount + screenCount];
        if (screens.size() > 0) {
            // player follows the first screen, and is left unchanged when the screen list is
            // empty.
            this.player = (MapScene) screens.elementAt(0);
            this.allSprites[0] = this.player;
        }
        for (int i = 1; i < screenCount; ++i) {
            this.allSprites[i] = (MapScene) screens.elementAt(i);
        }
        for (int i = 0; i < npcCount; ++i) {
            this.allSprites[i + screenCount] = (BaseSprite) this.npcs.elementAt(i);
        }
        for (int i = 0; i < triggerCount; ++i) {
            this.allSprites[i + npcCount + screenCount] = (BaseSprite) this.triggers.elementAt(i);
        }
        for (int i = 0; i < overlayCount; ++i) {
            this.allSprites[i + npcCount + triggerCount + screenCount] = (BaseSprite) this.overlays.elementAt(i);
        }
        for (int i = 0; i < routeNpcCount; ++i) {
            this.allSprites[i + npcCount + triggerCount + overlayCount + screenCount] = (BaseSprite) this.routeNpcs.elementAt(i);
        }
        for (int i = 0; i < enemyCount; ++i) {
            this.allSprites[i + npcCount + triggerCount + overlayCount + routeNpcCount + screenCount] = (BaseSprite) this.enemies.elementAt(i);
        }
    }

    private void rebuildSpriteListNoPlayer() {
        // Used while flying. Indexes start at 0 with the NPCs, and the five-argument render draws
        // the player on its own.
        final int npcCount = this.npcs.size();
        final int triggerCount = this.triggers.size();
        final int overlayCount = this.overlays.size();
        final int routeNpcCount = this.routeNpcs.size();
        final int enemyCount = this.enemies.size();
        // Enemies are still included; only the player screens are left out.
        this.allSprites = new BaseSprite[npcCount + triggerCount + overlayCount + routeNpcCount + enemyCount];
        for (int i = 0; i < npcCount; ++i) {
            this.allSprites[i] = (BaseSprite) this.npcs.elementAt(i);
        }
        for (int i = 0; i < triggerCount; ++i) {
            this.allSprites[i + npcCount] = (BaseSprite) this.triggers.elementAt(i);
        }
        for (int i = 0; i < overlayCount; ++i) {
            this.allSprites[i + npcCount + triggerCount] = (BaseSprite) this.overlays.elementAt(i);
        }
        for (int i = 0; i < routeNpcCount; ++i) {
            this.allSprites[i + npcCount + triggerCount + overlayCount] = (BaseSprite) this.routeNpcs.elementAt(i);
        }
        for (int i = 0; i < enemyCount; ++i) {
            this.allSprites[i + npcCount + triggerCount + overlayCount + routeNpcCount] = (BaseSprite) this.enemies.elementAt(i);
        }
    }

    /**
     * Calls decreaseActorHp once per call while the player is mid-step (state 2) inside the area.
     * The area covers columns 1 through right and rows after top up to bottom, so (1,15,2,10)
     * means columns 1–15 and rows 3–10.
     */
    private void triggerArea(final int left, final int right, final int top, final int bottom) {
        if (this.player.getMapX() >= 1 && this.player.getMapX() <= right && this.player.getMapY() > top && this.player.getMapY() <= bottom && this.state == 2) {
            GameWorld.decreaseActorHp();
        }
    }

    private void updateRouteNpcs() {
        for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
            ((CycleRouteSprite) this.routeNpcs.elementAt(i)).update();
        }
    }

    /**
     * Writes a count, then sprite name, image name, screen X, screen Y and action for each sprite.
     */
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

    /**
     * When verify18 is true nothing is written, not even the count. Otherwise each enemy gets ten
     * fields in the order loadEnemies reads them.
     */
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
     * Writes the event number, mainLabels twice and then boxLabels, matching the reads in
     * loadTileData.
     */
    private static void saveTileData(final RecordFile saveStream) {
        try {
            saveStream.writeInt(GameConfig.getMainEventNum());
            final int mainCount = GameConfig.mainLabels.length;
            saveStream.writeInt(mainCount);
            for (int i = 0; i < mainCount; ++i) {
                saveStream.writeInt(GameConfig.mainLabels[i]);
            }
            final int repeatedCount = GameConfig.mainLabels.length;
            saveStream.writeInt(repeatedCount);
            for (int i = 0; i < repeatedCount; ++i) {
                saveStream.writeInt(GameConfig.mainLabels[i]);
            }
            final int boxCount = GameConfig.boxLabels.length;
            saveStream.writeInt(boxCount);
            for (int i = 0; i < boxCount; ++i) {
                saveStream.writeBoolean(GameConfig.boxLabels[i]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Layout is the tile data, the player action and the flight flag, which loadSave reads back in
     * that order.
     */
    public final void saveGame(final String name) {
        final RecordFile saveStream = new RecordFile();
        RecordFile.delete("save" + name);
        saveStream.open("save" + name, 6);
        try {
            saveTileData(saveStream);
            saveStream.writeInt(this.player.getSpriteState());
            saveStream.writeBoolean(Sound.isFlying());
            saveStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes ten fields per NPC in the order loadNpcs reads them. When verify19 is true nothing is
     * written.
     */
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
                // The route length comes before its pairs so loadRouteNpcs can size cycleRoute
                // before reading them.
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

    /**
     * Writes name, X and Y per tile. When verify19 is true the whole list, count included, is left
     * out.
     */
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

    public final void resetCameraSpeed(final int speedX, final int speedY) {
        this.cameraSpeedX = 4;
        this.cameraSpeedY = 4;
        this.cameraSpeedY = 4;
    }

    /**
     * Clamps only from above, to the map's pixel size minus the view; callers clamp at 0. A
     * 30×20-tile map of 16-pixel tiles in a 240×320 view gives maxX 240 and maxY 0, so a request
     * of (300,50) becomes (240,0).
     */
    private void setScrollLimits(final int x, final int y) {
        final int maxX = this.tileMap.getWidth() * BaseSprite.tileWidth - GameView.getWidth();
        final int maxY = this.tileMap.getHeight() * BaseSprite.tileHeight - GameView.getHeight();
        this.scrollLimitX = Math.min(maxX, x);
        this.scrollLimitY = Math.min(maxY, y);
    }

    public final void setState(final int state) {
        this.state = state;
    }

    public final void setFocusMode(final int focusMode) {
        this.focusMode = focusMode;
    }

    public final void setViewport(final int x, final int y, final int width, final int height) {
        this.tileMap.setViewport(0, 0, width, height);
    }

    /**
     * Sets the box clampCamera uses. When verify19 is true the call changes nothing.
     */
    public final void setScrollBounds(final int top, final int bottom, final int left, final int right) {
        if (GameCanvas.verify19()) {
            return;
        }
        this.boundTop = top;
        this.boundBottom = bottom;
        this.boundLeft = left;
        this.boundRight = right;
    }

    public static void setPoisonCount(final int poisonCount) {
        Button.poisonCount = poisonCount;
    }

    /**
     * Finds the NPC on the given tile, turns it to face the player and starts its touchScript.
     * focusMode 1 then stops player input until the script changes mode.
     */
    private void triggerNpc(final int mapX, final int mapY, final int facing) {
        RouteSprite routeSprite = null;
        for (int size = this.npcs.size(), i = 0; i < size; ++i) {
            routeSprite = (RouteSprite) this.npcs.elementAt(i);
            if (routeSprite.getMapX() == mapX && routeSprite.getMapY() == mapY) {
                break;
            }
        }
        // The facing argument is the player's facing (0 down, 1 left, 2 up, 3 right). The NPC is
        // turned the opposite way, so 0 maps to action 2 and 1 maps to 3.
        switch (facing) {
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
        // The touch script starts only after the NPC has been turned.
        routeSprite.script.start("touchScript", false);
        this.focusMode = 1;
    }

    /**
     * Route-NPC counterpart of triggerNpc, using the same facing mapping.
     */
    private void triggerRouteNpc(final int mapX, final int mapY, final int facing) {
        CycleRouteSprite cycleRouteSprite = null;
        for (int size = this.routeNpcs.size(), i = 0; i < size; ++i) {
            cycleRouteSprite = (CycleRouteSprite) this.routeNpcs.elementAt(i);
            if (cycleRouteSprite.getMapX() == mapX && cycleRouteSprite.getMapY() == mapY) {
                break;
            }
        }
        // The current action is kept in savedAction, and move mode 2 is set before the NPC is
        // turned.
        cycleRouteSprite.savedAction = cycleRouteSprite.getSpriteState();
        cycleRouteSprite.setMoveMode(2);
        switch (facing) {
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
        cycleRouteSprite.script.start("touchScript", false);
        this.focusMode = 1;
    }

    /** Talks to whatever stands in front of the player, or one tile further when the tile between is blocked. */
    private void autoMove() {
        // Only facing actions 0–3 act; walking actions 4–7 return at once. Facing right from (4,4)
        // gives front tile (5,4) and far tile (6,4).
        final int spriteState = this.player.getSpriteState();
        int frontX;
        int frontY;
        int farX;
        int farY;
        switch (spriteState) {
            case 0: {
                frontX = this.player.getMapX();
                frontY = this.player.getMapY() + 1;
                farX = frontX;
                farY = frontY + 1;
                break;
            }
            case 1: {
                frontX = this.player.getMapX() - 1;
                frontY = this.player.getMapY();
                farX = frontX - 1;
                farY = frontY;
                break;
            }
            case 2: {
                frontX = this.player.getMapX();
                frontY = this.player.getMapY() - 1;
                farX = frontX;
                farY = frontY - 1;
                break;
            }
            case 3: {
                frontX = this.player.getMapX() + 1;
                frontY = this.player.getMapY();
                farX = frontX + 1;
                farY = frontY;
                break;
            }
            default: {
                return;
            }
        }
        // Priority is an NPC in front, then a route NPC in front, then portals in front. Next
        // comes an NPC or route NPC one tile further, only when the front tile cannot be walked.
        if (!this.isFreeOfNpc(frontX, frontY)) {
            this.triggerNpc(frontX, frontY, spriteState);
            return;
        }
        if (!this.isFreeOfRouteNpc(frontX, frontY)) {
            this.triggerRouteNpc(frontX, frontY, spriteState);
            return;
        }
        boolean portalFound = false;
        // The first pass only detects a portal on the front tile. The second pass starts the
        // touchScript of every portal there.
        for (int size = this.portals.size(), i = 0; i < size; ++i) {
            final CommandSprite commandSprite = (CommandSprite) this.portals.elementAt(i);
            if (commandSprite.getMapX() == frontX && commandSprite.getMapY() == frontY) {
                portalFound = true;
                break;
            }
        }
        if (portalFound) {
            for (int size = this.portals.size(), i = 0; i < size; ++i) {
                final CommandSprite commandSprite = (CommandSprite) this.portals.elementAt(i);
                if (commandSprite.getMapX() == frontX && commandSprite.getMapY() == frontY) {
                    commandSprite.script.start("touchScript", false);
                    this.focusMode = 1;
                }
            }
            return;
        }
        // The far tile is reached only when the front tile fails isWalkable, so an open tile in
        // between never lets the player talk across it.
        if (!this.isFreeOfNpc(farX, farY) && !this.isWalkable(frontX, frontY)) {
            this.triggerNpc(farX, farY, spriteState);
            return;
        }
        if (!this.isFreeOfRouteNpc(farX, farY) && !this.isWalkable(frontX, frontY)) {
            this.triggerRouteNpc(farX, farY, spriteState);
        }
    }

    /**
     * Every entry in allSprites counts, active or not, player screens included. allSprites must
     * already be built.
     */
    public final boolean isFree(final int x, final int y) {
        for (int length = this.allSprites.length, i = 0; i < length; ++i) {
            if (this.allSprites[i].getMapX() == x && this.allSprites[i].getMapY() == y) {
                return false;
            }
        }
        return true;
    }
}
