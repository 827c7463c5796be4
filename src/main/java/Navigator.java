/** The path a level's trailer gives: count, then count (x, y) points; none for count 0. */
public class Navigator {
  static int count;
  static short[] pathX = new short[0], pathY = new short[0];

  public static void resetPath() {
    count = 0;
  }

  /** Reads int count, then count pairs of shorts (x, y). */
  public static void loadPath(byte[] data) {
    count = Game.readInt(data);
    pathX = new short[count];
    pathY = new short[count];
    for (int i = 0; i < count; i++) {
      pathX[i] = Game.readShort(data);
      pathY[i] = Game.readShort(data);
    }
  }
}
