/*
 * Stand-in for MaterialStyledDialogs' Style (the library is not served here; the app uses a
 * fork's HEADER_WITH_GIF): a coloured header that shows an animated drawable.
 */
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    HEADER_WITH_GIF
}
