package com.pro100svitlo.fingerprintAuthHelper;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

// Small replacement for the FingerprintAuthHelper library: fingerprint authentication through FingerprintManager.
public class FingerprintAuthHelper {

    private FingerprintManager mFingerprintManager;
    private FahListener mListener;
    private CancellationSignal mCancellationSignal;

    private FingerprintAuthHelper(Context context, FahListener listener) {
        mFingerprintManager = context.getApplicationContext().getSystemService(FingerprintManager.class);
        mListener = listener;
    }

    public void startListening() {
        if (mListener == null || mCancellationSignal != null) return;
        if (mFingerprintManager == null || !mFingerprintManager.isHardwareDetected()) {
            mListener.onFingerprintStatus(false, FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "No fingerprint hardware");
            return;
        }
        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            mListener.onFingerprintStatus(false, FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS, "No fingerprint enrolled");
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        mCancellationSignal = signal;
        // Passes no crypto object and no handler, and leaves onAuthenticationHelp unhandled, so
        // FingerprintManager's help messages never reach the listener.
        mFingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // A match ends the session.
                mCancellationSignal = null;
                if (mListener != null) mListener.onFingerprintStatus(true, 0, "");
            }

            @Override
            public void onAuthenticationFailed() {
                if (mListener != null) mListener.onFingerprintStatus(false, 0, "Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A cancel asked for by stopListening is no failure.
                if (signal.isCanceled() || mListener == null) return;
                mCancellationSignal = null;
                mListener.onFingerprintStatus(false, errorCode, errString);
                mListener.onFingerprintListening(false, 0);
            }
        }, null);
        mListener.onFingerprintListening(true, 0);
    }

    public void stopListening() {
        if (mCancellationSignal == null) return;
        mCancellationSignal.cancel();
        mCancellationSignal = null;
        if (mListener != null) mListener.onFingerprintListening(false, 0);
    }

    public void onDestroy() {
        stopListening();
        mListener = null;
        mFingerprintManager = null;
    }

    public static class Builder {

        private final Context mContext;
        private final FahListener mListener;

        public Builder(Context context, FahListener listener) {
            mContext = context;
            mListener = listener;
        }

        public FingerprintAuthHelper build() {
            return new FingerprintAuthHelper(mContext, mListener);
        }
    }
}
