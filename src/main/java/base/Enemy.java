/*
 * Moves a companion enemy along a half-circle arc and then flies it toward the world's position,
 * removing it from the companions list once it arrives. Each update refreshes the bounds. While
 * finished is false, the enemy takes 4 px steps along one axis while the other axis follows a
 * circle of radius 90. After the arc it homes in at about 8 px per frame. draw and update do
 * nothing once bounds is null, which release and arrival both set.
 */
package base;

import javax.microedition.lcdui.Graphics;

import unnamed.Util;

public final class Enemy extends Actor {

    /**
     * Time in milliseconds from System.currentTimeMillis; paused is cleared once 500 ms (moveState
     * 0) or 700 ms (moveState 1) have passed since it.
     */
    public long lastHitTime;

    /**
     * Picks the side of the arc: 0 and 1 trace mirror images about the same baseline, and any
     * other value leaves the enemy still apart from its bounds refresh.
     */
    public int moveState;

    /**
     * While true, the arc makes no progress and draw hides the bounds; update clears it after the
     * delay tied to moveState.
     */
    public boolean paused;

    /**
     * Set once angle reaches 180; from then on update homes toward GameScene.world instead of
     * following the arc.
     */
    private boolean finished;

    /**
     * Height of a circle of radius 90 at the current angle, added to or subtracted from the
     * baseline.
     */
    private int offset;
    /**
     * Distance of angle from 90, so 0 at the middle of the arc and 90 at both ends.
     */
    private int deviation;
    /**
     * Arc progress in steps of 4 from its initial 0 to 180, so an arc lasts 45 moving frames and
     * covers 180 px on the main axis.
     */
    private int angle;

    protected final void draw(Graphics graphics) {
        // pixelWidth is the horizontal and pixelX the vertical coordinate, matching cameraX and
        // cameraY.
        int screenX = pixelWidth - GameScene.camera.cameraX;
        int screenY = pixelX - GameScene.camera.cameraY;
        if (this.bounds != null && paused == false) {
            this.bounds.draw(graphics, screenX, screenY);
        }
    }

    protected final void update() {

        int dy;

        // With bounds null, after release or arrival, update does nothing, so the enemy stays
        // inert.
        if (this.bounds != null) {
            this.bounds.refresh();

            if (this.finished) {
                // 飞向目标,进入范围后移除
                Enemy self = this;
                dy = GameScene.world.pixelWidth - self.pixelWidth;
                int dx = GameScene.world.pixelX - self.pixelX;
                // This is the straight-line distance, taken by integer square root of the squared
                // offsets.
                int dz = (int) Util.isqrt(dy * dy + dx * dx);
                short stopRange = 8;
                boolean arrived = false;
                // A stop range of 8 matches the step length, so the enemy stops once it is within
                // one step of the target.
                if (dz <= stopRange) {
                    arrived = true;
                } else {
                    // Shifting left by 3 and dividing by the distance scales the direction to a
                    // step of about 8 px. For example, dy 30, dx 40 and dz 50 give 240 / 50 = 4
                    // and 320 / 50 = 6, truncated toward zero. dz is above 8 here, so the division
                    // cannot be by zero.
                    int scaledDy = dy << 3;
                    int scaledDx = dx << 3;
                    dy = scaledDy / dz;
                    dx = scaledDx / dz;
                    self.pixelWidth += dy;
                    self.pixelX += dx;
                    // The distance is measured again after the step, so the enemy is removed on
                    // the frame it arrives rather than one frame later.
                    dy = GameScene.world.pixelWidth - self.pixelWidth;
                    dx = GameScene.world.pixelX - self.pixelX;
                    dz = (int) Util.isqrt(dy * dy + dx * dx);
                    if (dz <= stopRange) {
                        arrived = true;
                    }
                }

                if (arrived) {
                    // removeFromScene runs first, and clearing bounds afterwards stops later
                    // update and draw calls from acting on the enemy.
                    this.removeFromScene();
                    this.bounds = null;
                }

                return;
            } else {
                Enemy self = this;
                switch (this.moveState) {
                    case 0:
                        // The delay is measured from lastHitTime; 500 ms here and 700 ms under
                        // moveState 1 is the only timing difference between the states.
                        if (System.currentTimeMillis() - self.lastHitTime > 500L) {
                            self.paused = false;
                        }

                        if (!self.paused) {
                            switch (self.facing) {
                                case 0:
                                    // pixelX moves 4 px per frame, and pixelWidth lies on a circle
                                    // of radius 90 below moveSpeed, with deviation = |angle - 90|
                                    // and offset = isqrt(8100 - deviation²). For example, angle 4
                                    // gives deviation 86, 8100 - 7396 = 704 and an offset of about
                                    // 26. Angle 90 gives an offset of 90 and angle 180 gives 0, so
                                    // the arc ends back on the baseline.
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelX -= 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelWidth = self.moveSpeed - self.offset;
                                    } else {
                                        // This frame ends after the switch, so homing starts only
                                        // on the next update.
                                        self.finished = true;
                                    }
                                    break;
                                case 1:
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelX += 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelWidth = self.moveSpeed - self.offset;
                                    } else {
                                        self.finished = true;
                                    }
                                    break;
                                // Facings 2 and 3 swap the axes: pixelWidth steps by 4 and pixelX
                                // follows the circle around hitPoints, here on the side of larger
                                // pixelX.
                                case 2:
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelWidth -= 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelX = self.hitPoints + self.offset;
                                    } else {
                                        self.finished = true;
                                    }
                                    break;
                                case 3:
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelWidth += 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelX = self.hitPoints + self.offset;
                                    } else {
                                        self.finished = true;
                                    }
                            }
                        }
                        break;

                    // moveState 1 repeats the same steps with the offset's sign reversed, so the
                    // arc bulges to the other side of the same baseline.
                    case 1:
                        if (System.currentTimeMillis() - self.lastHitTime > 700L) {
                            self.paused = false;
                        }

                        if (!self.paused) {
                            switch (self.facing) {
                                case 0:
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelX -= 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelWidth = self.moveSpeed + self.offset;
                                    } else {
                                        self.finished = true;
                                    }
                                    break;
                                case 1:
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelX += 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelWidth = self.moveSpeed + self.offset;
                                    } else {
                                        self.finished = true;
                                    }

                                    return;
                                case 2:
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelWidth -= 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelX = self.hitPoints - self.offset;
                                    } else {
                                        self.finished = true;
                                    }

                                    return;
                                case 3:
                                    if (self.angle < 180) {
                                        self.angle += 4;
                                        self.pixelWidth += 4;
                                        if (self.angle < 90) {
                                            self.deviation = 90 - self.angle;
                                        } else {
                                            self.deviation = self.angle - 90;
                                        }

                                        self.offset = (int) Util.isqrt(8100 - self.deviation * self.deviation);
                                        self.pixelX = self.hitPoints - self.offset;
                                    } else {
                                        self.finished = true;
                                    }

                                    return;
                                default:
                                    return;
                            }
                        }
                    default:
                        return;
                }
            }
        }
    }

    protected final void turn(int direction, boolean clockwise) {
    }

    protected final void advance(int distance, int dx, int dy, ScriptPlayer script, boolean pushBlock, boolean ignoreCorners) {
    }

    protected final void strike(int damageType, int cooldown, int duration, int knockback) {
    }

    protected final void release() {
        // With bounds null, draw and update both skip this enemy from now on.
        this.bounds = null;
    }

    protected final void removeFromScene() {
        GameScene.world.companions.removeElement(this);

        // Removing the last companion also drops the world's pendingEvent, if one was set.
        if (GameScene.world.pendingEvent != null && GameScene.world.companions.size() <= 0) {
            GameScene.world.pendingEvent = null;
        }

    }


}
