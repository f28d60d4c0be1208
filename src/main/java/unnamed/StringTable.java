package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The asset pack (GameCanvas2.pack) and the text table. The pack file starts with the entry
 * count, then one id, offset and length per entry (offsets from the end of that index), then the
 * entries. A sprite entry holds its row count, its frame table as shorts and a PNG.
 */
public final class StringTable {
    public static TextUtil[] texts;
    private static String basePath = "/";
    private static String namePrefix = "";

    /**
     * 0 before any request, 1 while a request loads, 2 once its queue is done.
     */
    public int phase;
    /**
     * The loaded ids, in the order they were loaded.
     */
    public long[] ids = new long[0];

    private String fileName;
    private long[] entryIds;
    private int[] offsets;
    private int[] lengths;
    private int dataStart;
    /**
     * Keys are Long boxes of entry ids; values are the entry bytes.
     */
    private final Hashtable loaded = new Hashtable();
    private long[] queue = new long[0];
    private int queued;
    private int done;

    public static void open(String path, String prefix) {
        basePath = path;
        namePrefix = prefix;
    }

    /**
     * Reads the index of the pack; size is the file size it was built with, count its entries and
     * budget the memory the loaded entries may take.
     */
    public final void open(int size, int count, int budget, String name) throws IOException {
        fileName = basePath + namePrefix + name;
        DataInputStream in = new DataInputStream(GameCanvas.getResource(null, fileName));
        try {
            int n = in.readInt();
            entryIds = new long[n];
            offsets = new int[n];
            lengths = new int[n];
            for (int i = 0; i < n; i++) {
                entryIds[i] = in.readLong();
                offsets[i] = in.readInt();
                lengths[i] = in.readInt();
            }
            // Each index record is 16 bytes (a long and two ints) after the 4-byte count, so 10
            // entries put the data at byte 164.
            dataStart = 4 + n * 16;
        } finally {
            in.close();
        }
    }

    /**
     * Queues the ids that are not loaded yet; update loads them one per call.
     */
    public final void load(long[] request) {
        // The request array is kept, not copied, and replaces any queue that is still loading.
        queue = request;
        queued = request.length;
        done = 0;
        phase = 1;
        skipLoaded();
    }

    public final void update() {
        if (phase != 1) {
            return;
        }
        if (done < queued) {
            long id = queue[done];
            byte[] data = readEntry(id);
            if (data != null) {
                // A failed read is not kept, so readBytes tries the file again later.
                loaded.put(new Long(id), data);
                long[] grown = new long[ids.length + 1];
                System.arraycopy(ids, 0, grown, 0, ids.length);
                grown[ids.length] = id;
                ids = grown;
            }
            done++;
            // Loaded ids later in the queue are passed over, so a queue of loaded ids ends on the
            // same call.
            skipLoaded();
        }
        if (done >= queued) {
            phase = 2;
        }
    }

    private void skipLoaded() {
        while (done < queued && loaded.containsKey(new Long(queue[done]))) {
            done++;
        }
    }

    /**
     * Percent of the current request that is loaded.
     */
    public final int progress() {
        // An empty request counts as complete.
        if (queued == 0) {
            return 100;
        }
        return done * 100 / queued;
    }

    public final void unload(long id) {
        // An id that is not loaded is ignored, so unloading it twice has no effect.
        if (loaded.remove(new Long(id)) == null) {
            return;
        }
        long[] kept = new long[ids.length - 1];
        int k = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != id) {
                kept[k++] = ids[i];
            }
        }
        ids = kept;
    }

    public final void unloadAll() {
        loaded.clear();
        ids = new long[0];
    }

    /**
     * The bytes of an entry, from memory when it is loaded and from the pack otherwise.
     */
    public final byte[] readBytes(long id) {
        // Bytes read from the file here are not kept; only update keeps entries.
        byte[] data = (byte[]) loaded.get(new Long(id));
        if (data == null) {
            data = readEntry(id);
        }
        return data;
    }

    public final Image loadImage(long id) {
        byte[] data = readBytes(id);
        if (data == null || data.length == 0) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public final GlyphSet loadSprite(long id) {
        byte[] data = readBytes(id);
        if (data == null || data.length == 0) {
            return null;
        }
        GlyphSet set = new GlyphSet();
        // Shorts are big-endian and signed, so frame values may be negative.
        int rows = readShort(data, 0);
        set.rowCount = rows;
        set.table = new int[rows * GlyphSet.COLUMNS];
        for (int i = 0; i < set.table.length; i++) {
            set.table[i] = readShort(data, 2 + i * 2);
        }
        // The PNG follows the count and the rows, so 4 frames leave 2 + 48 bytes before it.
        int start = 2 + set.table.length * 2;
        set.image = Image.createImage(data, start, data.length - start);
        return set;
    }

    private static int readShort(byte[] data, int offset) {
        // For example, the bytes 0xFF 0xFE give -2.
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    private byte[] readEntry(long id) {
        for (int i = 0; i < entryIds.length; i++) {
            if (entryIds[i] == id) {
                try {
                    // The pack file is opened again for each read and walked from its start to the
                    // entry.
                    InputStream in = GameCanvas.getResource(null, fileName);
                    DataInputStream data = new DataInputStream(in);
                    try {
                        int skip = dataStart + offsets[i];
                        while (skip > 0) {
                            // skip may pass fewer bytes than asked, so it repeats until the offset
                            // is reached.
                            skip -= (int) data.skip(skip);
                        }
                        byte[] bytes = new byte[lengths[i]];
                        data.readFully(bytes);
                        return bytes;
                    } finally {
                        data.close();
                    }
                } catch (IOException e) {
                    return null;
                }
            }
        }
        // An id that is not in the index gives null, as does a failed read.
        return null;
    }
}
