/*
 * Makes clickable spans without underlines that start IntentFactory's support or terms intent,
 * using the context captured when the span was made.
 */
package com.brinetia.brinetia.factories

import android.content.Context
import android.text.style.ClickableSpan
import com.brinetia.brinetia.stringutils.NoUnderlineClickableSpan

object ClickableSpanFactory {
    fun support(context: Context): ClickableSpan {
        return NoUnderlineClickableSpan { context.startActivity(IntentFactory.support(context)) }
    }

    fun terms(context: Context): ClickableSpan {
        return NoUnderlineClickableSpan { context.startActivity(IntentFactory.terms(context)) }
    }
}
