/*
 * Error details built with the generated builder and then readable and changeable through
 * accessors.
 */
package org.obbedor.rhpam.quarkus.messaging.model;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class AdditionalErrorInfo {
    private String errorCode;
    private String errorMessage;
    private String deepLink;
    private Map<String, String> attributes;
}
