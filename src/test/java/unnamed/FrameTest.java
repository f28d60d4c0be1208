package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The frame: start, logo and sound prompt, loading, title, pause and exit.
 */
public class FrameTest {
    @Test
    public void withoutThePayloadTheMidletEndsAtTheSplash() throws Exception {
        Host host = Host.startUnprotected();
        assertNull(MIDletBridge.getCurrentMIDlet());
        assertNull(host.get("monkey.Monkey", "display"));
    }

    @Test
    public void startShowsTheLogoLoadsAndOpensTheMenuFromTheTitle() throws Exception {
        Host host = Host.start();
        host.waitForSoundPrompt();
        host.tap(Host.FIRE);
        assertEquals(2, host.get("MainGame", "difficulty"));
        host.waitForState(14);
        Object pack = host.get("GameCanvas2", "platform");
        host.waitFor("the pack to load", 20000, () -> (Integer) Host.read(pack, "phase") == 2);
        assertEquals(100, Host.call(pack, "progress"));
        assertTrue(((long[]) Host.read(pack, "ids")).length > Tables.bandsA.length);
        host.waitForState(7);
        host.press(Host.DOWN);
        host.waitForState(8);
        assertEquals(-16, host.menu());
    }

    @Test
    public void rightSoftOnTheSoundPromptTurnsTheSoundOff() throws Exception {
        Host host = Host.start();
        host.waitForSoundPrompt();
        host.tap(Host.RIGHT_SOFT);
        assertEquals(0, host.get("MainGame", "difficulty"));
        host.waitForState(7);
    }

    @Test
    public void anInterruptionOnTheMenuShowsThePausePanelUntilFire() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        Host.call(game, "hideNotify");
        Host.call(game, "showNotify");
        assertTrue((Boolean) Host.read(game, "loading") && (Boolean) Host.read(game, "pendingExit"));
        host.press(Host.RIGHT);
        assertTrue((Boolean) Host.read(game, "loading"));
        assertEquals(0, host.selection());
        host.press(Host.FIRE);
        assertFalse((Boolean) Host.read(game, "loading"));
        assertEquals(-16, host.menu());
    }

    @Test
    public void destroyAppReleasesThePackAndEndsTheLoop() throws Exception {
        Host host = Host.startAtMenu();
        MIDletBridge.getMIDletAccess(host.midlet).destroyApp(true);
        assertEquals(0, ((long[]) Host.read(host.get("GameCanvas2", "platform"), "ids")).length);
        assertFalse((Boolean) host.get("GameCanvas2", "running"));
        int frames = (Integer) Host.read(host.game(), "frameCount");
        Thread.sleep(300);
        assertTrue((Integer) Host.read(host.game(), "frameCount") <= frames + 1);
    }
}
