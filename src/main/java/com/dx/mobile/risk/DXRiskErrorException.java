/*
 * Unchecked, so SDK methods may declare it without forcing callers to catch it; the second
 * constructor also keeps the underlying cause.
 */
package com.dx.mobile.risk;

/**
 * Thrown by the SDK when an argument is refused or the native engine fails.
 */
public class DXRiskErrorException extends RuntimeException {

    public DXRiskErrorException(String message) {
        super(message);
    }

    public DXRiskErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
