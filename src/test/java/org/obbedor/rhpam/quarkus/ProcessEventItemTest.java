/*
 * Checks that every value given to ProcessEventItem's builder comes back from the matching getter.
 * It also checks that toString shows identifying fields but leaves out the payload fields.
 */
package org.obbedor.rhpam.quarkus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.messaging.model.NodeType;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessEventItem;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessEventType;

class ProcessEventItemTest {

    @Test
    void builderFieldsReadBackAndToStringLeavesOutPayload() {
        Date date = new Date(1700000000123L);
        // Every value is distinct, so a getter reading the wrong field shows up as a mismatch.
        // Listener type, body and parameters all contain "secret", so one substring check below
        // covers all three.
        ProcessEventItem item = ProcessEventItem.builder().timerId(1L).workItemId(2L).executionId(3L).nodeType(NodeType.TIMER)
                .referenceBid(4L).referenceKey("rk").processEventType(ProcessEventType.NODE_END).listenerType("secret-listener")
                .body("secret-body").processLogGuid("guid").processId("pid").processName("pname").processVersion("1.0")
                .processInstanceId(5L).executionDate(date).deploymentId("dep").name("node").nodeId(6L).parentProcessInstanceId(7L)
                .boundaryEventId("boundary").parameters(Map.of("p", "secret-parameter")).outcome("outcome").error(true)
                .nodeResolutionStatus("DONE").parentProcessId("ppid").correlationId("corr").subProcessId(8L).build();

        // The actual side uses Arrays.asList because it accepts nulls, so a getter returning null
        // fails the comparison cleanly instead of throwing as List.of would.
        assertEquals(List.of(1L, 2L, 3L, NodeType.TIMER, 4L, "rk", ProcessEventType.NODE_END, "secret-listener", "secret-body",
                        "guid", "pid", "pname", "1.0", 5L, date, "dep", "node", 6L, 7L, "boundary", Map.of("p", "secret-parameter"),
                        "outcome", true, "DONE", "ppid", "corr", 8L),
                Arrays.asList(item.getTimerId(), item.getWorkItemId(), item.getExecutionId(), item.getNodeType(),
                        item.getReferenceBid(), item.getReferenceKey(), item.getProcessEventType(), item.getListenerType(),
                        item.getBody(), item.getProcessLogGuid(), item.getProcessId(), item.getProcessName(),
                        item.getProcessVersion(), item.getProcessInstanceId(), item.getExecutionDate(), item.getDeploymentId(),
                        item.getName(), item.getNodeId(), item.getParentProcessInstanceId(), item.getBoundaryEventId(),
                        item.getParameters(), item.getOutcome(), item.isError(), item.getNodeResolutionStatus(),
                        item.getParentProcessId(), item.getCorrelationId(), item.getSubProcessId()));
        // toString uses the name=value form for processLogGuid.
        assertTrue(item.toString().contains("processLogGuid=guid"));
        // Neither the listener type, the body nor the parameter values may appear.
        assertFalse(item.toString().contains("secret"));
    }
}
