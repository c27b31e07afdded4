/*
 * Bridges Simple Voice Chat server events and the VoiceCraft session manager in both directions.
 * Microphone packets from players whose primary endpoint is this adapter become proximity audio
 * frames, and other sound packets bound for a player become frames addressed only to that
 * receiver; the original events are cancelled. Frames and audio-end signals coming back from the
 * session manager are re-sent as Simple Voice Chat packets to online players whose primary
 * endpoint is this adapter, with a thread-local flag keeping those packets from being captured
 * again. Endpoint, player-state and identity callbacks set connected and disabled flags on the
 * voice chat connection of players without the mod installed. The sink and listeners are
 * registered once, from initialize or the first player connect or disconnect that finds a session
 * manager.
 */
package team.avion.fabric.adapters.simplevoicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_3222;

import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioDebugMetrics;
import team.avion.adapter.VoiceAudioEndDebouncer;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceAudioSourceType;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.adapter.VoiceEndpointListener;
import team.avion.adapter.VoiceEndpointState;
import team.avion.fabric.VoiceCraftJava;
import team.avion.fabric.utils.FabricMinecraftCompat;

/**
 * One instance acts as plugin, audio sink and listener, so the state below is shared between voice
 * chat event threads and tasks run on the server thread.
 */
@ForgeVoicechatPlugin
public final class FabricSimpleVoiceChatBridge implements VoicechatPlugin, VoiceCraftAudioSink, VoiceEndpointListener,
        VoiceCraftPlayerStateListener, VoiceCraftIdentityListener {
    /**
     * Adapter id used as the endpoint-registry key, as the origin of captured frames and in
     * primary or connected checks.
     */
    private static final String ID = "simple-voice-chat";

    /**
     * Per-player counters used only when the sequence number cannot be read from a microphone
     * packet; entries are created lazily and removed on disconnect.
     */
    private final Map<UUID, AtomicLong> fallbackSequences = new ConcurrentHashMap<>();
    /**
     * Outgoing sequence counters, keyed by source stream id for audio frames and by player id for
     * audio ends; each starts at 0.
     */
    private final Map<UUID, AtomicLong> outputSequences = new ConcurrentHashMap<>();
    /**
     * Makes ensureSink register at most once, even when called from several threads.
     */
    private final AtomicBoolean sinkRegistered = new AtomicBoolean();
    /**
     * True only while this bridge is sending packets in receiveAudioFrame or receiveEntityAudioEnd.
     * Packet events raised on this thread during that time are skipped, so injected audio is not
     * captured a second time.
     */
    private final ThreadLocal<Boolean> injecting = ThreadLocal.withInitial(() -> false);
    /**
     * Delays each player's end-of-stream signal; a new non-empty packet or a disconnect cancels
     * the pending end.
     */
    private final VoiceAudioEndDebouncer<UUID> audioEnds = new VoiceAudioEndDebouncer<>("VoiceCraft-SVC-AudioEnd");
    /**
     * Records frames and ends and writes them through debugLog only while config.debug is true.
     */
    private final VoiceAudioDebugMetrics audioDebug = new VoiceAudioDebugMetrics(
            FabricSimpleVoiceChatBridge::debugEnabled,
            FabricSimpleVoiceChatBridge::debugLog);
    /**
     * Set only when initialize receives the server API; the outbound paths and
     * setProjectedConnection do nothing while it is null.
     */
    private VoicechatServerApi api;

    @Override
    public String getPluginId() {
        return "voicecraft_java_bridge";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only the server API can send packets, so any other API leaves the bridge idle.
        if (!(api instanceof VoicechatServerApi serverApi))
            return;
        this.api = serverApi;
        // If the session manager is not ready yet, registration is retried on the next player
        // connect or disconnect.
        ensureSink(VoiceCraftJava.getInstance());
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(PlayerConnectedEvent.class, this::connected, -10000);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::disconnected, -10000);
        registration.registerEvent(PlayerStateChangedEvent.class, this::playerStateChanged, -10000);
        registration.registerEvent(MicrophonePacketEvent.class, this::microphone, -10000);
        registration.registerEvent(EntitySoundPacketEvent.class, this::entitySound, -10000);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::locationalSound, -10000);
        registration.registerEvent(StaticSoundPacketEvent.class, this::staticSound, -10000);
    }

    /**
     * Registers the player as an endpoint of this adapter once the player is found on the server.
     */
    private void connected(PlayerConnectedEvent event) {
        var plugin = VoiceCraftJava.getInstance();
        ensureSink(plugin);
        if (!enabled(plugin)) return;
        UUID id = event.getConnection().getPlayer().getUuid();
        // The player lookup and connect run later on the server thread; if the player is no longer
        // online, nothing is registered.
        runServer(plugin, () -> player(plugin, id)
                .ifPresent(p -> plugin.getVoiceEndpointRegistry().connect(ID, p)));
    }

    /**
     * The cleanup below runs even when the adapter is disabled, so pending ends and counters do
     * not outlive the player.
     */
    private void disconnected(PlayerDisconnectedEvent event) {
        var plugin = VoiceCraftJava.getInstance();
        ensureSink(plugin);
        UUID playerId = event.getPlayerUuid();
        audioEnds.cancel(playerId);
        // Drop the per-player sequence counters.
        fallbackSequences.remove(playerId);
        // Only output counters keyed by this player id are removed; counters keyed by a stream id
        // stay.
        outputSequences.remove(playerId);
        if (enabled(plugin)) plugin.getVoiceEndpointRegistry().disconnect(ID, playerId);
    }

    /**
     * Forwards Simple Voice Chat's disabled flag only for players connected through this adapter.
     */
    private void playerStateChanged(PlayerStateChangedEvent event) {
        var plugin = VoiceCraftJava.getInstance();
        if (!enabled(plugin) || !plugin.getVoiceEndpointRegistry().isConnected(event.getPlayerUuid(), ID))
            return;
        plugin.getSessionManager().updatePlayerVoiceState(
                new VoiceCraftPlayerState(event.getPlayerUuid(), event.isDisabled(), false));
    }

    /**
     * Handles captured microphone audio; every path past the early guards cancels the event, so
     * Simple Voice Chat never delivers the packet itself.
     */
    private void microphone(MicrophonePacketEvent event) {
        var plugin = VoiceCraftJava.getInstance();
        if (!enabled(plugin) || event.isCancelled() || injecting.get()
                || event.getSenderConnection() == null)
            return;
        UUID playerId = event.getSenderConnection().getPlayer().getUuid();
        // A player whose primary endpoint is another adapter has that adapter carry the voice, so
        // this packet is dropped.
        if (!plugin.getVoiceEndpointRegistry().isPrimary(playerId, ID)) {
            event.cancel();
            return;
        }
        Optional<class_3222> player = player(plugin, playerId);
        // The bound entity is looked up by player name; with no online player or no binding, the
        // packet is dropped.
        OptionalInt entity = player.isEmpty() ? OptionalInt.empty()
                : plugin.getSessionManager().getBoundEntityId(player.get().method_5477().getString());
        var packet = event.getPacket();
        byte[] opus = packet.getOpusEncodedData();
        if (entity.isEmpty()) {
            event.cancel();
            return;
        }
        // The sequence is taken before the empty check so the audio end carries the sequence of
        // the packet that ended the stream.
        long seq = microphoneSequence(playerId, packet);
        if (opus == null || opus.length == 0) {
            // An empty microphone packet marks the end of the stream: schedule an audio end
            // with the same sequence instead of forwarding the empty packet.
            audioDebug.recordEnd("svc-in", "scheduled");
            // The task may run after a delay, so it fetches the plugin again and rechecks enabled;
            // it captures this packet's entity id and sequence.
            audioEnds.schedule(playerId, () -> {
                var current = VoiceCraftJava.getInstance();
                if (!enabled(current)) return;
                current.getSessionManager().sendEntityAudioEnd(entity.getAsInt(), seq);
                audioDebug.recordEnd("svc-in", "fired");
            });
            event.cancel();
            return;
        }
        // Audio resuming before the debounced end fires cancels it, so a short pause does not end
        // the stream.
        if (audioEnds.cancel(playerId)) {
            audioDebug.recordEnd("svc-in", "cancelled");
        }
        audioDebug.recordFrame("svc-in", seq, opus.length);
        // Hearing radius comes from config.voice.proximity-distance, defaulting to 30.
        var source = VoiceAudioSource.player(entity.getAsInt(), playerId,
                plugin.getConfig().getInt("config.voice.proximity-distance", 30));
        // The timestamp is the low 16 bits of the sequence: sequence 70000 gives 70000 & 0xFFFF =
        // 4464.
        plugin.getSessionManager().sendAudioFrame(new VoiceAudioFrame(UUID.randomUUID(), ID, source,
                VoiceAudioAudience.PROXIMITY, seq, (int) (seq & 0xFFFF), 1.0F, opus));
        event.cancel();
    }

    /**
     * If the sound's entity is an online player with a bound entity, the source is that player;
     * otherwise it is an ENTITY source keyed by the packet's channel id.
     */
    private void entitySound(EntitySoundPacketEvent event) {
        var packet = event.getPacket();
        var plugin = VoiceCraftJava.getInstance();
        if (!captureAllowed(plugin, event.isCancelled()))
            return;
        UUID receiver = receiver(event.getReceiverConnection());
        var source = player(plugin, packet.getEntityUuid())
                .flatMap(p -> {
                    var id = plugin.getSessionManager().getBoundEntityId(p.method_5477().getString());
                    return id.isPresent()
                            ? Optional.of(
                                    VoiceAudioSource.player(id.getAsInt(), p.method_5667(), packet.getDistance()))
                            : Optional.empty();
                })
                .orElse(new VoiceAudioSource(packet.getChannelId(), VoiceAudioSourceType.ENTITY, 0,
                        null, packet.getEntityUuid(), "", 0, 0, 0, packet.getDistance(), packet.getCategory(), false));
        capture(plugin, packet, source, receiver);
        // The event is cancelled even when capture drops the packet for a missing receiver or
        // empty audio.
        event.cancel();
    }

    private void locationalSound(LocationalSoundPacketEvent event) {
        var plugin = VoiceCraftJava.getInstance();
        if (!captureAllowed(plugin, event.isCancelled()))
            return;
        var packet = event.getPacket();
        UUID receiver = receiver(event.getReceiverConnection());
        // The world is the receiver's dimension, or empty when the receiver is not online.
        String world = player(plugin, receiver).map(FabricMinecraftCompat::dimensionId).orElse("");
        capture(plugin, packet, new VoiceAudioSource(packet.getChannelId(), VoiceAudioSourceType.POSITION, 0, null,
                null, world, packet.getPosition().getX(), packet.getPosition().getY(), packet.getPosition().getZ(),
                packet.getDistance(), packet.getCategory(), false), receiver);
        event.cancel();
    }

    private void staticSound(StaticSoundPacketEvent event) {
        var plugin = VoiceCraftJava.getInstance();
        if (!captureAllowed(plugin, event.isCancelled()))
            return;
        var packet = event.getPacket();
        // Static sounds become DIRECT sources with the packet's sender as player id and no
        // position or distance.
        capture(plugin, packet, new VoiceAudioSource(packet.getChannelId(), VoiceAudioSourceType.DIRECT, 0,
                packet.getSender(), null, "", 0, 0, 0, 0, packet.getCategory(), false),
                receiver(event.getReceiverConnection()));
        event.cancel();
    }

    /**
     * Shared capture path for entity, locational and static sounds.
     */
    private void capture(VoiceCraftJava plugin, SoundPacket packet, VoiceAudioSource source, UUID receiver) {
        byte[] opus = packet.getOpusEncodedData();
        if (receiver == null || opus == null || opus.length == 0)
            return;
        // Forward the opus payload as-is, addressed only to this packet's receiver.
        plugin.getSessionManager()
                .getOrCreateVirtualEntity(source, ID)
                .ifPresent(routed -> plugin.getSessionManager().sendAudioFrame(new VoiceAudioFrame(UUID.randomUUID(),
                        ID, routed, new VoiceAudioAudience(VoiceAudioAudience.Mode.INCLUDE, Set.of(receiver)),
                        packet.getSequenceNumber(), (int) (packet.getSequenceNumber() & 0xFFFF), 0, opus)));
    }

    @Override
    public void receiveAudioFrame(VoiceAudioFrame frame) {
        var plugin = VoiceCraftJava.getInstance();
        if (!enabled(plugin) || api == null || frame.opusFrame().length == 0)
            return;
        // Renumbers the frame on this bridge's own per-stream counter, so the output sequence does
        // not depend on how the origin numbered it.
        var audio = withOutputSequence(frame);
        audioDebug.recordFrame("svc-out/from-" + frame.originAdapter(), audio.sequenceNumber(), audio.opusFrame().length);
        // Set before sending so packet events raised on this thread are ignored by microphone and
        // captureAllowed.
        injecting.set(true);
        try {
            for (class_3222 player : plugin.getServer().method_3760().method_14571()) {
                UUID id = player.method_5667();
                // Skips players whose primary endpoint is another adapter, players the audience
                // excludes, and the speaking player.
                if (!plugin.getVoiceEndpointRegistry().isPrimary(id, ID) || !audio.audience()
                        .allows(id)
                        || audio.source().playerIdentity().map(id::equals).orElse(false))
                    continue;
                VoicechatConnection connection = api.getConnectionOf(id);
                if (connection != null && connection.isConnected() && !connection.isDisabled())
                    send(connection, audio);
            }
        } finally {
            // remove() drops this thread's value, so the next get() returns the initial false.
            injecting.remove();
        }
    }

    public void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {
        // Intentionally empty: audio is delivered through receiveAudioFrame.
    }

    /**
     * Sends an empty entity packet, the end-of-stream marker, to every online player whose primary
     * endpoint is this adapter, except the speaker; the audience is not checked here.
     */
    @Override
    public void receiveEntityAudioEnd(int entityId, long sequenceNumber) {
        var plugin = VoiceCraftJava.getInstance();
        if (!enabled(plugin) || api == null)
            return;
        var identity = plugin.getSessionManager().entityIdentity(entityId);
        if (identity.isEmpty())
            return;
        audioDebug.recordEnd("svc-out", "fired");
        // The end takes its sequence from the counter keyed by the speaker's player id, and uses
        // the full value, not the low 16 bits, as timestamp.
        long outSeq = nextOutputSequence(identity.get().playerId());
        var end = new VoiceAudioFrame(
                UUID.randomUUID(),
                "voicecraft",
                VoiceAudioSource.player(entityId, identity.get().playerId(),
                        plugin.getConfig().getInt("config.voice.proximity-distance", 30)),
                VoiceAudioAudience.PROXIMITY,
                outSeq,
                (int) outSeq,
                0.0F,
                new byte[0]);
        injecting.set(true);
        try {
            for (class_3222 player : plugin.getServer().method_3760().method_14571()) {
                UUID receiverId = player.method_5667();
                if (receiverId.equals(identity.get().playerId()) || !plugin.getVoiceEndpointRegistry().isPrimary(receiverId, ID))
                    continue;
                VoicechatConnection connection = api.getConnectionOf(receiverId);
                if (connection != null && connection.isConnected() && !connection.isDisabled())
                    send(connection, end);
            }
        } finally {
            injecting.remove();
        }
        // Flushes the collected debug metrics at each stream end.
        audioDebug.flushAll();
    }

    /**
     * Copies the frame with a new sequence; for example, the fifth frame on a stream gets sequence
     * 4 and timestamp 4.
     */
    private VoiceAudioFrame withOutputSequence(VoiceAudioFrame frame) {
        long seq = nextOutputSequence(frame.source().streamId());
        return new VoiceAudioFrame(frame.routeId(), frame.originAdapter(), frame.source(), frame.audience(), seq,
                (int) (seq & 0xFFFF), frame.loudness(), frame.opusFrame());
    }

    private long nextOutputSequence(UUID streamId) {
        // getAndIncrement returns the value before incrementing, so a new stream starts at 0.
        return outputSequences.computeIfAbsent(streamId, ignored -> new AtomicLong()).getAndIncrement();
    }

    /**
     * Reads the sequence number by building an entity sound packet from the microphone packet; if
     * the build throws, the per-player fallback counter is used.
     */
    private long microphoneSequence(UUID playerId, MicrophonePacket packet) {
        try {
            return packet.entitySoundPacketBuilder().build().getSequenceNumber();
        } catch (RuntimeException ignored) {
            return fallbackSequences.computeIfAbsent(playerId, key -> new AtomicLong()).getAndIncrement();
        }
    }

    /**
     * Schedules a sync of the player's connection flags on the server thread.
     */
    @Override public void endpointUpdated(VoiceEndpointState endpoint) {
        var plugin = VoiceCraftJava.getInstance();
        if (plugin == null) return;
        runServer(plugin, () -> syncProjectedConnection(plugin, endpoint));
    }

    @Override public void endpointRemoved(UUID playerId, String playerName) {
        var plugin = VoiceCraftJava.getInstance();
        if (plugin == null) return;
        // A removed endpoint leaves the player's voice chat connection disconnected and enabled.
        runServer(plugin, () -> setProjectedConnection(playerId, false, false));
    }

    @Override
    public void playerVoiceStateUpdated(VoiceCraftPlayerState state) {
        var plugin = VoiceCraftJava.getInstance();
        if (plugin == null) return;
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(state.playerId());
        // Only for players not connected through this adapter but with a registered entity
        // identity, so their connection mirrors VoiceCraft's disabled flag.
        if (endpoint == null || !endpoint.isConnectedThrough(ID))
            if (hasIdentity(plugin, state.playerId()))
                runServer(plugin, () -> setProjectedConnection(state.playerId(), true, state.voiceDisabled()));
    }

    @Override
    public void entityIdentityRegistered(VoiceCraftEntityIdentity identity) {
        var plugin = VoiceCraftJava.getInstance();
        if (plugin == null) return;
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        // A newly known identity marks the player connected if they are not already connected
        // through this adapter, with the stored disabled flag or false when no state is stored.
        if (endpoint == null || !endpoint.isConnectedThrough(ID))
            runServer(plugin, () -> {
                boolean disabled = plugin.getSessionManager().playerVoiceState(identity.playerId())
                        .map(VoiceCraftPlayerState::voiceDisabled).orElse(false);
                setProjectedConnection(identity.playerId(), true, disabled);
            });
    }

    @Override
    public void entityIdentityUnregistered(VoiceCraftEntityIdentity identity) {
        var plugin = VoiceCraftJava.getInstance();
        if (plugin == null) return;
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        // Only clears the connection once the player has no transports left.
        if (endpoint == null || endpoint.transports().isEmpty())
            runServer(plugin, () -> setProjectedConnection(identity.playerId(), false, false));
    }

    private void syncProjectedConnection(VoiceCraftJava plugin, VoiceEndpointState endpoint) {
        // Players connected through this adapter keep the flags the voice chat itself reports.
        if (endpoint.isConnectedThrough(ID)) return;
        boolean disabled = plugin.getSessionManager().playerVoiceState(endpoint.playerId())
                .map(VoiceCraftPlayerState::voiceDisabled).orElse(false);
        setProjectedConnection(endpoint.playerId(), true, disabled);
    }

    private void setProjectedConnection(UUID playerId, boolean connected, boolean disabled) {
        if (api == null) return;
        VoicechatConnection connection = api.getConnectionOf(playerId);
        // Connections with the mod installed are skipped; flags are set only for players without
        // it.
        if (connection == null || connection.isInstalled()) return;
        connection.setConnected(connected);
        connection.setDisabled(disabled);
    }

    private void send(VoicechatConnection connection, VoiceAudioFrame frame) {
        VoiceAudioSource source = frame.source();
        // The sender is the player id when present, otherwise the stream id, which also stands in
        // for the entity UUID when none is set. A blank category is sent as null.
        UUID sender = source.playerId() == null ? source.streamId() : source.playerId();
        String category = source.category().isBlank() ? null : source.category();
        // PLAYER and ENTITY become entity packets, POSITION becomes a locational packet, and
        // DIRECT and BROADCAST become static packets without position or distance.
        switch (source.type()) {
            case PLAYER, ENTITY -> api.sendEntitySoundPacketTo(connection,
                    api.createPacket().entitySoundPacketBuilder()
                            .channelId(source.streamId())
                            .sender(sender)
                            .entityUuid(source.minecraftEntityId() == null ? sender : source.minecraftEntityId())
                            .opusEncodedData(frame.opusFrame())
                            .sequenceNumber(frame.sequenceNumber())
                            .category(category)
                            .whispering(false)
                            .distance(source.distance())
                            .build());
            case POSITION -> api.sendLocationalSoundPacketTo(connection,
                    api.createPacket().locationalSoundPacketBuilder()
                            .channelId(source.streamId())
                            .sender(sender)
                            .position(api.createPosition(source.x(), source.y(), source.z()))
                            .opusEncodedData(frame.opusFrame())
                            .sequenceNumber(frame.sequenceNumber())
                            .category(category)
                            .distance(source.distance())
                            .build());
            case DIRECT, BROADCAST -> api.sendStaticSoundPacketTo(connection,
                    api.createPacket().staticSoundPacketBuilder()
                            .channelId(source.streamId())
                            .sender(sender)
                            .opusEncodedData(frame.opusFrame())
                            .sequenceNumber(frame.sequenceNumber())
                            .category(category)
                            .build());
        }
    }

    private boolean captureAllowed(VoiceCraftJava plugin, boolean cancelled) {
        // Capture needs the adapter enabled, an uncancelled event, and no send from this bridge in
        // progress on the current thread.
        return enabled(plugin) && !cancelled && !injecting.get();
    }

    private static boolean enabled(VoiceCraftJava plugin) {
        // Needs both the target capability and config.adapters.simple-voice-chat.enabled, which
        // defaults to false.
        return plugin != null && plugin.getTargetCapabilities().simpleVoiceChat() && plugin.getConfig()
                .getBoolean("config.adapters.simple-voice-chat.enabled", false);
    }

    private static boolean debugEnabled() {
        var plugin = VoiceCraftJava.getInstance();
        return plugin != null && plugin.getConfig().getBoolean("config.debug", false);
    }

    private static void debugLog(String message) {
        var plugin = VoiceCraftJava.getInstance();
        if (plugin != null) plugin.Logger.info(message);
    }

    private static Optional<class_3222> player(VoiceCraftJava plugin, UUID id) {
        // Returns empty for a null plugin, server or id, or when the player is not online.
        return plugin == null || plugin.getServer() == null || id == null ? Optional.empty()
                : Optional.ofNullable(plugin.getServer().method_3760().method_14602(id));
    }

    private static UUID receiver(VoicechatConnection connection) {
        return connection == null ? null : connection.getPlayer().getUuid();
    }

    private static void runServer(VoiceCraftJava plugin, Runnable task) {
        // With no server yet, the task is dropped rather than run later.
        if (plugin.getServer() != null)
            plugin.getServer().execute(task);
    }

    private void ensureSink(VoiceCraftJava plugin) {
        // compareAndSet lets only the first call that finds a session manager register; a call
        // with no plugin or session manager leaves the flag unset so a later call can retry.
        if (plugin == null || plugin.getSessionManager() == null || !sinkRegistered.compareAndSet(false, true))
            return;
        plugin.getSessionManager().registerAudioSink(this);
        plugin.getSessionManager().registerPlayerStateListener(this);
        plugin.getSessionManager().registerIdentityListener(this);
        plugin.getVoiceEndpointRegistry().registerListener(this);
        // Replays identities already registered, so players known before registration get their
        // connection flags set.
        plugin.getSessionManager().entityIdentities().forEach(this::entityIdentityRegistered);
    }

    private boolean hasIdentity(VoiceCraftJava plugin, UUID playerId) {
        // Linear scan over all registered identities.
        return plugin.getSessionManager().entityIdentities().stream().anyMatch(identity -> identity.playerId().equals(playerId));
    }
}
