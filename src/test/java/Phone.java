/*
 * Launches midpman in MicroEmulator's headless phone and stores the MIDlet and its canvas in
 * static fields that every other method uses, so start or newGame must come first. Soft keys are
 * pressed by calling commandAction directly with the canvas's own Command objects. Time is counted
 * in frames by watching canvas.counter. Every wait goes through until, which polls each
 * millisecond and fails after 20 seconds.
 */
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/*
 *  Starts the MIDlet in MicroEmulator's headless phone and plays it as a user does.
 */
class Phone {

  static midpman midlet;
  static mmCanvas canvas;

  static void start(String... options) throws Exception {
    List<String> args = new ArrayList<>();
    Collections.addAll(args, options);
    // Caller options such as --device come first, followed by the class loader option and the
    // MIDlet class name.
    Collections.addAll(args, "--appclassloader", "system", "midpman");
    Headless.main(args.toArray(new String[0]));
    midlet = (midpman) MIDletBridge.getCurrentMIDlet();
    // The current Displayable is assumed to be the game canvas; any other screen would fail the
    // cast.
    until(() -> Display.getDisplay(midlet).getCurrent() != null);
    canvas = (mmCanvas) Display.getDisplay(midlet).getCurrent();
  }

  /** Starts the MIDlet and presses Start: a new game. */
  static mmCanvas newGame(String... options) throws Exception {
    start(options);
    command("Start");
    return canvas;
  }

  /** The commands the canvas offers; MIDP has no public getter for them. */
  static List<?> commands() throws Exception {
    // This relies on the Displayable class on the test classpath declaring a getCommands method
    // that returns a List.
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    return (List<?>) getCommands.invoke(canvas);
  }

  /** The labels of the commands the canvas offers, sorted and joined by a space. */
  static String offered() throws Exception {
    List<String> labels = new ArrayList<>();
    for (Object c : commands()) labels.add(((Command) c).getLabel());
    // Sorting removes the order commands were added in, so tests can compare against strings like
    // "Exit Pause".
    Collections.sort(labels);
    return String.join(" ", labels);
  }

  /** Presses the soft key of the offered command with this label. */
  static void command(String label) throws Exception {
    for (Object c : commands()) {
      // The action runs on the test thread, so its effect can be asserted as soon as this returns,
      // as the state 0 checks after Start do.
      if (((Command) c).getLabel().equals(label)) {midlet.commandAction((Command) c, canvas); return;}
    }
    // An unknown label fails the test and names the labels on offer.
    fail(label + " is not offered: " + offered());
  }

  static void key(int gameAction) {
    // getKeyCode maps the game action, such as Canvas.LEFT, to this device's key code before the
    // press is delivered.
    canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  /** Pauses the game, lets the test arrange a scene, then goes on. */
  static void arrange(Runnable scene) throws Exception {
    command("Pause");
    // Counter still advances while paused (MidletTest sees five frames pass in state 9), so these
    // two frames let the paused game settle before the scene changes its fields.
    frames(2);
    scene.run();
    command("Start");
  }

  static void frames(int n) {
    // left holds the frames still to wait and the last counter seen. Each observed change of
    // counter counts as one frame, whatever its step.
    int[] left = {n, canvas.counter};
    until(() -> {if (canvas.counter != left[1]) {left[1] = canvas.counter; left[0]--;} return left[0] <= 0;});
  }

  static void until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {Thread.sleep(1);} catch (InterruptedException e) {throw new RuntimeException(e);}
    }
  }

  /** The score, read digit by digit so that a carry still to come counts too. */
  static int score() {
    int value = 0;
    // A char past '9' adds its excess at its place value. For example, "00001:" gives 1 × 10 + 10
    // = 20, as if the carry had already happened.
    for (char c : canvas.scoreChars) value = value * 10 + (c - '0');
    return value;
  }

  /** How many white pixels the canvas's buffer holds in this rectangle. */
  static int white(int x, int y, int width, int height) {
    int[] pixels = new int[width * height];
    // The scan length equals width, so pixels is filled row by row. The mask drops alpha, so only
    // RGB 0xffffff counts.
    canvas.buf.getRGB(pixels, 0, width, x, y, width, height);
    int count = 0;
    for (int p : pixels) if ((p & 0xffffff) == 0xffffff) count++;
    return count;
  }
}
