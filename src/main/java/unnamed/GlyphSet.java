package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with a frame table. Each row is one frame: columns 0 and 1 its place in the image, 2
 * and 3 its width and height, 4 and 5 the point of the frame drawn at the given x and y.
 */
public final class GlyphSet {
    public static final int COLUMNS = 6;

    public int rowCount;
    int[] table;
    Image image;

    public final int value(int row, int col) {
        // Rows are stored flat, COLUMNS ints each, so row 2, column 3 is table[15].
        return table[row * COLUMNS + col];
    }

    /**
     * An even strip: frames side by side, each as wide as the image divided by their count, drawn
     * centred on the given point.
     */
    public final void setImage(Image img, int frames) {
        image = img;
        rowCount = frames;
        table = new int[frames * COLUMNS];
        // Without an image, the table stays zeroed and drawSprite skips every frame.
        if (img == null) {
            return;
        }
        // Integer division: a 100-wide image in 3 frames gives frames 33 wide, and the last pixel
        // column is never drawn.
        int w = img.getWidth() / frames;
        int h = img.getHeight();
        for (int i = 0; i < frames; i++) {
            int[] row = {i * w, 0, w, h, w / 2, h / 2};
            System.arraycopy(row, 0, table, i * COLUMNS, COLUMNS);
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        drawSprite(g, x, y, frame, 0);
    }

    /**
     * transform is one of the Sprite transforms of drawRegion; 2 mirrors the frame.
     */
    public final void drawSprite(Graphics g, int x, int y, int frame, int transform) {
        // An out-of-range frame draws nothing instead of throwing.
        if (image == null || frame < 0 || frame >= rowCount) {
            return;
        }
        int base = frame * COLUMNS;
        g.drawRegion(image, table[base], table[base + 1], table[base + 2], table[base + 3], transform,
                x - table[base + 4], y - table[base + 5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame untransformed; style does not change the drawing.
     */
    public final void draw(Graphics g, int x, int y, int index, int style) {
        drawSprite(g, x, y, index, 0);
    }

    public final int advance(int index) {
        // Column 2, the frame's width.
        return value(index, 2);
    }
}
