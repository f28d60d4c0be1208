package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A session of stages. Each turn is one flight: ready, a run to the take-off point, a flight
 * steered with up and down, and a landing scored by how near the target it comes. Distances are
 * in centimetres, speeds in centimetres per second, times in milliseconds.
 */
public final class StageScreen {
    public static final int READY = 0;
    public static final int RUN = 1;
    public static final int FLY = 2;
    public static final int LANDED = 3;
    public static final int OVER = 4;
    public static final int READY_MILLIS = 500;
    public static final int GO_MILLIS = 500;
    public static final int LANDED_MILLIS = 800;
    public static final int OVER_MILLIS = 1000;
    /**
     * In cm/s per second: one second of run gives 2000 cm/s, which is 100 per 50 ms tick.
     */
    public static final int RUN_ACCEL = 2000;
    public static final int GRAVITY = 1200;
    /**
     * Landing bands: an error under these many centimetres is great, nice, good; beyond is out.
     */
    public static final int[] BANDS = {300, 800, 1500};
    /**
     * Points per band. A landing that is not out also gets 1500 minus the error, never below 0.
     */
    public static final int[] BAND_POINTS = {3000, 2000, 1000, 0};
    /**
     * Text ids of great, nice, good and out.
     */
    public static final int[] BAND_TEXTS = {146, 147, 148, 142};
    /**
     * Text ids of the ready, go, take-off point, km/h, complete and pause captions.
     */
    public static final int[] CAPTIONS = {140, 141, 143, 144, 145, 149};
    /**
     * Statistics: flight time, flights, longest flight, greats, play time, goods, outs, nices.
     */
    public static final int STAT_FLIGHT_TIME = 0;
    public static final int STAT_FLIGHTS = 1;
    public static final int STAT_LONGEST = 2;
    public static final int STAT_PLAY_TIME = 5;
    /**
     * Statistic slot counted for each band, indexed by band.
     */
    public static final int[] BAND_STATS = {3, 8, 6, 7};

    public int mode;
    public int levelIndex;
    public int[] presetSlots;
    public MenuView menuView;
    public boolean finished;

    private final MainGame game;
    int[] stages;
    int stageSlot;
    int[] picks;
    int player;
    int[] totals;
    int phase;
    int phaseTime;
    boolean paused;

    // the stage: run length, ramp height, target distance and wind, from its pack entry
    int runLength;
    int rampHeight;
    int target;
    int wind;

    // the flight
    int x;
    int y;
    int speedX;
    int speedY;
    int flightTime;
    int turnTime;
    int band;
    int score;

    Scene scene;
    GlyphSet character;
    GlyphSet marker;
    ItemPool effects;

    public StageScreen(MainGame game) {
        this.game = game;
    }

    public final void open() {
        finished = false;
        paused = false;
        stageSlot = 0;
        player = 0;
        scene = null;
    }

    /**
     * Sets the stages of the session from the first one: a random session plays its slots, a
     * challenge the given slots or the stage's whole group, other modes the one stage.
     */
    public final void begin(int stage) {
        if (mode == 4) {
            stages = presetSlots;
        } else if (mode == 2 && presetSlots != null) {
            stages = presetSlots;
        } else if (mode == 2) {
            int group = Resources.stageMap[stage][0];
            int start = MainGame.findRangeStart(group);
            // findRangeEnd is inclusive, hence the + 1: a group from 4 to 7 gives four stages.
            stages = new int[MainGame.findRangeEnd(group, start) - start + 1];
            for (int i = 0; i < stages.length; i++) {
                stages[i] = start + i;
            }
        } else {
            stages = new int[]{stage};
        }
        // A session started this way has one player, with levelIndex as the character.
        begin(new int[]{levelIndex});
    }

    /**
     * One character per player; the players take turns on each stage.
     */
    public final void begin(int[] characters) {
        picks = new int[characters.length];
        // Copied, so later changes to the caller's array leave the session alone.
        System.arraycopy(characters, 0, picks, 0, characters.length);
        totals = new int[picks.length];
    }

    /**
     * The stage waits until the player goes on.
     */
    public final void onLeave() {
        paused = true;
    }

    /**
     * Steps the session by one tick; false once it is over.
     */
    public final boolean isReady() {
        if (finished) {
            return false;
        }
        // The scene, sprites and first turn are built on the first tick after begin.
        if (scene == null) {
            startSession();
        }
        if (paused) {
            // Fire or left soft resumes. The keys are cleared so the same press does not also take
            // off.
            if (MainGame.hasFlag(16) || MainGame.hasFlag(256)) {
                paused = false;
                GameCanvas2.clearInput();
            }
            return true;
        }
        // Capped at 100 ms, so one slow tick moves the flight at most as far as two normal ticks.
        int dt = (int) Math.min(GameCanvas2.tickMillis, 100);
        phaseTime += dt;
        // Mode 1 leaves the statistics, level bests and kept times alone.
        if (mode != 1) {
            game.addScore(STAT_PLAY_TIME, dt);
        }
        effects.update(dt);
        scene.step(dt);
        switch (phase) {
            case READY:
                if (phaseTime >= READY_MILLIS) {
                    setPhase(RUN);
                }
                break;
            case RUN:
                run(dt);
                break;
            case FLY:
                fly(dt);
                break;
            case LANDED:
                if (phaseTime >= LANDED_MILLIS) {
                    nextTurn();
                }
                break;
            case OVER:
                if (phaseTime >= OVER_MILLIS) {
                    finish();
                    return false;
                }
                break;
        }
        return true;
    }

    private void startSession() {
        int group = Resources.stageMap[stages[0]][0];
        scene = Fixed.newScene(GameCanvas2.screenWidth, GameCanvas2.screenHeight, group, true);
        effects = new ItemPool(30);
        effects.sprites = Fixed.effects.sprites;
        game.playWorldMusic();
        game.startMusic();
        startTurn();
    }

    private void startTurn() {
        readStage(stages[stageSlot]);
        character = GameCanvas2.pack.loadSprite(Tables.characterSprites[picks[player]]);
        marker = GameCanvas2.pack.loadSprite(Tables.playerMarkers[player]);
        // The run starts runLength before the take-off point at x 0, on top of the ramp.
        x = -runLength;
        y = rampHeight;
        speedX = 0;
        speedY = 0;
        flightTime = 0;
        turnTime = 0;
        setPhase(READY);
    }

    private void readStage(int stage) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas2.pack.readBytes(Tables.stageData[stage])));
            runLength = in.readInt();
            rampHeight = in.readInt();
            target = in.readInt();
            wind = in.readInt();
            in.close();
        } catch (IOException e) {
            // The session then ends at the next tick, because isReady checks finished first.
            finished = true;
        }
    }

    private void setPhase(int p) {
        phase = p;
        phaseTime = 0;
    }

    /**
     * Speed grows on the run; fire takes off at once, the take-off point at the latest.
     */
    private void run(int dt) {
        turnTime += dt;
        // Integer steps, so a tick under 1 ms adds no speed.
        speedX += RUN_ACCEL * dt / 1000;
        x += speedX * dt / 1000;
        // && binds before ||, so take-off comes at the point or earlier on a fresh fire. The press
        // is spent so it does not count again.
        if (x >= 0 || MainGame.hasFlag(16) && GameCanvas2.inputState == 1) {
            GameCanvas2.inputState = 0;
            takeOff();
        }
    }

    private void takeOff() {
        int speed = speedX;
        // The run speed becomes 7/8 forward and 1/2 upward, so 2000 cm/s gives 1750 and 1000.
        speedX = speed * 7 / 8;
        speedY = speed / 2;
        game.playSfx(3);
        effects.addItem(GameCanvas2.screenWidth / 3, GameCanvas2.screenHeight - 60, 1);
        setPhase(FLY);
    }

    /**
     * Up glides but slows, down dives; the wind pushes along the course.
     */
    private void fly(int dt) {
        int gravity = GRAVITY;
        // Up is checked first, so it wins when up and down are both held. The flier loses 300 cm/s
        // per second but never drops below 500.
        if (MainGame.hasFlag(1)) {
            gravity = GRAVITY / 3;
            speedX = Math.max(500, speedX - 300 * dt / 1000);
        } else if (MainGame.hasFlag(2)) {
            gravity = GRAVITY * 2;
        }
        // Wind is in cm/s per second; a negative wind slows the flight.
        speedX += wind * dt / 1000;
        speedY -= gravity * dt / 1000;
        x += speedX * dt / 1000;
        y += speedY * dt / 1000;
        flightTime += dt;
        turnTime += dt;
        // The height is clamped to 0, so the view draws the flier on the ground.
        if (y <= 0) {
            y = 0;
            land();
        }
    }

    /**
     * Scores the landing and keeps what the mode keeps.
     */
    private void land() {
        int error = Math.abs(x - target);
        band = landingBand(error);
        // An error of 200 is great and scores 3000 + 1300 = 4300; an error of 900 is good and
        // scores 1000 + 600 = 1600.
        score = band < 3 ? BAND_POINTS[band] + Math.max(0, 1500 - error) : 0;
        totals[player] += score;
        game.playSfx(4);
        effects.addItem(GameCanvas2.screenWidth / 3, GameCanvas2.screenHeight - 40, band < 3 ? 5 : 2);
        if (mode != 1) {
            int stage = stages[stageSlot];
            game.raiseLevelBest(score, stage);
            game.addScore(STAT_FLIGHTS, 1);
            game.addScore(STAT_FLIGHT_TIME, flightTime);
            game.addScore(BAND_STATS[band], 1);
            // Raised by adding the difference, so the longest flight ends equal to flightTime.
            if (flightTime > game.statistics[STAT_LONGEST]) {
                game.addScore(STAT_LONGEST, flightTime - game.statistics[STAT_LONGEST]);
            }
            // time mode keeps the time from the start of the run to a landing that is not out,
            // when it is shorter than the kept one
            if (mode == 3 && band < 3 && (game.levelTimes[stage] == 0 || turnTime < game.levelTimes[stage])) {
                game.levelTimes[stage] = turnTime;
            }
        }
        setPhase(LANDED);
    }

    /**
     * Bands are checked narrowest first, and an error equal to a bound falls in the next band, so
     * 300 is nice.
     */
    public static int landingBand(int error) {
        for (int i = 0; i < BANDS.length; i++) {
            if (error < BANDS[i]) {
                return i;
            }
        }
        return 3;
    }

    /**
     * The next player flies the same stage; after the last player the next stage starts.
     */
    private void nextTurn() {
        int nextPlayer = player + 1;
        int nextSlot = stageSlot;
        // Players rotate within a stage before the slot advances, so two players on three stages
        // make six turns.
        if (nextPlayer >= picks.length) {
            nextPlayer = 0;
            nextSlot++;
        }
        if (nextSlot >= stages.length) {
            setPhase(OVER);
            return;
        }
        player = nextPlayer;
        stageSlot = nextSlot;
        startTurn();
    }

    /**
     * A challenge total that makes its table opens the name entry when the menu comes back;
     * otherwise the menu returns where it was.
     */
    private void finish() {
        finished = true;
        int best = 0;
        for (int i = 0; i < totals.length; i++) {
            best = Math.max(best, totals[i]);
        }
        // The array is compared by identity: the skill order preset scores in table 3, and any
        // other session in its first stage's group.
        int table = presetSlots == BattleMenu.skillOrder ? 3 : Resources.stageMap[stages[0]][0];
        if (mode == 2 && game.qualifiesFor(table, best)) {
            Resources.scoreTable = table;
            Resources.newScore = best;
            // The menu comes back at the name entry.
            game.screen.scrollTo(-26);
        } else {
            game.screen.scrollTo(MenuScreen.menuTables[MenuScreen.menuIndex][0]);
        }
    }
}
