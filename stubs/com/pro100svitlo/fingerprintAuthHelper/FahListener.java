package com.pro100svitlo.fingerprintAuthHelper;

// Part of a small replacement for the FingerprintAuthHelper library: hears what the helper sees.
public interface FahListener {

    // errorCode is FingerprintManager's error code, or 0 for a match or a finger not recognized.
    void onFingerprintStatus(boolean authSuccessful, int errorCode, CharSequence message);

    // timeLeft is how long until the helper can listen again; always 0 here.
    void onFingerprintListening(boolean listening, long timeLeft);
}
