/*
 * Checked exception that passes its message, and an optional cause, straight to Exception.
 */
package org.obbedor.rhpam.quarkus.messaging.common;

public class RhpamException extends Exception {

    public RhpamException(String message) {
        super(message);
    }

    public RhpamException(String message, Throwable cause) {
        super(message, cause);
    }
}
