package com.sinaflying.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameScreen;

/**
 * The MIDlet. It shows the splash canvas, which calls loadResources and startGame once its check
 * has run; from then on one repaint of the game screen is one game frame.
 */
public class GameMIDlet extends MIDlet implements Runnable {
	private GameScreen screen;
	private boolean started;

	protected void startApp() {
		// startApp runs again after every pause; the game is only started the first time.
		if (!started) {
			started = true;
			new GameCanvas(this).startThread();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void loadResources() {
		screen = new GameScreen(this);
	}

	public void startGame() {
		Display.getDisplay(this).setCurrent(screen);
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			screen.repaint();
			screen.serviceRepaints();
			// 64 ms a frame, the frame time of the splash canvas.
			long spent = System.currentTimeMillis() - start;
			if (spent < 64) {
				try {
					Thread.sleep(64 - spent);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
