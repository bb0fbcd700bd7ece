import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ice extends MIDlet
{	private iceCanvas canvas;

	/**
	 * startApp runs again after a pause, so the canvas is made only once and its game and thread
	 * carry on.
	 */
	protected void startApp()
	{	if (canvas==null)
			canvas = new iceCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{	// The emulator's serviceRepaints swallows an interrupt that finds the thread waiting
		// there, so interrupt again until it ends at its sleep.
		while (canvas!=null&&canvas.runner.isAlive())
		{	canvas.runner.interrupt();
			try {
				canvas.runner.join(10);
			}
			catch (InterruptedException e) { }
		}
	}

	void exitRequested()
	{	destroyApp(true);
		notifyDestroyed();
	}
}
