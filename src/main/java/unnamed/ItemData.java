/*
 * Reads one item record from a stream in a fixed field order, keeping some fields and reading and
 * dropping the rest. The two stat arrays are sized by GameData.activeSlotsKindOne.length. The icon
 * is looked up, never loaded, in GameData.equipImages by the icon id written as a decimal string.
 * An IOException is printed, and every field after the failing read keeps its default.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ItemData {
    public short typeId;
    public byte kind;
    public String name;
    public String description;
    public byte level;
    public int cost;
    public int value;
    public int[] baseStats;
    public byte rank;
    private short[] effectIds;
    private byte[] effectValues;
    public Image icon;
    private int iconId;
    /**
     * Starts at 0 and is changed here only by release.
     */
    private int refCount = 0;

    public ItemData() {
    }

    public ItemData(DataInputStream stream) {
        try {
            this.typeId = stream.readShort();
            this.name = Util.readUtf8String(stream);
            this.description = Util.readUtf8String(stream);
            this.kind = stream.readByte();
            // Reads whose results are dropped still advance the stream; removing one would shift
            // every later field.
            stream.readByte();
            stream.readShort();
            this.level = stream.readByte();
            this.cost = stream.readInt();
            this.value = stream.readInt();
            stream.readByte();
            stream.readByte();
            int n = GameData.activeSlotsKindOne.length;
            this.baseStats = new int[n];
            GameData.readValues(stream, this.baseStats, n, 3);
            this.rank = stream.readByte();
            // This second set of values is consumed only to keep the stream aligned.
            int[] tmp = new int[n];
            stream.readByte();
            GameData.readValues(stream, tmp, n, 3);
            stream.readByte();
            stream.readByte();
            // Signed byte; zero or a negative count leaves effectIds and effectValues null.
            byte count = stream.readByte();
            if (count > 0) {
                this.effectIds = new short[count];
                this.effectValues = new byte[count];
                for (int i = 0; i < count; i++) {
                    stream.readByte();
                    this.effectIds[i] = stream.readShort();
                    this.effectValues[i] = stream.readByte();
                }
            }
            stream.readByte();
            stream.readShort();
            stream.readShort();
            GameData.readEntries(stream, 1);
            this.iconId = stream.readShort();
            // Key example: iconId 12 gives "12"; a missing key leaves icon null.
            if (GameData.equipImages.containsKey(new StringBuffer().append("").append(this.iconId).toString())) {
                this.icon = (Image) GameData.equipImages.get(new StringBuffer().append("").append(this.iconId).toString());
            } else {
                this.icon = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void release() {
        // Decrements the reference count.
        this.refCount--;
    }
}
