package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        assertEquals(2, host.get("MainGame", "volumeLevel"));
        host.waitForState(14);
        Object pack = host.get("GameCanvas2", "pack");
        host.waitFor("the pack to load", 20000, () -> (Integer) Host.read(pack, "phase") == 2);
        assertEquals(100, Host.call(pack, "progress"));
        assertTrue(((long[]) Host.read(pack, "ids")).length > Tables.menuAssets.length);
        host.waitForState(7);
        host.press(Host.DOWN);
        host.waitForState(8);
        assertEquals(-16, host.menu());
    }

    @Test
    public void theLogoGoesOnWithoutItsMusicPlayer() {
        // a logo whose player could not be made, as when the device has no MIDI
        LogoScreen logo = new LogoScreen();
        assertEquals(0, logo.update(0));
        assertEquals(1, logo.update(16));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, logo.update(0));
        }
    }

    @Test
    public void captionsDrawnAsButtonsLoadTheButtonImagesFirst() throws Exception {
        Host host = Host.startAtMenu();
        host.stopLoop();
        Object font = host.get("Fixed", "font");
        Graphics g = Image.createImage(240, 320).getGraphics();
        // text 143 is drawn from /start.png, text 5 from a row of /softkey.png
        for (int text : new int[]{143, 5}) {
            for (String image : new String[]{"titleImage", "softKeyImage", "startImage", "moreGameImage", "speedImage"}) {
                host.set("GameCanvas", image, null);
            }
            Host.call(font, "drawEntry", g, 120, 100, text);
        }
    }

    @Test
    public void rightSoftOnTheSoundPromptTurnsTheSoundOff() throws Exception {
        Host host = Host.start();
        host.waitForSoundPrompt();
        host.tap(Host.RIGHT_SOFT);
        assertEquals(0, host.get("MainGame", "volumeLevel"));
        host.waitForState(7);
        host.press(Host.FIRE);
        host.waitForState(8);
        // the menu's sounds are loaded but none plays; the queues list the players that were made:
        // the music takes the one prefetch slot, the effects after it are realized
        Object sounds = Host.read(host.game(), "soundPlayer");
        Object[] players = (Object[]) Host.read(sounds, "players");
        int[] realized = (int[]) Host.read(sounds, "playQueue");
        assertEquals(6, Host.read(sounds, "count"));
        assertEquals(players[0] != null ? 0 : -1, ((int[]) Host.read(sounds, "pendingQueue"))[0]);
        for (int i = 1; i < 6; i++) {
            assertEquals("sound " + i, players[i] != null, realized[i - 1] == i);
        }
    }

    @Test
    public void anInterruptionOnTheMenuShowsThePausePanelUntilFire() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        Host.call(game, "hideNotify");
        Host.call(game, "showNotify");
        assertTrue((Boolean) Host.read(game, "paused") && (Boolean) Host.read(game, "musicPending"));
        host.press(Host.RIGHT);
        assertTrue((Boolean) Host.read(game, "paused"));
        assertEquals(0, host.selection());
        host.press(Host.FIRE);
        assertFalse((Boolean) Host.read(game, "paused"));
        assertEquals(-16, host.menu());
    }

    @Test
    public void destroyAppReleasesThePackAndEndsTheLoop() throws Exception {
        Host host = Host.startAtMenu();
        MIDletBridge.getMIDletAccess(host.midlet).destroyApp(true);
        assertEquals(0, ((long[]) Host.read(host.get("GameCanvas2", "pack"), "ids")).length);
        assertFalse((Boolean) host.get("GameCanvas2", "running"));
        int frames = (Integer) Host.read(host.game(), "frameCount");
        Thread.sleep(300);
        assertTrue((Integer) Host.read(host.game(), "frameCount") <= frames + 1);
    }
}
