/*
 * Stand-in for play-services-safetynet's SafetyNetApi result types (SafetyNet is a device
 * service: plain stand-in, see SafetyNet). Only the getters the app calls.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {
        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }

    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
