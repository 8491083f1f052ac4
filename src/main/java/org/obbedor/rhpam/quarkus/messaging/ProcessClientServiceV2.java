/*
 * Converts between AMQP messages and the step model. startLog builds a ProcessStepExecution from a
 * work-item message's application properties and JSON body, the step then runs, and endLog turns
 * its outcome into an outgoing message. A successful step goes to the response channel as a
 * COMPLETE_WORK_ITEM command, and the incoming message is acked here. A failed step goes to the
 * failed-steps channel with its error details as properties, and the caller settles the incoming
 * message.
 */
package org.obbedor.rhpam.quarkus.messaging;

import io.smallrye.reactive.messaging.amqp.AmqpMessage;
import io.smallrye.reactive.messaging.amqp.OutgoingAmqpMetadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.reactive.messaging.Channel;
import org.eclipse.microprofile.reactive.messaging.Emitter;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.CommandType;
import org.obbedor.rhpam.quarkus.messaging.model.NodeType;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;

/**
 * Reads the work items of the engine and sends their results back.
 */
@ApplicationScoped
public class ProcessClientServiceV2 {

    /**
     * Carries commands to the engine. ProcessMessagingTest reads start, signal and completion
     * commands from this same response queue.
     */
    @Inject
    @Channel(MessageUtil.RESPONSE_QUEUE)
    Emitter<String> responseEmitter;

    /**
     * Carries failed steps: the step's input parameters as the body and the error details as
     * application properties.
     */
    @Inject
    @Channel(MessageUtil.FAILED_STEPS_QUEUE)
    Emitter<String> failedStepsEmitter;

    /**
     * Reads the work item from the message.
     * @param message the work item message of the engine.
     * @return the step execution.
     */
    public ProcessStepExecution startLog(AmqpMessage<String> message) {
        try {
            // Each field is read from its named property. Objects.toString with a null default
            // keeps absent ids null rather than the text "null", and turns numeric ids into
            // strings, so reference 5 becomes "5". A node type that matches no NodeType constant
            // throws, and an unparsable execution date falls back to the null given here.
            return ProcessStepExecution.builder()
                    .executionId(Objects.toString(MessageUtil.getProperty(message, MessageUtil.PROP_EXECUTION_ID), null))
                    .correlationId(MessageUtil.getProperty(message, MessageUtil.PROP_TKIT_CORRELATION_ID))
                    .workItemId(MessageUtil.getProperty(message, MessageUtil.PROP_WORK_ITEM_ID))
                    .nodeType(MessageUtil.getEnumProperty(message, MessageUtil.PROP_KIE_NODE_TYPE, NodeType.class))
                    .referenceId(Objects.toString(MessageUtil.getProperty(message, MessageUtil.PROP_REFERENCE_BID), null))
                    .referenceKey(MessageUtil.getProperty(message, MessageUtil.PROP_REFERENCE_KEY))
                    .processId(MessageUtil.getProperty(message, MessageUtil.PROP_PROCESS_ID))
                    .processName(MessageUtil.getProperty(message, MessageUtil.PROP_PROCESS_NAME))
                    .processVersion(MessageUtil.getProperty(message, MessageUtil.PROP_PROCESS_VERSION))
                    .processInstanceId(MessageUtil.getProperty(message, MessageUtil.PROP_PROCESS_INSTANCE_ID))
                    .executionDate(MessageUtil.getStringDateProperty(message, MessageUtil.PROP_KIE_EXECUTION_DATE, null))
                    .deploymentId(MessageUtil.getProperty(message, MessageUtil.PROP_DEPLOYMENT_ID))
                    .name(MessageUtil.getProperty(message, MessageUtil.PROP_KIE_NODE_NAME))
                    .nodeId(Objects.toString(MessageUtil.getProperty(message, MessageUtil.PROP_KIE_NODE_ID), null))
                    .parentProcessInstanceId(MessageUtil.getProperty(message, MessageUtil.PROP_PARENT_PROCESS_INSTANCE_ID))
                    .parameters(MessageUtil.deserializeBody(message))
                    .build();
        } catch (IOException ex) {
            // An unreadable body is rethrown unchecked, so callers need no checked handling.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Sends the result of the step to the engine and acks the message, or sends the failed step
     * to the failed steps queue. The caller nacks a failed step.
     * @param execution the step execution.
     * @param result the step result, null for a failed step.
     * @param message the work item message.
     * @param throwable the failure, null for a successful step.
     * @param additionalErrorInfo the step's error information, may be null.
     * @throws IOException if a body cannot be written.
     */
    public void endLog(ProcessStepExecution execution, ProcessStepExecutionResult result, Message<String> message,
                       Throwable throwable, AdditionalErrorInfo additionalErrorInfo) throws IOException {
        // These three properties identify the work item to the engine on both paths, so they are
        // set before the branch.
        var meta = OutgoingAmqpMetadata.builder()
                .withApplicationProperty(MessageUtil.PROP_DEPLOYMENT_ID, execution.getDeploymentId())
                .withApplicationProperty(MessageUtil.PROP_PROCESS_INSTANCE_ID, execution.getProcessInstanceId())
                .withApplicationProperty(MessageUtil.PROP_WORK_ITEM_ID, execution.getWorkItemId());
        if (throwable == null) {
            // On this path result must not be null. Its status becomes the resolution status
            // property, for example SUCCESSFUL_WITH_WARNINGS, and its parameters become the JSON
            // body.
            meta.withApplicationProperty(MessageUtil.PROP_CMD, CommandType.COMPLETE_WORK_ITEM.name())
                    .withApplicationProperty(MessageUtil.PROP_TKIT_RESOLUTION_STATUS, result.getStatus().name());
            responseEmitter.send(Message.of(MessageUtil.serializeBody(result.getParameters())).addMetadata(meta.build()));
            // The ack comes only after send has been called, so the work item leaves the queue
            // only once its completion has been handed to the emitter.
            message.ack();
            return;
        }
        // A step may return no error information. An empty object keeps the getters below usable,
        // and the error message then comes from the throwable.
        AdditionalErrorInfo info = additionalErrorInfo != null ? additionalErrorInfo : AdditionalErrorInfo.builder().build();
        meta.withApplicationProperty(MessageUtil.FAILED_STEP_ERROR_CODE, info.getErrorCode())
                .withApplicationProperty(MessageUtil.FAILED_STEP_ERROR_MSG,
                        info.getErrorMessage() != null ? info.getErrorMessage() : throwable.getMessage())
                .withApplicationProperty(MessageUtil.FAILED_STEP_DEEP_LINK, info.getDeepLink());
        // Each extra attribute becomes one more application property under its own key, for
        // example TKIT_FS_FIELD=a in ProcessMessagingTest.
        if (info.getAttributes() != null) {
            info.getAttributes().forEach(meta::withApplicationProperty);
        }
        // The body holds the step's input parameters, since a failed step has no result. This path
        // neither acks nor nacks the incoming message.
        failedStepsEmitter.send(Message.of(MessageUtil.serializeBody(execution.getParameters())).addMetadata(meta.build()));
    }
}
