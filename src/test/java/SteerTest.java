/*
 * In one new game, left into the wall is only stored in wantDir and FIRE leaves wantDir as it is.
 * Up turns at once, while right waits for an open cell. A player placed at x 4 with pDir 3 comes
 * out past x 100 on the same row.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class SteerTest {

  @Test
  public void arrowKeysTurnAtCellCentresIntoOpenCellsAndTheTunnelWraps() throws Exception {
    mmCanvas c = Phone.newGame();
    // The player sets off left along its row and stops at the wall.
    Phone.until(() -> c.pState == 1 && c.pX < 56 && c.pDir == 0);
    assertEquals(28, c.pX);
    assertEquals(92, c.pY);

    Phone.key(Canvas.LEFT);
    Phone.frames(3);
    assertEquals(3, c.wantDir);
    assertEquals(0, c.pDir);
    assertEquals(28, c.pX);

    Phone.key(Canvas.FIRE);
    assertEquals(3, c.wantDir);

    Phone.key(Canvas.UP);
    Phone.frames(2);
    assertEquals(1, c.pDir);
    assertTrue(c.pY < 92);

    // Right is walled for two cells above the start row; the turn waits for the first open one.
    Phone.key(Canvas.RIGHT);
    Phone.until(() -> c.pDir == 4);
    assertEquals(80, c.pY);

    Phone.arrange(() -> {c.pX = 4; c.pY = 56; c.pDir = 3; c.wantDir = 3;});
    Phone.until(() -> c.pX > 100);
    assertEquals(3, c.pDir);
    assertEquals(56, c.pY);
  }
}
