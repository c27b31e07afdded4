package team.avion.common.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

/**
 * What this build targets, read from the bundled voicecraft-target.properties: the loader, the
 * Minecraft version and the voice adapters it ships.
 */
public record TargetCapabilities(String loader, String minecraftVersion, Set<String> adapters) {
    public static TargetCapabilities load(ClassLoader classLoader) {
        Properties properties = new Properties();
        try (InputStream input = classLoader.getResourceAsStream("voicecraft-target.properties")) {
            if (input != null) {
                properties.load(input);
            }
        } catch (IOException exception) {
            // An unreadable resource counts as missing: no adapters.
        }
        return new TargetCapabilities(properties.getProperty("loader", ""), properties.getProperty("minecraft", ""),
            Set.of(properties.getProperty("adapters", "").split("\\s*,\\s*")));
    }

    public boolean simpleVoiceChat() {
        return supports("simple-voice-chat");
    }

    public boolean plasmoVoice() {
        return supports("plasmo");
    }

    public boolean supports(String adapterId) {
        return adapters.contains(adapterId);
    }

    public String unsupportedMessage(String displayName) {
        return displayName + " is not available on this target (" + loader + " " + minecraftVersion + "); its adapter stays off.";
    }
}
