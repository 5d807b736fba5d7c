/*
 * Builds intents that open WebActivity, passing the support or terms URL from string resources
 * under one shared extra key, so the only difference between the two is which URL is sent.
 */
package com.brinetia.brinetia.factories

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.R
import com.brinetia.brinetia.more.WebActivity

object IntentFactory {
    fun support(context: Context): Intent {
        return Intent(context, WebActivity::class.java).putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.support_url))
    }

    fun terms(context: Context): Intent {
        return Intent(context, WebActivity::class.java).putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.terms_url))
    }
}
