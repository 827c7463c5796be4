import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the game canvas and starts its loop. */
public class BubbleMidlet extends MIDlet {
  static BubbleMidlet instance;
  private Engine canvas;

  public BubbleMidlet() {
    instance = this;
  }

  protected void startApp() {
    if (canvas == null) {
      canvas = new Engine();
      Engine.midlet = this;
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
      Engine.start();
    } else {
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected void pauseApp() {
    Game.interrupted = true;
  }

  protected void destroyApp(boolean unconditional) {
    Engine.running = false;
  }

  /** Stops the loop and ends the MIDlet. */
  public static void exit() {
    Engine.running = false;
    if (instance != null) instance.notifyDestroyed();
  }

  /** Asks the platform to open url; false if it cannot. */
  public static boolean openUrl(String url) {
    try {
      instance.platformRequest(url);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void vibrate(int ms) {
    try {
      javax.microedition.lcdui.Display.getDisplay(Engine.midlet).vibrate(ms);
    } catch (Exception e) {
    }
  }
}
