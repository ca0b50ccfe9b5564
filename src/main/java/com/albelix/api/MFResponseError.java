/*
 * Immutable pair that BaseApiClient builds for answers of status 400 or more and for failed
 * connections or parsing.
 */
package com.albelix.api;

/**
 * Why a request to the club's backend failed: the HTTP status (0 when none came) and a message.
 */
public class MFResponseError {
    public final int status;
    public final String message;

    public MFResponseError(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
