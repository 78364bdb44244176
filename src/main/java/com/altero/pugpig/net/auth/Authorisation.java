/*
 * Holds only the ChangeType enum and has no members of its own.
 */
package com.altero.pugpig.net.auth;

public class Authorisation {
    /**
     * What an AuthorisationUpdated broadcast reports under its "type" extra.
     */
    public enum ChangeType { state, userinfo }
}
