package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of cells drawn inside a layout item of type 2. Record in /ui/game.bin (second table,
 * after its short count), 10 bytes:
 * short kind (the menu id the item's color names), short cell width, short cell height, short
 * gap between columns, short gap between rows. The last four are actionTypes[0..3].
 * The item's x, y, width and height become id, description, itemWidth and imageId of the copy
 * the item holds, and the item's extra int is the RGB color the cells are outlined in.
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
	 * Outlines as many whole cells as fit in the widget's rectangle, row by row from its top-left
	 * corner, which sits at (x + id, y + description).
	 */
	public final void paint(Graphics g, int x, int y, int color) {
		int stepX = this.actionTypes[0] + this.actionTypes[2];
		int stepY = this.actionTypes[1] + this.actionTypes[3];
		if (stepX <= 0 || stepY <= 0)
			return;
		g.setColor(color);
		for (int cy = 0; cy + this.actionTypes[1] <= this.imageId; cy += stepY) {
			for (int cx = 0; cx + this.actionTypes[0] <= this.itemWidth; cx += stepX) {
				g.drawRect(x + this.id + cx, y + this.description + cy, this.actionTypes[0] - 1,
						this.actionTypes[1] - 1);
			}
		}
	}
}
