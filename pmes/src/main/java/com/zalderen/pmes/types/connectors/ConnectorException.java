/*
 * A checked exception connectors throw, built either from a message or by wrapping a lower-level
 * cause.
 */
package com.zalderen.pmes.types.connectors;

/**
 * Error reported by a cloud connector.
 */
public class ConnectorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }
}
