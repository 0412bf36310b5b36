package app.game;

import KGame.GameView;
import app.menu.Listener;
import app.menu.MenuItem;
import app.menu.MenuItemBase;
import app.menu.OverlayPainter;
import app.ui.ItemListScreen;
import battle.CharacterData;
import battle.EquipInventory;
import battle.EquipItem;
import battle.HudPainter;
import battle.SkillController;

import java.util.Vector;

/**
 * Job-change dialog run as a state machine. state 0 picks the change type, 1 lists target jobs, 2
 * picks a party member, 3 shows the confirm submenu and 4 shows the result and applies the change.
 * jobType 1 is the normal change and 2 the advanced one.
 */
public final class JobChangeScreen implements Listener
{
    private static int panelX;
    private static int panelY;
    private Vector roles;
    private Vector pendingRoles;
    private String choice;
    private int pendingChange;
    private int selected;
    private ItemListScreen menu;
    private ItemListScreen subMenu;
    private SkillController skillController;
    private int jobType;
    private int state;
    private String targetJob;
    
    public JobChangeScreen() {
        this.buildMenus();
    }
    
    private void buildMenus() {
        ItemListScreen.scrollOffset = 0;
        final ItemListScreen menu = this.menu = new ItemListScreen();
        if ( menu.buttonImage == null) {
        	 menu.buttonImage = HudPainter.transferImage;
        }
        
        final OverlayPainter painter = new OverlayPainter();
        painter.setShadowImage( menu.buttonImage);
        painter.setHighlightImage( menu.buttonImage);
        
        MenuItem normalItem;
        
        
        (normalItem = new MenuItem()).setMenu( menu);
        
        
        normalItem.setShadowSize(49,13);
        normalItem.setShadow(painter);
        
        normalItem.label = "普通转职";
        normalItem.setHighlightFrame(2);
        
        normalItem.shadowFrame = 0;
        normalItem.setPosition(95, 85);
        
        menu.addItem(normalItem);
        
        MenuItem advancedItem;
        (advancedItem = new MenuItem()).setMenu( menu);
        
        advancedItem.setShadowSize(49, 13);
        advancedItem.setShadow(painter);
       
        advancedItem.label = "高级转职";
        advancedItem.setHighlightFrame(3);
        
        advancedItem.shadowFrame = 1;
        advancedItem.setPosition(95, 110);
        
        menu.addItem(advancedItem);
        
        normalItem.setNeighbors(null, advancedItem, null, null);
        advancedItem.setNeighbors(normalItem, null, null, null);
        menu.refreshSelection();
        menu.state = 40;
        menu.setListener(this);
    }
    
    private static void clearEquipment(final int memberIndex) {
        final EquipItem[] equips = EquipInventory.getItems(memberIndex);
        for (int i = 0; i < equips.length; ++i) {
            equips[i].setEquippedSlot(0);
        }
    }
    
    /**
     * Menu callback. menuState is the state value the firing menu was given (40 type menu, 41
     * normal jobs, 42 confirm submenu, 43 advanced jobs), and label is the chosen item's label.
     */
    public final void onMenuSelect(final int menuState, final String label) {
        switch (menuState) {
            case 40: {
                // Builds the fixed six-entry normal job list. Each entry's height is later
                // compared against a character's getJob() through ItemListScreen.lastAltId, so
                // height and label must stay paired.
                if (label.equals("普通转职")) {
                    // Reset so the highlight bar, drawn at 20 + scrollOffset * 25, starts on the
                    // first row of the new list.
                    ItemListScreen.scrollOffset = 0;
                    final ItemListScreen menu = this.menu = new ItemListScreen();
                    if (menu.buttonImage == null) {
                        menu.buttonImage = HudPainter.actorWorkImage;
                    }
                    final OverlayPainter painter = new OverlayPainter();
                    painter.setShadowImage(menu.buttonImage);
                    painter.setHighlightImage( menu.buttonImage);
                    MenuItem knightItem;
                    (knightItem = new MenuItem()).setShadowSize(47, 11);
                    knightItem.setShadow(painter);
                    knightItem.setMenu(menu);
                    knightItem.label = "侠客";
                    knightItem.setShadow(painter);
                    knightItem.setHighlightFrame(6);
                    knightItem.shadowFrame = 0;
                    knightItem.itemId = 193;
                    knightItem.setPosition(105, 25);
                    menu.addItem(knightItem);
                    MenuItem spiritItem;
                    (spiritItem = new MenuItem()).setShadowSize(47, 11);
                    spiritItem.setMenu(menu);
                    spiritItem.label = "灵士";
                    spiritItem.setShadow(painter);
                    spiritItem.setHighlightFrame(9);
                    spiritItem.shadowFrame = 3;
                    spiritItem.itemId = 196;
                    spiritItem.setPosition(105, 50);
                    menu.addItem(spiritItem);
                    MenuItem wizardItem;
                    (wizardItem = new MenuItem()).setShadowSize(47, 11);
                    wizardItem.setMenu(menu);
                    wizardItem.label = "巫师";
                    wizardItem.setShadow(painter);
                    wizardItem.setHighlightFrame(8);
                    wizardItem.shadowFrame = 2;
                    wizardItem.itemId = 194;
                    wizardItem.setPosition(105, 75);
                    menu.addItem(wizardItem);
                    MenuItem warriorItem;
                    (warriorItem = new MenuItem()).setShadowSize(47, 11);
                    warriorItem.setMenu(menu);
                    warriorItem.label = "武士";
                    warriorItem.setShadow(painter);
                    warriorItem.setHighlightFrame(7);
                    warriorItem.shadowFrame = 1;
                    warriorItem.itemId = 200;
                    warriorItem.setPosition(105, 100);
                    menu.addItem(warriorItem);
                    MenuItem archerItem;
                    (archerItem = new MenuItem()).setShadowSize(47, 11);
                    archerItem.setMenu(menu);
                    archerItem.label = "弓手";
                    archerItem.setShadow(painter);
                    archerItem.setHighlightFrame(10);
                    archerItem.shadowFrame = 4;
                    archerItem.itemId = 208;
                    archerItem.setPosition(105, 125);
                    menu.addItem(archerItem);
                    MenuItem thiefItem;
                    (thiefItem = new MenuItem()).setShadowSize(47, 11);
                    thiefItem.setMenu(menu);
                    thiefItem.label = "盗圣";
                    thiefItem.setShadow(painter);
                    thiefItem.setHighlightFrame(11);
                    thiefItem.shadowFrame = 5;
                    thiefItem.itemId = 224;
                    thiefItem.setPosition(105, 150);
                    menu.addItem(thiefItem);
                    // Up/down links run in on-screen order (y 25, 50, ... 150), not in shadowFrame
                    // order. Reordering items means relinking them here.
                    knightItem.setNeighbors(null, spiritItem, null, null);
                    spiritItem.setNeighbors(knightItem, wizardItem, null, null);
                    wizardItem.setNeighbors(spiritItem, warriorItem, null, null);
                    warriorItem.setNeighbors(wizardItem, archerItem, null, null);
                    archerItem.setNeighbors(warriorItem, thiefItem, null, null);
                    thiefItem.setNeighbors(archerItem, null, null, null);
                    menu.refreshSelection();
                    menu.state = 41;
                    menu.setListener(this);
                    this.jobType = 1;
                }
                else if (label.equals("高级转职")) {
                    // jobType is set even when nothing is pending, because draw() uses it to show
                    // the "no job available" message and return to state 0.
                    this.jobType = 2;
                    if (this.pendingRoles.size() != 0) {
                        ItemListScreen.scrollOffset = 0;
                        this.menu = new ItemListScreen();
                        final String[] jobNames = new String[this.pendingRoles.size()];
                        this.pendingRoles.copyInto(jobNames);
                        final ItemListScreen menu = this.menu;
                        if (menu.buttonImage == null) {
                            menu.buttonImage = HudPainter.actorWorkImage;
                        }
                        final OverlayPainter painter = new OverlayPainter();
                        painter.setShadowImage(menu.buttonImage);
                        painter.setHighlightImage( menu.buttonImage);
                        // Scrolling list layout: rows start at (105, 25), 25 pixels apart, six
                        // visible. This matches the frames drawPendingList draws at the same
                        // spacing.
                        menu.count = jobNames.length;
                        menu.visibleCount = 6;
                        menu.drawX = 105;
                        menu.drawY = 25;
                        menu.rowSpacing = 25;
                        for (int i = 0; i < jobNames.length; ++i) {
                            MenuItemBase item;
                            (item = new MenuItem()).setShadowSize(47, 11);
                            item.setShadow(painter);
                            item.setMenu(menu);
                            // Only these six labels get a height, highlight offset and shadowFrame.
                            // Any other pending label keeps MenuItem's defaults.
                            if (jobNames[i].equals("魔巫")) {
                                item.itemId = 194;
                                item.setHighlightFrame(20);
                                item.shadowFrame = 14;
                            }
                            if (jobNames[i].equals("女真")) {
                                item.itemId = 196;
                                item.setHighlightFrame(21);
                                item.shadowFrame = 15;
                            }
                            if (jobNames[i].equals("武侠")) {
                                item.itemId = 193;
                                item.setHighlightFrame(18);
                                item.shadowFrame = 12;
                            }
                            if (jobNames[i].equals("剑豪")) {
                                item.itemId = 200;
                                item.setHighlightFrame(19);
                                item.shadowFrame = 13;
                            }
                            if (jobNames[i].equals("猎人")) {
                                item.itemId = 208;
                                item.setHighlightFrame(22);
                                item.shadowFrame = 16;
                            }
                            if (jobNames[i].equals("盗神")) {
                                item.itemId = 224;
                                item.setHighlightFrame(23);
                                item.shadowFrame = 17;
                            }
                            item.label = jobNames[i];
                            menu.addItem(item);
                        }
                        // Unlike the fixed lists, neighbours here are not set by hand, so the menu
                        // links its items itself.
                        menu.relinkItems();
                        menu.refreshSelection();
                        menu.state = 43;
                        menu.setListener(this);
                    }
                }
                // The type menu always moves to the job list, even when the advanced list is
                // empty.
                this.state = 1;
                return;
            }
            // The confirm submenu result ("确定" or "取消") is stored for update() and draw() in state
            // 4.
            case 42: {
                this.choice = label;
                this.state = 4;
                break;
            }
            // Both job lists store the chosen label and move to character selection. The matching
            // id is read later from ItemListScreen.lastAltId, not from this label.
            case 41: {
                this.targetJob = label;
                this.state = 2;
                return;
            }
            case 43: {
                this.targetJob = label;
                this.state = 2;
                return;
            }
            default: {}
        }
    }
    
    public final void setRoles(final Vector roles) {
        // When Guard blocks, the previous party list is kept. This also holds if none was ever
        // set.
        if (GameCanvas.verify14()) {
            return;
        }
        this.roles = roles;
    }
    
    public final void setPendingRoles(final Vector pendingRoles) {
        this.pendingRoles = pendingRoles;
    }
    
    public final void setSkillController(final SkillController skillController) {
        if (GameCanvas.verify14()) {
            return;
        }
        this.skillController = skillController;
    }
    
    /**
     * Per-frame input handling. Key masks are compared as-is through KGame.GameView.isKeyPressed.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                this.menu.activateFocus();
                // This key leaves the dialog and hands control back to the current script.
                if (KGame.GameView.isKeyPressed(524288)) {
                    KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
                    GameWorld.currentScript.setActive(true);
                }
                return;
            }
            case 1: {
                switch (this.jobType) {
                    case 1: {
                        this.menu.activateFocus();
                        break;
                    }
                    case 2: 
                        // An empty advanced list has no menu built for it, so it must not be
                        // driven.
                        if (this.pendingRoles.size() != 0) {
                            this.menu.activateFocus();
                        }
                        break;
                }
                if (KGame.GameView.isKeyPressed(524288)) {
                    // Back to the type menu. It is rebuilt because the job lists replaced
                    // this.menu.
                    this.state = 0;
                    this.buildMenus();
                }
                return;
            }
            case 2: {
                // The cursor is clamped at the ends rather than wrapping. Going up stops at index
                // 0.
                if (KGame.GameView.isKeyPressed(8200)) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = 0;
                    }
                }
                else if (KGame.GameView.isKeyPressed(16896)) {
                    ++this.selected;
                    // Going down stops at the last party member, roles.size() - 1.
                    if (this.selected > this.roles.size() - 1) {
                        this.selected = this.roles.size() - 1;
                    }
                }
                else if (KGame.GameView.isKeyPressed(131136)) {
                    this.state = 3;
                    // Places the confirm submenu relative to the panel at (panelX, panelY). The
                    // cursor starts on the first button.
                    ItemListScreen.panelRow = 0;
                    ItemListScreen.layoutX = JobChangeScreen.panelX + 15;
                    ItemListScreen.layoutY = JobChangeScreen.panelY + 5;
                    (this.subMenu = new ItemListScreen()).buildButtons();
                    this.subMenu.state = 42;
                    this.subMenu.setListener(this);
                }
                else if (KGame.GameView.isKeyPressed(524288)) {
                    // Backing out of character selection resets the cursor to the first member.
                    this.state = 1;
                    this.selected = 0;
                }
                return;
            }
            case 3: {
                this.subMenu.activateFocus();
                return;
            }
            case 4: {
                // Only "取消" returns to character selection here. After "确定", draw() drives state 4
                // until its animation ends.
                if (!this.choice.equals("确定") && this.choice.equals("取消")) {
                    this.state = 2;
                }
                break;
            }
            default: {}
        }
    }
    
    /**
     * Draws two button frames at y 80 and 105, 25 pixels apart, to match the type menu items at y
     * 85 and 110.
     */
    private void drawJobButtons(final KGame.Graphics2 g) {
        for (int i = 0; i < 2; ++i) {
            HudPainter.drawFrame(g, 75, 80 + i * 25);
            HudPainter.drawRimFace(g, 74, 79 + i * 25, 89, 22);
        }
        // The highlight row follows scrollOffset, the index of the selected row.
        HudPainter.drawGoodsRow(g, 1, 75, 80 + ItemListScreen.scrollOffset * 25);
        this.menu.paint(g);
    }
    
    private void drawRoleList(final KGame.Graphics2 g) {
        if (GameCanvas.verify14()) {
            return;
        }
        for (int i = 0; i < 6; ++i) {
            HudPainter.drawFrame(g, 75, 20 + i * 25);
            HudPainter.drawRimFace(g, 74, 19 + i * 25, 89, 22);
        }
        HudPainter.drawGoodsRow(g, 1, 75, 20 + ItemListScreen.scrollOffset * 25);
        this.menu.paint(g);
    }
    
    /**
     * Draws the active job list, then the party panel on top with one member every 20 pixels from
     * y 80.
     */
    private void drawRoleMenu(final KGame.Graphics2 g) {
        switch (this.jobType) {
            case 1: {
                this.drawRoleList(g);
                break;
            }
            case 2: {
                this.drawPendingList(g);
                break;
            }
        }
        g.resetClip();
        g.setColor(KGame.Graphics2.PALETTE_3);
        g.fillRect(90, 70, 65, 100);
        HudPainter.drawSelectFace(g, 90, 70, 65, 100);
        for (int i = 0; i < this.roles.size(); ++i) {
            ((CharacterData)this.roles.elementAt(i)).setPosition(110, 80 + i * 20);
            ((CharacterData)this.roles.elementAt(i)).draw(g);
        }
        // Only draws the arrow when the cursor points at an existing member.
        if (this.selected < this.roles.size()) {
            HudPainter.drawSelectArrow(g, ((CharacterData)this.roles.elementAt(this.selected)).getPosX() - 12, ((CharacterData)this.roles.elementAt(this.selected)).getPosY());
        }
    }
    
    /**
     * Rebuilds the battle view for the current actors and calls scene.levelUp(memberIndex, 0,
     * 0) level - 1 times, so a level of 1 advances nothing. It also always subtracts 300 gold.
     */
    private static void playTransition(final int level, final int memberIndex) {
        GameWorld.createBattle();
        GameWorld.battleView.init();
        GameWorld.battleView.setActors(GameWorld.actors);
        for (int i = 0; i < level - 1; ++i) {
        	GameWorld.battleView.scene.levelUp(memberIndex, 0, 0);
        }
        CharacterData.addGold(-300);
    }
    
    /**
     * Rendering is also where state 4 applies the job change, once the waitTicker animation
     * finishes.
     */
    public final void draw(final KGame.Graphics2 g) {
        HudPainter.drawFooter(g, KGame.GameView.getWidth(), KGame.GameView.getHeight() - 66);
        switch (this.state) {
            case 0: {
                this.drawJobButtons(g);
                HudPainter.drawTextDefault(g, "道长：请选择转职类型");
                break;
            }
            case 1: {
                switch (this.jobType) {
                    case 1: {
                        HudPainter.drawTextDefault(g, "道长：选择你想转职的职业");
                        this.drawRoleList(g);
                        break;
                    }
                    case 2: {
                        // With nothing pending, the message stays up while the waitTicker
                        // animation runs, then the type menu comes back.
                        if (this.pendingRoles.size() == 0) {
                            HudPainter.waitTicker.advance();
                            HudPainter.waitTicker.setTarget(4);
                            if (!HudPainter.waitTicker.isComplete()) {
                                this.drawJobButtons(g);
                                HudPainter.drawTextDefault(g, "道长：你现在没有任何挑战而得到职业");
                            }
                            else {
                                this.state = 0;
                                this.buildMenus();
                            }
                        }
                        else {
                            HudPainter.drawTextDefault(g, "道长：你想转成什么职业");
                            this.drawPendingList(g);
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                HudPainter.drawTextDefault(g, "道长：选择想要转职的人物");
                this.drawRoleMenu(g);
                break;
            }
            case 3: {
                HudPainter.drawTextDefault(g, "道长：确定要转职么？");
                this.drawRoleMenu(g);
                g.setColor(KGame.Graphics2.PALETTE_3);
                g.fillRect(JobChangeScreen.panelX, JobChangeScreen.panelY, 55, 40);
                HudPainter.drawHandle(g, JobChangeScreen.panelX, JobChangeScreen.panelY + 2 + ItemListScreen.panelRow * 20);
                HudPainter.drawSelectFace(g, JobChangeScreen.panelX, JobChangeScreen.panelY, 55, 40);
                this.subMenu.paint(g);
                break;
            }
            // While the animation runs, the checks below set pendingChange to 100 or 200 only when
            // the change is allowed. Once it finishes, the switch on pendingChange applies that
            // change, and a pendingChange of 0 applies nothing.
            case 4: {
                this.drawRoleMenu(g);
                HudPainter.waitTicker.advance();
                HudPainter.waitTicker.setTarget(4);
                if (!HudPainter.waitTicker.isComplete()) {
                    if (this.choice.equals("确定")) {
                        switch (this.jobType) {
                            case 1: {
                                // Index 0 of the party cannot take a normal job change.
                                if (this.selected == 0) {
                                    HudPainter.drawTextDefault(g, "道长：普通转职时主角是不能转职,换成其他角色吧");
                                    break;
                                }
                                // A normal change is refused when the member's getJob() already
                                // equals the chosen job's id.
                                if (((CharacterData)this.roles.elementAt(this.selected)).getJob() != ItemListScreen.lastAltId) {
                                    final String name = ((CharacterData)this.roles.elementAt(this.selected)).getName();
                                    HudPainter.drawTextDefault(g, "道长：" + name + "已成功转换为" + this.targetJob);
                                    this.pendingChange = 100;
                                    break;
                                }
                                HudPainter.drawTextDefault(g, "道长：普通转职时相同职业是不能转的");
                                break;
                            }
                            case 2: {
                                final String name = ((CharacterData)this.roles.elementAt(this.selected)).getName();
                                if (this.selected == 0) {
                                    // Index 0 may only take the advanced job whose id is 193, and
                                    // only once, which isAdvancedJob() tracks.
                                    if (ItemListScreen.lastAltId == 193) {
                                        if (!((CharacterData)this.roles.elementAt(this.selected)).isAdvancedJob()) {
                                            HudPainter.drawTextDefault(g, "道长：" + name + "成功转换成" + this.targetJob);
                                            this.pendingChange = 200;
                                            break;
                                        }
                                        HudPainter.drawTextDefault(g, "道长：龙飞已经转换成武侠");
                                        break;
                                    }
                                    else {
                                        HudPainter.drawTextDefault(g, "道长：龙飞只能转换成武侠");
                                        break;
                                    }
                                }
                                else {
                                    // Other members may only advance within their own line, where
                                    // getJob() must equal the chosen id, and only if the job is not
                                    // already advanced.
                                    if (((CharacterData)this.roles.elementAt(this.selected)).getJob() == ItemListScreen.lastAltId) {
                                        if (!((CharacterData)this.roles.elementAt(this.selected)).isAdvancedJob()) {
                                            HudPainter.drawTextDefault(g, "道长：" + name + "成功转换成" + this.targetJob);
                                            this.pendingChange = 200;
                                            break;
                                        }
                                        HudPainter.drawTextDefault(g, "道长：" + name + "已经成功转换成了" + this.targetJob + "，再换其他的职业吧");
                                        break;
                                    }
                                    else {
                                        HudPainter.drawTextDefault(g, "道长：普通职业向高级职业转职时，不可以跨职业进行转职");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else if (this.choice.equals("取消")) {
                        this.state = 2;
                    }
                    return;
                }
                // 100: normal job change, 200: advanced job change
                switch (this.pendingChange) {
                    case 100: {
                        // Name index, name, portrait index and level are read before loadRecord
                        // because loading the job record replaces them. They are restored right after.
                        final int nameIndex = ((CharacterData)this.roles.elementAt(this.selected)).getNameIndex();
                        final String name = ((CharacterData)this.roles.elementAt(this.selected)).getName();
                        final int portraitIndex = ((CharacterData)this.roles.elementAt(this.selected)).getPortraitIndex();
                        final int level = ((CharacterData)this.roles.elementAt(this.selected)).getLevel();
                        ((CharacterData)this.roles.elementAt(this.selected)).loadRecord("/allRole.db", ItemListScreen.lastAltId);
                        SkillController.clearSkillList(this.selected);
                        // Equipment is taken off before the new job's item is given, so the
                        // new item is not cleared.
                        clearEquipment(this.selected);
                        GameWorld.grantSkills(this.selected, ItemListScreen.lastAltId);
                        ((CharacterData)this.roles.elementAt(this.selected)).setExperience(0);
                        ((CharacterData)this.roles.elementAt(this.selected)).setNameIndex(nameIndex);
                        ((CharacterData)this.roles.elementAt(this.selected)).setName(name);
                        ((CharacterData)this.roles.elementAt(this.selected)).setPortraitIndex(portraitIndex);
                        ((CharacterData)this.roles.elementAt(this.selected)).setAdvancedJob(false);
                        // The level (read before the reload) decides how many stat advances are
                        // replayed for this member.
                        playTransition(level, this.selected);
                        break;
                    }
                    case 200: {
                        final int nameIndex = ((CharacterData)this.roles.elementAt(this.selected)).getNameIndex();
                        final String name = ((CharacterData)this.roles.elementAt(this.selected)).getName();
                        final int portraitIndex = ((CharacterData)this.roles.elementAt(this.selected)).getPortraitIndex();
                        final int level = ((CharacterData)this.roles.elementAt(this.selected)).getLevel();
                        ((CharacterData)this.roles.elementAt(this.selected)).loadRecord("/allRoleZH.db", ItemListScreen.lastAltId);
                        SkillController.clearSkillList(this.selected);
                        clearEquipment(this.selected);
                        // Advanced changes use grantBoostedSkills instead of grantSkills and mark the member
                        // advancedJob. An advancedJob member is refused a second advanced change.
                        GameWorld.grantBoostedSkills(this.selected, ItemListScreen.lastAltId);
                        ((CharacterData)this.roles.elementAt(this.selected)).setExperience(0);
                        ((CharacterData)this.roles.elementAt(this.selected)).setNameIndex(nameIndex);
                        ((CharacterData)this.roles.elementAt(this.selected)).setName(name);
                        ((CharacterData)this.roles.elementAt(this.selected)).setPortraitIndex(portraitIndex);
                        ((CharacterData)this.roles.elementAt(this.selected)).setAdvancedJob(true);
                        playTransition(level, this.selected);
                        break;
                    }
                }
                // Resets cursor, chosen id and pendingChange so the next frame does not apply the
                // change again, then returns to the job list.
                this.selected = 0;
                ItemListScreen.lastAltId = 0;
                this.pendingChange = 0;
                this.state = 1;
                break;
            }
        }
    }
    
    private void drawPendingList(final KGame.Graphics2 g) {
        // This uses a different Guard check from drawRoleList.
        if (GameCanvas.verify18()) {
            return;
        }
        // One frame per pending job, 25 pixels apart from y 20, matching the menu's rowSpacing and
        // drawY.
        for (int i = 0; i < this.pendingRoles.size(); ++i) {
            HudPainter.drawFrame(g, 75, 20 + i * 25);
            HudPainter.drawRimFace(g, 74, 19 + i * 25, 89, 22);
        }
        HudPainter.drawGoodsRow(g, 1, 75, 20 + ItemListScreen.scrollOffset * 25);
        this.menu.paint(g);
    }
    
    static {
        // Top-left of the confirm panel. The submenu layout in update() is offset from these
        // values, so they move together.
        JobChangeScreen.panelX = 95;
        JobChangeScreen.panelY = 100;
    }
}
