/*
 * Stand-in for the Giphy UI SDK (com.giphy.sdk:ui, not served here). Its views hand the work on
 * to the served Giphy core SDK (com.giphy.sdk:core 1.0.2): configure makes the core API client
 * that GifView and GiphyDialogFragment search and fetch GIFs with; Glide shows them. The client
 * asks the server that the setting brinetia.giphyUrl names at each request (Giphy's own by default).
 */
package com.giphy.sdk.ui;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.giphy.sdk.core.network.api.GPHApiClient;
import com.giphy.sdk.core.network.engine.DefaultNetworkSession;
import com.giphy.sdk.core.network.response.GenericResponse;
import com.giphy.sdk.core.threading.ApiTask;

import java.util.Map;

public final class Giphy {
    private static GPHApiClient apiClient;

    private Giphy() {
    }

    public static void configure(Context context, String apiKey) {
        apiClient = new GPHApiClient(apiKey, new DefaultNetworkSession() {
            @Override
            public <T extends GenericResponse> ApiTask<T> queryStringConnection(Uri serverUrl, String path, String method,
                    Class<T> responseClass, Map<String, String> queryStrings, Map<String, String> headers) {
                Uri server = Uri.parse(System.getProperty("brinetia.giphyUrl", serverUrl.toString()));
                return super.queryStringConnection(server, path, method, responseClass, queryStrings, headers);
            }
        });
    }

    /** The core API client made by configure; null before it. */
    @Nullable
    public static GPHApiClient getApiClient() {
        return apiClient;
    }
}
