/*
 * Parses one frame record: id, two skipped strings, slot, mode, layer and priority, then one int
 * per active slot through GameData.readValues and a step list through GameData.readEntries. A read
 * error leaves the later fields at their defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Frame {
  public short id;
  public byte slot;
  public byte mode;
  public byte layer;
  public byte priority;
  public int[] values;
  public ObjectHandle[] steps;

  public Frame(DataInputStream dis) {
    try {
      id = dis.readShort();
      Util.readUtf8String(dis);
      Util.readUtf8String(dis);

      slot = dis.readByte();
      dis.readByte();

      mode = dis.readByte();
      layer = dis.readByte();
      priority = dis.readByte();

      // GameData.allActiveSlots must be loaded before any Frame is read.
      int length = GameData.allActiveSlots.length;
      values = new int[length];

      GameData.readValues(dis, values, length, 0);
      dis.readByte();

      steps = GameData.readEntries(dis, 0);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
