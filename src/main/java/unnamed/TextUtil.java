package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * One entry of the text table: the text and its UTF-8 bytes, zero-terminated.
 */
public final class TextUtil {
    public String text;
    public byte[] bytes;

    public TextUtil(String s) {
        text = s;
        try {
            byte[] utf = s.getBytes("UTF-8");
            bytes = new byte[utf.length + 1];
            System.arraycopy(utf, 0, bytes, 0, utf.length);
        } catch (UnsupportedEncodingException e) {
            bytes = new byte[1];
        }
    }

    /**
     * The UTF-8 text up to the first zero byte or the end of the array.
     */
    public static String decode(byte[] bs) {
        int length = 0;
        while (length < bs.length && bs[length] != 0) {
            length++;
        }
        try {
            return new String(bs, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bs, 0, length);
        }
    }
}
