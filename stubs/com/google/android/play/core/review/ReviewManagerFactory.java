/* Stand-in for play-core's ReviewManagerFactory (see ReviewManager). */
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    /**
     * The context argument is ignored here; play-core's factory uses it to create a manager bound
     * to the Play Store service.
     */
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
