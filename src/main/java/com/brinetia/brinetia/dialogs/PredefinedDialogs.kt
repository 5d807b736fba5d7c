/*
 * Supplies preset MaterialStyledDialog builders, one with a success style and one with a warning
 * style, each with an animated GIF header and dialog animation. Callers receive the builder and
 * add title, text and buttons themselves before building.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.javiersantos.materialstyleddialogs.enums.Style
import com.brinetia.brinetia.R

object PredefinedDialogs {
    fun getSuccessDialog(context: Context): MaterialStyledDialog.Builder {
        return MaterialStyledDialog.Builder(context)
            .setStyle(Style.HEADER_WITH_GIF)
            .setPositiveColor(R.color.dialogSuccess)
            .setNegativeColor(R.color.dialogSuccess)
            .setHeaderColor(R.color.dialogSuccess)
            .setGifDelay(500)
            .setGif(R.drawable.anim_checkmark_white)
            .withDialogAnimation(true)
    }

    /**
     * Unlike the success preset, this one sets no negative colour or GIF delay, so those keep the
     * library defaults.
     */
    fun getWarningDialog(context: Context): MaterialStyledDialog.Builder {
        return MaterialStyledDialog.Builder(context)
            .setStyle(Style.HEADER_WITH_GIF)
            .setPositiveColor(R.color.dialogInfo)
            .setHeaderColor(R.color.dialogInfo)
            .setGif(R.drawable.anim_cloudsync_white)
            .withDialogAnimation(true)
    }
}
