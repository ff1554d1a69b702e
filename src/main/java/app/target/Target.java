package app.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.transition.Transition;

/**
 * Extending LifecycleListener adds onStart, onStop and onDestroy to every target.
 */
public interface Target extends LifecycleListener {

    void onLoadStarted(@Nullable Drawable placeholder);

    void onLoadFailed(@Nullable Drawable errorDrawable);

    /**
     * The resource arrives untyped as Object; implementations cast it to what they loaded.
     */
    void onResourceReady(@NonNull Object resource, @Nullable Transition transition);

    void onLoadCleared(@Nullable Drawable placeholder);

    /**
     * The size is delivered through cb rather than returned, so it may arrive after this call.
     */
    void getSize(@NonNull SizeReadyCallback cb);

    /**
     * Tells the {@link Target} that
     * it no longer needs to call {@link SizeReadyCallback#onSizeReady(int, int)}.
     */
    void removeCallback(@NonNull SizeReadyCallback cb);

    /**
     * Replaces the current {@link com.bumptech.glide.request.Request} associated with this
     * {@link Target} with the given {@link com.bumptech.glide.request.Request}.
     */
    void setRequest(@Nullable Request request);

    /**
     * Returns the current {@link com.bumptech.glide.request.Request} associated with this
     * {@link Target} or null if there is no current {@link com.bumptech.glide.request.Request}.
     */
    @Nullable
    Request getRequest();
}
