package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fields are read in a fixed binary order. Both strings are discarded.
 */
public final class Frame {
  public short id;
  public byte kind;
  public byte angle;
  public byte layer;
  public byte priority;
  public int[] params;
  public ObjectHandle[] steps;

  public Frame(DataInputStream dis) {
    try {
      id = dis.readShort();
      Util.readUtf8String(dis);
      Util.readUtf8String(dis);

      kind = dis.readByte();
      dis.readByte();

      angle = dis.readByte();
      layer = dis.readByte();
      priority = dis.readByte();

      // Assets.activeSlots must be loaded before any Frame is read.
      int length = Assets.activeSlots.length;
      params = new int[length];

      Assets.readValues(dis, params, length, 0);
      dis.readByte();

      steps = Assets.readEntries(dis, 0);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
