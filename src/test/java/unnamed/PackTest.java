package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the loading screens and the input rest on: the pack's queue, and the key and random
 * helpers.
 */
public class PackTest {
    /**
     * A request of four ids with one repeat: each update loads one queued entry, and progress
     * counts against all four requested, so 1 of 4 is 25 and 3 of 4 is 75.
     */
    @Test
    public void thePackLoadsOneQueuedEntryPerUpdateAndUnloads() throws Exception {
        Host host = Host.start();
        Object pack = host.loader.loadClass("unnamed.StringTable").newInstance();
        Host.call(pack, "open", 277701, 107, 524288, "data.spg");
        long[] request = {Tables.menuAssets[1], Tables.menuAssets[2], Tables.menuAssets[1], Tables.commonAssets[5]};
        Host.call(pack, "load", (Object) request);
        // Phase 1 holds while entries are still queued; phase 2 comes only once the last one is
        // loaded.
        assertEquals(1, Host.read(pack, "phase"));
        assertEquals(0, Host.call(pack, "progress"));
        Host.call(pack, "update");
        assertEquals(25, Host.call(pack, "progress"));
        Host.call(pack, "update");
        // the repeated id is already loaded, so the queue skips it
        assertEquals(75, Host.call(pack, "progress"));
        assertEquals(1, Host.read(pack, "phase"));
        Host.call(pack, "update");
        assertEquals(2, Host.read(pack, "phase"));
        assertEquals(100, Host.call(pack, "progress"));
        assertArrayEquals(new long[]{Tables.menuAssets[1], Tables.menuAssets[2], Tables.commonAssets[5]}, (long[]) Host.read(pack, "ids"));

        // An id that is already loaded adds nothing, so the list stays at three and the phase
        // returns to 2 after one update.
        Host.call(pack, "load", (Object) new long[]{Tables.menuAssets[2]});
        Host.call(pack, "update");
        assertEquals(2, Host.read(pack, "phase"));
        assertEquals(3, ((long[]) Host.read(pack, "ids")).length);

        Host.call(pack, "unload", Tables.menuAssets[2]);
        assertArrayEquals(new long[]{Tables.menuAssets[1], Tables.commonAssets[5]}, (long[]) Host.read(pack, "ids"));
        // an entry that is not loaded is still read from the pack
        assertNotNull(Host.call(pack, "loadImage", Tables.menuAssets[2]));
        Host.call(pack, "unloadAll");
        assertEquals(0, ((long[]) Host.read(pack, "ids")).length);
    }

    @Test
    public void keyFlagsNeedEveryBitHeld() {
        // The mask 5 is the bits 1 and 4, and both are held here.
        assertTrue(KeyState.isPressed(1 | 4 | 16, 5));
        // Bit 4 is missing, so the mask is not met even though bit 1 is held.
        assertFalse(KeyState.isPressed(1 | 16, 5));
        assertFalse(KeyState.isPressed(0, 256));
    }

    @Test
    public void rangeIncludesBothEndsAndPickFollowsTheWeights() {
        boolean low = false;
        boolean high = false;
        // 2000 draws over five values make it near certain that both ends turn up.
        for (int i = 0; i < 2000; i++) {
            int value = Rand.range(-2, 2);
            assertTrue(value >= -2 && value <= 2);
            low |= value == -2;
            high |= value == 2;
        }
        assertTrue(low && high);
        assertEquals(7, Rand.range(7, 7));
        for (int i = 0; i < 200; i++) {
            // Only index 1 has a weight, so no draw may land on a zero weight.
            assertEquals(1, Rand.pick(new int[]{0, 3, 0}));
        }
    }
}
