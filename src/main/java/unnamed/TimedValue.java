/*
 * Plain holder of a timestamp, range, value and done flag.
 */
package unnamed;

public final class TimedValue {
    public long timestamp;
    public int min;
    public int max;
    public int value;
    public boolean done;
}
