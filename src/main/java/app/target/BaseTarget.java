/*
 * Base for image-load targets whose size is fixed when they are built. The constructor checks the
 * dimensions, getSize hands them straight back, and setRequest stores a request that getRequest
 * returns. The load-start, load-failed and lifecycle callbacks do nothing and can be overridden.
 * onResourceReady and onLoadCleared are left for subclasses.
 */
package app.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.util.Util;

public abstract class BaseTarget implements Target {

    private final int width;
    private final int height;
    private Request request;

    public BaseTarget() {
        // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, which asks for the resource at its own size
        // in both dimensions.
        this(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public BaseTarget(int width, int height) {
        if (!Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
                    + " width: " + width + " and height: " + height);
        }
        this.width = width;
        this.height = height;
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public final Request getRequest() {
        return request;
    }

    /**
     * Does nothing.
     */
    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        // Do nothing.
    }

    /**
     * Does nothing.
     */
    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // Do nothing.
    }

    @Override
    public final void getSize(SizeReadyCallback cb) {
        // The callback runs at once with the stored size, so removeCallback never has a pending
        // callback to cancel.
        cb.onSizeReady(width, height);
    }

    /**
     * Does nothing.
     */
    @Override
    public final void removeCallback(SizeReadyCallback cb) {
        // Do nothing.
    }

    /**
     * Does nothing.
     */
    @Override
    public void onStart() {
        // Do nothing.
    }

    /**
     * Does nothing.
     */
    @Override
    public void onStop() {
        // Do nothing.
    }

    /**
     * Does nothing.
     */
    @Override
    public void onDestroy() {
        // Do nothing.
    }
}
