/*
 * Tests MessageUtil's static helpers without a broker: properties come from IncomingAmqpMetadata
 * attached to a plain Message, and JSON round trips are checked. The asserts fix the fallback
 * rules, such as null for an absent property and the given default for an unparsable date.
 */
package org.obbedor.rhpam.quarkus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.smallrye.reactive.messaging.amqp.IncomingAmqpMetadata;
import io.vertx.amqp.AmqpMessage;
import io.vertx.core.json.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.microprofile.reactive.messaging.Message;
import org.junit.jupiter.api.Test;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.messaging.model.NodeType;

class MessageUtilTest {

    @Test
    void readsPropertiesAndBodyOfIncomingMessage() throws Exception {
        Date date = new Date(1700000000123L);
        Date fallback = new Date(0);
        // BAD_TYPE differs from TYPE only in case, so the enum lookup is shown to be
        // case-sensitive. dateToString gives a string that reads back to the same Date,
        // milliseconds included.
        JsonObject properties = new JsonObject().put("ID", 5L).put("TYPE", "TIMER").put("BAD_TYPE", "timer")
                .put("DATE", MessageUtil.dateToString(date)).put("BAD_DATE", "yesterday");
        Message<String> message = Message.of("{\"n\":1,\"list\":[2]}")
                .addMetadata(new IncomingAmqpMetadata(AmqpMessage.create().applicationProperties(properties).build()));

        assertEquals(5L, (Long) MessageUtil.getProperty(message, "ID"));
        assertNull(MessageUtil.getProperty(message, "MISSING"));
        assertEquals(NodeType.TIMER, MessageUtil.getEnumProperty(message, "TYPE", NodeType.class));
        assertThrows(RuntimeException.class, () -> MessageUtil.getEnumProperty(message, "BAD_TYPE", NodeType.class));
        assertEquals(date, MessageUtil.getStringDateProperty(message, "DATE", fallback));
        // An unparsable date returns the very fallback instance given, while an absent property
        // (next line) returns null rather than the fallback.
        assertSame(fallback, MessageUtil.getStringDateProperty(message, "BAD_DATE", fallback));
        assertNull(MessageUtil.getStringDateProperty(message, "MISSING", fallback));
        // JSON integers come back as Long, inside lists too, so the expected values are 1L and 2L.
        assertEquals(Map.of("n", 1L, "list", List.of(2L)), MessageUtil.deserializeBody(message));
    }

    @Test
    void writesAndReadsJsonValues() throws Exception {
        // Integers are written without decimals.
        assertEquals("{\"a\":[1]}", MessageUtil.serializeBody(Map.of("a", List.of(1))));
        assertEquals(Map.of("a", List.of(1L)), MessageUtil.deserialize(MessageUtil.serialize(Map.of("a", List.of(1)))));
        assertEquals(42L, (Long) MessageUtil.deserialize("42"));
        assertEquals("text", MessageUtil.deserialize(MessageUtil.serialize("text")));
        // Broken JSON gives null instead of throwing.
        assertNull(MessageUtil.deserialize("{broken"));
    }
}
