import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Compiles a readable sprite sheet description into the binary format read by Font.load (see the
 * comment at the top of src/main/java/Font.java).
 *
 * One directive per line, '#' starts a comment:
 *
 *   size 1                        text size 0 small, 1 medium, 2 large
 *   palette ffffff 000000 ff0000  one palette per line, colours RRGGBB (index 0 = text colour)
 *   frame 0 20 20 10 10 2         id w h anchorX anchorY colourIndex [px,py ...]
 *   frame 1-59 16 16 8 8 1        a range gives the same box to every id in it
 *   anim 0 0:100 1:100            animation id (or range), then frame:ms pairs (frame alone = 200 ms)
 *   anim 1-74 =                   animation k shows frame (k mod frameCount) for 200 ms
 *
 * Ids may be sparse: missing frames become 1x1 boxes (anchor 0,0, colour 0, no points) and missing
 * animations a single 200 ms frame 0. Later directives for the same id replace the box or the
 * animation; points accumulate.
 */
public class SheetWriter {
  private static final int DEFAULT_MS = 200;

  private static final class Frame {
    int w = 1;
    int h = 1;
    int ax;
    int ay;
    int colour;
    List<int[]> points = new ArrayList<int[]>();
  }

  public static byte[] compile(String text) {
    int size = 1;
    List<int[]> palettes = new ArrayList<int[]>();
    TreeMap<Integer, Frame> frames = new TreeMap<Integer, Frame>();
    TreeMap<Integer, int[]> anims = new TreeMap<Integer, int[]>();
    List<Integer> autoAnims = new ArrayList<Integer>();

    if (text.startsWith("\uFEFF"))
      text = text.substring(1);
    String[] lines = text.split("\r\n|\r|\n", -1);
    for (int ln = 0; ln < lines.length; ln++) {
      String line = lines[ln];
      int hash = line.indexOf('#');
      if (hash >= 0)
        line = line.substring(0, hash);
      line = line.trim();
      if (line.isEmpty())
        continue;
      String[] t = line.split("\\s+");
      String cmd = t[0].toLowerCase();
      if (cmd.equals("size")) {
        size = Integer.parseInt(t[1]);
      } else if (cmd.equals("palette")) {
        int[] pal = new int[t.length - 1];
        for (int i = 1; i < t.length; i++)
          pal[i - 1] = parseColour(t[i]);
        palettes.add(pal);
      } else if (cmd.equals("frame")) {
        int[] ids = parseIds(t[1]);
        int w = Integer.parseInt(t[2]);
        int h = Integer.parseInt(t[3]);
        int ax = Integer.parseInt(t[4]);
        int ay = Integer.parseInt(t[5]);
        int colour = Integer.parseInt(t[6]);
        List<int[]> pts = parsePoints(t, 7);
        for (int id = ids[0]; id <= ids[1]; id++) {
          Frame f = frames.get(id);
          if (f == null) {
            f = new Frame();
            frames.put(id, f);
          }
          f.w = w;
          f.h = h;
          f.ax = ax;
          f.ay = ay;
          f.colour = colour;
          f.points.addAll(pts);
        }
      } else if (cmd.equals("anim")) {
        int[] ids = parseIds(t[1]);
        if (t.length == 3 && t[2].equals("=")) {
          for (int id = ids[0]; id <= ids[1]; id++) {
            anims.remove(id);
            if (!autoAnims.contains(id))
              autoAnims.add(id);
          }
        } else {
          int n = t.length - 2;
          int[] seq = new int[n << 1];
          for (int i = 0; i < n; i++) {
            String p = t[2 + i];
            int colon = p.indexOf(':');
            int frame = colon < 0 ? Integer.parseInt(p) : Integer.parseInt(p.substring(0, colon));
            int ms = colon < 0 ? DEFAULT_MS : Integer.parseInt(p.substring(colon + 1));
            seq[i << 1] = frame;
            seq[(i << 1) + 1] = ms;
          }
          for (int id = ids[0]; id <= ids[1]; id++) {
            autoAnims.remove(Integer.valueOf(id));
            anims.put(id, seq);
          }
        }
      }
    }

    int frameCount = frames.isEmpty() ? 0 : frames.lastKey() + 1;
    for (Integer id : autoAnims) {
      int frame = frameCount > 0 ? id % frameCount : 0;
      anims.put(id, new int[] { frame, DEFAULT_MS });
    }
    int animCount = anims.isEmpty() ? 0 : anims.lastKey() + 1;

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeByte(size);
      out.writeByte(palettes.size());
      for (int[] pal : palettes) {
        out.writeByte(pal.length);
        for (int c : pal) {
          out.writeByte(c >> 16);
          out.writeByte(c >> 8);
          out.writeByte(c);
        }
      }
      out.writeShort(frameCount);
      Frame blank = new Frame();
      for (int id = 0; id < frameCount; id++) {
        Frame f = frames.get(id);
        if (f == null)
          f = blank;
        out.writeShort(f.w);
        out.writeShort(f.h);
        out.writeShort(f.ax);
        out.writeShort(f.ay);
        out.writeByte(f.colour);
        out.writeByte(f.points.size());
        for (int[] p : f.points) {
          out.writeShort(p[0]);
          out.writeShort(p[1]);
        }
      }
      out.writeShort(animCount);
      for (int id = 0; id < animCount; id++) {
        int[] seq = anims.get(id);
        if (seq == null || seq.length == 0)
          seq = new int[] { 0, DEFAULT_MS };
        out.writeShort(seq.length >> 1);
        for (int v : seq)
          out.writeShort(v);
      }
      out.flush();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return bytes.toByteArray();
  }

  private static int parseColour(String s) {
    String h = s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s;
    return Integer.parseInt(h, 16);
  }

  /** "7" gives {7, 7}, "1-59" gives {1, 59}. */
  private static int[] parseIds(String s) {
    int dash = s.indexOf('-', 1);
    int a;
    int b;
    if (dash < 0) {
      a = Integer.parseInt(s);
      b = a;
    } else {
      a = Integer.parseInt(s.substring(0, dash));
      b = Integer.parseInt(s.substring(dash + 1));
    }
    return new int[] { a, b };
  }

  /** Points as "x,y" tokens. */
  private static List<int[]> parsePoints(String[] t, int from) {
    List<int[]> pts = new ArrayList<int[]>();
    for (int i = from; i < t.length; i++) {
      String[] xy = t[i].split(",", -1);
      pts.add(new int[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]) });
    }
    return pts;
  }
}
