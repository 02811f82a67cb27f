/*
 * Runs one game through its scoring in order: dots, a ball, the bonus and caught ghosts. Each test
 * reads Phone.score before and after, so a later test builds on the score, counter and ghost
 * states an earlier one leaves.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/*
 *  Dots, a ball, the bonus and the ghosts, in one game and in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EatTest {

  static mmCanvas c;

  @BeforeClass
  public static void startGame() throws Exception {
    c = Phone.newGame();
  }

  @Test
  public void test1EachDotAddsOne() {
    // Both dots and score read 7 once the player has gone left past x 56 and its pDir has become
    // 0, which is where SteerTest finds it at the wall.
    Phone.until(() -> c.pState == 1 && c.pX < 56 && c.pDir == 0);
    assertEquals(7, c.dots);
    assertEquals(7, Phone.score());
  }

  @Test
  public void test2BallAddsTenAndSendsOnlyTheGhostsOutsideFleeing() throws Exception {
    Phone.until(() -> c.gState[0] == 2);
    // The first ghost is out, the others still in the house; the player is put on a ball.
    Phone.arrange(() -> {c.pX = 8; c.pY = 92;});
    Phone.frames(2);
    assertEquals(17, Phone.score());
    // The map index is column plus 31 times row, so this is column 2 of row 23, the cell of the
    // ball just eaten.
    assertEquals(6, c.map[2 + 31 * 23]);
    assertEquals(3, c.gState[0]);
    assertNotEquals(3, c.gState[1]);
    assertNotEquals(3, c.gState[2]);
  }

  @Test
  public void test3BonusComesEvery256FramesAndIsWorthItsLevelsValue() throws Exception {
    int score = Phone.score();
    // Two frames before the bonus, the player heads along the row where it shows.
    Phone.arrange(() -> {c.counter = 254; c.pX = 52; c.pY = 68; c.pDir = 4; c.wantDir = 4;});
    Phone.until(() -> c.pX > 56);
    assertEquals(score + 100 * c.bonuses[1], Phone.score());
    // Index 541 is 14 + 31 × 17, so 541 and 542 are columns 14 and 15 of row 17, and both are
    // emptied once the bonus is eaten.
    assertEquals(0, c.map[541] + c.map[542]);
    // Its floating score is the picture a ghost worth the same shows: imgs[17+k] for bonuses[k].
    assertEquals(17 + 1, c.sLook[0]);
  }

  @Test
  public void test4FleeingGhostsCaughtAddOneTwoAndFourHundredAndGoHomeAsEyes() throws Exception {
    int score = Phone.score();
    Phone.arrange(() -> {for (int n = 0; n < 3; n++) {c.gX[n] = c.pX; c.gY[n] = c.pY; c.gState[n] = 3;}});
    Phone.frames(2);
    // Putting all three fleeing ghosts on the player in one frame adds 100 + 200 + 400 = 700.
    assertEquals(score + 700, Phone.score());
    for (int n = 0; n < 3; n++) {assertEquals(4, c.gState[n]); assertEquals(13, c.gLook[n]);}
    Phone.until(() -> c.gState[0] == 0);
    // When the first ghost reaches state 0 it has look 8 and y 56.
    assertEquals(8, c.gLook[0]);
    assertEquals(56, c.gY[0]);
  }
}
