// Stand-in for Minecraft's RegistryKey (intermediary name).
package net.minecraft;

public final class class_5321 {
    private final String registry, value;

    /**
     * Unlike Minecraft, keys here are not interned, so keys with the same names are different
     * objects.
     */
    public class_5321(String registry, String value) {
        this.registry = registry;
        this.value = value;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + value + "]";
    }
}
