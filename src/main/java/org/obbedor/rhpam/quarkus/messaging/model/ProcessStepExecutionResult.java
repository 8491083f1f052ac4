/*
 * Carries the outcome of one process step: a status and a map of named output values. The nested
 * Builder starts from SUCCESSFUL and an empty map, collects entries, then passes both to the
 * constructor.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.HashMap;
import java.util.Map;

public class ProcessStepExecutionResult {

    private  Map<String, Object> parameters = new HashMap<>();

    private ResolutionStatus status = ResolutionStatus.SUCCESSFUL;

    /**
     * Keeps the given map itself, not a copy, so later changes to it show here.
     */
    public ProcessStepExecutionResult(ResolutionStatus status, Map<String, Object> parameters) {
        this.status = status;
        this.parameters = parameters;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public ResolutionStatus getStatus() {
        return status;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void setStatus(ResolutionStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Parameters are left out of the text.
        return "ProcessStepExecutionResult(status=" + this.getStatus() + ")";
    }

    public static class Builder {

        private Map<String, Object> parameters = new HashMap<>();

        private ResolutionStatus status = ResolutionStatus.SUCCESSFUL;

        public Builder addParameter(String key, Object value){
            this.parameters.put(key, value);
            return this;
        }


        /**
         * Swaps in the caller's map: entries added earlier are dropped, and later addParameter
         * calls write into that map.
         */
        public Builder withParameters(Map<String, Object> parameters){
            this.parameters = parameters;
            return this;
        }

        public Builder status(ResolutionStatus resolutionStatus){
            this.status=resolutionStatus;
            return this;
        }

        public ProcessStepExecutionResult build() {
            return new ProcessStepExecutionResult(status, parameters);
        }
    }
}
