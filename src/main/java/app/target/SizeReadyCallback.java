package app.target;

/**
 * Receives a target's size; BaseTarget invokes it synchronously from getSize.
 */
public interface SizeReadyCallback {
    /**
     * Called when the size of the target is available.
     *
     * @param width  The width in pixels to use to load the resource.
     * @param height The height in pixels to use to load the resource.
     */
    void onSizeReady(int width, int height);
}
