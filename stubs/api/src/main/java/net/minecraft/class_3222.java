// Stand-in for Minecraft's ServerPlayerEntity (intermediary name).
package net.minecraft;

import java.util.UUID;

public class class_3222 {
    private final String name;
    private final UUID id;
    public double x, y, z;
    public float pitch, yaw;
    public boolean underWater, dead;
    public class_1937 world;

    public class_3222(String name, UUID id, class_1937 world) {
        this.name = name;
        this.id = id;
        this.world = world;
    }

    public class_2561 method_5477() { return class_2561.method_43470(name); }
    public UUID method_5667() { return id; }
    public double method_23317() { return x; }
    // Eye height of a standing player.
    public double method_23320() { return y + 1.62; }
    public double method_23321() { return z; }
    public float method_36455() { return pitch; }
    public float method_36454() { return yaw; }
    public boolean method_5869() { return underWater; }
    /**
     * Minecraft derives being dead from health; this stub returns only the flag.
     */
    public boolean method_29504() { return dead; }
    public class_1937 method_37908() { return world; }
}
