/*
 * Stand-in for play-services-safetynet's SafetyNet entry point. SafetyNet is a device service, so
 * it is not rebuilt: see SafetyNetClient for what its calls answer.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
