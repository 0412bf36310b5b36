package app.game;

import KGame.GameView;
import app.script.MessageStream;
import app.script.Screen;
import app.script.ScriptEngine;
import app.script.ScriptPool;
import app.scene.MapScene;
import app.storage.ShopScreen;
import app.storage.StorageScene;
import app.ui.DialogBox;
import app.ui.Toast;
import app.ui.Widget;
import battle.Actor;
import battle.BattleTurn;
import battle.BlinkOverlay;
import battle.CharacterData;
import battle.EquipInventory;
import battle.EquipItem;
import battle.HudPainter;
import battle.PageCache;
import battle.Progress;
import battle.SkillController;
import battle.StatBlock;
import battle.TitledIndex;
import core.EventManager;
import game.state.EventPlayer;
import core.TextLookup;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class GameWorld extends KGame.GameView implements KGame.GameHandler, Screen {
  public static final int MIDLET_STATE_INTRO   = 0;
  public static final int MIDLET_STATE_TITLE   = 1;
  public static final int MIDLET_STATE_MAP     = 2;
  public static final int MIDLET_STATE_DIALOG  = 3;
  public static final int MIDLET_STATE_BATTLE  = 4;
  public static final int MIDLET_STATE_SHOP    = 5;  // Points to tradeMenu
  public static final int MIDLET_STATE_FADE    = 6;
  public static final int MIDLET_STATE_MENU    = 7;
  public static final int MIDLET_STATE_PAUSE   = 8;
  public static final int MIDLET_STATE_TEAM    = 9;
  public static final int MIDLET_STATE_BOSS    = 11;
  public static final int MIDLET_STATE_HEAL    = 12;
  public static final int MIDLET_STATE_REWARD  = 13;
  public static final int MIDLET_STATE_BLINK   = 14;

  private static BlinkOverlay blinkOverlay;
  private Toast cueDialog;
  public static PurchaseScreen npcPanel;
  public static StorageScene depot;
  private BattleScene effect;
  static HealingScene fightScene;
  private JobChangeScreen rewardScene;
  public static int escapeFlag;
  public static int fightEndState = 0;
  private boolean effectPlaying;
  private int effectType;
  private int selectedIndex;
  public static int screenWidth;
  public static int screenHeight;
  static int lastSoundId;
  static boolean mainMusicEnabled;
  public static boolean paused;
  public static boolean pausedFlag;
  private static boolean loadingFlag;
  private static boolean showBackGround;
  public static boolean fightForced;
  private int effectRandom;
  private static MessageStream effectScript;
  private MainScreen menu;
  private int backGroundAlpha;
  private static TeamScreen shopScene;
  private EventPlayer logoView;
  static String currentMusic;
  private static String hireName;
  private int savedLevel;
  public static MessageStream currentScript;
  static PageCache props;
  static EquipInventory equipment;
  public static Vector actors;
  public int fightMode;
  public int fightParam1, fightParam2, fightParam3;
  public int fightParam4, fightParam5, fightParam6;
  public int fightBossId;
  public int fightBossType;
  public String fightBackground;
  public static Progress battleView;
  public static Button map;
  private static ShopScreen tradeMenu;
  private ScriptPool tempScripts;

  static SkillController itemStore;
  public static GameCanvas sceneManager;
  private EventManager eventManager;
  private KGame.Graphics2 graphics;
  public static Font font;
  public static int fontHeight;
  public static int charWidth;
  public static boolean dialogueActive;
  public static String mapName = "";
  static GameSaver gameData;
  public static String previousMusic;
  public static String mission;
  static Vector transferredActors;
  static MidiPlayer soundPlayer;
  private static ScriptEngine scriptEngine;
  public static DialogBox dialogueBox;
  public static long startTime;

  public GameWorld() {
    initGame();
    HudPainter.loadImages();
    HudPainter.loadFaces();
    logoView = new EventPlayer();
    logoView.setMode(1);
    logoView.setListener(this);
    String logo = "/picture/logoSecond.sprite";
    String atlas = "/picture/logoSecond.png";
    logoView.addEvent(logo, atlas, null, null, KGame.GameView.getWidth() / 2, KGame.GameView.getHeight() / 2 + 20, 1);
  }

  /**
   * Members in state 3 are skipped. Everyone else is restored to state 1 with full charge and
   * stamina.
   */
  private static void reviveActors() {
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getState() != 3) {
        resetActor(idx);
      }
    }
  }

  public static void playSound(int trackId) {
    if (soundPlayer != null) {
      lastSoundId = trackId;
      soundPlayer.setVolume(trackId);
    }
  }

  /**
   * Rebuilds the whole game for a new run. The coin count set by initGame is then overwritten with
   * 0, along with gold 50 and bonus 0.
   */
  public final void resetScene() {
    MapScene.getScreens().removeAllElements();
    EventManager.reset();
    KGame.GameView.setState(1);
    createMenu();
    menu.state = 1;
    initGame();
    createShop();
    createDepot();
    CharacterData.setCoins(0);
    CharacterData.setGold(50);
    CharacterData.setBonusTotal(0);
    for (int x = 0; x < actors.size(); x++) {
      ((CharacterData) actors.elementAt(x)).setShield(0);
    }
    if (mainMusicEnabled) {
      playMusic("/music/zhuti.mid");
    }
    map.setFocusMode(111);
  }

  public final void handleCommand(MessageStream w, String name) {
    int trackId1 = 0;
    if (name.equals("toBackGround")) {
      trackId1 = w.readInt();
      backGroundAlpha = EventManager.computeAlpha(trackId1);
      showBackGround = true;
      return;
    }
    if (name.equals("closeBackGround")) {
      showBackGround = false;
      return;
    }
    if (name.equals("toCue")) {
      createCueDialog();
      cueDialog.setCallback(w);
      cueDialog.mode = 0;
      trackId1 = w.readInt();
      String text = w.readString();
      cueDialog.setText(text);
      Toast.timer = trackId1;
      return;
    }
    if (name.equals("toCueZhang")) {
      createCueDialog();
      cueDialog.setCallback(w);
      cueDialog.mode = 1;
      trackId1 = w.readInt();
      int trackId2 = w.readInt();
      String resourceName = w.readString();
      String label = w.readString();
      cueDialog.overlay = Button.loadFile(label, resourceName);
      cueDialog.overlay.setAction(trackId2);
      Toast.timer = trackId1;
      return;
    }
    if (name.equals("clearScript")) {
      clearScript(w);
      return;
    }
    if (name.equals("addActor")) {
      String mapId = w.readString();
      MapScene ms = new MapScene();
      ms.setName(mapId);
      ms.loadScreen("/person.db", (byte[]) null);
      MapScene.push(ms);
      return;
    }
    if (name.equals("loadMap")) {
      mapName = w.readString();
      String resourceName = mapName;
      map.clear();
      map.resetCameraSpeed(4, 4);
      KGame.Sprite.reset();
      map.setMapName(resourceName);
      map.loadTileMap(resourceName);
      map.setViewport(0, 0, KGame.GameView.getWidth(), KGame.GameView.getHeight());
      map.setState(1);
      map.setScrollBounds(KGame.GameView.getHeight() / 2 - 16, KGame.GameView.getHeight() / 2 + 16, KGame.GameView.getWidth() / 2 - 16, KGame.GameView.getWidth() / 2 + 16);
      map.rebuildSpriteList();
      map.focusMode = 3;
      return;
    }
    if (name.equals("toState")) {
      KGame.GameView.setState(w.readInt());
      return;
    }
    // The first int is read only to advance the stream and is discarded.
    if (name.equals("toDialogue")) {
      w.setActive(false);
      w.readInt();
      int anchor = w.readInt();
      String resourceName = TextLookup.lookup(w.readString());
      dialogueBox.setText(resourceName);
      dialogueBox.start();
      dialogueBox.setAnchor(anchor);
      dialogueBox.setSuspended(false);
      dialogueBox.setCallback(w);
      return;
    }
    if (name.equals("toSelectDialogue")) {
      w.readInt();
      int anchor = w.readInt();
      String resourceName = w.readString();
      String label = w.readString();
      w.setActive(false);
      dialogueBox.start();
      dialogueBox.setAnchor(anchor);
      dialogueBox.setSuspended(false);
      dialogueBox.setCallback(w);
      dialogueBox.setText(TextLookup.lookup(label));
      dialogueBox.setSelectText(TextLookup.lookup(resourceName));
      return;
    }
    if (name.equals("getSelect")) {
      w.writeInt(selectedIndex);
      return;
    }
    if (name.equals("isPropFull")) {
      w.writeBoolean(isPropFull());
      return;
    }
    if (name.equals("deleteProp")) {
      int partyMask = w.readInt();
      PageCache.clearTier(partyMask);
      return;
    }
    // Same rule as isPropFull, applied to the per-member equipment slot lists: full only when
    // every member's list holds exactly 10 items.
    if (name.equals("isEquipFull")) {
      if (equipment != null) {
        switch (actors.size()) {
        case 1:
          if (EquipInventory.slotItems0.size() == 10) {
            equipment.loaded = true;
          } else {
            equipment.loaded = false;
          }
          break;
        case 2:
          if (EquipInventory.slotItems0.size() == 10 && EquipInventory.slotItems1.size() == 10) {
            equipment.loaded = true;
          } else {
            equipment.loaded = false;
          }
          break;
        case 3:
          if (EquipInventory.slotItems0.size() == 10 && EquipInventory.slotItems1.size() == 10 && EquipInventory.slotItems2.size() == 10) {
            equipment.loaded = true;
          } else {
            equipment.loaded = false;
          }
          break;
        case 4:
          if (EquipInventory.slotItems0.size() == 10 && EquipInventory.slotItems1.size() == 10 && EquipInventory.slotItems2.size() == 10 && EquipInventory.slotItems3.size() == 10) {
            equipment.loaded = true;
          } else {
            equipment.loaded = false;
          }
          break;
        default:
          equipment.loaded = false;
        }
      }
      // Reads equipment.loaded even when equipment is null, so this command needs createEquipment
      // to have run first.
      w.writeBoolean(equipment.loaded);
      return;
    }
    if (name.equals("getProp")) {
      int trackId2 = w.readInt();
      props.addPage(trackId2);
      return;
    }
    if (name.equals("getEquip")) {
      int equipId = w.readInt();
      equipment.addToFreeSlot(equipId);
      return;
    }
    if (name.equals("depotGoods")) {
      ensureDepot();
      int amount = w.readInt();
      int itemId = w.readInt();
      depot.addId(itemId, amount);
      return;
    }
    if (name.equals("getMoney")) {
      trackId1 = w.readInt();
      CharacterData.addGold(trackId1);
      return;
    }
    if (name.equals("changeRedStone")) {
      CharacterData.addBonusTotal(w.readInt());
      return;
    }
    if (name.equals("changeHUN")) {
      CharacterData.addCoins(w.readInt());
      return;
    }
    if (name.equals("getRedStone")) {
      w.writeInt(CharacterData.getBonusTotal());
      return;
    }
    // Removes at most one matching prop per member, the first found in each member's list, so a
    // party of 3 carrying the id can lose up to 3 copies. Lists of members beyond the fourth are
    // never scanned, because the default branch leaves an empty Vector.
    if (name.equals("loseProp")) {
      trackId1 = w.readInt();
      for (int idx = 0; idx < actors.size(); idx++) {
        Vector pages = new Vector();
        switch (idx) {
        case 0:
          pages = PageCache.tier0Pages;
          break;
        case 1:
          pages = PageCache.tier1Pages;
          break;
        case 2:
          pages = PageCache.tier2Pages;
          break;
        case 3:
          pages = PageCache.tier3Pages;
          break;
        }
        for (int scan = 0; scan < pages.size(); scan++) {
          if (((TitledIndex) pages.elementAt(scan)).getIndex() == trackId1) {
            pages.removeElement(pages.elementAt(scan));
            break;
          }
        }
      }
      return;
    }
    if (name.equals("loseEquip")) {
      trackId1 = w.readInt();
      removeEquip(trackId1);
      return;
    }
    if (name.equals("putOnEquip")) {
      int effectId = w.readInt();
      trackId1 = w.readInt();
      EquipInventory.refreshItemValue(trackId1, effectId);
      return;
    }
    if (name.equals("loseMoney")) {
      trackId1 = w.readInt();
      CharacterData.addGold(-trackId1);
      return;
    }
    if (name.equals("loseRedStone")) {
      trackId1 = w.readInt();
      CharacterData.addBonusTotal(-trackId1);
      return;
    }
    if (name.equals("getActorSize")) {
      w.writeInt(actors.size());
      return;
    }
    // The fee is 20 per party member; a party of 3 pays 60.
    if (name.equals("getZhuDianMoney")) {
      w.writeInt(actors.size() * 20);
      return;
    }
    if (name.equals("getActorMoney")) {
      w.writeInt(CharacterData.getGold());
      return;
    }
    if (name.equals("setActorWork")) {
      trackId1 = w.readInt();
      boolean found = hasActorWork(trackId1);
      w.writeBoolean(found);
      return;
    }
    if (name.equals("sellNpc")) {
      PurchaseScreen.noteModel = 2;
      PurchaseScreen.itemCount = 2;
      npcPanel.init();
      return;
    }
    if (name.equals("getHireName")) {
      w.writeString(hireName);
      return;
    }
    // The state is switched before the matching screen is built, and currentScript is captured so
    // that screen can resume it. State 14 lets the script go on again right after it was
    // stopped.
    if (name.equals("setGameState")) {
      trackId1 = w.readInt();
      KGame.GameView.setState(trackId1);
      currentScript = w;
      w.setActive(false);
      switch (trackId1) {
      case 1:
        menu.state = 9;
        break;
      case MIDLET_STATE_MENU:
        ensureShop();
        shopScene.buildMainMenu();
        shopScene.setScene(this);
        shopScene.setMembers(actors);
        break;
      // Assumes the depot already exists. Unlike depotType and depotGoods, this does not call
      // ensureDepot.
      case 11:
        depot.setItems(actors);
        break;
      case MIDLET_STATE_HEAL:
        fightScene = new HealingScene();
        fightScene.setMembers(actors);
        break;
      case 13:
        rewardScene = new JobChangeScreen();
        rewardScene.setRoles(actors);
        rewardScene.setListener(itemStore);
        rewardScene.setPendingRoles(transferredActors);
        break;
      case 14:
        npcPanel.state = 0;
        currentScript.setActive(true);
        break;
      }
      return;
    }
    if (name.equals("helpPerson")) {
      HealingScene.isAbbot = w.readInt();
      return;
    }
    if (name.equals("fightBackGroud")) {
      fightBackground = w.readString();
      return;
    }
    if (name.equals("toFight")) {
      fightParam2 = w.readInt();
      fightParam3 = w.readInt();
      fightParam5 = w.readInt();
      fightParam6 = w.readInt();
      fightMode = 1;
      return;
    }
    if (name.equals("toFightBoss")) {
      escapeFlag = 1;
      BattleTurn.paused = true;
      fightParam1 = w.readInt();
      fightBossId = w.readInt();
      fightBossType = w.readInt();
      fightParam4 = w.readInt();
      fightMode = 2;
      return;
    }
    if (name.equals("logo")) {
      currentScript = w;
      w.setActive(false);
      int trackId2 = 4;
      int anchor = 2;
      startEffect(trackId2, anchor);
      return;
    }
    if (name.equals("noEscapse")) {
      escapeFlag = w.readInt();
      return;
    }
    if (name.equals("emCanescape")) {
      BattleTurn.paused = w.readBoolean();
      return;
    }
    if (name.equals("setIsFightEnd")) {
      fightEndState = w.readInt();
      return;
    }
    if (name.equals("getIsFightEnd")) {
      w.writeInt(fightEndState);
      return;
    }
    if (name.equals("scriptAlive")) {
      w.setActive(true);
      return;
    }
    if (name.equals("addOtherActor")) {
      addActor(w.readInt());
      return;
    }
    if (name.equals("tradeType")) {
      int trackId2 = w.readInt();
      tradeMenu.setActionType(trackId2);
      if (trackId2 == 1) {
        tradeMenu.initMenu();
      }
      return;
    }
    if (name.equals("tradeGoods")) {
      tradeMenu.setBag(equipment);
      tradeMenu.setPropBag(props);
      tradeMenu.setItems(actors);
      int trackId2 = w.readInt();
      tradeMenu.setShopType(trackId2);
      return;
    }
    if (name.equals("depotType")) {
      int trackId2 = w.readInt();
      ensureDepot();
      depot.mode = trackId2;
      switch (depot.mode) {
      case 1:
        depot.enterMoneyMenu();
        break;
      case 2:
        depot.enterItemMenu();
        break;
      }
      return;
    }
    if (name.equals("actorAdd")) {
      reviveActors();
      return;
    }
    if (name.equals("actorTransfer")) {
      String mapId = w.readString();
      transferredActors.addElement(mapId);
      return;
    }
    if (name.equals("goodsToShop")) {
      int amount = w.readInt();
      int itemId = w.readInt();
      depot.addId(itemId, amount);
      return;
    }
    if (name.equals("isHaveProp")) {
      int trackId2 = w.readInt();
      boolean found = hasPropItem(trackId2);
      w.writeBoolean(found);
      return;
    }
    if (name.equals("isHaveEquip")) {
      int trackId2 = w.readInt();
      boolean found = hasEquipItem(trackId2);
      w.writeBoolean(found);
      return;
    }
    if (name.equals("actorLevel")) {
      int idx = w.readInt();
      CharacterData le = (CharacterData) actors.elementAt(idx);
      w.writeInt(le.getEnergy());
      return;
    }
    if (name.equals("runScript")) {
      String mapId = w.readString();
      currentScript = scriptEngine.load(mapId, this);
      currentScript.start("main", false);
      return;
    }
    if (name.equals("fsNull")) {
      battleView.world.slots.removeAllElements();
      battleView.input.activeIndex = 0;
      battle.BattleScene.roundIndex = 0;
      return;
    }
    if (name.equals("music")) {
      String mapId = w.readString();
      playMusic(mapId);
      return;
    }
    if (name.equals("upMusic")) {
      playMusic(previousMusic);
      return;
    }
    // effectRandom is chosen once per run of effects and reused until an effectType 1 call ends
    // the run. That call also hides the loading text.
    if (name.equals("toEffect")) {
      effectType = w.readInt();
      effectScript = w;
      w.setActive(false);
      map.controllable = false;
      if (!effectPlaying) {
        effectRandom = KGame.ImageLoader.random(0, 2);
        effectPlaying = true;
      }
      if (effectType == 1) {
        effectPlaying = false;
        loadingFlag = false;
      }
      effect = new BattleScene(this);
      effect.setSceneId(3);
      effect.setListener(this);
      effect.mode = effectRandom;
      effect.setDuration(15000);
      effect.setSize(KGame.GameView.getWidth(), KGame.GameView.getHeight());
      effect.setState(effectType);
      return;
    }
    if (name.equals("deleteNoEquiped")) {
      for (int idx = 0; idx < actors.size(); idx++) {
        EquipInventory.removeUnequipped(idx);
      }
      return;
    }
    if (name.equals("setPause")) {
      pausedFlag = w.readBoolean();
      return;
    }
    if (name.equals("mission")) {
      mission = w.readString();
      return;
    }
  }

  /**
   * A null stream clears every script slot. Otherwise the slot owned by the calling stream (w.slot
   * in the slot table, w.getSlot() in the temp table) is kept so the caller can keep running.
   * ScriptPool.scripts is emptied in both cases.
   */
  public static void clearScript(MessageStream w) {
    ScriptPool.scripts.removeAllElements();
    int trackId2, limit;
    if (w == null) {
      limit = ScriptEngine.slotObjects.length;
      for (trackId2 = 0; trackId2 < limit; trackId2++) {
        ScriptEngine.slotUsed[trackId2] = false;
        ScriptEngine.slotObjects[trackId2] = null;
      }
      limit = ScriptEngine.tempObjects.length;
      for (trackId2 = 0; trackId2 < limit; trackId2++) {
        ScriptEngine.tempUsed[trackId2] = false;
        ScriptEngine.tempObjects[trackId2] = null;
      }
      return;
    }
    limit = ScriptEngine.slotObjects.length;
    for (trackId2 = 0; trackId2 < limit; ++trackId2) {
      if (w.slot != trackId2) {
        ScriptEngine.slotUsed[trackId2] = false;
        ScriptEngine.slotObjects[trackId2] = null;
      }
    }
    limit = ScriptEngine.tempObjects.length;
    for (trackId2 = 0; trackId2 < limit; ++trackId2) {
      if (w.getSlot() != trackId2) {
        ScriptEngine.tempUsed[trackId2] = false;
        ScriptEngine.tempObjects[trackId2] = null;
      }
    }
  }

  public static final MessageStream runScript(String resourceName, Screen script) {
    return scriptEngine.load(resourceName, script);
  }

  /** A map object's or tile's script: the file "/" + label + ".s" (owner null for tiles). */
  public static MessageStream createScript(String label, Screen owner) {
    return scriptEngine.load("/" + label + ".s", owner);
  }

  /** A tile-map cell's or script tile's script: it has no "self". */
  public static MessageStream createScriptFor(String name, Object cell) {
    return createScript(name, null);
  }

  /**
   * Same per-member rule as loseProp: at most one item with id p is removed from each member's
   * slot list, the first match in scan order.
   */
  private static void removeEquip(int p) {
    for (int idx = 0; idx < actors.size(); idx++) {
      Vector list = new Vector();
      switch (idx) {
      case 0:
        list = EquipInventory.slotItems0;
        break;
      case 1:
        list = EquipInventory.slotItems1;
        break;
      case 2:
        list = EquipInventory.slotItems2;
        break;
      case 3:
        list = EquipInventory.slotItems3;
        break;
      }
      for (int scan = 0; scan < list.size(); scan++) {
        if (((EquipItem) list.elementAt(scan)).getId() == p) {
          list.removeElement(list.elementAt(scan));
          break;
        }
      }
    }
  }

  /**
   * Update and paint are separate switches over the same state. While paused, only sceneManager
   * updates, but the current state is still painted every frame.
   */
  public final void updateFrame() {
    if (!paused) {
      if (scriptEngine != null) {
        scriptEngine.update();
      }
      // State 10 has no handler in either switch and simply does nothing.
      switch (KGame.GameView.state) {
      case MIDLET_STATE_INTRO:
        logoView.update();
        break;
      case MIDLET_STATE_TITLE:
        menu.update();
        break;
      case MIDLET_STATE_MAP:
        map.update();
        if (effect != null) {
          effect.update();
        }
        break;
      case MIDLET_STATE_DIALOG:
        sceneManager.update();
        break;
      case MIDLET_STATE_BATTLE:
        battleView.update();
        break;
      case MIDLET_STATE_SHOP:
        tradeMenu.updateInput();
        break;
      case MIDLET_STATE_FADE:
        if (effect != null) {
          effect.update();
        }
        break;
      case MIDLET_STATE_MENU:
        shopScene.update();
        break;
      case MIDLET_STATE_PAUSE:
        break;
      case MIDLET_STATE_TEAM:
        npcPanel.update();
        break;
      case 10:
        break;
      case MIDLET_STATE_BOSS:
        if (depot != null) {
          depot.update();
        }
        break;
      case MIDLET_STATE_HEAL:
        fightScene.update();
        break;
      case MIDLET_STATE_REWARD:
        rewardScene.update();
        break;
      case MIDLET_STATE_BLINK:
        npcPanel.updateInput();
        break;
      }
      if (dialogueBox != null) {
        dialogueBox.update();
      }
      if (cueDialog != null) {
        cueDialog.update();
      }
    } else {
      sceneManager.update();
    }
    KGame.Graphics2 g = graphics;
    switch (KGame.GameView.state) {
    case MIDLET_STATE_INTRO:
      logoView.draw(g);
      break;
    case MIDLET_STATE_TITLE:
      menu.paint(g);
      break;
    case MIDLET_STATE_MAP:
      map.render(g);
      if (effect != null) {
        effect.render(g);
      }
      // keyPressCount 1 draws the full-screen HUD over the map after the map and effect are
      // rendered, so it covers them.
      if (map.keyPressCount == 1) {
        HudPainter.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
        HudPainter.drawButtonFace(graphics, 0, 0, screenWidth, screenHeight);
        sceneManager.drawTitleScreen(graphics);
      }
      if (loadingFlag) {
        g.setColor(-1);
        g.drawString("载入中...", 90, 300, 20);
      }
      break;
    case 3:
      if (sceneManager.state == 0) {
        map.render(g);
      }
      sceneManager.paint2(g);
      break;
    case MIDLET_STATE_BATTLE:
      battleView.render(g);
      break;
    // The town screens stand over the map, so that each page shows only what it draws.
    case MIDLET_STATE_SHOP:
      map.render(g);
      tradeMenu.render(g);
      break;
    case MIDLET_STATE_FADE:
      if (effect != null) {
        effect.render(g);
      }
      break;
    case MIDLET_STATE_MENU:
      map.render(g);
      shopScene.draw(g);
      break;
    case MIDLET_STATE_PAUSE:
      if (dialogueActive) {
        map.render(g);
        sceneManager.drawSaveResult(g);
      } else {
        if (PurchaseScreen.purchaseType != 9) {
          map.render(g);
        } else {
          battleView.render(g);
        }
        npcPanel.renderMenu(g);
      }
      break;
    case MIDLET_STATE_TEAM:
      npcPanel.render(g);
      break;
    case 10:
      break;
    case MIDLET_STATE_BOSS:
      map.render(g);
      if (depot != null) {
        depot.render(g);
      }
      break;
    case MIDLET_STATE_HEAL:
      map.render(g);
      fightScene.paint(g);
      break;
    case MIDLET_STATE_REWARD:
      map.render(g);
      rewardScene.draw(g);
      break;
    case MIDLET_STATE_BLINK:
      // the offer list stands over the map it was opened from, as the town screens do
      if (npcPanel.state == 0) {
        map.render(g);
      }
      npcPanel.renderMenu(g);
      break;
    }
    // The background overlay is applied after the state's own paint and before the dialogs, so
    // dialogs stay on top.
    if (showBackGround) {
      g.setColor(backGroundAlpha);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (dialogueBox != null) {
      dialogueBox.draw(g);
    }
    if (cueDialog != null) {
      // The clip is reset before the cue toast paints, because the background overlay above may
      // have narrowed it.
      g.resetClip();
      cueDialog.paint(g);
    }
  }

  /**
   * fightEndState 1 means the fight was a hire fight. The member hired is chosen by
   * shopScene.cost, which is both the record index for allRole.db and the key of the starter
   * equipment table. The new member is always the last element of actors, so this relies on
   * addActor having succeeded. With 4 members already present, addActor adds nothing, and the last
   * index then points at an existing member.
   */
  public static void onFightWon() {
    if (fightEndState == 1) {
      addActor(shopScene.cost);
      SkillController.clearSkillList(actors.size() - 1);
      equipItem(actors.size() - 1, shopScene.cost);
      EquipInventory.clearSlot(actors.size() - 1);
      PageCache.clearTier(actors.size() - 1);
      int idx = actors.size() - 1;
      int equipId = 0;
      // A cost outside these five values leaves equipId at 0, and item 0 is still added and
      // refreshed.
      switch (shopScene.cost) {
      case 194:
        equipId = 16;
        break;
      case 196:
        equipId = 11;
        break;
      case 200:
        equipId = 6;
        break;
      case 208:
        equipId = 21;
        break;
      case 224:
        equipId = 26;
        break;
      }
      equipment.addEquip(idx, equipId);
      EquipInventory.refreshItemValue(idx, equipId);
      hireName = shopScene.selectedName;
      shopScene.markOwned(shopScene.selectedName);
    }
    // Runs for every fight end, hire or not: clears the escape lock, resumes the waiting script
    // and then checks level milestones.
    escapeFlag = 0;
    currentScript.setActive(true);
    checkLevelRewards();
  }

  public final void startBegin() {
    currentScript = scriptEngine.load("/begin.s", this);
    currentScript.start("main", false);
  }

  public static MessageStream runScriptLogged(String resourceName, Screen script) {
    KGame.Log.print("+++++++++++++++++++++++++" + resourceName);
    return scriptEngine.load(resourceName, script);
  }

  public static String getMapName() {
    return mapName;
  }

  /**
   * Saves the canvas state and forces state 5 while hidden. showNotify restores the saved state
   * and replays currentMusic.
   */
  public final void hideNotify() {
    soundPlayer.stop();
    savedLevel = GameCanvas.buyLevel;
    GameCanvas.buyLevel = 5;
    paused = true;
    super.onHide();
    scriptEngine.pause();
  }

  /**
   * Skills are granted by energy band: 1..7, 8..14, 15..39 and 40 and above. A grant happens only
   * when the skill array already has the length expected for the previous band, so repeated calls
   * never add the same tier twice. Example: energy 20 with 2 skills adds the third; with 1 skill
   * it adds nothing, and the missed band is not filled in later. Boosted members take the
   * alternate table in unlockItem.
   */
  public static void equipItem(int p, int q) {
    if (!((CharacterData) actors.elementAt(p)).isBoosted()) {
      int le = ((CharacterData) actors.elementAt(p)).getEnergy();
      StatBlock[] arr = SkillController.getSkills(p);
      switch (q) {
      case 194:
        if (le >= 1 && le < 8) {
          if (arr.length < 1) {
            itemStore.addSkill(p, 4);
            SkillController.getSkills(p)[0].setActive(true);
            StatBlock.resetKills(0);
          }
        } else if (le >= 8 && le < 15) {
          if (arr.length == 1) {
            itemStore.addSkill(p, 5);
          }
        } else if (le >= 15 && le < 40) {
          if (arr.length == 2) {
            itemStore.addSkill(p, 6);
          }
        } else if (le >= 40) {
          if (arr.length == 3) {
            itemStore.addSkill(p, 7);
          }
        }
        break;
      // This branch has no 8..14 band and grants two skills at the first band, so a member at
      // energy 8..14 with 2 skills gets nothing until energy reaches 15.
      case 196:
        if (le >= 1 && le < 8) {
          if (arr.length < 1) {
            itemStore.addSkill(p, 8);
            itemStore.addSkill(p, 9);
            SkillController.getSkills(p)[0].setActive(true);
            SkillController.getSkills(p)[1].setActive(true);
            StatBlock.resetKills(0);
          }
        } else if (le >= 15 && le < 40) {
          if (arr.length == 2) {
            itemStore.addSkill(p, 10);
          }
        } else if (le >= 40) {
          if (arr.length == 3) {
            itemStore.addSkill(p, 11);
          }
        }
        break;
      case 200:
        if (le >= 1 && le < 8) {
          if (arr.length < 1) {
            itemStore.addSkill(p, 12);
            SkillController.getSkills(p)[0].setActive(true);
            StatBlock.resetKills(0);
          }
        } else if (le >= 8 && le < 15) {
          if (arr.length == 1) {
            itemStore.addSkill(p, 13);
          }
        } else if (le >= 15 && le < 40) {
          if (arr.length == 2) {
            itemStore.addSkill(p, 14);
          }
        } else if (le >= 40) {
          if (arr.length == 3) {
            itemStore.addSkill(p, 15);
          }
        }
        break;
      case 208:
        if (le >= 1 && le < 8) {
          if (arr.length < 1) {
            itemStore.addSkill(p, 16);
            SkillController.getSkills(p)[0].setActive(true);
            StatBlock.resetKills(0);
          }
        } else if (le >= 8 && le < 15) {
          if (arr.length == 1) {
            itemStore.addSkill(p, 17);
          }
        } else if (le >= 15 && le < 40) {
          if (arr.length == 2) {
            itemStore.addSkill(p, 18);
          }
        } else if (le >= 40) {
          if (arr.length == 3) {
            itemStore.addSkill(p, 19);
          }
        }
        break;
      case 224:
        if (le >= 1 && le < 8) {
          if (arr.length < 1) {
            itemStore.addSkill(p, 20);
            SkillController.getSkills(p)[0].setActive(true);
            StatBlock.resetKills(0);
          }
        } else if (le >= 8 && le < 15) {
          if (arr.length == 1) {
            itemStore.addSkill(p, 21);
          }
        } else if (le >= 15 && le < 40) {
          if (arr.length == 2) {
            itemStore.addSkill(p, 22);
          }
        } else if (le >= 40) {
          if (arr.length == 3) {
            itemStore.addSkill(p, 23);
          }
        }
        break;
      // Member 0 carries one extra skill (48) from the first band, so every later length check
      // expects one more skill for index 0 than for other members. For example, the 8..14 band
      // requires 2 skills at index 0 and 1 elsewhere.
      case 193:
        if (le >= 1 && le < 8) {
          if (arr.length < 1) {
            if (p == 0) {
              itemStore.addSkill(p, 48);
              itemStore.addSkill(p, 0);
              SkillController.getSkills(p)[0].setActive(true);
              SkillController.getSkills(p)[1].setActive(true);
              StatBlock.resetKills(0);
            } else {
              itemStore.addSkill(p, 0);
              SkillController.getSkills(p)[0].setActive(true);
              StatBlock.resetKills(0);
            }
          }
        } else if (le >= 8 && le < 15) {
          final int v = (p == 0) ? 2 : 1;
          if (arr.length == v) {
            itemStore.addSkill(p, 1);
          }
        } else if (le >= 15 && le < 40) {
          final int v = (p == 0) ? 3 : 2;
          if (arr.length == v) {
            itemStore.addSkill(p, 2);
          }
        } else if (le >= 40) {
          final int v = (p == 0) ? 4 : 3;
          if (arr.length == v) {
            itemStore.addSkill(p, 3);
          }
        }
        break;
      }
    } else {
      unlockItem(p, q);
    }
  }

  public static void showMessage(String resourceName) {
    KGame.Image2 blinkImg = KGame.ImageLoader.loadImage(resourceName);
    blinkOverlay.setImage(blinkImg);
    blinkOverlay.resetPosition(0, 0);
  }

  private void createCueDialog() {
    cueDialog = new Toast(30, screenWidth - 125, screenHeight - 130, 20);
  }

  private static void createDepot() {
    depot = new StorageScene();
    depot.setPropBag(props);
    depot.setEquipBag(equipment);
  }

  /**
   * Spawns a random count in p..q of actors, each with a random config in r..t.
   */
  public static void spawnParticles(String resourceName, int p, int q, int r, int t) {
    Actor la;
    Actor[] lats = null;
    int lp = 0;
    int lq = 0;
    lp = KGame.ImageLoader.random(p, q);
    lats = new Actor[lp];
    for (int k = 0; k < lp; k++) {
      lq = KGame.ImageLoader.random(r, t);
      la = new Actor();
      la.loadConfig(resourceName, lq);
      lats[k] = la;
    }
    Actor.layoutActors(lats, lp);
    if (battleView != null) {
      battleView.setEntities(lats);
    }
  }

  /**
   * s is the number of actors, 1 to 3, and each is built from config p, q or r. With 3 actors the
   * order is swapped so that p lands in the middle slot. Any other s leaves the array entries
   * null.
   */
  public static void spawnParticlesAt(String resourceName, int p, int q, int r, int s) {
    Actor la;
    Actor[] lats = null;
    lats = new Actor[s];
    switch (s) {
    case 1:
      la = new Actor();
      la.loadConfig(resourceName, p);
      lats[0] = la;
      break;
    case 2:
      la = new Actor();
      la.loadConfig(resourceName, p);
      lats[0] = la;
      la = new Actor();
      la.loadConfig(resourceName, q);
      lats[1] = la;
      break;
    case 3:
      la = new Actor();
      la.loadConfig(resourceName, p);
      lats[1] = la;
      la = new Actor();
      la.loadConfig(resourceName, q);
      lats[0] = la;
      la = new Actor();
      la.loadConfig(resourceName, r);
      lats[2] = la;
      break;
    }
    Actor.layoutActors(lats, s);
    if (battleView != null) {
      battleView.setEntities(lats);
    }
  }

  private static void createEquipment() {
    equipment = new EquipInventory();
  }

  public static void createBattle() {
    battleView = new Progress();
  }

  public static void initBattle() {
    battleView.setOverlay(props);
    battleView.setSession(itemStore);
    battleView.setActors(actors);
    battleView.setCallback(blinkOverlay);
  }

  public final void startEffect(int p, int q) {
    KGame.GameView.state = MIDLET_STATE_FADE;
    effect = new BattleScene(this);
    effect.setSceneId(p);
    effect.setListener(this);
    effect.setup(26, KGame.GameView.getHeight() / 2, q);
  }

  private static void ensureShop() {
    if (shopScene == null) {
      createShop();
    }
  }

  private static void createShop() {
    shopScene = new TeamScreen();
  }

  /**
   * Order matters: scriptEngine must exist before the screens register with it, and actors plus
   * the props, equipment and items containers must exist before member 0 (record 193) is added,
   * given skills and given starting equipment.
   */
  private void initGame() {
    startTime = GameCanvas.nowMillis();
    sceneManager = new GameCanvas(this);
    GameCanvas.loadSlots();
    soundPlayer = MidiPlayer.getInstance();
    font = Font.getFont(0, 0, 8);
    fontHeight = font.getHeight();
    charWidth = font.substringWidth("哦", 0, 1);
    screenWidth = KGame.GameView.getWidth();
    screenHeight = KGame.GameView.getHeight();
    graphics = KGame.GameView.getGraphics();
    scriptEngine = ScriptEngine.getInstance();
    scriptEngine.resume();
    scriptEngine.add(this, "main");
    tempScripts = new ScriptPool();
    scriptEngine.add(tempScripts, "temp");
    map = new Button(this);
    scriptEngine.add(map, "map");
    eventManager = new EventManager();
    scriptEngine.add(eventManager, "event");
    scriptEngine.add(new game.state.GameConfig(), "data");
    npcPanel = new PurchaseScreen(this, "/message.s");
    // currentScript may still be null here on first start, so the panel's channel starts unset.
    npcPanel.channel = currentScript;
    scriptEngine.add(npcPanel, "noteMessade");
    dialogueBox = new DialogBox();
    dialogueBox.setAnimator(eventManager);
    dialogueBox.loadConfig("/Dialogue.ini");
    dialogueBox.resetSprite(10);
    eventManager.setListener(this);
    dialogueBox.setSuspended(true);
    actors = new Vector();
    createProps();
    createEquipment();
    createItems();
    blinkOverlay = new BlinkOverlay();
    addActor(193);
    equipItem(0, 193);
    transferredActors = new Vector();
    equipment.addToFreeSlot(170);
    EquipInventory.refreshItemValue(0, 170);
    equipment.addToFreeSlot(31);
    EquipInventory.refreshItemValue(0, 31);
    equipment.addToFreeSlot(61);
    EquipInventory.refreshItemValue(0, 61);
    equipment.addToFreeSlot(76);
    EquipInventory.refreshItemValue(0, 76);
    CharacterData.setCoins(10);
    createGameData();
    tradeMenu = new ShopScreen();
  }

  public final void syncLists() {
    sceneManager.skillController = itemStore;
    sceneManager.inventory = equipment;
    sceneManager.pageCache = props;
    sceneManager.members = actors;
  }

  private void createMenu() {
    menu = new MainScreen(this);
    menu.script = currentScript;
    scriptEngine.add(menu, "mMenu");
    menu.runScript("main", false);
  }

  private static void createProps() {
    props = new PageCache();
  }

  /**
   * Recreates the containers and points gameData at them. actors is replaced with an empty Vector,
   * so members must be reloaded before use.
   */
  public static void resetGame() {
    createGameData();
    createProps();
    createItems();
    createEquipment();
    actors = new Vector();
    createShop();
    gameData.goods = itemStore;
    gameData.groups = props;
    gameData.skillTable = equipment;
    gameData.partyData = shopScene;
    ensureDepot();
    gameData.lists = depot;
  }

  /**
   * Rebinds gameData to the live containers. The save in reloadScene needs this so it writes
   * current objects rather than stale ones.
   */
  public static void syncGameData() {
    gameData.actors = actors;
    gameData.goods = itemStore;
    gameData.groups = props;
    gameData.skillTable = equipment;
    ensureShop();
    gameData.partyData = shopScene;
    ensureDepot();
    gameData.lists = depot;
  }

  private static void createGameData() {
    gameData = new GameSaver();
  }

  /**
   * The party is capped at 4 members. Extra adds are silently ignored, and callers that index
   * actors.size()-1 afterwards still see the old last member.
   */
  private static void addActor(int index) {
    if (actors.size() < 4) {
      CharacterData p = new CharacterData();
      p.loadRecord("/allRole.db", index);
      actors.addElement(p);
    }
  }

  private static void createItems() {
    itemStore = new SkillController();
  }

  /**
   * Alternate skill table used for boosted members, with the same energy bands and length checks
   * as equipItem but different skill ids.
   */
  public static void unlockItem(int index, int tier) {
    int equip = ((CharacterData) actors.elementAt(index)).getEnergy();
    StatBlock[] skills = SkillController.getSkills(index);
    switch (tier) {
    case 200:
      if (equip >= 1 && equip < 8) {
        if (skills.length < 1) {
          itemStore.addSkill(index, 36);
          SkillController.getSkills(index)[0].setActive(true);
          StatBlock.resetKills(0);
        }
      } else if (equip >= 8 && equip < 15) {
        if (skills.length == 1) {
          itemStore.addSkill(index, 37);
        }
      } else if (equip >= 15 && equip < 40) {
        if (skills.length == 2) {
          itemStore.addSkill(index, 38);
        }
      } else if (equip >= 40) {
        if (skills.length == 3) {
          itemStore.addSkill(index, 39);
        }
      }
      break;
    case 193:
      if (equip >= 1 && equip < 8) {
        if (skills.length < 1) {
          if (index == 0) {
            itemStore.addSkill(index, 48);
            itemStore.addSkill(index, 24);
            SkillController.getSkills(index)[0].setActive(true);
            SkillController.getSkills(index)[1].setActive(true);
            StatBlock.resetKills(0);
          } else {
            itemStore.addSkill(index, 24);
            SkillController.getSkills(index)[0].setActive(true);
            StatBlock.resetKills(0);
          }
        }
      } else if (equip >= 8 && equip < 15) {
        final int v = (index == 0) ? 2 : 1;
        if (skills.length == v) {
          itemStore.addSkill(index, 25);
        }
      } else if (equip >= 15 && equip < 40) {
        final int v = (index == 0) ? 3 : 2;
        if (skills.length == v) {
          itemStore.addSkill(index, 26);
        }
      } else if (equip >= 40) {
        final int v = (index == 0) ? 4 : 3;
        if (skills.length == v) {
          itemStore.addSkill(index, 27);
        }
      }
      break;
    case 194:
      if (equip >= 1 && equip < 8) {
        if (skills.length < 1) {
          itemStore.addSkill(index, 28);
          SkillController.getSkills(index)[0].setActive(true);
          StatBlock.resetKills(0);
        }
      } else if (equip >= 8 && equip < 15) {
        if (skills.length == 1) {
          itemStore.addSkill(index, 29);
        }
      } else if (equip >= 15 && equip < 40) {
        if (skills.length == 2) {
          itemStore.addSkill(index, 30);
        }
      } else if (equip >= 40) {
        if (skills.length == 3) {
          itemStore.addSkill(index, 31);
        }
      }
      break;
    case 196:
      if (equip >= 1 && equip < 8) {
        if (skills.length < 1) {
          itemStore.addSkill(index, 32);
          itemStore.addSkill(index, 33);
          SkillController.getSkills(index)[0].setActive(true);
          SkillController.getSkills(index)[1].setActive(true);
          StatBlock.resetKills(0);
        }
      } else if (equip >= 15 && equip < 40) {
        if (skills.length == 2) {
          itemStore.addSkill(index, 34);
        }
      } else if (equip >= 40) {
        if (skills.length == 3) {
          itemStore.addSkill(index, 35);
        }
      }
      break;
    // Unlike the other cases, this first if is not chained with else, so the 8..14 check also runs
    // after a first-band grant. That has no effect in practice, because energy cannot be in both
    // ranges at once.
    case 208:
      if (equip >= 1 && equip < 8) {
        if (skills.length < 1) {
          itemStore.addSkill(index, 40);
          SkillController.getSkills(index)[0].setActive(true);
          StatBlock.resetKills(0);
        }
      }
      if (equip >= 8 && equip < 15) {
        if (skills.length == 1) {
          itemStore.addSkill(index, 41);
        }
      } else if (equip >= 15 && equip < 40) {
        if (skills.length == 2) {
          itemStore.addSkill(index, 42);
        }
      } else if (equip >= 40) {
        if (skills.length == 3) {
          itemStore.addSkill(index, 43);
        }
      }
      break;
    case 224:
      if (equip >= 1 && equip < 8) {
        if (skills.length < 1) {
          itemStore.addSkill(index, 44);
          SkillController.getSkills(index)[0].setActive(true);
          StatBlock.resetKills(0);
        }
      } else if (equip >= 8 && equip < 15) {
        if (skills.length == 1) {
          itemStore.addSkill(index, 45);
        }
      } else if (equip >= 15 && equip < 40) {
        if (skills.length == 2) {
          itemStore.addSkill(index, 46);
        }
      } else if (equip >= 40) {
        if (skills.length == 3) {
          itemStore.addSkill(index, 47);
        }
      }
      break;
    }
  }

  private static boolean hasEquipItem(int p) {
    for (int idx = 0; idx < actors.size(); idx++) {
      boolean found = false;
      Vector items = new Vector();
      switch (idx) {
      case 0:
        items = EquipInventory.slotItems0;
        break;
      case 1:
        items = EquipInventory.slotItems1;
        break;
      case 2:
        items = EquipInventory.slotItems2;
        break;
      case 3:
        items = EquipInventory.slotItems3;
        break;
      }
      for (int scan = 0; scan < items.size(); scan++) {
        if (((EquipItem) items.elementAt(scan)).getId() == p) {
          found = true;
          break;
        }
      }
      if (found) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasPropItem(int p) {
    for (int idx = 0; idx < actors.size(); idx++) {
      boolean found = false;
      Vector pages = new Vector();
      switch (idx) {
      case 0:
        pages = PageCache.tier0Pages;
        break;
      case 1:
        pages = PageCache.tier1Pages;
        break;
      case 2:
        pages = PageCache.tier2Pages;
        break;
      case 3:
        pages = PageCache.tier3Pages;
        break;
      }
      for (int scan = 0; scan < pages.size(); scan++) {
        if (((TitledIndex) pages.elementAt(scan)).getIndex() == p) {
          found = true;
          break;
        }
      }
      if (found) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each party member owns one prop page list (tier0..tier3); the bag counts as full only when
   * every member's list holds exactly 10 entries. With 2 members, tier0 at 10 and tier1 at 9 gives
   * false. A party size outside 1..4 always reports not full.
   */
  public static boolean isPropFull() {
    boolean noChance;
    if (props != null) {
      switch (actors.size()) {
      case 1:
        noChance = PageCache.tier0Pages.size() == 10;
        break;
      case 2:
        noChance = PageCache.tier0Pages.size() == 10 && PageCache.tier1Pages.size() == 10;
        break;
      case 3:
        noChance = PageCache.tier0Pages.size() == 10 && PageCache.tier1Pages.size() == 10 && PageCache.tier2Pages.size() == 10;
        break;
      case 4:
        noChance = PageCache.tier0Pages.size() == 10 && PageCache.tier1Pages.size() == 10 && PageCache.tier2Pages.size() == 10 && PageCache.tier3Pages.size() == 10;
        break;
      default:
        noChance = false;
      }
      props.dirty = noChance;
    }
    // The result is cached in props.dirty, so when props is null this line dereferences it and
    // throws rather than returning a value.
    return props.dirty;
  }

  private static void showResult(int p) {
    fightForced = true;
    PurchaseScreen.purchaseType = p;
    npcPanel.startRequest("main", false);
    KGame.GameView.setState(14);
  }

  /**
   * Energy exactly 20 or 40 triggers the reward panel (purchase types 12 and 13), gated by
   * CharacterData.isPaused and isCheat. Each qualifying member calls showResult again, so the last
   * one decides the purchase type shown.
   */
  public static void checkLevelRewards() {
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getEnergy() == 20) {
        if (!CharacterData.isPaused()) {
          showResult(12);
        }
      } else if (((CharacterData) actors.elementAt(idx)).getEnergy() == 40 && !CharacterData.isCheat()) {
        showResult(13);
      }
    }
  }

  public final void setVolumeLevel(int level) {
    Widget.dispatchKeyPressed(level);
  }

  public final void setSpeedLevel(int frames) {
    Widget.dispatchKeyReleased(frames);
  }

  public final void pauseGame() {
    super.pauseGame();
  }

  /**
   * Event 3 ends an effect: it resumes the script that started it, and slot 1 drops the effect
   * while slot 0 shows the loading text. Events 4, 5 and 7 drop the effect and move to battle, map
   * or pause.
   */
  public final void onEvent(int eventId, int slot, int listener, int data) {
    if (eventId == 10) {
      if (listener == 1) {
        selectedIndex = slot;
      }
      return;
    }
    if (eventId == 1) {
      logoView = null;
      createMenu();
      KGame.GameView.state = 1;
      return;
    }
    if (eventId == 3) {
      if (effectScript != null) {
        effectScript.setActive(true);
        effectScript = null;
      }
      if (slot == 1) {
        effect = null;
      }
      if (slot == 0) {
        loadingFlag = true;
      }
      return;
    }
    if (eventId == 4) {
      effect = null;
      KGame.GameView.setState(MIDLET_STATE_BATTLE);
      battleView.phase = 1;
      return;
    }
    if (eventId == 5) {
      effect = null;
      KGame.GameView.setState(MIDLET_STATE_MAP);
      return;
    }
    if (eventId == 7) {
      effect = null;
      KGame.GameView.setState(MIDLET_STATE_PAUSE);
    }
  }

  public static void resetActor(int p) {
    ((CharacterData) actors.elementAt(p)).setState(1);
    ((CharacterData) actors.elementAt(p)).setCharge(((CharacterData) actors.elementAt(p)).getChargeMax());
    ((CharacterData) actors.elementAt(p)).setStamina(((CharacterData) actors.elementAt(p)).getStaminaMax());
  }

  public static String getVersion() {
    return SaveThread.saveTag;
  }

  /**
   * Each member not in state 3 loses one charge, but charge never drops below 1, so a member at 1
   * stays at 1.
   */
  public static void decreaseActorStamina() {
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getState() != 3) {
        ((CharacterData) actors.elementAt(idx)).addCharge(-1);
        if (((CharacterData) actors.elementAt(idx)).getCharge() <= 1) {
          ((CharacterData) actors.elementAt(idx)).setCharge(1);
        }
      }
    }
  }

  private static boolean hasActorWork(int p) {
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getLevel() == p) {
        return true;
      }
    }
    return false;
  }

  public static void ensureDepot() {
    if (depot == null) {
      createDepot();
      depot.setPropBag(props);
      depot.setEquipBag(equipment);
    }
  }

  public static void setScript(MessageStream w) {
    currentScript = w;
  }

  public final void showNotify() {
    paused = false;
    GameCanvas.buyLevel = savedLevel;
    playMusic(currentMusic);
    super.onShow();
    scriptEngine.resume();
  }

  /**
   * The track being replaced is kept in previousMusic so that upMusic can restore it. This works
   * only one level deep.
   */
  public static void playMusic(String mapId) {
    if (soundPlayer != null) {
      previousMusic = currentMusic;
      currentMusic = mapId;
      soundPlayer.play(mapId, -1);
    }
  }

  public static void reloadScene(String p) {
    map.saveGame(p);
    map.saveMap(p);
    syncGameData();
    gameData.saveActorRms(p);
    gameData.saveActorGoods(p);
    gameData.saveHire(p);
    gameData.saveOtherRms(p);
  }
}
