/*
 * Gives each test a GameHost and a VoiceServer sharing one directory and token, with the output of
 * both, and everything written to System.err, captured in memory. Tests build it, write the
 * config, start the host, poll the captured output with await, and close it to stop both servers
 * and restore System.err.
 */
package team.avion.fabric;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import team.avion.fabric.config.FabricConfig;
import team.avion.stubs.host.GameHost;
import team.avion.stubs.voiceserver.VoiceServer;

/**
 * Runs the mod as the program joins it: the game host stand-in loading it from the class path,
 * and the voice server stand-in on loopback, with their output captured.
 */
final class ModHarness implements AutoCloseable {
    /**
     * Used both as the token VoiceServer accepts and as the login-token written to the config.
     */
    static final String TOKEN = "test-token";

    final Path dir;
    final VoiceServer voice;
    private final ByteArrayOutputStream hostBytes = new ByteArrayOutputStream();
    private final ByteArrayOutputStream voiceBytes = new ByteArrayOutputStream();
    private final ByteArrayOutputStream logBytes = new ByteArrayOutputStream();
    /**
     * Captured before redirection so close can put it back; the redirect is process-wide.
     */
    private final PrintStream err = System.err;
    private GameHost host;

    ModHarness(Path dir) throws IOException {
        this.dir = dir;
        // Port 0 lets the system choose; config writes the resulting voice.port() into the mod
        // config.
        this.voice = new VoiceServer(0, TOKEN, new PrintStream(voiceBytes, true, StandardCharsets.UTF_8));
        this.voice.start();
        // The mod logs through SLF4J's simple logger, which writes to System.err.
        System.setErr(new PrintStream(logBytes, true, StandardCharsets.UTF_8));
    }

    Path configFile() {
        return dir.resolve("config/voicecraft-java/config.yml");
    }

    /** Writes the mod config pointing at the voice server, with the given keys on top. */
    ModHarness config(Map<String, Object> values) {
        // Loading first keeps keys from an earlier harness on the same directory unless they are
        // set again.
        FabricConfig config = new FabricConfig(configFile());
        config.load();
        config.set("config-version", 3);
        config.set("config.voicecraft.transport.host", "127.0.0.1");
        config.set("config.voicecraft.transport.port", voice.port());
        config.set("config.voicecraft.transport.login-token", TOKEN);
        // Applied after the defaults, so callers can override host, port or token.
        values.forEach(config::set);
        config.save();
        return this;
    }

    ModHarness start(boolean simpleVoiceChatLoaded) {
        host = new GameHost(dir, new PrintStream(hostBytes, true, StandardCharsets.UTF_8), simpleVoiceChatLoaded);
        host.start();
        return this;
    }

    void run(String line) {
        host.run(line);
    }

    void stopHost() {
        host.stop();
    }

    String hostOut() {
        // Locks the same monitor that ByteArrayOutputStream's writes use, giving a consistent
        // snapshot while the host keeps writing.
        synchronized (hostBytes) {
            return hostBytes.toString(StandardCharsets.UTF_8);
        }
    }

    String voiceOut() {
        synchronized (voiceBytes) {
            return voiceBytes.toString(StandardCharsets.UTF_8);
        }
    }

    String log() {
        synchronized (logBytes) {
            return logBytes.toString(StandardCharsets.UTF_8);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 seconds; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    void awaitHost(String text) {
        // The message embeds the host output as it was when waiting began.
        await(text + " in host output:\n" + hostOut(), () -> hostOut().contains(text));
    }

    void awaitList(String text) {
        await(text + " in voice server list", () -> voice.command("list").contains(text));
    }

    @Override
    public void close() {
        // Null when start was never called.
        if (host != null) {
            host.stop();
        }
        voice.close();
        System.setErr(err);
    }
}
