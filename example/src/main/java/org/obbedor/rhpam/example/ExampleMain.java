/*
 * Runs a console loop that reads each line of standard input as a start, signal or message command
 * and passes it to ProcessService under the configured deployment id, printing the result. An
 * exception from parsing or from the service is printed, and the loop goes on to the next line.
 * The application returns 0 when standard input ends.
 */
package org.obbedor.rhpam.example;

import io.quarkus.runtime.QuarkusApplication;
import io.quarkus.runtime.annotations.QuarkusMain;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.obbedor.rhpam.quarkus.messaging.common.MessageUtil;
import org.obbedor.rhpam.quarkus.process.ProcessService;

/**
 * Reads commands from standard input and calls {@link ProcessService}; the library's consumer runs
 * the work items meanwhile.
 */
@QuarkusMain
public class ExampleMain implements QuarkusApplication {

    /**
     * Supplies the reference id of each started process, so the first start gets 1. The reference
     * key joins that id to the process id, for example order-1.
     */
    private final AtomicLong references = new AtomicLong();

    @Inject
    ProcessService processService;

    @ConfigProperty(name = "example.deployment-id")
    String deploymentId;

    @Override
    public int run(String... args) throws Exception {
        System.out.println("Commands: start <processId> [json] | signal <instanceId> <signalId> [json]"
                + " | message <instanceId> <messageId> [json]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String command = line.trim();
            // The JSON, which may hold spaces, is the last argument: the third of start, the fourth of the others.
            String[] words = command.split("\\s+", command.startsWith("start") ? 3 : 4);
            // A missing argument, such as a bare "start", throws ArrayIndexOutOfBoundsException,
            // and a non-numeric instance id throws NumberFormatException. Both go to the catch
            // below instead of ending the loop.
            try {
                // An empty line splits into one empty word, so it reaches the default branch.
                switch (words[0]) {
                    case "start":
                        long reference = references.incrementAndGet();
                        // Without a JSON argument the data is null. Unparsable JSON also gives
                        // null, because deserialize returns null for broken input, as
                        // MessageUtilTest asserts.
                        String guid = processService.startProcess(deploymentId, words[1], reference, words[1] + "-" + reference,
                                words.length > 2 ? MessageUtil.deserialize(words[2]) : null);
                        System.out.println("started, process log GUID " + guid);
                        break;
                    case "signal":
                    case "message":
                        // With the limit of 4 words, "signal 12 go {"a": 1}" gives instance 12,
                        // signal go and the JSON with its space intact.
                        Object data = words.length > 3 ? MessageUtil.deserialize(words[3]) : null;
                        if (words[0].equals("signal")) {
                            processService.sendSignal(deploymentId, Long.valueOf(words[1]), words[2], data);
                        } else {
                            processService.sendMessage(deploymentId, Long.valueOf(words[1]), words[2], data);
                        }
                        System.out.println("sent " + words[0] + " " + words[2] + " to instance " + words[1]);
                        break;
                    default:
                        System.out.println("unknown command: " + words[0]);
                }
            } catch (Exception ex) {
                // The cause is added only when there is one.
                System.out.println("error: " + ex + (ex.getCause() != null ? ", cause: " + ex.getCause() : ""));
            }
        }
        return 0;
    }
}
