package unnamed;

/**
 * Key bits as GameCanvas2 keeps them: 1 up, 2 down, 4 left, 8 right, 16 fire, 256 left soft, 512
 * right soft.
 */
public final class KeyState {
    /**
     * True when every bit of flag is held, so flag 5 means up and left together.
     */
    public static boolean isPressed(int keys, int flag) {
        // Flag 0 is always true, since an empty mask has no bit unset.
        return (keys & flag) == flag;
    }
}
