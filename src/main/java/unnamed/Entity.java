/*
 * Parses one item record from a binary stream in a fixed field order: id, name and label, type,
 * height, value and sellPrice, then a byte-counted list of (type, value, id) triples, then a
 * byte-counted list of frames looked up by id through GameData.getState, each with a flag byte. A
 * trailing entry block is consumed, and the last short picks a preloaded image from
 * GameData.goodsImages, leaving image null when absent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Entity {
  public short id;
  public String name;
  public String label;

  public byte type;
  public int value;
  public int sellPrice;
  public int width;
  public int height;
  public byte[] types;
  public byte[] values;
  public short[] ids;
  public Frame[] frames;
  public byte[] flags;
  public Image image;
  private int imageId;

  public Entity(DataInputStream dis) {
    try {
      id = dis.readShort();
      name = Util.readUtf8String(dis);
      label =Util.readUtf8String(dis);

      // Bytes and shorts read without being stored only keep the later fields aligned with the
      // record layout.
      dis.readByte();

      type = dis.readByte();
      dis.readByte();
      dis.readShort();
      height = dis.readShort();
      dis.readByte();
      value = dis.readInt();
      sellPrice = dis.readInt();

      int length = dis.readByte();
      types = new byte[length];
      values = new byte[length];
      ids = new short[length];

      for (int i = 0; i < length; i++) {
        types[i] = dis.readByte(); dis.readByte();
        values[i] = dis.readByte();
        ids[i] = dis.readShort();
      }

      length = dis.readByte();

      frames = new Frame[length];
      flags = new byte[length];
      for (int i = 0; i < length; i++) {
        frames[i] = GameData.getState(dis.readShort());
        flags[i] = dis.readByte();
      }
      // The returned entries are discarded; this call only advances the stream.
      GameData.readEntries(dis, 1);

      imageId = dis.readShort();

      if (GameData.goodsImages.containsKey("" + imageId))
        image = (Image)GameData.goodsImages.get("" + imageId);
      else
        image = null;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
