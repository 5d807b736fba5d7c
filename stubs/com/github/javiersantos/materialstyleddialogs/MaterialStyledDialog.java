/*
 * Stand-in for MaterialStyledDialogs' MaterialStyledDialog (the library is not served here; the
 * app uses a fork with a GIF header). A dialog with a coloured header showing an animated
 * drawable (started after the set delay), a title, a description and up to two buttons whose
 * callbacks get this dialog and the pressed DialogAction; a pressed button closes the dialog.
 * Only the builder members the app calls.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

/**
 * Builds its whole layout once, in the constructor, from the Builder's fields: an optional header,
 * then title and description views only when their text is non-empty, then a right-aligned button
 * row with the negative button placed before the positive one. The header appears only for
 * HEADER_WITH_GIF, so a Builder whose style was never set shows no header at all. A colour or
 * drawable resource of 0 leaves that colour or image out.
 */
public class MaterialStyledDialog extends MaterialDialog {
    private static final int HEADER_HEIGHT_DP = 120;

    private MaterialStyledDialog(Builder b) {
        super(b.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(b.cancelable);
        Context c = b.context;
        int pad = dp(c, 24);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        if (b.style == Style.HEADER_WITH_GIF) {
            FrameLayout header = new FrameLayout(c);
            if (b.headerColor != 0) {
                header.setBackgroundColor(ContextCompat.getColor(c, b.headerColor));
            }
            if (b.gif != 0) {
                ImageView gifView = new ImageView(c);
                Drawable gif = ContextCompat.getDrawable(c, b.gif);
                gifView.setImageDrawable(gif);
                header.addView(gifView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                if (gif instanceof Animatable) {
                    header.postDelayed(((Animatable) gif)::start, b.gifDelay);
                }
            }
            root.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(c, HEADER_HEIGHT_DP)));
        }
        if (!TextUtils.isEmpty(b.title)) {
            TextView title = new TextView(c);
            title.setText(b.title);
            title.setTextSize(20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(pad, pad, pad, 0);
            root.addView(title);
        }
        if (!TextUtils.isEmpty(b.description)) {
            TextView description = new TextView(c);
            description.setText(b.description);
            description.setTextSize(16);
            description.setPadding(pad, pad / 2, pad, 0);
            root.addView(description);
        }
        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(pad / 3, pad / 3, pad / 3, pad / 3);
        addButton(buttons, b.negativeText, b.negativeColor, b.onNegative, DialogAction.NEGATIVE);
        addButton(buttons, b.positiveText, b.positiveColor, b.onPositive, DialogAction.POSITIVE);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        if (b.dialogAnimation && getWindow() != null) {
            getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    private void addButton(LinearLayout row, CharSequence text, int colorRes,
                           SingleButtonCallback callback, DialogAction action) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (colorRes != 0) {
            button.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
        button.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClick(this, action);
            }
            dismiss();
        });
        row.addView(button);
    }

    private static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private Style style;
        private int positiveColor;
        private int negativeColor;
        private int headerColor;
        private int gifDelay;
        private int gif;
        private boolean dialogAnimation;
        private boolean cancelable = true;
        private CharSequence title;
        private CharSequence description;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        /** Colour resource of the positive button's text. */
        public Builder setPositiveColor(int colorRes) {
            this.positiveColor = colorRes;
            return this;
        }

        /** Colour resource of the negative button's text. */
        public Builder setNegativeColor(int colorRes) {
            this.negativeColor = colorRes;
            return this;
        }

        /** Colour resource of the header. */
        public Builder setHeaderColor(int colorRes) {
            this.headerColor = colorRes;
            return this;
        }

        /** Milliseconds between showing and starting the header animation. */
        public Builder setGifDelay(int millis) {
            this.gifDelay = millis;
            return this;
        }

        /** Drawable resource shown in the header; started if it is animatable. */
        public Builder setGif(int drawableRes) {
            this.gif = drawableRes;
            return this;
        }

        public Builder withDialogAnimation(boolean animate) {
            this.dialogAnimation = animate;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog dialog = new MaterialStyledDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
