/*
 * Loads game resources from numbered packs into static fields of Game and other classes, runs the
 * per-frame level state machine, and lays out and draws menu and dialog screens. The byte parsers
 * share the cursor Game.readPos, so each loader first sets it to 0 or to a saved offset and then
 * reads the fields in their exact stored order. updateStateMachineTick moves Game.tickState one
 * step per call, from the intro dialogs through play, results and achievements to the closing
 * scene switch. Screen code turns rows of Game.screenLayouts and Game.layoutTemplates into sprites
 * and paints them through drawCommand. saveProgress and loadProgress write and read one record in
 * the same order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and works on static fields of Game and the other engine classes; the
 * class keeps no fields of its own.
 */
public final class ResourceLoader
{

    /**
     * Maps an index from 0 to 17 to a fixed count through a switch. Indices 5 and 13 have no case,
     * so they fall to the default and return 0, as does any index outside 0-17. For example, index
     * 2 returns 21 and index 0 returns 23.
     */
    public static int getTableValue(int index)
    {
        switch(index)
        {
        default:
            break;
        case 15:
            return 2;
        case 11:
            return 3;
        case 12:
            return 3;
        case 7:
            return 3;
        case 3:
            return 1;
        case 9:
            return 4;
        case 2:
            return 21;
        case 1:
            return 3;
        case 10:
            return 4;
        case 16:
            return 2;
        case 8:
            return 4;
        case 17:
            return 2;
        case 4:
            return 5;
        case 0:
            return 23;
        case 6:
            return 6;
        case 14:
            return 3;
        }
        // Reached only through the default branch, so every index without its own case yields 0.
        return 0;
    }

    /**
     * Finishes a pending scene switch in one step. Nothing changes and false is returned unless
     * the request, loaded and ready flags are all set. On success the outgoing scene is queued,
     * the pending scene becomes current, and true is returned.
     */
    public static boolean commitPendingSwitch()
    {
        if(!Game.switchRequested || !Game.switchLoaded || !Game.switchReady)
            return false;
        // Leaving scene 4 also raises menuPending. The check reads currentScene before it is
        // replaced below.
        if(Game.currentScene == 4)
            Game.menuPending = true;
        // The scene being left is queued while currentScene still holds it. Moving this call after
        // the assignment would queue the new scene instead.
        GameScreen.queueAction(Game.currentScene);
        // Only the request and ready flags are cleared. switchLoaded keeps its value, so a later
        // switch needs only a new request and ready signal before it commits.
        Game.switchRequested = false;
        Game.switchReady = false;
        Game.currentScene = Game.pendingScene;
        // -1 marks that no switch is pending.
        Game.pendingScene = -1;
        return true;
    }

    /**
     * Same as loadSheetMasked with no line mask, so every line receives the palette range.
     */
    public static Font loadSheet(int id, int paletteMask, boolean addRanges, boolean build)
    {
        // The zero line mask and null skipLines send every selected palette bit down the
        // single-range branch, which covers the whole font in one addPaletteRange call.
        return loadSheetMasked(id, paletteMask, 0, 0, addRanges, build, false, null);
    }

    /**
     * Loads font resource id and, unless a locked state is active, adds palette ranges for
     * each set bit of paletteMask, lowest bit first. Palettes are built only when addRanges and
     * build are both true.
     */
    public static Font loadSheetMasked(int id, int paletteMask, int k, int l, boolean addRanges, boolean build, boolean flag2, boolean skipLines[])
    {
        Font sheet = new Font();
        // The resource bytes are parsed from offset 0. Engine.readResource reads from the pack
        // that the caller has opened.
        sheet.load(Engine.readResource(id), 0);
        // The locked state is read once. Every later decision in this call uses that one value.
        int lockedState = Game.getLockedState();
        // A state other than -1 locks the font to that state and skips all palette work.
        if(lockedState != -1)
        {
            sheet.setLockedState(lockedState);
        } else
        {
            int palette = 0;
            do
            {
                // The loop stops once no higher bits remain. For example, paletteMask = 5
                // (binary 101) visits bits 0, 1 and 2 and adds ranges for 0 and 2.
                // paletteMask must be non-negative, since a negative value never shifts down to 0.
                if(paletteMask >> palette == 0)
                    break;
                // With addRanges false the loop still walks the bits but adds nothing.
                if((paletteMask >> palette & 1) != 0 && addRanges)
                    if(skipLines == null)
                    {
                        sheet.addPaletteRange(palette, 0, -1, -1);
                    } else
                    {
                        // lineCount is read once, before the loop, and bounds the lines that can
                        // receive a range.
                        int lineCount = sheet.lineCount;
                        // Lines whose mask entry is true are left out; lines past the end of
                        // skipLines are always included.
                        for(int line = 0; line < lineCount; line++)
                            if(line >= skipLines.length || !skipLines[line])
                                sheet.addPaletteRange(palette, line, line, -1);

                    }
                // palette counts up from 0 on every pass, whether or not the bit was set, so it
                // always equals the bit position being tested.
                palette++;
            } while(true);
            // buildPalettes runs only after every range has been added, so it works on the
            // complete set of ranges.
            if(addRanges && build)
                sheet.buildPalettes();
        }
        return sheet;
    }

    /**
     * Like loadSheet, but each set bit of paletteMask gets every id in ids, and palettes are always
     * built when the font is not locked. Empty ids add nothing. paletteMask must be non-negative.
     */
    public static Font loadSheetFromIds(int id, int paletteMask, boolean flag, boolean flag1, int ids[])
    {
        Font sheet = new Font();
        // The same load step as loadSheetMasked: a fresh Font parsed from offset 0 of resource id.
        sheet.load(Engine.readResource(id), 0);
        int lockedState = Game.getLockedState();
        if(lockedState != -1)
        {
            sheet.setLockedState(lockedState);
        } else
        {
            // the two flags are not consulted here: every selected bit always gets every id
            int palette = 0;
            do
            {
                if(paletteMask >> palette == 0)
                    break;
                if((paletteMask >> palette & 1) != 0)
                {
                    // Ids are added in array order for each selected palette. An id listed twice
                    // leads to two addPaletteEntry calls.
                    for(int i = 0; i < ids.length; i++)
                        sheet.addPaletteEntry(palette, ids[i]);

                }
                palette++;
            } while(true);
            // This runs even when paletteMask is 0 and no entry was added.
            sheet.buildPalettes();
        }
        return sheet;
    }

    // Records are 4 bytes long; the first two hold a little-endian index to mark.
    public static final boolean[] parseFlagTable(byte data[])
    {
        // Empty input gives null rather than an empty table, so callers must handle a null result.
        if(data.length <= 0)
            return null;
        // The table is sized from the index in the final record, so that record must hold the
        // largest index; a larger index in an earlier record would fall outside the array. For
        // example, if the final record begins with bytes 05 01, the index is 5 + 256 = 261 and the
        // table has 262 entries.
        int lastIndex = (data[data.length - 4] & 0xff) + ((data[data.length - 3] & 0xff) << 8);
        boolean flags[] = new boolean[lastIndex + 1];
        for(int i = 0; i < flags.length; i++)
            flags[i] = false;

        int pos = 0;
        // Shifting right by 2 counts whole 4-byte records. Trailing bytes that do not make a full
        // record are not read.
        int recordCount = data.length >> 2;
        for(int record = 0; record < recordCount; record++)
        {
            int index = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            /**
             * The third and fourth bytes of each record are stepped over without being read.
             */
            pos++;
            pos++;
            /**
             * An index that appears more than once just sets the same entry to true again.
             */
            flags[index] = true;
        }

        return flags;
    }

    /**
     * Loads sound ids 0-3 and 13-14 from path "/17". Each id is both the resource index and the
     * sound slot, and is followed by its sound type and flags. An exception ends loading at that
     * sound, skipping the remaining ones and closeResource.
     */
    public static void loadStartupSounds()
    {
        try
        {
            // The pack stays open across every readResource call below and is closed only after
            // the last sound.
            Engine.openPack("/17");
            // The second argument is 1 for ids 0-3 and 0 for ids 13 and 14, and setSoundType
            // receives the same value for each id.
            Sprite.loadSound(Engine.readResource(0), 1, 0, true);
            Game.setSoundType(0, 1);
            Game.setSoundFlags(0, 0);
            Sprite.loadSound(Engine.readResource(1), 1, 1, true);
            Game.setSoundType(1, 1);
            Game.setSoundFlags(1, 0);
            Sprite.loadSound(Engine.readResource(2), 1, 2, true);
            Game.setSoundType(2, 1);
            Game.setSoundFlags(2, 0);
            Sprite.loadSound(Engine.readResource(3), 1, 3, true);
            Game.setSoundType(3, 1);
            Game.setSoundFlags(3, 0);
            Sprite.loadSound(Engine.readResource(13), 0, 13, true);
            Game.setSoundType(13, 0);
            Game.setSoundFlags(13, 0);
            Sprite.loadSound(Engine.readResource(14), 0, 14, true);
            Game.setSoundType(14, 0);
            Game.setSoundFlags(14, 0);
            // Reached only when every load succeeds. After an exception the pack is not closed by
            // this method.
            Engine.closeResource();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Loads the sounds of the given group. Group 5 loads the world or boss music plus ids 31, 17,
     * 33, 34, 32 and 18. Group 6 loads ids 19-22, 24 and 25, plus 29 for boss 1. Other values load
     * nothing.
     */
    public static void loadLevelSounds(int group)
    {
        try
        {
            // This method never calls openPack or closeResource, so the Engine.readResource calls
            // rely on the pack state that Engine already has.
            if(group == 5)
            {
                // The music sits at 4 plus the table entry; level 10 uses the boss table
                // instead.
                int musicId = 4 + Game.worldMusic[Game.currentWorld];
                if(Game.currentLevel == 10)
                    musicId = 4 + Game.bossMusic[Game.currentWorld];
                if(musicId != -1)
                {
                    Sprite.loadSound(Engine.readResource(musicId), 1, musicId, true);
                    Game.setSoundType(musicId, 1);
                    Game.setSoundFlags(musicId, 0);
                }
                // These six effects all get sound type 0. Their flags differ: 7 for 31, 34 and 18,
                // 15 for 17 and 33, and 0 for 32.
                Sprite.loadSound(Engine.readResource(31), 0, 31, true);
                Game.setSoundType(31, 0);
                Game.setSoundFlags(31, 7);
                Sprite.loadSound(Engine.readResource(17), 0, 17, true);
                Game.setSoundType(17, 0);
                Game.setSoundFlags(17, 15);
                Sprite.loadSound(Engine.readResource(33), 0, 33, true);
                Game.setSoundType(33, 0);
                Game.setSoundFlags(33, 15);
                Sprite.loadSound(Engine.readResource(34), 0, 34, true);
                Game.setSoundType(34, 0);
                Game.setSoundFlags(34, 7);
                Sprite.loadSound(Engine.readResource(32), 0, 32, true);
                Game.setSoundType(32, 0);
                Game.setSoundFlags(32, 0);
                Sprite.loadSound(Engine.readResource(18), 0, 18, true);
                Game.setSoundType(18, 0);
                Game.setSoundFlags(18, 7);
            } else
            if(group == 6)
            {
                // Id 19 is the only sound in this group with flags 15. The other five use 0.
                Sprite.loadSound(Engine.readResource(19), 0, 19, true);
                Game.setSoundType(19, 0);
                Game.setSoundFlags(19, 15);
                Sprite.loadSound(Engine.readResource(20), 0, 20, true);
                Game.setSoundType(20, 0);
                Game.setSoundFlags(20, 0);
                Sprite.loadSound(Engine.readResource(21), 0, 21, true);
                Game.setSoundType(21, 0);
                Game.setSoundFlags(21, 0);
                Sprite.loadSound(Engine.readResource(22), 0, 22, true);
                Game.setSoundType(22, 0);
                Game.setSoundFlags(22, 0);
                Sprite.loadSound(Engine.readResource(24), 0, 24, true);
                Game.setSoundType(24, 0);
                Game.setSoundFlags(24, 0);
                Sprite.loadSound(Engine.readResource(25), 0, 25, true);
                Game.setSoundType(25, 0);
                Game.setSoundFlags(25, 0);
                // Id 29 is loaded only while bossId is 1. Other bosses and normal levels skip it.
                if(Game.bossId == 1)
                {
                    Sprite.loadSound(Engine.readResource(29), 0, 29, true);
                    Game.setSoundType(29, 0);
                    Game.setSoundFlags(29, 0);
                }
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Ids 4-11 cover the music range used by loadLevelSounds. An exception stops preloading at
     * that id.
     */
    public static void prefetchSounds()
    {
        try
        {
            // Eight calls, for ids 4 through 11 inclusive.
            for(int i = 4; i <= 11; i++)
                Sprite.preloadSound(i);

            // The remaining ids are preloaded one by one: 17, 33, 34 and 18, then 19-22 and 24-29.
            // Ids 23, 31 and 32 are not in the list.
            Sprite.preloadSound(17);
            Sprite.preloadSound(33);
            Sprite.preloadSound(34);
            Sprite.preloadSound(18);
            Sprite.preloadSound(19);
            Sprite.preloadSound(20);
            Sprite.preloadSound(21);
            Sprite.preloadSound(22);
            Sprite.preloadSound(24);
            Sprite.preloadSound(25);
            Sprite.preloadSound(26);
            Sprite.preloadSound(27);
            Sprite.preloadSound(28);
            Sprite.preloadSound(29);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads two resources from path "/33". Both are parsed with the shared Game.readPos
     * cursor, so it is reset to 0 before each one. An exception is dropped, leaving the tables
     * assigned so far and the rest unchanged.
     */
    public static final void loadGameData()
    {
        try
        {
            Engine.openPack("/33");
            // Resource 0 holds, in order, three short arrays, three byte arrays for the bubble
            // colour tables, one byte array that is read but not stored, and a fourth short array.
            byte tableData[] = Engine.readResource(0);
            // The cursor is reset before parsing resource 0 because every reader advances
            // Game.readPos.
            Game.readPos = 0;
            Game.tileIds = readShortArray(tableData);
            Game.tileIds2 = readShortArray(tableData);
            Game.tileIds3 = readShortArray(tableData);
            Bubble.colourFrames = readByteArray(tableData);
            Bubble.colourPalettes = readByteArray(tableData);
            Bubble.colourScores = readByteArray(tableData);
            // The result is discarded. The call only moves the cursor past this array so that
            // tileIds4 is read from the right offset.
            readByteArray(tableData);
            Game.tileIds4 = readShortArray(tableData);
            // The second resource is read while the pack is still open.
            byte valueData[] = Engine.readResource(1);
            // The cursor is reset again because resource 1 is parsed from its own start.
            Game.readPos = 0;
            // The pack can be closed here because both byte arrays are already in memory.
            Engine.closeResource();
            // The first four bytes are a big-endian count, and each value after it is a big-endian
            // 32-bit int. For example, a count of 00 00 00 02 followed by 00 00 01 00 and FF FF FF
            // FF gives {256, -1}.
            int values[] = new int[(valueData[Game.readPos++] & 0xff) << 24 | (valueData[Game.readPos++] & 0xff) << 16 | (valueData[Game.readPos++] & 0xff) << 8 | valueData[Game.readPos++] & 0xff];
            for(int i = 0; i < values.length; i++)
                values[i] = (valueData[Game.readPos++] & 0xff) << 24 | (valueData[Game.readPos++] & 0xff) << 16 | (valueData[Game.readPos++] & 0xff) << 8 | valueData[Game.readPos++] & 0xff;

            Game.valueTable = values;
            // The byte array follows the int table directly, so it is read from where the last int
            // ended.
            Game.extraBytes = readByteArray(valueData);
            // The tileIds array read from the pack above is replaced by this fixed list of the 22
            // values 7 through 28.
            Game.tileIds = new short[] {
                7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 
                17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 
                27, 28
            };
        }
        catch(Exception exception) { }
    }

    /**
     * level is the resource index inside the path picked by world, an index into
     * LevelPacks.resourcePaths. Only the header is parsed here; reloadCurrentLevel parses the rest.
     */
    public static void loadLevelHeader(int level, int world)
    {
        try
        {
            // The pack path comes from the world index, and the level index picks the resource
            // inside it.
            Engine.openPack(LevelPacks.resourcePaths[world]);
            // The raw bytes are kept in Game.levelData so that reloadCurrentLevel can parse the
            // body again later without reading the pack.
            Game.levelData = Engine.readResource(level);
            Engine.closeResource();
            Game.readPos = 0;
            // levelIndex and levelStep are reset together with the cursor before each new level
            // header is parsed.
            Game.levelIndex = 0;
            Game.levelStep = 1;
            readLevelHeader(Game.levelData);
            // The cursor now stands just past the header, and this offset is where every reload
            // resumes.
            Game.levelStart = Game.readPos;
        }
        catch(Exception exception)
        {
            // The trace is printed and the method returns normally, so the Game fields set before
            // the failure keep their new values.
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the current level from the bytes kept by loadLevelHeader without parsing the header
     * again. The cursor jumps back to levelStart, the block for the level type is parsed, then the
     * shared trailer (first-bubble list and path) follows.
     */
    public static void reloadCurrentLevel()
    {
        // The header is not parsed again, so mode, flags and the dialog tables stay as
        // loadLevelHeader left them.
        Game.readPos = Game.levelStart;
        Bubble.resetState();
        // Game.mode, taken from the header, picks the parser for the level body. Each parser
        // continues from the shared cursor, and a mode without a case reads no body before the
        // trailer.
        switch(Game.mode)
        {
        case 6:
            Game.loadBombLevel(Game.levelData);
            break;

        case 0:
            Bubble.loadLevel(Game.levelData);
            break;

        case 2:
            GameLoop.loadEndlessData(Game.levelData);
            break;

        case 5:
            GameLoop.loadBossData(Game.levelData);
            break;

        case 7:
            Game.loadEndlessLevel(Game.levelData);
            break;

        case 8:
            // Mode 8 is parsed inline. This is the only branch with its own try block, so a
            // failure here is printed and the trailer is still read.
            byte data[] = Game.levelData;
            try
            {
                int x = Game.readShort(data);
                // x is stored per mille of the screen width and becomes a 16.16 value. For
                // example, x = 500 on a 240-pixel-wide screen gives 500 * 240 / 1000 = 120, stored
                // as 120 << 16.
                Game.originX = (x *= Engine.width) / 1000 << 16;
                int y = Game.readShort(data);
                Game.originY = (y *= Engine.height) / 1000 << 16;
                int z = Game.readShort(data);
                // For any 16-bit value, shifting left 16 then right 10 equals z << 6, the raw
                // value times 64.
                z <<= 16;
                Game.originZ = z >> 10;
                // A 32-bit count sets the length of the type list, and each type then takes one
                // byte.
                Game.bubbleTypes = new byte[Game.readInt(data)];
                Game.typeWeight = 0;
                for(int i = 0; i < Game.bubbleTypes.length; i++)
                {
                    byte type = Game.readByte(data);
                    Game.bubbleTypes[i] = type;
                    // Types 4 and above add 51471 to the total and lower types add 0x10000. For
                    // example, types {1, 5} give 65536 + 51471 = 117007.
                    Game.typeWeight += type >= 4 ? 51471 : 0x10000;
                }

                // bubbleCount is read after the type list and sizes both slot-order arrays below.
                Game.bubbleCount = Game.readInt(data);
                for(int slot = 0; slot < Game.bubbleCount; slot++)
                {
                    // The slot's cell is cleared before its bubble is created, and the bubble is then
                    // attached under the same index.
                    Game.clearBubbleCell(slot, 14, -1, 0, 0, 0, 0);
                    Bubble bubble = Bubble.create();
                    bubble.colour = Game.readByte(data);
                    // The short is ORed into the flags the new bubble already has, so flag bits
                    // set by Bubble.create are kept.
                    bubble.flags |= Game.readShort(data);
                    GameLoop.attachBubble(bubble, slot, 0, 0);
                    // Bit 0x400000 is added after attachBubble, so attachBubble does not see it.
                    bubble.flags |= 0x400000;
                }

            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            Game.slotCursor = 0;
            // slotOrder is created filled with zeros, and slotOrderB holds the identity order 0,
            // 1, 2 and so on. The reset cursor and counter go with these arrays.
            Game.slotOrder = new int[Game.bubbleCount];
            Game.slotOrderB = new int[Game.bubbleCount];
            for(int i = 0; i < Game.bubbleCount; i++)
                Game.slotOrderB[i] = i;

            Game.shuffleCounter = 0;
            Navigator.resetPath();
            break;

        case 4:
            GameLoop.loadTargetData(Game.levelData);
            break;

        case 3:
            Game.loadBalloonLevel(Game.levelData);
            break;
        }
        // Bit 0 of the header flags asks for the row setup, which runs after the mode parser and
        // before the trailer is read.
        if((Game.levelFlags & 1) != 0)
            Bubble.setupRows(true, true);
        // The cursor starts at the full count, so both fields are equal when the level begins.
        Game.firstBubbleCount = Game.firstBubbleCursor = Game.readInt(Game.levelData);
        new StringBuffer().append("m_nFirstBubbleCount ").append(Game.firstBubbleCount).append(" m_nFirstBubbleCursor ").append(Game.firstBubbleCursor);
        // The list is filled from the last index down, so the first byte read goes into
        // bubbleOrder[count - 1]. A count of 0 reads nothing.
        for(int i = Game.firstBubbleCursor; i-- > 0;)
            Game.bubbleOrder[i] = Game.readByte(Game.levelData);

        // The path data comes after the first-bubble list and must be read last among the trailer
        // fields.
        Navigator.loadPath(Game.levelData);
        // initLevel runs only after the body and the whole trailer have been parsed.
        Game.initLevel();
    }

    /**
     * Reads the current level's resource from its pack again and parses the header and, for modes
     * 0 and 3, the body from a local copy of the bytes. Game.levelData, levelStart and the trailer
     * are left as they were.
     */
    public static final void rereadCurrentLevel()
    {
        try
        {
            Engine.openPack(LevelPacks.resourcePaths[Game.currentWorld]);
            byte data[] = Engine.readResource(Game.currentLevel);
            Engine.closeResource();
            // The cursor is reset because the fresh copy is parsed from its first byte.
            Game.readPos = 0;
            readLevelHeader(data);
            switch(Game.mode)
            {
            case 0:
                Bubble.loadLevel(data);
                break;

            case 3:
                Game.loadBalloonLevel(data);
                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    // Fields that are not used by this build are read and discarded to keep the stream in step.
    private static void readLevelHeader(byte data[])
    {
        try
        {
            // The header begins with the level mode. reloadCurrentLevel and rereadCurrentLevel
            // later choose their body parser by this value.
            Game.mode = Game.readByte(data);
            Game.levelFlags = Game.readByte(data);
            Game.levelParamA = Game.readShort(data);
            Game.readByte(data);
            Game.readByte(data);
            Game.readShort(data);
            Game.readByte(data);
            Game.readByte(data);
            Game.readShort(data);
            Game.powerupA = Game.readByte(data);
            // Any non-zero byte counts as having the powerup.
            Game.hasPowerup = Game.readByte(data) != 0;
            Game.readByte(data);
            Game.levelItem = Game.readByte(data);
            Game.readInt(data);
            Game.goldTime = Game.readInt(data);
            Game.levelReward = Game.readInt(data);
            // The silver limit is stored as an extra amount over the gold limit. For example, a
            // gold time of 30000 and an extra 15000 give a silver time of 45000.
            Game.silverTime = Game.goldTime + Game.readInt(data);
            Game.levelStyle = Game.readByte(data);
            Game.levelColors = Game.readByte(data);
            Game.levelSpeed = Game.readByte(data);
            // Exactly 22 weight bytes follow. Each value goes to both the working table and the
            // base table, so the two start out equal.
            for(int i = 0; i < 22; i++)
            {
                Game.weights[i] = Game.baseWeights[i] = Game.readByte(data);
            }

            // The stored count may be below 13, but it must not be above 13: only 13 values are
            // read, so any extra ones would shift every field after them.
            int paramCount = Game.readInt(data);
            if(paramCount != 13)
                new StringBuffer().append("numparams ").append(paramCount);
            // Slots at or beyond paramCount are set to 0 without reading. For example, a count of
            // 10 reads 10 ints and zeroes slots 10-12.
            for(int i = 0; i < 13; i++)
                Game.levelParams[i] = i >= paramCount ? 0 : Game.readInt(data);

            // Parameter slot 6 also serves as the level's special value.
            Game.levelSpecial = Game.levelParams[6];
            // introCount must fit the intro arrays, since it indexes them directly.
            Game.introCount = Game.readInt(data);
            // Each intro entry is seven fields: text and speaker shorts, then four kept bytes and
            // one that is dropped.
            for(int i = 0; i < Game.introCount; i++)
            {
                Game.introText[i] = Game.readShort(data);
                Game.introSpeaker[i] = Game.readShort(data);
                Game.introSide[i] = Game.readByte(data);
                Game.introMood[i] = Game.readByte(data);
                Game.introPose[i] = Game.readByte(data);
                Game.introEffect[i] = Game.readByte(data);
                Game.readByte(data);
            }

            // Two shorts and five bytes between the intro and win lists are read only to move the
            // cursor past them.
            Game.readShort(data);
            Game.readShort(data);
            Game.readByte(data);
            Game.readByte(data);
            Game.readByte(data);
            Game.readByte(data);
            Game.readByte(data);
            Game.winCount = Game.readInt(data);
            // A win entry has the same size as an intro entry, but its two dropped bytes come
            // before the effect byte.
            for(int i = 0; i < Game.winCount; i++)
            {
                Game.winText[i] = Game.readShort(data);
                Game.winSpeaker[i] = Game.readShort(data);
                Game.winSide[i] = Game.readByte(data);
                Game.winMood[i] = Game.readByte(data);
                Game.readByte(data);
                Game.readByte(data);
                Game.winEffect[i] = Game.readByte(data);
            }

            Game.loseCount = Game.readInt(data);
            // Lose entries use the same layout as win entries.
            for(int i = 0; i < Game.loseCount; i++)
            {
                Game.loseText[i] = Game.readShort(data);
                Game.loseSpeaker[i] = Game.readShort(data);
                Game.loseSide[i] = Game.readByte(data);
                Game.loseMood[i] = Game.readByte(data);
                Game.readByte(data);
                Game.readByte(data);
                Game.loseEffect[i] = Game.readByte(data);
            }

        }
        catch(Exception exception)
        {
            // The trace is printed and parsing stops. Fields already read keep their values, and
            // Game.readPos stays where the failure happened.
            exception.printStackTrace();
        }
    }

    /**
     * Reads a 4-byte big-endian count, then that many big-endian 16-bit values, from
     * Game.readPos. For example, bytes 00 00 00 02 01 2C FF FF give {300, -1}, and a count
     * of 0 gives an empty array.
     */
    private static short[] readShortArray(byte data[])
    {
        short values[] = new short[(data[Game.readPos++] & 0xff) << 24 | (data[Game.readPos++] & 0xff) << 16 | (data[Game.readPos++] & 0xff) << 8 | data[Game.readPos++] & 0xff];
        for(int i = 0; i < values.length; i++)
            values[i] = (short)((data[Game.readPos++] & 0xff) << 8 | data[Game.readPos++] & 0xff);

        return values;
    }

    /**
     * Uses the same count prefix, then reads each element through Game.readByte.
     */
    private static byte[] readByteArray(byte data[])
    {
        byte values[] = new byte[(data[Game.readPos++] & 0xff) << 24 | (data[Game.readPos++] & 0xff) << 16 | (data[Game.readPos++] & 0xff) << 8 | data[Game.readPos++] & 0xff];
        for(int i = 0; i < values.length; i++)
            values[i] = Game.readByte(data);

        return values;
    }

    public static final void loadPathTables()
    {
        try
        {
            // The pack is closed as soon as the single resource is in memory, before any parsing.
            Engine.openPack("/15");
            byte data[] = Engine.readResource(0);
            Engine.closeResource();
            Game.readPos = 0;
            // A 32-bit count comes first, and each entry is three consecutive bytes spread over
            // the three arrays in order. For example, a count of 2 reads 6 bytes.
            int count = Game.readInt(data);
            Game.pathA = new byte[count];
            Game.levelFlags2 = new byte[count];
            Game.pathC = new byte[count];
            for(int i = 0; i < count; i++)
            {
                Game.pathA[i] = Game.readByte(data);
                Game.levelFlags2[i] = Game.readByte(data);
                Game.pathC[i] = Game.readByte(data);
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void showDialog(int textId)
    {
        // A fixed time of 200 is used. The 2 is passed as showTextDialog's second argument.
        showTextDialog(textId, 2, 200);
    }

    /**
     * textId is the text id and time becomes the dialog time. The text is wrapped to 236 pixels
     * wide and then measured.
     */
    public static void showTextDialog(int textId, int j, int time)
    {
        Game.dialogTime = time;
        // Layout 2 and kind 0 make this the plain text dialog.
        Game.setDialogLayout(2);
        Game.dialogKind = 0;
        Game.dialogId = textId;
        // The raw text is kept next to its wrapped form.
        Game.dialogRawText = Game.getText(textId);
        Game.dialogText = Game.fonts[Game.getDialogFontIndex()].wrapText(Game.dialogRawText, 236);
        // measureText leaves the height in the static Font.measuredHeight, which the next line
        // reads. Another measurement in between would overwrite it.
        Game.fonts[Game.getDialogFontIndex()].measureText(Game.dialogText, null);
        Game.dialogTextHeight = Font.measuredHeight;
        // The dialog becomes active only after its text and height are ready.
        Game.dialogActive = true;
    }

    /**
     * icon selects the icon. A negative icon shows no icon (kind 2); 0-5 pick an icon font and
     * frame, with flag choosing kind 3 or 4. Values above 5 leave the font index at -1 and must
     * not be passed.
     */
    public static void showInfoDialog(int textId, int j, int icon, boolean flag)
    {
        Game.dialogTime = 200;
        Game.setDialogLayout(2);
        if(icon < 0)
        {
            // With no icon, the sheet and animation are not set.
            Game.dialogKind = 2;
        } else
        {
            if(flag)
                Game.dialogKind = 3;
            else
                Game.dialogKind = 4;
            // Icons 0-2, 4 and 5 use font 59 and icon 3 uses font 58. Any other value leaves -1,
            // which would index fonts out of range.
            int iconSheet = -1;
            switch(icon)
            {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                iconSheet = 59;
                break;

            case 3:
                iconSheet = 58;
                break;
            }
            Game.getDialogIcon().setSheet(Game.fonts[iconSheet]);
            int iconFrame = -1;
            switch(icon)
            {
            case 0:
                // Icons 0-2 take their frame from the frame table for Game.selectedSet.
                iconFrame = SpeakerFrames.primaryFrames[Game.selectedSet];
                break;

            case 1:
                iconFrame = SpeakerFrames.secondaryFrames[Game.selectedSet];
                break;

            case 2:
                iconFrame = SpeakerFrames.tertiaryFrames[Game.selectedSet];
                break;

            // Icon 3 always uses frame 5 of font 58.
            case 3:
                iconFrame = 5;
                break;

            case 4:
                // Icons 4 and 5 use the next set, wrapping around. For example, with a table of
                // length 3 and selectedSet 2, the index is (2 + 1) % 3 = 0.
                iconFrame = SpeakerFrames.primaryFrames[(Game.selectedSet + 1) % SpeakerFrames.primaryFrames.length];
                break;

            case 5:
                iconFrame = SpeakerFrames.secondaryFrames[(Game.selectedSet + 1) % SpeakerFrames.secondaryFrames.length];
                break;
            }
            Game.getDialogIcon().setAnimation(iconFrame, -1);
        }
        Game.dialogId = textId;
        Game.dialogRawText = Game.getText(textId);
        // Every info dialog resets dialogChoice to 4. updateStateMachineTick treats 3 as skip and
        // 1 as quit after a choice, so 4 means neither.
        Game.dialogChoice = 4;
        Game.dialogText = Game.fonts[Game.getDialogFontIndex()].wrapText(Game.dialogRawText, 236);
        Game.fonts[Game.getDialogFontIndex()].measureText(Game.dialogText, null);
        Game.dialogTextHeight = Font.measuredHeight;
        Game.dialogActive = true;
    }

    public static void showAchievementPopup(int achievement)
    {
        // Kind 6 gets no layout call, wrapping or measuring. Only its raw text, countdown and
        // fixed y position are set.
        Game.dialogKind = 6;
        // Builds two lines: string 266, then string 412 + achievement. For example, achievement 3
        // shows string 415.
        Game.dialogRawText = new StringBuffer().append(Game.getText(266)).append("\n").append(Game.getText(achievement + 412)).toString();
        // The popup uses its own countdown of 2000 and a y of 5 pixels.
        Game.dialogCountdown = 2000;
        Game.dialogY = 5;
        Game.dialogActive = true;
    }

    public static void showChoiceDialog(int textId, int answer, boolean flag)
    {
        Game.dialogTime = 200;
        Game.setDialogLayout(2);
        // Kind 1 is the choice dialog. flag is stored in Game.lockedFlag.
        Game.dialogKind = 1;
        Game.lockedFlag = flag;
        Game.dialogId = textId;
        Game.dialogRawText = Game.getText(textId);
        // The preset answer is stored in dialogChoice. State 22 reads this field after dismissal
        // to decide whether to quit.
        Game.dialogChoice = answer;
        Game.dialogText = Game.fonts[Game.getDialogFontIndex()].wrapText(Game.dialogRawText, 236);
        Game.fonts[Game.getDialogFontIndex()].measureText(Game.dialogText, null);
        Game.dialogTextHeight = Font.measuredHeight;
        Game.dialogActive = true;
    }

    /**
     * Draws a 2-pixel border just outside the rectangle, after widening width by 1. For (10, 10,
     * 20, 5) the top bar spans x 8..32 and the right bar x 31..32.
     */
    public static void drawFrame(int x, int y, int width, int height)
    {
        // The border colour is fixed, and every bar uses it.
        Engine.gfx.setColor(0xffee33);
        width++;
        // The top and bottom bars are width + 4 wide, counting the already widened width, so they
        // cover both corners.
        Engine.gfx.fillRect(x - 2, y - 2, width + 4, 2);
        Engine.gfx.fillRect(x - 2, y + height, width + 4, 2);
        Engine.gfx.fillRect(x - 2, y, 2, height);
        // The right bar starts at x plus the widened width, so it sits one pixel further out than
        // the unwidened rectangle edge.
        Engine.gfx.fillRect(x + width, y, 2, height);
    }

    /**
     * Converts degrees to engine angle units by multiplying before dividing by 360, which loses
     * less to integer division. Engine.cosFix scales the radius, and Engine.toPixels converts the
     * product before the origin is added.
     */
    public static int polarX(int origin, int radius, int degrees)
    {
        return origin + Engine.toPixels(radius * Engine.cosFix(degrees * Engine.angleUnit / 360));
    }

    /**
     * Same scaling as polarX, but the cosine is taken of Engine.baseAngle minus the angle.
     */
    public static int polarY(int origin, int radius, int degrees)
    {
        return origin + Engine.toPixels(radius * Engine.cosFix(Engine.baseAngle - degrees * Engine.angleUnit / 360));
    }

    /**
     * x1 and y1 are reused to hold the differences. For example, (3, 4) against (0, 0) gives 9 +
     * 16 = 25. No square root is taken, so compare the result with a squared distance. Large
     * differences can overflow int.
     */
    public static int distanceSquared(int x1, int y1, int x2, int y2)
    {
        return (x1 -= x2) * x1 + (y1 -= y2) * y1;
    }

    /**
     * Any step at or past total returns end exactly. Otherwise step/total becomes a fraction in
     * 1/256 steps that scales the span, and Engine.toPixels converts the product. total must be
     * non-zero when step is below it.
     */
    public static int lerp(int start, int end, int step, int total)
    {
        if(step >= total)
            return end;
        return start + Engine.toPixels((end - start) * ((step << 8) / total));
    }

    public static void createOffscreenBuffer(int width, int height)
    {
        // Image.createImage(width, height) makes a mutable image, and only mutable images allow
        // getGraphics. Anything drawn on offscreenGraphics shows on screen when drawOffscreen
        // runs.
        Game.offscreenImage = Image.createImage(width, height);
        Game.offscreenGraphics = Game.offscreenImage.getGraphics();
    }

    public static void drawOffscreen(Graphics g)
    {
        // Anchor 0 is treated by MIDP as the top-left corner, so the buffer covers the target from
        // (0, 0).
        g.drawImage(Game.offscreenImage, 0, 0, 0);
    }

    /**
     * Negative values give 0 and values above max give max.
     */
    public static int clamp(int value, int j, int max)
    {
        // The lower bound is always 0, whatever the second argument is.
        if(value < 0)
            return 0;
        if(value > max)
            return max;
        else
            return value;
    }

    /**
     * Moves the level flow forward by at most one state change per call, keyed on Game.tickState.
     * States 0-8 run the intro and countdown, 9 is play, 10-16 record and show the result, 17-23
     * run the outro, achievements, result pages and scene switch, and 25 waits on the ending.
     * Timed states add Engine.frameTime each call.
     */
    static void updateStateMachineTick()
    {
        // Pressing key 72 in any state before play jumps straight to play with the same two sounds
        // as the normal start.
        if(Game.tickState < 9 && Game.wasKeyPressed(72))
        {
            Game.tickState = 9;
            // the key is let go, so that play does not take it for quit
            Game.resetKeys();
            Game.playSound(41);
            Game.playSound(39);
        }
        switch(Game.tickState)
        {
        // A replay skips the intro dialogs and goes straight to the countdown setup.
        case 0:
            if(Game.replayMode)
                Game.tickState = 3;
            else
                Game.tickState = 2;
            break;

        case 2:
            // This block runs once after each dismissed dialog, and on every call when story mode
            // is off.
            if(Game.dialogDismissed || !Game.gameIsStoryEnabled)
            {
                Game.dialogDismissed = false;
                // The level counts as already beaten when it lies before the unlock frontier. In
                // that case, as with story off or dialogChoice 3, the intro is skipped.
                boolean alreadyBeaten = Game.campaignMode != 0 && (Game.currentWorld < Game.getLastWorldUnlocked() || Game.currentWorld == Game.getLastWorldUnlocked() && Game.currentLevel < Game.lastLevelInWorldUnlocked);
                if(Game.dialogChoice == 3 || !Game.gameIsStoryEnabled || alreadyBeaten)
                {
                    // The skip moves the index forward past every entry whose speaker is not 0. It
                    // stops at the first speaker-0 entry or at introCount - 1.
                    while(Game.introIndex < Game.introCount - 1 && Game.introSpeaker[Game.introIndex] != 0)
                        Game.introIndex++;
                }
            }
            // Entries are shown up to index introCount - 2. Reaching introCount - 1 ends the
            // intro.
            if(Game.introIndex < Game.introCount - 1)
            {
                // Speaker 0 becomes icon = -1 in showInfoDialog, which shows no icon.
                showInfoDialog(261 + Game.introText[Game.introIndex], 2, Game.introSpeaker[Game.introIndex] - 1, true);
                Game.dialogShown = true;
                Game.introIndex++;
            } else
            {
                Effects.setVisible(Game.heroEffect, true);
                // Play mode 2 skips the countdown and enters play at once.
                if(Game.playMode != 2)
                {
                    Game.tickState = 3;
                } else
                {
                    Game.tickState = 9;
                    Game.playSound(41);
                    Game.playSound(39);
                }
            }
            break;

        case 3:
            // Sound 38 plays once as the countdown begins.
            GameScreen.setSoftKeys(-2, -1, false);
            Game.playSound(38);
            Game.tickState = 4;
            break;

        case 4:
            // Worlds below 11 wait in state 5 and the rest in state 6. Both wait the same time
            // before state 7. stateTimer is reset here because the wait states add to it.
            if(Game.currentWorld < 11)
                Game.tickState = 5;
            else
                Game.tickState = 6;
            Game.stateTimer = 0;
            break;

        case 5:
            Game.stateTimer += Engine.frameTime;
            // The countdown is three waits of more than 1500 in Engine.frameTime units each.
            if(Game.stateTimer > 1500)
            {
                Game.tickState = 7;
                Game.stateTimer = 0;
            }
            break;

        case 6:
            Game.stateTimer += Engine.frameTime;
            if(Game.stateTimer > 1500)
            {
                Game.tickState = 7;
                Game.stateTimer = 0;
            }
            break;

        case 7:
            Game.stateTimer += Engine.frameTime;
            // The last wait does not reset stateTimer, because state 8 does not use it.
            if(Game.stateTimer > 1500)
                Game.tickState = 8;
            break;

        case 8:
            // Entering play always plays sounds 41 and 39, the same pair used by the other routes
            // into state 9.
            Game.tickState = 9;
            Game.playSound(41);
            Game.playSound(39);
            break;

        case 9:
            // frameCount and levelTime advance only in this state, so the star limits measure play
            // time alone.
            Game.frameCount++;
            Game.levelTime += Engine.frameTime;
            // Holding key 9 resets the fire idle time and clears bit 0x200 of inputFlags.
            // Otherwise the idle time grows by the frame time.
            if(Game.isKeyHeld(9))
            {
                Game.fireIdleTime = 0;
                Game.inputFlags &= 0xfffffdff;
            } else
            {
                Game.fireIdleTime += Engine.frameTime;
            }
            // Key 10 works the same way for the move idle time and bit 0x800.
            if(Game.isKeyHeld(10))
            {
                Game.moveIdleTime = 0;
                Game.inputFlags &= 0xfffff7ff;
            } else
            {
                Game.moveIdleTime += Engine.frameTime;
            }
            GameLoop.updateGame();
            // Keys 51 and 50 force a loss or a win after a 100 ms pause. Key 72 quits. Only the
            // first matching key counts, in that order.
            if(Game.isKeyHeld(51))
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
                Game.setOutcome(3, 1);
                Game.levelWon = false;
                Game.tickState = 10;
                // Only a forced loss raises lossCount here.
                Game.lossCount++;
            } else
            if(Game.isKeyHeld(50))
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
                Game.setOutcome(2, 1);
                Game.tickState = 10;
                Game.levelWon = true;
            } else
            if(Game.isKeyHeld(72))
            {
                Game.levelWon = false;
                Game.tickState = 10;
                Game.quitRequested = true;
                if(Game.playMode == 2)
                    Game.quitToMenu = true;
            }
            // Set by the quit branch above, and also if quitRequested was already set.
            if(Game.quitRequested)
                GameScreen.drawScreen(true, false, 0);
            break;

        case 10:
            GameScreen.setSoftKeys(-1, -1, false);
            Effects.setVisible(Game.heroEffect, false);
            Game.outroIndex = 0;
            Game.levelFinished = true;
            // The remaining bubbles are popped in normal levels, and in boss levels only on a win.
            if(Game.bossId == -1)
                GameLoop.popAllBunches(false);
            else
            if(Game.levelWon)
                GameLoop.popAllBunches(false);
            Game.playSound(40);
            Game.stopLevel();
            Game.earnedStars = 0;
            // The old rating is read before any update so the reward below can be compared against
            // it. -1 marks a level never rated.
            Game.previousStars = Game.levelStars[Game.currentWorld][Game.currentLevel];
            if(Game.quitRequested)
            {
                // A quit skips recording, stars and rewards, and goes straight to the scene
                // switch.
                Game.tickState = 23;
            } else
            {
                Game.recordResult(Game.levelWon);
                if(Game.levelWon)
                {
                    if(Game.levelItem >= 0)
                        Game.collectedItems[Game.levelItem] = 1;
                    // Two stars need a time below goldTime and one star a time below silverTime.
                    // For example, with gold 30000 and silver 45000, a time of 40000 earns 1 star.
                    if(Game.levelTime < Game.goldTime)
                        Game.earnedStars = 2;
                    else
                    if(Game.levelTime < Game.silverTime)
                        Game.earnedStars = 1;
                    // The money paid adds up to the full reward once the level reaches 2 stars.
                    // With reward 1000: 0 to 2 stars pays 1000, 0 to 1 pays 500, and a later 1 to
                    // 2 pays the other 500. A level already at 2 pays nothing.
                    if(Game.earnedStars == 2 && Game.previousStars != 2)
                    {
                        if(Game.previousStars != 1)
                            Game.addMoney(Game.levelReward, true);
                        else
                            Game.addMoney(Game.levelReward >> 1, true);
                    } else
                    if(Game.earnedStars == 1 && Game.previousStars != 2 && Game.previousStars != 1)
                        Game.addMoney(Game.levelReward >> 1, true);
                    // Stars only go up, so a slower replay never lowers the saved rating.
                    if(Game.earnedStars > Game.previousStars)
                        Game.levelStars[Game.currentWorld][Game.currentLevel] = Game.earnedStars;
                }
                Game.tickState = 11;
                // A short delay of 100 in frame-time units, counted down in state 11.
                Game.resultTimer = 100;
            }
            Game.achievementIndex = -1;
            break;

        case 11:
            if((Game.resultTimer -= Engine.frameTime) < 0)
                Game.tickState = 12;
            break;

        case 12:
            // The item popup appears only on a win in a level with an item that has not been shown
            // before. Every other case goes to the result screen.
            if(Game.levelWon && Game.levelItem >= 0)
            {
                if(!Game.itemShown[Game.levelItem])
                {
                    Game.tickState = 13;
                    Game.startItemPopup(Game.itemPopupX, Game.itemPopupY, true);
                } else
                {
                    Game.tickState = 16;
                }
            } else
            {
                Game.tickState = 16;
            }
            break;

        case 13:
            // State 13 waits on every call until the popup has finished.
            if(!Game.isItemPopupActive())
                Game.tickState = 14;
            break;

        case 14:
        {
            Game.resetInput(32);
            // Item descriptions are text ids starting at 464. For example, item 2 uses text 466.
            int descriptionId = 464 + Game.levelItem;
            Game.dialogTime = 200;
            Game.setDialogLayout(2);
            Game.dialogKind = 5;
            // Font 29 holds the item icons, one animation per item index.
            Game.getDialogIcon().setSheet(Game.fonts[29]);
            Game.getDialogIcon().setAnimation(Game.levelItem, -1);
            Game.dialogId = 165;
            Game.dialogRawText = Game.getText(165);
            Game.dialogText = Game.fonts[Game.getDialogFontIndex()].wrapText(Game.dialogRawText, 236);
            // The description is wrapped to the same 236-pixel width as the title text.
            Game.dialogSubText = Game.fonts[Game.getDialogFontIndex()].wrapText(Game.getText(descriptionId), 236);
            Game.fonts[Game.getDialogFontIndex()].measureText(Game.dialogText, null);
            Game.dialogTextHeight = Font.measuredHeight;
            Game.fonts[Game.getDialogFontIndex()].measureText(Game.dialogSubText, null);
            // dialogTextHeight holds the sum of the heights of the two text blocks.
            Game.dialogTextHeight += Font.measuredHeight;
            Game.dialogActive = true;
            Game.dialogShown = true;
            Game.tickState = 15;
            // onItemCollected runs after the dialog has been set up.
            Game.onItemCollected();
            break;
        }

        case 15:
            Game.tickState = 16;
            break;

        case 16:
        {
            int key;
            // A press of key 5 or 11 after a win sets the timer to 4000. The same keys also set it
            // to 4001 below, so the timer is at least 4001 on the next call and the exit branch
            // runs.
            if(((key = Game.getPressedKey()) == 5 || key == 11) && Game.levelWon)
                Game.resultTimer = 4000;
            // Below 1500 after a win, blinkTimer counts down and restarts at 100 each time it
            // passes zero.
            if(Game.resultTimer == 0)
            {
                Game.blinkTimer = 100;
            } else
            if(Game.resultTimer < 1500)
            {
                if(Game.levelWon && (Game.blinkTimer -= Engine.frameTime) < 0)
                    Game.blinkTimer = 100;
            } else
            if(Game.resultTimer > 4000 || !Game.levelWon)
            {
                // Mode 2 updates its survival records, saves at once, and goes straight to the
                // result pages without an outro.
                if(Game.mode == 2)
                {
                    GameScreen.drawScreen(true, true, -872415232);
                    if(Game.levelTime > Game.highestSurvivalTime)
                        Game.highestSurvivalTime = Game.levelTime;
                    if(Game.survivalLevel > Game.highestSurvivalLevel)
                        Game.highestSurvivalLevel = Game.survivalLevel;
                    saveProgress();
                    Game.tickState = 20;
                } else
                {
                    Game.tickState = 17;
                }
                Effects.unload(7);
            }
            if(Game.isInterrupted())
                Game.nextState = 11;
            if((key = Game.getPressedKey()) == 5 || key == 11)
                Game.resultTimer = 4001;
            // The timer is advanced after the checks, so a key press is acted on one call later.
            Game.resultTimer += Engine.frameTime;
            Engine.tickTimers(Engine.frameTime);
            break;
        }

        case 17:
            // Each call shows at most one outro dialog, taken from the win list or the lose list
            // depending on the result.
            if(Game.levelWon && Game.outroIndex < Game.winCount)
            {
                showInfoDialog(261 + Game.winText[Game.outroIndex], 2, Game.winSpeaker[Game.outroIndex] - 1, true);
                Game.dialogShown = true;
                Game.outroIndex++;
            } else
            if(!Game.levelWon && Game.outroIndex < Game.loseCount)
            {
                showInfoDialog(261 + Game.loseText[Game.outroIndex], 2, Game.loseSpeaker[Game.outroIndex] - 1, true);
                Game.dialogShown = true;
                Game.outroIndex++;
            } else
            {
                GameScreen.setSoftKeys(-1, -1, false);
                if(Game.levelWon)
                {
                    // After the outro, a win goes to the achievement check and a loss to the retry
                    // or quit choice.
                    Game.tickState = 19;
                } else
                {
                    Game.tickState = 22;
                    Game.dialogDismissed = false;
                }
                GameScreen.drawScreen(true, false, 0);
            }
            break;

        // State 18 does nothing, so a machine left in it stays there.
        case 18:
            break;

        case 19:
        {
            // achievementIndex is -1 on the first visit after state 10, so the search starts at
            // index 0. Later visits resume after the index just awarded.
            int previous = Game.achievementIndex;
            int achievement = Game.achievementIndex;
            if(achievement == -1)
            {
                new StringBuffer().append("m_gunShotCount: ").append(Game.gunShotCount);
                new StringBuffer().append("m_nBalloonHits: ").append(Game.balloonHits);
                new StringBuffer().append("m_nTotalBubblesBurst: ").append(Game.totalBubblesBurst);
                new StringBuffer().append("m_nCombos: ").append(Game.comboCount);
                new StringBuffer().append("m_nBigCombos: ").append(Game.bigComboCount);
                new StringBuffer().append("m_nBombExplosions: ").append(Game.bombExplosions);
                new StringBuffer().append("m_nReboundShots: ").append(Game.reboundShots);
                new StringBuffer().append("m_nShotBirds: ").append(Game.shotBirds);
            }
            // first not yet earned achievement after the last one shown whose condition holds
            int found = -1;
            // Achievements are checked only when GameScreen.isNotSurvival holds. One achievement is
            // awarded per visit, and the next visit resumes after it.
            if(GameScreen.isNotSurvival())
            {
                boolean conditionMet = false;
                // conditionMet is false whenever a new index is reached, as a true value ends the
                // loop. So unearned indices without a case (2, 3, 5 and 14) are never awarded
                // here.
                for(achievement++; achievement < 25; achievement++)
                {
                    if(Game.achievements[achievement] != 0)
                        continue;
                    switch(achievement)
                    {
                    case 0:
                        // Achievement 0 needs at least as many combos as gun shots.
                        conditionMet = Game.comboCount >= Game.gunShotCount;
                        break;

                    case 1:
                        // Achievement 1 needs every balloon hit, and at least one hit.
                        conditionMet = Game.balloonHits > 0 && Game.balloonHits == Game.balloonCount;
                        break;

                    case 4:
                        // Achievement 4 needs a level finished with no bubbles burst and no
                        // balloon hits, and with at least as many bomb explosions as shots.
                        conditionMet = Game.totalBubblesBurst == 0 && Game.balloonHits == 0 && Game.bombExplosions >= Game.gunShotCount;
                        break;

                    case 6:
                        // Achievement 6 needs every shot to be a rebound shot.
                        conditionMet = Game.reboundShots == Game.gunShotCount;
                        break;

                    case 7:
                        // levelTime sums Engine.frameTime, so 30000 here and 180000 below are
                        // limits in that unit.
                        conditionMet = Game.currentWorld == 7 && Game.currentLevel == 10 && Game.levelTime <= 30000;
                        break;

                    case 8:
                        conditionMet = Game.levelTime >= 180000;
                        break;

                    case 9:
                        conditionMet = true;
                        // Achievement 9 needs every item collected. LevelCounts.itemCount sets how
                        // many are checked.
                        for(int item = 0; item < LevelCounts.itemCount; item++)
                            if(Game.collectedItems[item] == 0)
                            {
                                conditionMet = false;
                                break;
                            }

                        break;

                    case 10:
                        // Achievements 10-13 use GameScreen.allAtLeast with different thresholds
                        // and flags.
                        conditionMet = GameScreen.allAtLeast(0, true);
                        break;

                    case 11:
                        conditionMet = GameScreen.allAtLeast(2, false);
                        break;

                    case 12:
                        conditionMet = GameScreen.allAtLeast(1, false);
                        break;

                    case 13:
                        conditionMet = GameScreen.allAtLeast(0, false);
                        break;

                    case 15:
                        // Achievement 15 needs the level finished in at most 3 gun shots.
                        conditionMet = Game.gunShotCount <= 3;
                        break;

                    case 16:
                        // Achievements 16-23 are earned by finishing level 10 of worlds 0 through
                        // 7, one achievement per world.
                        conditionMet = Game.currentWorld == 0 && Game.currentLevel == 10;
                        break;

                    case 17:
                        conditionMet = Game.currentWorld == 1 && Game.currentLevel == 10;
                        break;

                    case 18:
                        conditionMet = Game.currentWorld == 2 && Game.currentLevel == 10;
                        break;

                    case 19:
                        conditionMet = Game.currentWorld == 3 && Game.currentLevel == 10;
                        break;

                    case 20:
                        conditionMet = Game.currentWorld == 4 && Game.currentLevel == 10;
                        break;

                    case 21:
                        conditionMet = Game.currentWorld == 5 && Game.currentLevel == 10;
                        break;

                    case 22:
                        conditionMet = Game.currentWorld == 6 && Game.currentLevel == 10;
                        break;

                    case 23:
                        conditionMet = Game.currentWorld == 7 && Game.currentLevel == 10;
                        break;

                    case 24:
                        // Achievement 24 needs all other 24 achievements earned. Because it is
                        // checked last in the loop, one awarded earlier in the same visit counts.
                        conditionMet = true;
                        for(int other = 0; other < 25; other++)
                            if(Game.achievements[other] == 0 && other != 24)
                            {
                                conditionMet = false;
                                break;
                            }

                        break;
                    }
                    if(conditionMet)
                    {
                        found = achievement;
                        break;
                    }
                }
            }
            Game.achievementIndex = found;
            if(found != -1)
            {
                // It is marked earned before the popup shows, so the next visit skips it even if
                // the popup is interrupted.
                Game.achievements[Game.achievementIndex] = 1;
                showAchievementPopup(Game.achievementIndex);
                Game.dialogShown = true;
            } else
            if(GameScreen.opensGridRow(previous))
            {
                // With no new achievement, popup 462 is shown when GameScreen.opensGridRow accepts
                // the last awarded index. Otherwise the result pages start.
                Game.showPopupText(462);
                Game.dialogShown = true;
            } else
            {
                // No popup remains, so the result pages begin on page 0 after a delay of 300.
                Game.softkeyState = 1;
                Game.lastTick = 0L;
                Game.resultPage = 0;
                Game.resultTimer = 300;
                Game.tickState = 20;
            }
            break;
        }

        case 20:
            // The dimmed game frame is drawn before the result screen is built over it.
            GameScreen.drawScreen(true, true, -872415232);
            GameScreen.buildResultScreen(Game.mode);
            Game.tickState = 21;
            Game.dialogActive = true;
            Game.lastTick = 0L;
            break;

        case 21:
            Game.resultTimer -= Engine.frameTime;
            Game.requestRedraw(true);
            // Page 0 stays until GameScreen.updateResultScreen returns true. Page 1 then waits
            // another 300 before the pages close.
            if(Game.resultTimer < 0)
                if(Game.resultPage == 0)
                {
                    if(GameScreen.updateResultScreen())
                    {
                        Game.resultPage = 1;
                        Game.softkeyState = -1;
                        Game.resultTimer = 300;
                    }
                } else
                if(Game.resultPage == 1)
                {
                    Game.resultPage = 0;
                    GameScreen.clearResultScreen();
                    // Mode 2 ends with the retry or quit choice. Every other mode goes straight to
                    // the scene switch.
                    if(Game.mode == 2)
                    {
                        Game.tickState = 22;
                        Game.dialogDismissed = false;
                    } else
                    {
                        Game.tickState = 23;
                    }
                    // All effect instances are released when the result pages close.
                    for(int i = 0; i < Effects.instances.length; i++)
                        Effects.instances[i] = null;

                }
            break;

        case 22:
            // While no dismissal has been recorded, each call shows the choice dialog again with
            // answer 1 preset.
            if(Game.dialogDismissed)
            {
                Game.dialogDismissed = false;
                // dialogChoice 1 after the choice means quit; any other value leaves the level
                // normally.
                if(Game.dialogChoice == 1)
                    Game.quitRequested = true;
                Game.tickState = 23;
            } else
            {
                showChoiceDialog(164, 1, false);
                Game.softkeyState = 1;
                Game.dialogShown = true;
            }
            break;

        case 23:
            // A quit goes to scene 18 with transition 3. The break skips the totals and records
            // below.
            if(Game.quitRequested)
            {
                Game.targetScreen = 11;
                Game.currentScene = 4;
                Game.transitionType = 3;
                Game.pendingScene = 18;
                GameScreen.queueAction(4);
                break;
            }
            // Per-level counts are added to the lifetime totals before the next scene is chosen.
            Game.totalBalloonFree += Game.balloonCount;
            Game.totalFallenBubbles += Game.fallenBubbles;
            Game.totalTimeSpent += Game.levelTime;
            Game.storyModeBurstBubbles += Game.totalBubblesBurst;
            Game.totalShotBirds += Game.shotBirds;
            // With campaignMode 0, play returns to the scene it was started from: 29 or 28, or
            // scene 6 otherwise.
            if(Game.campaignMode == 0)
            {
                if(Game.originScene == 29)
                {
                    Game.targetScreen = 11;
                    Game.currentScene = 4;
                    Game.transitionType = 8;
                    Game.pendingScene = 29;
                } else
                if(Game.originScene == 28)
                {
                    Game.targetScreen = 11;
                    Game.currentScene = 4;
                    Game.transitionType = 1;
                    Game.pendingScene = 28;
                } else
                {
                    Game.targetScreen = 11;
                    Game.currentScene = 4;
                    Game.transitionType = 1;
                    Game.pendingScene = 6;
                }
            } else
            {
                if(Game.levelWon && !Game.replayMode)
                {
                    int level = Game.currentLevel;
                    new StringBuffer().append("LEVEL COMPLETED ").append(level);
                    // Only a win on the unlock frontier moves it forward. For example, beating
                    // level 4 when lastLevelInWorldUnlocked is 4 sets lastLevelInWorldToUnlock to
                    // 5, and the level map shows the new node on its next setup.
                    if(level >= Game.lastLevelInWorldUnlocked && Game.currentWorld == Game.getLastWorldUnlocked())
                        Game.lastLevelInWorldToUnlock = level + 1;
                    // The item's shown flag is set before saving, so the item popup does not
                    // appear again on a replay.
                    if((!Game.levelFinished || Game.levelWon) && Game.levelItem >= 0 && !Game.itemShown[Game.levelItem])
                        Game.itemShown[Game.levelItem] = true;
                    saveProgress();
                }
                // A replay restores the world, level and points saved when it began, and returns
                // to scene 6.
                if(Game.replayMode)
                {
                    Game.targetScreen = 11;
                    Game.currentScene = 4;
                    Game.transitionType = 1;
                    Game.pendingScene = 6;
                    Game.selectedWorld = Game.replayWorld;
                    Game.currentLevel = Game.replayLevel;
                    Game.savedPoints = Game.replayPoints;
                    for(int i = 0; i < Effects.instances.length; i++)
                        Effects.instances[i] = null;

                } else
                if(Game.levelWon && Game.currentLevel == 10 && Game.currentWorld == 7)
                {
                    Game.tickState = 25;
                    Game.endingStage = 1;
                } else
                {
                    Game.targetScreen = 11;
                    Game.currentScene = 4;
                    Game.transitionType = 6;
                    Game.pendingScene = 9;
                }
                if(Game.bossId != -1)
                {
                    // -1 means no time recorded yet, so the first finish always sets it. Boss
                    // levels and normal levels keep separate records.
                    if(Game.levelTime < Game.fastestBossTime || Game.fastestBossTime == -1)
                        Game.fastestBossTime = Game.levelTime;
                } else
                if(Game.levelTime < Game.fastestLevelTime || Game.fastestLevelTime == -1)
                    Game.fastestLevelTime = Game.levelTime;
            }
            // endingStage 0 means no ending is running. The scene action is queued only then.
            if(Game.endingStage == 0)
            {
                Game.originScene = 18;
                GameScreen.queueAction(4);
            }
            break;

        case 25:
        {
            if(Game.isInterrupted())
                Game.nextState = 11;
            int key;
            // The ending waits on every call for key 11 or 5, then sets up the switch to scene 6
            // with music 17.
            if((key = Game.getPressedKey()) == 11 || key == 5)
            {
                Game.targetScreen = 11;
                Game.currentScene = 4;
                Game.nextMusic = 17;
                Game.endingStage = 2;
                Game.transitionType = 1;
                Game.pendingScene = 6;
                Game.originScene = 18;
                GameScreen.queueAction(4);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Creates sprites for the command-5 rows of the template. The slot comes from field 8, the font
     * is 8 + field 4, the position is fields 1 and 2, and the animation is field 5. Field 9 is set
     * to 1 so drawCommand paints the sprite.
     */
    public static void loadLayoutSprites(int template)
    {
        // Template rows start at row 0, unlike screen layouts, whose row 0 is a header.
        for(int row = 0; row < Game.layoutTemplates[template].length; row++)
            if(Game.layoutTemplates[template][row][0] == 5)
            {
                short slot = Game.layoutTemplates[template][row][8];
                int fontIndex = 8 + Game.layoutTemplates[template][row][4];
                short x = Game.layoutTemplates[template][row][1];
                short y = Game.layoutTemplates[template][row][2];
                Game.sprites[slot] = new Sprite(Game.fonts[fontIndex], x, y);
                short anim = Game.layoutTemplates[template][row][5];
                Game.sprites[slot].setAnimation(anim, -1);
                Game.layoutTemplates[template][row][9] = 1;
            }

    }

    /**
     * Creates sprites for the rows of a screen layout with command 5, 11 or 23. Each row's slot,
     * font, position and animation are read in the same way as in loadLayoutSprites, and field 9
     * is set to 1 so drawCommand paints it. The scan starts at row 1, and a null layout does
     * nothing.
     */
    public static void loadScreenSprites(int layout)
    {
        for(int row = 1; Game.screenLayouts[layout] != null && row < Game.screenLayouts[layout].length; row++)
        {
            if(Game.screenLayouts[layout][row][0] == 5 || Game.screenLayouts[layout][row][0] == 11)
            {
                short slot = Game.screenLayouts[layout][row][8];
                int fontIndex = 8 + Game.screenLayouts[layout][row][4];
                short x = Game.screenLayouts[layout][row][1];
                short y = Game.screenLayouts[layout][row][2];
                Game.sprites[slot] = new Sprite(Game.fonts[fontIndex], x, y);
                short anim = Game.screenLayouts[layout][row][5];
                Game.sprites[slot].setAnimation(anim, -1);
                Game.screenLayouts[layout][row][9] = 1;
            }
            if(Game.screenLayouts[layout][row][0] == 23)
            {
                short slot = Game.screenLayouts[layout][row][8];
                int fontIndex = 8 + Game.screenLayouts[layout][row][4];
                short x = Game.screenLayouts[layout][row][1];
                short y = Game.screenLayouts[layout][row][2];
                Game.sprites[slot] = new Sprite(Game.fonts[fontIndex], x, y);
                short anim = Game.screenLayouts[layout][row][5];
                Game.sprites[slot].setAnimation(anim, -1);
                Game.screenLayouts[layout][row][9] = 1;
            }
        }

    }

    /**
     * Clears the sprite slot of every command-5 row and resets field 9, so drawCommand skips those
     * rows until they are loaded again.
     */
    public static void unloadLayoutSprites(int template)
    {
        for(int row = 0; row < Game.layoutTemplates[template].length; row++)
            if(Game.layoutTemplates[template][row][0] == 5)
            {
                short slot = Game.layoutTemplates[template][row][8];
                Game.sprites[slot] = null;
                Game.layoutTemplates[template][row][9] = 0;
            }

    }

    /**
     * Nulls the sprite slots of rows with command 5, 11 or 23, starting at row 1. A null layout
     * does nothing.
     */
    public static void unloadScreenSprites(int layout)
    {
        for(int row = 1; Game.screenLayouts[layout] != null && row < Game.screenLayouts[layout].length; row++)
        {
            if(Game.screenLayouts[layout][row][0] == 5 || Game.screenLayouts[layout][row][0] == 11)
            {
                short slot = Game.screenLayouts[layout][row][8];
                Game.sprites[slot] = null;
            }
            if(Game.screenLayouts[layout][row][0] == 23)
            {
                short slot = Game.screenLayouts[layout][row][8];
                Game.sprites[slot] = null;
            }
        }

    }

    public static void setCursorAnim(int layout, int anim)
    {
        // Header field 3 names the cursor row, and that row's field 8 holds the cursor's sprite
        // slot. The slot must already hold a sprite.
        short cursorRow = Game.screenLayouts[layout][0][3];
        short slot = Game.screenLayouts[layout][cursorRow][8];
        Game.sprites[slot].setAnimation(anim, -1);
    }

    public static void setCursorPosition(int layout, int x, int y)
    {
        short cursorRow = Game.screenLayouts[layout][0][3];
        // The cursor row's x and y fields are what drawCommand adds to its offset, so the cursor
        // moves on the next draw. The cast keeps only the low 16 bits.
        Game.screenLayouts[layout][cursorRow][1] = (short)x;
        Game.screenLayouts[layout][cursorRow][2] = (short)y;
    }

    public static int getFirstItemIndex(int layout)
    {
        // Header field 2 holds the row index of the first list item.
        return Game.screenLayouts[layout][0][2];
    }

    /**
     * Walks forward from the first item row over consecutive rows with command 4 and returns the
     * last one. For example, if rows 3-5 are command 4 and row 6 is not, it returns 5. If the
     * first row is not command 4, the first row is returned.
     */
    public static int getLastItemIndex(int layout)
    {
        int first = getFirstItemIndex(layout);
        int last = first;
        for(int row = first; row < Game.screenLayouts[layout].length && Game.screenLayouts[layout][row][0] == 4; row++)
            last = row;

        return last;
    }

    /**
     * Sets up the screen and its layout, then does the work for the current layout's type (header
     * field 1). Header field 0 names the main row; its field 12 is passed on, with -1 meaning 8.
     */
    public static void initScreen(int screen, int layout)
    {
        short mainRow = Game.screenLayouts[layout][0][0];
        short visibleCount = Game.screenLayouts[layout][mainRow][12];
        // A stored -1 means the default count of 8.
        if(visibleCount == -1)
            visibleCount = 8;
        boolean scroll = false;
        // Any positive main-row field 9 turns scrolling on.
        if(Game.screenLayouts[layout][mainRow][9] > 0)
            scroll = true;
        Game.setupScreen(screen, Game.screenArgs[screen], visibleCount, scroll, layout);
        // The switch reads the type from Game.currentLayout, not from the layout argument.
        switch(Game.screenLayouts[Game.currentLayout][0][1])
        {
        case 3:
            return;

        case 10:
        {
            short mapRow = Game.screenLayouts[Game.currentLayout][0][0];
            // Main-row fields 13 and 14 become the map width and height.
            short spacingX = Game.screenLayouts[Game.currentLayout][mapRow][13];
            short spacingY = Game.screenLayouts[Game.currentLayout][mapRow][14];
            GameScreen.initSprites();
            Game.mapHeight = spacingY;
            Game.mapWidth = spacingX;
            Game.cursorMoving = false;
            Game.cursorArrived = false;
            Game.exitPhase = 2;
            Game.entryPhase = 2;
            Game.pathTarget = -1;
            Game.pathSource = -1;
            Game.pathStep = 0;
            Game.selectedWorld = Game.currentWorld;
            // Both the cursor and the highlight start one node after the selected level. Negative
            // entries -3 and -2 are markers handled below.
            Game.cursorLevel = Game.selectedLevels[Game.selectedWorld] + 1;
            Game.highlightedLevel = Game.selectedLevels[Game.selectedWorld] + 1;
            // Node coordinates are kept with 8 extra fraction bits.
            Game.headX = GameScreen.getNodeX(Game.cursorLevel) << 8;
            Game.headY = GameScreen.getNodeY(Game.cursorLevel) << 8;
            Game.updateMapScroll();
            // -3 and -2 both start the map entry with no unlock. Only -3 also sets entryPhase
            // again.
            if(Game.selectedLevels[Game.selectedWorld] == -3)
            {
                Game.entryPhase = 2;
                Game.unlockState = -1;
                Game.animState = 2;
                GameScreen.setEntryMarkerFrame(2);
                GameScreen.startMapEntry(false);
            } else
            if(Game.selectedLevels[Game.selectedWorld] == -2)
            {
                Game.animState = 2;
                GameScreen.setEntryMarkerFrame(2);
                Game.unlockState = -1;
                GameScreen.startMapEntry(false);
            } else
            {
                Game.animState = 2;
                GameScreen.setEntryMarkerFrame(2);
                // When the world's last level, 10, is unlocked during phase 1, the map entry is
                // started with exitPhase 2.
                if(Game.unlockState == 1 && Game.selectedLevels[Game.selectedWorld] == 10 && Game.unlockPhase == 1)
                {
                    Game.exitPhase = 2;
                    GameScreen.startMapEntry(false);
                } else
                if(Game.lastLevelInWorldToUnlock != Game.lastLevelInWorldUnlocked)
                {
                    GameScreen.highlightNode(Game.highlightedLevel);
                    GameScreen.updateHeadFrame();
                    if(Game.lastLevelInWorldToUnlock <= 10)
                    {
                        GameScreen.startTrailBetween(Game.highlightedLevel, Game.lastLevelInWorldToUnlock + 1);
                        Game.unlockPhase = 2;
                        Game.lastLevelInWorldUnlocked = Game.lastLevelInWorldToUnlock;
                        Game.cursorLevel = Game.lastLevelInWorldToUnlock + 1;
                    } else
                    if(Game.selectedWorld == Game.getLastWorldUnlocked())
                    {
                        if(Game.selectedWorld < 7)
                        {
                            Game.unlockState = -1;
                            Game.currentWorld = Game.nextWorld(Game.currentWorld);
                            Game.setLastWorldUnlocked(Game.nextWorld(Game.getLastWorldUnlocked()));
                            Game.lastLevelInWorldToUnlock = 0;
                            Game.lastLevelInWorldUnlocked = 0;
                            GameScreen.startMapExit(true);
                            Game.selectedLevels[Game.currentWorld] = -3;
                        } else
                        {
                            Game.lastLevelInWorldToUnlock = Game.lastLevelInWorldUnlocked;
                            GameScreen.setSoftKeys(2, -1, false);
                        }
                    } else
                    {
                        GameScreen.setSoftKeys(2, -1, false);
                    }
                } else
                {
                    // With no pending unlock, the head is placed on the highlighted node.
                    GameScreen.setSoftKeys(2, -1, false);
                    GameScreen.highlightNode(Game.highlightedLevel);
                    Game.headX = GameScreen.getNodeX(Game.highlightedLevel) << 8;
                    Game.headY = GameScreen.getNodeY(Game.highlightedLevel) << 8;
                    GameScreen.updateHeadFrame();
                }
            }
            Game.updateMapScroll();
            // The head's screen position is its fixed-point position in pixels minus the camera
            // offset.
            Game.headSprite.posX = Engine.toPixels(Game.headX) - Game.cameraX;
            Game.headSprite.posY = Engine.toPixels(Game.headY) - Game.cameraY;
            return;
        }

        case 12:
            Game.resetMenu();
            Game.loadWorldMap();
            Game.mapIntro = 0;
            Game.mapTransition = 0;
            Game.moveState = 0;
            Game.worldIcon = new Sprite(Game.fonts[12], 0, 0);
            Game.playerIcon = new Sprite(Game.fonts[12], 0, 0);
            Game.playerIcon.setAnimation(27 + Game.getLastWorldUnlocked(), -1);
            // Returning from scene 9 to a different world animates the player icon from the
            // selected world. The same world restores the stored map position.
            if(Game.originScene == 9)
            {
                if(Game.currentWorld != Game.selectedWorld)
                {
                    Game.selectedIndex = Game.selectedWorld;
                    Game.fromX = GameScreen.getWorldX(Game.selectedIndex);
                    Game.fromY = GameScreen.getWorldY(Game.selectedIndex);
                    Game.moveState = 2;
                    Game.introIndex = 0;
                    Game.mapIntro = 1;
                    Game.mapTransition = 1;
                    Game.playerIcon.setAnimation(20 + Game.selectedWorld, 1);
                } else
                {
                    Game.restoreMapPosition();
                    Game.selectedIndex = Game.selectedWorld;
                    Game.previousWorld = Game.selectedWorld;
                    Game.fromX = GameScreen.getWorldX(Game.selectedIndex);
                    Game.fromY = GameScreen.getWorldY(Game.selectedIndex);
                    setCursorPosition(Game.currentLayout, Game.fromX, Game.fromY);
                }
            } else
            if(hasSelectedWorld() == 0)
            {
                Game.selectedIndex = 0;
                Game.selectedWorld = 0;
                Game.fromX = -30;
                Game.fromY = GameScreen.getWorldY(0);
                Game.moveToX = GameScreen.getWorldX(Game.selectedIndex);
                Game.moveToY = GameScreen.getWorldY(Game.selectedIndex);
                Game.introIndex = 0;
                Game.mapIntro = 1;
                GameScreen.computeDirection();
                saveProgress();
                Game.moveState = 1;
            } else
            {
                Game.restoreMapPosition();
                Game.selectedIndex = Game.selectedWorld;
                Game.previousWorld = Game.selectedWorld;
                Game.fromX = GameScreen.getWorldX(Game.selectedIndex);
                Game.fromY = GameScreen.getWorldY(Game.selectedIndex);
                setCursorPosition(Game.currentLayout, Game.fromX, Game.fromY);
            }
            return;

        case 13:
        {
            GameScreen.setSoftKeys(2, -1, false);
            Game.choiceRow = Game.selectedSet;
            Game.choiceCol = Game.selectedGender;
            int firstItem = getFirstItemIndex(Game.currentLayout);
            // Items are laid out two per row, so the item index is first + gender + set * 2. For
            // example, set 1 with gender 1 gives first + 3.
            short previewX = Game.screenLayouts[Game.currentLayout][firstItem + Game.choiceCol + (Game.choiceRow << 1)][1];
            short previewY = Game.screenLayouts[Game.currentLayout][firstItem + Game.choiceCol + (Game.choiceRow << 1)][2];
            setCursorPosition(Game.currentLayout, previewX, previewY);
            // Twelve icons are made from font 59, each showing the animation with its own index.
            Game.setIcons = new Sprite[12];
            for(int icon = 0; icon < 12; icon++)
            {
                Game.setIcons[icon] = new Sprite(Game.fonts[59], 0, 0);
                Game.setIcons[icon].setAnimation(icon, -1);
            }
            return;
        }

        case 16:
            switch(screen)
            {
            // Achievements and items each build their option list from their own state array.
            // Other screens of this type get no list.
            case Game.SCREEN_ACHIEVEMENTS:
                GameScreen.setupOptionList(437, -1, 4, 18, 0, Game.achievements);
                return;

            case Game.SCREEN_ITEMS:
                GameScreen.setupOptionList(479, 29, 0, -1, 2, Game.collectedItems);
                break;
            }
            return;

        case 19:
            Game.prepareGameView();
            return;

        case 20:
        {
            Game.resetMenu();
            // The support URL comes from the MIDlet property URL-SUPPORT. A missing value or "0"
            // removes menu item 159.
            GameScreen.supportUrl = Engine.midlet.getAppProperty("URL-SUPPORT");
            System.out.println(new StringBuffer().append("strCustomerSupport strCustomerSupport = ").append(GameScreen.supportUrl).toString());
            boolean hasSupportUrl = GameScreen.supportUrl != null && !GameScreen.supportUrl.equals("0");
            if(!hasSupportUrl)
                GameScreen.removeMenuItem(159, true);
            // 1073741868 is 44 plus 0x40000000. drawCommand checks that bit to highlight the item
            // and place a badge, and getText masks it off.
            if(Overlay.isUpsellEnabled())
                GameScreen.replaceItem(44, 1073741868);
            else
                GameScreen.removeMenuItem(44, true);
            if(!Overlay.isGetMoreEnabled())
                GameScreen.removeMenuItem(47, true);
            // Item 43 is removed when Game.getProgressCount returns 0. The next check removes
            // items 158 and 136 when no world has been chosen, and item 28 otherwise.
            if(Game.getProgressCount() == 0)
                GameScreen.removeMenuItem(43, true);
            if(hasSelectedWorld() == 0)
            {
                GameScreen.removeMenuItem(158, true);
                GameScreen.removeMenuItem(136, true);
            } else
            {
                GameScreen.removeMenuItem(28, true);
            }
            // Story, sound and vibration each pass their two item ids to replaceItem in an order
            // chosen by the current setting.
            if(Game.gameIsStoryEnabled)
                GameScreen.replaceItem(143, 142);
            else
                GameScreen.replaceItem(142, 143);
            if(Game.soundEnabled)
                GameScreen.replaceItem(140, 139);
            else
                GameScreen.replaceItem(139, 140);
            if(Game.vibrationEnabled)
                GameScreen.replaceItem(138, 137);
            else
                GameScreen.replaceItem(137, 138);
            if(Game.mode != 2 && !Game.replayMode)
                GameScreen.replaceItem(175, 175);
            else
                GameScreen.removeMenuItem(175, true);
            Game.menuFontIndex = 4;
            Game.menuId = screen;
            Game.menuItems = new Sprite[Game.menuItemCount];
            // Module 0 of font 19's animation 1 gives the line height, and module 1 gives the text
            // width used for wrapping.
            Game.fonts[19].getAnimFrameRect(1, 0, 0, Game.tempRect, 0, true);
            Game.itemLineHeight = Game.tempRect[3];
            Game.fonts[19].getAnimFrameRect(1, 0, 1, Game.tempRect, 0, true);
            int textWidth = Game.tempRect[2];
            int totalHeight = 0;
            if(Game.getMenuCursor() == null)
                Game.setMenuCursor(new Sprite(Game.fonts[19], 0, 0));
            for(int item = 0; item < Game.menuItemCount; item++)
            {
                Game.menuItems[item] = new Sprite(Game.fonts[19], 0, 0);
                // The mask removes the high flag bits before the text id is looked up.
                String itemText = Game.getText(Game.menuItemIds[item] & 0xfffffff);
                Font font = Game.fonts[Game.menuFontIndex];
                font.measureText(itemText, null);
                short lineBreaks[] = font.getLineBreaks(itemText, textWidth);
                // lineBreaks[0] is the line count. extraLines is capped at 1, so the item
                // background uses animation 1 or 2. For example, 3 lines gives animation 2 but a
                // height of 3 lines.
                int extraLines = lineBreaks[0] - 1;
                new StringBuffer().append("size ").append(extraLines);
                if(extraLines > 1)
                    extraLines = 1;
                int itemHeight = Game.itemLineHeight * lineBreaks[0];
                Game.menuItems[item].setAnimation(extraLines + 1, -1);
                totalHeight += itemHeight;
            }

            // The margins are 19% and 9% of the screen height. For example, a height of 320 gives
            // 60 and 28.
            int topMargin = (19 * Engine.height) / 100;
            int bottomMargin = (9 * Engine.height) / 100;
            // Free height is shared into count + 1 gaps and kept between 5 and 8. For example, 320
            // - 60 - 28 - 200 = 32 with 6 items gives 4, raised to 5.
            if((Game.itemSpacing = ((Engine.height - topMargin - bottomMargin) - totalHeight) / (Game.menuItemCount + 1)) > 8)
                Game.itemSpacing = 8;
            if(Game.itemSpacing < 5)
                Game.itemSpacing = 5;
            Game.itemPositions = new int[Game.menuItemCount << 1];
            Game.setItemTops(new int[Game.menuItemCount]);
            Game.setItemBottoms(new int[Game.menuItemCount]);
            int centerY = topMargin;
            int prevHeight = 0;
            for(int item = 0; item < Game.menuItemCount; item++)
            {
                String itemText = Game.getText(Game.menuItemIds[item] & 0xfffffff);
                Font font = Game.fonts[Game.menuFontIndex];
                font.measureText(itemText, null);
                short lineBreaks[] = font.getLineBreaks(itemText, textWidth);
                int itemHeight = Game.itemLineHeight * lineBreaks[0];
                // Each centre is the previous centre plus half of each height and one gap. For
                // example, with top 60, gap 5 and a first item 20 high, the first centre is 60 +
                // 10 + 0 + 5 = 75.
                centerY += (itemHeight >> 1) + (prevHeight >> 1) + Game.itemSpacing;
                prevHeight = itemHeight;
                Game.itemPositions[item << 1] = Engine.width >> 1;
                Game.itemPositions[(item << 1) + 1] = centerY;
                Sprite sprite = Game.menuItems[item];
                sprite.sheet.getAnimFrameRect(sprite.animIndex, sprite.frameIndex, 0, Game.tempRect, 0, true);
                // The tops and bottoms add the frame's own y offset and height to the centre, and
                // serve as item bounds.
                Game.getItemTops()[item] = centerY + Game.tempRect[1];
                Game.getItemBottoms()[item] = centerY + Game.tempRect[1] + Game.tempRect[3];
            }

            return;
        }

        case 22:
            GameScreen.initLevelGrid();
            return;

        case 24:
            Game.initHelp(screen);
            break;

        default:
            break;
        }
    }

    /**
     * Releases what initScreen created for the current layout type. Types 3 and 10 release
     * nothing, and type 19 hands off to Game.releaseGameView.
     */
    public static void exitScreen()
    {
        switch(Game.screenLayouts[Game.currentLayout][0][1])
        {
        case 3:
            return;

        case 10:
            return;

        case 12:
            Game.worldIcon = null;
            Game.playerIcon = null;
            return;

        case 13:
            for(int k = 0; k < 12; k++)
                Game.setIcons[k] = null;

            return;

        case 16:
            Game.optionSprite = null;
            Game.previewSprite = null;
            return;

        case 19:
            Game.releaseGameView();
            return;

        case 20:
            for(int i = 0; i < Game.menuItemCount; i++)
                Game.menuItems[i] = null;

            Game.menuItems = null;
            return;

        case 22:
            for(int j = 0; j < Game.levelSprites.length; j++)
                Game.levelSprites[j] = null;

            Game.levelSprites = null;
            Game.statsValues = null;
            Game.statsLabels = null;
            break;

        default:
            break;
        }
    }

    public static void drawScreenLayout(int minLayer)
    {
        int length = Game.screenLayouts[Game.currentLayout].length;
        // Row 0 is the header and is never drawn. Each row's layer is checked against minLayer
        // inside drawCommand.
        for(int row = 1; row < length; row++)
            drawCommand(Game.screenLayouts[Game.currentLayout][row], 0, 0, null, minLayer, false);

    }

    /**
     * Scans the current layout for the first text row (command 6) after afterRow and copies its
     * x, y, width and height into rect[0..3]. Returns that row, or -1. A negative afterRow starts
     * after row 0, so the header is never examined. rect needs at least 4 entries.
     */
    public static int findNextTextRow(int afterRow, int rect[])
    {
        int row = afterRow;
        if(row < 0)
            row = 0;
        int found = -1;
        int rowCount = Game.screenLayouts[Game.currentLayout].length;
        row++;
        // The loop stops after the first command-6 row, since found is no longer -1.
        for(; row < rowCount && found == -1; row++)
            switch(Game.screenLayouts[Game.currentLayout][row][0])
            {
            case 6:
                rect[0] = Game.screenLayouts[Game.currentLayout][row][1];
                rect[1] = Game.screenLayouts[Game.currentLayout][row][2];
                rect[2] = Game.screenLayouts[Game.currentLayout][row][4];
                rect[3] = Game.screenLayouts[Game.currentLayout][row][5];
                found = row;
                break;
            }

        return found;
    }

    /**
     * Draws text in the first text row after afterRow and returns that row, so chained calls fill
     * the text rows in layout order. Returns -1 and draws nothing when no text row remains.
     */
    public static int drawNextTextRow(int minLayer, int afterRow, String text, boolean flag)
    {
        int row = afterRow;
        if(row < 0)
            row = 0;
        int found = -1;
        int rowCount = Game.screenLayouts[Game.currentLayout].length;
        row++;
        for(; row < rowCount && found == -1; row++)
            switch(Game.screenLayouts[Game.currentLayout][row][0])
            {
            case 6:
                // The extra true or false is passed into drawCommand's last argument.
                drawCommand(Game.screenLayouts[Game.currentLayout][row], 0, 0, text, minLayer, false, flag);
                found = row;
                break;
            }

        return found;
    }

    public static void drawTemplateBlock(int layout, int x, int y, int blockId, String text)
    {
        // The shortest form neither allows the alternate template nor forces one.
        drawTemplateBlock(layout, x, y, blockId, text, false, -1);
    }

    public static void drawTemplateBlock(int layout, int x, int y, int blockId, String text, boolean allowAltTemplate, int minLayer)
    {
        // minLayer is passed on as -1. Template rows are drawn with force set, so the layer value
        // has no effect.
        drawTemplateBlock(layout, x, y, blockId, text, allowAltTemplate, -1, -1);
    }

    /**
     * Rows are drawn with the forcing flag set, so their layer is not checked. The template is
     * forcedTemplate when it is 0 or more. Otherwise it is main-row field 11 (when
     * allowAltTemplate is true and field 10 is 1) or field 7.
     */
    public static void drawTemplateBlock(int layout, int x, int y, int blockId, String text, boolean allowAltTemplate, int minLayer, int forcedTemplate)
    {
        int template = forcedTemplate;
        boolean useAltTemplate = false;
        if(allowAltTemplate)
        {
            short mainRow = Game.screenLayouts[layout][0][0];
            useAltTemplate = Game.screenLayouts[layout][mainRow][10] == 1;
        }
        if(forcedTemplate <= -1)
        {
            short mainRow = Game.screenLayouts[layout][0][0];
            if(useAltTemplate)
                template = Game.screenLayouts[layout][mainRow][11];
            else
                template = Game.screenLayouts[layout][mainRow][7];
        }
        // look for the block marker matching blockId, falling back to the default block (1)
        int blockRow = -1;
        int defaultRow = -1;
        // The scan stops at the first marker matching blockId. defaultRow keeps the last block-1
        // marker seen before that. If neither exists, markerRow is -1 and drawing starts at row 0.
        for(int row = 0; row < Game.layoutTemplates[template].length && blockRow == -1; row++)
        {
            if(Game.layoutTemplates[template][row][0] == 2)
            {
                if(Game.layoutTemplates[template][row][3] == blockId)
                    blockRow = row;
                else
                if(Game.layoutTemplates[template][row][3] == 1)
                    defaultRow = row;
            }
        }

        int markerRow = blockRow != -1 ? blockRow : defaultRow;
        short command = -1;
        int rowCount = Game.layoutTemplates[template].length;
        // Template row 0 holds the anchor, size and alignments used for the whole block.
        short anchorX = Game.layoutTemplates[template][0][1];
        short anchorY = Game.layoutTemplates[template][0][2];
        short width = Game.layoutTemplates[template][0][3];
        short height = Game.layoutTemplates[template][0][4];
        short vAlign = Game.layoutTemplates[template][0][5];
        short hAlign = Game.layoutTemplates[template][0][6];
        int drawX = anchorX + x;
        int drawY = anchorY + y;
        // Alignment 1 centres and 2 aligns to the far edge. For example, a height of 40 with
        // vAlign 1 moves the block up by 20.
        switch(vAlign)
        {
        case 1:
            drawY -= height >> 1;
            break;

        case 2:
            drawY -= height;
            break;
        }
        switch(hAlign)
        {
        case 1:
            drawX -= width >> 1;
            break;

        case 2:
            drawX -= width;
            break;
        }
        // Rows are drawn until a command-2 row has been drawn. That next marker is passed to
        // drawCommand too, which has no case for it.
        for(int row = markerRow + 1; row < rowCount && command != 2; row++)
        {
            command = Game.layoutTemplates[template][row][0];
            drawCommand(Game.layoutTemplates[template][row], drawX, drawY, text, minLayer, true);
        }

    }

    public static void drawTextLine(int x, int y, String text, int k, int i1, int anchor, int palette)
    {
        if(text != null)
        {
            // Font 2's palette is set before each draw. VCENTER is always added to the anchor, so
            // y is the text's vertical centre.
            Game.fonts[2].setPalette(palette);
            Game.fonts[2].drawText(Engine.gfx, text, x, y, anchor | Graphics.VCENTER, true);
        }
    }

    private static void drawCommand(short row[], int x, int y, String text, int minLayer, boolean force)
    {
        // The shorter overload always passes false as the last argument.
        drawCommand(row, x, y, text, minLayer, force, false);
    }

    /**
     * Row fields: [0] command, [1] x and [2] y added to the offset, [3] layer. Unless force is set,
     * a row draws only when minLayer is not above its layer.
     */
    private static void drawCommand(short row[], int x, int y, String text, int minLayer, boolean force, boolean unused)
    {
        short command = row[0];
        x += row[1];
        y += row[2];
        switch(command)
        {
        case 3:
            // Command 3 dims the whole screen with alpha 210, whatever the row position.
            if(!force && minLayer > row[3])
                break;
            GameScreen.setOverlayColor(-2147483393, -1);
            Game.setFillAlpha(210);
            Game.fillTranslucent(Engine.gfx, 0, 0, Engine.width, Engine.height);
            break;

        case 4:
            // Command 4 rows are list items and draw nothing here.
            break;

        case 5:
        {
            // Field 9 must be 1, meaning a sprite was created for the row's slot.
            if(!force && minLayer > row[3] || row[9] != 1)
                break;
            short slot = row[8];
            short palette = row[6];
            Font font = Game.sprites[slot].sheet;
            // A palette of -1 keeps the sheet's current palette. setPalette is called only when
            // the value changes.
            if(palette != -1 && font.getPalette() != palette)
                font.setPalette(palette);
            short fixed = row[7];
            // Field 7 of 0 makes the sprite scroll with the screen offset. Any other value keeps
            // it fixed.
            if(fixed == 0)
            {
                x -= Game.scrollX;
                y -= Game.scrollY;
            }
            Game.sprites[slot].posX = x;
            Game.sprites[slot].posY = y;
            Game.sprites[slot].paint();
            break;
        }

        case 6:
        {
            if(!force && minLayer > row[3] || text == null)
                break;
            // The font index is field 7 plus 2, and the box width is two pixels narrower than
            // field 4.
            int fontIndex = row[7] + 2;
            Game.fonts[fontIndex].measureText(text, null);
            int anchor = 0;
            int boxWidth = row[4] - 2;
            short boxHeight = row[5];
            short vAlign = row[9];
            short hAlign = row[10];
            // Alignment moves the anchor point inside the box. For example, hAlign 1 with a box
            // width of 100 adds 50 to x and uses HCENTER.
            switch(vAlign)
            {
            case 0:
                anchor = Graphics.TOP;
                break;

            case 1:
                anchor = Graphics.VCENTER;
                y += boxHeight >> 1;
                break;

            case 2:
                anchor = Graphics.BOTTOM;
                y += boxHeight;
                break;
            }
            switch(hAlign)
            {
            case 0:
                anchor |= Graphics.LEFT;
                break;

            case 1:
                anchor |= Graphics.HCENTER;
                x += boxWidth >> 1;
                break;

            case 2:
                anchor |= Graphics.RIGHT;
                x += boxWidth;
                break;
            }
            Game.fonts[fontIndex].setPalette(row[8]);
            // Field 6 picks the mode: 0 draws the text in one call, 1 wraps it and draws one page.
            // Other values draw nothing.
            if(row[6] == 0)
            {
                Game.fonts[fontIndex].drawText(Engine.gfx, text, x, y, anchor, true);
                break;
            }
            if(row[6] == 1)
            {
                short lineBreaks[] = Game.fonts[fontIndex].getLineBreaks(text, boxWidth);
                // The visible line count is the box height divided by line height plus spacing.
                // For example, 60 / (12 + 3) = 4 lines.
                int visibleLines = boxHeight / (Game.fonts[fontIndex].getLineHeight() + Game.fonts[fontIndex].getLineSpacing());
                Game.fonts[fontIndex].drawPage(Engine.gfx, text, lineBreaks, x, y, 0, visibleLines, anchor, 300);
            }
            break;
        }

        case 10:
            if(!force && minLayer > row[3])
                break;
            GameScreen.drawPathAndSprites();
            break;

        case 11:
        {
            // Command 11 works like command 5 but never changes the palette.
            if(!force && minLayer > row[3] || row[9] != 1)
                break;
            short slot = row[8];
            short fixed = row[7];
            if(fixed == 0)
            {
                x -= Game.scrollX;
                y -= Game.scrollY;
            }
            Game.sprites[slot].posX = x;
            Game.sprites[slot].posY = y;
            Game.sprites[slot].paint();
            break;
        }

        case 12:
            if(!force && minLayer > row[3])
                break;
            // The world icon is drawn only while the map is not moving and a world is selected.
            // Its position comes from module selectedWorld of font 12. The player icon is always
            // painted.
            if(Game.moveState == 0 && Game.selectedWorld >= 0)
            {
                Game.worldIcon.setAnimation(1 + Game.selectedWorld, -1);
                Game.fonts[12].getModulePosition(0, 0 + Game.selectedWorld, Game.tempRect, 0);
                Game.worldIcon.posX = Game.tempRect[0];
                Game.worldIcon.posY = Game.tempRect[1];
                Game.worldIcon.paint();
            }
            Game.playerIcon.paint();
            break;

        case 13:
            if(!force && minLayer > row[3])
                break;
            GameScreen.drawChoices();
            break;

        case 16:
        {
            if(!force && minLayer > row[3])
                break;
            // The first text row gives the panel rectangle. Each later text row is filled in turn:
            // title, name, description, page number and total.
            int frameRow = findNextTextRow(-1, Game.tempRect);
            Game.setFillColor(-587202560);
            Game.fillTranslucent(Engine.gfx, Game.tempRect[0], Game.tempRect[1], Game.tempRect[2], Game.tempRect[3]);
            drawFrame(Game.tempRect[0], Game.tempRect[1], Game.tempRect[2], Game.tempRect[3]);
            int titleRow = drawNextTextRow(0, frameRow, Game.getText(Game.titleTextId), true);
            int nameRow = drawNextTextRow(0, titleRow, Game.getText(Game.menuItemIds[Game.menuIndex]), false);
            int descRow = drawNextTextRow(0, nameRow, Game.getText(Game.menuIndex + Game.descTextBase), false);
            Game.pageLabel = "";
            // The page label is 1-based. For example, menuIndex 2 in a list of 10 shows "3" and
            // "/10".
            Game.pageLabel = new StringBuffer().append(Game.pageLabel).append(Game.menuIndex + 1).toString();
            int pageRow = drawNextTextRow(0, descRow, Game.pageLabel, false);
            int totalRow = drawNextTextRow(0, pageRow, new StringBuffer().append("/").append(Game.menuItemCount).toString(), false);
            // The text row after the total marks the area where the option and preview sprites are
            // centred.
            findNextTextRow(totalRow, Game.tempRect);
            if(Game.optionSprite != null)
            {
                Game.optionSprite.posX = Game.tempRect[0] + (Game.tempRect[2] >> 1);
                Game.optionSprite.posY = Game.tempRect[1] + (Game.tempRect[3] >> 1);
                Game.optionSprite.paint();
            }
            if(Game.previewSprite != null)
            {
                Game.previewSprite.posX = Game.tempRect[0] + (Game.tempRect[2] >> 1);
                Game.previewSprite.posY = Game.tempRect[1] + (Game.tempRect[3] >> 1);
                Game.previewSprite.paint();
            }
            break;
        }

        case 19:
            if(!force && minLayer > row[3])
                break;
            GameLoop.drawGame();
            break;

        case 20:
        {
            // The menu rows have no layer check and are always drawn.
            Game.fonts[19].paintAnimFrame(Engine.gfx, 3, 0, Engine.width >> 1, 0, 0, 0, 0);
            Game.fonts[19].paintAnimFrame(Engine.gfx, 0, 0, Engine.width >> 1, 0, 0, 0, 0);
            Font font = Game.fonts[Game.menuFontIndex];
            int badgeX = 0;
            int badgeY = 0;
            boolean showBadge = false;
            for(int item = 0; item < Game.menuItemCount; item++)
            {
                font.setPalette(0);
                // The high flag bit selects palette 1 and records a badge position at the item's
                // right edge, halfway down.
                if((Game.menuItemIds[item] & 0x40000000) == 0x40000000)
                {
                    GameScreen.getItemBounds(item, Game.tempRect, 0);
                    font.setPalette(1);
                    badgeX = Game.tempRect[2] + Game.tempRect[0];
                    badgeY = (Game.tempRect[3] >> 1) + Game.tempRect[1];
                    showBadge = true;
                }
                if(Game.menuItemIds[item] == 47)
                {
                    GameScreen.getItemBounds(item, Game.tempRect, 0);
                    font.setPalette(1);
                }
                int itemX = Game.itemPositions[item << 1];
                int itemY = Game.itemPositions[(item << 1) + 1];
                // Every item sprite is centred on the screen width. Its y position comes from the
                // positions computed in initScreen.
                Game.menuItems[item].posX = Engine.width >> 1;
                Game.menuItems[item].posY = itemY;
                Game.menuItems[item].paint();
                // The selected item also draws font 19's animation 6 places after its own as a
                // highlight.
                if(Game.selectedIndex == item)
                {
                    int anim = Game.menuItems[item].animIndex;
                    int frame = Game.menuItems[item].frameIndex;
                    Game.menuItems[item].sheet.getAnimFrameRect(anim, frame, 0, Game.tempRect, 0, true);
                    Game.fonts[19].drawFrame(Engine.gfx, anim + 6, itemX, itemY, 0, 0, 0);
                    if(Game.selectionChanged)
                        Game.selectionChanged = false;
                }
                String itemText = Game.getText(Game.menuItemIds[item] & 0xfffffff);
                font.measureText(itemText, null);
                GameScreen.getItemBounds(item, Game.tempRect, 1);
                // Text is wrapped to the item's inner bounds (bound type 1) and centred in them.
                short lineBreaks[] = font.getLineBreaks(itemText, Game.tempRect[2]);
                int visibleLines = Game.tempRect[3] / (font.getLineHeight() + font.getLineSpacing());
                font.drawPage(Engine.gfx, itemText, lineBreaks, Game.tempRect[0] + (Game.tempRect[2] >> 1), Game.tempRect[1] + (Game.tempRect[3] >> 1), 0, visibleLines, Graphics.HCENTER | Graphics.VCENTER, 300);
            }

            String moreGamesStatus = Engine.midlet.getAppProperty("more_games_status");
            if(moreGamesStatus != null && moreGamesStatus.equals("on"))
            {
                // While the property is "on", each draw of this row runs loadProgress, which
                // restores every saved field, not only moreGamesVisited. The badge then shows only
                // until the more-games page has been visited.
                loadProgress();
                if(Game.moreGamesVisited)
                    showBadge = false;
                else
                    showBadge = true;
            }
            // The badge is drawn only on platform ids 6 and 11.
            if(showBadge && (Game.platformId == 6 || Game.platformId == 11))
                Game.badgeVisible = Overlay.drawNewBadge(Engine.gfx, Game.overlayImages[1], badgeX + 15, badgeY - 5, Graphics.TOP | Graphics.HCENTER);
            drawNextTextRow(0, -1, Game.getText(Game.titleTextId), true);
            break;
        }

        case 22:
            if(!force && minLayer > row[3])
                break;
            GameScreen.drawLevelGrid();
            break;

        case 23:
        {
            if(!force && minLayer > row[3] || row[9] != 1 || row[7] != Game.menuIndex + 1)
                break;
            short slot = row[8];
            short palette = row[6];
            Font font = Game.sprites[slot].sheet;
            if(palette != -1 && font.getPalette() != palette)
                font.setPalette(palette);
            Game.sprites[slot].posX = x;
            Game.sprites[slot].posY = y;
            Game.sprites[slot].paint();
            break;
        }

        case 24:
        {
            if(!force && minLayer > row[3])
                break;
            int frameRow = findNextTextRow(-1, Game.tempRect);
            Game.setFillColor(-587202560);
            Game.fillTranslucent(Engine.gfx, Game.tempRect[0], Game.tempRect[1], Game.tempRect[2], Game.tempRect[3]);
            drawFrame(Game.tempRect[0], Game.tempRect[1], Game.tempRect[2], Game.tempRect[3]);
            int titleRow = drawNextTextRow(0, frameRow, Game.getText(Game.titleTextId), true);
            // Each help page uses two texts from helpTextBase. For example, menuIndex 3 uses base
            // + 6 and base + 7.
            int firstHelpRow = drawNextTextRow(0, titleRow, Game.getText(Game.helpTextBase + (Game.menuIndex << 1)), false);
            int secondHelpRow = drawNextTextRow(0, firstHelpRow, Game.getText(Game.helpTextBase + (Game.menuIndex << 1) + 1), false);
            Game.pageLabel = "";
            Game.pageLabel = new StringBuffer().append(Game.pageLabel).append(Game.menuIndex + 1).toString();
            Game.pageLabel = new StringBuffer().append(Game.pageLabel).append(" ").toString();
            int pageRow = drawNextTextRow(0, secondHelpRow, Game.pageLabel, false);
            Game.pageLabel = new StringBuffer().append("/ ").append(Game.helpPageCount).toString();
            drawNextTextRow(0, pageRow, Game.pageLabel, false);
            break;
        }

        default:
            break;
        }
    }

    public static void resetProgress()
    {
        for(int world = 0; world < 12; world++)
            Game.selectedLevels[world] = -3;

        for(int world = 0; world < 12; world++)
        {
            for(int level = 0; level < 11; level++)
                Game.levelStars[world][level] = -1;

        }

        Game.setLastWorldUnlocked(0);
        Game.lastLevelInWorldToUnlock = 0;
        Game.lastLevelInWorldUnlocked = 0;
        for(int achievement = 0; achievement < 25; achievement++)
            Game.achievements[achievement] = 0;

        for(int item = 0; item < LevelCounts.itemCount; item++)
            Game.collectedItems[item] = 0;

        Game.savedPoints = 0;
        for(int world = 0; world < 12; world++)
        {
            for(int level = 0; level < 11; level++)
                Game.levelStars[world][level] = -1;

        }

        for(int item = 0; item < Game.itemShown.length; item++)
            Game.itemShown[item] = false;

        Game.highlightedLevel = -1;
        Game.selectedWorld = -1;
        Game.highlightedLevel = -1;
        Game.selectedWorld = -1;
        Game.selectedSet = 0;
        Game.selectedGender = 0;
        Game.campaignMode = 0;
        Game.storyModeBurstBubbles = 0;
        Game.totalTimeSpent = 0;
        Game.totalFallenBubbles = 0;
        Game.totalBalloonFree = 0;
        Game.totalShotBirds = 0;
        Game.highestSurvivalTime = 0;
        Game.highestSurvivalLevel = 0;
        // -1 means no best time yet, which the level-end code checks before comparing.
        Game.fastestBossTime = -1;
        Game.fastestLevelTime = -1;
        Game.playCount = Game.totalWins = Game.lossCount = Game.bestCombo = 0;
        Game.bestScore = Game.shotsFired = Game.bubblesPopped = Game.poppingShots = 0;
        Game.powerupsUsed = Game.highestLevel = 0;
    }

    public static final boolean isItemCollected(int item)
    {
        // Negative items count as not collected. An item at or past the array length throws.
        return item >= 0 && Game.collectedItems[item] == 1;
    }

    public static void saveProgress()
    {
        // Replays never write progress.
        if(Game.replayMode)
            return;
        // The buffer holds 1 + 12 + 3 + 25 + 132 + 4 + 32 + 4 + 1 = 214 bytes plus one per item
        // and one per shown flag. Game.getSaveSize must return that total or the writes run past
        // the end.
        byte data[] = new byte[Game.getSaveSize()];
        int pos = 0;
        // Each single-byte field keeps only the low 8 bits. Markers such as -1 and -3 survive,
        // since loadProgress reads bytes back as signed.
        data[pos++] = (byte)Game.selectedWorld;
        new StringBuffer().append("m_selectedWorld: ").append(Game.selectedWorld);
        for(int world = 0; world < 12; world++)
        {
            data[pos++] = (byte)Game.selectedLevels[world];
            new StringBuffer().append("m_selectedLevel[").append(world).append("]: ").append(Game.selectedLevels[world]);
        }

        data[pos++] = (byte)Game.getLastWorldUnlocked();
        new StringBuffer().append("m_lastWorldUnlocked: ").append(Game.getLastWorldUnlocked());
        data[pos++] = (byte)Game.lastLevelInWorldUnlocked;
        new StringBuffer().append("m_lastLevelInWorldUnlocked: ").append(Game.lastLevelInWorldUnlocked);
        data[pos++] = (byte)Game.lastLevelInWorldToUnlock;
        new StringBuffer().append("m_lastLevelInWorldToUnlock: ").append(Game.lastLevelInWorldToUnlock);
        for(int achievement = 0; achievement < 25; achievement++)
            data[pos++] = (byte)Game.achievements[achievement];

        for(int world = 0; world < 12; world++)
        {
            // The star table is written world by world, 11 levels each.
            for(int level = 0; level < 11; level++)
                data[pos++] = (byte)Game.levelStars[world][level];

        }

        // Engine.putInt returns the index after the value it wrote, so its result replaces pos.
        // loadProgress instead adds 4 by hand after each Engine.getInt.
        pos = Engine.putInt(data, pos, Game.savedPoints);
        for(int item = 0; item < LevelCounts.itemCount; item++)
            data[pos++] = (byte)Game.collectedItems[item];

        pos = Engine.putInt(data, pos, Game.storyModeBurstBubbles);
        new StringBuffer().append("m_storyModeBurstBubbles: ").append(Game.storyModeBurstBubbles);
        pos = Engine.putInt(data, pos, Game.totalTimeSpent);
        new StringBuffer().append("m_totalTimeSpent: ").append(Game.totalTimeSpent);
        pos = Engine.putInt(data, pos, Game.totalFallenBubbles);
        new StringBuffer().append("m_totalFallenBubbles: ").append(Game.totalFallenBubbles);
        pos = Engine.putInt(data, pos, Game.totalBalloonFree);
        new StringBuffer().append("m_totalBalloonFree: ").append(Game.totalBalloonFree);
        pos = Engine.putInt(data, pos, Game.totalShotBirds);
        new StringBuffer().append("m_totalShotBirds: ").append(Game.totalShotBirds);
        pos = Engine.putInt(data, pos, Game.fastestBossTime);
        new StringBuffer().append("m_fastestBossTime: ").append(Game.fastestBossTime);
        pos = Engine.putInt(data, pos, Game.fastestLevelTime);
        new StringBuffer().append("m_fastestLevelTime: ").append(Game.fastestLevelTime);
        pos = Engine.putInt(data, pos, Game.highestSurvivalTime);
        new StringBuffer().append("m_highestSurvivalTime: ").append(Game.highestSurvivalTime);
        data[pos++] = (byte)Game.highestSurvivalLevel;
        new StringBuffer().append("m_highestSurvivalLevel: ").append(Game.highestSurvivalLevel);
        data[pos++] = (byte)Game.selectedSet;
        new StringBuffer().append("m_selectedSet: ").append(Game.selectedSet);
        data[pos++] = (byte)Game.selectedGender;
        new StringBuffer().append("m_selectedGender: ").append(Game.selectedGender);
        // Booleans are stored as 1 or 0, and loadProgress treats only 1 as true.
        data[pos++] = (byte)(Game.gameIsStoryEnabled ? 1 : 0);
        new StringBuffer().append("s_gameIsStoryEnabled: ").append(Game.gameIsStoryEnabled ? 1 : 0);
        for(int item = 0; item < Game.itemShown.length; item++)
            data[pos++] = (byte)(Game.itemShown[item] ? 1 : 0);

        // The last byte is written without advancing pos; it is the final byte of the record.
        data[pos] = (byte)(Game.moreGamesVisited ? 1 : 0);
        // The record name must match the one loadProgress reads.
        Engine.saveRecord("BubbleBash2_o_v030b", data);
        Game.onProgressSaved();
    }

    public static void loadProgress()
    {
        byte data[];
        // Without a record, no field is changed, but onProgressLoaded still runs.
        if((data = Engine.loadRecord("BubbleBash2_o_v030b")) != null)
        {
            int pos = 0;
            // Java bytes are signed, so stored -1 and -3 come back as those values.
            Game.selectedWorld = data[pos++];
            new StringBuffer().append("m_selectedWorld: ").append(Game.selectedWorld);
            for(int world = 0; world < 12; world++)
            {
                Game.selectedLevels[world] = data[pos++];
                new StringBuffer().append("m_selectedLevel[").append(world).append("]: ").append(Game.selectedLevels[world]);
            }

            Game.setLastWorldUnlocked(data[pos++]);
            new StringBuffer().append("m_lastWorldUnlocked: ").append(Game.getLastWorldUnlocked());
            Game.lastLevelInWorldUnlocked = data[pos++];
            new StringBuffer().append("m_lastLevelInWorldUnlocked: ").append(Game.lastLevelInWorldUnlocked);
            Game.lastLevelInWorldToUnlock = data[pos++];
            new StringBuffer().append("m_lastLevelInWorldToUnlock: ").append(Game.lastLevelInWorldToUnlock);
            for(int achievement = 0; achievement < 25; achievement++)
                Game.achievements[achievement] = data[pos++];

            for(int world = 0; world < 12; world++)
            {
                for(int level = 0; level < 11; level++)
                    Game.levelStars[world][level] = data[pos++];

            }

            // Four-byte fields are read with Engine.getInt and then skipped by hand. The order
            // here must mirror saveProgress exactly.
            Game.savedPoints = Engine.getInt(data, pos);
            pos += 4;
            for(int item = 0; item < LevelCounts.itemCount; item++)
                Game.collectedItems[item] = data[pos++];

            Game.storyModeBurstBubbles = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_storyModeBurstBubbles: ").append(Game.storyModeBurstBubbles);
            Game.totalTimeSpent = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_totalTimeSpent: ").append(Game.totalTimeSpent);
            Game.totalFallenBubbles = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_totalFallenBubbles: ").append(Game.totalFallenBubbles);
            Game.totalBalloonFree = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_totalBalloonFree: ").append(Game.totalBalloonFree);
            Game.totalShotBirds = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_totalShotBirds: ").append(Game.totalShotBirds);
            Game.fastestBossTime = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_fastestBossTime: ").append(Game.fastestBossTime);
            Game.fastestLevelTime = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_fastestLevelTime: ").append(Game.fastestLevelTime);
            Game.highestSurvivalTime = Engine.getInt(data, pos);
            pos += 4;
            new StringBuffer().append("m_highestSurvivalTime: ").append(Game.highestSurvivalTime);
            Game.highestSurvivalLevel = data[pos++];
            new StringBuffer().append("m_highestSurvivalLevel: ").append(Game.highestSurvivalLevel);
            Game.selectedSet = data[pos++];
            new StringBuffer().append("m_selectedSet: ").append(Game.selectedSet);
            Game.selectedGender = data[pos++];
            new StringBuffer().append("m_selectedGender: ").append(Game.selectedGender);
            // Any byte other than 1 reads as false.
            Game.gameIsStoryEnabled = data[pos++] == 1;
            new StringBuffer().append("s_gameIsStoryEnabled: ").append(Game.gameIsStoryEnabled ? 1 : 0);
            for(int item = 0; item < Game.itemShown.length; item++)
                Game.itemShown[item] = data[pos++] == 1;

            Game.moreGamesVisited = data[pos] == 1;
        }
        Game.onProgressLoaded();
    }

    public static int hasSelectedWorld()
    {
        // Returns 1 once a world has been chosen and 0 while selectedWorld is -1.
        return Game.selectedWorld != -1 ? 1 : 0;
    }

}
