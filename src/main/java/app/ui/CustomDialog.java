/*
 * Full-screen translucent dialog that shows a title, a message and up to two buttons from a layout
 * resource. The constructor only stores the texts and listeners. The views are looked up and
 * filled in onCreate, which the platform runs the first time the dialog is shown.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milanor.commerce.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CustomDialog extends Dialog {

    private final String titleText;
    private final String contentText;
    @Nullable
    private final View.OnClickListener leftListener;
    @Nullable
    private final View.OnClickListener rightListener;
    private TextView titleView;
    private TextView contentView;
    private Button leftButton;
    private Button rightButton;

    public CustomDialog(@NotNull Context context, @NotNull String titleText, @NotNull String contentText, @Nullable View.OnClickListener leftListener, @Nullable View.OnClickListener rightListener) {
        // The translucent, title-less theme leaves all visible framing to the inflated layout.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(titleText, "titleText");
        Intrinsics.checkNotNullParameter(contentText, "contentText");
        
        this.titleText = titleText;
        this.contentText = contentText;
        this.leftListener = leftListener;
        this.rightListener = rightListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view fields stay null until this runs. Each lookup fails at once through its null
        // check if the layout lacks that id.
        setContentView(R.layout.dialog_layout);
        this.titleView = findViewById(R.id.dialog_title);
        Intrinsics.checkNotNullExpressionValue(this.titleView, "findViewById(...)");
        this.contentView = findViewById(R.id.dialog_content);
        Intrinsics.checkNotNullExpressionValue(this.contentView, "findViewById(...)");
        this.leftButton = findViewById(R.id.left_button);
        Intrinsics.checkNotNullExpressionValue(this.leftButton, "findViewById(...)");
        this.rightButton = findViewById(R.id.right_button);
        Intrinsics.checkNotNullExpressionValue(this.rightButton, "findViewById(...)");

        this.titleView.setText(this.titleText);
        this.contentView.setText(this.contentText);

        // If both listeners are set, both buttons show. If only the right listener is set, only
        // the right button shows. If only the left one is set, or neither, both buttons are
        // hidden.
        if (this.leftListener != null && this.rightListener != null) {
            this.leftButton.setOnClickListener(this.leftListener);
            this.rightButton.setOnClickListener(this.rightListener);
            this.leftButton.setVisibility(View.VISIBLE);
            this.rightButton.setVisibility(View.VISIBLE);
        } else if (this.rightListener != null) {
            this.rightButton.setOnClickListener(this.rightListener);
            this.rightButton.setVisibility(View.VISIBLE);
            this.leftButton.setVisibility(View.GONE);
        } else {
            this.leftButton.setVisibility(View.GONE);
            this.rightButton.setVisibility(View.GONE);
        }

        // Back presses and outside touches do not close it, so it closes only through the button
        // listeners or a dismiss() call from elsewhere.
        setCancelable(false);
    }
}
