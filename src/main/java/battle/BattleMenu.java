/*
 * Runs the battle command menu for the active party member as a state machine over the field
 * state: 0 is the command list, 2 the skill list, 4 the item list, 7 choosing a party slot, and 8
 * the in-battle shop with its own subState 0 to 3. ItemListScreen lists call back into
 * onMenuSelect, which picks the next state by list id and label. update handles input for the
 * current state and render draws it. Confirmed actions are handed to the battle by setting
 * Progress.phase to 3. setData must supply the Progress before update, render or any selection
 * callback runs.
 */
package battle;

import KGame.GameView;
import KGame.Graphics2;
import KGame.Image2;
import KGame.ImageLoader;
import KGame.Sprite;
import app.game.Button;
import app.game.GameCanvas;
import app.game.GameWorld;
import app.game.PurchaseScreen;
import app.menu.Listener;
import app.menu.MenuItem;
import app.storage.DbLoader;
import app.ui.ItemListScreen;
import java.util.Vector;

public final class BattleMenu
  implements Listener
{
  /**
   * row and column place the drawn cursor, at 60 px per column and 20 px per row; page mirrors
   * column, so selectedIndex is normally page * 2 + row, a party slot from 0 to 3.
   */
  private int row;
  private int column;
  /**
   * Left x of the skill and item detail text drawn under the list in states 2 and 4.
   */
  private int textX = 100;
  private int page;
  private Sprite jiuSprite;
  /**
   * Prop ids offered by the shop, filled with 18 to 28 when the shop opens.
   */
  private int[] shopPropIds;
  private Image2 backImage;
  private Image2 upImage;
  private Image2 downImage;
  private Image2 leftImage;
  private Image2 rightImage;
  /**
   * Price of the current shop row, parsed from the price list label in callback 53 and checked
   * against gold before a purchase.
   */
  private int cost;
  /**
   * Party member index passed to render, later used by the skill branch to load that member's
   * skills.
   */
  private int memberIndex;
  /**
   * Once true, applyProp only records propTargetMode instead of choosing a battle action.
   */
  public boolean confirmed;
  public int state;
  public String selectedLabel;
  public int selectedIndex;
  ItemListScreen listPanel;
  private ItemListScreen confirmList;
  /**
   * Origin of the small confirm panel in the shop; callback 52 derives the confirm list layout
   * from it.
   */
  private static int panelX = 94;
  private static int panelY = 90;
  private Progress turnManager;
  /**
   * Label chosen in the confirm list (callback 54), compared against "确定" and "取消" in shop
   * subState 2.
   */
  private String confirmChoice;
  /**
   * Origin for drawPartyNames and drawPartyGrid; render sets it just before each of those calls.
   */
  private int posX;
  private int posY;
  private ItemListScreen priceList;
  /**
   * Effect field of the bought item: 0 runs useItem on a chosen member, 1 runs useGlobalItem.
   */
  private int propTargetMode;
  /**
   * Set to 3 when gold is short, which makes shop subState 3 show a message instead of using the
   * item.
   */
  private int notEnough;
  private int subState;
  /**
   * Keeps the shop from charging again, because render repeats subState 3 every frame; reset each
   * time the shop opens.
   */
  private boolean moneyDeducted;
  /**
   * Item id whose description render shows in state 4; distinct from
   * ItemListScreen.selectedItemId, which render reads in state 0.
   */
  public static int selectedItemId;
  /**
   * Where the confirm key in state 7 leads back to: 1 returns to state 2, 2 returns to state 4.
   */
  public int choice;
  public int savedItem;

  /**
   * Loads the arrow and background images and the jiu sprite, then builds the command list;
   * turnManager stays null until setData.
   */
  public BattleMenu()
  {
    this.backImage = ImageLoader.loadImage("/picture/fightBack.png");
    this.upImage = ImageLoader.loadImage("/picture/up.png");
    this.downImage = ImageLoader.loadImage("/picture/down.png");
    this.leftImage = ImageLoader.loadImage("/picture/left.png");
    this.rightImage = ImageLoader.loadImage("/picture/right.png");
    this.jiuSprite = Button.loadFile("/picture/jiu.sprite", "/picture/jiu.png");
    buildMenu();
  }

  /**
   * Lines actors up 50 px apart at y 2, e.g. slot 2 at x 120; the shop exit calls it because
   * drawPartyGrid moved them.
   */
  public final void placeParty()
  {
    for (int i = 0; i < this.turnManager.actors.size(); i++)
      ((CharacterData)this.turnManager.actors.elementAt(i)).setPosition(20 + i * 50, 2);
  }

  /**
   * Offsets the arrow by the current cell, e.g. column 1, row 1 from (59, 262) lands at (119,
   * 282).
   */
  private void drawCursor(Graphics2 g, int x, int y)
  {
    HudPainter.drawSelectArrow(g, x + this.column * 60, y + this.row * 20);
  }

  private void handleInput()
  {
    // The first matching key pair handles the whole call and returns, so only one move applies per
    // update.
    if (GameView.isKeyPressed(8192) || GameView.isKeyPressed(8))
    {
      this.selectedIndex -= 1;
      // Lower bound is the first slot of the current page: 0 on page 0, 2 on page 1.
      switch (this.page)
      {
      case 0:
        if (this.selectedIndex < 0)
          this.selectedIndex = 0;
        break;
      case 1:
        if (this.selectedIndex < 2)
          this.selectedIndex = 2;
        break;
      default:
        break;
      }
      this.row -= 1;
      if (this.row < 0)
        this.row = 0;
      return;
    }
    // Worked case: with 3 actors on page 1 and selectedIndex 2, the index becomes 3 and row 1; row
    // is then forced to 0 because size is not over 3, and the final clamp returns the index to 2.
    if (GameView.isKeyPressed(16384) || GameView.isKeyPressed(512))
    {
      this.selectedIndex += 1;
      this.row += 1;
      switch (this.page)
      {
      case 0:
        // On page 0 the index stops at 1 when there are 3 or more actors, otherwise at the last
        // slot, e.g. 0 for a single actor.
        if (this.turnManager.actors.size() < 3)
        {
          if (this.selectedIndex > this.turnManager.actors.size() - 1)
            this.selectedIndex = (this.turnManager.actors.size() - 1);
        }
        else if (this.selectedIndex > 1)
          this.selectedIndex = 1;
        if (this.turnManager.actors.size() >= 2)
        {
          if (this.row > 1)
            this.row = 1;
          break;
        }
        this.row = 0;
        break;
      case 1:
        if (this.turnManager.actors.size() > 3)
        {
          if (this.selectedIndex > this.turnManager.actors.size() - 1)
          {
            this.selectedIndex = (this.turnManager.actors.size() - 1);
            if (this.row > 1)
              this.row = 1;
          }
          break;
        }
        this.row = 0;
        break;
      default:
        break;
      }
      if (this.selectedIndex > this.turnManager.actors.size() - 1)
        this.selectedIndex = (this.turnManager.actors.size() - 1);
      return;
    }
    if (GameView.isKeyPressed(32768) || GameView.isKeyPressed(32))
    {
      // Switching to the first column keeps the row and makes selectedIndex equal to it.
      this.page = 0;
      this.column = 0;
      switch (this.row)
      {
      case 0:
        this.row = 0;
        this.selectedIndex = 0;
        return;
      case 1:
        this.row = 1;
        this.selectedIndex = 1;
        break;
      default:
        break;
      }
      return;
    }
    // the second column only exists with more than two party members
    if ((GameView.isKeyPressed(65536) || GameView.isKeyPressed(128)) && (this.turnManager.actors.size() > 2))
    {
      this.column = 1;
      this.page = 1;
      switch (this.row)
      {
      case 0:
        this.row = 0;
        this.selectedIndex = 2;
        return;
      case 1:
        // With exactly 3 actors the second column has only slot 2, so row 1 falls back to row 0.
        if (this.turnManager.actors.size() > 3)
        {
          this.row = 1;
          this.selectedIndex = 3;
          return;
        }
        this.row = 0;
        this.selectedIndex = 2;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Draws the party names as a target list in state 7; returns without drawing when
   * GameCanvas.verify18() is true.
   */
  private void drawPartyNames(Graphics2 g)
  {
    String name = null;
    if (GameCanvas.verify18())
      return;
    int rowInColumn = 0;
    int baseX = this.posX;
    int baseY = this.posY;
    int columnX = 0;
    // Names are laid out two per column: entries 0 and 1 sit at x offset 0, entries 2 and 3 at 60,
    // each 20 pixels apart vertically. The loop counts turnManager.actors but reads GameWorld.actors,
    // so both must hold at least as many elements.
    for (int i = 0; i < this.turnManager.actors.size(); i++)
    {
      name = ((CharacterData)GameWorld.actors.elementAt(i)).getName();
      HudPainter.drawTextBox(g, name, 200, baseX + columnX, baseY + rowInColumn * 20);
      rowInColumn++;
      if (rowInColumn > 1)
      {
        rowInColumn = 0;
        columnX += 60;
      }
    }
  }

  private void drawPartyGrid(Graphics2 g)
  {
    int rowInColumn = 0;
    int baseX = this.posX;
    int baseY = this.posY;
    int columnX = 0;
    // Uses the same two-per-column grid as drawPartyNames, here moving and drawing each party entry.
    for (int i = 0; i < this.turnManager.actors.size(); i++)
    {
      ((CharacterData)this.turnManager.actors.elementAt(i)).setPosition(baseX + columnX, baseY + rowInColumn * 20);
      ((CharacterData)this.turnManager.actors.elementAt(i)).draw(g);
      rowInColumn++;
      if (rowInColumn > 1)
      {
        rowInColumn = 0;
        columnX += 60;
      }
    }
  }

  public final void render(Graphics2 g, int member)
  {
    // Stored so the skill branch of onMenuSelect can load this member's list.
    this.memberIndex = member;
    switch (this.state)
    {
    default:
      break;
    // The ItemListScreen.selectedItemId values compared here are the shadowFrame ids that
    // buildMenu gives the commands: 1, 3, 5, 7 and 10.
    case 0:
      // Id 10 is the "魂" command, whose sprite and count appear only while souls is non-zero. Any
      // other selection shows animation 2.
      if (ItemListScreen.selectedItemId == 10)
      {
        if (CharacterData.souls != 0)
        {
          this.jiuSprite.setAction(1);
          this.jiuSprite.nextFrame();
          this.jiuSprite.paint(g, 120, 294);
          g.setColor(-1);
          g.drawString("数量：" + CharacterData.souls, 5, GameWorld.screenHeight - 65, 0);
        }
      }
      else
      {
        this.jiuSprite.setAction(2);
        this.jiuSprite.nextFrame();
        this.jiuSprite.paint(g, 120, 294);
      }
      g.drawImage(this.backImage, 90, 255, 20);
      // Draws at most one direction overlay on the background, chosen by the selected command, and
      // returns after it.
      if (ItemListScreen.selectedItemId == 1)
      {
        g.drawImage(this.upImage, 108, 255, 20);
        return;
      }
      if (ItemListScreen.selectedItemId == 3)
      {
        g.drawImage(this.leftImage, 90, 272, 20);
        return;
      }
      if (ItemListScreen.selectedItemId == 5)
      {
        g.drawImage(this.downImage, 108, 294, 20);
        return;
      }
      if (ItemListScreen.selectedItemId == 7)
      {
        g.drawImage(this.rightImage, 130, 273, 20);
        return;
      }
      // Reached only when no arrow was drawn: with "魂" selected and no souls, animation 0 is shown
      // instead of the count.
      if ((ItemListScreen.selectedItemId != 10) || (CharacterData.souls != 0))
        break;
      this.jiuSprite.setAction(0);
      this.jiuSprite.nextFrame();
      this.jiuSprite.paint(g, 120, 294);
      return;
    case 2:
      g.setColor(-1);
      this.listPanel.paint(g);
      g.setColor(255, 255, 255);
      // panelRow indexes the member's skill array, so it must stay below its length.
      StatBlock[] skills = SkillController.getSkills(member);
      // skill 48 is the escape skill
      if (skills[ItemListScreen.panelRow].getSkillId() != 48)
      {
        int proficiency = skills[ItemListScreen.panelRow].getProficiency();
        int level = skills[ItemListScreen.panelRow].getLevel();
        int mpCost = skills[ItemListScreen.panelRow].getMpCost();
        g.drawString("等级:" + level, this.textX, 260, 0);
        // At level 5 and above the shown proficiency is forced to 0.
        if (skills[ItemListScreen.panelRow].getLevel() >= 5)
          proficiency = 0;
        g.drawString("熟练度:" + proficiency, this.textX, 260 + GameWorld.fontHeight, 0);
        g.drawString("消耗MP:" + mpCost, this.textX, 260 + (GameWorld.fontHeight << 1), 0);
        return;
      }
      g.drawString("逃跑技能", this.textX, 260, 0);
      HudPainter.drawTextBox(g, "消耗MP:人物当前级别MP10%", 140, this.textX, 260 + GameWorld.fontHeight);
      return;
    case 4:
      // The description is field 8 of allProp.db for selectedItemId, skipped while the id is 0.
      if (this.listPanel.items.size() > 0)
      {
        this.listPanel.paint(g);
        if (selectedItemId != 0)
        {
          String description = DbLoader.lookup("/allProp.db", String.valueOf(selectedItemId), 8);
          TextBox.drawWrappedText(g, description, 150, this.textX, 260);
        }
        return;
      }
      // With no items, the message shows until waitTicker completes toward target 4; then the
      // command list is rebuilt and state returns to 0.
      HudPainter.waitTicker.advance();
      HudPainter.waitTicker.setTarget(4);
      if (!HudPainter.waitTicker.isComplete())
      {
        String name = ((CharacterData)this.turnManager.actors.elementAt(HudPainter.activeMember)).getName();
        HudPainter.drawTextDefault(g, name + "身上暂时没有任何物品！");
        return;
      }
      buildMenu();
      this.state = 0;
      return;
    case 7:
      this.posX = 70;
      this.posY = 260;
      drawCursor(g, 59, 262);
      drawPartyNames(g);
      return;
    // Shop screen; each subState draws the shop first, so priceList and listPanel must be the shop
    // lists.
    case 8:
      HudPainter.drawFooter(g, GameView.getWidth(), GameView.getHeight() - 66);
      switch (this.subState)
      {
      default:
        return;
      case 0:
        HudPainter.drawTextDefault(g, DbLoader.lookup("/allProp.db", String.valueOf(ItemListScreen.lastItemId), 8));
        drawShop(g);
        return;
      // Confirm panel, 55 by 40 px, with its handle 20 px per panelRow.
      case 1:
        drawShop(g);
        g.setColor(Graphics2.PALETTE_3);
        g.fillRect(panelX, panelY, 55, 40);
        HudPainter.drawHandle(g, panelX, panelY + 2 + ItemListScreen.panelRow * 20);
        HudPainter.drawSelectFace(g, panelX, panelY, 55, 40);
        this.confirmList.paint(g);
        return;
      case 2:
        drawShop(g);
        // Uses endsWith where update uses equals on the same label; both are true for the plain
        // "确定" label.
        if (this.confirmChoice.endsWith("确定"))
        {
          if (CharacterData.getGold() >= this.cost)
          {
            this.confirmed = true;
            // At this point confirmed is true, so applyProp only records propTargetMode from the item's
            // effect field and does not change battle state.
            applyProp(ItemListScreen.lastRowIndex);
            // Items with a non-zero effect need no target and go straight to subState 3; effect 0
            // shows the party grid, where update's subState 2 moves the cursor until the confirm
            // key moves on.
            if (this.propTargetMode != 0)
            {
              this.subState = 3;
              return;
            }
            HudPainter.drawTextDefault(g, "选择物品使用的人物");
            this.posX = 85;
            this.posY = 110;
            g.setColor(Graphics2.PALETTE_3);
            g.fillRect(65, 100, 120, 60);
            HudPainter.drawSelectFace(g, 65, 100, 120, 60);
            drawCursor(g, 70, 112);
            drawPartyGrid(g);
          }
          else
          {
            this.notEnough = 3;
            this.subState = 3;
          }
        }
        return;
      // Runs every frame: the item is applied through the scene using lastRowIndex as the item id,
      // and gold is charged once through moneyDeducted.
      case 3:
        drawShop(g);
        if (this.notEnough != 3)
        {
          switch (this.propTargetMode)
          {
          default:
            break;
          case 0:
            this.turnManager.scene.useItem(g, ItemListScreen.lastRowIndex);
            break;
          case 1:
            this.turnManager.scene.useGlobalItem(g, ItemListScreen.lastRowIndex);
            break;
          }
          if (!this.moneyDeducted)
          {
            CharacterData.addGold(-this.cost);
            this.moneyDeducted = true;
          }
          return;
        }
        // Short of gold: message kind 60 shows until waitTicker completes, then the shop list
        // returns with panelRow reset.
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        if (!HudPainter.waitTicker.isComplete())
        {
          HudPainter.messageKind = 60;
          HudPainter.drawBattleMessage(g, null, 0);
          return;
        }
        this.notEnough = 0;
        this.subState = 0;
        ItemListScreen.panelRow = 0;
        return;
      }
    }
  }

  /**
   * Puts the party-selection cursor back on slot 0 of page 0.
   */
  public final void resetSelection()
  {
    this.row = 0;
    this.column = 0;
    this.selectedIndex = 0;
    this.page = 0;
  }

  /**
   * Replaces listPanel with a fresh five-command list each time, so any skill, item or shop list
   * held there is dropped.
   */
  public final void buildMenu()
  {
    this.listPanel = new ItemListScreen();
    ItemListScreen menu = this.listPanel;
    MenuItem attack = new MenuItem();
    attack.setMenu(menu);
    attack.label = "攻";
    // shadowFrame doubles as the command id that render reads to choose overlays, e.g. 10 for "魂".
    attack.shadowFrame = 1;
    menu.addItem(attack);
    MenuItem skill = new MenuItem();
    skill.setMenu(menu);
    skill.label = "技";
    skill.shadowFrame = 3;
    menu.addItem(skill);
    MenuItem shop = new MenuItem();
    shop.setShadowSize(13, 13);
    shop.setMenu(menu);
    shop.label = "商";
    shop.shadowFrame = 5;
    menu.addItem(shop);
    MenuItem item = new MenuItem();
    item.setMenu(menu);
    item.label = "物";
    item.shadowFrame = 7;
    menu.addItem(item);
    MenuItem soul = new MenuItem();
    soul.setMenu(menu);
    soul.label = "魂";
    soul.shadowFrame = 10;
    menu.addItem(soul);
    // link each command to its neighbours for directional navigation
    soul.setNeighbors(attack, shop, skill, item);
    attack.setNeighbors(shop, soul, skill, item);
    skill.setNeighbors(attack, shop, item, soul);
    shop.setNeighbors(soul, attack, skill, item);
    item.setNeighbors(attack, shop, soul, skill);
    menu.refreshSelection();
    // Start the selection on the first command added, "攻", and tag the list with id 49 so its
    // callbacks reach onMenuSelect case 49.
    ItemListScreen.selectedItemId = ((MenuItem)this.listPanel.items.elementAt(0)).shadowFrame;
    this.listPanel.state = 49;
    this.listPanel.setListener(this);
  }

  /**
   * Input side of the state machine; activateFocus lets the current list process keys and fire
   * onMenuSelect.
   */
  public final void update()
  {
    switch (this.state)
    {
    default:
      break;
    case 0:
      this.listPanel.activateFocus();
      return;
    case 2:
    {
      // skillCode is refreshed every frame from the cursor, so it already holds the chosen skill
      // when callback 50 fires.
      this.listPanel.activateFocus();
      int index = HudPainter.activeMember;
      int cursor = ItemListScreen.panelRow;
      Vector skills = new Vector();
      switch (index)
      {
      case 0:
        // Each party slot index 0 to 3 has its own skill list, and the chosen skill's id (held in
        // its skillId field) becomes turnManager.skillCode.
        skills = SkillController.member0Skills;
        break;
      case 1:
        skills = SkillController.member1Skills;
        break;
      case 2:
        skills = SkillController.member2Skills;
        break;
      case 3:
        skills = SkillController.member3Skills;
        break;
      default:
        break;
      }
      // skills can stay an empty Vector when index is outside 0 to 3, and elementAt then
      // throws. The same happens when panelRow is beyond the chosen list.
      this.turnManager.skillCode = ((StatBlock)skills.elementAt(cursor)).getSkillId();
      // Key code 524288 leaves the sub-list here and in state 4, rebuilding the command list and
      // returning to state 0.
      if (GameView.isKeyPressed(524288))
      {
        buildMenu();
        this.state = 0;
      }
      return;
    }
    case 4:
      this.listPanel.activateFocus();
      if (GameView.isKeyPressed(524288))
      {
        buildMenu();
        selectedItemId = 0;
        this.state = 0;
      }
      return;
    case 7:
      if (GameView.isKeyPressed(524288))
      {
        // The same key returns to the list that opened the target choice; choices other than 1 or
        // 2 keep state 7 but still reset the cursor.
        switch (this.choice)
        {
        case 1:
          this.state = 2;
          break;
        case 2:
          this.state = 4;
          break;
        default:
          break;
        }
        this.turnManager.scene.skipAnim = false;
        this.selectedIndex = 0;
        this.row = 0;
        this.page = 0;
      }
      handleInput();
      // Confirming a target hands the action to the battle with phase 3, the same hand-off the
      // other commands use.
      if (GameView.isKeyPressed(131072) || GameView.isKeyPressed(64))
        Progress.phase = 3;
      return;
    case 8:
      switch (this.subState)
      {
      default:
        return;
      case 0:
        this.listPanel.activateFocus();
        // Both shop lists take input: selecting a goods row fires 52, and the price list fires 53,
        // which sets cost.
        this.priceList.activateFocus();
        if (GameView.isKeyPressed(524288))
        {
          // Leaving the shop drops both shop lists, because drawShop reads priceList and must
          // only run while state is 8.
          this.priceList = null;
          this.confirmList = null;
          this.state = 0;
          buildMenu();
          placeParty();
        }
        return;
      case 1:
        // The confirm list fires 54, which stores confirmChoice and moves to subState 2.
        this.confirmList.activateFocus();
        return;
      case 2:
        if (this.confirmChoice.equals("取消"))
        {
          this.subState = 0;
          return;
        }
        // The target cursor moves only when the purchase is affordable; the confirm key applies
        // the item in subState 3, and key 524288 returns to the goods list.
        if (this.confirmChoice.equals("确定") && CharacterData.getGold() >= this.cost)
        {
          handleInput();
          if (GameView.isKeyPressed(131072) || GameView.isKeyPressed(64))
          {
            this.subState = 3;
            return;
          }
          if (GameView.isKeyPressed(524288))
            this.subState = 0;
        }
        return;
      }
    }
  }

  /**
   * Reads fields 5 (type) and 6 (effect) of allProp.db; both must parse as integers or parseInt
   * throws.
   */
  private void applyProp(int itemId)
  {
    // Item 29 is passed over entirely, so neither the battle state nor propTargetMode changes for it.
    if (itemId != 29)
    {
      String type = DbLoader.lookup("/allProp.db", String.valueOf(itemId), 5);
      String effect = DbLoader.lookup("/allProp.db", String.valueOf(itemId), 6);
      // On the first call, from the item list, confirmed is still false and the item's type and
      // effect choose the action. Only the shop path sets confirmed first, so that call just
      // records propTargetMode.
      if (!this.confirmed)
      {
        if (Integer.parseInt(type) < 2)
        {
          // Effect 0 needs a target: the cursor resets, state 7 opens, and choice 2 makes the
          // confirm key return to the item list.
          if (Integer.parseInt(effect) == 0)
          {
            this.row = 0;
            this.selectedIndex = 0;
            this.column = 0;
            this.page = 0;
            this.state = 7;
            this.choice = 2;
          }
          else if (Integer.parseInt(effect) == 1)
          {
            Progress.phase = 3;
          }
          else
          {
            // Effect 2 opens state 1 with BattleScene.confirming set; effect 1 only hands off; any
            // other effect, or type 2 and up, hands off marked with itemUnusable 1.
            if (Integer.parseInt(effect) != 2)
            {
              Progress.phase = 3;
              Progress.itemUnusable = 1;
              return;
            }
            this.state = 1;
            BattleScene.confirming = true;
            this.turnManager.scene.subStep = 0;
            Progress.phase = 3;
          }
        }
        else
        {
          Progress.phase = 3;
          Progress.itemUnusable = 1;
        }
        return;
      }
      this.propTargetMode = Integer.parseInt(effect);
    }
  }

  /**
   * Dispatches on the list id each list was tagged with: 49 commands, 50 skills, 51 items, 52 shop
   * goods, 53 prices, 54 confirm.
   */
  public final void onMenuSelect(int menuId, String label)
  {
    switch (menuId)
    {
    default:
      break;
    case 49:
      if (label.equals("攻"))
      {
        this.turnManager.scene.subStep = 0;
        Progress.phase = 3;
        int index = HudPainter.activeMember;
        // Looks up the weapon in equip slot 1 of the active member; field 15 of allEquip.db gives
        // its type.
        int weaponId = EquipInventory.findEquippedCode(index, 1);
        int weaponType;
        // -1 when no weapon is equipped
        if (weaponId == 0)
          weaponType = -1;
        else
          weaponType = Integer.parseInt(DbLoader.lookup("/allEquip.db", String.valueOf(weaponId), 15));
        // Type 0 or no weapon gives targetMode 0 and type 1 gives 1; other types leave targetMode
        // as it was.
        switch (weaponType)
        {
        case -1:
        case 0:
          this.turnManager.scene.targetMode = 0;
          break;
        case 1:
          this.turnManager.scene.targetMode = 1;
          break;
        default:
          break;
        }
        this.state = 1;
        return;
      }
      if (label.equals("技"))
      {
        // The shared layout statics are set before loadCategory, placing three rows at (10, 260)
        // spaced by the font height.
        this.state = 2;
        this.listPanel = new ItemListScreen();
        this.listPanel.firstVisible = 0;
        ItemListScreen.panelRow = 0;
        ItemListScreen.lastRowIndex = 0;
        ItemListScreen.layoutVisibleCount = 3;
        ItemListScreen.layoutX = 10;
        ItemListScreen.layoutY = 260;
        ItemListScreen.layoutRowSpacing = GameWorld.fontHeight;
        this.listPanel.loadCategory(this.memberIndex);
        if (this.listPanel.items.size() > 0)
          this.selectedLabel = ((MenuItem)this.listPanel.items.elementAt(0)).label;
        this.listPanel.state = 50;
        this.listPanel.setListener(this);
        return;
      }
      if (label.equals("物"))
      {
        this.state = 4;
        this.listPanel = new ItemListScreen();
        ItemListScreen.layoutVisibleCount = 3;
        ItemListScreen.layoutX = 10;
        ItemListScreen.layoutY = 260;
        ItemListScreen.layoutRowSpacing = GameWorld.fontHeight;
        selectedItemId = 0;
        this.listPanel.firstVisible = 0;
        ItemListScreen.lastItemId = 0;
        // Built row by row from PageCache for the active member, so row i pairs the i-th page name
        // with the i-th page prop id.
        ItemListScreen list = this.listPanel;
        int index = HudPainter.activeMember;
        list.itemNames = PageCache.getPageNames(index);
        list.count = list.itemNames.length;
        list.visibleCount = ItemListScreen.layoutVisibleCount;
        list.drawX = ItemListScreen.layoutX;
        list.drawY = ItemListScreen.layoutY;
        list.rowSpacing = ItemListScreen.layoutRowSpacing;
        for (int i = 0; i < list.itemNames.length; i++)
        {
          MenuItem entry = new MenuItem();
          entry.setMenu(list);
          entry.label = list.itemNames[i];
          entry.itemId = PageCache.getProps(index)[i].getPropId();
          // Each row is stacked layoutRowSpacing below the previous one. itemId holds the page's prop id.
          entry.setPosition(list.drawX, list.drawY + i * ItemListScreen.layoutRowSpacing);
          list.addItem(entry);
        }
        list.refreshSelection();
        list.relinkItems();
        // selectedItemId starts on the first row so its description shows at once; with no rows it
        // stays 0 and render shows the empty message.
        if (this.listPanel.items.size() > 0)
          selectedItemId = ((MenuItem)this.listPanel.items.elementAt(0)).itemId;
        this.listPanel.state = 51;
        this.listPanel.setListener(this);
        return;
      }
      if (label.equals("商"))
      {
        this.moneyDeducted = false;
        this.state = 8;
        this.subState = 0;
        this.row = 0;
        this.column = 0;
        this.selectedIndex = 0;
        this.page = 0;
        // Eleven ids, 18 through 28, fill both the goods list and the price list, so the two lists
        // line up row for row.
        this.shopPropIds = new int[11];
        for (int i = 0; i < this.shopPropIds.length; i++)
          this.shopPropIds[i] = (i + 18);
        ItemListScreen.scrollOffset = 0;
        this.listPanel = new ItemListScreen();
        ItemListScreen.lastItemId = 0;
        this.listPanel.loadItemsFromDb(2, this.shopPropIds);
        this.listPanel.state = 52;
        this.listPanel.setListener(this);
        // elementAt(0) throws if loadItemsFromDb added no rows.
        ItemListScreen.lastItemId = ((MenuItem)this.listPanel.items.elementAt(0)).itemId;
        // A purchase reads lastRowIndex, which the list's cursor moves keep on the row's item id.
        ItemListScreen.lastRowIndex = ItemListScreen.lastItemId;
        this.priceList = new ItemListScreen();
        this.priceList.loadGroupedItems(2, this.shopPropIds);
        this.priceList.state = 53;
        this.priceList.setListener(this);
        this.listPanel.firstVisible = 0;
        return;
      }
      if (label.equals("魂"))
      {
        // With souls available the soul attack runs at once, with code 49 and attack type 1.
        // Otherwise the purchase screen opens.
        if (CharacterData.souls != 0)
        {
          this.turnManager.skillCode = 49;
          this.turnManager.scene.targetMode = 1;
          this.state = 2;
          Progress.phase = 3;
          return;
        }
        // Without souls, opens the purchase screen with type 9 and switches the game view to the
        // purchase state.
        PurchaseScreen.purchaseType = 9;
        GameWorld.purchasePanel.mode = 1;
        GameWorld.purchasePanel.startRequest("main", false);
        GameView.setState(GameWorld.MIDLET_STATE_PURCHASE);
      }
      return;
    case 50:
      this.selectedLabel = label;
      // Skill 48 moves to state 6; every skill then hands off with phase 3 and a reset cursor.
      if (this.turnManager.skillCode == 48)
        this.state = 6;
      this.turnManager.scene.skipAnim = false;
      this.turnManager.scene.subStep = 0;
      Progress.phase = 3;
      this.row = 0;
      this.column = 0;
      this.selectedIndex = 0;
      this.page = 0;
      return;
    case 51:
      // savedItem keeps the chosen id before applyProp, which may open state 7 to pick a target.
      this.savedItem = ItemListScreen.lastItemId;
      applyProp(this.savedItem);
      return;
    case 52:
      this.subState = 1;
      // The layout statics place the confirm buttons inside the panel at (109, 94) before
      // buildButtons reads them.
      ItemListScreen.layoutX = panelX + 15;
      ItemListScreen.layoutY = panelY + 4;
      this.confirmList = new ItemListScreen();
      ItemListScreen.panelRow = 0;
      this.confirmList.buildButtons();
      this.confirmList.state = 54;
      this.confirmList.setListener(this);
      return;
    case 53:
      // the price label ends with a one-character unit
      this.cost = Integer.parseInt(label.substring(0, label.length() - 1));
      return;
    case 54:
      this.confirmChoice = label;
      this.row = 0;
      this.subState = 2;
      break;
    }
  }

  /**
   * Must run before any state-driven call, since those methods read turnManager.
   */
  public final void setData(Progress progress)
  {
    this.turnManager = progress;
  }

  public final void setState(int state)
  {
    this.state = state;
  }

  /**
   * Draws five goods rows 30 px apart starting at y 40, highlights the row at scrollOffset, then
   * paints both lists and the gold total.
   */
  private void drawShop(Graphics2 g)
  {
    for (int i = 0; i < 5; i++)
    {
      HudPainter.drawFrame(g, 35, 40 + i * 30);
      HudPainter.drawFrame(g, 122, 40 + i * 30);
      HudPainter.drawRimFace(g, 34, 39 + i * 30, 176, 22);
    }
    HudPainter.drawGoodsRow(g, 2, 35, 40 + ItemListScreen.scrollOffset * 30);
    this.listPanel.paint(g);
    this.priceList.paint(g);
    HudPainter.rimFaceSet.paintWithBackground(g, 125, 215, 85, 20);
    HudPainter.drawPurse(g, 185, 195);
    HudPainter.drawNumber(g, HudPainter.figureDigits, String.valueOf(CharacterData.getGold()), 130, 220, 7, 10);
    // The arrow at y 168 shows when scrolled 4 or more rows with more items below the cursor; the
    // arrow at y 48 shows when unscrolled with the cursor past the first row.
    if ((ItemListScreen.scrollOffset >= 4) && (this.listPanel.cursor >= 4) && (this.listPanel.cursor < this.listPanel.items.size() - 1))
      HudPainter.drawDownArrow(g, 200, 168, 0);
    if ((ItemListScreen.scrollOffset == 0) && (this.listPanel.cursor > 0))
      HudPainter.drawDownArrow(g, 200, 48, 1);
    // The clip is reset after painting so later drawing this frame is not cut off.
    g.resetClip();
  }
}
