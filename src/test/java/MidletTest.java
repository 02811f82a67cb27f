/*
 * Launches the MIDlet once through Phone.start without pressing Start. The name-ordered tests then
 * walk its life cycle: the intro, Start, Pause and resume, and Exit, each starting from the state
 * the previous one left.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/*
 *  Launch, Start, Pause and resume, Exit: one MIDlet, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

  static mmCanvas c;

  @BeforeClass
  public static void launch() throws Exception {
    Phone.start();
    c = Phone.canvas;
  }

  @Test
  public void test1IntroShowsItsLinesAndTheBadGuysOneAfterAnother() throws Exception {
    Phone.frames(2);
    assertEquals(10, c.state);
    assertEquals("Exit Start", Phone.offered());
    // Rows are checked by counting white pixels in 11-pixel strips of the buffer. Strips at y 0
    // and 35 show something from the start. The strip right of centre at y 46 stays blank until
    // counter passes 64, and the one at y 57 is still blank then.
    assertTrue(Phone.white(0, 0, c.w, 11) > 0);
    assertTrue(Phone.white(0, 35, c.w, 11) > 0);
    assertEquals(0, Phone.white(c.w / 2 + 10, 46, c.w / 2 - 10, 11));
    Phone.until(() -> c.counter > 64);
    assertTrue(Phone.white(c.w / 2 + 10, 46, c.w / 2 - 10, 11) > 0);
    assertEquals(0, Phone.white(c.w / 2 + 10, 57, c.w / 2 - 10, 11));
  }

  @Test
  public void test2StartBeginsANewGame() throws Exception {
    Phone.command("Start");
    assertEquals(0, c.state);
    assertEquals("000000", new String(c.scoreChars));
    assertEquals(2, c.lives);
    assertEquals(1, c.level);
    assertEquals("Exit Pause", Phone.offered());
  }

  @Test
  public void test3PauseFreezesAndStartGoesOn() throws Exception {
    Phone.until(() -> c.pState == 1 && c.pX < 52);
    Phone.command("Pause");
    // One frame after Pause passes before x and score are read; five more frames must change
    // neither.
    Phone.frames(1);
    int x = c.pX, score = Phone.score();
    Phone.frames(5);
    assertEquals(9, c.state);
    assertEquals(x, c.pX);
    assertEquals(score, Phone.score());
    assertEquals("Exit Start", Phone.offered());
    Phone.command("Start");
    Phone.frames(2);
    assertEquals(0, c.state);
    // A smaller pX shows the player kept moving left after Start.
    assertTrue(c.pX < x);
    assertEquals("Exit Pause", Phone.offered());
  }

  @Test
  public void test4ExitDestroysTheMidlet() throws Exception {
    Phone.command("Exit");
    // After Exit, MicroEmulator holds no context for the MIDlet.
    assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
  }
}
