/*
 * Loads one map from a "/map/<id>.map" resource into tile layers, entity lists, marker points and
 * a collision grid, and draws the visible tiles through a back buffer that wraps around. The
 * constructor runs reset first to empty the static lists shared between maps. It then optionally
 * restores camera and game counters from a saved record and reads the resource sections in a fixed
 * order. saveState and loadState write and read the same record layout, so their field order must
 * match. Each frame, draw clamps the camera, repaints only newly exposed tiles into the buffer and
 * copies the visible part to the screen.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.UiConstants;
import unnamed.Util;

public final class GameMap {
  /**
   * Static, so it outlives a GameMap instance; reset empties it before the next map loads.
   */
  protected static Vector objects = new Vector();
  /**
   * Each element is a two-short array of x and y read from a type 10 entry; collectPoints filters
   * them by the camera.
   */
  private static Vector points = new Vector();
  private int viewCenterY;
  private int scrollMargin;
  private int viewCenterX;
  private int cellCols;
  private int cellRows;
  /**
   * firstCol..lastRow hold the inclusive tile range last painted into the buffer, so draw can
   * repaint only the tiles that became visible.
   */
  private int firstCol;
  private int firstRow;
  private int lastCol;
  private int lastRow;
  private Image buffer;
  private Graphics bufferGraphics;
  private int bufWidth;
  private int bufHeight;
  private int monsterCount;
  /**
   * Carries one stat value from a saved record into Creature entries read later in the same
   * constructor.
   */
  private int savedState;
  /**
   * Indexed [row][col]; each cell holds block index, 1-based tile index, transform, and the tile's
   * column and row inside the block image.
   */
  private byte[][][] tileData;
  private byte[][][] tileExtra;
  private Image[] blockImages;
  public int tick;
  public int mapId;
  public int height;
  protected int tileSize;
  protected int pixelWidth;
  protected int cameraX;
  protected int cellSize;
  protected int pixelHeight;
  protected int cameraY;
  /**
   * Indexed [row][col] over cells of cellSize pixels rather than tiles.
   */
  protected byte[][] collision;
  protected ScriptPlayer mapScript;
  protected int objectCount;
  public String name = "NoName";
  private int width;

  /**
   * autoSave takes priority over useSlot; only when both are false is mapId taken from the
   * argument and the camera placed at 0,0. Any exception while loading is caught and printed,
   * leaving the map partly built.
   */
  public GameMap(int mapId, boolean useSlot, boolean autoSave) {
    reset();
    viewCenterY = 160;
    viewCenterX = 120;
    scrollMargin = viewCenterY;
    try {
      int entityCount;
      if (autoSave) {
        // Slot 4 is the slot whose record also holds the player's position, facing, HP, MP and
        // level.
        loadState(4);
      } else if (useSlot) {
        loadState(GameLoop.cursorIndex);
      } else {
        this.mapId = mapId;
        cameraX = 0;
        cameraY = 0;
      }
      // loadStep advances once per finished stage, so another thread can follow loading progress.
      GameLoop.loadStep++;
      StringBuffer mapPathBuf = new StringBuffer();
      mapPathBuf.append("/map/");
      mapPathBuf.append(this.mapId);
      mapPathBuf.append(".map");
      DataInputStream mapStream = new DataInputStream(getClass().getResourceAsStream(mapPathBuf.toString()));
      // The name is stored as a short byte count followed by that many UTF-8 bytes.
      int mapNameLen = mapStream.readShort();
      byte[] mapNameBytes = new byte[mapNameLen];
      for (int i = 0; i < mapNameBytes.length; i++) {
        mapNameBytes[i] = mapStream.readByte();
      }
      name = new String(mapNameBytes, "UTF-8");
      width = mapStream.readShort();
      height = mapStream.readShort();
      tileSize = mapStream.readByte();
      // Two bytes are read for tileSize and cellSize; only the second of each is kept.
      tileSize = mapStream.readByte();
      cellSize = mapStream.readByte();
      cellSize = mapStream.readByte();
      // Discarded byte, then a count of block images, each named by one id byte under
      // "/mapblock/".
      mapStream.readByte();
      int blockCount = mapStream.readByte();
      blockImages = new Image[blockCount];
      for (int i = 0; i < blockImages.length; i++) {
        mapPathBuf.delete(0, mapPathBuf.length());
        mapPathBuf.append("/mapblock/");
        mapPathBuf.append(mapStream.readByte());
        blockImages[i] = Util.loadImage(mapPathBuf.toString(), false);
      }
      GameLoop.loadStep++;
      // Block images must already be loaded, because readCell uses their widths.
      tileData = new byte[height][width][5];
      tileExtra = new byte[height][width][5];
      // Cells are stored column by column, and each cell's base record comes before its overlay
      // record.
      for (int col = 0; col < width; col++) {
        for (int row = 0; row < height; row++) {
          readCell(mapStream, tileData[row][col]);
          readCell(mapStream, tileExtra[row][col]);
        }
      }
      GameLoop.loadStep++;
      // monsterCount counts type 2 entries; entryCount is the number of records in the file.
      monsterCount = 0;
      int entryCount = mapStream.readShort();
      for (int i = 0; i < entryCount; i++) {
        readEntry(mapStream);
      }
      GameLoop.loadStep++;
      // loaded is true only when at least one Monster or Creature entry was read.
      if (GameScene.npcs != null && GameScene.npcs.size() > 0) {
        GameData.loaded = true;
      } else {
        GameData.loaded = false;
      }
      // Layer 0 sprites join the x-sorted items list; every other layer goes to the static objects
      // list.
      entityCount = mapStream.readShort();
      for (int i = 0; i < entityCount; i++) {
        CellSprite entity = new CellSprite(mapStream);
        if (entity.layer == 0) {
          insertSorted(entity, entity.pixelX);
        } else {
          objects.addElement(entity);
        }
      }
      GameLoop.loadStep++;
      // Example: 40 by 30 tiles of 16 pixels give a 640 by 480 map; with cellSize 8 the collision
      // grid is 60 rows by 80 columns.
      pixelWidth = width * tileSize;
      pixelHeight = height * tileSize;
      cellCols = pixelWidth / cellSize;
      cellRows = pixelHeight / cellSize;
      collision = new byte[cellRows][cellCols];
      for (int i = 0; i < cellCols; i++) {
        for (int j = 0; j < cellRows; j++) {
          // Collision bytes are also stored column by column.
          collision[j][i] = mapStream.readByte();
        }
      }
      // A second sprite list is read to its end; each sprite is constructed but no reference is
      // kept here.
      entityCount = mapStream.readShort();
      for (int i = 0; i < entityCount; i++) {
        new CellSprite(mapStream);
      }
      mapStream.close();
      GameLoop.loadStep++;
      // Round the screen size up to whole tiles for the back buffer.
      if (240 % tileSize == 0) {
        bufWidth = 240;
      } else {
        // Example: tileSize 24 gives bufWidth 240, since 240 divides evenly, and bufHeight
        // 13*24+24 = 336, since 320 does not.
        bufWidth = 240 / tileSize * tileSize + tileSize;
      }
      if (320 % tileSize == 0) {
        bufHeight = 320;
      } else {
        bufHeight = 320 / tileSize * tileSize + tileSize;
      }
      // One extra tile in each direction gives room for a partly visible tile at both edges.
      if (buffer == null) {
        buffer = Image.createImage(bufWidth + tileSize, bufHeight + tileSize);
        bufferGraphics = buffer.getGraphics();
      }
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
      // Paints the starting view; later draw calls only add tiles.
      refresh();
      GameLoop.loadStep++;
      initTypes();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Prebuilds one sprite for each entry of UiConstants.hitSpriteIds.
   */
  private static void initTypes() {
    int typeCount;
    GameData.hitSprites = new Animation[typeCount = UiConstants.hitSpriteIds.length];
    for (int i = 0; i < typeCount; i++) {
      GameData.hitSprites[i] = GameData.getSprite((short) UiConstants.hitSpriteIds[i], 1);
    }
  }

  /**
   * Record layout: mapId, cameraX, cameraY, then for slot 4 the player's x, y, facing, HP, MP and
   * level, then every cooldown, every count, and savedState. All values are ints.
   */
  protected final void saveState(int slot) {
    try {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);
      dataOut.writeInt(mapId);
      dataOut.writeInt(cameraX);
      dataOut.writeInt(cameraY);
      if (slot == 4) {
        dataOut.writeInt(GameScene.world.pixelWidth);
        dataOut.writeInt(GameScene.world.pixelX);
        dataOut.writeInt(GameScene.world.facing);
        int hpIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
        dataOut.writeInt(GameScene.world.stats.cappedStats[hpIdx]);
        int mpIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 6);
        dataOut.writeInt(GameScene.world.stats.cappedStats[mpIdx]);
        dataOut.writeInt(GameScene.world.stats.level);
      }
      for (int i = 0; i < GameScene.cooldowns.length; i++) {
        dataOut.writeInt(GameScene.cooldowns[i]);
      }
      for (int i = 0; i < GameScene.counts.length; i++) {
        dataOut.writeInt(GameScene.counts[i]);
      }
      // savedState becomes the slot value of the first primary Creature, or 0 when there is none.
      int count = GameScene.npcs.size();
      int idx = 0;
      // savedState is reset here so a save with no active Creature writes 0.
      savedState = idx;
      idx = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
      for (int i = 0; i < count; i++) {
        if (GameScene.npcs.elementAt(i) instanceof Creature) {
          Creature creature = (Creature) GameScene.npcs.elementAt(i);
          if (creature.active) {
            savedState = creature.stats[idx];
            break;
          }
        }
      }
      dataOut.writeInt(savedState);
      // The streams are closed after the bytes are handed off; toByteArray has already taken the
      // data.
      Util.saveRecord(byteOut.toByteArray(), "map", slot);
      dataOut.close();
      byteOut.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the layout saveState writes, so both must change together. On a missing record or a read
   * error the exception is printed and the fields read before it keep their new values.
   */
  private void loadState(int slot) {
    try {
      byte[] stateData = Util.loadRecord("map", slot);
      if (stateData == null) {
        throw new Exception();
      }
      ByteArrayInputStream byteIn = new ByteArrayInputStream(stateData);
      DataInputStream dataIn = new DataInputStream(byteIn);
      mapId = dataIn.readInt();
      cameraX = dataIn.readInt();
      cameraY = dataIn.readInt();
      if (slot == 4) {
        GameScene.world.pixelWidth = dataIn.readInt();
        GameScene.world.pixelX = dataIn.readInt();
        GameScene.world.facing = dataIn.readInt();
        int savedHp = dataIn.readInt();
        int savedMp = dataIn.readInt();
        int savedLevel = dataIn.readInt();
        // When the player's level is now above the saved level, HP and MP come from stats instead
        // of the saved values; otherwise the saved values are restored.
        if (GameScene.world.stats.level > savedLevel) {
          int hpIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
          GameScene.world.stats.cappedStats[hpIdx] = GameScene.world.stats.stats[hpIdx];
          int mpIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 6);
          GameScene.world.stats.cappedStats[mpIdx] = GameScene.world.stats.stats[mpIdx];
        } else {
          int hpIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
          GameScene.world.stats.cappedStats[hpIdx] = savedHp;
          int mpIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 6);
          GameScene.world.stats.cappedStats[mpIdx] = savedMp;
        }
      }
      for (int i = 0; i < GameScene.cooldowns.length; i++) {
        GameScene.cooldowns[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScene.counts.length; i++) {
        GameScene.counts[i] = dataIn.readInt();
      }
      savedState = dataIn.readInt();
      dataIn.close();
      byteIn.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Empties the static scene lists and caches, calling release on each entity first, and disposes
   * any overlay and running map script. It must run before a new map's entries are read, because
   * readEntry appends to these lists.
   */
  protected final void reset() {
    tick = 0;
    buffer = null;
    blockImages = null;
    bufferGraphics = null;
    CellSprite.imageCache.clear();
    tileData = null;
    collision = null;
    GameScene.drawables.removeAllElements();
    disposeAll(objects);
    disposeAll(GameScene.items);
    disposeAll(GameScene.npcs);
    disposeAll(GameScene.monsters);
    disposeAll(GameScene.buildings);
    disposeAll(GameScene.triggers);
    points.removeAllElements();
    if (GameLoop.gameScreen.overlay != null) {
      GameLoop.gameScreen.overlay.dispose();
      GameLoop.gameScreen.overlay = null;
    }
    if (mapScript != null && mapScript.running) {
      mapScript.dispose();
      mapScript = null;
    }
  }

  /**
   * Each element must be an Entity, or the cast throws.
   */
  private static void disposeAll(Vector entities) {
    int size = entities.size();
    for (int i = 0; i < size; i++) {
      Entity entity = (Entity) entities.elementAt(i);
      entity.release();
    }
    entities.removeAllElements();
  }

  /**
   * Reads four bytes per cell and discards the fourth; the tile's column and row inside its block
   * image are computed here once rather than on every draw.
   */
  private void readCell(DataInputStream dataIn, byte[] dest) throws IOException {
    dest[0] = dataIn.readByte();
    dest[1] = dataIn.readByte();
    dest[2] = dataIn.readByte();
    dataIn.readByte();
    // A negative block index marks an empty cell; drawCell skips it.
    if (dest[0] < 0) {
      dest[3] = 0;
      dest[4] = 0;
    } else {
      // Slots 3 and 4 hold the tile's column and row inside its block image.
      int tilesPerRow = blockImages[dest[0]].getWidth() / tileSize;
      // Example: a 128-pixel-wide block with 16-pixel tiles has 8 tiles per row; tile index 10
      // gives column 9%8 = 1 and row 9/8 = 1.
      dest[3] = (byte) ((dest[1] - 1) % tilesPerRow);
      dest[4] = (byte) ((dest[1] - 1) / tilesPerRow);
    }
  }

  /**
   * Dispatches on a type byte; each case must consume exactly that type's bytes. A type not listed
   * reads nothing further.
   */
  private void readEntry(DataInputStream dataIn) throws IOException {
    byte entryType = dataIn.readByte();
    switch (entryType) {
      case 0: {
        byte assetCount = dataIn.readByte();
        if (assetCount > 0) {
          for (int i = 0; i < assetCount; i++) {
            short assetId = dataIn.readShort();
            if (assetId > 0) {
              // With several positive asset ids, only the last one read stays in mapScript.
              mapScript = new ScriptPlayer(assetId);
            }
            dataIn.readByte();
          }
        }
        dataIn.readShort();
        dataIn.readShort();
        dataIn.readByte();
        break;
      }
      case 9:
      case 1:
        // objectCount is shared by types 1, 9 and 4 to 7, so ids number those entries in file
        // order, starting at 1.
        objectCount++;
        Npc entity = new Npc(entryType, dataIn);
        entity.eventId = objectCount;
        GameScene.monsters.addElement(entity);
        break;
      case 2:
        monsterCount++;
        Monster monster = new Monster(dataIn);
        GameScene.npcs.addElement(monster);
        break;
      case 3:
        Creature creature = new Creature(dataIn);
        // Restores the value saved from the primary Creature; 0 means none was saved.
        if (creature.active && savedState > 0) {
          int expIdx = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
          creature.stats[expIdx] = savedState;
        }
        GameScene.npcs.addElement(creature);
        break;
      case 4:
      case 5:
      case 6:
      case 7:
        objectCount++;
        Npc enemyEntity = new Npc(entryType, dataIn);
        enemyEntity.eventId = objectCount;
        // Types 4 to 7 go into the x-sorted items list instead of monsters.
        insertSorted(enemyEntity, enemyEntity.pixelX);
        break;
      // Type 8 carries three bytes that are skipped.
      case 8:
        dataIn.readByte();
        dataIn.readByte();
        dataIn.readByte();
        break;
      case 10:
        dataIn.readByte();
        // Type 10 is a point: one skipped byte, x, y, and one more skipped byte.
        short[] point = new short[2];
        point[0] = dataIn.readShort();
        point[1] = dataIn.readShort();
        points.addElement(point);
        dataIn.readByte();
        break;
    }
  }

  /**
   * Keeps GameScene.items ascending by pixelX: the entity goes before the first item whose pixelX
   * is larger, so equal keys land after existing ones. Example: keys 10, 30, 30; inserting 30
   * appends at the end, inserting 20 goes to index 1.
   */
  private static void insertSorted(Entity entity, int sortKey) {
    int inserted = 0;
    int size = GameScene.items.size();
    for (int i = 0; i < size; i++) {
      Entity other = (Entity) GameScene.items.elementAt(i);
      if (sortKey < other.pixelX) {
        GameScene.items.insertElementAt(entity, i);
        inserted = 1;
        break;
      }
    }
    if (inserted == 0) {
      GameScene.items.addElement(entity);
    }
  }

  /**
   * Skips empty cells and tile index 0; cell[2] is passed through as the drawing transform.
   */
  private void drawCell(Graphics graphics, int x, int y, byte[] cell) {
    if (cell[0] >= 0 && cell[1] > 0) {
      Util.drawTransformedRegion(graphics, blockImages[cell[0]], x, y, cell[3] * tileSize, cell[4] * tileSize, tileSize, tileSize, cell[2]);
    }
  }

  /**
   * Keeps the camera within the map. A map narrower than 240 pixels ends with cameraX negative,
   * because the upper limit is applied last.
   */
  private void clampCamera() {
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraX > pixelWidth - 240) {
      cameraX = pixelWidth - 240;
    }
    // When itemCount is positive, the usable height is 320 minus twice itemCount. Example:
    // itemCount 20 lets cameraY reach pixelHeight - 280.
    if (GameCanvas.itemCount > 0) {
      if (cameraY > pixelHeight - (320 - 2 * GameCanvas.itemCount)) {
        cameraY = pixelHeight - (320 - 2 * GameCanvas.itemCount);
      }
    } else if (cameraY > pixelHeight - 320) {
      cameraY = pixelHeight - 320;
    }
  }

  /**
   * Compares the new tile range with the painted one and repaints only the newly exposed columns,
   * then rows, using the new range on the other axis. Example: tileSize 16 and the camera moving
   * from x 0 to 20 shifts the range from columns 0..15 to 1..16, so only column 16 is painted.
   */
  protected final void draw(Graphics graphics) {
    clampCamera();
    int camCol = cameraX / tileSize;
    int camRow = cameraY / tileSize;
    int camEndCol = (cameraX + bufWidth) / tileSize;
    int camEndRow = (cameraY + bufHeight) / tileSize;
    if (camCol != firstCol || camEndCol != lastCol) {
      if (camEndCol > lastCol) {
        redrawRegion(lastCol + 1, camRow, camEndCol, camEndRow);
      } else if (camCol < firstCol) {
        redrawRegion(camCol, camRow, firstCol - 1, camEndRow);
      }
      firstCol = camCol;
      lastCol = camEndCol;
    }
    if (camRow != firstRow || camEndRow != lastRow) {
      if (camEndRow > lastRow) {
        redrawRegion(camCol, lastRow + 1, camEndCol, camEndRow);
      } else if (camRow < firstRow) {
        redrawRegion(camCol, camRow, camEndCol, firstRow - 1);
      }
      firstRow = camRow;
      lastRow = camEndRow;
    }
    // The back buffer wraps around, so the view is drawn in up to four pieces.
    int bufW = buffer.getWidth();
    int bufH = buffer.getHeight();
    // Example: a 256-pixel-wide buffer and cameraX 300 give camX 44 and camEndX 540%256 = 28; the
    // view wraps, so 212 pixels come from x 44 and the last 28 from x 0.
    int camX = cameraX % bufW;
    int camY = cameraY % bufH;
    int camEndX = (cameraX + bufWidth) % bufW;
    int camEndY = (cameraY + bufHeight) % bufH;
    boolean contiguousX = camX <= camEndX;
    boolean contiguousY = camY <= camEndY;
    if (contiguousX && contiguousY) {
      drawBuffer(graphics, camX, camY, bufWidth, bufHeight, 0, 0);
    } else if (contiguousY) {
      int partWidth = bufW - camX;
      drawBuffer(graphics, camX, camY, partWidth, bufHeight, 0, 0);
      drawBuffer(graphics, 0, camY, camEndX, bufHeight, partWidth, 0);
    } else if (contiguousX) {
      int partHeight = bufH - camY;
      drawBuffer(graphics, camX, camY, bufWidth, partHeight, 0, 0);
      drawBuffer(graphics, camX, 0, bufWidth, camEndY, 0, partHeight);
    } else {
      int partWidth = bufW - camX;
      int partHeight = bufH - camY;
      drawBuffer(graphics, camX, camY, partWidth, partHeight, 0, 0);
      drawBuffer(graphics, 0, camY, camEndX, partHeight, partWidth, 0);
      drawBuffer(graphics, camX, 0, partWidth, camEndY, 0, partHeight);
      drawBuffer(graphics, 0, 0, camEndX, camEndY, partWidth, partHeight);
    }
  }

  /**
   * Clips to the destination rectangle and offsets the whole buffer so that srcX,srcY lands at
   * dstX,dstY. Both positions are shifted down by itemCount.
   */
  private final void drawBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
    graphics.setClip(dstX, dstY + GameCanvas.itemCount, width, height);
    graphics.drawImage(buffer, dstX - srcX, dstY - srcY + GameCanvas.itemCount, 0);
  }

  /**
   * Each direction case eases the camera a quarter of the way toward centring the target on one or
   * both axes per call. Example in case 0: cameraY 200, targetY 300, viewCenterY 160 gives 100 <
   * 160, so cameraY drops by (200-140)>>2 = 15 to 185.
   */
  protected final void scrollToward(int targetX, int targetY, int direction) {
    switch (direction) {
      case 0:
        if (targetY - cameraY < viewCenterY) {
          // The shift applies to the whole difference, since subtraction binds tighter than >>;
          // negative differences round toward negative infinity.
          cameraY -= cameraY - (targetY - viewCenterY) >> 2;
        }
        if (targetX - cameraX < viewCenterX) {
          cameraX -= cameraX - (targetX - viewCenterX) >> 2;
        } else if (targetX - cameraX > viewCenterX) {
          cameraX += targetX - viewCenterX - cameraX >> 2;
        }
        break;
      case 1:
        // With scrollMargin equal to viewCenterY, the threshold is 320-160 = 160 pixels below the
        // camera top.
        if (targetY - cameraY > 320 - scrollMargin) {
          cameraY += targetY - 320 + scrollMargin - cameraY >> 2;
        }
        if (targetX - cameraX < viewCenterX) {
          cameraX -= cameraX - (targetX - viewCenterX) >> 2;
        } else if (targetX - cameraX > viewCenterX) {
          cameraX += targetX - viewCenterX - cameraX >> 2;
        }
        break;
      case 2:
        if (targetX - cameraX < viewCenterX) {
          cameraX -= cameraX - (targetX - viewCenterX) >> 2;
        }
        if (targetY - cameraY < viewCenterY) {
          cameraY -= cameraY - (targetY - viewCenterY) >> 2;
        } else if (targetY - cameraY > viewCenterY) {
          cameraY += targetY - viewCenterY - cameraY >> 2;
        }
        break;
      case 3:
        // Case 3 moves horizontally only when the target is past 240 - viewCenterX; it ends the
        // switch without a break.
        if (targetX - cameraX > 240 - viewCenterX) {
          cameraX += targetX - 240 + viewCenterX - cameraX >> 2;
        }
        if (targetY - cameraY < viewCenterY) {
          cameraY -= cameraY - (targetY - viewCenterY) >> 2;
        } else if (targetY - cameraY > viewCenterY) {
          cameraY += targetY - viewCenterY - cameraY >> 2;
        }
    }
    clampCamera();
  }

  /**
   * The camera is not clamped here; the next draw, refresh or scrollToward clamps it.
   */
  protected final void centerOn(int x, int y) {
    cameraX = x - viewCenterX;
    cameraY = y - viewCenterY;
  }

  /**
   * Uses the full 240x320 screen, with inclusive edges, and ignores itemCount.
   */
  protected final boolean isVisible(int x, int y) {
    if (cameraX <= x && x <= cameraX + 240 && cameraY <= y && y <= cameraY + 320) {
      return true;
    }
    return false;
  }

  /**
   * Repaints every tile in the view and resets the painted range, so it is needed whenever the
   * whole buffer must match the camera, as after loading.
   */
  public final void refresh() {
    clampCamera();
    firstCol = cameraX / tileSize;
    firstRow = cameraY / tileSize;
    lastCol = (cameraX + bufWidth) / tileSize;
    lastRow = (cameraY + bufHeight) / tileSize;
    redrawRegion(firstCol, firstRow, lastCol, lastRow);
  }

  /**
   * Start indices below 0 are raised to 0, and the loop bounds stop at the map edge. Each tile
   * goes to its position modulo the buffer's size in tiles; for example, with a 16-tile-wide
   * buffer, column 17 is drawn at buffer column 1.
   */
  private final void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
    int cols = buffer.getWidth() / tileSize;
    int rows = buffer.getHeight() / tileSize;
    if (startCol < 0) {
      startCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    for (int row = startRow; row <= endRow && row < height; row++) {
      for (int col = startCol; col <= endCol && col < width; col++) {
        int x = col % cols * tileSize;
        int y = row % rows * tileSize;
        // The overlay layer is painted after the base layer at the same spot, so it appears on
        // top.
        drawCell(bufferGraphics, x, y, tileData[row][col]);
        drawCell(bufferGraphics, x, y, tileExtra[row][col]);
      }
    }
  }

  /**
   * Clears dest and adds the same point arrays that are stored here, not copies, using the same
   * inclusive screen test as isVisible.
   */
  protected final void collectPoints(Vector dest) {
    dest.removeAllElements();
    int count = points.size();
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        short[] point = (short[]) points.elementAt(i);
        if (cameraX <= point[0] && point[0] <= cameraX + 240 && cameraY <= point[1] && point[1] <= cameraY + 320) {
          dest.addElement(point);
        }
      }
    }
  }
}
