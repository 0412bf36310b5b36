/*
 * Runs the party screen where the player hires partners from a shared roster or dismisses current
 * members, as a small state machine. `update` reads keys for the current `state`. `draw` paints
 * it, and in state 6 it also finishes a timed message by switching to the state chosen in
 * `nextState`. The `ItemListScreen` menus report choices to `onMenuSelect`, which tells them apart
 * by menu state: 15 is the main menu, 19 is the partner list and 18 is the confirm buttons.
 * Dismissing a member writes its stats and goods to records keyed by its job number, and
 * `hireHero` reads the goods record back when that partner is hired again.
 */
package app.game;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Log;
import KGame.RecordFile;
import app.menu.Listener;
import app.menu.MenuItem;
import app.menu.MenuItemBase;
import app.menu.OverlayPainter;
import app.ui.ItemListScreen;
import battle.CharacterData;
import battle.EquipInventory;
import battle.EquipItem;
import battle.HudPainter;
import battle.PageCache;
import battle.SkillController;
import battle.StatBlock;

import java.io.IOException;
import java.util.Vector;

public final class TeamScreen implements Listener {
    /**
     * Top-left corner of the 55×40 confirm panel. `buildConfirmMenu` places its buttons relative
     * to this corner, and state 5 of `draw` paints the panel here.
     */
    private static int panelX = 94;
    private static int panelY = 90;
    /**
     * Current party, as a shared reference set by `setMembers`. Dismissal removes elements from
     * this same `Vector`, so the caller's list shrinks too. Index 0 is the member that can never
     * be dismissed.
     */
    private Vector members;
    /**
     * Partner number of the hero picked for a recruit fight. It is set just before `enterRoom` and
     * is not read anywhere else in this class.
     */
    public int recruitNumber;
    /**
     * Label of the partner chosen in the recruit list (menu state 19). The confirm handler
     * compares it against the five table names.
     */
    public String selectedName;
    /**
     * Screen state: 0 is the main menu, 1 the recruit list, 2 the dismiss list, 5 the confirm
     * panel and 6 a timed message. `update` has no case 6, so keys are ignored while a message is
     * showing.
     */
    private int state;
    // 可招募伙伴列表
    public static Vector partners;
    /**
     * One flag per `heroTable` row, in the same order. A 1 set by `markOwned` means a confirm for
     * that name calls `hireHero` directly and skips the recruit fight.
     */
    public int[] owned;
    // [名字, 编号]
    private static String[][] heroTable = {
        {"梦涵", String.valueOf(194)}, {"可欣", String.valueOf(196)}, {"猛林", String.valueOf(200)}, {"紫艳", String.valueOf(208)}, {"宁远", String.valueOf(224)}
    };
    private String buttonText;
    private GameWorld scene;
    /**
     * Label picked in the main menu. States 5 and 6 and the confirm handler use it to choose
     * between the recruit branch and the dismiss branch.
     */
    private String mode;
    /**
     * Highlighted member in the dismiss list. `update` wraps it against `GameWorld.actors`, and
     * the confirm handler uses it as the index into `members`, `gameData.actors` and the
     * per-member caches.
     */
    private int selectedIndex;
    private ItemListScreen mainMenu;
    private ItemListScreen confirmMenu;
    private ItemListScreen levelMenu;
    private ItemListScreen elementMenu;
    /**
     * State to enter once the state-6 message finishes. 1 returns to the recruit list after the
     * party-full message. 2 returns to the dismiss list after the leader message. 3 rebuilds after
     * a dismissal. 5 rebuilds the recruit menus after a direct hire.
     */
    private int nextState;

    /**
     * Replaces the static `partners` list, so each new screen resets the roster to the five table
     * heroes. `buildMainMenu` runs before `owned` is allocated, which works because it never
     * touches `owned`.
     */
    public TeamScreen() {
        partners = new Vector();
        loadHeroTable();
        buildMainMenu();
        owned = new int[heroTable.length];
    }

    /**
     * Drops all four menus. After this, any `update` or `draw` that reaches a menu needs
     * `buildMainMenu` (or the recruit builders) to run first, or it dereferences null.
     */
    private void clearMenus() {
        mainMenu = null;
        levelMenu = null;
        elementMenu = null;
        confirmMenu = null;
        HudPainter.clearFaceCaches();
    }

    /**
     * Removes each roster entry whose label equals `name`. It matches by label, so it is a no-op
     * when the name is not on the list.
     */
    private void removePartner(String name) {
        for (int i = 0; i < partners.size(); i++) {
            app.game.MenuItem partner = (app.game.MenuItem) partners.elementAt(i);
            if (partner.label.equals(name)) {
                partners.removeElement(partners.elementAt(i));
            }
        }
    }

    /**
     * Sets up the recruit fight in the room background. actorId is the fight parameter passed by
     * onMenuSelect, 51 to 55, one per hero in table order.
     */
    private void enterRoom(int actorId) {
        scene.fightMode = 2;
        scene.fightBackground = "/picture/room.png";
        scene.fightParam1 = 1;
        scene.fightBossId = 1;
        scene.fightBossType = 1;
        scene.fightParam4 = actorId;
        scene.startEffect(4, 2);
        // The menus are discarded as the fight starts, so whatever resumes this screen must
        // rebuild them before `update` runs.
        clearMenus();
    }

    /**
     * Copies the roster into a fresh array on every call. Callers that index it inside loops
     * allocate one copy per iteration, and an index past the roster size throws.
     */
    public static app.game.MenuItem[] getPartners() {
        app.game.MenuItem[] snapshot = new app.game.MenuItem[partners.size()];
        partners.copyInto(snapshot);
        return snapshot;
    }

    /**
     * Scans the whole roster and keeps the last matching number. An unknown name gives 0, which
     * `hireHero` would then use as the actor id and record suffix.
     */
    private static int getPartnerNumber(String name) {
        int result = 0;
        for (int i = 0; i < partners.size(); i++) {
            app.game.MenuItem partner = (app.game.MenuItem) partners.elementAt(i);
            if (partner.label.equals(name)) {
                result = partner.partnerNumber;
            }
        }
        return result;
    }

    /**
     * Clamps the shared scrollOffset into 0..size-1 before drawing the highlight row. Example: with
     * 3 items and scrollOffset 7, it becomes 2, and the row is drawn at baseY + 2 * step. An empty
     * menu ends at 0 and draws nothing.
     */
    private void drawScroll(Graphics2 g, int count, int x, int baseY, int step) {
        // The bound comes from `mainMenu`, whichever list it holds at the time: the three main
        // options in state 0 or the partner list in state 1. The `count` argument only goes to
        // `drawGoodsRow`.
        if (ItemListScreen.scrollOffset >= mainMenu.items.size() - 1) {
            ItemListScreen.scrollOffset = mainMenu.items.size() - 1;
        }
        if (ItemListScreen.scrollOffset <= 0) {
            ItemListScreen.scrollOffset = 0;
        }
        if (mainMenu.items.size() > 0) {
            HudPainter.drawGoodsRow(g, count, x, baseY + ItemListScreen.scrollOffset * step);
        }
    }

    /**
     * Paints the recruit list with a partner-name column, a second column at x 122 and a level
     * column. It also clamps `scrollOffset` through `drawScroll`, which `draw` state 1 relies on
     * before it indexes `getPartners`. Needs `mainMenu`, `levelMenu` and `elementMenu` all built.
     */
    private void drawRecruitPanel(Graphics2 g) {
        Object unused = null;
        if (GameCanvas.verify14()) {
            return;
        }

        // Always draws five row frames, 30 pixels apart from y 40, whatever the roster size. The
        // 30-pixel step matches the item rows laid out by the three recruit menu builders (y 44,
        // 43 and 45 plus i * 30).
        for (int i = 0; i < 5; i++) {
            HudPainter.drawFrame(g, 35, 40 + i * 30);
            HudPainter.drawFrame(g, 122, 40 + i * 30);
            HudPainter.drawRimFace(g, 34, 39 + i * 30, 176, 22);
        }
        // Highlight starts at the first frame (35, 40) and moves one 30-pixel frame per
        // `scrollOffset`. Example: offset 3 puts it at y 130.
        drawScroll(g, 2, 35, 40, 30);
        mainMenu.paint(g);
        levelMenu.paint(g);
        elementMenu.paint(g);
    }

    /**
     * Paints the party in a fixed 65×100 box. Members sit 20 pixels apart from y 80, so four
     * members reach y 140, inside the box's lower edge at 170.
     */
    private void drawDismissPanel(Graphics2 g) {
        g.setColor(Graphics2.PALETTE_3);
        g.fillRect(90, 70, 65, 100);
        HudPainter.drawRimFace(g, 90, 70, 65, 100);

        // Positions are reset on every frame before drawing, so the member objects carry screen
        // coordinates that other screens may overwrite.
        for (int i = 0; i < members.size(); i++) {
            ((CharacterData) members.elementAt(i)).setPosition(110, 80 + i * 20);
            ((CharacterData) members.elementAt(i)).draw(g);
        }
        // Guards against selectedIndex pointing past the party, which can happen because update
        // wraps it against GameWorld.actors, not members.
        if (selectedIndex < members.size()) {
            HudPainter.drawSelectArrow(g, ((CharacterData) members.elementAt(selectedIndex)).getPosX() - 12, ((CharacterData) members.elementAt(selectedIndex)).getPosY());
        }
    }

    /**
     * Called once per frame. Only states 0, 1, 2 and 5 react to keys. In state 6, `draw` advances
     * the ticker and changes state.
     */
    public final void update() {
        switch (state) {
            // Main menu: the 1 << 19 key leaves the screen for the map, drops the menus and
            // reactivates the current script. The choice itself arrives via `onMenuSelect` state
            // 15.
            case 0: {
                mainMenu.activateFocus();
                if (GameView.isKeyPressed(1 << 19)) {
                    clearMenus();
                    GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    GameWorld.currentScript.setActive(true);
                }
                return;
            }
            // Recruit list: all three columns get focus. The 1 << 19 key rebuilds the main menu,
            // which also resets `scrollOffset` and `state`, so the explicit assignments above it
            // are overwritten with the same values.
            case 1: {
                mainMenu.activateFocus();
                levelMenu.activateFocus();
                elementMenu.activateFocus();
                if (GameView.isKeyPressed(1 << 19)) {
                    state = 0;
                    ItemListScreen.scrollOffset = 0;
                    buildMainMenu();
                }
                return;
            }
            // Dismiss list: the first two key masks move the arrow with wraparound. Example: with
            // 3 actors, moving up from 0 lands on 2 and moving down from 2 lands on 0.
            case 2: {
                if (GameView.isKeyPressed((1 << 3) | (1 << 13 | 1 << 3))) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = GameWorld.actors.size() - 1;
                        return;
                    }
                    return;
                }
                if (GameView.isKeyPressed(1 << 9 | 1 << 14)) {
                    selectedIndex++;
                    if (selectedIndex > GameWorld.actors.size() - 1) {
                        selectedIndex = 0;
                        return;
                    }
                    return;
                }
                // Confirming on index 0 shows the message that the leader cannot be dismissed and
                // then returns to state 2. Any other index opens the confirm panel.
                if (GameView.isKeyPressed(1 << 6 | 1 << 17)) {
                    if (selectedIndex != 0) {
                        state = 5;
                        buildConfirmMenu();
                        return;
                    } else {
                        state = 6;
                        nextState = 2;
                        return;
                    }
                } else if (GameView.isKeyPressed(1 << 19)) {
                    state = 0;
                    return;
                }
                return;
            }
            // While the confirm panel is up, the 1 << 19 key backs out to the list it came from
            // without touching the roster. In recruit mode the partner list is rebuilt, which
            // resets `scrollOffset` to 0.
            case 5: {
                confirmMenu.activateFocus();
                if (GameView.isKeyPressed(1 << 19)) {
                    if (mode.equals("招募队友")) {
                        state = 1;
                        buildPartnerMenu();
                        return;
                    } else if (!mode.equals("分离队友")) {
                        return;
                    } else {
                        state = 2;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * The footer is drawn in every state, 71 pixels above the bottom of the screen, before the
     * state-specific content.
     */
    public final void draw(Graphics2 g) {
        HudPainter.drawFooter(g, GameWorld.screenWidth, GameWorld.screenHeight - 71);
        switch (state) {
            case 0: {
                // The hint text follows the highlighted main option: offset 0 explains recruiting,
                // offset 1 explains dismissing, and the cancel row shows no hint.
                if (ItemListScreen.scrollOffset == 0) {
                    HudPainter.drawTextBox(g, "您可以雇佣新的队友，增强你的战斗力", 200, 20, 262);
                } else if (ItemListScreen.scrollOffset == 1) {
                    HudPainter.drawTextBox(g, "您可以分离队伍中队友", 200, 20, 262);
                }
                // Three frames 25 pixels apart from y 80 back the options placed by
                // `buildMainMenu` at y 81, 106 and 131.
                for (int i = 0; i < 3; i++) {
                    HudPainter.drawFrame(g, 75, 80 + i * 25);
                    HudPainter.drawRimFace(g, 74, 79 + i * 25, 89, 22);
                }
                drawScroll(g, 1, 75, 80, 25);
                mainMenu.paint(g);
                return;
            }

            case 1: {
                drawRecruitPanel(g);
                // Reads the description of the highlighted partner. `drawRecruitPanel` has just
                // clamped `scrollOffset` into the partner list's range, so this index is bounded
                // by that list's size. A number with no case draws no description.
                switch (getPartners()[ItemListScreen.scrollOffset].partnerNumber) {
                    // 193 is not in `heroTable`, so it can only appear on an entry added by a
                    // dismissal, whose number is the member's `getJob` value.
                    case 193:
                        HudPainter.drawTextDefault(g, "攻击及防御能力相对平衡");
                        return;
                    case 194:
                        HudPainter.drawTextDefault(g, "法攻和法防很强，技能有机率使敌方定身");
                        return;
                    case 196:
                        HudPainter.drawTextDefault(g, "法攻和法防很强，能使用回春术，技能有机率使敌方中诅咒");
                        return;
                    case 200:
                        HudPainter.drawTextDefault(g, "物理攻击能力超强，且有一定概率可使敌方混乱");
                        return;
                    case 208:
                        HudPainter.drawTextDefault(g, "回避能力很强，攻击能力一般，技能华丽，有机率使敌方混乱");
                        return;
                    case 224:
                        HudPainter.drawTextDefault(g, "攻击一般，有开启宝箱和机构的能力，技能有机率使敌方中毒");
                        return;
                }
                return;
            }
            case 2: {
                drawDismissPanel(g);
                HudPainter.drawTextDefault(g, "请选择你想分离的队友");
                return;
            }
            // The confirm panel is painted over the list it was opened from, so the player still
            // sees the highlighted partner or member behind it.
            case 5: {
                if (mode.equals("招募队友")) {
                    drawRecruitPanel(g);
                } else if (mode.equals("分离队友")) {
                    drawDismissPanel(g);
                }
                // Confirm panel at panelX/panelY, 55×40. The handle moves 20 pixels per button,
                // matching the two-button layout from buildConfirmMenu.
                g.setColor(Graphics2.PALETTE_3);
                g.fillRect(panelX, panelY, 55, 40);
                // `panelRow` 0 or 1 puts the handle at `panelY` + 2 or `panelY` + 22.
                HudPainter.drawHandle(g, panelX, panelY + 2 + ItemListScreen.panelRow * 20);
                HudPainter.drawSelectFace(g, panelX, panelY, 55, 40);
                confirmMenu.paint(g);
                if (mode.equals("招募队友")) {
                    HudPainter.drawTextDefault(g, "要雇佣这里的人必须要挑战他,只有战胜才能和你成为队友");
                    return;
                } else if (mode.equals("分离队友")) {
                    HudPainter.drawTextDefault(g, "确定要分离你的队友么？");
                    return;
                } else {
                    return;
                }
            }
            // Shows the message for `nextState` until the shared wait ticker completes, then
            // switches state. The transition happens inside `draw`, so it only completes while
            // this screen is being painted.
            case 6: {
                // The ticker advances once per painted frame toward the target of 4. Because
                // `setTarget` runs after `advance` on every frame, the count depends on how the
                // `HudPainter` ticker handles repeated targets.
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    switch (nextState) {
                        case 1:
                            drawRecruitPanel(g);
                            HudPainter.drawTextDefault(g, "门管：您队列中的人太多了，不减少的话我们是不会接受挑战的");
                            return;
                        case 2:
                            drawDismissPanel(g);
                            HudPainter.drawTextDefault(g, "系统:主角不能被分离");
                            return;
                        case 3:
                            HudPainter.drawTextDefault(g, "门管:该队友的所有装备和道具都随人物放在本馆里");
                            drawDismissPanel(g);
                            return;
                        case 4:
                        default:
                            return;
                        case 5:
                            drawRecruitPanel(g);
                            HudPainter.drawTextDefault(g, "门管:之前已经战胜过他，直接就成为你的队友");
                            return;
                    }
                }
                // Reached only after the ticker completes, so each message stays up for the
                // ticker's full run before the screen moves on.
                switch (nextState) {
                    case 1:
                        state = 1;
                        return;
                    case 2:
                        state = 2;
                        return;
                    // After a dismissal, the main menu is rebuilt (which sets `state` to 0 and
                    // `scrollOffset` to 0), then `state` is forced back to 2. The arrow is reset
                    // to the leader, because the old index may now be past the shortened party.
                    case 3:
                        buildMainMenu();
                        state = 2;
                        selectedIndex = 0;
                        return;
                    case 4:
                    default:
                        return;
                    // After a direct hire, the partner has left the roster, so all three recruit
                    // columns are rebuilt to keep their rows aligned.
                    case 5:
                        buildPartnerMenu();
                        buildLevelMenu();
                        buildElementMenu();
                        state = 1;
                        return;
                }
            }
        }
    }

    /**
     * Adds a partner to the party. `GameSaver.loadActor` builds the actor from the partner number,
     * the actor is appended to `GameWorld.actors`, and its skills, pages and equipment are
     * restored from the "hireGoods" record if one exists.
     */
    private void hireHero(String name) {
        Object unused = null;
        if (GameCanvas.verify14()) {
            return;
        }
        // Synced before the new actor is appended, so the saved game state matches the party the
        // new member joins.
        GameWorld.syncGameData();
        int actorId;
        // getPartnerNumber returns the partner's number. That number keys GameSaver.loadActor and
        // the "hireGoods" record, so a missing name gives 0.
        CharacterData actorData = GameSaver.loadActor(actorId = getPartnerNumber(name));
        GameWorld.actors.addElement(actorData);
        GameSaver gameData = GameWorld.gameData;
        // The new actor is the last element, and the per-member skill, page and equipment caches
        // are addressed by this index. Example: a party of 2 gives index 2.
        int actorIndex = GameWorld.actors.size() - 1;
        RecordFile stream = new RecordFile();
        // If the record cannot be opened (for example, a hero never dismissed before), only the
        // failure is logged. The actor keeps whatever `loadActor` gave it, and the hire still
        // completes below.
        if (!stream.open("hireGoods" + actorId, 1)) {
            Log.print("读取失败");
        } else {
            // 读取之前离队时保存的技能、页面和装备
            try {
                // Each cache is cleared for this index before refilling, so entries left by a
                // member that previously held this slot do not mix in.
                SkillController.clearSkillList(actorIndex);
                int skillCount;
                // The read order must mirror the "hireGoods" write in onMenuSelect exactly: skill
                // ids, skill states, page ids, item counts and types, then equipment. Any
                // reordering shifts every later field.
                int[] skillIds = new int[skillCount = stream.readInt()];
                for (int i = 0; i < skillCount; i++) {
                    skillIds[i] = stream.readInt();
                    gameData.skills.addSkill(actorIndex, skillIds[i]);
                }

                int skillStateCount = stream.readInt();
                // The skill array is fetched after the ids were added, so it covers the restored
                // skills. The state count read from the record is used as the bound.
                StatBlock[] skills = SkillController.getSkills(actorIndex);
                for (int i = 0; i < skillStateCount; i++) {
                    skills[i].setBaseMpCost(stream.readInt());
                    skills[i].setPhysicalPercent(stream.readInt());
                    skills[i].setMagicPercent(stream.readInt());
                    skills[i].setLevel(stream.readInt());
                    skills[i].setNextLevelProficiency(stream.readInt());
                    skills[i].setMpCost(stream.readInt());
                    skills[i].setProficiency(stream.readInt());
                    skills[i].setAnnounced(stream.readBoolean());
                }

                // Page ids are replayed one by one through `addPageToMember`, in the same order
                // they were saved.
                PageCache.clearMember(actorIndex);
                int[] pageIds = new int[stream.readInt()];
                for (int i = 0; i < pageIds.length; i++) {
                    pageIds[i] = stream.readInt();
                    gameData.pages.addPageToMember(actorIndex, pageIds[i]);
                }

                int pairCount;
                // Each stored pair is replayed in order, so slot i gets the i-th saved pair.
                EquipInventory.clearMember(actorIndex);
                int[] itemCounts = new int[pairCount = stream.readInt()];
                int[] itemTypes = new int[pairCount];
                for (int i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = stream.readInt();
                    itemTypes[i] = stream.readInt();
                    // Records were written as pairs in the order count then type. Here the first
                    // value feeds addEquip and the second feeds setEquippedSlot.
                    gameData.equipment.addEquip(actorIndex, itemCounts[i]);
                    EquipInventory.setEquippedSlot(actorIndex, i, itemTypes[i]);
                }

                // Equipment stats are applied onto the items created by the `addEquip` calls
                // above. A saved count larger than that array would index past its end.
                int equipCount = stream.readInt();
                EquipItem[] equips = EquipInventory.getItems(actorIndex);
                for (int i = 0; i < equipCount; i++) {
                    equips[i].setAttack(stream.readInt());
                    equips[i].setCode(stream.readInt());
                    equips[i].setMagicAttack(stream.readInt());
                    equips[i].setMagicDodge(stream.readInt());
                    equips[i].setMagicDefense(stream.readInt());
                    equips[i].setName(stream.readString());
                    equips[i].setDodge(stream.readInt());
                    equips[i].setDefense(stream.readInt());
                    equips[i].setLevel(stream.readInt());
                }
                stream.close();
            } catch (IOException ne) {
                ne.printStackTrace();
            }
        }
        // Hired partners leave the roster. State 6 with `nextState` 5 then shows the "already
        // beaten" message and rebuilds the recruit menus.
        removePartner(name);
        state = 6;
        nextState = 5;
    }

    /**
     * Appends one roster entry per `heroTable` row, parsing the stored number back to an int.
     * Calling it twice without resetting `partners` would duplicate every hero.
     */
    private static void loadHeroTable() {
        for (int i = 0; i < heroTable.length; i++) {
            app.game.MenuItem partner = new app.game.MenuItem();
            partner.label = heroTable[i][0];
            partner.partnerNumber = Integer.parseInt(heroTable[i][1]);
            partners.addElement(partner);
        }
    }

    /**
     * Builds the recruit list from the current partners, 30 pixels per row from y 44. The shadowFrame
     * and highlight offset per name select the name image row. A name not listed keeps the
     * MenuItem defaults.
     */
    private void buildPartnerMenu() {
        // Resetting `scrollOffset` puts the highlight and the description in `draw` state 1 on the
        // first partner.
        ItemListScreen.scrollOffset = 0;
        mainMenu = new ItemListScreen();
        ItemListScreen menu;
        int partnerCount = partners.size();
        // Reuses buttonImage when it is already set. Otherwise it falls back to the shared actor
        // name image, which then serves as both shadow and highlight.
        if ((menu = mainMenu).buttonImage == null) {
            menu.buttonImage = CharacterData.actorNameImage;
        }
        OverlayPainter painter;
        (painter = new OverlayPainter()).setShadowImage(menu.buttonImage);
        painter.setHighlightImage(menu.buttonImage);

        // Row i sits at y 44 + 30i, inside the i-th frame that `drawRecruitPanel` draws at y 40 +
        // 30i.
        for (int i = 0; i < partnerCount; i++) {
            MenuItemBase partnerEntry;
            (partnerEntry = new MenuItem()).setShadowSize(25, 13);
            partnerEntry.setMenu(menu);
            String partnerName = getPartners()[i].label;
            partnerEntry.label = partnerName;
            partnerEntry.setShadow(painter);
            if (partnerName.equals("梦涵")) {
                partnerEntry.setHighlightFrame(2);
                partnerEntry.shadowFrame = 2;
            } else if (partnerName.equals("可欣")) {
                partnerEntry.setHighlightFrame(3);
                partnerEntry.shadowFrame = 3;
            } else if (partnerName.equals("猛林")) {
                partnerEntry.setHighlightFrame(1);
                partnerEntry.shadowFrame = 1;
            } else if (partnerName.equals("紫艳")) {
                partnerEntry.setHighlightFrame(4);
                partnerEntry.shadowFrame = 4;
            } else if (partnerName.equals("宁远")) {
                partnerEntry.setHighlightFrame(5);
                partnerEntry.shadowFrame = 5;
            }
            // The item id carries the partner number. The label carries the name that
            // `onMenuSelect` state 19 receives.
            partnerEntry.itemId = getPartners()[i].partnerNumber;
            partnerEntry.setPosition(45, 44 + i * 30);
            menu.addItem(partnerEntry);
        }

        menu.relinkItems();
        menu.refreshSelection();
        // State 19 makes a selection arrive in onMenuSelect as menu state 19, with the item label
        // as the name.
        mainMenu.state = 19;
        mainMenu.setListener(this);
    }

    /**
     * Builds the two-button confirm menu for state 5. Its choices come back as menu state 18 with
     * the button label.
     */
    private void buildConfirmMenu() {
        // Resetting `panelRow` puts the handle drawn in state 5 on the first button each time the
        // panel opens.
        ItemListScreen.panelRow = 0;
        confirmMenu = new ItemListScreen();
        // The buttons are placed relative to the panel that draw paints in state 5. The layoutX
        // value is derived from panelX and the layoutY value from panelY.
        ItemListScreen.layoutX = panelX + 15;
        ItemListScreen.layoutY = panelY + 5;
        confirmMenu.buildButtons();
        // State 18 routes the "确定"/"取消" button choice to onMenuSelect menu state 18.
        confirmMenu.state = 18;
        // Unlike the other menus here, the confirm menu sets `itemHeight` explicitly. Its button
        // spacing is handled inside `buildButtons`.
        confirmMenu.itemHeight = 5;
        confirmMenu.setListener(this);
    }

    /**
     * Builds the level column of the recruit list, one row per roster entry and in roster order,
     * so row i matches partner row i.
     */
    private void buildLevelMenu() {
        levelMenu = new ItemListScreen();
        ItemListScreen menu = levelMenu;
        int partnerCount = partners.size();
        for (int i = 0; i < partnerCount; i++) {
            MenuItemBase entry;
            (entry = new MenuItem()).setMenu(menu);
            // Shows the partner's level field as "LV:n". Table-loaded partners leave level at its
            // default, and dismissed members store getLevel() there.
            int level = getPartners()[i].level;
            entry.label = new StringBuffer().append("LV:").append(String.valueOf(level)).toString();
            // x 150 puts the level to the right of the second column, and the y step of 30 keeps
            // it on the same row as the partner at y 44 + 30i.
            entry.setPosition(150, 43 + i * 30);
            menu.addItem(entry);
        }

        menu.relinkItems();
        menu.refreshSelection();
        // `onMenuSelect` has no case for 16 or 17, so selections in the level and element columns
        // are accepted but do nothing.
        levelMenu.state = 16;
        levelMenu.setListener(this);
    }

    /**
     * Builds the second column of the recruit list, taking frames from `HudPainter.actorWorkImage`
     * by partner number. Example: number 200 uses shadow frame 1 and highlight frame 7.
     */
    private void buildElementMenu() {
        elementMenu = new ItemListScreen();
        int partnerCount = partners.size();
        ItemListScreen menu;
        if ((menu = elementMenu).buttonImage == null) {
            menu.buttonImage = HudPainter.actorWorkImage;
        }
        OverlayPainter painter;
        (painter = new OverlayPainter()).setShadowImage(menu.buttonImage);
        painter.setHighlightImage(menu.buttonImage);

        for (int i = 0; i < partnerCount; i++) {
            MenuItemBase item;
            (item = new MenuItem()).setShadowSize(49, 11);
            item.setMenu(menu);
            item.setShadow(painter);
            // Every case uses a highlight frame 6 above its shadow frame. A number without a case
            // keeps the `MenuItem` frame defaults.
            switch (getPartners()[i].partnerNumber) {
                case 193: {
                    item.setHighlightFrame(6);
                    item.shadowFrame = 0;
                    break;
                }
                case 194: {
                    item.setHighlightFrame(8);
                    item.shadowFrame = 2;
                    break;
                }
                case 196: {
                    item.setHighlightFrame(9);
                    item.shadowFrame = 3;
                    break;
                }
                case 200: {
                    item.setHighlightFrame(7);
                    item.shadowFrame = 1;
                    break;
                }
                case 208: {
                    item.setHighlightFrame(10);
                    item.shadowFrame = 4;
                    break;
                }
                case 224: {
                    item.setHighlightFrame(11);
                    item.shadowFrame = 5;
                    break;
                }
            }
            // The label is only the partner number as text, since the visible content comes from
            // the image frames.
            item.label = String.valueOf(getPartners()[i].partnerNumber);
            // y 45 + 30i keeps this column aligned with the partner rows at 44 + 30i and the level
            // rows at 43 + 30i.
            item.setPosition(95, 45 + i * 30);
            menu.addItem(item);
        }

        menu.relinkItems();
        menu.refreshSelection();
        elementMenu.state = 17;
        elementMenu.setListener(this);
    }

    /**
     * Builds the three-option main menu and returns the screen to state 0. It is also used to
     * reset the screen after leaving the recruit list or after a dismissal.
     */
    void buildMainMenu() {
        ItemListScreen.scrollOffset = 0;
        mainMenu = new ItemListScreen();
        ItemListScreen list;
        MenuItem recruitOption;
        (recruitOption = new MenuItem()).setMenu(list = mainMenu);
        recruitOption.label = "招募队友";
        // Options are 25 pixels apart (81, 106, 131), matching the frames drawn in `draw` state 0.
        // The cancel option is indented 15 pixels further right.
        recruitOption.setPosition(85, 81);
        list.addItem(recruitOption);

        MenuItem dismissOption;
        (dismissOption = new MenuItem()).setMenu(mainMenu);
        dismissOption.label = "分离队友";
        dismissOption.setPosition(85, 106);
        list.addItem(dismissOption);

        MenuItem cancelOption;
        (cancelOption = new MenuItem()).setMenu(mainMenu);
        cancelOption.label = "取消";
        cancelOption.setPosition(100, 131);
        list.addItem(cancelOption);
        // Each option is linked to the one above and below, with null at both ends, so focus stops
        // at the first and last options instead of wrapping.
        recruitOption.setNeighbors(null, dismissOption, null, null);
        dismissOption.setNeighbors(recruitOption, cancelOption, null, null);
        cancelOption.setNeighbors(dismissOption, null, null, null);
        mainMenu.refreshSelection();
        mainMenu.state = 15;
        mainMenu.setListener(this);
        // Because this sets `state`, callers that want a different state, such as `draw`'s
        // dismissal transition, must assign it after calling here.
        state = 0;
    }

    /**
     * Stores the world whose fight fields `enterRoom` fills. It must be set before any recruit
     * fight starts, or `enterRoom` dereferences null.
     */
    public final void setScene(GameWorld world) {
        Object unused = null;
        if (GameCanvas.verify14()) {
            return;
        }
        scene = world;
    }

    /**
     * Menu callback. menuState is the state of the menu that fired, and label is the chosen item
     * label.
     */
    public final void onMenuSelect(int menuState, String label) {
        // Dispatches on the menu that fired, using the state values assigned by the menu builders.
        // Any other value, including 16 and 17, is ignored.
        switch (menuState) {
            case 18: {
                buttonText = label;
                if (buttonText.equals("确定")) {
                    if (this.mode.equals("招募队友")) {
                        // The party is capped at four. A full party gets the message and returns
                        // to the recruit list instead of starting a fight or a hire.
                        if (members.size() == 4) {
                            state = 6;
                            nextState = 1;
                            return;
                        }
                        // Each table name maps to its `owned` index 0 to 4 and its fight parameter
                        // 51 to 55. Example: the third name checks `owned[2]` and calls
                        // `enterRoom(53)`. A name not in the table, such as one added back by a
                        // dismissal under another label, does nothing.
                        if (selectedName.equals("梦涵")) {
                            if (owned[0] == 0) {
                                recruitNumber = getPartnerNumber(selectedName);
                                // Set before the fight starts, so whatever ends the fight can tell
                                // it came from the recruit screen.
                                GameWorld.fightEndState = 1;
                                enterRoom(51);
                                return;
                            }
                            // An owned hero skips the fight. It returns through `hireHero`, which
                            // restores its saved goods.
                            hireHero(selectedName);
                            return;
                        }
                        if (selectedName.equals("可欣")) {
                            if (owned[1] == 0) {
                                recruitNumber = getPartnerNumber(selectedName);
                                GameWorld.fightEndState = 1;
                                enterRoom(52);
                                return;
                            }
                            hireHero(selectedName);
                            return;
                        }
                        if (selectedName.equals("猛林")) {
                            if (owned[2] == 0) {
                                recruitNumber = getPartnerNumber(selectedName);
                                GameWorld.fightEndState = 1;
                                enterRoom(53);
                                return;
                            }
                            hireHero(selectedName);
                            return;
                        }
                        if (selectedName.equals("紫艳")) {
                            if (owned[3] == 0) {
                                recruitNumber = getPartnerNumber(selectedName);
                                GameWorld.fightEndState = 1;
                                enterRoom(54);
                                return;
                            }
                            hireHero(selectedName);
                            return;
                        }
                        if (selectedName.equals("宁远")) {
                            if (owned[4] == 0) {
                                recruitNumber = getPartnerNumber(selectedName);
                                GameWorld.fightEndState = 1;
                                enterRoom(55);
                                return;
                            } else {
                                hireHero(selectedName);
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (this.mode.equals("分离队友")) {
                        // Index 0 only shows the message that the leader cannot be dismissed.
                        // `update` already routes index 0 away from the confirm panel, so this is
                        // a second check.
                        if (selectedIndex == 0) {
                            nextState = 2;
                        } else {
                            int actorIndex = selectedIndex;
                            GameWorld.syncGameData();
                            if (actorIndex == 0) {
                                nextState = 2;
                            } else {
                                // 保存离队角色的属性
                                GameSaver gameData = GameWorld.gameData;
                                // The record name is the member's getJob() value, which the
                                // recruit path treats as the partner number (stored below as
                                // index). hireHero reads "hireGoods" plus that number, so the two
                                // must match.
                                int partnerNumber = ((CharacterData) members.elementAt(actorIndex)).getJob();
                                RecordFile statsRecord = new RecordFile();
                                // Each record is deleted before it is reopened for writing, so a
                                // later dismissal of the same partner replaces the earlier data
                                // instead of appending to it.
                                RecordFile.delete(String.valueOf(partnerNumber));
                                statsRecord.open(String.valueOf(partnerNumber), 6);
                                try {
                                    // The stats are read from `gameData.actors` while the job and
                                    // the roster entry come from `members`. Both lists are indexed
                                    // by the same `actorIndex`, so they must hold the party in the
                                    // same order.
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getLevel());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getState());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getJob());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getHp());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getMp());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getAttack());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getDefense());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getMagicAttack());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getMagicDefense());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getExperience());
                                    statsRecord.writeString(((CharacterData) gameData.actors.elementAt(actorIndex)).getName());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getPortraitIndex());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getNameIndex());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getJobIcon());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getMaxHp());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getMaxMp());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getUnusedStat());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getCritRate());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getUnbuffedDefense());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getUnbuffedMagicDefense());
                                    statsRecord.writeBoolean(((CharacterData) gameData.actors.elementAt(actorIndex)).isAdvancedJob());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getBaseHp());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getBaseMp());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getBaseAttack());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getBaseMagicAttack());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getBaseDefense());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getBaseMagicDefense());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getWeakness());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getDodge());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getBaseDodge());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getPending());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getMagicDodge());
                                    statsRecord.writeInt(((CharacterData) gameData.actors.elementAt(actorIndex)).getAccuracy());
                                    statsRecord.writeBoolean(((CharacterData) gameData.actors.elementAt(actorIndex)).isFaintShown());
                                    statsRecord.close();
                                } catch (IOException ne) {
                                }
                                // 保存离队角色的技能、页面和装备
                                RecordFile goodsRecord = new RecordFile();
                                // Written in the exact order `hireHero` reads back: skill ids,
                                // skill states, page ids, item pairs, then equipment.
                                RecordFile.delete("hireGoods" + partnerNumber);
                                goodsRecord.open("hireGoods" + partnerNumber, 6);
                                try {
                                    // Each section starts with its element count, which is what
                                    // lets `hireHero` size its arrays before reading the elements.
                                    int[] skillIds = SkillController.getSkillIds(actorIndex);
                                    goodsRecord.writeInt(skillIds.length);
                                    for (int i = 0; i < skillIds.length; i++) {
                                        goodsRecord.writeInt(skillIds[i]);
                                    }

                                    StatBlock[] skills = SkillController.getSkills(actorIndex);
                                    goodsRecord.writeInt(skills.length);
                                    for (int i = 0; i < skills.length; i++) {
                                        goodsRecord.writeInt(skills[i].getBaseMpCost());
                                        goodsRecord.writeInt(skills[i].getPhysicalPercent());
                                        goodsRecord.writeInt(skills[i].getMagicPercent());
                                        goodsRecord.writeInt(skills[i].getLevel());
                                        goodsRecord.writeInt(skills[i].getNextLevelProficiency());
                                        goodsRecord.writeInt(skills[i].getMpCost());
                                        goodsRecord.writeInt(skills[i].getProficiency());
                                        goodsRecord.writeBoolean(skills[i].isAnnounced());
                                    }

                                    int[] pageIds = PageCache.getPageIds(actorIndex);
                                    goodsRecord.writeInt(pageIds.length);
                                    for (int i = 0; i < pageIds.length; i++) {
                                        goodsRecord.writeInt(pageIds[i]);
                                    }

                                    // Stored as interleaved pairs, code then equipped slot, for
                                    // each index.
                                    int[] itemCounts = EquipInventory.getItemCodes(actorIndex);
                                    int[] itemTypes = EquipInventory.getEquippedSlots(actorIndex);
                                    goodsRecord.writeInt(itemCounts.length);
                                    for (int i = 0; i < itemCounts.length; i++) {
                                        goodsRecord.writeInt(itemCounts[i]);
                                        goodsRecord.writeInt(itemTypes[i]);
                                    }

                                    EquipItem[] equips = EquipInventory.getItems(actorIndex);
                                    goodsRecord.writeInt(equips.length);
                                    for (int i = 0; i < equips.length; i++) {
                                        goodsRecord.writeInt(equips[i].getAttack());
                                        goodsRecord.writeInt(equips[i].getCode());
                                        goodsRecord.writeInt(equips[i].getMagicAttack());
                                        goodsRecord.writeInt(equips[i].getMagicDodge());
                                        goodsRecord.writeInt(equips[i].getMagicDefense());
                                        goodsRecord.writeString(equips[i].getName());
                                        goodsRecord.writeInt(equips[i].getDodge());
                                        goodsRecord.writeInt(equips[i].getDefense());
                                        goodsRecord.writeInt(equips[i].getLevel());
                                    }
                                    goodsRecord.close();
                                } catch (IOException ne) {
                                }

                                // Shifts the per-member skill slots down over the dismissed
                                // member. Example: with four members and index 1 dismissed, slot 2
                                // moves to 1, then 3 moves to 2. Dismissing the last member needs
                                // no copy.
                                switch (members.size()) {
                                    case 3: {
                                        if (actorIndex == 1) {
                                            SkillController.copyMember2SkillsTo1();
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (actorIndex == 1) {
                                            SkillController.copyMember2SkillsTo1();
                                            SkillController.copyMember3SkillsTo2();
                                        }
                                        if (actorIndex == 2) {
                                            SkillController.copyMember3SkillsTo2();
                                        }
                                        break;
                                    }
                                }

                                // The same compaction for equipment, with the same cases, so
                                // skills and items stay on matching member slots.
                                switch (members.size()) {
                                    case 3: {
                                        if (actorIndex == 1) {
                                            EquipInventory.copyMember2ItemsTo1();
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (actorIndex == 1) {
                                            EquipInventory.copyMember2ItemsTo1();
                                            EquipInventory.copyMember3ItemsTo2();
                                        }
                                        if (actorIndex == 2) {
                                            EquipInventory.copyMember3ItemsTo2();
                                        }
                                        break;
                                    }
                                }

                                // The same compaction for the members' page lists.
                                switch (members.size()) {
                                    case 3: {
                                        if (actorIndex == 1) {
                                            PageCache.copyMember2PagesTo1();
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (actorIndex == 1) {
                                            PageCache.copyMember2PagesTo1();
                                            PageCache.copyMember3PagesTo2();
                                        }
                                        if (actorIndex == 2) {
                                            PageCache.copyMember3PagesTo2();
                                        }
                                        break;
                                    }
                                }

                                // Puts the dismissed member back on the recruit list, with its
                                // job id as the number and its level as the level shown. This is
                                // done before removal, because it reads from members.
                                app.game.MenuItem newPartner;
                                (newPartner = new app.game.MenuItem()).label = ((CharacterData) members.elementAt(actorIndex)).getName();
                                newPartner.partnerNumber = ((CharacterData) members.elementAt(actorIndex)).getJob();
                                newPartner.level = ((CharacterData) members.elementAt(actorIndex)).getLevel();
                                partners.addElement(newPartner);
                                // Removing the member shrinks the shared party `Vector`, so the
                                // members after it shift down one index, matching the cache
                                // compaction above.
                                members.removeElement(members.elementAt(actorIndex));
                            }
                            // `nextState` 3 shows the "goods stay here" message, then rebuilds the
                            // main menu and returns to the dismiss list with the arrow on the
                            // leader.
                            nextState = 3;
                        }
                        state = 6;
                        return;
                    }
                    return;
                } else if (buttonText.equals("取消")) {
                    if (this.mode.equals("招募队友")) {
                        state = 1;
                        return;
                    } else if (this.mode.equals("分离队友")) {
                        state = 2;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // Recruit builds all three columns before the first recruit-state frame, because
            // `drawRecruitPanel` paints every one of them.
            case 15: {
                this.mode = label;
                if (this.mode.equals("招募队友")) {
                    state = 1;
                    buildPartnerMenu();
                    buildLevelMenu();
                    buildElementMenu();
                    return;
                } else if (this.mode.equals("分离队友")) {
                    state = 2;
                    return;
                } else if (this.mode.equals("取消")) {
                    clearMenus();
                    GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    GameWorld.currentScript.setActive(true);
                    return;
                } else {
                    return;
                }
            }
            // Remembers the chosen partner name and opens the confirm panel. The actual hire or
            // fight waits for the confirm button.
            case 19: {
                selectedName = label;
                buildConfirmMenu();
                state = 5;
                return;
            }
            default:
        }
    }

    /**
     * Shares the same `Vector` with `HudPainter`, so removals made during dismissal are seen there
     * as well.
     */
    public final void setMembers(Vector members) {
        this.members = members;
        HudPainter.setParty(members);
    }

    /**
     * Flags every `heroTable` row whose name matches, then takes that name off the roster. If the
     * hero later returns to the roster through a dismissal, confirming it goes straight to
     * `hireHero`.
     */
    public final void markOwned(String name) {
        for (int i = 0; i < heroTable.length; i++) {
            if (heroTable[i][0].equals(name)) {
                owned[i] = 1;
            }
        }
        // Removal matches by label, so a name already off the roster leaves it unchanged while
        // still setting the flag.
        removePartner(name);
    }
}
