import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

    /**
     * Lookup by index. Indices 5 and 13, negatives and values above 17 fall through and return 0.
     */
    public static int getTableValue(int i)
    {
        switch(i)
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
        return 0;
    }

    /**
     * Applies a pending scene change only when it is requested, loaded and ready. Otherwise
     * nothing changes and false is returned.
     */
    public static boolean commitPendingSwitch()
    {
        if(!GameScreen2.switchRequested || !GameScreen2.switchLoaded || !GameScreen2.switchReady)
            return false;
        // Leaving scene 4 marks the menu as pending.
        if(GameScreen2.currentScene == 4)
            GameScreen2.menuPending = true;
        // The outgoing scene is queued before currentScene is overwritten, so the queued action
        // receives the old scene.
        GameScreen.queueAction(GameScreen2.currentScene);
        // switchLoaded stays set; only the request and ready flags are cleared.
        GameScreen2.switchRequested = false;
        GameScreen2.switchReady = false;
        GameScreen2.currentScene = GameScreen2.pendingScene;
        // -1 means no scene is pending.
        GameScreen2.pendingScene = -1;
        return true;
    }

    /**
     * Same as createBubbleMapMasked with no line mask, so every line receives the palette range.
     */
    public static Font createBubbleMap(int i, int j, boolean flag, boolean flag1)
    {
        return createBubbleMapMasked(i, j, 0, 0, flag, flag1, false, null);
    }

    /**
     * Loads font resource i and, unless a locked state counter is active, adds palette ranges for
     * each set bit of j, lowest bit first. Palettes are built only when flag and flag1 are both
     * true.
     */
    public static Font createBubbleMapMasked(int i, int j, int k, int l, boolean flag, boolean flag1, boolean flag2, boolean aflag[])
    {
        Font Font1 = new Font();
        byte abyte0[] = Display.readResource(i);
        Font1.load(abyte0, 0);
        int i1 = GameScreen2.getStateCounter();
        // A counter other than -1 locks the font to that state and skips all palette work.
        if(i1 != -1)
        {
            Font1.setLockedState(i1);
        } else
        {
            int j1 = 0;
            do
            {
                // The loop stops once no higher bits remain. For example, j = 5 (binary 101)
                // visits bits 0, 1 and 2 and adds ranges for 0 and 2. j must be non-negative,
                // since a negative value never shifts down to 0.
                if(j >> j1 == 0)
                    break;
                // With flag false the loop still walks the bits but adds nothing.
                if((j >> j1 & 1) != 0 && flag)
                    if(aflag == null)
                    {
                        Font1.addPaletteRange(j1, 0, -1, -1);
                    } else
                    {
                        int k1 = Font1.lineCount;
                        // Lines whose mask entry is true are left out; lines past the end of aflag
                        // are always included.
                        for(int l1 = 0; l1 < k1; l1++)
                            if(l1 >= aflag.length || !aflag[l1])
                                Font1.addPaletteRange(j1, l1, l1, -1);

                    }
                j1++;
            } while(true);
            if(flag && flag1)
                Font1.buildPalettes();
        }
        return Font1;
    }

    /**
     * Like createBubbleMap, but each set bit of j receives every id in ai, and palettes are always
     * built when the font is not locked. An empty ai adds nothing. j must be non-negative.
     */
    public static Font createBubbleMapFromIds(int i, int j, boolean flag, boolean flag1, int ai[])
    {
        Font Font1 = new Font();
        byte abyte0[] = Display.readResource(i);
        Font1.load(abyte0, 0);
        int k = GameScreen2.getStateCounter();
        if(k != -1)
        {
            Font1.setLockedState(k);
        } else
        {
            // the two flags are not consulted here: every selected bit always gets every id
            int l = 0;
            do
            {
                if(j >> l == 0)
                    break;
                if((j >> l & 1) != 0)
                {
                    for(int i1 = 0; i1 < ai.length; i1++)
                        Font1.addPaletteEntry(l, ai[i1]);

                }
                l++;
            } while(true);
            Font1.buildPalettes();
        }
        return Font1;
    }

    // Records are 4 bytes long; the first two hold a little-endian index to mark.
    public static final boolean[] parseFlagTable(byte abyte0[])
    {
        // An empty array returns null instead of an empty table.
        if(abyte0.length <= 0)
            return null;
        // The table is sized from the last record's index, so the last record must hold the
        // largest index. A last index of 9 gives 10 entries, 0..9.
        int i = (abyte0[abyte0.length - 4] & 0xff) + ((abyte0[abyte0.length - 3] & 0xff) << 8);
        boolean aflag[] = new boolean[i + 1];
        for(int j = 0; j < aflag.length; j++)
            aflag[j] = false;

        int k = 0;
        // Trailing bytes that do not fill a 4-byte record are ignored.
        int l = abyte0.length >> 2;
        for(int i1 = 0; i1 < l; i1++)
        {
            int j1 = (abyte0[k++] & 0xff) + ((abyte0[k++] & 0xff) << 8);
            // The upper two bytes of each record are skipped.
            k++;
            k++;
            aflag[j1] = true;
        }

        return aflag;
    }

    /**
     * Loads sprite ids 0-3 and 13-14 from path "/17". Each id is both the resource index and the
     * sprite slot, and is followed by its info and aux values. An exception ends loading at that
     * sprite, skipping the remaining ones and closeResource.
     */
    public static void loadStartupAssets()
    {
        try
        {
            Display.setResourcePath("/17");
            byte abyte0[] = Display.readResource(0);
            Sprite.loadSprite(abyte0, 1, 0, true);
            GameScreen2.setSpriteInfo(0, 1);
            GameScreen2.setSpriteAux(0, 0);
            byte abyte1[] = Display.readResource(1);
            Sprite.loadSprite(abyte1, 1, 1, true);
            GameScreen2.setSpriteInfo(1, 1);
            GameScreen2.setSpriteAux(1, 0);
            byte abyte2[] = Display.readResource(2);
            Sprite.loadSprite(abyte2, 1, 2, true);
            GameScreen2.setSpriteInfo(2, 1);
            GameScreen2.setSpriteAux(2, 0);
            byte abyte3[] = Display.readResource(3);
            Sprite.loadSprite(abyte3, 1, 3, true);
            GameScreen2.setSpriteInfo(3, 1);
            GameScreen2.setSpriteAux(3, 0);
            byte abyte4[] = Display.readResource(13);
            Sprite.loadSprite(abyte4, 0, 13, true);
            GameScreen2.setSpriteInfo(13, 0);
            GameScreen2.setSpriteAux(13, 0);
            byte abyte5[] = Display.readResource(14);
            Sprite.loadSprite(abyte5, 0, 14, true);
            GameScreen2.setSpriteInfo(14, 0);
            GameScreen2.setSpriteAux(14, 0);
            Display.closeResource();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Loads the sprites for stage kind i. Kind 5 loads the world or boss tileset plus ids 31, 17,
     * 33, 34, 32 and 18. Kind 6 loads ids 19-22, 24 and 25, plus 29 for boss 1. Other values load
     * nothing.
     */
    public static void loadStageAssets(int i)
    {
        try
        {
            if(i == 5)
            {
                // Tileset sprites sit at 4 plus the table entry; level 10 uses the boss table
                // instead.
                int j = 4 + GameScreen2.worldTilesets[GameScreen2.currentWorld];
                if(GameScreen2.currentLevel == 10)
                    j = 4 + GameScreen2.bossTilesets[GameScreen2.currentWorld];
                if(j != -1)
                {
                    byte abyte0[] = Display.readResource(j);
                    Sprite.loadSprite(abyte0, 1, j, true);
                    GameScreen2.setSpriteInfo(j, 1);
                    GameScreen2.setSpriteAux(j, 0);
                }
                byte abyte1[] = Display.readResource(31);
                Sprite.loadSprite(abyte1, 0, 31, true);
                GameScreen2.setSpriteInfo(31, 0);
                GameScreen2.setSpriteAux(31, 7);
                byte abyte2[] = Display.readResource(17);
                Sprite.loadSprite(abyte2, 0, 17, true);
                GameScreen2.setSpriteInfo(17, 0);
                GameScreen2.setSpriteAux(17, 15);
                byte abyte3[] = Display.readResource(33);
                Sprite.loadSprite(abyte3, 0, 33, true);
                GameScreen2.setSpriteInfo(33, 0);
                GameScreen2.setSpriteAux(33, 15);
                byte abyte4[] = Display.readResource(34);
                Sprite.loadSprite(abyte4, 0, 34, true);
                GameScreen2.setSpriteInfo(34, 0);
                GameScreen2.setSpriteAux(34, 7);
                byte abyte5[] = Display.readResource(32);
                Sprite.loadSprite(abyte5, 0, 32, true);
                GameScreen2.setSpriteInfo(32, 0);
                GameScreen2.setSpriteAux(32, 0);
                byte abyte6[] = Display.readResource(18);
                Sprite.loadSprite(abyte6, 0, 18, true);
                GameScreen2.setSpriteInfo(18, 0);
                GameScreen2.setSpriteAux(18, 7);
            } else
            if(i == 6)
            {
                byte abyte7[] = Display.readResource(19);
                Sprite.loadSprite(abyte7, 0, 19, true);
                GameScreen2.setSpriteInfo(19, 0);
                GameScreen2.setSpriteAux(19, 15);
                byte abyte8[] = Display.readResource(20);
                Sprite.loadSprite(abyte8, 0, 20, true);
                GameScreen2.setSpriteInfo(20, 0);
                GameScreen2.setSpriteAux(20, 0);
                byte abyte9[] = Display.readResource(21);
                Sprite.loadSprite(abyte9, 0, 21, true);
                GameScreen2.setSpriteInfo(21, 0);
                GameScreen2.setSpriteAux(21, 0);
                byte abyte10[] = Display.readResource(22);
                Sprite.loadSprite(abyte10, 0, 22, true);
                GameScreen2.setSpriteInfo(22, 0);
                GameScreen2.setSpriteAux(22, 0);
                byte abyte11[] = Display.readResource(24);
                Sprite.loadSprite(abyte11, 0, 24, true);
                GameScreen2.setSpriteInfo(24, 0);
                GameScreen2.setSpriteAux(24, 0);
                byte abyte12[] = Display.readResource(25);
                Sprite.loadSprite(abyte12, 0, 25, true);
                GameScreen2.setSpriteInfo(25, 0);
                GameScreen2.setSpriteAux(25, 0);
                if(GameScreen2.bossId == 1)
                {
                    byte abyte13[] = Display.readResource(29);
                    Sprite.loadSprite(abyte13, 0, 29, true);
                    GameScreen2.setSpriteInfo(29, 0);
                    GameScreen2.setSpriteAux(29, 0);
                }
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Ids 4-11 cover the tileset range used by loadStageAssets. An exception stops preloading at
     * that id.
     */
    public static void preloadSprites()
    {
        try
        {
            for(int i = 4; i <= 11; i++)
                Sprite.preloadSprite(i);

            Sprite.preloadSprite(17);
            Sprite.preloadSprite(33);
            Sprite.preloadSprite(34);
            Sprite.preloadSprite(18);
            Sprite.preloadSprite(19);
            Sprite.preloadSprite(20);
            Sprite.preloadSprite(21);
            Sprite.preloadSprite(22);
            Sprite.preloadSprite(24);
            Sprite.preloadSprite(25);
            Sprite.preloadSprite(26);
            Sprite.preloadSprite(27);
            Sprite.preloadSprite(28);
            Sprite.preloadSprite(29);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads two resources from path "/33". Both are parsed with the shared GameScreen2.readPos
     * cursor, so it is reset to 0 before each one. An exception is dropped, leaving the tables
     * assigned so far and the rest unchanged.
     */
    public static final void loadGameData()
    {
        try
        {
            Display.setResourcePath("/33");
            byte abyte0[] = Display.readResource(0);
            GameScreen2.readPos = 0;
            // The arrays are read in stored order; reordering the reads shifts every later array.
            GameScreen2.tileIds = readShortArray(abyte0);
            GameScreen2.tileIds2 = readShortArray(abyte0);
            GameScreen2.tileIds3 = readShortArray(abyte0);
            Bubble.spriteA = readByteArray(abyte0);
            Bubble.spriteB = readByteArray(abyte0);
            Bubble.spriteC = readByteArray(abyte0);
            // The fourth byte array is read only to move the cursor past it.
            readByteArray(abyte0);
            GameScreen2.tileIds4 = readShortArray(abyte0);
            byte abyte1[] = Display.readResource(1);
            GameScreen2.readPos = 0;
            // Resource 1 is already in memory, so the path can be closed before it is parsed.
            Display.closeResource();
            // The int table is a 4-byte big-endian count followed by that many 4-byte big-endian
            // values.
            int ai[] = new int[(abyte1[GameScreen2.readPos++] & 0xff) << 24 | (abyte1[GameScreen2.readPos++] & 0xff) << 16 | (abyte1[GameScreen2.readPos++] & 0xff) << 8 | abyte1[GameScreen2.readPos++] & 0xff];
            for(int i = 0; i < ai.length; i++)
                ai[i] = (abyte1[GameScreen2.readPos++] & 0xff) << 24 | (abyte1[GameScreen2.readPos++] & 0xff) << 16 | (abyte1[GameScreen2.readPos++] & 0xff) << 8 | abyte1[GameScreen2.readPos++] & 0xff;

            GameScreen2.valueTable = ai;
            GameScreen2.extraBytes = readByteArray(abyte1);
            // Replaces the tileIds read from resource 0 with the 22 ids 7..28. The earlier read is
            // still needed to advance the cursor.
            GameScreen2.tileIds = new short[] {
                7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 
                17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 
                27, 28
            };
        }
        catch(Exception exception) { }
    }

    /**
     * i is the resource index inside the path picked by j, an index into Strings.resourcePaths.
     * Only the header is parsed here; reloadCurrentLevel parses the rest.
     */
    public static void startLevel(int i, int j)
    {
        try
        {
            Display.setResourcePath(Strings.resourcePaths[j]);
            GameScreen2.levelData = Display.readResource(i);
            // The bytes are kept in levelData, so the resource can be closed before parsing.
            Display.closeResource();
            GameScreen2.readPos = 0;
            GameScreen2.levelIndex = 0;
            GameScreen2.levelStep = 1;
            readGameHeader(GameScreen2.levelData);
            // Records the offset just past the header so reloadCurrentLevel can restart the level
            // body without parsing the header again.
            GameScreen2.levelStart = GameScreen2.readPos;
        }
        catch(Exception exception)
        {
            // On failure, levelData and the header fields may be partly set; nothing is rolled
            // back.
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the current level from the bytes kept by startLevel without parsing the header
     * again. The cursor jumps back to levelStart, the block for the level type is parsed, then the
     * shared trailer (first-bubble list and path) follows.
     */
    public static void reloadCurrentLevel()
    {
        // Must come before every read below; levelStart is the offset just past the header.
        GameScreen2.readPos = GameScreen2.levelStart;
        Bubble.resetState();
        // A level type with no case here parses no body, so the trailer is read straight after the
        // header.
        switch(GameScreen2.mode)
        {
        case 6:
            GameScreen2.loadLevelBubbles(GameScreen2.levelData);
            break;

        case 0:
            Bubble.loadLevel(GameScreen2.levelData);
            break;

        case 2:
            GameLoop.loadEndlessData(GameScreen2.levelData);
            break;

        case 5:
            GameLoop.loadBossData(GameScreen2.levelData);
            break;

        case 7:
            GameScreen2.loadEndlessLevel(GameScreen2.levelData);
            break;

        case 8:
            byte abyte0[] = GameScreen2.levelData;
            try
            {
                int i = GameScreen2.readShort(abyte0);
                // The position is stored per mille of the screen size and turned into 16.16 fixed
                // point. For example, 500 on a 240-pixel width gives 120 << 16.
                GameScreen2.originX = (i *= Display.width) / 1000 << 16;
                int j = GameScreen2.readShort(abyte0);
                GameScreen2.originY = (j *= Display.height) / 1000 << 16;
                int k = GameScreen2.readShort(abyte0);
                // For any 16-bit value, shifting left 16 then right 10 equals k << 6, the raw
                // value times 64.
                k <<= 16;
                GameScreen2.originZ = k >> 10;
                GameScreen2.bubbleTypes = new byte[GameScreen2.readInt(abyte0)];
                GameScreen2.typeWeight = 0;
                for(int l = 0; l < GameScreen2.bubbleTypes.length; l++)
                {
                    byte byte0 = GameScreen2.readByte(abyte0);
                    GameScreen2.bubbleTypes[l] = byte0;
                    // In 16.16 fixed point, types below 4 add 1.0 (0x10000) and types 4 and up add
                    // 51471, about 0.785. For example, types {1, 5} sum to 117007.
                    GameScreen2.typeWeight += byte0 >= 4 ? 51471 : 0x10000;
                }

                GameScreen2.bubbleCount = GameScreen2.readInt(abyte0);
                for(int i1 = 0; i1 < GameScreen2.bubbleCount; i1++)
                {
                    // A slot is registered before its bubble is created, and the bubble is then
                    // attached under the same index.
                    GameScreen2.addBubbleSlot(i1, 14, -1, 0, 0, 0, 0);
                    Bubble bubble = Bubble.create();
                    bubble.spriteIndex = GameScreen2.readByte(abyte0);
                    bubble.flags |= GameScreen2.readShort(abyte0);
                    GameLoop.attachBubble(bubble, i1, 0, 0);
                    // 0x400000 is set after attachBubble, on top of the flags read from the file.
                    bubble.flags |= 0x400000;
                }

            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            GameScreen2.slotCursor = 0;
            // slotOrderB starts as the identity order 0..bubbleCount-1; slotOrder stays
            // zero-filled.
            GameScreen2.slotOrder = new int[GameScreen2.bubbleCount];
            GameScreen2.slotOrderB = new int[GameScreen2.bubbleCount];
            for(int j1 = 0; j1 < GameScreen2.bubbleCount; j1++)
                GameScreen2.slotOrderB[j1] = j1;

            GameScreen2.shuffleCounter = 0;
            Navigator.resetPath();
            break;

        case 4:
            GameLoop.loadLevelData(GameScreen2.levelData);
            break;

        case 3:
            GameScreen2.loadBubbleScene(GameScreen2.levelData);
            break;
        }
        // Bit 0 of the header's level flags requests row setup before the trailer is read.
        if((GameScreen2.levelFlags & 1) != 0)
            Bubble.setupRows(true, true);
        // The trailer begins here, so each loader above must leave readPos exactly at the end of
        // its own block.
        GameScreen2.firstBubbleCount = GameScreen2.firstBubbleCursor = GameScreen2.readInt(GameScreen2.levelData);
        new StringBuffer().append("m_nFirstBubbleCount ").append(GameScreen2.firstBubbleCount).append(" m_nFirstBubbleCursor ").append(GameScreen2.firstBubbleCursor);
        // The list is filled back to front. With a count of 3 and bytes a, b, c, the result is
        // bubbleOrder[2] = a, [1] = b, [0] = c. bubbleOrder must hold at least firstBubbleCount
        // entries.
        for(int j2 = GameScreen2.firstBubbleCursor; j2-- > 0;)
            GameScreen2.bubbleOrder[j2] = GameScreen2.readByte(GameScreen2.levelData);

        Navigator.loadPath(GameScreen2.levelData);
        GameScreen2.initLevel();
    }

    /**
     * Rereads the current world and level header and parses the body only for level types 0 and 3.
     * levelData and levelStart are left as they were.
     */
    public static final void updateStateMachine()
    {
        try
        {
            int i = GameScreen2.currentWorld;
            Display.setResourcePath(Strings.resourcePaths[i]);
            byte abyte0[] = Display.readResource(GameScreen2.currentLevel);
            Display.closeResource();
            GameScreen2.readPos = 0;
            readGameHeader(abyte0);
            switch(GameScreen2.mode)
            {
            case 0:
                Bubble.loadLevel(abyte0);
                break;

            case 3:
                GameScreen2.loadBubbleScene(abyte0);
                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    // Fields that are not used by this build are read and discarded to keep the stream in step.
    private static void readGameHeader(byte abyte0[])
    {
        try
        {
            // Fields are read strictly in file order. Every read whose result is dropped below
            // still consumes its bytes and must stay.
            GameScreen2.mode = GameScreen2.readByte(abyte0);
            GameScreen2.levelFlags = GameScreen2.readByte(abyte0);
            GameScreen2.levelParamA = GameScreen2.readShort(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readShort(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readShort(abyte0);
            GameScreen2.powerupA = GameScreen2.readByte(abyte0);
            GameScreen2.hasPowerup = GameScreen2.readByte(abyte0) != 0;
            GameScreen2.readByte(abyte0);
            GameScreen2.levelItem = GameScreen2.readByte(abyte0);
            GameScreen2.readInt(abyte0);
            GameScreen2.goldTime = GameScreen2.readInt(abyte0);
            GameScreen2.levelReward = GameScreen2.readInt(abyte0);
            // The silver limit is stored as an offset from the gold limit. For example, gold 60000
            // with offset 30000 gives silverTime 90000.
            GameScreen2.silverTime = GameScreen2.goldTime + GameScreen2.readInt(abyte0);
            GameScreen2.levelStyle = GameScreen2.readByte(abyte0);
            GameScreen2.levelColors = GameScreen2.readByte(abyte0);
            GameScreen2.levelSpeed = GameScreen2.readByte(abyte0);
            for(int k = 0; k < 22; k++)
            {
                byte byte0 = GameScreen2.readByte(abyte0);
                // weights and baseWeights both start from the same 22 bytes.
                GameScreen2.weights[k] = GameScreen2.baseWeights[k] = byte0;
            }

            // The file gives its own parameter count. The first min(count, 13) values are read and
            // the rest set to 0. A count above 13 would leave the extra ints unread and shift
            // every later field.
            int j1 = GameScreen2.readInt(abyte0);
            if(j1 != 13)
                new StringBuffer().append("numparams ").append(j1);
            for(int l = 0; l < 13; l++)
                GameScreen2.levelParams[l] = l >= j1 ? 0 : GameScreen2.readInt(abyte0);

            // levelSpecial copies parameter 6, which is 0 when fewer than 7 parameters are stored.
            GameScreen2.levelSpecial = GameScreen2.levelParams[6];
            GameScreen2.introCount = GameScreen2.readInt(abyte0);
            // Each intro entry is 9 bytes: text and speaker as shorts, then side, mood, pose,
            // effect and one byte that is dropped. introCount must not exceed the length of the
            // intro arrays.
            for(int k1 = 0; k1 < GameScreen2.introCount; k1++)
            {
                GameScreen2.introText[k1] = GameScreen2.readShort(abyte0);
                GameScreen2.introSpeaker[k1] = GameScreen2.readShort(abyte0);
                GameScreen2.introSide[k1] = GameScreen2.readByte(abyte0);
                GameScreen2.introMood[k1] = GameScreen2.readByte(abyte0);
                GameScreen2.introPose[k1] = GameScreen2.readByte(abyte0);
                GameScreen2.introEffect[k1] = GameScreen2.readByte(abyte0);
                GameScreen2.readByte(abyte0);
            }

            // Nine bytes of fields not kept are read here to keep the cursor aligned.
            GameScreen2.readShort(abyte0);
            GameScreen2.readShort(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.readByte(abyte0);
            GameScreen2.winCount = GameScreen2.readInt(abyte0);
            // Win and lose entries are 9 bytes each; the two bytes between mood and effect are
            // dropped. Each count must fit its arrays.
            for(int i2 = 0; i2 < GameScreen2.winCount; i2++)
            {
                GameScreen2.winText[i2] = GameScreen2.readShort(abyte0);
                GameScreen2.winSpeaker[i2] = GameScreen2.readShort(abyte0);
                GameScreen2.winSide[i2] = GameScreen2.readByte(abyte0);
                GameScreen2.winMood[i2] = GameScreen2.readByte(abyte0);
                GameScreen2.readByte(abyte0);
                GameScreen2.readByte(abyte0);
                GameScreen2.winEffect[i2] = GameScreen2.readByte(abyte0);
            }

            GameScreen2.loseCount = GameScreen2.readInt(abyte0);
            for(int j4 = 0; j4 < GameScreen2.loseCount; j4++)
            {
                GameScreen2.loseText[j4] = GameScreen2.readShort(abyte0);
                GameScreen2.loseSpeaker[j4] = GameScreen2.readShort(abyte0);
                GameScreen2.loseSide[j4] = GameScreen2.readByte(abyte0);
                GameScreen2.loseMood[j4] = GameScreen2.readByte(abyte0);
                GameScreen2.readByte(abyte0);
                GameScreen2.readByte(abyte0);
                GameScreen2.loseEffect[j4] = GameScreen2.readByte(abyte0);
            }

        }
        catch(Exception exception)
        {
            // An exception leaves the fields read so far in place, and the rest keep the previous
            // level's values.
            exception.printStackTrace();
        }
    }

    /**
     * Reads a 4-byte big-endian count, then that many big-endian 16-bit values, from
     * GameScreen2.readPos. For example, bytes 00 00 00 02 01 2C FF FF give {300, -1}, and a count
     * of 0 gives an empty array.
     */
    private static short[] readShortArray(byte abyte0[])
    {
        short aword0[] = new short[(abyte0[GameScreen2.readPos++] & 0xff) << 24 | (abyte0[GameScreen2.readPos++] & 0xff) << 16 | (abyte0[GameScreen2.readPos++] & 0xff) << 8 | abyte0[GameScreen2.readPos++] & 0xff];
        for(int i = 0; i < aword0.length; i++)
            aword0[i] = (short)((abyte0[GameScreen2.readPos++] & 0xff) << 8 | abyte0[GameScreen2.readPos++] & 0xff);

        return aword0;
    }

    /**
     * Uses the same count prefix, then reads each element through GameScreen2.readByte.
     */
    private static byte[] readByteArray(byte abyte0[])
    {
        byte abyte1[] = new byte[(abyte0[GameScreen2.readPos++] & 0xff) << 24 | (abyte0[GameScreen2.readPos++] & 0xff) << 16 | (abyte0[GameScreen2.readPos++] & 0xff) << 8 | abyte0[GameScreen2.readPos++] & 0xff];
        for(int i = 0; i < abyte1.length; i++)
            abyte1[i] = GameScreen2.readByte(abyte0);

        return abyte1;
    }

    public static final void loadPathTables()
    {
        try
        {
            Display.setResourcePath("/15");
            byte abyte0[] = Display.readResource(0);
            Display.closeResource();
            GameScreen2.readPos = 0;
            // The count comes first, then that many interleaved triples, one byte for each table
            // per entry.
            int i = GameScreen2.readInt(abyte0);
            GameScreen2.pathA = new byte[i];
            GameScreen2.levelFlags2 = new byte[i];
            GameScreen2.pathC = new byte[i];
            for(int j = 0; j < i; j++)
            {
                GameScreen2.pathA[j] = GameScreen2.readByte(abyte0);
                GameScreen2.levelFlags2[j] = GameScreen2.readByte(abyte0);
                GameScreen2.pathC[j] = GameScreen2.readByte(abyte0);
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void showDialog(int i)
    {
        showTextDialog(i, 2, 200);
    }

    /**
     * i is the text id and k becomes the dialog time. The text is wrapped to 236 pixels wide and
     * then measured.
     */
    public static void showTextDialog(int i, int j, int k)
    {
        GameScreen2.dialogTime = k;
        GameScreen2.setDialogLayout(2);
        GameScreen2.dialogKind = 0;
        GameScreen2.dialogId = i;
        GameScreen2.menuTitle = GameScreen2.getText(i);
        GameScreen2.dialogText = GameScreen2.fonts[GameScreen2.getFontIndex()].wrapText(GameScreen2.menuTitle, 236);
        GameScreen2.fonts[GameScreen2.getFontIndex()].measureText(GameScreen2.dialogText, null);
        GameScreen2.dialogState = Font.DEFAULT_FLAG;
        GameScreen2.dialogActive = true;
    }

    /**
     * k selects the icon. A negative k shows no icon (kind 2); 0-5 pick an icon font and frame,
     * with flag choosing kind 3 or 4. Values above 5 leave the font index at -1 and must not be
     * passed.
     */
    public static void showInfoDialog(int i, int j, int k, boolean flag)
    {
        GameScreen2.dialogTime = 200;
        GameScreen2.setDialogLayout(2);
        if(k < 0)
        {
            GameScreen2.dialogKind = 2;
        } else
        {
            if(flag)
                GameScreen2.dialogKind = 3;
            else
                GameScreen2.dialogKind = 4;
            int l = -1;
            switch(k)
            {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                l = 59;
                break;

            case 3:
                l = 58;
                break;
            }
            GameScreen2.getFonts().setImage(GameScreen2.fonts[l]);
            int i1 = -1;
            switch(k)
            {
            case 0:
                i1 = Palette.primaryFrames[GameScreen2.selectedSet];
                break;

            case 1:
                i1 = Palette.secondaryFrames[GameScreen2.selectedSet];
                break;

            case 2:
                i1 = Palette.tertiaryFrames[GameScreen2.selectedSet];
                break;

            case 3:
                i1 = 5;
                break;

            case 4:
                // Cases 4 and 5 use the next set, wrapping around. With 3 sets and selectedSet 2,
                // the frame comes from entry 0.
                i1 = Palette.primaryFrames[(GameScreen2.selectedSet + 1) % Palette.primaryFrames.length];
                break;

            case 5:
                i1 = Palette.secondaryFrames[(GameScreen2.selectedSet + 1) % Palette.secondaryFrames.length];
                break;
            }
            GameScreen2.getFonts().setAnimation(i1, -1);
        }
        GameScreen2.dialogId = i;
        GameScreen2.menuTitle = GameScreen2.getText(i);
        GameScreen2.dialogAlign = 4;
        GameScreen2.dialogText = GameScreen2.fonts[GameScreen2.getFontIndex()].wrapText(GameScreen2.menuTitle, 236);
        GameScreen2.fonts[GameScreen2.getFontIndex()].measureText(GameScreen2.dialogText, null);
        GameScreen2.dialogState = Font.DEFAULT_FLAG;
        GameScreen2.dialogActive = true;
    }

    public static void showCountDialog(int i)
    {
        GameScreen2.dialogKind = 6;
        // Builds two lines: string 266, then string 412 + i. For example, achievement 3 shows
        // string 415.
        GameScreen2.menuTitle = new StringBuffer().append(GameScreen2.getText(266)).append("\n").append(GameScreen2.getText(i + 412)).toString();
        GameScreen2.dialogX = 2000;
        GameScreen2.dialogY = 5;
        GameScreen2.dialogActive = true;
    }

    public static void showChoiceDialog(int i, int j, boolean flag)
    {
        GameScreen2.dialogTime = 200;
        GameScreen2.setDialogLayout(2);
        GameScreen2.dialogKind = 1;
        GameScreen2.lockedFlag = flag;
        GameScreen2.dialogId = i;
        GameScreen2.menuTitle = GameScreen2.getText(i);
        GameScreen2.dialogAlign = j;
        GameScreen2.dialogText = GameScreen2.fonts[GameScreen2.getFontIndex()].wrapText(GameScreen2.menuTitle, 236);
        GameScreen2.fonts[GameScreen2.getFontIndex()].measureText(GameScreen2.dialogText, null);
        GameScreen2.dialogState = Font.DEFAULT_FLAG;
        GameScreen2.dialogActive = true;
    }

    /**
     * Draws a 2-pixel border just outside the rectangle, after widening k by 1. For (10, 10, 20,
     * 5) the top bar spans x 8..32 and the right bar x 31..32.
     */
    public static void drawFrame(int i, int j, int k, int l)
    {
        Display.gfx.setColor(0xffee33);
        k++;
        Display.gfx.fillRect(i - 2, j - 2, k + 4, 2);
        Display.gfx.fillRect(i - 2, j + l, k + 4, 2);
        Display.gfx.fillRect(i - 2, j, 2, l);
        Display.gfx.fillRect(i + k, j, 2, l);
    }

    public static int polarX(int i, int j, int k)
    {
        return i + Display.toPixels(j * Display.cosFix(k * Display.angleUnit / 360));
    }

    public static int polarY(int i, int j, int k)
    {
        return i + Display.toPixels(j * Display.cosFix(Display.baseAngle - k * Display.angleUnit / 360));
    }

    /**
     * Returns the squared distance, so callers compare against squared radii. The sum leaves int
     * range once it exceeds 2^31 - 1, for example with a delta of 46341 on one axis.
     */
    public static int distanceSquared(int i, int j, int k, int l)
    {
        return (i -= k) * i + (j -= l) * j;
    }

    /**
     * Returns end once step reaches total. The fraction is taken in 1/256 units before scaling, so
     * step 1 of 4 gives 64. total must be positive whenever step is below it.
     */
    public static int lerp(int start, int end, int step, int total)
    {
        if(step >= total)
            return end;
        return start + Display.toPixels((end - start) * ((step << 8) / total));
    }

    /**
     * The graphics context belongs to this image, so a new buffer always needs a new context,
     * taken here.
     */
    public static void createOffscreenBuffer(int i, int j)
    {
        GameScreen2.offscreenImage = Image.createImage(i, j);
        GameScreen2.offscreenGraphics = GameScreen2.offscreenImage.getGraphics();
    }

    public static void drawOffscreen(Graphics g)
    {
        g.drawImage(GameScreen2.offscreenImage, 0, 0, 0);
    }

    /**
     * Negative values give 0 and values above k give k.
     */
    public static int clamp(int i, int j, int k)
    {
        if(i < 0)
            return 0;
        if(i > k)
            return k;
        else
            return i;
    }

    /**
     * Runs one step of the per-frame level flow: 0 start, 2 intro dialogs, 3-8 countdown, 9 play,
     * 10 scoring, 11-15 item award, 16 result timing, 17 outro dialogs, 19 achievements, 20-21
     * result pages, 22 retry choice, 23 leaving the level, 25 ending.
     */
    static void updateStateMachineTick()
    {
        // Key 72 before play skips the intro and countdown, with the same two sounds as the normal
        // start of play.
        if(GameScreen2.tickState < 9 && GameScreen2.wasKeyPressed(72))
        {
            GameScreen2.tickState = 9;
            // the key is let go, so that play does not take it for quit
            GameScreen2.resetKeys();
            GameScreen2.playSound(41);
            GameScreen2.playSound(39);
        }
        switch(GameScreen2.tickState)
        {
        case 0:
            // Replays skip the intro dialogs.
            if(GameScreen2.replayMode)
                GameScreen2.tickState = 3;
            else
                GameScreen2.tickState = 2;
            break;

        case 2:
            if(GameScreen2.dialogDismissed || !GameScreen2.gameIsStoryEnabled)
            {
                GameScreen2.dialogDismissed = false;
                // The level counts as already beaten when it lies before the unlock frontier. In
                // that case, as with story off or dialogAlign 3, the intro is skipped.
                boolean flag = GameScreen2.campaignMode != 0 && (GameScreen2.currentWorld < GameScreen2.getLastWorldUnlocked() || GameScreen2.currentWorld == GameScreen2.getLastWorldUnlocked() && GameScreen2.currentLevel < GameScreen2.lastLevelInWorldUnlocked);
                if(GameScreen2.dialogAlign == 3 || !GameScreen2.gameIsStoryEnabled || flag)
                {
                    // Skipping stops at the first entry whose speaker is 0, or at the last entry.
                    while(GameScreen2.introIndex < GameScreen2.introCount - 1 && GameScreen2.introSpeaker[GameScreen2.introIndex] != 0)
                        GameScreen2.introIndex++;
                }
            }
            // Entries are shown while introIndex < introCount - 1, so this state never shows the
            // final entry.
            if(GameScreen2.introIndex < GameScreen2.introCount - 1)
            {
                // Speaker 0 becomes k = -1 in showInfoDialog, which shows no icon.
                showInfoDialog(261 + GameScreen2.introText[GameScreen2.introIndex], 2, GameScreen2.introSpeaker[GameScreen2.introIndex] - 1, true);
                GameScreen2.dialogShown = true;
                GameScreen2.introIndex++;
            } else
            {
                Effects.setVisible(GameScreen2.levelAnimation, true);
                // playMode 2 starts play at once without the countdown.
                if(GameScreen2.playMode != 2)
                {
                    GameScreen2.tickState = 3;
                } else
                {
                    GameScreen2.tickState = 9;
                    GameScreen2.playSound(41);
                    GameScreen2.playSound(39);
                }
            }
            break;

        case 3:
            GameScreen.setTouchState(-2, -1, false);
            GameScreen2.playSound(38);
            GameScreen2.tickState = 4;
            break;

        case 4:
            // Worlds 11 and up go through state 6 instead of 5; both wait the same 1500 before
            // state 7.
            if(GameScreen2.currentWorld < 11)
                GameScreen2.tickState = 5;
            else
                GameScreen2.tickState = 6;
            GameScreen2.stateTimer = 0;
            break;

        case 5:
            GameScreen2.stateTimer += Display.frameTime;
            // The countdown is three waits of more than 1500 in Display.frameTime units each.
            if(GameScreen2.stateTimer > 1500)
            {
                GameScreen2.tickState = 7;
                GameScreen2.stateTimer = 0;
            }
            break;

        case 6:
            GameScreen2.stateTimer += Display.frameTime;
            if(GameScreen2.stateTimer > 1500)
            {
                GameScreen2.tickState = 7;
                GameScreen2.stateTimer = 0;
            }
            break;

        case 7:
            GameScreen2.stateTimer += Display.frameTime;
            if(GameScreen2.stateTimer > 1500)
                GameScreen2.tickState = 8;
            break;

        case 8:
            GameScreen2.tickState = 9;
            GameScreen2.playSound(41);
            GameScreen2.playSound(39);
            break;

        case 9:
            GameScreen2.frameCount++;
            GameScreen2.levelTime += Display.frameTime;
            if(GameScreen2.isKeyHeld(9))
            {
                GameScreen2.fireIdleTime = 0;
                // Holding key 9 resets its idle time and clears bit 9 (0x200) of inputFlags. Key
                // 10 does the same for bit 11 (0x800).
                GameScreen2.inputFlags &= 0xfffffdff;
            } else
            {
                GameScreen2.fireIdleTime += Display.frameTime;
            }
            if(GameScreen2.isKeyHeld(10))
            {
                GameScreen2.moveIdleTime = 0;
                GameScreen2.inputFlags &= 0xfffff7ff;
            } else
            {
                GameScreen2.moveIdleTime += Display.frameTime;
            }
            GameLoop.updateGame();
            // Keys 51 and 50 force a loss or a win after a 100 ms sleep, and only the forced loss
            // adds to lossCount. Key 72 quits.
            if(GameScreen2.isKeyHeld(51))
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
                GameScreen2.setOutcome(3, 1);
                GameScreen2.levelWon = false;
                GameScreen2.tickState = 10;
                GameScreen2.lossCount++;
            } else
            if(GameScreen2.isKeyHeld(50))
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception1) { }
                GameScreen2.setOutcome(2, 1);
                GameScreen2.tickState = 10;
                GameScreen2.levelWon = true;
            } else
            if(GameScreen2.isKeyHeld(72))
            {
                GameScreen2.levelWon = false;
                GameScreen2.tickState = 10;
                GameScreen2.quitRequested = true;
                if(GameScreen2.playMode == 2)
                    GameScreen2.quitToMenu = true;
            }
            if(GameScreen2.quitRequested)
                GameScreen.drawScreen(true, false, 0);
            break;

        case 10:
            GameScreen.setTouchState(-1, -1, false);
            Effects.setVisible(GameScreen2.levelAnimation, false);
            GameScreen2.outroIndex = 0;
            GameScreen2.levelFinished = true;
            // Bunches are popped except when a boss level is lost.
            if(GameScreen2.bossId == -1)
                GameLoop.popAllBunches(false);
            else
            if(GameScreen2.levelWon)
                GameLoop.popAllBunches(false);
            GameScreen2.playSound(40);
            GameScreen2.stopLevel();
            GameScreen2.earnedStars = 0;
            GameScreen2.previousStars = GameScreen2.levelStars[GameScreen2.currentWorld][GameScreen2.currentLevel];
            // Quitting skips recordResult, stars and money and goes straight to leaving the level.
            if(GameScreen2.quitRequested)
            {
                GameScreen2.tickState = 23;
            } else
            {
                GameScreen2.recordResult(GameScreen2.levelWon);
                if(GameScreen2.levelWon)
                {
                    int l = GameScreen2.levelItem;
                    if(l >= 0)
                        GameScreen2.collectedItems[l] = 1;
                    // Finishing before goldTime gives 2 stars, before silverTime 1, otherwise 0.
                    if(GameScreen2.levelTime < GameScreen2.goldTime)
                        GameScreen2.earnedStars = 2;
                    else
                    if(GameScreen2.levelTime < GameScreen2.silverTime)
                        GameScreen2.earnedStars = 1;
                    // Money is paid only for improvement, and one level never pays more than one
                    // reward in total. With reward 100, a first clear at 2 stars pays 100. A clear
                    // at 1 star pays 50, and a later 2-star clear pays the other 50. A
                    // previousStars of -1 (never cleared) counts as 0 here.
                    if(GameScreen2.earnedStars == 2 && GameScreen2.previousStars != 2)
                    {
                        if(GameScreen2.previousStars != 1)
                            GameScreen2.addMoney(GameScreen2.levelReward, true);
                        else
                            GameScreen2.addMoney(GameScreen2.levelReward >> 1, true);
                    } else
                    if(GameScreen2.earnedStars == 1 && GameScreen2.previousStars != 2 && GameScreen2.previousStars != 1)
                        GameScreen2.addMoney(GameScreen2.levelReward >> 1, true);
                    // Stored stars only ever rise.
                    if(GameScreen2.earnedStars > GameScreen2.previousStars)
                        GameScreen2.levelStars[GameScreen2.currentWorld][GameScreen2.currentLevel] = GameScreen2.earnedStars;
                }
                GameScreen2.tickState = 11;
                GameScreen2.resultTimer = 100;
            }
            // -1 makes state 19 start its scan at achievement 0.
            GameScreen2.achievementIndex = -1;
            break;

        case 11:
            // resultTimer was set to 100 on entry to this state.
            if((GameScreen2.resultTimer -= Display.frameTime) < 0)
                GameScreen2.tickState = 12;
            break;

        case 12:
            // The item popup runs once per item: only on a won level whose item has not been shown
            // yet.
            if(GameScreen2.levelWon && GameScreen2.levelItem >= 0)
            {
                if(!GameScreen2.itemShown[GameScreen2.levelItem])
                {
                    GameScreen2.tickState = 13;
                    GameScreen2.startItemPopup(GameScreen2.itemPopupX, GameScreen2.itemPopupY, true);
                } else
                {
                    GameScreen2.tickState = 16;
                }
            } else
            {
                GameScreen2.tickState = 16;
            }
            break;

        case 13:
            if(!GameScreen2.isItemPopupActive())
                GameScreen2.tickState = 14;
            break;

        case 14:
        {
            GameScreen2.resetInput(32);
            // Item descriptions are text ids 464 + item.
            int i1 = 464 + GameScreen2.levelItem;
            GameScreen2.dialogTime = 200;
            GameScreen2.setDialogLayout(2);
            GameScreen2.dialogKind = 5;
            GameScreen2.getFonts().setImage(GameScreen2.fonts[29]);
            GameScreen2.getFonts().setAnimation(GameScreen2.levelItem, -1);
            GameScreen2.dialogId = 165;
            GameScreen2.menuTitle = GameScreen2.getText(165);
            GameScreen2.dialogText = GameScreen2.fonts[GameScreen2.getFontIndex()].wrapText(GameScreen2.menuTitle, 236);
            GameScreen2.dialogSubText = GameScreen2.fonts[GameScreen2.getFontIndex()].wrapText(GameScreen2.getText(i1), 236);
            GameScreen2.fonts[GameScreen2.getFontIndex()].measureText(GameScreen2.dialogText, null);
            GameScreen2.dialogState = Font.DEFAULT_FLAG;
            GameScreen2.fonts[GameScreen2.getFontIndex()].measureText(GameScreen2.dialogSubText, null);
            // dialogState holds the sum of the flags for the two text blocks.
            GameScreen2.dialogState += Font.DEFAULT_FLAG;
            GameScreen2.dialogActive = true;
            GameScreen2.dialogShown = true;
            GameScreen2.tickState = 15;
            GameScreen2.onItemCollected();
            break;
        }

        case 15:
            GameScreen2.tickState = 16;
            break;

        case 16:
        {
            int l1;
            // Confirm keys 5 or 11 on a won level jump the timer to 4000.
            if(((l1 = GameScreen2.getPressedKey()) == 5 || l1 == 11) && GameScreen2.levelWon)
                GameScreen2.resultTimer = 4000;
            // resultTimer grows by frameTime each tick. A won level moves on once the timer passes
            // 4000, and a lost level once it reaches 1500. Survival levels (type 2) save their
            // records and go to the result pages; the others go to the outro.
            if(GameScreen2.resultTimer == 0)
            {
                GameScreen2.blinkTimer = 100;
            } else
            if(GameScreen2.resultTimer < 1500)
            {
                if(GameScreen2.levelWon && (GameScreen2.blinkTimer -= Display.frameTime) < 0)
                    GameScreen2.blinkTimer = 100;
            } else
            if(GameScreen2.resultTimer > 4000 || !GameScreen2.levelWon)
            {
                if(GameScreen2.mode == 2)
                {
                    GameScreen.drawScreen(true, true, -872415232);
                    if(GameScreen2.levelTime > GameScreen2.highestSurvivalTime)
                        GameScreen2.highestSurvivalTime = GameScreen2.levelTime;
                    if(GameScreen2.survivalLevel > GameScreen2.highestSurvivalLevel)
                        GameScreen2.highestSurvivalLevel = GameScreen2.survivalLevel;
                    saveProgress();
                    GameScreen2.tickState = 20;
                } else
                {
                    GameScreen2.tickState = 17;
                }
                Effects.unload(7);
            }
            // An interruption makes the flow resume at state 11.
            if(GameScreen2.isInterrupted())
                GameScreen2.nextState = 11;
            // A confirm key sets 4001, so the next tick moves on whether the level was won or
            // lost.
            if((l1 = GameScreen2.getPressedKey()) == 5 || l1 == 11)
                GameScreen2.resultTimer = 4001;
            GameScreen2.resultTimer += Display.frameTime;
            Display.tickTimers(Display.frameTime);
            break;
        }

        case 17:
            if(GameScreen2.levelWon && GameScreen2.outroIndex < GameScreen2.winCount)
            {
                showInfoDialog(261 + GameScreen2.winText[GameScreen2.outroIndex], 2, GameScreen2.winSpeaker[GameScreen2.outroIndex] - 1, true);
                GameScreen2.dialogShown = true;
                GameScreen2.outroIndex++;
            } else
            if(!GameScreen2.levelWon && GameScreen2.outroIndex < GameScreen2.loseCount)
            {
                showInfoDialog(261 + GameScreen2.loseText[GameScreen2.outroIndex], 2, GameScreen2.loseSpeaker[GameScreen2.outroIndex] - 1, true);
                GameScreen2.dialogShown = true;
                GameScreen2.outroIndex++;
            } else
            {
                // After the outro, won levels go to achievements and lost ones to the retry
                // choice.
                GameScreen.setTouchState(-1, -1, false);
                if(GameScreen2.levelWon)
                {
                    GameScreen2.tickState = 19;
                } else
                {
                    GameScreen2.tickState = 22;
                    GameScreen2.dialogDismissed = false;
                }
                GameScreen.drawScreen(true, false, 0);
            }
            break;

        case 18:
            break;

        case 19:
        {
            int previous = GameScreen2.achievementIndex;
            int i2 = GameScreen2.achievementIndex;
            if(i2 == -1)
            {
                new StringBuffer().append("m_gunShotCount: ").append(GameScreen2.gunShotCount);
                new StringBuffer().append("m_nBalloonHits: ").append(GameScreen2.balloonHits);
                new StringBuffer().append("m_nTotalBubblesBurst: ").append(GameScreen2.totalBubblesBurst);
                new StringBuffer().append("m_nCombos: ").append(GameScreen2.comboCount);
                new StringBuffer().append("m_nBigCombos: ").append(GameScreen2.bigComboCount);
                new StringBuffer().append("m_nBombExplosions: ").append(GameScreen2.bombExplosions);
                new StringBuffer().append("m_nReboundShots: ").append(GameScreen2.reboundShots);
                new StringBuffer().append("m_nShotBirds: ").append(GameScreen2.shotBirds);
            }
            // first not yet earned achievement after the last one shown whose condition holds
            int found = -1;
            // Achievements are checked only when GameScreen.isOtherMode holds. One achievement is
            // awarded per visit, and the next visit resumes after it.
            if(GameScreen.isOtherMode())
            {
                boolean flag3 = false;
                // flag3 is false whenever a new index is reached, because a true value ends the
                // loop. So unearned indices without a case (2, 3, 5 and 14) are never awarded
                // here.
                for(i2++; i2 < 25; i2++)
                {
                    if(GameScreen2.achievements[i2] != 0)
                        continue;
                    switch(i2)
                    {
                    case 0:
                        flag3 = GameScreen2.comboCount >= GameScreen2.gunShotCount;
                        break;

                    case 1:
                        flag3 = GameScreen2.balloonHits > 0 && GameScreen2.balloonHits == GameScreen2.balloonCount;
                        break;

                    case 4:
                        flag3 = GameScreen2.totalBubblesBurst == 0 && GameScreen2.balloonHits == 0 && GameScreen2.bombExplosions >= GameScreen2.gunShotCount;
                        break;

                    case 6:
                        flag3 = GameScreen2.reboundShots == GameScreen2.gunShotCount;
                        break;

                    case 7:
                        // levelTime sums Display.frameTime, so 30000 here and 180000 below are
                        // limits in that unit.
                        flag3 = GameScreen2.currentWorld == 7 && GameScreen2.currentLevel == 10 && GameScreen2.levelTime <= 30000;
                        break;

                    case 8:
                        flag3 = GameScreen2.levelTime >= 180000;
                        break;

                    case 9:
                        flag3 = true;
                        for(int j2 = 0; j2 < LevelCounts.itemCount; j2++)
                            if(GameScreen2.collectedItems[j2] == 0)
                            {
                                flag3 = false;
                                break;
                            }

                        break;

                    case 10:
                        flag3 = GameScreen.allAtLeast(0, true);
                        break;

                    case 11:
                        flag3 = GameScreen.allAtLeast(2, false);
                        break;

                    case 12:
                        flag3 = GameScreen.allAtLeast(1, false);
                        break;

                    case 13:
                        flag3 = GameScreen.allAtLeast(0, false);
                        break;

                    case 15:
                        flag3 = GameScreen2.gunShotCount <= 3;
                        break;

                    case 16:
                        flag3 = GameScreen2.currentWorld == 0 && GameScreen2.currentLevel == 10;
                        break;

                    case 17:
                        flag3 = GameScreen2.currentWorld == 1 && GameScreen2.currentLevel == 10;
                        break;

                    case 18:
                        flag3 = GameScreen2.currentWorld == 2 && GameScreen2.currentLevel == 10;
                        break;

                    case 19:
                        flag3 = GameScreen2.currentWorld == 3 && GameScreen2.currentLevel == 10;
                        break;

                    case 20:
                        flag3 = GameScreen2.currentWorld == 4 && GameScreen2.currentLevel == 10;
                        break;

                    case 21:
                        flag3 = GameScreen2.currentWorld == 5 && GameScreen2.currentLevel == 10;
                        break;

                    case 22:
                        flag3 = GameScreen2.currentWorld == 6 && GameScreen2.currentLevel == 10;
                        break;

                    case 23:
                        flag3 = GameScreen2.currentWorld == 7 && GameScreen2.currentLevel == 10;
                        break;

                    // Achievement 24 needs all of 0-23 already earned. Because the scan runs in
                    // order, it can follow the last of them in the same sequence of visits.
                    case 24:
                        flag3 = true;
                        for(int k2 = 0; k2 < 25; k2++)
                            if(GameScreen2.achievements[k2] == 0 && k2 != 24)
                            {
                                flag3 = false;
                                break;
                            }

                        break;
                    }
                    if(flag3)
                    {
                        found = i2;
                        break;
                    }
                }
            }
            GameScreen2.achievementIndex = found;
            if(found != -1)
            {
                GameScreen2.achievements[GameScreen2.achievementIndex] = 1;
                showCountDialog(GameScreen2.achievementIndex);
                GameScreen2.dialogShown = true;
            } else
            if(GameScreen.containsTile(previous))
            {
                // With no new achievement, popup 462 is shown when GameScreen.containsTile accepts
                // the last awarded index. Otherwise the result pages start.
                GameScreen2.showPopupText(462);
                GameScreen2.dialogShown = true;
            } else
            {
                GameScreen2.softkeyState = 1;
                GameScreen2.lastTick = 0L;
                GameScreen2.resultPage = 0;
                GameScreen2.resultTimer = 300;
                GameScreen2.tickState = 20;
            }
            break;
        }

        case 20:
            GameScreen.drawScreen(true, true, -872415232);
            GameScreen.buildResultScreen(GameScreen2.mode);
            GameScreen2.tickState = 21;
            GameScreen2.dialogActive = true;
            GameScreen2.lastTick = 0L;
            break;

        case 21:
            GameScreen2.resultTimer -= Display.frameTime;
            GameScreen2.updateBackground(true);
            // Page 0 waits until updateResultScreen reports done. Page 1 then waits 300 more
            // before the pages close.
            if(GameScreen2.resultTimer < 0)
                if(GameScreen2.resultPage == 0)
                {
                    if(GameScreen.updateResultScreen())
                    {
                        GameScreen2.resultPage = 1;
                        GameScreen2.softkeyState = -1;
                        GameScreen2.resultTimer = 300;
                    }
                } else
                if(GameScreen2.resultPage == 1)
                {
                    GameScreen2.resultPage = 0;
                    GameScreen.clearResultScreen();
                    if(GameScreen2.mode == 2)
                    {
                        GameScreen2.tickState = 22;
                        GameScreen2.dialogDismissed = false;
                    } else
                    {
                        GameScreen2.tickState = 23;
                    }
                    // Animation instances are dropped once the result pages close.
                    for(int j3 = 0; j3 < Effects.instances.length; j3++)
                        Effects.instances[j3] = null;

                }
            break;

        case 22:
            if(GameScreen2.dialogDismissed)
            {
                GameScreen2.dialogDismissed = false;
                // dialogAlign 1 after the choice means quit; any other value leaves the level
                // normally.
                if(GameScreen2.dialogAlign == 1)
                    GameScreen2.quitRequested = true;
                GameScreen2.tickState = 23;
            } else
            {
                showChoiceDialog(164, 1, false);
                GameScreen2.softkeyState = 1;
                GameScreen2.dialogShown = true;
            }
            break;

        case 23:
            // Quitting returns through scene 4 to pending scene 18 without adding to the totals.
            if(GameScreen2.quitRequested)
            {
                GameScreen2.targetScreen = 11;
                GameScreen2.currentScene = 4;
                GameScreen2.transitionType = 3;
                GameScreen2.pendingScene = 18;
                GameScreen.queueAction(4);
                break;
            }
            // Totals are added once per finished level; quits are excluded.
            GameScreen2.totalBalloonFree += GameScreen2.balloonCount;
            GameScreen2.totalFallenBubbles += GameScreen2.fallenBubbles;
            GameScreen2.totalTimeSpent += GameScreen2.levelTime;
            GameScreen2.storyModeBurstBubbles += GameScreen2.totalBubblesBurst;
            GameScreen2.totalShotBirds += GameScreen2.shotBirds;
            // Outside campaign mode, the pending scene follows the menu the level was started
            // from: 29, 28, or 6 otherwise.
            if(GameScreen2.campaignMode == 0)
            {
                if(GameScreen2.activeMenu == 29)
                {
                    GameScreen2.targetScreen = 11;
                    GameScreen2.currentScene = 4;
                    GameScreen2.transitionType = 8;
                    GameScreen2.pendingScene = 29;
                } else
                if(GameScreen2.activeMenu == 28)
                {
                    GameScreen2.targetScreen = 11;
                    GameScreen2.currentScene = 4;
                    GameScreen2.transitionType = 1;
                    GameScreen2.pendingScene = 28;
                } else
                {
                    GameScreen2.targetScreen = 11;
                    GameScreen2.currentScene = 4;
                    GameScreen2.transitionType = 1;
                    GameScreen2.pendingScene = 6;
                }
            } else
            {
                if(GameScreen2.levelWon && !GameScreen2.replayMode)
                {
                    int k3 = GameScreen2.currentLevel;
                    new StringBuffer().append("LEVEL COMPLETED ").append(k3);
                    // Clearing the frontier level of the frontier world moves the unlock target to
                    // the next level. initScreen later animates and commits it.
                    if(k3 >= GameScreen2.lastLevelInWorldUnlocked && GameScreen2.currentWorld == GameScreen2.getLastWorldUnlocked())
                        GameScreen2.lastLevelInWorldToUnlock = k3 + 1;
                    if((!GameScreen2.levelFinished || GameScreen2.levelWon) && GameScreen2.levelItem >= 0 && !GameScreen2.itemShown[GameScreen2.levelItem])
                        GameScreen2.itemShown[GameScreen2.levelItem] = true;
                    saveProgress();
                }
                if(GameScreen2.replayMode)
                {
                    GameScreen2.targetScreen = 11;
                    GameScreen2.currentScene = 4;
                    GameScreen2.transitionType = 1;
                    GameScreen2.pendingScene = 6;
                    // Replays restore the world, level and points saved when the replay began.
                    GameScreen2.selectedWorld = GameScreen2.replayWorld;
                    GameScreen2.currentLevel = GameScreen2.replayLevel;
                    GameScreen2.savedPoints = GameScreen2.replayPoints;
                    for(int l3 = 0; l3 < Effects.instances.length; l3++)
                        Effects.instances[l3] = null;

                } else
                if(GameScreen2.levelWon && GameScreen2.currentLevel == 10 && GameScreen2.currentWorld == 7)
                {
                    // Winning world 7 level 10 starts the ending in state 25 instead of leaving.
                    GameScreen2.tickState = 25;
                    GameScreen2.endingStage = 1;
                } else
                {
                    GameScreen2.targetScreen = 11;
                    GameScreen2.currentScene = 4;
                    GameScreen2.transitionType = 6;
                    GameScreen2.pendingScene = 9;
                }
                if(GameScreen2.bossId != -1)
                {
                    // -1 means no time recorded yet. Boss levels and normal levels keep separate
                    // best times.
                    if(GameScreen2.levelTime < GameScreen2.fastestBossTime || GameScreen2.fastestBossTime == -1)
                        GameScreen2.fastestBossTime = GameScreen2.levelTime;
                } else
                if(GameScreen2.levelTime < GameScreen2.fastestLevelTime || GameScreen2.fastestLevelTime == -1)
                    GameScreen2.fastestLevelTime = GameScreen2.levelTime;
            }
            // The ending sets endingStage to 1, so the menu is not queued here; state 25 queues it
            // after a key.
            if(GameScreen2.endingStage == 0)
            {
                GameScreen2.activeMenu = 18;
                GameScreen.queueAction(4);
            }
            break;

        case 25:
        {
            if(GameScreen2.isInterrupted())
                GameScreen2.nextState = 11;
            int l1;
            // Keys 11 and 5 leave the ending, and endingStage 2 marks it finished.
            if((l1 = GameScreen2.getPressedKey()) == 11 || l1 == 5)
            {
                GameScreen2.targetScreen = 11;
                GameScreen2.currentScene = 4;
                GameScreen2.nextMusic = 17;
                GameScreen2.endingStage = 2;
                GameScreen2.transitionType = 1;
                GameScreen2.pendingScene = 6;
                GameScreen2.activeMenu = 18;
                GameScreen.queueAction(4);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Creates sprites for the command-5 rows of template i. The slot comes from field 8, the font
     * is 8 + field 4, the position is fields 1 and 2, and the animation is field 5. Field 9 is set
     * to 1 so drawCommand paints the sprite.
     */
    public static void loadLayoutSprites(int i)
    {
        for(int j = 0; j < GameScreen2.layoutTemplates[i].length; j++)
            if(GameScreen2.layoutTemplates[i][j][0] == 5)
            {
                short word0 = GameScreen2.layoutTemplates[i][j][8];
                int k = 8 + GameScreen2.layoutTemplates[i][j][4];
                short word1 = GameScreen2.layoutTemplates[i][j][1];
                short word2 = GameScreen2.layoutTemplates[i][j][2];
                GameScreen2.sprites[word0] = new Sprite(GameScreen2.fonts[k], word1, word2);
                short word3 = GameScreen2.layoutTemplates[i][j][5];
                GameScreen2.sprites[word0].setAnimation(word3, -1);
                GameScreen2.layoutTemplates[i][j][9] = 1;
            }

    }

    public static void loadScreenSprites(int i)
    {
        // Row 0 is the screen header, so rows start at 1. A null layout does nothing.
        for(int j = 1; GameScreen2.screenLayouts[i] != null && j < GameScreen2.screenLayouts[i].length; j++)
        {
            if(GameScreen2.screenLayouts[i][j][0] == 5 || GameScreen2.screenLayouts[i][j][0] == 11)
            {
                short word0 = GameScreen2.screenLayouts[i][j][8];
                int k = 8 + GameScreen2.screenLayouts[i][j][4];
                short word1 = GameScreen2.screenLayouts[i][j][1];
                short word2 = GameScreen2.screenLayouts[i][j][2];
                GameScreen2.sprites[word0] = new Sprite(GameScreen2.fonts[k], word1, word2);
                short word3 = GameScreen2.screenLayouts[i][j][5];
                GameScreen2.sprites[word0].setAnimation(word3, -1);
                GameScreen2.screenLayouts[i][j][9] = 1;
            }
            if(GameScreen2.screenLayouts[i][j][0] == 23)
            {
                short word4 = GameScreen2.screenLayouts[i][j][8];
                int l = 8 + GameScreen2.screenLayouts[i][j][4];
                short word5 = GameScreen2.screenLayouts[i][j][1];
                short word6 = GameScreen2.screenLayouts[i][j][2];
                GameScreen2.sprites[word4] = new Sprite(GameScreen2.fonts[l], word5, word6);
                short word7 = GameScreen2.screenLayouts[i][j][5];
                GameScreen2.sprites[word4].setAnimation(word7, -1);
                GameScreen2.screenLayouts[i][j][9] = 1;
            }
        }

    }

    /**
     * Clears the slots and loaded flags set by loadLayoutSprites.
     */
    public static void unloadLayoutSprites(int i)
    {
        for(int j = 0; j < GameScreen2.layoutTemplates[i].length; j++)
            if(GameScreen2.layoutTemplates[i][j][0] == 5)
            {
                short word0 = GameScreen2.layoutTemplates[i][j][8];
                GameScreen2.sprites[word0] = null;
                GameScreen2.layoutTemplates[i][j][9] = 0;
            }

    }

    public static void unloadScreenSprites(int i)
    {
        for(int j = 1; GameScreen2.screenLayouts[i] != null && j < GameScreen2.screenLayouts[i].length; j++)
        {
            if(GameScreen2.screenLayouts[i][j][0] == 5 || GameScreen2.screenLayouts[i][j][0] == 11)
            {
                short word0 = GameScreen2.screenLayouts[i][j][8];
                GameScreen2.sprites[word0] = null;
            }
            if(GameScreen2.screenLayouts[i][j][0] == 23)
            {
                short word1 = GameScreen2.screenLayouts[i][j][8];
                GameScreen2.sprites[word1] = null;
            }
        }

    }

    /**
     * Header field 3 names the cursor row, and that row's field 8 is its sprite slot.
     */
    public static void setCursorAnim(int i, int j)
    {
        short word0 = GameScreen2.screenLayouts[i][0][3];
        short word1 = GameScreen2.screenLayouts[i][word0][8];
        GameScreen2.sprites[word1].setAnimation(j, -1);
    }

    public static void setCursorPosition(int i, int j, int k)
    {
        short word0 = GameScreen2.screenLayouts[i][0][3];
        GameScreen2.screenLayouts[i][word0][1] = (short)j;
        GameScreen2.screenLayouts[i][word0][2] = (short)k;
    }

    /**
     * Header field 2 holds the first item row.
     */
    public static int getFirstItemIndex(int i)
    {
        int j = GameScreen2.screenLayouts[i][0][2];
        return j;
    }

    /**
     * Items are consecutive command-4 rows starting at the first item index. If that row is not
     * command 4, the first index itself is returned.
     */
    public static int getLastItemIndex(int i)
    {
        int j = getFirstItemIndex(i);
        int k = j;
        for(int l = j; l < GameScreen2.screenLayouts[i].length && GameScreen2.screenLayouts[i][l][0] == 4; l++)
            k = l;

        return k;
    }

    /**
     * Sets up screen i with layout j, then does the work for the current layout's type (header
     * field 1). Header field 0 names the main row; its field 12 is passed on, with -1 meaning 8.
     */
    public static void initScreen(int i, int j)
    {
        short word0 = GameScreen2.screenLayouts[j][0][0];
        short word1 = GameScreen2.screenLayouts[j][word0][12];
        if(word1 == -1)
            word1 = 8;
        boolean flag = false;
        short word2 = GameScreen2.screenLayouts[j][0][0];
        if(GameScreen2.screenLayouts[j][word2][9] > 0)
            flag = true;
        GameScreen2.setupScreen(i, GameScreen2.screenArgs[i], word1, flag, j);
        switch(GameScreen2.screenLayouts[GameScreen2.currentLayout][0][1])
        {
        case 3:
            return;

        case 10:
        {
            short word3 = GameScreen2.screenLayouts[GameScreen2.currentLayout][0][0];
            short word4 = GameScreen2.screenLayouts[GameScreen2.currentLayout][word3][13];
            short word5 = GameScreen2.screenLayouts[GameScreen2.currentLayout][word3][14];
            GameScreen.initSprites();
            GameScreen2.mapSpacingY = word5;
            GameScreen2.mapSpacingX = word4;
            GameScreen2.cursorMoving = false;
            GameScreen2.cursorArrived = false;
            GameScreen2.exitPhase = 2;
            GameScreen2.entryPhase = 2;
            GameScreen2.pathTarget = -1;
            GameScreen2.pathSource = -1;
            GameScreen2.pathStep = 0;
            GameScreen2.selectedWorld = GameScreen2.currentWorld;
            GameScreen2.cursorLevel = GameScreen2.selectedLevels[GameScreen2.selectedWorld] + 1;
            GameScreen2.highlightedLevel = GameScreen2.selectedLevels[GameScreen2.selectedWorld] + 1;
            // Cursor positions are kept shifted left by 8 bits.
            GameScreen2.headX = GameScreen.getX(GameScreen2.cursorLevel) << 8;
            GameScreen2.headY = GameScreen.getY(GameScreen2.cursorLevel) << 8;
            GameScreen2.updateMapScroll();
            // selectedLevels values -3 and -2 leave the map idle with no unlock; other values run
            // the unlock steps below.
            if(GameScreen2.selectedLevels[GameScreen2.selectedWorld] == -3)
            {
                GameScreen2.entryPhase = 2;
                GameScreen2.unlockState = -1;
                GameScreen2.animState = 2;
                GameScreen.setPlayerFrame(2);
                GameScreen.setupMoveAltB(false);
            } else
            if(GameScreen2.selectedLevels[GameScreen2.selectedWorld] == -2)
            {
                GameScreen2.animState = 2;
                GameScreen.setPlayerFrame(2);
                GameScreen2.unlockState = -1;
                GameScreen.setupMoveAltB(false);
            } else
            {
                GameScreen2.animState = 2;
                GameScreen.setPlayerFrame(2);
                // unlockState 1 on level 10 in phase 1 also keeps the map idle.
                if(GameScreen2.unlockState == 1 && GameScreen2.selectedLevels[GameScreen2.selectedWorld] == 10 && GameScreen2.unlockPhase == 1)
                {
                    GameScreen2.exitPhase = 2;
                    GameScreen.setupMoveAltB(false);
                } else
                if(GameScreen2.lastLevelInWorldToUnlock != GameScreen2.lastLevelInWorldUnlocked)
                {
                    // An unlock is pending while the target differs from the committed level.
                    GameScreen.refreshFrame(GameScreen2.highlightedLevel);
                    GameScreen.updateHeadFrame();
                    // A target up to 10 animates the next level and commits it at once; a target
                    // beyond 10 means the world is finished.
                    if(GameScreen2.lastLevelInWorldToUnlock <= 10)
                    {
                        GameScreen.drawDotTrail(GameScreen2.highlightedLevel, GameScreen2.lastLevelInWorldToUnlock + 1);
                        GameScreen2.unlockPhase = 2;
                        GameScreen2.lastLevelInWorldUnlocked = GameScreen2.lastLevelInWorldToUnlock;
                        GameScreen2.cursorLevel = GameScreen2.lastLevelInWorldToUnlock + 1;
                    } else
                    if(GameScreen2.selectedWorld == GameScreen2.getLastWorldUnlocked())
                    {
                        // Only worlds below 7 open a following world. The new world is marked -3
                        // and its level counters restart at 0.
                        if(GameScreen2.selectedWorld < 7)
                        {
                            GameScreen2.unlockState = -1;
                            GameScreen2.currentWorld = GameScreen2.nextWorld(GameScreen2.currentWorld);
                            GameScreen2.setLastWorldUnlocked(GameScreen2.nextWorld(GameScreen2.getLastWorldUnlocked()));
                            GameScreen2.lastLevelInWorldToUnlock = 0;
                            GameScreen2.lastLevelInWorldUnlocked = 0;
                            GameScreen.setupMoveAlt(true);
                            GameScreen2.selectedLevels[GameScreen2.currentWorld] = -3;
                        } else
                        {
                            // In the last world the target is pulled back to the committed level,
                            // so the unlock is not attempted again.
                            GameScreen2.lastLevelInWorldToUnlock = GameScreen2.lastLevelInWorldUnlocked;
                            GameScreen.setTouchState(2, -1, false);
                        }
                    } else
                    {
                        GameScreen.setTouchState(2, -1, false);
                    }
                } else
                {
                    GameScreen.setTouchState(2, -1, false);
                    GameScreen.refreshFrame(GameScreen2.highlightedLevel);
                    GameScreen2.headX = GameScreen.getX(GameScreen2.highlightedLevel) << 8;
                    GameScreen2.headY = GameScreen.getY(GameScreen2.highlightedLevel) << 8;
                    GameScreen.updateHeadFrame();
                }
            }
            GameScreen2.updateMapScroll();
            GameScreen2.headSprite.posX = Display.toPixels(GameScreen2.headX) - GameScreen2.cameraX;
            GameScreen2.headSprite.posY = Display.toPixels(GameScreen2.headY) - GameScreen2.cameraY;
            return;
        }

        case 12:
            GameScreen2.resetMenu();
            GameScreen2.loadWorldMap();
            GameScreen2.mapIntro = 0;
            GameScreen2.mapTransition = 0;
            GameScreen2.moveState = 0;
            GameScreen2.worldIcon = new Sprite(GameScreen2.fonts[12], 0, 0);
            GameScreen2.playerIcon = new Sprite(GameScreen2.fonts[12], 0, 0);
            GameScreen2.playerIcon.setAnimation(27 + GameScreen2.getLastWorldUnlocked(), -1);
            if(GameScreen2.activeMenu == 9)
            {
                if(GameScreen2.currentWorld != GameScreen2.selectedWorld)
                {
                    GameScreen2.selectedIndex = GameScreen2.selectedWorld;
                    GameScreen2.fromX = GameScreen.projectX(GameScreen2.selectedIndex);
                    GameScreen2.fromY = GameScreen.projectY(GameScreen2.selectedIndex);
                    GameScreen2.moveState = 2;
                    GameScreen2.introIndex = 0;
                    GameScreen2.mapIntro = 1;
                    GameScreen2.mapTransition = 1;
                    GameScreen2.playerIcon.setAnimation(20 + GameScreen2.selectedWorld, 1);
                } else
                {
                    GameScreen2.restoreMapPosition();
                    GameScreen2.selectedIndex = GameScreen2.selectedWorld;
                    GameScreen2.lastSelectedItem = GameScreen2.selectedWorld;
                    GameScreen2.fromX = GameScreen.projectX(GameScreen2.selectedIndex);
                    GameScreen2.fromY = GameScreen.projectY(GameScreen2.selectedIndex);
                    setCursorPosition(GameScreen2.currentLayout, GameScreen2.fromX, GameScreen2.fromY);
                }
            } else
            if(hasSelectedWorld() == 0)
            {
                GameScreen2.selectedIndex = 0;
                GameScreen2.selectedWorld = 0;
                GameScreen2.fromX = -30;
                GameScreen2.fromY = GameScreen.projectY(0);
                GameScreen2.moveToX = GameScreen.projectX(GameScreen2.selectedIndex);
                GameScreen2.moveToY = GameScreen.projectY(GameScreen2.selectedIndex);
                GameScreen2.introIndex = 0;
                GameScreen2.mapIntro = 1;
                GameScreen.computeDirection();
                saveProgress();
                GameScreen2.moveState = 1;
            } else
            {
                GameScreen2.restoreMapPosition();
                GameScreen2.selectedIndex = GameScreen2.selectedWorld;
                GameScreen2.lastSelectedItem = GameScreen2.selectedWorld;
                GameScreen2.fromX = GameScreen.projectX(GameScreen2.selectedIndex);
                GameScreen2.fromY = GameScreen.projectY(GameScreen2.selectedIndex);
                setCursorPosition(GameScreen2.currentLayout, GameScreen2.fromX, GameScreen2.fromY);
            }
            return;

        case 13:
        {
            GameScreen.setTouchState(2, -1, false);
            GameScreen2.choiceRow = GameScreen2.selectedSet;
            GameScreen2.choiceCol = GameScreen2.selectedGender;
            int j3 = getFirstItemIndex(GameScreen2.currentLayout);
            // Preview rows come two per set, one per gender. For example, first index 5 with set 2
            // and gender 1 gives row 10.
            short word6 = GameScreen2.screenLayouts[GameScreen2.currentLayout][j3 + GameScreen2.choiceCol + (GameScreen2.choiceRow << 1)][1];
            short word7 = GameScreen2.screenLayouts[GameScreen2.currentLayout][j3 + GameScreen2.choiceCol + (GameScreen2.choiceRow << 1)][2];
            setCursorPosition(GameScreen2.currentLayout, word6, word7);
            GameScreen2.setIcons = new Sprite[12];
            for(int k3 = 0; k3 < 12; k3++)
            {
                GameScreen2.setIcons[k3] = new Sprite(GameScreen2.fonts[59], 0, 0);
                GameScreen2.setIcons[k3].setAnimation(k3, -1);
            }
            return;
        }

        case 16:
            switch(i)
            {
            case 11:
                GameScreen.setupOptionList(437, -1, 4, 18, 0, GameScreen2.achievements);
                return;

            case 12:
                GameScreen.setupOptionList(479, 29, 0, -1, 2, GameScreen2.collectedItems);
                break;
            }
            return;

        case 19:
            GameScreen2.prepareGameView();
            return;

        case 20:
        {
            GameScreen2.resetMenu();
            GameScreen.title = Display.midlet.getAppProperty("URL-SUPPORT");
            System.out.println(new StringBuffer().append("strCustomerSupport strCustomerSupport = ").append(GameScreen.title).toString());
            // A missing support property, or one equal to "0", hides item 159.
            boolean flag5 = GameScreen.title != null && !GameScreen.title.equals("0");
            if(!flag5)
                GameScreen.setupMove(159, true);
            if(Overlay.isUpsellEnabled())
                GameScreen.replaceItem(44, 1073741868);
            else
                GameScreen.setupMove(44, true);
            if(!Overlay.isGetMoreEnabled())
                GameScreen.setupMove(47, true);
            if(GameScreen2.getProgressCount() == 0)
                GameScreen.setupMove(43, true);
            if(hasSelectedWorld() == 0)
            {
                GameScreen.setupMove(158, true);
                GameScreen.setupMove(136, true);
            } else
            {
                GameScreen.setupMove(28, true);
            }
            if(GameScreen2.gameIsStoryEnabled)
                GameScreen.replaceItem(143, 142);
            else
                GameScreen.replaceItem(142, 143);
            if(GameScreen2.soundEnabled)
                GameScreen.replaceItem(140, 139);
            else
                GameScreen.replaceItem(139, 140);
            if(GameScreen2.vibrationEnabled)
                GameScreen.replaceItem(138, 137);
            else
                GameScreen.replaceItem(137, 138);
            if(GameScreen2.mode != 2 && !GameScreen2.replayMode)
                GameScreen.replaceItem(175, 175);
            else
                GameScreen.setupMove(175, true);
            GameScreen2.menuFontIndex = 4;
            GameScreen2.menuId = i;
            GameScreen2.menuItems = new Sprite[GameScreen2.menuItemCount];
            GameScreen2.fonts[19].getAnimFrameRect(1, 0, 0, GameScreen2.tempRect, 0, true);
            GameScreen2.itemLineHeight = GameScreen2.tempRect[3];
            GameScreen2.fonts[19].getAnimFrameRect(1, 0, 1, GameScreen2.tempRect, 0, true);
            int j1 = GameScreen2.tempRect[2];
            int k1 = 0;
            if(GameScreen2.getMenuCursor() == null)
                GameScreen2.setMenuCursor(new Sprite(GameScreen2.fonts[19], 0, 0));
            for(int j2 = 0; j2 < GameScreen2.menuItemCount; j2++)
            {
                GameScreen2.menuItems[j2] = new Sprite(GameScreen2.fonts[19], 0, 0);
                String s = GameScreen2.getText(GameScreen2.menuItemIds[j2] & 0xfffffff);
                Font font = GameScreen2.fonts[GameScreen2.menuFontIndex];
                font.measureText(s, null);
                short aword0[] = font.getLineBreaks(s, j1);
                // Items with one line use animation 1; items with two or more lines use animation
                // 2.
                int l3 = aword0[0] - 1;
                new StringBuffer().append("size ").append(l3);
                if(l3 > 1)
                    l3 = 1;
                int i4 = GameScreen2.itemLineHeight * aword0[0];
                GameScreen2.menuItems[j2].setAnimation(l3 + 1, -1);
                k1 += i4;
            }

            // The top margin is 19% of the height and the bottom 9%. On a 320-pixel screen these
            // are 60 and 28. Five items of 20 then leave 132, which divided by 6 gives 22, clamped
            // to 8.
            int l1 = (19 * Display.height) / 100;
            int i2 = (9 * Display.height) / 100;
            // Spacing is clamped to 5..8 even when the items do not fit.
            if((GameScreen2.itemSpacing = ((Display.height - l1 - i2) - k1) / (GameScreen2.menuItemCount + 1)) > 8)
                GameScreen2.itemSpacing = 8;
            if(GameScreen2.itemSpacing < 5)
                GameScreen2.itemSpacing = 5;
            GameScreen2.itemPositions = new int[GameScreen2.menuItemCount << 1];
            GameScreen2.setItemTops(new int[GameScreen2.menuItemCount]);
            GameScreen2.setItemBottoms(new int[GameScreen2.menuItemCount]);
            int k = l1;
            int i1 = 0;
            for(int k2 = 0; k2 < GameScreen2.menuItemCount; k2++)
            {
                String s1 = GameScreen2.getText(GameScreen2.menuItemIds[k2] & 0xfffffff);
                Font font1 = GameScreen2.fonts[GameScreen2.menuFontIndex];
                font1.measureText(s1, null);
                short aword1[] = font1.getLineBreaks(s1, j1);
                int i3 = GameScreen2.itemLineHeight * aword1[0];
                // Each centre sits half the previous item, half this item and the spacing below
                // the last one. For example, the first is at 60 + 10 + 8 = 78 and the second at 78
                // + 10 + 10 + 8 = 106.
                k += (i3 >> 1) + (i1 >> 1) + GameScreen2.itemSpacing;
                i1 = i3;
                GameScreen2.itemPositions[k2 << 1] = Display.width >> 1;
                GameScreen2.itemPositions[(k2 << 1) + 1] = k;
                Sprite sprite = GameScreen2.menuItems[k2];
                sprite.aFont.getAnimFrameRect(sprite.animIndex, sprite.frameIndex, 0, GameScreen2.tempRect, 0, true);
                GameScreen2.getItemTops()[k2] = k + GameScreen2.tempRect[1];
                GameScreen2.getItemBottoms()[k2] = k + GameScreen2.tempRect[1] + GameScreen2.tempRect[3];
            }

            return;
        }

        case 22:
            GameScreen.initLevelGrid();
            return;

        case 24:
            GameScreen2.initHelp(i);
            break;

        default:
            break;
        }
    }

    /**
     * Releases what initScreen created for the same layout type; types 3 and 10 hold nothing
     * extra.
     */
    public static void exitScreen()
    {
        switch(GameScreen2.screenLayouts[GameScreen2.currentLayout][0][1])
        {
        case 3:
            return;

        case 10:
            return;

        case 12:
            GameScreen2.worldIcon = null;
            GameScreen2.playerIcon = null;
            return;

        case 13:
            for(int k = 0; k < 12; k++)
                GameScreen2.setIcons[k] = null;

            return;

        case 16:
            GameScreen2.optionSprite = null;
            GameScreen2.previewSprite = null;
            return;

        case 19:
            GameScreen2.releaseGameView();
            return;

        case 20:
            for(int i = 0; i < GameScreen2.menuItemCount; i++)
                GameScreen2.menuItems[i] = null;

            GameScreen2.menuItems = null;
            return;

        case 22:
            for(int j = 0; j < GameScreen2.levelSprites.length; j++)
                GameScreen2.levelSprites[j] = null;

            GameScreen2.levelSprites = null;
            GameScreen2.statsValues = null;
            GameScreen2.statsLabels = null;
            break;

        default:
            break;
        }
    }

    public static void drawScreenLayout(int i)
    {
        int length = GameScreen2.screenLayouts[GameScreen2.currentLayout].length;
        for(int j = 1; j < length; j++)
            drawCommand(GameScreen2.screenLayouts[GameScreen2.currentLayout][j], 0, 0, null, i, false);

    }

    /**
     * Scans the current layout for the first text row (command 6) after row i and copies its x, y,
     * width and height into ai[0..3]. Returns that row, or -1. A negative i starts after row 0, so
     * the header is never examined. ai needs at least 4 entries.
     */
    public static int getSpritePosition(int i, int ai[])
    {
        int j = i;
        if(j < 0)
            j = 0;
        int k = -1;
        int l = GameScreen2.screenLayouts[GameScreen2.currentLayout].length;
        j++;
        for(; j < l && k == -1; j++)
            switch(GameScreen2.screenLayouts[GameScreen2.currentLayout][j][0])
            {
            case 6:
                ai[0] = GameScreen2.screenLayouts[GameScreen2.currentLayout][j][1];
                ai[1] = GameScreen2.screenLayouts[GameScreen2.currentLayout][j][2];
                ai[2] = GameScreen2.screenLayouts[GameScreen2.currentLayout][j][4];
                ai[3] = GameScreen2.screenLayouts[GameScreen2.currentLayout][j][5];
                k = j;
                break;
            }

        return k;
    }

    /**
     * Draws s in the first text row after j and returns that row, so chained calls fill the text
     * rows in layout order. Returns -1 and draws nothing when no text row remains.
     */
    public static int findNextTextSprite(int i, int j, String s, boolean flag)
    {
        int k = j;
        if(k < 0)
            k = 0;
        int l = -1;
        int i1 = GameScreen2.screenLayouts[GameScreen2.currentLayout].length;
        k++;
        for(; k < i1 && l == -1; k++)
            switch(GameScreen2.screenLayouts[GameScreen2.currentLayout][k][0])
            {
            case 6:
                drawCommand(GameScreen2.screenLayouts[GameScreen2.currentLayout][k], 0, 0, s, i, false, flag);
                l = k;
                break;
            }

        return l;
    }

    public static void drawLabel(int i, int j, int k, int i1, String s)
    {
        drawLabelWithOffset(i, j, k, i1, s, false, -1);
    }

    public static void drawLabelWithOffset(int i, int j, int k, int i1, String s, boolean flag, int j1)
    {
        drawLabelAt(i, j, k, i1, s, flag, -1, -1);
    }

    /**
     * Rows are drawn with the forcing flag set, so their layer is not checked. The template is k1
     * when it is 0 or more. Otherwise it is main-row field 11 (when flag is true and field 10 is
     * 1) or field 7.
     */
    public static void drawLabelAt(int i, int j, int k, int i1, String s, boolean flag, int j1, int k1)
    {
        int l1 = k1;
        boolean flag1 = false;
        if(flag)
        {
            short word6 = GameScreen2.screenLayouts[i][0][0];
            flag1 = GameScreen2.screenLayouts[i][word6][10] == 1;
        }
        if(k1 <= -1)
        {
            short word7 = GameScreen2.screenLayouts[i][0][0];
            if(flag1)
                l1 = GameScreen2.screenLayouts[i][word7][11];
            else
                l1 = GameScreen2.screenLayouts[i][word7][7];
        }
        // look for the block marker matching i1, falling back to the default block (1)
        int i2 = -1;
        int j2 = -1;
        for(int l2 = 0; l2 < GameScreen2.layoutTemplates[l1].length && i2 == -1; l2++)
        {
            if(GameScreen2.layoutTemplates[l1][l2][0] == 2)
            {
                if(GameScreen2.layoutTemplates[l1][l2][3] == i1)
                    i2 = l2;
                else
                if(GameScreen2.layoutTemplates[l1][l2][3] == 1)
                    j2 = l2;
            }
        }

        // An exact match wins; otherwise the default marker seen before the scan stopped is used.
        int k2 = i2 != -1 ? i2 : j2;
        short j3 = -1;
        int i3 = GameScreen2.layoutTemplates[l1].length;
        short word0 = GameScreen2.layoutTemplates[l1][0][1];
        short word1 = GameScreen2.layoutTemplates[l1][0][2];
        short word2 = GameScreen2.layoutTemplates[l1][0][3];
        short word3 = GameScreen2.layoutTemplates[l1][0][4];
        short word4 = GameScreen2.layoutTemplates[l1][0][5];
        short word5 = GameScreen2.layoutTemplates[l1][0][6];
        // Template row 0 holds the anchor: fields 1 and 2 are the position, 3 the width, 4 the
        // height, 5 the vertical and 6 the horizontal alignment. Alignment 1 centres and 2 aligns
        // the far edge, so x 100 with width 40 and alignment 1 starts at 80.
        int k3 = word0 + j;
        int i4 = word1 + k;
        switch(word4)
        {
        case 1:
            i4 -= word3 >> 1;
            break;

        case 2:
            i4 -= word3;
            break;
        }
        switch(word5)
        {
        case 1:
            k3 -= word2 >> 1;
            break;

        case 2:
            k3 -= word2;
            break;
        }
        // Draws the rows after the marker, up to and including the next command-2 row. drawCommand
        // has no case for 2, so that row draws nothing.
        for(int l3 = k2 + 1; l3 < i3 && j3 != 2; l3++)
        {
            j3 = GameScreen2.layoutTemplates[l1][l3][0];
            drawCommand(GameScreen2.layoutTemplates[l1][l3], k3, i4, s, j1, true);
        }

    }

    public static void drawTextLine(int i, int j, String s, int k, int i1, int j1, int k1)
    {
        if(s != null)
        {
            GameScreen2.fonts[2].setPalette(k1);
            GameScreen2.fonts[2].drawText(Display.gfx, s, i, j, j1 | 2, true);
        }
    }

    private static void drawCommand(short aword0[], int i, int j, String s, int k, boolean flag)
    {
        drawCommand(aword0, i, j, s, k, flag, false);
    }

    /**
     * Row fields: [0] command, [1] x and [2] y added to the offset, [3] layer. Unless flag is set,
     * a row draws only when k is not above its layer.
     */
    private static void drawCommand(short aword0[], int i, int j, String s, int k, boolean flag, boolean flag1)
    {
        short word0 = aword0[0];
        i += aword0[1];
        j += aword0[2];
        switch(word0)
        {
        case 3:
            if(!flag && k > aword0[3])
                break;
            GameScreen.fillOverlay(-2147483393, -1);
            GameScreen2.setOverlayAlpha(210);
            GameScreen2.drawFrame(Display.gfx, 0, 0, Display.width, Display.height);
            break;

        case 4:
            break;

        case 5:
        {
            // Sprite rows also need field 9 set to 1 by the load methods. Field 8 is the sprite
            // slot, and field 6 a palette, where -1 leaves it unchanged.
            if(!flag && k > aword0[3] || aword0[9] != 1)
                break;
            short word1 = aword0[8];
            short word2 = aword0[6];
            Font Font1 = GameScreen2.sprites[word1].aFont;
            if(word2 != -1 && Font1.getPalette() != word2)
                Font1.setPalette(word2);
            short word3 = aword0[7];
            // Field 7 equal to 0 makes the sprite scroll with the screen.
            if(word3 == 0)
            {
                i -= GameScreen2.scrollX;
                j -= GameScreen2.scrollY;
            }
            GameScreen2.sprites[word1].posX = i;
            GameScreen2.sprites[word1].posY = j;
            GameScreen2.sprites[word1].paint();
            break;
        }

        case 6:
        {
            if(!flag && k > aword0[3] || s == null)
                break;
            // The text font is 2 + field 7. The box is field 4 wide, less 2, and field 5 tall.
            int l = aword0[7] + 2;
            GameScreen2.fonts[l].measureText(s, null);
            int i1 = 0;
            int j1 = aword0[4];
            j1 -= 2;
            short word8 = aword0[5];
            short word9 = aword0[9];
            short word10 = aword0[10];
            // Anchor values match the Graphics constants: TOP 16, VCENTER 2, BOTTOM 32, LEFT 4,
            // HCENTER 1, RIGHT 8. Centring also moves the point to the middle of the box.
            switch(word9)
            {
            case 0:
                i1 = 16;
                break;

            case 1:
                i1 = 2;
                j += word8 >> 1;
                break;

            case 2:
                i1 = 32;
                j += word8;
                break;
            }
            switch(word10)
            {
            case 0:
                i1 |= 4;
                break;

            case 1:
                i1 |= 1;
                i += j1 >> 1;
                break;

            case 2:
                i1 |= 8;
                i += j1;
                break;
            }
            GameScreen2.fonts[l].setPalette(aword0[8]);
            if(aword0[6] == 0)
            {
                GameScreen2.fonts[l].drawText(Display.gfx, s, i, j, i1, true);
                break;
            }
            if(aword0[6] == 1)
            {
                short aword1[] = GameScreen2.fonts[l].getLineBreaks(s, j1);
                // Visible lines are the box height divided by one line step. For example, a box 60
                // tall with 12 + 3 per line shows 4 lines.
                int k1 = word8 / (GameScreen2.fonts[l].getLineHeight() + GameScreen2.fonts[l].getLineSpacing());
                GameScreen2.fonts[l].drawPage(Display.gfx, s, aword1, i, j, 0, k1, i1, 300);
            }
            break;
        }

        case 10:
            if(!flag && k > aword0[3])
                break;
            GameScreen.drawPathAndSprites();
            break;

        case 11:
        {
            if(!flag && k > aword0[3] || aword0[9] != 1)
                break;
            short word4 = aword0[8];
            short word5 = aword0[7];
            if(word5 == 0)
            {
                i -= GameScreen2.scrollX;
                j -= GameScreen2.scrollY;
            }
            GameScreen2.sprites[word4].posX = i;
            GameScreen2.sprites[word4].posY = j;
            GameScreen2.sprites[word4].paint();
            break;
        }

        case 12:
            if(!flag && k > aword0[3])
                break;
            if(GameScreen2.moveState == 0 && GameScreen2.selectedWorld >= 0)
            {
                GameScreen2.worldIcon.setAnimation(1 + GameScreen2.selectedWorld, -1);
                GameScreen2.fonts[12].getModulePosition(0, 0 + GameScreen2.selectedWorld, GameScreen2.tempRect, 0);
                GameScreen2.worldIcon.posX = GameScreen2.tempRect[0];
                GameScreen2.worldIcon.posY = GameScreen2.tempRect[1];
                GameScreen2.worldIcon.paint();
            }
            GameScreen2.playerIcon.paint();
            break;

        case 13:
            if(!flag && k > aword0[3])
                break;
            GameScreen.drawChoices();
            break;

        case 16:
        {
            if(!flag && k > aword0[3])
                break;
            int k3 = getSpritePosition(-1, GameScreen2.tempRect);
            // The fill colour is 0xDD000000 written as a signed int.
            GameScreen2.setFillColor(-587202560);
            GameScreen2.drawFrame(Display.gfx, GameScreen2.tempRect[0], GameScreen2.tempRect[1], GameScreen2.tempRect[2], GameScreen2.tempRect[3]);
            drawFrame(GameScreen2.tempRect[0], GameScreen2.tempRect[1], GameScreen2.tempRect[2], GameScreen2.tempRect[3]);
            int l3 = findNextTextSprite(0, k3, GameScreen2.getText(GameScreen2.titleTextId), true);
            int i4 = findNextTextSprite(0, l3, GameScreen2.getText(GameScreen2.menuItemIds[GameScreen2.menuIndex]), false);
            int j4 = findNextTextSprite(0, i4, GameScreen2.getText(GameScreen2.menuIndex + GameScreen2.descTextBase), false);
            GameScreen2.pageLabel = "";
            GameScreen2.pageLabel = new StringBuffer().append(GameScreen2.pageLabel).append(GameScreen2.menuIndex + 1).toString();
            int k4 = findNextTextSprite(0, j4, GameScreen2.pageLabel, false);
            int i5 = findNextTextSprite(0, k4, new StringBuffer().append("/").append(GameScreen2.menuItemCount).toString(), false);
            getSpritePosition(i5, GameScreen2.tempRect);
            if(GameScreen2.optionSprite != null)
            {
                GameScreen2.optionSprite.posX = GameScreen2.tempRect[0] + (GameScreen2.tempRect[2] >> 1);
                GameScreen2.optionSprite.posY = GameScreen2.tempRect[1] + (GameScreen2.tempRect[3] >> 1);
                GameScreen2.optionSprite.paint();
            }
            if(GameScreen2.previewSprite != null)
            {
                GameScreen2.previewSprite.posX = GameScreen2.tempRect[0] + (GameScreen2.tempRect[2] >> 1);
                GameScreen2.previewSprite.posY = GameScreen2.tempRect[1] + (GameScreen2.tempRect[3] >> 1);
                GameScreen2.previewSprite.paint();
            }
            break;
        }

        case 19:
            if(!flag && k > aword0[3])
                break;
            GameLoop.drawGame();
            break;

        case 20:
        {
            GameScreen2.fonts[19].paintAnimFrame(Display.gfx, 3, 0, Display.width >> 1, 0, 0, 0, 0);
            GameScreen2.fonts[19].paintAnimFrame(Display.gfx, 0, 0, Display.width >> 1, 0, 0, 0, 0);
            Font font = GameScreen2.fonts[GameScreen2.menuFontIndex];
            int l = 0;
            int i1 = 0;
            boolean flag2 = false;
            for(int j1 = 0; j1 < GameScreen2.menuItemCount; j1++)
            {
                font.setPalette(0);
                // Item ids carry flags in their top bits, and the low 28 bits are the text id.
                // 0x40000000 marks the item the badge is drawn beside.
                if((GameScreen2.menuItemIds[j1] & 0x40000000) == 0x40000000)
                {
                    GameScreen.getItemBounds(j1, GameScreen2.tempRect, 0);
                    font.setPalette(1);
                    l = GameScreen2.tempRect[2] + GameScreen2.tempRect[0];
                    i1 = (GameScreen2.tempRect[3] >> 1) + GameScreen2.tempRect[1];
                    flag2 = true;
                }
                if(GameScreen2.menuItemIds[j1] == 47)
                {
                    GameScreen.getItemBounds(j1, GameScreen2.tempRect, 0);
                    font.setPalette(1);
                }
                int k1 = GameScreen2.itemPositions[j1 << 1];
                int l1 = GameScreen2.itemPositions[(j1 << 1) + 1];
                GameScreen2.menuItems[j1].posX = Display.width >> 1;
                GameScreen2.menuItems[j1].posY = l1;
                GameScreen2.menuItems[j1].paint();
                if(GameScreen2.selectedIndex == j1)
                {
                    int i2 = GameScreen2.menuItems[j1].animIndex;
                    int j2 = GameScreen2.menuItems[j1].frameIndex;
                    GameScreen2.menuItems[j1].aFont.getAnimFrameRect(i2, j2, 0, GameScreen2.tempRect, 0, true);
                    GameScreen2.fonts[19].drawFrame(Display.gfx, i2 + 6, k1, l1, 0, 0, 0);
                    if(GameScreen2.selectionChanged)
                        GameScreen2.selectionChanged = false;
                }
                String s1 = GameScreen2.getText(GameScreen2.menuItemIds[j1] & 0xfffffff);
                font.measureText(s1, null);
                GameScreen.getItemBounds(j1, GameScreen2.tempRect, 1);
                short aword2[] = font.getLineBreaks(s1, GameScreen2.tempRect[2]);
                int k2 = GameScreen2.tempRect[3] / (font.getLineHeight() + font.getLineSpacing());
                font.drawPage(Display.gfx, s1, aword2, GameScreen2.tempRect[0] + (GameScreen2.tempRect[2] >> 1), GameScreen2.tempRect[1] + (GameScreen2.tempRect[3] >> 1), 0, k2, 3, 300);
            }

            String s2 = Display.midlet.getAppProperty("more_games_status");
            // When the property is "on", the badge depends only on whether more games were
            // visited, and the saved record is reloaded to find out.
            if(s2 != null && s2.equals("on"))
            {
                loadProgress();
                if(GameScreen2.moreGamesVisited)
                    flag2 = false;
                else
                    flag2 = true;
            }
            // The badge is drawn only for platform ids 6 and 11.
            if(flag2 && (GameScreen2.platformId == 6 || GameScreen2.platformId == 11))
                GameScreen2.badgeVisible = Overlay.drawNewBadge(Display.gfx, GameScreen2.overlayImages[1], l + 15, i1 - 5, 17);
            findNextTextSprite(0, -1, GameScreen2.getText(GameScreen2.titleTextId), true);
            break;
        }

        case 22:
            if(!flag && k > aword0[3])
                break;
            GameScreen.drawLevelGrid();
            break;

        case 23:
        {
            // Paged sprite rows draw only on their own page; field 7 holds the 1-based page
            // number.
            if(!flag && k > aword0[3] || aword0[9] != 1 || aword0[7] != GameScreen2.menuIndex + 1)
                break;
            short word6 = aword0[8];
            short word7 = aword0[6];
            Font Font2 = GameScreen2.sprites[word6].aFont;
            if(word7 != -1 && Font2.getPalette() != word7)
                Font2.setPalette(word7);
            GameScreen2.sprites[word6].posX = i;
            GameScreen2.sprites[word6].posY = j;
            GameScreen2.sprites[word6].paint();
            break;
        }

        case 24:
        {
            if(!flag && k > aword0[3])
                break;
            int k3 = getSpritePosition(-1, GameScreen2.tempRect);
            GameScreen2.setFillColor(-587202560);
            GameScreen2.drawFrame(Display.gfx, GameScreen2.tempRect[0], GameScreen2.tempRect[1], GameScreen2.tempRect[2], GameScreen2.tempRect[3]);
            drawFrame(GameScreen2.tempRect[0], GameScreen2.tempRect[1], GameScreen2.tempRect[2], GameScreen2.tempRect[3]);
            int l3 = findNextTextSprite(0, k3, GameScreen2.getText(GameScreen2.titleTextId), true);
            int i4 = findNextTextSprite(0, l3, GameScreen2.getText(GameScreen2.helpTextBase + (GameScreen2.menuIndex << 1)), false);
            int j4 = findNextTextSprite(0, i4, GameScreen2.getText(GameScreen2.helpTextBase + (GameScreen2.menuIndex << 1) + 1), false);
            GameScreen2.pageLabel = "";
            GameScreen2.pageLabel = new StringBuffer().append(GameScreen2.pageLabel).append(GameScreen2.menuIndex + 1).toString();
            GameScreen2.pageLabel = new StringBuffer().append(GameScreen2.pageLabel).append(" ").toString();
            int k4 = findNextTextSprite(0, j4, GameScreen2.pageLabel, false);
            GameScreen2.pageLabel = new StringBuffer().append("/ ").append(GameScreen2.helpPageCount).toString();
            findNextTextSprite(0, k4, GameScreen2.pageLabel, false);
            break;
        }

        default:
            break;
        }
    }

    /**
     * Restores a fresh profile: selected levels -3, stars -1 for never played, no achievements or
     * items, and -1 fastest times for none recorded. Saving is left to the caller.
     */
    public static void resetProgress()
    {
        for(int i = 0; i < 12; i++)
            GameScreen2.selectedLevels[i] = -3;

        for(int j = 0; j < 12; j++)
        {
            for(int k = 0; k < 11; k++)
                GameScreen2.levelStars[j][k] = -1;

        }

        GameScreen2.setLastWorldUnlocked(0);
        GameScreen2.lastLevelInWorldToUnlock = 0;
        GameScreen2.lastLevelInWorldUnlocked = 0;
        for(int l = 0; l < 25; l++)
            GameScreen2.achievements[l] = 0;

        for(int i1 = 0; i1 < LevelCounts.itemCount; i1++)
            GameScreen2.collectedItems[i1] = 0;

        GameScreen2.savedPoints = 0;
        for(int j1 = 0; j1 < 12; j1++)
        {
            for(int k1 = 0; k1 < 11; k1++)
                GameScreen2.levelStars[j1][k1] = -1;

        }

        for(int l1 = 0; l1 < GameScreen2.itemShown.length; l1++)
            GameScreen2.itemShown[l1] = false;

        GameScreen2.highlightedLevel = -1;
        GameScreen2.selectedWorld = -1;
        GameScreen2.highlightedLevel = -1;
        GameScreen2.selectedWorld = -1;
        GameScreen2.selectedSet = 0;
        GameScreen2.selectedGender = 0;
        GameScreen2.campaignMode = 0;
        GameScreen2.storyModeBurstBubbles = 0;
        GameScreen2.totalTimeSpent = 0;
        GameScreen2.totalFallenBubbles = 0;
        GameScreen2.totalBalloonFree = 0;
        GameScreen2.totalShotBirds = 0;
        GameScreen2.highestSurvivalTime = 0;
        GameScreen2.highestSurvivalLevel = 0;
        GameScreen2.fastestBossTime = -1;
        GameScreen2.fastestLevelTime = -1;
        GameScreen2.playCount = GameScreen2.totalWins = GameScreen2.lossCount = GameScreen2.bestCombo = 0;
        GameScreen2.bestScore = GameScreen2.shotsFired = GameScreen2.bubblesPopped = GameScreen2.poppingShots = 0;
        GameScreen2.powerupsUsed = GameScreen2.highestLevel = 0;
    }

    /**
     * A negative index means no item and returns false.
     */
    public static final boolean isFlagSet(int i)
    {
        return i >= 0 && GameScreen2.collectedItems[i] == 1;
    }

    /**
     * Writes the save record in a fixed byte order that loadProgress reads back field for field.
     * Any field added, removed or moved here must change in the same place there. In replay mode
     * nothing is written.
     */
    public static void saveProgress()
    {
        if(GameScreen2.replayMode)
            return;
        // The buffer must hold 214 + LevelCounts.itemCount + itemShown.length bytes. That is 1
        // world byte, 12 selected levels, 3 unlock bytes, 25 achievements, 12 × 11 stars, 9 ints
        // of 4 bytes, 4 one-byte settings and the trailing flag.
        byte abyte0[] = new byte[GameScreen2.getSaveSize()];
        int i = 0;
        // Each value is cast to byte, so only -128..127 survives. The -3 and -1 markers set by
        // resetProgress fit.
        abyte0[i++] = (byte)GameScreen2.selectedWorld;
        new StringBuffer().append("m_selectedWorld: ").append(GameScreen2.selectedWorld);
        for(int j = 0; j < 12; j++)
        {
            abyte0[i++] = (byte)GameScreen2.selectedLevels[j];
            new StringBuffer().append("m_selectedLevel[").append(j).append("]: ").append(GameScreen2.selectedLevels[j]);
        }

        abyte0[i++] = (byte)GameScreen2.getLastWorldUnlocked();
        new StringBuffer().append("m_lastWorldUnlocked: ").append(GameScreen2.getLastWorldUnlocked());
        abyte0[i++] = (byte)GameScreen2.lastLevelInWorldUnlocked;
        new StringBuffer().append("m_lastLevelInWorldUnlocked: ").append(GameScreen2.lastLevelInWorldUnlocked);
        abyte0[i++] = (byte)GameScreen2.lastLevelInWorldToUnlock;
        new StringBuffer().append("m_lastLevelInWorldToUnlock: ").append(GameScreen2.lastLevelInWorldToUnlock);
        for(int k = 0; k < 25; k++)
            abyte0[i++] = (byte)GameScreen2.achievements[k];

        for(int l = 0; l < 12; l++)
        {
            for(int k1 = 0; k1 < 11; k1++)
                abyte0[i++] = (byte)GameScreen2.levelStars[l][k1];

        }

        // Display.putInt returns the index after the value it wrote, so its result replaces i.
        // loadProgress instead adds 4 by hand after each Display.getInt.
        i = Display.putInt(abyte0, i, GameScreen2.savedPoints);
        for(int i1 = 0; i1 < LevelCounts.itemCount; i1++)
            abyte0[i++] = (byte)GameScreen2.collectedItems[i1];

        i = Display.putInt(abyte0, i, GameScreen2.storyModeBurstBubbles);
        new StringBuffer().append("m_storyModeBurstBubbles: ").append(GameScreen2.storyModeBurstBubbles);
        i = Display.putInt(abyte0, i, GameScreen2.totalTimeSpent);
        new StringBuffer().append("m_totalTimeSpent: ").append(GameScreen2.totalTimeSpent);
        i = Display.putInt(abyte0, i, GameScreen2.totalFallenBubbles);
        new StringBuffer().append("m_totalFallenBubbles: ").append(GameScreen2.totalFallenBubbles);
        i = Display.putInt(abyte0, i, GameScreen2.totalBalloonFree);
        new StringBuffer().append("m_totalBalloonFree: ").append(GameScreen2.totalBalloonFree);
        i = Display.putInt(abyte0, i, GameScreen2.totalShotBirds);
        new StringBuffer().append("m_totalShotBirds: ").append(GameScreen2.totalShotBirds);
        i = Display.putInt(abyte0, i, GameScreen2.fastestBossTime);
        new StringBuffer().append("m_fastestBossTime: ").append(GameScreen2.fastestBossTime);
        i = Display.putInt(abyte0, i, GameScreen2.fastestLevelTime);
        new StringBuffer().append("m_fastestLevelTime: ").append(GameScreen2.fastestLevelTime);
        i = Display.putInt(abyte0, i, GameScreen2.highestSurvivalTime);
        new StringBuffer().append("m_highestSurvivalTime: ").append(GameScreen2.highestSurvivalTime);
        // The survival level is stored in one byte, so a level above 127 comes back negative.
        abyte0[i++] = (byte)GameScreen2.highestSurvivalLevel;
        new StringBuffer().append("m_highestSurvivalLevel: ").append(GameScreen2.highestSurvivalLevel);
        abyte0[i++] = (byte)GameScreen2.selectedSet;
        new StringBuffer().append("m_selectedSet: ").append(GameScreen2.selectedSet);
        abyte0[i++] = (byte)GameScreen2.selectedGender;
        new StringBuffer().append("m_selectedGender: ").append(GameScreen2.selectedGender);
        abyte0[i++] = (byte)(GameScreen2.gameIsStoryEnabled ? 1 : 0);
        new StringBuffer().append("s_gameIsStoryEnabled: ").append(GameScreen2.gameIsStoryEnabled ? 1 : 0);
        for(int j1 = 0; j1 < GameScreen2.itemShown.length; j1++)
            abyte0[i++] = (byte)(GameScreen2.itemShown[j1] ? 1 : 0);

        // The last byte is written without advancing i; it is the final byte of the record.
        abyte0[i] = (byte)(GameScreen2.moreGamesVisited ? 1 : 0);
        Display.saveRecord("BubbleBash2_o_v030b", abyte0);
        GameScreen2.onProgressSaved();
    }

    public static void loadProgress()
    {
        byte abyte0[];
        // When no record exists, every field keeps its current value, and onProgressLoaded still
        // runs.
        if((abyte0 = Display.loadRecord("BubbleBash2_o_v030b")) != null)
        {
            int i = 0;
            // Bytes are read signed, so the -3 and -1 markers come back unchanged.
            GameScreen2.selectedWorld = abyte0[i++];
            new StringBuffer().append("m_selectedWorld: ").append(GameScreen2.selectedWorld);
            for(int j = 0; j < 12; j++)
            {
                GameScreen2.selectedLevels[j] = abyte0[i++];
                new StringBuffer().append("m_selectedLevel[").append(j).append("]: ").append(GameScreen2.selectedLevels[j]);
            }

            GameScreen2.setLastWorldUnlocked(abyte0[i++]);
            new StringBuffer().append("m_lastWorldUnlocked: ").append(GameScreen2.getLastWorldUnlocked());
            GameScreen2.lastLevelInWorldUnlocked = abyte0[i++];
            new StringBuffer().append("m_lastLevelInWorldUnlocked: ").append(GameScreen2.lastLevelInWorldUnlocked);
            GameScreen2.lastLevelInWorldToUnlock = abyte0[i++];
            new StringBuffer().append("m_lastLevelInWorldToUnlock: ").append(GameScreen2.lastLevelInWorldToUnlock);
            for(int k = 0; k < 25; k++)
                GameScreen2.achievements[k] = abyte0[i++];

            for(int l = 0; l < 12; l++)
            {
                for(int i1 = 0; i1 < 11; i1++)
                    GameScreen2.levelStars[l][i1] = abyte0[i++];

            }

            // Four-byte fields are read with Display.getInt and then skipped by hand. The order
            // here must mirror saveProgress exactly.
            GameScreen2.savedPoints = Display.getInt(abyte0, i);
            i += 4;
            for(int j1 = 0; j1 < LevelCounts.itemCount; j1++)
                GameScreen2.collectedItems[j1] = abyte0[i++];

            GameScreen2.storyModeBurstBubbles = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_storyModeBurstBubbles: ").append(GameScreen2.storyModeBurstBubbles);
            GameScreen2.totalTimeSpent = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_totalTimeSpent: ").append(GameScreen2.totalTimeSpent);
            GameScreen2.totalFallenBubbles = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_totalFallenBubbles: ").append(GameScreen2.totalFallenBubbles);
            GameScreen2.totalBalloonFree = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_totalBalloonFree: ").append(GameScreen2.totalBalloonFree);
            GameScreen2.totalShotBirds = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_totalShotBirds: ").append(GameScreen2.totalShotBirds);
            GameScreen2.fastestBossTime = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_fastestBossTime: ").append(GameScreen2.fastestBossTime);
            GameScreen2.fastestLevelTime = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_fastestLevelTime: ").append(GameScreen2.fastestLevelTime);
            GameScreen2.highestSurvivalTime = Display.getInt(abyte0, i);
            i += 4;
            new StringBuffer().append("m_highestSurvivalTime: ").append(GameScreen2.highestSurvivalTime);
            GameScreen2.highestSurvivalLevel = abyte0[i++];
            new StringBuffer().append("m_highestSurvivalLevel: ").append(GameScreen2.highestSurvivalLevel);
            GameScreen2.selectedSet = abyte0[i++];
            new StringBuffer().append("m_selectedSet: ").append(GameScreen2.selectedSet);
            GameScreen2.selectedGender = abyte0[i++];
            new StringBuffer().append("m_selectedGender: ").append(GameScreen2.selectedGender);
            GameScreen2.gameIsStoryEnabled = abyte0[i++] == 1;
            new StringBuffer().append("s_gameIsStoryEnabled: ").append(GameScreen2.gameIsStoryEnabled ? 1 : 0);
            for(int l1 = 0; l1 < GameScreen2.itemShown.length; l1++)
                GameScreen2.itemShown[l1] = abyte0[i++] == 1;

            GameScreen2.moreGamesVisited = abyte0[i] == 1;
        }
        GameScreen2.onProgressLoaded();
    }

    /**
     * Returns 1 once a world has been chosen and 0 while selectedWorld is -1.
     */
    public static int hasSelectedWorld()
    {
        return GameScreen2.selectedWorld != -1 ? 1 : 0;
    }

}
