package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Plain data holder; every field starts as zero.
 */
public final class Header
{
  public byte statKind;
  public byte targetStat;
  public byte mode;
  public short amount;

  /**
   * Reads one zone record of a skill: byte statKind, byte targetStat, byte mode, short amount.
   */
  public final void loadMetadata(DataInputStream dis) throws IOException {
    statKind = dis.readByte();
    targetStat = dis.readByte();
    mode = dis.readByte();
    amount = dis.readShort();
  }
}
