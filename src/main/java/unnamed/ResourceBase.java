package unnamed;

/**
 * Base of ResourceReleaser.
 */
public abstract class ResourceBase {
    /**
     * Implementations may throw; GameCanvas2.shutdown ignores the exception and still stops the
     * loop.
     */
    public abstract void releaseResources() throws Exception;
}
