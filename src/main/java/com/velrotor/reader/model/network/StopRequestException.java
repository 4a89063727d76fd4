package com.velrotor.reader.model.network;

/**
 * Exception that carries the status code explaining why a request was stopped.
 */
public class StopRequestException extends Exception {
    /**
     * Status code given by whoever throws this exception.
     */
    private final int statusCode;

    public StopRequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public StopRequestException(int statusCode, String message,
                                Throwable throwable) {
        this(statusCode, message);
        initCause(throwable);
    }

    public StopRequestException(int statusCode, Throwable throwable) {
        // Takes the message from the cause. If the cause has no message, this exception has none
        // either.
        this(statusCode, throwable.getMessage());
        initCause(throwable);
    }

    /**
     * Return the status code for this exception
     */
    public int getStatusCode() {
        return statusCode;
    }
}
