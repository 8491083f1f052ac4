/*
 * Presents one step of a process to the code that acts on it: identifiers, node kind, process
 * context, and a parameter map that callers query by name. Objects are made through the generated
 * builder and may be changed through setters afterwards. Unlike AbstractProcessItem, the execution
 * id, node id and reference id here are strings.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
@Builder
public class ProcessStepExecution {
    @ToString.Include
    private String executionId;
    private String correlationId;
    private Long workItemId;
    @ToString.Include
    private NodeType nodeType;
    private String referenceId;
    private String referenceKey;

    @ToString.Include
    protected String processId;
    protected String processName;
    protected String processVersion;
    @ToString.Include
    protected Long processInstanceId;
    protected Date executionDate;
    protected String deploymentId;
    @ToString.Include
    protected String name;
    protected String nodeId;
    protected Long parentProcessInstanceId;
    protected Map<String, Object> parameters;

    /**
     * All three helpers use parameters directly, so each throws NullPointerException when the
     * builder left the map unset.
     */
    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    /**
     * The cast is unchecked because T comes from the caller's target type, so a mismatched value
     * fails with ClassCastException where the result is assigned, not here. A missing name returns
     * null.
     */
    public <T> T getParameter(String name) {
        return (T) parameters.get(name);
    }

    public Set<String> getParameterNames() {
        // Returns the map's live key view, so removing a name through it also removes that
        // parameter.
        return parameters.keySet();
    }

    /**
     * Package-private; takes all sixteen fields in declaration order.
     */
    ProcessStepExecution(String executionId,
            String correlationId,
            Long workItemId,
            NodeType nodeType,
            String referenceId,
            String referenceKey,
            String processId,
            String processName,
            String processVersion,
            Long processInstanceId,
            Date executionDate,
            String deploymentId,
            String name,
            String nodeId,
            Long parentProcessInstanceId,
            Map<String, Object> parameters) {
        this.executionId = executionId;
        this.correlationId = correlationId;
        this.workItemId = workItemId;
        this.nodeType = nodeType;
        this.referenceId = referenceId;
        this.referenceKey = referenceKey;
        this.processId = processId;
        this.processName = processName;
        this.processVersion = processVersion;
        this.processInstanceId = processInstanceId;
        this.executionDate = executionDate;
        this.deploymentId = deploymentId;
        this.name = name;
        this.nodeId = nodeId;
        this.parentProcessInstanceId = parentProcessInstanceId;
        this.parameters = parameters;
    }
}
