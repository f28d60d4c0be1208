package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu wheel as a player drives it, from the main menu to every screen its rows reach.
 */
public class MenuTest {
    private static final int L = Host.LEFT, R = Host.RIGHT, U = Host.UP, D = Host.DOWN, FIRE = Host.FIRE;
    private static final int LEFT_SOFT = Host.LEFT_SOFT, RIGHT_SOFT = Host.RIGHT_SOFT;

    private static Object stage(Host host) throws Exception {
        host.waitForState(9);
        return Host.read(host.game(), "stageScreen");
    }

    @Test
    public void theWheelTurnsClampsRepeatsWhileHeldAndGoesBack() throws Exception {
        Host host = Host.startAtMenu();
        host.press(R);
        assertEquals(1, host.selection());
        host.press(L, L);
        assertEquals(0, host.selection());
        host.display().keyPressed(R);
        Thread.sleep(1300);
        host.release(R);
        int held = host.selection();
        assertTrue("held " + held, held >= 3 && held <= 5);
        host.press(R, R, R);
        assertEquals(5, host.selection());
        host.press(FIRE);
        assertEquals(-4, host.menu());
        host.press(RIGHT_SOFT);
        assertEquals(-16, host.menu());
    }

    @Test
    public void normalPlayPicksACharacterWorldAndStage() throws Exception {
        Host host = Host.startAtMenu();
        host.press(FIRE, FIRE);
        assertEquals(-25, host.menu());
        host.press(R, FIRE);
        assertEquals(-29, host.menu());
        // world 2 is locked until eight stages of world 1 are cleared
        host.press(R, FIRE);
        assertEquals(-29, host.menu());
        host.press(L, FIRE);
        assertEquals(-33, host.menu());
        host.press(RIGHT_SOFT);
        assertEquals(-29, host.menu());
        host.press(FIRE, R, FIRE);
        Object stage = stage(host);
        assertEquals(0, Host.read(stage, "mode"));
        assertEquals(1, Host.read(stage, "levelIndex"));
        assertArrayEquals(new int[]{1}, (int[]) Host.read(stage, "stages"));
    }

    @Test
    public void aClearedStageAsksForPractice() throws Exception {
        Host host = Host.startAtMenu();
        ((int[]) Host.read(host.game(), "levelCleared"))[0] = 500;
        host.press(FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(-13, host.menu());
        host.press(R, FIRE);
        assertEquals(-33, host.menu());
        host.press(FIRE, FIRE);
        assertEquals(1, Host.read(stage(host), "mode"));
    }

    @Test
    public void challengePicksOneCharacterPerPlayerAndAWorld() throws Exception {
        Host host = Host.startAtMenu();
        host.press(FIRE, R, FIRE);
        assertEquals(-37, host.menu());
        host.press(R, FIRE);
        assertEquals(-9, host.menu());
        host.press(R, FIRE, R, R, FIRE);
        assertEquals(-5, host.menu());
        host.press(FIRE);
        Object stage = stage(host);
        assertEquals(2, Host.read(stage, "mode"));
        assertArrayEquals(new int[]{1, 2}, (int[]) Host.read(stage, "picks"));
        assertEquals(15, ((int[]) Host.read(stage, "stages")).length);
    }

    @Test
    public void timePlayEndsOnTheChosenStage() throws Exception {
        Host host = Host.startAtMenu();
        host.press(FIRE, R, R, FIRE);
        assertEquals(-20, host.menu());
        host.press(FIRE, R, R, R, FIRE);
        assertEquals(-36, host.menu());
        host.press(FIRE, R, R, FIRE);
        Object stage = stage(host);
        assertEquals(3, Host.read(stage, "mode"));
        assertArrayEquals(new int[]{3}, (int[]) Host.read(stage, "picks"));
        assertArrayEquals(new int[]{2}, (int[]) Host.read(stage, "stages"));
    }

    @Test
    public void theCheatUnlocksRandomPlayAndEveryWorld() throws Exception {
        Host host = Host.startAtMenu();
        host.press(FIRE, R, R, R, FIRE);
        // random play stays shut while a stage is not cleared
        assertEquals(-28, host.menu());
        host.press(RIGHT_SOFT);
        host.press(U, U, D, D, L, R, L, R, LEFT_SOFT);
        assertTrue((Boolean) Host.read(host.game(), "allUnlocked"));
        assertFalse((Boolean) Host.call(host.game(), "isLocked", 2));
        host.press(RIGHT_SOFT, L, FIRE, R, R, R, FIRE);
        assertEquals(-22, host.menu());
        host.press(FIRE);
        assertEquals(-31, host.menu());
        host.press(FIRE);
        Object stage = stage(host);
        assertEquals(4, Host.read(stage, "mode"));
        int[] stages = (int[]) Host.read(stage, "stages");
        assertEquals(15, stages.length);
        for (int i = 0; i < stages.length; i++) {
            assertEquals(i / 5, ((int[][]) host.get("Resources", "stageMap"))[stages[i]][0]);
        }
    }

    @Test
    public void optionsSetMusicVolumeAndResetTheData() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        host.press(R, R, R, FIRE);
        assertEquals(-3, host.menu());
        host.press(FIRE, R);
        assertFalse((Boolean) host.get("MainGame", "soundOn"));
        host.press(FIRE);
        assertEquals(-3, host.menu());
        host.press(R, FIRE);
        assertEquals(2, host.selection());
        host.press(R, FIRE);
        assertEquals(3, host.get("MainGame", "volumeLevel"));
        ((int[]) Host.read(game, "levelCleared"))[4] = 900;
        ((int[][]) Host.read(game, "highScores"))[2][0] = 999999;
        host.press(R, R, FIRE);
        assertEquals(-38, host.menu());
        host.press(RIGHT_SOFT);
        assertEquals(-3, host.menu());
        host.press(R, R, FIRE, FIRE);
        assertEquals(-3, host.menu());
        assertEquals(900, ((int[]) Host.read(game, "levelCleared"))[4]);
        assertEquals(999999, ((int[][]) Host.read(game, "highScores"))[2][0]);
        host.press(R, R, FIRE, R, FIRE);
        assertEquals(0, ((int[]) Host.read(game, "levelCleared"))[4]);
        assertEquals(300000, ((int[][]) Host.read(game, "highScores"))[2][0]);
        assertEquals(-3, host.menu());
    }

    @Test
    public void highScoresShowEachTableAndTheStatisticsScroll() throws Exception {
        Host host = Host.startAtMenu();
        host.press(R, FIRE);
        assertEquals(-23, host.menu());
        host.press(R, R, R, R);
        assertEquals(4, host.selection());
        host.press(D, D, D, D, D);
        assertEquals(3, Host.read(Host.read(host.game(), "screen"), "scrollOffset"));
        host.press(U);
        assertEquals(2, Host.read(Host.read(host.game(), "screen"), "scrollOffset"));
        host.press(RIGHT_SOFT);
        assertEquals(-16, host.menu());
    }

    @Test
    public void theNameEntryWritesTheTableAndShowsIt() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        host.set("Resources", "scoreTable", 1);
        host.set("Resources", "newScore", 150000);
        Host.call(Host.read(game, "screen"), "setState", -26);
        host.press(R, FIRE, FIRE, RIGHT_SOFT, L, L, FIRE);
        assertEquals(-23, host.menu());
        assertEquals(1, host.selection());
        assertEquals(150000, ((int[][]) Host.read(game, "highScores"))[1][2]);
        byte[] name = ((byte[][][]) Host.read(game, "highScoreNames"))[1][2];
        assertEquals('B', name[0]);
        assertEquals(0, name[1]);
    }

    @Test
    public void helpAndAboutPageForwardAndBack() throws Exception {
        Host host = Host.startAtMenu();
        Object screen = Host.read(host.game(), "screen");
        host.press(R, R, R, R, FIRE);
        assertEquals(-21, host.menu());
        assertEquals(226, Host.read(screen, "currentRow"));
        Thread.sleep(1200);
        host.press(R, R);
        assertEquals(230, Host.read(screen, "currentRow"));
        host.press(L);
        assertEquals(228, Host.read(screen, "currentRow"));
        host.press(R, R, R, R, R, R);
        assertEquals(238, Host.read(screen, "currentRow"));
        host.press(RIGHT_SOFT, R, R, R, R, R, FIRE);
        assertEquals(-4, host.menu());
        host.press(R);
        assertEquals(222, Host.read(screen, "currentRow"));
    }

    @Test
    public void moreGamesOpensTheLinkAndEndsTheGame() throws Exception {
        Host host = Host.startAtMenu();
        host.press(R, R, FIRE);
        assertEquals(-11, host.menu());
        host.press(R, FIRE);
        assertTrue((Boolean) host.get("Overlay", "linkEnabled"));
        assertNull(MIDletBridge.getMIDletContext(host.midlet));
    }

    @Test
    public void exitShowsThePromoPageUntilAKey() throws Exception {
        Host host = Host.startAtMenu();
        host.press(RIGHT_SOFT);
        assertEquals(-8, host.menu());
        host.press(R, FIRE);
        assertEquals(141, host.state());
        Thread.sleep(300);
        assertEquals(141, host.state());
        host.press(RIGHT_SOFT);
        host.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getMIDletContext(host.midlet) == null);
        assertFalse((Boolean) host.get("Overlay", "linkEnabled"));
    }

    @Test
    public void progressSurvivesARestartAndACorruptRecordStartsFresh() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        ((int[]) Host.read(game, "levelCleared"))[7] = 1234;
        ((int[]) Host.read(game, "statistics"))[1] = 5;
        host.press(R, R, R, FIRE, FIRE, R, FIRE);
        assertFalse((Boolean) host.get("MainGame", "soundOn"));
        MIDletBridge.getMIDletAccess(host.midlet).destroyApp(true);

        Host again = host.restart();
        again.toMenu();
        Object restored = again.game();
        assertFalse((Boolean) again.get("MainGame", "soundOn"));
        assertEquals(1234, ((int[]) Host.read(restored, "levelCleared"))[7]);
        assertEquals(5, ((int[]) Host.read(restored, "statistics"))[1]);
        assertEquals("AIAI", new String(((byte[][][]) Host.read(restored, "highScoreNames"))[3][5], 0, 4, "UTF-8"));

        Host.call(restored, "writeRecord", "smbtnt2", new byte[]{1, 2, 3});
        MIDletBridge.getMIDletAccess(again.midlet).destroyApp(true);
        Host fresh = again.restart();
        fresh.toMenu();
        assertEquals(0, ((int[]) Host.read(fresh.game(), "levelCleared"))[7]);
        assertEquals(2, fresh.get("MainGame", "volumeLevel"));
    }

    @Test
    public void scoreTablesAndWorldLocksFollowTheirRules() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        // ties go ahead of the older equal score; the sixth entry drops out
        assertTrue((Boolean) Host.call(game, "writeSlot", 0, 100000, new byte[]{'N', 0}));
        int[] scores = ((int[][]) Host.read(game, "highScores"))[0];
        assertArrayEquals(new int[]{300000, 200000, 100000, 100000, 50000, 25000}, scores);
        assertEquals('N', ((byte[][][]) Host.read(game, "highScoreNames"))[0][2][0]);
        assertTrue((Boolean) Host.call(game, "qualifiesFor", 0, 25000));
        assertFalse((Boolean) Host.call(game, "qualifiesFor", 0, 24999));
        assertFalse((Boolean) Host.call(game, "writeSlot", 0, 24999, new byte[]{'X', 0}));

        int[] cleared = (int[]) Host.read(game, "levelCleared");
        for (int i = 0; i < 8; i++) {
            cleared[i] = 1;
        }
        // the sixth stage of a world does not count towards opening the next
        assertEquals(7, Host.call(game, "countLevelsDone", 0));
        assertTrue((Boolean) Host.call(game, "isLocked", 1));
        cleared[8] = 1;
        assertEquals(8, Host.call(game, "countLevelsDone", 0));
        assertFalse((Boolean) Host.call(game, "isLocked", 1));
        assertTrue((Boolean) Host.call(game, "isLocked", 2));
        assertFalse((Boolean) Host.call(game, "isLocked", 0));
        // the last stage of a world counts too
        cleared[14] = 1;
        assertEquals(9, Host.call(game, "countLevelsDone", 0));
        assertEquals(10, Host.call(game, "countCleared", 0));
    }

    /**
     * The rows under the stage list as drawConfirm draws them on black, with the game loop
     * stopped, for the stage in the given slot.
     */
    private static int[] confirmRows(Host host, int slot) throws Exception {
        host.stopLoop();
        Object screen = Host.read(host.game(), "screen");
        Field graphics = screen.getClass().getSuperclass().getDeclaredField("graphics");
        Object shown = graphics.get(screen);
        int selection = host.selection();
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        host.set("MenuScreen", "selection", slot);
        graphics.set(screen, g);
        Host.call(screen, "drawConfirm");
        graphics.set(screen, shown);
        host.set("MenuScreen", "selection", selection);
        Host.call(host.game(), "launch");
        int[] rows = new int[200 * 60];
        image.getRGB(rows, 0, 200, 20, 176, 200, 60);
        return rows;
    }

    @Test
    public void theSpecialStageOfEachWorldShowsItsNote() throws Exception {
        Host host = Host.startAtMenu();
        int[] cleared = (int[]) Host.read(host.game(), "levelCleared");
        for (int i = 0; i < 9; i++) {
            cleared[i] = i == 5 ? 0 : 1;
        }
        host.press(FIRE, FIRE, FIRE, FIRE);
        assertEquals(-33, host.menu());
        // slot 10 holds the sixth stage of a world, which shows its note while not cleared
        int[] first = confirmRows(host, 10);
        host.press(RIGHT_SOFT, R, FIRE);
        assertEquals(-33, host.menu());
        assertEquals(1, Host.read(Host.read(host.game(), "screen"), "selectedIndex"));
        assertArrayEquals(first, confirmRows(host, 10));
    }
}
