/*
 * Plain data holder pairing a short id with a title.
 */
package unnamed;

public final class Info
{
  public short id;
  public String title;
}
