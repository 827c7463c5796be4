/** Speaker-icon frames of sheet 59 for each character set (selectedSet). */
public class SpeakerFrames {
  public static final int[] primaryFrames = {0, 3};
  public static final int[] secondaryFrames = {1, 4};
  public static final int[] tertiaryFrames = {2, 5};
}
