package base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.UiConstants;
import unnamed.Util;

public final class GameCanvas extends Canvas {
	private static int dpad = 0; // 当前按住的按键位
	private static int dpadt = 0; // 按键按下标志
	private static int dpadf = 0; // 按键释放标志
	private static int ldpad = 0; // 锁存的按住状态
	private static int ldpadt = 0; // 锁存的按下标志
	public static boolean VkeyEnable;
	public static boolean withAlpha = true;
	public static int VkeyValid = 0;
	public static int gameKey = -1;
	public static int keyAllow = -1;
	public static int lastGameKey;
	public static SoundPlayer soundPlayer;
	public static int showVerticalKeys = 0;
	public static int gameSecondKey = 0;
	private String[] inviteText = { ".", "..", "..." };
	private int speakCount;
	private static final String[] switchGame = { "更多精彩游戏", "尽在游戏频道",
			"wap.game.example" };

	public GameCanvas() {
		super();
		setFullScreenMode(true);
		VkeyEnable = true;
	}

	// 判断锁存的按下标志
	public final static boolean pressed(int v) {
		if ((ldpadt & v) != 0) {
			return true;
		}
		return false;
	}

	// 判断锁存的按住状态
	private static boolean keyPress(int v) {
		if ((ldpad & v) != 0) {
			return true;
		}
		return false;
	}

	// 是否有按键正被按住
	public final static boolean anyKeyDown() {
		if (dpad != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Same as readKey(true), so the queued gameKey is used whenever VkeyEnable is false.
	 */
	public final static int getKey() {
		return readKey(true);
	}

	// 将按键位转换为游戏键值，无按键时返回 -1
	public final static int readKey(boolean checkVkey) {
		int key = -1;
		if (!withAlpha) {
			return -1;
		}
		// With checkVkey set and VkeyEnable false, only the queued gameKey is returned, and only
		// once: it is reset to -1.
		if (checkVkey && !VkeyEnable) {
			if (gameKey >= 0) {
				int queued = gameKey;
				gameKey = -1;
				return queued;
			}
			return -1;
		}
		// Checks run top down and the first match wins, so a fresh press beats a held key. keyCode
		// 50 gives bit 8: it reads as 0 on the frame it is latched and as 5 on later frames while
		// held.
		if (pressed(2048) || pressed(8)) {
			key = 0;
		} else if (pressed(4096) || pressed(512)) {
			key = 1;
		} else if (pressed(8192) || pressed(32)) {
			key = 2;
		} else if (pressed(16384) || pressed(128)) {
			key = 3;
		} else if (pressed(64) || pressed(32768)) {
			key = 4;
		} else if (keyPress(2048) || keyPress(8)) {
			key = 5;
		} else if (keyPress(4096) || keyPress(512)) {
			key = 6;
		} else if (keyPress(8192) || keyPress(32)) {
			key = 7;
		} else if (keyPress(16384) || keyPress(128)) {
			key = 8;
		} else if (pressed(4)) {
			key = 10;
		} else if (keyPress(64) || keyPress(32768)) {
			key = 9;
		} else if (pressed(16)) {
			key = 11;
		} else if (keyPress(16)) {
			key = 14;
		} else if (pressed(256)) {
			key = 12;
		} else if (pressed(1024)) {
			key = 13;
		} else if (pressed(65536)) {
			key = 20;
		} else if (pressed(131072)) {
			key = 21;
		} else if (pressed(262144) && lastGameKey != 30) {
			key = 30;
		} else if (pressed(524288)) {
			key = 31;
		} else if (pressed(2)) {
			key = 99;
		} else if (anyKeyDown()) {
			key = 999;
		}
		// When keyAllow is set, every other result, 999 included, becomes -1.
		if (keyAllow != -1 && keyAllow != key) {
			key = -1;
		}
		return key;
	}

	// 清空键盘缓冲
	public final static void flushKey() {
		dpad = 0;
		dpadt = 0;
		dpadf = 0;
		ldpad = 0;
		ldpadt = 0;
	}

	// 锁存本帧按键状态并清空按下/释放标志
	public final static void updateKeys() {
		// Call once per frame. A press is latched for exactly one frame, then dpadt is cleared; a
		// held bit stays in ldpad until keyReleased clears it.
		ldpadt = dpadt;
		ldpad = dpad;
		dpadt = 0;
		dpadf = 0;
	}

	// 判断KEY code，返回对应的按键位
	private final static int getKeyByKeyCode(int keyCode) {
		// Negative codes are folded to positive, so -1 and 1 map alike. Digits use 1 << (code -
		// 47): '0' (48) gives 2 and '9' (57) gives 1024, but '5' (53) is caught first and gives
		// 32768, the same bit as code 5. Unlisted codes give 0 and change no state.
		int i = keyCode < 0 ? -keyCode : keyCode;
		int key = 0;
		if (i == 35) {
			key = 131072;
		} else if (i == 42) {
			key = 65536;
		} else if (i == 53) {
			key = 32768;
		} else if (i >= 48 && i <= 57) {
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

	public static void playSound(String filePath) {
		// stopSound clears soundPlayer first, so the null test always passes and each call starts
		// a new player.
		stopSound();
		if (soundPlayer == null) {
			(soundPlayer = new SoundPlayer()).play(filePath, "audio/midi", -1);
		}
	}

	public static void stopSound() {
		if (soundPlayer != null) {
			soundPlayer.stop();
			soundPlayer.close();
			soundPlayer = null;
		}
	}

	// 事件监听
	protected final void keyPressed(int keyCode) {
		int code = getKeyByKeyCode(keyCode);
		dpadt |= code;
		dpad |= code;
	}

	protected final void keyReleased(int keyCode) {
		int code = getKeyByKeyCode(keyCode);
		dpadf |= code;
		dpad &= ~code;
	}

	// 绘制退出提示界面
	private static void drawQuitGameConfirmation(final Graphics g) {
		Util.drawMsgDialog(g, "是否退出游戏", "确认", "取消", true, 10, 5, 240,
				320, UiConstants.font, 0, 0, 0xffffff);
	}

	// 游戏主显示界面
	protected final void paint(final Graphics g) {
		// running_flag is false only while painting; every return path, including after a caught
		// exception, sets it back to true.
		GameMMAPI.running_flag = false;
		g.setFont(UiConstants.font);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		// Overlays are tested in this order and each one ends the paint, so an earlier one hides
		// the later ones and the screen switch.
		if (GameMMAPI.bgame_end) {
			drawExitingGame(g);
			GameMMAPI.running_flag = true;
			return;
		}
		if (GameMMAPI.intro) {
			drawQuitGameConfirmation(g);
			GameMMAPI.running_flag = true;
			return;
		}
		if (GameMMAPI.continue_back_screen) {
			final String text = "请及时保存游戏，以免因此操作导致游戏进度丢失，确定返回主菜单，取消返回游戏";
			// 计算文字换行
			final String[] lines = Util.wrapText(UiConstants.font, text, 240
					- 2 * UiConstants.wCharWidth);
			final int length = lines.length;
			Util.drawPanel(g, 0, 0, 240, 320);
			g.setColor(0xffffff);
			for (int i = 0; i < length; i++) {
				g.drawString(lines[i], UiConstants.wCharWidth,
						UiConstants.fCharHeight + i * (UiConstants.fCharHeight + 2), 0);
			}
			Util.drawMsgDialog(g, null, "确认", "取消", true, 10, 5, 240,
					320, UiConstants.font, 0, 0, 0xffffff);
			GameMMAPI.running_flag = true;
			return;
		}
		if (GameMMAPI.I_load_music_interface) {
			GameMMAPI.running_flag = true;
			return;
		}
		if (GameMMAPI.musicTime) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// Subtraction binds tighter than >>, so this is (240 - width) / 2. With a 12-pixel
			// character width, the four characters start at x = 96.
			final int x = 240 - "游戏暂停".length() * UiConstants.wCharWidth >> 1;
			final int y = 320 - UiConstants.fCharHeight >> 1;
			g.setColor(0xffffff);
			if (!GameMMAPI.musicActiveEnd) {
				g.drawString("游戏暂停", x, y, 0);
				Util.drawString(g, "恢复游戏", 240 - 4 * UiConstants.wCharWidth,
						320 - UiConstants.fCharHeight, 0);
			} else {
				// Cycles speakCount 0, 1, 2, 0 on each repaint, showing one to three dots.
				if (speakCount < inviteText.length - 1) {
					speakCount++;
				} else {
					speakCount = 0;
				}
				g.drawString("恢复中" + inviteText[speakCount], x, y, 0);
			}
			GameMMAPI.running_flag = true;
			return;
		}
		try {
			switch (GameMMAPI.screen) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (GameMMAPI.ts != null) {
					GameMMAPI.ts.paint(g);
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
				if (GameMMAPI.sEngine != null) {
					GameMMAPI.sEngine.draw(g);
				}
				break;
			case 38:
				drawExitingGame(g);
				GameMMAPI.running_flag = true;
				break;
			default:
				break;
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		GameMMAPI.running_flag = true;
	}

	// 暂停游戏
	protected final void hideNotify() {
		// Sets musicTime so the pause screen shows on return; flushing keys leaves no key state
		// from before the hide.
		GameMMAPI.I_load_music_interface = true;
		GameMMAPI.musicTime = true;
		stopSound();
		flushKey();
	}

	// 恢复游戏
	protected final void showNotify() {
		// Only the loading flag is cleared; musicTime stays set, so the pause screen remains.
		GameMMAPI.I_load_music_interface = false;
	}

	// 绘制退出界面
	private static void drawExitingGame(final Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (GameMMAPI.lastImage != null) {
			final int x = 240 - GameMMAPI.lastImage.getWidth() >> 1;
			final int y = 320 - GameMMAPI.lastImage.getHeight() >> 1;
			g.drawImage(GameMMAPI.lastImage, x, y, 0);
		}
		g.setColor(0);
		// Centred for six characters, the length of the first two lines.
		final int textX = 240 - 6 * UiConstants.wCharWidth >> 1;
		for (int i = 0; i < switchGame.length; i++) {
			Util.drawString(g, switchGame[i], textX, 140 + i * UiConstants.fCharHeight, 0);
		}
		Util.drawString(g, "确认", 5, 320 - UiConstants.fCharHeight, 0);
		Util.drawString(g, "退出", 240 - 2 * UiConstants.wCharWidth - 5,
				320 - UiConstants.fCharHeight, 0);
	}
}
