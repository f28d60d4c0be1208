/*
 * Runs a fixed pool of particles fed by up to ten emitters, all kept in parallel arrays indexed by
 * particle or emitter slot. add fills an emitter slot. update advances the shared clock, moves
 * each live particle through advance, and lets each due emitter spawn into free particles found by
 * findFree. drawAll paints the live particles through drawSlot. A particle is live while its
 * remaining time is above zero; advance, spawn and drawSlot are the hooks a subclass overrides.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EffectPool
{
	public static final int DIST_MAX = 10;

	private int capacity;

	public int[] angles;
	public int[] offsetsY;
	public int[] velocityX;
	public int[] velocityY;
	/**
	 * Time left per particle; zero or less marks it free for findFree and hides it from update and
	 * drawAll.
	 */
	public int[] remaining;
	public int[] owner;
	public int[] kind;
	public int[] startX = new int[ DIST_MAX ];
	public int[] startY = new int[ DIST_MAX ];
	public int[] widths = new int[ DIST_MAX ];
	public int[] heights = new int[ DIST_MAX ];
	public int[] intervals = new int[ DIST_MAX ];
	public int[] lifetimes = new int[ DIST_MAX ];
	public int[] nextTimes = new int[ DIST_MAX ];
	public int[] sizes = new int[ DIST_MAX ];
	public boolean[] active = new boolean[ DIST_MAX ];
	public int[] repeats = new int[ DIST_MAX ];
	private int cursor;
	private int clock;

	public EffectPool( int p )
	{
		capacity = p;
		angles = new int[ p ];
		offsetsY = new int[ p ];
		velocityX = new int[ p ];
		velocityY = new int[ p ];
		remaining = new int[ p ];
		owner = new int[ p ];
		kind = new int[ p ];
	}

	public final int add( int px, int py, int pw, int ph, int pt, int pi, int pc, int ps )
	{
		// The cursor moves before use, so the first emitter lands in slot 1 and slot 0 is reached
		// only on wrapping; an emitter still active in the chosen slot is overwritten.
		cursor += 1;
		cursor %= DIST_MAX;

		startX[ cursor ] = px;
		startY[ cursor ] = py;
		widths[ cursor ] = pw;
		heights[ cursor ] = ph;
		lifetimes[ cursor ] = pt;
		intervals[ cursor ] = pi;
		nextTimes[ cursor ] = clock + pi;
		sizes[ cursor ] = ps;
		active[ cursor ] = true;
		repeats[ cursor ] = pc;

		return cursor;
	}

	public final void setSlot( int k, int px, int py )
	{
		startX[ k ] = px;
		startY[ k ] = py;
	}

	public final void release( int k, boolean cascade )
	{
		active[ k ] = false;
		if ( cascade )
		{
			for ( int i = 0; i < capacity; ++i )
			{
				// Particles spawned by this emitter are freed at once by zeroing their time.
				if ( owner[ i ] == k )
				{
					remaining[ i ] = 0;
				}
			}
		}
	}

	public final void update( int p )
	{
		clock += p;

		for ( int i = 0; i < capacity; ++i )
		{
			if ( remaining[ i ] > 0 )
			{
				advance( i, p );
			}
		}

		for ( int i = 0; i < DIST_MAX; ++i )
		{
			if ( active[ i ] && nextTimes[ i ] <= clock )
			{
				// the spawn that is due, and one more per further interval elapsed
				int interval = intervals[ i ];
				int elapsed = clock - nextTimes[ i ];
				// Example: clock 1000, due at 900, interval 50 gives elapsed 100 and count 3, and
				// the emitter is next due at 1050; the interval is a divisor here, so it must not
				// be zero.
				int count = elapsed / interval + 1;
				for ( int j = 0; j < count; ++j )
				{
					int free;
					if ( ( free = findFree() ) != -1 )
					{
						spawn( free, i );
					}
				}
				// Rescheduled from the due time, so the spawns keep their interval. Spawns that
				// found no free particle are lost.
				nextTimes[ i ] += count * interval;
			}
		}
	}

	public final int findFree()
	{
		for ( int i = 0; i < capacity; ++i )
		{
			if ( remaining[ i ] <= 0 )
			{
				return i;
			}
		}
		return -1;
	}

	public void advance( int k, int dt )
	{
		angles[ k ] += velocityX[ k ] * dt / 1000;
		offsetsY[ k ] += velocityY[ k ] * dt / 1000;
		remaining[ k ] -= dt;
	}

	public void spawn( int dstIdx, int srcIdx )
	{
		// A repeat count of -1 spawns forever; otherwise each spawn uses one, and the first call
		// after it reaches 0 retires the emitter without making a particle.
		if ( repeats[ srcIdx ] != -1 )
		{
			if ( repeats[ srcIdx ] == 0 )
			{
				release( srcIdx, false );
				return;
			}
			--repeats[ srcIdx ];
		}
		// Start area is shifted by 12 bits like the positions; advance scales velocity by dt /
		// 1000 when moving them.
		int baseX = startX[ srcIdx ] << 12;
		int baseY = startY[ srcIdx ] << 12;
		int spanX = widths[ srcIdx ] << 12;
		int spanY = heights[ srcIdx ] << 12;
		int life = lifetimes[ srcIdx ];
		
		angles[ dstIdx ] = Rand.range( baseX, baseX + spanX );
		offsetsY[ dstIdx ] = Rand.range( baseY, baseY + spanY );
		remaining[ dstIdx ] = Rand.range( life - 50, life );
		velocityX[ dstIdx ] = Rand.range( -20480, 20480 );
		velocityY[ dstIdx ] = Rand.range( -20480, 20480 );
		owner[ dstIdx ] = srcIdx;
		kind[ dstIdx ] = sizes[ srcIdx ];
	}

	public final void drawAll( Graphics g )
	{
		for ( int i = 0; i < capacity; ++i )
		{
			if ( remaining[ i ] > 0 )
			{
				drawSlot( g, i, Fixed.toInt( angles[ i ] ), Fixed.toInt( offsetsY[ i ] ) );
			}
		}
	}
	
	public void drawSlot( Graphics g, int i, int x, int y )
	{
		// default implementation
		g.setColor( 0xFF0000 );
		g.drawRect( x, y, 5, 5 );
	}
}
