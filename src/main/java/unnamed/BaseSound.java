package unnamed;

/**
 * Base of SoundPlayer: the player's own state code.
 */
public abstract class BaseSound {
    /**
     * Holds the player's state code; this class sets no value of its own.
     */
    public int state;
}
