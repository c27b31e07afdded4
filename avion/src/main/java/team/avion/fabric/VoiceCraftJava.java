/*
 * Fabric entry point that plugs the shared AbstractVoiceCraftMod runtime into Fabric. It keeps its
 * data in config/voicecraft-java and logs through FabricLogger. On initialization it records
 * itself as the shared instance, starts the runtime, then registers command, server-start,
 * server-stopping and end-of-tick callbacks. The override methods supply the Fabric versions of
 * the mod check, dependency installer, session manager, endpoint registry, process manager and
 * positions task.
 */
package team.avion.fabric;

import java.nio.file.Path;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import team.avion.fabric.tasks.FabricPositionsTask;
import team.avion.fabric.utils.FabricLogger;
import team.avion.fabric.voicecraft.FabricVoiceCraftProcessManager;
import team.avion.fabric.voicecraft.FabricVoiceCraftSessionManager;
import team.avion.fabric.voicecraft.FabricVoiceEndpointRegistry;
import team.avion.mod.AbstractVoiceCraftMod;
import team.avion.mod.ManagedModDependencyInstaller;
import team.avion.mod.ModCommandRegistrar;

/**
 * Main class for the VoiceCraft Fabric mod.
 */
public final class VoiceCraftJava extends AbstractVoiceCraftMod implements ModInitializer {
    /**
     * Null until Fabric calls onInitialize.
     */
    private static VoiceCraftJava instance;

    public VoiceCraftJava() {
        // dataFolder is static because it is evaluated inside the super call, before this object
        // is set up.
        super(dataFolder(), new FabricLogger());
    }

    public static VoiceCraftJava getInstance() {
        return instance;
    }

    private static Path dataFolder() {
        return FabricLoader.getInstance().getConfigDir().resolve("voicecraft-java");
    }

    @Override
    public void onInitialize() {
        // Assigned before initializeRuntime, so getInstance returns this object from that point
        // on.
        instance = this;
        initializeRuntime();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            ModCommandRegistrar.register(dispatcher, this, (source, permission, level) -> Permissions.check(source, permission, level))
        );
        ServerLifecycleEvents.SERVER_STARTED.register(this::serverStarted);
        // The stopping handler drops the server argument because serverStopping takes none.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> serverStopping());
        ServerTickEvents.END_SERVER_TICK.register(this::serverTick);
    }

    @Override
    protected boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    protected void installMissingDependencies() {
        // Installs the enabled dependencies that are still missing into the game's mods folder,
        // using "fabric" as the loader name. Mods Fabric already reports as loaded are skipped.
        new ManagedModDependencyInstaller(
            this,
            "fabric",
            FabricLoader.getInstance().getGameDir().resolve("mods"),
            FabricLoader.getInstance()::isModLoaded
        ).installMissingEnabledDependencies();
    }

    @Override
    protected FabricVoiceCraftSessionManager createSessionManager() {
        return new FabricVoiceCraftSessionManager(this);
    }

    @Override
    protected FabricVoiceEndpointRegistry createVoiceEndpointRegistry() {
        return new FabricVoiceEndpointRegistry(this);
    }

    @Override
    protected FabricVoiceCraftProcessManager createProcessManager() {
        return new FabricVoiceCraftProcessManager(this);
    }

    @Override
    protected FabricPositionsTask createPositionsTask() {
        return new FabricPositionsTask(this);
    }
}
