/*
 * An IOException that also carries a numeric HTTP status code alongside its message.
 */
package com.velrotor.reader.exception;

import java.io.IOException;

public class HttpException extends IOException {
    private final int statusCode;

    public HttpException(int statusCode, String msg) {
        super(msg);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
