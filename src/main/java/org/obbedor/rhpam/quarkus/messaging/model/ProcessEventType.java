package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Points in a process run at which an event item is produced.
 */
public enum ProcessEventType {
    PROCESS_START,
    PROCESS_END,
    NODE_START,
    NODE_END
}
