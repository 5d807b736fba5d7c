/*
 * Stand-in for material-dialogs 0.9.x's MaterialDialog (its served build is pre-AndroidX). The
 * app uses only its button callback type, through MaterialStyledDialog, which extends this.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

public class MaterialDialog extends Dialog {

    public MaterialDialog(@NonNull Context context) {
        super(context);
    }

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }
}
