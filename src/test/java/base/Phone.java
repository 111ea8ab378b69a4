package base;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts base.MainMidlet in MicroEmulator without a window, as org.microemu.app.Headless does
 * (record stores in memory), and drives it with the key codes the phone sends. The game's classes
 * are loaded by MicroEmulator's own class loader, so its state is read by name.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    private static Phone current;
    private final ClassLoader loader;

    private Phone(ClassLoader loader) {
        this.loader = loader;
    }

    /** Stops the game a previous test started and starts a new one, showing its splash. */
    public static Phone start() {
        System.setProperty("java.awt.headless", "true");
        if (current != null) {
            current.stop();
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath",
                "target/classes", "base.MainMidlet"});
        current = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        current.waitFor("the splash", () -> current.get("base.MainMidlet", "splash") != null, 5000);
        return current;
    }

    /** Ends this game as the exit screen does, or has the platform destroy it before the loop runs. */
    private void stop() {
        set("base.GameLoop", "stopped", Boolean.TRUE);
        long end = System.currentTimeMillis() + 3000;
        while (get("base.MainMidlet", "midlet") != null && System.currentTimeMillis() < end) {
            sleep(50);
        }
        Object midlet = get("base.MainMidlet", "midlet");
        if (midlet != null) {
            try {
                MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        sleep(300);
    }

    /** Answers the splash's sound question with No and waits for the title screen. */
    public Phone toTitle() {
        waitFor("the sound question", () -> ((Number) get("base.MainMidlet", "splash.state")).intValue() == 1, 15000);
        press(SOFT_RIGHT);
        waitFor("the title screen", () -> screen() == 2, 15000);
        return this;
    }

    /** From the title: the main menu. */
    public Phone toMenu() {
        toTitle();
        press(FIRE);
        waitFor("the main menu", () -> screen() == 3, 5000);
        return this;
    }

    /** From the main menu: New Game, the whole intro, the loading screen and map 1. */
    public Phone toMap() {
        toMenu();
        press(FIRE);
        waitForMap(90000);
        sleep(1500);
        return this;
    }

    /** Waits until a map is shown, faded in and taking input. */
    public Phone waitForMap(int ms) {
        waitFor("input on the map", () -> screen() == 20 && Boolean.TRUE.equals(get("base.GameCanvas", "inputEnabled"))
                && Boolean.TRUE.equals(get("base.GameCanvas", "active")), ms);
        return this;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One press and release, each given time for the game loop to see it; once the loop runs, it
     * also waits (up to two seconds a frame) until the loop has begun two frames after the release:
     * the first takes the key, the second begins once the first is done. */
    public Phone press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(200);
        for (int frame = 0; frame < 2 && get("base.MainMidlet", "gameLoop") != null; frame++) {
            Object start = get("base.GameLoop", "frameStartTime");
            long end = System.currentTimeMillis() + 2000;
            while (start.equals(get("base.GameLoop", "frameStartTime")) && System.currentTimeMillis() < end) {
                sleep(10);
            }
        }
        return this;
    }

    public Phone press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
        return this;
    }

    public Phone hold(int keyCode, int ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        sleep(200);
        return this;
    }

    /** The platform pauses the MIDlet, as for a call. */
    public void pause() {
        MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) get("base.MainMidlet", "midlet")).pauseApp();
        sleep(300);
    }

    /** The platform starts the paused MIDlet again. */
    public void resume() {
        try {
            MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) get("base.MainMidlet", "midlet")).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        sleep(300);
    }

    /** The hero's x and y on the map (base.Entity keeps x in pixelWidth and y in pixelX). */
    public int heroX() {
        return getInt("base.GameScene", "world.pixelWidth");
    }

    public int heroY() {
        return getInt("base.GameScene", "world.pixelX");
    }

    /** Walks the hero with the arrow keys, first along x, then along y, until it is within 6
     * pixels of the point or stops moving. */
    public Phone walkTo(int x, int y) {
        walkAxis(true, x);
        walkAxis(false, y);
        return this;
    }

    private void walkAxis(boolean alongX, int target) {
        for (int tries = 0; tries < 40; tries++) {
            int now = alongX ? heroX() : heroY();
            int d = target - now;
            if (Math.abs(d) <= 6) {
                return;
            }
            int key = alongX ? (d > 0 ? RIGHT : LEFT) : (d > 0 ? DOWN : UP);
            hold(key, Math.max(35, Math.min(800, Math.abs(d) * 5)));
            if ((alongX ? heroX() : heroY()) == now) {
                return;
            }
        }
    }

    /** Walks next to the elder of map 1 (at 200, 150) and talks to him with 5. */
    public Phone talkToElder() {
        walkTo(210, 176);
        press(FIRE);
        return this;
    }

    /** The elder's whole first talk, answering his question with the left (yes) or right soft key,
     * and closing the message that follows the answer. */
    public Phone answerElder(int softKey) {
        talkToElder();
        press(FIRE, 2);
        press(softKey);
        sleep(500);
        press(FIRE);
        return this;
    }

    /** From map 1: walks south through the gap in the wall into the portal at (240, 590), and
     * waits until map 2 (Demon Hall) has faded in and takes input. */
    public Phone toDemonHall() {
        long end = System.currentTimeMillis() + 40000;
        while (!holds(() -> getInt("base.GameScene", "camera.mapId") == 2) && System.currentTimeMillis() < end) {
            walkTo(240, heroY() < 320 ? 300 : heroY()).walkTo(240, 590);
            sleep(300);
        }
        waitFor("map 2", () -> getInt("base.GameScene", "camera.mapId") == 2, 20000);
        return waitForMap(10000);
    }

    /** The first monster on the map that is alive and not respawning, or null. */
    public Object liveMonster() {
        java.util.Vector npcs = (java.util.Vector) get("base.GameScene", "npcs");
        for (int i = 0; i < npcs.size(); i++) {
            Object m = npcs.elementAt(i);
            if (m.getClass().getName().equals("base.Monster") && !(Boolean) fieldOf(m, "dead")
                    && ((Integer) fieldOf(m, "state")).intValue() == 0) {
                return m;
            }
        }
        return null;
    }

    /** Walks up to a live monster and strikes it with 5 until the hero's score (its kills) grows. */
    public Phone killOne() {
        int kills = getInt("base.GameScene", "world.score");
        long end = System.currentTimeMillis() + 60000;
        while (getInt("base.GameScene", "world.score") == kills) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no kill within a minute");
            }
            Object m = liveMonster();
            if (m == null) {
                sleep(500);
                continue;
            }
            int mx = ((Integer) fieldOf(m, "pixelWidth")).intValue();
            int my = ((Integer) fieldOf(m, "pixelX")).intValue();
            walkTo(mx + (heroX() < mx ? -24 : 24), my);
            hold(heroX() < mx ? RIGHT : LEFT, 35);
            press(FIRE, 4);
        }
        return this;
    }


    /** The first base.Npc of this kind and subtype among the map's objects (GameScene.items), or
     * null: kind 5 subtype 0 is the one-item vendor, subtype 1 a chest. */
    public Object mapNpc(int kind, int subType) {
        java.util.Vector items = (java.util.Vector) get("base.GameScene", "items");
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            if (o.getClass().getName().equals("base.Npc") && ((Number) fieldOf(o, "kind")).intValue() == kind
                    && ((Number) fieldOf(o, "subType")).intValue() == subType) {
                return o;
            }
        }
        return null;
    }

    /** The text of the open message box (GameScene.showMessage), or "" with none. */
    public String message() {
        String[] lines = (String[]) get("base.GameLoop", "gameScreen.messageLines");
        return lines == null ? "" : String.join("", lines);
    }

    /** A field of a game object, by name. */
    public static Object fieldOf(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Fills the hero's bag to its capacity (UiConstants.bagCapacity, 160) with spare clothes, as long
     * play would. */
    @SuppressWarnings("unchecked")
    public Phone fillBag() {
        java.util.Vector bag = (java.util.Vector) get("base.GameScene", "world.inventory");
        while (bag.size() < 160) {
            bag.addElement(new short[] {1, 6, 1});
        }
        return this;
    }

    /** A count of goods (kind 2) or equipment (kind 1) in the hero's bag. */
    public int bagCount(int kind, int id) {
        int total = 0;
        java.util.Vector bag = (java.util.Vector) get("base.GameScene", "world.inventory");
        for (int i = 0; i < bag.size(); i++) {
            short[] item = (short[]) bag.elementAt(i);
            if (item[0] == kind && item[1] == id) {
                total += kind == 2 ? item[2] : 1;
            }
        }
        return total;
    }

    public int screen() {
        return ((Integer) get("base.GameLoop", "screenId")).intValue();
    }

    /** A static field of a game class, followed along a dotted path of fields, or null on the way. */
    public Object get(String className, String path) {
        Object o = null;
        try {
            Class c = Class.forName(className, true, loader);
            for (String name : path.split("\\.")) {
                o = field(o == null ? c : o.getClass(), name).get(o);
                if (o == null) {
                    return null;
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public int getInt(String className, String path) {
        return ((Number) get(className, path)).intValue();
    }

    /** Sets a static field, or a field of the object at the end of a dotted path. */
    public void set(String className, String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            Object owner = dot < 0 ? null : get(className, path.substring(0, dot));
            Class c = owner == null ? Class.forName(className, true, loader) : owner.getClass();
            field(c, path.substring(dot + 1)).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the object at the end of a dotted path, or a static one. */
    public Object call(String className, String path, String method, Object... args) {
        try {
            Object owner = path == null ? null : get(className, path);
            return invoke(owner, owner == null ? Class.forName(className, true, loader) : owner.getClass(), method, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of a game object. */
    public static Object callOn(Object owner, String method, Object... args) {
        return invoke(owner, owner.getClass(), method, args);
    }

    private static Object invoke(Object owner, Class type, String method, Object... args) {
        try {
            for (Class c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(owner, args);
                    }
                }
            }
            throw new AssertionError("no method " + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Condition {
        boolean holds();
    }

    /** Whether the condition holds; a value the game has not built yet, or rebuilds while it is
     * read (a null on the way, a list that shrinks under the reader), counts as not yet. */
    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    public void waitFor(String what, Condition condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen "
                        + get("base.GameLoop", "screenId") + ")");
            }
            sleep(50);
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
