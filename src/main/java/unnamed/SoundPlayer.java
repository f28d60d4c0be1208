package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends BaseSound {
    /**
     * Volume levels for setLevel, on the 0..100 scale of VolumeControl.
     */
    public static final int[] VOLUME_STEPS = {0, 37, 75, 100};

    /**
     * Indexed by types[i], which load fills from the data pairs.
     */
    private static final String[] MIME_TYPES = new String[]{"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav", "Nokia tone format"};

    // per-player states
    private static final int S_Closed = 0;
    private static final int S_Realized = 1;
    private static final int S_Inactive = 2;
    private static final int S_Deallocated = 5;
    private static final int S_Empty = 7;
    private static final int S_Playing = 8;
    private static final int S_SuspendedPlaying = 9;
    private static final int S_StoppedInBackground = 11;

    private StringTable pack;
    public Player[] players;
    private VolumeControl[] volumeControls;
    private int[] states;
    private byte[][] data;
    private int[] types;
    private int[] loops;
    public int[] levels;
    public int count;

    public boolean enabled;

    private int[] playQueue;
    private int[] pendingQueue;
    private int currentIndex;

    public SoundPlayer() {
        enabled = true;
        state = 0;
    }

    /**
     * Sizes every per-sound array to limit; states start as S_Empty until load creates players.
     */
    public final int init(StringTable pack, int limit, int inMemoryLimit, int prefetchLimit) {
        players = new Player[limit];
        volumeControls = new VolumeControl[limit];

        states = new int[limit];
        for (int i = 0; i < states.length; i++) {
            states[i] = S_Empty;
        }
        data = new byte[limit][];
        types = new int[limit];
        loops = new int[limit];
        levels = new int[limit];

        // If every sound can be prefetched, no separate in-memory queue is kept.
        if (prefetchLimit >= limit) {
            inMemoryLimit = 0;
            prefetchLimit = limit;
        } else {
            // An in-memory queue of one slot is widened to two, as update evicts its last slot.
            if (inMemoryLimit == 1)
                inMemoryLimit = 2;
        }
        // At least one pending slot is kept because update reads pendingQueue[length - 1].
        if (prefetchLimit <= 0)
            prefetchLimit = 1;
        playQueue = new int[inMemoryLimit];
        for (int i = 0; i < inMemoryLimit; i++) {
            playQueue[i] = -1;
        }
        pendingQueue = new int[prefetchLimit];
        for (int i = 0; i < prefetchLimit; i++) {
            pendingQueue[i] = -1;
        }
        this.pack = pack;
        state = 4;
        count = 0;
        return 0;
    }

    public final int release() {
        stopAll();
        players = null;
        states = null;
        data = null;
        types = null;
        loops = null;
        levels = null;

        volumeControls = null;
        state = 0;
        return 0;
    }

    public final int update() {
        // State 2 means a play request is pending; state 3 means resume; init and resume leave 4.
        switch (state) {
            case 2:
                if (currentIndex == -1) {
                    break;
                }
                try {
                    // Loads the wanted sound first, closing the oldest in-memory player if the
                    // last slot holds one.
                    if ((playQueue.length > 0) && (!isLoaded(currentIndex))) {
                        int index = playQueue[playQueue.length - 1];
                        if (isLoaded(index)) {
                            if (states[index] != S_Closed) {
                                close(index);
                            }
                        } else {
                            playQueue[playQueue.length - 1] = -1;
                            if (create(currentIndex) == 0)
                                shiftQueue(playQueue, currentIndex, 0);
                        }
                    } else if (!isRealized(currentIndex)) {
                        int pendingIndex = pendingQueue[pendingQueue.length - 1];
                        if (isRealized(pendingIndex)) {
                            if ((states[pendingIndex] != S_Deallocated) && (states[pendingIndex] != S_Closed)) {
                                if (playQueue.length == 0) {
                                    release(pendingIndex);
                                } else {
                                    int playIndex = playQueue[playQueue.length - 1];
                                    if (isLoaded(playIndex)) {
                                        if (states[playIndex] != S_Closed) {
                                            close(playIndex);
                                        }
                                    } else {
                                        playQueue[playQueue.length - 1] = -1;
                                        if (deallocate(pendingIndex) == 0)
                                            shiftQueue(playQueue, pendingIndex, 0);
                                    }
                                }
                            }
                        } else {
                            if (prefetch(currentIndex) == 0) {
                                shiftQueue(pendingQueue, currentIndex, 0);
                                shiftQueue(playQueue, currentIndex, 1);
                            }
                        }
                    } else {
                        boolean flag = true;
                        // Only one sound plays at a time: a still-running sound blocks the start,
                        // and when enabled is true it is stopped first.
                        for (int index = firstIndex(); index <= lastIndex() && flag; index++) {
                            if (states[index] == S_Playing) {
                                if (!isStopped(index)) {
                                    if (enabled) {
                                        stop(index);
                                    }
                                } else {
                                    states[index] = S_Inactive;
                                }
                                flag = false;
                            } else if (states[index] == S_StoppedInBackground) {
                                if (isStopped(index)) {
                                    states[index] = S_Inactive;
                                } else {
                                    flag = false;
                                }
                            }
                        }
                        if (flag && start(currentIndex) == 0) {
                            // Moves the started sound to the front of the pending queue, which
                            // matters only when not all sounds fit in it.
                            if ((pendingQueue.length < count) && (pendingQueue[0] != currentIndex)) {
                                shiftQueue(pendingQueue, currentIndex, 0);
                            }
                            currentIndex = -1;
                        }
                    }
                } catch (Exception exception) {
                    // Any media failure drops the request, so update does not retry forever.
                    currentIndex = -1;
                }
                break;
            case 3:
                resumeQueued();
                state = 4;
                break;
        }
        return 0;
    }

    public final boolean isPlaying(int index) {
        if (!isStopped(index)) {
            return true;
        }
        return false;
    }

    private static int firstIndex() {
        return 0;
    }

    private int lastIndex() {
        return count - 1;
    }

    /**
     * action 0 inserts value at the front, shifting others back until its old copy is overwritten;
     * action 1 removes value and fills the last slot with -1.
     */
    private static void shiftQueue(int[] queue, int value, int action) {
        try {
            if (queue.length <= 0) {
                return;
            }
            if (action == 0) {
                int old = -1;
                int current = value;
                int j = 0;
                while ((j < queue.length) && (old != value)) {
                    old = queue[j];
                    queue[j] = current;
                    current = old;
                    j++;
                }
            } else if (action == 1) {
                boolean flag = false;
                if (queue[queue.length - 1] == value) {
                    flag = true;
                } else {
                    for (int j = 0; j < queue.length - 1; j++) {
                        if (queue[j] == value) {
                            flag = true;
                        }
                        if (flag) {
                            queue[j] = queue[j + 1];
                        }
                    }
                }
                if (flag) {
                    queue[queue.length - 1] = -1;
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * data holds pairs: resource key, then the index into MIME_TYPES.
     */
    public final int load(long[] data) {
        int loaded = 0;
        if (count != 0) {
            stopAll();
        }
        for (int i = 0; (i < data.length) && (loaded < types.length); i += 2, loaded++) {
            types[loaded] = (int) data[i + 1];
            this.data[loaded] = pack.readBytes(data[i]);
        }
        currentIndex = -1;
        for (int i = 0; i < pendingQueue.length; i++) {
            pendingQueue[i] = -1;
        }
        for (int i = 0; (i < pendingQueue.length) && (i < loaded); i++) {
            // prefetch returns 0 on success, so only prefetched sounds are entered in
            // pendingQueue here.
            if (prefetch(i) == 0) {
                pendingQueue[i] = i;
            }
        }
        for (int i = 0; i < playQueue.length; i++) {
            playQueue[i] = -1;
        }
        int i = pendingQueue.length;
        // Sounds past the prefetch slots are realized into playQueue, up to its length.
        while (((i - pendingQueue.length) < playQueue.length) && (i < loaded)) {
            if (create(i) == 0) {
                playQueue[(i - pendingQueue.length)] = i;
            }
            i++;
        }
        count = loaded;
        return 0;
    }

    public final int stopAll() {
        for (int i = 0; i < count; i++) {
            release(i);
            types[i] = -1;
            data[i] = null;
        }
        count = 0;
        return 0;
    }

    public final void pauseAll() {
        for (int i = 0; i < count; i++) {
            if (!isStopped(i) || (states[i] == S_Playing) || (states[i] == S_SuspendedPlaying)) {
                stop(i);
                if (states[i] == S_SuspendedPlaying) {
                    states[i] = S_Inactive;
                }
            }
        }
        currentIndex = -1;
    }

    public final void stopPlayer(int i) {
        if (count == 0) {
            return;
        }
        stop(i);
        if (states[i] == S_SuspendedPlaying) {
            states[i] = S_Inactive;
        }
    }

    public final void resumeAll() {
        if (state == 2) {
            resumeQueued();
            state = 4;
        }
    }

    public final void play(int index, int level, int loop) {
        if (count == 0) {
            return;
        }
        state = 2;
        if ((index > -1) && (index < count)) {
            levels[index] = level;
            loops[index] = loop;
            currentIndex = index;
        }
    }

    private boolean isLoaded(int index) {
        if ((index != -1) && (index < count)) {
            if (players[index] != null) {
                return true;
            }
        }
        return false;
    }

    private boolean isRealized(int index) {
        if ((index != -1) && (index < count)) {
            if (players[index] != null) {
                // STARTED is higher than PREFETCHED.
                if (players[index].getState() >= Player.PREFETCHED) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isStopped(int index) {
        if ((index != -1) && (index < count)) {
            // A sound that loops forever and is marked playing counts as running, as does a
            // started player.
            if ((players[index] != null) && (((states[index] == S_Playing) && (loops[index] == -1)) || (players[index].getState() == Player.STARTED))) {
                return false;
            }
        }
        return true;
    }

    private int create(int index) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data[index]);
            // Sets states[index] only after realize succeeds; on failure the request is cancelled.
            players[index] = Manager.createPlayer(bais, MIME_TYPES[types[index]]);
            players[index].realize();
            states[index] = S_Realized;
            bais.close();
            return 0;
        } catch (Exception exception) {
            currentIndex = -1;
        }
        return -1;
    }

    private int prefetch(int index) {
        if ((!isLoaded(index)) && (create(index) == -1)) {
            return -1;
        }
        try {
            players[index].prefetch();
            states[index] = S_Inactive;
            volumeControls[index] = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
            return 0;
        } catch (Exception exception) {
            currentIndex = -1;
        }
        return -1;
    }

    private int start(int index) {
        if (!isStopped(index)) {
            states[index] = S_Playing;
            return -1;
        }
        try {
            volumeControls[index].setMute(false);
            volumeControls[index].setLevel(levels[index]);
            players[index].setLoopCount(loops[index]);
            players[index].start();
            states[index] = S_Playing;
            return 0;
        } catch (Exception exception) {
            currentIndex = -1;
        }
        return -1;
    }

    private int resumeQueued() {
        for (int index = 0; index < count; index++) {
            if (isRealized(index)) {
                // On resume, sounds still playing are stopped; endless loops are kept as
                // S_SuspendedPlaying.
                if ((states[index] == S_Playing) || (!isStopped(index))) {
                    if (isStopped(index)) {
                        states[index] = S_Inactive;
                    } else {
                        stop(index);
                        if (loops[index] == -1) {
                            states[index] = S_SuspendedPlaying;
                        }
                    }
                }
            }
        }
        return 0;
    }

    private int stop(int index) {
        try {
            players[index].stop();
            if (!isStopped(index)) {
                states[index] = S_StoppedInBackground;
            } else {
                states[index] = S_Inactive;
            }
            return 0;
        } catch (Exception exception) {
        }
        return -1;
    }

    private int release(int index) {
        if (deallocate(index) == 0) {
            return close(index);
        }
        return -1;
    }

    private int deallocate(int index) {
        if (isRealized(index)) {
            try {
                players[index].stop();
                players[index].deallocate();
                states[index] = S_Deallocated;
            } catch (Exception exception) {
                // If deallocation fails, the player is closed entirely.
                return close(index);
            }
        }
        return 0;
    }

    private int close(int index) {
        if (GameCanvas.isString14Tampered()) return 0;

        if (isLoaded(index)) {
            try {
                try {
                    players[index].stop();
                } catch (Exception exception) {
                }
                try {
                    players[index].deallocate();
                } catch (Exception exception) {
                }
                try {
                    players[index].close();
                } catch (Exception exception) {
                }
                players[index] = null;
                // Short wait after close, before the slot is marked closed.
                Rand.pause(100);
                states[index] = S_Closed;
            } catch (Exception exception) {
                return -1;
            }
        }
        return 0;
    }
}
