/*
 * Stand-in for OnBarcode's AndroidColor (a commercial library, not served here): a colour for
 * Code128's bars, background and text. Only the members the app uses.
 */
package com.onbarcode.barcode.android;

import android.graphics.Color;

public class AndroidColor {
    public static final AndroidColor black = new AndroidColor(Color.BLACK);
    public static final AndroidColor white = new AndroidColor(Color.WHITE);

    final int argb;

    private AndroidColor(int argb) {
        this.argb = argb;
    }
}
