import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the ad and marketing service (upsell and "more games"). No ad service exists
 * here: it offers both items, opens nothing and draws its "new" badge as a small box.
 */
public class Overlay {
  public static boolean isUpsellEnabled() {
    return true;
  }

  public static boolean isGetMoreEnabled() {
    return true;
  }

  public static void openUpsell() {
  }

  public static void openGetMore() {
  }

  /** Draws the badge at x, y with the anchor and reports that it is visible. */
  public static boolean drawNewBadge(Graphics g, Image img, int x, int y, int anchor) {
    if (img != null) {
      g.drawImage(img, x, y, anchor);
    } else {
      g.setColor(0xff3030);
      g.fillRect(x, y, 12, 8);
    }
    return true;
  }
}
