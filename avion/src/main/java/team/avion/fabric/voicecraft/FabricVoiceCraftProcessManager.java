/*
 * Starts the configured voice server command as a child process, then polls the transport port
 * from a daemon watcher thread until it accepts a TCP connection, marks the run ready and asks the
 * mod to reconnect. The process field identifies the current run: a watcher stops as soon as it no
 * longer matches, so shutdown or a restart retires older watchers. isStarting covers the window
 * between launch and the first successful connection.
 */
package team.avion.fabric.voicecraft;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import team.avion.fabric.VoiceCraftJava;

/**
 * Runs the voice server as a child process when config.voicecraft.voice.managed is on, and
 * connects the mod once the transport port accepts a connection.
 */
public final class FabricVoiceCraftProcessManager {
    private final VoiceCraftJava plugin;
    /**
     * Volatile because the watcher thread reads it while the synchronized methods replace it.
     */
    private volatile Process process;
    private volatile boolean ready;

    public FabricVoiceCraftProcessManager(VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    private boolean managed() {
        return plugin.getConfig().getBoolean("config.voicecraft.voice.managed", false);
    }

    public synchronized void ensureRunning() {
        // Does nothing when unmanaged or while the current process is alive, so repeated calls do
        // not start a second server.
        if (!managed() || (process != null && process.isAlive())) {
            return;
        }
        var config = plugin.getConfig();
        String host = config.getString("config.voicecraft.transport.host", "127.0.0.1");
        int port = config.getInt("config.voicecraft.transport.port", 9050);
        String token = config.getString("config.voicecraft.transport.login-token", "");
        List<String> command = new ArrayList<>();
        // Split on whitespace, so no argument can contain spaces; placeholders are filled per
        // argument. Example: "voice --port {transport-port}" with port 9050 becomes [voice,
        // --port, 9050].
        for (String arg : config.getString("config.voicecraft.voice.command", "").trim().split("\\s+")) {
            command.add(arg.replace("{transport-port}", String.valueOf(port)).replace("{login-token}", token)
                .replace("{voice-port}", String.valueOf(plugin.getManagedVoicePort())));
        }
        try {
            // Output goes to the server console; stdin stays a pipe so the server keeps its console.
            Process started = new ProcessBuilder(command).directory(plugin.getDataFolder().toFile())
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // ready is reset before the process is published, so isStarting cannot pair the new
            // process with an earlier ready flag.
            ready = false;
            process = started;
            Thread watcher = new Thread(() -> watch(started, host, port), "VoiceCraft process watcher");
            watcher.setDaemon(true);
            watcher.start();
        } catch (IOException exception) {
            plugin.Logger.error("Failed to start managed voice server: " + exception.getMessage());
        }
    }

    private void watch(Process started, String host, int port) {
        // Each failed attempt spends up to 250 ms connecting plus a 250 ms sleep before the next.
        while (process == started && started.isAlive()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 250);
                ready = true;
                // Reload left the mod disconnected while the process started, so connect it here.
                Runnable connect = () -> plugin.reconnect(true);
                // Runs on the server thread when one exists; otherwise directly on this watcher
                // thread.
                if (plugin.getServer() != null) {
                    plugin.getServer().execute(connect);
                } else {
                    connect.run();
                }
                return;
            } catch (IOException notYet) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException exception) {
                    return;
                }
            }
        }
        // Only the current run reports an early exit; here the loop ended because the process
        // died, so exitValue is available.
        if (process == started) {
            plugin.Logger.error("Managed voice server exited before it was ready, exit code " + started.exitValue());
        }
    }

    public boolean isStarting() {
        Process current = process;
        return managed() && current != null && current.isAlive() && !ready;
    }

    public synchronized void shutdown() {
        Process current = process;
        // Cleared first so this process's watcher stops and stays silent about its exit.
        process = null;
        if (current == null || !current.isAlive()) {
            return;
        }
        // Asks the process to end, then forces it after five seconds or if this thread is
        // interrupted while waiting.
        current.destroy();
        try {
            if (!current.waitFor(5, TimeUnit.SECONDS)) {
                current.destroyForcibly();
            }
        } catch (InterruptedException exception) {
            current.destroyForcibly();
        }
    }
}
