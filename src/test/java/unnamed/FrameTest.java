package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameTest {
    @Test
    public void startsBehindTheProtectionAndReachesTheMenu() throws Exception {
        Host host = Host.start();
        host.toMenu();
        assertEquals(-16, host.menu());
    }
}
