/** Counts of the game's content. */
public class LevelCounts {
  /** Collectible items: a level names one by its header byte levelItem (0-14). */
  public static final int itemCount = 15;
}
