/*
 * Entry point that shows an mmCanvas and routes its commands: Exit ends the MIDlet, Start resumes
 * the canvas and anything else pauses it. The Start and Pause commands are built here and handed
 * to the canvas, while Exit and this listener are attached in startApp.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*
 *  The main file for a Midp version
 */
public class midpman extends MIDlet implements CommandListener{
	
	
	private Display display;
	private Command exitCommand;
	public Command startCommand, pauseCommand;
	private mmCanvas myCanvas;

	public midpman() {
		display = Display.getDisplay(this);
		exitCommand = new Command("Exit", Command.SCREEN, 1);
		startCommand = new Command("Start", Command.SCREEN, 2);
		pauseCommand = new Command("Pause", Command.SCREEN, 2);
		myCanvas = new mmCanvas(startCommand,pauseCommand);
	}

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }

    public void startApp() {
		myCanvas.addCommand(exitCommand);
		myCanvas.setCommandListener(this);
		display.setCurrent(myCanvas);

    }

	public void commandAction(Command c, Displayable s) {
		if (c == exitCommand) {
			// notifyDestroyed does not call destroyApp itself, so cleanup runs here first.
			destroyApp(false);
			notifyDestroyed();
		}
		else if (c == startCommand)
		{
			myCanvas.resume();
		}
		else
		{
			myCanvas.pause();
		}
		

	}
}
