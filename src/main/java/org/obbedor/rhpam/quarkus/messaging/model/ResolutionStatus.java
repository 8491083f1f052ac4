/*
 * Outcomes a ProcessStepExecutionResult can carry; SUCCESSFUL is its default.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

public enum ResolutionStatus {

    SUCCESSFUL,

    SUCCESSFUL_WITH_WARNINGS,

    FAILED,

    ABORTED
}
