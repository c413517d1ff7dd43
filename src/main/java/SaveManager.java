/*
 * Saves and restores game progress through MIDP record stores. save() turns the game state, two
 * task lists, every group and category node list and three monster lists into byte chunks. It then
 * packs them, each behind an int length, into record 1 of the store named gameName plus "Game".
 * load() walks that record with one shared DataInputStream, so each read method must consume
 * chunks in exactly the order the write methods produced them. Each list section starts with a
 * header chunk holding only an element count, followed by one chunk per element; a second store
 * keeps four monster tallies that save() recounts and loadScore() reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

public class SaveManager
{
    public SaveManager(GameScreen gameScreen, GameCanvas canvas)
    {
        groupCount = 0;
        byteInput = null;
        dataInput = null;
        chunks = null;
        reporting = false;
        game = gameScreen;
        stats = canvas;
    }
    
    /**
     * Number of group node lists in the save, read by readGameState from the groups length written
     * at save time; load() runs its group loop this many times.
     */
    int groupCount;
    /**
     * Number of category node lists in the save, set the same way as groupCount; it stays at the
     * default 0 until a load reads the game state.
     */
    int listCount;
    /**
     * Source stream over the loaded record; dataInput wraps it and is the single read cursor that
     * every read method advances in turn.
     */
    ByteArrayInputStream byteInput;
    DataInputStream dataInput;
    /**
     * Byte arrays collected in write order during save(); each write method appends its own chunk
     * here, and save() later joins them with length prefixes.
     */
    Vector chunks;
    /**
     * Copied from save's showProgress; the write methods only call advanceLoading while it is
     * true, while the read methods always report progress.
     */
    boolean reporting;
    GameScreen game;
    /**
     * Holds the four monster tallies (keyState, selectedIndex, offsetX, offsetY) that tallyOutcome
     * counts and saveScore/loadScore store.
     */
    GameCanvas stats;
    /**
     * Rebuilds the game from record 1 by reading sections in save() order: state, active tasks,
     * choices, groupCount group lists, listCount category lists, then activeBlocks, storedPets and
     * activeList.
     */
    void load()
    {
        RecordStore store = null;
        try
        {
            // The store name must match the one save() opens, or a new empty store is created and
            // nothing is found.
            store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", true);
            store.getNumRecords();
            GameScreen.advanceLoading(3, false);
            // save() keeps its data in record 1.
            byte values[] = store.getRecord(1);
            // If no save exists, getRecord throws before any state is read, and the catch only
            // closes the store.
            byteInput = new ByteArrayInputStream(values);
            dataInput = new DataInputStream(byteInput);
            GameScreen.advanceLoading(3, false);
            // readGameState must run first, since it sets groupCount and listCount, which the two
            // loops below depend on.
            readGameState();
            GameScreen.advanceLoading(3, false);
            readEntries(true);
            GameScreen.advanceLoading(3, false);
            readEntries(false);
            for(int i = 0; i < groupCount; i++)
            {
                GameScreen.advanceLoading(3, false);
                // GameScreen.groups must already have at least groupCount slots; each slot is
                // replaced by a freshly built Vector.
                GameScreen.groups[i] = readNodeList();
            }

            for(int i = 0; i < listCount; i++)
            {
                GameScreen.advanceLoading(3, false);
                HomeScreen.categoryLists[i] = readNodeList();
            }

            GameScreen.advanceLoading(3, false);
            // These three calls must stay in the same order as the writeLevels calls in save().
            game.activeBlocks = readLevelList();
            HomeScreen.storedPets = readLevelList();
            game.activeList = readLevelList();
            // Only this last progress call passes true, after every section has been read.
            GameScreen.advanceLoading(3, true);
            store.closeRecordStore();
        }
        catch(Exception e) { try { store.closeRecordStore(); } catch(Exception e2) { } }
    }
    
    /**
     * Reads one monster section: a header chunk with the count, then that many length-prefixed
     * monster chunks, each decoded by readLevel. A section saved from a null list has count 0 and
     * loads as an empty Vector.
     */
    Vector readLevelList()
    {
        Vector result = new Vector();
        try
        {
            // the first chunk only holds the number of entries that follow
            int len = dataInput.readInt();
            byte lvlBuff[] = new byte[len];
            // The header chunk is read into its own buffer and parsed on a separate stream, so the
            // shared cursor moves past exactly len bytes.
            dataInput.read(lvlBuff);
            ByteArrayInputStream bbb = new ByteArrayInputStream(lvlBuff);
            DataInputStream ddd = new DataInputStream(bbb);
            int count = ddd.readInt();
            bbb.close();
            ddd.close();
            for(int i = 0; i < count; i++)
            {
                GameScreen.advanceLoading(1, false);
                // Each monster has its own int length prefix, written by save() when it joined the
                // chunks.
                int ln = dataInput.readInt();
                byte lvl[] = new byte[ln];
                dataInput.read(lvl);
                // readLevel returns null when a chunk fails to parse, and that null is added to
                // the list as an element.
                result.addElement(readLevel(lvl));
            }
        }
        catch(Exception e) { }
        return result;
    }
    
    /**
     * Same framing as readLevelList, but each element chunk is decoded by readNode into an
     * ItemTable; if an exception occurs, the elements read so far are returned.
     */
    Vector readNodeList()
    {
        Vector result = new Vector();
        try
        {
            int len = dataInput.readInt();
            byte lvlBuff[] = new byte[len];
            dataInput.read(lvlBuff);
            ByteArrayInputStream bbb = new ByteArrayInputStream(lvlBuff);
            DataInputStream ddd = new DataInputStream(bbb);
            int count = ddd.readInt();
            bbb.close();
            ddd.close();
            for(int i = 0; i < count; i++)
            {
                GameScreen.advanceLoading(1, false);
                int ln = dataInput.readInt();
                byte lvl[] = new byte[ln];
                dataInput.read(lvl);
                result.addElement(readNode(lvl));
            }
        }
        catch(Exception e) { }
        return result;
    }
    
    /**
     * Stores one ItemTable as index, level, limit, the entry count, then one int per entry.
     * readNode reads these back in the same order.
     */
    void writeNode(ItemTable n)
    {
        try
        {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            dd.writeInt(n.index);
            dd.writeInt(n.level);
            dd.writeInt(n.limit);
            int count = n.entries.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                ItemTable entry = (ItemTable)n.entries.elementAt(i);
                // Only each entry's index is kept; on load the entry objects are rebuilt through
                // game.createSkillRef.
                dd.writeInt(entry.index);
            }
            dd.flush();
            byte[] bytes = bb.toByteArray();
            bb.close();
            dd.close();
            chunks.addElement(bytes);
        }
        catch(Exception e)
        {  
        }
    }
    
    /**
     * Stores one TaskEntry as id, done and started; readEntry expects exactly this order.
     */
    void writeEntry(TaskEntry n)
    {
        try
        {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            dd.writeInt(n.id);
            dd.writeBoolean(n.done);
            dd.writeBoolean(n.started);
            dd.flush();
            byte[] bytes = bb.toByteArray();
            bb.close();
            dd.close();
            chunks.addElement(bytes);
        }
        catch(Exception e)
        {  
        }
    }
    
    /**
     * Writes one monster section: a header chunk holding the count, then one chunk per monster
     * from writeLevel. A null list is written as count 0, so it comes back from load as an empty
     * Vector rather than null.
     */
    void writeLevels(Vector list)
    {
        try
        {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            if(list == null)
            {
                dd.writeInt(0);
                byte[] bytes = bb.toByteArray();
                chunks.addElement(bytes);
                bb.close();
                dd.close();
            }
            else
            {
                int count = list.size();
                dd.writeInt(count);
                // The header is appended before the monster chunks, because the reader needs the
                // count first.
                byte[] bytes = bb.toByteArray();
                chunks.addElement(bytes);
                bb.close();
                dd.close();
                for(int i = 0; i < count; i++)
                {
                    if(reporting)
                        GameScreen.advanceLoading(1, false);
                    // Each element must be a BattleMonster, or the cast throws and the remaining
                    // monsters in this list are skipped.
                    writeLevel((BattleMonster)list.elementAt(i));
                }
            }
        }
        catch(Exception e)
        {  
        }
    }
    
    /**
     * Writes one monster chunk; the field order here and in readLevel must be identical, since the
     * reader relies on position alone. Example: inserting a field after hp here without adding it
     * to readLevel shifts every later value by one field.
     */
    void writeLevel(BattleMonster l)
    {
        try
        {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            dd.writeUTF(l.nameText);
            dd.writeBoolean(l.unusedFlag4);
            dd.writeInt(l.turnCount);
            // Called once per saved monster across all three lists, so after save() the four
            // counters hold totals per monster level.
            tallyOutcome(l);
            // noLevelCap is static, so every monster writes the current shared value and readLevel
            // overwrites it each time. After loading it holds the value of the last monster read.
            dd.writeBoolean(BattleMonster.noLevelCap);
            dd.writeInt(l.templateIndex);
            dd.writeInt(l.hp);
            dd.writeInt(l.baseHp);
            dd.writeInt(l.maxHp);
            dd.writeInt(l.atk);
            dd.writeInt(l.baseAtk);
            dd.writeInt(l.magDef);
            dd.writeInt(l.baseMagDef);
            dd.writeInt(l.spd);
            dd.writeInt(l.baseSpd);
            dd.writeInt(l.luck);
            dd.writeInt(l.baseLuck);
            dd.writeInt(l.magAtk);
            dd.writeInt(l.baseMagAtk);
            dd.writeInt(l.def);
            dd.writeInt(l.baseDef);
            dd.writeInt(l.mp);
            dd.writeInt(l.maxMp);
            dd.writeInt(l.baseMp);
            dd.writeInt(l.usedMp);
            dd.writeInt(l.costPerTurn);
            dd.writeBoolean(l.isAlive);
            dd.writeInt(l.effectTicks);
            dd.writeInt(l.skillCount);
            dd.writeInt(l.mpDrain);
            dd.writeInt(l.level);
            dd.writeInt(l.sbid);
            dd.writeBoolean(l.isProducing);
            dd.writeInt(l.spawnDelay);
            // "0" marks a missing text
            if(l.productName == null)
                dd.writeUTF("0");
            else
                dd.writeUTF(l.productName);
            dd.writeBoolean(l.isTraining);
            dd.writeBoolean(l.unusedFlag2);
            // Each pending skill is an int pair, written as its two values one after another
            // behind a count.
            int count = l.pendingSkills.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                int pair[] = (int[])l.pendingSkills.elementAt(i);
                int x1 = pair[0];
                int x2 = pair[1];
                dd.writeInt(x1);
                dd.writeInt(x2);
            }

            // Only row 0 of skillSlots is saved, three ints; readLevel always rebuilds it as
            // int[1][3].
            for(int i = 0; i < 1; i++)
            {
                for(int j = 0; j < 3; j++)
                    dd.writeInt(l.skillSlots[i][j]);

            }

            // readLevel reads exactly two flags back, so flags must have length 2 for the later
            // fields to line up.
            for(int i = 0; i < l.flags.length; i++)
                dd.writeBoolean(l.flags[i]);

            // 1 = slot filled, -1 = empty slot
            if(l.equipWeapon != null)
            {
                dd.writeInt(1);
                dd.writeInt(l.equipWeapon.index);
                dd.writeInt(l.equipWeapon.level);
                count = l.equipWeapon.entries.size();
                dd.writeInt(count);
                for(int i = 0; i < count; i++)
                {
                    ItemTable entry = (ItemTable)l.equipWeapon.entries.elementAt(i);
                    dd.writeInt(entry.index);
                }

            } else
            {
                dd.writeInt(-1);
            }
            // Every armor slot writes a marker, filled or not, so the reader can walk the array by
            // position; its length must match the equipArmor array of a newly constructed
            // BattleMonster.
            for(int i = 0; i < l.equipArmor.length; i++)
                if(l.equipArmor[i] != null)
                {
                    dd.writeInt(1);
                    dd.writeInt(l.equipArmor[i].index);
                    dd.writeInt(l.equipArmor[i].level);
                    count = l.equipArmor[i].entries.size();
                    dd.writeInt(count);
                    for(int j = 0; j < count; j++)
                    {
                        ItemTable entry = (ItemTable)l.equipArmor[i].entries.elementAt(j);
                        dd.writeInt(entry.index);
                    }

                } else
                {
                    dd.writeInt(-1);
                }

            dd.flush();
            byte[] bytes = bb.toByteArray();
            bb.close();
            dd.close();
            chunks.addElement(bytes);
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Reads one task section the same way as the list readers; mode true fills activeTasks and
     * false fills choiceList, matching writeEntryList's mode.
     */
    void readEntries(boolean mode)
    {
        try
        {
            int len = dataInput.readInt();
            byte lvlBuff[] = new byte[len];
            dataInput.read(lvlBuff);
            ByteArrayInputStream bbb = new ByteArrayInputStream(lvlBuff);
            DataInputStream ddd = new DataInputStream(bbb);
            int count = ddd.readInt();
            bbb.close();
            ddd.close();
            for(int i = 0; i < count; i++)
            {
                GameScreen.advanceLoading(1, false);
                int ln = dataInput.readInt();
                byte lvl[] = new byte[ln];
                dataInput.read(lvl);
                TaskEntry entry = readEntry(lvl);
                // Entries are appended to the existing vectors, so anything already in them stays
                // in front of the loaded entries.
                if(mode)
                    game.activeTasks.addElement(entry);
                else
                    game.choiceList.addElement(entry);
            }
        }
        catch(Exception e) { }
    }
    
    /**
     * Stores the four monster tallies as four single bytes in the score store.
     */
    void saveScore()
    {
        RecordStore store = null;
        try
        {
            // Deleting and reopening gives a new store, so the single added record gets ID 1,
            // which loadScore reads.
            RecordStore.deleteRecordStore("score" + (GameCanvas.gameName));
            store = RecordStore.openRecordStore("score" + (GameCanvas.gameName), true);
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            // DataOutputStream.write(int) keeps only the low eight bits. Example: a tally of 300
            // is stored as 44, and loadScore reads 44 back.
            dd.write(stats.keyState);
            dd.write(stats.selectedIndex);
            dd.write(stats.offsetX);
            dd.write(stats.offsetY);
            byte byteBuff[] = bb.toByteArray();
            store.addRecord(byteBuff, 0, byteBuff.length);
            dd.close();
            bb.close();
            store.closeRecordStore();
        }
        catch(Exception e) { try { store.closeRecordStore(); } catch(Exception e2) { } }
    }
    
    /**
     * Writes one node section for writeNode, framed like writeLevels, with a count header chunk
     * first and count 0 for a null list.
     */
    void writeNodes(Vector nList)
    {
        try
        {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            if(nList == null)
            {
                dd.writeInt(0);
                byte[] bytes = bb.toByteArray();
                chunks.addElement(bytes);
                bb.close();
                dd.close();
            }
            else
            {
                int count = nList.size();
                dd.writeInt(count);
                byte[] bytes = bb.toByteArray();
                chunks.addElement(bytes);
                bb.close();
                dd.close();
                for(int i = 0; i < count; i++)
                {
                    if(reporting)
                        GameScreen.advanceLoading(1, false);
                    writeNode((ItemTable)nList.elementAt(i));
                }
            }
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Adds one to the counter that matches the monster's level, as given by getMonsterLevel, for
     * the score record. Example: a result of 2 raises stats.offsetX.
     */
    void tallyOutcome(BattleMonster m)
    {
        // Results other than 0 to 3 change no counter.
        switch(BattleMonster.getMonsterLevel(m.templateIndex, game))
        {
            case 0: 
                stats.keyState++;
                break;

            case 1: 
                stats.selectedIndex++;
                break;

            case 2: 
                stats.offsetX++;
                break;

            case 3: 
                stats.offsetY++;
                break;
        }
    }
    
    /**
     * Returns true only once the new record is written.
     */
    boolean save(boolean showProgress)
    {
        // only save while nothing is pending and no other unit is present
        if(game == null || (game.pendingActions == null || game.pendingActions.size() <= 0) && game.otherUnit == null)
        {
            // Record 1 of this store is the one load() reads.
            RecordStore store = null;
            try
            {
                // The tallies restart at zero so that writeLevel's tallyOutcome calls count only
                // the monsters in this save.
                stats.keyState = 0;
                stats.selectedIndex = 0;
                stats.offsetX = 0;
                stats.offsetY = 0;
                // showProgress turns the progress updates on for all the writes below.
                reporting = showProgress;
                // The new data replaces record 1, the one load() reads, only once it is built, so a
                // failed save keeps the old one.
                store = RecordStore.openRecordStore(GameCanvas.gameName + "Game", true);
                chunks = new Vector();
                if(reporting)
                    GameScreen.advanceLoading(3, false);
                // Chunk order: state, active tasks, choices, each group list, each category list,
                // then activeBlocks, storedPets and activeList; load() follows the same order.
                writeGameState();
                writeEntryList(true);
                writeEntryList(false);
                for(int i = 0; i < GameScreen.groups.length; i++)
                {
                    if(reporting)
                        GameScreen.advanceLoading(1, false);
                    writeNodes(GameScreen.groups[i]);
                }

                for(int i = 0; i < HomeScreen.categoryLists.length; i++)
                {
                    if(reporting)
                        GameScreen.advanceLoading(1, false);
                    writeNodes(HomeScreen.categoryLists[i]);
                }

                if(reporting)
                    GameScreen.advanceLoading(5, false);
                writeLevels(game.activeBlocks);
                writeLevels(HomeScreen.storedPets);
                if(reporting)
                    GameScreen.advanceLoading(5, false);
                writeLevels(game.activeList);
                if(reporting)
                    GameScreen.advanceLoading(5, false);
                // The record is the chunks joined end to end, each behind its int length. Example:
                // a 12-byte chunk takes 4 + 12 = 16 bytes.
                int count = chunks.size();
                ByteArrayOutputStream bb = new ByteArrayOutputStream();
                DataOutputStream dd = new DataOutputStream(bb);
                if(reporting)
                    GameScreen.advanceLoading(5, false);
                // every chunk is stored with its length in front
                for(int i = 0; i < count; i++)
                {
                    byte chunk[] = (byte[])chunks.elementAt(i);
                    dd.writeInt(chunk.length);
                    dd.write(chunk);
                }

                if(reporting)
                    GameScreen.advanceLoading(5, false);
                chunks.removeAllElements();
                byte[] bytes = bb.toByteArray();
                if(reporting)
                    GameScreen.advanceLoading(5, true);
                // On the first save the store is empty, and addRecord creates record 1; later
                // saves overwrite that record in place.
                if(store.getNumRecords() > 0)
                    store.setRecord(1, bytes, 0, bytes.length);
                else
                    store.addRecord(bytes, 0, bytes.length);
                dd.close();
                bb.close();
                store.closeRecordStore();
                // The score store is written only after the main record is stored and closed; its
                // success does not affect the returned true.
                saveScore();
                return true;
            }
            catch(Exception e)
            {
                try { store.closeRecordStore(); } catch(Exception e2) { }
            }
        }
        // Reached when the guard above fails or when the store work throws.
        return false;
    }
    
    /**
     * The field order must match readGameState exactly. The lengths of groups and categoryLists are
     * written near the end so load() knows how many node lists follow.
     */
    void writeGameState()
    {
        // The reader parses this chunk by position, so a field added here needs a matching read at
        // the same place in readGameState.
        try
        {
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            if(reporting)
                GameScreen.advanceLoading(1, false);
            // readGameState always reads four ints, so statCounts must have length 4.
            for(int i = 0; i < GameScreen.statCounts.length; i++)
                dd.writeInt(GameScreen.statCounts[i]);

            // The reader sizes regionFlags from BigWorldMap.mapPoints.length, so the two lengths
            // must agree.
            for(int i = 0; i < GameScreen.regionFlags.length; i++)
                dd.writeBoolean(GameScreen.regionFlags[i]);

            dd.writeInt(GameScreen.zoomLevel);
            dd.writeBoolean(game.showMenu);
            dd.writeBoolean(game.showHud);
            dd.writeInt(GameScreen.optionCount);
            // The reader loops over the current lastPositions array; its length must be the same
            // when saving and loading.
            for(byte i = 0; i < GameScreen.lastPositions.length; i++)
                dd.writeInt(GameScreen.lastPositions[i]);

            dd.writeInt(BattleMonster.nextSbid);
            dd.writeInt(GameScreen.bonusLevel);
            dd.writeBoolean(GameScreen.active);
            dd.writeInt(GameScreen.difficulty);
            dd.writeInt(GameScreen.cursorMode);
            dd.writeInt(GameScreen.scale);
            // gold is written as a long (8 bytes), and readGameState must read it with readLong.
            dd.writeLong(GameScreen.gold);
            dd.writeInt(GameScreen.pageIndex);
            dd.writeBoolean(game.isDragging);
            dd.writeBoolean(game.dragging);
            for(int i = 0; i < GameScreen.cleared.length; i++)
                dd.writeBoolean(GameScreen.cleared[i]);

            dd.writeBoolean(GameScreen.loading);
            dd.writeInt(game.clickCount);
            // These two lengths become groupCount and listCount on load, telling it how many node
            // sections follow.
            dd.writeInt(GameScreen.groups.length);
            dd.writeInt(HomeScreen.categoryLists.length);
            if(reporting)
                GameScreen.advanceLoading(1, false);
            dd.writeInt(game.cursorRow);
            // Camera positions go through cameraXForSave and cameraYForSave; readGameState stores
            // the saved values straight into cameraX and cameraY.
            dd.writeInt(GameScreen.cameraXForSave(game.cameraX));
            dd.writeInt(GameScreen.cameraYForSave(game.cameraY));
            if(reporting)
                GameScreen.advanceLoading(1, false);
            dd.writeInt(game.activeMember.direction);
            // Only each PatrolActor's bufferSize is saved; on load, one window is added per saved
            // value.
            int count = game.aiSnakes.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                PatrolActor ac = (PatrolActor)game.aiSnakes.elementAt(i);
                dd.writeInt(ac.bufferSize);
            }
            for(int i = 0; i < game.actionFlags.length; i++)
                dd.writeInt(game.actionFlags[i]);

            if(reporting)
                GameScreen.advanceLoading(1, false);
            dd.writeUTF(game.completedKey);
            count = game.eventQueue.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                dd.writeUTF((String)game.eventQueue.elementAt(i));
            }
            count = game.attributeList.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                // Each RoleElement is kept as its typeId and level; readGameState rebuilds it with
                // new RoleElement(typeId, level).
                RoleElement ke = (RoleElement)game.attributeList.elementAt(i);
                int typeId = ke.typeId;
                int level = ke.level;
                dd.writeInt(typeId);
                dd.writeInt(level);
            }

            count = game.killLog.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                dd.writeUTF((String)game.killLog.elementAt(i));
            }
            count = game.doneKeys.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                dd.writeUTF((String)game.doneKeys.elementAt(i));
            }
            if(reporting)
                GameScreen.advanceLoading(1, false);
            // cachedItems is the last section of this chunk and the last one readGameState reads.
            count = game.cachedItems.size();
            dd.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                dd.writeUTF((String)game.cachedItems.elementAt(i));
            }

            if(reporting)
                GameScreen.advanceLoading(1, false);
            byte[] bytes = bb.toByteArray();
            bb.close();
            dd.close();
            chunks.addElement(bytes);
        }
        catch(Exception e) { }
    }
    
    /**
     * Picks activeTasks when mode is true and choiceList otherwise, then writes a count header
     * chunk and one writeEntry chunk per task; load's readEntries(true) and readEntries(false)
     * must keep this order.
     */
    void writeEntryList(boolean mode)
    {
        try
        {
            Vector set;
            if(mode)
                set = game.activeTasks;
            else
                set = game.choiceList;
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            DataOutputStream dd = new DataOutputStream(bb);
            if(set == null)
            {
                dd.writeInt(0);
                byte[] bytes = bb.toByteArray();
                chunks.addElement(bytes);
                bb.close();
                dd.close();
            }
            else
            {
                int count = set.size();
                dd.writeInt(count);
                byte[] bytes = bb.toByteArray();
                chunks.addElement(bytes);
                bb.close();
                dd.close();
                for(int i = 0; i < count; i++)
                {
                    if(reporting)
                        GameScreen.advanceLoading(1, false);
                    writeEntry((TaskEntry)set.elementAt(i));
                }
            }
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Decodes one monster chunk written by writeLevel, reading each field in the same order. It
     * returns null if the chunk ends early or any read fails.
     */
    BattleMonster readLevel(byte lvl[])
    {
        try
        {
            ByteArrayInputStream bbb = new ByteArrayInputStream(lvl);
            DataInputStream ddd = new DataInputStream(bbb);
            // The constructor arguments only give a starting object; the saved values below
            // overwrite its fields.
            BattleMonster l = new BattleMonster(game, 5, 0, -1);
            l.nameText = ddd.readUTF();
            l.unusedFlag4 = ddd.readBoolean();
            l.turnCount = ddd.readInt();
            // Static field: each monster read overwrites it.
            BattleMonster.noLevelCap = ddd.readBoolean();
            l.templateIndex = ddd.readInt();
            l.hp = ddd.readInt();
            l.baseHp = ddd.readInt();
            l.maxHp = ddd.readInt();
            l.atk = ddd.readInt();
            l.baseAtk = ddd.readInt();
            l.magDef = ddd.readInt();
            l.baseMagDef = ddd.readInt();
            l.spd = ddd.readInt();
            l.baseSpd = ddd.readInt();
            l.luck = ddd.readInt();
            l.baseLuck = ddd.readInt();
            l.magAtk = ddd.readInt();
            l.baseMagAtk = ddd.readInt();
            l.def = ddd.readInt();
            l.baseDef = ddd.readInt();
            l.mp = ddd.readInt();
            l.maxMp = ddd.readInt();
            l.baseMp = ddd.readInt();
            l.usedMp = ddd.readInt();
            l.costPerTurn = ddd.readInt();
            l.isAlive = ddd.readBoolean();
            l.effectTicks = ddd.readInt();
            l.skillCount = ddd.readInt();
            l.mpDrain = ddd.readInt();
            l.level = ddd.readInt();
            l.sbid = ddd.readInt();
            l.isProducing = ddd.readBoolean();
            l.spawnDelay = ddd.readInt();
            l.productName = ddd.readUTF();
            // A real product name of "0" also comes back as null, because "0" is the marker for a
            // missing name.
            if(l.productName.equals("0"))
                l.productName = null;
            l.isTraining = ddd.readBoolean();
            l.unusedFlag2 = ddd.readBoolean();
            int count = ddd.readInt();
            for(int i = 0; i < count; i++)
            {
                int pair[] = new int[2];
                pair[0] = ddd.readInt();
                pair[1] = ddd.readInt();
                l.pendingSkills.addElement(pair);
            }

            int skillSlots[][] = new int[1][3];
            for(int i = 0; i < 1; i++)
            {
                for(int j = 0; j < 3; j++)
                    skillSlots[i][j] = ddd.readInt();

            }

            l.skillSlots = skillSlots;
            // Always two flags, matching what writeLevel must have written.
            boolean flags[] = new boolean[2];
            for(int i = 0; i < flags.length; i++)
                flags[i] = ddd.readBoolean();

            l.flags = flags;
            // Any value other than -1 means a weapon follows; writeLevel writes 1 for that case.
            int weaponMark = ddd.readInt();
            if(weaponMark != -1)
            {
                int index = ddd.readInt();
                int level = ddd.readInt();
                int inCount = ddd.readInt();
                ItemTable equip = new ItemTable(game, index, level);
                for(int i = 0; i < inCount; i++)
                {
                    int entryIndex = ddd.readInt();
                    // Entries are rebuilt from their saved indices through createSkillRef, just as
                    // readNode does.
                    ItemTable entry = game.createSkillRef(entryIndex);
                    equip.entries.addElement(entry);
                }

                l.equipWeapon = equip;
            }
            // The number of slots read comes from the new monster's equipArmor array, not from the
            // data.
            for(int i = 0; i < l.equipArmor.length; i++)
            {
                int armorMark = ddd.readInt();
                if(armorMark != -1)
                {
                    int index = ddd.readInt();
                    int level = ddd.readInt();
                    int inCount = ddd.readInt();
                    ItemTable equip = new ItemTable(game, index, level);
                    for(int j = 0; j < inCount; j++)
                    {
                        int entryIndex = ddd.readInt();
                        ItemTable entry = game.createSkillRef(entryIndex);
                        equip.entries.addElement(entry);
                    }

                    l.equipArmor[i] = equip;
                }
            }

            bbb.close();
            ddd.close();
            return l;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Decodes one node chunk from writeNode; it returns null on a failed read, and readNodeList
     * adds that null to its list.
     */
    ItemTable readNode(byte data[])
    {
        try
        {
            ByteArrayInputStream bbb = new ByteArrayInputStream(data);
            DataInputStream ddd = new DataInputStream(bbb);
            int index = ddd.readInt();
            int level = ddd.readInt();
            int limit = ddd.readInt();
            int count = ddd.readInt();
            ItemTable node = new ItemTable(game, index, level);
            node.entries = new Vector();
            for(int i = 0; i < count; i++)
            {
                int entryIndex = ddd.readInt();
                ItemTable entry = game.createSkillRef(entryIndex);
                node.entries.addElement(entry);
            }

            // level and limit are set after construction, so the saved values win over whatever
            // the constructor sets.
            node.level = level;
            node.limit = limit;
            bbb.close();
            ddd.close();
            return node;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Decodes one task chunk (id, done, started) into a new TaskEntry; it returns null on a failed
     * read.
     */
    TaskEntry readEntry(byte data[])
    {
        try
        {
            ByteArrayInputStream bbb = new ByteArrayInputStream(data);
            DataInputStream ddd = new DataInputStream(bbb);
            int index = ddd.readInt();
            boolean done = ddd.readBoolean();
            boolean started = ddd.readBoolean();
            TaskEntry entry = new TaskEntry(game, index);
            entry.done = done;
            entry.started = started;
            bbb.close();
            ddd.close();
            return entry;
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Reads the state chunk in writeGameState's field order, writing into static GameScreen fields
     * and into game. If an exception occurs partway, the fields read before it keep their new
     * values.
     */
    void readGameState()
    {
        try
        {
            // The state chunk's length prefix; the whole chunk is read into a buffer and parsed
            // separately from the shared cursor.
            int count = dataInput.readInt();
            byte stateBuff[] = new byte[count];
            GameScreen.advanceLoading(3, false);
            dataInput.read(stateBuff);
            GameScreen.advanceLoading(1, false);
            ByteArrayInputStream bbb = new ByteArrayInputStream(stateBuff);
            DataInputStream ddd = new DataInputStream(bbb);
            GameScreen.advanceLoading(3, false);
            // Always four ints, so the saved statCounts must have had length 4.
            GameScreen.statCounts = new int[4];
            for(int i = 0; i < 4; i++)
                GameScreen.statCounts[i] = ddd.readInt();

            // regionFlags is re-sized to the map's point count, which must equal the count that
            // was saved.
            GameScreen.regionFlags = new boolean[BigWorldMap.mapPoints.length];
            for(int i = 0; i < GameScreen.regionFlags.length; i++)
                GameScreen.regionFlags[i] = ddd.readBoolean();

            GameScreen.zoomLevel = ddd.readInt();
            game.showMenu = ddd.readBoolean();
            game.showHud = ddd.readBoolean();
            GameScreen.optionCount = ddd.readInt();
            for(byte i = 0; i < GameScreen.lastPositions.length; i++)
                GameScreen.lastPositions[i] = ddd.readInt();

            BattleMonster.nextSbid = ddd.readInt();
            GameScreen.bonusLevel = ddd.readInt();
            GameScreen.active = ddd.readBoolean();
            GameScreen.difficulty = ddd.readInt();
            GameScreen.cursorMode = ddd.readInt();
            GameScreen.scale = ddd.readInt();
            GameScreen.gold = ddd.readLong();
            GameScreen.pageIndex = ddd.readInt();
            game.isDragging = ddd.readBoolean();
            game.dragging = ddd.readBoolean();
            for(int i = 0; i < GameScreen.cleared.length; i++)
                GameScreen.cleared[i] = ddd.readBoolean();

            GameScreen.loading = ddd.readBoolean();
            game.clickCount = ddd.readInt();
            // The lengths of groups and categoryLists written at save time tell load() how many
            // node lists follow. Both arrays must have at least that many slots when loading.
            groupCount = ddd.readInt();
            listCount = ddd.readInt();
            GameScreen.advanceLoading(3, false);
            game.cursorRow = ddd.readInt();
            // The saved values go straight into the camera fields.
            game.cameraX = ddd.readInt();
            game.cameraY = ddd.readInt();
            GameScreen.advanceLoading(3, false);
            game.activeMember.direction = ddd.readInt();
            count = ddd.readInt();
            for(int i = 0; i < count; i++)
            {
                int actorType = ddd.readInt();
                // Each saved bufferSize value is passed as the first argument, and every window
                // starts at the loaded camera position and direction.
                game.addWindow(actorType, game.cameraX, game.cameraY, game.activeMember.direction, 0, 3, -1);
            }

            for(int i = 0; i < game.actionFlags.length; i++)
                game.actionFlags[i] = ddd.readInt();

            GameScreen.advanceLoading(3, false);
            game.completedKey = ddd.readUTF();
            count = ddd.readInt();
            for(int i = 0; i < count; i++)
            {
                game.eventQueue.addElement(ddd.readUTF());
            }

            count = ddd.readInt();
            for(int i = 0; i < count; i++)
            {
                int typeId = ddd.readInt();
                int level = ddd.readInt();
                RoleElement ke = new RoleElement(typeId, level);
                game.attributeList.addElement(ke);
            }

            count = ddd.readInt();
            for(int i = 0; i < count; i++)
            {
                // entries are stored as "<number>*<text>"
                String entry = ddd.readUTF();
                game.killLog.addElement(entry);
                // Example: "12*slime" gives left "12" and right "slime", then recordAmount(12,
                // "slime"). An entry without "*" makes substring throw, which ends the state read
                // at that point.
                int idx = entry.indexOf("*", 0);
                String left = entry.substring(0, idx);
                String right = entry.substring(idx + 1, entry.length());
                game.recordAmount(Integer.parseInt(left), right);
            }

            count = ddd.readInt();
            for(int i = 0; i < count; i++)
            {
                game.doneKeys.addElement(ddd.readUTF());
            }

            GameScreen.advanceLoading(3, false);
            count = ddd.readInt();
            for(int i = 0; i < count; i++)
            {
                game.cachedItems.addElement(ddd.readUTF());
            }

            GameScreen.advanceLoading(3, false);
            bbb.close();
            ddd.close();
        }
        catch(Exception e) { }
    }
    
    /**
     * Reads the four tallies from record 1 of the score store if it exists; with no record, the
     * counters keep their current values.
     */
    void loadScore()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("score" + (GameCanvas.gameName), true);
            int num = store.getNumRecords();
            if(num > 0)
            {
                byte values[] = store.getRecord(1);
                ByteArrayInputStream bbb = new ByteArrayInputStream(values);
                DataInputStream ddd = new DataInputStream(bbb);
                // read() returns 0 to 255 for each stored byte, matching the single bytes that
                // saveScore writes.
                stats.keyState = ddd.read();
                stats.selectedIndex = ddd.read();
                stats.offsetX = ddd.read();
                stats.offsetY = ddd.read();
                bbb.close();
                ddd.close();
            }
            store.closeRecordStore();
        }
        catch(Exception e) { try { store.closeRecordStore(); } catch(Exception e2) { } }
    }
}
