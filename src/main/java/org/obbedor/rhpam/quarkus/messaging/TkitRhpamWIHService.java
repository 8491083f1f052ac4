/*
 * Consumes string AMQP messages from the TKIT_RHPAM_WIH channel and runs one process step for each
 * message. First, ProcessClientServiceV2.startLog turns the message into a ProcessStepExecution.
 * The step then runs asynchronously on a ProcessStepService bean chosen by that execution's
 * process id. On success, endLog records the result. On failure, the step service supplies extra
 * error information, endLog records the error, and the message is nacked. Acknowledgement is
 * manual, so this code handles the settling of each message.
 */
package org.obbedor.rhpam.quarkus.messaging;

import io.quarkus.arc.Arc;
import io.smallrye.reactive.messaging.amqp.AmqpMessage;
import io.vertx.mutiny.core.eventbus.EventBus;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.transaction.Transactional;

import org.eclipse.microprofile.reactive.messaging.Acknowledgment;
import org.eclipse.microprofile.reactive.messaging.Incoming;
import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;

@ApplicationScoped
public class TkitRhpamWIHService {

    private static final Logger log = LoggerFactory.getLogger(TkitRhpamWIHService.class);

    @Inject
    ProcessClientServiceV2 processClientServiceV2;

    @Inject
    EventBus bus;


    /**
     * Consumer of the process and tasks messages.
     *
     * @param message The message.
     * @return CompletionStage listener object.
     */
    @Transactional(Transactional.TxType.REQUIRED)
    @Acknowledgment(Acknowledgment.Strategy.MANUAL)
    @Incoming("jms.queue.TKIT_RHPAM_WIH")
    public CompletionStage<Void> onWIHMessage(AmqpMessage<String> message) {

        // startLog runs on the caller's thread before any async work; the lambda below captures
        // the returned execution.
        final ProcessStepExecution execution = processClientServiceV2.startLog(message);
        log.info("Process work item {} started.", execution);

        // With no executor given, runAsync uses the common pool, and the returned stage completes
        // when the lambda ends. Step failures are caught inside the lambda, so the stage completes
        // normally even when the step fails.
        return CompletableFuture.runAsync(() -> {
            // The bean is chosen by a BusinessProcess qualifier built from the execution's process
            // id.
            ProcessStepService stepService =
                    Arc.container().instance(ProcessStepService.class, new BusinessProcess.Literal(execution.getProcessId())).get();
            // A null instance means no bean matches the qualifier. The message is nacked and the
            // method returns without calling endLog.
            if (stepService == null) {
                log.error("No ProcessStepService for {}", execution.getProcessId());
                message.nack(new IllegalStateException("No ProcessStepService for " + execution.getProcessId()));
                return;
            }


            AdditionalErrorInfo additionalErrorInfo = null;
            try {

                ProcessStepExecutionResult result = stepService.doExecute(execution);
                handleStepSuccess(execution, result, message);


            } catch (Exception e) {
                // The same step service that failed builds the extra error information, from the
                // execution and the caught exception.
                additionalErrorInfo = stepService.provideErrorInformation(execution, e);
                log.error("Business failed", e);

                handleStepFailed(execution, e, message, additionalErrorInfo);
            }


        });
    }




    private void handleStepFailed(ProcessStepExecution execution,Throwable t, Message<String> message,
                                  AdditionalErrorInfo additionalErrorInfo) {

        log.info("#### handleStepFailed {}",t);

        // endLog receives a null result plus the error. Its own failure is only logged, so nack
        // still runs afterwards.
        try {
            processClientServiceV2.endLog(execution, null, message,t, additionalErrorInfo);
        }catch (Exception ex) {
            log.error("EError in endlog", ex);
        }
        message.nack(t);

        log.info("#### FINISHED handleStepFailed {}",t);
    }

    private void handleStepSuccess(ProcessStepExecution execution,
                                   ProcessStepExecutionResult processStepExecutionResult,
                                   Message<String> message) {
        log.info("#### handleStepSuccess {}",processStepExecutionResult);

        // endLog receives the result with a null error. Any exception from it is printed and
        // swallowed, so the async stage still completes normally.
        try {
            processClientServiceV2.endLog(execution, processStepExecutionResult, message,null, null);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        log.info("### FINISH handleStepSuccess");
    }



}
