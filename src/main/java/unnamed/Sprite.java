/*
 * Holds one moving object's position, velocity and animation state; positions carry 8 fractional
 * bits and animation timing reads GameScreen.time.
 */
package unnamed;

public final class Sprite
{
	public int state, stateStart, frame, kind;
	public int posX, posY, targetX, targetY;
	public int velX, velY;
	
	public final int easeToward (int speed)
	{
		// Moves speed/32 of the remaining gap; e.g. a gap of 100 at speed 8 moves 25. The
		// arithmetic shift rounds down, so a small negative gap still moves -1 while a small
		// positive one stalls.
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
		// velX falls in -512..511 and velY in -255..0, an upward throw.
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
			kind = -1;
		}
	}
	
	public final void setState (int new_state)
	{
		state = new_state;
		stateStart = GameScreen.time;
		frame = 0;
	}
	
	public final void updateState (int duration)
	{
		// State 1 cycles frames 0..7 every 8 ticks and drops to state 0 after 128; state 3 plays
		// 15 to 18 and back, then loops; state 5 counts 14 down to 9 and then resets.
		switch (state) {
			case 0:
				frame = 0;
				break;
			case 1:
				frame = GameScreen.time - stateStart;
				frame >>= 3;
				if (frame >= 16) {
					frame = 0;
					state = 0;
				}
				frame &= 7;
				break;
			case 2:
				frame = GameScreen.time - stateStart;
				frame >>= 4;
				if (frame >= 6)
					frame = 6;
				frame += 8;
				break;
			case 3:
				int[] table = { 15, 16, 17, 18, 17, 16 };
				frame = GameScreen.time - stateStart;
				frame >>= 4;
				if (frame >= 6) {
					frame %= 5;
					frame = table[1 + frame];
				} else {
					frame = table[frame];
				}
				break;
			case 4:
				frame = 14;
				break;
			case 5:
				frame = GameScreen.time - stateStart;
				if (frame < 0)
					frame = 0;
				frame >>= 4;
				if (frame >= 6) {
					frame = 0;
					setState(0);
				} else {
					frame = 14 - frame;
				}
				break;
		}
	}
}
