/*
 * Implements the work-item step for process id order. doExecute multiplies quantity by price as
 * doubles and returns the product as total, and it throws when either parameter is missing.
 * provideErrorInformation turns the thrown exception into the error details sent to the
 * failed-steps queue.
 */
package org.obbedor.rhpam.example;

import io.quarkus.arc.Unremovable;

import javax.enterprise.context.ApplicationScoped;

import org.obbedor.rhpam.quarkus.messaging.BusinessProcess;
import org.obbedor.rhpam.quarkus.messaging.ProcessStepService;
import org.obbedor.rhpam.quarkus.messaging.model.AdditionalErrorInfo;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecution;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessStepExecutionResult;

/**
 * The work-item step of the process "order": total = quantity * price.
 */
@ApplicationScoped
@Unremovable
@BusinessProcess("order")
public class OrderStep implements ProcessStepService {

    @Override
    public ProcessStepExecutionResult doExecute(ProcessStepExecution execution) {
        if (!execution.hasParameter("quantity") || !execution.hasParameter("price")) {
            throw new IllegalArgumentException("quantity and price are required");
        }
        // Both values are read as Number, so JSON integers (deserialized as Long) and decimals
        // both work. For example, quantity 3 and price 2.5 give total 7.5.
        Number quantity = execution.getParameter("quantity");
        Number price = execution.getParameter("price");
        return ProcessStepExecutionResult.builder()
                .addParameter("total", quantity.doubleValue() * price.doubleValue())
                .build();
    }

    @Override
    public AdditionalErrorInfo provideErrorInformation(ProcessStepExecution execution, Exception exception) {
        // The message is whatever doExecute threw, and the link holds the work item's reference
        // key, for example /orders/order-1 for keys made by ExampleMain.
        return AdditionalErrorInfo.builder()
                .errorCode("ORDER_PARAMETER_MISSING")
                .errorMessage(exception.getMessage())
                .deepLink("/orders/" + execution.getReferenceKey())
                .build();
    }
}
