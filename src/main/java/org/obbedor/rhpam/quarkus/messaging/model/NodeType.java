package org.obbedor.rhpam.quarkus.messaging.model;

/**
 * Kinds of process node that an item or step refers to.
 */
public enum NodeType {
    START,
    END,
    TIMER,
    EVENT,
    WORK_ITEM,
    SUB_PROCESS
}
