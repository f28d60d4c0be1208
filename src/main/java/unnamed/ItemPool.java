/*
 * Specialises the particle pool for item effects, where a type index selects a row of emitter
 * settings, a velocity range and a set of animation sequences. addItem turns a type into an add
 * call with its itemStats row and stores the type as the particle kind. spawn replaces the base
 * random velocity with one drawn from itemRanges, advance adds a downward pull for kind 0, and
 * drawSlot picks a sprite frame from the particle's age. spawnEffect adds a short emitter every
 * tenth frame and then draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemPool extends EffectPool {
    /**
     * Per type: width, height, lifetime, spawn interval and repeat count, in the order addItem
     * passes them to add.
     */
    public static final int[][] itemStats;
    /**
     * Per kind: lowest and highest x velocity, then y, in whole units before scaling by
     * FixedMath.ONE.
     */
    public static final int[][] itemRanges;
    /**
     * Per sequence: 0 loops its frames, one every 500 time units; any other value spreads them
     * once over the lifetime.
     */
    public static final int[] frameSteps;
    /**
     * Sequence s owns frames frameStarts[s] to frameStarts[s+1] - 1, so this table needs one more
     * entry than the highest sequence used.
     */
    public static final int[] frameStarts;
    /**
     * Per kind, the sequences a particle may use, picked by the particle index.
     */
    public static final int[][] frameSequences;

    /**
     * Must be set before drawAll reaches a live particle, since drawSlot draws through it.
     */
    public GlyphSet sprites;

    static {
        int[] arr0 = new int[5];
        arr0[0] = 10;
        arr0[1] = 10;
        arr0[2] = 2000;
        arr0[3] = 50;
        arr0[4] = 30;
        int[] arr1 = new int[5];
        arr1[0] = 30;
        arr1[1] = 30;
        arr1[2] = 1000;
        arr1[3] = 20;
        arr1[4] = 50;
        int[] arr2 = new int[5];
        arr2[0] = 15;
        arr2[1] = 15;
        arr2[2] = 500;
        arr2[3] = 50;
        arr2[4] = 5;
        int[] arr4 = new int[5];
        arr4[0] = 30;
        arr4[1] = 5;
        arr4[2] = 500;
        arr4[3] = 1;
        arr4[4] = 20;
        int[] arr5 = new int[5];
        arr5[0] = 40;
        arr5[1] = 40;
        arr5[2] = 500;
        arr5[3] = 20;
        arr5[4] = 40;
        int[] arr6 = new int[5];
        arr6[0] = 60;
        arr6[1] = 60;
        arr6[2] = 500;
        arr6[3] = 20;
        arr6[4] = 40;
        itemStats = new int[][] {
                arr0,
                arr1,
                arr2,
                arr4,
                arr5,
                arr6
        };
        int[] arr7 = new int[4];
        arr7[0] = -75;
        arr7[1] = 75;
        arr7[2] = -75;
        arr7[3] = 0;
        int[] arr8 = new int[4];
        arr8[0] = -25;
        arr8[1] = 25;
        arr8[2] = -10;
        arr8[3] = 10;
        int[] arr9 = new int[4];
        arr9[0] = -50;
        arr9[1] = 50;
        arr9[2] = -50;
        arr9[3] = 50;
        int[] arr11 = new int[4];
        arr11[0] = -150;
        arr11[1] = 150;
        arr11[2] = -50;
        arr11[3] = 50;
        int[] arr12 = new int[4];
        arr12[0] = 0;
        arr12[1] = 0;
        arr12[2] = 0;
        arr12[3] = 0;
        int[] arr13 = new int[4];
        arr13[0] = -75;
        arr13[1] = 75;
        arr13[2] = -75;
        arr13[3] = 75;
        itemRanges = new int[][] {
                arr7,
                arr8,
                arr9,
                arr11,
                arr12,
                arr13
        };
        int[] arr14 = new int[8];
        arr14[0] = 1;
        arr14[1] = 1;
        arr14[2] = 1;
        arr14[3] = 1;
        arr14[4] = 1;
        arr14[5] = 1;
        arr14[6] = 0;
        arr14[7] = 0;
        frameSteps = arr14;
        int[] arr15 = new int[9];
        arr15[0] = 0;
        arr15[1] = 5;
        arr15[2] = 9;
        arr15[3] = 14;
        arr15[4] = 17;
        arr15[5] = 22;
        arr15[6] = 28;
        arr15[7] = 31;
        arr15[8] = 34;
        frameStarts = arr15;
        int[][] arr16 = new int[6][];
        int[] arr17 = new int[5];
        arr17[0] = 6;
        arr17[1] = 7;
        arr17[2] = 4;
        arr17[3] = 5;
        arr17[4] = 2;
        arr16[0] = arr17;
        int[] arr18 = new int[4];
        arr18[0] = 4;
        arr18[1] = 5;
        arr18[2] = 2;
        arr18[3] = 2;
        arr16[1] = arr18;
        int[] arr19 = new int[4];
        arr19[0] = 4;
        arr19[1] = 5;
        arr19[2] = 2;
        arr19[3] = 2;
        arr16[2] = arr19;
        int[] arr20 = new int[3];
        arr20[0] = 2;
        arr20[1] = 2;
        arr20[2] = 4;
        arr16[3] = arr20;
        int[] arr21 = new int[3];
        arr21[0] = 2;
        arr21[1] = 2;
        arr21[2] = 4;
        arr16[4] = arr21;
        int[] arr22 = new int[3];
        arr22[0] = 2;
        arr22[1] = 2;
        arr22[2] = 4;
        arr16[5] = arr22;
        frameSequences = arr16;
    }

    /**
     * Creates an item pool.
     * @param n capacity of the pool.
     */
    public ItemPool(int n) {
        super(n);
    }

    public final void spawn(int i, int typeIndex) {
        // The base call sets position, lifetime and kind[i]; the two velocities it drew are then
        // overwritten.
        super.spawn(i, typeIndex);
        int minRangeX = FixedMath.ONE * itemRanges[kind[i]][0];
        int maxRangeX = FixedMath.ONE * itemRanges[kind[i]][1];
        int minRangeY = FixedMath.ONE * itemRanges[kind[i]][2];
        int maxRangeY = FixedMath.ONE * itemRanges[kind[i]][3];

        int velX = Rand.range(minRangeX, maxRangeX);
        int velY = Rand.range(minRangeY, maxRangeY);
        velocityX[i] = velX;
        velocityY[i] = velY;
    }

    public final void advance(int i, int dt) {
        switch (kind[i]) {
            case 0:
                // this kind accelerates downwards
                velocityY[i] += 25 * FixedMath.ONE * dt / 1000;
                break;
            default:
                break;
        }
        // Velocity changes before the base step, so the added pull already moves the particle this
        // tick; at dt 40 the speed grows by exactly FixedMath.ONE.
        super.advance(i, dt);
    }

    public final void drawSlot(Graphics g, int i, int x, int y) {
        int type = kind[i];
        int lifetime = itemStats[type][2];
        int age = lifetime - this.remaining[i];
        // Example: kind 0, particle 7, age 1000 of 2000: 7 % 5 picks sequence 4, frames 17 to 21
        // with span 4, and the age branch gives 1000 * 4 / 2000 + 17 = 19.
        int sequence = frameSequences[type][i % frameSequences[type].length];
        int step = frameSteps[sequence];
        int first = frameStarts[sequence];
        int last = frameStarts[sequence + 1] - 1;
        int span = last - first;
        // In the looping branch, sequence 6 (frames 28 to 30) at age 1200 shows 1200 / 500 % 3 +
        // 28 = 30.
        int frame = step == 0 ? age / 500 % (span + 1) + first : age * span / lifetime + first;
        sprites.drawFrame(g, x, y, frame);
    }

    public final int addItem(int px, int py, int type) {
        return add(px, py, itemStats[type][0], itemStats[type][1], itemStats[type][2], itemStats[type][3], itemStats[type][4], type);
    }

    /**
     * Steps the pool by the milliseconds of the last tick.
     */
    public final void step(int millis) {
        update(millis);
    }

    /**
     * Every tenth frame a rising spark of the given lifetime starts at a random place low on the
     * screen; then every live particle is drawn.
     */
    public final void spawnEffect(Graphics g, int frame, int lifetime) {
        if (frame % 10 == 0) {
            // Each call takes the next slot of the ten-emitter ring; a repeat count of 1 gives one
            // particle of kind 0, which starts with upward or zero y speed and is then pulled down
            // by advance.
            add(Rand.range(0, GameCanvas2.screenWidth), GameCanvas2.screenHeight * 2 / 3, 10, 10, lifetime, 50, 1, 0);
        }
        drawAll(g);
    }
}
