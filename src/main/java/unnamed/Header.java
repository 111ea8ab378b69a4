package unnamed;

/**
 * Plain data holder; every field starts as zero.
 */
public final class Header
{
  public byte type;
  public byte level;
  public byte flag;
  public short size;
}
