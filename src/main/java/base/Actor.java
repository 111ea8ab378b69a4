/*
 * Base class for a sprite-driven actor that moves over a tile grid, using pixelWidth as its
 * horizontal coordinate and pixelX as its vertical one. Movement flows from step or
 * chooseDirection into tryMove and checkTiles, which test the collision grid of GameScene.camera
 * and then, through isPathClear and isClearOf, the boxes of other live actors held in the
 * GameScene lists. The direction codes 0-3 (0 lowers pixelX, 1 raises it, 2 lowers pixelWidth, 3
 * raises it) are shared by directionsTo, step, chooseDirection and reachedTarget. readParts builds
 * the two script players that updateState later steps each frame, and drawPopups animates the
 * floating numbers queued in popups.
 */
package base;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.ObjectHandle;
import unnamed.TimedValue;
import unnamed.Util;

public abstract class Actor extends Entity 
{
	/**
	 * Passed by setPath as the state argument of setPathAt.
	 */
	public int offsetX		  = 0;

	/**
	 * Direction code 0-3. Any other value makes step, reachedTarget and the edge tests do nothing.
	 */
	public int facing		  = 0;

	public int timer = 0;

	protected int nextState;

	/**
	 * Built by readParts from a record with flag 0. updateState steps it every call until it
	 * stops, then disposes of it and drops it.
	 */
	protected ScriptPlayer mainPart;

	/**
	 * Built by readParts from a record with a nonzero flag. Its driving depends on stage in
	 * updateState.
	 */
	protected ScriptPlayer auxPart;

	protected ScriptPlayer  target;

	/**
	 * When true, releaseTarget also clears target.waiting.
	 */
	protected boolean ownsTarget;

	/**
	 * For auxPart: 1 steps it while running and moves to 2 when it stops. 2 only resets it after a
	 * stop. Other values leave it alone.
	 */
	protected int stage;

	/**
	 * Frame 0 is the body box used by every collision test. Frame 1 is the attack box read by
	 * touches.
	 */
	protected Animation bounds;

	protected Animation animation;

	protected Animation effectAnim;

	protected int pathStep;

	protected int hitPoints;

	protected int moveSpeed;

	protected int effectX;

	protected int effectY;

	protected int cooldown;

	/**
	 * Compared with cellWidth() in reachedTarget, while targetRow is compared with cellX().
	 */
	protected int targetCol;

	protected int targetRow;

	public boolean solid;

	/**
	 * Vector of TimedValue popups drawn and expired by drawPopups.
	 */
	protected Vector popups;

	public boolean dead;

	public boolean visible;

	/**
	 * Stays -1 until setPathAt first obtains non-null bounds.
	 */
	protected int imageIndex = -1;

	protected abstract void advance(int kind, int value, int extra, ScriptPlayer script, boolean flag, boolean force);

	protected abstract void strike(int x, int y, int width, int height);

	protected abstract void turn(int state, boolean force);

	/**
	 * Calling it with no target does nothing, so it can run more than once.
	 */
	protected final void releaseTarget()
	{
		if (target != null)
		{
			if (ownsTarget)
				target.waiting = false;
			target = null;
		}
	}

	protected final void placeAt(int newPixelWidth, int newPixelX, int direction)
	{
		this.pixelWidth = newPixelWidth;
		this.pixelX = newPixelX;
		this.facing = direction;
		// Asks for the same re-sort that step requests whenever pixelX changes.
		GameLoop.gameScreen.requestSort(true, null);
	}

	/**
	 * Reads one signed count byte, then that many records, each a short script id and a flag byte.
	 * If a kind appears twice, the later record replaces the earlier player. A stream that fails
	 * partway is logged, and the parts built so far are kept.
	 */
	protected final void readParts(DataInputStream stream)
	{
		try
		{
			byte count;
			// Count bytes of 128 and above read as negative, so nothing more is read.
			if ((count = stream.readByte()) > 0)
			{
				for (int i = 0; i < count; i++)
				{
					short scriptId = stream.readShort();
					// The flag byte is read even for ids of zero or below, which keeps the stream
					// aligned for the next record.
					if (stream.readByte() == 0)
					{
						if (scriptId > 0)
						{
							mainPart = new ScriptPlayer(scriptId);
						}
					}
					else if (scriptId > 0)
					{
						auxPart = new ScriptPlayer(scriptId);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The last argument is ignored. The state and direction come from offsetX and facing.
	 */
	protected final void setPath(ObjectHandle[] sprites, int frame, boolean loop, boolean unused)
	{
		setPathAt(sprites, frame, loop, offsetX, facing);
	}

	protected final void setPathAt(ObjectHandle[] sprites, int frame, boolean loop, int state, int direction)
	{
		bounds = GameData.updateSprite(sprites, bounds, frame, loop, state, direction, false);
		// When updateSprite returns null, imageIndex keeps its previous value.
		if (bounds != null)
		{
			imageIndex = bounds.frameIndex;
		}
	}

	/**
	 * Each popup's min counts animation steps 0-6 and rises 4 pixels per step from 60 pixels above
	 * iBottomY. A value of zero draws the miss image, a positive value draws 15x17 digits, and a
	 * negative value draws 17x22 digits.
	 */
	protected final void drawPopups(Graphics g, int iCenterX, int iBottomY, int type) {
		if (this.popups == null) {
			return;
		}
		int style = 0;
		int i = 0;
		int size = this.popups.size();
		StringBuffer buffer = new StringBuffer();
		while (i < size) {
			Image img;
			TimedValue tv = (TimedValue) this.popups.elementAt(i);
			style = 0;
			if (tv.value > 0) {
				style = 1;
			} else {
				if (tv.value < 0) {
					style = 2;
				}
			}
			// Every popup keeps its own timestamp, so each one advances at most once per 50 ms,
			// independent of the frame rate.
			long cur = System.currentTimeMillis();
			if (cur - tv.timestamp > 50) {
				if (tv.min >= 0 && tv.min < 7) {
					tv.min++;
					tv.timestamp = cur;
				}
			}
			// A popup whose min is negative is neither advanced nor drawn.
			if (tv.min < 0 || tv.min >= 7) {
			} else {
				switch (style) {
				case 0: {
					img = GameData.missImage;
					if (tv.min > 3) {
						img = GameData.missImage;
					}
			   	   int sSize = img.getWidth();
		    	   int h = img.getHeight();
					Util.drawTransformedRegion(g, img, iCenterX
							- (sSize >> 1), iBottomY - (60 + (tv.min << 2)),
							0, 0, sSize, h, 0);
				}
					break;
				case 1: {
					// The buffer is reused across popups, so it is cleared before each number is
					// written.
					buffer.delete(0, buffer.length());
					buffer.append(tv.value);
					int length = buffer.length();
					// A popup with max of 0 uses numberImage2, and any other max uses
					// numberImage3.
					if (tv.max == 0) {
						img = GameData.numberImage2;
						if (tv.min > 3) {
							img = GameData.numberImage2;
						}
					} else {
						img = GameData.numberImage3;
						if (tv.min > 3) {
							img = GameData.numberImage3;
						}
					}
					// The glyph at source x 150 is drawn first, and digit n comes from source x
					// n*15. For 42 the text starts at centre-15: the glyph at centre-15, then '4'
					// at centre and '2' at centre+15.
					Util.drawTransformedRegion(g, img, iCenterX
							- (length * 15 >> 1), iBottomY
							- (60 + (tv.min << 2)), 150, 0, 15, 17, 0);
					for (int j = 0; j < length; j++) {
						int num = buffer.charAt(j) - '0';
						Util.drawTransformedRegion(g, img,
								iCenterX - (length * 15 >> 1) + 15 * (j + 1),
								iBottomY - (60 + (tv.min << 2)), num * 15, 0,
								15, 17, 0);
					}
				}
					break;
				case 2: {
					buffer.delete(0, buffer.length());
					buffer.append(tv.value);
					int length = buffer.length();
					// Type 0 selects numberImage1, and every other type selects numberImage4.
					switch (type) {
					default:
						img = GameData.numberImage4;
						if (tv.min > 3) {
							img = GameData.numberImage4;
						}
						break;
					case 0:
						img = GameData.numberImage1;
						if (tv.min > 3) {
							img = GameData.numberImage1;
						}
						break;
					}
					// When done is set, the crit image is drawn just left of the number.
					if (tv.done) {
						Image critImg = GameData.critImage;
						if (tv.min > 3) {
							critImg = GameData.critImage;
						}
						Util
								.drawTransformedRegion(g, critImg, iCenterX
										- (length * 17 >> 1)
										- critImg.getWidth(), iBottomY
										- (60 + (tv.min << 2)), 0, 0, critImg
										.getWidth(), critImg.getHeight(), 0);
					}
					// For negative values buffer starts with '-', so the glyph at source x 170 is
					// drawn in its place and the loop starts at 1. For -25 (length 3, half-width
					// 25) the glyph lands at centre-25, '2' at centre-8 and '5' at centre+9.
					Util.drawTransformedRegion(g, img, iCenterX
							- (length * 17 >> 1), iBottomY - (60 + (tv.min << 2)),
							170, 0, 17, 22, 0);
					for (int k = 1; k < length; k++) {
						int num2 = buffer.charAt(k) - '0';
						Util.drawTransformedRegion(g, img, iCenterX
								- (length * 17 >> 1) + (k * 17), iBottomY
								- (60 + (tv.min << 2)), num2 * 17, 0, 17, 22,
								0);
					}
				}
					break;
				}
			}
			i++;
		}
		// Popups whose step reached 7 are dropped after the drawing pass, so each one is shown for
		// steps 0 to 6.
		int i2 = 0;
		while (i2 < this.popups.size()) {
			TimedValue tv2 = (TimedValue) this.popups.elementAt(i2);
			if (tv2.min == 7) {
				this.popups.removeElement(tv2);
			}
			i2++;
		}
	}

	/**
	 * Sharing both cell coordinates always counts as near. In the pixel-perfect test, this box's
	 * corner must fall inside the other box widened by range on each side, with inclusive bounds:
	 * for aw=10, bx1=100, bw=20 and range 6, ax1 must be in 84..126. Otherwise the
	 * centre-to-centre Util.distance is compared with range.
	 */
	protected final boolean isNear(Actor e, int range, boolean pixelPerfect)
	{
		if (e.bounds == null) {
			return false;
		}
		if (pixelPerfect && this.bounds == null) {
			return false;
		}
		if (this.cellWidth() == e.cellWidth()
				&& this.cellX() == e.cellX()) {
			return true;
		}
		if (pixelPerfect) {
			int ax1 = this.bounds.findOffsetX(0) + this.pixelWidth;
			int ay1 = this.bounds.findOffsetY(0) + this.pixelX;
			int aw = this.bounds.findWidth(0);
			int ah = this.bounds.findHeight(0);
			int bx1 = e.bounds.findOffsetX(0) + e.pixelWidth;
			int by1 = e.bounds.findOffsetY(0) + e.pixelX;
			int bw = e.bounds.findWidth(0);
			int bh = e.bounds.findHeight(0);
			if (ax1 >= bx1 - (aw + range) && ax1 <= bx1 + bw + range
					&& ay1 >= by1 - (ah + range) && ay1 <= by1 + bh + range) {
				return true;
			}
		} else {
			int distance = Util.distance(e.pixelWidth, e.pixelX,
					this.pixelWidth, this.pixelX);
			if (distance <= range) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a primary and a secondary direction code toward (tx, ty). The axis with the larger
	 * offset is primary, and a tie goes to the vertical axis. The other axis becomes secondary
	 * only when its offset exceeds 3 pixels. Otherwise both entries are equal. Example: from
	 * (50,50) to (20,45), dx=30 and dy=5 give {2, 0}.
	 */
	protected final int[] directionsTo(int tx, int ty)
	{
		int dx = this.pixelWidth - tx;
		int dy = this.pixelX - ty;
		int diff = Math.abs(dx);
		int diff2 = Math.abs(dy);
		int dir1;
		int dir2;
		int[] dirs = new int[2];
		boolean preferHorizontal = diff > diff2;
		if (preferHorizontal) {
			if (dx > 0) {
				dir1 = 2;
			} else {
				dir1 = 3;
			}
			if (dy > 3) {
				dir2 = 0;
			} else {
				if (dy < -3) {
					dir2 = 1;
				} else {
					dir2 = dir1;
				}
			}
		} else {
			if (dy > 0) {
				dir1 = 0;
			} else {
				dir1 = 1;
			}
			if (dx > 3) {
				dir2 = 2;
			} else {
				if (dx < -3) {
					dir2 = 3;
				} else {
					dir2 = dir1;
				}
			}
		}
		dirs[0] = dir1;
		dirs[1] = dir2;
		return dirs;
	}

	/**
	 * Bands by distance: beyond maxDistance gives 0, above half gives 1, and a quarter or less
	 * gives 3. For maxDistance 100: 120 gives 0, 70 gives 1, 20 gives 3. Between a quarter and
	 * half (for example 40), a 6-pixel probe in the direction Util.swapDirection gives for facing
	 * returns 2 if free and 3 if blocked.
	 */
	protected final int rangeState(Actor other, int maxDistance)
	{
		int distance = Util.distance(other.pixelWidth, other.pixelX,
				this.pixelWidth, this.pixelX);
		if (distance > maxDistance) {
			return 0;
		}
		if (distance > maxDistance >> 1) {
			return 1;
		}
		if (distance > maxDistance >> 2) {
			if (this.tryMove(true, 1, false, Util.swapDirection(facing), 6) == 9) {
				return 2;
			}
			return 3;
		}
		return 3;
	}

	/**
	 * The pixel-perfect test uses frame 1 of attackerBounds against frame 0 of the target. Both tests use
	 * strict inequalities, so touching edges do not count.
	 */
	protected static boolean touches(Actor victim, Animation attackerBounds, int attackerX, int attackerY, boolean pixelPerfect) {
		if (victim.bounds == null) {
			return false;
		}
		if (pixelPerfect && attackerBounds == null) {
			return false;
		}
		// The victim box comes from frame 0 of its bounds, placed at pixelWidth and pixelX.
		int bx1 = victim.bounds.findOffsetX(0) + victim.pixelWidth;
		int by1 = victim.bounds.findOffsetY(0) + victim.pixelX;
		int bx2 = bx1 + victim.bounds.findWidth(0);
		int by2 = by1 + victim.bounds.findHeight(0);
		if (pixelPerfect) {
			int ax1 = attackerBounds.findOffsetX(1) + attackerX;
			int ay1 = attackerBounds.findOffsetY(1) + attackerY;
			int ax2 = ax1 + attackerBounds.findWidth(1);
			int ay2 = ay1 + attackerBounds.findHeight(1);
			if (ax1 < bx2 && ay1 < by2 && ax2 > bx1 && ay2 > by1) {
				return true;
			}
		} else if (bx1 < attackerX && attackerX < bx2 && by1 < attackerY
				&& attackerY < by2) {
			return true;
		}
		return false;
	}

	/**
	 * Probes the current bounds and position. Nothing moves here.
	 */
	protected final int tryMove(boolean checkWalls, int minWallHeight, boolean allowPassThrough, int dir, int delta) {
		return checkTiles(bounds, pixelWidth, pixelX, checkWalls,
				minWallHeight, allowPassThrough, dir, delta);
	}

	/**
	 * Ignores its first three arguments and always checks walls with threshold 1 and actor tests.
	 * tileCorners fills sample points only for dir 4-7.
	 */
	protected final int tryMoveBy(boolean checkWalls, int minWallHeight, boolean allowPassThrough, int dir, int delta, int extraRange) {
		return checkTilesRange(bounds, pixelWidth, pixelX, true, 1,
				false, dir, delta, extraRange);
	}

	// Result 9 means free to move, 10 blocked, 0-3 the direction to slide along an obstacle.
	private int checkTiles(Animation a, int ax, int ay, boolean checkWalls, int minWallHeight, boolean allowPassThrough, int dir, int d) {
		int bottomLeftY;
		int bottomLeftX;
		int result = 9;
		if (a == null)
			return result;
		short left = a.findOffsetX(0);
		short top = a.findOffsetY(0);
		short width = a.findWidth(0);
		short height = a.findHeight(0);
		// A move that would reach or cross the map edge is blocked before any tile lookup. With
		// ay=10, top=-4 and d=6 the sum is 0, so the move is blocked.
		switch (dir) {
			case 0:
				if (ay + top - d <= 0)
					return 10;
				break;
			case 1:
				if (ay + top + height + d >= GameScene.camera.pixelHeight)
					return 10;
				break;
			case 2:
				if (ax + left - d <= 0)
					return 10;
				break;
			case 3:
				if (ax + left + width + d >= GameScene.camera.pixelWidth)
					return 10;
				break;
		}
		// Samples three cells along the leading edge, at both ends and the middle, at the current
		// position rather than the moved one. With cellSize 16, ax=40, left=0, width=20 and dir 0,
		// the columns are 2, 3 and 3.
		int[][] pts = new int[3][2];
		switch (dir) {
			case 0:
				pts[0][0] = (ax + left) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top) / GameScene.camera.cellSize;
				pts[1][0] = (ax + left + (width >> 1)) / GameScene.camera.cellSize;
				pts[1][1] = pts[0][1];
				pts[2][0] = (ax + left + width) / GameScene.camera.cellSize;
				pts[2][1] = pts[0][1];
				break;
			case 1:
				pts[0][0] = (ax + left) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top + height) / GameScene.camera.cellSize;
				pts[1][0] = (ax + left + (width >> 1)) / GameScene.camera.cellSize;
				pts[1][1] = pts[0][1];
				pts[2][0] = (ax + left + width) / GameScene.camera.cellSize;
				pts[2][1] = pts[0][1];
				break;
			case 2:
				pts[0][0] = (ax + left) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top) / GameScene.camera.cellSize;
				pts[1][0] = pts[0][0];
				pts[1][1] = (ay + top + (height >> 1)) / GameScene.camera.cellSize;
				pts[2][0] = pts[0][0];
				pts[2][1] = (ay + top + height) / GameScene.camera.cellSize;
				break;
			case 3:
				pts[0][0] = (ax + left + width) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top) / GameScene.camera.cellSize;
				pts[1][0] = pts[0][0];
				pts[1][1] = (ay + top + (height >> 1)) / GameScene.camera.cellSize;
				pts[2][0] = pts[0][0];
				pts[2][1] = (ay + top + height) / GameScene.camera.cellSize;
				break;
		}
		// With checkWalls false only the edge test applies, and the result stays 9.
		if (checkWalls) {
			boolean[] flags = new boolean[3];
			for (int k = 0; k < 3; k++) {
				byte tileType;
				try {
					bottomLeftY = pts[k][1];
					bottomLeftX = pts[k][0];
					// The grid is indexed [row][column]. A point outside it throws, and that is
					// reported as blocked.
					tileType = GameScene.camera.collision[bottomLeftY][bottomLeftX];
				} catch (RuntimeException e) {
					return 10;
				}
				// A tile at or above minWallHeight blocks that point. Otherwise the point is
				// blocked only if an actor is in the way, a test repeated for every free point.
				if (tileType >= minWallHeight) {
					flags[k] = false;
				} else {
					if (allowPassThrough) {
						flags[k] = true;
					} else {
						flags[k] = isPathClear(false, dir);
					}
				}
			}
			// If only the first end is free the result slides toward it, and if only the far end
			// is free it slides the other way. A free middle alone counts as blocked. Example: dir
			// 0 with flags {true,false,false} gives 2.
			switch (dir) {
				case 0:
					if (flags[0] && flags[1] && flags[2]) {
						result = 9;
					} else if (flags[0]) {
						result = 2;
					} else if (flags[2]) {
						result = 3;
					} else {
						result = 10;
					}
					break;
				case 1:
					if (flags[0] && flags[1] && flags[2]) {
						result = 9;
					} else if (flags[0]) {
						result = 2;
					} else if (flags[2]) {
						result = 3;
					} else {
						result = 10;
					}
					break;
				case 2:
					if (flags[0] && flags[1] && flags[2]) {
						result = 9;
					} else if (flags[0]) {
						result = 0;
					} else if (flags[2]) {
						result = 1;
					} else {
						result = 10;
					}
					break;
				case 3:
					if (flags[0] && flags[1] && flags[2]) {
						result = 9;
					} else if (flags[0]) {
						result = 0;
					} else if (flags[2]) {
						result = 1;
					} else {
						result = 10;
					}
					break;
			}
		}
		return result;
	}

	/**
	 * Checks each of three cells at the offset position from tileCorners and at the unshifted
	 * corner. A point is blocked if either cell reaches minWallHeight. The result is only 9 or 10,
	 * with no slide codes.
	 */
	private int checkTilesRange(Animation a, int ax, int ay, boolean checkWalls, int minWallHeight, boolean allowPassThrough, int dir, int d, int d2) {
		int result;
		int tile1;
		int tile2;
		result = 9;
		if (a == null) {
			return result;
		}
		short left = a.findOffsetX(0);
		short top = a.findOffsetY(0);
		short width = a.findWidth(0);
		short height = a.findHeight(0);
		int[][] pts2 = tileCorners(dir, ax, ay, left, top, width, height, d, d2);
		int[][] pts = tileCorners(dir, ax, ay, left, top, width, height, 0, 0);
		if (checkWalls) {
			boolean[] flags = new boolean[3];
			for (int k = 0; k < 3; k++) {
				try {
					int iNextPointY = pts2[k][1];
					int iNextPointX = pts2[k][0];
					tile1 = GameScene.camera.collision[iNextPointY][iNextPointX];
				} catch (RuntimeException e) {
					return 10;
				}
				try {
					int iNextPointY2 = pts[k][1];
					int iNextPointX2 = pts[k][0];
					tile2 = GameScene.camera.collision[iNextPointY2][iNextPointX2];
				} catch (RuntimeException e2) {
					return 10;
				}
				// isClearOf treats any direction outside 0-3 as clear, so for the diagonal codes
				// used here only tiles decide.
				flags[k] = (tile1 >= minWallHeight || tile2 >= minWallHeight) ? false
						: isPathClear(allowPassThrough, dir);
			}
			if (flags[0] && flags[1] && flags[2]) {
				result = 9;
			} else {
				result = 10;
			}
		}
		return result;
	}

	/**
	 * For the diagonal sides 4-7, f shifts the corner vertically and d shifts it horizontally.
	 * Side 4 samples (right, bottom+f), (right+d, bottom+f) and (right+d, bottom). Any other side
	 * leaves all three points at cell (0,0), and d=f=0 collapses them onto the corner cell.
	 */
	private static int[][] tileCorners(int side, int ax, int ay, int left, int top, int width, int height, int d, int f) {
		int[][] pts;
		pts = new int[3][2];
		switch (side) {
			case 4:
				pts[0][0] = (ax + left + width) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top + height + f) / GameScene.camera.cellSize;
				pts[1][0] = (ax + left + width + d) / GameScene.camera.cellSize;
				pts[1][1] = pts[0][1];
				pts[2][0] = pts[1][0];
				pts[2][1] = (ay + top + height) / GameScene.camera.cellSize;
				break;
			case 5:
				pts[0][0] = (ax + left + width) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top - f) / GameScene.camera.cellSize;
				pts[1][0] = (ax + left + width + d) / GameScene.camera.cellSize;
				pts[1][1] = pts[0][1];
				pts[2][0] = pts[0][0];
				pts[2][1] = (ay + top) / GameScene.camera.cellSize;
				break;
			case 6:
				pts[0][0] = (ax + left - d) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top + height) / GameScene.camera.cellSize;
				pts[1][0] = pts[0][0];
				pts[1][1] = (ay + top + height + f) / GameScene.camera.cellSize;
				pts[2][0] = (ax + left) / GameScene.camera.cellSize;
				pts[2][1] = pts[1][1];
				break;
			case 7:
				pts[0][0] = (ax + left - d) / GameScene.camera.cellSize;
				pts[0][1] = (ay + top) / GameScene.camera.cellSize;
				pts[1][0] = pts[0][0];
				pts[1][1] = (ay + top - f) / GameScene.camera.cellSize;
				pts[2][0] = (ax + left) / GameScene.camera.cellSize;
				pts[2][1] = pts[1][1];
				break;
		}
		return pts;
	}

	/**
	 * Returns false as soon as one live world object, live monster, live kind-5 item enemy with a
	 * nonzero subType, or active Monster or Creature is in the way.
	 */
	private boolean isPathClear(boolean ignoreObstacles, int dir) {
		boolean noCollision = true;
		// Ignoring obstacles skips every list.
		if (ignoreObstacles) {
			noCollision = true;
		} else {
			int n;
			if (!GameScene.world.dead) {
				if (!this.isClearOf(GameScene.world, dir)) {
					noCollision = false;
					return noCollision;
				}
			}
			n = GameScene.monsters.size();
			for (int j = 0; j < n; j++) {
				Npc m = (Npc) GameScene.monsters.elementAt(j);
				if (!m.dead) {
					if (!this.isClearOf(m, dir)) {
						noCollision = false;
						return noCollision;
					}
				}
			}
			n = GameScene.items.size();
			for (int j = 0; j < n; j++) {
				Entity o = (Entity) GameScene.items.elementAt(j);
				if (o instanceof Npc) {
					Npc m = (Npc) o;
					if (!m.dead && m.kind == 5 && m.subType != 0) {
						if (!this.isClearOf(m, dir)) {
							noCollision = false;
							return noCollision;
						}
					}
				}
			}
			n = GameScene.npcs.size();
			for (int j = 0; j < n; j++) {
				Entity o = (Entity) GameScene.npcs.elementAt(j);
				if (o instanceof Monster) {
					Monster t = (Monster) o;
					if (!t.dead && t.active) {
						if (!this.isClearOf(t, dir)) {
							noCollision = false;
							return noCollision;
						}
					}
				} else {
					// Every npc that is not a Monster is cast to Creature, so the list may hold only
					// those two types.
					Creature creature = (Creature) o;
					if (!creature.dead && creature.active) {
						if (!this.isClearOf(creature, dir)) {
							noCollision = false;
							return noCollision;
						}
					}
				}
			}
		}
		return noCollision;
	}

	/**
	 * Self, or a missing box on either side, never blocks. Otherwise the boxes must overlap across
	 * the movement axis, and the other box must lie ahead within 12 pixels or already contain this
	 * box's leading edge.
	 */
	private boolean isClearOf(Actor other, int dir) {
		if (other == this || other.bounds == null || this.bounds == null) {
			return true;
		}
		int bx1 = other.bounds.findOffsetX(0) + other.pixelWidth;
		int by1 = other.bounds.findOffsetY(0) + other.pixelX;
		int bx2 = bx1 + other.bounds.findWidth(0);
		int by2 = by1 + other.bounds.findHeight(0);
		int ax1 = this.bounds.findOffsetX(0) + this.pixelWidth;
		int ay1 = this.bounds.findOffsetY(0) + this.pixelX;
		int ax2 = ax1 + this.bounds.findWidth(0);
		int ay2 = ay1 + this.bounds.findHeight(0);
		boolean overlapX;
		boolean overlapY;
		switch (dir) {
			case 0:
			case 1:
				// Tests whether the narrower span's endpoints fall inside the wider span, so a
				// span fully inside the other also counts as overlap.
				overlapX = (ax2 - ax1 < bx2 - bx1)
						? (bx1 <= ax1 && ax1 <= bx2
						|| bx1 <= ax2 && ax2 <= bx2)
						: (ax1 <= bx1 && bx1 <= ax2
						|| ax1 <= bx2 && bx2 <= ax2);
				overlapY = true;
				break;
			case 2:
			case 3:
				overlapY = (ay2 - ay1 < by2 - by1)
						? (by1 <= ay1 && ay1 <= by2
						|| by1 <= ay2 && ay2 <= by2)
						: (ay1 <= by1 && by1 <= ay2
						|| ay1 <= by2 && by2 <= ay2);
				overlapX = true;
				break;
			default:
				overlapY = overlapX = false;
				break;
		}
		boolean collides = overlapX && overlapY;
		switch (dir) {
			case 0:
				if (collides) {
					// Example for dir 0: ay1=100 and by2=92 leave a gap of 8, which blocks. A gap
					// of 13 passes.
					if (ay1 - by2 <= 12 && ay1 - by2 >= 0) {
						return false;
					}
					if (by1 <= ay1 && ay1 <= by2) {
						return false;
					}
				}
				break;
			case 1:
				if (collides) {
					if (by1 - ay2 <= 12 && by1 - ay2 >= 0) {
						return false;
					}
					if (by1 <= ay2 && ay2 <= by2) {
						return false;
					}
				}
				break;
			case 2:
				if (collides) {
					if (ax1 - bx2 <= 12 && ax1 - bx2 >= 0) {
						return false;
					}
					if (bx1 <= ax1 && ax1 <= bx2) {
						return false;
					}
				}
				break;
			case 3:
				if (collides) {
					if (bx1 - ax2 <= 12 && bx1 - ax2 >= 0) {
						return false;
					}
					if (bx1 <= ax2 && ax2 <= bx2) {
						return false;
					}
				}
				break;
		}
		return true;
	}

	/**
	 * d is a signed distance, and 0 returns -1 without probing. A negative d probes the reverse of
	 * facing. On a free result the actor moves by d along facing, and on a slide result it moves
	 * d/2 along the slide code. Example: facing 3, d=8 and result 9 add 8 to pixelWidth. Result 0
	 * subtracts 4 from pixelX. facing itself never changes.
	 */
	protected final int step(boolean checkWalls, int minWallHeight, boolean allowPassThrough, int d)
	{
		if (d == 0)
			return -1;
		int newDirection;
		if (d < 0)
			switch (this.facing) {
				case 0:
					newDirection = 1;
					break;
				case 1:
					newDirection = 0;
					break;
				case 2:
					newDirection = 3;
					break;
				case 3:
					newDirection = 2;
					break;
				default:
					newDirection = this.facing;
					break;
			}
		else
			newDirection = this.facing;
		int direction = this.tryMove(checkWalls, minWallHeight, allowPassThrough,newDirection, d);
		// Only vertical moves request a re-sort. Results of 10 or -1 leave the position unchanged.
		switch (direction) {
			case 0:
				pixelX -= d / 2;
				GameLoop.gameScreen.requestSort(true, null);
				break;
			case 1:
				pixelX += d / 2;
				GameLoop.gameScreen.requestSort(true, null);
				break;
			case 2:
				pixelWidth -= d / 2;
				break;
			case 3:
				pixelWidth += d / 2;
				break;
			case 9:
				switch (this.facing) {
					case 0:
						pixelX -= d;
						GameLoop.gameScreen.requestSort(true, null);
						break;
					case 1:
						pixelX += d;
						GameLoop.gameScreen.requestSort(true, null);
						break;
					case 2:
						pixelWidth -= d;
						break;
					case 3:
						pixelWidth += d;
						break;
				}
				break;
		}
		return direction;
	}

	/**
	 * Only turns the actor and never moves it. The pair entry that equals facing is tried first,
	 * or else the primary one, with a 6-pixel probe. If that is blocked and other is within 6
	 * pixels, it stops. Otherwise it tries the remaining entry. If both are blocked, facing stays
	 * as it was.
	 */
	protected final void chooseDirection(int x, int y, Actor other) {
		int[] dirs = this.directionsTo(x, y);
		int index = 0;
		for (int i = 0; i < 2; i++) {
			if (dirs[i] == this.facing) {
				index = i;
				break;
			}
		}
		int h = this.tryMove(true, 1, false, dirs[index], 6);
		if (h != 9) {
			int dirIndex;
			if (other != null) {
				if (this.isNear(other, 6, true)) {
					return;
				}
			}
			dirIndex = (index == 0) ? 1 : 0;
			h = this.tryMove(true, 1, false, dirs[dirIndex],
					6);
			if (h != 9) {
			} else {
				this.facing = dirs[dirIndex];
			}
		} else {
			this.facing = dirs[index];
		}
	}

	/**
	 * Zero or below clears the animation. An id equal to the current animId keeps the loaded
	 * sprite instead of fetching it again.
	 */
	protected final void setImage(int spriteId)
	{
		if (spriteId <= 0)
		{
			this.animation = null;
			return;
		}
		if (this.animation != null && this.animation.animId == spriteId)
			return;
		this.animation = GameData.getSprite((short)spriteId, 1);
	}

	protected final void updateState()
	{
		if (auxPart != null)
		{
			// auxPart is handled before mainPart on every call.
			switch (stage)
			{
			default:
				break;
			case 1:
				if (auxPart.stopped)
				{
					auxPart.reset();
					// The screen callback is cleared only when it belongs to this auxiliary
					// script.
					if (GameLoop.gameScreen.callback != null && auxPart.scriptId == GameLoop.gameScreen.callback.scriptId)
						GameLoop.gameScreen.callback = null;
					stage = 2;
				}
				else if (auxPart.running)
				{
					auxPart.step();
				}
				break;
			case 2:
				if (auxPart.stopped)
				{
					auxPart.reset();
					stage = 2;
					if (GameLoop.gameScreen.callback != null && auxPart.scriptId == GameLoop.gameScreen.callback.scriptId)
					{
						GameLoop.gameScreen.callback = null;
					}
				}
				break;
			}
		}
		if (this.mainPart != null)
		{
			// A stopped main script is disposed of on the call after it stops, without a final
			// step.
			if (this.mainPart.stopped)
			{
				this.mainPart.dispose();
				this.mainPart = null;
				return;
			}
			this.mainPart.step();
		}
	}

	/**
	 * Only turns the actor toward the target cell and never moves it. Moving vertically and
	 * reaching targetRow turns it horizontally toward targetCol. Moving horizontally and reaching
	 * targetCol turns it vertically toward targetRow. When both match, the target is released and
	 * true is returned. Example: facing 1, cellX()==targetRow, targetCol 8 and cellWidth() 3 turn
	 * it to 3 and return false.
	 */
	protected final boolean reachedTarget()
	{
		boolean reached = false;
		switch (facing)
		{
		case 0:
		case 1:
			if (targetRow == cellX())
			{
				if (targetCol == cellWidth())
				{
					releaseTarget();
					reached = true;
					break;
				}
				if (targetCol > cellWidth())
				{
					facing = 3;
					break;
				}
				facing = 2;
			}
			break;

		case 2:
		case 3:
			if (targetCol == cellWidth())
			{
				if (targetRow == cellX())
				{
					releaseTarget();
					reached = true;
					break;
				}
				if (targetRow > cellX())
				{
					facing = 1;
					break;
				}
				facing = 0;
			}
			break;
		}
		return reached;
	}

	// Increments the counter of the first type-3 effect entry for the given target, capped at its maximum.
	protected static void countHit(int targetObj)
	{
		// Null entries and other types are skipped.
		int n = GameScene.effects.size();
		int i = 0;
		while (i < n)
		{
			int oArr[] = (int[])GameScene.effects.elementAt(i);
			// An entry's layout is [1]=type, [2]=target, [3]=maximum, [4]=index into GameScene.counts.
			if (oArr == null || oArr[1] != 3 || oArr[2] != targetObj)
			{
				i++;
				continue;
			}
			// Example: a maximum of 3 with a count of 3 goes to 4 and is clamped back to 3. Either
			// way only the first matching entry is counted.
			GameScene.counts[oArr[4]]++;
			if (GameScene.counts[oArr[4]] > oArr[3])
			{
				GameScene.counts[oArr[4]] = oArr[3];
				return;
			}
			break;
		}
	}

}
