/*
 * Runs the game as a frame-driven state machine over GameCanvas2.state. processState advances the
 * state each tick, and paint draws whatever that state shows. Every asset switch goes through
 * loadAssets: it unloads ids outside residentGroups, queues the new groups on GameCanvas2.pack,
 * enters a loading state (14 or 5) and waits for pack.phase 2 before moving to nextState. Saved
 * progress (statistics, four ranked score tables, per-stage times and cleared values, volume level
 * and sound flag) is read in initGame by loadSave and written to record store "smbtnt2" by
 * saveData. The paused and musicPending flags, set from onHide and onShow, decide whether frames
 * show the resume panel or keep retrying the music. Stage locking is worked out from levelCleared
 * over stage ranges found in Resources.stageMap.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import monkey.Monkey;

/**
 * Extends GameCanvas2 and reads and writes its static state, keys, clock, pack and repaint fields
 * throughout, so those statics form the state shared with the rest of the program.
 */
public final class MainGame extends GameCanvas2 {

    // ── shared data tables ──

    public static final long[][] menuGroups =
        {Tables.menuAssets, Tables.sceneSpritesB, Tables.menuSounds, Tables.musicTracks};

    // asset groups kept loaded when a new set is queued
    public static final long[][] residentGroups =
        {Tables.commonAssets, Tables.musicTracks, Tables.stageSounds, Tables.menuSounds};
    /**
     * Seven bytes, matching the per-entry width of highScoreNames, so a default table entry holds
     * exactly this marker.
     */
    public static final byte[] saveMarker = {65, 73, 65, 73, 0, 0, 0};
    /**
     * One value per rank. resetData inserts each into all four tables, so every table starts in
     * descending order. On a zeroed table, 300000 lands at index 0, then 200000 fails against
     * 300000 but passes against 0 and lands at index 1, and so on.
     */
    public static final int[] scoreThresholds =
        {300000, 200000, 100000, 50000, 25000, 10000};
    /**
     * Per-track MIME type indexes handed to playSound for world music: entry 0 pairs with the
     * world's own track, entries 1..4 pair with the four tracks of stageSounds, so this array needs
     * at least stageSounds.length + 1 entries.
     */
    public static final int[] stageSoundTypes = {1, 1, 1, 3, 3};
    /**
     * Per-track MIME type indexes for menu music, in the same layout: entry 0 for the music, then
     * one entry for each track of menuSounds.
     */
    public static final int[] menuSoundTypes = {1, 3, 3, 3, 3, 3};

    // ── engine handles ──
    public Monkey engine;
    /**
     * Created in initGame. It takes key input in state 8 and draws states 8, 10 and 11.
     */
    public BattleMenu screen;
    /**
     * Null until initGame calls createSoundPlayer, and set back to null by releaseState. Several
     * methods call it without a null check, so they rely on initGame having run.
     */
    public SoundPlayer soundPlayer;
    /**
     * Built by startStage and dropped by loadAssets. State 9 gives it the screen size and links it
     * with stageScreen on every tick.
     */
    private MenuView menuView;
    /**
     * Created by startStage and dropped by loadAssets. checkProgress polls isReady on it to leave
     * state 9, and onHide notifies it in states 9 and 5.
     */
    private StageScreen stageScreen;
    /**
     * Counts paint calls, including frames that only draw the resume panel.
     */
    public int frameCount;
    /**
     * State that states 5 and 14 switch to once the pack reports phase 2.
     */
    private int nextState;

    // ── saved progress ──
    public int[][] highScores;
    /**
     * Indexed as [table][rank][byte]: four tables of six ranked entries, each holding seven bytes,
     * kept in step with highScores.
     */
    public byte[][][] highScoreNames;
    /**
     * One entry per Tables.stageData entry. It is read and written in step with levelCleared.
     */
    public int[] levelTimes;
    /**
     * One value per stage, where non-zero means cleared. raiseLevelBest only raises it, and
     * countCleared sums the values rather than counting entries.
     */
    public int[] levelCleared;
    /**
     * Nine counters that addScore adds to, saved first in the record.
     */
    public int[] statistics;

    /**
     * Low 32 bits of GameCanvas2.clock, taken in processState and used by paintTitle to blink the
     * prompt.
     */
    public static int frameTick;
    /**
     * Clock value read at the start of the latest processState.
     */
    public static long lastTime;
    /**
     * When true, isLocked returns false for every level, and isIncomplete returns false unless
     * GameCanvas2.lockAll is set.
     */
    public boolean allUnlocked = false;

    /**
     * Flattened ids from the latest loadAssets, which state 15 queues again.
     */
    public long[] packedIds;
    /**
     * Loading state (14 or 5) that loadAssets enters and that state 15 goes back to.
     */
    public int pendingState;

    /**
     * 0 silences effects and music. Any other value indexes SoundPlayer.VOLUME_STEPS, so it must
     * stay inside that array. It is saved with progress.
     */
    public static int volumeLevel;
    public static boolean soundOn = true;
    /**
     * Set to 1..3 by startStage from the stage's group and passed to playSound as the musicTracks
     * index. playMenuMusic uses index 0 instead.
     */
    public static int worldIndex;
    /**
     * Loaded lazily by paintLoading or paintTitle and reused by paintPanel. Every draw checks it
     * for null.
     */
    public Image backgroundImage;
    public Image tileImage;
    /**
     * Loaded by paintTitle and set to null once a key leaves state 7, after its pack id is
     * unloaded.
     */
    public Image titleImage;
    /**
     * Set by onHide and cleared by onShow or processPending. While it stays set together with
     * musicPending, each frame only shows the resume panel.
     */
    public boolean paused;
    /**
     * Heap bytes in use at the latest updateMemory call. peakMemory keeps the largest such value.
     */
    public static int memoryUsed;
    public static int peakMemory;
    /**
     * With paused set, frames show the resume panel and wait for a key. With paused clear,
     * processPending calls startMusic each frame until sound 0 plays.
     */
    public boolean musicPending;

    /**
     * Only keeps the engine handle. All other setup happens in initGame, which state 0 runs on the
     * first tick.
     */
    public MainGame(Monkey engine) {
        this.engine = engine;
    }

    /**
     * Stops the running activity when the canvas is hidden. In state 9 it lets stageScreen handle
     * leaving, and in state 5 it marks stageScreen finished. It returns at once when
     * GameCanvas.isString12Tampered() is true.
     */
    public final void onHide() {
        if (GameCanvas.isString12Tampered()) { return; }
        try {
            // The paused flag keeps a second call from repeating the teardown before onShow
            // clears it again.
            if (paused) { return; }
            paused = true;
            hideCount++;
            if (GameCanvas2.state == 9) { stageScreen.onLeave(); }
            else if (GameCanvas2.state == 5) { stageScreen.finished = true; }
            // Outside state 9, stopPlayer runs as well. In state 9 the player is left as it is.
            if (soundPlayer != null && GameCanvas2.state != 9) { stopPlayer(); }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return;
    }

    /**
     * Count onHide and onShow calls that get past the paused checks.
     */
    public int hideCount = 0;
    public int showCount = 0;
    /**
     * Set by every onShow call that gets past the state-5 check, even after an exception.
     */
    public boolean resumed;

    /**
     * Scene sprite groups indexed by stage kind 0..2. prepareLoad adds one of them to the menu
     * load.
     */
    public static final long[][] stageIds =
        {Tables.sceneSpritesA, Tables.sceneSpritesB, Tables.sceneSpritesC};
    /**
     * Raises the title prompt by this many pixels above its default position, 20 pixels from the
     * bottom.
     */
    public static int offsetY = 0;

    /**
     * Returns at once in state 5, so neither the counters nor resumed change while a stage is
     * loading.
     */
    public final void onShow() {
        if (GameCanvas2.state == 5) { return; }
        try {
            if (paused) {
                showCount++;
                // When a player exists and the state is 7 or 8, paused stays set and musicPending
                // is raised, so the next frames draw the panel and wait for a key. In any other
                // state paused is simply cleared.
                if (soundPlayer != null && (GameCanvas2.state == 8 || GameCanvas2.state == 7)) {
                    musicPending = true;
                } else {
                    paused = false;
                }
            }
            // The 500 pause runs on every call that gets past the state-5 check, paused or not.
            Rand.pause(500);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        resumed = true;
    }

    /**
     * Releases the player, then the pack, and nulls both so that a second call does nothing.
     */
    private void releaseState() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        if (GameCanvas2.pack != null) {
            GameCanvas2.pack.unloadAll();
            GameCanvas2.pack = null;
        }
    }

    /**
     * Releases the player and pack before saving. saveData only reads the progress arrays and
     * sound fields, so the release does not affect what is written.
     */
    public final void onDestroy() {
        releaseState();
        saveData();
        engine.quitApp();
    }

    /**
     * Every state change also calls Fixed.applyState, so write GameCanvas2.state through this
     * method rather than directly.
     */
    private void setState(int newState) {
        GameCanvas2.state = newState;
        Fixed.applyState();
    }

    /**
     * Returns true when the rest of this frame's processState must be skipped. In state 9 it
     * clears both flags, only updates the player and returns false. While the resume panel waits,
     * key flag 256 or 16 ends the pause, and the method returns true on that frame as well.
     */
    private boolean processPending() {
        if (GameCanvas.isString12Tampered()) {
            return false;
        }
        if (GameCanvas2.state == 9) {
            paused = false;
            musicPending = false;
            if (soundPlayer != null) {
                soundPlayer.update();
            }
            return false;
        }
        if (paused && musicPending) {
            if (hasFlag(256) || hasFlag(16)) {
                paused = false;
                GameCanvas2.clearInput();
                // After this call musicPending is still set and paused is clear, so the following
                // frames run startMusic until the music plays.
                playMenuMusic();
            }
            return true;
        }
        if (soundPlayer != null) {
            soundPlayer.update();
        }
        if (musicPending && !paused && soundPlayer != null) {
            startMusic();
            soundPlayer.update();
            // musicPending stays set until sound 0, the music, plays, so startMusic is
            // repeated on every frame until then.
            musicPending = !soundPlayer.isPlaying(0);
        }
        return false;
    }

    /**
     * Runs one logic tick. When processPending returns true, the early return skips tickDone and
     * the 5 pause. Otherwise they run even after an exception.
     */
    public final void processState() {
        try {
            lastTime = GameCanvas2.clock;
            frameTick = (int) GameCanvas2.clock;
            // The int cast can wrap negative. Adding MAX_VALUE moves it back, for example -1
            // becomes 2147483646, so the blink arithmetic in paintTitle works on a non-negative
            // value.
            if (frameTick < 0) {
                frameTick += Integer.MAX_VALUE;
            }
            if (processPending()) {
                return;
            }
            // Start-up runs 0, then 2, then 4; paint turns 4 into 3, the overlay's option 3 gives
            // 6, paint runs prepareLoad(true) into 14, then title 7 and menu 8. startStage goes
            // through 5 into 9, and checkProgress leads from 9 back through 14 into 8.
            switch (GameCanvas2.state) {
                case 0:
                    initGame();
                    setState(2);
                    break;
                case 2:
                    GameCanvas2.repaintNeeded = true;
                    setState(4);
                    break;
                case 3:
                    GameCanvas2.repaintNeeded = true;
                    // Overlay.tick returns the chosen option. 1 and 2 change the volume level, 3
                    // moves on to state 6, and any other result keeps the overlay open.
                    switch (Overlay.tick(GameCanvas2.keys)) {
                        case 1:
                            // Option 1 only raises the volume level when it is 0, setting it
                            // to 2; any non-zero value is left as it is.
                            if (volumeLevel == 0) {
                                volumeLevel = 2;
                            }
                            break;
                        case 2:
                            volumeLevel = 0;
                            break;
                        case 3:
                            setState(6);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    // Loading ends only when pack.phase reaches 2. Until then the state stays at 5
                    // and paint keeps showing progress.
                    if (GameCanvas2.pack.phase == 2) {
                        setState(nextState);
                        Fixed.applyState();
                    }
                    break;
                case 7:
                    if (GameCanvas2.keys != 0) {
                        setState(8);
                        // Unloads the same pack id that paintTitle loaded for titleImage, so the
                        // field is cleared with it.
                        GameCanvas2.pack.unload(22007131585886L);
                        titleImage = null;
                        GameCanvas2.clearInput();
                    }
                    break;
                case 8:
                    screen.handleInput(GameCanvas2.keys);
                    break;
                case 9:
                    // Relinked on every tick, because stageScreen and menuView are replaced each
                    // time startStage runs.
                    menuView.x = GameCanvas2.screenWidth;
                    menuView.y = GameCanvas2.screenHeight;
                    menuView.parent = stageScreen;
                    stageScreen.menuView = menuView;
                    checkProgress();
                    break;
                case 14:
                    GameCanvas2.repaintNeeded = true;
                    if (GameCanvas2.pack.phase == 2) {
                        setState(nextState);
                        startLevel();
                        // musicPending is set once the level has started, so processPending runs
                        // startMusic until the music plays.
                        musicPending = true;
                    }
                    break;
                case 15:
                    // While Fixed.isBusy() is false the state stays at 15. Once it is true, the
                    // saved loading state and packedIds are restored.
                    if (Fixed.isBusy()) {
                        setState(pendingState);
                        GameCanvas2.pack.load(packedIds);
                    }
                    GameCanvas2.repaintNeeded = true;
                    break;
                case 141:
                    // Overlay.handleKey results 0 and 1 both request a stop, and any other result
                    // leaves the state unchanged.
                    switch (Overlay.handleKey(GameCanvas2.keys)) {
                        case 0:
                            GameCanvas2.stopRequested = true;
                            break;
                        case 1:
                            GameCanvas2.stopRequested = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    GameCanvas2.repaintNeeded = true;
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Signals that this tick's logic has finished, whether or not an exception was caught.
        GameCanvas2.tickDone = true;
        Rand.pause(5);
    }

    /**
     * Runs once the title assets are loaded. It resets the screen and loads menu music, and when
     * nothing is selected it starts Fixed with the screen size and the highest unlocked group.
     */
    private void startLevel() {
        screen.reset();
        playMenuMusic();
        if (Fixed.selection == null) {
            // Walks down from 2 until isLocked is false. isLocked(0) is always false, so the loop
            // always stops, with i in the range 0..2.
            int i = 2;
            while (isLocked(i)) {
                i--;
            }
            Fixed.start(
                    getWidth(),
                    getHeight(), i, true);
        }
    }

    /**
     * isTitle chooses where loading leads: 7 for the title, otherwise 8 for the menu. Both go
     * through loading state 14.
     */
    private void prepareLoad(boolean isTitle) {
        // One slot more than menuGroups, holding the stage group: a length of 4 gives 5 rows.
        long[][] ids = new long[menuGroups.length + 1][];
        int nextValue = 8;
        if (isTitle) {
            nextValue = 7;
        }
        for (int i = 0; i < menuGroups.length; i++) {
            ids[i] = menuGroups[i];
        }
        // On the title, or when nothing is selected, the stage group is the first one, counting
        // down from 2, that is not locked.
        if (!isTitle && Fixed.selection != null) {
            ids[menuGroups.length] = stageIds[Fixed.selection.kind];
        } else {
            int i = 2;
            while (isLocked(i)) {
                i--;
            }
            ids[menuGroups.length] = stageIds[i];
        }
        loadAssets(ids, nextValue, 14);
    }

    // Unloads assets outside residentGroups, then queues the given groups for loading.
    private void loadAssets(long[][] ids, int next, int newState) {
        // The player is stopped and both views dropped before any asset is unloaded.
        stopPlayer();
        if (stageScreen != null) {
            stageScreen = null;
        }
        if (menuView != null) {
            menuView = null;
        }
        // Both are set before the pack is queued, because states 5, 14 and 15 read them on the
        // next ticks.
        this.nextState = next;
        pendingState = newState;
        setState(pendingState);
        long[] loaded = GameCanvas2.pack.ids;
        // Anything loaded that does not appear in any residentGroups group is unloaded; ids found
        // there stay resident across the switch.
        for (int i = 0; i < loaded.length; i++) {
            // The break only leaves the k loop. keep stays 0 once a match is found, so later
            // groups cannot undo it.
            int keep = 1;
            for (int j = 0; j < residentGroups.length; j++) {
                for (int k = 0; k < residentGroups[j].length; k++) {
                    if (residentGroups[j][k] == loaded[i]) {
                        keep = 0;
                        break;
                    }
                }
            }
            if (keep != 0) {
                GameCanvas2.pack.unload(loaded[i]);
            }
        }
        // Null groups are skipped, so {{1,2},null,{3}} becomes {1,2,3}.
        packedIds = flattenIds(ids);
        Fixed.applyState();
        GameCanvas2.pack.load(packedIds);
    }

    /**
     * Counts the non-null ids first so the result is sized exactly, then copies them group by
     * group in order.
     */
    private static long[] flattenIds(long[][] ids) {
        int total = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null) {
                total += ids[i].length;
            }
        }
        long[] flat = new long[total];
        int pos = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null) {
                for (int j = 0; j < ids[i].length; j++) {
                    flat[pos] = ids[i][j];
                    pos++;
                }
            }
        }
        return flat;
    }

    /**
     * Runs every state-9 tick. When stageScreen stops being ready, progress is saved and the menu
     * load starts, leaving state 9.
     */
    private void checkProgress() {
        if (!stageScreen.isReady()) {
            saveData();
            prepareLoad(false);
        }
    }

    private void paintMenu(Graphics graphics) {
        menuView.draw(graphics);
    }

    public final void handleKey(int key) {
        screen.setState(key);
    }

    /**
     * Draws one frame for the current state. Any exception ends the frame silently, with no trace
     * printed.
     */
    public final void paint(Graphics graphics) {
        try {
            frameCount++;
            // The resume panel replaces the whole frame, including the Fixed overlay.
            if (paused && musicPending && graphics != null) {
                paintPanel(graphics);
                return;
            }
            switch (GameCanvas2.state) {
                case 3:
                    screen.graphics = graphics;
                    GameCanvas2.repaintNeeded = true;
                    Overlay.render(graphics);
                    break;
                case 4:
                    screen.graphics = graphics;
                    GameCanvas2.repaintNeeded = true;
                    // Switching to 3 here means a single paint call is needed to move from 4 to 3.
                    setState(3);
                    break;
                case 6:
                    screen.graphics = graphics;
                    // loadAssets sets state 14, so this load starts only once even though it runs
                    // from paint.
                    prepareLoad(true);
                    break;
                case 7:
                    paintTitle(graphics);
                    break;
                case 9:
                    paintMenu(graphics);
                    break;
                case 15:
                    GameCanvas2.repaintNeeded = true;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0,
                            getWidth(),
                            getHeight());
                    break;
                case 5:
                case 14:
                    // The bar runs from the current pack progress, and loading screens skip the
                    // Fixed overlay below.
                    paintLoading(graphics, GameCanvas2.pack.progress());
                    break;
                case 141:
                    Overlay.drawPromo(graphics);
                    break;
                case 8:
                case 10:
                case 11:
                    screen.draw(graphics);
                    break;
                default:
                    break;
            }
            // The overlay is drawn when Fixed is not busy, or in state 6 even when it is busy, but
            // never on loading states 5 and 14.
            if ((!Fixed.isBusy() || GameCanvas2.state == 6)
                    && GameCanvas2.state != 5 && GameCanvas2.state != 14) {
                Fixed.drawOverlay(graphics, true);
            }
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Draws the resume prompt: a filled screen, the background image, and text entry 79 wrapped
     * inside a rounded box sized to the measured text, with arrows and entry 11 below it. It draws
     * nothing until both fonts and the string table exist.
     */
    private void paintPanel(Graphics graphics) {
        try {
            if (graphics == null) {
                return;
            }
            if (Fixed.font == null || Fixed.smallFont == null || StringTable.texts == null) {
                return;
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0,
                    getWidth(),
                    getHeight());
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage,
                        getWidth() >> 1,
                        getHeight() >> 2,
                        3);
            }
            Fixed.smallFont.alignment = 0;
            Fixed.smallFont.drawEntry(graphics, 5,
                    getHeight() - 20,
                    7);
            // With a font lineHeight of 12, lineTotal is 32.
            int lineTotal = Fixed.font.lineHeight
                    + 20;
            // Screen width minus 31, the same width as the inner border, so on a 240-pixel screen
            // the text wraps at 209.
            int innerWidth = getWidth()
                    - 20
                    - 10
                    - 1;
            int textHeight = MenuView.measureHeight(Fixed.smallFont,
                    79, innerWidth);
            // The box height grows with the wrapped text. With lineTotal 32 and textHeight 40 it
            // is 76.
            int boxHeight = lineTotal + (textHeight + 4);
            graphics.setColor(6834208);
            graphics.fillRoundRect(10,
                    getHeight() >> 1,
                    getWidth() - 20,
                    boxHeight,
                    20,
                    20);
            graphics.setColor(11042880);
            // The inner border sits 5 pixels inside the box, and its height is boxHeight minus 11.
            graphics.drawRoundRect(15,
                    (getHeight() >> 1) + 5,
                    getWidth()
                            - 20
                            - 10
                            - 1,
                    boxHeight - 10 - 1,
                    15,
                    15);
            int textY = (getHeight() >> 1) + 20;
            TextUtil text = StringTable.texts[79];
            Fixed.smallFont.alignment = 1;
            Fixed.smallFont.drawMultiline(graphics, 15, textY,
                    innerWidth, textHeight, text.text, 0);
            // The arrows and label sit 4 pixels below the wrapped text.
            int iconY = textY + (4 + textHeight);
            Fixed.font.alignment = 1;
            Fixed.drawArrow(graphics, 30, iconY, 0, 8);
            Fixed.drawArrow(graphics,
                    getWidth()
                            - 10
                            - 20,
                    iconY, 0, 9);
            Fixed.font.drawEntry(graphics,
                    getWidth() >> 1,
                    iconY - 6,
                    11);
            return;
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
    }

    /**
     * Measures heap in use as total minus free memory and raises peakMemory when the value is
     * larger.
     */
    private static void updateMemory() {
        memoryUsed = (int)
                (Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory());
        if (memoryUsed > peakMemory) {
            peakMemory = memoryUsed;
        }
    }

    /**
     * Draws the loading screen: a blended progress bar, a tiled strip, the background image and
     * text entry 9.
     */
    private void paintLoading(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0,
                getWidth(),
                getHeight());
        // Adding 25 makes the bar start a quarter full. On a 240-pixel screen, a progress of 50
        // gives 75 percent, or 180 pixels, and a progress of 75 fills all 240.
        percent += 25;
        int barWidth = getWidth() * percent / 100;
        for (int i = 0; i < barWidth; i++) {
            // Each one-pixel column gets its own colour blended by its x position.
            graphics.setColor(Fixed.blend(13755638,
                    5217472,
                    i));
            graphics.fillRect(i,
                    getHeight() / 2,
                    1,
                    16);
        }
        if (tileImage == null) {
            tileImage = GameCanvas2.pack.loadImage(1012480084649649L);
        }
        // The loop continues while the previous tile's left edge is on screen. With a width of 240
        // and a 64-pixel tile, x runs 0, 64, 128, 192 and 256, so five tiles are drawn.
        for (int x = 0;
             x - tileImage.getWidth() < getWidth();
             x += tileImage.getWidth()) {
            graphics.drawImage(tileImage,
                    x,
                    getHeight() / 2,
                    20);
        }
        if (backgroundImage == null) {
            backgroundImage = GameCanvas2.pack
                    .loadImage(1001238641000656L);
        }
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage,
                    getWidth() >> 1,
                    getHeight() >> 2,
                    3);
        }
        // Without a loaded bitmap font, the entry text is drawn with the platform font at the same
        // position.
        if (StringTable.texts != null) {
            TextUtil text = StringTable.texts[9];
            if (Fixed.font == null) {
                graphics.drawString(text.text,
                        getWidth() >> 1,
                        (getHeight() >> 1) + 25,
                        17);
                return;
            }
            Fixed.font.alignment = 1;
            Fixed.font.drawEntry(graphics,
                    getWidth() >> 1,
                    (getHeight() >> 1) + 25,
                    9);
        }
    }

    /**
     * Returns without drawing when GameCanvas.isString14Tampered() is true. Otherwise it loads
     * both images on first use and draws them only when both exist.
     */
    private void paintTitle(Graphics graphics) {
        if (GameCanvas.isString14Tampered()) {
            return;
        }
        if (titleImage == null) {
            titleImage = GameCanvas2.pack.loadImage(22007131585886L);
        }
        if (backgroundImage == null) {
            backgroundImage = GameCanvas2.pack
                    .loadImage(1001238641000656L);
        }
        if (titleImage != null && backgroundImage != null) {
            graphics.drawImage(titleImage, 0, 0, 20);
            graphics.drawImage(backgroundImage, 123, 287, 33);
        }
        GameCanvas font = Fixed.font;
        font.alignment = 1;
        // blinking prompt
        if (frameTick / 300 % 2 == 0) {
            // frameTick / 300 alternates between even and odd every 300 units, so 0..299 shows the
            // prompt and 300..599 hides it.
            font.drawEntry(graphics,
                    getWidth() >> 1,
                    getHeight()
                            - 20
                            - offsetY,
                    96);
        }
    }

    /**
     * Builds everything the states rely on. Any exception is printed, and state 0 still moves to 2
     * afterwards.
     */
    private void initGame() {
        try {
            updateMemory();
            screen = new BattleMenu(this);
            // The save has to be loaded before resources and sound, because loadSave sets
            // volumeLevel and soundOn.
            loadSave();
            // Strings and common assets have to be loaded before Fixed.init and screen.setup use
            // them.
            loadResources();
            Fixed.init();
            screen.setup(this, 3, BattleMenu.actionScripts);
            screen.scrollTo(-16);
            screen.setState(-16);
            Overlay.setScreenSize(GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            if (soundPlayer == null) {
                createSoundPlayer();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Opens the string table and the data pack, queues one leading id followed by every
     * commonAssets id, then calls pack.update once per queued id before Resources.loadAll.
     */
    private static void loadResources() throws Exception {
        StringTable.open("/", "");
        GameCanvas2.pack.open(277701, 107, 524288, "data.spg");
        long[] ids = new long[1 + Tables.commonAssets.length];
        ids[0] = -4294967296L;
        for (int i = 0; i < Tables.commonAssets.length; i++) {
            ids[i + 1] = Tables.commonAssets[i];
        }
        GameCanvas2.pack.load(ids);
        for (int i = 0; i < ids.length; i++) {
            GameCanvas2.pack.update();
        }
        Resources.loadAll();
    }

    // Picks 5 distinct random stage indices from each of the 3 groups.
    private int[] chooseSlots() {
        if (GameCanvas.isString12Tampered()) {
            return null;
        }
        // Fifteen slots, five per group, all starting at -1. A candidate is checked against all
        // slots, so no value repeats anywhere, and each group's Rand.range must be able to yield
        // five distinct values or the inner loop never ends.
        int[] slots = new int[15];
        int perGroup = slots.length / 3;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        for (int group = 0; group < 3; group++) {
            // The group's range comes from Resources.stageMap, using the same start and end rules
            // as the lock counts.
            int start = findRangeStart(group);
            int end = findRangeEnd(group, start);
            int count = 0;
            while (count < perGroup) {
                int slot = group * perGroup + count;
                while (true) {
                    int taken = 0;
                    int value = Rand.range(start, end);
                    for (int j = 0; j < slots.length; j++) {
                        if (slots[j] == value) {
                            taken = 1;
                            break;
                        }
                    }
                    if (taken == 0) {
                        slots[slot] = value;
                        count++;
                        break;
                    }
                }
            }
        }
        return slots;
    }

    /**
     * Builds the asset groups for a stage, starts loading into state 5 with next state 9, and
     * creates menuView and stageScreen right away while the assets are still loading.
     */
    public final void startStage(int stage, int level, int mode) {
        this.screen.pickingPlayer = 0;
        long[] levelIds = {Tables.characterSprites[level]};
        int[] slots = null;
        if (mode == 4) {
            slots = chooseSlots();
            // Mode 4 replaces the requested stage with the first randomly chosen slot.
            stage = slots[0];
        }
        long[] typeIds = new long[0];
        // The stage's group 0..2 sets worldIndex 1..3 and the matching scene sprites. Any other
        // group leaves worldIndex as it was and loads no scene sprites.
        switch (Resources.stageMap[stage][0]) {
            case 0:
                worldIndex = 1;
                typeIds = Tables.sceneSpritesA;
                break;
            case 1:
                worldIndex = 2;
                typeIds = Tables.sceneSpritesB;
                break;
            case 2:
                worldIndex = 3;
                typeIds = Tables.sceneSpritesC;
                break;
            default:
                break;
        }
        long[] stageDataIds = {Tables.stageData[stage]};
        // The order of groups is the order of ids in packedIds, since flattenIds keeps group
        // order.
        long[][] groups = {levelIds,
                Tables.stageAssets,
                {Tables.playerMarkers[0]},
                typeIds, stageDataIds, Tables.stageSounds,
                {Tables.musicTracks[worldIndex]}};
        // Modes 2 to 4 load the whole playerMarkers group; other modes load only its first entry.
        if (mode == 2 || mode == 3 || mode == 4) {
            groups = new long[][]{levelIds, Tables.stageAssets,
                    Tables.playerMarkers, typeIds, stageDataIds,
                    Tables.stageSounds, {Tables.musicTracks[worldIndex]}};
        }
        loadAssets(groups, 9, 5);
        menuView = new MenuView();
        menuView.init();
        stageScreen = new StageScreen(this);
        stageScreen.open();
        stageScreen.mode = mode;
        stageScreen.levelIndex = level;
        if (mode == 4) {
            stageScreen.presetSlots = slots;
        } else if (mode == 2 && stage == BattleMenu.skillOrder[0]) {
            stageScreen.presetSlots = BattleMenu.skillOrder;
        }
        stageScreen.begin(stage);
        // Modes 2 to 4 call begin a second time with BattleMenu.picks.
        if (mode == 2 || mode == 3 || mode == 4) {
            stageScreen.begin(BattleMenu.picks);
        }
    }

    /**
     * Replaces every progress array with zeroed ones, then fills the four score tables with the
     * six thresholds, each paired with saveMarker.
     */
    public final void resetData() {
        statistics = new int[9];
        levelCleared = new int[Tables.stageData.length];
        levelTimes = new int[Tables.stageData.length];
        highScores = new int[4][6];
        highScoreNames = new byte[4][6][7];
        for (int i = 0; i < scoreThresholds.length; i++) {
            writeSlot(1, scoreThresholds[i], saveMarker);
            writeSlot(0, scoreThresholds[i], saveMarker);
            writeSlot(2, scoreThresholds[i], saveMarker);
            writeSlot(3, scoreThresholds[i], saveMarker);
        }
    }

    /**
     * Reads the record in exactly the field order saveData writes it, so a change to one needs the
     * same change to the other.
     */
    private void loadSave() {
        if (GameCanvas.isString14Tampered()) {
            return;
        }
        byte[] bytes;
        // A missing or unreadable record starts fresh progress with volume level 2, and nothing is
        // written until the next save.
        if ((bytes = readRecord("smbtnt2")) == null) {
            resetData();
            volumeLevel = 2;
            return;
        }
        ByteArrayInputStream input =
                new ByteArrayInputStream(bytes);
        DataInputStream reader = new DataInputStream(input);
        try {
            this.statistics = new int[9];
            highScores = new int[4][6];
            highScoreNames = new byte[4][6][7];
            levelTimes = new int[Tables.stageData.length];
            levelCleared = new int[Tables.stageData.length];
            for (int i = 0; i < this.statistics.length; i++) {
                this.statistics[i] = reader.readInt();
            }
            for (int i = 0; i < highScores.length; i++) {
                for (int j = 0; j < 6; j++) {
                    highScores[i][j] = reader.readInt();
                    reader.read(highScoreNames[i][j], 0, 7);
                }
            }
            for (int i = 0; i < levelTimes.length; i++) {
                levelTimes[i] = reader.readInt();
                levelCleared[i] = reader.readInt();
            }
            volumeLevel = reader.readInt();
            soundOn = reader.readBoolean();
            // Keeps BattleMenu's copy of the sound flag in step with the loaded one.
            BattleMenu.soundOn = soundOn;
            reader.close();
            input.close();
        } catch (Throwable e) {
            try {
                resetData();
                volumeLevel = 2;
                saveData();
            } catch (Throwable e2) {
                /* ignore */
            }
        }
    }

    /**
     * Field order: 9 stats, then 4x6 of score plus 7 data bytes, then a time and a cleared value
     * per stage, then the volume level and the sound flag.
     */
    public final void saveData() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(output);
        try {
            // All progress arrays must exist before this runs. Otherwise the exception is
            // swallowed and nothing is written.
            for (int i = 0; i < statistics.length; i++) {
                writer.writeInt(statistics[i]);
            }
            for (int i = 0; i < highScores.length; i++) {
                for (int j = 0; j < 6; j++) {
                    writer.writeInt(highScores[i][j]);
                    writer.write(highScoreNames[i][j]);
                }
            }
            for (int i = 0; i < levelTimes.length; i++) {
                writer.writeInt(levelTimes[i]);
                writer.writeInt(levelCleared[i]);
            }
            writer.writeInt(volumeLevel);
            writer.writeBoolean(soundOn);
            // The record holds 36 + 6 × 4 × 11 + 8 bytes per stage + 5, so with 30 stages it is 36
            // + 264 + 240 + 5 = 545 bytes.
            writeRecord("smbtnt2", output.toByteArray());
            writer.close();
            output.close();
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Always uses record id 1. A missing store or any read error returns null, which loadSave
     * treats as no save.
     */
    private static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Creates the store if needed, then overwrites record 1. When setRecord throws, for example in
     * a new empty store, addRecord adds the data as the first record, which RMS numbers 1.
     */
    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store =
                    RecordStore.openRecordStore(name, true);
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (Throwable e) {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Adds to a counter without bounds or overflow checks.
     */
    public final void addScore(int stat, int score) {
        statistics[stat] += score;
    }

    /**
     * Uses the same search as writeSlot, so ties qualify. With the default table, 10000 reaches
     * index 5 and qualifies, while 9999 does not.
     */
    public final boolean qualifiesFor(int table, int score) {
        int index;
        for (index = 0; index < 6; index++) {
            if (score >= highScores[table][index]) {
                break;
            }
        }
        if (index >= 6) {
            return false;
        }
        return true;
    }

    /**
     * Sums the cleared values over the group's range. Unlike countLevelsDone, it skips no entry
     * and does not clip the range.
     */
    public final int countCleared(int group) {
        int start = findRangeStart(group);
        int end = rangeEnd(group);
        int total = 0;
        for (int i = start; i <= end; i++) {
            total += levelCleared[i];
        }
        return total;
    }

    /**
     * Tells whether an id appears anywhere in BattleMenu.skillOrder.
     */
    public static boolean isFixedId(int id) {
        for (int i = 0; i < BattleMenu.skillOrder.length; i++) {
            if (BattleMenu.skillOrder[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indexes outside levelCleared count as not cleared, and so does every index when
     * GameCanvas.isString12Tampered() is true.
     */
    public final boolean isLevelCleared(int level) {
        if (!GameCanvas.isString12Tampered()) {
            int current = level;
            if (current < 0 || current >= levelCleared.length || levelCleared[current] == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Stores value only when it beats the current entry, and reports whether it did.
     */
    public final boolean raiseLevelBest(int value, int index) {
        if (levelCleared[index] < value) {
            levelCleared[index] = value;
            return true;
        }
        return false;
    }

    /**
     * True while the bonus group is locked or any stage is uncleared. allUnlocked ends the check
     * early only when lockAll is off.
     */
    public final boolean isIncomplete() {
        if (!GameCanvas2.lockAll && allUnlocked) {
            return false;
        }
        if (isBonusLocked()) {
            return true;
        }
        for (int i = 0; i < levelCleared.length; i++) {
            if (!isLevelCleared(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Level 0 is never locked. A later group stays locked while fewer than 8 stages of the
     * previous group are done.
     */
    public final boolean isLocked(int level) {
        if (level == 0) {
            return false;
        }
        if (allUnlocked) {
            return false;
        }
        // With lockAll set and allUnlocked clear, every level above 0 is locked whatever the
        // progress.
        if (GameCanvas2.lockAll && level > 0) {
            return true;
        }
        int prev = level - 1;
        // Group 1 unlocks once 8 stages of group 0 count as done, and group 2 unlocks from group 1
        // in the same way.
        if (countLevelsDone(prev) < 8) {
            return true;
        }
        return false;
    }

    /**
     * Group 3 unlocks from the count done in group 2.
     */
    public final boolean isBonusLocked() {
        return isLocked(3);
    }

    // Counts cleared stages of a group, skipping its sixth entry.
    public final int countLevelsDone(int group) {
        int start = findRangeStart(group);
        int end = rangeEnd(group);
        int done = 0;
        // The upper bound is clipped to levelCleared's length. The test i - start != 5 leaves out
        // the group's sixth stage.
        for (int i = start; i < Math.min(end + 1, levelCleared.length); i++) {
            if (levelCleared[i] != 0 && i - start != 5) {
                done++;
            }
        }
        return done;
    }

    /**
     * End of a group's range, searched from its first index.
     */
    private int rangeEnd(int group) {
        return findRangeEnd(group, findRangeStart(group));
    }

    /**
     * Scans forward from `from`. Entries of group 3 do not end the range. With groups [0,0,3,0,1]
     * and from 0, the scan stops at index 4 and returns 3. With no later break it returns the last
     * index.
     */
    static int findRangeEnd(int group, int from) {
        for (int i = from; i < Resources.stageMap.length; i++) {
            if (Resources.stageMap[i][0] != group) {
                if (Resources.stageMap[i][0] != 3) {
                    return i - 1;
                }
            }
        }
        return Resources.stageMap.length - 1;
    }

    /**
     * First stageMap index of the group, or -1 when no entry has it.
     */
    public static int findRangeStart(int group) {
        for (int i = 0; i < Resources.stageMap.length; i++) {
            if (Resources.stageMap[i][0] == group) {
                return i;
            }
        }
        return -1;
    }

    // Inserts a score and its data into the sorted table, dropping the last entry.
    public final boolean writeSlot(int table, int score, byte[] data) {
        int index;
        for (index = 0; index < 6; index++) {
            if (score >= highScores[table][index]) {
                break;
            }
        }
        if (index >= 6) {
            return false;
        }
        // Builds new arrays and replaces the table rows. Inserting 150000 into the default table
        // gives [300000,200000,150000,100000,50000,25000], and 10000 drops off.
        int[] values = new int[6];
        byte[][] datas = new byte[6][7];
        for (int i = 0; i < index; i++) {
            values[i] = highScores[table][i];
            // Kept rows are shared by reference. The row at index is skipped by both loops, so it
            // stays the fresh array from new byte[6][7] and the copy below never writes into a
            // stored row.
            datas[i] = highScoreNames[table][i];
        }
        for (int i = index; i < 5; i++) {
            values[i + 1] = highScores[table][i];
            datas[i + 1] = highScoreNames[table][i];
        }
        values[index] = score;
        // data must be at most 7 bytes, or arraycopy throws.
        System.arraycopy(data, 0, datas[index], 0, data.length);
        highScores[table] = values;
        highScoreNames[table] = datas;
        return true;
    }

    /**
     * Stops and pauses everything, then loads the music track and each id with its type as id,
     * value pairs. types needs ids.length + 1 entries, so five menuSounds give a 12-entry array.
     * It leaves the player disabled.
     */
    private void playSound(long[] ids, int[] types, int index) {
        soundPlayer.stopAll();
        soundPlayer.pauseAll();
        // Pairs of id and value: the musicTracks[index] track first, then each given id with
        // types[i].
        long[] packed = new long[ids.length * 2 + 2];
        if (Tables.musicTracks.length == 0) {
            return;
        }
        packed[0] = Tables.musicTracks[index];
        packed[1] = types[0];
        for (int i = 1; i < ids.length + 1; i++) {
            packed[i * 2] = ids[i - 1];
            packed[i * 2 + 1] = types[i];
        }
        soundPlayer.load(packed);
        soundPlayer.enabled = false;
    }

    public final void playWorldMusic() {
        playSound(Tables.stageSounds, stageSoundTypes, worldIndex);
    }

    public final void playMenuMusic() {
        playSound(Tables.menuSounds, menuSoundTypes, 0);
    }

    /**
     * Builds the player over the shared pack. initGame creates it only once.
     */
    private void createSoundPlayer() {
        soundPlayer = new SoundPlayer();
        soundPlayer.init(GameCanvas2.pack, 6, 6, 1);
    }

    /**
     * Saves at once, so the new level survives an exit.
     */
    public final void setVolumeLevel(int value) {
        volumeLevel = value;
        saveData();
    }

    public final void playSfx(int id) {
        if (!soundOn) {
            // A sound effect plays only when soundOn is false and the volume level is non-zero;
            // volumeLevel selects the VOLUME_STEPS entry.
            if (volumeLevel != 0) {
                soundPlayer.play(id, SoundPlayer.VOLUME_STEPS[volumeLevel], 1);
            }
        }
    }

    /**
     * Stops every sound before playing id once. It does nothing at volume level 0.
     */
    public final void restartSound(int id) {
        if (volumeLevel != 0) {
            soundPlayer.stopAll();
            soundPlayer.play(id, SoundPlayer.VOLUME_STEPS[volumeLevel], 1);
        }
    }

    /**
     * Plays sound 0 with -1 as its last argument, where sound effects pass 1. Failures are
     * ignored, and processPending retries while the music is not playing.
     */
    public final void startMusic() {
        if (soundOn && !paused) {
            if (volumeLevel != 0) {
                try {
                    soundPlayer.play(0,
                            SoundPlayer.VOLUME_STEPS[volumeLevel], -1);
                    soundPlayer.update();
                } catch (Throwable e) {
                    /* ignore playback failures */
                }
            }
        }
    }

    /**
     * Errors are swallowed, and a null player is skipped.
     */
    public final void stopPlayer() {
        try {
            if (soundPlayer != null) {
                soundPlayer.resumeAll();
                soundPlayer.update();
            }
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Disabling calls the player directly, so it must exist. The new flag is saved at once.
     */
    public final void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
        if (!enabled) {
            soundPlayer.stopAll();
            soundPlayer.stopPlayer(0);
        }
        saveData();
    }

    /**
     * Tests the given flag against this frame's GameCanvas2.keys.
     */
    public static final boolean hasFlag(int flag) {
        return KeyState.isPressed(GameCanvas2.keys, flag);
    }
}
