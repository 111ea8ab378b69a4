/*
 * Models the non-player objects of a map: monsters, pickups and chests, portals, scenery and
 * script-driven characters. kind picks both the byte layout read in the stream constructor and the
 * branch update() runs each frame; kind 99 comes from a per-id resource instead. offsetX holds the
 * behaviour state: 0 and 11 are idle, 90 and 91 walk toward a tile target, and other values play a
 * timed animation that ends in nextState. Interaction goes through handleInteract, which shows a
 * prompt when the hero is near, waits for an action key, then runs the attached script via
 * advance(). Setting removed makes the next update() unlink the object from its scene list and
 * free its frames.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.ItemData;
import unnamed.ObjectHandle;
import unnamed.Util;

public final class Npc extends Actor {

  /**
   * kind selects the constructor layout, the update branch and the scene list it leaves on
   * removal. mode is copied to listKind by kind 1 traders; for kind 6 portals, 0 triggers a map
   * change and 1 marks arrival points.
   */
  public int kind, mode;

  /**
   * When a kind 5 object is consumed, it is recorded in GameData.queueTwo as "mapId,eventId".
   */
  public int eventId;

  public ObjectHandle[] frames;

  /**
   * Used only by kind 5. 0 reads param and value and waits for a trade, while 1 reads a list of
   * rewards into items.
   */
  public byte subType;

  /**
   * For kind 1, param 6 opens a trade panel after interaction. For kind 5 subtype 0, it is the UI
   * element id shown when the object opens.
   */
  public int param;
  /**
   * For kind 6, this is the destination map id. For kind 5 subtype 0, it is the equipment id that
   * SceneController turns into selectedItem.
   */
  public short value;

  /**
   * Once set, draw() shows nothing and the next update() unlinks and releases the object.
   */
  private boolean removed;
  /**
   * While set, an interaction never reports a trigger and portals do not queue their map, though
   * the script still steps.
   */
  public boolean locked;

  /**
   * One row per reward as {category, id, count}: category 3 is goods, 4 is equipment and 99 is
   * money, with id unused for money.
   */
  private short[][] items;

  /**
   * Interaction step of handleInteract: 0 waits for the hero to come near, 1 shows a prompt and
   * waits for an action key, 2 runs the script.
   */
  private int phase;

  /**
   * Extra bytes of a kind 6 object. Its length comes from a signed byte, so a count of zero or
   * less leaves it null.
   */
  public byte data [] =null;

  public Npc(int kind, DataInputStream stream) throws IOException {
    this.kind = kind;
    byte b;
    switch (this.kind) {

      case 1:
      case 9:
        // Kinds 1 and 9 share one layout; a final byte of 1 marks the object dead, and any other
        // value marks it alive.
        this.id = stream.readShort();
        this.param = stream.readShort();
        this.mode = stream.readByte();
        this.facing = stream.readByte();
        if ((b = stream.readByte()) == 1) {
          this.dead = true;
        } else {
          this.dead = false;
        }
        break;

      case 7:
        this.id = stream.readShort();
        this.facing = stream.readByte();
        break;

      case 5:
        this.id = stream.readShort();
        this.subType = stream.readByte();
        switch (this.subType) {

          case 0:
            this.param = stream.readShort();
            this.value = stream.readShort();
            break;

          case 1:
            b = stream.readByte();
            this.items = new short[b][3];
            for (byte b1 = 0; b1 < b; b1++) {
              // The category is stored as a byte but compared as a short in update(), so 99 fits
              // either way.
              this.items[b1][0] = stream.readByte();
              this.items[b1][1] = stream.readShort();
              this.items[b1][2] = stream.readShort();
            }
            break;
        }

        this.facing = 0;
        break;

      case 6:
        this.id = stream.readShort();
        this.value = stream.readShort();
        this.mode = stream.readByte();
        this.facing = stream.readByte();

         if ((b =stream.readByte()) > 0) {
          data = new byte[b];
          for (byte i = 0; i < b; i++) {
            data[i] = stream.readByte();
          }

        }
        break;

    }
    // Every kind ends with the same trailer of parts, position and frame entries. pixelWidth is
    // the horizontal map position and pixelX the vertical one, as draw() subtracts cameraX and
    // cameraY from them.
    readParts(stream);
    this.pixelWidth = stream.readShort();
    this.pixelX = stream.readShort();
    this.frames = GameData.readEntries(stream, 1);

    // portals of mode 0 always use the shared sprite 324
    if (this.kind == 6 && this.mode == 0) {
      // A mode 0 portal replaces the frames it just read with a single handle on part 0 of that
      // sprite.
      this.frames = null;
      this.frames = new ObjectHandle[1];
      this.frames[0] = new ObjectHandle();
      this.frames[0].part = 0;
      this.frames[0].owner = GameData.getSprite((short) 324,0);
    }
  }

  /**
   * Loads /npc/<id>.bin, so id 12 reads /npc/12.bin, and the id is kept in id. A leading
   * string is skipped. A script id of 0 or less leaves mainPart or auxPart unset. The byte before
   * the frame entries is read and ignored. On an IOException the NPC keeps whatever fields were
   * set before the failure.
   */
  public Npc(int id) {
    this.id = id;
    this.kind = 99;
    StringBuffer stringBuffer;
    (stringBuffer = new StringBuffer()).append("/npc/");
    stringBuffer.append(this.id);
    stringBuffer.append(".bin");
    DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(stringBuffer.toString()));
    try {
      Util.readUtf8String(dataInputStream);
      short s;
      if ((s = dataInputStream.readShort()) > 0) {
        this.mainPart = new ScriptPlayer(s);
      }
      if ((s = dataInputStream.readShort()) > 0) {
        this.auxPart = new ScriptPlayer(s);
      }
      s = dataInputStream.readByte();
      this.frames = GameData.readEntries(dataInputStream, 0);
      dataInputStream.close();
      // Starts in state 0, the idle branch that kind 99 shares with kind 9 in update().
      this.offsetX = 0;
      return;
    } catch (IOException iOException) {
      iOException.printStackTrace();
      return;
    }
  }
  protected final void draw(Graphics graphics) {
    if (this.dead) {
      return;
    }
    if (this.removed) {
      return;
    }
    // Screen coordinates come from the camera offset; GameCanvas.itemCount shifts everything down.
    int i = this.pixelWidth - GameScene.camera.cameraX;
    int j = this.pixelX - GameScene.camera.cameraY + GameCanvas.itemCount;
    // Culls with a 48-pixel margin. For example, pixelWidth 300 with cameraX 0 gives i = 300,
    // which is over 288, so nothing is drawn.
    if (i < -48 || j < -48 || i > 288 || j > 368) {
      return;
    }
    if (this.bounds != null) {
      this.bounds.flip = this.imageIndex;
      this.bounds.draw(graphics, i, j);

    }
    if (this.animation != null && this.bounds != null) {
      // The animation sits 10 pixels above the height that findHeight(2) reports for the sprite,
      // measured up from the sprite's anchor.
      int k = this.bounds.findHeight(2) + 10;
      this.animation.draw(graphics, i, j - k);

    }

  }

  /**
   * With a script, stages 0 and 1 step it and hold stage at 1, so only other code can move it to
   * 2. Without a script, stage becomes 2 at once, and callers that wait for 2 act in the same
   * frame.
   */
  private void advance() {
    if (this.auxPart != null) {

      switch (this.stage) {
        case 0:
        case 1:
          this.auxPart.step();
          this.stage = 1;
          break;
      }
    } else {
      this.stage = 2;
    }
  }

  /**
   * Returns true once per completed interaction: the hero must come within 30, press action 4 or
   * 9, and stay near until the script's stage reaches 2 while the object is not locked. Nothing
   * advances while the hero's offsetX is 90.
   */
  private boolean handleInteract() {
    boolean triggered = false;
    if (GameScene.world.offsetX != 90) {

      switch (this.phase) {
        case 0:
          // A prompt is only raised when no other object already owns world.extraSprite, so two
          // nearby objects do not both prompt.
          if (GameScene.world.extraSprite == null && isNear(GameScene.world, 30, false)) {
            this.phase = 1;
            if (GameScene.world.extraSprite == null) {
              GameScene.world.extraSprite = GameData.updateSprite(GameScene.world.stats.entries, GameScene.world.extraSprite, -1, true, 20, -1, false);
            }
          }
          break;

        case 1:
          if (isNear(GameScene.world, 30, false)) {
            switch (GameCanvas.takeAction()) {
              case 4:
              case 9:
                this.phase = 2;
                GameScene.world.extraSprite = null;
                break;
            }


          } else {
            // Walking away before pressing an action drops the prompt and starts over.
            this.phase = 0;
            GameScene.world.extraSprite = null;
          }

          break;
        case 2:
          advance();
          // The range is checked again at the end, so leaving during the script cancels the
          // trigger but still resets phase and stage.
          if (this.stage == 2) {
            if (!this.locked && isNear(GameScene.world, 30, false)) {
              triggered = true;
            }
            GameScene.world.extraSprite = null;
            this.phase = 0;
            this.stage = 0;
          }

          break;
      }
    }
    return triggered;
  }

  protected final void update() {
    // Removal is deferred to here so the scene lists are changed inside the update pass rather
    // than by whatever set the flag.
    if (this.removed) {
      removeFromScene();
      release();
      return;
    }
    if (this.dead) {
      byte b = 0;
      // A dead object keeps updating only while its aux script has not reached stage 2.
      if (this.auxPart != null && this.stage != 2) {
        b = 1;
      }
      if (b == 0) {

        return;
      }
    }
    switch (this.kind) {
      case 1:
        switch (this.offsetX) {
          case 90:
            // State 90 walks toward the target set by advance(x, y, ...), then returns to idle on
            // arrival.
            setPathAt(this.frames, -1, true, 1, this.facing);
            step(false, 1, false, 3);
            if (reachedTarget()) {
              this.offsetX = 0;
            }
            break;
          case 0:
          case 11:
            setPath(this.frames, -1, true, false);
            if (handleInteract()) {
              switch (this.param) {
                case 6:
                  GameLoop.gameScreen.tradePanel = GameData.getUiElement(6);
                  // The trade list shown depends on mode, and its selection and scroll restart at
                  // 0.
                  GameScene.listKind = this.mode;
                  GameScene.subIndex = 0;
                  GameScene.menuScroll = 0;
                  break;
              }
            }
            break;
          default:
            if (this.bounds != null && this.bounds.isFinished()) {
              // When a timed animation ends, nextState in 0..1000 becomes the new state; any other
              // value kills the object.
              if (this.nextState >= 0 && this.nextState <= 1000) {
                this.offsetX = this.nextState;
                setPath(this.frames, -1, true, false);
              } else {
                this.dead = true;
              }
            } else {
              setPath(this.frames, this.timer, false, false);
            }
            break;
        }
        break;
      case 5:
        // A subtype 0 object is consumed as soon as tradeOpen is set, whatever its state. The flag
        // is cleared so only one object consumes it.
        if (this.subType == 0 && GameLoop.gameScreen.tradeOpen) {
          this.removed = true;
          GameData.queueTwo.addElement(GameScene.camera.mapId + "," + this.eventId);
          GameLoop.gameScreen.tradeOpen = false;
        }
        switch (this.offsetX) {
          case 0:
            setPathAt(this.frames, -1, false, 0, -1);
            // Because of short-circuit evaluation, handleInteract only runs, and its phase only
            // advances, while input is enabled and flyMode is 0.
            if (GameCanvas.inputEnabled && GameScene.world.flyMode == 0 && handleInteract() && !this.locked) {

              switch (this.subType) {
                case 0:
                  this.offsetX = 1;
                  // The panel is only shown when both param and value are positive. State 1 then
                  // waits for tradeOpen.
                  if (this.param > 0 && this.value > 0) {
                    GameLoop.gameScreen.inventoryPanel = GameData.getUiElement(this.param);
                  }
                  break;
                case 1:
                  // State 11 grants every reward once, then plays the opening animation until
                  // removal.
                  this.offsetX = 11;
                  int b , b1 = this.items.length;
                  for (b = 0; b < b1; b++) {
                    switch (this.items[b][0]) {
                      case 3:
                        int i = -1;
                        if (GameScene.world.addItems(2, this.items[b][1], this.items[b][2])) {
                          unnamed.Entity entity;
                          // Only goods of type 4 count toward an effect entry. The first entry
                          // with entry[1] == 2 and entry[2] equal to the goods id is used,
                          // counting into counts[entry[4]] up to the cap entry[3]. For example,
                          // entry {x, 2, 15, 3, 0} with counts[0] == 2 raises it to 3; at 3 it
                          // stays.
                          if ((entity = GameData.getGoodsDef(this.items[b][1])).type == 4) {

                            int n = GameScene.effects.size();
                            for (int i1 = 0; i1 < n; i1++) {
                              int[] entry = (int[])GameScene.effects.elementAt(i1);
                              if (entry[1] == 2 && entry[2] == entity.id) {
                                if (GameScene.counts[entry[4]] < entry[3]) {
                                  i = entry[4];
                                }


                                break;
                              }
                            }
                            if (i >= 0) {
                              GameScene.counts[i] = GameScene.counts[i] + 1;
                            }
                          }
                          GameScene.messages.addElement("获得物品：" + entity.name + "×" + this.items[b][2]);
                          break;
                        }
                        // addItems returned false, so a not-enough-space message replaces the gain
                        // message for this row.
                        GameScene.messages.addElement("背包空间不足");
                        break;

                      case 4:
                        if (GameScene.world.addItems(1, this.items[b][1], this.items[b][2])) {
                          ItemData itemData = GameData.getEquipDef(this.items[b][1]);
                          GameScene.messages.addElement("获得装备：" + itemData.name + "×" + this.items[b][2]);
                          break;
                        }
                        GameScene.messages.addElement("背包空间不足");
                        break;

                      case 99:
                          // Money is added without going through addItems, so it needs no
                          // inventory space.
                          GameScene.world.money += this.items[b][2];
                          GameScene.messages.addElement("获得金钱：" + this.items[b][2]);
                          break;
                    }




                  }
                  // The event is recorded after the loop whatever addItems returned for each row.
                  GameData.queueTwo.addElement(GameScene.camera.mapId + "," + this.eventId);
                  setPathAt(this.frames, 1, true, 11, -1);
                  break;
              }

            }
            break;


          case 1:
            switch (this.subType) {
              case 0:
                if (GameLoop.gameScreen.tradeOpen) {
                  this.removed = true;
                  GameData.queueTwo.addElement(GameScene.camera.mapId + "," + this.eventId);
                  GameLoop.gameScreen.tradeOpen = false;
                }
                break;
            }
            // Leaving the 30-pixel range returns to state 0 with stage reset, so the object can be
            // opened again.
            if (!isNear(GameScene.world, 30, false)) {
              this.offsetX = 0;
              this.stage = 0;
            }
            setPathAt(this.frames, -1, false, 0, -1);
            break;
          case 11:
            if (this.bounds != null && this.bounds.isFinished()) {
              // The opening animation has finished, so the next update() removes the object.
              this.removed = true;
            } else {
              setPathAt(this.frames, 1, false, 11, -1);
            }
            break;
        }
        break;
      case 6:

         switch (this.offsetX) {
        case 0:

          switch (this.mode) {

                case 0:
                  // A mode 0 portal fires only when it leads to a different map, the hero is
                  // within 20 pixels, input is on and the hero is not walking (offsetX 90).
                  if (GameScene.camera.mapId != this.value && GameCanvas.inputEnabled && isNear(GameScene.world, 20, false) && GameScene.world.offsetX != 90) {

                    advance();
                    if (this.stage == 2) {
                      // State 1 stops the portal firing again until the hero leaves its 20-pixel
                      // range.
                      this.offsetX = 1;
                      if (!this.locked) {
                        GameLoop.gameScreen.queuedMapId = this.value;
                      }
                    }
                  }
                  break;
          }
          break;
        case 1:
          if (!isNear(GameScene.world, 20, false)) {
            this.offsetX = 0;
            this.stage = 0;
          }
          break;
      }
        // Runs in every portal state, so the portal keeps its idle frame.
        setPathAt(this.frames, -1, false, 0, -1);
        break;

      case 7:
        setPath(this.frames, -1, false, false);
        break;
      case 9:
      case 99:
        switch (this.offsetX) {
          case 90:
            setPathAt(this.frames, -1, true, 1, this.facing);
            step(false, 1, false, 3);
            if (reachedTarget()) {
              this.offsetX = 0;
            }
            break;

          case 91:
            // walk while showing the opposite facing
            byte oppositeFacing = 0;
            // Swaps facings 0 with 1 and 2 with 3; any other facing shows 0.
            switch (this.facing) {
              case 0:
                oppositeFacing = 1;
                break;
              case 1:
                oppositeFacing = 0;
                break;
              case 2:
                oppositeFacing = 3;
                break;
              case 3:
                oppositeFacing = 2;
                break;
            }
            setPathAt(this.frames, -1, true, 1, oppositeFacing);
            step(false, 1, false, 3);
            if (reachedTarget()) {
              this.offsetX = 0;
            }
            break;

          case 0:
          case 11:
            setPath(this.frames, -1, true, false);
            // Kinds 9 and 99 start on proximity alone, without a prompt, but only while their aux
            // script exists and is not running and the object is alive.
            if (GameCanvas.inputEnabled && isNear(GameScene.world, 30, true) && GameScene.world.offsetX != 90 &&
                this.auxPart != null && !this.dead && !this.auxPart.running) {
              // Stops the hero's walk and re-applies its pose before the script takes its first
              // step.
              GameScene.world.offsetX = 0;
              GameScene.world.turn(-1, true);
              advance();
            }
            break;

          default:
            if (this.bounds != null && this.bounds.isFinished()) {
              if (this.nextState >= 0 && this.nextState <= 1000) {
                this.offsetX = this.nextState;
                setPath(this.frames, -1, true, false);

              } else {
                // Unlike kind 1, a kind 9 or 99 object that dies returns to its idle pose, so it
                // stays drawn until dead takes effect in draw().
                this.dead = true;
                this.offsetX = 0;
                setPath(this.frames, -1, true, false);
              }
            } else {
              setPath(this.frames, this.timer, false, false);
            }
            break;
        }
        break;
    }
    if (this.animation != null) {
      this.animation.play(-1);
    }
    updateState();
    // The camera follows this object only while visible is set.
    if (this.visible)
      GameScene.camera.scrollToward(this.pixelWidth, this.pixelX, this.facing);
  }

  /**
   * Enters a timed state. A duration of zero or less becomes -1 for setPath. For example,
   * strike(5, 2, 30, 0) plays state 5 for 30 with facing 2, and when the animation finishes the
   * default branch of update() moves to state 0.
   */
  protected final void strike(int state, int facing, int duration, int nextState) {

    this.offsetX = state;
    this.facing = facing;
    this.timer = (duration > 0) ? duration : -1;
    setPath(this.frames, this.timer, true, false);
    this.nextState = nextState;
  }

  /**
   * Kind 1 leaves the monsters list and kinds 4 to 7 leave the items list; kinds 9 and 99 are
   * removed from neither here.
   */
  protected final void removeFromScene() {
    switch (this.kind) {
      case 1:
        GameScene.monsters.removeElement(this);
        return;

      case 5:
      case 6:
      case 4:
      case 7:
        GameScene.items.removeElement(this);

        break;
    }
  }

  protected final void release() {
    this.items = null;
    if (this.frames != null) {
      int i = this.frames.length;
      // Each frame handle gives up its owner before the array is dropped.
      for (byte b = 0; b < i; b++) {
        if (this.frames[b] != null) {
          this.frames[b].releaseOwner();
          this.frames[b] = null;
        }
      }
      this.frames = null;
    }

  }

  /**
   * Sets a walk target in tiles: with tileSize 16, x = 96 and y = 40 give column 6 and row 2. The
   * non-reverse walk (90) sets its path here; the reverse walk (91) sets its path in the next
   * update().
   */
  protected final void advance(int x, int y, int facing, ScriptPlayer target, boolean ownsTarget, boolean reverse) {
    this.target = target;
    // cooldown and pathStep record the current cell as the walk's starting point.
    this.cooldown = cellWidth();
    this.pathStep = cellX();
    this.targetCol = x / GameScene.camera.tileSize;
    this.targetRow = y / GameScene.camera.tileSize;
    this.facing = facing;
    if (reverse) {
      this.offsetX = 91;
    } else {
      this.offsetX = 90;
      setPathAt(this.frames, -1, true, 1, this.facing);

    }
    this.ownsTarget = ownsTarget;
  }

  /**
   * Re-applies the current state and facing with a new duration, without changing state.
   */
  protected final void turn(int duration, boolean restart) {
    setPathAt(this.frames, duration, restart, this.offsetX, this.facing);
  }

}
