package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Kinds of command a message can ask the process engine to run.
 */
public enum CommandType {
    START_PROCESS,
    COMPLETE_WORK_ITEM,
    SEND_SIGNAL
}
