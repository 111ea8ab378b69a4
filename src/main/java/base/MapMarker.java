package base;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.GameData;

public final class MapMarker extends Entity {
  public int kind;
  public int phase;
  public Animation sprite;
  public ScriptPlayer owner;

  /**
   * Kinds 0, 2 and 3 hold map coordinates, 1 and 5 screen coordinates, and 4 follows the player.
   * Kind 6 follows the enemy whose id equals this marker's pixelWidth; with no match it draws
   * at 0,0. Drawing is skipped more than 48 pixels outside the 240x320 screen.
   */
  protected final void draw(Graphics graphics) {
    if (sprite != null) {
      int drawX = 0;
      int drawY = 0;
      switch (kind) {
        case 0:
        case 2:
        case 3:
          drawX = pixelWidth - GameScene.camera.cameraX;
          drawY = pixelX - GameScene.camera.cameraY + GameCanvas.itemCount;
          break;
        case 1:
        case 5:
          drawX = pixelWidth;
          drawY = pixelX;
          break;
        case 4:
          drawX = GameScene.world.pixelWidth - GameScene.camera.cameraX;
          drawY = GameScene.world.pixelX - GameScene.camera.cameraY + GameCanvas.itemCount;
          break;
        case 6:
          if (GameScene.monsters != null && GameScene.monsters.size() > 0 && pixelWidth > 0) {
            for (int i = 0; i < GameScene.monsters.size(); i++) {
              Npc e = (Npc) GameScene.monsters.elementAt(i);
              if (e.id == pixelWidth) {
                drawX = e.pixelWidth - GameScene.camera.cameraX;
                drawY = e.pixelX - GameScene.camera.cameraY + GameCanvas.itemCount;
                break;
              }
            }
          }
          break;
      }
      if (drawX >= -48 && drawY >= -48 && drawX <= 288 && drawY <= 368) {
        sprite.draw(graphics, drawX, drawY);
      }
    }
  }

  protected final void update() {
    if (sprite != null) {
      // In phase 0 the owner's animating flag is cleared once the sprite finishes, or at once for
      // a sprite with loopMode -1.
      if (sprite.isFinished()) {
        if (phase == 0 && owner != null) {
          owner.waiting = false;
        }
        removeFromScene();
      } else {
        if (phase == 0 && sprite.loopMode == -1 && owner != null) {
          owner.waiting = false;
        }
        sprite.refresh();
      }
    }
  }

  protected final void removeFromScene() {
    if (kind == 0) {
      GameScene.drawables.removeElement(this);
    }
    GameScene.triggers.removeElement(this);
    release();
  }

  protected final void release() {
    if (sprite != null) {
      sprite.releaseUse();
      String cacheKey = new StringBuffer().append("").append(sprite.animId).toString();
      // The cached sprite, keyed by its animId as a decimal string, is dropped only when no uses
      // remain.
      if (sprite.useCount <= 0) {
        GameData.sprites.remove(cacheKey);
        sprite = null;
      }
    }
    owner = null;
  }
}
