/*
 * Plays one game that Phone.newGame starts, with no key ever pressed, so the player is caught
 * without being steered. Name ordering runs test1 before test2, and test2 carries on in the same
 * game after the restart that test1 waited for.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/*
 *  The player waits at a wall until a chasing ghost comes; one game, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaughtTest {

  static mmCanvas c;

  @BeforeClass
  public static void startGame() throws Exception {
    c = Phone.newGame();
  }

  @Test
  public void test1ACaughtPlayerLosesALifeAndPlayRestarts() {
    // Lives still read 2 when state 3 is reached. They drop to 1 only once play is back at state
    // 0, which also puts the player at 58, 92 and every ghost state at 0.
    Phone.until(() -> c.state == 3);
    assertEquals(2, c.lives);
    Phone.until(() -> c.state == 0);
    assertEquals(1, c.lives);
    assertEquals(58, c.pX);
    assertEquals(92, c.pY);
    for (int n = 0; n < 3; n++) assertEquals(0, c.gState[n]);
  }

  @Test
  public void test2AfterTheLastLifeTheGameIsOverAndStartBeginsANewOne() throws Exception {
    // With lives at 0, the next catch ends the game, passing through states 3, 4 and then 10,
    // which is the intro state MidletTest sees.
    Phone.arrange(() -> c.lives = 0);
    Phone.until(() -> c.state == 3);
    Phone.until(() -> c.state == 4);
    Phone.until(() -> c.state == 10);
    assertEquals("Exit Start", Phone.offered());
    Phone.command("Start");
    assertEquals(0, c.state);
    assertEquals(2, c.lives);
    assertEquals(1, c.level);
    assertEquals("000000", new String(c.scoreChars));
  }
}
