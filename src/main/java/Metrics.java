/** Positions on the result table. */
public class Metrics {
  /** x of the reward icon. */
  public static final int rewardX = 130;
  /** Right edge of the value column. */
  public static final int valueX = 228;
}
