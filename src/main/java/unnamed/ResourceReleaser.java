package unnamed;

/**
 * Releases every pack asset in one call, with no per-group checks.
 */
public final class ResourceReleaser extends ResourceBase {
    public final void releaseResources() throws Exception {
        GameCanvas2.pack.unloadAll();
    }
}
