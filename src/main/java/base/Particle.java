/*
 * Particle that drifts right and up across the 240x320 area while its sprite animates, respawning
 * at the bottom edge once it leaves.
 */
package base;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.Util;

public final class Particle {
	public Animation sprite = GameData.getSprite((short) 387, 1);
	public int posX;
	public int posY;
	private int speedX;
	private int speedY;
	private long delayMs;
	private long startTime;

	public Particle() {
		sprite.play(-1);
		posX =Util.randomInt(-120, 120);
		// The first spawn spreads y from 106 (320/2 - 54) toward the bottom, while reset always
		// respawns at 320.
		posY = Util.randomInt(320/2-54, 320);
		speedX =Util.randomInt(1, 3);
		speedY = Util.randomInt(2, 6);
		delayMs = Util.randomInt(10, 50);
		startTime = System.currentTimeMillis();
	}

	private void reset() {
		posX =Util.randomInt(-120, 120);
		posY = 320;
		speedX =Util.randomInt(1, 5);
		speedY = Util.randomInt(2, 6);
		delayMs = Util.randomInt(10, 50);
		startTime = System.currentTimeMillis();
	}

	public final void update() {
		if (sprite != null) {
			sprite.refresh();
		}
		/*
		 * 这个地方可以修改雨的方向
		*/
		if(posX<240){
			// startTime is set only on spawn, so x holds still only until the first delay passes.
			if (System.currentTimeMillis() - startTime >= delayMs) {
			posX += speedX;
			}
		}else{
			reset();
		}
		if (posY > -10) {
			posY -= speedY;
			speedX = Util.randomInt(1, 5);
			delayMs = Util.randomInt(10, 50);
		} else {
			reset();
		}
	}
}
