import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet (frames, animations and palettes) that also draws text with the device font.
 * The game ships placeholder art: a frame paints as a filled box in its palette colour with a
 * 1-px darker outline, and text uses javax.microedition.lcdui.Font in the palette's colour 0.
 *
 * Binary sheet format, all values big-endian, read by load(data, offset):
 *
 *   u8   text size                  0 small, 1 medium, 2 large (bold)
 *   u8   palette count P
 *   P x  { u8 colour count C; C x { u8 red, u8 green, u8 blue } }
 *   u16  frame count F
 *   F x  { s16 width, s16 height, s16 anchorX, s16 anchorY,
 *          u8 colour index, u8 point count N, N x { s16 x, s16 y } }
 *   u16  animation count A
 *   A x  { u16 frame count K; K x { u16 frame id, u16 duration ms } }
 *
 * Frame boxes are drawn with their top-left at (x - anchorX, y - anchorY). Points are relative
 * to the anchor. Colour 0 of a palette is the text colour. tools/SheetWriter.java produces this
 * format from a readable text description.
 */
public class Font {
  /** Widest line in pixels of the last measureText call. */
  public static int measuredWidth;
  /** Total height in pixels of the last measureText call (line height + spacing per line). */
  public static int measuredHeight;

  /** Number of entries in palette 0: the bound for per-line palette ranges. */
  public int lineCount;

  private static final int LINE_SPACING = 2;
  private static final int DEFAULT_DURATION = 200;

  private int textSize = 1;
  private javax.microedition.lcdui.Font deviceFont;

  private int[][] palettes = new int[0][];
  private int currentPalette;

  private short[] frameW = new short[0];
  private short[] frameH = new short[0];
  private short[] frameAX = new short[0];
  private short[] frameAY = new short[0];
  private byte[] frameColour = new byte[0];
  private short[][] framePoints = new short[0][];

  private int[][] animFrames = new int[0][];
  private int[][] animDurations = new int[0][];

  public Font() {
  }

  public void load(byte[] data, int offset) {
    int p = offset;
    textSize = data[p++] & 0xff;
    if (textSize > 2)
      textSize = 2;

    int paletteCount = data[p++] & 0xff;
    palettes = new int[paletteCount][];
    for (int i = 0; i < paletteCount; i++) {
      int n = data[p++] & 0xff;
      int[] pal = new int[n];
      for (int j = 0; j < n; j++) {
        pal[j] = ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff);
        p += 3;
      }
      palettes[i] = pal;
    }
    lineCount = paletteCount > 0 ? palettes[0].length : 0;

    int frameCount = readU16(data, p);
    p += 2;
    frameW = new short[frameCount];
    frameH = new short[frameCount];
    frameAX = new short[frameCount];
    frameAY = new short[frameCount];
    frameColour = new byte[frameCount];
    framePoints = new short[frameCount][];
    for (int i = 0; i < frameCount; i++) {
      frameW[i] = (short) readU16(data, p);
      frameH[i] = (short) readU16(data, p + 2);
      frameAX[i] = (short) readU16(data, p + 4);
      frameAY[i] = (short) readU16(data, p + 6);
      frameColour[i] = data[p + 8];
      int n = data[p + 9] & 0xff;
      p += 10;
      short[] pts = new short[n << 1];
      for (int j = 0; j < pts.length; j++) {
        pts[j] = (short) readU16(data, p);
        p += 2;
      }
      framePoints[i] = pts;
    }

    int animCount = readU16(data, p);
    p += 2;
    animFrames = new int[animCount][];
    animDurations = new int[animCount][];
    for (int i = 0; i < animCount; i++) {
      int n = readU16(data, p);
      p += 2;
      int[] ids = new int[n];
      int[] durations = new int[n];
      for (int j = 0; j < n; j++) {
        ids[j] = readU16(data, p);
        durations[j] = readU16(data, p + 2);
        p += 4;
      }
      animFrames[i] = ids;
      animDurations[i] = durations;
    }

    currentPalette = 0;
    deviceFont = null;
  }

  private static int readU16(byte[] data, int p) {
    return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
  }

  // ---------------------------------------------------------------------------------------------
  // Palettes

  /** Forces palette s as the current palette (wrapped like setPalette). */
  public void setLockedState(int s) {
    setPalette(s);
  }

  /**
   * Asked for by the sheet loaders; adds nothing, since every sheet stores its own palettes.
   * `extra` is unused.
   */
  public void addPaletteRange(int palette, int from, int to, int extra) {
  }

  /** Asked for by the sheet loaders; adds nothing, since every sheet stores its own palettes. */
  public void addPaletteEntry(int palette, int id) {
  }

  /** Asked for by the sheet loaders; there is nothing to build, the palettes are as loaded. */
  public void buildPalettes() {
  }

  public int getPalette() {
    return currentPalette;
  }

  public void setPalette(int p) {
    int n = palettes.length;
    if (n <= 0) {
      currentPalette = 0;
      return;
    }
    p %= n;
    if (p < 0)
      p += n;
    currentPalette = p;
  }

  private int colour(int index) {
    if (palettes.length == 0)
      return index == 0 ? 0xffffff : 0x808080;
    int[] pal = palettes[currentPalette < palettes.length ? currentPalette : 0];
    if (pal.length == 0)
      return 0x808080;
    if (index < 0)
      index = 0;
    return pal[index % pal.length];
  }

  // ---------------------------------------------------------------------------------------------
  // Frames and animations

  public void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
    if (g == null || frame < 0 || frame >= frameW.length)
      return;
    int w = frameW[frame];
    int h = frameH[frame];
    if (w <= 0 || h <= 0)
      return;
    int left = x - frameAX[frame];
    int top = y - frameAY[frame];
    int col = colour(frameColour[frame] & 0xff);
    g.setColor(col);
    g.fillRect(left, top, w, h);
    if (w > 2 && h > 2) {
      g.setColor((col >> 1) & 0x7f7f7f);
      g.drawRect(left, top, w - 1, h - 1);
    }
  }

  public void paintAnimFrame(Graphics g, int anim, int frameIdx, int x, int y, int a, int b, int c) {
    drawFrame(g, animFrame(anim, frameIdx), x, y, a, b, c);
  }

  public void getAnimFrameRect(int anim, int frameIdx, int part, int[] out, int outOff, boolean flag) {
    int frame = animFrame(anim, frameIdx);
    int x = 0;
    int y = 0;
    int w = 0;
    int h = 0;
    if (frame >= 0 && frame < frameW.length) {
      x = -frameAX[frame];
      y = -frameAY[frame];
      w = frameW[frame];
      h = frameH[frame];
      if (part == 1) {
        short[] pts = framePoints[frame];
        if (pts.length >= 4) {
          x = pts[0];
          y = pts[1];
          w = pts[2];
          h = pts[3];
        } else {
          x += 4;
          y += 4;
          w = Math.max(0, w - 8);
          h = Math.max(0, h - 8);
        }
      }
    }
    out[outOff] = x;
    out[outOff + 1] = y;
    out[outOff + 2] = w;
    out[outOff + 3] = h;
  }

  public void getModulePosition(int frame, int point, int[] out, int outOff) {
    int px = 0;
    int py = 0;
    if (frame >= 0 && frame < framePoints.length && point >= 0) {
      short[] pts = framePoints[frame];
      if ((point << 1) + 1 < pts.length) {
        px = pts[point << 1];
        py = pts[(point << 1) + 1];
      }
    }
    out[outOff] = px;
    out[outOff + 1] = py;
  }

  public void getFramePoint(int anim, int frameIdx, int point, int[] out, int outOff) {
    getModulePosition(animFrame(anim, frameIdx), point, out, outOff);
  }

  /** Number of frames in animation anim (1 for a missing animation). Used by Sprite. */
  int animLength(int anim) {
    if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0)
      return 1;
    return animFrames[anim].length;
  }

  /** Duration in ms of frame frameIdx of animation anim. Used by Sprite. */
  int animDuration(int anim, int frameIdx) {
    if (anim < 0 || anim >= animDurations.length || animDurations[anim].length == 0)
      return DEFAULT_DURATION;
    int[] d = animDurations[anim];
    if (frameIdx < 0)
      frameIdx = 0;
    return d[frameIdx % d.length];
  }

  /** Frame id shown at (anim, frameIdx), or -1 if the animation does not exist. */
  private int animFrame(int anim, int frameIdx) {
    if (anim < 0 || anim >= animFrames.length)
      return -1;
    int[] ids = animFrames[anim];
    if (ids.length == 0)
      return 0;
    if (frameIdx < 0)
      frameIdx = 0;
    return ids[frameIdx % ids.length];
  }

  // ---------------------------------------------------------------------------------------------
  // Text

  public int getLineHeight() {
    return deviceFont().getHeight();
  }

  public int getLineSpacing() {
    return LINE_SPACING;
  }

  public void measureText(String s, int[] out) {
    int width = 0;
    int lines = 0;
    if (s != null) {
      int start = 0;
      while (true) {
        int end = s.indexOf('\n', start);
        if (end < 0)
          end = s.length();
        int w = textWidth(s, start, end);
        if (w > width)
          width = w;
        lines++;
        if (end >= s.length())
          break;
        start = end + 1;
      }
    }
    measuredWidth = width;
    measuredHeight = lines * (getLineHeight() + getLineSpacing());
    if (out != null) {
      out[0] = measuredWidth;
      out[1] = measuredHeight;
    }
  }

  public void drawText(Graphics g, String s, int x, int y, int anchor, boolean flag) {
    drawString(g, s, x, y, anchor);
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor) {
    if (g == null || s == null)
      return;
    int lines = 1;
    for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
      lines++;
    int step = getLineHeight() + getLineSpacing();
    int top = blockTop(y, lines * step - getLineSpacing(), anchor);
    prepare(g);
    int start = 0;
    for (int i = 0; i < lines; i++) {
      int end = s.indexOf('\n', start);
      if (end < 0)
        end = s.length();
      drawLine(g, s, start, end, x, top + i * step, anchor);
      start = end + 1;
    }
  }

  public void drawBytes(Graphics g, byte[] text, int x, int y, int anchor) {
    if (text == null)
      return;
    char[] chars = new char[text.length];
    for (int i = 0; i < text.length; i++)
      chars[i] = (char) (text[i] & 0xff);
    drawString(g, new String(chars), x, y, anchor);
  }

  public String wrapText(String s, int width) {
    if (s == null)
      return null;
    short[] breaks = getLineBreaks(s, width);
    StringBuffer sb = new StringBuffer(s.length() + 8);
    for (int i = 0; i < breaks[0]; i++) {
      if (i > 0)
        sb.append('\n');
      sb.append(s.substring(breaks[1 + (i << 1)], breaks[2 + (i << 1)]));
    }
    return sb.toString();
  }

  /**
   * Layout: [0] = number of lines n, then n pairs (start, end) of char offsets into s, end
   * exclusive. Lines split at '\n' and wrap at spaces so none is wider than width (a word wider
   * than width is split between characters). A width of 0 or less only splits at '\n'.
   */
  public short[] getLineBreaks(String s, int width) {
    if (s == null)
      s = "";
    int[] tmp = new int[16];
    int count = 0;
    int len = s.length();
    int ps = 0;
    while (true) {
      int pe = s.indexOf('\n', ps);
      if (pe < 0)
        pe = len;
      if (pe == ps || width <= 0) {
        tmp = addLine(tmp, count++, ps, pe);
      } else {
        int pos = ps;
        while (pos < pe) {
          int best = -1;
          int j = pos;
          while (j < pe) {
            int k = j;
            while (k < pe && s.charAt(k) == ' ')
              k++;
            while (k < pe && s.charAt(k) != ' ')
              k++;
            if (textWidth(s, pos, k) > width)
              break;
            best = k;
            j = k;
          }
          if (best < 0) {
            best = pos + 1;
            while (best < pe && textWidth(s, pos, best + 1) <= width)
              best++;
          }
          int lineEnd = best;
          while (lineEnd > pos && s.charAt(lineEnd - 1) == ' ')
            lineEnd--;
          tmp = addLine(tmp, count++, pos, lineEnd);
          pos = best;
          while (pos < pe && s.charAt(pos) == ' ')
            pos++;
        }
      }
      if (pe >= len)
        break;
      ps = pe + 1;
    }
    short[] breaks = new short[1 + (count << 1)];
    breaks[0] = (short) count;
    for (int i = 0; i < count << 1; i++)
      breaks[1 + i] = (short) tmp[i];
    return breaks;
  }

  public void drawPage(Graphics g, String s, short[] breaks, int x, int y, int firstLine, int lineCount, int anchor, int unused) {
    if (g == null || s == null || breaks == null || breaks.length == 0)
      return;
    int total = breaks[0];
    if (firstLine < 0)
      firstLine = 0;
    // A box too short for one line still shows its first line.
    if (lineCount < 1)
      lineCount = 1;
    int last = Math.min(total, firstLine + lineCount);
    int lines = last - firstLine;
    if (lines <= 0)
      return;
    int step = getLineHeight() + getLineSpacing();
    int top = blockTop(y, lines * step - getLineSpacing(), anchor);
    prepare(g);
    int len = s.length();
    for (int i = 0; i < lines; i++) {
      int li = firstLine + i;
      int start = Math.min(breaks[1 + (li << 1)], len);
      int end = Math.min(breaks[2 + (li << 1)], len);
      if (start < 0 || end < start)
        continue;
      drawLine(g, s, start, end, x, top + i * step, anchor);
    }
  }

  private static int[] addLine(int[] tmp, int index, int start, int end) {
    if ((index << 1) + 2 > tmp.length) {
      int[] grown = new int[tmp.length << 1];
      System.arraycopy(tmp, 0, grown, 0, tmp.length);
      tmp = grown;
    }
    tmp[index << 1] = start;
    tmp[(index << 1) + 1] = end;
    return tmp;
  }

  private static int blockTop(int y, int height, int anchor) {
    if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
      return y - height;
    if ((anchor & Graphics.VCENTER) != 0)
      return y - (height >> 1);
    return y;
  }

  private void prepare(Graphics g) {
    g.setColor(colour(0));
    g.setFont(deviceFont());
  }

  private void drawLine(Graphics g, String s, int start, int end, int x, int top, int anchor) {
    if (end <= start)
      return;
    String line = s.substring(start, end);
    int w = textWidth(s, start, end);
    int left = x;
    if ((anchor & Graphics.RIGHT) != 0)
      left = x - w;
    else if ((anchor & Graphics.HCENTER) != 0)
      left = x - (w >> 1);
    g.drawString(line, left, top, Graphics.TOP | Graphics.LEFT);
  }

  private int textWidth(String s, int start, int end) {
    if (end <= start)
      return 0;
    return deviceFont().substringWidth(s, start, end - start);
  }

  private javax.microedition.lcdui.Font deviceFont() {
    if (deviceFont == null) {
      int size = javax.microedition.lcdui.Font.SIZE_MEDIUM;
      if (textSize == 0)
        size = javax.microedition.lcdui.Font.SIZE_SMALL;
      else if (textSize == 2)
        size = javax.microedition.lcdui.Font.SIZE_LARGE;
      int style = textSize == 2 ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN;
      deviceFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
    }
    return deviceFont;
  }
}
