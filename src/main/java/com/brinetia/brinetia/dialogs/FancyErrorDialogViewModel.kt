/*
 * Supplies FancyErrorDialog's title, spannable body and copyable error code.
 */
package com.brinetia.brinetia.dialogs

import android.text.SpannableString

interface FancyErrorDialogViewModel {
    val title: String
    val body: SpannableString
    val errorCode: String
}
