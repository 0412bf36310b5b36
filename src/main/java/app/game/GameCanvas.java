/*
 * Runs the in-game menu canvas for the party and, through its second constructor, a timed startup
 * splash that decrypts a bundled resource into an image. On the menu side, onMenuSelect is the
 * Listener callback from ItemListScreen: it sets state and mode and builds the list a page needs.
 * update then reads keys each frame and moves between states, and paintMenu draws the current
 * state and mode, also advancing state once a timed message finishes. state 0 is the main menu, 1
 * a top page, 2 a popup submenu, 3 an action in progress, 4 a result message, 5 a skill level-up
 * and 6 a paused battle view; mode picks the page. On the splash side, run repaints until counted
 * frame time reaches the deadline, then raises startedCount and starts the app, and nowMillis,
 * openResource, currentDisplayable and paint all check startedCount.
 */
package app.game;

import KGame.GameView;
import KGame.KApp;

import battle.BattleScene;
import battle.BattleTurn;
import battle.CharacterData;
import battle.EquipInventory;
import battle.HudPainter;
import battle.PageCache;
import battle.SkillController;
import battle.StatBlock;
import app.menu.Listener;
import app.menu.OverlayPainter;
import app.menu.MenuItem;
import app.storage.DbLoader;
import app.ui.ItemListScreen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Listener so the ItemListScreen lists and popups built here can call back into
 * onMenuSelect, and Runnable so startThread can run the splash loop on its own thread.
 */
public final class GameCanvas extends Canvas implements Listener, Runnable {

    /**
     * Every element is cast to CharacterData, and selectedActor, targetIndex and memberCursor all
     * index into this list, so each must stay below members.size() when it is read.
     */
    Vector members;//队员信息
    /**
     * Holds three entries once initSlots has run. A level of 0 makes both slot screens draw the
     * slot as empty even when a name is present.
     */
    private static int[] slotLevels; //记录存档的队长等级
    /**
     * A null entry marks an empty slot. saveSlots writes null as an empty string and loadSlots
     * turns an empty string back into null, so the two keep the same rule.
     */
    public static String[] slotNames; //记录存档的队长名字
    /**
     * Lower wrap bound for memberCursor during a transfer. It is 1 when the selected actor is
     * member 0 and 0 otherwise, so the cursor never starts on the giver.
     */
    private int memberCursorMin; //转移时光标可取的最小序号
    /**
     * Seconds of play already counted when GameWorld.startTime was last reset. recordSlot adds the
     * time since then, and loadSlot replaces it with the loaded slot's total.
     */
    private int playTimeBase; //记录已经游戏的时间
    /**
     * Receives a transferred equipment item through addEquip, keyed by the receiving member's
     * party index.
     */
    EquipInventory inventory;
    /**
     * Party index of the member receiving a transfer or an item. applyItem and the item result
     * messages read it, which is why onMenuSelect resets it to 0 before each item action.
     */
    private int memberCursor; //临时记录轮流选择时的光标位置
    /**
     * Looked up once from column 12 of /allEquip.db and kept until the details view is left with
     * the back key, which sets it back to null for the next item.
     */
    private String cachedRequiredLevel; //当前装备所需等级
    /**
     * Equipment result shown in state 4: 1 equipped, 2 rejected by the job mask test, 3
     * unequipped, 4 nothing to unequip, 5 transferred, 6 the receiver already holds 10 or more
     * items, 7 level too low.
     */
    private int resultCode;//装备装卸结果码
    private String cachedEquipType; //当前装备类型
    private boolean memberCursorReady;//转移光标是否已初始化
    /**
     * Ranges over 0 and 1 on the settings exit prompt. Confirming 0 returns to the main menu, and
     * confirming 1 calls world.resetScene.
     */
    private int exitCursor;//设置页退出确认的光标
    /**
     * drawMemberPanel places the grid highlight at x 20 + column * 110 and y 105 + row * 40.
     * buildEquipMenu and buildPropMenu reset both to 0.
     */
    public static int cursorColumn; //物品格光标列
    public static int cursorRow; //物品格光标行
    /**
     * Save-slot cursor clamped to 0..2. It is also the highlighted row of the skill list:
     * buildSkillMenu resets it to 0 and drawSkillList draws the bar at y 105 + 38 * row.
     */
    public static int selectedSlot;//存档位置光标
    /**
     * One amount per party member, in the same order as members. It is filled when a group healing
     * skill is chosen, and drawUseMessage adds each share only to members not in state 3.
     */
    private int[] shareAmounts; //使用全体技能时，被治疗人物所回复的HP
    /**
     * Holds the HP to add for a single-target skill, the heal percentage for a group skill (shown
     * in its message), or the restore value of an item from /allProp.db column 4.
     */
    private int amount;
    /**
     * MP taken from the user when a skill's effect lands. drawUseMessage shows the low-MP message
     * instead of any effect while the user's current MP is below it.
     */
    private int requiredCost; //使用技能时，人物所需消耗的SP
    /**
     * Label of the popup option picked. update and paintMenu branch on these exact strings, so
     * they must match the labels given to the MenuItems and the confirm buttons.
     */
    private String selectedAction;//子菜单中选中的指令
    /**
     * resetState sets it back to 0 after each item result. applyItem and the not-usable and
     * dead-user branches set it to 1 whenever the item should survive.
     */
    private int keepItem; //为1时道具不被消耗
    /**
     * drawUseMessage sets it to 1 only when the skill will have an effect. Once the message ends,
     * the heal and the MP cost are applied only if it is still 1.
     */
    private int skillPending; //为1时技能效果等待生效
    private GameWorld world;
    /**
     * Values 0 to 6 select the branch in both update and paintMenu. Several transitions happen
     * inside paintMenu when a timed message completes, not in update.
     */
    public int state; //当前菜单状态

    /**
     * Page chosen from the main menu: 1 status, 2 skills, 3 equipment, 4 items, 5 settings, 10
     * mission. It stays set while the page's popups and results run.
     */
    private int mode;//菜单弹出项目
    /**
     * Receives a transferred item through addPageToMember, keyed by the receiving member's party
     * index.
     */
    PageCache pageCache;
    private int[] proficiencies; //各技能熟练度
    /**
     * Column 5 of /allProp.db for the chosen item. 0 allows use here and any other value shows the
     * not-usable message instead. 2 also turns a discard into code 13 and skips removal.
     */
    private int useState; //道具使用场合
    /**
     * Shared by two pages. In settings, 0 means saved and 1 means the slot is empty. On the item
     * page it picks which result message state 4 draws.
     */
    private int resultState; //返回使用道具的结果码
    /**
     * Column 3 of /allProp.db. applyItem acts on 0 (HP), 1 (MP), 7 (HP and MP for the whole party)
     * and 8 (clears poison); other values change nothing and leave resultState as it was.
     */
    private int propKind; //道具类型
    /**
     * Column 6 of /allProp.db. 0 opens a member picker before use, and 1 applies the item on the
     * first frame of state 3 with no picker.
     */
    private int propTargetMode; //道具作用于单体还是群体
    /**
     * Portrait for the selected member, set by loadSelected and cleared by clearMenus. It is
     * static, so every GameCanvas instance shares it.
     */
    private static KGame.Image2 portraitImage; //当前队员头像
    /**
     * Party index whose page is shown. The page-flipping keys wrap it within 0..members.size()-1,
     * and the back key to the main menu resets it to 0.
     */
    private int selectedActor; //当前选中的队员
    /**
     * Name index passed to CharacterData.drawActorName for the page header.
     */
    private int portraitElement; //当前队员名字图标编号
    /**
     * itemScreen is the page list (skills, equipment or items), skillScreen the popup submenu of
     * whichever page is open, and actionScreen the confirm buttons for discard and exit.
     */
    private ItemListScreen itemScreen;
    private ItemListScreen skillScreen;
    private ItemListScreen actionScreen;
    ItemListScreen mainScreen;//主菜单
    /**
     * Reset to 0 whenever a popup opens. During transfers it counts rows among the other members
     * only, so it ranges over 0..size-2 rather than over party indexes.
     */
    private int targetIndex; //为多人、单个武将存储其纵坐标，被选中位置
    /**
     * Copied from ItemListScreen.lastItemId when a skill or item popup opens, then used as the key
     * for every database lookup about that entry.
     */
    private int itemId; //道具编号，技能编号

    /**
     * Settings tab: 0 save, 1 load, 2 volume, 3 exit. It is clamped to 0..3 and passed to
     * drawSubHeader as subMode + 13 to pick the tab title.
     */
    private int subMode;
    /**
     * Replaced by loadSkills and loadSkillTargets. drawSkillList reads every entry on each paint,
     * so the helper arrays must be at least this long.
     */
    private static StatBlock[] skills; //记录当前武将所拥有的战斗技能
    /**
     * 0 gives a popup with details only and 1 a popup with use and details. It also chooses which
     * description paintMenu builds for the details panel.
     */
    private static int skillKind; //技能类别
    private int[] skillTypes; //各技能类别
    private int[] skillLevels; //各技能等级
    /**
     * Read from column 4 of /allSkill.db when the skill popup opens, and consulted again by both
     * update and drawUseMessage.
     */
    private int targetMode; //0为个人，1为群体

    SkillController skillController;
    /**
     * Range 0..5. The volume screen shows 5 - volumeLevel bars, so a higher level shows fewer.
     */
    static int volumeLevel; //音量等级
    /**
     * Three entries, shown on both slot lists as hours and minutes.
     */
    private static int[] playSeconds; //游戏时间：秒
    /**
     * Column 3 of /allEquip.db, cached and cleared exactly like cachedRequiredLevel.
     */
    private String cachedJobMask; //当前装备可用职业标记
    /**
     * Icon offset for the selected member's job. drawTopPanel adds 6 to it, or 18 for an advanced
     * job.
     */
    private int jobIcon;

	/**
	 * Number of stringTable entries that paint has already run through decodeText, at most 20.
	 */
	private int paintCount = 0;
	/**
	 * Twenty entries. loadSplash fills each with the decimal text of a 4-byte value, and paint
	 * then replaces them one per frame with decodeText output.
	 */
	private static String[] stringTable;
	/**
	 * Filled from the /_bb resource in the static block, replaced by the decrypted payload in
	 * loadSplash and then set to null so the bytes can be released.
	 */
	private static byte[] resourceData;

	/**
	 * Milliseconds per splash frame. run sleeps for whatever part of this a frame did not use.
	 */
	private int frameDelay;
	/**
	 * Splash length in counted milliseconds: 4096 >> 1 is 2048.
	 */
	private long deadline;
	/**
	 * Static sum of counted frame time. After one full splash run it is 2048 (32 frames of 64),
	 * and the verify methods subtract it from their hash.
	 */
	private static long elapsed;
	/**
	 * Host MIDlet, used for Display access, for notifyDestroyed on failure and for the initApp
	 * cast to KApp.
	 */
	private static MIDlet midlet;
	private Image splash;
	/**
	 * decryptPayload rejects input whose first byte differs from this value.
	 */
	private byte magic = 2;
	/**
	 * RC4 permutation, built by rc4Init and changed by every rc4Crypt step.
	 */
	private final byte[] rc4State = new byte[256];
	/**
	 * Stream positions kept between rc4Crypt calls, so consecutive calls continue one keystream
	 * instead of restarting it.
	 */
	private int rc4I;
	private int rc4J;
	/**
	 * Five SHA-1 chaining words, set by initSha and updated by shaBlock after each 64-byte block.
	 */
	private int shaH0;
	private int shaH1;
	private int shaH2;
	private int shaH3;
	private int shaH4;
	/**
	 * Bits already hashed in full 64-byte blocks. shaFinish adds the buffered bytes to this to get
	 * the total message length.
	 */
	private long shaCount;
	/**
	 * Bytes waiting in shaBuf, always 0..63 between calls.
	 */
	private int shaBufLen;
	/**
	 * Partial-block buffer. shaFinish sets it and shaWords to null, so initSha must run before
	 * another hash starts.
	 */
	private byte[] shaBuf;
	private int[] shaWords;
	/**
	 * Stays 0 until the splash thread finishes. advanceStage raises it, which switches on
	 * nowMillis, openResource and currentDisplayable and stops paint from drawing the splash.
	 */
	private static int startedCount;
	/**
	 * Constants set in the static block. verify14, verify18 and verify19 compare checkInt14,
	 * checkInt18 and checkLong19 with a hash of a stringTable entry.
	 */
	private static int checkInt0;
	private static long checkLong1;
	private static int checkInt2;
	private static long checkLong3;
	private static int checkInt4;
	private static long checkLong5;
	private static int checkInt6;
	private static long checkLong7;
	private static int checkInt8;
	private static long checkLong9;
	private static int checkInt10;
	private static long checkLong11;
	private static int checkInt12;
	private static long checkLong13;
	private static int checkInt14;
	private static long checkLong15;
	private static int checkInt16;
	private static long checkLong17;
	private static int checkInt18;
	private static long checkLong19;

    static {
		// Runs once when the class loads, before either constructor, so the table and buffer exist
		// before loadSplash needs them.
		checkInt0 = -108680866;
		checkLong1 = 748620826;
		checkInt2 = -1065091951;
		checkLong3 = 3173050;
		checkInt4 = 1031547196;
		checkLong5 = 163930757;
		checkInt6 = -925001499;
		checkLong7 = -108680866;
		checkInt8 = -1106240528;
		checkLong9 = -302347280;
		checkInt10 = -1106240528;
		checkLong11 = -1757983097;
		checkInt12 = -1357843586;
		checkLong13 = 466683098;
		checkInt14 = -675789054;
		checkLong15 = -1724573912;
		checkInt16 = -659906940;
		checkLong17 = -1042405006;
		checkInt18 = -675789054;
		checkLong19 = 906735317;
		// Sized to match loadSplash: 20 four-byte values fill the first 80 bytes of the decrypted
		// data.
		stringTable = new String[20];
		resourceData = new byte[1925];
		startedCount = 0;
		Object res = null;
		byte[] resBuffer = new byte[1925];
		try {
			// A missing resource throws here and is swallowed, leaving the buffer all zero.
			// decryptPayload then rejects it because byte 0 is not magic, and loadSplash ends the
			// MIDlet.
			InputStream stream = "".getClass().getResourceAsStream("/_bb");
			stream.read(resourceData);
			stream.close();
		} catch (Exception e) {
		}
	}

    /**
     * Menu constructor. It keeps the world for scene effects and resets, and allocates fresh slot
     * arrays, which discards any slot data loaded earlier.
     */
    public GameCanvas(GameWorld world) {
        this.world = world;
        initSlots();
    }

    //队员HP一览
    private void drawMembersHp(KGame.Graphics2 g, int x, int y) {
        // Rows are 20 pixels apart from y 152, and max HP follows the current value at 7 pixels
        // per digit, so HP 85 of 120 puts "/120" at x 112 + 2 * 7 = 126.
        g.setClip(112, 144, 53, 6);
        g.drawImage(HudPainter.bloodImage, 112, 144, 20);
        for (int i = 0; i < members.size(); i++) {
            int actorHp = ((CharacterData) members.elementAt(i)).getHp();
            int maxHp = ((CharacterData) members.elementAt(i)).getMaxHp();
            String hpText = String.valueOf(actorHp);
            HudPainter.drawNumber(g, HudPainter.figureDigits, hpText, 112, 152 + i * 20, 7, 10);
            String maxHpText = String.valueOf(maxHp);
            HudPainter.drawNumber(g, HudPainter.figureDigits, new StringBuffer().append("/").append(maxHpText).toString(), 112 + hpText.length() * 7, 152 + i * 20, 7, 10);// 血值
        }
    }

    //队员SP一览
    private void drawMembersSp(KGame.Graphics2 g, int x, int y) {
        // Same layout as drawMembersHp, but with current and max MP. paintMenu uses it in the
        // picker for items of propKind 1.
        g.setClip(112, 144, 53, 6);
        g.drawImage(HudPainter.bloodImage, 112, 138, 20);
        for (int i = 0; i < members.size(); i++) {
            int actorSp = ((CharacterData) members.elementAt(i)).getMp();
            int maxSp = ((CharacterData) members.elementAt(i)).getMaxMp();
            String spText = String.valueOf(actorSp);
            HudPainter.drawNumber(g, HudPainter.figureDigits, spText, 112, 152 + i * 20, 7, 10);
            String maxSpText = String.valueOf(maxSp);
            HudPainter.drawNumber(g, HudPainter.figureDigits, new StringBuffer().append("/").append(maxSpText).toString(), 112 + spText.length() * 7, 152 + i * 20, 7, 10);
        }
    }

    private static void drawSlotFrames(KGame.Graphics2 g, int cursor) {
        // The highlight row moves 50 pixels per slot, so slot 2 highlights at y 175. The three
        // frames sit at y 74, 124 and 174.
        HudPainter.drawGroundRow(g, 9, 25, 75 + cursor * 50);
        for (int i = 0; i < 3; i++) {
            HudPainter.drawRimFace(g, 24, 74 + i * 50, 191, 36);
        }
    }

    private void clearMenus() {
        // Dropping the popup lists and the portrait here means each page rebuilds them the next
        // time it is chosen. The face caches are released along with them.
        itemScreen = null;
        skillScreen = null;
        actionScreen = null;
        portraitImage = null;
        HudPainter.clearFaceCaches();
    }

    public final void drawSubHeader(KGame.Graphics2 g, int index) {
        // The word index picks the title. drawSaveSlots passes subMode + 13, so each settings tab
        // has its own title.
        drawBackground(g);
        HudPainter.drawWord(g, 112, 10, index);
    }

    private static void drawBackground(KGame.Graphics2 g) {
        g.setClip(0, 0, GameWorld.screenWidth, 35);
        HudPainter.drawTileBase(g, 0, 0);
        // The arrow sprite advances one frame per call, so its animation speed follows how often
        // the header is painted.
        HudPainter.shuangArrowSprite.nextFrame();
        HudPainter.shuangArrowSprite.paint(g, 125, 25);
        HudPainter.compositeFace.paintFrame(g, 0, 0, GameWorld.screenWidth, 35);
        g.resetClip();
    }

    private void drawActorList(KGame.Graphics2 g, int x, int y) {
        for (int i = 0; i < members.size(); i++) {
            CharacterData.drawActorName(g, 85, 150 + i * 20, ((CharacterData) members.elementAt(i)).getNameIndex());
        }
    }

    //装备图标
    public static void drawItemIcons(KGame.Graphics2 g, ItemListScreen list,
                                     int actorIndex, int itemCount, int style) {
        // For every equipped item among the first itemCount, draws the icon of its slot type 1..6
        // about 18 pixels left of its row, with a pixel or two of nudge per type; other types draw
        // nothing.
        for (int i = 0; i < itemCount; i++) {
            if (EquipInventory.getItems(actorIndex)[i].getEquippedSlot() != 0) {
                int slotType = EquipInventory.getItems(actorIndex)[i].getEquippedSlot();
                int sx = 0;
                int sy = 0;
                switch (slotType) {
                    case 1:
                        sx = ((MenuItem) list.items.elementAt(i)).x - 18 + 2;
                        sy = ((MenuItem) list.items.elementAt(i)).y;
                        // Style 0 draws only rows scrolled into view: with firstVisible 3 and
                        // visibleCount 5 that is rows 3..7. Any other style, such as the 1 that
                        // drawEquipScreen passes, draws every row.
                        if (style == 0) {
                            if (list.firstVisible <= i && i < list.firstVisible + list.visibleCount) {
                                g.drawImage(HudPainter.armImage, sx, sy, 20);
                            }
                        } else {
                            g.drawImage(HudPainter.armImage, sx, sy, 20);
                        }
                        break;
                    case 2:
                        sx = ((MenuItem) list.items.elementAt(i)).x - 18 + 3;
                        sy = ((MenuItem) list.items.elementAt(i)).y + 2;
                        if (style == 0) {
                            if (list.firstVisible <= i && i < list.firstVisible + list.visibleCount) {
                                g.drawImage(HudPainter.headwearImage, sx, sy, 20);
                            }
                        } else {
                            g.drawImage(HudPainter.headwearImage, sx, sy, 20);
                        }
                        break;
                    case 3:
                        sx = ((MenuItem) list.items.elementAt(i)).x - 18 - 1;
                        sy = ((MenuItem) list.items.elementAt(i)).y;
                        if (style == 0) {
                            if (list.firstVisible <= i && i < list.firstVisible + list.visibleCount) {
                                g.drawImage(HudPainter.clothImage, sx, sy, 20);
                            }
                        } else {
                            g.drawImage(HudPainter.clothImage, sx, sy, 20);
                        }
                        break;
                    case 4:
                        sx = ((MenuItem) list.items.elementAt(i)).x - 18 + 1;
                        sy = ((MenuItem) list.items.elementAt(i)).y + 1;
                        if (style == 0) {
                            if (list.firstVisible <= i && i < list.firstVisible + list.visibleCount) {
                                g.drawImage(HudPainter.gloveImage, sx, sy, 20);
                            }
                        } else {
                            g.drawImage(HudPainter.gloveImage, sx, sy, 20);
                        }
                        break;
                    case 5:
                        sx = ((MenuItem) list.items.elementAt(i)).x - 18;
                        sy = ((MenuItem) list.items.elementAt(i)).y;
                        if (style == 0) {
                            if (list.firstVisible <= i && i < list.firstVisible + list.visibleCount) {
                                g.drawImage(HudPainter.shoesImage, sx, sy, 20);
                            }
                        } else {
                            g.drawImage(HudPainter.shoesImage, sx, sy, 20);
                        }
                        break;
                    case 6:
                        sx = ((MenuItem) list.items.elementAt(i)).x - 18;
                        sy = ((MenuItem) list.items.elementAt(i)).y - 1;
                        if (style == 0) {
                            if (list.firstVisible <= i && i < list.firstVisible + list.visibleCount) {
                                g.drawImage(HudPainter.jewelryImage, sx, sy, 20);
                            }
                        } else {
                            g.drawImage(HudPainter.jewelryImage, sx, sy, 20);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cells fill a column top to bottom and wrap once row passes perRow, so a column holds perRow
     * + 1 cells. Count 9 with perRow 4 gives 5 cells, then 4 more a colWidth to the right.
     */
    private static void drawStatGrid(KGame.Graphics2 g, int left, int top, int count, int colWidth, int perRow, int rowHeight, int icon) {
        int row = 0;
        int columnOffset = 0;
        for (int i = 0; i < count; i++) {
            HudPainter.drawFrame(g, columnOffset + 20, top + row * rowHeight);
            HudPainter.drawRimFace(g, columnOffset + 19, top - 1 + row * rowHeight, 89, 22);//装备文本背景
            row++;
            if (row > perRow) {
                row = 0;
                columnOffset += colWidth;
            }
        }
    }

    //转移用队伍菜单，不含当前队员
    private void drawPartyMembers(KGame.Graphics2 g) {
        int row = 0;
        // A one-member party has nobody to list. The transfer branches show a message instead for
        // that case.
        if (members.size() > 1) {
            for (int i = 0; i < members.size(); i++) {
                // Skipping the selected member keeps each drawn row equal to targetIndex, which
                // also ranges over 0..size-2.
                if (i != selectedActor) {
                    CharacterData.drawActorName(g, 115, 153 + row * 20, ((CharacterData) members.elementAt(i)).getNameIndex());
                    row++;
                }
            }
        }
    }

    //装备等级
    private void drawLevelText(KGame.Graphics2 g, int actorIndex, int itemIndex, int right, int y) {
        int level = EquipInventory.getItems(actorIndex)[itemIndex].getLevel();
        String s = String.valueOf(level);
        // Right-aligned at 7 pixels per digit: level 12 with right edge 207 starts at x 193.
        HudPainter.drawNumber(g, HudPainter.figureDigits, s, right - s.length() * 7, y, 7, 10);
    }

    //装备所需等级
    private void drawRequiredLevel(KGame.Graphics2 g, int actorIndex, int itemIndex, int right, int y) {
        // The first draw after entering details does the lookup. Later frames reuse the cached
        // text until the back key clears it.
        if (cachedRequiredLevel == null) {
            cachedRequiredLevel = DbLoader.lookup("/allEquip.db",
                    String.valueOf(EquipInventory.getItems(actorIndex)[itemIndex].getId()), 12);
        }
        HudPainter.drawNumber(g, HudPainter.figureDigits, String.valueOf(cachedRequiredLevel), right - String.valueOf(cachedRequiredLevel).length() * 7, y, 7, 10);
    }

    //按装备可用职业标记画出一个或两个图标
    private void drawJobIcons(KGame.Graphics2 g, int actorIndex, int itemIndex, int x, int y) {
        if (cachedJobMask == null) {
            cachedJobMask = DbLoader.lookup("/allEquip.db",
                    String.valueOf(EquipInventory.getItems(actorIndex)[itemIndex].getId()), 3);
        }
        // Each listed mask is 192 plus low bits (193 is 192 + 1, 240 is 192 + 48). A mask picks
        // one or two icons, and an unlisted mask falls through to icon 0.
        int jobMask = Integer.parseInt(cachedJobMask);
        int firstJobIcon = 0;
        int secondJobIcon = 0;
        switch (jobMask) {
            case 193:
                firstJobIcon = 0;
                break;
            case 194:
                firstJobIcon = 2;
                break;
            case 196:
                firstJobIcon = 3;
                break;
            case 198:
                firstJobIcon = 2;
                secondJobIcon = 3;
                break;
            case 200:
                firstJobIcon = 1;
                break;
            case 201:
                firstJobIcon = 0;
                secondJobIcon = 1;
                break;
            case 208:
                firstJobIcon = 4;
                break;
            case 224:
                firstJobIcon = 5;
                break;
            case 240:
                firstJobIcon = 4;
                secondJobIcon = 5;
                break;
            default:
                break;
        }
        // Icons are drawn at index + 6, so mask 198 gives icon 8 at x 55 and icon 9 at x 80. The
        // second icon is drawn only when its index is not 0.
        HudPainter.drawTenIcon(g, 55, y, firstJobIcon + 6);
        if (secondJobIcon != 0) {
            HudPainter.drawTenIcon(g, 80, y, secondJobIcon + 6);
        }
    }

    //装备详情
    private void drawEquipInfo(KGame.Graphics2 g, int actorIndex, int itemIndex) {
        // Column 2 of /allEquip.db is the slot type. It is cached until details close, like the
        // other two columns.
        if (cachedEquipType == null) {
            cachedEquipType = DbLoader.lookup("/allEquip.db",
                    String.valueOf(EquipInventory.getItems(actorIndex)[itemIndex].getId()), 2);
        }
        // Slot type 1 shows attack, magic attack, item level, required level and jobs. Every other
        // type shows defense, dodge, magic defense, magic dodge, levels and jobs in a taller
        // panel.
        if (Integer.parseInt(cachedEquipType) == 1) {
            drawPanel(g, 15, 197, 200, 95);
            drawStatGrid(g, 20, 204, 4, 100, 1, 30, 1);
            for (int i = 0; i < 2; i++) {
                HudPainter.drawFrame(g, 21 + i * 87, 260);
            }
            HudPainter.drawRimFace(g, 20, 259, 176, 22);//装备文本背景
            HudPainter.drawWord(g, 25, 207, 5);
            HudPainter.drawWord(g, 25, 237, 1);
            HudPainter.drawWord(g, 25, 265, 2);
            HudPainter.drawWord(g, 125, 207, 9);
            HudPainter.drawDespotBar(g, 125, 237, 1);
            String text = null;
            String otherText = null;
            int levelFactor = BattleScene.factorFor(
                    EquipInventory.getItems(actorIndex)[itemIndex].getLevel());
            // Attack is scaled by the level factor in tenths: attack 40 with factor 12 shows 40 *
            // 12 / 10 = 48, and integer division drops any remainder.
            int attack = EquipInventory.getItems(actorIndex)[itemIndex].getAttack() * levelFactor / 10;
            text = String.valueOf(attack);
            HudPainter.drawNumber(g, HudPainter.figureDigits, text, 107 - text.length() * 7, 208, 7, 10);
            int magicAttack = EquipInventory.getItems(actorIndex)[itemIndex].getMagicAttack();
            otherText = String.valueOf(magicAttack);
            HudPainter.drawNumber(g, HudPainter.figureDigits, otherText, 207 - otherText.length() * 7, 208, 7, 10);
            drawLevelText(g, actorIndex, itemIndex, 207, 238);
            drawRequiredLevel(g, actorIndex, itemIndex, 107, 238);
            drawJobIcons(g, actorIndex, itemIndex, 55, 265);
            return;
        }
        drawPanel(g, 15, 171, 200, 115);
        drawStatGrid(g, 20, 176, 6, 100, 2, 25, 1);
        for (int i = 0; i < 2; i++) {
            HudPainter.drawFrame(g, 20 + i * 87, 251);
        }
        HudPainter.drawRimFace(g, 19, 250, 176, 22);//装备文本背景
        HudPainter.drawWord(g, 25, 181, 6);
        HudPainter.drawWord(g, 25, 206, 7);
        HudPainter.drawWord(g, 25, 231, 1);
        HudPainter.drawWord(g, 25, 256, 2);
        HudPainter.drawWord(g, 120, 181, 10);
        HudPainter.drawWord(g, 120, 206, 11);
        HudPainter.drawDespotBar(g, 120, 231, 1);
        String text = null;
        String otherText = null;
        int defense = EquipInventory.getItems(actorIndex)[itemIndex].getDefense();
        text = String.valueOf(defense);
        HudPainter.drawNumber(g, HudPainter.figureDigits, text, 100 - text.length() * 7, 181, 7, 10);
        int hitValue = EquipInventory.getItems(actorIndex)[itemIndex].getDodge();
        otherText = String.valueOf(hitValue);
        HudPainter.drawNumber(g, HudPainter.figureDigits, otherText, 100 - otherText.length() * 7, 206, 7, 10);
        drawRequiredLevel(g, actorIndex, itemIndex, 100, 231);
        int magicDefense = EquipInventory.getItems(actorIndex)[itemIndex].getMagicDefense();
        text = String.valueOf(magicDefense);
        HudPainter.drawNumber(g, HudPainter.figureDigits, text, 205 - text.length() * 7, 181, 7, 10);
        int magicHitValue = EquipInventory.getItems(actorIndex)[itemIndex].getMagicDodge();
        otherText = String.valueOf(magicHitValue);
        HudPainter.drawNumber(g, HudPainter.figureDigits, otherText, 205 - otherText.length() * 7, 206, 7, 10);
        drawLevelText(g, actorIndex, itemIndex, 205, 231);
        drawJobIcons(g, actorIndex, itemIndex, 55, 256);
    }

    //转移时初始化光标，跳过当前队员
    private void initMemberCursor() {
        // Runs once per transfer. The flag is cleared again by the back key or when a result
        // message finishes.
        if (!memberCursorReady) {
            if (selectedActor == 0) {
                memberCursor = 1;
            } else {
                memberCursor = 0;
            }
            // The starting cursor also fixes the lower wrap bound: selected actor 0 gives cursor 1
            // and min 1, while selected actor 2 gives cursor 0 and min 0.
            memberCursorMin = memberCursor;
            memberCursorReady = true;
        }
    }

    //读取存档列表
    public static void loadSlots() {
        // Reads the slot table that saveSlots writes: a count, then name, level and seconds for
        // each slot. initSlots must already have allocated the arrays.
        KGame.RecordFile db = new KGame.RecordFile();
        boolean _ok = db.open("menu", 1);
        // On open failure the arrays keep whatever they held.
        if (!_ok) {
            KGame.Log.print("111读取失败");
            return;
        }
        try {
            // An IOException part way through leaves the earlier slots filled and the later ones
            // as they were.
            int len = db.readInt();
            for (int i = 0; i < len; i++) {//len为存档数量
                slotNames[i] = db.readString();
                // An empty name is what saveSlots writes for a slot never saved.
                if (slotNames[i].length() == 0) {
                    slotNames[i] = null;
                }
                slotLevels[i] = db.readInt();
                playSeconds[i] = db.readInt();
            }
            db.close();
        } catch (IOException e) {
        }
    }

    //保存存档列表
    public static void saveSlots() {
        KGame.RecordFile db = new KGame.RecordFile();
        // The record is deleted and rewritten whole, with all slotNames.length entries in the
        // order loadSlots reads them.
        KGame.RecordFile.delete("menu");
        db.open("menu", 6);
        try {
            db.writeInt(slotNames.length);
            for (int i = 0; i < slotNames.length; i++) {
                db.writeString(slotNames[i] == null ? "" : slotNames[i]);
                db.writeInt(slotLevels[i]);
                db.writeInt(playSeconds[i]);
            }
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void resetState() {
        // Called when an item result message ends. It clears keepItem, restores the message
        // position, resets the transfer cursor and returns to the item page.
        keepItem = 0;
        HudPainter.messageX = HudPainter.defaultX;
        HudPainter.messageY = HudPainter.defaultY;
        memberCursor = 0;
        memberCursorReady = false;
        state = 1;
    }

    public final void update() {
        // Key masks are KGame.GameView codes. Wherever 524288 is tested below, it leaves the
        // current screen.
        switch (state) {
            case 0:
                // pausedFlag turns state 0 into the paused battle overlay, where only the confirm
                // keys act and mainScreen gets no input.
                if (!GameWorld.pausedFlag) {
                    mainScreen.activateFocus();
                    if (KGame.GameView.isKeyPressed(524288)) {
                        GameWorld.paused = false;
                        KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                        clearMenus();
                    }
                } else {
                    // Music is resumed before switching back to the map state.
                    if (KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)) {
                        restartMusic();
                        KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    }
                    return;
                }
                break;
            case 1:
                switch (mode) {
                    case 1:
                        // Page keys cycle members with wrap: in a party of 3, stepping back from 0
                        // gives 2. loadSelected then refreshes the portrait, name and job icon.
                        if (KGame.GameView.isKeyPressed(32768)) {
                            selectedActor--;
                            if (selectedActor < 0) {
                                selectedActor = members.size() - 1;
                            }
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(65536)) {
                            selectedActor++;
                            if (selectedActor > members.size() - 1) {
                                selectedActor = 0;
                            }
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(524288)) {
                            state = 0;
                            selectedActor = 0;
                        }
                        break;
                    // Skills belong to the member, so the skill arrays and the skill list are
                    // rebuilt before the header refresh.
                    case 2:
                        if (KGame.GameView.isKeyPressed(32768)) {
                            selectedActor--;
                            if (selectedActor < 0) {
                                selectedActor = members.size() - 1;
                            }
                            loadSkills(selectedActor);
                            buildSkillMenu();
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(65536)) {
                            selectedActor++;
                            if (selectedActor > members.size() - 1) {
                                selectedActor = 0;
                            }
                            loadSkills(selectedActor);
                            buildSkillMenu();
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(524288)) {
                            state = 0;
                            selectedActor = 0;
                        }
                        // activateFocus is called on every frame the page is open, after the page
                        // keys are checked.
                        itemScreen.activateFocus();
                        break;
                    case 3:
                        if (KGame.GameView.isKeyPressed(32768)) {
                            selectedActor--;
                            if (selectedActor < 0) {
                                selectedActor = members.size() - 1;
                            }
                            // The equipment list belongs to the member, so it is rebuilt for the
                            // new index.
                            buildEquipMenu();
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(65536)) {
                            selectedActor++;
                            if (selectedActor > members.size() - 1) {
                                selectedActor = 0;
                            }
                            buildEquipMenu();
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(524288)) {
                            state = 0;
                            selectedActor = 0;
                        }
                        itemScreen.activateFocus();
                        break;
                    case 4:
                        if (KGame.GameView.isKeyPressed(32768)) {
                            selectedActor--;
                            if (selectedActor < 0) {
                                selectedActor = members.size() - 1;
                            }
                            buildPropMenu();
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(65536)) {
                            selectedActor++;
                            if (selectedActor > members.size() - 1) {
                                selectedActor = 0;
                            }
                            buildPropMenu();
                            loadSelected();
                        } else if (KGame.GameView.isKeyPressed(524288)) {
                            state = 0;
                            selectedActor = 0;
                        }
                        itemScreen.activateFocus();
                        break;
                    case 5:
                        // On the settings page, the first two key pairs step subMode within 0..3.
                        // The other two pairs move the slot cursor, the volume level or the exit
                        // cursor, depending on subMode.
                        if (subMode == 3) {
                            actionScreen.activateFocus();
                        }
                        if (!KGame.GameView.isKeyPressed(32768) && !KGame.GameView.isKeyPressed(32)) {
                            if (!KGame.GameView.isKeyPressed(65536) && !KGame.GameView.isKeyPressed(128)) {
                                if (!KGame.GameView.isKeyPressed(8192) && !KGame.GameView.isKeyPressed(8)) {
                                    if (KGame.GameView.isKeyPressed(16384) || KGame.GameView.isKeyPressed(512)) {
                                        if (subMode == 0 || subMode == 1) {
                                            // Slot cursor clamped to 0..2.
                                            selectedSlot++;
                                            if (selectedSlot >= 2) {
                                                selectedSlot = 2;
                                            }
                                        } else if (subMode == 2) {
                                            // Volume has levels 0..5. Going up lowers musicVolume
                                            // by 20 each step, clamped to 0..100. At 20 or below,
                                            // moving the other way drops the current player.
                                            volumeLevel++;
                                            if (volumeLevel >= 5) {
                                                volumeLevel = 5;
                                            }
                                            GameWorld.musicVolume -= 20;
                                            if (GameWorld.musicVolume <= 0) {
                                                GameWorld.musicVolume = 0;
                                            }
                                            GameWorld.setSoundVolume(GameWorld.musicVolume);
                                        } else if (subMode == 3) {
                                            exitCursor++;
                                            if (exitCursor >= 1) {
                                                exitCursor = 1;
                                            }
                                        }
                                    }
                                } else if (subMode == 0 || subMode == 1) {
                                    selectedSlot--;
                                    if (selectedSlot <= 0) {
                                        selectedSlot = 0;
                                    }
                                } else if (subMode == 2) {
                                    volumeLevel--;
                                    if (volumeLevel <= 0) {
                                        volumeLevel = 0;
                                    }
                                    GameWorld.musicVolume += 20;
                                    if (GameWorld.musicVolume >= 100) {
                                        GameWorld.musicVolume = 100;
                                    }
                                    if (GameWorld.musicVolume <= 20) {
                                        GameWorld.soundPlayer.resourceName = null;
                                    }
                                    GameWorld.setSoundVolume(GameWorld.musicVolume);
                                    GameWorld.playMusic(GameWorld.currentMusic);
                                } else if (subMode == 3) {
                                    exitCursor--;
                                    if (exitCursor <= 0) {
                                        exitCursor = 0;
                                    }
                                }
                            } else {
                                subMode++;
                                if (subMode > 3) {
                                    subMode = 3;
                                }
                            }
                        } else {
                            subMode--;
                            if (subMode < 0) {
                                subMode = 0;
                            }
                        }
                        // Confirm: subMode 0 saves into the chosen slot, 1 loads it if it has a
                        // name, 3 acts on the exit cursor, and 2 ignores confirm.
                        if (KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(262144) || KGame.GameView.isKeyPressed(64)) {
                            if (subMode == 0) {
                                String fileName = null;
                                switch (selectedSlot) {
                                    case 0:
                                        // recordSlot stores leader, level and time before the file
                                        // name is handed to BattleScene.pendingName and the effect
                                        // starts.
                                        recordSlot(0);
                                        fileName = "one";
                                        break;
                                    case 1:
                                        recordSlot(1);
                                        fileName = "two";
                                        break;
                                    case 2:
                                        recordSlot(2);
                                        fileName = "three";
                                        break;
                                    default:
                                        break;
                                }
                                // resultState 0 selects the save-success text whenever
                                // drawSaveResult runs next.
                                resultState = 0;
                                GameWorld.dialogueActive = true;
                                app.game.BattleScene.pendingName = fileName;
                                world.startEffect(7, 4);
                            } else if (subMode == 1) {
                                // An empty slot sets resultState 1 and moves to state 2, where
                                // drawSaveResult shows the empty-slot text and then returns to
                                // state 1.
                                switch (selectedSlot) {
                                    case 0:
                                        if (slotNames[0] != null) {
                                            loadSlot("one", 0);
                                        } else {
                                            resultState = 1;
                                        }
                                        break;
                                    case 1:
                                        if (slotNames[1] != null) {
                                            loadSlot("two", 1);
                                        } else {
                                            resultState = 1;
                                        }
                                        break;
                                    case 2:
                                        if (slotNames[2] != null) {
                                            loadSlot("three", 2);
                                        } else {
                                            resultState = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (resultState == 1) {
                                    state = 2;
                                }
                            } else if (subMode == 3) {
                                switch (exitCursor) {
                                    case 0:
                                        state = 0;
                                        exitCursor = 0;
                                        subMode = 0;
                                        break;
                                    case 1:
                                        world.resetScene();
                                        exitCursor = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (KGame.GameView.isKeyPressed(524288)) {
                            // Leaving settings resets all three cursors, so the next visit starts
                            // on the save tab.
                            selectedSlot = 0;
                            exitCursor = 0;
                            subMode = 0;
                            state = 0;
                        }
                        break;
                    case 10:
                        if (KGame.GameView.isKeyPressed(524288)) {
                            state = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Popup submenus: skillScreen takes input, and the back key closes the popup and
            // returns to the page.
            case 2:
                switch (mode) {
                    case 2:
                        skillScreen.activateFocus();
                        if (KGame.GameView.isKeyPressed(524288)) {
                            state = 1;
                        }
                        break;
                    case 3:
                        skillScreen.activateFocus();
                        if (KGame.GameView.isKeyPressed(524288)) {
                            state = 1;
                        }
                        break;
                    case 4:
                        skillScreen.activateFocus();
                        if (KGame.GameView.isKeyPressed(524288)) {
                            state = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (mode) {
                    case 2:
                        // Only "使用" needs input here. "查看详情" is drawn by paintMenu, and the back
                        // key below leaves it.
                        if (selectedAction.equals("使用")) {
                            switch (targetMode) {
                                case 0:
                                    // Single target: the cursor wraps over the whole party, dead
                                    // members included. The dead case is handled later in
                                    // drawUseMessage.
                                    if (KGame.GameView.isKeyPressed(8192)) {
                                        targetIndex--;
                                        if (targetIndex < 0) {
                                            targetIndex = members.size() - 1;
                                        }
                                    } else if (KGame.GameView.isKeyPressed(16384)) {
                                        targetIndex++;
                                        if (targetIndex > members.size() - 1) {
                                            targetIndex = 0;
                                        }
                                    } else if (KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)) {
                                        // Heal amount = target max HP * skill percent / 100, so
                                        // max HP 250 at 30% gives 75. loadSkillTargets then reads
                                        // the MP cost and moves to state 4.
                                        int healPercent = BattleScene.getSkillPercent(selectedActor, ItemListScreen.focusIndex);
                                        amount = ((CharacterData) members.elementAt(targetIndex)).getMaxHp() * healPercent / 100;
                                        loadSkillTargets();
                                    }
                                    break;
                                case 1:
                                    // Group target runs on the first frame with no key needed.
                                    // amount keeps the percent, and each member gets their own
                                    // share: max HP 200 and 150 at 20% give 40 and 30.
                                    shareAmounts = new int[members.size()];
                                    amount = BattleScene.getSkillPercent(selectedActor, ItemListScreen.focusIndex);
                                    for (int i = 0; i < shareAmounts.length; i++) {
                                        shareAmounts[i] = ((CharacterData) members.elementAt(i)).getMaxHp() * amount / 100;
                                    }
                                    loadSkillTargets();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (KGame.GameView.isKeyPressed(524288)) {
                            memberCursorReady = false;
                            state = 2;
                        }
                        break;
                    case 3:
                        // Equip and unequip finish within one frame and go to state 4. Transfer
                        // waits for cursor keys, and details waits for the back key.
                        if (selectedAction.equals("装备")) {
                            // lastItemId and lastRowIndex come from the equipment list's current
                            // focus.
                            int equipId = ItemListScreen.lastItemId;//道具编号
                            String jobMaskText = DbLoader.lookup("/allEquip.db", String.valueOf(equipId), 3);//可用职业标记
                            String requiredLevelText = DbLoader.lookup("/allEquip.db", String.valueOf(equipId), 12);//装备所需等级

                            // The level check comes first, so a level that is too low reports code
                            // 7 even when the job test would also fail.
                            if (((CharacterData) members.elementAt(selectedActor)).getLevel() >= Integer.parseInt(requiredLevelText)) {
                                int jobMask = Integer.parseInt(jobMaskText);
                                int actorJob = ((CharacterData) members.elementAt(selectedActor)).getJob();

                                // The item is accepted unless mask AND job is exactly 192: mask
                                // 198 with job 196 gives 196 and passes, while mask 198 with job
                                // 200 gives 192 and fails.
                                if ((jobMask & actorJob) != 192) {
                                    int slotType = Integer.parseInt(DbLoader.lookup(
                                            "/allEquip.db", String.valueOf(equipId), 2));
                                    // Any other item already in the same slot type is unequipped
                                    // first, so at most one item per slot type stays equipped.
                                    for (int i = 0; i < EquipInventory.getItems(selectedActor).length; i++) {
                                        if (EquipInventory.getItems(selectedActor)[i].getEquippedSlot() == slotType) {
                                            EquipInventory.getItems(selectedActor)[i].setEquippedSlot(0);
                                        }
                                    }
                                    EquipInventory.getItems(selectedActor)[ItemListScreen.lastRowIndex].setEquippedSlot(slotType);
                                    resultCode = 1;
                                } else {
                                    resultCode = 2;
                                }
                            } else {
                                resultCode = 7;
                            }
                            state = 4;
                        } else if (selectedAction.equals("卸下")) {
                            // Unequipping an item that is not equipped reports code 4 and changes
                            // nothing.
                            if (EquipInventory.getItems(selectedActor)[ItemListScreen.lastRowIndex].getEquippedSlot() != 0) {
                                EquipInventory.getItems(selectedActor)[ItemListScreen.lastRowIndex].setEquippedSlot(0);
                                resultCode = 3;
                            } else {
                                resultCode = 4;
                            }
                            state = 4;
                        } else if (selectedAction.equals("转移")) {
                            if (members.size() > 1) {
                                initMemberCursor();
                                // memberCursor is a party index that skips the selected actor.
                                // targetIndex is the row in the list of the other members
                                // (0..size-2). The two move together but wrap separately.
                                if (KGame.GameView.isKeyPressed(8192)) {
                                    // Party of 3 with member 1 selected: min 0, cursor 0, row 0.
                                    // Down gives cursor 2 (member 1 skipped) and row 1. Down again
                                    // wraps to cursor 0, row 0, and up from there gives cursor 2,
                                    // row 1.
                                    memberCursor--;
                                    targetIndex--;
                                    if (memberCursor == selectedActor) {
                                        memberCursor--;
                                    }
                                    if (memberCursor < memberCursorMin) {
                                        memberCursor = members.size() - 1 == selectedActor ? members.size() - 2 : members.size() - 1;
                                    }
                                    if (targetIndex < 0) {
                                        targetIndex = members.size() - 2;
                                    }
                                } else if (KGame.GameView.isKeyPressed(16384)) {
                                    memberCursor++;
                                    targetIndex++;
                                    if (memberCursor == selectedActor) {
                                        memberCursor++;
                                    }
                                    if (memberCursor > members.size() - 1) {
                                        memberCursor = memberCursorMin;
                                    }
                                    if (targetIndex > members.size() - 2) {
                                        targetIndex = 0;
                                    }
                                } else if (KGame.GameView.isKeyPressed(131072)) {
                                    // The receiver may hold at most 10 items. On success the item
                                    // leaves the giver first, then is added to the receiver under
                                    // the same id.
                                    if (memberCursor == selectedActor) {
                                        memberCursor++;
                                    }
                                    if (EquipInventory.getItems(memberCursor).length < 10) {
                                        EquipInventory.removeItem(selectedActor, ItemListScreen.lastRowIndex);
                                        inventory.addEquip(memberCursor, ItemListScreen.lastItemId);
                                        resultCode = 5;
                                    } else {
                                        resultCode = 6;
                                    }
                                    // The list is rebuilt in both cases, which also resets
                                    // lastRowIndex and lastItemId to 0.
                                    buildEquipMenu();
                                    state = 4;
                                } else if (KGame.GameView.isKeyPressed(524288)) {
                                    // Clearing the flag makes the next transfer recompute its
                                    // starting cursor and wrap bound.
                                    memberCursorReady = false;
                                    targetIndex = 0;
                                    state = 2;
                                }
                            }
                        } else if (selectedAction.equals("查看详情")) {
                            if (KGame.GameView.isKeyPressed(524288)) {
                                // Clearing the three caches makes the next details view look up
                                // the item that is focused then.
                                cachedJobMask = null;
                                cachedRequiredLevel = null;
                                cachedEquipType = null;
                                state = 2;
                            }
                        }
                        break;
                    case 4:
                        if (selectedAction.equals("使用")) {
                            // useState 0 means the item can be used here. Any other value goes
                            // straight to the not-usable message and keeps the item.
                            if (useState == 0) {
                                switch (propTargetMode) {
                                    case 0:
                                        // The item picker wraps over all members, including the
                                        // user, and memberCursor and targetIndex move together.
                                        if (KGame.GameView.isKeyPressed(8192) || KGame.GameView.isKeyPressed(8)) {
                                            memberCursor--;
                                            targetIndex--;
                                            if (memberCursor < 0) {
                                                memberCursor = members.size() - 1;
                                            }
                                            if (targetIndex < 0) {
                                                targetIndex = members.size() - 1;
                                            }
                                        } else if (KGame.GameView.isKeyPressed(16384) || KGame.GameView.isKeyPressed(512)) {
                                            memberCursor++;
                                            targetIndex++;
                                            if (memberCursor > members.size() - 1) {
                                                memberCursor = 0;
                                            }
                                            if (targetIndex > members.size() - 1) {
                                                targetIndex = 0;
                                            }
                                        } else if (KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)) {
                                            // applyItem sets resultState and keepItem. Removal of
                                            // the item waits until its message ends in paintMenu.
                                            applyItem();
                                            state = 4;
                                        } else if (KGame.GameView.isKeyPressed(524288)) {
                                            state = 2;
                                        }
                                        break;
                                    case 1:
                                        // propTargetMode 1 applies the item on the first frame,
                                        // without a picker.
                                        applyItem();
                                        state = 4;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                resultState = 0;
                                keepItem = 1;
                                state = 4;
                            }
                        } else if (selectedAction.equals("转移")) {
                            if (members.size() > 1) {
                                initMemberCursor();
                                if (KGame.GameView.isKeyPressed(8192)) {
                                    memberCursor--;
                                    targetIndex--;
                                    if (memberCursor == selectedActor) {
                                        memberCursor--;
                                    }
                                    if (memberCursor < memberCursorMin) {
                                        memberCursor = members.size() - 1 == selectedActor ? members.size() - 2 : members.size() - 1;
                                    }
                                    if (targetIndex < 0) {
                                        targetIndex = members.size() - 2;
                                    }
                                } else if (KGame.GameView.isKeyPressed(16384)) {
                                    memberCursor++;
                                    targetIndex++;
                                    if (memberCursor == selectedActor) {
                                        memberCursor++;
                                    }
                                    if (memberCursor > members.size() - 1) {
                                        memberCursor = memberCursorMin;
                                    }
                                    if (targetIndex > members.size() - 2) {
                                        targetIndex = 0;
                                    }
                                } else if (KGame.GameView.isKeyPressed(131072)) {
                                    if (memberCursor == selectedActor) {
                                        memberCursor++;
                                    }
                                    // Same flow as the equipment transfer, but through PageCache,
                                    // with the same 10-item limit and result codes 10 and 11.
                                    if (PageCache.getProps(memberCursor).length < 10) {
                                        PageCache.removePageAt(selectedActor, ItemListScreen.lastRowIndex);//删除旧项
                                        pageCache.addPageToMember(memberCursor, ItemListScreen.lastItemId);//新增新项
                                        resultState = 10;
                                    } else {
                                        resultState = 11;
                                    }
                                    buildPropMenu();
                                    state = 4;
                                } else if (KGame.GameView.isKeyPressed(524288)) {
                                    memberCursorReady = false;
                                    state = 2;
                                }
                            }
                        } else if (selectedAction.equals("丢弃")) {
                            // Discard input goes to the confirm buttons, whose choice arrives as
                            // onMenuSelect case 9.
                            actionScreen.activateFocus();
                        } else if (selectedAction.equals("查看详情")) {
                            if (KGame.GameView.isKeyPressed(524288)) {
                                state = 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Leaving the paused battle view restarts music and returns to the battle state.
                if (KGame.GameView.isKeyPressed(131072) || KGame.GameView.isKeyPressed(64)) {
                    restartMusic();
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_BATTLE);
                }
                break;
            default:
                break;
        }
    }

    public final void paintMenu(KGame.Graphics2 g) {
        // Every state except the main menu first covers the screen with the bottom bar and a
        // full-screen face.
        if (state != 0) {
            HudPainter.drawBottomBar(g);
            HudPainter.drawButtonFace(g, 0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
        }
        switch (state) {
            case 0:
                if (!GameWorld.pausedFlag) {
                    HudPainter.drawBackdrop(g, 0, 0, 55, 140);
                    HudPainter.drawButtonFace(g, 0, 0, 55, 140);
                    mainScreen.paint(g);
                } else {
                    drawBattleView(g);
                    return;
                }
                break;
            case 1:
                switch (mode) {
                    case 1: {
                        // Status page: each figure is right-aligned at 7 pixels per digit, to x
                        // 107 in the left column and x 217 in the right.
                        drawTopPanel(g);
                        drawStatGrid(g, 20, 105, 9, 110, 4, 30, 1);
                        for (int i = 0; i < 3; i++) {
                            HudPainter.drawWord(g, 22, 108 + i * 30, (i + 5));
                            HudPainter.drawWord(g, 132, 108 + i * 30, (i + 9));
                        }
                        HudPainter.drawWord(g, 22, 228, 8);
                        HudPainter.drawDespotBar(g, 22, 198, 0);
                        HudPainter.drawWord(g, 132, 198, 0);
                        for (int i = 0; i < 2; i++) {
                            HudPainter.rimFaceSet.paintFrame(g, 20 + i * 95, 255, 87, 22);
                        }
                        HudPainter.drawPurse(g, 195, 240);
                        HudPainter.drawHongbao(g, 95, 265);

                        int leftX = 107;
                        String text = null;
                        String magicText = null;
                        String hitText = null;
                        String baseMagicDefenseText = null;
                        int expToNext = 0;
                        String magicHitText = null;
                        String attackText = null;
                        int weaponFactor = 0;
                        // Attack = equipment attack for the weapon factor + the member's base
                        // attack.
                        weaponFactor = BattleScene.getWeaponFactor(selectedActor, 1);
                        int attack = BattleScene.getEquipAttack(selectedActor, weaponFactor) + ((CharacterData) members.elementAt(selectedActor)).getAttack();
                        attackText = String.valueOf(attack);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, attackText, leftX - attackText.length() * 7, 110, 7, 10);
                        // Defense adds column 7 of the items in slot types 2 to 6 to the base: 5,
                        // 3, 0, 2 and 4 over a base of 20 give 34, or 17 when cursed.
                        int slot2Defense = BattleTurn.lookupEquipValue(selectedActor, 2, 7);
                        int slot3Defense = BattleTurn.lookupEquipValue(selectedActor, 3, 7);
                        int slot4Defense = BattleTurn.lookupEquipValue(selectedActor, 4, 7);
                        int slot5Defense = BattleTurn.lookupEquipValue(selectedActor, 5, 7);
                        int slot6Defense = BattleTurn.lookupEquipValue(selectedActor, 6, 7);
                        int defense = slot2Defense + slot3Defense + slot4Defense + slot5Defense + slot6Defense + ((CharacterData) members.elementAt(selectedActor)).getDefense();
                        // A curse halves the displayed defense, using integer division.
                        if (((CharacterData) members.elementAt(selectedActor)).getCurse() != 0) {
                            defense = defense / 2;
                        }
                        text = String.valueOf(defense);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, text, leftX - text.length() * 7, 140, 7, 10);
                        // Dodge adds the equipment sum of column 10 to the base value. Magic dodge
                        // below uses column 11 in the same way.
                        int hitValue = BattleTurn.sumEquipStats(selectedActor, 10) + ((CharacterData) members.elementAt(selectedActor)).getDodge();
                        hitText = String.valueOf(hitValue);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, hitText, leftX - hitText.length() * 7, 170, 7, 10);
                        int baseMagicDefense = ((CharacterData) members.elementAt(selectedActor)).getBaseMagicDefense();
                        baseMagicDefenseText = String.valueOf(baseMagicDefense);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, baseMagicDefenseText, leftX - baseMagicDefenseText.length() * 7, 200, 7, 10);

                        int level = ((CharacterData) members.elementAt(selectedActor)).getLevel();
                        // Experience to the next level is (level * 5 + (level - 1)^2) * 2 -
                        // experience, so level 10 with 150 experience shows (50 + 81) * 2 - 150 =
                        // 112. From level 50 it stays 0.
                        if (level < 50) {
                            expToNext = (level * 5 + (level - 1) * (level - 1)) * 2 - ((CharacterData) members.elementAt(selectedActor)).getExperience();
                        }
                        text = String.valueOf(expToNext);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, text, leftX - text.length() * 7, 230, 7, 10);
                        int rightX = 217;
                        int magicAttack = BattleScene.getEquipMagic(selectedActor);
                        magicAttack += ((CharacterData) members.elementAt(selectedActor)).getMagicAttack();

                        magicText = String.valueOf(magicAttack);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, magicText, rightX - magicText.length() * 7, 110, 7, 10);
                        int slot2MagicDefense = BattleTurn.lookupEquipValue(selectedActor, 2, 8);
                        int slot3MagicDefense = BattleTurn.lookupEquipValue(selectedActor, 3, 8);
                        int slot4MagicDefense = BattleTurn.lookupEquipValue(selectedActor, 4, 8);
                        int slot5MagicDefense = BattleTurn.lookupEquipValue(selectedActor, 5, 8);
                        int slot6MagicDefense = BattleTurn.lookupEquipValue(selectedActor, 6, 8);
                        int magicDefense = slot2MagicDefense + slot3MagicDefense + slot4MagicDefense + slot5MagicDefense + slot6MagicDefense + ((CharacterData) members.elementAt(selectedActor)).getMagicDefense();
                        // Magic defense uses the same slot sum with column 8, and the same curse
                        // halving.
                        if (((CharacterData) members.elementAt(selectedActor)).getCurse() != 0) {
                            magicDefense = magicDefense / 2;
                        }
                        magicText = String.valueOf(magicDefense);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, magicText, rightX - magicText.length() * 7, 140, 7, 10);
                        int magicHitValue = BattleTurn.sumEquipStats(selectedActor, 11) + ((CharacterData) members.elementAt(selectedActor)).getMagicDodge();
                        magicHitText = String.valueOf(magicHitValue);
                        HudPainter.drawNumber(g, HudPainter.figureDigits, magicHitText, rightX - magicHitText.length() * 7, 170, 7, 10);
                        text = String.valueOf(CharacterData.getGold());
                        HudPainter.drawNumber(g, HudPainter.figureDigits, text, 130, 260, 7, 10);
                        text = String.valueOf(CharacterData.getRedStones());
                        HudPainter.drawNumber(g, HudPainter.figureDigits, text, 30, 260, 7, 10);
                        // The status icons share x 204: state 3 and poison both draw there, and
                        // curse moves 14 pixels left when poison is also shown.
                        if (((CharacterData) members.elementAt(selectedActor)).getState() == 3) {
                            HudPainter.drawZiIcon(g, 204, 198, 2);
                        }
                        if (((CharacterData) members.elementAt(selectedActor)).getPoison() != 0) {
                            HudPainter.drawZiIcon(g, 204, 198, 0);
                        }
                        if (((CharacterData) members.elementAt(selectedActor)).getCurse() != 0) {
                            if (((CharacterData) members.elementAt(selectedActor)).getPoison() == 0) {
                                HudPainter.drawZiIcon(g, 204, 198, 1);
                            } else {
                                HudPainter.drawZiIcon(g, 204 - 14, 198, 1);
                            }
                        }
                        break;
                    }
                    case 2:
                        drawSkillList(g);
                        break;
                    case 3:
                        drawEquipScreen(g);
                        break;
                    case 4:
                        drawPropScreen(g);
                        break;
                    case 5:
                        drawSaveSlots(g);
                        break;
                    case 10:
                        drawMissionPage(g);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (mode) {
                    case 2:
                        drawSkillList(g);
                        drawPanel(g, 90, 160, 65, 50);
                        // The handle's base y depends on the popup size: one option for skill kind
                        // 0 and two for kind 1. Each panelRow adds 20 pixels.
                        switch (skillKind) {
                            case 0:
                                HudPainter.drawHandle(g, 95, 177 + ItemListScreen.panelRow * 20);
                                break;
                            case 1:
                                HudPainter.drawHandle(g, 95, 168 + ItemListScreen.panelRow * 20);
                                break;
                            default:
                                break;
                        }
                        skillScreen.paint(g);
                        break;
                    case 3:
                        drawEquipScreen(g);
                        drawPanel(g, 90, 140, 65, 100);
                        HudPainter.drawHandle(g, 95, 147 + ItemListScreen.panelRow * 20);
                        skillScreen.paint(g);
                        break;
                    case 4:
                        drawPropScreen(g);
                        drawPanel(g, 90, 140, 65, 100);
                        HudPainter.drawHandle(g, 95, 147 + ItemListScreen.panelRow * 20);
                        skillScreen.paint(g);
                        break;
                    case 5:
                        drawSaveResult(g);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (mode) {
                    case 2:
                        drawSkillList(g);
                        if (selectedAction.equals("查看详情")) {
                            drawPanel(g, 10, 218, 220, 80);
                            StatBlock skill = SkillController.getSkills(selectedActor)[ItemListScreen.focusIndex];
                            int percent = skill.getPhysicalPercent();
                            int magicPercent = skill.getMagicPercent();
                            int mpCost = skill.getMpCost();
                            int skillType = skill.getSkillId();
                            int proficiency = skill.getProficiency();
                            int nextLevelProficiency = skill.getNextLevelProficiency();
                            int skillLevel = skill.getLevel();
                            String description = null;
                            // Skill id 48 has a fixed description. Other skills describe a
                            // physical or magic percent for kind 0, or single or group healing for
                            // kind 1.
                            if (skillType != 48) {
                                switch (skillKind) {
                                    case 0:
                                        if (magicPercent == 0) {
                                            description = new StringBuffer().append("当前物理伤害总值的").append(percent).append("%，并消耗MP").append(mpCost).toString();
                                        } else {
                                            description = new StringBuffer().append("当前法术伤害总值的").append(magicPercent).append("%，并消耗MP").append(mpCost).toString();
                                        }
                                        break;
                                    case 1:
                                        switch (targetMode) {
                                            case 0:
                                                description = new StringBuffer().append("给单个同伴加血").append(percent).append("%，并消耗MP").append(mpCost).toString();
                                                break;
                                            case 1:
                                                description = new StringBuffer().append("给全体同伴加血").append(percent).append("%，并消耗MP").append(mpCost).toString();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                HudPainter.drawTextBox(g, description,
                                        200, 20, 225);
                                // The progress line appears only below level 5, placed two font
                                // heights lower. Level 3 with 150 of 200 proficiency says 50 more
                                // is needed for level 4.
                                if (skillLevel < 5) {
                                    HudPainter.drawTextBox(g,
                                            new StringBuffer().append("距离第").append(skillLevel + 1).append("级还差").append(nextLevelProficiency - proficiency).append("熟练度").toString(),
                                            200, 20, 225 + (GameWorld.fontHeight << 1));
                                }
                            } else {
                                HudPainter.drawTextBox(g, "退出当前战斗，并消耗当前人物等级MP的10%",
                                        200, 20, 225);
                            }
                        } else if (selectedAction.equals("使用")) {
                            // Group healing has no picker, because update moves straight to state
                            // 4.
                            switch (targetMode) {
                                case 0:
                                    drawPanel(g, 70, 140, 110, 100);
                                    drawActorList(g, 85, 150);
                                    HudPainter.drawSelectArrow(g, 75, 151 + targetIndex * 20);
                                    drawMembersHp(g, 112, 152);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        drawEquipScreen(g);
                        if (selectedAction.equals("转移")) {
                            // With one member there is no receiver, so a message shows while the
                            // ticker runs and then the popup returns.
                            if (members.size() > 1) {
                                drawPanel(g, 90, 140, 65, 100);
                                drawPartyMembers(g);
                                HudPainter.drawSelectArrow(g, 98, 155 + targetIndex * 20);
                            } else {
                                drawPanel(g, 10, 218, 220, 80);
                                // waitTicker is advanced on every paint with a target of 4. While
                                // it is not complete the message stays, and completion triggers
                                // the state change here in paint.
                                HudPainter.waitTicker.advance();
                                HudPainter.waitTicker.setTarget(4);
                                if (!HudPainter.waitTicker.isComplete()) {
                                    HudPainter.messageY = 225;
                                    HudPainter.messageKind = 70;
                                    HudPainter.drawBattleMessage(g, null, 0);
                                } else {
                                    state = 2;
                                }
                            }
                        } else if (selectedAction.equals("查看详情")) {
                            drawEquipInfo(g, selectedActor, ItemListScreen.lastRowIndex);
                        }
                        break;
                    case 4:
                        drawPropScreen(g);
                        if (selectedAction.equals("使用")) {
                            // The picker shows HP for HP items and MP for MP items. Group items
                            // and non-usable items show no picker.
                            if (((CharacterData) members.elementAt(selectedActor)).getState() != 3) {
                                if (useState < 1 && propTargetMode == 0) {
                                    drawPanel(g, 70, 140, 110, 100);
                                    drawActorList(g, 85, 150);
                                    HudPainter.drawSelectArrow(g, 75, 151 + targetIndex * 20);
                                    switch (propKind) {
                                        case 0:
                                            drawMembersHp(g, 112, 152);
                                            break;
                                        case 1:
                                            drawMembersSp(g, 112, 152);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // A dead acting member (status 3) cannot use items. keepItem 1
                                // keeps the item.
                                keepItem = 1;
                                resultState = 16;
                                state = 4;
                            }
                        } else if (selectedAction.equals("转移")) {
                            if (members.size() > 1) {
                                drawPanel(g, 90, 140, 65, 100);
                                drawPartyMembers(g);
                                HudPainter.drawSelectArrow(g, 98, 155 + targetIndex * 20);
                            } else {
                                HudPainter.waitTicker.advance();
                                HudPainter.waitTicker.setTarget(4);
                                if (!HudPainter.waitTicker.isComplete()) {
                                    drawPanel(g, 10, 218, 220, 80);
                                    HudPainter.messageKind = 70;
                                    HudPainter.messageY = 225;
                                    HudPainter.drawBattleMessage(g, null, 0);
                                } else {
                                    state = 2;
                                    HudPainter.messageY = HudPainter.defaultY;
                                }
                            }
                        } else if (selectedAction.equals("丢弃")) {
                            drawPanel(g, 90, 160, 60, 45);
                            HudPainter.drawHandle(g, 92, 163 + ItemListScreen.panelRow * 20);
                            actionScreen.paint(g);
                        } else if (selectedAction.equals("查看详情")) {
                            drawPanel(g, 10, 218, 220, 80);
                            // Description text comes from column 8 of /allProp.db and is looked up
                            // again on every paint.
                            HudPainter.drawTextBox(g, DbLoader.lookup("/allProp.db", String.valueOf(itemId), 8), 200, 20, 225);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (mode) {
                    case 2:
                        drawUseMessage(g);
                        break;
                    case 3:
                        drawEquipScreen(g);
                        drawPanel(g, 10, 218, 220, 80);
                        HudPainter.waitTicker.advance();
                        HudPainter.waitTicker.setTarget(4);
                        // Draws the equipment result chosen by resultCode. When the ticker
                        // completes, the page returns to state 1 with the transfer cursor reset.
                        if (!HudPainter.waitTicker.isComplete()) {
                            g.setColor(-1);
                            HudPainter.messageX = 20;
                            HudPainter.messageY = 225;
                            switch (resultCode) {
                                case 1: {
                                    HudPainter.messageKind = 55;
                                    String itemName = EquipInventory.getItems(selectedActor)[ItemListScreen.lastRowIndex].getName();
                                    HudPainter.drawPairMessage(g, ((CharacterData) members.elementAt(selectedActor)).getName(), itemName, 0);
                                    break;
                                }
                                case 2: {
                                    String actorName = ((CharacterData) members.elementAt(selectedActor)).getName();
                                    HudPainter.messageKind = 56;
                                    HudPainter.drawBattleMessage(g, actorName, 0);
                                    break;
                                }
                                case 3: {
                                    String itemName = EquipInventory.getItems(selectedActor)[ItemListScreen.lastRowIndex].getName();
                                    String actorName = ((CharacterData) members.elementAt(selectedActor)).getName();
                                    HudPainter.messageKind = 57;
                                    HudPainter.drawPairMessage(g, actorName, itemName, 0);
                                    break;
                                }
                                case 4:
                                    HudPainter.messageKind = 58;
                                    HudPainter.drawBattleMessage(g, null, 0);
                                    break;
                                case 5:
                                    HudPainter.messageKind = 39;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), 0);
                                    break;
                                case 6:
                                    HudPainter.messageKind = 40;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), 0);
                                    break;
                                case 7:
                                    HudPainter.drawTextBox(g, "你的等级不够", 200, HudPainter.messageX, HudPainter.messageY);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            HudPainter.messageX = HudPainter.defaultX;
                            HudPainter.messageY = HudPainter.defaultY;
                            memberCursor = 0;
                            memberCursorReady = false;
                            state = 1;
                        }
                        break;
                    case 4:
                        drawPropScreen(g);
                        drawPanel(g, 10, 218, 220, 80);
                        HudPainter.waitTicker.advance();
                        HudPainter.waitTicker.setTarget(4);
                        // Draws the item result chosen by resultState: codes 10 and 11 are
                        // transfers, 12 and 13 discards, and 16 a dead user.
                        if (!HudPainter.waitTicker.isComplete()) {
                            g.setColor(-1);
                            HudPainter.messageX = 20;
                            HudPainter.messageY = 225;
                            switch (resultState) {
                                case 0:
                                    HudPainter.drawTextBox(g, "此道具在非战斗时不能使用!", 200, HudPainter.messageX, HudPainter.messageY);
                                    break;
                                case 1: {
                                    HudPainter.messageKind = 17;
                                    String itemTitle = PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getTitle();
                                    HudPainter.drawPairMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), itemTitle, amount);
                                    break;
                                }
                                case 3:
                                    HudPainter.messageKind = 45;
                                    HudPainter.drawPairMessage(g, null, PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getTitle(), amount);
                                    break;
                                case 5: {
                                    HudPainter.messageKind = 66;
                                    String itemTitle = PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getTitle();
                                    HudPainter.drawPairMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), itemTitle, 0);
                                    break;
                                }
                                case 6:
                                    HudPainter.messageKind = 67;
                                    HudPainter.drawPairMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), null, 0);
                                    break;
                                case 7:
                                    HudPainter.messageKind = 11;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), 0);
                                    break;
                                case 8:
                                    HudPainter.messageKind = 63;
                                    HudPainter.drawPairMessage(g, null, "雪莲霜", 1200);
                                    break;
                                case 9:
                                    HudPainter.messageKind = 12;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), 0);
                                    break;
                                case 10:
                                    HudPainter.messageKind = 39;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), 0);
                                    break;
                                case 11:
                                    HudPainter.messageKind = 40;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), 0);
                                    break;
                                case 12:
                                    HudPainter.messageKind = 59;
                                    HudPainter.drawBattleMessage(g, PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getTitle(), 0);
                                    break;
                                case 13:
                                    HudPainter.messageKind = 68;
                                    HudPainter.drawBattleMessage(g, null, 0);
                                    break;
                                case 14:
                                    HudPainter.messageKind = 26;
                                    HudPainter.drawBattleMessage(g, "所有队友", 0);
                                    break;
                                case 15:
                                    HudPainter.messageKind = 64;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(memberCursor)).getName(), 0);
                                    break;
                                case 16:
                                    HudPainter.messageKind = 15;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(selectedActor)).getName(), 0);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // A consumable is used up only after its message finishes, and only if
                            // keepItem is 0. On use, kinds below 12 and kind 26 are removed. On
                            // discard, everything except kind 50 is removed.
                            if (useState < 2) {
                                if (keepItem == 0) {
                                    if (selectedAction.equals("使用")) {
                                        if (PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getPropId() < 12) {
                                            PageCache.removePageAt(selectedActor, ItemListScreen.lastRowIndex);
                                        } else if (PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getPropId() == 26) {
                                            PageCache.removePageAt(selectedActor, ItemListScreen.lastRowIndex);
                                        }
                                    } else if (selectedAction.equals("确定")) {
                                        if (PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getPropId() != 50) {
                                            PageCache.removePageAt(selectedActor, ItemListScreen.lastRowIndex);
                                        }
                                    }
                                }
                                // Rebuilding the list after removal also resets the grid cursor
                                // and the last row and id.
                                buildPropMenu();
                            }
                            // resetState runs for every outcome, including useState 2, where
                            // nothing is removed.
                            resetState();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (mode) {
                    case 2:
                        drawHeaderPanel(g);
                        HudPainter.waitTicker.advance();
                        HudPainter.waitTicker.setTarget(4);
                        // The level-up message shows first. When it ends, the skill's progress is
                        // cleared, its next threshold reset and its level raised, in that order,
                        // and the popup returns in state 2.
                        if (!HudPainter.waitTicker.isComplete()) {
                            HudPainter.messageKind = 22;
                            HudPainter.drawBattleMessage(g, skills[ItemListScreen.focusIndex].getLabel(), 0);
                        } else {
                            BattleScene.clearSkillProgress(selectedActor, ItemListScreen.focusIndex);
                            BattleScene.resetNextLevelProficiency(selectedActor, ItemListScreen.focusIndex);
                            BattleScene.levelUpSkill(selectedActor, ItemListScreen.focusIndex);
                            HudPainter.messageX = HudPainter.defaultX;
                            HudPainter.messageY = HudPainter.defaultY;
                            memberCursor = 0;
                            memberCursorReady = false;
                            skillPending = 0;
                            state = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                drawBattleView(g);
                break;
            default:
                break;
        }
    }

    public static void initSlots() {
        // Allocates three empty slots. Names start null and levels 0, which both slot screens
        // treat as empty.
        playSeconds = new int[3];
        slotNames = new String[3];
        slotLevels = new int[3];
    }

    //道具子菜单
    private void buildItemMenu() {
        // Item popup with use, transfer, discard and details stacked 20 pixels apart, linked only
        // up and down. Its state 8 is the same number as the onMenuSelect case for these labels.
        ItemListScreen.panelRow = 0;
        targetIndex = 0;
        skillScreen = new ItemListScreen();
        ItemListScreen list = skillScreen;
        if (list.buttonImage == null) {
            list.buttonImage = HudPainter.handleImage;
        }
        OverlayPainter menu = new OverlayPainter();
        menu.setShadowImage(list.buttonImage);
        menu.setHighlightImage(list.buttonImage);

        MenuItem useOption = new MenuItem();
        useOption.setShadowSize(47, 11);
        useOption.setShadow(menu);
        useOption.setMenu(list);
        useOption.label = "使用";
        useOption.setHighlightFrame(14);
        useOption.shadowFrame = 4;
        useOption.setPosition(110, 150);
        list.addItem(useOption);

        MenuItem transferOption = new MenuItem();
        transferOption.setShadowSize(47, 11);
        transferOption.setShadow(menu);
        transferOption.setMenu(list);
        transferOption.label = "转移";
        transferOption.setHighlightFrame(11);
        transferOption.shadowFrame = 1;
        transferOption.setPosition(110, 170);
        list.addItem(transferOption);

        MenuItem discardOption = new MenuItem();
        discardOption.setShadowSize(47, 11);
        discardOption.setShadow(menu);
        discardOption.setMenu(list);
        discardOption.label = "丢弃";
        discardOption.setPosition(110, 190);
        discardOption.setHighlightFrame(17);
        discardOption.shadowFrame = 9;
        list.addItem(discardOption);

        MenuItem detailOption = new MenuItem();
        detailOption.setShadowSize(47, 11);
        detailOption.setShadow(menu);
        detailOption.setMenu(list);
        detailOption.label = "查看详情";
        detailOption.setHighlightFrame(12);
        detailOption.shadowFrame = 2;
        detailOption.setPosition(100, 210);
        list.addItem(detailOption);

        useOption.setNeighbors(null, transferOption, null, null);
        transferOption.setNeighbors(useOption, discardOption, null, null);
        discardOption.setNeighbors(transferOption, detailOption, null, null);
        detailOption.setNeighbors(discardOption, null, null, null);

        list.refreshSelection();
        skillScreen.state = 8;
        skillScreen.setListener(this);
    }

    //装备项目
    private void buildEquipMenu() {
        // Resets the grid cursor and the static last row and id, then builds rows for the selected
        // member.
        cursorColumn = 0;
        cursorRow = 0;
        ItemListScreen.lastRowIndex = 0;
        ItemListScreen.lastItemId = 0;
        itemScreen = new ItemListScreen();
        itemScreen.loadedItems = new Vector();
        itemScreen.buildItemRows(selectedActor);
        itemScreen.state = 3;
        itemScreen.setListener(this);
    }

    //道具项目
    private void buildPropMenu() {
        // Items are laid out 5 per column, with columns 110 apart, so index 7 lands in column 1,
        // row 2, at x 145, y 186.
        ItemListScreen.lastRowIndex = 0;
        ItemListScreen.lastItemId = 0;

        int gridLeft = 35;
        int gridTop = 106;
        int rowHeight = 40;
        int maxRow = 4;
        int columnWidth = 110;
        cursorColumn = 0;
        cursorRow = 0;
        itemScreen = new ItemListScreen();
        ItemListScreen list = itemScreen;
        int actor = selectedActor;

        list.itemNames = PageCache.getPageNames(actor);
        int y = 0;
        int x = 0;
        for (int i = 0; i < list.itemNames.length; i++) {
            MenuItem item = new MenuItem();
            item.setMenu(list);
            item.label = list.itemNames[i];
            item.itemId = PageCache.getProps(actor)[i].getPropId();
            item.setPosition(gridLeft + x, gridTop + y * rowHeight);
            list.addItem(item);
            y++;
            if (y > maxRow) {
                y = 0;
                x += columnWidth;
            }
        }
        list.refreshSelection();
        list.relinkItems();
        itemScreen.state = 4;
        itemScreen.setListener(this);
    }

    //技能项目
    private void buildSkillMenu() {
        // The list layout is held in static fields on ItemListScreen, so it is set before
        // loadCategory lays out the rows.
        ItemListScreen.focusIndex = 0;
        selectedSlot = 0;
        itemScreen = new ItemListScreen();
        ItemListScreen.layoutVisibleCount = 5;
        ItemListScreen.layoutX = 30;
        ItemListScreen.layoutY = 106;
        ItemListScreen.layoutRowSpacing = 37;
        itemScreen.loadCategory(selectedActor);
        itemScreen.state = 2;
        itemScreen.setListener(this);
    }

    //确认菜单
    private void buildConfirmMenu() {
        ItemListScreen.panelRow = 0;
        // The exit buttons in settings sit at 108, 140, and the discard buttons at 110, 165.
        if (mode == 5) {
            ItemListScreen.layoutX = 108;
            ItemListScreen.layoutY = 140;
        } else {
            ItemListScreen.layoutX = 110;
            ItemListScreen.layoutY = 165;
        }
        actionScreen = new ItemListScreen();
        actionScreen.buildButtons();
        actionScreen.state = 9;
        actionScreen.setListener(this);
    }

    //判断当前队伍中是否有受伤者
    public static boolean anyInjured() {
        // Becomes true as soon as one actor in GameWorld.actors is below max HP; an empty list
        // returns false.
        boolean hasInjured = false;
        for (int i = 0; i < GameWorld.actors.size(); i++) {
            if (((CharacterData) GameWorld.actors.elementAt(i)).getHp()
                    < ((CharacterData) GameWorld.actors.elementAt(i)).getMaxHp()) {
                hasInjured = true;
                break;
            }
        }
        return hasInjured;
    }

    private void drawEquipScreen(KGame.Graphics2 g) {
        drawTopPanel(g);
        drawMemberPanel(g);
        itemScreen.paint(g);
        // Icons are skipped for an empty list. Style 1 draws an icon for every equipped row,
        // scrolled out of view or not.
        if (itemScreen.itemNames.length != 0) {
            drawItemIcons(g, itemScreen, selectedActor, itemScreen.itemNames.length, 1);
        }
    }

    private void drawBattleView(KGame.Graphics2 g) {
        if (GameWorld.battleView != null) {
            GameWorld.battleView.render(g);
        }
        // Word 16 is drawn near the screen centre, 8 pixels left and 20 up.
        HudPainter.drawWord(g, (KGame.GameView.getWidth() / 2) - 8, (KGame.GameView.getHeight() / 2) - 20, 16);
    }

    private void drawPropScreen(KGame.Graphics2 g) {
        drawTopPanel(g);
        drawMemberPanel(g);
        itemScreen.paint(g);
    }

    private void drawSaveSlots(KGame.Graphics2 g) {
        if (subMode == 0) {
            drawSlotFrames(g, selectedSlot);
            for (int i = 0; i < slotNames.length; i++) {
                if (selectedSlot == i) {
                    g.setColor(-10354667);
                } else {
                    g.setColor(-1);
                }
                // A slot counts as empty when its name is null or its level is 0. It then shows
                // "存档" and the slot number.
                if (slotNames[i] == null || slotLevels[i] == 0) {
                    String number = null;
                    switch (i) {
                        case 0:
                            number = "一";
                            break;
                        case 1:
                            number = "二";
                            break;
                        case 2:
                            number = "三";
                            break;
                        default:
                            break;
                    }
                    g.drawString(new StringBuffer().append("存档").append(number).toString(), 100, 80 + i * 50, 0);
                } else {
                    g.drawString(slotNames[i], 30, 80 + i * 50, 0);
                    g.drawString(new StringBuffer().append("LV:").append(String.valueOf(slotLevels[i])).toString(), 70, 80 + i * 50, 0);
                    // Play time shows as hours and minutes, so 3725 seconds shows 1时2分.
                    g.drawString(new StringBuffer().append(String.valueOf(playSeconds[i] / 3600)).append("时").append(String.valueOf((playSeconds[i] / 60) % 60)).append("分").toString(),
                            125, 80 + i * 50, 0);
                }
            }
        } else if (subMode == 1) {
            drawSlotList(g, selectedSlot);
        } else if (subMode == 2) {
            HudPainter.drawArrow(g, 130, 185, 1);
            HudPainter.drawArrow(g, 130, 105, 0);
            // The clip starts lower as volumeLevel rises, hiding bars from the top: level 2 leaves
            // 3 of the 5 bars, and level 5 shows none.
            g.setClip(116, 114 + volumeLevel * 14, 11, 110 - volumeLevel * 14);
            for (int i = 0; i < 5; i++) {
                g.drawImage(HudPainter.digitImages, 116, 114 + i * 14, 20);
            }
            g.resetClip();
            g.drawImage(HudPainter.moneyImage1, 115, 110, 20);
            g.drawImage(HudPainter.moneyImage2, 115, 184, 20);
            HudPainter.drawRimFace(g, 114, 109, 15, 79);
        } else if (subMode == 3) {
            drawPanel(g, 90, 130, 60, 50);
            HudPainter.drawHandle(g, 92, 138 + exitCursor * 20);
            actionScreen.paint(g);
        }
        drawSubHeader(g, subMode + 13);
    }

    //存档、读档结果提示
    public final void drawSaveResult(KGame.Graphics2 g) {
        // Save or empty-slot message. After the ticker completes, a save returns to the map and an
        // empty slot returns to the settings page.
        drawPanel(g, 90, 140, 70, 26);
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        if (!HudPainter.waitTicker.isComplete()) {
            switch (resultState) {
                case 0:
                    HudPainter.drawTextBox(g, "存档成功", 130, 92, 142);
                    break;
                case 1:
                    drawSaveSlots(g);
                    g.resetClip();
                    HudPainter.drawTextBox(g, "没有存档", 130, 92, 142);
                    break;
                default:
                    break;
            }
        } else {
            switch (resultState) {
                case 0:
                    GameWorld.dialogueActive = false;
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    break;
                case 1:
                    state = 1;
                    break;
                default:
                    break;
            }
        }
    }

    private void drawUseMessage(KGame.Graphics2 g) {
        // Skill result: MP shortfall, a dead or healthy target, and everyone healthy each show a
        // message with no effect. Only the other paths set skillPending.
        drawHeaderPanel(g);
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        String skillName;//使用技能
        skillName = skills[ItemListScreen.focusIndex].getLabel();
        HudPainter.messageX = 20;
        HudPainter.messageY = 225;
        if (!HudPainter.waitTicker.isComplete()) {
            if (((CharacterData) members.elementAt(selectedActor)).getState() != 3) {
                // MP is checked before the target, so low MP is reported over any target problem.
                if (((CharacterData) members.elementAt(selectedActor)).getMp() < requiredCost) {
                    HudPainter.messageKind = 10;
                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(selectedActor)).getName(), 0);
                } else {
                    g.setColor(0x0fffffff);
                    switch (targetMode) {
                        case 0:
                            if (((CharacterData) members.elementAt(targetIndex)).getState() != 3) {
                                if (((CharacterData) members.elementAt(targetIndex)).getHp() < ((CharacterData) members.elementAt(targetIndex)).getMaxHp()) {
                                    skillPending = 1;
                                    HudPainter.messageKind = 17;
                                    HudPainter.drawPairMessage(g, ((CharacterData) members.elementAt(targetIndex)).getName(), skillName, amount);
                                } else {
                                    HudPainter.messageKind = 11;
                                    HudPainter.drawBattleMessage(g, ((CharacterData) members.elementAt(targetIndex)).getName(), 0);
                                    return;
                                }
                            } else {
                                HudPainter.drawTextBox(g, new StringBuffer().append(((CharacterData) members.elementAt(targetIndex)).getName()).append("已死，不能对他使用技能").toString(), 200, 20, 225);
                            }
                            break;
                        case 1:
                            // Group healing goes ahead if any actor is below max HP.
                            if (anyInjured()) {
                                skillPending = 1;
                                HudPainter.messageKind = 48;
                                HudPainter.drawPairMessage(g, null, skillName, amount);
                            } else {
                                HudPainter.messageKind = 11;
                                HudPainter.drawBattleMessage(g, "所有队友", 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                HudPainter.messageKind = 54;
                HudPainter.drawBattleMessage(g, null, 0);
            }
        } else {
            // Effects are applied on the first paint after the ticker completes, then the MP cost
            // and the skill's use are recorded.
            if (skillPending == 1) {
                switch (targetMode) {
                    case 0:
                        ((CharacterData) members.elementAt(targetIndex)).addHp(amount);
                        break;
                    case 1:
                        // Dead members, in state 3, get no share.
                        for (int i = 0; i < members.size(); i++) {
                            if (((CharacterData) members.elementAt(i)).getState() != 3) {
                                ((CharacterData) members.elementAt(i)).addHp(shareAmounts[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                ((CharacterData) members.elementAt(selectedActor)).addMp(-requiredCost);
                BattleScene.markSkillUsed(selectedActor, ItemListScreen.focusIndex);
            }
            // If proficiency has reached the next threshold, the level-up state 5 follows;
            // otherwise the popup returns.
            if (skills[ItemListScreen.focusIndex].getProficiency() >= skills[ItemListScreen.focusIndex].getNextLevelProficiency()) {
                state = 5;
            } else {
                HudPainter.messageX = HudPainter.defaultX;
                HudPainter.messageY = HudPainter.defaultY;
                memberCursor = 0;
                memberCursorReady = false;
                skillPending = 0;
                state = 2;
            }
        }
    }

    private void drawSkillList(KGame.Graphics2 g) {
        drawTopPanel(g);
        // The highlight row moves 38 pixels per entry from y 105 and is driven by selectedSlot.
        HudPainter.drawGroundRow(g, 9, 25, 105 + 38 * selectedSlot);//技能光标
        for (int i = 0; i < 5; i++) {
            HudPainter.drawRimFace(g, 24, 104 + i * 38, 191, 36);
        }
        itemScreen.paint(g);
        for (int i = 0; i < skills.length; i++) {
            if (ItemListScreen.focusIndex == i) {
                g.setColor(-10354667);
            } else {
                g.setColor(-1);
            }
            // The helper arrays are refilled on every paint and must be at least skills.length
            // long, as loadSkills makes them.
            proficiencies[i] = skills[i].getProficiency();
            skillLevels[i] = skills[i].getLevel();
            skillTypes[i] = skills[i].getSkillId();
            //类别为48的是逃跑技能
            if (skillTypes[i] != 48) {
                // From level 5 the proficiency is shown as 0.
                if (skillLevels[i] >= 5) {
                    proficiencies[i] = 0;
                }
                g.drawString(new StringBuffer().append("熟练度:").append(proficiencies[i]).toString(), 30, 103 + GameWorld.fontHeight + i * 38, 0);//熟练度
                g.drawString(new StringBuffer().append("LV ").append(skillLevels[i]).toString(), 150, 107 + i * 38, 0);//技能等级
            } else {
                g.drawString("逃跑技能 ", 30, 103 + GameWorld.fontHeight + i * 38, 0);//逃跑
            }
        }
    }

    public final void drawMissionPage(KGame.Graphics2 g) {
        drawBackground(g);
        // The clip shows a 25 by 13 window of mainMenuImage, shifted up 133 pixels, as the page
        // title.
        g.setClip(112, 10, 25, 13);
        g.drawImage(HudPainter.mainMenuImage, 112, -133, 0);
        HudPainter.drawSelectFace(g, 25, 45, 185, 180);
        // The return hint appears only when the map's keyPressCount is exactly 1.
        if (GameWorld.map.keyPressCount == 1) {
            HudPainter.drawTextBox(g, "按7键返回游戏中", 150, 55, 290);
        }
        if (GameWorld.mission != null) {
            HudPainter.drawTextBox(g, GameWorld.mission, 170, 35, 60);//任务提示
        }
    }

    public static void drawPanel(KGame.Graphics2 g, int x, int y, int width, int height) {
        // The panel is filled with PALETTE_3 before its frame, so it hides whatever was drawn
        // underneath.
        g.setColor(KGame.Graphics2.PALETTE_3);
        g.fillRect(x, y, width, height);
        HudPainter.drawSelectFace(g, x, y, width, height);
    }

    private void drawMemberPanel(KGame.Graphics2 g) {
        // Ten cells in columns of five, matching the grid that buildPropMenu lays out.
        drawStatGrid(g, 20, 105, 10, 110, 4, 40, 1);
        if (itemScreen.itemNames.length != 0) {
            HudPainter.drawGoodsRow(g, 1, 20 + cursorColumn * 110, 105 + cursorRow * 40);
        }
    }

    /**
     * The restore amount comes from column 4 of the item table. Any failed check sets keepItem
     * 1 so the item is kept. resultState chooses the message drawn later.
     */
    private void applyItem() {
        // Column 4 is read and parsed for every kind, including kinds that do not use it.
        String rowValue = DbLoader.lookup("/allProp.db", String.valueOf(itemId), 4);//回复量
        amount = Integer.parseInt(rowValue);
        switch (propKind) {
            case 0:
                switch (propTargetMode) {
                    case 0:
                        // A dead target (state 3) reports 15, and a full bar reports 7 for HP or 9
                        // for MP. All three keep the item.
                        if (((CharacterData) members.elementAt(memberCursor)).getState() != 3) {
                            if (((CharacterData) members.elementAt(memberCursor)).getHp() < ((CharacterData) members.elementAt(memberCursor)).getMaxHp()) {
                                ((CharacterData) members.elementAt(memberCursor)).addHp(amount);
                                resultState = 1;
                            } else {
                                keepItem = 1;
                                resultState = 7;
                            }
                        } else {
                            keepItem = 1;
                            resultState = 15;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (propTargetMode) {
                    case 0:
                        if (((CharacterData) members.elementAt(memberCursor)).getState() != 3) {
                            if (((CharacterData) members.elementAt(memberCursor)).getMp() < ((CharacterData) members.elementAt(memberCursor)).getMaxMp()) {
                                ((CharacterData) members.elementAt(memberCursor)).addMp(amount);
                                resultState = 3;
                            } else {
                                keepItem = 1;
                                resultState = 9;
                            }
                        } else {
                            keepItem = 1;
                            resultState = 15;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                boolean anyLowSp = false;
                // Kind 7 needs someone below max HP and someone below max MP among
                // GameWorld.actors. Then every living member gets amount added to both HP and MP.
                if (anyInjured()) {
                    for (int i = 0; i < GameWorld.actors.size(); i++) {
                        if (((CharacterData) GameWorld.actors.elementAt(i)).getMp() < ((CharacterData) GameWorld.actors.elementAt(i)).getMaxMp()) {
                            anyLowSp = true;
                            break;
                        }
                    }
                    if (anyLowSp) {//成员SP未满
                        for (int i = 0; i < members.size(); i++) {
                            if (((CharacterData) members.elementAt(i)).getState() != 3) {
                                ((CharacterData) members.elementAt(i)).addMp(amount);
                                ((CharacterData) members.elementAt(i)).addHp(amount);
                                resultState = 8;
                            }
                        }
                        // Returning here skips the failure lines below, so keepItem stays 0 and
                        // the item is removed after its message.
                        return;
                    }
                }
                keepItem = 1;
                resultState = 14;
                break;
            case 8:
                // Clearing poison reports 5 and consumes the item. A target without poison reports
                // 6 and keeps it.
                if (((CharacterData) members.elementAt(memberCursor)).getState() != 3) {
                    if (((CharacterData) members.elementAt(memberCursor)).getPoison() != 0) {
                        ((CharacterData) members.elementAt(memberCursor)).setPoison(0);
                        resultState = 5;
                        keepItem = 0;
                    } else {
                        resultState = 6;
                        keepItem = 1;
                    }
                } else {
                    keepItem = 1;
                    resultState = 15;
                }
                break;
            default:
                break;
        }
    }

    //读档
    public final void loadSlot(String recordName, int slot) {
        // Restarts the play clock and takes the slot's seconds as the base, so later saves
        // continue that slot's total.
        GameWorld.startTime = nowMillis();
        playTimeBase = playSeconds[slot];
        app.game.BattleScene.recordName = recordName;
        clearMenus();
        // The record name is set on BattleScene.recordName before the effect starts.
        world.startEffect(5, 3);
    }

    //读档位置选择
    public final void drawSlotList(KGame.Graphics2 g, int cursor) {
        drawSlotFrames(g, cursor);
        for (int i = 0; i < slotNames.length; i++) {
            if (cursor == i) {
                g.setColor(-10354667);
            } else {
                g.setColor(-1);
            }
            // Same empty-slot rule as drawSaveSlots, but labelled "读取".
            if (slotNames[i] == null || slotLevels[i] == 0) {
                String number = null;
                switch (i) {
                    case 0:
                        number = "一";
                        break;
                    case 1:
                        number = "二";
                        break;
                    case 2:
                        number = "三";
                        break;
                    default:
                        break;
                }
                g.drawString(new StringBuffer().append("读取").append(number).toString(), 100, 80 + i * 50, 0);
            } else {
                g.drawString(slotNames[i], 30, 80 + i * 50, 0);
                g.drawString(new StringBuffer().append("LV:").append(String.valueOf(slotLevels[i])).toString(), 70, 80 + i * 50, 0);
                g.drawString(new StringBuffer().append(String.valueOf(playSeconds[i] / 3600)).append("时").append(String.valueOf((playSeconds[i] / 60) % 60)).append("分").toString(),
                        125, 80 + i * 50, 0);
            }
        }
    }

    /**
     * Menu commands. Each one sets state and mode before the list it needs is built, because
     * update and paintMenu switch on both.
     */
    public final void onMenuSelect(int cmdId, String cmdName) {

        // The case numbers equal the state values this class gives its ItemListScreen instances:
        // 2, 3 and 4 for page lists, 6, 7 and 8 for popups, and 9 for confirm buttons.
        switch (cmdId) {
            case 0://主菜单
                // Main menu: state 1 opens the page named by the label. Settings also loads the
                // slot table and resets its cursors.
                state = 1;
                if (cmdName.equals("状态")) {
                    mode = 1;
                    loadSelected();
                } else if (cmdName.equals("技能")) {
                    mode = 2;
                    buildSkillMenu();
                    loadSelected();
                    loadSkills(selectedActor);
                } else if (cmdName.equals("装备")) {
                    mode = 3;
                    loadSelected();
                    buildEquipMenu();
                } else if (cmdName.equals("道具")) {
                    mode = 4;
                    loadSelected();
                    buildPropMenu();
                } else if (cmdName.equals("设置")) {
                    mode = 5;
                    subMode = 0;
                    buildConfirmMenu();
                    loadSlots();
                    selectedSlot = 0;
                } else if (cmdName.equals("任务")) {
                    mode = 10;
                }
                break;
            case 1:
                break;
            case 2: {//主菜单->技能->技能
                state = 2;
                itemId = ItemListScreen.lastItemId;
                // Column 6 of /allSkill.db is the skill kind, and column 4 the target mode.
                String skillKindText = DbLoader.lookup("/allSkill.db", String.valueOf(itemId), 6);//技能类别
                //技能作用于单体还是群体
                targetMode = Integer.parseInt(DbLoader.lookup("/allSkill.db", String.valueOf(itemId), 4));
                skillKind = Integer.parseInt(skillKindText);
                ItemListScreen.panelRow = 0;
                targetIndex = 0;
                skillScreen = new ItemListScreen();
                // Kind 0 gets only details and kind 1 gets use and details. Other kinds leave the
                // popup empty.
                switch (skillKind) {
                    case 0: {
                        if (skillScreen.buttonImage == null) {
                            skillScreen.buttonImage = HudPainter.handleImage;
                        }
                        OverlayPainter menu = new OverlayPainter();
                        menu.setShadowImage(skillScreen.buttonImage);
                        menu.setHighlightImage(skillScreen.buttonImage);
                        MenuItem detailOption = new MenuItem();
                        detailOption.setShadowSize(47, 11);
                        detailOption.setShadow(menu);
                        detailOption.setMenu(skillScreen);
                        detailOption.label = "查看详情";
                        detailOption.setHighlightFrame(12);
                        detailOption.shadowFrame = 2;
                        detailOption.setPosition(99, 180);
                        skillScreen.addItem(detailOption);
                        detailOption.setNeighbors(null, null, null, null);
                        skillScreen.refreshSelection();
                        break;
                    }
                    case 1: {
                        if (skillScreen.buttonImage == null) {
                            skillScreen.buttonImage = HudPainter.handleImage;
                        }
                        OverlayPainter menu = new OverlayPainter();
                        menu.setShadowImage(skillScreen.buttonImage);
                        menu.setHighlightImage(skillScreen.buttonImage);
                        MenuItem useOption = new MenuItem();
                        useOption.setShadowSize(47, 11);
                        useOption.setShadow(menu);
                        useOption.setMenu(skillScreen);
                        useOption.label = "使用";
                        useOption.setHighlightFrame(14);
                        useOption.shadowFrame = 4;
                        useOption.setPosition(108, 170);
                        skillScreen.addItem(useOption);
                        MenuItem detailOption = new MenuItem();
                        detailOption.setShadowSize(47, 11);
                        detailOption.setShadow(menu);
                        detailOption.setMenu(skillScreen);
                        detailOption.label = "查看详情";
                        detailOption.setHighlightFrame(12);
                        detailOption.shadowFrame = 2;
                        detailOption.setPosition(98, 190);
                        skillScreen.addItem(detailOption);
                        useOption.setNeighbors(null, detailOption, null, null);
                        detailOption.setNeighbors(useOption, null, null, null);
                        skillScreen.refreshSelection();
                        break;
                    }
                    default:
                        break;
                }
                skillScreen.state = 6;
                skillScreen.setListener(this);
                break;
            }
            case 3: {//主菜单->装备
                // Equipment popup: equip, unequip, transfer and details, linked up and down.
                state = 2;
                ItemListScreen.panelRow = 0;
                targetIndex = 0;
                skillScreen = new ItemListScreen();
                if (skillScreen.buttonImage == null) {
                    skillScreen.buttonImage = HudPainter.handleImage;
                }
                OverlayPainter menu = new OverlayPainter();
                menu.setShadowImage(skillScreen.buttonImage);
                menu.setHighlightImage(skillScreen.buttonImage);
                MenuItem equipOption = new MenuItem();
                equipOption.setShadowSize(47, 11);
                equipOption.setShadow(menu);
                equipOption.setMenu(skillScreen);
                equipOption.label = "装备";
                equipOption.setHighlightFrame(10);
                equipOption.shadowFrame = 0;
                equipOption.setPosition(110, 150);
                skillScreen.addItem(equipOption);

                MenuItem unequipOption = new MenuItem();
                unequipOption.setShadowSize(47, 11);
                unequipOption.setShadow(menu);
                unequipOption.setMenu(skillScreen);
                unequipOption.label = "卸下";
                unequipOption.setHighlightFrame(13);
                unequipOption.shadowFrame = 3;
                unequipOption.setPosition(110, 170);
                skillScreen.addItem(unequipOption);

                MenuItem transferOption = new MenuItem();
                transferOption.setShadowSize(47, 11);
                transferOption.setShadow(menu);
                transferOption.setMenu(skillScreen);
                transferOption.label = "转移";
                transferOption.setPosition(111, 190);
                transferOption.setHighlightFrame(11);
                transferOption.shadowFrame = 1;
                skillScreen.addItem(transferOption);

                MenuItem detailOption = new MenuItem();
                detailOption.setShadowSize(47, 11);
                detailOption.setShadow(menu);
                detailOption.setMenu(skillScreen);
                detailOption.label = "查看详情";
                detailOption.setPosition(100, 210);
                detailOption.setHighlightFrame(12);
                detailOption.shadowFrame = 2;
                skillScreen.addItem(detailOption);

                equipOption.setNeighbors(null, unequipOption, null, null);
                unequipOption.setNeighbors(equipOption, transferOption, null, null);
                transferOption.setNeighbors(unequipOption, detailOption, null, null);
                detailOption.setNeighbors(transferOption, null, null, null);
                skillScreen.refreshSelection();
                skillScreen.state = 7;
                skillScreen.setListener(this);
                break;
            }
            case 4:
                state = 2;
                itemId = ItemListScreen.lastItemId;
                // Columns 6, 5 and 3 of /allProp.db give the target mode, the usability and the
                // kind.
                propTargetMode = Integer.parseInt(DbLoader.lookup("/allProp.db", String.valueOf(itemId), 6));
                useState = Integer.parseInt(DbLoader.lookup("/allProp.db", String.valueOf(itemId), 5));
                propKind = Integer.parseInt(DbLoader.lookup("/allProp.db", String.valueOf(itemId), 3));
                buildItemMenu();
                break;
            case 5:
                break;
            case 6: //技能二级菜单
                // cmdName becomes selectedAction, which the state 3 branches compare against.
                selectedAction = cmdName;
                state = 3;
                break;
            case 7: //装备二级菜单
                selectedAction = cmdName;
                state = 3;
                break;
            case 8: //道具二级菜单
                selectedAction = cmdName;
                // Both cursors restart at 0 before an item action, and memberCursor also names the
                // target in the item messages.
                memberCursor = 0;
                targetIndex = 0;
                if (selectedAction.endsWith("丢弃")) {
                    buildConfirmMenu();
                }
                state = 3;
                break;
            case 9: //再次点击确认
                selectedAction = cmdName;
                // Only the item page handles these buttons here. The settings exit prompt reads
                // exitCursor in update instead.
                if (mode == 4) {
                    if (selectedAction.endsWith("确定")) {
                        // Discard result: useState 2, or kind 50, gives code 13, which keeps the
                        // item in paintMenu.
                        if (useState != 2) {
                            if (PageCache.getProps(selectedActor)[ItemListScreen.lastRowIndex].getPropId() != 50) {
                                resultState = 12;
                            } else {
                                resultState = 13;
                            }
                        } else {
                            resultState = 13;
                        }
                        state = 4;
                    } else if (selectedAction.endsWith("取消")) {
                        buildItemMenu();
                        state = 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void restartMusic() {
        GameWorld.paused = false;
        // Volume is set to 0 before playMusic, and nothing plays when main music is disabled.
        if (GameWorld.mainMusicEnabled) {
            GameWorld.setSoundVolume(0);
            GameWorld.playMusic(GameWorld.currentMusic);
        }
    }

    private void drawTopPanel(KGame.Graphics2 g) {
        HudPainter.shuangArrowSprite.nextFrame();
        HudPainter.shuangArrowSprite.paint(g, 172, 25);
        g.drawImage(HudPainter.groundImage, 3, 8, 20);
        g.drawImage(portraitImage, 60, 101, 33);
        CharacterData.drawActorName(g, 160, 12, portraitElement);
        // Advanced jobs use icons 18 above jobIcon, and other jobs use icons 6 above it.
        if (!((CharacterData) members.elementAt(selectedActor)).isAdvancedJob()) {
            HudPainter.drawTenIcon(g, 165, 80, jobIcon + 6);
        } else {
            HudPainter.drawTenIcon(g, 165, 80, jobIcon + 18);
        }
        int hp = ((CharacterData) members.elementAt(selectedActor)).getHp();//实际HP
        int sp = ((CharacterData) members.elementAt(selectedActor)).getMp();
        // Bars are 74 pixels at full. Any non-zero result up to 10 pixels is raised to 10, so HP 5
        // of 200 (1 pixel) shows 10, while 0 stays empty.
        int hpPos = (hp * 74) / ((CharacterData) members.elementAt(selectedActor)).getMaxHp();//HP条比例
        int spPos = (sp * 74) / ((CharacterData) members.elementAt(selectedActor)).getMaxMp();
        if (hpPos > 0 && hpPos <= 10) {
            hpPos = 10;
        }
        if (spPos > 0 && spPos <= 10) {
            spPos = 10;
        }
        //画HP储量条
        HudPainter.drawBloodBar(g, 120, 45, 0, hpPos);
        //画SP储量条
        HudPainter.drawBloodBar(g, 120, 63, 1, spPos);
        // The clip is widened to the full screen before the numbers are drawn.
        g.setClip(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);
        int hpVal = ((CharacterData) members.elementAt(selectedActor)).getHp();
        HudPainter.drawNumber(g, HudPainter.figureDigits, String.valueOf(hpVal), 200, 43, 7, 10);// 血值
        int spVal = ((CharacterData) members.elementAt(selectedActor)).getMp();
        HudPainter.drawNumber(g, HudPainter.figureDigits, String.valueOf(spVal), 200, 63, 7, 10);
        int level = ((CharacterData) members.elementAt(selectedActor)).getLevel();
        HudPainter.drawNumber(g, HudPainter.figureDigits, String.valueOf(level), 140, 81, 7, 10);
        g.resetClip();
    }

    private void loadSkills(int actorIndex) {
        // The helper arrays are resized to the new skill count so drawSkillList can fill them.
        skills = SkillController.getSkills(actorIndex);
        proficiencies = new int[skills.length];
        skillLevels = new int[skills.length];
        skillTypes = new int[skills.length];
    }

    private void drawHeaderPanel(KGame.Graphics2 g) {
        drawSkillList(g);
        drawPanel(g, 10, 218, 220, 80);
    }

    private void loadSkillTargets() {
        // Reads the MP cost of the focused skill and refreshes skills before moving to result
        // state 4.
        requiredCost = BattleScene.getSkillCost(selectedActor, ItemListScreen.focusIndex);
        skills = SkillController.getSkills(selectedActor);
        state = 4;
    }

    //存档，记录队长及游戏时间
    public final void recordSlot(int slot) {
        // Member 0's name and level stand for the whole save.
        slotNames[slot] = ((CharacterData) members.elementAt(0)).getName();
        slotLevels[slot] = ((CharacterData) members.elementAt(0)).getLevel();
        long currentTime = nowMillis();
        long timeDelta = currentTime - GameWorld.startTime;
        // Adds elapsed whole seconds to the base: a base of 3600 with 90500 ms since startTime
        // gives 3690. The base and clock are then reset, so the next save adds only new time.
        int duration = (int) (timeDelta / 1000L);
        playSeconds[slot] = duration + playTimeBase;
        playTimeBase = playSeconds[slot];
        GameWorld.startTime = nowMillis();
    }

    private void loadSelected() {
        // Refreshes the header data only; the page lists are rebuilt separately.
        int portraitIndex = ((CharacterData) members.elementAt(selectedActor)).getPortraitIndex();
        portraitImage = HudPainter.portraits[portraitIndex];
        portraitElement = ((CharacterData) members.elementAt(selectedActor)).getNameIndex();
        jobIcon = ((CharacterData) members.elementAt(selectedActor)).getJobIcon();
    }

    private void rc4Init(byte[] data) {
		// RC4 key setup: start from the identity permutation, then make 256 swaps driven by the
		// key, repeated cyclically.
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int idx = 0;
		for (int i = 0; i < 256; i++) {
			// Java bytes are signed, so masking with 255 keeps the index in 0..255.
			idx = (idx + rc4State[i] + data[i % data.length]) & 255;
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[idx];
			rc4State[idx] = tmp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	private static final int hashString(String str) {
		byte[] arr = str.getBytes();
		// Multiplies by 147 and XORs each byte, last byte first, with int overflow wrapping. A
		// single byte 65 gives 147 * 147 ^ 65 = 21544.
		int hash = 147;
		try {
			int len = arr.length;
			while (len > 0) {
				len--;
				hash = (hash * 147) ^ arr[len];
			}
		} catch (Exception e) {
		}
		return hash;
	}

	public static long nowMillis() {
		// Returns 0 until startup has finished.
		return (startedCount >= 1) ? System.currentTimeMillis() : 0L;
	}

	public static InputStream openResource(Class res, String name) {
		if (startedCount >= 1) {
			if (res != null) {
				return res.getResourceAsStream(name);
			} else {
				// Without a class, the name is made absolute and loaded through String's class.
				if (!name.startsWith("/")) {
					name = new StringBuffer().append("/").append(name).toString();
				}
				return "".getClass().getResourceAsStream(name);
			}
		} else {
			return null;
		}
	}

	private String decodeText(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char c = 0;
		for (int i = 0; i < chars.length; i++) {
			// Each char is lowered by 1 and XORed with its position, so the char at position 0
			// only has 1 subtracted.
			chars[i] = (char) ((chars[i] - 1) ^ c++);
		}
		return new String(chars);
	}

	private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k < len; k++) {
			i = (i + 1) & 255;
			// RC4 output step: swap, then XOR the input with the byte at (S[i] + S[j]) mod 256.
			// The same call both encrypts and decrypts.
			j = (j + rc4State[i]) & 255;
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
			dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 255]);
		}
		// Saving i and j lets the next call continue the same stream.
		rc4I = i;
		rc4J = j;
	}

	private final void initSha() {
		// These are the SHA-1 starting words, and shaBlock uses the SHA-1 round constants.
		shaH0 = 1732584193;
		shaH1 = -271733879;
		shaH2 = -1732584194;
		shaH3 = 271733878;
		shaH4 = 0;
		shaCount = 0L;
		shaBufLen = 0;
		shaH4 = -1009589776;
		shaBuf = new byte[64];
		shaWords = new int[80];
	}

	private static void writeInt(byte[] buf, int pos, int val) {
		// Big-endian: 0x01020304 becomes bytes 1, 2, 3, 4.
		buf[pos] = (byte) (val >>> 24);
		buf[pos + 1] = (byte) (val >>> 16);
		buf[pos + 2] = (byte) (val >>> 8);
		buf[pos + 3] = (byte) val;
	}

	private void shaBlock(byte[] buf, int off) {
		int w[] = shaWords;
		for (int i = 0; i < 16; i++, off += 4) {
			w[i] = (buf[off] << 24) | ((buf[off + 1] & 255) << 16) | ((buf[off + 2] & 255) << 8) | (buf[off + 3] & 255);
		}
		// Expands the 16 words to 80 by XOR and a rotate-left by 1.
		for (int i = 16; i < 80; i++) {
			int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = (t << 1) | (t >>> 31);
		}
		int a = shaH0;
		int b = shaH1;
		int c = shaH2;
		int d = shaH3;
		int e = shaH4;
		int i;
		// Four groups of 20 rounds, each with its own mixing function and constant.
		for (i = 0; i < 20; i++) {
			int t = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[i] + 1518500249;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}
		for (; i < 40; i++) {
			int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 1859775393;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}
		for (; i < 60; i++) {
			int t = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] - 1894007588;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}
		for (; i < 80; i++) {
			int t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] - 899497514;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = t;
		}
		shaH0 += a;
		shaH1 += b;
		shaH2 += c;
		shaH3 += d;
		shaH4 += e;
		// Each block adds 512 bits to the length.
		shaCount += 512L;
	}

	private final void shaFinish(byte[] buf, int off) {
		byte[] b = shaBuf;
		if (b != null) {
			int i = shaBufLen;
			// bitCount covers the full blocks plus the buffered bytes, so 23 buffered bytes give
			// 184 bits.
			long bitCount = shaCount + (i << 3);
			b[i++] = -128;
			// If the 0x80 byte pushes past byte 56 there is no room for the length, so this block
			// is hashed and a block of zeros follows.
			if (i > 56) {
				while (i < 64) {
					b[i++] = 0;
				}
				shaBlock(b, 0);
				i = 0;
			}
			while (i < 56) {
				b[i++] = 0;
			}
			// The length is written as a 64-bit big-endian value in bytes 56..63.
			writeInt(b, 56, (int) (bitCount >> 32));
			writeInt(b, 60, (int) bitCount);
			shaBlock(b, 0);
			// Nulling the buffers makes later calls skip the padding and only write the digest.
			shaBuf = null;
			shaWords = null;
		}
		writeInt(buf, off, shaH0);
		writeInt(buf, off + 4, shaH1);
		writeInt(buf, off + 8, shaH2);
		writeInt(buf, off + 12, shaH3);
		writeInt(buf, off + 16, shaH4);
	}

	private final byte[] shaDigest() {
		byte[] buf = new byte[20];
		shaFinish(buf, 0);
		return buf;
	}

	private final void shaUpdate(byte[] inBuf, int off, int len) {
		// Tops up a partial block first, then hashes whole 64-byte blocks straight from the input
		// and buffers the rest. A 16-byte key after 7 bytes just fills the buffer to 23.
		if (shaBufLen > 0) {
			int space = 64 - shaBufLen;
			if (len >= space) {
				System.arraycopy(inBuf, off, shaBuf, shaBufLen, space);
				shaBlock(shaBuf, 0);
				shaBufLen = 0;
				off += space;
				len -= space;
			}
		}
		while (len >= 64) {
			shaBlock(inBuf, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(inBuf, off, shaBuf, shaBufLen, len);
		shaBufLen += len;
	}

	public static Displayable currentDisplayable() {
		// Returns null until startup has finished, or when nothing is current.
		return (Display.getDisplay(midlet).getCurrent() == null) ? null
				: (startedCount < 1) ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void advanceStage() {
		startedCount++;
	}

	private static int readInt(byte[] buf, int pos) {
		// Big-endian read, the reverse of writeInt.
		return ((buf[pos] & 255) << 24) | ((buf[pos + 1] & 255) << 16) | ((buf[pos + 2] & 255) << 8)
				| (buf[pos + 3] & 255);
	}

	private byte[] decryptPayload(byte[] key, byte[] data) {
		// Layout: byte 0 is magic, bytes 1..7 a salt, and the rest RC4-encrypted. Decrypted, it
		// holds a 4-byte declared length, a 4-byte marker of -1, the payload and a 20-byte SHA-1,
		// so 36 bytes is the minimum input.
		int len = data.length;
		if (len < 36 || data[0] != magic) {
			throw new java.lang.IllegalArgumentException();
		}
		// The RC4 key is the SHA-1 of the salt followed by the key.
		initSha();
		shaUpdate(data, 1, 7);
		shaUpdate(key, 0, key.length);
		rc4Init(shaDigest());
		byte[] dec = new byte[len - 8];
		rc4Crypt(data, 8, dec, 0, len - 8);
		// The checked hash covers the 8 plain header bytes and the decrypted data up to the
		// digest. Any mismatch throws.
		initSha();
		shaUpdate(data, 0, 8);
		shaUpdate(dec, 0, len - 28);
		byte[] digest = shaDigest();
		for (int i = 0; i < 20; i++) {
			if (digest[i] != dec[len - 28 + i]) {
				throw new java.lang.IllegalArgumentException();
			}
		}
		int declaredLen = readInt(dec, 0);
		int marker = readInt(dec, 4);
		byte[] out = new byte[declaredLen];
		if (marker != -1) {
			throw new java.lang.IllegalArgumentException();
		}
		// Copies len - 36 payload bytes, so a 1925-byte input gives 1889 bytes.
		System.arraycopy(dec, 8, out, 0, len - 36);
		return out;
	}

	private byte[] loadEncrypted() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeText("eh;61=@3").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeText("66;8gh?5").getBytes(), 0, key, 8, 8);
			// Any exception becomes a null result.
			return decryptPayload(key, resourceData);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadSplash() {
		try {
			resourceData = loadEncrypted();
			int off = 0;
			// The first 80 bytes are 20 big-endian ints, each stored as decimal text, so
			// 0x0000007B becomes "123".
			for (int i = 0; i < stringTable.length; i++) {
				int len = (((resourceData[off] & 255) << 24) | ((resourceData[off + 1] & 255) << 16)
						| ((resourceData[off + 2] & 255) << 8) | (resourceData[off + 3] & 255));
				stringTable[i] = new StringBuffer().append("").append(len).toString();
				off += 4;
			}
			// The image comes from byte 80 onward, and the payload is then dropped.
			splash = Image.createImage(resourceData, 80, resourceData.length - 80);
			resourceData = null;
			if (splash == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			// Any failure ends the MIDlet.
			resourceData = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		// Draws black copies one pixel off in four directions, then white on top, for outlined
		// text.
		g.setColor(0);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void initApp() throws Exception {
		((KApp) (midlet)).initGame();
		((KApp) (midlet)).startGame();
	}

	private void clearFrame() {
	}

	public GameCanvas(MIDlet host, int i) {
		// Splash constructor: 64 ms frames and 2048 ms in total. loadSplash runs before the canvas
		// is made current in full-screen mode.
		frameDelay = 64;
		deadline = 4096L >> 1;
		elapsed = 0L;
		midlet = host;
		loadSplash();
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// Only shown frames count, and each adds exactly frameDelay whatever its draw time, so the
		// splash lasts 32 shown frames.
		while (elapsed < deadline) {
			if (isShown()) {
				long start = System.currentTimeMillis();
				clearFrame();
				repaint();
				serviceRepaints();
				int drawTime = (int) (System.currentTimeMillis() - start);
				if (drawTime < frameDelay) {
					try {
						Thread.sleep(frameDelay - drawTime);
					} catch (Exception e) {
					}
					elapsed += frameDelay;
				} else {
					elapsed += frameDelay;
				}
			}
		}
		// startedCount is raised before initApp, so the gated helpers work once the game starts.
		// Exceptions from initApp are swallowed.
		advanceStage();
		try {
			initApp();
		} catch (Exception e) {
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	public void paint(Graphics g) {
		// Before startup, each of the first 20 paints decodes one stringTable entry, then clears
		// to black and centres the splash. After startup nothing is drawn.
		if (startedCount < 1) {
			if (paintCount < 20) {
				stringTable[paintCount] = decodeText(stringTable[paintCount]);
				paintCount++;
			}
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(16777215);
			if (splash != null) {
				g.drawImage(splash, this.getWidth() / 2, this.getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	public static boolean verify19() {
		// True when the constant differs from the hash of entry 19 minus elapsed, with the int
		// hash widened to long first. The hash depends on whether paint has decoded the entry yet.
		return checkLong19 != hashString(stringTable[19]) - elapsed;
	}

	public static boolean verify18() {
		// Same test for entry 18, against checkInt18 widened to long.
		return checkInt18 != hashString(stringTable[18]) - elapsed;
	}

	public static boolean verify14() {
		// Same test for entry 14, against checkInt14.
		return checkInt14 != hashString(stringTable[14]) - elapsed;
	}

}
