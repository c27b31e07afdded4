/*
 * Runs the mod end to end from the game host's start, covering config writing and upgrading, login
 * to the voice server, the voice command tree and its permissions, binding players to voice
 * clients by key, the reconnect limit and cleanup at stop. Each test opens a ModHarness over a
 * @TempDir, optionally sets config keys and starts the host. It then issues text commands and
 * reads back host output, the mod log, the voice server's output and its list command. Expected
 * texts come from the English language table through message, and the link state is read from
 * VoiceCraftJava.getInstance().
 */
package team.avion.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import team.avion.common.localization.Language;
import team.avion.fabric.config.FabricConfig;

/** The mod's features, each run from the game host's start as the README runs them. */
class VoiceCraftJavaTest {
    @TempDir
    Path dir;

    /**
     * Looks up the English text for a localisation key, so assertions compare against whatever
     * wording the table holds.
     */
    private static String message(String key) {
        return Language.getMessage("en", key);
    }

    @Test
    void preLaunchWritesTheConfiguredPortsIntoSimpleVoiceChat() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of("config.adapters.simple-voice-chat.enabled", true,
                    "config.adapters.native-configs.simple-voice-chat.bind-address", "localhost",
                    "config.adapters.native-configs.simple-voice-chat.bind-port", 25000,
                    "config.adapters.native-configs.simple-voice-chat.advertised-host", "voice.test",
                    "config.adapters.native-configs.simple-voice-chat.advertised-port", 25001));
            mod.start(true);
            // The file is read as soon as start returns, so it must already hold the configured
            // values by then.
            String properties = Files.readString(dir.resolve("config/voicechat/voicechat-server.properties"));
            assertTrue(properties.contains("port=25000") && properties.contains("bind_address=localhost"), properties);
            // voice_host joins advertised-host and advertised-port with a colon, giving
            // voice.test:25001.
            assertTrue(properties.contains("voice_host=voice.test:25001"), properties);
            // The main entry point finds the file already written, so only the pre-launch wrote it.
            assertFalse(mod.log().contains("native port configuration"), mod.log());
        }
    }

    @Test
    void firstStartWritesTheTemplateAndOldConfigsGainMissingKeys() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.start(true);
            FabricConfig config = new FabricConfig(mod.configFile());
            config.load();
            // UUID.fromString throws on anything but a valid UUID, which fails the test without an
            // explicit assert.
            UUID.fromString(config.getString("config.voicecraft.transport.login-token", ""));
            assertEquals(3, config.getInt("config-version", 0));
            mod.run("voice reload");
            mod.awaitHost("[Server] " + message("commands.reload"));
        }
        // A second harness in its own directory starts from a version-1 file that holds a single
        // user value.
        Path other = dir.resolve("old");
        try (ModHarness mod = new ModHarness(other)) {
            Files.createDirectories(mod.configFile().getParent());
            Files.writeString(mod.configFile(), "config-version: 1\nconfig:\n  voice:\n    proximity-distance: 12\n");
            mod.start(true);
            FabricConfig config = new FabricConfig(mod.configFile());
            config.load();
            // The upgrade raises the version to 3, keeps the user's 12 and adds the missing
            // position-update-interval-ticks with its 5.
            assertEquals(3, config.getInt("config-version", 0));
            assertEquals(12, config.getInt("config.voice.proximity-distance", 0));
            assertEquals(5, config.getInt("config.voice.position-update-interval-ticks", 0));
        }
    }

    @Test
    void serverStartLogsInAndAppliesProximity() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of("config.voice.proximity-distance", 12)).start(true);
            assertTrue(VoiceCraftJava.getInstance().isConnected());
            // A proximity distance of 12 appears on the voice server as effect bitmask 1 with
            // max=12.0.
            assertTrue(mod.voice.command("list").contains("effect 1 proximity min=0.0 max=12.0 wetdry=1.0"));
            mod.voice.close();
        }
        try (ModHarness mod = new ModHarness(dir.resolve("down"))) {
            // The voice server is closed before start, so login fails, the failure reaches the
            // log, and a later voice reconnect reports it to the console.
            mod.config(Map.of()).voice.close();
            mod.start(true);
            assertFalse(VoiceCraftJava.getInstance().isConnected());
            assertTrue(mod.log().contains(message("plugin-connect-failed")), mod.log());
            mod.run("voice reconnect");
            mod.awaitHost("[Server] " + message("plugin-connect-failed"));
        }
    }

    @Test
    void voiceCommandsCheckPermissionsAndDriveTheLink() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of()).start(true);
            mod.run("join bob");
            // bob fails the reload node's requirement, so the dispatcher treats the node as absent
            // and answers as for an unknown command.
            mod.run("as bob voice reload");
            mod.awaitHost("[bob] Unknown or incomplete command");
            mod.run("voice disconnect");
            mod.awaitHost("[Server] " + message("commands.disconnect.disconnecting"));
            assertFalse(VoiceCraftJava.getInstance().isConnected());
            mod.run("voice reconnect");
            assertTrue(VoiceCraftJava.getInstance().isConnected());
            // A wrong token is refused by the voice server and leaves the link down, and the right
            // token then connects again.
            mod.run("voice connect 127.0.0.1 " + mod.voice.port() + " wrong");
            assertTrue(mod.voiceOut().contains("login refused"));
            assertFalse(VoiceCraftJava.getInstance().isConnected());
            mod.run("voice connect 127.0.0.1 " + mod.voice.port() + " " + ModHarness.TOKEN);
            assertTrue(VoiceCraftJava.getInstance().isConnected());
            // Splitting with limit -1 yields one more piece than there are matches (for example, 2
            // logins give 3 pieces), so a forced reconnect must add exactly one piece.
            int logins = mod.voiceOut().split("login accepted", -1).length;
            mod.run("voice reconnect true");
            assertEquals(logins + 1, mod.voiceOut().split("login accepted", -1).length);
            mod.awaitHost("[Server] " + message("plugin-connect-connected"));
            // Port 0 fails the port argument's minimum of 1 during parsing, before any command
            // body runs.
            mod.run("voice connect 127.0.0.1 0 x");
            mod.awaitHost("Integer must not be less than 1, found 0");
        }
    }

    @Test
    void newClientsAreBoundByKeyAndTrackedUntilDestroyed() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of()).start(true);
            mod.run("join alice");
            // The client command's reply names a new entity on the voice server, and bindingKey
            // reads that entity's key.
            String key = bindingKey(mod, mod.voice.command("client"));
            mod.run("as alice voice bind " + key);
            mod.awaitHost("[alice] " + message("commands.bind.binded"));
            mod.awaitList("name=alice description=Bound to player alice world=minecraft:overworld");
            // Moving alice into the nether must show the new world and position in her entity's
            // listing.
            mod.run("move alice 10 70 -5 minecraft:the_nether 90 30");
            mod.awaitList("name=alice description=Bound to player alice world=minecraft:the_nether position=10.0,");
            mod.awaitList("rotation=0.0,90.0");
            mod.run("voice bindfake " + bindingKey(mod, mod.voice.command("client")) + " npc");
            mod.awaitList("name=npc description=Bound to fake player npc");
            // Once entity 1 is removed on the voice server, alice's bind disappears and her old
            // key is refused.
            mod.voice.command("remove 1");
            ModHarness.await("alice unbound", () -> !VoiceCraftJava.getInstance().getPlayerBinds().containsKey("alice"));
            mod.run("as alice voice bind " + key);
            mod.awaitHost("[alice] " + message("commands.bind.failed"));
        }
    }

    /**
     * Cuts the "client " prefix from the reply to get the entity id, then polls the voice server's
     * list until that entity's welcome description shows a five-digit key followed by a space. The
     * one-element array lets the lambda hand the captured group out. The assignment inside the
     * condition serves only to store the key, since a matched group is never null. For example,
     * "client 3" with "...binding key is 12345 " returns 12345.
     */
    static String bindingKey(ModHarness mod, String clientLine) {
        String id = clientLine.trim().substring("client ".length());
        Pattern pattern = Pattern.compile("entity " + id + " name=New Client description=Welcome! Your binding key is (\\d{5}) ");
        String[] key = new String[1];
        ModHarness.await("binding key of entity " + id, () -> {
            Matcher matcher = pattern.matcher(mod.voice.command("list"));
            return matcher.find() && (key[0] = matcher.group(1)) != null;
        });
        return key[0];
    }

    @Test
    void aLostLinkIsNoticedAndReconnectedAtMostFiveTimes() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of()).start(true);
            mod.voice.command("kick");
            // Three pieces mean two logins: the one at start and one after the kick.
            ModHarness.await("a second login", () -> mod.voiceOut().split("login accepted", -1).length == 3);
            ModHarness.await("reconnected", () -> VoiceCraftJava.getInstance().isConnected());
            // With the server gone, reconnecting must give up after attempt 5, so a sixth attempt
            // message must never appear.
            mod.voice.close();
            ModHarness.await("five failed attempts", () -> mod.log().contains(message("plugin-connection-reconnecting-failed")));
            assertTrue(mod.log().contains(message("plugin-connection-reconnecting-attempt").replace("$attempt", "5")));
            assertFalse(mod.log().contains(message("plugin-connection-reconnecting-attempt").replace("$attempt", "6")));
        }
    }

    @Test
    void serverStopDestroysManagedEntitiesAndLogsOut() throws Exception {
        try (ModHarness mod = new ModHarness(dir)) {
            mod.config(Map.of("config.adapters.simple-voice-chat.enabled", true)).start(true);
            mod.run("join alice svc");
            mod.awaitList("name=alice description=Fabric client alice");
            // Stopping the host must log out and remove alice's entity from the server's list.
            mod.stopHost();
            assertTrue(mod.voiceOut().contains("logout"));
            assertFalse(mod.voice.command("list").contains("name=alice"));
        }
    }
}
