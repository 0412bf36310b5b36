/*
 * Central hub of the game: it builds the shared party, bag, skill, script and screen objects, runs
 * one frame at a time, and carries out commands sent by scripts. The constructor calls initGame,
 * which registers this object and several others with the ScriptEngine under names such as main,
 * temp, map and event. Script commands then arrive in handleCommand as a name plus a MessageStream
 * that supplies arguments and takes replies. updateFrame advances the scripts and the screen for
 * the current KGame.GameView.state, then draws that state and the overlays on top. Most state sits
 * in static fields, so a helper that replaces a container leaves older references in gameData,
 * sceneManager or battleView on the old object until syncGameData, syncLists or initBattle rebinds
 * them.
 */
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
  /**
   * Values for KGame.GameView.state. updateFrame switches on them twice, once to update and once
   * to draw. State 10 has no constant here, and both switches do nothing for it.
   */
  public static final int MIDLET_STATE_INTRO   = 0;
  public static final int MIDLET_STATE_TITLE   = 1;
  public static final int MIDLET_STATE_MAP     = 2;
  public static final int MIDLET_STATE_PARTY_MENU = 3;
  public static final int MIDLET_STATE_BATTLE  = 4;
  public static final int MIDLET_STATE_SHOP    = 5;  // Points to tradeMenu
  public static final int MIDLET_STATE_FADE    = 6;
  public static final int MIDLET_STATE_TEAM    = 7;
  public static final int MIDLET_STATE_RESULT  = 8;
  public static final int MIDLET_STATE_REVIVE  = 9;
  public static final int MIDLET_STATE_DEPOT   = 11;
  public static final int MIDLET_STATE_HEAL    = 12;
  public static final int MIDLET_STATE_JOB_CHANGE = 13;
  public static final int MIDLET_STATE_PURCHASE = 14;

  /**
   * Shared with the battle view through initBattle. setBattleBackground swaps its image.
   */
  private static BlinkOverlay blinkOverlay;
  /**
   * Rebuilt on every toCue or toCueZhang command. Once set, it is updated and painted each frame
   * after everything else, and this class does not set it back to null.
   */
  private Toast cueDialog;
  public static PurchaseScreen purchasePanel;
  public static StorageScene depot;
  /**
   * Transition scene built by toEffect, logo and startEffect. onEvent drops it for events 4, 5 and
   * 7, and for event 3 when slot is 1. While non-null it is updated and drawn in the map and fade
   * states.
   */
  private BattleScene effect;
  static HealingScene healScene;
  private JobChangeScreen jobChangeScreen;
  /**
   * Set to 1 by toFightBoss, set to the script value by noEscapse, and reset to 0 by onFightWon.
   */
  public static int escapeFlag;
  /**
   * Written by setIsFightEnd and read back by getIsFightEnd. onFightWon treats 1 as the case where
   * the won fight recruits a new member.
   */
  public static int fightEndState = 0;
  /**
   * toEffect draws a new effectRandom only while this is false. Repeated toEffect calls therefore
   * reuse one random mode until a type-1 effect clears the flag.
   */
  private boolean effectPlaying;
  private int effectType;
  /**
   * Written from dialogue-box event 10 when listener is 1, and returned to scripts by getSelect.
   */
  private int selectedIndex;
  public static int screenWidth;
  public static int screenHeight;
  static int musicVolume;
  static boolean mainMusicEnabled;
  /**
   * True between hideNotify and showNotify. While it is set, updateFrame updates only sceneManager
   * but still runs the full draw pass.
   */
  public static boolean paused;
  public static boolean pausedFlag;
  /**
   * Set by effect event 3 with slot 0 and cleared by a type-1 toEffect. While it is set, the map
   * state draws a fixed text line.
   */
  private static boolean loadingFlag;
  /**
   * Turned on by toBackGround and off by closeBackGround. While on, updateFrame fills the whole
   * screen with backGroundAlpha after the state's own drawing.
   */
  private static boolean showBackGround;
  /**
   * Set by showResult. Nothing in this class clears it.
   */
  public static boolean rewardOfferShown;
  private int effectRandom;
  /**
   * Stream paused by toEffect. Effect event 3 reactivates it once and then forgets it.
   */
  private static MessageStream effectScript;
  private MainScreen menu;
  private int backGroundAlpha;
  /**
   * Holds the recruitNumber and selectedName that onFightWon reads. It is also stored in gameData
   * as partyData.
   */
  private static TeamScreen shopScene;
  private EventPlayer logoView;
  static String currentMusic;
  /**
   * Set by onFightWon when a recruit joins, and returned to scripts by getHireName. It stays null
   * until then.
   */
  private static String hireName;
  /**
   * Volume level saved by hideNotify before it forces level 5, then restored by showNotify.
   */
  private int savedLevel;
  /**
   * The script that paused itself to hand control to a screen. onFightWon and the purchase state
   * set it active again.
   */
  public static MessageStream currentScript;
  /**
   * The per-member page lists are static fields of PageCache (member0Pages..member3Pages). The
   * lookups below read those fields, and this instance's own state is limited to the full flag.
   */
  static PageCache props;
  static EquipInventory equipment;
  /**
   * Party of CharacterData, capped at 4 by addActor. Position i lines up with the memberN lists in
   * PageCache and EquipInventory and with skill index i in SkillController.
   */
  public static Vector actors;
  /**
   * Set to 1 by toFight and 2 by toFightBoss. The fightParam fields are filled in the order each
   * command reads them: toFight fills 2, 3, 5 and 6, and toFightBoss fills 1 and 4.
   */
  public int fightMode;
  public int fightParam1, fightParam2, fightParam3;
  public int fightParam4, fightParam5, fightParam6;
  public int fightBossId;
  public int fightBossType;
  public String fightBackground;
  /**
   * Created by createBattle and wired to the shared lists by initBattle. spawnEnemies and
   * spawnEnemiesAt hand it enemies only when it exists.
   */
  public static Progress battleView;
  /**
   * Map object registered with scripts as map. Most town screens draw it underneath themselves.
   */
  public static Button map;
  /**
   * Created at the end of initGame and configured by the tradeType and tradeGoods commands. It is
   * updated and drawn in state 5.
   */
  private static ShopScreen tradeMenu;
  private ScriptPool tempScripts;

  static SkillController skillController;
  /**
   * Rebuilt by each initGame. While paused it is the only object updated.
   */
  public static GameCanvas sceneManager;
  private EventManager eventManager;
  private KGame.Graphics2 graphics;
  /**
   * Font metrics computed once in initGame. charWidth is the width of one sample character
   * measured with substringWidth.
   */
  public static Font font;
  public static int fontHeight;
  public static int charWidth;
  /**
   * Chooses what the result state shows: the save-result page over the map when true, the purchase
   * menu otherwise.
   */
  public static boolean dialogueActive;
  public static String mapName = "";
  static GameSaver gameData;
  /**
   * Holds the track that was current before the last playMusic, so upMusic goes back one step
   * only. See playMusic.
   */
  public static String previousMusic;
  public static String mission;
  /**
   * Names added by actorTransfer. They are passed to each new JobChangeScreen as its pending
   * roles.
   */
  static Vector transferredActors;
  /**
   * Singleton from MidiPlayer.getInstance. playMusic and setSoundVolume do nothing before it is
   * set.
   */
  static MidiPlayer soundPlayer;
  private static ScriptEngine scriptEngine;
  public static DialogBox dialogueBox;
  public static long startTime;

  /**
   * Builds the whole game through initGame, loads the HUD art, then queues the logo animation. The
   * animation is centred horizontally and placed 20 pixels below the vertical centre. Its event id
   * 1 comes back through onEvent, which creates the menu and moves to the title state.
   */
  public GameWorld() {
    initGame();
    HudPainter.loadImages();
    HudPainter.loadFaces();
    logoView = new EventPlayer();
    logoView.setEventId(1);
    logoView.setListener(this);
    String logo = "/picture/logoSecond.sprite";
    String atlas = "/picture/logoSecond.png";
    logoView.addEvent(logo, atlas, null, null, KGame.GameView.getWidth() / 2, KGame.GameView.getHeight() / 2 + 20, 1);
  }

  /**
   * Members in state 3 are skipped. Everyone else is restored to state 1 with full HP and
   * MP.
   */
  private static void reviveActors() {
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getState() != 3) {
        resetActor(idx);
      }
    }
  }

  /**
   * musicVolume changes only when a player exists, so a call made before initGame leaves both the
   * field and the sound unchanged.
   */
  public static void setSoundVolume(int volume) {
    if (soundPlayer != null) {
      musicVolume = volume;
      soundPlayer.setVolume(volume);
    }
  }

  /**
   * Rebuilds the whole game for a new run. The soul count set by initGame is then overwritten with
   * 0, along with gold 50 and red stones 0.
   */
  public final void resetScene() {
    // Screens pushed earlier by addActor commands are dropped first, so the new run starts with an
    // empty screen stack.
    MapScene.getScreens().removeAllElements();
    EventManager.reset();
    KGame.GameView.setState(MIDLET_STATE_TITLE);
    // createMenu runs before initGame here. The menu therefore copies currentScript as it stood
    // before the rebuild, and it is then put into its state 1.
    createMenu();
    menu.state = 1;
    // initGame rebuilds sceneManager and the script registrations. It also rebuilds the party,
    // leaving the single starting member 193 with its four equipped items and the soul count that
    // the lines below overwrite.
    initGame();
    // createShop and createDepot always replace the team screen and depot, unlike ensureShop and
    // ensureDepot. The depot is built after initGame, so it binds to the new prop and equipment
    // bags.
    createShop();
    createDepot();
    CharacterData.setSouls(0);
    CharacterData.setGold(50);
    CharacterData.setRedStones(0);
    // Right after initGame the party holds only the starting member, so this loop zeroes that one
    // member's experience.
    for (int idx = 0; idx < actors.size(); idx++) {
      ((CharacterData) actors.elementAt(idx)).setExperience(0);
    }
    if (mainMusicEnabled) {
      playMusic("/music/zhuti.mid");
    }
    map.setFocusMode(111);
  }

  /**
   * Carries out one script command chosen by name. Each branch reads its arguments from stream in
   * a fixed order and returns, so the script must write them in that same order. Replies go back
   * through writeInt, writeBoolean or writeString. An unknown name matches no branch and does
   * nothing.
   */
  public final void handleCommand(MessageStream stream, String command) {
    int value = 0;
    if (command.equals("toBackGround")) {
      value = stream.readInt();
      // computeAlpha turns the script value into the colour that updateFrame passes to setColor
      // for the full-screen fill.
      backGroundAlpha = EventManager.computeAlpha(value);
      showBackGround = true;
      return;
    }
    if (command.equals("closeBackGround")) {
      showBackGround = false;
      return;
    }
    if (command.equals("toCue")) {
      // A fresh Toast replaces any toast already showing. The duration goes into the static
      // Toast.timer, which all toasts share.
      createCueDialog();
      cueDialog.setCallback(stream);
      // Mode 0 shows text. The toCueZhang branch below uses mode 1 with an animated overlay
      // instead.
      cueDialog.mode = 0;
      value = stream.readInt();
      String text = stream.readString();
      cueDialog.setText(text);
      Toast.timer = value;
      return;
    }
    if (command.equals("toCueZhang")) {
      createCueDialog();
      cueDialog.setCallback(stream);
      cueDialog.mode = 1;
      // Arguments are read as duration, action index, image name and sprite name. Button.loadFile
      // takes the sprite name first.
      value = stream.readInt();
      int actionIndex = stream.readInt();
      String imageName = stream.readString();
      String spriteName = stream.readString();
      cueDialog.overlay = Button.loadFile(spriteName, imageName);
      cueDialog.overlay.setAction(actionIndex);
      Toast.timer = value;
      return;
    }
    if (command.equals("clearScript")) {
      clearScript(stream);
      return;
    }
    if (command.equals("addActor")) {
      // This pushes a MapScene loaded from /person.db under the given name and leaves the party
      // untouched. The addOtherActor command is the one that adds a party member.
      String mapId = stream.readString();
      MapScene ms = new MapScene();
      ms.setName(mapId);
      ms.loadScreen("/person.db", null);
      MapScene.push(ms);
      return;
    }
    if (command.equals("loadMap")) {
      mapName = stream.readString();
      String resourceName = mapName;
      // The old map and the sprite registry are cleared before the new tile map loads, so nothing
      // from the previous map carries over.
      map.clear();
      map.resetCameraSpeed(4, 4);
      KGame.Sprite.reset();
      map.setMapName(resourceName);
      map.loadTileMap(resourceName);
      map.setViewport(0, 0, KGame.GameView.getWidth(), KGame.GameView.getHeight());
      map.setState(1);
      // Passes a band 16 pixels either side of the screen centre. On a 240x320 screen the values
      // are 144, 176, 104 and 136.
      map.setScrollBounds(KGame.GameView.getHeight() / 2 - 16, KGame.GameView.getHeight() / 2 + 16, KGame.GameView.getWidth() / 2 - 16, KGame.GameView.getWidth() / 2 + 16);
      map.rebuildSpriteList();
      map.focusMode = 3;
      return;
    }
    if (command.equals("toState")) {
      KGame.GameView.setState(stream.readInt());
      return;
    }
    if (command.equals("toDialogue")) {
      // The script is paused before the box opens, and the box is given the stream as its
      // callback. The first int is read only to move past it, and the text argument is a key
      // resolved through TextLookup.
      stream.setActive(false);
      stream.readInt();
      int anchor = stream.readInt();
      String text = TextLookup.lookup(stream.readString());
      dialogueBox.setText(text);
      dialogueBox.start();
      dialogueBox.setAnchor(anchor);
      dialogueBox.setSuspended(false);
      dialogueBox.setCallback(stream);
      return;
    }
    if (command.equals("toSelectDialogue")) {
      // Arguments are read as an ignored int, the anchor, the selection-text key and the body-text
      // key. The body text is set before the selection text.
      stream.readInt();
      int anchor = stream.readInt();
      String selectKey = stream.readString();
      String textKey = stream.readString();
      stream.setActive(false);
      dialogueBox.start();
      dialogueBox.setAnchor(anchor);
      dialogueBox.setSuspended(false);
      dialogueBox.setCallback(stream);
      dialogueBox.setText(TextLookup.lookup(textKey));
      dialogueBox.setSelectText(TextLookup.lookup(selectKey));
      return;
    }
    if (command.equals("getSelect")) {
      // selectedIndex is the slot reported by the last dialogue-box event 10 with listener 1.
      stream.writeInt(selectedIndex);
      return;
    }
    if (command.equals("isPropFull")) {
      // isPropFull also stores its answer in props.full.
      stream.writeBoolean(isPropFull());
      return;
    }
    if (command.equals("deleteProp")) {
      int member = stream.readInt();
      // Clears the whole prop list of the member at that party index, not a single prop.
      PageCache.clearMember(member);
      return;
    }
    if (command.equals("isEquipFull")) {
      // Applies the same rule as isPropFull to the EquipInventory lists: full only when every
      // member's list holds exactly 10 items. With 3 members at 10, 10 and 9 the answer is false.
      if (equipment != null) {
        switch (actors.size()) {
        case 1:
          if (EquipInventory.member0Items.size() == 10) {
            equipment.full = true;
          } else {
            equipment.full = false;
          }
          break;
        case 2:
          if (EquipInventory.member0Items.size() == 10 && EquipInventory.member1Items.size() == 10) {
            equipment.full = true;
          } else {
            equipment.full = false;
          }
          break;
        case 3:
          if (EquipInventory.member0Items.size() == 10 && EquipInventory.member1Items.size() == 10 && EquipInventory.member2Items.size() == 10) {
            equipment.full = true;
          } else {
            equipment.full = false;
          }
          break;
        case 4:
          if (EquipInventory.member0Items.size() == 10 && EquipInventory.member1Items.size() == 10 && EquipInventory.member2Items.size() == 10 && EquipInventory.member3Items.size() == 10) {
            equipment.full = true;
          } else {
            equipment.full = false;
          }
          break;
        default:
          equipment.full = false;
        }
      }
      stream.writeBoolean(equipment.full);
      return;
    }
    if (command.equals("getProp")) {
      int propId = stream.readInt();
      props.addPage(propId);
      return;
    }
    if (command.equals("getEquip")) {
      int equipId = stream.readInt();
      equipment.addToFreeSlot(equipId);
      return;
    }
    if (command.equals("depotGoods")) {
      ensureDepot();
      int itemId = stream.readInt();
      // The item id is read first, but addId takes the list kind first. The goodsToShop branch
      // reads its arguments in the same order.
      int listKind = stream.readInt();
      depot.addId(listKind, itemId);
      return;
    }
    if (command.equals("getMoney")) {
      value = stream.readInt();
      CharacterData.addGold(value);
      return;
    }
    if (command.equals("changeRedStone")) {
      // The amount is added as read, so a negative value lowers the count.
      CharacterData.addRedStones(stream.readInt());
      return;
    }
    if (command.equals("changeHUN")) {
      CharacterData.addSouls(stream.readInt());
      return;
    }
    if (command.equals("getRedStone")) {
      stream.writeInt(CharacterData.getRedStones());
      return;
    }
    if (command.equals("loseProp")) {
      // At most one matching prop is removed from each member's list, so a prop held by two
      // members loses one copy from each.
      value = stream.readInt();
      for (int idx = 0; idx < actors.size(); idx++) {
        Vector pages = new Vector();
        switch (idx) {
        case 0:
          pages = PageCache.member0Pages;
          break;
        case 1:
          pages = PageCache.member1Pages;
          break;
        case 2:
          pages = PageCache.member2Pages;
          break;
        case 3:
          pages = PageCache.member3Pages;
          break;
        }
        for (int scan = 0; scan < pages.size(); scan++) {
          if (((TitledIndex) pages.elementAt(scan)).getPropId() == value) {
            pages.removeElement(pages.elementAt(scan));
            break;
          }
        }
      }
      return;
    }
    if (command.equals("loseEquip")) {
      value = stream.readInt();
      removeEquip(value);
      return;
    }
    if (command.equals("putOnEquip")) {
      int equipId = stream.readInt();
      // The script sends the equipment id first and the member index second. equipByCode takes the
      // member index first, as in initGame's equipByCode(0, 170).
      value = stream.readInt();
      EquipInventory.equipByCode(value, equipId);
      return;
    }
    if (command.equals("loseMoney")) {
      value = stream.readInt();
      // Subtracts by passing the negated amount to addGold.
      CharacterData.addGold(-value);
      return;
    }
    if (command.equals("loseRedStone")) {
      value = stream.readInt();
      CharacterData.addRedStones(-value);
      return;
    }
    if (command.equals("getActorSize")) {
      stream.writeInt(actors.size());
      return;
    }
    if (command.equals("getZhuDianMoney")) {
      // The reply is 20 per party member, so a party of 3 gets 60.
      stream.writeInt(actors.size() * 20);
      return;
    }
    if (command.equals("getActorMoney")) {
      stream.writeInt(CharacterData.getGold());
      return;
    }
    if (command.equals("setActorWork")) {
      value = stream.readInt();
      // Only reports whether any member's job equals the id. Nothing is set.
      boolean found = hasActorWork(value);
      stream.writeBoolean(found);
      return;
    }
    if (command.equals("sellNpc")) {
      // Sets PurchaseScreen's static fields before init, which runs with those values.
      PurchaseScreen.noteModel = 2;
      PurchaseScreen.itemCount = 2;
      purchasePanel.init();
      return;
    }
    if (command.equals("getHireName")) {
      stream.writeString(hireName);
      return;
    }
    // The state is switched before the matching screen is built, and currentScript is captured so
    // that screen can resume it. State 14 lets the script go on again right after it was
    // stopped.
    if (command.equals("setGameState")) {
      value = stream.readInt();
      KGame.GameView.setState(value);
      // currentScript keeps this stream so the chosen screen or onFightWon can resume it later.
      currentScript = stream;
      stream.setActive(false);
      switch (value) {
      case MIDLET_STATE_TITLE:
        // The title state reuses the existing menu and switches it to its state 9.
        menu.state = 9;
        break;
      case MIDLET_STATE_TEAM:
        // ensureShop creates the team screen when no reset has built one yet. The screen then gets
        // a fresh main menu, this object as its scene and the live party.
        ensureShop();
        shopScene.buildMainMenu();
        shopScene.setScene(this);
        shopScene.setMembers(actors);
        break;
      case MIDLET_STATE_DEPOT:
        depot.setMembers(actors);
        break;
      case MIDLET_STATE_HEAL:
        // A new HealingScene is built on each visit, so nothing carries over from the last one.
        // The job-change screen below is handled the same way.
        healScene = new HealingScene();
        healScene.setMembers(actors);
        break;
      case MIDLET_STATE_JOB_CHANGE:
        jobChangeScreen = new JobChangeScreen();
        jobChangeScreen.setRoles(actors);
        jobChangeScreen.setSkillController(skillController);
        jobChangeScreen.setPendingRoles(transferredActors);
        break;
      case MIDLET_STATE_PURCHASE:
        // Resetting the panel's state to 0 also makes updateFrame draw the map beneath the offer
        // list.
        purchasePanel.state = 0;
        currentScript.setActive(true);
        break;
      }
      return;
    }
    if (command.equals("helpPerson")) {
      // Copies the script int into the static HealingScene.isAbbot field.
      HealingScene.isAbbot = stream.readInt();
      return;
    }
    if (command.equals("fightBackGroud")) {
      fightBackground = stream.readString();
      return;
    }
    if (command.equals("toFight")) {
      fightParam2 = stream.readInt();
      fightParam3 = stream.readInt();
      fightParam5 = stream.readInt();
      fightParam6 = stream.readInt();
      fightMode = 1;
      return;
    }
    if (command.equals("toFightBoss")) {
      // Both escape flags are set before the four ints are read, so a boss fight always starts
      // with escape blocked.
      escapeFlag = 1;
      BattleTurn.enemyEscapeBlocked = true;
      fightParam1 = stream.readInt();
      fightBossId = stream.readInt();
      fightBossType = stream.readInt();
      fightParam4 = stream.readInt();
      fightMode = 2;
      return;
    }
    if (command.equals("logo")) {
      currentScript = stream;
      stream.setActive(false);
      int sceneId = 4;
      int startState = 2;
      // Pauses the script and runs effect scene 4 from start state 2. startEffect forces the fade
      // state.
      startEffect(sceneId, startState);
      return;
    }
    if (command.equals("noEscapse")) {
      escapeFlag = stream.readInt();
      return;
    }
    if (command.equals("emCanescape")) {
      BattleTurn.enemyEscapeBlocked = stream.readBoolean();
      return;
    }
    if (command.equals("setIsFightEnd")) {
      fightEndState = stream.readInt();
      return;
    }
    if (command.equals("getIsFightEnd")) {
      stream.writeInt(fightEndState);
      return;
    }
    if (command.equals("scriptAlive")) {
      // Reactivates the calling stream itself, which undoes an earlier setActive(false) on it.
      stream.setActive(true);
      return;
    }
    if (command.equals("addOtherActor")) {
      // Adds a member from its /allRole.db record. The call is ignored when the party already has
      // 4.
      addActor(stream.readInt());
      return;
    }
    if (command.equals("tradeType")) {
      int actionType = stream.readInt();
      tradeMenu.setActionType(actionType);
      if (actionType == 1) {
        // Action type 1 also rebuilds the trade menu. Other types only store the value.
        tradeMenu.initMenu();
      }
      return;
    }
    if (command.equals("tradeGoods")) {
      // The shared bags and the party are bound before the shop type is set, so the shop works on
      // the live containers.
      tradeMenu.setBag(equipment);
      tradeMenu.setPropBag(props);
      tradeMenu.setMembers(actors);
      int shopType = stream.readInt();
      tradeMenu.setShopType(shopType);
      return;
    }
    if (command.equals("depotType")) {
      int depotMode = stream.readInt();
      ensureDepot();
      depot.mode = depotMode;
      // Mode 1 opens the money menu and mode 2 the item menu. Any other mode is only stored.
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
    if (command.equals("actorAdd")) {
      // Refills HP and MP for every member not in state 3.
      reviveActors();
      return;
    }
    if (command.equals("actorTransfer")) {
      String actorName = stream.readString();
      transferredActors.addElement(actorName);
      return;
    }
    if (command.equals("goodsToShop")) {
      int itemId = stream.readInt();
      int listKind = stream.readInt();
      depot.addId(listKind, itemId);
      return;
    }
    if (command.equals("isHaveProp")) {
      int propId = stream.readInt();
      boolean found = hasPropItem(propId);
      stream.writeBoolean(found);
      return;
    }
    if (command.equals("isHaveEquip")) {
      int equipId = stream.readInt();
      boolean found = hasEquipItem(equipId);
      stream.writeBoolean(found);
      return;
    }
    if (command.equals("actorLevel")) {
      int idx = stream.readInt();
      // Replies with the level of the member at the party index the script sends.
      CharacterData member = (CharacterData) actors.elementAt(idx);
      stream.writeInt(member.getLevel());
      return;
    }
    if (command.equals("runScript")) {
      String scriptName = stream.readString();
      // currentScript is replaced by the newly loaded script, whose main entry starts at once. The
      // calling stream is not paused here.
      currentScript = scriptEngine.load(scriptName, this);
      currentScript.start("main", false);
      return;
    }
    if (command.equals("fsNull")) {
      // Empties the battle slots and resets both the enemy turn index and the shared round index
      // to 0.
      battleView.scene.slots.removeAllElements();
      battleView.enemyTurn.activeIndex = 0;
      battle.BattleScene.roundIndex = 0;
      return;
    }
    if (command.equals("music")) {
      String musicPath = stream.readString();
      playMusic(musicPath);
      return;
    }
    if (command.equals("upMusic")) {
      // previousMusic is whatever was current before the last playMusic. See playMusic for what
      // repeated calls do.
      playMusic(previousMusic);
      return;
    }
    if (command.equals("toEffect")) {
      effectType = stream.readInt();
      effectScript = stream;
      stream.setActive(false);
      map.controllable = false;
      // The random mode is picked once per effect run. A type-1 effect clears effectPlaying right
      // after, so the next toEffect picks a new mode.
      if (!effectPlaying) {
        effectRandom = KGame.ImageLoader.random(0, 2);
        effectPlaying = true;
      }
      if (effectType == 1) {
        effectPlaying = false;
        loadingFlag = false;
      }
      // Each call builds a new scene 3, replacing any current effect. The stored random mode and
      // the requested type decide how it plays.
      effect = new BattleScene(this);
      effect.setSceneId(3);
      effect.setListener(this);
      effect.mode = effectRandom;
      effect.setDuration(15000);
      effect.setSize(KGame.GameView.getWidth(), KGame.GameView.getHeight());
      effect.setState(effectType);
      return;
    }
    if (command.equals("deleteNoEquiped")) {
      for (int idx = 0; idx < actors.size(); idx++) {
        EquipInventory.removeUnequipped(idx);
      }
      return;
    }
    if (command.equals("setPause")) {
      pausedFlag = stream.readBoolean();
      return;
    }
    if (command.equals("mission")) {
      mission = stream.readString();
      return;
    }
  }

  /**
   * A null stream clears every script slot. Otherwise the slot owned by the calling stream (stream.slot
   * in the slot table, stream.getSlot() in the temp table) is kept so the caller can keep running.
   * ScriptPool.scripts is emptied in both cases.
   */
  public static void clearScript(MessageStream stream) {
    // ScriptPool.scripts is emptied before either branch runs, so even the kept slots lose their
    // pool entries.
    ScriptPool.scripts.removeAllElements();
    int slot, limit;
    if (stream == null) {
      limit = ScriptEngine.slotObjects.length;
      for (slot = 0; slot < limit; slot++) {
        ScriptEngine.slotUsed[slot] = false;
        ScriptEngine.slotObjects[slot] = null;
      }
      limit = ScriptEngine.tempObjects.length;
      for (slot = 0; slot < limit; slot++) {
        ScriptEngine.tempUsed[slot] = false;
        ScriptEngine.tempObjects[slot] = null;
      }
      return;
    }
    limit = ScriptEngine.slotObjects.length;
    for (slot = 0; slot < limit; ++slot) {
      if (stream.slot != slot) {
        ScriptEngine.slotUsed[slot] = false;
        ScriptEngine.slotObjects[slot] = null;
      }
    }
    limit = ScriptEngine.tempObjects.length;
    for (slot = 0; slot < limit; ++slot) {
      if (stream.getSlot() != slot) {
        ScriptEngine.tempUsed[slot] = false;
        ScriptEngine.tempObjects[slot] = null;
      }
    }
  }

  /**
   * Only loads the script. Callers in this class call start on the result themselves.
   */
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
   * Same per-member rule as loseProp: at most one item with id equipId is removed from each member's
   * slot list, the first match in scan order.
   */
  private static void removeEquip(int equipId) {
    for (int idx = 0; idx < actors.size(); idx++) {
      Vector list = new Vector();
      switch (idx) {
      case 0:
        list = EquipInventory.member0Items;
        break;
      case 1:
        list = EquipInventory.member1Items;
        break;
      case 2:
        list = EquipInventory.member2Items;
        break;
      case 3:
        list = EquipInventory.member3Items;
        break;
      }
      for (int scan = 0; scan < list.size(); scan++) {
        if (((EquipItem) list.elementAt(scan)).getId() == equipId) {
          // The loop breaks right after the removal, so it never reads the shifted positions. Each
          // member loses at most one item.
          list.removeElement(list.elementAt(scan));
          break;
        }
      }
    }
  }

  /**
   * Runs one frame in two passes. While paused, the update pass touches only sceneManager, but the
   * draw pass always runs, so the current screen keeps being drawn.
   */
  public final void updateFrame() {
    if (!paused) {
      if (scriptEngine != null) {
        // Scripts run before the state's screen is updated. A command that changes state this
        // frame therefore has its new screen updated in the same frame.
        scriptEngine.update();
      }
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
      case MIDLET_STATE_PARTY_MENU:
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
      case MIDLET_STATE_TEAM:
        shopScene.update();
        break;
      case MIDLET_STATE_RESULT:
        break;
      case MIDLET_STATE_REVIVE:
        purchasePanel.update();
        break;
      // Unnamed state 10 has no screen; neither pass does anything for it.
      case 10:
        break;
      case MIDLET_STATE_DEPOT:
        if (depot != null) {
          depot.update();
        }
        break;
      case MIDLET_STATE_HEAL:
        healScene.update();
        break;
      case MIDLET_STATE_JOB_CHANGE:
        jobChangeScreen.update();
        break;
      case MIDLET_STATE_PURCHASE:
        purchasePanel.updateInput();
        break;
      }
      // The dialogue box and toast are updated after the state's screen in every state.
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
      // When the map reports a key-press count of exactly 1, the mission page is drawn full-screen
      // over the map.
      if (map.keyPressCount == 1) {
        HudPainter.fillBackground(graphics, 0, 0, screenWidth, screenHeight);
        HudPainter.drawButtonFace(graphics, 0, 0, screenWidth, screenHeight);
        sceneManager.drawMissionPage(graphics);
      }
      if (loadingFlag) {
        // -1 has every colour bit set, so the text is drawn in white.
        g.setColor(-1);
        g.drawString("载入中...", 90, 300, 20);
      }
      break;
    case MIDLET_STATE_PARTY_MENU:
      // The map is drawn behind the party menu only while sceneManager is in its state 0.
      if (sceneManager.state == 0) {
        map.render(g);
      }
      sceneManager.paintMenu(g);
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
    case MIDLET_STATE_TEAM:
      map.render(g);
      shopScene.draw(g);
      break;
    case MIDLET_STATE_RESULT:
      if (dialogueActive) {
        map.render(g);
        sceneManager.drawSaveResult(g);
      } else {
        // Purchase type 9 draws the battle view behind the purchase menu instead of the map.
        if (PurchaseScreen.purchaseType != 9) {
          map.render(g);
        } else {
          battleView.render(g);
        }
        purchasePanel.renderMenu(g);
      }
      break;
    case MIDLET_STATE_REVIVE:
      purchasePanel.render(g);
      break;
    case 10:
      break;
    case MIDLET_STATE_DEPOT:
      map.render(g);
      if (depot != null) {
        depot.render(g);
      }
      break;
    case MIDLET_STATE_HEAL:
      map.render(g);
      healScene.paint(g);
      break;
    case MIDLET_STATE_JOB_CHANGE:
      map.render(g);
      jobChangeScreen.draw(g);
      break;
    case MIDLET_STATE_PURCHASE:
      // the offer list stands over the map it was opened from, as the town screens do
      if (purchasePanel.state == 0) {
        map.render(g);
      }
      purchasePanel.renderMenu(g);
      break;
    }
    // Overlays are drawn after the state's own drawing, so they cover every state. The clip is
    // reset to the full screen so the fill reaches all of it.
    if (showBackGround) {
      g.setColor(backGroundAlpha);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
    if (dialogueBox != null) {
      dialogueBox.draw(g);
    }
    if (cueDialog != null) {
      // The clip is cleared so an earlier screen's clipping cannot cut the toast.
      g.resetClip();
      cueDialog.paint(g);
    }
  }

  /**
   * When fightEndState is 1, the win recruits shopScene.recruitNumber as a new last member. That
   * index gets cleared skill, equipment and prop lists, then its starter skills and one starter
   * item. Recruit 200, for example, gets equipment 6 added and equipped, and an unlisted recruit
   * number keeps equipId 0. The recruit's name is recorded for getHireName and marked owned.
   */
  public static void onFightWon() {
    if (fightEndState == 1) {
      addActor(shopScene.recruitNumber);
      SkillController.clearSkillList(actors.size() - 1);
      grantSkills(actors.size() - 1, shopScene.recruitNumber);
      EquipInventory.clearMember(actors.size() - 1);
      PageCache.clearMember(actors.size() - 1);
      int idx = actors.size() - 1;
      int equipId = 0;
      switch (shopScene.recruitNumber) {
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
      EquipInventory.equipByCode(idx, equipId);
      hireName = shopScene.selectedName;
      shopScene.markOwned(shopScene.selectedName);
    }
    // In every case the escape flag is cleared, the paused script resumes, and a level reward may
    // open the purchase panel.
    escapeFlag = 0;
    currentScript.setActive(true);
    checkLevelRewards();
  }

  public final void startBegin() {
    // Loads /begin.s with this object as its screen and starts its main entry.
    currentScript = scriptEngine.load("/begin.s", this);
    currentScript.start("main", false);
  }

  public static MessageStream runScriptLogged(String resourceName, Screen script) {
    // Logs the resource name, then loads the script without starting it, as runScript does.
    KGame.Log.print("+++++++++++++++++++++++++" + resourceName);
    return scriptEngine.load(resourceName, script);
  }

  public static String getMapName() {
    return mapName;
  }

  public final void hideNotify() {
    // Stops the music, saves the volume level and forces it to 5, then pauses frame updates and
    // the script engine. showNotify undoes each step and replays currentMusic.
    soundPlayer.stop();
    savedLevel = GameCanvas.volumeLevel;
    GameCanvas.volumeLevel = 5;
    paused = true;
    super.onHide();
    scriptEngine.pause();
  }

  /**
   * Skills are granted by level band: 1..7, 8..14, 15..39 and 40 and above. A grant happens only
   * when the skill array already has the length expected for the previous band, so repeated calls
   * never add the same tier twice. Example: level 20 with 2 skills adds the third; with 1 skill
   * it adds nothing, and the missed band is not filled in later. Members with an advanced job
   * take the alternate table in grantBoostedSkills.
   */
  public static void grantSkills(int index, int roleId) {
    if (!((CharacterData) actors.elementAt(index)).isAdvancedJob()) {
      int level = ((CharacterData) actors.elementAt(index)).getLevel();
      StatBlock[] skills = SkillController.getSkills(index);
      // Role ids not listed here grant nothing.
      switch (roleId) {
      case 194:
        if (level >= 1 && level < 8) {
          if (skills.length < 1) {
            skillController.addSkill(index, 4);
            // Only first-band grants mark skills as announced and reset the new-skill count. Later
            // bands just add the skill.
            SkillController.getSkills(index)[0].setAnnounced(true);
            StatBlock.resetNewSkillCount(0);
          }
        } else if (level >= 8 && level < 15) {
          if (skills.length == 1) {
            skillController.addSkill(index, 5);
          }
        } else if (level >= 15 && level < 40) {
          if (skills.length == 2) {
            skillController.addSkill(index, 6);
          }
        } else if (level >= 40) {
          if (skills.length == 3) {
            skillController.addSkill(index, 7);
          }
        }
        break;
      // This branch has no 8..14 band and grants two skills at the first band, so a member at
      // level 8..14 with 2 skills gets nothing until level reaches 15.
      case 196:
        if (level >= 1 && level < 8) {
          if (skills.length < 1) {
            skillController.addSkill(index, 8);
            skillController.addSkill(index, 9);
            SkillController.getSkills(index)[0].setAnnounced(true);
            SkillController.getSkills(index)[1].setAnnounced(true);
            StatBlock.resetNewSkillCount(0);
          }
        } else if (level >= 15 && level < 40) {
          if (skills.length == 2) {
            skillController.addSkill(index, 10);
          }
        } else if (level >= 40) {
          if (skills.length == 3) {
            skillController.addSkill(index, 11);
          }
        }
        break;
      case 200:
        if (level >= 1 && level < 8) {
          if (skills.length < 1) {
            skillController.addSkill(index, 12);
            SkillController.getSkills(index)[0].setAnnounced(true);
            StatBlock.resetNewSkillCount(0);
          }
        } else if (level >= 8 && level < 15) {
          if (skills.length == 1) {
            skillController.addSkill(index, 13);
          }
        } else if (level >= 15 && level < 40) {
          if (skills.length == 2) {
            skillController.addSkill(index, 14);
          }
        } else if (level >= 40) {
          if (skills.length == 3) {
            skillController.addSkill(index, 15);
          }
        }
        break;
      case 208:
        if (level >= 1 && level < 8) {
          if (skills.length < 1) {
            skillController.addSkill(index, 16);
            SkillController.getSkills(index)[0].setAnnounced(true);
            StatBlock.resetNewSkillCount(0);
          }
        } else if (level >= 8 && level < 15) {
          if (skills.length == 1) {
            skillController.addSkill(index, 17);
          }
        } else if (level >= 15 && level < 40) {
          if (skills.length == 2) {
            skillController.addSkill(index, 18);
          }
        } else if (level >= 40) {
          if (skills.length == 3) {
            skillController.addSkill(index, 19);
          }
        }
        break;
      case 224:
        if (level >= 1 && level < 8) {
          if (skills.length < 1) {
            skillController.addSkill(index, 20);
            SkillController.getSkills(index)[0].setAnnounced(true);
            StatBlock.resetNewSkillCount(0);
          }
        } else if (level >= 8 && level < 15) {
          if (skills.length == 1) {
            skillController.addSkill(index, 21);
          }
        } else if (level >= 15 && level < 40) {
          if (skills.length == 2) {
            skillController.addSkill(index, 22);
          }
        } else if (level >= 40) {
          if (skills.length == 3) {
            skillController.addSkill(index, 23);
          }
        }
        break;
      // The lead member (index 0) gets skill 48 as an extra first skill, so every later band
      // expects one more skill at index 0. At level 10 the lead needs 2 skills to gain skill 1,
      // while any other member with this role needs 1.
      case 193:
        if (level >= 1 && level < 8) {
          if (skills.length < 1) {
            if (index == 0) {
              skillController.addSkill(index, 48);
              skillController.addSkill(index, 0);
              SkillController.getSkills(index)[0].setAnnounced(true);
              SkillController.getSkills(index)[1].setAnnounced(true);
              StatBlock.resetNewSkillCount(0);
            } else {
              skillController.addSkill(index, 0);
              SkillController.getSkills(index)[0].setAnnounced(true);
              StatBlock.resetNewSkillCount(0);
            }
          }
        } else if (level >= 8 && level < 15) {
          final int expected = (index == 0) ? 2 : 1;
          if (skills.length == expected) {
            skillController.addSkill(index, 1);
          }
        } else if (level >= 15 && level < 40) {
          final int expected = (index == 0) ? 3 : 2;
          if (skills.length == expected) {
            skillController.addSkill(index, 2);
          }
        } else if (level >= 40) {
          final int expected = (index == 0) ? 4 : 3;
          if (skills.length == expected) {
            skillController.addSkill(index, 3);
          }
        }
        break;
      }
    } else {
      grantBoostedSkills(index, roleId);
    }
  }

  public static void setBattleBackground(String resourceName) {
    // Loads the image into the blink overlay shared with the battle view and places it at 0,0.
    KGame.Image2 blinkImg = KGame.ImageLoader.loadImage(resourceName);
    blinkOverlay.setImage(blinkImg);
    blinkOverlay.resetPosition(0, 0);
  }

  private void createCueDialog() {
    // The arguments derive from the screen size. On a 240x320 screen they come to 30, 115, 190 and
    // 20.
    cueDialog = new Toast(30, screenWidth - 125, screenHeight - 130, 20);
  }

  /**
   * Binds the depot to whatever prop and equipment bags are current at this moment.
   */
  private static void createDepot() {
    depot = new StorageScene();
    depot.setPropBag(props);
    depot.setEquipBag(equipment);
  }

  /**
   * Spawns a random count in minCount..maxCount of actors, each with a random config in
   * minConfig..maxConfig.
   */
  public static void spawnEnemies(String resourceName, int minCount, int maxCount, int minConfig, int maxConfig) {
    Actor actor;
    Actor[] spawned = null;
    int count = 0;
    int configId = 0;
    count = KGame.ImageLoader.random(minCount, maxCount);
    spawned = new Actor[count];
    for (int k = 0; k < count; k++) {
      configId = KGame.ImageLoader.random(minConfig, maxConfig);
      actor = new Actor();
      actor.loadConfig(resourceName, configId);
      spawned[k] = actor;
    }
    Actor.layoutActors(spawned, count);
    // Without a battle view, the enemies are built and laid out but not kept anywhere.
    if (battleView != null) {
      battleView.setEntities(spawned);
    }
  }

  /**
   * count is the number of actors, 1 to 3, and each is built from config firstConfig,
   * secondConfig or thirdConfig. With 3 actors the order is swapped so that firstConfig lands in
   * the middle slot. Any other count leaves the array entries null.
   */
  public static void spawnEnemiesAt(String resourceName, int firstConfig, int secondConfig, int thirdConfig, int count) {
    Actor actor;
    Actor[] spawned = null;
    spawned = new Actor[count];
    switch (count) {
    case 1:
      actor = new Actor();
      actor.loadConfig(resourceName, firstConfig);
      spawned[0] = actor;
      break;
    case 2:
      actor = new Actor();
      actor.loadConfig(resourceName, firstConfig);
      spawned[0] = actor;
      actor = new Actor();
      actor.loadConfig(resourceName, secondConfig);
      spawned[1] = actor;
      break;
    case 3:
      actor = new Actor();
      actor.loadConfig(resourceName, firstConfig);
      // With three actors, secondConfig takes slot 0 and thirdConfig slot 2, placing firstConfig
      // in the middle.
      spawned[1] = actor;
      actor = new Actor();
      actor.loadConfig(resourceName, secondConfig);
      spawned[0] = actor;
      actor = new Actor();
      actor.loadConfig(resourceName, thirdConfig);
      spawned[2] = actor;
      break;
    }
    Actor.layoutActors(spawned, count);
    if (battleView != null) {
      battleView.setEntities(spawned);
    }
  }

  private static void createEquipment() {
    equipment = new EquipInventory();
  }

  public static void createBattle() {
    battleView = new Progress();
  }

  /**
   * Must follow createBattle. It must be repeated whenever initGame or resetGame replaces the
   * shared lists, or the battle keeps the old ones.
   */
  public static void initBattle() {
    battleView.setItemList(props);
    battleView.setSkillController(skillController);
    battleView.setActors(actors);
    battleView.setBlinkOverlay(blinkOverlay);
  }

  public final void startEffect(int sceneId, int startState) {
    // Writes the state field directly instead of calling setState, as onEvent does for event 1.
    // The effect is then set up at x 26 and the vertical centre.
    KGame.GameView.state = MIDLET_STATE_FADE;
    effect = new BattleScene(this);
    effect.setSceneId(sceneId);
    effect.setListener(this);
    effect.setup(26, KGame.GameView.getHeight() / 2, startState);
  }

  private static void ensureShop() {
    if (shopScene == null) {
      createShop();
    }
  }

  private static void createShop() {
    shopScene = new TeamScreen();
  }

  private void initGame() {
    // The order matters: actors, bags and skillController are built before addActor, grantSkills
    // and the equipment calls that use them. initGame does not build the team screen or depot;
    // resetScene, ensureShop and ensureDepot do.
    startTime = GameCanvas.nowMillis();
    sceneManager = new GameCanvas(this);
    GameCanvas.loadSlots();
    soundPlayer = MidiPlayer.getInstance();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    charWidth = font.substringWidth("哦", 0, 1);
    screenWidth = KGame.GameView.getWidth();
    screenHeight = KGame.GameView.getHeight();
    graphics = KGame.GameView.getGraphics();
    scriptEngine = ScriptEngine.getInstance();
    // Resumes the engine, which may have been paused by hideNotify, before registering this object
    // and the others under their script names.
    scriptEngine.resume();
    scriptEngine.add(this, "main");
    tempScripts = new ScriptPool();
    scriptEngine.add(tempScripts, "temp");
    map = new Button(this);
    scriptEngine.add(map, "map");
    eventManager = new EventManager();
    scriptEngine.add(eventManager, "event");
    scriptEngine.add(new game.state.GameConfig(), "data");
    purchasePanel = new PurchaseScreen(this, "/message.s");
    // The panel gets currentScript as it stands here, before any script started by this method.
    purchasePanel.channel = currentScript;
    scriptEngine.add(purchasePanel, "noteMessade");
    dialogueBox = new DialogBox();
    dialogueBox.setAnimator(eventManager);
    dialogueBox.loadConfig("/Dialogue.ini");
    dialogueBox.setEventId(10);
    eventManager.setListener(this);
    dialogueBox.setSuspended(true);
    actors = new Vector();
    createProps();
    createEquipment();
    createItems();
    blinkOverlay = new BlinkOverlay();
    // The starting party is member record 193 at index 0 with its first-band skills. The four
    // equipment ids are each added and then equipped on member 0.
    addActor(193);
    grantSkills(0, 193);
    transferredActors = new Vector();
    equipment.addToFreeSlot(170);
    EquipInventory.equipByCode(0, 170);
    equipment.addToFreeSlot(31);
    EquipInventory.equipByCode(0, 31);
    equipment.addToFreeSlot(61);
    EquipInventory.equipByCode(0, 61);
    equipment.addToFreeSlot(76);
    EquipInventory.equipByCode(0, 76);
    // The starting soul count of 10 is overwritten by resetScene, which sets 0.
    CharacterData.setSouls(10);
    createGameData();
    tradeMenu = new ShopScreen();
  }

  /**
   * Pushes the current shared containers into sceneManager. It must run again after any of them is
   * replaced.
   */
  public final void syncLists() {
    sceneManager.skillController = skillController;
    sceneManager.inventory = equipment;
    sceneManager.pageCache = props;
    sceneManager.members = actors;
  }

  private void createMenu() {
    // The menu copies currentScript, is registered as mMenu and starts its own main script right
    // away.
    menu = new MainScreen(this);
    menu.script = currentScript;
    scriptEngine.add(menu, "mMenu");
    menu.runScript("main", false);
  }

  private static void createProps() {
    props = new PageCache();
  }

  public static void resetGame() {
    // Replaces the save object and every shared container with empty ones, leaving no party
    // members. actors is not bound to gameData here; syncGameData does that. An existing depot is
    // kept rather than replaced.
    createGameData();
    createProps();
    createItems();
    createEquipment();
    actors = new Vector();
    createShop();
    gameData.skills = skillController;
    gameData.pages = props;
    gameData.equipment = equipment;
    gameData.partyData = shopScene;
    ensureDepot();
    gameData.depot = depot;
  }

  /**
   * Rebinds gameData to the live containers. The save in saveToSlot needs this so it writes
   * current objects rather than stale ones.
   */
  public static void syncGameData() {
    gameData.actors = actors;
    gameData.skills = skillController;
    gameData.pages = props;
    gameData.equipment = equipment;
    ensureShop();
    gameData.partyData = shopScene;
    ensureDepot();
    gameData.depot = depot;
  }

  private static void createGameData() {
    gameData = new GameSaver();
  }

  private static void addActor(int index) {
    // The party is capped at 4, and a fifth call is ignored without notice. The record at that
    // index in /allRole.db supplies the member's data.
    if (actors.size() < 4) {
      CharacterData p = new CharacterData();
      p.loadRecord("/allRole.db", index);
      actors.addElement(p);
    }
  }

  private static void createItems() {
    // Replaces only the skill controller.
    skillController = new SkillController();
  }

  /**
   * Alternate skill table used for advanced-job members, with the same level bands and length
   * checks as grantSkills but different skill ids.
   */
  public static void grantBoostedSkills(int index, int roleId) {
    int level = ((CharacterData) actors.elementAt(index)).getLevel();
    StatBlock[] skills = SkillController.getSkills(index);
    switch (roleId) {
    case 200:
      if (level >= 1 && level < 8) {
        if (skills.length < 1) {
          skillController.addSkill(index, 36);
          SkillController.getSkills(index)[0].setAnnounced(true);
          StatBlock.resetNewSkillCount(0);
        }
      } else if (level >= 8 && level < 15) {
        if (skills.length == 1) {
          skillController.addSkill(index, 37);
        }
      } else if (level >= 15 && level < 40) {
        if (skills.length == 2) {
          skillController.addSkill(index, 38);
        }
      } else if (level >= 40) {
        if (skills.length == 3) {
          skillController.addSkill(index, 39);
        }
      }
      break;
    // As in grantSkills, the lead member gets skill 48 extra at the first band. Its later bands
    // expect one more skill than other members with this role.
    case 193:
      if (level >= 1 && level < 8) {
        if (skills.length < 1) {
          if (index == 0) {
            skillController.addSkill(index, 48);
            skillController.addSkill(index, 24);
            SkillController.getSkills(index)[0].setAnnounced(true);
            SkillController.getSkills(index)[1].setAnnounced(true);
            StatBlock.resetNewSkillCount(0);
          } else {
            skillController.addSkill(index, 24);
            SkillController.getSkills(index)[0].setAnnounced(true);
            StatBlock.resetNewSkillCount(0);
          }
        }
      } else if (level >= 8 && level < 15) {
        final int expected = (index == 0) ? 2 : 1;
        if (skills.length == expected) {
          skillController.addSkill(index, 25);
        }
      } else if (level >= 15 && level < 40) {
        final int expected = (index == 0) ? 3 : 2;
        if (skills.length == expected) {
          skillController.addSkill(index, 26);
        }
      } else if (level >= 40) {
        final int expected = (index == 0) ? 4 : 3;
        if (skills.length == expected) {
          skillController.addSkill(index, 27);
        }
      }
      break;
    case 194:
      if (level >= 1 && level < 8) {
        if (skills.length < 1) {
          skillController.addSkill(index, 28);
          SkillController.getSkills(index)[0].setAnnounced(true);
          StatBlock.resetNewSkillCount(0);
        }
      } else if (level >= 8 && level < 15) {
        if (skills.length == 1) {
          skillController.addSkill(index, 29);
        }
      } else if (level >= 15 && level < 40) {
        if (skills.length == 2) {
          skillController.addSkill(index, 30);
        }
      } else if (level >= 40) {
        if (skills.length == 3) {
          skillController.addSkill(index, 31);
        }
      }
      break;
    // Like grantSkills' case 196, this one grants two skills at the first band and has no 8..14
    // band.
    case 196:
      if (level >= 1 && level < 8) {
        if (skills.length < 1) {
          skillController.addSkill(index, 32);
          skillController.addSkill(index, 33);
          SkillController.getSkills(index)[0].setAnnounced(true);
          SkillController.getSkills(index)[1].setAnnounced(true);
          StatBlock.resetNewSkillCount(0);
        }
      } else if (level >= 15 && level < 40) {
        if (skills.length == 2) {
          skillController.addSkill(index, 34);
        }
      } else if (level >= 40) {
        if (skills.length == 3) {
          skillController.addSkill(index, 35);
        }
      }
      break;
    // Unlike the other cases, this first if is not chained with else, so the 8..14 check also runs
    // after a first-band grant. That has no effect in practice, because level cannot be in both
    // ranges at once.
    case 208:
      if (level >= 1 && level < 8) {
        if (skills.length < 1) {
          skillController.addSkill(index, 40);
          SkillController.getSkills(index)[0].setAnnounced(true);
          StatBlock.resetNewSkillCount(0);
        }
      }
      if (level >= 8 && level < 15) {
        if (skills.length == 1) {
          skillController.addSkill(index, 41);
        }
      } else if (level >= 15 && level < 40) {
        if (skills.length == 2) {
          skillController.addSkill(index, 42);
        }
      } else if (level >= 40) {
        if (skills.length == 3) {
          skillController.addSkill(index, 43);
        }
      }
      break;
    case 224:
      if (level >= 1 && level < 8) {
        if (skills.length < 1) {
          skillController.addSkill(index, 44);
          SkillController.getSkills(index)[0].setAnnounced(true);
          StatBlock.resetNewSkillCount(0);
        }
      } else if (level >= 8 && level < 15) {
        if (skills.length == 1) {
          skillController.addSkill(index, 45);
        }
      } else if (level >= 15 && level < 40) {
        if (skills.length == 2) {
          skillController.addSkill(index, 46);
        }
      } else if (level >= 40) {
        if (skills.length == 3) {
          skillController.addSkill(index, 47);
        }
      }
      break;
    }
  }

  private static boolean hasEquipItem(int equipId) {
    // True when any member's equipment list holds an item with that id. Lists are checked member
    // by member, and the method stops at the first hit.
    for (int idx = 0; idx < actors.size(); idx++) {
      boolean found = false;
      Vector items = new Vector();
      switch (idx) {
      case 0:
        items = EquipInventory.member0Items;
        break;
      case 1:
        items = EquipInventory.member1Items;
        break;
      case 2:
        items = EquipInventory.member2Items;
        break;
      case 3:
        items = EquipInventory.member3Items;
        break;
      }
      for (int scan = 0; scan < items.size(); scan++) {
        if (((EquipItem) items.elementAt(scan)).getId() == equipId) {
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

  private static boolean hasPropItem(int propId) {
    // Same scan as hasEquipItem, run over the PageCache page lists and matching on prop id.
    for (int idx = 0; idx < actors.size(); idx++) {
      boolean found = false;
      Vector pages = new Vector();
      switch (idx) {
      case 0:
        pages = PageCache.member0Pages;
        break;
      case 1:
        pages = PageCache.member1Pages;
        break;
      case 2:
        pages = PageCache.member2Pages;
        break;
      case 3:
        pages = PageCache.member3Pages;
        break;
      }
      for (int scan = 0; scan < pages.size(); scan++) {
        if (((TitledIndex) pages.elementAt(scan)).getPropId() == propId) {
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
   * Each party member owns one prop page list (member0Pages..member3Pages); the bag counts as full only when
   * every member's list holds exactly 10 entries. With 2 members, member 0's list at 10 and member 1's at 9 gives
   * false. A party size outside 1..4 always reports not full.
   */
  public static boolean isPropFull() {
    boolean full;
    if (props != null) {
      switch (actors.size()) {
      case 1:
        full = PageCache.member0Pages.size() == 10;
        break;
      case 2:
        full = PageCache.member0Pages.size() == 10 && PageCache.member1Pages.size() == 10;
        break;
      case 3:
        full = PageCache.member0Pages.size() == 10 && PageCache.member1Pages.size() == 10 && PageCache.member2Pages.size() == 10;
        break;
      case 4:
        full = PageCache.member0Pages.size() == 10 && PageCache.member1Pages.size() == 10 && PageCache.member2Pages.size() == 10 && PageCache.member3Pages.size() == 10;
        break;
      default:
        full = false;
      }
      props.full = full;
    }
    // The result is cached in props.full, so when props is null this line dereferences it and
    // throws rather than returning a value.
    return props.full;
  }

  private static void showResult(int purchaseType) {
    // Sets the reward flag and purchase type, starts the panel's main request, then switches to
    // the purchase state. The panel's own state is left as it is, so whether the map is drawn
    // beneath it depends on that state.
    rewardOfferShown = true;
    PurchaseScreen.purchaseType = purchaseType;
    purchasePanel.startRequest("main", false);
    KGame.GameView.setState(MIDLET_STATE_PURCHASE);
  }

  /**
   * Level exactly 20 or 40 triggers the reward panel (purchase types 12 and 13), gated by
   * CharacterData.isLevel20Unlocked and isLevel40Unlocked. Each qualifying member calls
   * showResult again, so the last one decides the purchase type shown.
   */
  public static void checkLevelRewards() {
    // The level must match 20 or 40 exactly. This method does not set the unlocked flags itself.
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getLevel() == 20) {
        if (!CharacterData.isLevel20Unlocked()) {
          showResult(12);
        }
      } else if (((CharacterData) actors.elementAt(idx)).getLevel() == 40 && !CharacterData.isLevel40Unlocked()) {
        showResult(13);
      }
    }
  }

  public final void rawKeyPressed(int keyCode) {
    // Key events go straight to Widget's static dispatch, whatever the game state.
    Widget.dispatchKeyPressed(keyCode);
  }

  public final void rawKeyReleased(int keyCode) {
    Widget.dispatchKeyReleased(keyCode);
  }

  public final void quitGame() {
    super.quitGame();
  }

  /**
   * Event 3 ends an effect: it resumes the script that started it, and slot 1 drops the effect
   * while slot 0 shows the loading text. Events 4, 5 and 7 drop the effect and move to battle, map
   * or the result page.
   */
  public final void onEvent(int eventId, int slot, int listener, int data) {
    // Event 10 comes from the dialogue box (its event id is set in initGame). With listener 1 it
    // reports the chosen slot.
    if (eventId == 10) {
      if (listener == 1) {
        selectedIndex = slot;
      }
      return;
    }
    if (eventId == 1) {
      // Event 1 is the logo view finishing. The view is dropped, the menu is built and the state
      // moves to title.
      logoView = null;
      createMenu();
      KGame.GameView.state = MIDLET_STATE_TITLE;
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
      KGame.GameView.setState(MIDLET_STATE_RESULT);
    }
  }

  /**
   * Sets state 1 and refills HP and MP to their maximums without checking the current state.
   * reviveActors filters out state 3 before calling this.
   */
  public static void resetActor(int index) {
    ((CharacterData) actors.elementAt(index)).setState(1);
    ((CharacterData) actors.elementAt(index)).setHp(((CharacterData) actors.elementAt(index)).getMaxHp());
    ((CharacterData) actors.elementAt(index)).setMp(((CharacterData) actors.elementAt(index)).getMaxMp());
  }

  public static String getSaveTag() {
    return SaveThread.saveTag;
  }

  /**
   * Each member not in state 3 loses one HP, but HP never drops below 1, so a member at 1
   * stays at 1.
   */
  public static void decreaseActorHp() {
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getState() != 3) {
        ((CharacterData) actors.elementAt(idx)).addHp(-1);
        if (((CharacterData) actors.elementAt(idx)).getHp() <= 1) {
          ((CharacterData) actors.elementAt(idx)).setHp(1);
        }
      }
    }
  }

  /**
   * Reports whether any party member's job equals jobId, stopping at the first match.
   */
  private static boolean hasActorWork(int jobId) {
    for (int idx = 0; idx < actors.size(); idx++) {
      if (((CharacterData) actors.elementAt(idx)).getJob() == jobId) {
        return true;
      }
    }
    return false;
  }

  public static void ensureDepot() {
    // Creates the depot only when none exists, so an existing depot keeps its stored goods.
    if (depot == null) {
      createDepot();
      depot.setPropBag(props);
      depot.setEquipBag(equipment);
    }
  }

  public static void setScript(MessageStream stream) {
    currentScript = stream;
  }

  public final void showNotify() {
    // Reverses hideNotify: it restores the saved volume level, replays currentMusic and resumes
    // the script engine.
    paused = false;
    GameCanvas.volumeLevel = savedLevel;
    playMusic(currentMusic);
    super.onShow();
    scriptEngine.resume();
  }

  public static void playMusic(String musicPath) {
    // previousMusic takes the old current track before the new one is set. Playing A then B leaves
    // previous A, and upMusic then plays A with previous B, so calling upMusic twice flips between
    // the two tracks.
    if (soundPlayer != null) {
      previousMusic = currentMusic;
      currentMusic = musicPath;
      soundPlayer.play(musicPath, -1);
    }
  }

  public static void saveToSlot(String slotName) {
    // The map is saved first. syncGameData then rebinds gameData to the live containers before the
    // party, goods, hire and other records are written under the same slot name.
    map.saveGame(slotName);
    map.saveMap(slotName);
    syncGameData();
    gameData.saveActorRms(slotName);
    gameData.saveActorGoods(slotName);
    gameData.saveHire(slotName);
    gameData.saveOtherRms(slotName);
  }
}
