/*
 * Holds property names and a queue address as interface constants, which are implicitly public,
 * static and final.
 */
package org.obbedor.rhpam.quarkus.messaging.common;

public interface Constants {
    String FAILED_STEP_ERROR_CODE = "FAILED_STEP_ERROR_CODE";
    String FAILED_STEP_ERROR_MSG = "FAILED_STEP_ERROR_MSG";
    String FAILED_STEP_DEEP_LINK = "FAILED_STEP_DEEP_LINK";

    String PROCESS_LOG_TENANT_ID = "TENANT_ID";
    String PROCESS_LOG_TENANT_LOCATION_ID = "TENANT_LOCATION_ID";

    String FAILED_STEPS_QUEUE = "jms.queue.FailedStepsQueue";


}
