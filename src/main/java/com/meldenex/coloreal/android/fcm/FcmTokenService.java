/*
 * Handles Firebase instance ID token refresh callbacks by doing nothing with the new token.
 */
package com.meldenex.coloreal.android.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmTokenService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Nothing to do
    }
}
