/*
 * Stand-in for play-services-safetynet's SafetyNetClient (a device service: plain stand-in).
 * There is no Google service here to attest the device, so attest fails with API_NOT_CONNECTED.
 * reCAPTCHA answers as if the user had solved the challenge: a fresh token that says it comes
 * from this stand-in, which no real reCAPTCHA check accepts. Tasks are the real
 * play-services-tasks ones.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {
    public static final String RECAPTCHA_TOKEN_PREFIX = "recaptcha-stand-in.";

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "Device attestation is not available here")));
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(RECAPTCHA_TOKEN_PREFIX + UUID.randomUUID()));
    }
}
