/*
 * Runs the player's hero: its stats, bag, combat, movement and save record. The constructor builds
 * a Role from the /role/index.bin resource and may restore a saved slot. After that, update() runs
 * once per frame: it takes one action from GameCanvas and dispatches on the current state to the
 * move, combo, skill, flight, scripted-walk and map-condition handlers, then ticks sprites, buffs,
 * the auto potion and the combo counter. chooseTarget turns animation frames into hits on
 * GameScene.npcs, and draw renders relative to GameScene.camera. saveGame and loadGame must keep
 * one field order.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.ItemData;
import unnamed.Role;
import unnamed.Scene;
import unnamed.SlotRef;
import unnamed.TimedValue;
import unnamed.UiConstants;
import unnamed.Util;

/**
 * The inherited offsetX holds the hero's state number: setState writes it, update switches on it,
 * and setFlag copies it onto monsters. pixelWidth and pixelX serve as the world x and y, since
 * draw subtracts cameraX from the first and cameraY from the second.
 */
public final class HeroPlayer extends Actor {
   /**
    * Enemy objects made by the summon skill (scene type 3, id 3). processEvent updates them under
    * layer 6, and updateCursors checks their hits through companionLastFrames, which has room for
    * two.
    */
   public Vector companions = new Vector();
   /**
    * Built in the constructor from the role index. cappedStats holds current values and stats
    * holds the maxima they are clamped to. Both are indexed through GameData.indexOfByte on
    * activeSlotsKindOne, so a stat id is first mapped to its slot.
    */
   public Role stats;
   /**
    * Each entry is a short[3] of {kind, id, count}. Kind 1 is equipment, added by addEquipments
    * with count 1, and kind 2 is a goods stack that addStackable fills to at most 99. The derived
    * lists equipment, stackable and equipItems hold these same arrays, so a count changed in place
    * shows in them too.
    */
   public Vector inventory = new Vector();
   /**
    * One-element array read by the auto potion in update and saved as a short; addStackable sets
    * it back to 14 when goods 14 arrives.
    */
   private short[] autoPotionId = new short[1];
   // equipment entries (kind 1) in the bag
   public Vector equipment;
   // goods entries (kind 2) whose goods type is 3
   public Vector stackable;
   // equipment entries plus the worn title
   public Vector equipItems;
   /**
    * Static, so it is shared rather than per hero. The constructor replaces it with a fresh
    * ItemData, loadGame sets it from the saved title id or to null, and equipTitle and setTitle
    * change it; useItem and refreshEquipSlots read it.
    */
   public static ItemData currentTitle;
   /**
    * Starting money for a new game; loadGame overwrites it from the record.
    */
   public int money = 10000;
   /**
    * Combo stage from 0 to 4, passed to dispatchKey by update while the hero is in state 0 or 1.
    * Each finished strike stores the next stage, and after stage 4 it returns to 0 or 1 depending
    * on the key that ended it.
    */
   private int battleStep;
   /**
    * Set whenever the state becomes 0 or 1, and cleared once key 4 has started the stored combo
    * strike. Key 4 therefore starts that strike directly only on the first frame after returning
    * to idle.
    */
   private boolean needsRefresh;
   /**
    * Time the current combo stage began. Key 4 drops the combo back to stage 0 once more than 1500
    * ms have passed; 0 means no stage is timed.
    */
   private long stepTime;
   /**
    * Time of the last hit landed. update ends the combo once 3000 ms pass without a new hit; 0
    * means no combo is running.
    */
   private long lastHitTime;
   /**
    * Start time of the timed skill states. State 21 charges for more than 1000 ms before release,
    * and state 23 ends after 1000 ms.
    */
   private long actionStart = 0L;
   /**
    * Phase of the charge-and-release skill in handleAction: 0 before the release animation starts,
    * 1 while it plays.
    */
   private int subState = 0;
   /**
    * Two animation slots matching stats.effects. Slot 0 is rolled by layer-7 skills and expired in
    * update, and both slots are restored by loadGame.
    */
   private Animation[] buffSprites;
   protected Animation extraSprite;
   private Animation effectSprite;
   /**
    * Five sprites. Each is drawn and hit-checked at its own world position (amount as x, position
    * as y), and update drops it once its animation finishes.
    */
   private SlotRef[] activeSprites;
   /**
    * First nearby target found by refreshTargets, or null; loadGame clears it.
    */
   public Actor targetSprite;
   /**
    * The skill being cast. handleMenu sets it, and it is cleared when its animation or effect
    * ends. While it is set, adjustedStat reads its zones and chooseTarget its triggers.
    */
   public Scene pendingEvent;
   /**
    * Last frames seen by chooseTarget for the body animation and the skill effect. They are kept
    * apart so each animation strikes once per frame it shows.
    */
   private int lastFrameA = -1;
   private int lastFrameB = -1;
   /**
    * buffLastFrames and companionLastFrames do the same per buff slot and per companion; -1 means
    * no frame has been seen yet.
    */
   private int[] buffLastFrames;
   private int[] companionLastFrames;
   /**
    * Scratch list used only inside refreshTargets, emptied both before it fills and before it
    * returns.
    */
   private Vector candidates = new Vector();
   /**
    * Set by rollDamage on a critical roll and cleared after each hit is counted.
    */
   public boolean critical;
   private int expScale = 1;
   /**
    * Selects the completion condition checkSelection tests: 0 none, 1 reach a tile rectangle, 2
    * and 9 defeat a count of one enemy id, 3 wait for a key, and 4 to 8 end on the next check.
    */
   public int mapMode;
   /**
    * 0 on foot, 1 flying, and 2 a mode that uses state 40 for scripted walks. It is saved with the
    * game, and the constructor uses it to pick the starting state.
    */
   public int flyMode;
   public boolean locked;
   /**
    * Static. While true the aura is drawn and takeHit ignores damage; update clears it 3000 ms
    * after bannerTime.
    */
   public static boolean showingEffect = false;
   /**
    * When true, skills cast from a slot pay their stat cost and respect their cooldown in
    * handleMenu; applyEffect switches it.
    */
   private boolean autoFight = true;
   /**
    * combo counts hits landed since the last pause of more than 3000 ms. bestCombo keeps its
    * highest value, capped at 9999, and is saved.
    */
   public int combo;
   public int bestCombo;
   public int score;
   public int exp;
   /**
    * 0 when an item is used from a menu slot, 1 when the auto potion uses it; useItem picks its
    * message from this.
    */
   protected int pendingDamageFlag;
   /**
    * useItem sets it 3000 ms ahead on the hero in GameScene.world, so the aura lasts 6000 ms: used
    * at t=0, bannerTime becomes 3000, and update clears the aura at t=6000.
    */
   private long bannerTime;
   public int flags;
   /**
    * Set when goods 5 is added and cleared when the last one is used.
    */
   public boolean tutorialDone;

   /**
    * Order matters here. The per-slot arrays are made before loadGame, because loading a buff
    * writes buffSprites, and the starting state is picked only after loading has restored flyMode.
    * If any step throws, the exception is printed and the remaining setup is skipped.
    */
   public HeroPlayer(boolean loadSaved) {
      StringBuffer strbuf = new StringBuffer();
      strbuf.append("/role/");
      strbuf.append("index.bin");
      // The leading slash makes the path absolute within the application's resources, resolved
      // through the String class.
      DataInputStream din = new DataInputStream("".getClass().getResourceAsStream(strbuf.toString()));

      try {
         currentTitle = new ItemData();
         // The index holds a short that is read and discarded, then the role id passed to Role,
         // then a string read by Util.readUtf8String and also discarded.
         din.readShort();
         this.stats = new Role(din.readShort(), loadSaved);
         Util.readUtf8String(din);
         this.stats.refresh(true);
         din.close();
         // Default potion id; a saved game overwrites it in loadGame just below.
         this.autoPotionId[0] = 14;
         this.popups = new Vector();
         this.buffSprites = new Animation[2];
         this.buffLastFrames = new int[2];
         this.companionLastFrames = new int[2];

         for (int i = 0; i < 2; ++i) {
            this.buffLastFrames[i] = -1;
            this.companionLastFrames[i] = -1;
         }

         this.activeSprites = new SlotRef[5];
         // Loading happens after every array it writes into exists.
         if (loadSaved) {
            this.loadGame(GameLoop.cursorIndex);
         }

         // A hero saved while flying resumes in the flying idle state 6, all others in state 0.
         if (this.flyMode == 1) {
            this.setState(6);
         } else {
            this.setState(0);
         }

         // The combo always starts at stage 0 with no timer, whatever was loaded.
         this.battleStep = 0;
         this.needsRefresh = true;
         this.stepTime = 0L;
         // A new game gets five each of goods 14 and 15. Through addStackable this also sets
         // autoPotionId and calls stats.setFlags(15). cooldowns[4] is then zeroed.
         if (!loadSaved) {
            this.addItems(2, 14, 5);
            this.addItems(2, 15, 5);
            GameScene.cooldowns[4] = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws nothing once dead. Screen position is world position minus camera: a hero at world x
    * 200 with cameraX 120 draws at x 80, and y also adds GameCanvas.itemCount. Layers go aura,
    * popups, body, buffs, overhead animation, extra sprite, skill effect, effectSprite, then the
    * five slot sprites, each later one on top.
    */
   public final void draw(Graphics g) {
      if (this.dead) {
         return;
      }
      int x = this.pixelWidth - GameScene.camera.cameraX;
      int y = this.pixelX - GameScene.camera.cameraY + GameCanvas.itemCount;
      if (showingEffect) {
         GameData.auraSprite.draw(g, x, y);
      }

      this.drawPopups(g, x, y, 1);
      if (this.bounds != null) {
         this.bounds.draw(g, x, y);
      }

      if (GameData.loaded) {
         for (int i = 0; i < 2; ++i) {
            if (this.buffSprites[i] != null) {
               this.buffSprites[i].draw(g, x, y);
            }
         }
      }

      if (this.animation != null && this.bounds != null) {
         // The overhead animation sits 10 pixels above the value findHeight(2) returns for the
         // body, so a height of 50 puts it 60 pixels above the anchor.
         int h = this.bounds.findHeight(2) + 10;
         this.animation.draw(g, x, y - h);
      }

      if (this.extraSprite != null) {
         this.extraSprite.draw(g, x, y - 60);
      }

      // effectX and effectY hold the effect's anchor. A negative value means follow the
      // hero on that axis: layer 1 sets -1, layer 3 sets the cast position.
      if (this.effectAnim != null) {
         int x3 = this.effectX - GameScene.camera.cameraX;
         int y3 = this.effectY - GameScene.camera.cameraY;
         if (this.effectX < 0) {
            x3 = this.pixelWidth - GameScene.camera.cameraX;
         }

         if (this.effectY < 0) {
            y3 = this.pixelX - GameScene.camera.cameraY;
         }

         this.effectAnim.draw(g, x3, y3);
      }

      if (this.effectSprite != null) {
         this.effectSprite.draw(g, x, y);
      }

      // Buff and slot sprites are drawn only once GameData.loaded is true.
      if (GameData.loaded) {
         for (int i = 0; i < 5; ++i) {
            if (this.activeSprites[i] != null && this.activeSprites[i].item != null) {
               int xPos = this.activeSprites[i].amount - GameScene.camera.cameraX;
               int yPos = this.activeSprites[i].position - GameScene.camera.cameraY;
               this.activeSprites[i].item.draw(g, xPos, yPos);
            }
         }
      }

   }

   /**
    * Runs one step of a state. force switches to state primary; false keeps the current state. A
    * duration above 0 also calls step, passing 2 and true in flying modes 1 and 2, or 1 and false
    * on foot. turn then calls setPathAt on stats.entries with follow as the index, force as the
    * cyclic flag, the current state and facing.
    */
   private void scheduleAction(int primary, int duration, int follow, boolean force) {
      if (force) {
         this.setState(primary);
      }

      if (duration > 0) {
         if (this.flyMode == 1) {
            this.step(true, 2, true, duration);
         } else if (this.flyMode == 2) {
            this.step(true, 2, true, duration);
         } else {
            this.step(true, 1, false, duration);
         }
      }

      this.turn(follow, force);
   }

   /**
    * Picks the first active, live target for which isNear with 48 holds. Creatures qualify
    * whenever active and alive, Monsters only in state 0, and every element that is not a Creature
    * is treated as a Monster. targetSprite stays null when nothing qualifies.
    */
   private void refreshTargets() {
      this.targetSprite = null;
      this.candidates.removeAllElements();
      int size = GameScene.npcs.size();

      for (int i = 0; i < size; ++i) {
         if (GameScene.npcs.elementAt(i) instanceof Creature) {
            Creature c = (Creature) GameScene.npcs.elementAt(i);
            if (c.active && !c.dead && this.isNear(c, 48, true)) {
               this.candidates.addElement(c);
            }
         } else {
            Monster m = (Monster) GameScene.npcs.elementAt(i);
            if (m.active && m.state == 0 && !m.dead && this.isNear(m, 48, true)) {
               this.candidates.addElement(m);
            }
         }
      }

      if (this.candidates.size() > 0) {
         this.targetSprite = (Actor) this.candidates.elementAt(0);
      }

      this.candidates.removeAllElements();
   }

   /**
    * Runs chooseTarget for each animation that can deal damage: the body, the skill effect, both
    * buff slots and every companion. Each uses its own position and its own last-frame slot.
    * Nothing happens until GameData.loaded is true; state is passed as the event type and eventId
    * as the combo step.
    */
   private void updateCursors(int state, int eventId, int eventType) {
      if (GameData.loaded) {
         if (this.bounds != null) {
            this.lastFrameA = this.chooseTarget(state, eventId, this.bounds, this.lastFrameA, this.pixelWidth, this.pixelX, -1);
         }

         if (this.effectAnim != null) {
            this.lastFrameB = this.chooseTarget(state, eventId, this.effectAnim, this.lastFrameB, this.effectX, this.effectY, -1);
         }

         for (int i = 0; i < 2; ++i) {
            if (this.buffSprites[i] != null) {
               this.buffLastFrames[i] = this.chooseTarget(state, eventId, this.buffSprites[i], this.buffLastFrames[i], this.pixelWidth, this.pixelX, -1);
            }
         }

         if (this.companions != null && this.companions.size() > 0) {
            for (int i = 0; i < this.companions.size(); ++i) {
               Enemy e = (Enemy) this.companions.elementAt(i);
               this.companionLastFrames[i] = this.chooseTarget(state, eventId, e.bounds, this.companionLastFrames[i], e.pixelWidth, e.pixelX, -1);
            }
         }
      }

   }

   /**
    * Starts from the current value of the stat, applies the two buff effects in slot order, then
    * the pending skill's zones, each on the running value. Slot-0 effects lower it and slot-1
    * effects raise it, by a flat amount (mode 0) or a percent (mode 1). A mode-1 zone scales the
    * value to amount percent. Example: 200 with a slot-1 percent effect of 10 gives 220, and a
    * mode-1 zone of 150 then gives 330.
    */
   public final int adjustedStat(byte statId) {
      int index = GameData.indexOfByte(GameData.activeSlotsKindOne, statId);
      int v = this.stats.cappedStats[index];

      for (int i = 0; i < 2; ++i) {
         if (this.stats.effects[i] != null && this.stats.effects[i].values != null) {
            switch (this.stats.effects[i].slot) {
            case 0:
               switch (this.stats.effects[i].mode) {
               case 0:
                  v -= this.stats.effects[i].values[index];
                  break;
               case 1:
                  v -= v * this.stats.effects[i].values[index] / 100;
                  break;
               default:
                  break;
               }
               break;
            case 1:
               switch (this.stats.effects[i].mode) {
               case 0:
                  v += this.stats.effects[i].values[index];
                  break;
               case 1:
                  v += v * this.stats.effects[i].values[index] / 100;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }
      }

      if (this.pendingEvent != null) {
         int length = this.pendingEvent.zones.length;

         for (int i = 0; i < length; ++i) {
            // Zones are matched on the raw stat id, while the effects above use the slot index.
            if (statId == this.pendingEvent.zones[i].statKind) {
               switch (this.pendingEvent.zones[i].mode) {
               case 0:
                  v += this.pendingEvent.zones[i].amount;
                  break;
               case 1:
                  v = v * this.pendingEvent.zones[i].amount / 100;
                  break;
               default:
                  break;
               }
            }
         }
      }

      return v;
   }

   /**
    * Damage is adjustedStat for aIdx, integer-divided by the target's baseStats entry at the slot
    * of id 1 in activeSlotsKindTwo. A divisor of 0 counts as 1 and the result is at least 1, so
    * 120 against 25 gives 4. A roll not above the stat at the slot of id 10 sets critical and
    * doubles the damage, giving 8. A null target yields 0, and doubling leaves it 0.
    */
   private int rollDamage(Actor target) {
      int dmg = 0;
      int aIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 0);
      int dIdx = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 1);
      if (target != null) {
         int ad = this.adjustedStat((byte) aIdx);
         int division;
         if (target instanceof Creature) {
            Creature cr = (Creature) target;
            division = cr.info.baseStats[dIdx];
         } else {
            Monster m = (Monster) target;
            division = m.template.baseStats[dIdx];
         }

         if (division == 0) {
            ++division;
         }

         dmg = ad / division;
         if (dmg <= 0) {
            dmg = 1;
         }
      }

      int roll = Util.randomInt(0, 100);
      int critKind = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 10);
      if (roll <= this.stats.cappedStats[critKind]) {
         this.critical = true;
         dmg <<= 1;
      }

      return dmg;
   }

   /**
    * Puts the hero in state 21 for kind 0, 22 for kind 1 or 1 for kind 2. It then copies that
    * state number into offsetX of every active Monster still in state 0, so they carry the hero's
    * state while the charge skill runs. Any other kind copies the unchanged state, and Creatures
    * are left alone.
    */
   private void setFlag(int kind) {
      if (GameScene.npcs != null) {
         int count = GameScene.npcs.size();
         switch (kind) {
         case 0:
            this.offsetX = 21;
            break;
         case 1:
            this.offsetX = 22;
            break;
         case 2:
            this.offsetX = 1;
            break;
         default:
            break;
         }

         if (count > 0) {
            for (int i = 0; i < count; ++i) {
               Actor a = (Actor) GameScene.npcs.elementAt(i);
               if (!(a instanceof Creature) && a instanceof Monster) {
                  Monster n = (Monster) a;
                  if (n != null && n.active && n.state == 0) {
                     n.offsetX = this.offsetX;
                     GameScene.npcs.setElementAt(n, i);
                  }
               }
            }
         }

      }
   }

   /**
    * Applies hits for anim drawn at (x, y) and returns the frame index to pass back next time.
    * Hits resolve only when the frame differs from lastFrame, so each target is struck at most once
    * per frame shown. A lastFrame of -1 means no frame has been seen yet and counts as frame 0.
    * Returns -1 when anim is null.
    */
   private int chooseTarget(int eventType, int eventId, Animation anim, int lastFrame, int x, int y, int attackId) {
      boolean changed = false;
      if (anim == null) {
         return -1;
      }
      if (lastFrame == -1) {
         changed = true;
         lastFrame = 0;
      } else if (lastFrame != anim.frameIndex) {
         changed = true;
         lastFrame = anim.frameIndex;
      }

      if (changed) {
         // A frame with no hit width deals no damage but still updates the remembered frame.
         if (anim.findWidth(1) <= 0) {
            return lastFrame;
         }
         int size = GameScene.npcs.size();
         boolean forced = false;

         for (int i = 0; i < size; ++i) {
            Actor a = (Actor) GameScene.npcs.elementAt(i);
            if (a instanceof Creature) {
               Creature npc = (Creature) a;
               if (npc.active && !npc.dead) {
                  // In state 19 every active, live target in the scene takes 99999 without a touch
                  // test.
                  if (this.offsetX == 19) {
                     forced = true;
                     npc.receiveDamage(99999, true);
                     ++this.combo;
                     this.lastHitTime = System.currentTimeMillis();
                     GameLoop.gameScreen.comboFlash = true;
                     this.critical = false;
                  } else if (this.touches(npc, anim, x, y, true)) {
                     npc.receiveDamage(this.rollDamage(a), forced);
                     ++this.combo;
                     this.lastHitTime = System.currentTimeMillis();
                     GameLoop.gameScreen.comboFlash = true;
                     this.critical = false;
                  }
               }
            } else {
               Monster m = (Monster) a;
               if (m.active && m.state == 0 && !a.dead) {
                  if (this.offsetX == 19) {
                     forced = true;
                     m.receiveHit(99999, eventType, eventId, attackId, true);
                     // A monster whose state left 0 because of this hit is skipped: it adds no
                     // combo and gets no trigger.
                     if (m.state != 0) {
                        continue;
                     }
                  } else {
                     if (!this.touches(a, anim, x, y, true)) {
                        continue;
                     }

                     m.receiveHit(this.rollDamage(a), eventType, eventId, attackId, forced);
                     if (m.state != 0) {
                        continue;
                     }

                     // A monster still in state 0 after the hit takes the first slot-0 trigger
                     // whose chance in triggerArgs beats the roll, with its effect count and a
                     // start time of now.
                     if (this.pendingEvent != null && this.pendingEvent.triggers != null && this.pendingEvent.triggers.length > 0) {
                        int length = this.pendingEvent.triggers.length;

                        for (int j = 0; j < length; ++j) {
                           if (this.pendingEvent.triggers[j].slot == 0 && Util.randomInt(0, 100) < this.pendingEvent.triggerArgs[j]) {
                              m.order = this.pendingEvent.triggers[j];
                              m.effectCount = this.pendingEvent.triggerFlags[j];
                              m.effectStartTime = System.currentTimeMillis();
                              break;
                           }
                        }
                     }
                  }

                  // Every counted hit extends the combo and restarts its 3000 ms timeout in
                  // update.
                  ++this.combo;
                  this.lastHitTime = System.currentTimeMillis();
                  GameLoop.gameScreen.comboFlash = true;
                  this.critical = false;
               }
            }
         }
      }

      return lastFrame;
   }

   /**
    * Runs states 21 and 22, on foot only. In phase 0, action 14 keeps charging in state 21 until
    * more than 1000 ms have passed since actionStart, then switches to the release animation in
    * state 22; any other action releases at once. In phase 1 the release plays and hits until it
    * finishes. The hero then goes to state 1, the skill is cleared, and setFlag(2) sets monsters
    * back.
    */
   private void handleAction(int eventId) {
      if (GameData.loaded && this.flyMode == 0) {
         switch (eventId) {
         case 14:
            switch (this.subState) {
            case 0:
               boolean ok = false;
               if (System.currentTimeMillis() - this.actionStart > 1000L) {
                  ok = true;
               }

               if (ok) {
                  this.bounds = GameData.updateSprite(this.pendingEvent.actors, null, 1, true, 22, this.facing, true);
                  this.setState(22);
                  this.subState = 1;
                  this.actionStart = 0L;
                  GameCanvas.clearKeys();
               } else {
                  this.scheduleAction(21, 0, 1, false);
                  this.setFlag(0);
               }
               break;
            case 1:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(1, 0, -1, true);
                  this.pendingEvent = null;
                  this.subState = 0;
                  this.actionStart = 0L;
                  this.setFlag(2);
                  GameLoop.gameScreen.shakeTime = 0;
               } else {
                  this.bounds.refresh();
                  this.updateCursors(22, -1, -1);
                  this.setFlag(1);
               }
               break;
            default:
               break;
            }
            break;
         default:
            switch (this.subState) {
            case 0:
               this.bounds = GameData.updateSprite(this.pendingEvent.actors, null, 1, true, 22, this.facing, true);
               this.setState(22);
               this.subState = 1;
               this.actionStart = 0L;
               break;
            case 1:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(1, 0, -1, true);
                  this.pendingEvent = null;
                  this.subState = 0;
                  this.actionStart = 0L;
                  this.setFlag(2);
                  GameLoop.gameScreen.shakeTime = 0;
               } else {
                  this.bounds.play(-1);
                  this.updateCursors(22, -1, -1);
                  this.setFlag(1);
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Runs state 19, on foot only. Action 20 enters it; needsRefresh is cleared on entry, though
    * both branches start the same state. Action -1, which update sends every frame in state 19,
    * advances the animation and hits through updateCursors. Because the state is 19, chooseTarget
    * strikes each target for 99999. When the animation ends the hero idles at combo stage 0.
    */
   private void handleFire(int eventId) {
      if (GameData.loaded && this.flyMode == 0) {
         switch (eventId) {
         case -1:
            if (this.bounds != null && this.bounds.isFinished()) {
               this.scheduleAction(0, 0, -1, true);
               this.battleStep = 0;
               this.needsRefresh = true;
            } else {
               this.bounds.refresh();
               this.updateCursors(9, -1, -1);
            }
            break;
         case 20:
            if (this.needsRefresh) {
               this.scheduleAction(19, 0, 2, true);
               this.needsRefresh = false;
            } else {
               this.scheduleAction(19, 0, 2, true);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Drives the four-strike combo. strikeStep is battleStep when called from idle, or the stage of
    * the current strike when called from states 2 to 5, which give 1 to 4. Actions 4 and 9 chain
    * strikes 2, 3, 4, 5 and back to 2 as each animation finishes. Any other action lets the
    * current strike finish and returns to idle with the next stage stored. checkSelection runs
    * last on every call.
    */
   private void dispatchKey(int eventId, int strikeStep) {
      if (GameData.loaded && this.flyMode == 0) {
         switch (eventId) {
         case 4:
            // a combo that paused too long starts over
            if (this.stepTime > 0L && System.currentTimeMillis() - this.stepTime > 1500L) {
               strikeStep = 0;
               this.battleStep = 0;
               this.stepTime = 0L;
            }

            // Right after returning to idle, key 4 starts the strike for the stored stage at once,
            // before the stage handling below.
            if (this.needsRefresh) {
               switch (strikeStep) {
               case 1:
                  this.scheduleAction(2, 6, 1, true);
                  break;
               case 2:
                  this.scheduleAction(3, 6, 1, true);
                  break;
               case 3:
                  this.scheduleAction(4, 0, 1, true);
                  break;
               case 4:
                  this.scheduleAction(5, 10, 1, true);
                  break;
               default:
                  break;
               }

               this.needsRefresh = false;
            }
            // continues into the combo step
         case 9: {
            int step = 0;
            switch (strikeStep) {
            case 0:
               // Stage 0 looks for a target first, then starts strike state 2 with a movement of
               // 6.
               this.refreshTargets();
               this.scheduleAction(2, 6, 1, true);
               // step goes to chooseTarget as the event id: -2 for stages 0 to 2, -1 for stages 3
               // and 4.
               step = -2;
               this.battleStep = 1;
               break;
            case 1:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(3, 6, 1, true);
                  this.battleStep = 2;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(2, 0, 1, false);
               }
               step = -2;
               break;
            case 2:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(4, 0, 1, true);
                  this.battleStep = 3;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(3, 0, 1, false);
               }
               step = -2;
               break;
            case 3:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(5, 10, 1, true);
                  this.battleStep = 4;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(4, 0, 1, false);
               }
               step = -1;
               break;
            case 4:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(2, 6, 1, true);
                  this.battleStep = 1;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(5, 0, 1, false);
               }
               step = -1;
               break;
            default:
               break;
            }

            this.updateCursors(9, step, -1);
            break;
         }
         default:
            // Any other action, including no action, finishes the current strike. When its
            // animation ends the hero idles with needsRefresh set and battleStep advanced, so the
            // next key 4 starts the following strike directly.
            this.refreshTargets();
            switch (strikeStep) {
            case 1:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(0, 0, -1, true);
                  this.battleStep = 2;
                  this.needsRefresh = true;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(2, 0, 1, false);
                  this.updateCursors(9, -1, -1);
               }
               break;
            case 2:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(0, 0, -1, true);
                  this.battleStep = 3;
                  this.needsRefresh = true;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(3, 0, 1, false);
                  this.updateCursors(9, -1, -1);
               }
               break;
            case 3:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(0, 0, -1, true);
                  this.battleStep = 4;
                  this.needsRefresh = true;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(4, 0, 1, false);
                  this.updateCursors(9, -1, -1);
               }
               break;
            case 4:
               if (this.bounds != null && this.bounds.isFinished()) {
                  this.scheduleAction(0, 0, -1, true);
                  this.battleStep = 0;
                  this.needsRefresh = true;
                  this.stepTime = System.currentTimeMillis();
               } else {
                  this.scheduleAction(5, 0, 1, false);
                  this.updateCursors(9, -1, -1);
               }
               break;
            default:
               break;
            }
            break;
         }

         this.checkSelection(eventId);
      }

   }

   /**
    * Damage is ignored while the aura is on or GameLoop.gameScreen.messageLines is set. A hit
    * lands only when the roll exceeds the stat at the slot of id 11. The amount is damage scaled
    * by (100 + Util.randomInt(0, 5)) percent: damage 40 with a roll of 3 gives 103 * 40 / 100 =
    * 41. A landed hit adds a popup of minus that amount, and a miss adds a popup of 0.
    */
   public final void takeHit(int damage) {
      if (damage > 0 && !showingEffect && GameLoop.gameScreen.messageLines == null) {
         int d = Util.randomInt(0, 100);
         int dodge = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 11);
         if (d > this.stats.cappedStats[dodge]) {
            int dealt = (Util.randomInt(0, 5) + 100) * damage / 100;
            int hp = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
            this.stats.cappedStats[hp] -= dealt;
            // At 0 HP the hero enters state 11. The skill, shake and effect are cleared and
            // GameScene.release() is called. When cooldowns[4] is exactly 70 the hero is left at 1
            // HP with no message; otherwise the defeat message is shown and returnMode becomes 1.
            if (this.stats.cappedStats[hp] <= 0) {
               this.stats.cappedStats[hp] = 0;
               // Once returnMode is 1, later lethal hits only keep HP at 0.
               if (GameLoop.gameScreen.returnMode != 1) {
                  this.setState(11);
                  this.pendingEvent = null;
                  this.subState = 0;
                  this.actionStart = 0L;
                  GameLoop.gameScreen.shakeTime = 0;
                  GameLoop.gameScreen.shaking = false;
                  GameScene.release();
                  if (this.effectAnim != null) {
                     this.resetBattle();
                  }

                  if (GameScene.cooldowns[4] == 70) {
                     this.stats.cappedStats[hp] = 1;
                     return;
                  }
                  GameLoop.gameScreen.showMessage("胜败乃兵家常事，英雄请重新来过", 2, 2, null);
                  GameLoop.gameScreen.returnMode = 1;
               }
               return;
            }
            TimedValue t = new TimedValue();
            t.timestamp = System.currentTimeMillis();
            t.min = 0;
            t.value = -dealt;
            this.popups.addElement(t);
            return;
         }
         TimedValue t = new TimedValue();
         t.timestamp = System.currentTimeMillis();
         t.min = 0;
         t.value = 0;
         this.popups.addElement(t);
      }
   }

   /**
    * Ends the current skill. It is also used when a buff expires, so an expiring buff drops any
    * skill in progress.
    */
   private void resetBattle() {
      this.pendingEvent = null;
      this.effectX = 0;
      this.effectY = 0;
      // The skill's animation is shared by its handle and plays again on the next cast, so it is
      // only let go here, not released.
      this.effectAnim = null;
      // Gives a pending map condition one more check once the skill has ended.
      this.checkSelection(0);
   }

   /**
    * Advances the pending skill each frame by its layer. Layer 1 applies its zones once when its
    * effect starts and then only plays. Layer 3 plays at the cast spot and hits each frame. Layer
    * 6 moves the companions and hits. Layer 7 rolls a buff and finishes at once. Layers 1 and 3
    * end with resetBattle when the effect animation finishes; other layers do nothing.
    */
   private void processEvent() {
      if (GameData.loaded && this.pendingEvent != null) {
         switch (this.pendingEvent.layer) {
         case 1: {
            if (this.effectAnim != null) {
               if (this.effectAnim.isFinished()) {
                  this.resetBattle();
                  return;
               }
               this.effectAnim.refresh();
               return;
            }
            this.effectAnim = GameData.updateSprite(this.pendingEvent.actors, this.effectAnim, 2, true, 15, this.facing, true);
            this.effectX = -1;
            this.effectY = -1;
            // Each zone adds to the current value of targetStat, flat in mode 0 or as a percent of
            // the maximum of statKind in mode 1, and the result is clamped to that maximum. With a
            // maximum of 800 and amount 25 in mode 1, 200 is added and the result is at most 800.
            int length = this.pendingEvent.zones.length;

            for (int i = 0; i < length; ++i) {
               int slot = GameData.indexOfByte(GameData.activeSlotsKindOne, this.pendingEvent.zones[i].statKind);
               int targetSlot = GameData.indexOfByte(GameData.activeSlotsKindOne, this.pendingEvent.zones[i].targetStat);
               int currentValue = this.stats.stats[slot];
               switch (this.pendingEvent.zones[i].mode) {
               case 0:
                  this.stats.cappedStats[targetSlot] += this.pendingEvent.zones[i].amount;
                  break;
               case 1:
                  this.stats.cappedStats[targetSlot] += this.pendingEvent.zones[i].amount * currentValue / 100;
                  break;
               default:
                  break;
               }

               if (this.stats.cappedStats[targetSlot] > currentValue) {
                  this.stats.cappedStats[targetSlot] = currentValue;
               }
            }
            return;
         }
         // Layer 3 anchors the effect where the hero stands when it starts. The first frame only
         // creates it; later frames reach updateCursors below and deal hits.
         case 3:
            if (this.effectAnim != null) {
               if (this.effectAnim.isFinished()) {
                  this.resetBattle();
                  return;
               }
               this.effectAnim.refresh();
               break;
            }
            this.effectAnim = GameData.updateSprite(this.pendingEvent.actors, this.effectAnim, 2, true, 15, this.facing, true);
            this.effectX = this.pixelWidth;
            this.effectY = this.pixelX;
            return;
         case 6:
            // With no companions this layer returns without a hit check; otherwise every companion
            // is updated first.
            if (this.companions != null && this.companions.size() > 0) {
               for (int i = 0; i < this.companions.size(); ++i) {
                  ((Entity) this.companions.elementAt(i)).update();
               }
               break;
            }
            return;
         case 7: {
            // No roll while buff slot 0 is active; handleMenu and update clear slot 0 for layer-7
            // skills so a new buff can replace it.
            if (this.buffSprites[0] != null && this.stats.effects[0] != null) {
               return;
            }

            int max = 0;
            int length = this.pendingEvent.triggerArgs.length;

            for (int i = 0; i < length; ++i) {
               max += this.pendingEvent.triggerArgs[i];
            }

            // weighted pick among the triggers
            int rand = Util.randomInt(0, max);
            int i = 0;

            // Weights are consumed in order. With weights 30 and 70 and a roll of 45: 45 exceeds
            // 30 and leaves 15, which is not above 70, so the second trigger wins. Its flag
            // becomes the buff's duration in seconds, which update checks.
            while (i < length) {
               if (rand > this.pendingEvent.triggerArgs[i]) {
                  rand -= this.pendingEvent.triggerArgs[i];
                  ++i;
                  continue;
               }
               this.stats.effects[0] = this.pendingEvent.triggers[i];
               this.stats.pending[0] = this.pendingEvent.triggerFlags[i];
               this.stats.timers[0] = System.currentTimeMillis();
               this.buffSprites[0] = GameData.updateSprite(this.stats.effects[0].steps, this.buffSprites[0], -1, true, 15, this.facing, true);
               break;
            }

            this.pendingEvent = null;
            return;
         }
         default:
            return;
         }

         this.updateCursors(9, -1, -1);
      }
   }

   /**
    * On foot, a change of direction resets the combo. Turning in state 0 only faces the new way,
    * while in state 1 it walks on; keeping the direction walks in state 1. When flyMode is not 0,
    * states 6 and 7 move with step arguments 2 and true under the same turning rule. Any other
    * state ignores the move.
    */
   private void handleMove(int action) {
      if (this.flyMode == 0) {
         if (this.facing != action) {
            this.battleStep = 0;
            this.needsRefresh = true;
            this.stepTime = 0L;
         }

         if (this.facing != action) {
            this.facing = action;
            switch (this.offsetX) {
            case 0:
               this.scheduleAction(this.offsetX, 0, -1, true);
               break;
            case 1:
               this.scheduleAction(1, 6, -1, true);
               break;
            default:
               break;
            }

         } else {
            switch (this.offsetX) {
            case 0:
               this.scheduleAction(1, 6, -1, true);
               break;
            case 1:
               this.scheduleAction(1, 6, -1, false);
               break;
            default:
               break;
            }

         }
      } else {
         if (this.facing != action) {
            this.facing = action;
            switch (this.offsetX) {
            case 6:
               this.scheduleAction(this.offsetX, 0, -1, true);
               break;
            case 7:
               this.step(true, 2, true, 6);
               this.turn(-1, true);
               break;
            default:
               break;
            }
         } else {
            switch (this.offsetX) {
            case 6:
               this.step(true, 2, true, 6);
               this.turn(-1, true);
               break;
            case 7:
               this.step(true, 2, true, 6);
               this.turn(-1, false);
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * Slot actions 10 to 13 read {type, target} from stats.flags for the current page, and 99 flips
    * the page and starts pageSprites[1]. While a page animation plays (currentIndex not 0) nothing
    * is used, including on the frame of the flip itself. Type 0 is an empty slot, 2 uses goods
    * target, and 3 casts skill target.
    */
   private void handleMenu(int action) {
      if (GameData.loaded) {
         short type = 0;
         short target = 0;
         GameLoop.gameScreen.updateMenu();
         switch (action) {
         case 10:
            type = this.stats.flags[this.stats.page][0][0];
            target = this.stats.flags[this.stats.page][0][1];
            break;
         case 11:
            type = this.stats.flags[this.stats.page][1][0];
            target = this.stats.flags[this.stats.page][1][1];
            break;
         case 12:
            type = this.stats.flags[this.stats.page][2][0];
            target = this.stats.flags[this.stats.page][2][1];
            break;
         case 13:
            type = this.stats.flags[this.stats.page][3][0];
            target = this.stats.flags[this.stats.page][3][1];
            break;
         case 99:
            if (GameData.currentIndex == 0) {
               this.stats.page = this.stats.page == 0 ? 1 : 0;
               GameData.currentIndex = 1;
               GameData.pageSprites[GameData.currentIndex].play(1);
            }
            break;
         default:
            break;
         }

         if (GameData.currentIndex != 0) {
            return;
         }

         menu:
         switch (type) {
         // Empty slots 10 to 12 show a dialog; slot 13 only adds a scene message.
         case 0:
            switch (action) {
            case 10:
            case 11:
            case 12:
               GameLoop.gameScreen.showMessage("此功能尚未开启", 2, 2, null);
               break menu;
            case 13:
               GameScene.messages.addElement("归灵石不足!");
               break;
            default:
               break;
            }
            return;
         case 2:
            this.pendingDamageFlag = 0;
            this.useItem(target);
            return;
         case 3: {
            Scene sk;
            // A skill is cast only when none is pending and GameData.getEquipItem finds it. With
            // autoFight on, its actionTypes are checked in order. Type 2 is a cost on stat
            // actionArgs: flat under flag 0, needing at least the cost, or a percent of the
            // current value under flag 1, needing above 0. Type 3 is a cooldown that refuses while
            // loopCount is above 0 and otherwise sets it. The first failure drops sk and ends the
            // check.
            if (this.pendingEvent == null && (sk = GameData.getEquipItem(target)) != null) {
               if (this.autoFight) {
                  int length = sk.actionTypes.length;

                  for (int i = 0; i < length; ++i) {
                     switch (sk.actionTypes[i]) {
                     case 2: {
                        int slot = GameData.indexOfByte(GameData.activeSlotsKindOne, sk.actionArgs[i]);
                        switch (sk.actionFlags[i]) {
                        case 0:
                           if (this.stats.cappedStats[slot] < sk.actionValues[i]) {
                              if (sk.actionArgs[i] == 6) {
                                 GameScene.messages.insertElementAt("斗气不足，可按数字9键补充", 0);
                              }

                              sk = null;
                              break;
                           }

                           // A flat cost is deducted only while loopCount is 0 or less. Whether it
                           // is taken therefore depends on whether a cooldown entry earlier in
                           // actionTypes has already set loopCount.
                           if (sk.loopCount <= 0) {
                              this.stats.cappedStats[slot] -= sk.actionValues[i];
                           }
                           break;
                        case 1: {
                           if (this.stats.cappedStats[slot] <= 0) {
                              if (sk.actionArgs[i] == 6) {
                                 GameScene.messages.insertElementAt("斗气不足，可按数字9键补充", 0);
                              }

                              sk = null;
                              break;
                           }

                           // Percent cost of the current value: 50 with an actionValue of 20 costs
                           // 10.
                           int cost = this.stats.cappedStats[slot] * sk.actionValues[i] / 100;
                           this.stats.cappedStats[slot] -= cost;
                           break;
                        }
                        default:
                           break;
                        }
                        break;
                     }
                     case 3:
                        if (sk.loopCount > 0) {
                           sk = null;
                           GameScene.messages.insertElementAt("冷却时间没有到", 0);
                           break;
                        }

                        sk.loopCount = sk.actionValues[i];
                        break;
                     default:
                        break;
                     }

                     if (sk == null) {
                        break;
                     }
                  }
               }

               if (sk != null) {
                  this.pendingEvent = sk;
                  // Scene type 3 has special casts by id: 1 dashes in state 23 for 1000 ms, 2
                  // charges in state 21, and 3 summons. Any other scene type plays a cast
                  // animation in state 8, or applies the effect at once through processEvent when
                  // it has none.
                  switch (this.pendingEvent.sceneType) {
                  case 3:
                     switch (this.pendingEvent.id) {
                     case 1: {
                        // The old body animation is released before the dash animation replaces
                        // it.
                        this.bounds.release();
                        Animation a = GameData.updateSprite(this.pendingEvent.actors, null, -1, true, 23, this.facing, true);
                        this.setState(23);
                        this.bounds = a;
                        this.actionStart = System.currentTimeMillis();
                        GameLoop.gameScreen.startShake(10);
                        break menu;
                     }
                     case 2: {
                        Animation chargeSprite = GameData.updateSprite(this.pendingEvent.actors, null, 1, true, 21, this.facing, true);
                        if (chargeSprite != null) {
                           this.bounds.release();
                           this.setState(21);
                           this.bounds = chargeSprite;
                           this.actionStart = System.currentTimeMillis();
                           GameLoop.gameScreen.startShake(50);
                           break menu;
                        }
                        break;
                     }
                     case 3:
                        // Id 3 summons only when no companion is out. Two Enemy objects with
                        // moveState 0 and 1 start on the hero. updateCursors tracks them through
                        // companionLastFrames, which has two entries.
                        if (this.companions != null && this.companions.size() <= 0) {
                           Animation summonSprite = GameData.updateSprite(this.pendingEvent.actors, null, 1, true, 8, this.facing, true);
                           if (summonSprite != null) {
                              this.setState(8);
                              this.bounds = summonSprite;
                           }

                           GameLoop.gameScreen.startShake(10);
                           // summons two companions
                           int c = 0;
                           boolean p = true;

                           while (p) {
                              Enemy m = new Enemy();
                              m.bounds = GameData.updateSprite(this.pendingEvent.actors, m.bounds, -1, true, 24, -1, true);
                              m.pixelWidth = this.pixelWidth;
                              m.pixelX = this.pixelX;
                              m.moveSpeed = this.pixelWidth;
                              m.hitPoints = this.pixelX;
                              m.facing = this.facing;
                              m.paused = true;
                              m.lastHitTime = System.currentTimeMillis();
                              m.moveState = c;
                              this.companions.addElement(m);
                              if (++c > 1) {
                                 p = false;
                              }
                           }
                        }
                        break;
                     default:
                        break;
                     }

                     return;
                  default: {
                     Animation castSprite = GameData.updateSprite(this.pendingEvent.actors, null, 1, true, 8, this.facing, true);
                     if (castSprite != null) {
                        this.setState(8);
                        this.bounds = castSprite;
                     } else {
                        // A layer-7 skill clears buff slot 0 first, because processEvent rolls no
                        // new buff while slot 0 is active.
                        if (this.pendingEvent.layer == 7) {
                           this.buffSprites[0] = null;
                           this.stats.effects[0] = null;
                        }

                        this.processEvent();
                     }

                     GameLoop.gameScreen.startShake(10);
                     GameLoop.gameScreen.startFlash(6);
                     break;
                  }
                  }
               }
            }
            break;
         }
         default:
            break;
         }
      }
   }

   /**
    * Tests the map condition set by startMapTransition. When it is met, releaseTarget runs and
    * mapMode returns to 0; modes other than 3 also put the hero back in state 0. cooldown,
    * pathStep, targetCol and targetRow hold the condition's arguments here.
    */
   private void checkSelection(int keyCode) {
      switch (this.mapMode) {
      case 1: {
         int c = this.cellWidth();
         int r = this.cellX();
         // Mode 1 is met when cellWidth() and cellX() lie inside the rectangle from (cooldown,
         // pathStep) to (targetCol, targetRow), bounds included.
         if (c >= this.cooldown && c <= this.targetCol && r >= this.pathStep && r <= this.targetRow) {
            this.scheduleAction(0, 0, -1, true);
            this.cooldown = 0;
            this.pathStep = 0;
            this.targetCol = 0;
            this.targetRow = 0;
            this.releaseTarget();
            this.mapMode = 0;
            return;
         }
         break;
      }
      case 2:
      case 9: {
         int size;
         // Modes 2 and 9 count defeated targets with enemy id cooldown: a Monster in state 2 or an
         // inactive Creature. They end once the count reaches pathStep, so with cooldown 12 and
         // pathStep 3, three such targets end it.
         if ((size = GameScene.npcs.size()) > 0) {
            int c = 0;

            for (int i = 0; i < size; ++i) {
               if (GameScene.npcs.elementAt(i) instanceof Monster) {
                  Monster u = (Monster) GameScene.npcs.elementAt(i);
                  if (u.template.enemyId == this.cooldown && u.state == 2) {
                     ++c;
                  }
               } else {
                  Creature n = (Creature) GameScene.npcs.elementAt(i);
                  if (n.info.enemyId == this.cooldown && !n.active) {
                     ++c;
                  }
               }
            }

            if (c >= this.pathStep) {
               this.scheduleAction(0, 0, -1, true);
               this.cooldown = 0;
               this.releaseTarget();
               this.mapMode = 0;
            }
            return;
         }
         break;
      }
      case 3:
         // Mode 3 ends when the key passed in equals the awaited key in cooldown. It also frees
         // GameCanvas.lockedAction and releases the target only when pathStep is not 0.
         if (this.cooldown == keyCode) {
            if (this.pathStep != 0) {
               this.releaseTarget();
            }

            this.cooldown = 0;
            this.pathStep = 0;
            this.targetCol = 0;
            this.targetRow = 0;
            this.mapMode = 0;
            GameCanvas.lockedAction = -1;
            return;
         }
         break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         this.scheduleAction(0, 0, -1, true);
         this.releaseTarget();
         this.mapMode = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Converts the hero's position plus the offset to a tile and reports whether that tile's
    * collision value is 0. With tileSize 16, x 100 and dX 20, the column is 120 / 16 = 7. Tiles
    * beyond the last row or column count as blocked.
    */
   private boolean isWalkable(int dX, int dY) {
      int tileX = (this.pixelWidth + dX) / GameScene.camera.tileSize;
      int tileY = (this.pixelX + dY) / GameScene.camera.tileSize;
      if (tileY < GameScene.camera.collision.length && tileX < GameScene.camera.collision[tileY].length
            && GameScene.camera.collision[tileY][tileX] == 0) {
         return true;
      }
      return false;
   }

   /**
    * Edge 0 is the top six tile rows (0 to 5) and edge 1 the last two rows: with a map height of
    * 30 tiles, rows 28 and up.
    */
   public final boolean nearMapEdge(int edge) {
      int tileY = this.pixelX / GameScene.camera.tileSize;
      switch (edge) {
      case 0:
         if (tileY <= 5) {
            return true;
         }
         break;
      case 1:
         if (tileY >= GameScene.camera.height - 2) {
            return true;
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * One frame of the hero: expire the aura, take one action, dispatch on the state, then tick the
    * shared sprites, the pending skill, buff expiry, slot sprites, updateState, the auto potion,
    * the combo timeout, the menu page animation and the camera.
    */
   public final void update() {
      if (showingEffect && System.currentTimeMillis() - this.bannerTime >= 3000L) {
         this.bannerTime = 0L;
         showingEffect = false;
      }

      // Action codes: -1, 14 and 999 mean idle; 0 to 3 move; 4 and 9 attack; 5 to 8 walk in
      // direction code minus 5; 10 to 13 are menu slots and 99 flips the page; 20 enters state 19;
      // 21 takes off or lands. A shown tip turns every action into -1.
      int i = GameCanvas.takeAction();
      if (GameScene.tipShown) {
         i = -1;
      }

      switch (this.offsetX) {
      case 0:
      case 1:
         switch (i) {
         case -1:
         case 14:
         case 999:
            this.scheduleAction(0, 0, -1, true);
            break;
         case 0:
         case 1:
         case 2:
         case 3:
            this.handleMove(i);
            this.checkSelection(i);
            break;
         case 4:
         case 9:
            // Attacks need GameData.loaded; without it the hero just idles.
            if (GameData.loaded) {
               this.dispatchKey(i, this.battleStep);
               break;
            }
            this.scheduleAction(0, 0, -1, true);
            break;
         case 5:
         case 6:
         case 7:
         case 8:
            // Actions 5 to 8 face direction 0 to 3 and walk without the combo reset that
            // handleMove applies.
            if (this.facing != i - 5) {
               this.facing = i - 5;
            }

            this.scheduleAction(1, 6, -1, true);
            this.checkSelection(i);
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 99:
            this.handleMenu(i);
            this.checkSelection(i);
            break;
         case 20:
            if (GameData.loaded) {
               // Needs cooldowns[4] above 90 outside map 8, and one goods 5 consumed by useItem;
               // only then does state 19 start.
               if (GameScene.cooldowns[4] > 90 && GameScene.camera.mapId != 8) {
                  if (this.useItem((short) 5)) {
                     GameLoop.gameScreen.startShake(50);
                     this.handleFire(i);
                  } else {
                     GameLoop.gameScreen.showMessage("血怒石不足", 7, 2, null);
                  }
               } else {
                  GameScene.messages.addElement("此功能尚未开启");
               }
            }

            this.checkSelection(i);
            break;
         case 21:
            if (GameData.loaded) {
               // Take-off is allowed when cooldowns[4] is above 180, or below that when the hero
               // is not locked.
               if (GameScene.cooldowns[4] > 180) {
                  this.scheduleAction(10, 0, 1, true);
                  this.flyMode = 1;
                  GameCanvas.clearKeys();
               } else if (this.locked) {
                  GameScene.messages.addElement("此功能尚未开启");
               } else {
                  this.scheduleAction(10, 0, 1, true);
                  this.flyMode = 1;
                  GameCanvas.clearKeys();
               }
            } else {
               GameScene.messages.addElement("不能飞行");
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         this.dispatchKey(i, 1);
         break;
      case 3:
         this.dispatchKey(i, 2);
         break;
      case 4:
         this.dispatchKey(i, 3);
         break;
      case 5:
         this.dispatchKey(i, 4);
         break;
      case 6:
      case 7:
         switch (i) {
         case -1:
         case 14:
         case 999:
            this.scheduleAction(6, 0, -1, true);
            break;
         case 0:
         case 1:
         case 2:
         case 3:
            this.handleMove(i);
            break;
         case 5:
         case 6:
         case 7:
         case 8:
            if (this.facing != i - 5) {
               this.facing = i - 5;
            }

            this.step(true, 2, true, 6);
            this.turn(-1, true);
            break;
         case 21: {
            // landing needs all four corners of the sprite on walkable tiles
            short rX = this.bounds.findOffsetX(0);
            short rY = this.bounds.findOffsetY(0);
            short rW = this.bounds.findWidth(0);
            short rH = this.bounds.findHeight(0);
            if (this.isWalkable(rX, rY) && this.isWalkable(rX, rY + rH) && this.isWalkable(rX + rW, rY) && this.isWalkable(rX + rW, rY + rH)) {
               this.scheduleAction(10, 0, 1, true);
               this.flyMode = 0;
               break;
            }
            GameScene.messages.insertElementAt("不能降落", 0);
            break;
         }
         default:
            break;
         }
         break;
      case 8:
         // State 8 waits for the cast animation. When it ends the hero idles, or enters state 38
         // for skill id 7. Layer-7 skills clear buff slot 0 here before processEvent rolls a new
         // one.
         if (GameData.loaded && this.pendingEvent != null) {
            if (this.bounds != null) {
               if (this.bounds.isFinished()) {
                  if (this.pendingEvent.id == 7) {
                     this.scheduleAction(38, 0, -1, true);
                  } else {
                     this.scheduleAction(0, 0, -1, true);
                  }
               } else {
                  this.bounds.refresh();
               }
            }

            if (this.pendingEvent.layer == 7) {
               this.buffSprites[0] = null;
               this.stats.effects[0] = null;
            }

            this.processEvent();
         }
         break;
      // State 10 is the take-off and landing animation. flyMode is already switched, so it ends in
      // state 6 when flying and in 0 otherwise.
      case 10:
         if (this.bounds != null && this.bounds.isFinished()) {
            if (this.flyMode == 1) {
               this.scheduleAction(6, 0, -1, true);
               break;
            }
            this.scheduleAction(0, 0, -1, true);
            break;
         }
         this.scheduleAction(this.offsetX, 0, 1, false);
         break;
      // State 16 plays its animation once, then idles and rechecks the map condition.
      case 16:
         if (this.bounds != null && this.bounds.isFinished()) {
            this.scheduleAction(0, 0, -1, true);
            this.checkSelection(i);
            break;
         }
         this.scheduleAction(this.offsetX, 0, 1, false);
         break;
      case 19:
         this.handleFire(-1);
         break;
      case 21:
         this.handleAction(i);
         break;
      case 22:
         this.handleAction(i);
         break;
      // The dash lasts until more than 1000 ms after actionStart, stepping with arguments 1, true
      // and 10 and hitting through updateCursors each frame.
      case 23:
         if (this.pendingEvent != null) {
            if (System.currentTimeMillis() - this.actionStart > 1000L) {
               this.bounds.release();
               this.setState(0);
               this.turn(1, true);
               this.pendingEvent = null;
               this.actionStart = 0L;
               break;
            }
            this.bounds.refresh();
            this.step(true, 1, true, 10);
            this.updateCursors(23, -1, -1);
         }
         break;
      // State 38, entered after skill 7, accepts only menu slot 11.
      case 38:
         switch (i) {
         case 11:
            this.handleMenu(i);
            break;
         default:
            break;
         }
         break;
      // Scripted walk set up by advance. The walking state depends on flyMode (7 flying, 40 in
      // mode 2, 1 on foot), and the walk stops in that mode's idle state once reachedTarget is
      // true.
      case 90:
         if (this.flyMode == 1) {
            this.setActionFull(-1, true, 7, this.facing);
            this.step(false, 2, true, 6);
         } else if (this.flyMode == 2) {
            this.setActionFull(-1, true, 40, 0);
            this.step(false, 2, true, 6);
         } else {
            this.setActionFull(-1, true, 1, this.facing);
            this.step(false, 1, false, 3);
         }

         if (this.reachedTarget()) {
            if (this.flyMode == 1) {
               this.scheduleAction(6, 0, -1, true);
               break;
            }
            if (this.flyMode == 2) {
               this.scheduleAction(40, 0, -1, true);
               break;
            }
            this.scheduleAction(0, 0, -1, true);
         }
         break;
      case 91: {
         // moves while facing the opposite way
         int back = 0;
         // back pairs 0 with 1 and 2 with 3.
         switch (this.facing) {
         case 0:
            back = 1;
            break;
         case 1:
            back = 0;
            break;
         case 2:
            back = 3;
            break;
         case 3:
            back = 2;
            break;
         default:
            break;
         }

         if (this.flyMode == 1) {
            this.setActionFull(-1, true, 7, back);
            this.step(false, 2, true, 6);
         } else if (this.flyMode == 2) {
            this.setActionFull(-1, true, 40, back);
            this.step(false, 2, true, 6);
         } else {
            this.setActionFull(-1, true, 1, back);
            this.step(false, 1, false, 3);
         }

         if (this.reachedTarget()) {
            if (this.flyMode == 1) {
               this.scheduleAction(6, 0, -1, true);
               break;
            }
            if (this.flyMode == 2) {
               this.scheduleAction(40, 0, -1, true);
               break;
            }
            this.scheduleAction(0, 0, -1, true);
         }
         break;
      }
      // States started through strike play until the animation ends, then go to nextState when it
      // is in 0 to 1000. Any other nextState marks the hero dead.
      default:
         if (this.bounds != null && this.bounds.isFinished()) {
            if (this.nextState >= 0 && this.nextState <= 1000) {
               this.scheduleAction(this.nextState, 0, -1, true);
               break;
            }
            this.dead = true;
            this.scheduleAction(0, 0, -1, true);
            break;
         }
         // Until it finishes, the strike keeps its state and passes timer, set by strike, as the
         // path index.
         this.scheduleAction(this.offsetX, 0, this.timer, false);
         break;
      }

      if (showingEffect) {
         GameData.auraSprite.refresh();
      }

      // The overhead and extra sprites are advanced with play(-1); effectSprite plays once and is
      // dropped when finished.
      if (this.animation != null) {
         this.animation.play(-1);
      }

      if (this.effectSprite != null) {
         if (this.effectSprite.isFinished()) {
            this.effectSprite = null;
         } else {
            this.effectSprite.refresh();
         }
      }

      if (this.extraSprite != null) {
         this.extraSprite.play(-1);
      }

      this.processEvent();
      // A buff ends when its whole elapsed seconds reach its duration in pending[0]; one started
      // 10 s ago with 8 s set ends now. Ending goes through resetBattle, which also drops any
      // pending skill and its effect. A live buff with slot 2 hits enemies every frame.
      if (this.buffSprites[0] != null && this.stats.effects[0] != null) {
         int elapsed = (int) ((System.currentTimeMillis() - this.stats.timers[0]) / 1000L);
         if (elapsed >= this.stats.pending[0]) {
            this.resetBattle();
            this.stats.effects[0] = null;
            this.stats.pending[0] = 0;
            this.stats.timers[0] = 0L;
            this.buffSprites[0] = null;
            this.buffLastFrames[0] = -1;
         } else {
            this.buffSprites[0].refresh();
            switch (this.stats.effects[0].slot) {
            case 2:
               this.updateCursors(9, -1, -1);
               break;
            default:
               break;
            }
         }
      }

      // Slot sprites play out and hit each frame, and are freed once finished.
      if (GameData.loaded) {
         for (int d = 0; d < 5; ++d) {
            if (this.activeSprites[d] != null) {
               if (this.activeSprites[d].item.isFinished()) {
                  this.activeSprites[d] = null;
               } else {
                  this.activeSprites[d].item.refresh();
                  this.updateCursors(9, -1, -1);
               }
            }
         }
      }

      this.updateState();
      // automatic potion when health drops below half
      if (this.autoPotionId[0] > 0) {
         int hp = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
         GameScene.activeHint = null;
         // autoPotionId[0] holds the goods id to use: 14 by default, 0 when none is left. With a
         // maximum of 800, the potion is tried while current HP is 1 to 399, and again every frame
         // while that holds.
         int half = this.stats.stats[hp] * 50 / 100;
         if (this.stats.cappedStats[hp] > 0 && this.stats.cappedStats[hp] < half) {
            this.pendingDamageFlag = 1;
            this.useItem(this.autoPotionId[0]);
         }
      }

      // After 3000 ms without a hit, the combo is capped at 9999, kept in bestCombo if higher, and
      // reset.
      if (this.lastHitTime > 0L && System.currentTimeMillis() - this.lastHitTime > 3000L) {
         if (this.combo > 9999) {
            this.combo = 9999;
         }

         if (this.combo > this.bestCombo) {
            this.bestCombo = this.combo;
         }

         this.combo = 0;
         this.lastHitTime = 0L;
      }

      // The page-flip animation plays until finished and then sets currentIndex back to 0, except
      // while the hero is in state 21.
      if (GameData.pageSprites != null && GameData.pageSprites[GameData.currentIndex] != null && this.offsetX != 21) {
         if (GameData.pageSprites[GameData.currentIndex].isFinished()) {
            GameData.currentIndex = 0;
         } else {
            GameData.pageSprites[GameData.currentIndex].refresh();
         }
      }

      if (this.visible) {
         GameScene.camera.scrollToward(this.pixelWidth, this.pixelX, this.facing);
      }

   }

   /**
    * Re-applies the path of the current state at index, with the current facing.
    */
   protected final void turn(int index, boolean repeat) {
      this.setActionFull(index, repeat, this.offsetX, this.facing);
   }

   protected final void setActionFull(int index, boolean cyclic, int state, int direction) {
      this.setPathAt(this.stats.entries, index, cyclic, state, direction);
   }

   /**
    * Only writes the state number; no animation is loaded here. States 0 and 1 also set
    * needsRefresh so key 4 can start a combo strike.
    */
   public final void setState(int newState) {
      switch (newState) {
      case 0:
      case 1:
         this.needsRefresh = true;
         break;
      default:
         break;
      }
      this.offsetX = newState;
   }

   /**
    * Faces direction and starts state. A loops value above 0 is kept in timer as the path index,
    * otherwise -1. nextState is stored after scheduleAction and read by update's default case.
    */
   protected final void strike(int state, int direction, int loops, int nextState) {
      this.facing = direction;
      this.timer = loops > 0 ? loops : -1;
      this.scheduleAction(state, 0, this.timer, true);
      this.nextState = nextState;
   }

   /**
    * Rebuilds stackable in bag order, reusing the list when it exists so anything holding it sees
    * the new contents.
    */
   protected final void refreshActiveBuffs() {
      if (this.stackable == null) {
         this.stackable = new Vector();
      } else {
         this.stackable.removeAllElements();
      }

      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == 2 && GameData.getGoodsDef(item[1]).type == 3) {
            this.stackable.addElement(item);
         }
      }

   }

   /**
    * Rebuilds equipment from kind-1 entries, then equipItems; addItem, addEquipments and
    * equipTitle all end here.
    */
   protected final void refreshSlots() {
      if (this.equipment == null) {
         this.equipment = new Vector();
      } else {
         this.equipment.removeAllElements();
      }

      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == 1) {
            this.equipment.addElement(item);
         }
      }

      this.refreshEquipSlots();
   }

   /**
    * equipItems gets the same kind-1 entries plus a new entry {1, title id, 1} for the worn title,
    * which is not in the bag.
    */
   private void refreshEquipSlots() {
      if (this.equipItems == null) {
         this.equipItems = new Vector();
      } else {
         this.equipItems.removeAllElements();
      }

      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == 1) {
            this.equipItems.addElement(item);
         }
      }

      if (currentTitle != null) {
         short[] item = new short[3];
         item[0] = 1;
         item[1] = currentTitle.typeId;
         item[2] = 1;
         this.equipItems.addElement(item);
      }

   }

   /**
    * Writes, in order: money, position, facing, potion id, best combo, score, exp, flyMode, flags,
    * tutorialDone, the locked byte, the bag, task ids with flag 2 then flag 1, scene effects, both
    * queues, level, role exp, page, slot flags, buffs, statBoosts, cappedStats, title id, and one
    * short per skill. loadGame reads the same order, so a field added to one needs the same place
    * in the other. Errors are printed.
    */
   protected final void saveGame(int slot) {
      try {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream dout = new DataOutputStream(output);
         dout.writeInt(this.money);
         dout.writeInt(this.pixelWidth);
         dout.writeInt(this.pixelX);
         dout.writeInt(this.facing);
         dout.writeShort(this.autoPotionId[0]);
         dout.writeInt(this.bestCombo);
         dout.writeInt(this.score);
         dout.writeInt(this.exp);
         dout.writeInt(this.flyMode);
         dout.writeInt(this.flags);
         dout.writeBoolean(this.tutorialDone);
         if (this.locked) {
            dout.writeByte(1);
         } else {
            dout.writeByte(0);
         }

         int size = this.inventory.size();
         dout.writeInt(size);

         // Each entry is written as all its shorts, and loadGame reads three per entry.
         for (int j = 0; j < size; ++j) {
            short[] item = (short[]) this.inventory.elementAt(j);

            for (int c = 0; c < item.length; ++c) {
               dout.writeShort(item[c]);
            }
         }

         dout.writeInt(GameData.countTasksWithState((byte) 2));

         for (int j = 0; j < GameData.tasks.length; ++j) {
            if (GameData.tasks[j].flag == 2) {
               dout.writeShort(GameData.tasks[j].id);
            }
         }

         dout.writeInt(GameData.countTasksWithState((byte) 1));

         for (int j = 0; j < GameData.tasks.length; ++j) {
            if (GameData.tasks[j].flag == 1) {
               dout.writeShort(GameData.tasks[j].id);
            }
         }

         int effectCount = GameScene.effects.size();
         // The effect count is a single byte, followed by eight shorts per effect.
         dout.writeByte(effectCount);

         for (int j = 0; j < effectCount; ++j) {
            int[] t = (int[]) GameScene.effects.elementAt(j);
            dout.writeShort(t[0]);
            dout.writeShort(t[1]);
            dout.writeShort(t[2]);
            dout.writeShort(t[3]);
            dout.writeShort(t[4]);
            dout.writeShort(t[5]);
            dout.writeShort(t[6]);
            dout.writeShort(t[7]);
         }

         int queueSize = GameData.queueOne.size();
         dout.writeInt(queueSize);

         for (int j = 0; j < queueSize; ++j) {
            dout.writeShort(((Integer) GameData.queueOne.elementAt(j)).shortValue());
         }

         int queueTwoSize = GameData.queueTwo.size();
         dout.writeInt(queueTwoSize);

         for (int j = 0; j < queueTwoSize; ++j) {
            // queueTwo entries are "mapId,eventId" text and are stored as two shorts.
            String[] line = Util.split((String) GameData.queueTwo.elementAt(j), ",");
            int mapId = Integer.parseInt(line[0]);
            int eventId = Integer.parseInt(line[1]);
            dout.writeShort(mapId);
            dout.writeShort(eventId);
         }

         dout.writeByte(this.stats.level);
         dout.writeInt(this.stats.exp);
         dout.writeInt(this.stats.page);

         for (int j = 0; j < 2; ++j) {
            for (int k = 0; k < 4; ++k) {
               dout.writeShort(this.stats.flags[j][k][0]);
               dout.writeShort(this.stats.flags[j][k][1]);
            }
         }

         // A buff slot is written, with the seconds it has left, only when at least one whole second
         // has passed since its timer started. Otherwise a 0 byte is written and the slot loads
         // empty.
         for (int j = 0; j < 2; ++j) {
            if (this.stats.effects[j] != null) {
               int t;
               if ((t = (int) (System.currentTimeMillis() - this.stats.timers[j]) / 1000) > 0) {
                  dout.writeByte(1);
                  dout.writeShort(this.stats.effects[j].id);
                  // With a 30 s duration and 12 s elapsed, 18 is written.
                  dout.writeInt(this.stats.pending[j] - t);
               } else {
                  dout.writeByte(0);
               }
            } else {
               dout.writeByte(0);
            }
         }

         int length = this.stats.cappedStats.length;

         for (int j = 0; j < length; ++j) {
            dout.writeInt(this.stats.statBoosts[j]);
         }

         for (int j = 0; j < length; ++j) {
            dout.writeInt(this.stats.cappedStats[j]);
         }

         if (currentTitle != null) {
            dout.writeShort(currentTitle.typeId);
         } else {
            dout.writeShort(0);
         }

         // Each skill stores 1 when its timer is above 0 and 0 otherwise, so loadGame restores
         // timers as 0 or 1.
         for (int j = 0; j < this.stats.skills.length; ++j) {
            if (this.stats.skills[j].timer > 0) {
               dout.writeShort(1);
            } else {
               dout.writeShort(0);
            }
         }

         // The bytes are stored under "hero" in the given slot before the streams are closed.
         Util.saveRecord(output.toByteArray(), "hero", slot);
         dout.close();
         output.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A missing record throws at once and is caught, leaving the new-game values except that the
    * bag has already been emptied. A read that fails midway keeps the fields read so far.
    */
   private final void loadGame(int slot) {
      try {
         this.inventory.removeAllElements();
         byte[] data;
         if ((data = Util.loadRecord("hero", slot)) == null) {
            throw new Exception();
         }

         ByteArrayInputStream input = new ByteArrayInputStream(data);
         DataInputStream din = new DataInputStream(input);
         this.money = din.readInt();
         this.pixelWidth = din.readInt();
         this.pixelX = din.readInt();
         this.facing = din.readInt();
         this.autoPotionId[0] = din.readShort();
         this.bestCombo = din.readInt();
         this.score = din.readInt();
         this.exp = din.readInt();
         this.flyMode = din.readInt();
         this.flags = din.readInt();
         this.tutorialDone = din.readBoolean();
         this.locked = false;
         // Any byte other than 1 means unlocked.
         if (din.readByte() == 1) {
            this.locked = true;
         }

         this.inventory.removeAllElements();
         int count = din.readInt();

         for (int i = 0; i < count; ++i) {
            short[] item = new short[3];

            for (int j = 0; j < item.length; ++j) {
               item[j] = din.readShort();
            }

            this.inventory.addElement(item);
         }

         int doneCount = din.readInt();

         for (int i = 0; i < doneCount; ++i) {
            // Saved ids are looked up with findTask and marked with flag 2, then with flag 1,
            // matching the order saveGame wrote them.
            GameData.findTask(din.readShort()).flag = 2;
         }

         int activeCount = din.readInt();

         for (int i = 0; i < activeCount; ++i) {
            GameData.findTask(din.readShort()).flag = 1;
         }

         byte effectCount = din.readByte();
         GameScene.effects.removeAllElements();

         for (int i = 0; i < effectCount; ++i) {
            int[] e = new int[8];
            e[0] = din.readShort();
            e[1] = din.readShort();
            e[2] = din.readShort();
            e[3] = din.readShort();
            e[4] = din.readShort();
            e[5] = din.readShort();
            e[6] = din.readShort();
            e[7] = din.readShort();
            GameScene.effects.addElement(e);
         }

         int queueSize = din.readInt();
         GameData.queueOne.removeAllElements();

         for (int i = 0; i < queueSize; ++i) {
            short id = din.readShort();
            GameData.queueOne.addElement(new Integer(id));
         }

         int queueTwoSize = din.readInt();
         GameData.queueTwo.removeAllElements();

         for (int i = 0; i < queueTwoSize; ++i) {
            short mapId = din.readShort();
            short eventId = din.readShort();
            GameData.queueTwo.addElement(new StringBuffer().append(mapId).append(",").append(eventId).toString());
         }

         this.stats.level = din.readByte();
         this.stats.exp = din.readInt();
         this.stats.page = din.readInt();

         for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 4; ++j) {
               this.stats.flags[i][j][0] = din.readShort();
               this.stats.flags[i][j][1] = din.readShort();
            }
         }

         for (int i = 0; i < 2; ++i) {
            byte t = din.readByte();
            if (t == 1) {
               this.stats.effects[i] = GameData.getState(din.readShort());
               this.stats.pending[i] = din.readInt();
               // A restored buff restarts its timer at load time, with the remaining seconds that
               // were saved as its duration.
               this.stats.timers[i] = System.currentTimeMillis();
               this.buffSprites[i] = GameData.updateSprite(this.stats.effects[i].steps, this.buffSprites[i], -1, true, 15, this.facing, true);
            }
         }

         int length = this.stats.cappedStats.length;

         for (int i = 0; i < length; ++i) {
            this.stats.statBoosts[i] = din.readInt();
         }

         // refresh runs after levelGrowth is read and before the saved cappedStats are read. The
         // saved current values therefore overwrite whatever refresh set for them. Reordering
         // these steps would lose the saved current values. The worn title is read last, and
         // updateStats(false) then adds its bonus without refilling the current HP and MP.
         this.stats.refresh(false);

         for (int i = 0; i < length; ++i) {
            this.stats.cappedStats[i] = din.readInt();
         }

         short titleId;
         if ((titleId = din.readShort()) > 0) {
            currentTitle = GameData.getEquipDef(titleId);
         } else {
            currentTitle = null;
         }

         this.stats.updateStats(false);
         // Reloads images for the title's effects and for the hero's and monsters' animations.
         this.refreshSprites(titleId);

         for (int i = 0; i < this.stats.skills.length; ++i) {
            this.stats.skills[i].timer = din.readShort();
         }

         din.close();
         input.close();
         // Removes scene objects recorded in the queues.
         refreshLinkedObjects();
         this.targetSprite = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reloads the images of the hero's passives, the skill actors and the monsters' frames.
    */
   public final void refreshSprites(int effectId) {
      GameData.loadEffectImages(4, 101, effectId);
      if (this.stats.entries != null) {
         for (int i = 0; i < this.stats.entries.length; ++i) {
            if (this.stats.entries[i].owner != null) {
               this.stats.entries[i].owner.reloadImages();
            }
         }
      }

      if (this.stats.skills != null && this.stats.skills.length > 0) {
         for (int i = 0; i < this.stats.skills.length; ++i) {
            if (this.stats.skills[i].actors != null) {
               for (int j = 0; j < this.stats.skills[i].actors.length; ++j) {
                  this.stats.skills[i].actors[j].owner.reloadImages();
               }
            }
         }
      }

      if (GameScene.monsters != null && GameScene.monsters.size() > 0) {
         for (int i = 0; i < GameScene.monsters.size(); ++i) {
            Npc n;
            if ((n = (Npc) GameScene.monsters.elementAt(i)).frames != null) {
               for (int j = 0; j < n.frames.length; ++j) {
                  n.frames[j].owner.reloadImages();
               }
            }

            GameScene.monsters.setElementAt(n, i);
         }
      }

   }

   /**
    * queueOne holds enemy ids of Creatures to take out of the scene, and queueTwo holds
    * "mapId,eventId" entries for Npc items. The first loop stops at the first Creature removed, so
    * one call removes at most one through queueOne. Each queueTwo entry for the current map
    * removes its first matching item.
    */
   protected static void refreshLinkedObjects() {
      boolean found = false;
      int queueSize = GameData.queueOne.size();

      for (int i = 0; i < queueSize; ++i) {
         short qi = ((Integer) GameData.queueOne.elementAt(i)).shortValue();
         int npcCount = GameScene.npcs.size();

         for (int j = 0; j < npcCount; ++j) {
            Entity e;
            if ((e = (Entity) GameScene.npcs.elementAt(j)) instanceof Creature && ((Creature) e).info.enemyId == qi) {
               e.removeFromScene();
               e.release();
               found = true;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      int queueTwoSize = GameData.queueTwo.size();

      for (int i = 0; i < queueTwoSize; ++i) {
         String[] data = Util.split((String) GameData.queueTwo.elementAt(i), ",");
         int mapId;
         if ((mapId = Integer.parseInt(data[0])) == GameScene.camera.mapId) {
            int eventId = Integer.parseInt(data[1]);
            int itemCount = GameScene.items.size();

            for (int j = 0; j < itemCount; ++j) {
               Entity e;
               if ((e = (Entity) GameScene.items.elementAt(j)) instanceof Npc && ((Npc) e).eventId == eventId) {
                  e.removeFromScene();
                  e.release();
                  break;
               }
            }
         }
      }

   }

   /**
    * Does nothing for the hero.
    */
   protected final void removeFromScene() {
   }

   /**
    * After this the hero holds no Role and no popup list.
    */
   protected final void release() {
      this.stats.release();
      this.stats = null;
      if (this.popups != null) {
         this.popups.removeAllElements();
         this.popups = null;
      }

   }

   /**
    * Kind 1 needs one entry per piece. Kind 2 is checked as if every owned stack of that id were
    * merged with the new amount. When the bag would overflow, the excess over UiConstants.bagCapacity
    * is returned. Otherwise kind 1 returns amount, kind 2 returns the number of new entries, and
    * other kinds return amount unchanged.
    */
   public final int countItems(int itemType, int itemId, int amount) {
      switch (itemType) {
      case 1:
         if (this.inventory.size() + amount > UiConstants.bagCapacity) {
            return this.inventory.size() + amount - UiConstants.bagCapacity;
         }
         break;
      case 2: {
         // Example: stacks of 99 and 40 of id 14 plus 70 more make 209, which needs 3 stacks; 2
         // are owned, so 1 new entry is counted.
         int total = amount;
         int owned = 0;

         for (int i = 0; i < this.inventory.size(); ++i) {
            short[] item;
            if ((item = (short[]) this.inventory.elementAt(i))[0] == itemType && item[1] == itemId) {
               total += item[2];
               ++owned;
            }
         }

         // stacks hold at most 99
         int stacks = total % 99 > 0 ? total / 99 + 1 : total / 99;
         if (this.inventory.size() + stacks - owned > UiConstants.bagCapacity) {
            return this.inventory.size() + stacks - owned - UiConstants.bagCapacity;
         }

         amount = stacks - owned;
         break;
      }
      default:
         break;
      }

      return amount;
   }

   protected final boolean addItems(int itemType, int itemId, int amount) {
      // A bag without room takes nothing, so callers such as the chest can report it.
      if (amount <= 0 || this.inventory.size() + this.countItems(itemType, itemId, amount) > UiConstants.bagCapacity) {
         return false;
      }
      // Kinds 0 and 1 both add equipment. Other kinds pass the check, add nothing and still return
      // true.
      switch (itemType) {
      case 0:
      case 1:
         this.addEquipments(itemId, amount);
         break;
      case 2:
         this.addStackable(itemId, amount);
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Adds one kind-1 entry for itemId whatever itemType and amount say, then rebuilds the
    * equipment lists.
    */
   protected final boolean addItem(int itemType, int itemId, int amount) {
      short[] item;
      (item = new short[3])[0] = 1;
      item[1] = (short) itemId;
      item[2] = 1;
      this.inventory.addElement(item);
      this.refreshSlots();
      return true;
   }

   /**
    * Each piece becomes its own entry with count 1, storing the typeId of the looked-up equipment
    * definition.
    */
   protected final void addEquipments(int itemId, int amount) {
      for (int i = 0; i < amount; ++i) {
         ItemData equip = GameData.getEquipDef((short) itemId);
         short[] item = new short[]{1, equip.typeId, 1};
         this.inventory.addElement(item);
      }

      this.refreshSlots();
   }

   /**
    * Tops up the first stack of itemId that is below 99 and pushes any overflow into further
    * stacks by recursion. Example: a stack of 90 plus 25 reaches 115; the recursive call skips
    * that stack, still at 99 or more, and makes a new one of 16, then the first is set to 99.
    * Amounts over 99 with no open stack split the same way.
    */
   protected final void addStackable(int itemId, int amount) {
      int i = 0;

      while (i < this.inventory.size()) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] != 2 || item[1] != itemId || item[2] >= 99) {
            ++i;
            continue;
         }
         item[2] += amount;
         if (item[2] > 99) {
            this.addStackable(itemId, item[2] - 99);
            item[2] = 99;
         }

         this.inventory.setElementAt(item, i);
         amount = 0;
         break;
      }

      if (amount > 0) {
         if (amount > 99) {
            this.addStackable(itemId, amount - 99);
            amount = 99;
         }

         short[] item = new short[]{2, (short) itemId, (short) amount};
         this.inventory.addElement(item);
      }

      // Goods 5, 14 and 15 switch features on: tutorialDone, the auto potion, and
      // stats.setFlags(15). This runs again in each recursive call, and useItem switches them off
      // when the last one is used.
      switch (itemId) {
      case 5:
         this.tutorialDone = true;
         break;
      case 14:
         this.autoPotionId[0] = 14;
         break;
      case 15:
         this.stats.setFlags(15);
         break;
      default:
         break;
      }

      this.refreshActiveBuffs();
   }

   /**
    * Takes amount from the matching entries in bag order, so stacks of 99 and 40 with 120 removed
    * become 0 and 19. Emptied entries are then removed from the bag and from stackable, which
    * holds the same arrays.
    */
   protected final void removeItems(int itemType, int itemId, int amount) {
      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == itemType && item[1] == itemId) {
            if (amount <= item[2]) {
               if (amount < item[2]) {
                  item[2] -= amount;
                  this.inventory.setElementAt(item, i);
                  break;
               }

               item[2] = 0;
               this.inventory.setElementAt(item, i);
               break;
            }

            amount -= item[2];
            item[2] = 0;
            this.inventory.setElementAt(item, i);
         }
      }

      // drop emptied entries
      int index = 0;

      // Precondition: the bag holds at least one entry, since entry 0 is read before the size is
      // checked.
      do {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(index))[2] <= 0) {
            this.inventory.removeElementAt(index);
         } else {
            ++index;
         }
      } while (index < this.inventory.size());

      int stackIndex = 0;
      boolean hasStacks = false;
      if (this.stackable != null && this.stackable.size() > 0) {
         hasStacks = true;
      }

      while (hasStacks) {
         short[] item;
         if ((item = (short[]) this.stackable.elementAt(stackIndex))[2] <= 0) {
            this.stackable.removeElementAt(stackIndex);
         } else {
            ++stackIndex;
         }

         if (stackIndex >= this.stackable.size()) {
            break;
         }
      }

   }

   /**
    * Changes only the first kind-1 entry whose definition's typeId equals targetId; kind is not
    * read. Its count drops by count but not below 0, and an entry that reaches 0 leaves the bag.
    */
   protected final void removeEquip(int kind, int targetId, int count) {
      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == 1 && GameData.getEquipDef(item[1]).typeId == targetId) {
            item[2] -= count;
            if (item[2] < 0) {
               item[2] = 0;
            }

            if (item[2] == 0) {
               this.inventory.removeElementAt(i);
               return;
            }
            this.inventory.setElementAt(item, i);
            return;
         }
      }

   }

   /**
    * Sums the counts of every kind-2 entry of itemId across all stacks; itemType is not read.
    */
   public final int countStackable(int itemType, int itemId) {
      int total = 0;

      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == 2 && item[1] == itemId) {
            total += item[2];
         }
      }

      return total;
   }

   /**
    * Uses one of goods sid when any are owned and the definition's width is 0 or less; otherwise
    * it returns false and nothing is taken. Goods 5 with no stat types turns on the aura, type-3
    * goods raise a maximum, and other goods restore current values up to the maximum. One item is
    * then removed, and after the last one the feature tied to goods 5, 14 or 15 is turned off.
    */
   protected final boolean useItem(short sid) {
      boolean bl = false;
      int owned = 0;

      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == 2 && item[1] == sid) {
            owned += item[2];
            bl = true;
         }
      }

      if (owned > 0) {
         unnamed.Entity s;
         int gc = (s = GameData.getGoodsDef(sid)).types.length;
         byte l = 0;
         int d = 0;
         if (s.width <= 0) {
            if (sid == 5 && gc == 0) {
               GameScene.messages.addElement("使用" + s.name + "成功！");
               showingEffect = true;
               GameScene.world.bannerTime = System.currentTimeMillis() + 3000L;
            } else if (gc > 0) {
               for (int i = 0; i < gc; ++i) {
                  l = s.types[i];
                  int idx = GameData.indexOfByte(GameData.activeSlotsKindOne, s.types[i]);
                  // Type 3 refuses once the maximum is 9999 or more, returning before the item is
                  // removed. Mode 0 adds ids[i] to the maximum, trimmed so it reaches 9999 at
                  // most. Slots 4 and 6 change only the maximum; other slots also raise the
                  // current value, capped at 9999.
                  if (s.type == 3) {
                     int lv = this.stats.statBoosts[idx];
                     if (this.stats.stats[idx] >= 9999) {
                        GameLoop.gameScreen.showMessage("此属性已达上限", 2, 2, null);
                        return false;
                     }

                     switch (s.values[i]) {
                     case 0:
                        d = s.ids[i];
                        switch (idx) {
                        case 4:
                        case 6:
                           if (this.stats.stats[idx] + d > 9999) {
                              d = 9999 - this.stats.stats[idx];
                           }

                           this.stats.stats[idx] += d;
                           break;
                        default:
                           if (this.stats.stats[idx] + d > 9999) {
                              d = 9999 - this.stats.stats[idx];
                           }

                           this.stats.stats[idx] += d;
                           this.stats.cappedStats[idx] += d;
                           if (this.stats.cappedStats[idx] > 9999) {
                              this.stats.cappedStats[idx] = 9999;
                           }
                           break;
                        }

                        ++this.stats.statBoosts[idx];
                        break;
                     // Mode 1 rebuilds the maximum from the base: base + base * (statBoosts + 1) *
                     // ids[i] / 100 + the title's bonus at that slot. With base 100, statBoosts 2
                     // and 5, that is 100 + 100 * 3 * 5 / 100 = 115 plus the bonus.
                     case 1: {
                        d = s.ids[i];
                        int c = 0;
                        int bonusIdx = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) idx);
                        if (currentTitle != null && currentTitle.baseStats != null) {
                           for (int j = 0; j < currentTitle.baseStats.length; ++j) {
                              if (j == bonusIdx) {
                                 c = currentTitle.baseStats[bonusIdx];
                              }
                           }
                        }

                        switch (idx) {
                        case 4:
                        case 6:
                           this.stats.stats[idx] = this.stats.baseStats[idx] + this.stats.baseStats[idx] * (lv + 1) * d / 100 + c;
                           if (this.stats.stats[idx] > 9999) {
                              this.stats.stats[idx] = 9999;
                           }
                           break;
                        default:
                           this.stats.stats[idx] = this.stats.baseStats[idx] + this.stats.baseStats[idx] * (lv + 1) * d / 100 + c;
                           if (this.stats.stats[idx] > 9999) {
                              this.stats.stats[idx] = 9999;
                           }

                           this.stats.cappedStats[idx] = this.stats.stats[idx];
                           break;
                        }

                        ++this.stats.statBoosts[idx];
                        break;
                     }
                     default:
                        break;
                     }
                  } else {
                     // Other goods restore the current value by ids[i] in mode 0, or by ids[i]
                     // percent of the maximum in mode 1, never past the maximum; 25 percent of 800
                     // restores 200.
                     switch (s.values[i]) {
                     case 0:
                        d = s.ids[i];
                        this.stats.cappedStats[idx] += d;
                        break;
                     case 1:
                        d = this.stats.stats[idx] * s.ids[i] / 100;
                        this.stats.cappedStats[idx] += d;
                        break;
                     default:
                        break;
                     }

                     if (this.stats.cappedStats[idx] > this.stats.stats[idx]) {
                        this.stats.cappedStats[idx] = this.stats.stats[idx];
                     }
                  }
               }

               // A manual use reports in a dialog on screen 23 and in the scene messages
               // elsewhere; the auto potion has its own message.
               switch (this.pendingDamageFlag) {
               case 0:
                  if (GameLoop.screenId == 23) {
                     GameLoop.gameScreen.showMessage("使用" + s.name + "成功！", 2, 2, null);
                     break;
                  }
                  GameScene.messages.addElement("使用" + s.name + "成功！");
                  break;
               case 1:
                  GameScene.messages.addElement("自动使用" + s.name + "成功！");
                  break;
               default:
                  break;
               }

               // l holds the last stat type applied and d its amount. Types 4 and 6 get a popup,
               // told apart by max 0 and 1.
               switch (l) {
               case 4: {
                  TimedValue t = new TimedValue();
                  t.timestamp = System.currentTimeMillis();
                  t.min = 0;
                  t.max = 0;
                  t.value = d;
                  this.popups.addElement(t);
                  break;
               }
               case 6: {
                  TimedValue t = new TimedValue();
                  t.timestamp = System.currentTimeMillis();
                  t.min = 0;
                  t.max = 1;
                  t.value = d;
                  this.popups.addElement(t);
                  break;
               }
               default:
                  break;
               }
            }

            this.removeItems(2, sid, 1);
            if (s.frames.length > 0) {
            }

            // With more than one owned, width takes the value of height; useItem refuses while
            // width is above 0.
            if (owned > 1) {
               s.width = s.height;
            } else {
               switch (s.id) {
               case 5:
                  this.tutorialDone = false;
                  break;
               case 14:
                  this.autoPotionId[0] = 0;
                  break;
               case 15:
                  this.stats.flags[0][3][0] = 0;
                  this.stats.flags[0][3][1] = 0;
                  this.stats.flags[1][3][0] = 0;
                  this.stats.flags[1][3][1] = 0;
                  break;
               default:
                  break;
               }

               if (s.frames.length <= 0) {
               }
            }
         } else {
            bl = false;
         }
      }

      return bl;
   }

   /**
    * Wears a title from the bag when an entry with a count above 0 exists and its rank is no
    * higher than the hero's level. Returns the previous title id (0 when none was worn), -1 when
    * the level is too low, and 0 when the bag has none. The new title leaves the bag, and this
    * method does not put the previous one back.
    */
   protected final short equipTitle(short targetId) {
      short previous = 0;
      boolean hasCopy = false;

      for (int i = 0; i < this.inventory.size(); ++i) {
         short[] item;
         if ((item = (short[]) this.inventory.elementAt(i))[0] == 1 && item[1] == targetId && item[2] > 0) {
            hasCopy = true;
            break;
         }
      }

      if (hasCopy) {
         ItemData title;
         if ((title = GameData.getEquipDef(targetId)).rank <= this.stats.level) {
            if (currentTitle != null) {
               previous = currentTitle.typeId;
               currentTitle = title;
               this.refreshSprites(targetId);

               for (int i = 0; i < this.inventory.size(); ++i) {
                  short[] item;
                  if ((item = (short[]) this.inventory.elementAt(i))[0] == 1 && item[1] == targetId) {
                     this.inventory.removeElement(item);
                     break;
                  }
               }
            } else {
               currentTitle = title;
               this.refreshSprites(targetId);
               this.removeItems(1, targetId, 1);
            }

            this.stats.updateStats(false);
            this.refreshSlots();
         } else {
            previous = -1;
         }
      }

      return previous;
   }

   /**
    * Mode 0 takes the title off, and 1 puts on the definition of targetId without touching the
    * bag. Other modes return before the hero idles and stats are recomputed.
    */
   protected final void setTitle(int mode, int targetId) {
      switch (mode) {
      case 0:
         if (currentTitle != null) {
            currentTitle = null;
         }
         break;
      case 1:
         currentTitle = GameData.getEquipDef((short) targetId);
         break;
      default:
         return;
      }

      this.scheduleAction(0, 0, -1, true);
      this.stats.updateStats(false);
   }

   protected final void gainExp(int amount) {
      // expScale is never changed from 1 in this class, so the amount passes unchanged. A true
      // result from addExp starts the state-18 effect.
      int scaled = amount * this.expScale;
      if (this.stats.addExp(scaled)) {
         this.effectSprite = GameData.updateSprite(this.stats.entries, null, 1, true, 18, -1, true);
      }

   }

   /**
    * Stores cellWidth() and cellX() in cooldown and pathStep, and the target tile in targetCol and
    * targetRow (targetX 160 with tileSize 16 gives column 10). It then enters state 91 for a
    * backwards walk or 90 forwards, which update runs until reachedTarget. silent goes into
    * ownsTarget, which startMapTransition reads.
    */
   protected final void advance(int targetX, int targetY, int direction, ScriptPlayer callback, boolean silent, boolean backwards) {
      this.target = callback;
      this.cooldown = this.cellWidth();
      this.pathStep = this.cellX();
      this.targetCol = targetX / GameScene.camera.tileSize;
      this.targetRow = targetY / GameScene.camera.tileSize;
      this.facing = direction;
      if (backwards) {
         this.setState(91);
      } else {
         this.setState(90);
      }

      this.ownsTarget = silent;
   }

   /**
    * For mode 1, a value of 0 sets the rectangle's first corner and 1 sets the opposite corner,
    * so the area takes two calls. The early return reads silent from the previous call and leaves
    * it unchanged. Mode 3 sets GameCanvas.lockedAction, and checkSelection resets it to -1.
    */
   protected final void startMapTransition(int action, int value, int targetX, int targetY, ScriptPlayer callback, boolean silent) {
      this.target = callback;
      this.mapMode = action;
      // Every map condition first sets the hero's state to 0 without loading an animation.
      this.setState(0);
      switch (this.mapMode) {
      case 1:
         switch (value) {
         case 0:
            this.cooldown = targetX / GameScene.camera.tileSize;
            this.pathStep = targetY / GameScene.camera.tileSize;
            break;
         case 1:
            this.targetCol = targetX / GameScene.camera.tileSize;
            this.targetRow = targetY / GameScene.camera.tileSize;
            break;
         default:
            break;
         }

         if (this.ownsTarget) {
            return;
         }
         break;
      // Modes 2 and 9 take the enemy id in value and the count to defeat in targetX.
      case 2:
      case 9:
         this.cooldown = value;
         this.pathStep = targetX;
         break;
      case 3:
         this.cooldown = value;
         this.pathStep = targetX;
         GameCanvas.lockedAction = value;
         break;
      default:
         break;
      }

      this.ownsTarget = silent;
   }

   /**
    * Kind 0 calls setFlags(99), zeroes every skill timer and turns autoFight on. Kind 99 turns
    * autoFight off, clears slots 0 to 2 on both pages, sets skill 8's timer to 1 and puts {3, 8}
    * in page 0 slot 1, which action 11 casts as skill 8. Kind 100 sets every timer to 1, and 101
    * refills HP and MP of GameScene.world. Any other kind sets that skill's timer to 1 and calls
    * setFlags(kind).
    */
   protected final void applyEffect(int kind) {
      int size = this.stats.skills.length;
      switch (kind) {
      case 0:
         this.stats.setFlags(99);

         for (int i = 0; i < size; ++i) {
            this.stats.skills[i].timer = 0;
         }

         this.autoFight = true;
         break;
      case 99:
         this.autoFight = false;

         for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
               this.stats.flags[i][j][0] = 0;
               this.stats.flags[i][j][1] = 0;
            }
         }

         for (int i = 0; i < size; ++i) {
            if (this.stats.skills[i].id == 8) {
               this.stats.skills[i].timer = 1;
            }
         }

         this.stats.page = 0;
         this.stats.flags[0][1][0] = 3;
         this.stats.flags[0][1][1] = 8;
         break;
      case 100:
         for (int i = 0; i < size; ++i) {
            this.stats.skills[i].timer = 1;
         }

         this.autoFight = true;
         break;
      case 101: {
         int hp = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
         GameScene.world.stats.cappedStats[hp] = GameScene.world.stats.stats[hp];
         int mp = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 6);
         GameScene.world.stats.cappedStats[mp] = GameScene.world.stats.stats[mp];
         break;
      }
      default:
         this.stats.page = 0;

         for (int i = 0; i < size; ++i) {
            if (this.stats.skills[i].id == kind) {
               this.stats.skills[i].timer = 1;
               this.stats.setFlags(kind);
               break;
            }
         }

         this.autoFight = true;
      }

   }
}
