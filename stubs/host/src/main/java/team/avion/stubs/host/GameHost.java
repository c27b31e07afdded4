// Stand-in for the game host: a Fabric dedicated server with Simple Voice Chat, driven by console
// lines, printing what Simple Voice Chat would send.
package team.avion.stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.maxhenkel.voicechat.api.*;
import de.maxhenkel.voicechat.api.events.*;
import de.maxhenkel.voicechat.api.packets.*;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;

public final class GameHost extends MinecraftServer implements VoicechatServerApi, EventRegistration {
    private static final long TICK = 50_000_000L;

    private final Path gameDir;
    private final PrintStream out;
    private final boolean simpleVoiceChat;
    private final Set<String> mods = new HashSet<>(List.of("minecraft", "fabricloader", "fabric-api"));
    private final Map<String, Object> entrypoints = new HashMap<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<Class<?>, List<Listener>> listeners = new ConcurrentHashMap<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> sequences = new HashMap<>();
    private final Map<String, UUID> soundStreams = new HashMap<>();
    private URLClassLoader loader;
    private Thread thread;
    private volatile boolean running;

    public GameHost(Path gameDir, PrintStream out, boolean simpleVoiceChatLoaded) {
        this.gameDir = gameDir;
        this.out = out;
        this.simpleVoiceChat = simpleVoiceChatLoaded;
        if (simpleVoiceChatLoaded) mods.add("voicechat");
    }

    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(List.of(args));
        boolean simpleVoiceChat = !options.remove("--no-voicechat");
        GameHost host = new GameHost(Path.of(options.isEmpty() ? "." : options.get(0)).toAbsolutePath(), System.out, simpleVoiceChat);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.run(line);
        host.stop();
        System.exit(0);
    }

    public void start() {
        for (var event : List.of(CommandRegistrationCallback.EVENT, ServerLifecycleEvents.SERVER_STARTED,
            ServerLifecycleEvents.SERVER_STOPPING, ServerTickEvents.END_SERVER_TICK)) event.clearListeners();
        new FabricLoader() {
            public Path getConfigDir() { return gameDir.resolve("config"); }
            public Path getGameDir() { return gameDir; }
            public boolean isModLoaded(String id) { return mods.contains(id); }
        };
        Map<String, Set<String>> points = new HashMap<>();
        safe(() -> discover(points));
        for (String name : points.getOrDefault("preLaunch", Set.of())) safe(() -> ((PreLaunchEntrypoint) entrypoint(name)).onPreLaunch());
        // Only the preLaunch, main and voicechat keys are run; Fabric also calls server entry
        // points on a dedicated server, and this host never calls them.
        for (String name : points.getOrDefault("main", Set.of())) safe(() -> ((ModInitializer) entrypoint(name)).onInitialize());
        running = true;
        FutureTask<Void> started = task(() -> {
            // This fires once, at start; Fabric fires it again whenever the server rebuilds its
            // commands, such as on /reload.
            safe(() -> CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
            }, class_2170.class_5364.field_25420));
            safe(() -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this));
            if (simpleVoiceChat) for (String name : points.getOrDefault("voicechat", Set.of())) safe(() -> {
                VoicechatPlugin plugin = (VoicechatPlugin) entrypoint(name);
                plugin.initialize(this);
                plugin.registerEvents(this);
            });
            out.println("Server started");
        });
        // Queued before the thread starts, so it runs before the first tick.
        tasks.add(started);
        thread = new Thread(() -> safe(this::loop), "Server thread");
        thread.start();
        await(started);
    }

    // Runs a console line on the server thread and waits until it is done.
    public void run(String line) {
        if (line.trim().equals("stop")) stop();
        else if (running) onServer(() -> {
            try {
                handle(line.trim());
            } catch (RuntimeException exception) {
                out.println("Bad line '" + line.trim() + "': " + exception);
            }
        });
    }

    public synchronized void stop() {
        if (!running) return;
        onServer(() -> {
            safe(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this));
            running = false;
        });
        try {
            thread.join();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * This always queues the task, even from the server thread; Minecraft's executor may run the
     * task at once when called on that thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Reads every fabric.mod.json on the class path and in mods/*.jar into entry point class names by key.
    private void discover(Map<String, Set<String>> points) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        List<URL> jars = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
            // Only jars lying directly in mods are read; Fabric also loads jars nested inside a
            // mod, and those stay invisible here.
            for (Path jar : stream) jars.add(jar.toUri().toURL());
        }
        loader = new URLClassLoader(jars.toArray(URL[]::new), GameHost.class.getClassLoader());
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String id = json.get("id").getAsString();
                Map<String, List<String>> found = new HashMap<>();
                if (json.has("entrypoints")) for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("entrypoints").entrySet()) {
                    // Each entry point is read as a plain string; Fabric also accepts objects with
                    // an adapter and a value, and here such an object makes the whole file count
                    // as invalid.
                    for (JsonElement name : key.getValue().getAsJsonArray()) found.computeIfAbsent(key.getKey(), k -> new ArrayList<>()).add(name.getAsString());
                }
                mods.add(id);
                found.forEach((key, names) -> points.computeIfAbsent(key, k -> new LinkedHashSet<>()).addAll(names));
            } catch (Exception exception) {
                // Fabric stops the launch on a malformed mod file; here that file is skipped and
                // the other mods still load.
                System.err.println("Skipping invalid mod " + url + ": " + exception);
            }
        }
    }

    private Object entrypoint(String name) throws Exception {
        Object instance = entrypoints.get(name);
        if (instance == null) entrypoints.put(name, instance = loader.loadClass(name).getDeclaredConstructor().newInstance());
        return instance;
    }

    // Runs queued tasks until the next tick is due, then ticks.
    private void loop() throws Exception {
        long next = System.nanoTime() + TICK;
        while (running) {
            for (Runnable task; (task = tasks.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) {
                safe(task::run);
            }
            if (running) safe(() -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this));
            next = Math.max(next + TICK, System.nanoTime());
        }
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        List<String> options = Arrays.asList(words);
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join(words[1], options.contains("op"), options.contains("svc"));
            case "leave" -> leave(player(words[1]));
            case "move" -> {
                class_3222 player = player(words[1]);
                player.x = Double.parseDouble(words[2]);
                player.y = Double.parseDouble(words[3]);
                player.z = Double.parseDouble(words[4]);
                if (words.length > 5) player.world = world(words[5]);
                if (words.length > 6) player.yaw = Float.parseFloat(words[6]);
                if (words.length > 7) player.pitch = Float.parseFloat(words[7]);
            }
            case "talk" -> {
                class_3222 player = player(words[1]);
                UUID id = player.method_5667();
                int bytes = Integer.parseInt(words[2]);
                Packet packet = new Packet(id, new byte[bytes], next(id.toString()));
                // The host fires this on the server thread; Simple Voice Chat raises microphone
                // events on its own network thread, so its listeners run off the server thread.
                if (fire(MicrophonePacketEvent.class, new SvcEvent(connections.get(id), packet, false))) {
                    out.println("svc delivers microphone from " + name(id) + " bytes=" + bytes);
                }
            }
            case "sound" -> {
                Class<? extends Event> type = switch (words[1]) {
                    case "entity" -> EntitySoundPacketEvent.class;
                    case "locational" -> LocationalSoundPacketEvent.class;
                    case "static" -> StaticSoundPacketEvent.class;
                    default -> throw new IllegalArgumentException("unknown sound kind " + words[1]);
                };
                class_3222 receiver = player(words[2]);
                int bytes = Integer.parseInt(words[3]);
                // Each kind is one stream from another plug-in, so its ids stay fixed.
                Packet packet = new Packet(soundStreams.computeIfAbsent(words[1], k -> UUID.randomUUID()), new byte[bytes], next(words[1]));
                packet.distance = 16;
                packet.position = createPosition(1, 2, 3);
                if (fire(type, new SvcEvent(connections.get(receiver.method_5667()), packet, false))) {
                    out.println("svc delivers " + words[1] + " to " + name(receiver.method_5667()) + " bytes=" + bytes);
                }
            }
            case "voice-off" -> {
                Connection connection = connections.get(player(words[1]).method_5667());
                connection.disabled = Boolean.parseBoolean(words[2]);
                fire(PlayerStateChangedEvent.class, new SvcEvent(connection, null, connection.disabled));
            }
            case "as" -> {
                Connection connection = connections.get(player(words[1]).method_5667());
                command(name(connection.player.method_5667()), connection.player, connection.level, line.split("\\s+", 3)[2]);
            }
            default -> command("Server", null, 4, line);
        }
    }

    private void join(String name, boolean op, boolean client) {
        if (method_3760().method_14566(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(name, id, world("minecraft:overworld"));
        player.y = 64;
        Connection connection = new Connection(player, client, op ? 4 : 0);
        connections.put(id, connection);
        method_3760().method_14571().add(player);
        out.println(name + " joined");
        if (client) fire(PlayerConnectedEvent.class, new SvcEvent(connection, null, false));
    }

    // Simple Voice Chat sees the client disconnect while the player is still online.
    private void leave(class_3222 player) {
        UUID id = player.method_5667();
        String name = name(id);
        Connection connection = connections.get(id);
        if (connection.installed) fire(PlayerDisconnectedEvent.class, new SvcEvent(connection, null, false));
        method_3760().method_14571().remove(player);
        connections.remove(id);
        sequences.remove(id.toString());
        out.println(name + " left");
    }

    private void command(String sourceName, class_3222 player, int level, String command) {
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command,
                new class_2168(player, level, text -> out.println("[" + sourceName + "] " + text.getString())));
        } catch (CommandSyntaxException exception) {
            out.println("[" + sourceName + "] " + exception.getMessage());
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            out.println("[" + sourceName + "] An unexpected error occurred trying to execute that command");
        }
    }

    private class_3222 player(String name) {
        class_3222 player = method_3760().method_14566(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    private String name(UUID id) {
        class_3222 player = method_3760().method_14602(id);
        return player == null ? String.valueOf(id) : player.method_5477().getString();
    }

    private static class_1937 world(String dimension) {
        return new class_1937(new class_5321("minecraft:dimension", dimension));
    }

    private long next(String stream) {
        return sequences.computeIfAbsent(stream, k -> new AtomicLong()).getAndIncrement();
    }

    // Calls the Simple Voice Chat listeners, highest priority first; true if none cancelled the event.
    private boolean fire(Class<?> type, SvcEvent event) {
        for (Listener listener : listeners.getOrDefault(type, List.of())) safe(() -> listener.handler().accept(event));
        return !event.isCancelled();
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
        List<Listener> list = listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>());
        list.add(new Listener(priority, (Consumer<Object>) (Consumer<?>) onEvent));
        list.sort(Comparator.comparingInt(listener -> -listener.priority()));
    }

    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        return connections.get(playerUuid);
    }

    public void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet) {
        sent(EntitySoundPacketEvent.class, connection, "entity", packet);
    }

    public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
        sent(LocationalSoundPacketEvent.class, connection, "locational", packet);
    }

    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        sent(StaticSoundPacketEvent.class, connection, "static", packet);
    }

    // May come from any thread; println writes each line whole. A plug-in's packet raises its sound
    // event on the sending thread too, and a cancelled one is not sent.
    private void sent(Class<?> type, VoicechatConnection connection, String kind, SoundPacket packet) {
        if (!fire(type, new SvcEvent((Connection) connection, (Packet) packet, false))) return;
        out.println("svc -> " + name(connection.getPlayer().getUuid()) + " " + kind + " sender=" + name(packet.getSender())
            + " seq=" + packet.getSequenceNumber() + " bytes=" + packet.getOpusEncodedData().length);
    }

    public MicrophonePacket createPacket() {
        return new Packet(null, new byte[0], 0);
    }

    public Position createPosition(double x, double y, double z) {
        return new Point(x, y, z);
    }

    private static void safe(Task task) {
        try {
            task.run();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static FutureTask<Void> task(Task task) {
        return new FutureTask<>(() -> safe(task), null);
    }

    private void onServer(Task task) {
        FutureTask<Void> future = task(task);
        if (Thread.currentThread() == thread) future.run();
        else tasks.add(future);
        await(future);
    }

    private static void await(FutureTask<Void> task) {
        try {
            task.get();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private interface Task {
        void run() throws Exception;
    }

    private record Listener(int priority, Consumer<Object> handler) {
    }

    private record Point(double getX, double getY, double getZ) implements Position {
    }

    private final class Connection implements VoicechatConnection {
        private final class_3222 player;
        private final boolean installed;
        private final int level;
        private volatile boolean connected, disabled;

        Connection(class_3222 player, boolean installed, int level) {
            this.player = player;
            this.level = level;
            this.installed = connected = installed;
        }

        public ServerPlayer getPlayer() { return player::method_5667; }
        public boolean isConnected() { return connected; }
        public boolean isDisabled() { return disabled; }
        public boolean isInstalled() { return installed; }

        // Prints only a real change, as a client would see it.
        public void setConnected(boolean connected) {
            if (this.connected != connected) printState(this.connected = connected, disabled);
        }

        public void setDisabled(boolean disabled) {
            if (this.disabled != disabled) printState(connected, this.disabled = disabled);
        }

        private void printState(boolean connected, boolean disabled) {
            out.println("svc state " + player.method_5477().getString() + " connected=" + connected + " disabled=" + disabled);
        }
    }

    // One event object serves every Simple Voice Chat event type the host fires.
    private record SvcEvent(Connection connection, Packet getPacket, boolean isDisabled, boolean[] cancelled) implements PlayerConnectedEvent,
        PlayerDisconnectedEvent, PlayerStateChangedEvent, MicrophonePacketEvent, EntitySoundPacketEvent, LocationalSoundPacketEvent, StaticSoundPacketEvent {
        SvcEvent(Connection connection, Packet packet, boolean disabled) {
            this(connection, packet, disabled, new boolean[1]);
        }

        public boolean isCancelled() { return cancelled[0]; }
        public void cancel() { cancelled[0] = true; }
        public VoicechatConnection getConnection() { return connection; }
        public VoicechatConnection getSenderConnection() { return connection; }
        public VoicechatConnection getReceiverConnection() { return connection; }
        public UUID getPlayerUuid() { return connection.player.method_5667(); }
    }

    // A sound or microphone packet and its own builder: setters change it and build() returns it.
    private static final class Packet implements MicrophonePacket, EntitySoundPacket, LocationalSoundPacket,
        StaticSoundPacket, EntitySoundPacket.Builder, LocationalSoundPacket.Builder, StaticSoundPacket.Builder {
        private UUID channelId, sender, entityUuid;
        private byte[] data;
        private long sequenceNumber;
        private String category;
        private float distance;
        private Position position;

        Packet(UUID stream, byte[] data, long sequenceNumber) {
            channelId = sender = entityUuid = stream;
            this.data = data;
            this.sequenceNumber = sequenceNumber;
        }

        public UUID getChannelId() { return channelId; }
        public UUID getSender() { return sender; }
        public UUID getEntityUuid() { return entityUuid; }
        public byte[] getOpusEncodedData() { return data; }
        public long getSequenceNumber() { return sequenceNumber; }
        public String getCategory() { return category; }
        public float getDistance() { return distance; }
        public Position getPosition() { return position; }
        public Packet channelId(UUID channelId) { this.channelId = channelId; return this; }
        public Packet sender(UUID sender) { this.sender = sender; return this; }
        public Packet entityUuid(UUID entityUuid) { this.entityUuid = entityUuid; return this; }
        public Packet opusEncodedData(byte[] data) { this.data = data; return this; }
        public Packet sequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; return this; }
        public Packet category(String category) { this.category = category; return this; }
        /**
         * The flag is ignored here; Simple Voice Chat's entity sound packets keep whether they are
         * whispered.
         */
        public Packet whispering(boolean whispering) { return this; }
        public Packet distance(float distance) { this.distance = distance; return this; }
        public Packet position(Position position) { this.position = position; return this; }
        public Packet build() { return this; }
        public Packet entitySoundPacketBuilder() { return new Packet(sender, data, sequenceNumber); }
        public Packet locationalSoundPacketBuilder() { return new Packet(sender, data, sequenceNumber); }
        public Packet staticSoundPacketBuilder() { return new Packet(sender, data, sequenceNumber); }
    }
}
