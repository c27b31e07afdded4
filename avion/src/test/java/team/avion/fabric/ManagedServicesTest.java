/*
 * Two end-to-end tests through ModHarness: one lets the mod launch VoiceServer as a child Java
 * process from a configured command and checks that it connects and ends with the host; the other
 * serves a version list and a jar over a local HTTP server and counts how often the jar is fetched
 * across restarts.
 */
package team.avion.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import team.avion.stubs.voiceserver.VoiceServer;

/** The managed voice server process and the dependency download. */
class ManagedServicesTest {
    @TempDir
    Path dir;

    @Test
    void managedVoiceServerStartsIsConnectedToAndStopsWithTheServer() throws Exception {
        int port;
        // Binding port 0 and closing again yields a port that is free for the child process.
        try (var probe = new java.net.ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Class path root holding VoiceServer and the java binary of the running JVM, so the child
        // runs the same classes on the same runtime.
        String classes = Path.of(VoiceServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        try (ModHarness mod = new ModHarness(dir)) {
            // These keys override the harness's own transport port, which points at its in-process
            // VoiceServer.
            mod.config(Map.of("config.voicecraft.transport.port", port,
                    "config.voicecraft.voice.managed", true,
                    "config.voicecraft.voice.command", java + " -cp " + classes + " " + VoiceServer.class.getName() + " {transport-port} {login-token}"));
            mod.start(true);
            ModHarness.await("connected to the managed server", () -> VoiceCraftJava.getInstance().isConnected());
            mod.stopHost();
            // Nothing listens on the port afterwards, so stopping the host also stopped the child
            // process.
            assertThrows(IOException.class, () -> new Socket().connect(new InetSocketAddress("127.0.0.1", port), 500));
        }
    }

    @Test
    void missingEnabledDependenciesAreDownloadedOnce() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger downloads = new AtomicInteger();
        String base = "http://127.0.0.1:" + api.getAddress().getPort();
        // The listing has two entries with different publication times; only /svc.jar is counted,
        // so fetching the other entry's file would break the count of one.
        api.createContext("/project/simple-voice-chat/version", exchange -> {
            byte[] body = ("[{\"date_published\":\"2024-02-01T00:00:00Z\",\"files\":[{\"url\":\"" + base
                    + "/svc.jar\",\"filename\":\"voicechat-fabric.jar\",\"primary\":true}]},"
                    + "{\"date_published\":\"2023-01-01T00:00:00Z\",\"files\":[{\"url\":\"" + base
                    + "/old.jar\",\"filename\":\"old.jar\",\"primary\":true}]}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.createContext("/svc.jar", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        api.start();
        try {
            // Two starts on the same directory: the first downloads the jar, the second finds it
            // in mods and leaves the count at one.
            for (int run = 0; run < 2; run++) {
                try (ModHarness mod = new ModHarness(dir)) {
                    mod.config(Map.of("config.adapters.simple-voice-chat.enabled", true, "config.adapters.dependencies-api", base));
                    mod.start(run == 1);
                }
            }
            assertEquals(1, downloads.get());
            try (ModHarness mod = new ModHarness(dir)) {
                Files.delete(dir.resolve("mods/voicechat-fabric.jar"));
                // Keys from earlier runs persist in the config file, so only the enabled flag
                // changes; with the adapter off the deleted jar is not fetched.
                mod.config(Map.of("config.adapters.simple-voice-chat.enabled", false)).start(false);
            }
            assertEquals(1, downloads.get());
            try (ModHarness mod = new ModHarness(dir)) {
                // Re-enabled, the missing jar is fetched again and restored under its listed
                // filename.
                mod.config(Map.of("config.adapters.simple-voice-chat.enabled", true)).start(false);
            }
            assertEquals(2, downloads.get());
            assertTrue(Files.exists(dir.resolve("mods/voicechat-fabric.jar")));
        } finally {
            api.stop(0);
        }
    }
}
