package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's view: the backdrop, the course, the flier and the captions of its parent
 * StageScreen. One pixel is ten centimetres; the flier stays a third of the way across.
 */
public final class MenuView {
    public int x;
    public int y;
    public StageScreen parent;

    public final void init() {
        x = GameCanvas2.screenWidth;
        y = GameCanvas2.screenHeight;
    }

    public final void draw(Graphics g) {
        StageScreen s = parent;
        if (s == null || s.scene == null) {
            return;
        }
        int ground = y - 40;
        int fx = x / 3;
        // s.y is in centimetres at ten per pixel, so a height of 500 cm is 50 pixels above the
        // ground line.
        int fy = ground - s.y / 10;
        // The camera rises with the flier once it is above the middle of the screen.
        int lift = Math.max(0, y / 2 - fy);
        // The backdrop scrolls one pixel per ten centimetres of x and moves down by lift.
        s.scene.draw(g, s.x / 10, -lift);
        g.setColor(5217472);
        g.fillRect(0, ground + lift, x, y);
        // The target sits (target - x) / 10 pixels right of the flier, so 3000 cm ahead is 300
        // pixels.
        int targetX = fx + (s.target - s.x) / 10;
        // great, nice and good zones around the target, widest first
        int[] colors = {16776960, 16748372, 16711680};
        // Widest band first, so the narrower ones paint over it. Each band is BANDS[i] / 5 pixels
        // wide and centred on the target, so 1500 cm gives 300.
        for (int i = StageScreen.BANDS.length - 1; i >= 0; i--) {
            g.setColor(colors[StageScreen.BANDS.length - 1 - i]);
            g.fillRect(targetX - StageScreen.BANDS[i] / 10, ground + lift, StageScreen.BANDS[i] / 5, 4);
        }
        GameCanvas font = Fixed.font;
        font.alignment = 1;
        // x is negative on the run, so the take-off line starts right of the flier and reaches it
        // at x 0.
        int takeOffX = fx - s.x / 10;
        g.setColor(16777215);
        g.fillRect(takeOffX - 1, ground + lift - s.rampHeight / 10, 2, s.rampHeight / 10);
        if (s.phase <= StageScreen.RUN) {
            font.drawEntry(g, takeOffX, ground + lift + 8, StageScreen.CAPTIONS[2]);
        }
        // On the run, frames 0 and 1 alternate every 150 ms; frame 2 is shown in flight and frame
        // 3 otherwise.
        int frame = s.phase == StageScreen.RUN ? s.phaseTime / 150 % 2 : s.phase == StageScreen.FLY ? 2 : 3;
        if (s.character != null) {
            s.character.drawFrame(g, fx, fy + lift, frame);
        }
        if (s.marker != null) {
            s.marker.drawFrame(g, fx, fy + lift - 24, 0);
        }
        s.effects.drawAll(g);
        // speed in km/h: centimetres per second times 0.036
        font.alignment = 0;
        // For example, 2500 cm/s shows 90.
        font.drawInt(g, 4, 4, s.speedX * 36 / 1000, 3);
        font.drawEntry(g, 44, 4, StageScreen.CAPTIONS[3]);
        font.alignment = 2;
        font.drawInt(g, x - 4, 4, s.totals[s.player], 6);
        font.alignment = 1;
        // Stage names are texts from 177 on by stage id, and player names from 124 on.
        font.drawEntry(g, x >> 1, 24, 177 + s.stages[s.stageSlot]);
        if (s.picks.length > 1) {
            font.drawEntry(g, x >> 1, 44, 124 + s.player);
        }
        int caption = -1;
        if (s.paused) {
            caption = StageScreen.CAPTIONS[5];
        } else if (s.phase == StageScreen.READY) {
            caption = StageScreen.CAPTIONS[0];
        } else if (s.phase == StageScreen.RUN && s.phaseTime < StageScreen.GO_MILLIS) {
            caption = StageScreen.CAPTIONS[1];
        } else if (s.phase == StageScreen.LANDED) {
            caption = StageScreen.BAND_TEXTS[s.band];
            font.drawInt(g, x >> 1, y / 2 + 24, s.score, 0);
        } else if (s.phase == StageScreen.OVER) {
            caption = StageScreen.CAPTIONS[4];
        }
        if (caption != -1) {
            font.drawEntry(g, x >> 1, y / 2 - 12, caption);
        }
    }

    /**
     * Height of text textId as the font draws it, one line per '|' piece.
     */
    public static int measureHeight(GameCanvas font, int textId, int width) {
        return font.measureLines(StringTable.texts[textId].text) * font.lineHeight;
    }
}
