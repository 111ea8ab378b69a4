/*
 * Runs the load sequence chosen by GameLoop.menuMode and then brings the game screen up. Mode 1
 * loads game data and builds map and hero without restore; mode 2 discards any existing hero and
 * map and rebuilds both with restore; modes 3 and 4 replace only the map, and mode 4 keeps the
 * hero's position. Every accepted mode then resets scrolling, links the first active task to its
 * effect entry, switches to screen 20 and prepares banners and overlays. Control then goes to a
 * pending callback script, else the map script, else a fade-in that enables input here.
 */
package base;

import unnamed.GameData;
import unnamed.Note;
import unnamed.UiConstants;

public final class SceneController {
  public final void transition() {
    int b;
    int b1;
    int b2;
    // loadStep is 1 during loading; restart() raises it to 2 and mode 1 returns it to 0.
    GameLoop.loadStep = 1;
    GameLoop.gameScreen.sceneDone = false;
    switch (GameLoop.menuMode) {
      default:
        // Any other menuMode returns before anything is loaded, leaving sceneDone false.
        return;
      case 1:
        GameLoop.selectedIndex = 32;
        GameData.loadGameData();
        // nextMapId has to be set before ensureSetup(), which builds the map from it.
        GameLoop.gameScreen.nextMapId = GameData.loadedCount;
        ensureSetup(false);
        placePlayer(false);
        GameData.loadTasks();
        GameLoop.loadStep = 0;
        break;
      case 3:
      case 4:
        GameScene.release();
        GameLoop.selectedIndex = 21;
        restart((GameLoop.menuMode == 4));
        break;
      case 2:
        GameLoop.selectedIndex = 32;
        GameData.loadGameData();
        // Both objects are cleared first so ensureSetup() creates new ones with restore set.
        if (GameScene.world != null) {
          GameScene.world.release();
          GameScene.world = null;
        }
        if (GameScene.camera != null) {
          GameScene.camera.reset();
          GameScene.camera = null;
        }
        GameData.resetTasks();
        ensureSetup(true);
        GameScene.world.visible = true;
        GameScene.world.turn(-1, true);
        GameScene.camera.centerOn(GameScene.world.pixelWidth, GameScene.world.pixelX);
        GameScene.camera.scrollToward(GameScene.world.pixelWidth, GameScene.world.pixelX, GameScene.world.facing);
        break;
    }

    GameLoop.gameScreen.scrollX = 0;
    GameLoop.gameScreen.scrollY = 0;
    GameLoop.gameScreen.scrollCount = 0;

    Note note = null;
    b1 = GameData.tasks.length;
    for (b = 0; b < b1; b++) {
      // Only the first task with flag 1 is used.
      if (GameData.tasks[b].flag == 1) {
        note = GameData.tasks[b];
        break;
      }
    }

    if ((b2 = GameScene.effects.size()) > 0 && note != null) {
      b1 = b2;
      for (b = 0; b < b1; b++) {
        int[] entry;
        // An effect entry matches when entry[0] equals the task id; its fields 5 to 7 go to
        // setTouch.
        if ((entry = (int[])GameScene.effects.elementAt(b))[0] == note.id) {
          GameLoop.gameScreen.setTouch(entry[0], entry[5], entry[6], entry[7]);
          break;
        }
      }
    }

    GameLoop.setScreen(20);
    GameLoop.gameScreen.sceneDone = true;

    // Checked after setScreen(20), and everything below depends on both objects.
    if (GameLoop.gameScreen == null || GameScene.camera == null) {
      return;
    }

    GameLoop.gameScreen.rebuildList = true;
    GameLoop.gameScreen.requestSort(true, null);
    GameLoop.gameScreen.loadIcons();

    int i = GameScene.items.size();
    for (b = 0; b < i; b++) {
      Entity entity;
      if ((entity = (Entity)GameScene.items.elementAt(b)) instanceof Npc) {
        Npc npc;
        // The first kind 5, subtype 0 object with positive param and value sets selectedItem from
        // the equipment def of its value.
        if ((npc = (Npc)entity).kind == 5 && npc.subType == 0 && npc.param > 0 && npc.value > 0) {

          GameLoop.gameScreen.selectedItem = GameData.getEquipDef(npc.value);
          break;
        }
      }
    }

    GameLoop.gameScreen.overlay = GameData.getUiElement(7);
    GameLoop.gameScreen.bannerOffset = UiConstants.fontHeight;
    GameLoop.gameScreen.pulseUp = false;
    GameLoop.gameScreen.pulseDown = false;
    GameLoop.gameScreen.queuedMapId = 0;
    GameLoop.gameScreen.bannerFade = 0;
    GameLoop.gameScreen.pulseLocked = false;
    GameLoop.gameScreen.overlayTime = System.currentTimeMillis();

    GameScene.setLayoutsHidden(true);

    // A waiting callback with endMapScript set takes precedence over the map script. Input is only
    // enabled here when neither script runs.
    if (GameLoop.gameScreen.callback != null && GameLoop.gameScreen.endMapScript) {
      GameLoop.gameScreen.callback.waiting = false;
      GameLoop.gameScreen.callback.step();
      return;
    }

    if (GameScene.camera.mapScript != null) {
      GameScene.camera.mapScript.step();
      return;
    }

    GameLoop.gameScreen.startFade(0, null, 0);
    GameCanvas.inputEnabled = true;
  }

  private final void restart(boolean keepPosition) {
    GameScene.camera.reset();
    GameScene.camera = null;
    // transition() set loadStep to 1, so a restart leaves it at 2.
    GameLoop.loadStep++;

    // The new map reads the queued map id; keepPosition is passed through to it.
    GameScene.camera = new GameMap(GameLoop.gameScreen.nextMapId, false, keepPosition);
    HeroPlayer.refreshLinkedObjects();
    GameScene.world.targetSprite = null;
    placePlayer(keepPosition);
    GameScene.messages.removeAllElements();
    GameScene.rewards.removeAllElements();
    GameScene.world.mapMode = 0;
  }

  /**
   * Builds only what is missing, so objects that already exist are kept as they are.
   */
  private static void ensureSetup(boolean restore) {
    if (GameScene.camera == null) {
      GameScene.camera = new GameMap(GameLoop.gameScreen.nextMapId, restore, false);
    }
    if (GameScene.world == null) {
      GameScene.world = new HeroPlayer(restore);
    }
  }

  /**
   * With matchPrevious the player goes to the first mode 1 portal whose value is the map left last,
   * otherwise to the first mode 1 portal. If none matches, the position is left unchanged.
   */
  private static void moveToPortal(boolean matchPrevious) {

    int i = GameScene.items.size();
    for (int b = 0; b < i; b++) {
      // Scans in list order and stops at the first match, so with several qualifying portals the
      // earliest one wins.
      if (GameScene.items.elementAt(b) instanceof Npc) {
        Npc npc;
        if ((npc = (Npc)GameScene.items.elementAt(b)).kind == 6) {
          if (matchPrevious) {
            if (npc.mode == 1 && npc.value == GameLoop.gameScreen.previousMapId) {

              GameScene.world.placeAt(npc.pixelWidth, npc.pixelX, npc.facing);
              break;
            }
            continue;
          }
          if (npc.mode == 1) {
            GameScene.world.placeAt(npc.pixelWidth, npc.pixelX, npc.facing);
            break;
          }
        }
      }
    }
  }

  private final void placePlayer(boolean keepPosition) {
    if (keepPosition) {
      GameScene.world.placeAt(GameScene.world.pixelWidth, GameScene.world.pixelX, 0);
    } else {
      // Resetting to (0, 0) lets the check below tell whether a portal was found. For example,
      // with previousMapId 4 and a mode 1 portal of value 4 at (120, 200), the hero lands there;
      // if none matches, the first mode 1 portal is tried, and if there is none the hero stays at
      // (0, 0).
      GameScene.world.placeAt(0, 0, 0);

      moveToPortal(true);
      if (GameScene.world.pixelWidth <= 0 || GameScene.world.pixelX <= 0) {
        moveToPortal(false);
      }
    }
    GameScene.world.visible = true;
    // Every arrival resets the hero's state and flyMode, then the camera centres on the hero
    // before scrolling toward its facing.
    GameScene.world.setState(0);
    GameScene.world.flyMode = 0;
    GameScene.world.turn(-1, true);
    GameScene.camera.centerOn(GameScene.world.pixelWidth, GameScene.world.pixelX);
    GameScene.camera.scrollToward(GameScene.world.pixelWidth, GameScene.world.pixelX, GameScene.world.facing);
  }
}
