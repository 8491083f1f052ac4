package org.obbedor.rhpam.quarkus.messaging;

import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;

/**
 * The work-item step of one business process. The application's bean carries
 * {@link BusinessProcess} with the process id.
 */
public interface ProcessStepService {

    /**
     * Runs the step.
     * @param execution the work item.
     * @return the result sent back to the engine.
     * @throws Exception if the step failed.
     */
    ProcessStepExecutionResult doExecute(ProcessStepExecution execution) throws Exception;

    /**
     * Details of a failed step for the failed steps queue.
     * @param execution the work item.
     * @param exception the exception thrown by {@link #doExecute(ProcessStepExecution)}.
     * @return the error information.
     */
    AdditionalErrorInfo provideErrorInformation(ProcessStepExecution execution, Exception exception);
}
