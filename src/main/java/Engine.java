/*
 * Runs the game: a single thread calls Game.init once, then each frame gathers the input events
 * that have arrived, runs Game.update, has the canvas paint through Game.paint, and clears the
 * one-frame input flags. Update and paint take the same lock, so a paint never sees half an
 * update. The game code draws through the static gfx, which paint points at the canvas Graphics
 * and setTarget can redirect. A resource pack must be opened with openPack before readResource is
 * used.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its main loop, plus the static helpers the game code calls: drawing on the
 * current Graphics, input flags, fixed-point maths, number formatting, resource packs and the
 * record store.
 */
public class Engine extends Canvas implements Runnable {
  public static Engine instance;
  public static javax.microedition.midlet.MIDlet midlet;
  public static boolean running = true;

  public static Graphics gfx;
  /**
   * Defaults until the first paint reads the real canvas size.
   */
  public static int width = 240;
  public static int height = 400;
  /**
   * Milliseconds since the previous frame, kept within 1..200 by run.
   */
  public static int frameTime = 45;
  public static boolean needsRedraw;
  public static Image backdrop;
  public static byte[][] mimeTypes;

  // Angles: angleUnit units make a full circle, baseAngle is a quarter circle.
  public static int angleUnit = 1024;
  public static int baseAngle = 256;

  // Input, indexed by internal key code.
  public static boolean[] keyHeld = new boolean[128];
  /**
   * True for one frame only, the frame after the press; keyHeld stays true from press to release.
   */
  public static boolean[] keyPressed = new boolean[128];
  public static int pointerX, pointerY, pressX, pressY;
  public static boolean pointerDown, pointerReleased;

  static final int FRAME_MS = 45;
  private static final int MOVE_HELD = 127;

  private static Graphics canvasGfx;
  private static boolean initDone;
  /**
   * Held by the loop thread during beginFrame/update and clearInput, and by the platform's paint
   * thread during paint.
   */
  private static final Object lock = new Object();
  private static final Random random = new Random();
  private static int[] cosTable;
  private static byte[] pack;
  private static int[] packOffsets;

  public Engine() {
    instance = this;
    setFullScreenMode(true);
  }

  /**
   * Needs instance, which the constructor sets, so the canvas must be built first.
   */
  static void start() {
    running = true;
    new Thread(instance).start();
  }

  public void run() {
    // A throwing Game.init is only printed; the loop still starts.
    if (!initDone) {
      try {
        Game.init();
      } catch (Throwable t) {
        t.printStackTrace();
      }
      initDone = true;
    }
    long last = System.currentTimeMillis();
    while (running) {
      long start = System.currentTimeMillis();
      int dt = (int) (start - last);
      last = start;
      frameTime = dt < 1 ? 1 : (dt > 200 ? 200 : dt);
      synchronized (lock) {
        beginFrame();
        try {
          Game.update();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
      // Outside the lock: serviceRepaints waits for paint, which takes the lock on another thread,
      // so holding it here would block both.
      repaint();
      serviceRepaints();
      synchronized (lock) {
        // Cleared only after the paint, so both update and paint of a frame see the same presses.
        clearInput();
      }
      long used = System.currentTimeMillis() - start;
      try {
        // Pads the frame to FRAME_MS; a frame of 30 ms sleeps 15, and a slower one still sleeps 1
        // ms to yield.
        Thread.sleep(used < FRAME_MS ? FRAME_MS - used : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void paint(Graphics g) {
    synchronized (lock) {
      gfx = g;
      canvasGfx = g;
      width = getWidth();
      height = getHeight();
      // Until Game.init has finished, the screen is only filled black.
      if (!initDone) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        return;
      }
      try {
        Game.paint();
      } catch (Throwable t) {
        t.printStackTrace();
      }
      // Undoes any setTarget that Game.paint left pointing at an off-screen image.
      gfx = canvasGfx;
    }
  }

  protected void hideNotify() {
    Game.interrupted = true;
  }

  protected void showNotify() {
  }

  // ---- input ----

  /** Fills codes with the internal codes of a MIDP key event and returns how many. */
  private int mapKey(int keyCode, int[] codes) {
    // At most three codes are written, so callers' arrays of four suffice. For example key '5'
    // (code 53) gives 11, 53 and 9.
    int n = 0;
    if (keyCode >= 48 && keyCode <= 57) {
      int digit = keyCode - 48;
      codes[n++] = digit + 6;
      codes[n++] = keyCode;
      if (digit == 5) codes[n++] = 9;
      if (digit == 6) codes[n++] = MOVE_HELD;
      return n;
    }
    if (keyCode == 42 || keyCode == 35) {
      codes[n++] = keyCode;
      return n;
    }
    if (keyCode == -6) {
      codes[n++] = 18;
      return n;
    }
    if (keyCode == -7 || keyCode == -8) {
      codes[n++] = 72;
      return n;
    }
    // getGameAction throws IllegalArgumentException for a code that isn't a key; action stays 0
    // and no codes are given.
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
    }
    if (action == UP) {
      codes[n++] = 8;
    } else if (action == DOWN) {
      codes[n++] = 14;
    } else if (action == LEFT) {
      codes[n++] = 3;
      codes[n++] = MOVE_HELD;
    } else if (action == RIGHT) {
      codes[n++] = 4;
      codes[n++] = MOVE_HELD;
    } else if (action == FIRE) {
      codes[n++] = 5;
      codes[n++] = 9;
    }
    return n;
  }

  protected void keyPressed(int keyCode) {
    int[] codes = new int[4];
    int n = mapKey(keyCode, codes);
    for (int i = 0; i < n; i++) {
      if (codes[i] == MOVE_HELD) {
        // the arrows count as "move held" (10) while down, but a press of 10 means left
        keyHeld[10] = true;
        continue;
      }
      keyHeld[codes[i]] = true;
      pendingPressed[codes[i]] = true;
    }
  }

  protected void keyReleased(int keyCode) {
    int[] codes = new int[4];
    int n = mapKey(keyCode, codes);
    for (int i = 0; i < n; i++) {
      // Only held flags are cleared; press flags last until clearInput anyway.
      keyHeld[codes[i] == MOVE_HELD ? 10 : codes[i]] = false;
    }
  }

  protected void pointerPressed(int x, int y) {
    pendingDown = true;
    // pressX/pressY keep where the touch began while pointerX/pointerY follow drags.
    pointerX = pressX = x;
    pointerY = pressY = y;
  }

  protected void pointerDragged(int x, int y) {
    pointerX = x;
    pointerY = y;
  }

  protected void pointerReleased(int x, int y) {
    pendingRelease = true;
    pointerX = x;
    pointerY = y;
  }

  static boolean wasPressed(int code) {
    return keyPressed[code];
  }

  // Events that arrive during a frame wait for the next one, so that its update and its paint
  // both see them.
  private static boolean[] pendingPressed = new boolean[128];
  private static boolean pendingRelease, pendingDown;

  static void beginFrame() {
    for (int i = 0; i < keyPressed.length; i++) {
      keyPressed[i] |= pendingPressed[i];
      pendingPressed[i] = false;
    }
    // a touch is down for at least one frame; a release that came with it ends the next frame
    if (pendingDown) {
      pointerDown = true;
      pendingDown = false;
    } else if (pendingRelease) {
      pointerDown = false;
      pointerReleased = true;
      pendingRelease = false;
    }
  }

  static void clearInput() {
    for (int i = 0; i < keyPressed.length; i++) keyPressed[i] = false;
    pointerReleased = false;
  }

  // ---- drawing ----

  static void setTarget(Graphics g) {
    // null goes back to the canvas Graphics of the current paint.
    gfx = g != null ? g : canvasGfx;
  }

  static void setClip(int x, int y, int w, int h) {
    gfx.setClip(x, y, w, h);
  }

  static void fillRect(int x, int y, int w, int h) {
    gfx.fillRect(x, y, w, h);
  }

  static void drawLine(int x1, int y1, int x2, int y2) {
    gfx.drawLine(x1, y1, x2, y2);
  }

  static void drawRect(int x, int y, int w, int h) {
    gfx.drawRect(x, y, w, h);
  }

  static void drawBuffer(Image src, Image dst) {
    if (src == null || dst == null) return;
    // dst must be a mutable Image, since getGraphics on an immutable one throws.
    dst.getGraphics().drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  // ---- maths and formatting ----

  static int randomRange(int lo, int hi) {
    // hi is exclusive: randomRange(0, 6) gives 0..5, and randomRange(3, 3) gives 3.
    if (hi <= lo) return lo;
    return lo + random.nextInt(hi - lo);
  }

  static int toPixels(int v) {
    // Values carry 8 fraction bits: 640 gives 2, and -1 gives -1 since the shift rounds down.
    return v >> 8;
  }

  /**
   * Returns cosine scaled by 256, from a table built on the first call. With 1024 units,
   * cosFix(256) is 0, cosFix(512) is -256, and cosFix(-256) wraps to 768, giving 0.
   */
  static int cosFix(int a) {
    int unit = angleUnit;
    if (cosTable == null) {
      int[] t = new int[unit];
      for (int i = 0; i < unit; i++) {
        t[i] = (int) Math.floor(Math.cos(i * 2 * Math.PI / unit) * 256 + 0.5);
      }
      cosTable = t;
    }
    a %= unit;
    if (a < 0) a += unit;
    return cosTable[a];
  }

  static String formatNumber(int value, int format) {
    // Widened to long first so Integer.MIN_VALUE still has a positive magnitude.
    String digits = Long.toString(Math.abs((long) value));
    if (format == 1) {
      StringBuffer sb = new StringBuffer();
      int len = digits.length();
      for (int i = 0; i < len; i++) {
        // A comma goes where a multiple of three digits remains: "1234" has length 4, so one goes
        // before index 1, giving "1,234".
        if (i > 0 && (len - i) % 3 == 0) sb.append(',');
        sb.append(digits.charAt(i));
      }
      digits = sb.toString();
    }
    return value < 0 ? "-" + digits : digits;
  }

  static int getInt(byte[] b, int off) {
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
        | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  /**
   * Big-endian like getInt; the returned offset lets several writes be chained.
   */
  static int putInt(byte[] b, int off, int v) {
    b[off] = (byte) (v >> 24);
    b[off + 1] = (byte) (v >> 16);
    b[off + 2] = (byte) (v >> 8);
    b[off + 3] = (byte) v;
    return off + 4;
  }

  static void tickTimers(int dt) {
    // Each Game.timers entry counts up by dt ms.
    for (int i = 0; i < Game.timers.length; i++) Game.timers[i] += dt;
  }

  // ---- resource packs ----

  /** Opens the pack file path from the jar and reads it into memory. */
  static void openPack(String path) {
    // Cleared first, so a failed open leaves no pack open.
    pack = null;
    packOffsets = null;
    InputStream in = Engine.class.getResourceAsStream(path);
    if (in == null) throw new RuntimeException("missing resource pack " + path);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int r;
      while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
      byte[] data = out.toByteArray();
      // Layout is an int count n, then n int entry lengths, then the entries back to back. With n
      // = 2 and lengths 10 and 5 the offsets are {12, 22, 27}, and entry i spans offsets[i] to
      // offsets[i + 1].
      int n = getInt(data, 0);
      int[] offsets = new int[n + 1];
      offsets[0] = 4 + 4 * n;
      for (int i = 0; i < n; i++) offsets[i + 1] = offsets[i] + getInt(data, 4 + 4 * i);
      pack = data;
      packOffsets = offsets;
    } catch (IOException e) {
      throw new RuntimeException("cannot read resource pack " + path + ": " + e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  /** Returns a copy of entry index of the open pack. */
  static byte[] readResource(int index) {
    if (index < 0 || index >= packOffsets.length - 1) throw new RuntimeException("bad resource index " + index);
    int len = packOffsets[index + 1] - packOffsets[index];
    byte[] b = new byte[len];
    // A copy, so callers may change it without touching the pack.
    System.arraycopy(pack, packOffsets[index], b, 0, len);
    return b;
  }

  static void closeResource() {
    pack = null;
    packOffsets = null;
  }

  // ---- record store ----

  static void saveRecord(String name, byte[] data) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, true);
      // The store keeps one record, id 1: overwritten when present, added to a new store
      // otherwise. Failures are only printed.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }

  static byte[] loadRecord(String name) {
    RecordStore rs = null;
    try {
      // false does not create the store, so a missing store gives null, like any other failure.
      rs = RecordStore.openRecordStore(name, false);
      return rs.getRecord(1);
    } catch (Exception e) {
      return null;
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }
}
