/*
 * Pushes player positions to the session manager at a configurable tick interval and reconnects
 * automatically when a push fails. Each call to tick counts server ticks. On a due tick it either
 * makes one reconnect attempt or, when connected, retries pending voice endpoints, snapshots every
 * player on the calling thread and sends the batch asynchronously. A single atomic flag makes
 * position pushes and reconnect attempts mutually exclusive. A failed push marks the plugin
 * disconnected and, if auto-reconnect is enabled, starts a round of at most five attempts, one per
 * due tick.
 */
package team.avion.fabric.tasks;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import team.avion.common.localization.Language;
import team.avion.fabric.VoiceCraftJava;
import team.avion.fabric.utils.FabricMinecraftCompat;
import team.avion.proxy.ProxyPlayerSnapshot;

public final class FabricPositionsTask {
    private final VoiceCraftJava plugin;
    /**
     * True while an async push or reconnect is in flight. A due tick that finds it set is skipped,
     * not queued.
     */
    private final AtomicBoolean networkOperationRunning = new AtomicBoolean(false);
    /**
     * Ticks since the last due tick. Only tick reads or writes it.
     */
    private int ticksUntilUpdate;
    /**
     * Volatile because async completions write it and the tick thread reads it.
     */
    private volatile boolean reconnecting;
    /**
     * Attempts made in the current reconnect round. It is reset when a loss is handled and capped
     * at 5.
     */
    private int reconnectRetries;

    public FabricPositionsTask(VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    public void tick(MinecraftServer server) {
        // Read on every call, so config changes apply at once. It is clamped to at least 1; with
        // the default of 5, calls 1 to 4 return and the fifth does the work.
        int interval = Math.max(1, plugin.getConfig().getInt("config.voice.position-update-interval-ticks", 5));
        if (++ticksUntilUpdate < interval) {
            return;
        }
        ticksUntilUpdate = 0;
        // While reconnecting, due ticks only try to reconnect and position pushes pause.
        if (reconnecting) {
            scheduleReconnect();
            return;
        }
        if (!plugin.isConnected()) {
            return;
        }
        plugin.getVoiceEndpointRegistry().retryPending();
        // Snapshots are built here on the caller's thread, so the async task reads only the copied
        // values.
        List<ProxyPlayerSnapshot> snapshots = server.method_3760().method_14571().stream().map(this::getPlayerSnapshot).toList();
        scheduleTick(snapshots);
    }

    private ProxyPlayerSnapshot getPlayerSnapshot(class_3222 player) {
        return new ProxyPlayerSnapshot(player.method_5667().toString(),
                player.method_5477().getString(),
                FabricMinecraftCompat.dimensionId(player),
                player.method_23317(),
                player.method_23320(),
                player.method_23321(),
                player.method_36454(),
                0.0, player.method_5869(), player.method_29504());
    }

    private void scheduleTick(List<ProxyPlayerSnapshot> snapshots) {
        // If the previous push or a reconnect is still running, this batch is dropped.
        if (!networkOperationRunning.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture.supplyAsync(() -> tickSafely(snapshots))
                .whenComplete((connected, throwable) -> {
                    networkOperationRunning.set(false);
                    // An exception and a false result are treated alike. The isConnected check
                    // stops a loss from being handled twice once the plugin is already marked
                    // disconnected.
                    if ((throwable != null || !connected) && plugin.isConnected()) {
                        handleConnectionLost();
                    }
                });
    }

    private void handleConnectionLost() {
        plugin.Logger.warn(Language.getMessage(plugin.getLanguage(), "plugin-connection-lost"));
        plugin.setNotConnected();
        if (plugin.getConfig().getBoolean("config.auto-reconnect", true)) {
            reconnectRetries = 0;
            reconnecting = true;
            // The first attempt runs immediately. Later attempts come from due ticks while
            // reconnecting stays true.
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        if (!networkOperationRunning.compareAndSet(false, true)) {
            return;
        }
        // After five failed attempts it gives up. Ticks then return early on the isConnected
        // check.
        if (reconnectRetries >= 5) {
            networkOperationRunning.set(false);
            reconnecting = false;
            plugin.Logger.error(Language.getMessage(plugin.getLanguage(), "plugin-connection-reconnecting-failed"));
            return;
        }
        reconnectRetries++;
        plugin.Logger.warn(Language.getMessage(plugin.getLanguage(), "plugin-connection-reconnecting-attempt").replace("$attempt", Integer.toString(reconnectRetries)));
        CompletableFuture.supplyAsync(() -> {
            try {
                return plugin.reconnect(true);
            } catch (Exception exception) {
                plugin.Logger.warnLocalized("session.reconnect-failed", new String[]{"$error", exception.getMessage()});
                return false;
            }
        }).whenComplete((connected, throwable) -> {
            // connected is null when the future failed. Only an explicit true ends reconnecting;
            // otherwise the next due tick tries again. The flag is released after that, so no tick
            // starts another reconnect on the restored connection.
            if (connected != null && connected) {
                reconnecting = false;
                plugin.Logger.warn(Language.getMessage(plugin.getLanguage(), "plugin-connection-reconnecting-success"));
            }
            networkOperationRunning.set(false);
        });
    }

    /**
     * Turns exceptions into a logged false, so the completion handler sees a normal result.
     */
    private boolean tickSafely(List<ProxyPlayerSnapshot> snapshots) {
        try {
            return plugin.getSessionManager().tick(snapshots);
        } catch (Exception exception) {
            plugin.Logger.warnLocalized("session.position-update-failed", new String[]{"$error", exception.getMessage()});
            return false;
        }
    }
}
