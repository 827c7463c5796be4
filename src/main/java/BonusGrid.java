/** The bonus grid: row r of the grid unlocks with achievement order[r]. */
public class BonusGrid {
  public static final int[] order = {16, 17, 18, 13, 12, 11};
}
