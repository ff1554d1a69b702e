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

/**
 * Dialog on a translucent, title-less theme whose buttons depend on which listeners are supplied.
 * A button click only runs its listener, so a listener must call dismiss() to close the dialog.
 */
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

    /**
     * The theme is fixed; titleText and contentText are shown as given, empty strings included.
     */
    public CustomDialog(@NotNull Context context, @NotNull String titleText, @NotNull String contentText, @Nullable View.OnClickListener leftListener, @Nullable View.OnClickListener rightListener) {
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
        View findViewById;
        super.onCreate(savedInstanceState);
        // setContentView must come before the lookups below; before it, findViewById returns null
        // and the not-null checks throw.
        setContentView(R.layout.dialog_layout);
        findViewById = findViewById(R.id.dialog_title);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.titleView = (TextView) findViewById;
        findViewById = findViewById(R.id.dialog_content);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.contentView = (TextView) findViewById;
        findViewById = findViewById(R.id.left_button);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.leftButton = (Button) findViewById;
        findViewById = findViewById(R.id.right_button);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.rightButton = (Button) findViewById;

        // The fields were assigned just above, so the uninitialized-property checks in this method
        // cannot throw.
        TextView textView = this.titleView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titleView");
            textView = null;
        }
        textView.setText(this.titleText);

        Button button2 = null;
        TextView textView2 = this.contentView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            textView2 = null;
        }
        textView2.setText(this.contentText);

        // Both listeners: both buttons shown. Only right: right shown, left hidden. Only left, or
        // none: both hidden and leftListener is never attached. Visibility is set in every branch,
        // so the layout's initial visibility never decides the result.
        if (this.leftListener != null && this.rightListener != null) {
            Button button = this.leftButton;
            if (button == null) {
                Intrinsics.throwUninitializedPropertyAccessException("leftButton");
                button = null;
            }
            button.setOnClickListener(this.leftListener);
            Button button3 = this.rightButton;
            if (button3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rightButton");
                button3 = null;
            }
            button3.setOnClickListener(this.rightListener);
            Button button4 = this.leftButton;
            if (button4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("leftButton");
                button4 = null;
            }
            button4.setVisibility(View.VISIBLE);
            Button button5 = this.rightButton;
            if (button5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rightButton");
            } else {
                button2 = button5;
            }
            button2.setVisibility(View.VISIBLE);
        } else if (this.rightListener != null) {
            Button button6 = this.rightButton;
            if (button6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rightButton");
                button6 = null;
            }
            button6.setOnClickListener(this.rightListener);
            Button button7 = this.rightButton;
            if (button7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rightButton");
                button7 = null;
            }
            button7.setVisibility(View.VISIBLE);
            Button button8 = this.leftButton;
            if (button8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("leftButton");
            } else {
                button2 = button8;
            }
            button2.setVisibility(View.GONE);
        } else {
            Button button9 = this.leftButton;
            if (button9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("leftButton");
                button9 = null;
            }
            button9.setVisibility(View.GONE);
            Button button10 = this.rightButton;
            if (button10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rightButton");
            } else {
                button2 = button10;
            }
            button2.setVisibility(View.GONE);
        }

        // With back press and outside touches ignored, the dialog stays until a listener closes
        // it; with no button shown, nothing in this class closes it.
        setCancelable(false);
    }
}
