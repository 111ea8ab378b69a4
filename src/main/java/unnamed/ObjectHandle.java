package unnamed;

/**
 * Handle to a shared animation owner.
 */
public final class ObjectHandle {
    public short animId;
    public Animation owner;
    public byte part = -1;
    public byte side = -1;
    public boolean active = false;

    /** Drops the owner from the shared sprite table once its count reaches zero. */
    public final void releaseOwner() {
        if (this.owner != null) {
            // releaseUse() runs first, so the useCount check below sees its effect. The owner is
            // kept while the count is positive.
            this.owner.releaseUse();
            String key = new StringBuffer().append("").append(this.owner.animId).toString();
            if (this.owner.useCount <= 0) {
                GameData.sprites.remove(key);
                this.owner = null;
            }
        }
    }
}
