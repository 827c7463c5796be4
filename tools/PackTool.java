import java.io.*;
import java.util.*;

/**
 * Writes the game's binary packs into src/main/resources from the readable data in tools/data.
 * Run by hand from the project root; its output is committed:
 *
 *   javac -d /tmp/packtool tools/*.java && java -cp /tmp/packtool PackTool
 *
 * A pack is: int n, then n int entry lengths, then the entries (all big-endian), as
 * Engine.openPack reads it. Data files hold numbers: "b 5" a byte, "s -1" a short,
 * "i 60000" an int, "bytes 1 2 3" / "shorts 1 2" / "ints 7 8" counted arrays (an int count, then
 * the values), "entry" starts the next entry of the pack, '#' starts a comment.
 */
public class PackTool {
  static final String OUT = "src/main/resources/";

  public static void main(String[] args) throws IOException {
    // sheets: entry i is fonts[i]; a missing tools/data/sheets/i.txt gives an empty entry
    List<byte[]> sheets = new ArrayList<byte[]>();
    for (int i = 0; i < 64; i++) {
      File f = new File("tools/data/sheets/" + i + ".txt");
      sheets.add(f.exists() ? SheetWriter.compile(read(f)) : new byte[0]);
    }
    write("sheets", sheets);
    // sounds: blank placeholders, MIDI music for ids 0-11, silent WAV effects for the rest
    List<byte[]> sounds = new ArrayList<byte[]>();
    for (int i = 0; i < 36; i++) sounds.add(i <= 11 ? emptyMidi() : silentWav());
    write("17", sounds);
    for (String name : new String[] {"33", "15", "18"}) write(name, numbers(new File("tools/data/" + name + ".txt")));
    levels(new File("tools/data/levels.txt"));
  }

  /**
   * Level packs from levels.txt: "world N" starts pack wN; "level" starts a level with the
   * header values that follow it as name value pairs (type colors gold silver reward item flags,
   * times in seconds); "intro", "win", "lose" give dialog lines as pairs (text - 261, speaker);
   * "row" lines are board rows (-1 empty, 0-5 colours); "shots" the first shot colours.
   */
  static void levels(File f) throws IOException {
    String world = null;
    List<byte[]> pack = new ArrayList<byte[]>();
    Level lv = null;
    for (String line : read(f).split("\n")) {
      int c = line.indexOf('#');
      if (c >= 0) line = line.substring(0, c);
      String[] t = line.trim().split("\\s+");
      if (t[0].length() == 0) continue;
      if (t[0].equals("world") || t[0].equals("level")) {
        if (lv != null) pack.add(lv.bytes());
        lv = null;
      }
      if (t[0].equals("world")) {
        if (world != null) write("w" + world, pack);
        world = t[1];
        pack = new ArrayList<byte[]>();
      } else if (t[0].equals("level")) {
        lv = new Level();
        for (int i = 1; i + 1 < t.length; i += 2) lv.header.put(t[i], Integer.valueOf(t[i + 1]));
      } else if (t[0].equals("row")) {
        int[] r = new int[t.length - 1];
        for (int i = 1; i < t.length; i++) r[i - 1] = Integer.parseInt(t[i]);
        lv.rows.add(r);
      } else {
        List<Integer> v = new ArrayList<Integer>();
        for (int i = 1; i < t.length; i++) v.add(Integer.valueOf(t[i]));
        lv.lists.put(t[0], v);
      }
    }
    if (lv != null) pack.add(lv.bytes());
    if (world != null) write("w" + world, pack);
  }

  static class Level {
    Map<String, Integer> header = new HashMap<String, Integer>();
    Map<String, List<Integer>> lists = new HashMap<String, List<Integer>>();
    List<int[]> rows = new ArrayList<int[]>();

    int get(String k, int d) {
      return header.containsKey(k) ? header.get(k) : d;
    }

    List<Integer> list(String k) {
      return lists.containsKey(k) ? lists.get(k) : new ArrayList<Integer>();
    }

    /** The bytes in the order ResourceLoader.readLevelHeader reads them, then body and trailer. */
    byte[] bytes() throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeByte(get("type", 0));
      d.writeByte(get("flags", 0));
      d.writeShort(0);
      d.writeByte(0);
      d.writeByte(0);
      d.writeShort(0);
      d.writeByte(0);
      d.writeByte(0);
      d.writeShort(0);
      d.writeByte(0);
      d.writeByte(0);
      d.writeByte(0);
      d.writeByte(get("item", -1));
      d.writeInt(0);
      d.writeInt(get("gold", 60) * 1000);
      d.writeInt(get("reward", 100));
      d.writeInt(get("silver", 60) * 1000);
      d.writeByte(0);
      d.writeByte(get("colors", 4));
      d.writeByte(get("speed", 0));
      for (int i = 0; i < 22; i++) d.writeByte(1);
      d.writeInt(13);
      for (int i = 0; i < 13; i++) d.writeInt(i == 6 ? get("special", 0) : 0);
      dialog(d, list("intro"));
      d.writeShort(0);
      d.writeShort(0);
      for (int i = 0; i < 5; i++) d.writeByte(0);
      dialog(d, list("win"));
      dialog(d, list("lose"));
      body(d, get("type", 0));
      // trailer: the first shots, then the path (none)
      List<Integer> shots = list("shots");
      d.writeInt(shots.size());
      for (int s : shots) d.writeByte(s);
      d.writeInt(0);
      return b.toByteArray();
    }

    /**
     * The body of the level type, as the loader of reloadCurrentLevel reads it. Every type but 8
     * starts with the board: byte rows, byte 8, the cells (-1 empty). Then type 2 "interval MS":
     * int; 3 "balloons", 4 "targets", 6 "bombs" (cell indexes row * 8 + col): int count, shorts;
     * 5 "hp N": short; 7 "reserve N" (the level's last N row lines wait above the board): byte N,
     * then N rows of 8 bytes. Type 8: short originX and originY (per mille of the screen), short
     * originZ, int count and the colours used as type bytes, int count and (byte colour, short
     * flags) for each cell of the rows.
     */
    void body(DataOutputStream d, int type) throws IOException {
      int n = type == 7 ? first("reserve", 0) : 0;
      List<int[]> board = rows.subList(0, rows.size() - n);
      if (type == 8) {
        d.writeShort(500);
        d.writeShort(0);
        d.writeShort(0);
        TreeSet<Integer> colours = new TreeSet<Integer>();
        for (int[] r : board) for (int v : r) if (v >= 0) colours.add(v);
        d.writeInt(colours.size());
        for (int v : colours) d.writeByte(v);
        d.writeInt(board.size() * 8);
        for (int[] r : board) {
          for (int i = 0; i < 8; i++) {
            d.writeByte(i < r.length ? r[i] : -1);
            d.writeShort(0);
          }
        }
        return;
      }
      d.writeByte(board.size());
      d.writeByte(8);
      for (int[] r : board) row(d, r);
      if (type == 2) d.writeInt(first("interval", 10000));
      if (type == 5) d.writeShort(first("hp", 20));
      if (type == 3 || type == 4 || type == 6) {
        List<Integer> cells = list(type == 3 ? "balloons" : type == 4 ? "targets" : "bombs");
        d.writeInt(cells.size());
        for (int k : cells) {
          int r = k / 8, c = k % 8;
          if (r >= board.size() || c >= board.get(r).length || r % 2 == 1 && c == 7 || board.get(r)[c] < 0) {
            throw new IllegalArgumentException("type " + type + " level: cell " + k + " holds no bubble");
          }
          d.writeShort(k);
        }
      }
      if (type == 7) {
        d.writeByte(n);
        for (int[] r : rows.subList(rows.size() - n, rows.size())) row(d, r);
      }
    }

    /** A row as 8 bytes, -1 past its end. */
    static void row(DataOutputStream d, int[] r) throws IOException {
      for (int i = 0; i < 8; i++) d.writeByte(i < r.length ? r[i] : -1);
    }

    /** The first value of the line k, or d without one. */
    int first(String k, int d) {
      return list(k).isEmpty() ? d : list(k).get(0);
    }

    /** An int count, then 9-byte lines: text, speaker, side, mood, two bytes, effect. */
    static void dialog(DataOutputStream d, List<Integer> v) throws IOException {
      d.writeInt(v.size() / 2);
      for (int i = 0; i + 1 < v.size(); i += 2) {
        d.writeShort(v.get(i));
        d.writeShort(v.get(i + 1));
        for (int k = 0; k < 5; k++) d.writeByte(0);
      }
    }
  }

  static List<byte[]> numbers(File f) throws IOException {
    List<byte[]> entries = new ArrayList<byte[]>();
    ByteArrayOutputStream cur = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(cur);
    for (String line : read(f).split("\n")) {
      int c = line.indexOf('#');
      if (c >= 0) line = line.substring(0, c);
      String[] t = line.trim().split("\\s+");
      if (t[0].length() == 0) continue;
      if (t[0].equals("entry")) {
        entries.add(cur.toByteArray());
        cur.reset();
        continue;
      }
      String kind = t[0];
      int n = t.length - 1;
      if (kind.equals("bytes") || kind.equals("shorts") || kind.equals("ints")) d.writeInt(n);
      for (int k = 1; k < t.length; k++) {
        int v = Integer.parseInt(t[k]);
        if (kind.startsWith("b")) d.writeByte(v);
        else if (kind.startsWith("s")) d.writeShort(v);
        else d.writeInt(v);
      }
    }
    entries.add(cur.toByteArray());
    entries.remove(0); // the part before the first "entry" line
    return entries;
  }

  static void write(String name, List<byte[]> entries) throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
    out.writeInt(entries.size());
    for (byte[] e : entries) out.writeInt(e.length);
    for (byte[] e : entries) out.write(e);
    out.close();
    System.out.println(name + ": " + entries.size() + " entries");
  }

  static String read(File f) throws IOException {
    return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /** A MIDI file with one track that holds only its end. */
  static byte[] emptyMidi() {
    return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
  }

  /** A WAV file of 100 ms of silence, 8 kHz 8-bit mono. */
  static byte[] silentWav() {
    int n = 800;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try {
      b.write("RIFF".getBytes());
      le(b, 36 + n, 4);
      b.write("WAVEfmt ".getBytes());
      le(b, 16, 4);
      le(b, 1, 2);
      le(b, 1, 2);
      le(b, 8000, 4);
      le(b, 8000, 4);
      le(b, 1, 2);
      le(b, 8, 2);
      b.write("data".getBytes());
      le(b, n, 4);
      for (int i = 0; i < n; i++) b.write(128);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return b.toByteArray();
  }

  static void le(ByteArrayOutputStream b, int v, int bytes) {
    for (int i = 0; i < bytes; i++) b.write(v >> (8 * i) & 0xff);
  }
}
