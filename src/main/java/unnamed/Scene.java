/*
 * Draws and animates a scrolling background of one of four kinds, fixed at construction. Each draw
 * fills the sky from colour band tables, then adds rows of repeated backdrop frames and twenty
 * animated items. An item's depth, drawn at random in init, divides its offset from the camera for
 * parallax and sets its draw order. init must follow setSprites, step advances the shared scroll
 * time and moves items, and draw takes the camera offsets each frame; kind D has only the sky and
 * a moving grid, so it allocates no items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Scene {
    /**
     * Kind values index every table below; the item tables have rows only for kinds A to C.
     */
    public static final int TYPE_A = 0;
    public static final int TYPE_B = 1;
    public static final int TYPE_C = 2;
    public static final int TYPE_D = 3;
    /**
     * Item slots per scene; all ten depths share them.
     */
    public static final int ITEMS_PER_LAYER = 20;
    /**
     * Per kind A to D, the band list passed with bandColors to Fixed.fillBands for the sky.
     */
    public static final int[][] bandTypes;
    public static final int[][] bandColors;
    /**
     * Frames per kind and item type; step cycles through a row, and a -1 entry hides the item, as
     * drawSprites skips it.
     */
    public static final int[][][] bandFrames;
    /**
     * Per kind and type, the lowest and highest depth an item may get; drawing only handles depths
     * 1 to 10.
     */
    public static final int[][][] bandSpeeds;
    /**
     * Per kind, the list given to Rand.pick when choosing an item type; it has one entry per type
     * row of bandFrames.
     */
    public static final int[][] bandCounts;
    /**
     * Per kind and type, how long each frame of the bandFrames row is shown.
     */
    public static final int[][] bandIntervals;
    /**
     * Item positions, in 12-bit fixed point after init and scaled up by the item's depth.
     */
    private int[] posX;
    private int[] posY;
    /**
     * Item depth: divides the offset from the camera so deeper items move less, and selects the
     * pass in which the item is drawn.
     */
    private int[] sizes;
    private int[] types;
    /**
     * Current frame per item, -1 when hidden.
     */
    private int[] frameIds;
    /**
     * Extra value handed to drawSprite for each item.
     */
    private int[] phases;
    private int width;
    private int height;
    public int kind;
    private GlyphSet spriteSet;
    private GlyphSet spriteSheet;
    /**
     * Time summed by step; drives frame cycling.
     */
    public int scroll;

    static {
        int[] arr0 = new int[4];
        arr0[0] = 700;
        arr0[1] = 400;
        arr0[2] = 5000;
        arr0[3] = 5000;
        int[] arr1 = new int[4];
        arr1[0] = 40;
        arr1[1] = 800;
        arr1[2] = 5000;
        arr1[3] = 5000;
        int[] arr2 = new int[5];
        arr2[0] = 80;
        arr2[1] = 8;
        arr2[2] = 250;
        arr2[3] = 5000;
        arr2[4] = 5000;
        int[] arr3 = new int[12];
        arr3[0] = 500;
        arr3[1] = 750;
        arr3[2] = 750;
        arr3[3] = 750;
        arr3[4] = 750;
        arr3[5] = 750;
        arr3[6] = 750;
        arr3[7] = 750;
        arr3[8] = 750;
        arr3[9] = 750;
        arr3[10] = 750;
        arr3[11] = 750;
        bandTypes = new int[][] {
                arr0,
                arr1,
                arr2,
                arr3
        };
        int[] arr4 = new int[4];
        arr4[0] = 0;
        arr4[1] = 4749567;
        arr4[2] = 7332084;
        arr4[3] = 16777215;
        int[] arr5 = new int[5];
        arr5[0] = 21226;
        arr5[1] = 21226;
        arr5[2] = 7332084;
        arr5[3] = 9367535;
        arr5[4] = 16777215;
        int[] arr6 = new int[4];
        arr6[0] = 16768395;
        arr6[1] = 16748372;
        arr6[2] = 3952028;
        arr6[3] = 2714549;
        int[] arr7 = new int[12];
        arr7[0] = 8192;
        arr7[1] = 65280;
        arr7[2] = 255;
        arr7[3] = 16711935;
        arr7[4] = 16776960;
        arr7[5] = 65535;
        arr7[6] = 16711680;
        arr7[7] = 65280;
        arr7[8] = 255;
        arr7[9] = 16711680;
        arr7[10] = 65280;
        arr7[11] = 255;
        bandColors = new int[][] {
                arr4,
                arr5,
                arr6,
                arr7
        };
        int[][] arr8 = new int[5][1];
        int[] arr9 = new int[1];
        arr9[0] = 0;
        arr8[0] = arr9;
        int[] arr10 = new int[1];
        arr10[0] = 1;
        arr8[1] = arr10;
        int[] arr11 = new int[1];
        arr11[0] = 2;
        arr8[2] = arr11;
        int[] arr12 = new int[1];
        arr12[0] = 3;
        arr8[3] = arr12;
        int[] arr13 = new int[1];
        arr13[0] = 4;
        arr8[4] = arr13;
        int[][] arr14 = new int[9][1];
        int[] arr15 = new int[1];
        arr15[0] = 0;
        arr14[0] = arr15;
        int[] arr16 = new int[1];
        arr16[0] = 1;
        arr14[1] = arr16;
        int[] arr17 = new int[1];
        arr17[0] = 2;
        arr14[2] = arr17;
        int[] arr18 = new int[1];
        arr18[0] = 3;
        arr14[3] = arr18;
        int[] arr19 = new int[4];
        arr19[0] = 5;
        arr19[1] = 6;
        arr19[2] = 7;
        arr19[3] = 8;
        arr14[4] = arr19;
        int[] arr20 = new int[4];
        arr20[0] = 10;
        arr20[1] = 11;
        arr20[2] = 12;
        arr20[3] = 13;
        arr14[5] = arr20;
        int[] arr21 = new int[1];
        arr21[0] = 4;
        arr14[6] = arr21;
        int[] arr22 = new int[1];
        arr22[0] = 9;
        arr14[7] = arr22;
        int[] arr23 = new int[1];
        arr23[0] = 14;
        arr14[8] = arr23;
        int[][] arr24 = new int[7][];
        int[] arr25 = new int[1];
        arr25[0] = 0;
        arr24[0] = arr25;
        int[] arr26 = new int[1];
        arr26[0] = 1;
        arr24[1] = arr26;
        int[] arr27 = new int[1];
        arr27[0] = 2;
        arr24[2] = arr27;
        int[] arr28 = new int[3];
        arr28[0] = 3;
        arr28[1] = 4;
        arr28[2] = 5;
        arr24[3] = arr28;
        int[] arr29 = new int[3];
        arr29[0] = 6;
        arr29[1] = 7;
        arr29[2] = 8;
        arr24[4] = arr29;
        int[] arr30 = new int[23];
        arr30[0] = -1;
        arr30[1] = -1;
        arr30[2] = -1;
        arr30[3] = 16;
        arr30[4] = 16;
        arr30[5] = 15;
        arr30[6] = 15;
        arr30[7] = 9;
        arr30[8] = 10;
        arr30[9] = 11;
        arr30[10] = 12;
        arr30[11] = 11;
        arr30[12] = 12;
        arr30[13] = 13;
        arr30[14] = 13;
        arr30[15] = 14;
        arr30[16] = 15;
        arr30[17] = 16;
        arr30[18] = 16;
        arr30[19] = 16;
        arr30[20] = 16;
        arr30[21] = -1;
        arr30[22] = -1;
        arr24[5] = arr30;
        int[] arr31 = new int[6];
        arr31[0] = 17;
        arr31[1] = 18;
        arr31[2] = 19;
        arr31[3] = 20;
        arr31[4] = 21;
        arr31[5] = 22;
        arr24[6] = arr31;
        bandFrames = new int[][][] {
                arr8,
                arr14,
                arr24
        };
        int[][] arr33 = new int[5][2];
        int[] arr34 = new int[2];
        arr34[0] = 7;
        arr34[1] = 7;
        arr33[0] = arr34;
        int[] arr35 = new int[2];
        arr35[0] = 4;
        arr35[1] = 6;
        arr33[1] = arr35;
        int[] arr36 = new int[2];
        arr36[0] = 10;
        arr36[1] = 10;
        arr33[2] = arr36;
        int[] arr37 = new int[2];
        arr37[0] = 10;
        arr37[1] = 10;
        arr33[3] = arr37;
        int[] arr38 = new int[2];
        arr38[0] = 4;
        arr38[1] = 6;
        arr33[4] = arr38;
        int[][] arr39 = new int[9][2];
        int[] arr40 = new int[2];
        arr40[0] = 2;
        arr40[1] = 10;
        arr39[0] = arr40;
        int[] arr41 = new int[2];
        arr41[0] = 2;
        arr41[1] = 10;
        arr39[1] = arr41;
        int[] arr42 = new int[2];
        arr42[0] = 2;
        arr42[1] = 10;
        arr39[2] = arr42;
        int[] arr43 = new int[2];
        arr43[0] = 2;
        arr43[1] = 10;
        arr39[3] = arr43;
        int[] arr44 = new int[2];
        arr44[0] = 2;
        arr44[1] = 4;
        arr39[4] = arr44;
        int[] arr45 = new int[2];
        arr45[0] = 2;
        arr45[1] = 3;
        arr39[5] = arr45;
        int[] arr46 = new int[2];
        arr46[0] = 6;
        arr46[1] = 7;
        arr39[6] = arr46;
        int[] arr47 = new int[2];
        arr47[0] = 6;
        arr47[1] = 7;
        arr39[7] = arr47;
        int[] arr48 = new int[2];
        arr48[0] = 6;
        arr48[1] = 7;
        arr39[8] = arr48;
        int[][] arr49 = new int[7][2];
        int[] arr50 = new int[2];
        arr50[0] = 10;
        arr50[1] = 10;
        arr49[0] = arr50;
        int[] arr51 = new int[2];
        arr51[0] = 8;
        arr51[1] = 8;
        arr49[1] = arr51;
        int[] arr52 = new int[2];
        arr52[0] = 8;
        arr52[1] = 8;
        arr49[2] = arr52;
        int[] arr53 = new int[2];
        arr53[0] = 2;
        arr53[1] = 2;
        arr49[3] = arr53;
        int[] arr54 = new int[2];
        arr54[0] = 3;
        arr54[1] = 3;
        arr49[4] = arr54;
        int[] arr55 = new int[2];
        arr55[0] = 9;
        arr55[1] = 9;
        arr49[5] = arr55;
        int[] arr56 = new int[2];
        arr56[0] = 2;
        arr56[1] = 2;
        arr49[6] = arr56;
        bandSpeeds = new int[][][] {
                arr33,
                arr39,
                arr49
        };
        int[] arr58 = new int[5];
        arr58[0] = 5;
        arr58[1] = 2;
        arr58[2] = 5;
        arr58[3] = 5;
        arr58[4] = 2;
        int[] arr64 = new int[9];
        arr64[0] = 20;
        arr64[1] = 20;
        arr64[2] = 20;
        arr64[3] = 20;
        arr64[4] = 6;
        arr64[5] = 6;
        arr64[6] = 8;
        arr64[7] = 8;
        arr64[8] = 8;
        int[] arr74 = new int[7];
        arr74[0] = 5;
        arr74[1] = 8;
        arr74[2] = 8;
        arr74[3] = 2;
        arr74[4] = 3;
        arr74[5] = 6;
        arr74[6] = 0;
        bandCounts = new int[][] {
                arr58,
                arr64,
                arr74
        };
        int[] arr75 = new int[5];
        arr75[0] = 1;
        arr75[1] = 1;
        arr75[2] = 1;
        arr75[3] = 1;
        arr75[4] = 1;
        int[] arr81 = new int[9];
        arr81[0] = 1;
        arr81[1] = 1;
        arr81[2] = 1;
        arr81[3] = 1;
        arr81[4] = 250;
        arr81[5] = 150;
        arr81[6] = 1;
        arr81[7] = 1;
        arr81[8] = 1;
        int[] arr91 = new int[7];
        arr91[0] = 1;
        arr91[1] = 1;
        arr91[2] = 1;
        arr91[3] = 250;
        arr91[4] = 150;
        arr91[5] = 300;
        arr91[6] = 100;
        bandIntervals = new int[][] {
                arr75,
                arr81,
                arr91
        };
    }

    /**
     * k must be 0 to 3, as it indexes the kind tables directly.
     */
    public Scene(int w, int h, int k) {
        this.width = w;
        this.height = h;
        this.kind = k;
    }

    public final void setSprites(GlyphSet set, GlyphSet sheet) {
        // set supplies whole frames for backdrops and rows, sheet the item sprites; the sheet must
        // be in place before init, or initSlot leaves every item unset.
        this.spriteSet = set;
        this.spriteSheet = sheet;
    }

    /**
     * Returns a random point within plus or minus max times scale on each axis, so dividing by
     * scale when drawing brings it back within plus or minus max.
     */
    private static int[] randomVelocity(int scale, int maxX, int maxY) {
        int x = Rand.range(-maxX * scale, maxX * scale);
        int y = Rand.range(-maxY * scale, maxY * scale);
        int[] velocity = new int[2];
        velocity[0] = x;
        velocity[1] = y;

        return velocity;
    }

    private void initSlot(int i) {
        if (spriteSheet == null) return;

        // n is the item type and indexes bandFrames, bandSpeeds and bandIntervals for this kind.
        int n = Rand.pick(bandCounts[kind]);
        types[i] = n;
        frameIds[i] = bandFrames[kind][n][0];
        phases[i] = 0;

        // Items spread 4/3 of the screen each side of centre, wider than the screen, so wrapping
        // happens out of sight.
        int limitW = width * 4 / 3;
        int limitH = height * 4 / 3;

        sizes[i] = Rand.range(bandSpeeds[kind][n][0], bandSpeeds[kind][n][1]);

        int[] pos = randomVelocity(sizes[i], limitW, limitH);
        posX[i] = pos[0];
        posY[i] = pos[1];

        // Kind C pins most types to fixed heights, still in pixels since init shifts afterwards;
        // types 1 and 2 are also spaced along x by 110 times depth per slot, so after the depth
        // division they sit 110 pixels apart.
        switch (kind) {
            case TYPE_C:
                switch (n) {
                    case 1:
                        posY[i] = 260;
                        posX[i] = i * sizes[i] * 110;

                        break;

                    case 2:
                        posY[i] = 40;
                        posX[i] = i * sizes[i] * 110;

                        break;

                    case 3:
                        posY[i] = 240;

                        break;

                    case 4:
                        posY[i] = 280;

                        break;

                    case 5:
                        posY[i] = 60;

                        break;

                    case 6:
                        posY[i] = 160;

                        break;

                    case 0:
                        posY[i] = 20;

                        break;
                }
        }
    }

    public final void init() {
        // Kind D has no item tables, so it keeps no item arrays and step and draw skip items for
        // it.
        if (kind == TYPE_D) {
            return;
        }
        this.posX = new int[ITEMS_PER_LAYER];
        this.posY = new int[ITEMS_PER_LAYER];
        this.sizes = new int[ITEMS_PER_LAYER];
        this.types = new int[ITEMS_PER_LAYER];
        this.frameIds = new int[ITEMS_PER_LAYER];
        this.phases = new int[ITEMS_PER_LAYER];

        for (int i = 0; i < ITEMS_PER_LAYER; i++) {
            initSlot(i);
        }

        // The shift runs after every slot is set, turning pixels into 12-bit fixed point that step
        // moves by small amounts.
        for (int i2 = 0; i2 < ITEMS_PER_LAYER; i2++) {
            this.posX[i2] <<= 12;
            this.posY[i2] <<= 12;
        }
    }

    public final void step(int dt) {
        // When GameCanvas.isString14Tampered() is true, neither scroll nor items advance.
        if (GameCanvas.isString14Tampered()) {
            return;
        }
        this.scroll += dt;
        if (kind == TYPE_D) return;

        for (int i = 0; i < ITEMS_PER_LAYER; i++) {
            int t = types[i];
            // Frame index is scroll time over the type's interval plus the slot, so same-type
            // items run out of step; kind B type 4, interval 250, scroll 1000, slot 3 gives (4 +
            // 3) % 4 = 3, frame 8.
            frameIds[i] = bandFrames[kind][t][((scroll / bandIntervals[kind][t]) + i) % bandFrames[kind][t].length];
            switch (kind) {
                case TYPE_A:
                    switch (t) {
                        case 1:
                            // Speed grows with i % 10 and flips sign for even slots, moving x and
                            // y alike for a diagonal drift; slot 3 at dt 40 moves 6000 fixed
                            // units, under 1.5 pixels before the depth division.
                            int drift = 50 * (i % 10) * dt;
                            if (i % 2 == 0) {
                                drift = -drift;
                            }
                            posX[i] -= drift;
                            posY[i] -= drift;
                            break;
                        case 4:
                            // The sideways push alternates by slot parity while y gains a random
                            // amount each step.
                            int push = 500 * dt;
                            if (i % 2 == 0) {
                                push = -push;
                            }
                            posX[i] -= push;
                            posY[i] += Fixed.randomInt(0, 20480, 1);
                            break;
                    }

                    break;
                case TYPE_B:
                    switch (t) {
                        case 6:
                        case 7:
                        case 8:
                            posY[i] -= 125 * dt;

                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            posX[i] -= 500 * dt;
                            phases[i] = 2;
                            if (i % 2 == 0) {
                                phases[i] = 0;
                            }

                            break;

                        case 4:
                        case 5:
                            int moveX = dt * 625;
                            phases[i] = 2;

                            // Every third slot moves left with phase 0; the rest move right with
                            // phase 2.
                            if (i % 3 == 0) {
                                phases[i] = 0;
                                moveX = -moveX;
                            }

                            posX[i] += moveX;

                            break;
                    }

                    break;
                case TYPE_C:
                    switch (t) {
                        case 3:
                        case 5:
                            posX[i] -= 310 * dt;

                            break;
                    }

                    break;
            }
        }
    }

    /**
     * len and delta are the camera x and y offsets; a negative x offset is raised to 0, while y
     * may stay negative.
     */
    public final void draw(Graphics g, int len, int delta) {
        if (g == null) {
            return;
        }

        if (len < 0) {
            len = 0;
        }

        drawSky(g, len, delta);
        drawLayers(g, len, delta);

        // Order is sky, then rows or deep items, then backdrop and front items; kind C draws its
        // items before the backdrop so the backdrop covers them, and kind D stops after the sky.
        if (kind == TYPE_A) {
            drawBackdrop(g, len, delta);
            drawSprites(g, len, delta);
        } else if (kind == TYPE_C) {
            drawSprites(g, len, delta);
            drawBackdrop(g, len, delta);
        } else if (kind == TYPE_B) {
            drawBackdrop(g, len, delta);
            drawSprites(g, len, delta);
        }
    }

    private void drawSprites(Graphics g, int offsetX, int offsetY) {
        if (GameCanvas.isString14Tampered()) {
            return;
        }
        if (spriteSheet == null || spriteSet == null) {
            return;
        }

        int limitW = width * 4 / 3;
        int limitH = height * 4 / 3;
        // Kind C ignores the vertical offset for items, so they keep their screen height.
        offsetY = kind == TYPE_C ? 0 : offsetY;

        // Depths run from 10 down to 1, so deeper items are painted first and nearer ones over
        // them; an item with a depth outside 1 to 10 is never drawn.
        for (int layer = 10; layer > 0; layer--) {
            for (int i = 0; i < ITEMS_PER_LAYER; i++) {
                if (sizes[i] == layer && frameIds[i] != -1) {
                    // The offset from the camera is divided by depth: a depth 5 item 500 pixels
                    // from the camera sits 100 pixels from centre before wrapping.
                    int relX = (posX[i] >> 12) - offsetX;
                    int relY = (posY[i] >> 12) - offsetY;
                    relX /= sizes[i];
                    relY /= sizes[i];
                    int screenX;
                    int screenY;
                    if (kind != TYPE_C) {
                        screenY = wrap(relY, limitH) + (height >> 1);
                        screenX = wrap(relX, limitW) + (width >> 1);
                    } else {
                        screenY = wrap(relY, 200) + (height >> 1) + 200;
                        screenX = wrap(relX, limitW * 6) + (width >> 1);
                    }
                    // Kind A draws only frames 1 and 4 here; drawLayers paints its other frames
                    // earlier, behind the backdrop.
                    if (kind == TYPE_A) {
                        if (frameIds[i] == 1 || frameIds[i] == 4) {
                            spriteSheet.drawSprite(g, screenX, screenY, frameIds[i], phases[i]);
                        }
                    } else {
                        spriteSheet.drawSprite(g, screenX, screenY, frameIds[i], phases[i]);
                    }
                }
            }
        }
    }

    private void drawBackdrop(Graphics g, int offsetX, int offsetY) {
        if (spriteSet == null) {
            return;
        }
        switch (kind) {
            case TYPE_A:
                // Max keeps each y at or below its floor, so the ground never rises above the
                // screen bottom; offsetY 600 gives height - 40, held at height.
                int groundY = Math.max(height, height - offsetY / 6 + 60);
                int hillY = Math.max(50, height - offsetY / 5 + 50);
                // The hill slides left at a fifth of the x offset from 150 and stops at -30;
                // offset 1000 gives -50, held at -30.
                int hillX = Math.max(-30, -(offsetX / 5) + 150);
                spriteSet.drawFrame(g, 0, groundY, 0);
                spriteSet.drawFrame(g, hillX, hillY, 1);

                break;

            case TYPE_C:
                // Tiles of frame 0, 212 apart, scroll at half the x offset.
                int rowStart = -(offsetX >> 1) - 212;
                drawRow(g, 0, 212, rowStart, Math.max(height - 50, height - offsetY / 8 + 50));

                break;
        }
    }

    private void drawLayers(Graphics g, int offsetX, int offsetY) {
        if (spriteSet == null) {
            return;
        }
        switch (kind) {
            case TYPE_A:
                if (spriteSheet == null) {
                    return;
                }

                int limitW = width * 4 / 3;
                int limitH = height * 4 / 3;

                for (int layer = 10; layer > 0; layer--) {
                    for (int i = 0; i < ITEMS_PER_LAYER; i++) {
                        if (sizes[i] == layer) {
                            int relX = (posX[i] >> 12) - offsetX;
                            int relY = (posY[i] >> 12) - offsetY;
                            relX /= sizes[i];
                            relY /= sizes[i];
                            int screenX = wrap(relX, limitW) + (width >> 1);
                            int screenY = wrap(relY, limitH) + (height >> 1);
                            // Frames 1 and 4 are left for drawSprites, which runs after the
                            // backdrop.
                            if (((frameIds[i] == 1) || (frameIds[i] == 4))) {
                                continue;
                            }
                            spriteSheet.drawSprite(g, screenX, screenY, frameIds[i], phases[i]);
                        }
                    }
                }

                break;

            case TYPE_B:
                // Three rows scroll at 1/8, 1/4 and 1/2 of the x offset and are drawn far to near,
                // so faster rows cover slower ones; each y stays at or below height + 10.
                int farY = Math.max(height + 10, height - offsetY / 5 + 40);
                int midY = Math.max(height + 10, height - offsetY / 15 + 40);
                int nearY = Math.max(height + 10, height - offsetY / 20 + 40);
                int farX = -(offsetX >> 3) - 20;
                int midX = -(offsetX >> 2);
                int nearX = -(offsetX >> 1);
                drawRow(g, 1, 302, farX, farY);
                drawRow(g, 0, 302, midX, midY);
                drawRow(g, 2, 302, nearX, nearY);

                break;

            case TYPE_C:
                // The back row moves at 1/16 of the x offset at a fixed y of 100; the front row
                // moves at 1/4, its y kept at or below height - 10.
                int backX = -(offsetX >> 4) - 240;
                int frontX = -(offsetX >> 2) - 180;
                int frontY = height - 10;
                int risenY = height - offsetY / 20 + 25;
                frontY = Math.max(frontY, risenY);
                drawRow(g, 1, 240, backX, 100);
                drawRow(g, 2, 180, frontX, frontY);

                break;
        }
    }

    /**
     * Tiles the frame from start in steps of spacing, drawing only positions above -spacing and
     * below twice spacing; spacing 302 and start -700 put tiles at -96, 206 and 508.
     */
    private void drawRow(Graphics g, int frame, int spacing, int start, int y) {
        if (GameCanvas.isString12Tampered()) {
            return;
        }

        int x = start;
        while (x < spacing + spacing) {
            if (x > -spacing) {
                spriteSet.drawFrame(g, x, y, frame);
            }
            x += spacing;
        }
    }

    private void drawSky(Graphics g, int scrollX, int scrollY) {
        // The vertical band shift is the y offset reversed, four times as strong for kind D, and
        // none for kinds A and C, whose sky stays still.
        int offset = -scrollY;

        if (g == null) {
            return;
        }
        if (kind == TYPE_D) {
            offset *= 4;
        } else if (kind == TYPE_A || kind == TYPE_C) {
            offset = 0;
        }
        Fixed.fillBands(g, bandTypes[kind], bandColors[kind], 24, 0, width, 0, height, offset);
        if (kind == TYPE_D) {
            // The grid gets a quarter of the offsets and drawGrid doubles its shift, so it moves
            // at half the camera speed.
            drawGrid(g, scrollX >> 2, scrollY >> 2, 60);
        }
    }

    /**
     * Fills a checkerboard in whatever colour g holds: squares every second column, odd rows
     * shifted by one square, rows starting at -1 so the top edge is covered.
     */
    private void drawGrid(Graphics g, int offsetX, int offsetY, int spacing) {
        int cx = 0;
        while (cx < width / spacing + 2) {
            int cy = -1;
            while (cy < height / spacing + 3) {
                // For row -1, cy % 2 is -1 in Java, shifting that row left by one square, which
                // keeps the alternation.
                int offX = cx * spacing * 2 + spacing * (cy % 2);
                int offY = spacing * cy;
                // The board repeats every two squares and the shift is twice the offset modulo
                // spacing, so scrolling stays seamless; spacing 60 and offset 100 shift the board
                // 80 pixels left.
                int x = offX - offsetX % spacing * 2;
                int y = offY - offsetY % spacing * 2;

                g.fillRect(x, y, spacing, spacing);
                cy++;
            }
            cx++;
        }
    }

    /**
     * Folds any value into -range to range, repeating every 2 * range so items leaving one side
     * return on the other; with range 100, 250 gives -50 and -250 gives 50.
     */
    private static int wrap(int value, int range) {
        return value > 0 ? value % (range * 2) - range : value % (range * 2) + range;
    }
}
