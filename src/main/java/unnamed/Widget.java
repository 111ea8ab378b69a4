package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import base.Creature;
import base.GameLoop;
import base.GameScene;
import base.HeroPlayer;
import base.Monster;

/**
 * A grid of cells drawn inside a layout item of type 2. Record in /ui/game.bin (second table,
 * after its short count), 10 bytes:
 * short kind (the menu id the item's color names), short cell width, short cell height, short
 * gap between columns, short gap between rows. The last four are actionTypes[0..3].
 * The item's x, y, width and height become offsetX, offsetY, width and height of the copy
 * the item holds, and the item's extra int is the RGB color the cells are outlined in.
 * Text kinds, one line per cell height (actionTypes[1]) or font height: 5 the first of
 * GameScene.messages, 21 the save slots, 22 the sound choice, 26 GameScene.rewards, 46 the open
 * help or about page, 24 the chosen bag entry's name, sell price and description, 27 the chosen
 * shop item's name, price and description.
 * Bars in the item's color, current against maximum: 30 the hero's HP, 31 his MP, 32 the
 * focused enemy's HP. 38 draws GameScene.heroAnimation and the worn equipment's name.
 * Every other kind outlines as many whole cells as fit, row by row, and fills them:
 * 40 the hotkey slots of the current page with their skill or item icons; 42 the menu tabs, the
 * chosen one filled; 39 the status rows: level, exp, money, then each stat; 41 the equipment
 * tab: the two lists' labels, then seven rows of the chosen list; 47 the six entries of tab 3,
 * three to a column; 45 four task rows with their progress, then the chosen task's text;
 * 25 the bag grid with icons and goods counts; 44 the shop grid; 43 the options of panels 17 to
 * 20; 48 the pause menu rows; 49 the quantity and the total price; 50 the vendor's item, its
 * name and price. The chosen cell is outlined in white with GameData.cursorSprite on its left edge.
 * Numbers are drawn in the digit strips: level imgLevel, exp imgMonth, money and totals
 * imgGold, stats and counts imgMp, prices imgCost, quantities imgTime2.
 */
public final class Widget {
	// Short
	public short kind; // kind
	public short offsetX;
	public short offsetY;
	public short width;
	public short height;

	// cell width, cell height, column gap, row gap
	public int[] actionTypes;

	// when the notice now drawn by kind 5 was first drawn, 0 before
	private long shownAt;

	public Widget(DataInputStream dis) {
		this.actionTypes = new int[4];
		try {
			this.kind = dis.readShort();
			for (int i = 0; i < 4; i++) {
				this.actionTypes[i] = dis.readShort();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * An empty widget: with no cell size or gap a grid kind draws nothing.
	 */
	public Widget(short kind) {
		this.kind = kind;
		this.actionTypes = new int[4];
	}

	public final Widget copy() {
		Widget copy = new Widget(this.kind);
		copy.offsetX = this.offsetX;
		copy.offsetY = this.offsetY;
		copy.width = this.width;
		copy.height = this.height;
		System.arraycopy(this.actionTypes, 0, copy.actionTypes, 0, 4);
		return copy;
	}

	/**
	 * Draws the widget by its kind (see the class comment) with its top-left corner at (x + offsetX,
	 * y + offsetY).
	 */
	public final void paint(Graphics g, int x, int y, int color) {
		int left = x + this.offsetX;
		int top = y + this.offsetY;
		HeroPlayer hero = GameScene.world;
		switch (this.kind) {
		case 21:
			for (int i = 0; i < 3; i++) {
				String slot = GameData.slotSceneIds[i] > 0 && GameData.slotCreateTims[i] > 0
						? GameData.slotNames[i] + " " + GameData.slotCreateTimeWords[i] : "-";
				Util.drawString(g, (i + 1 == GameLoop.cursorIndex ? "> " : "  ") + slot, left,
						top + i * this.actionTypes[1], 0);
			}
			return;
		case 22:
			if (GameLoop.toggleLabels != null)
				Util.drawString(g, "< " + GameLoop.toggleLabels[GameLoop.musicOn] + " >", left, top, 0);
			return;
		case 5:
			// The first notice shows for 2000 ms, then gives way to the next.
			if (GameScene.messages.size() > 0) {
				if (this.shownAt == 0)
					this.shownAt = System.currentTimeMillis();
				Util.drawString(g, (String) GameScene.messages.elementAt(0), left, top, 0);
				if (System.currentTimeMillis() - this.shownAt > 2000) {
					GameScene.messages.removeElementAt(0);
					this.shownAt = 0;
				}
			}
			return;
		case 26:
			// Drops (kind 1 money, 2 equipment, 3 goods) stay until 2000 ms after the last one.
			for (int i = 0; i < GameScene.rewards.size(); i++) {
				short[] r = (short[]) GameScene.rewards.elementAt(i);
				Util.drawString(g, r[0] == 1 ? "\u91d1\u94b1+" + r[1] : (r[0] == 2 ? GameData.getEquipDef(r[1]).name
						: GameData.getGoodsDef(r[1]).name) + "\u00d7" + r[2], left, top + i * this.actionTypes[1], 0);
			}
			if (System.currentTimeMillis() - GameScene.lastRewardTime > 2000)
				GameScene.rewards.removeAllElements();
			return;
		case 46:
			for (int i = GameData.page * GameData.page_height; GameData.allPage != null
					&& i < GameData.allPage.length && i < (GameData.page + 1) * GameData.page_height; i++)
				Util.drawString(g, GameData.allPage[i], left,
						top + (i % GameData.page_height) * UiConstants.fontHeight, 0);
			return;
		case 24: {
			// The entry whose options are open, else the one under the bag's cursor.
			short[] entry = GameScene.pendingItem;
			if (entry == null && GameScene.menuIndex == 1)
				entry = (short[]) at(hero.inventory, GameScene.menuStack[1]);
			if (entry != null)
				details(g, defOf(entry), false, left, top);
			return;
		}
		case 27:
			details(g, at(GameScene.shopItems, GameScene.subIndex), true, left, top);
			return;
		case 30:
		case 31: {
			int slot = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) (this.kind == 30 ? 4 : 6));
			bar(g, left, top, hero.stats.cappedStats[slot], hero.stats.stats[slot], color);
			return;
		}
		case 32: {
			int slot = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
			if (hero.targetSprite instanceof Monster) {
				Monster monster = (Monster) hero.targetSprite;
				bar(g, left, top, monster.stats[slot], monster.template.baseStats[slot], color);
			} else if (hero.targetSprite instanceof Creature) {
				Creature boss = (Creature) hero.targetSprite;
				bar(g, left, top, boss.stats[slot], boss.info.baseStats[slot], color);
			}
			return;
		}
		case 38:
			if (GameScene.heroAnimation != null)
				GameScene.heroAnimation.draw(g, left + (this.width >> 1), top + this.height - UiConstants.fontHeight - 2);
			if (HeroPlayer.currentTitle != null && HeroPlayer.currentTitle.name != null)
				Util.drawString(g, HeroPlayer.currentTitle.name, left, top + this.height - UiConstants.fontHeight, 0);
			return;
		}
		int stepX = this.actionTypes[0] + this.actionTypes[2];
		int stepY = this.actionTypes[1] + this.actionTypes[3];
		if (stepX <= 0 || stepY <= 0)
			return;
		int cols = (this.width + this.actionTypes[2]) / stepX;
		int cells = cols * ((this.height + this.actionTypes[3]) / stepY);
		g.setColor(color);
		for (int i = 0; i < cells; i++) {
			g.drawRect(left + i % cols * stepX, top + i / cols * stepY, this.actionTypes[0] - 1, this.actionTypes[1] - 1);
		}
		int[] menu = GameScene.menuStack;
		// The chosen cell, or -1 for none.
		int chosen = -1;
		switch (this.kind) {
		case 40:
			for (int i = 0; i < cells && i < 4; i++) {
				short[] slot = hero.stats.flags[hero.stats.page][i];
				Object def = slot[0] == 2 ? (Object) GameData.getGoodsDef(slot[1])
						: slot[0] == 3 ? GameData.getEquipItem(slot[1]) : null;
				icon(g, def, left + i % cols * stepX, top + i / cols * stepY);
			}
			break;
		case 42:
			if (menu[0] < cells)
				g.fillRect(left + menu[0] * stepX, top, this.actionTypes[0], this.actionTypes[1]);
			if (GameScene.menuIndex == 0)
				chosen = menu[0];
			break;
		case 39:
			number(g, GameData.imgLevel, left + 4, top + 4, hero.stats.level);
			number(g, GameData.imgMonth, left + 4, top + stepY + 4, hero.stats.exp);
			number(g, GameData.imgGold, left + 4, top + 2 * stepY + 4, hero.money);
			for (int i = 0; i < hero.stats.stats.length && i + 3 < cells; i++)
				number(g, GameData.imgMp, left + 4, top + (i + 3) * stepY + 4, hero.stats.stats[i]);
			break;
		case 41: {
			// Row 0 holds the labels of the equipment list and of the usable goods, side by side.
			int half = this.actionTypes[0] >> 1;
			g.drawLine(left + half, top, left + half, top + this.actionTypes[1] - 1);
			if (GameScene.menuIndex >= 1)
				mark(g, left + menu[1] * half, top, half, this.actionTypes[1], GameScene.menuIndex == 1);
			Vector list = menu[1] == 0 ? hero.equipment : hero.stackable;
			for (int i = 1; i < cells && i <= 7 && list != null; i++) {
				short[] entry = (short[]) at(list, GameScene.menuScroll + i - 1);
				if (entry != null)
					row(g, nameOf(defOf(entry)), entry[0] == 2 ? entry[2] : -1, left, top + i * stepY);
			}
			if (GameScene.menuIndex == 2)
				chosen = menu[2] - GameScene.menuScroll + 1;
			break;
		}
		case 47:
			if (GameScene.menuIndex == 1)
				chosen = menu[1] % 3 * cols + menu[1] / 3;
			break;
		case 45: {
			// With fewer than four tasks the scroll is negative, and the first rows stay empty.
			Note chosenTask = null;
			for (int i = 0; i < cells && i < 4 && GameScene.menuScroll + i < GameData.tasks.length; i++) {
				if (GameScene.menuScroll + i < 0 || GameData.tasks[GameScene.menuScroll + i].flag == 0)
					continue;
				Note task = GameData.tasks[GameScene.menuScroll + i];
				int count = -1;
				for (int j = 0; j < GameScene.effects.size(); j++) {
					int[] tracker = (int[]) at(GameScene.effects, j);
					if (tracker != null && tracker[0] == task.id) {
						count = GameScene.counts[tracker[4]];
						number(g, GameData.imgMp, left + this.actionTypes[0] - 40, top + i * stepY + 4, tracker[3]);
					}
				}
				row(g, task.title, count, left, top + i * stepY);
				if (GameScene.menuScroll + i == menu[1])
					chosenTask = task;
			}
			if (GameScene.menuIndex == 1) {
				chosen = menu[1] - GameScene.menuScroll;
				if (chosenTask != null)
					lines(g, chosenTask.text, left + 4, top + 4 * stepY, this.actionTypes[0] - 8);
			}
			break;
		}
		case 25:
			for (int i = 0; i < cells; i++) {
				short[] entry = (short[]) at(hero.inventory, GameScene.menuScroll + i);
				if (entry != null) {
					icon(g, defOf(entry), left + i % cols * stepX, top + i / cols * stepY);
					if (entry[0] == 2)
						number(g, GameData.imgMp, left + i % cols * stepX + 1,
								top + i / cols * stepY + this.actionTypes[1] - GameData.imgMp.getHeight() - 1, entry[2]);
				}
			}
			// While an entry's options are open, the cursor stays on the cell LayoutBlock.select
			// picked for it.
			if (GameScene.pickX != 0 || GameScene.pickY != 0) {
				mark(g, GameScene.pickX, GameScene.pickY, this.actionTypes[0], this.actionTypes[1], true);
			} else if (GameScene.menuIndex == 1) {
				chosen = menu[1] - GameScene.menuScroll;
			}
			break;
		case 44:
			for (int i = 0; i < cells; i++)
				icon(g, at(GameScene.shopItems, GameScene.menuScroll + i), left + i % cols * stepX, top + i / cols * stepY);
			chosen = GameScene.subIndex - GameScene.menuScroll;
			break;
		case 43:
			chosen = GameScene.subIndex;
			break;
		case 48:
			// The pause menu keeps its row in menuScroll; page 5 of the in-game menu in menuStack[1].
			chosen = GameLoop.screenId != 23 ? GameScene.menuScroll : GameScene.menuIndex == 1 ? menu[1] : -1;
			break;
		case 49:
			number(g, GameData.imgTime2, left + 4, top, GameScene.quantity);
			number(g, GameData.imgGold, left + 4, top + stepY + 4, GameScene.priceTotal);
			break;
		case 50: {
			ItemData item = GameLoop.gameScreen.selectedItem;
			if (item != null) {
				icon(g, item, left, top);
				Util.drawString(g, item.name, left + stepX + 10, top - 2, 0);
				number(g, GameData.imgCost, left + stepX + 10, top + UiConstants.fontHeight, item.cost);
			}
			break;
		}
		}
		if (chosen >= 0 && chosen < cells)
			mark(g, left + chosen % cols * stepX, top + chosen / cols * stepY, this.actionTypes[0], this.actionTypes[1], true);
	}

	/** A bar of width current / maximum of the widget's, in the item's color, inside its outline. */
	private void bar(Graphics g, int left, int top, int current, int maximum, int color) {
		g.setColor(color);
		g.drawRect(left, top, this.width - 1, this.height - 1);
		if (maximum > 0)
			g.fillRect(left, top, this.width * Math.max(0, Math.min(current, maximum)) / maximum, this.height);
	}

	/** The cursor: a white outline round the cell and, when it is the level the keys move, cursorSprite. */
	private static void mark(Graphics g, int x, int y, int w, int h, boolean cursor) {
		g.setColor(0xFFFFFF);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
		g.drawRect(x, y, w - 1, h - 1);
		if (cursor && GameData.cursorSprite != null)
			GameData.cursorSprite.draw(g, x, y + (h >> 1) + 4);
	}

	/** A list row: its text, and a count in imgMp when it has one (not -1). */
	private void row(Graphics g, String text, int count, int x, int y) {
		Util.drawString(g, text, x + 6, y + 2, 0);
		if (count >= 0)
			number(g, GameData.imgMp, x + this.actionTypes[0] - 70, y + 4, count);
	}

	/** A number in a digit strip of 11 equal cells (digits 0 to 9, then a sign). */
	private static void number(Graphics g, Image strip, int x, int y, int number) {
		if (strip != null)
			Util.drawNumber(g, strip, x, y, number, strip.getWidth() / 11, strip.getHeight());
	}

	/** An equipment, goods or skill definition's icon, centred in a cell at (x, y). */
	private void icon(Graphics g, Object def, int x, int y) {
		Image image = def instanceof ItemData ? ((ItemData) def).icon
				: def instanceof Entity ? ((Entity) def).image : def instanceof Scene ? ((Scene) def).image : null;
		if (image != null)
			g.drawImage(image, x + (this.actionTypes[0] >> 1), y + (this.actionTypes[1] >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * An equipment (ItemData) or goods (Entity) definition's name, its buying or selling price
	 * in imgCost beside it, and its description below, wrapped to the widget's width.
	 */
	private void details(Graphics g, Object def, boolean buying, int x, int y) {
		if (def == null)
			return;
		String name = nameOf(def);
		int price;
		String text;
		if (def instanceof ItemData) {
			ItemData item = (ItemData) def;
			price = buying ? item.cost : item.value;
			text = item.description;
		} else {
			Entity goods = (Entity) def;
			price = buying ? goods.value : goods.sellPrice;
			text = goods.label;
		}
		Util.drawString(g, name, x, y, 0);
		number(g, GameData.imgCost, x + UiConstants.font.stringWidth(name) + 10, y + 2, price);
		lines(g, text, x, y + UiConstants.fontHeight + 4, this.width);
	}

	private static void lines(Graphics g, String text, int x, int y, int width) {
		String[] lines = Util.wrapText(UiConstants.font, text, width);
		for (int i = 0; i < lines.length; i++)
			Util.drawString(g, lines[i], x, y + i * UiConstants.fontHeight, 0);
	}

	private static String nameOf(Object def) {
		return def instanceof ItemData ? ((ItemData) def).name : ((Entity) def).name;
	}

	/** The equipment (kind 1) or goods (kind 2) definition of a bag entry {kind, id, count}. */
	private static Object defOf(short[] entry) {
		return entry[0] == 1 ? (Object) GameData.getEquipDef(entry[1]) : GameData.getGoodsDef(entry[1]);
	}

	/** Element i of a list the game may change while it is drawn, or null past its end. */
	private static Object at(Vector list, int i) {
		synchronized (list) {
			return i >= 0 && i < list.size() ? list.elementAt(i) : null;
		}
	}
}
