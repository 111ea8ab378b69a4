package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import base.GameLoop;
import base.GameScene;

/**
 * A grid of cells drawn inside a layout item of type 2. Record in /ui/game.bin (second table,
 * after its short count), 10 bytes:
 * short kind (the menu id the item's color names), short cell width, short cell height, short
 * gap between columns, short gap between rows. The last four are actionTypes[0..3].
 * The item's x, y, width and height become id, description, itemWidth and imageId of the copy
 * the item holds, and the item's extra int is the RGB color the cells are outlined in.
 * Five kinds draw text instead of cells: 5 the first of GameScene.messages, 21 the save slots,
 * 22 the sound choice, 26 GameScene.rewards and 46 the open help or about page, one line per cell
 * height (actionTypes[1]).
 */
public final class Widget {
	// Short
	public short kind; // kind
	public short id; // x
	public short description; // y
	public short itemWidth; // width
	public short imageId; // height

	// cell width, cell height, column gap, row gap
	public int[] actionTypes;

	// when the notice now drawn by kind 5 was first drawn, 0 before
	private long shownAt;

	public Widget(DataInputStream dis) {
		this.actionTypes = new int[4];
		try {
			this.kind = dis.readShort();
			for (int i = 0; i < 4; i++) {
				this.actionTypes[i] = dis.readShort();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An empty widget: with no cell size or gap nothing is drawn.
	 */
	public Widget(short kind) {
		this.kind = kind;
		this.actionTypes = new int[4];
	}

	public final Widget copy() {
		Widget copy = new Widget(this.kind);
		copy.id = this.id;
		copy.description = this.description;
		copy.itemWidth = this.itemWidth;
		copy.imageId = this.imageId;
		System.arraycopy(this.actionTypes, 0, copy.actionTypes, 0, 4);
		return copy;
	}

	/**
	 * Draws the text of the five text kinds, or else outlines as many whole cells as fit in the
	 * widget's rectangle, row by row from its top-left corner, which sits at (x + id, y +
	 * description).
	 */
	public final void paint(Graphics g, int x, int y, int color) {
		int left = x + this.id;
		int top = y + this.description;
		switch (this.kind) {
		case 21:
			for (int i = 0; i < 3; i++) {
				String slot = GameData.slotSceneIds[i] > 0 && GameData.slotCreateTims[i] > 0
						? GameData.slotNames[i] + " " + GameData.slotCreateTimeWords[i] : "-";
				Util.drawString(g, (i + 1 == GameLoop.cursorIndex ? "> " : "  ") + slot, left,
						top + i * this.actionTypes[1], 0);
			}
			return;
		case 22:
			if (GameLoop.toggleLabels != null)
				Util.drawString(g, "< " + GameLoop.toggleLabels[GameLoop.musicOn] + " >", left, top, 0);
			return;
		case 5:
			// The first notice shows for 2000 ms, then gives way to the next.
			if (GameScene.messages.size() > 0) {
				if (this.shownAt == 0)
					this.shownAt = System.currentTimeMillis();
				Util.drawString(g, (String) GameScene.messages.elementAt(0), left, top, 0);
				if (System.currentTimeMillis() - this.shownAt > 2000) {
					GameScene.messages.removeElementAt(0);
					this.shownAt = 0;
				}
			}
			return;
		case 26:
			// Drops (kind 1 money, 2 equipment, 3 goods) stay until 2000 ms after the last one.
			for (int i = 0; i < GameScene.rewards.size(); i++) {
				short[] r = (short[]) GameScene.rewards.elementAt(i);
				Util.drawString(g, r[0] == 1 ? "\u91d1\u94b1+" + r[1] : (r[0] == 2 ? GameData.getEquipDef(r[1]).name
						: GameData.getGoodsDef(r[1]).name) + "\u00d7" + r[2], left, top + i * this.actionTypes[1], 0);
			}
			if (System.currentTimeMillis() - GameScene.lastRewardTime > 2000)
				GameScene.rewards.removeAllElements();
			return;
		case 46:
			for (int i = GameData.page * GameData.page_height; GameData.allPage != null
					&& i < GameData.allPage.length && i < (GameData.page + 1) * GameData.page_height; i++)
				Util.drawString(g, GameData.allPage[i], left,
						top + (i % GameData.page_height) * UiConstants.fontHeight, 0);
			return;
		}
		int stepX = this.actionTypes[0] + this.actionTypes[2];
		int stepY = this.actionTypes[1] + this.actionTypes[3];
		if (stepX <= 0 || stepY <= 0)
			return;
		g.setColor(color);
		for (int cy = 0; cy + this.actionTypes[1] <= this.imageId; cy += stepY) {
			for (int cx = 0; cx + this.actionTypes[0] <= this.itemWidth; cx += stepX) {
				g.drawRect(left + cx, top + cy, this.actionTypes[0] - 1, this.actionTypes[1] - 1);
			}
		}
	}
}
