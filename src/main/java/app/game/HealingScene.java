/*
 * Runs the temple healing service as a small state machine. State 0 shows a three-option menu,
 * state 1 picks a party member, state 2 asks for confirmation with a price, state 3 shows the
 * healer's answer and applies the effect, and state 4 reports the result. update handles keys for
 * states 0 to 2, while paint both draws and advances states 3 and 4. onMenuSelect receives choices
 * from two ItemListScreen menus, told apart by their state values 30 and 31. mode, cursor, choice
 * and cost carry the decision from one state to the next, and setMembers must supply the party
 * before any state past 0 is painted.
 */
package app.game;

import KGame.GameView;
import battle.CharacterData;
import battle.HudPainter;
import app.menu.Listener;
import app.menu.MenuItem;
import app.menu.OverlayPainter;
import app.ui.ItemListScreen;

import java.util.Vector;

// 方丈/道长处的复活、解毒、解咒选项
public final class HealingScene implements Listener {
  /**
   * Top-left of the confirm/cancel panel in state 2; these also seed
   * ItemListScreen.layoutX/layoutY when that panel is built.
   */
  private static int panelX = 94;
  private static int panelY = 95;
  /**
   * Service picked in the option menu: 1 revive, 2 detox, 3 uncurse; it also decides which status
   * icon drawPartners shows.
   */
  private int mode;
  /**
   * Changed by update, onMenuSelect and paint; states 3 and 4 have no case in update, so only
   * paint moves them on.
   */
  private int state;
  /**
   * Outcome code set on confirm: odd values 1, 3 and 5 mean the treatment applies and is charged,
   * even values 2, 4 and 6 mean nothing to do; 6 is also forced when gold is short.
   */
  private int choice;
  /**
   * Written while state 2 is painted, so it must be painted at least once before state 3 checks
   * the gold against it.
   */
  private int cost;
  /**
   * Public and static, so it is set from outside this class; 1 picks the abbot's lines, any other
   * value the priest's.
   */
  public static int isAbbot = 0;
  /**
   * menu is the three-option list (state 30); subMenu is the confirm/cancel pair (state 31),
   * rebuilt each time a member is confirmed.
   */
  private ItemListScreen menu, subMenu;
  /**
   * Index into members of the highlighted party member; clamped by the key handling in state 1 and
   * reset to 0 when a treatment round ends.
   */
  private int cursor;
  /**
   * Holds the caller's party Vector itself, so positions set in drawPartners land on the shared
   * CharacterData objects.
   */
  private Vector members;

  /**
   * Only the option menu is built here; the party arrives later through setMembers.
   */
  public HealingScene() {
    // 构造
    buildMenu();
  }

  // 绘制伙伴状态
  private void drawPartners(KGame.Graphics2 g) {
    // Members sit 20 pixels apart from y 80 inside the 70x100 panel at (90, 70), so three members
    // fill y 80, 100 and 120, each with its status icon at x 140 on the same row.
    g.setColor(KGame.Graphics2.PALETTE_3);
    g.fillRect(90, 70, 70, 100);
    HudPainter.drawRimFace(g, 90, 70, 70, 100);
    // 绘制伙伴及状态符号
    for (int i = 0; i < members.size(); i++) {
      ((CharacterData) members.elementAt(i)).setPosition(110, 80 + i * 20);
      ((CharacterData) members.elementAt(i)).draw(g);
      // A status icon is drawn only when it matches the current mode, e.g. in detox mode only
      // members with a nonzero poison are marked.
      switch (mode) {
        case 1:
          if (((CharacterData) members.elementAt(i)).getState() == 3) {
            HudPainter.drawZiIcon(g, 140, 80 + i * 20, 2);
          }
          break;
        case 2:
          if (((CharacterData) members.elementAt(i)).getPoison() != 0) {
            HudPainter.drawZiIcon(g, 140, 80 + i * 20, 0);
          }
          break;
        case 3:
          if (((CharacterData) members.elementAt(i)).getCurse() != 0) {
            HudPainter.drawZiIcon(g, 140, 80 + i * 20, 1);
          }
          break;
      }
    }
    // The arrow sits 8 pixels left of the highlighted member; the check skips it when cursor is
    // past the end of the list.
    if (cursor < members.size()) {
      HudPainter.drawSelectArrow(g, ((CharacterData) members.elementAt(cursor)).getPosX() - 8,
          ((CharacterData) members.elementAt(cursor)).getPosY());
    }
  }

  // 帧更新
  public final void update() {
    switch (state) {
      case 0:
        // The option menu handles its own input; selection comes back through onMenuSelect with
        // menu state 30.
        menu.activateFocus();
        if (KGame.GameView.isKeyPressed(524288)) {
          // 取消选择，退出疗伤
          GameWorld.healScene = null;
          HudPainter.clearFaceCaches();
          KGame.GameView.setState(GameWorld.MIDLET_STATE_MAP);
          GameWorld.currentScript.setActive(true);
        }
        break;
      case 1:
        if (KGame.GameView.isKeyPressed(8200)) {
          // 上移光标
          cursor--;
          if (cursor < 0) {
            cursor = 0;
          }
        } else if (KGame.GameView.isKeyPressed(16896)) {
          // 下移光标
          cursor++;
          // Worked example: with three members and cursor 2, pressing down gives 3, which is
          // clamped back to 2.
          if (cursor > members.size() - 1) {
            cursor = members.size() - 1;
          }
        } else if (KGame.GameView.isKeyPressed(131136)) {
          // 确定
          state = 2;
          // The static layout fields are set before the panel is built; with the default panel
          // origin the buttons start at (109, 100), and panelRow 0 puts the handle on the first
          // row.
          ItemListScreen.panelRow = 0;
          ItemListScreen.layoutX = panelX + 15;
          ItemListScreen.layoutY = panelY + 5;
          subMenu = null;
          subMenu = new ItemListScreen();
          // 生成确定/取消按钮
          subMenu.buildButtons();
          // State 31 routes this panel's selection to the confirm branch of onMenuSelect.
          subMenu.state = 31;
          subMenu.setListener(this);
        } else if (KGame.GameView.isKeyPressed(524288)) {
          // 取消，返回选项菜单
          state = 0;
          // Going back rebuilds the option menu, which also resets scrollOffset to 0; mode and
          // cursor are left as they were.
          buildMenu();
        }
        break;
      case 2:
        // Only the confirm panel takes input here; its answer arrives through onMenuSelect and
        // moves the scene to state 3 or back to 1.
        subMenu.activateFocus();
        break;
      default:
        break;
    }
  }

  public final void paint(KGame.Graphics2 g) {
    HudPainter.drawFooter(g, KGame.GameView.getWidth(), KGame.GameView.getHeight() - 66);
    switch (state) {
      case 0:
        if (isAbbot == 1)
          HudPainter.drawTextDefault(g, "方丈：施主想要老衲帮你做什么？");
        else
          HudPainter.drawTextDefault(g, "道长：侠士想要老道帮你做什么？");
        // Three frames 25 pixels apart at y 80, 105 and 130 line up with the menu items that
        // buildMenu places 4 pixels lower.
        for (int i = 0; i < 3; i++) {
          HudPainter.drawFrame(g, 75, 80 + i * 25);
          HudPainter.drawRimFace(g, 74, 79 + i * 25, 89, 22);
        }
        // The highlight row follows ItemListScreen.scrollOffset, e.g. offset 1 draws it at y 105
        // on the second frame.
        HudPainter.drawGoodsRow(g, 1, 75, 80 + ItemListScreen.scrollOffset * 25);
        menu.paint(g);
        break;
      case 1:
        if (isAbbot == 1)
          HudPainter.drawTextDefault(g, "方丈：不知是哪位施主需要帮助？");
        else
          HudPainter.drawTextDefault(g, "道长：不知是哪位侠士需要帮助？");
        drawPartners(g);
        break;
      case 2:
        drawPartners(g);
        g.setColor(KGame.Graphics2.PALETTE_3);
        g.fillRect(panelX, panelY, 55, 40);
        // The handle moves 20 pixels per panelRow: row 0 at y 97, row 1 at y 117 with the default
        // panelY.
        HudPainter.drawHandle(g, panelX, panelY + 2 + ItemListScreen.panelRow * 20);
        HudPainter.drawSelectFace(g, panelX, panelY, 55, 40);
        subMenu.paint(g);
        switch (mode) {
          case 1:
            if (isAbbot == 1)
              HudPainter.drawTextDefault(g, "方丈：如果想复活的话需向本寺捐赠100银两可以吗？");
            else
              HudPainter.drawTextDefault(g, "道长：如果想复活的话需给本观100银两可以吗？");
            // Each price here must match the amount addGold removes in state 3: 100 for revive, 50
            // for the other two.
            cost = 100;
            break;
          case 2:
            if (isAbbot == 1)
              HudPainter.drawTextDefault(g, "方丈：如果想去毒需向本寺捐赠50银两可以吗？");
            else
              HudPainter.drawTextDefault(g, "道长：如果想去毒需给本观50银两可以吗？");
            cost = 50;
            break;
          case 3:
            if (isAbbot == 1)
              HudPainter.drawTextDefault(g, "方丈：如果想去妖术需向本寺捐赠50银两可以吗？");
            else
              HudPainter.drawTextDefault(g, "道长：如果想去妖术需给本观50银两可以吗？");
            cost = 50;
            break;
        }
        break;
      // 方丈/道长的回应及扣费
      case 3:
        drawPartners(g);
        // Reset and reopened on every frame, so isComplete becomes true only after the dialog is
        // dismissed.
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        g.flush();
        // While the ticker runs, only the answer is shown and nothing changes; once it completes,
        // the chosen outcome is applied in that frame.
        if (!HudPainter.waitTicker.isComplete()) {
          // The gold test runs even when no treatment is needed, so a short purse turns choice 2
          // or 4 into 6 as well; e.g. 30 gold with revive (cost 100) always gives the
          // not-enough-money line.
          if (CharacterData.getGold() >= cost)
            switch (choice) {
              case 1:
                if (isAbbot == 1)
                  HudPainter.drawTextDefault(g, "方丈：多谢施主捐赠，老衲这就让死者回生。");
                else
                  HudPainter.drawTextDefault(g, "道长：好的侠士，老道这就让死者回生。");
                break;
              case 2:
                if (isAbbot == 1)
                  HudPainter.drawTextDefault(g, "方丈：抱歉施主，老衲不可以让活人再生的。");
                else
                  HudPainter.drawTextDefault(g, "道长：抱歉侠士，老道不可以让活人再生的。");
                break;
              case 3:
                if (isAbbot == 1)
                  HudPainter.drawTextDefault(g, "方丈：多谢施主捐赠，老衲这就让伤者恢复如初。");
                else
                  HudPainter.drawTextDefault(g, "道长：好的侠士，老道这就让伤者恢复如初。");
                break;
              case 4:
                if (isAbbot == 1)
                  HudPainter.drawTextDefault(g, "方丈：没什么异样,施主请保重身体。");
                else
                  HudPainter.drawTextDefault(g, "道长：没什么异样,侠士请多多注意。");
                break;
              case 5:
                if (isAbbot == 1)
                  HudPainter.drawTextDefault(g, "方丈：多谢施主捐赠，老衲这就让伤者恢复如初。");
                else
                  HudPainter.drawTextDefault(g, "道长：好的侠士，老道这就让伤者恢复如初。");
                break;
              case 6:
                if (isAbbot == 1)
                  HudPainter.drawTextDefault(g, "方丈：没什么异样,施主请珍重。");
                else
                  HudPainter.drawTextDefault(g, "道长：没什么异样,侠士请多多注意。");
                break;
              default:
                break;
            }
          else {
            // Overwriting choice with 6 makes the completion branch return to state 0 without
            // charging anything.
            choice = 6;
            if (isAbbot == 1)
              HudPainter.drawTextDefault(g, "方丈：施主的金钱不够！");
            else
              HudPainter.drawTextDefault(g, "道长：侠士的金钱不够！");
          }
        } else {
          // Odd choices apply the treatment and charge its price before showing the result in
          // state 4; even choices go straight back to the option menu with cursor reset.
          switch (choice) {
            // Revive restores HP and MP to their maximums, clears faintShown and sets state
            // 1 before moving to the result message.
            case 1:
              ((CharacterData) members.elementAt(cursor)).setHp(((CharacterData) members.elementAt(cursor)).getMaxHp());
              ((CharacterData) members.elementAt(cursor)).setMp(((CharacterData) members.elementAt(cursor)).getMaxMp());
              ((CharacterData) members.elementAt(cursor)).setFaintShown(false);
              CharacterData.addGold(-100);
              ((CharacterData) members.elementAt(cursor)).setState(1);
              state = 4;
              break;
            case 2:
            case 4:
            case 6:
              // The option menu built earlier is reused here, not rebuilt.
              state = 0;
              cursor = 0;
              break;
            case 3:
              ((CharacterData) members.elementAt(cursor)).setPoison(0);
              CharacterData.addGold(-50);
              state = 4;
              break;
            case 5:
              ((CharacterData) members.elementAt(cursor)).setCurse(0);
              CharacterData.addGold(-50);
              state = 4;
              break;
          }
        }
        break;
      // 治疗结果
      case 4:
        drawPartners(g);
        // Same ticker pattern as state 3: the result line shows until it completes, then the scene
        // returns to the option menu.
        HudPainter.waitTicker.advance();
        HudPainter.waitTicker.setTarget(4);
        if (!HudPainter.waitTicker.isComplete()) {
          // cursor is unchanged since state 3, so this is the member the effect was just applied
          // to.
          String name = ((CharacterData) members.elementAt(cursor)).getName();
          switch (choice) {
            case 1:
              if (isAbbot == 1)
                HudPainter.drawTextDefault(g, "方丈：" + name + "施主已成功复活");
              else
                HudPainter.drawTextDefault(g, "道长：" + name + "侠士已成功复活");
              break;
            case 3:
              if (isAbbot == 1)
                HudPainter.drawTextDefault(g, "方丈：" + name + "施主的毒已成功解除");
              else
                HudPainter.drawTextDefault(g, "道长：" + name + "侠士的毒已成功解除");
              break;
            case 5:
              if (isAbbot == 1)
                HudPainter.drawTextDefault(g, "方丈：" + name + "施主的诅咒已成功解除");
              else
                HudPainter.drawTextDefault(g, "道长：" + name + "侠士的诅咒已成功解除");
              break;
            case 2:
            default:
              break;
          }
        } else {
          cursor = 0;
          state = 0;
        }
        break;

    }
  }

  private void buildMenu() {
    // scrollOffset is static and so shared by every ItemListScreen, hence the reset before the new
    // menu is built.
    ItemListScreen.scrollOffset = 0;
    menu = null;
    menu = new ItemListScreen();
    // Falls back to HudPainter.menuSkin when the new menu has no button image; the one painter
    // below is then shared by all three items.
    if (menu.buttonImage == null) {
      menu.buttonImage = HudPainter.menuSkin;
    }
    OverlayPainter painter = new OverlayPainter();
    painter.setShadowImage(menu.buttonImage);
    painter.setHighlightImage(menu.buttonImage);
    // Items use highlight frames 17, 18, 19 and shadow frames 7, 8, 9 in order, each 25 pixels
    // below the previous one at x 105.
    MenuItem revive = new MenuItem();
    revive.setShadowSize(25, 13);
    revive.setMenu(menu);
    revive.setShadow(painter);
    revive.setHighlightFrame(17);
    revive.shadowFrame = 7;
    revive.label = "复活";
    revive.setPosition(105, 84);
    menu.addItem(revive);
    MenuItem detox = new MenuItem();
    detox.setShadowSize(25, 13);
    detox.setMenu(menu);
    detox.setShadow(painter);
    detox.setHighlightFrame(18);
    detox.shadowFrame = 8;
    detox.label = "解毒";
    detox.setPosition(105, 109);
    menu.addItem(detox);
    MenuItem uncurse = new MenuItem();
    uncurse.setShadowSize(25, 13);
    uncurse.setMenu(menu);
    uncurse.setShadow(painter);
    uncurse.setHighlightFrame(19);
    uncurse.shadowFrame = 9;
    uncurse.label = "解咒";
    uncurse.setPosition(105, 134);
    menu.addItem(uncurse);
    // 上下相邻按钮
    revive.setNeighbors(null, detox, null, null);
    detox.setNeighbors(revive, uncurse, null, null);
    uncurse.setNeighbors(detox, null, null, null);
    menu.refreshSelection();
    // State 30 sends selections from this menu to the first branch of onMenuSelect.
    menu.state = 30;
    menu.setListener(this);
  }

  public final void setMembers(Vector party) {
    members = party;
    // HudPainter receives the same Vector reference.
    HudPainter.setParty(members);
  }

  /**
   * Routes by the calling menu's state value: 30 picks the service, 31 answers the confirm panel.
   */
  public final void onMenuSelect(int menuState, String label) {
    switch (menuState) {
      case 30:
        if (label.equals("复活"))
          mode = 1;
        else if (label.equals("解毒"))
          mode = 2;
        else if (label.equals("解咒"))
          mode = 3;
        // state becomes 1 even for a label matching none of the three, leaving mode as it was.
        state = 1;
        break;
      case 31:
        if (label.equals("确定")) {
          switch (mode) {
            case 1:
              // Revive applies only when hasHp is false; each service maps to an odd choice when
              // it applies and the next even one when it does not.
              if (!((CharacterData) members.elementAt(cursor)).hasHp())
                choice = 1;
              else
                choice = 2;
              break;
            case 2:
              if (((CharacterData) members.elementAt(cursor)).getPoison() != 0)
                choice = 3;
              else
                choice = 4;
              break;
            case 3:
              if (((CharacterData) members.elementAt(cursor)).getCurse() != 0)
                choice = 5;
              else
                choice = 6;
          }
          // The confirm panel is left in place, but state 3 no longer paints it.
          state = 3;
        } else {
          // Any other label, such as cancel, returns to member selection with the same mode and
          // cursor.
          state = 1;
        }
    }
  }
}
