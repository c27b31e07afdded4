// Stand-in for Minecraft's CommandRegistryAccess (intermediary name), passed to command callbacks.
package net.minecraft;

public interface class_7157 {
}
