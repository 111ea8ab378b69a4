package unnamed;

/**
 * Handle to a shared animation owner.
 */
public final class ObjectHandle {
    public short slot;
    public Animation owner;
    public byte index = -1;
    public byte tag = -1;
    public boolean active = false;

    /** Drops the owner from the shared sprite table once its count reaches zero. */
    public final void releaseOwner() {
        if (this.owner != null) {
            // resume() runs first, so the pauseCount check below sees its effect. The owner is
            // kept while the count is positive.
            this.owner.resume();
            String key = new StringBuffer().append("").append(this.owner.animId).toString();
            if (this.owner.pauseCount <= 0) {
                GameData.sprites.remove(key);
                this.owner = null;
            }
        }
    }
}
