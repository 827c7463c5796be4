/** Resource paths of the level packs: one pack a world (0-7 story, 8-10 bonus, 11 survival). */
public class LevelPacks {
  public static final String[] resourcePaths = {
    "/w0", "/w1", "/w2", "/w3", "/w4", "/w5", "/w6", "/w7", "/w8", "/w9", "/w10", "/w11"
  };
}
