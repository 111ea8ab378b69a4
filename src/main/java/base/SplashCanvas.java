/*
 * Plays a splash sequence on its own thread, then hands control back to the midlet. begin loads
 * the images, shows the canvas and starts run, which advances a state machine at least 85 ms per
 * tick and requests a repaint; paint draws the current state and increments animationCounter,
 * which run uses as its frame count to leave each phase. States go from the title (0) to the sound
 * prompt (1), the logo animation (2) and the end (3); state 4 is a resume prompt after a hide.
 * When the loop ends, the images and player are dropped and midlet.startApp is called.
 */
package base;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.UiConstants;
import unnamed.Util;

final public class SplashCanvas extends Canvas implements Runnable {
	private MainMidlet midlet;
	private Image image[];
	private Image gPlusText;
	private Image soundOrNot;
	private Image gPlusBackground;
	private Image gPlusLogoM[];
	private Image gPlusTitle;
	
	private Player soundPlayer;
	private Thread animationThread;
	
	private int sWidth;
	private int sHeight;
	/**
	 * Set by keyPressed and pointerReleased and reset to 0 by run once a state has used it.
	 */
	private static int lastKeyCode;
	private boolean isSoundSupport;
	private static boolean isSoundEnable = false;
	
	private boolean isPaused = false;
	/**
	 * State to return to after the resume prompt; -1 means none is pending.
	 */
	private byte pausedState = -1;
	private byte state;
	private byte subState;
	private boolean running;
	/**
	 * Counts painted frames: paint increments it and run resets it as each phase ends.
	 */
	private int animationCounter;
	//g+的起点位置
	private int animationX0[] = { 47, 120, 190, 84 };
	/**
	 * One row per frame of animation subState 2 and one column per image slot: 0 to 2 pick a
	 * gPlusLogoM frame, -2 draws the slot image 2*yOffset lower, -3 centered, -4 2 pixels higher,
	 * and -1 draws nothing; the 15 rows set that phase's length.
	 */
	private int objPos[][] = new int[][] { { -1, -1, -1 }, { -1, 0, -1 },
			{ -1, -1, -1 }, { -1, 0, 1 }, { 1, -1, 2 }, { 2, 0, 1 },
			{ 1, -1, 2 }, { -1, -2, 0 }, { 0, -4, -1 }, { -1, -3, 0 },
			{ -2, -3, -1 }, { -4, -3, 0 }, { -3, -3, -1 }, { -3, -3, -2 },
			{ -3, -3, -3 } };

	private int yOffset = 3;

	public final void begin(boolean enable, Display disp, MainMidlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		
		// Only set true here, so run always goes from state 0 to the sound prompt.
		isSoundSupport = true;

		sWidth = getWidth();
		sHeight = getHeight();
		running = true;

		try {
			image = new Image[3];
			image[0] = Image.createImage("/g+/cplogo.png");
			image[1] = Image.createImage("/g+/logo.png");
			image[2] = Image.createImage("/g+/splogo.png");
			//m动画
			gPlusLogoM = new Image[3];
			gPlusLogoM[0] = Image.createImage("/g+/logoM.png");
			gPlusLogoM[1] = Image.createImage("/g+/logoM0.png");
			gPlusLogoM[2] = Image.createImage("/g+/logoM1.png");
			//文字
			gPlusText = Image.createImage("/g+/str.png");
			//菜单
			soundOrNot = Image.createImage("/g+/soundAsk.png");
			//顶上图片
			gPlusTitle = Image.createImage("/g+/title.png");
			//背景
			gPlusBackground = Image.createImage("/g+/bg.png");
		} catch (Exception e) {
		}
		disp.setCurrent(this);

		animationThread = new Thread(this);
		animationThread.start();
	}

	private void clearScreen(Graphics g) {
		g.setColor(0x00);
		g.fillRect(0, 0, sWidth, sHeight);
	}

	protected final void paint(Graphics g) {
		sWidth = getWidth();
		sHeight = getHeight();

		switch (state) {
		case 0:
			clearScreen(g);
			g.drawImage(gPlusTitle, sWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
			// The logo's bottom edge lands 35 pixels above the top of the sound prompt bar drawn
			// at the screen bottom.
			g.drawImage(image[1], sWidth / 2, sHeight - soundOrNot.getHeight() - 35 - image[1].getHeight(), Graphics.TOP | Graphics.HCENTER);
			break;
		case 1: 
			clearScreen(g);
			g.drawImage(gPlusTitle, sWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(image[1], sWidth / 2, sHeight - soundOrNot.getHeight() - 35 - image[1].getHeight(), Graphics.TOP | Graphics.HCENTER);
			//g+底下选择栏的图片
			g.drawImage(soundOrNot, 0, sHeight, Graphics.BOTTOM | Graphics.LEFT );
			break;
		case 2:
			clearScreen(g);
			g.drawImage(gPlusBackground, sWidth / 2, sHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			switch (subState) {
			case 0:
				g.drawImage(image[1], animationX0[0], sHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(gPlusText, animationX0[3], sHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				break;
			case 1:
				g.drawImage(image[1], animationX0[0], sHeight / 2 + yOffset
						* animationCounter, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(gPlusText, animationX0[3], sHeight / 2 + yOffset
						* animationCounter, Graphics.VCENTER | Graphics.LEFT);
				break;
			case 2:
				// The bound check keeps the row index within objPos when a paint arrives after the
				// counter has reached 15 but before run moves on.
				for (int i = 0; i < 3 && animationCounter < objPos.length; i++) {
					if (objPos[animationCounter][i] >= 0) {
						g.drawImage(gPlusLogoM[objPos[animationCounter][i]],animationX0[i], sHeight / 2,Graphics.VCENTER | Graphics.HCENTER);
					} else if (objPos[animationCounter][i] == -2) {
						g.drawImage(image[i], animationX0[i], sHeight / 2 + 2
								* yOffset, Graphics.VCENTER | Graphics.HCENTER);
					} else if (objPos[animationCounter][i] == -3) {
						g.drawImage(image[i], animationX0[i], sHeight / 2,Graphics.VCENTER | Graphics.HCENTER);
					} else if (objPos[animationCounter][i] == -4) {
						g.drawImage(image[i], animationX0[i], sHeight / 2 - 2,Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				break;
			case 3:
				for (int i = 0; i < 3; i++) {
					g.drawImage(image[i], animationX0[i], sHeight / 2,Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			break;
		// Returns before the counter increment, so the counter stays put while the resume prompt
		// waits.
		case 4:
			Util.clearScreen(g, 0x00);
			Util.drawString(g, "按5键继续", 120, (320 - UiConstants.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		
		
		animationCounter++;
	}

	public final void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
	}

	public final void pointerReleased(int x, int y) {
		// Taps in the bottom 25-pixel strip near either corner become codes -21 and -22, which run
		// handles as the left and right soft keys.
		if (y >= 295) {
			if (x < 25) {
				// left soft Key;
				lastKeyCode = -21;
			} else if (x > 215) {
				// right soft key;
				lastKeyCode = -22;
			}
		}
	}

	protected final void hideNotify() {
		isPaused = true;
		// Skipped when already in the prompt state, so pausedState still holds the state from
		// before the first hide.
		if (state != 4) {
			pausedState = state;
			if (isSoundEnable) {
				stopMusic();
			}
		}

	}

	protected final void showNotify() {
		isPaused = false;
		if (pausedState != -1) {
			state = 4;
		}
	}

	public final void run() {
		
		
		
		while (running) {

			if (isPaused) {
				continue;
			}

			int k = 0;
			long start = System.currentTimeMillis();

			switch (state) {
			case 0:
				if (animationCounter >= 20) {
					if (isSoundSupport) { // 声音开关选择标记
						state = 1;
					} else {
						state = 2;
					}
					animationCounter = 0;
					lastKeyCode = 0;
				}
				break;
			case 1:
				// The sound choice is also copied to SoundPlayer.soundEnabled; any other key
				// leaves the prompt up.
				if (lastKeyCode == -6 || lastKeyCode == -21 || lastKeyCode == 21) {
					// left softkey on;
					isSoundEnable = true;
					SoundPlayer.soundEnabled = true;
					k = 1;
				} else if (lastKeyCode == -7 || lastKeyCode == -22
						|| lastKeyCode == 22) {
					// right softkey on;
					isSoundEnable = false;
					SoundPlayer.soundEnabled = false;
					k = 1;
				}

				if (k != 0) {
					animationCounter = 0;
					state = 2;
					lastKeyCode = 0;
				}
				break;
			case 2:
				// Music starts on the first tick of state 2 if sound is on; the non-null player
				// keeps it from restarting.
				if (soundPlayer == null && isSoundEnable) {
					startMusic();
				}
				// Phases last 8, 3, 15 and 20 painted frames before state 3 ends the splash.
				switch (subState) {
				case 0:
					if (animationCounter >= 8) {
						animationCounter = 0;
						subState = 1;
					}
					break;
				case 1:
					if (animationCounter >= 3) {
						animationCounter = 0;
						subState = 2;
					}
					break;
				case 2:
					if (animationCounter >= objPos.length) {
						animationCounter = 0;
						subState = 3;
					}
					break;
				case 3:
					if (animationCounter >= 20) {
						animationCounter = 0;
						state = 3;
					}
					break;
				}
				break;

			case 3: // exit


				
				this.running = false;
				break;
			case 4:
				// NUM5 or codes -5, -20 and 20 resume, restarting the music when needed and
				// restoring the saved state.
				if (lastKeyCode == KEY_NUM5 || lastKeyCode == -5 || lastKeyCode == -20
						|| lastKeyCode == 20) {
					if (soundPlayer == null && isSoundEnable) {
						startMusic();
					}

					state = pausedState;
					pausedState = -1;

				}
				break;

			}
			repaint();
			long end = System.currentTimeMillis();
			long cost = end - start;
			// Pads each tick to at least 85 ms: 30 ms of work sleeps 55 ms, and a slower tick does
			// not sleep.
			if (cost < 85) {
				try {
					Thread.sleep(85 - cost);
				} catch (Exception e) {
				}
			}
		}
		
		//完全结束了splash
		{
		for (int i = 0; i < 3; i++) {
			image[i] = null;
			gPlusLogoM[i] = null;
			}
		image = null;
		gPlusLogoM = null;
		soundOrNot = null;
		gPlusText = null;
		gPlusTitle = null;
		gPlusBackground = null;
		if (soundPlayer != null) {
			stopMusic();
		}

		
		// The splash reference is cleared and dispGLogo set before startApp runs again, here on
		// the splash thread.
		MainMidlet.splash = null;
		try {
			MainMidlet.dispGLogo = true;
			midlet.startApp();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		}
	}

	private void startMusic() {
		InputStream r = "".getClass().getResourceAsStream("/g+/sound.mid");
		try {
			soundPlayer = Manager.createPlayer(r, "audio/midi");
			soundPlayer.realize();
			soundPlayer.prefetch();
			// A loop count of 1 plays the tune once.
			soundPlayer.setLoopCount(1);
			soundPlayer.start();
		} catch (Exception e) {

		}
	}

	private void stopMusic() {
		try {
			if (soundPlayer.getState() == Player.STARTED) {
				soundPlayer.stop();
			}
			soundPlayer.deallocate();
			soundPlayer.close();
			soundPlayer = null;
		} catch (Exception e) {
		}
	}
}
