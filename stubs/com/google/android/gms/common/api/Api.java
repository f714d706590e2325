package com.google.android.gms.common.api;

// Stand-in for Google Play services' Api: this machine has no Play services; names an API a client asks for.
public final class Api {
}
