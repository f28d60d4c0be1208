package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stages played from the menu with keys, and what their sessions keep.
 */
public class StageTest {
    private static final int R = Host.RIGHT, FIRE = Host.FIRE;

    private static Object stage(Host host) throws Exception {
        return Host.read(host.game(), "stageScreen");
    }

    private static int phase(Host host) throws Exception {
        Object stage = stage(host);
        // No stage screen reads as -1, which matches no phase.
        return stage == null ? -1 : (Integer) Host.read(stage, "phase");
    }

    private static void waitForPhase(Host host, int phase) throws Exception {
        host.waitFor("phase " + phase, 20000, () -> phase(host) == phase);
    }

    /**
     * Takes off at the first chance of every turn until the session is over.
     */
    private static void hopEveryTurn(Host host) throws Exception {
        host.waitForState(9);
        // State 9 is the one the stages are played in, so the loop ends once the session leaves
        // it.
        while (host.state() == 9) {
            if (phase(host) == StageScreen.RUN) {
                host.press(FIRE);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void aNormalFlightKeepsItsBestAndAPracticeFlightKeepsNothing() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        // Five presses from the menu start a normal flight of the first stage.
        host.press(FIRE, FIRE, FIRE, FIRE, FIRE);
        host.waitForState(9);
        waitForPhase(host, StageScreen.RUN);
        assertEquals(5, Host.read(Host.read(game, "soundPlayer"), "count"));
        waitForPhase(host, StageScreen.FLY);
        waitForPhase(host, StageScreen.LANDED);
        int landed = (Integer) Host.read(stage(host), "x");
        int score = (Integer) Host.read(stage(host), "score");
        assertTrue(score > 0);
        host.waitForState(8);
        assertEquals(-33, host.menu());
        assertEquals(score, ((int[]) Host.read(game, "levelCleared"))[0]);
        // A copy is kept, because the game keeps changing its own array and the practice flight is
        // checked against this one.
        int[] statistics = ((int[]) Host.read(game, "statistics")).clone();
        assertEquals(1, statistics[StageScreen.STAT_FLIGHTS]);
        assertTrue(statistics[StageScreen.STAT_FLIGHT_TIME] > 0);
        // the menu music and effects again
        host.waitFor("the menu sounds", 5000, () -> (Integer) Host.read(Host.read(game, "soundPlayer"), "count") == 6);

        // the stage is cleared, so it asks for practice; this flight takes off at once
        host.press(FIRE);
        assertEquals(-13, host.menu());
        host.press(FIRE);
        host.waitForState(9);
        assertEquals(1, Host.read(stage(host), "mode"));
        waitForPhase(host, StageScreen.RUN);
        host.press(FIRE);
        waitForPhase(host, StageScreen.LANDED);
        // Taking off at once must land somewhere other than the normal flight.
        assertNotEquals(landed, Host.read(stage(host), "x"));
        // Band 3 is the farthest band, a distance of 1500 or more.
        assertEquals(3, Host.read(stage(host), "band"));
        host.waitForState(8);
        // A practice flight leaves the best score and every statistic as they were.
        assertEquals(score, ((int[]) Host.read(game, "levelCleared"))[0]);
        assertArrayEquals(statistics, (int[]) Host.read(game, "statistics"));
    }

    @Test
    public void landingBandsGoByTheDistanceFromTheTarget() {
        // Under 300 gives band 0, 300 gives band 1, 800 to 1499 gives band 2, and 1500 or more
        // gives band 3.
        assertEquals(0, StageScreen.landingBand(0));
        assertEquals(0, StageScreen.landingBand(299));
        assertEquals(1, StageScreen.landingBand(300));
        assertEquals(2, StageScreen.landingBand(800));
        assertEquals(2, StageScreen.landingBand(1499));
        assertEquals(3, StageScreen.landingBand(1500));
    }

    @Test
    public void playersTakeTurnsAndTimePlayKeepsTheBetterTime() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        ((int[]) Host.read(game, "levelTimes"))[0] = 999999;
        host.press(FIRE, R, R, FIRE, R, FIRE, FIRE, R, FIRE, FIRE, FIRE);
        host.waitForState(9);
        Object stage = stage(host);
        assertArrayEquals(new int[]{0, 1}, (int[]) Host.read(stage, "picks"));
        int[] times = new int[2];
        int[] bands = new int[2];
        for (int player = 0; player < 2; player++) {
            final int turn = player;
            // the next player is set while the last landing still shows, so the turn is first seen start
            host.waitFor("player " + turn + " turn", 20000,
                    () -> (Integer) Host.read(stage, "player") == turn && phase(host) < StageScreen.LANDED);
            host.waitFor("player " + turn + " landing", 20000,
                    () -> phase(host) == StageScreen.LANDED && (Integer) Host.read(stage, "player") == turn);
            times[player] = (Integer) Host.read(stage, "turnTime");
            bands[player] = (Integer) Host.read(stage, "band");
        }
        // Both turns are flown without a key press, and each still lands short of band 3.
        assertTrue(bands[0] < 3 && bands[1] < 3);
        host.waitForState(8);
        assertEquals(-1, host.menu());
        assertEquals(Math.min(times[0], times[1]), ((int[]) Host.read(game, "levelTimes"))[0]);
        assertEquals(2, ((int[]) Host.read(game, "statistics"))[StageScreen.STAT_FLIGHTS]);
    }

    @Test
    public void aChallengeTotalThatMakesItsTableOpensTheNameEntry() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        ((int[][]) Host.read(game, "highScores"))[0] = new int[6];
        host.press(FIRE, R, FIRE, FIRE, FIRE, FIRE);
        hopEveryTurn(host);
        host.waitForState(8);
        assertEquals(-26, host.menu());
        assertEquals(0, host.get("Resources", "scoreTable"));
        assertEquals(0, host.get("Resources", "newScore"));
        // The challenge counts fifteen flights, one for every turn hopped.
        assertEquals(15, ((int[]) Host.read(game, "statistics"))[StageScreen.STAT_FLIGHTS]);
    }

    @Test
    public void aStageWaitsWhilePausedAndPausingWhileItLoadsEndsIt() throws Exception {
        Host host = Host.startAtMenu();
        Object game = host.game();
        host.press(FIRE, FIRE, FIRE, FIRE, FIRE);
        host.waitForState(9);
        waitForPhase(host, StageScreen.READY);
        Host.call(game, "hideNotify");
        Host.call(game, "showNotify");
        // Once the game is shown again, the stage still waits at READY and its phase timer does
        // not move.
        int time = (Integer) Host.read(stage(host), "phaseTime");
        Thread.sleep(800);
        assertEquals(StageScreen.READY, phase(host));
        assertEquals(time, Host.read(stage(host), "phaseTime"));
        host.press(FIRE);
        waitForPhase(host, StageScreen.RUN);
        host.waitForState(8);

        host.press(FIRE, FIRE);
        host.waitForState(5);
        Object loading = stage(host);
        // Pausing during the loading state ends the stage, so the game returns to the menu and the
        // screen drops its scene.
        Host.call(game, "hideNotify");
        Host.call(game, "showNotify");
        host.waitForState(8);
        assertEquals(-33, host.menu());
        assertTrue((Boolean) Host.read(loading, "finished"));
        assertNull(Host.read(loading, "scene"));
    }
}
