/*
 * Unchecked exception that carries only a message string.
 */
package com.velrotor.reader.exception;

public class InvalidConfigurationException extends RuntimeException {
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
