package com.github.ajalt.reprint.core;

// Part of a small replacement for the Reprint library: hears the outcome of Reprint.authenticate.
public interface AuthenticationListener {

    void onSuccess(int moduleTag);

    // fatal: listening has stopped; errorCode is FingerprintManager's error code, or 0.
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);
}
