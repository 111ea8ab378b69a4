/*
 * Item with amount, position and slot; slot starts at -1.
 */
package unnamed;

public final class SlotRef {
	public Animation item;
	public int amount;
	public int position;
	public int slot;
	
	public SlotRef() {
		this.slot = -1;
	}
}
