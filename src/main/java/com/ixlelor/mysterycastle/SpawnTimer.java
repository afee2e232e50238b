/*
 * Spawns effect actors at random points on board cells holding tileType. configure sets the type
 * and effect and zeroes count, and addCount tallies matches. setRate sets the interval, but only
 * once count is positive. tick counts remaining down and, at zero, spawns one actor on a chosen
 * match.
 */
package com.ixlelor.mysterycastle;

class SpawnTimer
{
	private int baseInterval;
	private int count;
	private int cursor;
	private int multiplier;
	private int remaining;
	private int tileType;
	private int effectIndex;
	final Layout board;

	SpawnTimer(Layout board)
	{
		this.board = board;
	}

	private int computeInterval()
	{
		// More matches mean faster spawns: base 1000, count 4 and multiplier 2 give 125, while
		// multiplier 0 keeps the base; this is reached only with count above zero.
		return multiplier == 0 ? baseInterval : baseInterval / (count * multiplier);
	}

	final void addCount(int i)
	{
		count += i;
	}

	final void configure(int tileType, int effectIndex)
	{
		this.tileType = tileType;
		this.effectIndex = effectIndex;
		count = 0;
		cursor = 0;
	}

	final void tick(int delta)
	{
		if (count > 0)
		{
			remaining -= delta;
			if (remaining <= 0)
			{
				// Moves forward by one plus a random offset, wrapping modulo count; cells whose
				// cellTypes value is 0 to 3 are not counted.
				cursor = (cursor + 1 + com.ixlelor.render.RandomUtil.nextRandom(count - 1)) % count;
				int skip = cursor;

				int col = 0;
				int row = 0;
				int idx = 0;
				// walk the board to the chosen matching tile
				while (true)
				{
					if (col >= board.width)
					{
						row++;
						// If the walk runs out of board first, remaining is not reset, so the next
						// tick tries again; the same happens when findActorAt finds an actor on
						// the cell.
						if (row >= board.height) return;
						col = 0;
					}

					if (board.tiles[idx] == tileType && !(board.cellTypes[idx] >= 0 && board.cellTypes[idx] <= 3) && --skip < 0)
					{
						break;
					}
					col++;
					idx++;
				}

				if (Actor.findActorAt(13, col, row, false, null) == null)
				{
					int x = col * 72;
					int y = row * 72;
					byte flags = board.cellFlags[idx];
					int sizeY;
					int sizeX;
					// Cells are 72 pixels. Flags 1 and 8 start the random area 16 pixels lower or
					// further right with size 56, and flags 4 and 2 take 16 more off the height or
					// width, so flags 1 and 4 together leave a band 40 pixels high.
					if ((flags & 1) > 0)
					{
						y += 16;
						sizeY = 56;
					}
					else
					{
						sizeY = 72;
					}

					if ((flags & 4) > 0)
					{
						sizeY -= 16;
					}

					if ((flags & 8) > 0)
					{
						x += 16;
						sizeX = 56;
					}
					else
					{
						sizeX = 72;
					}

					if ((flags & 2) > 0)
					{
						sizeX -= 16;
					}

					x += com.ixlelor.render.RandomUtil.nextRandom(sizeX);
					y += com.ixlelor.render.RandomUtil.nextRandom(sizeY);

					Actor actor = Actor.acquire();
					actor.setupAs(8, effectIndex);
					actor.setTile(col, row);
					actor.setPixel(x, y);

					remaining = computeInterval() + com.ixlelor.render.RandomUtil.nextRandom(computeInterval());
				}
				return;
			}
		}
	}

	final void setRate(int baseInterval, int multiplier)
	{
		if (count > 0)
		{
			this.baseInterval = baseInterval;
			this.multiplier = multiplier;
			remaining = computeInterval();
		}
	}
}
