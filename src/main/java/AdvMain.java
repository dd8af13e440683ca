/*
 * MIDlet lifecycle entry point: startApp publishes the running instance in a static field and
 * creates the shared GameCanvas only once, re-showing the existing one when the MIDlet resumes.
 * pauseApp and destroyApp forward to the canvas, and exit destroys unconditionally, then notifies
 * the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AdvMain extends MIDlet {

	public static AdvMain instance;

	Display display;

	String appVersion;

	static GameCanvas canvas;

	public void startApp() throws MIDletStateChangeException {
		try {
			try {
				appVersion = getAppProperty("MIDlet-Version");
			} catch (Exception e) {
			}

			display = Display.getDisplay(this);
			instance = this;
			// The canvas is static, so it survives a pause and resume; it is only cleared by an
			// unconditional destroy.
			if (canvas == null) {
				canvas = new GameCanvas(this);
			} else {
				canvas.hideNotify();
				display.setCurrent(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		canvas.cleanup();
		if (unconditional) {
			Display.getDisplay(this).setCurrent(null);
			canvas = null;
		} else {
			// A conditional destroy keeps the canvas and only waits one second after cleanup.
			GameCanvas.sleepMs(1000);
		}
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}


}
