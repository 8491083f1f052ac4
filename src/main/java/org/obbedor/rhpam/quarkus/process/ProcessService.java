package org.obbedor.rhpam.quarkus.process;

import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;

import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.common.RhpamException;
import org.obbedor.rhpam.quarkus.messaging.model.CommandType;

/**
 * Every public method joins the caller's transaction or opens a new one.
 */
@ApplicationScoped
@Transactional(Transactional.TxType.REQUIRED)
public class ProcessService {

    private static final Logger log = LoggerFactory.getLogger(ProcessService.class);

    enum ErrorKeys {
        ERROR_START_PROCESS,
        ERROR_SEND_SIGNAL
    }

    /**
     * Start and signal commands share this queue. TKIT_CMD tells them apart.
     */
    @Inject
    @Channel("jms.queue.ResponseExecutionQueue")
    Emitter<String> emitter;

    /**
     * Start new execution process.
     *  @param deploymentId deployment ID
     *
     * @param processId process ID
     * @param referenceBid Reference business key
     * @param referenceKey Reference key
     * @param data process data
     * @return generated process log GUID
     */
    public String startProcess(String deploymentId, String processId, Long referenceBid, String referenceKey, Map<String, Object> data)
            throws RhpamException {

        try {
            String parameters = MessageUtil.serializeBody(data);
            // The GUID is made here and sent as TKIT_PROCESS_LOG_GUID, so the caller has it as
            // soon as the message is emitted.
            String guid = UUID.randomUUID().toString();
            Message<String> toEmit = Message.of(parameters);
            var meta = OutgoingAmqpMetadata.builder()
                    .withApplicationProperty("TKIT_DEPLOYMENT_ID", deploymentId)
                    .withApplicationProperty("TKIT_PROCESS_LOG_GUID", guid)
                    .withApplicationProperty("TKIT_REFERENCE_BID", referenceBid)
                    .withApplicationProperty("TKIT_REFERENCE_KEY", referenceKey)
                    .withApplicationProperty("TKIT_PROCESS_ID", processId)
                    .withApplicationProperty("TKIT_CMD", CommandType.START_PROCESS.name())
                    .build();
            toEmit = toEmit.addMetadata(meta);
            // Returning the GUID only means the message went to the emitter, not that a process
            // started.
            emitter.send(toEmit);

            return guid;

        } catch (Exception ex) {
            // Any failure, including body serialization, is rethrown under the ERROR_START_PROCESS
            // key.
            throw new RhpamException(ErrorKeys.ERROR_START_PROCESS.name(), ex);
        }
    }

    /**
     * Send message signal to process instance.
     * @param deploymentId deployment ID
     *
     * @param processInstanceId process instance ID
     * @param messageId        the message ID
     * @param data             the additional parameters
     */
    public void sendMessage(String deploymentId, Long processInstanceId, String messageId, Object data)
            throws RhpamException {
        // A message is a signal with the id prefixed, e.g. messageId "approve" gives signal
        // "Message-approve".
        sendSignal(deploymentId, processInstanceId, "Message-" + messageId, data);
    }

    /**
     * Send signal to process instance.
     * @param deploymentId     deployment ID
     * @param processInstanceId the process instance id
     * @param signalId          the id
     * @param data             Data
     */
    public void sendSignal(String deploymentId, Long processInstanceId, String signalId, Object data)
            throws RhpamException {
        try {

            // Null data still sends the command, with an empty body.
            Map<String, Object> body = new HashMap<>();
            if (data != null) {
                // Wrapping puts data of any type into a map body under one fixed key.
                body.put("TKIT_SIGNAL_DATA", data);
            }
            String parameters = MessageUtil.serializeBody(body);
            Message<String> toEmit = Message.of(parameters);
            var meta = OutgoingAmqpMetadata.builder()
                    .withApplicationProperty("TKIT_DEPLOYMENT_ID", deploymentId)
                    .withApplicationProperty("TKIT_PROCESS_INSTANCE_ID", processInstanceId)
                    .withApplicationProperty("TKIT_SIGNAL", signalId)
                    .withApplicationProperty("TKIT_CMD", CommandType.SEND_SIGNAL.name())
                    .build();
            toEmit = toEmit.addMetadata(meta);
            emitter.send(toEmit);

        } catch (Exception ex) {
            throw new RhpamException(ErrorKeys.ERROR_SEND_SIGNAL.name(), ex);
        }
    }
}
