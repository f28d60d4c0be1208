package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers shared by the menu and the stage: fonts, the arrow icons, the particle effects,
 * the menu backdrop and the short transition drawn after each state change.
 */
public final class Fixed extends FixedMath {
    /**
     * Length of the transition in milliseconds; drawOverlay shrinks the bars over it and isBusy
     * compares against it.
     */
    public static final int OVERLAY_MILLIS = 240;

    public static GameCanvas font;
    public static GameCanvas smallFont;
    public static ItemPool effects;
    public static Scene selection;
    private static GlyphSet icons;
    private static long overlayStart;

    public static void init() {
        font = new GameCanvas();
        font.initFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 16777215, 0);
        smallFont = new GameCanvas();
        smallFont.initFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 16777215, 0);
        icons = GameCanvas2.pack.loadSprite(Tables.commonAssets[0]);
        // Room for 40 effects; the stage keeps its own pool of 30 that shares these sprites.
        effects = new ItemPool(40);
        effects.sprites = GameCanvas2.pack.loadSprite(Tables.commonAssets[1]);
    }

    /**
     * Frames 8 to 11 of the icon sprite are the right, left, up and down arrows, 12 and 13 the
     * markers.
     */
    public static void drawArrow(Graphics g, int x, int y, int transform, int frame) {
        // The icons stay null until init runs, or when the pack has no such sprite, and the draw
        // is skipped then.
        if (icons != null) {
            icons.drawSprite(g, x, y, frame, transform);
        }
    }

    /**
     * Draws milliseconds as mm:ss.cc and returns the y of the next line.
     */
    public static int drawValueEntry(GameCanvas f, Graphics g, int x, int y, int millis) {
        // The % 100 keeps minutes to two digits, so 100 minutes or more wrap. For example, 83456
        // ms gives 01:23.45.
        int minutes = millis / 60000 % 100;
        int seconds = millis / 1000 % 60;
        int hundredths = millis / 10 % 100;
        // 58 and 46 are the ASCII codes of ':' and '.'; the text ends with a 0 byte.
        byte[] text = {(byte) ('0' + minutes / 10), (byte) ('0' + minutes % 10), 58,
                (byte) ('0' + seconds / 10), (byte) ('0' + seconds % 10), 46,
                (byte) ('0' + hundredths / 10), (byte) ('0' + hundredths % 10), 0};
        return f.drawTextBytes(g, x, y, text);
    }

    /**
     * Mixes from to to by weight, 0 giving from and 255 or more giving to.
     */
    public static int blend(int from, int to, int weight) {
        // Clamped so a weight past 255 cannot overshoot to.
        if (weight > 255) {
            weight = 255;
        }
        int color = 0;
        // Only the three low bytes are mixed, so the top byte of the result is always 0. For
        // example, blend(0, 255, 128) gives 128.
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            // (b - a) may be negative; the division truncates toward zero, so the channel stays
            // between a and b.
            color |= (a + (b - a) * weight / 255) << shift;
        }
        return color;
    }

    /**
     * Bands from the top of the area moved down by offset: band k is heights[k] pixels tall and
     * shades from colors[k] to colors[k + 1] in strips of step pixels.
     */
    public static void fillBands(Graphics g, int[] heights, int[] colors, int step, int x, int w, int y, int h, int offset) {
        int top = y + offset;
        g.setColor(colors[0]);
        // The whole area gets the first colour first, so the gap above a positive offset shows
        // colors[0].
        g.fillRect(x, y, w, h);
        // Stops once the bands pass the bottom of the area. When colors has no entry k + 1, the
        // last colour is used as the band's end.
        for (int k = 0; k < heights.length && top < y + h; k++) {
            int next = colors[Math.min(k + 1, colors.length - 1)];
            for (int s = 0; s < heights[k]; s += step) {
                // Strips wholly outside the area are skipped; a partly visible strip is drawn in
                // full.
                if (top + s + step > y && top + s < y + h) {
                    g.setColor(blend(colors[k], next, s * 255 / heights[k]));
                    // The last strip of a band is cut at the band's edge, so height 10 and step 4
                    // give strips of 4, 4 and 2.
                    g.fillRect(x, top + s, w, Math.min(step, heights[k] - s));
                }
            }
            top += heights[k];
        }
        // Below the last band, the rest of the area is the last colour.
        if (top < y + h) {
            g.setColor(colors[colors.length - 1]);
            g.fillRect(x, top, w, y + h - top);
        }
    }

    /**
     * A value from min up to but not including max, in steps of step: (0, 250, 1) gives 0 to 249.
     */
    public static int randomInt(int min, int max, int step) {
        // (max - min - 1) / step is the highest step count below max, so (0, 10, 3) gives 0, 3, 6
        // or 9. A max at or below min + 1 always gives min.
        return min + Rand.range(0, (max - min - 1) / step) * step;
    }

    /**
     * Makes the menu backdrop the Scene of a group, with its sprites when they are loaded.
     */
    public static void start(int w, int h, int group, boolean withSprites) {
        selection = newScene(w, h, group, withSprites);
    }

    /**
     * The Scene of a group, with the group's sprites when withSprites is set; the menu backdrop and
     * the stage both draw one.
     */
    static Scene newScene(int w, int h, int group, boolean withSprites) {
        Scene scene = new Scene(w, h, group);
        if (withSprites) {
            // The group's row of MainGame.stageIds holds the two sprite ids.
            scene.setSprites(GameCanvas2.pack.loadSprite(MainGame.stageIds[group][0]),
                    GameCanvas2.pack.loadSprite(MainGame.stageIds[group][1]));
        }
        scene.init();
        return scene;
    }

    public static void showPopup(int w, int h, int group, boolean withSprites) {
        start(w, h, group, withSprites);
        // Sets the backdrop and restarts the transition, so the popup opens behind the bars.
        applyState();
    }

    /**
     * Starts the transition.
     */
    public static void applyState() {
        overlayStart = GameCanvas.currentTime();
    }

    /**
     * True once the transition has run out.
     */
    public static boolean isBusy() {
        return GameCanvas.currentTime() - overlayStart >= OVERLAY_MILLIS;
    }

    /**
     * Black bars that open from the middle while the transition runs; both draws them from the top
     * and the bottom, otherwise only from the top.
     */
    public static void drawOverlay(Graphics g, boolean both) {
        // The time the transition has left, which goes negative after it ends. On a 320-high
        // screen with both unset, 120 ms left gives a 160-pixel bar; with both set, two bars of
        // 80.
        int left = OVERLAY_MILLIS - (int) (GameCanvas.currentTime() - overlayStart);
        if (left <= 0) {
            return;
        }
        int w = GameCanvas2.screenWidth;
        int h = GameCanvas2.screenHeight;
        int bar = (both ? h / 2 : h) * left / OVERLAY_MILLIS;
        g.setColor(0);
        g.fillRect(0, 0, w, bar);
        if (both) {
            g.fillRect(0, h - bar, w, bar);
        }
    }
}
