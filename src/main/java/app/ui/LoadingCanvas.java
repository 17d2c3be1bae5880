/*
 * Shows a white 176x220 splash with first.png centred, then draws the background and front images
 * while its own thread advances a progress counter and repaints. startLoading starts that thread,
 * and release stops it and drops the images; paint and run coordinate the phases through
 * showSplash, clearPending, delayDone and progress.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Splash canvas. While showSplash is true it shows first.png centred; after the first 500 ms run()
 * clears showSplash, then repaints every 50 ms until release().
 */
public final class LoadingCanvas extends GameCanvas implements Runnable
{
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private boolean clearPending = true, showSplash = true, delayDone = true, running;
	private Image frontImage, backgroundImage, loadingImage;
	private int progress = 0;
	public int maxProgress, progressStep;
	Thread loopThread = new Thread(this);
	private boolean threadRunning;

	public LoadingCanvas(int maxProgress, int style, int progressStep, int bgColor, int barColor, String tips) {
		super(false);
		setFullScreenMode(true);
		this.maxProgress = maxProgress;
		this.progressStep = progressStep;
		loadImages();
	}

	private void loadImages() {
		try {
			// If logo.png fails to load, first.png is never attempted and every image stays null,
			// so paint draws nothing for the splash.
			frontImage = Image.createImage("/res/logo.png");
			loadingImage = Image.createImage("/res/first.png");
			frontImage = loadingImage;
			backgroundImage = loadingImage;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final void paint(Graphics g) {
		// release() may clear the images from another thread while this paints, so each is read once.
		Image loading = loadingImage, background = backgroundImage, front = frontImage;
		if(showSplash) {
			if(loading != null) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 176, 220);
				g.drawImage(loading, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
			}

		} else {
			if(clearPending) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, 176, 220);
				clearPending = false;
				progress = 0;
				delayDone = false;
			}

			if(background != null && front != null) {
				g.drawImage(background, 0, 0, 0);
				g.drawImage(front, 0, 0, 0);
			}
		}
	}

	/**
	 * Call once: a thread cannot be started twice, and after release loopThread is null, so this
	 * throws NullPointerException.
	 */
	public final void startLoading() {
		running = true;
		loopThread.start();
	}

	public final void release() {
		running = false;
		backgroundImage = null;
		loadingImage = null;
		frontImage = null;
		loopThread = null;
		System.gc();
	}

	public final void run() {
		threadRunning = true;

		while(true) {
			try {
				do {
					if(!delayDone) {
						Thread.sleep(500L);
						delayDone = true;
					}

					if(showSplash) {
						Thread.sleep(500L);
						showSplash = false;
					} else if(Thread.currentThread() == loopThread && progress + progressStep <= maxProgress) {
						progress += progressStep;
					}

					Thread.sleep(50L);
					repaint();
					serviceRepaints();
				} while(running);
			} catch(Exception e) {
				// 出错后继续循环
				e.printStackTrace();
				// Exceptions such as an interrupted sleep are printed and the loop restarts; the
				// method returns only when running is false at the end of a pass.
				continue;
			}

			threadRunning = false;
			return;
		}
	}
}
