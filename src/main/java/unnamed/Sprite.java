package unnamed;

public final class Sprite
{
	/**
	 * Positions and velocities are 24.8 fixed point, as move compares posY >> 8 with the screen
	 * height.
	 */
	public int state, stateStart, stateTimer, alive;
	public int posX, posY, targetX, targetY;
	public int velX, velY;
	
	public final int easeToward (int speed)
	{
		// Moves speed/32 of the remaining distance. Speed 8 at distance 1000 moves 250. Returns
		// the total step taken on both axes.
		int changeX = ((targetX - posX) * speed) >> 5;
		posX += changeX;
		
		int travel = 0;
		travel += (changeX < 0 ? -changeX : changeX);
		
		int changeY = ((targetY - posY) * speed) >> 5;
		posY += changeY;
		
		travel += (changeY < 0 ? -changeY : changeY);
		
		return (travel);
	}
	
	public final void randomize ()
	{
		// velX falls in -512..511, and velY in -255..0, which is upward.
		velX = (GameScreen.nextRandom() & 1023) - 512;
		velY = -(GameScreen.nextRandom() & 255);
	}
	
	public final void move ()
	{
		posX += velX;
		posY += velY;
		// Gravity
		velY += 68;
		
		if ((posY >> 8) > GameCanvas.screenHeight) {
			alive = -1;
		}
	}
	
	public final void setState (int new_state)
	{
		state = new_state;
		stateStart = GameScreen.time;
		stateTimer = 0;
	}
	
	/**
	 * Maps time in state to a frame. State 1 loops frames 0-7 then reverts after 128 ticks. State
	 * 2 runs 8-14 and holds. State 3 plays 15-18 then loops 16,17,18,17,16. State 5 counts 14 down
	 * to 9, then reverts.
	 */
	public final void updateState (int duration)
	{
		switch (state) {
			case 0:
				stateTimer = 0;
				break;
			case 1:
				stateTimer = GameScreen.time - stateStart;
				stateTimer >>= 3;
				if (stateTimer >= 16) {
					stateTimer = 0;
					state = 0;
				}
				stateTimer &= 7;
				break;
			case 2:
				stateTimer = GameScreen.time - stateStart;
				stateTimer >>= 4;
				if (stateTimer >= 6)
					stateTimer = 6;
				stateTimer += 8;
				break;
			case 3:
				int[] table = { 15, 16, 17, 18, 17, 16 };
				stateTimer = GameScreen.time - stateStart;
				stateTimer >>= 4;
				if (stateTimer >= 6) {
					stateTimer %= 5;
					stateTimer = table[1 + stateTimer];
				} else {
					stateTimer = table[stateTimer];
				}
				break;
			case 4:
				stateTimer = 14;
				break;
			case 5:
				stateTimer = GameScreen.time - stateStart;
				if (stateTimer < 0)
					stateTimer = 0;
				stateTimer >>= 4;
				if (stateTimer >= 6) {
					stateTimer = 0;
					setState(0);
				} else {
					stateTimer = 14 - stateTimer;
				}
				break;
		}
	}
}
