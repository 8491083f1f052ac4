/*
 * Carries the shared state of one process engine event: log and execution identifiers, the node
 * kind, and the process instance context such as process id, version, deployment, date and
 * parameters. Each field is set once through the single constructor and read back through getters,
 * since the class has no setters. Subclasses such as ProcessEventItem pass their values up in this
 * constructor's order. The generated toString lists every field except body and parameters.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.Date;
import java.util.Map;

import lombok.ToString;

@ToString
public class AbstractProcessItem {
    /**
     * The fields up to referenceKey are private and reachable only through getters, while those
     * from processId on are protected so subclasses can read them directly.
     */
    private String processLogGuid;
    private Long executionId;
    private Long timerId;
    private Long workItemId;
    /**
     * Excluded from toString, so the payload text stays out of the generated string.
     */
    @ToString.Exclude
    private String body;
    private NodeType nodeType;
    private Long referenceBid;
    private String referenceKey;

    protected String processId;
    protected String processName;
    protected String processVersion;
    protected Long processInstanceId;
    protected Date executionDate;
    protected String deploymentId;
    protected String name;
    protected Long nodeId;
    protected Long parentProcessInstanceId;
    protected String boundaryEventId;
    /**
     * Also left out of toString; the map is stored by reference, so changes the caller makes after
     * construction show through getParameters.
     */
    @ToString.Exclude
    protected Map<String, Object> parameters;
    protected String parentProcessId;

    public String getProcessLogGuid() {
        return processLogGuid;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public Long getTimerId() {
        return timerId;
    }

    public Long getWorkItemId() {
        return workItemId;
    }

    public String getBody() {
        return body;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public Long getReferenceBid() {
        return referenceBid;
    }

    public String getReferenceKey() {
        return referenceKey;
    }

    public String getProcessId() {
        return processId;
    }

    public String getProcessName() {
        return processName;
    }

    public String getProcessVersion() {
        return processVersion;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getName() {
        return name;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public Long getParentProcessInstanceId() {
        return parentProcessInstanceId;
    }

    public String getBoundaryEventId() {
        return boundaryEventId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public String getParentProcessId() {
        return parentProcessId;
    }

    /**
     * Parameter order matters because a subclass calls this positionally. Several neighbouring
     * parameters share a type, such as the three Longs after the guid and the runs of Strings, so
     * swapping two still compiles and silently mixes values.
     */
    public AbstractProcessItem(
                               String processLogGuid,
                               Long executionId,
                               Long timerId,
                               Long workItemId,
                               String body,
                               NodeType nodeType,
                               Long referenceBid,
                               String referenceKey,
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
                               String parentProcessId) {

        this.processLogGuid = processLogGuid;
        this.executionId = executionId;
        this.timerId = timerId;
        this.workItemId = workItemId;
        this.body = body;
        this.nodeType = nodeType;
        this.referenceBid = referenceBid;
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
        this.boundaryEventId = boundaryEventId;
        this.parameters = parameters;
        this.parentProcessId = parentProcessId;
    }
}
