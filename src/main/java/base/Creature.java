/*
 * Enemy actor that loads from a data stream and runs as a per-tick state machine whose state
 * number is kept in offsetX. update() dispatches on that state: states 0 and 1 choose a decision
 * by distance to the hero (GameScene.world), 2 runs the chosen skill, 11 plays the death
 * animation, 90 and 91 walk scripted paths, and any other state is a strike set by strike(). A
 * skill is chosen by chooseAttackTarget and started by resolveTarget, which sets state 2 and
 * subState 1. While it runs, updateParts and updateTargetIndex deal contact damage to the hero
 * each time a sprite frame changes. receiveDamage lowers the hit-point stat and switches to state
 * 11 when it reaches zero. stateStart is shared across states and makes idle decisions wait 2000
 * ms between skills.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.Enemy;
import unnamed.GameData;
import unnamed.Scene;
import unnamed.SlotRef;
import unnamed.TimedValue;
import unnamed.Util;

public final class Creature extends Actor
{
	/**
	 * When false, draw shows nothing and update skips its state logic, though updateState still
	 * runs.
	 */
	public boolean active;
	public Enemy info;
	/**
	 * Current stat values, indexed like GameData.activeSlotsKindTwo and copied from info.baseStats
	 * at load. The slot whose kind byte is 4 is used as hit points.
	 */
	public int[] stats;
	/**
	 * Time the last skill ended. Decision cases start a new skill once more than 2000 ms have
	 * passed, so its initial 0 lets the first decision start a skill at once.
	 */
	private long stateStart;
	/**
	 * Hit flash taken from GameData.hitSprites. update clears it once it finishes.
	 */
	private Animation effect;
	/**
	 * Projectiles of the current skill. In each SlotRef, amount is the x position, position is the
	 * y position, item is the sprite and slot is the last frame index checked for contact.
	 */
	private SlotRef[] parts;
	/**
	 * Per-projectile phase, parallel to parts. Each layer gives the values 0, 1, 2 and 3 its own
	 * meaning.
	 */
	private int[] partStates;
	private Scene skill;
	/**
	 * Last frame index of bounds checked for contact damage. -1 means no frame has been checked
	 * yet.
	 */
	private int pathIndex = -1;
	/**
	 * Skill phase: 0 is none, 1 waits for the wind-up animation, and 2 runs the skill's main
	 * effect.
	 */
	private int subState;
	/**
	 * Same frame tracker as pathIndex, but for effectAnim.
	 */
	private int secondaryIndex = -1;
	/**
	 * Set by chooseDecision: 0 stationary, 1 chase, 2 hold at mid range, 3 back off, 4
	 * out-of-sight glider, 5 glider in sight.
	 */
	private int decision;
	/**
	 * Number of teleport jumps in the current layer-12 skill.
	 */
	private int visitCount = 0;
	private int waypointIndex = 0;
	/**
	 * Start of the 500 ms pause after a teleport jump. 0 means no pause is running.
	 */
	private long pauseStart;
	/**
	 * Teleport destinations filled by GameScene.camera.collectPoints. Each element is a short[]
	 * holding x and y.
	 */
	private Vector waypoints = new Vector();

	/**
	 * Fields are read in stream order, so reordering these reads breaks every field after them.
	 * The short read into id is also the id passed to GameData.getActor.
	 */
	public Creature(DataInputStream stream) throws IOException
	{
		id = stream.readShort();
		facing = stream.readByte();
		readParts(stream);
		pixelWidth = stream.readShort();
		pixelX = stream.readShort();
		// This byte is read only to keep the stream aligned and is discarded.
		stream.readByte();
		info = GameData.getActor((short) id, false);
		// Assumes info.baseStats has at least one entry per active slot.
		int len = GameData.activeSlotsKindTwo.length;
		stats = new int[len];
		for (int i = 0; i < len; i++)
		{
			stats[i] = info.baseStats[i];
		}
		popups = new Vector();
		// offsetX is the state number, and 0 is the idle state.
		offsetX = 0;
		active = true;
		// While solid stays false, state 1 keeps resetting the creature to idle.
		solid = false;
		subState = 0;
		// Sets the initial path for state 0 using the facing just read.
		turn(-1, true);
	}

	protected final void draw(Graphics g)
	{
		if (dead)
		{
			return;
		}
		if (!active)
		{
			return;
		}
		// pixelWidth and pixelX serve as the world x and y. Subtracting the camera origin gives
		// screen coordinates.
		int offX = pixelWidth - GameScene.camera.cameraX;
		int offY = pixelX - GameScene.camera.cameraY;
		if (bounds != null)
		{
			bounds.draw(g, offX, offY);
		}
		// The effect sprite is drawn at its own fixed spot effectX/effectY, not at the creature.
		if (effectAnim != null)
		{
			int offX2 = effectX - GameScene.camera.cameraX;
			int offY2 = effectY - GameScene.camera.cameraY;
			effectAnim.draw(g, offX2, offY2);
		}
		int i;
		// Projectiles are drawn at their own coordinates. Null slots are ones already released.
		if (parts != null)
		{
			int len = parts.length;
			for (i = 0; i < len; ++i)
			{
				if (parts[i] != null && parts[i].item != null)
				{
					int offX3 = parts[i].amount - GameScene.camera.cameraX;
					int offY3 = parts[i].position - GameScene.camera.cameraY;
					parts[i].item.draw(g, offX3, offY3);
				}
			}
		}
		if (effect != null)
		{
			effect.draw(g, offX, offY);
		}
		drawPopups(g, offX, offY, 0);
		// The overlay animation is drawn last, on top, lifted by the body sprite's findHeight(2).
		if (animation != null && bounds != null)
		{
			i = bounds.findHeight(2);
			animation.draw(g, offX, offY - (short) i);
		}
	}

	/**
	 * Runs the contact check for the body, the effect sprite and every live projectile. Each
	 * returned frame index is stored back, so damage lands at most once per frame change.
	 */
	private void updateParts()
	{
		int partLen;
		int i;
		if (bounds != null)
		{
			pathIndex = updateTargetIndex(bounds, pathIndex, pixelWidth, pixelX);
		}
		if (effectAnim != null)
		{
			secondaryIndex = updateTargetIndex(effectAnim, secondaryIndex, effectX, effectY);
		}
		if (parts != null)
		{
			partLen = parts.length;
			for (i = 0; i < partLen; i++)
			{
				if (parts[i] != null && parts[i].item != null)
				{
					parts[i].slot = updateTargetIndex(parts[i].item, parts[i].slot, parts[i].amount, parts[i].position);
				}
			}
		}
	}

	/**
	 * Returns the frame index to store. Contact is tested only on the first call or when the frame
	 * differs from the stored one. The first call stores 0, not the live frame, so a sprite
	 * already past frame 0 counts as changed again on the next call.
	 */
	private int updateTargetIndex(Animation anim, int current, int x, int y)
	{
		boolean changed = false;
		if (anim == null)
		{
			return -1;
		}
		if (current == -1)
		{
			changed = true;
			current = 0;
		} else
		{
			if (current != anim.frameIndex)
			{
				changed = true;
				current = anim.frameIndex;
			}
		}
		if (changed)
		{
			if (touches(GameScene.world, anim, x, y, true))
			{
				int idx = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 0);
				int rawAtk = info.baseStats[idx];
				int enemyDef = GameScene.world.adjustedStat((byte) 1);
				// A defence of 0 is raised to 1 to avoid dividing by zero.
				if (enemyDef == 0)
				{
					++enemyDef;
				}
				// Worked case: an attack of 30 against a defence of 4 deals 30*10/4 = 75. Any
				// result of 0 or less becomes 1.
				int atkPower = rawAtk * 10 / enemyDef;
				if (atkPower <= 0)
				{
					atkPower = 1;
				}
				GameScene.world.takeHit(atkPower);
			}
		}
		return current;
	}

	/**
	 * Zero or negative amounts are ignored.
	 */
	protected final void receiveDamage(int amount, boolean force)
	{
		int rand;
		if (amount > 0)
		{
			rand = Util.randomInt(0, 100);
			// Unless force is set, rolls of 20 or less are misses, shown as a popup of value 0.
			if (rand <= 20 && !force)
			{
				TimedValue tv = new TimedValue();
				tv.timestamp = System.currentTimeMillis();
				tv.min = 0;
				tv.value = 0;
				popups.addElement(tv);
			} else
			{
				int rand2 = Util.randomInt(0, 10);
				// Adds up to 10% variance: an amount of 50 with rand2 7 gives 107*50/100 = 53.
				// Forced hits use the exact amount.
				int dmg = (100 + rand2) * amount / 100;
				if (force)
				{
					dmg = amount;
				}
				int hpIdx = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
				// Hits on a creature already at 0 hit points change nothing.
				if (stats[hpIdx] > 0)
				{
					stats[hpIdx] -= dmg;
					if (stats[hpIdx] <= 0)
					{
						stats[hpIdx] = 0;
						GameData.loaded = false;
						// On death, pending projectiles and the effect sprite are dropped and
						// state 11 plays the death path.
						parts = null;
						effectAnim = null;
						offsetX = 11;
						setPathAt(info.effects, 3, true, offsetX, -1);
						// The hero's score counts each kill once, since hit points must be above
						// zero to get here.
						++GameScene.world.score;
					} else
					{
						TimedValue tv = new TimedValue();
						tv.timestamp = System.currentTimeMillis();
						tv.min = 0;
						// The popup stores the damage as a negative value.
						tv.value = -dmg;
						popups.addElement(tv);
						// The hit flash uses sprite 1 when the hero's critical flag is set,
						// otherwise sprite 0.
						int effectIdx = (GameScene.world.critical) ? 1 : 0;
						effect = GameData.hitSprites[effectIdx];
						effect.play(1);
					}
				}
			}
		}
	}

	/**
	 * A creature with no speed always gets decision 0. Any layer-2 skill makes it a glider, whose
	 * choice depends only on sight range.
	 */
	private void chooseDecision()
	{
		int stride;
		boolean glide;
		int dist;
		if (info.speed <= 0)
		{
			decision = 0;
		} else
		{
			dist = Util.distance(pixelWidth, pixelX, GameScene.world.pixelWidth, GameScene.world.pixelX);
			stride = info.skills.length;
			glide = false;
			int i;
			for (i = 0; i < stride; ++i)
			{
				if (info.skills[i].layer == 2)
				{
					glide = true;
					break;
				}
			}
			if (glide)
			{
				if (isNear(GameScene.world, info.sightRange, false))
				{
					decision = 5;
				} else
				{
					decision = 4;
				}
			} else if (dist <= info.attackRange && dist > info.attackRange >> 1)
			{
				decision = 2;
			} else if (dist <= info.attackRange >> 1)
			{
				decision = 3;
			} else
			{
				decision = 1;
			}
		}
	}

	protected final void update()
	{
		int hpIdx;
		int maxHp;
		int move;
		int i;
		// State logic runs only while alive, active, with input enabled and no items pending.
		if (!dead && active && GameCanvas.inputEnabled && GameCanvas.itemCount <= 0)
		{
			outer:
			switch (offsetX)
			{
				// Case 0 falls through into case 1. A creature with speed moves to state 1, but an
				// immobile one stays in state 0 and still runs the same decision logic.
				case 0:
					if (info.speed > 0)
					{
						offsetX = 1;
					}
				case 1:
					if (!solid)
					{
						offsetX = 0;
						setPath(info.effects, -1, true, true);
					} else if (GameScene.world.flyMode == 1)
					{
						offsetX = 0;
						setPath(info.effects, -1, true, true);
						if (active)
						{
							hpIdx = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
							maxHp = info.baseStats[hpIdx];
							if (stats[hpIdx] < maxHp)
							{
								stats[hpIdx] = maxHp;
							}
						}
					} else
					{
						chooseDecision();
						switch (decision)
						{
							// Each decision starts a skill once 2000 ms have passed since the last
							// one. Until then it does its movement behaviour.
							case 0:
								if (System.currentTimeMillis() - stateStart > 2000)
								{
									chooseAttackTarget(-1);
									resolveTarget();
								} else
								{
									skill = null;
									bounds.refresh();
								}
								break;
							case 1:
								if (System.currentTimeMillis() - stateStart > 2000)
								{
									chooseAttackTarget(-1);
									resolveTarget();
								} else
								{
									// Chase: turn toward the hero and step forward at info.speed.
									chooseDirection(GameScene.world.pixelWidth, GameScene.world.pixelX, GameScene.world);
									setPath(info.effects, -1, true, true);
									step(true, 1, false, info.speed);
								}
								break;
							case 2:
								if (System.currentTimeMillis() - stateStart > 2000)
								{
									chooseAttackTarget(-1);
									resolveTarget();
								} else
								{
									// Hold: stay idle facing the first direction toward the hero.
									offsetX = 0;
									i = directionsTo(GameScene.world.pixelWidth, GameScene.world.pixelX)[0];
									facing = i;
									setPath(info.effects, -1, true, true);
								}
								break;
							case 3:
								if (System.currentTimeMillis() - stateStart > 2000)
								{
									chooseAttackTarget(-1);
									resolveTarget();
								} else
								{
									// Back off: try a move against the current facing. A step with
									// negative speed follows only when tryMove returns 9.
									i = tryMove(true, 1, false, Util.swapDirection(facing), 6);
									if (i == 9)
									{
										setPath(info.effects, -1, true, true);
										step(true, 1, false, -info.speed);
									}
								}
								break;
							case 4:
								move = 0;
								if (System.currentTimeMillis() - stateStart > 2000)
								{
									// Layer-2 skills are excluded here. If no skill is set, the
									// creature keeps chasing instead.
									chooseAttackTarget(2);
									if (skill != null)
									{
										move = 1;
										resolveTarget();
									}
								}
								if (move == 0)
								{
									chooseDirection(GameScene.world.pixelWidth, GameScene.world.pixelX, GameScene.world);
									setPath(info.effects, -1, true, true);
									step(true, 1, false, info.speed);
								}
								break;
							case 5:
								if (System.currentTimeMillis() - stateStart > 2000)
								{
									chooseAttackTarget(-1);
									resolveTarget();
								} else
								{
									offsetX = 0;
									i = directionsTo(GameScene.world.pixelWidth, GameScene.world.pixelX)[0];
									facing = i;
									setPath(info.effects, -1, true, true);
								}
								break;
							default:
								break;
						}
					}
					break;
				case 2:
					// skill stays set after a skill ends. State 2 is only entered through
					// resolveTarget.
					if (skill != null)
					{
						// State 2 runs the chosen skill. skill.layer selects its behaviour, and
						// subState tracks its phase.
						switch (skill.layer)
						{
							case 2:
								// Melee: the wind-up animation deals contact damage through
								// updateParts. When it finishes, the creature returns to idle and
								// stateStart restarts the 2000 ms wait.
								if (bounds != null && bounds.isFinished())
								{
									offsetX = 0;
									setPath(info.effects, -1, true, true);
									subState = 0;
									stateStart = System.currentTimeMillis();
								} else
								{
									bounds.refresh();
									// Shakes the scene on the last frame, but only for the
									// creature whose id is 5.
									if (bounds.frameIndex == bounds.frames.length - 1 && id == 5)
									{
										GameLoop.gameScreen.startShake(10);
									}
									updateParts();
								}
								break;
							case 6:
							case 9:
							case 10:
								switch (subState)
								{
									case 1:
										int partCount;
										switch (skill.layer)
										{
											case 6:
											case 9:
												// Layers 6 and 9 spawn 18 projectiles and layer 10
												// spawns 11. Any other layer leaves the whole
												// switch.
												partCount = 18;
												break;
											case 10:
												partCount = 11;
												break;
											default:
												break outer;
										}
										if (bounds != null && bounds.isFinished())
										{
											setPathAt(info.effects, -1, true, 0, facing);
											// All projectiles start at the creature's position in
											// phase 0.
											parts = new SlotRef[partCount];
											partStates = new int[partCount];
											int j = 0;
											for (; j < partCount; ++j)
											{
												parts[j] = new SlotRef();
												// Each projectile gets its own copy of the sprite,
												// so their frames and release are independent.
												parts[j].item = GameData.updateSprite(skill.actors, parts[j].item, -1, true, 12, -1, true).copy();
												parts[j].amount = pixelWidth;
												parts[j].position = pixelX;
												partStates[j] = 0;
											}
											subState = 2;
										} else
										{
											parts = null;
											partStates = null;
											bounds.refresh();
										}
										break;
									case 2:
										// A null slot counts as finished. The skill ends when
										// every slot is null.
										int len = parts.length;
										int finished = 0;
										int k = 0;
										while (k < len)
										{
											if (parts[k] != null)
											{
												switch (skill.layer)
												{
													case 6:
														// Layer 6 flies 5 px per tick over a full 360-degree
														// spread with no range limit. Phase 1 (contact)
														// falls through to deal damage and then release.
														// Phase 2 (off screen) releases without damage.
														switch (partStates[k])
														{
															case 0:
																parts[k].item.play(-1);
																partStates[k] = movePart(k, 5, 360, 0);
																break;
															case 1:
																updateParts();
															case 2:
																parts[k].item.release();
																parts[k].item = null;
																parts[k] = null;
																partStates[k] = 0;
																break;
														}
														break;
													case 9:
														// Layer 9 first flies 10 px per tick outward until
														// it is 80 px from the creature or touches the hero.
														// Either result switches the projectile to homing.
														switch (partStates[k])
														{
															case 0:
																parts[k].item.play(-1);
																partStates[k] = movePart(k, 10, 360, 80);
																break;
															case 1:
																// homing: steer the part toward the hero
																parts[k].item.play(-1);
																int range = info.sightRange;
																int dx = GameScene.world.pixelWidth - parts[k].amount;
																int dy = GameScene.world.pixelX - parts[k].position;
																int distance = (int) Util.isqrt(dx * dx + dy * dy);
																int partState;
																if (distance <= 5)
																{
																	partState = 2;
																} else
																{
																	// Moves 5 px toward the hero. For dx 30 and dy 40
																	// the distance is 50, so the step is 3 px in x and 4
																	// px in y.
																	parts[k].amount += dx * 5 / distance;
																	parts[k].position += dy * 5 / distance;
																	if (touches(GameScene.world, parts[k].item, parts[k].amount, parts[k].position, false))
																	{
																		partState = 2;
																	} else if (range > 0 && Util.distance(parts[k].amount, parts[k].position, pixelWidth, pixelX) > range)
																	{
																		// A projectile that strays beyond sightRange from
																		// the creature ends in phase 3 and is released
																		// without damage.
																		partState = 3;
																	} else
																	{
																		partState = 1;
																	}
																}
																partStates[k] = partState;
																break;
															case 2:
																// updateParts checks every live projectile, not just
																// this one, before this one is released.
																updateParts();
															case 3:
																parts[k].item.release();
																parts[k].item = null;
																parts[k] = null;
																partStates[k] = 0;
																break;
														}
														break;
													case 10:
														switch (partStates[k])
														{
															case 0:
																parts[k].item.play(-1);
																// Layer 10 spreads its 11 projectiles over 180
																// degrees. Projectile 5, for example, leaves at
																// 180*5/11 = 81 degrees.
																partStates[k] = movePart(k, 5, 180, 0);
																break;
															case 1:
																updateParts();
															case 2:
																parts[k].item.release();
																parts[k].item = null;
																parts[k] = null;
																partStates[k] = 0;
																break;
														}
														break;
												}
											} else
											{
												++finished;
											}
											++k;
										}
										// Keeps the body animating while projectiles fly.
										bounds.refresh();
										if (finished == len)
										{
											subState = 0;
											offsetX = 0;
											stateStart = System.currentTimeMillis();
											parts = null;
											partStates = null;
										}
								}
								break;
							case 8:
								switch (subState)
								{
									// Layer 8 has two phases. It waits for the wind-up, then plays
									// the effect sprite at the hero's position captured in
									// resolveTarget. The skill ends when that sprite finishes.
									case 1:
										if (bounds != null)
										{
											if (bounds.isFinished())
											{
												setPathAt(info.effects, -1, true, 0, facing);
												effectAnim = GameData.updateSprite(skill.actors, effectAnim, 2, true, 15, facing, true);
												GameLoop.gameScreen.startShake(10);
												subState = 2;
											} else
											{
												bounds.refresh();
												effectAnim.refresh();
												updateParts();
											}
										}
										break;
									case 2:
										if (effectAnim != null)
										{
											if (effectAnim.isFinished())
											{
												effectAnim = null;
												subState = 0;
												offsetX = 0;
												stateStart = System.currentTimeMillis();
											} else
											{
												effectAnim.refresh();
												updateParts();
											}
										}
										// This branch also refreshes the body sprite while the
										// effect plays.
										if (bounds != null)
										{
											bounds.refresh();
										}
									default:
										break;
								}
								break;
							case 11:
								switch (subState)
								{
									case 1:
										if (bounds != null)
										{
											if (bounds.isFinished())
											{
												setPathAt(info.effects, -1, true, 0, facing);
												subState = 0;
												offsetX = 0;
												stateStart = System.currentTimeMillis();
											} else
											{
												bounds.refresh();
												updateParts();
											}
										}
									default:
										break;
								}
								break;
							case 12:
								// After a jump, waits 500 ms, then plays skill.actors path 1,
								// which is the reappearing animation.
								if (pauseStart > 0)
								{
									if (System.currentTimeMillis() - pauseStart > 500)
									{
										pauseStart = 0;
										setPathAt(skill.actors, 1, true, 8, -1);
									} else
									{
										bounds.refresh();
									}
								} else if (bounds != null)
								{
									// The skill ends once the reappearing after the teleport
									// finishes.
									if (bounds.isFinished() && visitCount > 0)
									{
										setPathAt(info.effects, -1, true, 0, facing);
										offsetX = 0;
										visitCount = 0;
										pauseStart = 0;
										waypointIndex = 0;
									} else if (bounds.isFinished())
									{
										setPathAt(info.effects, -1, true, 0, facing);
										i = waypoints.size();
										// With four waypoints and current index 1, the list keeps
										// indices 0, 2 and 3. A draw of 1 or more is bumped past
										// index 1, so that index is never chosen. With a single
										// waypoint, index 0 is reused.
										if (i > 1)
										{
											// pick a random waypoint among the others
											Vector v = new Vector();
											int j = 0;
											for (; j < i; ++j)
											{
												if (j != waypointIndex)
												{
													v.addElement(waypoints.elementAt(j));
												}
											}
											i = Util.randomInt(0, v.size() - 1);
											if (i >= waypointIndex)
											{
												++i;
											}
											waypointIndex = i;
										}
										short[] waypoint = (short[]) waypoints.elementAt(waypointIndex);
										pixelWidth = waypoint[0];
										pixelX = waypoint[1];
										// The position has just jumped, so the screen is asked to
										// re-sort.
										GameLoop.gameScreen.requestSort(true, null);
										++visitCount;
										pauseStart = System.currentTimeMillis();
									} else
									{
										bounds.refresh();
									}
								}
								break;
							default:
								break;
						}
					}
					break;
				case 9:
					// Plays effects path 1 until it finishes, then returns to idle.
					if (bounds != null && bounds.isFinished())
					{
						offsetX = 0;
						setPath(info.effects, -1, true, true);
					} else
					{
						setPath(info.effects, 1, false, true);
					}
					break;
				case 11:
					if (bounds != null)
					{
						// When the death animation finishes, the enemy id is queued and counted.
						// The hero's target is cleared, and bounds is set to null, so this state
						// does nothing on later ticks.
						if (bounds.isFinished())
						{
							GameData.queueOne.addElement(new Integer(info.enemyId));
							countHit(info.enemyId);
							GameScene.world.targetSprite = null;
							solid = false;
							bounds = null;
						} else
						{
							bounds.refresh();
						}
					}
					break;
				case 90:
					// Scripted walk: step at info.speed until reachedTarget, then go idle.
					setPathAt(info.effects, -1, false, 1, facing);
					step(true, 1, false, info.speed);
					if (reachedTarget())
					{
						offsetX = 0;
					}
					break;
				case 91:
					int dir = 0;
					// The path uses the paired opposite direction (0 and 1 swap, 2 and 3 swap),
					// while facing itself is left unchanged.
					switch (facing)
					{
						case 0:
							dir = 1;
							break;
						case 1:
							dir = 0;
							break;
						case 2:
							dir = 3;
							break;
						case 3:
							dir = 2;
							break;
					}
					setPathAt(info.effects, -1, false, 1, dir);
					step(true, 1, false, info.speed);
					if (reachedTarget())
					{
						offsetX = 0;
					}
					break;
				default:
					// States set by strike play until finished, then switch to nextState if it is
					// in 0..1000. Otherwise the creature is marked dead.
					if (bounds != null && bounds.isFinished())
					{
						if (nextState >= 0 && nextState <= 1000)
						{
							offsetX = nextState;
							setPath(info.effects, -1, true, true);
						} else
						{
							dead = true;
						}
					} else
					{
						setPath(info.effects, timer, false, true);
					}
					break;
			}
			// After the state logic, the overlay animation advances, and the hit flash advances or
			// is dropped once finished.
			if (animation != null)
			{
				animation.play(-1);
			}
			if (effect != null)
			{
				if (effect.isFinished())
				{
					effect = null;
				} else
				{
					effect.play(1);
				}
			}
			if (visible)
			{
				// The camera follows this creature only while it is visible.
				GameScene.camera.scrollToward(pixelWidth, pixelX, facing);
			}
		}
		// updateState runs every tick, even when the state logic was skipped.
		updateState();
	}

	/**
	 * Weighted random pick using cooldowns as weights. Skills whose layer equals skipType or
	 * targetCycle are excluded. For example, weights 3,5,2 with rand 4 pick the second skill. If
	 * nothing is picked, skill is left unchanged.
	 */
	private void chooseAttackTarget(int skipType)
	{
		int layer;
		int total = 0;
		int targetCycle = -1;
		int hpIdx = GameData.indexOfByte(GameData.activeSlotsKindTwo, (byte) 4);
		int currentHp = stats[hpIdx];
		int maxHp = info.baseStats[hpIdx];
		// Above 90% health, teleport skills (layer 12) are excluded. For a maximum of 200 that
		// means more than 180. Below that, they are excluded only while some layer-12 skill has
		// loopCount above 0.
		if (currentHp > maxHp * 9 / 10)
		{
			targetCycle = 12;
		} else
		{
			for (int lastIdx = 0; lastIdx < info.skills.length; lastIdx++)
			{
				layer = info.skills[lastIdx].layer;
				if (layer == 12 && info.skills[lastIdx].loopCount > 0)
				{
					targetCycle = 12;
					break;
				}
			}
		}

		int stride = info.skills.length;
		int i;
		for (i = 0; i < stride; ++i)
		{
			layer = info.skills[i].layer;
			if (layer != skipType && layer != targetCycle)
			{
				total += info.cooldowns[i];
			}
		}

		// When every eligible cooldown is 0, the total is 0 and the draw range is 0 to 0.
		int rand = Util.randomInt(0, total);

		for (i = 0; i < stride; ++i)
		{
			layer = info.skills[i].layer;
			if (layer != skipType && layer != targetCycle)
			{
				if (rand < info.cooldowns[i])
				{
					skill = info.skills[i];
					if (skill.rewardValue > 0)
					{
						// A positive rewardValue is copied into loopCount when the skill is
						// picked.
						skill.loopCount = skill.rewardValue;
					}
					return;
				}
				rand -= info.cooldowns[i];
			}
		}
	}

	/**
	 * Starts the chosen skill and sets subState 1. A layer-2 skill only starts if the hero is
	 * within attackRange.
	 */
	private void resolveTarget()
	{
		if (skill != null)
		{
			switch (skill.layer)
			{
				case 2:
					if (isNear(GameScene.world, info.attackRange, true))
					{
						offsetX = 2;
						facing = directionsTo(GameScene.world.pixelWidth, GameScene.world.pixelX)[0];
						setPath(info.effects, 1, true, true);
					} else
					{
						// Out of range, only the path changes and offsetX stays as it was.
						// subState is still set to 1 below.
						setPath(info.effects, -1, false, true);
					}
					break;
				case 6:
				case 9:
				case 10:
					setPathAt(skill.actors, 1, true, 8, facing);
					effectAnim = null;
					offsetX = 2;
					break;
				case 8:
					setPathAt(skill.actors, 1, true, 8, facing);
					effectAnim = GameData.updateSprite(skill.actors, effectAnim, -1, true, 17, -1, true);
					// effectX/effectY hold the effect sprite's position, fixed at the
					// hero's spot when the skill starts.
					effectX = GameScene.world.pixelWidth;
					effectY = GameScene.world.pixelX;
					offsetX = 2;
					break;
				case 11:
					setPathAt(skill.actors, 1, true, 8, facing);
					offsetX = 2;
					break;
				case 12:
					setPathAt(skill.actors, 1, true, 8, -1);
					effectAnim = null;
					offsetX = 2;
					visitCount = 0;
					waypointIndex = 0;
					// The waypoints are gathered when the teleport starts and are read when each
					// jump happens.
					GameScene.camera.collectPoints(waypoints);
					break;
			}
			subState = 1;
			// Skills restart stateStart from the current time when they end.
			stateStart = 0;
		} else
		{
			bounds.refresh();
		}
	}

	/**
	 * Enters state newState until its animation finishes, then switches to frame as the next
	 * state. A timeValue of 0 or less gives timer -1. strike(20, 2, 0, 0) plays state 20 once and
	 * then goes idle, while a frame of -1 marks the creature dead.
	 */
	protected final void strike(int newState, int newFacing, int timeValue, int frame)
	{
		offsetX = newState;
		facing = newFacing;
		timer = (timeValue > 0) ? timeValue : -1;
		setPath(info.effects, timer, true, true);
		nextState = frame;
	}

	// Moves a part one step along its spread angle; returns 1 on reaching range or the hero, 2 once off screen, else 0.
	private int movePart(int part, int amount, int angle, int range)
	{
		int j;
		int stepX;
		int stepY;
		double radians;
		// The angle is angle*part/parts.length. With 18 projectiles over 360 degrees, projectile 4
		// gets 80 and projectile 9 gets exactly 180. 0 degrees moves toward negative x and 90
		// moves toward positive y.
		switch (j = angle * part / parts.length)
		{
			case 0:
				parts[part].amount -= amount;
				break;
			case 90:
				parts[part].position += amount;
				break;
			case 180:
				parts[part].amount += amount;
				break;
			case 270:
				parts[part].position -= amount;
				break;
			default:
				if (j < 90)
				{
					radians = j * Math.PI / 180.0;
					// Trigonometric steps truncate toward zero: 5 px at 20 degrees moves 4 in x
					// and 1 in y.
					stepX = (int) (amount * Math.cos(radians));
					stepY = (int) (amount * Math.sin(radians));
					parts[part].amount -= stepX;
					parts[part].position += stepY;
				} else
				{
					if (j > 90 && j < 180)
					{
						radians = (180 - j) * Math.PI / 180.0;
						stepX = (int) (amount * Math.cos(radians));
						stepY = (int) (amount * Math.sin(radians));
						parts[part].amount += stepX;
						parts[part].position += stepY;
					} else
					{
						if (j > 180 && j < 270)
						{
							radians = (j - 180) * Math.PI / 180.0;
							stepX = (int) (amount * Math.cos(radians));
							stepY = (int) (amount * Math.sin(radians));
							parts[part].amount += stepX;
							parts[part].position -= stepY;
						} else
						{
							radians = (360 - j) * Math.PI / 180.0;
							stepX = (int) (amount * Math.cos(radians));
							stepY = (int) (amount * Math.sin(radians));
							parts[part].amount -= stepX;
							parts[part].position -= stepY;
						}
					}
				}
				break;
		}
		if (range > 0 && Util.distance(parts[part].amount, parts[part].position, pixelWidth, pixelX) >= range)
		{
			return 1;
		}
		if (touches(GameScene.world, parts[part].item, parts[part].amount, parts[part].position, true))
		{
			return 1;
		}
		int screenX = parts[part].amount - GameScene.camera.cameraX;
		int screenY = parts[part].position - GameScene.camera.cameraY;
		// Off screen means more than 48 px past the left or top edge, or beyond x 288 or y 368.
		return (screenX < -48 || screenY < -48 || screenX > 288 || screenY > 368) ? 2 : 0;
	}

	protected final void removeFromScene()
	{
		// Removing the creature from GameScene.npcs is how it leaves the scene's creature list.
		GameScene.npcs.removeElement(this);
	}

	protected final void release()
	{
		// A second call finds info null and does nothing.
		if (info != null)
		{
			info.release();
			info = null;
		}
	}

	protected final void advance(int targetX, int targetY, int facing, ScriptPlayer targetPlayer, boolean owns, boolean reverse)
	{
		target = targetPlayer;
		cooldown = cellWidth();
		pathStep = cellX();
		// Pixel targets become tile cells by integer division. With a tile size of 16, x 100 gives
		// column 6.
		targetCol = targetX / GameScene.camera.tileSize;
		targetRow = targetY / GameScene.camera.tileSize;
		this.facing = facing;
		if (reverse)
		{
			// Reverse walks use state 91 and forward walks use state 90. Both return to idle at
			// the target.
			offsetX = 91;
		} else
		{
			offsetX = 90;
		}
		setPathAt(info.effects, -1, true, 1, this.facing);
		ownsTarget = owns;
	}

	protected final void turn(int dir, boolean reverse)
	{
		// Sets the path for the current state and facing, with dir and reverse passed through.
		setPathAt(info.effects, dir, reverse, offsetX, facing);
	}
}
