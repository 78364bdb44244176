/*
 * Holds an unchangeable code and message for one auth failure. The codes are negative constants,
 * but the constructor does not check the code, so any int passes through code() unchanged, and
 * message may be null.
 */
package com.altero.pugpig.net.auth;

/**
 * A failed sign-in or entitlement check, with one of the codes below.
 */
public class AuthError {
    public static final int UNKNOWN = -1;
    public static final int NETWORK_FAILURE = -2;
    public static final int SUBSCRIPTION_EXPIRED = -4;
    public static final int SIGN_IN = -7;
    public static final int NO_INTERNET_CONNECTION = -9;

    private final int code;
    private final String message;

    public AuthError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() { return code; }

    public String message() { return message; }
}
