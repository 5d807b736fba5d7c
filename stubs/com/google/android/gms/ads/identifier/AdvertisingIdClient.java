/*
 * Stand-in for play-services-ads-identifier's AdvertisingIdClient. Ad services are not rebuilt:
 * it answers as a device whose user has deleted the advertising ID, with the all-zero ID.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import androidx.annotation.Nullable;

public class AdvertisingIdClient {
    private static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(ZERO_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        @Nullable
        public String getId() {
            return id;
        }
    }
}
