package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet.
 *
 */
public class GreenBeret extends MIDlet {
    public static GreenBeret midlet;
    public static Display display;
    public static GameCanvas canvas;
    
    public static boolean started = true;  // game not yet running
    
    public static Thread gameThread;
    
    public GreenBeret() {
	this.midlet = this;
	this.display = Display.getDisplay(this);
	this.canvas = new GameCanvas(this);
	display.setCurrent(canvas);
	// Created here but started in startApp, since a Thread can be started only once.
	gameThread = new Thread(canvas);
    }
    
    public void startApp() {
	// Later calls, after a pause, only show the canvas again.
	if (started) {
	    started = false;
	    gameThread.start();
	}
	else {
	    display.setCurrent(canvas);
	}
    }
    
    public void pauseApp() {
	canvas.advance();
    }
    
    /**
     * Destroy must cleanup everything not handled by the garbage collector.
     * In this case there is nothing to cleanup.
     */
    public void destroyApp(boolean unconditional) {
	notifyDestroyed();
    }
    
}
