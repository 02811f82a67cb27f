/*
 * Starts a fresh game with dots at 243, so the player's first dot ends the level. It then checks
 * state 2, and after level 2 begins, a score of 1001, a refilled cell at column 13 of row 23,
 * state 0 and the player back at x 58.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelTest {

  @Test
  public void theLastDotGivesTheNextLevelAThousandPointsAndAFreshMaze() throws Exception {
    mmCanvas c = Phone.newGame();
    // All but one of the 244 dots and balls are taken; the player's first dot is the last.
    Phone.arrange(() -> c.dots = 243);
    Phone.until(() -> c.state == 2);
    assertEquals(1, c.level);
    Phone.until(() -> c.level == 2);
    Phone.frames(2);
    assertEquals(1001, Phone.score());
    assertEquals(0, c.dots);
    assertEquals(1, c.map[13 + 31 * 23]);
    assertEquals(0, c.state);
    assertEquals(58, c.pX);
  }
}
