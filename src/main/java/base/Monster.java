/*
 * Runs one map monster: it is built from a data stream, then each frame update() drives a state
 * machine keyed on offsetX and draw() paints its sprites relative to GameScene.camera. The state
 * field tracks life: 0 is normal play, 1 is set when health reaches zero, and 2 follows the death
 * animation and lasts until respawnSeconds have passed and the monster resets at its home point.
 * update() picks a speed and loop count for the current action, then shared code after its switch
 * advances the animation through setPath and moves the monster through step. Damage comes in
 * through receiveHit and through the timed order effect into reduceStat. It goes out through
 * hitPlayer, either when the body sprite touches the player or when a projectile tracked in
 * effectX and effectY reaches them.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.ObjectHandle;
import unnamed.Enemy;
import unnamed.Frame;
import unnamed.GameData;
import unnamed.Scene;
import unnamed.TimedValue;
import unnamed.Util;

public final class Monster extends Actor {
    /**
     * Spawn point, copied from the position read in the constructor. Respawn restores pixelWidth
     * and pixelX from homeX and homeY, and checkAggro measures wandering distance from them.
     */
    private int homeX;

    private int homeY;

    /**
     * Whole seconds the monster stays in state 2 before update() restores its health and moves it
     * home.
     */
    private int respawnSeconds;

    /**
     * Set true at the start of each update() and false when the monster is off screen, has no
     * template, or is waiting to respawn. draw() paints nothing while it is false.
     */
    public boolean active;

    /**
     * Shared per-kind data looked up by id. It supplies base stats, speeds, ranges, drops and
     * skills. After release() nulls it, update() takes the off-screen path and draw() returns
     * early.
     */
    public Enemy template;

    /**
     * Current stat values, one per entry of GameData.activeSlotsKindTwo, seeded from
     * template.baseStats. The slot found for code 4 is treated as health throughout this class.
     */
    public int[] stats;

    /**
     * Pixels the current projectile has travelled. It grows by 3 per flight step and is compared
     * against template.attackRange.
     */
    private int stepCount;

    /**
     * Timed effect on this monster. While it is non-null, slot 4 freezes movement, slot 4 or 6
     * blocks sight checks, and it is cleared once effectCount seconds have passed since
     * effectStartTime.
     */
    public Frame order;

    /**
     * Duration in seconds of order. A value of zero or less means the expiry test in update()
     * never fires.
     */
    public int effectCount;

    public long effectStartTime;

    /**
     * Number of once-per-second damage ticks already applied for order. The next tick is due once
     * more than (effectLevel + 1) seconds have passed.
     */
    private int effectLevel;

    /**
     * True once the player came within sight range or after recovering from a hit. It selects the
     * pursuit branch of action 1.
     */
    private boolean chasing;

    /**
     * Sprite taken from order's steps while order is set. It is cleared together with order.
     */
    private Animation auraEffect;

    /**
     * Sprite of a self-heal skill. While it is non-null, update() refreshes it and attempts no new
     * heal.
     */
    private Animation statusEffect;

    /**
     * Hit spark taken from GameData.hitSprites. The hit-reaction actions replay it until it
     * finishes, then null it.
     */
    private Animation actionEffect;

    /**
     * Frames spent inside the wandering box. At 50 the monster picks a new random facing and the
     * count restarts.
     */
    private int idleCount;

    /**
     * Half-width of the square around home inside which checkAggro lets the monster wander. Zero
     * or less keeps it standing.
     */
    private int aggroRange;

    public int state;

    /**
     * Time the death animation finished. The respawn wait is measured from it.
     */
    private long stateStartTime;

    /**
     * Time the last attack completed. Pursuit attacks wait until more than one second has passed
     * since it. It is zeroed when order expires, so the next attack is not delayed.
     */
    private long lastMoveTime;

    /**
     * Speed handed to step during action 9, taken from receiveHit's wait argument.
     */
    private int waitTime;

    /**
     * Projectile progress: 0 while flying, 1 on a hit, 2 past attackRange.
     */
    private int pathStatus;

    /**
     * Stops one swing of a close attack from dealing damage twice. It is reset when the swing
     * animation finishes.
     */
    private boolean pathDone;

    /**
     * Reads one monster record. GameData.getActor must already resolve the id, because the
     * template's base stats are copied right away.
     */
    public Monster(final DataInputStream in) throws IOException {
        // Fields are read in the stream's order. The first short is the template id and is kept in
        // id. Changing the read order would misalign every later value.
        this.id = in.readShort();
        this.respawnSeconds = in.readShort();
        this.aggroRange = in.readByte();
        // readParts consumes bytes in the middle of the record, so it must stay between the range
        // byte and the two position shorts.
        this.readParts(in);
        this.pixelWidth = in.readShort();
        this.pixelX = in.readShort();
        // This byte is read only to keep the stream aligned; its value is discarded.
        in.readByte();
        // The position just read becomes the home point used by respawn and checkAggro.
        this.homeX = this.pixelWidth;
        this.homeY = this.pixelX;
        this.facing = -1;
        this.template = GameData.getActor((short) this.id, false);
        // stats gets one slot per GameData.activeSlotsKindTwo entry, so the indexes later returned
        // by indexOfByte on that array line up with it.
        final int count = GameData.activeSlotsKindTwo.length;
        this.stats = new int[count];
        for (int n = 0; n < count; ++n) {
            this.stats[n] = this.template.baseStats[n];
        }
        // popups holds TimedValue damage numbers that drawPopups paints above the monster.
        this.popups = new Vector<>();
        this.state = 0;
        this.active = false;
        // The monster starts solid in action 1 with a random facing. turn then applies that action
        // and facing to the sprite, so the first frame has something to draw.
        this.solid = true;
        this.offsetX = 1;
        this.facing = Util.randomInt(0, 3);
        this.turn(-1, true);
    }

    /**
     * Paints nothing while the monster is dead, inactive, in state 2 or without a template.
     * Otherwise it paints popups, then the body, status sprite and projectile, then the aura, the
     * hit spark and the overhead animation, all at one screen position.
     */
    public final void draw(final Graphics g) {
        if (this.dead) {
            return;
        }
        if (!this.active || this.state == 2 || this.template == null) {
            return;
        }
        // Screen position is world position minus the camera offset. Every sprite below uses it
        // except the projectile, which keeps its own world coordinates in effectX and effectY.
        final int screenX = this.pixelWidth - GameScene.camera.cameraX;
        final int screenY = this.pixelX - GameScene.camera.cameraY;
        this.drawPopups(g, screenX, screenY, 0);
        // the projectile is drawn behind the monster only when it faces direction 0
        if (this.facing == 0) {
            // The projectile is drawn only in state 0, so it disappears once a lethal hit sets
            // state 1.
            if (this.effectAnim != null && this.state == 0) {
                final int projectileScreenX = this.effectX - GameScene.camera.cameraX;
                final int projectileScreenY = this.effectY - GameScene.camera.cameraY;
                this.effectAnim.draw(g, projectileScreenX, projectileScreenY);
            }
            if (this.bounds != null) {
                // bounds.flip is refreshed from imageIndex right before each draw of the body
                // sprite.
                this.bounds.flip = this.imageIndex;
                this.bounds.draw(g, screenX, screenY);
            }
            if (this.statusEffect != null) {
                this.statusEffect.draw(g, screenX, screenY);
            }
        }
        else {
            if (this.bounds != null) {
                this.bounds.flip = this.imageIndex;
                this.bounds.draw(g, screenX, screenY);
            }
            if (this.statusEffect != null) {
                this.statusEffect.draw(g, screenX, screenY);
            }
            if (this.effectAnim != null && this.state == 0) {
                final int projectileScreenX = this.effectX - GameScene.camera.cameraX;
                final int projectileScreenY = this.effectY - GameScene.camera.cameraY;
                this.effectAnim.draw(g, projectileScreenX, projectileScreenY);
            }
        }
        // Aura and hit spark are painted after the body in both facing branches, so they always
        // sit on top of it.
        if (this.auraEffect != null) {
            this.auraEffect.draw(g, screenX, screenY);
        }
        if (this.actionEffect != null) {
            this.actionEffect.draw(g, screenX, screenY);
        }
        if (this.animation != null && this.bounds != null) {
            // The overhead animation is raised by bounds.findHeight(2) plus 10 pixels. With a
            // height of 30, it is drawn 40 pixels above the monster's screen y.
            final int overheadLift = this.bounds.findHeight(2) + 10;
            this.animation.draw(g, screenX, screenY - overheadLift);
        }
    }

    /**
     * Returns the wandering speed for action 1. It returns 1 while the monster is within
     * aggroRange of home on both axes and 0 otherwise. With aggroRange 40 and home (100, 100),
     * position (130, 95) gives distances 30 and 5, both under 40, so the result is 1. Leaving the
     * box, or having no positive range, resets offsetX to 1, zeroes idleCount and replays the idle
     * animation.
     */
    private int checkAggro() {
        int n = 0;
        if (this.template != null) {
            final int abs = Math.abs(this.pixelWidth - this.homeX);
            final int abs2 = Math.abs(this.pixelX - this.homeY);
            if (this.aggroRange > 0) {
                if (abs < this.aggroRange && abs2 < this.aggroRange) {
                    // The check comes before the increment, so the random turn happens on the 51st
                    // consecutive frame inside the box.
                    if (this.idleCount >= 50) {
                        this.facing = Util.randomInt(0, 3);
                        this.idleCount = 0;
                        this.setPath(this.template.effects, -1, true, true);
                    }
                    n = 1;
                    ++this.idleCount;
                }
                else {
                    this.offsetX = 1;
                    this.idleCount = 0;
                    this.setPath(this.template.effects, -1, true, true);
                }
            }
            else {
                this.idleCount = 0;
                this.offsetX = 1;
                this.setPath(this.template.effects, -1, true, true);
            }
        }
        return n;
    }

    /**
     * Damage is the template's base attack times 10 divided by the player's adjusted stat for code
     * 1, using integer division and never less than 1. Attack 12 against 40 gives 120 / 40 = 3.
     * Attack 3 against 40 gives 0, which is raised to 1.
     */
    private void hitPlayer() {
        final int attackIndex = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 0);
        final int attack = this.template.baseStats[attackIndex];
        int defence = GameScene.world.adjustedStat((byte) 1);
        // A zero divisor becomes 1, so the division cannot throw ArithmeticException.
        if (defence == 0) {
            defence++;
        }
        int damage = attack * 10 / defence;
        if (damage <= 0) {
            damage = 1;
        }
        GameScene.world.takeHit(damage);
    }

    /**
     * Applies damage to health only in state 0 and only while health is above zero, so extra hits
     * on a dying monster change nothing and show no popup.
     */
    private void reduceStat(final int damage) {
        final int hpIndex = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
        if (this.stats[hpIndex] <= 0) {
            return;
        }
        switch (this.state) {
            case 0: {
                // Health is clamped at 0. On reaching it, the monster enters state 1 and action 11
                // with the death animation played once, drops any order effect, adds one to the
                // world score and records the kill through countHit.
                this.stats[hpIndex] -= damage;
                if (this.stats[hpIndex] <= 0) {
                    this.stats[hpIndex] = 0;
                    this.offsetX = 11;
                    this.state = 1;
                    this.setPathAt(this.template.effects, 1, true, 11, -1);
                    if (this.order != null) {
                        this.order = null;
                        this.auraEffect = null;
                        this.lastMoveTime = 0L;
                        this.effectCount = 0;
                        this.effectLevel = 0;
                    }
                    ++GameScene.world.score;
                    this.countHit(this.template.enemyId);
                }
                // Every accepted hit, including the lethal one, adds a popup with the negative
                // damage. It copies GameScene.world.critical into done.
                final TimedValue e = new TimedValue();
                e.timestamp = System.currentTimeMillis();
                e.min = 0;
                e.value = -damage;
                e.done = GameScene.world.critical;
                this.popups.addElement(e);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Non-positive damage is ignored. An unforced hit lands only when Util.randomInt(0, 100) is
     * above 20; a forced hit always lands and skips the random damage bonus.
     */
    public final void receiveHit(final int damage, final int action, final int wait, final int direction, final boolean forced) {
        if (damage > 0) {
            final int roll = Util.randomInt(0, 100);
            if (roll > 20 || forced) {
                if (direction != -1) {
                    // A direction of -1 leaves facing unchanged. Any other direction is passed
                    // through Util.swapDirection.
                    this.facing = Util.swapDirection(direction);
                }
                // action becomes the reaction action code run by update(), and wait is the speed
                // that action 9 later hands to step.
                this.offsetX = action;
                this.waitTime = wait;
                // Unforced damage gains Util.randomInt(0, 5) percent. Damage 40 with a roll of 3
                // gives 103 * 40 / 100 = 41.
                int amount = (Util.randomInt(0, 5) + 100) * damage / 100;
                if (forced) {
                    amount = damage;
                }
                this.reduceStat(amount);
                final int hitIndex;
                if (GameScene.world.critical) {
                    hitIndex = 1;
                }
                else {
                    hitIndex = 0;
                }
                // The hit spark uses index 1 when the world's critical flag is set and index 0
                // otherwise. It is played once.
                this.actionEffect = GameData.hitSprites[hitIndex];
                this.actionEffect.play(1);
                return;
            }
            // missed: show a zero popup
            final TimedValue e = new TimedValue();
            e.timestamp = System.currentTimeMillis();
            e.min = 0;
            e.value = 0;
            this.popups.addElement(e);
        }
    }

    /**
     * Runs once per frame. Off screen or without a template, the monster drops its sprites and
     * becomes inactive. On screen it handles the respawn wait, then the action switch on offsetX,
     * then shared movement, self-heal, order timing and the overhead animation, and finally
     * updateState.
     */
    public final void update() {
        this.active = true;
        final int screenX = this.pixelWidth - GameScene.camera.cameraX;
        final int screenY = this.pixelX - GameScene.camera.cameraY;
        // The on-screen test allows a 48-pixel margin on the left and top. It also accepts screen
        // x up to 288 and screen y up to 368.
        if (screenX >= -48 && screenY >= -48 && screenX <= 288 && screenY <= 368 && this.template != null) {
            // state 2: dead, waiting to respawn at the home position
            if (this.state == 2) {
                // While waiting, sprites are cleared every frame and active is forced back to
                // false, so draw() paints nothing.
                this.bounds = null;
                this.effectAnim = null;
                this.animation = null;
                this.active = false;
                // Elapsed time is truncated to whole seconds. With respawnSeconds 5, the reset
                // happens on the first frame at least 5000 ms after stateStartTime.
                final int elapsed = (int) ((System.currentTimeMillis() - this.stateStartTime) / 1000L);
                if (elapsed >= this.respawnSeconds) {
                    final int hpIndex = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
                    // Only the health slot is restored from the template. Other entries of stats
                    // keep their current values.
                    this.stats[hpIndex] = this.template.baseStats[hpIndex];
                    this.pixelWidth = this.homeX;
                    this.pixelX = this.homeY;
                    this.state = 0;
                    this.stateStartTime = 0L;
                    this.chasing = false;
                    this.animation = null;
                    this.order = null;
                    this.effectCount = 0;
                    this.effectStartTime = 0L;
                    this.offsetX = 1;
                    this.facing = Util.randomInt(0, 3);
                    this.turn(-1, true);
                }
                return;
            }
            // A non-solid monster is held in action 0 and returns before any behaviour, order
            // timing or updateState.
            if (!this.solid) {
                this.offsetX = 0;
                this.setPath(this.template.effects, -1, true, false);
                return;
            }
            // Behaviour runs only while GameCanvas.inputEnabled is set and GameCanvas.itemCount is
            // zero or less. Otherwise the else branch below only discards the projectile before
            // updateState.
            if (!this.dead && GameCanvas.inputEnabled && GameCanvas.itemCount <= 0) {
                // speed is handed to step after the switch. loops is the loop count given to
                // setPath, and it stays -1 unless the action sets 1.
                int speed = 1;
                int loops = -1;
                switch (this.offsetX) {
                    // Non-solid monsters have already returned above, so action 0 always falls
                    // through into action 1.
                    case 0:
                        if (!this.solid) {
                            speed = 0;
                            break;
                        }
                    case 1:
                        // With world.flyMode 1, the monster only wanders. In state 0 its health is
                        // also restored to the template maximum every frame.
                        if (GameScene.world.flyMode == 1) {
                            if (this.state == 0) {
                                final int hpIndex = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
                                final int maxHp = this.template.baseStats[hpIndex];
                                if (this.stats[hpIndex] < maxHp) {
                                    this.stats[hpIndex] = maxHp;
                                }
                                speed = this.checkAggro();
                            }
                        }
                        else {
                            // Otherwise the monster looks for the player first. Out of sight, it
                            // wanders unless an order with slot 4 holds it still.
                            if (!this.chasing) {
                                this.checkPlayerInRange();
                            }
                            if (!this.chasing) {
                                if (this.order != null && this.order.slot == 4) {
                                    speed = 0;
                                }
                                else {
                                    speed = this.checkAggro();
                                }
                            }
                            else {
                                // In pursuit it moves at template.speed. It may attack only once
                                // more than one second has passed since lastMoveTime, and until
                                // then it stands still.
                                speed = this.template.speed;
                                if (System.currentTimeMillis() - this.lastMoveTime > 1000L) {
                                    // Without a positive attack range, the monster attacks when
                                    // isNear finds the player within 18. It turns toward the first
                                    // direction from directionsTo and starts action 2, played
                                    // once.
                                    if (this.template.attackRange <= 0) {
                                        if (this.isNear(GameScene.world, 18, true)) {
                                            this.facing = this.directionsTo(GameScene.world.pixelWidth, GameScene.world.pixelX)[0];
                                            this.offsetX = 2;
                                            loops = 1;
                                        }
                                        else {
                                            this.checkPlayerInRange();
                                        }
                                    }
                                    else {
                                        final int range;
                                        // A rangeState result of 0 rechecks sight, and 2 negates
                                        // speed so step moves the monster the other way. Any other
                                        // value stops it, turns it to the player and starts action
                                        // 2 with animation code 8, so a projectile is fired on the
                                        // next frame.
                                        switch (range = this.rangeState(GameScene.world, this.template.attackRange)) {
                                            case 0: {
                                                this.checkPlayerInRange();
                                                break;
                                            }
                                            case 2:
                                                speed = -speed;
                                                break;
                                            default:
                                                speed = 0;
                                                this.facing = this.directionsTo(GameScene.world.pixelWidth, GameScene.world.pixelX)[0];
                                                this.offsetX = 2;
                                                this.setPathAt(this.template.effects, 1, true, 8, this.facing);
                                                loops = 1;
                                                break;
                                        }
                                    }
                                }
                                else {
                                    speed = 0;
                                }
                            }
                        }
                        break;
                    // Attack action. It never moves the monster, and its animation plays once.
                    case 2:
                        speed = 0;
                        loops = 1;
                        if (this.template.attackRange > 0) {
                            // For ranged templates, the first frame spawns the projectile at the
                            // monster's own position with sprite code 12 and resets the flight
                            // counters. Later frames fly it through updateProjectile.
                            if (this.effectAnim == null) {
                                this.effectX = this.pixelWidth;
                                this.effectY = this.pixelX;
                                this.stepCount = 0;
                                this.pathStatus = 0;
                                this.effectAnim = GameData.updateSprite(this.template.effects, this.effectAnim, 1, true, 12, this.facing, true);
                                break;
                            }
                            this.updateProjectile();
                            break;
                        }
                        // For close attacks, a finished swing returns to action 1 and stamps
                        // lastMoveTime, which starts the one-second wait before the next attack.
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.offsetX = 1;
                            this.lastMoveTime = System.currentTimeMillis();
                            this.pathDone = false;
                            break;
                        }
                        // Damage is dealt on the first frame the body sprite touches the player.
                        // pathDone then blocks further hits from the same swing.
                        if (!this.pathDone && this.touches(GameScene.world, this.bounds, this.pixelWidth, this.pixelX, true)) {
                            this.hitPlayer();
                            this.pathDone = true;
                        }
                        break;
                    // Hit reaction. step uses waitTime as speed. Once the hit spark has finished,
                    // or if there is none, afterHit chooses between resuming pursuit and dying.
                    case 9:
                        this.setPathAt(this.template.effects, -1, true, 9, this.facing);
                        speed = this.waitTime;
                        loops = 1;
                        if (this.actionEffect != null) {
                            if (this.actionEffect.isFinished()) {
                                this.afterHit();
                                this.actionEffect = null;
                                break;
                            }
                            this.actionEffect.play(1);
                            break;
                        }
                        this.afterHit();
                        break;
                    // Death: when the once-played death animation finishes, the monster enters
                    // state 2, stamps stateStartTime, clears popups and sprites, and pays out its
                    // drops.
                    case 11:
                        speed = 0;
                        loops = 1;
                        if (this.bounds != null && this.bounds.isFinished()) {
                            this.stateStartTime = System.currentTimeMillis();
                            this.state = 2;
                            this.popups.removeAllElements();
                            this.bounds = null;
                            this.animation = null;
                            this.effectAnim = null;
                            int collected = 0;
                            final int length = this.template.dropKinds.length;
                            // Drops of kind 0 pass their dropIds entry to gainExp at once. If any
                            // other kind is listed, GameScene.dropLoot handles the template. Three
                            // entries with one of kind 0 give collected 1, so dropLoot runs; if
                            // all are kind 0, it does not.
                            for (int i = 0; i < length; i++) {
                                switch (this.template.dropKinds[i]) {
                                    case 0:
                                        GameScene.world.gainExp(this.template.dropIds[i]);
                                        collected++;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (length > collected) {
                                GameScene.dropLoot(this.template);
                            }
                        }
                        break;
                    case 21:
                        // Each frame in state 0, the monster moves toward the player by up to 6
                        // pixels through moveRelativeToPlayer instead of step, since speed is 0.
                        if (this.state == 0) {
                            speed = 0;
                            this.setPathAt(this.template.effects, -1, true, 1, this.facing);
                            this.moveRelativeToPlayer(0, 6);
                        }
                        break;
                    case 22:
                        // This backs away from the player by up to 12 pixels. When a spark is
                        // present, afterHit runs in the same frame and switches the action to 1 or
                        // 11.
                        if (this.state == 0) {
                            speed = 0;
                            this.setPathAt(this.template.effects, -1, true, 1, this.facing);
                            this.moveRelativeToPlayer(1, 12);
                        }
                        if (this.actionEffect != null) {
                            if (this.actionEffect.isFinished()) {
                                this.actionEffect = null;
                            }
                            else {
                                this.actionEffect.play(1);
                            }
                            this.afterHit();
                        }
                        break;
                    case 23: {
                        // pushed away from the player along the player's facing axis
                        final int step = 4;
                        final int direction = this.directionToPlayer(false);
                        switch (GameScene.world.facing) {
                            case 0:
                            case 1:
                                switch (direction) {
                                    case 0:
                                    case 3:
                                    case 4:
                                    case 5:
                                        if (this.tryMove(true, 1, true, 3, step) == 9) {
                                            this.pixelWidth += step;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 6:
                                    case 7:
                                        if (this.tryMove(true, 1, true, 2, step) == 9) {
                                            this.pixelWidth -= step;
                                        }
                                        break;
                                    default:
                                        switch (direction) {
                                            case 0:
                                                if (this.tryMove(true, 1, true, 3, step) == 9) {
                                                    this.pixelWidth += step;
                                                }
                                                break;
                                            case 1:
                                                if (this.tryMove(true, 1, true, 2, step) == 9) {
                                                    this.pixelWidth -= step;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                }
                                break;
                            case 2:
                            case 3:
                                switch (direction) {
                                    case 0:
                                    case 2:
                                    case 5:
                                    case 7:
                                        if (this.tryMove(true, 1, true, 0, step) == 9) {
                                            this.pixelX -= step;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                    case 4:
                                    case 6:
                                        if (this.tryMove(true, 1, true, 1, step) == 9) {
                                            this.pixelX += step;
                                        }
                                        break;
                                    default:
                                        switch (direction) {
                                            case 2:
                                                if (this.tryMove(true, 1, true, 0, step) == 9) {
                                                    this.pixelX -= step;
                                                }
                                                break;
                                            case 3:
                                                if (this.tryMove(true, 1, true, 1, step) == 9) {
                                                    this.pixelX += step;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        speed = 0;
                        loops = 1;
                        if (this.actionEffect != null) {
                            if (this.actionEffect.isFinished()) {
                                this.afterHit();
                                this.actionEffect = null;
                                break;
                            }
                            this.actionEffect.play(1);
                            break;
                        }
                        this.afterHit();
                        break;
                    }
                    // Scripted walk set up by advance(). The monster steps at template.speed until
                    // reachedTarget, then drops to action 0.
                    case 90: {
                        this.setPathAt(this.template.effects, -1, false, 1, this.facing);
                        this.step(true, 1, false, this.template.speed);
                        if (this.reachedTarget()) {
                            this.offsetX = 0;
                        }
                        break;
                    }
                    case 91: {
                        // walking backwards: show the opposite facing
                        int shownFacing = 0;
                        // Facings outside 0 to 3 leave shownFacing at 0.
                        switch (this.facing) {
                            case 0:
                                shownFacing = 1;
                                break;
                            case 1:
                                shownFacing = 0;
                                break;
                            case 2:
                                shownFacing = 3;
                                break;
                            case 3:
                                shownFacing = 2;
                                break;
                            default:
                                break;
                        }
                        // Only the animation uses shownFacing. facing itself is unchanged.
                        this.setPathAt(this.template.effects, -1, false, 1, shownFacing);
                        this.step(true, 1, false, this.template.speed);
                        if (this.reachedTarget()) {
                            this.offsetX = 0;
                        }
                        break;
                    }
                    default:
                        if (this.bounds != null && this.bounds.isFinished()) {
                            // A finished scripted action chains to nextState when it is between
                            // 0 and 1000. Otherwise the monster is marked dead, which stops both
                            // drawing and behaviour.
                            if (this.nextState >= 0 && this.nextState <= 1000) {
                                this.offsetX = this.nextState;
                                this.setPath(this.template.effects, -1, true, true);
                                break;
                            }
                            this.dead = true;
                            break;
                        }
                        // Until it finishes, the scripted animation keeps playing with the loop
                        // count that strike() stored in timer.
                        this.setPath(this.template.effects, this.timer, true, true);
                        break;
                }
                // Shared per-frame step, skipped once the monster has entered state 2 this frame.
                if (this.state != 2) {
                    // A projectile still in flight keeps moving after the monster leaves action 2.
                    // Action 2 advances it itself, so this check avoids moving it twice in one
                    // frame.
                    if (this.offsetX != 2 && this.template.attackRange > 0 && this.effectAnim != null) {
                        this.updateProjectile();
                    }
                    // An order with slot 4 pins the monster in action 0 and ends pursuit.
                    // Otherwise the animation advances with this frame's loops and step moves the
                    // monster by speed, which may be negative.
                    if (this.order != null && this.order.slot == 4) {
                        this.offsetX = 0;
                        this.chasing = false;
                        this.setPathAt(this.template.effects, -1, true, this.offsetX, this.facing);
                    }
                    else {
                        this.setPath(this.template.effects, loops, true, true);
                        this.step(true, 1, true, speed);
                    }
                    if (this.actionEffect != null) {
                        if (this.actionEffect.isFinished()) {
                            this.actionEffect = null;
                        }
                        else {
                            this.actionEffect.refresh();
                        }
                    }
                }
                // self-healing skills below the template's health threshold
                if (this.template.healPercent > 0 && this.template.skills != null && this.template.skills.length > 0) {
                    if (this.statusEffect != null) {
                        if (this.statusEffect.isFinished()) {
                            this.statusEffect = null;
                        }
                        else {
                            this.statusEffect.refresh();
                        }
                    }
                    else {
                        final int hpIndex = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
                        final int maxHp = this.template.baseStats[hpIndex];
                        // A heal starts when health falls below healPercent of maximum, computed
                        // as healPercent * maxHp / 100. With maxHp 200 and healPercent 30, the
                        // threshold is 60.
                        if (this.stats[hpIndex] < this.template.healPercent * maxHp / 100) {
                            final int length = this.template.skills.length;
                            for (int i = 0; i < length; i++) {
                                final Scene skill;
                                // Only the first skill with layer 1 is used. Its loopCount acts as
                                // a frame cooldown: while above zero it is decremented and no heal
                                // happens, and after a heal it is reset to rewardValue.
                                if ((skill = this.template.skills[i]).layer == 1) {
                                    if (skill.loopCount > 0) {
                                        skill.loopCount--;
                                        break;
                                    }
                                    this.statusEffect = GameData.getSprite(skill.actors[0].animId, 1);
                                    this.statusEffect.play(2);
                                    skill.loopCount = skill.rewardValue;
                                    // Mode 0 adds a flat amount, and mode 1 adds a percentage of
                                    // base health, so amount 25 with base 200 adds 50. Other modes
                                    // heal nothing but still set the sprite and cooldown. The
                                    // result is clamped to maxHp.
                                    switch (skill.zones[0].mode) {
                                        case 0:
                                            this.stats[hpIndex] += skill.zones[0].amount;
                                            break;
                                        case 1:
                                            this.stats[hpIndex] += skill.zones[0].amount * this.template.baseStats[hpIndex] / 100;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (this.stats[hpIndex] > maxHp) {
                                        this.stats[hpIndex] = maxHp;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (this.order != null) {
                    final long now;
                    // Once more than effectCount whole seconds have passed, the effect and its
                    // aura are cleared. lastMoveTime is zeroed so pursuit can attack at once.
                    if (((now = System.currentTimeMillis()) - this.effectStartTime) / 1000L > this.effectCount && this.effectCount > 0) {
                        this.order = null;
                        this.auraEffect = null;
                        this.lastMoveTime = 0L;
                        this.effectCount = 0;
                        this.effectLevel = 0;
                    }
                    else {
                        final ObjectHandle entry;
                        // The aura sprite is looked up from the order's steps with codes 15 and -1
                        // on every frame and played with -1.
                        if ((entry = GameData.findHandle(this.order.steps, (byte) 15, (byte) -1)) != null) {
                            this.auraEffect = entry.owner;
                            this.auraEffect.play(-1);
                        }
                        // damage over time, once per second
                        if (this.order.layer == 0 && this.order.priority == 0 && now - this.effectStartTime > (this.effectLevel + 1) * 1000) {
                            this.effectLevel++;
                            final int slot = GameData.indexOfByte(GameData.activeSlotsKindOne, (byte) 4);
                            if (this.order.values[slot] > 0) {
                                this.reduceStat(this.order.values[slot] * this.template.baseStats[slot] / 100);
                            }
                        }
                    }
                }
                // The overhead animation is refreshed until it finishes, then dropped, so draw()
                // stops painting it.
                if (this.animation != null && !this.animation.isFinished()) {
                    this.animation.refresh();
                }
                else {
                    this.animation = null;
                }
                // When visible is set, the camera is moved toward this monster's position and
                // facing.
                if (this.visible) {
                    GameScene.camera.scrollToward(this.pixelWidth, this.pixelX, this.facing);
                }
            }
            else {
                this.effectAnim = null;
            }
            // updateState runs on every on-screen frame that passed the respawn and solid checks,
            // whether or not behaviour ran.
            this.updateState();
            return;
        }
        // Off screen or without a template, sprites are dropped so nothing stale is drawn when the
        // monster comes back into view.
        this.bounds = null;
        this.effectAnim = null;
        this.animation = null;
        this.active = false;
    }

    /**
     * Ends a hit reaction. A living monster returns to action 1 already chasing, so the next frame
     * pursues the player. At zero health it starts death action 11 in state 1, the same as a
     * lethal hit in reduceStat.
     */
    private void afterHit() {
        final int hpIndex = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
        if (this.stats[hpIndex] > 0) {
            this.offsetX = 1;
            this.chasing = true;
            return;
        }
        this.offsetX = 11;
        this.state = 1;
        this.setPathAt(this.template.effects, 1, true, 11, -1);
    }

    /**
     * Starts a scripted action. A loops value above zero becomes timer, and any other value
     * becomes -1. When the animation finishes, the default branch of update() switches to next if
     * it lies in 0 to 1000, and otherwise marks the monster dead.
     */
    protected final void strike(final int action, final int direction, final int loops, final int next) {
        this.offsetX = action;
        this.facing = direction;
        this.timer = loops > 0 ? loops : -1;
        this.setPath(this.template.effects, this.timer, true, true);
        this.nextState = next;
    }

    // mode 0 approaches the player, mode 1 backs away while staying on screen
    private void moveRelativeToPlayer(final int mode, final int range) {
        // In mode 1 the isNear result is ignored, so the monster always tries to move. In mode 0,
        // being near stops it.
        boolean near = this.isNear(GameScene.world, range, true);
        if (mode == 1) {
            near = false;
        }
        if (!near && this.active) {
            final int dx = GameScene.world.pixelWidth - this.pixelWidth;
            final int dy = GameScene.world.pixelX - this.pixelX;
            final int dist;
            // Movement also stops at zero distance and, in mode 0, once within range. This is why
            // the division below never divides by zero.
            if ((dist = (int) Util.isqrt(dx * dx + dy * dy)) == 0 || mode == 0 && dist <= range) {
                return;
            }
            // This scales the offset to the player to a vector of length range. For dx 30, dy 40
            // (dist 50) and range 6, the step is (3, 4). dist is never zero here.
            final int stepX = dx * range / dist;
            final int stepY = dy * range / dist;
            final int direction;
            // directionToPlayer(true) picks the axis. Directions 0 and 1 move only pixelX by
            // stepY, 2 and 3 move only pixelWidth by stepX, and 4 to 7 move both. Mode 1 tries the
            // opposite direction and subtracts the step, and -1 leaves the monster in place.
            switch (direction = this.directionToPlayer(true)) {
                case 0:
                case 1: {
                    if (mode == 0) {
                        if (this.tryMove(true, 1, false, direction, stepY) == 9) {
                            this.pixelX += stepY;
                            return;
                        }
                        break;
                    }
                    if (this.tryMove(true, 1, false, direction == 0 ? 1 : 0, stepY) == 9) {
                        final int newY;
                        // Backing away is applied only when tryMove returns 9 and the new screen y
                        // stays within 32 to 288. Otherwise the monster holds still this frame.
                        if ((newY = this.pixelX - stepY - GameScene.camera.cameraY) >= 32 && newY <= 288) {
                            this.pixelX -= stepY;
                            return;
                        }
                        return;
                    }
                    break;
                }
                case 2:
                case 3: {
                    if (mode == 0) {
                        if (this.tryMove(true, 1, false, direction, stepX) == 9) {
                            this.pixelWidth += stepX;
                            return;
                        }
                        break;
                    }
                    if (this.tryMove(true, 1, false, direction == 2 ? 3 : 2, stepX) == 9) {
                        final int newX;
                        // Horizontal retreat keeps the new screen x within 32 to 208.
                        if ((newX = this.pixelWidth - stepX - GameScene.camera.cameraX) >= 32 && newX <= 208) {
                            this.pixelWidth -= stepX;
                            return;
                        }
                        return;
                    }
                    break;
                }
                case 4: {
                    if (mode == 0) {
                        if (this.tryMoveBy(true, 1, false, direction, stepX, stepY) == 9) {
                            this.pixelWidth += stepX;
                            this.pixelX += stepY;
                            return;
                        }
                        break;
                    }
                    // Diagonal retreat checks both axes against the same screen limits. Either
                    // axis leaving them cancels the whole move.
                    if (this.tryMoveBy(true, 1, false, direction, -stepX, -stepY) == 9) {
                        final int newY = this.pixelX - stepY - GameScene.camera.cameraY;
                        final int newX = this.pixelWidth - stepX - GameScene.camera.cameraX;
                        if (newY >= 32 && newY <= 288 && newX >= 32 && newX <= 208) {
                            this.pixelWidth -= stepX;
                            this.pixelX -= stepY;
                            return;
                        }
                        return;
                    }
                    break;
                }
                case 5: {
                    if (mode == 0) {
                        if (this.tryMoveBy(true, 1, false, direction, stepX, stepY) == 9) {
                            this.pixelWidth += stepX;
                            this.pixelX += stepY;
                            return;
                        }
                        break;
                    }
                    if (this.tryMoveBy(true, 1, false, direction, -stepX, -stepY) == 9) {
                        final int newY = this.pixelX - stepY - GameScene.camera.cameraY;
                        final int newX = this.pixelWidth - stepX - GameScene.camera.cameraX;
                        if (newY >= 32 && newY <= 288 && newX >= 32 && newX <= 208) {
                            this.pixelWidth -= stepX;
                            this.pixelX -= stepY;
                            return;
                        }
                        return;
                    }
                    break;
                }
                case 6: {
                    if (mode == 0) {
                        if (this.tryMoveBy(true, 1, false, direction, stepX, stepY) == 9) {
                            this.pixelWidth += stepX;
                            this.pixelX += stepY;
                            return;
                        }
                        break;
                    }
                    if (this.tryMoveBy(true, 1, false, direction, -stepX, -stepY) == 9) {
                        final int newY = this.pixelX - stepY - GameScene.camera.cameraY;
                        final int newX = this.pixelWidth - stepX - GameScene.camera.cameraX;
                        if (newY >= 32 && newY <= 288 && newX >= 32 && newX <= 208) {
                            this.pixelWidth -= stepX;
                            this.pixelX -= stepY;
                            return;
                        }
                        return;
                    }
                    break;
                }
                case 7: {
                    if (mode == 0) {
                        if (this.tryMoveBy(true, 1, false, direction, stepX, stepY) == 9) {
                            this.pixelWidth += stepX;
                            this.pixelX += stepY;
                            return;
                        }
                        break;
                    }
                    if (this.tryMoveBy(true, 1, false, direction, -stepX, -stepY) == 9) {
                        final int newY = this.pixelX - stepY - GameScene.camera.cameraY;
                        final int newX = this.pixelWidth - stepX - GameScene.camera.cameraX;
                        if (newY >= 32 && newY <= 288 && newX >= 32 && newX <= 208) {
                            this.pixelWidth -= stepX;
                            this.pixelX -= stepY;
                            break;
                        }
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    // direction code of the player relative to this monster, mirrored when toward is false
    private int directionToPlayer(final boolean toward) {
        final int playerX = GameScene.world.pixelWidth;
        final int playerY = GameScene.world.pixelX;
        final int selfX = this.pixelWidth;
        final int selfY = this.pixelX;
        final int tileW = GameScene.camera.tileSize;
        final int tileH = GameScene.camera.tileSize;
        int direction = -1;
        final int column;
        // Column and row split around the player by one tile. 0 means within a tile, 1 means at
        // least a tile toward smaller values, and 2 means beyond that on the other side. With
        // tileSize 16, player (100, 100) and monster (60, 130), column is 1 and row is 2, giving
        // direction 5.
        if (playerX - tileW < selfX && selfX < playerX + tileW) {
            column = 0;
        }
        else if (selfX <= playerX - tileW) {
            column = 1;
        }
        else {
            column = 2;
        }
        final int row;
        if (playerY - tileH < selfY && selfY < playerY + tileH) {
            row = 0;
        }
        else if (selfY < playerY - tileH) {
            row = 1;
        }
        else {
            row = 2;
        }
        // Overlap gives -1. Column 0 gives 1 for row 1 and 0 for row 2. Row 0 gives 2 for column 2
        // and 3 for column 1. The four diagonal pairs give 4 to 7.
        if (column == 0 && row == 0) {
            direction = -1;
        }
        else if (column == 0) {
            direction = row == 1 ? 1 : 0;
        }
        else if (row == 0) {
            direction = column == 2 ? 2 : 3;
        }
        else if (column == 1 && row == 1) {
            direction = 4;
        }
        else if (column == 1 && row == 2) {
            direction = 5;
        }
        else if (column == 2 && row == 1) {
            direction = 6;
        }
        else if (column == 2 && row == 2) {
            direction = 7;
        }
        // Mirroring swaps 0 with 1, 2 with 3, 4 with 7 and 5 with 6, so the earlier example's 5
        // becomes 6. -1 stays -1.
        if (!toward) {
            switch (direction) {
                case 0:
                case 1:
                    direction = direction == 1 ? 0 : 1;
                    break;
                case 2:
                case 3:
                    direction = direction == 2 ? 3 : 2;
                    break;
                case 4:
                case 7:
                    direction = direction == 4 ? 7 : 4;
                    break;
                case 5:
                case 6:
                    direction = direction == 5 ? 6 : 5;
                    break;
                default:
                    break;
            }
        }
        return direction;
    }

    // pathStatus: 0 flying, 1 hit the player, 2 out of range
    private void updateProjectile() {
        // Flight advances only while pathStatus is 0. Once it is 1 or 2, it stays there until the
        // impact animation ends.
        if (this.pathStatus == 0) {
            final Actor player = GameScene.world;
            final int step = 3;
            final int dx = player.pixelWidth - this.effectX;
            final int dy = player.pixelX - this.effectY;
            final int dist;
            final int status;
            // The projectile moves 3 pixels per frame straight at the player's current position.
            // dx 30 and dy 40 give dist 50 and a truncated step of (1, 2). Within 3 pixels it
            // counts as a hit without moving.
            if ((dist = (int) Util.isqrt(dx * dx + dy * dy)) <= step) {
                status = 1;
            }
            else {
                final int stepX = dx * step / dist;
                final int stepY = dy * step / dist;
                this.effectX += stepX;
                this.effectY += stepY;
                this.stepCount += step;
                // Touching the player is a hit. Otherwise, more travelled pixels than attackRange
                // ends the flight as a miss, and anything else keeps it flying.
                status = this.touches(player, this.effectAnim, this.effectX, this.effectY, false) ? 1 : this.stepCount > this.template.attackRange ? 2 : 0;
            }
            this.pathStatus = status;
        }
        switch (this.pathStatus) {
            case 0:
                this.effectAnim.play(-1);
                return;
            case 1:
            case 2:
                // Once the impact sprite finishes, a hit calls hitPlayer. The monster returns to
                // action 1 unless it is in action 9 or 11, lastMoveTime is stamped to delay the
                // next attack, and all projectile state is reset.
                if (this.effectAnim != null && this.effectAnim.isFinished()) {
                    if (this.pathStatus == 1) {
                        this.hitPlayer();
                    }
                    if (this.offsetX != 9 && this.offsetX != 11) {
                        this.offsetX = 1;
                    }
                    this.actionEffect = null;
                    this.lastMoveTime = System.currentTimeMillis();
                    this.effectAnim = null;
                    this.effectX = 0;
                    this.effectY = 0;
                    this.stepCount = 0;
                    this.pathStatus = 0;
                    return;
                }
                // Until then, the projectile sprite is rebuilt with code 13 from
                // GameScene.world.stats.entries each frame.
                this.effectAnim = GameData.updateSprite(GameScene.world.stats.entries, this.effectAnim, 1, true, 13, -1, true);
                break;
            default:
                break;
        }
    }

    /**
     * Starts pursuit when the player is within template.sightRange on both axes, so the check
     * covers a square: the monster turns through chooseDirection, sets chasing and enters action
     * 1. Out of range, it clears chasing. It returns false only with no template, or while an
     * order with slot 4 or 6 blocks sight, and then chasing is left as it was.
     */
    private boolean checkPlayerInRange() {
        if (this.template == null) {
            return false;
        }
        if (this.order != null && (this.order.slot == 6 || this.order.slot == 4)) {
            return false;
        }
        final int dx = this.pixelWidth - GameScene.world.pixelWidth;
        final int dy = this.pixelX - GameScene.world.pixelX;
        final int abs = Math.abs(dx);
        final int abs2 = Math.abs(dy);
        if (abs <= this.template.sightRange && abs2 <= this.template.sightRange) {
            this.chooseDirection(GameScene.world.pixelWidth, GameScene.world.pixelX, GameScene.world);
            this.chasing = true;
            this.offsetX = 1;
            return true;
        }
        this.chasing = false;
        return true;
    }

    protected final void removeFromScene() {
        // Vector.removeElement drops only the first matching element from the scene's monster
        // list.
        GameScene.monsters.removeElement(this);
    }

    protected final void release() {
        // The template is released once and then nulled, so later update() calls take the
        // off-screen path and draw() returns early.
        if (this.template != null) {
            this.template.release();
            this.template = null;
        }
    }

    /**
     * Sets up a scripted walk toward (targetX, targetY), converted to a tile column and row by
     * integer division. (100, 52) with tileSize 16 gives column 6 and row 3. backwards selects
     * action 91, otherwise 90. stage is kept in target and wait in ownsTarget.
     */
    protected final void advance(final int targetX, final int targetY, final int direction, final ScriptPlayer stage, final boolean wait, final boolean backwards) {
        this.target = stage;
        this.cooldown = this.cellWidth();
        this.pathStep = this.cellX();
        this.targetCol = targetX / GameScene.camera.tileSize;
        this.targetRow = targetY / GameScene.camera.tileSize;
        this.facing = direction;
        if (backwards) {
            this.offsetX = 91;
        }
        else {
            this.offsetX = 90;
        }
        this.setPathAt(this.template.effects, -1, true, 1, this.facing);
        this.ownsTarget = wait;
    }

    /**
     * Reapplies the current action's animation for the current facing. It is called after facing
     * changes so the sprite follows.
     */
    public final void turn(final int loops, final boolean repeat) {
        this.setPathAt(this.template.effects, loops, repeat, this.offsetX, this.facing);
    }
}
