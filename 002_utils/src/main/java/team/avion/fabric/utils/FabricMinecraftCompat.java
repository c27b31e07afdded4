package team.avion.fabric.utils;

import net.minecraft.class_3222;

public final class FabricMinecraftCompat {
    private FabricMinecraftCompat() {}

    public static String dimensionId(class_3222 player) {
        // Extracts the dimension id from the registry key's string form, e.g. "...[registry / namespace:path]"
        String key = player.method_51469().method_27983().toString();
        int separator = key.lastIndexOf(" / ");
        // Plus 3 skips the separator; with no separator the whole string is kept.
        if (separator >= 0) key = key.substring(separator + 3);
        // Strips all trailing closers, not just one.
        while (key.endsWith("]") || key.endsWith(")")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }
}
