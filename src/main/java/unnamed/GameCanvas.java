/*
 * A J2ME canvas with two roles: a text renderer and a startup splash screen. The renderer draws
 * strings, byte strings and padded numbers with either a device font or a GlyphSet, and swaps
 * known captions for regions of bundled images. For the splash, the static initializer reads the
 * resource "/_bb" into payload. The MIDlet constructor then decrypts it with RC4, keyed by a SHA-1
 * of its header and a built-in key, verifies a SHA-1 digest, and splits it into 20 numeric strings
 * and a splash image. run shows the splash for a fixed time, then increments startedCount, which
 * unlocks currentTime, getResource and currentDisplayable, and hands off to the MIDlet; the static
 * check methods compare string hashes against stored values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import monkey.Monkey;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Horizontal pen position inside a line; every draw entry point resets it to 0, and
     * drawBytesAligned adds each glyph's advance to it.
     */
    public int offsetX;

    private GlyphSet glyphSet;
    private int glyphWidth;
    /**
     * Set to the font height by applyFont and overwritten with the tallest glyph by bindGlyphs, so
     * whichever was called last decides line spacing; most draw methods return y + lineHeight as
     * the next line's y.
     */
    public int lineHeight;
    /**
     * Low four bits of the flags given to setGlyphSet; values 3, 6 and 5 make the byte-drawing
     * methods return early without drawing.
     */
    private int style;

    /**
     * 1 centres, 2 right-aligns, any other value left-aligns text at the given x.
     */
    public int alignment;
    public int spacing;
    /**
     * When true, glyphs advance by their own width plus spacing; when false, every glyph takes
     * glyphWidth.
     */
    private boolean proportional;

    /**
     * Scratch buffer for number text: ASCII digits followed by a 0 terminator, so a requested
     * width must stay below 128.
     */
    private byte[] digitBuffer;
    public int color;
    private Font font;
    /**
     * Allocated and filled with -1 by initFont.
     */
    private byte[] glyphMap;
    /**
     * Only 0 lets known captions be drawn as images instead of text.
     */
    public int iconMode;

    public static Image softKeyImage;
    public static Image moreGameImage;
    public static Image titleImage;
    public static Image startImage;
    public static Image speedImage;

    private int paintCount = 0;

    /**
     * Splash frame period; the loop in run adds this to elapsedMillis once per shown frame.
     */
    private int frameMillis;

    private long durationMillis;
    /**
     * Static so the check methods can subtract it; with the constructor's values it ends at
     * exactly 2048 (32 frames of 64).
     */
    private static long elapsedMillis;

    private static MIDlet midlet;

    /**
     * Twenty strings decoded from the payload and later transformed one per paint.
     */
    private static String[] strings;

    /**
     * Holds the raw resource bytes until loadStrings replaces them with the decrypted plaintext
     * and then clears the field.
     */
    private static byte[] payload;

    private Image splashImage;

    /**
     * First byte a payload must carry for decryptPayload to accept it.
     */
    private byte headerTag = (byte) 2;

    /**
     * RC4 permutation; together with rc4I and rc4J it carries the keystream position from one
     * rc4Crypt call to the next.
     */
    private final byte[] rc4Box = new byte[256];
    private int rc4I;
    private int rc4J;

    /**
     * The five SHA-1 chaining words, reset by initSha and updated by processBlock.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Despite its name it counts bits: processBlock adds 512 for each 64-byte block.
     */
    private long byteCount;
    /**
     * Number of bytes waiting in block; update keeps it below 64.
     */
    private int blockLength;
    private byte[] block;
    private int[] words;
    /**
     * 0 during the splash; markStarted raises it after the splash ends, which unlocks the gated
     * static helpers and stops paint from drawing the splash.
     */
    private static int startedCount;

    /**
     * Reference values; the three check methods compare indexes 3, 12 and 14 against hashes of the
     * transformed strings.
     */
    private static int expectedHash0;
    private static long expectedHash1;
    private static int expectedHash2;
    private static long expectedHash3;
    private static int expectedHash4;
    private static long expectedHash5;
    private static int expectedHash6;
    private static long expectedHash7;
    private static int expectedHash8;
    private static long expectedHash9;
    private static int expectedHash10;
    private static long expectedHash11;
    private static int expectedHash12;
    private static long expectedHash13;
    private static int expectedHash14;
    private static long expectedHash15;
    private static int expectedHash16;
    private static long expectedHash17;
    private static int expectedHash18;
    private static long expectedHash19;

    /**
     * Constructor for text rendering only: no payload is loaded and the canvas is not put on
     * screen.
     */
    public GameCanvas() {
        super();

        spacing = 0;
        proportional = true;
        digitBuffer = new byte[128];
    }

    /**
     * Must run before any font-based drawing, because the text methods dereference font.
     */
    public final void initFont(int face, int fontStyle, int size, int fontColor, int mode) {
        applyFont(face, fontStyle, size, fontColor);
        glyphMap = new byte[256];
        for (int i = 0; i < glyphMap.length; i++) {
            glyphMap[i] = -1;
        }

        iconMode = mode;
    }

    private void applyFont(int face, int fontStyle, int size, int fontColor) {
        font = Font.getFont(face, fontStyle, size);
        color = fontColor;

        lineHeight = font.getHeight();
    }

    /**
     * Sizes the glyph cell from the widest and tallest rows, reading columns 2 and 3 of each row.
     * For example, minWidth 6 with rows of width 5 and 8 and heights 9 and 7 gives a 8x9 cell; the
     * width never drops below minWidth.
     */
    public final void setGlyphSet(GlyphSet set, int minWidth, int flags) {
        int width = minWidth;
        int height = 0;

        for (int row = 0; row < set.rowCount; row++) {
            int w = set.value(row, 2);
            int h = set.value(row, 3);

            if (w > width) {
                width = w;
            }

            if (h > height) {
                height = h;
            }
        }

        bindGlyphs(set, width, height, flags);
    }

    private void bindGlyphs(GlyphSet set, int width, int height, int flags) {
        glyphSet = set;
        // Only the low four bits survive, so flags 0x15 gives style 5.
        style = flags & 0xf;
        glyphWidth = width;
        lineHeight = height;
        offsetX = 0;
    }

    /**
     * Maps a byte to a glyph row counted from the space character: 'A' (65) becomes 33. Control
     * codes and '|' (124) map to row 0.
     */
    private static int glyphIndex(byte code) {
        int value = code & 255;

        if (value < 32 || value == 124) {
            return 0;
        }

        return value - 32;
    }

    private int textWidth(String s) {
        return font.stringWidth(s);
    }

    private int byteTextWidth(byte[] bs) {
        return font.stringWidth(TextUtil.decode(bs));
    }

    /**
     * Draws one byte as a char and returns its font width so the caller can advance x.
     */
    public final int drawChar(Graphics graphics, int x, int y, byte ch) {
        graphics.setFont(font);
        int baseY = y;

        graphics.setColor(color);
        graphics.drawChar((char) ch, x, baseY, Graphics.TOP | Graphics.LEFT);

        return textWidth(new StringBuffer().append("").append((char) ch).toString());
    }

    /**
     * Returns the advance in pixels. With glyphWidth 10, advance 0 and spacing 1, a proportional
     * glyph advances 10 / 2 + 1 = 6.
     */
    private int drawGlyph(Graphics graphics, int x, int y, byte ch) {
        int index = glyphIndex(ch);
        glyphSet.draw(graphics, x, y, index, style);

        if (proportional) {
            int advance = glyphSet.advance(index);

            if (advance == 0) {
                advance = glyphWidth / 2;
            }

            return advance + spacing;
        }

        return glyphWidth;
    }

    /**
     * Zero-pads value to width digits and draws it with the device font.
     */
    public final int drawInt(Graphics graphics, int x, int y, int value, int width) {
        return drawPaddedInt(graphics, x, y, value, width, '0');
    }

    private int drawPaddedInt(Graphics graphics, int x, int y, int value, int width, char pad) {
        int digits = 0;
        int divisor;
        // Counts decimal digits and leaves divisor one power above them: for 345, divisor goes 1,
        // 10, 100, so digits is 3 and divisor is 1000.
        for (divisor = 1; divisor <= value; divisor *= 10) {
            digits++;
        }

        // Zero never enters the loop above, but it still needs one printed digit.
        if (digits == 0) {
            digits = 1;
        }

        int padCount = 0;

        // Width 5 for 345 gives two pad characters, producing "00345".
        if (digits < width) {
            padCount = width - digits;
        }

        for (int k = 0; k < padCount; k++) {
            digitBuffer[k] = (byte) pad;
        }

        // Dividing divisor first walks 1000 to 100, 10, 1 and yields the digits 3, 4, 5; the reset
        // to 1 covers the single zero digit, whose divisor would otherwise fall to 0.
        for (int k = padCount; k < digits + padCount; k++) {
            if ((divisor /= 10) == 0) {
                divisor = 1;
            }

            int digit = value / divisor % 10;
            digitBuffer[k] = (byte) (digit + 48);
        }

        // Terminator that ends the glyph loop in drawBytesAligned and the scans in
        // drawBytesDefault.
        digitBuffer[digits + padCount] = 0;
        return drawBytesLine(graphics, x, y, digitBuffer);
    }

    /**
     * Same digits as drawInt, but drawn with the glyph set through drawBytesAligned.
     */
    public final int drawIntAligned(Graphics graphics, int x, int y, int value, int width) {
        return drawIntAligned(graphics, x, y, value, width, '0');
    }

    private int drawIntAligned(Graphics graphics, int x, int y, int value, int width, char pad) {
        int digits = 0;
        int divisor;
        for (divisor = 1; divisor <= value; divisor *= 10) {
            digits++;
        }

        if (digits == 0) {
            digits = 1;
        }

        int padCount = 0;

        if (digits < width) {
            padCount = width - digits;
        }

        for (int k = 0; k < padCount; k++) {
            digitBuffer[k] = (byte) pad;
        }

        for (int k = padCount; k < digits + padCount; k++) {
            if ((divisor /= 10) == 0) {
                divisor = 1;
            }

            int digit = value / divisor % 10;
            digitBuffer[k] = (byte) (digit + 48);
        }

        digitBuffer[digits + padCount] = 0;
        return drawBytesAligned(graphics, x, y, digitBuffer);
    }

    /**
     * Draws glyphs left to right from x, accumulating advances in offsetX. The alignment shift is
     * measured with the device font, not the glyph set.
     */
    private int drawBytesAligned(Graphics graphics, int x, int y, byte[] bs) {
        offsetX = 0;

        int index = 0;
        int shift = 0;
        int extra = 0;

        // For a 40-pixel string, centring shifts by -20 and right alignment by -40.
        switch (alignment) {
            case 1:
                int width = byteTextWidth(bs);
                shift = -(width >> 1);
                break;
            case 2:
                width = byteTextWidth(bs);
                shift = -width;
            default:
        }

        // Styles 3 and 6 draw nothing and return 0; style 5 returns x - lineHeight instead of the
        // next y.
        switch (style) {
            case 3:
            case 6:
                return 0;
            case 5:
                System.out.println("find this");
                return x - lineHeight;
        }

        // '|' separators take no space
        while (bs[index] != 0) {
            if (bs[index] == 124) {
                offsetX += 0;
            } else {
                offsetX += drawGlyph(graphics, x + offsetX + shift, y, bs[index]);
            }

            ++index;
        }

        // Next line's y, regardless of how wide the drawn text was.
        return y + lineHeight;
    }

    /**
     * Draws a text entry from the shared StringTable by index.
     */
    public final int drawEntry(Graphics graphics, int x, int y, int index) {
        return drawText(graphics, x, y, StringTable.texts[index].text);
    }

    public final int drawText(Graphics graphics, int x, int y, String s) {
        offsetX = 0;
        // The anchors are Graphics bit sets: 17 is TOP|HCENTER, 24 is TOP|RIGHT and 20 is
        // TOP|LEFT.
        switch (alignment) {
            case 1:
                drawTextStyled(graphics, x + offsetX, y, s, 17);
                break;
            case 2:
                drawTextStyled(graphics, x + offsetX, y, s, 24);
                break;
            default:
                drawTextStyled(graphics, x + offsetX, y, s, 20);
                break;

        }
        return y + lineHeight;
    }

    /**
     * Byte-string counterpart of drawText with the same anchor choice.
     */
    public final int drawTextBytes(Graphics graphics, int x, int y, byte[] bs) {
        offsetX = 0;
        switch (alignment) {
            case 1:
                drawBytesStyled(graphics, x + offsetX, y, bs, 17);
                break;
            case 2:
                drawBytesStyled(graphics, x + offsetX, y, bs, 24);
                break;
            default:
                drawBytesStyled(graphics, x + offsetX, y, bs, 20);
                break;
        }
        return y + lineHeight;
    }

    /**
     * Font-based line for byte strings, used for numbers; alignment is applied here as a pixel
     * shift and the text is then drawn TOP|LEFT.
     */
    private int drawBytesLine(Graphics graphics, int x, int y, byte[] bs) {
        offsetX = 0;

        int shift = 0;
        int extra = 0;
        switch (alignment) {
            case 1:
                int width = byteTextWidth(bs);
                shift = -(width >> 1);
                break;
            case 2:
                width = byteTextWidth(bs);
                shift = -width;
            default:

        }

        switch (style) {
            case 3:
            case 6:
                return 0;
            case 5:
                return x - lineHeight;
        }

        // offsetX was just reset to 0, so only the alignment shift moves x.
        drawBytesDefault(graphics, x + offsetX + shift, y, bs);
        return y + lineHeight;
    }

    // Known menu captions are drawn from images instead of the font.
    private void drawTextStyled(Graphics graphics, int x, int y, String s, int flag) {
        int menuId;

        if (iconMode == 0 && (menuId = menuIdFor(s)) != -1) {
            drawButton(graphics, menuId, x, y, flag);
        } else {
            graphics.setFont(font);
            drawOutlinedText(graphics, 0, color, s, x, y, flag);
        }
    }

    /**
     * Decodes the bytes as UTF-8 so the caption lookup can also match byte strings.
     */
    private void drawBytesStyled(Graphics graphics, int x, int y, byte[] bs, int flag) {
        int extra = 0;
        int length;

        // Text ends at a 0 byte, a '|' or the array end, whichever comes first.
        for (length = 0; length < bs.length
                && bs[length] != 0
                && bs[length] != 124; length++) {
        }

        String s = null;

        try {
            s = new String(bs, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        int menuId;
        if (iconMode == 0 && (menuId = menuIdFor(s)) != -1) {
            drawButton(graphics, menuId, x, y, flag);
        } else {
            graphics.setFont(font);
            drawOutlinedText(graphics, 0, color, s, x, y, flag);
        }

    }

    /**
     * Draws the bytes up to the first 0 or '|' as UTF-8 text anchored TOP|LEFT.
     */
    private void drawBytesDefault(Graphics graphics, int x, int y, byte[] bs) {
        int extra = 0;
        int length;

        for (length = 0; length < bs.length
                && bs[length] != 0
                && bs[length] != 124; length++) {
        }

        String s = null;

        try {
            s = new String(bs, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }

        graphics.setFont(font);
        drawOutlinedText(graphics, 0, color, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws '|'-separated lines centred in the box, starting after the skipped ones.
    public final int drawMultiline(Graphics graphics, int x, int y, int width, int maxHeight, String text, int skip) {
        int lineCount = 0;
        int lines = 0;

        // Text starts 10 pixels above the given y.
        y -= 10;

        String original = text;

        try {
            String segment = null;

            // Resumes paging: segments before skip were shown on earlier pages.
            if (skip != 0) {
                text = skipSegments(text, skip);
            }

            while (true) {
                int indexOf = text.indexOf("|");

                if (indexOf == -1) {
                    break;
                }

                segment = text.substring(0, indexOf);

                // A null Graphics turns the call into a pure measurement of where the page would
                // break.
                if (graphics != null) {
                    graphics.setFont(font);
                    drawOutlinedText(graphics, 0, color, segment, x + width / 2, y, 17);
                }

                text = text.substring(indexOf + 1, text.length());
                y += lineHeight;
                lineCount++;

                if ((lineCount + 1) * lineHeight > maxHeight) {
                    return lineCount + skip;
                }
            }

            if (graphics != null) {
                graphics.setFont(font);
                drawOutlinedText(graphics, 0, color, text, x + width / 2, y, 17);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // When everything fits, this returns the total line count, capped at how many lines the
        // box holds plus skip.
        return Math.min(measureLines(original), maxHeight / lineHeight + skip);
    }

    public final int measureText(TextUtil t) {
        String text = t.text;
        return countLines(text);
    }

    /**
     * Counts '|' among all characters except the last two, plus one; "a|b|c" gives 3.
     */
    private static int countLines(String s) {
        int count = 0;

        for (int i = 0; i < s.length() - 2; i++) {
            if (s.substring(i, i + 1).equals("|")) {
                ++count;
            }
        }

        return count + 1;
    }

    public final int measureLines(String s) {
        return countLines(s);
    }

    /**
     * Drops count leading segments, each ending at a '|'.
     */
    private static String skipSegments(String s, int count) {
        if (count <= 0) {
            return s;
        }

        int index = 0;

        while (count > 0) {
            // If no '|' remains, indexOf gives -1 and substring(0) keeps the whole string, so
            // extra counts leave the text unchanged.
            index = s.indexOf("|");
            s = s.substring(index + 1, s.length());
            --count;
        }

        return s;
    }

    /**
     * Returns -1 for any other text. Ids below 100 select a 24-pixel row of the title strip, 100
     * to 104 soft-key rows, and 1000, 10000 and 100000 whole images.
     */
    private static int menuIdFor(String s) {
        int id = -1;

        if (s.equals("请选择模式")) {
            id = 0;
        } else if (s.equals("请选择角色")) {
            id = 1;
        } else if (s.equals("请选择场景")) {
            id = 2;
        } else if (s.equals("请选择关卡")) {
            id = 3;
        } else if (s.equals("请选择人数")) {
            id = 4;
        } else if (s.equals("退出游戏？")) {
            id = 5;
        } else if (s.equals("排行榜")) {
            id = 6;
        } else if (s.equals("操作说明")) {
            id = 7;
        } else if (s.equals("玩法介绍")) {
            id = 8;
        } else if (s.equals("飞行指南")) {
            id = 9;
        } else if (s.equals("普通模式")) {
            id = 10;
        } else if (s.equals("挑战模式")) {
            id = 11;
        } else if (s.equals("时间模式")) {
            id = 12;
        } else if (s.equals("随机模式")) {
            id = 13;
        } else if (s.equals("关于")) {
            id = 14;
        } else if (s.equals("选项")) {
            id = 15;
        } else if (s.equals("重置数据？")) {
            id = 16;
        } else if (s.equals("设置音量")) {
            id = 17;
        } else if (s.equals("预备哟？")) {
            id = 18;
        } else if (s.equals("出发")) {
            id = 19;
        } else if (s.equals("出局！")) {
            id = 20;
        } else if (s.equals("再试一次？")) {
            id = 21;
        } else if (s.equals("暂停")) {
            id = 22;
        } else if (s.equals("您确定吗？")) {
            id = 23;
        } else if (s.equals("游戏结束")) {
            id = 24;
        } else if (s.equals("练习关卡?")) {
            id = 25;
        } else if (s.equals("主菜单")) {
            id = 26;
        } else if (s.equals("声音类型")) {
            id = 27;
        } else if (s.equals("统计")) {
            id = 28;
        } else if (s.equals("输入名字")) {
            id = 29;
        } else if (s.equals("完成")) {
            id = 30;
        } else if (s.equals("出色")) {
            id = 31;
        } else if (s.equals("漂亮")) {
            id = 32;
        } else if (s.equals("好")) {
            id = 33;
        } else if (s.equals("振动")) {
            id = 34;
        } else if (s.equals("背景音乐")) {
            id = 35;
        } else if (s.equals("确认")) {
            id = 100;
        } else if (s.equals("退出")) {
            id = 101;
        } else if (s.equals("返回")) {
            id = 102;
        } else if (s.equals("开始")) {
            id = 103;
        } else if (s.equals("删除")) {
            id = 104;
        } else if (s.equals("起飞点")) {
            id = 1000;
        } else if (s.equals("浏览更多游戏?")) {
            id = 10000;
        } else if (s.equals("公里/小时")) {
            id = 100000;
        }

        return id;
    }

    private void drawImageRegion(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int regionWidth, int regionHeight, int anchor) {
        g.drawRegion(img, srcX, srcY, regionWidth, regionHeight, 0, destX, destY, anchor);
    }

    private void drawButton(Graphics g, int id, int x, int y, int anchor) {
        // All button images are loaded together the first time a button is drawn.
        if (titleImage == null) {
            titleImage = loadImage("/title.png");
            softKeyImage = loadImage("/softkey.png");
            startImage = loadImage("/start.png");
            moreGameImage = loadImage("/moregame.png");
            speedImage = loadImage("/speed.png");
        }
        // Row offset is id * 24, so id 3 reads the 128x24 region at y 72.
        if (id < 100) {
            drawImageRegion(g, titleImage, x, y, 0, id * 24, 128, 24, anchor);
        } else if (id == 100) {
            // Soft keys are 18-pixel rows stacked in one image, at (id - 100) * 18.
            drawImageRegion(g, softKeyImage, x, y, 0, 0, 36, 18, anchor);
        } else if (id == 101) {
            drawImageRegion(g, softKeyImage, x, y, 0, 18, 36, 18, anchor);
        } else if (id == 102) {
            drawImageRegion(g, softKeyImage, x, y, 0, 36, 36, 18, anchor);
        } else if (id == 103) {
            drawImageRegion(g, softKeyImage, x, y, 0, 54, 36, 18, anchor);
        } else if (id == 104) {
            drawImageRegion(g, softKeyImage, x, y, 0, 72, 36, 18, anchor);
        } else if (id == 1000) {
            drawImageRegion(g, startImage, x, y, 0, 0, startImage.getWidth(), startImage.getHeight(), anchor);
        } else if (id == 10000) {
            drawImageRegion(g, moreGameImage, x, y, 0, 0, moreGameImage.getWidth(), moreGameImage.getHeight(), anchor);
        } else if (id == 100000) {
            // The speed label is drawn 6 pixels higher than requested.
            drawImageRegion(g, speedImage, x, y - 6, 0, 0, speedImage.getWidth(), speedImage.getHeight(), anchor);
        }
    }

    /**
     * Returns null and logs on IOException. If title.png fails, titleImage stays null and all five
     * images load again on the next button draw.
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("load image: ").append(path).append(" fail").toString());
        }

        return img;
    }

    /**
     * Draws the text four times in shadowColor, offset one pixel in each direction, then once in
     * fillColor on top to give a one-pixel outline.
     */
    private static void drawOutlinedText(Graphics g, int shadowColor, int fillColor, String str, int x, int y, int anchor) {
        g.setColor(shadowColor);

        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);

        g.setColor(fillColor);

        g.drawString(str, x, y, anchor);
    }

    // RC4 key schedule.
    private void rc4Init(byte[] key) {
        // Standard RC4 key schedule; the key must not be empty, since i % key.length would divide
        // by zero.
        for (int i = 0; i < 256; i++) {
            rc4Box[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Adding a signed byte and masking with 255 gives the same index as unsigned addition
            // mod 256.
            j = (j + rc4Box[i] + key[i % key.length]) & 255;
            byte tmp = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the platform-default bytes of s from last to first, multiplying by 147 and XORing
     * each byte. For "A" (65): 147 * 147 = 21609, and 21609 ^ 65 = 21544.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;

        try {
            int i = bytes.length;
            while (i > 0) {
                i--;
                hash = hash * 147 ^ bytes[i];
            }
        } catch (Exception e) {
        }

        return hash;
    }

    /**
     * Returns 0 until the splash has finished and markStarted has run.
     */
    public static long currentTime() {
        if (startedCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0;
    }

    /**
     * Returns null before start-up completes. Without an anchor class, the name is made absolute
     * and resolved through String's class.
     */
    public static InputStream getResource(Class anchor, String name) {
        if (startedCount >= 1) {
            if (anchor != null) {
                return anchor.getResourceAsStream(name);
            }

            if (!name.startsWith("/")) {
                name = new StringBuffer().append("/").append(name).toString();
            }

            return "".getClass().getResourceAsStream(name);
        }

        return null;
    }

    // Decrements each char and XORs it with its position.
    private String shiftString(String s) {
        // Character transform used for key material and for the decoded numbers. For example, "12"
        // becomes "00": '1' - 1 = '0' XOR 0, and '2' - 1 = '1' XOR 1 = '0'.
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);

        int index = 0;
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) ((cs[i] - 1) ^ index++);
        }

        return new String(cs);
    }

    /**
     * Continues the keystream from the saved rc4I and rc4J, so two consecutive calls equal one
     * call over the joined data.
     */
    private void rc4Crypt(byte[] input, int inOff, byte[] output, int outOff, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = i + 1 & 255;
            j = j + rc4Box[i] & 255;
            byte tmp = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = tmp;
            // The masked signed sum again picks the same box entry as an unsigned sum.
            output[outOff + k] = (byte) (input[inOff + k]
                    ^ rc4Box[(rc4Box[i] + rc4Box[j]) & 255]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state.
    private final void initSha() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        hashE = 0;
        byteCount = 0L;
        blockLength = 0;
        hashE = -1009589776;
        // Buffers are allocated here because finishDigest releases them; initSha must run before
        // every new digest.
        block = new byte[64];
        words = new int[80];
    }

    /**
     * Big-endian store of one int into four bytes.
     */
    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * SHA-1 compression of one 64-byte block at offset into the chaining words.
     */
    private void processBlock(byte[] bytes, int offset) {
        int[] w = words;
        int t = 0;
        while (t < 16) {
            // Reads big-endian words; sign extension of the first byte is harmless because the
            // shift pushes it out.
            w[t] = (bytes[offset] << 24
                    | (bytes[offset + 1] & 255) << 16
                    | (bytes[offset + 2] & 255) << 8
                    | bytes[offset + 3] & 255);
            t++;
            offset += 4;
        }

        // Message schedule: each extra word is the XOR of four earlier words rotated left by 1.
        for (int i = 16; i < 80; i++) {
            int x = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = x << 1 | x >>> 31;
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int k;
        // The four 20-round groups use the SHA-1 choose, parity, majority and parity functions
        // with the standard round constants, some written as negative ints.
        for (k = 0; k < 20; k++) {
            int temp = ((a << 5 | a >>> 27)
                    + (b & c | ~b & d) + e + w[k] + 1518500249);
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; k < 40; k++) {
            int temp = ((a << 5 | a >>> 27)
                    + (b ^ c ^ d) + e + w[k] + 1859775393);
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; k < 60; k++) {
            int temp = ((a << 5 | a >>> 27)
                    + (b & c | b & d | c & d) + e + w[k] - 1894007588);
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; k < 80; k++) {
            int temp = ((a << 5 | a >>> 27)
                    + (b ^ c ^ d) + e + w[k] - 899497514);
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // One block equals 512 message bits.
        byteCount += 512L;
    }

    /**
     * Pads and finalises, then writes 20 digest bytes big-endian. After the first call, block is
     * null and padding is skipped, so a second call only rewrites the same state.
     */
    private final void finishDigest(byte[] output, int offset) {
        byte[] pad = block;
        if (pad != null) {
            int pos = blockLength;
            // Bits hashed: whole blocks so far plus 8 per buffered byte; 10 buffered bytes add 80.
            long bits = byteCount + (pos << 3);
            pad[pos++] = (byte) -128;
            // The 0x80 marker left no room for the 8-byte length, so the block is finished with
            // zeros and a fresh one follows.
            if (pos > 56) {
                while (pos < 64) {
                    pad[pos++] = (byte) 0;
                }
                processBlock(pad, 0);
                pos = 0;
            }
            while (pos < 56) {
                pad[pos++] = (byte) 0;
            }
            // Message length in bits, high word then low word, fills the last eight bytes.
            writeInt(pad, 56, (int) (bits >> 32));
            writeInt(pad, 60, (int) bits);
            processBlock(pad, 0);
            block = null;
            words = null;
        }
        writeInt(output, offset, hashA);
        writeInt(output, offset + 4, hashB);
        writeInt(output, offset + 8, hashC);
        writeInt(output, offset + 12, hashD);
        writeInt(output, offset + 16, hashE);
    }

    /**
     * Convenience wrapper that returns a fresh 20-byte digest.
     */
    private final byte[] digest() {
        byte[] out = new byte[20];
        finishDigest(out, 0);
        return out;
    }

    /**
     * Feeds bytes into the running SHA-1: it first completes a partial block, then hashes whole
     * 64-byte blocks straight from input, and finally buffers the remainder.
     */
    private final void update(byte[] input, int offset, int length) {
        if (blockLength > 0) {
            int space = 64 - blockLength;
            // Input too short to fill the block skips this and the loop below and is simply
            // appended.
            if (length >= space) {
                System.arraycopy(input, offset, block, blockLength, space);
                processBlock(block, 0);
                blockLength = 0;
                offset += space;
                length -= space;
            }
        }

        while (length >= 64) {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }

        System.arraycopy(input, offset, block, blockLength, length);
        blockLength += length;
    }

    /**
     * Returns null while nothing is displayed or before start-up completes.
     */
    public static Displayable currentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }

        if (startedCount < 1) {
            return null;
        }

        return Display.getDisplay(midlet).getCurrent();
    }

    private void tick() {
    }

    /**
     * Hands control to the MIDlet by calling onPause and then onResume on it as a Monkey; midlet
     * must be that type.
     */
    public void runTasks() throws Exception {
        ((Monkey) midlet).onPause();
        ((Monkey) midlet).onResume();
    }

    /**
     * Marks start-up done; the static gates test startedCount >= 1.
     */
    private void markStarted() {
        startedCount++;
    }

    /**
     * Big-endian read of four bytes as an int.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) << 24
                | (bytes[offset + 1] & 255) << 16
                | (bytes[offset + 2] & 255) << 8
                | bytes[offset + 3] & 255);
    }

    // Input: tag byte and 7 header bytes, then an RC4 body whose last 20 bytes
    // are the SHA-1 of header and plaintext; throws if anything does not match.
    private byte[] decryptPayload(byte[] key, byte[] input) {
        // At least 36 bytes are needed: 8 header bytes, an 8-byte length/marker header, and a
        // 20-byte digest.
        int length = input.length;
        if (length >= 36 && input[0] == headerTag) {
            initSha();
            // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the supplied key.
            update(input, 1, 7);
            update(key, 0, key.length);
            rc4Init(digest());
            byte[] body = new byte[length - 8];
            rc4Crypt(input, 8, body, 0, length - 8);
            // The integrity digest covers all 8 header bytes and the decrypted body except its
            // final 20 bytes.
            initSha();
            update(input, 0, 8);
            update(body, 0, length - 28);
            byte[] digest = digest();
            // Any byte difference from the stored digest rejects the whole payload.
            for (int k = 0; k < 20; k++) {
                if (digest[k] != body[length - 28 + k]) {
                    throw new IllegalArgumentException();
                }
            }
            // The decrypted body begins with the declared plaintext length, then a marker that
            // must be -1.
            int plainLength = readInt(body, 0);
            int marker = readInt(body, 4);
            byte[] result = new byte[plainLength];
            if (marker == -1) {
                // Copies the length - 36 content bytes; a plainLength smaller than that makes
                // arraycopy throw, and a larger one leaves trailing zeros.
                System.arraycopy(body, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the decrypted plaintext, or null if anything fails.
     */
    private byte[] loadPayload() {
        try {
            // Sixteen-byte key built from the first 8 bytes of two transformed strings.
            byte[] key = new byte[16];
            System.arraycopy(shiftString("g5<5c6d5").getBytes(), 0, key, 0, 8);
            System.arraycopy(shiftString("g2aahbf5").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, payload);
        } catch (Exception e) {
        }
        return null;
    }

    // The first 80 bytes hold 20 numbers, the rest is the splash image.
    private void loadStrings() {
        try {
            payload = loadPayload();
            int offset = 0;
            // Each of the 20 entries is the decimal text of one big-endian int, using bytes 0 to
            // 79.
            for (int k = 0; k < strings.length; k++) {
                strings[k] = new StringBuffer().append("")
                        .append((payload[offset] & 255) << 24
                        | (payload[offset + 1] & 255) << 16
                        | (payload[offset + 2] & 255) << 8
                        | payload[offset + 3] & 255).toString();
                offset += 4;
            }
            // Splash image decoded from everything after the 80 number bytes; the plaintext is
            // dropped afterwards.
            splashImage = Image.createImage(payload, 80, payload.length - 80);
            payload = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            payload = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Same outline effect as drawOutlinedText with fixed black and white, anchored TOP|LEFT.
     */
    private static final void drawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(s, x, y, 20);
    }

    /**
     * Splash constructor: sets a 64 ms frame over 2048 ms, loads and verifies the payload, then
     * shows itself full screen. startThread must follow for the splash to progress.
     */
    public GameCanvas(MIDlet midlet) {
        frameMillis = 64;
        durationMillis = 2048L;
        elapsedMillis = 0L;
        // Stored in the static field, which the static gates and runTasks use.
        this.midlet = midlet;
        loadStrings();
        setFullScreenMode(true);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public void run() {
        // Time advances only on frames where the canvas is shown, so a hidden splash delays
        // start-up without counting.
        while (elapsedMillis < durationMillis) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                // Sleeps away whatever is left of the 64 ms frame; a slow frame still counts as
                // exactly one frame.
                int spent = (int) (System.currentTimeMillis() - start);
                if (spent < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - spent);
                    } catch (Exception e) {
                    }
                    elapsedMillis += frameMillis;
                    continue;
                }
                elapsedMillis += frameMillis;
            }
        }
        // Splash finished: unlock the gated helpers, then hand over to the MIDlet; exceptions from
        // the handover are discarded.
        markStarted();
        try {
            runTasks();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the splash loop on its own thread.
     */
    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (startedCount < 1) {
            // Applies shiftString to one more decoded string per paint, up to all 20, so the
            // strings are only in final form after 20 paints.
            if (paintCount < 20) {
                strings[paintCount] = shiftString(strings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                // Anchor 3 is HCENTER|VCENTER, which centres the image on screen.
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * True when the stored value differs from the hash of the transformed string minus
     * elapsedMillis, which is 2048 once the splash loop ends.
     */
    public static boolean isString14Tampered() {
        return expectedHash14 != hashString(strings[14]) - elapsedMillis;
    }

    public static boolean isString12Tampered() {
        return expectedHash12 != hashString(strings[12]) - elapsedMillis;
    }

    public static boolean isString3Tampered() {
        return expectedHash3 != hashString(strings[3]) - elapsedMillis;
    }

    static {
        int[][] directions = new int[][]{
            {1, 0},
            {1, 1},
            {0, 1},
            {-1, 1},
            {-1, 0},
            {-1, -1},
            {0, -1},
            {1, -1}
        };
        // Twenty slots match the 80 number bytes that loadStrings reads.
        strings = new String[20];
        payload = new byte[1083];
        startedCount = 0;
        expectedHash0 = 337966546;
        expectedHash1 = 3172254L;
        expectedHash2 = -1477866064;
        expectedHash3 = 466737406L;
        expectedHash4 = 19526;
        expectedHash5 = 456141970L;
        expectedHash6 = 163930757;
        expectedHash7 = 19526L;
        expectedHash8 = 337966546;
        expectedHash9 = 408513641L;
        expectedHash10 = 19526;
        expectedHash11 = -1814324598L;
        expectedHash12 = 19546;
        expectedHash13 = -1923111440L;
        expectedHash14 = -118880052;
        expectedHash15 = -72193853L;
        expectedHash16 = 19526;
        expectedHash17 = 163930757L;
        expectedHash18 = 1402502940;
        expectedHash19 = 466737406L;

        InputStream in = null;
        Object obj = null;
        byte[] data = new byte[1083];

        // Fills the 1083-byte payload from the resource; any failure leaves zeros, which
        // decryptPayload then rejects because of the header tag.
        try {
            in = "".getClass().getResourceAsStream("/_bb");
            in.read(payload);
            in.close();
        } catch (Exception e) {
        }
    }
}
