package battle;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Image2;
import KGame.ImageLoader;
import KGame.Memory;
import KGame.Sprite;

import app.game.GameWorld;
import app.ui.SkinFrame;

import java.util.Vector;

/**
 * Shared HUD state and drawing for every screen: strip images, nine-slice faces, digit strings,
 * message lines and the shared frame-wait timer waitTicker.
 */
public final class HudPainter
{
    /**
     * Null until loadImages creates it, so anything that waits on it must run after loadImages.
     */
    public static Ticker waitTicker;
    /** Template of the next drawBattleMessage / drawPairMessage; see MESSAGES. */
    public static int messageKind;
    public static int defaultX = 20;
    public static int defaultY = 268;
    /**
     * Start at defaultX/defaultY (20, 268). Changing them moves every later drawPairMessage and
     * showGain line.
     */
    public static int messageX = defaultX;
    public static int messageY = defaultY;
    /**
     * Added to messageY by drawPairMessage only; showGain leaves it out.
     */
    public static int messageOffset;
    /** Party slot whose turn it is. */
    public static int activeMember;
    /**
     * Set by initRandomIndex, so the first actor is drawn only once per round; it must be cleared
     * before the next round can draw again.
     */
    public static boolean randomPicked;
    public static Vector enemies;
    private static Vector party;

    public static Image2 menuArrowImage, mainMenuImage, handleImage, actorWorkImage, transferImage, shopWordImage, menuSkin;
    public static Image2 frameImage, goodsColorImage, tileImage1, tileImage2, bar1Image, bar2Image;
    public static Image2 figureDigits, gbloodImage, digitImages, moneyImage1, moneyImage2, bloodImage, groundImage;
    public static Image2 armImage, headwearImage, clothImage, gloveImage, shoesImage, jewelryImage;
    public static Image2[] portraits;
    private static Image2 wordImage, despotImage, tenIconImage, ziIconImage, bloodBarImage, purseImage, hongbaoImage;
    private static Image2 selectArrowImage, handleBarImage, arrowImage, softKeyImage, missImage, tileBaseImage, panelImage, groundTileImage;
    public static Sprite shuangArrowSprite, flySprite;
    public static SkinFrame compositeFace, rimFaceSet;
    private static SkinFrame buttonFace, selectFace, rimFace;

    /** '#' is the first name, '$' the second name and '@' the number. */
    private static final String[] MESSAGES = {
        "#", "#发动攻击", "#受到@点伤害", "#闪避了攻击", "#逃走了", "#", "#", "#", "#无法对倒下的队友施法", "#",
        "#的MP不足", "#的生命已满", "#的MP已满", "成功逃跑", "#逃跑失败", "#已倒下，不能使用道具", "#被打倒了", "$使#恢复@点HP", "#", "#发动必杀",
        "#升到@级", "得到#", "#升级了", "#误伤同伴，造成@点伤害", "#中毒损失@点生命", "#损失@点HP", "#无需恢复", "#昏倒了", "全军覆没", "#学会了$",
        "#恢复@点HP", "#陷入混乱", "#中毒了", "#陷入虚弱", "#被定身了", "#被诅咒了", "#", "#", "战斗胜利", "已转移给#",
        "#的背包已满", "#", "#", "#", "#误伤了同伴", "使用$，恢复@点MP", "#物防提高@%", "#法防提高@%", "$使全体队友恢复@%HP", "得到2个魂",
        "#", "#", "现在不能使用", "#", "施法者已阵亡", "#装备了$", "#无法装备", "#卸下了$", "该物品尚未装备", "丢弃了#",
        "金钱不足", "得到@金", "#对$使用了道具", "$使全体队友恢复@点HP和MP", "#已倒下，无法使用", "#无法行动", "#的毒解除了", "#没有中毒", "此物品不能丢弃", "现在不能使用",
        "没有可以转移的队友"
    };

    /**
     * Must run before any draw method, or the image fields it fills are still null. Each name maps
     * to /picture/<name>.png.
     */
    public static void loadImages()
    {
        menuArrowImage = load("menuArrow");
        mainMenuImage = load("mainMenu");
        handleImage = load("handle");
        actorWorkImage = load("actorWork");
        transferImage = load("transfer");
        shopWordImage = load("shopWord");
        menuSkin = load("menuSkin");
        frameImage = load("frame");
        goodsColorImage = load("goodsColor");
        tileImage1 = load("tile1");
        tileImage2 = load("tile2");
        bar1Image = load("bar1");
        bar2Image = load("bar2");
        figureDigits = load("figure");
        gbloodImage = load("gblood");
        digitImages = load("digit");
        moneyImage1 = load("money1");
        moneyImage2 = load("money2");
        bloodImage = load("blood");
        groundImage = load("ground");
        armImage = load("arm");
        headwearImage = load("headwear");
        clothImage = load("cloth");
        gloveImage = load("glove");
        shoesImage = load("shoes");
        jewelryImage = load("jewelry");
        wordImage = load("word");
        despotImage = load("despot");
        tenIconImage = load("tenIcon");
        ziIconImage = load("ziIcon");
        bloodBarImage = load("bloodBar");
        purseImage = load("purse");
        hongbaoImage = load("hongbao");
        selectArrowImage = load("selectArrow");
        handleBarImage = load("handleBar");
        arrowImage = load("arrows");
        softKeyImage = load("softKey");
        missImage = load("miss");
        tileBaseImage = load("tileBase");
        panelImage = load("panel");
        groundTileImage = load("groundTile");
        // No data bytes are passed, so these sprites load from the given resource paths.
        shuangArrowSprite = new Sprite("/picture/shuangArrow.sprite", "/picture/shuangArrow.png", null, null);
        flySprite = new Sprite("/fly.sprite", "/fly.png", null, null);
        // Created after the images, at the end of this method.
        waitTicker = new Ticker();
        waitTicker.setStep(250);
        waitTicker.setRate(2);
    }

    private static Image2 load(String name)
    {
        // For example, "face3" loads /picture/face3.png.
        return ImageLoader.loadImage("/picture/" + name + ".png");
    }

    /**
     * Must run before clearFaceCaches and before any face drawing, which use these fields.
     */
    public static void loadFaces()
    {
        buttonFace = new SkinFrame();
        buttonFace.loadIni("/skin/window.ini");
        // Keep this after buttonFace.loadIni, because this face is built from buttonFace.
        compositeFace = new SkinFrame(buttonFace);
        selectFace = new SkinFrame();
        selectFace.loadIni("/skin/select.ini");
        rimFace = new SkinFrame();
        rimFace.loadIni("/skin/rim.ini");
        // Keep this after rimFace.loadIni, for the same reason.
        rimFaceSet = new SkinFrame(rimFace);
        // Six portraits, face0 to face5.
        portraits = new Image2[6];
        for (int i = 0; i < portraits.length; i++)
        {
            portraits[i] = load("face" + i);
        }
    }

    /** Drops the cached edge images of every face. */
    public static void clearFaceCaches()
    {
        // These fields are null until loadFaces has run.
        buttonFace.clear();
        compositeFace.clear();
        selectFace.clear();
        rimFace.clear();
        rimFaceSet.clear();
        Memory.collect();
    }

    public static void setParty(Vector members)
    {
        party = members;
    }

    public static void setEnemies(Vector actors)
    {
        enemies = actors;
    }

    /** Picks this round's first actor once; randomPicked is cleared when the round ends. */
    public static void initRandomIndex()
    {
        if (!randomPicked)
        {
            // setParty must come first. The bounds are 0..size-1: a party of 3 gives 0..2, and an
            // empty party gives an upper bound of -1.
            activeMember = ImageLoader.random(0, party.size() - 1);
            randomPicked = true;
        }
    }

    public static void drawAppearedMessages(Graphics2 g)
    {
        // -1 sets every colour bit, so the text is white.
        g.setColor(-1);
        // At most three lines, one fontHeight apart, starting at (defaultX, defaultY).
        for (int i = 0; i < enemies.size() && i < 3; i++)
        {
            g.drawString(((Actor) enemies.elementAt(i)).getLabel() + "出现了", defaultX, defaultY + i * GameWorld.fontHeight, 20);
        }
    }

    /** HP of each member down the right side of the bottom panel. */
    public static void drawPartyStatus(Graphics2 g)
    {
        // At most four members, in rows 15 px apart from y 256, with 7x10 glyphs. For example,
        // "35/120" is six glyphs and 42 px wide.
        for (int i = 0; i < party.size() && i < 4; i++)
        {
            CharacterData member = (CharacterData) party.elementAt(i);
            drawNumber(g, figureDigits, member.getHp() + "/" + member.getMaxHp(), 165, 256 + i * 15, 7, 10);
        }
    }

    /** Name of each enemy under its sprite. */
    public static void drawEnemyStatus(Graphics2 g)
    {
        g.setColor(-1);
        for (int i = 0; i < enemies.size(); i++)
        {
            Actor enemy = (Actor) enemies.elementAt(i);
            g.drawString(enemy.getLabel(), enemy.getPosX(), enemy.getPosY(), 20);
        }
    }

    /** Repeats the 16-px base tile from (x, y) to the right edge of the screen. */
    public static void drawTileBase(Graphics2 g, int x, int y)
    {
        // Starts a tile at every 16 px while i is left of the width, so the last tile can run past
        // the edge.
        for (int i = x; i < GameView.getWidth(); i += 16)
        {
            g.drawImage(tileBaseImage, i, y, 20);
        }
    }

    public static void drawBottomBar(Graphics2 g)
    {
        // The footer covers the bottom 71 px of the screen.
        drawFooter(g, GameView.getWidth(), GameView.getHeight() - 71);
    }

    public static void drawFooter(Graphics2 g, int w, int y)
    {
        drawTileBase(g, 0, y);
        // The rim's height runs from y down to the bottom of the screen.
        drawRimFace(g, 0, y, w, GameView.getHeight() - y);
    }

    public static void drawPanel(Graphics2 g, int x, int y)
    {
        g.drawImage(panelImage, x, y, 20);
    }

    public static void fillBackground(Graphics2 g, int x, int y, int w, int h)
    {
        g.setColor(0x3c2814);
        g.fillRect(x, y, w, h);
    }

    public static void drawBackdrop(Graphics2 g, int x, int y, int w, int h)
    {
        g.setColor(0x1e140a);
        g.fillRect(x, y, w, h);
    }

    public static void drawButtonFace(Graphics2 g, int x, int y, int w, int h)
    {
        buttonFace.paintFrame(g, x, y, w, h);
    }

    public static void drawSelectFace(Graphics2 g, int x, int y, int w, int h)
    {
        selectFace.paintFrame(g, x, y, w, h);
    }

    public static void drawRimFace(Graphics2 g, int x, int y, int w, int h)
    {
        rimFace.paintFrame(g, x, y, w, h);
    }

    /** Normal 87x20 list cell. */
    public static void drawFrame(Graphics2 g, int x, int y)
    {
        g.drawImage(frameImage, x, y, 20);
    }

    /** count highlighted cells side by side, 87 px apart. */
    public static void drawGoodsRow(Graphics2 g, int count, int x, int y)
    {
        // The 87 px step matches the width of an 87x20 cell, so the cells touch.
        for (int i = 0; i < count; i++)
        {
            g.drawImage(goodsColorImage, x + i * 87, y, 20);
        }
    }

    public static void drawGroundRow(Graphics2 g, int count, int x, int y)
    {
        for (int i = 0; i < count; i++)
        {
            g.drawImage(groundTileImage, x + i * 21, y, 20);
        }
    }

    /** Frame idx of a vertical strip of w x h frames, drawn at (x, y). */
    private static void drawStrip(Graphics2 g, Image2 strip, int x, int y, int w, int h, int idx)
    {
        // The clip shows one w x h frame. The strip is shifted up by idx*h so frame idx lands at
        // y. For example, idx 2 of 13 px frames draws the strip at y-26.
        g.setClip(x, y, w, h);
        g.drawImage(strip, x, y - idx * h, 20);
        g.resetClip();
    }

    public static void drawWord(Graphics2 g, int x, int y, int idx)
    {
        drawStrip(g, wordImage, x, y, 40, 13, idx);
    }

    public static void drawDespotBar(Graphics2 g, int x, int y, int idx)
    {
        drawStrip(g, despotImage, x, y, 40, 13, idx);
    }

    public static void drawTenIcon(Graphics2 g, int x, int y, int idx)
    {
        drawStrip(g, tenIconImage, x, y, 16, 16, idx);
    }

    public static void drawMiss(Graphics2 g, int x, int y)
    {
        g.drawImage(missImage, x, y, 20);
    }

    /** 0 poisoned, 1 cursed, 2 dead. */
    public static void drawZiIcon(Graphics2 g, int x, int y, int idx)
    {
        drawStrip(g, ziIconImage, x, y, 14, 14, idx);
    }

    /** kind 0 HP, 1 SP; the bar is cut to len px. */
    public static void drawBloodBar(Graphics2 g, int x, int y, int kind, int len)
    {
        // The clip is len px wide and one 6 px row high. kind 1 shifts the image up 6 px to show
        // the second row.
        g.setClip(x, y, len, 6);
        g.drawImage(bloodBarImage, x, y - kind * 6, 20);
        g.resetClip();
    }

    /** Each character of text from a strip of w x h glyphs: '0'-'9', then '/' or '-'. */
    public static void drawNumber(Graphics2 g, Image2 digits, String text, int x, int y, int w, int h)
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Any non-digit, '/' and '-' alike, uses glyph 10, the eleventh in the strip.
            int glyph = (c >= '0' && c <= '9') ? c - '0' : 10;
            // Each character gets its own cell, and the strip is shifted left by glyph*w. For
            // example, w 7 and the glyph for 3 at i 0 put the strip at x-21.
            g.setClip(x + i * w, y, w, h);
            g.drawImage(digits, x + i * w - glyph * w, y, 20);
        }
        // The clip is reset once, after the loop.
        g.resetClip();
    }

    public static void drawPurse(Graphics2 g, int x, int y)
    {
        g.drawImage(purseImage, x, y, 20);
    }

    public static void drawHongbao(Graphics2 g, int x, int y)
    {
        g.drawImage(hongbaoImage, x, y, 20);
    }

    public static void drawSelectArrow(Graphics2 g, int x, int y)
    {
        g.drawImage(selectArrowImage, x, y, 20);
    }

    public static void drawHandle(Graphics2 g, int x, int y)
    {
        g.drawImage(handleBarImage, x, y, 20);
    }

    /** 0 up, 1 down. */
    public static void drawArrow(Graphics2 g, int x, int y, int dir)
    {
        drawStrip(g, arrowImage, x, y, 10, 6, dir);
    }

    /** 0 down, 1 up. */
    public static void drawDownArrow(Graphics2 g, int x, int y, int dir)
    {
        // 1 - dir flips the index, so dir 0 shows frame 1 of the same strip drawArrow uses.
        drawStrip(g, arrowImage, x, y, 10, 6, 1 - dir);
    }

    public static void drawSureButton(Graphics2 g, int x, int y)
    {
        drawStrip(g, softKeyImage, x, y, 27, 19, 0);
    }

    public static void drawCancelButton(Graphics2 g, int x, int y)
    {
        drawStrip(g, softKeyImage, x, y, 27, 19, 1);
    }

    public static void drawTextBox(Graphics2 g, String text, int wrapWidth, int x, int y)
    {
        // Null text draws nothing.
        if (text == null)
        {
            return;
        }
        TextBox.drawWrappedText(g, text, wrapWidth, x, y);
    }

    /** A line of NPC or system text in the bottom panel. */
    public static void drawTextDefault(Graphics2 g, String text)
    {
        // Wraps at 200 px, starting at (20, 262).
        drawTextBox(g, text, 200, 20, 262);
    }

    public static void drawBattleMessage(Graphics2 g, String name, int number)
    {
        drawPairMessage(g, name, null, number);
    }

    /** Message template messageKind with the names and the number put in. */
    public static void drawPairMessage(Graphics2 g, String firstName, String secondName, int number)
    {
        // A messageKind outside the table falls back to "#", which is just the first name.
        String template = messageKind >= 0 && messageKind < MESSAGES.length ? MESSAGES[messageKind] : "#";
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < template.length(); i++)
        {
            char c = template.charAt(i);
            if (c == '#')
            {
                // A null name adds nothing. For example, kind 17 "$使#恢复@点HP" with "A", "B" and 30
                // gives "B使A恢复30点HP".
                text.append(firstName == null ? "" : firstName);
            }
            else if (c == '$')
            {
                text.append(secondName == null ? "" : secondName);
            }
            else if (c == '@')
            {
                text.append(number);
            }
            else
            {
                text.append(c);
            }
        }
        g.setColor(-1);
        // Only this line is moved by messageOffset.
        g.drawString(text.toString(), messageX, messageY + messageOffset, 20);
    }

    /** The experience line of the victory panel, one line below the message. */
    public static void showGain(Graphics2 g, int exp)
    {
        g.setColor(-1);
        // Drawn one fontHeight under messageY; messageOffset is not applied.
        g.drawString("获得经验" + exp, messageX, messageY + GameWorld.fontHeight, 20);
    }
}
