/*
 * Wraps a non-cancelable AlertDialog that has an empty title, the given message and a single
 * positive button that calls the listener. The dialog is built in the constructor, so show() can
 * be called any number of times.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ConfirmDialog {

    private final AlertDialog dialog;

    public ConfirmDialog(@NotNull final Context context, @NotNull String content, @NotNull DialogInterface.OnClickListener singleListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(singleListener, "singleListener");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) blocks back presses and outside touches, so the button is the only
        // way the user can dismiss it.
        builder.setTitle("")
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton("확인", singleListener);

        this.dialog = builder.create();
    }

    public final void show() {
        this.dialog.show();
    }
}
