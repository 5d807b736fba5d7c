/*
 * Stand-in for OnBarcode's AndroidFont (a commercial library, not served here): the font of
 * Code128's human-readable text, as family name, Typeface style and size in points.
 */
package com.onbarcode.barcode.android;

import android.graphics.Typeface;

public class AndroidFont {
    final Typeface typeface;
    final int size;

    public AndroidFont(String family, int style, int size) {
        this.typeface = Typeface.create(family, style);
        this.size = size;
    }
}
