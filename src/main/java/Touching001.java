import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Touching001 extends MIDlet implements Runnable {
	private Display display;
	private StoryCanvas canvas;
	
	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	protected void pauseApp() {
	}

	/*
	 * A separate thread continues to redraw the canvas 
	 */
	public void run() {
		// The loop has no exit, so this thread keeps requesting repaints, roughly every 10 ms,
		// until the application ends.
		while(true) {
			try {
				/* Sleep for 10 ms */
				Thread.sleep(10);
				// repaint only queues a request; the canvas is drawn later on the display thread.
				canvas.repaint(); /* Redraws the canvas */
			} 
			catch(Exception ex) {
				/* Errors are ignored and the redraw loop goes on */
			}	
		}

	}

	/*
	 * Initialization is done here
	 */
	protected void startApp() {
		/* On a resume the canvas and its re-drawing thread are still there */
		if (canvas != null) {
			return;
		}

		/* Creates the canvas */
		canvas = new StoryCanvas(this); 

		/* Sets the display mode of the canvas for a full screen view */
		canvas.setFullScreenMode(true);  

		/* Gets the display for this MIDlet */
		display = Display.getDisplay(this);

		/* Indicate the display thread that a canvas  is to be displayed */
		display.setCurrent(canvas);  

		/* Create a separate re-drawing thread */
		Thread t = new Thread(this); 
		t.start();

	}
}
