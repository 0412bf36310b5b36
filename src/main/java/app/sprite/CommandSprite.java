/*
 * Makes a BaseSprite scriptable: handleCommand reads each command's arguments from a MessageStream
 * and applies them. The commands cover naming, sprite loading, dialogue, a Look overlay, actions,
 * position offsets and recolouring of the loaded PNG. Script streams can be paused and resumed
 * through this sprite: a dialogue hands its stream to the dialogue box, and a stream stored in
 * pendingEvent is resumed the next time the sprite is activated.
 */
package app.sprite;

import KGame.Graphics2;
import KGame.Guard;
import KGame.Image2;
import KGame.PngImage;

import app.game.GameWorld;
import app.script.MessageStream;
import app.script.Screen;
import app.ui.Look;

public class CommandSprite extends BaseSprite implements Screen {
    private String name;
    public String pngPath;
    public MessageStream script;
    /**
     * A paused script stream to resume on the next activation; setActive clears it after resuming,
     * so it fires once.
     */
    public MessageStream pendingEvent;
    public String spritePath;
    
    public CommandSprite() {
        this.name = "??";
    }

    /**
     * Each branch returns after handling its command, so only one matches; arguments must be read
     * in exactly the order the script wrote them.
     */
    public void handleCommand(MessageStream stream, String command) {
        //在此添加命令
        if (command.equals("setName")) {
            this.setName(stream.readString());
            return;
        }
        if (command.equals("initSprite")) {
            this.pngPath = stream.readString();
            this.spritePath = stream.readString();
            this.loadSprite(this.spritePath, this.pngPath);
            return;
        }
        if (command.equals("setAlive")) {
            this.setActive(stream.readBoolean());
            return;
        }
        if (command.equals("toDialogue")) {
            String text;
            GameWorld.setScript(stream);
            // The first integer argument is read only to move the stream past it.
            stream.readInt();
            int face= stream.readInt();
            text=stream.readString();

            // The stream is paused and then passed to the dialogue box as its callback. The box
            // shows the name-prefixed text: name "Elf" with text "Hi" appears as "Elf:Hi".
            stream.setActive(false);
            GameWorld.dialogueBox.setText(this.getName()+":"+text);
            GameWorld.dialogueBox.start();
            GameWorld.dialogueBox.setAnchor(face);
            GameWorld.dialogueBox.setSuspended(false);
            GameWorld.dialogueBox.setCallback(stream);
            return;
        }
        if (command.equals("setLook")) {
            final int action = stream.readInt();
            final String lookPng = stream.readString();
            final String lookSprite = stream.readString();
            // The resulting rows are passed in swapped order, so lookData[1] belongs to lookSprite
            // and lookData[0] to lookPng.
            final byte[][] lookData = Guard.loadFiles(new String[] { lookPng, lookSprite });
            final Look look = new Look();
            look.load(lookSprite, lookPng, lookData[1], lookData[0]);
            look.setAction(action);
            this.setLook(look);
            // The Look is drawn 16 pixels right of and 32 pixels above the position passed to
            // renderLook.
            this.setLookOffset(16, -32);
            return;
        }
        if (command.equals("closeLook")) {
            this.clearLook();
            return;
        }
        if (command.equals("setAction")) {
            this.setAction(stream.readInt());
            return;
        }
        if (command.equals("changeOffset")) {
            // The vertical offset comes first in the stream; both offsets are added to the current
            // screen position, and the grid position is left as it is.
            final int dy = stream.readInt();
            final int dx = stream.readInt();
            this.setScreenPosition(this.getScreenX() + dx, this.getScreenY() + dy);
            return;
        }
        if (command.equals("colorGray")) {
            // Recolouring works on the PNG registered under pngPath and does nothing if none is
            // found. A sprite must already be loaded, because getSprite() is used without a check.
            final PngImage png = PngImage.find(this.pngPath);
            if (png == null) {
                return;
            }
            png.toGray();
            this.getSprite().setImage(Image2.fromImage(png.getImage()));
            return;
        }
        if (command.equals("setPngHSL")) {
            // Read as lightness, saturation, hue but passed to adjustHsl as hue, saturation,
            // lightness.
            final int lightness = stream.readInt();
            final int saturation = stream.readInt();
            final int hue = stream.readInt();
            final PngImage png = PngImage.find(this.pngPath);
            if (png == null) {
                return;
            }
            png.adjustHsl(hue, saturation, lightness);
            this.getSprite().setImage(Image2.fromImage(png.getImage()));
        }
    }

    @Override
    public final int getDrawY() {
        return this.screenY;
    }

    public String getName(){
        return this.name;
    }
    @Override
    public void update() {
        if (!this.active) {
            return;
        }
        if (this.sprite != null) {
            this.sprite.update() ;
        }
    }

    @Override
    public void render(final Graphics2 g, final int x, final int y) {
        super.render(g, x, y);
    }

    /**
     * forever is ignored: the script always starts with false, so script must be set first.
     */
    public final void runScript(final String function, final boolean forever) {
        this.script.start(function, false);
    }

    @Override
    public final void setActive(final boolean active) {
        this.active=active;
        if (this.pendingEvent != null && active) {
            this.pendingEvent.setActive(true);
            this.pendingEvent = null;
        }
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * If Guard.open returns null, both byte arrays stay null; if load returns null, two empty
     * arrays are used. In either case, and after an exception, the sprite is still created.
     */
    public final void loadSprite(final String spritePath, final String pngPath) {
        this.setNames(spritePath, pngPath);
        byte[] pngData = null;
        byte[] spriteData = null;
        final String[] names = new String[] { pngPath, spritePath };
        try {
            Guard guard = Guard.open(Guard.key);
            byte[][] data = new byte[2][0];
            if (guard != null) {
                final byte[][] loaded;
                if ((loaded = guard.load(names)) != null) {
                    data = loaded;
                }
                pngData = data[0];
                spriteData = data[1];
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        super.createSprite(spritePath, pngPath, spriteData, pngData);
    }
}
