package org.obbedor.rhpam.quarkus.messaging.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.smallrye.reactive.messaging.amqp.IncomingAmqpMetadata;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.microprofile.reactive.messaging.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for the message processing.
 */
public final class MessageUtil {

    /**
     * {@link Logger} instance.
     */
    private static final Logger log = LoggerFactory.getLogger(MessageUtil.class);

    /**
     * Constructor
     */
    private MessageUtil() {
    }

    /**
     * Error code.
     */
    public static final String FAILED_STEP_ERROR_CODE = "TKIT_FS_ERROR_CODE";
    public static final String FAILED_STEP_ERROR_MSG = "TKIT_FS_ERROR_MSG";
    public static final String FAILED_STEP_DEEP_LINK = "TKIT_FS_DEEP_LINK";


    public static final String PROP_PARENT_PROCESS_ID = "TKIT_PARENT_PROCESS_ID";


    public static final String PROP_TKIT_SUB_PROCESS_ID = "TKIT_SUB_PROCESS_ID";

    /**
     * Property for the command.
     */
    public static final String PROP_CMD = "TKIT_CMD";

    /**
     * Queue for the process execution.
     */
    public static final String RESPONSE_QUEUE = "jms.queue.ResponseExecutionQueue";

    /**
     * Queue for the failed process execution.
     */
    public static final String ERROR_QUEUE = "jms.queue.ErrorProcessQueue";

    public static final String FAILED_STEPS_QUEUE = "jms.queue.FailedStepsQueue";

    /**
     * Standard JMS property holding how many times the broker has delivered the message.
     */
    public static final String REDELIVERY_COUNT_KEY = "JMSXDeliveryCount";
    /**
     * Property for kie process instance id.
     */
    public static final String PROP_PROCESS_INSTANCE_ID = "TKIT_PROCESS_INSTANCE_ID";

    /**
     * Property for kie deployment id.
     */
    public static final String PROP_DEPLOYMENT_ID = "TKIT_DEPLOYMENT_ID";

    /**
     * Property for kie process id.
     */
    public static final String PROP_PROCESS_ID = "TKIT_PROCESS_ID";

    /**
     * Property for kie process name.
     */
    public static final String PROP_PROCESS_NAME = "TKIT_PROCESS_NAME";

    /**
     * Property for service task work item id.
     */
    public static final String PROP_WORK_ITEM_ID = "TKIT_WORK_ITEM_ID";

    public static final String PROP_SIGNAL_ID = "TKIT_SIGNAL";

    public static final String PROP_SIGNAL_DATA = "TKIT_SIGNAL_DATA";

    /**
     * Property for the resolution status.
     */
    public static final String PROP_TKIT_RESOLUTION_STATUS = "TKIT_RESOLUTION_STATUS";


    public static final String PROP_TKIT_CORRELATION_ID = "TKIT_CORRELATION_ID";

    /**
     * Property for kie node id.
     */
    public static final String PROP_KIE_NODE_ID = "TKIT_NODE_ID";

    /**
     * Property for kie event type.
     */
    public static final String PROP_KIE_LISTENER_TYPE = "TKIT_LISTENER_TYPE";

    /**
     * Property for service task work item name.
     */
    public static final String PROP_WORK_ITEM_NAME = "TKIT_WORK_ITEM_NAME";

    /**
     * Property to store kie node name data.
     */
    public static final String PROP_KIE_NODE_NAME = "TKIT_NODE_NAME";

    /**
     * Property to store kie node type data.
     */
    public static final String PROP_KIE_NODE_TYPE = "TKIT_NODE_TYPE";

    /**
     * Property for execution date.
     */
    public static final String PROP_KIE_EXECUTION_DATE = "TKIT_EXECUTION_DATE";

    /**
     * Property for parent process instance id.
     */
    public static final String PROP_PARENT_PROCESS_INSTANCE_ID = "TKIT_PARENT_PROCESS_INSTANCE_ID";

    /**
     * Property for process version.
     */
    public static final String PROP_PROCESS_VERSION = "TKIT_PROCESS_VERSION";

    /**
     * Property for process event log type.
     */
    public static final String PROP_KIE_PROCESS_LOG_EVENT = "TKIT_PROCESS_LOG_EVENT";

    /**
     * Property for process log id guid.
     */
    public static final String PROP_PROCESS_LOG_GUID = "TKIT_PROCESS_LOG_GUID";

    /**
     * Property for process execution log guid.
     */
    public static final String PROP_PROCESS_EXEC_LOG_GUID = "TKIT_PROCESS_EXEC_LOG_GUID";

    /**
     * Property for execution id.
     */
    public static final String PROP_EXECUTION_ID = "TKIT_EXECUTION_ID";
    /**
     * Property to verify idempotent calls.
     */
    public static final String PROP_REFERENCE_BID = "TKIT_REFERENCE_BID";

    /**
     * Property to store the entity ID.
     */
    public static final String PROP_REFERENCE_KEY = "TKIT_REFERENCE_KEY";

    /**
     * Property to store the boundary node id.
     */
    public static final String PROP_BOUNDARY_EVENT_ID = "TKIT_BOUNDARY_EVENT_ID";

    /**
     * Property to store the timer ID.
     */
    public static final String PROP_TIMER_ID = "TKIT_TIMER_ID";


    /**
     * Object mapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Object reader.
     */
    private static final ObjectReader READER = MAPPER.readerFor(Map.class);

    /**
     * Object writer.
     */
    private static final ObjectWriter WRITER = MAPPER.writerFor(Map.class);


    /**
     * Unlike the other properties, these two use a PROP_ prefix instead of the TKIT_ prefix.
     */
    public static final String PROP_PROCESS_OUTCOME = "PROP_PROCESS_OUTCOME";

    public static final String PROP_PROCESS_ERROR = "PROP_PROCESS_ERROR";

    /**
     * Get a property from the message.
     * @param msg The message object.
     * @param name The name of the property
     * @return the value of the property or <code>null</code> if the value was not found.
     * @param <T> The output type for depending on the output object.
     */
    public static <T> T getProperty(final Message msg, String name) {
        // Optional.get throws NoSuchElementException when the message has no AMQP incoming
        // metadata. The result is an unchecked cast, so a type mismatch shows up as a
        // ClassCastException at the caller's assignment.
        IncomingAmqpMetadata meta = (IncomingAmqpMetadata)msg.getMetadata(IncomingAmqpMetadata.class).get();
        JsonObject msgProps = meta.getProperties();
        if(msgProps.containsKey(name)) {
            return (T)msgProps.getValue(name);
        }
        return null;
    }


    /**
     * Returns null when the property is absent. The default date is used only when the property is
     * present but cannot be parsed. A present but empty value also gives null.
     */
    public static Date getStringDateProperty(final Message<String> msg, String name, Date defaultDate) {
        IncomingAmqpMetadata meta = msg.getMetadata(IncomingAmqpMetadata.class).get();
        JsonObject msgProps = meta.getProperties();
        if(msgProps.containsKey(name)) {
            return stringToDate(msgProps.getString(name), defaultDate);
        }
        return null;
    }

    /**
     * Get a property from the message an parse it as enumeration value.
     * @param msg The message object.
     * @param name The name of the property
     * @param clazz The detected class type
     * @return The value of the enumeration or null if the property is missing or empty.
     * @throws RuntimeException if the value is not a valid enumeration constant.
     * @param <T> the enumeration type.
     */
    public static <T extends Enum<T>> T getEnumProperty(final Message msg, final String name, Class<T> clazz) {
        // The property must hold a string, or the assignment throws ClassCastException.
        String value = getProperty(msg, name);
        // A missing property and an empty string both yield null rather than an error.
        if(value != null && !value.isEmpty()) {
            try {
                return Enum.valueOf(clazz, value);
            } catch (Exception ex) {
                log.error("Error parsing parameter {} as enumeration {} from the value {}", name, clazz.getName(), value);
                // Wraps the IllegalArgumentException from Enum.valueOf. The name must match the
                // constant exactly, including case.
                throw new RuntimeException("Not valid string for the enumeration.", ex);
            }
        }
        return null;
    }


    /**
     * Serialize map data to json string.
     * @param data the map data.
     * @return the serialized string.
     * @throws IOException Exception
     */
    public static String serializeBody(Map<String, Object>data) throws IOException {
        // A null or empty map produces an empty body, not "{}".
        String result = "";
        //skip empty bodies
        if(data != null && !data.isEmpty()) {
            result = WRITER.writeValueAsString(data);
        }
        return result;
    }

    /**
     * Parses any JSON value, not only objects. For example, "42" yields a Long 42 because of
     * USE_LONG_FOR_INTS, and "\"a\"" yields the String a. Unparsable input is logged and yields
     * null.
     */
    public static <T> T deserialize(final String data) {
        T result = null;
        if(data != null) {

            try {
                // wrap the value in an object so that plain JSON values can be read as a map entry
                String json = "{\"value\":" + data + "}";
                Map<String, Object> wrapper = READER.with(DeserializationFeature.USE_LONG_FOR_INTS).readValue(json);
                // The result is an unchecked cast, so a wrong T fails only where the caller uses
                // the value.
                result = (T) wrapper.get("value");
            } catch (Exception ex) {
                log.error("Error deserialize the value: "+data+". Switch to the toString fallback!", ex);
            }
        }
        return result;
    }

    /**
     * Returns null for null input. If Jackson cannot write the value, the result falls back to its
     * toString text.
     */
    public static String serialize(Object data) {
        String result = null;
        if(data != null) {

            try {
                result = WRITER.forType(data.getClass()).writeValueAsString(data);
            } catch (Exception ex) {
                log.error("Error serialize the value: "+data+". Switch to the toString fallback!", ex);
                result = "" + data;
            }
        }
        return result;
    }

    /**
     * Message object to map type.
     * @param message the incoming message.
     * @return the map object.
     * @throws IOException Exception
     */
    public static Map<String, Object> deserializeBody(final Message<String> message) throws IOException {
        // A null message or an empty payload gives an empty mutable map, never null. Malformed
        // JSON throws IOException.
        Map<String, Object> result = new HashMap<>();
        if(message != null) {
            String body = message.getPayload();
            if(body != null && !body.isEmpty()) {
                // Integral numbers come back as Long, not Integer.
                result = READER.with(DeserializationFeature.USE_LONG_FOR_INTS).readValue(body);
            }
        }
        return result;
    }

    /**
     * Get a data from the string.
     * @param value the input string.
     * @param defaultValue the value returned if the string is invalid.
     * @return the date value, <code>null</code> if the string is <code>null</code> or empty, or the default value if the string is invalid.
     */
    public static Date stringToDate(String value, Date defaultValue) {
       Date result = null;
       try {
        if(value != null && !value.isEmpty()) {
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
            // The pattern expects day.month.year hour:minute:second.millis followed by an RFC 822
            // zone such as +0100.
            DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSSZ");
            result = df.parse(value);
        }
       } catch (Exception ex) {
           log.warn("Error parsing the date {}. Switch to default value {}.", value, defaultValue);
           log.error("Error date parsing.", ex);
           // An invalid string gives the caller's default, which may itself be null.
           result = defaultValue;
       }
       return result;
    }

    /**
     * Convert date value to string.
     * @param date the date.
     * @return the string or <code>null</code> if date value is null.
     */
    public static String dateToString(Date date) {
        if(date != null) {
            // Uses the same pattern as stringToDate, so the output parses back to the same
            // instant.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSSZ").format(date);
        }
        return null;
    }

}
