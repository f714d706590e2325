package com.github.ajalt.reprint.core;

// Part of a small replacement for the Reprint library: why an authentication failed.
public enum AuthenticationFailureReason {
    NO_HARDWARE,
    NO_FINGERPRINTS_REGISTERED,
    AUTHENTICATION_FAILED,
    LOCKED_OUT,
    UNKNOWN
}
