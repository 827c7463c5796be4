import static org.junit.Assert.*;

import org.junit.Test;

/** The rules and error paths the jobs rest on: packs, records, readers, numbers, text, animation. */
public class RulesTest extends GameHarness {
  @Test
  public void packsAndRecordsFailAsTheLoadersExpect() {
    // a missing pack or entry throws (the loaders catch it and keep what they had)
    try {
      Engine.setResourcePath("/no-such-pack");
      fail();
    } catch (RuntimeException e) {
    }
    Engine.setResourcePath("/33");
    assertTrue(Engine.readResource(1).length > 0);
    try {
      Engine.readResource(2);
      fail();
    } catch (RuntimeException e) {
    }
    Engine.closeResource();
    assertNull(Engine.loadRecord("no-such-record"));
    // the byte readers share one cursor and keep the sign
    Game.readPos = 0;
    byte[] b = {(byte) 0xFF, (byte) 0xFE, 0x12, 0x34, 0x56, 0x78, (byte) 0x80};
    assertEquals(-2, Game.readShort(b));
    assertEquals(0x12345678, Game.readInt(b));
    assertEquals(-128, Game.readByte(b));
    assertEquals(7, Game.readPos);
    byte[] rec = new byte[8];
    assertEquals(4, Engine.putInt(rec, 0, -123456));
    assertEquals(-123456, Engine.getInt(rec, 0));
  }

  @Test
  public void numbersTimesAndFixedPoint() {
    assertEquals("1,234,567", Engine.formatNumber(1234567, 1));
    assertEquals("-1,000", Engine.formatNumber(-1000, 1));
    assertEquals("999", Engine.formatNumber(999, 1));
    assertEquals("1234", Engine.formatNumber(1234, 0));
    assertEquals("1:05", Game.formatTime(65));
    assertEquals(30, Engine.toPixels(30 << 8));
    // polar maths: 0 degrees lies on x, 90 on y
    assertEquals(110, ResourceLoader.polarX(10, 100, 0));
    assertEquals(110, ResourceLoader.polarY(10, 100, 90));
    assertEquals(25, ResourceLoader.distanceSquared(0, 0, 3, 4));
  }

  @Test
  public void textWrapsToItsWidthAndAnimationsFinishOrLoop() {
    Font f = Game.fonts[3];
    String s = f.wrapText("one two three four five six seven eight nine ten", 80);
    for (String line : s.split("\n")) {
      f.measureText(line, null);
      assertTrue(line, Font.measuredWidth <= 80);
    }
    assertTrue(s.indexOf('\n') > 0);
    assertEquals(s.split("\n").length, f.getLineBreaks(s.replace('\n', ' '), 80)[0]);
    // a one-shot animation finishes, a looping one does not
    Sprite once = new Sprite(Game.fonts[12], 0, 0);
    once.setAnimation(20, 1);
    Sprite loop = new Sprite(Game.fonts[12], 0, 0);
    loop.setAnimation(20, -1);
    for (int i = 0; i < 50; i++) {
      once.update(50);
      loop.update(50);
    }
    assertTrue(once.isFinished());
    assertFalse(loop.isFinished());
    // texts keep their line breaks; unknown ids are empty
    assertTrue(Game.getText(406).length() > 0);
    assertEquals("", Game.getText(5999));
  }
}
