import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An animated instance of a sprite sheet (Font) at a screen position. The static part is the
 * game's sound player: one javax.microedition.media Player per slot.
 */
public class Sprite {
  public int posX;
  public int posY;
  public Font sheet;
  public int animIndex;
  public int frameIndex;

  private int elapsed;
  private int loops = -1;
  private int loopsDone;
  private boolean finished;

  private static Player[] players = new Player[0];
  private static int volume = 100;

  public Sprite(Font sheet, int x, int y) {
    this.sheet = sheet;
    posX = x;
    posY = y;
  }

  /** Starts animation anim; loops -1 repeats forever, n > 0 plays n times then stops. */
  public void setAnimation(int anim, int loops) {
    animIndex = anim;
    frameIndex = 0;
    elapsed = 0;
    loopsDone = 0;
    finished = false;
    this.loops = loops;
  }

  public void update(int dt) {
    if (finished || sheet == null || dt <= 0)
      return;
    int n = sheet.animLength(animIndex);
    if (frameIndex >= n)
      frameIndex = 0;
    if (loops < 0) {
      // Forever: skip whole cycles so a long dt does not spin.
      int cycle = 0;
      for (int i = 0; i < n; i++)
        cycle += Math.max(1, sheet.animDuration(animIndex, i));
      if (elapsed + dt > cycle)
        dt %= cycle;
    }
    elapsed += dt;
    while (true) {
      int d = Math.max(1, sheet.animDuration(animIndex, frameIndex));
      if (elapsed < d)
        return;
      elapsed -= d;
      if (frameIndex + 1 < n) {
        frameIndex++;
      } else if (loops < 0) {
        frameIndex = 0;
      } else {
        loopsDone++;
        if (loopsDone >= Math.max(1, loops)) {
          finished = true;
          elapsed = 0;
          return;
        }
        frameIndex = 0;
      }
    }
  }

  public boolean isFinished() {
    return finished;
  }

  /** Changes the sheet and keeps the current animation state. */
  public void setSheet(Font sheet) {
    this.sheet = sheet;
  }

  public void paint() {
    if (sheet == null || Engine.gfx == null)
      return;
    sheet.paintAnimFrame(Engine.gfx, animIndex, frameIndex, posX, posY, 0, 0, 0);
  }

  // ---------------------------------------------------------------------------------------------
  // Sound

  /** Creates n empty sound slots, closing any players loaded before. */
  public static void allocateChannels(int n) {
    for (int i = 0; i < players.length; i++)
      close(i);
    players = new Player[Math.max(0, n)];
  }

  /** Sets the volume 0..100 for every loaded player and for later plays. */
  public static void setVolume(int v) {
    volume = Math.max(0, Math.min(100, v));
    for (int i = 0; i < players.length; i++)
      applyVolume(players[i]);
  }

  /**
   * Creates and realizes a player for slot from data, with mime type Engine.mimeTypes[type]. Any
   * failure leaves the slot empty.
   */
  public static void loadSound(byte[] data, int type, int slot, boolean flag) {
    if (slot < 0)
      return;
    if (slot >= players.length) {
      Player[] grown = new Player[slot + 1];
      System.arraycopy(players, 0, grown, 0, players.length);
      players = grown;
    }
    close(slot);
    Player p = null;
    try {
      String mime = new String(Engine.mimeTypes[type]);
      p = Manager.createPlayer(new ByteArrayInputStream(data), mime);
      if (p != null) {
        p.realize();
        applyVolume(p);
      }
      players[slot] = p;
    } catch (Throwable t) {
      players[slot] = null;
      if (p != null) {
        try {
          p.close();
        } catch (Throwable t2) {
          // ignore
        }
      }
    }
  }

  public static void preloadSound(int slot) {
    Player p = player(slot);
    if (p == null)
      return;
    try {
      p.prefetch();
    } catch (Throwable t) {
      // ignore
    }
  }

  /** Plays slot from the start; loops -1 loops forever, n > 0 plays n times. */
  public static void play(int slot, int loops) {
    Player p = player(slot);
    if (p == null)
      return;
    try {
      p.stop();
      p.setMediaTime(0);
      p.setLoopCount(loops < 0 ? -1 : Math.max(1, loops));
      applyVolume(p);
      p.start();
    } catch (Throwable t) {
      // ignore
    }
  }

  public static void stopAll() {
    for (int i = 0; i < players.length; i++) {
      Player p = players[i];
      if (p == null)
        continue;
      try {
        p.stop();
      } catch (Throwable t) {
        // ignore
      }
    }
  }

  private static Player player(int slot) {
    if (slot < 0 || slot >= players.length)
      return null;
    return players[slot];
  }

  private static void close(int slot) {
    Player p = players[slot];
    players[slot] = null;
    if (p == null)
      return;
    try {
      p.close();
    } catch (Throwable t) {
      // ignore
    }
  }

  private static void applyVolume(Player p) {
    if (p == null)
      return;
    try {
      Control c = p.getControl("VolumeControl");
      if (c instanceof VolumeControl)
        ((VolumeControl) c).setLevel(volume);
    } catch (Throwable t) {
      // ignore
    }
  }
}
