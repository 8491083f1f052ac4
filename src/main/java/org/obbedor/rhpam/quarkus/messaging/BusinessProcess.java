/*
 * Defines a CDI qualifier that ties a ProcessStepService bean to one process id. The nested
 * Literal is an instance of the annotation, so a bean can be selected at runtime from a process id
 * string.
 */
package org.obbedor.rhpam.quarkus.messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Qualifier;

/**
 * Qualifies the {@link ProcessStepService} bean of one business process by its process id.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface BusinessProcess {

    /**
     * The process id.
     */
    String value();

    /**
     * Literal for the programmatic lookup of the step bean.
     */
    final class Literal extends AnnotationLiteral<BusinessProcess> implements BusinessProcess {

        private final String value;

        public Literal(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return value;
        }
    }
}
