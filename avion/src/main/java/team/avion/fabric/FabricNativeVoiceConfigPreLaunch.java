/*
 * Runs once during Fabric pre-launch and copies the voice ports from the VoiceCraft YAML config
 * into the Simple Voice Chat and Plasmo Voice config files. It loads the VoiceCraft config and
 * checks which adapters this target supports. It then builds one endpoint per adapter from config
 * keys, falling back to fixed defaults. NativeVoiceConfigSynchronizer writes both native files,
 * and any failure is logged without stopping the launch.
 */
package team.avion.fabric;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import team.avion.common.config.NativeVoiceConfigSynchronizer;
import team.avion.common.platform.TargetCapabilities;
import team.avion.fabric.config.FabricConfig;

public final class FabricNativeVoiceConfigPreLaunch implements PreLaunchEntrypoint {
    private static final System.Logger LOGGER = System.getLogger("VoiceCraft.Java");

    @Override
    public void onPreLaunch() {
        Path configDirectory = FabricLoader.getInstance().getConfigDir();
        Path voiceCraftConfig = configDirectory.resolve("voicecraft-java/config.yml");
        // With no VoiceCraft YAML there are no managed ports, so both native config files are left
        // as they are.
        if (!Files.isRegularFile(voiceCraftConfig)) {
            return;
        }

        try {
            FabricConfig config = new FabricConfig(voiceCraftConfig);
            config.load();

            // Adapter support is read through this class's own class loader and combined with each
            // adapter's enabled flag in endpoint.
            TargetCapabilities capabilities = TargetCapabilities.load(getClass().getClassLoader());
            // Port keys sit under config.adapters.native-configs, but each adapter's enabled flag
            // is read from config.adapters.<adapter>.enabled.
            String root = "config.adapters.native-configs";
            // A missing owner key falls back to "voicecraft".
            NativeVoiceConfigSynchronizer.Settings settings = new NativeVoiceConfigSynchronizer.Settings(
                NativeVoiceConfigSynchronizer.Owner.parse(config.getString(root + ".owner", "voicecraft")),
                endpoint(
                    config,
                    capabilities,
                    root + ".simple-voice-chat",
                    "simple-voice-chat",
                    "",
                    24454,
                    "",
                    24454
                ),
                endpoint(
                    config,
                    capabilities,
                    root + ".plasmo",
                    "plasmo",
                    "0.0.0.0",
                    0,
                    "0.0.0.0",
                    0
                )
            );

            // The native files are resolved inside the same config directory, one per adapter, in
            // the same order as the endpoints in settings.
            NativeVoiceConfigSynchronizer.Result result = NativeVoiceConfigSynchronizer.synchronize(
                configDirectory.resolve("voicechat/voicechat-server.properties"),
                configDirectory.resolve("plasmovoice/server/config.toml"),
                settings
            );
            // Logs only when the synchronizer reports a change, so a run with nothing new to write
            // stays silent.
            if (result.changed()) {
                LOGGER.log(System.Logger.Level.INFO, "Applied VoiceCraft-managed native voice ports during Fabric pre-launch.");
            }
        } catch (Exception exception) {
            // Only the exception message is logged, so the stack trace is lost.
            LOGGER.log(System.Logger.Level.ERROR, "Unable to apply native voice ports during Fabric pre-launch: " + exception.getMessage());
        }
    }

    private static NativeVoiceConfigSynchronizer.Endpoint endpoint(
        FabricConfig config,
        TargetCapabilities capabilities,
        String root,
        String adapter,
        String defaultBindAddress,
        int defaultBindPort,
        String defaultAdvertisedHost,
        int defaultAdvertisedPort
    ) {
        return new NativeVoiceConfigSynchronizer.Endpoint(
            capabilities.supports(adapter)
                && config.getBoolean("config.adapters." + adapter + ".enabled", false),
            config.getString(root + ".bind-address", defaultBindAddress),
            config.getInt(root + ".bind-port", defaultBindPort),
            config.getString(root + ".advertised-host", defaultAdvertisedHost),
            config.getInt(root + ".advertised-port", defaultAdvertisedPort)
        );
    }
}
