/*
 * Plays a timed splash sequence, moves a camera after the player, and turns key presses into bit
 * flags, handing painting and most game logic to the GameScreen2 controller built in the
 * constructor. Camera values are fixed-point with 10 fractional bits (1024 units per pixel) and
 * are kept inside a 176 by 220 pixel view. Each accepted press is stored in keyState, which the
 * release handler reads and clears, and also in a small static ring buffer that pollKey drains.
 */
package unnamed;

import com.sinaflying.engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
	/**
	 * Top-left corner of the view in world units of 1024 per pixel; after clampCamera the
	 * sub-pixel part is always zero.
	 */
	public int cameraX, cameraY;
	private int viewWidth, viewHeight;
	private int velocityX, velocityY;
	private int targetX, targetY;
	private boolean hasTarget;
	private int splashStage;
	private int keyState;
	public static int fontHeight;
	private boolean painting;
	private long currentTime;
	private long phaseStart;
	private static Image[] logoImages = new Image[4];
	private static int[] keyBuffer = new int[3];
	private static int keyWriteIndex;
	private static int keyReadIndex = 0;
	public GameMIDlet midlet;
	private GameScreen2 controller;
	public static Graphics currentGraphics;

	public GameScreen(GameMIDlet app) {
		setFullScreenMode(true);
		controller = new GameScreen2(this);
		midlet = app;
		painting = false;
		// These are 176 and 220 pixels shifted left by 10, the same screen size used for clipping
		// and clamping.
		viewWidth = 180224;
		viewHeight = 225280;
	}

	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		hasTarget = true;
	}

	public final void clearTarget() {
		hasTarget = false;
	}

	public final void paint(Graphics g) {
		painting = true;
		// Face 0, style 0 and size 8 are the MIDP system, plain and small constants; fontHeight is
		// stored statically so other drawing code can read it.
		g.setFont(Font.getFont(0, 0, 8));
		fontHeight = g.getFont().getHeight();
		controller.paint(g);
		painting = false;
	}

	public final void centerOn(Sprite anchor, int worldW, int worldH) {
		hasTarget = false;
		cameraX = anchor.getCameraX(viewWidth);
		cameraY = anchor.getCameraY(viewHeight);
		velocityX = 0;
		velocityY = 0;
		clampCamera(worldW, worldH);
	}

	public final boolean isAtBounds(int worldW, int worldH) {
		int cx = cameraX >> 10;
		int cy = cameraY >> 10;
		// True when the camera pixel equals the target pixel clamped to [0, worldW-177] by [0,
		// worldH-221], the limits clampCamera uses.
		int tx = Math.max(Math.min(targetX >> 10, worldW - 176 - 1), 0);
		int ty = Math.max(Math.min(targetY >> 10, worldH - 220 - 1), 0);
		return cx == tx && cy == ty;
	}

	public final void updateCamera(Sprite anchor, int worldW, int worldH) {
		int desiredX, desiredY;
		if (hasTarget) {
			desiredX = targetX;
			desiredY = targetY;
		} else {
			desiredX = anchor.getCameraX(viewWidth);
			desiredY = anchor.getCameraY(viewHeight);
		}
		velocityY = 0;
		velocityX = 0;
		// Velocity is worked out again on every call: on each axis the camera moves at most 20
		// pixels (20480) and jumps straight to the goal once the gap is that size or less.
		// Example: from 0 toward 50 pixels it goes to 20, then 40, then 50.
		if (cameraX < desiredX) {
			if (desiredX - cameraX > 20480) {
				velocityX = 20480;
			} else {
				cameraX = desiredX;
			}
		} else if (cameraX > desiredX) {
			if (cameraX - desiredX > 20480) {
				velocityX = -20480;
			} else {
				cameraX = desiredX;
			}
		}
		if (cameraY < desiredY) {
			if (desiredY - cameraY > 20480) {
				velocityY = 20480;
			} else {
				cameraY = desiredY;
			}
		} else if (cameraY > desiredY) {
			if (cameraY - desiredY > 20480) {
				velocityY = -20480;
			} else {
				cameraY = desiredY;
			}
		}
		cameraX += velocityX;
		cameraY += velocityY;
		clampCamera(worldW, worldH);
	}

	private final void clampCamera(int worldW, int worldH) {
		int cx = cameraX >> 10;
		int cy = cameraY >> 10;
		// The upper limit is the world size minus 177 pixels, and a smaller world clamps to 0.
		// Example: worldW 400 allows cx from 0 to 223.
		cx = Math.max(Math.min(cx, worldW - 176 - 1), 0);
		cy = Math.max(Math.min(cy, worldH - 220 - 1), 0);
		cameraX = cx << 10;
		cameraY = cy << 10;
	}

	public final void drawSplash(Graphics g) {
		currentGraphics = g;
		g.setClip(0, 0, 176, 220);
		// Each call handles one stage: stage 0 loads four logo images, stages 1 to 3 show them for
		// 1700, 1700 and 1300 ms, and stage 4 calls startLoading on every later call. Each image
		// is set to null when its stage ends.
		if (splashStage == 0) {
			controller.init();
			for (int i = 0; i < 4; i++) {
				logoImages[i] = ByteReader.loadImage("/res/logo.bin", i);
			}
			splashStage++;
			phaseStart = GameCanvas.currentTime();
		} else if (splashStage == 1) {
			RandomSource.fillRect(g, 0, 0, 176, 220, 16777215);
			// Anchor 17 is HCENTER|TOP, so x 88 centres the image; anchor 20, used below, is
			// TOP|LEFT.
			g.drawImage(logoImages[0], 88, (220 - logoImages[0].getHeight()) / 2, 17);
			currentTime = GameCanvas.currentTime();
			if (currentTime - phaseStart > 1700L) {
				splashStage++;
				phaseStart = GameCanvas.currentTime();
				logoImages[0] = null;
			}
		} else if (splashStage == 2) {
			g.setColor(16777215);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(logoImages[1], 6, 6, 20);
			g.drawImage(logoImages[2], 88, (220 - logoImages[2].getHeight()) / 2, 17);
			g.setColor(155, 166, 173);
			g.drawString("示例公司发行", 88, (220 - logoImages[2].getHeight()) / 2 + logoImages[2].getHeight() + 2, 17);
			currentTime = GameCanvas.currentTime();
			if (currentTime - phaseStart > 1700L) {
				splashStage++;
				phaseStart = GameCanvas.currentTime();
				logoImages[1] = null;
				logoImages[2] = null;
			}
		} else if (splashStage == 3) {
			g.setColor(16777215);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(logoImages[3], (176 - logoImages[3].getWidth()) / 2, (220 - logoImages[3].getHeight()) / 2, 20);
			currentTime = GameCanvas.currentTime();
			if (currentTime - phaseStart > 1300L) {
				splashStage++;
				logoImages[3] = null;
			}
		} else if (splashStage == 4) {
			controller.startLoading();
		}
	}

	public final void keyPressed(int keyCode) {
		int mapped;
		// Directions map to single bits (left 1, right 2, up 4, down 8, fire 16), so keyState
		// holds at most one of them; keys not listed map to 0.
		switch (keyCode) {
			case -1:
			case 1:
			case 50:
				mapped = 4;
				break;
			case -2:
			case 6:
			case 56:
				mapped = 8;
				break;
			case -3:
			case 2:
			case 52:
				mapped = 1;
				break;
			case -4:
			case 5:
			case 54:
				mapped = 2;
				break;
			case -5:
			case 53:
				mapped = 16;
				break;
			case -6:
				mapped = 65536;
				break;
			case -7:
				mapped = 131072;
				break;
			case 35:
				mapped = 64;
				break;
			case 42:
				mapped = 32;
				break;
			case 48:
				mapped = 128;
				break;
			case 49:
				mapped = 256;
				break;
			case 51:
				mapped = 1024;
				break;
			case 55:
				mapped = 8192;
				break;
			case 57:
				mapped = 32768;
				break;
			default:
				mapped = 0;
				break;
		}
		// The condition reads mapped==16 || state!=8 || (no dialog && no menu). So in state 8 with
		// a dialog or menu open, only the fire value 16 gets through.
		if (mapped == 16 || GameScreen2.state != 8 || !Sprite.sharedInstance.isDialogOpen() && !Sprite.sharedInstance.isMenuOpen()) {
			keyState = mapped;
			if (keyState == 65536) {
				controller.confirm();
			} else if (keyState == 131072) {
				controller.goBack();
			}
			keyBuffer[keyWriteIndex] = keyState;
			keyWriteIndex++;
			if (keyWriteIndex >= 3) {
				keyWriteIndex = 0;
			}
			// When the write index reaches the read index the buffer is full, so the oldest key is
			// dropped and at most two keys stay unread. Example: three presses into an empty
			// buffer move read to 1, which keeps the second and third keys.
			if (keyWriteIndex == keyReadIndex) {
				keyReadIndex++;
				if (keyReadIndex >= 3) {
					keyReadIndex = 0;
				}
			}
		}
	}

	public final void keyReleased(int keyCode) {
		// This tests the last mapped press, not keyCode, so in state 8 releasing any key ends fire
		// or movement.
		if (keyState == 16) {
			if (GameScreen2.state == 8) {
				Sprite.sharedInstance.releaseFire();
			}
		} else if ((keyState == 1 || keyState == 2 || keyState == 4 || keyState == 8) && GameScreen2.state == 8) {
			Sprite.sharedInstance.releaseMove();
		}
		keyState = 0;
	}

	public final void resetKeys() {
		keyReadIndex = 0;
		keyWriteIndex = 0;
	}

	public final int pollKey() {
		if (keyWriteIndex == keyReadIndex) {
			return 0;
		}
		int earliestKey = keyBuffer[keyReadIndex];
		keyReadIndex++;
		if (keyReadIndex == 3) {
			keyReadIndex = 0;
		}
		return earliestKey;
	}

	public final int getKeyState() {
		return keyState;
	}

	public final void clearKey() {
		keyState = 0;
	}

	public final void hideNotify() {
		controller.pause();
	}

	protected final void showNotify() {
		controller.refresh();
	}

	static {
		keyWriteIndex = 0;
	}

}
