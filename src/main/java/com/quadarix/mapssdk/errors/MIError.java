/*
 * Holds a code and message in final fields set once by the constructor; the tests read both, such
 * as code 404 with the request path.
 */
package com.quadarix.mapssdk.errors;

/**
 * An error reported by the SDK: a numeric code and a message telling what failed.
 */
public class MIError {
    /**
     * The error code.
     */
    public final int code;
    /**
     * The error message.
     */
    public final String message;

    /**
     * Creates an error.
     * @param code    the error code
     * @param message the error message
     */
    public MIError( int code, String message ) {
        this.code = code;
        this.message = message;
    }
}
