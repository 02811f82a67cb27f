/*
 * Uses the small device profile, a 96 by 80 screen, to check the maze offset mX, mY. It centres
 * the player at 48, 40, clamps mX to 0 near the left edge and clamps mY to 80 − 133 near the
 * bottom.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SmallScreenTest {

  @Test
  public void theViewFollowsThePlayerAndStopsAtTheMazesEdges() throws Exception {
    mmCanvas c = Phone.newGame("--device", "org/microemu/device/default/small.xml");
    assertEquals(96, c.w);
    assertEquals(80, c.h);
    Phone.until(() -> c.pState == 1 && c.pX < 56);
    Phone.arrange(() -> {assertEquals(48 - c.pX, c.mX); assertEquals(40 - 92, c.mY);});
    // Left of x 48 the view would pass the maze's left edge.
    Phone.until(() -> c.pX == 28);
    Phone.frames(1);
    assertEquals(0, c.mX);
    // Below y 93 it would pass the bottom edge.
    Phone.arrange(() -> c.pY = 116);
    Phone.frames(1);
    assertEquals(80 - 133, c.mY);
  }
}
