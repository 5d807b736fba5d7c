/*
 * Stand-in for the Giphy UI SDK (com.giphy.sdk:ui, not served here). Its views hand the work on
 * to the served Giphy core SDK (com.giphy.sdk:core 1.0.2): configure makes the core API client
 * that GifView and GiphyDialogFragment search and fetch GIFs with; Glide shows them.
 */
package com.giphy.sdk.ui;

import android.content.Context;

import androidx.annotation.Nullable;

import com.giphy.sdk.core.network.api.GPHApiClient;

public final class Giphy {
    private static GPHApiClient apiClient;

    private Giphy() {
    }

    public static void configure(Context context, String apiKey) {
        apiClient = new GPHApiClient(apiKey);
    }

    /** The core API client made by configure; null before it. */
    @Nullable
    public static GPHApiClient getApiClient() {
        return apiClient;
    }
}
