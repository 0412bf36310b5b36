/*
 * Persists game progress into four tagged record stores and reads them back into the running game.
 * Each save method deletes the store named by a fixed prefix plus the tag, reopens it with mode 6,
 * writes values in a fixed order and closes it. The matching loader opens it with mode 1 and reads
 * back in that same order. No field names or versions are stored, so any field added, removed or
 * reordered on one side must change on the other too. Loaders replace shared static state on
 * GameWorld, TeamScreen, BattleScene, Button and GameCanvas, plus the depot and partyData held
 * here. On an IOException the trace is printed and the close call that follows the reads or writes
 * is skipped.
 */
package app.game;

import KGame.Log;
import KGame.RecordFile;
import battle.BattleScene;
import battle.CharacterData;
import battle.EquipInventory;
import battle.EquipItem;
import battle.PageCache;
import battle.SkillController;
import battle.StatBlock;
import app.storage.StorageScene;

import java.io.IOException;
import java.util.Vector;

/**
 * The instance methods read actors, depot or partyData, so those fields must be set before they
 * are called; loadActorGoods and loadActor are static and use none of them.
 */
public final class GameSaver {
    /**
     * Holds CharacterData entries. Its size is the member count written at the head of the
     * actorGoods and actorRms stores, and index i in every per-member loop means element i here.
     */
    Vector actors;
    /**
     * Supplies money and the propIds and equipIds Vectors of decimal-digit strings that go to the
     * otherRms store.
     */
    StorageScene depot;
    EquipInventory equipment;
    /**
     * Only its owned int array is written to the hire store and replaced from it.
     */
    TeamScreen partyData;
    PageCache pages;
    SkillController skills;

    /**
     * Writes five per-member sections. Each section loops over every member before the next
     * section begins, so a reader must consume all members' skill ids before any skill stats. Each
     * member's block starts with its own length. For example, two members with skill ids {3, 7}
     * and {} write 2, 2, 3, 7, 0 before the stats section.
     */
    public final void saveActorGoods(String tag) {
        RecordFile store = new RecordFile();
        // The old store is deleted before the open so the write starts from a new store under the
        // same name; tag "2" gives "actorGoods2".
        RecordFile.delete(new StringBuffer().append("actorGoods").append(tag).toString());
        store.open(new StringBuffer().append("actorGoods").append(tag).toString(), 6);
        try {
            store.writeInt(this.actors.size());
            for (int i = 0; i < this.actors.size(); i++) {
                // Skill ids come from a static SkillController lookup by member index, not from
                // the skills field.
                int[] ids = SkillController.getSkillIds(i);
                store.writeInt(ids.length);
                for (int j = 0; j < ids.length; j++) {
                    store.writeInt(ids[j]);
                }
            }
            for (int i = 0; i < this.actors.size(); i++) {
                // Each skill writes seven ints and then the announced flag; loadActorGoods sets
                // them back in this order.
                StatBlock[] stats = SkillController.getSkills(i);
                store.writeInt(stats.length);
                for (int j = 0; j < stats.length; j++) {
                    store.writeInt(stats[j].getBaseMpCost());
                    store.writeInt(stats[j].getPhysicalPercent());
                    store.writeInt(stats[j].getMagicPercent());
                    store.writeInt(stats[j].getLevel());
                    store.writeInt(stats[j].getNextLevelProficiency());
                    store.writeInt(stats[j].getMpCost());
                    store.writeInt(stats[j].getProficiency());
                    store.writeBoolean(stats[j].isAnnounced());
                }
            }
            for (int i = 0; i < this.actors.size(); i++) {
                int[] ids = PageCache.getPageIds(i);
                store.writeInt(ids.length);
                for (int j = 0; j < ids.length; j++) {
                    store.writeInt(ids[j]);
                }
            }
            for (int i = 0; i < this.actors.size(); i++) {
                // Pairs are written from two parallel arrays, but only the first array's length is
                // recorded. getEquippedSlots(i) must therefore return at least as many entries as
                // getItemCodes(i), or the index throws ArrayIndexOutOfBoundsException.
                int[] counts = EquipInventory.getItemCodes(i);
                int[] types = EquipInventory.getEquippedSlots(i);
                store.writeInt(counts.length);
                for (int j = 0; j < counts.length; j++) {
                    store.writeInt(counts[j]);
                    store.writeInt(types[j]);
                }
            }
            for (int i = 0; i < this.actors.size(); i++) {
                // Each item writes nine ints, starting with its id.
                EquipItem[] items = EquipInventory.getItems(i);
                store.writeInt(items.length);
                for (int j = 0; j < items.length; j++) {
                    store.writeInt(items[j].getId());
                    store.writeInt(items[j].getAttack());
                    store.writeInt(items[j].getDefense());
                    store.writeInt(items[j].getMagicDefense());
                    store.writeInt(items[j].getMagicAttack());
                    store.writeInt(items[j].getLevel());
                    store.writeInt(items[j].getDodge());
                    store.writeInt(items[j].getMagicDodge());
                    store.writeInt(items[j].getDurability());
                }
            }
            // Reached only when every write succeeded.
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves hired partners (label, index, level per entry), the owned-id array, music names, the
     * last sound id and GameCanvas.volumeLevel.
     */
    public final void saveHire(String tag) {
        RecordFile store = new RecordFile();
        RecordFile.delete(new StringBuffer().append("hire").append(tag).toString());
        store.open(new StringBuffer().append("hire").append(tag).toString(), 6);
        try {
            // Each partner entry is one string followed by two ints, and the count comes first so
            // loadHire can size its loop.
            store.writeInt(TeamScreen.partners.size());
            for (int i = 0; i < TeamScreen.partners.size(); i++) {
                store.writeString(((MenuItem) TeamScreen.partners.elementAt(i)).label);
                store.writeInt(((MenuItem) TeamScreen.partners.elementAt(i)).partnerNumber);
                store.writeInt(((MenuItem) TeamScreen.partners.elementAt(i)).level);
            }
            store.writeInt(this.partyData.owned.length);
            for (int i = 0; i < this.partyData.owned.length; i++) {
                store.writeInt(this.partyData.owned[i]);
            }
            // A null music name is stored as an empty string, so after loadHire the field holds ""
            // rather than null.
            store.writeString(GameWorld.currentMusic == null ? "" : GameWorld.currentMusic);
            store.writeString(GameWorld.previousMusic == null ? "" : GameWorld.previousMusic);
            store.writeInt(GameWorld.musicVolume);
            store.writeInt(GameCanvas.volumeLevel);
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes 38 values per member in the order below: 35 ints, the name string and two flags.
     * After the loop come five values read from static CharacterData getters.
     */
    public final void saveActorRms(String tag) {
        RecordFile store = new RecordFile();
        RecordFile.delete(new StringBuffer().append("actorRms").append(tag).toString());
        store.open(new StringBuffer().append("actorRms").append(tag).toString(), 6);
        try {
            // Only the member count is written. Member records have no length of their own, so a
            // reader must follow the field order exactly.
            store.writeInt(this.actors.size());
            for (int i = 0; i < this.actors.size(); i++) {
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getLevel());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getState());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getJob());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getHp());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getMp());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getAttack());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getDefense());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getMagicAttack());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getMagicDefense());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getExperience());
                store.writeString(((CharacterData) this.actors.elementAt(i)).getName());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getPortraitIndex());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getNameIndex());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getJobIcon());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getMaxHp());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getMaxMp());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getUnusedStat());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getCritRate());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getUnbuffedDefense());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getUnbuffedMagicDefense());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getPoison());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getExp());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getParalysis());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getConfusion());
                store.writeBoolean(((CharacterData) this.actors.elementAt(i)).isAdvancedJob());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getBaseHp());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getBaseMp());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getBaseAttack());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getBaseMagicAttack());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getBaseDefense());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getBaseMagicDefense());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getWeakness());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getDodge());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getBaseDodge());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getPending());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getMagicDodge());
                store.writeInt(((CharacterData) this.actors.elementAt(i)).getAccuracy());
                store.writeBoolean(((CharacterData) this.actors.elementAt(i)).isFaintShown());
            }
            // Written once after all members, because these getters are static and not tied to any
            // member.
            store.writeInt(CharacterData.getGold());
            store.writeInt(CharacterData.getRedStones());
            store.writeInt(CharacterData.getSouls());
            store.writeBoolean(CharacterData.isLevel20Unlocked());
            store.writeBoolean(CharacterData.isLevel40Unlocked());
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the skill, page and equipment containers from a store written by saveActorGoods and
     * publishes them on GameWorld section by section.
     */
    public static void loadActorGoods(String tag) {
        RecordFile store = new RecordFile();
        boolean opened = store.open(new StringBuffer().append("actorGoods").append(tag).toString(), 1);
        if (!opened) {
            // On open failure a message is shown and no GameWorld state is replaced.
            Log.print("读取失败");
            return;
        }
        // If a read fails partway, sections already assigned to GameWorld stay replaced while
        // later ones keep their old values.
        try {
            // One member count drives all five sections, since this static method has no actors
            // Vector to consult.
            int count = store.readInt();
            // The new controller is filled completely before it is published, so
            // GameWorld.skillController keeps the previous one until every skill id has been read.
            SkillController skills = new SkillController();
            for (int i = 0; i < count; i++) {
                int length;
                int[] ids = new int[length = store.readInt()];
                for (int j = 0; j < length; j++) {
                    ids[j] = store.readInt();
                    skills.addSkill(i, ids[j]);
                }
            }
            GameWorld.skillController = skills;
            for (int i = 0; i < count; i++) {
                int length = store.readInt();
                // The static getter is called after the new controller has been assigned. The
                // array it returns must have at least the stored length, or indexing throws.
                StatBlock[] stats = SkillController.getSkills(i);
                for (int j = 0; j < length; j++) {
                    stats[j].setBaseMpCost(store.readInt());
                    stats[j].setPhysicalPercent(store.readInt());
                    stats[j].setMagicPercent(store.readInt());
                    stats[j].setLevel(store.readInt());
                    stats[j].setNextLevelProficiency(store.readInt());
                    stats[j].setMpCost(store.readInt());
                    stats[j].setProficiency(store.readInt());
                    stats[j].setAnnounced(store.readBoolean());
                }
            }
            // Built and filled the same way as the skill controller, then assigned to
            // GameWorld.props.
            PageCache pages = new PageCache();
            for (int i = 0; i < count; i++) {
                int length;
                int[] ids = new int[length = store.readInt()];
                for (int j = 0; j < ids.length; j++) {
                    ids[j] = store.readInt();
                    pages.addPageToMember(i, ids[j]);
                }
            }
            GameWorld.props = pages;
            EquipInventory inventory = new EquipInventory();
            for (int i = 0; i < count; i++) {
                int length;
                // Each pair is read as id then slot value, matching the order written from
                // getItemCodes and getEquippedSlots.
                int[] ids = new int[length = store.readInt()];
                int[] values = new int[length];
                for (int j = 0; j < ids.length; j++) {
                    ids[j] = store.readInt();
                    values[j] = store.readInt();
                    inventory.addEquip(i, ids[j]);
                    // The second int of each pair is applied by position j after the item is
                    // added, so the entry must exist by the time setEquippedSlot runs.
                    EquipInventory.setEquippedSlot(i, j, values[j]);
                }
            }
            GameWorld.equipment = inventory;
            for (int i = 0; i < count; i++) {
                int length = store.readInt();
                // Same rule as the skill stats: the returned array must have at least the stored
                // number of items, or indexing throws.
                EquipItem[] items = EquipInventory.getItems(i);
                for (int j = 0; j < length; j++) {
                    items[j].setId(store.readInt());
                    items[j].setAttack(store.readInt());
                    items[j].setDefense(store.readInt());
                    items[j].setMagicDefense(store.readInt());
                    items[j].setMagicAttack(store.readInt());
                    items[j].setLevel(store.readInt());
                    items[j].setDodge(store.readInt());
                    items[j].setMagicDodge(store.readInt());
                    items[j].setDurability(store.readInt());
                }
            }
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the hire store in saveHire's order and replaces TeamScreen.partners and
     * partyData.owned. It then reapplies the music settings and starts the saved current track.
     */
    public final void loadHire(String tag) {
        RecordFile store = new RecordFile();
        boolean opened = store.open(new StringBuffer().append("hire").append(tag).toString(), 1);
        if (!opened) {
            Log.print("读取失败");
            return;
        }
        try {
            // Entries go into a local Vector, which becomes TeamScreen.partners only after all of
            // them are read.
            Vector partners = new Vector();
            int count = store.readInt();
            for (int i = 0; i < count; i++) {
                MenuItem item = new MenuItem();
                item.label = store.readString();
                item.partnerNumber = store.readInt();
                item.level = store.readInt();
                partners.addElement(item);
            }
            TeamScreen.partners = partners;
            int ownedCount;
            int[] owned = new int[ownedCount = store.readInt()];
            for (int i = 0; i < ownedCount; i++) {
                owned[i] = store.readInt();
            }
            // The array is sized from the stored count, so a count of zero gives an empty array,
            // not null.
            this.partyData.owned = owned;
            GameWorld.currentMusic = store.readString();
            GameWorld.previousMusic = store.readString();
            GameWorld.musicVolume = store.readInt();
            GameCanvas.volumeLevel = store.readInt();
            // Clearing the current player forces the setSoundVolume call below to start fresh instead
            // of keeping the old sound.
            GameWorld.soundPlayer.resourceName = null;
            // When main music is off, the volume is forced to zero and volumeLevel is overwritten
            // with 5, discarding the value just read.
            if (!GameWorld.mainMusicEnabled) {
                GameWorld.setSoundVolume(0);
                GameCanvas.volumeLevel = 5;
            } else {
                GameWorld.setSoundVolume(GameWorld.musicVolume);
            }
            // Plays the loaded current track. A name that was null at save time comes back as "".
            GameWorld.playMusic(GameWorld.currentMusic);
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the mission, money, prop and equipment id lists, transferred actor names, battle
     * toggles and the Button fly and poison values.
     */
    public final void saveOtherRms(String tag) {
        RecordFile store = new RecordFile();
        RecordFile.delete(new StringBuffer().append("otherRms").append(tag).toString());
        store.open(new StringBuffer().append("otherRms").append(tag).toString(), 6);
        try {
            store.writeString(GameWorld.mission == null ? "" : GameWorld.mission);
            store.writeInt(this.depot.money);
            // Both list counts are written before either list's ids. For propIds "12","5" and
            // equipIds "40" the ints written are 2, 1, 12, 5, 40.
            store.writeInt(this.depot.propIds.size());
            String[] propStrings = new String[this.depot.propIds.size()];
            this.depot.propIds.copyInto(propStrings);
            store.writeInt(this.depot.equipIds.size());
            String[] equipStrings = new String[this.depot.equipIds.size()];
            this.depot.equipIds.copyInto(equipStrings);
            for (int i = 0; i < propStrings.length; i++) {
                // Each id string must parse as a decimal int. A NumberFormatException is not
                // caught by the IOException handler and propagates to the caller.
                store.writeInt(Integer.parseInt(propStrings[i]));
            }
            for (int i = 0; i < equipStrings.length; i++) {
                store.writeInt(Integer.parseInt(equipStrings[i]));
            }
            // Transferred actor names are written as strings after their count.
            String[] transferredStrings = new String[GameWorld.transferredActors.size()];
            GameWorld.transferredActors.copyInto(transferredStrings);
            store.writeInt(transferredStrings.length);
            for (int i = 0; i < transferredStrings.length; i++) {
                store.writeString(transferredStrings[i]);
            }
            // Three flags and then two ints close the record; loadOtherRms reads them in this
            // order.
            store.writeBoolean(BattleScene.doubleGold);
            store.writeBoolean(BattleScene.doubleExp);
            store.writeBoolean(Button.canFly);
            store.writeInt(Button.pressCount);
            store.writeInt(Button.getPoisonCount());
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads otherRms in the order saveOtherRms writes it. The depot's id lists are rebuilt as
     * strings from the stored ints, so "12" comes back as "12".
     */
    public final void loadOtherRms(String tag) {
        RecordFile store = new RecordFile();
        boolean opened = store.open(new StringBuffer().append("otherRms").append(tag).toString(), 1);
        if (!opened) {
            Log.print("读取失败");
            return;
        }
        try {
            // A mission saved as null is read back as "".
            GameWorld.mission = store.readString();
            this.depot.money = store.readInt();
            int propCount;
            // Both counts are read before either list, matching the writer's layout.
            int[] propInts = new int[propCount = store.readInt()];
            int equipCount;
            int[] equipInts = new int[equipCount = store.readInt()];
            // Fresh Vectors replace the depot's lists rather than being appended to.
            this.depot.propIds = new Vector();
            for (int i = 0; i < propCount; i++) {
                propInts[i] = store.readInt();
                this.depot.propIds.addElement(String.valueOf(propInts[i]));
            }
            this.depot.equipIds = new Vector();
            for (int i = 0; i < equipCount; i++) {
                equipInts[i] = store.readInt();
                this.depot.equipIds.addElement(String.valueOf(equipInts[i]));
            }
            int transferredCount;
            String[] transferredNames = new String[transferredCount = store.readInt()];
            // The transferred list is replaced before its names are read, so a failed read leaves
            // it partly filled.
            GameWorld.transferredActors = new Vector();
            for (int i = 0; i < transferredCount; i++) {
                transferredNames[i] = store.readString();
                GameWorld.transferredActors.addElement(transferredNames[i]);
            }
            BattleScene.doubleGold = store.readBoolean();
            BattleScene.doubleExp = store.readBoolean();
            Button.canFly = store.readBoolean();
            // The assignment stores the press count. When that count equals 1, setPlayerFly is
            // also called on the current map, so GameWorld.map must be set before this load.
            if ((Button.pressCount = store.readInt()) == 1) {
                GameWorld.map.setPlayerFly();
            }
            // The poison count goes through a setter, unlike pressCount, which is assigned
            // directly.
            Button.setPoisonCount(store.readInt());
            store.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one character from a store named by the index alone, with no prefix or tag; index 3
     * opens "3". It reads 34 values: 31 ints, the name string and two flags, in the order below.
     */
    public static CharacterData loadActor(int index) {
        RecordFile store = new RecordFile();
        CharacterData actor = new CharacterData();
        boolean opened = store.open(String.valueOf(index), 1);
        // On open failure the default-constructed CharacterData is still returned.
        if (!opened) {
            Log.print("读取失败");
        } else {
            try {
                actor.setLevel(store.readInt());
                actor.setState(store.readInt());
                actor.setJob(store.readInt());
                actor.setHp(store.readInt());
                actor.setMp(store.readInt());
                actor.setAttack(store.readInt());
                actor.setDefense(store.readInt());
                actor.setMagicAttack(store.readInt());
                actor.setMagicDefense(store.readInt());
                actor.setExperience(store.readInt());
                actor.setName(store.readString());
                actor.setPortraitIndex(store.readInt());
                actor.setNameIndex(store.readInt());
                actor.setJobIcon(store.readInt());
                actor.setMaxHp(store.readInt());
                actor.setMaxMp(store.readInt());
                actor.setUnusedStat(store.readInt());
                actor.setCritRate(store.readInt());
                actor.setUnbuffedDefense(store.readInt());
                actor.setUnbuffedMagicDefense(store.readInt());
                actor.setAdvancedJob(store.readBoolean());
                actor.setBaseHp(store.readInt());
                actor.setBaseMp(store.readInt());
                actor.setBaseAttack(store.readInt());
                actor.setBaseMagicAttack(store.readInt());
                actor.setBaseDefense(store.readInt());
                actor.setBaseMagicDefense(store.readInt());
                actor.setWeakness(store.readInt());
                actor.setDodge(store.readInt());
                actor.setBaseDodge(store.readInt());
                actor.setPending(store.readInt());
                actor.setMagicDodge(store.readInt());
                actor.setAccuracy(store.readInt());
                actor.setFaintShown(store.readBoolean());
                store.close();
            } catch (IOException e) {
                // As in the other loaders, the stack trace is printed.
                e.printStackTrace();
            }
        }
        // Returned on every path and never null; if a read fails partway, the fields read so far
        // keep their loaded values.
        return actor;
    }
}
