/*
 * Provides the broker for ProcessMessagingTest. start launches an embedded, in-memory Artemis with
 * security off, one AMQP acceptor and the three queues, and returns amqp-host and amqp-port as
 * configuration for the Quarkus test; stop shuts the broker down. The static broker field lets
 * tests read queue counters through queue().
 */
package org.obbedor.rhpam.quarkus;

import io.quarkus.test.common.QuarkusTestResourceLifecycleManager;

import java.net.ServerSocket;
import java.util.Map;

import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.Queue;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;

/**
 * Embedded Artemis with AMQP on 127.0.0.1 and a free port; a failed work item is delivered twice.
 */
public class ArtemisTestResource implements QuarkusTestResourceLifecycleManager {

    static final String[] QUEUES = {"jms.queue.TKIT_RHPAM_WIH", "jms.queue.ResponseExecutionQueue", "jms.queue.FailedStepsQueue"};

    static EmbeddedActiveMQ broker;

    @Override
    public Map<String, String> start() {
        // Binding port 0 lets the OS choose a free port. That socket is closed again so Artemis
        // can bind the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            // A maximum of two delivery attempts on every address (#) means a nacked work item is
            // delivered once more and then killed. The tests count this through getMessagesKilled.
            var config = new ConfigurationImpl().setSecurityEnabled(false).setPersistenceEnabled(false)
                    .addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + port + "?protocols=AMQP")
                    .addAddressSetting("#", new AddressSettings().setMaxDeliveryAttempts(2));
            for (String queue : QUEUES) {
                // ANYCAST gives each message to only one consumer, so the queue works point to
                // point.
                config.addQueueConfiguration(new QueueConfiguration(queue).setRoutingType(RoutingType.ANYCAST));
            }
            broker = new EmbeddedActiveMQ().setConfiguration(config).start();
            return Map.of("amqp-host", "127.0.0.1", "amqp-port", String.valueOf(port));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Lets tests compare a queue's acknowledged and killed counters before and after they act.
     */
    static Queue queue(String name) {
        return broker.getActiveMQServer().locateQueue(SimpleString.toSimpleString(name));
    }

    @Override
    public void stop() {
        try {
            broker.stop();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
