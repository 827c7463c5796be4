/** The path a level's trailer gives: count, then count (x, y) points; none for count 0. */
public class Navigator {
  static int count;

  public static void resetPath() {
    count = 0;
  }

  /** Reads int count, then count pairs of shorts (x, y). */
  public static void loadPath(byte[] data) {
    count = Game.readInt(data);
    for (int i = 0; i < count; i++) {
      Game.readShort(data);
      Game.readShort(data);
    }
  }
}
