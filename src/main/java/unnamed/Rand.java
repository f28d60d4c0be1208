package unnamed;

import java.util.Random;

public final class Rand {
    private static final Random random = new Random();

    /**
     * A value from a to b, both ends included.
     */
    public static int range(int a, int b) {
        // An empty or reversed range gives a, so nextInt never gets a bound below 1.
        if (b <= a) {
            return a;
        }
        return a + random.nextInt(b - a + 1);
    }

    /**
     * Weighted index: weights {5, 2} give 0 five times in seven.
     */
    public static int pick(int[] weights) {
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            total += weights[i];
        }
        // All-zero weights give the last index; empty weights give -1.
        int r = range(0, total - 1);
        for (int i = 0; i < weights.length; i++) {
            r -= weights[i];
            if (r < 0) {
                return i;
            }
        }
        return weights.length - 1;
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
