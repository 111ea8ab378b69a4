/*
 * Tracks a role's level, experience and computed stats. The constructor reads /role/<id>.bin for
 * level bounds, level ranges and entries, takes skills from GameData.skillList and sizes every
 * stat array by GameData.activeSlotsKindOne. Per-level rows live in range files
 * /role/<id>_<index>.bin, and levelTable holds one range at a time, reloaded when a wanted level
 * is missing. refresh and addExp end in applyLevelStats then updateStats, which adds passive
 * bonuses and title stats to base values and clamps them.
 */
package unnamed;

import base.GameLoop;
import base.HeroPlayer;
import java.io.DataInputStream;

public final class Role {
	// rows of: file index, first level, last level
	private byte[][] levelRanges;
	public int[] baseStats;
	public int[] statBoosts;
	// rows of: level, stat values, exp needed for that level
	private int[][] levelTable;
	private byte minLevel;
	private short roleId;
	public byte level;
	public int exp;
	public int nextExp;
	private byte maxLevel;
	/**
	 * For hp and mp slots this is kept no higher than the matching stats value; other slots mirror
	 * stats when title stats are added or a cap applies.
	 */
	public int[] cappedStats;
	public int[] stats;
	public ObjectHandle[] entries;
	public Scene[] skills;
	public Frame[] effects;
	public int[] pending;
	public long[] timers;
	public short[][][] flags;
	public int page;
	
	/**
	 * When keepEquip is false, the static HeroPlayer.currentTitle is replaced by equip definition
	 * 6. Stats stay zero until refresh runs. addExp reads levelTable, which refresh loads, so
	 * refresh must come first.
	 */
	public Role(short id, boolean keepEquip) {
		DataInputStream dis;
		try {
			this.roleId = id;
			StringBuffer str = new StringBuffer();
			str.append("/role/");
			str.append(this.roleId);
			str.append(".bin");
			dis = new DataInputStream(getClass().getResourceAsStream(str
					.toString()));
			dis.readByte();
			this.minLevel = dis.readByte();
			this.maxLevel = dis.readByte();
			dis.readByte();
			dis.readShort();
			if(!keepEquip) HeroPlayer.currentTitle = GameData.getEquipDef((short) 6);
			GameLoop.loadStep++;
			// The count byte sizes the outer array, and each row that follows takes three bytes.
			this.levelRanges = new byte[dis.readByte()][3];
			for (int i = 0; i < this.levelRanges.length; i++) {
				this.levelRanges[i][0] = dis.readByte();
				this.levelRanges[i][1] = dis.readByte();
				this.levelRanges[i][2] = dis.readByte();
			}
			entries = GameData.readEntriesWithDefault(dis, 0x1e, 0);
			GameLoop.loadStep++;
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Skills and stat arrays are set up even if reading the file failed.
		loadSkills();
		this.page = 0;
		this.flags = new short[2][4][2];
		setFlags(15);
		// Every stat array is indexed like GameData.activeSlotsKindOne, so these arrays must exist
		// before refresh or addExp runs.
		int n = GameData.activeSlotsKindOne.length;
		this.cappedStats = new int[n];
		this.stats = new int[n];
		baseStats = new int[n];
		statBoosts = new int[n];
		this.effects = new Frame[2];
		this.pending = new int[2];
		this.timers = new long[2];
	}
	
	/**
	 * reset restarts at minLevel with no experience. nextExp is updated only below maxLevel, so at
	 * the top level it keeps its previous value.
	 */
	public final void refresh(boolean reset) {
		if (reset) {
			this.level = this.minLevel;
			this.exp = 0;
		}
		applyLevelStats(this.level);
		updateStats(true);
		if (this.level < this.maxLevel)
			this.nextExp = getLevelExp((byte) (this.level + 1));
	}
	
	private void loadSkills() {
		int counter = GameData.skillList.size();
		this.skills = new Scene[counter];
		for (int i = 0; i < counter; i++) {
			this.skills[i] = (Scene) GameData.skillList
					.elementAt(i);
		}
	}
	
	/**
	 * Options 1–3 set row 0, columns 0–2, to {3, opt}; options 5–7 set row 1 the same way; 15 sets
	 * column 3 of both rows to {2, 15}. For example, setFlags(6) leaves flags[1][1] = {3, 6}. Any
	 * other value clears columns 0–2 of both rows but leaves column 3.
	 */
	public final void setFlags(int opt) {
		switch (opt) {
		case 1: 
			this.flags[0][0][0] = 3;
			this.flags[0][0][1] = 1;
			break;
		case 2: 
			this.flags[0][1][0] = 3;
			this.flags[0][1][1] = 2;
			break;
		case 3: 
			this.flags[0][2][0] = 3;
			this.flags[0][2][1] = 3;
			break;
		case 5: 
			this.flags[1][0][0] = 3;
			this.flags[1][0][1] = 5;
			break;
		case 6: 
			this.flags[1][1][0] = 3;
			this.flags[1][1][1] = 6;
			break;
		case 7: 
			this.flags[1][2][0] = 3;
			this.flags[1][2][1] = 7;
			break;
		case 15: 
			this.flags[0][3][0] = 2;
			this.flags[0][3][1] = 0xf;
			this.flags[1][3][0] = 2;
			this.flags[1][3][1] = 0xf;
			break;
		default: 
			for (int row = 0; row < 2; row ++)
				for (int col = 0; col < 3; col ++) {
					this.flags[row][col][0] = 0;
					this.flags[row][col][1] = 0;
				}
			break;
		}
	}
	
	/**
	 * Slots of kind 10 and 11 get fixed values 3 and 2. Every other slot copies the level row's
	 * value at the same index, so the level must lie within some range.
	 */
	private void applyLevelStats(byte levelValue) {
		int length = GameData.activeSlotsKindOne.length;
		int[] tmp = loadLevelRow(levelValue);
		for (int i = 0; i < length; i++) {
			switch (GameData.activeSlotsKindOne[i]) {
			case 10:
				this.baseStats[i] = 3;
				break;
			case 11:
				this.baseStats[i] = 2;
				break;
			default:
				this.baseStats[i] = tmp[i];
				break;
			}
		}
	}
	
	/**
	 * A range {2, 11, 20} gives /role/<id>_2.bin with 10 rows. The cached table is searched first
	 * and is reloaded from that file only when the level is not in it. Returns null when no range
	 * covers the level.
	 */
	private int[] loadLevelRow(byte value) {
		int i = findRangeIndex(value);
		int[] tmp = null;
		if (i >= 0) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("/role/");
			buffer.append(this.roleId);
			buffer.append("_");
			buffer.append(this.levelRanges[i][0]);
			buffer.append(".bin");
			int size = this.levelRanges[i][2] - this.levelRanges[i][1] + 1;
			int v = GameData.activeSlotsKindOne.length;
			if (this.levelTable == null) {
				loadLevelTable(buffer.toString(), size);
			}
			tmp = findLevelRow(value, size, v);
			if (tmp == null) {
				loadLevelTable(buffer.toString(), size);
				tmp = findLevelRow(value, size, v);
			}
		}
		return tmp;
	}
	
	private int[] findLevelRow(byte value, int size, int v) {
		int[] table = new int[v + 1];
		for (int i = 0; i < size; i++) {
			if (this.levelTable[i][0] == value) {
				// Skipping the level column leaves the v stat values followed by the exp at index
				// v.
				System.arraycopy(this.levelTable[i], 1, table, 0, v + 1);
				
				return table;
			}
		}
		return null;
	}
	
	/**
	 * In the file each row is: level byte, exp int, then v values. It is stored as [level,
	 * values..., exp]. The table is allocated with the range's size on the first load and when a
	 * range of another size is loaded; other loads overwrite rows in place.
	 */
	private void loadLevelTable(String src, int size) {
		int v = GameData.activeSlotsKindOne.length;
		if (this.levelTable == null || this.levelTable.length != size)
			this.levelTable = new int[size][v + 2];
		int[] count = new int[v];
		DataInputStream dis = new DataInputStream("".getClass()
				.getResourceAsStream(src));
		try {
			for (int i = 0; i < size; i++) {
				this.levelTable[i][0] = dis.readByte();
				this.levelTable[i][v + 1] = dis.readInt();
				GameData.readValues(dis, count, v, 1);
				for (int o = 0; o < v; o++)
					this.levelTable[i][o + 1] = count[o];
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			try { dis.close(); } catch (Exception ignore) { }
		}
	}
	
	/**
	 * Passive ids 0, 1, 4 and 6 map to goods definitions 1, 2, 4 and 3, and other ids give 0. The
	 * goods must have type 3. The ids entry paired with the last types entry equal to the passive
	 * id is returned, or 0 if none matches.
	 */
	private static int getSkillBonus(int passiveId) {
		short multi = 0;
		int id;
		switch (passiveId) {
		case 0:
			id = 1;
			break;
		case 1:
			id = 2;
			break;
		case 4:
			id = 4;
			break;
		case 6:
			id = 3;
			break;
		default:
			id = -1;
			break;
		}
		if (id == -1)
			return 0;
		Entity goods = GameData.getGoodsDef((short) id);
		int length = goods.types.length;
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				if (goods.type == 3
						&& passiveId == goods.types[i]) {
					multi = goods.ids[i];
				}
			}
		}
		return multi;
	}
	
	public final void updateStats(boolean reset) {
		int hpIndex = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 4);
		int mpIndex = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 6);
		int attackIndex = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 0);
		int defenceIndex = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 1);
		int critIndex = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 0xa);
		int dodgeIndex = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 0xb);
		// hp, attack and defence grow by base × boost × multi / 100: base 200, boost 5 and multi
		// 10 give 200 + 100 = 300, with integer division dropping fractions.
		int multi = getSkillBonus(4);
		this.stats[hpIndex] = baseStats[hpIndex] + baseStats[hpIndex]
				* statBoosts[hpIndex] * multi / 100;
		// mp adds boost × multi as a flat amount: base 50, boost 5 and multi 10 give 100.
		multi = getSkillBonus(6);
		this.stats[mpIndex] = baseStats[mpIndex] + statBoosts[mpIndex]
				* multi;
		multi = getSkillBonus(0);
		this.stats[attackIndex] = baseStats[attackIndex] + baseStats[attackIndex]
				* statBoosts[attackIndex] * multi / 100;
		multi = getSkillBonus(1);
		this.stats[defenceIndex] = baseStats[defenceIndex] + baseStats[defenceIndex]
				* statBoosts[defenceIndex] * multi / 100;
		this.stats[dodgeIndex] = baseStats[dodgeIndex];
		this.stats[critIndex] = baseStats[critIndex];
		// Title stats are indexed like the role's slots and are added on top of the skill bonuses.
		if (HeroPlayer.currentTitle != null
				&& HeroPlayer.currentTitle.baseStats != null) {
			int length = HeroPlayer.currentTitle.baseStats.length;
			for (int i = 0; i < length; i++) {
				if (i != hpIndex && i != mpIndex) {
					this.stats[i] += HeroPlayer.currentTitle.baseStats[i];
					this.cappedStats[i] = this.stats[i];
				} else
					this.stats[i] += HeroPlayer.currentTitle.baseStats[i];
			}
		}
		// Every stat is capped at 9999, then crit and dodge are capped further at 100.
		for (int i = 0; i < this.cappedStats.length; i++) {
			if (this.stats[i] > 9999) {
				this.stats[i] = 9999;
				if (i != hpIndex && i != mpIndex)
					this.cappedStats[i] = this.stats[i];
			}
		}
		if (this.stats[critIndex] > 100) {
			this.stats[critIndex] = 100;
			this.cappedStats[critIndex] = 100;
		}
		if (this.stats[dodgeIndex] > 100) {
			this.stats[dodgeIndex] = 100;
			this.cappedStats[dodgeIndex] = 100;
		}
		int hpSlot = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 4);
		int mpSlot = GameData.indexOfByte(GameData.activeSlotsKindOne,
				(byte) 6);
		if (hpSlot >= 0 && hpSlot < GameData.activeSlotsKindOne.length
				&& mpSlot >= 0 && mpSlot < GameData.activeSlotsKindOne.length) {
			// With reset, the hp and mp caps are refilled to the new maximum; without it they are
			// only lowered, so they never exceed it.
			if (reset) {
				this.cappedStats[hpSlot] = this.stats[hpSlot];
				this.cappedStats[mpSlot] = this.stats[mpSlot];
			}
			if (this.cappedStats[hpSlot] > this.stats[hpSlot])
				this.cappedStats[hpSlot] = this.stats[hpSlot];
			if (this.cappedStats[mpSlot] > this.stats[mpSlot])
				this.cappedStats[mpSlot] = this.stats[mpSlot];
		}
	}
	
	/**
	 * Returns false at maxLevel without adding anything. Leftover experience carries over: exp 80
	 * plus 50 against a cost of 100 gains a level and leaves exp 30. At maxLevel nextExp becomes 0
	 * and the loop stops. Any level gain recomputes stats with reset, which refills hp and mp.
	 */
	public final boolean addExp(int value) {
		if (this.level >= this.maxLevel)
			return false;
		int length = this.levelTable.length;
		// the loaded table ends at the current level: load the next range
		if (this.levelTable[length - 1][0] == this.level) {
			int i = findRangeIndex((byte) (this.level + 1));
			StringBuffer buffer = new StringBuffer();
			buffer.append("/role/");
			buffer.append(this.roleId);
			buffer.append("_");
			buffer.append(this.levelRanges[i][0]);
			buffer.append(".bin");
			int size = this.levelRanges[i][2] - this.levelRanges[i][1] + 1;
			loadLevelTable(buffer.toString(), size);
		}
		this.exp += value;
		this.nextExp = getLevelExp((byte) (this.level + 1));
		boolean isUpdate = false;
		while (this.exp >= this.nextExp) {
			this.level++;
			this.exp -= this.nextExp;
			if (this.level >= this.maxLevel)
				this.nextExp = 0;
			else
				this.nextExp = getLevelExp((byte) (this.level + 1));
			isUpdate = true;
			if (this.level >= this.maxLevel)
				break;
		}
		if (isUpdate) {
			applyLevelStats(this.level);
			updateStats(true);
		}
		return isUpdate;
	}
	
	/**
	 * The exp needed to reach the given level is stored after the stat values.
	 */
	private int getLevelExp(byte value) {
		int length = GameData.activeSlotsKindOne.length;
		int[] data = loadLevelRow(value);
		return data[length];
	}
	
	/**
	 * Returns the first range whose inclusive first-to-last span holds value, or -1 if none does.
	 */
	private int findRangeIndex(byte value) {
		int i = -1;
		for (int j = 0; j < this.levelRanges.length; j++) {
			if (value < this.levelRanges[j][1] || value > this.levelRanges[j][2])
				continue;
			i = j;
			break;
		}
		return i;
	}
	
	/**
	 * HeroPlayer.currentTitle is static, so releasing it here affects every user of the title.
	 */
	public final void release() {
		this.levelRanges = null;
		this.baseStats = null;
		this.cappedStats = null;
		this.stats = null;
		int s;
		int i;
		if (this.entries != null) {
			s = this.entries.length;
			for (i = 0; i < s; i++) {
				if (this.entries[i] != null) {
					this.entries[i].releaseOwner();
					this.entries[i] = null;
				}
			}
			this.entries = null;
		}
		if (this.skills != null) {
			s = this.skills.length;
			for (i = 0; i < s; i++) {
				if (this.skills[i] != null) {
					this.skills[i].release();
					this.skills[i] = null;
				}
			}
			this.skills = null;
		}
		if (HeroPlayer.currentTitle != null) {
			if (HeroPlayer.currentTitle != null) {
				HeroPlayer.currentTitle.release();
				HeroPlayer.currentTitle = null;
			}
			HeroPlayer.currentTitle = null;
		}
		
	}
}
