/*
 * Tracks one VoiceCraft session for the mod and drives it from the server lifecycle. The
 * constructor binds the config file and loads target capabilities. initializeRuntime prepares the
 * config and builds the managers that subclasses supply. The server start, stop and tick hooks
 * then trigger reload, shutdown and per-tick position updates. reload reads the transport host,
 * port and login token from config and drops a live session only when one of them changed. It then
 * keeps the session, waits for a starting process, or reconnects. The connected flag and token
 * fields are shared by connect, reconnect, disconnect, bind and setNotConnected, and the flag
 * gates binding and settings updates.
 */
package team.avion.mod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import team.avion.common.BaseVoiceCraftJava;
import team.avion.common.config.ConfigTemplateWriter;
import team.avion.common.config.NativeVoiceConfigSynchronizer;
import team.avion.common.localization.Language;
import team.avion.common.localization.PluginLocalization;
import team.avion.common.platform.TargetCapabilities;
import team.avion.fabric.config.FabricConfig;
import team.avion.fabric.tasks.FabricPositionsTask;
import team.avion.fabric.utils.FabricLogger;
import team.avion.fabric.voicecraft.FabricVoiceCraftProcessManager;
import team.avion.fabric.voicecraft.FabricVoiceCraftSessionManager;
import team.avion.fabric.voicecraft.FabricVoiceEndpointRegistry;

public abstract class AbstractVoiceCraftMod implements BaseVoiceCraftJava {
  /**
   * Config paths for the transport endpoint, written by connect and read back by the private
   * transport getters during reload.
   */
  private static final String TRANSPORT_HOST_PATH = "config.voicecraft.transport.host";
  private static final String TRANSPORT_PORT_PATH = "config.voicecraft.transport.port";
  private static final String TRANSPORT_LOGIN_TOKEN_PATH = "config.voicecraft.transport.login-token";
  private static final String MANAGED_VOICE_PORT_PATH = "config.voicecraft.voice.port";

  private final Path dataFolder;
  private final FabricConfig config;
  /**
   * Keyed by player name; bind only reads it, and a true entry makes bind succeed without asking
   * the session manager. Entries can only change through the map handed out by getPlayerBinds.
   */
  private final Map<String, Boolean> playerBinds = new ConcurrentHashMap<>();
  private final TargetCapabilities targetCapabilities;

  public final FabricLogger Logger;

  // Mod Status
  private volatile boolean connected;
  /**
   * Applied connection state; whenever connected is set false the token is reset to an empty
   * string. Host and port start as empty and 0, so the first reload always sees them as changed
   * unless the config matches those values.
   */
  private volatile String host = "", loginToken = "", token = "";
  private volatile int port;
  /**
   * Stays "en" until reload resolves config.lang, so messages logged before the first reload use
   * English.
   */
  private String lang = "en";
  private MinecraftServer server;
  private FabricVoiceCraftSessionManager sessionManager;
  private FabricVoiceEndpointRegistry voiceEndpointRegistry;
  private FabricVoiceCraftProcessManager voiceCraftProcessManager;
  private FabricPositionsTask positionsTask;
  private volatile boolean reloadInProgress;

  /**
   * The config is only bound to dataFolder/config.yml here and is not read; initializeRuntime
   * creates the file if needed and loads it.
   */
  protected AbstractVoiceCraftMod(final Path dataFolder, final FabricLogger logger) {
    this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
    this.config = new FabricConfig(dataFolder.resolve("config.yml"));
    this.Logger = Objects.requireNonNull(logger, "logger");
    this.targetCapabilities = TargetCapabilities.load(getClass().getClassLoader());
  }

  /**
   * The order matters: the config file must exist before it is loaded, and it must be loaded
   * before migrateConfig reads config-version. The native port sync runs after migration, and
   * installMissingDependencies runs before the managers are created. The Plasmo bridge loads after
   * the session manager and endpoint registry exist and before the process manager and positions
   * task are created.
   */
  protected final void initializeRuntime() {
    this.ensureLocalizedConfigExists();
    this.reloadConfig();
    this.migrateConfig();
    this.synchronizeNativeVoiceConfigs(false);
    this.installMissingDependencies();
    this.sessionManager = createSessionManager();
    this.voiceEndpointRegistry = createVoiceEndpointRegistry();
    // The bridge is reached only by reflection and only when the target supports Plasmo Voice, the
    // mod is loaded and the adapter is enabled; a reflective failure is logged and initialization
    // carries on.
    if (this.targetCapabilities.plasmoVoice() && this.isModLoaded("plasmovoice")
        && this.config.getBoolean("config.adapters.plasmo.enabled", false)) {
      try {
        Class.forName("team.avion.fabric.adapters.plasmo.FabricPlasmoBootstrap")
            .getMethod("load")
            .invoke(null);
      } catch (ReflectiveOperationException exception) {
        this.Logger.error("Failed to load Plasmo Voice bridge: " + exception.getMessage());
      }
    }
    this.voiceCraftProcessManager = createProcessManager();
    this.positionsTask = createPositionsTask();
  }

  protected abstract boolean isModLoaded(String modId);

  protected abstract void installMissingDependencies();

  protected abstract FabricVoiceCraftSessionManager createSessionManager();

  protected abstract FabricVoiceEndpointRegistry createVoiceEndpointRegistry();

  protected abstract FabricVoiceCraftProcessManager createProcessManager();

  protected abstract FabricPositionsTask createPositionsTask();

  /**
   * The server is stored before reload so that anything reload triggers can already reach it
   * through getServer.
   */
  protected final void serverStarted(final MinecraftServer server) {
    this.server = server;
    this.reload();
  }

  /**
   * disconnect does nothing when no session is flagged connected, so this is safe to call after a
   * failed start; the process manager is shut down only after the session is dropped.
   */
  protected final void serverStopping() {
    this.disconnect("Server stopping");
    if(this.voiceCraftProcessManager != null) this.voiceCraftProcessManager.shutdown();
    this.server = null;
  }

  /**
   * positionsTask is null until initializeRuntime has run, so ticks arriving earlier are ignored.
   */
  protected final void serverTick(final MinecraftServer server) {
    if(this.positionsTask != null) this.positionsTask.tick(server);
  }

  public final MinecraftServer getServer() {
    return this.server;
  }

  public final FabricVoiceCraftSessionManager getSessionManager() {
    return this.sessionManager;
  }

  public final FabricConfig getConfig() {
    return this.config;
  }

  public final FabricVoiceEndpointRegistry getVoiceEndpointRegistry() {
    return voiceEndpointRegistry;
  }

  public final TargetCapabilities getTargetCapabilities() {
    return this.targetCapabilities;
  }

  /**
   * Requires initializeRuntime to have run, because sessionManager is dereferenced
   * unconditionally. reloadInProgress is true for the whole body and is cleared in finally even if
   * a step throws.
   */
  public final void reload() {
    this.reloadInProgress = true;
    try {
      this.ensureLocalizedConfigExists();
      this.reloadConfig();
      this.warnAboutUnavailableAdapters();
      this.synchronizeNativeVoiceConfigs(true);
      this.lang = PluginLocalization.resolveConfiguredLanguage(this.config.getString("config.lang", "system"));

      final var newHost = this.getTransportHost();
      final var newPort = this.getTransportPort();
      final var newLoginToken = this.getTransportLoginToken();
      final var connectionChanged = !Objects.equals(this.host, newHost)
        || this.port != newPort
        || !Objects.equals(this.loginToken, newLoginToken);

      // A live session is torn down only when the endpoint or login token changed; an unchanged
      // session survives the reload.
      if(this.sessionManager.isConnected() && connectionChanged) {
        this.sessionManager.disconnect();
        this.connected = false;
        this.token = "";
      }

      this.host = newHost;
      this.port = newPort;
      this.loginToken = newLoginToken;

      final var proximityDistance = this.config.getInt("config.voice.proximity-distance", 30);
      final var proximityToggle = this.config.getBoolean("config.voice.proximity-toggle", true);
      final var voiceEffects = this.config.getBoolean("config.voice.voice-effects", true);
      // The session manager is configured even when a session is kept, so it always holds the
      // current endpoint and voice settings before a possible reconnect.
      this.sessionManager.configure(this.host, this.port, this.loginToken, proximityDistance, proximityToggle, voiceEffects);
      if(this.voiceCraftProcessManager != null) this.voiceCraftProcessManager.ensureRunning();

      // Three cases: an unchanged live session just receives the new settings; a process that is
      // still starting leaves the mod disconnected for now; otherwise auto-reconnect (default
      // true) decides whether to connect immediately.
      if(!connectionChanged && this.sessionManager.isConnected()) {
        this.connected = true;
        this.token = this.sessionManager.getSessionToken();
        this.sessionManager.updateSettings(proximityDistance, proximityToggle, voiceEffects);
      } else if(this.voiceCraftProcessManager != null && this.voiceCraftProcessManager.isStarting()) {
        this.connected = false;
        this.token = "";
      } else if(this.config.getBoolean("config.auto-reconnect", true)) {
        this.connected = this.reconnect(true);
      } else {
        this.connected = false;
        this.token = "";
      }
    } finally {
      this.reloadInProgress = false;
    }
  }

  /**
   * A null host or login token is rejected before anything is written. Otherwise the values are
   * persisted and applied through reload. The result is true when a session is up, or when the
   * managed process is still starting and may connect later.
   */
  public final Boolean connect(final String host, final int port, final String loginToken) {
    if(host == null || loginToken == null) {
      this.Logger.warn(Language.getMessage(this.lang, "plugin-connect-invalid-data"));
      return false;
    }

    this.config.set(TRANSPORT_HOST_PATH, host);
    this.config.set(TRANSPORT_PORT_PATH, port);
    this.config.set(TRANSPORT_LOGIN_TOKEN_PATH, loginToken);
    this.saveConfig();
    this.reloadConfig();
    this.reload();

    return this.connected || (this.voiceCraftProcessManager != null && this.voiceCraftProcessManager.isStarting());
  }

  /**
   * Synchronized so concurrent callers cannot interleave configure and connect. Without force, an
   * already connected mod returns true and does no work. With force, the current session is
   * dropped first and rebuilt from the stored host, port and login token plus the voice settings
   * read fresh from config.
   */
  public final synchronized Boolean reconnect(final Boolean force) {
    if(this.connected && !force) return true;
    if(this.connected) this.disconnect("Reconnecting to another server.");
    if(this.host == null || this.loginToken == null) {
      this.Logger.warn(Language.getMessage(this.lang, "plugin-connect-invalid-data"));
      return false;
    }
    this.sessionManager.configure(
      this.host,
      this.port,
      this.loginToken,
      this.config.getInt("config.voice.proximity-distance", 30),
      this.config.getBoolean("config.voice.proximity-toggle", true),
      this.config.getBoolean("config.voice.voice-effects", true)
    );
    final var active = this.sessionManager.connect();
    // A connect that returns true still counts as a failure unless the session manager also yields
    // a non-null session token.
    final var newToken = active ? this.sessionManager.getSessionToken() : null;
    if(newToken != null) {
      this.Logger.info(Language.getMessage(this.lang, "plugin-connect-connected"));
      this.connected = true; this.token = newToken;
    } else {
      this.connected = false;
      this.token = "";
      this.Logger.warn(Language.getMessage(this.lang, "plugin-connect-failed"));
    }
    return this.connected;
  }

  /**
   * Only acts when the mod is flagged connected; the reason replaces $reason in the localized log
   * message.
   */
  public final void disconnect(final String reason) {
    if(!this.connected) return;
    if(this.sessionManager.isConnected()) this.sessionManager.disconnect();
    this.connected = false;
    this.token = "";
    this.Logger.info(Language.getMessage(this.lang, "plugin-connection-disconnect").replace("$reason", reason));
  }

  public final void disconnect() {
    this.disconnect("N.A.");
  }

  /**
   * Fails fast when not connected and returns true for a player already marked in playerBinds. If
   * binding fails because the session dropped, it reconnects once. It then returns the second bind
   * attempt's result, even if the reconnect itself failed.
   */
  public final Boolean bind(final int playerKey, final class_3222 player) {
    if(!this.connected) return false;
    if(this.playerBinds.getOrDefault(player.method_5477().getString(), false)) return true;
    final var bound = this.sessionManager.bindPlayer(playerKey, player);
    if(!bound && !this.sessionManager.isConnected()) {
      this.connected = this.reconnect(true);
      return this.sessionManager.bindPlayer(playerKey, player);
    }
    return bound;
  }

  /**
   * tries limits the retry: only a call with tries 0 may reconnect and recurse with 1. Example:
   * bindFake(5, "bot") fails with the session down, so it reconnects and calls bindFake(5, "bot",
   * 1). If the reconnect failed, connected is false and that call returns false at once.
   */
  public final Boolean bindFake(final int bindKey, final String name, final int tries) {
    if(!this.connected) return false;
    final var bound = this.sessionManager.bindFakePlayer(bindKey, name);
    if(!bound && tries == 0 && !this.sessionManager.isConnected()) {
      this.connected = this.reconnect(true);
      return this.bindFake(bindKey, name, 1);
    }
    return bound;
  }

  public final Boolean bindFake(final int bindKey, final String name) {
    return this.bindFake(bindKey, name, 0);
  }

  /**
   * Settings are sent only while connected; otherwise false is returned without contacting the
   * session manager.
   */
  public final Boolean updateSettings(final int proximityDistance, final Boolean proximityToggle, final Boolean voiceEffects) {
    if(!this.connected) return false;
    return this.sessionManager.updateSettings(proximityDistance, proximityToggle, voiceEffects);
  }

  /**
   * Unlike disconnect, this closes the session rather than disconnecting it and logs nothing.
   */
  public final void setNotConnected() {
    if(!this.connected) return;
    this.connected = false;
    this.token = "";
    if(this.sessionManager.isConnected()) this.sessionManager.close();
  }

  /**
   * Copies a bundled resource into the data folder only when the target does not exist yet,
   * creating parent directories. A resource missing from the classpath is silently skipped, and
   * I/O failures are logged rather than thrown.
   */
  public final void saveResource(final String resourcePath) {
    final var target = this.dataFolder.resolve(resourcePath);
    if (Files.exists(target)) return;
    try {
      try (final var input = this.openResource(resourcePath)) {
        if (input == null) return;
        Files.createDirectories(target.getParent());
        Files.copy(input, target);
      }
    } catch (final IOException exception) {
      this.Logger.error("Failed to save resource " + resourcePath + ": " + exception.getMessage());
    }
  }

  public final void saveConfig() {
    this.config.save();
  }

  public final void reloadConfig() {
    this.config.load();
  }

  public final Boolean isConnected() {
    return this.connected;
  }

  public final String getHost() {
    return this.host;
  }

  public final int getPort() {
    return this.port;
  }

  public final String getLoginToken() {
    return this.loginToken;
  }

  public final Map<String, Boolean> getPlayerBinds() {
    return this.playerBinds;
  }

  public final String getLanguage() {
    return this.lang;
  }

  public final Path getDataFolder() {
    return this.dataFolder;
  }

  /**
   * Defaults to 9050, the same default as the transport port.
   */
  public final int getManagedVoicePort() {
    return this.config.getInt(MANAGED_VOICE_PORT_PATH, 9050);
  }

  private String getTransportHost() {
    return this.config.getString(TRANSPORT_HOST_PATH, "127.0.0.1");
  }

  private int getTransportPort() {
    return this.config.getInt(TRANSPORT_PORT_PATH, 9050);
  }

  private String getTransportLoginToken() {
    return this.config.getString(TRANSPORT_LOGIN_TOKEN_PATH, "");
  }

  /**
   * Runs only when config.yml is absent. It picks the template for the system language and falls
   * back to config/en.yml, replacing the token placeholder with a fresh random UUID so each new
   * config gets its own login token.
   */
  private void ensureLocalizedConfigExists() {
    final var configFile = this.dataFolder.resolve("config.yml");
    if(Files.exists(configFile)) return;

    final var language = PluginLocalization.resolveSystemLanguage();
    final var templatePath = "config/" + language + ".yml";
    try (var input = this.openResource(templatePath);
         var template = input != null ? input : this.openResource("config/en.yml")) {
      if(template == null) throw new IOException("Missing embedded mod config template");
      ConfigTemplateWriter.write(template, configFile, Map.of("__GENERATED_LOGIN_TOKEN__", UUID.randomUUID().toString()));
    } catch (final IOException exception) {
      this.Logger.error("Failed to create mod config: " + exception.getMessage());
    }
  }

  /**
   * Configs with config-version below 3, including those without the key (read as 0), get any
   * missing keys merged in from the English template. Then version 3 is written, saved and
   * reloaded, so later starts skip this step.
   */
  private void migrateConfig() {
    if(this.config.getInt("config-version", 0) >= 3) return;
    try (var input = this.openResource("config/en.yml")) {
      if(input == null) throw new IOException("Missing mod config template");
      final var template = new String(input.readAllBytes(), StandardCharsets.UTF_8)
        .replace("__GENERATED_LOGIN_TOKEN__", UUID.randomUUID().toString());
      this.config.mergeMissingFrom(template);
      this.config.set("config-version", 3);
      this.config.save();
      this.reloadConfig();
    } catch (final IOException exception) {
      this.Logger.error("Failed to migrate mod config: " + exception.getMessage());
    }
  }

  /**
   * Only warns; enabled adapters that the target cannot run are left enabled in config.
   */
  private void warnAboutUnavailableAdapters() {
    if(this.config.getBoolean("config.adapters.simple-voice-chat.enabled", false)
      && !this.targetCapabilities.simpleVoiceChat()) {
      this.Logger.warn(this.targetCapabilities.unsupportedMessage("Simple Voice Chat"));
    }
    if(this.config.getBoolean("config.adapters.plasmo.enabled", false) && !this.targetCapabilities.plasmoVoice()) {
      this.Logger.warn(this.targetCapabilities.unsupportedMessage("Plasmo Voice"));
    }
  }

  /**
   * An invalid owner value surfaces as IllegalArgumentException and is logged, as are I/O errors,
   * so neither stops init or reload. The native config files sit in sibling directories of the
   * data folder, under voicechat and plasmovoice/server.
   */
  private void synchronizeNativeVoiceConfigs(final boolean runtimeReload) {
    try {
      final var root = "config.adapters.native-configs";
      final var settings = new NativeVoiceConfigSynchronizer.Settings(
        NativeVoiceConfigSynchronizer.Owner.parse(this.config.getString(root + ".owner", "voicecraft")),
        nativeEndpoint(root + ".simple-voice-chat", "simple-voice-chat", "", 24454, "", 24454),
        nativeEndpoint(root + ".plasmo", "plasmo", "0.0.0.0", 0, "0.0.0.0", 0)
      );
      final var configDirectory = this.dataFolder.getParent();
      final var result = NativeVoiceConfigSynchronizer.synchronize(
        configDirectory.resolve("voicechat/voicechat-server.properties"),
        configDirectory.resolve("plasmovoice/server/config.toml"),
        settings
      );
      if(result.changed()) {
        // Builds the label of what changed, for example "Simple Voice Chat and Plasmo Voice" when
        // both changed, or just "Plasmo Voice".
        final var changed = (result.simpleVoiceChatChanged() ? "Simple Voice Chat" : "")
          + (result.simpleVoiceChatChanged() && result.plasmoVoiceChanged() ? " and " : "")
          + (result.plasmoVoiceChanged() ? "Plasmo Voice" : "");
        final var nativeAlreadyLoaded = (result.simpleVoiceChatChanged() && this.isModLoaded("voicechat"))
          || (result.plasmoVoiceChanged() && this.isModLoaded("plasmovoice"));
        // A plain info message is used only during initialization when no affected native mod is
        // loaded; otherwise the warning asks for a restart.
        if(!runtimeReload && !nativeAlreadyLoaded) {
          this.Logger.info("Applied VoiceCraft-managed native port configuration for " + changed + ".");
        } else {
          this.Logger.warn("Updated native port configuration for " + changed
            + ". Restart if a native UDP listener was already initialized.");
        }
      }
    } catch (final IllegalArgumentException exception) {
      this.Logger.error("Native voice configuration ownership is invalid: " + exception.getMessage());
    } catch (final IOException exception) {
      this.Logger.error("Unable to synchronize native voice port configuration: " + exception.getMessage());
    }
  }

  /**
   * The endpoint counts as enabled only when the target supports the adapter and its config flag
   * is on; each address and port falls back to the given default.
   */
  private NativeVoiceConfigSynchronizer.Endpoint nativeEndpoint(
    final String root,
    final String adapter,
    final String defaultBindAddress,
    final int defaultBindPort,
    final String defaultAdvertisedHost,
    final int defaultAdvertisedPort
  ) {
    return new NativeVoiceConfigSynchronizer.Endpoint(
      this.targetCapabilities.supports(adapter) && this.config.getBoolean("config.adapters." + adapter + ".enabled", false),
      this.config.getString(root + ".bind-address", defaultBindAddress),
      this.config.getInt(root + ".bind-port", defaultBindPort),
      this.config.getString(root + ".advertised-host", defaultAdvertisedHost),
      this.config.getInt(root + ".advertised-port", defaultAdvertisedPort)
    );
  }

  /**
   * Returns null when the resource is not on the classpath; every caller checks for that.
   */
  private InputStream openResource(final String resourcePath) {
    return this.getClass().getClassLoader().getResourceAsStream(resourcePath);
  }
}
