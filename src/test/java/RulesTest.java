import static org.junit.Assert.*;

import org.junit.Test;

/** The error paths the start-up loaders rest on: a missing pack, a missing record. */
public class RulesTest extends GameHarness {
  @Test
  public void packsAndRecordsFailAsTheLoadersExpect() {
    // a missing pack throws (the loaders catch it and keep what they had)
    try {
      Engine.openPack("/no-such-pack");
      fail();
    } catch (RuntimeException e) {
    }
    // a missing record reads as none (loadProgress keeps the fresh profile)
    assertNull(Engine.loadRecord("no-such-record"));
  }
}
