/*
 * Boots an embedded Artemis broker that accepts only AMQP, with security and persistence off and a
 * rule on every address to move a message to DLQ after three failed deliveries. It then connects
 * to that broker as an AMQP client on the same host and port. Commands read from the response
 * queue go to onCommand. For START_PROCESS, onCommand draws two ids from one shared counter (1001
 * and 1002 on the first start) and sends a work item with fixed node id 1 and name Task.
 * Completions and signals are only printed, and main then blocks its thread forever.
 */
package org.obbedor.rhpam.stub;

import io.vertx.amqp.AmqpClient;
import io.vertx.amqp.AmqpClientOptions;
import io.vertx.amqp.AmqpConnection;
import io.vertx.amqp.AmqpMessage;
import io.vertx.amqp.AmqpSender;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;

/**
 * Stand-in for the business-process engine; the engine itself is not rebuilt. Starts an embedded
 * Apache Artemis broker with AMQP and plays the engine's part on its queues: a started process
 * gets an instance id and one work item, and every command and failed step that arrives is printed.
 * Settings: system properties amqp-host (default 127.0.0.1) and amqp-port (default 5672).
 */
public class EngineStub {

    static final String WIH_QUEUE = "jms.queue.TKIT_RHPAM_WIH";
    static final String RESPONSE_QUEUE = "jms.queue.ResponseExecutionQueue";
    static final String FAILED_STEPS_QUEUE = "jms.queue.FailedStepsQueue";
    static final String DEAD_LETTER_QUEUE = "DLQ";
    static final AtomicLong IDS = new AtomicLong(1000);

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("amqp-host", "127.0.0.1");
        int port = Integer.getInteger("amqp-port", 5672);
        var config = new ConfigurationImpl().setSecurityEnabled(false).setPersistenceEnabled(false)
                .addAcceptorConfiguration("amqp", "tcp://" + host + ":" + port + "?protocols=AMQP")
                .addAddressSetting("#", new AddressSettings().setMaxDeliveryAttempts(3)
                        .setDeadLetterAddress(SimpleString.toSimpleString(DEAD_LETTER_QUEUE)));
        for (String queue : List.of(WIH_QUEUE, RESPONSE_QUEUE, FAILED_STEPS_QUEUE, DEAD_LETTER_QUEUE)) {
            config.addQueueConfiguration(new QueueConfiguration(queue).setRoutingType(RoutingType.ANYCAST));
        }
        new EmbeddedActiveMQ().setConfiguration(config).start();

        AmqpConnection connection = await(AmqpClient.create(Vertx.vertx(), new AmqpClientOptions().setHost(host).setPort(port))
                .connect());
        AmqpSender workItems = await(connection.createSender(WIH_QUEUE));
        await(connection.createReceiver(RESPONSE_QUEUE)).handler(command -> onCommand(command, workItems));
        await(connection.createReceiver(FAILED_STEPS_QUEUE)).handler(failed -> {
            JsonObject props = failed.applicationProperties();
            System.out.printf("[engine] failed step: instance %s, work item %s, code %s, message %s, link %s, parameters %s%n",
                    props.getValue("TKIT_PROCESS_INSTANCE_ID"), props.getValue("TKIT_WORK_ITEM_ID"),
                    props.getValue("TKIT_FS_ERROR_CODE"), props.getValue("TKIT_FS_ERROR_MSG"),
                    props.getValue("TKIT_FS_DEEP_LINK"), failed.bodyAsString());
        });
        System.out.printf("[engine] broker and engine stand-in ready on %s:%d%n", host, port);
        Thread.currentThread().join();
    }

    static void onCommand(AmqpMessage command, AmqpSender workItems) {
        JsonObject props = command.applicationProperties();
        String body = command.bodyAsString();
        System.out.printf("[engine] received %s body '%s'%n", props.encode(), body);
        switch (props.getString("TKIT_CMD", "")) {
            case "START_PROCESS":
                long instanceId = IDS.incrementAndGet();
                long workItemId = IDS.incrementAndGet();
                System.out.printf("[engine] process %s started as instance %d, sending work item %d%n",
                        props.getString("TKIT_PROCESS_ID"), instanceId, workItemId);
                workItems.send(AmqpMessage.create().withBody(body).applicationProperties(new JsonObject()
                        .put("TKIT_PROCESS_ID", props.getValue("TKIT_PROCESS_ID"))
                        .put("TKIT_DEPLOYMENT_ID", props.getValue("TKIT_DEPLOYMENT_ID"))
                        .put("TKIT_PROCESS_INSTANCE_ID", instanceId)
                        .put("TKIT_WORK_ITEM_ID", workItemId)
                        .put("TKIT_NODE_TYPE", "WORK_ITEM")
                        .put("TKIT_NODE_ID", 1L)
                        .put("TKIT_NODE_NAME", "Task")
                        .put("TKIT_EXECUTION_DATE", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSSZ").format(new Date()))
                        .put("TKIT_REFERENCE_BID", props.getValue("TKIT_REFERENCE_BID"))
                        .put("TKIT_REFERENCE_KEY", props.getValue("TKIT_REFERENCE_KEY"))
                        .put("TKIT_PROCESS_LOG_GUID", props.getValue("TKIT_PROCESS_LOG_GUID"))).build());
                break;
            case "COMPLETE_WORK_ITEM":
                System.out.printf("[engine] instance %s: work item %s completed with %s, result '%s'%n",
                        props.getValue("TKIT_PROCESS_INSTANCE_ID"), props.getValue("TKIT_WORK_ITEM_ID"),
                        props.getValue("TKIT_RESOLUTION_STATUS"), body);
                break;
            case "SEND_SIGNAL":
                System.out.printf("[engine] instance %s: signal %s, data '%s'%n",
                        props.getValue("TKIT_PROCESS_INSTANCE_ID"), props.getValue("TKIT_SIGNAL"), body);
                break;
            default:
                System.out.println("[engine] unknown command");
        }
    }

    static <T> T await(Future<T> future) {
        return future.toCompletionStage().toCompletableFuture().join();
    }
}
