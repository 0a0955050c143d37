package com.norsatix.bravetor_client_rust;

/** An empty R class. */
public final class R {
    private R() { }
}
