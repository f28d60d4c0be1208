package unnamed;

import javax.microedition.lcdui.Canvas;

import monkey.Monkey;

/**
 * The game's frame: runs the loop on its own thread, turns keys into bits and hands the MIDlet's
 * pause and resume to the game.
 */
public abstract class GameCanvas2 extends Canvas implements Runnable {
    public static int state;
    /**
     * Held keys: 1 up, 2 down, 4 left, 8 right, 16 fire, 256 left soft, 512 right soft.
     */
    public static int keys;
    /**
     * 1 on a fresh press until a consumer sets it to 0; 2 after a release.
     */
    public static int inputState;
    public static long clock;
    /**
     * Milliseconds the last tick took.
     */
    public static long tickMillis;
    public static int screenWidth;
    public static int screenHeight;
    public static StringTable pack;
    public static boolean repaintNeeded;
    public static boolean stopRequested;
    public static boolean tickDone;
    public static boolean touchMode;
    public static boolean extraKey;
    public static boolean lockAll;
    public static int pendingAction;
    /**
     * A tick lasts at least this long; the logo screen counts its ticks as 50 ms each.
     */
    public static final int TICK_MILLIS = 50;
    /**
     * Cleared by shutdown or by a stop request; the loop finishes the tick it is in first.
     */
    private static boolean running;

    private Monkey midlet;

    public abstract void processState();

    public abstract void onHide();

    public abstract void onShow();

    public final void attach(Monkey m) {
        midlet = m;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        touchMode = hasPointerEvents();
        pack = new StringTable();
    }

    public final void launch() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        long last = GameCanvas.currentTime();
        while (running) {
            clock = GameCanvas.currentTime();
            tickMillis = clock - last;
            last = clock;
            if (pack != null) {
                // The pack loads at most one queued entry per call, so loading spreads over ticks.
                pack.update();
            }
            processState();
            repaint();
            // serviceRepaints waits until paint has run, so this tick's drawing is counted in the
            // time spent.
            serviceRepaints();
            repaintNeeded = false;
            long spent = GameCanvas.currentTime() - clock;
            // Sleeps out the rest of 50 ms: a tick that took 20 ms sleeps 30, and a slower tick
            // does not sleep.
            if (spent < TICK_MILLIS) {
                Rand.pause((int) (TICK_MILLIS - spent));
            }
            // Checked after the tick, so the stop comes between frames; stopGame runs on the loop
            // thread.
            if (stopRequested) {
                running = false;
                midlet.stopGame();
            }
        }
    }

    public static void clearInput() {
        keys = 0;
        inputState = 0;
    }

    /**
     * Releases the pack and ends the loop.
     */
    public static void shutdown() {
        // A failure while releasing is ignored, so the loop still ends.
        try {
            new ResourceReleaser().releaseResources();
        } catch (Exception e) {
        }
        running = false;
    }

    protected void hideNotify() {
        onHide();
    }

    protected void showNotify() {
        onShow();
    }

    protected void keyPressed(int keyCode) {
        // Several keys can be held at once; each press sets its own bit and marks the input as
        // fresh.
        keys |= keyBit(keyCode);
        inputState = 1;
    }

    protected void keyReleased(int keyCode) {
        // Only this key's bit is cleared. A press released before a consumer reads it no longer
        // counts as fresh.
        keys &= ~keyBit(keyCode);
        inputState = 2;
    }

    private int keyBit(int keyCode) {
        // -6 and -7 are the soft keys of the host's keypad.
        if (keyCode == -6) {
            return 256;
        }
        if (keyCode == -7) {
            return 512;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is no key, and that code then sets no bit.
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }
}
