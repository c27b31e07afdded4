/*
 * Keeps a session with a remote voice server through McApiTcpClient and represents players and
 * audio streams there as remote entities. Entities arrive by two paths: this class creates them
 * itself for a player or stream, or the server announces network entities, which wait in the
 * pending maps under a random binding key until bindPlayer or bindFakePlayer claims them. The
 * connection and entity methods are synchronized and run request/response exchanges; any
 * unsolicited events in a reply go to processPackets, which handles entity creation, destruction
 * and returned audio. Outgoing audio is queued and sent in batches by a daemon worker thread.
 * Returned frames are matched to the frames sent out by entity id and 16-bit timestamp, reordered,
 * and then handed to the registered sinks. disconnect and close stop the worker and reset the
 * session maps.
 */
package team.avion.fabric.voicecraft;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_3222;

import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioDebugMetrics;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioReturnOrderer;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceAudioSourceType;
import team.avion.adapter.VoiceCraftAudioBridge;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.fabric.VoiceCraftJava;
import team.avion.fabric.utils.FabricMinecraftCompat;
import team.avion.protocol.McApiTcpClient;
import team.avion.protocol.McPackets;
import team.avion.protocol.McProtocolEnums;
import team.avion.protocol.McProtocolTypes;
import team.avion.proxy.ProxyPlayerSnapshot;

public final class FabricVoiceCraftSessionManager implements VoiceCraftAudioBridge {

    /**
     * Bit 1 of the effect bitmask. applyGlobalSettings installs the proximity effect on this bit,
     * and entities carry the bit only while proximityToggle is on.
     */
    private static final int EFFECT_BITMASK_PROXIMITY = 0x01;

    private final VoiceCraftJava plugin;
    /**
     * One client is reused across connect and close cycles. Both the synchronized methods and the
     * audio worker thread exchange packets through it.
     */
    private final McApiTcpClient client;
    private final SecureRandom random = new SecureRandom();
    /**
     * Pending network entities, indexed by binding key and by entity id. Every put, remove and
     * clear touches both maps together, so an entry in one has its twin in the other. Both are
     * plain maps and are touched only while the object lock is held.
     */
    private final Map<Integer, PendingEntity> unboundEntitiesByKey = new HashMap<>();
    private final Map<Integer, PendingEntity> unboundEntitiesById = new HashMap<>();
    /**
     * Keyed by the name string, not by UUID. It is concurrent because getBoundEntityId reads it
     * without the lock.
     */
    private final Map<String, BoundEntity> boundEntitiesByPlayerName = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so sinks and listeners can be iterated on the worker thread while other
     * threads register them. Registration skips null and duplicate entries.
     */
    private final List<VoiceCraftAudioSink> audioSinks = new CopyOnWriteArrayList<>();
    private final List<VoiceCraftPlayerStateListener> playerStateListeners = new CopyOnWriteArrayList<>();
    private final List<VoiceCraftIdentityListener> identityListeners = new CopyOnWriteArrayList<>();
    /**
     * Last state per player UUID, pushed through updatePlayerVoiceState. clearSessionState does
     * not touch it, so it outlives a session.
     */
    private final Map<UUID, VoiceCraftPlayerState> playerVoiceStates = new ConcurrentHashMap<>();
    /**
     * Entity id to the online player it belongs to. Concurrent, because the readers take no lock.
     */
    private final Map<Integer, VoiceCraftEntityIdentity> entityIdentities = new ConcurrentHashMap<>();
    /**
     * For each entity id and 16-bit timestamp, a FIFO of frames sent out whose audio has not come
     * back yet. handleEntityAudio polls one entry per returned packet to recover the original
     * route.
     */
    private final Map<AudioFrameKey, ConcurrentLinkedQueue<RoutedFrameMetadata>> routedFrameMetadata = new ConcurrentHashMap<>();
    /**
     * Maps a stream id to the entity made for it in getOrCreateVirtualEntity, so a stream gets one
     * entity per session. It is a plain map, guarded by the object lock.
     */
    private final Map<UUID, Integer> virtualEntitiesByStreamId = new HashMap<>();
    /**
     * Unbounded hand-off from the threads that send audio to the worker thread.
     */
    private final LinkedBlockingQueue<PendingAudioFrame> audioQueue = new LinkedBlockingQueue<>();
    /**
     * True while a worker should run. The send methods drop frames while it is false, and
     * startAudioWorker sets it with compareAndSet so a second worker is never started.
     */
    private final AtomicBoolean audioWorkerRunning = new AtomicBoolean();
    private final VoiceAudioDebugMetrics audioDebug;
    /**
     * Holds returned frames until they can be released in the order sendAudioFrame queued them.
     */
    private final VoiceAudioReturnOrderer returnOrderer = new VoiceAudioReturnOrderer();
    /**
     * Written only from connect, disconnect and close, all of which hold the object lock.
     */
    private Thread audioWorkerThread;

    /**
     * Session settings set by configure. connect refuses to run while host or loginKey is blank or
     * port is not positive.
     */
    private String host = "";
    private int port;
    private String loginKey = "";
    /**
     * Defaults: a proximity range of 30, the proximity bit on, and a full wet mix.
     */
    private int proximityDistance = 30;
    private boolean proximityToggle = true;
    private boolean voiceEffects = true;

    public FabricVoiceCraftSessionManager(VoiceCraftJava plugin) {
        this.plugin = plugin;
        this.client = new McApiTcpClient(plugin.Logger);
        // The metrics get a supplier that reads the config flag, not a fixed boolean.
        this.audioDebug = new VoiceAudioDebugMetrics(
                () -> plugin.getConfig().getBoolean("config.debug", false),
                plugin.Logger::info);
    }

    /**
     * Only stores the values; nothing is sent until connect or updateSettings runs. A null host or
     * key becomes an empty string, so connect's blank check rejects it instead of throwing.
     */
    public synchronized void configure(String host, int port, String loginKey, int proximityDistance, boolean proximityToggle, boolean voiceEffects) {
        this.host = host == null ? "" : host;
        this.port = port;
        this.loginKey = loginKey == null ? "" : loginKey;
        this.proximityDistance = proximityDistance;
        this.proximityToggle = proximityToggle;
        this.voiceEffects = voiceEffects;
    }

    /**
     * Stops the old worker and wipes session state before logging in again, so bindings and
     * identities from an earlier session do not carry over. After login it pushes the global
     * effect settings and sends one ping, so events already waiting (such as new network entities)
     * are handled before audio starts. Returns false for bad settings, a failed login, or a
     * connection lost during those exchanges.
     */
    public synchronized boolean connect() {
        if (host.isBlank() || loginKey.isBlank() || port <= 0) {
            return false;
        }
        stopAudioWorker();
        clearSessionState();
        if (!client.connect(host, port, loginKey)) {
            return false;
        }
        applyGlobalSettings();
        processPackets(client.exchange(List.of(new McPackets.PingRequestPacket())));
        // The worker starts only if the exchanges above left the connection up. Otherwise the send
        // methods keep dropping frames.
        if (client.isConnected()) {
            startAudioWorker();
        }
        return client.isConnected();
    }

    /**
     * Order matters here. Managed entities are destroyed while the bound map still lists them,
     * then the client logs out, and only after that is local state cleared.
     */
    public synchronized void disconnect() {
        stopAudioWorker();
        destroyManagedEntities();
        client.logout();
        clearSessionState();
    }

    /**
     * Unlike disconnect, this sends no destroy requests and no logout. It only stops the worker,
     * closes the client and drops the state.
     */
    public synchronized void close() {
        stopAudioWorker();
        client.close();
        clearSessionState();
    }

    public synchronized boolean isConnected() {
        return client.isConnected();
    }

    public synchronized String getSessionToken() {
        return client.getSessionToken();
    }

    /**
     * The new values are kept even while offline, so the next connect applies them. While
     * connected, the effect is re-sent at once, but each entity's bitmask changes only on the next
     * tick.
     */
    public synchronized boolean updateSettings(int proximityDistance, boolean proximityToggle, boolean voiceEffects) {
        this.proximityDistance = proximityDistance;
        this.proximityToggle = proximityToggle;
        this.voiceEffects = voiceEffects;
        if (!client.isConnected()) {
            return false;
        }
        applyGlobalSettings();
        return client.isConnected();
    }

    /**
     * Sends one batch per call: a ping, then, for each snapshot with a bound entity, world and
     * effect updates only when they differ from the last values sent, plus position and rotation
     * every time. Snapshots with no bound entity are skipped. Replies, including events queued
     * since the last exchange, go through processPackets. Returns whether the connection is still
     * up.
     */
    public synchronized boolean tick(List<ProxyPlayerSnapshot> snapshots) {
        if (!client.isConnected()) {
            return false;
        }
        List<McPackets.McApiPacket> packets = new ArrayList<>();
        packets.add(new McPackets.PingRequestPacket());
        for (ProxyPlayerSnapshot snapshot : snapshots) {
            BoundEntity boundEntity = boundEntitiesByPlayerName.get(snapshot.playerName());
            if (boundEntity == null) {
                continue;
            }
            // Objects.equals also covers a null world id on either side.
            if (!Objects.equals(boundEntity.worldId(), snapshot.dimensionId())) {
                packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), boundEntity.entityId(), snapshot.dimensionId()));
                // The cached value records what was queued; it is updated before the exchange
                // below runs.
                boundEntity.worldId = snapshot.dimensionId();
            }
            int currentEffectBitmask = getCurrentEffectBitmask();
            if (boundEntity.effectBitmask() != currentEffectBitmask) {
                packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), boundEntity.entityId(), currentEffectBitmask));
                boundEntity.effectBitmask = currentEffectBitmask;
            }
            packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), boundEntity.entityId(), new McProtocolTypes.Vector3((float) snapshot.x(), (float) snapshot.y(), (float) snapshot.z())));
            packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), boundEntity.entityId(), new McProtocolTypes.Vector2(0.0f, (float) snapshot.rotation())));
        }
        processPackets(client.exchange(packets));
        return client.isConnected();
    }

    /**
     * Returns the existing id without contacting the server when the name is already bound,
     * including a key binding. Otherwise it creates an entity, sends the follow-up settings in
     * initializeCreatedEntity, and records a non-network binding that destroyManagedEntities
     * removes on disconnect.
     */
    public synchronized OptionalInt createEntityForPlayer(class_3222 player) {
        BoundEntity existing = boundEntitiesByPlayerName.get(player.method_5477().getString());
        if (existing != null) {
            return OptionalInt.of(existing.entityId());
        }
        if (!client.isConnected()) {
            return OptionalInt.empty();
        }
        // The random request id picks this request's response out from the other packets in the
        // same exchange.
        String requestId = UUID.randomUUID().toString();
        McPackets.CreateEntityRequestPacket request = new McPackets.CreateEntityRequestPacket();
        request.RequestId = requestId;
        request.WorldId = getDimensionId(player);
        request.Name = player.method_5477().getString();
        request.Muted = false;
        request.Deafened = false;
        request.TalkBitmask = 0xFFFF;
        request.ListenBitmask = 0xFFFF;
        request.EffectBitmask = getCurrentEffectBitmask();
        request.Position = new McProtocolTypes.Vector3((float) player.method_23317(), (float) player.method_23320(), (float) player.method_23321());
        request.Rotation = new McProtocolTypes.Vector2(player.method_36455(), player.method_36454());
        for (McPackets.McApiPacket response : client.exchange(List.of(request))) {
            // Only the response carrying this request id counts. A matching response with a non-OK
            // code falls through, so the loop goes on and the method ends with empty. Every other
            // packet is treated as an event.
            if (response instanceof McPackets.CreateEntityResponsePacket created && requestId.equals(created.RequestId)) {
                if (created.ResponseCode == McProtocolEnums.CreateEntityResponseCode.OK) {
                    initializeCreatedEntity(created.Id, player);
                    boundEntitiesByPlayerName.put(player.method_5477().getString(), new BoundEntity(player.method_5477().getString(), created.Id, getDimensionId(player), getCurrentEffectBitmask(), false));
                    // Marks the name in the plugin's shared bind map, which bindPlayer and
                    // bindFakePlayer check first.
                    plugin.getPlayerBinds().put(player.method_5477().getString(), true);
                    registerIdentity(created.Id, player);
                    return OptionalInt.of(created.Id);
                }
            } else {
                processPackets(List.of(response));
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Not synchronized; relies on the concurrent map for the read.
     */
    public OptionalInt getBoundEntityId(String playerName) {
        BoundEntity entity = boundEntitiesByPlayerName.get(playerName);
        return entity == null ? OptionalInt.empty() : OptionalInt.of(entity.entityId());
    }

    /**
     * Drops a frame with an empty payload, a non-positive entity id, or no running worker. For an
     * accepted frame, the orderer is told about it and its metadata is queued under the entity id
     * and the low 16 bits of the timestamp before the audio is enqueued, so the return path can
     * find it. For example, timestamp 70000 is keyed as 4464.
     */
    @Override
    public void sendAudioFrame(VoiceAudioFrame frame) {
        if (!audioWorkerRunning.get() || frame.opusFrame().length == 0 || frame.source().voiceCraftEntityId() <= 0) {
            return;
        }
        AudioFrameKey key = new AudioFrameKey(frame.source().voiceCraftEntityId(), frame.timestamp() & 0xFFFF);
        returnOrderer.queued(frame);
        routedFrameMetadata.computeIfAbsent(key, ignored -> new ConcurrentLinkedQueue<>())
                .offer(new RoutedFrameMetadata(frame, System.nanoTime()));
        audioDebug.recordFrame("vc-in/from-" + frame.originAdapter(), frame.sequenceNumber(), frame.opusFrame().length);
        sendEntityAudio(frame.source().voiceCraftEntityId(), frame.timestamp(), frame.loudness(), frame.opusFrame());
    }

    /**
     * Clones the payload, so the caller may reuse its buffer once this returns. The timestamp is
     * cut to its low 16 bits; for example, 65536 becomes 0.
     */
    public void sendEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {
        if (!audioWorkerRunning.get() || opusFrame == null || opusFrame.length == 0) {
            return;
        }
        audioQueue.offer(new PendingAudioFrame(entityId, timestamp & 0xFFFF, loudness, opusFrame.clone()));
    }

    /**
     * Releases what the orderer still holds for this entity before the sinks hear that the stream
     * ended, so held frames are not delivered after the end notice.
     */
    public void sendEntityAudioEnd(int entityId, long sequenceNumber) {
        returnOrderer.flushEntity(entityId).forEach(this::deliverAudioFrame);
        for (VoiceCraftAudioSink sink : audioSinks) {
            sink.receiveEntityAudioEnd(entityId, sequenceNumber);
        }
        audioDebug.flushAll();
    }

    @Override
    public void registerAudioSink(VoiceCraftAudioSink sink) {
        if (sink != null && !audioSinks.contains(sink)) {
            audioSinks.add(sink);
        }
    }

    @Override
    public void unregisterAudioSink(VoiceCraftAudioSink sink) {
        audioSinks.remove(sink);
    }

    public void registerPlayerStateListener(VoiceCraftPlayerStateListener listener) {
        if (listener != null && !playerStateListeners.contains(listener)) {
            playerStateListeners.add(listener);
        }
    }

    public void registerIdentityListener(VoiceCraftIdentityListener listener) {
        if (listener != null && !identityListeners.contains(listener)) {
            identityListeners.add(listener);
        }
    }

    /**
     * state must not be null, since its playerId is read at once. Listeners are called on the
     * calling thread.
     */
    public void updatePlayerVoiceState(VoiceCraftPlayerState state) {
        playerVoiceStates.put(state.playerId(), state);
        for (VoiceCraftPlayerStateListener listener : playerStateListeners) {
            listener.playerVoiceStateUpdated(state);
        }
    }

    public Optional<VoiceCraftPlayerState> playerVoiceState(UUID playerId) {
        return Optional.ofNullable(playerVoiceStates.get(playerId));
    }

    /**
     * Returns an immutable copy, so callers can iterate while identities change.
     */
    public Collection<VoiceCraftEntityIdentity> entityIdentities() {
        return List.copyOf(entityIdentities.values());
    }

    public Optional<VoiceCraftEntityIdentity> entityIdentity(int entityId) {
        return Optional.ofNullable(entityIdentities.get(entityId));
    }

    @Override
    public synchronized Optional<VoiceAudioSource> getOrCreateVirtualEntity(VoiceAudioSource source, String origin) {
        if (source.voiceCraftEntityId() > 0) {
            return Optional.of(source);
        }
        Integer existing = virtualEntitiesByStreamId.get(source.streamId());
        if (existing != null) {
            return Optional.of(source.withVoiceCraftEntityId(existing));
        }
        if (!client.isConnected()) {
            return Optional.empty();
        }

        String requestId = UUID.randomUUID().toString();
        McPackets.CreateEntityRequestPacket request = new McPackets.CreateEntityRequestPacket();
        request.RequestId = requestId;
        for (McPackets.McApiPacket response : client.exchange(List.of(request))) {
            // A matching response with a non-OK code fails this test and is processed like any
            // event; the method then ends with empty.
            if (response instanceof McPackets.CreateEntityResponsePacket created
                    && requestId.equals(created.RequestId)
                    && created.ResponseCode == McProtocolEnums.CreateEntityResponseCode.OK) {
                List<McPackets.McApiPacket> packets = new ArrayList<>();
                // A blank category falls back to a fixed label.
                packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), created.Id, source.category().isBlank() ? "Voice add-on" : source.category()));
                packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), created.Id, "Bridged from " + origin));
                packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), created.Id, source.worldId()));
                packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), created.Id,
                        source.type() == VoiceAudioSourceType.DIRECT || source.type() == VoiceAudioSourceType.BROADCAST
                                ? 0 : getCurrentEffectBitmask()));
                packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), created.Id,
                        new McProtocolTypes.Vector3((float) source.x(), (float) source.y(), (float) source.z())));
                processPackets(client.exchange(packets));
                virtualEntitiesByStreamId.put(source.streamId(), created.Id);
                return Optional.of(source.withVoiceCraftEntityId(created.Id));
            }
            processPackets(List.of(response));
        }
        return Optional.empty();
    }

    /**
     * Claims the pending network entity announced under bindingKey and sets it up as this player.
     * A name already marked as bound returns true without using the key. If the key is unknown,
     * one ping is exchanged to pick up creation events that arrived since the last exchange, and
     * the lookup is retried once.
     */
    public synchronized boolean bindPlayer(int bindingKey, class_3222 player) {
        if (!client.isConnected()) {
            return false;
        }
        String playerName = player.method_5477().getString();
        if (Boolean.TRUE.equals(plugin.getPlayerBinds().getOrDefault(playerName, false))) {
            return true;
        }
        PendingEntity pendingEntity = unboundEntitiesByKey.get(bindingKey);
        if (pendingEntity == null) {
            processPackets(client.exchange(List.of(new McPackets.PingRequestPacket())));
            pendingEntity = unboundEntitiesByKey.get(bindingKey);
        }
        if (pendingEntity == null) {
            return false;
        }
        // The entry leaves both pending maps before setup, so the key cannot be claimed twice,
        // even if the exchange below drops the connection.
        unboundEntitiesByKey.remove(pendingEntity.bindingKey());
        unboundEntitiesById.remove(pendingEntity.entityId());

        List<McPackets.McApiPacket> packets = new ArrayList<>();
        packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), pendingEntity.entityId(), playerName));
        packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), pendingEntity.entityId(), "Bound to player " + playerName));
        packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), pendingEntity.entityId(), getDimensionId(player)));
        packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), pendingEntity.entityId(), getCurrentEffectBitmask()));
        packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector3((float) player.method_23317(), (float) player.method_23320(), (float) player.method_23321())));
        packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector2(player.method_36455(), player.method_36454())));
        processPackets(client.exchange(packets));
        if (!client.isConnected()) {
            return false;
        }
        // networkEntity is true here because the server created this entity.
        // destroyManagedEntities and destroyManagedEntityForPlayer therefore leave it in place.
        boundEntitiesByPlayerName.put(playerName, new BoundEntity(playerName, pendingEntity.entityId(), getDimensionId(player), getCurrentEffectBitmask(), true));
        plugin.getPlayerBinds().put(playerName, true);
        registerIdentity(pendingEntity.entityId(), player);
        return true;
    }

    /**
     * Same flow as bindPlayer, but for a name with no live player object. The entity gets an empty
     * world id, the origin position and zero rotation. No identity is registered, since there is
     * no UUID to pair with it.
     */
    public synchronized boolean bindFakePlayer(int bindingKey, String name) {
        if (!client.isConnected()) {
            return false;
        }
        if (Boolean.TRUE.equals(plugin.getPlayerBinds().getOrDefault(name, false))) {
            return true;
        }
        PendingEntity pendingEntity = unboundEntitiesByKey.get(bindingKey);
        if (pendingEntity == null) {
            processPackets(client.exchange(List.of(new McPackets.PingRequestPacket())));
            pendingEntity = unboundEntitiesByKey.get(bindingKey);
        }
        if (pendingEntity == null) {
            return false;
        }
        unboundEntitiesByKey.remove(pendingEntity.bindingKey());
        unboundEntitiesById.remove(pendingEntity.entityId());

        List<McPackets.McApiPacket> packets = new ArrayList<>();
        packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), pendingEntity.entityId(), name));
        packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), pendingEntity.entityId(), "Bound to fake player " + name));
        packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), pendingEntity.entityId(), ""));
        packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), pendingEntity.entityId(), getCurrentEffectBitmask()));
        packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector3(0.0f, 0.0f, 0.0f)));
        packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), pendingEntity.entityId(), new McProtocolTypes.Vector2(0.0f, 0.0f)));
        processPackets(client.exchange(packets));
        if (!client.isConnected()) {
            return false;
        }
        boundEntitiesByPlayerName.put(name, new BoundEntity(name, pendingEntity.entityId(), "", getCurrentEffectBitmask(), true));
        plugin.getPlayerBinds().put(name, true);
        return true;
    }

    /**
     * Local bookkeeping is cleared first, whether or not a destroy request can be sent. The
     * destroy goes out only when a binding existed and the client is connected. Unlike
     * destroyManagedEntityForPlayer, it also destroys entities claimed with a key.
     */
    public synchronized void unbindPlayer(class_3222 player) {
        BoundEntity boundEntity = boundEntitiesByPlayerName.remove(player.method_5477().getString());
        plugin.getPlayerBinds().remove(player.method_5477().getString());
        if (boundEntity != null) {
            unregisterIdentity(boundEntity.entityId());
        }
        if (boundEntity == null || !client.isConnected()) {
            return;
        }
        McPackets.DestroyEntityRequestPacket packet = new McPackets.DestroyEntityRequestPacket();
        packet.RequestId = UUID.randomUUID().toString();
        packet.Id = boundEntity.entityId();
        processPackets(client.exchange(List.of(packet)));
    }

    /**
     * Dispatches by packet type. Event wrappers are unwrapped recursively, accept and deny
     * acknowledgements are skipped, creation, destruction and audio events update state, and any
     * other type is dropped. Callers hold the object lock, because the handlers touch the plain
     * pending maps. handleNetworkEntityCreated runs its own exchange and recurses back here.
     */
    private void processPackets(List<McPackets.McApiPacket> packets) {
        for (McPackets.McApiPacket packet : packets) {
            if (packet instanceof McPackets.EventRequestPacket eventRequest) {
                if (eventRequest.Event != null) {
                    processPackets(List.of(eventRequest.Event));
                }
                continue;
            }
            if (packet instanceof McPackets.AcceptResponsePacket || packet instanceof McPackets.DenyResponsePacket) {
                continue;
            }
            if (packet instanceof McPackets.OnNetworkEntityCreatedPacket createdPacket) {
                handleNetworkEntityCreated(createdPacket);
            } else if (packet instanceof McPackets.OnEntityDestroyedPacket destroyedPacket) {
                handleEntityDestroyed(destroyedPacket.Id);
            } else if (packet instanceof McPackets.OnEntityAudioDataReceivedPacket audioPacket) {
                handleEntityAudio(audioPacket);
            }
        }
    }

    /**
     * Tears down only bindings this class created; a binding claimed with a key survives, and so
     * does its remote entity.
     */
    public synchronized void destroyManagedEntityForPlayer(class_3222 player) {
        BoundEntity entity = boundEntitiesByPlayerName.get(player.method_5477().getString());
        if (entity != null && !entity.networkEntity()) {
            unbindPlayer(player);
        }
    }

    /**
     * Each returned packet takes the oldest metadata queued under its entity id and timestamp. A
     * matched packet keeps the original route, origin, source, audience and sequence number, takes
     * the returned timestamp, loudness and data, and goes through the orderer. An unmatched packet
     * gets a fresh proximity frame and is delivered at once.
     */
    private void handleEntityAudio(McPackets.OnEntityAudioDataReceivedPacket packet) {
        if (packet.Data == null || packet.Data.length == 0) {
            return;
        }
        AudioFrameKey key = new AudioFrameKey(packet.Id, packet.Timestamp);
        ConcurrentLinkedQueue<RoutedFrameMetadata> queue = routedFrameMetadata.get(key);
        RoutedFrameMetadata metadata = queue == null ? null : queue.poll();
        VoiceAudioFrame frame = metadata == null ? null : metadata.frame();
        // Drops the emptied queue so the map does not grow with each timestamp. The two-argument
        // remove deletes the mapping only if it still points at this queue.
        if (queue != null && queue.isEmpty()) {
            routedFrameMetadata.remove(key, queue);
        }
        if (frame == null) {
            audioDebug.recordCorrelation("vc-return/unmatched", false, 0);
            UUID playerId = playerIdForEntity(packet.Id);
            // With no bound online player, the source is a generic entity with a random id. The
            // sequence number is the timestamp read as unsigned; for example, -1 becomes
            // 4294967295.
            VoiceAudioSource source = playerId == null
                    ? new VoiceAudioSource(UUID.randomUUID(), VoiceAudioSourceType.ENTITY, packet.Id, null, null, "", 0, 0, 0, proximityDistance, "", false)
                    : VoiceAudioSource.player(packet.Id, playerId, proximityDistance);
            frame = new VoiceAudioFrame(UUID.randomUUID(), "voicecraft", source, VoiceAudioAudience.PROXIMITY,
                    Integer.toUnsignedLong(packet.Timestamp), packet.Timestamp, packet.FrameLoudness, packet.Data);
        } else {
            audioDebug.recordCorrelation("vc-return/to-" + frame.originAdapter(), true,
                    System.nanoTime() - metadata.queuedNanos());
            frame = new VoiceAudioFrame(frame.routeId(), frame.originAdapter(), frame.source(), frame.audience(),
                    frame.sequenceNumber(), packet.Timestamp, packet.FrameLoudness, packet.Data);
        }
        audioDebug.recordFrame("vc-return/to-" + frame.originAdapter(), frame.sequenceNumber(), packet.Data.length);
        if (metadata == null) {
            deliverAudioFrame(frame);
        } else {
            // The orderer may release zero, one or several frames, in the order they were queued.
            returnOrderer.returned(frame).forEach(this::deliverAudioFrame);
        }
    }

    /**
     * Sinks run on whichever thread processed the packets or called sendEntityAudioEnd, in the
     * order they registered.
     */
    private void deliverAudioFrame(VoiceAudioFrame frame) {
        audioDebug.recordFrame("vc-ordered/to-" + frame.originAdapter(), frame.sequenceNumber(), frame.opusFrame().length);
        for (VoiceCraftAudioSink sink : audioSinks) {
            sink.receiveAudioFrame(frame);
        }
    }

    /**
     * compareAndSet makes a second call a no-op while a worker runs. The daemon flag keeps this
     * thread from holding the JVM open.
     */
    private void startAudioWorker() {
        if (!audioWorkerRunning.compareAndSet(false, true)) {
            return;
        }
        audioWorkerThread = new Thread(this::runAudioWorker, "VoiceCraft.Java-AudioBridge");
        audioWorkerThread.setDaemon(true);
        audioWorkerThread.start();
    }

    /**
     * Whether or not a worker was running, the queue, pending metadata and orderer are cleared, so
     * no frame from the old session is sent or matched later. The interrupt wakes the worker from
     * its poll; with the flag now false, it would also leave after the next poll timeout.
     */
    private void stopAudioWorker() {
        if (!audioWorkerRunning.getAndSet(false)) {
            audioQueue.clear();
            routedFrameMetadata.clear();
            returnOrderer.clear();
            return;
        }
        Thread worker = audioWorkerThread;
        audioWorkerThread = null;
        if (worker != null) {
            worker.interrupt();
        }
        audioQueue.clear();
        routedFrameMetadata.clear();
        returnOrderer.clear();
    }

    /**
     * Waits up to 20 ms for a frame so the running flag is checked again regularly, then takes
     * whatever else is queued. A runtime failure is logged and the loop goes on. An interrupt
     * restores the flag and ends the thread.
     */
    private void runAudioWorker() {
        while (audioWorkerRunning.get()) {
            try {
                PendingAudioFrame first = audioQueue.poll(20, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                // Send up to 64 queued frames in one exchange
                List<PendingAudioFrame> frames = new ArrayList<>();
                frames.add(first);
                // 63 here plus the polled frame gives the cap. For example, with 100 frames
                // waiting, this batch takes 64 and the next poll starts on the remaining 36.
                audioQueue.drainTo(frames, 63);
                sendAudioBatch(frames);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                break;
            } catch (RuntimeException exception) {
                plugin.Logger.warn("VoiceCraft audio worker failed: " + exception.getMessage());
            }
        }
    }

    /**
     * Frames taken while disconnected are discarded. The exchange runs without the object lock, so
     * it does not wait behind synchronized session calls. The replies are processed under the
     * lock, because processPackets changes maps guarded by it.
     */
    private void sendAudioBatch(List<PendingAudioFrame> frames) {
        if (!client.isConnected() || frames.isEmpty()) {
            return;
        }
        List<McPackets.McApiPacket> packets = new ArrayList<>(frames.size());
        for (PendingAudioFrame frame : frames) {
            McPackets.EntityAudioRequestPacket packet = new McPackets.EntityAudioRequestPacket();
            packet.Id = frame.entityId();
            packet.Timestamp = frame.timestamp();
            packet.FrameLoudness = frame.loudness();
            packet.Length = frame.opusFrame().length;
            packet.Data = frame.opusFrame();
            packets.add(packet);
        }
        long startedNanos = System.nanoTime();
        List<McPackets.McApiPacket> responses = client.exchange(packets);
        // Records the batch size, the backlog still queued, the exchange time and how many audio
        // packets came back.
        audioDebug.recordBatch("vc-exchange", frames.size(), audioQueue.size(),
                System.nanoTime() - startedNanos, countAudioResponses(responses));
        synchronized (this) {
            processPackets(responses);
        }
    }

    /**
     * Counts audio events, looking inside event wrappers recursively the same way processPackets
     * unwraps them.
     */
    private static int countAudioResponses(List<McPackets.McApiPacket> packets) {
        int count = 0;
        for (McPackets.McApiPacket packet : packets) {
            if (packet instanceof McPackets.OnEntityAudioDataReceivedPacket) {
                count++;
            } else if (packet instanceof McPackets.EventRequestPacket event && event.Event != null) {
                count += countAudioResponses(List.of(event.Event));
            }
        }
        return count;
    }

    /**
     * Linear scan of the bound entities. Returns null when there is no server, no binding for the
     * id, or the lookup of the bound name finds no player.
     */
    private UUID playerIdForEntity(int entityId) {
        if (plugin.getServer() == null) {
            return null;
        }
        for (BoundEntity bound : boundEntitiesByPlayerName.values()) {
            if (bound.entityId() == entityId) {
                class_3222 player = plugin.getServer().method_3760().method_14566(bound.playerName());
                return player == null ? null : player.method_5667();
            }
        }
        return null;
    }

    /**
     * Each new network entity gets a fresh binding key and goes into both pending maps. It is then
     * given a placeholder name, an empty world and a description carrying the key. Its replies go
     * back through processPackets, so this can recurse if more entities are announced.
     */
    private void handleNetworkEntityCreated(McPackets.OnNetworkEntityCreatedPacket packet) {
        PendingEntity pendingEntity = new PendingEntity(packet.Id);
        int bindingKey = nextBindingKey();
        pendingEntity.bindingKey = bindingKey;
        unboundEntitiesByKey.put(bindingKey, pendingEntity);
        unboundEntitiesById.put(pendingEntity.entityId(), pendingEntity);

        List<McPackets.McApiPacket> packets = new ArrayList<>();
        packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), pendingEntity.entityId(), "New Client"));
        packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), pendingEntity.entityId(), ""));
        packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), pendingEntity.entityId(), "Welcome! Your binding key is " + bindingKey));
        processPackets(client.exchange(packets));
    }

    /**
     * Clears the id from the pending maps, from every binding along with its bind flag, and from
     * the identities. An unknown id changes nothing.
     */
    private void handleEntityDestroyed(int entityId) {
        PendingEntity pendingEntity = unboundEntitiesById.remove(entityId);
        if (pendingEntity != null) {
            unboundEntitiesByKey.remove(pendingEntity.bindingKey());
        }
        // removeIf on the concurrent map's values view removes the matching entries from the map
        // itself.
        boundEntitiesByPlayerName.values().removeIf(bound -> {
            boolean remove = bound.entityId() == entityId;
            if (remove) {
                plugin.getPlayerBinds().remove(bound.playerName());
            }
            return remove;
        });
        unregisterIdentity(entityId);
    }

    /**
     * Replaces any identity already stored for this id and notifies the listeners on every call.
     */
    private void registerIdentity(int entityId, class_3222 player) {
        VoiceCraftEntityIdentity identity = new VoiceCraftEntityIdentity(entityId, player.method_5667());
        entityIdentities.put(entityId, identity);
        for (VoiceCraftIdentityListener listener : identityListeners) {
            listener.entityIdentityRegistered(identity);
        }
    }

    /**
     * Listeners hear only about identities that were actually present.
     */
    private void unregisterIdentity(int entityId) {
        VoiceCraftEntityIdentity identity = entityIdentities.remove(entityId);
        if (identity == null) {
            return;
        }
        for (VoiceCraftIdentityListener listener : identityListeners) {
            listener.entityIdentityUnregistered(identity);
        }
    }

    /**
     * Follow-up settings for an entity just created in createEntityForPlayer, sent in one
     * exchange. The description is set only here.
     */
    private void initializeCreatedEntity(int entityId, class_3222 player) {
        List<McPackets.McApiPacket> packets = new ArrayList<>();
        packets.add(stringPacket(new McPackets.SetEntityNameRequestPacket(), entityId, player.method_5477().getString()));
        packets.add(stringPacket(new McPackets.SetEntityDescriptionRequestPacket(), entityId, "Fabric client " + player.method_5477().getString()));
        packets.add(stringPacket(new McPackets.SetEntityWorldIdRequestPacket(), entityId, getDimensionId(player)));
        packets.add(intPacket(new McPackets.SetEntityEffectBitmaskRequestPacket(), entityId, getCurrentEffectBitmask()));
        packets.add(vector3Packet(new McPackets.SetEntityPositionRequestPacket(), entityId, new McProtocolTypes.Vector3((float) player.method_23317(), (float) player.method_23320(), (float) player.method_23321())));
        packets.add(vector2Packet(new McPackets.SetEntityRotationRequestPacket(), entityId, new McProtocolTypes.Vector2(player.method_36455(), player.method_36454())));
        processPackets(client.exchange(packets));
    }

    /**
     * Clears all effects, then installs the proximity effect on bit 1 with a range of 0 to
     * proximityDistance and a wet mix of 1 or 0 set by voiceEffects. Both packets go in one
     * exchange, in that order.
     */
    private void applyGlobalSettings() {
        McPackets.ClearEffectsRequestPacket clear = new McPackets.ClearEffectsRequestPacket();
        McPackets.ProximityEffect effect = new McPackets.ProximityEffect();
        effect.MinRange = 0.0f;
        effect.MaxRange = proximityDistance;
        effect.WetDry = voiceEffects ? 1.0f : 0.0f;
        McPackets.SetEffectRequestPacket proximity = new McPackets.SetEffectRequestPacket();
        proximity.Bitmask = EFFECT_BITMASK_PROXIMITY;
        proximity.Effect = effect;
        processPackets(client.exchange(List.of(clear, proximity)));
    }

    /**
     * Resets everything tied to one session, including the plugin's shared bind map. Unregistering
     * identities while iterating the key set works because ConcurrentHashMap views allow removal
     * during iteration. Sinks, listeners and stored voice states are kept.
     */
    private void clearSessionState() {
        unboundEntitiesByKey.clear();
        unboundEntitiesById.clear();
        boundEntitiesByPlayerName.clear();
        routedFrameMetadata.clear();
        virtualEntitiesByStreamId.clear();
        entityIdentities.keySet().forEach(this::unregisterIdentity);
        plugin.getPlayerBinds().clear();
    }

    /**
     * Builds one exchange that destroys every binding this class created and leaves key bindings
     * alone. Does nothing when offline or when there is nothing to destroy.
     */
    private void destroyManagedEntities() {
        if (!client.isConnected()) {
            return;
        }
        List<McPackets.McApiPacket> packets = new ArrayList<>();
        for (BoundEntity boundEntity : boundEntitiesByPlayerName.values()) {
            if (!boundEntity.networkEntity()) {
                McPackets.DestroyEntityRequestPacket packet = new McPackets.DestroyEntityRequestPacket();
                packet.RequestId = UUID.randomUUID().toString();
                packet.Id = boundEntity.entityId();
                packets.add(packet);
            }
        }
        if (!packets.isEmpty()) {
            processPackets(client.exchange(packets));
        }
    }

    // Picks an unused five-digit binding key
    private int nextBindingKey() {
        // nextInt(90000) gives 0 to 89999, so keys run from 10000 to 99999. A draw that matches a
        // pending key is drawn again.
        int bindingKey = 10000 + random.nextInt(90000);
        while (unboundEntitiesByKey.containsKey(bindingKey)) {
            bindingKey = 10000 + random.nextInt(90000);
        }
        return bindingKey;
    }

    /**
     * 1 when proximity is on, otherwise 0. tick compares this value against each binding to spot a
     * toggle.
     */
    private int getCurrentEffectBitmask() {
        return proximityToggle ? EFFECT_BITMASK_PROXIMITY : 0;
    }

    private String getDimensionId(class_3222 player) {
        return FabricMinecraftCompat.dimensionId(player);
    }

    /**
     * Each helper fills Id and Value on the packet it is given and returns it, so packets can be
     * built inline while adding them to a list.
     */
    private static McPackets.SetEntityNameRequestPacket stringPacket(McPackets.SetEntityNameRequestPacket packet, int entityId, String value) {
        packet.Id = entityId;
        packet.Value = value;
        return packet;
    }

    private static McPackets.SetEntityDescriptionRequestPacket stringPacket(McPackets.SetEntityDescriptionRequestPacket packet, int entityId, String value) {
        packet.Id = entityId;
        packet.Value = value;
        return packet;
    }

    private static McPackets.SetEntityWorldIdRequestPacket stringPacket(McPackets.SetEntityWorldIdRequestPacket packet, int entityId, String value) {
        packet.Id = entityId;
        packet.Value = value;
        return packet;
    }

    private static McPackets.SetEntityEffectBitmaskRequestPacket intPacket(McPackets.SetEntityEffectBitmaskRequestPacket packet, int entityId, int value) {
        packet.Id = entityId;
        packet.Value = value;
        return packet;
    }

    private static McPackets.SetEntityPositionRequestPacket vector3Packet(McPackets.SetEntityPositionRequestPacket packet, int entityId, McProtocolTypes.Vector3 value) {
        packet.Id = entityId;
        packet.Value = value;
        return packet;
    }

    private static McPackets.SetEntityRotationRequestPacket vector2Packet(McPackets.SetEntityRotationRequestPacket packet, int entityId, McProtocolTypes.Vector2 value) {
        packet.Id = entityId;
        packet.Value = value;
        return packet;
    }

    /**
     * A network entity waiting to be claimed. bindingKey stays 0 until handleNetworkEntityCreated
     * assigns it.
     */
    private static final class PendingEntity {

        private final int entityId;
        private int bindingKey;

        private PendingEntity(int entityId) {
            this.entityId = entityId;
        }

        private int entityId() {
            return entityId;
        }

        private int bindingKey() {
            return bindingKey;
        }
    }

    /**
     * Mutable: tick updates worldId and effectBitmask in place to remember what was last sent, so
     * the map holds the live objects.
     */
    private static final class BoundEntity {

        private final String playerName;
        private final int entityId;
        private String worldId;
        private int effectBitmask;
        /**
         * True when the entity was claimed with a key after the server announced it; false when
         * this class created it.
         */
        private final boolean networkEntity;

        private BoundEntity(String playerName, int entityId, String worldId, int effectBitmask, boolean networkEntity) {
            this.playerName = playerName;
            this.entityId = entityId;
            this.worldId = worldId;
            this.effectBitmask = effectBitmask;
            this.networkEntity = networkEntity;
        }

        private String playerName() {
            return playerName;
        }

        private int entityId() {
            return entityId;
        }

        private String worldId() {
            return worldId;
        }

        private int effectBitmask() {
            return effectBitmask;
        }

        private boolean networkEntity() {
            return networkEntity;
        }
    }

    /**
     * Record equality on both ints makes it usable as a map key. The timestamp holds the 16-bit
     * value.
     */
    private record AudioFrameKey(int entityId, int timestamp) {
    }

    /**
     * queuedNanos is the time the frame was queued, used for the round-trip latency recorded on a
     * match.
     */
    private record RoutedFrameMetadata(VoiceAudioFrame frame, long queuedNanos) {
    }

    /**
     * opusFrame is the copy made in sendEntityAudio.
     */
    private record PendingAudioFrame(int entityId, int timestamp, float loudness, byte[] opusFrame) {
    }
}
