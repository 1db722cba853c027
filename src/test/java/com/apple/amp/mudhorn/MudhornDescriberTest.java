/*
 * Tests MudhornDescriber against local files and a loopback HTTP server that serves one fixed
 * media body. Each test gets a new server and temp directory from the before and after hooks. The
 * request counter and cutShort let a test make the first N responses stop after 10 bytes, which
 * exercises the describer's retry on incomplete data. Assertions read fields of the envelope's
 * JSON description and its notification codes.
 */
package com.apple.amp.mudhorn;

import com.apple.amp.mudhorn.envelope.DescriptionEnvelope;
import com.apple.amp.mudhorn.hidden.MudhornExecutableExtractorSupplier;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class MudhornDescriberTest {
    /**
     * The body starts with a GIF header, so the described mimeType is expected to be image/gif.
     */
    private static final byte[] MEDIA = "GIF89a, then some media bytes".getBytes();

    @TempDir
    Path dir;
    private HttpServer server;
    /**
     * Updated on the server's handler thread and read by the test thread, hence atomic; cutShort
     * is volatile for the same reason.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** How many of the first requests get a response that is cut short. */
    private volatile int cutShort;

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/media.gif", exchange -> {
            exchange.sendResponseHeaders(200, MEDIA.length);
            // Content-Length always announces the full body, but while the running count is at
            // most cutShort only 10 bytes follow; with cutShort 1, request 1 gets 10 bytes and
            // request 2 gets them all.
            int sent = requests.incrementAndGet() <= cutShort ? 10 : MEDIA.length;
            exchange.getResponseBody().write(MEDIA, 0, sent);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private URI url() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/media.gif");
    }

    /**
     * An envelope counts as incomplete when any notification carries the describer's
     * incomplete-data code.
     */
    private static boolean incomplete(DescriptionEnvelope envelope) {
        return envelope.getNotifications().stream()
                .anyMatch(n -> MudhornDescriber.ERROR_DATA_INCOMPLETE.equals(n.getCode()));
    }

    @Test
    void describesLocalFileByUriAndPlainPath() throws Exception {
        Path media = Files.write(dir.resolve("media.gif"), MEDIA);
        MudhornDescriber describer = new MudhornDescriber();
        assertEquals("1.15.1", describer.mudhornVersion);

        // The trace key is passed for a local file, and the next assertions expect it to be absent
        // from the description.
        DescriptionEnvelope byUri = describer.describe(media.toUri(), "dropped-key");
        assertEquals(MEDIA.length, byUri.getDescription().get("size").asInt());
        assertEquals("image/gif", byUri.getDescription().get("mimeType").asText());
        assertFalse(byUri.getDescription().has("traceKey"));
        assertTrue(byUri.getNotifications().isEmpty());

        // A bare path with no scheme must also work, and its source field echoes the path
        // unchanged.
        DescriptionEnvelope byPath = describer.describe(URI.create(media.toString()));
        assertEquals(media.toString(), byPath.getDescription().get("source").asText());
        assertEquals(MEDIA.length, byPath.getDescription().get("size").asInt());
    }

    @Test
    void rejectsMissingFileAndUnsupportedScheme() {
        MudhornDescriber describer = new MudhornDescriber();
        // A missing file makes the executable fail, so the exception carries a nonzero exit code
        // and stderr naming the file.
        MudhornExecutionException e = assertThrows(MudhornExecutionException.class,
                () -> describer.describe(dir.resolve("missing.gif").toUri()));
        assertNotEquals(0, e.getExitCode());
        assertTrue(e.getErrOut().contains("missing.gif"), e.getErrOut());
        assertThrows(IllegalArgumentException.class, () -> describer.describe(URI.create("ftp://127.0.0.1/media.gif")));
    }

    @Test
    void extractsVanishedExecutableAgain() throws Exception {
        Path media = Files.write(dir.resolve("media.gif"), MEDIA);
        MudhornDescriber describer = new MudhornDescriber();
        // The first call makes sure the executable has been extracted, so extract() below returns
        // a file that exists and can be deleted.
        describer.describe(media.toUri());
        File executable = MudhornExecutableExtractorSupplier.get().extract();
        assertTrue(executable.delete());
        // Describing again after the deletion must still succeed, so the describer has to extract
        // the file anew.
        assertEquals(MEDIA.length, describer.describe(media.toUri()).getDescription().get("size").asInt());
    }

    @Test
    void describesRemoteMediaWithTraceKey() throws Exception {
        DescriptionEnvelope envelope = new MudhornDescriber().describe(url(), "trace-1");
        assertEquals("trace-1", envelope.getDescription().get("traceKey").asText());
        assertEquals(MEDIA.length, envelope.getDescription().get("size").asInt());
        // A complete first response must not trigger a retry.
        assertEquals(1, requests.get());
    }

    @Test
    void retriesIncompleteRemoteMediaOnce() throws Exception {
        MudhornDescriber describer = new MudhornDescriber();
        cutShort = 1;
        DescriptionEnvelope retried = describer.describe(url());
        assertEquals(2, requests.get());
        assertFalse(incomplete(retried));
        assertEquals(MEDIA.length, retried.getDescription().get("size").asInt());

        // The counter is reset because cutShort is compared against the running count, not a
        // per-call count.
        requests.set(0);
        cutShort = 2;
        DescriptionEnvelope stillIncomplete = describer.describe(url());
        // With both responses cut short there are still only two requests: the retry happens at
        // most once and the incomplete notification survives.
        assertEquals(2, requests.get());
        assertTrue(incomplete(stillIncomplete));
    }
}
