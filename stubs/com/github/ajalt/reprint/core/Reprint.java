/*
 * Forwards fingerprint authentication to FingerprintManager, cached by initialize. authenticate
 * first cancels any earlier request, reports missing hardware or enrollment as fatal failures, and
 * reports lockout errors as LOCKED_OUT. An error after the caller's own cancel gives no callback.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

// Small replacement for the Reprint library: fingerprint authentication through FingerprintManager.
public class Reprint {

    // The tag of the one module here, FingerprintManager.
    public static final int MODULE_TAG = 1;

    private static FingerprintManager sFingerprintManager;
    private static CancellationSignal sCancellationSignal;

    public static void initialize(Context context) {
        sFingerprintManager = context.getApplicationContext().getSystemService(FingerprintManager.class);
    }

    public static void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();
        FingerprintManager manager = sFingerprintManager;
        if (manager == null || !manager.isHardwareDetected()) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "No fingerprint hardware",
                    MODULE_TAG, FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE);
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            listener.onFailure(AuthenticationFailureReason.NO_FINGERPRINTS_REGISTERED, true, "No fingerprint enrolled",
                    MODULE_TAG, FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        sCancellationSignal = signal;
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSuccess(MODULE_TAG);
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false,
                        "Fingerprint not recognized", MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A cancel asked for by the caller is no failure.
                if (signal.isCanceled()) return;
                boolean lockedOut = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
                listener.onFailure(lockedOut ? AuthenticationFailureReason.LOCKED_OUT : AuthenticationFailureReason.UNKNOWN,
                        true, errString, MODULE_TAG, errorCode);
            }
        }, null);
    }

    public static void cancelAuthentication() {
        if (sCancellationSignal != null) {
            sCancellationSignal.cancel();
            sCancellationSignal = null;
        }
    }
}
