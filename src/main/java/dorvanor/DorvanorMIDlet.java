/*
 * Puts the loading canvas on screen and starts its loop, then builds GameScreen on a second
 * thread, releases the loading canvas and shows the game. The static instance lets exitApp end the
 * MIDlet from any class.
 */
package dorvanor;

import app.ui.LoadingCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DorvanorMIDlet extends MIDlet implements Runnable
{
	public static DorvanorMIDlet instance;
	public volatile Thread thread=null;
	private GameScreen screen;
    public LoadingCanvas loading;

	public DorvanorMIDlet() {
		instance = this;
        loading = new LoadingCanvas(100, 1, 10, 0, 0, "游戏加载中...");
        thread = new Thread(this);
		Display.getDisplay(this).setCurrent(loading);
		loading.startLoading();
        thread.start ();
	}

	public final void startApp() {}

	public final void run() {
		screen = new GameScreen();
		loading.release();
        thread = null;
        Display.getDisplay(this).setCurrent(screen);
	}
	
	public final void pauseApp() {}
	
	public final void destroyApp(boolean unconditional) {}

	/**
	 * A second call finds instance null and throws NullPointerException.
	 */
	public static final void exitApp() {
		instance.notifyDestroyed();
		instance = null;
	}
}
