/*
 * Integration test against the embedded broker from ArtemisTestResource. A test-owned AMQP client
 * plays the engine: it sends work items to the WIH queue and collects what the library writes to
 * the response and failed-steps queues. AddOneStep serves process id test and records every run,
 * so redeliveries can be counted. All tests share the static queues, so each test finds its own
 * message by a distinguishing property and compares broker counters against values taken
 * beforehand.
 */
package org.obbedor.rhpam.quarkus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.test.common.QuarkusTestResource;
import io.quarkus.test.junit.QuarkusTest;
import io.vertx.amqp.AmqpClientOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.mutiny.amqp.AmqpClient;
import io.vertx.mutiny.amqp.AmqpConnection;
import io.vertx.mutiny.amqp.AmqpMessage;
import io.vertx.mutiny.amqp.AmqpSender;
import io.vertx.mutiny.core.Vertx;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.activemq.artemis.core.server.Queue;
import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.messaging.BusinessProcess;
import org.obbedor.rhpam.quarkus.messaging.ProcessStepService;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.NodeType;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;
import org.obbedor.rhpam.quarkus.messaging.model.ResolutionStatus;
import org.obbedor.rhpam.quarkus.process.ProcessService;

/**
 * The test plays the engine on the broker's queues.
 */
@QuarkusTest
@QuarkusTestResource(ArtemisTestResource.class)
class ProcessMessagingTest {

    static final String WIH_QUEUE = "jms.queue.TKIT_RHPAM_WIH";
    /**
     * Fed by receivers that are set up once. Messages from every test collect here and are never
     * cleared.
     */
    static final BlockingQueue<AmqpMessage> RESPONSES = new LinkedBlockingQueue<>();
    static final BlockingQueue<AmqpMessage> FAILED_STEPS = new LinkedBlockingQueue<>();
    /**
     * Written by the step on a messaging thread while the test thread reads it.
     */
    static final List<ProcessStepExecution> EXECUTIONS = new CopyOnWriteArrayList<>();
    /**
     * Ids start at 101 and the instance id is id + 1000, so each work item is unique across tests.
     */
    static final AtomicLong WORK_ITEM_IDS = new AtomicLong(100);
    /**
     * Static so that one connection serves all tests, since JUnit creates a new test instance for
     * each test.
     */
    static AmqpSender engine;

    @Inject
    ProcessService processService;

    @Inject
    Vertx vertx;

    /**
     * The port that ArtemisTestResource.start returned as configuration.
     */
    @ConfigProperty(name = "amqp-port")
    int port;

    /**
     * Adds one to the parameter a; fails without it.
     */
    @ApplicationScoped
    @BusinessProcess("test")
    static class AddOneStep implements ProcessStepService {

        @Override
        public ProcessStepExecutionResult doExecute(ProcessStepExecution execution) {
            // The run is recorded before the check, so failing runs are counted too.
            EXECUTIONS.add(execution);
            if (!execution.hasParameter("a")) {
                throw new IllegalArgumentException("a is missing");
            }
            // A JSON integer arrives as Long, so a of 1 gives sum 2.
            return ProcessStepExecutionResult.builder().status(ResolutionStatus.SUCCESSFUL_WITH_WARNINGS)
                    .addParameter("sum", (Long) execution.getParameter("a") + 1).build();
        }

        @Override
        public AdditionalErrorInfo provideErrorInformation(ProcessStepExecution execution, Exception exception) {
            // No error message is set, so endLog uses the exception's "a is missing". The
            // attribute arrives as its own property.
            return AdditionalErrorInfo.builder().errorCode("A_MISSING").deepLink("/items/" + execution.getWorkItemId())
                    .attributes(Map.of("TKIT_FS_FIELD", "a")).build();
        }
    }

    @BeforeEach
    void connectEngine() {
        // Connecting only once matters because a second set of receivers would compete for the
        // same messages.
        if (engine == null) {
            AmqpConnection connection = AmqpClient.create(vertx, new AmqpClientOptions().setHost("127.0.0.1").setPort(port))
                    .connectAndAwait();
            connection.createReceiverAndAwait(MessageUtil.RESPONSE_QUEUE).handler(RESPONSES::add);
            connection.createReceiverAndAwait(MessageUtil.FAILED_STEPS_QUEUE).handler(FAILED_STEPS::add);
            engine = connection.createSenderAndAwait(WIH_QUEUE);
        }
    }

    @Test
    void startProcessSendsStartCommand() throws Exception {
        String guid = processService.startProcess("d1", "demo", 5L, "k1", Map.of("amount", 3));
        AmqpMessage start = next(RESPONSES, MessageUtil.PROP_PROCESS_LOG_GUID, guid);
        // The start command carries exactly these properties and travels on the response queue.
        assertEquals(Map.of("TKIT_CMD", "START_PROCESS", "TKIT_DEPLOYMENT_ID", "d1", "TKIT_PROCESS_ID", "demo",
                "TKIT_REFERENCE_BID", 5L, "TKIT_REFERENCE_KEY", "k1", "TKIT_PROCESS_LOG_GUID", guid), start.applicationProperties().getMap());
        assertEquals("{\"amount\":3}", start.bodyAsString());

        String noData = processService.startProcess("d1", "demo", 6L, "k2", Map.of());
        // Empty data is sent as an empty body, not as {}.
        assertEquals("", next(RESPONSES, MessageUtil.PROP_PROCESS_LOG_GUID, noData).bodyAsString());

        // A plain Object cannot be serialized, and startProcess reports this as RhpamException
        // with message ERROR_START_PROCESS.
        RhpamException ex = assertThrows(RhpamException.class,
                () -> processService.startProcess("d1", "demo", 7L, "k3", Map.of("x", new Object())));
        assertEquals("ERROR_START_PROCESS", ex.getMessage());
    }

    @Test
    void signalAndMessageSendSignalCommand() throws Exception {
        processService.sendSignal("d1", 7L, "go", Map.of("ok", true));
        AmqpMessage signal = next(RESPONSES, MessageUtil.PROP_SIGNAL_ID, "go");
        assertEquals(Map.of("TKIT_CMD", "SEND_SIGNAL", "TKIT_DEPLOYMENT_ID", "d1", "TKIT_PROCESS_INSTANCE_ID", 7L,
                "TKIT_SIGNAL", "go"), signal.applicationProperties().getMap());
        // Signal data is wrapped under the key TKIT_SIGNAL_DATA.
        assertEquals("{\"TKIT_SIGNAL_DATA\":{\"ok\":true}}", signal.bodyAsString());

        processService.sendMessage("d1", 7L, "approve", null);
        // sendMessage sends a signal whose id has the prefix Message-, and null data gives an
        // empty body.
        assertEquals("", next(RESPONSES, MessageUtil.PROP_SIGNAL_ID, "Message-approve").bodyAsString());
    }

    @Test
    void workItemRunsStepAndCompletes() throws Exception {
        Date date = new Date(1700000000123L);
        Queue queue = ArtemisTestResource.queue(WIH_QUEUE);
        // A baseline is taken because other tests also ack messages on this queue.
        long acked = queue.getMessagesAcknowledged();
        long id = sendWorkItem("test", "{\"a\":1}", date);
        AmqpMessage done = next(RESPONSES, MessageUtil.PROP_WORK_ITEM_ID, id);
        assertEquals(Map.of("TKIT_CMD", "COMPLETE_WORK_ITEM", "TKIT_DEPLOYMENT_ID", "d1", "TKIT_PROCESS_INSTANCE_ID", id + 1000,
                "TKIT_WORK_ITEM_ID", id, "TKIT_RESOLUTION_STATUS", "SUCCESSFUL_WITH_WARNINGS"), done.applicationProperties().getMap());
        assertEquals("{\"sum\":2}", done.bodyAsString());

        // The acknowledgement can reach the broker after the response arrives, so this polls until
        // the counter has risen by one.
        await(() -> queue.getMessagesAcknowledged() == acked + 1);
        List<ProcessStepExecution> runs = executionsOf(id);
        assertEquals(1, runs.size(), "acked, not redelivered");
        ProcessStepExecution execution = runs.get(0);
        // Reference and node ids arrive as numbers and are read back as strings, the date
        // round-trips exactly, and a comes back as 1L.
        assertEquals(List.of(NodeType.WORK_ITEM, "5", "k1", "3", "Task", date, Map.of("a", 1L)), List.of(execution.getNodeType(),
                execution.getReferenceId(), execution.getReferenceKey(), execution.getNodeId(), execution.getName(),
                execution.getExecutionDate(), execution.getParameters()));
    }

    @Test
    void failingStepGoesToFailedStepsAndIsNacked() throws Exception {
        Queue queue = ArtemisTestResource.queue(WIH_QUEUE);
        long killed = queue.getMessagesKilled();
        // The body has no a, so the step throws.
        long id = sendWorkItem("test", "{\"b\":1}", new Date());
        JsonObject failed = next(FAILED_STEPS, MessageUtil.PROP_WORK_ITEM_ID, id).applicationProperties();
        // The error properties come from AddOneStep and the rest from the work item.
        assertEquals(Map.of("TKIT_FS_ERROR_CODE", "A_MISSING", "TKIT_FS_ERROR_MSG", "a is missing", "TKIT_FS_DEEP_LINK", "/items/" + id,
                "TKIT_FS_FIELD", "a", "TKIT_DEPLOYMENT_ID", "d1", "TKIT_PROCESS_INSTANCE_ID", id + 1000, "TKIT_WORK_ITEM_ID", id),
                failed.getMap());
        // With two delivery attempts allowed, the item runs twice and is then killed.
        await(() -> queue.getMessagesKilled() == killed + 1);
        assertEquals(2, executionsOf(id).size(), "nacked and redelivered");
    }

    @Test
    void unknownProcessIsNackedAndNextWorkItemStillRuns() throws Exception {
        Queue queue = ArtemisTestResource.queue(WIH_QUEUE);
        long killed = queue.getMessagesKilled();
        // No step bean has the qualifier unknown, so this item is never acked and is killed after
        // its delivery attempts.
        sendWorkItem("unknown", "{}", new Date());
        await(() -> queue.getMessagesKilled() == killed + 1);

        // Shows that the consumer still runs after that failure: a of 2 gives sum 3.
        long id = sendWorkItem("test", "{\"a\":2}", new Date());
        assertEquals("{\"sum\":3}", next(RESPONSES, MessageUtil.PROP_WORK_ITEM_ID, id).bodyAsString());
    }

    private static long sendWorkItem(String processId, String body, Date date) {
        long id = WORK_ITEM_IDS.incrementAndGet();
        // Uses the engine's property names. The date is written with dateToString so that startLog
        // can parse it.
        engine.send(AmqpMessage.create().withBody(body).applicationProperties(new JsonObject()
                .put("TKIT_PROCESS_ID", processId).put("TKIT_DEPLOYMENT_ID", "d1").put("TKIT_PROCESS_INSTANCE_ID", id + 1000)
                .put("TKIT_WORK_ITEM_ID", id).put("TKIT_NODE_TYPE", "WORK_ITEM").put("TKIT_NODE_ID", 3L).put("TKIT_NODE_NAME", "Task")
                .put("TKIT_REFERENCE_BID", 5L).put("TKIT_REFERENCE_KEY", "k1")
                .put("TKIT_EXECUTION_DATE", MessageUtil.dateToString(date))).build());
        return id;
    }

    private static List<ProcessStepExecution> executionsOf(long workItemId) {
        return EXECUTIONS.stream().filter(e -> e.getWorkItemId() == workItemId).collect(Collectors.toList());
    }

    /**
     * Messages that don't match are discarded. The helper fails after 20 seconds pass without any
     * new message.
     */
    private static AmqpMessage next(BlockingQueue<AmqpMessage> queue, String property, Object value) throws InterruptedException {
        for (AmqpMessage m = queue.poll(20, TimeUnit.SECONDS); m != null; m = queue.poll(20, TimeUnit.SECONDS)) {
            if (value.equals(m.applicationProperties().getValue(property))) {
                return m;
            }
        }
        throw new AssertionError("No message with " + property + "=" + value);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times every 100 ms, about 20 seconds, then asserts the condition one
        // last time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
