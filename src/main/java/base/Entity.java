/*
 * Abstract base for scene objects that subclasses draw, update, remove and release; pixel x and
 * width convert to whole cells by the camera cell size.
 */
package base;

import javax.microedition.lcdui.Graphics;

public abstract class Entity {
	protected abstract void draw(Graphics g);

	protected abstract void update();

	protected abstract void removeFromScene();

	protected abstract void release();
	protected final int cellWidth(){return pixelWidth / GameScene.camera.cellSize;	}
	protected final int cellX(){return pixelX / GameScene.camera.cellSize;	}

	public int pixelWidth;
	public int pixelX;//使用cellSize的像素位置x，不是整cell位置
	public int id;
}
