/*
 * Stand-in for material-dialogs 0.9.x's DialogAction (its served build is pre-AndroidX): which
 * button of a dialog was pressed.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
