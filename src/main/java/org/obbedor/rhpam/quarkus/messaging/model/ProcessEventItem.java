/*
 * Describes one process lifecycle event, such as a process or node starting or ending. It adds the
 * event kind, outcome, error flag, correlation id and subprocess id to the shared item state.
 * Instances are created through the builder generated from its constructor, which forwards the
 * inherited values to AbstractProcessItem and keeps the rest itself. Fields are read only through
 * getters.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.Date;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class ProcessEventItem extends AbstractProcessItem {
    private ProcessEventType processEventType;
    private String outcome;
    /**
     * Primitive, so a builder that never sets it yields false rather than null; Lombok names its
     * getter isError.
     */
    private boolean error;
    private String nodeResolutionStatus;
    private String correlationId;
    private Long subProcessId;
    @ToString.Exclude
    private String listenerType;

    /**
     * The builder's methods follow these parameter names. The parameter order differs from the
     * superclass constructor, so the super call below reorders the values explicitly. A new
     * inherited field must be added both here and in the matching position of that call.
     */
    @Builder
    public ProcessEventItem(
                            Long timerId,
                            Long workItemId,
                            Long executionId,
                            NodeType nodeType,
                            Long referenceBid,
                            String referenceKey,
                            ProcessEventType processEventType,
                            String listenerType,
                            String body,
                            String processLogGuid,
                            String processId,
                            String processName,
                            String processVersion,
                            Long processInstanceId,
                            Date executionDate,
                            String deploymentId,
                            String name,
                            Long nodeId,
                            Long parentProcessInstanceId,
                            String boundaryEventId,
                            Map<String, Object> parameters,
                            String outcome,
                            boolean error,
                            String nodeResolutionStatus,
                            String parentProcessId,
                            String correlationId,
                            Long subProcessId) {

        super(
                processLogGuid,
                executionId,
                timerId,
                workItemId,
                body,
                nodeType,
                referenceBid,
                referenceKey,
                processId,
                processName,
                processVersion,
                processInstanceId,
                executionDate,
                deploymentId,
                name,
                nodeId,
                parentProcessInstanceId,
                boundaryEventId,
                parameters,
                parentProcessId);

        this.listenerType = listenerType;
        this.processEventType = processEventType;
        this.error = error;
        this.outcome = outcome;
        this.nodeResolutionStatus = nodeResolutionStatus;
        this.correlationId = correlationId;
        this.subProcessId = subProcessId;
    }
}
