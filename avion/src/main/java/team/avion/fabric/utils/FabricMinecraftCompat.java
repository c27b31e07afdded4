package team.avion.fabric.utils;

import net.minecraft.class_3222;

public final class FabricMinecraftCompat {
    private FabricMinecraftCompat() {
    }

    public static String dimensionId(class_3222 player) {
        // Extract the dimension id from the registry key's string form, dropping the registry prefix and closing brackets
        String key = player.method_37908().method_27983().toString();
        // Only the text after the last " / " is kept, and a key without it is just trimmed. For
        // example, "ResourceKey[minecraft:dimension / minecraft:overworld]" becomes
        // "minecraft:overworld".
        int separator = key.lastIndexOf(" / ");
        if (separator >= 0) {
            key = key.substring(separator + 3);
        }
        // Strips every trailing "]" or ")", not just one.
        while (key.endsWith("]") || key.endsWith(")")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }
}
