/*
 * Tracks, per player UUID, which voice transports are connected, together with the player's name
 * and managed entity id, and tells listeners about changes. connect first marks a transport
 * pending. It becomes active only after the session manager creates an entity, and retryPending,
 * run from the position task, retries the pending ones. disconnect removes a transport; removing
 * the last one clears the player's entry, reports removal and destroys the managed entity.
 * isPrimary picks one active transport per player from the configured priority list, then
 * alphabetically.
 */
package team.avion.fabric.voicecraft;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3222;

import team.avion.adapter.VoiceEndpointListener;
import team.avion.adapter.VoiceEndpointState;
import team.avion.fabric.VoiceCraftJava;

public final class FabricVoiceEndpointRegistry {
    private final VoiceCraftJava plugin;
    /**
     * Active transports per player. disconnect drops a key once its set becomes empty.
     */
    private final ConcurrentHashMap<UUID, Set<String>> transports = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> playerNames = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Integer> entityIds = new ConcurrentHashMap<>();
    /**
     * Transports waiting for entity creation to succeed. retryPending clears them when the player
     * is no longer found.
     */
    private final ConcurrentHashMap<UUID, Set<String>> pendingTransports = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so notifications can iterate while listeners register or unregister.
     */
    private final List<VoiceEndpointListener> listeners = new CopyOnWriteArrayList<>();

    public FabricVoiceEndpointRegistry(VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    public void connect(String transport, class_3222 player) {
        // The transport is marked pending before the attempt, so a failed creation leaves it for
        // retryPending.
        pendingTransports.computeIfAbsent(player.method_5667(), ignored -> ConcurrentHashMap.newKeySet()).add(transport);
        OptionalInt entityId = plugin.getSessionManager().createEntityForPlayer(player);
        // With no entity id, the transport stays pending and listeners hear nothing.
        if (entityId.isEmpty()) {
            return;
        }
        removePending(player.method_5667(), transport);
        // Listeners hear only about a newly added transport. A repeated connect just refreshes the
        // name and entity id. The lock keeps a disconnect of the last transport from dropping the
        // entry while it is filled.
        boolean changed;
        synchronized (this) {
            changed = transports.computeIfAbsent(player.method_5667(), ignored -> ConcurrentHashMap.newKeySet()).add(transport);
            playerNames.put(player.method_5667(), player.method_5477().getString());
            entityIds.put(player.method_5667(), entityId.getAsInt());
        }
        if (changed) {
            notifyUpdated(state(player.method_5667()));
        }
    }

    /**
     * Synchronized on the same monitor as the block in connect, so the emptied entry cannot be
     * removed while connect refills it.
     */
    public synchronized void disconnect(String transport, UUID playerId) {
        removePending(playerId, transport);
        Set<String> active = transports.get(playerId);
        if (active == null) {
            return;
        }
        active.remove(transport);
        if (active.isEmpty()) {
            // The two-argument remove only deletes the entry if it still maps to this set.
            transports.remove(playerId, active);
            String playerName = playerNames.remove(playerId);
            entityIds.remove(playerId);
            notifyRemoved(playerId, playerName == null ? playerId.toString() : playerName);
            if (plugin.getServer() != null) {
                // The managed entity is destroyed only if the player can still be found on the
                // running server.
                class_3222 player = plugin.getServer().method_3760().method_14602(playerId);
                if (player != null) {
                    plugin.getSessionManager().destroyManagedEntityForPlayer(player);
                }
            }
            return;
        }
        notifyUpdated(state(playerId));
    }

    public boolean isConnected(UUID playerId, String transport) {
        Set<String> active = transports.get(playerId);
        return active != null && active.contains(transport);
    }

    public VoiceEndpointState state(UUID playerId) {
        Set<String> active = transports.get(playerId);
        String name = playerNames.get(playerId);
        Integer entityId = entityIds.get(playerId);
        // Returns null unless all three maps hold the player. Callers that notify or list states
        // skip null.
        return active == null || name == null || entityId == null
                ? null
                : new VoiceEndpointState(playerId, name, entityId, active);
    }

    public Collection<VoiceEndpointState> states() {
        return transports.keySet().stream()
                .map(this::state)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * A new listener is immediately sent every current state. Null listeners and repeat
     * registrations are ignored.
     */
    public void registerListener(VoiceEndpointListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            states().forEach(listener::endpointUpdated);
        }
    }

    public void unregisterListener(VoiceEndpointListener listener) {
        listeners.remove(listener);
    }

    public void retryPending() {
        if (plugin.getServer() == null) {
            return;
        }
        // Players no longer on the server lose their pending transports.
        pendingTransports.forEach((playerId, waiting) -> {
            class_3222 player = plugin.getServer().method_3760().method_14602(playerId);
            if (player == null) {
                pendingTransports.remove(playerId, waiting);
                return;
            }
            // Iterates over a copy because a successful connect removes the transport from this
            // set.
            List.copyOf(waiting).forEach(transport -> connect(transport, player));
        });
    }

    public boolean isPrimary(UUID playerId, String transport) {
        Set<String> active = transports.get(playerId);
        if (active == null || !active.contains(transport)) {
            return false;
        }
        // Example: with active {"b","a"} and priority ["c","b"], "c" is skipped and "b" is
        // primary. With an empty list, sorting makes "a" primary.
        List<String> priority = plugin.getConfig().getStringList("config.adapters.client-priority");
        for (String candidate : priority) {
            if (active.contains(candidate)) {
                return candidate.equals(transport);
            }
        }
        return active.stream().sorted().findFirst().map(transport::equals).orElse(false);
    }

    private void notifyUpdated(VoiceEndpointState state) {
        if (state != null) {
            listeners.forEach(listener -> listener.endpointUpdated(state));
        }
    }

    private void notifyRemoved(UUID playerId, String playerName) {
        listeners.forEach(listener -> listener.endpointRemoved(playerId, playerName));
    }

    private void removePending(UUID playerId, String transport) {
        Set<String> pending = pendingTransports.get(playerId);
        if (pending == null) {
            return;
        }
        pending.remove(transport);
        if (pending.isEmpty()) {
            pendingTransports.remove(playerId, pending);
        }
    }
}
