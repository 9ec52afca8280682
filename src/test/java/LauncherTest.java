/*
 * Launches the packaged war in a child JVM for each test, reads its merged output until an
 * expected line appears, then checks that printed message, the served page or the exit code. Each
 * test calls readUntil once, which stores the started process in the shared field so that
 * endProcess can kill it afterwards. The tests that bind a port each use their own.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Starts the packaged war as users do, with java -jar, in a child process. */
public class LauncherTest {

    /**
     * Caps each test at 60 seconds, because readLine blocks if the child never prints the expected
     * text and never exits.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Merging stderr into stdout lets readUntil see error messages and stops the child from
     * stalling on an unread error pipe.
     */
    private final ProcessBuilder builder = new ProcessBuilder().redirectErrorStream(true);
    private Process process;

    @After
    public void endProcess() {
        // Kills the child even after a passing test, because a started server keeps running
        // otherwise.
        process.destroyForcibly();
    }

    @Test
    public void servesThePageAtTheGivenPortAndPath() throws Exception {
        assertTrue(readUntil("successfully started", "18490", "console").contains("port 18490 at path : /console"));
        assertTrue(page("http://localhost:18490/console/"));
    }

    @Test
    public void takesThePortFromTheCloudPlatform() throws Exception {
        // With no arguments given, the page is expected on the port named in PORT once
        // VCAP_APPLICATION is set.
        builder.environment().put("VCAP_APPLICATION", "{}");
        builder.environment().put("PORT", "18491");
        assertTrue(readUntil("successfully started").contains("successfully started"));
        assertTrue(page("http://localhost:18491/"));
    }

    @Test
    public void helpPrintsTheUsageAndExits255() throws Exception {
        assertTrue(readUntil("Usage", "--help").contains("Usage: java -jar mancenter-<version>.war [port] [path]"));
        assertEquals(255, process.waitFor());
    }

    @Test
    public void aTakenPortPrintsTheErrorAndExits100() throws Exception {
        // Holding the port open makes the war's bind fail; the try keeps it taken until the exit
        // code has been read.
        try (ServerSocket taken = new ServerSocket(18492)) {
            assertTrue(readUntil("Error while starting", "18492", "/").contains("Error while starting"));
            assertEquals(100, process.waitFor());
        }
    }

    /** Starts the war with the arguments; returns its output up to the first line that holds the text. */
    private String readUntil(String text, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-jar", "target/mancenter-1.0.war"));
        command.addAll(Arrays.asList(args));
        process = builder.command(command).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        StringBuilder output = new StringBuilder();
        // The loop also ends at end of stream, so the returned text may lack the expected line;
        // the callers' assertions catch that.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            output.append(line).append('\n');
            if (line.contains(text)) {
                break;
            }
        }
        return output.toString();
    }

    private static boolean page(String address) throws IOException {
        try (Scanner scanner = new Scanner(new URL(address).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body as one token.
            return scanner.useDelimiter("\\A").next().contains("The console is running.");
        }
    }
}
