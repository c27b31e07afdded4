// Stand-in for the Fabric loader's FabricLoader.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public abstract class FabricLoader {
    private static volatile FabricLoader instance;

    // The host's loader becomes the instance once it is created.
    protected FabricLoader() {
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public abstract Path getConfigDir();
    public abstract Path getGameDir();
    public abstract boolean isModLoaded(String id);
}
