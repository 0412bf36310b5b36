/*
 * Drives a full-screen transition and loading scene: curtain bands that close or open over the
 * screen, and a progress bar that paces multi-step work for starting a battle, loading a save or
 * writing one. The owner configures it through setup, setSize, setDuration, setListener,
 * setSceneId and setState, then calls update and render each frame. update advances elapsed or
 * progress according to state, runs one piece of loading or saving work at fixed progress values,
 * and reports completion through the listener's onEvent with the scene id. render draws curtains
 * for states 0 and 1 and the bar otherwise, reading the same fields update changes, while the
 * static recordName, pendingName and mode are set from outside.
 */
package app.game;

import battle.CharacterData;
import battle.HudPainter;

import java.io.IOException;
import java.util.Vector;

public final class BattleScene
{
  /**
   * Bar fill width in pixels; it grows by 7 per update in states 2 to 4, so it only ever equals
   * multiples of 7, which is why every work step below is keyed to one.
   */
  private int progress;
  /**
   * 0 closes curtains, 1 opens them, 2 loads a battle, 3 loads a saved game, 4 saves; any other
   * value does nothing in update and draws the bar in render.
   */
  private int state;
  private int height;
  private int width;
  private KGame.GameHandler listener;
  private KGame.Image2 frontImage;
  private KGame.Image2 backImage;
  private GameWorld owner;
  private int sceneId;
  private int originX;
  private int originY;
  /**
   * Slot suffix used by every load step in state 3.
   */
  public static String recordName;
  /**
   * Time accumulator that update divides by 1000 while closing and by 800 while opening to get the
   * curtain offset in pixels.
   */
  private int elapsed;
  private int curtainOffset;
  /**
   * Amount added to or removed from elapsed per update; it stays 0 until setDuration sets it, and
   * at 0 the curtains never move.
   */
  private int tickDelta;
  /**
   * Curtain direction for states 0 and 1: 0 bands come from left and right, 1 from top and bottom,
   * 2 from all four sides.
   */
  public static int mode;
  /**
   * Slot suffix used by every save step in state 4.
   */
  public static String pendingName;

  public BattleScene(GameWorld owner)
  {
    this.owner = owner;
  }
  /**
   * Keeps the given state and takes both bar images from HudPainter; the bar's left edge is fixed
   * at 26 and x is not read, while y becomes its top.
   */
  public final void setup(int x, int y, int state) {
    this.state = state;

    this.originX = 26;
    this.originY = y;
    this.frontImage = HudPainter.bar1Image; this.backImage = HudPainter.bar2Image;
  }
  public final void update()
  {
    // state 0: curtains close
    if (this.state == 0) {
      // With tickDelta 15000 the offset grows 15 pixels per update; for width 240 in mode 0 the
      // threshold is 122, first passed on the ninth update at offset 135, and the event repeats on
      // every later update while state stays 0.
      this.elapsed += this.tickDelta;
      this.curtainOffset = (this.elapsed / 1000);
      if (mode == 0) {
        if (this.curtainOffset > this.width / 2 + 2) {
          this.listener.onEvent(this.sceneId, this.state, 0, 0);
        }
      } else if (mode == 1) {
        if (this.curtainOffset > this.height / 2 + 2) {
          this.listener.onEvent(this.sceneId, this.state, 0, 0);
        }
      } else if ((mode == 2) && 
        (this.curtainOffset > this.height / 2 + 2)) {
        this.listener.onEvent(this.sceneId, this.state, 0, 0);
      }

    }
    // state 1: curtains open
    else if (this.state == 1) {
      // Opening counts down from the value setState preloaded. For width 240 that is 120000,
      // giving offset 150; integer division yields -3 only once elapsed is -2400 or lower, which
      // takes nine steps of 15000.
      this.elapsed -= this.tickDelta;
      this.curtainOffset = (this.elapsed / 800);
      if (this.curtainOffset < -2) this.listener.onEvent(this.sceneId, this.state, 0, 0);
    } else if (this.state == 2) {
      // battle loading, one step at each fixed progress value
      this.progress += 7;

      // Creation and view setup at 14 come before initialisation at 21, background at 28 and
      // enemies at 35.
      if (this.progress == 14) {
        GameWorld.createBattle();
        GameWorld.battleView.init();
        return;
      }

      if (this.progress == 21) {
        GameWorld.initBattle();
        return;
      }

      if (this.progress == 28) {
        GameWorld.setBattleBackground(this.owner.fightBackground);
        return;
      }

      if (this.progress == 35) {
        // fightMode 1 uses the spawnEnemies call, 2 uses spawnEnemiesAt with the boss type and id;
        // any other fightMode spawns nothing here.
        switch (this.owner.fightMode) {
        case 1:
          GameWorld.spawnEnemies("/enemy.db", this.owner.fightParam6, this.owner.fightParam5, this.owner.fightParam3, this.owner.fightParam2);
          break;
        case 2:
          GameWorld.spawnEnemiesAt("/enemy.db", this.owner.fightParam4, this.owner.fightBossType, this.owner.fightBossId, this.owner.fightParam1);
        }
        return;
      }

      if (this.progress == 42) {
        battle.BattleScene.arrowSprite = Button.loadFile("/picture/arrow.sprite", "/picture/arrow.png");
        battle.BattleScene.hitSprite = Button.loadFile("/picture/attack0.sprite", "/picture/attack0.png");
        battle.BattleScene.critSprite = Button.loadFile("/picture/treason.sprite", "/picture/treason.png");
        battle.BattleScene.deathSprite = Button.loadFile("/diedEnemy.sprite", "/diedEnemy.png");
        return;
      }

      if (this.progress == 49) {
        battle.SkillController.skillSprite = Button.loadFile("/picture/skill.sprite", "/picture/skill.png");

        return;
      }

      // The same fightMode split picks the music; other modes start none.
      if (this.progress == 105) {
        switch (this.owner.fightMode) {
        case 1:
          GameWorld.playMusic("/music/npcFight.mid");
          break;
        case 2:
          GameWorld.playMusic("/music/bossFight.mid");
        }
        return;
      }

      // Once the bar is full, progress returns to 0 for the next use and the event reports state 0
      // instead of this.state.
      if (this.progress > this.frontImage.getWidth()) {
        this.progress = 0;
        this.listener.onEvent(this.sceneId, 0, 0, 0);
      }

    }
    // state 3: loading a saved game
    else if (this.state == 3) {
      // Steps run in this order: script cleared and map loaded at 21, save at 42, party at 56,
      // goods at 70, hire at 105, other records at 140; progress passes each value once, so each
      // runs once.
      this.progress += 7;
      if (this.progress == 21) {
        GameWorld.clearScript(null);
        GameWorld.map.loadMap(recordName);
      } else if (this.progress == 42) {
        GameWorld.map.loadSave(recordName);
      } else if (this.progress == 56) {
        GameWorld.resetGame();
        KGame.RecordFile reader = new KGame.RecordFile();
        // The record name is "actorRms" followed by recordName; if it cannot be opened only a log
        // line is printed and the later steps still run.
        boolean opened = reader.open(new StringBuffer().append("actorRms").append(recordName).toString(), 1);
        if (opened) {
          try {
            // Each actor's fields are read in a fixed order that must match the writer exactly.
            // Reordering any read shifts every later field.
            int count = reader.readInt();
            int[] levels = new int[count];
            int[] states = new int[count];
            int[] jobs = new int[count];
            int[] hps = new int[count];
            int[] mps = new int[count];
            int[] attacks = new int[count];
            int[] defenses = new int[count];
            int[] magicAttacks = new int[count];
            int[] magicDefenses = new int[count];
            int[] experiences = new int[count];
            String[] names = new String[count];
            int[] portraitIndexes = new int[count];
            int[] nameIndexes = new int[count];
            int[] jobIcons = new int[count];
            int[] maxHps = new int[count];
            int[] maxMps = new int[count];
            int[] critRates = new int[count];
            int[] unusedStats = new int[count];
            int[] unbuffedDefenses = new int[count];
            int[] unbuffedMagicDefenses = new int[count];
            boolean[] advancedJobFlags = new boolean[count];
            int[] baseHps = new int[count];
            int[] baseMps = new int[count];
            int[] exps = new int[count];
            int[] paralyses = new int[count];
            int[] confusions = new int[count];
            int[] poisons = new int[count];
            int[] baseAttacks = new int[count];
            int[] baseDefenses = new int[count];
            int[] baseMagicAttacks = new int[count];
            int[] baseMagicDefenses = new int[count];
            int[] weaknesses = new int[count];
            int[] dodges = new int[count];
            int[] baseDodges = new int[count];
            int[] pendings = new int[count];
            int[] magicDodges = new int[count];
            int[] accuracies = new int[count];
            boolean[] faintShownFlags = new boolean[count];
            Vector actorList = new Vector();
            int index = 0;
            while (index < count) {
              CharacterData actor = new CharacterData();
              actor.setLevel(levels[index] = reader.readInt());
              actor.setState(states[index] = reader.readInt());
              actor.setJob(jobs[index] = reader.readInt());
              actor.setHp(hps[index] = reader.readInt());
              actor.setMp(mps[index] = reader.readInt());
              actor.setAttack(attacks[index] = reader.readInt());
              actor.setDefense(defenses[index] = reader.readInt());
              actor.setMagicAttack(magicAttacks[index] = reader.readInt());
              actor.setMagicDefense(magicDefenses[index] = reader.readInt());
              actor.setExperience(experiences[index] = reader.readInt());
              actor.setName(names[index] = reader.readString());
              actor.setPortraitIndex(portraitIndexes[index] = reader.readInt());
              actor.setNameIndex(nameIndexes[index] = reader.readInt());
              actor.setJobIcon(jobIcons[index] = reader.readInt());
              actor.setMaxHp(maxHps[index] = reader.readInt());
              actor.setMaxMp(maxMps[index] = reader.readInt());
              // unusedStat is read before critRate, the reverse of the array declarations above,
              // so the stream order is the order of these calls.
              actor.setUnusedStat(unusedStats[index] = reader.readInt());
              actor.setCritRate(critRates[index] = reader.readInt());
              actor.setUnbuffedDefense(unbuffedDefenses[index] = reader.readInt());
              actor.setUnbuffedMagicDefense(unbuffedMagicDefenses[index] = reader.readInt());
              actor.setPoison(poisons[index] = reader.readInt());
              actor.setExp(exps[index] = reader.readInt());
              actor.setParalysis(paralyses[index] = reader.readInt());
              actor.setConfusion(confusions[index] = reader.readInt());
              actor.setAdvancedJob(advancedJobFlags[index] = reader.readBoolean());
              actor.setBaseHp(baseHps[index] = reader.readInt());
              actor.setBaseMp(baseMps[index] = reader.readInt());
              actor.setBaseAttack(baseAttacks[index] = reader.readInt());
              actor.setBaseMagicAttack(baseMagicAttacks[index] = reader.readInt());
              actor.setBaseDefense(baseDefenses[index] = reader.readInt());
              actor.setBaseMagicDefense(baseMagicDefenses[index] = reader.readInt());
              actor.setWeakness(weaknesses[index] = reader.readInt());
              actor.setDodge(dodges[index] = reader.readInt());
              actor.setBaseDodge(baseDodges[index] = reader.readInt());
              actor.setPending(pendings[index] = reader.readInt());
              actor.setMagicDodge(magicDodges[index] = reader.readInt());
              actor.setAccuracy(accuracies[index] = reader.readInt());
              actor.setFaintShown(faintShownFlags[index] = reader.readBoolean());
              actorList.addElement(actor);

              index++;
            }
            // The actor list is replaced only after every actor has been read. An IOException
            // partway through leaves the empty list of resetGame and is printed.
            GameWorld.actors = actorList;
            // After the actors come shared totals: gold, red stones, souls and two unlock flags,
            // in that order.
            CharacterData.setGold(reader.readInt());
            CharacterData.setRedStones(reader.readInt());
            CharacterData.setSouls(reader.readInt());
            CharacterData.setLevel20Unlocked(reader.readBoolean());
            CharacterData.setLevel40Unlocked(reader.readBoolean());

            reader.close();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
        else {
          KGame.Log.print("读取失败");
        }
      } else if (this.progress == 70) {
        GameSaver.loadActorGoods(recordName);
      } else if (this.progress == 105) {
        GameWorld.gameData.loadHire(recordName);
      } else if (this.progress == 140) {
        GameWorld.gameData.loadOtherRms(recordName);
      } else if (this.progress > this.frontImage.getWidth()) {
        this.progress = 0;
        this.listener.onEvent(this.sceneId, 0, 0, 0);
      }
    // state 4: saving the game
    } else if (this.state == 4) {
      this.progress += 7;
      if (this.progress == 14) {
        // This test is a plain if, but no later branch matches 14, so only saveSlots runs on that
        // frame.
        GameCanvas.saveSlots();
      }
      if (this.progress == 28) {
        GameWorld.map.saveMap(pendingName);
      } else if (this.progress == 42) {
        GameWorld.map.saveGame(pendingName);
      } else if (this.progress == 49) {
        // syncGameData runs at 49, before every gameData save from 56 to 84.
        GameWorld.syncGameData();
      } else if (this.progress == 56) {
        GameWorld.gameData.saveActorRms(pendingName);
      } else if (this.progress == 70) {
        GameWorld.gameData.saveActorGoods(pendingName);
      } else if (this.progress == 77) {
        GameWorld.gameData.saveHire(pendingName);
      } else if (this.progress == 84) {
        GameWorld.gameData.saveOtherRms(pendingName);
      } else if (this.progress > this.frontImage.getWidth()) {
        this.progress = 0;
        this.listener.onEvent(this.sceneId, 0, 0, 0);
      }
    }
  }

  public final void render(KGame.Graphics2 g)
  {
    g.resetClip();
    g.setColor(KGame.Graphics2.FILL_COLOR);
    // Mode 0 example with offset 20 on width 240: a solid band over 0 to 20, stripes over 25 to 32
    // and 35 to 38, mirrored as 220 to 240, 208 to 215 and 202 to 205.
    if (this.state < 2) { if (mode == 0) {
        int offset = this.curtainOffset;
        g.fillRect(0, 0, offset, this.height);
        g.fillRect(offset + 5, 0, 7, this.height);
        g.fillRect(offset + 15, 0, 3, this.height);
        g.fillRect(this.width - offset - 12, 0, 7, this.height);
        g.fillRect(this.width - offset - 18, 0, 3, this.height);
        g.fillRect(this.width - offset, 0, offset, this.height);
      } else if (mode == 1) {
        int offset = this.curtainOffset;
        g.fillRect(0, 0, this.width, offset);
        g.fillRect(0, offset + 5, this.width, 7);
        g.fillRect(0, offset + 15, this.width, 3);
        g.fillRect(0, this.height - offset - 12, this.width, 7);
        g.fillRect(0, this.height - offset - 18, this.width, 3);
        g.fillRect(0, this.height - offset, this.width, offset);
      } else if (mode == 2) {
        // Mode 2 derives both offsets from elapsed directly, so side bands use the 800 scale and
        // top and bottom bands the 1000 scale in either curtain state.
        int horizontal = this.elapsed / 800;

        int vertical = this.elapsed / 1000;

        g.fillRect(0, 0, horizontal, this.height);
        g.fillRect(horizontal + 5, 0, 7, this.height);
        g.fillRect(horizontal + 15, 0, 3, this.height);
        g.fillRect(this.width - horizontal - 12, 0, 7, this.height);
        g.fillRect(this.width - horizontal - 18, 0, 3, this.height);
        g.fillRect(this.width - horizontal, 0, horizontal, this.height);

        g.fillRect(0, 0, this.width, vertical);
        g.fillRect(0, vertical + 5, this.width, 7);
        g.fillRect(0, vertical + 15, this.width, 3);
        g.fillRect(0, this.height - vertical - 12, this.width, 7);
        g.fillRect(0, this.height - vertical - 18, this.width, 3);
        g.fillRect(0, this.height - vertical, this.width, vertical);
      }
    }
    else {
      // The whole screen is filled with the fill colour behind the bar.
      g.fillRect(0, 0, GameWorld.screenWidth, GameWorld.screenHeight);

      // progress bar: the front image is clipped to the current progress
      g.setClip(this.originX + 16, this.originY + 6, this.progress, this.frontImage.getHeight());

      g.drawImage(this.frontImage, this.originX + 16, this.originY + 6, 20);

      g.resetClip();

      // The back image is drawn after the clip is reset, 16 pixels left and 6 above the fill, so
      // it lies over the front image.
      g.drawImage(this.backImage, this.originX, this.originY, 20);
      if (HudPainter.flySprite != null) {
        HudPainter.flySprite.nextFrame();
        // The sprite advances one frame per render and rides the fill edge at originX + 10 +
        // progress.
        HudPainter.flySprite.paint(g, this.originX + 10 + this.progress, this.originY + 17);
      }
    }
  }

  public final void setState(int state)
  {
    this.state = state;
    // Entering 0 restarts closing from zero; entering 1 preloads half the relevant dimension times
    // 1000, which update divides by 800, so opening starts past the half-way offset. States 2 to 4
    // leave elapsed and progress untouched.
    if (this.state == 0) {
      this.elapsed = 0;
    }
    else if (this.state == 1)
      if (mode == 0) {
        this.elapsed = (this.width * 1000 / 2);
      } else if (mode == 1) {
        this.elapsed = (this.height * 1000 / 2);
      } else if (mode == 2)
        this.elapsed = (this.height * 1000 / 2);
  }

  public final void setListener(KGame.GameHandler listener)
  {
    this.listener = listener;
  }

  public final void setSceneId(int sceneId)
  {
    this.sceneId = sceneId;
  }

  public final void setDuration(int duration)
  {
    // Unless GameCanvas.verify14() returns true, the step becomes 15000 and the duration argument
    // is not read.
    if (GameCanvas.verify14()) return;
    this.tickDelta = 15000;
  }

  public final void setSize(int width, int height)
  {
    // When verify14 returns true the previous size stays, so the curtain thresholds in update keep
    // using the old width and height.
    if (GameCanvas.verify14()) return;
    this.width = width;
    this.height = height;
  }
}
