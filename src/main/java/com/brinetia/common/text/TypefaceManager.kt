/*
 * Loads three weights of one font family from app assets on first request and caches each in a
 * field of this singleton, so later views reuse the same Typeface instance. getTypeface maps the
 * textWeight codes to a loader and sends any unknown code to the standard medium font.
 */
package com.brinetia.common.text

import android.content.Context
import android.graphics.Typeface

object TypefaceManager {
    const val TYPEFACE_STANDARD = 0
    const val TYPEFACE_BOLD = 1
    const val TYPEFACE_EXTRA = 2

    /**
     * Letter spacing in ems, applied by the text widgets on API 21 and up.
     */
    const val TEXT_SPACING_ADJUSTMENT = -0.01f

    /**
     * Null until first requested, then kept for as long as this object lives.
     */
    private var mStandardTypeface: Typeface? = null
    private var mBoldTypeface: Typeface? = null
    private var mExtraBoldTypeface: Typeface? = null

    @JvmOverloads
    fun getTypeface(context: Context, weight: Int = 0): Typeface {
        // For example, weight 2 returns the extra bold font, while 3 or -1 fall back to the
        // standard one.
        return when(weight) {
            TYPEFACE_BOLD -> getBoldTypeface(context)
            TYPEFACE_EXTRA -> getExtraBoldTypeface(context)
            else -> getStandardTypeface(context)
        }
    }

    fun getBoldTypeface(context: Context): Typeface {
        // The font is read from assets only while the cache is null, and the result is stored
        // before it is returned.
        return mBoldTypeface ?: Typeface.createFromAsset(context.assets, "fonts/MPLUSRounded1c-Bold.ttf").also {
            mBoldTypeface = it
        }
    }

    fun getExtraBoldTypeface(context: Context): Typeface {
        return mExtraBoldTypeface ?: Typeface.createFromAsset(context.assets, "fonts/MPLUSRounded1c-ExtraBold.ttf").also {
            mExtraBoldTypeface = it
        }
    }

    fun getStandardTypeface(context: Context): Typeface {
        return mStandardTypeface ?: Typeface.createFromAsset(context.assets, "fonts/MPLUSRounded1c-Medium.ttf").also {
            mStandardTypeface = it
        }
    }
}
