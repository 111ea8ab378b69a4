/*
 * Describes one drawable layout element: a filled rectangle, a region of a cached image, or a
 * nested widget. Images and their region tables come from /ui/<id> resources and are cached in
 * LayoutBlock's static maps, with a use count per image. For image elements, color carries both
 * ids: the high 16 bits pick the image and the low 16 bits the region.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public short x; // x
	public short y; // y
	public short width; // width
	public short height; // height
//	0: Rect, 1: Image (Part), 2: Drawer (Layer)
	public byte type; // type
	public byte alpha; // alpha
	public int color;
	public int frameIndex;
	private Image image;
	private short srcX;
	private short srcY;
	private short srcW;
	private short srcH;
	public Widget subView; // subView

	/**
	 * For color 0x00030007 this loads image 3 and region 7, and each call raises that image's use
	 * count.
	 */
	public final void updateImage() {
			this.image = loadImage(new Integer(color >> 16));
			loadFrame(color & 0xffff);
		
	}
	
	/**
	 * A cache hit adds one to the use count; a miss loads the image and starts its count at 1.
	 */
	public static Image loadImage(Integer imgId) {
		Image img;
		if (LayoutBlock.imageCache.containsKey(imgId)) {
			img = (Image) LayoutBlock.imageCache
					.get(imgId);
			int count = ((Integer) LayoutBlock.countCache.get(imgId))
					.intValue();
			LayoutBlock.countCache.put(imgId, new Integer(count + 1));
		} else {
			StringBuffer path = new StringBuffer();
			path.append("/ui/");
			path.append(imgId.intValue());
			img = Util.loadImage(path.toString(),
					false);
			LayoutBlock.imageCache.put(imgId, img);
			LayoutBlock.countCache.put(imgId, new Integer(1));
		}
		
		return img;
	}

	/**
	 * The file holds a skipped short and a count byte, then for each region an id byte, x and y
	 * shorts, and width and height as unsigned bytes. On a read error null is returned and nothing
	 * is cached, so the next call tries again.
	 */
	private static int[][] loadFrameTable(Integer imgId) {
		int[][] part;
		// part : *partId*, *x*, *y*, width, height
		if (LayoutBlock.frameCache.containsKey(imgId)) {
			part = (int[][]) LayoutBlock.frameCache
					.get(imgId);
		} else {
			try {
				StringBuffer path = new StringBuffer();
				path.append("/ui/");
				path.append(imgId.intValue());
				path.append(".bin");
				DataInputStream dis = new DataInputStream("".getClass()
						.getResourceAsStream(path.toString()));
				dis.readShort();
				byte partCount = dis.readByte();
				part = new int[partCount][5];
				for (int i = 0; i < partCount; i++) {
					part[i][0] = dis.readByte();
					part[i][1] = dis.readShort();
					part[i][2] = dis.readShort();
					part[i][3] = dis.readUnsignedByte();
					part[i][4] = dis.readUnsignedByte();
				}
				dis.close();
				LayoutBlock.frameCache.put(imgId, part);
			} catch (IOException ex2) {
				ex2.printStackTrace();
				return null;
			}
		}
		return part;
	}

	/**
	 * Takes the first matching region; if none matches, the source rectangle keeps its earlier
	 * values.
	 */
	private void loadFrame(int frameId) {
		Integer imgId = new Integer(color >> 16);
		int[][] table = loadFrameTable(imgId);
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == frameId) {
				srcX = (short) table[i][1];
				srcY = (short) table[i][2];
				srcW = (short) table[i][3];
				srcH = (short) table[i][4];
				break;
			}
		}
	}
	
	/**
	 * Returns {x, y, width, height}, all zero when the region id is absent.
	 */
	public final int[] getFrameRect(int imgId, int frameId) {
		int[] data = new int[4];
		int[][] table = loadFrameTable(new Integer(imgId));
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == frameId) {
				data[0] = table[i][1];
				data[1] = table[i][2];
				data[2] = table[i][3];
				data[3] = table[i][4];
				break;
			}
		}
		return data;
	}
	
	public final void draw(Graphics g, int xOff, int yOff) {
		// The clip is reset to a fixed 240 × 320 area before every draw; types other than 0–2 draw
		// nothing.
		g.setClip(0, 0, 240, 320);
		switch (type) {
		case 0: // Rectangle
			g.setColor(color);
			g.fillRect(xOff + x, yOff + y, width, height);
			break;
		case 1: // Image
			Util.drawTransformedRegion(g, image, xOff + x,
					yOff + y, srcX, srcY, srcW, srcH, alpha);
			break;
		case 2:
			subView.paint(g, xOff, yOff, frameIndex);
			break;
		}
	}
}
