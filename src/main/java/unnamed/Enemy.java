/*
 * Reads an enemy definition from /enemy/<id>.bin in one fixed field order: header, ranges and
 * speed, base stats, a drop table, skills with cooldowns and effect entries. refCount counts its
 * holders, and release frees the effects and skills once that count reaches zero. A static helper
 * reorders a Vector of Entity objects by pixelX with a stable merge sort.
 */
package unnamed;

import base.Entity;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Enemy {
	// properties
	public String name;
	public short enemyId;
	public String description;
	public int attackRange;
	public byte healPercent;
	public int sightRange;
	public byte speed;
	public int[] baseStats;
	
	// drops
	public byte[] dropKinds;
	public short[] dropIds;
	public short[] dropAmounts;
	public byte[] dropChances;
	
	public Scene[] skills;
	public byte[] cooldowns;
	public ObjectHandle[] effects;
	public int refCount;
	
	public Enemy(short enemyId) {
		this.refCount = 1;
		this.enemyId = enemyId;

		StringBuffer path = new StringBuffer();
		path.append("/enemy/");
		path.append(this.enemyId);
		path.append(".bin");
		DataInputStream dis = new DataInputStream("".getClass()
				.getResourceAsStream(path.toString()));
		try {
			name = Util.readUtf8String(dis);
			description = Util.readUtf8String(dis);
			// Unused fields are still read so that later values stay aligned with the file.
			dis.readByte();
			dis.readByte();
			dis.readShort();
			// attackRange and sightRange are unsigned bytes, so they range from 0 to 255.
			attackRange = dis.readUnsignedByte();
			healPercent = dis.readByte();
			sightRange = dis.readUnsignedByte();
			speed = dis.readByte();
			int n = GameData.activeSlotsKindTwo.length;
			baseStats = new int[n];
			GameData.readValues(dis, baseStats,
					n, 2);
			// These records, a short and two bytes each, are read and dropped; skillCount is then
			// reused for the drop count and the skill count.
			byte skillCount = dis.readByte();
			for (int i = 0; i < skillCount; i++) {
				dis.readShort();
				dis.readByte();
				dis.readByte();
			}
			skillCount = dis.readByte();
			dropKinds = new byte[skillCount];
			dropIds = new short[skillCount];
			dropAmounts = new short[skillCount];
			dropChances = new byte[skillCount];
			for (int j = 0; j < skillCount; j++) {
				dropKinds[j] = dis.readByte();
				dropIds[j] = dis.readShort();
				dropAmounts[j] = dis.readShort();
				dropChances[j] = dis.readByte();
			}
			skillCount = dis.readByte();
			skills = new Scene[skillCount];
			cooldowns = new byte[skillCount];
			for (int g = 0; g < skillCount; g++) {
				skills[g] = GameData.getEquipItem(dis.readShort());
				cooldowns[g] = dis.readByte();
			}
			effects = GameData.readEntries(dis,2);
			dis.close();
		} catch (IOException ex) {
			// On a read error the fields filled so far remain, and arrays not yet reached stay
			// null.
			ex.printStackTrace();
		}
	}

	/**
	 * Children are released only when the count reaches 0. Until then the enemy is put back into
	 * GameData.enemies under its decimal id.
	 */
	public final void release() {
		refCount--;
		String key = "" + enemyId;
		if (refCount <= 0) {
			if (effects != null) {
				int len = this.effects.length;
				for (int j = 0; j < len; j++) {
					if (effects[j] != null) {
						effects[j].releaseOwner();
					}
				}
			}
			if (skills != null) {
				int len = this.skills.length;
				for (int j = 0; j < len; j++) {
					if (skills[j] != null) {
						skills[j].release();
					}
				}
			}
		} else {
			GameData.enemies.put(key,this);
		}
	}

	public Enemy() {
	}
	
	/**
	 * src and dest swap roles at each level, so the sorted halves land in src before being merged
	 * into dest. sortByX passes off 0, so the shifted bounds equal the dest bounds. With 10
	 * elements, mid is 5 and each half of 5 is insertion-sorted, then merged.
	 */
	private static void mergeSort(Entity[] src, Entity[] dest, int low, int high,
			int off) {
		int length = high - low;
		if (length < 7) {
			for (int i = low; i < high; i++) {
				for (int j = i; j > low && dest[j - 1].pixelX > dest[j].pixelX; j--) {
					Entity tmp = dest[j];
					dest[j] = dest[j - 1];
					dest[j - 1] = tmp;
				}
			}
			return;
		}
		int destLow = low;
		int destHigh = high;
		low += off;
		high += off;
		// This is (low + high) >>> 1; the unsigned shift keeps the midpoint non-negative even if
		// the sum overflows.
		int mid = low + high >>> 1;
		mergeSort(dest, src, low, mid, -off);
		mergeSort(dest, src, mid, high, -off);
		// Halves that are already in order are copied as one block instead of being merged element
		// by element.
		if (src[mid - 1].pixelX <= src[mid].pixelX) {
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}
		int p = low;
		int q = mid;
		for (int i = destLow; i < destHigh; i++) {
			// Ties take the left element, which keeps equal pixelX values in their original order.
			if (q >= high
					|| p < mid
					&& src[p].pixelX <= src[q].pixelX)
				dest[i] = src[p++];
			else
				dest[i] = src[q++];
		}
	}

	/**
	 * An empty Vector gives zero-length arrays and is left unchanged; the sorted result is written
	 * back in place.
	 */
	public static void sortByX(Vector container) {
		Entity[] temp = new Entity[container.size()];
		container.copyInto(temp);
		Entity[] p = temp;
		Entity[] p2 = new Entity[temp.length];
		for (int i = 0; i < p.length; i++) {
			p2[i] = p[i];
		}
		mergeSort(p2, p, 0, p.length, 0);
		for (int i = 0; i < temp.length; i++)
			container.setElementAt(temp[i], i);
	}
}
