/*
 * Full-screen game canvas that turns key events into bit masks, latches them once per frame and
 * maps them to numbered actions, and paints the screen GameLoop selects. keyPressed and
 * keyReleased set the live masks; snapshotKeys copies them into ldpad and ldpadt and clears the
 * edge flags, and resolveAction reads only those copies, so a new press counts as pressed until
 * the following snapshot. paint checks GameLoop's overlay flags before screenId, and hideNotify
 * and showNotify drive pausing through frozen and bgmTimerActive. One background music player is
 * kept in the static music field.
 */
package base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.UiConstants;
import unnamed.Util;

public final class GameCanvas extends Canvas {
	/**
	 * The live masks dpad, dpadt and dpadf are written from key events; game logic reads ldpad and
	 * ldpadt, which change only in snapshotKeys.
	 */
	private static int dpad = 0; // 当前按住的按键位
	private static int dpadt = 0; // 按键按下标志
	private static int dpadf = 0; // 按键释放标志
	private static int ldpad = 0; // 锁存的按住状态
	private static int ldpadt = 0; // 锁存的按下标志
	/**
	 * When false, resolveAction(true) ignores the keys and hands out pendingAction instead.
	 */
	public static boolean inputEnabled;
	public static boolean active = true;
	public static int itemCount = 0;
	/**
	 * Action queued for resolveAction while inputEnabled is false; -1 means none, and it is
	 * cleared once taken.
	 */
	public static int pendingAction = -1;
	/**
	 * When not -1, resolveAction returns only this action and turns any other result into -1.
	 */
	public static int lockedAction = -1;
	/**
	 * While this equals 30, bit 262144 no longer yields action 30 and falls through to the later
	 * checks.
	 */
	public static int scriptInputMode;
	public static SoundPlayer music;
	public static int selectedItem = 0;
	public static int fadeMode = 0;
	/**
	 * Dot suffixes for the resuming text, indexed by speakCount.
	 */
	private String[] inviteText = { ".", "..", "..." };
	private int speakCount;
	private static final String[] switchGame = { "更多精彩游戏", "尽在游戏频道",
			"wap.game.example" };

	public GameCanvas() {
		super();
		setFullScreenMode(true);
		inputEnabled = true;
	}

	// 判断锁存的按下标志
	public final static boolean wasPressed(int v) {
		// Reads the latched mask, so a press stays visible until the next snapshotKeys; v may hold
		// several bits and any one set gives true.
		if ((ldpadt & v) != 0) {
			return true;
		}
		return false;
	}

	// 判断锁存的按住状态
	private static boolean isHeld(int v) {
		if ((ldpad & v) != 0) {
			return true;
		}
		return false;
	}

	// 是否有按键正被按住
	public final static boolean anyKeyDown() {
		// Unlike the other tests this reads the live dpad, so it can change within a frame.
		if (dpad != 0) {
			return true;
		}
		return false;
	}

	// 本帧是否有新按下的键
	public final static boolean anyKeyPressed() {
		return ldpadt != 0;
	}

	/**
	 * Same as resolveAction(true), so the queued pendingAction is used whenever inputEnabled is false.
	 */
	public final static int takeAction() {
		return resolveAction(true);
	}

	// 将按键位转换为游戏键值，无按键时返回 -1
	public final static int resolveAction(boolean checkVkey) {
		int key = -1;
		if (!active) {
			return -1;
		}
		// With checkVkey set and inputEnabled false, only the queued pendingAction is returned, and only
		// once: it is reset to -1.
		if (checkVkey && !inputEnabled) {
			if (pendingAction >= 0) {
				int queued = pendingAction;
				pendingAction = -1;
				return queued;
			}
			return -1;
		}
		// Order decides ties: new presses of five key pairs (0 to 4) come before the same pairs
		// held (5 to 9), and 999 means a key is down but nothing above matched. Example: NUM2 sets
		// bit 8, so the frame after its snapshot gives 0; while it stays held, later snapshots
		// leave ldpadt empty but ldpad holding 8, giving 5.
		if (wasPressed(2048) || wasPressed(8)) {
			key = 0;
		} else if (wasPressed(4096) || wasPressed(512)) {
			key = 1;
		} else if (wasPressed(8192) || wasPressed(32)) {
			key = 2;
		} else if (wasPressed(16384) || wasPressed(128)) {
			key = 3;
		} else if (wasPressed(64) || wasPressed(32768)) {
			key = 4;
		} else if (isHeld(2048) || isHeld(8)) {
			key = 5;
		} else if (isHeld(4096) || isHeld(512)) {
			key = 6;
		} else if (isHeld(8192) || isHeld(32)) {
			key = 7;
		} else if (isHeld(16384) || isHeld(128)) {
			key = 8;
		} else if (wasPressed(4)) {
			key = 10;
		} else if (isHeld(64) || isHeld(32768)) {
			key = 9;
		} else if (wasPressed(16)) {
			key = 11;
		} else if (isHeld(16)) {
			key = 14;
		} else if (wasPressed(256)) {
			key = 12;
		} else if (wasPressed(1024)) {
			key = 13;
		} else if (wasPressed(65536)) {
			key = 20;
		} else if (wasPressed(131072)) {
			key = 21;
		} else if (wasPressed(262144) && scriptInputMode != 30) {
			key = 30;
		} else if (wasPressed(524288)) {
			key = 31;
		} else if (wasPressed(2)) {
			key = 99;
		} else if (anyKeyDown()) {
			key = 999;
		}
		// When lockedAction is set, every other result, 999 included, becomes -1.
		if (lockedAction != -1 && lockedAction != key) {
			key = -1;
		}
		return key;
	}

	// 清空键盘缓冲
	public final static void clearKeys() {
		dpad = 0;
		dpadt = 0;
		dpadf = 0;
		ldpad = 0;
		ldpadt = 0;
	}

	// 锁存本帧按键状态并清空按下/释放标志
	public final static synchronized void snapshotKeys() {
		ldpadt = dpadt;
		ldpad = dpad;
		dpadt = 0;
		dpadf = 0;
	}

	// 判断KEY code，返回对应的按键位
	private final static int getKeyByKeyCode(int keyCode) {
		// Negative codes are folded to positive, so -1 and 1 give the same bit; codes with no
		// mapping give 0, which sets and clears nothing.
		int i = keyCode < 0 ? -keyCode : keyCode;
		int key = 0;
		if (i == KEY_POUND) {
			key = 131072;
		} else if (i == KEY_STAR) {
			key = 65536;
		} else if (i == KEY_NUM5) {
			key = 32768;
		} else if (i >= KEY_NUM0 && i <= KEY_NUM9) {
			// Shift binds looser than minus, so this is 1 << (i - 47): KEY_NUM0 (48) gives 2 and
			// KEY_NUM9 (57) gives 1024; KEY_NUM5 never reaches here.
			key = 1 << i - 47;
		} else if (i == 5) {
			key = 32768;
		} else if (i == 6) {
			key = 262144;
		} else if (i == 7) {
			key = 524288;
		} else if (i == 1) {
			key = 2048;
		} else if (i == 2) {
			key = 4096;
		} else if (i == 3) {
			key = 8192;
		} else if (i == 4) {
			key = 16384;
		}
		return key;
	}

	public static void playMusic(String filePath) {
		// stopMusic clears music first, so the null test always passes and each call starts
		// a new player.
		stopMusic();
		if (music == null) {
			(music = new SoundPlayer()).play(filePath, "audio/midi", -1);
		}
	}

	public static void stopMusic() {
		if (music != null) {
			music.stop();
			music.release();
			music = null;
		}
	}

	// 事件监听
	protected final void keyPressed(int keyCode) {
		int code = getKeyByKeyCode(keyCode);
		// Latched under the same lock as snapshotKeys, or a press between its read and its reset
		// of dpadt is lost.
		synchronized (GameCanvas.class) {
			dpadt |= code;
			dpad |= code;
		}
	}

	protected final void keyReleased(int keyCode) {
		int code = getKeyByKeyCode(keyCode);
		// Releasing clears the held bit at once, but ldpad keeps it until the next snapshotKeys.
		dpadf |= code;
		dpad &= ~code;
	}

	// 绘制退出提示界面
	private static void drawQuitGameConfirmation(final Graphics g) {
		Util.drawSoftKeys(g, "是否退出游戏", "确认", "取消", true, 10, 5, 240,
				320, UiConstants.font, 0, 0, 0xffffff);
	}

	// 游戏主显示界面
	protected final void paint(final Graphics g) {
		// GameLoop.running is false only while painting; every return path, including after a caught
		// exception, sets it back to true.
		GameLoop.running = false;
		g.setFont(UiConstants.font);
		// Every paint starts from a black 240x320 area, so the branches below draw only their own
		// content.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// Overlay flags are checked before screenId in this order, and the first one set decides
		// the whole frame.
		if (GameLoop.gameFinished) {
			drawExitingGame(g);
			GameLoop.running = true;
			return;
		}
		if (GameLoop.quitRequested) {
			drawQuitGameConfirmation(g);
			GameLoop.running = true;
			return;
		}
		if (GameLoop.exitPending) {
			final String text = "请及时保存游戏，以免因此操作导致游戏进度丢失，确定返回主菜单，取消返回游戏";
			// 计算文字换行
			final String[] lines = Util.wrapText(UiConstants.font, text, 240
					- 2 * UiConstants.wideCharWidth);
			final int length = lines.length;
			Util.drawPanel(g, 0, 0, 240, 320);
			g.setColor(0xffffff);
			for (int i = 0; i < length; i++) {
				g.drawString(lines[i], UiConstants.wideCharWidth,
						UiConstants.fontHeight + i * (UiConstants.fontHeight + 2), 0);
			}
			Util.drawSoftKeys(g, null, "确认", "取消", true, 10, 5, 240,
					320, UiConstants.font, 0, 0, 0xffffff);
			GameLoop.running = true;
			return;
		}
		// While frozen the frame stays the plain black fill.
		if (GameLoop.frozen) {
			GameLoop.running = true;
			return;
		}
		if (GameLoop.bgmTimerActive) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// Shift binds looser than minus, so this is (240 - width) / 2; with a 12-pixel wide
			// char, four chars give (240 - 48) >> 1 = 96.
			final int x = 240 - "游戏暂停".length() * UiConstants.wideCharWidth >> 1;
			final int y = 320 - UiConstants.fontHeight >> 1;
			g.setColor(0xffffff);
			if (!GameLoop.bgmTimed) {
				g.drawString("游戏暂停", x, y, 0);
				Util.drawString(g, "恢复游戏", 240 - 4 * UiConstants.wideCharWidth,
						320 - UiConstants.fontHeight, 0);
			} else {
				// speakCount wraps from the last index back to 0, so the suffix cycles through
				// two, three and one dots across paints.
				if (speakCount < inviteText.length - 1) {
					speakCount++;
				} else {
					speakCount = 0;
				}
				g.drawString("恢复中" + inviteText[speakCount], x, y, 0);
			}
			GameLoop.running = true;
			return;
		}
		try {
			// Screens 0 to 3 go to the menu, 9 to the quit prompt, 38 to the exit screen and the
			// listed ids to the game screen; any other id leaves the frame black.
			switch (GameLoop.screenId) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (GameLoop.menuScreen != null) {
					GameLoop.menuScreen.paint(g);
				}
				break;
			case 9:
				drawQuitGameConfirmation(g);
				break;
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 27:
			case 31:
			case 32:
			case 36:
				if (GameLoop.gameScreen != null) {
					GameLoop.gameScreen.draw(g);
				}
				break;
			case 38:
				drawExitingGame(g);
				GameLoop.running = true;
				break;
			default:
				break;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		GameLoop.running = true;
	}

	// 暂停游戏
	protected final void hideNotify() {
		// Sets bgmTimerActive so the pause screen shows on return; flushing keys leaves no key state
		// from before the hide.
		GameLoop.frozen = true;
		GameLoop.bgmTimerActive = true;
		stopMusic();
		clearKeys();
	}

	// 恢复游戏
	protected final void showNotify() {
		// Only frozen is cleared; bgmTimerActive stays set, so the pause screen remains.
		GameLoop.frozen = false;
	}

	// 绘制退出界面
	private static void drawExitingGame(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (GameLoop.lastImage != null) {
			// Centers lastImage on the 240x320 area with the same shift-after-minus grouping as
			// the text.
			final int x = 240 - GameLoop.lastImage.getWidth() >> 1;
			final int y = 320 - GameLoop.lastImage.getHeight() >> 1;
			g.drawImage(GameLoop.lastImage, x, y, 0);
		}
		g.setColor(0);
		// Centers text six wide characters wide; each of the three lines sits one font height
		// below the last, from y 140.
		final int textX = 240 - 6 * UiConstants.wideCharWidth >> 1;
		for (int i = 0; i < switchGame.length; i++) {
			Util.drawString(g, switchGame[i], textX, 140 + i * UiConstants.fontHeight, 0);
		}
		Util.drawString(g, "确认", 5, 320 - UiConstants.fontHeight, 0);
		// The right label is inset so its two wide characters end 5 pixels from the right edge.
		Util.drawString(g, "退出", 240 - 2 * UiConstants.wideCharWidth - 5,
				320 - UiConstants.fontHeight, 0);
	}
}
