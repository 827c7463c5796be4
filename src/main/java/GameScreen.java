/*
 * Draws and updates the game's screens from static fields in Game and Engine. It covers the corner
 * touch keys and d-pad highlights, the play HUD, the world map with its walking player and roads,
 * a paged level grid, an option list and the results screen. Methods take few arguments and
 * instead read and write shared fields, so call order matters. updateState runs the per-frame
 * logic by layout type, and drawScreen, drawPathAndSprites and drawLevelGrid paint.
 * buildResultScreen must run before updateResultScreen and drawResults, because both read the
 * arrays and coin sprites it creates.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
  public static String supportUrl;

  /**
   * Hands an action to whatever reads nextAction once actionQueued is set. A second call before
   * that read overwrites the first action, since there is only one slot. The fade-out branch of
   * updateState calls this when a transition finishes.
   */
  public static void queueAction(int action) {
    Game.nextAction = action;
    Game.actionQueued = true;
  }

  /**
   * Stores the soft-key codes that drawControls reads. drawControls swaps the two before drawing,
   * so the value passed as left ends up in the right-hand corner (frames at x 202) and the value
   * passed as right in the left corner (x 0). For example, setSoftKeys(2, -1, false) shows the
   * code-2 key on the right and nothing on the left.
   */
  public static void setSoftKeys(int left, int right, boolean held) {
    Game.leftSoftKey = left;
    Game.rightSoftKey = right;
    Game.touchHeld = held;
  }

  /**
   * In each corner, the touch tests run in a fixed order. While isPointerInside holds, the pressed
   * frame is drawn and that side's pressed flag is cleared. Otherwise isPointerRegionHit either
   * sets softKeyPending (code 2) or sets nextState to 18. Otherwise, if the pressed flag is set,
   * the idle frame is drawn. Because the checks are chained, one call can never both draw the
   * pressed frame and fire the action.
   */
  public static void drawControls() {
    // The two soft-key values are swapped for the drawing and restored at the end, so values set
    // by setSoftKeys are unchanged afterwards. A return added between the two swaps would leave
    // them crossed.
    int tmp = Game.leftSoftKey;
    Game.leftSoftKey = Game.rightSoftKey;
    Game.rightSoftKey = tmp;


    // Widens the clip to the whole screen first, because drawScreen leaves narrower clips behind
    // and the corner keys lie outside them.
    Engine.setClip(0, 0, Engine.width, Engine.height);

    // Without fonts[2] and the overlay, nothing is drawn and no tap is acted on in this call. The
    // swap is still undone at the end, so the stored codes stay correct.
    if ((Game.fonts[2] != null) && (Game.overlay != null)) {
      Game.fonts[2].setPalette(0);
      // Covers the left corner, which during the swap holds the right argument of setSoftKeys. -1
      // draws nothing. -2 draws frame 0 and has no touch handling on this side. Codes 2, 0 and 1
      // test the 37 by 50 box at (0, height - 50). Any other value is looked up with getText and
      // drawn as text.
      if (Game.leftSoftKey != -1)
        if (Game.leftSoftKey == -2) {
          Game.fonts[31].drawFrame(Engine.gfx, 0, 0, Engine.height, 0, 0, 0);
        } else if (Game.leftSoftKey == 2) {
          if (Game.isPointerInside(0, Engine.height - 50, 37, 50)) {
            Game.leftPressed = false;
            Game.fonts[31].drawFrame(Engine.gfx, 45, 0, Engine.height, 0, 0, 0);
          } else if (Game.isPointerRegionHit(0, Engine.height - 50, 37, 50)) {
            // Code 2 only raises softKeyPending. Codes 0 and 1, in the next branch, go straight to
            // nextState 18 instead.
            Game.softKeyPending = true;
          } else if (Game.leftPressed) {
            Game.fonts[31].drawFrame(Engine.gfx, 28, 0, Engine.height, 0, 0, 0);
          }
        } else if ((Game.leftSoftKey == 0) || (Game.leftSoftKey == 1)) {
          if (Game.isPointerInside(0, Engine.height - 50, 37, 50)) {
            Game.leftPressed = false;
            Game.fonts[31].drawFrame(Engine.gfx, 43, 0, Engine.height, 0, 0, 0);
          } else if (Game.isPointerRegionHit(0, Engine.height - 50, 37, 50)) {
            Game.nextState = 18;
          } else if (Game.leftPressed) {
            Game.fonts[31].drawFrame(Engine.gfx, 2, 0, Engine.height, 0, 0, 0);
          }
        } else {
          // Text keys sit 2 pixels in from the bottom-left corner. They use palette 0, which was
          // set on fonts[2] just above.
          Game.fonts[2].drawText(Engine.gfx, Game.getText(Game.leftSoftKey), 2, Engine.height - 2, Graphics.BOTTOM | Graphics.LEFT, true);
        }
      // Covers the right corner. Here -2 does have pressed and idle frames (46 and 21) but still
      // triggers nothing. Code 2 sets softKeyPending. Every other value, 0 and 1 included, sets
      // nextState to 18: codes 0 and 1 use frames 43 and 2, and the rest use 44 and 8. The hit box
      // starts at x 203, while the frames are drawn at x 202.
      if (Game.rightSoftKey != -1) {
        if (Game.rightSoftKey == -2) {
          if (Game.isPointerInside(203, Engine.height - 50, 37, 50)) {
            Game.rightPressed = false;
            Game.fonts[31].drawFrame(Engine.gfx, 46, 202, Engine.height, 0, 0, 0);
          } else if (Game.rightPressed) {
            Game.fonts[31].drawFrame(Engine.gfx, 21, 202, Engine.height, 0, 0, 0);
          }
        } else if (Game.rightSoftKey == 2) {
          if (Game.isPointerInside(203, Engine.height - 50, 37, 50)) {
            Game.rightPressed = false;
            Game.fonts[31].drawFrame(Engine.gfx, 45, 202, Engine.height, 0, 0, 0);
          } else if (Game.isPointerRegionHit(203, Engine.height - 50, 37, 50)) {
            Game.softKeyPending = true;
          } else if (Game.rightPressed) {
            Game.fonts[31].drawFrame(Engine.gfx, 28, 202, Engine.height, 0, 0, 0);
          }
        } else if ((Game.rightSoftKey != 0) && (Game.rightSoftKey != 1)) {
          if (Game.isPointerInside(203, Engine.height - 50, 37, 50)) {
            Game.rightPressed = false;
            Game.fonts[31].drawFrame(Engine.gfx, 44, 202, Engine.height, 0, 0, 0);
          } else if (Game.isPointerRegionHit(203, Engine.height - 50, 37, 50)) {
            Game.nextState = 18;
          } else if (Game.rightPressed) {
            Game.fonts[31].drawFrame(Engine.gfx, 8, 202, Engine.height, 0, 0, 0);
          }
        } else if (Game.isPointerInside(203, Engine.height - 50, 37, 50)) {
          Game.rightPressed = false;
          Game.fonts[31].drawFrame(Engine.gfx, 43, 202, Engine.height, 0, 0, 0);
        } else if (Game.isPointerRegionHit(203, Engine.height - 50, 37, 50)) {
          Game.nextState = 18;
        } else if (Game.rightPressed) {
          Game.fonts[31].drawFrame(Engine.gfx, 2, 202, Engine.height, 0, 0, 0);
        }
        // The direction overlays sit inside the right-key block, so they are not drawn when
        // rightSoftKey is -1.
        if (Game.dpadType == 9) {
          Game.fonts[31].drawFrame(Engine.gfx, 33, Game.cursorX, Game.cursorY, 0, 0, 0);
          if (Game.isPointerInside(Game.cursorX - 10 + 3, Game.cursorY - 30 - 18, 20, 30)) {
            Game.fonts[31].drawFrame(Engine.gfx, 35, Game.cursorX, Game.cursorY, 0, 0, 0);
          }
          if (Game.isPointerInside(Game.cursorX - 10 - 30 - 6, Game.cursorY - 12 + 3, 30, 20)) {
            Game.fonts[31].drawFrame(Engine.gfx, 34, Game.cursorX, Game.cursorY, 0, 0, 0);
          }
          if (Game.isPointerInside(Game.cursorX + 12 + 2 + 6, Game.cursorY - 12 + 3, 30, 20)) {
            Game.fonts[31].drawFrame(Engine.gfx, 36, Game.cursorX, Game.cursorY, 0, 0, 0);
          }
          if (Game.isPointerInside(Game.cursorX - 10 + 3, Game.cursorY + 12, 20, 30)) {
            Game.fonts[31].drawFrame(Engine.gfx, 37, Game.cursorX, Game.cursorY, 0, 0, 0);
          }
          if (Game.isPointerInside(Game.cursorX - 10, Game.cursorY - 12, 24, 24)) {
            Game.fonts[31].drawFrame(Engine.gfx, 38, Game.cursorX, Game.cursorY, 0, 0, 0);
          }
        }
        // dpadType 21 draws no base frame, only the highlights: 41 up, 39 left, 40 right, 42 down.
        // With the d-pad at (120, 300), the boxes start at (111, 249), (68, 292), (139, 288) and
        // (110, 322).
        if (Game.dpadType == 21) {
          if (Game.isPointerInside(Game.dpadX - 10 + 1, Game.dpadY - 30 - 21, 20, 30)) {
            Game.fonts[31].drawFrame(Engine.gfx, 41, Game.dpadX, Game.dpadY, 0, 0, 0);
          }
          if (Game.isPointerInside(Game.dpadX - 10 - 30 - 12, Game.dpadY - 12 + 4, 30, 20)) {
            Game.fonts[31].drawFrame(Engine.gfx, 39, Game.dpadX, Game.dpadY, 0, 0, 0);
          }
          if (Game.isPointerInside(Game.dpadX + 12 + 2 + 5, Game.dpadY - 12, 30, 20)) {
            Game.fonts[31].drawFrame(Engine.gfx, 40, Game.dpadX, Game.dpadY, 0, 0, 0);
          }
          if (Game.isPointerInside(Game.dpadX - 10, Game.dpadY + 22, 20, 30)) {
            Game.fonts[31].drawFrame(Engine.gfx, 42, Game.dpadX, Game.dpadY, 0, 0, 0);
          }
        }
      }
      // Drawn last, so the overlay sits above the keys. It receives nextState, which may have been
      // set to 18 earlier in this same call.
      Game.drawOverlay(Game.overlay, Game.nextState);
    }

    // Undoes the swap from the top: rightSoftKey gets the original right value back and leftSoftKey
    // the original left.
    Game.rightSoftKey = Game.leftSoftKey;
    Game.leftSoftKey = tmp;
  }

  /**
   * Once the id is found, every later slot copies its successor, closing the gap, and the count
   * drops by exactly one. An id that appears twice loses only one copy: [7, 7, 9] becomes [7, 9]
   * with count 2. If the id is absent, nothing changes, including the selection.
   */
  public static void removeMenuItem(int id, boolean unused) {
    boolean changed = false;
    for (int i = 0; i < Game.menuItemCount; i++) {
      if (Game.menuItemIds[i] == id) {
        Game.menuItemIds[i] |= -2147483648;
        changed = true;
      }
      if (changed)
        Game.menuItemIds[i] = Game.menuItemIds[(i + 1)];
    }
    if (changed) {
      Game.menuItemCount -= 1;
      // A selection past the new end wraps to 0. Otherwise, if the selection lies below the
      // visible window, the scroll offset is set so it becomes the last visible row. For example,
      // selectedIndex 7 with visibleCount 5 gives scrollOffset 3.
      if (Game.selectedIndex >= Game.menuItemCount)
        Game.selectedIndex = 0;
      if (Game.selectedIndex > Game.visibleCount - 1)
        Game.scrollOffset = (Game.selectedIndex - (Game.visibleCount - 1));
    }
  }

  /**
   * Replaces only the first matching id and returns at once. If the id is not present, the list is
   * left unchanged.
   */
  public static void replaceItem(int id, int newId) {
    for (int i = 0; i < Game.menuItemCount; i++)
      if (Game.menuItemIds[i] == id) {
        Game.menuItemIds[i] = newId;

        return;
      }
  }

  /**
   * Only text, x and y affect the output. The label is always drawn with fonts[2] in palette 1,
   * centred on (x, y).
   */
  public static void drawLabel(int font, int mode, String text, int x, int y, int align) {
    Game.fonts[2].setPalette(1);
    Game.fonts[2].drawText(Engine.gfx, text, x, y, Graphics.HCENTER | Graphics.VCENTER, true);
  }

  /**
   * size is not read, so every arrow is 11 pixels across its base. (x, y) is the middle of the
   * widest line, and the tip lands 5 pixels away in the chosen direction.
   */
  public static void drawArrow(int x, int y, int dir, int size) {
    if ((dir == 0) || (dir == 1)) {
      int left = x - 5;
      int right = x + 5;
      int yy = y;


      // Draws six lines of 11, 9, 7, 5, 3 and 1 pixels as a triangle. dir 0 moves each line up one
      // pixel, so the tip points up, and dir 1 points down; otherwise dir 2 points left and
      // anything else right.
      for (int i = left; i <= right; i++) {
        Engine.drawLine(i, yy, right, yy);
        left++;
        right--;
        yy += (dir == 0 ? -1 : 1);
      }
    } else {
      int top = y - 5;
      int bottom = y + 5;
      int xx = x;


      // Mirrors the loop above on the other axis. Each column runs from top to bottom while both
      // ends close in by one, producing 11, 9, 7, 5, 3 and 1 pixel lines.
      for (int i = top; i <= bottom; i++) {
        Engine.drawLine(xx, i, xx, bottom);
        top++;
        bottom--;
        xx += (dir == 2 ? -1 : 1);
      }
    }
  }

  /**
   * If the channel or volume setup throws, the exception is swallowed and the MIME list may be
   * left unset. The two 36-entry byte arrays below are created in every case.
   */
  static void initMedia() {
    try {
      Sprite.allocateChannels(36);
      Sprite.setVolume(100);

      // Index order is fixed: 0 is WAV, 1 is MIDI and 2 is MPEG.
      Engine.mimeTypes = new byte[3][];
      Engine.mimeTypes[0] = "audio/x-wav".getBytes();
      Engine.mimeTypes[1] = "audio/midi".getBytes();
      Engine.mimeTypes[2] = "audio/mpeg".getBytes();
    } catch (Exception e) {
    }


    Game.soundTypes = new byte[36];
    // Every soundTypes entry starts at -1. soundFlags keeps Java's default of zero in each of its
    // 36 slots.
    for (int i = 0; i < 36; i++) Game.soundTypes[i] = -1;

    Game.soundFlags = new byte[36];
  }

  /**
   * Reads resource 0 of pack "/18". The layout is an int count followed by count records of four
   * bytes each: index, then one value for each of tableA, tableB and tableC. Records may arrive in
   * any order, because each one writes at its own index. A later record with the same index
   * overwrites an earlier one. For example, with count 2, the records (1, a, b, c) and (0, d, e,
   * f) fill slot 1 and then slot 0.
   */
  static void loadTables() {
    try {
      Engine.openPack("/18");
      byte[] data = Engine.readResource(0);

      // The bytes are already in memory, so the resource is closed before parsing.
      Engine.closeResource();

      // The read cursor is zeroed so parsing starts at the first byte of this array.
      Game.readPos = 0;


      int count = Game.readInt(data);

      Game.tableA = new byte[count]; Game.tableB = new byte[count]; Game.tableC = new byte[count];

      for (int i = 0; i < count; i++) {
        byte index = Game.readByte(data);
        byte valueA = Game.readByte(data);
        byte valueB = Game.readByte(data);
        byte valueC = Game.readByte(data);

        // index is a signed byte, so it must lie between 0 and count - 1. Any other value throws,
        // the catch below prints it, and the tables stay only partly filled.
        Game.tableA[index] = valueA;
        Game.tableB[index] = valueB;
        Game.tableC[index] = valueC;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true if any bit of mask is set in flags. A mask of 24 (8 | 16) therefore passes when
   * either bit is present: hasFlag(8, 24) is true.
   */
  public static boolean hasFlag(int flags, int mask) {
    return (flags & mask) != 0;
  }

  /**
   * Below tickState 18, the method rebuilds the play frame and then repaints only the HUD regions
   * whose flag bit is set, clearing each bit after its repaint. From 18 upward it just draws the
   * offscreen image. In both cases the switch at the end adds the overlay for the current
   * tickState. refresh is not read.
   */
  static void drawScreen(boolean refresh, boolean dimmed, int dimColor) {
    Engine.setClip(0, 0, Engine.width, Engine.height);

    if (Game.tickState < 18) {
      // A pending redraw request sets all 24 low bits (16777215 is 2^24 - 1), so every flagged
      // region below repaints in this call. The request is then cleared so this happens once.
      if (Game.isRedrawRequested()) {
        Game.redrawFlags |= 16777215;

        Game.redrawRequested = false;
      }

      // Bits 8 or 16 repaint the play area below the 30-pixel top bar. In tickState 9, while no
      // input is awaited, the clip is inset 10 pixels on each side. Otherwise the full width is
      // used and waitingForInput is cleared.
      if (hasFlag(Game.redrawFlags, 24)) {
        if ((Game.tickState == 9) && (!Game.waitingForInput)) {
          Engine.setClip(10, 30, Engine.width - 20, Engine.height - 30);
        } else {
          Engine.setClip(0, 30, Engine.width, Engine.height - 30);
          Game.waitingForInput = false;
        }
        ResourceLoader.drawOffscreen(Engine.gfx);
      }

      Game.clearRedrawRequest();

      Scene.prepareFrame();
      Scene.drawBackdrop();

      Scene.drawLayer(5);
      Engine.gfx.setColor(13404245);
      Engine.gfx.setColor(13404245);
      // A 220 by 2 divider drawn at dividerY, between scene layer 5 and effects layer 5.
      Engine.gfx.fillRect(10, Game.dividerY, 220, 2);

      Effects.drawLayer(5);
      Bubbles.drawAll();

      Game.drawBubbles();
      Scene.drawLayer(1);
      // Engine.gfx.setClip is called directly here, limiting layer 1 and the markers to the 220 by
      // 370 play rectangle at (10, 30).
      Engine.gfx.setClip(10, 30, 220, 370);

      Effects.drawLayer(1);

      // In mode 3, the band below bottomY + 4 is filled down to the screen bottom. With bottomY
      // 350 and height 400, the fill starts at y 354 and is 46 pixels tall.
      if (Game.mode == 3) {
        Engine.gfx.setColor(2258943);
        Engine.gfx.fillRect(0, Game.bottomY + 4, Engine.width, Engine.height - (Game.bottomY + 4));
      }

      Game.drawSwapMarkers();
      Game.drawEndlessHint();

      // Bit 2 repaints the 10-pixel left strip, bit 4 the right strip and bit 256 the top bar. The
      // conditional mask is always the complement of the bit here, so each line just clears its
      // own bit: -3 is ~2, -5 is ~4.
      if (hasFlag(Game.redrawFlags, 2)) {
        Engine.setClip(0, 30, 10, Engine.height - 30);
        ResourceLoader.drawOffscreen(Engine.gfx);
        Game.redrawFlags &= (hasFlag(Game.redrawFlags, 2) ? -3 : Game.redrawFlags);
      }

      if (hasFlag(Game.redrawFlags, 4)) {
        Engine.setClip(Engine.width - 10, 30, 10, Engine.height - 30);
        ResourceLoader.drawOffscreen(Engine.gfx);
        Game.redrawFlags &= (hasFlag(Game.redrawFlags, 4) ? -5 : Game.redrawFlags);
      }

      if (hasFlag(Game.redrawFlags, 256)) {
        Engine.setClip(0, 0, Engine.width, 30);
        ResourceLoader.drawOffscreen(Engine.gfx);
        Game.redrawFlags &= (hasFlag(Game.redrawFlags, 256) ? -257 : Game.redrawFlags);
        // A fresh top bar has covered the text, so 736 (512 + 128 + 64 + 32) sets the title,
        // mode-label, score and name bits. Those four regions are then redrawn over the bar later
        // in this same call.
        Game.redrawFlags |= 736;
      }

      // Restores the full clip so each small region below can set its own clip from a clean state.
      Engine.setClip(0, 0, Engine.width, Engine.height);

      // Bit 512 repaints the 27 by 14 title box at (8, 5) and centres titleText at (21, 12).
      if (hasFlag(Game.redrawFlags, 512)) {
        Engine.setClip(8, 5, 27, 14);
        ResourceLoader.drawOffscreen(Engine.gfx);
        drawLabel(2, 1, Game.titleText, 21, 12, 3);
        Game.redrawFlags &= (hasFlag(Game.redrawFlags, 512) ? -513 : Game.redrawFlags);
      }

      // Bit 32 repaints the box from x 53 to 97 and centres the level name bytes at (75, 12) in
      // palette 1.
      if (hasFlag(Game.redrawFlags, 32)) {
        Engine.setClip(53, 5, 44, 15);
        ResourceLoader.drawOffscreen(Engine.gfx);
        Game.fonts[2].setPalette(1);
        Game.fonts[2].drawBytes(Engine.gfx, Game.levelNameBytes, 75, 12, Graphics.HCENTER | Graphics.VCENTER);
        Game.redrawFlags &= (hasFlag(Game.redrawFlags, 32) ? -33 : Game.redrawFlags);
      }

      // Bit 64 shows scoreValue formatted with numberFormat, centred at (133, 12).
      if (hasFlag(Game.redrawFlags, 64)) {
        Engine.setClip(105, 5, 57, 15);
        ResourceLoader.drawOffscreen(Engine.gfx);
        drawLabel(2, 1, Engine.formatNumber(Game.scoreValue, Game.numberFormat), 133, 12, 3);
        Game.redrawFlags &= (hasFlag(Game.redrawFlags, 64) ? -65 : Game.redrawFlags);
      }

      // Both tests share the 37 by 14 box at (196, 7). If both a mode from 4 to 7 and levelKind 3
      // apply, the second repaint covers the label with life icons. Icons are spaced 12 pixels
      // apart, so 3 lives land at x 196, 208 and 220.
      if (hasFlag(Game.redrawFlags, 128)) {
        if ((Game.mode == 4) || (Game.mode == 5) || (Game.mode == 7) || (Game.mode == 6)) {
          Engine.setClip(196, 7, 37, 14);
          ResourceLoader.drawOffscreen(Engine.gfx);
          drawLabel(2, 1, Game.modeLabel, 214, 14, 3);
        }
        if (Game.levelKind == 3) {
          Engine.setClip(196, 7, 37, 14);
          ResourceLoader.drawOffscreen(Engine.gfx);
          for (int i = 0; i < Game.lifeCount; i++) {
            Game.fonts[55].drawFrame(Engine.gfx, 0, 196 + i * 12, 7, 0, 0, 0);
          }
        }
        Engine.setClip(0, 0, Engine.width, Engine.height);
        Game.redrawFlags &= (hasFlag(Game.redrawFlags, 128) ? -129 : Game.redrawFlags);
      }

      // Not flag-driven, so mode 2 redraws the bar in every call. Its width is 37 * progress / 100
      // in integer arithmetic, so progress 50 gives 18 pixels.
      if (Game.mode == 2) {
        Engine.setClip(196, 6, 37, 14);
        ResourceLoader.drawOffscreen(Engine.gfx);
        Engine.gfx.setColor(16711680);
        Engine.gfx.fillRect(196, 6, 37 * Game.progress / 100, 16);
      }

      // Dimming comes after all HUD drawing, so the translucent fill covers the whole frame.
      if (dimmed) {
        Game.setFillColor(dimColor);
        Game.fillTranslucent(Engine.gfx, 0, 0, Engine.width, Engine.height);
      }
    } else {
      ResourceLoader.drawOffscreen(Engine.gfx);
    }

    switch (Game.tickState) {
      case 1:
        if (Engine.wasPressed(1)) {
          Engine.drawBuffer(Engine.backdrop, Game.offscreenImage);
        }  break;
      // Inside case 5 only the tickState == 5 branch can run. It builds the title and prefixes it
      // with text 203. Case 6 likewise uses only text 204, and case 7 only text 205. Each case
      // then centres statusText with fonts[3] at (textX, textY).
      case 5:
        if (Game.tickState == 6) Game.statusText = Game.getText(204);
        else if (Game.tickState == 7) Game.statusText = Game.getText(205);
        else if (Game.tickState == 5) {
          Game.buildLevelTitle();
          Game.statusText = (Game.getText(203) + " " + Game.statusText);
        }

        Game.fonts[3].drawString(Engine.gfx, Game.statusText, Game.textX, Game.textY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 6:
        if (Game.tickState == 6) Game.statusText = Game.getText(204);
        else if (Game.tickState == 7) Game.statusText = Game.getText(205);
        else if (Game.tickState == 5) {
          Game.buildLevelTitle();
          Game.statusText = (Game.getText(203) + " " + Game.statusText);
        }

        Game.fonts[3].drawString(Engine.gfx, Game.statusText, Game.textX, Game.textY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 7:
        if (Game.tickState == 6) Game.statusText = Game.getText(204);
        else if (Game.tickState == 7) Game.statusText = Game.getText(205);
        else if (Game.tickState == 5) {
          Game.buildLevelTitle();
          Game.statusText = (Game.getText(203) + " " + Game.statusText);
        }

        Game.fonts[3].drawString(Engine.gfx, Game.statusText, Game.textX, Game.textY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 16:
        // levelWon chooses between text 166 and text 167.
        Game.fonts[3].drawString(Engine.gfx, Game.getText(Game.levelWon ? 166 : 167), Game.textX, Game.textY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 21:
        int fadeW = Engine.width; int fadeH = Engine.height;
        // Shift binds looser than minus, so with fadeW and fadeH equal to the screen size, the
        // clip origin is (0, 0) and covers the full screen.
        Engine.setClip(Engine.width - fadeW >> 1, Engine.height - fadeH >> 1, fadeW, fadeH);
        drawResults();
        break;
      case 25:
        Engine.setClip(0, 0, Engine.width, Engine.height);
        Engine.gfx.setColor(0);
        Engine.fillRect(0, 0, Engine.width, Engine.height);

        Game.dialogRawText = Game.getText(406);
        // The text is re-fetched and re-wrapped to width - 10 on every call, then centred at
        // (textX, textY) on a black screen.
        Game.dialogText = Game.fonts[3].wrapText(Game.dialogRawText, Engine.width - 10);
        Game.fonts[3].drawString(Engine.gfx, Game.dialogText, Game.textX, Game.textY, Graphics.HCENTER | Graphics.VCENTER);

        // blink the prompt roughly every half second
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
          // Bit 0x200 flips every 512 ms, so the prompt is shown for 512 ms out of every 1024 ms,
          // 50 pixels above the bottom edge.
          drawLabel(2, 1, Game.getText(22), Game.textX, Engine.height - 50, 3);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Clears every per-level counter and rebuilds the HUD indicators for the current mode, ending
   * with tickState 0. That value routes drawScreen through the full HUD path on the next frame. In
   * modes outside 2 and 4 to 7, and levels other than levelKind 3, timerIndicator and
   * modeIndicator keep whatever values they held before.
   */
  public static final void resetState() {
    Game.startBubbles = 10;
    Game.startRows = 10;

    Bubbles.clear();
    Game.clearSlots();

    Game.endlessRows = 0;
    Game.resetBubbleOrder();

    Game.droppedCount = 0;
    Game.poppedCount = 0;
    Game.bonusCount = 0;
    Game.lostCount = 0;
    Game.tripleCount = 0;
    Game.comboCount = 0;
    Game.specialCount = 0;
    Game.fallingCount = 0;
    Game.clearedCount = 0;
    Game.powerupCount = 0;

    // unlockedCount is reset only in mode 2. Every other mode carries it over.
    if (Game.mode == 2)
      Game.unlockedCount = 0;

    Game.bonusTotal = 0;
    Game.levelTime = 0;

    Game.pauseTicks = 0;
    Game.aimTicks = 0;
    Game.levelBonus = 0;
    Game.chainCount = 0;
    Game.hasBonus = false;

    Game.scoreDelta = 0;
    Effects.release(Game.heroEffect);
    Game.resultTimer = 0;

    Game.resetAim();
    Game.cancelShot();
    Game.initGameplay();
    Scene.reset();

    Game.stopItemPopup();
    if (Game.mode == 2) {
      // Mode 2 sets its label from level 0. Other modes build the title into statusText and copy
      // it into titleText, which the bit-512 HUD region draws.
      Game.setLevelLabel(0);
    } else {
      Game.buildLevelTitle();
      Game.titleText = Game.statusText;
    }

    Game.progress = 0;
    // The indicators differ only in the fifth argument and the sixth (100, 200, 300). The fifth is
    // 0 for the base, 4 for the timer, and 3, 1 or 2 for the mode indicator. levelKind 3 is tested
    // first, so it wins over any mode.
    Game.baseIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 0, 100, 20, 3);
    if (Game.levelKind == 3) {
      Game.timerIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 4, 200, 20, 3);
      Game.modeIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 3, 300, 20, 3);
      Game.setLifeCount(Game.lifeCount);
    } else if (Game.mode == 4) {
      Game.timerIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 4, 200, 20, 3);
      Game.modeIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 1, 300, 20, 3);
    } else if ((Game.mode == 5) || (Game.mode == 6) || (Game.mode == 7)) {
      Game.timerIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 4, 200, 20, 3);
      Game.modeIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 2, 300, 20, 3);
    } else if (Game.mode == 2) {
      Game.timerIndicator = Effects.createEffect(Game.fonts[55], 0, 0, 0, 4, 200, 20, 3);
    }
    Game.resetAimAngle();
    Game.resetMissCount();

    Game.tickState = 0;
  }

  /**
   * Returns true for every mode except 2.
   */
  public static final boolean isNotSurvival()
  {
    return Game.mode != 2;
  }

  public static final boolean allAtLeast(int minStars, boolean extra) {
    // Maps 0 to 7 hold 11 counts each and maps 8 to 10 hold 10; extra adds maps 8 to 10. Returns
    // false at the first count below minStars.
    for (int i = 0; i < (extra ? 11 : 8); i++) {
      int count = i < 8 ? 11 : 10;
      for (int j = 0; j < count; j++)
        if (Game.levelStars[i][j] < minStars) return false;
    }
    return true;
  }

  /**
   * Runs one frame of logic for the layout type held at row 0, column 1 of the current layout.
   * Whichever case runs, including one that breaks out early, the loop at the end advances every
   * non-null sprite in Game.sprites by frameTime.
   */
  public static void updateState() {
    switch (Game.screenLayouts[Game.currentLayout][0][1]) {
      case 3:
        Game.processMenu();
        break;
      case 10:
        Scene.update();
        break;
      case 12:
        Game.playerIcon.update(Engine.frameTime);
        Game.worldIcon.update(Engine.frameTime);

        // The cursor is placed at the walker's position before this frame's steps are taken, so it
        // trails the walker by one frame.
        ResourceLoader.setCursorPosition(Game.currentLayout, Game.fromX, Game.fromY);

        // Each time updateState reaches this point with intro steps left, it opens the next dialog
        // and advances introIndex. The text id is 261 plus the step's introText value, so
        // introText 4 gives text 265. Once introIndex reaches introCount, the map becomes idle
        // (moveState 0).
        if (Game.moveState == 3) {
          if ((Game.dialogDismissed) || (!Game.gameIsStoryEnabled)) {
            Game.dialogDismissed = false;
            // With dialogChoice 3 or story off, one tap skips every remaining step at once.
            if ((Game.dialogChoice == 3) || (!Game.gameIsStoryEnabled)) {
              while (Game.introIndex < Game.introCount)
                Game.introIndex += 1;
            }
          }

          if (Game.introIndex < Game.introCount) {
            Game.fadeDirection = 1;
            ResourceLoader.showInfoDialog(261 + Game.introText[Game.introIndex], 2, Game.introSpeaker[Game.introIndex] - 1, false);
            Game.dialogShown = true;
            Game.introIndex += 1;
          } else {
            Game.moveState = 0;
          }
        }

        // dir stays -1 unless a box was hit. When several boxes report a hit, the last one tested
        // wins, so down beats right, right beats left, and left beats up.
        int dir = -1;

        if (Game.moveState == 0) {
          // These four boxes must match the ones drawn around the d-pad in drawControls for
          // dpadType 21. Codes 1, 3, 4 and 6 are the boxes above, left, right and below, the same
          // codes getLinkedNode uses.
          if (Game.isPointerRegionHit(Game.dpadX - 10 + 1, Game.dpadY - 30 - 21, 20, 30)) {
            dir = 1;
          }
          if (Game.isPointerRegionHit(Game.dpadX - 10 - 30 - 12, Game.dpadY - 12 + 4, 30, 20)) {
            dir = 3;
          }
          if (Game.isPointerRegionHit(Game.dpadX + 12 + 2 + 5, Game.dpadY - 12, 30, 20)) {
            dir = 4;
          }
          if (Game.isPointerRegionHit(Game.dpadX - 10, Game.dpadY + 22, 20, 30)) {
            dir = 6;
          }

          Game.getDirectionKey();

          if (dir != -1) {
            // Codes 1, 3, 4 and 6 read link columns 8, 10, 11 and 13 of the node's row.
            int neighbor = getLinkedNode(Game.selectedIndex, dir);
            // -1 marks a missing link; nodes above getLastWorldUnlocked stay unreachable.
            if ((neighbor != -1) && (neighbor <= Game.getLastWorldUnlocked())) {
              Game.selectedIndex = neighbor;
              Game.previousWorld = Game.selectedWorld;
              // previousWorld is saved before selectedWorld changes. The assignment inside the
              // argument updates selectedWorld before its anchor is read.
              Game.moveToX = getWorldX(Game.selectedWorld = Game.selectedIndex);
              Game.moveToY = getWorldY(Game.selectedWorld);
              // Must come after moveToX and moveToY are set, because it reads them together with
              // fromX and fromY to build the step terms.
              computeDirection();
              Game.moveState = 1;
            }
          }
        }

        if (Game.moveState == 1) {
          int primary = Game.fromX;
          int secondary = Game.fromY;

          if (Game.vertical) {
            int tmp = primary;
            primary = secondary;
            secondary = tmp;
          }

          // walk along the line using the precomputed Bresenham terms
          int steps = 80 * Engine.frameTime >> 10;
          for (int i = 0; i < steps; i++) {
            primary += Game.stepX;
            // The error term decides when the minor axis also moves. From (0, 0) towards (10, 4),
            // errorAcc starts at -2. Step 1 only adds 8, giving 6. Step 2 is above 0, so secondary
            // moves and errorAcc becomes -6.
            if (Game.errorAcc > 0) {
              Game.errorAcc += Game.errorDec;
              secondary += Game.stepY;
            } else {
              Game.errorAcc += Game.errorInc;
            }

            if (Game.vertical) {
              Game.fromX = secondary;
              Game.fromY = primary;
            } else {
              Game.fromX = primary;
              Game.fromY = secondary;
            }

            // Arrival needs exact equality. The Bresenham walk reaches the target after exactly
            // deltaX major steps. The break drops any steps left over in this frame.
            if ((Game.fromX == Game.moveToX) && (Game.fromY == Game.moveToY)) {
              Game.arriveAtNode();

              Game.pendingEvent = 5;
              break;
            }
          }
        }

        // moveState 2 waits until the player icon's animation has finished. It then heads for the
        // next node, plays animation 27 plus the last unlocked world, and starts walking again.
        if ((Game.moveState == 2) && (Game.playerIcon.isFinished())) {
          Game.moveToX = getWorldX(Game.selectedWorld = Game.getNextNode(Game.selectedWorld));
          Game.moveToY = getWorldY(Game.selectedWorld);
          computeDirection();
          Game.playerIcon.setAnimation(27 + Game.getLastWorldUnlocked(), -1);
          Game.moveState = 1;
        }
        break;
      case 16:
        int key = Game.getDirectionKey();
        // Keys 3 and 10 move up, and keys 4 and 12 move down. menuIndex stays within 0 to
        // menuItemCount - 1.
        if ((key == 3) || (key == 10)) {
          if (Game.menuIndex > 0)
            Game.menuIndex -= 1;
        }
        else if (((key == 4) || (key == 12)) && 
          (Game.menuIndex < Game.menuItemCount - 1)) {
          Game.menuIndex += 1;
        }

        if (Game.optionSprite != null) {
          // paletteIds is indexed by menuIndex, so it needs at least menuItemCount entries.
          Game.optionSprite.sheet.setPalette(Game.paletteIds[Game.menuIndex]);
          Game.optionSprite.setAnimation(Game.menuIndex + Game.optionBaseAnim, -1);
          Game.optionSprite.update(Engine.frameTime);
        }
        if (Game.previewSprite != null) {
          Game.previewSprite.setAnimation(Game.previewBaseAnim + Game.paletteIds[Game.menuIndex], -1);
          Game.previewSprite.update(Engine.frameTime);
        }

        // Column 9 of rows 9 and 10 is set from the position in the list. With 3 items and index
        // 2, row 9 gets 1 and row 10 gets 0. Index 0 always gives 0 and 1, even for a one-item
        // list.
        if (Game.menuIndex == 0) {
          Game.screenLayouts[Game.currentLayout][9][9] = 0;
          Game.screenLayouts[Game.currentLayout][10][9] = 1;
        } else {
          Game.screenLayouts[Game.currentLayout][9][9] = 1;
          if (Game.menuIndex < Game.menuItemCount - 1)
            Game.screenLayouts[Game.currentLayout][10][9] = 1;
          else
            Game.screenLayouts[Game.currentLayout][10][9] = 0; 
        }
        break;
      case 13:
        Game.getPressedKey();
        int oldChoiceRow = Game.choiceRow;
        int oldChoiceCol = Game.choiceCol;

        // The two 85 by 85 boxes at (18, 118) and (138, 118) choose column 0 or column 1.
        if (Game.isPointerInside(18, 118, 85, 85)) {
          Game.choiceRow = 0;
          Game.choiceCol = 0;
        } else if (Game.isPointerInside(138, 118, 85, 85)) {
          Game.choiceRow = 0;
          Game.choiceCol = 1;
        }

        // The row is forced to 0, so the row << 1 term in the layout index below is always 0 here.
        Game.choiceRow = 0;

        if (Game.choiceCol < 0)
          Game.choiceCol = 0;
        else if (Game.choiceCol > 1) {
          Game.choiceCol = 1;
        }

        // Only a real change in choice moves the cursor, to columns 1 and 2 of layout row fStart +
        // choiceCol.
        if ((oldChoiceRow != Game.choiceRow) || (Game.choiceCol != oldChoiceCol)) {
          Game.onSelectionChanged();
          setSoftKeys(2, -1, false);
          int fStart = ResourceLoader.getFirstItemIndex(Game.currentLayout);
          short cx = Game.screenLayouts[Game.currentLayout][(fStart + Game.choiceCol + (Game.choiceRow << 1))][1];
          short cy = Game.screenLayouts[Game.currentLayout][(fStart + Game.choiceCol + (Game.choiceRow << 1))][2];
          ResourceLoader.setCursorPosition(Game.currentLayout, cx, cy);
        }

        for (int i = 0; i < 6; i++) {
          Game.setIcons[i].update(Engine.frameTime);
        }
        break;
      case 19:
        int listKey = Game.getDirectionKey();
        if ((listKey == 3) || (listKey == 10)) {
          Game.menuIndex -= 1;
        }
        else if ((listKey == 4) || (listKey == 12)) {
          Game.menuIndex += 1;
        }

        // menuIndex is clamped to 0 or 1. Item 0 lists entries 0 to 13, and item 1 lists 13 up to
        // menuItemCount. The list is refreshed every frame.
        Game.menuIndex = ResourceLoader.clamp(Game.menuIndex, 0, 1);

        if (Game.menuIndex == 0) {
          Game.rangeStart = 0;
          Game.rangeEnd = 13;
        } else if (Game.menuIndex == 1) {
          Game.rangeStart = 13;
          Game.rangeEnd = Game.menuItemCount;
        }
        Game.refreshList();
        break;
      case 20:
        Game.updateTransition();
        // processMenu runs only while no fade is in progress.
        if (inputReady() == 1) {
          Game.processMenu();
        }

        // A pending transition that arrives while idle starts a fade-out (direction -1). The
        // request is acted on when that fade reaches 0.
        if ((Game.pendingTransition != 0) && (Game.fadeDirection == 0)) {
          Game.resetKeys();
          Game.fadeDirection = -1;
        }

        if (Game.fadeDirection > 0) {
          Game.transitionTimer += Engine.frameTime;
          Game.redrawRequested = true;
          // Any positive frameTime pushes the timer above 0, so a fade-in that starts from 0 ends
          // on its first frame and sets the soft keys for menuId.
          if (Game.transitionTimer > 0L) {
            Game.transitionTimer = 0L;
            Game.fadeDirection = 0;
            switch (Game.menuId) {
              case Game.SCREEN_MAIN:
                setSoftKeys(-1, -1, false);
                break;
              case Game.SCREEN_PAUSE:
                setSoftKeys(-1, -1, false);
                break;
              case Game.SCREEN_OPTIONS:
                setSoftKeys(2, -1, false);
                break;
              case Game.SCREEN_EXTRAS:
                setSoftKeys(2, -1, false);
                break;
              case Game.SCREEN_CONFIRM_RESET:
                setSoftKeys(2, -1, false);
                break;
              case Game.SCREEN_CONFIRM_NEW:
                setSoftKeys(2, -1, false);
                break;
              default:
                break;
            }
          }
          // Leaves the switch, so the fade-out branch is not reached this frame. The sprite
          // updates after the switch still run.
          break;
        }

        if (Game.fadeDirection < 0) {
          Game.transitionTimer -= Engine.frameTime;
          Game.redrawRequested = true;
          // When the fade-out reaches 0, pendingTransition 4 queues targetAction and 1 queues
          // action 4. 2 and 3 start a fade-in with the dialog shown or hidden, and 3 also switches
          // the menu cursor to fonts[31]. The request is then cleared, so each one is handled
          // once.
          if (Game.transitionTimer <= 0L) {
            Game.transitionTimer = 0L;
            Game.fadeDirection = 0;
            if (Game.pendingTransition == 4) {
              queueAction(Game.targetAction);
            } else if (Game.pendingTransition == 1) {
              queueAction(4);
            } else if (Game.pendingTransition == 2) {
              Game.dialogShown = true;
              Game.fadeDirection = 1;
            } else if (Game.pendingTransition == 3) {
              Game.dialogShown = false;
              Game.fadeDirection = 1;
              Game.getMenuCursor().setSheet(Game.fonts[31]);
            }
            Game.pendingTransition = 0;
          }
        }
        break;
      case 22:
        int oldGridCol = Game.gridCol;
        int oldGridRow = Game.gridRow;
        int oldScrollX = Game.scrollX;

        // Only the visible half of the rows gets touch boxes. Each box is 37 by 47 at (22 + 40j,
        // 68 + 65i). On page 1, the box at j 2, i 1 sits at (102, 133) and selects gridRow 4,
        // column 2. Releasing inside a box forces input 11.
        for (int i = 0; i < Game.gridRows >> 1; i++) {
          for (int j = 0; j < Game.gridCols; j++) {
            if (Game.isPointerInside(22 + j * 40, 68 + i * 65, 37, 47)) {
              Game.gridRow = (i + Game.pageIndex * (Game.gridRows >> 1));
              Game.gridCol = j;
            }

            if (Game.isPointerReleasedIn(22 + j * 40, 68 + i * 65, 37, 47)) {
              Game.forcedInput = 11;
            }
          }
        }

        Game.showPrevArrow = false;
        Game.showNextArrow = false;

        // A single 30 by 30 button at (105, 340) serves both directions. The next arrow shows when
        // a lower page exists, the previous arrow when an upper one does. Releasing on the button
        // flips to whichever page exists.
        if ((Game.isPointerInside(105, 340, 30, 30)) && (Game.gridRow + (Game.gridRows >> 1) < Game.gridRows))
          Game.showNextArrow = true;
        if ((Game.isPointerInside(105, 340, 30, 30)) && (Game.gridRow - (Game.gridRows >> 1) >= 0)) {
          Game.showPrevArrow = true;
        }
        if (Game.isPointerReleasedIn(105, 340, 30, 30)) {
          if (Game.gridRow + (Game.gridRows >> 1) < Game.gridRows) {
            Game.pageIndex += 1;
            Game.gridRow += Game.gridRows >> 1;
          } else {
            Game.pageIndex -= 1;
            Game.gridRow -= Game.gridRows >> 1;
          }
        }

        // The page follows the row. With 6 rows, rows 0 to 2 are page 0 and rows 3 to 5 are page
        // 1.
        if (Game.gridRow < Game.gridRows >> 1)
          Game.pageIndex = 0;
        else if ((Game.gridRow >= (Game.gridRows >> 1)) && 
          (Game.gridRow < Game.gridRows)) {
          Game.pageIndex = 1;
        }

        int gridKey = Game.getDirectionKey();
        // Up (key 8) and down (key 14) stay within a page: up stops at rows 0 and 3, and down
        // stops at rows 2 and 5. Moving left from column 0 jumps to the last column one page up,
        // so row 4, column 0 becomes row 1, column 4. Moving right from the last column jumps to
        // column 0 one page down.
        if (gridKey == 8) {
          if ((Game.gridRow != Game.gridRows >> 1) && (Game.gridRow > 0)) {
            Game.gridRow -= 1;
          }
        } else if (gridKey == 14) {
          if ((Game.gridRow != (Game.gridRows >> 1) - 1) && (Game.gridRow != Game.gridRows - 1)) {
            Game.gridRow += 1;
          }
        } else if ((gridKey == 3) || (gridKey == 10)) {
          if (Game.gridCol > 0)
            Game.gridCol -= 1;
          else if (Game.gridRow - (Game.gridRows >> 1) >= 0) {
            Game.gridCol = (Game.gridCols - 1);
            Game.gridRow -= (Game.gridRows >> 1);
          }
        }
        else if ((gridKey == 4) || (gridKey == 12)) {
          if (Game.gridCol < Game.gridCols - 1)
            Game.gridCol += 1;
          else if (Game.gridRow + (Game.gridRows >> 1) < Game.gridRows) {
            Game.gridRow += (Game.gridRows >> 1);
            Game.gridCol = 0;
          }
        }

        // With 5 columns, row 4, column 1 gives index 21.
        Game.selectedIndex = (Game.gridRow * Game.gridCols + Game.gridCol);

        // slide the grid towards the page holding the selection
        if (Game.selectedIndex < Game.gridCols * Game.gridRows >> 1) {
          if (Game.scrollX > 0) {
            Game.scrollX -= (Game.scrollSpeed * Engine.frameTime >> 10);

            if (Game.scrollX < 0)
              Game.scrollX = 0;
          }
        }
        else if (Game.scrollX < Engine.width) {
          Game.scrollX += (Game.scrollSpeed * Engine.frameTime >> 10);

          if (Game.scrollX > Engine.width)
            Game.scrollX = Engine.width;
        }

        // On a change, the cursor takes animation 40 + kind * 7 and moves to the selected cell's
        // frame point in fonts[33], shifted by the current scroll.
        if ((oldGridCol != Game.gridCol) || (oldGridRow != Game.gridRow)) {
          getRowAchievement(Game.gridRow);
          setSoftKeys(2, -1, false);
          int fStart = ResourceLoader.getFirstItemIndex(Game.currentLayout);
          int sel = Game.gridRow * Game.gridCols + Game.gridCol;
          short kind = Game.screenLayouts[Game.currentLayout][(sel + fStart)][7];
          Game.fonts[33].getFramePoint(0, 0, sel, Game.tempRect, 0);

          if (sel == Game.selectedIndex) {
            Game.cursorSprite.setAnimation(40 + kind * 7, -1);
            Game.cursorSprite.posX = (Game.tempRect[0] - Game.scrollX);
            Game.cursorSprite.posY = (Game.tempRect[1]);
          }
        }

        // Level sprites are only repositioned in frames where scrollX changed. In other frames
        // they are just updated.
        for (int i = 0; i < Game.gridCols * Game.gridRows; i++) {
          if (Game.scrollX != oldScrollX) {
            Game.fonts[33].getFramePoint(0, 0, i, Game.tempRect, 0);
            Game.levelSprites[i].posX = (Game.tempRect[0] - Game.scrollX);
            Game.levelSprites[i].posY = (Game.tempRect[1]);
            if (Game.selectedIndex == i) {
              Game.cursorSprite.posX = (Game.tempRect[0] - Game.scrollX);
              Game.cursorSprite.posY = (Game.tempRect[1]);
            }
          }
          Game.levelSprites[i].update(Engine.frameTime);
        }
        Game.cursorSprite.update(Engine.frameTime);

        // The background and the view both follow scrollX, so the grid, background and view all
        // shift together.
        Game.gridBackground.posX = (-Game.scrollX);
        Game.gridBackground.posY = (0);
        Game.scrollTo(Game.scrollX, 0);
        break;
      case 24:
        Game.updateHelp();
        break;
      default:
        break;
    }

    for (int i = 0; i < Game.sprites.length; i++)
      if (Game.sprites[i] != null)
        Game.sprites[i].update(Engine.frameTime);
  }

  /**
   * Creates 12 node slots. Slot 0 sits on the first layout row with animation 29, and slots 1
   * onward come from rows fStart + 1 to fEnd. drawPathAndSprites paints every slot, so the layout
   * needs exactly 11 rows after fStart: fewer leaves null slots, and more overflows the array.
   */
  public static void initSprites()
  {
    Game.nodeSprites = new Sprite[12];
    int fStart = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    int fEnd = ResourceLoader.getLastItemIndex(Game.currentLayout);

    short px = Game.screenLayouts[Game.currentLayout][fStart][1];
    short py = Game.screenLayouts[Game.currentLayout][fStart][2];

    Game.nodeSprites[0] = new Sprite(Game.fonts[8], px, py);
    Game.nodeSprites[0].setAnimation(29, -1);
    Game.playerGhost = new Sprite(Game.fonts[8], px, py);

    new Sprite(Game.fonts[26], 0, 0);
    Game.headSprite = new Sprite(Game.fonts[8], 0, 0);
    Game.trailSprite = new Sprite(Game.fonts[8], 0, 0);

    for (int j = fStart + 1; j <= fEnd; j++) {
      short cx = Game.screenLayouts[Game.currentLayout][j][1];
      short cy = Game.screenLayouts[Game.currentLayout][j][2];
      short kind = Game.screenLayouts[Game.currentLayout][j][7];

      Game.nodeSprites[(j - fStart)] = new Sprite(Game.fonts[8], cx, cy);
      // Each sprite kind has seven animations: 34 + kind * 7 here, 37 + kind * 7 in highlightNode,
      // 38 or 39 + kind * 7 in the grid, 40 + kind * 7 for the cursor.
      Game.nodeSprites[(j - fStart)].setAnimation(34 + kind * 7, -1);
    }
  }

  /**
   * The array is kept and only its entries are nulled. The head, trail and ghost sprites are
   * dropped.
   */
  public static void clearSprites() {
    if (Game.nodeSprites != null) {
      for (int i = 0; i < Game.nodeSprites.length; i++) {
        Game.nodeSprites[i] = null;
      }
    }

    Game.headSprite = null;
    Game.trailSprite = null;
    Game.playerGhost = null;
  }

  /**
   * Uses animation 29 plus direction. The second setAnimation argument is 1 only for direction 1,
   * and -1 for every other direction.
   */
  public static void setEntryMarkerFrame(int direction) {
    int mirror = -1;

    if (direction == 1)
      mirror = 1;

    Game.nodeSprites[0].setAnimation(direction + 29, mirror);
  }

  /**
   * Positions are in 8.8 fixed point, so -7680 is -30 << 8, which is 30 pixels beyond the top or
   * left edge. Way codes 0 to 3 send the exit past the top, bottom, left or right edge. Any other
   * code leaves the point on the node itself.
   */
  public static void startMapExit(boolean withTrail) {
    Game.entryMode = 1;
    Game.exitMode = 1;

    int dir = 0;

    if (Game.travelDirection == 1)
      dir = getWayBack(Game.pathNode);
    else {
      dir = getWayOn(Game.pathNode);
    }

    Game.pathPosX = (getNodeX(Game.pathNode) << 8);
    Game.pathPosY = (getNodeY(Game.pathNode) << 8);

    switch (dir) {
      case 0:
        Game.pathPosY = -7680;
        break;
      case 1:
        Game.pathPosY = ((Game.getViewHeight()+30) << 8);
        break;
      case 2:
        Game.pathPosX = -7680;
        break;
      case 3:
        Game.pathPosX = ((Game.getViewWidth()+30) << 8);
    }

    // With a trail, exitPhase becomes 1 and a dotted trail runs from the node to the off-screen
    // point. Without one, only the head's walk frame is set.
    if (withTrail) {
      Game.exitPhase = 1;

      startTrail(getNodeX(Game.pathNode), getNodeY(Game.pathNode), Engine.toPixels(Game.pathPosX), Engine.toPixels(Game.pathPosY));
      setHeadFrame();
    } else {
      setWalkFrame(dir);
    }
  }

  /**
   * Moving back (-1) enters at node 1 through its way back. Otherwise the walker enters at node 11
   * through its way on. The head starts 30 pixels off screen on that side. It faces the opposite
   * way (0 and 1 swap, 2 and 3 swap) so it walks towards the node at pathPos.
   */
  public static void startMapEntry(boolean unused) {
    int facing = 0;
    int dir = 0;

    if (Game.travelDirection == -1) {
      Game.startNode = 1;

      dir = getWayBack(1);
    } else {
      Game.startNode = 11;

      dir = getWayOn(11);
    }

    Game.headX = (getNodeX(Game.startNode) << 8);
    Game.headY = (getNodeY(Game.startNode) << 8);
    Game.pathPosX = Game.headX; Game.pathPosY = Game.headY;

    // start off screen and face back towards the node
    switch (dir) {
      case 0:
        facing = 1;
        Game.headY = -7680;
        break;
      case 1:
        facing = 0;
        Game.headY = ((Game.getViewHeight()+30) << 8);
        break;
      case 2:
        facing = 3;
        Game.headX = -7680;
        break;
      case 3:
        facing = 2;
        Game.headX = ((Game.getViewWidth()+30) << 8);
    }

    Game.resetTrail();

    setWalkFrame(facing);
  }

  public static int getNodeX(int node) {
    // Node rows start at getFirstItemIndex for the current level. Column 1 is x, 2 is y, 5 and 6 are
    // the two exit kinds, 7 is the sprite kind.
    int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    return Game.screenLayouts[Game.currentLayout][(off + node)][1];
  }

  public static int getNodeY(int node) {
    int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    return Game.screenLayouts[Game.currentLayout][(off + node)][2];
  }

  public static int getWayOn(int node) {
    int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    return Game.screenLayouts[Game.currentLayout][(off + node)][6];
  }

  public static int getWayBack(int node) {
    int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    return Game.screenLayouts[Game.currentLayout][(off + node)][5];
  }

  /**
   * The animation is changed only if the node is not already playing 37 + kind * 7, so repeated
   * calls do not restart it.
   */
  public static void highlightNode(int node) {
    int row = node + ResourceLoader.getFirstItemIndex(Game.currentLayout);
    if (Game.nodeSprites[node].animIndex != 37 + Game.screenLayouts[Game.currentLayout][row][7] * 7) {
      Game.nodeSprites[node].setSheet(Game.nodeSprites[node].sheet);
      Game.nodeSprites[node].setAnimation(37 + Game.screenLayouts[Game.currentLayout][row][7] * 7, 1);
    }
  }

  /**
   * Splits the line into 8-pixel cells. trailSteps is the larger cell count minus 1, and half the
   * leftover shifts the start. From (100, 50) to (150, 50), the difference is 50: that makes 6
   * cells, 5 steps and a remainder of 2. The sprite therefore starts at x 101 - cameraX, steps by
   * 8, and uses animation 74. A pure vertical run has stepX 0 and uses animation 73.
   */
  private static void startTrail(int x1, int y1, int x2, int y2)
  {
    Game.trailLength = 0;
    int diffX = x2 - x1;
    int diffY = y2 - y1;
    int cellsX = diffX / 8;
    int cellsY = diffY / 8;
    Game.trailSteps = (Math.abs(cellsX) > Math.abs(cellsY) ? Math.abs(cellsX) : Math.abs(cellsY)) - 1;
    int remX = diffX % 8;
    int remY = diffY % 8;
    int halfX = remX >> 1;
    int halfY = remY >> 1;

    int sx = 0;
    if (diffX != 0) sx = diffX / Math.abs(diffX);
    int sy = 0;
    if (diffY != 0) sy = diffY / Math.abs(diffY);

    Game.trailStepX = (sx * 8);
    Game.trailStepY = (sy * 8);

    Game.trailSprite.setSheet(Game.trailSprite.sheet);

    Game.trailSprite.posX = (x1 + halfX - Game.cameraX);
    Game.trailSprite.posY = (y1 + halfY - Game.cameraY);
    Game.trailSprite.setAnimation(73 + Math.abs(Game.trailStepX) / 8, 1);
  }

  /**
   * Feeds the x and y of the two node rows to startTrail, so the trail runs between the two nodes.
   */
  public static void startTrailBetween(int fromNode, int toNode)
  {
    int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    startTrail(Game.screenLayouts[Game.currentLayout][(fromNode + off)][1], Game.screenLayouts[Game.currentLayout][(fromNode + off)][2], Game.screenLayouts[Game.currentLayout][(toNode + off)][1], Game.screenLayouts[Game.currentLayout][(toNode + off)][2]);
  }

  public static void setHeadFrame()
  {
    int wayOn = getWayOn(Game.pathNode);
    int wayBack = getWayBack(Game.pathNode);

    // The way back wins when it is not negative and either the way on is missing or travel
    // is forward. The animation is kind + 1, so a remaining -1 gives animation 0.
    if (((wayOn <= -1) || (Game.travelDirection > 0)) && (wayBack >= 0)) wayOn = wayBack;

    // With a way on of 2, forward travel and a way back of 1, the way back wins and the animation
    // is 2.
    Game.headSprite.setAnimation(wayOn + 1, -1);
  }

  /**
   * Codes 0 to 3 map to animations 5 to 8. Any negative code also gives 8, the same animation as
   * code 3.
   */
  private static void setWalkFrame(int dir)
  {
    int frame = dir + 5;
    if (dir <= -1)
      frame = 8;
    Game.headSprite.setAnimation(frame, -1);
  }

  /**
   * A negative pathNode leaves the frame unchanged. Nodes before startNode face along their way
   * on, and the others face along their way back.
   */
  public static void updateHeadFrame()
  {
    if (Game.pathNode >= 0) {
      int dir = 0;
      if (Game.startNode > Game.pathNode) {
        dir = getWayOn(Game.pathNode);
      } else {
        dir = getWayBack(Game.pathNode);
      }
      setWalkFrame(dir);
    }
  }

  /**
   * Returns the larger axis gap (Chebyshev distance) between the head, converted from fixed point
   * to pixels, and the node. For example, a head at (100, 80) and a node at (90, 120) give 40.
   */
  public static int distanceTo(int node)
  {
    int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    short sx = Game.screenLayouts[Game.currentLayout][node + off][1];
    short sy = Game.screenLayouts[Game.currentLayout][node + off][2];

    int dx = Engine.toPixels(Game.headX) - sx;
    int dy = Engine.toPixels(Game.headY) - sy;

    return Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
  }

  public static void drawPathAndSprites()
  {
    int fStart = ResourceLoader.getFirstItemIndex(Game.currentLayout);

    int py = Engine.toPixels(Game.headY);
    // lim is how many road segments from node 0 are drawn. On any map below the last unlocked every
    // segment is drawn, overriding the adjustments before it.
    int lim = Game.lastLevelInWorldUnlocked + 1;

    if (Game.trailLength >= 0) {
      lim--;
    }

    if (Game.selectedLevels[Game.selectedWorld] == -3) {
      lim = 1;
    }

    if (Game.getLastWorldUnlocked() > Game.selectedWorld)
    {
      lim = Game.nodeSprites.length - 1;

      // Once the exit reaches phase 2, and the map is behind the last unlocked world, a road stub
      // runs from node 11 to 30 pixels past the screen edge along its way on. Each road is a 16-
      // or 20-pixel outer strip with a 14- or 18-pixel inner strip drawn over it.
      if (Game.exitPhase == 2) {
        int dir = getWayOn(11);

        int ex = getNodeX(11);
        int ey = getNodeY(11);

        int tx = ex;
        int ty = ey;

        switch (dir) {
          case 0:
            ty = -30;
            break;
          case 1:
            ty = Game.getViewHeight()+30;
            break;
          case 2:
            tx = -30;
            break;
          case 3:
            tx = Game.getViewWidth()+30;
        }

        if ((dir == 3) || (dir == 2)) {
          int len = tx - ex;
          // sign is +1 or -1. A negative length is drawn from the far end with -len,
          // so fillRect always gets a positive width.
          int sign = len / Math.abs(len);
          if (sign > 0) {
            Engine.gfx.setColor(11162931);
            Engine.gfx.fillRect(ex - Game.cameraX, ey - Game.cameraY - 7 - 1, len, 16);
            Engine.gfx.setColor(16768324);
            Engine.gfx.fillRect(ex - Game.cameraX, ey - Game.cameraY - 7, len, 14);
          } else {
            Engine.gfx.setColor(11162931);
            Engine.gfx.fillRect(ex - Game.cameraX + len, ey - Game.cameraY - 7 - 1, -len, 16);
            Engine.gfx.setColor(16768324);
            Engine.gfx.fillRect(ex - Game.cameraX + len, ey - Game.cameraY - 7, -len, 14);
          }
        } else if ((dir == 0) || (dir == 1)) {
          int len = ty - ey;
          int sign = len / Math.abs(len);
          if (sign > 0) {
            Engine.gfx.setColor(11162931);
            Engine.gfx.fillRect(ex - Game.cameraX - 9 - 1, ey - Game.cameraY, 20, len);
            Engine.gfx.setColor(16768324);
            Engine.gfx.fillRect(ex - Game.cameraX - 9, ey - Game.cameraY, 18, len);
          } else {
            Engine.gfx.setColor(11162931);
            Engine.gfx.fillRect(ex - Game.cameraX - 9 - 1, ey - Game.cameraY + len, 20, -len);
            Engine.gfx.setColor(16768324);
            Engine.gfx.fillRect(ex - Game.cameraX - 9, ey - Game.cameraY + len, 18, -len);
          }
        }
      }
    }

    // In entry phase 2, the same kind of stub leads from node 0 off screen along its way back.
    if (Game.entryPhase == 2) {
      int ex = getNodeX(0);
      int ey = getNodeY(0);

      int tx = ex;
      int ty = ey;

      switch (getWayBack(0)) {
        case 0:
          ty = -30;
          break;
        case 1:
          ty = Game.getViewHeight()+30;
          break;
        case 2:
          tx = -30;
          break;
        case 3:
          tx = Game.getViewWidth()+30;
      }

      int dir = getWayBack(0);
      if ((dir == 3) || (dir == 2)) {
        int len = tx - ex;
        int sign = len / Math.abs(len);
        if (sign > 0) {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(ex - Game.cameraX, ey - Game.cameraY - 7 - 1, len, 16);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(ex - Game.cameraX, ey - Game.cameraY - 7, len, 14);
        } else {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(ex - Game.cameraX + len, ey - Game.cameraY - 7 - 1, -len, 16);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(ex - Game.cameraX + len, ey - Game.cameraY - 7, -len, 14);
        }
      } else if ((dir == 0) || (dir == 1)) {
        int len = ty - ey;
        int sign = len / Math.abs(len);
        if (sign > 0) {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(ex - Game.cameraX - 9 - 1, ey - Game.cameraY, 20, len);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(ex - Game.cameraX - 9, ey - Game.cameraY, 18, len);
        } else {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(ex - Game.cameraX - 9 - 1, ey - Game.cameraY + len, 20, -len);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(ex - Game.cameraX - 9, ey - Game.cameraY + len, 18, -len);
        }
      }
    }

    // Segment i joins node i to node i + 1 along node i's way on. The crossing coordinate comes
    // from node i + 1. For nodes at (40, 100) and (120, 100) with way 3, len is -80, so the strip
    // starts at x 40 with width 80.
    for (int i = 0; i < lim; i++) {
      int dir = getWayOn(i);

      int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);

      if ((dir == 3) || (dir == 2)) {
        short xs = Game.screenLayouts[Game.currentLayout][(off + i)][1];
        short xe = Game.screenLayouts[Game.currentLayout][(off + i + 1)][1];
        short y = Game.screenLayouts[Game.currentLayout][(off + i + 1)][2];

        int len = xs - xe;
        int sign = len / Math.abs(len);
        if (sign > 0) {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(xe - Game.cameraX, y - Game.cameraY - 7 - 1, len, 16);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(xe - Game.cameraX, y - Game.cameraY - 7, len, 14);
        } else {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(xe - Game.cameraX + len, y - Game.cameraY - 7 - 1, -len, 16);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(xe - Game.cameraX + len, y - Game.cameraY - 7, -len, 14);
        }
      } else if ((dir == 0) || (dir == 1)) {
        short ys = Game.screenLayouts[Game.currentLayout][(off + i)][2];
        short ye = Game.screenLayouts[Game.currentLayout][(off + i + 1)][2];
        int x = Game.screenLayouts[Game.currentLayout][(off + i + 1)][1];

        int len = ys - ye;
        int sign = len / Math.abs(len);
        if (sign > 0) {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(x - Game.cameraX - 9 - 1, ye - Game.cameraY, 20, len);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(x - Game.cameraX - 9, ye - Game.cameraY, 18, len);
        } else {
          Engine.gfx.setColor(11162931);
          Engine.gfx.fillRect(x - Game.cameraX - 9 - 1, ye - Game.cameraY + len, 20, -len);
          Engine.gfx.setColor(16768324);
          Engine.gfx.fillRect(x - Game.cameraX - 9, ye - Game.cameraY + len, 18, -len);
        }
      }

    }

    // Dots run back from the trail sprite for trailLength steps: frame 55 when stepping
    // horizontally, frame 59 when stepping vertically. The sprite is painted last, over the dots.
    if (Game.trailLength >= 0)
    {
      int bx = Game.trailSprite.posX - Game.trailStepX;
      int by = Game.trailSprite.posY - Game.trailStepY;

      for (int i = 0; i < Game.trailLength; i++) {
        if (Game.trailStepX != 0) {
          Game.fonts[8].drawFrame(Engine.gfx, 55, bx, by, 0, 0, 0);
        }
        else {
          Game.fonts[8].drawFrame(Engine.gfx, 59, bx, by, 0, 0, 0);
        }

        bx -= Game.trailStepX; by -= Game.trailStepY;
      }

      Game.trailSprite.paint();
    }

    // Node 0 always shows frame 50. Locked and starred markers apply only to nodes 1 onward.
    Game.fonts[8].drawFrame(Engine.gfx, 50, Game.screenLayouts[Game.currentLayout][fStart][1] - Game.cameraX, Game.screenLayouts[Game.currentLayout][fStart][2] - Game.cameraY, 0, 0, 0);

    for (int i = 1; i < Game.nodeSprites.length; i++) {
      short x = Game.screenLayouts[Game.currentLayout][(fStart + i)][1];
      short y = Game.screenLayouts[Game.currentLayout][(fStart + i)][2];

      // On the furthest unlocked map, nodes past the unlocked level show locked marker 47. Elsewhere the
      // marker is 48 plus the node's count, floored at 0.
      if ((Game.getLastWorldUnlocked() == Game.selectedWorld) && (i >= Game.lastLevelInWorldUnlocked + 1))
        Game.fonts[8].drawFrame(Engine.gfx, 47, x - Game.cameraX, y - Game.cameraY, 0, 0, 0);
      else {
        // levelStars is indexed by i - 1, so node i shows the count for level i - 1 of the
        // selected world.
        int num = Math.max(Game.levelStars[Game.selectedWorld][(i - 1)], 0);
        Game.fonts[8].drawFrame(Engine.gfx, 48 + num, x - Game.cameraX, y - Game.cameraY, 0, 0, 0);
      }

    }

    // sprites above the head are painted first, those below it afterwards
    for (int i = 0; i < Game.nodeSprites.length; i++)
      if (Game.screenLayouts[Game.currentLayout][(i + fStart)][2] <= py)
        Game.nodeSprites[i].paint();
    // Nodes level with the head (y equal to py) count as above it and are painted first, behind
    // the head.
    Game.headSprite.paint();

    for (int i = 0; i < Game.nodeSprites.length; i++)
      if (Game.screenLayouts[Game.currentLayout][(i + fStart)][2] > py)
        Game.nodeSprites[i].paint();
  }

  /**
   * The flag for the way back is set without any lookup. The way-on flag depends on the linked
   * node. For example, wayOn 3 maps to code 4, which reads link column 11; if that node is at or
   * below the last unlocked world, column 9 of row 6 is set.
   */
  public static void unlockExits() {
    int wayOn = getWayOn(Game.selectedWorld);
    int wayBack = getWayBack(Game.selectedWorld);

    if (wayOn != -1) {
      int dir = -1;
      if (wayOn == 0) {
        dir = 1;
      } else if (wayOn == 2) {
        dir = 3;
      } else if (wayOn == 3) {
        dir = 4;
      } else if (wayOn == 1) {
        dir = 6;
      }

      int neighbor = getLinkedNode(Game.selectedWorld, dir);
      // Kind to direction code: 0 to 1, 2 to 3, 3 to 4, 1 to 6, as used by getLinkedNode. The flag
      // set is column 9 of row kind + 3; the way back is set without the neighbour test.
      if (neighbor <= Game.getLastWorldUnlocked()) {
        Game.screenLayouts[Game.currentLayout][(wayOn + 3)][9] = 1;
      }

    }

    if (wayBack != -1)
      Game.screenLayouts[Game.currentLayout][(wayBack + 3)][9] = 1;
  }

  /**
   * Chooses the axis and direction, sets the cursor animation, and prepares the Bresenham terms
   * that case 12 of updateState steps through. Move codes 0 up, 1 down, 2 left and 3 right give
   * animations 9 to 12. Ties (|dy| equal to |dx|) count as vertical.
   */
  public static void computeDirection()
  {
    int oldX = Game.fromX; int oldY = Game.fromY;
    int newX = Game.moveToX; int newY = Game.moveToY;
    int midX = 0; int midY = 0;
    midX = newX - oldX;
    midY = newY - oldY;

    Game.deltaX = midX; Game.deltaY = midY;

    Game.vertical = (Math.abs(Game.deltaY) >= Math.abs(Game.deltaX));

    int move = 1;

    if ((Game.vertical ? 1 : 3) == 1) {
      move = Game.deltaY < 0 ? 0 : 1;
    } else {
      move = Game.deltaX > 0 ? 3 : 2;
    }

    ResourceLoader.setCursorAnim(Game.currentLayout, move + 9);

    // for steep lines swap axes so the loop always steps along the major axis
    if (Game.vertical) {
      int p_x = oldX; int p_y = oldY;
      midX = p_x; midY = p_y;
      p_x = newX; p_y = newY;
      newX = p_x; newY = p_y;

      Game.deltaX = (p_y - midY);
      Game.deltaY = (p_x - midX);
    }

    Game.stepX = 1;

    if (Game.deltaX < 0)
    {
      Game.stepX = -1;
      Game.deltaX = (-Game.deltaX);
    }

    Game.stepY = 1;

    if (Game.deltaY < 0)
    {
      Game.stepY = -1;
      Game.deltaY = (-Game.deltaY);
    }

    // From (0, 0) to (10, 4): deltaX 10 and deltaY 4 give errorInc 8, errorDec -12 and errorAcc
    // -2. The final two calls reset keys and start the move.
    Game.errorDec = (Game.errorInc = 2 * Game.deltaY) - 2 * Game.deltaX; Game.errorAcc = (Game.errorInc - Game.deltaX);

    Game.resetKeys();
    Game.beginMove();
  }

  public static int getWorldX(int node) {
    // Both look-ups write the anchor into the shared Game.tempRect, so read it before the next
    // getAnchor or getFramePoint call. The anchor frame is node + 8.
    Game.fonts[12].getModulePosition(0, node + 8, Game.tempRect, 0);
    return Game.tempRect[0];
  }

  public static int getWorldY(int node) {
    Game.fonts[12].getModulePosition(0, node + 8, Game.tempRect, 0);
    return Game.tempRect[1];
  }

  /**
   * The direction code is offset by 7, so codes 1, 3, 4 and 6 read columns 8, 10, 11 and 13. A
   * column holding -1 means no link.
   */
  private static int getLinkedNode(int node, int dir) {
    int off = ResourceLoader.getFirstItemIndex(Game.currentLayout);

    return Game.screenLayouts[Game.currentLayout][(off + node)][(dir + 7)];
  }

  public static void drawStatsPanel(int color, int unused)
  {
    // The clip grows from the centre as transitionTimer rises towards 300. Width 240 at timer 150
    // gives a 120-pixel clip starting at x 60.
    int clipWidth = (int)(Engine.width * Game.transitionTimer / 300L);

    Engine.setClip(Engine.width - clipWidth >> 1, 0, clipWidth, Engine.height);

    Game.setFillColor(color);

    Game.fillTranslucent(Engine.gfx, 10, 40, 220, 340);
    Game.fillTranslucent(Engine.gfx, 10, 10, 220, 20);

    // setColor uses the low 24 bits of its argument, so -1 draws white outlines around both
    // panels.
    Engine.gfx.setColor(-1);
    Engine.drawRect(10, 40, 220, 340);
    Engine.drawRect(10, 10, 220, 20);
  }

  public static void drawChoices()
  {
    int start = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    int end = ResourceLoader.getLastItemIndex(Game.currentLayout);
    // Items are laid out two per row: index start + 3 is row 1, column 1. Row 0 uses template
    // block 1 and later rows use block 3. Bit 0 of column 3 picks the plain template call;
    // otherwise column 4 is passed as well.
    for (int i = start; i <= end; i++) {
      int row = i - start >> 1;
      int col = i - start & 1;

      int block = 1;

      if (row > 0) {
        block = 3;
      }
      int cx = 0;
      int cy = 0;

      cx += Game.screenLayouts[Game.currentLayout][i][1];
      cy += Game.screenLayouts[Game.currentLayout][i][2];

      short flags = Game.screenLayouts[Game.currentLayout][i][3];

      if ((flags & 0x1) == 1)
        ResourceLoader.drawTemplateBlock(Game.currentLayout, cx, cy, block, null);
      else {
        ResourceLoader.drawTemplateBlock(Game.currentLayout, cx, cy, block, null, false, -1, Game.screenLayouts[Game.currentLayout][i][4]);
      }

      short px = Game.screenLayouts[Game.currentLayout][i][1];
      short py = Game.screenLayouts[Game.currentLayout][i][2];

      // Row 0 uses icons 0 and 1, and later rows use icons 4 and 5. Item start + 3 therefore uses
      // icon 5.
      int slot = block == 3 ? col + 4 : col + row * 3;

      Game.setIcons[slot].posX = (px);
      Game.setIcons[slot].posY = (py);
      Game.setIcons[slot].paint();

      Game.fonts[13].getFramePoint(3, 0, 0, Game.tempRect, 0);
    }
  }

  public static void getItemBounds(int index, int[] rect, int off)
  {
    // Reads the rectangle of the item's current animation frame, then shifts it by the item's
    // stored offset. Item 2 reads itemPositions[4] and itemPositions[5].
    int frame = Game.menuItems[index].animIndex; int subFrame = Game.menuItems[index].frameIndex;
    Game.menuItems[index].sheet.getAnimFrameRect(frame, subFrame, off, Game.tempRect, 0, true);

    for (int i = 0; i < 4; i++) rect[i] = Game.tempRect[i];

    // Offsets are stored as x, y pairs at 2 * index and 2 * index + 1. rect must hold four
    // values.
    int kx = Game.itemPositions[(index << 1)]; int ky = Game.itemPositions[((index << 1) + 1)];

    rect[0] += kx; rect[1] += ky;
  }

  /**
   * forcedInput 257 means nothing is forced. Any other value is returned as is and is not cleared
   * here. During a fade the result is -1.
   */
  public static int pollInput()
  {
    if (Game.forcedInput != 257) return Game.forcedInput;

    int result = -1;
    if (inputReady() == 1) {
      result = Game.getDirectionKey();
    }
    return result;
  }

  private static int inputReady() {
    return Game.fadeDirection == 0 ? 1 : 0;
  }

  /**
   * Always restarts at item 0. A null ids keeps the earlier paletteIds. A font of -1 leaves that
   * sprite null, and case 16 of updateState skips null sprites.
   */
  public static void setupOptionList(int textId, int optionFont, int optionAnim, int previewFont, int previewAnim, int[] ids)
  {
    Game.menuIndex = 0;
    Game.descTextBase = textId; Game.optionBaseAnim = optionAnim; Game.previewBaseAnim = previewAnim;

    if (ids != null) Game.paletteIds = ids;

    if (optionFont == -1)
      Game.optionSprite = null;
    else {
      Game.optionSprite = new Sprite(Game.fonts[optionFont], 0, 0);
    }
    if (previewFont == -1)
      Game.previewSprite = null;
    else
      Game.previewSprite = new Sprite(Game.fonts[previewFont], 0, 0);
  }

  /**
   * Returns 0 for any id outside 0 to 14. Id 14 returns highestLevel + 1.
   */
  public static int getStat(int statId)
  {
    int value = 0;
    switch (statId) {
      case 0:
        value = Game.playCount;
        break;
      case 1:
        value = Game.totalWins;
        break;
      case 2:
        value = Game.lossCount;
        break;
      case 3:
        value = Game.bestCombo;
        break;
      case 4:
        value = Game.bestScore;
        break;
      case 5:
        // Completion percent over 8 maps of 11 nodes (88). Last world 4 with 0 cleared gives 44 *
        // 100 / 88 = 50.
        value = (Game.lastLevelInWorldUnlocked + Game.getLastWorldUnlocked() * 11) * 100 / 88;
        break;
      case 6:
        value = Game.getAverageScore();
        break;
      case 7:
        value = Game.getAccuracy();
        break;
      case 8:
        value = Game.getPlayTime();
        break;
      case 9:
        value = Game.shotsFired;
        break;
      case 10:
        value = Game.bubblesPopped;
        break;
      case 11:
        value = Game.getBestTime();
        break;
      case 12:
        value = Game.getLevelsCleared();
        break;
      case 13:
        value = Game.powerupsUsed;
        break;
      case 14:
        value = Game.highestLevel + 1;
    }

    return value;
  }

  static final void buildResultScreen(int resultType) {
    Game.resultType = resultType;
    Effects.release(Game.resultAnim);
    Game.resultAnim = Effects.createEffect(Game.fonts[26], 0, 0, 0, Game.resultFrame, 0, 20, -1);
    Effects.setVisible(Game.resultAnim, false);
    // Type 4 pays 100 per power-up, plus a bonus for every point of clear rate above 50 percent.
    // With 8 power-ups out of a target of 10: the bonus base is 800, the rate is 80, and the extra
    // is 30 * 800 / 50 = 480. savedPoints grows only outside replay mode.
    if (Game.resultType == 4) {
      int reward = Game.getMoneyEarned();

      int levelBonus = Game.powerupCount * 100;
      int clearPercent = Game.powerupCount * 100 / Game.targetCount;
      int bonusMultiplied = 0;

      if (clearPercent > 50) bonusMultiplied = (clearPercent - 50) * levelBonus / 50;

      Game.scoreDelta += bonusMultiplied;

      if (!Game.replayMode)
        Game.savedPoints += Game.scoreDelta;
      Game.resultLabels = new String[11]; Game.resultValues = new String[11]; Game.resultRows = new int[11];

      Game.resultLabels[0] = Game.getText(509);
      Game.resultRows[0] = 70;

      Game.resultLabels[1] = ("- " + Game.getText(510) + " x" + Game.targetCount);
      Game.resultRows[1] = 89;

      Game.resultLabels[2] = ("- " + Game.getText(511) + " x" + Game.powerupCount);
      Game.resultValues[2] = Engine.formatNumber(levelBonus, Game.numberFormat);
      Game.resultRows[2] = 108;

      Game.resultLabels[3] = ("- " + Game.getText(512));
      Game.resultValues[3] = (clearPercent + "%");
      Game.resultRows[3] = 127;

      Game.resultLabels[4] = ("- " + Game.getText(513));
      Game.resultValues[4] = Engine.formatNumber(bonusMultiplied, Game.numberFormat);
      Game.resultRows[4] = 146;

      Game.resultLabels[5] = Game.getText(515);
      Game.resultRows[5] = 165;

      Game.resultLabels[6] = ("- " + Game.getText(514));
      Game.resultValues[6] = Game.formatTime(Game.timers[3] / 1000);
      Game.resultRows[6] = 184;

      Game.resultLabels[7] = ("- " + Game.getText(500));
      Game.resultValues[7] = Game.formatTime(Game.levelTime / 1000);
      Game.resultRows[7] = 203;

      // The reward row shows its value, and the coin-stack animation at (rewardX, 229), only when
      // the reward is 0 or more. Otherwise it shows text 501 with no value.
      if (reward >= 0) {
        Game.resultLabels[8] = Game.getText(502);
        Game.resultValues[8] = Engine.formatNumber(reward, Game.numberFormat);
        Effects.setPosition(Game.resultAnim, Metrics.rewardX, 229);
        Effects.setVisible(Game.resultAnim, true);
      } else {
        Game.resultLabels[8] = Game.getText(501);
      }
      Game.resultRows[8] = 229;

      Game.resultLabels[9] = Game.getText(503);
      Game.resultValues[9] = Engine.formatNumber(Game.scoreDelta, Game.numberFormat);
      Game.resultRows[9] = 255;

      Game.resultLabels[10] = Game.getText(504);
      Game.resultValues[10] = Engine.formatNumber(Game.savedPoints, Game.numberFormat);
      Game.resultRows[10] = 274;
    } else if (Game.resultType == 2) {
      // Type 2 adds 10 points per whole second of levelTime: 45 500 ms gives 450. This branch
      // fills rows 0 to 9 only and leaves savedPoints unchanged.
      int timeBonus = 10 * (Game.levelTime / 1000);
      Game.scoreDelta += timeBonus;
      Game.resultLabels = new String[11]; Game.resultValues = new String[11]; Game.resultRows = new int[11];

      Game.resultLabels[0] = Game.getText(506);
      Game.resultRows[0] = 70;

      Game.resultLabels[1] = ("- " + Game.getText(495) + " x" + Game.lostCount);
      Game.resultValues[1] = Engine.formatNumber(Game.lostCount * 100, Game.numberFormat);
      Game.resultRows[1] = 89;

      Game.resultLabels[2] = ("- " + Game.getText(496) + " x" + Game.bonusCount);
      Game.resultValues[2] = Engine.formatNumber(Game.bonusCount * 200, Game.numberFormat);
      Game.resultRows[2] = 108;

      Game.resultLabels[3] = Game.getText(507);
      Game.resultRows[3] = 127;

      Game.resultLabels[4] = ("- " + Game.getText(497) + " x" + Game.poppedCount);
      Game.resultValues[4] = Engine.formatNumber(Game.poppedCount * 200, Game.numberFormat);
      Game.resultRows[4] = 146;

      Game.resultLabels[5] = ("- " + Game.getText(498) + " x" + Game.tripleCount);
      Game.resultValues[5] = Engine.formatNumber(Game.tripleCount * 200, Game.numberFormat);
      Game.resultRows[5] = 165;

      Game.resultLabels[6] = (Game.getText(517) + " x" + Game.rescuedCount);
      Game.resultValues[6] = Engine.formatNumber(Game.rescuedCount * 200, Game.numberFormat);
      Game.resultRows[6] = 191;

      Game.resultLabels[7] = Game.getText(516);
      Game.resultValues[7] = Game.formatTime(Game.levelTime / 1000);
      Game.resultRows[7] = 210;

      Game.resultLabels[8] = Game.getText(518);
      Game.resultValues[8] = Engine.formatNumber(timeBonus, Game.numberFormat);
      Game.resultRows[8] = 229;

      Game.resultLabels[9] = Game.getText(505);
      Game.resultValues[9] = Engine.formatNumber(Game.scoreDelta, Game.numberFormat);
      Game.resultRows[9] = 262;
    } else {
      // Every other type always adds scoreDelta to savedPoints. It shares the type 2 layout but
      // lists dropped bubbles in row 6.
      int reward = Game.getMoneyEarned();
      Game.savedPoints += Game.scoreDelta;
      Game.resultLabels = new String[11]; Game.resultValues = new String[11]; Game.resultRows = new int[11];

      Game.resultLabels[0] = Game.getText(506);
      Game.resultRows[0] = 70;

      Game.resultLabels[1] = ("- " + Game.getText(495) + " x" + Game.lostCount);
      Game.resultValues[1] = Engine.formatNumber(Game.lostCount * 100, Game.numberFormat);
      Game.resultRows[1] = 89;

      Game.resultLabels[2] = ("- " + Game.getText(496) + " x" + Game.bonusCount);
      Game.resultValues[2] = Engine.formatNumber(Game.bonusCount * 200, Game.numberFormat);
      Game.resultRows[2] = 108;

      Game.resultLabels[3] = Game.getText(507);
      Game.resultRows[3] = 127;

      Game.resultLabels[4] = ("- " + Game.getText(497) + " x" + Game.poppedCount);
      Game.resultValues[4] = Engine.formatNumber(Game.poppedCount * 200, Game.numberFormat);
      Game.resultRows[4] = 146;

      Game.resultLabels[5] = ("- " + Game.getText(498) + " x" + Game.tripleCount);
      Game.resultValues[5] = Engine.formatNumber(Game.tripleCount * 200, Game.numberFormat);
      Game.resultRows[5] = 165;

      Game.resultLabels[6] = (Game.getText(508) + " x" + Game.droppedCount);
      Game.resultValues[6] = Engine.formatNumber(Game.droppedCount * 200, Game.numberFormat);
      Game.resultRows[6] = 184;

      Game.resultLabels[7] = Game.getText(500);
      Game.resultValues[7] = Game.formatTime(Game.levelTime / 1000);
      Game.resultRows[7] = 210;

      if (reward >= 0) {
        Game.resultLabels[8] = Game.getText(502);
        Game.resultValues[8] = Engine.formatNumber(reward, Game.numberFormat);
        Effects.setPosition(Game.resultAnim, Metrics.rewardX, 229);
        Effects.setVisible(Game.resultAnim, true);
      } else {
        Game.resultLabels[8] = Game.getText(501);
      }
      Game.resultRows[8] = 229;

      Game.resultLabels[9] = Game.getText(503);
      Game.resultValues[9] = Engine.formatNumber(Game.scoreDelta, Game.numberFormat);
      Game.resultRows[9] = 255;

      Game.resultLabels[10] = Game.getText(504);
      Game.resultValues[10] = Engine.formatNumber(Game.savedPoints, Game.numberFormat);
      Game.resultRows[10] = 274;
    }

    Game.revealDelay = 600;
    Game.revealTimer = 0;
    Game.coinCount = 0;
    Game.coinsShown = 0;
    Game.skipReveal = false;

    // one coin per started 18 pixels of value text
    for (int i = 0; i < Game.resultLabels.length; i++)
    {
      if (Game.resultValues[i] != null) {
        Game.fonts[2].measureText(Game.resultValues[i], null);
        int width = Font.measuredWidth;
        // A value 40 pixels wide gets (40 + 17) / 18 = 3 coins. Font.measuredWidth holds the last
        // measurement, so it is read straight after measureText.
        Game.coinCount += (width + 18 - 1) / 18;
      }
    }
    Game.coinSprites = new Sprite[Game.coinCount];
    for (int i = 0; i < Game.coinCount; i++) {
      Game.coinSprites[i] = new Sprite(Game.fonts[24], 0, 0);
      Game.coinSprites[i].setAnimation(Engine.randomRange(0, 5), -1);
    }
    int index = 0;
    // Measures the same strings again, so this pass fills exactly coinCount sprites. Coins for a
    // row are laid right to left from valueX - 9, 18 pixels apart.
    for (int row = 0; row < Game.resultLabels.length; row++)
    {
      if (Game.resultValues[row] != null) {
        Game.fonts[2].measureText(Game.resultValues[row], null);
        int width = Font.measuredWidth;
        int coins = (width + 18 - 1) / 18;

        int coinX = Metrics.valueX - 9;

        for (int i = 0; i < coins; i++) {
          Sprite coin = Game.coinSprites[(index++)];

          coin.posX = (coinX); 

          coin.posY = (Game.resultRows[row]);
          coinX -= 18;
        }
      }
    }
  }

  /**
   * Entries are nulled but the coinSprites array keeps its length.
   */
  static final void clearResultScreen() {
    Game.resultLabels = null;
    Game.resultValues = null;
    Game.resultRows = null;

    for (int i = 0; i < Game.coinSprites.length; i++) {
      Game.coinSprites[i] = null;
    }
    Effects.release(Game.resultAnim);
  }

  /**
   * Nothing reacts for 600 ms. After that, coins appear one by one every 2000 / coinCount ms, so 8
   * coins appear 250 ms apart. Key 5 or 11 skips ahead: the timer is held at -1, and two coins
   * appear per frame. Once every coin is shown, key 5 or 11 returns true. An interruption sets
   * nextState 11 but the update still completes.
   */
  static final boolean updateResultScreen() {
    Game.resetKeys();
    Game.resultAnim.tick();
    boolean done = false;
    Game.revealDelay -= Engine.frameTime;

    for (int i = 0; i < Game.coinSprites.length; i++) {
      Game.coinSprites[i].update(Engine.frameTime);
    }

    if (Game.isInterrupted())
    {
      Game.nextState = 11;
    }

    Game.showSkipHint = false;

    if (!Game.skipReveal) {
      Game.showSkipHint = true;
    }

    if (Game.revealDelay < 0) {
      int pressed = Game.getPressedKey();

      Game.getDirectionKey();

      Game.revealTimer -= Engine.frameTime;

      if (Game.skipReveal)
      {
        Game.revealTimer = -1;
      }

      if ((pressed == 5) || (pressed == 11)) {
        Game.resetKeys();
        Game.skipReveal = true;
      }

      if (Game.coinsShown < Game.coinCount) {
        if (Game.revealTimer < 0) {
          Game.coinSprites[Game.coinsShown].setSheet(Game.fonts[34]);
          Game.coinSprites[Game.coinsShown].setAnimation(0, 1);

          Game.revealTimer = (2000 / Game.coinCount);
          Game.coinsShown += 1;
          Game.playSound(17);

          if ((Game.skipReveal) && (Game.coinsShown < Game.coinCount)) {
            Game.coinSprites[Game.coinsShown].setSheet(Game.fonts[34]);
            Game.coinSprites[Game.coinsShown].setAnimation(0, 1);

            Game.revealTimer = (2000 / Game.coinCount);
            Game.coinsShown += 1;
          }
        }
      }
      else if ((pressed == 5) || (pressed == 11)) {
        done = true;
      }
    }
    return done;
  }

  private static void drawResults()
  {
    // The labels and values are redrawn into the offscreen image only on a redraw request or
    // engine redraw. The coins are painted on top on every call, until each one's animation
    // finishes.
    if ((Game.isRedrawRequested()) || (Engine.needsRedraw)) {
      Engine.setTarget(Game.offscreenGraphics);

      Game.offscreenGraphics.setColor(0);
      Game.offscreenGraphics.fillRect(0, 0, Game.offscreenImage.getWidth(), Game.offscreenImage.getHeight());

      Game.drawTitle(Game.getText(494));

      for (int i = 0; i < Game.resultLabels.length; i++) {
        if (Game.resultLabels[i] != null) {
          ResourceLoader.drawTextLine(10, Game.resultRows[i], Game.resultLabels[i], 2, 2, Graphics.LEFT, 0);
        }
        if (Game.resultValues[i] != null) {
          ResourceLoader.drawTextLine(Metrics.valueX, Game.resultRows[i], Game.resultValues[i], 2, 2, Graphics.RIGHT, 1);
        }
      }
      Game.resultAnim.draw();

      Engine.setTarget(null);
      Engine.gfx.drawImage(Game.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      Game.redrawRequested = false;
    }

    for (int i = 0; i < Game.coinSprites.length; i++) {
      if (!Game.coinSprites[i].isFinished())
        Game.coinSprites[i].paint();
    }
  }

  /**
   * Builds a 6 by 5 grid of 30 level sprites from layout rows fStart to fStart + 29 and their
   * frame points in fonts[33]. The starting selection 17 maps to row 3, column 2.
   */
  public static void initLevelGrid() {
    Game.scrollX = 0;
    Game.gridRows = 6;
    Game.gridCols = 5;
    Game.scrollSpeed = 600;
    Game.gridBackground = new Sprite(Game.fonts[33], 0, 0);
    Game.gridBackground.setAnimation(0, -1);
    Game.cursorSprite = new Sprite(Game.fonts[8], 0, 0);
    Game.gridRow = (Game.selectedIndex / Game.gridCols);
    Game.gridCol = (Game.selectedIndex % Game.gridCols);
    Game.levelSprites = new Sprite[(Game.gridCols * Game.gridRows)];
    int fStart = ResourceLoader.getFirstItemIndex(Game.currentLayout);
    for (int i = 0; i < Game.gridRows; i++) {
      for (int j = 0; j < Game.gridCols; j++) {
        int index = i * Game.gridCols + j;
        short kind = Game.screenLayouts[Game.currentLayout][(index + fStart)][7];
        Game.fonts[33].getFramePoint(0, 0, index, Game.tempRect, 0);
        Game.levelSprites[index] = new Sprite(Game.fonts[8], Game.tempRect[0], Game.tempRect[1]);
        // Per row: 39 + kind * 7 (locked) while the row's achievement is 0, else 38 + kind * 7.
        if (getRowAchievement(i) == 0)
          Game.levelSprites[index].setAnimation(39 + kind * 7, -1);
        else
          Game.levelSprites[index].setAnimation(38 + kind * 7, -1);
      }
    }
  }

  public static int getRowAchievement(int row)
  {
    // Grid row r opens with achievement BonusGrid.order[r].
    return Game.achievements[BonusGrid.order[row]];
  }

  /**
   * Stops at the first match. Returns false for an achievement that opens no row.
   */
  public static boolean opensGridRow(int achievement) {
    boolean found = false;
    for (int i = 0; (i < BonusGrid.order.length) && (!found); i++) {
      if (BonusGrid.order[i] == achievement)
        found = true;
    }
    return found;
  }

  public static void drawLevelGrid() {
    Game.gridBackground.paint();

    for (int i = 0; i < Game.levelSprites.length; i++) {
      Game.levelSprites[i].paint();
    }
    Game.cursorSprite.paint();

    int y = -1;
    // Rows are chained through the returned y, starting from -1. The counter reads the selected
    // level out of 30: index 4 shows "5/30". Text 50 + gridRow appears only while that row's
    // achievement is 0.
    y = ResourceLoader.drawNextTextRow(0, y, Game.getText(Game.titleTextId), true);
    y = ResourceLoader.drawNextTextRow(0, y, Game.getText(203) + " " + (Game.selectedIndex + 1) + "/" + Game.gridCols * Game.gridRows, false);
    if (getRowAchievement(Game.gridRow) == 0)
      y = ResourceLoader.drawNextTextRow(0, y, Game.getText(50 + Game.gridRow), false);
    Game.drawGridOverlay();
  }

  /** Sets the colour (ARGB) that the next full-screen fill of a background row uses. */
  public static void setOverlayColor(int color, int unused) {
    Game.setFillColor(color);
  }
}
